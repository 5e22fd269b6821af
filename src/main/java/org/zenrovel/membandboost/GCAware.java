/*
 * Keeps a process-wide flag meant to show whether a garbage collection is running, updated from
 * notifications of each garbage collector MXBean present when the class initializes. main runs an
 * allocation benchmark.
 */
package org.zenrovel.membandboost;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.zenrovel.membandboost.benchmark.AllocateMembandBenchmark;

public class GCAware {
    private static final AtomicBoolean GC_IN_PROGRESS = new AtomicBoolean(false);

    static {
        List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();

        for (GarbageCollectorMXBean gcBean : gcBeans) {
            ((NotificationEmitter) gcBean).addNotificationListener(new NotificationListener() {
                @Override
                public void handleNotification(Notification notification, Object handback) {
                    // Only notifications carrying CompositeData can be decoded into
                    // GarbageCollectionNotificationInfo; all others are ignored.
                    if (!(notification.getUserData() instanceof CompositeData)) {
                        return;
                    }
                    CompositeData cd = (CompositeData) notification.getUserData();
                    GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from(cd);
                    System.out.println(info.getGcAction());
                    // The flag is set only when the action string equals the notification type
                    // constant. It is cleared only for an action of exactly "end" with non-null
                    // GcInfo, and any other action leaves it as it was.
                    if (info.getGcAction().equals("com.sun.management.gc.notification")) {
                        GC_IN_PROGRESS.set(true);
                    } else if (info.getGcInfo() != null && info.getGcAction().equals("end")) {
                        GC_IN_PROGRESS.set(false);
                    }
                }
            }, null, null);
        }
    }

    /**
     * Reads the flag without locking, so the value can change right after it is returned.
     */
    public static boolean isGCRunning() {
        return GC_IN_PROGRESS.get();
    }

    public static void main(String[] args) {
        AllocateMembandBenchmark.testHeapBufferAllocate(8192, 10000000000L).run();
    }
}

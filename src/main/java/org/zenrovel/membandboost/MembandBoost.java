/*
 * Static entry point for copying memory through a pluggable copy driver, for allocating arrays
 * without zero-filling, and for cache prefetch and eviction hints. Class initialization registers
 * the candidate drivers and installs the plain Java driver as the default. It then starts a
 * background thread that benchmarks each driver over a range of sizes and swaps in a mixed driver
 * built from the results. Copy calls read the volatile default on each call, so they use whichever
 * driver is installed at that moment.
 */
package org.zenrovel.membandboost;

import java.lang.foreign.MemorySegment;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import jdk.internal.foreign.Utils;
import jdk.internal.vm.annotation.ForceInline;

import org.zenrovel.membandboost.benchmark.CopyDriverBandwidthTester;
import org.zenrovel.membandboost.benchmark.CopyDriverMemoryBenchmarkReport;
import org.zenrovel.membandboost.benchmark.CopyMembandBenchmark;
import org.zenrovel.membandboost.benchmark.MemoryBenchmarkReport;
import org.zenrovel.membandboost.cache.CacheDriver;
import org.zenrovel.membandboost.cache.WindowsX64CacheDriver;
import org.zenrovel.membandboost.copy.JavaDefaultCopyDriver;
import org.zenrovel.membandboost.copy.JavaUnsafeCopyDriver;
import org.zenrovel.membandboost.copy.JavaVectorCopyDriver;
import org.zenrovel.membandboost.copy.MemoryCopyDriver;
import org.zenrovel.membandboost.copy.MixedMemoryCopyDriver;
import org.zenrovel.membandboost.copy.UniverseFastestCopyDriverAVX;
import org.zenrovel.membandboost.copy.UniverseFastestCopyDriverSSE2;
import org.zenrovel.membandboost.copy.WindowsX64CopyDriver;

public class MembandBoost {
    /**
     * Time spent benchmarking one driver at one size during calibration.
     */
    private static final long TEST_DURATION_NS = TimeUnit.MILLISECONDS.toNanos(500);
    /**
     * Volatile so that the swap made by the calibration thread becomes visible to copying threads
     * without locking.
     */
    private static volatile MemoryCopyDriver defaultCopyDriver;

    /**
     * The buffer's contents are whatever the uninitialized array held, so callers must write
     * before reading.
     */
    public static ByteBuffer allocateUninitializedHeapBuffer(int intSize) {
        return ByteBuffer.wrap(allocateUninitializedByteArray(intSize));
    }

    public static MemorySegment allocateUninitializedHeapMemorySegment(int intSize) {
        return MemorySegment.ofArray(allocateUninitializedByteArray(intSize));
    }

    public static byte[] allocateUninitializedByteArray(int capacity) {
        return UnsafeWrapper.allocateUninitializedByteArray(capacity);
    }

    public static int[] allocateUninitializedIntArray(int capacity) {
        return UnsafeWrapper.allocateUninitializedIntArray(capacity);
    }

    public static boolean[] allocateUninitializedBooleanArray(int capacity) {
        return UnsafeWrapper.allocateUninitializedBooleanArray(capacity);
    }

    public static short[] allocateUninitializedShortArray(int capacity) {
        return UnsafeWrapper.allocateUninitializedShortArray(capacity);
    }

    public static char[] allocateUninitializedCharArray(int capacity) {
        return UnsafeWrapper.allocateUninitializedCharArray(capacity);
    }

    public static float[] allocateUninitializedFloatArray(int capacity) {
        return UnsafeWrapper.allocateUninitializedFloatArray(capacity);
    }

    public static long[] allocateUninitializedLongArray(int capacity) {
        return UnsafeWrapper.allocateUninitializedLongArray(capacity);
    }

    public static double[] allocateUninitializedDoubleArray(int capacity) {
        return UnsafeWrapper.allocateUninitializedDoubleArray(capacity);
    }

    /**
     * These fields must stay above the static block: static initializers run in text order, so
     * moving them below it would make load() see a null list and lock.
     */
    private static final List<MemoryCopyDriver> AVAILABLE_DRIVERS = new ArrayList<>();
    private static ReentrantLock loadlock = new ReentrantLock();
    private static boolean calibrated = false;

    static {
        load();

        // Assigned after load(), so the cache driver is in place once class initialization
        // finishes even though calibration is still running.
        defaultCacheDriver = WindowsX64CacheDriver.getInstance();
    }

    /**
     * Calls after the first do nothing, because the lock and the flag let registration and
     * calibration happen once.
     */
    public static void load() {
        loadlock.lock();
        try {
            if (!calibrated) {
                registerDriver(WindowsX64CopyDriver.getInstance());
                registerDriver(UniverseFastestCopyDriverAVX.getInstance());
                registerDriver(UniverseFastestCopyDriverSSE2.getInstance());

                registerDriver(JavaVectorCopyDriver.getInstance());
                registerDriver(JavaUnsafeCopyDriver.getInstance());
                registerDriver(JavaDefaultCopyDriver.getInstance());
                // Plain Java copying serves all calls until calibration replaces it.
                defaultCopyDriver = JavaDefaultCopyDriver.getInstance();
                calibrate();

                // Marked done once the thread has started, not when calibration ends.
                calibrated = true;
            }
        } finally {
            loadlock.unlock();
        }
    }

    private static void calibrate() {
        // Runs on a daemon thread so startup is not blocked and the JVM can exit mid-run. Sizes
        // double from 1 B to 256 MiB, giving 29 sizes; with at most six drivers and 500 ms per
        // run, a full pass takes up to about 87 s.
        Thread t = new Thread(() -> {
            List<Long> sizes = new ArrayList<>();
            long maxsize = 256 * 1024 * 1024l;
            System.out.println("MembandBoost calibrate start from 1B to " + MemoryBenchmarkReport.formatSize(maxsize));
            for (long size = 1; size <= maxsize; size *= 2) {
                sizes.add(size);
            }
            List<MemoryCopyDriver> drivers = getAvailableDrivers();
            List<CopyDriverBandwidthTester> allResults = new ArrayList<>();
            for (long size : sizes) {
                for (MemoryCopyDriver driver : drivers) {
                    CopyDriverBandwidthTester membandBoost = CopyMembandBenchmark.testMembandBoostSegmentCopy(size, driver, TEST_DURATION_NS);
                    // A null tester is skipped and adds no result to the report.
                    if (membandBoost != null) {
                        membandBoost.run();
                        allResults.add(membandBoost);
                    }
                }
            }
            CopyDriverMemoryBenchmarkReport lbr = new CopyDriverMemoryBenchmarkReport(allResults, sizes, "LOCAL COPY CALIBRATE REPORT");
            // The mixed driver is built from the report over all sizes and replaces the default in
            // one volatile write.
            MixedMemoryCopyDriver mcd = lbr.createMixedMemoryCopyDriver();
            System.out.println(mcd);
            defaultCopyDriver = mcd;

            System.out.println("MembandBoost calibrate down,MemoryCopyDriver active!");
        });
        t.setDaemon(true);
        t.setName("MembandBoost calibrate");
        t.start();
    }

    private static void registerDriver(MemoryCopyDriver driver) {
        // Null drivers, and drivers already in the list by equals, are not added.
        if (driver != null && !AVAILABLE_DRIVERS.contains(driver)) {
            AVAILABLE_DRIVERS.add(driver);
        }
    }

    public static List<MemoryCopyDriver> getAvailableDrivers() {
        // Returns a copy, so callers cannot change the registered list.
        return new ArrayList<>(AVAILABLE_DRIVERS);
    }

    public static MemoryCopyDriver getDefaultDriver() {
        return defaultCopyDriver;
    }

    public static void setDefaultDriver(MemoryCopyDriver driver) {
        // A null argument is ignored and the current default stays.
        if (driver != null) {
            defaultCopyDriver = driver;
        }
    }

    @ForceInline
    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        arraycopy(src, srcPos, dest, destPos, length, defaultCopyDriver);
    }

    @ForceInline
    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length, MemoryCopyDriver driver) {
        // Object arrays copy references element by element for up to 8 elements and use
        // System.arraycopy beyond that; dest is cast to Object[] as well.
        if (src instanceof Object[]) {
            Object[] srco = (Object[]) src;
            Object[] dsto = (Object[]) dest;
            if (length <= 8) {
                JavaDefaultCopyDriver.objectArraycopy(srco, srcPos, dsto, destPos, length);
            } else {
                System.arraycopy(srco, srcPos, dsto, destPos, length);
            }
        } else {
            // Byte offsets come from the element size: for an int[] (scale 4) with srcPos 3, the
            // source starts 12 bytes past the array base.
            int scale = UnsafeWrapper.arrayIndexScale(src.getClass());

            // boolean[] has no heap segment kind, so it always takes the first path.
            if (length <= 128 || src instanceof boolean[]) {
                JavaUnsafeCopyDriver.copyMemory(src, Utils.BaseAndScale.BYTE.base() + (long) srcPos * scale, dest, Utils.BaseAndScale.BYTE.base() + (long) destPos * scale, length * scale);
            } else {
                // Longer primitive copies wrap both whole arrays as heap segments sized at array
                // length times scale, and hand the byte range to the chosen driver.
                copy(UnsafeWrapper.unknownHeapSegment(src, Array.getLength(src) * scale), (long) srcPos * scale, UnsafeWrapper.unknownHeapSegment(dest, Array.getLength(dest) * scale), (long) destPos * scale, (long) length * scale, driver);
            }
        }

    }

    @ForceInline
    public static void copy(MemorySegment src, long srcOff, MemorySegment dst, long dstOff, long bytes) {
        copy(src, srcOff, dst, dstOff, bytes, defaultCopyDriver);
    }

    @ForceInline
    public static void copy(MemorySegment src, long srcOff, MemorySegment dst, long dstOff, long bytes, MemoryCopyDriver driver) {
        // A null driver falls back to whichever default is current.
        if (driver == null) {
            driver = defaultCopyDriver;
        }
        driver.copy(src, srcOff, dst, dstOff, bytes);
    }

    @ForceInline
    public static void prefetchToLocal(MemorySegment memory, long offset, long bytes) {
        // Both cache hints delegate to the WindowsX64CacheDriver instance set during class
        // initialization.
        defaultCacheDriver.prefetchToLocal(memory, offset, bytes);
    }

    @ForceInline
    public static void evictToGlobal(MemorySegment memory, long offset, long bytes) {
        defaultCacheDriver.evictToGlobal(memory, offset, bytes);
    }

    @ForceInline
    public static void prefetchByteArray(byte[] array) {
        prefetchToLocal(MemorySegment.ofArray(array), 0, array.length);
    }

    /**
     * Declared after the static block with no initializer, so the value assigned there stays;
     * adding an initializer here would overwrite it.
     */
    private static CacheDriver defaultCacheDriver;
}

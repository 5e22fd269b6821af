/*
 * Runs a continuous copy load on six worker threads, one for each combination of three sizes and
 * single- or cross-core copying. It prints each type's average bandwidth every five seconds. Each
 * worker repeatedly builds a 0.5 s tester through CopyMembandBenchmark, runs it on its own thread,
 * and adds the result to shared atomic counters indexed by its type. The main thread sleeps,
 * prints averages from those counters and then zeroes them, so each printed line covers only the
 * last window. PerformanceTester is calibrated first, so the empty-loop estimate is in place
 * before any tester runs.
 */
package org.zenrovel.membandboost.benchmark;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 模拟Demo应用 - 6线程真实业务模拟压测
 */
public class SimulationApplication {

    // 测试时长（纳秒）- 0.5秒一次测试
    private static final long TEST_TIME_NS = 500_000_000L;

    // 线程数：6个，每个种类一个
    private static final int TYPE_COUNT = 6;

    // 测试大小（字节）- 三种代表性大小
    private static final long[] SIZES = {
            64,                 // 64B
            8 * 1024,           // 8KB
            1024 * 1024         // 1MB
    };

    // 跨核测试标记（每个大小一个跨核测试）
    private static final boolean[] IS_CROSS = {
            false, false, false,  // 64B/8KB/1MB 单核
            true,  true,  true     // 64B/8KB/1MB 跨核
    };

    // 类型名称
    private static final String[] TYPE_NAMES = {
            "64B单核", "8KB单核", "1MB单核",
            "64B跨核", "8KB跨核", "1MB跨核"
    };

    // 运行状态
    private static final AtomicBoolean running = new AtomicBoolean(true);

    // 统计结果
    private static final AtomicLong[] stats = new AtomicLong[TYPE_COUNT];
    /**
     * stats holds the summed bandwidth and counts the number of finished tests for each type.
     * Workers update them while the main thread reads and zeroes them, hence the atomics.
     */
    private static final AtomicLong[] counts = new AtomicLong[TYPE_COUNT];

    // 开始时间
    private static long startTime = 0;

    static {
        for (int i = 0; i < TYPE_COUNT; i++) {
            stats[i] = new AtomicLong(0);
            counts[i] = new AtomicLong(0);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // 先校准 PerformanceTester 的空循环时长
        PerformanceTester.calibrate();

        System.out.println("=".repeat(80));
        System.out.println("🚀 MembandBoost 真实业务拟真压测");
        System.out.println("  线程数: " + TYPE_COUNT + " (每种类型一个)");
        System.out.println("  运行时长: 持续运行（按 Ctrl+C 停止）");
        System.out.println("  测试类型: 64B单核, 8KB单核, 1MB单核, 64B跨核, 8KB跨核, 1MB跨核");
        System.out.println("=".repeat(80));

        // 创建线程池
        ExecutorService executor = Executors.newFixedThreadPool(TYPE_COUNT);

        // 启动 6 个线程
        for (int i = 0; i < TYPE_COUNT; i++) {
            executor.submit(new WorkerThread(i));
        }

        // 启动监控线程（直接在主线程循环）
        System.out.println("\n📊 开始压测...");
        System.out.println("=".repeat(140));
        System.out.printf("%-10s %-18s %-18s %-18s %-18s %-18s %-18s %-10s%n",
                "时间(s)", "64B单核", "8KB单核", "1MB单核", "64B跨核", "8KB跨核", "1MB跨核", "ops");
        System.out.println("=".repeat(140));

        startTime = System.currentTimeMillis();

        // 持续运行直到用户停止
        while (running.get()) {
            Thread.sleep(5_000);  // 每5秒打印一次
            printStats();
            resetStats();
        }

        // 清理（可能永远不会执行到这里）
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);

        System.out.println("\n📊 压测结束");
    }

    /**
     * 工作线程类
     */
    static class WorkerThread implements Runnable {
        private final int typeIdx;
        private final long size;
        private final boolean isCrossCore;

        WorkerThread(int typeIdx) {
            this.typeIdx = typeIdx;
            // The index maps to a type: the size cycles through SIZES and the upper half is
            // cross-core, so index 4 gives 8 KB cross-core.
            this.size = SIZES[typeIdx % SIZES.length];
            this.isCrossCore = typeIdx >= SIZES.length;
        }

        @Override
        public void run() {
            // Any Throwable ends this worker's loop after its stack trace is printed. That type
            // then shows N/A from the next reset onward.
            try {
                while (running.get()) {
                    // 创建测试任务
                    BandwidthTester tester = createTester(size, isCrossCore);
                    if (tester != null) {
                        // 按测试时长运行并计算带宽
                        tester.run();

                        // 获取带宽结果
                        long bw = (long) tester.getBandwidthBytes();

                        // 记录
                        stats[typeIdx].addAndGet(bw);
                        counts[typeIdx].incrementAndGet();
                    }
                }
            } catch (Throwable e) {
                // 输出异常，方便调试
                e.printStackTrace();
            }
        }
    }

    /**
     * 创建任务
     */
    private static BandwidthTester createTester(long size, boolean isCrossCore) {
        // Cross-core types use the global copy tester and the others use the segment copy tester.
        // Both are given a null driver and the 0.5 s duration.
        if (isCrossCore) {
            return CopyMembandBenchmark.testGlobalCopy(size, null, TEST_TIME_NS,true);
        } else {
            return CopyMembandBenchmark.testMembandBoostSegmentCopy(size, null, TEST_TIME_NS);
        }
    }

    /**
     * 打印统计信息（所有线程平均值）
     */
    private static void printStats() {
        // Whole seconds since monitoring began.
        long elapsed = (System.currentTimeMillis() - startTime) / 1000;

        // 计算总操作数
        long totalOps = 0;
        for (AtomicLong c : counts) {
            totalOps += c.get();
        }

        System.out.printf("%-10d ", elapsed);
        for (int i = 0; i < TYPE_COUNT; i++) {
            long bw = stats[i].get();
            long cnt = counts[i].get();
            if (cnt > 0) {
                // Average of this window's results. For example, two tests at 2 GB/s and 4 GB/s
                // print 3.0 GB/s.
                long avgBw = bw / cnt;
                System.out.printf("%-18s ", MemoryBenchmarkReport.formatSize(avgBw) + "/s");
            } else {
                System.out.printf("%-18s ", "N/A");
            }
        }
        System.out.printf("%-10d%n", totalOps);
    }

    /**
     * 重置统计
     */
    private static void resetStats() {
        for (AtomicLong s : stats) {
            s.set(0);
        }
        for (AtomicLong c : counts) {
            c.set(0);
        }
    }
}

/*
 * Runs two memory-copy bandwidth sweeps and prints a table for each. For every power-of-two size
 * it builds one tester per copy method through CopyMembandBenchmark, submits all of them to the
 * shared daemon pool, and waits on every future. It then hands the collected testers and the size
 * list to MemoryBenchmarkReport. The local sweep covers 1 B to 256 MB with a plain array copy plus
 * each available driver; the global sweep covers 1 B to 1 MB with each driver only. benchmark()
 * runs the local sweep before the global one, and within a sweep testers run side by side on the
 * pool.
 */
package org.zenrovel.membandboost.benchmark;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.zenrovel.membandboost.MembandBoost;
import org.zenrovel.membandboost.copy.MemoryCopyDriver;

public class MembandBenchmark {
    /**
     * Pool size is a quarter of the reported cores, kept between 1 and 4: 16 cores give 4 threads,
     * 8 give 2, and 2 give max(1, 0) = 1. The threads are daemons, so they do not keep the JVM
     * alive after main returns.
     */
    public static final ExecutorService benchmarkPool = Executors.newFixedThreadPool(
        Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors() / 4)),
        new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        }
    );
    private static final long TEST_DURATION_NS = TimeUnit.MILLISECONDS.toNanos(5000); // 5秒测试时长
    private static MemoryBenchmarkReport runLocalCopyBenchmark() {
        // 大小范围：1B 到 256MB
        List<Long> sizes = new ArrayList<>();
        // Doubling from 1 up to 2^28 gives 29 sizes. The same list fixes the row order in the
        // report, and it includes sizes for which no tester was created.
        for (long size = 1; size <= (256 * 1024 * 1024); size *= 2) {
            sizes.add(size);
        }

        List<MemoryCopyDriver> drivers = MembandBoost.getAvailableDrivers();

        // 使用线程池并行执行
        List<Future<?>> futures = new ArrayList<>();
        // The testers are kept alongside their futures because the report reads results from the
        // testers themselves once they finish.
        List<BandwidthTester> allResults = new ArrayList<>();

        for (long size : sizes) {
            // 测试基准数组复制
            BandwidthTester arrayCopy = CopyMembandBenchmark.testArrayCopy(size, TEST_DURATION_NS);
            // A null tester is neither submitted nor reported.
            if (arrayCopy != null) {
                futures.add(benchmarkPool.submit(arrayCopy));
                allResults.add(arrayCopy);
            }

            // 测试所有 MembandBoost 驱动的复制
            for (MemoryCopyDriver driver : drivers) {
                BandwidthTester membandBoost = CopyMembandBenchmark.testMembandBoostArrayCopy(size, driver, TEST_DURATION_NS);
                if (membandBoost != null) {
                    futures.add(benchmarkPool.submit(membandBoost));
                    allResults.add(membandBoost);
                }
            }
        }

        // 等待所有任务完成
        for (Future<?> future : futures) {
            // A failed or interrupted task is only logged. The loop still waits on the remaining
            // futures, and the failed tester stays in the report.
            try {
                future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return new MemoryBenchmarkReport<>(allResults, sizes, "LOCAL COPY BENCHMARK");
    }

    private static MemoryBenchmarkReport runGlobalCopyBenchmark() {
        // 大小范围：1B 到 1MB
        List<Long> sizes = new ArrayList<>();
        for (long size = 1; size <= (1 * 1024 * 1024); size *= 2) {
            sizes.add(size);
        }

        List<Future<?>> futures = new ArrayList<>();
        List<BandwidthTester> allResults = new ArrayList<>();

        List<MemoryCopyDriver> drivers = MembandBoost.getAvailableDrivers();

        for (long size : sizes) {
            for (MemoryCopyDriver driver : drivers) {
                BandwidthTester crossCorePool = CopyMembandBenchmark.testGlobalCopy(size, driver, TEST_DURATION_NS,true);
                if (crossCorePool != null) {
                    futures.add(benchmarkPool.submit(crossCorePool));
                    allResults.add(crossCorePool);
                }
            }
        }
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return new MemoryBenchmarkReport<>(allResults, sizes, "GLOBAL COPY BENCHMARK");
    }
    /**
     * Each report is printed as soon as its sweep ends. OutOfMemoryError is caught separately
     * because it is an Error, not an Exception. Either kind of failure skips the rest of the
     * sweeps.
     */
    public static void benchmark() {
        System.out.println("Starting Memory Bandwidth Benchmark...");
        System.out.println("Each test will run for " + TimeUnit.NANOSECONDS.toSeconds(TEST_DURATION_NS) + " seconds");
        System.out.println("This may take several minutes to complete...");
        try {
            MemoryBenchmarkReport mbr = runLocalCopyBenchmark();
            System.out.println(mbr.toString());
            MemoryBenchmarkReport mbr2 = runGlobalCopyBenchmark();
            System.out.println(mbr2.toString());
        } catch (OutOfMemoryError e) {
            System.err.println("Out of memory error occurred.");
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("Benchmark failed!");
            e.printStackTrace();
        }
    }
    public static void main(String[] args) {
        MembandBenchmark.benchmark();
    }
}

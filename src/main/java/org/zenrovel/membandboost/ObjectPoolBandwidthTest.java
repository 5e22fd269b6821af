/*
 * Benchmarks moving 64 KB blocks through a bounded ArrayBlockingQueue in three ways. In the first,
 * blocks are produced and consumed on one thread. In the second, they go to a consumer thread,
 * with a new array allocated each time. In the third, the consumer pushes finished arrays onto a
 * LockFreeStack for the producer to reuse. main calibrates CodePerformanceTester, then builds,
 * runs and prints each BandwidthTester in turn and compares their throughput and bandwidth. The
 * tests share the static workQueue and the volatile mainLoop flag, so they must run in this order:
 * each builder replaces workQueue, which stops the GC-mode consumer, and printComparison clears
 * mainLoop to stop the last one.
 */
package org.zenrovel.membandboost;

import java.util.concurrent.ArrayBlockingQueue;

import org.zenrovel.acclerate.CodePerformanceTester;
import org.zenrovel.membandboost.benchmark.BandwidthTester;

public class ObjectPoolBandwidthTest {

    private static final int BUFFER_SIZE = 65536; // 64KB 单块数据
    private static final int QUEUE_CAPACITY = 100;
    private static ArrayBlockingQueue<byte[]> workQueue;
    private static ArrayBlockingQueue<byte[]> reuseQueue;
    private static final long TEST_TIME_NS = 20_000_000_000L; // 20秒测试时间

    public static void main(String[] args) {
        System.out.println("=".repeat(80));
        System.out.println("内存带宽对比测试 - 缓存层级性能分析");
        System.out.println("Buffer Size: " + BUFFER_SIZE + " bytes (" + (BUFFER_SIZE/1024) + " KB)");
        System.out.println("Queue Capacity: " + QUEUE_CAPACITY);
        System.out.println("Test Time: " + (TEST_TIME_NS/1_000_000_000) + " seconds");
        System.out.println("=".repeat(80));

        // 执行校准
        System.out.println("\n[1/5] Calibrating...");
        // Stores the empty-loop cost in CodePerformanceTester's static state before any test runs.
        CodePerformanceTester.calibrate();

        // 测试方案1：单线程直接复制（L1/L2缓存命中）
        System.out.println("\n[2/5] Testing: 单线程直接复制 (L1/L2缓存命中)");
        BandwidthTester singleThreadTest = createSingleThreadTest();
        singleThreadTest.run();
        singleThreadTest.print();

        // 测试方案2：GC依赖模式（L3缓存/内存）
        System.out.println("\n[3/5] Testing: GC依赖模式 - 跨队列 (L3缓存/内存)");
        BandwidthTester gcTest = createGcDependentTest();
        gcTest.run();
        gcTest.print();

        // 测试方案3：对象池复用模式（L3缓存）
        System.out.println("\n[4/5] Testing: 对象池复用模式 - 跨队列 (L3缓存)");
        BandwidthTester poolTest = createObjectPoolTest();
        poolTest.run();
        poolTest.print();

        // 汇总结果
        printComparison(singleThreadTest, gcTest, poolTest);
    }

    /**
     * 方案1：单线程直接复制（最高性能基线）
     * 数据在生产者和消费者同一线程，全程在L1/L2缓存
     */
    private static BandwidthTester createSingleThreadTest() {
        // 单线程模式下队列的写入和取出都在同一线程
        workQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        byte[] src = new byte[BUFFER_SIZE];
        byte[] dst = new byte[BUFFER_SIZE];

        // 初始化数据
        for (int i = 0; i < src.length; i++) {
            src[i] = (byte) (i & 0xFF);
        }

        // 创建临时缓冲区用于队列传递
        byte[] block = MembandBoost.allocateUninitializedByteArray(BUFFER_SIZE);

        // No other thread touches workQueue in this test, so each offer is followed by a poll of
        // the same block. The queue holds at most one element, the yield loops never spin, and
        // poll never returns null here.
        return new BandwidthTester(
                "单线程直接复制 (L1/L2缓存)",
                (size) -> {
                    // 生产者：写入队列（如果有剩余空间）
                    while (workQueue.remainingCapacity() == 0) {
                        Thread.yield(); // 队列满时让出
                    }
                    System.arraycopy(src, 0, block, 0, BUFFER_SIZE);
                    while (!workQueue.offer(block)) {
                        Thread.yield();
                    }

                    // 消费者：同一线程取出并复制
                    byte[] array = workQueue.poll();
                    if (array != null) {
                        MembandBoost.prefetchByteArray(array);
                        System.arraycopy(array, 0, dst, 0, BUFFER_SIZE);
                    } else {
                        // 队列为空时让出时间片
                        Thread.yield();
                    }
                },
                BUFFER_SIZE,
                TEST_TIME_NS
        );
    }

    /**
     * 方案2：GC依赖模式（内存带宽基线）
     * 数据跨线程传递，每次新分配缓冲区，旧缓冲区交给GC回收
     */
    private static BandwidthTester createGcDependentTest() {
        // The local queue lets the consumer notice when a later builder assigns a new workQueue.
        ArrayBlockingQueue<byte[]> queue = workQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        // The consumer started here polls only this test's queue, and stops when printComparison
        // sets mainLoop to false or the next test replaces workQueue.
        mainLoop = true;

        // 启动消费者线程
        byte[] dst = new byte[BUFFER_SIZE];
        // dst is written only by this consumer; copying into it is the consuming work, and its
        // contents are never read.
        Thread consumer = new Thread(() -> {
            while (mainLoop && workQueue == queue) {
                byte[] array = queue.poll();
                if (array != null) {
                    MembandBoost.prefetchByteArray(array);
                    System.arraycopy(array, 0, dst, 0, BUFFER_SIZE);
                } else {
                    Thread.yield();
                }
            }
        });
        // Daemon, so a consumer still looping cannot keep the JVM from exiting after main returns.
        consumer.setDaemon(true);
        consumer.start();

        // 准备源数据
        byte[] src = new byte[BUFFER_SIZE];
        for (int i = 0; i < src.length; i++) {
            src[i] = (byte) (i & 0xFF);
        }

        return new BandwidthTester(
                "GC依赖模式 (跨队列)",
                (size) -> {
                    // 等待队列空间
                    while (workQueue.remainingCapacity() == 0) {
                        Thread.yield();
                    }
                    // 新分配缓冲区并复制
                    byte[] array = MembandBoost.allocateUninitializedByteArray(BUFFER_SIZE);
                    System.arraycopy(src, 0, array, 0, BUFFER_SIZE);
                    while (!workQueue.offer(array)) {
                        Thread.yield();
                    }
                },
                BUFFER_SIZE,
                TEST_TIME_NS
        );
    }

    /**
     * volatile so the consumer threads see the main thread's writes without other synchronization.
     */
    private static volatile boolean mainLoop = true;

    /**
     * 方案3：对象池复用模式
     * 使用LIFO无锁栈实现对象池，减少内存分配
     */
    private static BandwidthTester createObjectPoolTest() {
        // Replacing workQueue ends the GC-mode consumer, whose loop requires workQueue to still be
        // its own queue.
        workQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        // 使用LIFO无锁栈作为对象池容器
        LockFreeStack<byte[]> reuseStack = new LockFreeStack<>(BUFFER_SIZE);
        mainLoop = true;

        // 启动消费者线程（对象池版本）
        byte[] dst = new byte[BUFFER_SIZE];
        Thread consumer = new Thread(() -> {
            // Unlike the GC-mode consumer, this one checks only mainLoop, so it keeps polling
            // workQueue until printComparison clears the flag.
            while (mainLoop) {
                byte[] array = workQueue.poll();
                if (array != null) {
                    MembandBoost.prefetchByteArray(array);
                    System.arraycopy(array, 0, dst, 0, BUFFER_SIZE);

                    // 消费完成后归还到对象池（模拟对象池复用）
                    reuseStack.push(array); // 模拟归还动作
                } else {
                    Thread.yield();
                }
            }
        });
        consumer.setDaemon(true);
        consumer.start();

        // 准备源数据
        byte[] src = new byte[BUFFER_SIZE];
        for (int i = 0; i < src.length; i++) {
            src[i] = (byte) (i & 0xFF);
        }

        return new BandwidthTester(
                "对象池复用模式 (跨队列) - LIFO栈",
                (size) -> {
                    // 等待队列空间
                    while (workQueue.remainingCapacity() == 0) {
                        Thread.yield();
                    }
                    // LIFO栈复用，栈空时新分配
                    byte[] array = reuseStack.pop();
                    if (array == null) {
                        array = MembandBoost.allocateUninitializedByteArray(BUFFER_SIZE);
                    }
                    System.arraycopy(src, 0, array, 0, BUFFER_SIZE);
                    while (!workQueue.offer(array)) {
                        Thread.yield();
                    }
                },
                BUFFER_SIZE,
                TEST_TIME_NS
        );
    }

    /**
     * 打印对比结果
     */
    private static void printComparison(BandwidthTester singleThreadTest,
                                         BandwidthTester gcTest,
                                         BandwidthTester poolTest) {
        // Stops the object-pool consumer; the 100 ms sleep only gives it time to see the flag and
        // is not a join.
        mainLoop = false;
        // 等待线程结束
        try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        System.out.println("\n" + "=".repeat(80));
        System.out.println("测试结果对比 - 缓存层级性能分析");
        System.out.println("=".repeat(80));

        // 计算总体性能
        double singleOps = singleThreadTest.getRunSpeedPerSecond();
        // Held as doubles so the ratios below use floating-point division; a zero gcOps yields
        // Infinity or NaN rather than an exception.
        double gcOps = gcTest.getRunSpeedPerSecond();
        double poolOps = poolTest.getRunSpeedPerSecond();

        // 计算实际带宽 (MB/s)
        double singleBandwidth = (singleThreadTest.getBandwidthBytes()) / (1024.0 * 1024.0);
        // Dividing by 1024 * 1024 gives the MB figures, and dividing again by 1024 gives GB:
        // 2,147,483,648 bytes become 2048.00 MB and 2.00 GB.
        double gcBandwidth = (gcTest.getBandwidthBytes()) / (1024.0 * 1024.0);
        double poolBandwidth = (poolTest.getBandwidthBytes()) / (1024.0 * 1024.0);

        System.out.printf("%-35s %12s %15s%n", "方案", "吞吐量 (ops/s)", "带宽 (MB/s)");
        System.out.println("-".repeat(65));
        System.out.printf("%-35s %12.0f %15.2f%n", "单线程直接复制 (L1/L2缓存):", singleOps, singleBandwidth);
        System.out.printf("%-35s %12.0f %15.2f%n", "GC依赖模式 (跨队列):", gcOps, gcBandwidth);
        System.out.printf("%-35s %12.0f %15.2f%n", "对象池复用模式 (跨队列):", poolOps, poolBandwidth);

        // 缓存层级性能分析
        System.out.println("\n" + "=".repeat(40));
        System.out.println("缓存层级性能分析:");
        System.out.println("=".repeat(40));

        // Example: 40,000 single-thread ops/s against 10,000 GC-mode ops/s gives a ratio of 4.0,
        // and the printed loss is (1 - 1/4) * 100 = 75%.
        double l1l2VsL3 = singleOps / gcOps;
        System.out.printf("\n  L1/L2缓存 → 跨队列(L3):     %.1f 倍性能差距%n", l1l2VsL3);
        if (singleOps > gcOps) {
            System.out.printf("   说明: 跨线程队列导致数据从 L1/L2 降级到 L3 缓存%n");
            System.out.printf("   性能损失: %d%%%n", (int)((1 - 1/l1l2VsL3) * 100));
        }

        // Example: 15,000 pool ops/s against 10,000 GC-mode ops/s gives 1.5, printed as a 50% gain
        // after the int cast truncates.
        double poolVsGc = poolOps / gcOps;
        System.out.printf("\n  对象池复用 → GC模式:       %.1f 倍性能提升%n", poolVsGc);
        if (poolVsGc > 1.0) {
            System.out.printf("   说明: 内存复用减少了分配和GC开销%n");
            System.out.printf("   性能提升: %d%%%n", (int)((poolVsGc - 1) * 100));
        }

        // 理论性能上限
        System.out.println("\n" + "-".repeat(40));
        System.out.println("理论极限分析:");

        System.out.printf("  单线程L1/L2带宽: %.2f GB/s%n", singleBandwidth / 1024);
        System.out.printf("  跨队列L3带宽:   %.2f GB/s%n", gcBandwidth / 1024);
        System.out.printf("  缓存降级损失:   %.2f GB/s%n", (singleBandwidth - gcBandwidth) / 1024);

        System.out.println("\n" + "=".repeat(40));
        System.out.println("📊 结论:");
        System.out.println("=".repeat(40));
        // The degradation verdict needs single-thread bandwidth above 1.5 times the GC-mode
        // figure. For 2048 MB against 1365 MB, it is 2048 > 2047.5, so it passes.
        if (singleBandwidth > gcBandwidth * 1.5) {
            System.out.println("  ✅ 跨线程队列确实导致了显著的缓存降级");
            System.out.println("  💡 建议: 尽量让数据在同一核心处理，避免跨核心传递");
        } else {
            System.out.println("  ⚠️ 缓存降级不明显，可能队列容量或测试时间不足");
        }
        if (poolOps > gcOps) {
            System.out.println("  ✅ 对象池复用有效，显著减少GC压力");
            System.out.println("  💡 建议: 在生产环境使用对象池或引用队列方案");
        }
    }

    private static volatile long blackhole = 0;
}

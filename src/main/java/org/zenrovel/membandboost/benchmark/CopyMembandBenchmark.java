/*
 * Builds BandwidthTester instances that compare ways of copying size bytes: System.arraycopy and
 * MemorySegment.copy against MembandBoost's driver-based copies. The producer-consumer variants
 * work differently: the tester's thread fills a fresh or reused buffer and hands it through a
 * bounded queue to a background thread, which copies it into one shared target. In those variants
 * onStart starts the consumer, test produces one buffer per call, and onEnd stops and joins the
 * consumer. Because a Thread cannot be started twice, each such tester supports one run. Sources
 * hold a pattern only when FILL is true.
 */
package org.zenrovel.membandboost.benchmark;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zenrovel.membandboost.LockFreeStack;
import org.zenrovel.membandboost.MembandBoost;
import org.zenrovel.membandboost.NoInitArena;
import org.zenrovel.membandboost.copy.MemoryCopyDriver;

public class CopyMembandBenchmark
{
    /**
     * Caps how many produced buffers may wait for the consumer; when the queue is full the
     * producer yields until there is room, so the producer's rate cannot run ahead of the consumer
     * by more than this many buffers.
     */
    private static final int QUEUE_CAPACITY = 256;
    /**
     * Capacity of the reuse pool in pooled runs.
     */
    private static final int STACK_SIZE = 256;
    /**
     * Compile-time switch for the fill helpers: while it is false they return at once and every
     * source holds zeros, so setup costs only the allocation.
     */
    private static final boolean FILL = false;

    private static void fillObjectArray(Integer[] src, int intSize)
    {
        if (FILL)
        {
            for (int i = 0; i < intSize; i++)
            {
                src[i] = i * (testobj + 1);
            }
        }
    }

    private static void fillByteArray(byte[] src, int intSize)
    {
        if (FILL)
        {
            for (int i = 0; i < intSize; i++)
            {
                src[i] = (byte) (i);
            }
        }
    }

    public static void fillMemorySegment(MemorySegment src)
    {
        if (FILL)
        {
            // Writes one byte per index through the segment API; each byte is the low eight bits
            // of i, so index 300 holds 44.
            for (int i = 0; i < src.byteSize(); i++)
            {
                src.set(ValueLayout.JAVA_BYTE, i, (byte) (i));
            }
        }
    }

    /**
     * Only its value is used, as a multiplier in fillObjectArray.
     */
    private static final Integer testobj = 12345;

    public static BandwidthTester testObjectArrayCopy(long size, long testTime)
    {
        // The byte size becomes an element count at 8 bytes per element, e.g. 1048576 gives 131072
        // elements; bandwidth is still computed from size.
        int intSize = (int) (size / 8L);
        Integer src[] = new Integer[intSize];
        Integer dst[] = new Integer[intSize];
        fillObjectArray(src, intSize);
        // This lambda ignores s and always copies intSize elements.
        return new BandwidthTester("System.arraycopy (Object[])", s -> System.arraycopy(src, 0, dst, 0, intSize), size, testTime);
    }

    public static BandwidthTester testMembandBoostObjectArrayCopy(long size, MemoryCopyDriver driver, long testTime)
    {
        int intSize = (int) (size / 8L);
        Integer src[] = new Integer[intSize];
        Integer dst[] = new Integer[intSize];
        fillObjectArray(src, intSize);
        String testName = "MembandBoost.arraycopy (Object[]) (" + MemoryCopyDriver.getDriverName(driver) + ")";
        // Uses the same arrays and count as testObjectArrayCopy but routes the copy through the
        // chosen driver, whose name is embedded in the test name.
        return new BandwidthTester(testName, s -> MembandBoost.arraycopy(src, 0, dst, 0, intSize, driver), size, testTime);
    }

    public static BandwidthTester testArrayCopy(long size, long testTime)
    {
        int intSize = (int) (size);
        byte src[] = new byte[intSize];
        byte dst[] = new byte[intSize];
        fillByteArray(src, intSize);
        // s is the Long the tester passes back, equal to size, so each call copies the full array.
        return new BandwidthTester("System.arraycopy", s -> System.arraycopy(src, 0, dst, 0, (int) (long) s), size, testTime);
    }

    public static BandwidthTester testMembandBoostArrayCopy(long size, MemoryCopyDriver driver, long testTime)
    {
        // A null driver yields no tester, so callers must skip null results.
        if (driver == null)
        {
            return null;
        }
        int intSize = (int) (size);
        byte src[] = new byte[intSize];
        byte dst[] = new byte[intSize];
        fillByteArray(src, intSize);
        String testName = MemoryCopyDriver.getDriverName(driver);
        return new BandwidthTester(testName,
            s -> MembandBoost.arraycopy(src, 0, dst, 0, (int) (long) s, driver)
            , size, testTime);
    }

    public static BandwidthTester testSegmentCopy(long size, long testTime)
    {
        int intSize = (int) (size);
        MemorySegment src = MemorySegment.ofArray(new byte[intSize]);
        MemorySegment dst = MemorySegment.ofArray(new byte[intSize]);
        fillMemorySegment(src);
        // s is unboxed straight into the long byte count, so no int cast is needed here.
        return new BandwidthTester("MemorySegment.copy", s -> MemorySegment.copy(src, 0, dst, 0, s), size, testTime);
    }

    public static CopyDriverBandwidthTester testMembandBoostSegmentCopy(long size, MemoryCopyDriver driver, long testTime)
    {
        // Buffers for this variant are created in the tester's onStart, whereas the methods above
        // allocate theirs while the tester is built.
        return new CopyDriverBandwidthTester(driver, size, testTime);
    }

    public static BandwidthTester testGlobalCopy(long size, MemoryCopyDriver driver, long testTime, boolean pooled)
    {
        // Convenience overload with prefetching off.
        return testGlobalCopy(size, driver, testTime, pooled, false);
    }

    public static BandwidthTester testGlobalCopy(long size, MemoryCopyDriver driver, long testTime, boolean pooled, boolean prefetch)
    {
        // One int size governs every segment here: the pattern, each produced buffer and the
        // shared target.
        int bufferSize = (int) size;
        // A bounded hand-off of filled buffers; push returns false when the stack is full, and the
        // producer answers that by yielding and retrying.
        LockFreeStack<MemorySegment> workQueue = new LockFreeStack<>(QUEUE_CAPACITY);
        AtomicBoolean running = new AtomicBoolean(true);

        // 用于回收复用的对象池
        LockFreeStack<MemorySegment> reuseStack = new LockFreeStack<>(STACK_SIZE);
        // Every consumed buffer is copied into this single target, so the consumer keeps writing
        // to the same memory.
        MemorySegment target = MemorySegment.ofArray(new byte[bufferSize]);

        // 后台消费线程
        Thread consumer = new Thread(() ->
        {
            while (running.get())
            {
                // pop returns null when nothing is waiting; the consumer then yields and tries
                // again, so it spins rather than blocks while running is true.
                MemorySegment array = workQueue.pop();
                if (array == null)
                {
                    Thread.yield();
                    continue;
                }
                if (prefetch)
                {
                    // Prefetches the incoming buffer and the target before the copy, matching the
                    // producer's prefetch of its own pair.
                    MembandBoost.prefetchToLocal(array, 0, array.byteSize());
                    MembandBoost.prefetchToLocal(target, 0, target.byteSize());
                }

                MembandBoost.copy(array, 0, target, 0, size, driver);

                if (pooled)
                {
                    // A buffer returns to the pool only after the consumer has copied it, so the
                    // producer never refills a buffer that is still being read; the result of push
                    // is not checked here.
                    reuseStack.push(array);
                }
            }
        });
        // Daemon, so a consumer that outlives onEnd's bounded join does not keep the JVM alive.
        consumer.setDaemon(true);

        MemorySegment pattern = MemorySegment.ofArray(new byte[bufferSize]);
        fillMemorySegment(pattern);

        // The name encodes the mode: pooled with prefetch and a driver named D gives PooledP(D),
        // and unpooled without prefetch gives GC(D).
        String testName = (pooled ? "Pooled" : "GC") + (prefetch ? "P" : "") +
            '(' + MemoryCopyDriver.getDriverName(driver) + ')';
        return new BandwidthTester(testName,
            new BenchmarkTask()
            {
                // Starting the consumer here keeps it idle until the run begins; running the same
                // tester a second time would throw IllegalThreadStateException.
                @Override
                public void onStart()
                {
                    // 启动后台复制线程
                    consumer.start();
                }

                @Override
                public void test()
                {
                    MemorySegment array;

                    // In pooled mode, buffers come from those the consumer has returned; when the
                    // pool is empty, as at the start of a run or while the consumer lags, a new
                    // buffer is allocated.
                    if (pooled)
                    {
                        // 尝试复用
                        array = reuseStack.pop();
                        if (array == null)
                        {
                            // Uninitialized memory is enough, because the copy below overwrites
                            // all bufferSize bytes before the buffer is published.
                            array = MemorySegment.ofArray(MembandBoost.allocateUninitializedByteArray(bufferSize));
                        }
                    }
                    else
                    {
                        // 每次新建，完全依赖GC
                        array = MemorySegment.ofArray(MembandBoost.allocateUninitializedByteArray(bufferSize));
                    }
                    if (prefetch)
                    {
                        // 预加载
                        MembandBoost.prefetchToLocal(array, 0, array.byteSize());
                        MembandBoost.prefetchToLocal(pattern, 0, pattern.byteSize());
                    }
                    //生产
                    MembandBoost.copy(pattern, 0, array, 0, bufferSize, driver);
                    //send
                    while (!workQueue.push(array))
                    {
                        // Spins with yields while the queue is full, so a slow consumer slows down
                        // test calls and with them the measured rate.
                        Thread.yield();
                    }
                }

                @Override
                public void onEnd()
                {
                    // 停止后台线程
                    running.set(false);
                    // The interrupt does not end the loop, which only checks running, so the
                    // consumer stops after its current copy; join waits at most 100 ms and then
                    // returns whether or not the thread has ended.
                    consumer.interrupt();
                    try
                    {
                        consumer.join(100);
                    }
                    catch (InterruptedException e)
                    {
                        // Restores the interrupt flag that join cleared when it threw, so the
                        // caller still sees the interruption.
                        Thread.currentThread().interrupt();
                    }
                }
            },
            size, testTime);
    }

    public static BandwidthTester testGlobalCopyArenaAuto(long size, MemoryCopyDriver driver, long testTime)
    {
        if (driver == null)
        {
            return null;
        }
        int bufferSize = (int) size;
        // Here the hand-off is a standard ArrayBlockingQueue, polled without blocking, so the
        // consumer spins just as in the stack-based variant.
        ArrayBlockingQueue<MemorySegment> workQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        AtomicBoolean running = new AtomicBoolean(true);
        MemorySegment target = MemorySegment.ofArray(new byte[bufferSize]);

        // 后台消费线程
        Thread consumer = new Thread(() ->
        {
            while (running.get())
            {
                // After the copy the consumer drops the segment and closes nothing, which leaves
                // release to the automatic arena.
                MemorySegment array = workQueue.poll();
                if (array == null)
                {
                    Thread.yield();
                    continue;
                }
                // 执行复制
                MembandBoost.copy(array, 0, target, 0, size, driver);
            }
        });
        consumer.setDaemon(true);

        MemorySegment pattern = MemorySegment.ofArray(new byte[bufferSize]);
        fillMemorySegment(pattern);

        String testName = "ArenaAuto(" + MemoryCopyDriver.getDriverName(driver) + ')';
        return new BandwidthTester(testName,
            new BenchmarkTask()
            {
                @Override
                public void onStart()
                {
                    consumer.start();
                }

                @Override
                public void test()
                {
                    // Waits for room before allocating, so no new segment is created while
                    // QUEUE_CAPACITY segments are already queued.
                    while (workQueue.remainingCapacity() == 0)
                    {
                        Thread.yield();
                    }
                    // 使用自动 Arena 分配（无需手动关闭）
                    NoInitArena arena = NoInitArena.ofAuto();
                    // The copy that follows writes all bufferSize bytes before the segment is
                    // queued, so the consumer never reads bytes the producer did not set.
                    MemorySegment array = arena.allocateNoInit(bufferSize);
                    // 生产者：复制数据到新分配的段
                    MembandBoost.copy(pattern, 0, array, 0, bufferSize, driver);
                    // 发送到队列
                    while (!workQueue.offer(array))
                    {
                        Thread.yield();
                    }
                }

                @Override
                public void onEnd()
                {
                    running.set(false);
                    consumer.interrupt();
                    try
                    {
                        consumer.join(100);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }
                }
            },
            size, testTime);
    }

    /**
     * Carries a segment together with the arena that owns it, so the consumer can close exactly
     * that arena once the segment has been copied.
     */
    private static class ArenaSegmentPair
    {
        final NoInitArena arena;
        final MemorySegment segment;

        ArenaSegmentPair(NoInitArena arena, MemorySegment segment)
        {
            this.arena = arena;
            this.segment = segment;
        }
    }

    public static BandwidthTester testGlobalCopyArenaShared(long size, MemoryCopyDriver driver, long testTime)
    {
        if (driver == null)
        {
            return null;
        }
        int bufferSize = (int) size;
        // 强类型队列：每个元素都是 Arena-Segment 对
        ArrayBlockingQueue<ArenaSegmentPair> workQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        AtomicBoolean running = new AtomicBoolean(true);
        MemorySegment target = MemorySegment.ofArray(new byte[bufferSize]);

        // 后台消费线程
        Thread consumer = new Thread(() ->
        {
            while (running.get())
            {
                ArenaSegmentPair pair = workQueue.poll();
                if (pair == null)
                {
                    Thread.yield();
                    continue;
                }
                // The finally block closes the arena even if the copy throws; the closed segment
                // must not be touched afterwards.
                try
                {
                    // 执行复制
                    MembandBoost.copy(pair.segment, 0, target, 0, size, driver);
                }
                finally
                {
                    // 关键：消费完成后立即关闭 Arena，释放内存
                    pair.arena.close();
                }
            }
            // 关闭队列中剩余元素的 Arena
            for (ArenaSegmentPair pair : workQueue)
            {
                // Runs once the loop exits and closes the arenas of pairs still queued, iterating
                // without removing them; if onEnd's 100 ms join has already timed out, this
                // cleanup happens later on the consumer thread.
                pair.arena.close();
            }
        });
        consumer.setDaemon(true);

        MemorySegment pattern = MemorySegment.ofArray(new byte[bufferSize]);
        fillMemorySegment(pattern);

        String testName = "ArenaShared(" + MemoryCopyDriver.getDriverName(driver) + ")";
        return new BandwidthTester(testName,
            new BenchmarkTask()
            {
                @Override
                public void onStart()
                {
                    consumer.start();
                }

                @Override
                public void test()
                {
                    // Uses the same wait-before-allocate as the auto variant; because each test
                    // call opens one shared arena that stays open until the consumer closes it,
                    // open arenas are limited to the queued pairs plus the one being produced and
                    // the one being copied.
                    while (workQueue.remainingCapacity() == 0)
                    {
                        Thread.yield();
                    }
                    // 共享 Arena：支持跨线程访问，但需要手动关闭
                    NoInitArena arena = NoInitArena.ofShared();
                    MemorySegment array = arena.allocateNoInit(bufferSize);

                    // 生产者：复制数据到新分配的段
                    MembandBoost.copy(pattern, 0, array, 0, bufferSize, driver);
                    // 发送到队列（同时传递 Arena）
                    while (!workQueue.offer(new ArenaSegmentPair(arena, array)))
                    {
                        Thread.yield();
                    }
                }

                @Override
                public void onEnd()
                {
                    running.set(false);
                    consumer.interrupt();
                    try
                    {
                        consumer.join(100);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }
                }
            },
            size, testTime);
    }
}

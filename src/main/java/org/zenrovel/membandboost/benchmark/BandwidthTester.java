/*
 * Extends PerformanceTester with a byte count per operation, so that after a run the measured
 * operations per second become bytes per second. The Consumer constructors wrap a size-taking
 * callback in a BenchmarkTask that receives sizeBytes on every call.
 */
package org.zenrovel.membandboost.benchmark;

import java.util.function.Consumer;

public class BandwidthTester extends PerformanceTester
{
    private final long sizeBytes;
    /**
     * Stays 0.0 until run has completed, so calling print before run reports zero bandwidth.
     */
    private double bandwidthBytes;

    public long getSizeBytes()
    {
        return sizeBytes;
    }

    public double getBandwidthBytes()
    {
        return bandwidthBytes;
    }

    public BandwidthTester(String testName, BenchmarkTask task, long sizeBytes, long testTime)
    {
        super(testName, task, testTime);
        this.sizeBytes = sizeBytes;
    }

    public BandwidthTester(String testName, BenchmarkTask task, long sizeBytes)
    {
        super(testName, task);
        this.sizeBytes = sizeBytes;
    }

    public BandwidthTester(String testName, Consumer<Long> target, long sizeBytes, long testTime)
    {
        super(testName,
            new BenchmarkTask()
            {
                @Override
                public void test()
                {
                    // The anonymous task captures the constructor parameter rather than the field,
                    // and boxes it into a Long on each call.
                    target.accept(sizeBytes);
                }
            }, testTime);
        this.sizeBytes = sizeBytes;
    }

    public BandwidthTester(String testName, Consumer<Long> target, long sizeBytes)
    {
        super(testName,
            new BenchmarkTask()
            {
                @Override
                public void test()
                {
                    target.accept(sizeBytes);
                }
            });
        this.sizeBytes = sizeBytes;
    }

    @Override
    public void run()
    {
        super.run();
        // The rate is an integer count (print formats it with %d) multiplied by the bytes per
        // operation: 2000 ops/s with sizeBytes 1048576 gives 2,097,152,000 byte/s.
        bandwidthBytes = getRunSpeedPerSecond() * sizeBytes;//byte/s
    }

    @Override
    public void print()
    {
        // Units are binary: continuing that example, 2,097,152,000 / 1024 / 1024 = 2000 MB/s, and
        // 2000 / 1024 ≈ 1.95 GB/s.
        double bandwidthMBps = bandwidthBytes / 1024 / 1024;
        double bandwidthGBps = bandwidthMBps / 1024;
        System.out.printf("%s: %d ops/s, 带宽: %,.2f MB/s (%.2f GB/s)%n",
            getTestName(),
            getRunSpeedPerSecond(),
            bandwidthMBps,
            bandwidthGBps);
    }
}

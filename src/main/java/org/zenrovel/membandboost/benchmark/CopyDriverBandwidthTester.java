/*
 * Benchmarks one MemoryCopyDriver by repeatedly copying between two heap byte segments of the
 * given size, and names the test after the driver.
 */
package org.zenrovel.membandboost.benchmark;

import java.lang.foreign.MemorySegment;

import org.zenrovel.membandboost.MembandBoost;
import org.zenrovel.membandboost.copy.MemoryCopyDriver;

public class CopyDriverBandwidthTester extends BandwidthTester
{
    /**
     * Kept only so getDriver can return it; the task captures the constructor's driver parameter
     * directly.
     */
    private MemoryCopyDriver driver;

    public CopyDriverBandwidthTester(MemoryCopyDriver driver, long size, long testTime)
    {
        super(MemoryCopyDriver.getDriverName(driver),
            new BenchmarkTask()
            {
                private MemorySegment src, dst;

                @Override
                public void onStart()
                {
                    // Buffers are made here rather than in the constructor, so building many
                    // testers allocates nothing. size must fit in an int because the cast
                    // truncates it. With FILL off, src stays all zeros.
                    src = MemorySegment.ofArray(new byte[(int) size]);
                    dst = MemorySegment.ofArray(new byte[(int) size]);
                    CopyMembandBenchmark.fillMemorySegment(src);
                }

                @Override
                public void test()
                {
                    // Each call copies the whole segment, which matches the sizeBytes the
                    // bandwidth is computed from.
                    MembandBoost.copy(src, 0, dst, 0, size, driver);
                }

                @Override
                public void onEnd()
                {
                    // Dropped after the run, so only the tester that is running holds buffers.
                    src = null;
                    dst = null;
                }
            }, size, testTime);
        this.driver = driver;
    }


    public MemoryCopyDriver getDriver()
    {
        return driver;
    }
}

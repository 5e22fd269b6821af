/*
 * Runs the benchmark factories of CopyMembandBenchmark and AllocateMembandBenchmark with a short
 * test time and checks that each tester reports a positive bandwidth. Only that each factory
 * builds a working tester is checked, not how fast it is.
 */
package org.zenrovel.membandboost.benchmark;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.zenrovel.membandboost.copy.JavaDefaultCopyDriver;
import org.zenrovel.membandboost.copy.JavaSegmentCopyDriver;
import org.zenrovel.membandboost.copy.MemoryCopyDriver;

class CopyMembandBenchmarkTest
{
    /**
     * 50 ms in nanoseconds keeps every run short.
     */
    private static final long SHORT_TIME = 50_000_000L;

    @Test
    void pooledGlobalCopyMeasuresABandwidthThroughTheLockFreeStack()
    {
        BandwidthTester tester = CopyMembandBenchmark.testGlobalCopy(4096, JavaDefaultCopyDriver.getInstance(), SHORT_TIME, true);
        tester.run();
        assertTrue(tester.getBandwidthBytes() > 0);
    }

    @Test
    void everyOtherFactoryBuildsATesterThatMeasuresABandwidth()
    {
        // 64 KB for every tester, and JavaSegmentCopyDriver for every factory that takes a driver.
        long size = 65536;
        MemoryCopyDriver driver = JavaSegmentCopyDriver.getInstance();
        List<BandwidthTester> testers = List.of(
            CopyMembandBenchmark.testObjectArrayCopy(size, SHORT_TIME),
            CopyMembandBenchmark.testMembandBoostObjectArrayCopy(size, driver, SHORT_TIME),
            CopyMembandBenchmark.testArrayCopy(size, SHORT_TIME),
            CopyMembandBenchmark.testMembandBoostArrayCopy(size, driver, SHORT_TIME),
            CopyMembandBenchmark.testSegmentCopy(size, SHORT_TIME),
            CopyMembandBenchmark.testMembandBoostSegmentCopy(size, driver, SHORT_TIME),
            CopyMembandBenchmark.testGlobalCopy(size, driver, SHORT_TIME, false, true),
            CopyMembandBenchmark.testGlobalCopyArenaAuto(size, driver, SHORT_TIME),
            CopyMembandBenchmark.testGlobalCopyArenaShared(size, driver, SHORT_TIME),
            AllocateMembandBenchmark.testDirectBufferAllocate(size, SHORT_TIME),
            AllocateMembandBenchmark.testHeapBufferAllocate(size, SHORT_TIME),
            AllocateMembandBenchmark.testHeapBufferAllocatorAllocate(size, SHORT_TIME));
        for (BandwidthTester tester : testers)
        {
            tester.run();
            // The tester's name is the failure message, so a failing factory can be told apart
            // inside the loop.
            assertTrue(tester.getBandwidthBytes() > 0, tester.getTestName());
        }
    }
}

package org.zenrovel.membandboost.benchmark;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.zenrovel.membandboost.copy.JavaDefaultCopyDriver;

class CopyMembandBenchmarkTest
{
    private static final long SHORT_TIME = 50_000_000L;

    @Test
    void pooledGlobalCopyMeasuresABandwidthThroughTheLockFreeStack()
    {
        BandwidthTester tester = CopyMembandBenchmark.testGlobalCopy(4096, JavaDefaultCopyDriver.getInstance(), SHORT_TIME, true);
        tester.run();
        assertTrue(tester.getBandwidthBytes() > 0);
    }
}

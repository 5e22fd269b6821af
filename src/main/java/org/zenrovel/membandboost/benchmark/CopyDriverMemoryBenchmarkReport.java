/*
 * A report over per-driver copy benchmark results that can also build a MixedMemoryCopyDriver from
 * them.
 */
package org.zenrovel.membandboost.benchmark;

import java.util.List;

import org.zenrovel.membandboost.copy.MixedMemoryCopyDriver;

public class CopyDriverMemoryBenchmarkReport extends MemoryBenchmarkReport<CopyDriverBandwidthTester>
{
    public CopyDriverMemoryBenchmarkReport(List<CopyDriverBandwidthTester> results, List<Long> sizes, String title)
    {
        super(results, sizes, title);
    }

    /**
     * Hands the base report's rows straight to MixedMemoryCopyDriver; each call builds a new
     * driver.
     */
    public MixedMemoryCopyDriver createMixedMemoryCopyDriver()
    {
        return new MixedMemoryCopyDriver(super.getRows());
    }
}

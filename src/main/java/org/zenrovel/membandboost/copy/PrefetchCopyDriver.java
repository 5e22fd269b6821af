package org.zenrovel.membandboost.copy;

import java.lang.foreign.MemorySegment;

public class PrefetchCopyDriver implements MemoryCopyDriver {
    private MemoryCopyDriver delegate;
    private int inflight;
    private int blockSize;

    /**
     * blockSize must be non-zero because copy divides by it. delegate must be non-null because
     * getName reads its name.
     */
    public PrefetchCopyDriver(MemoryCopyDriver delegate,int inflight, int blockSize) {
        this.delegate = delegate;
        this.inflight = inflight;
        this.blockSize = blockSize;
    }

    @Override
    public void copy(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes) {
        long blocknum = bytes / blockSize;
        long blockstail = bytes % blockSize;
    }

    @Override
    public String getName() {
        return "PrefetchCopyDriver(" + delegate.getName() + ", " + "inflight=" + inflight + ", " + "block=" + blockSize + ")";
    }
}

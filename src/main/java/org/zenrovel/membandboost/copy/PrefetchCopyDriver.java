/*
 * Copies in fixed-size blocks through a delegate driver, asking MembandBoost to prefetch the
 * source block a set number of blocks ahead of the one being copied; a remainder shorter than a
 * block is copied last.
 */
package org.zenrovel.membandboost.copy;

import java.lang.foreign.MemorySegment;

import org.zenrovel.membandboost.MembandBoost;

public class PrefetchCopyDriver implements MemoryCopyDriver {
    private MemoryCopyDriver delegate;
    private int inflight;
    private int blockSize;

    public PrefetchCopyDriver(MemoryCopyDriver delegate,int inflight, int blockSize) {
        this.delegate = delegate;
        this.inflight = inflight;
        this.blockSize = blockSize;
    }

    @Override
    public void copy(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes) {
        // blockSize must be positive; zero makes these divisions throw ArithmeticException.
        long blocknum = bytes / blockSize;
        long blockstail = bytes % blockSize;
        for (long i = 0; i < blocknum; i++) {
            // Prefetches the source block inflight blocks ahead of the one being copied.
            long ahead = (i + inflight) * blockSize;
            // Skips prefetches past the end; e.g. 10000 bytes, block 4096, inflight 2: block 0
            // prefetches the 1808 bytes at 8192, block 1 prefetches nothing, and the tail copies
            // those 1808 bytes.
            if (ahead < bytes) {
                MembandBoost.prefetchToLocal(src, srcoff + ahead, Math.min(blockSize, bytes - ahead));
            }
            delegate.copy(src, srcoff + i * blockSize, dst, dstoff + i * blockSize, blockSize);
        }
        if (blockstail > 0) {
            delegate.copy(src, srcoff + blocknum * blockSize, dst, dstoff + blocknum * blockSize, blockstail);
        }
    }

    @Override
    public String getName() {
        return "PrefetchCopyDriver(" + delegate.getName() + ", " + "inflight=" + inflight + ", " + "block=" + blockSize + ")";
    }
}

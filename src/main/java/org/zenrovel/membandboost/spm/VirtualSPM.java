/*
 * Splits a memory segment into blocks of bytesPerBit bytes and hands out slices of it, tracking
 * taken blocks with a BitMapAllocatorImpl. allocate and free are synchronized on the instance to
 * serialize the inner allocator.
 */
package org.zenrovel.membandboost.spm;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

public class VirtualSPM {
    private final MemorySegment pool;
    private final int bytesPerBit;
    private final long usableBytes;
    private final BitMapAllocator allocator;
    private final long discardedBytes;

    public VirtualSPM(MemorySegment pool, int bytesPerBit) {
        this.pool = pool;
        this.bytesPerBit = bytesPerBit;

        long totalBytes = pool.byteSize();
        // Trailing bytes that do not fill a block go unused: a 1000-byte pool with 64-byte blocks
        // gives 15 blocks, 960 usable and 40 discarded.
        long totalBits = totalBytes / bytesPerBit;
        this.usableBytes = totalBits * bytesPerBit;
        this.discardedBytes = totalBytes - usableBytes;

        this.allocator = new BitMapAllocatorImpl(totalBits);
    }

    public synchronized MemorySegment allocate(long bytes) {
        if (bytes <= 0) return null;
        if (bytes > usableBytes) return null;

        // Rounds up: 100 bytes with 64-byte blocks reserves 2 blocks, yet the slice returned is
        // 100 bytes long.
        long blocksNeeded = (bytes + bytesPerBit - 1) / bytesPerBit;
        long startBlock = allocator.allocateBlocks(blocksNeeded);
        if (startBlock < 0) return null;

        long offset = startBlock * bytesPerBit;
        long allocBytes = Math.min(bytes, usableBytes - offset);
        return pool.asSlice(offset, allocBytes);
    }

    public synchronized void free(MemorySegment seg) {
        Objects.requireNonNull(seg);

        long offset = seg.address() - pool.address();
        long bytes = seg.byteSize();

        // Uses the same rounding as allocate, so that 100-byte slice frees 2 blocks; the segment
        // must start on a block boundary inside pool.
        long blocks = (bytes + bytesPerBit - 1) / bytesPerBit;
        long startBlock = offset / bytesPerBit;

        allocator.freeBlocks(startBlock, blocks);
    }

    public long getUsableBytes() { return usableBytes; }
    public long getDiscardedBytes() { return discardedBytes; }
    public long getAllocatedBytes() { return allocator.getAllocatedBlocks() * bytesPerBit; }
    public double getUtilization() { return allocator.getUtilization(); }

    public void printStats() {
        System.out.printf("SPM: usable=%dMB, discarded=%dB%n",
                usableBytes / 1024 / 1024, discardedBytes);
    }
}

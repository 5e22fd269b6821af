/*
 * Exercises a bitmap block allocator, the VirtualSPM byte pool built on blocks, and a synchronized
 * allocator variant through their public results. The tests check first-fit placement, refusal of
 * bad requests, rounding of byte sizes to whole blocks, block counts beyond int range, and
 * counters kept under two threads.
 */
package org.zenrovel.membandboost.spm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.foreign.MemorySegment;

import org.junit.jupiter.api.Test;

class BitMapAllocatorTest {

    @Test
    void firstFitAcrossWordBoundariesAndReuseAfterFree() {
        // 256 blocks fill four 64-bit words exactly: word 0 holds blocks 0..63, word 1 64..127,
        // word 2 128..191 and word 3 192..255.
        BitMapAllocatorImpl bma = new BitMapAllocatorImpl(256);
        assertEquals(0, bma.allocateBlocks(60));
        assertEquals(60, bma.allocateBlocks(10));   // words 0 and 1
        assertEquals(70, bma.allocateBlocks(64));   // words 1 and 2
        // Each start is the previous start plus its length: 60+10=70 and 70+64=134, so this run
        // ends at 191 and word 3 stays untouched.
        assertEquals(134, bma.allocateBlocks(58));
        assertEquals(192, bma.allocateBlocks(64));  // the whole of word 3
        assertEquals(-1, bma.allocateBlocks(1));

        bma.freeBlocks(60, 10);
        // First fit reuses the freed run from its low end, taking 60..63.
        assertEquals(60, bma.allocateBlocks(4));
        assertEquals(-1, bma.allocateBlocks(7));    // only 64..69 is free
        assertEquals(64, bma.allocateBlocks(6));
        bma.freeBlocks(192, 64);
        assertEquals(192, bma.allocateBlocks(64));

        assertEquals(256, bma.getAllocatedBlocks());
        assertEquals(0, bma.getFreeBlocks());
        // Only the eight successful calls are counted: five initial, then 4, 6 and 64; the refused
        // ones add nothing.
        assertEquals(8, bma.getAllocatedCount());
        assertEquals(2, bma.getFreedCount());
        assertEquals(1.0, bma.getUtilization());
    }

    @Test
    void refusesBadRequestsAndOutOfRangeFrees() {
        BitMapAllocatorImpl bma = new BitMapAllocatorImpl(100);
        assertEquals(-1, bma.allocateBlocks(0));
        assertEquals(-1, bma.allocateBlocks(-5));
        assertEquals(-1, bma.allocateBlocks(101));
        assertThrows(IndexOutOfBoundsException.class, () -> bma.freeBlocks(-1, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> bma.freeBlocks(100, 1));
        // 95+6 reaches block 100, one past the last block 99.
        assertThrows(IndexOutOfBoundsException.class, () -> bma.freeBlocks(95, 6));
        // A zero-length free neither throws for the out-of-range start nor counts as a free.
        bma.freeBlocks(500, 0);
        assertEquals(0, bma.getFreedCount());
        assertEquals(0, bma.getAllocatedCount());
    }

    @Test
    void virtualSpmRoundsUpToBlocksAndReusesFreedSpace() {
        byte[] array = new byte[1000];
        VirtualSPM spm = new VirtualSPM(MemorySegment.ofArray(array), 64);
        // 1000/64 gives 15 whole blocks, so 15*64=960 bytes are usable and the 40-byte tail is
        // dropped.
        assertEquals(960, spm.getUsableBytes());
        assertEquals(40, spm.getDiscardedBytes());

        MemorySegment first = spm.allocate(100);
        assertEquals(100, first.byteSize());
        // 100 bytes round up to two 64-byte blocks, yet the returned segment keeps the requested
        // size.
        assertEquals(128, spm.getAllocatedBytes());
        MemorySegment second = spm.allocate(64);
        assertEquals(128, second.address());
        // 900 bytes need 15 blocks, but only 12 remain.
        assertNull(spm.allocate(900));
        assertNull(spm.allocate(0));
        assertNull(spm.allocate(961));

        spm.free(first);
        spm.free(second);
        assertEquals(0, spm.getAllocatedBytes());
        MemorySegment big = spm.allocate(900);
        assertEquals(0, big.address());
        assertEquals(900, big.byteSize());
    }

    /**
     * More than Integer.MAX_VALUE blocks: a pool of 2 GiB and 64 bytes at one byte per block. The
     * pool is only an address range; no byte of it is read or written.
     */
    @Test
    void virtualSpmCountsBlocksPastIntRange() {
        VirtualSPM spm = new VirtualSPM(MemorySegment.NULL.reinterpret((1L << 31) + 64), 1);
        // One-byte blocks make the pool 2^31+64 blocks, more than Integer.MAX_VALUE, so block
        // counts must be carried in long.
        MemorySegment all = spm.allocate(1L << 31);
        assertNotNull(all);
        assertEquals(1L << 31, spm.getAllocatedBytes());
        spm.free(all);
        assertEquals(0, spm.getAllocatedBytes());
    }

    @Test
    void synchronizedAllocatorKeepsItsCountsUnderTwoThreads() throws InterruptedException {
        SynchronizedBitMapAllocator bma = new SynchronizedBitMapAllocator(64);
        Runnable work = () -> {
            for (int i = 0; i < 20000; i++) {
                // With at most six of the 64 blocks held at once, allocation cannot fail here; a
                // failed call would make the next free throw.
                long start = bma.allocateBlocks(3);
                bma.freeBlocks(start, 3);
            }
        };
        Thread other = new Thread(work);
        other.start();
        work.run();
        other.join();
        assertEquals(0, bma.getAllocatedBlocks());
        assertEquals(40000, bma.getAllocatedCount());
        assertEquals(40000, bma.getFreedCount());
        // Getting offset 0 for all 64 blocks shows that every block is free again.
        assertEquals(0, bma.allocateBlocks(64));
    }
}

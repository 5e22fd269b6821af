/*
 * Tracks a fixed number of blocks in a long array, one bit per block, where a set bit means used.
 * allocateBlocks finds a first-fit run with findFreeBits, then sets it with markBits. freeBlocks
 * range-checks and clears a run with markBits. The counters are updated alongside, so the stats
 * getters need no scan.
 */
package org.zenrovel.membandboost.spm;

/**
 * 线程不安全位图分配器（需要外部同步）
 *
 * 状态追踪：
 * - allocatedCount: 累计分配次数
 * - freedCount: 累计释放次数
 */
public class BitMapAllocatorImpl implements BitMapAllocator {
    private final long totalBits;           // 总 bit 数（支持大于 Integer.MAX_VALUE）
    private final long[] bitmap;            // 每个 long 存储 64 个 block 的状态
    private volatile long allocatedBlocks;  // 当前已分配的 block 数
    private volatile long allocatedCount;   // 累计分配次数
    private volatile long freedCount;       // 累计释放次数

    /**
     * 创建位图分配器
     *
     * @param totalBits 总 block 数量
     * @throws IllegalArgumentException 如果 totalBits < 0 或过大
     */
    public BitMapAllocatorImpl(long totalBits) {
        if (totalBits < 0) {
            throw new IllegalArgumentException("totalBits must be >= 0");
        }
        this.totalBits = totalBits;
        // Rounds up to whole words: 1000 bits need 16 longs, and only the low 40 bits of the last
        // word are ever touched because scans stop at totalBits.
        long arraySize = (totalBits + 63) / 64;
        if (arraySize > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("totalBits too large: " + totalBits);
        }
        this.bitmap = new long[(int) arraySize];
    }
    /**
     * 分配指定 block 数量，返回起始 bit 索引，失败返回 -1
     */
    @Override
    public long allocateBlocks(long blocksNeeded) {
        // Zero, negative or oversized requests return -1 without scanning.
        if (blocksNeeded <= 0) return -1;
        if (blocksNeeded > totalBits) return -1;

        long start = findFreeBits(blocksNeeded);
        if (start < 0) return -1;

        markBits(start, blocksNeeded, true);
        allocatedBlocks += blocksNeeded;
        allocatedCount++;
        return start;
    }
    /**
     * 将startBit开始的连续的blocks个区域置为空闲
     */
    @Override
    public void freeBlocks(long startBit, long blocks) {
        // Non-positive counts are ignored and do not bump freedCount; a range starting or running
        // past totalBits throws before any bit changes.
        if (blocks <= 0) return;
        if (startBit < 0 || startBit >= totalBits) {
            throw new IndexOutOfBoundsException();
        }
        if (startBit + blocks > totalBits) {
            throw new IndexOutOfBoundsException();
        }

        markBits(startBit, blocks, false);
        allocatedBlocks -= blocks;
        freedCount++;
    }
    /**
     * 查找连续的bitsNeeded个位置，返回起始bit索引，失败返回-1
     */
    private long findFreeBits(long bitsNeeded) {
        // First fit: a used bit resets the run, and the scan returns as soon as the run reaches
        // bitsNeeded, so one call costs up to totalBits bit tests.
        long consecutive = 0;
        long start = -1;

        for (long i = 0; i < totalBits; i++) {
            if (isBitFree(i)) {
                if (consecutive == 0) start = i;
                consecutive++;
                if (consecutive >= bitsNeeded) {
                    return start;
                }
            } else {
                consecutive = 0;
                start = -1;
            }
        }
        return -1;
    }
    /**
     * 查看wordIndex的bitOffset位是否为空闲
     */
    private boolean isBitFree(long bitIndex) {
        int wordIndex = (int) (bitIndex >> 6);           // 等同于 bitIndex / 64
        int bitOffset = (int) (bitIndex & 0x3F);         // 等同于 bitIndex % 64
        // A bit value of 0 means free and 1 means used.
        return ((bitmap[wordIndex] >> bitOffset) & 1) == 0;
    }
    /**
     * 将从startBit开始往后的blocks个区域置为used的状态
     */
    private void markBits(long startBit, long blocks, boolean used) {
        long remaining = blocks;
        long bit = startBit;

        while (remaining > 0) {
            int wordIndex = (int) (bit >> 6);
            int bitOffset = (int) (bit & 0x3F);
            // Splits the run at word boundaries: startBit 60 with 10 blocks gives 4 bits in word 0
            // (mask 0xF << 60), then 6 bits in word 1 (mask 0x3F).
            int bitsInThisWord = (int) Math.min(remaining, 64 - bitOffset);

            // 掩码为一串连续的1
            long mask;
            // Needed because Java takes shift counts modulo 64, so 1L << 64 equals 1 and the
            // general formula would produce a zero mask.
            if (bitsInThisWord == 64) {
                mask = -1L;// 所有 64 位都是 1
            } else {
                mask = ((1L << bitsInThisWord) - 1) << bitOffset;//从bitOffset起的bitsInThisWord位为1，其余为0
            }

            if (used) {//置为used的状态
                bitmap[wordIndex] |= mask;  // 标记为使用
            } else {
                bitmap[wordIndex] &= ~mask; // 标记为空闲
            }

            remaining -= bitsInThisWord;
            bit += bitsInThisWord;
        }
    }
    /**
     * 返回最大管理区域
     */
    @Override
    public long getTotalBits() {
        return totalBits;
    }
    /**
     * 返回当前分配的block数量
     */
    @Override
    public long getAllocatedBlocks() {
        return allocatedBlocks;
    }
    /**
     * 获取累计分配次数（不包含释放次数）
     */
    @Override
    public long getAllocatedCount() {
        return allocatedCount;
    }
    /**
     * 获取累计释放次数
     */
    @Override
    public long getFreedCount() {
        return freedCount;
    }
    /**
     * 获取空闲块数量
     */

    @Override
    public long getFreeBlocks() {
        return totalBits - allocatedBlocks;
    }
    @Override
    public double getUtilization() {
        // With totalBits of 0 this is 0.0 / 0 and yields NaN.
        return (double) allocatedBlocks / totalBits;
    }

    /**
     * 类格式化
     */
    @Override
    public String toString() {
        return String.format("Bitmap: %d/%d blocks (%.1f%%)",
                allocatedBlocks, totalBits, getUtilization() * 100);
    }

    /**
     * Prints 0, then 100, then -1 because only blocks 101..999 (899) are free; after block 100 is
     * freed, the run 100..999 fits and 100 is printed.
     */
    public static void main(String[] args) {
        BitMapAllocatorImpl bma = new BitMapAllocatorImpl(1000);
        System.out.println(bma.allocateBlocks(100));
        long t1 = bma.allocateBlocks(1);
        System.out.println(t1);
        System.out.println(bma.allocateBlocks(900));
        bma.freeBlocks(t1, 1);
        System.out.println(bma.allocateBlocks(900));
    }
}

/*
 * Contract for allocating and freeing contiguous runs of blocks, one bit each, out of a fixed
 * total, plus usage counters.
 */
package org.zenrovel.membandboost.spm;

/**
 * SPM分配器
 * 管理SPM中的内存分配，支持分配 / 释放
 */
public interface BitMapAllocator {
    long allocateBlocks(long blocksNeeded);

    void freeBlocks(long startBlock, long blocks);

    long getAllocatedBlocks();

    double getUtilization();

    /**
     * 获取最大可管理的bit数
     */
    long getTotalBits();

    /**
     * 获取累计分配次数
     */
    long getAllocatedCount();

    /**
     * 获取空闲块数量
     */
    long getFreeBlocks();

    /**
     * 获取累计释放次数
     */
    long getFreedCount();
}

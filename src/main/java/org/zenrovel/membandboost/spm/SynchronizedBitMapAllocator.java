/*
 * Wraps another allocator and runs allocateBlocks and freeBlocks under one ReentrantLock. The lock
 * is released in finally, so an IndexOutOfBoundsException from freeBlocks cannot leave it held.
 * The getters and toString call the delegate without taking the lock.
 */
package org.zenrovel.membandboost.spm;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 线程安全的位图分配器（使用 ReentrantLock）
 */
public class SynchronizedBitMapAllocator implements BitMapAllocator {

    private final BitMapAllocator delegate;
    private final Lock lock;

    /**
     * Creates and owns a fresh BitMapAllocatorImpl, so no outside reference to it exists.
     */
    public SynchronizedBitMapAllocator(long totalBits) {
        this.delegate = new BitMapAllocatorImpl(totalBits);
        this.lock = new ReentrantLock();
    }

    /**
     * The delegate is used as given, and calls made on it directly rather than through this
     * wrapper are not serialized.
     */
    public SynchronizedBitMapAllocator(BitMapAllocator delegate) {
        this.delegate = delegate;
        this.lock = new ReentrantLock();
    }

    @Override
    public long allocateBlocks(long blocksNeeded) {
        lock.lock();
        try {
            return delegate.allocateBlocks(blocksNeeded);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void freeBlocks(long startBlock, long blocks) {
        lock.lock();
        try {
            delegate.freeBlocks(startBlock, blocks);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long getAllocatedBlocks() {
        return delegate.getAllocatedBlocks();
    }

    @Override
    public double getUtilization() {
        return delegate.getUtilization();
    }

    @Override
    public long getTotalBits() {
        return delegate.getTotalBits();
    }



    @Override
    public long getAllocatedCount() {
        return delegate.getAllocatedCount();
    }

    @Override
    public long getFreeBlocks() {
        return delegate.getFreeBlocks();
    }

    @Override
    public long getFreedCount() {
        return delegate.getFreedCount();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}

package org.zenrovel.membandboost.cache;

import java.lang.foreign.MemorySegment;

/**
 * 缓存驱动接口：定义CPU缓存预热和驱逐操作。
 */
public interface CacheDriver {

    /**
     * 将数据预取到CPU缓存。
     *
     * @param memory 内存段
     * @param offset 起始偏移
     * @param bytes  需要预取的字节数
     */
    void prefetchToLocal(MemorySegment memory, long offset, long bytes);

    /**
     * 将数据驱逐到CPU共享L3缓存。
     */
    void evictToGlobal(MemorySegment memory, long offset, long bytes);
}

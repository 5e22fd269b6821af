/*
 * Wraps the AVX native routine from UniverseFastestCopyDriverLoader in a single instance, which
 * exists only when that handle was loaded; otherwise getInstance returns null.
 */
package org.zenrovel.membandboost.copy;

import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

import org.zenrovel.membandboost.driver.UniverseFastestCopyDriverLoader;

/**
 * UniverseFastestCopyDriverAVX
 * <p>
 * 使用本地手写汇编memcpy（AVX版本）的内存复制驱动
 */
public final class UniverseFastestCopyDriverAVX implements MemoryCopyDriver {

    private static final UniverseFastestCopyDriverAVX INSTANCE;
    private static final MethodHandle MEMCPY_HANDLE;

    static {
        // 从加载器获取本地函数的MethodHandle
        MEMCPY_HANDLE = UniverseFastestCopyDriverLoader.getMemcpyAvxHandle();
        // INSTANCE is fixed here once, so availability is decided a single time at class
        // initialization.
        INSTANCE = MEMCPY_HANDLE != null ? new UniverseFastestCopyDriverAVX() : null;
    }

    private UniverseFastestCopyDriverAVX() {
    }

    public static UniverseFastestCopyDriverAVX getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "UniverseFastestCopyDriverAVX";
    }

    @Override
    public void copy(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes) {
        // The call relies on the loader's descriptor of void(address, long, address, long, long);
        // if it throws anything, the same range is copied with MemorySegment.copy instead.
        try {
            // 调用本地函数 memcpy_export2
            MEMCPY_HANDLE.invokeExact(src, srcoff, dst, dstoff, bytes);
        } catch (Throwable e) {
            // Fallback到default实现
            MemorySegment.copy(src, srcoff, dst, dstoff, bytes);
        }
    }
}

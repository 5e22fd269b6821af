/*
 * Copies memory through the general native routine whose handle UniverseFastestCopyDriverLoader
 * supplies, as a single instance created only when that handle exists. getInstance therefore
 * returns null when the routine could not be loaded, so callers must check before use.
 */
package org.zenrovel.membandboost.copy;

import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

import org.zenrovel.membandboost.driver.UniverseFastestCopyDriverLoader;

/**
 * UniverseFastestCopyDriver
 * <p>
 * 使用本地手写汇编memcpy（通用版本）的内存复制驱动
 */
public final class UniverseFastestCopyDriver implements MemoryCopyDriver {

    private static final UniverseFastestCopyDriver INSTANCE;
    private static final MethodHandle MEMCPY_HANDLE;

    static {
        // 从加载器获取本地函数的MethodHandle
        MEMCPY_HANDLE = UniverseFastestCopyDriverLoader.getMemcpyHandle();
        INSTANCE = MEMCPY_HANDLE != null ? new UniverseFastestCopyDriver() : null;
    }

    private UniverseFastestCopyDriver() {
    }

    public static UniverseFastestCopyDriver getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "UniverseFastestCopyDriver";
    }

    @Override
    public void copy(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes) {
        // invokeExact needs the argument types to match the handle's type (MemorySegment, long,
        // MemorySegment, long, long, returning void) exactly; any Throwable from the call,
        // including a type mismatch, falls back to MemorySegment.copy.
        try {
            // 调用本地函数 memcpy_export1
            MEMCPY_HANDLE.invokeExact(src, srcoff, dst, dstoff, bytes);
        } catch (Throwable e) {
            // Fallback到default实现
            MemorySegment.copy(src, srcoff, dst, dstoff, bytes);
        }
    }
}

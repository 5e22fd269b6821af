/*
 * Exposes the SSE2 native routine loaded by UniverseFastestCopyDriverLoader as one shared
 * instance, which getInstance returns as null when the SSE2 handle could not be obtained.
 */
package org.zenrovel.membandboost.copy;

import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

import org.zenrovel.membandboost.driver.UniverseFastestCopyDriverLoader;

/**
 * UniverseFastestCopyDriverSSE2
 * <p>
 * 使用本地手写汇编memcpy（SSE2版本）的内存复制驱动
 */
public final class UniverseFastestCopyDriverSSE2 implements MemoryCopyDriver {

    private static final UniverseFastestCopyDriverSSE2 INSTANCE;
    private static final MethodHandle MEMCPY_HANDLE;

    static {
        // 从加载器获取本地函数的MethodHandle
        MEMCPY_HANDLE = UniverseFastestCopyDriverLoader.getMemcpySse2Handle();
        // The handle is read once at class initialization; a null handle leaves INSTANCE null for
        // the life of the class.
        INSTANCE = MEMCPY_HANDLE != null ? new UniverseFastestCopyDriverSSE2() : null;
    }

    private UniverseFastestCopyDriverSSE2() {
    }

    public static UniverseFastestCopyDriverSSE2 getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "UniverseFastestCopyDriverSSE2";
    }

    @Override
    public void copy(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes) {
        // Any Throwable from invokeExact, such as a failed native call or a signature mismatch,
        // sends the same arguments to MemorySegment.copy.
        try {
            // 调用本地函数 memcpy_export3
            MEMCPY_HANDLE.invokeExact(src, srcoff, dst, dstoff, bytes);
        } catch (Throwable e) {
            // Fallback到default实现
            MemorySegment.copy(src, srcoff, dst, dstoff, bytes);
        }
    }
}

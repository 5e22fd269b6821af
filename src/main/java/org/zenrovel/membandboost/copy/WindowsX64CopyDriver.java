/*
 * Copies memory through the native memcpy handle from WindowsX64DriverLoader, with one instance
 * created only when the loader reports itself available. copy returns at once for zero bytes. If
 * the native call fails, it logs the message to standard error and copies with MemorySegment.copy.
 */
package org.zenrovel.membandboost.copy;

import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

import org.zenrovel.membandboost.driver.WindowsX64DriverLoader;

/**
 * WindowsX64CopyDriver
 * <p>
 * 使用Windows x64本地memcpy的内存复制驱动，不可用时回退到MemorySegment.copy
 */
public final class WindowsX64CopyDriver implements MemoryCopyDriver {

    private static final WindowsX64CopyDriver INSTANCE;
    private static final MethodHandle MEMCPY_HANDLE;
    private static final boolean AVAILABLE;

    static {
        // 从加载器获取本地函数的MethodHandle
        MEMCPY_HANDLE = WindowsX64DriverLoader.getMemcpyHandle();
        // Availability comes from the loader's own flag, not from whether the handle is null;
        // getInstance returns null whenever that flag is false.
        AVAILABLE = WindowsX64DriverLoader.isAvailable();
        INSTANCE = AVAILABLE ? new WindowsX64CopyDriver() : null;
    }

    private WindowsX64CopyDriver() {
    }

    public static WindowsX64CopyDriver getInstance() {
        return INSTANCE;
    }

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    @Override
    public String getName() {
        return "WindowsX64CopyDriver";
    }

    @Override
    public void copy(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes) {
        // 特殊优化：如果bytes为0，直接返回
        if (bytes == 0) {
            return;
        }

        if (!AVAILABLE) {
            // Fallback: 使用标准MemorySegment.copy（与JavaDefault相同）
            MemorySegment.copy(src, srcoff, dst, dstoff, bytes);
            return;
        }

        // Each failing call prints its message before falling back, so repeated failures print
        // once per call.
        try {
            // 调用本地memcpy函数
            MEMCPY_HANDLE.invokeExact(src, srcoff, dst, dstoff, bytes);
        } catch (Throwable e) {
            // Fallback到default实现
            System.err.println("WindowsX64CopyDriver.copy failed: " + e.getMessage());
            MemorySegment.copy(src, srcoff, dst, dstoff, bytes);
        }
    }
}

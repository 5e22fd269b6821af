/*
 * Wraps native prefetch and cache-line flush routines, obtained as method handles from
 * WindowsX64DriverLoader, behind the CacheDriver interface as a singleton. Availability is decided
 * once, at class initialisation, by whether the PREFETCHT0 handle exists. When that handle is
 * missing, getInstance returns null and both operations return without doing anything.
 */
package org.zenrovel.membandboost.cache;

import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

import org.zenrovel.membandboost.driver.WindowsX64DriverLoader;

/**
 * Windows x64平台缓存驱动：使用PREFETCH指令实现缓存预热。
 */
public final class WindowsX64CacheDriver implements CacheDriver {

    private static final WindowsX64CacheDriver INSTANCE;

    private static final MethodHandle PREFETCH_T0_HANDLE = WindowsX64DriverLoader.getPrefetchT0Handle();
    private static final MethodHandle PREFETCH_T1_HANDLE = WindowsX64DriverLoader.getPrefetchT1Handle();
    private static final MethodHandle PREFETCH_T2_HANDLE = WindowsX64DriverLoader.getPrefetchT2Handle();
    private static final MethodHandle CLFLUSHOPT_HANDLE = WindowsX64DriverLoader.getClflushoptHandle();
    private static final boolean AVAILABLE = PREFETCH_T0_HANDLE != null;

    static {
        // This assignment reads AVAILABLE. Static initialisers run in textual order, so this block
        // must stay after the field declarations; moved above them it would see false.
        INSTANCE = AVAILABLE ? new WindowsX64CacheDriver() : null;
        if (AVAILABLE) {
            System.out.println("MembandBoost: WindowsX64CacheDriver loaded successfully.");
            System.out.println("  🔥 Using PREFETCHT0 for prefetchToLocal (L1)");
        }
    }

    private WindowsX64CacheDriver() {}

    public static WindowsX64CacheDriver getInstance() {
        return INSTANCE;
    }

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    @Override
    public void prefetchToLocal(MemorySegment memory, long offset, long bytes) {
        if (!AVAILABLE || bytes <= 0) return;
        try {
            // invokeExact needs the call-site types to be exactly (MemorySegment, long, long) with
            // a void result. A mismatch throws WrongMethodTypeException, which the catch below
            // turns into a silent no-op.
            PREFETCH_T0_HANDLE.invokeExact(memory, offset, bytes);
        } catch (Throwable e) {
            // 降级为空操作
        }
    }
    @Override
    public void evictToGlobal(MemorySegment memory, long offset, long bytes) {
        if (!AVAILABLE || bytes <= 0) return;
        try {
            CLFLUSHOPT_HANDLE.invokeExact(memory, offset, bytes);
        } catch (Throwable e) {
            // 降级为空操作
        }
    }
}

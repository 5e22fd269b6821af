/*
 * Loads the membandboost native library once, when the class is first initialized, and binds its
 * exported copy, prefetch, cache-eviction and store-fence functions as foreign downcall method
 * handles. Each symbol is looked up and bound in its own try block, so a missing export leaves
 * only that handle null while the others still load. If the library itself fails to load, every
 * handle stays null and every flag stays false. The getters return these static finals unchanged.
 * Callers check isAvailable, isPrefetchAvailable or isEvictAvailable, then still null-check the
 * handle they want, because a group flag needs only one member bound.
 */
package org.zenrovel.membandboost.driver;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * WindowsX64 Driver Loader
 *
 * Foreign Function and Memory (FFM) API
 */
public final class WindowsX64DriverLoader {

    // ==================== Copy Functions ====================
    private static final MethodHandle MEMCPY_HANDLE;
    /**
     * True only when the memcpy handle was bound; it says nothing about the prefetch or evict
     * groups.
     */
    private static final boolean AVAILABLE;

    // ==================== Prefetch Functions ====================
    private static final MethodHandle PREFETCH_T0_HANDLE;
    private static final MethodHandle PREFETCH_T1_HANDLE;
    private static final MethodHandle PREFETCH_T2_HANDLE;
    private static final MethodHandle PREFETCH_NTA_HANDLE;
    /**
     * True when at least one of the four prefetch handles was bound, so any single handle may
     * still be null.
     */
    private static final boolean PREFETCH_AVAILABLE;

    // ==================== Evict  Functions ====================
    private static final MethodHandle CLFLUSH_HANDLE;
    private static final MethodHandle CLFLUSHOPT_HANDLE;
    private static final MethodHandle CLDEMOTE_HANDLE;
    private static final MethodHandle SFENCE_HANDLE;
    /**
     * True when at least one of the clflush, clflushopt, cldemote or sfence handles was bound.
     */
    private static final boolean EVICT_AVAILABLE;


    static {

        // Locals collect the results because each static final must be assigned exactly once,
        // after all the fallible steps; they start as null and false so any path that throws keeps
        // that state.
        MethodHandle memcpyHandle = null;
        MethodHandle prefetchT0 = null, prefetchT1 = null;
        MethodHandle prefetchT2 = null, prefetchNta = null;
        boolean available = false, prefetchAvail = false;
        MethodHandle clflush = null, clflushopt = null;
        MethodHandle cldemote = null, sfence = null;
        boolean evictAvail = false;

        try {
            // Resolves the name by the platform's library naming rule and search path; if this
            // throws, control jumps to the outer catch and nothing is bound.
            System.loadLibrary("membandboost");
            Linker linker = Linker.nativeLinker();
            // loaderLookup only sees libraries loaded through this class's loader, which is why
            // loadLibrary must run first.
            SymbolLookup lookup = SymbolLookup.loaderLookup();

            // ==================== 加载拷贝函数 ====================
            try {
                MemorySegment symbol = lookup.find("memcpy_export")
                        .orElseThrow(() -> new RuntimeException("memcpy_export not found"));

                // The descriptor must match the native signature argument by argument, since a
                // mismatch is not detected when binding; invocations pass an address, a long
                // offset, another address, another long offset and a long length, in that order.
                FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                        ValueLayout.ADDRESS,    // src
                        ValueLayout.JAVA_LONG,  // src_off
                        ValueLayout.ADDRESS,    // dst
                        ValueLayout.JAVA_LONG,  // dst_off
                        ValueLayout.JAVA_LONG   // len
                );

                // critical(true) skips the usual thread-state transition and lets heap-backed
                // segments be passed straight to native code, but the native function must be
                // short and must not call back into Java.
                memcpyHandle = linker.downcallHandle(symbol, descriptor,
                        Linker.Option.critical(true));

                available = true;
            } catch(Throwable e) {

                System.err.println("MembandBoost: Failed to load memcpy_export (WindowsX64)");
                System.err.println("  Error: " + e.getMessage());
            }

            // Shared by all four prefetch exports, which therefore must have the same native
            // signature: an address followed by two longs.
            FunctionDescriptor prefetchDesc = FunctionDescriptor.ofVoid(
                    ValueLayout.ADDRESS,
                    ValueLayout.JAVA_LONG,
                    ValueLayout.JAVA_LONG
            );
            // ==================== 加载PreFetch函数 ====================
            try {
                MemorySegment symbol = lookup.find("prefetch_t0_export")
                        .orElseThrow(() -> new RuntimeException("prefetch_t0_export not found"));
                prefetchT0 = linker.downcallHandle(symbol, prefetchDesc,
                        Linker.Option.critical(true));
            } catch (Throwable e) {
                System.err.println("MembandBoost: Failed to load prefetch_t0_export");
            }

            try {
                MemorySegment symbol = lookup.find("prefetch_t1_export")
                        .orElseThrow(() -> new RuntimeException("prefetch_t1_export not found"));
                prefetchT1 = linker.downcallHandle(symbol, prefetchDesc,
                        Linker.Option.critical(true));
            } catch (Throwable e) {
                System.err.println("MembandBoost: Failed to load prefetch_t1_export");
            }

            try {
                MemorySegment symbol = lookup.find("prefetch_t2_export")
                        .orElseThrow(() -> new RuntimeException("prefetch_t2_export not found"));
                prefetchT2 = linker.downcallHandle(symbol, prefetchDesc,
                        Linker.Option.critical(true));
            } catch (Throwable e) {
                System.err.println("MembandBoost: Failed to load prefetch_t2_export");
            }

            try {
                MemorySegment symbol = lookup.find("prefetch_nta_export")
                        .orElseThrow(() -> new RuntimeException("prefetch_nta_export not found"));
                prefetchNta = linker.downcallHandle(symbol, prefetchDesc,
                        Linker.Option.critical(true));
            } catch (Throwable e) {
                System.err.println("MembandBoost: Failed to load prefetch_nta_export");
            }

            // Any single bound prefetch handle is enough to set the group flag.
            prefetchAvail = (prefetchT0!= null || prefetchT1 != null ||
                            prefetchT2 != null || prefetchNta != null);

            // ==================== 加载Evict指令函数 ====================
            FunctionDescriptor evictDesc = FunctionDescriptor.ofVoid(
                    ValueLayout.ADDRESS,    // ptr
                    ValueLayout.JAVA_LONG,  // size
                    ValueLayout.JAVA_LONG
            );

            // CLFLUSH
            try {
                MemorySegment symbol = lookup.find("clflush_export")
                        .orElseThrow(() -> new RuntimeException("clflush_export not found"));
                clflush = linker.downcallHandle(symbol, evictDesc,
                        Linker.Option.critical(true));
            } catch (Throwable e) {
                System.err.println("MembandBoost: Failed to load clflush_export");
            }

            // CLFLUSHOPT
            try {
                MemorySegment symbol = lookup.find("clflushopt_export")
                        .orElseThrow(() -> new RuntimeException("clflushopt_export not found"));
                clflushopt = linker.downcallHandle(symbol, evictDesc,
                        Linker.Option.critical(true));
            } catch (Throwable e) {
                System.err.println("MembandBoost: Failed to load clflushopt_export");
            }

            // CLDEMOTE
            try {
                MemorySegment symbol = lookup.find("cldemote_export")
                        .orElseThrow(() -> new RuntimeException("cldemote_export not found"));
                cldemote = linker.downcallHandle(symbol, evictDesc,
                        Linker.Option.critical(true));
            } catch (Throwable e) {
                System.err.println("MembandBoost: Failed to load cldemote_export");
            }

            // SFENCE (无参数)
            try {
                MemorySegment symbol = lookup.find("sfence_export")
                        .orElseThrow(() -> new RuntimeException("sfence_export not found"));
                // sfence_export takes no arguments, so it gets its own empty void descriptor
                // instead of the shared evict one, and calls must pass nothing.
                sfence = linker.downcallHandle(symbol,
                        FunctionDescriptor.ofVoid(),  // 无参数
                        Linker.Option.critical(true));
            } catch (Throwable e) {
                System.err.println("MembandBoost: Failed to load sfence_export");
            }

            // 判断Evict函数是否可用（至少有一个成功加载）
            evictAvail = (clflush != null || clflushopt != null ||
                    cldemote != null || sfence != null);

            // 结果提示
            if (available) {
                // Success lines go to standard output only for groups that loaded; each per-symbol
                // failure was already reported on standard error.
                System.out.println("MembandBoost: WindowsX64CopyDriver loaded successfully.");
            }

            if (prefetchAvail) {
                System.out.println("MembandBoost: Prefetch functions loaded successfully.");
                if (prefetchT0 != null) System.out.println("  🔥 PREFETCHT0 (L1)");
                if (prefetchT1 != null) System.out.println("  🔥 PREFETCHT1 (L2)");
                if (prefetchT2 != null) System.out.println("  🔥 PREFETCHT2 (L3)");
                if (prefetchNta != null) System.out.println("  🔥 PREFETCHNTA (Non-Temporal)");
            }

            if (evictAvail) {
                System.out.println("MembandBoost: Evict functions loaded successfully.");
                if (clflush != null) System.out.println("  🧹 CLFLUSH (Strong ordered)");
                if (clflushopt != null) System.out.println("  🧹 CLFLUSHOPT (Optimized)");
                if (cldemote != null) System.out.println("  🧹 CLDEMOTE (Demote to L3)");
                if (sfence != null) System.out.println("  🧹 SFENCE (Store barrier)");
            }
        } catch (Throwable e) {
            // Reached only when loading the library or setting up the linker throws, because every
            // per-symbol failure is caught inside.
            System.err.println("MembandBoost: Failed to load WindowsX64CopyDriver");
            System.err.println("To enable WindowsX64CopyDriver, ensure membandboost.dll is in PATH");
            System.err.println("  Error: " + e.getMessage());
        }
        
        // ==================== 赋值 ====================
        MEMCPY_HANDLE = memcpyHandle;
        AVAILABLE = available;
        PREFETCH_T0_HANDLE = prefetchT0;
        PREFETCH_T1_HANDLE = prefetchT1;
        PREFETCH_T2_HANDLE = prefetchT2;
        PREFETCH_NTA_HANDLE = prefetchNta;
        PREFETCH_AVAILABLE = prefetchAvail;
        CLFLUSH_HANDLE = clflush;
        CLFLUSHOPT_HANDLE = clflushopt;
        CLDEMOTE_HANDLE = cldemote;
        SFENCE_HANDLE = sfence;
        EVICT_AVAILABLE = evictAvail;
    }




    private WindowsX64DriverLoader() {}

    // ==================== 拷贝函数 Getter ====================
    
    public static MethodHandle getMemcpyHandle() {
        // Returns null when memcpy_export could not be bound.
        return MEMCPY_HANDLE;
    }
    
    public static boolean isAvailable() {
        return AVAILABLE;
    }

    // ==================== Prefetch函数 Getter ====================
    public static MethodHandle getPrefetchT0Handle() {
        // Each prefetch getter returns null if its own export was missing, even when
        // isPrefetchAvailable is true.
        return PREFETCH_T0_HANDLE;
    }

    public static MethodHandle getPrefetchT1Handle() {
        return PREFETCH_T1_HANDLE;
    }

    public static MethodHandle getPrefetchT2Handle() {
        return PREFETCH_T2_HANDLE;
    }

    public static MethodHandle getPrefetchNtaHandle() {
        return PREFETCH_NTA_HANDLE;
    }

    public static boolean isPrefetchAvailable() {
        return PREFETCH_AVAILABLE;
    }
    // ==================== Evict 函数 Getter ====================
    public static MethodHandle getClflushHandle() {
        // Evict getters follow the same rule: null for a missing export, whatever isEvictAvailable
        // says.
        return CLFLUSH_HANDLE;
    }

    public static MethodHandle getClflushoptHandle() {
        return CLFLUSHOPT_HANDLE;
    }

    public static MethodHandle getCldemoteHandle() {
        return CLDEMOTE_HANDLE;
    }

    public static MethodHandle getSfenceHandle() {
        return SFENCE_HANDLE;
    }

    public static boolean isEvictAvailable() {
        return EVICT_AVAILABLE;
    }
}

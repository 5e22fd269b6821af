/*
 * Loads the membandboost native library once, during class initialization, and builds a downcall
 * handle for each of three exported copy routines, keeping each handle and a flag in static
 * finals. Each symbol is looked up on its own, so a missing symbol leaves only its handle null
 * while the others still load. If the library itself cannot be loaded, every handle stays null and
 * every flag false. The copy drivers read the handles through the public getters and treat null as
 * unavailable.
 */
package org.zenrovel.membandboost.driver;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

public final class UniverseFastestCopyDriverLoader {
    
    private static final MethodHandle MEMCPY_HANDLE;
    private static final MethodHandle MEMCPY_AVX_HANDLE;
    private static final MethodHandle MEMCPY_SSE2_HANDLE;

    
    private static final boolean AVAILABLE_MEMCPY;
    private static final boolean AVAILABLE_AVX;
    private static final boolean AVAILABLE_SSE2;
    
    static {
        // Results collect in locals and are copied into the finals after the try, because each
        // static final must be assigned exactly once whichever path the loading takes.
        MethodHandle handle = null;
        MethodHandle handleAvx = null;
        MethodHandle handleSse2 = null;
        
        boolean availMemcpy = false;
        boolean availAvx = false;
        boolean availSse2 = false;
        
        // The outer catch covers failures of the library load or linker setup, such as the library
        // not being found; those leave all three routines unavailable.
        try {
            // 加载本地库
            System.loadLibrary("membandboost");
            
            // 创建Panama Foreign Function桥接
            Linker linker = Linker.nativeLinker();
            // loaderLookup only finds symbols in libraries loaded through this class's loader, so
            // it depends on the loadLibrary call above running first.
            SymbolLookup lookup = SymbolLookup.loaderLookup();
            
            // 定义函数签名
            FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_LONG,
                ValueLayout.JAVA_LONG
            );
            
            // 加载 memcpy_export1 (通用版本)
            try {
                MemorySegment symbol = lookup.find("memcpy_export1")
                    .orElseThrow(() -> new RuntimeException("memcpy_export1 not found"));
                // critical(true) makes this a critical downcall that may be passed heap segments;
                // the handle's type, void(MemorySegment, long, MemorySegment, long, long), is what
                // the drivers' invokeExact calls must match.
                handle = linker.downcallHandle(symbol, descriptor, Linker.Option.critical(true));
                availMemcpy = true;
            } catch (Throwable e) {
                System.err.println("MembandBoost: Failed to load memcpy_export1 (MemCpy)");
            }
            
            // 加载 memcpy_export2 (AVX版本)
            try {
                MemorySegment symbol = lookup.find("memcpy_export2")
                    .orElseThrow(() -> new RuntimeException("memcpy_export2 not found"));
                handleAvx = linker.downcallHandle(symbol, descriptor, Linker.Option.critical(true));
                availAvx = true;
            } catch (Throwable e) {
                System.err.println("MembandBoost: Failed to load memcpy_export2 (MemCpyAvx)");
            }
            
            // 加载 memcpy_export3 (SSE2版本)
            try {
                MemorySegment symbol = lookup.find("memcpy_export3")
                    .orElseThrow(() -> new RuntimeException("memcpy_export3 not found"));
                handleSse2 = linker.downcallHandle(symbol, descriptor, Linker.Option.critical(true));
                availSse2 = true;
            } catch (Throwable e) {
                System.err.println("MembandBoost: Failed to load memcpy_export3 (MemCpySse2)");
            }

            
            // 总体成功判断(至少有一个可用)
            if (availMemcpy || availAvx || availSse2) {
                System.out.println("MembandBoost: UniverseFastestCopyDriver hand-optimized assembly memcpy loaded successfully.");
                if (availAvx) System.out.println("  🔥 Using MemCpyAvx (AVX optimized)");
                if (availMemcpy) System.out.println("  🔥 Using MemCpy (general)");
                if (availSse2) System.out.println("  🔥 Using MemCpySse2 (SSE2)");
            }
            
        } catch (Throwable e) {
            // 仅当完全失败时打印
            System.err.println("MembandBoost: Failed to load UniverseFastestCopyDriver");
            System.err.println("To enable UniverseFastestMemcpy (for extreme performance), add JVM args:");
            System.err.println("--enable-native-access=ALL-UNNAMED");
            System.err.println("  Error: " + e.getMessage());
        }
        
        MEMCPY_HANDLE = handle;
        MEMCPY_AVX_HANDLE = handleAvx;
        MEMCPY_SSE2_HANDLE = handleSse2;
        AVAILABLE_MEMCPY = availMemcpy;
        AVAILABLE_AVX = availAvx;
        AVAILABLE_SSE2 = availSse2;
    }
    
    private UniverseFastestCopyDriverLoader() {
        // 防止实例化
    }
    
    /**
     * Returns null when memcpy_export1 was not found or the library did not load.
     */
    public static MethodHandle getMemcpyHandle() {
        return MEMCPY_HANDLE;
    }
    
    public static MethodHandle getMemcpyAvxHandle() {
        return MEMCPY_AVX_HANDLE;
    }
    
    public static MethodHandle getMemcpySse2Handle() {
        return MEMCPY_SSE2_HANDLE;
    }

    
    /**
     * These flags are package-private, so classes in other packages see availability only as a
     * null or non-null handle.
     */
    static boolean isMemcpyAvailable() {
        return AVAILABLE_MEMCPY;
    }
    
    static boolean isAvxAvailable() {
        return AVAILABLE_AVX;
    }
    
    static boolean isSse2Available() {
        return AVAILABLE_SSE2;
    }

}

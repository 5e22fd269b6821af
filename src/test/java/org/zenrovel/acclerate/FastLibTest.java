/*
 * Checks FastLib.arraycopy and copyMemory against System.arraycopy for int arrays, byte arrays,
 * direct and heap ByteBuffers, and raw offsets. int copies of 2000 or more elements go to a worker
 * pool held in the private static field exc. A FastLib loaded by a second class loader uses its
 * pure-Java path. Expected data is built with System.arraycopy and whole arrays are compared, so
 * bytes outside the copied range are checked too.
 */
package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import jdk.internal.misc.Unsafe;

import org.junit.jupiter.api.Test;

class FastLibTest {

    @Test
    void intArrayOf2000OrMoreIsCopiedByTheTaskWorkers() {
        int[] src = new int[3000];
        for (int i = 0; i < src.length; i++) {
            src[i] = i + 1;
        }
        int[] dst = new int[2010];
        // 2003 elements: four worker chunks of 500 and a tail of 3 on the caller
        FastLib.arraycopy(src, 500, dst, 5, 2003);
        assertArrayEquals(Arrays.copyOfRange(src, 500, 2503), Arrays.copyOfRange(dst, 5, 2008));
        // The elements just before and just after the destination range stay zero, so no chunk
        // wrote past its bounds.
        assertEquals(0, dst[4]);
        assertEquals(0, dst[2008]);
    }

    /**
     * An overlapping copy within one array gives what System.arraycopy gives, and the workers are
     * daemons, so they do not keep the JVM alive after main returns.
     */
    @Test
    void overlappingCopyInOneArrayAndDaemonWorkers() throws Exception {
        int[] array = new int[400_000];
        for (int i = 0; i < array.length; i++) {
            array[i] = i;
        }
        int[] expected = array.clone();
        // The destination starts 100,000 past the source in the same array, so a front-to-back
        // copy would read values it had already overwritten.
        System.arraycopy(expected, 0, expected, 100_000, 300_000);
        FastLib.arraycopy(array, 0, array, 100_000, 300_000);
        assertArrayEquals(expected, array);

        Field workers = FastLib.class.getDeclaredField("exc");
        workers.setAccessible(true);
        // A task submitted to the pool reports whether the thread running it is a daemon.
        assertTrue(((ExecutorService) workers.get(null)).submit(() -> Thread.currentThread().isDaemon()).get());
    }

    /**
     * A second class loader cannot load the native library that FastLib's own loader holds, so its
     * FastLib copies byte[] pairs with System.arraycopy, and buffers with their own absolute get and
     * put.
     */
    @Test
    void byteArraysAndBuffersFallBackWhenTheLibraryDidNotLoad() throws Exception {
        // This call makes the test's own loader load FastLib and its native library before the
        // second loader tries.
        FastLib.arraycopy(new byte[1], 0, new byte[1], 0, 1);
        URL classes = FastLib.class.getProtectionDomain().getCodeSource().getLocation();
        // With the platform loader as parent, FastLib is defined afresh from the same code
        // location instead of being delegated to the test's loader.
        try (URLClassLoader other = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            Method arraycopy = other.loadClass(FastLib.class.getName())
                    .getMethod("arraycopy", Object.class, int.class, Object.class, int.class, int.class);
            byte[] src = pattern(64);
            byte[] dst = new byte[64];
            arraycopy.invoke(null, src, 3, dst, 5, 40);
            assertArrayEquals(Arrays.copyOfRange(src, 3, 43), Arrays.copyOfRange(dst, 5, 45));

            // The chain goes array to direct buffer (its position 30 ignored), direct buffer to a
            // heap slice at array offset 8, then back to an array, so the end result equals dst
            // only if every fallback copy used absolute indexes.
            ByteBuffer direct = ByteBuffer.allocateDirect(64).position(30);
            arraycopy.invoke(null, src, 3, direct, 5, 40);
            ByteBuffer heapSlice = ByteBuffer.wrap(new byte[72]).position(8).slice();
            arraycopy.invoke(null, direct, 0, heapSlice, 0, 64);
            byte[] fromBuffer = new byte[64];
            arraycopy.invoke(null, heapSlice, 0, fromBuffer, 0, 64);
            assertArrayEquals(dst, fromBuffer);
        }
    }

    private static byte[] pattern(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i + 1);
        }
        return b;
    }

    /**
     * Positions are absolute indexes: a buffer's position is ignored, and a heap slice's
     * arrayOffset is added.
     */
    @Test
    void copiesBetweenByteArraysAndBuffers() {
        byte[] src = pattern(64);
        byte[] expected = new byte[64];
        System.arraycopy(src, 3, expected, 5, 40);

        byte[] toArray = new byte[64];
        FastLib.arraycopy(src, 3, toArray, 5, 40);
        assertArrayEquals(expected, toArray);

        ByteBuffer direct = ByteBuffer.allocateDirect(64).position(30);
        FastLib.arraycopy(src, 3, direct, 5, 40);
        byte[] fromDirect = new byte[64];
        direct.get(0, fromDirect);
        assertArrayEquals(expected, fromDirect);

        ByteBuffer heapSlice = ByteBuffer.wrap(new byte[72]).position(8).slice();
        heapSlice.put(0, src);
        byte[] fromHeap = new byte[64];
        // Index 3 of the slice is index 11 of its backing array, because the slice starts at
        // offset 8.
        FastLib.arraycopy(heapSlice, 3, fromHeap, 5, 40);
        assertArrayEquals(expected, fromHeap);

        ByteBuffer toHeap = ByteBuffer.allocate(64);
        FastLib.arraycopy(ByteBuffer.allocateDirect(64).put(0, src), 3, toHeap, 5, 40);
        assertArrayEquals(expected, toHeap.array());
    }

    @Test
    void copyMemoryTakesUnsafeArrayOffsetsAndNativeAddresses() {
        // Unsafe offsets into a byte array start at the array base offset, so base + 3 addresses
        // element 3.
        long base = Unsafe.ARRAY_BYTE_BASE_OFFSET;
        byte[] src = pattern(64);
        byte[] dst = new byte[64];
        FastLib.copyMemory(src, base + 3, dst, base + 5, 40);
        byte[] expected = new byte[64];
        System.arraycopy(src, 3, expected, 5, 40);
        assertArrayEquals(expected, dst);

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment from = arena.allocate(64).copyFrom(MemorySegment.ofArray(src));
            MemorySegment to = arena.allocate(64);
            // With null objects the offsets are taken as native addresses, here those of two
            // segments from a confined arena.
            FastLib.copyMemory(null, from.address() + 3, null, to.address() + 5, 40);
            assertArrayEquals(expected, to.toArray(ValueLayout.JAVA_BYTE));
        }
    }
}

package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.util.Arrays;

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
        assertEquals(0, dst[4]);
        assertEquals(0, dst[2008]);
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
        FastLib.arraycopy(heapSlice, 3, fromHeap, 5, 40);
        assertArrayEquals(expected, fromHeap);

        ByteBuffer toHeap = ByteBuffer.allocate(64);
        FastLib.arraycopy(ByteBuffer.allocateDirect(64).put(0, src), 3, toHeap, 5, 40);
        assertArrayEquals(expected, toHeap.array());
    }

    @Test
    void copyMemoryTakesUnsafeArrayOffsetsAndNativeAddresses() {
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
            FastLib.copyMemory(null, from.address() + 3, null, to.address() + 5, 40);
            assertArrayEquals(expected, to.toArray(ValueLayout.JAVA_BYTE));
        }
    }
}

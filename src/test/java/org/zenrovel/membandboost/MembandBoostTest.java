/*
 * Checks the static MembandBoost entry points. It covers which copy drivers are registered and in
 * what order, and that prefetch and evict leave data unchanged. It also checks that load starts a
 * calibration or has already finished one, and that the uninitialized allocators return the asked
 * length. arraycopy must match System.arraycopy for primitive arrays past 128 elements and for
 * object arrays at and past 8 elements. Expected results always go into a fresh array of the
 * destination's length, so bytes outside the copied range are compared as well.
 */
package org.zenrovel.membandboost;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.MemorySegment;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.zenrovel.membandboost.copy.MemoryCopyDriver;
import org.zenrovel.membandboost.copy.MixedMemoryCopyDriver;

class MembandBoostTest {

    @Test
    void registersTheNativeAndJavaDrivers() {
        List<String> names = MembandBoost.getAvailableDrivers().stream().map(MemoryCopyDriver::getName).toList();
        // The list is compared in order, so adding, removing or reordering a driver changes this
        // expectation.
        assertEquals(List.of("WindowsX64CopyDriver", "UniverseFastestCopyDriverAVX", "UniverseFastestCopyDriverSSE2",
                "JavaVectorCopyDriver", "JavaUnsafeCopyDriver", "JavaDefaultCopyDriver"), names);
    }

    @Test
    void prefetchAndEvictLeaveTheBytesAsTheyWere() {
        byte[] array = new byte[4096];
        for (int i = 0; i < array.length; i++) {
            array[i] = (byte) (i * 7);
        }
        byte[] before = array.clone();
        // The segment wraps the heap array itself, so any write by prefetch or evict would show in
        // the array.
        MemorySegment segment = MemorySegment.ofArray(array);
        MembandBoost.prefetchToLocal(segment, 100, 3000);
        MembandBoost.evictToGlobal(segment, 100, 3000);
        MembandBoost.prefetchByteArray(array);
        assertArrayEquals(before, array);
    }

    @Test
    void loadStartsTheCalibration() {
        MembandBoost.load();
        // The calibration thread is found by its name and must be a daemon.
        boolean running = Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("MembandBoost calibrate") && t.isDaemon());
        // a calibration that has already finished has installed its mixed driver
        assertTrue(running || MembandBoost.getDefaultDriver() instanceof MixedMemoryCopyDriver);
    }

    /**
     * Past 128 elements the copy goes through segments, in bytes: pos and length times the
     * element size.
     */
    @Test
    void arraycopyPast128ElementsCopiesExactlyTheRange() {
        int[] ints = new int[300];
        long[] longs = new long[300];
        byte[] bytes = new byte[1000];
        boolean[] booleans = new boolean[300];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i + 1);
            if (i < 300) {
                ints[i] = i + 1;
                // Shifting by 33 puts each value in the upper 32 bits, so a copy that moved only
                // the low half of each long would fail.
                longs[i] = (i + 1L) << 33;
                booleans[i] = i % 3 == 0;
            }
        }
        assertArraycopy(ints, new int[300], 50, 20, 200);
        assertArraycopy(longs, new long[300], 50, 20, 200);
        // For bytes, elements and bytes are the same count: 500 elements is 500 bytes, while 200
        // ints are 800 bytes.
        assertArraycopy(bytes, new byte[1000], 100, 1, 500);
        assertArraycopy(booleans, new boolean[300], 50, 20, 200);
    }

    private static void assertArraycopy(Object src, Object dst, int srcPos, int destPos, int length) {
        // The expected array has the destination's element type and length and starts zeroed, just
        // as dst does.
        Object expected = Array.newInstance(src.getClass().getComponentType(), Array.getLength(dst));
        System.arraycopy(src, srcPos, expected, destPos, length);
        MembandBoost.arraycopy(src, srcPos, dst, destPos, length);
        assertTrue(Objects.deepEquals(expected, dst), src.getClass().getSimpleName());
    }

    @Test
    void uninitializedAllocationsHaveTheAskedLength() {
        assertEquals(37, MembandBoost.allocateUninitializedByteArray(37).length);
        assertEquals(37, MembandBoost.allocateUninitializedBooleanArray(37).length);
        assertEquals(37, MembandBoost.allocateUninitializedShortArray(37).length);
        assertEquals(37, MembandBoost.allocateUninitializedCharArray(37).length);
        assertEquals(37, MembandBoost.allocateUninitializedIntArray(37).length);
        assertEquals(37, MembandBoost.allocateUninitializedFloatArray(37).length);
        assertEquals(37, MembandBoost.allocateUninitializedLongArray(37).length);
        assertEquals(37, MembandBoost.allocateUninitializedDoubleArray(37).length);
        assertEquals(37, MembandBoost.allocateUninitializedHeapBuffer(37).capacity());
        assertEquals(37, MembandBoost.allocateUninitializedHeapMemorySegment(37).byteSize());
    }

    @Test
    void arraycopyOfObjectArraysUpToAndPast8Elements() {
        Integer[] src = new Integer[40];
        for (int i = 0; i < src.length; i++) {
            src[i] = i;
        }
        // 8 elements sits at the boundary and 30 lies past it, so both paths of the object copy
        // are compared.
        assertArraycopy(src, new Integer[40], 3, 5, 8);
        assertArraycopy(src, new Integer[40], 3, 5, 30);
    }
}

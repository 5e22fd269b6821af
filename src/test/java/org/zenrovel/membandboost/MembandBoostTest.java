package org.zenrovel.membandboost;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.foreign.MemorySegment;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zenrovel.membandboost.copy.MemoryCopyDriver;

class MembandBoostTest {

    @Test
    void registersTheNativeAndJavaDrivers() {
        List<String> names = MembandBoost.getAvailableDrivers().stream().map(MemoryCopyDriver::getName).toList();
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
        MemorySegment segment = MemorySegment.ofArray(array);
        MembandBoost.prefetchToLocal(segment, 100, 3000);
        MembandBoost.evictToGlobal(segment, 100, 3000);
        MembandBoost.prefetchByteArray(array);
        assertArrayEquals(before, array);
    }
}

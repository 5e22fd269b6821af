/*
 * Checks every NoInitArena factory: a normal aligned allocation and allocateNoInit both give the
 * asked size, and the last byte of the segment can be written and read back. The heap arena backs
 * a 13-byte request with a long[] of 2 elements, 16 bytes, and slices that back to 13.
 */
package org.zenrovel.membandboost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.List;

import org.junit.jupiter.api.Test;

class NoInitArenaTest {

    @Test
    void everyFactoryAllocatesTheAskedSize() {
        for (NoInitArena arena : List.of(NoInitArena.ofAuto(), NoInitArena.global(), NoInitArena.ofConfined(),
                NoInitArena.ofShared(), NoInitArena.ofHeap())) {
            assertEquals(24, arena.allocate(24, 8).byteSize());
            MemorySegment segment = arena.allocateNoInit(13);
            assertEquals(13, segment.byteSize());
            segment.set(ValueLayout.JAVA_BYTE, 12, (byte) 5);
            assertEquals(5, segment.get(ValueLayout.JAVA_BYTE, 12));
        }
    }

    @Test
    void heapArenaRoundsUpToWholeLongsAndSlicesBack() {
        MemorySegment segment = NoInitArena.ofHeap().allocateNoInit(13);
        assertEquals(13, segment.byteSize());
        assertEquals(2, ((long[]) segment.heapBase().orElseThrow()).length);
    }
}

/*
 * Checks that BufferedArena cuts slices out of one 1024-byte block back to back and starts a fresh
 * block when a request does not fit what is left. It also checks that a request larger than a
 * block is refused, that a slice is aligned for a layout, and that the arena closes in
 * try-with-resources.
 */
package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

import org.junit.jupiter.api.Test;

class BufferedArenaTest {

    @Test
    void slicesOneBlockThenStartsANewOne() {
        BufferedArena arena = new BufferedArena(1024);
        MemorySegment first = arena.allocate(600);
        MemorySegment second = arena.allocate(400);
        // 600 + 400 = 1000 of the 1024 bytes, so the second slice starts exactly where the first
        // ends.
        assertEquals(first.address() + 600, second.address());
        // 24 bytes left: a new block
        MemorySegment third = arena.allocate(100);
        assertTrue(third.address() < first.address() || third.address() >= first.address() + 1024);
        assertEquals(third.address() + 100, arena.allocate(10).address());
        // 1025 bytes is more than a whole 1024-byte block, so no block could hold the request.
        assertThrows(IndexOutOfBoundsException.class, () -> arena.allocate(1025));
        assertEquals(10, BufferedArena.ofBuffered().allocate(10).byteSize());
    }

    @Test
    void alignsSlicesForTheirLayoutAndClosesInTryWithResources() {
        try (BufferedArena arena = new BufferedArena(1024)) {
            MemorySegment odd = arena.allocate(3);
            MemorySegment aligned = arena.allocate(ValueLayout.JAVA_LONG);
            assertEquals(0, aligned.address() % 8);
            assertTrue(aligned.address() >= odd.address() + 3);
            aligned.set(ValueLayout.JAVA_LONG, 0, 42L);
            assertEquals(42L, aligned.get(ValueLayout.JAVA_LONG, 0));
        }
    }
}

/*
 * Checks ThreadLocalMemorySegment for both native and heap segments. The first get returns a
 * segment of the asked size, and a smaller request gets that same segment back. A larger request
 * gets a new segment of its own size, which then serves smaller requests too.
 */
package org.zenrovel.membandboost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.foreign.MemorySegment;

import org.junit.jupiter.api.Test;

class ThreadLocalMemorySegmentTest {

    @Test
    void reusesASegmentThatFitsAndGrowsForOneThatDoesNot() {
        for (boolean direct : new boolean[] {true, false}) {
            ThreadLocalMemorySegment local = new ThreadLocalMemorySegment(direct);
            MemorySegment first = local.get(100);
            assertEquals(direct, first.isNative());
            assertEquals(100, first.byteSize());
            assertSame(first, local.get(60));
            MemorySegment grown = local.get(200);
            assertEquals(200, grown.byteSize());
            assertSame(grown, local.get(100));
        }
    }
}

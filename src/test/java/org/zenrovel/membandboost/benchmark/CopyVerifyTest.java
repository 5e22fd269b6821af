/*
 * Checks CopyVerify on both arrays and segments. findFirstDifference gives the index of the first
 * differing byte within the first length bytes, or -1 when there is none. It gives -2 for a null
 * side or a length beyond either side. verify and verifySilent give true when the range matches,
 * and false for a difference or for such input.
 */
package org.zenrovel.membandboost.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.MemorySegment;

import org.junit.jupiter.api.Test;

class CopyVerifyTest
{
    @Test
    void findsTheFirstDifference()
    {
        byte[] src = {1, 2, 3, 4, 5, 6};
        byte[] dst = {1, 2, 3, 9, 5, 7};
        // src and dst first differ at index 3 (4 against 9), so a length of 3 sees no difference.
        assertEquals(3, CopyVerify.findFirstDifference(src, dst, 6));
        assertEquals(-1, CopyVerify.findFirstDifference(src, dst, 3));
        assertEquals(3, CopyVerify.findFirstDifference(MemorySegment.ofArray(src), MemorySegment.ofArray(dst), 6));
        assertEquals(-1, CopyVerify.findFirstDifference(MemorySegment.ofArray(src), MemorySegment.ofArray(dst), 3));
        assertFalse(CopyVerify.verify(src, dst, 6));
        assertTrue(CopyVerify.verifySilent(src, dst, 3));
        assertFalse(CopyVerify.verify(MemorySegment.ofArray(src), MemorySegment.ofArray(dst), 6));
        assertTrue(CopyVerify.verifySilent(MemorySegment.ofArray(src), MemorySegment.ofArray(dst), 3));
        // Index 4 holds 5 in both arrays, so a one-byte range from 4 matches.
        assertTrue(CopyVerify.verify(src, 4, dst, 4, 1));
        assertFalse(CopyVerify.verify(src, 0, dst, 0, 6));
    }

    @Test
    void givesMinusTwoForNullOrAnOutOfRangeLength()
    {
        byte[] six = new byte[6];
        assertEquals(-2, CopyVerify.findFirstDifference(null, six, 1));
        assertEquals(-2, CopyVerify.findFirstDifference(six, new byte[3], 4));
        assertEquals(-2, CopyVerify.findFirstDifference(MemorySegment.ofArray(six), null, 1));
        assertEquals(-2, CopyVerify.findFirstDifference(MemorySegment.ofArray(six), MemorySegment.ofArray(six), 7));
        assertFalse(CopyVerify.verifySilent(six, six, 7));
        // Five bytes from source index 2 would need index 6, which is past the 6-byte array.
        assertFalse(CopyVerify.verify(six, 2, six, 0, 5));
    }
}

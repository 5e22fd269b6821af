package org.zenrovel.membandboost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ByteArrayAllocatorTest {

    @Test
    void slicesOneBlockUntilARequestDoesNotFit() {
        ByteArrayAllocator allocator = new ByteArrayAllocator(1024, true);
        ByteBuffer first = allocator.allocateByteBuffer(1000);
        ByteBuffer second = allocator.allocateByteBuffer(20);
        assertSame(first.array(), second.array());
        assertEquals(1000, second.arrayOffset());
        assertEquals(20, second.remaining());
        // clear stays inside the slice
        assertEquals(20, second.clear().remaining());
        assertEquals(1000, first.clear().remaining());

        // 1020 + 100 does not fit: a new block, sliced from 0
        ByteBuffer third = allocator.allocateByteBuffer(100);
        assertNotSame(first.array(), third.array());
        assertEquals(0, third.arrayOffset());

        // larger than a block: an array of its own, and the current block goes on
        ByteBuffer large = allocator.allocateByteBuffer(2000);
        assertEquals(2000, large.array().length);
        assertSame(third.array(), allocator.allocateByteBuffer(10).array());
    }
}

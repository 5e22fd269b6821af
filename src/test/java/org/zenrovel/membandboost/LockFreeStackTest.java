/*
 * Checks LockFreeStack on a single thread: a push past capacity 2 returns false, a pop frees a
 * place, items come back last in, first out, and an empty stack pops null.
 */
package org.zenrovel.membandboost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LockFreeStackTest {

    @Test
    void refusesAPushPastCapacityAndPopsLastInFirstOut() {
        LockFreeStack<String> stack = new LockFreeStack<>(2);
        assertTrue(stack.push("a"));
        assertTrue(stack.push("b"));
        assertFalse(stack.push("c"));
        assertEquals("b", stack.pop());
        // Popping b left one place free, so d fits again.
        assertTrue(stack.push("d"));
        assertEquals("d", stack.pop());
        assertEquals("a", stack.pop());
        assertNull(stack.pop());
    }
}

package org.zenrovel.membandboost;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bounded lock-free LIFO stack (Treiber stack). Producers and consumers on different threads may
 * push and pop at the same time.
 */
public class LockFreeStack<T> {
    private static final class Node<T> {
        final T item;
        Node<T> next;

        Node(T item) {
            this.item = item;
        }
    }

    private final AtomicReference<Node<T>> head = new AtomicReference<>();
    /**
     * Reserved before a node is linked, so the stack never holds more than capacity items.
     */
    private final AtomicInteger size = new AtomicInteger();
    private final int capacity;

    public LockFreeStack(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Returns false, and leaves the stack as it was, when it already holds capacity items.
     */
    public boolean push(T item) {
        int s;
        do {
            s = size.get();
            if (s >= capacity) {
                return false;
            }
        } while (!size.compareAndSet(s, s + 1));
        Node<T> node = new Node<>(item);
        do {
            node.next = head.get();
        } while (!head.compareAndSet(node.next, node));
        return true;
    }

    /**
     * Returns the last pushed item, or null when the stack is empty.
     */
    public T pop() {
        Node<T> h;
        do {
            h = head.get();
            if (h == null) {
                return null;
            }
        } while (!head.compareAndSet(h, h.next));
        size.decrementAndGet();
        return h.item;
    }
}

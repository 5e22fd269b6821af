/*
 * Arena that can also hand out segments without zeroing them. Its factories wrap the standard
 * auto, global, confined and shared arenas, or return a heap-backed arena.
 */
package org.zenrovel.membandboost;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

public interface NoInitArena extends Arena {

    default MemorySegment allocateNoInit(long byteSize) {
        // An alignment of 1 places no alignment requirement.
        return allocateNoInit(byteSize, 1);
    }

    MemorySegment allocateNoInit(long byteSize, long byteAlignment);

    static NoInitArena ofAuto() {
        return new NoInitArenaImpl(Arena.ofAuto());
    }

    static NoInitArena global() {
        // The global instance is created on the first call, when this local class initializes, and
        // is shared after that.
        class Holder {
            static final NoInitArenaImpl GLOBAL = new NoInitArenaImpl(Arena.global());
        }
        return Holder.GLOBAL;
    }

    static NoInitArena ofConfined() {
        return new NoInitArenaImpl(Arena.ofConfined());
    }

    static NoInitArena ofShared() {
        return new NoInitArenaImpl(Arena.ofShared());
    }

    static NoInitArena ofHeap() {
        return new HeapNoInitArenaImpl();
    }
}

/*
 * Wraps a JDK arena and forwards allocation, scope and close to it. allocateNoInit goes to the
 * arena's own no-init allocation when a reflective check at class load finds that method.
 */
package org.zenrovel.membandboost;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import jdk.internal.foreign.ArenaImpl;

public class NoInitArenaImpl implements NoInitArena {

    private static final boolean HAS_NO_INIT;
    private ArenaImpl arena;

    static {
        boolean has = false;
        try {
            // getMethod sees only public methods, so a non-public allocateNoInit leaves the flag
            // false.
            ArenaImpl.class.getMethod("allocateNoInit", long.class, long.class);
            has = true;
        } catch (NoSuchMethodException e) {
            // 反射没找到方法，has 保持 false
            System.err.println("NoInitArena: allocateNoInit not found, falling back to standard allocation.");
        }
        HAS_NO_INIT = has;
    }

    public NoInitArenaImpl(Arena arena) {
        // The cast requires the internal ArenaImpl type; any other Arena fails here with
        // ClassCastException.
        this.arena = (ArenaImpl) arena;
    }

    @Override
    public MemorySegment allocate(long byteSize, long byteAlignment) {
        return arena.allocate(byteSize, byteAlignment);
    }

    @Override
    public MemorySegment allocateNoInit(long byteSize, long byteAlignment) {
        // 如果 JDK 版本支持，走原生方法；否则走普通分配
        if (HAS_NO_INIT) {
            return arena.allocateNoInit(byteSize, byteAlignment);
        }
        // The fallback allocate returns zeroed memory.
        return arena.allocate(byteSize, byteAlignment);
    }

    @Override
    public MemorySegment.Scope scope() {
        return arena.scope();
    }

    @Override
    public void close() {
        arena.close();
    }
}

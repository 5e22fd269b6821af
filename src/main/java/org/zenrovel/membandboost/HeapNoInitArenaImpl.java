/*
 * Arena whose segments live on the Java heap in long arrays. close does nothing and the scope is
 * the global one, so memory lasts until the arrays become unreachable.
 */
package org.zenrovel.membandboost;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

public class HeapNoInitArenaImpl implements NoInitArena {

    public HeapNoInitArenaImpl()
    {

    }
    @Override
    public MemorySegment allocate(long byteSize, long byteAlignment) {
        // Rounds up to whole longs: a byteSize of 10 gives (17 >> 3) = 2 longs, or 16 bytes,
        // sliced back to 10.
        int arrsize = (int) ((byteSize + 7) >> 3);
        return MemorySegment.ofArray(new long[arrsize]).asSlice(0, byteSize);
    }

    @Override
    public MemorySegment.Scope scope() {
        return Arena.global().scope();
    }

    @Override
    public void close() {

    }

    @Override
    public MemorySegment allocateNoInit(long byteSize, long byteAlignment) {
        int arrsize = (int) ((byteSize + 7) >> 3);
        return MemorySegment.ofArray(MembandBoost.allocateUninitializedLongArray(arrsize)).asSlice(0, byteSize);
    }
}

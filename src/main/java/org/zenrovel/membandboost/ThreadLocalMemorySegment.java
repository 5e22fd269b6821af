/*
 * Gives each thread a reusable segment that only ever grows, either off-heap without zeroing or on
 * the heap as an uninitialized byte array.
 */
package org.zenrovel.membandboost;

import java.lang.foreign.MemorySegment;

public class ThreadLocalMemorySegment extends ThreadLocal<MemorySegment> {

    private boolean direct;

    public ThreadLocalMemorySegment(boolean direct) {

        this.direct = direct;
    }

    public MemorySegment get(long size) {
        MemorySegment ocm = super.get();
        // A thread holding 4096 bytes gets that same segment back for get(1000), so the result can
        // be larger than size; get(8192) replaces it.
        if (ocm == null || ocm.byteSize() < size) {
            if (direct) {
                ocm = NoInitArena.ofAuto().allocateNoInit(size);
            } else {
                ocm = MemorySegment.ofArray(MembandBoost.allocateUninitializedByteArray((int) size));
            }
            super.set(ocm);
        }
        return ocm;
    }
}

/*
 * Provides the baseline copy driver, which hands segment copies straight to MemorySegment.copy,
 * plus two static loops that copy object-array ranges element by element.
 */
package org.zenrovel.membandboost.copy;

import java.lang.foreign.MemorySegment;

public final class JavaDefaultCopyDriver implements MemoryCopyDriver {
    private static final JavaDefaultCopyDriver INSTANCE = new JavaDefaultCopyDriver();
    private JavaDefaultCopyDriver() {}
    public static JavaDefaultCopyDriver getInstance() { return INSTANCE; }
    @Override public String getName() { return "JavaDefaultCopyDriver"; }
    @Override
    public void copy(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes) {
        // MemorySegment.copy checks both ranges and handles overlapping segments; it throws
        // IndexOutOfBoundsException when a range falls outside its segment.
        MemorySegment.copy(src, srcoff, dst, dstoff, bytes);
    }
    /**
     * Copies in ascending index order. The result matches the source only when the ranges do not
     * overlap or destPos is not greater than srcPos.
     */
    public static void objectArraycopy(Object[] srco, int srcPos, Object[] dsto, int destPos, int length) {
        for (int i = 0; i < length; i++) {
            dsto[i + destPos] = srco[i + srcPos];
        }
    }

    public static void objectArraycopy2(Object[] src, int srcPos, Object[] dest, int destPos, int length) {
        if (length <= 0) return;
        // The main loop copies blocks of eight. For length 21, eightCount is 16, and the switch
        // below falls through from case 5 down to case 1 to copy the last five elements.
        int eightCount = length & ~7;
        for (int i = 0; i < eightCount; i += 8) {
            int idx = srcPos + i;
            int didx = destPos + i;
            dest[didx]     = src[idx];
            dest[didx + 1] = src[idx + 1];
            dest[didx + 2] = src[idx + 2];
            dest[didx + 3] = src[idx + 3];
            dest[didx + 4] = src[idx + 4];
            dest[didx + 5] = src[idx + 5];
            dest[didx + 6] = src[idx + 6];
            dest[didx + 7] = src[idx + 7];
        }
        int remainingCount = length & 7;
        int idx = srcPos + eightCount;
        int didx = destPos + eightCount;
        switch (remainingCount) {
            case 7: dest[didx + 6] = src[idx + 6];
            case 6: dest[didx + 5] = src[idx + 5];
            case 5: dest[didx + 4] = src[idx + 4];
            case 4: dest[didx + 3] = src[idx + 3];
            case 3: dest[didx + 2] = src[idx + 2];
            case 2: dest[didx + 1] = src[idx + 1];
            case 1: dest[didx]     = src[idx];
        }
    }
}

/*
 * Copies bytes between memory segments in plain Java. Whole 16-byte blocks move as two unaligned
 * longs, and the 0 to 15 byte tail is covered by a fall-through switch using at most four
 * accesses. Unaligned layouts let offsets take any value. Every access is bounds-checked by the
 * segment, so an out-of-range call throws, possibly after earlier blocks have already been
 * written.
 */
package org.zenrovel.membandboost.copy;

import java.lang.foreign.MemorySegment;

import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT_UNALIGNED;
import static java.lang.foreign.ValueLayout.JAVA_LONG_UNALIGNED;
import static java.lang.foreign.ValueLayout.JAVA_SHORT_UNALIGNED;

/**
 * 纯 Java 分段拷贝驱动。
 * <p>
 * 使用 16 字节粒度循环拷贝；尾部用 switch 处理 0-15 字节。
 */
public final class JavaSegmentCopyDriver implements MemoryCopyDriver {

    private static final JavaSegmentCopyDriver INSTANCE = new JavaSegmentCopyDriver();

    private JavaSegmentCopyDriver() {}

    public static JavaSegmentCopyDriver getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "JavaSegmentCopyDriver";
    }

    @Override
    public void copy(MemorySegment src, long srcoff,
                     MemorySegment dst, long dstoff, long bytes) {
        if (bytes <= 0) return;

        long srcPos = srcoff;
        long dstPos = dstoff;

        //16 字节粒度批量拷贝
        long limit = bytes & ~15L;
        // limit is bytes rounded down to a multiple of 16. For 45 bytes, limit is 32, which leaves
        // 13 for the switch.
        for (long i = 0; i < limit; i += 16) {
            long v1 = src.get(JAVA_LONG_UNALIGNED, srcPos + i);
            long v2 = src.get(JAVA_LONG_UNALIGNED, srcPos + i + 8);
            dst.set(JAVA_LONG_UNALIGNED, dstPos + i, v1);
            dst.set(JAVA_LONG_UNALIGNED, dstPos + i + 8, v2);
        }

        // Switch 处理 0-15 字节尾部
        srcPos += limit;
        // Both positions move past the copied blocks, so the tail offsets below count from the
        // first uncopied byte.
        dstPos += limit;
        // remaining is the tail length, from 0 to 15. Case 0 matches no label, so the method
        // simply ends.
        int remaining = (int)(bytes & 15L);
        // Each odd case copies its last byte and falls into the next lower even case. That even
        // case covers the rest with a short, an int and a long, from high offset to low. For 13
        // the steps are a byte at 12, an int at 8 and a long at 0, which is 1 + 4 + 8 bytes.
        switch (remaining) {
            case 15:
                dst.set(JAVA_BYTE,           dstPos + 14, src.get(JAVA_BYTE,           srcPos + 14));
            case 14:
                dst.set(JAVA_SHORT_UNALIGNED, dstPos + 12, src.get(JAVA_SHORT_UNALIGNED, srcPos + 12));
                dst.set(JAVA_INT_UNALIGNED,   dstPos + 8,  src.get(JAVA_INT_UNALIGNED,   srcPos + 8));
                dst.set(JAVA_LONG_UNALIGNED,  dstPos,      src.get(JAVA_LONG_UNALIGNED,  srcPos));
                break;
            case 13:
                dst.set(JAVA_BYTE,             dstPos + 12, src.get(JAVA_BYTE,             srcPos + 12));
            case 12:
                dst.set(JAVA_INT_UNALIGNED,  dstPos + 8,  src.get(JAVA_INT_UNALIGNED,  srcPos + 8));
                dst.set(JAVA_LONG_UNALIGNED, dstPos,      src.get(JAVA_LONG_UNALIGNED, srcPos));
                break;
            case 11:
                dst.set(JAVA_BYTE,             dstPos + 10, src.get(JAVA_BYTE,             srcPos + 10));
            case 10:
                dst.set(JAVA_SHORT_UNALIGNED, dstPos + 8,  src.get(JAVA_SHORT_UNALIGNED, srcPos + 8));
                dst.set(JAVA_LONG_UNALIGNED,  dstPos,      src.get(JAVA_LONG_UNALIGNED,  srcPos));
                break;
            case 9:
                dst.set(JAVA_BYTE,             dstPos + 8, src.get(JAVA_BYTE,             srcPos + 8));
            case 8:
                dst.set(JAVA_LONG_UNALIGNED, dstPos, src.get(JAVA_LONG_UNALIGNED, srcPos));
                break;
            case 7:
                dst.set(JAVA_BYTE,             dstPos + 6, src.get(JAVA_BYTE,             srcPos + 6));
            case 6:
                dst.set(JAVA_SHORT_UNALIGNED, dstPos + 4, src.get(JAVA_SHORT_UNALIGNED, srcPos + 4));
                dst.set(JAVA_INT_UNALIGNED,   dstPos,     src.get(JAVA_INT_UNALIGNED,   srcPos));
                break;
            case 5:
                dst.set(JAVA_BYTE,             dstPos + 4, src.get(JAVA_BYTE,             srcPos + 4));
            case 4:
                dst.set(JAVA_INT_UNALIGNED, dstPos, src.get(JAVA_INT_UNALIGNED, srcPos));
                break;
            case 3:
                dst.set(JAVA_BYTE,             dstPos + 2, src.get(JAVA_BYTE,             srcPos + 2));
            case 2:
                dst.set(JAVA_SHORT_UNALIGNED, dstPos, src.get(JAVA_SHORT_UNALIGNED, srcPos));
                break;
            case 1:
                dst.set(JAVA_BYTE, dstPos, src.get(JAVA_BYTE, srcPos));
                break;
        }
    }
}

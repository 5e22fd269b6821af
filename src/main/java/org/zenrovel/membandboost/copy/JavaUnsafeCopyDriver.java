/*
 * Copies memory and object-array ranges through the JDK-internal Unsafe obtained from
 * UnsafeWrapper, without the bounds checks that segment access performs. copy0 turns each segment
 * into a base-object and offset pair. copyMemory then moves the bytes in 16-byte blocks with a
 * fall-through tail, the same scheme as the segment-based driver. When no Unsafe is available the
 * class still loads, but getInstance returns null and the array layout fields keep their defaults.
 */
package org.zenrovel.membandboost.copy;

import java.lang.foreign.MemorySegment;

import jdk.internal.misc.Unsafe;

import org.zenrovel.membandboost.UnsafeWrapper;

public final class JavaUnsafeCopyDriver implements MemoryCopyDriver {

    private static JavaUnsafeCopyDriver INSTANCE = null;
    private static long ARRAY_BASE_OFFSET = 0;
    private static long ARRAY_INDEX_SCALE = 8;
    private static final Unsafe UNSAFE = UnsafeWrapper.getUnsafe();

    static {
        if (UNSAFE != null) {
            INSTANCE = new JavaUnsafeCopyDriver();
            // These give the byte position of element 0 and the spacing between references in an
            // Object[]. objectArraycopy uses them to address elements.
            ARRAY_BASE_OFFSET = UNSAFE.arrayBaseOffset(Object[].class);
            ARRAY_INDEX_SCALE = UNSAFE.arrayIndexScale(Object[].class);
        }
    }

    private JavaUnsafeCopyDriver() {
    }

    public static JavaUnsafeCopyDriver getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "JavaUnsafeCopyDriver";
    }

    @Override
    public void copy(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes) {
        copy0(src, srcoff, dst, dstoff, bytes);
    }
    public static void copy0(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes) {
        // The segment's own offset is added to the caller's offset, so copyMemory receives a
        // position relative to the segment's base object. When that base is null, Unsafe treats
        // the position as an absolute address.
        copyMemory(UnsafeWrapper.getSegmentBase(src), UnsafeWrapper.getSegmentOffset(src) + srcoff, UnsafeWrapper.getSegmentBase(dst), UnsafeWrapper.getSegmentOffset(dst) + dstoff, bytes);
    }

    /**
     * 类似 Unsafe.copyMemory 的内存拷贝
     * @param srcBase 源地址基地址，对于堆外内存为 null，堆内内存为数组对象
     * @param srcOff 源地址基地址偏移量
     * @param destBase 目标地址基地址，对于堆外内存为 null，堆内内存为数组对象
     * @param destOff 目标地址基地址偏移量
     * @param bytes 需要拷贝的字节数
     */
    public static void copyMemory(Object srcBase, long srcOff, Object destBase, long destOff, long bytes) {
        // Nothing here checks that the ranges fit their bases, so callers must pass in-range
        // offsets and lengths. Zero or negative lengths return at once.
        if (bytes <= 0) return;
        // 16 字节粒度批量拷贝（使用 UNSAFE 直接读写）
        long limit = bytes & ~15L;
        // limit is bytes rounded down to 16. For example, 37 gives a limit of 32 and a 5-byte
        // tail, copied as a byte at 4 and then an int at 0.
        for (long i = 0; i < limit; i += 16) {
            long v1 = UNSAFE.getLong(srcBase, srcOff + i);
            long v2 = UNSAFE.getLong(srcBase, srcOff + i + 8);
            UNSAFE.putLong(destBase, destOff + i, v1);
            UNSAFE.putLong(destBase, destOff + i + 8, v2);
        }

        // Switch 处理 0-15 字节尾部
        long srcPos = srcOff + limit;
        long dstPos = destOff + limit;
        int remaining = (int)(bytes & 15L);
        // Odd tail lengths copy their top byte, then fall into the even case below. Each even case
        // ends with break after its long, int or short at offset 0.
        switch (remaining) {
            case 15:
                UNSAFE.putByte(destBase, dstPos + 14, UNSAFE.getByte(srcBase, srcPos + 14));
            case 14:
                UNSAFE.putShort(destBase, dstPos + 12, UNSAFE.getShort(srcBase, srcPos + 12));
                UNSAFE.putInt(destBase, dstPos + 8, UNSAFE.getInt(srcBase, srcPos + 8));
                UNSAFE.putLong(destBase, dstPos, UNSAFE.getLong(srcBase, srcPos));
                break;
            case 13:
                UNSAFE.putByte(destBase, dstPos + 12, UNSAFE.getByte(srcBase, srcPos + 12));
            case 12:
                UNSAFE.putInt(destBase, dstPos + 8, UNSAFE.getInt(srcBase, srcPos + 8));
                UNSAFE.putLong(destBase, dstPos, UNSAFE.getLong(srcBase, srcPos));
                break;
            case 11:
                UNSAFE.putByte(destBase, dstPos + 10, UNSAFE.getByte(srcBase, srcPos + 10));
            case 10:
                UNSAFE.putShort(destBase, dstPos + 8, UNSAFE.getShort(srcBase, srcPos + 8));
                UNSAFE.putLong(destBase, dstPos, UNSAFE.getLong(srcBase, srcPos));
                break;
            case 9:
                UNSAFE.putByte(destBase, dstPos + 8, UNSAFE.getByte(srcBase, srcPos + 8));
            case 8:
                UNSAFE.putLong(destBase, dstPos, UNSAFE.getLong(srcBase, srcPos));
                break;
            case 7:
                UNSAFE.putByte(destBase, dstPos + 6, UNSAFE.getByte(srcBase, srcPos + 6));
            case 6:
                UNSAFE.putShort(destBase, dstPos + 4, UNSAFE.getShort(srcBase, srcPos + 4));
                UNSAFE.putInt(destBase, dstPos, UNSAFE.getInt(srcBase, srcPos));
                break;
            case 5:
                UNSAFE.putByte(destBase, dstPos + 4, UNSAFE.getByte(srcBase, srcPos + 4));
            case 4:
                UNSAFE.putInt(destBase, dstPos, UNSAFE.getInt(srcBase, srcPos));
                break;
            case 3:
                UNSAFE.putByte(destBase, dstPos + 2, UNSAFE.getByte(srcBase, srcPos + 2));
            case 2:
                UNSAFE.putShort(destBase, dstPos, UNSAFE.getShort(srcBase, srcPos));
                break;
            case 1:
                UNSAFE.putByte(destBase, dstPos, UNSAFE.getByte(srcBase, srcPos));
                break;
        }
    }

    /**
     * 使用 Unsafe 逐元素拷贝对象数组
     */
    public static void objectArraycopy(Object[] src, int srcPos, Object[] dst, int destPos, int length) {
        if (length == 0) return;

        long srcBase = ARRAY_BASE_OFFSET;
        long dstBase = ARRAY_BASE_OFFSET;
        long scale = ARRAY_INDEX_SCALE;

        // srcPos and destPos are widened to long before being multiplied by scale, so large
        // indices cannot overflow int. With scale 4, index 3 sits 12 bytes past the base offset.
        long srcOff = srcBase + srcPos * scale;
        long dstOff = dstBase + destPos * scale;

        // getReference and putReference make no index or element-type checks. The ranges must
        // therefore fit both arrays, and dst must accept the element types.
        for (int i = 0; i < length; i++) {
            Object obj = UNSAFE.getReference(src, srcOff + i * scale);
            UNSAFE.putReference(dst, dstOff + i * scale, obj);
        }
    }
}

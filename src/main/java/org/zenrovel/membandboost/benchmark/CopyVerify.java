/*
 * Compares a copy's destination with its source byte by byte, for both byte arrays and memory
 * segments. verify reports the first mismatch on standard error and returns false, and
 * verifySilent returns the same boolean without output. findFirstDifference returns the index of
 * the first mismatch, -1 when the ranges match, or -2 for a null argument or a length past either
 * end. Every check starts at index 0 except the offset overload of verify.
 */
package org.zenrovel.membandboost.benchmark;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public final class CopyVerify
{
    private CopyVerify() {}

    public static boolean verify(byte[] src, byte[] dst, int length)
    {
        if (src == null || dst == null)
        {
            System.err.println("❌ 验证失败: src 或 dst 为 null");
            return false;
        }
        // Only the upper bounds are checked; a length of 0 or less skips the loop and returns
        // true.
        if (length > src.length || length > dst.length)
        {
            System.err.println("❌ 验证失败: length 超出数组范围");
            return false;
        }
        for (int i = 0; i < length; i++)
        {
            if (src[i] != dst[i])
            {
                // & 0xFF prints each byte as unsigned, so -1 shows as 0xFF; for src {1,2,3} and
                // dst {1,9,3} this reports position 1, expected 0x02, actual 0x09.
                System.err.printf("❌ 数据损坏: 位置 %d, 期望 0x%02X, 实际 0x%02X%n",
                    i, src[i] & 0xFF, dst[i] & 0xFF);
                return false;
            }
        }
        return true;
    }

    public static boolean verifySilent(byte[] src, byte[] dst, int length)
    {
        if (src == null || dst == null)
        {
            return false;
        }
        if (length > src.length || length > dst.length)
        {
            return false;
        }
        for (int i = 0; i < length; i++)
        {
            if (src[i] != dst[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns long even for arrays so that it matches the segment overload; the arrays in the
     * example above give 1.
     */
    public static long findFirstDifference(byte[] src, byte[] dst, int length)
    {
        if (src == null || dst == null)
        {
            return -2;
        }
        if (length > src.length || length > dst.length)
        {
            return -2;
        }
        for (int i = 0; i < length; i++)
        {
            if (src[i] != dst[i])
            {
                return i;
            }
        }
        return -1;
    }

    public static boolean verify(
        MemorySegment src,
        MemorySegment dst,
        long bytes)
    {
        if (src == null || dst == null)
        {
            System.err.println("❌ 验证失败: src 或 dst 为 null");
            return false;
        }
        // Applies the same bounds rule with long sizes; every byte is read through JAVA_BYTE, so
        // heap and native segments compare the same way.
        if (bytes > src.byteSize() || bytes > dst.byteSize())
        {
            System.err.println("❌ 验证失败: bytes 超出 MemorySegment 范围");
            return false;
        }
        for (long i = 0; i < bytes; i++)
        {
            byte srcByte = src.get(ValueLayout.JAVA_BYTE, i);
            byte dstByte = dst.get(ValueLayout.JAVA_BYTE, i);
            if (srcByte != dstByte)
            {
                System.err.printf("❌ 数据损坏: 位置 %d, 期望 0x%02X, 实际 0x%02X%n",
                    i, srcByte & 0xFF, dstByte & 0xFF);
                return false;
            }
        }
        return true;
    }

    public static boolean verifySilent(
        MemorySegment src,
        MemorySegment dst,
        long bytes)
    {
        if (src == null || dst == null)
        {
            return false;
        }
        if (bytes > src.byteSize() || bytes > dst.byteSize())
        {
            return false;
        }
        for (long i = 0; i < bytes; i++)
        {
            byte srcByte = src.get(ValueLayout.JAVA_BYTE, i);
            byte dstByte = dst.get(ValueLayout.JAVA_BYTE, i);
            if (srcByte != dstByte)
            {
                return false;
            }
        }
        return true;
    }

    public static long findFirstDifference(
        MemorySegment src,
        MemorySegment dst,
        long bytes)
    {
        if (src == null || dst == null)
        {
            return -2;
        }
        if (bytes > src.byteSize() || bytes > dst.byteSize())
        {
            return -2;
        }
        for (long i = 0; i < bytes; i++)
        {
            byte srcByte = src.get(ValueLayout.JAVA_BYTE, i);
            byte dstByte = dst.get(ValueLayout.JAVA_BYTE, i);
            if (srcByte != dstByte)
            {
                return i;
            }
        }
        return -1;
    }

    public static boolean verify(byte[] src, int srcOff, byte[] dst, int dstOff, int length)
    {
        if (src == null || dst == null)
        {
            System.err.println("❌ 验证失败: src 或 dst 为 null");
            return false;
        }
        // Only the upper end of each window is checked; for example, srcOff 10 with length 6 needs
        // a src.length of at least 16.
        if (srcOff + length > src.length || dstOff + length > dst.length)
        {
            System.err.println("❌ 验证失败: 偏移超出数组范围");
            return false;
        }
        for (int i = 0; i < length; i++)
        {
            byte srcByte = src[srcOff + i];
            byte dstByte = dst[dstOff + i];
            if (srcByte != dstByte)
            {
                // The reported position is relative to the offsets, so a mismatch at src[srcOff +
                // 2] is printed as position 2.
                System.err.printf("❌ 数据损坏: 位置 %d, 期望 0x%02X, 实际 0x%02X%n",
                    i, srcByte & 0xFF, dstByte & 0xFF);
                return false;
            }
        }
        return true;
    }
}

/*
 * Allocates primitive arrays without zeroing when the JDK's internal Unsafe can be reached, and
 * reaches into internal foreign-memory classes to read or build heap segments. The static
 * initializer runs once on class load and sets the shared unsafe field. Each allocate method
 * checks that field on every call and falls back to a normal zero-filled new array when it is
 * null. arrayIndexScale maps primitive array classes to their element widths. The segment helpers
 * cast to the JDK's internal segment classes, which java.base does not export by default.
 */
package org.zenrovel.membandboost;

import java.lang.foreign.MemorySegment;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;

import jdk.internal.foreign.AbstractMemorySegmentImpl;
import jdk.internal.foreign.MemorySessionImpl;
import jdk.internal.foreign.SegmentFactories;
import jdk.internal.foreign.Utils;
import jdk.internal.misc.Unsafe;

public class UnsafeWrapper
{
    /**
     * Set only by the static initializer and never reassigned; while it is null, every allocate
     * method below takes the zero-filling fallback and getUnsafe returns null.
     */
    private static Unsafe unsafe;
    static
    {
        // setAccessible throws InaccessibleObjectException when java.base does not open
        // jdk.internal.misc to this code, and the first catch turns that into the printed hint;
        // any other failure, such as a missing class or field, lands in the second catch.
        try
        {
            // 尝试反射获取 Unsafe 实例
            Class<?> unsafeClass = Class.forName("jdk.internal.misc.Unsafe");
            Field f = unsafeClass.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = (Unsafe) f.get(null);
        }
        catch (InaccessibleObjectException e)
        {
            // 模块系统拒绝访问内部 API
            System.err.println("MembandBoost: Unsafe not accessible, falling back to standard Java allocation.");
            System.err.println("To enable Unsafe (for better performance), add JVM args:");
            System.err.println("  --add-opens java.base/jdk.internal.misc=ALL-UNNAMED");
            System.err.println("  --add-exports java.base/jdk.internal.misc=ALL-UNNAMED");
            // unsafe 保持为 null，所有分配走 new xxx[] 方式
        }
        catch (Exception e)
        {
            // 其他异常（如 SecurityManager 拒绝访问）
            e.printStackTrace();
            // unsafe 保持为 null
        }
    }

    public static byte[] allocateUninitializedByteArray(int capacity)
    {
        // On the Unsafe path the returned array holds whatever the memory contained, so callers
        // must write every element before reading it; only the fallback guarantees zeros, and
        // which path runs depends on the JVM flags.
        if (unsafe != null)
        {
            return (byte[]) unsafe.allocateUninitializedArray(byte.class, capacity);
        }
        return new byte[capacity]; // 降级方案：零初始化
    }

    /**
     * The same check-then-allocate pattern repeats for each remaining primitive type, reading the
     * shared field once per call.
     */
    public static boolean[] allocateUninitializedBooleanArray(int capacity)
    {
        if (unsafe != null)
        {
            return (boolean[]) unsafe.allocateUninitializedArray(boolean.class, capacity);
        }
        return new boolean[capacity];
    }

    public static short[] allocateUninitializedShortArray(int capacity)
    {
        if (unsafe != null)
        {
            return (short[]) unsafe.allocateUninitializedArray(short.class, capacity);
        }
        return new short[capacity];
    }

    public static char[] allocateUninitializedCharArray(int capacity)
    {
        if (unsafe != null)
        {
            return (char[]) unsafe.allocateUninitializedArray(char.class, capacity);
        }
        return new char[capacity];
    }

    public static int[] allocateUninitializedIntArray(int capacity)
    {
        if (unsafe != null)
        {
            return (int[]) unsafe.allocateUninitializedArray(int.class, capacity);
        }
        return new int[capacity];
    }

    public static float[] allocateUninitializedFloatArray(int capacity)
    {
        if (unsafe != null)
        {
            return (float[]) unsafe.allocateUninitializedArray(float.class, capacity);
        }
        return new float[capacity];
    }

    public static long[] allocateUninitializedLongArray(int capacity)
    {
        if (unsafe != null)
        {
            return (long[]) unsafe.allocateUninitializedArray(long.class, capacity);
        }
        return new long[capacity];
    }

    public static double[] allocateUninitializedDoubleArray(int capacity)
    {
        if (unsafe != null)
        {
            return (double[]) unsafe.allocateUninitializedArray(double.class, capacity);
        }
        return new double[capacity];
    }

    /**
     * Compares class objects rather than asking Unsafe, so it also works when unsafe is null; for
     * example int[].class gives 4. Object arrays, multidimensional arrays and non-array classes
     * get -1, which is not a valid width.
     */
    public static int arrayIndexScale(Class<?> arrayClass)
    {
        if (arrayClass == byte[].class || arrayClass == boolean[].class)
        {
            return 1;
        }
        else if (arrayClass == short[].class || arrayClass == char[].class)
        {
            return 2;
        }
        else if (arrayClass == int[].class || arrayClass == float[].class)
        {
            return 4;
        }
        else if (arrayClass == long[].class || arrayClass == double[].class)
        {
            return 8;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Returns null when the initializer could not obtain the instance, so callers need their own
     * null check.
     */
    public static Unsafe getUnsafe()
    {
        return unsafe;
    }

    /**
     * Both accessors cast to the JDK's internal implementation class, so a MemorySegment of any
     * other class throws ClassCastException; they return the base object and offset pair that
     * Unsafe's object-plus-offset accessors take.
     */
    public static long getSegmentOffset(MemorySegment seg)
    {
        return ((AbstractMemorySegmentImpl) seg).unsafeGetOffset();
    }

    public static Object getSegmentBase(MemorySegment seg)
    {
        return ((AbstractMemorySegmentImpl) seg).unsafeGetBase();
    }

    /**
     * length counts bytes, not elements. The offset always uses the byte-array base, whatever the
     * type of arr. The segment's kind follows the array's type, because a heap segment casts its
     * base to that type; boolean[] has no segment kind.
     */
    public static MemorySegment unknownHeapSegment(Object arr, int length)
    {
        // The length is in bytes, so an int[4] needs a length of 16 to cover the whole array; the
        // session comes from createHeap(arr), as for other heap segments.
        long base = Utils.BaseAndScale.BYTE.base();
        MemorySessionImpl scope = MemorySessionImpl.createHeap(arr);
        // byte[], boolean[] and any non-array object take the default branch, so the same base and
        // byte-length rule applies to them.
        return switch (arr)
        {
            case short[] a -> SegmentFactories.arrayOfShortSegment(arr, base, length, false, scope);
            case char[] a -> SegmentFactories.arrayOfCharSegment(arr, base, length, false, scope);
            case int[] a -> SegmentFactories.arrayOfIntSegment(arr, base, length, false, scope);
            case float[] a -> SegmentFactories.arrayOfFloatSegment(arr, base, length, false, scope);
            case long[] a -> SegmentFactories.arrayOfLongSegment(arr, base, length, false, scope);
            case double[] a -> SegmentFactories.arrayOfDoubleSegment(arr, base, length, false, scope);
            default -> SegmentFactories.arrayOfByteSegment(arr, base, length, false, scope);
        };
    }
}

/*
 * Provides copy and allocation helpers. arraycopy sends byte[] and ByteBuffer pairs to native
 * routines from the fastcopy library when it loaded, and splits other large copies across a shared
 * thread pool. switchArraycopy unrolls short byte copies, copyMemory hands Unsafe-style offsets to
 * a native copy, and the allocate methods get uninitialized primitive arrays through the
 * JDK-internal Unsafe. The two static initializers run in textual order: the first records in
 * loadSuccess whether the library loaded, and the second fills usf. arraycopy takes a native path
 * only when loadSuccess is true, and each allocator falls back to a zero-filled array when usf is
 * null.
 */
package org.zenrovel.acclerate;

import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jdk.internal.misc.Unsafe;

import org.zenrovel.io.Task;

public class FastLib {
    private static boolean loaded = false;
    /**
     * Set only after System.loadLibrary returns; it stays false when loading throws
     * UnsatisfiedLinkError, which sends arraycopy to its pure-Java branches.
     */
    private static boolean loadSuccess = false;

    static {
        loaded = true;
        try {
            System.loadLibrary("fastcopy");
            System.out.println("FastLib loaded!");
            loadSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Declared before exc because static fields initialize in textual order, so the pool is built
     * with 4 threads.
     */
    private static int cores = 4;
    /**
     * Four fixed workers are shared by every parallel arraycopy call; cores also sets how many
     * chunks a copy is split into. They are daemons, so they never keep the JVM alive.
     */
    private static ExecutorService exc = Executors.newFixedThreadPool(cores, Thread.ofPlatform().daemon().factory());
    private static jdk.internal.misc.Unsafe usf;
    private static Method meth;

    /**
     * Reads the private static theUnsafe field by reflection; the catch blocks only print. A
     * failure before the field is read leaves usf null, so each allocator falls back to plain new.
     */
    private static void init(){
        try {
            Class<?> unsafeClass = Class.forName("jdk.internal.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            usf = (Unsafe) field.get(null);
            meth = unsafeClass.getMethod("allocateUninitializedArray", Class.class, int.class);
        } catch (InaccessibleObjectException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        init();
    }
   
    /**
     * byte[] and ByteBuffer pairs go to the native library, when it loaded, and return early; without
     * it, pairs with a ByteBuffer use the buffer's absolute get and put. Every other type pair falls
     * through to System.arraycopy, whole or split; a copy within one array is never split, because
     * its chunks could overlap.
     */
    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        if (src instanceof byte[]) {
            // When both are byte[] but the library is missing, neither inner branch matches and
            // control falls through to the generic path below.
            if (loadSuccess && dest instanceof byte[]) {
                arrayToArraycopy((byte[]) src, srcPos, (byte[]) dest, destPos, length);
                return;
            } else if (dest instanceof ByteBuffer) {
                // The absolute put(int, byte[], int, int) fallback leaves dest's position
                // unchanged.
                if (loadSuccess) arrayToBuffercopy((byte[]) src, srcPos, (ByteBuffer) dest, destPos, length);
                else ((ByteBuffer) dest).put(destPos, (byte[]) src, srcPos, length);
                return;
            }
        } else if (src instanceof ByteBuffer) {
            if (dest instanceof byte[]) {
                if (loadSuccess) bufferToArraycopy((ByteBuffer) src, srcPos, (byte[]) dest, destPos, length);
                else ((ByteBuffer) src).get(srcPos, (byte[]) dest, destPos, length);
                return;
            } else if (dest instanceof ByteBuffer) {
                if (loadSuccess) bufferToBuffercopy((ByteBuffer) src, srcPos, (ByteBuffer) dest, destPos, length);
                else ((ByteBuffer) dest).put(destPos, (ByteBuffer) src, srcPos, length);
                return;
            }
        }
        // Example with length 10003 and cores 4: count is 2500 and mod is 3, so the workers copy
        // offsets 0–2499, 2500–4999, 5000–7499 and 7500–9999, and this thread copies the last 3
        // from srcPos+10000. When src == dest, the copy stays one System.arraycopy call.
        if(length>=2000&&src!=dest){//并行化拷贝，小数组直接使用 System.arraycopy
int count=length/cores;
int mod=length%cores;
Task[] tsk=new Task[cores];
for(int i=0;i<cores;i++) { final int j=i;
    // j is a final copy of i, so each anonymous Task captures its own chunk number.
    Task t=new Task(){ @Override protected void runTask() { System.arraycopy(src,srcPos+count*j,dest,destPos+count*j,count); }
    };exc.execute(t);
tsk[i]=t;}
// The remainder is copied on the calling thread while the workers run; mod can be 0, which
// System.arraycopy accepts.
System.arraycopy(src,srcPos+count*cores,dest,destPos+count*cores,mod);
    for(int i=0;i<tsk.length;i++) tsk[i].waitfortask();
        }else System.arraycopy(src,srcPos,dest,destPos,length);
    }

    /**
     * Lengths 1 to 9 enter at their own case and fall through down to case 1, copying the highest
     * offset first; length 3, for example, copies offsets 2, 1 and 0, then returns. Every other
     * length, negative ones included, goes to System.arraycopy, which throws
     * IndexOutOfBoundsException for a negative length.
     */
    public static void switchArraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        switch (length) {
            case 0:
                return;
            case 9:
                dest[destPos + 8] = src[srcPos + 8];
            case 8:
                dest[destPos + 7] = src[srcPos + 7];
            case 7:
                dest[destPos + 6] = src[srcPos + 6];
            case 6:
                dest[destPos + 5] = src[srcPos + 5];
            case 5:
                dest[destPos + 4] = src[srcPos + 4];
            case 4:
                dest[destPos + 3] = src[srcPos + 3];
            case 3:
                dest[destPos + 2] = src[srcPos + 2];
            case 2:
                dest[destPos + 1] = src[srcPos + 1];
            case 1:
                dest[destPos] = src[srcPos];
                return;
            default:
                System.arraycopy(src, srcPos, dest, destPos, length);
                return;

        }
    }


    /**
     * Reached only through arraycopy once loadSuccess is true, with the same position and length
     * arguments it received.
     */
    private static native void arrayToArraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length);

    private static native void bufferToBuffercopy(ByteBuffer src, int srcPos, ByteBuffer dest, int destPos, int length);

    private static native void arrayToBuffercopy(byte[] src, int srcPos, ByteBuffer dest, int destPos, int length);

    private static native void bufferToArraycopy(ByteBuffer src, int srcPos, byte[] dest, int destPos, int length);


    /**
     * Offsets arrive in Unsafe form (array base offset plus index). Subtracting the base offset
     * turns them into array-relative byte offsets before the native call, which receives the same
     * bases. Errors are printed, then rethrown.
     */
    public static void copyMemory(Object srcBase, long srcOffset, Object destBase, long destOffset, long bytes) {
        try {
            // A null base skips the subtraction, so its offset passes to copyMemory0 unchanged.
            if (srcBase != null) srcOffset -= Unsafe.getUnsafe().arrayBaseOffset(srcBase.getClass());
            if (destBase != null) destOffset -= Unsafe.getUnsafe().arrayBaseOffset(destBase.getClass());
            copyMemory0(srcBase, srcOffset, destBase, destOffset, bytes);
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    private static native void copyMemory0(Object srcBase, long srcOffset, Object destBase, long destOffset, long bytes);

    /**
     * When usf is set, the array holds whatever memory was there, so callers must write every
     * element before reading it; the fallback array is zero-filled.
     */
    public static byte[] allocateUninitializedByteArray(int capacity) {
        return usf != null ? (byte[]) usf.allocateUninitializedArray(byte.class,capacity) : new byte[capacity];
    }
    public static boolean[] allocateUninitializedBooleanArray(int capacity) {
        return usf != null ? (boolean[]) usf.allocateUninitializedArray(boolean.class,capacity) : new boolean[capacity];
    }
    public static short[] allocateUninitializedShortArray(int capacity) {
        return usf != null ? (short[]) usf.allocateUninitializedArray(short.class,capacity) : new short[capacity];
    }
    public static char[] allocateUninitializedCharArray(int capacity) {
        return usf != null ? (char[]) usf.allocateUninitializedArray(char.class,capacity) : new char[capacity];
    }
    public static int[] allocateUninitializedIntArray(int capacity) {
        return usf != null ? (int[]) usf.allocateUninitializedArray(int.class,capacity) : new int[capacity];
    }
    public static float[] allocateUninitializedFloatArray(int capacity) {
        return usf != null ? (float[]) usf.allocateUninitializedArray(float.class,capacity) : new float[capacity];
    }
    public static long[] allocateUninitializedLongArray(int capacity) {
        return usf != null ? (long[]) usf.allocateUninitializedArray(long.class,capacity) : new long[capacity];
    }
    public static double[] allocateUninitializedDoubleArray(int capacity) {
        return usf != null ? (double[]) usf.allocateUninitializedArray(double.class,capacity) : new double[capacity];
    }
}

/*
 * Copies segment bytes with the incubating Vector API at the platform's preferred byte vector
 * width, then finishes with unaligned longs and single bytes. The static initialiser probes for
 * the module and fixes the width, shift and mask once. If the module is missing or the preferred
 * width is under 16 bytes, getInstance returns null and a hint goes to standard error.
 */
package org.zenrovel.membandboost.copy;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;

import jdk.incubator.vector.ByteVector;
import jdk.incubator.vector.VectorSpecies;

public final class JavaVectorCopyDriver implements MemoryCopyDriver {

    private static final JavaVectorCopyDriver INSTANCE;
    private static final VectorSpecies<Byte> SPECIES;
    private static final int VECTOR_SIZE;
    private static final int VECTOR_SHIFT;
    private static final int VECTOR_MASK;
    private static final ByteOrder NATIVE_ORDER = ByteOrder.nativeOrder();

    static {
        JavaVectorCopyDriver instance = null;
        VectorSpecies<Byte> species = null;
        int vectorSize = 0;
        int vectorShift = 0;
        int vectorMask = 0;
        try {
            Class.forName("jdk.incubator.vector.ByteVector");
            species = ByteVector.SPECIES_PREFERRED;
            // The shift and mask treat the width as a power of two. A 32-byte species gives a
            // shift of 5 and a mask of 31.
            if (species != null && species.vectorByteSize() >= 16) {
                vectorSize = species.vectorByteSize();
                vectorShift = Integer.numberOfTrailingZeros(vectorSize);
                vectorMask = vectorSize - 1;
                instance = new JavaVectorCopyDriver();
            }
        } catch (NoClassDefFoundError | Exception e) {
            // silently fail - VectorAPI module not available
        }
        INSTANCE = instance;
        SPECIES = species;
        VECTOR_SIZE = vectorSize;
        VECTOR_SHIFT = vectorShift;
        VECTOR_MASK = vectorMask;

        // Report once if VectorAPI is missing
        if (INSTANCE == null) {
            // This hint is printed both when the module is absent and when the preferred species
            // is narrower than 16 bytes.
            System.err.println("MembandBoost: VectorAPI not accessible, falling back to non-vectorized copy.");
            System.err.println("To enable VectorAPI (for better performance), add JVM args:");
            System.err.println("  --enable-preview --add-modules jdk.incubator.vector");
        }
    }

    private JavaVectorCopyDriver() {
    }

    public static JavaVectorCopyDriver getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "JavaVectorCopyDriver";
    }

    @Override
    public void copy(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes) {
        if (bytes == 0) return;

        // For 77 bytes with 32-byte vectors, vectorCount is 2 and remaining is 13. The loops below
        // split those 13 into one long and five single bytes.
        long vectorCount = bytes >> VECTOR_SHIFT;
        long remaining = bytes & VECTOR_MASK;

        long srcPos = srcoff;
        long dstPos = dstoff;

        // 向量拷贝部分（偏移无需对齐）
        for (long i = 0; i < vectorCount; i++) {
            var vector = ByteVector.fromMemorySegment(SPECIES, src, srcPos, NATIVE_ORDER);
            vector.intoMemorySegment(dst, dstPos, NATIVE_ORDER);
            srcPos += VECTOR_SIZE;
            dstPos += VECTOR_SIZE;
        }

        // 剩余按 8 字节拷贝
        long longCount = remaining >> 3;
        long byteRemaining = remaining & 7;

        for (long i = 0; i < longCount; i++) {
            long value = src.get(ValueLayout.JAVA_LONG_UNALIGNED, srcPos);
            dst.set(ValueLayout.JAVA_LONG_UNALIGNED, dstPos, value);
            srcPos += 8;
            dstPos += 8;
        }

        // 剩余字节
        for (long i = 0; i < byteRemaining; i++) {
            byte b = src.get(ValueLayout.JAVA_BYTE, srcPos + i);
            dst.set(ValueLayout.JAVA_BYTE, dstPos + i, b);
        }
    }
}

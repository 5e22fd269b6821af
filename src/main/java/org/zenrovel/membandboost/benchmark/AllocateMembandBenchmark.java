/*
 * Builds bandwidth testers that time the allocation of a fixed-size buffer, comparing direct and
 * heap ByteBuffers with MembandBoost's uninitialized heap buffer. Each result is stored in the
 * volatile field so every allocation has an observable effect.
 */
package org.zenrovel.membandboost.benchmark;

import java.nio.ByteBuffer;

import org.zenrovel.membandboost.MembandBoost;

public class AllocateMembandBenchmark
{
    public static volatile Object blackhole;

    public static BandwidthTester testDirectBufferAllocate(long size, long testTime)
    {
        // The allocators take an int, so sizes over Integer.MAX_VALUE yield null instead of a
        // tester and callers must skip null results; (int) (long) s unboxes the Long the tester
        // passes back, which always equals size.
        if (size > Integer.MAX_VALUE)
        {
            return null;
        }
        return new BandwidthTester(
            "ByteBuffer.allocateDirect",
            s ->
            {
                blackhole = ByteBuffer.allocateDirect((int) (long) s);
            }
            , size, testTime);
    }

    public static BandwidthTester testHeapBufferAllocate(long size, long testTime)
    {
        if (size > Integer.MAX_VALUE)
        {
            return null;
        }
        return new BandwidthTester(
            "ByteBuffer.allocate",
            s -> blackhole = ByteBuffer.allocate((int) (long) s)
            , size, testTime);
    }

    public static BandwidthTester testHeapBufferAllocatorAllocate(long size, long testTime)
    {
        if (size > Integer.MAX_VALUE)
        {
            return null;
        }
        return new BandwidthTester(
            "allocateUninitializedHeapBuffer",
            s -> blackhole = MembandBoost.allocateUninitializedHeapBuffer((int) (long) s)
            , size, testTime);
    }
}

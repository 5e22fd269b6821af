/*
 * Runs the listed copy drivers, Java and native, through MembandBoost.copy on heap segments and
 * compares the result with System.arraycopy. A PrefetchCopyDriver wrapping the default Java driver
 * is checked with a length of several blocks plus a tail.
 */
package org.zenrovel.membandboost.copy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.foreign.MemorySegment;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.zenrovel.membandboost.MembandBoost;

class CopyDriverTest {

    static Stream<MemoryCopyDriver> drivers() {
        return Stream.of(JavaDefaultCopyDriver.getInstance(), JavaUnsafeCopyDriver.getInstance(),
                JavaVectorCopyDriver.getInstance(), JavaSegmentCopyDriver.getInstance(),
                WindowsX64CopyDriver.getInstance(), UniverseFastestCopyDriver.getInstance(),
                UniverseFastestCopyDriverAVX.getInstance(), UniverseFastestCopyDriverSSE2.getInstance());
    }

    /**
     * 45 bytes: whole 16- or 32-byte blocks, then an odd tail of 13.
     */
    @ParameterizedTest
    @MethodSource("drivers")
    void copiesExactlyTheRangeWithAnOddTail(MemoryCopyDriver driver) {
        // getInstance must give a driver for every listed class, the native ones included.
        assertNotNull(driver);
        assertCopiesRange(driver, 45);
    }

    @Test
    void prefetchDriverCopiesSeveralBlocksAndATail() {
        // 5 × 64 + 13 = 333 bytes: five whole blocks of the 64 given to the wrapper, then a
        // 13-byte tail.
        assertCopiesRange(new PrefetchCopyDriver(JavaDefaultCopyDriver.getInstance(), 2, 64), 5 * 64 + 13);
    }

    /**
     * Copies len bytes from offset 3 of a pattern to offset 7 of a zeroed array and checks every
     * byte of the destination.
     */
    static void assertCopiesRange(MemoryCopyDriver driver, int len) {
        byte[] src = new byte[len + 20];
        for (int i = 0; i < src.length; i++) {
            src[i] = (byte) (i + 1);
        }
        byte[] dst = new byte[len + 20];
        // Source offset 3 and destination offset 7 differ, so the driver cannot rely on both sides
        // having the same alignment.
        MembandBoost.copy(MemorySegment.ofArray(src), 3, MemorySegment.ofArray(dst), 7, len, driver);
        byte[] expected = new byte[dst.length];
        // Both arrays are len + 20 long, so the untouched bytes on either side of the range must
        // stay zero in dst.
        System.arraycopy(src, 3, expected, 7, len);
        assertArrayEquals(expected, dst, driver.getName());
    }
}

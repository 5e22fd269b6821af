/*
 * Checks CodePerformanceTester's calibration and one timed run. calibrate stores an empty-loop
 * time in the private static field EmptyTimeCalibrate, which is read here through reflection. A
 * tester given a 20 ms test time must run its code more than once and for at least that long.
 */
package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CodePerformanceTesterTest {

    @Test
    void runsForItsTestTimeAndGivesRatesAfterCalibration() throws Exception {
        Field emptyTime = CodePerformanceTester.class.getDeclaredField("EmptyTimeCalibrate");
        emptyTime.setAccessible(true);
        CodePerformanceTester.calibrate();
        long first = emptyTime.getLong(null);
        // a second calibration measures the empty loop afresh, not what the first left over
        CodePerformanceTester.calibrate();
        // The bound is half the first value, so ordinary timing noise between the two runs does
        // not fail the test.
        assertTrue(emptyTime.getLong(null) > first / 2, first + " then " + emptyTime.getLong(null));
        byte[] buffer = new byte[4096];
        CodePerformanceTester tester = new CodePerformanceTester("fill", () -> Arrays.fill(buffer, (byte) 1), 20_000_000L);
        long start = System.nanoTime();
        tester.run();
        assertTrue(System.nanoTime() - start >= 20_000_000L);
        assertTrue(tester.getRunCounter() > 1);
        assertTrue(tester.getTimePerRun() > 0);
        assertTrue(tester.getRunSpeedPerSecond() > 0);
    }
}

package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CodePerformanceTesterTest {

    @Test
    void runsForItsTestTimeAndGivesRatesAfterCalibration() {
        CodePerformanceTester.calibrate();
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

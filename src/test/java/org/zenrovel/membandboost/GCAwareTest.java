/*
 * Checks that GCAware, once touched, prints a line containing "end of" to System.out after a
 * collection requested through System.gc.
 */
package org.zenrovel.membandboost;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class GCAwareTest {

    @Test
    void printsTheActionOfAGarbageCollection() throws InterruptedException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            GCAware.isGCRunning();
            System.gc();
            // The line may appear after System.gc returns, so the captured output is polled every
            // 10 ms for up to 5 seconds.
            long deadline = System.nanoTime() + 5_000_000_000L;
            while (!printed.toString().contains("end of") && System.nanoTime() < deadline) {
                Thread.sleep(10);
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("end of"), printed.toString());
    }
}

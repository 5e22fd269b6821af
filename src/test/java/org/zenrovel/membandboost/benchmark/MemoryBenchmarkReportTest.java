/*
 * Checks MemoryBenchmarkReport built from testers and a list of sizes. Each size row names the
 * tester with the higher bandwidth as its winner and counts wins per tester name. The report
 * renders as a text table with the winner's cell starred, and as CSV with a bandwidth and a time
 * column per tester and a final Winner column. A tester that never ran leaves its rows without a
 * winner, shown as N/A.
 */
package org.zenrovel.membandboost.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

class MemoryBenchmarkReportTest
{
    private static final long SHORT_TIME = 20_000_000L;

    @Test
    void theFasterTesterWinsItsRowAndShowsInTheTableAndCsv()
    {
        byte[] buffer = new byte[4096];
        BandwidthTester fast = new BandwidthTester("fast", s -> Arrays.fill(buffer, (byte) 1), 4096, SHORT_TIME);
        // Parking 1 ms per call keeps the slow tester well below the fast one, which only fills 4
        // KB per call.
        BandwidthTester slow = new BandwidthTester("slow", s -> LockSupport.parkNanos(1_000_000), 4096, SHORT_TIME);
        slow.run();
        fast.run();

        MemoryBenchmarkReport<BandwidthTester> report = new MemoryBenchmarkReport<>(List.of(slow, fast), List.of(4096L), "TEST");
        assertSame(fast, report.getWinnerForSize(4096));
        assertEquals(1, report.getWinCount().get("fast"));
        assertEquals(0, report.getWinCount().get("slow"));

        String table = report.toString();
        assertTrue(table.contains("| slow ") && table.contains("| fast "), table);
        // Splitting the 4.0 KB row on | gives the size, then one cell per tester in report order,
        // then the winner.
        String[] cells = table.lines().filter(l -> l.startsWith("4.0 KB")).findFirst().orElseThrow().split("\\|");
        assertTrue(cells[1].contains("/s") && !cells[1].contains("⭐") && cells[2].contains("⭐"), table);
        assertEquals("fast", cells[3].trim());
        String[] csv = report.toCSV().split("\n");
        assertEquals("Size (Bytes),slow (B/s),slow (ns),fast (B/s),fast (ns),Winner", csv[0]);
        assertTrue(csv[1].startsWith("4096,") && csv[1].endsWith(",fast"), csv[1]);
        // Size, two columns per tester, then the winner: 1 + 2 × 2 + 1 = 6 fields.
        assertEquals(6, csv[1].split(",").length);
    }

    @Test
    void aRowWithoutARunTesterHasNoWinner()
    {
        BandwidthTester notRun = new BandwidthTester("idle", s -> {}, 64, SHORT_TIME);
        MemoryBenchmarkReport<BandwidthTester> report = new MemoryBenchmarkReport<>(List.of(notRun), List.of(64L, 128L), "TEST");
        for (MemoryBenchmarkReport.ReportRow<BandwidthTester> row : report.getRows())
        {
            assertNull(row.winner);
            assertEquals("N/A", row.winnerName);
        }
        assertEquals("Size (Bytes),idle (B/s),idle (ns),Winner\n64,N/A,N/A,N/A\n128,N/A,N/A,N/A\n", report.toCSV());
    }
}

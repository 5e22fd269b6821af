/*
 * Checks how MixedMemoryCopyDriver picks a driver by the bit length of the byte count, from a
 * table of 64 slots numbered 0 to 63. The table is built either from an array or from benchmark
 * report rows. Stub drivers copy nothing and only write their name into the shared builder used,
 * which driverFor reads after each call. Slots without a winning row take the driver of the
 * nearest slot that has one.
 */
package org.zenrovel.membandboost.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.MemorySegment;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zenrovel.membandboost.benchmark.CopyDriverBandwidthTester;
import org.zenrovel.membandboost.benchmark.MemoryBenchmarkReport.ReportRow;

class MixedMemoryCopyDriverTest {

    /**
     * Remembers the name of the last driver that copied.
     */
    private static final StringBuilder used = new StringBuilder();

    private static MemoryCopyDriver named(String name) {
        return new MemoryCopyDriver() {
            @Override
            public void copy(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes) {
                // Cleared first, so the builder holds only the name of the last driver called.
                used.setLength(0);
                used.append(name);
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    private static String driverFor(MemoryCopyDriver mixed, long bytes) {
        // The segments are null because the stubs never read them, so only the choice of driver is
        // exercised.
        mixed.copy(null, 0, null, 0, bytes);
        return used.toString();
    }

    @Test
    void picksTheSlotByBitLength() {
        MemoryCopyDriver[] drivers = new MemoryCopyDriver[64];
        for (int i = 0; i < 64; i++) {
            drivers[i] = named("D" + i);
        }
        MixedMemoryCopyDriver mixed = new MixedMemoryCopyDriver(drivers);
        assertEquals("D0", driverFor(mixed, 0));
        assertEquals("D1", driverFor(mixed, 1));
        // 4095 needs 12 bits and 4096 needs 13, so the slot changes at each power of two.
        assertEquals("D12", driverFor(mixed, 4095));
        assertEquals("D13", driverFor(mixed, 4096));
        assertEquals("D63", driverFor(mixed, Long.MAX_VALUE));
        // The array must hold one driver per slot, 64 in all.
        assertThrows(IllegalArgumentException.class, () -> new MixedMemoryCopyDriver(new MemoryCopyDriver[63]));
    }

    @Test
    void fillsEmptySlotsFromTheNearestWinner() {
        MemoryCopyDriver a = named("A");
        MemoryCopyDriver b = named("B");
        List<ReportRow<CopyDriverBandwidthTester>> rows = new ArrayList<>();
        rows.add(new ReportRow<>(1, Map.of(), new CopyDriverBandwidthTester(a, 1, 1)));      // slot 1
        rows.add(new ReportRow<>(16, Map.of(), null));                                        // slot 5
        rows.add(new ReportRow<>(512, Map.of(), new CopyDriverBandwidthTester(b, 512, 1)));  // slot 10
        MixedMemoryCopyDriver mixed = new MixedMemoryCopyDriver(rows);

        assertEquals("A", driverFor(mixed, 0));
        assertEquals("A", driverFor(mixed, 16));   // slot 5: 4 from A, 5 from B
        assertEquals("B", driverFor(mixed, 32));   // slot 6: 5 from A, 4 from B
        assertEquals("B", driverFor(mixed, 1L << 40));
        String table = mixed.toString();
        // The table groups the slots each driver serves: 0 to 5 for A and 6 to 63 for B.
        assertTrue(table.contains("MAP TABLE") && table.contains(" 0-5 ") && table.contains(" 6-63 "), table);
    }
}

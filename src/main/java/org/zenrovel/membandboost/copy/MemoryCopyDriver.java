/*
 * Defines the copy contract and name shared by every copy driver; getDriverName reports a null
 * driver as DEFAULT.
 */
package org.zenrovel.membandboost.copy;

import java.lang.foreign.MemorySegment;

public interface MemoryCopyDriver {

    void copy(MemorySegment src, long srcoff, MemorySegment dst, long dstoff, long bytes);

    String getName();

    static String getDriverName(MemoryCopyDriver driver) {
        return driver == null ? "DEFAULT" : driver.getName();
    }
}

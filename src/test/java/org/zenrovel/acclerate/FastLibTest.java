package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FastLibTest {

    @Test
    void intArrayOf2000OrMoreIsCopiedByTheTaskWorkers() {
        int[] src = new int[3000];
        for (int i = 0; i < src.length; i++) {
            src[i] = i + 1;
        }
        int[] dst = new int[2010];
        // 2003 elements: four worker chunks of 500 and a tail of 3 on the caller
        FastLib.arraycopy(src, 500, dst, 5, 2003);
        assertArrayEquals(Arrays.copyOfRange(src, 500, 2503), Arrays.copyOfRange(dst, 5, 2008));
        assertEquals(0, dst[4]);
        assertEquals(0, dst[2008]);
    }
}

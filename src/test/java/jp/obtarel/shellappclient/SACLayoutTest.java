/*
 * Checks that SACLayout.getPix turns 80 into 60 at width 480 and into 61 at width 481, and that a
 * String value works too.
 */
package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SACLayoutTest {
    @Test
    public void getPixScalesDesignUnitsToTheScreenWidthRoundingUp() {
        assertEquals(60, SACLayout.getPix(80, 480));
        assertEquals(61, SACLayout.getPix(80, 481));
        assertEquals(61, SACLayout.getPix("80", 481));
    }
}

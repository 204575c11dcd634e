/*
 * Checks WheelMath's angles: for every item count and target, targetRotation from several start
 * angles lands where winnerAt names the target after at least the requested number of full turns.
 */
package com.dallanix.roulette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The wheel's angles: where a spin lands, who is under the pointer, ticks passed. */
public class WheelMathTest {
    @Test
    public void targetRotationLandsOnTheTargetAfterTheTurns() {
        for (int n = WheelMath.MIN_ITEMS; n <= WheelMath.MAX_ITEMS; n++) {
            for (int t = 0; t < n; t++) {
                for (double cur : new double[] {0, 10, -400.5, 725, 3599.9}) {
                    double r = WheelMath.targetRotation(cur, t, n, 4);
                    assertEquals(t, WheelMath.winnerAt(r, n));
                    assertTrue(r - cur >= 4 * 360);
                }
            }
        }
        // From 10 with 4 items and 3 turns, item 1 lands at 1305, which is 3 full turns of 360
        // plus 225.
        assertEquals(1305, WheelMath.targetRotation(10, 1, 4, 3), 1e-9);
    }

    @Test
    public void winnerAtAndBoundariesWrap() {
        // Small turns either side of zero give 0 for -30 and 3 for 30 with 4 items.
        assertEquals(0, WheelMath.winnerAt(-30, 4));
        assertEquals(3, WheelMath.winnerAt(30, 4));
        assertEquals(1, WheelMath.winnerAt(360 * 7 + 225, 4));
        // Turning from 10 to 1305 with 4 items passes 14 boundaries, while 10 to 80 passes none.
        assertEquals(14, WheelMath.boundariesBetween(10, 1305, 4));
        assertEquals(0, WheelMath.boundariesBetween(10, 80, 4));
        assertEquals(2, WheelMath.clampItems(1));
        assertEquals(12, WheelMath.clampItems(13));
    }
}

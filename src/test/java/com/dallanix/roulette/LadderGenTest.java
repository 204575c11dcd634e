/*
 * Checks LadderGen's rules through its static methods alone. For every width from MIN_PEOPLE to
 * MAX_PEOPLE and fifty seeds, a generated grid must have ROWS rows of people-1 rung slots, no two
 * rungs side by side, at least two rungs in all, and a lane mapping from solve that is a shuffle
 * but not the identity. pathPoints is checked against walk, and the saved row form is checked by a
 * toRows/fromRows round trip and by inputs that fromRows must reject.
 */
package com.dallanix.roulette;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The ladder's rules: generated grids, tracing, and the saved row form. */
public class LadderGenTest {
    @Test
    public void generateGivesValidNonIdentityLaddersForEveryWidth() {
        for (int people = LadderGen.MIN_PEOPLE; people <= LadderGen.MAX_PEOPLE; people++) {
            for (long seed = 0; seed < 50; seed++) {
                boolean[][] g = LadderGen.generate(people, seed);
                assertEquals(LadderGen.ROWS, g.length);
                for (boolean[] row : g) {
                    assertEquals(people - 1, row.length);
                    // Two true slots next to each other would share one post, so a row such as
                    // {true, true} must not appear.
                    for (int c = 0; c + 1 < row.length; c++) assertFalse(row[c] && row[c + 1]);
                }
                assertTrue(LadderGen.totalRungs(g) >= 2);
                int[] m = LadderGen.solve(people, g);
                int[] sorted = m.clone();
                Arrays.sort(sorted);
                boolean identity = true;
                // Matching the sorted copy against 0..people-1 proves that solve gives a
                // permutation; identity stays true only if every lane ends where it began.
                for (int s = 0; s < people; s++) {
                    assertEquals(s, sorted[s]);
                    if (m[s] != s) identity = false;
                }
                assertFalse(identity);
            }
        }
    }

    @Test
    public void pathPointsRunFromAboveToBelowInWalksLane() {
        boolean[][] g = LadderGen.generate(6, 7);
        for (int s = 0; s < 6; s++) {
            List<int[]> pts = LadderGen.pathPoints(6, g, s);
            assertArrayEquals(new int[] {s, -1}, pts.get(0));
            assertArrayEquals(new int[] {LadderGen.walk(6, g, s), LadderGen.ROWS}, pts.get(pts.size() - 1));
            // After the start point, the points come in pairs at the same row one column apart,
            // one pair per rung crossed, so the loop checks pairs (1,2), (3,4) and so on up to the
            // end point.
            for (int i = 1; i + 1 < pts.size(); i += 2) {
                assertEquals(pts.get(i)[1], pts.get(i + 1)[1]);
                assertEquals(1, Math.abs(pts.get(i)[0] - pts.get(i + 1)[0]));
            }
        }
    }

    @Test
    public void rowsRoundTripAndBadRowsAreRejected() {
        boolean[][] g = LadderGen.generate(5, 3);
        assertArrayEquals(g, LadderGen.fromRows(5, LadderGen.toRows(g)));
        // A row is saved as the columns of its rungs in ascending order, so {false, true, false,
        // true} becomes [1, 3].
        assertEquals(Arrays.asList(1, 3), LadderGen.toRows(new boolean[][] {{false, true, false, true}}).get(0));
        // With 5 people the columns run 0..3, so [2,1] out of order, the repeated [0,0], column 4
        // and -1 each make fromRows return null.
        assertNull(LadderGen.fromRows(5, Arrays.asList(Arrays.asList(2, 1))));
        assertNull(LadderGen.fromRows(5, Arrays.asList(Arrays.asList(0, 0))));
        assertNull(LadderGen.fromRows(5, Arrays.asList(Arrays.asList(4))));
        assertNull(LadderGen.fromRows(5, Arrays.asList(Arrays.asList(-1))));
        // An empty list is rejected, and so are 25 rows, while 24 rows are accepted, so 24 is the
        // most that fromRows takes.
        assertNull(LadderGen.fromRows(5, new ArrayList<>()));
        assertNull(LadderGen.fromRows(5, Collections.nCopies(25, Arrays.asList(0))));
        assertEquals(24, LadderGen.fromRows(5, Collections.nCopies(24, Arrays.asList(0))).length);
    }
}

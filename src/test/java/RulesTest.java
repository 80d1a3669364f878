import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** J10 rules: the integer maths behind paths and steering, findMatches' runs and placeItems' limits, on a loaded level. */
public class RulesTest {
    private static Harness game;

    /** One game, played as a user would up to gameplay on level 0 step 0 (the rules below need a loaded level). */
    @BeforeClass
    public static void startGame() {
        game = Harness.start();
        game.toMainMenu();
        game.press(Harness.FIRE);
        game.press(Harness.FIRE);
        game.press(Harness.SOFT_R);
        game.press(Harness.FIRE);
        assertEquals(2, game.state());
    }

    @AfterClass
    public static void stopGame() {
        if (game != null) game.close();
    }

    private static int[][] kinds() { return (int[][]) game.get("cellKinds"); }

    private static int[] ints(String name) { return (int[]) game.get(name); }

    /** Before each match case: both lanes idle, no chain or pending zap, no flashing cells, a line with no match. */
    @Before
    public void quietLine() {
        int[][] kinds = kinds();
        int[][] flash = (int[][]) game.get("cellFlash");
        for (int lane = 0; lane < 2; lane++) {
            for (int i = 0; i < kinds[lane].length; i++) {
                kinds[lane][i] = i % 2 == 0 ? 1 : 3; // 1,3,1,3...: no three of a colour in any 4 cells
                flash[lane][i] = 0;
            }
            ints("laneBusy")[lane] = 0;
            ints("lastCellKind")[lane] = 0;
            ints("pendingSpecial")[lane] = 0;
        }
    }

    /** Puts the kinds at lane 0 from cell 20, runs findMatches once and returns the flagged cells as a string like "20-22". */
    private static String match(int... run) {
        System.arraycopy(run, 0, kinds()[0], 20, run.length);
        game.call("findMatches");
        int[] flash = ((int[][]) game.get("cellFlash"))[0];
        int first = -1, last = -1;
        for (int i = 0; i < flash.length; i++) {
            if (flash[i] > 0) {
                if (first < 0) first = i;
                last = i;
            }
        }
        return first < 0 ? "none" : first + "-" + last;
    }

    /**
     * isqrt(n) is floor(sqrt(n)) over every table range, below 46340 * 46341 (2147441940). From there on the final check
     * result * result > n overflows and 46341 comes back (a known fault; distance and angleBetween never get there).
     */
    @Test
    public void isqrtIsFloorOfSqrt() {
        long[] spots = {0, 1, 2, 3, 4, 15, 16, 17, 255, 256, 1023, 1024, 4095, 4096, 16383, 16384, 65535, 65536, 262143, 262144,
                1048575, 1048576, 4194303, 4194304, 16777215, 16777216, 67108863, 67108864, 268435455, 268435456,
                1073741823, 1073741824, 2147395600L, 2147441936L};
        for (long spot : spots) {
            for (long n = Math.max(0, spot - 3); n <= spot + 3; n++) {
                assertEquals("isqrt(" + n + ")", (int) Math.floor(Math.sqrt(n)), game.call("isqrt", (int) n));
            }
        }
        for (long n = 5; n <= 2147441939L; n = n * 21 / 20 + 7) {
            assertEquals("isqrt(" + n + ")", (int) Math.floor(Math.sqrt(n)), game.call("isqrt", (int) n));
        }
    }

    /** distance is 128 times the pixel distance, floored, for deltas up to 250 px each way. */
    @Test
    public void distanceIs128TimesEuclid() {
        int[][] deltas = {{0, 0}, {1, 0}, {0, -1}, {3, 4}, {-7, 24}, {16, 16}, {100, -1}, {-250, 250}, {17, 200}, {249, -3}};
        for (int[] d : deltas) {
            int expected = (int) Math.floor(128 * Math.sqrt(d[0] * d[0] + d[1] * d[1]));
            assertEquals("distance by " + d[0] + "," + d[1], expected, game.call("distance", 40, 60, 40 + d[0], 60 + d[1]));
        }
    }

    /** angleBetween(p, q) is the bearing from p to q within 1 degree: 0 up, 90 right, 180 down, 270 left. */
    @Test
    public void angleBetweenIsBearing() {
        // 270 px: the avatar jumps that far when a step restarts from the other end of the screen.
        for (int deg = 0; deg < 720; deg += 7) {
            int r = deg < 360 ? 100 : 270;
            int dx = (int) Math.round(r * Math.sin(Math.toRadians(deg)));
            int dy = (int) Math.round(-r * Math.cos(Math.toRadians(deg)));
            double bearing = (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
            int angle = (Integer) game.call("angleBetween", 176, 208, 176 + dx, 208 + dy);
            double error = Math.abs(angle - bearing);
            assertTrue("bearing " + bearing + " gave " + angle, Math.min(error, 360 - error) <= 1);
        }
    }

    /** buildTrack: a walk that fills pathCoords (110 diagonal tiles) stops with room for the closing end point. */
    @Test
    public void longTrackKeepsRoomForEndPoint() {
        int[] trail = ((int[][]) game.get("trailPoints"))[0];
        for (int i = 0; i < 110; i++) System.arraycopy(new int[] {6, 12 * i, 12 * i, 0}, 0, trail, i * 4, 4);
        ints("trailCounts")[0] = 110 * 4;
        game.call("Track.buildTrack", 0);
        int[] coords = ((int[][]) game.get("pathCoords"))[0];
        assertEquals(coords.length, ints("pathSize")[0]);
        assertEquals((game.getInt("probeX") >> 12) * game.getInt("scaleFactor") / 176, coords[coords.length - 2]);
    }

    /** findMatches: three equal colours match, and the run extends over a fourth or fifth equal or wild cell, never a sixth. */
    @Test
    public void runsOfThreeExtendToFiveCells() {
        assertEquals("3 equal", "20-22", match(2, 2, 2));
        quietLine();
        assertEquals("3 equal + blank", "20-23", match(2, 2, 2, 0));
        quietLine();
        assertEquals("6 equal: limit 5", "20-24", match(2, 2, 2, 2, 2, 2));
        assertEquals(1, ints("laneBusy")[0]);
    }

    /** findMatches at the line's end: a run stops at the last live cell, and a line of just three cells still matches. */
    @Test
    public void runsEndAtTheLastLiveCell() {
        int[] counts = ints("cellCounts");
        int saved = counts[0];
        try {
            counts[0] = 24;
            kinds()[0][24] = 2; // left behind by a run of 2s dropped from the tail
            assertEquals("1,2,2,2 closing the line", "21-23", match(1, 2, 2, 2));
            quietLine();
            counts[0] = 3;
            System.arraycopy(new int[] {2, 2, 2}, 0, kinds()[0], 0, 3);
            game.call("findMatches");
            assertEquals(0, ints("runStart")[0]);
            assertEquals(2, ints("runEnd")[0]);
        } finally {
            counts[0] = saved;
        }
    }

    /** findMatches: a 4-cell window with exactly one wild cell (0, 5 or 6) and three equal colours matches; 6 starts a chain. */
    @Test
    public void oneWildCellCompletesFourWindow() {
        for (int wild : new int[] {0, 5, 6}) {
            quietLine();
            assertEquals("2,wild,2,2 with wild " + wild, "20-23", match(2, wild, 2, 2));
            assertEquals("chain colour only for kind 6", wild == 6 ? 2 : 0, ints("lastCellKind")[0]);
        }
    }

    /** findMatches: two colours, or two wild cells in the window, make no match. */
    @Test
    public void twoColoursOrTwoWildsDoNotMatch() {
        assertEquals("2,2,0,4", "none", match(2, 2, 0, 4));
        quietLine();
        assertEquals("2,0,2,0", "none", match(2, 0, 2, 0));
        quietLine();
        assertEquals("2,2,4,2", "none", match(2, 2, 4, 2));
        assertEquals(0, ints("laneBusy")[0]);
    }

    /** placeItems: kinds stay 0-6, kind-0 gaps never exceed 11 (the cap of 12 less one) and equal gapCount, at most one 5/6 cell. */
    @Test
    public void placeItemsLimitsGapsAndSpecials() {
        int[] gapChance = ints("gapChance");
        int saved = gapChance[0];
        try {
            for (int chance : new int[] {0, 20, 100}) {
                gapChance[0] = chance;
                int most = 0;
                for (int run = 0; run < 60; run++) {
                    game.set("gapCount", 0);
                    game.call("Track.placeItems", 0);
                    int gaps = 0, specials = 0;
                    for (int i = 0; i < ints("cellCounts")[0]; i++) {
                        int kind = kinds()[0][i];
                        assertTrue("kind " + kind, kind >= 0 && kind <= 6);
                        if (kind == 0) gaps++;
                        if (kind >= 5) specials++;
                    }
                    assertEquals(gaps, game.getInt("gapCount"));
                    assertTrue(specials + " specials", specials <= 1);
                    most = Math.max(most, gaps);
                }
                assertTrue(most + " gaps at " + chance + "%", chance == 0 ? most == 0 : most > 0 && most <= 11);
            }
        } finally {
            gapChance[0] = saved;
        }
    }
}

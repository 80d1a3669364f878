import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * J6, J9-J15, J22: the demo as it ships, played from the language menu on, on level 0 step 0 (l0_0: two lanes, a
 * junction marker 36 at x 120, a 27/28 barrier pair on lane 0).
 */
public class GameplayTest {
    private Harness game;
    /** Event panels opened while {@link #settle()} ran. */
    private final Set<Integer> panelsSeen = new HashSet<Integer>();

    @After
    public void tearDown() {
        if (game != null) game.close();
    }

    /** Language, sound Yes, title, main menu Play, New game: the intro's first panel (state 37). */
    private void toIntro() {
        game = Harness.start();
        game.toMainMenu();
        game.press(Harness.FIRE);
        assertEquals(12, game.state());
        game.press(Harness.FIRE);
        assertEquals(37, game.state());
    }

    /** Gameplay with the start banner over and the start, barrier and junction hints read (FIRE on each panel). */
    private void play() {
        toIntro();
        game.press(Harness.SOFT_R);
        assertEquals(9, game.state());
        game.press(Harness.FIRE);
        assertEquals(2, game.state());
        settle();
        assertTrue("barrier and junction hints were read", panelsSeen.contains(8) && panelsSeen.contains(7));
        // Hints off in the pause menu (item 3), then Resume: random hint panels (special cell, pill) stay away.
        while (game.state() != 4) {
            settle(); // a hint panel that opened meanwhile takes the key
            game.press(Harness.SOFT_R);
        }
        for (int i = 0; i < 3; i++) game.press(Harness.DOWN);
        game.press(Harness.FIRE);
        for (int i = 0; i < 3; i++) game.press(Harness.UP);
        game.press(Harness.FIRE);
        assertTrue(game.state() == 2 && game.getInt("hintsOn") == 0);
    }

    /** Runs frames, dismissing panels with FIRE, until no banner or panel is up and hints 7 and 8 have been shown. */
    private void settle() {
        for (int i = 0; i < 300; i++) {
            int event = game.getInt("activeEvent");
            if (event > 0) panelsSeen.add(event);
            if (event > 0 && game.getInt("eventPhase") == 1) game.press(Harness.FIRE);
            else if (event == 0 && game.getInt("bannerKind") == 0 && flag(7) && flag(8)) return;
            else game.frame();
        }
        throw new AssertionError("gameplay did not settle");
    }

    private boolean flag(int hint) { return ((int[]) game.get("eventsShown"))[hint] != 0; }

    private int[] ints(String name) { return (int[]) game.get(name); }

    private int[][] grid(String name) { return (int[][]) game.get(name); }

    /** Holds a key for n frames, releases it, then runs two frames with no key (a move carries on for one). */
    private void hold(int key, int n) {
        game.call("keyPressed", key);
        game.frames(n);
        game.call("keyReleased", key);
        game.frames(2);
    }

    /** The avatar left of the barrier, idle in a gap between two cells (swaps allowed): returns targetLane. */
    private int idleInGap() {
        hold(Harness.LEFT, 8);
        for (int i = 0; i < 30 && (game.getInt("missStreak") != 0 || game.getInt("snapFlag") >= 0); i++) game.frame();
        int slot = game.getInt("targetLane");
        assertTrue("idle in a gap", slot > 0 && game.getInt("snapFlag") < 0 && game.getInt("missStreak") == 0);
        return slot;
    }

    /**
     * Lays a line without matches on both lanes: colours 1-4 cycling, a blank every fifth cell (blanks > 0 keeps the
     * step from clearing). Level kinds are random per load; this stands for any line the player faces.
     */
    private void quietLine(boolean blanks) {
        int[][] kinds = grid("cellKinds");
        for (int lane = 0; lane < 2; lane++) {
            for (int i = 0; i < kinds[lane].length; i++) kinds[lane][i] = blanks && i % 5 == 4 ? 0 : 1 + (i - i / 5) % 4;
        }
    }

    /** Frames until the demo's end screen 38, reading any hint panel on the way (FIRE). */
    private void dismissUntil38() {
        for (int i = 0; i < 120 && game.state() != 38; i++) {
            if (game.getInt("activeEvent") > 0 && game.getInt("eventPhase") == 1) game.press(Harness.FIRE);
            else game.frame();
        }
        assertEquals(38, game.state());
    }

    /** Path point at a 16.16 position, interpolated as the game does. */
    private int[] pathPoint(int lane, int pos) {
        int[] c = grid("pathCoords")[lane];
        int s = pos >> 16, f = pos & 0xffff;
        return new int[] {c[s * 2] + ((c[s * 2 + 2] - c[s * 2]) * f >> 16), c[s * 2 + 1] + ((c[s * 2 + 3] - c[s * 2 + 1]) * f >> 16)};
    }

    /** J6/J9: New game shows the 9 intro panels (events 9-17), then the body map, whose FIRE starts level 0 step 0. */
    @Test
    public void newGameShowsIntroThenMapThenTwoLaneLevel() {
        toIntro();
        for (int event = 9; event <= 17; event++) {
            assertEquals(37, game.state());
            assertEquals(event, game.getInt("activeEvent"));
            game.press(Harness.FIRE);
        }
        assertEquals(9, game.state());
        game.press(Harness.FIRE);
        assertEquals(2, game.state());
        assertEquals(0, game.getInt("currentLevel"));
        assertEquals(0, game.getInt("currentStep"));
        assertEquals(2, game.getInt("laneCount"));
        assertEquals(2, game.getInt("lives"));
        assertTrue("two junction ends", game.getInt("junctionLength") == 4 && ints("junctions")[2] == 1);
        assertEquals("one barrier pair", 10, game.getInt("barrierLength"));
    }

    /** J10 move: holding LEFT/RIGHT moves playerPos along the path; centerX/centerY sit on the path at playerPos. */
    @Test
    public void heldDirectionMovesAvatarAlongPath() {
        play();
        int start = game.getInt("playerPos");
        hold(Harness.LEFT, 10);
        int left = game.getInt("playerPos");
        assertTrue("LEFT moved back " + start + " -> " + left, left < start - 65536);
        assertEquals(pathPoint(0, left)[0], game.getInt("centerX"));
        assertEquals(pathPoint(0, left)[1], game.getInt("centerY"));
        hold(Harness.RIGHT, 4);
        int right = game.getInt("playerPos");
        assertTrue("RIGHT moved on " + left + " -> " + right, right > left + 65536);
        assertEquals(pathPoint(0, right)[0], game.getInt("centerX"));
        assertEquals(132, game.getInt("centerY"));
    }

    /** J10 swap: FIRE in a gap runs the swap (hasBonus true, then false) and the two cells trade kinds. */
    @Test
    public void fireInGapSwapsTheTwoCells() {
        play();
        int slot = idleInGap();
        quietLine(true);
        int[][] kinds = grid("cellKinds");
        int a = kinds[0][slot - 1], b = kinds[0][slot];
        assertTrue(a != b);
        game.call("keyPressed", Harness.FIRE);
        game.frame();
        game.call("keyReleased", Harness.FIRE);
        assertEquals(true, game.get("hasBonus"));
        assertEquals(slot, ints("swapFirst")[0]);
        for (int i = 0; i < 12 && (Boolean) game.get("hasBonus"); i++) game.frame();
        assertEquals(false, game.get("hasBonus"));
        assertEquals(b, kinds[0][slot - 1]);
        assertEquals(a, kinds[0][slot]);
        assertEquals("no match made", 0, ints("scores")[0]);
    }

    /** J10 match: a swap that lines up 2,2,2 plus a blank removes the four cells, scores a hit and uses a blank. */
    @Test
    public void swapIntoRunScoresAndRemovesBlank() {
        play();
        int t = idleInGap();
        quietLine(true);
        int[] line = grid("cellKinds")[0];
        int[] arranged = {2, 3, 2, 2, 0, 4}; // slots t-1..t+4; swapping t-1 and t makes 3,2,2,2,0
        System.arraycopy(arranged, 0, line, t - 1, arranged.length);
        game.frame();
        int progress = game.getInt("pathProgress");
        int count = ints("cellCounts")[0];
        game.press(Harness.FIRE);
        for (int i = 0; i < 12 && ints("laneBusy")[0] == 0; i++) game.frame();
        assertEquals("run t..t+3", t, ints("runStart")[0]);
        assertEquals(t + 3, ints("runEnd")[0]);
        assertEquals("one hit", 1, ints("scores")[0]);
        assertEquals("25 for the run, doubled by its blank", 50, ints("pointsEarned")[0]);
        assertEquals("hit popup w111", 1, ints("popupActive")[0]);
        for (int i = 0; i < 40 && ints("cellCounts")[0] == count; i++) {
            if (game.getInt("activeEvent") > 0 && game.getInt("eventPhase") == 1) game.press(Harness.FIRE); // hint 2
            else game.frame();
        }
        assertEquals("four cells removed", count - 4, ints("cellCounts")[0]);
        game.frame();
        assertEquals("one blank fewer", progress - 1, game.getInt("pathProgress"));
    }

    /** J10 junction: at the junction point, DOWN slides the avatar onto lane 1 within 8 frames. */
    @Test
    public void downAtJunctionMovesToOtherLane() {
        play();
        game.call("keyPressed", Harness.LEFT);
        for (int i = 0; i < 30 && game.getInt("centerX") > 126; i++) game.frame();
        game.call("keyReleased", Harness.LEFT);
        game.frame(); // the move carries on for this frame, to about x 120
        game.call("keyPressed", Harness.DOWN);
        game.frame();
        assertEquals("slide started at x " + game.getInt("centerX"), 0, game.getInt("transferState"));
        assertEquals(0, game.getInt("activeLane"));
        for (int i = 0; i < 10 && game.getInt("transferState") >= 0; i++) game.frame();
        game.call("keyReleased", Harness.DOWN);
        assertEquals(1, game.getInt("activeLane"));
        assertEquals(-1, game.getInt("transferState"));
        assertEquals("on lane 1 (y 166)", 166, game.getInt("centerY"));
        assertEquals(120, game.getInt("centerX"));
    }

    /** J10 barrier: holding RIGHT from left of the 27/28 pair stops the avatar at its entry; hint 8 was shown. */
    @Test
    public void barrierPushesAvatarBack() {
        play();
        hold(Harness.LEFT, 8);
        int entry = ints("barriers")[4];
        int barrierX = pathPoint(0, entry)[0];
        game.call("keyPressed", Harness.RIGHT);
        boolean pushed = false;
        for (int i = 0; i < 40; i++) {
            game.frame();
            assertTrue("centerX " + game.getInt("centerX") + " past barrier " + barrierX, game.getInt("centerX") <= barrierX);
            pushed |= game.getInt("snapFlag") == 1;
        }
        game.call("keyReleased", Harness.RIGHT);
        assertTrue("applyBarriers pushed", pushed);
        assertTrue(panelsSeen.contains(8));
    }

    /** J10 hurry: holding SOFT_L sets speedScale 8 and the line moves faster; release restores 1. */
    @Test
    public void softLeftHurriesTheLine() {
        play();
        int before = grid("cellDistances")[0][0];
        game.frame();
        int idleStep = grid("cellDistances")[0][0] - before;
        game.call("keyPressed", Harness.SOFT_L);
        game.frame();
        assertEquals(8, ints("speedScale")[0]);
        before = grid("cellDistances")[0][0];
        game.frame();
        int fastStep = grid("cellDistances")[0][0] - before;
        game.call("keyReleased", Harness.SOFT_L);
        game.frame();
        assertEquals(1, ints("speedScale")[0]);
        assertTrue("idle " + idleStep + ", held " + fastStep, idleStep > 0 && fastStep > 4 * idleStep);
    }

    /** J11: a pill touched by the avatar pops and gives one bonus: +1000 (w116), a stun (w117) or a zap (w118). */
    @Test
    public void touchedPillGivesBonus() {
        play();
        // Pills come at random times and heights: this one is placed on the avatar as it drifts by.
        ints("floaterX")[0] = game.getInt("centerX") - 4;
        ints("floaterY")[0] = game.getInt("centerY") - 4;
        ints("floaterState")[0] = 1;
        int points = ints("scores")[3];
        game.frame();
        assertTrue("pill popped", ints("floaterState")[0] >= 2);
        int kind = 0;
        for (int slot = 0; slot < 4; slot++) if (ints("popupActive")[slot] >= 6) kind = ints("popupActive")[slot];
        assertEquals(game.call("getWord", 110 + kind), ((String[]) game.get("popupText"))[0]);
        if (kind == 6) assertEquals(points + 1000, ints("scores")[3]);
        else if (kind == 7) assertTrue("stunned", ((long[]) game.get("stunTimers"))[0] >= 149 && ints("speedBase")[0] == 0);
        else assertTrue("zap queued: kind " + kind, kind == 8 && (ints("pendingSpecial")[0] == 1 || ints("laneBusy")[0] > 0));
    }

    /** Puts a blank 5 cell steps past lane 0's exit (it would get there by waiting); returns when panel 36 or banner 1 is up. */
    private void blankReachesExit() {
        grid("cellKinds")[0][0] = 0;
        grid("cellDistances")[0][0] = ints("exitPos")[0] + 5 * game.getInt("cellStep");
        game.frame();
        assertEquals("life-lost banner", 3, game.getInt("bannerKind"));
        for (int i = 0; i < 80 && game.getInt("activeEvent") != 36 && game.getInt("bannerKind") != 1; i++) game.frame();
    }

    /** J13/J14: a blank at the exit costs a life (banner 3, panel 36, FIRE reloads the step); the last life ends the demo in 38. */
    @Test
    public void blankAtExitCostsLifeAndLastLifeEndsDemo() {
        play();
        for (int lives = 1; lives >= 0; lives--) {
            blankReachesExit();
            assertEquals(lives, game.getInt("lives"));
            assertEquals(36, game.getInt("activeEvent"));
            while (game.getInt("eventPhase") != 1) game.frame();
            game.press(Harness.FIRE);
            assertEquals(2, game.state());
            assertEquals("step reloaded: start banner", 4, game.getInt("bannerKind"));
            assertEquals("line restarted", ints("entryPos")[0] + 2 * game.getInt("cellStep"), grid("cellDistances")[0][0]);
            settle();
        }
        blankReachesExit();
        assertEquals(-1, game.getInt("lives"));
        assertEquals("game-over banner", 1, game.getInt("bannerKind"));
        dismissUntil38();
    }

    /** J12: SOFT_R pauses (4); music and hints toggle; help and back return to 4; resume gives 2; Quit, Yes gives 6. */
    @Test
    public void pauseMenuItemsWork() {
        play();
        int music = game.getInt("musicOn"), hints = game.getInt("hintsOn");
        game.press(Harness.SOFT_R);
        assertEquals(4, game.state());
        game.press(Harness.DOWN);
        game.press(Harness.FIRE);
        assertEquals(1 - music, game.getInt("musicOn"));
        game.press(Harness.DOWN);
        game.press(Harness.FIRE);
        assertEquals(5, game.state());
        game.press(Harness.SOFT_R);
        assertEquals(4, game.state());
        for (int i = 0; i < 3; i++) game.press(Harness.DOWN);
        game.press(Harness.FIRE);
        assertEquals(1 - hints, game.getInt("hintsOn"));
        game.press(Harness.UP);
        game.press(Harness.UP);
        game.press(Harness.UP);
        game.press(Harness.FIRE);
        assertEquals("resumed", 2, game.state());
        game.frames(3);
        game.press(Harness.SOFT_R);
        assertEquals(4, game.state());
        for (int i = 0; i < 4; i++) game.press(Harness.DOWN);
        game.press(Harness.FIRE);
        assertEquals(10, game.state());
        game.press(Harness.DOWN);
        game.press(Harness.FIRE);
        assertEquals(6, game.state());
    }

    /** J15/J22: the last blank matched away clears the step: banner 2, then the demo's screen 38, whose SOFT_R exits via 20. */
    @Test
    public void clearingStepEndsDemoIn38() {
        play();
        quietLine(false);
        // Every other blank already gone (long play); the last one sits in a run that has just been lined up.
        System.arraycopy(new int[] {2, 2, 2, 0}, 0, grid("cellKinds")[0], 20, 4);
        game.frame();
        assertTrue(ints("laneBusy")[0] > 0);
        for (int i = 0; i < 40 && game.getInt("bannerKind") != 2; i++) {
            if (game.getInt("activeEvent") > 0 && game.getInt("eventPhase") == 1) game.press(Harness.FIRE);
            else game.frame();
        }
        assertEquals(0, game.getInt("pathProgress"));
        assertEquals("cleared banner", 2, game.getInt("bannerKind"));
        dismissUntil38();
        assertFalse(((Boolean) game.get("unlockPending")));
        game.frame();
        game.press(Harness.SOFT_R);
        assertEquals(20, game.state());
    }
}

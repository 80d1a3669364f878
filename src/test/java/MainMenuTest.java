import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J5 demo main menu and its screens (J17, J20, J21, J22, J23), J19 options save, J23 save on destroy, J24 resume. */
public class MainMenuTest {
    private Harness game;

    /** The shipped (demo) game in English, music on, on the main menu 6 reached through the title. */
    @Before
    public void toMainMenu() {
        game = Harness.start("HO-LangList: en-GB");
        game.toMainMenu();
    }


    @After
    public void tearDown() {
        if (game != null) game.close();
    }

    /** J5: the demo menu has title w15 and the 7 items w16-w22; U from the first item wraps to the seventh. */
    @Test
    public void demoMainMenuShowsSevenItems() {
        List<String> words = words();
        assertTrue(words.contains(word(15)));
        for (int i = 16; i <= 22; i++) assertTrue("item w" + i, words.contains(word(i)));
        game.press(Harness.UP);
        assertEquals(6, cursor());
    }

    /** J5 and J19: Options toggles music, controls and hints; the demo has no Reset item; R goes back to 6. */
    @Test
    public void optionsToggleThreeSettings() {
        choose(1);
        assertEquals(8, game.state());
        int music = game.getInt("musicOn"), controls = game.getInt("controlMode"), hints = game.getInt("hintsOn");
        game.press(Harness.FIRE);
        game.press(Harness.DOWN);
        game.press(Harness.FIRE);
        game.press(Harness.DOWN);
        game.press(Harness.FIRE);
        assertEquals(1 - music, game.getInt("musicOn"));
        assertEquals(1 - controls, game.getInt("controlMode"));
        assertEquals(1 - hints, game.getInt("hintsOn"));
        game.press(Harness.DOWN);
        assertEquals("3 items only: D wraps to the first", 0, cursor());
        game.press(Harness.SOFT_R);
        assertEquals(6, game.state());
    }

    /** J19: R on options does a full save, so record bytes 88 (controlMode) and hintsOn hold the new values. */
    @Test
    public void optionsBackSavesSettings() {
        choose(1);
        game.press(Harness.DOWN);
        game.press(Harness.FIRE); // controls 0 -> 1
        game.press(Harness.DOWN);
        game.press(Harness.FIRE); // hints 1 -> 0
        int hintsAt = hintsOffset();
        assertEquals("not saved before leaving", 1, Harness.record("hsvacc", 1)[hintsAt]);
        game.press(Harness.SOFT_R);
        byte[] record = Harness.record("hsvacc", 1);
        assertEquals(1, record[88]);
        assertEquals(0, record[hintsAt]);
    }

    /** J23: destroyApp saves the settings changed on the options screen before it was left, and ends the frame loop. */
    @Test
    public void destroyAppSavesSettings() {
        choose(1);
        game.press(Harness.DOWN);
        game.press(Harness.DOWN);
        game.press(Harness.FIRE); // hints 1 -> 0, options still open
        assertEquals(1, Harness.record("hsvacc", 1)[hintsOffset()]);
        game.call("Genetix.destroyApp", true);
        assertEquals(0, Harness.record("hsvacc", 1)[hintsOffset()]);
        assertEquals(false, game.get("Genetix.running"));
    }

    /** J20: Help (demo) opens pages 14, 16, 15, 17 and the demo page 44, each back to 5 with R; R on 5 goes to 6. */
    @Test
    public void helpPagesAndBack() {
        choose(2);
        assertEquals(5, game.state());
        assertTrue(words().contains(word(53)));
        int[] pages = {14, 16, 15, 17, 44};
        for (int i = 0; i < pages.length; i++) {
            while (cursor() != i) game.press(Harness.DOWN);
            game.press(Harness.FIRE);
            assertEquals(pages[i], game.state());
            game.press(Harness.SOFT_R);
            assertEquals(5, game.state());
        }
        game.press(Harness.SOFT_R);
        assertEquals(6, game.state());
    }

    /** J21: About wraps w150 into textLines and draws "V"+versionText (ending " DEMO") in place of line 1. */
    @Test
    public void aboutShowsDemoVersion() {
        choose(3);
        assertEquals(13, game.state());
        List<String> words = words();
        String version = (String) game.get("versionText");
        assertEquals("1.0.0 DEMO", version);
        Vector<?> lines = (Vector<?>) game.get("textLines");
        assertEquals("VERSION", lines.elementAt(1));
        assertTrue(words.contains("V" + version));
        assertTrue(!words.contains("VERSION"));
        game.press(Harness.SOFT_R);
        assertEquals(6, game.state());
    }

    /** J20/J21 text: wrapText breaks before the word that overflows, and a word wider than the width gets a line of its own. */
    @Test
    public void wrapGivesOverlongWordItsOwnLine() {
        game.call("wrapText", "a supercalifragilistic word", 60, 1);
        assertEquals(Arrays.asList("A", "SUPERCALIFRAGILISTIC", "WORD"), new ArrayList<Object>((Vector<?>) game.get("textLines")));
    }

    /** J17: High scores lists the 8 default names; R goes back to 6. */
    @Test
    public void highScoresShowDefaultNames() {
        choose(4);
        assertEquals(3, game.state());
        List<String> words = words();
        for (String name : Arrays.asList("HEART", "LUNG", "LIVER", "BRAIN", "KIDNEY", "SPLEEN", "BONE", "SKIN")) {
            assertTrue(name, words.contains(name));
        }
        game.press(Harness.SOFT_R);
        assertEquals(6, game.state());
    }

    /** J22: the demo's Buy item opens the upsell 38, whose R returns to the main menu. */
    @Test
    public void buyItemOpensUpsellAndBack() {
        choose(5);
        assertEquals(38, game.state());
        assertTrue(words().contains(word(37)));
        game.press(Harness.SOFT_R);
        assertEquals(6, game.state());
    }

    /** J23 and J22: R opens the exit confirm (R returns); Exit then Yes shows the upsell, whose R ends the app. */
    @Test
    public void exitGoesThroughUpsellAndEnds() {
        game.press(Harness.SOFT_R);
        assertEquals(23, game.state());
        game.press(Harness.SOFT_R);
        assertEquals(6, game.state());
        choose(6);
        assertEquals(23, game.state());
        game.press(Harness.DOWN);
        game.press(Harness.FIRE);
        assertEquals(38, game.state());
        assertTrue(words().contains(word(103)));
        game.press(Harness.SOFT_R);
        assertEquals(20, game.state());
        game.expireDeadlines();
        game.frame();
        assertEquals(false, game.get("Genetix.running"));
    }

    /** J24: an interruption on the main menu shows 18 and remembers 6; its item returns there. */
    @Test
    public void interruptionOnMainMenuResumes() {
        game.call("hideNotify");
        assertEquals(18, game.state());
        assertEquals(6, game.getInt("returnState"));
        game.frame();
        game.press(Harness.FIRE);
        assertEquals(6, game.state());
    }

    private String word(int id) { return (String) game.call("getWord", id); }

    private int cursor() { return ((int[]) game.get("menuCursors"))[game.state()]; }

    /** Moves the main-menu cursor to item i with D and picks it with FIRE. */
    private void choose(int i) {
        while (cursor() != i) game.press(Harness.DOWN);
        game.press(Harness.FIRE);
    }

    /** Offset of hintsOn in record 1: after the level flags and the 12 hint flags. */
    private int hintsOffset() { return 99 + ((int[]) game.get("levelCleared")).length + 12; }

    /** One frame painted through a Graphics that also notes every string drawn with the system font. */
    private List<String> words() {
        Recorder g = new Recorder(game.screen.getGraphics());
        game.call("paint", g);
        return g.strings;
    }

    /** Passes every call to the screen's Graphics and keeps the drawString texts. */
    private static final class Recorder extends Graphics {
        final List<String> strings = new ArrayList<String>();
        private final Graphics g;
        Recorder(Graphics g) { this.g = g; }
        public void drawString(String s, int x, int y, int a) { strings.add(s); g.drawString(s, x, y, a); }
        public void drawSubstring(String s, int o, int n, int x, int y, int a) { strings.add(s.substring(o, o + n)); g.drawSubstring(s, o, n, x, y, a); }
        public void drawChar(char c, int x, int y, int a) { g.drawChar(c, x, y, a); }
        public void drawChars(char[] c, int o, int n, int x, int y, int a) { g.drawChars(c, o, n, x, y, a); }
        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void setColor(int c) { g.setColor(c); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public int getColor() { return g.getColor(); }
        public void setFont(Font f) { g.setFont(f); }
        public Font getFont() { return g.getFont(); }
        public void translate(int x, int y) { g.translate(x, y); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
        public void drawRGB(int[] d, int o, int sl, int x, int y, int w, int h, boolean al) { g.drawRGB(d, o, sl, x, y, w, h, al); }
        public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
        public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
        public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
        public void copyArea(int x, int y, int w, int h, int dx, int dy, int a) { g.copyArea(x, y, w, h, dx, dy, a); }
        public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
        public int getStrokeStyle() { return g.getStrokeStyle(); }
        public int getDisplayColor(int c) { return g.getDisplayColor(c); }
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The rules under J2 (chooseLanguage), J17-J19 (syncRecords) and J24 (showNotify/hideNotify). */
public class SettingsRulesTest {
    private Harness game;


    @After
    public void tearDown() {
        if (game != null) game.close();
    }

    /** J2: "fr-FR,it-IT" compacts names, soft labels and order to two rows, and U wraps within those two. */
    @Test
    public void languageListCompactsMenu() {
        game = Harness.start("HO-LangList: fr-FR,it-IT");
        assertEquals(-1, game.getInt("languageChoice"));
        assertEquals(2, game.getInt("languageCount"));
        assertEquals(Arrays.asList("FRANÇAIS", "ITALIANO"), Arrays.asList((String[]) game.get("languageNames")).subList(0, 2));
        assertEquals(Arrays.asList("SÉLECT.", "SELEZ."), Arrays.asList((String[]) game.get("selectLabels")).subList(1, 3));
        assertEquals(Arrays.asList("QUITTER", "ESCI"), Arrays.asList((String[]) game.get("exitLabels")).subList(1, 3));
        assertArrayEquals(new int[] {1, 3}, Arrays.copyOf((int[]) game.get("languageOrder"), 2));
        game.untilState(40, 300);
        game.frame();
        game.press(Harness.UP);
        assertEquals("U from the first row wraps to the second", 3, game.getInt("languageChoice"));
        game.press(Harness.FIRE);
        assertEquals(3, game.getInt("languageIndex"));
    }

    /** J2: a list that names no locale code (the comment's "en,de") offers all five languages. */
    @Test
    public void languageListMatchingNothingShowsAll() {
        game = Harness.start("HO-LangList: en,de");
        assertEquals(-1, game.getInt("languageChoice"));
        assertEquals(5, game.getInt("languageCount"));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, (int[]) game.get("languageOrder"));
    }

    /** J17-J19: a saved high score and name come back from record 1 when the in-memory table is changed and reloaded. */
    @Test
    public void recordRoundTripRestoresScores() {
        game = Harness.start("HO-LangList: en-GB");
        game.untilState(19, 300);
        game.call("insertScore", "ZED", 12345);
        game.call("saveSettings");
        byte[] record = Harness.record("hsvacc", 1);
        assertEquals("third name after HEART and LUNG", 3, record[11]);
        assertEquals("ZED", new String(record, 12, 3));

        String[] names = (String[]) game.get("GameData.highScoreNames");
        int[] scores = (int[]) game.get("GameData.highScores");
        names[2] = "XXX";
        scores[2] = 1;
        game.call("syncRecords", game.getInt("loadFlag"));
        assertEquals("ZED", names[2]);
        assertEquals(12345, scores[2]);
        assertEquals("the eighth entry dropped", "BONE", names[7]);
        assertEquals(1000, scores[7]);
    }

    /** J24: a second interruption on 18 keeps returnState and the first pauseStart; the item clears pauseStart. */
    @Test
    public void nestedInterruptionKeepsFirstReturnState() throws InterruptedException {
        game = Harness.start("HO-LangList: en-GB");
        game.untilState(19, 300);
        game.call("hideNotify");
        assertEquals(18, game.state());
        assertEquals(19, game.getInt("returnState"));
        long pauseStart = ((Long) game.get("pauseStart")).longValue();
        assertTrue(pauseStart > 0);
        Thread.sleep(5);
        game.call("showNotify");
        assertEquals(18, game.state());
        assertEquals(19, game.getInt("returnState"));
        assertEquals(pauseStart, ((Long) game.get("pauseStart")).longValue());
        game.frame();
        game.press(Harness.FIRE);
        assertEquals(19, game.state());
        assertEquals(0L, game.get("pauseStart"));
    }

    /** J24: an interruption in gameplay (2) opens the pause menu 4, and one on the pause menu leaves it there. */
    @Test
    public void gameplayInterruptionOpensPauseMenu() {
        game = Harness.start("HO-LangList: en-GB");
        game.toMainMenu();
        game.press(Harness.FIRE);    // Play
        game.press(Harness.FIRE);    // New game
        assertEquals(37, game.state());
        game.press(Harness.SOFT_R);  // skip the story
        assertEquals(9, game.state());
        game.press(Harness.FIRE);    // start the level
        assertEquals(2, game.state());
        game.call("hideNotify");
        assertEquals(4, game.state());
        assertEquals(2, game.getInt("returnState"));
        game.call("showNotify");
        assertEquals(4, game.state());
    }
}

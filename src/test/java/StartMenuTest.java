import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J2 language menu, J3 sound prompt, J4 title, and the start-up screens that interruptions leave alone (J24). */
public class StartMenuTest {
    private Harness game;


    @After
    public void tearDown() {
        if (game != null) game.close();
    }

    /** Starts the shipped (demo) game with one language, and stops on the sound prompt 19. */
    private void toSoundPrompt() {
        game = Harness.start("HO-LangList: en-GB");
        game.untilState(19, 300);
    }

    /** J2: DOWN then FIRE on the language menu loads French and opens the sound prompt. */
    @Test
    public void languageMenuDownAndFireLoadsFrench() {
        game = Harness.start();
        game.untilState(40, 300);
        game.press(Harness.DOWN);
        assertEquals("the highlighted language is applied at once", 1, game.getInt("languageChoice"));
        game.press(Harness.FIRE);
        assertEquals(19, game.state());
        assertEquals(1, game.getInt("languageIndex"));
        assertEquals("SON ?", game.call("getWord", 146));
    }

    /** J2: an HO-LangList naming one language skips screen 40 and loads that language. */
    @Test
    public void singleLanguageListSkipsLanguageMenu() {
        game = Harness.start("HO-LangList: en-GB");
        for (int i = 0; i < 300 && game.state() != 19; i++) {
            assertTrue("screen 40 is skipped", game.state() != 40);
            game.expireDeadlines();
            game.frame();
        }
        assertEquals(19, game.state());
        assertEquals(0, game.getInt("languageIndex"));
        assertEquals("SOUND?", game.call("getWord", 146));
    }

    /** J2 and J23: the right soft key on the language menu shows the closing splash, which ends the run loop. */
    @Test
    public void rightSoftOnLanguageMenuExits() {
        game = Harness.start();
        game.untilState(40, 300);
        game.press(Harness.SOFT_R);
        assertEquals(20, game.state());
        assertEquals(true, game.get("Genetix.running"));
        game.expireDeadlines();
        game.frame();
        assertEquals(false, game.get("Genetix.running"));
    }

    /** J3: Yes turns the music on and shows the title. */
    @Test
    public void soundPromptYesTurnsMusicOn() {
        toSoundPrompt();
        game.press(Harness.FIRE);
        assertEquals(1, game.getInt("musicOn"));
        assertEquals(1, game.state());
    }

    /** J3: No (second item) turns the music off and shows the title. */
    @Test
    public void soundPromptNoTurnsMusicOff() {
        toSoundPrompt();
        game.press(Harness.DOWN);
        game.press(Harness.FIRE);
        assertEquals(0, game.getInt("musicOn"));
        assertEquals(1, game.state());
    }

    /** J4: the title stays up until its 3 s deadline, then the main menu 6 opens. */
    @Test
    public void titleOpensMainMenuAfterItsDeadline() {
        toSoundPrompt();
        game.press(Harness.DOWN);
        game.press(Harness.FIRE);
        game.frames(5);
        assertEquals("the title waits 3 s", 1, game.state());
        game.untilState(6, 5);
    }

    /** J24: hideNotify leaves the splashes 11 and 36, the loading screen 0 and the language menu 40 as they are. */
    @Test
    public void startScreensIgnoreInterruptions() {
        game = Harness.start();
        for (int s : new int[] {11, 36, 0, 40}) {
            game.untilState(s, 300);
            game.call("hideNotify");
            assertEquals(s, game.state());
        }
    }
}

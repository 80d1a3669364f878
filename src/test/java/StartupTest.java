import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** J1 and J2: with no HO-LangList the app runs its splashes and loading, then offers all five languages. */
public class StartupTest {
    private Harness game;

    @After
    public void tearDown() {
        if (game != null) game.close();
    }

    @Test
    public void startupReachesLanguageMenuWithFiveLanguages() {
        game = Harness.start();
        assertTrue(game.loader instanceof org.microemu.app.classloader.MIDletClassLoader);
        assertEquals(352, game.canvas.getWidth());
        assertEquals(416, game.canvas.getHeight());
        assertEquals(11, game.state());
        assertEquals(true, game.get("started"));
        assertNull("each start has an empty record store", Harness.record("hsvacc", 1));

        game.untilState(40, 200);

        assertEquals(5, game.getInt("languageCount"));
        String[] names = (String[]) game.get("languageNames");
        assertEquals(Arrays.asList("ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"), Arrays.asList(names).subList(0, 5));
        assertEquals(-1, game.getInt("languageChoice"));
        // The loading step's record load found the store empty and wrote record 1.
        byte[] record = Harness.record("hsvacc", 1);
        assertNotNull("record 1 of hsvacc written on first load", record);
        assertEquals(128, record.length);
        assertTrue(game.midlet.getAppProperty("HO-LangList") == null);
    }
}

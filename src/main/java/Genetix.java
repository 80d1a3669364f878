/*
 * Sets up and runs a game canvas. On first start it creates one GameCanvas, sets its version text
 * from the descriptor (with a DEMO suffix in demo mode), and picks or filters the languages from
 * the HO-LangList property. It then shows the canvas and drives it through a callSerially loop.
 * run() waits one frame and requeues itself while the static running flag is true; once destroyApp
 * clears the flag and saves settings, a queued run calls notifyDestroyed instead.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Genetix extends MIDlet implements Runnable, CommandListener
{
	GameCanvas engine = null;
    public static boolean running = false;
    public static MIDlet midlet;
    boolean [] languageEnabled;

    //*****************************************************************************
    //* 
    //* initialize
    //* 
    //*****************************************************************************
    public final void startApp() throws MIDletStateChangeException
    {
    	midlet = this;
        // The null check makes a restart after a pause keep the existing canvas and loop instead
        // of building a second one.
        if (engine == null) {
	   engine = new GameCanvas();
        engine.checkDemo();

        if (GameCanvas.demoMode)
        {
              GameCanvas.versionText = getAppProperty("MIDlet-Version") + " DEMO";
	}
	else
	{
              GameCanvas.versionText = getAppProperty("MIDlet-Version");
	}
        engine.languageChoice = chooseLanguage();
            Display.getDisplay(this).setCurrent(engine);
            running = true;
            // Queues run() on the display's event thread; each run queues the next, forming the
            // frame loop.
            Display.getDisplay(this).callSerially(this);
        }
    }

    //*****************************************************************************
    //* 
    //* run
    //* 
    //*****************************************************************************
    public final void run() {
	engine.waitFrame();
		if (running)
		{
			// Requeuing instead of looping in place lets the event thread deliver input between
			// frames.
			Display.getDisplay(this).callSerially(this);
		}
		else
		{
			notifyDestroyed();
		}
    }
    
    //*****************************************************************************
    //* 
    //* pause
    //* 
    //*****************************************************************************

    public final void pauseApp()
    {
    }

    //*****************************************************************************
    //* 
    //* commandAction
    //* 
    //*****************************************************************************

    public final void commandAction(Command c, Displayable s)
    {
    }

    //*****************************************************************************
    //* 
    //* destroyApp
    //* 
    //*****************************************************************************

    public final void destroyApp(boolean unconditional)
    {
        running = false;
        engine.saveSettings();
        System.out.println("App Destroyed");
    }
    
    /**
     * Returns a language index only when exactly one locale code appears in HO-LangList, otherwise
     * -1. Before returning -1 it compacts the engine's language tables to the enabled entries;
     * with no list or no match, every language stays enabled. Example: codes at 0 and 2 matching
     * gives cnt 2, so those two move to slots 0 and 1 and -1 is returned.
     */
    final int chooseLanguage() {
        int cnt = 0;
	int index = -1;
	int localeCount = GameCanvas.localeCodes.length;
	languageEnabled = new boolean[localeCount];

	String langList = getAppProperty("HO-LangList");

		if (langList != null) {
			for (int i=0; i<localeCount; i++) {
				// indexOf is a substring test, so a code that appears inside a longer entry of the
				// list also counts as a match.
				if (langList.indexOf(GameCanvas.localeCodes[i]) >= 0) { 
					System.out.println(GameCanvas.localeCodes[i]); 
					languageEnabled[i] = true; 
					index = i;
					cnt++;
				}
			}
		}

		// Default: Show all languages
		if (cnt == 1) {
			return index;
		} else if (cnt == 0) {
			for (int i=0; i<localeCount; i++) {
				languageEnabled[i] = true;
			}
		}

		// Reduce the menu names and values for active languages
		int j = 0;
		for (int i=0; i<engine.languageNames.length; i++) {
			if (languageEnabled[i]) {
				// j never exceeds i, so each source slot is read before the in-place copy can
				// overwrite it.
				engine.languageNames[j]   = engine.languageNames[i];
				engine.selectLabels[j +1] = engine.selectLabels[i +1]; // entry 0 is skipped
				engine.exitLabels[j +1]   = engine.exitLabels[i +1];   // entry 0 is skipped
				engine.languageOrder[j]   = engine.languageOrder[i];
				j++;
				// Ends as the count of enabled languages; e.g. with languages 0, 2 and 3 enabled
				// they move to slots 0..2 and languageCount is 3.
				engine.languageCount = j;
			}
		}
		return -1;
    }
}

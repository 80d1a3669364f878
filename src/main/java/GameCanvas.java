/*
 * Runs a full-screen bubble-matching game as a screen state machine: paint calls renderFrame,
 * which draws the screen selected by screenState and reacts to the key flags that keyPressed and
 * keyReleased set. On the play screen (state 2) each frame runs a fixed order: updateCells moves
 * the cell queues along precomputed path coordinates, Track draws and moves the avatar,
 * findMatches flags a run and removeMatches deletes it over later frames, and drawHud runs
 * banners, lane speeds and pill timing. Nearly all state is static and shared with Track, and
 * loadLevel must run before play because it rebuilds paths, cell distances and the entry and exit
 * positions. Text comes from a per-language word file read by getWord, and scores, settings and
 * progress live in one 128-byte record written and read by syncRecords. Input goes through latches
 * (inputLatch, pageLatch, fireLatch) that clear only when no key is held, so each press acts once.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game state is in static fields, so every instance of this canvas would share it; the
 * instance fields hold the key flags, the save buffer and the record store handle.
 */
public final class GameCanvas extends FullCanvas implements GameData {
    /**
     * Shown on the about screen (state 13) as V followed by this text, drawn in place of the
     * second wrapped line of the about text.
     */
    static String versionText = "";
    /**
     * -1 until a language is picked. At the end of loading it sends the game to the language menu
     * (state 40) instead of loading the word file directly; otherwise it is the index handed to
     * loadBabbleFile.
     */
    public int languageChoice = -1;
    /**
     * Number of rows in the language menu. drawMenuButtons prints languageNames[item] for each
     * row, so it must not exceed the five names; at 0 no row is drawn and the cursor stays on row
     * 0.
     */
    public int languageCount = 0;
    /**
     * Twice the width of bg00.png, set in loading step 1. Level coordinates are scaled by
     * scaleFactor / 176, so a 176-pixel-wide image gives 352 / 176 and doubles every point read
     * from a level file.
     */
    public int scaleFactor = 0;
    /**
     * Track lists the cells near the avatar here, two ints each.
     */
    public int nearbyCount = 0;
    /**
     * 32 ints give room for 16 cells at two ints each.
     */
    public int[] nearbyItems = new int[32];
    /**
     * Language menu rows, drawn with styles 1 and 2, which use the system font and so show the
     * accented letters without the bitmap accent tables.
     */
    final String[] languageNames = {"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"};
    /**
     * Soft-key labels for the language screen, used before any word file is loaded. That screen
     * passes cursor + 1 as the label index, so entry 0 stays empty and entries 1-5 follow the
     * order of languageNames.
     */
    final String[] selectLabels = {"", "SELECT", "SÉLECT.", "AUSW.", "SELEZ.", "SELEC."};
    /**
     * Right soft-key labels chosen the same way as selectLabels: the row under the cursor picks
     * the word in its own language.
     */
    final String[] exitLabels = {"", "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR"};
    /**
     * Maps a language-menu row to the language index handed to loadBabbleFile; with this identity
     * order row n loads localeCodes[n].
     */
    public int[] languageOrder = {0, 1, 2, 3, 4};
    /**
     * Millisecond time after which the logo and splash screens (11, 20, 36) move on; the code that
     * enters those screens sets it to now plus 2000.
     */
    private static long splashDeadline = 0L;
    /**
     * The Track built in loading step 1 with this canvas; the play screen calls its updateAndDraw
     * once per frame.
     */
    static Track gameView;
    /**
     * Selects the renderFrame case drawn and handled each frame. It starts at 11, the first logo;
     * setScreen changes it together with its resets, while the splash, buy and interrupt code
     * assign it directly to skip them.
     */
    public static int screenState = 11;
    /**
     * State resumed when the interrupt screen (18) is confirmed. showNotify and hideNotify record
     * it only when not already on 18, so a second interruption keeps the first return point.
     */
    public int returnState = 11;
    /**
     * Loading progress on the title screen (state 0): 0 only draws the bar, 1-5 each load one
     * group of resources, and 6 leaves the screen. Each step also slides the bar 12 pixels.
     */
    int titleStep = 0;
    /**
     * Set to 0 at the end of loading and raised to 1 by the first frame drawn on a non-splash
     * screen; it is never raised past 1.
     */
    int idleCounter = 0;
    /**
     * System font used by styles 1, 2 and 3 in drawText, drawCenteredText and measureText; every
     * other style is drawn from the bitmap sheets in fontImages.
     */
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * False until the first showNotify, which only starts the two-second logo timer; later
     * showNotify calls treat the canvas as returning from an interruption.
     */
    public static boolean started = false;
    /**
     * When true, syncRecords writes scores, settings, cleared count and event flags but leaves
     * bytes 89-97 and the level-cleared flags as they already were in saveBuffer, so a settings
     * save keeps the saved game position.
     */
    public static boolean settingsOnly = false;
    /**
     * Set by startMusic when sound is on; hideNotify copies it into wasPlaying so the interrupt
     * screen can restart music on resume.
     */
    public static boolean musicPlaying = false;
    public static boolean wasPlaying = false;
    /**
     * Last key pressed, or 0 once a key is released. The latches (inputLatch, fireLatch,
     * pageLatch) are cleared only while it is 0, so holding a key triggers its action once.
     */
    public static int lastKeyCode = 0;
    /**
     * Name being typed on the high-score screen. Its six slots also bound the save layout: eight
     * names of 1 + 6 bytes end at byte 56, and the eight score ints then end exactly at byte 88.
     */
    public static char[] typedName = new char[6];
    /**
     * Letters confirmed so far; while below 6 the slot at typedLength holds the blinking candidate
     * letter.
     */
    public static int typedLength = 0;
    /**
     * Size of every per-lane cell array and the count each lane starts with in loadLevel;
     * updateCells adds cells only while a lane is below it.
     */
    private static int cellCapacity = 70;
    /**
     * Lines made by wrapText. Screens rebuild it when it is null, so code that changes the text to
     * show sets it to null first.
     */
    private static Vector textLines = null;
    public static int bufferSize = 512;
    /**
     * Time at the start of the current renderFrame call, used for per-frame timers such as
     * scoreTimer, promptUntil and nameEntryEnd.
     */
    private static long frameTime = 0L;
    /**
     * When a pause or info panel began, in milliseconds, or 0 while running. It is set only if
     * still 0, so nested pauses keep the earliest time; resuming adds now minus pauseStart to
     * pausedTotal. While non-zero drawPlayerSprite skips the flash.
     */
    public static long pauseStart = 0L;
    private static long pausedTotal = 0L;
    /**
     * Avatar position along the active lane's path, in the same units as entryPos, exitPos and the
     * barrier positions; loadLevel sets 2000000 before Track.placeItems, and applyBarriers moves
     * it out of barrier bands.
     */
    public static int playerPos = 4;
    public static int moveDir = 0;
    /**
     * Lane (0 or 1) the avatar is on; stun cancelling, fast-forward, barrier checks and pill
     * rewards act on this lane.
     */
    public static int activeLane = 0;
    public static int targetLane = 4;
    public static int transferState = -1;
    /**
     * applyBarriers sets it to -1 on each call and to 1 when it moved playerPos.
     */
    public static int snapFlag = -1;
    /**
     * Frames left in the hit flash; startFlash sets 75 and drawPlayerSprite counts it down, using
     * it to size the closing cross.
     */
    private static long flashFrames = 0L;
    /**
     * Score multiplier. The play frame resets it to 1, drawPlayerSprite adds 1 while a flash runs,
     * and scoreMatch adds 1 when the avatar is in the last tenth of the path, so it is 1 to 3 when
     * points are given.
     */
    private static int comboMultiplier = 1;
    /**
     * Set by updateCells for the lane being processed when any of its cells is more than six cell
     * steps past the exit; new cells then come from shifting the queue instead of growing it.
     */
    private static boolean blocked = false;
    public static boolean snapping = false;
    public static boolean onCells = false;
    public static int baseMoveSpeed = 20480;
    public static int moveSpeed = baseMoveSpeed;
    public static long boostTimer = 0L;
    public static int slowDelay = 0;
    public static int missStreak = 0;
    /**
     * The avatar's heading, kept by Track along the path.
     */
    public static int playerAngle = 0;
    /**
     * Screen centre of the avatar sprite. drawPlayerSprite draws around it and drawFloaters tests
     * pill pickup against it; menu screens set it too, and the name screen uses it for the wheel
     * hub.
     */
    public static int centerX = 0;
    public static int centerY = 0;
    /**
     * Name-wheel spin speed in 8.8 fixed-point pixels; each arrow press adds or subtracts 5120,
     * and each frame moves the letters by a quarter of it and keeps three quarters.
     */
    private static int wheelSpeed = 0;
    /**
     * Letter under the name-wheel cursor, 0 to nameLetters.length - 1, wrapping both ways.
     */
    private static int wheelIndex = 0;
    /**
     * Avatar sprite size in pixels. drawPlayerSprite centres on it and uses half of it minus 6 as
     * the flash reach; setScreen(2) sets 34, the play frame 60 and the name screen 48.
     */
    public static int spriteSize = 38;
    /**
     * Soft-label slide: the state counts 1 to 59 (two steps per frame in drawHud) and the offset
     * is how far the labels sit below their rest row, starting at the font height.
     */
    private static int labelSlideState = 0;
    private static int labelSlideOffset = 0;
    /**
     * Progress-bar blink frames; set to 20 when pathProgress changes, and on odd values the
     * unfilled segments throw sparks instead of being drawn.
     */
    private static int blinkCounter = 0;
    /**
     * Set after any handled press and by every setScreen, so the key that changed screen does
     * nothing on the new one; it clears only when no key is held.
     */
    static int inputLatch = 0;
    static int moving = 0;
    /**
     * Latch used by drawMenuButtons for cursor moves and selections; it clears at the end of
     * drawMenuButtons when no key is held. Setting it when entering a screen stops a held key from
     * picking a row.
     */
    static int pageLatch = 0;
    static int transferLatch = 0;
    /**
     * Set when leaving the pause menu so a held soft-left key does not fast-forward the first play
     * frames.
     */
    static int fireLatch = 0;
    /**
     * Degree-indexed tables (0-359) built by initTables from the 91-entry quarter table; movement
     * code multiplies them by speeds into fixed-point positions, so their entries are fixed-point
     * values.
     */
    static short[] sinTable = new short[360];
    static short[] cosTable = new short[360];
    /**
     * Filled by initTables from the arccosRuns run-length pairs; angleBetween indexes it with a
     * ratio of 0 to 1000.
     */
    static byte[] angleTable = new byte[1002];
    /**
     * When true the play frame calls Track.animateSwap, and updateCells moves the swapFirst and
     * swapSecond indices down when the queue shifts.
     */
    static boolean hasBonus = false;
    /**
     * 303 particle records of 5 ints: age (0 means free), x and y shifted left by 14, angle in
     * degrees and speed.
     */
    static int[] particles = new int[1515];
    /**
     * Eight ripple records of 3 ints: size counter (0 means free), x and y.
     */
    static int[] ripples = new int[24];
    /**
     * Popup slots: 0-3 hold word popups and 4-7 numbers; popupActive is non-zero while shown and
     * popupTimer counts down from 40 frames.
     */
    static int[] popupActive = new int[8];
    static int[] popupTimer = new int[8];
    static int[] popupX = new int[8];
    static int[] popupY = new int[8];
    static String[] popupText = new String[8];
    /**
     * 1 when sound is on; the pause and options menus toggle it as 1 - musicOn. It is not part of
     * the save record.
     */
    static int musicOn = 0;
    /**
     * Control option toggled on the options screen and stored at byte 88 of the save record.
     */
    static int controlMode = 0;
    /**
     * Set when a submenu or confirmation was entered from the pause menu, so backing out returns
     * to the pause menu (state 4) instead of the main menu.
     */
    static boolean confirmPending = false;
    /**
     * Set when the score screen moves to the save prompt between steps; confirming after the save
     * then reloads the level instead of returning to the map.
     */
    static boolean retryPending = false;
    /**
     * Set when the pause menu was opened from the body map; the menu then has six rows and
     * Continue goes back to the map.
     */
    static boolean pausedFromMap = false;
    /**
     * Set when purchase screen 38 is opened from the main menu, so its back key returns to the
     * menu instead of closing through the logo.
     */
    static boolean unlockPending = false;
    /**
     * On the save prompt, true after the first save press when a save already exists; the warning
     * text shows and a second press overwrites.
     */
    static boolean confirmExit = false;
    /**
     * Pixel scroll of the about text; 10 is the top, and it drops by 4 per frame while down is
     * held.
     */
    static int menuScroll = 10;
    /**
     * Pixel scroll shared by the text pages and the info panel; 0 is the top and it only goes
     * negative.
     */
    static int listScroll = 10;
    /**
     * Info-panel slide value in 8.8 fixed point relative to its target row; -1 until the panel
     * starts.
     */
    static int panelY = -1;
    /**
     * 1 shows hint panels (events 1-8); 0 makes tryStartEvent refuse them and drawInfoPanel skip
     * them. Saved after the event flags.
     */
    static int hintsOn = 1;
    /**
     * Info panel showing, or 0 for none. Events 1-8 are one-time hints, 36 follows a lost life and
     * 37 running out of lives, and the intro pages use 9-17. While set, cells, popups and pills
     * stop.
     */
    static int activeEvent = 0;
    /**
     * Panel phase: 0 start (drawInfoPanel places it at the screen bottom), 1 shown and waiting for
     * a key, 2 sliding out.
     */
    static int eventPhase = 0;
    /**
     * updateCells sets it to 1 and tryStartEvent to 0, so after a panel opens the cells move one
     * more frame and then stand still until it closes.
     */
    static int eventTick = 0;
    /**
     * Page of the intro sequence on state 37, 0 to 8.
     */
    static int introStep = 0;
    /**
     * Frames during which tryStartEvent refuses new panels; set to 75 after the first hint closes
     * and counted down by drawHud.
     */
    static long eventCooldown = 0L;
    /**
     * One flag per event id 0-11. Hints (ids up to 8) set theirs on first show and are never
     * offered again; syncRecords stores all twelve.
     */
    static int[] eventsShown = new int[12];
    /**
     * Screen y the panel should not cover; drawInfoPanel puts the panel in the other half of the
     * screen.
     */
    static int focusY = 0;
    /**
     * Number of background floating slots; drawFloatingCells is always called with 6, so slots 6
     * and 7 stay idle.
     */
    static int maxSlots = 8;
    /**
     * True until the next drawFloatingCells call, making blob slots start at their fixed
     * floatCellX/floatCellY layout instead of a random ring.
     */
    static boolean firstFrame = true;
    static int[] slotX = new int[maxSlots];
    static int[] slotY = new int[maxSlots];
    static int[] slotAngle = new int[maxSlots];
    static int[] slotSpeed = new int[maxSlots];
    /**
     * Slot 0 starts as a swimming cell and the rest as blobs; only the first maxSlots entries are
     * read.
     */
    static int[] slotKind = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Per-slot life: 0 spawn next frame, 1 spawned but not yet on screen, 2 on screen. A slot
     * respawns only after leaving the screen while in 2.
     */
    static int[] slotInit = new int[maxSlots];
    static int[] slotFrame = new int[maxSlots];
    /**
     * Four ints per markers record: lane and path index nearest the record's first corner, then
     * lane and index nearest its second corner.
     */
    static int[] junctions = new int[32];
    static int junctionLength = 0;
    /**
     * 4-int records filled during Track.buildTrack, since loadLevel clears markerLength just
     * before calling it; ids 36 and 37 are matched to path points afterwards.
     */
    static int[] markers = new int[65];
    static int markerLength = 0;
    int[] hitBoxOffsets = {0, 3, 17, 3, 3, 0, 3, 17};
    /**
     * 5-int records whose fifth int, the position along the lane's path, is found by loadLevel.
     */
    static int[] barriers = new int[65];
    static int barrierLength = 0;
    /**
     * Spare lives. The failure banner takes one; at -1 the game is over and the score screen gives
     * no level points. drawHud caps it at 4.
     */
    static int lives = 2;
    /**
     * Index into levelFiles; with currentStep it selects the file loadLevel reads. Level 13's last
     * step is the final one.
     */
    static int currentLevel = 0;
    static int currentStep = 0;
    /**
     * 1 once a game has been saved; set by the save prompt and stored at byte 95.
     */
    static int hasSavedGame = 0;
    /**
     * Top row of the level-select list within the cleared levels.
     */
    static int scrollOffset = 0;
    /**
     * True while replaying a level chosen from level select; story events are off and the game
     * returns to the main menu after the level's last step.
     */
    boolean replayMode = false;
    /**
     * Position in bodyLevels: bodyLevels[bodyIndex][cellIndex] is the current level in normal
     * play.
     */
    static int bodyIndex = 0;
    static int cellIndex = 0;
    /**
     * Body whose map image is loaded; loadBodyMap drops and reloads the map when bodyIndex
     * differs.
     */
    static int lastBodyIndex = 0;
    /**
     * Number of levels listed on the level-select screen; raised to the count of cleared levels
     * when saving and to all levels after the final step.
     */
    static int clearedCount = 0;
    static int transferFromX;
    static int transferFromY;
    static int transferToX;
    static int transferToY;
    static int transferLane;
    static int transferPos;
    static int transferProgress;
    /**
     * Frames drawn since start; its low bits drive blinking and every-other-frame movement.
     */
    static int frameCounter = 0;
    /**
     * Per-lane match state: 0 idle, 1 matched and flashing, 2 or 3 removed with cells closing the
     * gap. findMatches runs only when both lanes are 0 or below; updateCells resets it to 0 once
     * no cell is being pulled back.
     */
    static int[] laneBusy = {0, 0};
    /**
     * Index range of the matched run per lane, -1 when none; runLeftBound and runRightBound hold a
     * second run found by findSecondaryMatch.
     */
    static int[] runStart = {0, 0};
    static int[] runEnd = {0, 0};
    static int[] runLeftBound = {0, 0};
    static int[] runRightBound = {0, 0};
    /**
     * 0 before the first match after a frame with no match, 1 after it; a match while 1 scores as
     * a combo.
     */
    static int hitPhase = 0;
    /**
     * Set by every match; a later first match while it is still set scores as a chain. findMatches
     * clears it on a frame with no match only once swapCompleted is 1.
     */
    static int chainFlag = 0;
    /**
     * 3 when findSecondaryMatch found a second run, else 0; scoring multiplies by runLength + 1.
     */
    static int runLength = 0;
    /**
     * Set from findSecondaryMatch when its run held a blank; scoreMatch then scores as if a blank
     * was in the match.
     */
    static int bonusRun = 0;
    /**
     * Cleared by scoreMatch on each match; while 0, a frame with no match keeps chainFlag set.
     */
    static int swapCompleted = 0;
    /**
     * Score-screen timing: the first frame sets scoreTimer one second ahead, then every half
     * second scoreStep rises by one and reveals the next row.
     */
    static long scoreTimer = 0L;
    static int scoreStep = 0;
    /**
     * Level points still to be counted into the total on the score screen.
     */
    static int pendingPoints = 0;
    /**
     * Score rows: 0 matches, 1 combos, 2 chains, 3 level points, 4 running total. advanceStep
     * clears 0-3 and keeps 4.
     */
    static int[] scores = new int[5];
    /**
     * Points earned this step by matches (0), combos (1) and chains (2); the score screen adds
     * them into scores[3].
     */
    static int[] pointsEarned = new int[5];
    /**
     * Centre banner: kind 0 none, 1 out of lives, 2 path done, 3 failure, 4 level intro.
     * bannerTicks counts frames left, bannerStep is the intro stage, and bannerSize grows from 4
     * to 60 by bannerSpeed per frame.
     */
    static int bannerKind = 0;
    static int bannerStep = 0;
    static long bannerTicks = 0L;
    static int bannerSize = 0;
    static int bannerSpeed = 4;
    /**
     * Time when the intro picture (state 1) gives way to the main menu.
     */
    static long introDeadline = 0L;
    /**
     * Time when the typed name is committed; 0 while still typing.
     */
    static long nameEntryEnd = 0L;
    /**
     * Time until which the empty-name prompt shows.
     */
    static long promptUntil = 0L;
    /**
     * Non-zero after a successful save; the saved message shows until confirmed.
     */
    static long savedUntil = 0L;
    /**
     * Time until which the no-saved-game message shows on state 12; waitChoice picks its text (0
     * for continue, 1 for level select).
     */
    static long waitUntil = 0L;
    static int waitChoice = 0;
    /**
     * Time until which the extra-life line blinks on the score screen.
     */
    static long bonusUntil = 0L;
    /**
     * True when the high-score table was reached from name entry; the table then offers only the
     * left soft key.
     */
    static boolean newHighScore = false;
    /**
     * Makes the map's back key open the review pause menu instead of returning to the game-select
     * screen.
     */
    static boolean reviewFlag = false;
    /**
     * Row of the new entry in the high-score table, drawn in style 3; -1 otherwise.
     */
    static int newScoreRank = -1;
    /**
     * Cursor row per screen state, kept across visits except where setScreen resets it.
     */
    static int[] menuCursors = new int[48];
    /**
     * Row chosen this frame, or -1; softAction is 0 when the right soft key went down this frame,
     * else -1. Both are rewritten by every drawMenuButtons call.
     */
    static int selectedAction = -1;
    static int softAction = -1;
    /**
     * Frames of the opening selection highlight; reset by setScreen and by every cursor move.
     */
    static int highlightStep = 0;
    /**
     * Per-row scroll of the two blood-stream layers; setScreen restarts them at 0, 10, 20 and so
     * on.
     */
    static int[][] scrollOffsets = new int[2][24];
    /**
     * Next ribbon point to refresh, an even index stepping by 2.
     */
    public static int ribbonIndex = 0;
    /**
     * Name-wheel letter positions in 8.8 fixed-point pixels, kept within nameLetters.length * 20
     * pixels.
     */
    public static int[] letterOffsets = new int[nameLetters.length];
    /**
     * Row of the body-map reveal; grows by 8 a frame until 436 and is reset by setScreen.
     */
    int transitionY = 0;
    /**
     * Scratch shared by the text routines: the accent index of the glyph being drawn, -1 for none.
     */
    public static int glyphIndex = -1;
    /**
     * 1 for each cleared level; stored from byte 99 of the save record.
     */
    static int[] levelCleared = new int[levelFiles.length];
    /**
     * Shared random source behind randomInt.
     */
    static Random random = new Random();
    public static Image avatarImage;
    public static Image cellsImage;
    public static Image titleImage;
    public static Image pathImage;
    private static Image syringeImage;
    private static Image sideSyringeImage;
    private static Image fillImage;
    private static Image livesImage;
    private static Image pillImage;
    private static Image bodyMapImage;
    private static Image organsImage;
    private static Image menuBackground;
    /**
     * Slot 0 holds the play background, tiled 2x2; setScreen(2) loads it for the current body and
     * non-play screens drop it.
     */
    private static Image[] backgroundImages = new Image[4];
    /**
     * Slots 0-2 are the three swimming cells and slot 3 the drifting blob; the logo screens drop
     * slot 3 and loadMenuImages reloads all four.
     */
    private static Image[] cellImages = new Image[4];
    private static Image logoImage;
    private static Image marvelImage;
    /**
     * Only one head image is kept at a time; drawInfoPanel clears all slots before loading the one
     * it needs.
     */
    private static Image[] headImages = new Image[4];
    private static Image[] fontImages = new Image[3];
    private static int headIndex = 0;
    private static Image buyImage;
    /**
     * Per-lane cell positions along the path: distance >> 16 is the segment index into pathCoords
     * pairs and the low 16 bits the fraction toward the next point. Index 0 is the leading cell
     * and each later index sits further back.
     */
    public static int[][] cellDistances = new int[2][cellCapacity];
    static int[][] waypoints = new int[2][512];
    static int[] waypointCount = {0, 0};
    /**
     * Per-lane x,y pairs, pathSize ints in use, that cells and probes interpolate between.
     */
    static int[][] pathCoords = new int[2][512];
    static int[] pathSize = {0, 0};
    static int[] trailCounts = {0, 0};
    /**
     * Per-lane records of four ints whose first three are tile id, x and y; loadLevel scales x and
     * y to the screen and the play frame draws them from pathImage.
     */
    static int[][] trailPoints = new int[2][512];
    /**
     * Path positions where each lane first enters and then leaves the 352x416 screen, found by
     * loadLevel.
     */
    static int[] entryPos = new int[2];
    static int[] exitPos = new int[2];
    /**
     * Live cells per lane; loadLevel starts each at cellCapacity.
     */
    static int[] cellCounts = {8, 8};
    /**
     * speedBase comes from the level file times 1000; speedCurrent holds it while not stunned,
     * speedScale is 1 or the fast-forward 4 or 8, speedAdjust a per-frame percentage and
     * speedBoost the catch-up percentage near the entry.
     */
    static int[] speedBase = {8, 8};
    static int[] speedCurrent = {8, 8};
    static int[] speedScale = {1, 1};
    static int[] speedAdjust = {0, 0};
    static int[] speedBoost = {0, 0};
    /**
     * Read per lane from the level file.
     */
    static int[] gapChance = {20, 20};
    /**
     * Per lane, how many cell steps past the entry the lead cell starts, from the level file.
     */
    static int[] pathStartIndex = {0, 0};
    /**
     * Travel accumulated since the last queued cell; each full cellStep adds or shifts one cell.
     */
    static int[] distanceRemainder = {0, 0};
    /**
     * Reset by loadLevel before Track.placeItems; drawHud divides pathProgress by it for the bar,
     * and lastProgress detects changes for the blink.
     */
    static int gapCount = 0;
    static int pathProgress = 0;
    static int lastProgress = 0;
    /**
     * Per lane; a value of 1 makes drawHud raise speedBase by 5 each frame.
     */
    static int[] emptyCounts = {0, 0};
    /**
     * Per lane, the cell kind a chained match must continue with next, 0 for none.
     */
    static int[] lastCellKind = {0, 0};
    /**
     * 1 for the frame a kind-6 cell was in the matched run.
     */
    static int specialFlag = 0;
    /**
     * Frames of stun per lane (150 from a pill); speedBase is held at 0 while it runs.
     */
    static long[] stunTimers = {0L, 0L};
    /**
     * Set by a pill reward; findMatches then looks for blank cells (kind 0) before normal
     * matching.
     */
    static int[] pendingSpecial = {0, 0};
    /**
     * Index of a kind-5 cell in the current run, -1 for none; scoreMatch gives a power-up when
     * set.
     */
    static int specialCell = -1;
    /**
     * 1 or 2, set from the level file's lane flag.
     */
    static int laneCount = 1;
    /**
     * Scratch points: loadLevel's path walks use probe, and computeTrailJoint leaves its results
     * in probe, edgeA, mid, mid2 and far.
     */
    static int probeX;
    static int probeY;
    static int edgeAX;
    static int edgeAY;
    static int midX;
    static int midY;
    static int midX2;
    static int midY2;
    static int farX;
    static int farY;
    static int[][] swapState = new int[2][cellCapacity];
    static int[][] swapAngle = new int[2][cellCapacity];
    static int[][] swapEndAngle = new int[2][cellCapacity];
    /**
     * Cell kinds: 1-4 are colours, 0 blank, 5 and 6 specials; blanks and specials count as wild in
     * matching.
     */
    static int[][] cellKinds = new int[2][cellCapacity];
    static int[][] cellX = new int[2][cellCapacity];
    static int[][] cellY = new int[2][cellCapacity];
    /**
     * Distance each cell had at its last position update.
     */
    static int[][] cellPrevPos = new int[2][cellCapacity];
    /**
     * Path distance still to pull each cell back after a removal; updateCells works it off half a
     * cell step per frame.
     */
    static int[][] cellPushback = new int[2][cellCapacity];
    /**
     * 0 normally, 1-7 while the removal animation runs.
     */
    static int[][] cellFlash = new int[2][cellCapacity];
    /**
     * Randomised per cell by loadLevel: phase 0-4094 and step 128-254.
     */
    static int[][] cellFrame = new int[2][cellCapacity];
    static int[][] cellFrameStep = new int[2][cellCapacity];
    /**
     * Per lane, indices of the two cells being swapped; updateCells moves both down by one when
     * the queue shifts while hasBonus is set.
     */
    static int[] swapFirst = {0, 0};
    static int[] swapSecond = {0, 0};
    static int[] swapFirstKind = {0, 0};
    static int[] swapSecondKind = {0, 0};
    static int swapFirstX = 0;
    static int swapFirstY = 0;
    static int swapSecondX = 0;
    static int swapSecondY = 0;
    /**
     * Four pill slots: state 0 free, 1 floating, 2-5 burst animation.
     */
    static int[] floaterX = {0, 0, 0, 0};
    static int[] floaterY = {0, 0, 0, 0};
    static int[] floaterState = {0, 0, 0, 0};
    /**
     * Frames until the next pill spawns; drawHud reseeds it at 600-1049.
     */
    static long floaterTimer = 0L;
    /**
     * Spacing between neighbouring cells in path units; loadLevel sets 114688.
     */
    static int cellStep;
    /**
     * Graphics of the frame being drawn, stored by renderFrame so helpers that draw through gfx
     * use the same target.
     */
    Graphics gfx = null;
    static SoundPlayer audio = new SoundPlayer();
    static SoundData soundData = new SoundData();
    int eventCursor = 0;
    int eventRow = 0;
    String bannerText = "";
    /**
     * Byte image of save record 1; only its first 128 bytes are written.
     */
    public byte[] saveBuffer;
    public RecordStore saveStore;
    char[] charBuffer;
    /**
     * syncRecords modes: only saveFlag (1) forces a write; loadFlag reads when a record exists and
     * otherwise writes the current values.
     */
    public static int loadFlag;
    public static int saveFlag;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean keyUp;
    public boolean keyDown;
    public boolean softLeft;
    public boolean softRight;
    public boolean keyFire;
    public boolean keyHash;
    public boolean keyClear;
    /**
     * True unless checkDemo's property test passes; demo mode swaps menus and ends play through
     * purchase screen 38.
     */
    public static boolean demoMode;
    /**
     * purchaseNeeded is true when HO-BuySetup enabled the menu row (buyMenu) or the exit screen
     * (buyExit); buyPrompt marks the buy screen as opened from the main menu.
     */
    public static boolean purchaseNeeded;
    public static boolean buyMenu;
    public static boolean buyExit;
    /**
     * Non-zero while the exit purchase screen counts down to the closing logo.
     */
    public static long exitDeadline;
    public static boolean buyPrompt;
    public static String purchaseUrl;
    public static String purchaseLabel;
    /**
     * Word file bytes, and a stream over them that getWord rewinds for each lookup.
     */
    static byte[] babbleData;
    static byte languageIndex;
    protected static DataInputStream babbleStream;
    /**
     * Locale codes by language index; they name the word file and the per-language purchase
     * properties.
     */
    public static final String[] localeCodes;

    static {
        loadFlag = 0;
        saveFlag = 1;
        demoMode = false;
        purchaseNeeded = false;
        buyMenu = false;
        buyExit = false;
        exitDeadline = 0L;
        buyPrompt = false;
        // Language 0 until loadBabbleFile sets the chosen one.
        languageIndex = 0;
        localeCodes = new String[]{"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"};
    }

    /**
     * Starts with a 128-byte save buffer and every key flag clear.
     */
    public GameCanvas() {
        saveBuffer = new byte[128];
        saveStore = null;
        keyLeft = false;
        keyRight = false;
        keyUp = false;
        keyDown = false;
        softLeft = false;
        softRight = false;
        keyFire = false;
        keyHash = false;
        keyClear = false;
    }

    /**
     * The first call only starts the two-second logo. Later calls send an active game or pause
     * menu to the pause menu and other screens to the interrupt screen 18, except the language
     * menu, title loader, first logo and second splash, which keep running.
     */
    protected final void showNotify() {
        if (!started) {
            started = true;
            splashDeadline = System.currentTimeMillis() + 2000L;
            return;
        }
        if (screenState != 18) {
            returnState = screenState;
        }
        if (screenState != 40 && screenState != 0 && screenState != 11 && screenState != 36) {
            if (screenState != 2 && screenState != 4) {
                screenState = 18;
            } else {
                screenState = 4;
            }
        }
        // Kept if already set, so time paused before the interruption still counts once.
        if (pauseStart == 0L) {
            pauseStart = System.currentTimeMillis();
        }
    }

    /**
     * Writes settings, scores and flags without touching the saved game position.
     */
    public final void saveSettings() {
        settingsOnly = true;
        syncRecords(saveFlag);
    }

    /**
     * Same redirection as showNotify, plus it remembers whether music was playing so screen 18 can
     * restart it.
     */
    protected final void hideNotify() {
        wasPlaying = musicPlaying;
        if (screenState != 18) {
            returnState = screenState;
        }
        if (screenState != 40 && screenState != 0 && screenState != 11 && screenState != 36) {
            if (screenState != 2 && screenState != 4) {
                screenState = 18;
            } else {
                screenState = 4;
            }
        }
        if (pauseStart == 0L) {
            pauseStart = System.currentTimeMillis();
        }
    }

    /**
     * All drawing and per-frame logic runs from paint, so game state advances once per repaint.
     */
    public final void paint(Graphics g) {
        renderFrame(g);
    }

    /**
     * Asks for a repaint and sleeps 40 ms; an interrupted sleep is ignored.
     */
    public final void waitFrame() {
        repaint();
        try {
            Thread.sleep(40L);
            Thread.yield();
        } catch (Exception e) {}
    }

    /**
     * Draws and updates one frame of the screen selected by screenState. Each case draws first and
     * then handles the key flags; at the end latches clear only when no key is held, and
     * frameCounter advances once per call.
     */
    private void renderFrame(Graphics graphics) {
        this.gfx = graphics;
        frameTime = System.currentTimeMillis();
        switch (screenState) {
            case 0:
                // First visit: loads the title and side syringe and reads the saved record, then
                // draws nothing this frame.
                if (titleImage == null) {
                    try {
                        titleImage = Image.createImage("/title.png");
                        syncRecords(loadFlag);
                        sideSyringeImage = Image.createImage("/lsyringe.png");
                    } catch (Exception e) {}
                    break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 352, 416);
                // (352 - w) >> 1 centres the image because shifts bind looser than minus; a
                // 200-pixel-wide title gives 76.
                graphics.drawImage(titleImage, 352 - titleImage.getWidth() >> 1, 416 - titleImage.getHeight() >> 1, 0);
                graphics.setColor(32992);
                // Loading bar: the fill starts 3 px right of the syringe's left edge plus 12 px
                // per step and narrows by 12, from 63 px at step 0 to 3 px at step 5.
                graphics.fillRect((352 - sideSyringeImage.getWidth() >> 1) + 3 + titleStep * 12, 403, 63 - titleStep * 12, 8);
                // The plunger image slides 12 px right per step, clipped to a 10-row strip.
                graphics.setClip((352 - sideSyringeImage.getWidth() >> 1) - 64 + titleStep * 12 + 5, 401, sideSyringeImage.getWidth(), 10);
                graphics.drawImage(sideSyringeImage, (352 - sideSyringeImage.getWidth() >> 1) - 64 + titleStep * 12 + 5, 386, 0);
                graphics.setClip(352 - sideSyringeImage.getWidth() >> 1, 399, sideSyringeImage.getWidth(), 15);
                graphics.drawImage(sideSyringeImage, 352 - sideSyringeImage.getWidth() >> 1, 399, 0);
                graphics.setClip(0, 0, 352, 416);
                // Step 0 only shows the empty bar, so the screen appears before the first load
                // blocks.
                if (titleStep == 0) {
                    titleStep++;
                    break;
                }
                // Load the game resources step by step while the loading bar fills
                try {
                    switch (titleStep) {
                        // Tables, scale factor, fonts and the Track come first because later
                        // screens use them; bg00 is loaded only to measure its width and then
                        // dropped.
                        case 1: {
                            initTables(true);
                            backgroundImages[0] = Image.createImage("/bg00.png");
                            scaleFactor = backgroundImages[0].getWidth() * 2;
                            backgroundImages[0] = null;
                            loadFontImages();
                            gameView = new Track(this);
                            break;
                        }
                        case 2:
                            for (int i = 0; i < 4; i++) {
                                cellImages[i] = Image.createImage("/biocell" + i + ".png");
                            }
                            break;
                        case 3:
                            menuBackground = Image.createImage("/menubg2.png");
                            break;
                        case 4:
                            fillImage = Image.createImage("/sfill.png");
                            syringeImage = Image.createImage("/syringe.png");
                            avatarImage = Image.createImage("/avatar.png");
                            break;
                        case 5:
                            livesImage = Image.createImage("/lives.png");
                            pillImage = Image.createImage("/pu0.png");
                            organsImage = Image.createImage("/organs.png");
                            // The sound player gets its data before it loads the sounds.
                            audio.data = soundData;
                            audio.loadSounds();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {}
                titleStep++;
                // After step 5: without a language the language menu opens; otherwise the word
                // file and purchase data load and the sound question follows.
                if (titleStep == 6) {
                    this.gfx.setColor(0);
                    this.gfx.fillRect(0, 0, 352, 416);
                    idleCounter = 0;
                    centerX = 40;
                    centerY = 40;
                    if (languageChoice == -1) {
                        setScreen(40);
                        break;
                    }
                    loadBabbleFile("language", languageChoice);
                    loadPurchaseInfo();
                    setScreen(19);
                }
                break;
            case 1:
                // Intro picture on a dark blue fill until introDeadline, three seconds after
                // setScreen(1), then the main menu.
                this.gfx.setColor(11, 21, 81);
                this.gfx.fillRect(0, 0, 352, 416);
                if (titleImage == null) {
                    loadTitleImage();
                }
                this.gfx.drawImage(titleImage, 352 - titleImage.getWidth() >> 1, 416 - titleImage.getHeight() >> 1, 0);
                if (introDeadline < frameTime) {
                    // firstFrame makes the menu blobs start at their fixed layout; pageLatch stops
                    // a held key from picking the first menu row.
                    firstFrame = true;
                    titleImage = null;
                    setScreen(6);
                    pageLatch = 1;
                }
                break;
            case 2:
                // Background, ripples and blobs go first and path tiles next, so cells, sprites
                // and the HUD drawn later sit on top.
                drawBackground(this.gfx, bodyIndex);
                drawRipples(this.gfx);
                drawFloatingCells(this.gfx, 6);
                for (int lane = 0; lane < laneCount; lane++) {
                    // pathTileFrames has 4 ints per tile id (source x, source y, width, height):
                    // the clip is the tile's size and the sheet is offset by its source corner.
                    for (int j = 0; j < trailCounts[lane]; j += 4) {
                        this.gfx.setClip(trailPoints[lane][j + 1], trailPoints[lane][j + 2],
                                pathTileFrames[(trailPoints[lane][j] << 2) + 2], pathTileFrames[(trailPoints[lane][j] << 2) + 3]);
                        this.gfx.drawImage(pathImage, trailPoints[lane][j + 1] - pathTileFrames[trailPoints[lane][j] << 2],
                                trailPoints[lane][j + 2] - pathTileFrames[(trailPoints[lane][j] << 2) + 1], 0);
                    }
                }
                this.gfx.setClip(0, 0, 352, 416);
                // Reset before drawPlayerSprite and scoreMatch raise it, so the multiplier holds
                // only for this frame.
                comboMultiplier = 1;
                // Cells move and get screen positions before Track draws, and matching runs after
                // both, so it sees this frame's positions.
                updateCells();
                gameView.updateAndDraw(this.gfx);
                if (hasBonus) {
                    Track.animateSwap();
                }
                // The sprite pass and the avatar drawn next use a 60-pixel size.
                spriteSize = 60;
                Track.drawSprites(this.gfx);
                drawFloaters(this.gfx);
                drawPlayerSprite(this.gfx);
                // findMatches flags at most one run; removeMatches animates and deletes flagged
                // runs over later frames.
                findMatches();
                removeMatches();
                drawHud(this.gfx);
                drawParticles(this.gfx);
                if (activeEvent > 0) {
                    drawInfoPanel(this.gfx);
                }
                // pauseStart is stored so the pause time can be added to pausedTotal on resume.
                if (softRight && inputLatch == 0) {
                    inputLatch = 1;
                    if (pauseStart == 0L) {
                        pauseStart = System.currentTimeMillis();
                    }
                    setScreen(4);
                }
                // While a panel waits for a key, soft-left or fire moves on and this frame's
                // fast-forward is skipped.
                if (activeEvent > 0 && eventPhase == 1) {
                    if (!softLeft && !keyFire || inputLatch != 0) {
                        break;
                    }
                    inputLatch = 1;
                    // 36 follows a lost life and restarts the step; 37 follows running out of
                    // lives and opens the score screen.
                    if (activeEvent == 36) {
                        loadLevel();
                        break;
                    }
                    if (activeEvent == 37) {
                        scoreTimer = 0L;
                        scoreStep = 0;
                        setScreen(7);
                        break;
                    }
                    // A levelEvents sequence: entries from index 3 come in (event, head) pairs;
                    // each press shows the next pair and past the end the panel slides out. A
                    // trigger-255 row then opens the score screen.
                    if (eventCursor > 0) {
                        eventCursor += 2;
                        if (eventCursor >= levelEvents[eventRow].length) {
                            eventPhase = 2;
                            if (levelEvents[eventRow][1] == 255) {
                                scoreTimer = 0L;
                                scoreStep = 0;
                                setScreen(7);
                            }
                            break;
                        }
                        activeEvent = levelEvents[eventRow][eventCursor];
                        headIndex = levelEvents[eventRow][eventCursor + 1];
                        textLines = null;
                        break;
                    }
                    eventPhase = 2;
                    break;
                }
                // Soft-left held with fireLatch clear fast-forwards the avatar's lane: it ends a
                // stun and sets speedScale to 8 when speedCurrent is below 4000, else 4. With the
                // key up both lanes go back to 1.
                if (softLeft && fireLatch == 0) {
                    if (stunTimers[activeLane] > 0L) {
                        stunTimers[activeLane] = 0L;
                        speedBase[activeLane] = speedCurrent[activeLane];
                    }
                    if (speedCurrent[activeLane] < 4000) {
                        speedScale[activeLane] = 8;
                        break;
                    }
                    speedScale[activeLane] = 4;
                    break;
                }
                speedScale[0] = 1;
                speedScale[1] = 1;
                break;
            case 3: {
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                // After name entry only the left soft label (word 106) is offered; otherwise only
                // the right one (word 101).
                if (newHighScore) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 5, 0, 0, menuCursors[screenState], 106, 0);
                } else {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 5, 0, 0, menuCursors[screenState], 0, 101);
                }
                for (int i = 0; i < highScoreNames.length; i++) {
                    int style;
                    // The newly entered rank is drawn white (style 3).
                    if (newScoreRank == i) {
                        style = 3;
                    } else {
                        style = 1;
                    }
                    drawText(this.gfx, "" + (i + 1) + ".", 16, 124 + i * 30, 0, 416, style);
                    drawText(this.gfx, highScoreNames[i], 68, 124 + i * 30, 0, 416, style);
                    drawText(this.gfx, "" + highScores[i], 240, 124 + i * 30, 0, 416, style);
                }
                // Normal visits leave with the right soft key; after name entry with soft-left or
                // fire.
                if (softAction >= 0 && !newHighScore || newHighScore && (softLeft || keyFire)) {
                    setScreen(6);
                    newScoreRank = -1;
                    newHighScore = false;
                }
                break;
            }
            case 4:
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                // From the map review the menu has six rows from word 30, else five from word 24.
                if (pausedFromMap) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 29, 0, 6, menuCursors[screenState], 100, 0);
                } else {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 23, 0, 5, menuCursors[screenState], 100, 0);
                }
                // Rows: 0 continue, 1 sound, 2 help, 3 hints, 4 save or quit, 5 quit.
                switch (selectedAction) {
                    // Continue goes back to the map, or resumes play and adds the paused time.
                    case 0:
                        if (pausedFromMap) {
                            pausedFromMap = false;
                            setScreen(9);
                        } else {
                            pausedTotal += System.currentTimeMillis() - pauseStart;
                            pauseStart = 0L;
                            setScreen(2);
                        }
                        inputLatch = 1;
                        // fireLatch stops the held key from fast-forwarding on the first play
                        // frame.
                        fireLatch = 1;
                        break;
                    case 1:
                        musicOn = 1 - musicOn;
                        if (musicOn == 0) {
                            audio.setEnabled(false);
                            break;
                        }
                        audio.setEnabled(true);
                        break;
                    case 2:
                        confirmPending = true;
                        setScreen(5);
                        break;
                    case 3:
                        hintsOn = 1 - hintsOn;
                        // Turning hints off also closes a hint panel that is on show.
                        if (hintsOn == 0 && activeEvent <= 8) {
                            activeEvent = 0;
                        }
                        break;
                    // From the map, row 4 opens the save prompt; otherwise the quit confirmation.
                    case 4:
                        confirmPending = true;
                        if (pausedFromMap) {
                            setScreen(22);
                        } else {
                            setScreen(10);
                        }
                        inputLatch = 1;
                        break;
                    case 5:
                        confirmPending = true;
                        setScreen(10);
                        inputLatch = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                // Help menu rows: demo mode five from word 54, a purchase-menu build five from
                // word 48 with the purchase label in row 4, others four from word 48.
                if (demoMode) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 53, 0, 5, menuCursors[screenState], 100, 101);
                } else if (purchaseNeeded && !demoMode && buyMenu) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 47, 0, 5, menuCursors[screenState], 100, 101);
                } else {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 47, 0, 4, menuCursors[screenState], 100, 101);
                }
                // Text pages open at their top.
                listScroll = 0;
                if (selectedAction == 0) {
                    setScreen(14);
                }
                if (selectedAction == 1) {
                    setScreen(16);
                }
                if (selectedAction == 2) {
                    setScreen(15);
                }
                if (selectedAction == 3) {
                    setScreen(17);
                }
                // Row 4 opens page 44 in demo mode, else page 43, whose title is the purchase
                // label.
                if (selectedAction == 4) {
                    if (demoMode) {
                        setScreen(44);
                    } else {
                        setScreen(43);
                    }
                }
                // Back returns to the pause menu when entered from there (confirmPending), else to
                // the main menu.
                if (softAction >= 0) {
                    if (confirmPending) {
                        confirmPending = false;
                        setScreen(4);
                        break;
                    }
                    setScreen(6);
                }
                break;
            case 6:
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                // Main menu rows: demo mode seven from word 16, a purchase-menu build seven from
                // word 8 with the purchase label in row 5, others six from word 1.
                if (demoMode) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 15, 0, 7, menuCursors[screenState], 100, 103);
                } else if (purchaseNeeded && !demoMode && buyMenu) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 7, 0, 7, menuCursors[screenState], 100, 103);
                } else {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 0, 0, 6, menuCursors[screenState], 100, 103);
                }
                // Rows: 0 new game, 1 options (reading the record first), 2 help, 3 about, 4 high
                // scores, 5 purchase or quit, 6 quit in demo or purchase builds.
                switch (selectedAction) {
                    case 0:
                        resetProgress();
                        setScreen(12);
                        break;
                    case 1:
                        syncRecords(loadFlag);
                        setScreen(8);
                        break;
                    case 2:
                        setScreen(5);
                        break;
                    case 3:
                        menuScroll = 10;
                        setScreen(13);
                        break;
                    case 4:
                        setScreen(3);
                        break;
                    case 5:
                        if (demoMode) {
                            setScreen(38);
                            unlockPending = true;
                            break;
                        }
                        if (buyMenu) {
                            buyPrompt = true;
                            setScreen(24);
                            break;
                        }
                        setScreen(23);
                        break;
                    case 6:
                        if (demoMode) {
                            setScreen(23);
                            break;
                        }
                        if (purchaseNeeded) {
                            setScreen(23);
                        }
                        break;
                    default:
                        break;
                }
                // Back from the main menu asks whether to leave (state 23).
                if (softAction >= 0) {
                    setScreen(23);
                }
                break;
            case 7: {
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                // Soft keys appear from step 1 and the left one only once every row has shown and
                // the count has finished; the title is word 96 when out of lives, else 97.
                if (scoreStep >= 1) {
                    if (scoreStep > 6 && pendingPoints == 0) {
                        if (lives < 0) {
                            menuCursors[screenState] = drawMenuButtons(this.gfx, 96, 0, 0, menuCursors[screenState], 102, 0);
                        } else {
                            menuCursors[screenState] = drawMenuButtons(this.gfx, 97, 0, 0, menuCursors[screenState], 102, 0);
                        }
                    } else if (lives < 0) {
                        menuCursors[screenState] = drawMenuButtons(this.gfx, 96, 0, 0, menuCursors[screenState], 0, 0);
                    } else {
                        menuCursors[screenState] = drawMenuButtons(this.gfx, 97, 0, 0, menuCursors[screenState], 0, 0);
                    }
                }
                int offsetY = 0;
                // Row i appears when scoreStep reaches i + 2, half a second apart.
                for (int i = 0; i < 5 && scoreStep >= i + 2; i++) {
                    // The total row (i = 4) gets a white frame.
                    if (i == 4) {
                        this.gfx.setColor(65535);
                        this.gfx.drawRect(-2, 90 + offsetY - 2, 356, fontHeights[1] + 2);
                    }
                    drawText(this.gfx, getWord(91 + i), 30, 90 + offsetY, 0, 416, 1);
                    drawText(this.gfx, "" + scores[i], 200, 90 + offsetY, 0, 416, 1);
                    offsetY += 30;
                    // An extra line between level points and total: on the final step the life
                    // bonus (2500 per life, counting the current one), otherwise a blinking
                    // extra-life note.
                    if (i == 3 && currentLevel == 13 && currentStep == levelFiles[currentLevel].length - 1) {
                        drawText(this.gfx, getWord(99) + (lives + 1), 30, 90 + offsetY, 0, 416, 1);
                        drawText(this.gfx, "" + 2500 * (lives + 1), 200, 90 + offsetY, 0, 416, 1);
                    } else if (i == 3 && bonusUntil > System.currentTimeMillis() && (frameCounter & 3) < 2) {
                        drawText(this.gfx, getWord(98), 30, 90 + offsetY, 0, 416, 1);
                    }
                    if (i == 3) {
                        offsetY += 30;
                    }
                }
                // Count the pending points into the total score
                if (scoreStep >= 6 && pendingPoints > 0) {
                    // Counts in the largest step that fits: 2345 pending takes two 1000s, three
                    // 100s, four 10s and a final 5, over ten frames.
                    if (pendingPoints > 1000) {
                        scores[4] += 1000;
                        pendingPoints -= 1000;
                    } else if (pendingPoints > 100) {
                        scores[4] += 100;
                        pendingPoints -= 100;
                    } else if (pendingPoints > 10) {
                        scores[4] += 10;
                        pendingPoints -= 10;
                    } else {
                        scores[4] += pendingPoints;
                        pendingPoints = 0;
                    }
                }
                // Leaving needs the count finished, a confirm key and a clear latch.
                if (scoreStep > 6 && pendingPoints == 0 && (softLeft || keyFire) && inputLatch == 0) {
                    // A replayed level ends after its last step.
                    if (replayMode && currentStep == levelFiles[currentLevel].length - 1) {
                        setScreen(6);
                    } else if (lives >= 0 && (currentLevel != 13 || currentStep != levelFiles[currentLevel].length - 1)) {
                        advanceStep();
                        if (replayMode) {
                            loadLevel();
                            setScreen(2);
                        } else {
                            retryPending = true;
                            setScreen(22);
                        }
                    } else {
                        // Finishing the final level sets clearedCount to the number of levels, so
                        // the level-select list shows them all.
                        if (currentLevel == 13 && currentStep == levelFiles[currentLevel].length - 1 && lives >= 0) {
                            clearedCount = levelFiles.length;
                        }
                        // Out of lives or finished: name entry when the total beats a table entry,
                        // else the settings and table are saved and the intro picture shows again.
                        if (isHighScore(scores[4])) {
                            setScreen(21);
                        } else {
                            settingsOnly = true;
                            syncRecords(saveFlag);
                            startMusic();
                            setScreen(1);
                        }
                    }
                    inputLatch = 1;
                }
                // First frame on this screen computes the level points once.
                if (scoreTimer == 0L) {
                    scoreTimer = frameTime + 1000L;
                    if (lives < 0) {
                        scores[3] = 0;
                        pendingPoints = 0;
                        break;
                    }
                    // Level points are the pill points already in scores[3] plus match, combo and
                    // chain points.
                    scores[3] = scores[3] + pointsEarned[0] + pointsEarned[1] + pointsEarned[2];
                    pendingPoints = scores[3];
                    // The final step pays 2500 per life into the count but not into scores[3]:
                    // lives 2 adds 7500.
                    if (currentLevel == 13 && currentStep == levelFiles[currentLevel].length - 1) {
                        pendingPoints += 2500 * (lives + 1);
                    }
                    // 5000 or more level points earn a life up to 4, except on the final step, and
                    // show the note for six seconds.
                    if (scores[3] >= 5000 && lives < 4 && (currentLevel != 13 || currentStep != levelFiles[currentLevel].length - 1)) {
                        lives++;
                        bonusUntil = System.currentTimeMillis() + 6000L;
                    }
                    break;
                }
                // Each half second reveals the next row with a sound, up to step 7.
                if (frameTime > scoreTimer) {
                    scoreTimer = frameTime + 500L;
                    scoreStep++;
                    if (scoreStep < 8) {
                        playSound(-1);
                    }
                }
                break;
            }
            case 8:
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                if (demoMode) {
                    // Options rows: demo mode three, otherwise a fourth row for the score reset.
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 42, 0, 3, menuCursors[screenState], 100, 101);
                } else {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 42, 0, 4, menuCursors[screenState], 100, 101);
                }
                if (selectedAction == 0) {
                    musicOn = 1 - musicOn;
                    if (musicOn == 0) {
                        audio.setEnabled(false);
                    } else {
                        audio.setEnabled(true);
                    }
                }
                if (selectedAction == 1) {
                    controlMode = 1 - controlMode;
                }
                if (selectedAction == 2) {
                    hintsOn = 1 - hintsOn;
                    if (hintsOn == 0) {
                        activeEvent = 0;
                    }
                }
                if (selectedAction == 3) {
                    setScreen(41);
                }
                // Back writes the full record (settingsOnly false) and returns to the main menu.
                if (softAction >= 0) {
                    settingsOnly = false;
                    syncRecords(saveFlag);
                    setScreen(6);
                }
                break;
            case 9: {
                // organDetailFrames has 6 ints per level: screen x, screen y, source x, source y,
                // width, height.
                int frameBase = currentLevel * 6;
                if (bodyMapImage == null) {
                    loadBodyMap();
                }
                if (menuBackground != null) {
                    this.gfx.drawImage(menuBackground, 0, 0, 0);
                } else {
                    this.gfx.setColor(255);
                    this.gfx.fillRect(0, 0, 352, 416);
                }
                // Only rows above transitionY show the map, so it is revealed from the top down.
                this.gfx.setClip(0, 0, 352, transitionY);
                this.gfx.drawImage(bodyMapImage, 0, 0, 0);
                // The current level's detail is drawn once the reveal has passed its bottom edge.
                if (transitionY > organDetailFrames[frameBase + 1] + organDetailFrames[frameBase + 5] || transitionY >= 416) {
                    this.gfx.setClip(organDetailFrames[frameBase], organDetailFrames[frameBase + 1],
                            organDetailFrames[frameBase + 4], organDetailFrames[frameBase + 5]);
                    this.gfx.drawImage(organsImage, organDetailFrames[frameBase] - organDetailFrames[frameBase + 2],
                            organDetailFrames[frameBase + 1] - organDetailFrames[frameBase + 3], 0);
                    this.gfx.setClip(0, 0, 352, 416);
                }
                // organPositions holds an x,y pair per level; icons appear as the reveal reaches
                // them, and only for levels in the current body.
                for (int i = 0; i < organPositions.length; i += 2) {
                    if (transitionY >= organPositions[i + 1]) {
                        int inBody = 0;
                        for (int k = 0; k < bodyLevels[bodyIndex].length; k++) {
                            if (i >> 1 == bodyLevels[bodyIndex][k]) {
                                inBody = 1;
                            }
                        }
                        if (inBody != 0) {
                            this.gfx.setClip(organPositions[i] - 3, organPositions[i + 1] - 3, organIconFrames[2], organIconFrames[3]);
                            // Cleared levels show the cleared icon, blinking when it is the
                            // replayed level; the next level in normal play blinks the plain icon;
                            // others show it steady. Blinks are 4 frames on, 4 off.
                            if (levelCleared[i >> 1] == 1) {
                                if (i >> 1 != currentLevel || !replayMode || (frameCounter & 7) >= 4) {
                                    this.gfx.drawImage(organsImage, organPositions[i] - 3 - organIconFrames[4],
                                            organPositions[i + 1] - 3 - organIconFrames[5], 0);
                                }
                            } else if (i >> 1 == bodyLevels[bodyIndex][cellIndex] && !replayMode) {
                                if ((frameCounter & 7) < 4) {
                                    this.gfx.drawImage(organsImage, organPositions[i] - 3 - organIconFrames[0],
                                            organPositions[i + 1] - 3 - organIconFrames[1], 0);
                                }
                            } else {
                                this.gfx.drawImage(organsImage, organPositions[i] - 3 - organIconFrames[0],
                                        organPositions[i + 1] - 3 - organIconFrames[1], 0);
                            }
                        }
                    }
                }
                this.gfx.setClip(0, 0, 352, 416);
                // A fading 8-line edge runs along the reveal row, and the menu background covers
                // everything below it.
                if (transitionY < 436) {
                    for (int k = 0; k < 8; k++) {
                        this.gfx.setColor(14737663 - k * 1052672);
                        this.gfx.fillRect(0, transitionY - k * 2, 352, 1);
                    }
                    this.gfx.setClip(0, transitionY, 352, 416);
                    if (menuBackground != null) {
                        this.gfx.drawImage(menuBackground, 0, 0, 0);
                    }
                    transitionY += 8;
                }
                int labelWidth = 0;
                // Labels 74-76 in style 0, then values after the widest label: level name,
                // levelInfo[level * 2] and the number of steps.
                for (int k = 0; k < 3; k++) {
                    drawText(this.gfx, getWord(74 + k), 4, 6 + k * 12, 0, 416, 0);
                    if (measureText(getWord(74 + k), 0) > labelWidth) {
                        labelWidth = measureText(getWord(74 + k), 0);
                    }
                }
                drawText(this.gfx, getWord(77 + currentLevel), 6 + labelWidth, 6, 0, 416, 0);
                drawText(this.gfx, "" + levelInfo[currentLevel << 1], 6 + labelWidth, 18, 0, 416, 0);
                drawText(this.gfx, "" + levelFiles[currentLevel].length, 6 + labelWidth, 30, 0, 416, 0);
                // Back opens the review pause menu when reviewing, else returns to game select.
                if (reviewFlag) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, -1, 0, 0, menuCursors[screenState], 100, 128);
                } else {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, -1, 0, 0, menuCursors[screenState], 100, 101);
                }
                // Select loads the step, restarts the blobs, loads path tiles and starts play.
                if (selectedAction == 0) {
                    bodyMapImage = null;
                    loadLevel();
                    firstFrame = true;
                    // Only the 6 slots drawFloatingCells uses are restarted.
                    for (int k = 0; k < 6; k++) {
                        slotInit[k] = 0;
                    }
                    loadPathImage();
                    setScreen(2);
                    break;
                }
                if (softAction >= 0) {
                    if (reviewFlag) {
                        pausedFromMap = true;
                        setScreen(4);
                        break;
                    }
                    setScreen(12);
                    break;
                }
                // The blood streams are drawn after the buttons, on top of the map.
                drawBloodStream(this.gfx, 7, 63, 24, 0);
                drawBloodStream(this.gfx, 143, 37, 10, 1);
                break;
            }
            case 10:
            case 23:
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                // 10 confirms leaving a game (rows from word 37), 23 confirms leaving the
                // application (rows from word 40).
                if (screenState == 10) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 36, 0, 2, menuCursors[screenState], 100, 101);
                } else {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 39, 0, 2, menuCursors[screenState], 100, 101);
                }
                // Reached from the pause menu: row 1 saves settings only and goes to the main
                // menu; row 0 or back returns to the pause menu.
                if (confirmPending) {
                    if (selectedAction == 1) {
                        settingsOnly = true;
                        syncRecords(saveFlag);
                        setScreen(6);
                        confirmPending = false;
                        pausedFromMap = false;
                    }
                    if (selectedAction != 0 && softAction < 0) {
                        break;
                    }
                    setScreen(4);
                    confirmPending = false;
                    break;
                }
                // From the main menu: row 1 leaves through the demo screen, the exit purchase
                // screen (3 s) or the closing logo; row 0 or back returns to the main menu.
                pausedFromMap = false;
                if (selectedAction == 1) {
                    if (demoMode) {
                        setScreen(38);
                    } else if (buyExit) {
                        exitDeadline = System.currentTimeMillis() + 3000L;
                        setScreen(24);
                    } else {
                        setScreen(20);
                        splashDeadline = System.currentTimeMillis() + 2000L;
                    }
                }
                if (selectedAction != 0 && softAction < 0) {
                    break;
                }
                setScreen(6);
                break;
            case 11:
            case 20:
                // The logo screens free the large images other screens use.
                buyImage = null;
                titleImage = null;
                cellImages[3] = null;
                if (logoImage == null) {
                    try {
                        logoImage = Image.createImage("/handsonlogo.png");
                    } catch (Exception e) {}
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 352, 416);
                graphics.drawImage(logoImage, 352 - logoImage.getWidth() >> 1, 416 - logoImage.getHeight() >> 1, 0);
                // The closing logo (20) adds two text lines, top and bottom.
                if (screenState == 20) {
                    drawCenteredText(graphics, "(C) 2007 EXAMPLE STUDIO", 1, 0, 416, 1);
                    drawCenteredText(graphics, "WWW.PUBLISHER.EXAMPLE", 394, 0, 416, 1);
                }
                // After two seconds the first logo hands over to the second splash (36) with a new
                // deadline; the closing logo clears Genetix.running.
                if (System.currentTimeMillis() > splashDeadline) {
                    if (screenState == 11) {
                        screenState = 36;
                        splashDeadline = System.currentTimeMillis() + 2000L;
                        break;
                    }
                    Genetix.running = false;
                }
                break;
            case 12:
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                // While the no-save message runs only it is drawn and keys are ignored.
                if (waitUntil > System.currentTimeMillis()) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 130, 0, 0, menuCursors[screenState], 0, 0);
                    if (waitChoice == 1) {
                        drawTextBlock(this.gfx, 145, 138);
                        break;
                    }
                    drawTextBlock(this.gfx, 144, 138);
                    break;
                }
                // Demo mode offers only the first row, a new game.
                if (demoMode) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 130, 0, 1, menuCursors[screenState], 100, 101);
                } else {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 130, 0, 3, menuCursors[screenState], 100, 101);
                }
                switch (selectedAction) {
                    // New game resets progress and runs the nine-page intro.
                    case 0:
                        resetProgress();
                        introStep = 0;
                        replayMode = false;
                        setScreen(37);
                        break;
                    case 1:
                        // Continue reloads the record; at step 0 the map shows, otherwise play
                        // resumes inside the level.
                        if (hasSavedGame == 1) {
                            syncRecords(loadFlag);
                            replayMode = false;
                            // reviewFlag lets the map open the review pause menu once the first
                            // level is cleared.
                            if (levelCleared[0] > 0) {
                                reviewFlag = true;
                            }
                            if (currentStep == 0) {
                                bodyMapImage = null;
                                setScreen(9);
                                break;
                            }
                            loadLevel();
                            firstFrame = true;
                            for (int i = 0; i < 6; i++) {
                                slotInit[i] = 0;
                            }
                            loadPathImage();
                            setScreen(2);
                            break;
                        }
                        // No saved game: message 144 shows for two seconds.
                        waitUntil = System.currentTimeMillis() + 2000L;
                        waitChoice = 0;
                        textLines = null;
                        break;
                    case 2:
                        // Level select also needs a saved game and reloads the record, which
                        // refreshes clearedCount.
                        if (hasSavedGame == 1) {
                            syncRecords(loadFlag);
                            setScreen(39);
                            break;
                        }
                        waitUntil = System.currentTimeMillis() + 2000L;
                        waitChoice = 1;
                        textLines = null;
                        break;
                    default:
                        break;
                }
                // Back here reads the raw softRight flag with inputLatch, apart from
                // drawMenuButtons.
                if (softRight && inputLatch == 0) {
                    setScreen(6);
                    inputLatch = 1;
                }
                break;
            case 13: {
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                menuCursors[screenState] = drawMenuButtons(this.gfx, 4, 0, 0, menuCursors[screenState], 0, 101);
                if (textLines == null) {
                    wrapText(getWord(150), 348, 1);
                }
                int i;
                for (i = 0; i < textLines.size(); i++) {
                    // Lines are 20 px apart from y 90 plus menuScroll and drawn only between y 70
                    // and 396.
                    if (90 + 20 * i + menuScroll > 70 && 90 + 20 * i + menuScroll < 396) {
                        String line = (String) textLines.elementAt(i);
                        if (i == 1) {
                            drawCenteredText(this.gfx, "V" + versionText, 90 + 20 * i + menuScroll, 90, 306, 1);
                        } else {
                            drawCenteredText(this.gfx, line, 90 + 20 * i + menuScroll, 90, 306, 1);
                        }
                    }
                }
                // Scrolls 4 px per frame while down is held and the text end is below 376; up
                // scrolls back to the top at 10.
                if (keyDown && 90 + 20 * i + menuScroll > 376) {
                    menuScroll -= 4;
                }
                if (keyUp && menuScroll < 10) {
                    menuScroll += 4;
                }
                drawArrows(this.gfx, 0, 352, 412, menuScroll < 10 ? 1 : 0, 90 + 20 * i + menuScroll > 376 ? 1 : 0, 16, 65535);
                if (softAction >= 0) {
                    setScreen(6);
                }
                break;
            }
            case 14:
            case 15:
            case 16:
            case 17:
            case 43:
            case 44: {
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                // Title word by page: 14 uses 61, 15 uses 66, 16 uses 64, 17 uses 68, 43 uses 70
                // and 44 uses 72; the body text is the word after the title.
                int labelId = 61;
                if (screenState == 15) {
                    labelId = 66;
                } else if (screenState == 16) {
                    labelId = 64;
                } else if (screenState == 17) {
                    labelId = 68;
                } else if (screenState == 43) {
                    labelId = 70;
                } else if (screenState == 44) {
                    labelId = 72;
                }
                if (textLines == null) {
                    wrapText(getWord(labelId + 1), 336, 1);
                }
                menuCursors[screenState] = drawMenuButtons(this.gfx, labelId, 0, 0, menuCursors[screenState], 0, 101);
                // lineY tracks each line for the visibility test and matches its draw position 104
                // + 20i + listScroll.
                int lineY = 104 + listScroll;
                int i;
                for (i = 0; i < textLines.size(); i++) {
                    if (lineY > 84 && lineY < 394) {
                        drawCenteredText(this.gfx, (String) textLines.elementAt(i), 104 + 20 * i + listScroll, 100, 290, 1);
                    }
                    lineY += 20;
                }
                // Scrolls 20 px per frame while held.
                if (104 + 20 * i + listScroll > 376 && keyDown) {
                    listScroll -= 20;
                }
                if (listScroll < 0 && keyUp) {
                    listScroll += 20;
                }
                drawArrows(this.gfx, 0, 352, 412, listScroll < 0 ? 1 : 0, 104 + 20 * i + listScroll > 376 ? 1 : 0, 16, 65535);
                if (softAction >= 0) {
                    setScreen(5);
                }
                break;
            }
            case 18:
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                // Interrupt screen: one continue row; selecting restarts music if it played
                // before, adds the paused time and returns to returnState.
                menuCursors[screenState] = drawMenuButtons(this.gfx, 142, 0, 1, menuCursors[screenState], 106, 0);
                if (selectedAction == 0) {
                    if (wasPlaying) {
                        startMusic();
                    }
                    pausedTotal += System.currentTimeMillis() - pauseStart;
                    pauseStart = 0L;
                    setScreen(returnState);
                }
                break;
            case 19:
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                // Sound prompt: row 0 turns sound on and starts music, row 1 turns it off; both go
                // to the intro picture.
                menuCursors[screenState] = drawMenuButtons(this.gfx, 146, 0, 2, menuCursors[screenState], 100, 0);
                if (selectedAction == 1) {
                    audio.setEnabled(false);
                    musicOn = 0;
                    setScreen(1);
                    break;
                }
                if (selectedAction == 0) {
                    audio.setEnabled(true);
                    musicOn = 1;
                    startMusic();
                    setScreen(1);
                }
                break;
            case 21: {
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                // After an empty name was confirmed only the prompt shows, for two seconds.
                if (promptUntil > frameTime) {
                    drawCenteredText(this.gfx, getWord(149), 208, 0, 416, 1);
                    break;
                }
                menuCursors[screenState] = drawMenuButtons(this.gfx, 136, 0, 0, menuCursors[screenState], 100, 104);
                centerX = 176;
                centerY = 278;
                this.gfx.setColor(65535);
                this.gfx.fillArc(centerX - 12, centerY - 12, 24, 24, 0, 360);
                this.gfx.setColor(160);
                this.gfx.fillArc(centerX - 12 + 1, centerY - 12 + 1, 22, 22, 0, 360);
                // Letter i is drawn at x = -40 + offset in pixels, minus 6, and skipped off
                // screen; style 9 draws style 1 with the bitmap font.
                for (int i = 0; i < nameLetters.length; i++) {
                    if (-40 + (letterOffsets[i] >> 8) >= -8 && -40 + (letterOffsets[i] >> 8) <= 352) {
                        drawText(this.gfx, nameLetters[i], -40 + (letterOffsets[i] >> 8) - 6, 270, 0, 416, 9);
                    }
                }
                spriteSize = 48;
                // Keys act once per press and not after the name is committed.
                if (inputLatch == 0 && nameEntryEnd == 0L) {
                    // Left steps the cursor back and spins the letters right by adding 5120; right
                    // does the reverse.
                    if (keyLeft) {
                        wheelIndex--;
                        if (wheelIndex < 0) {
                            wheelIndex += nameLetters.length;
                        }
                        wheelSpeed += 5120;
                        inputLatch = 1;
                    }
                    if (keyRight) {
                        wheelIndex++;
                        if (wheelIndex >= nameLetters.length) {
                            wheelIndex -= nameLetters.length;
                        }
                        wheelSpeed -= 5120;
                        inputLatch = 1;
                    }
                    // Select appends the letter under the cursor while there is room.
                    if (keyFire || softLeft) {
                        char[] picked = nameLetters[wheelIndex].toCharArray();
                        if (typedLength < typedName.length) {
                            typedName[typedLength] = picked[0];
                            typedLength++;
                        }
                        inputLatch = 1;
                    }
                    // Clear or # blanks the current slot and steps back one letter.
                    if (keyClear || keyHash) {
                        if (typedLength < typedName.length) {
                            typedName[typedLength] = ' ';
                        }
                        if (typedLength > 0) {
                            typedLength--;
                        }
                        inputLatch = 1;
                    }
                }
                // Each letter moves by a quarter of the speed and wraps within the wheel's length
                // of nameLetters.length * 20 pixels, in 8.8 units.
                for (int i = 0; i < nameLetters.length; i++) {
                    letterOffsets[i] += wheelSpeed >> 2;
                    if (letterOffsets[i] >= nameLetters.length * 20 << 8) {
                        letterOffsets[i] -= nameLetters.length * 20 << 8;
                    }
                    if (letterOffsets[i] < 0) {
                        letterOffsets[i] += nameLetters.length * 20 << 8;
                    }
                }
                // Keeps three quarters of the speed: 5120, 3840, 2880 and so on. Summed, one press
                // moves the letters 5120 / 256 = 20 px, one letter spacing.
                wheelSpeed -= wheelSpeed >> 2;
                char[] current = nameLetters[wheelIndex].toCharArray();
                // The slot after the typed letters blinks the candidate letter, 4 frames on and 4
                // off, until the name is committed.
                if (typedLength < typedName.length) {
                    if ((frameCounter & 7) >= 4 && nameEntryEnd <= 0L) {
                        typedName[typedLength] = current[0];
                    } else {
                        typedName[typedLength] = ' ';
                    }
                }
                // The shown name includes the blinking slot while there is room.
                String name;
                if (typedLength < typedName.length) {
                    name = String.valueOf(typedName).substring(0, typedLength + 1);
                } else {
                    name = String.valueOf(typedName);
                }
                this.gfx.setColor(192);
                this.gfx.fillRect(142, 136, 68, entryBoxHeight + 2);
                this.gfx.setColor(128);
                this.gfx.fillRect(143, 137, 66, entryBoxHeight);
                drawText(this.gfx, name, 144, 138, 0, 416, 11);
                // Once committed, after two seconds the score is inserted, only the table and
                // settings are saved and the table shows.
                if (nameEntryEnd > 0L) {
                    if (frameTime > nameEntryEnd) {
                        insertScore(name, scores[4]);
                        newHighScore = true;
                        settingsOnly = true;
                        syncRecords(saveFlag);
                        setScreen(3);
                        nameEntryEnd = 0L;
                    }
                    break;
                }
                if (softAction >= 0) {
                    // A name needs at least one typed letter; otherwise prompt 149 shows for two
                    // seconds.
                    if (name.compareTo(" ") != 0 && name != "" && typedLength != 0) {
                        nameEntryEnd = frameTime + 2000L;
                        break;
                    }
                    promptUntil = frameTime + 2000L;
                }
                break;
            }
            case 22:
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                // After saving, message 141 shows; confirming goes on to the level (the map at
                // step 0) when coming from the score screen, else back to the map.
                if (savedUntil > 0L) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, 137, 0, 0, menuCursors[screenState], 102, 0);
                    drawCenteredText(this.gfx, getWord(141), 208, 0, 416, 1);
                    if (!softLeft && !keyFire || inputLatch != 0) {
                        break;
                    }
                    if (retryPending) {
                        retryPending = false;
                        savedUntil = 0L;
                        if (currentStep == 0) {
                            reviewFlag = true;
                            setScreen(9);
                        } else {
                            loadLevel();
                            setScreen(2);
                        }
                    } else {
                        savedUntil = 0L;
                        pausedFromMap = false;
                        confirmPending = false;
                        setScreen(9);
                    }
                    inputLatch = 1;
                    pageLatch = 1;
                    break;
                }
                // Two rows; setScreen preselects row 1, save.
                menuCursors[screenState] = drawMenuButtons(this.gfx, 137, 0, 2, menuCursors[screenState], 100, 0);
                if (confirmExit) {
                    drawTextBlock(this.gfx, 140, 104);
                }
                // Row 0 continues without saving.
                if (selectedAction == 0) {
                    confirmExit = false;
                    if (currentStep == 0) {
                        reviewFlag = true;
                        setScreen(9);
                    } else {
                        loadLevel();
                        setScreen(2);
                    }
                }
                if (selectedAction == 1) {
                    // An existing save needs a second confirmation before it is overwritten
                    if (hasSavedGame == 1 && !confirmExit) {
                        confirmExit = true;
                        inputLatch = 1;
                        break;
                    }
                    // Counting cleared levels across every body keeps clearedCount at least that
                    // high for the level-select list.
                    hasSavedGame = 1;
                    int count = 0;
                    for (int row = 0; row < bodyLevels.length; row++) {
                        for (int col = 0; col < bodyLevels[row].length; col++) {
                            if (levelCleared[bodyLevels[row][col]] == 1) {
                                count++;
                            }
                        }
                    }
                    if (count > clearedCount) {
                        clearedCount = count;
                    }
                    settingsOnly = false;
                    // The saved message shows only when the record was written.
                    if (syncRecords(saveFlag)) {
                        savedUntil = System.currentTimeMillis() + 2000L;
                    }
                    confirmExit = false;
                    inputLatch = 1;
                }
                break;
            case 24: {
                // Set when the menu background was dropped to load the buy image, so back can
                // reload it.
                int reloadMenu = 0;
                if (buyImage == null) {
                    try {
                        if (menuBackground != null) {
                            menuBackground = null;
                            reloadMenu = 1;
                        }
                        buyImage = Image.createImage("/sbuygame.png");
                    } catch (Exception e) {}
                }
                if (buyImage != null) {
                    this.gfx.drawImage(buyImage, 0, 0, 0);
                }
                if (buyPrompt) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, -1, 0, 0, menuCursors[screenState], 161, 37);
                } else {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, -1, 0, 0, menuCursors[screenState], 161, 162);
                }
                if (textLines == null) {
                    if (buyMenu) {
                        wrapText(getWord(160), 348, 1);
                    } else {
                        wrapText(getWord(159), 348, 1);
                    }
                }
                // On the exit purchase path the text is hidden and the screen closes to the logo
                // after exitDeadline.
                if (exitDeadline > 0L) {
                    if (System.currentTimeMillis() > exitDeadline) {
                        screenState = 20;
                        splashDeadline = System.currentTimeMillis() + 2000L;
                    }
                } else {
                    for (int i = 0; i < textLines.size(); i++) {
                        drawCenteredText(this.gfx, (String) textLines.elementAt(i), 4 + i * (fontHeights[1] + 2), 0, 416, 1);
                    }
                }
                // Select opens the purchase link and destroys the MIDlet on every branch.
                if ((softLeft || keyFire) && inputLatch == 0) {
                    if (buyMenu) {
                        openPurchaseUrl();
                        Genetix.midlet.notifyDestroyed();
                    } else if (exitDeadline > 0L) {
                        exitDeadline = 0L;
                        inputLatch = 1;
                        openPurchaseUrl();
                        Genetix.midlet.notifyDestroyed();
                    } else {
                        openPurchaseUrl();
                        Genetix.midlet.notifyDestroyed();
                    }
                }
                // Back from the main-menu purchase path reloads the menu background and returns to
                // the menu; otherwise it closes through the logo.
                if (softAction >= 0) {
                    if (buyPrompt) {
                        buyImage = null;
                        if (reloadMenu != 0) {
                            try {
                                menuBackground = Image.createImage("/menubg2.png");
                            } catch (Exception e) {}
                        }
                        setScreen(6);
                        buyPrompt = false;
                        break;
                    }
                    screenState = 20;
                    splashDeadline = System.currentTimeMillis() + 2000L;
                }
                break;
            }
            case 36:
                // Second splash; after its deadline both splash images are freed and loading
                // begins (state 0).
                if (marvelImage == null) {
                    try {
                        marvelImage = Image.createImage("/marvel.png");
                    } catch (Exception e) {}
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 352, 416);
                graphics.drawImage(marvelImage, 352 - marvelImage.getWidth() >> 1, 416 - marvelImage.getHeight() >> 1, 0);
                if (System.currentTimeMillis() > splashDeadline) {
                    marvelImage = null;
                    logoImage = null;
                    screenState = 0;
                }
                break;
            case 37: {
                // Parallel arrays: page i shows event events[i] with head heads[i].
                int[] heads = {3, 2, 1, 2, 1, 2, 1, 3, 0};
                int[] events = {9, 10, 11, 12, 13, 14, 15, 16, 17};
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                drawBloodStream(this.gfx, 133, 60, 22, 0);
                menuCursors[screenState] = drawMenuButtons(this.gfx, -1, 0, 0, menuCursors[screenState], 102, 162);
                activeEvent = events[introStep];
                headIndex = heads[introStep];
                drawInfoPanel(this.gfx);
                // Select advances one page and rewraps the text; after page 8, or on back, the map
                // opens.
                if ((softLeft || keyFire) && inputLatch == 0) {
                    inputLatch = 1;
                    textLines = null;
                    introStep++;
                    if (introStep >= heads.length) {
                        setScreen(9);
                    }
                }
                if (softRight && inputLatch == 0) {
                    inputLatch = 1;
                    setScreen(9);
                }
                break;
            }
            case 38: {
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                // Demo purchase screen: select opens the link and exits; back returns to the menu
                // when opened from it, else closes through the logo.
                if (unlockPending) {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, -1, 0, 0, menuCursors[screenState], 38, 37);
                } else {
                    menuCursors[screenState] = drawMenuButtons(this.gfx, -1, 0, 0, menuCursors[screenState], 38, 103);
                }
                drawTextBlock(this.gfx, 193, 83);
                if ((softLeft || keyFire) && inputLatch == 0) {
                    openPurchaseUrl();
                    Genetix.midlet.notifyDestroyed();
                }
                if (softRight && inputLatch == 0) {
                    if (unlockPending) {
                        setScreen(6);
                        unlockPending = false;
                    } else {
                        setScreen(20);
                    }
                    splashDeadline = System.currentTimeMillis() + 2000L;
                }
                break;
            }
            case 39: {
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                int totalLevels;
                int visibleRows;
                // Shows up to 6 rows of the clearedCount levels; scrollOffset shifts which words
                // (195 + scrollOffset + row) they show.
                if ((totalLevels = clearedCount) < 6) {
                    visibleRows = totalLevels;
                } else {
                    visibleRows = 6;
                }
                int oldCursor = menuCursors[screenState];
                menuCursors[screenState] = drawMenuButtons(this.gfx, 194, scrollOffset, visibleRows, menuCursors[screenState], 100, 101);
                // Scroll the list when the cursor wraps past either end
                if (oldCursor == 0 && menuCursors[screenState] == visibleRows - 1) {
                    // Up from the top row at offset 0 jumps to the last page's bottom row, else
                    // the list scrolls up one; down past the bottom scrolls down one, or back to
                    // the top after the last level. With 8 levels, up at the very top gives offset
                    // 2, row 5.
                    if (scrollOffset == 0) {
                        scrollOffset = totalLevels - visibleRows;
                        menuCursors[screenState] = visibleRows - 1;
                    } else {
                        scrollOffset--;
                        menuCursors[screenState] = 0;
                    }
                } else if (oldCursor == visibleRows - 1 && menuCursors[screenState] == 0) {
                    scrollOffset++;
                    if (scrollOffset + visibleRows > totalLevels) {
                        scrollOffset = 0;
                        menuCursors[screenState] = 0;
                    } else {
                        menuCursors[screenState] = visibleRows - 1;
                    }
                }
                if ((softLeft || keyFire) && inputLatch == 0) {
                    inputLatch = 1;
                    // The entry counts through bodyLevels row by row: cursor 2 at offset 1 picks
                    // the fourth level in that order.
                    int pick = menuCursors[screenState] + scrollOffset;
                    for (int row = 0; row < bodyLevels.length; row++) {
                        for (int col = 0; col < bodyLevels[row].length; col++) {
                            if (--pick == -1) {
                                currentLevel = bodyLevels[row][col];
                                bodyIndex = row;
                                cellIndex = col;
                                break;
                            }
                        }
                    }
                    // A replay starts the level at step 0 with fresh scores and 2 spare lives.
                    currentStep = 0;
                    replayMode = true;
                    bodyMapImage = null;
                    for (int i = 0; i < 4; i++) {
                        scores[i] = 0;
                        pointsEarned[i] = 0;
                    }
                    pointsEarned[4] = 0;
                    lives = 2;
                    scores[4] = 0;
                    setScreen(9);
                }
                if (softRight && inputLatch == 0) {
                    inputLatch = 1;
                    setScreen(12);
                }
                // Arrows show whenever more than one row is listed.
                if (visibleRows > 1) {
                    drawArrows(this.gfx, 0, 352, 412, 1, 1, 16, 65535);
                }
                break;
            }
            case 40:
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                // Language menu: languageCount rows, with soft labels chosen by the row under the
                // cursor (cursor + 1 into selectLabels and exitLabels).
                menuCursors[screenState] = drawMenuButtons(this.gfx, -2, 0, languageCount, menuCursors[screenState],
                        menuCursors[screenState] + 1, menuCursors[screenState] + 1);
                // The language follows the cursor every frame; select loads its words and purchase
                // data.
                languageChoice = languageOrder[menuCursors[screenState]];
                if (softLeft || keyFire) {
                    loadBabbleFile("language", languageChoice);
                    loadPurchaseInfo();
                    inputLatch = 1;
                    setScreen(19);
                }
                if (softRight) {
                    setScreen(20);
                    splashDeadline = System.currentTimeMillis() + 2000L;
                }
                break;
            case 41: {
                drawBackground(this.gfx, 0);
                drawFloatingCells(this.gfx, 6);
                drawRibbon(this.gfx);
                // Reset confirmation: select restores the default table, clears the levels,
                // cleared count and saved-game flag, and writes the record.
                menuCursors[screenState] = drawMenuButtons(this.gfx, 59, 0, 0, menuCursors[screenState], 38, 37);
                drawTextBlock(this.gfx, 60, 138);
                if ((softLeft || keyFire) && inputLatch == 0) {
                    for (int i = 0; i < highScoreNames.length; i++) {
                        highScoreNames[i] = defaultScoreNames[i];
                        highScores[i] = defaultScores[i];
                    }
                    for (int i = 0; i < levelCleared.length; i++) {
                        levelCleared[i] = 0;
                    }
                    clearedCount = 0;
                    hasSavedGame = 0;
                    settingsOnly = false;
                    syncRecords(saveFlag);
                    setScreen(8);
                }
                if (softRight && inputLatch == 0) {
                    setScreen(8);
                }
                break;
            }
            default:
                break;
        }
        // idleCounter rises once the first non-splash frame is drawn.
        if (screenState != 0 && screenState != 11 && screenState != 20 && screenState != 36 && idleCounter <= 0) {
            idleCounter++;
        }
        // Latches clear only with every key up, so each press acts once.
        if (lastKeyCode == 0) {
            inputLatch = 0;
            fireLatch = 0;
        }
        frameCounter++;
    }

    /**
     * Starts 75 frames of the shrinking cross around the avatar.
     */
    private static void startFlash() {
        flashFrames = 75L;
    }

    /**
     * Wraps wordId once (while textLines is null) to 348 px and draws it centred in style 1 from
     * y, 2 px between lines; returns the y below the last line.
     */
    private int drawTextBlock(Graphics graphics, int wordId, int y) {
        int lineHeight = fontHeights[1] + 2;
        if (textLines == null) {
            wrapText(getWord(wordId), 348, 1);
        }
        int i;
        for (i = 0; i < textLines.size(); i++) {
            drawCenteredText(graphics, (String) textLines.elementAt(i), y + lineHeight * i, 0, 416, 1);
        }
        return y + lineHeight * i;
    }

    /**
     * Bodies 0 and 2 use paths.png, the others paths2.png; a failure leaves pathImage null.
     */
    private static void loadPathImage() {
        pathImage = null;
        try {
            if (bodyIndex != 0 && bodyIndex != 2) {
                pathImage = Image.createImage("/paths2.png");
            } else {
                pathImage = Image.createImage("/paths.png");
            }
        } catch (IOException ioException) {
            System.out.println("error " + ioException.toString());
        }
    }

    /**
     * Frees the title and heads, then loads the map of the current body when it changed or was
     * dropped.
     */
    private static void loadBodyMap() {
        titleImage = null;
        for (int i = 0; i < 4; i++) {
            headImages[i] = null;
        }
        if (bodyIndex != lastBodyIndex) {
            bodyMapImage = null;
        }
        lastBodyIndex = bodyIndex;
        if (bodyMapImage == null) {
            try {
                bodyMapImage = Image.createImage("/bodymap" + bodyIndex + ".png");
                organsImage = Image.createImage("/organs.png");
            } catch (Exception exception) {}
        }
    }

    /**
     * Loads title.png when missing, ignoring errors.
     */
    private static void loadTitleImage() {
        if (titleImage == null) {
            try {
                titleImage = Image.createImage("/title.png");
            } catch (Exception exception) {}
        }
    }

    /**
     * Restores the menu background and floating-cell images, and drops the title, map and organ
     * images.
     */
    private static void loadMenuImages() {
        try {
            menuBackground = Image.createImage("/menubg2.png");
            for (int i = 0; i < 4; i++) {
                cellImages[i] = Image.createImage("/biocell" + i + ".png");
            }
        } catch (Exception exception) {}
        titleImage = null;
        bodyMapImage = null;
        organsImage = null;
    }

    /**
     * Starts the first levelEvents row matching the current level and trigger; trigger 0 fires
     * only at step 0 and 255 only at the level's last step. Rows hold the level at [0], trigger at
     * [1], first event at [3] and its head at [4]. Returns false in replay mode, without a match
     * or when tryStartEvent refuses; eventCursor 3 marks a sequence in progress.
     */
    private boolean startEventFor(int trigger) {
        if (replayMode) {
            return false;
        }
        eventCursor = 0;
        headIndex = 0;
        for (int i = 0; i < levelEvents.length; i++) {
            if (currentLevel == levelEvents[i][0] && trigger == levelEvents[i][1] && (trigger != 0 || currentStep <= 0)
                    && (trigger != 255 || currentStep >= levelFiles[currentLevel].length - 1)) {
                if (!tryStartEvent(levelEvents[i][3], 0, 0)) {
                    return false;
                }
                headIndex = levelEvents[i][4];
                eventCursor = 3;
                eventRow = i;
                return true;
            }
        }
        return false;
    }

    private void drawInfoPanel(Graphics graphics) {
        int visibleLines = 5;
        // With hints off, hint panels are skipped entirely.
        if (hintsOn == 0 && activeEvent <= 8) {
            return;
        }
        // Only the needed head is kept; all four slots are cleared before loading it.
        if (headImages[headIndex] == null) {
            for (int i = 0; i < 4; i++) {
                headImages[i] = null;
            }
            try {
                headImages[headIndex] = Image.createImage("/head" + headIndex + ".png");
            } catch (IOException ioException) {}
        }
        // The head is drawn fully above the panel top; headTop, a quarter of its height, raises
        // the panel's top band, and target adds headBody so the rest of the head stays on screen.
        int headBody = (headImages[headIndex].getHeight() >> 2) * 3;
        int headTop = headImages[headIndex].getHeight() >> 2;
        // Re-seeding the pill timer every panel frame delays the next pill until after the panel
        // closes.
        floaterTimer = 600 + randomInt(450);
        int textIndex = activeEvent - 1;
        if (textLines == null) {
            listScroll = 0;
            // Text wraps to 337 px in bitmap style 4, 10 px per line.
            wrapText(getWord(eventTextIds[textIndex]), 337, 4);
        }
        // At most 5 rows show; a shorter text shrinks the panel to its line count plus one.
        if (textLines.size() < 5) {
            visibleLines = textLines.size() + 1;
        }
        // 10 px per row plus 4: five rows give 54 px.
        int panelHeight = 10 * visibleLines + 4;
        // The first hint points at the lead cell.
        if (activeEvent == 1) {
            focusY = cellY[0][0];
        }
        int anchor;
        // The panel goes in the half away from focusY: 83 when the focus is low, 208 when high;
        // the intro uses 138 and story events 69.
        if (focusY > 208) {
            anchor = 83;
        } else {
            anchor = 208;
        }
        if (screenState == 37) {
            anchor = 138;
            panelHeight = 10 * (textLines.size() + 1) + 4;
        } else if (activeEvent > 8) {
            anchor = 69;
        }
        int target = anchor + headBody;
        int panelTop;
        // Slide the panel in, hold it, then slide it out
        if (eventPhase == 0) {
            // Phase 0 starts the panel at the screen bottom; in phase 1 panelY halves its distance
            // to target each frame and panelTop = target + (panelY >> 8) eases toward target. For
            // target 300, panelY starts at 29696 and the next panelTop is 358.
            panelY = 416 - target << 8;
            eventPhase = 1;
            panelTop = 416;
        } else if (eventPhase == 1) {
            panelY -= panelY - target >> 1;
            panelTop = target + (panelY >> 8);
        } else {
            if (panelY - target < 8) {
                panelY = target + 1024;
            }
            panelY += panelY - target >> 1;
            if ((panelTop = target - (panelY >> 8)) < -panelHeight) {
                // Closing the first hint also starts the level banner and blocks new panels for 75
                // frames.
                if (activeEvent == 1) {
                    bannerKind = 0;
                    startBanner(4, 3000L, 2);
                    eventCooldown = 75L;
                    activeEvent = 0;
                    pausedTotal += System.currentTimeMillis() - pauseStart;
                    pauseStart = 0L;
                } else {
                    activeEvent = 0;
                    pausedTotal += System.currentTimeMillis() - pauseStart;
                    pauseStart = 0L;
                }
                // Soft labels slide in again after the panel.
                labelSlideState = 1;
                labelSlideOffset = fontHeights[1];
                return;
            }
        }
        graphics.setColor(57597);
        // Stepped diagonal corners, a light edge then the dark fill: bottom-left under the text
        // and top-right at the head band.
        for (int i = 0; i < 9; i++) {
            graphics.fillRect(0, panelTop - 3 + panelHeight + 2 + i, 117 - i + 1, 1);
            graphics.fillRect(235 + i - 1, panelTop - 2 - i - headTop, 117, 1);
        }
        graphics.setColor(3906);
        for (int i = 0; i < 8; i++) {
            graphics.fillRect(0, panelTop - 3 + panelHeight + 2 + i, 117 - i, 1);
            graphics.fillRect(235 + i, panelTop - 2 - i - headTop, 117, 1);
        }
        graphics.setColor(3906);
        graphics.fillRect(0, panelTop - 3 - headTop, 352, panelHeight + 2 + headTop);
        graphics.setColor(57597);
        graphics.fillRect(0, panelTop - 3 - headTop, 344, 1);
        graphics.drawLine(344, panelTop - 3 - headTop, 352, panelTop - 3 - headTop + 8);
        graphics.fillRect(8, panelTop - 3 + panelHeight + 2, 352, 1);
        graphics.drawLine(0, panelTop - 3 + panelHeight + 2 - 8, 8, panelTop - 3 + panelHeight + 2);
        graphics.drawImage(headImages[headIndex], 4, panelTop - 3 - headBody - headTop, 0);
        drawText(gfx, getWord(123 + headIndex), 4 + headImages[headIndex].getWidth() + 7, panelTop - 3 - 10, 0, 416, 4);
        // Lines are 10 px apart, shifted by listScroll, and drawn only inside the panel.
        int textY = panelTop + listScroll;
        int i;
        for (i = 0; i < textLines.size(); i++) {
            if (textY > panelTop - 10 && textY < panelTop + panelHeight - 10 - 2) {
                drawText(graphics, (String) textLines.elementAt(i), 7, panelTop + 10 * i + listScroll + 2, panelTop,
                        panelHeight - 10 - 2, 4);
            }
            textY += 10;
        }
        drawArrows(gfx, 7, 341, panelTop + panelHeight - 2, listScroll < 0 ? 1 : 0,
                10 * i + 10 + listScroll + 4 > panelHeight ? 1 : 0, 8, 57587);
        // Down scrolls 2 px per frame while the text runs past the panel; up scrolls back to 0.
        if (10 * i + 10 + listScroll + 4 > panelHeight && keyDown) {
            listScroll -= 2;
        }
        if (listScroll < 0 && keyUp) {
            listScroll += 2;
        }
    }

    /**
     * Moves to the next step. After a level's last step it marks the level cleared and moves to
     * the next level in the body. After the last level of a body it moves to the next body,
     * wrapping after the last.
     */
    private static void advanceStep() {
        // The per-step rows are cleared; the running total in scores[4] carries over.
        for (int i = 0; i < 4; i++) {
            scores[i] = 0;
            pointsEarned[i] = 0;
        }
        pointsEarned[4] = 0;
        currentStep++;
        if (currentStep >= levelFiles[currentLevel].length) {
            cellIndex++;
            if (cellIndex >= bodyLevels[bodyIndex].length) {
                cellIndex = 0;
                bodyIndex++;
                if (bodyIndex >= bodyLevels.length) {
                    bodyIndex = 0;
                }
                // A new body needs its own map image.
                bodyMapImage = null;
            }
            // The finished level is marked before currentLevel moves on.
            levelCleared[currentLevel] = 1;
            currentLevel = bodyLevels[bodyIndex][cellIndex];
            currentStep = 0;
            // An index beyond the level files falls back to level 0.
            if (currentLevel >= levelFiles.length) {
                currentLevel = 0;
            }
        }
    }

    /**
     * Switches screens with the shared resets: cursor rows for confirmations, game images for
     * play, the intro deadline, reveal row, blood-stream offsets, panel phase and wrapped text.
     * inputLatch is set so the key that caused the switch does nothing on the new screen.
     */
    private void setScreen(int newScreen) {
        screenState = newScreen;
        if (screenState == 4 || screenState == 10 || screenState == 23) {
            menuCursors[screenState] = 0;
        }
        // The save prompt preselects row 1, save.
        if (screenState == 22) {
            menuCursors[screenState] = 1;
        }
        if (screenState == 2) {
            spriteSize = 34;
            listScroll = 0;
            loadGameImages();
            // A level-intro banner already running restarts at 45 ticks, so it plays from the
            // start after the map.
            if (bannerKind == 4) {
                bannerTicks = 45L;
            }
            labelSlideState = 1;
            labelSlideOffset = fontHeights[1];
        }
        highlightStep = 0;
        inputLatch = 1;
        // The intro picture stays three seconds.
        if (screenState == 1) {
            introDeadline = frameTime + 3000L;
            centerX = 24;
            centerY = 351;
        }
        transitionY = 0;
        int offset = 0;
        // Blood-stream rows restart 10 px apart: 0, 10, 20 and so on.
        for (int i = 0; i < scrollOffsets[0].length; i++) {
            scrollOffsets[0][i] = offset;
            scrollOffsets[1][i] = offset;
            offset += 10;
        }
        eventPhase = 0;
        textLines = null;
        // Entering the main menu runs startMusic.
        if (screenState == 6) {
            startMusic();
        }
    }

    /**
     * Drops the menu and map images, then loads the avatar, cell sheet, fonts, path tiles and the
     * body's background. The second block repeats the first three loads and runs even when the
     * first block threw.
     */
    private void loadGameImages() {
        try {
            menuBackground = null;
            bodyMapImage = null;
            avatarImage = Image.createImage("/avatar.png");
            cellsImage = Image.createImage("/cells.png");
            loadFontImages();
            loadPathImage();
            backgroundImages[0] = null;
            backgroundImages[0] = Image.createImage("/bg0" + bodyIndex + ".png");
        } catch (Exception e) {}
        try {
            avatarImage = Image.createImage("/avatar.png");
            cellsImage = Image.createImage("/cells.png");
            loadFontImages();
        } catch (Exception e) {}
    }

    /**
     * Each frame one ribbon point jumps to its target with a fresh colour, and the others drift 1
     * px toward the baseline y while darkening. ribbonIndex cycles 0..50 in steps of 2.
     */
    private static void drawRibbon(Graphics graphics) {
        // Points drift toward ribbonTargets[1], the baseline row.
        int baselineY = ribbonTargets[1];
        for (int i = 0; i < ribbonPoints.length - 2; i += 2) {
            // Each segment joins point i and i + 2: a darker line above and below, then the colour
            // line between.
            graphics.setColor((ribbonColors[i] & 0xffff) - 8224);
            graphics.drawLine(ribbonPoints[i], ribbonPoints[i + 1] - 1, ribbonPoints[i + 2], ribbonPoints[i + 3] - 1);
            graphics.drawLine(ribbonPoints[i], ribbonPoints[i + 1] + 1, ribbonPoints[i + 2], ribbonPoints[i + 3] + 1);
            graphics.setColor(ribbonColors[i]);
            graphics.drawLine(ribbonPoints[i], ribbonPoints[i + 1], ribbonPoints[i + 2], ribbonPoints[i + 3]);
            if (ribbonPoints[i + 1] > baselineY) {
                ribbonPoints[i + 1]--;
            }
            if (ribbonPoints[i + 1] < baselineY) {
                ribbonPoints[i + 1]++;
            }
            // Colours darken by a fixed amount each frame after being refreshed.
            ribbonColors[i] -= 66822;
        }
        // Refreshes the point at ribbonIndex only while it lies inside the array.
        if (ribbonIndex < ribbonPoints.length) {
            ribbonPoints[ribbonIndex + 1] = ribbonTargets[ribbonIndex + 1];
            ribbonColors[ribbonIndex] = 4251903;
        }
        ribbonIndex += 2;
        if (ribbonIndex > 50) {
            ribbonIndex = 0;
        }
    }

    /**
     * Draws rows 3-px strips of the organ sheet, 46 px wide, at (x, y) given in 176x208 units and
     * doubled to screen pixels. Strip sources cycle through 8 offsets; each row scrolls up 1 px
     * per frame (layer 1 every other frame) and wraps to rows * 10 below 0.
     */
    private static void drawBloodStream(Graphics graphics, int x, int y, int rows, int layer) {
        int frame = 0;
        int screenX = x * 352 / 176;
        int screenY = y * 416 / 208;
        int[] frames = {348, 63, 348, 69, 348, 74, 348, 79, 348, 74, 348, 69, 348, 63, 348, 74};
        if (organsImage == null) {
            try {
                organsImage = Image.createImage("/organs.png");
            } catch (IOException e) {}
        }
        for (int i = 0; i < rows; i++) {
            graphics.setClip(screenX, screenY + scrollOffsets[layer][i], 46, 3);
            graphics.drawImage(organsImage, screenX - frames[frame << 1], screenY - frames[(frame << 1) + 1] + scrollOffsets[layer][i], 0);
            frame++;
            frame &= 7;
            if (layer == 1) {
                if ((frameCounter & 1) == 1) {
                    scrollOffsets[layer][i]--;
                }
            } else {
                scrollOffsets[layer][i]--;
            }
            if (scrollOffsets[layer][i] < 0) {
                scrollOffsets[layer][i] = rows * 10;
            }
        }
        graphics.setClip(0, 0, 352, 416);
    }

    /**
     * Places a pill in the first free of four slots at the right edge, y 52-363; does nothing when
     * all are busy.
     */
    private static void spawnFloater() {
        for (int i = 0; i < 4; i++) {
            if (floaterState[i] == 0) {
                floaterX[i] = 352;
                floaterY[i] = randomInt(312) + 52;
                floaterState[i] = 1;
                return;
            }
        }
    }

    private void drawFloaters(Graphics graphics) {
        int[] bob = {-1, 0, 1, 0, -1, 0, 1, 0};
        for (int i = 0; i < 4; i++) {
            if (floaterState[i] > 0) {
                // Pills drift left one pixel every other frame and stop while a panel shows.
                if ((frameCounter & 1) == 1 && activeEvent == 0) {
                    floaterX[i]--;
                }
                if (floaterX[i] < -30) {
                    floaterState[i] = 0;
                }
                // The pill hint (event 6) is offered once a pill is 20 px on screen.
                if (floaterX[i] < 332 && eventsShown[6] == 0) {
                    tryStartEvent(6, floaterX[i] + 6, floaterY[i] + 6);
                }
                // Floating frames cycle 0, 4, 8, 12 (4 ints per frame in pillFrames) every 4
                // frames; burst states 2-5 use frames 16-28, advance every other frame and free
                // the slot at 6.
                int frame = (frameCounter & 0xf) >> 2 << 2;
                if (floaterState[i] > 1) {
                    frame = 16 + (floaterState[i] - 2 << 2);
                    if ((frameCounter & 1) == 0) {
                        floaterState[i]++;
                        if (floaterState[i] == 6) {
                            floaterState[i] = 0;
                        }
                    }
                }
                graphics.setClip(floaterX[i], floaterY[i] + bob[frame >> 2], pillFrames[frame + 2], pillFrames[frame + 3]);
                graphics.drawImage(pillImage, floaterX[i] - pillFrames[frame], floaterY[i] - pillFrames[frame + 1] + bob[frame >> 2], 0);
                // The touch box is frame 0's size grown 15 px each side, tested against the avatar
                // centre; only a floating pill (state 1) can be taken.
                int width = pillFrames[2];
                int height = pillFrames[3];
                // Collect the pill when the player sprite touches it
                if (floaterX[i] + width + 15 >= centerX && floaterX[i] - 15 <= centerX && floaterY[i] + height + 15 >= centerY
                        && floaterY[i] - 15 <= centerY && floaterState[i] == 1) {
                    floaterState[i] = 2;
                    awardPowerUp(activeLane, floaterX[i], floaterY[i]);
                    playSound(-1);
                    spawnParticles(floaterX[i], floaterY[i], 32, 0, 0);
                    addRipple(floaterX[i], floaterY[i]);
                }
            }
        }
        graphics.setClip(0, 0, 352, 416);
    }

    /**
     * Outside play, drops the play images and draws the menu background, loading it if needed; in
     * play, tiles background slot 0 in a 2x2 grid.
     */
    private void drawBackground(Graphics graphics, int body) {
        if (screenState != 2) {
            pathImage = null;
            cellsImage = null;
            backgroundImages[0] = null;
            if (menuBackground == null) {
                loadMenuImages();
            }
            graphics.drawImage(menuBackground, 0, 0, 0);
            return;
        }
        graphics.drawImage(backgroundImages[0], 0, 0, 0);
        graphics.drawImage(backgroundImages[0], backgroundImages[0].getWidth(), 0, 0);
        graphics.drawImage(backgroundImages[0], 0, backgroundImages[0].getHeight(), 0);
        graphics.drawImage(backgroundImages[0], backgroundImages[0].getWidth(), backgroundImages[0].getHeight(), 0);
    }

    /**
     * Draws popups, lives, progress bar, syringe and soft labels, then runs banners, lane speeds
     * and pill timing; everything after the labels is skipped while a panel shows.
     */
    private void drawHud(Graphics graphics) {
        int filled = 0;
        if (lives > 4) {
            lives = 4;
        }
        // Lives start 24 px per life left of the right edge minus 4 and are drawn 23 px apart.
        int livesX = 352 - 24 * lives - 4;
        drawPopups(graphics);
        if (eventCooldown > 0L) {
            eventCooldown -= 1L;
        }
        if (bannerKind == 0) {
            // With no banner, pathProgress at 0 starts the path-done banner (kind 2), and a change
            // in it blinks the bar for 20 frames.
            if (pathProgress == 0) {
                startBanner(2, 3000L, 1);
            }
            if (lastProgress != pathProgress) {
                blinkCounter = 20;
                lastProgress = pathProgress;
            }
        }
        for (int i = 0; i < lives; i++) {
            graphics.setClip(livesX + i * 23, 4, 23, 15);
            graphics.drawImage(livesImage, livesX + i * 23, 4, 0);
        }
        // 15 segments: filled = pathProgress * 15 / gapCount, at least 1 while progress remains;
        // pathProgress 3 with gapCount 10 gives 4.
        if (pathProgress > 0 && (filled = pathProgress * 15 / gapCount) == 0) {
            filled = 1;
        }
        int i;
        // The first 15 - filled segments draw a slice shifted 4 px, or throw sparks on odd blink
        // frames; the rest draw the plain slice.
        for (i = 0; i < 15 - filled; i++) {
            graphics.setClip(11 + i * 4 + 4, 8, 5, 9);
            if ((blinkCounter & 1) == 0) {
                graphics.drawImage(fillImage, 11 + i * 4 + 4 - 4, 8, 0);
            } else {
                spawnParticles(11 + i * 4 + 4 - 5, 10, 2, 4, randomInt(359));
            }
        }
        for (; i < 15; i++) {
            graphics.setClip(11 + i * 4 + 4, 8, 5, 9);
            graphics.drawImage(fillImage, 11 + i * 4 + 4, 8, 0);
        }
        graphics.setClip(0, 0, 352, 416);
        graphics.drawImage(syringeImage, 4, 4, 0);
        if (blinkCounter > 0) {
            blinkCounter--;
        }
        // Soft labels: word 102 on the left while a panel shows, else 129, and word 128 on the
        // right, each labelSlideOffset below its rest row.
        if (labelSlideState > 0) {
            if (activeEvent > 0) {
                graphics.setColor(57597);
                graphics.fillRect(0, 416 - fontHeights[1] + labelSlideOffset - 1 - 1, measureText(getWord(102), 3) + 3, 20);
                graphics.setColor(3906);
                graphics.fillRect(0, 416 - fontHeights[1] + labelSlideOffset - 1, measureText(getWord(102), 3) + 2, 20);
                drawText(graphics, getWord(102), 2, 416 - fontHeights[1] + labelSlideOffset, 416 - fontHeights[1], 416, 3);
            } else {
                graphics.setColor(57597);
                graphics.fillRect(0, 416 - fontHeights[1] + labelSlideOffset - 1 - 1, measureText(getWord(129), 3) + 3, 20);
                graphics.setColor(3906);
                graphics.fillRect(0, 416 - fontHeights[1] + labelSlideOffset - 1, measureText(getWord(129), 3) + 2, 20);
                drawText(graphics, getWord(129), 2, 416 - fontHeights[1] + labelSlideOffset, 416 - fontHeights[1] - 2, 416, 3);
            }
            graphics.setColor(57597);
            graphics.fillRect(352 - measureText(getWord(128), 3) - 4, 416 - fontHeights[1] + labelSlideOffset - 1 - 1,
                    measureText(getWord(128), 3) + 5, 20);
            graphics.setColor(3906);
            graphics.fillRect(352 - measureText(getWord(128), 3) - 3, 416 - fontHeights[1] + labelSlideOffset - 1,
                    measureText(getWord(128), 3) + 4, 20);
            drawText(graphics, getWord(128), 352 - measureText(getWord(128), 3) - 2, 416 - fontHeights[1] + labelSlideOffset,
                    416 - fontHeights[1], 416, 3);
        }
        // Runs twice per frame: states 1-39 slide the labels in, 40 holds (and returns) while a
        // panel shows, 41-59 slide them out, and 60 stops.
        for (int k = 0; k < 2; k++) {
            if (labelSlideState > 0) {
                if (labelSlideState < 40) {
                    if (labelSlideOffset > 0) {
                        labelSlideOffset--;
                    }
                } else if (labelSlideState == 40) {
                    if (activeEvent != 0) {
                        return;
                    }
                    labelSlideState++;
                } else if (labelSlideOffset < fontHeights[1] + 2) {
                    labelSlideOffset++;
                }
                labelSlideState++;
                if (labelSlideState >= 60) {
                    labelSlideState = 0;
                }
            }
        }
        if (activeEvent > 0) {
            return;
        }
        if (bannerKind > 0) {
            graphics.setColor(24576);
            // Level-intro stages, each starting once the previous bar has fully grown: level name
            // while more than 30 ticks remain, then the step number, then word 122 below 15 ticks;
            // each stage restarts the bar at size 4.
            if (bannerKind == 4) {
                if (bannerSize >= 60 || bannerStep == 0) {
                    if (bannerTicks <= 30L && bannerStep != 0) {
                        if (bannerTicks < 15L && bannerStep != 1) {
                            if (bannerStep != 3) {
                                bannerStep = 3;
                                bannerSize = 4;
                                bannerText = getWord(119 + bannerKind - 1);
                            }
                        } else {
                            if (bannerStep != 2) {
                                bannerStep = 2;
                                bannerSize = 4;
                            }
                            bannerText = getWord(134) + " " + (currentStep + 1);
                        }
                    } else {
                        bannerText = getWord(77 + currentLevel);
                        if (bannerStep != 1) {
                            bannerStep = 1;
                            bannerSize = 4;
                        }
                    }
                }
            } else {
                // Other kinds show word 118 + kind.
                bannerText = getWord(119 + bannerKind - 1);
            }
            gfx.setClip(0, 0, 352, 416);
            // Two centred bars 4 * bannerSize wide (240 at full size) that fade as they grow.
            gfx.setColor(16777215 - bannerSize * 263169);
            gfx.fillRect(176 - bannerSize * 2, 208 + (fontHeights[1] >> 1) - (bannerSize >> 2), bannerSize * 4, bannerSize >> 1);
            gfx.setColor(16777215 - bannerSize * 197377);
            gfx.fillRect(176 - bannerSize * 2, 208 + (fontHeights[1] >> 1) - (bannerSize >> 3), bannerSize * 4, bannerSize >> 2);
            if (bannerSize < 60) {
                bannerSize += bannerSpeed;
                if (bannerSize >= 60) {
                    bannerSize = 60;
                }
            }
            drawCenteredText(graphics, bannerText, 208, 0, 416, 1);
            // End actions: 1 ends the demo or opens event 37; 2 opens the level-end event or the
            // score screen; 3 costs a life, then offers a retry (36) or the kind-1 banner; 4 ends
            // after its third stage has fully grown.
            if (bannerTicks == 0L) {
                switch (bannerKind) {
                    case 1:
                        if (demoMode) {
                            setScreen(38);
                        } else {
                            scoreTimer = 0L;
                            scoreStep = 0;
                            activeEvent = 0;
                            tryStartEvent(37, 0, 0);
                            headIndex = 2;
                        }
                        bannerKind = 0;
                        break;
                    case 2:
                        if (demoMode) {
                            setScreen(38);
                        } else if (!startEventFor(255)) {
                            scoreTimer = 0L;
                            scoreStep = 0;
                            setScreen(7);
                        }
                        bannerKind = 0;
                        break;
                    case 3:
                        bannerKind = 0;
                        lives--;
                        if (lives >= 0) {
                            activeEvent = 0;
                            tryStartEvent(36, 0, 0);
                            headIndex = 2;
                            break;
                        }
                        startBanner(1, 3000L, 1);
                        break;
                    case 4:
                        if (bannerStep == 3 && bannerSize >= 60) {
                            bannerKind = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
            // One tick per frame; startBanner gives 15 ticks per second of duration.
            if (bannerTicks > 0L) {
                bannerTicks -= 1L;
            }
        }
        // A stun holds speedBase at 0 and restores speedCurrent when it runs out. A lane with one
        // blank left (emptyCounts 1) instead raises speedBase by 5 a frame.
        for (int lane = 0; lane < laneCount; lane++) {
            // Stun timers tick only while drawHud runs past the panel check, so they pause with
            // the panels.
            if (stunTimers[lane] > 0L) {
                speedBase[lane] = 0;
                stunTimers[lane] -= 1L;
                if (stunTimers[lane] == 0L) {
                    speedBase[lane] = speedCurrent[lane];
                }
            } else {
                if (emptyCounts[lane] == 1) {
                    speedBase[lane] += 5;
                }
                speedCurrent[lane] = speedBase[lane];
            }
        }
        // A timer of 0, as loadLevel leaves it, only reseeds 600-1049 frames, so the first pill
        // waits a full interval; a negative value would stop pills.
        if (floaterTimer >= 0L) {
            if (floaterTimer == 0L) {
                floaterTimer = 600 + randomInt(450);
                return;
            }
            floaterTimer -= 1L;
            if (floaterTimer == 0L) {
                spawnFloater();
                floaterTimer = 600 + randomInt(450);
            }
        }
    }

    /**
     * Ignored while another banner shows. Duration becomes 15 ticks per whole second (3000 ms
     * gives 45); the bar restarts at 4 and grows by 3 * speed per frame.
     */
    private void startBanner(int kind, long duration, int speed) {
        if (bannerKind > 0) {
            return;
        }
        bannerKind = kind;
        if (kind == 2) {
            playSound(-1);
        }
        if (kind == 3) {
            playSound(-1);
        }
        bannerTicks = duration / 1000L * 15L;
        bannerSize = 4;
        bannerSpeed = speed * 3;
        bannerStep = 0;
    }

    /**
     * Draws the title (labelId), count rows and soft labels, moves the cursor with wrapping and
     * returns the new row. selectedAction and softAction are set only in the frame a key goes down
     * and are -1 otherwise. Row i shows word labelId + i + 1 + labelOffset except for toggles and
     * purchase rows; labelId -1 or count 1 fixes the cursor at 0.
     */
    private int drawMenuButtons(Graphics graphics, int labelId, int labelOffset, int count, int selected, int leftLabel, int rightLabel) {
        int top = 120;
        // The save warning pushes the rows down to 240.
        if (screenState == 22 && confirmExit) {
            top = 240;
        }
        if (labelId >= 0) {
            // On the pause menu the title alternates between level name and menu title every 2048
            // ms.
            if (screenState == 4) {
                if ((frameTime & 0xfffL) < 2048L) {
                    drawText(graphics, getWord(77 + currentLevel), 10, 25, 0, 416, 1);
                } else {
                    drawText(graphics, getWord(labelId), 10, 25, 0, 416, 1);
                }
            } else if (labelId == 70) {
                drawText(graphics, purchaseLabel.toUpperCase(), 10, 25, 0, 416, 1);
            } else {
                drawText(graphics, getWord(labelId), 10, 25, 0, 416, 1);
            }
        }
        for (int item = 0; item < count; item++) {
            // The selected row's band opens one line per frame until highlightStep passes half the
            // font height.
            if (selected == item) {
                graphics.setColor(160);
                graphics.setClip(0, top + 30 * item + (fontHeights[1] >> 1) - highlightStep - 2, 352, highlightStep * 2 + 5);
                for (int band = 0; band < (fontHeights[1] >> 1) + 1; band++) {
                    graphics.setColor(8421568 - band * 394758);
                    graphics.fillRect(0, top + 30 * item + (fontHeights[1] >> 1) - band - 1, 352, 1);
                    graphics.fillRect(0, top + 30 * item + (fontHeights[1] >> 1) + band - 1, 352, 1);
                }
                if (highlightStep < (fontHeights[1] >> 1) + 1) {
                    graphics.setColor(8421631 - highlightStep * 789516);
                    graphics.fillRect(0, top + 30 * item + (fontHeights[1] >> 1) - highlightStep - 1, 352, 1);
                    graphics.fillRect(0, top + 30 * item + (fontHeights[1] >> 1) + highlightStep - 1, 352, 1);
                    highlightStep++;
                }
            }
            int style = 2;
            if (selected == item) {
                style = 1;
            }
            // Row 5 of the main menu, the purchase row, is white.
            if (item == 5 && (labelId == 15 || labelId == 7)) {
                style = 3;
            }
            // Toggle rows append on or off (word 107 + value) or the control mode (word 109 +
            // mode).
            if (screenState == 8 && item == 0 || screenState == 4 && item == 1) {
                drawText(graphics, getWord(labelId + item + 1) + getWord(107 + musicOn), 60, top + 30 * item, 0, 416, style);
            } else if (screenState == 8 && item == 2 || screenState == 4 && item == 3) {
                drawText(graphics, getWord(labelId + item + 1) + getWord(107 + hintsOn), 60, top + 30 * item, 0, 416, style);
            } else if (screenState == 8 && item == 1) {
                drawText(graphics, getWord(labelId + item + 1) + getWord(109 + controlMode), 60, top + 30 * item, 0, 416, style);
            } else if (screenState == 40) {
                drawText(graphics, languageNames[item], 60, top + 30 * item, 0, 416, style);
            } else if (item == 5 && labelId == 7 || item == 4 && labelId == 47) {
                drawText(graphics, purchaseLabel.toUpperCase(), 60, top + 30 * item, 0, 416, style);
            } else {
                drawText(graphics, getWord(labelId + item + 1 + labelOffset), 60, top + 30 * item, 0, 416, style);
            }
        }
        // Down from the last row wraps to 0 and up from 0 to count - 1.
        if (labelId != -1 && count != 1) {
            if (pageLatch == 0 && keyDown) {
                if (++selected >= count) {
                    selected = 0;
                }
                pageLatch = 1;
                highlightStep = 0;
            } else if (pageLatch == 0 && keyUp) {
                if (--selected < 0) {
                    selected = count - 1;
                }
                pageLatch = 1;
                highlightStep = 0;
            }
        } else {
            selected = 0;
        }
        selectedAction = -1;
        if (pageLatch == 0 && (keyFire || softLeft)) {
            selectedAction = selected;
            pageLatch = 1;
            // Sounds play only when that soft key has a label.
            if (leftLabel > 0) {
                playSound(0);
            }
        }
        softAction = -1;
        if (pageLatch == 0 && softRight) {
            softAction = 0;
            pageLatch = 1;
            if (rightLabel > 0) {
                playSound(0);
            }
        }
        if (lastKeyCode == 0) {
            pageLatch = 0;
        }
        // The purchase label uses a 23-px row height for placement; fontHeights[1] is restored
        // before returning.
        int savedHeight = fontHeights[1];
        if (leftLabel == 161) {
            fontHeights[1] = 23;
        }
        if (leftLabel > 0) {
            if (leftLabel == 161) {
                drawText(graphics, purchaseLabel.toUpperCase(), 2, 416 - fontHeights[1] - 1, 0, 416, 3);
            } else if (screenState == 40) {
                drawText(graphics, selectLabels[leftLabel], 2, 416 - fontHeights[1] - 1, 0, 416, 3);
            } else {
                drawText(graphics, getWord(leftLabel), 2, 416 - fontHeights[1] - 1, 0, 416, 3);
            }
        }
        if (rightLabel > 0) {
            if (rightLabel == 161) {
                drawText(graphics, purchaseLabel.toUpperCase(), 352 - measureText(purchaseLabel.toUpperCase(), 1) - 2,
                        416 - fontHeights[1] - 1, 0, 416, 3);
            } else if (screenState == 40) {
                drawText(graphics, exitLabels[rightLabel], 352 - measureText(exitLabels[rightLabel], 1) - 2,
                        416 - fontHeights[1] - 1, 0, 416, 3);
            } else {
                drawText(graphics, getWord(rightLabel), 352 - measureText(getWord(rightLabel), 1) - 2,
                        416 - fontHeights[1] - 1, 0, 416, 3);
            }
        }
        fontHeights[1] = savedHeight;
        return selected;
    }

    /**
     * Values up to 8 pick a word popup (word 110 + value) in slots 0-3; larger values are numbers
     * in slots 4-7, with X and the multiplier when above 1. x is kept on screen and y at 20 or
     * more; the popup is dropped when its four slots are busy.
     */
    private static void addPopup(int value, int x, int y) {
        int slotBase = 0;
        if (value > 8) {
            slotBase = 4;
        }
        for (int slot = 0 + slotBase; slot < 4 + slotBase; slot++) {
            if (popupActive[slot] == 0) {
                popupTimer[slot] = 40;
                if (x < 0) {
                    x = 0;
                }
                if (slotBase > 0) {
                    popupText[slot] = "" + value;
                    if (comboMultiplier > 1) {
                        popupText[slot] = popupText[slot] + " X " + comboMultiplier;
                    }
                    if (x > 352 - measureText(popupText[slot], 0)) {
                        x = 352 - measureText(popupText[slot], 0);
                    }
                    popupActive[slot] = 1;
                } else {
                    popupActive[slot] = value;
                    popupText[slot] = getWord(111 + value - 1);
                    if (x > 352 - measureText(popupText[slot], 0)) {
                        x = 352 - measureText(popupText[slot], 0);
                    }
                }
                if (y < 20) {
                    y = 20;
                }
                popupX[slot] = x;
                popupY[slot] = y;
                return;
            }
        }
    }

    /**
     * The underline grows from the text centre both ways, 80 - 2 * timer px: 0 at timer 40, 80 at
     * 0. Word popups rise 2 px a frame and numbers sink; all freeze while a panel shows.
     */
    private void drawPopups(Graphics graphics) {
        for (int slot = 0; slot < 8; slot++) {
            if (popupActive[slot] > 0) {
                int half = measureText(popupText[slot], 0) / 2;
                gfx.setColor(16744703);
                gfx.fillRect(popupX[slot] + half, popupY[slot] + 4, 80 - (popupTimer[slot] << 1), 1);
                gfx.fillRect(popupX[slot] + half - (80 - (popupTimer[slot] << 1)), popupY[slot] + 4, 80 - (popupTimer[slot] << 1), 1);
                drawText(graphics, popupText[slot], popupX[slot], popupY[slot], 0, 416, 0);
            }
            if (activeEvent == 0) {
                if (slot >= 4) {
                    popupY[slot] += 2;
                } else {
                    popupY[slot] -= 2;
                }
                popupTimer[slot]--;
                if (popupTimer[slot] == 0) {
                    popupActive[slot] = 0;
                }
            }
        }
    }

    /**
     * Draws and moves count background slots: kind 0 drifting blobs, kinds 1-3 swimming cells.
     * Positions are 16.16 fixed point and a slot respawns after it has been on screen and left.
     */
    private static void drawFloatingCells(Graphics graphics, int count) {
        int angle = 0;
        for (int i = 0; i < count; i++) {
            switch (slotKind[i]) {
                case 0: {
                    // Blobs start at their fixed layout on the first frame, else on a ring centred
                    // at (176, 176) in 16.16 units, heading back across it at direction + 180 plus
                    // or minus 45 degrees.
                    if (slotInit[i] == 0) {
                        int direction = randomInt(356);
                        if (firstFrame) {
                            slotX[i] = floatCellX[i] * 352 / 176 << 16;
                            slotY[i] = floatCellY[i] * 416 / 208 << 16;
                        } else {
                            slotX[i] = 11534336 + (cosTable[direction] * 352 << 4);
                            slotY[i] = 11534336 + (sinTable[direction] * 352 << 4);
                        }
                        slotAngle[i] = direction + 180;
                        slotAngle[i] = slotAngle[i] - 45 + randomInt(90);
                        if (slotAngle[i] >= 360) {
                            slotAngle[i] -= 360;
                        }
                        if (slotAngle[i] < 0) {
                            slotAngle[i] += 360;
                        }
                        // Blobs move slower in play (4-9) than in menus (6-13).
                        if (screenState == 2) {
                            slotSpeed[i] = 4 + randomInt(6);
                        } else {
                            slotSpeed[i] = 6 + randomInt(8);
                        }
                        slotInit[i] = 1;
                        slotFrame[i] = randomInt(4) & 3;
                    }
                    // Clip to the frame's rectangle, then offset the sheet by its source corner.
                    int frame = slotFrame[i] << 2;
                    graphics.setClip(slotX[i] >> 16, slotY[i] >> 16, blobFrames[frame + 2], blobFrames[frame + 3]);
                    graphics.drawImage(cellImages[3], (slotX[i] >> 16) - blobFrames[frame], (slotY[i] >> 16) - blobFrames[frame + 1], 0);
                    if ((angle = slotAngle[i]) >= 360) {
                        angle -= 360;
                    }
                    if (angle < 0) {
                        angle += 360;
                    }
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    if (slotInit[i] == 0) {
                        // Swimming cells start 0-59 px below the screen, with a kind cycling 1-3
                        // from frameCounter: kind 1 rises straight up from x 88-351, kind 2 starts
                        // left of the screen heading 315, kind 3 right of it heading 225.
                        int offset = randomInt(264);
                        slotY[i] = 416 + randomInt(60) << 16;
                        slotKind[i] = (frameCounter & 3) + 1;
                        if (slotKind[i] == 4) {
                            slotKind[i] = 1;
                        }
                        if (slotKind[i] == 1) {
                            slotX[i] = 88 + offset << 16;
                            slotAngle[i] = 270;
                        } else if (slotKind[i] == 2) {
                            int startX = randomInt(352) - 352;
                            slotX[i] = startX << 16;
                            slotAngle[i] = 315;
                        } else {
                            int startX = randomInt(352) + 352;
                            slotX[i] = startX << 16;
                            slotAngle[i] = 225;
                        }
                        if (slotAngle[i] >= 360) {
                            slotAngle[i] -= 360;
                        }
                        slotSpeed[i] = 24;
                        slotInit[i] = 1;
                        slotFrame[i] = 0;
                    }
                    // cellFramesA-C have 6 ints per frame: source x, y, width, height and draw
                    // offset x, y.
                    int frame = swimFrames[slotFrame[i]] * 6;
                    if (slotKind[i] == 1) {
                        graphics.setClip((slotX[i] >> 16) + cellFramesA[frame + 4], (slotY[i] >> 16) + cellFramesA[frame + 5],
                                cellFramesA[frame + 2], cellFramesA[frame + 3]);
                        graphics.drawImage(cellImages[0], (slotX[i] >> 16) - cellFramesA[frame] + cellFramesA[frame + 4],
                                (slotY[i] >> 16) - cellFramesA[frame + 1] + cellFramesA[frame + 5], 0);
                    } else if (slotKind[i] == 2) {
                        graphics.setClip((slotX[i] >> 16) + cellFramesB[frame + 4], (slotY[i] >> 16) + cellFramesB[frame + 5],
                                cellFramesB[frame + 2], cellFramesB[frame + 3]);
                        graphics.drawImage(cellImages[1], (slotX[i] >> 16) - cellFramesB[frame] + cellFramesB[frame + 4],
                                (slotY[i] >> 16) - cellFramesB[frame + 1] + cellFramesB[frame + 5], 0);
                    } else {
                        graphics.setClip((slotX[i] >> 16) + cellFramesC[frame + 4], (slotY[i] >> 16) + cellFramesC[frame + 5],
                                cellFramesC[frame + 2], cellFramesC[frame + 3]);
                        graphics.drawImage(cellImages[2], (slotX[i] >> 16) - cellFramesC[frame] + cellFramesC[frame + 4],
                                (slotY[i] >> 16) - cellFramesC[frame + 1] + cellFramesC[frame + 5], 0);
                    }
                    slotFrame[i]++;
                    if (slotFrame[i] >= swimFrames.length) {
                        slotFrame[i] = 0;
                    }
                    // A stroke: at swim frame 7 speed jumps to 24, then eases down by 1 every
                    // other frame to 4.
                    if (slotFrame[i] == 7) {
                        slotSpeed[i] = 24;
                    }
                    if (slotSpeed[i] > 4 && (frameCounter & 1) == 1) {
                        slotSpeed[i]--;
                    }
                    angle = slotAngle[i];
                    break;
                }
                default:
                    break;
            }
            // Each frame adds table value times speed to the 16.16 position.
            slotX[i] += cosTable[angle] * slotSpeed[i];
            slotY[i] += sinTable[angle] * slotSpeed[i];
            int px = slotX[i] >> 16;
            int py = slotY[i] >> 16;
            // Spawned slots become 2 once on screen; only a slot in 2 that leaves is respawned, so
            // slots spawned off screen are not recycled at once.
            if (px >= -30 && px <= 352 && py >= -30 && py <= 416) {
                if (slotInit[i] == 1) {
                    slotInit[i] = 2;
                }
            } else if (slotInit[i] == 2) {
                slotInit[i] = 0;
            }
        }
        graphics.setClip(0, 0, 352, 416);
        firstFrame = false;
    }

    /**
     * Starts a new game: 2 spare lives, first level of the first body, nothing cleared, scores and
     * hint flags cleared.
     */
    private static void resetProgress() {
        lives = 2;
        bodyIndex = 0;
        cellIndex = 0;
        currentLevel = bodyLevels[bodyIndex][cellIndex];
        bodyMapImage = null;
        currentStep = 0;
        reviewFlag = false;
        for (int i = 0; i < levelCleared.length; i++) {
            levelCleared[i] = 0;
        }
        for (int i = 0; i < scores.length; i++) {
            scores[i] = 0;
            pointsEarned[i] = 0;
        }
        for (int i = 0; i < eventsShown.length; i++) {
            eventsShown[i] = 0;
        }
    }

    /**
     * Opens panel eventId unless hints are off for a hint, the cooldown runs, a panel is already
     * showing or the hint was shown before. On success it resets the panel state and text, records
     * focus y and the pause start, and returns true.
     */
    public static boolean tryStartEvent(int eventId, int x, int y) {
        if (hintsOn == 0 && eventId <= 8) {
            return false;
        }
        if (eventCooldown > 0L) {
            return false;
        }
        if (activeEvent > 0) {
            return false;
        }
        // Hint events are shown only once
        if (eventId <= 8) {
            if (eventsShown[eventId] != 0) {
                return false;
            }
            eventsShown[eventId] = 1;
        }
        activeEvent = eventId;
        inputLatch = 1;
        listScroll = 0;
        panelY = -1;
        focusY = y;
        eventTick = 0;
        eventPhase = 0;
        labelSlideState = 1;
        labelSlideOffset = fontHeights[1];
        textLines = null;
        if (pauseStart == 0L) {
            pauseStart = System.currentTimeMillis();
        }
        return true;
    }

    /**
     * Loads the current step's level file and rebuilds every per-level table. The order matters:
     * paths come from Track.buildTrack, then hit boxes, barrier positions, entry/exit points and cell
     * distances, which all read pathCoords.
     */
    private void loadLevel() {
        // Time runs again once the level loads.
        pauseStart = 0L;
        flashFrames = 0L;
        loadLevelData("/" + levelFiles[currentLevel][currentStep]);
        speedScale[0] = 1;
        speedScale[1] = 1;
        // Cell counts start at full capacity. Distances are laid out below.
        cellCounts[0] = cellCapacity;
        cellCounts[1] = cellCapacity;
        laneBusy[0] = 0;
        laneBusy[1] = 0;
        blinkCounter = 0;
        blocked = false;
        // 114688 is 1.75 segments when distances are read as segment << 16 plus fraction.
        cellStep = 114688;
        speedBoost[0] = 0;
        speedBoost[1] = 0;
        activeLane = 0;
        transferState = -1;
        hasBonus = false;
        hitPhase = 0;
        chainFlag = 0;
        swapCompleted = 0;
        // Clears pills, particles, ripples, popups and banners left from the previous step.
        for (int i = 0; i < floaterX.length; i++) {
            floaterState[i] = 0;
        }
        floaterTimer = 0L;
        for (int i = 0; i < particles.length; i++) {
            particles[i] = 0;
        }
        for (int i = 0; i < ripples.length; i++) {
            ripples[i] = 0;
        }
        for (int i = 0; i < popupActive.length; i++) {
            popupActive[i] = 0;
        }
        bannerKind = 0;
        pathSize[0] = 0;
        pathSize[1] = 0;
        markerLength = 0;
        barrierLength = 0;
        for (int lane = 0; lane < laneCount; lane++) {
            lastCellKind[lane] = 0;
            stunTimers[lane] = 0L;
            pendingSpecial[lane] = 0;
            // Cells start off screen at (-30, -30) with a random animation phase and step.
            for (int k = 0; k < cellCounts[lane]; k++) {
                cellPrevPos[lane][k] = 0;
                cellX[lane][k] = -30;
                cellY[lane][k] = -30;
                cellPushback[lane][k] = 0;
                cellFlash[lane][k] = 0;
                cellFrame[lane][k] = randomInt(4095);
                cellFrameStep[lane][k] = randomInt(127) + 128;
            }
            // The lane's path is built only after its cell arrays are reset.
            Track.buildTrack(lane);
        }
        junctionLength = 0;
        // markers holds 4-int records. For ids 36 and 37 both box corners are scaled from the
        // 176-wide level space by scaleFactor / 176 and matched to their nearest path points.
        for (int i = 0; i < markerLength; i += 4) {
            if (markers[i] == 37 || markers[i] == 36) {
                int boxBase = 0;
                if (markers[i] == 36) {
                    boxBase = 4;
                }
                // Corners are the marker's x, y plus hitBoxOffsets: 36 uses entries 4-7, 37
                // entries 0-3. Path points at distance 0 are skipped.
                int ax = (markers[i + 1] + hitBoxOffsets[boxBase + 0]) * scaleFactor / 176;
                int ay = (markers[i + 2] + hitBoxOffsets[boxBase + 1]) * scaleFactor / 176;
                int bx = (markers[i + 1] + hitBoxOffsets[boxBase + 2]) * scaleFactor / 176;
                int by = (markers[i + 2] + hitBoxOffsets[boxBase + 3]) * scaleFactor / 176;
                int bestA = 1000000;
                for (int lane = 0; lane < laneCount; lane++) {
                    for (int k = 0; k < pathSize[lane]; k += 2) {
                        int dist;
                        if ((dist = distance(ax, ay, pathCoords[lane][k], pathCoords[lane][k + 1])) != 0 && dist < bestA) {
                            bestA = dist;
                            junctions[junctionLength] = lane;
                            junctions[junctionLength + 1] = k;
                        }
                    }
                }
                int bestB = 1000000;
                for (int lane = 0; lane < laneCount; lane++) {
                    for (int k = 0; k < pathSize[lane]; k += 2) {
                        int dist;
                        if ((dist = distance(bx, by, pathCoords[lane][k], pathCoords[lane][k + 1])) != 0 && dist < bestB) {
                            bestB = dist;
                            junctions[junctionLength + 2] = lane;
                            junctions[junctionLength + 3] = k;
                        }
                    }
                }
            }
            // junctionLength advances for every record, so junctions[i..i+3] always belongs to
            // marker record i. Its 32 ints give room for 8 records.
            junctionLength += 4;
        }
        int position = 0;
        int found = 0;
        // Find where each barrier sits along its path
        for (int i = 0; i < barrierLength; i += 5) {
            int index;
            // Walks the barrier's lane in steps of 4096 (1/16 segment), interpolating between path
            // points, until a point lies in the 13 x 13 box right of the barrier (above it for
            // kind 35); that position goes into the fifth int.
            for (; found == 0 && (index = position >> 16 << 1) <= pathCoords[barriers[i + 1]].length - 4; position += 4096) {
                probeX = pathCoords[barriers[i + 1]][index];
                probeY = pathCoords[barriers[i + 1]][index + 1];
                int fraction = position & 0xffff;
                probeX += (pathCoords[barriers[i + 1]][index + 2] - probeX) * fraction >> 16;
                probeY += (pathCoords[barriers[i + 1]][index + 3] - probeY) * fraction >> 16;
                int top = 0;
                int bottom = 13;
                if (barriers[i] == 35) {
                    top = -13;
                    bottom = 0;
                }
                if (probeX > barriers[i + 2] + 0 && probeX < barriers[i + 2] + 13 && probeY >= barriers[i + 3] + top
                        && probeY < barriers[i + 3] + bottom) {
                    barriers[i + 4] = position;
                    found = 1;
                }
            }
            found = 0;
            position = 0;
        }
        // Find where each path enters and leaves the screen
        for (int lane = 0; lane < laneCount; lane++) {
            int pos = 0;
            int phase = 0;
            // Phase 0 finds the first point inside the screen, phase 1 the first point after it
            // outside.
            while (phase < 2) {
                int index = pos >> 16 << 1;
                probeX = pathCoords[lane][index];
                probeY = pathCoords[lane][index + 1];
                int fraction = pos & 0xffff;
                probeX += (pathCoords[lane][index + 2] - probeX) * fraction >> 16;
                probeY += (pathCoords[lane][index + 3] - probeY) * fraction >> 16;
                if (phase == 0 && probeX >= 0 && probeX <= 352 && probeY >= 0 && probeY <= 416) {
                    entryPos[lane] = pos;
                    phase = 1;
                } else if (phase == 1 && (probeX < 0 || probeX > 352 || probeY < 0 || probeY > 416)) {
                    exitPos[lane] = pos;
                    phase = 2;
                }
                pos += 4096;
            }
        }
        for (int lane = 0; lane < laneCount; lane++) {
            int back = 0;
            for (int k = 0; k < cellCounts[lane]; k++) {
                // Cell 0 starts pathStartIndex cell steps past the entry and each later cell one
                // step behind: with pathStartIndex 2, cell 0 is at entry + 229376 and cell 1 at
                // entry + 114688.
                cellDistances[lane][k] = entryPos[lane] + pathStartIndex[lane] * cellStep - back;
                back += cellStep;
            }
        }
        // playerPos, targetLane and gapCount are set before Track.placeItems runs for each lane.
        playerPos = 2000000;
        targetLane = 0;
        gapCount = 0;
        Track.placeItems(0);
        if (laneCount == 2) {
            Track.placeItems(1);
        }
        // Speeds read from the file take effect.
        speedCurrent[0] = speedBase[0];
        speedCurrent[1] = speedBase[1];
        // Trail tile positions are scaled from 176-wide units like the markers.
        for (int k = 0; k < trailCounts[0]; k += 4) {
            trailPoints[0][k + 1] = trailPoints[0][k + 1] * scaleFactor / 176;
            trailPoints[0][k + 2] = trailPoints[0][k + 2] * scaleFactor / 176;
        }
        for (int k = 0; k < trailCounts[1]; k += 4) {
            trailPoints[1][k + 1] = trailPoints[1][k + 1] * scaleFactor / 176;
            trailPoints[1][k + 2] = trailPoints[1][k + 2] * scaleFactor / 176;
        }
        // The step-0 event, then on the very first level the first hint if not yet shown, then the
        // intro banner; tryStartEvent refuses the hint when the step-0 event already opened a
        // panel.
        activeEvent = 0;
        startEventFor(0);
        if (eventsShown[1] == 0 && bodyIndex == 0 && cellIndex == 0) {
            tryStartEvent(1, cellX[0][0], 30);
        }
        startBanner(4, 3000L, 3);
    }

    /**
     * Joins trail records from and to. pathJoints holds per tile two ends ([0,1] and [4,5]) and a
     * middle ([2,3]); the closest pair of ends between the tiles is the joint. edgeA is the
     * from-tile's joining end, probe its other end and far the to-tile's far end; mid and mid2 are
     * the two middles. Ties fall to the last case.
     */
    public final void computeTrailJoint(int lane, int from, int to) {
        int fromTile = trailPoints[lane][from];
        int toTile = trailPoints[lane][to];
        int distA = distance(trailPoints[lane][from + 1] + pathJoints[fromTile][0], trailPoints[lane][from + 2] + pathJoints[fromTile][1],
                trailPoints[lane][to + 1] + pathJoints[toTile][0], trailPoints[lane][to + 2] + pathJoints[toTile][1]);
        int distB = distance(trailPoints[lane][from + 1] + pathJoints[fromTile][4], trailPoints[lane][from + 2] + pathJoints[fromTile][5],
                trailPoints[lane][to + 1] + pathJoints[toTile][4], trailPoints[lane][to + 2] + pathJoints[toTile][5]);
        int distC = distance(trailPoints[lane][from + 1] + pathJoints[fromTile][0], trailPoints[lane][from + 2] + pathJoints[fromTile][1],
                trailPoints[lane][to + 1] + pathJoints[toTile][4], trailPoints[lane][to + 2] + pathJoints[toTile][5]);
        int distD = distance(trailPoints[lane][from + 1] + pathJoints[fromTile][4], trailPoints[lane][from + 2] + pathJoints[fromTile][5],
                trailPoints[lane][to + 1] + pathJoints[toTile][0], trailPoints[lane][to + 2] + pathJoints[toTile][1]);
        if (distA < distB && distA < distC && distA < distD) {
            probeX = trailPoints[lane][from + 1] + pathJoints[fromTile][4];
            probeY = trailPoints[lane][from + 2] + pathJoints[fromTile][5];
            edgeAX = trailPoints[lane][from + 1] + pathJoints[fromTile][0];
            edgeAY = trailPoints[lane][from + 2] + pathJoints[fromTile][1];
            farX = trailPoints[lane][to + 1] + pathJoints[toTile][4];
            farY = trailPoints[lane][to + 2] + pathJoints[toTile][5];
        } else if (distB < distA && distB < distC && distB < distD) {
            probeX = trailPoints[lane][from + 1] + pathJoints[fromTile][0];
            probeY = trailPoints[lane][from + 2] + pathJoints[fromTile][1];
            edgeAX = trailPoints[lane][from + 1] + pathJoints[fromTile][4];
            edgeAY = trailPoints[lane][from + 2] + pathJoints[fromTile][5];
            farX = trailPoints[lane][to + 1] + pathJoints[toTile][0];
            farY = trailPoints[lane][to + 2] + pathJoints[toTile][1];
        } else if (distC < distA && distC < distB && distC < distD) {
            probeX = trailPoints[lane][from + 1] + pathJoints[fromTile][4];
            probeY = trailPoints[lane][from + 2] + pathJoints[fromTile][5];
            edgeAX = trailPoints[lane][from + 1] + pathJoints[fromTile][0];
            edgeAY = trailPoints[lane][from + 2] + pathJoints[fromTile][1];
            farX = trailPoints[lane][to + 1] + pathJoints[toTile][0];
            farY = trailPoints[lane][to + 2] + pathJoints[toTile][1];
        } else {
            probeX = trailPoints[lane][from + 1] + pathJoints[fromTile][0];
            probeY = trailPoints[lane][from + 2] + pathJoints[fromTile][1];
            edgeAX = trailPoints[lane][from + 1] + pathJoints[fromTile][4];
            edgeAY = trailPoints[lane][from + 2] + pathJoints[fromTile][5];
            farX = trailPoints[lane][to + 1] + pathJoints[toTile][4];
            farY = trailPoints[lane][to + 2] + pathJoints[toTile][5];
        }
        midX = trailPoints[lane][from + 1] + pathJoints[fromTile][2];
        midY = trailPoints[lane][from + 2] + pathJoints[fromTile][3];
        midX2 = trailPoints[lane][to + 1] + pathJoints[toTile][2];
        midY2 = trailPoints[lane][to + 2] + pathJoints[toTile][3];
    }

    /**
     * Loads every sheet named in fontImageNames; stops at the first failure.
     */
    private static void loadFontImages() {
        try {
            for (int i = 0; i < fontImageNames.length; i++) {
                fontImages[i] = Image.createImage("/" + fontImageNames[i] + ".png");
            }
        } catch (IOException ioException) {}
    }

    /**
     * Builds the lookup tables during loading. scaleRibbon scales the ribbon targets in place, so
     * it must be true only once.
     */
    private static void initTables(boolean scaleRibbon) {
        // Build the full sine and cosine tables from the quarter table
        for (int i = 0; i < 90; i++) {
            // Each quadrant copies the 91-entry quarter table forward or reversed, negated in the
            // negative quadrants; sinTable[a] equals cosTable[a - 90].
            cosTable[i] = sineQuarter[i];
            cosTable[i + 270] = sineQuarter[90 - i];
            cosTable[i + 180] = (short) -sineQuarter[i];
            cosTable[i + 90] = (short) -sineQuarter[90 - i];
            sinTable[i] = sineQuarter[90 - i];
            sinTable[i + 90] = sineQuarter[i];
            sinTable[i + 180] = (short) -sineQuarter[90 - i];
            sinTable[i + 270] = (short) -sineQuarter[i];
        }
        int index = 0;
        // arccosRuns holds (count, value) pairs. The counts must add up to at most 1002.
        for (int i = 0; i < arccosRuns.length; i += 2) {
            for (int k = 0; k < arccosRuns[i]; k++) {
                angleTable[index] = arccosRuns[i + 1];
                index++;
            }
        }
        // Wheel letters start 20 px apart from 220 px, in 8.8 fixed point (56320 / 256 = 220).
        for (int i = 0; i < letterOffsets.length; i++) {
            letterOffsets[i] = (i * 20 << 8) + 56320;
        }
        if (scaleRibbon) {
            for (int i = 0; i < ribbonTargets.length; i += 2) {
                ribbonTargets[i] = ribbonTargets[i] * 352 / 176;
                ribbonTargets[i + 1] = ribbonTargets[i + 1] * 416 / 208;
                ribbonPoints[i] = ribbonTargets[i];
                ribbonPoints[i + 1] = ribbonTargets[i + 1];
            }
        }
    }

    /**
     * Reads a level file: short lane flag (1 for two lanes), lane 0's short count and that many
     * trail shorts, the same for lane 1 when the flag is 1, then per lane start index, speed times
     * 1000 and gap chance. Read errors are ignored; laneCount comes from whatever flag was read.
     */
    private static void loadLevelData(String path) {
        short laneFlag = 0;
        trailCounts[0] = 0;
        trailCounts[1] = 0;
        waypointCount[0] = 0;
        waypointCount[1] = 0;
        pathSize[0] = 0;
        pathSize[1] = 0;
        // The caller passes an absolute resource path starting with /.
        DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
        try {
            laneFlag = stream.readShort();
            trailCounts[0] = stream.readShort();
            for (int i = 0; i < trailCounts[0]; i++) {
                trailPoints[0][i] = stream.readShort();
            }
            if (laneFlag == 1) {
                trailCounts[1] = stream.readShort();
                for (int i = 0; i < trailCounts[1]; i++) {
                    trailPoints[1][i] = stream.readShort();
                }
            }
            for (int i = 0; i < laneFlag + 1; i++) {
                pathStartIndex[i] = stream.readShort();
                speedBase[i] = stream.readShort() * 1000;
                gapChance[i] = stream.readShort();
            }
            stream.close();
        } catch (Exception e) {}
        laneCount = laneFlag + 1;
    }

    /**
     * Moves every lane's cells along the path, adds or shifts cells as travel builds up, then
     * turns distances into screen positions and checks for failure.
     */
    private void updateCells() {
        int pushed = 0;
        int step = 0;
        // While a panel shows, cells move only on the first frame after it opened.
        if (activeEvent > 0 && eventTick > 0) {
            return;
        }
        eventTick = 1;
        speedAdjust[0] = 0;
        speedAdjust[1] = 0;
        if (bannerKind == 0) {
            for (int lane = 0; lane < laneCount; lane++) {
                // Catch-up: while the lead cell is in the first third of the on-screen span, speed
                // rises by 100 * (8 - speedCurrent / 1000) percent, +500% at 3000. Past three
                // quarters it drops 20%; in between the boost falls 20 points a frame.
                int span = exitPos[lane] - entryPos[lane];
                if (cellDistances[lane][0] < entryPos[lane] + span / 3) {
                    speedBoost[lane] = 100 * (8 - speedCurrent[lane] / 1000);
                } else if (speedBoost[lane] > 0) {
                    speedBoost[lane] -= 20;
                }
                if (cellDistances[lane][0] > entryPos[lane] + span / 2 + span / 4) {
                    speedAdjust[lane] = -20;
                } else {
                    speedAdjust[lane] = speedBoost[lane];
                }
            }
        }
        for (int lane = 0; lane < laneCount; lane++) {
            blocked = false;
            for (int k = 0; k < cellCounts[lane]; k++) {
                int base;
                // step = base + base * adjust / 100: base 3000 with a 500 boost gives 18000 per
                // frame; while a banner shows cells stand still.
                step = (base = speedBase[lane] * speedScale[lane]) + base * speedAdjust[lane] / 100;
                if (bannerKind != 0) {
                    step = 0;
                }
                // Cells stop advancing 6 cell steps past the exit.
                if (cellDistances[lane][k] < exitPos[lane] + cellStep * 6) {
                    cellDistances[lane][k] += step;
                }
                // After a removal the cell is pulled back half a cell step per frame until the
                // owed pushback is used, without overshooting.
                if (cellPushback[lane][k] > 0) {
                    cellDistances[lane][k] -= cellStep / 2;
                    cellPushback[lane][k] -= cellStep / 2;
                    if (cellPushback[lane][k] < 0) {
                        cellDistances[lane][k] -= cellPushback[lane][k];
                        cellPushback[lane][k] = 0;
                    }
                    pushed = 1;
                    snapping = false;
                }
                if (cellDistances[lane][k] > exitPos[lane] + cellStep * 6) {
                    blocked = true;
                }
            }
            // Each full cellStep of travel adds a cell one step behind the last while below
            // capacity.
            if (!blocked) {
                distanceRemainder[lane] += step;
                if (distanceRemainder[lane] >= cellStep) {
                    distanceRemainder[lane] -= cellStep;
                    if (cellCounts[lane] < cellCapacity) {
                        cellCounts[lane]++;
                        cellDistances[lane][cellCounts[lane] - 1] = cellDistances[lane][cellCounts[lane] - 2] - cellStep;
                        cellKinds[lane][cellCounts[lane] - 1] = randomCellKind(lane, cellCounts[lane] - 1);
                    }
                }
            }
            // When blocked, each full cell step drops cell 0 by shifting the arrays down one; the
            // last slot keeps its distance minus a step and gets a new kind, and the swap indices
            // follow the shift.
            if (blocked) {
                distanceRemainder[lane] += step;
                if (distanceRemainder[lane] >= cellStep) {
                    distanceRemainder[lane] -= cellStep;
                    int k;
                    for (k = 0; k < cellCounts[lane]; k++) {
                        if (k < cellCounts[lane] - 1) {
                            cellDistances[lane][k] = cellDistances[lane][k + 1];
                            cellKinds[lane][k] = cellKinds[lane][k + 1];
                            cellPushback[lane][k] = cellPushback[lane][k + 1];
                            cellFlash[lane][k] = cellFlash[lane][k + 1];
                            swapAngle[lane][k] = swapAngle[lane][k + 1];
                            swapEndAngle[lane][k] = swapEndAngle[lane][k + 1];
                            cellX[lane][k] = cellX[lane][k + 1];
                            cellY[lane][k] = cellY[lane][k + 1];
                            swapState[lane][k] = swapState[lane][k + 1];
                        }
                    }
                    cellDistances[lane][k - 1] -= cellStep;
                    cellKinds[lane][k - 1] = randomCellKind(lane, k - 1);
                    if (hasBonus) {
                        swapFirst[lane]--;
                        swapSecond[lane]--;
                    }
                    snapping = false;
                }
            }
            // A removal is finished once no cell is being pulled back; the lane can then match
            // again.
            if (pushed == 0 && laneBusy[lane] > 1) {
                laneBusy[lane] = 0;
            }
            if (laneBusy[lane] > 0) {
                onCells = false;
            }
        }
        // Failure: a blank cell more than 4 steps past the exit.
        int[] reachedEnd = {0, 0};
        for (int lane = 0; lane < laneCount; lane++) {
            for (int k = 0; k < cellCounts[lane]; k++) {
                int distance = cellDistances[lane][k];
                cellPrevPos[lane][k] = distance;
                if (cellKinds[lane][k] == 0 && cellDistances[lane][k] > exitPos[lane] + cellStep * 4) {
                    reachedEnd[lane] = 1;
                }
                // Positions are interpolated only for distances on the path (segment + 1 inside
                // pathSize); otherwise the last position stays.
                if (distance >= 0 && distance >> 16 < (pathSize[lane] >> 1) - 1) {
                    int fraction = distance & 0xffff;
                    int segment = distance >> 16;
                    cellX[lane][k] = pathCoords[lane][segment * 2 + 0];
                    cellY[lane][k] = pathCoords[lane][segment * 2 + 1];
                    cellX[lane][k] += (pathCoords[lane][(segment + 1) * 2 + 0] - cellX[lane][k]) * fraction >> 16;
                    cellY[lane][k] += (pathCoords[lane][(segment + 1) * 2 + 1] - cellY[lane][k]) * fraction >> 16;
                }
            }
        }
        if (bannerKind == 0) {
            // With pathProgress above 0, a lane reaching its end starts the failure banner (kind
            // 3).
            if (laneCount == 1 && reachedEnd[0] == 1 && pathProgress > 0
                    || laneCount == 2 && (reachedEnd[0] == 1 || reachedEnd[1] == 1) && pathProgress > 0) {
                startBanner(3, 3000L, 1);
            }
            // The first time a special cell (kind 5 or more) is a step past the entry, hint 5
            // shows there.
            if (eventsShown[5] == 0) {
                for (int k = 0; k < cellCounts[0]; k++) {
                    if (cellKinds[0][k] >= 5 && cellDistances[0][k] > entryPos[0] + cellStep) {
                        tryStartEvent(5, cellX[0][k], cellY[0][k]);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Random kind 1-4, bumped to the next (4 wraps to 1) when the two previous cells already have
     * it, so this never adds a third equal cell in a row. index must be at least 3, since the
     * three previous cells are read.
     */
    private static int randomCellKind(int lane, int index) {
        int[] recent = new int[4];
        int kind = randomInt(4) + 1;
        recent[0] = cellKinds[lane][index - 1];
        recent[1] = cellKinds[lane][index - 2];
        recent[2] = cellKinds[lane][index - 3];
        // Avoid three equal cells in a row
        if (kind == recent[0] && kind == recent[1] && ++kind == 5) {
            kind = 1;
        }
        return kind;
    }

    /**
     * True when a held direction key is within tolerance degrees of angleBetween for the two
     * points turned by 90: up covers 270, right 0 (wrapping past 359), down 90 and left 180.
     */
    public final boolean isDirectionPressed(int x1, int y1, int x2, int y2, int tolerance) {
        int angle;
        if ((angle = angleBetween(x1, y1, x2, y2) - 90) < 0) {
            angle += 360;
        }
        if (keyUp && angle > 270 - tolerance && angle < 270 + tolerance) {
            return true;
        }
        if (keyRight && (angle >= 359 - tolerance || angle < tolerance)) {
            return true;
        }
        if (keyDown && angle >= 90 - tolerance && angle < 90 + tolerance) {
            return true;
        }
        if (keyLeft && angle >= 180 - tolerance && angle <= 180 + tolerance) {
            return true;
        }
        return false;
    }

    /**
     * Barrier records come in pairs of 5 ints (i and i+5). Their stored path positions bound a
     * band the player cannot rest in: playerPos is pushed to the nearer side, the lower side
     * allowing a half-cellStep margin for kind 28.
     */
    public final void applyBarriers() {
        snapFlag = -1;
        for (int i = 0; i < barrierLength; i += 10) {
            // The barrier hint (event 8) is offered once, when no banner shows.
            if (bannerKind == 0 && eventsShown[8] == 0) {
                tryStartEvent(8, barriers[i + 2], barriers[i + 3]);
            }
            if (activeLane == barriers[i + 1]) {
                // half is half the band between the pair's positions: in the lower half the player
                // snaps to the lower bound plus margin, in the upper half to the upper bound plus
                // one cell step.
                int half = barriers[i + 9] - barriers[i + 4] >> 1;
                int margin = 0;
                if (barriers[i] == 28) {
                    margin = cellStep >> 1;
                }
                if (playerPos > barriers[i + 4] + margin && playerPos < barriers[i + 4] + half) {
                    playerPos = barriers[i + 4] + margin;
                    snapFlag = 1;
                }
                if (playerPos < barriers[i + 9] + cellStep && playerPos > barriers[i + 4] + half) {
                    playerPos = barriers[i + 9] + cellStep;
                    snapFlag = 1;
                }
            }
        }
    }

    /**
     * Draws the avatar centred on centerX/centerY, then, unless paused, the hit flash: four short
     * bars on each side at offset = flashFrames * reach / 75, closing from reach to 0. The first
     * 15 frames alternate red and white, and each flash frame raises comboMultiplier.
     */
    private static void drawPlayerSprite(Graphics graphics) {
        graphics.drawImage(avatarImage, centerX - (spriteSize >> 1), centerY - (spriteSize >> 1), 0);
        if (pauseStart > 0L) {
            return;
        }
        int reach = (spriteSize >> 1) - 6;
        int offset = (int) (flashFrames * reach / 75L);
        if (flashFrames > 0L) {
            if (flashFrames > 60L) {
                graphics.setColor(16711680 + (frameCounter & 1) * 65535);
            } else {
                graphics.setColor(16711680 + offset * 3084);
            }
            for (int i = 0; i < 4; i++) {
                graphics.fillRect(centerX - i + 1, centerY - i - offset + 1, i * 2, 1);
                graphics.fillRect(centerX - i + 1, centerY + i + offset, i * 2, 1);
                graphics.fillRect(centerX - i - offset + 1, centerY - i + 1, 1, i * 2);
                graphics.fillRect(centerX + i + offset, centerY - i + 1, 1, i * 2);
            }
            comboMultiplier++;
            flashFrames -= 1L;
        }
    }

    /**
     * Flags at most one run per frame and scores it. A pending chain colour or special is served
     * first; otherwise each lane is scanned with 4-cell windows for three patterns. The run is
     * widened by any second run, its cells are flashed and its lane marked busy.
     */
    private void findMatches() {
        specialFlag = 0;
        specialCell = -1;
        bonusRun = 0;
        // Only when neither lane is busy with a match.
        if (laneBusy[0] <= 0 && laneBusy[1] <= 0) {
            runStart[0] = -1;
            runEnd[0] = -1;
            runStart[1] = -1;
            runEnd[1] = -1;
            int wanted = -1;
            // A pending chain colour or special cell is matched first
            for (int lane = 0; lane < laneCount; lane++) {
                if (lastCellKind[lane] > 0) {
                    wanted = lastCellKind[lane];
                } else if (pendingSpecial[lane] > 0) {
                    wanted = 0;
                }
                // The first on-screen cell of the wanted kind starts a run extended over following
                // on-screen cells of lastCellKind; the run is flashed and its lane marked busy.
                // With no such cell the pending colour and special are dropped, and normal
                // matching waits for the next frame.
                if (wanted >= 0) {
                    for (int k = 0; k < cellCounts[lane]; k++) {
                        if (cellKinds[lane][k] == wanted && cellX[lane][k] >= 0 && cellX[lane][k] <= 352 && cellY[lane][k] >= 0
                                && cellY[lane][k] <= 416) {
                            runStart[lane] = k;
                            runEnd[lane] = k;
                            int next = k + 1;
                            while (next < cellCounts[lane]) {
                                if (cellKinds[lane][next] == lastCellKind[lane] && cellX[lane][next] >= 0 && cellX[lane][next] <= 352
                                        && cellY[lane][next] >= 0 && cellY[lane][next] <= 416) {
                                    runEnd[lane] = next;
                                    next++;
                                    continue;
                                }
                                laneBusy[lane] = 1;
                                for (int m = runStart[lane]; m < runEnd[lane] + 1; m++) {
                                    cellFlash[lane][m] = 1;
                                }
                                return;
                            }
                        }
                    }
                    if (runStart[lane] == -1) {
                        lastCellKind[lane] = 0;
                        pendingSpecial[lane] = 0;
                    }
                    return;
                }
            }
            for (int lane = 0; lane < laneCount; lane++) {
                if (cellCounts[lane] < 3) {
                    return;
                }
                // Windows start at k and reach k+3, and a line of three cells has the one window at
                // 0. The k+4 and k+5 extensions reach only live cells.
                for (int k = 0; k < cellCounts[lane] - 3 || k == 0; k++) {
                    // wildCount counts blanks (0) and specials (5, 6) in the window; kind 6 goes
                    // to specialIndex, 5 to specialCell and 0 to blankIndex.
                    int wildCount = 0;
                    int blankIndex = -1;
                    specialCell = -1;
                    int specialIndex = -1;
                    if (cellCounts[lane] >= 4) {
                        for (int m = k; m < k + 4; m++) {
                            if (cellKinds[lane][m] == 0 || cellKinds[lane][m] >= 5) {
                                wildCount++;
                                if (cellKinds[lane][m] == 6) {
                                    specialIndex = m;
                                } else if (cellKinds[lane][m] == 5) {
                                    specialCell = m;
                                } else {
                                    blankIndex = m;
                                }
                            }
                        }
                    }
                    // Three patterns in order: three equal from k, three equal from k + 1 (both
                    // with no wild), or three of one colour plus one wild.
                    if (wildCount <= 1) {
                        // Run k to k + 2, extended to k + 3 and then k + 4 while those cells are
                        // wild or the same colour.
                        if (wildCount == 0 && cellKinds[lane][k] == cellKinds[lane][k + 1] && cellKinds[lane][k] == cellKinds[lane][k + 2]) {
                            runStart[lane] = k;
                            runEnd[lane] = k + 2;
                            if (cellCounts[lane] >= 4 && (cellKinds[lane][k + 3] == 0 || cellKinds[lane][k + 3] >= 5
                                    || cellKinds[lane][k + 3] == cellKinds[lane][k])) {
                                runEnd[lane] = k + 3;
                                blankIndex = indexIfKind0(lane, k + 3, blankIndex);
                                specialCell = indexIfKind5(lane, k + 3, specialCell);
                                specialIndex = indexIfKind6(lane, k + 3, specialIndex);
                            }
                            if (k + 4 < cellCounts[lane] && (cellKinds[lane][k + 4] == 0 || cellKinds[lane][k + 4] >= 5
                                    || cellKinds[lane][k + 4] == cellKinds[lane][k]) && cellKinds[lane][k + 3] == cellKinds[lane][k]) {
                                runEnd[lane] = k + 4;
                                blankIndex = indexIfKind0(lane, k + 4, blankIndex);
                                specialCell = indexIfKind5(lane, k + 4, specialCell);
                                specialIndex = indexIfKind6(lane, k + 4, specialIndex);
                            }
                            // A second run elsewhere in the lane widens this one to cover both and
                            // the cells between.
                            findSecondaryMatch();
                            if (runLeftBound[lane] < runStart[lane] && runLeftBound[lane] != -1) {
                                runStart[lane] = runLeftBound[lane];
                            }
                            if (runRightBound[lane] > runEnd[lane] && runRightBound[lane] != -1) {
                                runEnd[lane] = runRightBound[lane];
                            }
                            laneBusy[lane] = 1;
                            for (int m = runStart[lane]; m < runEnd[lane] + 1; m++) {
                                cellFlash[lane][m] = 1;
                            }
                            // A kind-6 cell sets lastCellKind to the first other cell's kind, so
                            // the next match continues that colour; it scores as a special without
                            // a blank.
                            if (specialIndex >= 0) {
                                for (int m = runStart[lane]; m < runEnd[lane] + 1; m++) {
                                    if (m != specialIndex) {
                                        lastCellKind[lane] = cellKinds[lane][m];
                                        break;
                                    }
                                }
                                specialFlag = 1;
                                scoreMatch(lane, cellX[lane][runStart[lane]], cellY[lane][runStart[lane]], -1);
                                return;
                            }
                            scoreMatch(lane, cellX[lane][runStart[lane]], cellY[lane][runStart[lane]], blankIndex);
                            return;
                        }
                        // Run k + 1 to k + 3, extended by k + 4 when wild or the same colour, then
                        // by k + 5 when the same colour, or when wild after a coloured k + 4.
                        if (cellCounts[lane] >= 4 && wildCount == 0 && cellKinds[lane][k + 1] == cellKinds[lane][k + 2]
                                && cellKinds[lane][k + 1] == cellKinds[lane][k + 3]) {
                            runStart[lane] = k + 1;
                            runEnd[lane] = k + 3;
                            if (k + 4 < cellCounts[lane] && (cellKinds[lane][k + 4] == 0 || cellKinds[lane][k + 4] >= 5
                                    || cellKinds[lane][k + 4] == cellKinds[lane][k + 1])) {
                                runEnd[lane] = k + 4;
                                blankIndex = indexIfKind0(lane, k + 4, blankIndex);
                                specialCell = indexIfKind5(lane, k + 4, specialCell);
                                specialIndex = indexIfKind6(lane, k + 4, specialIndex);
                                if (k + 5 < cellCounts[lane]) {
                                    if (cellKinds[lane][k + 5] == cellKinds[lane][k + 1]) {
                                        runEnd[lane] = k + 5;
                                    }
                                    if (cellKinds[lane][k + 4] != 0 && cellKinds[lane][k + 4] < 5
                                            && (cellKinds[lane][k + 5] == 0 || cellKinds[lane][k + 5] >= 5)) {
                                        runEnd[lane] = k + 5;
                                        blankIndex = indexIfKind0(lane, k + 5, blankIndex);
                                        specialCell = indexIfKind5(lane, k + 5, specialCell);
                                        specialIndex = indexIfKind6(lane, k + 5, specialIndex);
                                    }
                                }
                            }
                            findSecondaryMatch();
                            if (runLeftBound[lane] < runStart[lane] && runLeftBound[lane] != -1) {
                                runStart[lane] = runLeftBound[lane];
                            }
                            if (runRightBound[lane] > runEnd[lane] && runRightBound[lane] != -1) {
                                runEnd[lane] = runRightBound[lane];
                            }
                            laneBusy[lane] = 1;
                            for (int m = runStart[lane]; m < runEnd[lane] + 1; m++) {
                                cellFlash[lane][m] = 1;
                            }
                            if (specialIndex >= 0) {
                                for (int m = runStart[lane]; m < runEnd[lane] + 1; m++) {
                                    if (m != specialIndex) {
                                        lastCellKind[lane] = cellKinds[lane][m];
                                        break;
                                    }
                                }
                                specialFlag = 1;
                                scoreMatch(lane, cellX[lane][runStart[lane]], cellY[lane][runStart[lane]], -1);
                                return;
                            }
                            scoreMatch(lane, cellX[lane][runStart[lane]], cellY[lane][runStart[lane]], blankIndex);
                            return;
                        }
                        int sameCount = 0;
                        int colour = -1;
                        // One wild plus three of one colour: run k to k + 3, plus k + 4 of that
                        // colour.
                        if (wildCount == 1) {
                            for (int m = k; m < k + 4; m++) {
                                if (cellKinds[lane][m] != 0 && cellKinds[lane][m] < 5 && colour == -1) {
                                    colour = cellKinds[lane][m];
                                    sameCount = 1;
                                } else if (cellKinds[lane][m] == colour) {
                                    sameCount++;
                                }
                            }
                            if (sameCount == 3) {
                                runStart[lane] = k;
                                runEnd[lane] = k + 3;
                                if (k + 4 < cellCounts[lane] && cellKinds[lane][k + 4] == colour) {
                                    runEnd[lane] = k + 4;
                                }
                                laneBusy[lane] = 1;
                                findSecondaryMatch();
                                if (runLeftBound[lane] < runStart[lane] && runLeftBound[lane] != -1) {
                                    runStart[lane] = runLeftBound[lane];
                                }
                                if (runRightBound[lane] > runEnd[lane]) {
                                    runEnd[lane] = runRightBound[lane];
                                }
                                for (int m = runStart[lane]; m < runEnd[lane] + 1; m++) {
                                    cellFlash[lane][m] = 1;
                                }
                                if (specialIndex >= 0) {
                                    lastCellKind[lane] = colour;
                                    specialFlag = 1;
                                    scoreMatch(lane, cellX[lane][runStart[lane]], cellY[lane][runStart[lane]], -1);
                                    return;
                                }
                                scoreMatch(lane, cellX[lane][runStart[lane]], cellY[lane][runStart[lane]], blankIndex);
                                return;
                            }
                        }
                    }
                }
            }
            // No match this frame: the combo resets, and the chain ends once a swap has completed.
            hitPhase = 0;
            if (swapCompleted == 1) {
                chainFlag = 0;
            }
            return;
        }
    }

    /**
     * Looks for another run in any lane, skipping windows that start inside the current run, with
     * findMatches' three patterns. On success it sets runLeftBound and runRightBound, runLength 3,
     * and bonusRun and specialCell as found, then returns; the bounds stay -1 otherwise.
     */
    private void findSecondaryMatch() {
        runLeftBound[0] = -1;
        runRightBound[0] = -1;
        runLeftBound[1] = -1;
        runRightBound[1] = -1;
        runLength = 0;
        for (int lane = 0; lane < laneCount; lane++) {
            if (cellCounts[lane] < 3) {
                return;
            }
            for (int k = 0; k < cellCounts[lane] - 3; k++) {
                if (k < runStart[lane] || k > runEnd[lane]) {
                    int wildCount = 0;
                    int blankIndex = -1;
                    int specialIndex = -1;
                    if (cellCounts[lane] >= 4) {
                        for (int m = k; m < k + 4; m++) {
                            if (cellKinds[lane][m] == 0 || cellKinds[lane][m] >= 5) {
                                wildCount++;
                                if (cellKinds[lane][m] >= 5) {
                                    specialIndex = m;
                                } else {
                                    blankIndex = m;
                                }
                            }
                        }
                    }
                    if (wildCount <= 1) {
                        if (wildCount == 0 && cellKinds[lane][k] == cellKinds[lane][k + 1] && cellKinds[lane][k] == cellKinds[lane][k + 2]) {
                            if (k != runStart[lane]) {
                                runLeftBound[lane] = k;
                                runRightBound[lane] = k + 2;
                                if (cellCounts[lane] >= 4 && (cellKinds[lane][k + 3] == 0 || cellKinds[lane][k + 3] >= 5)) {
                                    runRightBound[lane] = k + 3;
                                    blankIndex = indexIfKind0(lane, k + 3, blankIndex);
                                }
                                if (blankIndex != -1) {
                                    bonusRun = wildCount;
                                }
                                runLength = 3;
                                if (specialIndex >= 0) {
                                    specialCell = specialIndex;
                                }
                                return;
                            }
                        } else if (cellCounts[lane] >= 4 && wildCount == 0 && cellKinds[lane][k + 1] == cellKinds[lane][k + 2]
                                && cellKinds[lane][k + 1] == cellKinds[lane][k + 3]) {
                            if (k + 1 != runStart[lane]) {
                                runLeftBound[lane] = k + 1;
                                runRightBound[lane] = k + 3;
                                if (k + 4 < cellCounts[lane] && (cellKinds[lane][k + 4] == 0 || cellKinds[lane][k + 4] >= 5)) {
                                    runRightBound[lane] = k + 4;
                                    blankIndex = indexIfKind0(lane, k + 4, blankIndex);
                                }
                                if (blankIndex != -1) {
                                    bonusRun = wildCount;
                                }
                                runLength = 3;
                                if (specialIndex >= 0) {
                                    specialCell = specialIndex;
                                }
                                return;
                            }
                        } else {
                            int sameCount = 0;
                            int colour = -1;
                            if (wildCount == 1) {
                                for (int m = k; m < k + 4; m++) {
                                    if (cellKinds[lane][m] != 0 && cellKinds[lane][m] < 5 && colour == -1) {
                                        colour = cellKinds[lane][m];
                                        sameCount = 1;
                                    } else if (cellKinds[lane][m] == colour) {
                                        sameCount++;
                                    }
                                }
                                if (sameCount == 3 && k != runStart[lane]) {
                                    runLeftBound[lane] = k;
                                    runRightBound[lane] = k + 3;
                                    if (blankIndex != -1) {
                                        bonusRun = wildCount;
                                    }
                                    runLength = 3;
                                    if (specialIndex >= 0) {
                                        specialCell = specialIndex;
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns index when that cell is blank (kind 0), else fallback.
     */
    private static int indexIfKind0(int lane, int index, int fallback) {
        if (cellKinds[lane][index] == 0) {
            return index;
        }
        return fallback;
    }

    /**
     * Returns index when that cell is kind 5, else fallback.
     */
    private static int indexIfKind5(int lane, int index, int fallback) {
        if (cellKinds[lane][index] == 5) {
            return index;
        }
        return fallback;
    }

    /**
     * Returns index when that cell is kind 6, else fallback.
     */
    private static int indexIfKind6(int lane, int index, int fallback) {
        if (cellKinds[lane][index] == 6) {
            return index;
        }
        return fallback;
    }

    /**
     * Rolls 0-2: 0 gives 1000 points; 1 stuns the lane 150 frames when the lead cell is more than
     * 10 steps past the entry, else points; 2 queues a special with chance 1 in 3 (certain past 20
     * steps), else points. Each result shows its popup 16 px above.
     */
    private void awardPowerUp(int lane, int x, int y) {
        int roll = randomInt(3);
        int odds = 3;
        if (cellDistances[lane][0] > entryPos[lane] + cellStep * 20) {
            odds = 1;
        }
        if (roll == 0) {
            addPopup(6, x, y - 16);
            scores[3] += 1000;
            return;
        }
        if (roll == 1) {
            if (cellDistances[lane][0] > entryPos[lane] + cellStep * 10) {
                stunTimers[lane] = 150L;
                addPopup(7, x, y - 16);
                return;
            }
            addPopup(6, x, y - 16);
            scores[3] += 1000;
            return;
        }
        if (randomInt(odds) == 0) {
            pendingSpecial[lane] = 1;
            addPopup(8, x, y - 16);
            return;
        }
        addPopup(6, x, y - 16);
        scores[3] += 1000;
    }

    /**
     * Scores the run just flagged. hitPhase 0 is the first match after a frame without one: with
     * chainFlag set it is a chain (125 each, 150 with a blank), else a plain match (25, doubled
     * with a blank). hitPhase 1 is a combo at 250, doubled with a blank. Amounts are times
     * runLength + 1 and the multiplier.
     */
    private void scoreMatch(int lane, int x, int y, int blankIndex) {
        if (bonusRun > 0) {
            blankIndex = 1;
        }
        // comboMultiplier rises when the avatar is within the last tenth of the entry-exit span.
        if (playerPos > exitPos[activeLane] - (exitPos[activeLane] - entryPos[activeLane]) / 10) {
            comboMultiplier++;
        }
        y += 20;
        // A kind-5 cell gives a power-up; a kind-6 special shows popup 4.
        if (specialCell >= 0) {
            awardPowerUp(lane, x, y + 32);
            playSound(-1);
        } else if (specialFlag > 0) {
            addPopup(4, x, y);
            playSound(-1);
        }
        if (hitPhase == 0) {
            if (chainFlag > 0) {
                addPopup(3, x, y - 16);
                scores[2]++;
                if (blankIndex >= 0) {
                    addPopup(150 * (runLength + 1), x, y - 16);
                    pointsEarned[2] += 150 * (runLength + 1) * comboMultiplier;
                } else {
                    addPopup(125 * (runLength + 1), x, y - 16);
                    pointsEarned[2] += 125 * (runLength + 1) * comboMultiplier;
                }
                playSound(1);
                tryStartEvent(4, x, y);
                startFlash();
            } else {
                playSound(1);
                addPopup(1, x, y - 16);
                scores[0]++;
                // Plain match with runLength 0 and multiplier 1: 25 points, and a blank adds 25
                // more for 50, matching the popup.
                pointsEarned[0] += 25 * (runLength + 1) * comboMultiplier;
                if (blankIndex >= 0) {
                    addPopup(50 * (runLength + 1), x, y - 16);
                } else {
                    addPopup(25 * (runLength + 1), x, y - 16);
                }
                if (blankIndex >= 0) {
                    pointsEarned[0] += 25 * (runLength + 1) * comboMultiplier;
                    tryStartEvent(2, x, y);
                } else {
                    tryStartEvent(2, x, y);
                }
                startFlash();
            }
            // After a first match the next one without a quiet frame is a combo; the chain holds
            // until a swap completes.
            hitPhase = 1;
            chainFlag = 1;
            swapCompleted = 0;
        } else if (hitPhase == 1) {
            addPopup(2, x, y - 16);
            scores[1]++;
            pointsEarned[1] += 250 * (runLength + 1) * comboMultiplier;
            if (blankIndex >= 0) {
                addPopup(500 * (runLength + 1), x, y - 16);
            } else {
                addPopup(250 * (runLength + 1), x, y - 16);
            }
            if (blankIndex >= 0) {
                pointsEarned[1] += 250 * (runLength + 1) * comboMultiplier;
                tryStartEvent(3, x, y);
            } else {
                tryStartEvent(3, x, y);
            }
            startFlash();
        }
        // A second run also shows popup 5.
        if (runLength > 0) {
            addPopup(5, x, y);
        }
    }

    /**
     * Animates flagged cells and removes the run when done. cellFlash counts 1 to 7 and wraps to
     * 0; at 2 a cell throws particles and a ripple. A run at the tail just shortens the lane;
     * otherwise the cells behind are copied into its slots with their distances and the cells
     * ahead are pulled back by removed * cellStep.
     */
    private static void removeMatches() {
        if (activeEvent > 0) {
            return;
        }
        int stillFlashing = 1;
        for (int lane = 0; lane < laneCount; lane++) {
            if (laneBusy[lane] != 0) {
                for (int k = 0; k < cellCounts[lane]; k++) {
                    if (cellFlash[lane][k] > 0) {
                        cellFlash[lane][k]++;
                        cellFlash[lane][k] &= 7;
                        if (cellFlash[lane][k] == 2) {
                            spawnParticles(cellX[lane][k], cellY[lane][k], 30, 0, 0);
                            addRipple(cellX[lane][k], cellY[lane][k]);
                        }
                        if (cellFlash[lane][k] == 0) {
                            stillFlashing = 0;
                        }
                    }
                }
                if (stillFlashing != 1) {
                    // Removing cells 4 to 6 copies cell 7 onward to slot 4 onward and gives cells
                    // 0-3 a pushback of 3 cell steps, which updateCells works off over 6 frames.
                    int removed = runEnd[lane] - runStart[lane] + 1;
                    if (laneBusy[lane] == 1) {
                        if (runEnd[lane] == cellCounts[lane] - 1) {
                            cellCounts[lane] = runStart[lane];
                            laneBusy[lane]++;
                        } else {
                            // Only kinds and distances are copied.
                            for (int m = 0; m < cellCounts[lane] - 1 && runEnd[lane] + 1 + m < cellCounts[lane]; m++) {
                                cellKinds[lane][runStart[lane] + m] = cellKinds[lane][runEnd[lane] + 1 + m];
                                cellDistances[lane][runStart[lane] + m] = cellDistances[lane][runEnd[lane] + 1 + m];
                            }
                            laneBusy[lane]++;
                            cellCounts[lane] -= removed;
                            // The cells ahead of the gap are pulled back to close it
                            for (int m = 0; m < runStart[lane]; m++) {
                                cellPushback[lane][m] = removed * cellStep;
                            }
                            laneBusy[lane]++;
                        }
                    }
                }
            }
        }
    }

    /**
     * The mode argument picks the pattern. Above 0 it makes a burst within 16 degrees of angle
     * at speed 2-3. At 0 it makes a fountain aimed 225-314 degrees at speed 4-19. Particles are
     * dropped once all 303 slots are in use.
     */
    public static void spawnParticles(int x, int y, int count, int mode, int angle) {
        int spawned = 0;
        // A record is free when its age is 0.
        for (int i = 0; i < particles.length; i += 5) {
            if (particles[i] == 0) {
                particles[i] = 1;
                particles[i + 1] = x << 14;
                particles[i + 2] = y << 14;
                if (mode > 0) {
                    particles[i + 3] = angle - 16 + randomInt(32);
                    // Burst particles get speed 2 or 3; i steps by 5, so its parity alternates
                    // between slots.
                    particles[i + 4] = (i & 1) + 2;
                    if (particles[i + 3] >= 360) {
                        particles[i + 3] -= 360;
                    }
                    if (particles[i + 3] < 0) {
                        particles[i + 3] += 360;
                    }
                } else {
                    particles[i + 4] = 4 + randomInt(16);
                    particles[i + 3] = randomInt(90) + 225;
                }
                if (++spawned == count) {
                    return;
                }
            }
        }
    }

    /**
     * Uses the first free of 8 ripple records; dropped when all are in use.
     */
    private static void addRipple(int x, int y) {
        for (int i = 0; i < ripples.length; i += 3) {
            if (ripples[i] == 0) {
                ripples[i] = 1;
                ripples[i + 1] = x;
                ripples[i + 2] = y;
                return;
            }
        }
    }

    /**
     * Each ripple is a circle growing 8 px per frame (counter + 8) with a fading horizontal line,
     * freed at 256 after 32 frames.
     */
    private void drawRipples(Graphics graphics) {
        for (int i = 0; i < ripples.length; i += 3) {
            if (ripples[i] > 0) {
                int size = ripples[i] + 8;
                graphics.setColor(9470080);
                graphics.drawArc(ripples[i + 1] - (size >> 1), ripples[i + 2] - (size >> 1), size, size, 0, 360);
                gfx.setColor(65280 - (ripples[i] >> 1) * 256);
                gfx.fillRect(ripples[i + 1] - (size >> 1), ripples[i + 2], size, 1);
                ripples[i] += 8;
                if (ripples[i] >= 256) {
                    ripples[i] = 0;
                }
            }
        }
    }

    /**
     * Moves and draws each live particle as one pixel. Age rises every fourth frame and darkens
     * it; fountain particles (speed 4 or more) fall faster with age, burst particles die after age
     * 6, and any particle below the screen is freed.
     */
    private static void drawParticles(Graphics graphics) {
        for (int i = 0; i < particles.length; i += 5) {
            if (particles[i] > 0) {
                if (particles[i + 4] >= 4) {
                    graphics.setColor(16773360 - particles[i] * 1028);
                } else {
                    graphics.setColor(16773360 - particles[i] * 4112);
                }
                graphics.fillRect(particles[i + 1] >> 14, particles[i + 2] >> 14, 1, 1);
                particles[i + 1] += cosTable[particles[i + 3]] * particles[i + 4];
                particles[i + 2] += sinTable[particles[i + 3]] * particles[i + 4];
                if ((frameCounter & 3) == 1) {
                    particles[i]++;
                }
                if (particles[i + 4] >= 4) {
                    particles[i + 2] += particles[i] << 14;
                }
                if (particles[i + 2] >> 14 > 416 || particles[i] > 6 && particles[i + 4] < 4) {
                    particles[i] = 0;
                }
            }
        }
    }

    /**
     * Up arrow left of the centre of x to x + width and down arrow right of it, size px wide with
     * bases at y - 2; each drawn only when its flag is above 0.
     */
    private static void drawArrows(Graphics graphics, int x, int width, int y, int up, int down, int size, int color) {
        int baseY = y - 2;
        int leftX = x + (width >> 1) - size - 2;
        int rightX = x + (width >> 1) + 2;
        graphics.setColor(color);
        if (up > 0) {
            graphics.drawLine(leftX, baseY, leftX + size, baseY);
            graphics.drawLine(leftX + (size >> 1), baseY - (size >> 1), leftX + size, baseY);
            graphics.drawLine(leftX, baseY, leftX + (size >> 1), baseY - (size >> 1));
        }
        if (down > 0) {
            graphics.drawLine(rightX, baseY - (size >> 1), rightX + size, baseY - (size >> 1));
            graphics.drawLine(rightX + (size >> 1), baseY, rightX + size, baseY - (size >> 1));
            graphics.drawLine(rightX, baseY - (size >> 1), rightX + (size >> 1), baseY);
        }
    }

    /**
     * Width in pixels. Styles 1-3 use the system font; others sum bitmap advances, where glyphs
     * holds (source x, width) per character from space and spacing is added per glyph. Codes past
     * 128 count 7 px and codes beyond the table 4 px.
     */
    private static int measureText(String text, int style) {
        int length = text.length();
        int width = 0;
        int[] glyphs = fontGlyphs[style];
        int spacing = fontSpacing[style];
        if (style != 1 && style != 3 && style != 2) {
            for (int i = 0; i < length; i++) {
                int code;
                if ((code = text.charAt(i) - 32) > 128) {
                    width += 7;
                } else {
                    if (code << 1 >= glyphs.length) {
                        code = -1;
                    }
                    if (code == -1) {
                        width += 4;
                    } else {
                        width += glyphs[(code << 1) + 1] + spacing;
                    }
                }
            }
            return width;
        }
        return font.stringWidth(text);
    }

    /**
     * Splits upper-cased text at spaces and "\n" into textLines. A line breaks before the word
     * that would exceed maxWidth, dropping the trailing space; a word wider than maxWidth gets a
     * line of its own.
     */
    private static void wrapText(String text, int maxWidth, int style) {
        String upper;
        int length = (upper = text.toUpperCase()).length();
        textLines = new Vector();
        int start = 0;
        int end = 0;
        int newline = upper.indexOf("\n", 0);
        try {
            while (start < length) {
                if (end >= length) {
                    textLines.addElement(upper.substring(start, end));
                    start = length;
                    continue;
                }
                int space;
                if ((space = upper.indexOf(" ", end)) == -1) {
                    space = length - 1;
                }
                if (newline != -1 && space > newline) {
                    if (measureText(upper.substring(start, newline), style) > maxWidth && end > start) {
                        textLines.addElement(upper.substring(start, end - 1));
                        start = end;
                    }
                    textLines.addElement(upper.substring(start, newline));
                    end = start = newline + 1;
                    newline = upper.indexOf("\n", start);
                    continue;
                }
                if (measureText(upper.substring(start, space), style) > maxWidth && end > start) {
                    textLines.addElement(upper.substring(start, end - 1));
                    start = end;
                    continue;
                }
                end = space + 1;
            }
        } catch (Exception e) {
            System.out.println("Error Size " + textLines.size());
        }
    }

    private static void drawCenteredText(Graphics graphics, String text, int y, int clipTop, int clipHeight, int style) {
        if (style != 1 && style != 3 && style != 2) {
            int width = 0;
            int height = fontHeights[style];
            int accentOffsetHigh = 3;
            int accentOffsetLow = 0;
            int length = text.length();
            int[] glyphs = fontGlyphs[style];
            int yOffset = fontYOffset[style];
            int spacing = fontSpacing[style];
            int image = fontImageIndex[style];
            if (style == 4) {
                accentOffsetHigh = 1;
            }
            if (style == 0) {
                accentOffsetLow = 1;
            }
            for (int i = 0; i < length; i++) {
                int code = text.charAt(i) - 32;
                glyphIndex = -1;
                if (code > 128) {
                    width += 7;
                } else if (code << 1 >= glyphs.length) {
                    width += 4;
                } else {
                    width += glyphs[(code << 1) + 1] + spacing;
                }
            }
            int x = 352 - width >> 1;
            for (int i = 0; i < length; i++) {
                int code;
                // Accented letters are drawn as a base glyph plus an accent
                if ((code = text.charAt(i) - 32) > 128) {
                    if (code == 159) {
                        code = 59;
                    } else if (code != 129) {
                        for (int k = 0; k < accentChars.length; k++) {
                            if (code == accentChars[k]) {
                                code = accentBaseGlyphs[k];
                                glyphIndex = k;
                                break;
                            }
                        }
                    } else {
                        code = 60;
                    }
                }
                if (code << 1 >= glyphs.length) {
                    code = -1;
                }
                if (code == -1) {
                    x += 4;
                } else {
                    if (y < clipTop) {
                        graphics.setClip(x, clipTop, glyphs[(code << 1) + 1], height - (clipTop - y));
                    } else if (y + height > clipTop + clipHeight) {
                        graphics.setClip(x, 0, glyphs[(code << 1) + 1], clipTop + clipHeight);
                    } else {
                        graphics.setClip(x, y, glyphs[(code << 1) + 1], height);
                    }
                    if (glyphIndex == 17) {
                        graphics.setClip(x, y + 3, glyphs[(code << 1) + 1], height);
                    }
                    graphics.drawImage(fontImages[image], x - glyphs[code << 1], y + yOffset, 0);
                    if (glyphIndex >= 0) {
                        if (code > 59) {
                            drawAccent(graphics, style, glyphIndex, x, y, accentOffsetHigh);
                        } else {
                            drawAccent(graphics, style, glyphIndex, x, y, accentOffsetLow);
                        }
                    }
                    glyphIndex = -1;
                    if (code < glyphs.length) {
                        x += glyphs[(code << 1) + 1] + spacing;
                    }
                }
            }
            graphics.setClip(0, 0, 352, 416);
            return;
        }
        if (style == 3) {
            graphics.setColor(16777215);
        } else if (style == 1) {
            graphics.setColor(16760896);
        } else {
            graphics.setColor(16744448);
        }
        graphics.setFont(font);
        int width = measureText(text, style);
        graphics.setClip(0, clipTop, 352, clipHeight);
        graphics.drawString(text, 352 - width >> 1, y, 0);
        graphics.setClip(0, 0, 352, 416);
    }

    private static void drawAccent(Graphics graphics, int style, int accent, int x, int y, int offsetY) {
        int[][] shapes = accentShapes[style];
        int shape = accentShapeIndex[accent];
        graphics.setClip(0, 0, 352, 416);
        graphics.setColor(0);
        for (int i = 0; i < shapes[shape].length; i += 4) {
            graphics.drawLine(x + shapes[shape][i] + 1, y + shapes[shape][i + 1] + offsetY, x + shapes[shape][i + 2] + 1,
                    y + shapes[shape][i + 3] + offsetY);
        }
        graphics.setColor(accentColors[style]);
        for (int i = 0; i < shapes[shape].length; i += 4) {
            graphics.drawLine(x + shapes[shape][i], y + shapes[shape][i + 1] + offsetY, x + shapes[shape][i + 2],
                    y + shapes[shape][i + 3] + offsetY);
        }
    }

    private static void drawText(Graphics graphics, String text, int x, int y, int clipTop, int clipHeight, int style) {
        if (style != 1 && style != 3 && style != 2) {
            if (style >= 8) {
                style -= 8;
            }
            int height = fontHeights[style];
            int[] glyphs = fontGlyphs[style];
            int yOffset = fontYOffset[style];
            int spacing = fontSpacing[style];
            int image = fontImageIndex[style];
            int length = text.length();
            int accentOffset = 3;
            if (style == 4) {
                accentOffset = 1;
            }
            for (int i = 0; i < length; i++) {
                int code = text.charAt(i) - 32;
                glyphIndex = -1;
                if (code > 128) {
                    if (code == 159) {
                        code = 59;
                    } else if (code != 129) {
                        for (int k = 0; k < accentChars.length; k++) {
                            if (code == accentChars[k]) {
                                code = accentBaseGlyphs[k];
                                glyphIndex = k;
                                break;
                            }
                        }
                    } else {
                        code = 60;
                    }
                }
                if (code << 1 >= glyphs.length) {
                    code = -1;
                }
                if (code == -1) {
                    x += 4;
                } else {
                    if (y < clipTop) {
                        graphics.setClip(x, clipTop, glyphs[(code << 1) + 1], height - (clipTop - y));
                    } else if (y + height > clipTop + clipHeight) {
                        graphics.setClip(x, 0, glyphs[(code << 1) + 1], clipTop + clipHeight);
                    } else {
                        graphics.setClip(x, y, glyphs[(code << 1) + 1], height);
                    }
                    graphics.drawImage(fontImages[image], x - glyphs[code << 1], y + yOffset, 0);
                    if (glyphIndex >= 0) {
                        if (code > 59) {
                            drawAccent(graphics, style, glyphIndex, x, y, accentOffset);
                        } else {
                            drawAccent(graphics, style, glyphIndex, x, y, 0);
                        }
                    }
                    glyphIndex = -1;
                    if (code < glyphs.length >> 1) {
                        x += glyphs[(code << 1) + 1] + spacing;
                    }
                }
            }
            graphics.setClip(0, 0, 352, 416);
            return;
        }
        if (style == 3) {
            graphics.setColor(16777215);
        } else if (style == 1) {
            graphics.setColor(16760960);
        } else {
            graphics.setColor(16744448);
        }
        graphics.setFont(font);
        graphics.drawString(text, x, y, 0);
        graphics.setClip(0, 0, 352, 416);
    }

    /**
     * Record 1 of "hsvacc" uses a fixed 128-byte layout. It holds 8 length-prefixed names, 8
     * little-endian score ints, then byte 88 control mode, 89 level, 90 step, 91-93 total score,
     * 94 lives, 95 save flag, 96 body, 97 cell, 98 cleared count, 99 onward levelCleared, then the
     * 12 eventsShown flags and hintsOn. Returns false when the store could not be read or written; the store is
     * closed either way.
     */
    private boolean syncRecords(int mode) {
        int position = 0;
        try {
            saveStore = RecordStore.openRecordStore("hsvacc", true);
            if (saveStore.getNumRecords() != 0 && mode != 1) {
                saveBuffer = saveStore.getRecord(1);
                for (int i = 0; i < 8; i++) {
                    position = readString(saveBuffer, position, highScoreNames, i);
                }
                readInts(saveBuffer, position, 0, highScores, 8);
                controlMode = saveBuffer[88];
                currentLevel = saveBuffer[89];
                currentStep = saveBuffer[90];
                scores[4] = saveBuffer[91];
                if (scores[4] < 0) {
                    scores[4] = 256 + scores[4];
                }
                int middle;
                if ((middle = saveBuffer[92]) < 0) {
                    middle = 256 + middle;
                }
                scores[4] += middle << 8;
                int high;
                if ((high = saveBuffer[93]) < 0) {
                    high = 256 + high;
                }
                scores[4] += high << 16;
                lives = saveBuffer[94];
                hasSavedGame = saveBuffer[95];
                bodyIndex = saveBuffer[96];
                cellIndex = saveBuffer[97];
                clearedCount = saveBuffer[98];
                int i;
                for (i = 0; i < levelCleared.length; i++) {
                    levelCleared[i] = saveBuffer[99 + i];
                }
                int flagBase = 99 + i;
                int k;
                for (k = 0; k < eventsShown.length; k++) {
                    eventsShown[k] = saveBuffer[flagBase + k];
                }
                hintsOn = saveBuffer[flagBase + k];
            } else {
                for (int i = 0; i < 8; i++) {
                    position = writeString(saveBuffer, highScoreNames[i], position);
                }
                writeInts(saveBuffer, position, 0, highScores, 8);
                saveBuffer[88] = (byte) controlMode;
                if (!settingsOnly) {
                    saveBuffer[89] = (byte) currentLevel;
                    saveBuffer[90] = (byte) currentStep;
                    saveBuffer[91] = (byte) (scores[4] & 0xff);
                    saveBuffer[92] = (byte) (scores[4] >> 8 & 0xff);
                    saveBuffer[93] = (byte) (scores[4] >> 16 & 0xff);
                    saveBuffer[94] = (byte) lives;
                    saveBuffer[95] = (byte) hasSavedGame;
                    saveBuffer[96] = (byte) bodyIndex;
                    saveBuffer[97] = (byte) cellIndex;
                }
                saveBuffer[98] = (byte) clearedCount;
                if (!settingsOnly) {
                    for (int i = 0; i < levelCleared.length; i++) {
                        saveBuffer[99 + i] = (byte) levelCleared[i];
                    }
                }
                int flagBase = 99 + levelCleared.length;
                int k;
                for (k = 0; k < eventsShown.length; k++) {
                    saveBuffer[flagBase + k] = (byte) eventsShown[k];
                }
                saveBuffer[flagBase + k] = (byte) hintsOn;
                if (saveStore.getNumRecords() == 0) {
                    saveStore.addRecord(saveBuffer, 0, 128);
                } else {
                    saveStore.setRecord(1, saveBuffer, 0, 128);
                }
            }
            saveStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception closed) {}
            return false;
        }
    }

    private static int writeInts(byte[] buffer, int pos, int offset, int[] values, int count) {
        for (int i = 0; i < count; i++) {
            buffer[pos + offset] = (byte) (values[i] & 0xff);
            buffer[pos + offset + 1] = (byte) (values[i] >> 8 & 0xff);
            buffer[pos + offset + 2] = (byte) (values[i] >> 16 & 0xff);
            buffer[pos + offset + 3] = (byte) (values[i] >> 24 & 0xff);
            pos += 4;
        }
        return pos;
    }

    private static int readInts(byte[] buffer, int pos, int offset, int[] values, int count) {
        for (int i = 0; i < count; i++) {
            values[i] = buffer[pos + offset];
            if (values[i] < 0) {
                values[i] = 256 + values[i];
            }
            int b1;
            if ((b1 = buffer[pos + offset + 1]) < 0) {
                b1 = 256 + b1;
            }
            values[i] += b1 << 8;
            int b2;
            if ((b2 = buffer[pos + offset + 2]) < 0) {
                b2 = 256 + b2;
            }
            values[i] += b2 << 16;
            int b3;
            if ((b3 = buffer[pos + offset + 3]) < 0) {
                b3 = 256 + b3;
            }
            values[i] += b3 << 24;
            pos += 4;
        }
        return pos;
    }

    private int writeString(byte[] buffer, String text, int pos) {
        charBuffer = text.toCharArray();
        buffer[pos] = (byte) text.length();
        pos++;
        for (int i = 0; i < text.length(); i++) {
            buffer[pos] = (byte) charBuffer[i];
            pos++;
        }
        return pos;
    }

    private int readString(byte[] buffer, int pos, String[] texts, int index) {
        byte length = buffer[pos];
        pos++;
        charBuffer = new char[length];
        for (int i = 0; i < length; i++) {
            charBuffer[i] = (char) buffer[pos];
            pos++;
        }
        texts[index] = String.valueOf(charBuffer);
        return pos;
    }

    private static boolean isHighScore(int value) {
        for (int i = 0; i < 8; i++) {
            if (value > highScores[i]) {
                return true;
            }
        }
        return false;
    }

    private static void insertScore(String name, int value) {
        for (int i = 0; i < 8; i++) {
            if (value > highScores[i]) {
                newScoreRank = i;
                for (int j = 7; j > i; j--) {
                    highScoreNames[j] = highScoreNames[j - 1];
                    highScores[j] = highScores[j - 1];
                }
                highScores[i] = value;
                highScoreNames[i] = name;
                return;
            }
        }
    }

    public static int randomInt(int bound) {
        int value;
        try {
            value = Math.abs(random.nextInt() % bound);
        } catch (Exception e) {
            value = 0;
        }
        return value;
    }

    /**
     * Both points are scaled by 128 (<< 7), so the result is 128 times the pixel distance. dx*dx +
     * dy*dy must stay below 2^31, which holds while both gaps are under 256 px. A wider gap is
     * summed at half the scale and the root doubled, which holds up to about 724 px.
     */
    public final int distance(int x1, int y1, int x2, int y2) {
        int sx1 = x1 << 7;
        int sy1 = y1 << 7;
        int sx2 = x2 << 7;
        int sy2 = y2 << 7;
        int dx = sx1 - sx2;
        int dy = sy1 - sy2;
        if (Math.abs(dx) > 32767 || Math.abs(dy) > 32767) {
            return isqrt((dx >> 1) * (dx >> 1) + (dy >> 1) * (dy >> 1)) << 1;
        }
        return isqrt(dx * dx + dy * dy);
    }

    public final int angleBetween(int x1, int y1, int x2, int y2) {
        int flip = 0;
        int ax = x1 << 6;
        int ay = y1 << 6;
        int bx = x2 << 6;
        int by = y2 << 6;
        int dx = ax - bx;
        int dy = ay - by;
        int length;
        if ((length = isqrt(dx * dx + dy * dy)) < 1) {
            length = 1;
        }
        int angle;
        if (Math.abs(dx) < Math.abs(dy)) {
            int ratio;
            // Coordinates are scaled by 64, and length is at least 1, so ratio stays within
            // 0..1000 apart from rounding. angleTable has 1002 entries.
            if ((ratio = dx * 1000 / length) < 0) {
                ratio = -ratio;
                flip = 1;
            }
            if (ratio >= angleTable.length) {
                ratio -= angleTable.length;
            }
            angle = angleTable[ratio];
            if (flip == 1) {
                angle = 90 - angle;
            } else if (dx >= 0) {
                angle = 270 + angle;
            }
            if (dy < 0) {
                angle = 180 - angle;
            }
        } else {
            int ratio;
            if ((ratio = dy * 1000 / length) < 0) {
                ratio = -ratio;
                flip = 1;
            }
            angle = angleTable[ratio];
            if (flip == 1) {
                angle = 180 - angle;
            }
            if (dx > 0) {
                angle = 360 - angle;
            }
        }
        if (angle >= 360) {
            angle -= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    // Integer square root: table lookup followed by Newton steps
    private static int isqrt(int value) {
        if (value >= 65536) {
            if (value >= 16777216) {
                int guess;
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        guess = sqrtTable[value >> 24] << 8;
                    } else {
                        guess = sqrtTable[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    guess = sqrtTable[value >> 20] << 6;
                } else {
                    guess = sqrtTable[value >> 18] << 5;
                }
                int mid = guess + 1 + value / guess >> 1;
                int result = mid + 1 + value / mid >> 1;
                if (result * result > value) {
                    result--;
                    return result;
                }
                return result;
            }
            int guess;
            if (value >= 1048576) {
                if (value >= 4194304) {
                    guess = sqrtTable[value >> 16] << 4;
                } else {
                    guess = sqrtTable[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                guess = sqrtTable[value >> 12] << 2;
            } else {
                guess = sqrtTable[value >> 10] << 1;
            }
            int result = guess + 1 + value / guess >> 1;
            if (result * result > value) {
                result--;
                return result;
            }
            return result;
        }
        if (value >= 256) {
            int guess;
            if (value >= 4096) {
                if (value >= 16384) {
                    guess = sqrtTable[value >> 8] + 1;
                } else {
                    guess = (sqrtTable[value >> 6] >> 1) + 1;
                }
            } else if (value >= 1024) {
                guess = (sqrtTable[value >> 4] >> 2) + 1;
            } else {
                guess = (sqrtTable[value >> 2] >> 3) + 1;
            }
            if (guess * guess > value) {
                guess--;
                return guess;
            }
            return guess;
        }
        if (value >= 0) {
            return sqrtTable[value] >> 4;
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        if (lastKeyCode == -7) {
            softRight = true;
        }
        if (lastKeyCode == -6) {
            softLeft = true;
        }
        if (lastKeyCode == -5 || lastKeyCode == KEY_NUM5) {
            keyFire = true;
        }
        if (lastKeyCode == KEY_NUM2) {
            keyUp = true;
        }
        if (lastKeyCode == KEY_NUM8) {
            keyDown = true;
        }
        if (lastKeyCode == KEY_NUM4) {
            keyLeft = true;
        }
        if (lastKeyCode == KEY_NUM6) {
            keyRight = true;
        }
        if (lastKeyCode == KEY_POUND) {
            keyHash = true;
        }
        if (lastKeyCode == -8) {
            keyClear = true;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                keyUp = true;
                return;
            case LEFT:
                keyLeft = true;
                return;
            case RIGHT:
                keyRight = true;
                return;
            case DOWN:
                keyDown = true;
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        lastKeyCode = 0;
        keyLeft = false;
        keyRight = false;
        keyUp = false;
        keyDown = false;
        softLeft = false;
        softRight = false;
        keyFire = false;
        keyHash = false;
        keyClear = false;
    }

    private static void startMusic() {
        audio.stopAll();
        if (musicOn == 1) {
            musicPlaying = true;
        }
    }

    public static void playSound(int sound) {
        if (screenState != 40 && screenState != 19) {
            audio.playSound(sound);
        }
    }

    final void checkDemo() {
        demoMode = true;
        String demoFlag;
        if ((demoFlag = Genetix.midlet.getAppProperty("HO-Demo")) != null && demoFlag.trim().hashCode() == -1436048459) {
            demoMode = false;
        }
        if (demoMode) {
            hasPurchaseUrl();
        }
    }

    private void loadPurchaseInfo() {
        String localeCode = localeCodes[languageIndex];
        purchaseUrl = Genetix.midlet.getAppProperty("HO-URL-" + localeCode);
        if (!hasPurchaseUrl()) {
            return;
        }
        String buySetup;
        if ((buySetup = Genetix.midlet.getAppProperty("HO-BuySetup")) != null) {
            String setup;
            if ((setup = buySetup.toLowerCase()).indexOf("menu") >= 0) {
                buyMenu = true;
            }
            if (setup.indexOf("exit") >= 0) {
                buyExit = true;
            }
        }
        purchaseNeeded = buyMenu || buyExit;
        purchaseLabel = getWord(161);
        String label;
        if ((label = Genetix.midlet.getAppProperty("HO-Label-" + localeCodes[languageIndex])) != null && label.length() > 0) {
            purchaseLabel = label;
        }
    }

    private static boolean hasPurchaseUrl() {
        purchaseUrl = Genetix.midlet.getAppProperty("HO-URL-" + localeCodes[languageIndex]);
        if (purchaseUrl == null) {
            purchaseUrl = "";
        }
        if (purchaseUrl.length() > 0) {
            return true;
        }
        return false;
    }

    private static boolean openPurchaseUrl() {
        boolean opened = false;
        try {
            opened = Genetix.midlet.platformRequest(purchaseUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return opened;
    }

    private void loadBabbleFile(String baseName, int index) {
        try {
            languageIndex = (byte) (index & 0x7fff);
            InputStream input = getClass().getResourceAsStream(baseName + "." + localeCodes[languageIndex]);
            DataInputStream stream = new DataInputStream(input);
            int length = stream.readInt();
            babbleData = new byte[length];
            int read = 0;
            while ((read += stream.read(babbleData, read, length - read)) < length) {}
            stream.close();
        } catch (Exception e) {
            System.out.println("ERROR: Couldn't load babble file." + e);
        }
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
    }

    private static String getWord(int wordId) {
        try {
            babbleStream.reset();
            babbleStream.skip(wordId << 2);
            babbleStream.skip(babbleStream.readInt());
            babbleStream.skip(2L);
            return babbleStream.readUTF();
        } catch (IOException e) {
            System.out.println("Couldn't find word " + wordId + " " + e);
            return null;
        }
    }
}

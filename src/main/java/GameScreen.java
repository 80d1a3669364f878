/*
 * Runs the game's screen state machine on a fixed 176×208 canvas. Each frame, renderScene switches
 * on topPadding, draws that state's screen, reacts to the key flags, and moves to another state
 * through setState or by writing topPadding directly. Most states paint into the off-screen
 * backBuffer through backGraphics, which is copied to the real Graphics at the end of the frame;
 * the splash and loading states draw straight to the screen. States share static values: per-state
 * menu cursors in menuCursor, the inputLock and fireLock flags that clear only when keyState is 0,
 * and millisecond deadlines compared against frameTime. A run normally goes from the splash
 * screens through staged loading, language and sound choice, the title and main menu, and then
 * loops between the map, gameplay, results and save screens.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game and menu state is mostly kept in static fields that the state cases below read and write
 * directly. The Scene.* tables used throughout come from the implemented Scene interface.
 */
public final class GameScreen extends GameCanvas implements Scene {
    /**
     * Shown on the about screen in place of its second wrapped line, prefixed with "V".
     */
    static String version = "";
    /**
     * Language used for text. If it is still -1 when loading finishes, the language menu (state
     * 40) opens instead of the sound prompt; state 40 rewrites it from languageOrder every frame.
     */
    public int languageIndex2 = -1;
    /**
     * Number of rows offered by the language menu.
     */
    public int languageCount = 0;
    final String[] selectLabels = {"", "SELECT", "S\u00c9LECT.", "AUSW.", "SELEZ.", "SELEC."};
    final String[] exitLabels = {"", "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR"};
    /**
     * Maps a language menu row to the index passed to loadBabbleFile, so row n loads
     * languageOrder[n].
     */
    public int[] languageOrder = {0, 1, 2, 3, 4};
    /**
     * Deadline in milliseconds for the timed splash states 11, 20 and 36; the transitions into 20
     * and 36 in this method set it 2000 ms ahead.
     */
    private static long splashTimer = 0L;
    static Track track;
    /**
     * Current screen state: the selector of the switch in renderScene and the index into
     * menuCursor, so every state value must stay below menuCursor's 48 entries. It starts at 11,
     * the first splash screen.
     */
    public static int topPadding = 11;
    /**
     * State that the resume screen (18) returns to once its single item is chosen.
     */
    public int returnState = 11;
    /**
     * Loading progress for state 0. At 0 the first bar frame is drawn, steps 1 to 5 each load one
     * batch, and reaching 6 ends loading; each step also moves the loading bar 12 pixels.
     */
    int loadStep = 0;
    /**
     * Counts back-buffer frames since loading finished; only the first of them is not copied to
     * the screen.
     */
    int framesShown = 0;
    public static boolean optionFlag = false;
    public static boolean clearSave = false;
    public static boolean stateFlag = false;
    public static boolean musicPending = false;
    /**
     * When this is 0 at the end of a frame, inputLock and fireLock are released, so a held key
     * acts only once.
     */
    public static int keyState = 0;
    /**
     * Up to six letters of a high score name; the slot at nameLength doubles as the blinking
     * cursor.
     */
    public static char[] chars = new char[6];
    /**
     * Letters entered so far, from 0 to 6.
     */
    public static int nameLength = 0;
    /**
     * Cached word-wrapped text of the current panel or page; setting it to null makes the next
     * frame wrap the text again.
     */
    private static Vector textLines = null;
    public static int bufferSize = 512;
    private static long frameTime = 0L;
    /**
     * Start of the current pause, or 0 when not paused.
     */
    public static long pauseStart = 0L;
    /**
     * Total paused time; resuming from state 4 or 18 adds the length of the pause that just ended.
     */
    private static long pausedTotal = 0L;
    public static int modeIndex = 0;
    /**
     * Player whose meter the fire key drives, 0 or 1, matching the two-entry meter arrays.
     */
    public static int player = 0;
    private static int redrawFlag = 1;
    /**
     * Centre of the lens. Loading resets it to 40,40, and name entry pins it at 88,139.
     */
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * Spin speed of the name entry letter wheel in 8.8 fixed point. Each left or right press adds
     * or removes 5120, which is 20 pixels.
     */
    private static int wheelVelocity = 0;
    /**
     * Letter under the lens on the name entry wheel, kept within 0 to Scene.letters.length - 1 by
     * wrapping.
     */
    private static int letterIndex = 0;
    /**
     * Side in pixels of the lens block drawn from backPixels: 38 in gameplay and 48 on name entry.
     * backPixels holds 48×48 values, so it must not exceed 48.
     */
    public static int lensSize = 38;
    /**
     * Set to 1 after a key acts, so the same press is not handled again in the next frame or
     * state; cleared only when keyState is 0.
     */
    static int inputLock = 0;
    static int sub = 0;
    /**
     * Debounces the fire key's meter action the same way. Resuming from pause sets it, so the
     * press that resumes does not also fire.
     */
    static int fireLock = 0;
    /**
     * When true, gameplay calls Track.advance each frame after the track is updated and drawn.
     */
    static boolean trackActive = false;
    /**
     * 1 when sound is on. Toggles are written as 1 - soundOn, so it, vibrateOn and hintsOn must
     * stay 0 or 1.
     */
    static int soundOn = 0;
    static int vibrateOn = 0;
    /**
     * Set when help or a quit prompt is opened from the pause menu, so back returns to pause
     * instead of the main menu.
     */
    static boolean fromPause = false;
    /**
     * Set by the results screen before it opens the save screen, so leaving that screen goes on to
     * the next level or the map.
     */
    static boolean continueAfterSave = false;
    /**
     * True when the pause menu was opened from the map. The menu then shows its six-item variant,
     * and resume returns to the map.
     */
    static boolean pausedOnMap = false;
    /**
     * True when the demo upsell was opened from the main menu, so back returns there instead of
     * starting the exit splash.
     */
    static boolean exitFromMenu = false;
    /**
     * Set by the first save press while a save exists; the next save press overwrites the save.
     */
    static boolean confirmOverwrite = false;
    /**
     * Vertical offset of the about text. 10 is the top position, and scrolling down lowers it in
     * steps of 4.
     */
    static int aboutScroll = 10;
    /**
     * Vertical offset of help page text in steps of 10. 0 is the top, and the help menu resets it
     * every frame.
     */
    static int helpScroll = 10;
    /**
     * 1 when hints are on; turning them off clears the current message.
     */
    static int hintsOn = 1;
    /**
     * Message shown in the gameplay panel, 0 for none. The panel handler treats ids 36 and 37
     * specially.
     */
    static int messageId = 0;
    /**
     * Panel progress: 1 waits for fire or select, and 2 is set when the panel is dismissed.
     */
    static int panelState = 0;
    /**
     * Page of the nine-page tutorial shown in state 37.
     */
    static int tutorialPage = 0;
    static boolean resetView = true;
    /**
     * One flag per slot, sized by slotCount. The first six entries are zeroed before a level
     * starts from the map or from continue, so slotCount must be at least 6.
     */
    static int[] organFlags = new int[((GameScreen) null).slotCount];
    /**
     * Remaining extra lives. A negative value on the results screen means the game is over; a
     * stage bonus of 5000 or more adds one while lives are below 4.
     */
    static int lives = 2;
    /**
     * Current organ, used as an index into the Scene organ tables. Organ 13 on its last stage is
     * the final level.
     */
    static int organ = 0;
    /**
     * Stage within the current organ, from 0 to Scene.organStages[organ].length - 1. Stage 0 is
     * entered through the map; later stages start play directly.
     */
    static int organStage = 0;
    /**
     * 1 once a save exists; continue and practice stay locked until then.
     */
    static int hasSave = 0;
    /**
     * First practice list entry shown, so the entry under the cursor is menuCursor plus
     * selectScroll.
     */
    static int selectScroll = 0;
    boolean practiceMode = false;
    /**
     * Region, 0 to 3, whose organs the map shows. regionSlot is the current organ's position in
     * Scene.regionOrgans[region].
     */
    static int region = 0;
    static int regionSlot = 0;
    /**
     * Number of entries in the practice list. Saving only ever raises it, and finishing the final
     * level with lives left sets it to 14.
     */
    static int unlockedCount = 0;
    /**
     * Incremented once per frame. Its low bits drive blinking: (frameCount & 7) < 4 is on for four
     * frames and off for four.
     */
    static int frameCount = 0;
    /**
     * Deadline for the next results row; 0 makes the next results frame tally the stage bonus
     * first.
     */
    static long resultTimer = 0L;
    /**
     * Results rows revealed so far; row n appears once this reaches n + 2.
     */
    static int resultStep = 0;
    /**
     * Points still to move into the total scores[4] during the results count-up.
     */
    static int scoreCountdown = 0;
    /**
     * Results rows: scores[3] receives the bonuses, and scores[4] is the running total that the
     * count-up fills.
     */
    static int[] scores = new int[5];
    /**
     * Bonuses for the results screen; only the first three are summed into scores[3].
     */
    static int[] bonuses = new int[5];
    /**
     * The title screen hands over to the main menu once frameTime passes this.
     */
    static long titleEndTime = 0L;
    /**
     * While positive, name entry is confirming; when frameTime passes it, the score is stored.
     */
    static long nameConfirmTime = 0L;
    /**
     * Until this time, name entry shows only the empty-name error.
     */
    static long nameErrorTime = 0L;
    /**
     * Nonzero after a save, which makes the save screen show its notice until fire or select. Only
     * its sign is tested.
     */
    static long saveNoticeTime = 0L;
    /**
     * Until this time, the mode menu shows the locked message chosen by lockedNoticeKind.
     */
    static long lockedNoticeTime = 0L;
    static int lockedNoticeKind = 0;
    /**
     * Until this time, the results screen blinks the extra-life line.
     */
    static long extraLifeTime = 0L;
    /**
     * Set after a new high score is stored, so the table closes on fire or select and uses other
     * soft key labels.
     */
    static boolean justEntered = false;
    /**
     * Makes the map's back action open the pause menu instead of the mode menu.
     */
    static boolean mapMenu = false;
    /**
     * High score row drawn in the highlight style, or -1 for none; leaving the table resets it.
     */
    static int highlightRow = -1;
    /**
     * Cursor row of each menu, indexed by state, so a screen keeps its highlighted row between
     * visits.
     */
    static int[] menuCursor = new int[48];
    /**
     * Item chosen this frame, or -1. A backItem of 0 or more means the back action fired.
     */
    static int selectedItem = -1;
    static int backItem = -1;
    /**
     * Positions of the name entry wheel letters in 8.8 fixed point; each one wraps within
     * Scene.letters.length * 20 pixels.
     */
    public static int[] languageOffsets = new int[Scene.letters.length];
    /**
     * Y of the map's reveal edge. It grows by 8 per frame until it reaches 228, and organ markers
     * appear only once it has passed their y.
     */
    int languageSlot = 0;
    /**
     * 1 for each cleared organ, indexed by organ; the save screen counts these to raise
     * unlockedCount.
     */
    static int[] organsCleared = new int[Scene.organStages.length];
    public static Image avatarImage;
    public static Image lcellsImage;
    public static Image backImage;
    public static Image titleImage;
    public static Image cellSprite;
    private static Image bannerImage;
    private static Image cursorImage;
    private static Image tileImage;
    private static Image lifeImage;
    private static Image gemImage;
    private static Image backImage2;
    private static Image organsImage;
    private static Image backImage3;
    private static Image cursorImage2;
    private static Image[] backImages = new Image[4];
    private static Image[] bioCellImages = new Image[4];
    private static Image fontImage;
    private static Image publisherLogo;
    private static Image[] buttonImages = new Image[4];
    /**
     * Style passed to drawPanel, taken from message scripts or the tutorial table.
     */
    private static int panelStyle = 0;
    /**
     * Full-screen ARGB pixels for the map fade, 176 per row and 208 rows; their alpha is replaced
     * from bodyOffset every frame.
     */
    private static int[] fadePixels;
    /**
     * Alpha of the map fade, held in the top byte. It drops by 67108864 (4 << 24) per frame, and
     * the fade stops only at exactly 0, so the value must be a multiple of 67108864.
     */
    int bodyOffset;
    private static Image overlayImage;
    /**
     * Number of ints used in each player's cellData, four per cell, which is why drawing steps n
     * by 4.
     */
    static int[] cellCounts = {0, 0};
    /**
     * Per-player cell records of four ints: a sprite frame, x, y and a fourth value. 512 ints hold
     * 128 cells.
     */
    static int[][] cellData = new int[2][512];
    /**
     * Per-player meter value, the base it resets to, its step, and a timer. The fire key changes
     * the step and resets a running meter to its base.
     */
    static int[] meter = {8, 8};
    static int[] meterBase = {8, 8};
    static int[] meterStep = {1, 1};
    static long[] meterTimer = {0L, 0L};
    /**
     * Number of players whose cells are drawn, matching the two-entry per-player arrays.
     */
    static int playerCount = 1;
    /**
     * Off-screen 176×208 image that every state except 0, 11, 20 and 36 draws into.
     */
    Image backBuffer = Image.createImage(176, 208);
    /**
     * Created only when loading reaches step 6, so no back-buffer state may run before then.
     */
    Graphics backGraphics = null;
    /**
     * Lens pixels; 2304 values is 48×48, the largest lens used.
     */
    int[] backPixels = new int[2304];
    /**
     * Top-left corner at which gameplay draws the lens pixels.
     */
    int bounceX;
    int bounceY;
    static SoundPlayer engine = new SoundPlayer();
    static SoundData sound = new SoundData();
    /**
     * Position of the next message/style pair in Scene.messageScripts[actionIndex]; 0 means no
     * script is running.
     */
    int actionKind = 0;
    int actionIndex = 0;
    /**
     * Modes passed to syncRecordStore on the load and save paths respectively.
     */
    public static int recordLoadMode;
    public static int recordSaveMode;
    /**
     * Key flags for the current frame, read by every state.
     */
    public boolean keyLeft = false;
    public boolean keyRight = false;
    public boolean keyUp = false;
    public boolean keyDown = false;
    public boolean keyFire = false;
    public boolean keyBack = false;
    public boolean keySelect = false;
    public boolean keyClear = false;
    public boolean keyDelete = false;
    /**
     * Demo and store flags. isDemo switches menus to their demo variants, showMore with canBuy
     * adds a buy entry, and upsellOnExit routes quitting through the buy screen with an automatic
     * close.
     */
    public static boolean isDemo;
    public static boolean showMore;
    public static boolean canBuy;
    public static boolean upsellOnExit;
    public static long upsellTimeout;
    public static boolean buyFromMenu;

    // Draws the screen of the current state and handles its input.
    private void renderScene(Graphics graphics) {
        // Read once so every deadline checked in this frame compares against the same time.
        frameTime = System.currentTimeMillis();
        switch (topPadding) {
            case 0:
                // The first pass through state 0 only loads the title and bar images and calls
                // syncRecordStore(recordLoadMode), then returns without drawing. A failure leaves
                // titleImage null, so the next frame tries again.
                if (titleImage == null) {
                    try {
                        titleImage = Image.createImage("/title.png");
                        syncRecordStore(recordLoadMode);
                        cursorImage = Image.createImage("/lsyringe.png");
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                // (176 - w) >> 1 centres the image because subtraction binds tighter than the
                // shift; a 120-pixel-wide title lands at x = 28.
                graphics.drawImage(titleImage, 176 - titleImage.getWidth() >> 1, 208 - titleImage.getHeight() >> 1, 0);
                graphics.setColor(32992);
                // The fill starts 3 pixels right of centre and narrows by 12 pixels per loadStep,
                // from 63 wide at step 0 to 3 wide at step 5, while its left edge moves right.
                graphics.fillRect((176 - cursorImage.getWidth() >> 1) + 3 + loadStep * 12, 195, 63 - loadStep * 12, 8);
                // The moving copy of the bar image is clipped to a 10-pixel strip and slides right
                // 12 pixels per step along with the fill edge. A second copy stays fixed at the
                // centre.
                graphics.setClip((176 - cursorImage.getWidth() >> 1) - 64 + loadStep * 12 + 5, 193, cursorImage.getWidth(), 10);
                graphics.drawImage(cursorImage, (176 - cursorImage.getWidth() >> 1) - 64 + loadStep * 12 + 5, 178, 0);
                graphics.setClip(176 - cursorImage.getWidth() >> 1, 191, cursorImage.getWidth(), 15);
                graphics.drawImage(cursorImage, 176 - cursorImage.getWidth() >> 1, 191, 0);
                // Restoring the full clip keeps later drawing from being cut.
                graphics.setClip(0, 0, 176, 208);
                // The first frame after the images load only draws the title and bar, so something
                // is on screen before the heavy loading steps begin.
                if (loadStep == 0) {
                    loadStep++;
                    break;
                }
                // Resources are loaded a few per frame while the loading bar advances
                try {
                    // Each step runs in its own frame. Step 1 builds the tables and creates track,
                    // which gameplay needs; step 5 prepares sound.
                    switch (loadStep) {
                        case 1:
                            initTables(true);
                            loadImages();
                            track = new Track(this);
                            for (int n = 0; n < 4; n++) {
                                buttonImages[n] = Image.createImage("/head" + n + ".png");
                            }
                            for (int n = 0; n < 4; n++) {
                                backImages[n] = Image.createImage("/bg0" + n + ".png");
                            }
                            loadBodyImages();
                            break;
                        case 2:
                            for (int n = 0; n < 4; n++) {
                                bioCellImages[n] = Image.createImage("/biocell" + n + ".png");
                            }
                            break;
                        case 3:
                            lcellsImage = Image.createImage("/lcells.png");
                            backImage = Image.createImage("/cells.png");
                            backImage3 = Image.createImage("/menubg2.png");
                            break;
                        case 4:
                            tileImage = Image.createImage("/sfill.png");
                            bannerImage = Image.createImage("/syringe.png");
                            cursorImage2 = Image.createImage("/mscope.png");
                            avatarImage = Image.createImage("/avatar.png");
                            break;
                        case 5:
                            lifeImage = Image.createImage("/lives.png");
                            gemImage = Image.createImage("/pu0.png");
                            organsImage = Image.createImage("/organs.png");
                            // The sound data is attached to the engine before loadSounds runs.
                            engine.data = sound;
                            engine.loadSounds();
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {}
                // loadStep advances even when a step throws, so a failing batch is skipped rather
                // than retried, and its images stay null.
                loadStep++;
                if (loadStep == 6) {
                    // From here on the back buffer's Graphics exists, and every back-buffer state
                    // relies on it.
                    backGraphics = backBuffer.getGraphics();
                    backGraphics.setColor(0);
                    backGraphics.fillRect(0, 0, 176, 208);
                    framesShown = 0;
                    cursorX = 40;
                    cursorY = 40;
                    // With no language known yet, the language menu opens. Otherwise the
                    // language's text and buy information load and the sound prompt follows.
                    if (languageIndex2 == -1) {
                        setState(40);
                        break;
                    }
                    loadBabbleFile("language", languageIndex2);
                    loadBuyInfo();
                    setState(19);
                }
                break;
            case 1:
                backGraphics.setColor(11, 21, 81);
                backGraphics.fillRect(0, 0, 176, 208);
                if (titleImage == null) {
                    loadTitleImage();
                }
                backGraphics.drawImage(titleImage, 176 - titleImage.getWidth() >> 1, 208 - titleImage.getHeight() >> 1, 0);
                drawCursor(backGraphics);
                // When titleEndTime passes, the title hands over to the main menu with resetView
                // set.
                if (titleEndTime < frameTime) {
                    resetView = true;
                    setState(6);
                    sub = 1;
                }
                break;
            case 2:
                // Gameplay draws back to front: region background, ripples, sprites, cells, track,
                // lens, HUD, particles, then any message panel.
                drawBackground(backGraphics, region);
                drawRipples(backGraphics);
                drawSprites(backGraphics, 6);
                // A cell record's first int picks a frame in Scene.cellFrames, which holds four
                // ints per frame: source x, source y, width and height. Clipping to width×height
                // at the cell's position and offsetting the sheet by the source corner shows only
                // that frame; frame 2 reads cellFrames[8] to [11].
                for (int p = 0; p < playerCount; p++) {
                    for (int n = 0; n < cellCounts[p]; n += 4) {
                        backGraphics.setClip(cellData[p][n + 1], cellData[p][n + 2], Scene.cellFrames[(cellData[p][n] << 2) + 2],
                                Scene.cellFrames[(cellData[p][n] << 2) + 3]);
                        backGraphics.drawImage(cellSprite, cellData[p][n + 1] - Scene.cellFrames[cellData[p][n] << 2],
                                cellData[p][n + 2] - Scene.cellFrames[(cellData[p][n] << 2) + 1], 0);
                    }
                }
                // Restoring the full clip stops later layers from being cut to the last cell.
                backGraphics.setClip(0, 0, 176, 208);
                redrawFlag = 1;
                scrollRows();
                track.updateAndDraw(backGraphics);
                if (trackActive) {
                    Track.advance();
                }
                // drawRGB below uses lensSize as the row stride, width and height of backPixels;
                // 38×38 is 1444 values, within the 2304 available. The rendered 30×30 area is
                // centred on the cursor.
                lensSize = 38;
                renderRegion(cursorX - 15, cursorY - 15, 30, 30, false);
                Track.drawSprites(backGraphics);
                updateTargets(backGraphics);
                backGraphics.drawRGB(backPixels, 0, lensSize, bounceX, bounceY, lensSize, lensSize, true);
                drawBallEffects(backGraphics);
                findMatches();
                advanceAnimations();
                drawHud(backGraphics);
                drawParticles(backGraphics);
                // A panel is drawn above the HUD and particles only while messageId is nonzero.
                if (messageId > 0) {
                    drawPanel(backGraphics);
                }
                // Back opens the pause menu. pauseStart is kept if a pause is already being timed,
                // so pausedTotal counts from the first press.
                if (keyBack && inputLock == 0) {
                    inputLock = 1;
                    if (pauseStart == 0L) {
                        pauseStart = System.currentTimeMillis();
                    }
                    setState(4);
                }
                // While a panel waits (panelState 1), fire or select dismisses or advances it.
                // Everything below, including the fire meter, is skipped for that frame.
                if (messageId > 0 && panelState == 1) {
                    if (!keyFire && !keySelect || inputLock != 0) {
                        break;
                    }
                    inputLock = 1;
                    // Id 36 rebuilds the level, and id 37 opens the results screen with its timer
                    // and step reset.
                    if (messageId == 36) {
                        initLevel();
                        break;
                    }
                    if (messageId == 37) {
                        resultTimer = 0L;
                        resultStep = 0;
                        setState(7);
                        break;
                    }
                    // A running script holds message/style pairs, and each press moves two entries
                    // on. For a script of six entries at actionKind 2, the next press shows
                    // entries 4 and 5. The press after that reaches 6, closes the panel, and opens
                    // results if entry 1 is 255.
                    if (actionKind > 0) {
                        actionKind += 2;
                        if (actionKind >= Scene.messageScripts[actionIndex].length) {
                            panelState = 2;
                            if (Scene.messageScripts[actionIndex][1] == 255) {
                                resultTimer = 0L;
                                resultStep = 0;
                                setState(7);
                            }
                            break;
                        }
                        messageId = Scene.messageScripts[actionIndex][actionKind];
                        panelStyle = Scene.messageScripts[actionIndex][actionKind + 1];
                        // The new message must be wrapped again.
                        textLines = null;
                        break;
                    }
                    panelState = 2;
                    break;
                }
                // Fire resets a running meter timer and restores the meter to its base. It then
                // picks a step of 8 below a base of 4000 and 4 otherwise; the break keeps the
                // default step below from overriding this.
                if (keyFire && fireLock == 0) {
                    if (meterTimer[player] > 0L) {
                        meterTimer[player] = 0L;
                        meter[player] = meterBase[player];
                    }
                    if (meterBase[player] < 4000) {
                        meterStep[player] = 8;
                        break;
                    }
                    meterStep[player] = 4;
                    break;
                }
                // Without fire, both players' meter step falls back to 1.
                meterStep[0] = 1;
                meterStep[1] = 1;
                break;
            case 3:
                {
                    // High score table: rows are 16 pixels apart from y 54, each with rank, name
                    // and score, and highlightRow is drawn in style 3. The soft key labels depend
                    // on justEntered.
                    drawBackground(backGraphics, 0);
                    drawSprites(backGraphics, 6);
                    drawWaves(backGraphics);
                    scrollOrgans(backGraphics, 133, 60, 22, 0);
                    if (justEntered) {
                        menuCursor[topPadding] = drawMenuItems(backGraphics, 5, 0, 0, menuCursor[topPadding], 106, 0);
                    } else {
                        menuCursor[topPadding] = drawMenuItems(backGraphics, 5, 0, 0, menuCursor[topPadding], 0, 101);
                    }
                    for (int n = 0; n < Scene.scoreNames.length; n++) {
                        int style;
                        if (highlightRow == n) {
                            style = 3;
                        } else {
                            style = 1;
                        }
                        drawText(backGraphics, new StringBuffer().append("").append(n + 1).append(".").toString(), 8, 54 + n * 16, 0,
                                208, style);
                        drawText(backGraphics, Scene.scoreNames[n], 34, 54 + n * 16, 0, 208, style);
                        drawText(backGraphics, new StringBuffer().append("").append(Scene.scoreValues[n]).toString(), 120, 54 + n * 16, 0, 208, style);
                    }
                    // After a fresh entry only fire or select leaves the table; otherwise the back
                    // action does. Both go to the main menu and clear the highlight.
                    if (backItem >= 0 && !justEntered || justEntered && (keyFire || keySelect)) {
                        if (justEntered) {
                            setState(6);
                        } else {
                            setState(6);
                        }
                        highlightRow = -1;
                        justEntered = false;
                    }
                    break;
                }
            case 4:
                drawBackground(backGraphics, 0);
                drawSprites(backGraphics, 6);
                drawWaves(backGraphics);
                scrollOrgans(backGraphics, 133, 60, 22, 0);
                // On the map the pause menu uses title word 29 and six items; otherwise it uses 23
                // and five items. The item meanings below are shared.
                if (pausedOnMap) {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 29, 0, 6, menuCursor[topPadding], 100, 0);
                } else {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 23, 0, 5, menuCursor[topPadding], 100, 0);
                }
                switch (selectedItem) {
                    // Resume goes back to the map from the map. From gameplay, the length of this
                    // pause is added to pausedTotal and pauseStart is cleared. Both lock input so
                    // the press does not act again in the next state.
                    case 0:
                        if (pausedOnMap) {
                            pausedOnMap = false;
                            setState(9);
                        } else {
                            pausedTotal += System.currentTimeMillis() - pauseStart;
                            pauseStart = 0L;
                            setState(2);
                        }
                        inputLock = 1;
                        fireLock = 1;
                        break;
                    case 1:
                        // soundOn flips between 0 and 1, and the engine follows it.
                        soundOn = 1 - soundOn;
                        if (soundOn == 0) {
                            engine.setEnabled(false);
                            break;
                        }
                        engine.setEnabled(true);
                        break;
                    case 2:
                        // Help opens with fromPause set, so its back action returns to this menu.
                        fromPause = true;
                        setState(5);
                        break;
                    case 3:
                        // Turning hints off also removes a current message whose id is 8 or lower.
                        hintsOn = 1 - hintsOn;
                        if (hintsOn == 0 && messageId <= 8) {
                            messageId = 0;
                        }
                        break;
                    case 4:
                        // Item 4 opens the save screen from the map and otherwise asks to quit to
                        // the menu; item 5 always asks to quit.
                        fromPause = true;
                        if (pausedOnMap) {
                            setState(22);
                        } else {
                            setState(10);
                        }
                        inputLock = 1;
                        break;
                    case 5:
                        fromPause = true;
                        setState(10);
                        inputLock = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                drawBackground(backGraphics, 0);
                drawSprites(backGraphics, 6);
                drawWaves(backGraphics);
                scrollOrgans(backGraphics, 133, 60, 22, 0);
                // The help menu shows five items in the demo or the buy variant and four
                // otherwise, in which case item 4 cannot be chosen.
                if (isDemo) {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 53, 0, 5, menuCursor[topPadding], 100, 101);
                } else if (showMore && !isDemo && canBuy) {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 47, 0, 5, menuCursor[topPadding], 100, 101);
                } else {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 47, 0, 4, menuCursor[topPadding], 100, 101);
                }
                // Reset every frame here, so each help page opens at its top.
                helpScroll = 0;
                // Items 0 to 3 open help pages 14, 16, 15 and 17. Item 4 opens 44 in the demo and
                // 43 otherwise.
                if (selectedItem == 0) {
                    setState(14);
                }
                if (selectedItem == 1) {
                    setState(16);
                }
                if (selectedItem == 2) {
                    setState(15);
                }
                if (selectedItem == 3) {
                    setState(17);
                }
                if (selectedItem == 4) {
                    if (isDemo) {
                        setState(44);
                    } else {
                        setState(43);
                    }
                }
                // Back returns to the pause menu when help was opened from it, and otherwise to
                // the main menu.
                if (backItem >= 0) {
                    if (fromPause) {
                        fromPause = false;
                        setState(4);
                        break;
                    }
                    setState(6);
                }
                break;
            case 6:
                drawBackground(backGraphics, 0);
                drawSprites(backGraphics, 6);
                drawWaves(backGraphics);
                scrollOrgans(backGraphics, 133, 60, 22, 0);
                // The demo and buy variants have seven items, under titles 15 and 7. The plain
                // menu has six, so item 6 exists only in the variants.
                if (isDemo) {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 15, 0, 7, menuCursor[topPadding], 100, 103);
                } else if (showMore && !isDemo && canBuy) {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 7, 0, 7, menuCursor[topPadding], 100, 103);
                } else {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 0, 0, 6, menuCursor[topPadding], 100, 103);
                }
                switch (selectedItem) {
                    // New game clears state through resetState and opens the mode menu. Options
                    // first call syncRecordStore(recordLoadMode).
                    case 0:
                        resetState();
                        setState(12);
                        break;
                    case 1:
                        syncRecordStore(recordLoadMode);
                        setState(8);
                        break;
                    case 2:
                        setState(5);
                        break;
                    case 3:
                        aboutScroll = 10;
                        setState(13);
                        break;
                    case 4:
                        setState(3);
                        break;
                    // Item 5 is the demo upsell in the demo, the buy screen when buying is
                    // possible, and the quit prompt otherwise. Item 6 opens the quit prompt in the
                    // variants that have it.
                    case 5:
                        if (isDemo) {
                            setState(38);
                            exitFromMenu = true;
                            break;
                        }
                        if (canBuy) {
                            buyFromMenu = true;
                            setState(24);
                            break;
                        }
                        setState(23);
                        break;
                    case 6:
                        if (isDemo) {
                            setState(23);
                            break;
                        }
                        if (showMore) {
                            setState(23);
                        }
                        break;
                    default:
                        break;
                }
                // Back from the main menu asks to quit the game.
                if (backItem >= 0) {
                    setState(23);
                }
                break;
            case 7:
                {
                    // Results screen: rows are revealed on a timer, the bonus counts up into the
                    // total, and fire or select then decides where the game goes.
                    drawBackground(backGraphics, 0);
                    drawSprites(backGraphics, 6);
                    drawWaves(backGraphics);
                    scrollOrgans(backGraphics, 133, 60, 22, 0);
                    // Soft key labels appear only after all rows are shown and the count-up is
                    // done. The title word is 96 when lives are below 0 and 97 otherwise.
                    if (resultStep >= 1) {
                        if (resultStep > 6 && scoreCountdown == 0) {
                            if (lives < 0) {
                                menuCursor[topPadding] = drawMenuItems(backGraphics, 96, 0, 0, menuCursor[topPadding], 102, 0);
                            } else {
                                menuCursor[topPadding] = drawMenuItems(backGraphics, 97, 0, 0, menuCursor[topPadding], 102, 0);
                            }
                        } else if (lives < 0) {
                            menuCursor[topPadding] = drawMenuItems(backGraphics, 96, 0, 0, menuCursor[topPadding], 0, 0);
                        } else {
                            menuCursor[topPadding] = drawMenuItems(backGraphics, 97, 0, 0, menuCursor[topPadding], 0, 0);
                        }
                    }
                    int offset = 0;
                    // Row n is drawn only once resultStep reaches n + 2, so rows appear one per
                    // 500 ms. Row 4, the total, gets a box.
                    for (int n = 0; n < 5 && resultStep >= n + 2; n++) {
                        if (n == 4) {
                            backGraphics.setColor(65535);
                            backGraphics.drawRect(-2, 60 + offset - 2, 180, Scene.lineHeights[1] + 2);
                        }
                        drawText(backGraphics, readBabbleWord(91 + n), 20, 60 + offset, 0, 208, 1);
                        drawText(backGraphics, new StringBuffer().append("").append(scores[n]).toString(), 120, 60 + offset, 0, 208, 1);
                        offset += 20;
                        // After row 3 an extra line goes in. On the final stage of organ 13 it is
                        // a lives bonus of 2500 per remaining life plus one, 7500 with lives at 2.
                        // Otherwise the extra-life notice blinks two frames in four while
                        // extraLifeTime lasts. The offset grows by 20 for this line either way.
                        if (n == 3 && organ == 13 && organStage == Scene.organStages[organ].length - 1) {
                            drawText(backGraphics, new StringBuffer().append(readBabbleWord(99)).append(lives + 1).toString(), 20, 60 + offset, 0, 208, 1);
                            drawText(backGraphics, new StringBuffer().append("").append(2500 * (lives + 1)).toString(), 120, 60 + offset, 0,
                                    208, 1);
                        } else if (n == 3 && extraLifeTime > System.currentTimeMillis() && (frameCount & 3) < 2) {
                            drawText(backGraphics, readBabbleWord(98), 20, 60 + offset, 0, 208, 1);
                        }
                        if (n == 3) {
                            offset += 20;
                        }
                    }
                    // From step 6, the countdown moves into the total each frame in the largest
                    // chunk it still exceeds. For example, 2345 moves as 1000, 1000, 100, 100,
                    // 100, 10, 10, 10, 10 and 5 over ten frames.
                    if (resultStep >= 6 && scoreCountdown > 0) {
                        if (scoreCountdown > 1000) {
                            scores[4] += 1000;
                            scoreCountdown -= 1000;
                        } else if (scoreCountdown > 100) {
                            scores[4] += 100;
                            scoreCountdown -= 100;
                        } else if (scoreCountdown > 10) {
                            scores[4] += 10;
                            scoreCountdown -= 10;
                        } else {
                            scores[4] += scoreCountdown;
                            scoreCountdown = 0;
                        }
                    }
                    // Continuing needs every row shown, a finished count-up and a fresh fire or
                    // select.
                    if (resultStep > 6 && scoreCountdown == 0 && (keyFire || keySelect) && inputLock == 0) {
                        // Practice ends on the last stage of its organ. Otherwise, while lives
                        // remain and this is not the final level, nextStage runs and play
                        // continues: directly in practice, or through the save screen in a normal
                        // game.
                        if (practiceMode && organStage == Scene.organStages[organ].length - 1) {
                            setState(6);
                        } else if (lives >= 0 && (organ != 13 || organStage != Scene.organStages[organ].length - 1)) {
                            nextStage();
                            if (practiceMode) {
                                initLevel();
                                setState(2);
                            } else {
                                continueAfterSave = true;
                                setState(22);
                            }
                        } else {
                            // Game over or game finished. Finishing with lives unlocks all 14
                            // practice entries. A high score goes to name entry; otherwise
                            // clearSave is set, syncRecordStore(recordSaveMode) runs and the title
                            // shows.
                            if (organ == 13 && organStage == Scene.organStages[organ].length - 1 && lives >= 0) {
                                unlockedCount = 14;
                            }
                            if (isHighScore(scores[4])) {
                                setState(21);
                            } else {
                                clearSave = true;
                                syncRecordStore(recordSaveMode);
                                setCurrentLevel();
                                setState(1);
                            }
                        }
                        inputLock = 1;
                    }
                    // The first results frame tallies once. With lives below 0 the bonus row is
                    // zeroed; otherwise bonuses 0 to 2 are added to row 3 and queued for the
                    // count-up, along with the final-level lives bonus. A bonus row of 5000 or
                    // more grants a life while lives are below 4, except on the final level.
                    if (resultTimer == 0L) {
                        resultTimer = frameTime + 1000L;
                        if (lives < 0) {
                            scores[3] = 0;
                            scoreCountdown = 0;
                            break;
                        }
                        scores[3] = scores[3] + bonuses[0] + bonuses[1] + bonuses[2];
                        scoreCountdown = scores[3];
                        if (organ == 13 && organStage == Scene.organStages[organ].length - 1) {
                            scoreCountdown += 2500 * (lives + 1);
                        }
                        if (scores[3] >= 5000 && lives < 4 && (organ != 13 || organStage != Scene.organStages[organ].length - 1)) {
                            lives++;
                            extraLifeTime = System.currentTimeMillis() + 6000L;
                        }
                        break;
                    }
                    // After the first 1000 ms, one more step is revealed every 500 ms.
                    if (frameTime > resultTimer) {
                        resultTimer = frameTime + 500L;
                        resultStep++;
                    }
                    break;
                }
            case 8:
                drawBackground(backGraphics, 0);
                drawSprites(backGraphics, 6);
                drawWaves(backGraphics);
                scrollOrgans(backGraphics, 133, 60, 22, 0);
                // In the demo only three items show, which hides the reset-data item 3.
                if (isDemo) {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 42, 0, 3, menuCursor[topPadding], 100, 101);
                } else {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 42, 0, 4, menuCursor[topPadding], 100, 101);
                }
                if (selectedItem == 0) {
                    soundOn = 1 - soundOn;
                    if (soundOn == 0) {
                        engine.setEnabled(false);
                    } else {
                        engine.setEnabled(true);
                    }
                }
                if (selectedItem == 1) {
                    vibrateOn = 1 - vibrateOn;
                }
                if (selectedItem == 2) {
                    hintsOn = 1 - hintsOn;
                    if (hintsOn == 0) {
                        messageId = 0;
                    }
                }
                if (selectedItem == 3) {
                    setState(41);
                }
                // Leaving options calls syncRecordStore(recordSaveMode) with clearSave false.
                if (backItem >= 0) {
                    clearSave = false;
                    syncRecordStore(recordSaveMode);
                    setState(6);
                }
                break;
            case 9:
                {
                    // Map screen. Scene.organRects holds six ints per organ: screen x, screen y,
                    // source x, source y, width and height, so organ 3 reads entries 18 to 23. The
                    // organ is cut from organsImage by clipping and offsetting, as cells are.
                    int rect = organ * 6;
                    // backImage2 is reloaded whenever it has been dropped, as continue and
                    // practice selection do.
                    if (backImage2 == null) {
                        loadBodyImages();
                    }
                    backGraphics.drawImage(backImage2, 0, 0, 0);
                    backGraphics.setClip(Scene.organRects[rect], Scene.organRects[rect + 1], Scene.organRects[rect + 4], Scene.organRects[rect + 5]);
                    backGraphics.drawImage(organsImage, Scene.organRects[rect] - Scene.organRects[rect + 2], Scene.organRects[rect + 1] - Scene.organRects[rect + 3], 0);
                    backGraphics.setClip(0, 0, 176, 208);
                    // Scene.organPositions holds one x,y pair per organ, so n >> 1 is the organ
                    // index. A marker is drawn only for organs of the current region whose y the
                    // reveal edge has reached.
                    for (int n = 0; n < Scene.organPositions.length; n += 2) {
                        if (languageSlot >= Scene.organPositions[n + 1]) {
                            int inRegion = 0;
                            for (int m = 0; m < Scene.regionOrgans[region].length; m++) {
                                if (n >> 1 == Scene.regionOrgans[region][m]) {
                                    inRegion = 1;
                                }
                            }
                            if (inRegion != 0) {
                                backGraphics.setClip(Scene.organPositions[n] - 3, Scene.organPositions[n + 1] - 3, Scene.markerFrames[2], Scene.markerFrames[3]);
                                // Cleared organs use the frame at markerFrames[4] and [5]. The
                                // current target of a normal game blinks the frame at
                                // markerFrames[0] and [1], and other organs show that frame
                                // steadily.
                                if (organsCleared[n >> 1] == 1) {
                                    // Cleared organs blink while replayed in practice mode
                                    if (n >> 1 != organ || !practiceMode || (frameCount & 7) >= 4) {
                                        backGraphics.drawImage(organsImage, Scene.organPositions[n] - 3 - Scene.markerFrames[4], Scene.organPositions[n + 1] - 3 - Scene.markerFrames[5], 0);
                                    }
                                } else if (n >> 1 == Scene.regionOrgans[region][regionSlot] && !practiceMode) {
                                    if ((frameCount & 7) < 4) {
                                        backGraphics.drawImage(organsImage, Scene.organPositions[n] - 3 - Scene.markerFrames[0], Scene.organPositions[n + 1] - 3 - Scene.markerFrames[1], 0);
                                    }
                                } else {
                                    backGraphics.drawImage(organsImage, Scene.organPositions[n] - 3 - Scene.markerFrames[0], Scene.organPositions[n + 1] - 3 - Scene.markerFrames[1], 0);
                                }
                            }
                        }
                    }
                    backGraphics.setClip(0, 0, 176, 208);
                    if (languageSlot < 228) {
                        for (int n = 0; n < 8; n++) {
                            backGraphics.setColor(14737663 - n * 1052672);
                            backGraphics.fillRect(0, languageSlot - n * 2, 176, 1);
                        }
                        backGraphics.setClip(0, languageSlot, 176, 208);
                        if (backImage3 != null) {
                            backGraphics.drawImage(backImage3, 0, 0, 0);
                        }
                        languageSlot += 8;
                    }
                    // Values line up 2 pixels right of the widest of the three labels; with a
                    // widest label of 40 pixels they start at x = 46.
                    int labelWidth = 0;
                    for (int n = 0; n < 3; n++) {
                        drawText(backGraphics, readBabbleWord(74 + n), 4, 6 + n * 12, 0, 208, 0);
                        if (measureText(readBabbleWord(74 + n), 0) > labelWidth) {
                            labelWidth = measureText(readBabbleWord(74 + n), 0);
                        }
                    }
                    drawText(backGraphics, readBabbleWord(77 + organ), 6 + labelWidth, 6, 0, 208, 0);
                    // The second value is Scene.organInfo[organ * 2], and the third is the organ's
                    // number of stages.
                    drawText(backGraphics, new StringBuffer().append("").append(Scene.organInfo[organ << 1]).toString(), 6 + labelWidth, 18, 0, 208, 0);
                    drawText(backGraphics, new StringBuffer().append("").append(Scene.organStages[organ].length).toString(), 6 + labelWidth, 30, 0, 208, 0);
                    if (mapMenu) {
                        menuCursor[topPadding] = drawMenuItems(backGraphics, -1, 0, 0, menuCursor[topPadding], 100, 128);
                    } else {
                        menuCursor[topPadding] = drawMenuItems(backGraphics, -1, 0, 0, menuCursor[topPadding], 100, 101);
                    }
                    // Starting a level builds it, clears the first six organFlags and loads the
                    // paths image before switching to gameplay.
                    if (selectedItem == 0) {
                        initLevel();
                        resetView = true;
                        for (int n = 0; n < 6; n++) {
                            organFlags[n] = 0;
                        }
                        loadPathsImage();
                        setState(2);
                        break;
                    }
                    // Back pauses when the map was reached during a game (mapMenu), and otherwise
                    // returns to the mode menu.
                    if (backItem >= 0) {
                        if (mapMenu) {
                            pausedOnMap = true;
                            setState(4);
                            break;
                        }
                        setState(12);
                        break;
                    }
                    scrollOrgans(backGraphics, 7, 63, 24, 0);
                    scrollOrgans(backGraphics, 143, 37, 10, 1);
                    if (bodyOffset != 0) {
                        // Fades the overlay out by lowering its alpha each frame
                        for (int n = 0; n < fadePixels.length; n++) {
                            // Each pixel keeps its RGB and takes its alpha from bodyOffset's top
                            // byte.
                            fadePixels[n] = fadePixels[n] & 0xffffff | bodyOffset;
                        }
                        backGraphics.drawRGB(fadePixels, 0, 176, 0, 0, 176, 208, true);
                        if (bodyOffset != 0) {
                            bodyOffset -= 67108864;
                        }
                    }
                    break;
                }
            // Quit prompts: 10 quits to the menu and 23 quits the game. Both show two items, with
            // item 1 meaning yes.
            case 10:
            case 23:
                drawBackground(backGraphics, 0);
                drawSprites(backGraphics, 6);
                drawWaves(backGraphics);
                scrollOrgans(backGraphics, 133, 60, 22, 0);
                if (topPadding == 10) {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 36, 0, 2, menuCursor[topPadding], 100, 101);
                } else {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 39, 0, 2, menuCursor[topPadding], 100, 101);
                }
                // From the pause menu, yes calls syncRecordStore(recordSaveMode) with clearSave
                // set and returns to the main menu, while no or back returns to pause. After yes,
                // the check below breaks before the pause transition can override it.
                if (fromPause) {
                    if (selectedItem == 1) {
                        clearSave = true;
                        syncRecordStore(recordSaveMode);
                        setState(6);
                        fromPause = false;
                        pausedOnMap = false;
                    }
                    if (selectedItem != 0 && backItem < 0) {
                        break;
                    }
                    setState(4);
                    fromPause = false;
                    break;
                }
                // Otherwise yes leaves the game. It opens the demo upsell in the demo, the buy
                // screen with a 3000 ms auto-close when upsellOnExit is set, or else the exit
                // splash for 2000 ms. No or back returns to the main menu.
                pausedOnMap = false;
                if (selectedItem == 1) {
                    if (isDemo) {
                        setState(38);
                    } else if (upsellOnExit) {
                        upsellTimeout = System.currentTimeMillis() + 3000L;
                        setState(24);
                    } else {
                        setState(20);
                        splashTimer = System.currentTimeMillis() + 2000L;
                    }
                }
                if (selectedItem != 0 && backItem < 0) {
                    break;
                }
                setState(6);
                break;
            case 11:
            case 20:
                // Splash 11 shows a logo and then hands over to 36. Splash 20 also draws two text
                // rows and then clears Genetix.running. Both draw directly to the screen.
                if (fontImage == null) {
                    try {
                        fontImage = Image.createImage("/handsonlogo.png");
                    } catch (Exception ex) {}
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(fontImage, 176 - fontImage.getWidth() >> 1, 208 - fontImage.getHeight() >> 1, 0);
                if (topPadding == 20) {
                    drawTextRow(graphics, "(C) 2007 NORTHWIND GAMES", 1, 0, 208, 0);
                    drawTextRow(graphics, "WWW.STARLINE.EXAMPLE", 186, 0, 208, 0);
                }
                // When 11's deadline passes, state 36 starts with a fresh 2000 ms deadline.
                if (System.currentTimeMillis() > splashTimer) {
                    if (topPadding == 11) {
                        topPadding = 36;
                        splashTimer = System.currentTimeMillis() + 2000L;
                        break;
                    }
                    Genetix.running = false;
                }
                break;
            case 12:
                drawBackground(backGraphics, 0);
                drawSprites(backGraphics, 6);
                drawWaves(backGraphics);
                scrollOrgans(backGraphics, 133, 60, 22, 0);
                // During the locked notice the menu shows no items and a message is drawn instead:
                // 145 for practice, 144 for continue. The frame ends there, so no item or back key
                // acts.
                if (lockedNoticeTime > System.currentTimeMillis()) {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 130, 0, 0, menuCursor[topPadding], 0, 0);
                    if (lockedNoticeKind == 1) {
                        drawMessage(backGraphics, 145, 69);
                        break;
                    }
                    drawMessage(backGraphics, 144, 69);
                    break;
                }
                // The demo offers only item 0.
                if (isDemo) {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 130, 0, 1, menuCursor[topPadding], 100, 101);
                } else {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 130, 0, 3, menuCursor[topPadding], 100, 101);
                }
                switch (selectedItem) {
                    case 0:
                        // New game resets state, turns practice off and opens the tutorial at its
                        // first page.
                        resetState();
                        tutorialPage = 0;
                        practiceMode = false;
                        setState(37);
                        break;
                    case 1:
                        // Continue first calls syncRecordStore(recordLoadMode). At stage 0 it
                        // opens the map, dropping backImage2 so it reloads; at any later stage it
                        // starts the level directly. mapMenu is set once organsCleared[0] is
                        // nonzero.
                        if (hasSave == 1) {
                            syncRecordStore(recordLoadMode);
                            practiceMode = false;
                            if (organsCleared[0] > 0) {
                                mapMenu = true;
                            }
                            if (organStage == 0) {
                                backImage2 = null;
                                setState(9);
                                break;
                            }
                            initLevel();
                            resetView = true;
                            for (int n = 0; n < 6; n++) {
                                organFlags[n] = 0;
                            }
                            loadPathsImage();
                            setState(2);
                            break;
                        }
                        // Without a save, the notice runs for 2000 ms, and clearing textLines
                        // makes its message wrap afresh.
                        lockedNoticeTime = System.currentTimeMillis() + 2000L;
                        lockedNoticeKind = 0;
                        textLines = null;
                        break;
                    case 2:
                        if (hasSave == 1) {
                            syncRecordStore(recordLoadMode);
                            setState(39);
                            break;
                        }
                        lockedNoticeTime = System.currentTimeMillis() + 2000L;
                        lockedNoticeKind = 1;
                        textLines = null;
                        break;
                    default:
                        break;
                }
                // Back returns to the main menu.
                if (keyBack && inputLock == 0) {
                    setState(6);
                    inputLock = 1;
                }
                break;
            case 13:
                {
                    // About screen: the text is wrapped once and scrolled by the up and down keys.
                    drawBackground(backGraphics, 0);
                    drawSprites(backGraphics, 6);
                    drawWaves(backGraphics);
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 4, 0, 0, menuCursor[topPadding], 0, 101);
                    // Wrapped to 172 pixels, then reused until textLines is cleared.
                    if (textLines == null) {
                        wrapText(readBabbleWord(150), 172, 1);
                    }
                    int line;
                    for (line = 0; line < textLines.size(); line++) {
                        // Lines are 16 pixels apart from y 54 plus the scroll, and only those
                        // between 38 and 192 are drawn. The second line shows the version instead
                        // of its text.
                        if (54 + 16 * line + aboutScroll > 38 && 54 + 16 * line + aboutScroll < 192) {
                            String text = (String) textLines.elementAt(line);
                            if (line == 1) {
                                drawTextRow(backGraphics, new StringBuffer().append("V").append(version).toString(), 54 + 16 * line + aboutScroll, 54, 138,
                                        1);
                            } else {
                                drawTextRow(backGraphics, text, 54 + 16 * line + aboutScroll, 54, 138, 1);
                            }
                        }
                    }
                    // After the loop, line equals the number of lines, so 54 + 16 * line +
                    // aboutScroll is the bottom of the text. Down scrolls by 4 while that bottom
                    // is below 176, and up while aboutScroll is under 10. With 12 lines, scrolling
                    // down stops at aboutScroll -70.
                    if (keyDown && 54 + 16 * line + aboutScroll > 176) {
                        aboutScroll -= 4;
                    }
                    if (keyUp && aboutScroll < 10) {
                        aboutScroll += 4;
                    }
                    // The arrow flags mirror the two scroll conditions.
                    drawArrows(backGraphics, 0, 176, 204, aboutScroll < 10 ? 1 : 0, 54 + 16 * line + aboutScroll > 176 ? 1 : 0, 16, 65535);
                    if (backItem >= 0) {
                        setState(6);
                    }
                    break;
                }
            case 14:
            case 15:
            case 16:
            case 17:
            case 43:
            case 44:
                {
                    // All help pages share one layout: a title word chosen by state, with the body
                    // taken from the word right after it.
                    drawBackground(backGraphics, 0);
                    backGraphics.setColor(3906);
                    backGraphics.fillRect(0, 0, 176, 208);
                    drawSprites(backGraphics, 6);
                    drawWaves(backGraphics);
                    // State 14 uses word 61, 15 uses 66, 16 uses 64, 17 uses 68, 43 uses 70 and 44
                    // uses 72.
                    int titleId = 61;
                    if (topPadding == 15) {
                        titleId = 66;
                    } else if (topPadding == 16) {
                        titleId = 64;
                    } else if (topPadding == 17) {
                        titleId = 68;
                    } else if (topPadding == 43) {
                        titleId = 70;
                    } else if (topPadding == 44) {
                        titleId = 72;
                    }
                    if (textLines == null) {
                        wrapText(readBabbleWord(titleId + 1), 160, 0);
                    }
                    menuCursor[topPadding] = drawMenuItems(backGraphics, titleId, 0, 0, menuCursor[topPadding], 0, 101);
                    // Lines are 10 pixels apart from y 62 and drawn only between 52 and 186; y
                    // tracks the same position as the draw call.
                    int y = 62 + helpScroll;
                    int line;
                    for (line = 0; line < textLines.size(); line++) {
                        if (y > 52 && y < 186) {
                            drawTextRow(backGraphics, (String) textLines.elementAt(line), 62 + 10 * line + helpScroll, 62, 128, 0);
                        }
                        y += 10;
                    }
                    // Down scrolls by 10 while the text's bottom is below 188, and up while
                    // helpScroll is negative.
                    if (62 + 10 * line + helpScroll > 188 && keyDown) {
                        helpScroll -= 10;
                    }
                    if (helpScroll < 0 && keyUp) {
                        helpScroll += 10;
                    }
                    drawArrows(backGraphics, 0, 176, 204, helpScroll < 0 ? 1 : 0, 62 + 10 * line + helpScroll > 188 ? 1 : 0, 16, 65535);
                    // Back returns to the help menu.
                    if (backItem >= 0) {
                        setState(5);
                    }
                    break;
                }
            case 18:
                drawBackground(backGraphics, 0);
                drawSprites(backGraphics, 6);
                drawWaves(backGraphics);
                scrollOrgans(backGraphics, 133, 60, 22, 0);
                menuCursor[topPadding] = drawMenuItems(backGraphics, 142, 0, 1, menuCursor[topPadding], 106, 0);
                // Choosing the single item calls setCurrentLevel when musicPending is set, adds
                // this pause to pausedTotal and returns to returnState.
                if (selectedItem == 0) {
                    if (musicPending) {
                        setCurrentLevel();
                    }
                    pausedTotal += System.currentTimeMillis() - pauseStart;
                    pauseStart = 0L;
                    setState(returnState);
                }
                break;
            case 19:
                drawBackground(backGraphics, 0);
                drawSprites(backGraphics, 6);
                drawWaves(backGraphics);
                scrollOrgans(backGraphics, 133, 60, 22, 0);
                menuCursor[topPadding] = drawMenuItems(backGraphics, 146, 0, 2, menuCursor[topPadding], 100, 0);
                // Item 1 turns sound off, and item 0 turns it on and calls setCurrentLevel; both
                // lead to the title.
                if (selectedItem == 1) {
                    engine.setEnabled(false);
                    soundOn = 0;
                    setState(1);
                    break;
                }
                if (selectedItem == 0) {
                    engine.setEnabled(true);
                    soundOn = 1;
                    setCurrentLevel();
                    setState(1);
                }
                break;
            case 21:
                {
                    // Name entry: a letter wheel under a fixed lens, a six-letter name box, and a
                    // two-second confirmation before the score is stored.
                    drawBackground(backGraphics, 0);
                    drawSprites(backGraphics, 6);
                    drawWaves(backGraphics);
                    scrollOrgans(backGraphics, 133, 60, 22, 0);
                    // While the error deadline lasts, only the error text shows and input is
                    // ignored.
                    if (nameErrorTime > frameTime) {
                        drawTextRow(backGraphics, readBabbleWord(149), 104, 0, 208, 1);
                        break;
                    }
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 136, 0, 0, menuCursor[topPadding], 100, 104);
                    cursorX = 88;
                    cursorY = 139;
                    // Letters sit at x = (offset >> 8) - 80 + 4 and are drawn only while that lies
                    // within -8 to 176.
                    for (int n = 0; n < Scene.letters.length; n++) {
                        if (-80 + (languageOffsets[n] >> 8) >= -8 && -80 + (languageOffsets[n] >> 8) <= 176) {
                            drawText(backGraphics, Scene.letters[n], -80 + (languageOffsets[n] >> 8) + 4, 131, 0, 208, 1);
                        }
                    }
                    // The lens grows to 48 pixels here, the full size of backPixels, and is
                    // centred 17 pixels around the fixed cursor.
                    lensSize = 48;
                    renderRegion(cursorX - 17, cursorY - 17, 30, 30, true);
                    backGraphics.drawImage(cursorImage2, cursorX - 25, cursorY - 25, 0);
                    // Keys act only when unlocked and not confirming. Left and right move
                    // letterIndex with wrap-around and push the wheel one letter spacing.
                    if (inputLock == 0 && nameConfirmTime == 0L) {
                        if (keyLeft) {
                            letterIndex--;
                            if (letterIndex < 0) {
                                letterIndex += Scene.letters.length;
                            }
                            wheelVelocity += 5120;
                            inputLock = 1;
                        }
                        if (keyRight) {
                            letterIndex++;
                            if (letterIndex >= Scene.letters.length) {
                                letterIndex -= Scene.letters.length;
                            }
                            wheelVelocity -= 5120;
                            inputLock = 1;
                        }
                        // Select or fire appends the letter under the lens while fewer than six
                        // are entered.
                        if (keySelect || keyFire) {
                            char[] letter = Scene.letters[letterIndex].toCharArray();
                            if (nameLength < 6) {
                                chars[nameLength] = letter[0];
                                nameLength++;
                            }
                            inputLock = 1;
                        }
                        // Delete or clear blanks the cursor slot and removes the last letter; at
                        // length 0 it only blanks.
                        if (keyDelete || keyClear) {
                            if (nameLength < 6) {
                                chars[nameLength] = ' ';
                            }
                            if (nameLength > 0) {
                                nameLength--;
                            }
                            inputLock = 1;
                        }
                    }
                    // Spins the letter wheel, wrapping the offsets around its length
                    for (int n = 0; n < Scene.letters.length; n++) {
                        // Offsets move by a quarter of the velocity each frame and wrap into 0 to
                        // letters.length * 20 pixels in 8.8 form.
                        languageOffsets[n] += wheelVelocity >> 2;
                        if (languageOffsets[n] >= Scene.letters.length * 20 << 8) {
                            languageOffsets[n] -= Scene.letters.length * 20 << 8;
                        }
                        if (languageOffsets[n] < 0) {
                            languageOffsets[n] += Scene.letters.length * 20 << 8;
                        }
                    }
                    // The velocity then shrinks by a quarter, so the total movement approaches the
                    // velocity that was added. A push of 5120 moves 1280, 960, 720 and so on,
                    // close to 20 pixels or one letter.
                    wheelVelocity -= wheelVelocity >> 2;
                    char[] letter = Scene.letters[letterIndex].toCharArray();
                    // The cursor slot shows the current letter for four frames in eight and a
                    // blank otherwise; while confirming, it stays blank.
                    if (nameLength < 6) {
                        if ((frameCount & 7) >= 4 && nameConfirmTime <= 0L) {
                            chars[nameLength] = letter[0];
                        } else {
                            chars[nameLength] = ' ';
                        }
                    }
                    String name;
                    // Below six letters the name includes the cursor slot, so a short name is
                    // confirmed with a trailing space.
                    if (nameLength < 6) {
                        name = String.valueOf(chars).substring(0, nameLength + 1);
                    } else {
                        name = String.valueOf(chars);
                    }
                    // Name box: an outer rectangle 60 pixels wide and two taller than the font,
                    // with an inner one inset by 1 pixel.
                    backGraphics.setColor(192);
                    backGraphics.fillRect(58, 67, 60, Scene.fontHeight + 2);
                    backGraphics.setColor(128);
                    backGraphics.fillRect(59, 68, 58, Scene.fontHeight);
                    drawText(backGraphics, name, 60, 69, 0, 208, 3);
                    // Once confirming, after 2000 ms the name and total go into the table.
                    // syncRecordStore(recordSaveMode) then runs with clearSave set, and the table
                    // opens with justEntered.
                    if (nameConfirmTime > 0L) {
                        if (frameTime > nameConfirmTime) {
                            addHighScore(name, scores[4]);
                            justEntered = true;
                            clearSave = true;
                            syncRecordStore(recordSaveMode);
                            setState(3);
                            nameConfirmTime = 0L;
                        }
                        break;
                    }
                    // The back action confirms the name; a name with no letters shows the error
                    // for 2000 ms instead.
                    if (backItem >= 0) {
                        if (name.compareTo(" ") != 0 && name != "" && nameLength != 0) {
                            nameConfirmTime = frameTime + 2000L;
                            break;
                        }
                        nameErrorTime = frameTime + 2000L;
                    }
                    break;
                }
            case 22:
                // Save screen: offers continue without saving or save, then shows a notice after
                // saving.
                drawBackground(backGraphics, 0);
                drawSprites(backGraphics, 6);
                drawWaves(backGraphics);
                scrollOrgans(backGraphics, 133, 60, 22, 0);
                // After saving, the notice stays until fire or select. A save started from results
                // goes on: to the map with mapMenu at stage 0, or straight into the level
                // otherwise. A save started from the pause menu returns to the map.
                if (saveNoticeTime > 0L) {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 137, 0, 0, menuCursor[topPadding], 102, 0);
                    drawTextRow(backGraphics, readBabbleWord(141), 104, 0, 208, 1);
                    if (!keyFire && !keySelect || inputLock != 0) {
                        break;
                    }
                    if (continueAfterSave) {
                        continueAfterSave = false;
                        saveNoticeTime = 0L;
                        if (organStage == 0) {
                            mapMenu = true;
                            setState(9);
                        } else {
                            initLevel();
                            setState(2);
                        }
                    } else {
                        saveNoticeTime = 0L;
                        pausedOnMap = false;
                        fromPause = false;
                        setState(9);
                    }
                    inputLock = 1;
                    sub = 1;
                    break;
                }
                // Item 0 continues without saving, by the same stage 0 rule; item 1 saves.
                menuCursor[topPadding] = drawMenuItems(backGraphics, 137, 0, 2, menuCursor[topPadding], 100, 0);
                if (confirmOverwrite) {
                    drawMessage(backGraphics, 140, 52);
                }
                if (selectedItem == 0) {
                    confirmOverwrite = false;
                    if (organStage == 0) {
                        mapMenu = true;
                        setState(9);
                    } else {
                        initLevel();
                        setState(2);
                    }
                }
                if (selectedItem == 1) {
                    // An existing save asks for confirmation before it is overwritten
                    if (hasSave == 1 && !confirmOverwrite) {
                        confirmOverwrite = true;
                        inputLock = 1;
                        break;
                    }
                    // Saving counts cleared organs over all four regions and raises unlockedCount
                    // to that count, never lowering it. It then calls
                    // syncRecordStore(recordSaveMode) with clearSave false and starts the notice
                    // when the record was written.
                    hasSave = 1;
                    int cleared = 0;
                    for (int r = 0; r < 4; r++) {
                        for (int n = 0; n < Scene.regionOrgans[r].length; n++) {
                            if (organsCleared[Scene.regionOrgans[r][n]] == 1) {
                                cleared++;
                            }
                        }
                    }
                    if (cleared > unlockedCount) {
                        unlockedCount = cleared;
                    }
                    clearSave = false;
                    if (syncRecordStore(recordSaveMode)) {
                        saveNoticeTime = System.currentTimeMillis() + 2000L;
                    }
                    confirmOverwrite = false;
                    inputLock = 1;
                }
                break;
            case 24:
                // Buy screen, drawn over its own full-screen image when that image loads.
                if (overlayImage == null) {
                    try {
                        overlayImage = Image.createImage("/sbuygame.png");
                    } catch (Exception ex) {}
                }
                if (overlayImage != null) {
                    backGraphics.drawImage(overlayImage, 0, 0, 0);
                }
                // The soft key labels depend on whether the screen was opened from the main menu.
                if (buyFromMenu) {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, -1, 0, 0, menuCursor[topPadding], 161, 37);
                } else {
                    menuCursor[topPadding] = drawMenuItems(backGraphics, -1, 0, 0, menuCursor[topPadding], 161, 162);
                }
                // Word 160 is wrapped when buying is possible and 159 otherwise, both to 172
                // pixels.
                if (textLines == null) {
                    if (canBuy) {
                        wrapText(readBabbleWord(160), 172, 1);
                    } else {
                        wrapText(readBabbleWord(159), 172, 1);
                    }
                }
                // With an exit timeout set the text is not drawn, and once the timeout passes the
                // exit splash starts for 2000 ms.
                if (upsellTimeout > 0L) {
                    if (System.currentTimeMillis() > upsellTimeout) {
                        topPadding = 20;
                        splashTimer = System.currentTimeMillis() + 2000L;
                    }
                } else {
                    for (int line = 0; line < textLines.size(); line++) {
                        drawTextRow(backGraphics, (String) textLines.elementAt(line), 4 + line * (Scene.lineHeights[1] + 2), 0, 208, 1);
                    }
                }
                // Fire or select calls requestPurchase and then notifyDestroyed on
                // Genetix.instance in every case; with a timeout running, it first clears the
                // timeout and locks input.
                if ((keyFire || keySelect) && inputLock == 0) {
                    if (canBuy) {
                        requestPurchase();
                        Genetix.instance.notifyDestroyed();
                    } else if (upsellTimeout > 0L) {
                        upsellTimeout = 0L;
                        inputLock = 1;
                        requestPurchase();
                        Genetix.instance.notifyDestroyed();
                    } else {
                        requestPurchase();
                        Genetix.instance.notifyDestroyed();
                    }
                }
                // Back returns to the main menu when the screen was opened from there, and
                // otherwise starts the exit splash.
                if (backItem >= 0) {
                    if (buyFromMenu) {
                        setState(6);
                        buyFromMenu = false;
                        break;
                    }
                    topPadding = 20;
                    splashTimer = System.currentTimeMillis() + 2000L;
                }
                break;
            case 36:
                if (publisherLogo == null) {
                    try {
                        publisherLogo = Image.createImage("/marvel.png");
                    } catch (Exception ex) {}
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(publisherLogo, 176 - publisherLogo.getWidth() >> 1, 208 - publisherLogo.getHeight() >> 1, 0);
                // After the deadline, both logo images are dropped and loading (state 0) begins;
                // fontImage reloads if the exit splash needs it later.
                if (System.currentTimeMillis() > splashTimer) {
                    publisherLogo = null;
                    fontImage = null;
                    topPadding = 0;
                }
                break;
            case 37:
                {
                    // Nine tutorial pages: page p shows messages[p] in style styles[p], so both
                    // arrays must keep the same length.
                    int[] styles = {3, 2, 1, 2, 1, 2, 1, 3, 0};
                    int[] messages = {9, 10, 11, 12, 13, 14, 15, 16, 17};
                    drawBackground(backGraphics, 0);
                    drawSprites(backGraphics, 6);
                    drawWaves(backGraphics);
                    scrollOrgans(backGraphics, 133, 60, 22, 0);
                    menuCursor[topPadding] = drawMenuItems(backGraphics, -1, 0, 0, menuCursor[topPadding], 102, 162);
                    messageId = messages[tutorialPage];
                    panelStyle = styles[tutorialPage];
                    drawPanel(backGraphics);
                    // Fire or select turns the page and clears the wrapped text; after the ninth
                    // page, or on back, the map opens.
                    if ((keyFire || keySelect) && inputLock == 0) {
                        inputLock = 1;
                        textLines = null;
                        tutorialPage++;
                        if (tutorialPage >= styles.length) {
                            setState(9);
                        }
                    }
                    if (keyBack && inputLock == 0) {
                        inputLock = 1;
                        setState(9);
                    }
                    break;
                }
            case 38:
                {
                    // Demo upsell screen, whose soft key labels depend on exitFromMenu.
                    drawBackground(backGraphics, 0);
                    drawSprites(backGraphics, 6);
                    if (exitFromMenu) {
                        menuCursor[topPadding] = drawMenuItems(backGraphics, -1, 0, 0, menuCursor[topPadding], 38, 37);
                    } else {
                        menuCursor[topPadding] = drawMenuItems(backGraphics, -1, 0, 0, menuCursor[topPadding], 38, 103);
                    }
                    drawMessage(backGraphics, 193, 18);
                    // Fire or select calls requestPurchase and notifyDestroyed. Back returns to
                    // the main menu or starts the exit splash; splashTimer is set either way, but
                    // only state 20 reads it.
                    if ((keyFire || keySelect) && inputLock == 0) {
                        requestPurchase();
                        Genetix.instance.notifyDestroyed();
                    }
                    if (keyBack && inputLock == 0) {
                        if (exitFromMenu) {
                            setState(6);
                            exitFromMenu = false;
                        } else {
                            setState(20);
                        }
                        splashTimer = System.currentTimeMillis() + 2000L;
                    }
                    break;
                }
            case 39:
                {
                    // Practice list of unlocked organs, scrolled in a window of up to six rows.
                    drawBackground(backGraphics, 0);
                    drawSprites(backGraphics, 6);
                    drawWaves(backGraphics);
                    int total;
                    int visible;
                    // visible is the smaller of unlockedCount and 6.
                    if ((total = unlockedCount) < 6) {
                        visible = total;
                    } else {
                        visible = 6;
                    }
                    int previous = menuCursor[topPadding];
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 194, selectScroll, visible, menuCursor[topPadding], 100, 101);
                    // Scrolls the list when the cursor wraps past its top or bottom
                    if (previous == 0 && menuCursor[topPadding] == visible - 1) {
                        // With 9 entries, up at row 0 and scroll 0 wraps to row 5 and jumps to
                        // scroll 3, putting the last entry under the cursor. At a higher scroll,
                        // up instead steps back one and keeps row 0. Down from row 5 steps scroll
                        // forward, and past the end returns to scroll 0, row 0.
                        if (selectScroll == 0) {
                            selectScroll = total - visible;
                            menuCursor[topPadding] = visible - 1;
                        } else {
                            selectScroll--;
                            menuCursor[topPadding] = 0;
                        }
                    } else if (previous == visible - 1 && menuCursor[topPadding] == 0) {
                        selectScroll++;
                        if (selectScroll + visible > total) {
                            selectScroll = 0;
                            menuCursor[topPadding] = 0;
                        } else {
                            menuCursor[topPadding] = visible - 1;
                        }
                    }
                    if ((keyFire || keySelect) && inputLock == 0) {
                        inputLock = 1;
                        // The chosen entry is found by counting down through Scene.regionOrgans
                        // region by region, and at -1 that organ, region and slot are picked. The
                        // inner break ends only that region, but remaining keeps falling below -1,
                        // so no later entry matches. If region 0 has four organs, entry 5 is
                        // region 1, slot 1.
                        int remaining = menuCursor[topPadding] + selectScroll;
                        for (int r = 0; r < 4; r++) {
                            for (int n = 0; n < Scene.regionOrgans[r].length; n++) {
                                if (--remaining == -1) {
                                    organ = Scene.regionOrgans[r][n];
                                    region = r;
                                    regionSlot = n;
                                    break;
                                }
                            }
                        }
                        // A practice run starts at stage 0 with scores and bonuses cleared and
                        // lives at 2, and the map body image reloads.
                        organStage = 0;
                        practiceMode = true;
                        backImage2 = null;
                        for (int n = 0; n < 4; n++) {
                            scores[n] = 0;
                            bonuses[n] = 0;
                        }
                        bonuses[4] = 0;
                        lives = 2;
                        scores[4] = 0;
                        setState(9);
                    }
                    if (keyBack && inputLock == 0) {
                        inputLock = 1;
                        setState(12);
                    }
                    // Both scroll arrows show whenever more than one row is visible.
                    if (visible > 1) {
                        drawArrows(backGraphics, 0, 176, 204, 1, 1, 16, 65535);
                    }
                    break;
                }
            case 40:
                // Language menu, listing languageCount rows.
                drawBackground(backGraphics, 0);
                drawSprites(backGraphics, 6);
                drawWaves(backGraphics);
                // The cursor plus 1 is passed as both soft key labels, and the language index
                // follows the cursor every frame.
                menuCursor[topPadding] = drawMenuItems(backGraphics, -2, 0, languageCount, menuCursor[topPadding], menuCursor[topPadding] + 1, menuCursor[topPadding] + 1);
                languageIndex2 = languageOrder[menuCursor[topPadding]];
                // Fire or select loads that language's text and buy information and opens the
                // sound prompt; back starts the exit splash.
                if (keyFire || keySelect) {
                    loadBabbleFile("language", languageIndex2);
                    loadBuyInfo();
                    inputLock = 1;
                    setState(19);
                }
                if (keyBack) {
                    setState(20);
                    splashTimer = System.currentTimeMillis() + 2000L;
                }
                break;
            case 41:
                {
                    // Reset-data confirmation, reached from options.
                    drawBackground(backGraphics, 0);
                    drawSprites(backGraphics, 6);
                    drawWaves(backGraphics);
                    menuCursor[topPadding] = drawMenuItems(backGraphics, 59, 0, 0, menuCursor[topPadding], 38, 37);
                    drawMessage(backGraphics, 60, 69);
                    // Confirming restores the default high score table and clears cleared organs,
                    // unlockedCount and hasSave. It then calls syncRecordStore(recordSaveMode) and
                    // returns to options; back returns without changes.
                    if ((keyFire || keySelect) && inputLock == 0) {
                        for (int n = 0; n < Scene.scoreNames.length; n++) {
                            Scene.scoreNames[n] = Scene.defaultNames[n];
                            Scene.scoreValues[n] = Scene.defaultScores[n];
                        }
                        for (int n = 0; n < organsCleared.length; n++) {
                            organsCleared[n] = 0;
                        }
                        unlockedCount = 0;
                        hasSave = 0;
                        clearSave = false;
                        syncRecordStore(recordSaveMode);
                        setState(8);
                    }
                    if (keyBack && inputLock == 0) {
                        setState(8);
                    }
                    break;
                }
            default:
                break;
        }
        // Splash and loading screens draw straight to the screen; the rest go through the back buffer
        if (topPadding != 0 && topPadding != 11 && topPadding != 20 && topPadding != 36) {
            // The first back-buffer frame after loading is only counted, not copied.
            if (framesShown > 0) {
                graphics.drawImage(backBuffer, 0, 0, 0);
            } else {
                framesShown++;
            }
        }
        // The locks clear only on a frame with no key held, giving one action per press.
        if (keyState == 0) {
            inputLock = 0;
            fireLock = 0;
        }
        // Drives every blink test on frameCount.
        frameCount++;
    }
}

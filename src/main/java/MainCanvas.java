/*
 * A full-screen MIDP game canvas whose mostly static fields hold the state shared across the game:
 * language tables, board and cursor values, timers, score and energy counters, sprite images,
 * pixel buffers and sound settings. The platform drives it through showNotify and hideNotify. The
 * first showNotify only sets a two-second splash deadline; every later show or hide resets
 * boardHeight and brings boardSize to one of a few allowed values. paint hands all drawing to
 * renderScene, and a game loop is expected to call waitFrame once per frame to request a repaint
 * and pause about 40 ms.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static, so one copy is shared by every instance and read elsewhere as
 * MainCanvas.name. Static initializers run in the order they are written, so a size field must
 * stay above the arrays it sizes.
 */
public final class MainCanvas extends GameCanvas implements Scene {

    static String message = "";

    public int languageIndex2 = -1;
    public int selectedIndex = 0;

    /**
     * These five names share their order with languageCodes and menuOrder, so language index 0 is
     * English in all three.
     */
    final String[] languageNames = { "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL" };
    /**
     * Index 0 of selectLabels and exitLabels is an empty string, so a label sits one slot after
     * its language: ENGLISH at 0 in languageNames pairs with "SELECT" at 1 here.
     */
    final String[] selectLabels = { "", "SELECT", "SÉLECT.", "AUSW.", "SELEZ.", "SELEC." };
    final String[] exitLabels = { "", "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR" };

    /**
     * This starts as the identity order of the five language indices 0–4.
     */
    public int[] menuOrder = { 0, 1, 2, 3, 4 };

    /**
     * Stays 0 until the first showNotify, which sets it to the current time plus 2000 ms.
     */
    private static long splashDeadline = 0L;

    static Track display;
    /**
     * Kept only at 0, 11, 36 or 40 whenever the canvas is shown after its first show, or hidden. 2
     * or 4 become 4 and any other value becomes 18.
     */
    public static int boardSize = 11;
    public int boardHeight = 11;
    int lastKey = 0;
    int frameDelay = 0;
    public static boolean gameLoaded = false;
    public static boolean paused = false;
    public static boolean finished = false;
    public static boolean pauseRequested = false;
    public static int inputLock = 0;
    public static char[] chars = new char[6];
    public static int nameLength = 0;

    /**
     * Read while the class initializes to size the two-row columns, layer and cell arrays, so
     * changing it at run time does not resize them. It must stay declared above them, or they
     * would be built with length 0.
     */
    private static int fieldSize = 70;
    private static Vector menuItems = null;

    public static int bufferSize = 512;
    private static long animTick = 0L;

    public static long startTime = 0L;
    private static long elapsedTotal = 0L;

    public static int cursorRow = 4;
    public static int cursorCol = 0;
    public static int activeSlot2 = 0;
    public static int maxRows = 4;

    public static int selectedItem = -1;
    public static int hoverItem = -1;
    private static long flashCountdown = 0L;

    private static int comboMultiplier = 1;
    private static boolean flagged = false;
    public static boolean muted = false;
    public static boolean idleFlag = false;

    public static int memoryLimit = 20480;
    /**
     * Copies memoryLimit while the class initializes, so it starts at 20480; this relies on
     * memoryLimit being declared first.
     */
    public static int memoryCap = memoryLimit;
    public static long totalBytes = 0L;

    public static int pointsA = 0;
    public static int pointsB = 0;
    public static int ballX = 0;
    public static int ballY = 0;
    private static int cursorDirection = 1;

    private static int combo = 0;
    private static int stage = 0;
    public static int ballSize = 38;
    private static int bannerTimer = 0;
    private static int bannerOffset = 0;
    private static int flashCount = 0;
    static int inputConsumed = 0;
    static int offsetY = 0;
    static int inputHeld = 0;
    static int offsetW = 0;
    static int buttonConsumed = 0;

    /**
     * Each table has 360 entries, valid indices 0 to 359.
     */
    static short[] sinTable = new short[360];
    static short[] cosTable = new short[360];
    static byte[] angleTable = new byte[1002];
    static boolean comboActive = false;
    static int[] occupancy = new int[1515];
    static int[] colorTable = new int[24];
    static int[] popupActive = new int[8];
    static int[] popupLife = new int[8];
    static int[] popupX = new int[8];
    static int[] popupY = new int[8];
    static String[] popupText = new String[8];

    static int actionState = 0;
    static int killCount = 0;
    static boolean confirmPending = false;

    static boolean endlessMode = false;
    static boolean keyLeft = false;
    static boolean finalBoss = false;
    static boolean bonusFlag = false;

    static int gridWidth = 10;
    static int gridHeight = 10;
    static int lastDir = -1;
    static int dirSign = 1;
    static int activeSlot = 0;
    static int animPhase = 0;
    static int enemyX = 0;
    static int cutsceneStep = 0;
    static long cooldown = 0L;
    static int[] cooldowns = new int[12];
    static int bodyHeight = 0;

    static int tileSize = 8;
    static boolean firstFrame = true;
    /**
     * These arrays take tileSize, 8, at class initialization; a later change to tileSize leaves
     * them at 8.
     */
    static int[] rowsA = new int[tileSize];
    static int[] rowsB = new int[tileSize];
    static int[] rowsC = new int[tileSize];
    static int[] rowsD = new int[tileSize];
    /**
     * Sixteen entries, with 1 only in the first.
     */
    static int[] defaultPattern = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    static int[] levelItems = new int[tileSize];
    static int[] rowsF = new int[tileSize];

    static int[] hitSlots = new int[32];
    static int hitCount = 0;
    static int[] eventCodes = new int[65];
    static int eventCount = 0;
    int[] hitOffsets = { 0, 3, 17, 3, 3, 0, 3, 17 };
    static int[] queueY = new int[65];
    static int queueTail = 0;

    static int jumpHeight = 2;
    static int levelIndex = 0;
    static int animSpeed = 0;
    static int animCount = 0;
    static int animTimer = 0;
    boolean dirty = false;
    static int worldIndex = 0;
    static int savedTimer = 0;
    static int cameraX = 0;
    static int bestScore = 0;
    static int viewW;
    static int viewH;
    static int viewX;
    static int viewY;
    static int viewZ;
    static int viewA;
    static int viewB;
    static int frameCounter = 0;
    static int[] clearPending = { 0, 0 };
    static int[] hitsB = { 0, 0 };
    static int[] hitsC = { 0, 0 };
    static int[] hintStart = { 0, 0 };
    static int[] hintEnd = { 0, 0 };
    static int bonusCount = 0;
    static int bonusFlag2 = 0;
    static int matchLength = 0;
    static int flags = 0;
    static int bonusTimer = 0;
    static long elapsed = 0L;
    static int resultCount = 0;
    static int bonusPoints = 0;
    static int[] counts = new int[5];
    static int[] levelBonus = new int[5];
    boolean backgroundReady = false;

    static int bannerState = 0;
    static int bannerPhase = 0;
    static long bannerCountdown = 0L;
    static int bannerHeight = 0;
    static int bannerSpeed = 4;
    static long clockA = 0L;
    static long clockB = 0L;
    static long blinkEnd = 0L;
    static long clockD = 0L;
    static long clockE = 0L;
    static int messageKind = 0;
    static long bannerEnd = 0L;

    static boolean recordSaved = false;
    static boolean loaded = false;
    static int hoveredIndex = -1;
    static int[] buttonSelections = new int[48];
    static int nameIndex = -1;
    static int actionCode = -1;
    static int highlightPulse = 0;
    static int[][] rankTable = new int[2][24];

    public static int languageIndex = 0;
    /**
     * Sized from the Scene interface's languageEntries, so this array follows that table's length.
     */
    public static int[] languageOffsets = new int[Scene.languageEntries.length];
    int languageSlot = 0;
    public static int accentIndex = -1;
    /**
     * One flag per entry of Scene.items.
     */
    static int[] itemFlags = new int[Scene.items.length];

    static Random random = new Random();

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
    private static Image logoImage;
    private static Image[] buttonImages = new Image[4];
    private static Image[] fontImages = new Image[3];

    private static int fadeState = 0;
    private static Image splashImage;

    private static int[] bodyPixels;
    int bodyOffset;

    private static Image overlayImage;

    /**
     * The first index of these [2][...] arrays is 0 or 1, matching the two-entry int arrays
     * declared nearby.
     */
    public static int[][] columns = new int[2][fieldSize];
    static int[][] trailX = new int[2][512];
    static int[] rowScrollBase = { 0, 0 };
    static int[][] pathPoints = new int[2][512];
    static int[] pathLengths = { 0, 0 };
    static int[] spriteCounts = { 0, 0 };
    static int[][] spriteData = new int[2][512];
    static int[] rowBaseX = new int[2];
    static int[] endPos = new int[2];
    static int[] hitboxW = { 8, 8 };
    static int[] bonusValue = { 8, 8 };
    static int[] bonusPrev = { 8, 8 };
    static int[] rowSpeedScale = { 1, 1 };
    static int[] offsetA = { 0, 0 };
    static int[] offsetB = { 0, 0 };
    static int[] rowPauseTicks = { 20, 20 };
    static int[] aimX = { 0, 0 };
    static int[] aimY = { 0, 0 };
    static int maxEnergy = 0;
    static int energy = 0;
    static int prevEnergy = 0;
    static int[] ammoA = { 0, 0 };
    static int[] ammoB = { 0, 0 };
    static int ammoTotal = 0;
    static long[] bonusTimers = { 0L, 0L };
    static int[] flags2 = { 0, 0 };
    static int specialIndex = -1;
    static int bonusCount2 = 1;
    static int mapX;
    static int mapY;
    static int edgeX1;
    static int edgeY1;
    static int cornerX;
    static int cornerY;
    static int cornerX2;
    static int cornerY2;
    static int edgeX2;
    static int edgeY2;
    static int[][] layerJ = new int[2][fieldSize];
    static int[][] layerK = new int[2][fieldSize];
    static int[][] layerL = new int[2][fieldSize];
    static int[][] cells = new int[2][fieldSize];
    static int[][] cellX = new int[2][fieldSize];
    static int[][] cellY = new int[2][fieldSize];
    static int[][] layerP = new int[2][fieldSize];
    static int[][] layerQ = new int[2][fieldSize];
    static int[][] cellTimers = new int[2][fieldSize];
    static int[][] angleSeed = new int[2][fieldSize];
    static int[][] layerT = new int[2][fieldSize];

    static int[] dropBudgetA = { 0, 0 };
    static int[] dropBudgetB = { 0, 0 };
    static int[] soundPriorities = { 0, 0 };
    static int[] soundLoops = { 0, 0 };
    static int soundCount = 0;
    static int soundPlaying = 0;
    static int soundPaused = 0;
    static int soundVolume = 0;
    static int[] channelVolumes = { 0, 0, 0, 0 };
    static int[] channelPans = { 0, 0, 0, 0 };
    static int[] channelPitches = { 0, 0, 0, 0 };
    static long lastFrameTime = 0L;

    static int horizonY;
    /**
     * A 176×208 off-screen image is created with each instance; backGraphics starts null.
     */
    Image backBuffer = Image.createImage(176, 208);
    Graphics backGraphics = null;

    int[] pixelBufferA = new int[900];
    int[] pixelBufferB = new int[3600];
    int[] pixelBuffer = new int[3520];
    int[] backPixels = new int[2304];
    int[] activeCells = new int[32];
    int activeCount = 0;
    /**
     * The 48×48 cell image and its Graphics are created once per instance and reused.
     */
    Image cellImage = Image.createImage(48, 48);
    Graphics cellGraphics = cellImage.getGraphics();

    /**
     * 1444 is 38 × 38, the same side as ballSize's starting value.
     */
    static int[] cellMask = new int[1444];
    /**
     * Twenty values that fall from 16 to 0 and never rise.
     */
    int[] cornerTrim = { 16, 13, 10, 9, 7, 6, 5, 4, 4, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0 };
    int bounceX;
    int bounceY;
    static SoundPlayer engine = new SoundPlayer();
    static SoundData sound = new SoundData();
    int actionKind = 0;
    int actionIndex = 0;
    /**
     * The fifteen colours mirror around the eighth entry, so the sequence reads the same in both
     * directions.
     */
    int[] gradientColors = { 805363967, 1342234879, 1879105791, -2147426049, -1878990593, -1610555137,
            -1342119681, -1073684225, -1342119681, -1610555137, -1878990593, -2147426049, 1879105791,
            1342234879, 805363967 };
    String messageText = "";
    /**
     * Eleven offsets that fall from 5 to 0 and rise back to 5.
     */
    int[] waveOffsets = { 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5 };

    public byte[] recordBuffer = new byte[128];
    public RecordStore recordStore = null;
    char[] charBuffer;
    public static int gameMode = 0;
    public static int alternateCode = 1;
    public boolean aimDown = false;
    public boolean aimRight = false;
    public boolean keyUp = false;
    public boolean keyDown = false;
    public boolean keyFire = false;
    public boolean keyBack = false;
    public boolean keyAction = false;
    public boolean keyBackPressed = false;
    public boolean keyClear = false;
    public static boolean confirmMode = false;
    public static boolean hasAltItem = false;
    public static boolean buyOnMenu = false;
    public static boolean buyOnExit = false;
    public static long lastSaveTime = 0L;
    public static boolean purchaseDone = false;
    public static String buyUrl;
    public static String buyLabel;
    static byte[] babbleData;
    static byte fileFlag = 0;
    protected static DataInputStream babbleStream;
    /**
     * Listed in the same order as languageNames, so one index selects both a display name and its
     * locale tag.
     */
    public static final String[] languageCodes = { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" };

    /**
     * Passing false keeps the normal key-event callbacks working. Full-screen mode gives drawing
     * the whole display, not just the area left beside the soft-key labels.
     */
    public MainCanvas() {
        super(false);
        setFullScreenMode(true);
    }

    protected final void showNotify() {
        // first show only arms the splash timer
        if (!gameLoaded) {
            gameLoaded = true;
            splashDeadline = System.currentTimeMillis() + 2000L;
            return;
        }
        // boardHeight takes boardSize before it is normalized, except when boardSize is already
        // 18. With boardSize 7, boardHeight becomes 7 and boardSize becomes 18; on the next call
        // boardSize is 18, so boardHeight stays 7.
        if (boardSize != 18) {
            boardHeight = boardSize;
        }

        // The outer test keeps 0, 11, 36 and 40 as they are. Only values outside that set reach
        // the inner test, which maps 2 and 4 to 4 and everything else to 18.
        if (boardSize != 40 && boardSize != 0 && boardSize != 11 && boardSize != 36) {
            if (boardSize == 2 || boardSize == 4) {
                boardSize = 4;
            } else {
                boardSize = 18;
            }
        }
        // startTime is stamped only once, by the first call that reaches this line after the
        // splash call; later calls keep it.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
    }

    public final void start() {
        // paused is set before the record-store sync runs, with alternateCode as the argument.
        paused = true;
        syncRecordStore(alternateCode);
    }

    protected final void hideNotify() {
        // On every hide, pauseRequested copies finished. Unlike showNotify there is no first-call
        // branch, so a hide before any show still normalizes boardSize and can set startTime.
        pauseRequested = finished;

        if (boardSize != 18) {
            boardHeight = boardSize;
        }

        if (boardSize != 40 && boardSize != 0 && boardSize != 11 && boardSize != 36) {
            if (boardSize == 2 || boardSize == 4) {
                boardSize = 4;
            } else {
                boardSize = 18;
            }
        }
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
    }

    public final void paint(Graphics g) {
        // All drawing goes through renderScene with the Graphics the platform supplies.
        renderScene(g);
    }

    public final void waitFrame() {
        // repaint only queues a paint request; paint runs later on the UI thread, not inside this
        // call.
        repaint();
        try {
            // Sleeping 40 ms caps a loop that calls this once per frame at about 25 frames per
            // second. The yield gives other threads a turn, and any exception, including an
            // interrupt, is ignored so the loop keeps going.
            Thread.sleep(40L);
            Thread.yield();
        } catch (Exception e) {

        }
    }
}

/*
 * Runs the play screen of a canvas game, with nearly all state held in static fields that every
 * instance shares. drawSprites spawns, draws and moves free-flying sprites whose positions are
 * 16.16 fixed point. resetState clears progress for a new game, and setupLevel loads a level file
 * and derives path positions for cells, events and queued entries before starting the level.
 * startRound begins a round only when its guards allow. Paths are interleaved x,y pairs per track,
 * and a position on a path is a 16.16 value: its integer part picks a segment and its fraction
 * interpolates within it. initTables must run before drawing or any path work, because it fills
 * the tables those steps read.
 */
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A single static game state serves the screen, so a second instance would share and overwrite it.
 */
public final class GameScreen extends GameCanvas implements Scene {

    static String message = "";
    public int selectedIndex = 0;
    public static int boardSize = 11;
    public static boolean gameLoaded = false;
    public static boolean paused = false;
    public static boolean finished = false;
    private static int fieldSize = 70;
    private static Vector menuItems = null;
    public static long startTime = 0;
    public static int cursorRow = 4;
    public static int activeSlot2 = 0;
    public static int maxRows = 4;
    public static int selectedItem = -1;
    private static long flashCountdown = 0;
    private static boolean flagged = false;
    private static int bannerTimer = 0;
    private static int bannerOffset = 0;
    private static int flashCount = 0;
    static int inputConsumed = 0;
    /**
     * Indexed by whole degrees, 0 to 359. initTables fills both tables, and drawSprites multiplies
     * an entry by speed and adds it straight onto a 16.16 position.
     */
    static short[] sinTable = new short[360];
    static short[] cosTable = new short[360];
    /**
     * initTables fills this from run-length pairs, so the runs must total no more than 1002
     * entries.
     */
    static byte[] angleTable = new byte[1002];
    static boolean comboActive = false;
    static int[] occupancy = new int[1515];
    static int[] colorTable = new int[24];
    static int[] popupActive = new int[8];
    static int gridHeight = 10;
    static int lastDir = -1;
    static int dirSign = 1;
    static int activeSlot = 0;
    static int animPhase = 0;
    static int enemyX = 0;
    static long cooldown = 0;
    /**
     * One flag per round type. startRound sets a type's flag so that each type up to 8 starts at
     * most once, and only resetState clears the flags.
     */
    static int[] cooldowns = new int[12];
    static int bodyHeight = 0;
    /**
     * True until the first drawSprites pass, so the first spawn of drifting sprites uses the fixed
     * start positions instead of random ones.
     */
    static boolean firstFrame = true;
    /**
     * Per-sprite x position in 16.16. rowsB holds y, rowsC the heading in degrees, rowsD the speed
     * and rowsF the animation step.
     */
    static int[] rowsA = new int[((GameScreen) null).tileSize];
    static int[] rowsB = new int[((GameScreen) null).tileSize];
    static int[] rowsC = new int[((GameScreen) null).tileSize];
    static int[] rowsD = new int[((GameScreen) null).tileSize];
    /**
     * Per-sprite behaviour: 0 drifts in from a random angle and 1 to 3 take the entering branch.
     * That branch picks a new side at every spawn, so the initial 1 only selects the branch.
     */
    static int[] defaultPattern = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Per-sprite life state: 0 needs a spawn, 1 has spawned but has not yet been on screen, 2 has
     * been seen. A seen sprite that leaves the screen drops back to 0 and respawns.
     */
    static int[] levelItems = new int[((GameScreen) null).tileSize];
    static int[] rowsF = new int[((GameScreen) null).tileSize];
    /**
     * Four slots per event, in order: the track and point nearest the event's start, then the
     * track and point nearest its end.
     */
    static int[] hitSlots = new int[32];
    static int hitCount = 0;
    /**
     * Events as groups of four ints, where the first is the event code and the next two are its x
     * and y.
     */
    static int[] eventCodes = new int[65];
    static int eventCount = 0;
    /**
     * x,y offsets of the start and end of an event 37 (first four values) and of an event 36 (last
     * four values).
     */
    int[] cornerOffsets = {0, 3, 17, 3, 3, 0, 3, 17};
    /**
     * Queued entries of five ints: code, track, box x, box y, and the 16.16 path position that
     * setupLevel finds for the box.
     */
    static int[] queueY = new int[65];
    static int queueTail = 0;
    static int jumpHeight = 2;
    static int levelIndex = 0;
    static int animSpeed = 0;
    static int worldIndex = 0;
    static int savedTimer = 0;
    static int frameCounter = 0;
    static int[] clearPending = {0, 0};
    static int bonusCount = 0;
    static int bonusFlag2 = 0;
    static int bonusTimer = 0;
    static int[] counts = new int[5];
    static int[] levelBonus = new int[5];
    static int bannerState = 0;
    static boolean loaded = false;
    public static int[] languageOffsets = new int[Scene.languages.length];
    static int[] itemFlags = new int[Scene.levelFiles.length];
    private static Image backImage2;
    private static Image[] bioCellImages = new Image[4];
    private static Image[] fontImages = new Image[3];
    /**
     * Per-track 16.16 path position of each cell. setupLevel spaces the cells horizonY apart.
     */
    public static int[][] columns = new int[2][((GameScreen) null).fieldSize];
    /**
     * Per-track path as interleaved x,y pairs. pathLengths counts the ints in use.
     */
    static int[][] pathPoints = new int[2][512];
    static int[] pathLengths = {0, 0};
    /**
     * Per-track segment records that joinSegments reads as type, x, y, starting at a given index.
     */
    static int[][] spriteData = new int[2][512];
    /**
     * 16.16 path positions where each track first enters the screen (rowBaseX) and then leaves it
     * again (endPos).
     */
    static int[] rowBaseX = new int[2];
    static int[] endPos = new int[2];
    static int[] hitboxW = {8, 8};
    static int[] bonusValue = {8, 8};
    static int[] bonusPrev = {8, 8};
    static int[] rowSpeedScale = {1, 1};
    static int[] offsetB = {0, 0};
    static int[] aimX = {0, 0};
    static int maxEnergy = 0;
    static int[] ammoB = {0, 0};
    static long[] bonusTimers = {0, 0};
    static int[] flags2 = {0, 0};
    static int bonusCount2 = 1;
    /**
     * Scratch outputs written by joinSegments and by the path walks in setupLevel.
     */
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
    static int[][] cellX = new int[2][((GameScreen) null).fieldSize];
    static int[][] cellY = new int[2][((GameScreen) null).fieldSize];
    static int[][] layerP = new int[2][((GameScreen) null).fieldSize];
    static int[][] layerQ = new int[2][((GameScreen) null).fieldSize];
    static int[][] cellTimers = new int[2][((GameScreen) null).fieldSize];
    static int[][] angleSeed = new int[2][((GameScreen) null).fieldSize];
    static int[][] layerT = new int[2][((GameScreen) null).fieldSize];
    static int[] channelVolumes = {0, 0, 0, 0};
    static int[] channelPitches = {0, 0, 0, 0};
    static long lastFrameTime = 0;
    /**
     * Spacing between cells along a path in 16.16. setupLevel sets 114688, which is 1.75 segments.
     */
    static int horizonY;
    /**
     * A 38 by 38 mask: -1 inside and 0 in the trimmed corners.
     */
    static int[] cellMask = new int[1444];
    /**
     * Per-row count of pixels cleared from each side, for each corner of cellMask.
     */
    int[] cornerTrim = {16, 13, 10, 9, 7, 6, 5, 4, 4, 3, 2, 2, 2, 1, 1, 1, 0, 0,
        0, 0};

    // Sprite positions are kept in 16.16 fixed point.
    private static void drawSprites(Graphics graphics, int count) {
        int angle = 0;

        int frame;
        // Each sprite is spawned if its life state is 0, then drawn, then moved by its heading and
        // speed. Its life state decides when it respawns.
        for (int index = 0; index < count; ++index) {
            switch (defaultPattern[index]) {
                case 0: {
                    if (levelItems[index] == 0) {
                        // The spawn point lies on a ring around a fixed point, and the heading
                        // points back across it, turned by up to 45 degrees either way.
                        int startAngle = randomInt(356);
                        if (firstFrame) {
                            // Multiplying and dividing by the same screen size leaves the start
                            // coordinate unchanged before it is shifted into 16.16.
                            rowsA[index] = Scene.spriteStartX[index] * 176 / 176 << 16;
                            rowsB[index] = Scene.spriteStartY[index] * 208 / 208 << 16;
                        } else {
                            // 5767168 is 88 in 16.16, so both axes start from 88 and are then
                            // pushed out along the random angle.
                            rowsA[index] = 5767168 + (cosTable[startAngle] * 176 << 4);
                            rowsB[index] = 5767168 + (sinTable[startAngle] * 176 << 4);
                        }

                        // Example: startAngle 300 gives 480, then 480 - 45 + 30 = 465, which the
                        // wrap below turns into 105.
                        rowsC[index] = startAngle + 180;
                        rowsC[index] = rowsC[index] - 45 + randomInt(90);
                        if (rowsC[index] >= 360) {
                            rowsC[index] -= 360;
                        }

                        if (rowsC[index] < 0) {
                            rowsC[index] += 360;
                        }

                        // Board size 2 gives a lower base speed and a narrower random range than
                        // other board sizes.
                        if (boardSize == 2) {
                            rowsD[index] = 4 + randomInt(6);
                        } else {
                            rowsD[index] = 6 + randomInt(8);
                        }

                        levelItems[index] = 1;
                        // The mask keeps the frame within 0 to 3. Multiplied by 4 below, it
                        // selects a cellFrames record.
                        rowsF[index] = randomInt(4) & 3;
                    }

                    // Each cellFrames record holds four ints: source x and y offsets into the
                    // image, then clip width and height.
                    frame = rowsF[index] << 2;
                    graphics.setClip(rowsA[index] >> 16, rowsB[index] >> 16, Scene.cellFrames[frame + 2], Scene.cellFrames[frame + 3]);
                    graphics.drawImage(bioCellImages[3], (rowsA[index] >> 16) - Scene.cellFrames[frame], (rowsB[index] >> 16) - Scene.cellFrames[frame + 1], 0);
                    // Headings were wrapped into 0 to 359 at spawn, and wrapping again keeps the
                    // table lookup below in range.
                    angle = rowsC[index];
                    if (angle >= 360) {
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
                    if (levelItems[index] == 0) {
                        // Entering sprites start below the bottom edge, at y 208 or more, and take
                        // their side from the frame counter, not at random.
                        int offset = randomInt(132);
                        rowsB[index] = 208 + randomInt(60) << 16;
                        // frameCounter & 3 gives 0 to 3, so the values 1, 2, 3, 4 map to sides 1,
                        // 2, 3, 1. Bottom entry therefore comes up for two of the four counter
                        // values.
                        defaultPattern[index] = (frameCounter & 3) + 1;
                        if (defaultPattern[index] == 4) {
                            defaultPattern[index] = 1;
                        }

                        if (defaultPattern[index] == 1) {
                            rowsA[index] = 44 + offset << 16;
                            rowsC[index] = 270;
                        } else if (defaultPattern[index] == 2) {
                            int startX = randomInt(176) - 176;
                            rowsA[index] = startX << 16;
                            rowsC[index] = 315;
                        } else {
                            int startX = randomInt(176) + 176;
                            rowsA[index] = startX << 16;
                            rowsC[index] = 225;
                        }

                        if (rowsC[index] >= 360) {
                            rowsC[index] -= 360;
                        }

                        // Entering sprites start at speed 24, and the code below slows them down.
                        rowsD[index] = 24;
                        levelItems[index] = 1;
                        rowsF[index] = 0;
                    }

                    // entryFrameSequence picks the frame. Each frame record is six ints: source x,
                    // source y, clip width, clip height, then the clip x and y offset from the
                    // sprite position.
                    frame = Scene.entryFrameSequence[rowsF[index]] * 6;
                    if (defaultPattern[index] == 1) {
                        graphics.setClip((rowsA[index] >> 16) + Scene.bottomEntryFrames[frame + 4], (rowsB[index] >> 16) + Scene.bottomEntryFrames[frame + 5], Scene.bottomEntryFrames[frame + 2], Scene.bottomEntryFrames[frame + 3]);
                        graphics.drawImage(bioCellImages[0], (rowsA[index] >> 16) - Scene.bottomEntryFrames[frame] + Scene.bottomEntryFrames[frame + 4], (rowsB[index] >> 16) - Scene.bottomEntryFrames[frame + 1] + Scene.bottomEntryFrames[frame + 5], 0);
                    } else if (defaultPattern[index] == 2) {
                        graphics.setClip((rowsA[index] >> 16) + Scene.leftEntryFrames[frame + 4], (rowsB[index] >> 16) + Scene.leftEntryFrames[frame + 5], Scene.leftEntryFrames[frame + 2], Scene.leftEntryFrames[frame + 3]);
                        graphics.drawImage(bioCellImages[1], (rowsA[index] >> 16) - Scene.leftEntryFrames[frame] + Scene.leftEntryFrames[frame + 4], (rowsB[index] >> 16) - Scene.leftEntryFrames[frame + 1] + Scene.leftEntryFrames[frame + 5], 0);
                    } else {
                        graphics.setClip((rowsA[index] >> 16) + Scene.rightEntryFrames[frame + 4], (rowsB[index] >> 16) + Scene.rightEntryFrames[frame + 5], Scene.rightEntryFrames[frame + 2], Scene.rightEntryFrames[frame + 3]);
                        graphics.drawImage(bioCellImages[2], (rowsA[index] >> 16) - Scene.rightEntryFrames[frame] + Scene.rightEntryFrames[frame + 4], (rowsB[index] >> 16) - Scene.rightEntryFrames[frame + 1] + Scene.rightEntryFrames[frame + 5], 0);
                    }

                    // The animation loops, and reaching step 7 resets the speed to 24, which gives
                    // a repeated burst of speed.
                    ++rowsF[index];
                    if (rowsF[index] >= Scene.entryFrameSequence.length) {
                        rowsF[index] = 0;
                    }

                    if (rowsF[index] == 7) {
                        rowsD[index] = 24;
                    }

                    // Speed drops by one on every odd frame counter, down to a floor of 4.
                    if (rowsD[index] > 4 && (frameCounter & 1) == 1) {
                        --rowsD[index];
                    }

                    angle = rowsC[index];
                    break;
                }

                default:
                    break;
            }

            // Movement adds the table value times speed directly onto the 16.16 position, and the
            // integer parts below give the pixel position.
            rowsA[index] += cosTable[angle] * rowsD[index];
            rowsB[index] += sinTable[angle] * rowsD[index];
            int x = rowsA[index] >> 16;
            int y = rowsB[index] >> 16;
            // Off screen, only a sprite that has already been seen (state 2) is recycled, so a
            // sprite spawned outside still gets to fly in. On screen, state 1 becomes 2.
            if (x < -30 || x > 176 || y < -30 || y > 208) {
                if (levelItems[index] == 2) {
                    levelItems[index] = 0;
                }
            } else if (levelItems[index] == 1) {
                levelItems[index] = 2;
            }
        }

        // Restores the full 176 by 208 clip that the per-sprite clips narrowed.
        graphics.setClip(0, 0, 176, 208);
        firstFrame = false;
    }

    /**
     * Returns progress to the first level of world 0 and clears collected items, counts, level
     * bonuses and the once-per-game round flags. Per-level state is left to setupLevel.
     */
    private static void resetState() {

        jumpHeight = 2;
        worldIndex = 0;
        savedTimer = 0;
        // Must come after worldIndex and savedTimer are reset, because the table is indexed by
        // them.
        levelIndex = Scene.levelTable[worldIndex][savedTimer];
        backImage2 = null;

        animSpeed = 0;
        loaded = false;

        int i;
        for (i = 0; i < itemFlags.length; ++i) {
            itemFlags[i] = 0;
        }

        for (i = 0; i < counts.length; ++i) {
            counts[i] = 0;
            levelBonus[i] = 0;
        }

        for (i = 0; i < cooldowns.length; ++i) {
            cooldowns[i] = 0;
        }
    }

    /**
     * Returns true only if no round is active and no cooldown is running. A type up to 8 also
     * needs a non-zero dirSign and must not have run before in this game.
     */
    public static boolean startRound(int type, int slot, int row) {
        if (dirSign == 0 && type <= 8) {
            return false;
        } else if (cooldown > 0) {
            return false;
        } else if (activeSlot > 0) {
            return false;
        } else {
            if (type <= 8) {
                if (cooldowns[type] != 0) {
                    return false;
                }

                // Marks the type as used. Only resetState clears the flag, so such a round starts
                // at most once per game.
                cooldowns[type] = 1;
            }

            // A non-zero type here blocks further starts until activeSlot is cleared.
            activeSlot = type;
            inputConsumed = 1;
            gridHeight = 0;
            lastDir = -1;
            bodyHeight = row;
            enemyX = 0;
            animPhase = 0;
            bannerTimer = 1;
            bannerOffset = Scene.bannerOffsets[1];
            menuItems = null;
            // startTime keeps the time of the level's first round only, and setupLevel sets it
            // back to 0.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }

            return true;
        }
    }

    /**
     * Loads the current level file and rebuilds the per-level state: track cells, event and queue
     * lookups on the paths, screen entry and exit positions, and cell spacing. It then starts the
     * level.
     */
    private void setupLevel() {
        startTime = 0L;
        flashCountdown = 0L;
        // levelIndex and animSpeed select the file, and the leading slash loads it from the root
        // of the application resources.
        loadLevel("/" + Scene.levelFiles[levelIndex][animSpeed]);
        rowSpeedScale[0] = 1;
        rowSpeedScale[1] = 1;
        hitboxW[0] = fieldSize;
        hitboxW[1] = fieldSize;
        clearPending[0] = 0;
        clearPending[1] = 0;
        flashCount = 0;
        flagged = false;
        horizonY = 114688;
        offsetB[0] = 0;
        offsetB[1] = 0;
        activeSlot2 = 0;
        selectedItem = -1;
        comboActive = false;
        bonusCount = 0;
        bonusFlag2 = 0;
        bonusTimer = 0;
        for (int i = 0; i < channelVolumes.length; i++) {
            channelPitches[i] = 0;
        }
        lastFrameTime = 0L;
        for (int i = 0; i < occupancy.length; i++) {
            occupancy[i] = 0;
        }
        for (int i = 0; i < colorTable.length; i++) {
            colorTable[i] = 0;
        }
        for (int i = 0; i < popupActive.length; i++) {
            popupActive[i] = 0;
        }
        bannerState = 0;
        pathLengths[0] = 0;
        pathLengths[1] = 0;
        eventCount = 0;
        queueTail = 0;
        // Each cell starts parked at -30,-30 with a random angle seed and a random layerT value.
        // hitboxW, set above, bounds the loop.
        for (int track = 0; track < bonusCount2; track++) {
            ammoB[track] = 0;
            bonusTimers[track] = 0L;
            flags2[track] = 0;
            for (int cell = 0; cell < hitboxW[track]; cell++) {
                layerP[track][cell] = 0;
                cellX[track][cell] = -30;
                cellY[track][cell] = -30;
                layerQ[track][cell] = 0;
                cellTimers[track][cell] = 0;
                angleSeed[track][cell] = randomInt(4095);
                layerT[track][cell] = randomInt(127) + 128;
            }
            Track.reset(track);
        }
        hitCount = 0;
        // For events 36 and 37, store the nearest path point to each of their two ends.
        for (int event = 0; event < eventCount; event += 4) {
            // Event 37 uses the first four cornerOffsets and event 36 the last four. Example:
            // event 37 at (100, 50) has its ends at (100, 53) and (117, 53).
            if (eventCodes[event] == 37 || eventCodes[event] == 36) {
                int offset = 0;
                if (eventCodes[event] == 36) {
                    offset = 4;
                }
                int startX = eventCodes[event + 1] + cornerOffsets[offset + 0];
                int startY = eventCodes[event + 2] + cornerOffsets[offset + 1];
                int endX = eventCodes[event + 1] + cornerOffsets[offset + 2];
                int endY = eventCodes[event + 2] + cornerOffsets[offset + 3];
                // 1000000 acts as a no-match value. Points at distance 0 are skipped, and if no
                // point is nearer, the slots keep their earlier contents.
                int bestStart = 1000000;
                for (int track = 0; track < bonusCount2; track++) {
                    for (int point = 0; point < pathLengths[track]; point += 2) {
                        int dist;
                        if ((dist = distance(startX, startY, pathPoints[track][point], pathPoints[track][point + 1])) != 0 && dist < bestStart) {
                            bestStart = dist;
                            hitSlots[hitCount] = track;
                            hitSlots[hitCount + 1] = point;
                        }
                    }
                }
                int bestEnd = 1000000;
                for (int track = 0; track < bonusCount2; track++) {
                    for (int point = 0; point < pathLengths[track]; point += 2) {
                        int dist;
                        if ((dist = distance(endX, endY, pathPoints[track][point], pathPoints[track][point + 1])) != 0 && dist < bestEnd) {
                            bestEnd = dist;
                            hitSlots[hitCount + 2] = track;
                            hitSlots[hitCount + 3] = point;
                        }
                    }
                }
            }
            // hitCount advances for every event, not just 36 and 37, so slot groups stay in step
            // with event order. hitSlots has room for eight groups.
            hitCount += 4;
        }
        // Walk each queued path in 1/16 node steps until the point lies inside the entry's box.
        int queuePos = 0;
        int queueFound = 0;
        for (int entry = 0; entry < queueTail; entry += 5) {
            int node;
            // queuePos is 16.16: its integer part doubled indexes the x,y pair, and each step of
            // 4096 moves a sixteenth of a segment. Example: 0x18000 gives index 2 and a fraction
            // of one half, the midpoint between the second and third points. The walk ends at the
            // array's last full segment.
            for (; queueFound == 0 && (node = queuePos >> 16 << 1) <= pathPoints[queueY[entry + 1]].length - 4; queuePos += 4096) {
                mapX = pathPoints[queueY[entry + 1]][node];
                mapY = pathPoints[queueY[entry + 1]][node + 1];
                int fraction = queuePos & 0xffff;
                mapX += (pathPoints[queueY[entry + 1]][node + 2] - mapX) * fraction >> 16;
                mapY += (pathPoints[queueY[entry + 1]][node + 3] - mapY) * fraction >> 16;
                int top = 0;
                int bottom = 13;
                // Code 35 boxes extend 13 pixels above the entry's y instead of below it.
                if (queueY[entry] == 35) {
                    top = -13;
                    bottom = 0;
                }
                // x must lie strictly inside the 13-pixel span, while the y range includes its
                // lower bound.
                if (mapX > queueY[entry + 2] + 0 && mapX < queueY[entry + 2] + 13 && mapY >= queueY[entry + 3] + top && mapY < queueY[entry + 3] + bottom) {
                    queueY[entry + 4] = queuePos;
                    queueFound = 1;
                }
            }
            // Reset so that the next entry starts its own walk from the start of the path.
            queueFound = 0;
            queuePos = 0;
        }
        // Find where each path enters and then leaves the screen.
        for (int track = 0; track < bonusCount2; track++) {
            // Uses the same 16.16 stepping as above. The loop ends only after the path has been
            // seen inside the 176 by 208 area and then outside it.
            int pos = 0;
            int state = 0;
            while (state < 2) {
                int node = pos >> 16 << 1;
                mapX = pathPoints[track][node];
                mapY = pathPoints[track][node + 1];
                int fraction = pos & 0xffff;
                mapX += (pathPoints[track][node + 2] - mapX) * fraction >> 16;
                mapY += (pathPoints[track][node + 3] - mapY) * fraction >> 16;
                // The edges count as inside, so a point exactly at x 176 has entered but has not
                // left.
                if (state == 0 && mapX >= 0 && mapX <= 176 && mapY >= 0 && mapY <= 208) {
                    rowBaseX[track] = pos;
                    state = 1;
                } else if (state == 1 && (mapX < 0 || mapX > 176 || mapY < 0 || mapY > 208)) {
                    endPos[track] = pos;
                    state = 2;
                }
                pos += 4096;
            }
        }
        for (int track = 0; track < bonusCount2; track++) {
            int spacing = 0;
            for (int cell = 0; cell < hitboxW[track]; cell++) {
                // Cells are laid backwards along the path from the entry point, moved forward by
                // aimX spacings. Example: entry 0x30000, aimX 0 and spacing 1.75 place cells at 3,
                // 1.25 and -0.5 segments.
                columns[track][cell] = rowBaseX[track] + aimX[track] * horizonY - spacing;
                spacing += horizonY;
            }
        }
        cursorRow = 2000000;
        maxRows = 0;
        maxEnergy = 0;
        // Track.prepare runs only for the tracks in use, and a bonusCount2 of 2 enables the second
        // track.
        Track.prepare(0);
        if (bonusCount2 == 2) {
            Track.prepare(1);
        }
        // Copies the current bonus values into bonusPrev so that both start equal.
        bonusPrev[0] = bonusValue[0];
        bonusPrev[1] = bonusValue[1];
        // Cleared before tryAction and startRound, because startRound refuses while a round is
        // active.
        activeSlot = 0;
        tryAction(0);
        // Round type 1 starts automatically only on the first level of world 0, and only if it has
        // not run in this game.
        if (cooldowns[1] == 0 && worldIndex == 0 && savedTimer == 0) {
            startRound(1, cellX[0][0], 30);
        }
        startBanner(4, 3000L, 3);
    }

    // Picks the pair of nearest ends of two segments and stores the joining points.
    public final void joinSegments(int track, int first, int second) {
        // Each segment record is type, x, y. segmentOffsets for that type gives one end at
        // [0],[1], a third point at [2],[3] and the other end at [4],[5].
        int firstType = spriteData[track][first];
        int secondType = spriteData[track][second];
        int startToStart = distance(spriteData[track][first + 1] + Scene.segmentOffsets[firstType][0], spriteData[track][first + 2] + Scene.segmentOffsets[firstType][1], spriteData[track][second + 1] + Scene.segmentOffsets[secondType][0],
                spriteData[track][second + 2] + Scene.segmentOffsets[secondType][1]);
        int endToEnd = distance(spriteData[track][first + 1] + Scene.segmentOffsets[firstType][4], spriteData[track][first + 2] + Scene.segmentOffsets[firstType][5], spriteData[track][second + 1] + Scene.segmentOffsets[secondType][4],
                spriteData[track][second + 2] + Scene.segmentOffsets[secondType][5]);
        int startToEnd = distance(spriteData[track][first + 1] + Scene.segmentOffsets[firstType][0], spriteData[track][first + 2] + Scene.segmentOffsets[firstType][1], spriteData[track][second + 1] + Scene.segmentOffsets[secondType][4],
                spriteData[track][second + 2] + Scene.segmentOffsets[secondType][5]);
        int endToStart = distance(spriteData[track][first + 1] + Scene.segmentOffsets[firstType][4], spriteData[track][first + 2] + Scene.segmentOffsets[firstType][5], spriteData[track][second + 1] + Scene.segmentOffsets[secondType][0],
                spriteData[track][second + 2] + Scene.segmentOffsets[secondType][1]);
        // The strictly smallest of the four distances picks the nearest pair of ends. Any tie
        // falls through to the last branch, which treats end [4] of the first and end [0] of the
        // second as nearest.
        if (startToStart < endToEnd && startToStart < startToEnd && startToStart < endToStart) {
            // In every branch mapX,mapY is the far end of the first segment, edgeX1,edgeY1 its
            // near end, and edgeX2,edgeY2 the far end of the second.
            mapX = spriteData[track][first + 1] + Scene.segmentOffsets[firstType][4];
            mapY = spriteData[track][first + 2] + Scene.segmentOffsets[firstType][5];
            edgeX1 = spriteData[track][first + 1] + Scene.segmentOffsets[firstType][0];
            edgeY1 = spriteData[track][first + 2] + Scene.segmentOffsets[firstType][1];
            edgeX2 = spriteData[track][second + 1] + Scene.segmentOffsets[secondType][4];
            edgeY2 = spriteData[track][second + 2] + Scene.segmentOffsets[secondType][5];
        } else if (endToEnd < startToStart && endToEnd < startToEnd && endToEnd < endToStart) {
            mapX = spriteData[track][first + 1] + Scene.segmentOffsets[firstType][0];
            mapY = spriteData[track][first + 2] + Scene.segmentOffsets[firstType][1];
            edgeX1 = spriteData[track][first + 1] + Scene.segmentOffsets[firstType][4];
            edgeY1 = spriteData[track][first + 2] + Scene.segmentOffsets[firstType][5];
            edgeX2 = spriteData[track][second + 1] + Scene.segmentOffsets[secondType][0];
            edgeY2 = spriteData[track][second + 2] + Scene.segmentOffsets[secondType][1];
        } else if (startToEnd < startToStart && startToEnd < endToEnd && startToEnd < endToStart) {
            mapX = spriteData[track][first + 1] + Scene.segmentOffsets[firstType][4];
            mapY = spriteData[track][first + 2] + Scene.segmentOffsets[firstType][5];
            edgeX1 = spriteData[track][first + 1] + Scene.segmentOffsets[firstType][0];
            edgeY1 = spriteData[track][first + 2] + Scene.segmentOffsets[firstType][1];
            edgeX2 = spriteData[track][second + 1] + Scene.segmentOffsets[secondType][0];
            edgeY2 = spriteData[track][second + 2] + Scene.segmentOffsets[secondType][1];
        } else {
            mapX = spriteData[track][first + 1] + Scene.segmentOffsets[firstType][0];
            mapY = spriteData[track][first + 2] + Scene.segmentOffsets[firstType][1];
            edgeX1 = spriteData[track][first + 1] + Scene.segmentOffsets[firstType][4];
            edgeY1 = spriteData[track][first + 2] + Scene.segmentOffsets[firstType][5];
            edgeX2 = spriteData[track][second + 1] + Scene.segmentOffsets[secondType][4];
            edgeY2 = spriteData[track][second + 2] + Scene.segmentOffsets[secondType][5];
        }
        // The third points are stored whichever pair of ends was nearest.
        cornerX = spriteData[track][first + 1] + Scene.segmentOffsets[firstType][2];
        cornerY = spriteData[track][first + 2] + Scene.segmentOffsets[firstType][3];
        cornerX2 = spriteData[track][second + 1] + Scene.segmentOffsets[secondType][2];
        cornerY2 = spriteData[track][second + 2] + Scene.segmentOffsets[secondType][3];
    }

    /**
     * Loads each named image except index 1 from the resource root, adding a .png suffix, into
     * fontImages at the same index.
     */
    private static void loadImages() {
        try {
            for (int i = 0; i < Scene.imageNames.length; ++i) {
                if (i != 1) {
                    fontImages[i] = Image.createImage("/" + Scene.imageNames[i] + ".png");
                }

            }
        } catch (IOException e) {
            // An IOException ends the loop at the failing image, leaving that entry and all later
            // ones without an image.
            ;
        }
    }

    /**
     * Fills the lookup tables before play: sine and cosine by degree, the expanded angle table,
     * per-language offsets, the rounded cell mask and, when asked, the copy of the layout points.
     */
    private void initTables(boolean scale) {
        // Build the full-circle tables by mirroring the quarter-wave table.
        int i;
        // Each pass writes one angle in all four quadrants, reading quarterWave from 0 to 90, so
        // that table needs 91 entries. Example: i 10 sets cos at 10, 100, 190 and 280 from entries
        // 10, 80, 10 and 80 with signs +, -, -, +.
        for (i = 0; i < 90; ++i) {
            cosTable[i] = Scene.quarterWave[i];
            cosTable[i + 270] = Scene.quarterWave[90 - i];
            cosTable[i + 180] = (short) (-Scene.quarterWave[i]);
            cosTable[i + 90] = (short) (-Scene.quarterWave[90 - i]);
            sinTable[i] = Scene.quarterWave[90 - i];
            sinTable[i + 90] = Scene.quarterWave[i];
            sinTable[i + 180] = (short) (-Scene.quarterWave[90 - i]);
            sinTable[i + 270] = (short) (-Scene.quarterWave[i]);
        }

        // Expand the run-length encoded (count, value) pairs.
        int pos = 0;

        // Example: the pair (3, 7) writes 7 into the next three entries.
        for (i = 0; i < Scene.angleRuns.length; i += 2) {
            for (int j = 0; j < Scene.angleRuns[i]; ++j) {
                angleTable[pos] = Scene.angleRuns[i + 1];
                ++pos;
            }
        }

        for (i = 0; i < languageOffsets.length; ++i) {
            // Offsets rise by 20 << 8 = 5120 from 40960, so index 1 gives 46080.
            languageOffsets[i] = (i * 20 << 8) + 40960;
        }

        for (i = 0; i < cellMask.length; ++i) {
            // -1 sets every bit, marking the pixel as kept.
            cellMask[i] = -1;
        }

        // Clear the rounded corners of the 38x38 mask.
        for (int row = 0; row < cornerTrim.length; ++row) {
            // Each row clears the same count from both sides of the top row and of its mirrored
            // bottom row, so all four corners match. Row 0 clears 16 pixels per corner, and rows
            // 16 to 19 clear none.
            for (int col = 0; col < cornerTrim[row]; ++col) {
                cellMask[row * 38 + col] = 0;
                cellMask[row * 38 + 37 - col] = 0;
                cellMask[(37 - row) * 38 + col] = 0;
                cellMask[(37 - row) * 38 + 37 - col] = 0;
            }
        }

        if (scale) {
            // The copy receives the layout points after the same-size scaling, which leaves their
            // values unchanged.
            for (i = 0; i < Scene.layoutPoints.length; i += 2) {
                Scene.layoutPoints[i] = Scene.layoutPoints[i] * 176 / 176;
                Scene.layoutPoints[i + 1] = Scene.layoutPoints[i + 1] * 208 / 208;
                Scene.layoutPointsCopy[i] = Scene.layoutPoints[i];
                Scene.layoutPointsCopy[i + 1] = Scene.layoutPoints[i + 1];
            }
        }

    }
}

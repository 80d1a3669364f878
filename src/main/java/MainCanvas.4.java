/*
 * Runs one or two chains of coloured tiles that move along a polyline path, and finds runs of
 * matching colours in them. loadLevel reads per-chain counts and speeds from a resource and sets
 * bonusCount2, which bounds every per-chain loop. scrollRows moves each tile's 16.16 path
 * position, adds a tile at the back or shifts all slot arrays when the front passes the end, and
 * turns positions into screen cellX/cellY. findMatches then uses those screen coordinates to pick
 * on-screen runs, mark them in cellTimers and clearPending, and call awardMatch. All state is
 * static arrays indexed by chain (0 or 1) and slot (0 to fieldSize-1), so every layer must be
 * shifted together.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Scene {

    static String message = "";

    public int selectedIndex = 0;
    /**
     * Index 0 is empty; indices 1 to 5 hold the same softkey label in five languages, and
     * exitLabels follows the same order.
     */
    final String[] selectLabels = {"", "SELECT", "S\u00c9LECT.", "AUSW.", "SELEZ.", "SELEC."};
    final String[] exitLabels = {"", "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR"};
    static Track display;
    public static boolean pauseRequested = false;
    public static int inputLock = 0;
    public static char[] chars = new char[6];
    /**
     * Slot capacity of each chain; scrollRows stops adding tiles once hitboxW reaches it.
     */
    private static int fieldSize = 70;
    public static long startTime = 0;
    public static int cursorRow = 4;
    public static int activeSlot2 = 0;
    public static int hoverItem2 = -1;
    /**
     * drawBallEffects draws the flash while this is positive and lowers it by one on each draw.
     */
    private static long flashCountdown = 0;
    private static int comboMultiplier = 1;
    private static boolean flagged = false;

    public static boolean muted = false;
    public static boolean idleFlag = false;
    public static int ballX = 0, ballY = 0, ballSize = 38;




    static boolean comboActive = false;
    static int activeSlot = 0;
    static int enemyX = 0;
    /**
     * Slots 5 and 8 are checked for zero before startRound is called with that index.
     */
    static int[] cooldowns = new int[12];
    /**
     * Read in strides of ten ints, two five-int records at a time: field 0 is a type, 1 a slot id,
     * 2 and 3 a point, 4 a row.
     */
    static int[] queueY = new int[5 * 13];
    static int queueTail = 0;
    static int frameCounter = 0;

    /**
     * Set to 1 for a chain once a run is marked; findMatches scans only while no chain has a
     * positive value.
     */
    static int[] clearPending = {0, 0};
    /**
     * hitsB and hitsC hold the first and last slot of the marked run, or -1 when nothing is
     * marked.
     */
    static int[] hitsB = {0, 0};
    static int[] hitsC = {0, 0};

    /**
     * Bounds that can widen a run after findMatches2; -1 is skipped in most checks.
     */
    static int[] hintStart = {0, 0};
    static int[] hintEnd = {0, 0};

    static int bonusCount = 0;
    static int bonusFlag2 = 0;
    static int flags = 0;
    static int bonusTimer = 0;

    static int bannerState = 0;


    public static Image avatarImage;



    /**
     * Path position of each tile in 16.16 fixed point. Slot 0 is furthest along, and each later
     * slot sits about horizonY further back.
     */
    public static int[][] columns = new int[2][fieldSize];
    static int[] rowScrollBase = {0, 0};


    /**
     * Flat x,y pairs, so a chain has pathLengths/2 points.
     */
    static int[][] pathPoints = new int[2][16 * 32];
    static int[] pathLengths = {0, 0};



    static int[] spriteCounts = {0, 0};

    static int[][] spriteData = new int[2][512];

    /**
     * rowBaseX and endPos bound the stretch that scrollRows splits into thirds and quarters to
     * pick speed changes.
     */
    static int[] rowBaseX = new int[2];

    static int[] endPos = new int[2];
    /**
     * Live tile count per chain, starting at 8.
     */
    static int[] hitboxW = {8, 8};
    /**
     * Base advance per scrollRows call, stored as the level value times 1000.
     */
    static int[] bonusValue = {8, 8};
    static int[] bonusPrev = {8, 8};
    static int[] rowSpeedScale = {1, 1};
    static int[] offsetA = {0, 0};
    static int[] offsetB = {0, 0};
    static int[] rowPauseTicks = {20, 20};


    /**
     * aimY adds up the advance until it reaches horizonY, the spacing at which a tile is added or
     * shifted.
     */
    static int[] aimX = {0, 0};
    static int[] aimY = {0, 0};

    static int energy = 0;
    /**
     * Colour that findMatches looks for next after a run holding a code-6 tile; 0 means none.
     */
    static int[] ammoB = {0, 0};
    static int ammoTotal = 0;

    static int[] flags2 = {0, 0};
    static int specialIndex = -1;
    /**
     * Number of active chains, 1 or 2, set by loadLevel.
     */
    static int bonusCount2 = 1;

    static int[][] layerJ = new int[2][fieldSize];
    static int[][] layerK = new int[2][fieldSize];
    static int[][] layerL = new int[2][fieldSize];
    /**
     * Colour code per slot. 1 to 4 are plain colours; 0, 5 and 6 act as wild pieces in
     * findMatches.
     */
    static int[][] cells = new int[2][fieldSize];
    static int[][] cellX = new int[2][fieldSize];
    static int[][] cellY = new int[2][fieldSize];
    static int[][] layerP = new int[2][fieldSize];
    /**
     * layerQ holds the distance a tile still has to move back; scrollRows pays it off in steps of
     * horizonY/2.
     */
    static int[][] layerQ = new int[2][fieldSize];
    /**
     * A value of 1 marks the slot as part of a run found by findMatches.
     */
    static int[][] cellTimers = new int[2][fieldSize];

    /**
     * Lowered by one on each shift while comboActive is set.
     */
    static int[] dropBudgetA = {0, 0};
    static int[] dropBudgetB = {0, 0};

    /**
     * Spacing between adjacent tiles in path units, also used for pushback steps and cursor
     * snapping.
     */
    static int horizonY;

     /**
      * Direction flags tested by inAimSector; the first set flag whose sector holds the angle
      * decides the result.
      */
     public boolean aimDown = false;
    public boolean aimRight = false;
    public boolean keyUp = false;
    public boolean keyDown = false;

    /**
     * Reads big-endian shorts in order: chain flag, chain 0 sprite count and values, chain 1 count
     * and values only if the flag is 1, then three shorts per chain. Per-chain arrays have two
     * entries, so only 0 or 1 fit as the flag.
     */
    private static void loadLevel(String filename) {
        int rowCount = 0, count = 0;

        // Counts are cleared first, so a read that fails early leaves them at zero.
        spriteCounts[0] = 0;
        spriteCounts[1] = 0;
        rowScrollBase[0] = 0;
        rowScrollBase[1] = 0;
        pathLengths[0] = 0;
        pathLengths[1] = 0;

        // The name is resolved through Class.getResourceAsStream on the runtime's class, so a name
        // without a leading slash is taken relative to that class's package.
        DataInputStream input = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(filename));
        try {
            rowCount = input.readShort();
            spriteCounts[0] = input.readShort();
            for (count = 0; count < spriteCounts[0]; count++) {
                spriteData[0][count] = input.readShort();
            }
            if (rowCount == 1) {
                spriteCounts[1] = input.readShort();
                for (count = 0; count < spriteCounts[1]; count++) {
                    spriteData[1][count] = input.readShort();
                }
            }
            for (count = 0; count < rowCount + 1; count++) {
                aimX[count] = input.readShort();
                // For example a stored 8 becomes 8000 per call, which offsetA and rowSpeedScale
                // then scale.
                bonusValue[count] = input.readShort() * 1000;
                rowPauseTicks[count] = input.readShort();
            }
            input.close();
        } catch (Exception e) {
        }
        // Set even after a swallowed read error; if the first short fails, rowCount stays 0 and
        // one chain is used.
        bonusCount2 = (rowCount + 1);
    }


    private void scrollRows() {
        int span = 0, pushedBack = 0;
        int tmp = 0;


        // After the first call sets enemyX, later calls return at once while activeSlot is
        // positive, until enemyX is cleared.
        if (activeSlot > 0 && enemyX > 0) {
            return;
        }

        enemyX = 1;

        offsetA[0] = 0;
        offsetA[1] = 0;


        // With rowBaseX 0 and endPos 1200, a lead tile below 400 sets a boost of 100*(8 -
        // bonusPrev/1000) percent, so 5000 gives 300. The boost then decays by 20 per call, and
        // past 900 the chain runs 20 percent slow.
        if (bannerState == 0) {
            for (int i = 0; i < bonusCount2; i++) {
                span = endPos[i] - rowBaseX[i];
                if (columns[i][0] < rowBaseX[i] + span / 3) {
                    offsetB[i] = 100 * (8 - bonusPrev[i] / 1000);
                } else if (offsetB[i] > 0) {
                    offsetB[i] -= 20;
                }
                if (columns[i][0] > rowBaseX[i] + span / 2 + span / 4) {
                    offsetA[i] = -20;
                } else {
                    offsetA[i] = offsetB[i];
                }
            }
        }


        for (int i = 0; i < bonusCount2; i++) {
            flagged = false;


            for (int j = 0; j < hitboxW[i]; j++) {

                // With 8000 base and offsetA 300 the step is 8000 + 24000 = 32000; at -20 it is
                // 6400. An active banner stops all movement.
                tmp = bonusValue[i] * rowSpeedScale[i];
                tmp += tmp * offsetA[i] / 100;
                if (bannerState != 0) {
                    tmp = 0;
                }
                if (columns[i][j] < endPos[i] + horizonY * 6) {
                    columns[i][j] += tmp;
                }
                // Pushback example with horizonY 20 and layerQ 15: the first call moves back 10
                // and leaves 5; the next moves back 10, sees -5 and adds it back, so the total is
                // exactly 15.
                if (layerQ[i][j] > 0) {
                    columns[i][j] -= horizonY / 2;
                    layerQ[i][j] -= horizonY / 2;
                    if (layerQ[i][j] < 0) {
                        columns[i][j] -= layerQ[i][j];
                        layerQ[i][j] = 0;
                    }
                    pushedBack = 1;
                    muted = false;
                }
                // One tile past the end is enough to switch the chain from growing to shifting
                // this call.
                if (columns[i][j] > endPos[i] + horizonY * 6) {
                    flagged = true;
                }
            }

            // The step from the last slot drives the spacing counter. Each horizonY of travel adds
            // one tile horizonY behind the current last tile, until fieldSize is reached.
            if (!flagged) {
                aimY[i] += tmp;
                if (aimY[i] >= horizonY) {
                    aimY[i] -= horizonY;
                    if (hitboxW[i] < fieldSize) {
                        hitboxW[i]++;
                        columns[i][hitboxW[i] - 1] = columns[i][hitboxW[i] - 2] - horizonY;
                        cells[i][hitboxW[i] - 1] = pickTileColor(i, hitboxW[i] - 1);
                    }
                }
            }

            // Shifting drops slot 0 and pulls every layer down one slot, so each slot's data stays
            // together. The last slot keeps its old data, moves back horizonY and gets a new
            // colour, so the count is unchanged.
            if (flagged) {
                aimY[i] += tmp;
                if (aimY[i] >= horizonY) {
                    aimY[i] -= horizonY;
                    int j;
                    for (j = 0; j < hitboxW[i]; j++) {
                        if (j < hitboxW[i] - 1) {
                            columns[i][j] = columns[i][j + 1];
                            cells[i][j] = cells[i][j + 1];
                            layerQ[i][j] = layerQ[i][j + 1];
                            cellTimers[i][j] = cellTimers[i][j + 1];
                            layerK[i][j] = layerK[i][j + 1];
                            layerL[i][j] = layerL[i][j + 1];
                            cellX[i][j] = cellX[i][j + 1];
                            cellY[i][j] = cellY[i][j + 1];
                            layerJ[i][j] = layerJ[i][j + 1];
                        }
                    }
                    columns[i][j - 1] -= horizonY;
                    cells[i][j - 1] = pickTileColor(i, j - 1);
                    if (comboActive) {
                        dropBudgetA[i]--;
                        dropBudgetB[i]--;
                    }
                    muted = false;
                }
            }

            // A clear in progress is reset once no pushback happened on this call.
            if (pushedBack == 0 && clearPending[i] > 1) {
                clearPending[i] = 0;
            }
            if (clearPending[i] > 0) {
                idleFlag = false;
            }
        }


        // Per chain, set when a colour-0 tile has passed endPos by four spacings; read by the
        // banner check below.
        int[] endReached = {0, 0};
        for (int i = 0; i < bonusCount2; i++) {
            for (int j = 0; j < hitboxW[i]; j++) {
                layerP[i][j] = tmp = columns[i][j];
                if (cells[i][j] == 0 && columns[i][j] > endPos[i] + horizonY * 4) {
                    endReached[i] = 1;
                }

                // 16.16 fixed point: high part is the path segment, low part the fraction along it
                if (tmp >= 0 && tmp >> 16 < (pathLengths[i] >> 1) - 1) {
                    int frac = tmp & 0x0000ffff;
                    int seg = tmp >> 16;
                    cellX[i][j] = pathPoints[i][seg * 2 + 0];
                    cellY[i][j] = pathPoints[i][seg * 2 + 1];
                    cellX[i][j] += (pathPoints[i][(seg + 1) * 2 + 0] - cellX[i][j]) * frac >> 16;
                    cellY[i][j] += (pathPoints[i][(seg + 1) * 2 + 1] - cellY[i][j]) * frac >> 16;
                }
            }


        }


        if (bannerState == 0) {
            // The banner starts when any active chain has a colour-0 tile that far along and
            // energy is positive.
            if ((bonusCount2 == 1 && endReached[0] == 1 && energy > 0)
                    || (bonusCount2 == 2 && (endReached[0] == 1 || endReached[1] == 1) && energy > 0)) {
                startBanner(3, 3000L, 1);
            }

            // Only chain 0 is checked. The first code-5 or code-6 tile more than one spacing past
            // rowBaseX starts round 5 at its screen position and ends the call.
            if (cooldowns[5] == 0) {
                for (int i = 0; i < hitboxW[0]; i++) {
                    if (cells[0][i] >= 5 && columns[0][i] > rowBaseX[0] + horizonY) {
                        startRound(5, cellX[0][i], cellY[0][i]);

                        return;
                    }
                }
            }

        }

    }

    /**
     * Draws a colour with randomInt(4)+1. If it equals both tiles just before slot p, it moves to
     * the next colour, with 5 wrapping to 1; for example 4,4 followed by a 4 gives 1. Slot p must
     * be at least 3.
     */
    private static int pickTileColor(int chain, int p) {
        int color = 0;
        int[] prevColors = new int[4];

        color = randomInt(4) + 1;
        prevColors[0] = cells[chain][p - 1];
        prevColors[1] = cells[chain][p - 2];
        prevColors[2] = cells[chain][p - 3];

        if (color == prevColors[0]) {
            if (color == prevColors[1]) {
                if (++color == 5) {
                    color = 1;
                }
            }
        }
        return color;
    }

    public final boolean inAimSector(int ax1, int ay1, int ax2, int ay2, int angle) {
        boolean res = false;
        int aimAngle = 0;

        // Shifting by 90 and wrapping the negatives rotates the angle before the four sector
        // tests.
        aimAngle = angleBetween(ax1, ay1, ax2, ay2) - 90;
        if (aimAngle < 0) {
            aimAngle += 360;
        }

        // Sectors are centred on 270, 0, 90 and 180 with half-width angle; with angle 30, keyUp
        // accepts 241 to 299. The right-hand test wraps across 0.
        if (keyUp && aimAngle > 270 - angle && aimAngle < 270 + angle) {

            res = true;
        } else if (aimRight && (aimAngle >= 359 - angle || aimAngle < angle)) {

            res = true;
        } else if (keyDown && aimAngle >= 90 - angle && aimAngle < 90 + angle) {

            res = true;
        } else if (aimDown && aimAngle >= 180 - angle && aimAngle <= 180 + angle) {

            res = true;
        }

        return res;
    }

    /**
     * For each pair of queue records, round 8 may start at the first record's point. If the first
     * record's slot id matches activeSlot2, a cursorRow between the two rows snaps to the nearer
     * edge. Example: rows 100 and 160 with horizonY 20 give a half gap of 30; row 120 snaps to 100
     * (110 for type 28) and row 140 snaps to 180. hoverItem2 is 1 after a snap, else -1.
     */
    public final void clampCursor() {
        int halfGap = 0;
        hoverItem2 = -1;
        for (int i = 0; i < queueTail; i += 5 * 2) {
            if (bannerState == 0) {
                if (cooldowns[8] == 0) {
                    startRound(8, queueY[i + 2], queueY[i + 3]);
                }
            }
            if (activeSlot2 == queueY[i + 1]) {
                halfGap = (queueY[i + 9] - queueY[i + 4]) >> 1;
                int snapOffset = 0;
                if (queueY[i + 0] == 7 * 4) {
                    snapOffset = horizonY >> 1;
                }
                if (cursorRow > queueY[i + 4] + snapOffset && cursorRow < queueY[i + 4] + halfGap) {
                    cursorRow = queueY[i + 4] + snapOffset;
                    hoverItem2 = 1;
                }
                if (cursorRow < queueY[i + 9] + (horizonY << 0) && cursorRow > queueY[i + 4] + halfGap) {
                    cursorRow = queueY[i + 9] + (horizonY << 0);
                    hoverItem2 = 1;
                }
            }
        }
    }

    private static void drawBallEffects(Graphics g) {
        // The avatar is drawn centred on the ball with a one-pixel offset; the flash below is
        // skipped while startTime is positive.
        g.drawImage(avatarImage, ballX - (ballSize >> 1) + 1, ballY - (ballSize >> 1) + 1, 0);
        if (startTime > 0) {
            return;
        }

        if (flashCountdown > 0) {
            // With ballSize 38, n is 13 and the arms sit countdown*13/75 pixels out, so 75 gives
            // 13 and 30 gives 5. Above 60 the colour alternates each frame between 0xFF0000 and
            // 0xFFFFFF. Below that, armOffset*0x0C0C adds green and blue, up to 0xFF9C9C at 13.
            int n = ((ballSize >> 1) - 6);
            int armOffset = (int) (flashCountdown * n / 75);
            if (flashCountdown > 60) {
                g.setColor(0xFF0000 + ((frameCounter & 1) * 0xFFFF));
            } else {
                g.setColor(0xFF0000 + ((armOffset) * 0x0C0C));
            }

            // Four widening lines on each side form small wedge shapes that close in on the ball
            // as the countdown falls.
            for (int i = 0; i < 4; i++) {
                g.fillRect(ballX - i + 1, ballY - i - armOffset + 1, i * 2, 1);
                g.fillRect(ballX - i + 1, ballY + i + armOffset, i * 2, 1);
                g.fillRect(ballX - i - armOffset + 1, ballY - i + 1, 1, i * 2);
                g.fillRect(ballX + i + armOffset, ballY - i + 1, 1, i * 2);
            }

            comboMultiplier++;
            flashCountdown -= 1;
        }
    }


    private void findMatches() {
        int wildCount = 0, sixIndex = 0, matchCount = 0, k = 0;

        // These are cleared on every call, so they only describe the run found in this call.
        ammoTotal = 0;
        specialIndex = -1;
        flags = 0;
        if (clearPending[0] <= 0 && clearPending[1] <= 0) {
            hitsB[0] = -1;
            hitsC[0] = -1;
            hitsB[1] = -1;
            hitsC[1] = -1;
            int color = -1;
            // Seek mode: if a chain has a colour waiting in ammoB, or flags2 set (seek colour 0),
            // the first on-screen tile of that colour starts a run. The run grows through
            // following on-screen ammoB tiles and is marked at the first mismatch.
            for (int i = 0; i < bonusCount2; i++) {
                if (ammoB[i] > 0) {
                    color = ammoB[i];
                } else if (flags2[i] > 0) {
                    color = 0;
                }

                if (color >= 0) {
                    for (int j = 0; j < hitboxW[i]; j++) {
                        if (cells[i][j] == color) {
                            // The visible area checked is x 0 to 176 and y 0 to 208.
                            if (cellX[i][j] >= 0 && cellX[i][j] <= 176 && cellY[i][j] >= 0 && cellY[i][j] <= 208) {
                                hitsB[i] = j;
                                hitsC[i] = j;

                                for (int l = j + 1; l < hitboxW[i]; l++) {
                                    if (cells[i][l] == ammoB[i]) {
                                        if (cellX[i][l] >= 0 && cellX[i][l] <= 176 && cellY[i][l] >= 0 && cellY[i][l] <= 208) {
                                            hitsC[i] = l;
                                            continue;
                                        }
                                    }
                                    clearPending[i] = 1;
                                    for (l = hitsB[i]; l < hitsC[i] + 1; l++) {
                                        cellTimers[i][l] = 1;
                                    }
                                    return;

                                }
                            }
                        }
                    }
                    // If no tile of the sought colour is found, seeking stops. Either way this
                    // call returns without the normal scan.
                    if (hitsB[i] == -1) {
                        ammoB[i] = 0;
                        flags2[i] = 0;
                    }
                    return;
                }
            }
            for (int i = 0; i < bonusCount2; i++) {
                // A chain with fewer than three tiles ends the scan with no award and no reset of
                // bonusCount.
                if (hitboxW[i] < 3) {
                    return;
                }

                // Each window covers slots j to j+3. wildCount counts wild codes in it, and
                // sixIndex, specialIndex and emptyIndex record where the 6, 5 and 0 pieces sit.
                for (int j = 0, emptyIndex = 0; j < hitboxW[i] - 3 || j == 0; j++) {
                    wildCount = 0;
                    emptyIndex = -1;
                    specialIndex = -1;
                    sixIndex = -1;
                    if (hitboxW[i] >= 4) {
                        for (int l = j; l < j + 4; l++) {
                            if (cells[i][l] == 0 || cells[i][l] >= 5) {
                                wildCount++;
                                if (cells[i][l] == 6) {
                                    sixIndex = l;
                                } else if (cells[i][l] == 5) {
                                    specialIndex = l;
                                } else {
                                    emptyIndex = l;
                                }
                            }
                        }
                    }

                    // Windows with two or more wild pieces are skipped.
                    if (wildCount > 1) {
                        continue;
                    }

                    // Three equal plain tiles start a run. It takes in slot j+3 if that is wild or
                    // the same colour, and j+4 too when j+3 matched by colour. Example: 2,2,2,0
                    // gives a run j to j+3 with emptyIndex at j+3.
                    if (wildCount == 0 && (cells[i][j] == cells[i][j + 1] && cells[i][j] == cells[i][j + 2])) {
                        hitsB[i] = j;
                        hitsC[i] = j + 2;

                        if (hitboxW[i] >= 4
                                && (cells[i][j + 3] == 0 || cells[i][j + 3] >= 5 || cells[i][j + 3] == cells[i][j])) {
                            hitsC[i] = j + 3;
                            emptyIndex = selectIfEmpty(i, j + 3, emptyIndex);
                            specialIndex = selectIfFive(i, j + 3, specialIndex);
                            sixIndex = selectIfSix(i, j + 3, sixIndex);
                        }

                        if (j + 4 < hitboxW[i]
                                && (cells[i][j + 4] == 0 || cells[i][j + 4] >= 5 || cells[i][j + 4] == cells[i][j])
                                && cells[i][j + 3] == cells[i][j]) {
                            hitsC[i] = j + 4;
                            emptyIndex = selectIfEmpty(i, j + 4, emptyIndex);
                            specialIndex = selectIfFive(i, j + 4, specialIndex);
                            sixIndex = selectIfSix(i, j + 4, sixIndex);
                        }

                        // findMatches2 may set hint bounds, which can only widen the run below.
                        findMatches2();

                        if (hintStart[i] < hitsB[i] && hintStart[i] != -1) {
                            hitsB[i] = hintStart[i];
                        }
                        if (hintEnd[i] > hitsC[i] && hintEnd[i] != -1) {
                            hitsC[i] = hintEnd[i];
                        }

                        clearPending[i] = 1;
                        for (k = hitsB[i]; k < hitsC[i] + 1; k++) {
                            cellTimers[i][k] = 1;
                        }
                        // A code-6 piece in the run makes the first other tile's colour the next
                        // seek colour, so the next call runs in seek mode. awardMatch then gets -1
                        // instead of emptyIndex.
                        if (sixIndex >= 0) {
                            for (k = hitsB[i]; k < hitsC[i] + 1; k++) {
                                if (k != sixIndex) {
                                    ammoB[i] = cells[i][k];
                                    break;
                                }
                            }
                            ammoTotal = 1;
                            awardMatch(i, cellX[i][hitsB[i]], cellY[i][hitsB[i]], -1);
                            return;
                        }

                        awardMatch(i, cellX[i][hitsB[i]], cellY[i][hitsB[i]], emptyIndex);
                        return;
                    }

                    // Same search one slot later, for runs that start at j+1 when slot j differs.
                    // This can reach j+5.
                    if (hitboxW[i] >= 4 && wildCount == 0 && cells[i][j + 1] == cells[i][j + 2]
                            && cells[i][j + 1] == cells[i][j + 3]) {
                        hitsB[i] = j + 1;
                        hitsC[i] = j + 3;

                        if (j + 4 < hitboxW[i]
                                && (cells[i][j + 4] == 0 || cells[i][j + 4] >= 5 || cells[i][j + 4] == cells[i][j + 1])) {
                            hitsC[i] = j + 4;
                            emptyIndex = selectIfEmpty(i, j + 4, emptyIndex);
                            specialIndex = selectIfFive(i, j + 4, specialIndex);
                            sixIndex = selectIfSix(i, j + 4, sixIndex);
                            if (j + 5 < hitboxW[i]) {
                                if (cells[i][j + 5] == cells[i][j + 1]) {
                                    hitsC[i] = j + 5;
                                }
                                if (cells[i][j + 4] != 0 && cells[i][j + 4] < 5
                                        && (cells[i][j + 5] == 0 || cells[i][j + 5] >= 5)) {
                                    hitsC[i] = j + 5;
                                    emptyIndex = selectIfEmpty(i, j + 5, emptyIndex);
                                    specialIndex = selectIfFive(i, j + 5, specialIndex);
                                    sixIndex = selectIfSix(i, j + 5, sixIndex);
                                }
                            }
                        }

                        findMatches2();

                        if (hintStart[i] < hitsB[i] && hintStart[i] != -1) {
                            hitsB[i] = hintStart[i];
                        }
                        if (hintEnd[i] > hitsC[i] && hintEnd[i] != -1) {
                            hitsC[i] = hintEnd[i];
                        }

                        clearPending[i] = 1;
                        for (k = hitsB[i]; k < hitsC[i] + 1; k++) {
                            cellTimers[i][k] = 1;
                        }

                        if (sixIndex >= 0) {

                            for (k = hitsB[i]; k < hitsC[i] + 1; k++) {
                                if (k != sixIndex) {
                                    ammoB[i] = cells[i][k];
                                    break;
                                }
                            }
                            ammoTotal = 1;
                            awardMatch(i, cellX[i][hitsB[i]], cellY[i][hitsB[i]], -1);
                            return;
                        }

                        awardMatch(i, cellX[i][hitsB[i]], cellY[i][hitsB[i]], emptyIndex);
                        return;
                    }
                    // there are non-standard pieces in this match
                    matchCount = 0;
                    color = -1;
                    // With exactly one wild piece, the three plain slots must all be the same
                    // colour for matchCount to reach 3. Example: 3,0,3,3 gives a run j to j+3,
                    // extended to j+4 if that is also 3.
                    if (wildCount == 1) {
                        for (k = j; k < j + 4; k++) {
                            if (cells[i][k] != 0 && cells[i][k] < 5 && color == -1) {
                                color = cells[i][k];
                                matchCount = 1;
                            } else if (cells[i][k] == color) {
                                matchCount++;
                            }
                        }

                        if (matchCount == 3) {
                            hitsB[i] = j;
                            hitsC[i] = j + 3;
                            if (j + 4 < hitboxW[i] && cells[i][j + 4] == color) {
                                hitsC[i] = j + 4;
                            }
                            clearPending[i] = 1;

                            findMatches2();

                            if (hintStart[i] < hitsB[i] && hintStart[i] != -1) {
                                hitsB[i] = hintStart[i];
                            }
                            if (hintEnd[i] > hitsC[i]) {
                                hitsC[i] = hintEnd[i];
                            }

                            for (k = hitsB[i]; k < hitsC[i] + 1; k++) {
                                cellTimers[i][k] = 1;
                            }

                            if (sixIndex >= 0) {
                                ammoB[i] = color;
                                ammoTotal = 1;
                                awardMatch(i, cellX[i][hitsB[i]], cellY[i][hitsB[i]], -1);
                                return;
                            }

                            awardMatch(i, cellX[i][hitsB[i]], cellY[i][hitsB[i]], emptyIndex);
                            return;
                        }
                    }


                }
            }

            // Reached only when no chain gave a run: the bonus count resets, and bonusFlag2 is
            // cleared when bonusTimer is 1.
            bonusCount = 0;
            if (bonusTimer == 1) {
                bonusFlag2 = 0;
            }
        }
    }

}

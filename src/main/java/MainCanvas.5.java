/*
 * A MIDP game canvas that keeps most game state in static fields and offers the helpers around it:
 * bitmap-font text drawing with accents and clipping, saving and loading of a high-score table
 * plus progress in one 128-byte record, fixed-point distance and angle maths built on a
 * table-assisted integer square root, key input turned into boolean flags, and localized strings
 * read from a per-language resource. loadBabbleFile must run before readBabbleWord or loadBuyInfo,
 * because it sets fileFlag, which picks the language code, and it builds the resettable
 * babbleStream. syncRecordStore either writes the static fields into recordBuffer or reads them
 * back, depending on whether a record exists.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so static helpers such as drawText, insertHighScore and
 * dispatchAction can read and change it without holding an instance.
 */
public final  class MainCanvas extends GameCanvas implements Scene {

    static String message = "";
    public int selectedIndex = 0;
    /**
     * Paired by position with exitLabels, so one index picks both soft-key captions in the same
     * language.
     */
    final String[] selectLabels =
    {
        "",
        "SELECT",
        "SÉLECT.",
        "AUSW.",
        "SELEZ.",
        "SELEC."
    };
    final String[] exitLabels =
    {
        "",
        "EXIT",
        "QUITTER",
        "BEENDEN",
        "ESCI",
        "SALIR"
    };
    public int[] menuOrder ={0, 1, 2, 3, 4};
    static Track display;
    public static int boardSize = 11;
    public static boolean paused = false;
    public static boolean finished = false;
    public static int inputLock = 0;
    public static int bufferSize = 512;
    public static long startTime = 0;
    public static int cursorRow = 4;
    public static int cursorCol = 0;
    /**
     * Filled elsewhere; angleBetween indexes it with a direction ratio in thousandths, which is
     * why it has just over 1000 entries.
     */
    static byte[] angleTable = new byte[1002];
    static int actionState = 0;
    static int killCount = 0;
    static int dirSign = 1;
    /**
     * The twelve entries are written and read as single bytes by syncRecordStore, so each value
     * must fit in a signed byte.
     */
    static int[] cooldowns = new int[12];
    static int jumpHeight = 2;
    static int levelIndex = 0;
    static int animSpeed = 0;
    static int animCount = 0;
    static int worldIndex = 0;
    static int savedTimer = 0;
    static int bestScore = 0;
    static int[] counts = new int[5];
    static int hoveredIndex = -1;
    public static int accentIndex =  -1;
    static int[] itemFlags = new int[itemKinds.length];
    static Random random = new Random();
    private static Image[] fontImages = new Image[3];
    static SoundPlayer engine = new SoundPlayer();
    /**
     * Matches the fixed 128-byte record that syncRecordStore adds or overwrites.
     */
    public byte[] recordBuffer = new byte[128];
    public RecordStore recordStore = null;
    public boolean aimDown =false,  aimRight =false,  keyUp =false,  keyDown =false,  keyFire =false,  keyBack =false,  keyAction =false,  keyBackPressed =false,  keyClear =false;
    public static boolean confirmMode, hasAltItem, buyOnMenu, buyOnExit;
    public static String buyUrl, buyLabel;
    static byte[] babbleData;
    static byte fileFlag;
    protected static DataInputStream babbleStream;
    public static final String[] languageCodes = {"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"};

    /**
     * Font type 0 is drawn as type 4. Each glyph is cut out of a strip image by clipping to its
     * width and shifting the strip left by its x offset. line1 and line2 give the top and height
     * of a vertical window that clips glyphs crossing its edges.
     */
    private static void drawText(Graphics offscreen, String word, int x, int y, int line1, int line2, int type) {
        if (type == 0) {
            type = 4;
        }
        int fnt_height = fontHeights[type];
        int[] fnt_xpos_width = glyphTables[type];
        int textBaseLine = glyphBaseY[type];
        int letterSpacing = glyphSpacing[type];
        int image = glyphImageIndex[type];
        int I,  L = word.length();
        int y_small_offset = 3;
        if (type == 4) {
            y_small_offset = 1;
        }
        for (I = 0; I < L; I++) {
            // Subtracting 32 makes the first printable ASCII character index 0 in the glyph table.
            int char_code = word.charAt(I) - 32;
            accentIndex =  -1;
            // Characters above 160 get special handling: code 191 becomes glyph 59 and code 161
            // becomes glyph 60. Any other value is searched in specialChars.
            if (char_code > 128) {
                if (char_code == (159)) {
                    char_code = 59;
                } else if (char_code == (129)) {
                    char_code = 60;
                } else {
                    // map accented characters onto their base glyph and remember the accent
                    for (int i = 0; i < specialChars.length; i++) {
                        if (char_code == specialChars[i]) {
                            char_code = specialMapped[i];
                            accentIndex = i;
                            break;
                        }
                    }
                }
            }

            // The table stores an x offset and a width per glyph, so a glyph index past half its
            // length has no entry. Such a character is drawn as nothing and only advances the pen
            // by 4 pixels.
            if ((char_code << 1) >= fnt_xpos_width.length) {
                char_code =  -1;
            }
            if (char_code ==  -1) {
                x += 4;
            } else {
                // A glyph that starts above the window is clipped to begin at line1 and keeps only
                // its visible rows. For example, with a font height of 12 and y four rows above
                // line1, 8 rows are shown.
                if (y < line1) {
                    int height = fnt_height - (line1 - y);
                    offscreen.setClip(x, line1, fnt_xpos_width[(char_code << 1) + 1], height);
                } else {
                    if (y + fnt_height > line1 + line2) {
                        offscreen.setClip(x, 0, fnt_xpos_width[(char_code << 1) + 1], line1 + line2);
                    } else {
                        offscreen.setClip(x, y, fnt_xpos_width[(char_code << 1) + 1], fnt_height);
                    }
                }
                int ac = 0;
                // Offsetting by the glyph's x position in the strip places that glyph exactly
                // under the clip rectangle set above.
                offscreen.drawImage(
                        fontImages[image],
                        x - (fnt_xpos_width[char_code << 1] + ac),
                        y + textBaseLine,
                        0);
                if (accentIndex >= 0) {
                    // Glyphs past index 59 take the smaller extra drop when the accent is drawn (1
                    // for type 4, otherwise 3); earlier glyphs take none.
                    if (char_code > 59) {
                        drawGlyphLines(offscreen, type, accentIndex, x, y, y_small_offset, line1, line2);
                    } else {
                        drawGlyphLines(offscreen, type, accentIndex, x, y, 0, line1, line2);
                    }
                }
                accentIndex =  -1;
                if (char_code < (fnt_xpos_width.length >> 1)) {
                    x += fnt_xpos_width[(char_code << 1) + 1] + letterSpacing;
                }
            }
        }
        // Restores the full 176x208 clip so later drawing is not cut by the last glyph's
        // rectangle.
        offscreen.setClip(0, 0, 176, 208);
    }

    /**
     * When p is 1, or when the store has no record yet, the static state is written; otherwise
     * record 1 is read back into it. The layout is eight length-prefixed names, then eight 4-byte
     * scores, then game state from byte 88. The names plus the 32 score bytes must therefore end
     * by byte 88. The state after 99 + itemFlags.length needs 13 more bytes, so itemFlags can hold
     * at most 16 entries within 128 bytes. Any exception ends the call with the fields left as
     * they were, closes the store and returns false.
     */
    private boolean syncRecordStore(int p) {
        int temp = 0, index = 0, pos = 0;
        try {
            recordStore = RecordStore.openRecordStore("hsvacc", true);
            if (recordStore.getNumRecords() == 0 || p == 1) {
                for (int I = 0; I < 8; I++) {
                    pos = writeString(recordBuffer, highNames[I], pos);
                }
                writeInts(recordBuffer, pos, 0, highScores, 8);
                // the game state after the high-score table is kept at fixed offsets
                recordBuffer[88] = (byte) killCount;
                // While paused, the progress bytes are not refreshed and keep whatever
                // recordBuffer already held from the last read or write.
                if (!paused) {
                    recordBuffer[89] = (byte) levelIndex;
                    recordBuffer[90] = (byte) animSpeed;
                    // counts[4] is kept in three little-endian bytes, so only its low 24 bits
                    // survive a round trip.
                    recordBuffer[91] = (byte) (counts[4] & 0xFF);
                    recordBuffer[92] = (byte) ((counts[4] >> 8) & 0xFF);
                    recordBuffer[93] = (byte) ((counts[4] >> 16) & 0xFF);
                    recordBuffer[94] = (byte) jumpHeight;
                    recordBuffer[95] = (byte) animCount;
                    recordBuffer[96] = (byte) worldIndex;
                    recordBuffer[97] = (byte) savedTimer;
                }
                recordBuffer[98] = (byte) bestScore;
                if (!paused) {
                    for (int I = 0; I < itemFlags.length; I++) {
                        recordBuffer[99 + I] = (byte) itemFlags[I];
                    }
                }
                pos = 99 + itemFlags.length;
                for (temp = 0; temp < 12; temp++) {
                    recordBuffer[pos + temp] = (byte) cooldowns[temp];
                }
                recordBuffer[pos + temp] = (byte) dirSign;
                if (recordStore.getNumRecords() == 0) {
                    // The first record added to a fresh store gets id 1, which is the id that
                    // setRecord and getRecord use afterwards.
                    recordStore.addRecord(recordBuffer, 0, 128);
                } else {
                    recordStore.setRecord(1, recordBuffer, 0, 128);
                }
            } else {
                recordBuffer = recordStore.getRecord(1);
                for (int I = 0; I < 8; I++) {
                    pos = readString(recordBuffer, pos, highNames, I);
                }
                readInts(recordBuffer, pos, 0, highScores, 8);
                temp = recordBuffer[88];
                killCount = temp;
                temp = recordBuffer[89];
                levelIndex = temp;
                temp = recordBuffer[90];
                animSpeed = temp;
                // Java bytes are signed, so adding 256 to a negative value restores 0..255 before
                // shifting. For example, byte -1 becomes 255. The single-byte fields below are
                // read as signed values instead.
                temp = recordBuffer[91];
                if (temp < 0) {
                    temp = 256 + temp;
                }
                counts[4] = temp;
                temp = recordBuffer[92];
                if (temp < 0) {
                    temp = 256 + temp;
                }
                counts[4] += (temp << 8);
                temp = recordBuffer[93];
                if (temp < 0) {
                    temp = 256 + temp;
                }
                counts[4] += (temp << 16);
                temp = recordBuffer[94];
                jumpHeight = temp;
                temp = recordBuffer[95];
                animCount = temp;
                temp = recordBuffer[96];
                worldIndex = temp;
                temp = recordBuffer[97];
                savedTimer = temp;
                temp = recordBuffer[98];
                bestScore = temp;
                for (index = 0; index < itemFlags.length; index++) {
                    itemFlags[index] = recordBuffer[99 + index];
                }
                pos = 99 + index;

                for (temp = 0; temp < 12; temp++) {
                    index = recordBuffer[pos + temp];
                    cooldowns[temp] = index;
                }
                index = recordBuffer[pos + temp];
                dirSign = index;
            }

            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex2) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closed) {
            }
            return false;
        }
    }

    /**
     * Writes n ints in little-endian order from index d + offset and returns d advanced by 4 per
     * value. For example, 258 becomes bytes 2, 1, 0, 0.
     */
    private static int writeInts(byte[] b, int d, int offset, int[] values, int n) {
        for (int I = 0; I < n; I++) {
            b[d + offset + 0] = (byte) (values[I] & 0xFF);
            b[d + offset + 1] = (byte) ((values[I] >> 8) & 0xFF);
            b[d + offset + 2] = (byte) ((values[I] >> 16) & 0xFF);
            b[d + offset + 3] = (byte) ((values[I] >> 24) & 0xFF);
            d += 4;
        }
        return d;
    }

    /**
     * Inverse of writeInts: each byte is made unsigned before it is shifted into place, so sign
     * bits do not spread into the higher bytes.
     */
    private static int readInts(byte[] b, int d, int offset, int[] values, int n) {
        int a;
        for (int I = 0; I < n; I++) {
            a = b[d + offset + 0];
            if (a < 0) {
                a = 256 + a;
            }
            values[I] = a;
            a = b[d + offset + 1];
            if (a < 0) {
                a = 256 + a;
            }
            values[I] += (a << 8);
            a = b[d + offset + 2];
            if (a < 0) {
                a = 256 + a;
            }
            values[I] += (a << 16);
            a = b[d + offset + 3];
            if (a < 0) {
                a = 256 + a;
            }
            values[I] += (a << 24);
            d += 4;
        }
        return d;
    }
    char[] charBuffer;

    /**
     * Writes one length byte and then one byte per character, so strings must be shorter than 128
     * characters and use codes that fit a byte. Returns the index just past the string.
     */
    private int writeString(byte[] b, String s, int d) {
        charBuffer = s.toCharArray();
        b[d + 0] = (byte) s.length();
        d++;
        for (int I = 0; I < s.length(); I++) {
            b[0 + d] = (byte) charBuffer[I];
            d++;
        }
        return d;
    }

    /**
     * Reads a string written by writeString into out[index] and returns the index of the next
     * field, so calls can be chained.
     */
    private int readString(byte[] b, int d, String[] out, int index) {
        int n = b[d + 0];
        d++;
        charBuffer = new char[n];
        for (int I = 0; I < n; I++) {
            charBuffer[I] = (char) b[0 + d];
            d++;
        }
        out[index] = String.valueOf(charBuffer);
        return d;
    }

    /**
     * Because insertHighScore keeps the table in descending order, beating any entry also means
     * beating the last. A tie does not count.
     */
    private static boolean isHighScore(int value) {
        for (int I = 0; I < 8; I++) {
            if (value > highScores[I]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the score in the first slot it strictly beats, shifts the rest down and drops the
     * eighth entry. For example, inserting 85 into 90, 80, 70 lands at index 1 and pushes 80 to
     * index 2. hoveredIndex records the slot so it can be highlighted.
     */
    private static void insertHighScore(String name, int value) {
        int I;
        for (I = 0; I < 8; I++) {
            if (value > highScores[I]) {
                hoveredIndex = I;
                for (int J = 7; J > I; J--) {
                    highNames[J] = highNames[J - 1];
                    highScores[J] = highScores[J - 1];
                }
                highScores[I] = value;
                highNames[I] = name;
                return;
            }
        }
    }

    /**
     * Returns a value from 0 to m - 1. When m is 0, the ArithmeticException from % is swallowed
     * and 0 is returned.
     */
    public static int randomInt(int m) {
        int a = 0;
        try {
            a = Math.abs(random.nextInt() % m);
        } catch (Exception ex) {
        }

        return a;
    }

    /**
     * Coordinates are scaled by 128, so the result is the distance in 1/128 units. For example,
     * points (3,4) and (0,0) give 384 and 512, a sum of squares of 409600 and a result of 640,
     * which is 5 times 128. Differences up to about 255 keep the sum within int.
     */
    public final int distance(int ax, int ay, int bx, int by) {
        ax <<= 7;
        ay <<= 7;
        bx <<= 7;
        by <<= 7;
        ax -= bx;
        ay -= by;
        bx = (ax * ax) + (ay * ay);
        ax = isqrt(bx);
        return ax;
    }

    /**
     * Returns a bearing from 0 to 359. The smaller component divided by the length, in
     * thousandths, indexes angleTable, and the sign tests fold that lookup into the correct
     * quadrant.
     */
    public final int angleBetween(int ax, int ay, int bx, int by) {
        int a = 0, neg = 0, len = 0;
        ax <<= 6;
        ay <<= 6;
        bx <<= 6;
        by <<= 6;
        ax -= bx;
        ay -= by;
        bx = (ax * ax) + (ay * ay);
        len = isqrt(bx);
        // Identical points give length 0; clamping to 1 avoids a division by zero below.
        if (len < 1) {
            len = 1;
        }
        // a = degrees to return
        if (Math.abs(ax) < Math.abs(ay)) {
            bx = (ax * 1000) / len;
            if (bx < 0) {
                bx =  -bx;
                neg = 1;
            }
            if (bx >= angleTable.length) {
                bx -= angleTable.length;
            }
            a = angleTable[bx];
            if (neg == 1) {
                a = (90 - a);
            } else if (ax >= 0) {
                a = (270 + a);
            }
            if (ay < 0) {
                a = (180 - a);
            }
        } else {
            bx = (ay * 1000) / len;
            if (bx < 0) {
                bx =  -bx;
                neg = 1;
            }
            a = angleTable[bx];
            if (neg == 1) {
                a = (180 - a);
            }
            if (ax > 0) {
                a = (360 - a);
            }
        }

        // The quadrant offsets can push the result past 359 or below 0, so it is wrapped into
        // 0..359.
        if (a >= 360) {
            a -= 360;
        }
        if (a < 0) {
            a += 360;
        }
        return a;
    }

    // integer square root: table estimate refined by Newton steps
    private static int isqrt(int n) {
        int a = 0;
        // For large n the code picks a shift that brings n >> s into the table's index range, then
        // scales the estimate back up. This works because sqrt(n) equals sqrt(n >> 2k) times 2^k.
        if (n >= 1 << 16) {
            if (n >= 1 << 24) {
                if (n >= 1 << 28) {
                    if (n >= 1 << 30) {
                        a = sqrtTable[n >> 24] << 8;
                    } else {
                        a = sqrtTable[n >> 22] << 7;
                    }
                } else if (n >= 1 << 26) {
                    a = sqrtTable[n >> 20] << 6;
                } else {
                    a = sqrtTable[n >> 18] << 5;
                }
            } else if (n >= 1 << 20) {
                if (n >= 1 << 22) {
                    a = sqrtTable[n >> 16] << 4;
                } else {
                    a = sqrtTable[n >> 14] << 3;
                }
            } else if (n >= 1 << 18) {
                a = sqrtTable[n >> 12] << 2;
            } else {
                a = sqrtTable[n >> 10] << 1;
            }
            // One Newton step refines the coarse estimate, and above 2^24 a second step is taken.
            // The final check trims an overshoot by one so that a*a never exceeds n.
            a = (a + 1 + n / a) >> 1;
            if (n >= 1 << 24) {
                a = (a + 1 + n / a) >> 1;
            }
            if (a * a > n) {
                a--;
            }
            return a;
        } else if (n >= 1 << 8) {
            if (n >= 1 << 12) {
                if (n >= 1 << 14) {
                    a = (sqrtTable[n >> 8] + 1);
                } else {
                    a = ((sqrtTable[n >> 6] >> 1) + 1);
                }
            } else if (n >= 1 << 10) {
                a = ((sqrtTable[n >> 4] >> 2) + 1);
            } else {
                a = ((sqrtTable[n >> 2] >> 3) + 1);
            }
            if (a * a > n) {
                a--;
            }
            return a;
        } else if (n >= 0) {
            a = sqrtTable[n] >> 4;
            return a;
        }
        return 0;
    }

    /**
     * Both numeric key codes (50, 56, 52 and 54 are the 2, 8, 4 and 6 keys, 53 is 5, 35 is #) and
     * MIDP game actions set the same flags, so either kind of key drives the same input. inputLock
     * keeps the raw code of the last key pressed.
     */
    protected final void keyPressed(int keyCode) {
        inputLock = keyCode;
        if (inputLock == -7) {
            keyBack = true;
        }
        if (inputLock ==  -6) {
            keyFire = true;
        }
        if (inputLock ==  -5 || inputLock == 53) {
            keyAction = true;
        }
        if (inputLock == 50) {
            keyUp = true;
        }
        if (inputLock ==  56) {
            keyDown = true;
        }
        if (inputLock == 52) {
            aimDown = true;
        }
        if (inputLock ==  54) {
            aimRight = true;
        }
        if (inputLock == 35) {
            keyBackPressed = true;
        }
        if (inputLock == -8) {
            keyClear = true;
        }
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case UP:
                keyUp = true;
                break;
            case DOWN:
                keyDown = true;
                break;
            case LEFT:
                aimDown = true;
                break;
            case RIGHT:
                aimRight = true;
                break;
        }
    }

    /**
     * Releasing any key clears every flag, so holding two keys and letting go of one drops both.
     */
    public final void keyReleased(int keyCode) {
        inputLock = 0;
        aimDown =false;
        aimRight =false;
        keyUp =false;
        keyDown =false;
        keyFire =false;
        keyBack =false;
        keyAction =false;
        keyBackPressed =false;
        keyClear =false;
    }

    private static void tick() {
        engine.stopAll();
        if (actionState == 1) {
            finished = true;
        }
    }

    /**
     * While boardSize is 40 or 19, sound requests are ignored.
     */
    public static void dispatchAction(int action) {
        if (boardSize == 40 || boardSize == 19) {
            return;
        } else {
            engine.playSound(action);
        }
    }

    /**
     * Demo confirmation is on by default. It is turned off only when the trimmed HO-Demo property
     * hashes to one fixed value. The call to hasBuyUrl is made for its side effect of refreshing
     * buyUrl.
     */
    final void checkDemoMode() {
        confirmMode = true;
        String s = Genetix.midlet.getAppProperty("HO-Demo");
        if (s != null) {
            int marker = s.trim().hashCode();
            if (marker == -1436048459) {
                confirmMode = false;
            }
        }
        if (confirmMode) {
            hasBuyUrl();
        }

    }

    /**
     * Relies on fileFlag and babbleStream having been set by loadBabbleFile first. The purchase
     * entry is offered on the menu or on exit when the HO-BuySetup property contains those words.
     * The label comes from babble word 161 unless a non-empty per-language HO-Label property
     * overrides it.
     */
    private void loadBuyInfo() {
        String appCode = languageCodes[fileFlag];
        buyUrl = Genetix.midlet.getAppProperty("HO-URL-" + appCode);
        if (!hasBuyUrl()) {
            return;
        }

        String s = Genetix.midlet.getAppProperty("HO-BuySetup");
        if (s != null) {
            s = s.toLowerCase();
            if (s.indexOf("menu") >= 0) {
                buyOnMenu = true;
            }
            if (s.indexOf("exit") >= 0) {
                buyOnExit = true;
            }
        }

        hasAltItem = buyOnMenu || buyOnExit;

        buyLabel = readBabbleWord(161);

        s = Genetix.midlet.getAppProperty("HO-Label-" + languageCodes[fileFlag]);
        if (s != null && s.length() > 0) {
            buyLabel = s;
        }
    }

    private static boolean hasBuyUrl() {
        // A missing property is stored as an empty string, so callers can check the length without
        // testing for null.
        buyUrl = Genetix.midlet.getAppProperty("HO-URL-" + languageCodes[fileFlag]);
        if (buyUrl == null) {
            buyUrl = "";
        }
        boolean b = false;
        if (buyUrl.length() > 0) {
            b = true;
        }
        return b;
    }

    private static boolean openBuyUrl() {
        boolean b = false;
        try {
            // Under MIDP, platformRequest returns true when the MIDlet must exit before the
            // request can be handled. The method returns false if the call throws.
            b = Genetix.midlet.platformRequest(buyUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }

    /**
     * The resource begins with a 4-byte payload length, followed by the payload. The loop repeats
     * because a single read may return fewer bytes than requested. The payload is then wrapped in
     * a ByteArrayInputStream so that readBabbleWord can rewind it.
     */
    private void loadBabbleFile(String name, int language) {
        try {
            // Only the low byte survives the cast, and it indexes languageCodes, which also
            // chooses the resource's file extension.
            fileFlag = (byte) (0x7FFF & language);
            InputStream in = getClass().getResourceAsStream(name + "." + languageCodes[fileFlag]);
            DataInputStream data = new DataInputStream(in);
            babbleData = new byte[data.readInt()];
            int read = 0;
            do {
                read += data.read(babbleData, read, babbleData.length - read);
            } while (read < babbleData.length);
            data.close();
        } catch (Exception ex) {
            System.out.println("ERROR: Couldn't load babble file." + ex);
        }
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
    }

    /**
     * Each word has a 4-byte entry at word * 4 that holds a distance counted from just past that
     * entry. After the jump, 2 bytes are skipped and a UTF string is read. For example, word 161
     * reads its entry at bytes 644 to 647 and jumps forward from byte 648. Returns null if reading
     * fails.
     */
    private static String readBabbleWord(int word) {
        try {
            word -=  0;
            // Resetting a stream over a ByteArrayInputStream returns it to the start, so each
            // lookup begins at byte 0.
            babbleStream.reset();
            babbleStream.skip(word << 2);
            babbleStream.skip(babbleStream.readInt());
            babbleStream.skip(2L);
            String str = babbleStream.readUTF();
            return str;
        } catch (IOException ex) {
            System.out.println("Couldn't find word " + word + " " + ex);
        }
        return null;
    }
}

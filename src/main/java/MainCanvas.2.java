/*
 * A J2ME game canvas that keeps menu, level and animation state mostly in static fields and draws
 * onto a 176x208 off-screen image. The image loaders fill shared static Image fields according to
 * worldIndex and drop ones the current screen does not need. setState switches the screen and
 * resets per-screen counters, scroll tables and cached text. The drawing helpers (drawPanel,
 * drawCursor with renderRegion, drawWaves, scrollOrgans) also advance their own animation state,
 * so each call draws one frame and moves one step. tryAction and advanceStage walk the event,
 * level and world tables to start rounds and move through stages.
 */
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Scene {

	static String message = ""; // current message to display
	public int selectedIndex = 0;
	/**
	 * Parallel with exitLabels, so one index picks a matching soft-key label pair; entry 0 of both
	 * is empty.
	 */
	final String[] selectLabels = {"", "SELECT", "S\u00c9LECT.", "AUSW.", "SELEZ.", "SELEC."};
	final String[] exitLabels = {"", "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR"};
	public int[] menuOrder = {0,1,2,3,4};

	static Track display;
	/**
	 * Written only by setState in the shown code; values 2, 4, 10, 22, 23 and 37 get special
	 * handling there or in drawPanel, and it also indexes buttonSelections, so it must stay below
	 * 48.
	 */
	public static int boardSize = 11; // current screen state
	public int boardHeight = 11;

	int screen = 0;
	int lastKey = 0;

	/**
	 * Cached wrapped text lines for the current menu or panel; null means the next draw rewraps,
	 * and setState always clears it so each screen wraps its own text once.
	 */
	private static Vector menuItems = null;
	public static int bufferSize = 512;
	private static long animTick = 0;
	public static long startTime = 0;
	private static long elapsedTotal = 0;
	private static long flashCountdown = 0;
	public static int ballX = 0; // animated ball coordinates
	public static int ballY = 0; // animated ball coordinates
	private static int cursorDirection = 1; // animated ball direction
	public static int ballSize = 38; // size of the animated ball
	private static int bannerTimer = 0;
	private static int bannerOffset = 0;
	static int inputConsumed = 0;
	static int gridHeight = 10; // scroll offset of the panel text
	static int lastDir = -1; // panel position in 8.8 fixed point
	static int dirSign = 1;
	static int activeSlot = 0; // active panel slot
	static int animPhase = 0; // animation state for panel
	static long cooldown = 0;
	static int bodyHeight = 0;
	/**
	 * Flat records of 10 ints each, filled up to queueTail; renderRegion reads field 0 as a type,
	 * 1 as a side, 2 and 7 as x values, 3 and 8 as y values, 4 and 9 as a column range.
	 */
	static int[] queueY = new int[65];
	static int queueTail = 0;
	static int levelIndex = 0; // which level to play
	static int animSpeed = 0; // stage within the current level
	boolean dirty = false;
	static int worldIndex = 0; // which world to play
	static int savedTimer = 0;
	static int cameraX = 0;
	static int frameCounter = 0;
	static int counts[] = new int[5];
	static int levelBonus[] = new int[5];
	boolean backgroundReady = false;
	static int bannerState = 0;
	static long bannerCountdown = 0;
	static long clockA = 0;
	/**
	 * Indexed by boardSize; setState forces entry 0 for screens 4, 10 and 23 and entry 1 for
	 * screen 22 when they are entered.
	 */
	static int buttonSelections[] = new int[48]; // index of menu option currently selected, per screen
	static int highlightPulse = 0;
	/**
	 * Two rows of strip offsets for scrollOrgans; setState refills both with 0, 5, 10 ... 115, one
	 * per column index.
	 */
	static int rankTable[][] = new int[2][24];
	public static int languageIndex = 0;
	int languageSlot = 0;
	/**
	 * One flag per level, sized from levelLengths; advanceStage sets a level's flag to 1 when its
	 * last stage ends.
	 */
	static int itemFlags[] = new int[levelLengths.length]; // levels completed

	public static Image lcellsImage;
	public static Image titleImage;
	public static Image cellSprite;
	private static Image backImage2;
	private static Image organsImage;
	private static Image backImage3;
	private static Image cursorImage2;

	private static Image[] bioCellImages = new Image[4];
	private static Image[] buttonImages = new Image[4];
	private static int deathIndex = 0;
	private static Image splashImage;
	private static int[] bodyPixels;

	int bodyOffset;

	/**
	 * Per-cell tables with two sides of fieldSize entries each; renderRegion addresses them with
	 * (side, index) pairs taken from activeCells.
	 */
	public static int columns[][] = new int[2][fieldSize];
	static int states[][] = new int[2][fieldSize];
	static int cellX[][] = new int[2][fieldSize];
	static int cellY[][] = new int[2][fieldSize];
	static int cellTimers[][] = new int[2][fieldSize];
	static int angleSeed[][] = new int[2][fieldSize];
	static int channelVolumes[] = {0,0,0,0};
	static int channelPans[] = {0,0,0,0};
	static int channelPitches[] = {0,0,0,0};

	static long lastFrameTime = 0;
	static int horizonY;

	/**
	 * Same size as the screen; renderRegion reads pixels back out of it, so region clipping is
	 * done against 176x208.
	 */
	Image backBuffer = Image.createImage(176, 208);
	Graphics backGraphics = null;
	/**
	 * 900 ints is exactly a 30x30 source region, the size drawCursor asks renderRegion to read.
	 */
	int pixelBufferA[] = new int[900]; // unscaled region
	/**
	 * Holds the scaled square; the corner cutting in renderRegion writes with a fixed 48-int
	 * stride, so at least 48x48 = 2304 entries are needed.
	 */
	int pixelBufferB[] = new int[3600]; // scaled region
	/**
	 * Room for 20 rows of 176 pixels, but initBackground only fills the first 15 rows; the rest
	 * stays transparent.
	 */
	int pixelBuffer[] = new int[176*20];
	int backPixels[] = new int[2304];
	/**
	 * Pairs of (side, index); activeCount counts ints, not pairs, which is why renderRegion steps
	 * through it by 2.
	 */
	int activeCells[] = new int[16*2]; // active cells
	int activeCount = 0; // number of active cells
	Image cellImage = Image.createImage(48,48); // scaled ball
	Graphics cellGraphics = cellImage.getGraphics(); // scaled ball brush
	/**
	 * 1444 = 38x38; renderRegion indexes it with a 38-int row stride.
	 */
	static int[] cellMask = new int[1444]; // drawing mask for scaled ball
	int bounceX; // animated ball left bounds
	int bounceY; // animated ball upper bounds
	int actionKind = 0; // what kind of animated panel action to invoke
	int actionIndex = 0; // which animated panel action to invoke
	/**
	 * One ARGB colour per gradient row, with alpha rising from 0x30 to 0xC0 at row 7 and falling
	 * back again.
	 */
	int gradientColors[] = { 0x3000E0FF, 0x5000E0FF, 0x7000E0FF, 0x8000E0FF,
							0x9000E0FF, 0xA000E0FF, 0xB000E0FF, 0xC000E0FF,
							0xB000E0FF, 0xA000E0FF, 0x9000E0FF, 0x8000E0FF,
							0x7000E0FF, 0x5000E0FF, 0x3000E0FF };

	public boolean keyUp = false;
	public boolean keyDown = false;


	/**
	 * Sets the countdown to 75; nothing in the shown code decrements it.
	 */
	private static void resetPauseTimer() {
		flashCountdown = 75;
	}

	/**
	 * Draws the cached lines for the given screen one below another and returns the y just below
	 * the last line. With a menu font of 10 px the line height is 12, so three lines from y=20
	 * land at 20, 32 and 44 and the method returns 56.
	 */
	private int drawMenuItems(Graphics graphics, int screen, int y) {

		final int fontSize = Scene.fontMetrics[1]; //menu font
		final int lineHeight = fontSize + 2;

		// The code relies on wrapText filling menuItems here, since the loop below calls size() on
		// it.
		if(menuItems == null)
			wrapText(readBabbleWord(screen), 172, 1);

		int count = 0;
		for(int i = 0; i < menuItems.size(); i++, count++) {
			drawTextRow(graphics, (String)menuItems.elementAt(i), y + lineHeight*i,
			        0, 208, 1);
		}
		return y + lineHeight*count;
	}

	/**
	 * Worlds 0 and 2 share paths.png and worlds 1 and 3 use paths2.png; the field is cleared
	 * first, so a failed load leaves it null rather than holding the old world's image.
	 */
	static private void loadPathsImage() {
		cellSprite = null;
		try {
			if (worldIndex == 0 || worldIndex == 2) {
				cellSprite = Image.createImage("/paths.png");
			} else {
				cellSprite = Image.createImage("/paths2.png");
			}
		} catch (IOException e) {
			// Error loading image
			System.out.println("error " + e.toString());
		}

	}

	/**
	 * cameraX remembers which world's images are loaded, so the body images are reloaded only when
	 * the world changes or backImage2 was cleared, as advanceStage and loadMenuImages do. The
	 * mbody image is decoded into bodyPixels and then dropped, keeping only its pixels. Any
	 * exception is swallowed and can leave the images partly loaded.
	 */
	private static void loadPlayfield() {
		titleImage = null;
		if (worldIndex != cameraX)
			backImage2 = null;
		cameraX = worldIndex;
		if (backImage2 == null) {
			try {
				splashImage = Image.createImage("/mbody" + worldIndex + ".png");
				bodyPixels = new int[splashImage.getWidth()*splashImage.getHeight()];
				splashImage.getRGB(bodyPixels, 0, splashImage.getWidth(), 0, 0, splashImage.getWidth(), splashImage.getHeight());
				splashImage = null;
				backImage2 = Image.createImage("/bodymap" + worldIndex + ".png");
				organsImage = Image.createImage("/organs.png");
			} catch (Exception e) {}
		}
	}

	private static void loadTitleImage() {
		if (titleImage == null) {

			try {
				titleImage = Image.createImage("/title.png");

			} catch (Exception e) {}

		}
	}

	/**
	 * Loads the menu background and the four biocell images, then always releases the title, body
	 * map and organs images, even if a load failed. A later loadPlayfield therefore reloads the
	 * body images.
	 */
	private static void loadMenuImages() {
		try {

			backImage3 = Image.createImage("/menubg2.png");

			for(int i = 0; i < 4; i++) {
				bioCellImages[i] = Image.createImage("/biocell" + i + ".png");
			}

		} catch (Exception e) {}
		titleImage = null;
		backImage2 = null;
		organsImage = null;
	}

	/**
	 * Looks for the first eventTable row matching the current level and the given kind. Kind 0
	 * matches only at the first stage (animSpeed <= 0) and kind 255 only at the last stage of the
	 * level. On a match it starts the round from column 3 of the row; if startRound refuses, it
	 * returns false with deathIndex reset to 0. On success it records column 4 in deathIndex, sets
	 * actionKind to 3 and remembers the row in actionIndex. The method does nothing while dirty is
	 * set.
	 */
	private boolean tryAction(int kind) {

		if (dirty) {
			return false;
		}

		// Cleared before the scan so a miss or a refused round leaves no stale action behind.
		actionKind = 0;
		deathIndex = 0;
			for (int i = 0; i < eventTable.length; i++) {
				if (levelIndex == eventTable[i][0] && kind == eventTable[i][1] &&
				   (kind != 0 || animSpeed <= 0) &&
				   (kind != 255 || animSpeed >= levelLengths[levelIndex].length - 1)) {

					if (!startRound(eventTable[i][3], 0, 0)) {
						return false;
					}
					deathIndex = eventTable[i][4];
					actionKind = 3;
					actionIndex = i;
					return true;
				}
			}
			return false;
	}

	/**
	 * Draws the sliding text panel for activeSlot, whose text is panelTextIds[activeSlot - 1].
	 * animPhase 0 places it at the screen bottom, phase 1 eases it towards the target y, and any
	 * later phase speeds it upward off screen. Once it has fully left, it ends the slot and adds
	 * the time since startTime to elapsedTotal. It also scrolls the text with keyUp and keyDown.
	 */
	private void drawPanel(Graphics graphics) {

		// The extra row leaves room for the arrows: with 2 text lines rowCount becomes 3, giving a
		// panel height of 8*3 + 4 = 28.
		int rowCount = 5; // max 4 rows of text

		if (dirSign == 0 && activeSlot <= 8) {
			return;
		}

		final int rowHeight = 8;

		// The icon is split so three quarters stick above the panel body and one quarter overlaps
		// it; a 32 px tall icon gives 24 and 8.
		final int imageHeight = (buttonImages[deathIndex].getHeight()>>2)*3;
		final int imageHeightDelta = buttonImages[deathIndex].getHeight()>>2;

		// Re-rolled on every drawn frame.
		lastFrameTime = 600 + randomInt(450);
		final int textIndex = activeSlot - 1;
		if (menuItems == null) {
			gridHeight = 0;
			wrapText(readBabbleWord(panelTextIds[textIndex]), 161, 4);
		}
		if (menuItems.size() < 5) {
			rowCount = menuItems.size() + 1;
		}

		int panelHeight = rowHeight*rowCount + 4; //get panel height

		int panelTargetY;
		// bodyHeight latches the first cell's y only for slot 1; other slots reuse the last
		// latched value to pick top or bottom placement.
		if (activeSlot == 1) {
			bodyHeight = cellY[0][0];
		}
		if (bodyHeight > 104) {
			panelTargetY = 41; //render panel at top
		} else {
			panelTargetY = 104; // render panel at bottom
		}
		// Screen 37 places the panel at a fixed y and sizes it to all wrapped lines, ignoring the
		// five-row cap above.
		if (boardSize == 37) {
			panelTargetY = 69;
			panelHeight = rowHeight*(menuItems.size() + 1) + 4; //get panel height
		} else if (activeSlot > 8) {
			panelTargetY = 34;
		}
		panelTargetY += imageHeight;
		int panelCurrentY;
		if (animPhase == 0) {
			// The start value is measured from the screen bottom (208), so the first frame draws
			// the panel just off screen.
			lastDir = (208-panelTargetY)<<8;
			animPhase = 1;
			panelCurrentY = 208;
		} else if (animPhase == 1) {
			lastDir -= (lastDir - panelTargetY) >> 1;
			panelCurrentY = panelTargetY + (lastDir >> 8 );
		} else {
			// On the exit path lastDir grows by half its excess each frame, so the panel
			// accelerates upward; if it starts too close to the target it is pushed out by 1024
			// first so the growth has something to double.
			if (lastDir - panelTargetY < 8) {
				lastDir = panelTargetY + 1024;
			}
			lastDir += (lastDir - panelTargetY) >> 1;
			panelCurrentY = panelTargetY - (lastDir >> 8 );
			// Fires only once the whole panel, including its height, is above the top edge.
			if (panelCurrentY < -(panelHeight)) {
				// Leaving slot 1 also schedules event 4 after 3000 ms and starts a 75-step
				// cooldown; both branches then stop the slot timer.
				if (activeSlot == 1) {
					bannerState = 0;
					scheduleEvent(4, 3000L, 2);
					cooldown = 75;
					activeSlot = 0;
					elapsedTotal += System.currentTimeMillis() - startTime;
					startTime = 0;
				} else {
					activeSlot = 0;
					elapsedTotal += System.currentTimeMillis() - startTime;
					startTime = 0;
				}
				bannerTimer = 1;
				bannerOffset = Scene.fontMetrics[1];
				return;
			}
		}
		// The bright pass draws the stepped corner rows one pixel wider and one more row than the
		// dark pass, so after the dark pass only a one-pixel bright edge remains.
		graphics.setColor(0x00E0FD);
		for (int k = 0; k < 9; k++) {
			graphics.fillRect(0, panelCurrentY - 3 + panelHeight + 2 + k, 58-k + 1, 1);
			graphics.fillRect(118+k-1, panelCurrentY - 2 - k - imageHeightDelta, 58, 1);
		}
		graphics.setColor(0x000F42);
		for (int k = 0; k < 8; k++) {
			graphics.fillRect(0, panelCurrentY - 3 + panelHeight + 2 + k, 58-k, 1);
			graphics.fillRect(118+k, panelCurrentY - 2 - k - imageHeightDelta, 58, 1);
		}
		graphics.setColor(0x000F42);
		// The dark fill also covers the quarter of the icon that overlaps the panel top.
		graphics.fillRect(0, panelCurrentY - 3 - imageHeightDelta, 176,  panelHeight + 2 + imageHeightDelta);
		graphics.setColor(0x00E0FD);
		graphics.fillRect(0, panelCurrentY - 3 - imageHeightDelta, 168, 1);
		graphics.drawLine(168, panelCurrentY - 3 - imageHeightDelta, 176, panelCurrentY - 3 - imageHeightDelta + 8);
		graphics.fillRect(0+8, panelCurrentY - 3 + panelHeight + 2, 176, 1);
		graphics.drawLine(0, panelCurrentY - 3 + panelHeight + 2 - 8, 0+8, panelCurrentY - 3 + panelHeight + 2);


		graphics.drawImage(buttonImages[deathIndex], 4, panelCurrentY - 3 - imageHeight - imageHeightDelta, 0);

		// The title text id is 123 plus deathIndex, so each panel icon has its own heading; it is
		// drawn onto backGraphics rather than the graphics argument.
		drawText(backGraphics, readBabbleWord(123+deathIndex),
            4 + buttonImages[deathIndex].getWidth() + 7, panelCurrentY - 3 - 10, 0, 208, 4);

		int i, offset;

		// offset follows each row's y so only rows fully inside the text area are drawn; rows
		// scrolled past either edge are skipped.
		offset = panelCurrentY + gridHeight; //scroll menu when needed
		for(i = 0; i < menuItems.size(); i++) {
			if (offset > panelCurrentY-rowHeight && offset < panelCurrentY + panelHeight - rowHeight - 2) {
				drawText(graphics,
					(String)menuItems.elementAt(i), 0 + rowHeight - 1,
					panelCurrentY + rowHeight*i + gridHeight + 2,
					panelCurrentY, panelHeight - rowHeight - 2,
					4);
			}
			offset += rowHeight;
		}
		// The up arrow shows once the text has been scrolled (gridHeight < 0); the down arrow
		// shows while the text is taller than the panel.
		drawArrows(backGraphics, 7, 165,
					panelCurrentY + panelHeight - 2, (gridHeight < 0? 1:0),
					(rowHeight*i + rowHeight + gridHeight+4 >
					panelHeight? 1:0),rowHeight, 0x0000E0F3);
		// Scrolling moves 2 px per frame while a key is held and stops at the same bounds that
		// control the arrows.
		if (rowHeight*i + rowHeight + gridHeight+4 > panelHeight &&
		    keyDown) {
			gridHeight -= 2; //scroll menu when needed
		}
		if (gridHeight < 0 &&
			keyUp) {
			gridHeight += 2; //scroll menu when needed
		}

	}

	/**
	 * Clears the per-stage counters and moves to the next stage. After a level's last stage it
	 * marks the level done and takes the next level from levelOrder for the current world. After
	 * the world's last level it moves to the next of four worlds, wrapping 3 back to 0, and drops
	 * backImage2 so loadPlayfield reloads. For a level with 3 stages, animSpeed going from 2 to 3
	 * triggers the move to the next level.
	 */
	private static void advanceStage() {
		for (int i =0; i<4; i++) {
			counts[i] = 0;
			levelBonus[i] = 0;
		}
		levelBonus[4] = 0;
		animSpeed++;
		if (animSpeed >= levelLengths[levelIndex].length) {
			savedTimer++;
			if (savedTimer >= levelOrder[worldIndex].length) {
				savedTimer = 0;
				worldIndex++;
				if (worldIndex >= 4) {
					worldIndex = 0;
				}
				backImage2 = null;
			}
			// Flagged before levelIndex is replaced, so the finished level is the one marked.
			itemFlags[levelIndex] = 1;
			levelIndex = levelOrder[worldIndex][savedTimer];
			animSpeed = 0;
			// A level id outside levelLengths falls back to level 0 instead of indexing past the
			// table.
			if (levelIndex >= levelLengths.length) {
				levelIndex = 0;
			}
		}
	}

	/**
	 * Moves a magnifying ball back and forth along y 180-style rows at 4 px per frame, turning at
	 * x 152 and x 24. It magnifies a 30x30 area around the ball into a 48x48 round image and then
	 * draws cursorImage2 centred on the ball.
	 */
	private void drawCursor(Graphics graphics) {
		// draw ball
		ballSize = 48;
		// ballSize must be 48 here because renderRegion's corner cutting assumes a 48-pixel
		// stride.
		renderRegion(ballX-17, ballY-17, 30, 30, true);

		graphics.drawImage(cursorImage2, ballX-25, ballY-25, 0);
		if (cursorDirection == 1) {
			ballX+=4;
		} else {
			ballX-=4;
		}
		if (ballX >= 76*2) {
			cursorDirection = 0;
		}
		if (ballX <= 12*2) {
			cursorDirection = 1;
		}

	}

	/**
	 * Reads a screen-clipped rectangle from backBuffer and scales it into a ballSize square with
	 * nearest-neighbour sampling in 8.8 fixed point. With drawDirect, it cuts the corners and draws
	 * the result straight onto backGraphics. Otherwise it draws the square into cellImage,
	 * overlays the sprites of the active cells scaled by ballSize/34, and reads the result into
	 * backPixels through cellMask.
	 */
	private void renderRegion(int regionX, int regionY, int regionWidth, int regionHeight, boolean drawDirect) {
		int x;
		int y;
		int nx;
		int ny;
		int squareX;
		int squareY;
		int clampedX;
		int clampedY;

		x = regionX;
		y = regionY;
		nx = regionWidth;
		ny = regionHeight;
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (x + nx >= 176) {
			nx = 176-x;
		}
		if (y + ny >= 208) {
			ny = 208-y;
		}


		backBuffer.getRGB(pixelBufferA, 0, nx, x, y, nx, ny);

		int p = 0;
		int q = 0;
		// One step serves both axes, so the source is treated as square and ny is not used for
		// scaling. For nx 30 and ballSize 48, step = 7680/48 = 160, which is 0.625 source pixels per
		// output pixel.
		int step = (nx << 8) / ballSize;
		int srcX = 0;
		int srcY = 0;
		int srcLineOffset = 0;
		int k = ballSize*ballSize;

		// scale the region into a ballSize x ballSize square, same step in both directions

		while (p < k) {

			pixelBufferB[p++] = pixelBufferA[srcLineOffset + (srcX >> 8)];

			q++;
			srcX += step;

			// At the end of each output row, the vertical position advances by the same step and
			// selects the source row at (srcY >> 8) * nx.
			if (q == ballSize) {
				srcY += step;
				srcX = 0;
				q = 0;
				srcLineOffset = (srcY >> 8) * nx;

			}
		}

		// Top-left corner of the square centred on the ball; the clamped copy becomes bounceX and
		// bounceY and is used as the origin for the cell positions below.
		squareX = ballX-(ballSize>>1);
		squareY = ballY-(ballSize>>1);
		clampedX = squareX;
		clampedY = squareY;
		if (clampedX < 0) {
			clampedX = 0;
		}
		if (clampedY < 0) {
			clampedY = 0;
		}

		bounceX = clampedX;
		bounceY = clampedY;

		if (drawDirect) { // on main menu just one image

			// cut the corners off the square
			for (int i = 0; i < organSizes.length; i++) {
				for (int j = 0; j < organSizes[i]; j++) {
					pixelBufferB[i*48+j] = 0;
					pixelBufferB[i*48+47-j] = 0;
					pixelBufferB[(47-i)*48+j] = 0;
					pixelBufferB[(47-i)*48+47-j] = 0;
				}
			}
			backGraphics.drawRGB(pixelBufferB, 0, ballSize, clampedX, clampedY, ballSize, ballSize, true);
			return;

		}

		cellGraphics.drawRGB(pixelBufferB, 0, ballSize, 0, 0, ballSize, ballSize, true);

		for (int n = 0; n < activeCount; n+=2) {

			// Positions are scaled by ballSize/34, so at ballSize 34 (set by setState for screen
			// 2) they are unchanged; a cell at x 17 lands at 24 when ballSize is 48.
			int xPlace = cellX[activeCells[n]][activeCells[n+1]]*ballSize / 34;
			int yPlace = cellY[activeCells[n]][activeCells[n+1]]*ballSize / 34;

			final int type = states[activeCells[n]][activeCells[n+1]];
			// angleSeed >> 10 picks a frame and << 2 turns it into an offset, since each rect
			// holds four ints (x, y, width, height); a seed of 2048 gives frame 2 and offset 8.
			final int j = (angleSeed[activeCells[n]][activeCells[n+1]] >> 10) << 2;
			int minY = 0;
			int maxY = 0;
			int minX = 0;
			int maxX = 0;

			// For queue records on the same side whose column range covers this cell, types 34 and
			// 35 give a y band and types 27 and 28 an x band, each ordered low to high. The cell
			// is drawn only if no band was found (min <= 0) or the ball lies outside it.
			for (int e = 0; e < queueTail; e+=10) {

				if (activeCells[n] == queueY[e+1]
						&& columns[activeCells[n]][activeCells[n+1]] >= queueY[e+4]
						&& columns[activeCells[n]][activeCells[n+1]] <= queueY[e+9] + (horizonY<<1)) {
					if (queueY[e] == 34 || queueY[e] == 35) {
						minY = queueY[e+3];
						maxY = queueY[e+8];
						if (minY > maxY) {
							minY = queueY[e+8];
							maxY = queueY[e+3];
						}
					}
					if (queueY[e] == 27 || queueY[e] == 28) {
						minX = queueY[e+2]+23;
						maxX = queueY[e+7]+2;
						if (minX > maxX) {
							minX = queueY[e+7]+23;
							maxX = queueY[e+2]+2;
						}
					}
				}
			}
			int localX = xPlace - bounceX*ballSize/34;
			int localY = yPlace - bounceY*ballSize/34;

			if (cellTimers[activeCells[n]][activeCells[n+1]] > 0) {
				// Each timer frame lasts two ticks: a timer of 5 gives frame (5-1) >> 1 = 2 and
				// rect offset 8 into cellSpriteRects.
				int rect = ((cellTimers[activeCells[n]][activeCells[n+1]]-1) >> 1) << 2;
				int clipX = localX-((cellSpriteRects[2+rect]*ballSize/34)>>1);
				int clipY = localY-((cellSpriteRects[3+rect]*ballSize/34)>>1);
				cellGraphics.setClip(clipX,
	                                 clipY,
	                                 cellSpriteRects[2+rect],
	                                 cellSpriteRects[3+rect]);
	        	if ((minX <= 0 || ballX <= minX || ballX >= maxX) && (minY <= 0 || ballY <= minY || ballY >= maxY)) {
                    cellGraphics.drawImage(lcellsImage,
                                        clipX-cellSpriteRects[0+rect],
                                        clipY-cellSpriteRects[1+rect],
                                        0);
                }
			} else {
				int clipX = localX-((bodySpriteRects[type][2+j]*ballSize/34)>>1);
				int clipY = localY-((bodySpriteRects[type][3+j]*ballSize/34)>>1);
				cellGraphics.setClip(clipX,
	                                 clipY,
	                                 bodySpriteRects[type][2+j],
	                                 bodySpriteRects[type][3+j]);
	        	if ((minX <= 0 || ballX <= minX || ballX >= maxX) && (minY <= 0 || ballY <= minY || ballY >= maxY)) {
                    cellGraphics.drawImage(lcellsImage,
                                        clipX-bodySpriteRects[type][0+j],
                                        clipY-bodySpriteRects[type][1+j],
                                        0);
                }
			}

		}

		// Resets the clip so later drawing into cellGraphics is not confined to the last sprite's
		// rectangle.
		cellGraphics.setClip(0,0, 176,208);

		int offsetY = 0;
		int offsetX = 0;
		// When the square hangs off the left edge, offsetX shifts the mask. When it hangs off the
		// top, fewer rows are read and offsetY skips that many 38-wide mask rows.
		if (squareX < 0) {
			cellImage.getRGB(backPixels, 0, ballSize, 0, 0, ballSize, ballSize);
			offsetX = -squareX;
		} else {
			if (squareY < 0) {
				cellImage.getRGB(backPixels, 0, ballSize, 0, 0, ballSize, ballSize+squareY);
				offsetY =  - squareY*38;
           	} else {
				cellImage.getRGB(backPixels, 0, ballSize, 0, 0, ballSize, ballSize);
			}
		}

		// apply the round mask and clear what was cut off at the screen edges
		for (int i = 0; i < 38*38-offsetY; i+=38) {
			for (int j2 = 0; j2 < 38-offsetX; j2++) {
				backPixels[i+j2] = backPixels[i+j2] & cellMask[i+j2+offsetY+offsetX];
			}
			for (int j2 = 38-offsetX; j2 < 38; j2++) {
				backPixels[i+j2] = 0;
			}
		}
		for (int i = 1444-offsetY; i < 1444; i++) {
				backPixels[i] = 0;
		}

	}

	/**
	 * Switches to a screen and resets its per-screen state. Screen 2 resets the ball size and text
	 * scroll and restarts the banner; every other screen rebuilds the gradient strip. Screen 1
	 * also starts the cursor at (24, 180) and sets clockA 3000 ms past animTick. Screen 6 runs
	 * tick once at once. menuItems is cleared so the new screen wraps its own text.
	 */
	private void setState(int state) {

		boardSize = state;

		if(boardSize == 4 || boardSize == 10 || boardSize == 23) {
		 	buttonSelections[boardSize] = 0;
		}

		if(boardSize == 22) {
		 	buttonSelections[boardSize] = 1;
		}


		if(boardSize != 2) {
			initBackground();
		}

		else {
			ballSize = 34;
			gridHeight = 0;
			if (bannerState == 4) {
				bannerCountdown = 45;
			}
			bannerTimer = 1;
			bannerOffset = Scene.fontMetrics[1];

		}
		highlightPulse = 0;
		inputConsumed = 1;

		if(state == 1) {
			clockA = animTick+3000;
			ballX = 24;
			ballY = 180;
		}
		languageSlot = 0;

		bodyOffset = -134217728;


		int offset = 0;
		// Spaces the strips 5 apart in both rows: 0, 5, ... 115 for the 24 entries.
		for(int i=0; i < rankTable[0].length; i++) {
			rankTable[0][i] = offset;
			rankTable[1][i] = offset;
			offset += 5;
		}

		animPhase = 0;

		menuItems = null;

		if(state == 6) {
			tick();
		}

	}


	/**
	 * Fills the first 15 rows of pixelBuffer with a horizontal gradient whose alpha falls by half
	 * the distance from the centre column 88. For row 7 (alpha 0xC0), x = 0 gives dist = 88 and an
	 * alpha of 0xC0 - 44 = 0x94. The lowest row alpha is 0x30 (48) and the largest subtraction is
	 * 44, so the alpha never goes below zero.
	 */
	private void initBackground() {

		int x,y;

		for (int i = 0; i < pixelBuffer.length; i++) {
			pixelBuffer[i] = 0x00000000;
		}

		int dist;
		for (y = 0; y < 15; y++) {
			for (x = 0; x < 176; x++) {

				dist = 88 - x;
				if (dist < 0) {
					dist = x - 88;
				}
				// alpha fades towards both sides
				pixelBuffer[y * 176 + x] = (gradientColors[y] & 0xFF00FFFF) - ( ( ( dist ) >> 1 ) << 24);

			}

		}

		backgroundReady = true;
	}

	/**
	 * Draws the wave polyline from waveCoords, stored as x,y pairs, with darker lines one pixel
	 * above and below. Each point eases one pixel per frame towards waveBase[1], and each colour
	 * fades a little every frame. languageIndex walks through the points 2 at a time, wrapping
	 * after 50; at each call it resets one point to its waveBase height and to full brightness,
	 * sending a ripple along the line.
	 */
	private static void drawWaves(Graphics graphics) {

		final int midState = 1;

		// draw waves on intro screen
		int nextX, targetY;
		targetY = waveBase[midState];
		for (int i = 0; i < waveCoords.length - 2; i+=2) {

			nextX = waveCoords[i+2];
		    // The shadow keeps only the green and blue bytes of the line colour and darkens each
		    // by 0x20.
		    graphics.setColor((waveColors[i] & 0x0000FFFF) - 0x00002020);
			graphics.drawLine(waveCoords[i], waveCoords[i+1] - 1, nextX, waveCoords[i+3] - 1);
			graphics.drawLine(waveCoords[i], waveCoords[i+1] + 1, nextX, waveCoords[i+3] + 1);
			graphics.setColor(waveColors[i]);
			graphics.drawLine(waveCoords[i], waveCoords[i+1], nextX, waveCoords[i+3]);
			if (waveCoords[i+1] > targetY) {
				waveCoords[i+1]--;
			}
			if (waveCoords[i+1] < targetY) {
				waveCoords[i+1]++;
			}
			waveColors[i] -= 0x00010506;
		}
		if (languageIndex < waveCoords.length) {
		    waveCoords[languageIndex+1] = waveBase[languageIndex+1];
			waveColors[languageIndex] = 0x0040E0FF;
		}
		languageIndex += 2;
		if (languageIndex > 50) {
			languageIndex = 0;
		}
	}

	/**
	 * Draws stripCount strips, each 3 pixels tall and 24 wide, clipped from organsImage at y offsets
	 * from rankTable[currentIndex]. The source offset cycles through 8 DISTORTIONS pairs so
	 * neighbouring strips show different parts of the image. Each call moves every strip up by 1,
	 * but row 1 moves only on odd frameCounter values, so it scrolls at half speed. organsImage is
	 * loaded on first use if loadMenuImages had released it.
	 */
	private static void scrollOrgans(Graphics graphics, int x, int y, int stripCount, int currentIndex) {

		int i;

		int organIndex = 0;
		final int[] DISTORTIONS = {
		                         295, 8,
		                         295, 12,
		                         295, 16,
		                         295, 20,
		                         295, 24,
		                         295, 26,
									295,31,
									295,35
		                         };

	    if (organsImage == null) {
            try {
                             organsImage = Image.createImage("/organs.png");
            } catch (IOException e) {}
        	}

		for(i = 0; i < stripCount; i++) {
			graphics.setClip(x, y + rankTable[currentIndex][i], 24, 3);
			graphics.drawImage(organsImage, x - DISTORTIONS[organIndex<<1], y - DISTORTIONS[(organIndex<<1)+1] +
		                             rankTable[currentIndex][i], 0);
			organIndex++;
			organIndex = organIndex&7;
			if (currentIndex == 1) {
				if ((frameCounter&1) == 1) {
					rankTable[currentIndex][i] -= 1;
				}
			} else {
				rankTable[currentIndex][i] -= 1;
			}
			if (rankTable[currentIndex][i] < 0) {
				// A strip that scrolls past the top wraps to stripCount*5; with 24 strips spaced 5
				// apart that is 120, which keeps the spacing even.
				rankTable[currentIndex][i] = stripCount*5;
			}
		}
		// The clip is restored to the full screen so later drawing is not limited to the last
		// strip.
		graphics.setClip(0,0, 176,208);

	}

	/**
	 * Claims the first of four channel slots whose pitch is 0, starting it at volume 176 with a
	 * random pan offset by 26 and pitch 1. If all four slots are busy, the call does nothing.
	 */
	private static void startDrop() {
		for (int r = 0; r < 4; r++) {
			if (channelPitches[r] == 0) {
				channelVolumes[r] = 176;
				channelPans[r] = randomInt(156) + 26;
				channelPitches[r] = 1;
				break;
			}
		}


	}
}

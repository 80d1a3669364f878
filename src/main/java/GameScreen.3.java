/*
 * Runs a row-matching board drawn on a J2ME game canvas, plus its particle, ripple and bitmap-text
 * drawing. findMatches2 scans each row of cell values for three equal cells and records the run in
 * hintStart/hintEnd and matchLength. awardMatch turns a found match into popups, counters and
 * bonus totals. advanceAnimations steps per-cell clear timers, spawns particles and ripples, then
 * closes the gap left by a cleared block. Particles and ripples live in fixed int pools that the
 * spawn methods fill and the draw methods advance and free each frame, and nearly all of this
 * state is static and shared.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Scene {

	static String message = "";

	public int selectedIndex = 0;
	final String[] selectLabels = {"", "SELECT", "S\u00c9LECT.", "AUSW.", "SELEZ.", "SELEC."};
	final String[] exitLabels = {"", "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR"};

	public int[] menuOrder = {0, 1, 2, 3, 4};

	public static int boardSize = 11;
	public int boardHeight = 11;

	public static char chars[] = new char[6];
	public static int nameLength = 0;

	private static Vector menuItems = null;
	
	public static int cursorRow = 4;

	public static int activeSlot2 = 0;
	private static int comboMultiplier = 1;
	
	/**
	 * One entry per whole degree, 0 to 359; drawParticles multiplies an entry by a speed and adds
	 * it to a 14-bit fixed-point position, so any angle stored in a particle must stay in that
	 * range.
	 */
	static short[] sinTable = new short[360];
	static short[] cosTable = new short[360];

	/**
	 * Particle pool of 1515 / 5 = 303 slots; a slot is free while its first word is 0.
	 */
	static int[] occupancy = new int[1515];
	/**
	 * Ripple pool of 24 / 3 = 8 slots holding age, x and y; an age of 0 marks the slot free.
	 */
	static int[] colorTable = new int[24];

	/**
	 * While above zero, advanceAnimations does nothing.
	 */
	static int activeSlot = 0;
	static int frameCounter = 0;

	/**
	 * Per-row clear stage: 0 means no clear is pending, and advanceAnimations raises it as it
	 * collapses the row.
	 */
	static int[] clearPending = {0, 0};
	/**
	 * hitsB and hitsC bound, inclusive, the block being cleared in each row; findMatches2 skips
	 * windows starting inside it.
	 */
	static int[] hitsB = {0, 0};
	static int[] hitsC = {0, 0};
	/**
	 * Index range of the run found by findMatches2, or -1 when there is none.
	 */
	static int[] hintStart = {0, 0};
	static int[] hintEnd = {0, 0};

	static int bonusCount = 0;
	static int bonusFlag2 = 0;
	static int matchLength = 0;
	static int flags = 0;
	static int bonusTimer = 0;
	
	static int[] counts = new int[5];
	static int[] levelBonus = new int[5];
	
	static int bannerState = 0;
	public static int accentIndex = -1;

	private static Image[] fontImages = new Image[3];

	public static int[][] columns = new int[2][((GameScreen) null).fieldSize];
	static int[] rowBaseX = new int[2];
	static int[] endPos = new int[2];
	/**
	 * Live cell count of each row; it starts at 8 and shrinks when advanceAnimations removes a
	 * cleared block.
	 */
	static int[] hitboxW = {8, 8};
	
	static int ammoTotal = 0;
	
	static long[] bonusTimers = {0, 0};
	static int[] flags2 = {0, 0};
	/**
	 * -1 when the last match had no cell of 5 or above; otherwise awardMatch shows a random event.
	 */
	static int specialIndex = -1;

	/**
	 * Number of rows that findMatches2 and advanceAnimations visit; with 1, only row 0.
	 */
	static int bonusCount2 = 1;
	
	static int[][] cells = new int[2][((GameScreen) null).fieldSize];
	static int[][] cellX = new int[2][((GameScreen) null).fieldSize];
	static int[][] cellY = new int[2][((GameScreen) null).fieldSize];
	static int[][] layerQ = new int[2][((GameScreen) null).fieldSize];
	static int[][] cellTimers = new int[2][((GameScreen) null).fieldSize];
		
	static int horizonY;

	Graphics backGraphics = null;

	/**
	 * drawRipples writes only the first two 176-pixel rows of this buffer.
	 */
	int[] pixelBuffer = new int[176 * 20];
	
	/**
	 * Stops at the first run found, so at most one hint is set per call.
	 */
	private void findMatches2() {
		int row, first;
		int triples = 0;
		int noSpecialCand, specialCand;

		// Reset first so that a call finding nothing leaves every hint at -1 and matchLength at 0.
		hintStart[0] = -1;
		hintEnd[0] = -1;
		hintStart[1] = -1;
		hintEnd[1] = -1;

		matchLength = 0;

		for (row = 0; row < bonusCount2; ++row) {
			// A row shorter than three cells ends the whole scan, including any later rows.
			if (hitboxW[row] < 3) {
				return;
			}

			for (first = 0; first < hitboxW[row] - 3 || first == 0; ++first) {
				// Windows that start inside the block being cleared are skipped.
				if (first < hitsB[row] || first > hitsC[row]) {
					triples = 0;
					noSpecialCand = -1;
					specialCand = -1;

					// In the four-cell window, triples counts cells that are 0 or 5 and above;
					// specialCand keeps the last such cell at 5 or above, and noSpecialCand the
					// last one at 0.
					if (hitboxW[row] >= 4) {
						for (int i = first; i < first + 4; ++i) {
							if (cells[row][i] == 0 || cells[row][i] >= 5) {
								++triples;
								if (cells[row][i] >= 5) {
									specialCand = i;
								} else {
									noSpecialCand = i;
								}
							}
						}
					}

					// Windows holding two or more such cells can never match.
					if (triples <= 1) {
						// First three cells equal. For example, cells 2,2,2,3 at first 0 give
						// hintStart 0, hintEnd 2 and matchLength 3.
						if (triples == 0 && cells[row][first] == cells[row][first + 1] && cells[row][first] == cells[row][first + 2]) {
							if (first == hitsB[row]) {
								continue;
							}
							hintStart[row] = first;
							hintEnd[row] = first + 2;

							if (hitboxW[row] >= 4 && (cells[row][first + 3] == 0 || cells[row][first + 3] >= 5)) {
								hintEnd[row] = first + 3;
								noSpecialCand = selectIfEmpty(row, first + 3, noSpecialCand);
							}

							if (noSpecialCand != -1) {
								flags = triples;
							}
							matchLength = 3;
							if (specialCand >= 0) {
								specialIndex = specialCand;
							}
							return;
						} else if (hitboxW[row] >= 4 && triples == 0 && cells[row][first + 1] == cells[row][first + 2] && cells[row][first + 1] == cells[row][first + 3]) {
							if (first + 1 == hitsB[row]) {
								continue;
							}
							hintStart[row] = first + 1;
							hintEnd[row] = first + 3;

							// A fifth cell that is 0 or 5 and above stretches the hint to first +
							// 4.
							if (first + 4 < hitboxW[row] && (cells[row][first + 4] == 0 || cells[row][first + 4] >= 5)) {
								hintEnd[row] = first + 4;
								noSpecialCand = selectIfEmpty(row, first + 4, noSpecialCand);
							}

							if (noSpecialCand != -1) {
								flags = triples;
							}

							matchLength = 3;
							if (specialCand >= 0) {
								specialIndex = specialCand;
							}
							return;
						} else {
							int cnt = 0;
							int firstval = -1;
							// With exactly one 0 or special cell, three ordinary cells of the same
							// value still count. For example, cells 2,0,2,2 give firstval 2, cnt 3
							// and a hint from 0 to 3.
							if (triples == 1) {
								for (int i = first; i < first + 4; ++i) {
									if (cells[row][i] != 0 && cells[row][i] < 5 && firstval == -1) {
										firstval = cells[row][i];
										cnt = 1;
									} else if (cells[row][i] == firstval) {
										++cnt;
									}
								}

								if (cnt == 3) {
									if (first == hitsB[row]) {
										continue;
									}
									hintStart[row] = first;
									hintEnd[row] = first + 3;

									// Here flags becomes 1 when the filler cell is 0, and
									// specialIndex records it when the cell is 5 or above.
									if (noSpecialCand != -1) {
										flags = triples;
									}

									matchLength = 3;
									if (specialCand >= 0) {
										specialIndex = specialCand;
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
	 * selectIfEmpty, selectIfFive and selectIfSix return p when that cell holds 0, 5 or 6;
	 * otherwise they return current, so a caller keeps the index it already chose.
	 */
	private static int selectIfEmpty(int n, int p, int current) {
		if (cells[n][p] == 0) {
			return p;
		} else {
			return current;
		}
	}

	private static int selectIfFive(int n, int p, int current) {
		if (cells[n][p] == 5) {
			return p;
		} else {
			return current;
		}
	}

	private static int selectIfSix(int n, int p, int current) {
		if (cells[n][p] == 6) {
			return p;
		} else {
			return current;
		}
	}

	private void showRandomEvent(int n, int x, int y) {
		int i;
		// The first draw picks among three outcomes. Outcome 0, and outcome 1 when the column is
		// not far enough along, give popup 6 and add 1000 to counts[3].
		int firstDraw = randomInt(3);
		int secondRange = 3;

		// Past rowBaseX plus 20 rows of horizonY, the second draw's range shrinks from 3 to 1.
		if (columns[n][0] > rowBaseX[n] + horizonY * 20) {
			secondRange = 1;
		}

		if (firstDraw == 0) {
			addPopup(6, x, y - 16);
			counts[3] += 1000;
			return;
		} else if (firstDraw == 1) {
			// Only past 10 rows of horizonY does outcome 1 start a 150-tick bonus timer.
			if (columns[n][0] > rowBaseX[n] + horizonY * 10) {
				bonusTimers[n] = 150;
				addPopup(7, x, y - 16);
				return;
			}

			addPopup(6, x, y - 16);
			counts[3] += 1000;
			return;
		}

		i = randomInt(secondRange);
		if (i == 0) {
			flags2[n] = 1;
			addPopup(8, x, y - 16);
		} else {
			addPopup(6, x, y - 16);
			counts[3] += 1000;
		}
	}

	private void awardMatch(int n, int x, int y, int count) {
		// A filler 0 in the match forces count to 1, which takes the higher-paying branches below.
		if (flags > 0) {
			count = 1;
		}

		// The multiplier grows when the cursor is in the last tenth of the span. For example, with
		// rowBaseX 0 and endPos 100 the limit is 100 - 10 = 90, so cursorRow 95 increments it.
		if (cursorRow > endPos[activeSlot2] - ((endPos[activeSlot2] - rowBaseX[activeSlot2]) / 10)) {
			++comboMultiplier;
		}

		y += 20;
		if (specialIndex >= 0) {
			showRandomEvent(n, x, y + 32);
			dispatchAction(-1);
		} else if (ammoTotal > 0) {
			addPopup(4, x, y);
			dispatchAction(-1);
		}

		// bonusCount steps from 0 to 1, so a second award takes the 250-per-cell tier at the
		// branch below.
		if (bonusCount == 0) {
			if (bonusFlag2 > 0) {
				addPopup(3, x, y - 16);
				++counts[2];

				if (count >= 0) {
					// With matchLength 3 the popup shows 600, and levelBonus[2] gains 600 times
					// the multiplier.
					addPopup(150 * (matchLength + 1), x, y - 16);
					levelBonus[2] += 150 * (matchLength + 1) * comboMultiplier;
				} else {
					addPopup(125 * (matchLength + 1), x, y - 16);
					levelBonus[2] += 125 * (matchLength + 1) * comboMultiplier;
				}
				
				dispatchAction(1);
				startRound(4, x, y);
				resetPauseTimer();
			} else {
				dispatchAction(1);
				addPopup(1, x, y - 16);
				counts[0]++;
				// With matchLength 3, multiplier 1 and count >= 0, levelBonus[0] gains 100 here
				// and 100 more below, while the popup shows 200.
				levelBonus[0] += 25 * (matchLength + 1) * comboMultiplier;

				if (count >= 0) {
					addPopup(50 * (matchLength + 1), x, y - 16);
				} else {
					addPopup(25 * (matchLength + 1), x, y - 16);
				}

				if (count >= 0) {
					levelBonus[0] += 25 * (matchLength + 1) * comboMultiplier;
					startRound(2, x, y);
				} else {
					startRound(2, x, y);
				}

				resetPauseTimer();
			}

			bonusCount  = 1;
			bonusFlag2 = 1;
			bonusTimer = 0;
		} else if (bonusCount == 1) {
			addPopup(2, x, y - 16);
			counts[1]++;
			// With matchLength 3 and count >= 0, levelBonus[1] gains 1000 twice and the popup
			// shows 2000.
			levelBonus[1] += 250 * (matchLength + 1) * comboMultiplier;

			if (count >= 0) {
				addPopup(500 * (matchLength + 1), x, y - 16);
			} else {
				addPopup(250 * (matchLength + 1), x, y - 16);
			}

			if (count >= 0) {
				levelBonus[1] += 250 * (matchLength + 1) * comboMultiplier;
				startRound(3, x, y);
			} else {
				startRound(3, x, y);
			}

			resetPauseTimer();
		}

		if (matchLength > 0) {
			addPopup(5, x, y);
		}
	}

	private static void advanceAnimations() {
		int i;
		int k;
		int block;
		boolean done = true;

		if (activeSlot > 0) {
			return;
		}

		for (int n = 0; n < bonusCount2; ++n) {
			if (clearPending[n] == 0) {
				continue;
			}

			// Nonzero timers cycle through 1 to 7 and wrap to 0 through the mask; for example, 7
			// becomes 8 & 7 = 0. At 2 a cell bursts into 30 particles and a ripple.
			for (int p = 0; p < hitboxW[n]; ++p) {
				if (cellTimers[n][p] > 0) {
					++cellTimers[n][p];
					cellTimers[n][p] = cellTimers[n][p] & 0x7;

					if (cellTimers[n][p] == 2) {
						spawnParticles(cellX[n][p], cellY[n][p], 30, 0, 0);
						
						spawnRipple(cellX[n][p], cellY[n][p]);
					}

					// Once any timer wraps, done stays false for every later row as well.
					if (cellTimers[n][p] == 0) {
						done = false;
					}
				}
			}

			if (done) {
				continue;
			}

			// For example, hitsB 2 and hitsC 4 make a block of 3.
			block = hitsC[n] - hitsB[n] + 1;

			if (clearPending[n] == 1) {
				// A block that reaches the row's last cell is removed simply by shortening the
				// row.
				if (hitsC[n] == hitboxW[n] - 1) {
					hitboxW[n] = hitsB[n];
					++clearPending[n];
					continue;
				}

				// shift the cells behind the cleared block forward
				for (i = 0; i < hitboxW[n] - 1; ++i) {
					// For example, with hitboxW 8 and a block from 2 to 4, cells 5 to 7 move to 2
					// to 4 and hitboxW becomes 5.
					if (hitsC[n] + 1 + i >= hitboxW[n]) {
						break;
					}

					cells[n][hitsB[n] + i] = cells[n][hitsC[n] + 1 + i];
					columns[n][hitsB[n] + i] = columns[n][hitsC[n] + 1 + i];
				}

				++clearPending[n];
				hitboxW[n] -= block;

				// Every cell in front of the block gets layerQ set to block times horizonY.
				for (k = 0; k < hitsB[n]; k++) {
					layerQ[n][k] = block * horizonY;
				}

				// This path leaves clearPending at 3, while the shortening path stops at 2.
				++clearPending[n];
				continue;
			}
		}
	}
	
	// each particle takes 5 slots: state, x and y in 14-bit fixed point, angle, speed
	public static void spawnParticles(int x, int y, int count, int mode, int baseAngle) {
		int spawned = 0;
			
		// Fills the first free slots in order; it stops after count particles, or earlier when the
		// pool runs out.
		for (int i = 0;i < occupancy.length; i+= 5) {
			if (occupancy[i] == 0) {
				occupancy[i] = 1;
				occupancy[i + 1] = x << 14;
				occupancy[i + 2] = y << 14;

				if (mode > 0) {
					occupancy[i + 3] = baseAngle - 16 + randomInt(32);
					// Slot offsets are multiples of 5, so i & 1 alternates: slot 0 gets speed 2,
					// slot 5 gets speed 3.
					occupancy[i + 4] = (i & 1) + 2; 
					// The spread around baseAngle can cross 0 or 360, so the angle is wrapped to
					// stay a valid table index.
					if (occupancy[i + 3] >= 360) {
						occupancy[i + 3] -= 360; 
					}
					if (occupancy[i + 3] < 0) {
						occupancy[i + 3] += 360; 
					}
				} else {
					occupancy[i + 4] = 4 + randomInt(16);
					occupancy[i + 3] = 225 + randomInt(90);
				}

				if (++spawned == count) {
					return;
				}
			}
		}
	}

	private static void spawnRipple(int x, int y) {
		// Takes the first free slot; when all 8 slots are busy, the ripple is dropped.
		for (int i = 0; i < colorTable.length; i += 3) {
			if (colorTable[i] == 0) {
				colorTable[i] = 1;
				colorTable[i + 1] = x;
				colorTable[i + 2] = y;
				return;
			}
		}
	}

	private void drawRipples(Graphics g) {
		int x;

		for (int t = 0; t < colorTable.length; t += 3) {
			if (colorTable[t] > 0) {
				// The circle's diameter is the age plus 8, centred on the ripple; a new ripple at
				// age 1 is 9 pixels across.
				int diameter = colorTable[t] + 8;

				g.setColor(0x908080);
				g.drawArc(colorTable[t + 1] - (diameter >> 1), colorTable[t + 2] - (diameter >> 1), diameter, diameter, 0, 360);

				int rw = (colorTable[t] >> 1);
				if (rw > 176) {
					rw = 176;
				}

				for (int dy = 0; dy < 2; ++dy) {
					for (int dx = 0; dx < rw; ++dx) {
						x = dy * 176 + colorTable[t + 1] - rw / 2 + dx;
						if (x < 0 || x >= pixelBuffer.length) {
							x = 0;
						}
						// The age sets the alpha byte, so the line fades as the ripple grows;
						// out-of-range indices are redirected to index 0.
						pixelBuffer[x] = 0x40FF40 + (255 - colorTable[t]) * 0x1000000;
					}
				}

				if (colorTable[t + 2] >= 0 && bannerState == 0) {
					if (colorTable[t + 1] - rw / 2 < 0) {
						backGraphics.setClip(colorTable[t + 1] - rw / 2, 0, rw, 176 + 32);
					} else {
						backGraphics.setClip(colorTable[t + 1] - rw / 2, 0, rw, 176 + 32);
					}
					// Drawn with alpha processing into backGraphics, clipped to the ripple's span,
					// then the clip is restored to the full 176 by 208 area.
					backGraphics.drawRGB(pixelBuffer, 0, 176, 0, colorTable[t + 2], 176, 2, true);
					backGraphics.setClip(0, 0, 176, 176 + 32);
				}
				// Starting from 1, the age reaches 257 after 32 frames, and the slot is then
				// freed.
				colorTable[t] += 8;

				if (colorTable[t] >= 256) {
					colorTable[t] = 0;
				}
			}
		}
	}

	private static void drawParticles(Graphics g) {
		int i;

		for (i = 0; i < occupancy.length; i += 5) {
			if (occupancy[i] > 0) {
				// Speeds of 4 and above belong to falling particles and darken more slowly with
				// state.
				if (occupancy[i + 4] >= 4) {
					g.setColor(0xFFF0F0 - occupancy[i] * 0x0404);
				} else {
					g.setColor(0xFFF0F0 - occupancy[i] * 0x1010);
				}

				g.fillRect(occupancy[i + 1] >> 14, occupancy[i + 2] >> 14, 1, 1);

				occupancy[i + 1] += cosTable[occupancy[i + 3]] * occupancy[i + 4];
				occupancy[i + 2] += sinTable[occupancy[i + 3]] * occupancy[i + 4];

				// The state word ages every fourth frame and sets both the colour and the fall
				// rate.
				if ((frameCounter & 0x03) == 0x01) {
					occupancy[i]++;
				}

				if (occupancy[i + 4] >= 4) {
					// Falling particles drop a further state pixels each frame, so they
					// accelerate.
					occupancy[i + 2] += occupancy[i] << 14;
				}

				// Freed once below the 208-pixel area, or for slow particles once their state
				// passes 6.
				if ((occupancy[i + 2] >> 14) > 176 + 32 || (occupancy[i] > 6 && occupancy[i + 4] < 4)) {
					occupancy[i] = 0;
				}
			}
		}
	}

	private static void drawArrows(Graphics g, int left, int width, int top, int active0, int active1, int sz, int color) {
		// Two triangles, 4 pixels apart, centred on left + width / 2: the first points up from the
		// top line and the second points down to it.
		int x = left + (width >> 1) - sz - 2;
		top -= 2;

		g.setColor(color);
		if (active0 > 0) {
			g.drawLine(x, top, x + sz, top);

			g.drawLine(x + (sz >> 1), top - (sz >> 1), x + sz, top);
			g.drawLine(x, top, x + (sz >> 1), top - (sz >> 1));
		}

		x = left + (width >> 1) + 2;
		if (active1 > 0) {
			g.drawLine(x, top - (sz >> 1), x + sz, top - (sz >> 1));

			g.drawLine(x + (sz >> 1), top, x + sz, top - (sz >> 1));
			g.drawLine(x, top - (sz >> 1), x + (sz >> 1), top);
		}
	}

	/**
	 * Glyph tables hold two ints per glyph: the offset into the strip image, then the width. For
	 * example, 'A' (65) becomes 33 and costs gl[67] + spc.
	 */
	private static int measureText(String s, int font) {
		int w = 0;
		int i;
		int n = s.length();

		final int[] gl = Scene.glyphs[font];
		final int spc = Scene.spacing[font];

		for (i = 0; i < n; ++i) {
			final int code = s.charAt(i) - 32;
			// Codes above 128 after the shift count 7 pixels, and codes past the table count 4.
			if (code > 128) {
				w += 7;
			} else {
				final int ch = (code << 1) >= gl.length ? -1 : code;

				if (ch == -1) {
					w += 4;
				} else {
					w += gl[(ch << 1) + 1] + spc;
				}
			}
		}
		return w;
	}

	private static void wrapText(String txt, int w, int font) {
		final int tw = w;
		final int l = txt.length();

		// Rebuilt on every call. lineStart marks the start of the current line, and fitEnd the
		// position just after the last word that fitted.
		menuItems = new Vector();
		int lineStart = 0, fitEnd = 0;

		int nlIndex = txt.indexOf("\n", 0);
		int spIndex = 0;
		int textWidth = 0;

		try {
			while (lineStart < l) {
				if (fitEnd >= l) {
					menuItems.addElement(txt.substring(lineStart, fitEnd));
					lineStart = l;
					continue;
				}

				spIndex = txt.indexOf(" ", fitEnd);

				if (spIndex == -1) {
					spIndex = l - 1;
				}

				// A newline comes before the next space, so the text up to it ends a line,
				// splitting once first if it is too wide.
				if (nlIndex != -1 && spIndex > nlIndex) {
					textWidth = measureText(txt.substring(lineStart, nlIndex), font );

					if (textWidth > tw && fitEnd > lineStart) {
						menuItems.addElement(txt.substring(lineStart, fitEnd - 1));
						lineStart = fitEnd;
					}

					menuItems.addElement(txt.substring(lineStart, nlIndex));
					lineStart = fitEnd = nlIndex + 1;
					nlIndex = txt.indexOf("\n", lineStart);
					continue;
				}

				textWidth = measureText(txt.substring(lineStart, spIndex), font );
				// When adding the next word makes the line too wide, the line ends at fitEnd - 1,
				// dropping its trailing space, and the word starts a new line.
				if(textWidth > tw && fitEnd > lineStart) {
					menuItems.addElement(txt.substring(lineStart, fitEnd - 1));
					lineStart = fitEnd;
					continue;
				}

				fitEnd = spIndex + 1;
			}
		} catch (Exception ex) {
			System.out.println("Error Size " + menuItems.size());
		}
	}

	private static void drawText(Graphics g, String txt, int tPosY, int Hinf, int Hsup, int font) {
		if (font == 0) {
			font = 4;
		}

		int x = 0, i;
		int tWidth = 0;
		int th = Scene.lineHeight[font];
		
		int Y1 = 3;
		int Y2 = 0;

		final int l = txt.length();
		final int gl[] = Scene.glyphs[font];
		final int glOfsY = Scene.glyphOffsetY[font];
		final int spc = Scene.spacing[font];
		final int image = Scene.imageIndex[font];

		if (font == 4) {
			Y1 = 1;
		}

		if (font == 0) {
			Y2 = 1;
		}

	 	// compute total width
		for (i = 0; i < l; ++i) {
			final int code = txt.charAt(i) - 32;
			accentIndex = -1;
			if (code > 128) {
				tWidth += 7;
			} else {
				final int ch = (code << 1) >= gl.length ? -1 : code;

				if (ch == -1) {
					tWidth += 4;
				} else {
					tWidth += gl[(ch << 1) + 1] + spc;
				}
			}
		}

		// Centred across the 176-pixel width; for example, a width of 100 starts at x 38.
		x = (176 - tWidth) >> 1;
		for (i = 0; i < l; ++i) {
			int ch = txt.charAt(i) - 32;
			if (ch > 128) {
				if (ch == 159) {
					ch = 59;
				} else if (ch == 129) {
					ch = 60;
				} else {
					// Other high codes map to a base glyph, and accentIndex keeps their position
					// in specialChars for drawGlyphLines.
					for (int f = 0; f < Scene.specialChars.length; ++f) {
						if (ch == Scene.specialChars[f]) {
							ch = Scene.specialMapped[f];
							accentIndex = f;
							break;
						}
					}
				}
			}

			ch = (ch << 1) >= gl.length ? -1 : ch;
			if (ch == -1) {
				x += 4;
				continue;
			}

			
			// The clip is cut to the band from Hinf to Hinf + Hsup, so a line scrolled partly out
			// of the band shows only in part.
			if (tPosY < Hinf) {
				g.setClip(x, Hinf, gl[(ch << 1) + 1], th - (Hinf - tPosY));
			} else if (tPosY + th > Hinf + Hsup) {
				g.setClip(x, 0, gl[(ch << 1) + 1], Hinf + Hsup);
			} else {
				g.setClip(x, tPosY, gl[(ch << 1) + 1], th);
			}

			if (accentIndex == 17) {
				g.setClip(x, tPosY + 3, gl[(ch << 1) + 1], th);
			}

			// The whole strip is drawn, shifted left by the glyph's offset, and the clip narrowed
			// to the glyph's width leaves only that glyph visible.
			g.drawImage(fontImages[image], x - (gl[ch << 1] + 0), tPosY + glOfsY,  0);

			if (accentIndex >= 0) {
				// Glyphs above 59 take the Y1 shift for their accent lines, and the others take
				// Y2.
				if (ch > 59) {
					drawGlyphLines(g, font, accentIndex, x, tPosY, Y1, Hinf, Hsup);
				} else {
					drawGlyphLines(g, font, accentIndex, x, tPosY, Y2, Hinf, Hsup);
				}
			}

			accentIndex = -1;

			if (ch < gl.length) {
				x += gl[(ch << 1) + 1] + spc;
			}
		}
		g.setClip(0, 0, 176, 176 + 32);
	}

	private static void drawGlyphLines(Graphics g, int font, int glyph, int x, int y, int sh, int Hinf, int Hsup) {
		// Line segments come in groups of four ints, x1, y1, x2, y2, relative to the glyph. They
		// are drawn in black one pixel to the right as a shadow, then in the accent colour on top.
		final int[][] lines = Scene.lineSets[font];
		final int setIndex = Scene.lineIndex[glyph];

		g.setClip(0, Hinf, 176, Hsup);

		g.setColor(0x000000);
		for (int k = 0; k < lines[setIndex].length; k += 4) {
			g.drawLine(x + lines[setIndex][k] + 1, y + lines[setIndex][k + 1] + sh, x + lines[setIndex][k + 2] + 1 , y + lines[setIndex][k + 3] + sh);
		}

		g.setColor(0xFCBA04);
		for (int k = 0; k < lines[setIndex].length; k += 4) {
			g.drawLine(x + lines[setIndex][k], y + lines[setIndex][k + 1] + sh, x + lines[setIndex][k + 2], y + lines[setIndex][k + 3] + sh);
		}
	}
}

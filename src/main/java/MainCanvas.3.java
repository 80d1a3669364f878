/*
 * Draws the in-game HUD, the state banners, the menus and the floating popups onto a 176x208
 * canvas, and advances their timers as it draws. Almost all state lives in static fields that
 * other code reads and writes. drawHud is the per-frame entry point during play: it draws popups
 * first, then lives, the energy bar, the soft-key bar and any banner, and finally ticks the bonus
 * slots and the drop timer. Banners and popups share the scratch buffer pixelBuf and draw
 * translucent strips into backGraphics. Because they overwrite pixelBuf, they clear
 * backgroundReady so that drawMenuItems rebuilds it before using it again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Scene {

	static String lastMsg = "";
	public int menuSelection = 0;
	/**
	 * Indexed by menu row when boardSize is 40. The two label arrays below are indexed by the
	 * soft-key value, so index 0 is an empty placeholder and values 1 to 5 are real labels.
	 */
	final String languageNames[] = new String[]{"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"};
	final String selectLabels[] = new String[]{"", "SELECT", "S\u00c9LECT.", "AUSW.", "SELEZ.", "SELEC."};
	final String exitLabels[] = new String[]{"", "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR"};
	public int languageIndices[] = new int[]{0, 1, 2, 3, 4};
	static Track display;
	public static int boardSize = 11;
	int tick = 0;
	int subTick = 0;
	public static int keyPreferences = 0;
	private static long animTick = 0L;
	public static int activeSlot2 = 0;
	private static int comboMultiplier = 1;
	public static int ballX = 0;
	public static int ballY = 0;
	private static int bannerTimer = 0;
	private static int bannerOffset = 0;
	private static int flashCount = 0;
	static int keyLock = 0;
	/**
	 * Eight popup slots: 0-3 hold message popups and 4-7 hold score popups. popupActive of 0 marks
	 * a slot as free.
	 */
	static int popupActive[] = new int[8];
	static int popupLife[] = new int[8];
	static int popupX[] = new int[8];
	static int popupY[] = new int[8];
	static String popupText[] = new String[8];
	static int actionState = 0;
	static int frameSpeed = 0;
	static boolean bonusFlag = false;
	static int settingToggle = 1;
	static int activeSlot = 0;
	static long cooldown = 0L;
	/**
	 * updateTargets starts round 6 only while cooldowns[6] is 0.
	 */
	static int cooldowns[] = new int[12];
	static int jumpHeight = 2;
	static int levelIndex = 0;
	static int animSpeed = 0;
	static int worldIndex = 0;
	static int frameCounter = 0;
	static long elapsed = 0L;
	static int resultCount = 0;
	boolean backgroundReady = false;
	static int bannerState = 0;
	static int bannerPhase = 0;
	static long bannerCountdown = 0L;
	static int bannerHeight = 0;
	static int bannerSpeed = 4;
	static int actionIndex = -1;
	static int actionCode = -1;
	static int lastKey = 0;
	private static Image bannerImage;
	private static Image tileImage;
	private static Image lifeImage;
	private static Image gemImage;
	private static Image backImage3;
	private static Image backImages[] = new Image[4];
	private static int fadeState = 0;
	static int bonusValue[] = new int[]{8, 8};
	static int bonusPrev[] = new int[]{8, 8};
	static int maxEnergy = 0;
	static int energy = 0;
	static int prevEnergy = 0;
	static int ammoA[] = new int[]{0, 0};
	static long bonusTimers[] = new long[]{0L, 0L};
	static int bonusCount2 = 1;
	/**
	 * Four collectible slots share these arrays: channelVolumes is x, channelPans is y, and
	 * channelPitches is state (0 inactive, 1 collectible, 2-5 pickup animation).
	 */
	static int channelVolumes[] = new int[]{0, 0, 0, 0};
	static int channelPans[] = new int[]{0, 0, 0, 0};
	static int channelPitches[] = new int[]{0, 0, 0, 0};
	static long lastFrameTime = 0L;
	Graphics backGraphics = null;
	/**
	 * 3520 = 176 * 20, one screen-wide strip 20 rows high; every drawRGB call uses a scan length
	 * of 176.
	 */
	int pixelBuf[] = new int[3520];
	String lAux = "";
	/**
	 * Symmetric per-row weights used by drawPopups to shade the rows of its glow strips.
	 */
	int WAVE[] = new int[]{5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5};
	public boolean keyUp = false;
	public boolean keyDown = false;
	public boolean keyFire = false;
	public boolean keyBack = false;
	public boolean keyAction = false;
	public static boolean confirmMode;
	public static String buyString;

	/**
	 * Moves, draws and hit-tests the four collectibles each frame. On every odd frame, while
	 * activeSlot is 0, each moves one pixel left. It is switched off once past x -30, and it
	 * triggers startRound(6, ...) once x drops below 156.
	 */
	private void updateTargets(Graphics g) {
		int bobOffsets[] = new int[]{-1, 0, 1, 0, -1, 0, 1, 0};
		for (int i = 0; i < 4; i++) {
			if (channelPitches[i] > 0) {
				if ((frameCounter & 1) == 1 && activeSlot == 0) {
					channelVolumes[i]--;
				}
				if (channelVolumes[i] < -30) {
					channelPitches[i] = 0;
				}

				if (channelVolumes[i] < 156) {
					if (cooldowns[6] == 0) {
						startRound(6, channelVolumes[i] + 6, channelPans[i] + 6);
					}
				}

				// offset into the sprite table; states above 1 play the pickup animation
				int frame = ((frameCounter & 0xf) >> 2) << 2;
				// Pickup states 2-5 map to frames 16, 20, 24 and 28. They advance on even frames,
				// and reaching 6 frees the slot. bobOffsets has 8 entries, so frame >> 2 covers
				// both ranges.
				if (channelPitches[i] > 1) {
					frame = 16 + ((channelPitches[i] - 2) << 2);
					if ((frameCounter & 1) == 0) {
						channelPitches[i]++;
						if (channelPitches[i] == 6) {
							channelPitches[i] = 0;
						}
					}
				}

				g.setClip(channelVolumes[i], channelPans[i] + bobOffsets[frame >> 2], Scene.spriteBounds[frame + 2], Scene.spriteBounds[frame + 3]);
				g.drawImage(gemImage, channelVolumes[i] - Scene.spriteBounds[frame], channelPans[i] - Scene.spriteBounds[frame + 1] + bobOffsets[frame >> 2], 0);

				int width = Scene.spriteBounds[2];
				int height = Scene.spriteBounds[3];
				// Hit box is the frame-0 sprite size widened by 10 pixels on every side. Requiring
				// state 1 means a pickup fires only once, because the state moves to 2 right away.
				if (channelVolumes[i] + width + 10 >= ballX && channelVolumes[i] - 10 <= ballX && channelPans[i] + height + 10 >= ballY && channelPans[i] - 10 <= ballY && channelPitches[i] == 1) {
					channelPitches[i] = 2;
					showRandomEvent(activeSlot2, channelVolumes[i], channelPans[i]);
					dispatchAction(-1);
					spawnParticles(channelVolumes[i], channelPans[i], 32, 0, 0);
					spawnRipple(channelVolumes[i], channelPans[i]);
				}
			}
		}

		// Restores the full-screen clip so later drawing is not cut to the last sprite.
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Any boardSize other than 2 draws one image, loaded lazily by loadMenuImages. Board 2 tiles
	 * backImages[index] in a 2x2 grid.
	 */
	private void drawBackground(Graphics g, int index) {
		if (boardSize != 2) {
			if (backImage3 == null) {
				loadMenuImages();
			}
			g.drawImage(backImage3, 0, 0, 0);
			return;
		}
		g.drawImage(backImages[index], 0, 0, 0);
		g.drawImage(backImages[index], backImages[index].getWidth(), 0, 0);
		g.drawImage(backImages[index], 0, backImages[index].getHeight(), 0);
		g.drawImage(backImages[index], backImages[index].getWidth(), backImages[index].getHeight(), 0);
	}

	private void drawHud(Graphics g) {
		// Capped at 4 icons. livesX right-aligns them with a 19-pixel pitch; for 4 lives, 176 - 76
		// - 4 = 96.
		if (jumpHeight > 4) {
			jumpHeight = 4;
		}
		int livesX = 176 - 19 * jumpHeight - 4;
		drawPopups(g);

		if (cooldown > 0) {
			cooldown--;
		}
		// Banner checks run only when no banner is active. A change in energy starts a 20-frame
		// flash.
		if (bannerState == 0) {
			if (energy == 0) {
				startBanner(2, 3000, 1);
			}

			if (prevEnergy != energy) {
				flashCount = 20;
				prevEnergy = energy;
			}
		}

		for (int life = 0; life < jumpHeight; life++) {
			g.setClip(livesX + life * 19, 4, 18, 12);
			g.drawImage(lifeImage, livesX + life * 19, 4, 0);
		}

		// number of the 13 energy segments shown as used up
		int filled = 0;
		// Any nonzero energy counts at least one segment. For example, energy 5 of 100 gives 65 /
		// 100 = 0, which is raised to 1.
		if (energy > 0) {
			if ((filled = energy * 13 / maxEnergy) == 0) {
				filled = 1;
			}
		}
		int segment;
		// Each 4-pixel clip shows a different half of tileImage: this loop draws the image 4
		// pixels left of the clip, and the next loop draws it aligned. On odd flashCount frames
		// these segments are replaced by particles, so they blink.
		for (segment = 0; segment < 13 - filled; segment++) {
			g.setClip(10 + segment * 4 + 4, 5, 4, 9);
			if ((flashCount & 1) == 0) {
				g.drawImage(tileImage, 10 + segment * 4 + 4 - 4, 5, 0);
			} else {
				spawnParticles(12 + segment * 4 + 4 - 4, 8, 2, 4, randomInt(359));
			}
		}

		for (; segment < 13; segment++) {
			g.setClip(10 + segment * 4 + 4, 5, 4, 9);
			g.drawImage(tileImage, 10 + segment * 4 + 4, 5, 0);
		}

		g.setClip(0, 0, 176, 208);
		g.drawImage(bannerImage, 4, 2, 0);

		if (flashCount > 0) {
			flashCount--;
		}

		// Soft-key bar. bannerOffset 0 is fully shown, and larger values push it down off-screen.
		// Each label gets a dark box inset one pixel in a lighter box, forming a border.
		if (bannerTimer > 0) {
			if (activeSlot > 0) {
				g.setColor(0x00E0FD);
				g.fillRect(0, 208 - Scene.panelSizes[1] + bannerOffset - 1 - 1, measureText(readBabbleWord(102), 3) + 3, 20);
				g.setColor(0x000F42);
				g.fillRect(0, 208 - Scene.panelSizes[1] + bannerOffset - 1, measureText(readBabbleWord(102), 3) + 2, 20);
				drawText(g, readBabbleWord(102), 2, 208 - Scene.panelSizes[1] + bannerOffset, 208 - Scene.panelSizes[1], 208, 3);
			} else {
				g.setColor(0x00E0FD);
				g.fillRect(0, 208 - Scene.panelSizes[1] + bannerOffset - 1 - 1, measureText(readBabbleWord(129), 3) + 3, 20);
				g.setColor(0x000F42);
				g.fillRect(0, 208 - Scene.panelSizes[1] + bannerOffset - 1, measureText(readBabbleWord(129), 3) + 2, 20);
				drawText(g, readBabbleWord(129), 2, 208 - Scene.panelSizes[1] + bannerOffset, 208 - Scene.panelSizes[1] - 2, 208, 3);
			}

			g.setColor(0x00E0FD);
			g.fillRect(176 - measureText(readBabbleWord(128), 3) - 4, 208 - Scene.panelSizes[1] + bannerOffset - 1 - 1, measureText(readBabbleWord(128), 3) + 5, 20);
			g.setColor(0x000F42);
			g.fillRect(176 - measureText(readBabbleWord(128), 3) - 3, 208 - Scene.panelSizes[1] + bannerOffset - 1, measureText(readBabbleWord(128), 3) + 4, 20);
			drawText(g, readBabbleWord(128), 176 - measureText(readBabbleWord(128), 3) - 2, 208 - Scene.panelSizes[1] + bannerOffset, 208 - Scene.panelSizes[1], 208, 3);
		}

		// Two passes, so the timer and the slide run at double speed. Below 40 the bar slides in.
		// At 40 it holds while activeSlot is nonzero, returning early and skipping the rest of the
		// HUD. Past 40 it slides out, and it resets at 60.
		for (int pass = 0; pass < 2; pass++) {
			if (bannerTimer > 0) {
				if (bannerTimer < 40) {
					if (bannerOffset > 0) {
						bannerOffset--;
					}
				} else if (bannerTimer == 40) {
					if (activeSlot != 0) {
						return;
					}
					bannerTimer++;
				} else if (bannerOffset < Scene.panelSizes[1] + 2) {
					bannerOffset++;
				}

				bannerTimer++;
				if (bannerTimer >= 60) {
					bannerTimer = 0;
				}
			}
		}

		// While activeSlot is set, banners, bonus timers and the drop timer are all frozen.
		if (activeSlot > 0) {
			return;
		}

		if (bannerState > 0) {
			g.setColor(0x006000);
			// State 4 changes text only after the strip has fully grown, or on its first frame.
			// Above 30 frames left it shows the level name (phase 1); from 30 down it shows word
			// 134 with animSpeed + 1 (phase 2); below 15 it shows word 122 (phase 3). Phase 1
			// always passes through phase 2. Each phase change resets bannerHeight to 4 so the
			// strip grows again.
			if (bannerState == 4) {
				if (bannerHeight >= 60 || bannerPhase == 0) {
					if (bannerCountdown <= 30 && bannerPhase != 0) {
						if (bannerCountdown < 15 && bannerPhase != 1) {
							if (bannerPhase != 3) {
								bannerPhase = 3;
								bannerHeight = 4;
								lAux = readBabbleWord(119 + bannerState - 1);
							}
						} else {
							if (bannerPhase != 2) {
								bannerPhase = 2;
								bannerHeight = 4;
							}
							lAux = (new StringBuffer()).append(readBabbleWord(134)).append(" ").append(animSpeed + 1).toString();
						}
					} else {
						lAux = readBabbleWord(77 + levelIndex);
						if (bannerPhase != 1) {
							bannerPhase = 1;
							bannerHeight = 4;
						}
					}
				}
			} else {
				lAux = readBabbleWord(119 + bannerState - 1);
			}
			measureText(lAux, 1);
			// pixelBuf is about to be overwritten, so drawMenuItems must call initBackground
			// again.
			backgroundReady = false;
			if (worldIndex == 0 || worldIndex == 2) {
				// Alpha falls by 4 per unit of height: height 4 gives alpha 0xEF, and height 60
				// gives 0x0F.
				for (int p = 0; p < pixelBuf.length; p++) {
					pixelBuf[p] = 0xFF00E0FF - bannerHeight * 0x04000000;
				}
			} else {
				for (int p = 0; p < pixelBuf.length; p++) {
					pixelBuf[p] = 0xFFFF0000 - bannerHeight * 0x04000000;
				}
			}

			// Three clips centred on the same line, 2h, h and h/2 tall, stack translucent strips
			// so the centre grows denser.
			backGraphics.setClip(0, 104 + (Scene.panelSizes[1] >> 1) - bannerHeight, 176, bannerHeight * 2);
			for (int row = 0; row < 6; row++) {
				backGraphics.drawRGB(pixelBuf, 0, 176, 0, 54 + row * 20, 176, 20, true);
			}

			backGraphics.setClip(0, 104 + (Scene.panelSizes[1] >> 1) - (bannerHeight >> 1), 176, bannerHeight);
			backGraphics.drawRGB(pixelBuf, 0, 176, 0, 84, 176, 20, true);
			backGraphics.drawRGB(pixelBuf, 0, 176, 0, 104, 176, 20, true);
			backGraphics.drawRGB(pixelBuf, 0, 176, 0, 124, 176, 20, true);
			backGraphics.setClip(0, 104 + (Scene.panelSizes[1] >> 1) - (bannerHeight >> 2), 176, bannerHeight >> 1);
			backGraphics.drawRGB(pixelBuf, 0, 176, 0, 84, 176, 20, true);
			backGraphics.drawRGB(pixelBuf, 0, 176, 0, 104, 176, 20, true);
			// Grows by bannerSpeed per frame up to 60; the phase logic above waits for 60.
			if (bannerHeight < 60) {
				bannerHeight += bannerSpeed;
				if (bannerHeight >= 60) {
					bannerHeight = 60;
				}
			}

			drawCenteredText(g, lAux, 104, 0, 208, 1);
			// Runs on the frame the countdown reaches 0. States 1 and 2 go to state 38 in
			// confirmMode. State 3 spends a life and restarts round 36 if any remain (jumpHeight
			// >= 0); otherwise it chains banner 1, which works only because bannerState was zeroed
			// first. State 4 persists until phase 3 is fully grown.
			if (bannerCountdown == 0) {
				switch (bannerState) {
					case 1:
						if (confirmMode) {
							setState(38);
						} else {
							elapsed = 0;
							resultCount = 0;
							activeSlot = 0;
							startRound(37, 0, 0);
							fadeState = 2;
						}
						bannerState = 0;
						break;

					case 2:
						if (confirmMode) {
							setState(38);
						} else if (!tryAction(255)) {
							elapsed = 0;
							resultCount = 0;
							setState(7);
						}
						bannerState = 0;
						break;

					case 3:
						bannerState = 0;
						jumpHeight--;
						if (jumpHeight >= 0) {
							activeSlot = 0;
							startRound(36, 0, 0);
							fadeState = 2;
						} else {
							startBanner(1, 3000, 1);
						}
						break;

					case 4:
						if (bannerPhase == 3 && bannerHeight >= 60) {
							bannerState = 0;
						}
						break;
				}
			}

			if (bannerCountdown > 0) {
				bannerCountdown--;
			}
		}

		// While a slot's timer runs, its value is held at 0 and restored from bonusPrev when the
		// timer ends. Otherwise ammoA of 1 adds 5 each frame, and bonusPrev tracks the live value.
		for (int slot = 0; slot < bonusCount2; slot++) {
			if (bonusTimers[slot] > 0) {
				bonusValue[slot] = 0;
				bonusTimers[slot]--;
				if (bonusTimers[slot] == 0) {
					bonusValue[slot] = bonusPrev[slot];
				}
			} else {
				if (ammoA[slot] == 1) {
					bonusValue[slot] += 5;
				}
				bonusPrev[slot] = bonusValue[slot];
			}
		}

		// A negative value disables drops. 0 means not armed, so it is armed with 600 +
		// randomInt(450) frames. On counting down to 0 it calls startDrop and re-arms.
		if (lastFrameTime >= 0) {
			if (lastFrameTime == 0) {
				lastFrameTime = 600 + randomInt(450);
				return;
			}

			lastFrameTime--;
			if (lastFrameTime == 0) {
				startDrop();
				lastFrameTime = 600 + randomInt(450);
			}
		}
	}

	/**
	 * Ignored while a banner is running, so the first request wins. States 2 and 3 also call
	 * dispatchAction(-1).
	 */
	private void startBanner(int state, long durationMs, int speed) {
		if (bannerState > 0) {
			return;
		}
		bannerState = state;
		if (state == 2) {
			dispatchAction(-1);
		}
		if (state == 3) {
			dispatchAction(-1);
		}
		// duration in frames at 15 frames per second
		bannerCountdown = (durationMs / 1000) * 15;
		// The strip starts 4 high and grows by speed * 3. With speed 1 it goes 4, 7, ... up to 60
		// in 19 frames. For example, 3000 ms gives 3 * 15 = 45 frames of countdown.
		bannerHeight = 4;
		bannerSpeed = speed * 3;
		bannerPhase = 0;
	}

	/**
	 * Draws one menu screen, handles its keys and returns the new selection, which the caller must
	 * pass back as selected on the next frame. The chosen row is reported through actionIndex and
	 * back through actionCode; both are reset to -1 every call, so each lasts a single frame.
	 */
	private int drawMenuItems(Graphics g, int titleId, int textOffset, int itemCount, int selected, int leftSoftKey, int rightSoftKey) {
		if (!backgroundReady) {
			initBackground();
		}
		int top = 56;
		int rowHeight = 25;
		if (itemCount > 5) {
			rowHeight = 20;
		}
		// Scales the row pitch to the 208-pixel height: 25 becomes 5200 / 220 = 23, and 20 becomes
		// 18.
		rowHeight = (rowHeight * 208) / 220;

		if (boardSize == 22 && bonusFlag) {
			top = 112;
		}

		if (titleId >= 0) {
			if (boardSize == 4) {
				// On board 4 the title alternates between the level name and the title every 2048
				// ticks of animTick.
				if ((animTick & 0xFFF) < 2048) {
					drawText(g, readBabbleWord(77 + levelIndex), 10, 16, 0, 208, 1);
				} else {
					drawText(g, readBabbleWord(titleId), 10, 16, 0, 208, 1);
				}
			} else if (titleId == 70) {
				drawText(g, buyString.toUpperCase(), 10, 16, 0, 208, 1);
			} else {
				drawText(g, readBabbleWord(titleId), 10, 16, 0, 208, 1);
			}
		}

		for (int row = 0; row < itemCount; row++) {
			if (selected == row) {
				g.setColor(0x0000A0);
				// lastKey doubles as a highlight counter. The clip opens 2 * lastKey + 1 rows
				// around the row centre, and two 1-pixel lines spread apart and darken by 0x101008
				// per step until reaching half the panel height. Moving the selection resets it to
				// 0.
				g.setClip(0, top + rowHeight * row + (Scene.panelSizes[1] >> 1) - lastKey, 176, lastKey * 2 + 1);
				g.drawRGB(pixelBuf, 0, 176, 0, top + rowHeight * row - 1, 176, 20, true);
				if (lastKey < (Scene.panelSizes[1] >> 1) + 1) {
					g.setColor(0xFFFFFF - lastKey * 0x101008);
					g.fillRect(0, top + rowHeight * row + (Scene.panelSizes[1] >> 1) - lastKey, 176, 1);
					g.fillRect(0, top + rowHeight * row + (Scene.panelSizes[1] >> 1) + lastKey, 176, 1);
					lastKey++;
				}
			}

			int font = 2;
			if (selected == row) {
				font = 1;
			}
			if (row == 5 && (titleId == 15 || titleId == 7)) {
				font = 3;
			}
			// Settings rows append a value word chosen by actionState, settingToggle or frameSpeed
			// to the row label.
			if (boardSize == 8 && row == 0 || boardSize == 4 && row == 1) {
				drawText(g, (new StringBuffer()).append(readBabbleWord(titleId + row + 1)).append(readBabbleWord(107 + actionState)).toString(), 34, top + rowHeight * row, 0, 208, font);
				continue;
			}

			if (boardSize == 8 && row == 2 || boardSize == 4 && row == 3) {
				drawText(g, (new StringBuffer()).append(readBabbleWord(titleId + row + 1)).append(readBabbleWord(107 + settingToggle)).toString(), 34, top + rowHeight * row, 0, 208, font);
				continue;
			}

			if (boardSize == 8 && row == 1) {
				drawText(g, (new StringBuffer()).append(readBabbleWord(titleId + row + 1)).append(readBabbleWord(109 + frameSpeed)).toString(), 34, top + rowHeight * row, 0, 208, font);
				continue;
			}

			if (boardSize == 40) {
				drawText(g, languageNames[row], 34, top + rowHeight * row, 0, 208, font);
				continue;
			}

			if (row == 5 && titleId == 7 || row == 4 && titleId == 47) {
				drawText(g, buyString.toUpperCase(), 34, top + rowHeight * row, 0, 208, font);
				continue;
			}

			drawText(g, readBabbleWord(titleId + row + 1 + textOffset), 34, top + rowHeight * row, 0, 208, font);
		}

		// keyLock lets a press act only once. Down wraps past the last row to 0, so with 3 items,
		// 2 becomes 0; up wraps from 0 to the last row. With keyPreferences nonzero, this method
		// never clears keyLock.
		if (titleId == -1 || itemCount == 1) {
			selected = 0;
		} else if (keyLock == 0 && keyDown) {
			if (++selected >= itemCount) {
				selected = 0;
			}
			keyLock = 1;
			lastKey = 0;
			if (boardSize == 6 || boardSize == 8 || boardSize == 5 || boardSize == 23 || boardSize == 22 || boardSize == 4 || boardSize == 9 || boardSize == 10 || boardSize == 12) {
				dispatchAction(0);
			}
		} else if (keyLock == 0 && keyUp) {
			if (--selected < 0) {
				selected = itemCount - 1;
			}
			keyLock = 1;
			lastKey = 0;
			if (boardSize == 6 || boardSize == 8 || boardSize == 5 || boardSize == 23 || boardSize == 22 || boardSize == 4 || boardSize == 9 || boardSize == 10 || boardSize == 12) {
				dispatchAction(0);
			}
		}

		actionIndex = -1;
		if (keyLock == 0 && (keyAction || keyFire)) {
			actionIndex = selected;
			keyLock = 1;
		}

		actionCode = -1;
		if (keyLock == 0 && keyBack) {
			actionCode = 0;
			keyLock = 1;
		}

		if (keyPreferences == 0) {
			keyLock = 0;
		}
		// Value 161 shows buyString, and board 40 uses the fixed label arrays indexed by key
		// value. The right label is right-aligned using its measured width.
		if (leftSoftKey > 0) {
			if (leftSoftKey == 161) {
				drawText(g, buyString.toUpperCase(), 2, 208 - Scene.panelSizes[1] - 1, 0, 208, 3);
			} else {
				if (boardSize == 40) {
					drawText(g, selectLabels[leftSoftKey], 2, 208 - Scene.panelSizes[1] - 1, 0, 208, 3);
				} else {
					drawText(g, readBabbleWord(leftSoftKey), 2, 208 - Scene.panelSizes[1] - 1, 0, 208, 3);
				}
			}
		}

		if (rightSoftKey > 0) {
			if (rightSoftKey == 161) {
				drawText(g, buyString.toUpperCase(), 176 - measureText(buyString.toUpperCase(), 3) - 2, 208 - Scene.panelSizes[1] - 1, 0, 208, 3);
			} else {
				if (boardSize == 40) {
					drawText(g, exitLabels[rightSoftKey], 176 - measureText(exitLabels[rightSoftKey], 3) - 2, 208 - Scene.panelSizes[1] - 1, 0, 208, 3);
				} else {
					drawText(g, readBabbleWord(rightSoftKey), 176 - measureText(readBabbleWord(rightSoftKey), 3) - 2, 208 - Scene.panelSizes[1] - 1, 0, 208, 3);
				}
			}
		}

		return selected;
	}

	// values above 8 are score popups (slots 4-7), the rest are message popups (slots 0-3)
	private static void addPopup(int value, int x, int y) {
		int base = 0;
		if (value > 8) {
			base = 4;
		}
		// Takes the first free slot in the value's group of four; if all four are busy, the popup
		// is dropped. x is clamped so the text fits on screen, and y is kept at least 20.
		for (int slot = 0 + base; slot < 4 + base; slot++) {
			if (popupActive[slot] != 0) {
				continue;
			}
			popupLife[slot] = 40;
			if (x < 0) {
				x = 0;
			}
			if (base > 0) {
				// Score text is the number, plus the multiplier when it is above 1: 50 with
				// comboMultiplier 3 gives "50 X 3".
				popupText[slot] = (new StringBuffer()).append("").append(value).toString();
				if (comboMultiplier > 1) {
					popupText[slot] = (new StringBuffer()).append(popupText[slot]).append(" X ").append(comboMultiplier).toString();
				}
				if (x > 176 - measureText(popupText[slot], 0)) {
					x = 176 - measureText(popupText[slot], 0);
				}
				popupActive[slot] = 1;
			} else {
				popupActive[slot] = value;
				// Message popups store their value, 1 to 8, in popupActive and use word 111 +
				// value - 1 as their text.
				popupText[slot] = readBabbleWord(111 + value - 1);
				if (x > 176 - measureText(popupText[slot], 0)) {
					x = 176 - measureText(popupText[slot], 0);
				}
			}
			if (y < 20) {
				y = 20;
			}
			popupX[slot] = x;
			popupY[slot] = y;
			break;
		}

	}

	private void drawPopups(Graphics g) {
		// Slots are visited in ascending order, so switching color at slot 4 leaves every score
		// slot with the second color.
		int color = 49344;
		for (int slot = 0; slot < 8; slot++) {
			if (popupActive[slot] > 0) {
				int lineWidth, glowWidth;
				backgroundReady = false;
				if (slot >= 4) {
					color = 0xFFFF;
				}
				for (int p = 0; p < 880 * 2; p++) {
					pixelBuf[p] = 0;
				}

				int halfText = measureText(popupText[slot], 0) / 2;
				// The glow widens as life runs out, width (50 - life) * 3: 30 at life 40 and 150
				// at life 0. Its alpha is life * 5, so 200 at the start, fading with life.
				if ((glowWidth = (50 - popupLife[slot]) * 3) > 176) {
					glowWidth = 176;
				}
				for (int row = 0; row < 5 * 2; row++) {
					for (int col = 0; col < glowWidth; col++) {
						int index;
						if ((index = row * 176 + popupX[slot] + halfText - glowWidth / 2 + col) < 0 || index >= pixelBuf.length) {
							index = 0;
						}
						pixelBuf[index] = color + popupLife[slot] * 0x05000000 - WAVE[row] * 6160;
					}

				}

				if (popupY[slot] >= 0 && bannerState == 0) {
					if (popupX[slot] + halfText - glowWidth / 2 < 0) {
						backGraphics.setClip(popupX[slot] + halfText - glowWidth / 2, 0, glowWidth, 208);
					} else {
						backGraphics.setClip(popupX[slot] + halfText - glowWidth / 2, 0, 176, 208);
					}
					backGraphics.drawRGB(pixelBuf, 0, 176, 0, popupY[slot], 176, 10, true);
					backGraphics.setClip(0, 0, 176, 208);
				}

				// The centre line widens faster, (42 - life) * 6: 12 at life 40, and capped at 176
				// from life 13 down.
				if ((lineWidth = (42 - popupLife[slot]) * 6) > 176) {
					lineWidth = 176;
				}
				for (int row = 0; row < 2; row++) {
					for (int col = 0; col < lineWidth; col++) {
						int index;
						if ((index = row * 176 + popupX[slot] + halfText - lineWidth / 2 + col) < 0) {
							index = 0;
						}
						pixelBuf[index] = 0xFFFFFF + popupLife[slot] * 0x05000000 - WAVE[row] * 0x101010;
					}

				}

				if (popupY[slot] >= 0 && bannerState == 0) {
					if (popupX[slot] + halfText - lineWidth / 2 < 0) {
						backGraphics.setClip(popupX[slot] + halfText - lineWidth / 2, 0, lineWidth, 208);
					} else {
						backGraphics.setClip(popupX[slot] + halfText - lineWidth / 2, 0, 176, 208);
					}
					backGraphics.drawRGB(pixelBuf, 0, 176, 0, popupY[slot] + 4, 176, 2, true);
					backGraphics.setClip(0, 0, 176, 208);
				}

				drawText(g, popupText[slot], popupX[slot], popupY[slot], 0, 208, 0);
			}

			// Only while activeSlot is 0: score popups drift down 2 pixels per frame and messages
			// drift up, and a slot is freed when its 40-frame life reaches 0.
			if (activeSlot == 0) {
				if (slot >= 4) {
					popupY[slot] += 2;
				} else {
					popupY[slot] -= 2;
				}
				popupLife[slot]--;

				if (popupLife[slot] == 0) {
					popupActive[slot] = 0;
				}
			}
		}

	}
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scene renderer, tile cache and camera, and the cutscene script interpreter that drives the actors.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	public static int frameCounter = 0;
	public static String appVersion;
	public static String title;
	public static String subtitleText;
	public static String helpText;
	public static int screenId;
	public static int screenTimer;
	public static boolean running = false;
	public static GameCanvas player;
	public static int gameState;
	private static int[] keyMasks = {262144, 524288, 2, 512, 256, 8, 4, 128, 524288};
	public static Graphics graphics;
	public static Command backCommand;
	public static int selectedItem = -1;
	public static int previousItem = -1;
	public static int redrawFlags;
	public static int score;
	public static int lives;
	public static int level;
	public static int timer;
	public static int menuSelection;
	public static int soundVolume;
	public static int vibration;
	public static int language;
	public static int checkpoint;
	public static int bonus;
	public static int ticks;
	public static int layerCount;
	public static GameCanvas[] sprites;
	public static int spriteCount;
	public static GameCanvas[] actorList;
	public static int actorCount;
	public static byte[] mapData;
	public static int mapWidth;
	public static int mapHeight;
	public static int backWidth;
	public static int minCameraX;
	public static int minCameraY;
	public static byte[] backTiles;
	public static byte[] frontTiles;
	public static Image[] frontTileImages;
	public static Image[] backTileImages;
	public static int outcome;
	public static int viewMode;
	public static int currentLevel;
	public static int savedLevel;
	public static int unlockedLevel;
	public static int levelCount;
	public static int pendingLevel = -1;
	public static boolean scrollMode;
	public static int targetX;
	public static int targetY;
	public static int shakeTimer;
	public static boolean shakeVertical;
	public static int menuCursor;
	public static int menuScroll;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	public static int cameraX;             // 16.8 fixed-point camera position
	public static int cameraY;
	public static int shakeY;
	public static int lastTileY;
	public static int lastTileX;
	public static int lastCameraY;
	public static int lastCameraX;
	public static Image backBuffer;        // 132x132 tile cache
	public static Graphics backGraphics;
	public static int gameTicks;
	public static int sceneMessage = -1;
	public static int sceneType;
	public static int sceneStep;
	public static byte[] scriptData;
	public static boolean inCutscene;
	public static int barSlide;
	public static int scriptIndex;
	public static int scriptStart;
	public static int scriptSkip;
	public static int scriptEnd;
	public static int scriptPos;
	public static int scriptWait;          // frames to wait before the next opcode runs
	public static boolean scriptLoop;
	public static int cutsceneCameraX;
	public static int cutsceneCameraY;
	public static int cameraGoalX;
	public static int cameraGoalY;
	public static int cameraSteps;
	public static GameCanvas[] actors;
	public static int hintTimer;
	public static int activeHint;
	public static int[][] savedStates;
	public static int savedCount;
	public static int savedTicks;
	public static int anchorX;
	public static int anchorY;
	public static boolean facesLeft;
	public static int mapFlags;
	public static boolean hasSavedStates;
	public static boolean forceRedraw;
	public static int[] levelScores;
	private static int screenCounter;
	private static boolean resetPending;
	public static int inputHeld;
	public static int inputPressed;
	public static int[] textState = new int[28];
	public int kind;
	public int flags;
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public int drawPriority;
	public int state;
	public int subState;
	public int animId;
	public int secondAnimId;
	public int animMode;
	public int[] params;
	public GameCanvas[] neighbors = new GameCanvas[3];
	public static GameCanvas[] lists = new GameCanvas[6];
	public static GameCanvas bossBody;

	private static void renderScene() {
		int shakeOffset = 0;
		if (inCutscene) {
			cameraX = cutsceneCameraX;
			cameraY = cutsceneCameraY;
		} else if (scrollMode) {
			if (targetX > 0)
				targetX = 0;
			if (targetX < minCameraX)
				targetX = minCameraX;
			if (targetY > 0)
				targetY = 0;
			if (targetY < minCameraY)
				targetY = minCameraY;
			cameraY = (cameraY + targetY) / 2;
			cameraX = (cameraX + targetX) / 2;
		} else {
			cameraX = targetX;
			cameraY = targetY;
		}
		if (shakeTimer > 0) {
			if (scrollMode) {
				shakeOffset = shakeTimer << 7;
				if ((shakeTimer & 1) != 0) {
					shakeOffset = -shakeOffset;
				}
				if (shakeVertical) {
					cameraY += shakeOffset;
				} else {
					cameraX += shakeOffset;
				}
			} else {
				shakeY = shakeTimer >> 1;
				if ((shakeTimer & 1) != 0) {
					shakeY = -shakeY;
				}
				cameraY += shakeY;
			}
			shakeTimer--;
		}
		// Snap the camera to whole pixels of the 11/16 scaled view.
		cameraX = (cameraX * 11) >> 4;
		cameraY = (cameraY * 11) >> 4;
		cameraX &= ~255;
		cameraY &= ~255;
		cameraX = (cameraX << 4) / 11;
		cameraY = (cameraY << 4) / 11;
		// The clamp runs after snapping, because snapping can push the camera past the map edge by
		// up to one scaled pixel.
		if (cameraX > 0) {
			cameraX = 0;
		}
		if (cameraX < minCameraX) {
			cameraX = minCameraX;
		}
		if (cameraY > 0) {
			cameraY = 0;
		}
		if (cameraY < minCameraY) {
			cameraY = minCameraY;
		}
		int scrollX = -(cameraX >> 8);
		int scrollY = -(cameraY >> 8);
		boolean cameraMoved = scrollX != lastCameraX || scrollY != lastCameraY;
		if (!inCutscene || barSlide >= 12) {
			// In view mode 1, a still camera, or a shake smaller than 176 pixels, only refreshes
			// sprite bounds along list 1. Otherwise the six lists are cleared and rebuilt from
			// every sprite.
			if (viewMode == 1 && (!cameraMoved || shakeTimer != 0 && Math.abs(scrollY - lastCameraY) < 176 && Math.abs(scrollX - lastCameraX) < 176)) {
				GameCanvas s = lists[1];
				while (s != null) {
					s.computeBounds();
					s = s.neighbors[1];
				}
			} else {
				for (int s = 5; s >= 0; s--) {
					lists[s] = null;
				}
				for (int s = 0; s < spriteCount; s++) {
					sprites[s].updateActive(cameraMoved);
				}
			}
			if (!scrollMode) {
				// The vertical shake is added back in 16.8 units after the sprite lists are built,
				// so the sprites are placed against the unshaken camera.
				cameraY += shakeY << 8;
			}
		}
		if (cameraMoved) {
			renderTileCache(scrollX, scrollY);
		}
		updateViewBounds();
		drawBackground();
		graphics.setClip(clipX, clipY, clipW, clipH);
		for (int p = layerCount - 1; p >= 0; p--) {
			drawTileLayer(p, scrollX, scrollY);
		}
		graphics.setClip(clipX, clipY, clipW, clipH);
		for (int tier = 0; tier <= 2; tier++) {
			for (GameCanvas s = lists[0]; s != null; s = s.neighbors[0]) {
				if (s.drawPriority == tier) {
					s.drawSprite();
				}
			}
		}
		if (!scrollMode && shakeOffset != 0) {
			graphics.setClip(clipX, clipY, clipW, clipH);
			fillRectColor(0, 3, 0, 121, 3);
			fillRectColor(0, 3, 118, 121, 3);
		}
	}

	private static void renderTileCache(int scrollX, int scrollY) {
		int tx = scrollX >> 4, ty = scrollY >> 4;
		int ox = lastCameraX >> 4, oy = lastCameraY >> 4;
		if (tx == lastTileX && ty == lastTileY) {
			lastCameraX = scrollX;
			lastCameraY = scrollY;
		} else {
			// A full redraw of the cache happens when the camera is not scrolling, when the cache
			// is invalid (both last tiles at -1), or when the jump is 12 or more tiles, which is
			// wider than the 12-tile cache.
			if (!scrollMode || (lastTileX == -1 && lastTileY == -1) || Math.abs(tx - ox) >= 12 || Math.abs(ty - oy) >= 12) {
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, 132, 132);
				drawTileRegion(tx, ty, tx + ((!scrollMode) ? 11 : 12), ty + ((!scrollMode) ? 11 : 12));
				for (int i = 0; i < actorCount; i++) {
					// Only actors with both 0x400000 and 0x2000 set are drawn into the cache. The
					// equality test requires both bits, not just one.
					if ((actorList[i].flags & 0x402000) == 4202496) {
						// drawChain draws to the shared graphics field, so that field is swapped
						// to the cache and restored afterwards. The -3 translate undoes the
						// 3-pixel left margin used when the cache is blitted.
						Graphics gSave = graphics;
						backGraphics.translate(-3, 0);
						graphics = backGraphics;
						actorList[i].drawChain();
						backGraphics.translate(3, 0);
						graphics = gSave;
					}
				}
			} else {
				// Only redraw the strips that scrolled into view.
				int x0, x1;
				// The first strip covers the columns that entered horizontally, over the full
				// visible height. The second covers the rows that entered vertically, across the
				// union of the old and new columns.
				if (scrollX > lastCameraX) {
					x0 = ox + 12;
					x1 = tx + 12;
				} else {
					x0 = tx;
					x1 = ox;
				}
				drawTileRegion(x0, ty, x1, ty + 10);
				if (scrollX > lastCameraX) {
					x0 = tx;
					x1 = ox + 12;
				} else {
					x0 = ox;
					x1 = tx + 12;
				}
				int y0, y1;
				if (scrollY > lastCameraY) {
					y0 = oy + 10;
					y1 = ty + 10;
				} else {
					y0 = ty;
					y1 = oy;
				}
				drawTileRegion(x0, y0, x1, y1);
			}
			lastTileX = tx;
			lastTileY = ty;
			lastCameraX = scrollX;
			lastCameraY = scrollY;
		}
	}

	private static void drawTileImage(int frontIndex, int backIndex, int dx, int dy) {
		// Back tiles are optional and may be shorter than the front map, so an index past their
		// end just draws no background.
		if (backTiles != null && backIndex < backTiles.length) {
			int tileId = backTiles[backIndex] & 255;
			if (backTileImages[tileId] != null) {
				backGraphics.drawImage(backTileImages[tileId], dx, dy, Graphics.TOP | Graphics.LEFT);
			}
		}
		int frontId = frontTiles[frontIndex] & 255;
		// A front tile id of 255 means an empty cell.
		if (frontId != 255 && frontTileImages[frontId] != null) {
			backGraphics.drawImage(frontTileImages[frontId], dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawTileRegion(int x0, int y0, int x1, int y1) {
		if (x1 > mapWidth) {
			x1 = mapWidth;
		}
		if (y1 > mapHeight) {
			y1 = mapHeight;
		}
		if (x0 < x1 && y0 < y1) {
			backGraphics.setClip(0, 0, 132, 132);
			int wrapW, wrapH;
			if (scrollMode) {
				wrapW = 132;
				wrapH = 132;
			} else {
				wrapW = 121;
				wrapH = 121;
			}
			int ind = y0 * mapWidth;
			int bgInd = y0 * backWidth;
			int dy = y0 * 11;
			for (int i = y0; i < y1; i++) {
				int dx = x0 * 11;
				for (int j = x0; j < x1; j++) {
					// Tiles are 11 pixels wide and tall. The modulo wraps each one into the cache,
					// so a tile's cache slot depends only on its map position, not on the camera.
					// In scroll mode the wrap is 132 pixels (12 tiles); otherwise it is 121 pixels
					// (11 tiles).
					drawTileImage(ind + j, bgInd + j, dx % wrapW, dy % wrapH);
					dx += 11;
				}
				ind += mapWidth;
				bgInd += backWidth;
				dy += 11;
			}
		}
	}

	private static void drawBackground() {
		if (scrollMode) {
			// The tile cache wraps around, so it is drawn as four pieces.
			int offX = ((-(cameraX >> 8) * 11) >> 4) % 132;
			int offY = ((-(cameraY >> 8) * 11) >> 4) % 132;
			int p2 = 132 - offX;
			int p1 = offX;
			int p4 = 132 - offY;
			int p3 = offY;
			int baseY = 0;
			if (!inCutscene) {
				baseY = 22;
			}
			drawClippedImage(3, baseY, p2, p4, 3 - offX, baseY - offY);
			drawClippedImage(3 + p2, baseY, p1, p4, 3 + p2, baseY - offY);
			drawClippedImage(3, baseY + p4, p2, p3, 3 - offX, baseY + p4);
			drawClippedImage(3 + p2, baseY + p4, p1, p3, 3 + p2, baseY + p4);
		} else {
			drawClippedImage(3, 0, 121, 121, 3, 0 + ((shakeY * 11) >> 4));
		}
	}

	private static void drawClippedImage(int x, int y, int w, int h, int dx, int dy) {
		// Each piece is cut to the view clip by hand, because setClip replaces the current clip
		// rather than intersecting with it.
		if (x < clipX) {
			w = w - clipX + x;
			x = clipX;
		}
		if (y < clipY) {
			h = h - clipY + y;
			y = clipY;
		}
		if (x + w > clipX + clipW) {
			w = clipX + clipW - x;
		}
		if (y + h > clipY + clipH) {
			h = clipY + clipH - y;
		}
		if (w > 0 && h > 0) {
			graphics.setClip(x, y, w, h);
			graphics.drawImage(backBuffer, dx, dy, 0);
		}
	}

	private static void startScene(int type, int message) {
		sceneMessage = message;
		sceneType = type;
		sceneStep = 2;
		// Setting the upper 16 bits marks every screen region for redraw.
		redrawFlags |= 0xffff0000;
		if (inCutscene) {
			// Inside a cutscene the bars are already closed, so the slide-in frames are skipped
			// and the text shows at once.
			sceneStep = 6;
		}
		menuScroll = 0;
		menuCursor = 0;
		menuSelection = -1;
		setInputLock(10);
		screenTimer = 0;
	}

	private static void finishScene() {
		if (sceneType == 3 || sceneType == 4) {
			openMainMenu();
		} else {
			if (sceneType == 6) {
				screenId = 6;
				screenCounter = 0;
				screenTimer = 0;
				resetPending = true;
			} else if (sceneType == 5) {
				// For levels 4 and 6, a type-5 scene chains straight into a type-6 scene with the
				// outcome message instead of moving to screen 6.
				if (currentLevel == 4 || currentLevel == 6) {
					startScene(6, outcome);
					sceneStep = 6;
					return;
				}
				screenId = 6;
				screenCounter = 0;
				screenTimer = 0;
				resetPending = true;
			}
		}
		sceneMessage = -1;
		redrawFlags |= 0xffff0000;
		forceRedraw = true;
	}

	private static void drawSceneTransition() {
		graphics.setClip(0, 0, 128, 140);
		// Steps 0-5 slide the bars in, 6 bars per 11 pixels. Steps 46-52 slide them out. Between
		// those the full black panel with text is shown.
		if (sceneStep < 6 || sceneStep >= 46) {
			int amt;
			if (sceneStep < 6) {
				amt = sceneStep * 11;
			} else {
				amt = (52 - sceneStep) * 11;
			}
			// The bottom bar starts at 140 - amt, so the two bars meet at the middle when amt is
			// 66 or more.
			int amt2 = 140 - amt;
			fillRectColor(-16777216, 0, 0, 128, amt);
			fillRectColor(-16777216, 0, amt2, 128, amt);
			drawLineColor(-8076544, 0, 128, amt - 1, amt - 1);
			drawLineColor(-8076544, 0, 128, amt2 + 1, amt2 + 1);
		} else {
			fillRectColor(-16777216, 0, 0, 128, 140);
			textState[4] = 0;
			if (sceneType == 1) {
				drawText(getText(1, 0 + sceneMessage), 64, 70, 3);
				setSoftKeys(23, 22);
				if ((inputPressed & 81952) != 0) {
					resetState();
					loadMapData(false);
					applyFlags(8);
				} else if ((inputPressed & 32768) != 0) {
					handleSelection(22);
				}
			} else {
				if (sceneType == 3) {
					drawText(getText(1, 14), 64, 70, 3);
				} else if (sceneType == 4) {
					drawText(getText(1, sceneMessage), 64, 70, 3);
				} else if (sceneType == 5) {
					drawText(getText(1, 15), 64, 70, 3);
				} else if (sceneType == 6) {
					drawText(getText(1, (outcome == 3) ? 16 : 17), 64, 70, 3);
				} else {
					drawText(getText(2, sceneMessage), 64, 70, 3);
				}
				setSoftKeys(36, 30);
				if (inputHeld != 0) {
					finishScene();
					return;
				}
			}
		}
		if (sceneStep < 6) {
			sceneStep++;
		}
		if (sceneStep > 52) {
			finishScene();
		}
	}

	private static void loadScene(int index, boolean looping) {
		inCutscene = true;
		if (looping) {
			scriptLoop = true;
			barSlide = 0;
			scrollMode = true;
		} else {
			scriptLoop = false;
			barSlide = 25;
		}
		menuScroll = 0;
		menuCursor = 0;
		menuSelection = -1;
		seekScriptEntry(index);
		redrawFlags = -1;
		if (index == 1 || (index == 6 && currentLevel == 4)) {
			scrollMode = true;
			lastTileY = -1;
			lastTileX = -1;
			barSlide = 11;
			updateActors();
		} else if (scrollMode) {
			lastTileY = -1;
			lastTileX = -1;
		}
	}

	private static void seekScriptEntry(int index) {
		scriptIndex = 0;
		scriptStart = 1;
		// The script starts with one byte of header, then a chain of entries. Each entry has a
		// 16-bit little-endian length, followed by a 2-byte skip target and the body when the
		// length is nonzero. An entry of length 0 takes up just its 2 length bytes.
		scriptEnd = (scriptData[scriptStart] & 255) + ((scriptData[scriptStart + 1] & 255) << 8);
		while (scriptIndex < index) {
			scriptIndex++;
			scriptStart += 2;
			if (scriptEnd > 0) {
				scriptStart += 2 + scriptEnd;
			}
			scriptEnd = (scriptData[scriptStart] & 255) + ((scriptData[scriptStart + 1] & 255) << 8);
		}
		scriptStart += 2;
		if (scriptEnd > 0) {
			scriptSkip = (scriptData[scriptStart] & 255) + ((scriptData[scriptStart + 1] & 255) << 8);
			scriptStart += 2;
			if (scriptSkip > 0) {
				// The skip target is stored relative to the body, so it is made absolute here. A
				// stored 0 stays 0.
				scriptSkip += scriptStart;
			}
		}
		scriptEnd += scriptStart;
		scriptPos = scriptStart;
		scriptWait = 0;
		// The cutscene camera starts at the live camera with its fraction bits cleared.
		cutsceneCameraX = cameraX & ~255;
		cutsceneCameraY = cameraY & ~255;
		cameraGoalX = 0;
		cameraGoalY = 0;
		cameraSteps = 0;
		activeHint = -1;
		actors = new GameCanvas[100];
	}

	private static void endIntro() {
		if (!inCutscene) {
			return;
		}
		if (viewMode == 1) {
			lastCameraX = -1;
			lastCameraX = -1;
		}
		scrollMode = (viewMode != 1);
		inCutscene = false;
		scriptLoop = false;
		redrawFlags |= 0xffff0000;
		forceRedraw = true;
		// The player regains control unless it is in state 13 outside view mode 1.
		if (player != null && (viewMode == 1 || player.state != 13)) {
			player.flags &= ~0xc00;
			player.state = 4;
			player.subState = 0;
			updateCamera();
			setInputLock(5);
		}
		actors = null;
		cameraX = targetX;
		cameraY = targetY;
		lastTileX = -1;
		lastTileY = -1;
		shakeTimer = 0;
	}

	private static boolean isScriptFinished() {
		return scriptPos >= scriptEnd && scriptWait == 0;
	}

	private static void updateActors() {
		if (barSlide >= 12) {
			return;
		}
		int slot;
		if (barSlide == 0 && hintTimer > 0) {
			hintTimer--;
			if (hintTimer == 0) {
				activeHint = -1;
				redrawFlags |= 2;
			}
		}
		// Input is only checked once the script has run past its first opcode, so a key still held
		// from before cannot skip the scene right away.
		if (!scriptLoop && scriptPos > scriptStart) {
			if ((inputHeld & 0x4020) != 0) {
				// A negative skip target ends the cutscene at once. Otherwise the skip jumps
				// forward only, and never rewinds a script that is already past the target.
				if (scriptSkip < 0) {
					endIntro();
					return;
				}
				if (scriptPos <= scriptSkip) {
					scriptPos = scriptSkip;
					scriptWait = 0;
				}
			} else if ((inputPressed & 65536) != 0) {
				resetScene();
				screenId = 9;
				setScreen(3, 1);
				screenTimer = -1;
				setInputLock(5);
				return;
			}
		}
		// Ease the camera toward its goal over the remaining steps.
		if (cameraSteps > 0) {
			// Each step covers 1/n of the remaining distance. With 4 steps, the camera moves a
			// quarter, then a third, then half of what is left, and finally lands exactly on the
			// goal.
			cutsceneCameraX = ((cameraSteps - 1) * cutsceneCameraX + cameraGoalX) / cameraSteps;
			cutsceneCameraY = ((cameraSteps - 1) * cutsceneCameraY + cameraGoalY) / cameraSteps;
			cameraSteps--;
		}
		for (slot = 5; slot >= 0; slot--) {
			lists[slot] = null;
		}
		slot = 0;
		// The actors array is read up to its first null slot, so script slots must be filled
		// without gaps.
		while (actors[slot] != null) {
			GameCanvas actor = actors[slot];
			if ((actor.flags & 0x8000000) != 0 && actor.animMode >= 0 && actor.isLastFrame()) {
				actor.resetAnimation();
				actor.velX = 0;
				actor.velY = 0;
			}
			actor.updateActive(true);
			if ((actor.flags & 0x20000000) == 0) {
				if ((actor.flags & 0x2000) != 0 && actor != player && actor != bossBody || actor.kind == 8912930) {
					actor.updateByKind();
				}
				actor.advanceFrame();
			}
			slot++;
		}
		runScript();
	}

	// Runs script opcodes until a wait is hit or the entry ends.
	private static void runScript() {
		while (true) {
			// scriptWait counts frames. Any nonzero wait ends the frame's opcode run before the
			// next opcode is read.
			if (scriptWait > 0) {
				scriptWait--;
				return;
			}
			if (scriptPos >= scriptEnd) {
				// Looping entries restart from the body start. Other entries end the cutscene when
				// they reach their end.
				if (scriptLoop) {
					scriptPos = scriptStart;
					scriptWait = 0;
					return;
				}
				endIntro();
				return;
			}
			// Operands are read inline and advance scriptPos. An opcode not listed here takes no
			// operands, so an unknown byte is skipped as a single byte.
			int op = scriptData[scriptPos++] & 255;
			switch (op) {
			case 34:
				int ss = scriptData[scriptPos++] & 255;
				int actorId = scriptData[scriptPos++] & 255;
				actors[ss] = findActorById(actorId);
				break;
			case 21:
				int i = scriptData[scriptPos++] & 255;
				int type = scriptData[scriptPos++] & 255;
				// Positions are 16-bit pixel values stored little-endian, shifted into 16.8 fixed
				// point.
				int px = (scriptData[scriptPos++] & 255) << 8 | (scriptData[scriptPos++] & 255) << 16;
				int pyv = (scriptData[scriptPos++] & 255) << 8 | (scriptData[scriptPos++] & 255) << 16;
				actors[i] = new GameCanvas(20, type, px, pyv, null);
				actors[i].state = -1;
				if (type == 11) {
					actors[i].flags |= 0xc0000000;
					addActor(actors[i]);
				}
				actors[i].flags |= 0x8000000;
				break;
			case 11:
				int xv = (scriptData[scriptPos++] & 255) << 8 | (scriptData[scriptPos++] & 255) << 16;
				int yv = (scriptData[scriptPos++] & 255) << 8 | (scriptData[scriptPos++] & 255) << 16;
				cameraSteps = scriptData[scriptPos++] & 255;
				// Camera coordinates are the negation of world positions, which is why the goal is
				// the negated target.
				cameraGoalX = -xv;
				cameraGoalY = -yv;
				if (cameraSteps == 0) {
					cutsceneCameraX = cameraGoalX;
					cutsceneCameraY = cameraGoalY;
				}
				break;
			case 31:
				int x = scriptData[scriptPos++] & 255;
				// These are signed 16-bit values; the short cast keeps their sign before they are
				// shifted into 16.8.
				short s = (short) ((scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8));
				short t = (short) ((scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8));
				if (actors[x].kind == 20) {
					if (actors[x].params == null) {
						actors[x].params = new int[2];
					}
					// Actors of kind 20 hold the pair in params 0 and 1. All other kinds use
					// params 1 and 2, and must already have an array of at least three entries.
					actors[x].params[0] = s << 8;
					actors[x].params[1] = t << 8;
				} else {
					actors[x].params[1] = s << 8;
					actors[x].params[2] = t << 8;
				}
				break;
			case 30:
				int px2 = scriptData[scriptPos++] & 255;
				int x2 = (scriptData[scriptPos++] & 255) << 8 | (scriptData[scriptPos++] & 255) << 16;
				int y2 = (scriptData[scriptPos++] & 255) << 8 | (scriptData[scriptPos++] & 255) << 16;
				actors[px2].posX = x2;
				actors[px2].posY = y2;
				break;
			case 24:
				int y = scriptData[scriptPos++] & 255;
				int mask = (scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8) + ((scriptData[scriptPos++] & 255) << 16) + ((scriptData[scriptPos++] & 255) << 24);
				actors[y].flags &= ~mask;
				break;
			case 23:
				int z = scriptData[scriptPos++] & 255;
				int mask2 = (scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8) + ((scriptData[scriptPos++] & 255) << 16) + ((scriptData[scriptPos++] & 255) << 24);
				actors[z].flags |= mask2;
				break;
			case 25:
				// This operand is 1-based, unlike the slot operands of the other opcodes.
				int obj = (scriptData[scriptPos++] & 255) - 1;
				int a2 = scriptData[scriptPos++] & 255;
				// A byte of 255 means "none" (-1). If both animations are none, the actor goes
				// back to animMode 0.
				if (a2 == 255) {
					a2 = -1;
				}
				int c = scriptData[scriptPos++] & 255;
				if (c == 255) {
					c = -1;
				}
				if (a2 >= 0 || c >= 0) {
					actors[obj].animId = a2;
					actors[obj].secondAnimId = c;
					actors[obj].animMode = -1;
				} else {
					actors[obj].animMode = 0;
				}
				break;
			case 33:
				int o = scriptData[scriptPos++] & 255;
				int ss2 = scriptData[scriptPos++] & 255;
				actors[o].subState = ss2;
				break;
			case 26:
				int o2 = scriptData[scriptPos++] & 255;
				int cc = scriptData[scriptPos++] & 255;
				actors[o2].setFrame(cc);
				break;
			case 43:
				int er = scriptData[scriptPos++] & 255;
				int ev = scriptData[scriptPos++] & 255;
				applyEvent(er, ev);
				break;
			case 42:
				scriptWait = scriptData[scriptPos++] & 255;
				break;
			}
		}
	}

	private static void drawHud2() {
		graphics.setClip(0, 0, 128, 140);
		int y = 0;
		if (barSlide > 1) {
			// barSlide counts down by 2 each frame. From 12 up the value is negated, which keeps
			// the bars fully open until the count falls below 12. Example: barSlide 25 gives slide
			// -70 and y 0, while barSlide 7 gives slide 20 and y 19.
			int slide = ((barSlide >= 12 ? -1 : 1) * (12 - barSlide) - 1) * 5;
			y = (slide > 39) ? 0 : (39 - slide);
			redrawFlags |= 1 | 2 | 4 | 8;
			barSlide -= 2;
		}
		if ((redrawFlags & 1) != 0) {
			fillRectColor(-16777216, 3, 0, 121, 11 + y);
			drawLineColor(-8076544, 3, 124, 11 + y - 1, 11 + y - 1);
			// The skip prompt is shown while the next opcode still has an operand byte other than
			// 255, and always on level 2.
			if ((scriptPos < scriptData.length - 2 && (scriptData[scriptPos + 1] & 255) != 255) || currentLevel == 2) {
				textState[4] = 0;
				drawText(getText(1, 19), 64, 2, 17);
			}
		}
		if ((redrawFlags & 2) != 0) {
			fillRectColor(-16777216, 0, 89 - y, 128, 52 + y);
			drawLineColor(-8076544, 3, 124, 89 - y, 89 - y);
			if (activeHint != -1) {
				textState[4] = 0;
				drawText(getText(2, activeHint), 64, 117, 3);
			}
		}
		redrawFlags &= ~(1 | 2 | 4 | 8);
	}

	private static void clearTrackedPositions() {
		anchorX = -1;
		anchorY = -1;
		facesLeft = false;
		mapFlags = 0;
		savedTicks = -1;
		savedStates = null;
		savedCount = 0;
		hasSavedStates = false;
	}

	private static void saveActorPositions() {
		hasSavedStates = true;
		savedLevel = currentLevel;
		savedCount = 0;
		// At most 128 states fit. More matching sprites than that would overflow the array.
		savedStates = new int[128][];
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].kind == 37 || sprites[i].kind == 65537 || (sprites[i].kind & 0x200000) != 0) {
				savedStates[savedCount] = sprites[i].saveState();
				savedCount++;
			}
		}
		savedTicks = gameTicks;
	}
}

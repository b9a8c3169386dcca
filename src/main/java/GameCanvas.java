import com.samsung.util.AudioClip;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable,
CommandListener {
    public static int delayedEvent = 0;
    public static GameCanvas instance;
    public static Random random = new Random();
    public static String appVersion;
    public static String title;
    public static String subtitleText;
    public static String helpText;
    public static int gameState;
    public static int screenFrame;
    public static int tickCount;
    public static boolean hintShown = false;
    public static boolean paused = false;
    public static boolean paused2 = false;
    public static boolean painting = false;
    public static GameCanvas player;
    public static int lossState;
    private static int[] cheatKeys = new int[]{0x40000, 0x80000, 2, 512, 256, 8, 4, 128, 0x80000};
    private static int keyComboIndex = 0;
    private static boolean cheatUnlocked = false;
    public static short[] sinTable;
    public static long lastTickMillis = -1L;
    public static Graphics graphics;
    public static Command leftCommand;
    public static Command rightCommand;
    public static int leftLabel = -1;
    public static int rightLabel = -1;
    public static int redrawMask;
    public static int shownHealthBar;
    public static int healthAnim;
    public static int shownSecondBar;
    public static int secondBarBlink;
    public static int messageId;
    public static int bannerId;
    public static int bannerTimer;
    public static int meterCount;
    public static int meterValue;
    public static int needlePush;
    public static int needleSpeed;
    public static int meterType;
    public static int overlayCount;
    public static byte[] mapData;
    public static GameCanvas[] sprites;
    public static int spriteCount;
    public static GameCanvas[] chains;
    public static int chainCount;
    public static byte[] collisionData;
    public static byte[] levelData;
    public static byte[] frameData;
    public static byte[] tileData;
    public static int lastSerial;
    public static int mapWidth;
    public static int mapHeight;
    public static int backMapWidth;
    public static int bestScore;
    public static int cameraMinX;
    public static int cameraMinY;
    public static byte[] backTiles;
    public static byte[] levelRecord;
    public static byte[] frontTiles;
    public static Image[] frontTileImages;
    public static Image[] backTileImages;
    public static int outcomeId;
    public static int fadeLevel;
    public static int loadedLevel;
    public static int levelMode;
    public static int currentLevel;
    public static int checkpointLevel;
    public static int unlockedLevel;
    public static int savedLevel;
    public static short[] keyBuffer = new short[16];
    public static int lastKey = -1;
    public static int clearScene;
    public static int clearSceneTimer;
    public static int hitCount;
    public static int bonusCount2;
    public static boolean holdingLift;
    public static boolean scrolling;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int rumbleTimer;
    public static boolean rumbleVertical;
    public static int animFrame;
    public static int fallSpeed;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    public static int viewX;
    public static int viewY;
    public static int shakeOffsetY;
    public static int cachedTileY;
    public static int cachedTileX;
    public static int lastCameraY;
    public static int lastCameraX;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int levelPhase;
    public static int sceneMessage = -1;
    public static int sceneType;
    public static int sceneStep;
    public static byte[] scriptData;
    public static boolean inCutscene;
    public static int barSlide;
    public static int scriptEntry;
    public static int scriptStart;
    public static int scriptSkip;
    public static int scriptEnd;
    public static int scriptPos;
    public static int scriptWait;
    public static boolean scriptLoops;
    public static int sceneCameraX;
    public static int sceneCameraY;
    public static int sceneCameraGoalX;
    public static int sceneCameraGoalY;
    public static int sceneCameraSteps;
    public static GameCanvas[] sceneActors;
    public static int hintTimer;
    public static int activeHint;
    public static int[][] checkpointStates;
    public static int checkpointStateCount;
    public static int checkpointPhase;
    public static int checkpointX;
    public static int checkpointY;
    public static boolean facesLeft;
    public static int mapFlags;
    public static boolean checkpointSaved;
    public static boolean forceRedraw;
    public static int menuScreen;
    public static int menuSelection;
    public static int[] menuItems;
    public static int pendingItem;
    public static int[][] menuLayout = new int[][]{
        {36, 1, 2, 13, 3, 4, 5, 28, 36},
        {36, 6, 7, 8, 9, 10, 11, 12, 28, 27},
        {13, 28, 27},
        {36, 15, 13, 3, 16, 17, 5, 28, 27},
        {36, 18, 19, 20},
        {36, 24, 25, 26},
        {36, 21, 22, 23}};
    public static boolean downPressed;
    public static boolean soundEnabled = true;
    private static int[] stateStack = new int[8];
    private static int[] menuStack = new int[8];
    private static int[] selectionStack = new int[8];
    private static int stackTop;
    private static int loadStep;
    private static boolean loadingForPlay;
    public static int textPage;
    public static int windowStep;
    public static int windowTop;
    public static int windowBottom;
    public static int windowTopSpeed;
    public static int windowBottomSpeed;
    public static boolean windowOrnaments;
    public static int inputHeld;
    public static int inputPressed;
    public static int heldKeys;
    public static int earlyReleases;
    public static int inputLock;
    public static int doubleTap;
    public static long lastTapTime;
    public static AudioClip[] soundClips = new AudioClip[9];
    public static int currentSound = -1;
    private static byte[][] textTables = new byte[3][];
    public static short[][] textOffsets = new short[3][];
    private static String resourcePath;
    private static int loadIndex;
    private static byte[][] resourceBlocks;
    private static int[] lineWidths = new int[20];
    private static int lineHeight;
    private static byte[] charMap;
    public static byte[] pixelBuffer = new byte[3072];
    public static byte[][] moduleSizes = new byte[28][];
    public static short[][] frameModuleStarts = new short[28][];
    public static byte[][] frameBounds = new byte[28][];
    public static byte[][] frameModules = new byte[28][];
    public static short[][] animCellStarts = new short[28][];
    public static byte[][] animCells = new byte[28][];
    public static byte[][][] moduleRemaps = new byte[28][][];
    public static int[] activeRemap = new int[28];
    public static short[][][] palettes = new short[28][][];
    public static byte[] rleShift = new byte[28];
    public static int[] currentPalette = new int[28];
    public static byte[][] rlePixels = new byte[28][];
    public static short[][] rleOffsets = new short[28][];
    public static Image[][][][] moduleImages = new Image[28][][][];
    public static int[] moduleFlipUsage;
    public static boolean trackFlipUsage;
    public static byte[] pngTemplate;
    public static byte[] pngBuffer = new byte[2048];
    public static int pngPos;
    public static int chunkStart;
    public static int pngWidth;
    public static int pngHeight;
    public static int paletteChunkSize;
    public static int[] crcTable = null;
    public static short[] lastPalette;
    public int kind;
    public int flags;
    public int refId;
    public int serial;
    public int posX;
    public int posY;
    public int cellOffsetX;
    public int cellOffsetY;
    public int drawLayer;
    public int state;
    public int subState;
    public int health;
    public int timer;
    public boolean oneShot = false;
    public int rightExtent;
    public int leftExtent;
    public static boolean skipPushMode = false;
    public int spriteBank;
    public int animId;
    public int animCell;
    public int cellTick;
    public int[] bounds = new int[4];
    public int[] params;
    public GameCanvas target;
    public GameCanvas[] listNext = new GameCanvas[3];
    public static GameCanvas[] lists = new GameCanvas[6];
    public static GameCanvas liftZone;
    public static GameCanvas bossBody;
    public static GameCanvas foeBehind;
    public static GameCanvas foeAhead;
    public static GameCanvas belowNeighbor;
    public static boolean collisionOn;
    public static int markedFoesLeft;
    public static int comboStep;
    public static boolean aimAllowed;
    public static int cooldown;
    public static int[] scratchRect = new int[4];
    public static int nextHitTick = -1;
    public int edgeStops;
    public static int lastJumpPressX = -1;
    public static int bounceCount = 0;
    public static int dropIndex;
    private static int[] aimOffsets = new int[]{9, 36, 13, 32, 18, 23, 19, 16, 18, 10, 9, 32, 13, 24, 20, 14, 19, 8, 18, 3};

    public GameCanvas() {
        backBuffer = Image.createImage(132, 132);
        backGraphics = backBuffer.getGraphics();
        instance = this;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        setCommandListener(this);
        new Thread(this).start();
    }

    public final void refresh() {
        if (paused) {
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public final void run() {
        Thread.yield();
        player = null;
        loadResourceFile("/d1");
        charMap = resourceBlocks[0];
        pngTemplate = resourceBlocks[15];
        initCrcTable();
        loadSprite(0, resourceBlocks[2], -1);
        loadSprite(1, resourceBlocks[3], -1);
        loadTextTable(0, 7);
        loadTextTable(1, 8);
        loadSprite(4, resourceBlocks[1], -1);
        title = new String(resourceBlocks[4]);
        subtitleText = new String(resourceBlocks[5]);
        helpText = new String(resourceBlocks[6]);
        unloadData();
        gameState = 1;
        // The loop runs until gameState becomes 0; progress is then saved before the MIDlet is
        // destroyed.
        while (gameState != 0) {
            long now = System.currentTimeMillis();
            Thread.yield();
            // While paused2 is set the loop spins without repainting and without updating
            // lastTickMillis, so the first tick after resuming sees a long gap.
            if (paused2) continue;
            if (inputLock > 0) {
                --inputLock;
            }
            // A gap of more than 2 s between ticks is taken as a stall or interruption. Play
            // (state 8) is then saved and switched to the menu state 9, but only when
            // lossState is 0 and no fade is pending.
            if (now - lastTickMillis > 2000L) {
                redrawMask = -1;
                if (gameState == 8) {
                    if (lossState == 0 && sceneMessage < 0) {
                        saveScreen();
                        gameState = 9;
                        setScreen(3, 1);
                    }
                } else if (gameState == 9 && menuScreen == 3) {
                    setScreen(3, 1);
                }
            }
            repaint();
            serviceRepaints();
            // hold each frame for at least 83 ms
            while (System.currentTimeMillis() - now < 83L) {
                Thread.yield();
            }
            lastTickMillis = now;
        }
        saveOrLoadProgress(true);
        cMIDlet.instance.destroyApp(true);
    }

    public static void exit() {
        stopSound();
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    private static void fillRectColor(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    private static void drawLineColor(int color, int x1, int x2, int y1, int y2) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void paint(Graphics graphics) {
        // painting works as a re-entry guard: it is set for the whole body of paint and cleared at
        // the end, so a paint that arrives while another is still running returns at once.
        if (paused2 || painting) {
            return;
        }
        painting = true;
        // inputPressed keeps only keys that are down now but were not down last frame, so it is
        // true for exactly one frame per press; this must run before inputHeld is overwritten on
        // the next line.
        inputPressed = ~inputHeld & heldKeys;
        inputHeld = heldKeys;
        GameCanvas.graphics = graphics;
        GameCanvas.graphics.setClip(0, 0, 128, 140);
        switch (gameState) {
            case 1: {
                fillRectColor(0, 0, 0, 128, 140);
                // The splash runs on timer ticks: below 26 it shows sprite frame 0, 26..52 help
                // text plus frame 1, 53..105 the title, 106..159 the subtitle. After 160 frames the
                // splash frames are unloaded and state 2 starts.
                if (timer < 53) {
                    if (timer < 26) {
                        drawSpriteFrame(0, 0, 64, 70, 0, 0, 0);
                    } else {
                        drawText(helpText, 64, 68, 3);
                        drawSpriteFrame(1, 0, 64, 70, 0, 0, 0);
                    }
                } else if (timer < 106) {
                    drawText(title, 64, 71, 3);
                } else {
                    drawText(subtitleText, 64, 71, 3);
                }
                // The post-increment compares the old value, so the switch happens on the frame
                // where timer was 160.
                if (timer++ <= 159) break;
                unloadSprite(0);
                unloadSprite(1);
                gameState = 2;
                timer = 0;
                break;
            }
            case 2: {
                helpText = null;
                subtitleText = null;
                title = null;
                loadResourceFile("/d2");
                sinTable = new short[181];
                byte[] deltas = resourceBlocks[4];
                // 0..180 degrees scaled by 256, built from per-degree differences;
                // the second half mirrors the first with the opposite sign
                sinTable[0] = 256;
                for (int angle = 0; angle < 90; angle++) {
                    sinTable[angle + 1] = (short)(sinTable[angle] - deltas[angle]);
                    // This writes index 180 - angle from index angle before index angle + 1
                    // exists; that is valid because only already-computed entries are read.
                    sinTable[180 - angle] = (short)(-sinTable[angle]);
                }
                collisionData = resourceBlocks[5];
                levelData = resourceBlocks[6];
                frameData = resourceBlocks[7];
                loadAudioClips();
                int slot = 27;
                int entry = frameData.length - 3;
                // Frame slots 27 down to 24 are filled from the last four 3-byte records of
                // frameData, walking backwards. Only slots 24 and 25 are expanded into the image
                // cache and then have their raw frame released.
                while (slot > 23) {
                    trackFlipUsage = slot == 25 || slot == 24;
                    loadSprite(slot, resourceBlocks[frameData[entry + 1]], -1);
                    if (trackFlipUsage) {
                        cacheModuleImages(slot, slot == 24 || slot == 25, slot == 24);
                        releaseModulePixels(slot);
                    }
                    --slot;
                    entry -= 3;
                }
                unloadData();
                System.gc();
                saveOrLoadProgress(false);
                appVersion = cMIDlet.instance.getAppProperty("MIDlet-Version");
                sprites = new GameCanvas[128];
                chains = new GameCanvas[128];
                loadedLevel = -1;
                stackTop = -1;
                screenFrame = 0;
                // gameState is set before setScreen and screenFrame is reset to 0 around the
                // call, then set to 1. setScreen therefore runs as a first entry into the menu.
                gameState = 5;
                setScreen(5, 1);
                screenFrame = 1;
                title = null;
                break;
            }
            case 4: {
                animateWindow();
                break;
            }
            case 5: {
                drawMainMenu();
                break;
            }
            case 6: {
                updateLoading();
                break;
            }
            case 7: {
                drawIntro();
                break;
            }
            case 8: {
                updatePlay();
                break;
            }
            case 9: {
                drawPauseMenu();
                break;
            }
            case 10: {
                showTextPages(31, 10);
                break;
            }
            // State 11 has no break; it is the last case, so nothing falls through.
            case 11: {
                showTextPages(26, 5);
            }
        }
        // If earlyReleases was set during this frame, the held keys are dropped so the same press
        // does not also act on the next frame.
        if (earlyReleases != 0) {
            heldKeys = 0;
        }
        earlyReleases = 0;
        // Clearing the guard here re-enables paint; any early return added above would leave it
        // set and block every later frame.
        painting = false;
        // graphics is only valid during paint, so it is cleared to keep drawing helpers from using
        // a stale context outside this call.
        GameCanvas.graphics = null;
    }

    private static void setSoftKeys(int leftKey, int rightKey) {
        // Commands are rebuilt only when either label changes. leftLabel and rightLabel hold the
        // current left and right text ids, so an unchanged pair costs nothing.
        if (leftLabel == leftKey && rightLabel == rightKey) {
            return;
        }
        if (leftCommand != null) {
            instance.removeCommand(leftCommand);
        }
        instance.addCommand(leftCommand = new Command(getText(0, leftLabel = leftKey), 1, 1));
        if (rightCommand != null) {
            instance.removeCommand(rightCommand);
        }
        instance.addCommand(rightCommand = new Command(getText(0, rightLabel = rightKey), 1, 1));
    }

    private static void setMessageBox(int mode) {
        messageId = mode;
        // 458752 is bits 16 to 18, the same bits drawHud tests for text box, health bar and second
        // bar. This forces all three to redraw on the next HUD pass.
        redrawMask |= 458752;
        if (mode < 0) {
            forceRedraw = true;
        }
    }

    private static void setBanner(int banner) {
        // A new banner replaces the shown one only once the timer has run down to 1 or below; ids
        // above 4 also restart an 8-frame display.
        if (bannerTimer <= 1) {
            bannerId = banner;
        }
        if (banner > 4) {
            bannerTimer = 8;
        }
    }

    private static void startMeter(int type, int phase) {
        meterType = type;
        meterCount = phase;
        if (meterType == 1) {
            meterValue = 0;
            needlePush = 0;
            needleSpeed = 256;
        } else if (meterType == 2) {
            meterValue = 13;
            needlePush = 1;
        } else {
            meterValue = 300;
        }
    }

    /**
     * Returns true when the current event ends. In type 1 the needle is pushed by presses and
     * accelerates. It stops once meterValue passes ±60 degrees, which also uses up one
     * meterCount count. In other types, holding fire fills toward 26 while releasing drains it;
     * reaching 0 ends the event.
     */
    private static boolean updateMeter() {
        player.params[18] = 0;
        if (meterType == 1) {
            if ((inputPressed & 4112) != 0) {
                needlePush -= 512;
            }
            if ((inputPressed & 8256) != 0) {
                needlePush += 512;
            }
            // The push is clamped to ±1024 and then decays by one eighth per frame, so an input
            // press fades out after a few frames.
            if (Math.abs(needlePush) > 1024) {
                needlePush = needlePush < 0 ? -1024 : 1024;
            }
            needlePush -= needlePush / 8;
            needleSpeed += needleSpeed / 24 + needlePush / 4;
            if (needleSpeed > 1024) {
                needleSpeed = 1024;
            } else if (needleSpeed < -1024) {
                needleSpeed = -1024;
            } else if (needleSpeed == 0) {
                needleSpeed = 64;
            }
            // needleSpeed is fixed point with 8 fractional bits. The full ±1024 moves the needle 4
            // degrees per frame; values under 256 in size move it by 0.
            meterValue += needleSpeed >> 8;
            if (Math.abs(meterValue) > 60) {
                meterValue = meterValue < 0 ? -60 : 60;
                needleSpeed = 0;
                --meterCount;
                return true;
            }
        } else {
            if (meterValue < 26) {
                setBanner(1);
            }
            if ((inputPressed & 16416) != 0) {
                if (meterValue < 25) {
                    meterValue += 9;
                }
                if (meterValue > 26) {
                    meterValue = 26;
                }
            } else {
                if (meterValue < 26 && meterValue > 0) {
                    --meterValue;
                }
                if (meterValue == 0) {
                    meterCount = -1;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws a 3-pixel-high bar: edge lines on rows y and y+2, a centre line on row y+1, then the
     * empty part from x+width to x+26. Odd highlight values draw the filled part in grey and
     * white, so an odd countdown makes it blink.
     */
    private static void drawBar(int x, int y, boolean flag, int width, int highlight) {
        int emptyColor;
        int centerColor;
        int edgeColor;
        if (flag) {
            edgeColor = 11534336;
            centerColor = 16711680;
            emptyColor = 5838342;
        } else {
            edgeColor = 28592;
            centerColor = 41215;
            emptyColor = 470582;
        }
        if ((highlight & 1) == 1) {
            edgeColor = 13421772;
            centerColor = 16777215;
        }
        if (width > 0) {
            drawLineColor(edgeColor, x, x + width, y, y);
            drawLineColor(edgeColor, x, x + width, y + 2, y + 2);
            drawLineColor(centerColor, x, x + width, y + 1, y + 1);
        }
        fillRectColor(emptyColor, x + width, y, 26 - width + 1, 3);
        drawLineColor(emptyColor, x + width, x + 26, y + 1, y + 1);
    }

    // maps value/max onto a bar of 0..26 pixels, at least 1 for any non-zero value
    private static int scaleValue(int value, int max) {
        int width;
        if (value == 0) {
            return 0;
        }
        if ((width = value * 26 / max) <= 0) {
            width = 1;
        }
        if (width > 26) {
            width = 26;
        }
        return width;
    }

    private static void drawHud() {
        boolean bossMode = levelMode == 1;
        boolean hasBoss = bossBody != null;
        int softKeyMode = -1;
        int secondBar = 0;
        if (bossMode) {
            if (hasBoss) {
                softKeyMode = 3;
                secondBar = scaleValue(bossBody.health, 100);
            }
        } else {
            secondBar = scaleValue(player.params[14], 50);
        }
        int healthBar = scaleValue(player.health, 100);
        // When the health width changes, the bar is marked dirty and a blink countdown of 6 or 5
        // starts, keeping the parity of the old count. A starting value of -1 in shownHealthBar
        // skips the blink.
        if (shownHealthBar != healthBar) {
            redrawMask |= 131072;
            if (shownHealthBar >= 0) {
                healthAnim = 6 - (healthAnim & 1);
            }
        }
        if (healthAnim > 0) {
            --healthAnim;
            redrawMask |= 131072;
        }
        if (shownSecondBar != secondBar) {
            redrawMask |= 262144;
            if (shownSecondBar >= 0) {
                secondBarBlink = 6 - (secondBarBlink & 1);
            }
        }
        // At a full gauge (params[14] >= 50) the countdown keeps dropping each frame, so the
        // second bar stays dirty every frame.
        if (player.params[14] >= 50 || secondBarBlink > 0) {
            --secondBarBlink;
            redrawMask |= 262144;
        }
        graphics.setClip(0, 0, 128, 140);
        if (bannerId >= 0) {
            if (bannerTimer > 1) {
                drawSpriteFrame(27, bannerId, 64, 119, 0, 0, 0);
                --bannerTimer;
                if (bannerTimer == 1) {
                    bannerId = -1;
                }
            } else {
                drawAnimCell(27, bannerId, bannerTimer, 64, 119, 0, 0, 0);
                // In fade mode bannerTimer flips between 0 and 1, toggling the scale passed to
                // drawAnimCell each frame.
                bannerTimer = 1 - bannerTimer;
            }
        }
        if (meterCount >= 0) {
            if (meterType == 1) {
                int arcOffset = messageId >= 0 ? 0 : 20;
                graphics.setColor(15684153);
                graphics.fillArc(40, arcOffset + 75, 48, 48, 30, 120);
                graphics.setColor(15698993);
                graphics.fillArc(40, arcOffset + 75, 48, 48, 46, 88);
                graphics.setColor(13542705);
                graphics.fillArc(40, arcOffset + 75, 48, 48, 55, 70);
                graphics.setColor(11906361);
                graphics.fillArc(40, arcOffset + 75, 48, 48, 64, 52);
                graphics.setColor(5946698);
                graphics.fillArc(40, arcOffset + 75, 48, 48, 73, 34);
                graphics.setColor(16777215);
                // The needle has a 30-pixel length from centre (64, top+99). The x offset uses
                // sin(angle-90) and the y offset sin(angle), both in the 256-scaled table, shifted
                // back by 8.
                graphics.drawLine(64, arcOffset + 75 + 24, 64 + (sinDegrees(meterValue - 90) * 30 >> 8), arcOffset + 75 + 24 - (sinDegrees(meterValue) * 30 >> 8));
            } else if (meterType == 2) {
                drawSpriteFrame(27, 8, 64, 91, 0, 0, 0);
                if (meterValue == 26) {
                    --meterCount;
                }
                if ((meterCount & 1) == 0) {
                    fillRectColor(blendColor(16711680, 255, meterValue, 26), 63, 91 - meterValue, 3, meterValue + 1);
                }
            } else if (meterType == 3) {
                fillRectColor(0, 49, 0, 30, 12);
                currentPalette[4] = 0;
                // meterValue counts tenths of a second, as frames with 600 per minute. Example:
                // 754 gives "01:" plus 154/10 = 15, so "01:15". A single "0" pads the seconds
                // below 10, as 654 gives "01:05".
                String timeText = "0" + meterValue / 600 + ":";
                if (meterValue % 600 < 100) {
                    timeText = timeText + "0";
                }
                timeText = timeText + meterValue % 600 / 10;
                if ((meterCount & 1) == 0) {
                    drawText(timeText, 64, 1, 17);
                }
                if (meterValue > 0) {
                    --meterValue;
                } else {
                    --meterCount;
                    if (meterCount == 0) {
                        lossState = 2;
                        startScene(1, 1);
                    }
                }
            }
        }
        if (messageId >= 0) {
            if ((redrawMask & 65536) != 0 || meterCount >= 0) {
                String message;
                int boxHeight = 40;
                int boxTop = 100;
                // A message with no line break gets the short 19-pixel box at y 121; a two-line
                // message gets 40 pixels from y 100. The text y is moved by half the difference.
                if ((message = getText(2, messageId)).indexOf("\n") == -1) {
                    boxHeight = 19;
                    boxTop = 121;
                }
                fillRectColor(2826511, 0, boxTop, 128, boxHeight);
                drawLineColor(6112796, 0, 128, boxTop + 1, boxTop + 1);
                drawLineColor(0, 0, 128, boxTop, boxTop);
                currentPalette[4] = 0;
                drawText(message, 64, 120 + (boxTop - 100) / 2 + 2, 3);
            }
        } else {
            if ((redrawMask & 65536) != 0) {
                fillRectColor(0, 0, 121, 128, 19);
                currentPalette[4] = 0;
                int labelId = softKeyMode < 0 && loadedLevel != 4 ? 21 : 22;
                if (softKeyMode < 0) {
                    drawText(getText(1, labelId), 1, 128, 20);
                } else {
                    drawText(getText(1, labelId), 1, 127, 20);
                    drawText(getText(1, 23), 55, 127, 20);
                }
            }
            if ((redrawMask & 131072) != 0) {
                if (bossMode) {
                    drawBar(23, 129, true, healthBar, healthAnim);
                } else {
                    drawBar(25, 127, true, healthBar, healthAnim);
                }
                shownHealthBar = healthBar;
            }
            if ((redrawMask & 262144) != 0) {
                if (bossMode) {
                    if (hasBoss) {
                        drawBar(74, 129, true, secondBar, secondBarBlink);
                    }
                } else {
                    drawBar(25, 131, false, secondBar, secondBarBlink);
                }
                shownSecondBar = secondBar;
            }
        }
        // The hint is cleared by painting black over its area once, when the gauge drops, so the
        // area is not repainted every frame.
        if (player.kind == 196608 && messageId == -1) {
            if (player.params[14] >= 50) {
                currentPalette[4] = 0;
                drawText(getText(0, 37), 56, 128, 20);
                hintShown = true;
            } else if (hintShown) {
                hintShown = false;
                fillRectColor(0, 56, 125, 27, 10);
            }
        }
        // Only the three one-frame redraw bits 16 to 18 are cleared here; the low 16 bits carry
        // over.
        redrawMask &= 65535;
    }

    private static GameCanvas findActorById(int id) {
        for (int index = 0; index < spriteCount; index++) {
            if (sprites[index].refId == id) {
                return sprites[index];
            }
        }
        return null;
    }

    /**
     * Serials are handed out by pre-increment while lastSerial is non-negative, so the first one
     * is lastSerial + 1; a negative lastSerial marks new actors with -1. Neither array is
     * bounds-checked against its 128 slots.
     */
    private static void addActor(GameCanvas obj) {
        if (lastSerial >= 0) {
            obj.serial = ++lastSerial;
        } else {
            obj.serial = -1;
        }
        sprites[spriteCount++] = obj;
        if (obj.kind == 25) {
            chains[chainCount++] = obj;
        }
    }

    /**
     * Actors with bit 19 are also removed from group 2. If the last flagged one goes, and
     * clearScene is not negative, clearSceneTimer starts at 4.
     */
    private static void removeActor(GameCanvas actor) {
        if (actor == null) {
            return;
        }
        if ((actor.kind & 524288) != 0) {
            removeFromList(2, actor);
            if ((actor.flags & 16384) != 0 && --markedFoesLeft <= 0 && clearScene >= 0) {
                clearSceneTimer = 4;
            }
        }
        removeFromList(0, actor);
        removeFromList(1, actor);
        spriteCount = removeFromList(actor, sprites, spriteCount);
    }

    // removes obj from the first count entries of array, shifting the rest down; returns the new count
    private static int removeFromList(GameCanvas obj, GameCanvas[] array, int count) {
        int index = 0;
        while (index < count) {
            if (array[index] == obj) {
                array[index] = null;
                System.arraycopy(array, index + 1, array, index, count - index - 1);
                array[--count] = null;
                break;
            }
            ++index;
        }
        return count;
    }

    /**
     * The bits are handled in a fixed order, 1, 2, 8, 16 then 32, so when several are set a later
     * one, such as 32 setting gameState 5, overrides state set by an earlier one.
     */
    private static void applyFlags(int flags) {
        forceRedraw = true;
        if ((flags & 1) != 0) {
            clearCheckpoint();
            resetState();
        }
        if ((flags & 2) != 0) {
            setUpLevel(false);
            aimAllowed = loadedLevel != 1;
        }
        if ((flags & 8) != 0) {
            cachedTileY = -1;
            cachedTileX = -1;
            forceRedraw = true;
            gameState = 8;
            restoreCheckpoint();
            stopSound();
            if (levelMode == 1) {
                playSound(2);
            } else {
                playSound(1);
            }
            // The next scene is loaded only when checkpointSaved is false; level 4 uses scene 6
            // instead of scene 1.
            if (!checkpointSaved) {
                if (currentLevel != 4) {
                    startCutscene(1, false);
                } else {
                    startCutscene(6, false);
                }
            }
            setInputLock(10);
        }
        if ((flags & 16) != 0) {
            setUpLevel(true);
        }
        if ((flags & 32) != 0) {
            gameState = 5;
            windowTop = 68;
            windowBottom = 72;
            windowTopSpeed = -5;
            windowBottomSpeed = 5;
            windowStep = 0;
            windowOrnaments = true;
            screenFrame = 1;
            startCutscene(0, true);
            playSound(0);
            setInputLock(10);
        }
    }

    // Scene renderer, tile cache and camera, and the cutscene script interpreter that drives the actors.


    private static void renderScene() {
        int shakeOffset = 0;
        if (inCutscene) {
            viewX = sceneCameraX;
            viewY = sceneCameraY;
        } else if (scrolling) {
            if (cameraTargetX > 0)
                cameraTargetX = 0;
            if (cameraTargetX < cameraMinX)
                cameraTargetX = cameraMinX;
            if (cameraTargetY > 0)
                cameraTargetY = 0;
            if (cameraTargetY < cameraMinY)
                cameraTargetY = cameraMinY;
            viewY = (viewY + cameraTargetY) / 2;
            viewX = (viewX + cameraTargetX) / 2;
        } else {
            viewX = cameraTargetX;
            viewY = cameraTargetY;
        }
        if (rumbleTimer > 0) {
            if (scrolling) {
                shakeOffset = rumbleTimer << 7;
                if ((rumbleTimer & 1) != 0) {
                    shakeOffset = -shakeOffset;
                }
                if (rumbleVertical) {
                    viewY += shakeOffset;
                } else {
                    viewX += shakeOffset;
                }
            } else {
                shakeOffsetY = rumbleTimer >> 1;
                if ((rumbleTimer & 1) != 0) {
                    shakeOffsetY = -shakeOffsetY;
                }
                viewY += shakeOffsetY;
            }
            rumbleTimer--;
        }
        // Snap the camera to whole pixels of the 11/16 scaled view.
        viewX = (viewX * 11) >> 4;
        viewY = (viewY * 11) >> 4;
        viewX &= ~255;
        viewY &= ~255;
        viewX = (viewX << 4) / 11;
        viewY = (viewY << 4) / 11;
        // The clamp runs after snapping, because snapping can push the camera past the map edge by
        // up to one scaled pixel.
        if (viewX > 0) {
            viewX = 0;
        }
        if (viewX < cameraMinX) {
            viewX = cameraMinX;
        }
        if (viewY > 0) {
            viewY = 0;
        }
        if (viewY < cameraMinY) {
            viewY = cameraMinY;
        }
        int scrollX = -(viewX >> 8);
        int scrollY = -(viewY >> 8);
        boolean cameraMoved = scrollX != lastCameraX || scrollY != lastCameraY;
        if (!inCutscene || barSlide >= 12) {
            // In view mode 1, a still camera, or a shake smaller than 176 pixels, only refreshes
            // sprite bounds along list 1. Otherwise the six lists are cleared and rebuilt from
            // every sprite.
            if (levelMode == 1 && (!cameraMoved || rumbleTimer != 0 && Math.abs(scrollY - lastCameraY) < 176 && Math.abs(scrollX - lastCameraX) < 176)) {
                GameCanvas s = lists[1];
                while (s != null) {
                    s.computeBounds();
                    s = s.listNext[1];
                }
            } else {
                for (int s = 5; s >= 0; s--) {
                    lists[s] = null;
                }
                for (int s = 0; s < spriteCount; s++) {
                    sprites[s].updateActive(cameraMoved);
                }
            }
            if (!scrolling) {
                // The vertical shake is added back in 16.8 units after the sprite lists are built,
                // so the sprites are placed against the unshaken camera.
                viewY += shakeOffsetY << 8;
            }
        }
        if (cameraMoved) {
            renderTileCache(scrollX, scrollY);
        }
        updateViewBounds();
        drawBackground();
        graphics.setClip(clipX, clipY, clipW, clipH);
        for (int p = overlayCount - 1; p >= 0; p--) {
            drawOverlayTile(p, scrollX, scrollY);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
        for (int tier = 0; tier <= 2; tier++) {
            for (GameCanvas s = lists[0]; s != null; s = s.listNext[0]) {
                if (s.drawLayer == tier) {
                    s.drawActor();
                }
            }
        }
        if (!scrolling && shakeOffset != 0) {
            graphics.setClip(clipX, clipY, clipW, clipH);
            fillRectColor(0, 3, 0, 121, 3);
            fillRectColor(0, 3, 118, 121, 3);
        }
    }


    private static void renderTileCache(int scrollX, int scrollY) {
        int tx = scrollX >> 4, ty = scrollY >> 4;
        int ox = lastCameraX >> 4, oy = lastCameraY >> 4;
        if (tx == cachedTileX && ty == cachedTileY) {
            lastCameraX = scrollX;
            lastCameraY = scrollY;
        } else {
            // A full redraw of the cache happens when the camera is not scrolling, when the cache
            // is invalid (both last tiles at -1), or when the jump is 12 or more tiles, which is
            // wider than the 12-tile cache.
            if (!scrolling || (cachedTileX == -1 && cachedTileY == -1) || Math.abs(tx - ox) >= 12 || Math.abs(ty - oy) >= 12) {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 132, 132);
                drawTileRegion(tx, ty, tx + ((!scrolling) ? 11 : 12), ty + ((!scrolling) ? 11 : 12));
                for (int i = 0; i < chainCount; i++) {
                    // Only actors with both 0x400000 and 0x2000 set are drawn into the cache. The
                    // equality test requires both bits, not just one.
                    if ((chains[i].flags & 0x402000) == 4202496) {
                        // drawChain draws to the shared graphics field, so that field is swapped
                        // to the cache and restored afterwards. The -3 translate undoes the
                        // 3-pixel left margin used when the cache is blitted.
                        Graphics gSave = graphics;
                        backGraphics.translate(-3, 0);
                        graphics = backGraphics;
                        chains[i].drawChain();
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
            cachedTileX = tx;
            cachedTileY = ty;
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
            if (scrolling) {
                wrapW = 132;
                wrapH = 132;
            } else {
                wrapW = 121;
                wrapH = 121;
            }
            int ind = y0 * mapWidth;
            int bgInd = y0 * backMapWidth;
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
                bgInd += backMapWidth;
                dy += 11;
            }
        }
    }


    private static void drawBackground() {
        if (scrolling) {
            // The tile cache wraps around, so it is drawn as four pieces.
            int offX = ((-(viewX >> 8) * 11) >> 4) % 132;
            int offY = ((-(viewY >> 8) * 11) >> 4) % 132;
            int leftWidth = 132 - offX;
            int rightWidth = offX;
            int topHeight = 132 - offY;
            int bottomHeight = offY;
            int baseY = 0;
            if (!inCutscene) {
                baseY = 22;
            }
            drawClippedImage(3, baseY, leftWidth, topHeight, 3 - offX, baseY - offY);
            drawClippedImage(3 + leftWidth, baseY, rightWidth, topHeight, 3 + leftWidth, baseY - offY);
            drawClippedImage(3, baseY + topHeight, leftWidth, bottomHeight, 3 - offX, baseY + topHeight);
            drawClippedImage(3 + leftWidth, baseY + topHeight, rightWidth, bottomHeight, 3 + leftWidth, baseY + topHeight);
        } else {
            drawClippedImage(3, 0, 121, 121, 3, (shakeOffsetY * 11) >> 4);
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
        redrawMask |= 0xffff0000;
        if (inCutscene) {
            // Inside a cutscene the bars are already closed, so the slide-in frames are skipped
            // and the text shows at once.
            sceneStep = 6;
        }
        fallSpeed = 0;
        animFrame = 0;
        messageId = -1;
        setInputLock(10);
        screenFrame = 0;
    }


    private static void finishScene() {
        if (sceneType == 3 || sceneType == 4) {
            openMainMenu();
        } else {
            if (sceneType == 6) {
                gameState = 6;
                loadStep = 0;
                screenFrame = 0;
                loadingForPlay = true;
            } else if (sceneType == 5) {
                // For levels 4 and 6, a type-5 scene chains straight into a type-6 scene with the
                // outcome message instead of moving to screen 6.
                if (currentLevel == 4 || currentLevel == 6) {
                    startScene(6, outcomeId);
                    sceneStep = 6;
                    return;
                }
                gameState = 6;
                loadStep = 0;
                screenFrame = 0;
                loadingForPlay = true;
            }
        }
        sceneMessage = -1;
        redrawMask |= 0xffff0000;
        forceRedraw = true;
    }


    private static void drawSceneTransition() {
        graphics.setClip(0, 0, 128, 140);
        // Steps 0-5 slide the bars in, 6 bars per 11 pixels. Steps 46-52 slide them out. Between
        // those the full black panel with text is shown.
        if (sceneStep < 6 || sceneStep >= 46) {
            int barHeight;
            if (sceneStep < 6) {
                barHeight = sceneStep * 11;
            } else {
                barHeight = (52 - sceneStep) * 11;
            }
            // The bottom bar starts at 140 - barHeight, so the two bars meet at the middle when
            // barHeight is 66 or more.
            int bottomBarY = 140 - barHeight;
            fillRectColor(-16777216, 0, 0, 128, barHeight);
            fillRectColor(-16777216, 0, bottomBarY, 128, barHeight);
            drawLineColor(-8076544, 0, 128, barHeight - 1, barHeight - 1);
            drawLineColor(-8076544, 0, 128, bottomBarY + 1, bottomBarY + 1);
        } else {
            fillRectColor(-16777216, 0, 0, 128, 140);
            currentPalette[4] = 0;
            if (sceneType == 1) {
                drawText(getText(1, sceneMessage), 64, 70, 3);
                setSoftKeys(23, 22);
                if ((inputPressed & 81952) != 0) {
                    resetState();
                    setUpLevel(false);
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
                    drawText(getText(1, (outcomeId == 3) ? 16 : 17), 64, 70, 3);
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


    private static void startCutscene(int index, boolean looping) {
        inCutscene = true;
        if (looping) {
            scriptLoops = true;
            barSlide = 0;
            scrolling = true;
        } else {
            scriptLoops = false;
            barSlide = 25;
        }
        fallSpeed = 0;
        animFrame = 0;
        messageId = -1;
        seekScriptEntry(index);
        redrawMask = -1;
        if (index == 1 || (index == 6 && currentLevel == 4)) {
            scrolling = true;
            cachedTileY = -1;
            cachedTileX = -1;
            barSlide = 11;
            tickCutscene();
        } else if (scrolling) {
            cachedTileY = -1;
            cachedTileX = -1;
        }
    }


    private static void seekScriptEntry(int index) {
        scriptEntry = 0;
        scriptStart = 1;
        // The script starts with one byte of header, then a chain of entries. Each entry has a
        // 16-bit little-endian length, followed by a 2-byte skip target and the body when the
        // length is nonzero. An entry of length 0 takes up just its 2 length bytes.
        scriptEnd = (scriptData[scriptStart] & 255) + ((scriptData[scriptStart + 1] & 255) << 8);
        while (scriptEntry < index) {
            scriptEntry++;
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
        sceneCameraX = viewX & ~255;
        sceneCameraY = viewY & ~255;
        sceneCameraGoalX = 0;
        sceneCameraGoalY = 0;
        sceneCameraSteps = 0;
        activeHint = -1;
        sceneActors = new GameCanvas[100];
    }


    private static void endCutscene() {
        if (!inCutscene) {
            return;
        }
        if (levelMode == 1) {
            lastCameraX = -1;
        }
        scrolling = (levelMode != 1);
        inCutscene = false;
        scriptLoops = false;
        redrawMask |= 0xffff0000;
        forceRedraw = true;
        // The player regains control unless it is in state 13 outside view mode 1.
        if (player != null && (levelMode == 1 || player.state != 13)) {
            player.flags &= ~0xc00;
            player.state = 4;
            player.subState = 0;
            updateCamera();
            setInputLock(5);
        }
        sceneActors = null;
        viewX = cameraTargetX;
        viewY = cameraTargetY;
        cachedTileX = -1;
        cachedTileY = -1;
        rumbleTimer = 0;
    }


    private static boolean isScriptFinished() {
        return scriptPos >= scriptEnd && scriptWait == 0;
    }


    private static void tickCutscene() {
        if (barSlide >= 12) {
            return;
        }
        int slot;
        if (barSlide == 0 && hintTimer > 0) {
            hintTimer--;
            if (hintTimer == 0) {
                activeHint = -1;
                redrawMask |= 2;
            }
        }
        // Input is only checked once the script has run past its first opcode, so a key still held
        // from before cannot skip the scene right away.
        if (!scriptLoops && scriptPos > scriptStart) {
            if ((inputHeld & 0x4020) != 0) {
                // A negative skip target ends the cutscene at once. Otherwise the skip jumps
                // forward only, and never rewinds a script that is already past the target.
                if (scriptSkip < 0) {
                    endCutscene();
                    return;
                }
                if (scriptPos <= scriptSkip) {
                    scriptPos = scriptSkip;
                    scriptWait = 0;
                }
            } else if ((inputPressed & 65536) != 0) {
                saveScreen();
                gameState = 9;
                setScreen(3, 1);
                screenFrame = -1;
                setInputLock(5);
                return;
            }
        }
        // Ease the camera toward its goal over the remaining steps.
        if (sceneCameraSteps > 0) {
            // Each step covers 1/n of the remaining distance. With 4 steps, the camera moves a
            // quarter, then a third, then half of what is left, and finally lands exactly on the
            // goal.
            sceneCameraX = ((sceneCameraSteps - 1) * sceneCameraX + sceneCameraGoalX) / sceneCameraSteps;
            sceneCameraY = ((sceneCameraSteps - 1) * sceneCameraY + sceneCameraGoalY) / sceneCameraSteps;
            sceneCameraSteps--;
        }
        for (slot = 5; slot >= 0; slot--) {
            lists[slot] = null;
        }
        slot = 0;
        // The sceneActors array is read up to its first null slot, so script slots must be filled
        // without gaps.
        while (sceneActors[slot] != null) {
            GameCanvas actor = sceneActors[slot];
            if ((actor.flags & 0x8000000) != 0 && actor.cellTick >= 0 && actor.isLastFrame()) {
                actor.resetAnimation();
                actor.cellOffsetX = 0;
                actor.cellOffsetY = 0;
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
                if (scriptLoops) {
                    scriptPos = scriptStart;
                    scriptWait = 0;
                    return;
                }
                endCutscene();
                return;
            }
            // Operands are read inline and advance scriptPos. An opcode not listed here takes no
            // operands, so an unknown byte is skipped as a single byte.
            int op = scriptData[scriptPos++] & 255;
            switch (op) {
            case 34:
                int bindSlot = scriptData[scriptPos++] & 255;
                int actorId = scriptData[scriptPos++] & 255;
                sceneActors[bindSlot] = findActorById(actorId);
                break;
            case 21:
                int newSlot = scriptData[scriptPos++] & 255;
                int type = scriptData[scriptPos++] & 255;
                // Positions are 16-bit pixel values stored little-endian, shifted into 16.8 fixed
                // point.
                int px = (scriptData[scriptPos++] & 255) << 8 | (scriptData[scriptPos++] & 255) << 16;
                int py = (scriptData[scriptPos++] & 255) << 8 | (scriptData[scriptPos++] & 255) << 16;
                sceneActors[newSlot] = new GameCanvas(20, type, px, py, null);
                sceneActors[newSlot].state = -1;
                if (type == 11) {
                    sceneActors[newSlot].flags |= 0xc0000000;
                    addActor(sceneActors[newSlot]);
                }
                sceneActors[newSlot].flags |= 0x8000000;
                break;
            case 11:
                int goalX = (scriptData[scriptPos++] & 255) << 8 | (scriptData[scriptPos++] & 255) << 16;
                int goalY = (scriptData[scriptPos++] & 255) << 8 | (scriptData[scriptPos++] & 255) << 16;
                sceneCameraSteps = scriptData[scriptPos++] & 255;
                // Camera coordinates are the negation of world positions, which is why the goal is
                // the negated target.
                sceneCameraGoalX = -goalX;
                sceneCameraGoalY = -goalY;
                if (sceneCameraSteps == 0) {
                    sceneCameraX = sceneCameraGoalX;
                    sceneCameraY = sceneCameraGoalY;
                }
                break;
            case 31:
                int paramSlot = scriptData[scriptPos++] & 255;
                // These are signed 16-bit values; the short cast keeps their sign before they are
                // shifted into 16.8.
                short s = (short) ((scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8));
                short t = (short) ((scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8));
                if (sceneActors[paramSlot].kind == 20) {
                    if (sceneActors[paramSlot].params == null) {
                        sceneActors[paramSlot].params = new int[2];
                    }
                    // Actors of kind 20 hold the pair in params 0 and 1. All other kinds use
                    // params 1 and 2, and must already have an array of at least three entries.
                    sceneActors[paramSlot].params[0] = s << 8;
                    sceneActors[paramSlot].params[1] = t << 8;
                } else {
                    sceneActors[paramSlot].params[1] = s << 8;
                    sceneActors[paramSlot].params[2] = t << 8;
                }
                break;
            case 30:
                int moveSlot = scriptData[scriptPos++] & 255;
                int x2 = (scriptData[scriptPos++] & 255) << 8 | (scriptData[scriptPos++] & 255) << 16;
                int y2 = (scriptData[scriptPos++] & 255) << 8 | (scriptData[scriptPos++] & 255) << 16;
                sceneActors[moveSlot].posX = x2;
                sceneActors[moveSlot].posY = y2;
                break;
            case 24:
                int clearSlot = scriptData[scriptPos++] & 255;
                int clearMask = (scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8) + ((scriptData[scriptPos++] & 255) << 16) + ((scriptData[scriptPos++] & 255) << 24);
                sceneActors[clearSlot].flags &= ~clearMask;
                break;
            case 23:
                int setSlot = scriptData[scriptPos++] & 255;
                int setMask = (scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8) + ((scriptData[scriptPos++] & 255) << 16) + ((scriptData[scriptPos++] & 255) << 24);
                sceneActors[setSlot].flags |= setMask;
                break;
            case 25:
                // This operand is 1-based, unlike the slot operands of the other opcodes.
                int cellSlot = (scriptData[scriptPos++] & 255) - 1;
                int cellAnim = scriptData[scriptPos++] & 255;
                // A byte of 255 means "none" (-1). If the animation and the cell are both none,
                // the actor goes back to cellTick 0, animated.
                if (cellAnim == 255) {
                    cellAnim = -1;
                }
                int cell = scriptData[scriptPos++] & 255;
                if (cell == 255) {
                    cell = -1;
                }
                if (cellAnim >= 0 || cell >= 0) {
                    sceneActors[cellSlot].animId = cellAnim;
                    sceneActors[cellSlot].animCell = cell;
                    sceneActors[cellSlot].cellTick = -1;
                } else {
                    sceneActors[cellSlot].cellTick = 0;
                }
                break;
            case 33:
                int stateSlot = scriptData[scriptPos++] & 255;
                int newSubState = scriptData[scriptPos++] & 255;
                sceneActors[stateSlot].subState = newSubState;
                break;
            case 26:
                int animSlot = scriptData[scriptPos++] & 255;
                int anim = scriptData[scriptPos++] & 255;
                sceneActors[animSlot].setAnim(anim);
                break;
            case 43:
                int eventType = scriptData[scriptPos++] & 255;
                int eventArg = scriptData[scriptPos++] & 255;
                applyEvent(eventType, eventArg);
                break;
            case 42:
                scriptWait = scriptData[scriptPos++] & 255;
                break;
            }
        }
    }


    private static void drawCutsceneBars() {
        graphics.setClip(0, 0, 128, 140);
        int y = 0;
        if (barSlide > 1) {
            // barSlide counts down by 2 each frame. From 12 up the value is negated, which keeps
            // the bars fully open until the count falls below 12. Example: barSlide 25 gives slide
            // -70 and y 0, while barSlide 7 gives slide 20 and y 19.
            int slide = ((barSlide >= 12 ? -1 : 1) * (12 - barSlide) - 1) * 5;
            y = (slide > 39) ? 0 : (39 - slide);
            redrawMask |= 1 | 2 | 4 | 8;
            barSlide -= 2;
        }
        if ((redrawMask & 1) != 0) {
            fillRectColor(-16777216, 3, 0, 121, 11 + y);
            drawLineColor(-8076544, 3, 124, 11 + y - 1, 11 + y - 1);
            // The skip prompt is shown while the next opcode still has an operand byte other than
            // 255, and always on level 2.
            if ((scriptPos < scriptData.length - 2 && (scriptData[scriptPos + 1] & 255) != 255) || currentLevel == 2) {
                currentPalette[4] = 0;
                drawText(getText(1, 19), 64, 2, 17);
            }
        }
        if ((redrawMask & 2) != 0) {
            fillRectColor(-16777216, 0, 89 - y, 128, 52 + y);
            drawLineColor(-8076544, 3, 124, 89 - y, 89 - y);
            if (activeHint != -1) {
                currentPalette[4] = 0;
                drawText(getText(2, activeHint), 64, 117, 3);
            }
        }
        redrawMask &= ~(1 | 2 | 4 | 8);
    }


    private static void clearCheckpoint() {
        checkpointX = -1;
        checkpointY = -1;
        facesLeft = false;
        mapFlags = 0;
        checkpointPhase = -1;
        checkpointStates = null;
        checkpointStateCount = 0;
        checkpointSaved = false;
    }


    private static void saveCheckpoint() {
        checkpointSaved = true;
        checkpointLevel = currentLevel;
        checkpointStateCount = 0;
        // At most 128 states fit. More matching sprites than that would overflow the array.
        checkpointStates = new int[128][];
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].kind == 37 || sprites[i].kind == 65537 || (sprites[i].kind & 0x200000) != 0) {
                checkpointStates[checkpointStateCount] = sprites[i].saveActorState();
                checkpointStateCount++;
            }
        }
        checkpointPhase = levelPhase;
    }


    // Frees what the last load built: its actors, lists and tracked positions. The level file's
    // own data stays, so the loading screen can skip reloading the same level.
    private static void unloadLevel() {
        clearCheckpoint();
        resetState();
        mapData = null;
        System.gc();
    }


    // Level file "/l" + n (levels 3 and 4 share file 3), in the block layout of loadResourceFile:
    //  0: map width, map height, back map width, then (sprite slot, block) pairs of the banks
    //  1: front tile ids row by row (255 = empty)   2: back tile ids (may be empty)
    //  3: tile types, two 4-bit types a byte, low nibble first (see getTileNibble)
    //  4, 5: front and back tiles as sprite banks, module i = tile i   6: cutscene scripts
    //  7: text table 2
    //  8 on: one block per level of the file: level id, mode (levelMode), the scene played when
    //  the marked enemies are gone (255 none), their count, the overlay tile count and 3 bytes an
    //  overlay tile (column, row, tile), then the actors, player first: kind (32 bits), sprite
    //  slot (signed), x and y (16 bits, 16 to a tile), prop count and props (signed 16 bits).
    // Numbers of more than one byte are little-endian.
    private static void loadLevelStep(int level, int step) {
        if (step == 2) {
            loadResourceFile("/l" + level);
            byte[] dims = resourceBlocks[0];
            mapWidth = dims[0] & 255;
            mapHeight = dims[1] & 255;
            backMapWidth = dims[2] & 255;
            frontTiles = resourceBlocks[1];
            backTiles = resourceBlocks[2].length > 0 ? resourceBlocks[2] : null;
            tileData = resourceBlocks[3];
        } else if (step <= 4) {
            // Each tile is a module of a bank loaded into the free splash slot 0.
            Image[] tiles = null;
            if (resourceBlocks[step + 1].length > 0) {
                loadSprite(0, resourceBlocks[step + 1], -1);
                tiles = new Image[moduleSizes[0].length >> 1];
                for (int i = tiles.length - 1; i >= 0; i--) {
                    tiles[i] = createModuleImage(0, i, 0);
                }
                unloadSprite(0);
            }
            if (step == 3) {
                frontTileImages = tiles;
            } else {
                backTileImages = tiles;
            }
        } else if (step == 5) {
            scriptData = resourceBlocks[6];
            loadTextTable(2, 7);
        } else if (step == 6) {
            int b = 8;
            while (resourceBlocks[b][0] != currentLevel) {
                b++;
            }
            levelRecord = resourceBlocks[b];
        } else if (step < 15) {
            // the sprite banks, spread over steps 7 to 14, each with the four module remaps
            // (identity) that activeRemap can select
            byte[] dims = resourceBlocks[0];
            for (int i = 3 + (step - 7) * 2; i < dims.length; i += 16) {
                loadSprite(dims[i], resourceBlocks[dims[i + 1] & 255], -1);
                for (int r = 0; r < 4; r++) {
                    buildRemap(dims[i], r, null);
                }
            }
        } else {
            unloadData();
            loadedLevel = currentLevel;
        }
    }


    // Sets the loaded level going: a fresh copy of the tile types, the actors (none for the menu's
    // backdrop), the player at the start or at the checkpoint, and the camera on him.
    private static void setUpLevel(boolean backdrop) {
        mapData = new byte[tileData.length];
        System.arraycopy(tileData, 0, mapData, 0, mapData.length);
        levelMode = levelRecord[1];
        scrolling = levelMode != 1;
        inCutscene = false;
        scriptLoops = false;
        clearScene = levelRecord[2];
        markedFoesLeft = levelRecord[3];
        overlayCount = levelRecord[4];
        // the lowest camera offsets: view 11 tiles wide, 9 high when scrolling, 11 on fixed screens
        cameraMinX = 45056 - (mapWidth << 12);
        cameraMinY = (scrolling ? 36864 : 45056) - (mapHeight << 12);
        lastSerial = 0;
        int p = 5 + overlayCount * 3;
        while (!backdrop && p < levelRecord.length) {
            int kind = levelRecord[p] & 255 | (levelRecord[p + 1] & 255) << 8 | (levelRecord[p + 2] & 255) << 16 | levelRecord[p + 3] << 24;
            int slot = levelRecord[p + 4];
            int x = (levelRecord[p + 5] & 255 | (levelRecord[p + 6] & 255) << 8) << 8;
            int y = (levelRecord[p + 7] & 255 | (levelRecord[p + 8] & 255) << 8) << 8;
            int[] props = new int[levelRecord[p + 9] & 255];
            p += 10;
            for (int i = 0; i < props.length; i++) {
                props[i] = (short) (levelRecord[p] & 255 | levelRecord[p + 1] << 8);
                p += 2;
            }
            GameCanvas actor = new GameCanvas(kind, slot, x, y, props);
            if (kind == 196608 || kind == 458754) {
                player = actor;
            }
        }
        // Serials handed out from here on are -1, so actors spawned in play never match a saved
        // state.
        lastSerial = -1;
        cameraTargetX = 0;
        cameraTargetY = 0;
        if (player != null) {
            if (checkpointX >= 0) {
                player.posX = checkpointX;
                player.posY = checkpointY;
            }
            if (!facesLeft) {
                player.flags |= 1;
            }
            player.health = 100;
            player.state = 4;
            updateCamera();
        }
        viewX = cameraTargetX;
        viewY = cameraTargetY;
        lastCameraX = -1;
        lastCameraY = -1;
        cachedTileX = -1;
        cachedTileY = -1;
    }


    // Drops every actor and the per-life state: timers, events, messages, shake and the scene.
    private static void resetState() {
        for (int i = 5; i >= 0; i--) {
            lists[i] = null;
        }
        while (spriteCount > 0) {
            sprites[--spriteCount] = null;
        }
        while (chainCount > 0) {
            chains[--chainCount] = null;
        }
        player = null;
        bossBody = null;
        liftZone = null;
        foeBehind = null;
        foeAhead = null;
        sceneActors = null;
        sceneMessage = -1;
        lossState = 0;
        delayedEvent = 0;
        clearSceneTimer = -1;
        meterCount = -1;
        messageId = -1;
        bannerId = -1;
        bannerTimer = 0;
        holdingLift = false;
        rumbleTimer = 0;
        shownHealthBar = -1;
        shownSecondBar = -1;
        cooldown = 0;
        levelPhase = 0;
        outcomeId = 0;
    }


    // Tile types: 0 air, 1 open column, 2 floor and wall, 3 loose floor, 4 ladder, 5 ledge,
    // 7 filled loose floor; outside the map -1, which blocks.
    private static int getTileNibble(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return -1;
        }
        int i = y * mapWidth + x;
        return mapData[i >> 1] >> ((i & 1) << 2) & 15;
    }


    private static void setTileNibble(int x, int y, int value) {
        int i = y * mapWidth + x;
        int shift = (i & 1) << 2;
        mapData[i >> 1] = (byte) (mapData[i >> 1] & ~(15 << shift) | value << shift);
    }


    // Events of scripts, zones, switches and spawners: 1 message box (255 closes it), 2 cutscene
    // line, 3 countdown, 4 cutscene, 5 the outcome shown before levels 4 and 6, 6 wakes the
    // actor with id arg (state 1), 7 the companion with id arg waits to cross (state 6), 251 the
    // level's phase, 255 the level is cleared and level arg opens (255: the game is won).
    private static void applyEvent(int type, int arg) {
        switch (type) {
            case 1:
                setMessageBox(arg == 255 ? -1 : arg);
                break;
            case 2:
                activeHint = arg;
                hintTimer = 40;
                redrawMask |= 2;
                break;
            case 3:
                startMeter(3, arg);
                break;
            case 4:
                startCutscene(arg, false);
                break;
            case 5:
                outcomeId = arg;
                break;
            case 6:
                findActorById(arg).state = 1;
                break;
            case 7:
                findActorById(arg).state = 6;
                break;
            case 251:
                levelPhase = arg;
                break;
            case 255:
                if (arg == 255) {
                    startScene(3, 0);
                } else {
                    if (arg > unlockedLevel) {
                        unlockedLevel = arg;
                    }
                    currentLevel = arg;
                    startScene(5, 0);
                }
                break;
        }
    }


    // The checkpoint record of an actor; [0] is its serial, as restoreCheckpoint matches it.
    private int[] saveActorState() {
        return new int[]{this.serial, this.state, this.subState, this.flags, this.posX, this.posY, this.health, this.animId};
    }


    private void loadState(int[] record) {
        this.state = record[1];
        this.subState = record[2];
        this.flags = record[3];
        this.posX = record[4];
        this.posY = record[5];
        this.health = record[6];
        this.setAnim(record[7]);
    }


    // The camera target: on fixed levels the 11 by 11 tile screen the player is in, otherwise
    // the player a third of the view from the side he faces away from, two thirds down.
    private static void updateCamera() {
        if (levelMode == 1) {
            cameraTargetX = -(player.posX / 45056) * 45056;
            cameraTargetY = -(player.posY / 45056) * 45056;
        } else {
            cameraTargetX = ((player.flags & 1) != 0 ? 15019 : 30037) - player.posX;
            cameraTargetY = 24576 - player.posY;
        }
    }


    // The part of the screen the scene may draw on: the menu's window, the space between the
    // cutscene bars, or the play view above the HUD and above a two-line message box.
    private static void updateViewBounds() {
        clipX = 3;
        clipW = 121;
        if (gameState == 5) {
            clipY = windowTop + 2;
            clipH = windowBottom - windowTop - 3;
        } else if (inCutscene) {
            clipY = 11;
            clipH = 78;
        } else {
            clipY = scrolling ? 22 : 0;
            clipH = 121 - clipY;
            if (messageId >= 0 && getText(2, messageId).indexOf("\n") != -1) {
                clipH = 100 - clipY;
            }
        }
    }


    // Overlay tile p of the level block, drawn over the tile cache at the scroll position.
    private static void drawOverlayTile(int layer, int x, int y) {
        int i = 5 + layer * 3;
        graphics.drawImage(frontTileImages[levelRecord[i + 2] & 255], 3 + (levelRecord[i] & 255) * 11 - (x * 11 >> 4),
                (scrolling && !inCutscene ? 22 : 0) + (levelRecord[i + 1] & 255) * 11 - (y * 11 >> 4), 0);
    }


    // Marks the actor in view (0x1000) or in the active area around it (0x2000) and links it:
    // list 0 draws what is in view or flagged 0x80000000, list 1 updates what is active or
    // flagged 0x40000000. Bounds are refreshed whether the view moved or not.
    private void updateActive(boolean moved) {
        this.computeBounds();
        int left = -viewX;
        int top = -viewY;
        int bottom = top + (scrolling ? 36864 : 45056);
        this.flags &= ~0x3000;
        if (this.bounds[2] >= left - 16384 && this.bounds[0] <= left + 61440 && this.bounds[3] >= top - 16384 && this.bounds[1] <= bottom + 16384) {
            this.flags |= 0x2000;
            if (this.bounds[2] >= left && this.bounds[0] <= left + 45056 && this.bounds[3] >= top && this.bounds[1] <= bottom) {
                this.flags |= 0x1000;
            }
        }
        this.listNext[0] = null;
        this.listNext[1] = null;
        this.listNext[2] = null;
        if ((this.flags & 0x80001000) != 0) {
            addToList(0, this);
        }
        if ((this.flags & 0x40002000) != 0) {
            addToList(1, this);
        }
    }


    // A scripted actor at the end of its animation goes back to its idle animation 0.
    private void resetAnimation() {
        this.setAnim(0);
    }


    // The per-frame update of the active actors (list 1), each by the routine of its kind.
    private static void tickSprites() {
        int count = spriteCount;
        tickCount++; // the game tick, which paces the foes' blows (performAttack)
        for (GameCanvas s = lists[1]; s != null; s = s.listNext[1]) {
            if ((s.flags & 0x20000000) == 0) {
                s.updateByKind();
            }
        }
        // An actor came or went: the renderer relinks them all, also on a fixed screen.
        if (spriteCount != count) {
            lastCameraX = -1;
        }
    }

    private static void restoreCheckpoint()
    {
        // Sprite state is copied from checkpointStates only when the loaded level matches the
        // current one.
        if(checkpointLevel != currentLevel)
            return;
        for(int i = 0; i < spriteCount; i++)
        {
            for(int j = 0; j < checkpointStateCount; j++)
                if(checkpointStates[j][0] == sprites[i].serial)
                    sprites[i].loadState(checkpointStates[j]);

        }

        levelPhase = checkpointPhase;
    }


    private static void setCheckpoint(int x, int y, boolean flag, int flags)
    {
        // The anchor is stored in 8.8 fixed point, so 3 becomes 768.
        checkpointX = x << 8;
        checkpointY = y << 8;
        facesLeft = flag;
        mapFlags = flags;
        saveCheckpoint();
    }


    private static void updatePlay()
    {
        // The counter decrements once per frame; when its low byte reaches zero the event fires
        // once with the two stored bytes, and the whole counter is cleared so the event cannot
        // repeat.
        if(delayedEvent != 0)
        {
            delayedEvent--;
            if((delayedEvent & 0xff) == 0)
            {
                // For example 0x02030005 fires after five frames as applyEvent(3, 0), since bits
                // 16-23 hold 3 and bits 8-15 hold 0.
                applyEvent((delayedEvent & 0xff0000) >> 16, (delayedEvent & 0xff00) >> 8);
                delayedEvent = 0;
            }
        }
        if(cheatUnlocked)
        {
            if((inputPressed & 0x80) != 0)
                player.health = 100;
            if((inputPressed & 0x200) != 0)
            {
                endCutscene();
                clearScene = -1;
                if(loadedLevel < 5)
                    applyEvent(255, currentLevel + 1);
                else
                    applyEvent(255, 255);
            }
        }
        if(forceRedraw)
        {
            forceRedraw = false;
            fillRectColor(0, 0, 0, 128, 140);
            redrawMask = -1;
            setSoftKeys(36, 32);
        }
        if(clearSceneTimer >= 0)
        {
            clearSceneTimer--;
            // The scene loads only once the player is out of state 1; until then the timer is held
            // at 1 and checked again.
            if(clearSceneTimer < 0 && player.health > 0 && lossState == 0)
                if(player.state != 1)
                {
                    startCutscene(clearScene, false);
                    clearScene = -1;
                } else
                {
                    clearSceneTimer = 1;
                }
        }
        // While in a cutscene only its actors update; the scene is drawn only if it still runs
        // afterwards.
        if(inCutscene)
        {
            tickCutscene();
            if(inCutscene)
            {
                renderScene();
                drawCutsceneBars();
            }
            return;
        }
        if(sceneMessage >= 0)
        {
            renderScene();
            drawHud();
            drawSceneTransition();
            return;
        }
        // The right soft key pauses gameplay by pushing the current state and opening screen 3.
        if(lossState == 0 && (inputPressed & 0x10000) != 0)
        {
            saveScreen();
            gameState = 9;
            setScreen(3, 1);
            return;
        }
        tickSprites();
        if(gameState == 8 && !inCutscene)
        {
            updateCamera();
            renderScene();
            drawHud();
            for(GameCanvas node = lists[1]; node != null; node = node.listNext[1])
                node.advanceFrame();

            // State 1 is started once, then moved to 2 so the scene is not started again.
            if(lossState == 1)
            {
                lossState = 2;
                startScene(1, 0);
            }
            return;
        }
    }


    private static void drawPauseMenu()
    {
        int screenWidth = 128;
        if(screenFrame <= 1)
        {
            graphics.setClip(0, 0, 128, 140);
            fillRectColor(0, 0, 0, 128, 140);
            drawFrame(22, 118);
            setSoftKeys(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
        }
        // Items are 11 pixels apart and centred around y 70; with 6 items the top is 70 - 33 = 37.
        int top = 70 - ((menuItems.length - 2) * 11 >> 1);
        if((menuItems[0] & 0xffff) != 36)
        {
            currentPalette[4] = 0;
            String s = getLabel(menuItems[0] & 0xffff);
            int titleY = top;
            drawText(s, screenWidth >> 1, titleY - 15, 17);
            // Underline fading in from dark to light, narrowing as it gets brighter
            for(int line = 0; line < 16; line++)
            {
                // Shade runs from 15 up to 255 in steps of 16, while the half width shrinks from
                // 60 toward 4.
                int shade = 15 + (line << 4);
                int halfWidth = 60 - ((line * 60) >> 4);
                int left = ((screenWidth >> 1) - halfWidth);
                int right = ((screenWidth >> 1) + halfWidth - 1);
                int lineY = titleY - 4;
                drawLineColor(shade | shade << 8 | shade << 16, left, right, lineY, lineY);
            }

        }
        for(int j = 1; j < menuItems.length - 2; j++)
        {
            // The selected entry blinks, switching on for 4 frames out of every 8.
            currentPalette[4] = j == menuSelection && (screenFrame + 4) % 8 >= 4 ? 1 : 0;
            drawText(getLabel(menuItems[j] & 0xffff), screenWidth >> 1, top + j * 11, 17);
        }

        screenFrame++;
        updateCursor();
        if(pendingItem >= 0)
        {
            handleSelection(pendingItem);
            pendingItem = -1;
        }
    }


    private static void pushScreen(int screen)
    {
        saveScreen();
        setScreen(screen, 1);
    }


    private static void setScreen(int screen, int selection)
    {
        menuScreen = screen;
        menuSelection = selection;
        menuItems = menuLayout[menuScreen];
        screenFrame = 1;
        pendingItem = -1;
    }


    private static void drawMainMenu()
    {
        int screenWidth = 128, screenHeight = 140;
        // Entering the key sequence in cheatKeys on the main menu unlocks the cheat
        if(menuScreen == 0 && inputPressed != 0)
            if((inputPressed & cheatKeys[keyComboIndex]) != 0)
            {
                keyComboIndex++;
                if(keyComboIndex == cheatKeys.length)
                {
                    keyComboIndex = 0;
                    cheatUnlocked = true;
                    unlockedLevel = 6;
                    startScene(4, 24);
                }
            } else
            {
                keyComboIndex = 0;
            }
        if(menuScreen != 5)
        {
            if(animateWindow())
                return;
        } else
        if(screenFrame == 1)
        {
            graphics.setClip(0, 0, 128, screenHeight);
            fillRectColor(0, 0, 0, 128, screenHeight);
            drawFrame(68, 72);
        }
        if(sceneMessage >= 0)
        {
            drawSceneTransition();
            return;
        }
        graphics.setClip(0, 0, 128, screenHeight);
        if(screenFrame == 1)
        {
            setSoftKeys(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            if(menuScreen != 5 && menuScreen != 4)
            {
                drawText("b", 25, screenHeight - 22, 10);
                drawText("a", 103, screenHeight - 22, 6);
            }
            screenFrame++;
        }
        fillRectColor(0, 30, 113, 68, 10);
        currentPalette[4] = 0;
        drawText(getLabel(menuItems[menuSelection] & 0xffff), screenWidth >> 1, screenHeight - 22, 3);
        if(pendingItem != -1)
        {
            handleSelection(pendingItem);
            pendingItem = -1;
            return;
        }
        updateCursor();
    }


    private static String getLabel(int id)
    {
        if(id == 13 && !soundEnabled)
            id++;
        if(id == 2)
            return getText(0, unlockedLevel == 0 ? 2 : 0);
        else
            return getText(0, id);
    }


    private static void updateCursor()
    {
        if((inputPressed & 0x1414) != 0)
        {
            menuSelection--;
            // Moving up past the first entry, or onto entry 1 when it cannot be used, wraps to the
            // last entry; the last two table entries hold the soft-key labels, not items.
            if(menuSelection <= 0 || (menuScreen == 0 && (unlockedLevel == 0 || savedLevel < 0) && menuSelection == 1))
            {
                menuSelection = menuItems.length - 3;
                // On screen 1 the list is limited to unlockedLevel+1 entries, so the wrap lands on
                // the last unlocked one.
                if(menuScreen == 1 && menuSelection > unlockedLevel)
                    menuSelection = unlockedLevel + 1;
            }
            screenFrame = 0;
        } else
        if((inputPressed & 0x2940) != 0)
        {
            menuSelection++;
            // Moving down past the last unlocked entry on screen 1 wraps to the first.
            if(menuScreen == 1 && menuSelection > unlockedLevel + 1)
                menuSelection = 1;
            if(menuSelection > menuItems.length - 3)
                menuSelection = menuScreen == 0 && (unlockedLevel == 0 || savedLevel < 0) ? 2 : 1;
            screenFrame = 0;
        }
        if((inputPressed & 0x8000) != 0)
        {
            if(menuItems[menuItems.length - 2] != 36)
            {
                pendingItem = menuItems[menuItems.length - 2];
                handleSelection(pendingItem);
                return;
            }
        } else
        if((inputPressed & 0x10000) != 0)
        {
            if(menuItems[menuItems.length - 1] != 36)
            {
                pendingItem = menuItems[menuItems.length - 1];
                handleSelection(pendingItem);
                return;
            }
        } else
        if((inputPressed & 0x4020) != 0)
            pendingItem = menuItems[menuSelection];
    }


    private static void handleSelection(int selection)
    {
        int id;
        switch(id = selection & 0xffff)
        {
        case 1:
            // Entry 1 continues at the saved level by dispatching to ids 6 and up, so savedLevel
            // must be 0 or more here.
            handleSelection(6 + savedLevel);
            return;

        case 2:
            if(unlockedLevel == 0)
            {
                handleSelection(6);
                return;
            }
            pushScreen(1);
            return;

        case 3:
            saveScreen();
            gameState = 11;
            textPage = 0;
            pendingItem = -1;
            return;

        case 4:
            saveScreen();
            gameState = 10;
            textPage = 0;
            return;

        case 5:
            pushScreen(4);
            return;

        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            saveScreen();
            // Ids 6 to 12 pick levels 0 to 6.
            currentLevel = id - 6;
            checkpointLevel = -1;
            gameState = 6;
            loadStep = 0;
            screenFrame = 0;
            loadingForPlay = true;
            setSoftKeys(36, 36);
            break;
        case 15:
            setInputLock(5);
            restoreScreen();
            forceRedraw = true;
            redrawMask = -1;
            return;

        case 16:
            restoreScreen();
            applyFlags(11);
            return;

        case 17:
            pushScreen(6);
            return;

        case 19:
            gameState = 0;
            return;

        // When the state is 9 this acts like id 15; otherwise it falls through to the plain back
        // action below.
        case 27:
            if(gameState == 9)
            {
                handleSelection(15);
                return;
            }
        case 23:
        case 20:
            restoreScreen();
            screenFrame = -1;
            return;

        case 13:
            soundEnabled = !soundEnabled;
            playSound(3);
            if(!soundEnabled)
                stopSound();
            screenFrame = 0;
            pendingItem = -1;
            return;

        case 28:
            handleSelection(menuItems[menuSelection]);
            return;

        // Both ids set sound on or off and fall through into opening the main menu.
        case 26:
        case 25:
            soundEnabled = id == 25;
            setSoftKeys(36, 36);

        case 22:
            // Resetting the stack index to -1 empties the saved-screen stack before openMainMenu
            // pushes the main menu as its first entry.
            stackTop = -1;

            openMainMenu();
            return;
        }
    }


    private static void openMainMenu()
    {
        // The main menu is pushed as the screen to return to, then state 6 loads with
        // loadingForPlay false, so loading ends by showing that menu.
        setInputLock(10);
        gameState = 5;
        setScreen(0, 1);
        saveScreen();
        gameState = 6;
        loadStep = 0;
        screenFrame = 0;
        loadingForPlay = false;
    }


    private static void saveScreen()
    {
        // This is a push with no bounds check: the arrays hold 8 entries, so at most 8 screens can
        // be saved before restoreScreen pops them.
        stackTop++;
        stateStack[stackTop] = gameState;
        menuStack[stackTop] = menuScreen;
        selectionStack[stackTop] = menuSelection;
        // The new screen's selection starts at 1, or at 2 on the main menu when there is no
        // progress or no saved level, so the cursor skips the entry that cannot be used.
        menuSelection = menuScreen == 0 && (unlockedLevel == 0 || savedLevel < 0) ? 2 : 1;
        screenFrame = 0;
    }


    private static void restoreScreen()
    {
        // This pops the last entry pushed by saveScreen, restoring the state, menu and selection in
        // the same order they were saved.
        gameState = stateStack[stackTop];
        setScreen(menuStack[stackTop], selectionStack[stackTop]);
        stackTop--;
    }


    private static void updateLoading()
    {

        if(leftLabel != 36 || rightLabel != 36)
        {
            setSoftKeys(36, 36);
            return;
        }
        if(screenFrame <= 0)
        {
            graphics.setClip(0, 0, 128, 140);
            fillRectColor(0, 0, 0, 128, 140);
            clearCommands();
            if(loadingForPlay)
            {
                currentPalette[4] = 0;
                drawText(getText(1, 41 + currentLevel), 64, 40, 3);
            } else
            {
                drawFrame(68, 72);
            }
            graphics.setColor(0x422f0b);
            graphics.drawRect(32, 120, 64, 7);
            graphics.drawRect(34, 122, 60, 3);
            screenFrame = 1;
            currentPalette[4] = 0;
            drawText(getText(1, 18), 64, 118, 33);
        }
        // The bar fills over 17 steps across 60 pixels; at step 8 it is 60*8/17 = 28 pixels wide.
        fillRectColor(0x8c7432, 34, 122, 60 * loadStep / 17, 3);
        if(loadStep == 0)
        {
            stopSound();
            if(loadingForPlay)
            {
                savedLevel = currentLevel;
                saveOrLoadProgress(true);
            }
        } else
        if(loadStep == 1)
        {
            System.gc();
            unloadLevel();
        } else
        if(loadStep >= 2 && loadStep <= 15)
        {
            // Stages 2 to 15 load the level one step per frame; if the level is already loaded,
            // the count jumps to 15 and the remaining stages are skipped.
            if(loadStep == 2 && loadedLevel != -1 && loadedLevel == currentLevel)
                loadStep = 15;
            else
                loadLevelStep(currentLevel <= 3 ? currentLevel : currentLevel - 1, loadStep);
        } else
        if(loadStep == 16)
            if(loadingForPlay)
                applyFlags(2);
            else
                applyFlags(16);
        else
        if(loadingForPlay)
        {
            setInputLock(5);
            screenFrame = 0;
            gameState = 7;
            return;
        } else
        {
            applyFlags(32);
            return;
        }
        // Each call advances one loading step, so the screen redraws the bar between steps.
        loadStep++;
    }


    private static void drawIntro()
    {
        if(screenFrame == 1)
        {
            graphics.setClip(0, 0, 128, 140);
            fillRectColor(0, 0, 0, 128, 140);
            currentPalette[4] = 0;
            drawText(getText(1, 7 + currentLevel), 64, 73, 17);
            if(loadedLevel != 2)
                drawText(getText(0, 6 + currentLevel), 64, 67, 33);
        }
        if(screenFrame % 16 == 0)
            fillRectColor(0, 0, 128, 128, 12);
        else
        if(screenFrame % 16 == 8)
        {
            currentPalette[4] = 1;
            drawText(getText(1, 20), 64, 138, 33);
        }
        screenFrame++;
        if(inputPressed != 0)
            applyFlags(8);
    }


    private static void showTextPages(int firstText, int pageCount)
    {
        if(screenFrame <= 0)
        {
            int screenWidth = 128;
            int screenHeight = 140;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            fillRectColor(0xff000000, 0, 0, screenWidth, screenHeight);
            // A page number below 0 means leave; the back key sets it to -1 and left from page 0
            // also gives -1.
            currentPalette[4] = 0;
            String s = getText(1, firstText + textPage);
            int star;
            // '*' in the text is replaced by appVersion
            if((star = s.indexOf("*")) != -1)
                s = s.substring(0, star) + appVersion + s.substring(star + 1);
            drawText(s, 64, 70, 3);
            setSoftKeys(32, 29);
            screenFrame = 1;
        }
        if((inputPressed & 0x8000) != 0)
            textPage = -1;
        else
        if((inputPressed & 0x1010) != 0)
        {
            textPage--;
            screenFrame = 0;
        } else
        if((inputPressed & 0x12040) != 0)
        {
            // Moving right wraps from the last page back to page 0.
            textPage = (textPage + 1) % pageCount;
            screenFrame = 0;
        }
        if(textPage < 0)
        {
            textPage = 0;
            restoreScreen();
            screenFrame = -1;
        }
    }


    private static void drawFrame(int top, int bottom)
    {
        fillRectColor(0x28221d, 0, top - 1, 128, 3);
        fillRectColor(0x28221d, 0, bottom - 1, 128, 3);
        drawLineColor(0x3b3028, 0, 128, top, top);
        drawLineColor(0x3b3028, 0, 128, bottom, bottom);
    }


    private static void loadAudioClips()
    {
        // The 9 clips come from blocks 8 to 16; a clip that fails to load stays null, and
        // playSound skips it.
        for(int i = 0; i < soundClips.length; i++)
            try
            {
                byte data[] = resourceBlocks[8 + i];
                soundClips[i] = new AudioClip(1, data, 0, data.length);
            }
            catch(Exception ignored) { }
    }


    private static void playSound(int clip)
    {
        // Sound plays only when enabled, the clip index is 0 or more and the clip loaded; the clip
        // playing before is stopped first.
        if(soundEnabled && clip >= 0 && soundClips[clip] != null)
        {
            stopSound();
            try
            {
                soundClips[clip].play(1, 5);
                currentSound = clip;
            }
            catch(Exception ignored)
            {
            }
        }
    }


    private static void stopSound()
    {
        if(currentSound >= 0)
        {
            soundClips[currentSound].stop();
            currentSound = -1;
        }
    }


    private static boolean animateWindow()
    {
        // During frames 11 to 16 the two frame lines move by windowTopSpeed and windowBottomSpeed
        // pixels each step, and the window is redrawn.
        if(windowStep >= 11 && windowStep <= 16)
        {
            windowTop += windowTopSpeed;
            windowBottom += windowBottomSpeed;
            screenFrame = 1;
        }
        if(screenFrame <= 1)
            fillRectColor(0, 0, 0, 128, 140);
        tickCutscene();
        renderScene();
        if(screenFrame <= 1)
        {
            graphics.setClip(0, 0, 128, 140);
            drawFrame(windowTop, windowBottom);
            if(windowOrnaments)
                drawSpriteFrame(26, 1, 64, windowBottom + 38, 0, 0, 0);
            screenFrame++;
        }
        if(windowOrnaments)
            drawSpriteFrame(26, 0, 64, windowTop - 2, 0, 0, 0);
        windowStep++;
        // The window animation ends after 18 steps; until then the caller returns and skips the
        // menu.
        if(windowStep > 18)
        {
            screenFrame = 1;
            return false;
        } else
        {
            return true;
        }
    }


    private static void setInputLock(int frames)
    {
        inputLock = frames;
        inputHeld = 0;
        inputPressed = 0;
        heldKeys = 0;
    }


    public final void keyPressed(int keyCode)
    {
        // While the input lock counts down, presses are ignored, though releases are still
        // handled.
        if(inputLock > 0)
            return;
        heldKeys = mapKey(keyCode);
        // Double taps within 500 ms are recorded in doubleTap
        if((heldKeys & 0x1010) != 0)
        {
            long time = System.currentTimeMillis();
            // A second press within 500 ms turns state 3 into 4; the timestamp is reset so a third
            // press starts a new pair.
            if(doubleTap == 3 && time - lastTapTime < 500L)
            {
                doubleTap = 4;
                lastTapTime = 0L;
            } else
            {
                doubleTap = 3;
                lastTapTime = time;
            }
        }
        if((heldKeys & 0x2040) != 0)
        {
            long time = System.currentTimeMillis();
            if(doubleTap == 5 && time - lastTapTime < 500L)
            {
                doubleTap = 6;
                lastTapTime = 0L;
            } else
            {
                doubleTap = 5;
                lastTapTime = time;
            }
        }
    }


    public final void keyRepeated(int keyCode)
    {
        if(inputLock > 0)
            return;
        else
            heldKeys = mapKey(keyCode);
    }


    public final void keyReleased(int keyCode)
    {
        int mask;
        if((inputHeld & (mask = mapKey(keyCode))) != 0)
            heldKeys &= ~mask;
        else
            earlyReleases |= mask;
    }


    private static int mapKey(int keyCode)
    {
        switch(keyCode)
        {
        default:
            return 0;

        case -700:
            return 0x10000;

        case -600:
            return 0x8000;

        case -5:
            return 0x4000;

        case -4:
            return 8192;

        case -3:
            return 4096;

        case -2:
            return 2048;

        case -1:
            return 1024;

        case KEY_NUM0:
            return 1;

        case KEY_NUM1:
            return 2;

        case KEY_NUM2:
            return 4;

        case KEY_NUM3:
            return 8;

        case KEY_NUM4:
            return 16;

        case KEY_NUM5:
            return 32;

        case KEY_NUM6:
            return 64;

        case KEY_NUM7:
            return 128;

        case KEY_NUM8:
            return 256;

        case KEY_NUM9:
            return 512;

        case KEY_STAR:
            return 0x40000;

        case KEY_POUND:
            return 0x80000;
        }
    }


    // Indexes a block of zero-terminated strings: textOffsets holds the position after each terminator
    private static void loadTextTable(int table, int block)
    {
        int count = 0;
        textTables[table] = resourceBlocks[block];
        for(int k = 0; k < textTables[table].length; k++)
            if(textTables[table][k] == 0)
                count++;

        textOffsets[table] = new short[count];
        for(int n = 0, pos = 0; pos < textTables[table].length; pos++)
            if(textTables[table][pos] == 0)
                textOffsets[table][n++] = (short)(pos + 1);

    }


    private static String getText(int table, int index)
    {
        // Entry index-1 holds the start of string index, so each string runs up to but not
        // including its zero terminator; index 0 starts at byte 0.
        int start = index != 0 ? textOffsets[table][index - 1] & 0xffff : 0;
        int length;
        // The length leaves out the terminator; for offsets {4, 9}, string 1 starts at 4 and is
        // 9-4-1 = 4 bytes long.
        if((length = (textOffsets[table][index] & 0xffff) - start - 1) == 0)
            return "";
        else
            return new String(textTables[table], start, length);
    }


    private static void saveOrLoadProgress(boolean save)
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("KK", true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            if(save)
            {
                // The saved record holds three bytes: progress, last level, and the downPressed
                // flag as 0 or 1.
                byte data[] = new byte[3];
                data[0] = (byte)unlockedLevel;
                data[1] = (byte)savedLevel;
                data[2] = downPressed ? (byte) 1 : 0;
                if(recordenumeration.hasNextElement())
                    recordstore.setRecord(recordenumeration.nextRecordId(), data, 0, data.length);
                else
                    recordstore.addRecord(data, 0, data.length);
            } else
            if(recordenumeration.hasNextElement())
            {
                byte record[] = recordstore.getRecord(recordenumeration.nextRecordId());
                unlockedLevel = record[0];
                savedLevel = record[1];
                downPressed = record[2] != 0;
            } else
            {
                // With no saved record, play starts with no progress and no saved level; savedLevel
                // of -1 hides the continue entry.
                unlockedLevel = 0;
                savedLevel = -1;
                downPressed = true;
            }
            recordenumeration.destroy();
        }
        catch(Exception ignored) { }
        // The store is closed even when reading or writing failed, since the catch above swallows
        // the failure.
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception ignored) { }
        System.gc();
    }


    // Resource layout: block count, then each block as a little-endian 16-bit length and its bytes
    private static void loadResourceFile(String path)
    {
        // Asking for the file that is already loaded does nothing; any other path first releases
        // the current blocks.
        if(resourcePath != null && path.compareTo(resourcePath) == 0)
            return;
        unloadData();
        resourcePath = path;
        try
        {
            InputStream inputstream;
            // The first byte of the file is the number of blocks, so a file holds at most 255
            // blocks.
            int count = (inputstream = "a".getClass().getResourceAsStream(path)).read();
            resourceBlocks = new byte[count][];
            for(int j = 0; j < count; j++)
            {
                // The two length bytes are read low byte first, so bytes 0x10 0x02 give a block of
                // 0x210 = 528 bytes.
                resourceBlocks[j] = new byte[(inputstream.read() & 0xff) + ((inputstream.read() & 0xff) << 8)];
                new DataInputStream(inputstream).readFully(resourceBlocks[j]);
            }

            inputstream.close();
        }
        catch(Exception ignored) { }
        System.gc();
    }


    private static void unloadData()
    {
        resourcePath = null;
        for(int i = 0; i < loadIndex; i++)
            resourceBlocks[i] = null;

        resourceBlocks = null;
        loadIndex = 0;
        System.gc();
    }


    private static void clearCommands()
    {
        if(rightCommand != null)
            instance.removeCommand(rightCommand);
        if(leftCommand != null)
            instance.removeCommand(leftCommand);
        rightCommand = null;
        leftCommand = null;
        rightLabel = -1;
        leftLabel = -1;
    }


    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == leftCommand)
        {
            // The soft-key commands are turned into the same key codes that mapKey gives 0x8000
            // and 0x10000, so menus handle a command and a soft key press the same way.
            keyPressed(-600);
            keyReleased(-600);
            return;
        }
        if(command == rightCommand)
        {
            keyPressed(-700);
            keyReleased(-700);
        }
    }

    // Draws text with the font sprite (slot 4); flag 0x80 only measures the lines
    private static void drawText(String text, int x, int y, int flags) {
        // The frame-module table holds four planes: module, x offset, y offset and flags.
        int planeSize = frameModules[4].length >> 2;
        int lineY = y - moduleSizes[4][2];
        int penX = x;
        // Alignment flags are 0x20 bottom, 2 vertical centre, 8 right and 1 horizontal centre;
        // with any of these, a measure pass runs first and fills lineWidths and lineHeight.
        if ((flags & 0x2b) != 0) {
            // measure first so the text can be aligned
            drawText(text, x, lineY, 128);
            if ((flags & 0x20) != 0) {
                lineY -= lineHeight;
            } else if ((flags & 2) != 0) {
                lineY -= lineHeight >> 1;
            }
            if ((flags & 8) != 0) {
                penX -= lineWidths[0];
            } else if ((flags & 1) != 0) {
                penX -= lineWidths[0] >> 1;
            }
        }
        int penY = lineY;
        int savedPalette = currentPalette[4];
        int textLen = text.length();
        int line = 0;
        if ((flags & 0x80) != 0) {
            lineWidths[0] = 0;
            lineHeight = moduleSizes[4][1] & 0xff;
        }
        for (int ci = 0; ci < textLen; ci++) {
            int ch;
            // A space advances by 3 pixels and draws nothing.
            if ((ch = text.charAt(ci) & 0xff) == 32) {
                if ((flags & 0x80) != 0) {
                    lineWidths[line] += 3;
                } else {
                    penX += 3;
                }
            } else if (ch == 10) {
                penX = x;
                line++;
                if ((flags & 0x80) != 0) {
                    lineWidths[line] = 0;
                    // Each further line adds the glyph height plus 2 pixels of spacing; lineWidths
                    // has 20 slots, so text may hold at most 20 lines.
                    lineHeight += 2 + (moduleSizes[4][1] & 0xff);
                } else {
                    if ((flags & 8) != 0) {
                        penX -= lineWidths[line];
                    } else if ((flags & 1) != 0) {
                        penX -= lineWidths[line] >> 1;
                    }
                    penY += 2 + (moduleSizes[4][1] & 0xff);
                }
            } else {
                // control chars: 1 switches palette, 2 takes the next char as a raw glyph index
                if (ch < 32) {
                    if (ch == 1) {
                        ci++;
                        // The character after code 1 is the palette index used from here on; the
                        // original palette is restored at the end.
                        currentPalette[4] = text.charAt(ci);
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }
                    ci++;
                    ch = text.charAt(ci);
                } else if (ch < 127) {
                    ch -= 32;
                } else {
                    // Codes 128 and up are mapped through charMap; it must cover every such code
                    // the text uses.
                    ch = charMap[ch - 128] & 0xff;
                }
                // Glyph indices past the frame's module count fall back to glyph 0.
                if (ch >= frameModuleStarts[4][1] - frameModuleStarts[4][0]) {
                    ch = 0;
                }
                int sizeIndex;
                if ((sizeIndex = (frameModules[4][ch] & 0xff) << 1) >= moduleSizes[4].length) {
                    sizeIndex = 0;
                    ch = 0;
                }
                if ((flags & 0x80) != 0) {
                    // The advance is the glyph width minus its own x offset plus the first glyph's
                    // offset, so offsets shared by all glyphs cancel out.
                    lineWidths[line] += (moduleSizes[4][sizeIndex] & 0xff) - frameModules[4][ch + planeSize] + frameModules[4][planeSize];
                } else {
                    drawFrameModule(4, 0, ch, penX, penY, 0);
                    penX += (moduleSizes[4][sizeIndex] & 0xff) - frameModules[4][ch + planeSize] + frameModules[4][planeSize];
                }
            }
        }
        currentPalette[4] = savedPalette;
    }


    private static void releaseModulePixels(int bank) {
        rlePixels[bank] = null;
        rleOffsets[bank] = null;
        palettes[bank] = null;
    }


    private static void clearModuleImages(int bank) {
        for (int i = moduleImages[bank].length - 1; i >= 0; i--) {
            moduleImages[bank][i][0][0] = null;
            moduleImages[bank][i][0][1] = null;
            moduleImages[bank][i][0][2] = null;
            moduleImages[bank][i][0][3] = null;
        }
    }


    private static void unloadSprite(int bank) {
        if (moduleImages[bank] != null) {
            clearModuleImages(bank);
        }
        moduleSizes[bank] = null;
        rlePixels[bank] = null;
        rleOffsets[bank] = null;
        moduleImages[bank] = null;
        frameModuleStarts[bank] = null;
        frameBounds[bank] = null;
        frameModules[bank] = null;
        animCellStarts[bank] = null;
        animCells[bank] = null;
        moduleRemaps[bank] = null;
        palettes[bank] = null;
        // Arrays for the slot are dropped before collecting, so the images can be freed.
        System.gc();
    }


    private static void loadSprite(int bank, byte[] bankData, int paletteId) {
        int pos = 1;

        // Module sizes: count, then (width, height) pairs
        short moduleCount;
        if ((moduleCount = (short) (bankData[0] & 0xff)) > 0) {
            moduleSizes[bank] = new byte[moduleCount << 1];
            System.arraycopy(bankData, 1, moduleSizes[bank], 0, moduleSizes[bank].length);
            pos = 1 + moduleSizes[bank].length;
        }

        // Frame modules: count, then 4 planes of count bytes
        short planeSize;
        // Counts after the first are 16-bit little-endian.
        if ((planeSize = (short) (bankData[pos++] & 0xff | (bankData[pos++] & 0xff) << 8)) > 0) {
            frameModules[bank] = new byte[planeSize << 2];
            System.arraycopy(bankData, pos, frameModules[bank], 0, frameModules[bank].length);
            pos += frameModules[bank].length;
        }

        // Frames: count, then modules per frame
        short frameCount;
        if ((frameCount = (short) (bankData[pos++] & 0xff | (bankData[pos++] & 0xff) << 8)) > 0) {
            frameModuleStarts[bank] = new short[frameCount + 1];
            short offset = 0;
            for (int i = 0; i < frameCount; i++) {
                frameModuleStarts[bank][i] = offset;
                offset += bankData[pos++] & 0xff;
            }
            frameModuleStarts[bank][frameCount] = offset;

            // Compute frame bounding boxes
            frameBounds[bank] = new byte[frameCount << 2];
            for (int i = 0; i < frameCount; i++) {
                // Bounds start at -1,-1 with zero size, so a frame's top-left never lies above -1
                // even when every module is placed further right or down.
                byte cellsInFrame = (byte) (frameModuleStarts[bank][i + 1] - frameModuleStarts[bank][i]);
                int bByte = i << 2;
                frameBounds[bank][bByte] = -1;
                frameBounds[bank][bByte + 1] = -1;
                frameBounds[bank][bByte + 2] = 0;
                frameBounds[bank][bByte + 3] = 0;
                for (int cidx = 0; cidx < cellsInFrame; cidx++) {
                    int key = frameModuleStarts[bank][i] + cidx;
                    int cellId = frameModules[bank][key] & 0xff;
                    byte offX = frameModules[bank][key + planeSize];
                    byte offY = frameModules[bank][key + (planeSize << 1)];
                    if (frameBounds[bank][bByte] > offX) {
                        frameBounds[bank][bByte] = offX;
                    }
                    if (frameBounds[bank][bByte + 1] > offY) {
                        frameBounds[bank][bByte + 1] = offY;
                    }
                    // Width and height are measured from the current left and top, which can still
                    // move on later modules, so they are kept as bytes and must stay within signed
                    // byte range.
                    if (frameBounds[bank][bByte + 2] < offX + moduleSizes[bank][cellId << 1] - frameBounds[bank][bByte]) {
                        frameBounds[bank][bByte + 2] = (byte) (offX + moduleSizes[bank][cellId << 1] - frameBounds[bank][bByte]);
                    }
                    if (frameBounds[bank][bByte + 3] < offY + moduleSizes[bank][(cellId << 1) + 1] - frameBounds[bank][bByte + 1]) {
                        frameBounds[bank][bByte + 3] = (byte) (offY + moduleSizes[bank][(cellId << 1) + 1] - frameBounds[bank][bByte + 1]);
                    }
                }
            }
        }

        // Animation frames: count, then 4 planes of count bytes
        short animFrameCount;
        if ((animFrameCount = (short) (bankData[pos++] & 0xff | (bankData[pos++] & 0xff) << 8)) > 0) {
            animCells[bank] = new byte[animFrameCount * 4];
            System.arraycopy(bankData, pos, animCells[bank], 0, animCells[bank].length);
            pos += animCells[bank].length;
        }

        // Animations: count, then frames per animation
        short seqCount;
        if ((seqCount = (short) (bankData[pos++] & 0xff)) > 0) {
            animCellStarts[bank] = new short[seqCount + 1];
            short runningFrame = 0;
            for (int i = 0; i < seqCount; i++) {
                animCellStarts[bank][i] = runningFrame;
                runningFrame += bankData[pos++] & 0xff;
            }
            animCellStarts[bank][seqCount] = runningFrame;
        }

        // Palettes
        int paletteCount = bankData[pos++] & 0xff;
        int colorCount = bankData[pos++] & 0xff;
        palettes[bank] = new short[paletteCount][colorCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colorCount; c++) {
                palettes[bank][p][c] = (short) (bankData[pos++] & 0xff | (bankData[pos++] & 0xff) << 8);
            }
        }

        // Bits left for the run length after the color index
        colorCount--;
        rleShift[bank] = 0;
        while (colorCount != 0) {
            colorCount >>= 1;
            rleShift[bank]++;
        }
        rleShift[bank] = (byte) (8 - rleShift[bank]);

        // RLE pixel data: per-module lengths, then the compressed pixels
        if (moduleCount > 0) {
            rleOffsets[bank] = new short[moduleCount];
            int off = 0;
            for (int i = 0; i < moduleCount; i++) {
                rleOffsets[bank][i] = (short) off;
                // Offsets are kept as shorts and read back masked to 16 bits, so the packed pixel
                // data must stay under 65536 bytes.
                off += bankData[pos++] & 0xff | (bankData[pos++] & 0xff) << 8;
            }
            rlePixels[bank] = new byte[off];
            System.arraycopy(bankData, pos, rlePixels[bank], 0, off);
        }

        moduleRemaps[bank] = new byte[4][];
        activeRemap[bank] = -1;
        currentPalette[bank] = 0;
        moduleImages[bank] = new Image[moduleCount][paletteCount][4];
        if (trackFlipUsage) {
            moduleFlipUsage = new int[moduleCount];
            // Remap set 0 is the identity; sets 1 and up take their pairs from resourceBlocks,
            // indexed from the count stored one slot below, so paletteId must be at least 1 here.
            if (paletteId != -1 && frameData[paletteId] > 0) {
                buildRemap(bank, 0, null);
                for (int i = 1; i < frameData[paletteId]; i++) {
                    buildRemap(bank, i, resourceBlocks[frameData[paletteId - 1] + i]);
                }
            }

            // Record which flips each module is drawn with
            for (int i = 0; i < frameCount; i++) {
                int remapTotal = moduleRemaps[bank] != null ? moduleRemaps[bank].length : 1;
                for (int idx = 0; idx < remapTotal; idx++) {
                    for (int cidx = 0; cidx < frameModuleStarts[bank][i + 1] - frameModuleStarts[bank][i]; cidx++) {
                        int cellIndex = frameModuleStarts[bank][i] + cidx;
                        int moduleId = frameModules[bank][cellIndex] & 0xff;
                        if (moduleRemaps[bank][idx] != null) {
                            moduleId = moduleRemaps[bank][idx][moduleId] & 0xff;
                        }
                        int mergedFlags;
                        // Flags 1 and 2 together are stored as 4, the bit for the combined
                        // transform.
                        if (((mergedFlags = frameModules[bank][cellIndex + 3 * planeSize] & 0xf) & 3) == 3) {
                            mergedFlags = 4;
                        }
                        moduleFlipUsage[moduleId] |= mergedFlags;
                    }
                }
            }
        }

        System.gc();
    }


    private static Image createModuleImage(int bank, int moduleId, int transform) {
        // Pixels decode into the shared 3072-byte buffer, so a module must have at most 3072
        // pixels, and the result is used before another module is decoded.
        byte[] pixels = pixelBuffer;
        int dimIdx = moduleId << 1;
        int wi = moduleSizes[bank][dimIdx] & 0xff;
        int hi = moduleSizes[bank][dimIdx + 1] & 0xff;
        if (wi != 0 && hi != 0) {
            int base = rleOffsets[bank][moduleId] & 0xffff;
            int i = 0;
            int total = wi * hi;
            byte shift = rleShift[bank];
            int mask = (1 << shift) - 1;
            byte[] runData = rlePixels[bank];
            // high bits hold the color index, low bits the run length
            while (i < total) {
                int rval;
                // Each byte holds a color index in the high bits and a run length in the low
                // rleShift bits; runs must add up exactly to width times height, or the write runs
                // past the module or into the next one.
                byte val = (byte) ((rval = runData[base++] & 0xff) >> shift);
                int runLen = rval & mask;
                while (runLen-- > 0) {
                    pixels[i++] = val;
                }
            }
            return encodePng(palettes[bank][currentPalette[bank]], pixelBuffer, wi, hi, transform);
        }
        return null;
    }


    private static void cacheModuleImages(int bank, boolean alsoMirrored, boolean alsoFlipped) {
        // Transform 0 is always built; the others follow the usage bits recorded while loading,
        // which requires trackFlipUsage to have been set at load time, or moduleFlipUsage may not
        // match this sprite.
        for (int i = (moduleSizes[bank].length >> 1) - 1; i >= 0; i--) {
            moduleImages[bank][i][currentPalette[bank]][0] = createModuleImage(bank, i, 0);
            if (alsoMirrored || (moduleFlipUsage[i] & 1) != 0) {
                moduleImages[bank][i][currentPalette[bank]][1] = createModuleImage(bank, i, 1);
            }
            if (alsoFlipped || alsoMirrored && (moduleFlipUsage[i] & 4) != 0 || (moduleFlipUsage[i] & 2) != 0) {
                moduleImages[bank][i][currentPalette[bank]][2] = createModuleImage(bank, i, 2);
            }
            if (alsoFlipped || (moduleFlipUsage[i] & 4) != 0 || alsoMirrored && (moduleFlipUsage[i] & 2) != 0) {
                // Slot 3 holds the combined transform, built by passing 4, which encodePng treats
                // as both flips.
                moduleImages[bank][i][currentPalette[bank]][3] = createModuleImage(bank, i, 4);
            }
        }
    }


    // Builds an identity module remap, then applies (module, target) pairs from remapData
    private static void buildRemap(int bank, int remapIndex, byte[] remapData) {
        int n = moduleSizes[bank].length >> 1;
        moduleRemaps[bank][remapIndex] = new byte[n];
        for (int i = 0; i < n; i++) {
            moduleRemaps[bank][remapIndex][i] = (byte) (i & 0xff);
        }
        if (remapData == null) {
            return;
        }
        int i = 0;
        while (i < remapData.length) {
            int module = remapData[i++] & 0xff;
            byte target = remapData[i++];
            // Pairs map a module index to a target; the data must hold whole pairs, or the second
            // read runs past its end.
            moduleRemaps[bank][remapIndex][module] = target;
        }
    }


    private static int getCellDuration(int bank, int seqIdx, int cellIdx) {
        return (animCells[bank][animCellStarts[bank][seqIdx] + cellIdx + (animCells[bank].length >> 2)] & 0xf0) >> 4;
    }


    private static int getCellCount(int bank, int seqIdx) {
        return animCellStarts[bank][seqIdx + 1] - animCellStarts[bank][seqIdx];
    }


    private static void computeAnimCellBounds(int bank, int[] bounds, int seqIdx, int cellIdx, int flags, int x, int y) {
        int planeSize = animCells[bank].length >> 2;
        int key = animCellStarts[bank][seqIdx] + cellIdx;
        // Two bits from the flag plane extend the frame index to 10 bits, for up to 1024 frames.
        int frame = animCells[bank][key] & 0xff | (animCells[bank][key + planeSize] & 0xc) << 6;

        if ((flags & 0x20) != 0) {
            // The offset is scaled to 11/16; with a stored offset of 32 it becomes 22, and its
            // sign follows the flip.
            int delta = animCells[bank][key + (planeSize << 1)] * 11 / 16;
            if ((flags & 1) != 0) {
                x += delta;
            } else {
                x -= delta;
            }
            int deltaY = animCells[bank][key + 3 * planeSize] * 11 / 16;
            if ((flags & 2) != 0) {
                y += deltaY;
            } else {
                y -= deltaY;
            }
        }
        computeFrameBounds(bank, bounds, frame, flags ^ animCells[bank][key + planeSize] & 3, x, y);
    }


    private static void drawAnimCell(int bank, int seqIdx, int cellIdx, int x, int y, int flags, int refX, int refY) {
        int planeSize = animCells[bank].length >> 2;
        int key = animCellStarts[bank][seqIdx] + cellIdx;
        int frame = animCells[bank][key] & 0xff | (animCells[bank][key + planeSize] & 0xc) << 6;

        if ((flags & 0x20) != 0) {
            int delta = animCells[bank][key + (planeSize << 1)] * 11 / 16;
            if ((flags & 1) != 0) {
                refX += delta;
            } else {
                refX -= delta;
            }
            int deltaY = animCells[bank][key + 3 * planeSize] * 11 / 16;
            if ((flags & 2) != 0) {
                refY += deltaY;
            } else {
                refY -= deltaY;
            }
        }
        drawSpriteFrame(bank, frame, x - refX, y - refY, flags ^ animCells[bank][key + planeSize] & 3, refX, refY);
    }


    private static void computeFrameBounds(int bank, int[] bounds, int frame, int flags, int x, int y) {
        int n = frame << 2;
        byte left = frameBounds[bank][n++];
        byte top = frameBounds[bank][n++];
        int wi = frameBounds[bank][n++] & 0xff;
        int hi = frameBounds[bank][n] & 0xff;
        int x0;
        if ((flags & 1) != 0) {
            x0 = x + (left + wi);
        } else {
            x0 = x - left;
        }
        int y0;
        if ((flags & 2) != 0) {
            y0 = y + (top + hi);
        } else {
            y0 = y - top;
        }
        // Bounds are stored negated from the anchor, then width and height are added to give the
        // far edges.
        bounds[0] = -x0;
        bounds[1] = -y0;
        bounds[2] = wi + bounds[0];
        bounds[3] = hi + bounds[1];
    }


    private static void drawSpriteFrame(int bank, int frame, int x, int y, int flags, int flipX, int flipY) {
        int count = frameModuleStarts[bank][frame + 1] - frameModuleStarts[bank][frame];
        for (int i = 0; i < count; i++) {
            drawFrameModule(bank, frame, i, x, y, flags);
        }
    }


    private static void drawFrameModule(int bank, int frameId, int cellId, int x, int y, int flags) {
        int cellIdx = frameModuleStarts[bank][frameId] + cellId;
        int planeSize = frameModules[bank].length >> 2;
        int cellFlags = frameModules[bank][cellIdx + 3 * planeSize] & 0xff;
        int imgId = frameModules[bank][cellIdx] & 0xff;
        if (activeRemap[bank] >= 0) {
            imgId = moduleRemaps[bank][activeRemap[bank]][imgId] & 0xff;
        }
        int dstX;
        if ((flags & 1) != 0) {
            // When mirrored, the module is placed left of the anchor by its own width plus its
            // offset, so the image keeps its place after the flip.
            dstX = x - ((moduleSizes[bank][imgId << 1] & 0xff) + frameModules[bank][cellIdx + planeSize]);
        } else {
            dstX = x + frameModules[bank][cellIdx + planeSize];
        }
        int dstY;
        if ((flags & 2) != 0) {
            dstY = y - ((moduleSizes[bank][(imgId << 1) + 1] & 0xff) + frameModules[bank][cellIdx + (planeSize << 1)]);
        } else {
            dstY = y + frameModules[bank][cellIdx + (planeSize << 1)];
        }
        drawModule(bank, imgId, dstX, dstY, flags ^ cellFlags & 0xf);
    }


    private static void drawModule(int bank, int moduleId, int x, int y, int flags) {
        int transform = flags & 3;
        Image image = null;
        if (moduleImages != null) {
            // Images are cached per module, palette and transform; a missing entry is built on
            // first draw, and an empty module is skipped.
            image = moduleImages[bank][moduleId][currentPalette[bank]][transform];
        }
        if (image == null) {
            if ((image = createModuleImage(bank, moduleId, transform)) == null) {
                return;
            }
            moduleImages[bank][moduleId][currentPalette[bank]][transform] = image;
        }
        graphics.drawImage(image, x, y, 0);
    }


    // Writes a big-endian int into the PNG buffer
    private static void writeInt(int value) {
        pngBuffer[pngPos++] = (byte) (value >> 24 & 0xff);
        pngBuffer[pngPos++] = (byte) (value >> 16 & 0xff);
        pngBuffer[pngPos++] = (byte) (value >> 8 & 0xff);
        pngBuffer[pngPos++] = (byte) (value & 0xff);
    }


    // Writes a chunk length and the chunk type taken from the template
    private static void beginChunk(int typeOffset, int length) {
        writeInt(length);
        chunkStart = pngPos;
        // The CRC of a chunk starts at its type bytes, so chunkStart is taken after the length and
        // before the type.
        System.arraycopy(pngTemplate, typeOffset, pngBuffer, pngPos, 4);
        pngPos += 4;
    }


    // Builds an indexed PNG in memory; transform 0 = none, 1 = mirror, 2 = flip, else both
    private static Image encodePng(short[] palette, byte[] pixels, int width, int height, int transform) {
        long checksum = 0L;
        pngPos = 0;
        // Signature and IHDR are reused only when palette, width and height all match the previous
        // image, because IHDR sits before the palette chunks and its bytes depend on the size
        // alone.
        if (palette == lastPalette && pngWidth == width && pngHeight == height) {
            // signature and IHDR are still in the buffer
            pngPos += 33;
        } else {
            // New signature and IHDR: 8 signature bytes from template offset 25, then the 13-byte
            // header chunk, 33 bytes in all, which is what the cached path skips.
            System.arraycopy(pngTemplate, 25, pngBuffer, pngPos, 8);
            pngPos += 8;
            beginChunk(0, 13);
            writeInt(width);
            writeInt(height);
            System.arraycopy(pngTemplate, 20, pngBuffer, pngPos, 5);
            pngPos += 5;
            writeInt(updateCrc(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        }
        // Palette chunks are rebuilt only when the palette array object changes; comparison is by
        // reference, so a different array with the same colors is still rewritten.
        if (palette != lastPalette) {
            paletteChunkSize = pngPos;
            beginChunk(4, palette.length * 3);
            boolean transparent = false;
            byte[] alpha = new byte[palette.length];
            for (int i = 0; i < palette.length; i++) {
                short color = palette[i];
                // Each 4-bit channel is widened to 8 bits by multiplying by 17, so 0xF becomes 255
                // and 0x8 becomes 136.
                pngBuffer[pngPos++] = (byte) (((color & 0xf00) >>> 8) * 17);
                pngBuffer[pngPos++] = (byte) (((color & 0xf0) >>> 4) * 17);
                pngBuffer[pngPos++] = (byte) ((color & 0xf) * 17);
                // Alpha comes from the top nibble; the transparency chunk is written only if some
                // entry has alpha 0, so partly translucent palettes without a fully clear entry
                // get no alpha chunk.
                alpha[i] = (byte) (((palette[i] & 0xf000) >> 12) * 17);
                if (alpha[i] == 0) {
                    transparent = true;
                }
            }
            writeInt(updateCrc(pngBuffer, chunkStart, pngPos - chunkStart, 0));
            if (transparent) {
                beginChunk(8, palette.length);
                System.arraycopy(alpha, 0, pngBuffer, pngPos, alpha.length);
                pngPos += alpha.length;
                writeInt(updateCrc(pngBuffer, chunkStart, pngPos - chunkStart, 0));
            }
            // Records how many bytes the palette chunks take, so the next image with the same
            // palette can jump over them instead of rewriting them.
            paletteChunkSize = pngPos - paletteChunkSize;
            lastPalette = palette;
        } else {
            pngPos += paletteChunkSize;
        }
        // One filter byte leads each scanline, so a 10x4 module gives 40 + 4 = 44 raw bytes.
        int rawLength = width * height + height;
        // Chunk data is the raw bytes plus 2 zlib header bytes, 5 stored-block header bytes and
        // the 4-byte Adler-32, hence plus 11.
        beginChunk(12, rawLength + 11);
        // zlib header and a single stored deflate block
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        // A stored block holds at most 65535 bytes, and the length and its one's complement are
        // written as 16-bit little-endian values, so rawLength must stay under 65536; the
        // 2048-byte buffer limits it well below that.
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte) rawLength;
        pngBuffer[pngPos++] = (byte) (rawLength >>> 8);
        pngBuffer[pngPos++] = (byte) ~rawLength;
        pngBuffer[pngPos++] = (byte) (~rawLength >>> 8);
        int dataStart = pngPos;
        switch (transform) {
            case 0:
                for (int row = 0; row < height; row++) {
                    // Filter type 0 means the row bytes are palette indices as they stand.
                    pngBuffer[pngPos++] = 0;
                    System.arraycopy(pixels, row * width, pngBuffer, pngPos, width);
                    pngPos += width;
                }
                break;
            case 1:
                for (int row = 0; row < height; row++) {
                    // Reading each row backwards from its end mirrors it horizontally.
                    int src = (row + 1) * width;
                    pngBuffer[pngPos++] = 0;
                    for (int col = 0; col < width; col++) {
                        pngBuffer[pngPos++] = pixels[--src];
                    }
                }
                break;
            case 2:
                for (int row = 0; row < height; row++) {
                    pngBuffer[pngPos++] = 0;
                    System.arraycopy(pixels, (height - row - 1) * width, pngBuffer, pngPos, width);
                    pngPos += width;
                }
                break;
            default:
                for (int row = 0; row < height; row++) {
                    // Starting from the end of the last row and reading backwards gives both a
                    // vertical and a horizontal flip.
                    int src = (height - row) * width;
                    pngBuffer[pngPos++] = 0;
                    for (int col = 0; col < width; col++) {
                        pngBuffer[pngPos++] = pixels[--src];
                    }
                }
                break;
        }
        pngWidth = width;
        pngHeight = height;
        // The Adler-32 covers only the uncompressed scanlines and must come before the chunk CRC,
        // which covers the type, data and Adler-32.
        writeInt((int) updateAdler(1L, pngBuffer, dataStart, rawLength));
        writeInt(updateCrc(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        // Appends the 12-byte closing chunk from template offset 33.
        System.arraycopy(pngTemplate, 33, pngBuffer, pngPos, 12);
        pngPos += 12;
        return Image.createImage(pngBuffer, 0, pngPos);
    }

    // Builds the CRC-32 lookup table; returns false if it already exists.
    private static boolean initCrcTable() {
        // Returning false on a second call leaves the existing table untouched, so callers can
        // invoke this before every checksum pass without rebuilding it.
        if (crcTable != null) {
            return false;
        }
        crcTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            int crc = i;
            for (int bit = 8; bit > 0; --bit) {
                if ((crc & 1) == 1) {
                    // The constant is the reflected CRC-32 polynomial 0xEDB88320 written as a
                    // signed int; the unsigned shift keeps the sign bit from smearing into the
                    // result.
                    crc = crc >>> 1 ^ -306674912;
                    continue;
                }
                crc >>>= 1;
            }
            crcTable[i] = crc;
        }
        return true;
    }


    private static int updateCrc(byte[] buf, int pos, int count, int crc) {
        crc = ~ crc;
        // Standard reflected CRC-32 update over count bytes starting at pos; crc is pre- and
        // post-inverted so a run of calls chains, starting from 0. crcTable must already be built
        // by initCrcTable, otherwise this throws NullPointerException. A count of 0 returns crc
        // unchanged.
        while ( count-- != 0) {
            crc = crcTable[(crc ^ buf[pos++]) & 255] ^ crc >>> 8;
        }
        return ~ crc;
    }


    // Adler-32 checksum update.
    private static long updateAdler(long adler, byte[] buf, int pos, int count) {
        // The high 16 bits carry the running sum of sums and the low 16 bits the byte sum, both
        // kept below the prime 65521. Starting from 1 gives the standard Adler-32 seed.
        long s2 = (adler >> 16) & 0xFFFF;
        adler &= 0xFFFF;
        while (count > 0) {
            // Masking with 0xFF treats Java's signed bytes as 0..255; without it a byte like 0x80
            // would subtract from the sum.
            adler += buf[pos++] & 0xFF;
            s2 += adler;
            // Reducing after every byte keeps both sums far below long overflow regardless of
            // count.
            adler %= 65521L;
            s2 %= 65521L;
            -- count;
        }
        return s2 << 16 | adler;
    }


    /**
     * Linear RGB interpolation with t clamped to 0..maxT; alpha is always forced to fully opaque.
     * For example blending 0x000000 to 0xFF0000 with t=1, maxT=2 gives red 127. maxT must be
     * nonzero or the division throws.
     */
    private static int blendColor(int fromRgb, int toRgb, int t, int maxT) {
        if (t < 0) {
            t = 0;
        }
        if (t > maxT) {
            t = maxT;
        }
        int fromR = fromRgb >> 16 & 255;
        int fromG = fromRgb >> 8 & 255;
        int fromB = fromRgb & 255;
        int toR = toRgb >> 16 & 255;
        int toG = toRgb >> 8 & 255;
        int toB = toRgb & 255;
        int r = fromR + (toR - fromR) * t / maxT;
        int g = fromG + (toG - fromG) * t / maxT;
        int blue = fromB + (toB - fromB) * t / maxT;
        // -16777216 is 0xFF000000, the opaque alpha byte; the channel parts never overlap, so
        // adding them equals OR-ing them.
        return -16777216 + (r << 16) + (g << 8) + blue;
    }


    /**
     * Coordinates are fixed-point with 12 fraction bits, and props values multiplied by 16/11 or
     * shifted then divided by 11 convert level units into that scale. Each kind reads a different
     * number of props, so props must be at least as long as the highest index its case reads.
     * Every path except kind 20 ends by setting bounds and registering the actor.
     */
    private GameCanvas(final int typeIdx, int bank, int startX, int startY, final int[] props) {
        this.posX = startX;
        this.posY = startY;
        this.drawLayer = 2;
        this.kind = typeIdx;
        this.spriteBank = bank;
        switch (this.kind) {
            case 8: {
                this.params = new int[15];
                this.refId = props[0];
                this.state = 0;
                this.health = props[1];
                System.arraycopy(props, 2, this.params, 0, 2);
                this.params[2] = 10;
                this.params[3] = 10;
                // props[2..3] go to params[0..1], params[2..3] are fixed at 10, and props[6..12]
                // land in params[4..10]; props[4..5] are skipped.
                System.arraycopy(props, 6, this.params, 4, 7);
                this.flags |= 8388608;
                break;
            }
            case 65537: {
                this.params = new int[16];
                this.health = 1;
                this.params[15] = props[0];
                this.params[10] = 768;
                this.flags = 41943040;
                this.state = 4;
                // When levelMode is 2 the actor keeps its raw spawn height instead of being
                // dropped to the floor.
                if (levelMode != 2) {
                    this.snapToFloor();
                }
                this.setAnim(9);
                // Only the instance created with props[0] == 0 becomes the shared bossBody; others
                // keep refId at 0.
                if (props[0] == 0) {
                    bossBody = this;
                    this.refId = 199;
                }
                break;
            }
            case 327683: {
                this.refId = 199;
                this.params = new int[19];
                this.params[10] = 768;
                this.params[9] = 1;
                this.params[14] = 144;
                this.params[15] = 144;
                this.health = 100;
                this.state = 4;
                this.subState = 0;
                this.flags = -1040187392;
               // This kind always replaces bossBody, overwriting any earlier one.
               bossBody = this;
                if (props[0] == 1) {
                    this.flags |= 1;
                }
                this.setAnim(110);
                this.snapToFloor();
                break;
            }
            case 458754: {
                this.refId = 198;
                this.drawLayer = 1;
                this.params = new int[28];
                this.params[9] = 0;
                this.params[10] = 768;
                this.params[14] = -1;
                break;
            }
            case 851972: {
                this.params = new int[30];
                this.params[9] = 2;
                this.params[10] = 768;
                // For example props[0] = 11 gives 256 * 11 * 16 / 11 = 4096, one tile in 12-bit
                // fixed point.
                this.params[14] = 256 * props[0] * 16 / 11;
                this.params[15] = 256 * props[1] * 16 / 11;
                this.params[16] = props[2];
                this.params[17] = props[3];
                this.params[28] = props[5];
                this.params[29] = props[6];
                this.params[19] = 36;
                this.params[20] = 97;
                this.params[21] = 62;
                this.params[22] = 4096;
                this.flags = 33554432;
                if ((props[4] & 1) != 0) {
                    this.flags |= 1;
                }
                this.state = 10;
                this.subState = 4;
                this.health = 1;
                this.setAnim(3);
                this.snapToFloor();
                // Read after snapToFloor so the stored height is the floor-adjusted one.
                this.params[18] = this.posY;
                break;
            }
            case 10027014: {
                this.params = new int[41];
                this.params[23] = 256 * props[0] * 16 / 11;
                this.params[24] = 256 * props[1] * 16 / 11;
                this.params[25] = props[2];
                this.params[26] = props[3];
                this.params[19] = 10;
                this.params[20] = 4;
                this.params[21] = 3;
                this.params[32] = props[8];
                this.flags = 33554432;
                if ((props[4] & 1) != 0) {
                    this.flags |= 1;
                }
                this.params[10] = 3072;
                this.snapToFloor();
                // props[4] values above 1 take a short setup path and skip the params[22..39]
                // initialisation done below.
                if (props[4] > 1) {
                    this.state = 3;
                    this.timer = -1;
                    this.setAnim(2);
                    break;
                }
                // props[6] and props[7] each pack two values in decimal, split with / 100 and %
                // 100; for example 1203 gives 12 and 3.
                this.params[36] = props[6] % 100;
                this.params[37] = props[6] / 100;
                this.params[38] = props[7] / 100;
                this.params[39] = props[7] % 100;
                this.params[22] = 10240;
                this.state = 4;
                this.subState = 4;
                this.health = 50;
                this.setAnim(this.params[19]);
                this.params[27] = this.posY;
                break;
            }
            case 65568: {
                this.refId = props[0];
                this.params = new int[15];
                this.params[10] = 0;
                // Centres the actor horizontally on its tile: clears the 12 fraction bits and adds
                // half a tile (2048).
                this.posX = (this.posX & -4096) + 2048;
                this.snapToFloor();
                if (props[1] == 0) {
                    this.state = 4;
                    this.computeBounds();
                    // Uses the original startX argument, not the re-centred posX, for the right-side
                    // distance.
                    this.rightExtent = this.bounds[2] - startX;
                    this.leftExtent = this.posX - this.bounds[0];
                } else {
                    this.setAnim(2);
                    this.state = 6;
                    // Marks the tile below the actor with value 7 before the actor is placed.
                    setTileNibble(this.posX >> 12, (this.posY >> 12) + 1, 7);
                    lastKey -= 2;
                    this.params[2] = this.posY;
                }
                this.drawLayer = 0;
                this.health = 1;
                this.params[5] = props[2] * 16 / 11 >> 4;
                this.params[6] = props[3] * 16 / 11 >> 4;
                this.params[14] = 0;
                break;
            }
            case 29: {
                this.drawLayer = 0;
                this.flags |= 33554432;
                this.params = new int[1];
                this.state = props[0];
                this.refId = props[1];
                this.health = 1;
                this.setAnim(props[0]);
                break;
            }
            case 31: {
                this.params = new int[3];
                System.arraycopy(props, 0, this.params, 0, 3);
                this.drawLayer = 0;
                this.state = 0;
                this.setAnim(this.params[2] == -1 ? 4 : 0);
                break;
            }
            case 40: {
                // The props array is kept by reference, and params[7] is then decremented in
                // place, so the caller's array changes too.
                this.params = props;
                this.flags |= 0x40002000;
                int c = 0;
                // params[6] selects a variant; values other than 0, 1 and 3 leave c at 0 and
                // params[7] unchanged.
                switch (this.params[6]) {
                    case 0: {
                        c = 8;
                        break;
                    }
                    case 1: {
                        this.animId = -1;
                        this.cellTick = -1;
                        c = 16;
                        break;
                    }
                    case 3: {
                        c = 7;
                        this.animId = -1;
                        this.animCell = 2;
                        this.cellTick = -1;
                    }
                }
                this.params[7] -= c;
                this.addToList(0, this);
                this.addToList(1, this);
                break;
            }
            case 4194354: {
                this.params = new int[10];
                this.params[0] = props[0] * 16 / 11;
                this.params[1] = props[1] * 16 / 11;
                this.refId = props[2];
                this.state = (props[3] & 2) == 0 ? 0 : 1;
                this.params[4] = props[3] & 1;
                this.params[2] = props[4];
                this.params[3] = props[5];
                this.params[5] = props[6] * 16 / 11;
                this.params[6] = props[7] * 16 / 11;
                this.params[7] = props[8];
                // props[9] packs two digits: tens go to params[8], units to params[9]; for example
                // 37 gives 3 and 7.
                this.params[8] = props[9] / 10;
                this.params[9] = props[9] % 10;
                this.health = this.params[7] + 1;
                this.spriteBank = -1;
                break;
            }
            case 6291469: {
                this.params = new int[9];
                this.params[0] = (props[0] << 4) / 11;
                this.params[1] = (props[1] << 4) / 11;
                this.params[2] = props[2];
                this.params[4] = props[3];
                this.params[8] = props[4];
                this.target = player;
                this.flags |= 8388608;
                break;
            }
            case 8912930: {
                this.params = new int[6];
                this.setAnim(0);
                this.drawLayer = 2;
                this.health = 10;
                if (props[0] == 0) {
                    this.flags = -1040187392;
                    this.params[0] = props[1];
                    this.params[3] = props[2];
                    this.params[4] = props[3];
                    this.params[5] = props[4];
                    break;
                }
                this.refId = props[1];
                this.params[1] = 0;
                this.params[2] = 0;
                this.state = 4;
                break;
            }
            case 6291467: {
                this.refId = props[5];
                this.params = new int[6];
                this.params[0] = (props[0] << 4) / 11;
                this.params[1] = (props[1] << 4) / 11;
                this.params[4] = props[2];
                this.params[5] = props[3];
                this.params[2] = props[4] & 1;
                // The target is looked up by id, so the referenced actor needs to exist before
                // this one is built.
                this.target = findActorById(props[6]);
                if (this.params[2] == 2) {
                    this.params[2] = 1;
                }
                if ((props[4] & 2) != 0) {
                    this.health = -1;
                }
                this.flags |= 8388608;
                break;
            }
            case 6291468: {
                this.params = new int[8];
                this.params[0] = (props[0] << 4) / 11;
                this.params[1] = (props[1] << 4) / 11;
                this.params[4] = (props[2] << 4) / 11;
                this.params[5] = (props[3] << 4) / 11;
                this.params[2] = 1;
                this.params[6] = props[5];
                this.target = player;
                this.flags |= 8388608;
                break;
            }
            case 2097175: {
                this.refId = 196;
                this.params = new int[5];
                // Bounds are given directly in level units and converted here, which is why the
                // generic bounds step below skips this kind.
                this.bounds[0] = (props[0] << 12) / 11;
                this.bounds[1] = (props[1] << 12) / 11;
                this.bounds[2] = ((props[0] + props[2]) << 12) / 11;
                this.bounds[3] = ((props[1] + props[3]) << 12) / 11;
                this.params[4] = props[4];
                this.setAnim(40);
                break;
            }
            case 196608: {
                this.refId = 197;
                this.drawLayer = 1;
                this.params = new int[24];
                this.params[10] = 2048;
                break;
            }
            case 4194355: {
                this.params = new int[9];
                this.state = 1;
                this.params[0] = props[0] * 16 / 11;
                this.params[1] = props[1] * 16 / 11;
                this.params[2] = props[2];
                this.params[3] = props[3];
                // params[4] is the start in 8-bit-shifted units and params[5] stores the span from
                // start to props[5], not the end point.
                this.params[4] = props[4] * 16 / 11 << 8;
                this.params[5] = (props[5] * 16 / 11 << 8) - this.params[4];
                this.params[6] = props[6];
                this.params[7] = props[7];
                this.params[8] = props[8];
                this.health = this.params[6];
                this.spriteBank = -1;
                break;
            }
            case 9: {
                this.drawLayer = 1;
                this.flags |= 1107296256;
                this.params = new int[2];
                this.health = 1;
                this.state = props[0];
                this.refId = props[1];
                this.setAnim(this.state);
                break;
            }
            case 10: {
                this.spriteBank = props[0];
                if (props[1] >= 0) {
                    this.animCell = props[1];
                    this.cellTick = -1;
                } else {
                    this.setAnim(props[2]);
                    this.animCell = props[3];
                }
                if ((props[4] & 1) == 0) {
                    this.flags |= 0x20010000;
                }
                if ((props[4] & 2) != 0) {
                    this.flags |= 1;
                }
                if ((props[4] & 4) != 0) {
                    this.flags |= 2;
                }
                if ((props[4] & 8) != 0) {
                    this.drawLayer = 2;
                    break;
                }
                this.drawLayer = 0;
                break;
            }
            case 25: {
                this.params = new int[7];
                this.params[0] = props[0];
                this.params[1] = 7;
                this.params[3] = props[1] << 8;
                if ((props[2] & 1) != 0) {
                    this.flags |= 12582912;
                }
                this.params[6] = props[3];
                this.state = 0;
                this.drawLayer = 0;
                this.subState = 1;
                this.cellTick = -1;
                break;
            }
            case 4194318: {
                this.drawLayer = 1;
                this.params = new int[9];
                this.cellTick = -1;
                this.animId = -1;
                this.animCell = props[0];
                this.flags = 536870912;
                break;
            }
            case 20: {
                this.subState = -1;
                this.flags = 32;
                this.state = 0;
                // This kind never reaches the bounds and addActor step: it returns early, and only
                // breaks out to it when outside a cutscene with levelMode == 2.
                if (!inCutscene) {
                    if (levelMode == 2) {
                        break;
                    }
                    this.addToList(0, this);
                    this.addToList(1, this);
                }
                return;
            }
            case 36: {
                this.params = new int[6];
                this.flags = 1082130432;
                this.refId = props[0];
                this.animId = -1;
                this.animCell = 0;
                this.cellTick = -1;
                this.params[0] = props[2];
                break;
            }
            case 37: {
                this.refId = props[0];
                this.state = 0;
                this.drawLayer = 0;
                this.health = 1;
                this.setAnim(0);
                break;
            }
            case 52: {
                this.flags |= 0x40800000;
                this.refId = props[0];
                this.state = props[1];
                this.subState = 20480;
                break;
            }
        }
        // Kinds with bit 0x400000 take their box from params[0..1] as width and height in 8-bit
        // units, so those params must be set by the case above.
        if ((this.kind & 4194304) != 0 && this.kind != 2097175) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[0] << 8);
            this.bounds[3] = this.posY + (this.params[1] << 8);
        } else {
            this.computeBounds();
        }
        this.addActor(this);
    }


    private void setAnim(final int anim) {
        // Ignores out-of-range animations; the final entry of animCellStarts[spriteBank] is not a
        // selectable animation, hence the - 1.
        if (anim < 0 || this.spriteBank < 0 || anim >= animCellStarts[this.spriteBank].length - 1) {
            return;
        }
        // Changing animation restarts it at cell 0 and clears the cell offset so
        // applyCellOffset does not undo a stale offset.
        if (anim != this.animId) {
            this.animId = anim;
            this.animCell = 0;
            this.cellTick = 0;
            this.cellOffsetX = 0;
            this.cellOffsetY = 0;
        }
        if ((this.flags & 33554432) != 0) {
            this.applyCellOffset();
        }
    }


    private void applyCellOffset() {
        int x = this.posX;
        int y = this.posY;
        // The previous cell's offset is undone before the new one is applied, so posX and posY
        // keep the base position plus only the current cell's offset.
        this.posX -= this.cellOffsetX;
        this.posY -= this.cellOffsetY;
        // animCells holds four equal sections per spriteBank; the third and fourth hold per-cell
        // x and y offsets.
        int count = animCells[this.spriteBank].length >> 2;
        int base = animCellStarts[this.spriteBank][this.animId] + this.animCell;
        this.cellOffsetX = animCells[this.spriteBank][base + 2 * count] << 8;
        if ((this.flags & 1) != 0) {
            this.cellOffsetX = - this.cellOffsetX;
        }
        this.cellOffsetY = animCells[this.spriteBank][base + 3 * count] << 8;
        if ((this.flags & 2) != 0) {
            this.cellOffsetY = - this.cellOffsetY;
        }
        this.posX += this.cellOffsetX;
        this.posY += this.cellOffsetY;
        // Flags 4 and 8 request a wall check; on any blocking tile across params[10] either side,
        // the x or y move is reverted.
        if ((this.flags & 12) != 0) {
            int yy = this.posY >> 12;
            if ((this.kind & 65536) != 0) {
                int i = this.posX - this.params[10] >> 12;
                int max = this.posX + this.params[10] >> 12;
                for  (;i <= max; ++i) {
                    if (isBlockingTile(i, yy)) {
                        if ((this.flags & 4) != 0) {
                            this.posX = x;
                        }
                        if ((this.flags & 8) != 0) {
                            this.posY = y;
                        }
                        return;
                    }
                }
            }
        }
    }


    private boolean isLastFrame() {
        // An animation is finished only on its last cell and, if that cell has a duration, on its
        // last tick.
        if (this.animCell != getCellCount(this.spriteBank, this.animId) - 1) {
            return false;
        }
        int duration = getCellDuration(this.spriteBank, this.animId, this.animCell);
        if (duration != 0 && this.cellTick != duration - 1) {
            return false;
        }
        return true;
    }


    private void drawSprite() {
        if (this.spriteBank < 0) {
            return;
        }
        int yy = 0;
        // Outside a cutscene with scrolling set, everything is drawn 22 pixels lower.
        if (!inCutscene && scrolling) {
            yy = 22;
        }
        // World coordinates have 12 fraction bits and are scaled by 11 to screen pixels.
        int xx = 3 + ((1 + this.posX + viewX) * 11 >> 12);
        yy += (this.posY + viewY) * 11 >> 12;
        if (this.cellTick >= 0) {
            this.drawAnimCell(this.spriteBank, this.animId, this.animCell, xx, yy, this.flags, 0, 0);
        } else if (this.animCell >= 0) {
            this.drawSpriteFrame(this.spriteBank, this.animCell, xx, yy, this.flags, 0, 0);
        }
    }


    private void drawActor() {
        if ((this.flags & 8388608) != 0) {
            return;
        }
        // While params[8] counts down, odd values skip drawing so the sprite blinks.
        if ((this.kind & 65536) != 0 && this.params[8] > 0) {
            this.params[8]--;
            if ((this.params[8] & 1) == 1) {
                return;
            }
        }
        switch (this.kind) {
            // Cases fall through on purpose: 458754 also sets the palette and draws with the 512
            // offset, like 327683 and 851972.
            case 458754: {
                if ((this.flags & 524288) != 0 && this.state == 4 && this.subState == 0 && this.params[25] == 0) {
                    this.drawAimLine();
                }
            }
            case 327683:
            case 851972: {
                activeRemap[this.spriteBank] = this.params[9];
            }
            case 196608: {
                // Shifts the sprite down only for drawing and restores posY afterwards so game
                // logic is unaffected.
                this.posY += 512;
                this.drawSprite();
                this.posY -= 512;
                return;
            }
            case 40: {
                if (this.spriteBank < 0) {
                    fillRectColor(16711680, 3 + ((this.posX >> 8) * 11 >> 4) + ((viewX >> 8) * 11 >> 4), (scrolling ? 22 : 0) + ((this.posY >> 8) * 11 >> 4) + ((viewY >> 8) * 11 >> 4), 2, 2);
                    return;
                }
                this.drawSprite();
                return;
            }
            case 4194318: {
                --this.timer;
                // Cycles timer over 30 frames and draws only in the last 11, making the sprite
                // flash.
                if (this.timer < 0) {
                    this.timer = 30;
                }
                if (this.timer < 20) {
                    return;
                }
                break;
            }
            case 25: {
                this.drawChain();
                return;
            }
            case 20: {
                if (this.subState < 0) break;
                if (this.spriteBank == 1) {
                    currentPalette[this.spriteBank] = this.subState;
                    break;
                }
                activeRemap[this.spriteBank] = this.subState;
                break;
            }
            case 41: {
                this.posX = this.target.posX;
                this.posY = this.target.posY - 10240;
                activeRemap[this.spriteBank] = 0;
                currentPalette[this.spriteBank] = 0;
                break;
            }
            case 9: {
                if (this.state == 0) {
                    int xx2 = 3 + (this.posX + viewX >> 8) * 11 / 16;
                    int yy2 = this.timer % 6;
                    // Folds timer % 6 into a 0,1,2,3,2,1 bob.
                    if (yy2 > 3) {
                        yy2 = 6 - yy2;
                    }
                    this.drawSpriteFrame(25, 8 + (this.timer & 1), xx2, 25 + yy2, 0, 0, 0);
                    return;
                }
                break;
            }
            case 65537: {
                currentPalette[this.spriteBank] = this.params[15];
                break;
            }
            case 8912930: {
                if (this.state == 0) {
                    int id = this.timer % 6;
                    if (id > 3) {
                        id = 6 - id;
                    }
                    int xx3 = this.params[0] == 0 ? 122 + id : 5 + id;
                    int yy3 = 22 + (viewY + this.params[3] >> 8) * 11 / 16;
                    this.drawSpriteFrame(25, 10 + (this.timer & 1), xx3, yy3, this.params[0], 0, 0);
                    return;
                }
                break;
            }
        }
        this.drawSprite();
    }


    private void advanceFrame() {
        // Negative cellTick means a static row with no timing, and flag 0x20000000 freezes
        // animation.
        if (this.spriteBank < 0 || this.cellTick < 0 || (this.flags & 536870912) != 0) {
            return;
        }
        int duration = getCellDuration(this.spriteBank, this.animId, this.animCell);
        if (duration == 0) {
            return;
        }
        ++ this.cellTick;
        // cellTick counts ticks within the cell; the cell advances once it reaches the cell's
        // duration.
        if (duration > this.cellTick) {
            return;
        }
        this.cellTick = 0;
        ++ this.animCell;
        // Wrapping to cell 0 clears the cell offset without moving the actor back.
        if (this.animCell >= getCellCount(this.spriteBank, this.animId)) {
            this.animCell = 0;
            this.cellOffsetX = 0;
            this.cellOffsetY = 0;
            return;
        }
        if ((this.flags & 33554432) != 0) {
            this.applyCellOffset();
        }
    }


    private void copyBounds(final int[] arr) {
        System.arraycopy(this.bounds, 0, arr, 0, 4);
    }


    private int[] shrinkBounds(final int n) {
        final int[] array = new int[4];
        // A positive n shrinks the box on every side by n in 8-bit units; a negative n grows it.
        array[0] = this.bounds[0] + (n << 8);
        array[1] = this.bounds[1] + (n << 8);
        array[2] = this.bounds[2] - (n << 8);
        array[3] = this.bounds[3] - (n << 8);
        return array;
    }


    private int[] computeBounds() {
        if ((this.kind & 4194304) != 0) {
            return this.bounds;
        }
        if (this.kind == 40 && this.spriteBank < 0) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + 256;
            this.bounds[3] = this.posY + 256;
            return this.bounds;
        }
        if (this.kind == 25) {
            this.bounds[1] = this.posY;
            // The box height grows with params[0], 2234 units per link.
            this.bounds[3] = this.posY + this.params[0] * 2234;
            this.bounds[0] = this.posX - 2048;
            this.bounds[2] = this.posX + 2048;
            return this.bounds;
        }
        if (this.kind == 36) {
            this.bounds[0] = this.posX - 10240;
            this.bounds[1] = this.posY - 10240;
            this.bounds[2] = this.posX + 10240;
            this.bounds[3] = this.posY + 10240;
            return this.bounds;
        }
        if (this.spriteBank >= 0) {
            if (this.cellTick >= 0) {
                computeAnimCellBounds(this.spriteBank, this.bounds, this.animId, this.animCell, this.flags, 0, 0);
            } else if (this.animCell >= 0) {
                computeFrameBounds(this.spriteBank, this.bounds, this.animCell, this.flags, 0, 0);
            }
            // Cell bounds come in screen pixels; shifting by 12 and dividing by 11 turns them into
            // world units before adding the position, for example 11 pixels becomes 4096.
            this.bounds[0] <<= 12;
            this.bounds[0] /= 11;
            this.bounds[0] += this.posX;
            this.bounds[1] <<= 12;
            this.bounds[1] /= 11;
            this.bounds[1] += this.posY;
            this.bounds[2] <<= 12;
            this.bounds[2] /= 11;
            this.bounds[2] += this.posX;
            this.bounds[3] <<= 12;
            this.bounds[3] /= 11;
            this.bounds[3] += this.posY;
            if ((this.kind & 65536) != 0) {
                this.bounds[1] += 256;
                this.bounds[3] += 256;
            }
        }
        return this.bounds;
    }


    // Per-frame update of one actor: counts its timer down and runs the routine of its kind.
    private void updateByKind() {
        timer--;
        switch (kind) {
            case 196608:
                updatePlayerA();
                break;
            case 458754:
                updatePlayerB();
                break;
            case 327683:
                updateBoss();
                break;
            case 851972:
                updatePatroller();
                break;
            case 10027014:
                updateGuard();
                break;
            case 65537:
                updateCompanion();
                break;
            case 65568:
                updateBlock();
                break;
            case 29:
                updateBlocker();
                break;
            case 37:
                updateBarrier();
                break;
            case 31:
                updateFloorSwitch();
                break;
            case 9:
                updateDrop();
                break;
            case 40:
                updateShot();
                break;
            case 25:
                updateChain();
                break;
            case 52:
                updateDust();
                break;
            case 8:
                updateGuardSpawner();
                break;
            case 4194354:
                updateDropSpawner();
                break;
            case 4194355:
                updateWalkerSpawner();
                break;
            case 6291467:
                updateEventZone();
                break;
            case 6291468:
                updateCheckpointZone();
                break;
            case 6291469:
                updateMessageZone();
                break;
            case 2097175:
                updateLift();
                break;
            case 8912930:
                updateWalker();
                break;
            case 20:
                updateParticle();
                break;
            case 36:
                updateTrap();
                break;
        }
        computeBounds();
    }


    // States shared by every kind: 1 falling, 2 held after a hit, 3 down. True when the tick is
    // taken.
    private boolean updateCommonState() {
        switch (state) {
            case 1:
                updateFalling();
                return true;
            case 2:
                if (timer < 0 && isLastFrame()) {
                    // Enemies go back to the start of their patrol, the others stand.
                    state = kind == 851972 ? 10 : 4;
                    subState = (kind & 0x80000) != 0 ? 4 : 0;
                }
                return true;
            case 3:
                if (this == player || this == bossBody) {
                    // Once the player or the escort is down for good, the retry scene starts.
                    if (timer < 0 && lossState == 0) {
                        lossState = 1;
                    }
                } else if (timer == 0) {
                    // A fallen foe goes when its timer runs out; one placed with timer -1 stays.
                    removeActor(this);
                }
                return true;
        }
        return false;
    }


    // A hit: damage comes off health, then the kind reacts to the cause.
    private void takeHit(int damage, int cause) {
        health -= damage;
        switch (kind) {
            case 196608:
                handlePlayerAHit(cause);
                break;
            case 10027014:
                handleGuardHit(cause);
                break;
            case 458754:
            case 327683:
                handlePlayerBHit(cause);
                break;
            case 851972:
                handlePatrolHit(cause);
                break;
        }
    }


    private void resetTo(int anim, int newState, int newSubState) {
        setAnim(anim);
        state = newState;
        subState = newSubState;
    }


    // Plays anim for at least ticks ticks in the held state 2, or state 3 when health is gone.
    private void beginHold(int anim, int ticks) {
        resetTo(anim, health > 0 ? 2 : 3, 0);
        timer = ticks;
    }


    // A drop has landed: stand on the floor; the escort landing frees the player from state 10.
    private void settleOnFloor() {
        snapToFloor();
        if (this == bossBody && player.state == 10) {
            player.resetTo(3, 4, 0);
        }
    }


    // Moves posY up out of a floor tile, then down onto the first floor below; an actor at rest
    // has its feet 256 units above the floor row.
    private void snapToFloor() {
        int x = posX >> 12;
        int y = posY >> 12;
        while (isFloorTile(x, y)) {
            y--;
        }
        while (!isFloorTile(x, y + 1) && getTileNibble(x, y + 1) >= 0) {
            y++;
        }
        posY = (y << 12) + 3840;
    }


    // With no floor under any column of the body (params[10] either side), starts a fall. An
    // actor hanging on a chain (0x40000) or standing on a block (0x100000) is held up.
    private boolean checkPitFall() {
        if ((flags & 0x140000) != 0) {
            return false;
        }
        for (int x = posX - params[10] >> 12; x <= posX + params[10] >> 12; x++) {
            if (isFloorTile(x, (posY >> 12) + 1)) {
                return false;
            }
        }
        params[2] = posY;
        params[3] = 0;
        params[4] = 0;
        state = 1;
        return true;
    }


    // True when the tile at world x and tile row y can be stood on.
    private static boolean isFloorAt(int x, int y) {
        return isFloorTile(x >> 12, y);
    }


    private boolean isPositionFree() {
        for (int x = posX - params[10] >> 12; x <= posX + params[10] >> 12; x++) {
            if (hasSolidAt(x, posY >> 12)) {
                return false;
            }
        }
        return true;
    }


    // Adds step to params[index] without passing limit, and returns it.
    private int clampParam(int index, int limit, int step) {
        params[index] += step;
        if (step > 0 ? params[index] > limit : params[index] < limit) {
            params[index] = limit;
        }
        return params[index];
    }


    private void applyGravity() {
        posY += clampParam(3, 2048, 128);
    }


    // True, with posY at rest, when this tick's drop (params[3]) passed the rest height over a
    // floor under the body, or over the bottom of the map.
    private boolean checkSafeFloor() {
        int from = posY - params[3];
        int rest = (from & ~4095) + 3840;
        if (rest < from) {
            rest += 4096;
        }
        if (posY < rest) {
            return false;
        }
        int row = (rest >> 12) + 1;
        boolean floor = getTileNibble(posX >> 12, row) < 0;
        for (int x = posX - params[10] >> 12; x <= posX + params[10] >> 12; x++) {
            floor |= isFloorTile(x, row);
        }
        if (floor) {
            posY = rest;
        }
        return floor;
    }


    // A wall in the column just ahead of the body, rows high: the actor is set against it.
    private boolean stopAtWall(int rows) {
        int dir = (flags & 1) == 0 ? 1 : -1;
        int x = posX + dir * params[10] >> 12;
        for (int i = 0; i < rows; i++) {
            if (isBlockingTile(x, (posY >> 12) - i)) {
                posX = (dir > 0 ? (x << 12) - 1 : (x + 1) << 12) - dir * params[10];
                return true;
            }
        }
        return false;
    }


    private boolean hasFloorAhead(int distance) {
        return isFloorTile(posX + ((flags & 1) != 0 ? -distance : distance) >> 12, (posY >> 12) + 1);
    }


    // The step toward a foe plays animation anim, whose cells move the player.
    private void moveAndCheck(int anim) {
        setAnim(anim);
        checkPitFall();
    }


    // A carried block over a hole drops into it.
    private boolean shouldRelease() {
        return tryDropIntoHole();
    }


    // One tick of falling; params[2] holds the height the fall started from.
    private void updateFalling() {
        applyGravity();
        if (checkSafeFloor()) {
            handleImpact();
        }
    }


    // Landing: params[11] is the drop in tiles; over 5 hurts, over 10 kills (cause 1).
    private void handleImpact() {
        int drop = params[11] = posY - params[2] >> 12;
        if (kind == 65568) {
            if (!tryDropIntoHole()) {
                state = 4;
            }
            return;
        }
        if (state == 1) {
            state = 4;
        }
        if (drop > 10) {
            takeHit(1000, 1);
        } else {
            takeHit(drop > 5 ? 30 : 0, 2);
        }
    }


    private void faceTowards(GameCanvas o) {
        if (o.posX < posX) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }


    private boolean isAheadOf(GameCanvas o) {
        return (flags & 1) == 0 ? o.posX >= posX : o.posX <= posX;
    }


    private boolean isNear(GameCanvas o, int range) {
        return o != null && Math.abs(o.posX - posX) < range && Math.abs(o.posY - posY) < range;
    }


    // No wall on the actor's row between it and o.
    private boolean canSee(GameCanvas o) {
        int end = Math.max(posX, o.posX) >> 12;
        for (int x = Math.min(posX, o.posX) >> 12; x <= end; x++) {
            if (isBlockingTile(x, posY >> 12)) {
                return false;
            }
        }
        return true;
    }


    // Horizontal distance to the player in 1/16 tiles, as checkTarget measures it.
    private int distanceToPlayer() {
        return Math.abs(player.posX - posX) >> 8;
    }


    private void detach(GameCanvas o) {
        removeActor(o);
        target = null;
    }


    // Nearest live foes on the player's floor: foeAhead ahead, foeBehind behind.
    private void findNearestFoes() {
        foeBehind = null;
        foeAhead = null;
        for (GameCanvas o = lists[2]; o != null; o = o.listNext[2]) {
            if (o.health <= 0 || Math.abs(o.posY - posY) >= 8192) {
                continue;
            }
            int dist = Math.abs(o.posX - posX);
            if (isAheadOf(o)) {
                if (foeAhead == null || dist < Math.abs(foeAhead.posX - posX)) {
                    foeAhead = o;
                }
            } else if (foeBehind == null || dist < Math.abs(foeBehind.posX - posX)) {
                foeBehind = o;
            }
        }
    }


    // The gauge (player.params[14]) fills to 50; when full, params[20] = 1 starts the power-up.
    private static void addGauge(int amount) {
        if ((player.params[14] += amount) >= 50) {
            player.params[14] = 50;
            if (player.params[20] == 0) {
                player.params[20] = 1;
            }
        }
    }


    // Shakes the view for |strength| frames, vertically, or sideways when strength is negative.
    private static void setRumble(int strength) {
        rumbleTimer = Math.abs(strength);
        rumbleVertical = strength > 0;
    }

    private void updatePlayerA()
    {
        setBanner(-1);
        if (cooldown > 0)
        {
            cooldown -= 1;
        }
        findNearestFoes();
        foeBehind = checkTarget(foeBehind, 15);
        foeAhead = checkTarget(foeAhead, 16);
        // These flag bits are set again on every update, so clearing them elsewhere lasts only
        // until the next tick.
        this.flags |= 0xC200000C;
        this.params[18] += 1;
        // keep the position inside the playfield bounds
        if (holdingLift && this.health > 0)
        {
            // Bounds are 1 to 10 tiles in fixed point, shifted by the current offsets, and apply
            // only while holdingLift is set and health is positive.
            if (this.posX < 4096 - cameraTargetX)
                this.posX = 4096 - cameraTargetX;
            if (this.posX > 40960 - cameraTargetX)
                this.posX = 40960 - cameraTargetX;
            if (this.posY < 4096 - cameraTargetY)
                this.posY = 4096 - cameraTargetY;
            if (this.posY > 40960 - cameraTargetY)
                this.posY = 40960 - cameraTargetY;
        }
        // When the earlier state handler takes the tick, the resets and state dispatch below are
        // skipped.
        if (updateCommonState())
            return;
        // Horizontal speed survives only in states 4, 5 and 6; any other state stops sliding.
        if (this.state != 4 && this.state != 5 && this.state != 6)
        {
            this.params[22] = 0;
        }
        if (this.state != 6)
        {
            this.edgeStops = 0;
        }
        switch (this.state)
        {
        case 4:
            updateStandingA();
            return;
        case 6:
            updateRunning();
            return;
        case 7:
            updateJump();
            return;
        case 8:
            climbUp();
            return;
        case 9:
            updateEdgeHang();
            return;
        case 10:
            updateLadder();
            return;
        case 11:
            setAnim(19);
            if (this.timer % 3 == 0)
                addGauge(4);
            if (this.timer < 0)
            {
                this.state = 4;
                this.subState = 0;
                this.timer = 30;
                fallSpeed = -4;
            }
            break;
        case 12:
            setAnim(30);
            if (this.timer % 3 == 0)
            {
                this.health += 5;
                // The cooldown grows by 5 every third tick and is capped at 100, which
                // checkAttackInput uses as the limit for starting a grab.
                if (this.health > 100)
                    this.health = 100;
                // Requires a non-null target; state 12 is entered only from checkAttackInput,
                // which sets one.
                this.target.timer += 3;
            }
            if (this.timer < 0)
            {
                this.state = 4;
                this.subState = 0;
                this.target = null;
            }
            break;
        case 13:
            switch (this.subState)
            {
            case 0:
                setAnim(36);
                if (inputHeld != 0)
                {
                    setMessageBox(-1);
                    this.timer = 18;
                    this.subState = 1;
                }
                break;
            case 1:
                if (updateMeter())
                {
                    this.state = 4;
                    this.subState = 0;
                    // The mask clears the two bits that checkAttackInput set on liftZone with
                    // 0x20800000.
                    liftZone.flags &= 0xDF7FFFFF;
                    break;
                }

                if (meterCount >= 0)
                    break;
                this.subState = 2;
                this.timer = 2;
                break;
            case 2:
                setAnim(36);
                if (this.timer < 0)
                    this.subState = 3;
                break;
            case 3:
                setAnim(37);
                if (isLastFrame())
                {
                    setMessageBox(2);
                    startMeter(1, 5);
                    this.timer = 20;
                    this.subState = 4;
                    holdingLift = true;
                }
                break;
            case 4:
                setAnim(38);
                if ((inputHeld & 0x3050) != 0)
                {
                    setMessageBox(-1);
                    this.subState = 5;
                }
                break;
            case 5:
                setAnim(38);
                // Moves on to the end animation when physics finishes or no event is active.
                if ((!updateMeter()) && meterCount >= 0)
                    break;
                this.subState = 6;
                break;
            case 6:
                setAnim(39);
                if (isLastFrame())
                {
                    this.state = 4;
                    this.subState = 0;
                    removeActor(liftZone);
                    liftZone = null;
                    holdingLift = false;
                }
                break;
            default:
                break;
            }
            break;
        case 14:
            if (this.timer > 0)
            {
                setAnim(13);
                if (handleUpKey())
                    return;

                setBanner(3);
            }
            else
            {
                beginHold(2, 0);
            }
            break;
        case 15:
            updateHanging();
            return;
        default:
            break;
        }
    }


    private boolean handleUpKey()
    {
        if (hasJumpKeyFor(false, this.flags))
        {
            jumpOrClimb();
            return true;
        }
        if (hasJumpKeyFor(false, this.flags ^ 0x1))
        {
            this.flags ^= 1;
            jumpOrClimb();
            return true;
        }
        return false;
    }


    private void updateStandingA()
    {
        if (this.subState != 0)
        {
            this.params[22] = 0;
            updateAttack();
            return;
        }
        if (this.params[20] == 1)
        {
            resetTo(19, 11, 0);
            playSound(3);
            this.timer = 18;
            this.params[20] = 2;
            fallSpeed = 4;
            return;
        }
        comboStep = 0;
        // Either foe being present counts as having something nearby, which switches to the
        // alert animation.
        int foeNear = foeBehind == null && foeAhead == null ? 0 : 1;
        this.params[18] = 0;
        this.params[23] = 0;
        if (foeNear != 0)
            setAnim(29);
        else if ((this.animId != 7) || (isLastFrame()))
            setAnim(3);
        if (this.params[22] != 0)
        {
            moveHorizontally(false);
        }
        if (checkPitFall())
            return;

        if (checkAttackInput())
            return;

        if (tryTeeter())
            return;

        if (handleUpKey())
            return;

        if (hasBackKey(true))
        {
            this.flags ^= 1;
            resetTo(13, 4, 0);
            return;
        }
        if (hasForwardKey(true))
        {
            // Shifting by 13 treats any position change under 8192, two tiles, as standing in the
            // same place, so repeated presses there count as bounces.
            if (Math.abs(lastJumpPressX - this.posX) >> 13 == 0)
            {
                bounceCount += 1;
                // The first bounce tries to hang over the edge; a second bounce in the same place
                // resets the count and forces the running state.
                if (bounceCount == 1)
                {
                    if (tryHangOverEdge())
                        setAnim(7);
                    else
                    {
                        this.state = 6;
                        bounceCount = 0;
                    }
                }
                else
                {
                    bounceCount = 0;
                    this.state = 6;
                    tryHangOverEdge();
                }
            }
            else
            {
                bounceCount = 0;
                this.state = 6;
            }
            // The position is stored on every press so the next press can compare against it.
            lastJumpPressX = this.posX;
        }
    }


    private boolean stopAtWallOrEdge()
    {
        // Positions are fixed point with 12 fraction bits, so one tile is 4096 and adding 2048
        // rounds to the nearest cell, e.g. posX 10240 gives cell 3.
        int cellX = this.posX + 2048 >> 12;
        // Probes look one and two cells ahead when facing right and two and three cells back when
        // facing left, since the cell index is taken from the rounded position.
        int probeNear = cellX + ((this.flags & 0x1) == 0 ? 1 : -2);
        int probeFar = cellX + ((this.flags & 0x1) == 0 ? 2 : -3);
        int cellY = this.posY >> 12;

        if ((hasSolidAt(probeNear, cellY)) || (hasSolidAt(probeFar, cellY)))
        {
            if (this.posY != this.params[2])
            {
                this.state = 4;
                this.subState = 0;
            }
            else
            {
                resetTo(7, 4, 0);
            }
            this.params[22] = 0;
            return true;
        }
        if (isFloorTile(probeFar, cellY + 1))
            return false;

        if (!isFloorTile(probeNear, cellY + 1))
        {
            if ((this.flags & 0x1) == 0)
                cellX--;
            else
                cellX++;
        }

        // Snapping to the cell edge keeps later cell lookups consistent after a climb step.
        this.posX = (cellX << 12);

        // When hanging is allowed and tryHangOverEdge succeeds, it has already set the new state,
        // so this branch deliberately does nothing more.
        if (((this.state != 6) && (this.state != 4) || (this.edgeStops >= 2)) && (tryHangOverEdge()))
        {
        }
        else if ((this.animId != 7) || (isLastFrame()))
        {
            setAnim(7);
            this.edgeStops += 1;
            this.params[22] = 0;
        }
        return true;
    }


    private boolean tryTeeter()
    {
        int shift = 0; int looseTiles = 0;
        int cellX = this.posX + 2048 >> 12;
        int cellY = this.posY >> 12;

        if (getTileNibble(cellX, cellY + 1) == 3)
        {
            shift++; looseTiles++;
        }
        if (getTileNibble(cellX - 1, cellY + 1) == 3)
        {
            shift--; looseTiles++;
        }
        // Two loose tiles under the actor give a shift of zero but still count as a hit, so the
        // actor enters state 14 without being moved sideways.
        if ((shift != 0) || (looseTiles == 2))
        {
            this.posX = (cellX + shift << 12);
            this.timer = 15;
            this.state = 14;
            return true;
        }
        return false;
    }


    private void moveHorizontally(boolean moving)
    {
        if (levelMode != 2)
            return;
        int speed;
        if ((speed = this.params[22]) != 0)
        {
            int dir;
            // non-zero when the current speed points against the facing direction
            if ((dir = ((this.flags & 0x1) == 0 ? 1 : 0) ^ (speed > 0 ? 1 : 0)) != 0)
            {
                // The facing bit is flipped only for the probe so that stopAtWallOrEdge checks the
                // side the actor is actually moving towards, then restored.
                this.flags ^= 1;
                boolean blocked = stopAtWallOrEdge();
                this.flags ^= 1;
                if (blocked)
                    return;
            }
            else
            {
                if (stopAtWallOrEdge())
                    return;
            }
            if ((dir != 0) || (!moving))
                this.posX += speed;
        }
        if (moving)
        {
            if ((this.flags & 0x1) == 0)
            {
                // Acceleration is 128 per tick, capped at 3072, which is three quarters of a tile
                // per tick.
                if ((speed += 128) > 3072) speed = 3072;
            }
            else if ((speed -= 128) < -3072) speed = -3072;
        }
        else if (speed > 0) speed -= 128;
        else if (speed < 0) speed += 128;
        this.params[22] = speed;
    }


    private void updateRunning()
    {
        if (hasForwardKey(true))
        {
            if (this.edgeStops == 0)
                setAnim(6);
            moveHorizontally(true);
            if (tryTeeter())
                return;

            if (stopAtWallOrEdge())
                return;

            if ((this.animCell == 0) || (this.animCell == 2))
                setRumble(4);
        }
        else
        {
            this.state = 4;
            this.subState = 0;
            updateStandingA();
        }
    }


    private GameCanvas checkTarget(GameCanvas other, int index)
    {
        this.params[index] = 3;
        if (other != null)
        {
            // Only the horizontal cell range is checked; the column loop runs from the smaller
            // cell to the larger one after the swap.
            int otherX = other.posX >> 12;
            int curX = this.posX >> 12;
            int curY = this.posY >> 12;
            if (otherX > curX)
            {
                int tmp = otherX; otherX = curX; curX = tmp;
            }
            if ((this.flags & 0x100000) != 0)
            {
                // With flag 0x100000 set, any wall across the two rows at the actor's height hides
                // the other sprite and null is returned.
                for (int c = otherX; c < curX; c++)
                {
                    if ((!isFloorTile(c, curY)) || (!isFloorTile(c, curY + 1)))
                        return null;
                }
            }
            int dist;
            // The distance is taken in 1/16 tile units, so below 80 is five tiles (range 1), below
            // 112 is seven tiles (range 2), and anything further stays at 3.
            if ((dist = Math.abs(other.posX - this.posX) >> 8) < 80)
                this.params[index] = 1;
            else if (dist < 112)
                this.params[index] = 2;
            return other;
        }
        return null;
    }


    private boolean tryHangOverEdge()
    {
        int cellX = this.posX + 2048 >> 12;
        int cellY = this.posY >> 12;

        if ((this.flags & 0x1) != 0)
        {
            if (isCornerFree(cellX - 2, cellX - 3, cellY + 1, cellY))
            {
                this.posX = (cellX << 12);
                this.state = 9;
                this.subState = 0;
                return true;
            }
        }
        else if (isCornerFree(cellX + 1, cellX + 2, cellY + 1, cellY))
        {
            this.posX = (cellX << 12);
            this.state = 9;
            this.subState = 0;
            return true;
        }
        return false;
    }


    private boolean checkAttackInput()
    {
        // With levelPhase at 3 the boss body's flags are overwritten entirely, not combined.
        if (levelPhase == 3)
        {
            bossBody.flags = 8388608;
            return false;
        }
        int foeNear = foeBehind == null && foeAhead == null ? 0 : 1;

        // With the 0x900 keys held, a failed hang over the edge still consumes the input.
        if (((inputPressed & 0x900) != 0) && (!tryHangOverEdge()))
            return true;

        int found = 0;
        GameCanvas candidate = null;
        if (levelMode != 2)
        {
            if (((foeBehind == null) || (this.params[15] == 3)) && ((foeAhead == null) || (this.params[16] == 3)) && (this.health < 100))
            {
                for (candidate = lists[2]; candidate != null; candidate = candidate.listNext[2])
                {
                    // A candidate must be in state 3, ahead of the actor, within three tiles
                    // horizontally and one tile vertically.
                    if ((candidate.state == 3) && (isAheadOf(candidate)) && (Math.abs(this.posX - candidate.posX) <= 12288) && (Math.abs(this.posY - candidate.posY) <= 4096))
                    {
                        found = 1;
                        break;
                    }
                }
            }
            if ((inputPressed & 0x4020) != 0)
            {
                if (found != 0)
                {
                    this.target = candidate;
                    this.state = 12;
                    this.timer = 36;
                    // The grabbed candidate shares the same 36 tick timer so both sides of the
                    // hold end together.
                    candidate.timer = this.timer;
                    return true;
                }
                if (liftZone != null)
                {
                    // The actor is placed 2.25 tiles left of liftZone before the pickup sequence
                    // in state 13.
                    this.posX = (liftZone.posX - 9216);
                    this.posY = liftZone.posY;
                    faceTowards(liftZone);
                    liftZone.flags |= 0x20800000;
                    // liftZone is removed from list 1 here and later freed by state 13's last sub
                    // state.
                    removeFromList(1, liftZone);
                    resetTo(35, 13, 0);
                    setMessageBox(1);
                    startMeter(2, 4);
                    this.timer = 18;
                    return true;
                }
                this.params[17] = 0;
                this.subState = 3;
                if ((foeAhead != null) && (this.params[16] == 1))
                    foeAhead.checkAmbush();
                return true;
            }

        }
        else if ((inputPressed & 0x4020) != 0)
        {
            if (foeAhead != null)
            {
                this.params[17] = 0;
                this.subState = 3;
                if (((foeAhead.kind & 0x100000) != 0) && (this.params[16] == 1))
                    foeAhead.checkAmbush();
            }
            else
            {
                this.params[17] = 0;
                this.subState = 3;
            }
            return true;
        }

        if (foeNear == 0) return false;

        if ((hasBackKey(false)) && (foeBehind != null) && (this.params[15] == 1))
        {
            this.flags ^= 1;
            resetTo(13, 4, 3);
            return true;
        }
        if ((hasForwardKey(false)) && (foeAhead != null))
        {
            this.subState = 24;
            return true;
        }
        if ((levelMode != 2) && ((inputHeld & 0x1) != 0) && (this.timer < 0))
        {
            this.state = 11;
            playSound(3);
            this.timer = 18;
            return true;
        }

        return false;
    }


    private void handleAttackEvent()
    {
        switch (this.animId)
        {
        case 21:
            if ((foeAhead != null) && (this.params[16] == 1))
            {
                if ((foeAhead.kind & 0x10000) != 0)
                    foeAhead.faceTowards(this);
                foeAhead.takeHit(10, 9);
                if (!hintShown)
                    addGauge(10);
            }
            break;
        case 22:
            if ((foeAhead != null) && (this.params[16] != 3) && (foeAhead.kind != 8978479) && (rectsOverlap(foeAhead.bounds, this.bounds)))
            {
                foeAhead.faceTowards(this);
                foeAhead.takeHit(10, 10);
                if (!hintShown)
                    addGauge(10);
            }
            break;
        case 23:
            setRumble(10);
            if (!hintShown)
                addGauge(10);
            break;
        default:
            break;
        }
    }


    private boolean isSafeGround()
    {
        int cellY = this.posY >> 12;
        int cellX = this.posX >> 12;
        int dir = (this.flags & 0x1) != 0 ? 1 : 0;
        // Four cells ahead in the facing direction must be free at body height and solid
        // underneath.
        for (int i = 0; i <= 3; i++)
        {
            int offset = dir != 0 ? -i : i;
            if ((isBlockingTile(cellX + offset, cellY)) || (!isGroundTile(cellX + offset, cellY + 1)))
                return false;
        }
        return true;
    }


    private void updateAttack()
    {
        int nextAnim = -1;
        switch (this.subState)
        {
        case 3:
            comboStep = 1;
            setAnim(21);
            nextAnim = 1;
            // The nested if binds its else to isSafeGround, so unsafe ground queues combo step 4
            // instead of the dash.
            if ((inputPressed & 0x4020) != 0)
                if (isSafeGround())
                {
                    if ((foeAhead == null) || (foeAhead.kind != 1638405))
                        this.params[17] = 24;
                }
                else this.params[17] = 4;
            if ((hasForwardKey(false)) && (isSafeGround()) && (foeAhead != null) && (foeAhead.kind != 1638405))
            {
                this.params[17] = 24;
            }
            // A queued value equal to the current sub state is cleared so the same step does not
            // repeat.
            if (this.params[17] == 3) this.params[17] = 0;
            break;
        case 4:
            comboStep = 2;
            setAnim(22);
            nextAnim = 2;
            if (((inputPressed & 0x4020) != 0) && (foeAhead != null) && (this.params[16] == 1))
                this.params[17] = 5;
            if ((hasForwardKey(false)) && (isSafeGround()) && (foeAhead != null))
            {
                this.params[17] = 24;
            }
            if (this.params[17] == 4) this.params[17] = 0;
            break;
        case 5:
            comboStep = 0;
            if ((foeAhead != null) && (foeAhead.kind == 10027014) && (this.params[16] == 1))
            {
                this.target = foeAhead;
                this.target.faceTowards(this);
                this.target.posY = this.posY;
                if (this.target.posX < this.posX)
                    this.target.posX = (this.posX - 12288);
                else this.target.posX = (this.posX + 12288);
                setAnim(23);
                this.subState = 7;
                this.target.state = 11;
            }
            else {
                this.subState = 0;
                setAnim(29); }
            break;
        case 7:
            nextAnim = 22;
            setAnim(23);
            this.params[17] = 0;
            if (isLastFrame())
                this.target = null;
            break;
        case 24:
            moveAndCheck(20);
            if (((inputPressed & 0x4020) != 0) && (!tryTeeter()))
                if (comboStep == 0) this.params[17] = 3;
                else if (comboStep == 1) this.params[17] = 4;
                else if ((comboStep == 2) && (foeAhead != null) && (this.params[16] == 1)) this.params[17] = 5;
            if (this.params[17] == 24) this.params[17] = 0;
            break;
        default:
            break;
        }
        // The hit is applied once, on the first tick of the given animation frame.
        if ((this.animCell == nextAnim) && (this.cellTick == 0))
        {
            handleAttackEvent();
        }
        if (isLastFrame())
        {
            // The queued combo step becomes the next sub state; zero returns to idle.
            this.subState = this.params[17];
            // If the cooldown is used up, the actor is knocked into state 3 for 8 ticks, and this
            // takes priority over the queued step.
            if (this.health <= 0)
            {
                this.state = 3;
                this.timer = 8;
            }
        }
    }


    private void jumpOrClimb()
    {
        int cellX = this.posX + 2048 >> 12;
        int probeA = cellX; int probeB = cellX; int probeC = cellX;
        if ((this.flags & 0x1) == 0)
        {
            probeA += 2; probeB++;
        }
        else
        {
            probeA -= 3; probeB -= 2; probeC--;
        }
        int cellY = this.posY >> 12;
        int bitsA = 0; int bitsB = 0; int bitsC = 0;

        // one bit per row upwards, set where the column is blocked
        for (int k = 0; k < 6; k++)
        {
            if (isBlockingTile(probeA, cellY - k))
                bitsA |= 1 << k;
            if (isBlockingTile(probeB, cellY - k))
                bitsB |= 1 << k;
            if (isBlockingTile(probeC, cellY - k))
                bitsC |= 1 << k;
        }

        int dir2;
        // A wall only in row 4 of the near column with the column behind it open marks a step to
        // climb; the second test checks one column further.
        if (((bitsA & 0x70) == 16) && ((bitsB & 0x70) == 0))
            dir2 = 5;
        else if (((bitsB & 0x70) == 16) && ((bitsC & 0x70) == 0))
            dir2 = -5;
        else if (((bitsA & 0x7) == 0) && ((bitsB & 0x7) == 0))
        {
            this.posX = (cellX << 12);
            this.state = 7;
            this.subState = 0;
            updateJump();
            return;
        }
        else
        {
            if (tryGrabLadder(false))
                return;

            resetTo(7, 4, 0);
            return;
        }

        if (dir2 < 0)
        {
            if ((this.flags & 0x1) == 0)
                cellX--;
            else
                cellX++;
        }

        skipPushMode = true;
        this.posX = (cellX << 12);
        // 3840 is 15/16 of a tile, placing the feet just above the next cell boundary.
        this.posY = (cellY << 12) + 3840;
        this.state = 8;
        this.subState = 0;
        // The mask clears bit 25 of flags.
        this.flags &= ~0x2000000;
    }


    private boolean tryGrabLadder(boolean near)
    {
        // dir steps away from the actor in the facing direction; colA is the cell the actor's
        // front edge occupies.
        int dir = (this.flags & 1) == 0 ? 1 : -1;
        int cellX = this.posX + 2048 >> 12;
        int colA = cellX + ((this.flags & 1) == 0 ? 0 : -1);
        int colB = colA + dir; int colC = colB + dir;
        int cellY = this.posY >> 12;
        int rows = near ? 3 :5;

        for (int row = 0; row < rows; row++)
        {
            int tileA = getTileNibble(colA, cellY - row);
            int tileB = getTileNibble(colB, cellY - row);
            int tileC = getTileNibble(colC, cellY - row);

            int col;
            // The far column is used only when the column in front of it blocks.
            if ((tileC == 4) && (isBlockingTile(colB, cellY - row)))
                col = colC;
            else if (tileB == 4)
                col = colB;
            else if (tileA == 4)
                col = colA;
            else {
                continue;
            }

            if (getTileNibble(col - dir, cellY - row) == 5 || isFloorTile(col - dir, cellY - row))
                continue;

            int r = cellY - row; int steps = 0;
            // Up to three cells are stepped downwards while the column continues below and not
            // three rows above, so the grab settles at the lip.
            while ((steps < 3) && ((getTileNibble(col, r - 3) != 4) && (getTileNibble(col, r + 1) == 4))) { r++; steps++; }

            // For near grabs, open space four rows above means there is nothing to hang from, and
            // the grab is refused.
            if ((near) && (isFloorTile(col, r - 4)))
            {
                return false;
            }

            // The actor is centred on the ledge column by adding half a tile.
            this.posX = ((col << 12) + 2048);
            this.posY = (r << 12);
            this.params[3] = 0;
            this.params[2] = this.posY;
            this.state = 10;

            if (!near)
            {
                if (steps == 0)
                {
                    this.timer = 12;
                    setRumble(-14);
                }
                else
                {
                    this.timer = 0;
                    setRumble(-10);
                    this.params[3] = 512;
                }
            }
            else {
                this.timer = 6; }
            updateLadder();
            return true;
        }

        return false;
    }


    private static boolean isOpenColumn(int x, int y)
    {
        int cellX = x >> 12; int cellY = y >> 12;
        for (int k = 0; k < 4; k++)
        {
            if (getTileNibble(cellX, cellY - k) != 1)
                return false;
        }
        return true;
    }


    private boolean canClimbOut()
    {
        int cellX = this.posX >> 12; int cellY = (this.posY >> 12) - 4;
        // Requires a type 5 tile four rows above the feet, then a floor tile above it with an open
        // cell over that.
        if (getTileNibble(cellX, cellY) != 5) return false;
        cellY--;
        return isFloorTile(cellX, cellY) && !isFloorTile(cellX, cellY - 1);
    }


    private boolean isLedgeAhead(int facing)
    {
        int cellX = this.posX >> 12;
        int nextX = cellX + ((facing & 1) == 0 ? 1 : -1);
        int cellY = this.posY >> 12;
        // True only when standing in a type 1 cell and the next cell ahead is not type 5.
        if (getTileNibble(cellX, cellY) != 1) return false;
        if (getTileNibble(nextX, cellY) == 5) return false;
        return true;
    }


    private boolean snapToLedge()
    {
        int cellX = (this.posX + 2048 >> 12) + ((this.flags & 0x1) == 0 ? 0 : -1);
        if (getTileNibble(cellX, this.posY >> 12) == 5)
        {
            // Facing right puts the actor 0.625 tile before the cell; facing left puts it 0.625
            // tile past the cell's right edge.
            if ((this.flags & 1) == 0) this.posX = ((cellX << 12) - 2560); else this.posX = ((cellX << 12) + 2560 + 4096); this.flags &= ~0x2000000; return true;
        }
        return false;
    }


    private boolean checkSurface() {
        int cellX = this.posX >> 12;
        int cellY = this.posY >> 12;
        if (getTileNibble(cellX, cellY) == 5)
        {
            // Touching a type 5 tile restores the position saved in params 0 and 1.
            this.posX = this.params[0];
            this.posY = this.params[1];
            this.timer = 15;
            resetTo(47, 15, 0);
            return false;
        }
        if (getTileNibble(cellX, cellY) != 1)
        {
            if (!checkPitFall())
            {
                // The mask clears flag bits 10 and 11 before the landing height is recorded.
                this.flags &= ~0xc00;
                this.params[2] = this.posY;
                handleImpact();
            }
            return false;
        }
        return true;
    }

    private void updateHanging() {
        // params[23] nonzero locks out all directional input while hanging; forwardHeld picks the
        // left or right key depending on which way the actor faces (bit 0 of flags set means
        // facing left).
        boolean leftHeld = params[23] == 0 && (inputHeld & 0x1012) != 0;
        boolean rightHeld = params[23] == 0 && (inputHeld & 0x2048) != 0;
        boolean upHeld = params[23] == 0 && (inputHeld & 0x404) != 0;
        boolean forwardHeld = (flags & 1) != 0 ? leftHeld : rightHeld;
        // Bits 0x400 and 0x800 of flags mark upward and downward movement; they are cleared every
        // tick and set again only by the branch that moves the actor.
        flags &= ~0xc00;
        switch (subState) {
            case 0:
                setAnim(47);
                params[21] = 0;
                if (upHeld && isOpenColumn(posX, posY)) {
                    subState = 1;
                } else if (leftHeld && isLedgeAhead(1)) {
                    resetTo((flags & 1) != 0 ? 47 : 48, 15, 3);
                    flags |= 1;
                } else if (rightHeld && isLedgeAhead(0)) {
                    resetTo((flags & 1) == 0 ? 47 : 48, 15, 3);
                    flags &= ~1;
                }
                // A negative timer means the hang has run out: after more than five ticks past
                // zero the actor is flagged as falling, and it drops by a step clamped through
                // clampParam until checkSurface finds ground.
                if (timer < 0) {
                    if (timer < -5) {
                        flags &= ~0x400;
                        flags |= 0x800;
                    }
                    posY += clampParam(3, 2048, 64);
                    checkSurface();
                    return;
                }
                break;
            case 1:
                params[22] = 0;
                setAnim(49);
                if (isOpenColumn(posX, posY)) {
                    flags |= 0x400;
                    flags &= ~0x800;
                    if (canClimbOut()) {
                        // Clearing the low 12 bits snaps to the top of the current tile;
                        // subtracting 2816 lifts the actor 2816/4096 of a tile above it before
                        // switching to animation 50.
                        posY = (posY & ~0xfff) - 2816;
                        resetTo(50, 4, 0);
                        return;
                    }
                    if (!upHeld) {
                        resetTo(47, 15, 0);
                        timer = 11;
                        params[3] = 0;
                        return;
                    }
                    break;
                }
                // When the column above is no longer open, the climb is abandoned: the 0x2000000
                // flag is cleared and posY returns to the height saved in params[1].
                timer = 15;
                flags &= 0xfdffffff;
                params[3] = 0;
                posY = params[1];
                resetTo(47, 15, 0);
                break;
            case 3:
                if (isLedgeAhead(flags)) {
                    if (params[21] == 1) {
                        // Right after a jump into a hang (params[21] set), holding up counts the
                        // same as holding forward, so the climb continues.
                        forwardHeld |= upHeld;
                    }
                    setAnim(17);
                    if (!snapToLedge() && forwardHeld) {
                        break;
                    }
                    resetTo(47, 15, 0);
                    timer = 11;
                    params[3] = 0;
                    return;
                }
                if (snapToLedge()) {
                    resetTo(47, 15, 0);
                    timer = 11;
                    params[3] = 0;
                    return;
                }
                flags &= ~0xc00;
                state = 7;
                if ((inputHeld & 0x404) != 0) {
                    subState = 1;
                } else {
                    subState = 3;
                    params[2] = posY;
                    params[3] = -128;
                    // A horizontal speed of 2304 units (a little over half a tile per tick) starts
                    // the jump arc in the facing direction, with params[3] = -128 as the initial
                    // vertical value.
                    params[4] = (flags & 1) == 0 ? 2304 : -2304;
                    params[18] = 0;
                }
                updateJump();
                return;
            default:
                break;
        }
    }


    private void updateJump() {
        flags &= ~0xc00;
        setAnim(8 + subState);
        int tileX = posX + 2048 >> 12;
        int tileY = posY >> 12;
        if (subState == 4 && animCell == 2) {
            int offset = 999;
            if ((flags & 1) == 0) {
                if (isCornerFree(tileX, tileX + 1, tileY + 1, tileY)) {
                    offset = 1;
                } else if (isCornerFree(tileX - 1, tileX, tileY + 1, tileY)) {
                    offset = 2;
                }
            } else if (isCornerFree(tileX - 1, tileX - 2, tileY + 1, tileY)) {
                offset = -1;
            } else if (isCornerFree(tileX, tileX - 1, tileY + 1, tileY)) {
                offset = -2;
            }
            if (offset != 999) {
                // offset is the tile distance from the probe to the ledge edge (1 or 2, negated
                // when facing left); 999 marks "no ledge found" and must stay outside that range.
                posX = tileX - offset << 12;
                state = 9;
                subState = 0;
                updateEdgeHang();
                applyCellOffset();
                return;
            }
            setRumble(10);
        }
        boolean lastFrame = isLastFrame();
        int frontX;
        if ((flags & 1) != 0) {
            frontX = tileX - 3;
        } else {
            frontX = tileX + 2;
        }
        if ((flags & 1) != 0) {
            if (subState == 0 && isSafeLanding(frontX - 1, frontX, tileY - 4, tileY - 5)) {
                // 3840 is 15/16 of a tile, so the actor hangs just above the next tile row; the
                // second form adds one more tile (4096) for the higher ledge checked in subState
                // 1.
                posY = (tileY << 12) + 3840;
                state = 8;
                subState = 1;
                flags &= 0xfdffffff;
                return;
            }
            if (subState == 1 && isSafeLanding(frontX, frontX + 1, tileY - 3, tileY - 4)) {
                posY = (tileY << 12) + 4096 + 3840;
                state = 8;
                subState = 1;
                climbUp();
                return;
            }
        } else {
            if (subState == 0 && isSafeLanding(frontX, frontX - 1, tileY - 4, tileY - 5)) {
                posY = (tileY << 12) + 3840;
                state = 8;
                subState = 1;
                flags &= 0xfdffffff;
                return;
            }
            if (subState == 1 && isSafeLanding(frontX, frontX - 1, tileY - 3, tileY - 4)) {
                posY = (tileY << 12) + 4096 + 3840;
                state = 8;
                subState = 1;
                climbUp();
                return;
            }
        }
        // While airborne, grabbing a ledge ends this update early; subState 4 is excluded because
        // it handles its own ledge check on frame 2 above.
        if (subState != 4 && tryGrabLadder(false)) {
            return;
        }
        if (isOpenColumn(posX, posY)) {
            state = 15;
            if (levelMode == 0) {
                subState = 3;
                params[21] = 1;
            } else {
                subState = 1;
            }
            updateHanging();
            return;
        }
        // The jump phases advance only when both tiles in front, at foot and head height, are
        // free; otherwise the actor is snapped to its tile column and either falls into a pit or
        // lands in state 4.
        if (!isBlockingTile(frontX, tileY) && !isBlockingTile(frontX, tileY - 1)) {
            if (lastFrame) {
                switch (subState) {
                    case 0:
                        subState = 1;
                        return;
                    case 1:
                        subState = 2;
                        return;
                    case 2:
                        subState = 3;
                        params[2] = posY;
                        params[3] = -128;
                        params[4] = (flags & 1) == 0 ? 2304 : -2304;
                        params[18] = 0;
                        return;
                    case 3:
                        {
                            posX += clampParam(4, 0, (flags & 1) == 0 ? -128 : 128);
                            posY += clampParam(3, 2048, 128);
                            int footY = posY + 9984 >> 12;
                            // The probe sits 5632 units (about 1.4 tiles) ahead when facing right
                            // and 9728 units (about 2.4 tiles) behind the origin when facing left,
                            // so both sides test the tile just past the sprite's front edge.
                            int probeX = posX + ((flags & 1) != 0 ? -9728 : 5632);
                            if (!isFloorAt(probeX, footY) && !isFloorAt(probeX, (posY >> 12) + 1)) {
                                // A jump whose horizontal speed has dropped below 1280 units per
                                // tick stops moving sideways and turns into a fall instead of a
                                // wall impact.
                                if (Math.abs(params[4]) < 1280) {
                                    params[4] = 0;
                                    state = 1;
                                    updateFalling();
                                    return;
                                }
                                // A fast jump that hits the probe while params[18] exceeds 3 only
                                // flags the downward bit and keeps its state for the next tick.
                                if (params[18] > 3) {
                                    flags |= 0x800;
                                    return;
                                }
                                break;
                            }
                            handleImpact();
                            return;
                        }
                    case 4:
                        if (health <= 0) {
                            state = 3;
                            return;
                        }
                        if (tryTeeter()) {
                            return;
                        }
                        state = 4;
                        subState = 0;
                        // The 1536-unit push carried over into state 4 points the same way the
                        // actor faces.
                        params[22] = (flags & 1) == 0 ? 1536 : -1536;
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        posX = tileX << 12;
        if (!checkPitFall()) {
            setAnim(3);
            state = 4;
            subState = 0;
        }
    }


    private void climbUp() {
        // Clearing bits 0x4 and 0x8 stops any walking flags while the climb-up animation plays;
        // subState advances one step per finished animation until 3, which returns to standing.
        flags &= ~0xc;
        setAnim(14 + subState);
        if (isLastFrame()) {
            subState++;
        }
        if (subState == 3) {
            state = 4;
            subState = 0;
        }
    }


    private void updateEdgeHang() {
        flags |= 0x800;
        flags &= ~0x40c;
        if (subState == 0) {
            setAnim(32);
            if (isLastFrame()) {
                subState = 1;
                return;
            }
        } else {
            setAnim(33);
            if ((inputPressed & 0x404) != 0 || hasBackKey(false)) {
                flags ^= 1;
                flags &= ~0xc00;
                resetTo(34, 4, 0);
                return;
            }
            if ((inputPressed & 0x900) != 0 || hasForwardKey(false)) {
                flags &= ~0xc00;
                flags ^= 1;
                if (!tryGrabLadder(true)) {
                    flags ^= 1;
                    // When there is no ledge on the opposite side, the actor steps off: 5120 units
                    // (1.25 tiles) sideways and 6144 units (1.5 tiles) down, then falls from rest
                    // at that height.
                    posX += (flags & 1) == 0 ? 5120 : -5120;
                    posY += 6144;
                    params[2] = posY;
                    params[3] = 0;
                    params[4] = 0;
                    params[18] = 0;
                    state = 1;
                    updateFalling();
                }
            }
        }
    }


    private void updateLadder() {
        flags &= ~0xc;
        // On a ladder the X position is kept 1024 or 3072 units (a quarter or three quarters of a
        // tile) into the tile depending on facing, so left and right climbers line up with the
        // rungs.
        posX = (posX & ~0xfff) + ((flags & 1) == 0 ? 1024 : 3072);
        int tileX = posX >> 12;
        int tileY = posY >> 12;
        // tile 4 is ladder; near the top when any of the three tiles above is not
        boolean nearTop = !(getTileNibble(tileX, tileY - 1) == 4 && getTileNibble(tileX, tileY - 2) == 4
                && getTileNibble(tileX, tileY - 3) == 4);
        if ((inputHeld & 0x404) != 0) {
            flags |= 0x400;
            flags &= ~0x800;
            if (!nearTop) {
                setAnim(26);
            }
            params[3] = 0;
        } else if ((inputHeld & 0x900) != 0) {
            flags |= 0x800;
            flags &= ~0x400;
            setAnim(28);
            params[3] = 0;
        } else {
            if (hasJumpKeyFor(false, flags ^ 1)) {
                // Pressing away from the ladder drops the actor 5888 units, centres it in the tile
                // (+2048), turns it round and starts a jump from subState 1.
                posY += 5888;
                posX = (posX & ~0xfff) + 2048;
                flags ^= 1;
                flags &= ~0xc00;
                state = 7;
                subState = 1;
                updateJump();
                return;
            }
            if (animId != 26 && animId != 28 || isLastFrame()) {
                setAnim(27);
                if (timer <= 0) {
                    flags &= ~0x400;
                    flags |= 0x800;
                    posY += clampParam(3, 2048, 64);
                    tileY = posY >> 12;
                }
            }
        }
        int nearX = tileX;
        int farX = tileX;
        if ((flags & 1) == 0) {
            nearX--;
            farX -= 2;
        } else {
            nearX++;
            farX += 2;
        }
        // Holding up with a ledge beside the top of the ladder moves the actor two tiles over and
        // one tile plus 3840 units below the probe row, then starts climbing up.
        if ((inputHeld & 0x404) != 0 && isSafeLanding(tileX, nearX, tileY - 3, tileY - 4)) {
            posX = farX << 12;
            posY = (tileY << 12) + 4096 + 3840;
            state = 8;
            subState = 1;
            flags &= ~0xc00;
            climbUp();
            return;
        }
        if (nearTop && animId != 28) {
            setAnim(27);
            return;
        }
        // Once the tile at the actor's feet is no longer ladder, it steps off sideways (4096 units
        // left or 2048 right) and down 2.5 tiles (10240), then lands unless a pit swallows it.
        if (getTileNibble(tileX, tileY) != 4) {
            if ((flags & 1) == 0) {
                posX -= 4096;
            } else {
                posX += 2048;
            }
            posY += 10240;
            if (!checkPitFall()) {
                params[2] = posY;
                snapToFloor();
                handleImpact();
            }
            flags &= ~0xc00;
        }
    }


    private void handlePlayerAHit(int cause) {
        params[22] = 0;
        switch (cause) {
            case 1:
                setRumble(20);
                snapToFloor();
                beginHold(41, 8);
                return;
            case 2:
                if (state == 7) {
                    // For collision cause 2 during a jump, the floor probe is moved ahead of the
                    // actor and then moved back, so only the Y snap carries over; the actor is
                    // then raised 5888 units and switches to the landing subState 4.
                    int shift = (flags & 1) == 0 ? 5632 : -9728;
                    posX += shift;
                    snapToFloor();
                    posX -= shift;
                    posY -= 5888;
                    subState = 4;
                    return;
                }
                setRumble(10);
                if (health > 0) {
                    resetTo(1, 4, 0);
                    return;
                }
                beginHold(41, 8);
                return;
            case 6:
                if (!checkPitFall()) {
                    if (health <= 0) {
                        beginHold(2, 8);
                        return;
                    }
                    resetTo(53, 4, 0);
                    playSound(4);
                    return;
                }
                break;
            case 7:
                if (!checkPitFall()) {
                    if (health <= 0) {
                        beginHold(25, 8);
                    } else {
                        resetTo(25, 4, 0);
                    }
                    playSound(4);
                    return;
                }
                break;
            case 13:
                if (health <= 0) {
                    if (state != 4 && state != 5 && state != 6) {
                        params[2] = posY;
                        params[3] = 0;
                        params[4] = 0;
                        params[18] = 0;
                        state = 1;
                        updateFalling();
                        return;
                    }
                    beginHold(43, 8);
                    return;
                }
                params[8] = 10;
                return;
            case 15:
            case 16:
                if (health <= 0) {
                    if (!checkPitFall()) {
                        beginHold(2, 8);
                        return;
                    }
                    break;
                }
                if (state == 15) {
                    int nextState;
                    if (params[23] > 0) {
                        nextState = 1;
                        params[23] = 8;
                        params[2] = posY;
                        params[3] = 0;
                        params[4] = 0;
                    } else {
                        nextState = 15;
                    }
                    resetTo(46, nextState, 0);
                    params[3] = 0;
                    return;
                }
                if (state != 0) {
                    // Cause 15 sets params[8] to 6 or 7, keeping its lowest bit; cause 16 resets it
                    // to 0. State 0 leaves it unchanged.
                    params[8] = cause == 15 ? (params[8] & 1) + 6 : 0;
                }
                break;
            default:
                break;
        }
    }


    private void updateCompanion() {
        flags |= 0x2000000;
        if (updateCommonState()) {
            return;
        }
        switch (state) {
            case 4:
                if (loadedLevel == 6) {
                    drawLayer = 0;
                }
                if (player.posX < posX) {
                    flags &= ~1;
                } else {
                    flags |= 1;
                }
                setAnim(9);
                return;
            case 5:
                drawLayer = 0;
                if (player.posX < posX) {
                    flags &= ~1;
                } else {
                    flags |= 1;
                }
                setAnim(9);
                return;
            case 6:
                drawLayer = 2;
                switch (subState) {
                    case 0:
                        setAnim(9);
                        if (player.state == 13 && player.subState == 5) {
                            subState = 1;
                        }
                        break;
                    case 1:
                        setAnim(10);
                        if (getTileNibble(posX >> 12, (posY >> 12) + 1) == 3) {
                            subState = 2;
                        }
                        break;
                    case 2:
                        setAnim(14);
                        if (getTileNibble(posX >> 12, (posY >> 12) + 1) != 3 && isLastFrame()) {
                            subState = 3;
                            timer = 10;
                            break;
                        }
                        if (player.subState == 6) {
                            state = 8;
                        }
                        break;
                    case 3:
                        meterCount = -1;
                        setAnim(10);
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                setAnim(0);
                posY += 768;
                // The falling figure moves down 768 units per tick until it passes 36864 units
                // (nine tiles) below the scroll offset, then the scene changes.
                if (posY <= 36864 - viewY) {
                    return;
                }
                lossState = 2;
                startScene(1, 3);
                break;
            default:
                break;
        }
    }


    private void pushAgainstPlayer(int pushMode) {
        if (pushMode != 0) {
            int reach = params[22];
            // The push only applies when the two actors are within two tiles vertically (8192) and
            // closer horizontally than the reach kept in params[22].
            if (Math.abs(player.posY - posY) < 8192 && Math.abs(this.posX - player.posX) < reach) {
                if (player.kind == 196608 && player.state == 1) {
                    timer = 7;
                    state = 7;
                    return;
                }
                if (player.kind == 458754 && (player.state == 1 || player.state == 7 && player.subState >= 2 && player.subState <= 4)) {
                    detach(target);
                    timer = 20;
                    takeHit(40, 15);
                    return;
                }
                if (player.posX < this.posX) {
                    reach = -reach;
                }
                // Mode 1 tries to push the player first; if the player's new position is blocked
                // it falls back to mode 2, which moves this actor away instead, and undoes the
                // move if that position is blocked too.
                if (pushMode == 1) {
                    int savedX = player.posX;
                    player.posX = this.posX + reach;
                    if (!player.isPositionFree()) {
                        player.posX = savedX;
                        pushMode = 2;
                    } else {
                        player.checkPitFall();
                    }
                }
                if (pushMode == 2) {
                    int savedX = this.posX;
                    this.posX = player.posX - reach;
                    if (!isPositionFree()) {
                        this.posX = savedX;
                        return;
                    }
                    checkPitFall();
                }
            }
        }
    }


    private void updatePatrol(boolean towardsRight) {
        switch (subState) {
            case 0:
            case 1:
                if (subState == 1) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                setAnim(36);
                if (timer <= 0) {
                    // A negative timer normally ends the wait, but for kind 10027014 it stays
                    // idle; a timer of exactly zero turns it round for every kind.
                    if (timer != 0 && kind == 10027014) {
                        return;
                    }
                    if (subState == 1) {
                        flags &= ~1;
                        params[6] = 2;
                    } else {
                        flags |= 1;
                        params[6] = 3;
                    }
                    subState = 6;
                    setAnim(62);
                    return;
                }
                break;
            case 2:
                if (posX >= params[15]) {
                    subState = 0;
                    timer = params[17];
                    return;
                }
                flags |= 4;
                setAnim(params[20]);
                return;
            case 3:
                if (posX <= params[14]) {
                    subState = 1;
                    timer = params[16];
                    return;
                }
                flags |= 4;
                setAnim(params[20]);
                break;
            case 4:
                setAnim(params[19]);
                // If the Y saved in params[18] no longer matches, the patrol bounds collapse to the
                // current X and the wait timers become -1, so the actor turns round on the spot.
                if (params[18] != posY) {
                    params[14] = posX;
                    params[15] = posX;
                    params[16] = -1;
                    params[17] = -1;
                }
                if (towardsRight) {
                    if (posX < params[15]) {
                        subState = 2;
                        return;
                    }
                    subState = 0;
                    timer = params[17];
                    return;
                }
                if (posX > params[14]) {
                    subState = 3;
                    return;
                }
                subState = 1;
                timer = params[16];
                return;
            case 6:
                flags |= 4;
                setAnim(params[21]);
                if (isLastFrame()) {
                    subState = params[6];
                    return;
                }
                break;
            default:
                break;
        }
    }


    private void updateGuardApproach() {
        // params[29] is the chase range, reset to 73728 units (18 tiles) on every tick; within
        // 24576 units (6 tiles) the chase turns into an attack in state 6.
        params[29] = 73728;
        switch (subState) {
            case 0:
                setAnim(5);
                faceTowards(player);
                if (timer <= 0) {
                    if (isNear(player, params[29])) {
                        subState = 1;
                        return;
                    }
                    state = 4;
                    subState = 4;
                    return;
                }
                break;
            case 1:
                if (isNear(player, 24576)) {
                    state = 6;
                    subState = 0;
                    timer = 1;
                    return;
                }
                if (!isNear(player, params[29])) {
                    state = 4;
                    subState = 4;
                    return;
                }
                if (isPathClear(3, 2, true)) {
                    flags |= 4;
                    setAnim(6);
                    return;
                }
                state = 4;
                subState = 4;
                break;
            default:
                break;
        }
    }


    private int getPushMode() {
        if (skipPushMode) {
            skipPushMode = false;
            return 0;
        }
        // Interaction applies only while the player has no attached actor and has health
        // left; result 1 or 2 depends on the animations of both actors, and 0 means none. The skip
        // flag is cleared here, so it suppresses exactly one call.
        if (player.target == null && player.health > 0) {
            int playerAnim;
            if ((playerAnim = player.animId) != 21 && playerAnim != 22 && playerAnim != 23) {
                if (this.animId != 6 && this.animId != 4 && playerAnim != 14 && playerAnim != 15 && playerAnim != 16
                        && playerAnim != 32 && playerAnim != 33 && playerAnim != 34 && playerAnim != 9 && playerAnim != 10
                        && playerAnim != 11 && playerAnim != 97 && playerAnim != 47 && playerAnim != 48
                        && playerAnim != 17 && playerAnim != 49 && playerAnim != 85) {
                    return 1;
                }
                return 2;
            }
            return 0;
        }
        return 0;
    }


    private void checkAmbush() {
        if (distanceToPlayer() < params[32] && canSee(player) && isPathClear(2, 1, false)) {
            state = 6;
            subState = 2;
        }
    }


    private boolean isPathClear(int steps, int height, boolean backwards) {
        int tileX = posX >> 12;
        int step = -1;
        if ((flags & 1) == 0) {
            step = 1;
        }
        // The scan walks steps tiles in front of the actor (or behind it when backwards is set),
        // needing solid floor one row below the feet and no wall up to height rows above; then the
        // landing span of ±params[10] units around the target must be floor too.
        int footY = (posY >> 12) + 1;
        if (backwards) {
            step = -step;
        }
        for (int s = 0; s < steps; s++) {
            tileX += step;
            if (!isGroundTile(tileX, footY)) {
                return false;
            }
            for (int h = 1; h <= height; h++) {
                if (isBlockingTile(tileX, footY - h)) {
                    return false;
                }
            }
        }
        int distance = steps << 12;
        int targetX = posX + (step == 1 ? distance : -distance);
        int fromTile = targetX - params[10] >> 12;
        int toTile = targetX + params[10] >> 12;
        for (int t = fromTile; t <= toTile; t++) {
            if (!isGroundTile(t, footY)) {
                return false;
            }
        }
        return true;
    }


    private void performAttack(int anim, int hitFrame, int hitParam, int hitTime) {
        int playerAnim = player.animId;
        // Only the three enemies held in the primary, secondary and tertiary slots may attack; any
        // other enemy, or a player with an attached actor, animation 0 or state 14, sends it back
        // to subState 1.
        if (player.target == null && (this == foeBehind || this == foeAhead || this == belowNeighbor) && playerAnim != 0
                && player.state != 14) {
            if (playerAnim == 19) {
                subState = 2;
                return;
            }
            setAnim(anim);
            // A hit lands only on the attack frame's first tick with the hit boxes overlapping,
            // and no more than once every 40 ticks across all enemies, because nextHitTick is
            // shared.
            if (animCell == hitFrame && cellTick == 0 && rectsOverlap(player.bounds, bounds) && nextHitTick < tickCount) {
                player.takeHit(hitParam, hitTime);
                nextHitTick = tickCount + 40;
            }
            if (isLastFrame()) {
                subState = 0;
                timer = 7;
                cooldown = 6;
                if (anim == 17) {
                    subState = 7;
                }
            }
            return;
        }
        subState = 1;
    }

    private void updateGuard()
    {
        // Clears the top two flag bits, which case 8 sets again through 0x40000004, unless bit
        // 0x4000 is set or the actor has died.
        if((flags & 0x4000) == 0 && health > 0)
            flags &= 0x3fffffff;
        if(updateCommonState())
            return;
        if(health > 0)
            if(player.animId == 19)
            {
                // params[35] latches the reaction so it fires only once for each time the player's
                // animId is 19; it resets when the player leaves that animation.
                if(params[35] == 0 && isPathClear(2, 1, false))
                {
                    faceTowards(player);
                    state = 6;
                    params[35] = 1;
                    subState = 2;
                } else
                {
                    timer = 7;
                }
            } else
            {
                params[35] = 0;
            }
        switch(state)
        {
        case 7:
            setAnim(7);
            if(timer <= 0)
                if(health > 0)
                {
                    // params[30] holds a range of 0x9000, nine quarter tiles, here and params[29]
                    // does in case 4; updateGuardFight raises params[29] to 0x12000, twice that.
                    params[30] = 0x9000;
                    resetTo(8, 4, 4);
                } else
                {
                    params[12] = 2;
                    state = 3;
                    timer = 100;
                }
            break;

        case 4:
            params[29] = 0x9000;
            if(isNear(player, params[29]))
            {
                state = 5;
                subState = 0;
                timer = 1;
            } else
            {
                updatePatrol((flags & 1) != 0);
                pushAgainstPlayer(getPushMode());
            }
            break;

        case 5:
            updateGuardApproach();
            break;

        case 11:
            health = 0;
            setAnim(30);
            if(isLastFrame() && !tryGuardTeeter())
            {
                flags ^= 1;
                state = 3;
                timer = 100;
            }
            break;

        case 8:
            flags |= 0x40000004;
            setAnim(params[33]);
            if(isLastFrame() && !checkPitFall())
                if(health <= 0)
                {
                    state = 3;
                    timer = 100;
                } else
                {
                    timer = 7;
                    state = 7;
                }
            break;

        case 12:
            flags |= 4;
            setAnim(params[34]);
            if(isLastFrame())
                if(health <= 0)
                {
                    if(!checkPitFall() && !tryGuardTeeter())
                    {
                        params[12] = 2;
                        timer = 100;
                        state = 3;
                    }
                } else
                {
                    state = 6;
                    subState = 0;
                    timer = 2;
                }
            break;

        default:
            pushAgainstPlayer(getPushMode());
            if(tryGuardTeeter())
                break;
            if(checkPitFall())
                break;
            if(state == 6)
                updateGuardFight();
            break;
        }
    }


    private void pickAction()
    {
        faceTowards(player);
        int i = randomPercent();
        int j = subState;
        subState = 0;
        // The distance bands get wider outward: 16384 (4 tiles), 24576 (6 tiles), then params[29];
        // past all of them the actor goes back to running in state 4.
        if(isNear(player, 16384))
        {
            if(cooldown <= 0)
                if(i < params[38])
                    subState = 5;
                else
                if(i < params[38] + params[39] && isPathClear(2, 1, false))
                    subState = 2;
        } else
        if(isNear(player, 24576))
        {
            if(i < params[36])
                subState = 3;
            else
            if(i < params[36] + params[37] && cooldown <= 0)
                subState = 4;
        } else
        if(isNear(player, params[29]))
        {
            if(i < params[36] + params[37])
                subState = 3;
        } else
        {
            state = 4;
            subState = 4;
            return;
        }
        // Picking the same action again resets timer to 1 so it restarts at once instead of
        // waiting out the old delay.
        if(j == subState)
            timer = 1;
    }


    private void updateGuardFight()
    {
        params[29] = 0x12000;
        switch(subState)
        {
        case 0:
            if(timer > 0)
            {
                setAnim(22);
                return;
            }
            pickAction();
            return;

        case 1:
            subState = 0;
            timer = 7;
            break;

        case 2:
            flags |= 4;
            setAnim(21);
            if(isLastFrame())
            {
                subState = 0;
                timer = 7;
                snapToFloor();
                return;
            }
            break;

        case 3:
            if(isPathClear(1, 1, true))
            {
                flags |= 4;
                setAnim(6);
                pickAction();
                return;
            }
            subState = 0;
            timer = 7;
            setAnim(22);
            return;

        case 4:
            performAttack(17, 6, 20, 7);
            return;

        case 5:
            performAttack(18, 4, 15, 6);
            return;

        case 6:
            setAnim(11);
            if(animCell == 2)
                player.takeHit(20, -1);
            if(animCell >= 6)
            {
                subState = 0;
                timer = 7;
                return;
            }
            break;

        case 7:
            setAnim(22);
            if(isLastFrame())
            {
                subState = 0;
                timer = 1;
                return;
            }
            break;

        case 8:
            setAnim(31);
            if(isLastFrame())
            {
                subState = 4;
                return;
            }
            break;
        }
    }


    private void handleGuardHit(int i)
    {
        switch(i)
        {
        case 1:
        case 2:
            beginHold(2, 100);
            break;

        case 9:
        case 10:
            state = 12;
            params[34] = 18 + i;
            if(player.params[20] == 2)
            {
                player.params[14] = 0;
                player.params[20] = 0;
                health = 0;
            }
            break;
        }
        if(health <= 0 && state == 0)
            beginHold(animId, 100);
    }


    private void updateGuardSpawner()
    {
        if(state == 1 && (target == null || target.state == 3))
        {
            // A new projectile is made only when none is live or the previous one reached state 3;
            // the spawner is removed when its health reaches 0.
            target = new GameCanvas(10027014, 2, posX, posY, params);
            target.flags |= 0x40000000 | 0x4000;
            health--;
            if(health == 0)
                removeActor(this);
        }
    }


    private boolean tryGuardTeeter()
    {
        boolean flag = false;
        int i = (posX + 2048) >> 12;
        int j = posY >> 12;
        int k = 0;
        if(getTileNibble(i, j + 1) == 3)
        {
            k++;
            flag = true;
        }
        if(getTileNibble(i - 1, j + 1) == 3)
        {
            k--;
            flag = true;
        }
        if(flag)
        {
            // Puts x on the tile boundary toward the side where the type 3 tile was found; when
            // both sides match, k is 0 and x stays on tile i.
            posX = (i + k) * 4096;
            state = 8;
            params[33] = 33;
            return true;
        }
        return false;
    }


    private void updateZoneContact()
    {
        GameCanvas gamecanvas = target;
        subState = 0;
        if(gamecanvas.health > 0 && (gamecanvas.target == null || gamecanvas.target.kind == 25 || gamecanvas.target.kind == 0x10020))
        {
            gamecanvas.computeBounds();
            // scratchRect is static and shared, so it must be filled from the target right before
            // each overlap test here.
            gamecanvas.copyBounds(scratchRect);
            if(kind == 0x60000b && params[4] == 600)
            {
                scratchRect[0] = gamecanvas.posX - 6144;
                scratchRect[2] = gamecanvas.posX + 6144;
            } else
            if(state == 0)
                insetRect(8);
            if(rectsOverlap(scratchRect, bounds))
            {
                if(state == 0)
                {
                    if(params[2] == 1 && kind != 0x60000c)
                        flags = -1;
                    else
                    if(kind == 0x60000c)
                        removeActor(this);
                    subState = 1;
                }
                state = 1;
            } else
            {
                if(state == 1)
                    subState = 2;
                state = 0;
            }
        } else
        {
            state = 0;
        }
    }


    private void updateEventZone()
    {
        if(health < 0)
            return;
        updateZoneContact();
        if(subState == 1)
        {
            if(health == 0)
            {
                if(params[4] != 0)
                    delayedEvent = params[4] << 16 | params[5] << 8 | ((loadedLevel != 3 || params[4] != 251 || params[5] != 4) ? 1 : 10);
            } else
            {
                if(health > 0)
                    health--;
                state = 0;
            }
        }
    }


    private void updateMessageZone()
    {
        if(!downPressed && params[4] < 0)
            return;
        updateZoneContact();
        if(subState == 1)
        {
            if(params[4] >= 0)
            {
                setMessageBox(params[4]);
                if(loadedLevel == 1 && params[4] == 1)
                    aimAllowed = false;
                timer = 50;
            }
        } else
        if(subState == 2 || timer == 0)
        {
            if(params[4] >= 0)
                setMessageBox(-1);
            if(params[2] == 2)
                removeActor(this);
        }
    }


    private void updateCheckpointZone()
    {
        if(player.state == 1)
            return;
        updateZoneContact();
        if(subState == 1)
        {
            boolean flag = false;
            if(params[6] == 0)
                flag = (player.flags & 1) != 0;
            else
            if(params[6] == 1)
                flag = true;
            setCheckpoint(params[4], params[5], flag, params[7]);
        }
    }


    private void updateLift()
    {
        if(levelPhase != 4)
            return;
        if(rectsOverlap(player.bounds, bounds))
        {
            if(state == 0 && params[4] >= 0 && (delayedEvent >> 8) != 0xfb04)
                setMessageBox(params[4]);
            if(player.isAheadOf(this))
                liftZone = this;
            state = 1;
        } else
        {
            if(state == 1)
            {
                if(params[4] >= 0)
                    setMessageBox(-1);
                liftZone = null;
            }
            state = 0;
        }
    }


    private void updateDropSpawner()
    {
        if(state == 2)
        {
            if(timer < 0)
            {
                removeActor(target);
                state = 0;
                target = null;
                if(player.health > 0)
                    applyEvent(params[8], params[9]);
            }
        } else
        if(state == 1 && pointInRect(player.posX, player.posY, computeBounds()) && timer <= 0)
        {
            int x1;
            if(params[4] == 0)
            {
                // repeating pattern of six drops; drops 0, 1 and 3 use params[6]
                if(dropIndex >= 6)
                    dropIndex = 0;
                // The mask 0xb has bits 0, 1 and 3 set, so across dropIndex 0..5 drops 0, 1 and 3
                // take params[6] and drops 2, 4 and 5 take params[5].
                if(((1 << dropIndex) & 0xb) == 0)
                    x1 = params[5] << 8;
                else
                    x1 = params[6] << 8;
                dropIndex++;
            } else
            {
                // Gives a random offset of about -4096..+4096 around the player, one tile either
                // way, in the same scale as params[5] << 8 above.
                x1 = player.posX + (randomPercent() * 8192) / 100 - 4096;
            }
            int ai[] = {
                0, 0
            };
            target = new GameCanvas(9, 5, x1, 0, ai);
            target.timer = 15;
            if(params[4] == 1)
            {
                health--;
                // A params[4] == 1 spawner stops dropping once health falls to 1 and waits 40
                // ticks in state 2 before applying its event.
                if(health == 1)
                {
                    state = 2;
                    timer = 40;
                    return;
                }
            }
            // The next drop waits params[2] ticks plus a random share of params[3]; with params[2]
            // = 20, params[3] = 30 and a roll of 50 that is 20 + 15 = 35.
            timer = params[2] + (randomPercent() * params[3]) / 100;
        }
    }


    private void updateDrop()
    {
        switch(state)
        {
        case 0:
            flags |= 0x80000000;
            if(timer == 0)
            {
                posY = -viewY;
                params[1] = 0;
                state = 1;
            }
            break;

        case 1:
            setAnim(0);
            int i = params[1];
            int j;
            // Fall speed grows by 512 per tick and is capped at 3072, three quarters of a tile, so
            // one step never skips more than one tile row.
            if((j = i + 512) > 3072)
                j = 3072;
            params[1] = j;
            posY += j;
            int k = (posX + 2048) >> 12;
            int j1 = posY >> 12;
            if(isFloorTile(k - 1, j1 + 1) && isFloorTile(k, j1 + 1))
            {
                posY = j1 * 4096;
                state = 2;
            }
            copyBounds(scratchRect);
            insetRect(8);
            if(player.state != 1 && rectsOverlap(scratchRect, player.bounds) && params[0] == 0)
                if(player.health > 0)
                {
                    params[0] = 1;
                    player.takeHit(15, 13);
                }
            break;

        case 2:
            setAnim(1);
            if(isLastFrame())
                state = 3;
            break;

        case 3:
            setAnim(2);
            if(timer <= 0)
                removeActor(this);
            return;
        }
        // 36608 is just under nine tiles (9 * 4096 = 36864) below the camera top; a diver past
        // that point is retired through state 3.
        if(posY > -viewY + 36608)
        {
            timer = 1;
            state = 3;
        }
    }


    private void updateParticle()
    {
        if(params != null)
        {
            posX += params[0];
            posY += params[1];
        }
        if(oneShot && isLastFrame())
            state = 1;
        switch(state)
        {
        case 0:
            flags &= 0xff7fffff;
            if(health < 0)
            {
                state = 1;
                return;
            } else
            {
                state = 2;
                timer = health;
                return;
            }

        case 1:
            removeActor(this);
            state = 3;
            return;

        case 2:
            flags |= 0x800000;
            if(timer < 0)
                state = 0;
            break;
        }
    }


    private void updateFallToFloor()
    {
        applyGravity();
        if(checkSafeFloor())
        {
            if(state != 10)
            {
                state = 4;
                subState = 0;
            }
            if(this == player)
                bossBody.state = 4;
        }
    }


    private boolean isDropAhead(int i)
    {
        if(!isGroundTile((posX + ((flags & 1) != 0 ? -i : i)) >> 12, (posY >> 12) + 1))
            return true;
        return false;
    }


    private boolean handleBlocked()
    {
        if(stopAtWall(3))
        {
            setAnim(this == bossBody ? 110 : 3);
            state = 4;
            subState = 0;
            return true;
        }
        if(getTileNibble((posX >> 12) + ((flags & 1) != 0 ? -1 : 1), (posY >> 12) + 1) == 7)
        {
            // Centres x within its tile: the low 12 bits are cleared, then half a tile is added.
            posX = (posX & 0xfffff000) + 2048;
            resetTo(119, 4, 0);
            return true;
        }
        if(this == bossBody && (flags & 0x100000) == 0 && target != null && target.kind == 0x10020)
        {
            state = 4;
            subState = 0;
            return true;
        }
        return checkPitFall();
    }


    private boolean checkLooseFloor()
    {
        // The landing check runs only when the low 12 bits place y in the band 0xf00..0xfff of the
        // tile, the last sixteenth before the next row.
        if((posY & 0xf00) != 3840)
            return false;
        int i = (posX - params[10]) >> 12;
        int j = (posX + params[10]) >> 12;
        int k = posY >> 12;
        for(int l = i; l <= j; l++)
            if(getTileNibble(l, k + 1) == 3)
            {
                posX = l * 4096 + 2048;
                // 4608 is one tile plus an eighth, so the actor is set just below the top of the
                // row under it.
                posY = k * 4096 + 4608;
                takeHit(1000, 7);
                return true;
            }

        return false;
    }


    private void startJumpOrClimb()
    {
        int i = params[10] + 2048;
        int j = (posX + ((flags & 1) != 0 ? -i : i)) >> 12;
        int k = posY >> 12;
        if(!tryClimbLedge(true))
            if(hasSolidAt(j, k))
            {
                setAnim(bossBody != this ? 3 : 110);
                state = 4;
                subState = 0;
                return;
            } else
            {
                state = 7;
                subState = 0;
                updateLeap();
            }
        flags &= 0xffefffff;
    }


    private boolean tryClimbLedge(boolean allowTwoRows)
    {
        int i = params[10];
        int j = (posX + ((flags & 1) != 0 ? -i : i)) >> 12;
        int k = j + ((flags & 1) != 0 ? -1 : 1);
        int i1 = posY - 7680 >> 12;
        int j1 = -1;
        if(isSafeLanding(k, j, i1, i1 - 1))
            j1 = 0;
        else
        if(isSafeLanding(k, j, i1 - 1, i1 - 2))
            j1 = 1;
        if(j1 >= 0)
        {
            // k1 is the row of the ledge top: one row above y - 7680 when j1 == 0, two rows when
            // j1 == 1.
            int k1 = i1 - j1;
            // 0: nothing on the ledge, 1: an actor stands there, 2: a 0x10020 actor right at the edge
            int blocker = 0;
            // Probe point is one and seven eighths tiles ahead when facing right, or seven eighths
            // of a tile behind the tile start when facing left (flag bit 0 set).
            int i2 = ((flags & 1) != 0 ? -3584 : 7680) + j * 4096;
            for(GameCanvas gamecanvas = lists[0]; gamecanvas != null; gamecanvas = gamecanvas.listNext[0])
                if((gamecanvas.flags & 0x800000) == 0 && gamecanvas.health > 0)
                {
                    int j2;
                    if(gamecanvas.kind == 0xd0004)
                        j2 = 4096;
                    else
                    if(gamecanvas.kind == 0x10020)
                        j2 = 8192;
                    else
                        continue;
                    int k2 = gamecanvas.posY >> 12;
                    // Only actors on the row just above the ledge top and within their own reach,
                    // one tile for 0xd0004 and two for 0x10020, count as blockers; the scan stops
                    // at the first one found.
                    if(Math.abs(i2 - gamecanvas.posX) >= j2 || k1 - 1 != k2)
                        continue;
                    blocker = 1;
                    if(gamecanvas.kind == 0x10020 && Math.abs(i2 - gamecanvas.posX) < 4096)
                        blocker = 2;
                    break;
                }

            if(blocker == 0)
            {
                if(j1 == 0)
                {
                    posY = k1 * 4096 + 9984;
                    subState = 1;
                } else
                if(allowTwoRows)
                {
                    posY = k1 * 4096 + 12032;
                    subState = 0;
                } else
                {
                    // A two-row climb without the flag is refused, so the caller goes on as if no
                    // ledge were found.
                    return false;
                }
                state = 8;
                posX = j * 4096 + 2048;
                updateClimbUp();
            } else
            if(!allowTwoRows && blocker == 1)
            {
                posX = (j + ((flags & 1) == 0 ? 1 : 0)) * 4096;
                posY = k1 * 4096 + 5888;
                state = 9;
                updateLedgeHang();
            }
            return true;
        }
        return false;
    }


    private void updateLeap()
    {
        setAnim(25 + subState);
        if(subState == 3)
        {
            // While in subState 3 the actor drifts sideways and falls along the curve kept in
            // params[3] and params[4], which case 2 seeds with y, -128 and plus or minus 2048.
            posX += clampParam(4, 0, (flags & 1) == 0 ? -64 : 64);
            posY += clampParam(3, 2048, 128);
        }
        if(subState != 4 && tryClimbLedge(false))
        {
            flags &= 0xfdffffff;
            target = null;
            return;
        }
        if(stopAtWall(2))
        {
            target = null;
            if(subState != 4 && tryClimbLedge(false))
            {
                flags &= 0xfdffffff;
            } else
            if(!checkPitFall())
            {
                params[2] = posY;
                handleImpact();
            }
            return;
        }
        if(isLastFrame())
        {
            switch(subState)
            {
            case 0:
                break;

            case 1:
                break;

            case 2:
                params[2] = posY;
                params[3] = -128;
                params[4] = (flags & 1) == 0 ? 2048 : -2048;
                break;

            case 3:
                int i = (flags & 1) == 0 ? 2048 : -2048;
                int j = ((posY + 2048) >> 12) + 1;
                if(isFloorAt(posX + i, j))
                {
                    handleImpact();
                    return;
                }
                // A sideways speed below 1280 drops the actor into plain falling; faster ones stay
                // in subState 3 and check again on the next last frame.
                if(Math.abs(params[4]) < 1280)
                {
                    params[4] = 0;
                    state = 1;
                    updateFalling();
                    return;
                } else
                {
                    return;
                }

            case 4:
                if(checkLooseFloor())
                    return;
                state = 4;
                subState = 0;
                return;

            default:
                return;
            }
            // Only subStates 0 to 2 reach here, so the animation steps on to 1, 2 and then 3.
            subState++;
        }
    }


    private boolean isSpotTaken(int i, int j, int k)
    {
        for(GameCanvas gamecanvas = lists[0]; gamecanvas != null; gamecanvas = gamecanvas.listNext[0])
            if(gamecanvas.kind == 0x10020)
            {
                int l = gamecanvas.posX >> 12;
                int i1 = gamecanvas.posY >> 12;
                // A 0x10020 actor counts when its column matches either column given, and its row
                // is k, or k - 1 for the boss body only.
                if(i != l && j != l)
                    continue;
                if(k == i1)
                    return true;
                if(this == bossBody && k == i1 - 1)
                    return true;
            }

        return false;
    }


    private boolean tryTurnAround()
    {
        if((flags & 0x100000) != 0)
            return false;
        int i = posX >> 12;
        int j = posY >> 12;
        if(isCornerFree(i, i - 1, j + 1, j) && !isSpotTaken(i - 1, i - 2, j + 3))
        {
            // 3840 and 256 place the actor at the far edge of tile i on the side it turns toward,
            // with facing set to match.
            posX = i * 4096 + 3840;
            flags &= 0xfffffffe;
            return true;
        }
        if(isCornerFree(i, i + 1, j + 1, j) && !isSpotTaken(i + 1, i + 2, j + 3))
        {
            posX = i * 4096 + 256;
            flags |= 1;
            return true;
        } else
        {
            return false;
        }
    }


    private void updateClimbUp()
    {
        if(subState == 0)
        {
            setAnim(58);
            if(isLastFrame())
                subState = 1;
        } else
        if(subState == 1)
        {
            setAnim(22);
            if(isLastFrame())
            {
                state = 4;
                subState = 0;
                snapToFloor();
            }
        }
    }


    private void dropFromHang()
    {
        posY += 5632;
        posX += (flags & 1) == 0 ? -768 : 768;
        if(!checkPitFall())
        {
            setAnim(this == bossBody ? 110 : 3);
            state = 4;
            subState = 0;
            settleOnFloor();
        }
    }


    private void updatePlayerB()
    {
        setBanner(-1);
        findNearestFoes();
        flags |= 0xc2000000;
        if(updateCommonState())
            return;
        switch(state)
        {
        default:
            break;

        case 4:
            updateStandingB();
            return;

        case 5:
            updateWalk();
            return;

        case 9:
            updateLedgeHang();
            return;

        case 14:
            updatePushPull();
            return;

        case 6:
            updateChainReach();
            return;

        case 10:
            updateHandOff();
            return;

        case 7:
            updateLeap();
            return;

        case 8:
            updateClimbUp();
            return;

        case 12:
            updateRunning();
            return;

        case 13:
            updateFallToFloor();
            break;
        }
    }


    private boolean tryHoldBlock()
    {
        if(target != null && target.kind == 0x10020 && (flags & 0x100000) == 0)
        {
            if(hasForwardKey(params[14] == -1))
            {
                target.state = 5;
                target.target = this;
                params[27] = 98;
                params[14] = -1;
                // The actor is put two tiles behind the target on the side it faces from; the dash
                // attack below uses 7424, just under that.
                posX = target.posX + ((flags & 1) == 0 ? -8192 : 8192);
                state = 14;
                subState = 0;
                flags &= 0xfdffffff;
                return true;
            }
            if(params[14] != -1 && hasForwardKey(true))
            {
                state = 4;
                subState = 0;
                return true;
            }
        }
        return false;
    }


    private boolean tryClimbOntoBlock()
    {
        if(target != null && target.kind == 0x10020 && (flags & 0x100000) == 0 && hasJumpKeyFor(true, flags))
        {
            if(!hasSolidAt(target.posX >> 12, (target.posY >> 12) - 1))
            {
                posX = target.posX + ((flags & 1) == 0 ? -7424 : 7424);
                resetTo(67, 4, 0);
                flags |= 0x100000;
                return true;
            }
        }
        return false;
    }

    private void updateMovement() {
        boolean crouched = (this.flags & 0x20000) != 0;
        boolean gunDrawn = (this.flags & 0x80000) != 0;

        if (this.subState != 0) {
            updateGunFire();
            return;
        }
        if ((this.flags & 0x40000) != 0) {
            return;
        }

        boolean wantFwd = hasJumpKeyFor(false, this.flags);
        boolean wantBack = hasJumpKeyFor(false, this.flags ^ 1) & !wantFwd;

        int baseAnim = 0;
        int visualOverride = 0;

        if (crouched) {
            baseAnim++;
        }

        if (gunDrawn) {
            baseAnim += 2;
            // params[22] is the aim angle in degrees, a multiple of 25 between -50 and 50; within
            // -25..25 exclusive the neutral frame is used, otherwise 74 or 84 minus the step picks
            // an angled frame.
            int aim = this.params[22];
            if (aim > -25 && aim < 25) {
                visualOverride = 0;
            } else {
                int base = crouched ? 84 : 74;
                visualOverride = base - aim / 25;
            }
        }

        // Each base animation occupies two frame slots, so the index is doubled before offsetting
        // from frame 3.
        int animIndex = baseAnim << 1;
        if (visualOverride != 0) {
            setAnim(visualOverride);
        } else {
            setAnim(3 + animIndex);
        }

        if (checkPitFall()) return;
        if (checkLooseFloor()) return;

        this.player.params[24] = -1;

        // Positions are 20.12 fixed point; >>12 gives the tile column and row, +1 the tile below
        // the feet.
        int floorTile = getTileNibble(this.posX >> 12, (this.posY >> 12) + 1);
        boolean icy = (floorTile == 7);

        if (!gunDrawn && !crouched) {

            if (tryHoldBlock()) return;

            if (tryClimbOntoBlock()) return;
        }

        if (gunDrawn) {
            boolean changed = false;
            boolean upHeld = (this.inputHeld & 1028) != 0;

            if (upHeld) {
                changed = true;
                if (this.params[22] < 50) {
                    // Raising aim from positive values (25 or 30) goes to the top, 50; from 0 it
                    // jumps 30, from negatives 25.
                    if (this.params[22] > 0) this.params[22] = 50;
                    else if (this.params[22] == 0) this.params[22] += 30;
                    else this.params[22] += 25;
                }
            }

            if ((this.inputHeld & 2304) != 0) {
                changed = true;
                if (this.params[22] > -50) {
                    this.params[22] -= 25;
                    // Integer division truncates toward zero, so lowering from 30 gives 5 then 0,
                    // and from -10 gives -35 then -25.
                    this.params[22] = this.params[22] / 25 * 25;
                }
            }

            if (changed) {
                updateAimLine(false);
                // timer set to 20 keeps the aim pose; when it runs out with collision off the
                // character drops back out of crouch below.
                this.timer = 20;
                return;
            }

            if (!collisionOn && this.timer < 0) {
                this.flags &= ~(1 << 19);
                resetTo(crouched ? 16 : 15, 4, 0);
            }
        }


        if ((this.inputHeld & 1) != 0) {

            if (gunDrawn) {
                this.flags &= ~(1 << 19);
                resetTo(crouched ? 16 : 15, 4, 0);
                return;
            }
            if (aimAllowed) {
                this.flags |= (1 << 19);
                resetTo(crouched ? 14 : 13, 4, 0);
                this.params[22] = 0;
                updateAimLine(true);
                this.params[25] = 0;
                this.timer = 20;
                return;
            }
        } else if ((this.inputPressed & 16416) != 0) {

            if (gunDrawn) {
                this.subState = 1;
                this.timer = 20;
                return;
            }
            if (aimAllowed) {
                this.flags |= (1 << 19);
                resetTo(crouched ? 14 : 13, 4, 1);
                this.params[22] = 0;
                updateAimLine(true);
                this.params[25] = 0;
                this.timer = 30;
                return;
            }
        } else if (wantFwd || wantBack) {

            this.flags &= ~(1 << 17);

            if (crouched && (this.inputPressed & 1028) != 0) {
                resetTo(12, 4, 0);
                if (gunDrawn) {
                    updateAimLine(true);
                    return;
                }
            } else {

                this.flags &= ~(1 << 19);

                if (wantBack) {
                    // Pressing backward flips the facing bit before moving, so startJumpOrClimb
                    // always runs in the facing direction.
                    this.flags ^= 1;
                }

                startJumpOrClimb();
                return;
            }
        } else {

            if ((this.inputPressed & 2304) != 0) {
                if (!crouched) {
                    this.flags |= (1 << 17);
                    // The gun only decides whether the aim line is refreshed afterwards.
                    resetTo(11, 4, 0);

                    if (gunDrawn) {
                        updateAimLine(true);
                        return;
                    }
                } else if (tryTurnAround()) {
                    this.flags &= ~((1 << 17) | (1 << 19));
                    resetTo(21, 9, 0);
                    return;
                }
            } else if (hasBackKey(true)) {
                this.flags ^= 1;
                resetTo(4 + animIndex, 4, 0);

                if (gunDrawn) {
                    updateAimLine(true);
                    return;
                }
            } else if (hasForwardKey(true)) {

                if (gunDrawn) {

                    this.flags &= ~(1 << 19);
                    resetTo(crouched ? 16 : 15, 4, 0);
                    return;
                } else if (crouched) {

                    this.flags &= ~(1 << 17);
                    resetTo(12, 4, 0);
                    return;
                } else {
                    if (icy) {

                        // Probe the tile one column ahead in the facing direction; bit 0 of flags
                        // set means facing left.
                        int frontX = (this.posX >> 12) + ((this.flags & 1) == 0 ? 1 : -1);
                        int groundVal = getTileNibble(frontX, (this.posY >> 12) + 1);

                        if (groundVal == 3) {
                             // Snap to half a tile before the front tile's edge, offset by 1 or -3
                             // half-tiles depending on facing, so the step starts from an aligned
                             // position.
                             this.posX = (frontX << 12) - (((this.flags & 1) == 0 ? 1 : -3) << 11);
                             startJumpOrClimb();
                             return;
                        } else {
                             resetTo(119, 4, 0);
                             return;
                        }
                    }
                    this.state = 5;
                    this.subState = 0;
                }
            }
        }
    }


    private void updateWalk() {
        setAnim(19);

        int frontX = (this.posX >> 12) + ((this.flags & 1) == 0 ? 1 : -1);
        int groundVal = getTileNibble(frontX, (this.posY >> 12) + 1);

        if (groundVal == 3) {

            this.posX = (frontX << 12) - (((this.flags & 1) == 0 ? 1 : -3) << 11);
            startJumpOrClimb();
        }

        if (handleBlocked()) return;
        if (checkLooseFloor()) return;

        if (tryHoldBlock()) return;

        if (hasJumpKeyFor(false, this.flags)) {
            startJumpOrClimb();
            return;
        }

        if (hasJumpKeyFor(false, this.flags ^ 1)) {
            this.flags ^= 1;
            startJumpOrClimb();
            return;
        }

        if (hasForwardKey(true)) {
            // 6144 is 1.5 tiles of room; the special state 6 is only entered when there is no room
            // and animCell is 2 or 3.
            if (!hasFloorAhead(6144) && this.animCell >= 2 && this.animCell <= 3) {
                this.state = 6;
                return;
            }
        } else if (isLastFrame()) {
            this.state = 4;
            this.subState = 0;
        }
    }


    private void updateStandingB() {
        if (hasForwardKey(true)) {
            if (hasFloorAhead(6144)) {
                this.state = 5;
                updateWalk();
                return;
            }
            setAnim(103);
            if (handleBlocked()) return;
            if (checkLooseFloor()) return;
            tryHoldBlock();
        } else {
            if (!handleBlocked()) {
                this.state = 4;
                this.subState = 0;
                updateMovement();
            }
        }
    }


    private void updateHandOff() {
        setAnim(47);
        setBanner(1);
        if ((this.inputHeld & 16416) != 0) {

            setBanner(6);
            this.params[26] = 1;
        }
    }


    private boolean isBossInWay(int dir) {
        if (bossBody == null) return false;

        // A boss already carrying something within one tile of the target blocks any step.
        if ((bossBody.flags & (1 << 20)) != 0 && Math.abs(bossBody.posX - target.posX) < 4096) {
            return true;
        }

        // Checks the space one tile ahead of the carried object, then requires the boss within 1.5
        // tiles horizontally and half a tile vertically.
        int checkX = target.posX + ((dir & 1) == 0 ? 4096 : -4096);

        if (Math.abs(bossBody.posY - this.posY) < 2048) {
            if (Math.abs(bossBody.posX - checkX) <= 6144) {
                return true;
            }
        }
        return false;
    }


    private boolean canPushBlock() {
        if (!hasForwardKey(true)) return false;

        int frontX = (target.posX >> 12) + ((this.flags & 1) == 0 ? 1 : -1);
        int frontY = target.posY >> 12;

        if (isBlockingTile(frontX, frontY) || getTileNibble(frontX, frontY) == 5) return false;

        if (isBossInWay(this.flags)) return false;

        return true;
    }


    private boolean canPullBlock() {
        if (!hasBackKey(true)) return false;

        // Stepping backward needs the tile three columns behind free of solids and the adjacent
        // one not of type 5.
        int far = (target.posX >> 12) + ((this.flags & 1) == 0 ? -3 : 3);
        int near = (target.posX >> 12) + ((this.flags & 1) == 0 ? -1 : 1);
        int y = target.posY >> 12;

        if (hasSolidAt(far, y) || getTileNibble(near, y) == 5) return false;

        // Bitwise complement flips bit 0, checking the opposite direction; other bits of flags are
        // ignored by isBossInWay.
        if (isBossInWay(~this.flags)) return false;

        return true;
    }


    private void updatePushPull() {
        // The carried object sits exactly in the middle of a tile
        boolean aligned = (target.posX & 3840) == 2048;

        if (aligned) {
            // Release and landing checks only run at tile centres so the carried object is never
            // dropped between tiles.
            if (target.shouldRelease() || target.checkPitFall()) {
                target.target = null;
                this.target = null;
                this.state = 4;
                this.subState = 0;
                return;
            }

            if (checkLooseFloor() || checkPitFall()) {

                target.state = 4;
                target.target = null;

                this.target = null;

                return;
            }
        }

        switch (this.subState) {
            case 0:
                setAnim(this.params[27]);

                if (hasJumpKeyFor(true, this.flags) && !hasSolidAt(target.posX >> 12, (target.posY >> 12) - 1)) {

                    this.params[14] = -1;
                    target.state = 4;
                    target.target = null;
                    this.flags |= (1 << 20);
                    resetTo(67, 4, 0);
                    return;
                }

                if (canPushBlock()) {

                    this.subState = 1;
                    this.params[27] = 98;
                    return;
                }

                if (canPullBlock()) {

                    // params[27] remembers the last push direction; reversing straight from
                    // forward plays the turn sequence instead of stepping back.
                    if (this.params[27] == 98) {
                        resetTo(100, 14, 2);
                    } else {
                        this.subState = 2;
                    }
                    this.params[27] = 101;
                    return;
                }

                if ((this.inputPressed & 16416) != 0) {
                    this.state = 4;
                    this.subState = 0;
                    this.params[14] = -1;

                    if (target != null) {
                        target.state = 4;
                        target.target = null;
                    }
                    return;
                }

                if (aligned) {
                    // params[14] counts down frames after each step; at 0 the carry ends if the
                    // object sits on its stored tile, params[5] and params[6].
                    if (this.params[14] > 0) {
                        this.params[14]--;
                        return;
                    }
                    if (this.params[14] == 0 && target != null) {
                        if ((target.posX >> 12) == target.params[5] && (target.posY >> 12) == target.params[6]) {
                            this.state = 4;
                            this.subState = 0;

                            target.state = 4;
                            target.target = null;
                            return;
                        }
                    }
                }
                break;

            case 1:
                setAnim(99);

                if (isLastFrame() && !canPushBlock()) {
                    // After a step finishes and no further step is possible, wait 5 aligned frames
                    // before checking for release.
                    this.params[14] = 5;
                    this.subState = 0;
                    return;
                }
                break;

            case 2:
                setAnim(102);
                if (isLastFrame() && !canPullBlock()) {
                    this.params[14] = 5;
                    this.subState = 0;
                }
                break;
        }
    }


    private void updateGunFire() {
        boolean crouched = (this.flags & 0x20000) != 0;

        if (this.subState == 1) {
            int aim = this.params[22];
            if (aim > -25 && aim < 25) {
                setAnim(crouched ? 18 : 17);
            } else {
                int base = crouched ? 89 : 79;
                setAnim(base - aim / 25);
            }

            // Fires only on the first frame of the first loop of the firing animation, so one
            // projectile is made per shot.
            if (this.animCell == 1 && this.cellTick == 0) {

                // Projectile copies the aim origin, direction, range and trace length computed by
                // updateAimLine; origin is scaled back up by 8 bits.
                int[] spawnConfig = {this.params[16], this.params[17], this.params[18], this.params[19], this.params[20], this.params[21], 1, 0};
                GameCanvas projectile = new GameCanvas(40, 14, this.params[16] << 8, this.params[17] << 8, spawnConfig);

                projectile.flags |= (this.flags & 1);
                this.params[25]++;
            }
        }

        if (isLastFrame()) {
            this.subState = 0;
        }
    }


    private void updateAimLine(boolean reset) {

        // View box is centred on the negated camera, padded by 256 on each side, 89*512 wide.
        int viewLeft = -viewX - 256;
        int viewTop = -viewY - 256;
        int viewRight = viewLeft + 89 * 512;
        int viewBottom = viewTop + 89 * 512;


        int aim = this.params[22];
        int angleIdx = 2 - aim / 25;
        int dirOffset = 0;


        if ((this.flags & (1 << 17)) != 0) {
            dirOffset = 10;
        }

        // Crouching shifts into the second half of aimOffsets; each entry is a pair, so the angle
        // index is doubled. Example: crouched at velocity 25 gives idx 10 + 2 = 12, offsets 13 and
        // 24.
        int idx = dirOffset + (angleIdx << 1);
        int w = aimOffsets[idx];
        int h = aimOffsets[idx + 1];

        this.params[16] = (this.posX >> 8) + ((this.flags & 1) != 0 ? -w : w);
        this.params[17] = (this.posY >> 8) - h;

        this.params[18] = sinDegrees(aim);
        this.params[19] = sinDegrees(90 - aim);

        // Base range is divided by the vertical offset h, so a lower aim origin yields a larger
        // value; the numerator is 9 or 25 in 16.16 form depending on crouch.
        this.params[21] = ((this.flags & (1 << 17)) != 0 ? 9 << 16 : 25 << 16) / h;

        if (reset) {
            this.params[23] = -12;
        }

        if (aim > 0) {
            // For upward aim the range shrinks linearly: at aim 50 it is scaled by 10/50, at
            // 25 by 35/50.
            this.params[21] = this.params[21] * (60 - aim) / 50;
        }

        // Trace the aim line in steps of 8 until it hits a wall, leaves the view or meets a target
        int maxStep = 24;
        this.params[20] = maxStep;

        // params[20] is both the loop limit and the result; each early return stores the step
        // where the trace stopped, so drawAimLine never draws past it.
        for (int i = 0; i < this.params[20]; i += 8) {
            int curX = this.params[16] + ((this.flags & 1) == 0 ? i : -i);
            int curY = this.params[17] + curveOffset(i, 16);

            if (isBlockingTile(curX >> 4, curY >> 4)) {
                this.params[20] = i;
                return;
            }

            // Trace points are in 1/256 tile-pixel units; shifting by 8 brings them to the same
            // scale as posX, the view box and actor bounds.
            int bx = curX << 8;
            int by = curY << 8;

            if (bx < viewLeft || by < viewTop || bx > viewRight || by > viewBottom) {
                this.params[20] = i;
                return;
            }


            GameCanvas actor = lists[0];
            while (actor != null) {
                // Only live actors of these three kinds stop the aim line; the list is walked
                // through listNext[0] until null.
                if (actor.health > 0 && (actor.kind == 851972 || actor.kind == 29 || actor.kind == 37)) {
                    if (pointInRect(bx, by, actor.bounds)) {
                        this.params[20] = i;
                        return;
                    }
                }
                actor = actor.listNext[0];
            }
        }
    }


    private void drawAimLine() {

        // Screen positions are scaled by 11/16; camera and trace coordinates get the same factor
        // so segments line up with the scaled map.
        int startX = 3 + ((viewX >> 8) * 11 >> 4);
        int startY = (viewY >> 8) * 11 >> 4;
        int baseY = startY + (this.params[17] * 11 >> 4);

        // params[23] is a moving head that advances 8 per frame; the visible trail spans up to 24
        // behind it, clamped to the traced length and to a minimum of 4.
        int head = this.params[23];
        if (head > this.params[20]) head = this.params[20];

        int tail = this.params[23] - 24;
        if (tail < 4) tail = 4;

        for (int i = head; i >= tail; i -= 8) {
            int xPos = startX + (this.params[16] * 11 >> 4);

            if ((this.flags & 1) != 0) {
                xPos -= i * 11 >> 4;
            } else {
                xPos += i * 11 >> 4;
            }

            int yPos = baseY + (curveOffset(i, 16) * 11 >> 4);
            int segIdx = i - this.params[23];

            // Negative offsets wrap by the head length so the colour gradient stays in range for
            // blendColor.
            if (segIdx < 0) segIdx += head;

            int color = blendColor(34816, 65280, segIdx, head);
            fillRectColor(color, xPos, yPos, 2, 2);
        }

        this.params[23] += 8;

        // Once the head has run 24 past the traced end the trail restarts at 4, making the dotted
        // line loop.
        if (this.params[23] > this.params[20] + 24) {
            this.params[23] = 4;
        }
    }


    private void updateLedgeHang() {
        setAnim(24);

        if ((this.inputHeld & 1028) != 0) {

            // Moves 7/16 of a tile backward against facing and one tile down before switching
            // state.
            this.posX += (this.flags & 1) == 0 ? -1792 : 1792;
            this.posY += 4096;
            resetTo(22, 4, 0);

        } else if ((this.inputHeld & 2304) != 0) {
            dropFromHang();
        }
    }


    private void updateChainReach() {
        setAnim(32);

        if (isLastFrame()) {
            this.state = 4;

            for (int i = 0; i < chainCount; i++) {
                GameCanvas chain = chains[i];

                if (chain.state != 0) continue;

                // Grabs the first idle chain within two tiles across and four tiles down or up.
                if (Math.abs(this.posX - chain.posX) < 8192 && Math.abs(this.posY - chain.posY) < 16384) {

                    // Chains at most three tiles below start in pose 0, deeper ones in pose 2.
                    if (this.posY - chain.posY <= 12288) {
                        chain.params[1] = 0;
                    } else {
                        chain.params[1] = 2;
                    }

                    chain.state = 1;
                    chain.target = this;
                    this.target = chain;
                    this.state = 4;
                    setAnim(34);

                    this.target.params[4] = 0;
                    this.target.params[5] = 0;

                    this.flags |= (1 << 18);
                    break;
                }
            }
        }
    }


    private void jumpOffChain() {
        this.target.state = 0;
        this.target.target = null;
        this.target = null;

        this.state = 7;
        this.subState = 1;
        this.flags &= ~(1 << 18);
        // Lift 3/4 of a tile on release so the character clears the chain.
        this.posY -= 3072;

        updateLeap();
    }


    private void updateOnChain() {
        GameCanvas chain = this.target;

        boolean hangsStraight = (chain.flags & (1 << 22)) != 0;
        boolean swings = (chain.params[6] == 1);

        // On these hit counts facing flips without input; even counts are cleared at the end of
        // the method.
        if (doubleTap == 4 || doubleTap == 6) {
            this.flags ^= 1;
        } else if ((this.inputPressed & 2) != 0) {
            this.flags |= 1;
            jumpOffChain();
        } else if ((this.inputPressed & 8) != 0) {
            this.flags &= ~1;
            jumpOffChain();
        } else if ((this.inputHeld & (8192 | 64)) != 0) {

            if (hangsStraight) {
                if ((this.inputPressed & (8192 | 64)) != 0) {
                    this.flags ^= 1;
                }
                setAnim(34);
            } else if (swings) {

                int vx = chain.params[2];
                int vy = chain.params[3];

                // Pushing against upward motion forces speed to at least -1280, then eases it by
                // 256 per frame while bending vx; at vy = -1280 vx gains 240.
                if (vy <= 0) {
                    if (vx >= 0) {
                        if (vy > -1280) {
                            vy = -1280;
                        } else {
                            vy += 256;
                        }
                        vx += (vy + 20480) / 80;
                    } else if (vy < -1280) {
                        // Otherwise speed decays by an eighth per frame.
                        vy -= vy >> 3;
                    }
                    chain.params[2] = vx;
                    chain.params[3] = vy;
                }
                setAnim((this.flags & 1) == 0 ? 30 : 118);
                this.animCell = 0;
                this.cellTick = 0;
            }
        } else if ((this.inputHeld & (4096 | 16)) != 0) {

            if (hangsStraight) {
                if ((this.inputPressed & (4096 | 16)) != 0) {
                    this.flags ^= 1;
                }
                setAnim(34);
            } else if (swings) {
                int vx = chain.params[2];
                int vy = chain.params[3];

                if (vy >= 0) {
                    if (vx <= 0) {
                        if (vy < 1280) {
                            vy = 1280;
                        } else {
                            vy -= 256;
                        }
                        vx -= (20480 - vy) / 80;
                    } else if (vy > 1280) {
                        vy -= vy >> 3;
                    }
                    chain.params[2] = vx;
                    chain.params[3] = vy;
                }
                setAnim((this.flags & 1) != 0 ? 30 : 118);
                this.animCell = 0;
                this.cellTick = 0;
            }
        } else if ((this.inputHeld & (4 | 1024)) != 0) {
            int vx = chain.params[2];
            int vy = chain.params[3];

            if (vx == 0 && vy == 0) {
                if (this.animId == 34 || (this.animId == 31 && this.animCell == 0)) {
                    if (chain.params[1] - 2 >= 0) {
                        chain.params[1] -= 2;
                        setAnim(31);
                    } else {
                        setAnim(34);
                    }
                } else if (this.animId != 31 && isLastFrame()) {
                    setAnim(34);
                }
            } else if (swings) {
                int p1 = chain.params[1];
                // Scales both speeds by p1/(p1+2); with p1 = 0 the chain stops outright.
                chain.params[3] = vy * p1 / (p1 + 2);
                chain.params[2] = vx * p1 / (p1 + 2);
            }
        } else if ((this.inputHeld & (256 | 2048)) != 0) {
            int vx = chain.params[2];
            int vy = chain.params[3];

            if (vx == 0 && vy == 0) {
                // params[1] may rise by 3 only while it stays 4 below params[0]; at the cap the
                // chain is released.
                if (chain.params[1] + 3 <= chain.params[0] - 4) {
                    chain.params[1] += 3;
                    setAnim(32);
                } else {
                    if ((this.inputPressed & (256 | 2048)) != 0 || (chain.flags & (1 << 22)) != 0) {
                        chain.state = 0;
                        chain.target = null;
                        this.state = 4;
                        this.subState = 0;
                        this.flags &= ~(1 << 18);
                        this.target = null;

                        if (!checkPitFall()) {
                            setAnim(3);
                        }
                    } else {
                        setAnim(34);
                    }
                }
            } else if (swings) {
                int p1 = chain.params[1];
                chain.params[3] = vy * p1 / (p1 + 2);
                chain.params[2] = vx * p1 / (p1 + 2);
            }
        } else if (this.animId == 34 || (!isLastFrame() && this.animCell != 0)) {

        } else {
            setAnim(34);
        }

        if ((doubleTap & 1) == 0) {
            doubleTap = 0;
        }
    }

    private final void handlePlayerBHit(int mode) {
        switch (mode) {
            case 1: {
                snapToFloor();
                beginHold(23, 8);
                setRumble(4);
                break;
            }
            case 2: {
                if (checkLooseFloor()) {
                    beginHold(23, 4);
                } else {
                    if (health <= 0) {
                        snapToFloor();
                        beginHold(23, 8);
                    } else {
                        // footRow is the tile row just under the actor; a type 3 tile there snaps
                        // x to the centre of its column (tile size 4096, centre 2048).
                        int footRow = (posY >> 12) + 1;
                        if (state == 7) {
                            // Moves half a tile forward to probe the landing, then undoes the move
                            // and lifts by 2048 so the real position changes only by the snap.
                            int step = ((flags & 1) == 0) ? 2048 : -2048;
                            posX += step;
                            stopAtWall(2);
                            snapToFloor();
                            int tile = getTileNibble(posX >> 12, footRow);
                            if (tile == 3) {
                                posX = (posX & -4096) + 2048;
                            }
                            posX -= step;
                            posY -= 2048;
                            subState = 4;
                        } else {
                            if (getTileNibble(posX >> 12, footRow) == 3) {
                                posX = (posX & -4096) + 2048;
                            }
                            resetTo(1, 4, 0);
                        }
                    }
                }
                if (this == player && params[11] >= 3) {
                    setRumble(4);
                    return;
                }
                break;
            }
            case 6: {
                if (this == bossBody) {
                    beginHold(23, 8);
                } else if (health > 0) {
                    if (target != null) {
                        params[8] = 4;
                    }
                    if (this == player) {
                        playSound(7);
                    }
                } else {
                    // Bit 262144 means attached to target; it is cleared and both links are
                    // dropped before falling so neither actor keeps a stale reference.
                    boolean attached = (flags & 262144) != 0;
                    if (attached || state == 7) {
                        if (attached) {
                            flags &= -262145;
                            target.state  = 0;
                            target.target = null;
                            target = null;
                        }
                        params[3] = 0;
                        params[4] = 0;
                        state = 1;
                        updateFalling();
                        return;
                    }
                    if (target != null) {
                        target.state = 4;
                        beginHold(23, 8);
                    } else {
                        params[10] = 2048;
                        if (checkPitFall()) {
                            return;
                        }
                        beginHold(23, 8);
                    }
                    return;
                }
                break;
            }
            case 7: {
                beginHold(23, 4);
                break;
            }
        }
    }


    private final void updateBoss() {
        // Sets the high flag bits on every frame before state handling so they cannot stay
        // cleared.
        flags |= -1040187392;
        if (updateCommonState()) return;

        switch (state) {
            case 4: {
                boolean playerBelow  = (player.posY - posY >= 4096)
                        && player.animId != 24 && player.animId != 22 && player.animId != 21 && player.animId != 0
                        && (flags & 1048576) == 0;

                boolean farX = Math.abs(posX - player.posX) > 4608;
                if (checkPitFall()) return;
                if (checkLooseFloor()) return;
                handleBlocked();
                setAnim(110);

                if (!isAheadOf(player)) {
                    flags ^= 1;
                    resetTo(117, 4, 0);
                    return;
                }
                // When the player is below and free, the actor turns back only if close, or far
                // but able to step 3840 ahead; otherwise turning is tried without that check.
                if (playerBelow && !farX || playerBelow && farX && isDropAhead(3840)) {
                    if (tryTurnAround()) {
                        resetTo(21, 9, 0);
                        timer = 58;
                        return;
                    }
                    break;
                } else if (playerBelow && tryTurnAround()) {
                    resetTo(21, 9, 0);
                    timer = 58;
                    return;
                }

                if (farX) {
                    if (target != null && target.kind == 65568 && (flags & 1048576) == 0) {
                        if (target.state == 4) {
                            flags |= 1048576;
                            posX = target.posX + (((flags & 1) == 0) ? -7424 : 7424);
                            resetTo(67, 4, 0);
                            return;
                        }
                        break;
                    }
                    if (hasObstacleAhead()) {
                        startJumpOrClimb();
                        return;
                    }
                    state = 5;
                    return;
                }
                break;
            }
            case 5: {
                if (stopAtEdge()) {
                    flags &= ~0x2000000;
                    state = 4;
                    return;
                }
                if (handleBlocked()) return;
                boolean playerLeft     = posX - player.posX >  4608;
                boolean playerRight    = player.posX - posX >  4608;
                boolean playerFarLeft  = posX - player.posX >  12800;
                boolean playerFarRight = player.posX - posX >  12800;

                if (!isAheadOf(player)) {
                    flags ^= 1;
                    timer = 8;
                    resetTo(117, 4, 0);
                    return;
                }
                if (!playerFarLeft && !playerFarRight || isDropAhead(6144)) {
                    if (!playerLeft && !playerRight) {
                        if (isLastFrame()) {
                            state    = 4;
                            subState = 0;
                            timer    = 8;
                            return;
                        }
                    } else {
                        if (isLastFrame()) {
                            setAnim(111);
                            return;
                        }
                    }
                } else {
                    setAnim(112);
                    return;
                }
                break;
            }
            case 7: {
                updateLeap();
                return;
            }
            case 8: {
                updateClimbUp();
                return;
            }
            case 9: {
                if (subState != 0) {
                    if (subState == 1 && (timer < 0 || player.params[26] == 1) && player.params[26] == 1) {
                        dropFromHang();
                        return;
                    }
                    break;
                }
                int col  = posY >> 12;
                int span = 0;
                // Counts empty rows below the actor up to mapHeight; fewer than five means the drop
                // is short enough to bounce instead.
                while (col < mapHeight) {
                    if (isFloorAt(posX, col)) break;
                    ++col;
                    ++span;
                }
                if (span < 5) {
                    dropFromHang();
                    return;
                }
                // The two x ranges, each 4096 wide, and the y range 58368..74752 are fixed map
                // areas where dropping off ends the actor when messageId is -1.
                boolean inDeathZone = ((posX >= 202752 && posX <= 206848) && posY >= 58368 && posY <= 74752)
                        || ((posX >= 125952 && posX <= 130048) && posY >= 58368 && posY <= 74752);
                setAnim(57);
                if (player.state == 4 && player.subState == 0 && (player.flags & 917504) == 0
                        && player.isAheadOf(this) && !isAheadOf(player)) {
                    int xDiff = Math.abs(player.posX - posX);
                    // The player must be within 8192 horizontally and exactly one tile minus 2048
                    // below the bottom of the drop for the hand-off to happen.
                    if (xDiff < 8192 && player.posY - posY == (span << 12) - 2048) {
                        subState          = 1;
                        player.params[26] = 0;
                        player.posX       = posX + 3840 * (((flags & 1) == 0) ? -1 : 1);
                        player.resetTo(46, 10, 0);
                        setMessageBox(-1);
                        return;
                    }
                }
                if (!inDeathZone && player.posY < posY) {
                    state    = 8;
                    subState = 1;
                    posY += 4096;
                    updateClimbUp();
                }
                if (inDeathZone && messageId == -1) {
                    setMessageBox(2);
                    return;
                }
                break;
            }
            case 10: {
                setAnim(110);
                break;
            }
            case 11: {
                updateFallToFloor();
                return;
            }
        }
    }


    /**
     * Reports an obstacle when the tile just ahead at foot level is not type 2 while the one 12800
     * ahead is, or when the column ahead is solid at body height.
     */
    private final boolean hasObstacleAhead() {
        int offset = params[10] + 1536 + 512;
        int checkCol, approachCol;
        if ((flags & 1) == 0) {
            checkCol    = (posX + offset)       >> 12;
            approachCol = (posX + 12800)        >> 12;
        } else {
            checkCol    = (posX - offset)       >> 12;
            approachCol = (posX - 12800)        >> 12;
        }
        int row = (posY >> 12) + 1;
        if (getTileNibble(checkCol, row) != 2 && getTileNibble(approachCol, row) == 2) return true;
        return hasSolidAt(checkCol, posY >> 12);
    }


    private final boolean stopAtEdge() {
        // Only shifts the actor back when flag 1048576 is clear and the tile ahead under its feet
        // is not type 2; the new x puts it just short of that column facing either way.
        if ((flags & 1048576) != 0) return false;
        int offset = params[10] + 1536;
        int col = (((flags & 1) == 0) ? (posX + offset) : (posX - offset)) >> 12;
        if (getTileNibble(col, (posY >> 12) + 1) == 2) return false;
        posX = (col << 12) + (((flags & 1) == 0) ? (-offset - 256) : (offset + 4352));
        return true;
    }


    /**
     * Once health reaches zero, a pending event in params[28] fires exactly once (it is then
     * set to -1) and the attached actor is removed.
     */
    private final void updatePatroller() {
        if (health <= 0) {
            if (params[28] > 0) {
                applyEvent(params[28], params[29]);
                params[28] = -1;
            }
            if (target != null) {
                removeActor(target);
            }
        }

        if (updateCommonState()) return;

        switch (state) {
            case 10: {
                if (isTargetInRange()) {
                    startAlert();
                } else {
                    updatePatrol((flags & 1) == 0);
                    handlePlayerContact();
                }
                break;
            }
            case 11: {
                updateAlert();
                break;
            }
            case 12: {
                updateShooting();
                break;
            }
        }
    }


    private final void handlePlayerContact() {
        int mode = 0;
        if (state != 13 && player.state != 8 && player.health > 0) {
            mode = (player.animId == 21 || player.animId == 24) ? 2 : 1;
        }
        pushAgainstPlayer(mode);
    }


    private final boolean isTargetInRange() {
        if ((flags & 4096) == 0) return false;
        if (rumbleTimer == 1) {
            faceTowards(player);
        }
        // player.posY is shifted by 8192 only for the distance test while the player is in state
        // 9, then restored, so the real position never changes.
        int saveY = player.posY;
        player.posY = (player.state == 9) ? saveY + 8192 : saveY;
        boolean result = isNear(player, 24576) || isNear(bossBody, 24576);
        player.posY = saveY;
        return result;
    }


    private final void startAlert() {
        removeActor(target);
        setAnim(3);
        target = spawnEffect(64, this);
        timer  = 2;
        state  = 11;
        subState = 0;
    }


    private final void startLoseSight() {
        removeActor(target);
        target   = spawnEffect(60, this);
        timer    = 2;
        state    = 11;
        subState = 1;
    }


    private final void updateAlert() {
        setAnim(3);
        if (subState == 1) {
            if (isTargetInRange()) {
                startAlert();
            }
        } else if (subState == 0 && !isTargetInRange()) {
            startLoseSight();
        }

        // When the timer runs out, subState 0 moves on to passing and subState 1 falls back to
        // following; either way the effect actor is released.
        if (timer < 0) {
            if (subState == 0) {
                state    = 12;
                subState = 0;
                timer    = 1;
            } else {
                state    = 10;
                subState = 4;
            }
            removeActor(target);
            target = null;
        }
        handlePlayerContact();
    }


    private final void updateShooting() {
        switch (subState) {
            case 0: {
                setAnim(108);
                if (!isTargetInRange()) {
                    state    = 10;
                    subState = 4;
                }
                if (timer <= 0) {
                    subState = 1;
                }
                break;
            }
            case 1: {
                setAnim(37);
                // The projectile spawns only on animCell 6 with cellTick 0, so it is created
                // once per attack cycle.
                if (animCell == 6 && cellTick == 0) {
                    int fxX = (posX >> 8) + (((flags & 1) != 0) ? -24 : 24);
                    int fxY = (posY >> 8) - 23;
                    // 1638400 / 23 = 71234, which is 6400 in 8.8 fixed point spread over 23.
                    int fxSpeed = 1638400 / 23;
                    int[] fxParams = { fxX, fxY, 256, 0, 112, fxSpeed, 0, 0 };
                    GameCanvas fx = new GameCanvas(40, 15, fxX << 8, fxY << 8, fxParams);
                    fx.flags |= flags & 1;
                    fx.setAnim(38);
                }
                if (isLastFrame()) {
                    state    = 12;
                    subState = 0;
                    timer    = 20;
                }
                break;
            }
        }
        handlePlayerContact();
    }


    private final void handlePatrolHit(int cause) {
        if (cause == 2 || cause == 1) {
            beginHold(1, 100);
        } else {
            health = 0;
            beginHold(23, 100);
            playSound(8);
        }
    }


    private final void advanceAlongLine(int delta) {
        params[7] += delta;
        int sx   = params[7];
        if ((flags & 1) == 0) sx = -sx;
        // Precedence makes this (params[0] + sx) << 8, so params[0], params[1] and params[7] are
        // stored in whole pixels and positions in 1/256 pixel.
        posX = params[0] + sx << 8;
        // params[2] must be non-zero; y moves by the slope params[3]/params[2] times the distance
        // travelled.
        int sy   = params[7] * params[3] / params[2];
        posY = params[1] + sy << 8;
    }


    /**
     * Parabolic path in 8.8 fixed point: params[sign+2] and params[sign+5] shape the squared term
     * and params[sign+3]/params[sign+2] the linear one, so params[2] and params[5] must never be
     * zero.
     */
    private final int curveOffset(int raw, int sign) {
        int shifted = raw << 8;
        int scaled = shifted * params[sign + 2] >> 8;
        return scaled * scaled / params[sign + 5] - shifted * params[sign + 3] / params[sign + 2] >> 8;
    }


    private final void advanceAlongCurve(int delta) {
        params[7] += delta;
        int sx = ((flags & 1) == 0) ? params[7] : -params[7];
        posX = params[0] + sx << 8;
        int sy = curveOffset(params[7], 0);
        posY = params[1] + sy << 8;
    }


    /**
     * Needs a target with health above zero whose box overlaps this one; on a hit this actor
     * is always removed, and a negative action skips triggering any reaction on the target.
     */
    private final boolean tryCollideWith(GameCanvas other, int damage, int cause) {
        if (other == null || other.health <= 0) return false;
        computeBounds();
        other.copyBounds(scratchRect);
        if (!rectsOverlap(bounds, scratchRect)) return false;
        if (damage >= 0) {
            other.takeHit(damage, cause);
        }
        removeActor(this);
        if (params[6] == 1) {
            player.params[25]--;
            player.updateAimLine(true);
        }
        return true;
    }


    /**
     * Sweeps the path from (prevX, prevY) to the current position in 2 or 4 equal steps so fast
     * movers cannot pass through a thin target in one frame; posX and posY are overwritten during
     * the sweep and stay wherever a hit occurred.
     */
    private final void sweepShotHits(boolean steps2, int prevX, int prevY) {
        int curX = posX;
        int curY = posY;
        GameCanvas actor = lists[0];

        while (actor != null) {
            // Skips actors carrying flag 8388608, and those that have neither flag 1073741824 nor
            // flag 4096.
            if ((actor.flags & 8388608) != 0 || (actor.flags & 1073741824) == 0 && (actor.flags & 4096) == 0) {
                actor = actor.listNext[0];
                continue;
            }
            if (steps2) {
                if (actor.kind == 458754 || actor.kind == 327683) {
                    for (int s = 0; s <= 2; s++) {
                        posX = ((2 - s) * prevX + s * curX) / 2;
                        posY = ((2 - s) * prevY + s * curY) / 2;
                        if (tryCollideWith(actor, 50, 6)) return;
                    }
                }
            } else if (actor.kind == 851972) {
                for (int s = 0; s <= 4; s++) {
                    posX = ((4 - s) * prevX + s * curX) / 4;
                    posY = ((4 - s) * prevY + s * curY) / 4;
                    if (tryCollideWith(actor, 17, 6)) return;
                }
            }
            if ((actor.kind == 29 || actor.kind == 37 || actor.kind == 65568)
                    && tryCollideWith(actor, -1, -1)) {
                return;
            }
            actor = actor.listNext[0];
        }
    }


    /**
     * The actor is removed when it enters a blocking tile, loses flag 8192, or, once below its
     * start row params[1], meets a blocking tile directly above; a counted kind (params[6] == 1)
     * also lowers the player's params[25].
     */
    private final void updateShot() {
        if (isBlockingTile(posX >> 12, posY >> 12)
                || (flags & 8192) == 0
                || params[1] << 8 < posY && isBlockingTile(posX >> 12, (posY >> 12) - 1)) {
            removeActor(this);
            if (params[6] == 1) {
                player.params[25]--;
                player.updateAimLine(true);
            }
            return;
        }

        switch (params[6]) {
            case 0: {
                sweepShotHits(true, posX, posY);
                advanceAlongCurve(8);
                break;
            }
            case 1: {
                int prevX = posX;
                int prevY = posY;
                advanceAlongCurve(16);
                // A vertical change of at most 2 counts as level flight; bit 2 of flags marks
                // downward motion, and animCell 1 marks climbing or diving.
                if (Math.abs(prevY - posY) <= 2) {
                    animCell = 0;
                    flags &= -3;
                } else if (prevY < posY) {
                    animCell = 1;
                    flags |= 2;
                } else {
                    animCell = 1;
                    flags &= -3;
                }
                sweepShotHits(false, prevX, prevY);
                break;
            }
            case 3: {
                advanceAlongLine(7);
                tryCollideWith(player, 1, 16);
                break;
            }
        }
    }


    private final void updateChain() {
        int swingSpeed = params[2];
        int angle = params[3];

        if (swingSpeed != 0 || angle != 0) {
            // A pendulum step: angular speed swingSpeed is added twice into the angle, then
            // gravity removes twice the sine of (90 - angle) degrees; on the moving kind a change
            // of swing side loses an eighth of the speed as damping.
            angle += swingSpeed << 1;
            swingSpeed -= sinDegrees(90 - (angle >> 8)) << 1;
            if (params[6] == 1) {
                int prevDir = subState;
                subState = (angle > 0) ? 1 : -1;
                if (prevDir != subState) {
                    swingSpeed -= swingSpeed >> 3;
                }
            }
        }

        // While the player hangs on, player.updateOnChain reads and may change params[2] and
        // params[3], so the local copies are stored first and reloaded afterwards.
        if (state == 1) {
            params[2] = swingSpeed;
            params[3] = angle;
            player.updateOnChain();
            swingSpeed = params[2];
            angle = params[3];
        }

        switch (state) {
            case 0: {
                // A grab needs the player falling or in state 1 behind the chain, not already
                // holding (bit 262144), alive, and not last attached to this same actor, whose
                // serial is stored in params[24].
                if ((player.state == 7 || player.state == 1 && player.isAheadOf(this))
                        && player.params[24] != serial
                        && (player.flags & 262144) == 0
                        && player.health > 0) {
                    int segment = findGrabSegment();
                    if (segment >= 0) {
                        // Segment 0 is turned into 1 so the player never sits at the anchor point
                        // itself.
                        params[1] = (segment == 0) ? 1 : segment;
                        state      = 1;
                        player.target = this;
                        if ((flags & 4194304) == 0) {
                            if (params[1] == 0) params[1] = 2;
                            // The moving kind gets a push in the player's facing direction when
                            // grabbed: 512 added to the angle and 1280 to the angular speed, with
                            // the sign set by bit 0 of the player's flags.
                            if (params[6] == 1) {
                                if ((player.flags & 1) != 0) {
                                    angle -= 512;
                                    swingSpeed -= 1280;
                                } else {
                                    angle += 512;
                                    swingSpeed += 1280;
                                }
                            }
                            params[2] = swingSpeed;
                            params[3] = angle;
                        }
                        placePlayer();
                        player.flags |= 262144;
                        player.state = 4;
                        player.subState = 0;
                        player.params[24] = serial;
                        player.setAnim(34);
                    }
                }
                break;
            }
            case 1: {
                placePlayer();
                break;
            }
        }

        // The angle is clamped to plus or minus 80 degrees (20480 >> 8); hitting either limit also
        // kills the angular speed so the swing reverses from rest.
        if (angle < -20480) {
            angle = -20480;
            swingSpeed = 0;
        }
        if (angle > 20480) {
            angle = 20480;
            swingSpeed = 0;
        }
        // When both values lie within -127..127 they count as at rest and are zeroed, which stops
        // endless small swinging.
        if (Math.abs(angle) < 128 && Math.abs(swingSpeed) < 128) {
            swingSpeed = 0;
            angle = 0;
        }
        params[2] = swingSpeed;
        params[3] = angle;
    }


    // Moves the player to the end of the attached segment chain.
    private final void placePlayer() {
        // Places the player params[1] segments out along the chain angle taken from params[3] >> 8
        // in degrees; with params[1] = 2 the distance is 4468 units, and the extra 10240 drops the
        // player below the hanging point.
        int spacing = params[1] * 2234;
        int angle   = params[3] >> 8;
        int hdx = spacing * sinDegrees(90 - angle) >> 8;
        int hdy = spacing * sinDegrees(angle) >> 8;
        player.posX = posX + hdx;
        player.posY = posY + hdy + 10240;
    }


    // Returns the even segment index at which the player touches this chain, or -1.
    private final int findGrabSegment() {
        GameCanvas p = player;
        // The player must be at least one tile (4096) below the anchor and within the chain's
        // reach, params[0] segments of 2234 each, horizontally and vertically before any box test
        // runs.
        if (p.posY < posY + 4096) {
            return -1;
        }
        int reach = 2234 * params[0];
        if (p.posX > posX + reach) {
            return -1;
        }
        if (p.posX < posX - reach) {
            return -1;
        }
        if (p.posY > posY + reach + 12288) {
            return -1;
        }
        // Chains shorter than four segments can never be grabbed, which also keeps the later clamp
        // at params[0] - 4 from going negative.
        if (params[0] < 4) {
            return -1;
        }
        p.computeBounds();
        p.copyBounds(scratchRect);
        // With flag 4194304 set, the player's box is trimmed to at most 8192 above the player's
        // position, and in state 7 narrowed to 2048 wide, so only a tighter grab lands.
        if ((flags & 4194304) != 0) {
            if (scratchRect[1] < p.posY - 8192) {
                scratchRect[1] = p.posY - 8192;
            }
            if (p.state == 7) {
                scratchRect[0] = p.posX - 1024;
                scratchRect[2] = p.posX + 1024;
            }
        }
        int angle = params[3] >> 8;
        int stepX = 2234 * sinDegrees(90 - angle) >> 8;
        int stepY = 2234 * sinDegrees(angle) >> 8;
        int hit = -1;
        bounds[1] = posY;
        bounds[3] = posY + stepY;
        // Each segment is one 2234-unit step along the chain's angle; the box is widened by 1024
        // on both sides and ordered so bounds[0] stays the smaller x whichever way stepX points.
        for (int seg = 0; seg < params[1]; seg++) {
            if (stepX > 0) {
                bounds[0] = posX + seg * stepX - 1024;
                bounds[2] = posX + seg * stepX + stepX + 1024;
            } else {
                bounds[0] = posX + seg * stepX + stepX - 1024;
                bounds[2] = posX + seg * stepX + 1024;
            }
            if (rectsOverlap(scratchRect, bounds)) {
                hit = seg;
                break;
            }
            bounds[1] += stepY;
            bounds[3] += stepY;
        }
        // Segments from params[1] up to params[0] are tested against a column fixed at the end of
        // the first params[1] steps, so the lower part of the chain hangs straight down from there
        // instead of following the angle.
        if (hit == -1) {
            int endX = stepX * params[1];
            if (stepX > 0) {
                bounds[0] = posX + endX - 1024;
                bounds[2] = posX + endX + stepX + 1024;
            } else {
                bounds[0] = posX + endX + stepX - 1024;
                bounds[2] = posX + endX + 1024;
            }
            for (int seg = params[1]; seg < params[0]; seg++) {
                bounds[1] = posY + seg * stepY;
                bounds[3] = posY + seg * stepY + stepY;
                if (rectsOverlap(scratchRect, bounds)) {
                    hit = seg;
                    break;
                }
            }
        }
        // bounds was used as scratch space for segment boxes, so this actor's own box is rebuilt
        // before returning.
        computeBounds();
        if (hit == -1) {
            return -1;
        }
        // Clamps the hit so at least four segments remain below it; with params[0] = 10 a hit on
        // segment 8 becomes 6.
        if (hit > params[0] - 4) {
            hit = params[0] - 4;
        }
        // Clearing bit 0 forces an even index, so 5 becomes 4 and 3 becomes 2; 0xfffe also
        // discards any bits above 15, which the earlier clamp makes irrelevant for chains of
        // ordinary length.
        return hit & 0xfffe;
    }

  private void drawChain() {
    // Both the entity x and the camera offset are scaled from world units to pixels by * 11 >> 4
    // separately, then shifted by a 3-pixel margin.
    int screenX = 3 + ((this.posX >> 8) * 11 >> 4) + ((viewX >> 8) * 11 >> 4);
    int chainY = this.posY + viewY;
    if((this.flags & 0x400000) != 0) {
      // chain hanging straight down
      int links = this.params[0];
      for(int link = 1; link <= links; link++) {
        int screenY;
        // World y is turned into screen pixels by * 11 >> 12; once a link falls below pixel 121
        // the rest, and the end piece, would be off screen too, so drawing stops.
        if((screenY = chainY * 11 >> 12) > 121)
          return;
        if(screenY > -4468)
          drawSpriteFrame(this.spriteBank, 4, screenX, screenY, 0, 0, 0);
        // 2234 world units map to about 6 screen pixels per link (2234 * 11 >> 12 = 5).
        chainY += 2234;
      }
      drawSpriteFrame(this.spriteBank, 10, screenX, chainY * 11 >> 12, 0, 0, 0);
      return;
    }
    int screenY = chainY * 11 >> 12;
    int angle = this.params[3];
    int stepX = 24574 * sinDegrees(90 - (angle >> 8)) >> 12;
    int stepY = 24574 * sinDegrees(angle >> 8) >> 12;
    // Picks one of the angled chain cells from the swing angle. The angle is in degrees scaled by
    // 256, so 5760 is 22.5 degrees; adding 23040 (90 degrees) and 2880 (half a step) rounds to the
    // nearest 22.5-degree cell, giving cell 4 at an angle of 0.
    int cell = (angle + 23040 + 2880) / 5760;
    int angledLinks = this.params[1];
    int links = this.params[0];
    int x = screenX << 8;
    int y = screenY << 8;
    // With no horizontal step the links would stack on one spot, so only the first angled link is
    // drawn and the rest hang straight.
    if(stepX == 0) {
      angledLinks = 1;
    }
    for(int link = 1; link <= angledLinks; link++) {
      drawSpriteFrame(this.spriteBank, cell, x >> 8, y >> 8, 0, 0, 0);
      x += stepX;
      y += stepY;
    }
    int endX = x >> 8;
    int endY = y >> 8;
    for(int link = angledLinks + 1; link <= links; link++) {
      drawSpriteFrame(this.spriteBank, 4, endX, endY, 0, 0, 0);
      endY += 5;
    }
  }


  private void updateBlocker() {
    if(player.posX < this.posX) {
      this.drawLayer = 0;
    } else {
      this.drawLayer = 2;
    }
    if(this.state != 2) {
      tryGrab(player, 5376);
      tryGrab(bossBody, 5376);
    }
    if(this.state == 3) {
      if(isLastFrame()) {
        this.state = this.subState;
      }
    } else {
      setAnim(this.state);
    }
  }


  private boolean tryGrab(GameCanvas o, int delta) {
    if(o == null || o.health <= 0)
      return false;
    o.computeBounds();
    int ox[] = o.bounds;
    this.computeBounds();
    this.copyBounds(scratchRect);
    if(this.kind == 65568) {
      if((o.flags & 0x100000) != 0)   // already grabbed
        return false;
      if(o.state == 1 || o.state == 7 && o.subState != 0) {
        if(pointInRect(o.posX, o.posY, scratchRect)) {
          o.state = 1;
          o.flags |= 0x100000;
          // The grabbed actor is lifted 4096 units, one tile, above this actor and linked to it
          // both ways; the grab returns false so no push is applied this frame.
          o.posY = this.posY - 4096;
          o.target = this;
          this.target = o;
          o.handleImpact();
          return false;
        }
      }
      // For kind 65568 the vertical test area starts 3840 units above the actor, just under the
      // height an actor is lifted to when grabbed (4096).
      scratchRect[1] = (this.posY - 3840) + 1;      // shift strip up 0x0F00
    }
    // x direction: check if target is to our left or right
    boolean dir = o.posX < this.posX;
    // A falling target with a horizontal velocity in params[4] is pushed in that direction instead
    // of by relative position.
    if(o.state == 7 && this.subState == 3 && o.params[4] != 0)
      dir = o.params[4] > 0;
    int offset = dir ? -delta : delta;
    // The push zone is delta wide on each side, minus 256 units of slack; the target's box is
    // reduced to a vertical line at its x.
    scratchRect[0] = (this.posX - delta) + 256;
    scratchRect[2] = (this.posX + delta) - 256;
    ox[0] = o.posX;
    ox[2] = o.posX;

    if(rectsOverlap(scratchRect, ox)) {
      o.posX = this.posX + offset;
      if(!o.checkPitFall()) {
        // A successful push that does not drop the target into a pit clears this actor's 0x2000000
        // flag.
        this.flags &= 0xfdffffff;
        // A jump is ended standing, but not its landing (subState 4), which plays 29 down the half
        // tile handlePlayerBHit(2) lifts and then stands.
        if(o.state == 7 && o.subState != 4) {
          o.state = 4;
          o.subState = 0;
          o.setAnim(3);
        }
      }
      return true;
    }
    return false;
  }


  private void pairWith(GameCanvas gameobject) {
    if(gameobject == null)
      return;
    if((gameobject.flags & 0x40000) != 0) {
      return;
    }
    int dist = Math.abs(this.posX - gameobject.posX);
    // The other actor is only assigned as target when it is ahead, within 2048 vertically and
    // between 4096 and 8192 horizontally; otherwise it is released unless it is in the grabbed
    // state.
    if(gameobject.isAheadOf(this) && Math.abs(this.posY - gameobject.posY) < 2048 && dist <= 8192 && dist >= 4096) {
      gameobject.target = this;
      return;
    }
    if(gameobject.target == this && (gameobject.flags & 0x100000) == 0) {
      gameobject.target = null;
    }
  }


  private void updateBlock() {
    if(this.state == 5) {
      setAnim(0);
      this.posX = this.target.posX + ((this.target.flags & 1) != 0 ? -8192 : 8192);
      pairWith(bossBody);
      return;
    }
    // Snaps x to the left edge of its 4096-unit tile, then centres it by adding half a tile.
    this.posX = this.posX & -4096;
    this.posX += 2048;

    if(updateCommonState()) {
      tryGrab(player, 8192);
      return;
    }
    if(this.state == 4) {
      setAnim(0);
      if(player.animId != 22 && player.animId != 21 && player.animId != 24 && player.animId != 109)
        tryGrab(player, 8192);
      pairWith(player);
      if(bossBody != null && bossBody.state != 11) {
        tryGrab(bossBody, 6144);
        pairWith(bossBody);
      }
    } else {
      int[] dst;
      (dst = this.computeBounds())[1] -= 256;
      this.posY = this.params[2];
      if(pointInRect(player.posX, player.posY, dst)) {
        this.posY += 256;
      }
      setAnim(2);
    }
  }


  private boolean tryDropIntoHole() {
    int dstX = this.posX >> 12;
    // Checks the tile under the feet; a nibble of 3 is turned into 7, so each door tile triggers
    // only once.
    int dstY = (this.posY >> 12) + 1;
    if(getTileNibble(dstX, dstY) != 3)
      return false;
    resetTo(3, 6, 0);
    setTileNibble(dstX, dstY, 7);
    this.params[2] = this.posY;
    return true;
  }


  private boolean findTarget() {
    for(GameCanvas gameobject = lists[0]; gameobject != null; gameobject = gameobject.listNext[0]) {
      boolean flag1 = (gameobject.kind & 0x40000) != 0;
      if((flag1 || gameobject.kind == 65568)
              && (gameobject.flags & 0x800000) == 0
              && ((gameobject.flags & 0x40000000) != 0
              || (gameobject.flags & 0x1000) != 0)
              && gameobject.health > 0
              && Math.abs(this.posY - gameobject.posY) <= 1024    // same height
              && (!flag1 || gameobject.state != 7 || gameobject.subState == 4)) {
        int dist = 0;
        if(gameobject.kind == 65568)
          dist = 2048;
        // Kind 65568 targets are matched with a 2048-unit margin on each side of their x.
        if(this.bounds[0] < gameobject.posX + dist && gameobject.posX - dist < this.bounds[2]) {
          this.target = gameobject;
          return true;
        }
      }
    }

    return false;
  }


  private void updateFloorSwitch() {
    // params[2] of -1 selects the second set of four frames.
    int frameOff = this.params[2] != -1 ? 0 : 4;
    if(this.target != null) {
      if(Math.abs(this.posY - this.target.posY) >= 2048
              || this.bounds[0] >= this.target.posX
              || this.target.posX >= this.bounds[2]) {
        this.target = null;
        // Try to find a new target immediately
        if(!this.findTarget()) {
          if(this.params[1] >= 0) {
            this.setAnim(frameOff + 3);
            this.state = 2;
            this.subState = 0;
            applyEvent(this.params[0], this.params[2]);
          }
        }
      }
    } else if(this.findTarget()) {
      if(this.params[1] >= 0) {
        this.setAnim(frameOff + 1);
        this.state = 2;
        this.subState = 1;
        applyEvent(this.params[0], this.params[1]);
        // With a negative params[2] the trigger is one-shot: params[1] is set to -1, so the event
        // never fires again.
        if(this.params[2] < 0)
          this.params[1] = -1;
      }
    }
    switch(this.state) {

      case 0:
        this.setAnim(frameOff);
        return;

      case 1:
        this.setAnim(frameOff + 2);
        return;

      case 2:
        if(this.isLastFrame())
          this.state = this.subState;
        break;
    }

  }


  private void updateBarrier() {
    this.setAnim(this.state);
    if(this.state == 0 || this.state == 1)
      this.tryGrab(player, 6144);
  }


  private void updateWalkerSpawner() {
    if(this.state == 0)
      return;
    if(!pointInRect(player.posX, player.posY, this.computeBounds()))
      return;       // player not in range

    if(this.timer > 0)
      return;

    // Damage is params[4] plus a random 0..99 percent of params[5]; the reload time is drawn the
    // same way from params[2] and params[3].
    int dmg = this.params[4] + randomPercent() * this.params[5] / 100;
    int[] args = new int[]{0, randomPercent() & 1, dmg, -1, 0};

    // The final shot carries the extra event values from params[7] and params[8].
    if(this.health == 1) {     // last shot
      args[3] = this.params[7];
      args[4] = this.params[8];
    }

    this.target = new GameCanvas(8912930, 8, 0, 0, args);
    this.target.timer = 15;

    this.health--;
    this.timer = this.params[2] + randomPercent() * this.params[3] / 100;

    if(this.health <= 0) {
      this.state = 0;
    }
  }


  private void updateWalker() {
    switch(this.state) {

      case 0: {
        this.flags |= 0x80000000;
        if(this.timer == 0) {
          this.flags &= 0x7fffffff;
          // Spawns at the left screen edge in world coordinates (minus viewX), or 45056 units
          // further, at the right edge, when params[0] is 0. params[0] also sets the facing bit.
          this.posX = -viewX;
          if(this.params[0] == 0)
            this.posX += 45056;
          this.flags |= this.params[0];
          this.posY = this.params[3];
          this.state = 1;
          this.timer = 6;
        }
        break;
      }
      case 1: {
        // Leaving the screen on the side it is walking toward marks the actor with 0x800000 and
        // moves it to the exit state.
        boolean offScreen = (this.flags & 1) == 0 && this.bounds[2] < -viewX
                || (this.flags & 1) != 0 && this.bounds[0] > 45056 - viewX;
        if(offScreen) {
          this.state = 5;
          this.timer = 10;
          this.flags |= 0x800000;
        } else {
          this.setAnim(0);
          if(this.params[0] == 0)
            this.posX -= 1280;
          else
            this.posX += 1280;
          if(this.timer < 0) {
            this.state = 2;
            this.timer = 7;
          }
        }
        break;
      }
      case 2: {
        this.setAnim(1);
        if(this.params[0] == 0)
          this.posX -= 1280;
        else
          this.posX += 1280;
        if(this.timer < 0) {
          this.state = 1;
          this.timer = 6;
        }
        if(this.animCell == 1 && this.cellTick == 0) {
          int x1 = (this.posX >> 8) + ((this.flags & 1) == 0 ? -5 : 5);
          int[] args = new int[]{x1, this.posY >> 8, sinDegrees(0), 0, 0, 0, 3, 0};
          GameCanvas shot = new GameCanvas(40, 14, x1 << 8, this.posY, args);
          shot.flags |= this.flags & 1;
        }
        break;
      }
      case 3:
      case 5:
        // The queued event fires once, only while the player is alive, and params[4] is then
        // cleared to -1 so removal can happen.
        if(this.timer <= 0 && this.params[4] >= 0 && player.health > 0) {
          applyEvent(this.params[4], this.params[5]);
          this.params[4] = -1;
        }
        if(this.params[4] != -1) {
          break;
        }
        removeActor(this);
        if(this.state != 3) {
          break;
        }
        GameCanvas gameobject = new GameCanvas(20, 24, this.posX, this.posY, null);
        gameobject.setAnim(1);
        gameobject.oneShot = true;
        break;

      case 4: {
        this.setAnim(0);
        this.posX = this.posX + this.params[1];
        this.posY = this.posY + this.params[2];
        break;
      }
    }
  }


  private void spawnParticles(int chancePct) {
    player.copyBounds(scratchRect);
    insetRect(4);
    int burstCount = 0;
    int cx = scratchRect[0] + scratchRect[2] >> 1;
    int cy = scratchRect[1] + scratchRect[3] >> 1;
    int numParticles = 2 + 2 * randomPercent() / 100;
    for(int i = 0; i < numParticles; i++) {
      GameCanvas particle;
      (particle = new GameCanvas(20, 24, 0, 0, null)).oneShot = true;
      // Particles are scattered around the player's box centre; subState sets the spread radius
      // and shrinks by 256 or 512 per frame down to 2560.
      int spread = subState - 2560 * randomPercent() / 100;
      int vy = -subState + 2 * subState * randomPercent() / 100;
      if(randomPercent() < 50)
        spread = -spread;
      if(randomPercent() < chancePct) {
        particle.setAnim(1);
      } else {
        particle.setAnim(0);
      }
      if(randomPercent() < 50)
        particle.flags |= 1;
      else
        particle.flags &= -2;
      if(randomPercent() < 50) {
        particle.posX = cx + spread;
        particle.posY = cy + vy;
      } else {
        particle.posX = cx + vy;
        particle.posY = cy + spread;
      }
      // Hits only count while timer is negative; after a burst, timer is set to 20 to space out
      // repeated damage.
      if(this.timer < 0 && pointInRect(particle.posX, particle.posY, scratchRect)) {
        burstCount += 15;
      }
    }
    if(burstCount > 0) {
      player.takeHit(burstCount, 15);
      this.timer = 20;
    }
  }


  private void updateDust() {
    int chance = 0;
    if(this.state == 1) {
      boolean specialActive = (player.state == 10 && player.animId == 27)
              || (player.state == 15 && player.subState == 0);
      if(specialActive) {
        if(this.subState > 2560) {
          this.subState = this.subState - 256;
          // The particle chance rises as subState falls from 20480: each 128 units of shrink add
          // one percent.
          chance += 20480 - this.subState >> 7;
        }
      } else {
        this.subState = 2560 * 8;
      }
      spawnParticles(chance);
      return;
    }
    if(this.state == 2) {
      if(this.health == 22) {
        this.subState = 11520;
        this.timer = 10;
      }
      if(this.health <= 1 || player.state == 1) {
        this.state = 0;
        return;
      }
      if(this.subState > 2560)
        this.subState = this.subState - 512;
      spawnParticles(50);
      this.health--;
    }
  }


  private void updateTrap() {
    int[] area;
    int damage;
    int savedBottom;
    if(this.state == 0)
      return;
    if(this.params[5] == 0) {
      scriptLoops = true;
      runScript();
    }
    if(this.state == 1) {
      this.animCell = 0;
      this.posX = this.posX + this.params[1];
      this.posY = this.posY + this.params[2];
      savedBottom = player.bounds[3];
      if(player.state == 15 && player.subState == 0) {
        // While the player is in state 15, sub-state 0, the bottom edge is pushed down by half the
        // player's height for this test only. The saved bottom must be restored on every path,
        // including the early return below.
        player.bounds[3] = player.bounds[3] + (player.bounds[3] - player.bounds[1] >> 1);
      }
      if(player.health > 0 && rectsOverlap(shrinkBounds(30), player.shrinkBounds(16))) {
        this.state = 2;
        this.timer = 4;
      }
      player.bounds[3] = savedBottom;
      return;
    }
    if(this.state == 2) {
      savedBottom = player.bounds[3];
      if(player.state == 15 && player.subState == 0)
        player.bounds[3] = player.bounds[3] + (player.bounds[3] - player.bounds[1] >> 1);
      if(rectsOverlap(shrinkBounds(30), player.shrinkBounds(16))) {
        // Early exit for this capture path: the player's bottom edge is not restored here, so the
        // enlarged box stays in effect for this frame.
        if(this.timer == 0) {
          this.state = 3;
          for(int i = 0; i < spriteCount; i++)
            if(sprites[i].kind == 36)
              sprites[i].health = 0;
          this.health = 22;
          this.subState = 11520;
          player.params[23] = 1;
          this.timer = 30;
          player.timer = 15;
          player.subState = 0;
          player.state = 15;
          return;
        }
      } else
        this.state = 1;
      player.bounds[3] = savedBottom;
      if((this.timer & 1) == 0)
        this.animCell = 0;
      else
        this.animCell = -1;
      return;
    }
    savedBottom = player.bounds[3];
    if(player.state == 15 && player.subState == 0)
      player.bounds[3] = player.bounds[3] + (player.bounds[3] - player.bounds[1] >> 1);
    if(this.health > 1 && player.state != 1) {
      if(this.subState > 2560)
        this.subState = this.subState - 512;
      damage = 0;
      int cx = (area = player.shrinkBounds(4))[0] + area[2] >> 1;
      int cy = area[1] + area[3] >> 1;
      int count = 2 + 2 * randomPercent() / 100;
      for(int i = 0; i < count; i++) {
        GameCanvas particle;
        (particle = new GameCanvas(20, 24, 0, 0, null)).flags = -1073733632;
        particle.setAnim(randomPercent() / 50);
        particle.oneShot = true;
        int offsets[];
        (offsets = new int[2])[0] = (this.subState - 2560 * randomPercent()) / 100 * (1 - 2 * (randomPercent() / 50));
        offsets[1] = (2 * this.subState * randomPercent() / 100) - this.subState;
        int pick = randomPercent() / 50;
        particle.posX = cx + offsets[pick];
        particle.posY = cy + offsets[1 - pick];
        // Particles only count as hits once fewer than 12 cooldown ticks remain. Any hit ends the
        // effect at once by zeroing health.
        if(this.health < 12 && particle.posX <= area[2] && particle.posX >= area[0] && particle.posY <= area[3] && particle.posY >= area[1]) {
          damage += 15;
        }
      }
      this.health--;
      if(damage > 0) {
        player.takeHit(damage, 15);
        this.health = 0;
      }
    } else if(player.state == 15 && player.params[23] > 0) {
      player.params[23] = 0;
    }
    if(this.timer > 15) {
      this.posX = player.bounds[0] + player.bounds[2] >> 1;
      this.posY = player.bounds[1] + player.bounds[3] >> 1;
      if((this.timer & 1) == 0)
        this.animCell = 0;
      else
        this.animCell = -1;
    } else
      this.animCell = 0;
    if(this.timer < 0) {
      this.flags = this.flags & ~0x800000;
      this.state = 1;
    }
    player.bounds[3] = savedBottom;
  }


  private static void addToList(int list, GameCanvas actor) {
    if(lists[list] == null) {
      lists[list] = actor;
      lists[3 + list] = actor;
    } else if(list == 0) {
      // list 0 is kept sorted by drawLayer
      GameCanvas cur = lists[0];
      GameCanvas prev = null;
      for(; cur != null && cur.drawLayer <= actor.drawLayer; cur = cur.listNext[0])
        prev = cur;
      actor.listNext[0] = cur;
      if(prev != null)
        prev.listNext[0] = actor;
      else
        lists[0] = actor;
    } else {
      lists[3 + list].listNext[list] = actor;
      lists[3 + list] = actor;
    }
    // Every actor with kind bit 0x80000 placed in list 1 is also appended to list 2; removing it
    // needs a separate call for list 2.
    if(list == 1 && (actor.kind & 0x80000) != 0)
      addToList(2, actor);
  }


  private static void removeFromList(int list, GameCanvas actor) {
    GameCanvas cur = lists[list];
    GameCanvas prev = null;
    // Removing an actor not in the list is a no-op. When the tail is removed the tail becomes the
    // previous node, or null for an emptied list.
    while(cur != actor && cur != null) {
      prev = cur;
      cur = cur.listNext[list];
    }
    if(cur == null)
      return;
    if(prev != null) prev.listNext[list] = cur.listNext[list];
    else lists[list] = cur.listNext[list];
    if(actor == lists[3 + list]) lists[3 + list] = prev;
  }


  private static GameCanvas spawnEffect(int i, GameCanvas gameobject) {
    GameCanvas effect = new GameCanvas(41, 15, gameobject.posX, gameobject.posY - 10240, null);
    addToList(0, effect);
    addToList(1, effect);
    effect.setAnim(i);
    effect.target = gameobject;
    return effect;
  }


  private static int randomPercent() {
    // Math.abs of Integer.MIN_VALUE stays negative, so in that single case the result is -48
    // rather than 0..99.
    return Math.abs(random.nextInt()) % 100;
  }


  private static boolean rectsOverlap(int a0[], int a1[]) {
    return a0[0] <= a1[2] && a0[2] >= a1[0]
            && a0[1] <= a1[3] && a0[3] >= a1[1];
  }


  private static boolean pointInRect(int x, int y, int a1[]) {
    return x >= a1[0] && x <= a1[2] && y >= a1[1] && y <= a1[3];
  }


  /**
   * Despite the name, positive values shrink the rectangle: each side moves inward by pixels * 256
   * world units.
   */
  private static void insetRect(int pixels) {
    int inset = pixels << 8;
    scratchRect[0] = scratchRect[0] + inset;
    scratchRect[1] = scratchRect[1] + inset;
    scratchRect[2] = scratchRect[2] - inset;
    scratchRect[3] = scratchRect[3] - inset;
  }


  private static boolean hasSolidAt(int dstX, int dstY) {
    return (isBlockingTile(dstX, dstY - 2) || isBlockingTile(dstX, dstY - 1) || isBlockingTile(dstX, dstY));
  }


  private static boolean isSafeLanding(int x1, int x2, int y1, int y2) {
    return getTileNibble(x1, y1) == 2
            && !isBlockingTile(x1, y2)
            && !isBlockingTile(x2, y1)
            && !isBlockingTile(x2, y2);
  }


  private static boolean isCornerFree(int x1, int x2, int y1, int y2) {
    return isSafeLanding(x1, x2, y1, y2) && !isBlockingTile(x2, y1 + 1) && !isBlockingTile(x2, y1 + 2);
  }


  private static final boolean isFloorTile(int x, int y) {
    int tile;
    return (tile = getTileNibble(x, y)) == 2 || tile == 3 || tile == 7;
  }


  private static final boolean isGroundTile(int x, int y) {
    return getTileNibble(x, y) == 2;
  }


  private static final boolean isBlockingTile(int x, int y) {
    int tile;
    return (tile = getTileNibble(x, y)) == 2 || tile == 3 || tile == -1;
  }


  private static int sinDegrees(int i) {
    int angle;
    // convert to 0-360 range
    if((angle = (i + 360) % 360) <= 180)
      return sinTable[angle];
    else
      return sinTable[360 - angle];
  }


  private boolean hasBackKey(boolean heldOnly) {
    // hasBackKey and hasForwardKey use the same two key masks, swapped by the facing bit, so back
    // means the key pointing away from the way the actor faces.
    return ((heldOnly ? inputHeld : inputPressed) & (((this.flags & 1) == 0 ? 4112 : 8256))) != 0;
  }


  private boolean hasForwardKey(boolean heldOnly) {
    return ((heldOnly ? inputHeld : inputPressed) & (((this.flags & 1) != 0 ? 4112 : 8256))) != 0;
  }


  private static boolean hasJumpKeyFor(boolean heldOnly, int i) {
    int keys = heldOnly ? inputHeld : inputPressed;
    // Mask 1028 always counts; bit 8 counts only when i is even and bit 2 only when i is odd.
    return (keys & 1028) != 0
            || (keys & 8) != 0 && (i & 1) == 0
            || (keys & 2) != 0 && (i & 1) != 0;
  }
}

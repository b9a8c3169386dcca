import com.samsung.util.AudioClip;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
extends Canvas
implements Runnable,
CommandListener {
    public static int timer2 = 0;
    public static GameCanvas instance;
    public static Random random = new Random();
    public static String appVersion;
    public static String title;
    public static String subtitleText;
    public static String helpText;
    public static int levelIndex;
    public static int frameCounter2;
    public static int counter;
    public static boolean hintShown = false;
    public static boolean paused = false;
    public static boolean paused2 = false;
    public static boolean musicOn = false;
    public static GameCanvas player;
    public static int currentLevel2;
    private static int[] flagMasks = new int[]{0x40000, 0x80000, 2, 512, 256, 8, 4, 128, 0x80000};
    private static int keyComboIndex = 0;
    private static boolean cheatUnlocked = false;
    public static short[] sinTable;
    public static long lastTickMillis = -1L;
    public static Graphics graphics;
    public static Command backCommand;
    public static Command backCommand2;
    public static int lastKey2 = -1;
    public static int cursorY2 = -1;
    public static int highlightIndex;
    public static int cameraX3;
    public static int healthAnim;
    public static int bonusCount3;
    public static int ammoAnim;
    public static int clipHeight;
    public static int bestScore4;
    public static int bannerTimer;
    public static int activeEvent;
    public static int cursorIndex;
    public static int level;
    public static int phaseAccel;
    public static int pendingSound;
    public static int coinCount;
    public static byte[] mapData;
    public static GameCanvas[] sprites;
    public static int spriteCount;
    public static GameCanvas[] actorList;
    public static int lapCount2;
    public static byte[] collisionData;
    public static byte[] levelData;
    public static byte[] frameData;
    public static byte[] tileData;
    public static int actorIdCounter;
    public static int cameraY4;
    public static int clipMaxY;
    public static int cameraX;
    public static int bestScore;
    public static int comboCount;
    public static int dataCount;
    public static byte[] levelData2;
    public static byte[] animData;
    public static byte[] paletteData;
    public static Image[] images;
    public static Image[] spriteImages;
    public static int errorCount;
    public static int fadeLevel;
    public static int difficulty;
    public static int difficulty2;
    public static int currentLevel;
    public static int cursorY;
    public static int bonusCount;
    public static int ammo;
    public static short[] keyBuffer = new short[16];
    public static int lastKey = -1;
    public static int comboCount2;
    public static int comboTimer;
    public static int hitCount;
    public static int bonusCount2;
    public static boolean soundOn;
    public static boolean flipped;
    public static int turnSpeed;
    public static int shakeTimer;
    public static int cameraY;
    public static boolean gameOver;
    public static int animFrame;
    public static int fallSpeed;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    public static int cameraX2;
    public static int cameraY2;
    public static int exitX;
    public static int exitY;
    public static int friction;
    public static int lastCameraY;
    public static int ammoCount;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int adCounter;
    public static int fadeTarget = -1;
    public static int blinkTimer;
    public static int blinkPhase;
    public static byte[] saveData;
    public static boolean inWater;
    public static int deathCount;
    public static int exitTimer;
    public static int hitPoints;
    public static int ammo2;
    public static int keyCount;
    public static int climbCount;
    public static int bestScore3;
    public static boolean menuLocked;
    public static int bossPhase;
    public static int bossTimer;
    public static int ammo3;
    public static int bossMaxHp;
    public static int enemyCount;
    public static GameCanvas[] actors;
    public static int enemyTimer;
    public static int activeHint;
    public static int[][] grid;
    public static int levelTotal;
    public static int cursorX;
    public static int anchorX;
    public static int anchorY;
    public static boolean facesLeft;
    public static int mapFlags;
    public static boolean keyLeft;
    public static boolean forceRedraw;
    public static int lapCount;
    public static int menuSelection;
    public static int[] cellIndexTable;
    public static int hudOffset;
    public static int[][] menuLayout = new int[][]{
        {36, 1, 2, 13, 3, 4, 5, 28, 36},
        {36, 6, 7, 8, 9, 10, 11, 12, 28, 27},
        {13, 28, 27},
        {36, 15, 13, 3, 16, 17, 5, 28, 27},
        {36, 18, 19, 20},
        {36, 24, 25, 26},
        {36, 21, 22, 23}};
    public static boolean downPressed;
    public static boolean fireArmed = true;
    private static int[] animX = new int[8];
    private static int[] animY = new int[8];
    private static int[] animFrame3 = new int[8];
    private static int animIndex;
    private static int animCount;
    private static boolean animDone;
    public static int animFrame2;
    public static int comboTimer2;
    public static int checkpoint;
    public static int bottomMargin;
    public static int frame;
    public static int gravity;
    public static boolean musicEnabled;
    public static int inputHeld;
    public static int inputPressed;
    public static int heldKeys;
    public static int bonusTotal;
    public static int bestScore2;
    public static int hitCount2;
    public static long frameStamp;
    public static AudioClip[] soundClips = new AudioClip[9];
    public static int currentSound = -1;
    private static byte[][] levelBlocks = new byte[3][];
    public static short[][] charOffsets = new short[3][];
    private static String resourcePath;
    private static int loadIndex;
    private static byte[][] frameTable;
    private static int[] lineWidths = new int[20];
    private static int lineHeight;
    private static byte[] charMap;
    public static byte[] pixelBuffer = new byte[3072];
    public static byte[][] cachedTileData = new byte[28][];
    public static short[][] frameShorts = new short[28][];
    public static byte[][] frameBytesB = new byte[28][];
    public static byte[][] compressedFrames = new byte[28][];
    public static short[][] animFrames = new short[28][];
    public static byte[][] animFrames2 = new byte[28][];
    public static byte[][][] animBytes = new byte[28][][];
    public static int[] activePalette = new int[28];
    public static short[][][] animSequences = new short[28][][];
    public static byte[] frameFlags2 = new byte[28];
    public static int[] animDelays = new int[28];
    public static byte[][] frameBytesE = new byte[28][];
    public static short[][] frameDurations = new short[28][];
    public static Image[][][][] frameImages = new Image[28][][][];
    public static int[] frameFlags;
    public static boolean flagsEnabled;
    public static byte[] levelBytes;
    public static byte[] pngBuffer = new byte[2048];
    public static int actorFlagsA;
    public static int actorFlagsB;
    public static int actorFlagsC;
    public static int actorFlagsD;
    public static int actorFlagsE;
    public static int[] crcTable = null;
    public static short[] lastPalette;
    public int kind;
    public int flags;
    public int hitFlags;
    public int energy;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int state;
    public int subState;
    public int hitCooldown;
    public int timer;
    public boolean landed = false;
    public int animTick;
    public int animStep;
    public static boolean disabled = false;
    public int drawFrame;
    public int animId;
    public int combo;
    public int attackCounter;
    public int[] bounds = new int[4];
    public int[] params;
    public GameCanvas target;
    public GameCanvas[] neighbors = new GameCanvas[3];
    public static GameCanvas[] lists = new GameCanvas[6];
    public static GameCanvas actorRef1;
    public static GameCanvas bossBody;
    public static GameCanvas exitSprite;
    public static GameCanvas cursorSprite;
    public static GameCanvas belowNeighbor;
    public static boolean collisionOn;
    public static int bonusTotal2;
    public static int hitCount3;
    public static boolean bossDefeated;
    public static int cooldown;
    public static int[] screenRect = new int[4];
    public static int lastWeapon = -1;
    public int depth;
    public static int lastX = -1;
    public static int bounceCount = 0;
    public static int idleCount;
    private static int[] dirTable = new int[]{9, 36, 13, 32, 18, 23, 19, 16, 18, 10, 9, 32, 13, 24, 20, 14, 19, 8, 18, 3};

    public GameCanvas() {
        backBuffer = Image.createImage(132, 132);
        backGraphics = backBuffer.getGraphics();
        instance = this;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        ((Displayable)this).setCommandListener(this);
        new Thread(this).start();
    }

    public final void refresh() {
        if (paused) {
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        ((Canvas)this).repaint();
    }

    public final void run() {
        Thread.yield();
        player = null;
        GameCanvas.loadResourceFile("/d1");
        charMap = frameTable[0];
        levelBytes = frameTable[15];
        GameCanvas.initCrcTable();
        GameCanvas.loadFrame(0, frameTable[2], -1);
        GameCanvas.loadFrame(1, frameTable[3], -1);
        GameCanvas.loadCharTable(0, 7);
        GameCanvas.loadCharTable(1, 8);
        GameCanvas.loadFrame(4, frameTable[1], -1);
        title = new String(frameTable[4]);
        subtitleText = new String(frameTable[5]);
        helpText = new String(frameTable[6]);
        GameCanvas.unloadData();
        levelIndex = 1;
        // The loop runs until levelIndex becomes 0; progress is then saved before the MIDlet is
        // destroyed.
        while (levelIndex != 0) {
            long now = System.currentTimeMillis();
            Thread.yield();
            // While paused2 is set the loop spins without repainting and without updating
            // lastTickMillis, so the first tick after resuming sees a long gap.
            if (paused2) continue;
            if (bestScore2 > 0) {
                --bestScore2;
            }
            // A gap of more than 2 s between ticks is taken as a stall or interruption. Play
            // (state 8) is then saved and switched to the menu state 9, but only when
            // currentLevel2 is 0 and no fade is pending.
            if (now - lastTickMillis > 2000L) {
                highlightIndex = -1;
                if (levelIndex == 8) {
                    if (currentLevel2 == 0 && fadeTarget < 0) {
                        GameCanvas.saveState();
                        levelIndex = 9;
                        GameCanvas.setScreen(3, 1);
                    }
                } else if (levelIndex == 9 && lapCount == 3) {
                    GameCanvas.setScreen(3, 1);
                }
            }
            ((Canvas)this).repaint();
            ((Canvas)this).serviceRepaints();
            // hold each frame for at least 83 ms
            while (System.currentTimeMillis() - now < 83L) {
                Thread.yield();
            }
            lastTickMillis = now;
        }
        GameCanvas.saveOrLoadProgress(true);
        cMIDlet.instance.destroyApp(true);
    }

    public static void exit() {
        GameCanvas.stopSound();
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
        // musicOn works as a re-entry guard: it is set for the whole body of paint and cleared at
        // the end, so a paint that arrives while another is still running returns at once.
        if (paused2 || musicOn) {
            return;
        }
        musicOn = true;
        // inputPressed keeps only keys that are down now but were not down last frame, so it is
        // true for exactly one frame per press; this must run before inputHeld is overwritten on
        // the next line.
        GameCanvas.inputPressed = ~GameCanvas.inputHeld & GameCanvas.heldKeys;
        GameCanvas.inputHeld = GameCanvas.heldKeys;
        GameCanvas.graphics = graphics;
        GameCanvas.graphics = graphics;
        GameCanvas.graphics.setClip(0, 0, 128, 140);
        switch (levelIndex) {
            case 1: {
                GameCanvas.fillRectColor(0, 0, 0, 128, 140);
                // The splash runs on timer ticks: below 26 it shows cell row 0, 26..52 help text
                // plus row 1, 53..105 the title, 106..159 the subtitle. After 160 frames the
                // splash frames are unloaded and state 2 starts.
                if (timer < 53) {
                    if (timer < 26) {
                        GameCanvas.drawCellRow(0, 0, 64, 70, 0, 0, 0);
                    } else {
                        GameCanvas.drawText(helpText, 64, 68, 3);
                        GameCanvas.drawCellRow(1, 0, 64, 70, 0, 0, 0);
                    }
                } else if (timer < 106) {
                    GameCanvas.drawText(title, 64, 71, 3);
                } else {
                    GameCanvas.drawText(subtitleText, 64, 71, 3);
                }
                // The post-increment compares the old value, so the switch happens on the frame
                // where timer was 160.
                if (timer++ <= 159) break;
                GameCanvas.unloadFrame(0);
                GameCanvas.unloadFrame(1);
                levelIndex = 2;
                timer = 0;
                break;
            }
            case 2: {
                helpText = null;
                subtitleText = null;
                title = null;
                GameCanvas.loadResourceFile("/d2");
                sinTable = new short[181];
                byte[] deltas = frameTable[4];
                // 0..180 degrees scaled by 256, built from per-degree differences;
                // the second half mirrors the first with the opposite sign
                GameCanvas.sinTable[0] = 256;
                for (int angle = 0; angle < 90; angle++) {
                    GameCanvas.sinTable[angle + 1] = (short)(GameCanvas.sinTable[angle] - deltas[angle]);
                    // This writes index 180 - angle from index angle before index angle + 1
                    // exists; that is valid because only already-computed entries are read.
                    GameCanvas.sinTable[180 - angle] = (short)(-GameCanvas.sinTable[angle]);
                }
                collisionData = frameTable[5];
                levelData = frameTable[6];
                frameData = frameTable[7];
                GameCanvas.loadAudioClips();
                int slot = 27;
                int entry = frameData.length - 3;
                // Frame slots 27 down to 24 are filled from the last four 3-byte records of
                // frameData, walking backwards. Only slots 24 and 25 are expanded into the image
                // cache and then have their raw frame released.
                while (slot > 23) {
                    flagsEnabled = slot == 25 || slot == 24;
                    GameCanvas.loadFrame(slot, frameTable[frameData[entry + 1]], -1);
                    if (flagsEnabled) {
                        GameCanvas.fillImageCache(slot, slot == 24 || slot == 25, slot == 24);
                        GameCanvas.releaseFrame(slot);
                    }
                    --slot;
                    entry -= 3;
                }
                GameCanvas.unloadData();
                System.gc();
                GameCanvas.saveOrLoadProgress(false);
                appVersion = ((MIDlet)cMIDlet.instance).getAppProperty("MIDlet-Version");
                sprites = new GameCanvas[128];
                actorList = new GameCanvas[128];
                GameCanvas.difficulty = -1;
                GameCanvas.animIndex = -1;
                frameCounter2 = 0;
                // levelIndex is set before setScreen and frameCounter2 is reset to 0 around the
                // call, then set to 1. setScreen therefore runs as a first entry into the menu.
                levelIndex = 5;
                GameCanvas.setScreen(5, 1);
                frameCounter2 = 1;
                title = null;
                break;
            }
            case 4: {
                GameCanvas.animateWindow();
                break;
            }
            case 5: {
                GameCanvas.drawPlayMenu();
                break;
            }
            case 6: {
                GameCanvas.drawLoadingBar();
                break;
            }
            case 7: {
                GameCanvas.drawIntro();
                break;
            }
            case 8: {
                GameCanvas.updateFrame();
                break;
            }
            case 9: {
                GameCanvas.drawLevelMenu();
                break;
            }
            case 10: {
                GameCanvas.drawNameInput(31, 10);
                break;
            }
            // State 11 has no break; it is the last case, so nothing falls through.
            case 11: {
                GameCanvas.drawNameInput(26, 5);
            }
        }
        // If bonusTotal was set during this frame, the held keys are dropped so the same press
        // does not also act on the next frame.
        if (GameCanvas.bonusTotal != 0) {
            GameCanvas.heldKeys = 0;
        }
        GameCanvas.bonusTotal = 0;
        // Clearing the guard here re-enables paint; any early return added above would leave it
        // set and block every later frame.
        musicOn = false;
        // graphics is only valid during paint, so it is cleared to keep drawing helpers from using
        // a stale context outside this call.
        GameCanvas.graphics = null;
    }

    private static void setSoftKeys(int leftKey, int rightKey) {
        // Commands are rebuilt only when either label changes. lastKey2 and cursorY2 hold the
        // current left and right text ids, so an unchanged pair costs nothing.
        if (lastKey2 == leftKey && cursorY2 == rightKey) {
            return;
        }
        if (backCommand != null) {
            ((Displayable)instance).removeCommand(backCommand);
        }
        instance.addCommand(backCommand = new Command(GameCanvas.getText(0, lastKey2 = leftKey), 1, 1));
        if (backCommand2 != null) {
            ((Displayable)instance).removeCommand(backCommand2);
        }
        instance.addCommand(backCommand2 = new Command(GameCanvas.getText(0, cursorY2 = rightKey), 1, 1));
    }

    private static void setMode(int mode) {
        clipHeight = mode;
        // 458752 is bits 16 to 18, the same bits drawHud tests for text box, health bar and second
        // bar. This forces all three to redraw on the next HUD pass.
        highlightIndex |= 458752;
        if (mode < 0) {
            forceRedraw = true;
        }
    }

    private static void setBanner(int banner) {
        // A new banner replaces the shown one only once the timer has run down to 1 or below; ids
        // above 4 also restart an 8-frame display.
        if (bannerTimer <= 1) {
            bestScore4 = banner;
        }
        if (banner > 4) {
            bannerTimer = 8;
        }
    }

    private static void setPhase(int type, int phase) {
        pendingSound = type;
        activeEvent = phase;
        if (pendingSound == 1) {
            cursorIndex = 0;
            level = 0;
            phaseAccel = 256;
        } else if (pendingSound == 2) {
            cursorIndex = 13;
            level = 1;
        } else {
            cursorIndex = 300;
        }
    }

    /**
     * Returns true when the current event ends. In type 1 the needle is pushed by presses and
     * accelerates. It stops once cursorIndex passes ±60 degrees, which also uses up one
     * activeEvent count. In other types, holding fire fills toward 26 while releasing drains it;
     * reaching 0 ends the event.
     */
    private static boolean updatePhysics() {
        GameCanvas.player.params[18] = 0;
        if (pendingSound == 1) {
            if ((GameCanvas.inputPressed & 4112) != 0) {
                level -= 512;
            }
            if ((GameCanvas.inputPressed & 8256) != 0) {
                level += 512;
            }
            // The push is clamped to ±1024 and then decays by one eighth per frame, so an input
            // press fades out after a few frames.
            if (Math.abs(level) > 1024) {
                level = level < 0 ? -1024 : 1024;
            }
            level -= level / 8;
            phaseAccel += phaseAccel / 24 + level / 4;
            if (phaseAccel > 1024) {
                phaseAccel = 1024;
            } else if (phaseAccel < -1024) {
                phaseAccel = -1024;
            } else if (phaseAccel == 0) {
                phaseAccel = 64;
            }
            // phaseAccel is fixed point with 8 fractional bits. The full ±1024 moves the needle 4
            // degrees per frame; values under 256 in size move it by 0.
            cursorIndex += phaseAccel >> 8;
            if (Math.abs(cursorIndex) > 60) {
                cursorIndex = cursorIndex < 0 ? -60 : 60;
                phaseAccel = 0;
                --activeEvent;
                return true;
            }
        } else {
            if (cursorIndex < 26) {
                GameCanvas.setBanner(1);
            }
            if ((GameCanvas.inputPressed & 16416) != 0) {
                if (cursorIndex < 25) {
                    cursorIndex += 9;
                }
                if (cursorIndex > 26) {
                    cursorIndex = 26;
                }
            } else {
                if (cursorIndex < 26 && cursorIndex > 0) {
                    --cursorIndex;
                }
                if (cursorIndex == 0) {
                    activeEvent = -1;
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
            GameCanvas.drawLineColor(edgeColor, x, x + width, y, y);
            GameCanvas.drawLineColor(edgeColor, x, x + width, y + 2, y + 2);
            GameCanvas.drawLineColor(centerColor, x, x + width, y + 1, y + 1);
        }
        GameCanvas.fillRectColor(emptyColor, x + width, y, 26 - width + 1, 3);
        GameCanvas.drawLineColor(emptyColor, x + width, x + 26, y + 1, y + 1);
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
        boolean bossMode = difficulty2 == 1;
        boolean hasBoss = bossBody != null;
        int softKeyMode = -1;
        int secondBar = 0;
        if (bossMode) {
            if (hasBoss) {
                softKeyMode = 3;
                secondBar = GameCanvas.scaleValue(bossBody.hitCooldown, 100);
            }
        } else {
            secondBar = GameCanvas.scaleValue(player.params[14], 50);
        }
        int healthBar = GameCanvas.scaleValue(player.hitCooldown, 100);
        // When the health width changes, the bar is marked dirty and a blink countdown of 6 or 5
        // starts, keeping the parity of the old count. A starting value of -1 in cameraX3 skips
        // the blink.
        if (cameraX3 != healthBar) {
            highlightIndex |= 131072;
            if (cameraX3 >= 0) {
                healthAnim = 6 - (healthAnim & 1);
            }
        }
        if (healthAnim > 0) {
            --healthAnim;
            highlightIndex |= 131072;
        }
        if (bonusCount3 != secondBar) {
            highlightIndex |= 262144;
            if (bonusCount3 >= 0) {
                ammoAnim = 6 - (ammoAnim & 1);
            }
        }
        // At a full gauge (params[14] >= 50) the countdown keeps dropping each frame, so the
        // second bar stays dirty every frame.
        if (player.params[14] >= 50 || ammoAnim > 0) {
            --ammoAnim;
            highlightIndex |= 262144;
        }
        GameCanvas.graphics.setClip(0, 0, 128, 140);
        if (bestScore4 >= 0) {
            if (bannerTimer > 1) {
                GameCanvas.drawCellRow(27, bestScore4, 64, 119, 0, 0, 0);
                --bannerTimer;
                if (bannerTimer == 1) {
                    bestScore4 = -1;
                }
            } else {
                GameCanvas.drawCellScaled(27, bestScore4, bannerTimer, 64, 119, 0, 0, 0);
                // In fade mode bannerTimer flips between 0 and 1, toggling the scale passed to
                // drawCellScaled each frame.
                bannerTimer = 1 - bannerTimer;
            }
        }
        if (activeEvent >= 0) {
            if (pendingSound == 1) {
                int arcOffset = clipHeight >= 0 ? 0 : 20;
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
                graphics.drawLine(64, arcOffset + 75 + 24, 64 + (GameCanvas.sinDegrees(cursorIndex - 90) * 30 >> 8), arcOffset + 75 + 24 - (GameCanvas.sinDegrees(cursorIndex) * 30 >> 8));
            } else if (pendingSound == 2) {
                GameCanvas.drawCellRow(27, 8, 64, 91, 0, 0, 0);
                if (cursorIndex == 26) {
                    --activeEvent;
                }
                if ((activeEvent & 1) == 0) {
                    GameCanvas.fillRectColor(GameCanvas.blendColor(16711680, 255, cursorIndex, 26), 63, 91 - cursorIndex - 1 + 1, 3, cursorIndex + 1);
                }
            } else if (pendingSound == 3) {
                GameCanvas.fillRectColor(0, 49, 0, 30, 12);
                animDelays[4] = 0;
                // cursorIndex counts tenths of a second, as frames with 600 per minute. Example:
                // 754 gives "01:" plus 154/10 = 15, so "01:15". A single "0" is padded only below
                // 100, meaning under 10 seconds.
                String timeText = "0" + cursorIndex / 600 + ":";
                if (cursorIndex < 100) {
                    timeText = timeText + "0";
                }
                timeText = timeText + "" + cursorIndex % 600 / 10;
                if ((activeEvent & 1) == 0) {
                    GameCanvas.drawText(timeText, 64, 1, 17);
                }
                if (cursorIndex > 0) {
                    --cursorIndex;
                } else {
                    --activeEvent;
                    if (activeEvent == 0) {
                        currentLevel2 = 2;
                        GameCanvas.startScene(1, 1);
                    }
                }
            }
        }
        if (clipHeight >= 0) {
            if ((highlightIndex & 65536) != 0 || activeEvent >= 0) {
                String message;
                int boxHeight = 40;
                int boxTop = 100;
                // A message with no line break gets the short 19-pixel box at y 121; a two-line
                // message gets 40 pixels from y 100. The text y is moved by half the difference.
                if ((message = GameCanvas.getText(2, clipHeight)).indexOf("\n") == -1) {
                    boxHeight = 19;
                    boxTop = 121;
                }
                GameCanvas.fillRectColor(2826511, 0, boxTop, 128, boxHeight);
                GameCanvas.drawLineColor(6112796, 0, 128, boxTop + 1, boxTop + 1);
                GameCanvas.drawLineColor(0, 0, 128, boxTop, boxTop);
                animDelays[4] = 0;
                GameCanvas.drawText(message, 64, 120 + (boxTop - 100) / 2 + 2, 3);
            }
        } else {
            if ((highlightIndex & 65536) != 0) {
                GameCanvas.fillRectColor(0, 0, 121, 128, 19);
                animDelays[4] = 0;
                int labelId = softKeyMode < 0 && difficulty != 4 ? 21 : 22;
                if (softKeyMode < 0) {
                    GameCanvas.drawText(GameCanvas.getText(1, labelId), 1, 128, 20);
                } else {
                    GameCanvas.drawText(GameCanvas.getText(1, labelId), 1, 127, 20);
                    GameCanvas.drawText(GameCanvas.getText(1, 23), 55, 127, 20);
                }
            }
            if ((highlightIndex & 131072) != 0) {
                if (bossMode) {
                    GameCanvas.drawBar(23, 129, true, healthBar, healthAnim);
                } else {
                    GameCanvas.drawBar(25, 127, true, healthBar, healthAnim);
                }
                cameraX3 = healthBar;
            }
            if ((highlightIndex & 262144) != 0) {
                if (bossMode) {
                    if (hasBoss) {
                        GameCanvas.drawBar(74, 129, true, secondBar, ammoAnim);
                    }
                } else {
                    GameCanvas.drawBar(25, 131, false, secondBar, ammoAnim);
                }
                bonusCount3 = secondBar;
            }
        }
        // The hint is cleared by painting black over its area once, when the gauge drops, so the
        // area is not repainted every frame.
        if (player.kind == 196608 && clipHeight == -1) {
            if (player.params[14] >= 50) {
                animDelays[4] = 0;
                GameCanvas.drawText(GameCanvas.getText(0, 37), 56, 128, 20);
                hintShown = true;
            } else if (hintShown) {
                hintShown = false;
                GameCanvas.fillRectColor(0, 56, 125, 27, 10);
            }
        }
        // Only the three one-frame redraw bits 16 to 18 are cleared here; the low 16 bits carry
        // over.
        highlightIndex &= 65535;
    }

    private static GameCanvas findActorById(int id) {
        for (int index = 0; index < spriteCount; index++) {
            if (sprites[index].hitFlags == id) {
                return sprites[index];
            }
        }
        return null;
    }

    /**
     * Ids are handed out by pre-increment while actorIdCounter is non-negative, so the first id is
     * counter + 1; a negative counter marks new actors with -1. Neither array is bounds-checked
     * against its 128 slots.
     */
    private static void addActor(GameCanvas obj) {
        if (actorIdCounter >= 0) {
            obj.energy = ++actorIdCounter;
        } else {
            obj.energy = -1;
        }
        sprites[spriteCount++] = obj;
        if (obj.kind == 25) {
            actorList[lapCount2++] = obj;
        }
    }

    /**
     * Actors with bit 19 are also removed from group 2. If the last flagged one goes, and
     * comboCount2 is not negative, comboTimer starts at 4.
     */
    private static void removeActor(GameCanvas actor) {
        if (actor == null) {
            return;
        }
        if ((actor.kind & 524288) != 0) {
            GameCanvas.removeFromGroup(2, actor);
            if ((actor.flags & 16384) != 0 && --bonusTotal2 <= 0 && comboCount2 >= 0) {
                comboTimer = 4;
            }
        }
        GameCanvas.removeFromGroup(0, actor);
        GameCanvas.removeFromGroup(1, actor);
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
     * one, such as 32 setting levelIndex 5, overrides state set by an earlier one.
     */
    private static void applyFlags(int flags) {
        forceRedraw = true;
        if ((flags & 1) != 0) {
            GameCanvas.clearTrackedPositions();
            GameCanvas.resetState();
        }
        if ((flags & 2) != 0) {
            GameCanvas.loadMapData(false);
            bossDefeated = difficulty != 1;
        }
        if ((flags & 8) != 0) {
            exitY = -1;
            friction = -1;
            forceRedraw = true;
            GameCanvas.levelIndex = 8;
            GameCanvas.restoreTiles();
            GameCanvas.stopSound();
            if (GameCanvas.difficulty2 == 1) {
                GameCanvas.playSound(2);
            } else {
                GameCanvas.playSound(1);
            }
            // The next scene is loaded only when keyLeft is false; level 4 uses scene 6 instead of
            // scene 1.
            if (!keyLeft) {
                if (GameCanvas.currentLevel != 4) {
                    GameCanvas.loadScene(1, false);
                } else {
                    GameCanvas.loadScene(6, false);
                }
            }
            GameCanvas.setInputLock(10);
        }
        if ((flags & 16) != 0) {
            GameCanvas.loadMapData(true);
        }
        if ((flags & 32) != 0) {
            GameCanvas.levelIndex = 5;
            checkpoint = 68;
            bottomMargin = 72;
            frame = -5;
            gravity = 5;
            comboTimer2 = 0;
            musicEnabled = true;
            frameCounter2 = 1;
            GameCanvas.loadScene(0, true);
            GameCanvas.playSound(0);
            GameCanvas.setInputLock(10);
        }
    }
}

import com.samsung.util.AudioClip;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
    extends Canvas
    implements Runnable, CommandListener
{

    // Delayed event: bits 16-23 and 8-15 hold its arguments, the low byte counts down frames
    public static int frameCounter;

    private static void updateSprites()
    {
        // Sprite state is copied from the grid only when the loaded level matches the current one.
        if(cursorY != currentLevel)
            return;
        for(int i = 0; i < spriteCount; i++)
        {
            for(int j = 0; j < levelTotal; j++)
                if(grid[j][0] == sprites[i].spriteId)
                    sprites[i].loadState(grid[j]);

        }

        adCounter = cursorX;
    }

    private static void startScroll(int x, int y, boolean flag, int flags)
    {
        // The anchor is stored in 8.8 fixed point, so 3 becomes 768.
        anchorX = x << 8;
        anchorY = y << 8;
        facesLeft = flag;
        mapFlags = flags;
        applyScroll();
    }

    private static void updateFrame()
    {
        // The counter decrements once per frame; when its low byte reaches zero the event fires
        // once with the two stored bytes, and the whole counter is cleared so the event cannot
        // repeat.
        if(frameCounter != 0)
        {
            frameCounter--;
            if((frameCounter & 0xff) == 0)
            {
                // For example 0x02030005 fires after five frames as applyEvent(3, 0), since bits
                // 16-23 hold 3 and bits 8-15 hold 0.
                applyEvent((frameCounter & 0xff0000) >> 16, (frameCounter & 0xff00) >> 8);
                frameCounter = 0;
            }
        }
        if(cheatUnlocked)
        {
            if((inputPressed & 0x80) != 0)
                player.hitCooldown = 100;
            if((inputPressed & 0x200) != 0)
            {
                endIntro();
                comboCount2 = -1;
                if(difficulty < 5)
                    applyEvent(255, currentLevel + 1);
                else
                    applyEvent(255, 255);
            }
        }
        if(forceRedraw)
        {
            forceRedraw = false;
            fillRectColor(0, 0, 0, 128, 140);
            highlightIndex = -1;
            setSoftKeys(36, 32);
        }
        if(comboTimer >= 0)
        {
            comboTimer--;
            // The scene loads only once the player is out of state 1; until then the timer is held
            // at 1 and checked again.
            if(comboTimer < 0 && player.hitCooldown > 0 && currentLevel2 == 0)
                if(player.state != 1)
                {
                    loadScene(comboCount2, false);
                    comboCount2 = -1;
                } else
                {
                    comboTimer = 1;
                }
        }
        // While in water only actors update; the scene is drawn only if they are still in water
        // afterwards.
        if(inWater)
        {
            updateActors();
            if(inWater)
            {
                renderScene();
                drawHud2();
            }
            return;
        }
        if(fadeTarget >= 0)
        {
            renderScene();
            drawHud();
            drawSceneTransition();
            return;
        }
        // The right soft key pauses gameplay by pushing the current state and opening screen 3.
        if(currentLevel2 == 0 && (inputPressed & 0x10000) != 0)
        {
            saveState();
            levelIndex = 9;
            setScreen(3, 1);
            return;
        }
        tickSprites();
        if(levelIndex == 8 && !inWater)
        {
            updateCamera();
            renderScene();
            drawHud();
            for(GameCanvas node = lists[1]; node != null; node = node.neighbors[1])
                node.advanceFrame();

            // State 1 is started once, then moved to 2 so the scene is not started again.
            if(currentLevel2 == 1)
            {
                currentLevel2 = 2;
                startScene(1, 0);
            }
            return;
        }
    }

    private static void drawLevelMenu()
    {
        int lmw = 128;
        if(frameCounter2 <= 1)
        {
            graphics.setClip(0, 0, 128, 140);
            fillRectColor(0, 0, 0, 128, 140);
            drawFrame(22, 118);
            setSoftKeys(cellIndexTable[cellIndexTable.length - 2], cellIndexTable[cellIndexTable.length - 1]);
        }
        // Items are 11 pixels apart and centred around y 70; with 6 items the top is 70 - 33 = 37.
        int top = 70 - ((cellIndexTable.length - 2) * 11 >> 1);
        if((cellIndexTable[0] & 0xffff) != 36)
        {
            animDelays[4] = 0;
            String s = getLabel(cellIndexTable[0] & 0xffff);
            int titleY = top + 0;
            drawText(s, lmw >> 1, titleY - 15, 17);
            // Underline fading in from dark to light, narrowing as it gets brighter
            for(int line = 0; line < 16; line++)
            {
                // Shade runs from 15 up to 255 in steps of 16, while the half width shrinks from
                // 60 toward 4.
                int shade = 15 + (line << 4);
                int halfWidth = 60 - ((line * 60) >> 4);
                int left = ((lmw >> 1) - halfWidth);
                int right = ((lmw >> 1) + halfWidth - 1);
                int lineY = titleY - 4;
                drawLineColor(shade | shade << 8 | shade << 16, left, right, lineY, lineY);
            }

        }
        for(int j = 1; j < cellIndexTable.length - 2; j++)
        {
            // The selected entry blinks, switching on for 4 frames out of every 8.
            animDelays[4] = j == menuSelection && (frameCounter2 + 4) % 8 >= 4 ? 1 : 0;
            drawText(getLabel(cellIndexTable[j] & 0xffff), lmw >> 1, top + j * 11, 17);
        }

        frameCounter2++;
        updateCursor();
        if(hudOffset >= 0)
        {
            handleSelection(hudOffset);
            hudOffset = -1;
        }
    }

    private static void pushScreen(int screen)
    {
        saveState();
        setScreen(screen, 1);
    }

    private static void setScreen(int screen, int selection)
    {
        lapCount = screen;
        menuSelection = selection;
        cellIndexTable = menuLayout[lapCount];
        frameCounter2 = 1;
        hudOffset = -1;
    }


    private static void drawPlayMenu()
    {
        int lmw = 128, lmh = 140;
        // Entering the key sequence in flagMasks on the main menu unlocks the cheat
        if(lapCount == 0 && inputPressed != 0)
            if((inputPressed & flagMasks[keyComboIndex]) != 0)
            {
                keyComboIndex++;
                if(keyComboIndex == flagMasks.length)
                {
                    keyComboIndex = 0;
                    cheatUnlocked = true;
                    bonusCount = 6;
                    startScene(4, 24);
                }
            } else
            {
                keyComboIndex = 0;
            }
        if(lapCount != 5)
        {
            if(animateWindow())
                return;
        } else
        if(frameCounter2 == 1)
        {
            graphics.setClip(0, 0, 128, lmh);
            fillRectColor(0, 0, 0, 128, lmh);
            drawFrame(68, 72);
        }
        if(fadeTarget >= 0)
        {
            drawSceneTransition();
            return;
        }
        graphics.setClip(0, 0, 128, lmh);
        if(frameCounter2 == 1)
        {
            setSoftKeys(cellIndexTable[cellIndexTable.length - 2], cellIndexTable[cellIndexTable.length - 1]);
            if(lapCount != 5 && lapCount != 4)
            {
                drawText("b", 25, lmh - 22, 10);
                drawText("a", 103, lmh - 22, 6);
            }
            frameCounter2++;
        }
        fillRectColor(0, 30, 113, 68, 10);
        animDelays[4] = 0;
        drawText(getLabel(cellIndexTable[menuSelection] & 0xffff), lmw >> 1, lmh - 22, 3);
        if(hudOffset != -1)
        {
            handleSelection(hudOffset);
            hudOffset = -1;
            return;
        }
        updateCursor();
    }

    private static String getLabel(int id)
    {
        if(id == 13 && !fireArmed)
            id++;
        if(id == 2)
            return getText(0, bonusCount == 0 ? 2 : 0);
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
            if(menuSelection <= 0 || (lapCount == 0 && (bonusCount == 0 || ammo < 0) && menuSelection == 1))
            {
                menuSelection = cellIndexTable.length - 3;
                // On screen 1 the list is limited to bonusCount+1 entries, so the wrap lands on
                // the last unlocked one.
                if(lapCount == 1 && menuSelection > bonusCount)
                    menuSelection = bonusCount + 1;
            }
            frameCounter2 = 0;
        } else
        if((inputPressed & 0x2940) != 0)
        {
            menuSelection++;
            // Moving down past the last unlocked entry on screen 1 wraps to the first.
            if(lapCount == 1 && menuSelection > bonusCount + 1)
                menuSelection = 1;
            if(menuSelection > cellIndexTable.length - 3)
                menuSelection = lapCount == 0 && (bonusCount == 0 || ammo < 0) ? 2 : 1;
            frameCounter2 = 0;
        }
        if((inputPressed & 0x8000) != 0)
        {
            if(cellIndexTable[cellIndexTable.length - 2] != 36)
            {
                hudOffset = cellIndexTable[cellIndexTable.length - 2];
                handleSelection(hudOffset);
                return;
            }
        } else
        if((inputPressed & 0x10000) != 0)
        {
            if(cellIndexTable[cellIndexTable.length - 1] != 36)
            {
                hudOffset = cellIndexTable[cellIndexTable.length - 1];
                handleSelection(hudOffset);
                return;
            }
        } else
        if((inputPressed & 0x4020) != 0)
            hudOffset = cellIndexTable[menuSelection];
    }

    private static void handleSelection(int selection)
    {
        int id;
        switch(id = selection & 0xffff)
        {
        case 1: // '\001'
            // Entry 1 continues at the saved level by dispatching to ids 6 and up, so ammo must be
            // 0 or more here.
            handleSelection(6 + ammo);
            return;

        case 2: // '\002'
            if(bonusCount == 0)
            {
                handleSelection(6);
                return;
            }
            pushScreen(1);
            return;

        case 3: // '\003'
            saveState();
            levelIndex = 11;
            animFrame2 = 0;
            hudOffset = -1;
            return;

        case 4: // '\004'
            saveState();
            levelIndex = 10;
            animFrame2 = 0;
            return;

        case 5: // '\005'
            pushScreen(4);
            return;

        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            saveState();
            // Ids 6 to 12 pick levels 0 to 6.
            currentLevel = id - 6;
            cursorY = -1;
            levelIndex = 6;
            animCount = 0;
            frameCounter2 = 0;
            animDone = true;
            setSoftKeys(36, 36);
            break;
        case 15: // '\017'
            setInputLock(5);
            restoreState();
            forceRedraw = true;
            highlightIndex = -1;
            return;

        case 16: // '\020'
            restoreState();
            applyFlags(11);
            return;

        case 17: // '\021'
            pushScreen(6);
            return;

        case 19: // '\023'
            levelIndex = 0;
            return;

        // When the state is 9 this acts like id 15; otherwise it falls through to the plain back
        // action below.
        case 27: // '\033'
            if(levelIndex == 9)
            {
                handleSelection(15);
                return;
            }
        case 23: // '\027'
        case 20: // '\024'
            restoreState();
            frameCounter2 = -1;
            return;

        case 13: // '\r'
            fireArmed = !fireArmed;
            playSound(3);
            if(!fireArmed)
                stopSound();
            frameCounter2 = 0;
            hudOffset = -1;
            return;

        case 28: // '\034'
            handleSelection(cellIndexTable[menuSelection]);
            return;

        // Both ids set sound on or off and fall through into opening the main menu.
        case 26: // '\032'
        case 25: // '\031'
            fireArmed = id == 25;
            setSoftKeys(36, 36);

        case 22: // '\026'
            // Resetting the stack index to -1 empties the saved-screen stack before openMainMenu
            // pushes the main menu as its first entry.
            animIndex = -1;

            openMainMenu();
            return;
        }
    }

    private static void openMainMenu()
    {
        // The main menu is pushed as the screen to return to, then state 6 loads with animDone
        // false, so loading ends by showing that menu.
        setInputLock(10);
        levelIndex = 5;
        setScreen(0, 1);
        saveState();
        levelIndex = 6;
        animCount = 0;
        frameCounter2 = 0;
        animDone = false;
    }

    private static void saveState()
    {
        // This is a push with no bounds check: the arrays hold 8 entries, so at most 8 screens can
        // be saved before restoreState pops them.
        animIndex++;
        animX[animIndex] = levelIndex;
        animY[animIndex] = lapCount;
        animFrame3[animIndex] = menuSelection;
        // The new screen's selection starts at 1, or at 2 on the main menu when there is no
        // progress or no saved level, so the cursor skips the entry that cannot be used.
        menuSelection = lapCount == 0 && (bonusCount == 0 || ammo < 0) ? 2 : 1;
        frameCounter2 = 0;
    }

    private static void restoreState()
    {
        // This pops the last entry pushed by saveState, restoring the state, menu and selection in
        // the same order they were saved.
        levelIndex = animX[animIndex];
        setScreen(animY[animIndex], animFrame3[animIndex]);
        animIndex--;
    }

    public static GameCanvas instance;
    public static String appVersion;
    public static String title, subtitleText, helpText;
    public static int levelIndex;
    public static int frameCounter2;
    public static GameCanvas player;
    public static int currentLevel2;

    public static int lastKey2 = -1;
    public static int cursorY2 = -1;

    public static int highlightIndex;

    public static int energy;
    public static int lastControlTime;
    public static int bonusCount3;
    public static int healthAnim;
    public static int bestScore4;
    public static int bannerTimer;
    public static int activeEvent;
    public static GameCanvas sprites[];
    public static int spriteCount;
    public static int lapCount2;
    public static int actorIdCounter;
    public static int cameraX4;
    public static int clipMaxY;
    public static int cameraX;
    public static int bestScore;
    public static int comboCount;
    public static int dataCount;
    public static int errorCount;
    public static int fadeLevel;
    public static int difficulty;
    public static int difficulty2;
    public static int currentLevel;
    public static int cursorY;
    public static int bonusCount;
    public static int ammo;
    public static int comboCount2;
    public static int comboTimer;
    public static int adCounter;
    public static int fadeTarget = -1;
    public static boolean inWater;
    public static int grid[][];
    public static int levelTotal;
    public static int cursorX;
    public static int anchorX, anchorY;

    // Key sequence that unlocks the cheat
    private static int flagMasks[] = {
        0x40000, 0x80000, 2, 512, 256, 8, 4, 128, 0x80000
    };
    private static int keyComboIndex = 0;
    private static boolean cheatUnlocked = false;


    public static boolean facesLeft;
    public static int mapFlags;
    public static boolean forceRedraw;
    public static int lapCount;
    public static int menuSelection;
    public static int cellIndexTable[];
    public static int hudOffset;

    public static boolean downPressed;
    public static boolean fireArmed = true;
    // Stack of saved screens: state, menu and selection
    private static int animX[] = new int[8];
    private static int animY[] = new int[8];
    private static int animFrame3[] = new int[8];
    private static int animIndex;
    private static int animCount;
    private static boolean animDone;
    public static int animFrame2;
    public static long lastTickMillis = -1;

    private static void drawLoadingBar()
    {

        if(lastKey2 != 36 || cursorY2 != 36)
        {
            setSoftKeys(36, 36);
            return;
        }
        if(frameCounter2 <= 0)
        {
            graphics.setClip(0, 0, 128, 140);
            fillRectColor(0, 0, 0, 128, 140);
            clearCommands();
            if(animDone)
            {
                animDelays[4] = 0;
                drawText(getText(1, 41 + currentLevel), 64, 40, 3);
            } else
            {
                drawFrame(68, 72);
            }
            graphics.setColor(0x422f0b);
            graphics.drawRect(32, 120, 64, 7);
            graphics.drawRect(34, 122, 60, 3);
            frameCounter2 = 1;
            animDelays[4] = 0;
            drawText(getText(1, 18), 64, 118, 33);
        }
        // The bar fills over 17 steps across 60 pixels; at step 8 it is 60*8/17 = 28 pixels wide.
        fillRectColor(0x8c7432, 34, 122, 60 * animCount / 17, 3);
        if(animCount == 0)
        {
            stopSound();
            if(animDone)
            {
                ammo = currentLevel;
                saveOrLoadProgress(true);
            }
        } else
        if(animCount == 1)
        {
            System.gc();
            unloadScene();
        } else
        if(animCount >= 2 && animCount <= 15)
        {
            // Stages 2 to 15 load the level one step per frame; if the level is already loaded,
            // the count jumps to 15 and the remaining stages are skipped.
            if(animCount == 2 && difficulty != -1 && difficulty == currentLevel)
                animCount = 15;
            else
                loadSceneStage(currentLevel <= 3 ? currentLevel : currentLevel - 1, animCount);
        } else
        if(animCount == 16)
            if(animDone)
                applyFlags(2);
            else
                applyFlags(16);
        else
        if(animDone)
        {
            setInputLock(5);
            frameCounter2 = 0;
            levelIndex = 7;
            return;
        } else
        {
            applyFlags(32);
            return;
        }
        // Each call advances one loading step, so the screen redraws the bar between steps.
        animCount++;
        return;
    }

    private static void drawIntro()
    {
        if(frameCounter2 == 1)
        {
            graphics.setClip(0, 0, 128, 140);
            fillRectColor(0, 0, 0, 128, 140);
            animDelays[4] = 0;
            drawText(getText(1, 7 + currentLevel), 64, 73, 17);
            if(difficulty != 2)
                drawText(getText(0, 6 + currentLevel), 64, 67, 33);
        }
        if(frameCounter2 % 16 == 0)
            fillRectColor(0, 0, 128, 128, 12);
        else
        if(frameCounter2 % 16 == 8)
        {
            animDelays[4] = 1;
            drawText(getText(1, 20), 64, 138, 33);
        }
        frameCounter2++;
        if(inputPressed != 0)
            applyFlags(8);
    }

    private static void showTextPages(int firstText, int pageCount)
    {
        if(frameCounter2 <= 0)
        {
            int lmw = 128;
            int lmh = 140;
            graphics.setClip(0, 0, lmw, lmh);
            fillRectColor(0xff000000, 0, 0, lmw, lmh);
            // A page number below 0 means leave; the back key sets it to -1 and left from page 0
            // also gives -1.
            animDelays[4] = 0;
            String s = getText(1, firstText + animFrame2);
            int star;
            // '*' in the text is replaced by appVersion
            if((star = s.indexOf("*")) != -1)
                s = s.substring(0, star) + appVersion + s.substring(star + 1);
            drawText(s, 64, 70, 3);
            setSoftKeys(32, 29);
            frameCounter2 = 1;
        }
        if((inputPressed & 0x8000) != 0)
            animFrame2 = -1;
        else
        if((inputPressed & 0x1010) != 0)
        {
            animFrame2--;
            frameCounter2 = 0;
        } else
        if((inputPressed & 0x12040) != 0)
        {
            // Moving right wraps from the last page back to page 0.
            animFrame2 = (animFrame2 + 1) % pageCount;
            frameCounter2 = 0;
        }
        if(animFrame2 < 0)
        {
            animFrame2 = 0;
            restoreState();
            frameCounter2 = -1;
        }
    }

    private static void drawFrame(int top, int bottom)
    {
        fillRectColor(0x28221d, 0, top - 1, 128, 3);
        fillRectColor(0x28221d, 0, bottom - 1, 128, 3);
        drawLineColor(0x3b3028, 0, 128, top, top);
        drawLineColor(0x3b3028, 0, 128, bottom, bottom);
    }

    public static int checkpoint;
    public static int bottomMargin;

    public static int frame;
    public static int gravity;

    public static boolean musicEnabled;

    public static int inputHeld, inputPressed, heldKeys, bonusTotal;
    public static int bestScore2;

    public static int comboTimer2;
    public static Command backCommand;
    public static Command backCommand2;
    public static Graphics graphics;
    public static int hitCount2;
    public static long frameStamp;

    private static void loadAudioClips()
    {
        // The 9 clips come from blocks 8 to 16; a clip that fails to load stays null, and
        // playSound skips it.
        for(int i = 0; i < 9; i++)
            try
            {
                byte data[] = frameTable[8 + i];
                soundClips[i] = new AudioClip(1, data, 0, data.length);
            }
            catch(Exception ignored) { }
    }

    private static void playSound(int clip)
    {
        // Sound plays only when enabled, the clip index is 0 or more and the clip loaded; the clip
        // playing before is stopped first.
        if(fireArmed && clip >= 0 && soundClips[clip] != null)
        {
            stopSound();
            try
            {
                soundClips[clip].play(1, 5);
                currentSound = clip;
                return;
            }
            catch(Exception ignored)
            {
                return;
            }
        }
        return;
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
        // During frames 11 to 16 the two frame lines move by frame and gravity pixels each step,
        // and the window is redrawn.
        if(comboTimer2 >= 11 && comboTimer2 <= 16)
        {
            checkpoint += frame;
            bottomMargin += gravity;
            frameCounter2 = 1;
        }
        if(frameCounter2 <= 1)
            fillRectColor(0, 0, 0, 128, 140);
        updateActors();
        renderScene();
        if(frameCounter2 <= 1)
        {
            graphics.setClip(0, 0, 128, 140);
            drawFrame(checkpoint, bottomMargin);
            if(musicEnabled)
                drawCellRow(26, 1, 64, bottomMargin + 38, 0, 0, 0);
            frameCounter2++;
        }
        if(musicEnabled)
            drawCellRow(26, 0, 64, checkpoint - 2, 0, 0, 0);
        comboTimer2++;
        // The window animation ends after 18 steps; until then the caller returns and skips the
        // menu.
        if(comboTimer2 > 18)
        {
            frameCounter2 = 1;
            return false;
        } else
        {
            return true;
        }
    }

    private static void setInputLock(int frames)
    {
        bestScore2 = frames;
        inputHeld = 0;
        inputPressed = 0;
        heldKeys = 0;
    }

    public final void keyPressed(int keyCode)
    {
        // While the input lock counts down, presses are ignored, though releases are still
        // handled.
        if(bestScore2 > 0)
            return;
        heldKeys = mapKey(keyCode);
        // Double taps within 500 ms are recorded in hitCount2
        if((heldKeys & 0x1010) != 0)
        {
            long time = System.currentTimeMillis();
            // A second press within 500 ms turns state 3 into 4; the timestamp is reset so a third
            // press starts a new pair.
            if(hitCount2 == 3 && time - frameStamp < 500L)
            {
                hitCount2 = 4;
                frameStamp = 0L;
            } else
            {
                hitCount2 = 3;
                frameStamp = time;
            }
        }
        if((heldKeys & 0x2040) != 0)
        {
            long time = System.currentTimeMillis();
            if(hitCount2 == 5 && time - frameStamp < 500L)
            {
                hitCount2 = 6;
                frameStamp = 0L;
            } else
            {
                hitCount2 = 5;
                frameStamp = time;
            }
        }
    }

    public final void keyRepeated(int keyCode)
    {
        if(bestScore2 > 0)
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
            bonusTotal |= mask;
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

        case 48: // '0'
            return 1;

        case 49: // '1'
            return 2;

        case 50: // '2'
            return 4;

        case 51: // '3'
            return 8;

        case 52: // '4'
            return 16;

        case 53: // '5'
            return 32;

        case 54: // '6'
            return 64;

        case 55: // '7'
            return 128;

        case 56: // '8'
            return 256;

        case 57: // '9'
            return 512;

        case 42: // '*'
            return 0x40000;

        case 35: // '#'
            return 0x80000;
        }
    }

    public static AudioClip soundClips[] = new AudioClip[9];
    public static int currentSound = -1;
    private static byte levelBlocks[][] = new byte[3][];
    public static short charOffsets[][] = new short[3][];
    private static String resourcePath;
    private static int loadIndex;
    private static byte frameTable[][];
    public static int animDelays[] = new int[28];

    // Indexes a block of zero-terminated strings: charOffsets holds the position after each terminator
    private static void loadCharTable(int table, int block)
    {
        int count = 0;
        levelBlocks[table] = frameTable[block];
        for(int k = 0; k < levelBlocks[table].length; k++)
            if(levelBlocks[table][k] == 0)
                count++;

        charOffsets[table] = new short[count];
        for(int n = 0, pos = 0; pos < levelBlocks[table].length; pos++)
            if(levelBlocks[table][pos] == 0)
                charOffsets[table][n++] = (short)(pos + 1);

    }

    private static String getText(int table, int index)
    {
        // Entry index-1 holds the start of string index, so each string runs up to but not
        // including its zero terminator; index 0 starts at byte 0.
        int start = index != 0 ? charOffsets[table][index - 1] & 0xffff : 0;
        int length;
        // The length leaves out the terminator; for offsets {4, 9}, string 1 starts at 4 and is
        // 9-4-1 = 4 bytes long.
        if((length = (charOffsets[table][index] & 0xffff) - start - 1) == 0)
            return "";
        else
            return new String(levelBlocks[table], start, length);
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
                byte data[];
                (data = new byte[3])[0] = (byte)bonusCount;
                data[1] = (byte)ammo;
                data[2] = downPressed ? (byte) 1 : 0;
                if(recordenumeration.hasNextElement())
                    recordstore.setRecord(recordenumeration.nextRecordId(), data, 0, data.length);
                else
                    recordstore.addRecord(data, 0, data.length);
            } else
            if(recordenumeration.hasNextElement())
            {
                byte record[];
                bonusCount = (record = recordstore.getRecord(recordenumeration.nextRecordId()))[0];
                ammo = record[1];
                downPressed = record[2] != 0;
            } else
            {
                // With no saved record, play starts with no progress and no saved level; ammo of
                // -1 hides the continue entry.
                bonusCount = 0;
                ammo = -1;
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
            frameTable = new byte[count][];
            for(int j = 0; j < count; j++)
            {
                // The two length bytes are read low byte first, so bytes 0x10 0x02 give a block of
                // 0x210 = 528 bytes.
                frameTable[j] = new byte[(inputstream.read() & 0xff) + ((inputstream.read() & 0xff) << 8)];
                inputstream.read(frameTable[j]);
            }

            inputstream.close();
            System.gc();
        }
        catch(Exception ignored) { }
        System.gc();
    }

    private static void unloadData()
    {
        resourcePath = null;
        for(int i = 0; i < loadIndex; i++)
            frameTable[i] = null;

        frameTable = null;
        loadIndex = 0;
        System.gc();
    }

    private static void clearCommands()
    {
        if(backCommand2 != null)
            ((Displayable)instance).removeCommand(backCommand2);
        if(backCommand != null)
            ((Displayable)instance).removeCommand(backCommand);
        backCommand2 = null;
        backCommand = null;
        cursorY2 = -1;
        lastKey2 = -1;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == backCommand)
        {
            // The soft-key commands are turned into the same key codes that mapKey gives 0x8000
            // and 0x10000, so menus handle a command and a soft key press the same way.
            keyPressed(-600);
            keyReleased(-600);
            return;
        }
        if(command == backCommand2)
        {
            keyPressed(-700);
            keyReleased(-700);
        }
    }

    public int state;

    public int hitCooldown;

    public GameCanvas neighbors[] = new GameCanvas[3];

    public static GameCanvas lists[] = new GameCanvas[6];
    public int depth;
}

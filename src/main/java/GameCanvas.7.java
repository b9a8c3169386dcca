import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static int mode = 0;
    public static String resourceName;
    public static String messageText;
    public static String statusText;
    public static int score;
    public static int tick;
    public static boolean paused = false;
    public static GameCanvas player;
    public static int pendingState;
    private static int[] keyMasks = {262144, 524288, 2, 512, 256, 8, 4, 128, 524288};
    public static int selectedIndex = -1;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int cameraMode;
    public static int viewHeight;
    public static int roomIndex;
    public static GameCanvas[] actors;
    public static byte[] tileMap;
    public static byte[] tileFlags;
    public static byte[] objectData;
    public static byte[] triggerData;
    public static byte[] roomData;
    public static int currentLevel;
    public static int climbMode;
    public static int roomWidth;
    public static int roomHeight;
    public static int scrollX;
    public static int scrollTargetX;
    public static int scrollY;
    public static int scrollTargetY;
    public static int actorCount;
    public static int enemyCount;
    public static int activeRoom = -1;
    public static int spawnX;
    public static int spawnY;
    public static int checkpointX;
    public static int checkpointY;
    public static GameCanvas[] enemies;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int keysHeld;
    public static int keysPressed;
    public static AudioClip[] soundClips = new AudioClip[9];
    private static byte[][] layerBytes = new byte[3][];
    public static short[][] layerShorts = new short[3][];
    private static String resourcePath;
    public static short[][] spriteOffsets = new short[28][];
    public static byte[][][] spriteBytes = new byte[28][][];
    public static short[][][] spriteRects = new short[28][][];
    public static short[][] spriteSizes = new short[28][];
    public static Image[][][][] spriteImages = new Image[28][][][];
    public static boolean imagesLoaded;
    public int kind;
    public int animId;
    public int posX;
    public int posY;
    public int drawLayer;
    public int state;
    public int subState;
    public int hitCooldown;
    public int timer;
    public boolean hidden = false;
    public static boolean skipInteraction = false;
    public int currentAnim;
    public int frameIndex;
    public int frameTick;
    public int[] hitBox = new int[4];
    public int[] vars;
    public GameCanvas attached;
    public static GameCanvas primaryEnemy;
    /**
     * Positions are fixed-point with 12 fractional bits: one tile is 4096 units, so posX >> 12 is
     * the tile column and (tile << 12) is that tile's left or top edge.
     */
    public static GameCanvas secondaryEnemy;
    public static GameCanvas tertiaryEnemy;
    public static int shakeTimer;
    public static int nextHitTick = -1;

    private void updateHanging() {
        // vars[23] nonzero locks out all directional input while hanging; forwardHeld picks the
        // left or right key depending on which way the actor faces (bit 0 of animId set means
        // facing left).
        boolean leftHeld = vars[23] == 0 && (keysHeld & 0x1012) != 0;
        boolean rightHeld = vars[23] == 0 && (keysHeld & 0x2048) != 0;
        boolean upHeld = vars[23] == 0 && (keysHeld & 0x404) != 0;
        boolean forwardHeld = vars[23] == 0 && (animId & 1) != 0 ? leftHeld : rightHeld;
        // Bits 0x400 and 0x800 of animId mark upward and downward movement; they are cleared every
        // tick and set again only by the branch that moves the actor.
        animId &= ~0xc00;
        switch (subState) {
            case 0:
                setFrame(47);
                vars[21] = 0;
                if (upHeld && isOpenColumn(posX, posY)) {
                    subState = 1;
                } else if (leftHeld && isLedgeAhead(1)) {
                    resetTo((animId & 1) != 0 ? 47 : 48, 15, 3);
                    animId |= 1;
                } else if (rightHeld && isLedgeAhead(0)) {
                    resetTo((animId & 1) == 0 ? 47 : 48, 15, 3);
                    animId &= ~1;
                }
                // A negative timer means the hang has run out: after more than five ticks past
                // zero the actor is flagged as falling, and it drops by a step clamped through
                // clampParam until checkSurface finds ground.
                if (timer < 0) {
                    if (timer < -5) {
                        animId &= ~0x400;
                        animId |= 0x800;
                    }
                    posY += clampParam(3, 2048, 64);
                    checkSurface();
                    return;
                }
                break;
            case 1:
                vars[22] = 0;
                setFrame(49);
                if (isOpenColumn(posX, posY)) {
                    animId |= 0x400;
                    animId &= ~0x800;
                    if (isOnPit()) {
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
                        vars[3] = 0;
                        return;
                    }
                    break;
                }
                // When the column above is no longer open, the climb is abandoned: the 0x2000000
                // flag is cleared and posY returns to the height saved in vars[1].
                timer = 15;
                animId &= 0xfdffffff;
                vars[3] = 0;
                posY = vars[1];
                resetTo(47, 15, 0);
                break;
            case 3:
                if (isLedgeAhead(animId)) {
                    if (vars[21] == 1) {
                        // Right after a jump into a hang (vars[21] set), holding up counts the
                        // same as holding forward, so the climb continues.
                        forwardHeld |= upHeld;
                    }
                    setFrame(17);
                    if (!snapToLedge() && forwardHeld) {
                        break;
                    }
                    resetTo(47, 15, 0);
                    timer = 11;
                    vars[3] = 0;
                    return;
                }
                if (snapToLedge()) {
                    resetTo(47, 15, 0);
                    timer = 11;
                    vars[3] = 0;
                    return;
                }
                animId &= ~0xc00;
                state = 7;
                if ((keysHeld & 0x404) != 0) {
                    subState = 1;
                } else {
                    subState = 3;
                    vars[2] = posY;
                    vars[3] = -128;
                    // A horizontal speed of 2304 units (a little over half a tile per tick) starts
                    // the jump arc in the facing direction, with vars[3] = -128 as the initial
                    // vertical value.
                    vars[4] = (animId & 1) == 0 ? 2304 : -2304;
                    vars[18] = 0;
                }
                updateJump();
                return;
            default:
                break;
        }
    }

    private void updateJump() {
        animId &= ~0xc00;
        setFrame(8 + subState);
        int tileX = posX + 2048 >> 12;
        int tileY = posY >> 12;
        if (subState == 4 && frameIndex == 2) {
            int offset = 999;
            if ((animId & 1) == 0) {
                if (mapData(tileX + 0, tileX + 1, tileY + 1, tileY)) {
                    offset = 1;
                } else if (mapData(tileX - 1, tileX + 0, tileY + 1, tileY)) {
                    offset = 2;
                }
            } else if (mapData(tileX - 1, tileX - 2, tileY + 1, tileY)) {
                offset = -1;
            } else if (mapData(tileX + 0, tileX - 1, tileY + 1, tileY)) {
                offset = -2;
            }
            if (offset != 999) {
                // offset is the tile distance from the probe to the ledge edge (1 or 2, negated
                // when facing left); 999 marks "no ledge found" and must stay outside that range.
                posX = tileX - offset << 12;
                state = 9;
                subState = 0;
                updateLedgeLanding();
                applyMovement();
                return;
            }
            setRumble(10);
        }
        boolean lastFrame = isLastFrame();
        int frontX;
        if ((animId & 1) != 0) {
            frontX = tileX - 3;
        } else {
            frontX = tileX + 2;
        }
        if ((animId & 1) != 0) {
            if (subState == 0 && mapData(frontX - 1, frontX - 0, tileY - 4, tileY - 5)) {
                // 3840 is 15/16 of a tile, so the actor hangs just above the next tile row; the
                // second form adds one more tile (4096) for the higher ledge checked in subState
                // 1.
                posY = (tileY << 12) + 3840;
                state = 8;
                subState = 1;
                animId &= 0xfdffffff;
                return;
            }
            if (subState == 1 && mapData(frontX - 0, frontX + 1, tileY - 3, tileY - 4)) {
                posY = (tileY << 12) + 4096 + 3840;
                state = 8;
                subState = 1;
                climbUp();
                return;
            }
        } else {
            if (subState == 0 && mapData(frontX + 0, frontX - 1, tileY - 4, tileY - 5)) {
                posY = (tileY << 12) + 3840;
                state = 8;
                subState = 1;
                animId &= 0xfdffffff;
                return;
            }
            if (subState == 1 && mapData(frontX - 0, frontX - 1, tileY - 3, tileY - 4)) {
                posY = (tileY << 12) + 4096 + 3840;
                state = 8;
                subState = 1;
                climbUp();
                return;
            }
        }
        // While airborne, grabbing a ledge ends this update early; subState 4 is excluded because
        // it handles its own ledge check on frame 2 above.
        if (subState != 4 && getLedgeTile(false)) {
            return;
        }
        if (isOpenColumn(posX, posY)) {
            state = 15;
            if (climbMode == 0) {
                subState = 3;
                vars[21] = 1;
            } else {
                subState = 1;
            }
            updateHanging();
            return;
        }
        // The jump phases advance only when both tiles in front, at foot and head height, are
        // free; otherwise the actor is snapped to its tile column and either falls into a pit or
        // lands in state 4.
        if (!isWall(frontX, tileY) && !isWall(frontX, tileY - 1)) {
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
                        vars[2] = posY;
                        vars[3] = -128;
                        vars[4] = (animId & 1) == 0 ? 2304 : -2304;
                        vars[18] = 0;
                        return;
                    case 3:
                        {
                            posX += clampParam(4, 0, (animId & 1) == 0 ? -128 : 128);
                            posY += clampParam(3, 2048, 128);
                            int footY = posY + 9984 >> 12;
                            // The probe sits 5632 units (about 1.4 tiles) ahead when facing right
                            // and 9728 units (about 2.4 tiles) behind the origin when facing left,
                            // so both sides test the tile just past the sprite's front edge.
                            int probeX = posX + ((animId & 1) != 0 ? -9728 : 5632);
                            if (!isFloorClear(probeX, footY) && !isFloorClear(probeX, (posY >> 12) + 1)) {
                                // A jump whose horizontal speed has dropped below 1280 units per
                                // tick stops moving sideways and turns into a fall instead of a
                                // wall impact.
                                if (Math.abs(vars[4]) < 1280) {
                                    vars[4] = 0;
                                    state = 1;
                                    startFall();
                                    return;
                                }
                                // A fast jump that hits the probe while vars[18] exceeds 3 only
                                // flags the downward bit and keeps its state for the next tick.
                                if (vars[18] > 3) {
                                    animId |= 0x800;
                                    return;
                                }
                                break;
                            }
                            handleImpact();
                            return;
                        }
                    case 4:
                        if (hitCooldown <= 0) {
                            state = 3;
                            return;
                        }
                        if (checkBumpHit()) {
                            return;
                        }
                        state = 4;
                        subState = 0;
                        // The 1536-unit push carried over into state 4 points the same way the
                        // actor faces.
                        vars[22] = (animId & 1) == 0 ? 1536 : -1536;
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        posX = tileX << 12;
        if (!checkPitFall()) {
            setFrame(3);
            state = 4;
            subState = 0;
        }
    }

    private void climbUp() {
        // Clearing bits 0x4 and 0x8 stops any walking flags while the climb-up animation plays;
        // subState advances one step per finished animation until 3, which returns to standing.
        animId &= ~0xc;
        setFrame(14 + subState);
        if (isLastFrame()) {
            subState++;
        }
        if (subState == 3) {
            state = 4;
            subState = 0;
        }
    }

    private void updateLedgeLanding() {
        animId |= 0x800;
        animId &= ~0x40c;
        if (subState == 0) {
            setFrame(32);
            if (isLastFrame()) {
                subState = 1;
                return;
            }
        } else {
            setFrame(33);
            if ((keysPressed & 0x404) != 0 || isUpTriggered(false)) {
                animId ^= 1;
                animId &= ~0xc00;
                resetTo(34, 4, 0);
                return;
            }
            if ((keysPressed & 0x900) != 0 || isDownTriggered(false)) {
                animId &= ~0xc00;
                animId ^= 1;
                if (!getLedgeTile(true)) {
                    animId ^= 1;
                    // When there is no ledge on the opposite side, the actor steps off: 5120 units
                    // (1.25 tiles) sideways and 6144 units (1.5 tiles) down, then falls from rest
                    // at that height.
                    posX += (animId & 1) == 0 ? 5120 : -5120;
                    posY += 6144;
                    vars[2] = posY;
                    vars[3] = 0;
                    vars[4] = 0;
                    vars[18] = 0;
                    state = 1;
                    startFall();
                }
            }
        }
    }

    private void updateLadder() {
        animId &= ~0xc;
        // On a ladder the X position is kept 1024 or 3072 units (a quarter or three quarters of a
        // tile) into the tile depending on facing, so left and right climbers line up with the
        // rungs.
        posX = (posX & ~0xfff) + ((animId & 1) == 0 ? 1024 : 3072);
        int tileX = posX >> 12;
        int tileY = posY >> 12;
        // tile 4 is ladder; near the top when any of the three tiles above is not
        boolean nearTop = !(getTileNibble(tileX, tileY - 1) == 4 && getTileNibble(tileX, tileY - 2) == 4
                && getTileNibble(tileX, tileY - 3) == 4);
        if ((keysHeld & 0x404) != 0) {
            animId |= 0x400;
            animId &= ~0x800;
            if (!nearTop) {
                setFrame(26);
            }
            vars[3] = 0;
        } else if ((keysHeld & 0x900) != 0) {
            animId |= 0x800;
            animId &= ~0x400;
            setFrame(28);
            vars[3] = 0;
        } else {
            if (isDirectionHeld(false, animId ^ 1)) {
                // Pressing away from the ladder drops the actor 5888 units, centres it in the tile
                // (+2048), turns it round and starts a jump from subState 1.
                posY += 5888;
                posX = (posX & ~0xfff) + 2048;
                animId ^= 1;
                animId &= ~0xc00;
                state = 7;
                subState = 1;
                updateJump();
                return;
            }
            if (currentAnim != 26 && currentAnim != 28 || isLastFrame()) {
                setFrame(27);
                if (timer <= 0) {
                    animId &= ~0x400;
                    animId |= 0x800;
                    posY += clampParam(3, 2048, 64);
                    tileY = posY >> 12;
                }
            }
        }
        int nearX = tileX;
        int farX = tileX;
        if ((animId & 1) == 0) {
            nearX--;
            farX -= 2;
        } else {
            nearX++;
            farX += 2;
        }
        // Holding up with a ledge beside the top of the ladder moves the actor two tiles over and
        // one tile plus 3840 units below the probe row, then starts climbing up.
        if ((keysHeld & 0x404) != 0 && mapData(tileX, nearX, tileY - 3, tileY - 4)) {
            posX = farX << 12;
            posY = (tileY << 12) + 4096 + 3840;
            state = 8;
            subState = 1;
            animId &= ~0xc00;
            climbUp();
            return;
        }
        if (nearTop && currentAnim != 28) {
            setFrame(27);
            return;
        }
        // Once the tile at the actor's feet is no longer ladder, it steps off sideways (4096 units
        // left or 2048 right) and down 2.5 tiles (10240), then lands unless a pit swallows it.
        if (getTileNibble(tileX, tileY) != 4) {
            if ((animId & 1) == 0) {
                posX -= 4096;
            } else {
                posX += 2048;
            }
            posY += 10240;
            if (!checkPitFall()) {
                vars[2] = posY;
                snapToFloor();
                handleImpact();
            }
            animId &= ~0xc00;
        }
    }

    private void handleCollision(int cause) {
        vars[22] = 0;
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
                    int shift = (animId & 1) == 0 ? 5632 : -9728;
                    posX += shift;
                    snapToFloor();
                    posX -= shift;
                    posY -= 5888;
                    subState = 4;
                    return;
                }
                setRumble(10);
                if (hitCooldown > 0) {
                    resetTo(1, 4, 0);
                    return;
                }
                beginHold(41, 8);
                return;
            case 6:
                if (!checkPitFall()) {
                    if (hitCooldown <= 0) {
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
                    if (hitCooldown <= 0) {
                        beginHold(25, 8);
                    } else {
                        resetTo(25, 4, 0);
                    }
                    playSound(4);
                    return;
                }
                break;
            case 13:
                if (hitCooldown <= 0) {
                    if (state != 4 && state != 5 && state != 6) {
                        vars[2] = posY;
                        vars[3] = 0;
                        vars[4] = 0;
                        vars[18] = 0;
                        state = 1;
                        startFall();
                        return;
                    }
                    beginHold(43, 8);
                    return;
                }
                vars[8] = 10;
                return;
            case 15:
            case 16:
                if (hitCooldown <= 0) {
                    if (!checkPitFall()) {
                        beginHold(2, 8);
                        return;
                    }
                    break;
                }
                if (state == 15) {
                    int holdTime;
                    if (vars[23] > 0) {
                        holdTime = 1;
                        vars[23] = 8;
                        vars[2] = posY;
                        vars[3] = 0;
                        vars[4] = 0;
                    } else {
                        holdTime = 15;
                    }
                    resetTo((animId & 1) == 0 ? 46 : 46, holdTime, 0);
                    vars[3] = 0;
                    return;
                }
                if (state != 0) {
                    // Cause 15 sets vars[8] to 6 or 7, keeping its lowest bit; cause 16 resets it
                    // to 0. State 0 leaves it unchanged.
                    vars[8] = cause == 15 ? (vars[8] & 1) + 6 : 0;
                }
                break;
            default:
                break;
        }
    }

    private void updateCutscene() {
        animId |= 0x2000000;
        if (skipUpdate()) {
            return;
        }
        switch (state) {
            case 4:
                if (currentLevel == 6) {
                    drawLayer = 0;
                }
                if (player.posX < posX) {
                    animId &= ~1;
                } else {
                    animId |= 1;
                }
                setFrame(9);
                return;
            case 5:
                drawLayer = 0;
                if (player.posX < posX) {
                    animId &= ~1;
                } else {
                    animId |= 1;
                }
                setFrame(9);
                return;
            case 6:
                drawLayer = 2;
                switch (subState) {
                    case 0:
                        setFrame(9);
                        if (player.state == 13 && player.subState == 5) {
                            subState = 1;
                        }
                        break;
                    case 1:
                        setFrame(10);
                        if (getTileNibble(posX >> 12, posY >> 12) == 3) {
                            subState = 2;
                        }
                        break;
                    case 2:
                        setFrame(14);
                        if (getTileNibble(posX >> 12, posY >> 12) != 3 && isLastFrame()) {
                            subState = 3;
                            timer = 10;
                            break;
                        }
                        if (player.subState == 6) {
                            state = 8;
                        }
                        break;
                    case 3:
                        cameraMode = -1;
                        setFrame(10);
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                setFrame(0);
                posY += 768;
                // The falling figure moves down 768 units per tick until it passes 36864 units
                // (nine tiles) below the scroll offset, then the scene changes.
                if (posY <= 36864 - scrollY) {
                    return;
                }
                pendingState = 2;
                changeScene(1, 3);
                break;
            default:
                break;
        }
    }

    private void pushAgainstPlayer(int pushMode) {
        if (pushMode != 0) {
            int reach = vars[22];
            // The push only applies when the two actors are within two tiles vertically (8192) and
            // closer horizontally than the reach kept in vars[22].
            boolean inRange = Math.abs(player.posY - posY) < 8192 && Math.abs(this.posX - player.posX) < reach;
            if (inRange) {
                if (player.kind == 196608 && player.state == 1) {
                    timer = 7;
                    state = 7;
                    return;
                }
                if (player.kind == 458754 && (player.state == 1 || player.state == 7 && player.subState >= 2 && player.subState <= 4)) {
                    detach(attached);
                    timer = 20;
                    resetEntity(40, 15);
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
                    animId |= 1;
                } else {
                    animId &= ~1;
                }
                setFrame(36);
                if (timer <= 0) {
                    // A negative timer normally ends the wait, but for kind 10027014 it stays
                    // idle; a timer of exactly zero turns it round for every kind.
                    if (timer != 0 && kind == 10027014) {
                        return;
                    }
                    if (subState == 1) {
                        animId &= ~1;
                        vars[6] = 2;
                    } else {
                        animId |= 1;
                        vars[6] = 3;
                    }
                    subState = 6;
                    setFrame(62);
                    return;
                }
                break;
            case 2:
                if (posX >= vars[15]) {
                    subState = 0;
                    timer = vars[17];
                    return;
                }
                animId |= 4;
                setFrame(vars[20]);
                return;
            case 3:
                if (posX <= vars[14]) {
                    subState = 1;
                    timer = vars[16];
                    return;
                }
                animId |= 4;
                setFrame(vars[20]);
                break;
            case 4:
                setFrame(vars[19]);
                // If the Y saved in vars[18] no longer matches, the patrol bounds collapse to the
                // current X and the wait timers become -1, so the actor turns round on the spot.
                if (vars[18] != posY) {
                    vars[14] = posX;
                    vars[15] = posX;
                    vars[16] = -1;
                    vars[17] = -1;
                }
                if (towardsRight) {
                    if (posX < vars[15]) {
                        subState = 2;
                        return;
                    }
                    subState = 0;
                    timer = vars[17];
                    return;
                }
                if (posX > vars[14]) {
                    subState = 3;
                    return;
                }
                subState = 1;
                timer = vars[16];
                return;
            case 6:
                animId |= 4;
                setFrame(vars[21]);
                if (isLastFrame()) {
                    subState = vars[6];
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void updateChase() {
        // vars[29] is the chase range, reset to 73728 units (18 tiles) on every tick; within 24576
        // units (6 tiles) the chase turns into an attack in state 6.
        vars[29] = 73728;
        switch (subState) {
            case 0:
                setFrame(5);
                faceTowards(player);
                if (timer <= 0) {
                    if (isWithinRange(player, vars[29])) {
                        subState = 1;
                        return;
                    }
                    state = 4;
                    subState = 4;
                    return;
                }
                break;
            case 1:
                if (isWithinRange(player, 24576)) {
                    state = 6;
                    subState = 0;
                    timer = 1;
                    return;
                }
                if (!isWithinRange(player, vars[29])) {
                    state = 4;
                    subState = 4;
                    return;
                }
                if (isPathClear(3, 2, true)) {
                    animId |= 4;
                    setFrame(6);
                    return;
                }
                state = 4;
                subState = 4;
                break;
            default:
                break;
        }
    }

    private int getInteractionType() {
        if (skipInteraction) {
            skipInteraction = false;
            return 0;
        }
        // Interaction applies only while the player has no attached actor and has hitCooldown
        // left; result 1 or 2 depends on the animations of both actors, and 0 means none. The skip
        // flag is cleared here, so it suppresses exactly one call.
        if (player.attached == null && player.hitCooldown > 0) {
            int playerAnim;
            if ((playerAnim = player.currentAnim) != 21 && playerAnim != 22 && playerAnim != 23) {
                if (this.currentAnim != 6 && this.currentAnim != 4 && playerAnim != 14 && playerAnim != 15 && playerAnim != 16
                        && playerAnim != 32 && playerAnim != 33 && playerAnim != 34 && playerAnim != 9 && playerAnim != 10
                        && playerAnim != 11 && playerAnim != 97 && playerAnim != 47 && playerAnim != 48 && playerAnim != 47
                        && playerAnim != 17 && playerAnim != 49 && playerAnim != 47 && playerAnim != 85) {
                    return 1;
                }
                return 2;
            }
            return 0;
        }
        return 0;
    }

    private void checkAmbush() {
        if (getDistance() < vars[32] && canSee(player) && isPathClear(2, 1, false)) {
            state = 6;
            subState = 2;
        }
    }

    private boolean isPathClear(int steps, int height, boolean backwards) {
        int tileX = posX >> 12;
        int step = -1;
        if ((animId & 1) == 0) {
            step = 1;
        }
        // The scan walks steps tiles in front of the actor (or behind it when backwards is set),
        // needing solid floor one row below the feet and no wall up to height rows above; then the
        // landing span of ±vars[10] units around the target must be floor too.
        int footY = (posY >> 12) + 1;
        if (backwards) {
            step = -step;
        }
        for (int s = 0; s < steps; s++) {
            tileX += step;
            if (!isSolidFloor(tileX, footY)) {
                return false;
            }
            for (int h = 1; h <= height; h++) {
                if (isWall(tileX, footY - h)) {
                    return false;
                }
            }
        }
        int distance = steps << 12;
        int targetX = posX + (step == 1 ? distance : -distance);
        int fromTile = targetX - vars[10] >> 12;
        int toTile = targetX + vars[10] >> 12;
        for (int t = fromTile; t <= toTile; t++) {
            if (!isSolidFloor(t, footY)) {
                return false;
            }
        }
        return true;
    }

    private void performAttack(int anim, int hitFrame, int hitParam, int hitTime) {
        int playerAnim = player.currentAnim;
        // Only the three enemies held in the primary, secondary and tertiary slots may attack; any
        // other enemy, or a player with an attached actor, animation 0 or state 14, sends it back
        // to subState 1.
        if (player.attached == null && (this == primaryEnemy || this == secondaryEnemy || this == tertiaryEnemy) && playerAnim != 0
                && player.state != 14) {
            if (playerAnim == 19) {
                subState = 2;
                return;
            }
            setFrame(anim);
            // A hit lands only on the attack frame's first tick with the hit boxes overlapping,
            // and no more than once every 40 ticks across all enemies, because nextHitTick is
            // shared.
            if (frameIndex == hitFrame && frameTick == 0 && boxesOverlap(player.hitBox, hitBox) && nextHitTick < tick) {
                player.resetEntity(hitParam, hitTime);
                nextHitTick = tick + 40;
            }
            if (isLastFrame()) {
                subState = 0;
                timer = 7;
                shakeTimer = 6;
                if (anim == 17) {
                    subState = 7;
                }
            }
            return;
        }
        subState = 1;
    }
}

import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static int gameState = 0;
    public static String titleText;
    public static String messageText;
    public static String infoText;
    public static int menuSelection;
    public static GameCanvas player;
    public static int frameCounter;
    private static int[]  flagMasks      = {0x40000, 0x80000, 0x2, 0x200, 0x100, 0x8, 0x4, 0x80, 0x80000};
    private static boolean cheatUnlocked = false;
    public static Command backCommand2;
    public static int nextScreen = -1;
    public static int levelNumber;
    public static int clipHeight;
    public static int checkpoint;
    public static int score;
    public static int lives;
    public static int continues;
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static byte[] tileMap;
    public static byte[] tileFlags;
    public static int clipMaxY;
    public static byte[] spawnData;
    public static byte[] spawnFlags;
    public static int spawnCount;
    public static boolean paused;
    public static int scrollX;
    public static int cameraY;
    public static Graphics offscreenGraphics;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int shakeTimer;
    public static int[] keyCodes;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static long lastFrameTime;
    public static AudioClip[] audioClips = new AudioClip[9];
    public static int playingClip = -1;
    private static byte[][] soundBuffers = new byte[3][];
    public static short[][] frameTables = new short[3][];
    public static byte[][] imageBytes = new byte[28][];
    public static int loadProgress;
    public static int bossPhase;
    public static int bossHealth;
    public static int bossTimer;
    public static int bonusTimer;

    public int kind;
    public int flags;
    public int energy;
    public int posX;
    public int posY;
    public int state;
    public int subState;
    public int hitCooldown;
    public int timer;
    public int animId;
    public int combo;
    public int attackCounter;
    public int[] bounds = new int[4];
    public int[] params;
    public GameCanvas target;
    public GameCanvas[] neighbors = new GameCanvas[3];
    public static GameCanvas[] lists = new GameCanvas[6];
    public static GameCanvas bossBody;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int[] screenRect = new int[4];

    private final void stepState(int mode) {
        switch (mode) {
            case 1: {
                snapToFloor();
                beginHold(23, 8);
                setRumble(4);
                break;
            }
            case 2: {
                if (checkLanding()) {
                    beginHold(23, 4);
                } else {
                    if (hitCooldown <= 0) {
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
                            tryAdvance(2);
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
                } else if (hitCooldown > 0) {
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

    private final void updateRacer() {
        // Sets the high flag bits on every frame before state handling so they cannot stay
        // cleared.
        flags |= -1040187392;
        if (updateByState2()) return;

        switch (state) {
            case 4: {
                boolean p1hasItem  = (player.posY - posY >= 4096)
                        && player.animId != 24 && player.animId != 22 && player.animId != 21 && player.animId != 0
                        && (flags & 1048576) == 0;

                boolean farX = Math.abs(posX - player.posX) > 4608;
                if (checkPitFall()) return;
                if (checkLanding()) return;
                handleBlocked();
                setFrame(110);

                if (!isAheadOf(player)) {
                    flags ^= 1;
                    resetTo(117, 4, 0);
                    return;
                }
                // When the player is below and free, the actor turns back only if close, or far
                // but able to step 3840 ahead; otherwise turning is tried without that check.
                if (p1hasItem && !farX || p1hasItem && farX && canStepForward(3840)) {
                    if (tryTurnAround()) {
                        resetTo(21, 9, 0);
                        timer = 58;
                        return;
                    }
                    break;
                } else if (p1hasItem && tryTurnAround()) {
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
                        updateCharge();
                        return;
                    }
                    state = 5;
                    return;
                }
                break;
            }
            case 5: {
                if (tryRecover()) {
                    flags &= -33554433;
                    state = 4;
                    return;
                }
                if (handleBlocked()) return;
                boolean clearLeft    = posX - player.posX >  4608;
                boolean clearRight   = player.posX - posX >  4608;
                boolean needYield    = posX - player.posX >  12800;
                boolean needWaitRight = player.posX - posX >  12800;

                if (!isAheadOf(player)) {
                    flags ^= 1;
                    timer = 8;
                    resetTo(117, 4, 0);
                    return;
                }
                if (!needYield && !needWaitRight || canStepForward(6144)) {
                    if (!clearLeft && !clearRight) {
                        if (isLastFrame()) {
                            state    = 4;
                            subState = 0;
                            timer    = 8;
                            return;
                        }
                    } else {
                        if (isLastFrame()) {
                            setFrame(111);
                            return;
                        }
                    }
                } else {
                    setFrame(112);
                    return;
                }
                break;
            }
            case 7: {
                updateAttack2();
                return;
            }
            case 8: {
                updateJump2();
                return;
            }
            case 9: {
                if (subState != 0) {
                    if (subState == 1 && (timer < 0 || player.params[26] == 1) && player.params[26] == 1) {
                        updateBounce();
                        return;
                    }
                    break;
                }
                int col  = posY >> 12;
                int span = 0;
                // Counts empty rows below the actor up to clipMaxY; fewer than five means the drop
                // is short enough to bounce instead.
                while (col < clipMaxY) {
                    if (isFloorClear(posX, col)) break;
                    ++col;
                    ++span;
                }
                if (span < 5) {
                    updateBounce();
                    return;
                }
                // The two x ranges, each 4096 wide, and the y range 58368..74752 are fixed map
                // areas where dropping off ends the actor when clipHeight is -1.
                boolean inDeathZone = ((posX >= 202752 && posX <= 206848) && posY >= 58368 && posY <= 74752)
                        || ((posX >= 125952 && posX <= 130048) && posY >= 58368 && posY <= 74752);
                setFrame(57);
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
                        setMode(-1);
                        return;
                    }
                }
                if (!inDeathZone && player.posY < posY) {
                    state    = 8;
                    subState = 1;
                    posY += 4096;
                    updateJump2();
                }
                if (inDeathZone && clipHeight == -1) {
                    setMode(2);
                    return;
                }
                break;
            }
            case 10: {
                setFrame(110);
                break;
            }
            case 11: {
                updateDeath();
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

    private final boolean tryRecover() {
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
     * Once hitCooldown reaches zero, a pending event in params[28] fires exactly once (it is then
     * set to -1) and the attached actor is removed.
     */
    private final void updateAction() {
        if (hitCooldown <= 0) {
            if (params[28] > 0) {
                applyEvent(params[28], params[29]);
                params[28] = -1;
            }
            if (target != null) {
                removeActor(target);
            }
        }

        if (updateByState2()) return;

        switch (state) {
            case 10: {
                if (isOverlapping()) {
                    startOvertake();
                } else {
                    updateRun((flags & 1) == 0);
                    updateFollowMode();
                }
                break;
            }
            case 11: {
                updateApproach();
                break;
            }
            case 12: {
                updatePassing();
                break;
            }
        }
    }

    private final void updateFollowMode() {
        int mode = 0;
        if (state != 13 && player.state != 8 && player.hitCooldown > 0) {
            mode = (player.animId == 21 || player.animId == 24) ? 2 : 1;
        }
        pushPlayers(mode);
    }

    private final boolean isOverlapping() {
        if ((flags & 4096) == 0) return false;
        if (cameraY == 1) {
            faceTowards(player);
        }
        // player.posY is shifted by 8192 only for the distance test while the player is in state
        // 9, then restored, so the real position never changes.
        int saveY = player.posY;
        int tmpY = (player.state == 9) ? saveY + 8192 : saveY;
        player.posY = tmpY;
        boolean result = isNear(player, 24576) || isNear(bossBody, 24576);
        player.posY = saveY;
        return result;
    }

    private final void startOvertake() {
        removeActor(target);
        setFrame(3);
        target = spawnEffect(64, this);
        timer  = 2;
        state  = 11;
        subState = 0;
    }

    private final void startSwerve() {
        removeActor(target);
        target   = spawnEffect(60, this);
        timer    = 2;
        state    = 11;
        subState = 1;
    }

    private final void updateApproach() {
        setFrame(3);
        if (subState == 1) {
            if (isOverlapping()) {
                startOvertake();
            }
        } else if (subState == 0 && !isOverlapping()) {
            startSwerve();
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
        updateFollowMode();
    }

    private final void updatePassing() {
        switch (subState) {
            case 0: {
                setFrame(108);
                if (!isOverlapping()) {
                    state    = 10;
                    subState = 4;
                }
                if (timer <= 0) {
                    subState = 1;
                }
                break;
            }
            case 1: {
                setFrame(37);
                // The projectile spawns only on combo 6 with attackCounter 0, so it is created
                // once per attack cycle.
                if (combo == 6 && attackCounter == 0) {
                    int fxX = (posX >> 8) + (((flags & 1) != 0) ? -24 : 24);
                    int fxY = (posY >> 8) - 23;
                    // 1638400 / 23 = 71234, which is 6400 in 8.8 fixed point spread over 23.
                    int fxSpeed = 1638400 / 23;
                    int[] fxParams = { fxX, fxY, 256, 0, 112, fxSpeed, 0, 0 };
                    GameCanvas fx = new GameCanvas(40, 15, fxX << 8, fxY << 8, fxParams);
                    fx.flags |= flags & 1;
                    fx.setFrame(38);
                }
                if (isLastFrame()) {
                    state    = 12;
                    subState = 0;
                    timer    = 20;
                }
                break;
            }
        }
        updateFollowMode();
    }

    private final void handleCollision(int event) {
        if (event == 2 || event == 1) {
            beginHold(1, 100);
        } else {
            hitCooldown = 0;
            beginHold(23, 100);
            playSound(8);
        }
    }

    private final void moveAlongTrack(int delta) {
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
    private final int scaleByCurve(int raw, int sign) {
        int shifted = raw << 8;
        int scaled = shifted * params[sign + 2] >> 8;
        int squared = scaled * scaled / params[sign + 5] - shifted * params[sign + 3] / params[sign + 2];
        return squared >> 8;
    }

    private final void advanceAlongCurve(int delta) {
        params[7] += delta;
        int sx = ((flags & 1) == 0) ? params[7] : -params[7];
        posX = params[0] + sx << 8;
        int sy = scaleByCurve(params[7], 0);
        posY = params[1] + sy << 8;
    }

    /**
     * Needs a target with hitCooldown above zero whose box overlaps this one; on a hit this actor
     * is always removed, and a negative action skips triggering any reaction on the target.
     */
    private final boolean tryCollideWith(GameCanvas other, int action, int actionType) {
        if (other == null || other.hitCooldown <= 0) return false;
        computeBounds();
        other.copyBounds(screenRect);
        if (!rectsOverlap(bounds, screenRect)) return false;
        if (action >= 0) {
            other.startTimedAction(action, actionType);
        }
        removeActor(this);
        if (params[6] == 1) {
            player.params[25]--;
            player.updateVisibility(true);
        }
        return true;
    }

    /**
     * Sweeps the path from (prevX, prevY) to the current position in 2 or 4 equal steps so fast
     * movers cannot pass through a thin target in one frame; posX and posY are overwritten during
     * the sweep and stay wherever a hit occurred.
     */
    private final void resolveOvertakeCollisions(boolean steps2, int prevX, int prevY) {
        int curX = posX;
        int curY = posY;
        GameCanvas actor = lists[0];

        while (actor != null) {
            // Skips actors carrying flag 8388608, and those that have neither flag 1073741824 nor
            // flag 4096.
            if ((actor.flags & 8388608) != 0 || (actor.flags & 1073741824) == 0 && (actor.flags & 4096) == 0) {
                actor = actor.neighbors[0];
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
            actor = actor.neighbors[0];
        }
    }

    /**
     * The actor is removed when it enters a blocking tile, loses flag 8192, or, once below its
     * start row params[1], meets a blocking tile directly above; a counted kind (params[6] == 1)
     * also lowers the player's params[25].
     */
    private final void updateCarMotion() {
        if (isBlockingTile(posX >> 12, posY >> 12)
                || (flags & 8192) == 0
                || params[1] << 8 < posY && isBlockingTile(posX >> 12, (posY >> 12) - 1)) {
            removeActor(this);
            if (params[6] == 1) {
                player.params[25]--;
                player.updateVisibility(true);
            }
            return;
        }

        switch (params[6]) {
            case 0: {
                resolveOvertakeCollisions(true, posX, posY);
                advanceAlongCurve(8);
                break;
            }
            case 1: {
                int prevX = posX;
                int prevY = posY;
                advanceAlongCurve(16);
                // A vertical change of at most 2 counts as level flight; bit 2 of flags marks
                // downward motion, and combo 1 marks climbing or diving.
                if (Math.abs(prevY - posY) <= 2) {
                    combo = 0;
                    flags &= -3;
                } else if (prevY < posY) {
                    combo = 1;
                    flags |= 2;
                } else {
                    combo = 1;
                    flags &= -3;
                }
                resolveOvertakeCollisions(false, prevX, prevY);
                break;
            }
            case 3: {
                moveAlongTrack(7);
                tryCollideWith(player, 1, 16);
                break;
            }
        }
    }

    private final void steerAndMove() {
        int steerDelta = params[2];
        int throttle   = params[3];

        if (steerDelta != 0 || throttle != 0) {
            // A pendulum step: angular speed steerDelta is added twice into the angle, then
            // gravity removes twice the sine of (90 - angle) degrees; on the moving kind a change
            // of swing side loses an eighth of the speed as damping.
            throttle += steerDelta << 1;
            steerDelta -= sinDegrees(90 - (throttle >> 8)) << 1;
            if (params[6] == 1) {
                int prevDir = subState;
                subState = (throttle > 0) ? 1 : -1;
                if (prevDir != subState) {
                    steerDelta -= steerDelta >> 3;
                }
            }
        }

        // While the player hangs on, player.updateControl reads and may change params[2] and
        // params[3], so the local copies are stored first and reloaded afterwards.
        if (state == 1) {
            params[2] = steerDelta;
            params[3] = throttle;
            player.updateControl();
            steerDelta = params[2];
            throttle   = params[3];
        }

        switch (state) {
            case 0: {
                // A grab needs the player falling or in state 1 behind the chain, not already
                // holding (bit 262144), alive, and not last attached to this same actor, whose
                // energy is stored in params[24].
                if ((player.state == 7 || player.state == 1 && player.isAheadOf(this))
                        && player.params[24] != energy
                        && (player.flags & 262144) == 0
                        && player.hitCooldown > 0) {
                    int lane = findOpenLane();
                    if (lane >= 0) {
                        // Lane 0 is turned into 1 so the player never sits at the anchor point
                        // itself.
                        params[1] = (lane == 0) ? 1 : lane;
                        state      = 1;
                        player.target = this;
                        if ((flags & 4194304) == 0) {
                            if (params[1] == 0) params[1] = 2;
                            // The moving kind gets a push in the player's facing direction when
                            // grabbed: 512 added to the angle and 1280 to the angular speed, with
                            // the sign set by bit 0 of the player's flags.
                            if (params[6] == 1) {
                                if ((player.flags & 1) != 0) {
                                    throttle   -= 512;
                                    steerDelta -= 1280;
                                } else {
                                    throttle   += 512;
                                    steerDelta += 1280;
                                }
                            }
                            params[2] = steerDelta;
                            params[3] = throttle;
                        }
                        placePlayer();
                        player.flags |= 262144;
                        player.state = 4;
                        player.subState = 0;
                        player.params[24] = energy;
                        player.setFrame(34);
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
        if (throttle < -20480) {
            throttle   = -20480;
            steerDelta = 0;
        }
        if (throttle > 20480) {
            throttle   = 20480;
            steerDelta = 0;
        }
        // When both values lie within -127..127 they count as at rest and are zeroed, which stops
        // endless small swinging.
        if ((throttle & -128) == 0 && (steerDelta & -128) == 0) {
            steerDelta = 0;
            throttle   = 0;
        }
        params[2] = steerDelta;
        params[3] = throttle;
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
    private final int findOpenLane() {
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
        p.copyBounds(screenRect);
        // With flag 4194304 set, the player's box is trimmed to at most 8192 above the player's
        // position, and in state 7 narrowed to 2048 wide, so only a tighter grab lands.
        if ((flags & 4194304) != 0) {
            if (screenRect[1] < p.posY - 8192) {
                screenRect[1] = p.posY - 8192;
            }
            if (p.state == 7) {
                screenRect[0] = p.posX - 1024;
                screenRect[2] = p.posX + 1024;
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
            if (rectsOverlap(screenRect, bounds)) {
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
                if (rectsOverlap(screenRect, bounds)) {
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
}

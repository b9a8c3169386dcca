import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public static int gameState = 0;
    public static GameCanvas instance;
    public static String title;
    public static String subtitleText;
    public static String helpText;
    public static int levelIndex;
    public static boolean hintShown = false;
    public static boolean musicOn = false;
    private static int[] flagMasks = {
        0x00040000,
        0x00080000,
        0x00000002,
        0x00000200,
        0x00000100,
        0x00000008,
        0x00000004,
        0x00000080,
        0x00080000 };
    public static int blinkTimer;
    public static int levelNumber;
    public static int score;
    public static int lives;
    public static int activeEvent;
    public static byte[] levelData;
    public static byte[] levelData2;
    public static byte[] collisionData;
    public static byte[] animData;
    public static byte[] tileData;
    public static int difficulty2;
    public static boolean soundOn;
    public static int offsetX;
    public static int shakeTimer;
    public static int cameraX;
    public static int cameraY;
    public static int fallSpeed;
    public static int exitX;
    public static int exitY;
    public static int scrollX;
    public static int scrollY;
    public static int animCounter;
    public static int bestScore;
    public static int bonusCount;
    public static int ammoCount;
    public static int fadeTarget = -1;
    public static int hitCount;
    public static int friction;
    public static boolean facesLeft;
    public static boolean keyLeft;
    public static boolean downPressed;
    public static boolean flagsEnabled;
    public static boolean fireArmed = true;
    public static boolean musicEnabled;
    public static int inputHeld;
    public static int inputPressed;
    public static AudioClip[] soundClips = new AudioClip[9];
    private static byte[][] mapData = new byte[3][];
    private static String resourcePath;
    public static byte[][] cachedTileData = new byte[28][];
    public static byte[][] compressedFrames = new byte[28][];
    public static short[][] frameDurations = new short[28][];
    public static byte[][] animFrames2 = new byte[28][];
    public static byte[][][] animBytes = new byte[28][][];
    public static short[][] frameOffsets = new short[28][];
    public static boolean forceRedraw;
    public int kind;
    public int flags;
    public int posX;
    public int posY;
    public int state;
    public int subState;
    public int hitCooldown;
    public int timer;
    public boolean active = false;
    public static boolean disabled = false;
    public int animId;
    public int combo;
    public int frameTick;
    public int[] bounds = new int[4];
    public int[] params;
    public GameCanvas target;
    public GameCanvas[] neighbors = new GameCanvas[3];
    public static GameCanvas[] lists = new GameCanvas[6];
    public static GameCanvas actorRef1;
    public static GameCanvas bossBody;
    public static GameCanvas exitSprite;
    public static GameCanvas cursorSprite;
    public static int attackCounter;
    public static int cooldown;
    public int depth;
    public static int lastX = -1;
    public static int bounceCount = 0;

    private void update()
    {
        setBanner(-1);
        if (cooldown > 0)
        {
            cooldown -= 1;
        }
        scanNeighbors();
        exitSprite = checkTarget(exitSprite, 15);
        cursorSprite = checkTarget(cursorSprite, 16);
        // These flag bits are set again on every update, so clearing them elsewhere lasts only
        // until the next tick.
        this.flags |= 0xC200000C;
        this.params[18] += 1;
        // keep the position inside the playfield bounds
        if (soundOn && this.hitCooldown > 0)
        {
            // Bounds are 1 to 10 tiles in fixed point, shifted by the current offsets, and apply
            // only while soundOn is set and hitCooldown is positive.
            if (this.posX < 4096 - offsetX)
                this.posX = 4096 - offsetX;
            if (this.posX > 40960 - offsetX)
                this.posX = 40960 - offsetX;
            if (this.posY < 4096 - shakeTimer)
                this.posY = 4096 - shakeTimer;
            if (this.posY > 40960 - shakeTimer)
                this.posY = 40960 - shakeTimer;
        }
        // When the earlier state handler takes the tick, the resets and state dispatch below are
        // skipped.
        if (updateByState2())
            return;
        // Horizontal speed survives only in states 4, 5 and 6; any other state stops sliding.
        if (this.state != 4 && this.state != 5 && this.state != 6)
        {
            this.params[22] = 0;
        }
        if (this.state != 6)
        {
            this.depth = 0;
        }
        switch (this.state)
        {
        case 4:
            updateIdle2();
            return;
        case 6:
            updateRunning();
            return;
        case 7:
            updateGroundState();
            return;
        case 8:
            advanceRise();
            return;
        case 9:
            updateHoldState();
            return;
        case 10:
            updateTurnState();
            return;
        case 11:
            stepAnim(19);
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
            stepAnim(30);
            if (this.timer % 3 == 0)
            {
                this.hitCooldown += 5;
                // The cooldown grows by 5 every third tick and is capped at 100, which
                // checkAttackInput uses as the limit for starting a grab.
                if (this.hitCooldown > 100)
                    this.hitCooldown = 100;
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
                stepAnim(36);
                if (inputHeld != 0)
                {
                    setMode(-1);
                    this.timer = 18;
                    this.subState = 1;
                }
                break;
            case 1:
                if (updatePhysics())
                {
                    this.state = 4;
                    this.subState = 0;
                    // The mask clears the two bits that checkAttackInput set on actorRef1 with
                    // 0x20800000.
                    actorRef1.flags &= 0xDF7FFFFF;
                    break;
                }

                if (activeEvent >= 0)
                    break;
                this.subState = 2;
                this.timer = 2;
                break;
            case 2:
                stepAnim(36);
                if (this.timer < 0)
                    this.subState = 3;
                break;
            case 3:
                stepAnim(37);
                if (isLastFrame())
                {
                    setMode(2);
                    setPhase(1, 5);
                    this.timer = 20;
                    this.subState = 4;
                    soundOn = true;
                }
                break;
            case 4:
                stepAnim(38);
                if ((inputHeld & 0x3050) != 0)
                {
                    setMode(-1);
                    this.subState = 5;
                }
                break;
            case 5:
                stepAnim(38);
                // Moves on to the end animation when physics finishes or no event is active.
                if ((!updatePhysics()) && activeEvent >= 0)
                    break;
                this.subState = 6;
                break;
            case 6:
                stepAnim(39);
                if (isLastFrame())
                {
                    this.state = 4;
                    this.subState = 0;
                    removeActor(actorRef1);
                    actorRef1 = null;
                    soundOn = false;
                }
                break;
            default:
                break;
            }
            break;
        case 14:
            if (this.timer > 0)
            {
                stepAnim(13);
                if (handleLanding())
                    return;

                setBanner(3);
            }
            else
            {
                beginHold(2, 0);
            }
            break;
        case 15:
            tryStartAttack();
            return;
        default:
            break;
        }
    }

    private boolean handleLanding()
    {
        if (isDirectionHeld(false, this.flags))
        {
            updateWallGrab();
            return true;
        }
        if (isDirectionHeld(false, this.flags ^ 0x1))
        {
            this.flags ^= 1;
            updateWallGrab();
            return true;
        }
        return false;
    }

    private void updateIdle2()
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
        attackCounter = 0;
        // Either sprite being present counts as having something nearby, which switches to the
        // alert animation.
        int hasSprite = exitSprite == null && cursorSprite == null ? 0 : 1;
        this.params[18] = 0;
        this.params[23] = 0;
        if (hasSprite != 0)
            stepAnim(29);
        else if ((this.animId != 7) || (isLastFrame()))
            stepAnim(3);
        if (this.params[22] != 0)
        {
            moveHorizontally(false);
        }
        if (checkPitFall())
            return;

        if (checkAttackInput())
            return;

        if (checkBumpHit())
            return;

        if (handleLanding())
            return;

        if (hasAttackKey(true))
        {
            this.flags ^= 1;
            resetTo(13, 4, 0);
            return;
        }
        if (hasJumpKey(true))
        {
            // Shifting by 13 treats any position change under 8192, two tiles, as standing in the
            // same place, so repeated presses there count as bounces.
            if (Math.abs(lastX - this.posX) >> 13 == 0)
            {
                bounceCount += 1;
                // The first bounce tries a boost; a second bounce in the same place resets the
                // count and forces the running state.
                if (bounceCount == 1)
                {
                    if (tryBoost())
                        stepAnim(7);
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
                    tryBoost();
                }
            }
            else
            {
                bounceCount = 0;
                this.state = 6;
            }
            // The position is stored on every press so the next press can compare against it.
            lastX = this.posX;
        }
    }

    private boolean tryClimbStep()
    {
        // Positions are fixed point with 12 fraction bits, so one tile is 4096 and adding 2048
        // rounds to the nearest cell, e.g. posX 10240 gives cell 3.
        int cellX = this.posX + 2048 >> 12;
        // Probes look one and two cells ahead when facing right and two and three cells back when
        // facing left, since the cell index is taken from the rounded position.
        int probeLeft = cellX + ((this.flags & 0x1) == 0 ? 1 : -2);
        int probeRight = cellX + ((this.flags & 0x1) == 0 ? 2 : -3);
        int cellY = this.posY >> 12;

        if ((hasSolidAt(probeLeft, cellY)) || (hasSolidAt(probeRight, cellY)))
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
        if (isPassable(probeRight, cellY + 1))
            return false;

        if (!isPassable(probeLeft, cellY + 1))
        {
            if ((this.flags & 0x1) == 0)
                cellX--;
            else
                cellX++;
        }

        // Snapping to the cell edge keeps later cell lookups consistent after a climb step.
        this.posX = (cellX << 12);

        // When boosting is allowed and tryBoost succeeds, it has already set the new state, so
        // this branch deliberately does nothing more.
        if (((this.state != 6) && (this.state != 4) || (this.depth >= 2)) && (tryBoost()))
        {
        }
        else if ((this.animId != 7) || (isLastFrame()))
        {
            stepAnim(7);
            this.depth += 1;
            this.params[22] = 0;
        }
        return true;
    }

    private boolean checkBumpHit()
    {
        // This local hitCount shadows the static field of the same name.
        int shift = 0; int hitCount = 0;
        int cellX = this.posX + 2048 >> 12;
        int cellY = this.posY >> 12;

        if (getTileNibble(cellX + 0, cellY + 1) == 3)
        {
            shift++; hitCount++;
        }
        if (getTileNibble(cellX - 1, cellY + 1) == 3)
        {
            shift--; hitCount++;
        }
        // Two bump tiles under the actor give a shift of zero but still count as a hit, so the
        // actor enters state 14 without being moved sideways.
        if ((shift != 0) || (hitCount == 2))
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
        if (difficulty2 != 2)
            return;
        int speed;
        if ((speed = this.params[22]) != 0)
        {
            int dir;
            // non-zero when the current speed points against the facing direction
            if ((dir = ((this.flags & 0x1) == 0 ? 1 : 0) ^ (speed > 0 ? 1 : 0)) != 0)
            {
                // The facing bit is flipped only for the probe so that tryClimbStep checks the
                // side the actor is actually moving towards, then restored.
                this.flags ^= 1;
                boolean blocked = tryClimbStep();
                this.flags ^= 1;
                if (blocked)
                    return;
            }
            else
            {
                if (tryClimbStep())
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
        if (hasJumpKey(true))
        {
            if (this.depth == 0)
                stepAnim(6);
            moveHorizontally(true);
            if (checkBumpHit())
                return;

            if (tryClimbStep())
                return;

            if ((this.combo == 0) || (this.combo == 2))
                setRumble(4);
        }
        else
        {
            this.state = 4;
            this.subState = 0;
            updateIdle2();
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
                    if ((!isPassable(c, curY)) || (!isPassable(c, curY + 1)))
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

    private boolean tryBoost()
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
        // With ammoCount at 3 the boss body's flags are overwritten entirely, not combined.
        if (ammoCount == 3)
        {
            bossBody.flags = 8388608;
            return false;
        }
        int hasSprite = exitSprite == null && cursorSprite == null ? 0 : 1;

        // With the 0x900 keys held, a failed boost still consumes the input.
        if (((inputPressed & 0x900) != 0) && (!tryBoost()))
            return true;

        int found = 0;
        GameCanvas candidate = null;
        if (difficulty2 != 2)
        {
            if (((exitSprite == null) || (this.params[15] == 3)) && ((cursorSprite == null) || (this.params[16] == 3)) && (this.hitCooldown < 100))
            {
                for (candidate = lists[2]; candidate != null; candidate = candidate.neighbors[2])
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
                if (actorRef1 != null)
                {
                    // The actor is placed 2.25 tiles left of actorRef1 before the pickup sequence
                    // in state 13.
                    this.posX = (actorRef1.posX - 9216);
                    this.posY = actorRef1.posY;
                    faceTowards(actorRef1);
                    actorRef1.flags |= 0x20800000;
                    // actorRef1 is removed from list 1 here and later freed by state 13's last sub
                    // state.
                    removeFromList(1, actorRef1);
                    resetTo(35, 13, 0);
                    setMode(1);
                    setPhase(2, 4);
                    this.timer = 18;
                    return true;
                }
                this.params[17] = 0;
                this.subState = 3;
                if ((cursorSprite != null) && (this.params[16] == 1))
                    cursorSprite.onStruck();
                return true;
            }

        }
        else if ((inputPressed & 0x4020) != 0)
        {
            if (cursorSprite != null)
            {
                this.params[17] = 0;
                this.subState = 3;
                if (((cursorSprite.kind & 0x100000) != 0) && (this.params[16] == 1))
                    cursorSprite.onStruck();
            }
            else
            {
                this.params[17] = 0;
                this.subState = 3;
            }
            return true;
        }

        if (hasSprite == 0) return false;

        if ((hasAttackKey(false)) && (exitSprite != null) && (this.params[15] == 1))
        {
            this.flags ^= 1;
            resetTo(13, 4, 3);
            return true;
        }
        if ((hasJumpKey(false)) && (cursorSprite != null))
        {
            this.subState = 24;
            return true;
        }
        if ((difficulty2 != 2) && ((inputHeld & 0x1) != 0) && (this.timer < 0))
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
            if ((cursorSprite != null) && (this.params[16] == 1))
            {
                if ((cursorSprite.kind & 0x10000) != 0)
                    cursorSprite.faceTowards(this);
                cursorSprite.startTimedAction(10, 9);
                if (!hintShown)
                    addGauge(10);
            }
            break;
        case 22:
            if ((cursorSprite != null) && (this.params[16] != 3) && (cursorSprite.kind != 8978479) && (rectsOverlap(cursorSprite.bounds, this.bounds)))
            {
                cursorSprite.faceTowards(this);
                cursorSprite.startTimedAction(10, 10);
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
            attackCounter = 1;
            stepAnim(21);
            nextAnim = 1;
            // The nested if binds its else to isSafeGround, so unsafe ground queues combo step 4
            // instead of the dash.
            if ((inputPressed & 0x4020) != 0)
                if (isSafeGround())
                {
                    if ((cursorSprite == null) || (cursorSprite.kind != 1638405))
                        this.params[17] = 24;
                }
                else this.params[17] = 4;
            if ((hasJumpKey(false)) && (isSafeGround()) && (cursorSprite != null) && (cursorSprite.kind != 1638405))
            {
                this.params[17] = 24;
            }
            // A queued value equal to the current sub state is cleared so the same step does not
            // repeat.
            if (this.params[17] == 3) this.params[17] = 0;
            break;
        case 4:
            attackCounter = 2;
            stepAnim(22);
            nextAnim = 2;
            if (((inputPressed & 0x4020) != 0) && (cursorSprite != null) && (this.params[16] == 1))
                this.params[17] = 5;
            if ((hasJumpKey(false)) && (isSafeGround()) && (cursorSprite != null))
            {
                this.params[17] = 24;
            }
            if (this.params[17] == 4) this.params[17] = 0;
            break;
        case 5:
            attackCounter = 0;
            if ((cursorSprite != null) && (cursorSprite.kind == 10027014) && (this.params[16] == 1))
            {
                this.target = cursorSprite;
                this.target.faceTowards(this);
                this.target.posY = this.posY;
                if (this.target.posX < this.posX)
                    this.target.posX = (this.posX - 12288);
                else this.target.posX = (this.posX + 12288);
                stepAnim(23);
                this.subState = 7;
                this.target.state = 11;
            }
            else {
                this.subState = 0;
                stepAnim(29); }
            break;
        case 7:
            nextAnim = 22;
            stepAnim(23);
            this.params[17] = 0;
            if (isLastFrame())
                this.target = null;
            break;
        case 24:
            moveAndCheck(20);
            if (((inputPressed & 0x4020) != 0) && (!checkBumpHit()))
                if (attackCounter == 0) this.params[17] = 3;
                else if (attackCounter == 1) this.params[17] = 4;
                else if ((attackCounter == 2) && (cursorSprite != null) && (this.params[16] == 1)) this.params[17] = 5;
            if (this.params[17] == 24) this.params[17] = 0;
            break;
        default:
            break;
        }
        // The hit is applied once, on the first tick of the given animation frame.
        if ((this.combo == nextAnim) && (this.frameTick == 0))
        {
            handleAttackEvent();
        }
        if (isLastFrame())
        {
            // The queued combo step becomes the next sub state; zero returns to idle.
            this.subState = this.params[17];
            // If the cooldown is used up, the actor is knocked into state 3 for 8 ticks, and this
            // takes priority over the queued step.
            if (this.hitCooldown <= 0)
            {
                this.state = 3;
                this.timer = 8;
            }
        }
    }

    private void updateWallGrab()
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
            updateGroundState();
            return;
        }
        else
        {
            if (tryLedgeGrab(false))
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

        disabled = true;
        this.posX = (cellX << 12);
        // 3840 is 15/16 of a tile, placing the feet just above the next cell boundary.
        this.posY = (cellY << 12) + 3840;
        this.state = 8;
        this.subState = 0;
        // The mask clears bit 25 of flags.
        this.flags &= -33554433;
    }

    private boolean tryLedgeGrab(boolean near)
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

            int tileBehind;
            if ((((tileBehind = getTileNibble(col - dir, cellY - row)) == 5)) || (isPassable(col - dir, cellY - row)))
                continue;

            int r = cellY - row; int steps = 0;
            // Up to three cells are stepped downwards while the column continues below and not
            // three rows above, so the grab settles at the lip.
            while ((steps < 3) && ((getTileNibble(col, r - 3) != 4) && (getTileNibble(col, r + 1) == 4))) { r++; steps++; }

            // For near grabs, open space four rows above means there is nothing to hang from, and
            // the grab is refused.
            if ((near) && (isPassable(col, r - 4)))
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
            updateTurnState();
            return true;
        }

        return false;
    }

    private static boolean isOpenColumn(int x, int y)
    {
        int cellX = x >> 12; int cellY = y >> 12;
        for (int k = 0; k < 4; k++)
        {
            int tile;
            if ((tile = getTileNibble(cellX, cellY - k)) != 1)
                return false;
        }
        return true;
    }

    private boolean isOnPit()
    {
        int cellX = this.posX >> 12; int cellY = (this.posY >> 12) - 3;
        cellY--;
        // Requires a type 5 tile four rows above the feet, then an open cell above it with a solid
        // one over that.
        if (getTileNibble(cellX, cellY) != 5) return false;
        cellY--;
        if ((isPassable(cellX, cellY)) && (!isPassable(cellX, cellY - 1))) return true; return false;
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
            if ((this.flags & 1) == 0) this.posX = ((cellX << 12) - 2560); else this.posX = ((cellX << 12) + 2560 + 4096); this.flags &= -33554433; return true;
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
                this.flags &= -3073;
                this.params[2] = this.posY;
                chooseAttackRange();
            }
            return false;
        }
        return true;
    }
}

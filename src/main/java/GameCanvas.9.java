import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public int kind;
    public int flags;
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

    public static int frameCounter = 0;
    public static String title;
    public static String subtitleText;
    public static int levelIndex;
    public static GameCanvas player;
    public static int lastKey2 = -1;
    public static int bestScore4;
    public static int coinCount;
    public static GameCanvas[] actorList;
    public static GameCanvas bossBody;
    public static int lapCount2;
    public static byte[] frameData;
    public static byte[] mapData;
    public static byte[] animData;
    public static boolean collisionOn;
    public static boolean bossDefeated;
    public static boolean soundOn;
    public static boolean flipped;
    public static int cameraX2;
    public static int cameraY2;
    public static Image backBuffer;
    public static int cursorX;
    public static int anchorX;
    public static int mapFlags;
    public static int menuSelection;
    public static int hudOffset;
    private static boolean animDone;
    public static int animFrame2;
    public static int comboTimer2;
    public static int checkpoint;
    public static int bottomMargin;
    public static int frame;
    public static int gravity;
    public static int inputHeld;
    public static int inputPressed;
    public static int heldKeys;
    public static int hitCount2;
    public static long frameStamp;
    private static byte[][] levelBlocks = new byte[3][];
    public static byte[][] compressedFrames = new byte[28][];
    public static short[][] animFrames = new short[28][];
    public static short[][] frameDurations = new short[28][];

    // Pairs of horizontal and vertical offsets of the aim origin, five angles standing, five crouching
    private static int[] dirTable = {9, 36, 13, 32, 18, 23, 19, 16, 18, 10, 9, 32, 13, 24, 20, 14, 19, 8, 18, 3};

    private void updateMovement() {
        boolean wasSprint = (this.flags & 0x20000) != 0;
        boolean wasCrouch = (this.flags & 0x80000) != 0;

        if (this.subState != 0) {
            updateSpawn();
            return;
        }
        if ((this.flags & 0x40000) != 0) {
            return;
        }

        boolean wantFwd = isDirectionHeld(false, this.flags);
        boolean wantBack = isDirectionHeld(false, this.flags ^ 1) & !wantFwd;

        int baseAnim = 0;
        int visualOverride = 0;

        if (wasSprint) {
            baseAnim++;
        }

        if (wasCrouch) {
            baseAnim += 2;
            // params[22] is the aim angle in degrees, a multiple of 25 between -50 and 50; within
            // -25..25 exclusive the neutral frame is used, otherwise 74 or 84 minus the step picks
            // an angled frame.
            int vel = this.params[22];
            if (vel > -25 && vel < 25) {
                visualOverride = 0;
            } else {
                int base = wasSprint ? 84 : 74;
                visualOverride = base - vel / 25;
            }
        }

        // Each base animation occupies two frame slots, so the index is doubled before offsetting
        // from frame 3.
        int animIndex = baseAnim << 1;
        if (visualOverride != 0) {
            setFrame(visualOverride);
        } else {
            setFrame(3 + animIndex);
        }

        if (checkPitFall()) return;
        if (checkLanding()) return;

        this.player.params[24] = -1;

        // Positions are 20.12 fixed point; >>12 gives the tile column and row, +1 the tile below
        // the feet.
        int level = getTileNibble(this.posX >> 12, (this.posY >> 12) + 1);
        boolean icy = (level == 7);

        if (!wasCrouch && !wasSprint) {

            if (tryPounce()) return;

            if (tryDashAttack()) return;
        }

        if (wasCrouch) {
            boolean changed = false;
            boolean fire = (this.inputHeld & 1028) != 0;

            if (fire) {
                changed = true;
                if (this.params[22] < 50) {
                    // Raising aim snaps to the next multiple of 25: from positive values +20 lands
                    // past it, from 0 it jumps 30, from negatives 25.
                    if (this.params[22] > 0) this.params[22] += 20;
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
                updateVisibility(false);
                // timer set to 20 keeps the aim pose; when it runs out with collision off the
                // character drops back out of crouch below.
                this.timer = 20;
                return;
            }

            if (!collisionOn && this.timer < 0) {
                this.flags &= ~(1 << 19);
                int fall = (wasSprint) ? 16 : 15;
                resetTo(fall, 4, 0);
            }
        }


        if ((this.inputHeld & 1) != 0) {

            if (wasCrouch) {
                this.flags &= ~(1 << 19);
                int fall = (wasSprint) ? 16 : 15;
                resetTo(fall, 4, 0);
                return;
            }
            if (bossDefeated) {
                this.flags |= (1 << 19);
                int pre = (wasSprint) ? 14 : 13;
                resetTo(pre, 4, 0);
                this.params[22] = 0;
                updateVisibility(true);
                this.params[25] = 0;
                this.timer = 20;
                return;
            }
        } else if ((this.inputPressed & 16416) != 0) {

            if (wasCrouch) {
                this.subState = 1;
                this.timer = 20;
                return;
            }
            if (bossDefeated) {
                this.flags |= (1 << 19);
                int fall = (wasSprint) ? 14 : 13;
                resetTo(fall, 4, 1);
                this.params[22] = 0;
                updateVisibility(true);
                this.params[25] = 0;
                this.timer = 30;
                return;
            }
        } else if (wantFwd || wantBack) {

            this.flags &= ~(1 << 17);

            if (wasSprint && (this.inputPressed & 1028) != 0) {
                resetTo(12, 4, 0);
                if (wasCrouch) {
                    updateVisibility(true);
                    return;
                }
            } else {

                this.flags &= ~(1 << 19);

                if (wantBack) {
                    // Pressing backward flips the facing bit before moving, so updateCharge always
                    // runs in the facing direction.
                    this.flags ^= 1;
                }

                updateCharge();
                return;
            }
        } else {

            if ((this.inputPressed & 2304) != 0) {
                if (!wasSprint) {
                    this.flags |= (1 << 17);
                    // Both branches select 11; crouch only decides whether the aim line is
                    // refreshed afterwards.
                    resetTo(wasCrouch ? 11 : 11, 4, 0);

                    if (wasCrouch) {
                        updateVisibility(true);
                        return;
                    }
                } else if (tryTurnAround()) {
                    this.flags &= ~((1 << 17) | (1 << 19));
                    resetTo(21, 9, 0);
                    return;
                }
            } else if (hasAttackKey(true)) {
                this.flags ^= 1;
                resetTo(4 + animIndex, 4, 0);

                if (wasCrouch) {
                    updateVisibility(true);
                    return;
                }
            } else if (hasJumpKey(true)) {

                if (wasCrouch) {

                    this.flags &= ~(1 << 19);
                    int fall = (wasSprint) ? 16 : 15;
                    resetTo(fall, 4, 0);
                    return;
                } else if (wasSprint) {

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
                             updateCharge();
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

    private void updateChase() {
        setFrame(19);

        int frontX = (this.posX >> 12) + ((this.flags & 1) == 0 ? 1 : -1);
        int groundVal = getTileNibble(frontX, (this.posY >> 12) + 1);

        if (groundVal == 3) {

            this.posX = (frontX << 12) - (((this.flags & 1) == 0 ? 1 : -3) << 11);
            updateCharge();
        }

        if (handleBlocked()) return;
        if (checkLanding()) return;

        if (tryPounce()) return;

        if (isDirectionHeld(false, this.flags)) {
            updateCharge();
            return;
        }

        if (isDirectionHeld(false, this.flags ^ 1)) {
            this.flags ^= 1;
            updateCharge();
            return;
        }

        if (hasJumpKey(true)) {
            // 6144 is 1.5 tiles of room; the special state 6 is only entered when there is no room
            // and combo is 2 or 3.
            if (!hasRoomAhead(6144) && this.combo >= 2 && this.combo <= 3) {
                this.state = 6;
                return;
            }
        } else if (isLastFrame()) {
            this.state = 4;
            this.subState = 0;
        }
    }

    private void updateIdle3() {
        if (hasJumpKey(true)) {
            if (hasRoomAhead(6144)) {
                this.state = 5;
                updateChase();
                return;
            }
            setFrame(103);
            if (handleBlocked()) return;
            if (checkLanding()) return;
            tryPounce();
        } else {
            if (!handleBlocked()) {
                this.state = 4;
                this.subState = 0;
                updateMovement();
            }
        }
    }

    private void startSpecial() {
        setFrame(47);
        setBanner(1);
        if ((this.inputHeld & 16416) != 0) {

            setBanner(6);
            this.params[26] = 1;
        }
    }

    private boolean isBlockedAhead(int dir) {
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

    private boolean canStepForward() {
        if (!hasJumpKey(true)) return false;

        int frontX = (target.posX >> 12) + ((this.flags & 1) == 0 ? 1 : -1);
        int frontY = target.posY >> 12;

        if (isBlockingTile(frontX, frontY) || getTileNibble(frontX, frontY) == 5) return false;

        if (isBlockedAhead(this.flags)) return false;

        return true;
    }

    private boolean canStepBackward() {
        if (!hasAttackKey(true)) return false;

        // Stepping backward needs the tile three columns behind free of solids and the adjacent
        // one not of type 5.
        int far = (target.posX >> 12) + ((this.flags & 1) == 0 ? -3 : 3);
        int near = (target.posX >> 12) + ((this.flags & 1) == 0 ? -1 : 1);
        int y = target.posY >> 12;

        if (hasSolidAt(far, y) || getTileNibble(near, y) == 5) return false;

        // Bitwise complement flips bit 0, checking the opposite direction; other bits of flags are
        // ignored by isBlockedAhead.
        if (isBlockedAhead(~this.flags)) return false;

        return true;
    }

    private void updateBehavior() {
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

            if (checkLanding() || checkPitFall()) {

                target.state = 4;
                target.target = null;

                this.target = null;

                return;
            }
        }

        switch (this.subState) {
            case 0:
                setFrame(this.params[27]);

                if (isDirectionHeld(true, this.flags) && !hasSolidAt(target.posX >> 12, (target.posY >> 12) - 1)) {

                    this.params[14] = -1;
                    target.state = 4;
                    target.target = null;
                    this.flags |= (1 << 20);
                    resetTo(67, 4, 0);
                    return;
                }

                if (canStepForward()) {

                    this.subState = 1;
                    this.params[27] = 98;
                    return;
                }

                if (canStepBackward()) {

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
                setFrame(99);

                if (isLastFrame() && !canStepForward()) {
                    // After a step finishes and no further step is possible, wait 5 aligned frames
                    // before checking for release.
                    this.params[14] = 5;
                    this.subState = 0;
                    return;
                }
                break;

            case 2:
                setFrame(102);
                if (isLastFrame() && !canStepBackward()) {
                    this.params[14] = 5;
                    this.subState = 0;
                }
                break;
        }
    }

    private void updateSpawn() {
        boolean wasSprint = (this.flags & 0x20000) != 0;

        if (this.subState == 1) {
            int vel = this.params[22];
            if (vel > -25 && vel < 25) {
                setFrame(wasSprint ? 18 : 17);
            } else {
                int base = wasSprint ? 89 : 79;
                setFrame(base - vel / 25);
            }

            // Fires only on the first frame of the first loop of the firing animation, so one
            // projectile is made per shot.
            if (this.combo == 1 && this.attackCounter == 0) {

                // Projectile copies the aim origin, direction, range and trace length computed by
                // updateVisibility; origin is scaled back up by 8 bits.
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

    private void updateVisibility(boolean reset) {

        // View box is centred on the negated camera, padded by 256 on each side, 89*512 wide.
        int viewLeft = -cameraX2 - 256;
        int viewTop = -cameraY2 - 256;
        int viewRight = viewLeft + 89 * 512;
        int viewBottom = viewTop + 89 * 512;


        int velocity = this.params[22];
        int angleIdx = 2 - velocity / 25;
        int dirOffset = 0;


        if ((this.flags & (1 << 17)) != 0) {
            dirOffset = 10;
        }

        // Crouching shifts into the second half of dirTable; each entry is a pair, so the angle
        // index is doubled. Example: crouched at velocity 25 gives idx 10 + 2 = 12, offsets 13 and
        // 24.
        int idx = dirOffset + (angleIdx << 1);
        int w = dirTable[idx];
        int h = dirTable[idx + 1];

        this.params[16] = (this.posX >> 8) + ((this.flags & 1) != 0 ? -w : w);
        this.params[17] = (this.posY >> 8) - h;

        this.params[18] = sinDegrees(velocity);
        this.params[19] = sinDegrees(90 - velocity);

        // Base range is divided by the vertical offset h, so a lower aim origin yields a larger
        // value; the numerator is 9 or 25 in 16.16 form depending on crouch.
        this.params[21] = ((this.flags & (1 << 17)) != 0 ? 9 << 16 : 25 << 16) / h;

        if (reset) {
            this.params[23] = -12;
        }

        if (velocity > 0) {
            // For upward aim the range shrinks linearly: at velocity 50 it is scaled by 10/50, at
            // 25 by 35/50.
            this.params[21] = this.params[21] * (60 - velocity) / 50;
        }

        // Trace the aim line in steps of 8 until it hits a wall, leaves the view or meets a target
        int maxStep = 24;
        this.params[20] = maxStep;

        // params[20] is both the loop limit and the result; each early return stores the step
        // where the trace stopped, so drawSegments never draws past it.
        for (int i = 0; i < this.params[20]; i += 8) {
            int curX = this.params[16] + ((this.flags & 1) == 0 ? i : -i);
            int curY = this.params[17] + scaleByCurve(i, 16);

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
                // through neighbors[0] until null.
                if (actor.hitCooldown > 0 && (actor.kind == 851972 || actor.kind == 29 || actor.kind == 37)) {
                    if (pointInRect(bx, by, actor.bounds)) {
                        this.params[20] = i;
                        return;
                    }
                }
                actor = actor.neighbors[0];
            }
        }
    }

    private void drawSegments() {

        // Screen positions are scaled by 11/16; camera and trace coordinates get the same factor
        // so segments line up with the scaled map.
        int startX = 3 + ((cameraX2 >> 8) * 11 >> 4);
        int startY = 0 + ((cameraY2 >> 8) * 11 >> 4);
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

            int yPos = baseY + (scaleByCurve(i, 16) * 11 >> 4);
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

    private void updateJump() {
        setFrame(24);

        if ((this.inputHeld & 1028) != 0) {

            // Moves 7/16 of a tile backward against facing and one tile down before switching
            // state.
            this.posX += (this.flags & 1) == 0 ? -1792 : 1792;
            this.posY += 4096;
            resetTo(22, 4, 0);

        } else if ((this.inputHeld & 2304) != 0) {
            updateBounce();
        }
    }

    private void updateDetect() {
        setFrame(32);

        if (isLastFrame()) {
            this.state = 4;

            for (int i = 0; i < lapCount2; i++) {
                GameCanvas enemy = actorList[i];

                if (enemy.state != 0) continue;

                // Grabs the first idle enemy within two tiles across and four tiles down or up;
                // later matches in the same loop overwrite the target.
                if (Math.abs(this.posX - enemy.posX) < 8192 && Math.abs(this.posY - enemy.posY) < 16384) {

                    // Enemies at most three tiles below start in pose 0, deeper ones in pose 2.
                    if (this.posY - enemy.posY <= 12288) {
                        enemy.params[1] = 0;
                    } else {
                        enemy.params[1] = 2;
                    }

                    enemy.state = 1;
                    enemy.target = this;
                    this.target = enemy;
                    this.state = 4;
                    setFrame(34);

                    this.target.params[4] = 0;
                    this.target.params[5] = 0;

                    this.flags |= (1 << 18);
                }
            }
        }
    }

    private void endChase() {
        this.target.state = 0;
        this.target.target = null;
        this.target = null;

        this.state = 7;
        this.subState = 1;
        this.flags &= ~(1 << 18);
        // Lift 3/4 of a tile on release so the character clears the pawn.
        this.posY -= 3072;

        updateAttack2();
    }

    private void updateControl() {
        GameCanvas pawn = this.target;

        boolean isSliding = (pawn.flags & (1 << 22)) != 0;
        boolean isMidAir = (pawn.params[6] == 1);

        // On these hit counts facing flips without input; even counts are cleared at the end of
        // the method.
        if (hitCount2 == 4 || hitCount2 == 6) {
            this.flags ^= 1;
        } else if ((this.inputPressed & 2) != 0) {
            this.flags |= 1;
            endChase();
        } else if ((this.inputPressed & 8) != 0) {
            this.flags &= ~1;
            endChase();
        } else if ((this.inputHeld & (8192 | 64)) != 0) {

            if (isSliding) {
                if ((this.inputPressed & (8192 | 64)) != 0) {
                    this.flags ^= 1;
                }
                setFrame(34);
            } else if (isMidAir) {

                int vx = pawn.params[2];
                int vy = pawn.params[3];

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
                    pawn.params[2] = vx;
                    pawn.params[3] = vy;
                }
                setFrame((this.flags & 1) == 0 ? 30 : 118);
                this.combo = 0;
                this.attackCounter = 0;
            }
        } else if ((this.inputHeld & (4096 | 16)) != 0) {

            if (isSliding) {
                if ((this.inputPressed & (4096 | 16)) != 0) {
                    this.flags ^= 1;
                }
                setFrame(34);
            } else if (isMidAir) {
                int vx = pawn.params[2];
                int vy = pawn.params[3];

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
                    pawn.params[2] = vx;
                    pawn.params[3] = vy;
                }
                setFrame((this.flags & 1) != 0 ? 30 : 118);
                this.combo = 0;
                this.attackCounter = 0;
            }
        } else if ((this.inputHeld & (4 | 1024)) != 0) {
            int vx = pawn.params[2];
            int vy = pawn.params[3];

            if (vx == 0 && vy == 0) {
                if (this.animId == 34 || (this.animId == 31 && this.combo == 0)) {
                    if (pawn.params[1] - 2 >= 0) {
                        pawn.params[1] -= 2;
                        setFrame(31);
                    } else {
                        setFrame(34);
                    }
                } else if (this.animId != 31 && isLastFrame()) {
                    setFrame(34);
                }
            } else if (isMidAir) {
                int p1 = pawn.params[1];
                // Scales both speeds by p1/(p1+2); with p1 = 0 the pawn stops outright.
                pawn.params[3] = vy * p1 / (p1 + 2);
                pawn.params[2] = vx * p1 / (p1 + 2);
            }
        } else if ((this.inputHeld & (256 | 2048)) != 0) {
            int vx = pawn.params[2];
            int vy = pawn.params[3];

            if (vx == 0 && vy == 0) {
                // params[1] may rise by 3 only while it stays 4 below params[0]; at the cap the
                // pawn is released.
                if (pawn.params[1] + 3 <= pawn.params[0] - 4) {
                    pawn.params[1] += 3;
                    setFrame(32);
                } else {
                    if ((this.inputPressed & (256 | 2048)) != 0 || (pawn.flags & (1 << 22)) != 0) {
                        pawn.state = 0;
                        pawn.target = null;
                        this.state = 4;
                        this.subState = 0;
                        this.flags &= ~(1 << 18);
                        this.target = null;

                        if (!checkPitFall()) {
                            setFrame(3);
                        }
                    } else {
                        setFrame(34);
                    }
                }
            } else if (isMidAir) {
                int p1 = pawn.params[1];
                pawn.params[3] = vy * p1 / (p1 + 2);
                pawn.params[2] = vx * p1 / (p1 + 2);
            }
        } else if (this.animId == 34 || (!isLastFrame() && this.combo != 0)) {

        } else {
            setFrame(34);
        }

        if ((hitCount2 & 1) == 0) {
            hitCount2 = 0;
        }
    }
}

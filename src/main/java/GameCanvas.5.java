import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable, CommandListener {
    public static int frameCounter = 0;
    public static String message;
    public static int currentLevel;
    public static boolean paused = false;
    public static GameCanvas player;
    public static short[] mapData;
    public static int bonusCount;
    public static byte[] resourceData;
    public static Image[] images;
    public static int difficulty2;
    public static int curX;
    public static int curY;
    public static int bestScore;
    public static int menuIndex;
    public static int lastKey = -1;
    public static int score;
    public static boolean flipped;
    public static int cameraX2;
    public static int cameraY2;
    public static Image backBuffer;
    public static boolean inWater;
    public static int[][] grid;
    public static int[] cellIndexTable;
    public static int stageTimer;
    private static byte[][] levelBlocks = new byte[3][];
    public static short[][] animFrames = new short[28][];
    public static byte[][] animFrames2 = new byte[28][];
    public static int[] activePalette = new int[28];
    public static int[] animDelays = new int[28];
    public static int[] crcTable = null;
    public int kind;
    public int flags;
    public int hitFlags;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int state;
    public int subState;
    public int hitCooldown;
    public int timer;
    public int animTick;
    public int animStep;
    public int drawFrame;
    public int animId;
    public int combo;
    public int attackCounter;
    public int[] bounds = new int[4];
    public int[] params;
    public GameCanvas target;
    public static GameCanvas bossBody;
    public int depth;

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
            GameCanvas.crcTable[i] = crc;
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
            crc = GameCanvas.crcTable[(crc ^ buf[pos++]) & 255] ^ crc >>> 8;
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
            adler += (long)(buf[pos++]) & 0xFF;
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
    private GameCanvas(final int typeIdx, int animFrame, int col, int row, final int[] props) {
        this.posX = col;
        this.posY = row;
        this.accelX = 2;
        this.kind = typeIdx;
        this.drawFrame = animFrame;
        switch (this.kind) {
            case 8: {
                this.params = new int[15];
                this.hitFlags = props[0];
                this.state = 0;
                this.hitCooldown = props[1];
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
                this.hitCooldown = 1;
                this.params[15] = (props[0]);
                this.params[10] = 768;
                this.flags = 41943040;
                this.state = 4;
                // When difficulty2 is 2 the actor keeps its raw spawn height instead of being
                // dropped to the floor.
                if (difficulty2 != 2) {
                    this.snapToFloor();
                }
                this.setFrame(9);
                // Only the instance created with props[0] == 0 becomes the shared bossBody; others
                // keep hitFlags at 0.
                if (props[0] == 0) {
                    bossBody = this;
                    this.hitFlags = 199;
                }
                break;
            }
            case 327683: {
                this.hitFlags = 199;
                this.params = new int[19];
                this.params[10] = 768;
                this.params[9] = 1;
                this.params[14] = 144;
                this.params[15] = 144;
                this.hitCooldown = 100;
                this.state = 4;
                this.subState = 0;
                this.flags = -1040187392;
               // This kind always replaces bossBody, overwriting any earlier one.
               bossBody = this;
                if (props[0] == 1) {
                    this.flags |= 1;
                }
                this.setFrame(110);
                this.snapToFloor();
                break;
            }
            case 458754: {
                this.hitFlags = 198;
                this.accelX = 1;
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
                this.hitCooldown = 1;
                this.setFrame(3);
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
                    this.setFrame(2);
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
                this.hitCooldown = 50;
                this.setFrame(this.params[19]);
                this.params[27] = this.posY;
                break;
            }
            case 65568: {
                this.hitFlags = props[0];
                this.params = new int[15];
                this.params[10] = 0;
                // Centres the actor horizontally on its tile: clears the 12 fraction bits and adds
                // half a tile (2048).
                this.posX = (this.posX & -4096) + 2048;
                this.snapToFloor();
                if (props[1] == 0) {
                    this.state = 4;
                    this.computeBounds();
                    // Uses the original col argument, not the re-centred posX, for the right-side
                    // distance.
                    this.animTick = this.bounds[2] - col;
                    this.animStep = this.posX - this.bounds[0];
                } else {
                    this.setFrame(2);
                    this.state = 6;
                    // Marks the tile below the actor with value 7 before the actor is placed.
                    GameCanvas.setTileNibble(this.posX >> 12, (this.posY >> 12) + 1, 7);
                    lastKey -= 2;
                    this.params[2] = this.posY;
                }
                this.accelX = 0;
                this.hitCooldown = 1;
                this.params[5] = props[2] * 16 / 11 >> 4;
                this.params[6] = props[3] * 16 / 11 >> 4;
                this.params[14] = 0;
                break;
            }
            case 29: {
                this.accelX = 0;
                this.flags |= 33554432;
                this.params = new int[1];
                this.state = props[0];
                this.hitFlags = props[1];
                this.hitCooldown = 1;
                this.setFrame(props[0]);
                break;
            }
            case 31: {
                this.params = new int[3];
                System.arraycopy(props, 0, this.params, 0, 3);
                this.accelX = 0;
                this.state = 0;
                this.setFrame(this.params[2] == -1 ? 4 : 0);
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
                        this.attackCounter = -1;
                        c = 16;
                        break;
                    }
                    case 3: {
                        c = 7;
                        this.animId = -1;
                        this.combo = 2;
                        this.attackCounter = -1;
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
                this.hitFlags = props[2];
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
                this.hitCooldown = this.params[7] + 1;
                this.drawFrame = -1;
                break;
            }
            case 6291469: {
                this.params = new int[9];
                this.params[0] = (props[0] << 4) / 11;
                this.params[1] = (props[1] << 4) / 11;
                this.params[2] = props[2];
                this.params[4] = props[3];
                this.params[8] = props[4];
                this.target = GameCanvas.player;
                this.flags |= 8388608;
                break;
            }
            case 8912930: {
                this.params = new int[6];
                this.setFrame(0);
                this.accelX = 2;
                this.hitCooldown = 10;
                if (props[0] == 0) {
                    this.flags = -1040187392;
                    this.params[0] = props[1];
                    this.params[3] = props[2];
                    this.params[4] = props[3];
                    this.params[5] = props[4];
                    break;
                }
                this.hitFlags = props[1];
                this.params[1] = 0;
                this.params[2] = 0;
                this.state = 4;
                break;
            }
            case 6291467: {
                this.hitFlags = props[5];
                this.params = new int[6];
                this.params[0] = (props[0] << 4) / 11;
                this.params[1] = (props[1] << 4) / 11;
                this.params[4] = props[2];
                this.params[5] = props[3];
                this.params[2] = props[4] & 1;
                // The target is looked up by id, so the referenced actor needs to exist before
                // this one is built.
                this.target = GameCanvas.findActorById(props[6]);
                if (this.params[2] == 2) {
                    this.params[2] = 1;
                }
                if ((props[4] & 2) != 0) {
                    this.hitCooldown = -1;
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
                this.target = GameCanvas.player;
                this.flags |= 8388608;
                break;
            }
            case 2097175: {
                this.hitFlags = 196;
                this.params = new int[5];
                // Bounds are given directly in level units and converted here, which is why the
                // generic bounds step below skips this kind.
                this.bounds[0] = (props[0] << 12) / 11;
                this.bounds[1] = (props[1] << 12) / 11;
                this.bounds[2] = ((props[0] + props[2]) << 12) / 11;
                this.bounds[3] = ((props[1] + props[3]) << 12) / 11;
                this.params[4] = props[4];
                this.setFrame(40);
                break;
            }
            case 196608: {
                this.hitFlags = 197;
                this.accelX = 1;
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
                this.hitCooldown = this.params[6];
                this.drawFrame = -1;
                break;
            }
            case 9: {
                this.accelX = 1;
                this.flags |= 1107296256;
                this.params = new int[2];
                this.hitCooldown = 1;
                this.state = props[0];
                this.hitFlags = props[1];
                this.setFrame(this.state);
                break;
            }
            case 10: {
                this.drawFrame = props[0];
                if (props[1] >= 0) {
                    this.combo = props[1];
                    this.attackCounter = -1;
                } else {
                    this.setFrame(props[2]);
                    this.combo = props[3];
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
                    this.accelX = 2;
                    break;
                }
                this.accelX = 0;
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
                this.accelX = 0;
                this.subState = 1;
                this.attackCounter = -1;
                break;
            }
            case 4194318: {
                this.accelX = 1;
                this.params = new int[9];
                this.attackCounter = -1;
                this.animId = -1;
                this.combo = props[0];
                this.flags = 536870912;
                break;
            }
            case 20: {
                this.subState = -1;
                this.flags = 32;
                this.state = 0;
                // This kind never reaches the bounds and addActor step: it returns early, and only
                // breaks out to it when outside water with difficulty2 == 2.
                if (!inWater) {
                    if (difficulty2 == 2) {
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
                this.hitFlags = props[0];
                this.animId = -1;
                this.combo = 0;
                this.attackCounter = -1;
                this.params[0] = props[2];
                break;
            }
            case 37: {
                this.hitFlags = props[0];
                this.state = 0;
                this.accelX = 0;
                this.hitCooldown = 1;
                this.setFrame(0);
                break;
            }
            case 52: {
                this.flags |= 0x40800000;
                this.hitFlags = props[0];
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

    private void setFrame(final int frame) {
        // Ignores out-of-range frames; the final entry of animFrames[drawFrame] is not a
        // selectable frame, hence the - 1.
        if (frame < 0 || this.drawFrame < 0 || frame >= animFrames[this.drawFrame].length - 1) {
            return;
        }
        // Changing animation restarts it at cell 0 and clears the per-cell velocity so
        // applyVelocity does not undo a stale offset.
        if (frame != this.animId) {
            this.animId = frame;
            this.combo = 0;
            this.attackCounter = 0;
            this.velX = 0;
            this.velY = 0;
        }
        if ((this.flags & 33554432) != 0) {
            this.applyVelocity();
        }
    }

    private void applyVelocity() {
        int x = this.posX;
        int y = this.posY;
        // The previous cell's offset is undone before the new one is applied, so posX and posY
        // keep the base position plus only the current cell's offset.
        this.posX -= this.velX;
        this.posY -= this.velY;
        // animFrames2 holds four equal sections per drawFrame; the third and fourth hold per-cell
        // x and y offsets.
        int count = animFrames2[this.drawFrame].length >> 2;
        int base = animFrames[this.drawFrame][this.animId] + this.combo;
        this.velX = animFrames2[this.drawFrame][base + 2 * count] << 8;
        if ((this.flags & 1) != 0) {
            this.velX = - this.velX;
        }
        this.velY = animFrames2[this.drawFrame][base + 3 * count] << 8;
        if ((this.flags & 2) != 0) {
            this.velY = - this.velY;
        }
        this.posX += this.velX;
        this.posY += this.velY;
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
        if (this.combo != GameCanvas.getCellSize(this.drawFrame, this.animId) - 1) {
            return false;
        }
        int t = GameCanvas.getCellFlags(this.drawFrame, this.animId, this.combo);
        if (t != 0 && this.attackCounter != t - 1) {
            return false;
        }
        return true;
    }

    private void drawSprite() {
        if (this.drawFrame < 0) {
            return;
        }
        int yy = 0;
        // Outside water with flipped set, everything is drawn 22 pixels lower.
        if (!inWater && flipped) {
            yy = 22;
        }
        // World coordinates have 12 fraction bits and are scaled by 11 to screen pixels.
        int xx = 3 + ((1 + this.posX + cameraX2) * 11 >> 12);
        yy += (this.posY + cameraY2) * 11 >> 12;
        if (this.attackCounter >= 0) {
            this.drawCellScaled(this.drawFrame, this.animId, this.combo, xx, yy, this.flags, 0, 0);
        } else if (this.combo >= 0) {
            this.drawCellRow(this.drawFrame, this.combo, xx, yy, this.flags, 0, 0);
        }
    }

    private void updateSprite() {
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
                    this.drawSegments();
                }
            }
            case 327683:
            case 851972: {
                GameCanvas.activePalette[this.drawFrame] = this.params[9];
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
                if (this.drawFrame < 0) {
                    fillRectColor(16711680, 3 + ((this.posX >> 8) * 11 >> 4) + ((cameraX2 >> 8) * 11 >> 4), (flipped ? 22 : 0) + ((this.posY >> 8) * 11 >> 4) + ((cameraY2 >> 8) * 11 >> 4), 2, 2);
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
                if (this.drawFrame == 1) {
                    GameCanvas.animDelays[this.drawFrame] = this.subState;
                    break;
                }
                GameCanvas.activePalette[this.drawFrame] = this.subState;
                break;
            }
            case 41: {
                this.posX = this.target.posX;
                this.posY = this.target.posY - 10240;
                GameCanvas.activePalette[this.drawFrame] = 0;
                GameCanvas.animDelays[this.drawFrame] = 0;
                break;
            }
            case 9: {
                if (this.state == 0) {
                    int xx2 = 3 + (this.posX + cameraX2 >> 8) * 11 / 16;
                    int yy2 = this.timer % 6;
                    // Folds timer % 6 into a 0,1,2,3,2,1 bob.
                    if (yy2 > 3) {
                        yy2 = 6 - yy2;
                    }
                    this.drawCellRow(25, 8 + (this.timer & 1), xx2, 25 + yy2, 0, 0, 0);
                    return;
                }
                break;
            }
            case 65537: {
                GameCanvas.animDelays[this.drawFrame] = this.params[15];
                break;
            }
            case 8912930: {
                if (this.state == 0) {
                    int id = this.timer % 6;
                    if (id > 3) {
                        id = 6 - id;
                    }
                    int xx3 = this.params[0] == 0 ? 122 + id : 5 + id;
                    int yy3 = 22 + (cameraY2 + this.params[3] >> 8) * 11 / 16;
                    this.drawCellRow(25, 10 + (this.timer & 1), xx3, yy3, this.params[0], 0, 0);
                    return;
                }
                break;
            }
        }
        this.drawSprite();
    }

    private void advanceFrame() {
        // Negative attackCounter means a static row with no timing, and flag 0x20000000 freezes
        // animation.
        if (this.drawFrame < 0 || this.attackCounter < 0 || (this.flags & 536870912) != 0) {
            return;
        }
        int c = GameCanvas.getCellFlags(this.drawFrame, this.animId, this.combo);
        if (c == 0) {
            return;
        }
        ++ this.attackCounter;
        // attackCounter counts ticks within the cell; the cell advances once it reaches the cell's
        // duration c.
        if (c > this.attackCounter) {
            return;
        }
        this.attackCounter = 0;
        ++ this.combo;
        // Wrapping to cell 0 clears velocity without moving the actor back.
        if (this.combo >= GameCanvas.getCellSize(this.drawFrame, this.animId)) {
            this.combo = 0;
            this.velX = 0;
            this.velY = 0;
            return;
        }
        if ((this.flags & 33554432) != 0) {
            this.applyVelocity();
        }
    }

    private void copyBounds(final int[] arr) {
        System.arraycopy(this.bounds, 0, arr, 0, 4);
    }

    private int[] expandBounds(final int n) {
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
        if (this.kind == 40 && this.drawFrame < 0) {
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
        if (this.drawFrame >= 0) {
            if (this.attackCounter >= 0) {
                computeCellBounds(this.drawFrame, this.bounds, this.animId, this.combo, this.flags, 0, 0);
            } else if (this.combo >= 0) {
                computeCellRowBounds(this.drawFrame, this.bounds, this.combo, this.flags, 0, 0);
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
}

import com.samsung.util.AudioClip;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

  public static int frameCounter;

  public static Random random = new Random();

  public static String title;
  public static String subtitleText;

  public static String helpText;

  public static int levelIndex;

  /** Active player instance (shared across several subsystems). */
  public static GameCanvas player;

  /** Sine values for 0..180 degrees, used by {@link #sinDegrees(int)}. */
  public static short[] sinTable;

  public static int clipHeight;

  public static int bestScore4;

  public static int cursorIndex;

  /** Live sprites. */
  public static GameCanvas[] sprites;
  /** Number of entries in {@link #sprites}. */
  public static int spriteCount;

  public static byte[] mapData;

  public static int actorIdCounter;

  public static int cameraX4;

  public static byte[] levelData2;

  public static byte[] animData;

  public static int cameraY;

  public static int cameraX2;

  public static int cameraY2;

  public static boolean menuLocked;

  public static GameCanvas[] actors;

  public static int[][] grid;

  public static int[] cellIndexTable;
  public static int inputHeld, inputPressed;
  public static long frameStamp;

  public static AudioClip[] soundClips = new AudioClip[9];

  private static byte[][] levelBlocks = new byte[3][];

  private static String resourcePath;

  public static byte[][] compressedFrames = new byte[28][];
  public static short[][] animFrames = new short[28][];
  public static byte[][] animFrames2 = new byte[28][];
  public static short[][] frameDurations = new short[28][];



  public int kind;            // entity type
  public int flags;           // bit flags
  public int hitFlags;
  public int energy;
  public int posX;            // world x (fixed point)
  public int posY;            // world y (fixed point)
  public int velX;
  public int velY;
  public int accelX;          // sort key of list 0
  public int state;           // entity state machine
  public int subState;        // sub-state value
  public int hitCooldown;
  public int timer;           // countdown timer
  public boolean landed = false;
  public int drawFrame;
  public int animId;     // animation channel
  public int combo;
  public int attackCounter;
  public int[] bounds = new int[4];         // x1, y1, x2, y2 bounding box
  public int[] params;              // parameter array
  public GameCanvas target;                     // target actor
  public GameCanvas[] neighbors = new GameCanvas[3]; // next actor in each of the 3 lists

  /** Heads of the three actor lists at 0..2, their tails at 3..5. */
  public static GameCanvas[] listEnds = new GameCanvas[6];
  public static GameCanvas boss;
  /** Scratch rectangle used for sprite bounds & collision tests. */
  public static int[] scratchRect = new int[4];

  private void drawChain() {
    // Both the entity x and the camera offset are scaled from world units to pixels by * 11 >> 4
    // separately, then shifted by a 3-pixel margin.
    int screenX = 3 + ((this.posX >> 8) * 11 >> 4) + ((cameraX2 >> 8) * 11 >> 4);
    int chainY = this.posY + cameraY2;
    if((this.flags & 0x400000) != 0) {
      // chain hanging straight down
      int links = this.params[0];
      for(int link = 1; link <= links; link++) {
        int screenY;
        // World y is turned into screen pixels by * 11 >> 12; once a link falls below pixel 121
        // the rest, and the end piece, would be off screen too, so drawing stops.
        if((screenY = 0 + (chainY * 11 >> 12)) > 121)
          return;
        if(screenY > -4468)
          drawCellRow(this.drawFrame, 4, screenX, screenY, 0, 0, 0);
        // 2234 world units map to about 6 screen pixels per link (2234 * 11 >> 12 = 5).
        chainY += 2234;
      }
      drawCellRow(this.drawFrame, 10, screenX, 0 + (chainY * 11 >> 12), 0, 0, 0);
      return;
    }
    int screenY = 0 + (chainY * 11 >> 12);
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
      drawCellRow(this.drawFrame, cell, x >> 8, y >> 8, 0, 0, 0);
      x += stepX;
      y += stepY;
    }
    int endX = x >> 8;
    int endY = y >> 8;
    for(int link = angledLinks + 1; link <= links; link++) {
      drawCellRow(this.drawFrame, 4, endX, endY, 0, 0, 0);
      endY += 5;
    }
  }

  private void updateChase2() {
    if(player.posX < this.posX) {
      this.accelX = 0;
    } else {
      this.accelX = 2;
    }
    if(this.state != 2) {
      tryGrab(player, '\u1500');
      tryGrab(boss, '\u1500');
    }
    if(this.state == 3) {
      if(isLastFrame()) {
        this.state = this.subState;
      }
    } else {
      setFrame(this.state);
    }
  }

  private boolean tryGrab(GameCanvas o, int i) {
    if(o == null || o.hitCooldown <= 0)
      return false;
    int delta = i;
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
          o.chooseAttackRange();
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
        if(o.state == 7) {
          o.state = 4;
          o.subState = 0;
          o.setFrame(3);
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

  private void updateFalling2() {
    if(this.state == 5) {
      setFrame(0);
      this.posX = this.target.posX + ((this.target.flags & 1) != 0 ? -8192 : 8192);
      pairWith(boss);
      return;
    }
    // Snaps x to the left edge of its 4096-unit tile, then centres it by adding half a tile.
    this.posX = this.posX & -4096;
    this.posX += 2048;

    if(updateByState2()) {
      tryGrab(player, 8192);
      return;
    }
    if(this.state == 4) {
      setFrame(0);
      if(player.animId != 22 && player.animId != 21 && player.animId != 24 && player.animId != 109)
        tryGrab(player, 8192);
      pairWith(player);
      if(boss != null && boss.state != 11) {
        tryGrab(boss, 6144);
        pairWith(boss);
      }
    } else {
      int[] dst;
      (dst = this.computeBounds())[1] -= 256;
      this.posY = this.params[2];
      if(pointInRect(player.posX, player.posY, dst)) {
        this.posY += 256;
      }
      setFrame(2);
    }
  }

  private boolean tryEnterDoor() {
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
    for(GameCanvas gameobject = listEnds[0]; gameobject != null; gameobject = gameobject.neighbors[0]) {
      boolean flag1 = (gameobject.kind & 0x40000) != 0;
      if((flag1 || gameobject.kind == 65568)
              && (gameobject.flags & 0x800000) == 0
              && ((gameobject.flags & 0x40000000) != 0
              || (gameobject.flags & 0x1000) != 0)
              && gameobject.hitCooldown > 0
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

  private void updateAi() {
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
            this.setFrame(frameOff + 3);
            this.state = 2;
            this.subState = 0;
            applyEvent(this.params[0], this.params[2]);
          }
        }
      }
    } else if(this.findTarget()) {
      if(this.params[1] >= 0) {
        this.setFrame(frameOff + 1);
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
        this.setFrame(frameOff + 0);
        return;

      case 1:
        this.setFrame(frameOff + 2);
        return;

      case 2:
        if(this.isLastFrame())
          this.state = this.subState;
        break;
    }

  }

  private void updateIdle4() {
    this.setFrame(this.state);
    if(this.state == 0 || this.state == 1)
      this.tryGrab(player, 6144);
  }

  private void fireShot() {
    if(this.state == 0)
      return;
    int[] dst;
    if(!pointInRect(player.posX, player.posY, dst = this.computeBounds()))
      return;       // player not in range

    if(this.timer > 0)
      return;

    // Damage is params[4] plus a random 0..99 percent of params[5]; the reload time is drawn the
    // same way from params[2] and params[3].
    int dmg = this.params[4] + randomPercent() * this.params[5] / 100;
    int flip = randomPercent();
    int[] args = new int[]{0, (flip & 1), dmg, -1, 0};

    // The final shot carries the extra event values from params[7] and params[8].
    if(this.hitCooldown == 1) {     // last shot
      args[3] = this.params[7];
      args[4] = this.params[8];
    }

    this.target = new GameCanvas(8912930, 8, 0, 0, args);
    this.target.timer = 15;

    this.hitCooldown--;
    this.timer = this.params[2] + randomPercent() * this.params[3] / 100;

    if(this.hitCooldown <= 0) {
      this.state = 0;
    }
  }

  private void updateAttack3() {
    switch(this.state) {

      case 0: {
        this.flags |= 0x80000000;
        if(this.timer == 0) {
          this.flags &= 0x7fffffff;
          // Spawns at the left screen edge in world coordinates (minus cameraX2), or 45056 units
          // further, at the right edge, when params[0] is 0. params[0] also sets the facing bit.
          this.posX = -cameraX2;
          if(this.params[0] == 0)
            this.posX += 45056;
          this.flags |= this.params[0];
          this.posY = this.params[3];
          this.state = 1;
          this.timer = 6 + 1 - 1;
        }
        break;
      }
      case 1: {
        // Leaving the screen on the side it is walking toward marks the actor with 0x800000 and
        // moves it to the exit state.
        boolean flag2 = (this.flags & 1) == 0 && this.bounds[2] < -cameraX2
                || (this.flags & 1) != 0 && this.bounds[0] > 45056 - cameraX2;
        if(flag2) {
          this.state = 5;
          this.timer = 10;
          this.flags |= 0x800000;
        } else {
          this.setFrame(0);
          if(this.params[0] == 0)
            this.posX -= 1280;
          else
            this.posX += 1280;
          if(this.timer < 0) {
            this.state = 2;
            this.timer = 7 + 1 - 1;
          }
        }
        break;
      }
      case 2: {
        this.setFrame(1);
        if(this.params[0] == 0)
          this.posX -= 1280;
        else
          this.posX += 1280;
        if(this.timer < 0) {
          this.state = 1;
          this.timer = 6 + 1 - 1;
        }
        if(this.combo == 1 && this.attackCounter == 0) {
          int x1 = (this.posX >> 8) + ((this.flags & 1) == 0 ? -5 : 5);
          int[] args = new int[]{x1, this.posY >> 8, sinDegrees(0), 0, 0, 0, 3, 0};
          int x2 = x1 << 8;
          int y1 = this.posY;
          GameCanvas shot = new GameCanvas(40, 14, x2, y1, args);
          shot.flags |= this.flags & 1;
        }
        break;
      }
      case 3:
      case 5:
        // The queued event fires once, only while the player is alive, and params[4] is then
        // cleared to -1 so removal can happen.
        if(this.timer <= 0 && this.params[4] >= 0 && player.hitCooldown > 0) {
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
        gameobject.setFrame(1);
        gameobject.landed = true;
        break;

      case 4: {
        this.setFrame(0);
        this.posX = this.posX + this.params[1];
        this.posY = this.posY + this.params[2];
        break;
      }
    }
  }

  private void spawnParticles(int chancePct) {
    player.copyBounds(scratchRect);
    expandRect(4);
    int burstCount = 0;
    int cx = scratchRect[0] + scratchRect[2] >> 1;
    int cy = scratchRect[1] + scratchRect[3] >> 1;
    int numParticles = 2 + 2 * randomPercent() / 100;
    for(int i = 0; i < numParticles; i++) {
      GameCanvas p2;
      (p2 = new GameCanvas(20, 24, 0, 0, null)).landed = true;
      // Particles are scattered around the player's box centre; subState sets the spread radius
      // and shrinks by 256 or 512 per frame down to 2560.
      int spread = subState - 2560 * randomPercent() / 100;
      int vy = -subState + 2 * subState * randomPercent() / 100;
      if(randomPercent() < 50)
        spread = -spread;
      if(randomPercent() < chancePct) {
        p2.setFrame(1);
      } else {
        p2.setFrame(0);
      }
      if(randomPercent() < 50)
        p2.flags |= 1;
      else
        p2.flags &= -2;
      if(randomPercent() < 50) {
        p2.posX = cx + spread;
        p2.posY = cy + vy;
      } else {
        p2.posX = cx + vy;
        p2.posY = cy + spread;
      }
      // Hits only count while timer is negative; after a burst, timer is set to 20 to space out
      // repeated damage.
      if(this.timer < 0 && pointInRect(p2.posX, p2.posY, scratchRect)) {
        burstCount += 15;
      }
    }
    if(burstCount > 0) {
      player.startTimedAction(burstCount, 15);
      this.timer = 20;
    }
  }

  private void updateEntry() {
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
      if(this.hitCooldown == 22) {
        this.subState = 11520;
        this.timer = 10;
      }
      if(this.hitCooldown <= 1 || player.state == 1) {
        this.state = 0;
        return;
      }
      if(this.subState > 2560)
        this.subState = this.subState - 512;
      spawnParticles(50);
      this.hitCooldown--;
    }
  }

  private void updateBossFight() {
    int[] area;
    int damage;
    int savedBottom;
    if(this.state == 0)
      return;
    if(this.params[5] == 0) {
      menuLocked = true;
      runScript();
    }
    if(this.state == 1) {
      this.combo = 0;
      this.posX = this.posX + this.params[1];
      this.posY = this.posY + this.params[2];
      savedBottom = player.bounds[3];
      if(player.state == 15 && player.subState == 0) {
        // While the player is in state 15, sub-state 0, the bottom edge is pushed down by half the
        // player's height for this test only. The saved bottom must be restored on every path,
        // including the early return below.
        player.bounds[3] = player.bounds[3] + (player.bounds[3] - player.bounds[1] >> 1);
      }
      if(player.hitCooldown > 0 && rectsOverlap(expandBounds(30), player.expandBounds(+16))) {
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
      if(rectsOverlap(expandBounds(30), player.expandBounds(+16))) {
        // Early exit for this capture path: the player's bottom edge is not restored here, so the
        // enlarged box stays in effect for this frame.
        if(this.timer == 0) {
          this.state = 3;
          for(int i = 0; i < spriteCount; i++)
            if(sprites[i].kind == 36)
              sprites[i].hitCooldown = 0;
          this.hitCooldown = 22;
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
        this.combo = 0;
      else
        this.combo = -1;
      return;
    }
    savedBottom = player.bounds[3];
    if(player.state == 15 && player.subState == 0)
      player.bounds[3] = player.bounds[3] + (player.bounds[3] - player.bounds[1] >> 1);
    if(this.hitCooldown > 1 && player.state != 1) {
      if(this.subState > 2560)
        this.subState = this.subState - 512;
      damage = 0;
      int cx = (area = player.expandBounds(+4))[0] + area[2] >> 1;
      int cy = area[1] + area[3] >> 1;
      int count = 2 + 2 * randomPercent() / 100;
      for(int i = 0; i < count; i++) {
        GameCanvas p2;
        (p2 = new GameCanvas(20, 24, 0, 0, null)).flags = -1073733632;
        p2.setFrame(randomPercent() / 50);
        p2.landed = true;
        int offsets[];
        (offsets = new int[2])[0] = (this.subState - 2560 * randomPercent()) / 100 * (1 - 2 * (randomPercent() / 50));
        offsets[1] = (2 * this.subState * randomPercent() / 100) - this.subState;
        int pick = randomPercent() / 50;
        p2.posX = cx + offsets[pick];
        p2.posY = cy + offsets[1 - pick];
        // Particles only count as hits once fewer than 12 cooldown ticks remain. Any hit ends the
        // effect at once by zeroing hitCooldown.
        if(this.hitCooldown < 12 && p2.posX <= area[2] && p2.posX >= area[0] && p2.posY <= area[3] && p2.posY >= area[1]) {
          damage += 15;
        }
      }
      this.hitCooldown--;
      if(damage > 0) {
        player.startTimedAction(damage, 15);
        this.hitCooldown = 0;
      }
    } else if(player.state == 15 && player.params[23] > 0) {
      player.params[23] = 0;
    }
    if(this.timer > 15) {
      this.posX = player.bounds[0] + player.bounds[2] >> 1;
      this.posY = player.bounds[1] + player.bounds[3] >> 1;
      if((this.timer & 1) == 0)
        this.combo = 0;
      else
        this.combo = -1;
    } else
      this.combo = 0;
    if(this.timer < 0) {
      this.flags = this.flags & ~0x800000;
      this.state = 1;
    }
    player.bounds[3] = savedBottom;
  }

  private static void addToList(int list, GameCanvas actor) {
    if(listEnds[0 + list] == null) {
      listEnds[0 + list] = actor;
      listEnds[3 + list] = actor;
    } else if(list == 0) {
      // list 0 is kept sorted by accelX
      GameCanvas cur = listEnds[0];
      GameCanvas prev = null;
      for(; cur != null && cur.accelX <= actor.accelX; cur = cur.neighbors[0])
        prev = cur;
      actor.neighbors[0] = cur;
      if(prev != null)
        prev.neighbors[0] = actor;
      else
        listEnds[0] = actor;
    } else {
      listEnds[3 + list].neighbors[list] = actor;
      listEnds[3 + list] = actor;
    }
    // Every actor with kind bit 0x80000 placed in list 1 is also appended to list 2; removing it
    // needs a separate call for list 2.
    if(list == 1 && (actor.kind & 0x80000) != 0)
      addToList(2, actor);
  }

  private static void removeFromList(int list, GameCanvas actor) {
    GameCanvas cur = listEnds[0 + list];
    GameCanvas prev = null;
    // Removing an actor not in the list is a no-op. When the tail is removed the tail becomes the
    // previous node, or null for an emptied list.
    while(cur != actor && cur != null) {
      prev = cur;
      cur = cur.neighbors[list];
    }
    if(cur == null)
      return;
    if(prev != null) prev.neighbors[list] = cur.neighbors[list];
    else listEnds[0 + list] = cur.neighbors[list];
    if(actor == listEnds[3 + list]) listEnds[3 + list] = prev;
  }

  private static GameCanvas spawnEffect(int i, GameCanvas gameobject) {
    GameCanvas effect = new GameCanvas(41, 15, gameobject.posX, gameobject.posY - 10240, null);
    addToList(0, effect);
    addToList(1, effect);
    effect.setFrame(i);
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
  private static void expandRect(int pixels) {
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

  private static final boolean isPassable(int x, int y) {
    int tile;
    return (tile = getTileNibble(x, y)) == 2 || tile == 3 || tile == 3 || tile == 7;
  }

  private static final boolean isGroundTile(int x, int y) {
    return getTileNibble(x, y) == 2;
  }

  private static final boolean isBlockingTile(int x, int y) {
    int tile;
    return (tile = getTileNibble(x, y)) == 2 || tile == 3 || tile == 3 || tile == -1;
  }

  private static int sinDegrees(int i) {
    int angle;
    // convert to 0-360 range
    if((angle = (i + 360) % 360) <= 180)
      return sinTable[angle];
    else
      return sinTable[360 - angle];
  }

  private boolean hasAttackKey(boolean heldOnly) {
    // Attack and jump use the same two key masks, swapped by the facing bit, so attack means the
    // key pointing the way the actor faces.
    return ((heldOnly ? inputHeld : inputPressed) & (((this.flags & 1) == 0 ? 4112 : 8256))) != 0;
  }

  private boolean hasJumpKey(boolean heldOnly) {
    return ((heldOnly ? inputHeld : inputPressed) & (((this.flags & 1) != 0 ? 4112 : 8256))) != 0;
  }

  private static boolean isDirectionHeld(boolean heldOnly, int i) {
    int keys = heldOnly ? inputHeld : inputPressed;
    // Mask 1028 always counts; bit 8 counts only when i is even and bit 2 only when i is odd.
    return (keys & 1028) != 0
            || (keys & 8) != 0 && (i & 1) == 0
            || (keys & 2) != 0 && (i & 1) != 0;
  }
}

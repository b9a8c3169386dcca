import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
	implements Runnable, CommandListener
{
	public static int frameCounter = 0;
	public static String statusText;
	public static String titleText;
	public static String infoText;
	public static int selectedItem;
	public static boolean initialized = false;
	public static GameCanvas player;
	public static int elapsedTicks;
	public static Command backCommand;
	public static int levelWidth;
	public static int levelHeight;
	public static int tileCols;
	public static int tileRows;
	public static int scrollX;
	public static int scrollY;
	public static int viewWidth;
	public static GameCanvas[] actorPool;
	public static byte[] mapData;
	public static int viewHeight;
	public static byte[] tileFlags;
	public static byte[] tileTypes;
	public static Image[] spriteImages;
	public static int difficulty;
	public static short[] keyBuffer = new short[16];
	public static int menuIndex;
	public static boolean soundOn;
	public static int score;
	public static int lives;
	public static int timeLeft;
	public static int bestScore;
	public static int cameraY2;
	public static int cameraX;
	public static int gamePhase;
	public static int keyState;
	public static int keyPressed;
	public static int keyReleased;
	public static int pauseTimer;
	public static int messageTimer;
	public static int loadStep;
	public static int fadeLevel;
	public static int shakeTimer;
	public static int hudOffset;
	public static int animTick;
	public static GameCanvas[] actorSlots;
	public static int spawnX;
	public static int spawnY;
	public static int checkpointX;
	public static int checkpointY;
	public static int exitX;
	public static int exitY;
	public static int enemyCount;
	public static int itemCount;
	public static int coinCount;
	public static int[] scoreTable;
	public static int comboCount;
	public static boolean forceTriggers;
	private static boolean paused;
	public static int deathCount;
	public static int continueCount;
	public static int stageTime;
	public static int bonusScore;
	public static int totalScore;
	public static AudioClip[] soundClips = new AudioClip[9];
	public static short[][] charOffsets = new short[3][];
	private static String resourceName;
	public static byte[][] compressedFrames = new byte[28][];
	public static byte[][] animFrames2 = new byte[28][];
	public static short[][][] animSequences = new short[28][][];
	public static short[][] frameDurations = new short[28][];
	public static Image[][][][] frameImages = new Image[28][][][];
	public int kind;
	public int flags;
	// position in 1/4096 tile units
	public int x;
	public int y;
	public int state;
	public int subState;
	public int health;
	public int timer;
	public boolean removeOnAnimEnd = false;
	public static boolean bossActive = false;
	public int animId;
	public int frame;
	public int[] bounds = new int[4];
	public int[] params;
	public GameCanvas target;
	public GameCanvas[] next = new GameCanvas[3];
	public static GameCanvas[] lists = new GameCanvas[6];
	public static GameCanvas actorRef1;
	public static GameCanvas bossBody;
	public static boolean cutsceneActive;
	public static boolean bossDefeated;
	public static int attackLock;
	public static int[] screenRect = new int[4];
	public static int dropIndex;

	private void updateState()
	{
		// Clears the top two flag bits, which case 8 sets again through 0x40000004, unless bit
		// 0x4000 is set or the actor has died.
		if((flags & 0x4000) == 0 && health > 0)
			flags &= 0x3fffffff;
		if(checkFloorJump())
			return;
		if(health > 0)
			if(player.animId == 19)
			{
				// params[35] latches the reaction so it fires only once for each time the player's
				// animId is 19; it resets when the player leaves that animation.
				if(params[35] == 0 && checkPathClear(2, 1, false))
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
		case 7: // '\007'
			setFrame(7);
			if(timer <= 0)
				if(health > 0)
				{
					// params[30] holds a range of 0x9000, nine quarter tiles, here and params[29]
					// does in case 4; updateSubState raises params[29] to 0x12000, twice that.
					params[30] = 0x9000;
					resetTo(8, 4, 4);
				} else
				{
					params[12] = 2;
					state = 3;
					timer = 100;
				}
			break;

		case 4: // '\004'
			params[29] = 0x9000;
			if(isNear(player, params[29]))
			{
				state = 5;
				subState = 0;
				timer = 1;
			} else
			{
				updateRun((flags & 1) != 0);
				pushPlayers(classifyOpponent());
			}
			break;

		case 5: // '\005'
			updateApproach2();
			break;

		case 11: // '\013'
			health = 0;
			setFrame(30);
			if(isLastFrame() && !tryWallGrab())
			{
				flags ^= 1;
				state = 3;
				timer = 100;
			}
			break;

		case 8: // '\b'
			flags |= 0x40000004;
			setFrame(params[33]);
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

		case 12: // '\f'
			flags |= 4;
			setFrame(params[34]);
			if(isLastFrame())
				if(health <= 0)
				{
					if(!checkPitFall() && !tryWallGrab())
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
			pushPlayers(classifyOpponent());
			if(tryWallGrab())
				break;
			if(checkPitFall())
				break;
			if(state == 6)
				updateSubState();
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
			if(attackLock <= 0)
				if(i < params[38])
					subState = 5;
				else
				if(i < params[38] + params[39] && checkPathClear(2, 1, false))
					subState = 2;
		} else
		if(isNear(player, 24576))
		{
			if(i < params[36])
				subState = 3;
			else
			if(i < params[36] + params[37] && attackLock <= 0)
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

	private void updateSubState()
	{
		params[29] = 0x12000;
		switch(subState)
		{
		case 0: // '\0'
			if(timer > 0)
			{
				setFrame(22);
				return;
			}
			pickAction();
			return;

		case 1: // '\001'
			subState = 0;
			timer = 7;
			break;

		case 2: // '\002'
			flags |= 4;
			setFrame(21);
			if(isLastFrame())
			{
				subState = 0;
				timer = 7;
				snapToFloor();
				return;
			}
			break;

		case 3: // '\003'
			if(checkPathClear(1, 1, true))
			{
				flags |= 4;
				setFrame(6);
				pickAction();
				return;
			}
			subState = 0;
			timer = 7;
			setFrame(22);
			return;

		case 4: // '\004'
			startAttack(17, 6, 20, 7);
			return;

		case 5: // '\005'
			startAttack(18, 4, 15, 6);
			return;

		case 6: // '\006'
			setFrame(11);
			if(frame == 2)
				player.startTimedAction(20, -1);
			if(frame >= 6)
			{
				subState = 0;
				timer = 7;
				return;
			}
			break;

		case 7: // '\007'
			setFrame(22);
			if(isLastFrame())
			{
				subState = 0;
				timer = 1;
				return;
			}
			break;

		case 8: // '\b'
			setFrame(31);
			if(isLastFrame())
			{
				subState = 4;
				return;
			}
			break;
		}
	}

	private void useItem(int i)
	{
		switch(i)
		{
		case 1: // '\001'
		case 2: // '\002'
			beginHold(2, 100);
			break;

		case 9: // '\t'
		case 10: // '\n'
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

	private void spawnProjectile()
	{
		if(state == 1 && (target == null || target.state == 3))
		{
			// A new projectile is made only when none is live or the previous one reached state 3;
			// the spawner is removed when its health reaches 0.
			target = new GameCanvas(10027014, 2, x, y, params);
			target.flags |= 0x40000000 | 0x4000;
			health--;
			if(health == 0)
				removeActor(this);
		}
	}

	private boolean tryWallGrab()
	{
		boolean flag = false;
		int i = (x + 2048) >> 12;
		int j = y >> 12;
		int k = 0;
		if(getTileNibble(i + 0, j + 1) == 3)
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
			x = (i + k) * 4096;
			state = 8;
			params[33] = 33;
			return true;
		}
		return false;
	}

	private void updateTarget()
	{
		GameCanvas gamecanvas = target;
		subState = 0;
		if(gamecanvas.health > 0 && (gamecanvas.target == null || gamecanvas.target.kind == 25 || gamecanvas.target.kind == 0x10020))
		{
			gamecanvas.computeBounds();
			// screenRect is static and shared, so it must be filled from the target right before
			// each overlap test here.
			gamecanvas.copyBounds(screenRect);
			if(kind == 0x60000b && params[4] == 600)
			{
				screenRect[0] = gamecanvas.x - 6144;
				screenRect[2] = gamecanvas.x + 6144;
			} else
			if(state == 0)
				expandRect(8);
			if(rectsOverlap(screenRect, bounds))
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

	private void updateTimer()
	{
		if(health < 0)
			return;
		updateTarget();
		if(subState == 1)
		{
			if(health == 0)
			{
				if(params[4] != 0)
					frameCounter = params[4] << 16 | params[5] << 8 | ((difficulty != 3 || params[4] != 251 || params[5] != 4) ? 1 : 10);
			} else
			{
				if(health > 0)
					health--;
				state = 0;
			}
		}
	}

	private void updateTrigger()
	{
		if(!forceTriggers && params[4] < 0)
			return;
		updateTarget();
		if(subState == 1)
		{
			if(params[4] >= 0)
			{
				setMode(params[4]);
				if(difficulty == 1 && params[4] == 1)
					bossDefeated = false;
				timer = 50;
			}
		} else
		if(subState == 2 || timer == 0)
		{
			if(params[4] >= 0)
				setMode(-1);
			if(params[2] == 2)
				removeActor(this);
		}
	}

	private void updateSoundCue()
	{
		if(player.state == 1)
			return;
		updateTarget();
		if(subState == 1)
		{
			boolean flag = false;
			if(params[6] == 0)
				flag = (player.flags & 1) != 0;
			else
			if(params[6] == 1)
				flag = true;
			startScroll(params[4], params[5], flag, params[7]);
		}
	}

	private void checkPlayerCollision()
	{
		if(gamePhase != 4)
			return;
		if(rectsOverlap(player.bounds, bounds))
		{
			if(state == 0 && params[4] >= 0 && (frameCounter >> 8) != 0xfb04)
				setMode(params[4]);
			if(player.isAheadOf(this))
				actorRef1 = this;
			state = 1;
		} else
		{
			if(state == 1)
			{
				if(params[4] >= 0)
					setMode(-1);
				actorRef1 = null;
			}
			state = 0;
		}
	}

	private void updateSpawner()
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
		if(state == 1 && containsPoint(player.x, player.y, computeBounds()) && timer <= 0)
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
				// way, then shifts right by 8 into the same scale as params[5] << 8 above;
				// randomPercent() = 50 gives player.x >> 8.
				x1 = player.x + (randomPercent() * 8192) / 100 - 4096 >> 8;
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

	private void updateDive()
	{
		switch(state)
		{
		case 0: // '\0'
			flags |= 0x80000000;
			if(timer == 0)
			{
				y = -cameraY2;
				params[1] = 0;
				state = 1;
			}
			break;

		case 1: // '\001'
			setFrame(0);
			int i = params[1];
			int j;
			// Fall speed grows by 512 per tick and is capped at 3072, three quarters of a tile, so
			// one step never skips more than one tile row.
			if((j = i + 512) > 3072)
				j = 3072;
			params[1] = j;
			y += j;
			int k = (x + 2048) >> 12;
			int j1 = y >> 12;
			if(isPassable(k - 1, j1 + 1) && isPassable(k, j1 + 1))
			{
				y = j1 * 4096;
				state = 2;
			}
			copyBounds(screenRect);
			expandRect(8);
			if(player.state != 1 && rectsOverlap(screenRect, player.bounds) && params[0] == 0)
				if(player.health > 0)
				{
					params[0] = 1;
					player.startTimedAction(15, 13);
				}
			break;

		case 2: // '\002'
			setFrame(1);
			if(isLastFrame())
				state = 3;
			break;

		case 3: // '\003'
			setFrame(2);
			if(timer <= 0)
				removeActor(this);
			return;
		}
		// 36608 is just under nine tiles (9 * 4096 = 36864) below the camera top; a diver past
		// that point is retired through state 3.
		if(y > -cameraY2 + 36608)
		{
			timer = 1;
			state = 3;
		}
	}

	private void updateFall()
	{
		if(params != null)
		{
			x += params[0];
			y += params[1];
		}
		if(removeOnAnimEnd && isLastFrame())
			state = 1;
		switch(state)
		{
		case 0: // '\0'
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

		case 1: // '\001'
			removeActor(this);
			state = 3;
			return;

		case 2: // '\002'
			flags |= 0x800000;
			if(timer < 0)
				state = 0;
			break;
		}
	}

	private void updateDeath()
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

	private boolean canStepForward(int i)
	{
		if(!isGroundTile((x + ((flags & 1) != 0 ? -i : i)) >> 12, (y >> 12) + 1))
			return true;
		return false;
	}

	private boolean handleBlocked()
	{
		if(tryAdvance(3))
		{
			setFrame(this == bossBody ? 110 : 3);
			state = 4;
			subState = 0;
			return true;
		}
		if(getTileNibble((x >> 12) + ((flags & 1) != 0 ? -1 : 1), (y >> 12) + 1) == 7)
		{
			// Centres x within its tile: the low 12 bits are cleared, then half a tile is added.
			x = (x & 0xfffff000) + 2048;
			resetTo(119, 4, 0);
			return true;
		}
		if((flags & 0x100000) == 0 && target != null && target.kind == 0x10020)
		{
			state = 4;
			subState = 0;
			return true;
		}
		return checkPitFall();
	}

	private boolean checkLanding()
	{
		// The landing check runs only when the low 12 bits place y in the band 0xf00..0xfff of the
		// tile, the last sixteenth before the next row.
		if((y & 0xf00) != 3840)
			return false;
		int i = (x - params[10]) >> 12;
		int j = (x + params[10]) >> 12;
		int k = y >> 12;
		for(int l = i; l <= j; l++)
			if(getTileNibble(l, k + 1) == 3)
			{
				x = l * 4096 + 2048;
				// 4608 is one tile plus an eighth, so the actor is set just below the top of the
				// row under it.
				y = k * 4096 + 4608;
				startTimedAction(1000, 7);
				return true;
			}

		return false;
	}

	private void updateCharge()
	{
		int i = params[10] + 2048;
		int j = (x + ((flags & 1) != 0 ? -i : i)) >> 12;
		int k = y >> 12;
		if(!tryClimbLedge(true))
			if(hasSolidAt(j, k))
			{
				setFrame(bossBody != this ? 3 : 110);
				state = 4;
				subState = 0;
				return;
			} else
			{
				state = 7;
				subState = 0;
				updateAttack2();
			}
		flags &= 0xffefffff;
	}

	private boolean tryClimbLedge(boolean flag)
	{
		int i = params[10];
		int j = (x + ((flags & 1) != 0 ? -i : i)) >> 12;
		int k = j + ((flags & 1) != 0 ? -1 : 1);
		int l = y - 7680;
		int i1 = l >> 12;
		int j1 = -1;
		if(isSafeLanding(k, j, i1 - 0, i1 - 1))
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
			for(GameCanvas gamecanvas = lists[0]; gamecanvas != null; gamecanvas = gamecanvas.next[0])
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
					int k2 = gamecanvas.y >> 12;
					// Only actors on the row just above the ledge top and within their own reach,
					// one tile for 0xd0004 and two for 0x10020, count as blockers; the scan stops
					// at the first one found.
					if(Math.abs(i2 - gamecanvas.x) >= j2 || k1 - 1 != k2)
						continue;
					blocker = 1;
					if(gamecanvas.kind == 0x10020 && Math.abs(i2 - gamecanvas.x) < 4096)
						blocker = 2;
					break;
				}

			if(blocker == 0)
			{
				if(j1 == 0)
				{
					y = k1 * 4096 + 9984;
					subState = 1;
				} else
				if(flag)
				{
					y = k1 * 4096 + 12032;
					subState = 0;
				} else
				{
					// A two-row climb without the flag is refused, so the caller goes on as if no
					// ledge were found.
					return false;
				}
				state = 8;
				x = j * 4096 + 2048;
				updateJump2();
			} else
			if(!flag && blocker == 1)
			{
				x = (j + ((flags & 1) == 0 ? 1 : 0)) * 4096;
				y = k1 * 4096 + 5888;
				state = 9;
				updateJump();
			}
			return true;
		}
		return false;
	}

	private void updateAttack2()
	{
		setFrame(25 + subState);
		if(subState == 3)
		{
			// While in subState 3 the actor drifts sideways and falls along the curve kept in
			// params[3] and params[4], which case 2 seeds with y, -128 and plus or minus 2048.
			x += clampParam(4, 0, (flags & 1) == 0 ? -64 : 64);
			y += clampParam(3, 2048, 128);
		}
		if(subState != 4 && tryClimbLedge(false))
		{
			flags &= 0xfdffffff;
			target = null;
			return;
		}
		if(tryAdvance(2))
		{
			target = null;
			if(subState != 4 && tryClimbLedge(false))
			{
				flags &= 0xfdffffff;
			} else
			if(!checkPitFall())
			{
				params[2] = y;
				chooseAttackRange();
			}
			return;
		}
		if(isLastFrame())
		{
			switch(subState)
			{
			case 0: // '\0'
				break;

			case 1: // '\001'
				break;

			case 2: // '\002'
				params[2] = y;
				params[3] = -128;
				params[4] = (flags & 1) == 0 ? 2048 : -2048;
				break;

			case 3: // '\003'
				int i = (flags & 1) == 0 ? 2048 : -2048;
				int j = ((y + 2048) >> 12) + 1;
				if(isFloorClear(x + i, j))
				{
					chooseAttackRange();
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

			case 4: // '\004'
				if(checkLanding())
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
		for(GameCanvas gamecanvas = lists[0]; gamecanvas != null; gamecanvas = gamecanvas.next[0])
			if(gamecanvas.kind == 0x10020)
			{
				int l = gamecanvas.x >> 12;
				int i1 = gamecanvas.y >> 12;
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
		int i = x >> 12;
		int j = y >> 12;
		if(isCornerFree(i, i - 1, j + 1, j) && !isSpotTaken(i - 1, i - 2, j + 3))
		{
			// 3840 and 256 place the actor at the far edge of tile i on the side it turns toward,
			// with facing set to match.
			x = i * 4096 + 3840;
			flags &= 0xfffffffe;
			return true;
		}
		if(isCornerFree(i, i + 1, j + 1, j) && !isSpotTaken(i + 1, i + 2, j + 3))
		{
			x = i * 4096 + 256;
			flags |= 1;
			return true;
		} else
		{
			return false;
		}
	}

	private void updateJump2()
	{
		if(subState == 0)
		{
			setFrame(58);
			if(isLastFrame())
				subState = 1;
		} else
		if(subState == 1)
		{
			setFrame(22);
			if(isLastFrame())
			{
				state = 4;
				subState = 0;
				snapToFloor();
			}
		}
	}

	private void updateBounce()
	{
		y += 5632;
		x += (flags & 1) == 0 ? -768 : 768;
		if(!checkPitFall())
		{
			setFrame(this == bossBody ? 110 : 3);
			state = 4;
			subState = 0;
			updateSpawnReset();
		}
	}

	private void updateByState()
	{
		setBanner(-1);
		scanNeighbors();
		flags |= 0xc2000000;
		if(checkFloorJump())
			return;
		switch(state)
		{
		default:
			break;

		case 4: // '\004'
			updateIdle3();
			return;

		case 5: // '\005'
			updateIdle4();
			return;

		case 9: // '\t'
			updateJump();
			return;

		case 14: // '\016'
			updateApproach();
			return;

		case 6: // '\006'
			updateDetect();
			return;

		case 10: // '\n'
			updateBossFight();
			return;

		case 7: // '\007'
			updateAttack2();
			return;

		case 8: // '\b'
			updateJump2();
			return;

		case 12: // '\f'
			updateRunning();
			return;

		case 13: // '\r'
			updateDeath();
			break;
		}
	}

	private boolean tryPounce()
	{
		if(target != null && target.kind == 0x10020 && (flags & 0x100000) == 0)
		{
			if(hasJumpKey(params[14] == -1))
			{
				target.state = 5;
				target.target = this;
				params[27] = 98;
				params[14] = -1;
				// The actor is put two tiles behind the target on the side it faces from; the dash
				// attack below uses 7424, just under that.
				x = target.x + ((flags & 1) == 0 ? -8192 : 8192);
				state = 14;
				subState = 0;
				flags &= 0xfdffffff;
				return true;
			}
			if(params[14] != -1 && hasJumpKey(true))
			{
				state = 4;
				subState = 0;
				return true;
			}
		}
		return false;
	}

	private boolean tryDashAttack()
	{
		if(target != null && target.kind == 0x10020 && (flags & 0x100000) == 0 && isDirectionHeld(true, flags))
		{
			if(!hasSolidAt(target.x >> 12, (target.y >> 12) - 1))
			{
				x = target.x + ((flags & 1) == 0 ? -7424 : 7424);
				resetTo(67, 4, 0);
				flags |= 0x100000;
				return true;
			}
		}
		return false;
	}
}

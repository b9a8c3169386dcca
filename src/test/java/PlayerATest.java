import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Player A's levels (0, 2, 3, 5: scrolling camera) played through the keys of the running game. */
public class PlayerATest {
    /**
     * 10240 = 2.5 * 4096, the centre of tile 2.
     */
    static final int START_X = 10240; // player A's start in every one of its levels: tile 2, centred

    private Phone phone;

    @Test
    public void playerAWalksJumpsFightsAGuardAndIsHit() throws Exception {
        level(5);
        hold(Phone.RIGHT, 8); // it starts facing left: a turn, then the walk
        // 2048 is half a tile.
        assertTrue(x() > START_X + 2048);
        settle();
        int before = x();
        phone.press(Phone.UP);
        assertTrue(phone.until(5, () -> state() == 7));
        assertTrue(phone.until(10, () -> state() == 4));
        // The jump must carry player A more than a whole tile (4096).
        assertTrue(x() > before + 4096);
        // An actor is found by the kind value the level gives it.
        Object guard = phone.actor(10027014);
        assertTrue(walkUntil(60, () -> phone.num(phone.get("player"), "health") < 100));
        int health = phone.num(guard, "health");
        assertTrue(phone.until(30, () -> {
            phone.press(Phone.FIRE);
            return phone.num(guard, "health") < health;
        }));
    }

    @Test
    public void levelIntroIsSkippedWithFire() throws Exception {
        newGame();
        assertTrue((Boolean) phone.get("inCutscene"));
        phone.frames(12);
        // Twelve frames is about 1 s, well inside the intro.
        assertTrue((Boolean) phone.get("inCutscene")); // the intro runs about 7 s by itself
        phone.press(Phone.FIRE);
        assertTrue(phone.until(2, () -> !(Boolean) phone.get("inCutscene")));
        assertEquals(8, phone.num("gameState"));
        awaitKeys();
        hold(Phone.RIGHT, 12);
        assertTrue(x() > START_X);
    }

    @Test
    public void pauseMenuResumesRestartsAndQuitsToTheMainMenu() throws Exception {
        newGame();
        skipIntro();
        hold(Phone.RIGHT, 8);
        settle();
        int x = x();
        pause();
        assertEquals(x, x());
        phone.press(Phone.FIRE); // Resume
        assertTrue(phone.until(5, () -> phone.num("gameState") == 8));
        assertEquals(x, x());
        pause();
        choose(4); // Restart
        assertTrue(phone.until(10, () -> phone.num("gameState") == 8 && (Boolean) phone.get("inCutscene")));
        // Restart puts player A back at the start of the level.
        assertEquals(START_X, x());
        skipIntro();
        pause();
        choose(5); // Main menu
        ready(6);
        soft("leftCommand", () -> phone.num("gameState") != 9); // Yes
        ready(0);
    }

    @Test
    public void pauseMenuSwitchesSoundAndShowsItsTextPages() throws Exception {
        newGame();
        skipIntro();
        pause();
        choose(2); // Sound: on since the prompt, now off
        assertTrue(phone.until(5, () -> !(Boolean) phone.get("soundEnabled")));
        assertEquals(-1, phone.num("currentSound"));
        phone.press(Phone.FIRE);
        assertTrue(phone.until(5, () -> (Boolean) phone.get("soundEnabled")));
        assertEquals(3, phone.num("currentSound"));
        choose(3); // the text pages
        assertTrue(phone.until(5, () -> phone.num("gameState") == 11 && phone.num("leftLabel") == 32));
        phone.press(Phone.RIGHT);
        assertTrue(phone.until(5, () -> phone.num("textPage") == 1));
        soft("leftCommand", () -> phone.num("gameState") == 9); // Back
        ready(3);
        // Back from the text returns to its entry (3) in the pause menu.
        assertEquals(3, phone.num("menuSelection"));
        soft("rightCommand", () -> phone.num("gameState") == 8); // Back: play goes on
    }

    @Test
    public void exitFromThePauseMenuAsksFirst() throws Exception {
        newGame();
        skipIntro();
        pause();
        choose(6); // Exit
        ready(4);
        soft("rightCommand", () -> phone.num("menuScreen") == 3); // No
        ready(3);
        // No returns to the pause menu with Exit (6) still selected.
        assertEquals(6, phone.num("menuSelection"));
        phone.press(Phone.FIRE);
        ready(4);
        soft("leftCommand", () -> phone.num("gameState") == 0); // Yes
        assertTrue(phone.until(10, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(Phone::isGame)));
    }

    @Test
    public void menuKeyInTheIntroPausesAndResumesTheIntro() throws Exception {
        newGame();
        soft("rightCommand", () -> phone.num("gameState") == 9);
        ready(3);
        assertTrue((Boolean) phone.get("inCutscene"));
        phone.press(Phone.FIRE); // Resume
        assertTrue(phone.until(5, () -> phone.num("gameState") == 8));
        assertTrue((Boolean) phone.get("inCutscene"));
        assertTrue(phone.until(20, () -> !(Boolean) phone.get("inCutscene"))); // the intro runs on to its end
    }

    @Test
    public void aStallOfOverTwoSecondsPauses() throws Exception {
        newGame();
        skipIntro();
        stall();
        // The stall blocks the loop for over two seconds, which pauses the game.
        assertTrue(phone.until(10, () -> phone.num("gameState") == 9));
        ready(3);
        select(2);
        // The selection is moved to 2 first, so that a return to 1 shows the redraw.
        stall(); // paused already: the menu is drawn again from its first entry
        assertTrue(phone.until(10, () -> phone.num("menuSelection") == 1));
    }

    @Test
    public void clearingLevelZeroUnlocksAndSavesLevelOne() throws Exception {
        newGame();
        skipIntro();
        Object patrol = phone.actor(851972);
        // States 11 and 12 are the ones awaited before striking the patrol.
        assertTrue(walkUntil(60, () -> phone.num(patrol, "state") == 12 || phone.num(patrol, "state") == 11));
        assertTrue(phone.until(30, () -> {
            phone.press(Phone.FIRE);
            return phone.num(patrol, "health") <= 0;
        }));
        assertTrue(walkUntil(60, () -> phone.num("sceneMessage") >= 0));
        assertEquals(5, phone.num("sceneType")); // the level-cleared scene
        assertEquals(1, phone.num("unlockedLevel"));
        assertTrue(phone.until(10, () -> phone.num("inputLock") == 0 && phone.num("sceneStep") == 6));
        phone.press(Phone.FIRE);
        assertTrue(phone.until(30, () -> phone.num("gameState") == 7));
        assertEquals(1, phone.num("loadedLevel"));
        byte[] record = Phone.record();
        assertEquals(1, record[0]); // levels open beyond the first
        assertEquals(1, record[1]); // the level to continue at
    }

    @Test
    public void lostLifeOffersRetryThenMainMenu() throws Exception {
        level(5);
        assertTrue(walkUntil(60, () -> phone.num(phone.get("player"), "health") < 100));
        assertTrue(phone.until(120, () -> phone.num("sceneMessage") >= 0)); // the guard's blows
        assertEquals(1, phone.num("sceneType")); // the retry scene
        assertTrue(phone.until(10, () -> phone.num("inputLock") == 0 && phone.num("sceneStep") == 6));
        phone.press(Phone.FIRE); // Retry
        assertTrue(phone.until(10, () -> phone.num("gameState") == 8 && phone.num("sceneMessage") < 0));
        assertEquals(100, phone.num(phone.get("player"), "health"));
        // The retry puts player A at tile column 22.
        assertEquals(22, x() >> 12); // at the checkpoint passed on the way
        assertTrue(walkUntil(60, () -> phone.num(phone.get("player"), "health") < 100));
        assertTrue(phone.until(120, () -> phone.num("sceneMessage") >= 0));
        assertTrue(phone.until(10, () -> phone.num("inputLock") == 0 && phone.num("sceneStep") == 6));
        soft("leftCommand", () -> phone.num("gameState") != 8); // Main menu
        ready(0);
    }

    /**
     * Level 3 (mode 0): over the loose floor (up jumps it), fire by the box starts the lift;
     * tapping fire fills the gauge (a full gauge held a few frames passes), then the needle is
     * kept up with left and right while the companion crosses the loose floor: past it, the lift
     * holds, its dial goes and player A stands again. Further on, a guard fought down is grabbed
     * with fire, which heals player A.
     */
    @Test
    public void liftHeldWhileTheCompanionCrossesThenAGuardGrabbed() throws Exception {
        Object companion = liftToTheNeedle();
        assertTrue(balanceUntil(() -> phone.num("meterCount") < 0)); // no dial
        assertEquals(3, phone.num(companion, "subState")); // past the loose floor
        assertTrue(phone.until(5, () -> state() == 4));
        assertEquals(null, phone.get("liftZone"));
        assertTrue(walkUntil(60, () -> phone.num(phone.get("player"), "health") < 100));
        assertTrue(phone.until(60, () -> {
            phone.press(Phone.FIRE); // blows until the guard is down, then the grab
            return state() == 12;
        }));
        int health = phone.num(phone.get("player"), "health");
        assertTrue(phone.until(5, () -> phone.num(phone.get("player"), "health") > health));
    }

    /** Level 3: the needle let fall while the companion is on the loose floor drops it; the retry scene follows. */
    @Test
    public void theNeedleFallingWhileTheCompanionCrossesLosesTheLevel() throws Exception {
        Object companion = liftToTheNeedle();
        assertTrue(balanceUntil(() -> phone.num(companion, "subState") == 2)); // on the loose floor
        assertTrue(phone.until(10, () -> {
            phone.press(Phone.RIGHT); // pushed over, the needle falls and the lift ends
            return state() == 4;
        }));
        assertEquals(8, phone.num(companion, "state")); // falling
        assertTrue(phone.until(10, () -> phone.num("sceneType") == 1)); // the retry scene
    }

    /**
     * Level 2: the zone by the left wall arms the trap (event 6); player A standing against the
     * wall, where it sits, is caught (held hanging, state 15) and hurt by its sparks.
     */
    @Test
    public void theTrapByTheLeftWallCatchesAndHurtsPlayerA() throws Exception {
        level(2);
        Object trap = phone.actor(36);
        assertEquals(0, phone.num(trap, "state"));
        assertTrue(phone.until(20, () -> {
            if (phone.num(trap, "state") < 2) {
                phone.hold(Phone.LEFT, 2);
            }
            phone.frames(1);
            return phone.num(trap, "state") == 3 && state() == 15;
        }));
        assertTrue(phone.until(5, () -> phone.num(phone.get("player"), "health") < 100));
    }

    @After
    public void tearDown() throws Exception {
        Phone.end();
    }

    // ---------------------------------------------------------------- driving the game

    /** Boots, answers the sound prompt, starts a new game and waits for level 0's intro in play. */
    private void newGame() throws Exception {
        menu();
        phone.press(Phone.FIRE); // New game
        enterLevel();
    }

    /** Boots, unlocks every level with the key sequence and picks `level` from the level list. */
    private void level(int level) throws Exception {
        menu();
        phone.unlock();
        select(2); // Play
        phone.press(Phone.FIRE);
        ready(1);
        // List entries are the level plus one.
        select(level + 1);
        phone.press(Phone.FIRE);
        enterLevel();
        skipIntro();
        assertEquals(level, phone.num("loadedLevel"));
    }

    private void menu() throws Exception {
        phone = new Phone();
        ready(5);
        soft("leftCommand", () -> phone.num("menuScreen") == 0); // sound on
        ready(0);
    }

    /** From the loading screen: the level's title page, a key, then its intro. */
    private void enterLevel() throws Exception {
        assertTrue(phone.until(60, () -> phone.num("gameState") == 7 && phone.num("inputLock") == 0));
        phone.press(Phone.FIRE);
        assertTrue(phone.until(10, () -> phone.num("gameState") == 8 && (Boolean) phone.get("inCutscene")));
    }

    private void skipIntro() throws Exception {
        assertTrue(phone.until(20, () -> {
            if (phone.num("inputLock") == 0) {
                phone.press(Phone.FIRE);
            }
            return !(Boolean) phone.get("inCutscene");
        }));
        awaitKeys();
    }

    private void awaitKeys() throws Exception {
        phone.frames(2); // endCutscene locks the keys for 5 frames once the intro is off
        assertTrue(phone.until(5, () -> phone.num("inputLock") == 0));
    }

    /** Waits until player A stands still (a walk ends in a slide). */
    private void settle() throws Exception {
        assertTrue(phone.until(10, () -> {
            int x = x();
            phone.frames(3);
            return x == x() && state() == 4;
        }));
    }

    private void pause() throws Exception {
        soft("rightCommand", () -> phone.num("gameState") == 9);
        ready(3);
    }

    /** Moves the menu's selection to entry `entry` and confirms it. */
    private void choose(int entry) throws Exception {
        select(entry);
        phone.press(Phone.FIRE);
    }

    private void select(int entry) throws Exception {
        // Up or down is pressed toward the entry without wrapping, at most ten times.
        for (int i = 0; i < 10 && phone.num("menuSelection") != entry; i++) {
            phone.press(phone.num("menuSelection") < entry ? Phone.DOWN : Phone.UP);
        }
        assertEquals(entry, phone.num("menuSelection"));
    }

    /**
     * Holds right a few frames at a time until the check holds (foes and blocks may stop the walk);
     * teetering at a loose floor (state 14), up jumps over it.
     */
    private boolean walkUntil(int seconds, Phone.Check check) throws Exception {
        return phone.until(seconds, () -> {
            if (!check.holds()) {
                // State 14 is teetering at a loose floor, where walking on does not pass.
                if (state() == 14) {
                    phone.press(Phone.UP);
                } else {
                    hold(Phone.RIGHT, 3);
                }
            }
            return check.holds();
        });
    }

    /** Level 3 from the list, walked to the box, the lift started and its gauge filled; the companion. */
    private Object liftToTheNeedle() throws Exception {
        level(3);
        assertTrue(walkUntil(60, () -> phone.get("liftZone") != null));
        // State 13 is player A working the lift.
        assertTrue(phone.press(Phone.FIRE, () -> state() == 13));
        assertEquals(2, phone.num("meterType")); // the gauge
        assertTrue(phone.until(20, () -> {
            phone.press(Phone.FIRE);
            return phone.num("meterType") == 1; // the needle
        }));
        return phone.actor(65537);
    }

    /** Pushes the needle against where it swings (its lean and its speed) until the check holds. */
    private boolean balanceUntil(Phone.Check check) throws Exception {
        return phone.until(20, () -> {
            // Lean weighs 256 and speed weighs 8. For example, a lean of -1 at speed 40 gives -256
            // + 320 = 64, so left is pushed.
            int swing = phone.num("meterValue") * 256 + phone.num("needleSpeed") * 8;
            phone.hold(swing > 0 ? Phone.LEFT : Phone.RIGHT, 1);
            phone.frames(1);
            return check.holds();
        });
    }

    private void hold(int key, int frames) throws Exception {
        phone.hold(key, frames);
        // Three frames after the release let the move settle before the next check.
        phone.frames(3);
    }

    /** Keeps the phone's event thread busy 2.5 s: the game loop waits in serviceRepaints meanwhile. */
    private static void stall() {
        // callSerially runs this on the event thread, and the sleep keeps that thread busy.
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
            }
        });
    }

    private int x() throws Exception {
        return phone.num(phone.get("player"), "posX");
    }

    private int state() throws Exception {
        return phone.num(phone.get("player"), "state");
    }

    private void ready(int screen) throws Exception {
        phone.ready(screen);
    }

    /** Presses a soft key until its effect shows: a paint running at that moment drops the press. */
    private void soft(String command, Phone.Check effect) throws Exception {
        assertTrue(command, phone.soft(command, effect));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Player B's levels (1, 4, 6): one fixed 11 by 11 tile screen at a time, the boss at his side. */
public class PlayerBTest {
    /**
     * Runs after every test, passed or failed, so one test's running phone does not carry into the
     * next.
     */
    @After
    public void tearDown() throws Exception {
        Phone.end();
    }

    /** Starts the game, opens every level with the main menu's key sequence and plays `level`. */
    private static Phone play(int level) throws Exception {
        Phone phone = new Phone();
        // Both conditions are required: gameState 5 alone does not yet mean the menu screen is up.
        assertTrue(phone.until(60, () -> phone.num("gameState") == 5 && phone.num("menuScreen") == 5));
        phone.frames(5);
        assertTrue(phone.soft("rightCommand", () -> phone.num("menuScreen") == 0));
        phone.ready(0);
        phone.unlock(); // New game shows the level list
        assertTrue(phone.press(Phone.FIRE, () -> phone.num("menuScreen") == 1));
        phone.frames(10);
        // Level n sits at selection n + 1, so level 4 stops once menuSelection reaches 5.
        while (phone.num("menuSelection") < level + 1) {
            // Copied to a local because the lambda below needs an effectively final value.
            int selection = phone.num("menuSelection");
            // Waiting for the selection to grow makes each press count once, even if the menu
            // lags.
            assertTrue(phone.press(Phone.DOWN, () -> phone.num("menuSelection") > selection));
        }
        assertTrue(phone.press(Phone.FIRE, () -> phone.num("gameState") != 5));
        assertTrue(phone.until(60, () -> phone.num("gameState") == 7));
        phone.frames(5);
        assertTrue(phone.press(Phone.FIRE, () -> (Boolean) phone.get("inCutscene")));
        phone.frames(10);
        assertTrue(phone.press(Phone.FIRE, () -> !(Boolean) phone.get("inCutscene")));
        assertTrue(phone.until(20, () -> phone.num("gameState") == 8));
        assertEquals(level, phone.num("loadedLevel"));
        assertEquals(1, phone.num("levelMode"));
        return phone;
    }

    private static int col(Phone phone) throws Exception {
        // Positions carry 12 fraction bits, 4096 to a tile: 14336 >> 12 gives column 3.
        return phone.num(phone.get("player"), "posX") >> 12;
    }

    private static int row(Phone phone) throws Exception {
        return phone.num(phone.get("player"), "posY") >> 12;
    }

    private static int aim(Object actor) throws Exception {
        // getDeclaredField looks only at the actor's own class, so params must be declared there,
        // not inherited.
        Field params = actor.getClass().getDeclaredField("params");
        params.setAccessible(true);
        return ((int[]) params.get(actor))[22];
    }

    /** Holds the key in short spells until the condition holds, up to the given seconds. */
    private static boolean holdUntil(Phone phone, int key, int seconds, Phone.Check check) throws Exception {
        // The long literal keeps seconds * 1000 from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.holds() && System.currentTimeMillis() < end) {
            // Short spells let the condition be checked often, so the walk overshoots by little.
            phone.hold(key, 4);
        }
        // Checked once more so a condition met just as time runs out still passes.
        return check.holds();
    }

    /** Columns from the first to the last light pixel of the countdown's box (canvas 49..78 by
     * 0..11, 22 pixels down the phone's screen), 0 when it shows no text. */
    private static int timeTextWidth(Phone phone) {
        BufferedImage screen = phone.screen();
        int first = -1;
        int last = -1;
        for (int x = 49; x < 79; x++) {
            for (int y = 22; y < 34; y++) {
                // The mask drops alpha, so only pure white counts as text.
                if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff) {
                    if (first < 0) {
                        first = x;
                    }
                    last = x;
                }
            }
        }
        // Text from column 50 to 68, say, gives 68 - 50 + 1 = 19.
        return first < 0 ? 0 : last - first + 1;
    }

    // Job 9: player B walks, climbs a ledge, and the fixed camera shows one screen at a time.
    @Test
    public void playerBWalksClimbsAndTheCameraKeepsToOneScreen() throws Exception {
        Phone phone = play(1);
        // the platform over cols 4-6 leaves too little room to walk under: he stops before it
        assertTrue(holdUntil(phone, Phone.RIGHT, 20, () -> col(phone) == 3));
        phone.hold(Phone.RIGHT, 20);
        assertTrue(phone.until(5, () -> phone.num(phone.get("player"), "state") == 4));
        assertEquals(3, col(phone));
        assertEquals(8, row(phone));
        assertTrue(phone.press(Phone.UP, () -> row(phone) == 5));
        assertTrue(phone.until(10, () -> phone.num(phone.get("player"), "state") == 4));
        assertEquals(4, col(phone));
        assertEquals(0, phone.num("viewX"));
        // off the platform and on into the next screen, which the camera shows whole
        assertTrue(holdUntil(phone, Phone.RIGHT, 30, () -> col(phone) >= 12));
        // The next screen starts at column 11, so the view moves by -11 * 4096 = -45056.
        assertTrue(phone.until(5, () -> phone.num("viewX") == -11 * 4096));
        assertEquals(8, row(phone));
        // the boss, who stood at col 27, comes along to him
        Object boss = phone.get("bossBody");
        assertTrue(phone.until(30, () -> Math.abs((phone.num(boss, "posX") >> 12) - col(phone)) <= 3));
    }

    /** Pure red pixels of the HUD bar at canvas x (the filled part's middle line, y 130). */
    private static int barWidth(Phone phone, int x) {
        BufferedImage screen = phone.screen();
        int count = 0;
        // Inclusive bounds cover 27 pixels, the 26 of a full bar and the empty one.
        for (int i = x; i <= x + 26; i++) {
            // the canvas sits 22 pixels down the phone's screen
            if ((screen.getRGB(i, 130 + 22) & 0xffffff) == 0xff0000) {
                count++;
            }
        }
        return count;
    }

    // Job 9's HUD and player B's loss by health: his bar (from x 23) and the boss's (from x 74)
    // show their health out of 26 pixels (the 27th is the empty colour); a shot of level 1's patrol
    // (50) shrinks only his bar, and the second brings him down: the retry scene, as for player A.
    @Test
    public void theHudBarsShowTheHitsAndPlayerBDownGetsTheRetryScene() throws Exception {
        Phone phone = play(1);
        // once the level's first message has gone from over the HUD
        assertTrue(phone.until(20, () -> barWidth(phone, 23) == 26 && barWidth(phone, 74) == 26));
        assertTrue(holdUntil(phone, Phone.RIGHT, 20, () -> col(phone) == 3));
        phone.hold(Phone.RIGHT, 10);
        assertTrue(phone.press(Phone.UP, () -> row(phone) == 5));
        // on toward the patrol (cols 16-21), which shoots when he or the boss comes near
        Phone.Check hit = () -> phone.num(phone.get("player"), "health") < 100;
        assertTrue(holdUntil(phone, Phone.RIGHT, 60, hit));
        assertEquals(50, phone.num(phone.get("player"), "health"));
        // Half health shows as half the bar: 26 * 50 / 100 = 13 pixels.
        assertTrue(phone.until(5, () -> barWidth(phone, 23) == 13));
        assertEquals(100, phone.num(phone.get("bossBody"), "health"));
        assertEquals(26, barWidth(phone, 74));
        assertTrue(holdUntil(phone, Phone.RIGHT, 60, () -> phone.num("lossState") != 0));
        // A second shot of 50 leaves 50 - 50 = 0, so health is at most zero, not below a set
        // value.
        assertTrue(phone.num(phone.get("player"), "health") <= 0);
        assertTrue(phone.until(10, () -> phone.num("sceneMessage") >= 0));
        assertEquals(1, phone.num("sceneType")); // the retry scene
    }

    // Job 9's block: in level 6 it stands two tiles behind player B (facing it); walking into it
    // he takes hold and pushes it a tile to the wall, walking away pulls it along, up climbs onto
    // it, and the jump forward (1) off it ends standing on the floor, though the block holds him
    // off at two tiles as he lands.
    @Test
    public void playerBPushesAndPullsTheBlock() throws Exception {
        Phone phone = play(6);
        Object block = phone.actor(65568);
        int x = phone.num(block, "posX");
        assertTrue(holdUntil(phone, Phone.LEFT, 10, () -> phone.num(block, "posX") < x));
        // The push moves the block exactly one tile, 4096.
        assertTrue(phone.until(5, () -> phone.num(block, "posX") == x - 4096));
        assertEquals(14, phone.num(phone.get("player"), "state"));
        // Block a tile left of x, and he stands two tiles (8192) to its right.
        assertEquals(x - 4096 + 8192, phone.num(phone.get("player"), "posX"));
        assertTrue(holdUntil(phone, Phone.RIGHT, 10, () -> phone.num(block, "posX") > x));
        // The pull ends with him again two tiles right of the block.
        assertTrue(phone.until(5, () -> phone.num(block, "posX") + 8192 == phone.num(phone.get("player"), "posX")));
        // up: he climbs onto it
        int y = phone.num(phone.get("player"), "posY");
        assertTrue(holdUntil(phone, Phone.UP, 5, () -> (phone.num(phone.get("player"), "flags") & 0x100000) != 0));
        // Standing on the block puts him exactly one tile higher.
        assertEquals(y - 4096, phone.num(phone.get("player"), "posY"));
        // Within a quarter tile (1024) of the block's x.
        assertTrue(Math.abs(phone.num(phone.get("player"), "posX") - phone.num(block, "posX")) < 1024);
        assertTrue(phone.press('1', () -> phone.num(phone.get("player"), "state") == 7));
        assertTrue(phone.until(10, () -> phone.num(phone.get("player"), "state") == 4
                && phone.num(phone.get("player"), "posY") == y));
        assertEquals(phone.num(block, "posX") - 8192, phone.num(phone.get("player"), "posX"));
    }

    // Job 9: fire draws and shoots (player B has the gun on levels 4 and 6); a tap of up or down
    // moves the aim by a step of 25 within -50 to 50.
    @Test
    public void playerBAimsBetweenItsLimits() throws Exception {
        Phone phone = play(4);
        Object b = phone.get("player");
        assertTrue(phone.press(Phone.FIRE, () -> (phone.num(b, "flags") & 0x80000) != 0));
        assertTrue(phone.until(5, () -> phone.num(b, "subState") == 0));
        for (int[] step : new int[][] {{Phone.UP, 30}, {Phone.UP, 50}, {Phone.DOWN, 25}, {Phone.UP, 50}}) {
            phone.hold(step[0], 0); // down for one frame
            assertTrue(phone.until(1, () -> aim(b) == step[1]));
            phone.frames(2); // the game lets the key go
        }
    }

    // Job 12 (the game won) and the chain: level 6 played to its exit; on the way player B jumps
    // (up) into the chain, hangs from it, and jumps off (3) to the right.
    @Test
    public void level6IsPlayedOverTheChainToItsExit() throws Exception {
        Phone phone = play(6);
        assertTrue(holdUntil(phone, Phone.RIGHT, 20, () -> col(phone) >= 7));
        Phone.Check hangs = () -> (phone.num(phone.get("player"), "flags") & 0x40000) != 0;
        assertTrue(phone.until(20, () -> {
            // Up is pressed only while he is in state 4 and not hanging, so no jump is pressed
            // again in the air.
            if (phone.num(phone.get("player"), "state") == 4 && !hangs.holds()) {
                phone.press(Phone.UP);
            }
            return phone.until(1, hangs);
        }));
        assertEquals(9, col(phone));
        assertTrue(phone.press('3', () -> !hangs.holds()));
        // the jump off lands him on the floor row 8, low in it as a standing actor (3840)
        assertTrue(phone.until(10, () -> phone.num(phone.get("player"), "state") == 4));
        // 8 * 4096 + 3840 = 36608.
        assertEquals(8 * 4096 + 3840, phone.num(phone.get("player"), "posY"));
        assertTrue(holdUntil(phone, Phone.RIGHT, 30, () -> phone.num("sceneMessage") >= 0));
        assertEquals(3, phone.num("sceneType")); // the game won
    }

    // Job 12 (cleared) on a fixed-camera level: the exit zone of level 4 opens level 5.
    @Test
    public void reachingTheExitClearsLevel4() throws Exception {
        Phone phone = play(4);
        assertTrue(holdUntil(phone, Phone.RIGHT, 60, () -> phone.num("currentLevel") == 5));
        assertTrue(phone.until(20, () -> phone.num("sceneMessage") >= 0));
        // The clear comes while the boss's health is still above zero.
        assertTrue(phone.num(phone.get("bossBody"), "health") > 0);
    }

    // Job 9's countdown and job 12 (lost): level 6 starts a 30 s countdown shown at the top;
    // when it runs out the retry scene asks, and retrying plays the level again with a new count.
    @Test
    public void theCountdownShowsItsTimeAndRunningOutLosesTheLevel() throws Exception {
        Phone phone = play(6);
        assertEquals(3, phone.num("meterType"));
        assertEquals(2, phone.num("meterCount"));
        int first = phone.num("meterValue");
        // 300 fits 30 s at ten counts a second; the bound of 200 allows for time run down before
        // this read.
        assertTrue(first > 200 && first <= 300);
        // "00:30" and on: five characters of 4 pixels, the last without its gap
        assertTrue(phone.until(5, () -> timeTextWidth(phone) == 19));
        // Dropping by more than 10 within the wait shows the count is running.
        assertTrue(phone.until(5, () -> phone.num("meterValue") < first - 10));
        // under 10 s the seconds keep their leading 0 ("00:09")
        assertTrue(phone.until(40, () -> phone.num("meterValue") < 90));
        assertEquals(19, timeTextWidth(phone));
        assertTrue(phone.until(60, () -> phone.num("lossState") == 2));
        assertEquals(1, phone.num("sceneMessage"));
        // Frames pass before fire so the retry scene takes the key.
        phone.frames(20);
        phone.press(Phone.FIRE);
        assertTrue(phone.until(30, () -> phone.num("lossState") == 0 && phone.num("gameState") == 8));
        // A new count: meterCount back to 2 and the value above 200 again.
        assertTrue(phone.until(30, () -> phone.num("meterCount") == 2 && phone.num("meterValue") > 200));
    }
}

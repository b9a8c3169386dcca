import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Player B's levels (1, 4, 6): one fixed 11 by 11 tile screen at a time, the boss at his side. */
public class PlayerBTest {
    /** Starts the game, opens every level with the main menu's key sequence and plays `level`. */
    private static Phone play(int level) throws Exception {
        Phone phone = new Phone();
        assertTrue(phone.until(60, () -> phone.num("levelIndex") == 5 && phone.num("lapCount") == 5));
        phone.frames(5);
        phone.soft("backCommand2");
        assertTrue(phone.until(20, () -> phone.num("lapCount") == 0));
        phone.frames(30);
        for (char key : "*#198327#".toCharArray()) {
            phone.press(key);
        }
        assertTrue(phone.until(20, () -> (Boolean) phone.get("cheatUnlocked")));
        phone.frames(20);
        phone.soft("backCommand");
        phone.frames(20);
        phone.press(Phone.FIRE);
        assertTrue(phone.until(20, () -> phone.num("lapCount") == 1));
        phone.frames(10);
        for (int i = 0; i < level; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertTrue(phone.until(60, () -> phone.num("levelIndex") == 7));
        phone.frames(5);
        phone.press(Phone.FIRE);
        assertTrue(phone.until(20, () -> (Boolean) phone.get("inWater")));
        phone.frames(10);
        phone.press(Phone.FIRE);
        assertTrue(phone.until(20, () -> phone.num("levelIndex") == 8 && !(Boolean) phone.get("inWater")));
        assertEquals(level, phone.num("difficulty"));
        assertEquals(1, phone.num("difficulty2"));
        return phone;
    }

    private static int col(Phone phone) throws Exception {
        return phone.num(phone.get("player"), "posX") >> 12;
    }

    private static int row(Phone phone) throws Exception {
        return phone.num(phone.get("player"), "posY") >> 12;
    }

    /** Holds the key in short spells until the condition holds, up to the given seconds. */
    private static boolean holdUntil(Phone phone, int key, int seconds, Phone.Check check) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.holds() && System.currentTimeMillis() < end) {
            phone.hold(key, 4);
        }
        return check.holds();
    }

    /** Light pixels in the countdown's box at the top of the play view. */
    private static int timeTextPixels(Phone phone) {
        BufferedImage screen = phone.screen();
        int count = 0;
        for (int x = 40; x < 90; x++) {
            for (int y = 0; y < 45; y++) {
                int rgb = screen.getRGB(x, y);
                if ((rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) > 200 && (rgb & 255) > 200) {
                    count++;
                }
            }
        }
        return count;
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
        phone.press(Phone.UP);
        assertTrue(phone.until(10, () -> row(phone) == 5 && phone.num(phone.get("player"), "state") == 4));
        assertEquals(4, col(phone));
        assertEquals(0, phone.num("cameraX2"));
        // off the platform and on into the next screen, which the camera shows whole
        assertTrue(holdUntil(phone, Phone.RIGHT, 30, () -> col(phone) >= 12));
        assertTrue(phone.until(5, () -> phone.num("cameraX2") == -11 * 4096));
        assertEquals(8, row(phone));
        // the boss, who stood at col 27, comes along to him
        Object boss = phone.get("bossBody");
        assertTrue(phone.until(30, () -> Math.abs((phone.num(boss, "posX") >> 12) - col(phone)) <= 3));
    }

    /** Pure red pixels of the HUD bar at canvas x (the filled part's middle line, y 130). */
    private static int barWidth(Phone phone, int x) {
        BufferedImage screen = phone.screen();
        int count = 0;
        for (int i = x; i <= x + 26; i++) {
            // the canvas sits 22 pixels down the phone's screen
            if ((screen.getRGB(i, 130 + 22) & 0xffffff) == 0xff0000) {
                count++;
            }
        }
        return count;
    }

    // Job 9's HUD: player B's bar (from x 23) and the boss's (from x 74) show their health, out
    // of 26 pixels (the 27th is the empty colour); a drop of the level's drop zone hits player B and only his bar shrinks.
    @Test
    public void theHudBarsShowPlayerBAndTheBoss() throws Exception {
        Phone phone = play(1);
        // once the level's first message has gone from over the HUD
        assertTrue(phone.until(20, () -> barWidth(phone, 23) == 26 && barWidth(phone, 74) == 26));
        assertTrue(holdUntil(phone, Phone.RIGHT, 20, () -> col(phone) == 3));
        phone.hold(Phone.RIGHT, 10);
        phone.press(Phone.UP);
        assertTrue(phone.until(10, () -> row(phone) == 5));
        assertTrue(holdUntil(phone, Phone.RIGHT, 30, () -> col(phone) >= 12));
        // on under the drops, which fall in turn on cols 14 and 16, a step at a time
        Phone.Check hit = () -> phone.num(phone.get("player"), "hitCooldown") < 100;
        for (int i = 0; i < 12 && !hit.holds(); i++) {
            phone.hold(Phone.RIGHT, 3);
            phone.until(3, hit);
        }
        assertTrue(hit.holds());
        int health = phone.num(phone.get("player"), "hitCooldown");
        assertTrue(phone.until(5, () -> barWidth(phone, 23) == health * 26 / 100));
        assertEquals(100, phone.num(phone.get("bossBody"), "hitCooldown"));
        assertEquals(26, barWidth(phone, 74));
    }

    // Job 12 (cleared) on a fixed-camera level: the exit zone of level 4 opens level 5.
    @Test
    public void reachingTheExitClearsLevel4() throws Exception {
        Phone phone = play(4);
        assertTrue(holdUntil(phone, Phone.RIGHT, 60, () -> phone.num("currentLevel") == 5));
        assertTrue(phone.until(20, () -> phone.num("fadeTarget") >= 0));
        assertTrue(phone.num(phone.get("bossBody"), "hitCooldown") > 0);
    }

    // Job 9's countdown and job 12 (lost): level 6 starts a 30 s countdown shown at the top;
    // when it runs out the retry scene asks, and retrying plays the level again with a new count.
    @Test
    public void theCountdownShowsItsTimeAndRunningOutLosesTheLevel() throws Exception {
        Phone phone = play(6);
        assertEquals(3, phone.num("pendingSound"));
        assertEquals(2, phone.num("activeEvent"));
        int first = phone.num("cursorIndex");
        assertTrue(first > 200 && first <= 300);
        assertTrue(phone.until(5, () -> timeTextPixels(phone) > 10));
        assertTrue(phone.until(5, () -> phone.num("cursorIndex") < first - 10));
        assertTrue(phone.until(60, () -> phone.num("currentLevel2") == 2));
        assertEquals(1, phone.num("fadeTarget"));
        phone.frames(20);
        phone.press(Phone.FIRE);
        assertTrue(phone.until(30, () -> phone.num("currentLevel2") == 0 && phone.num("levelIndex") == 8));
        assertTrue(phone.until(30, () -> phone.num("activeEvent") == 2 && phone.num("cursorIndex") > 200));
    }
}

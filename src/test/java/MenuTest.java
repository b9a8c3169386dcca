/*
 * Drives the game's menus, text pages, saving and level loading by sending keys and soft-key
 * commands to the headless running MIDlet through Phone, then asserting on GameCanvas static
 * fields read by reflection. Every test builds a fresh Phone, mostly through menu(), which waits
 * for the sound prompt (screen 5), answers it and waits for the main menu (screen 0); tearDown
 * stops the game threads afterwards. A press can be dropped or land a frame late, so checks go
 * through is(), soft() and ready(), which poll before they assert. Tests on the file record store
 * delete store KK before and after, so runs share no progress.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.jar.JarFile;


import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu and progress jobs, each played through the keys of the running game. */
public class MenuTest {
    /**
     * Both soft keys get two names each, by their meaning on a Yes/No prompt and by their side.
     * The names hold the same literals, so answer == YES in answer() also holds for LEFT.
     */
    private static final String YES = "leftCommand", NO = "rightCommand", LEFT = "leftCommand", RIGHT = "rightCommand";
    /**
     * Set by each test, through menu() or directly; tearDown ends its game loop.
     */
    private Phone phone;

    @Test
    public void mainMenuWrapsPastContinueAndSelects() throws Exception {
        menu(YES);
        is("menuSelection", 2); // no progress: Continue (1) is skipped
        // From entry 2, up wraps to the last entry (6) and down comes back to 2, still skipping
        // Continue.
        phone.press(Phone.UP);
        is("menuSelection", 6);
        phone.press(Phone.DOWN);
        is("menuSelection", 2);
        phone.press(Phone.DOWN);
        // After down reaches 3, the '8' key moves the selection on to 4 as down does.
        phone.press('8');
        is("menuSelection", 4);
        phone.soft(RIGHT); // no right label on the main menu
        is("gameState", 5);
        soft(LEFT, () -> phone.num("gameState") == 11); // Select
    }

    @Test
    public void soundPromptAndMenuEntrySwitchSound() throws Exception {
        menu(NO); // sound off: see menu()
        // Down from New game/Play (2) reaches the Sound entry (3); each fire toggles it.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        is("currentSound", 3);
        assertTrue((Boolean) phone.get("soundEnabled"));
        phone.press(Phone.FIRE);
        is("currentSound", -1);
        assertFalse((Boolean) phone.get("soundEnabled"));
    }

    @Test
    public void textPagesTurnAndGoBackAndShowTheVersion() throws Exception {
        menu(YES);
        // Two ups from 2 wrap to 6 and then reach 5, the ten-page text entry (gameState 10).
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(phone.until(5, () -> phone.num("gameState") == 10 && phone.num("leftLabel") == 32));
        String version = new JarFile("target/game.jar").getManifest().getMainAttributes().getValue("MIDlet-Version");
        assertEquals(version, phone.get("appVersion"));
        // The page text comes from the game's own getText(1, 31), with '*' standing for the
        // version, so the drawn last line can be measured against it; a 5-character line gives 4 *
        // 5 - 1 = 19 pixels.
        String[] lines = ((String) call("getText", 1, 31)).replace("*", version).split("\n");
        int width = 4 * lines[lines.length - 1].length() - 1; // glyphs 4 pixels apart
        // The first frames may still show an older paint, so the width is polled before the
        // asserting check below.
        phone.until(2, () -> Math.abs(lastLineWidth(phone.screen()) - width) <= 1);
        assertEquals(width, lastLineWidth(phone.screen()), 1);
        phone.press(Phone.RIGHT);
        is("textPage", 1);
        phone.press(Phone.LEFT);
        is("textPage", 0);
        // On a text page the left soft key is Back, and the main menu comes back with the
        // selection it had.
        soft(LEFT, () -> phone.num("gameState") == 5); // Back
        ready(0);
        is("menuSelection", 5);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(phone.until(5, () -> phone.num("gameState") == 11 && phone.num("leftLabel") == 32));
        phone.press(Phone.RIGHT);
        is("textPage", 1);
        soft(LEFT, () -> phone.num("gameState") == 5);
        ready(0);
        is("menuSelection", 4);
    }

    @Test
    public void exitAsksFirstThenEndsTheMidletAndSaves() throws Exception {
        menu(YES);
        phone.press(Phone.UP);
        // Up from 2 wraps to Exit (6), whose fire opens the confirm screen 4.
        phone.press(Phone.FIRE);
        ready(4);
        // No returns to the main menu with Exit still selected.
        soft(NO, () -> phone.num("menuScreen") == 0);
        ready(0);
        is("menuSelection", 6);
        phone.press(Phone.FIRE);
        ready(4);
        soft(YES, () -> phone.num("gameState") == 0);
        assertTrue(phone.until(10, () -> !running()));
        is("gameState", 0);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet == null || !midlet.getClass().getName().equals("cMIDlet"));
        assertArrayEquals(new byte[] {0, -1, 1}, Phone.record());
    }

    @Test
    public void newGameLoadsLevelZeroAndSaves() throws Exception {
        menu(YES);
        // The retrying press only checks that the menu left state 5, because loading (6) can pass
        // between two polls.
        assertTrue(phone.press(Phone.FIRE, () -> phone.num("gameState") != 5)); // loading (6) may pass in a frame
        assertTrue(phone.until(30, () -> phone.num("gameState") == 7 && phone.num("inputLock") == 0));
        is("loadedLevel", 0);
        assertArrayEquals(new byte[] {0, 0, 1}, Phone.record());
        phone.press(Phone.FIRE);
        assertTrue(phone.until(5, () -> phone.num("gameState") == 8));
        is("levelMode", 2);
    }

    @Test
    public void keySequenceUnlocksEveryLevel() throws Exception {
        menu(YES);
        // The sequence without its closing '#' must leave levels locked.
        for (char key : "*#198327".toCharArray()) {
            phone.press(key);
        }
        is("unlockedLevel", 0); // not before its last key
        // unlock() types the whole sequence, waits for its message and dismisses it.
        phone.unlock();
        is("unlockedLevel", 6);
        phone.press(Phone.FIRE);
        ready(1);
        phone.press(Phone.UP);
        is("menuSelection", 7); // the list wraps to level 6, the last
        phone.press(Phone.DOWN);
        is("menuSelection", 1);
    }

    @Test
    public void continueAndLevelListAfterProgress() throws Exception {
        menu(YES);
        phone.unlock();
        phone.press(Phone.FIRE);
        ready(1);
        // On the level list the right soft key is Back.
        soft(RIGHT, () -> phone.num("menuScreen") == 0); // Back
        ready(0);
        phone.press(Phone.FIRE);
        ready(1);
        // Two downs from entry 1 reach entry 3, that is level 2, since entries are level + 1.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.until(30, () -> phone.num("gameState") == 7 && phone.num("loadedLevel") == 2));
        quitToMainMenu();
        is("menuSelection", 1); // Continue is offered now
        phone.press(Phone.UP);
        is("menuSelection", 6);
        phone.press(Phone.DOWN);
        is("menuSelection", 1);
        phone.press(Phone.FIRE);
        assertTrue(phone.until(30, () -> phone.num("gameState") == 7 && phone.num("currentLevel") == 2));
    }

    // "--rms file" keeps the store in Config.getConfigPath() (user.home/.microemulator/) under
    // suite-Game/KK.rs; it is dropped before the game reads it and after the test.
    @Test
    public void progressIsReadBackOnANewStart() throws Exception {
        try {
            phone = new Phone("--rms", "file");
            // The store is dropped after the emulator starts but before the splash ends, which is
            // when the game reads it.
            dropStore(); // before the game reads it at the end of the splash
            answer(YES);
            phone.unlock();
            phone.press(Phone.FIRE);
            ready(1);
            // Entry 2 of the list is level 1, the level the restarted game must report as
            // savedLevel.
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertTrue(phone.until(30, () -> phone.num("gameState") == 7));
            // Ending the first game before the second Phone starts leaves one game loop running.
            Phone.end();
            menu(YES, "--rms", "file");
            is("unlockedLevel", 6);
            is("savedLevel", 1);
            is("menuSelection", 1);
        } finally {
            Phone.end();
            dropStore();
        }
    }

    @Test
    public void recordKeepsItsThreeBytes() throws Exception {
        try {
            phone = new Phone("--rms", "file");
            dropStore();
            answer(YES);
            is("unlockedLevel", 0); // no record yet
            is("savedLevel", -1);
            assertTrue((Boolean) phone.get("downPressed"));
            phone.unlock();
            phone.press(Phone.UP);
            phone.press(Phone.FIRE);
            ready(4);
            soft(YES, () -> phone.num("gameState") == 0);
            assertTrue(phone.until(10, () -> !running()));
            // The exit with every level open writes 6 as the first byte and -1 as the second, as
            // no level was started.
            assertArrayEquals(new byte[] {6, -1, 1}, Phone.record());
            menu(YES, "--rms", "file");
            is("unlockedLevel", 6);
            is("savedLevel", -1); // no level saved: the byte reads back signed
            assertTrue((Boolean) phone.get("downPressed"));
            // Without a saved level, Continue (1) is skipped and the menu opens on 2.
            is("menuSelection", 2);
        } finally {
            Phone.end();
            dropStore();
        }
    }

    @Test
    public void textPagesWrapAndLeaveFromTheFirst() throws Exception {
        menu(YES);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.until(5, () -> phone.num("gameState") == 11 && phone.num("leftLabel") == 32));
        // Next moves through pages 1 to 4 with the right soft key; '6' on the last page then wraps
        // to 0.
        for (int page = 1; page < 5; page++) {
            int next = page;
            soft(RIGHT, () -> phone.num("textPage") == next); // Next
        }
        phone.press('6');
        is("textPage", 0); // five pages
        // '4' on the first page leaves the pages for the main menu.
        phone.press('4');
        ready(0);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.until(5, () -> phone.num("gameState") == 10));
        for (int page = 1; page <= 10; page++) {
            phone.press(Phone.RIGHT);
            // page % 10 turns the tenth press into 0: the ten pages wrap.
            is("textPage", page % 10); // ten pages
        }
        phone.press(Phone.LEFT);
        ready(0);
        is("menuSelection", 5);
    }

    @Test
    public void sharedLevelFileLoadsWholeBlocks() throws Exception {
        menu(YES);
        phone.unlock();
        phone.press(Phone.FIRE);
        ready(1);
        // Three ups from entry 1 go 1 → 7 → 6 → 5, which is level 4.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP); // level 4, the second level of file /l3
        phone.press(Phone.FIRE);
        assertTrue(phone.until(30, () -> phone.num("gameState") == 7));
        is("loadedLevel", 4);
        assertEquals(4, ((byte[]) phone.get("levelRecord"))[0]);
        is("levelMode", 1);
        int w = phone.num("mapWidth"), h = phone.num("mapHeight");
        byte[] front = (byte[]) phone.get("frontTiles"), types = (byte[]) phone.get("tileData");
        // A map over 255 cells shows that the length is not limited to one byte.
        assertTrue(front.length > 255);
        assertEquals(w * h, front.length);
        // The type table packs two 4-bit cells per byte, rounded up: 301 cells need 151 bytes.
        assertEquals((w * h + 1) / 2, types.length);
        assertEquals(phone.num("backMapWidth") * h, ((byte[]) phone.get("backTiles")).length);
        int last = w * h - 1; // the map's last cell, in the floor: the long blocks were read to their end
        // Cell last sits in byte last >> 1, in its low nibble when last is even and its high
        // nibble when odd; e.g. last = 300 reads the low 4 bits of byte 150.
        assertEquals(2, types[last >> 1] >> (last & 1) * 4 & 15);
    }

    @After
    public void tearDown() throws Exception {
        // Stops any game loop still spinning, so the next test's Phone starts alone.
        Phone.end();
    }

    /** Boots the game and answers the sound prompt: left soft key Yes, right No. */
    private void menu(String answer, String... args) throws Exception {
        phone = new Phone(args);
        answer(answer);
    }

    /**
     * Waits for the sound prompt, answers it until the main menu shows, then checks that the sound
     * flag and current sound match the answer.
     */
    private void answer(String answer) throws Exception {
        ready(5);
        soft(answer, () -> phone.num("menuScreen") == 0);
        ready(0);
        assertEquals(answer == YES, phone.get("soundEnabled"));
        is("currentSound", answer == YES ? 0 : -1);
    }

    private void soft(String command, Phone.Check effect) throws Exception {
        // The command name is the failure message when the effect never shows.
        assertTrue(command, phone.soft(command, effect));
    }

    /** Asserts that a game field reaches the value; a press is taken at the next frame. */
    private void is(String field, int value) throws Exception {
        // The wait's result is ignored so that a time-out fails in assertEquals with the field
        // name and the value actually seen.
        phone.until(5, () -> phone.num(field) == value);
        assertEquals(field, value, phone.num(field));
    }

    private void ready(int screen) throws Exception {
        phone.ready(screen);
    }

    /** From a level's intro or play: the pause menu (right soft key), Main menu, Yes. */
    private void quitToMainMenu() throws Exception {
        // Keys are taken only once inputLock is 0; fire passes the title page before the pause
        // menu is opened.
        assertTrue(phone.until(10, () -> phone.num("inputLock") == 0));
        phone.press(Phone.FIRE);
        soft(RIGHT, () -> phone.num("gameState") == 9);
        ready(3);
        // The pause menu opens on entry 1, and four downs reach Main menu (5).
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        ready(6);
        soft(YES, () -> phone.num("gameState") != 9);
        ready(0);
    }

    private boolean running() {
        // A game loop is alive while any thread has GameCanvas.run on its stack.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(Phone::isGame);
    }

    private static void dropStore() {
        try {
            // A missing store throws, and that case is ignored: there is nothing to drop.
            MIDletBridge.getRecordStoreManager().deleteRecordStore("KK");
        } catch (Exception absent) {
        }
    }

    private static Object call(String name, Object... args) throws Exception {
        // The class is loaded through the running MIDlet's class loader, so it is the game's own
        // GameCanvas.
        Class<?> game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        Method method = game.getDeclaredMethod(name, int.class, int.class);
        method.setAccessible(true);
        // A null receiver makes this a static call; the two arguments are boxed Integers matched
        // to the int parameters.
        return method.invoke(null, args);
    }

    /** Width of the ink of the lowest text line on the canvas (128 x 140, below the status bar). */
    private static int lastLineWidth(BufferedImage screen) {
        int top = 0;
        // Colours are masked to RGB, so only black counts as empty; column 0 stays non-black
        // through the status bar, and the first black row is the canvas top.
        while ((screen.getRGB(0, top) & 0xffffff) != 0) {
            top++;
        }
        int bottom = top + 139;
        // The bottom moves up to the lowest row that has any ink.
        while (bottom > top && ink(screen, bottom, 0, 128) < 0) {
            bottom--;
        }
        int left = 128, right = -1;
        // Five rows up from that one span a text line's glyphs.
        for (int y = bottom - 4; y <= bottom; y++) {
            int x = ink(screen, y, 0, 128);
            if (x >= 0) {
                left = Math.min(left, x);
                // Scanning from the right edge down to this row's first ink finds its last ink
                // pixel.
                for (int r = 127; r >= x; r--) {
                    if ((screen.getRGB(r, y) & 0xffffff) != 0) {
                        right = Math.max(right, r);
                        break;
                    }
                }
            }
        }
        return right - left + 1;
    }

    private static int ink(BufferedImage screen, int y, int from, int to) {
        // Returns the first non-black x in [from, to), or -1 when the row is empty there.
        for (int x = from; x < to; x++) {
            if ((screen.getRGB(x, y) & 0xffffff) != 0) {
                return x;
            }
        }
        return -1;
    }
}

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The built game jar started in MicroEmulator with no window, the way org.microemu.app.Headless
 * sets it up; keys go in through the emulator's display, state is read back from the game's fields.
 */
final class Phone {
    /**
     * Codes are passed straight to keyPressed; digits and '*' and '#' go in as their char codes.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final Class<?> game;

    /** Starts the MIDlet; extra arguments go to MicroEmulator (e.g. "--rms", "file"). */
    Phone(String... args) throws Exception {
        Headless headless = new Headless();
        // Headless keeps its Common in a private field, so reflection is used to reach it.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        List<String> params = new ArrayList<String>(Arrays.asList(args));
        // Memory is the default store, so runs do not share a saved record unless "--rms file" is
        // passed.
        if (!params.contains("--rms")) {
            params.addAll(Arrays.asList("--rms", "memory"));
        }
        params.add("--quiet");
        // The path is relative to the working directory; the jar must be built before the tests
        // run.
        params.add("target/game.jar");
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
    }

    Object get(String name) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        // Only static fields are read, hence the null receiver.
        return field.get(null);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** Reads an instance field of an actor, e.g. of get("player"). */
    int num(Object actor, String name) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(actor)).intValue();
    }

    /** The first actor of the kind in the loaded level. */
    Object actor(int kind) throws Exception {
        for (Object o : (Object[]) get("sprites")) {
            if (o != null && num(o, "kind") == kind) {
                return o;
            }
        }
        throw new AssertionError("no actor of kind " + kind);
    }

    /** The phone's screen as it was last painted. */
    BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
    }

    void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // Holding for two frames lets a loop that polls once per frame see the key. At 90 ms per
        // frame, a press takes about 360 ms in all.
        frames(2);
        display.keyReleased(key);
        frames(2);
    }

    /** Presses the soft key that carries the game's command "leftCommand" (left) or "rightCommand". */
    void soft(String command) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The command goes to the current displayable directly, not through a key.
        display.commandAction((Command) get(command), display.getCurrent());
        frames(2);
    }

    /** Presses the key again while the game has not taken it: a paint running then drops a short press. */
    boolean press(int key, Check effect) throws Exception {
        // There are at most five presses, each followed by a wait of up to 3 s; the result is the
        // last check.
        for (int i = 0; i < 5 && !effect.holds(); i++) {
            press(key);
            until(3, effect);
        }
        return effect.holds();
    }

    /** Presses a soft key until its effect shows: a paint running at that moment drops the press. */
    boolean soft(String command, Check effect) throws Exception {
        // Each attempt is a press followed by a 1 s check, repeated for up to 20 s.
        return until(20, () -> {
            soft(command);
            return until(1, effect);
        });
    }

    /** Waits until menu screen `screen` takes keys: window open, no message or input lock, its soft keys set. */
    void ready(int screen) throws Exception {
        boolean ready = until(60, () -> {
            int[] items = ((int[][]) get("menuLayout"))[screen];
            int state = num("gameState");
            // Screen 5, the sound prompt, is ready without the window opening. The others need
            // windowStep past 18. State 9 is the pause menu.
            return (state == 5 && (screen == 5 || num("windowStep") > 18) || state == 9)
                    && num("menuScreen") == screen && num("inputLock") == 0
                    && num("sceneMessage") < 0 && num("leftLabel") == items[items.length - 2];
        });
        if (!ready) {
            throw new AssertionError("menu screen " + screen + ": " + num("gameState") + "/" + num("menuScreen")
                    + " lock " + num("inputLock") + " window " + num("windowStep") + " fade " + num("sceneMessage")
                    + " left " + num("leftLabel"));
        }
    }

    /**
     * On the main menu: * # 1 9 8 3 2 7 # opens every level ('0', not in it, first: a key lost on a
     * busy machine starts it afresh); the message it shows is dismissed.
     */
    void unlock() throws Exception {
        for (int i = 0; i < 3 && !(Boolean) get("cheatUnlocked"); i++) {
            // Starting with '0', which is not in the sequence, restarts any partial entry.
            for (char key : "0*#198327#".toCharArray()) {
                press(key);
            }
            until(5, () -> (Boolean) get("cheatUnlocked"));
        }
        // sceneStep 6 with keys free means the message is fully shown.
        if (!until(10, () -> num("inputLock") == 0 && num("sceneStep") == 6)) {
            throw new AssertionError("no message: every level open");
        }
        press(FIRE, () -> num("sceneMessage") < 0);
        ready(0);
    }

    /** The game's saved record, read through the emulator's record store as the game writes it. */
    static byte[] record() throws Exception {
        // The store is opened without being created, so it throws if the game never saved.
        RecordStore store = RecordStore.openRecordStore("KK", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        // Exactly one record is expected.
        byte[] data = store.getRecord(records.nextRecordId());
        if (records.hasNextElement()) {
            throw new AssertionError("more than one record");
        }
        store.closeRecordStore();
        return data;
    }

    static boolean isGame(Thread thread) {
        for (StackTraceElement e : thread.getStackTrace()) {
            if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                return true;
            }
        }
        return false;
    }

    /** Ends the game loops still running: they spin until gameState is 0, as a phone's power-off would. */
    @SuppressWarnings("removal")
    static void end() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (isGame(thread)) {
                thread.stop();
                // Each join waits at most 5 s.
                thread.join(5000);
            }
        }
    }

    void hold(int key, int frames) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        frames(frames);
        display.keyReleased(key);
    }

    /** Waits about n game frames (83 ms each). */
    void frames(int n) throws InterruptedException {
        // 90 ms per frame leaves a margin over 83 ms; frames(2) sleeps 180 ms.
        Thread.sleep(90L * n);
    }

    /** Waits until the condition holds, up to the given seconds; false on time-out. */
    boolean until(int seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            // The condition is polled every 20 ms, and checked once more after the deadline.
            Thread.sleep(20);
        }
        return check.holds();
    }

    interface Check {
        boolean holds() throws Exception;
    }
}

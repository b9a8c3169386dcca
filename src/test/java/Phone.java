import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;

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
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final Class<?> game;

    /** Starts the MIDlet; extra arguments go to MicroEmulator (e.g. "--rms", "file"). */
    Phone(String... args) throws Exception {
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        List<String> params = new ArrayList<String>(Arrays.asList(args));
        if (!params.contains("--rms")) {
            params.addAll(Arrays.asList("--rms", "memory"));
        }
        params.add("--quiet");
        params.add("target/game.jar");
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
    }

    Object get(String name) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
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

    /** The phone's screen as it was last painted. */
    BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
    }

    void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        frames(2);
        display.keyReleased(key);
        frames(2);
    }

    /** Presses the soft key that carries the game's command "backCommand" (left) or "backCommand2". */
    void soft(String command) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.commandAction((Command) get(command), display.getCurrent());
        frames(2);
    }

    void hold(int key, int frames) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        frames(frames);
        display.keyReleased(key);
    }

    /** Waits about n game frames (83 ms each). */
    void frames(int n) throws InterruptedException {
        Thread.sleep(90L * n);
    }

    /** Waits until the condition holds, up to the given seconds; false on time-out. */
    boolean until(int seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return check.holds();
    }

    interface Check {
        boolean holds() throws Exception;
    }
}

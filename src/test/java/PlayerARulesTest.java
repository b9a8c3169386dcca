import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Rules player A's play rests on, each played through the keys of the running game. */
public class PlayerARulesTest {
    private Phone phone;

    /**
     * The ladder of level 0 (column 12, rows 3 to 5, capped by the ledge it leads to) is grabbed
     * from a jump, climbed down to its foot onto the floor, grabbed again and climbed onto the
     * ledge (row 2, columns 12 to 17); walking off the ledge's far end hangs from it, and down
     * drops to the floor unharmed (only drops of over five rows hurt).
     */
    @Test
    public void ladderLedgeHangAndAShortDrop() throws Exception {
        start();
        walkTo(9);
        assertTrue(phone.until(30, () -> {
            phone.press(Phone.UP);
            // Up is pressed again until a jump reaches the ladder.
            return phone.until(2, () -> state() == 10); // on the ladder
        }));
        phone.hold(Phone.DOWN, 10);
        // Row 7 is the floor below the ladder.
        assertTrue(phone.until(10, () -> row() == 7 && state() == 4)); // off its foot, on the floor
        assertTrue(phone.until(30, () -> {
            phone.press(Phone.UP);
            phone.frames(4);
            return row() == 1 && state() == 4; // standing on the ledge
        }));
        assertTrue(phone.until(20, () -> {
            phone.hold(Phone.RIGHT, 10); // careful steps to the edge, then over it
            return state() == 9; // hanging
        }));
        phone.frames(6);
        phone.press(Phone.DOWN);
        assertTrue(phone.until(10, () -> row() == 7 && state() == 4));
        // posX >> 12 is the tile column (4096 units per tile). Column 18 lies past the ledge's end
        // at 17.
        assertTrue(phone.num(player(), "posX") >> 12 >= 18);
        // A drop of this height costs no health.
        assertEquals(100, phone.num(player(), "health"));
    }

    @After
    public void tearDown() throws Exception {
        Phone.end();
    }

    /** New game: level 0 in play, its intro skipped. */
    private void start() throws Exception {
        phone = new Phone();
        assertTrue(phone.until(60, () -> phone.num("gameState") == 5 && phone.num("menuScreen") == 5
                && phone.num("inputLock") == 0 && phone.get("leftCommand") != null));
        assertTrue(phone.until(20, () -> {
            phone.soft("leftCommand"); // sound on
            return phone.until(1, () -> phone.num("menuScreen") == 0);
        }));
        assertTrue(phone.until(60, () -> phone.num("gameState") == 5 && phone.num("windowStep") > 18
                && phone.num("inputLock") == 0 && phone.num("sceneMessage") < 0));
        phone.press(Phone.FIRE); // New game
        assertTrue(phone.until(60, () -> phone.num("gameState") == 7 && phone.num("inputLock") == 0));
        phone.press(Phone.FIRE);
        // The intro starts after the title page; FIRE is pressed only while keys are free.
        assertTrue(phone.until(10, () -> phone.num("gameState") == 8 && (Boolean) phone.get("inCutscene")));
        assertTrue(phone.until(20, () -> {
            if (phone.num("inputLock") == 0) {
                phone.press(Phone.FIRE);
            }
            return !(Boolean) phone.get("inCutscene");
        }));
        phone.frames(2);
        assertTrue(phone.until(5, () -> phone.num("inputLock") == 0));
    }

    /** Walks right until the player stands still at or past the tile column. */
    private void walkTo(int column) throws Exception {
        assertTrue(phone.until(30, () -> {
            // The tile column is posX >> 12; for example, 10240 >> 12 = 2.
            if (phone.num(player(), "posX") >> 12 < column) {
                phone.hold(Phone.RIGHT, 2);
            }
            phone.frames(3);
            return phone.num(player(), "posX") >> 12 >= column && state() == 4;
        }));
        // The walk ends in a slide, so the position settles only after it.
        phone.frames(30); // the slide after the walk
    }

    private Object player() throws Exception {
        return phone.get("player");
    }

    private int state() throws Exception {
        return phone.num(player(), "state");
    }

    private int row() throws Exception {
        return phone.num(player(), "posY") >> 12;
    }
}

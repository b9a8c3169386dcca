import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @Test
    public void splashLeadsToTheSoundPromptAndTheMainMenu() throws Exception {
        Phone phone = new Phone();
        assertTrue(phone.until(5, () -> phone.num("gameState") == 1));
        // the splash sprite at the canvas's (64, 70); the canvas starts 22 pixels down the screen
        assertTrue(phone.until(5, () -> phone.screen().getRGB(64, 92) != phone.screen().getRGB(2, 92)));
        phone.ready(5); // the sound prompt, once /d2 is loaded (state 2)
        assertTrue(phone.soft("leftCommand", () -> phone.num("menuScreen") == 0)); // Yes
        assertTrue(phone.until(5, () -> phone.num("gameState") == 6)); // loading the menu's backdrop
        phone.ready(0);
    }

    @After
    public void tearDown() throws Exception {
        Phone.end();
    }
}

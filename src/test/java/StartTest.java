import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLeadsToTheSoundPrompt() throws Exception {
        Phone phone = new Phone();
        assertTrue(phone.until(5, () -> phone.num("levelIndex") == 1));
        assertTrue(phone.until(30, () -> phone.num("levelIndex") == 5 && phone.num("lapCount") == 5));
    }
}

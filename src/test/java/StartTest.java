import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLeadsToTheMainMenu() throws Exception {
        Phone phone = new Phone();
        assertTrue(phone.until(5, () -> phone.num("levelIndex") == 1));
    }
}

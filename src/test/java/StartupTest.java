import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: start the game and reach the main menu. */
public class StartupTest {
    @Test
    public void startupScreensLeadToTheMainMenu() throws Exception {
        GameHarness.start();
        int[] order = {0, 1, 3, 4, 2, 5, 6};
        for (int s : order) {
            GameHarness.waitUntil(() -> GameHarness.of("screen"), s, 15000, "screen " + s);
            GameHarness.saveScreenshot("startup-" + s);
        }
        GameHarness.softLeft();
        GameHarness.waitUntil(() -> GameHarness.of("screen"), 7, 5000, "title");
        assertTrue("sound on", GameHarness.of("loading") == 1);
        Thread.sleep(300);
        GameHarness.saveScreenshot("startup-7");
        GameHarness.fire();
        GameHarness.waitUntil(() -> GameHarness.of("screen"), 8, 5000, "main menu");
        Thread.sleep(1500);
        GameHarness.saveScreenshot("startup-8");
        GameHarness.waitUntil(() -> GameHarness.of("currentSound"), 3, 5000, "menu music");
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: start the game and reach the main menu, with music on (StartupSoundOffTest: off). */
public class StartupTest {
    /** Runs the start-up screens in order, answers the sound prompt and opens the main menu. */
    static void reachMainMenu(boolean soundOn) throws Exception {
        GameHarness.start();
        int[] order = {0, 1, 3, 4, 2, 5, 6};
        for (int s : order) {
            GameHarness.waitUntil(() -> GameHarness.of("screen"), s, 15000, "screen " + s);
            GameHarness.saveScreenshot("startup-" + s);
        }
        GameHarness.press(soundOn ? GameHarness.SOFT_LEFT : GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil(() -> GameHarness.of("screen"), 7, 5000, "title");
        assertEquals("sound setting", soundOn ? 1 : 0, GameHarness.of("soundOn"));
        Thread.sleep(300);
        GameHarness.saveScreenshot("startup-7");
        GameHarness.fire();
        GameHarness.waitUntil(() -> GameHarness.of("screen"), 8, 5000, "main menu");
        int row = GameHarness.of("menuSelection");
        GameHarness.down();
        Thread.sleep(1000);
        GameHarness.saveScreenshot("startup-8");
        assertEquals("cursor moved down", row + 1, GameHarness.of("menuSelection"));
        GameHarness.up();
    }

    @Test
    public void startupScreensLeadToTheMainMenuWithMusic() throws Exception {
        reachMainMenu(true);
        GameHarness.waitUntil(() -> GameHarness.of("currentSound"), 3, 5000, "menu music track 3");
    }
}

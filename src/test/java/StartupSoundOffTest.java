import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: start the game and reach the main menu, answering 'no' to the sound prompt. */
public class StartupSoundOffTest {
    @Test
    public void soundOffReachesTheMainMenuSilently() throws Exception {
        StartupTest.reachMainMenu(false);
        Thread.sleep(500);
        assertEquals("no music track", -1, GameHarness.of("currentSound"));
    }
}

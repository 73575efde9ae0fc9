/*
 * Opens five main-menu entries in turn on one running game and closes each back to the main menu,
 * checking screens and canvas fields along the way. JUnit runs the tests in name order, so the
 * letter prefixes set the order and z_exitConfirmNoThenYes runs after every other test. toMenu
 * starts the game on the first call only, and each test begins and ends on screen 8 so the next
 * one can pick up from there. choose finds an entry's row through the canvas's order array, then
 * moves the cursor there and selects it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job: the main menu's other entries (more games, help, about, options, exit), each opened by keys
 * from the main menu and closed back to it. Exit runs last, since 'yes' ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuEntriesTest {
    /**
     * Set once the game has started; the same game then serves every later test in this class.
     */
    private static boolean started;

    private static int of(String field) {
        return GameHarness.of(field);
    }

    private static void screen(int s, String what) throws InterruptedException {
        GameHarness.waitUntil(() -> of("screen"), s, 5000, what);
    }

    /** Saves a screenshot once the new screen has had time to paint (a music start can stall a frame). */
    private static void shot(String name) throws Exception {
        // A fixed pause rather than a wait on a field, since no field shows that the new frame has
        // been painted.
        Thread.sleep(1200);
        GameHarness.saveScreenshot("menus-" + name);
    }

    /** Waits for the main menu, with its opening fade over (keys are ignored until then). */
    private static void toMenu() throws Exception {
        if (!started) {
            GameHarness.startAtMainMenu();
            started = true;
        }
        screen(8, "main menu");
        // A press made before spotlightHalfHeight reaches 52 would be ignored, and choose's cursor
        // loop would then never reach its row.
        GameHarness.waitUntil(() -> of("spotlightHalfHeight"), 52, 5000, "menu fade over");
    }

    /** Moves the menu cursor to the row of menu id and selects it with fire. */
    private static void choose(int id) throws Exception {
        toMenu();
        int[] order = (int[]) GameHarness.get("ImageDecoder", "order");
        int row = 0;
        // If no entry equals id, row runs past the end of order and the test fails with an
        // exception.
        while (order[row] != id) {
            row++;
        }
        // Each down press moves menuSelection by one row until it reaches the wanted row.
        while (of("menuSelection") != row) {
            GameHarness.down();
        }
        GameHarness.fire();
    }

    @Test
    public void a_moreGamesOverlayClosesToTheMenu() throws Exception {
        choose(3);
        screen(15, "more games overlay");
        shot("15-more-games");
        // Fire gives the overlay code 25, one of the three codes on which OverlayScreen.update
        // returns true.
        GameHarness.fire();
        screen(8, "menu after overlay");
    }

    @Test
    public void b_helpSubmenuPagesAndControls() throws Exception {
        choose(6);
        screen(24, "help submenu");
        shot("24-help");
        GameHarness.fire();
        screen(25, "how to play");
        // On the help pages, menuSelection holds the page index, so right moves it from 0 to 1.
        assertEquals("page 1", 0, of("menuSelection"));
        shot("25-page1");
        GameHarness.right();
        GameHarness.waitUntil(() -> of("menuSelection"), 1, 2000, "page 2");
        shot("25-page2");
        GameHarness.softRight();
        screen(24, "help submenu again");
        GameHarness.down();
        GameHarness.fire();
        screen(26, "controls");
        shot("26-controls");
        GameHarness.softRight();
        screen(24, "help submenu from controls");
        // The submenu keeps the controls row selected after returning, so the next soft-right
        // press leaves help.
        assertEquals("controls row kept", 1, of("menuSelection"));
        GameHarness.softRight();
        screen(8, "menu after help");
    }

    @Test
    public void c_aboutShowsTheVersion() throws Exception {
        choose(7);
        screen(16, "about");
        assertEquals("MIDlet-Version", "1.0.0", GameHarness.get("ImageDecoder", "versionTag"));
        shot("16-about");
        if (of("canPageDown") == 1) {
            GameHarness.right();
            GameHarness.waitUntil(() -> of("aboutTopLine"), 11, 2000, "about page 2");
            shot("16-about-page2");
        }
        GameHarness.softRight();
        screen(8, "menu after about");
    }

    @Test
    public void d_optionsSoundSwitchesTheMusic() throws Exception {
        choose(5);
        screen(27, "options");
        assertEquals("sound row", 9, of("menuSelection"));
        assertEquals("sound on", 1, of("soundOn"));
        // The options screen plays sound 9; turning sound off stops it (-1), and the main menu
        // plays sound 3 again.
        GameHarness.waitUntil(() -> of("currentSound"), 9, 3000, "options music");
        shot("27-options-on");
        GameHarness.fire();
        GameHarness.waitUntil(() -> of("soundOn"), 0, 2000, "sound off");
        assertEquals("music stopped", -1, of("currentSound"));
        shot("27-options-off");
        GameHarness.fire();
        GameHarness.waitUntil(() -> of("currentSound"), 9, 3000, "sound on again, music plays");
        GameHarness.softRight();
        screen(8, "menu after options");
        GameHarness.waitUntil(() -> of("currentSound"), 3, 3000, "menu music");
    }

    @Test
    public void e_miniGamePauseMenuAndQuitConfirm() throws Exception {
        choose(2);
        screen(19, "name entry");
        GameHarness.digits("2345");
        GameHarness.softLeft();
        screen(9, "mini-game");
        // intro page (minigamePage 2) -> board (1) -> question intro (3) -> loader (4) -> question (5)
        GameHarness.fire();
        // The three fire presses pass the intro page, the board and the level info page.
        GameHarness.fire();
        GameHarness.fire();
        GameHarness.waitUntil(() -> of("minigamePage"), 5, 5000, "question");
        // Soft right only opens the pause menu once a question is awaiting an answer and its
        // banner is no longer opening.
        GameHarness.waitUntil(() -> of("awaitingAnswer") == 1 && of("bannerOpening") == 0 ? 1 : 0, 1, 5000, "keys on");
        GameHarness.softRight();
        screen(22, "pause menu");
        assertEquals("first row", 15, of("menuSelection"));
        shot("22-pause");
        GameHarness.up();
        GameHarness.up();
        assertEquals("quit row", 18, of("menuSelection"));
        GameHarness.fire();
        screen(23, "quit confirm");
        shot("23-quit");
        GameHarness.softRight();
        screen(22, "pause menu after 'no'");
        // Quit is still the selected row, so fire opens the confirm again.
        GameHarness.fire();
        screen(23, "quit confirm again");
        GameHarness.softLeft();
        // A longer timeout, because quitting passes through other screens before the menu.
        GameHarness.waitUntil(() -> of("screen"), 8, 8000, "menu after quitting");
    }

    @Test
    public void z_exitConfirmNoThenYes() throws Exception {
        choose(8);
        screen(17, "exit confirm");
        shot("17-exit");
        GameHarness.softRight();
        screen(8, "menu after 'no'");
        choose(8);
        screen(17, "exit confirm again");
        GameHarness.softLeft();
        // 'Yes' ends the MIDlet: the waits here check that the instance and canvas are cleared and
        // that the exit flag is set.
        GameHarness.waitUntil(() -> GameHarness.get("GloftDNCZ", "instance") == null ? 1 : 0, 1, 5000,
                "MIDlet destroyed");
        assertTrue("exit requested", (Boolean) GameHarness.get("ImageDecoder", "exitRequested"));
        assertNull("canvas released", GameHarness.get("GloftDNCZ", "canvas"));
    }
}

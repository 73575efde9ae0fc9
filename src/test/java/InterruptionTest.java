import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job: an interruption during play (another screen taking over the display, as for an incoming
 * call) pauses into the in-game menu (playState 5); resume returns to the game, and quit asks
 * first (playState 6), then goes to the main menu.
 */
public class InterruptionTest {
    private static int of(String field) {
        return GameHarness.of(field);
    }

    /** Makes D the current screen of the game's display, as the phone does; the canvas is notified. */
    private static void setCurrent(Displayable d) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(d);
    }

    @Test
    public void hidingPausesIntoTheInGameMenuWhichResumesOrQuits() throws Exception {
        GameHarness.startAtMainMenu();
        // Row 0, new game: the name entry (19) takes '2345' and the left soft key, then the game (10).
        GameHarness.fire();
        GameHarness.waitUntil(() -> of("screen"), 19, 5000, "name entry");
        GameHarness.enterName();
        GameHarness.waitUntil(() -> of("screen"), 10, 20000, "game");
        GameHarness.waitUntil(() -> of("playState"), 2, 30000, "case board");
        GameHarness.waitUntil(() -> of("boardPhase") > 1 ? 1 : 0, 1, 10000, "board ready");
        assertEquals("board music playing", 2, of("currentSound"));

        // Another screen takes over: hideNotify pauses into the in-game menu and stops the music.
        Displayable canvas = (Displayable) GameHarness.get("GloftDNCZ", "canvas");
        setCurrent(new Form("call"));
        GameHarness.waitUntil(() -> of("isShown"), 0, 5000, "canvas hidden");
        assertEquals("paused into the in-game menu", 5, of("playState"));
        assertEquals("resume row highlighted", 15, of("menuSelection"));
        assertNull("music stopped", GameHarness.get("ImageDecoder", "player"));
        assertEquals("no sound", -1, of("currentSound"));
        GameHarness.waitUntil(() -> of("inputDelay"), 0, 2000, "hide delay over");

        // The canvas again: showNotify blocks keys for a few frames and repaints the menu.
        setCurrent(canvas);
        // The emulator calls showNotify on its event thread; the delay counts down once a frame.
        long end = System.currentTimeMillis() + 5000;
        while (of("inputDelay") == 0 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue("input delay set on show", of("inputDelay") > 0);
        assertEquals("canvas shown", 1, of("isShown"));
        Thread.sleep(500);
        GameHarness.saveScreenshot("interrupt-10-5");
        assertEquals("still paused", 5, of("playState"));

        // Resume (row 15) returns to the board.
        GameHarness.fire();
        GameHarness.waitUntil(() -> of("playState"), 2, 5000, "resumed to the board");

        // The left soft key opens the menu again; quit (row 18) asks first (6).
        GameHarness.softLeft();
        GameHarness.waitUntil(() -> of("playState"), 5, 5000, "in-game menu");
        for (int i = 15; i < 18; i++) {
            GameHarness.down();
        }
        assertEquals("quit row", 18, of("menuSelection"));
        GameHarness.fire();
        GameHarness.waitUntil(() -> of("playState"), 6, 5000, "quit confirm");
        Thread.sleep(500);
        GameHarness.saveScreenshot("interrupt-10-6");
        // 'No' (right soft) goes back to the menu; 'yes' (left soft) quits through 'please wait' (21).
        GameHarness.softRight();
        GameHarness.waitUntil(() -> of("playState"), 5, 5000, "back in the menu");
        GameHarness.fire();
        GameHarness.waitUntil(() -> of("playState"), 6, 5000, "quit confirm again");
        Set<Integer> screens = new LinkedHashSet<>();
        GameHarness.keyGapMs = 0;
        GameHarness.softLeft();
        end = System.currentTimeMillis() + 10000;
        while (of("screen") != 8 && System.currentTimeMillis() < end) {
            screens.add(of("screen"));
            Thread.yield();
        }
        GameHarness.keyGapMs = 60;
        screens.add(of("screen"));
        assertTrue("quit via 'please wait' to the main menu: " + screens, screens.contains(21) && of("screen") == 8);
        Thread.sleep(1000);
        GameHarness.saveScreenshot("interrupt-8");
    }
}

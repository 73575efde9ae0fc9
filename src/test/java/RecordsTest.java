/*
 * Drives the game through GameHarness to check what it saves: a name typed with multi-tap keys
 * that survives a restart, a result that reaches the record stores and the statistics screen, and
 * the reset option's no and yes answers. toMenu brings the game to the main menu and pick chooses
 * menu entries by id. recordResult sets the balance by reflection and calls the game's own
 * end-of-round steps. stored reads the saved ints straight from the stores. Each test ends back at
 * the main menu through toMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job: saved progress in the "DOND" and "AMT" record stores, name entry, statistics and reset. */
public class RecordsTest {
    /** From the start-up screens or any screen whose right soft key leads back: to the main menu. */
    private static void toMenu() throws Exception {
        GameHarness.start();
        // Once the main menu shows, the sound question and title are skipped; otherwise soft left
        // answers the sound question and fire leaves the title.
        if (GameHarness.of("screen") != 8) {
            GameHarness.waitUntil(() -> GameHarness.of("screen"), 6, 20000, "sound question");
            GameHarness.softLeft();
            GameHarness.waitUntil(() -> GameHarness.of("screen"), 7, 5000, "title");
            GameHarness.fire();
        }
        GameHarness.waitUntil(() -> GameHarness.of("screen"), 8, 5000, "main menu");
        // A spotlight half height of 52 marks the menu's opening as done, so later key presses
        // reach a settled menu.
        GameHarness.waitUntil(() -> GameHarness.of("spotlightHalfHeight"), 52, 5000, "menu opened");
    }

    /** Moves the main menu cursor to the entry with this id and selects it. */
    private static void pick(int id) throws Exception {
        int[] order = (int[]) GameHarness.get("ImageDecoder", "order");
        // order maps a cursor row to a menu id, so down is pressed until the row under the cursor
        // holds id; an id absent from order never ends this loop.
        while (order[GameHarness.of("menuSelection")] != id) {
            GameHarness.down();
        }
        GameHarness.fire();
    }

    /** Ends a round with this balance the way the game does: history shift, then the round record. */
    private static void recordResult(int balance) throws Exception {
        Object canvas = GameHarness.get("GloftDNCZ", "canvas");
        // The field is opened with setAccessible so a balance in pence can be set without playing
        // a round.
        Field f = canvas.getClass().getDeclaredField("winnings");
        f.setAccessible(true);
        f.setInt(canvas, balance);
        // statisticsShowARecordedResult later finds this balance, in pounds, in the last history
        // slot, index 9.
        GameHarness.call("shiftResultHistory");
        GameHarness.call("recordRoundResult");
    }

    /** The little-endian int at offset of the first record of a store, as the game writes it. */
    private static int stored(String store, int offset) throws Exception {
        // Opening with false requires the store to exist already; the first record the enumeration
        // yields is the one read.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] b = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        // Example: bytes 0x40, 0x78, 0x7D, 0x01 give 0x017D7840 = 25000000; the top byte is left
        // unmasked, so its sign becomes the int's sign.
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | b[offset + 3] << 24;
    }

    /** Waits for screen s and saves its screenshot. */
    private static void screen(int s, String shot) throws Exception {
        GameHarness.waitUntil(() -> GameHarness.of("screen"), s, 5000, "screen " + s);
        Thread.sleep(300);
        GameHarness.saveScreenshot(shot);
    }

    @Test
    public void nameTypedIsFoundAgainAfterARestart() throws Exception {
        toMenu();
        pick(1);
        screen(19, "records-19-typing");
        GameHarness.softLeft();
        // With no letters typed, the left soft key leaves name entry on screen 19.
        assertEquals("a name under three letters is not accepted", 19, GameHarness.of("screen"));
        // Two presses of 2 make B wait; the 1300 ms pause lets the letter timer commit it.
        GameHarness.digits("22");
        Thread.sleep(1300);
        assertEquals("the timer accepts the letter", "B", GameHarness.get("ImageDecoder", "enteredName"));
        // 666 makes O, and the next 2 commits O while a new B waits.
        GameHarness.digits("66622");
        assertEquals("another key accepts the waiting letter", "BO", GameHarness.get("ImageDecoder", "enteredName"));
        GameHarness.pound();
        assertEquals("# drops the waiting letter", "BO", GameHarness.get("ImageDecoder", "enteredName"));
        GameHarness.digits("7777");
        assertEquals("then 7 cycles through its four letters", 'S', GameHarness.get("ImageDecoder", "currentChar"));
        // The first # drops the waiting S and the second deletes the committed O.
        GameHarness.pound();
        GameHarness.pound();
        assertEquals("then # deletes the last letter", "B", GameHarness.get("ImageDecoder", "enteredName"));
        GameHarness.digits("66622");
        Thread.sleep(1300);
        assertEquals("BOB", GameHarness.get("ImageDecoder", "enteredName"));
        GameHarness.saveScreenshot("records-19-typed");
        GameHarness.softLeft();
        // The expression maps 19 to 0 and every other screen to 1, so this waits for name entry to
        // be left.
        GameHarness.waitUntil(() -> GameHarness.of("screen") == 19 ? 0 : 1, 1, 5000, "name confirmed");
        // The low 16 bits at offset 196 of the DOND record hold the name length.
        assertEquals("name length in DOND", 3, stored("DOND", 196) & 0xFFFF);

        GameHarness.restart();
        toMenu();
        pick(1);
        screen(19, "records-19-saved-name");
        assertEquals("the saved name is offered", 1, GameHarness.of("offeringSavedName"));
        assertEquals("BOB", GameHarness.get("ImageDecoder", "playerName"));
        GameHarness.softRight();
        toMenu();
    }

    @Test
    public void statisticsShowARecordedResult() throws Exception {
        toMenu();
        // 25000000 pence is 250000 pounds: DOND keeps pence at offset 162, AMT keeps pounds at
        // offset 72.
        recordResult(25000000);
        assertEquals("best balance in DOND", 25000000, stored("DOND", 162));
        assertEquals("last result in AMT", 250000, stored("AMT", 72));
        pick(4);
        screen(12, "records-12-numbers");
        assertEquals(0, GameHarness.of("pageIndex"));
        // The best balance, 250.000\u00a3 with its separator, is centred on its row (y 49 to 55).
        BufferedImage shot = GameHarness.screenshot();
        // Row 50 is scanned for non-black pixels; centred text leaves equal gaps, e.g. drawn from
        // 40 to 88 gives gaps 40 and 39, within 1.
        int first = 128;
        int last = -1;
        for (int x = 0; x < 128; x++) {
            if ((shot.getRGB(x, 50) & 0xFFFFFF) != 0) {
                first = Math.min(first, x);
                last = x;
            }
        }
        assertTrue("drawn from " + first + " to " + last, Math.abs(first - (127 - last)) <= 1);
        assertEquals(25000000, GameHarness.of("bestNoDealResult"));
        assertEquals("banked total", 250000, GameHarness.of("totalPounds"));
        GameHarness.right();
        screen(12, "records-12-chart");
        assertEquals(1, GameHarness.of("pageIndex"));
        assertEquals(250000, ((int[]) GameHarness.get("ImageDecoder", "balanceHistory"))[9]);
        GameHarness.left();
        assertEquals("left goes back to the numbers", 0, GameHarness.of("pageIndex"));
        GameHarness.softRight();
        toMenu();
    }

    @Test
    public void resetNoKeepsYesClearsSavedProgress() throws Exception {
        toMenu();
        recordResult(5000000);
        int best = stored("DOND", 162);
        pick(5);
        screen(27, "records-27-options");
        // One step down from the options screen's first row lands on the reset entry.
        GameHarness.down();
        assertEquals("reset entry", 10, GameHarness.of("menuSelection"));
        GameHarness.fire();
        screen(29, "records-29-confirm");
        // The right soft key answers no.
        GameHarness.softRight();
        screen(27, "records-27-kept");
        assertEquals("no keeps the saved progress", best, stored("DOND", 162));
        GameHarness.fire();
        screen(29, "records-29-again");
        GameHarness.keyGapMs = 0; // 'resetting' (28) lasts a few frames only
        GameHarness.softLeft();
        GameHarness.keyGapMs = 60;
        GameHarness.waitUntil(() -> GameHarness.of("screen"), 28, 2000, "resetting");
        GameHarness.saveScreenshot("records-28-resetting");
        screen(27, "records-27-cleared");
        // After clearing, the cursor stays on the reset entry.
        assertEquals(10, GameHarness.of("menuSelection"));
        assertEquals("best balance cleared", 0, stored("DOND", 162));
        // The low byte at offset 0 of the DOND record is the saved-name flag.
        assertEquals("saved name flag cleared", 0, stored("DOND", 0) & 0xFF);
        assertEquals("last result cleared", 0, stored("AMT", 72));
        GameHarness.softRight();
        toMenu();
        pick(4);
        screen(12, "records-12-after-reset");
        assertEquals(0, GameHarness.of("bestNoDealResult"));
        GameHarness.softRight();
        toMenu();
    }
}

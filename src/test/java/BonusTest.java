import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job: the last board level won marks its cell and fills the board; the bonus-unlocked message
 * (screen 14) then leads to the overlay (screen 15), which a key closes back to the main menu.
 */
public class BonusTest {
    private static int of(String field) {
        return GameHarness.of(field);
    }

    private static int[] grid() {
        return (int[]) GameHarness.get("ImageDecoder", "levelBests");
    }

    /** From the main menu, its row 2 (the cursor stays there) and the name entry open the board. */
    private static void openBoard() throws Exception {
        GameHarness.waitUntil(() -> of("spotlightHalfHeight"), 52, 5000, "menu opened");
        GameHarness.fire();
        GameHarness.waitScreen(19, "name entry");
        GameHarness.enterName();
        GameHarness.waitScreen(9, "level board");
    }

    /** Cell 20 as saved in the game's "DOND" record: 2 flag bytes, then 8 bytes per cell. */
    private static int storedCell20() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("DOND", false);
        byte[] b = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        int at = 2 + 19 * 8;
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | b[at + 3] << 24;
    }

    /** The level's game, declining every offer (as PlayGameTest does), until the board's next page. */
    private static void playGame() throws Exception {
        long end = System.currentTimeMillis() + 240000;
        while (of("screen") != 16) {
            assertTrue("game over by now, screen " + of("screen"), System.currentTimeMillis() < end);
            if (PlayGameTest.boardReady() && of("playerCaseValue") == -1) {
                // Chance alone decides the amount won: the case under the cursor, which the player
                // keeps to the end, is given the top value (5,000,000) in the game's own shuffle.
                int[] values = (int[]) GameHarness.get("ImageDecoder", "cellValues");
                int mine = ((int[][]) GameHarness.get("ImageDecoder", "gridMap"))[of("cursorRow")][of("cursorCol")] - 1;
                for (int i = 0; i < values.length; i++) {
                    if (values[i] == 25) {
                        values[i] = values[mine];
                        values[mine] = 25;
                    }
                }
            }
            PlayGameTest.step(false);
            Thread.sleep(10);
        }
    }

    @Test
    public void lastLevelWonFillsTheBoardAndUnlocksTheBonus() throws Exception {
        GameHarness.startAtMainMenu();
        GameHarness.down();
        openBoard();
        GameHarness.fire();
        GameHarness.waitUntil(() -> of("minigamePage"), 1, 8000, "board");
        // The board's hidden sequence 1 1 9 7 3 # fills cells 1 to 19 the next time it opens.
        GameHarness.digits("11973#");
        GameHarness.softRight();
        GameHarness.waitScreen(8, "main menu again");
        openBoard();
        assertEquals("cells 1-19 filled", 250000, grid()[18]);
        assertEquals("cell 20 empty", 0, grid()[19]);

        // From cell 1, up wraps to row 4 and left to column 5: level 20, four questions.
        GameHarness.up();
        GameHarness.left();
        GameHarness.fire();
        GameHarness.waitUntil(() -> of("minigamePage"), 3, 8000, "level info page");
        GameHarness.fire();
        GameHarness.waitUntil(() -> of("minigamePage"), 5, 8000, "question pages");
        assertEquals("level 20", 20, of("levelNumber"));
        while (of("minigamePage") == 5) {
            if (of("bannerShown") == 1 && of("bannerOpening") == 0) {
                // The banner of the next question: fire opens it, then the right row is confirmed.
                GameHarness.fire();
                GameHarness.waitUntil(() -> of("bannerShown"), 0, 3000, "question shown");
                while (of("selectedRow") != LevelBoardTest.rightRow()) {
                    GameHarness.down();
                }
                GameHarness.fire();
            }
            Thread.sleep(10);
        }
        GameHarness.waitUntil(() -> of("minigamePage"), 6, 8000, "win message");
        assertEquals("won", 1, of("levelWon"));
        GameHarness.fire();
        GameHarness.waitUntil(() -> of("minigamePage"), 7, 8000, "prize page");
        GameHarness.fire();
        GameHarness.waitScreen(10, "the level's game");
        playGame();

        assertEquals("level 20's cell holds the amount won", of("winnings") / 100, grid()[19]);
        assertTrue("the prize was reached", grid()[19] >= 2000000);
        assertEquals("the full board flags the bonus", 1, of("gameCompleted"));
        assertEquals("level 20's cell saved", grid()[19], storedCell20());
        // The full board passed through its bonus page to the text page (16); its select key
        // opens the bonus-unlocked message (14).
        GameHarness.softLeft();
        GameHarness.waitScreen(14, "bonus unlocked");
        Thread.sleep(300);
        GameHarness.saveScreenshot("bonus-14");
        GameHarness.waitScreen(15, "overlay after 5 s");
        Thread.sleep(300);
        GameHarness.saveScreenshot("bonus-15");
        assertEquals("overlay text", ((String[]) GameHarness.get("ImageDecoder", "strings"))[214],
                GameHarness.get("OverlayScreen", "text"));
        GameHarness.fire();
        GameHarness.waitScreen(8, "main menu after the overlay");
    }
}

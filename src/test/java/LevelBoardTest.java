import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Job: the level board (screen 9) and its quiz levels, pages chosen by minigamePage. */
public class LevelBoardTest {
    private static int phase() {
        return GameHarness.of("minigamePage");
    }

    private static void waitPhase(int p, String what) throws Exception {
        GameHarness.waitUntil(LevelBoardTest::phase, p, 8000, what);
    }

    /** Saves a page that lasts a few frames only: watches closely for it, then takes the shot. */
    private static void glimpse(BooleanSupplier shown, String shot) throws Exception {
        long end = System.currentTimeMillis() + 1000;
        while (!shown.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        GameHarness.saveScreenshot(shot);
    }

    /** Presses fire without the harness's key gap, so a short page that follows is not missed. */
    private static void quickFire() throws Exception {
        GameHarness.keyGapMs = 0;
        GameHarness.fire();
        GameHarness.keyGapMs = 60;
    }

    /** The right row of the question shown: the placeholder /minigame_7.str keys column c as c % 4 + 1. */
    static int rightRow() {
        int page = GameHarness.of("questionIndex");
        return ((int[]) GameHarness.get("ImageDecoder", "questionIds"))[page] % 150 % 4 + 1;
    }

    /** Waits for a question's banner to grow, closes it and saves the question page. */
    private static void openQuestion(String shot) throws Exception {
        GameHarness.waitUntil(() -> GameHarness.of("bannerShown") + GameHarness.of("bannerOpening"), 1, 5000, "banner");
        GameHarness.saveScreenshot(shot + "-banner");
        GameHarness.fire();
        GameHarness.waitUntil(() -> GameHarness.of("bannerShown"), 0, 3000, "question shown");
        Thread.sleep(200);
        GameHarness.saveScreenshot(shot);
    }

    /** Moves the answer cursor to row and confirms it; returns the verdict's flash colours. */
    private static Object answer(int row, String shot) throws Exception {
        while (GameHarness.of("selectedRow") != row) {
            GameHarness.down();
        }
        quickFire();
        glimpse(() -> GameHarness.of("revealStep") == 1, shot);
        return GameHarness.get("ImageDecoder", "flashColors");
    }

    /** From the board with the cursor on level 1: opens it and waits for its first question. */
    private static void startLevel(String shot) throws Exception {
        GameHarness.fire();
        waitPhase(3, "level info page");
        GameHarness.saveScreenshot(shot + "-info");
        quickFire();
        glimpse(() -> phase() == 4 && GameHarness.of("stepCounter") >= 5, shot + "-loader");
        waitPhase(5, "question pages");
        assertEquals("level 1", 1, GameHarness.of("levelNumber"));
        openQuestion(shot + "-q1");
    }

    @Test
    public void boardPlaysAFailedAndAWonQuizLevel() throws Exception {
        GameHarness.startAtMainMenu();
        // The menu's second row (order 2) asks for a name and then opens the board.
        GameHarness.down();
        GameHarness.fire();
        GameHarness.waitScreen(19, "name entry");
        GameHarness.digits("2345");
        GameHarness.softLeft();
        GameHarness.waitScreen(9, "level board");
        assertEquals("first visit shows the intro page", 2, phase());
        Thread.sleep(200);
        GameHarness.saveScreenshot("board-2-intro");
        // The intro is longer than the page's 13 lines: down scrolls it by one line.
        assertTrue(((String[]) GameHarness.get("ImageDecoder", "wrappedText")).length > 13);
        BufferedImage top = GameHarness.screenshot();
        GameHarness.down();
        assertEquals(1, GameHarness.of("listScroll"));
        Thread.sleep(200);
        GameHarness.saveScreenshot("board-2-intro-scrolled");
        BufferedImage scrolled = GameHarness.screenshot();
        assertFalse("the text moved", Arrays.equals(top.getRGB(0, 10, 128, 130, null, 0, 128),
                scrolled.getRGB(0, 10, 128, 130, null, 0, 128)));
        GameHarness.fire();
        waitPhase(1, "board");
        Thread.sleep(300);
        GameHarness.saveScreenshot("board-1");

        // Level 1 has two questions: two wrong answers fail it.
        Object wrong = GameHarness.get("ImageDecoder", "wrongFlashColors");
        startLevel("board-fail");
        assertSame("wrong verdict", wrong, answer(rightRow() % 4 + 1, "board-fail-verdict"));
        openQuestion("board-fail-q2");
        assertSame("wrong verdict", wrong, answer(rightRow() % 4 + 1, "board-fail-verdict2"));
        waitPhase(6, "fail message");
        assertEquals("failed", 0, GameHarness.of("levelWon"));
        Thread.sleep(200);
        GameHarness.saveScreenshot("board-6-fail");
        GameHarness.fire();
        waitPhase(1, "back on the board");
        assertEquals("a failed level leaves its cell empty", 0, ((int[]) GameHarness.get("ImageDecoder", "levelBests"))[0]);
        Thread.sleep(300);
        GameHarness.saveScreenshot("board-1-after-fail");

        // Right soft key leaves for the main menu; its row 2 and the saved name lead back to the board.
        GameHarness.softRight();
        GameHarness.waitScreen(8, "main menu again");
        GameHarness.waitUntil(() -> GameHarness.of("spotlightHalfHeight"), 52, 5000, "menu opened again");
        GameHarness.fire();
        GameHarness.waitScreen(19, "saved name offered");
        GameHarness.fire();
        GameHarness.waitScreen(9, "level board again");
        assertEquals("later visits open the board", 1, phase());

        // One right answer of two wins level 1, and its prize page leads to the level's game.
        startLevel("board-win");
        assertSame("right verdict", GameHarness.get("ImageDecoder", "rightFlashColors"), answer(rightRow(), "board-win-verdict"));
        waitPhase(6, "win message");
        assertEquals("won", 1, GameHarness.of("levelWon"));
        Thread.sleep(200);
        GameHarness.saveScreenshot("board-6-win");
        GameHarness.fire();
        waitPhase(7, "prize page");
        Thread.sleep(200);
        GameHarness.saveScreenshot("board-7-prize");
        GameHarness.fire();
        GameHarness.waitScreen(10, "the level's game");
    }
}

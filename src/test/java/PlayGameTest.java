import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Job: play a game from the main menu to its result, once taking the banker's first offer and
 * once declining every offer to the end, and check the result screen and the saved records.
 */
public class PlayGameTest {
    private static int of(String field) {
        return GameHarness.of(field);
    }

    private static long total() {
        return (Long) GameHarness.get("ImageDecoder", "totalPounds");
    }

    private static int lastHistory() {
        int[] history = (int[]) GameHarness.get("ImageDecoder", "balanceHistory");
        return history[history.length - 1];
    }

    /**
     * The offer shown is the mean of the values still closed (the player's own and every unopened
     * case's), times this offer's factor, in pence rounded down to whole pounds; each of the
     * game's terms is divided on its own, so it may lie up to 100 below the exact figure.
     */
    private static void checkOffer() {
        int[] cellValues = (int[]) GameHarness.get("ImageDecoder", "cellValues");
        boolean[] opened = (boolean[]) GameHarness.get("ImageDecoder", "caseOpened");
        int[] priceTable = (int[]) GameHarness.get("ImageDecoder", "priceTable");
        int factor = ((int[]) GameHarness.get("ImageDecoder", "offerFactors"))[of("offerIndex") - 1];
        long sum = priceTable[of("playerCaseValue")];
        int closed = 1;
        for (int c = 0; c < 26; c++) {
            if (!opened[c]) {
                sum += priceTable[cellValues[c]];
                closed++;
            }
        }
        long exact = 100L * sum * factor / (1000L * closed);
        long expected = exact > 100 ? exact - exact % 100 : Math.max(exact, 1);
        int offer = of("currentOffer");
        assertTrue("offer " + offer + " for " + closed + " closed cases summing " + sum + " at factor "
                + factor + ", expected " + expected, offer <= expected && offer >= expected - 100);
    }

    /**
     * From the main menu, 'new game' (row 0, menu id 1) through the name entry (19) and the loader
     * (18) into the game (10); then keys only where the game waits for them, until the main menu
     * shows again. Returns the screens and screen-10 sub-states seen ("10-playState", "10-4-promptType").
     */
    private static Set<String> playGame(String run, boolean accept) throws Exception {
        assertEquals("row 0 is new game", 1, ((int[]) GameHarness.get("ImageDecoder", "order"))[of("menuSelection")]);
        GameHarness.fire();
        GameHarness.waitUntil(() -> of("screen"), 19, 5000, "name entry");
        Thread.sleep(300);
        GameHarness.saveScreenshot(run + "-19");
        GameHarness.enterName();
        Set<String> seen = new LinkedHashSet<>();
        Set<Integer> offers = new LinkedHashSet<>();
        long end = System.currentTimeMillis() + 240000;
        while (of("screen") != 8 || seen.isEmpty()) {
            assertTrue("game over by now, seen " + seen, System.currentTimeMillis() < end);
            int s = of("screen");
            int p = of("playState");
            int t = of("promptType");
            String state = s != 10 ? "" + s : p == 4 ? "10-4-" + t : "10-" + p;
            if (s == 10 && p == 4 && t == 8 && offers.add(of("offerIndex"))) {
                checkOffer();
            }
            if (seen.add(state)) {
                // Screens that wait for a key are shot once they have settled.
                Thread.sleep(s == 21 ? 0 : p == 3 || p == 7 ? 30 : p == 9 || t == 8 || t == 10 ? 2000 : 300);
                GameHarness.saveScreenshot(run + "-" + state);
                continue;
            }
            if (boardReady() && accept && !seen.contains("10-5")) {
                // The left soft key opens the in-game menu (5); its first row, resume, is selected.
                GameHarness.softLeft();
            } else {
                step(accept);
            }
            Thread.sleep(10);
        }
        Thread.sleep(1500);
        GameHarness.saveScreenshot(run + "-8");
        return seen;
    }

    /** The case board takes keys: no message, no game over, its opening animation done. */
    static boolean boardReady() {
        return of("screen") == 10 && of("playState") == 2 && of("panelShowing") == 0 && of("titleSliding") == 0
                && of("boardPhase") > 1;
    }

    /** Presses a key where the game (screen 10) or its result (12) waits for one, taking or declining the offer. */
    static void step(boolean accept) throws Exception {
        int s = of("screen");
        int p = of("playState");
        int t = of("promptType");
        if (boardReady() || s == 10 && (p == 5 || p == 9)) {
            GameHarness.fire();
        } else if (s == 10 && p == 4 && t == 8 && of("choiceConfirmed") == 0 && of("rightChoiceSelected") == (accept ? 1 : 0)) {
            // The highlighted choice: left is the deal, right (rightChoiceSelected) is no deal.
            GameHarness.press(accept ? GameHarness.LEFT : GameHarness.RIGHT);
        } else if (s == 10 && p == 4 && (t == 8 || t == 10)) {
            GameHarness.digits("5");
        } else if (s == 12) {
            // 'Please wait' (21) lasts a few frames only: press without the usual hold and watch.
            GameHarness.keyGapMs = 0;
            GameHarness.fire();
            GameHarness.keyGapMs = 60;
            while (of("screen") == 12) {
                Thread.yield();
            }
        }
    }

    @Test
    public void aWholeGamePlaysToTheResultAndIsRecorded() throws Exception {
        GameHarness.startAtMainMenu();

        Set<String> deal = playGame("deal", true);
        System.out.println("deal: " + deal);
        assertTrue(deal.toString(), deal.containsAll(Arrays.asList("18", "10-0", "10-2", "10-5", "10-3", "10-4-8", "10-9", "12", "21")));
        int banked = of("winnings");
        assertEquals("the deal is the offer shown", of("currentOffer"), banked);
        assertEquals("deal taken", 1, of("dealAccepted"));
        assertEquals("history", banked / 100, lastHistory());
        assertEquals("running total", banked / 100, total());
        assertEquals("best deal", banked, of("bestDealResult"));
        assertEquals("worst deal", banked, of("worstDealResult"));

        Set<String> noDeal = playGame("nodeal", false);
        System.out.println("no deal: " + noDeal);
        // Opening every other case shows at least three of the four special values (playState 7).
        assertTrue(noDeal.toString(), noDeal.containsAll(Arrays.asList("10-0", "10-4-1", "10-7", "10-4-10", "10-9", "12", "21")));
        assertEquals("no deal", 0, of("dealAccepted"));
        int won = of("winnings");
        assertEquals("history", won >= 100 ? won / 100 : won, lastHistory());
        assertEquals("no-deal best", won, of("bestNoDealResult"));
        assertEquals("no-deal worst", won, of("worstNoDealResult"));
        assertEquals("deal stats kept", banked, of("bestDealResult"));
    }
}

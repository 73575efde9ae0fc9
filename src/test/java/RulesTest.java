import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: key mapping, money text, resource packs and string tables. */
public class RulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
        // The sound prompt comes once the boot loader has read every pack it needs.
        GameHarness.waitUntil(() -> GameHarness.of("screen"), 6, 20000, "sound prompt");
    }

    @Test
    public void keysMapToTheActionCodesTheHandlersTest() throws Exception {
        int[] keys = {'0', '5', '9', '*', '#', -1, -2, -3, -4, -5, -6, -7, 'a'};
        int[] game = {1, 6, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, -1};
        int[] overlay = {1, 6, 10, 11, 11, 21, 32, 23, 24, 25, 25, 26, -1};
        for (int i = 0; i < keys.length; i++) {
            assertEquals("game key " + keys[i], game[i], GameHarness.call("keyToIndex", keys[i]));
            assertEquals("overlay key " + keys[i], overlay[i], GameHarness.call("keyToMenuIndex", keys[i]));
        }
    }

    @Test
    public void moneyTextIsFormattedForTheScreens() throws Exception {
        assertEquals("123\u00a3", GameHarness.call("formatPounds", 12345));
        assertEquals("0,50\u00a3", GameHarness.call("normalizePrice", "50P"));
        assertEquals("0,05\u00a3", GameHarness.call("normalizePrice", "5P"));
        assertEquals("250\u00a3", GameHarness.call("normalizePrice", "\u00a3250"));
        assertEquals("1.234.567\u00a3", GameHarness.call("formatThousands", "1234567\u00a3"));
        assertEquals("\u00a3999", GameHarness.call("formatThousands", "\u00a3999"));
    }

    @Test
    public void packsAndStringTablesAreReadBlockByBlock() throws Exception {
        GameHarness.call("loadResourceFile", "/d");
        byte[][] blocks = (byte[][]) GameHarness.get("ImageDecoder", "resourceData");
        assertEquals("two blocks and the end offset", 3, blocks.length);
        assertNull("the end offset holds no block", blocks[2]);
        assertArrayEquals(blocks[1], (byte[]) GameHarness.call("getResourceBytes", 1));
        GameHarness.call("releaseResourceTable");
        assertNull(GameHarness.get("ImageDecoder", "resourceData"));
        GameHarness.call("loadResourceFile", "/missing");
        assertNull("a missing pack loads nothing", GameHarness.get("ImageDecoder", "resourceData"));
        String[] table = (String[]) GameHarness.call("readStringTable", "/introminigame_7.str");
        assertEquals(1, table.length);
        assertNull("a missing table reads as null", GameHarness.call("readStringTable", "/missing.str"));
    }
}

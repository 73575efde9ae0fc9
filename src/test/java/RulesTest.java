import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: key mapping, money text, resource packs and string tables. */
public class RulesTest {
    private static Object canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
        // The sound prompt comes once the boot loader has read every pack it needs.
        GameHarness.waitUntil(() -> GameHarness.of("screen"), 6, 20000, "sound prompt");
        canvas = GameHarness.get("GloftDNCZ", "screen");
    }

    private static Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    @Test
    public void keysMapToTheActionCodesTheHandlersTest() throws Exception {
        int[] keys = {'0', '5', '9', '*', '#', -1, -2, -3, -4, -5, -6, -7, 'a'};
        int[] game = {1, 6, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, -1};
        int[] overlay = {1, 6, 10, 11, 11, 21, 32, 23, 24, 25, 25, 26, -1};
        for (int i = 0; i < keys.length; i++) {
            assertEquals("game key " + keys[i], game[i], call("keyToIndex", keys[i]));
            assertEquals("overlay key " + keys[i], overlay[i], call("keyToMenuIndex", keys[i]));
        }
    }

    @Test
    public void moneyTextIsFormattedForTheScreens() throws Exception {
        assertEquals("123\u00a3", call("formatPounds", 12345));
        assertEquals("0,50\u00a3", call("normalizePrice", "50P"));
        assertEquals("0,05\u00a3", call("normalizePrice", "5P"));
        assertEquals("250\u00a3", call("normalizePrice", "\u00a3250"));
        assertEquals("1.234.567\u00a3", call("formatThousands", "1234567\u00a3"));
        assertEquals("\u00a3999", call("formatThousands", "\u00a3999"));
    }

    @Test
    public void packsAndStringTablesAreReadBlockByBlock() throws Exception {
        call("loadResourceFile", "/d");
        byte[][] blocks = (byte[][]) GameHarness.get("ImageDecoder", "resourceData");
        assertEquals("two blocks and the end offset", 3, blocks.length);
        assertNull("the end offset holds no block", blocks[2]);
        assertArrayEquals(blocks[1], (byte[]) call("getResourceBytes", 1));
        call("releaseResourceTable");
        assertNull(GameHarness.get("ImageDecoder", "resourceData"));
        call("loadResourceFile", "/missing");
        assertNull("a missing pack loads nothing", GameHarness.get("ImageDecoder", "resourceData"));
        String[] table = (String[]) call("readStringTable", "/introminigame_7.str");
        assertEquals(1, table.length);
        assertNull("a missing table reads as null", call("readStringTable", "/missing.str"));
    }
}

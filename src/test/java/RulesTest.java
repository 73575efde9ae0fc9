import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: key mapping, money text, resource packs, string tables and sprite blocks. */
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
            assertEquals("game key " + keys[i], game[i], GameHarness.call("keyToAction", keys[i]));
            assertEquals("overlay key " + keys[i], overlay[i], GameHarness.call("keyToOverlayAction", keys[i]));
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

    /**
     * A sprite block as SpriteFont.load reads it (little-endian): one 2x2 white module; entries 0-2
     * (ranges 0-2) place it with flags 0, mirror-Y and bit 2; animation 0 is atom 0 (range 1,
     * mirror-X, offsets 5 and -3) and atom 1 (range 2).
     */
    private static byte[] spriteBlock() {
        int[] bytes = {0, 0, 0, 0, 0, 0, 1, 0, 2, 2,
            3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 4,
            3, 0, 0, 0, 1, 0, 2, 0,
            2, 0, 1, 2, 3, 3, 5, 0, -3, 0, 1, 0,
            1, 0, 0, 0,
            0, 0, 1, 1, 0xFF, 0xFF, 0xF1, 0x27, 2, 0, 0x84, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b : bytes) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test(timeout = 20000)
    public void spriteBlocksDrawEveryEntryTheyHoldAndWrapText() throws Exception {
        GameHarness.call("loadResourceFile", "/s");
        ((byte[][]) GameHarness.get("ImageDecoder", "resourceData"))[0] = spriteBlock();
        Object sprite = GameHarness.call("loadFont", 0, 0, "A");
        GameHarness.call("releaseResourceTable");
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 20);
        // Flag bit 2 is no orientation of its own: the entry draws unmirrored.
        GameHarness.callOn(sprite, "drawCell", g, 2, 0, 10, 10, 0, 0, 0);
        GameHarness.callOn(sprite, "drawGroup", g, 2, 4, 4, 0, 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        // The group's mirror-X on the entry's mirror-Y is drawn with both mirrors.
        GameHarness.callOn(sprite, "drawGroupEntry", g, 0, 0, 10, 10, 0, 0, 0);
        // The animation starts at the given point moved by its first atom's offsets.
        GameHarness.callOn(sprite, "startAnimation", 0, 64, 95);
        int[][] offsets = (int[][]) sprite.getClass().getField("frameOffs").get(sprite);
        assertArrayEquals(new int[] {69, 92}, offsets[0]);
        sprite.getClass().getField("animating").setBoolean(null, false);
        // A part before the '^' marker wider than the box gets a line of its own.
        assertArrayEquals(new String[] {"AAAAAAAA", "AA"},
                (String[]) GameHarness.callOn(sprite, "wrapText", "AAAAAAAA^AA", 10));
    }
}

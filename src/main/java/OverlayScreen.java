/*
 * Stand-in for the game's 'more games' promotion overlay (screen 15). The promotion is an ad
 * service and is not rebuilt: this class only shows the text the game passes to show() on a plain
 * 128x160 screen until a key closes it, and never leaves a link for the phone to open on exit.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OverlayScreen {
    /**
     * Read by the canvas: when non-zero, a confirm key commits pendingRequest. Always 0 here.
     */
    public static int mode = 0;
    /**
     * Link handed to platformRequest when the MIDlet exits. Never set here, so it stays null.
     */
    public static String pendingRequest = null;
    /**
     * When set together with pendingRequest, the canvas exits after the frame. Never set here.
     */
    public static boolean exitOnClose = false;
    /**
     * Cleared by the canvas when it returns here from the quit prompt; nothing else uses it.
     */
    public static Object activeLayer = null;
    /**
     * Read by the loader: true makes the game offer the overlay (main menu entry, end-game route).
     */
    public static boolean available = false;
    private static String text = "";

    // availability check, called once while the game loads
    public static void checkAvailable() {
        available = true;
    }

    // starts the overlay afresh with the given text; the canvas itself returns to screen 8
    public static void show(String message, int returnScreen) {
        text = message;
        mode = 0;
        pendingRequest = null;
        exitOnClose = false;
    }

    /**
     * Called once per frame with the overlay key code of that frame (0 for none). Returns true,
     * which closes the overlay, on 25 (fire or left soft key), 26 (right soft key) or 6 (key 5).
     */
    public static boolean update(int input) {
        return input == 25 || input == 26 || input == 6;
    }

    // the text, wrapped at word breaks, and at the bottom how to close
    public static void paint(Graphics graphics) {
        Font font = Font.getDefaultFont();
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(0x000000);
        graphics.setFont(font);
        int y = 4;
        int start = 0;
        while (start < text.length()) {
            // the longest run of whole words that fits, or one word alone if none does
            int end = text.length();
            while (font.substringWidth(text, start, end - start) > 124) {
                int space = text.lastIndexOf(' ', end - 1);
                if (space <= start) {
                    break;
                }
                end = space;
            }
            graphics.drawSubstring(text, start, end - start, 2, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
            start = end + 1;
        }
        graphics.drawString("FIRE or soft key: back", 64, 158, Graphics.BOTTOM | Graphics.HCENTER);
    }
}

/*
 * Test harness, no tests of its own: starts the GloftDNCZ MIDlet in MicroEmulator's headless
 * launcher inside the test JVM (MIDlet classes from target/classes through the emulator's MIDlet
 * class loader, MIDlet properties from the jad the build writes), reads the running game's fields
 * by reflection, sends keys through the emulator's own key event path to the canvas's
 * keyPressed/keyReleased, waits for game state and saves screenshots of what the emulator
 * displays. Surefire runs each test class in a fresh JVM (reuseForks=false),
 * so each class starts the game once, with empty record stores.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.IntSupplier;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

public final class GameHarness {
    // Key codes of MicroEmulator's default device, as the canvas receives them.
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int STAR = 42;
    public static final int POUND = 35;

    /** How long a key is held, and the pause after it; the game reads keys once per frame. */
    public static long keyGapMs = 60;

    private GameHarness() {
    }

    /** The game's classes as MicroEmulator loaded them (its MIDlet class loader, as on a phone). */
    private static ClassLoader game;

    /**
     * Starts the MIDlet (once per JVM) and returns once its canvas is set and the emulator has
     * painted it once.
     */
    public static void start() throws Exception {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            String jad = System.getProperty("midlet.jad", "target/dncz.jad");
            Headless.main(new String[] {"--appclasspath", "target/classes", "GloftDNCZ", "--propertiesjad", jad});
            waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null ? 1 : 0, 1, 10000, "MIDlet started");
            game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        waitUntil(() -> get("GloftDNCZ", "canvas") != null ? 1 : 0, 1, 10000, "GloftDNCZ.canvas set");
        waitUntil(() -> display().getDisplayImage() != null ? 1 : 0, 1, 10000, "first frame painted");
    }

    /** A field of the running game: a static of CLASS, or a field of the canvas ("ImageDecoder"). */
    public static Object get(String cls, String field) {
        try {
            java.lang.reflect.Field f = game.loadClass(cls).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : get("GloftDNCZ", "canvas"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the game, answers the sound prompt with music on, passes the title and returns once
     * the main menu has opened and takes keys.
     */
    public static void startAtMainMenu() throws Exception {
        start();
        waitUntil(() -> of("screen"), 6, 30000, "sound prompt");
        softLeft();
        waitUntil(() -> of("screen"), 7, 5000, "title");
        fire();
        waitUntil(() -> of("screen"), 8, 5000, "main menu");
        waitUntil(() -> of("spotlightHalfHeight"), 52, 5000, "menu opened");
    }

    /**
     * Ends the MIDlet (destroyApp) and lets the emulator start it again from a new class loader,
     * as a phone does on a restart; the record stores stay.
     */
    public static void restart() throws Exception {
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        start();
    }

    /** Calls the canvas's method NAME that takes ARGS.length arguments. */
    public static Object call(String name, Object... args) throws Exception {
        return callOn(get("GloftDNCZ", "canvas"), name, args);
    }

    /** Calls TARGET's method NAME (a game object, e.g. a SpriteFont) that takes ARGS.length arguments. */
    public static Object callOn(Object target, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Waits up to 15 s for the game's screen S. */
    public static void waitScreen(int s, String what) throws InterruptedException {
        waitUntil(() -> of("screen"), s, 15000, what);
    }

    /** Answers the name entry (screen 19): types '2345' and the left soft key, or takes the saved name. */
    public static void enterName() throws InterruptedException {
        if (of("offeringSavedName") == 0) {
            digits("2345");
            softLeft();
        } else {
            fire();
        }
    }

    /** An int or boolean (as 1/0) field of the canvas, e.g. of("screen"). */
    public static int of(String field) {
        Object v = get("ImageDecoder", field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    private static J2SEDeviceDisplay display() {
        return (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Presses and releases a key, as the emulator does for a click on a phone key. */
    public static void press(int keyCode) throws InterruptedException {
        // A screen change blocks keys for a few frames (setInputDelay); a key pressed then is dropped.
        waitUntil(() -> of("inputDelay") > 0 ? 0 : 1, 1, 2000, "input delay over");
        access().keyPressed(keyCode);
        Thread.sleep(keyGapMs);
        access().keyReleased(keyCode);
        Thread.sleep(keyGapMs);
    }

    public static void up() throws InterruptedException {
        press(UP);
    }

    public static void down() throws InterruptedException {
        press(DOWN);
    }

    public static void left() throws InterruptedException {
        press(LEFT);
    }

    public static void right() throws InterruptedException {
        press(RIGHT);
    }

    public static void fire() throws InterruptedException {
        press(FIRE);
    }

    public static void softLeft() throws InterruptedException {
        press(SOFT_LEFT);
    }

    public static void softRight() throws InterruptedException {
        press(SOFT_RIGHT);
    }

    public static void star() throws InterruptedException {
        press(STAR);
    }

    public static void pound() throws InterruptedException {
        press(POUND);
    }

    /** Presses the digit keys of the given string, e.g. digits("119"). */
    public static void digits(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /**
     * Waits until value (e.g. () -> of("screen")) equals expected; fails with the last
     * value seen after timeoutMs.
     */
    public static void waitUntil(IntSupplier value, int expected, long timeoutMs, String what)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        int seen = value.getAsInt();
        while (seen != expected) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + ": expected " + expected + ", still " + seen + " after "
                        + timeoutMs + " ms");
            }
            Thread.sleep(10);
            seen = value.getAsInt();
        }
    }

    /** The canvas area of the emulator's display buffer, as last painted. */
    public static BufferedImage screenshot() {
        J2SEDeviceDisplay dd = display();
        BufferedImage full = (BufferedImage) ((J2SEMutableImage) dd.getDisplayImage()).getImage();
        Rectangle r = dd.isFullScreenMode() ? new Rectangle(0, 0, dd.getFullWidth(), dd.getFullHeight())
                : dd.getDisplayPaintable();
        BufferedImage shot = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
        shot.getGraphics().drawImage(full.getSubimage(r.x, r.y, r.width, r.height), 0, 0, null);
        return shot;
    }

    /** Saves screenshot() as target/screenshots/NAME.png and returns the file. */
    public static File saveScreenshot(String name) throws Exception {
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(screenshot(), "png", file);
        return file;
    }
}

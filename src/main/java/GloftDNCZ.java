import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftDNCZ
extends MIDlet {

    public static GloftDNCZ instance = null;
    public static ImageDecoder canvas = null;

    public final void startApp() {
        // startApp also runs on resume after pauseApp, so the null check keeps the existing canvas
        // and its state instead of building a new one.
        if (canvas == null) {
            instance = this;
            // The Display is fetched before the canvas starts its frame thread, which fetches it
            // too: MicroEmulator creates a MIDlet's Display unsynchronised on first use.
            Display display = Display.getDisplay(this);
            canvas = new ImageDecoder();
            display.setCurrent(canvas);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Hand the pending URL, if any, to the platform before exiting.
        if (OverlayScreen.pendingRequest != null) {
            try {
                instance.platformRequest(OverlayScreen.pendingRequest);
            }
            catch (Exception exception) {}
        }
        // Statics are cleared after notifyDestroyed so a later startApp in the same VM sees null
        // and creates a fresh canvas.
        this.notifyDestroyed();
        instance = null;
        canvas = null;
    }
}

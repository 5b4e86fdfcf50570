/*
 * Runs the game's MIDlet inside a window-less MicroEmulator so that tests can drive it. boot sets
 * the emulator up once per JVM, and start binds a fresh MIDlet context to the calling thread and
 * starts CatMID. The Phone it returns reaches into CatMID for its GameCanvas. Keys go straight to
 * the canvas, with sleeps that pace them against the game's own ticks. Dialogs are answered by
 * polling the canvas's dialog field.
 */
package jdev;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Boots MicroEmulator window-less (as org.microemu.app.Headless does) and starts CatMID in it. */
final class Phone {
    /**
     * Set on the first boot. The emulator context, devices and record store manager are global, so
     * later phones reuse them.
     */
    private static boolean booted;

    final CatMID midlet;
    final GameCanvas canvas;

    private Phone(CatMID midlet) throws Exception {
        this.midlet = midlet;
        // CatMID keeps its canvas in a private field named screen. It is read after startApp,
        // which start calls before constructing the Phone.
        java.lang.reflect.Field f = CatMID.class.getDeclaredField("screen");
        f.setAccessible(true);
        canvas = (GameCanvas) f.get(midlet);
    }

    static synchronized void boot() {
        if (booted) {
            return;
        }
        booted = true;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay device = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return device; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // --rms memory asks MicroEmulator for its in-memory record store rather than files on
        // disk.
        common.initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory"})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
    }

    /** A new CatMID started on this thread's MIDlet context; the record store survives between phones. */
    static Phone start() throws Exception {
        boot();
        MIDletContext context = new MIDletContext();
        // Each phone gets its own MIDlet context, bound to the calling thread before CatMID is
        // created and started.
        MIDletBridge.setThreadMIDletContext(context);
        CatMID midlet = new CatMID();
        MIDletBridge.setCurrentMIDlet(midlet);
        context.getMIDletAccess().startApp();
        return new Phone(midlet);
    }

    /**
     * Deletes the game's record store so that a test starts without a save; the exception thrown
     * when no store exists is ignored.
     */
    static void wipeStore() {
        try {
            RecordStore.deleteRecordStore("T-Wing2");
        } catch (Exception e) {
        }
    }

    /** Waits for the given number of game ticks. */
    void ticks(int n) throws InterruptedException {
        Thread.sleep(55L * n);
    }

    /**
     * Holds the key for two ticks (110 ms) and waits one more tick after the release, 165 ms in
     * all, so that the game's loop sees both the press and the release.
     */
    void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        ticks(2);
        canvas.keyReleased(key);
        ticks(1);
    }

    boolean dialogShown() throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("dialogLines");
        f.setAccessible(true);
        return f.get(canvas) != null;
    }

    /** Answers with the key the dialog on screen, if there is one. */
    void answerDialog(int key) throws Exception {
        if (dialogShown()) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    /** Answers with the key every dialog that shows up within the given time. */
    void answerDialogs(int key, long ms) throws Exception {
        // Polls every 20 ms until the deadline, so 1500 ms gives about 75 chances to answer;
        // dialogs that follow one another are answered too.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            answerDialog(key);
            Thread.sleep(20);
        }
    }

    Image screen() {
        // Paints the canvas into an off-screen image of the game's screen size, so that pixels can
        // be read back without a display.
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics g = image.getGraphics();
        canvas.paint(g);
        return image;
    }

    void stop() {
        // Zeroes the canvas state and flags any GameController menu as stopped. The tests do this
        // after a phone before starting another.
        canvas.state = 0;
        if (canvas.menu != null) {
            canvas.menu.stopped = true;
        }
    }

}

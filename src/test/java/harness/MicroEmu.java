package harness;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Boots MicroEmulator 2.0.4 headlessly inside the test JVM (what org.microemu.app.Headless does, minus its
 * main()), then starts MIDlets by class, drives key/pointer events through the real Display event queue and
 * grabs the emulated screen.
 *
 * The emulator is a bag of JVM-wide statics (MIDletBridge, DeviceFactory, Common.instance): boot once per JVM
 * (surefire reuseForks=false gives one JVM per test class) and run tests of one class sequentially.
 */
public final class MicroEmu {

    /** MIDP key codes of MicroEmulator's default/resizable device (Nokia style negatives). */
    public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_FIRE = -5,
            KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7;

    private static Common common;
    private static NoUiDisplayComponent displayComponent;
    private static final AtomicLong screenRepaints = new AtomicLong();
    private static MIDlet current;
    /** URLs the MIDlets passed to platformRequest, in order. */
    public static final List<String> platformRequests = new java.util.concurrent.CopyOnWriteArrayList<>();

    private MicroEmu() {
    }

    /** Boot with a 640x360 display and the in-memory record store (survives MIDlet restarts in this JVM). */
    public static synchronized void boot() {
        if (common != null) {
            return;
        }
        displayComponent = new NoUiDisplayComponent();
        displayComponent.addDisplayRepaintListener(img -> screenRepaints.incrementAndGet());
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return (m != null ? m.getClass() : MicroEmu.class).getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        common = new Common(context);
        List<String> params = new ArrayList<>(Arrays.asList(
                "--rms", "memory",
                "--resizableDevice", "640", "360"));
        // Loads org/microemu/device/resizable/device.xml and sets its display rectangle to 640 x 360.
        common.initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /**
     * Constructs the MIDlet (as Common.startMidlet does: a fresh MIDletContext bound to this thread while the
     * MIDlet constructor runs) and calls startApp(). A MIDlet started before is destroyed first.
     */
    public static synchronized <T extends MIDlet> T start(Class<T> midletClass) throws Exception {
        if (common == null) {
            boot();
        }
        if (current != null) {
            destroy();
        }
        MIDletContext ctx = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(ctx);
        T midlet;
        try {
            midlet = midletClass.getDeclaredConstructor().newInstance();
            // startApp() sets MIDletBridge.currentMIDlet, which resources/RMS/Display resolve against
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        current = midlet;
        waitForIdle();
        return midlet;
    }

    /** destroyApp(true) + Display cleanup (stops that Display's event thread). RMS content is kept. */
    public static synchronized void destroy() throws Exception {
        if (current == null) {
            return;
        }
        MIDletContext ctx = MIDletBridge.getMIDletContext(current);
        current = null;
        // ctx is null when the MIDlet already called notifyDestroyed() (Common then destroyed it itself)
        if (ctx != null && ctx.getMIDletAccess() != null) {
            ctx.getMIDletAccess().destroyApp(true);
        }
    }

    /** True once the started MIDlet called notifyDestroyed() (MicroEmulator then shows its launcher). */
    public static boolean exited() {
        return current == null || MIDletBridge.getMIDletContext(current) == null;
    }

    public static DisplayAccess displayAccess() {
        MIDletAccess a = current == null ? null : MIDletBridge.getMIDletAccess(current);
        DisplayAccess da = a == null ? null : a.getDisplayAccess();
        if (da == null) {
            throw new IllegalStateException("MIDlet has no Display yet (Display.getDisplay not called)");
        }
        return da;
    }

    /**
     * Barrier: returns once the Display event thread has processed everything queued before this call
     * (setCurrent, key/pointer events, pending repaint).
     */
    public static void waitForIdle() throws InterruptedException {
        if (exited()) {
            return;
        }
        MIDletAccess a = MIDletBridge.getMIDletAccess(current);
        if (a == null || a.getDisplayAccess() == null) {
            return;
        }
        Display display = a.getDisplayAccess().getDisplay();
        CountDownLatch latch = new CountDownLatch(1);
        display.callSerially(latch::countDown);
        if (!latch.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("Display event thread did not become idle in 5 s (dead or blocked)");
        }
    }

    // ---- input: goes through Display's event queue exactly like a real key/pointer --------------------

    public static void keyPress(int keyCode) throws InterruptedException {
        displayAccess().keyPressed(keyCode);
        displayAccess().keyReleased(keyCode);
        waitForIdle();
    }

    public static void keyDown(int keyCode) throws InterruptedException {
        displayAccess().keyPressed(keyCode);
        waitForIdle();
    }

    public static void keyUp(int keyCode) throws InterruptedException {
        displayAccess().keyReleased(keyCode);
        waitForIdle();
    }

    public static void tap(int x, int y) throws InterruptedException {
        displayAccess().pointerPressed(x, y);
        displayAccess().pointerReleased(x, y);
        waitForIdle();
    }

    // ---- screen ------------------------------------------------------------------------------------------

    /** Number of times the emulated screen has been repainted (Canvas.paint calls that reached the screen). */
    public static long screenRepaints() {
        return screenRepaints.get();
    }

    /** Waits until the screen was repainted at least n more times. */
    public static void waitForFrames(int n, long timeoutMs) throws InterruptedException {
        long target = screenRepaints.get() + n;
        long end = System.currentTimeMillis() + timeoutMs;
        while (screenRepaints.get() < target) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("only " + (screenRepaints.get() - target + n) + " of " + n
                        + " frames in " + timeoutMs + " ms");
            }
            Thread.sleep(5);
        }
    }

    /** Copy of the emulated screen (full display rectangle, 640x360), or null before the first paint. */
    public static BufferedImage screenshot() throws InterruptedException {
        waitForIdle();
        MutableImage img = displayComponent.getDisplayImage();
        if (img == null) {
            return null;
        }
        java.awt.Image awt = ((J2SEMutableImage) img).getImage();
        BufferedImage copy = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(awt, 0, 0, null);
        return copy;
    }

    // ---- RMS ---------------------------------------------------------------------------------------------

    public static RecordStoreManager recordStoreManager() {
        return MIDletBridge.getRecordStoreManager();
    }

    /** Wipes all record stores (memory RMS only). */
    public static void clearRecordStores() {
        RecordStoreManager m = recordStoreManager();
        if (m instanceof MemoryRecordStoreManager) {
            ((MemoryRecordStoreManager) m).deleteStores();
        } else {
            throw new IllegalStateException("clearRecordStores supports --rms memory only: " + m);
        }
    }
}

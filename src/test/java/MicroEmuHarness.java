import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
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
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * In-JVM MicroEmulator for JUnit tests (what org.microemu.app.Headless does, with handles kept).
 * One emulator per JVM. Needs -Djava.awt.headless=true (surefire argLine) and
 * microemu-javase-swing on the test class path.
 */
public final class MicroEmuHarness {

    private static TestCommon common;
    private static NoUiDisplayComponent displayComponent;
    /** URLs the MIDlet passed to platformRequest(). */
    public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    private MicroEmuHarness() {
    }

    /** Creates the emulator once per JVM, e.g. init("--device", "devices/game176x204.xml"). */
    public static synchronized void init(String... extraArgs) {
        if (common != null) {
            return;
        }
        displayComponent = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        common = new TestCommon(context);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        params.addAll(Arrays.asList(extraArgs));
        DeviceEntry defaultDevice = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(params, defaultDevice, J2SEDevice.class);
    }

    /** Fresh, empty in-memory RecordStores (call before startMIDlet for a new "phone"). */
    public static void resetRecordStores() {
        common.setRecordStoreManager(new MemoryRecordStoreManager());
    }

    /** Loads the "Key: Value" lines of a JAD for MIDlet.getAppProperty(). */
    public static void loadJad(File jad) throws IOException {
        InputStream in = new FileInputStream(jad);
        try {
            common.readJad(in);
        } finally {
            in.close();
        }
    }

    /** Common.jad (read first by getAppProperty) is protected: this subclass reaches it. */
    static final class TestCommon extends Common {
        TestCommon(EmulatorContext context) {
            super(context);
        }

        void readJad(InputStream in) throws IOException {
            jad.clear();
            jad.read(in);
        }
    }

    /** Constructs the MIDlet as Common.startMidlet does, calls startApp() and settles. */
    public static <T extends MIDlet> T startMIDlet(Class<T> midletClass) throws Exception {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        T midlet = midletClass.newInstance();
        Display.getDisplay(midlet);   // made here, before the MIDlet's own threads race to make it
        MIDletBridge.getMIDletAccess(midlet).startApp();
        settle(midlet);
        return midlet;
    }

    /** destroyApp(true), unless the MIDlet already called notifyDestroyed(). */
    public static void destroy(MIDlet midlet) throws Exception {
        if (!isDestroyed(midlet)) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    private static DisplayAccess displayAccess(MIDlet midlet) {
        Display.getDisplay(midlet);
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Press and release, queued on the MIDP event thread as the emulator does it, then settles. */
    public static void pressKey(MIDlet midlet, int keyCode) throws InterruptedException {
        DisplayAccess da = displayAccess(midlet);
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        settle(midlet);
    }

    /** Press, hold for ms of real time (the game polls keys on its own thread), release, settle. */
    public static void holdKey(MIDlet midlet, int keyCode, long ms) throws InterruptedException {
        DisplayAccess da = displayAccess(midlet);
        da.keyPressed(keyCode);
        settle(midlet);
        Thread.sleep(ms);
        da.keyReleased(keyCode);
        settle(midlet);
    }

    /**
     * Waits until everything queued on the event thread so far, and the repaints it caused, ran.
     * Returns early once the MIDlet has destroyed itself (its event thread then stops).
     */
    public static void settle(MIDlet midlet) throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            if (isDestroyed(midlet)) {
                return;
            }
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            long end = System.currentTimeMillis() + 5000;
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                if (isDestroyed(midlet)) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("event thread did not respond");
                }
            }
        }
    }

    /** True once the MIDlet called notifyDestroyed() (or was destroyed). */
    public static boolean isDestroyed(MIDlet midlet) {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** What the emulator last painted (the full device display), or null before the first paint. */
    public static BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) displayComponent.getDisplayImage();
        return img == null ? null : (BufferedImage) img.getImage();
    }
}

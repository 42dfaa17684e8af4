/*
 * Drives the MIDlet inside MicroEmulator's headless runner so that JUnit tests can act like a
 * phone user. start() makes a temporary home and file system and launches the MIDlet once per JVM.
 * It then keeps the DisplayAccess of the first shown screen in da. Key presses, commands and text
 * entry go through da or onEventThread, and each is followed by paint(), which queues a full
 * repaint on the event thread and reads the display image back. The workScreen and fromLogo
 * helpers chain these steps with waitFor to walk from the splash screen to the drawing screen.
 */
package tallavex;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test driver: runs the MIDlet headless in MicroEmulator inside the test JVM (one start per JVM; the
 * build forks a JVM for each test class), sends keys as the phone would and paints the current
 * screen into an image, which also runs the work that the program does in paint().
 */
final class Emu {
    /**
     * Size of the resizable emulated device, and of the pixel array that paint() returns.
     */
    static final int W = 240, H = 320;
    /**
     * Negative key codes for the soft and direction keys; digit keys are sent as their character
     * codes, such as '5'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * Set by start() or by FilesTest.main; disk is the directory that the MIDlet sees as root c:,
     * and its sibling e is a second root.
     */
    static File home, disk;
    /**
     * Stays null until the MIDlet shows its first screen, so it also marks whether the emulator is
     * already running.
     */
    static DisplayAccess da;

    private Emu() {
    }

    /** Starts the MIDlet once, with its file root c: at {@link #disk}. */
    static synchronized void start() throws Exception {
        // Later calls return at once, so all tests of one JVM share a single running MIDlet and
        // all of its static state.
        if (da != null) {
            return;
        }
        // A fresh temporary home per JVM, so files and settings from earlier runs are not seen.
        home = Files.createTempDirectory("tallavex-home").toFile();
        File fs = new File(home, ".microemulator/filesystem");
        disk = new File(fs, "c:");
        disk.mkdirs();
        new File(fs, "e").mkdirs();
        // Set before the emulator starts, so that it keeps its data under the temporary home.
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("com.sonyericsson.imei", "0");
        Map<String, String> p = new HashMap<>();
        p.put("fsRoot", fs.getAbsolutePath());
        // The file-connection implementation is registered with fsRoot before launch, so the
        // MIDlet's file roots map to the folders made above.
        new org.microemu.cldc.file.FileSystem().registerImplementation(p);
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice",
                String.valueOf(W), String.valueOf(H), "--quiet", "tallavex.TallaVex"});
        // Polls every 50 ms for up to 10 s until a current Displayable exists; a MIDlet that shows
        // nothing in that time fails the start.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                    && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null) {
                da = MIDletBridge.getMIDletAccess().getDisplayAccess();
                break;
            }
            Thread.sleep(50);
        }
        if (da == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        paint();
    }

    /**
     * Runs r on the emulator's event thread after the events queued before it (keys, commands,
     * repaints), as the phone runs a MIDlet's events one after another, and waits for it.
     */
    static void onEventThread(Runnable r) {
        // The latch and the one-slot array carry completion and any RuntimeException out of the
        // lambda back to the waiting test thread.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        RuntimeException[] failure = new RuntimeException[1];
        TallaVex.display.callSerially(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(20, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread is stuck");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            // Rethrown on the test thread, so a failure inside r fails the calling test.
            throw failure[0];
        }
    }

    /**
     * Repaints the current screen on the event thread, after the queued events, the way the
     * emulator repaints its display, and returns the display's pixels (0xRRGGBB). The display keeps
     * what earlier paints drew, as a phone's screen does.
     */
    static int[] paint() {
        // The pixels are read only after onEventThread returns, that is, after the repaint request
        // has been handled behind all earlier queued events.
        onEventThread(() -> display().repaintRequest(0, 0, W, H));
        int[] px = new int[W * H];
        // Row-major copy with scan width W, so pixel (x, y) is px[y * W + x]; for example
        // FilesTest reads x 112 on row 157 as px[157 * 240 + 112].
        display().getDisplayImage().getRGB(px, 0, W, 0, 0, W, H);
        return px;
    }

    /**
     * Reaches the display component by reading the device display's private field context through
     * reflection; if that field is missing, the test fails with an AssertionError.
     */
    private static org.microemu.DisplayComponent display() {
        try {
            Object dd = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
            java.lang.reflect.Field f = dd.getClass().getDeclaredField("context");
            f.setAccessible(true);
            return ((org.microemu.EmulatorContext) f.get(dd)).getDisplayComponent();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Displayable current() {
        return da.getCurrent();
    }

    /** Presses and releases a key, then paints twice so that the screen's paint-time work runs. */
    static void key(int code) {
        // Press and release come back to back, so there is no key repeat, and no paint runs
        // between them.
        da.keyPressed(code);
        da.keyReleased(code);
        paint();
        paint();
    }

    static void keys(int... codes) {
        for (int c : codes) {
            key(c);
        }
    }

    /**
     * The start path as a user takes it: a key on the splash, English on the left soft key, the tip
     * of the day, the colour mode (item 0 8-bit, 1 24-bit), the default buffer size, "new picture"
     * from the start menu at its default size, the picture type, and the work screen.
     */
    static PaintCanvas3 workScreen(int colourMode) throws Exception {
        start();
        // 53 is the character code of '5'.
        key(53);
        return fromLogo(LEFT_SOFT, colourMode);
    }

    /** The start path from the logo screen on, with the language chosen by its soft key. */
    static PaintCanvas3 fromLogo(int languageKey, int colourMode) throws Exception {
        key(languageKey);
        waitFor(TipScreen.class, 10000);
        key(FIRE);
        waitFor(BitDepthCanvas.class, 2000);
        // colourMode is the number of RIGHT presses: 0 keeps the first item (8-bit), and 1 moves
        // to the second (24-bit).
        for (int i = 0; i < colourMode; i++) {
            key(RIGHT);
        }
        key(FIRE);
        waitFor(OptionsCanvas2.class, 2000);
        key(FIRE);
        waitFor(MenuCanvas.class, 2000);
        key(FIRE);
        waitFor(ResizeCanvas.class, 2000);
        key(RIGHT_SOFT);
        // Only the 8-bit path shows the picture-type screen before the work screen.
        if (colourMode == 0) {
            waitFor(OptionsCanvas.class, 2000);
            key(FIRE);
        }
        PaintCanvas3 work = waitFor(PaintCanvas3.class, 2000);
        paint();
        return work;
    }

    /**
     * Chooses the command of the given type (Command.OK, CANCEL, HELP, ...) on the current screen, as
     * the phone's soft-key menu does, then paints.
     */
    static void command(int type) throws Exception {
        Displayable d = current();
        // getCommands is not public on Displayable, so it is read by reflection; it yields the
        // Vector of commands added to the screen.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (java.util.Vector<?>) m.invoke(d)) {
            javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) o;
            // The first command of the matching type wins, and the call returns after it.
            if (c.getCommandType() == type) {
                onEventThread(() -> da.commandAction(c, d));
                paint();
                paint();
                return;
            }
        }
        throw new AssertionError("no command of type " + type + " on " + d);
    }

    /** Types a text into the current text box, replacing what it holds. */
    static void type(String text) {
        // Only sets the text on the event thread; it presses no command, so OK or CANCEL must
        // follow.
        onEventThread(() -> ((javax.microedition.lcdui.TextBox) current()).setString(text));
    }

    /** Paints until the current screen is of the given class, or fails after the timeout. */
    static <T extends Displayable> T waitFor(Class<T> cls, long ms) throws InterruptedException {
        // at least 10 s, so that a slow or busy machine does not fail a screen that is on its way
        long end = System.currentTimeMillis() + Math.max(ms, 10000);
        // Each round paints first, so paint-time work that moves to the next screen gets to run
        // before the check.
        while (System.currentTimeMillis() < end) {
            paint();
            if (cls.isInstance(current())) {
                return cls.cast(current());
            }
            Thread.sleep(30);
        }
        throw new AssertionError("expected " + cls.getSimpleName() + " but the screen is " + current());
    }
}

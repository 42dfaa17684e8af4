/*
 * Runs end-to-end tests of the file browser, the base-disk setting and settings that persist
 * across restarts, all by feeding keys and commands through Emu. The menu, choose, select and
 * baseDisk helpers drive the menus and lists by reading the program's static cursor and list state
 * and pressing '8' or '2' until the cursor reaches the wanted row. All tests share the single
 * MIDlet that start() opens, so each test sets its base disk first. The restart test instead
 * launches two child JVMs through main(), using a file-backed record store in one shared home. The
 * first child changes settings and quits, and the second prints STATE with the values it read
 * back.
 */
package tallavex;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The file browser, Base disk, and Exit with the settings store read back at the next start. */
public class FilesTest {

    /**
     * Runs once per class: all tests begin from an 8-bit work screen and then share the same
     * running program.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emu.workScreen(0);
    }

    /** Main menu (key 0): moves to the tab and the item with 6 and 8/2, then 5. */
    static void menu(int tab, int item) throws Exception {
        Emu.key('0');
        MainCanvas list = Emu.waitFor(MainCanvas.class, 2000);
        // At most six '6' presses to move across the tabs; the loop stops as soon as
        // MainCanvas.itemIndex equals tab.
        for (int i = 0; i < 6 && MainCanvas.itemIndex != tab; i++) {
            Emu.key('6');
        }
        // '8' moves the cursor down and '2' moves it up; for example, going from row 0 to item 2
        // takes two '8' presses. The loop gives up after 30 steps, and the assertion below then
        // reports the miss.
        for (int i = 0; i < 30 && Painter.getTextListIndex(MainCanvas.cursor) != item; i++) {
            Emu.key(Painter.getTextListIndex(MainCanvas.cursor) < item ? '8' : '2');
        }
        assertEquals(item, Painter.getTextListIndex(MainCanvas.cursor));
        Emu.key('5');
        // done when the work screen has run the command (a dialog, or the command consumed) or
        // another screen is up
        for (int i = 0; i < 100 && (Emu.current() == list || Emu.current() instanceof PaintCanvas3
                && !PaintCanvas3.dialogOpen && PaintCanvas3.pendingCommand != ""); i++) {
            Thread.sleep(20);
            Emu.paint();
        }
    }

    /** Chooses the command whose label is text number id, as the soft-key menu does. */
    static void choose(int id) throws Exception {
        // Unlike Emu.command, this matches by label text id and calls the screen's own
        // CommandListener directly, not through the display.
        Displayable d = Emu.current();
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (java.util.Vector<?>) m.invoke(d)) {
            Command c = (Command) o;
            if (c.getLabel() == Strings.get(id)) {
                Emu.onEventThread(() -> ((javax.microedition.lcdui.CommandListener) d).commandAction(c, d));
                Emu.paint();
                return;
            }
        }
        fail("no command #" + id + " on " + d);
    }

    /** File > Open... > BMP gives the path box; its HELP opens the browser. */
    static FileBrowser openBrowser() throws Exception {
        // Tab 0, item 2 opens the Open... submenu; the '5' below takes its first entry (BMP),
        // which brings up the path box.
        menu(0, 2);
        Emu.waitFor(MainCanvas.class, 2000);
        Emu.key('5');
        Emu.waitFor(TextEntryBox.class, 2000);
        Emu.command(Command.HELP);
        return Emu.waitFor(FileBrowser.class, 2000);
    }

    /** Moves the browser's cursor onto the named entry. */
    static void select(String name) {
        // The row index is looked up in the browser's names array, so the entry must already be
        // listed.
        int at = Arrays.asList(FileBrowser.listModel.names).indexOf(name);
        assertTrue(name + " listed", at >= 0);
        // Up to 40 steps of '8' or '2' toward that row; the assertion after the loop catches a
        // cursor that never got there.
        for (int i = 0; i < 40 && Painter.getImageListIndex(FileBrowser.listModel) != at; i++) {
            Emu.key(Painter.getImageListIndex(FileBrowser.listModel) < at ? '8' : '2');
        }
        assertEquals(at, Painter.getImageListIndex(FileBrowser.listModel));
    }

    /**
     * Waits for the path box and returns its current text.
     */
    static String box() throws Exception {
        return ((TextBox) Emu.waitFor(TextEntryBox.class, 2000)).getString();
    }

    static void baseDisk(String root) throws Exception {
        // Tab 4, item 7 opens the list of storage roots; the row for root is found in
        // MainCanvas2.storageRoots and chosen with '5'.
        menu(4, 7);
        Emu.waitFor(MainCanvas.class, 2000);
        int at = Arrays.asList(MainCanvas2.storageRoots).indexOf(root);
        for (int i = 0; i < 40 && Painter.getTextListIndex(MainCanvas.cursor) != at; i++) {
            Emu.key(Painter.getTextListIndex(MainCanvas.cursor) < at ? '8' : '2');
        }
        Emu.key('5');
        Emu.waitFor(PaintCanvas3.class, 2000);
        // The choice must end up in FileAccess.rootPath, which later file dialogs start from.
        assertEquals(root, FileAccess.rootPath);
    }

    @Test
    public void browserMakesAFolderRenamesAndDeletesAFileAndHandsThePathBack() throws Exception {
        // Set explicitly, because another test may have left the base disk on e/.
        baseDisk("c:");
        // Only a two-byte BM header and one more byte; the browser lists it by name, and the file
        // is never opened as a picture.
        Files.write(new File(Emu.disk, "old.bmp").toPath(), new byte[] {'B', 'M', 1});
        openBrowser();
        assertEquals("c:", FileBrowser.currentPath);

        choose(349);                       // new folder
        Emu.type("newdir");
        Emu.command(Command.OK);
        assertTrue(new File(Emu.disk, "newdir").isDirectory());
        Emu.waitFor(FileBrowser.class, 2000);

        select("old.bmp");
        choose(351);                       // rename, prefilled with the name
        assertEquals("old.bmp", ((TextBox) Emu.current()).getString());
        Emu.type("new.bmp");
        Emu.command(Command.OK);
        assertFalse(new File(Emu.disk, "old.bmp").exists());
        assertTrue(new File(Emu.disk, "new.bmp").exists());

        Emu.waitFor(FileBrowser.class, 2000);
        select("new.bmp");
        choose(350);                       // delete asks first
        Emu.command(Command.OK);
        assertFalse(new File(Emu.disk, "new.bmp").exists());

        Emu.waitFor(FileBrowser.class, 2000);
        select("newdir");
        Emu.key('5');                      // in
        // Entering a folder gives a path of the form root/name/ with a trailing slash, and going
        // out leaves root/.
        assertEquals("c:/newdir/", FileBrowser.currentPath);
        Emu.key('4');                      // out
        assertEquals("c:/", FileBrowser.currentPath);
        // After going out the cursor is still on newdir, so '5' enters it again before the folder
        // is taken.
        Emu.key('5');
        choose(348);                       // take this folder
        assertEquals("c:/newdir/", box());
        Emu.command(Command.CANCEL);
    }

    @Test
    public void browserNumberModesPreviewRootsAndRefusals() throws Exception {
        baseDisk("c:");
        Files.write(new File(Emu.disk, "2.gif").toPath(), new byte[] {'G', 'I', 'F'});
        Files.write(new File(Emu.disk, "33.bmp").toPath(), new byte[] {'B', 'M'});
        BufferedImage pic = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 10; y++) {
                pic.setRGB(x, y, x < 10 ? 0xff0000 : 0x0000ff);
            }
        }
        ImageIO.write(pic, "png", new File(Emu.disk, "pic.png"));
        // Resets the browser to the base disk so that it opens there whatever an earlier test
        // left.
        FileBrowser.currentPath = FileAccess.rootPath;
        openBrowser();

        Emu.keys('3', '8');                // GIF numbers: 1, then 2
        assertEquals(2, FileBrowser.gifFrame);
        Emu.key(Emu.FIRE);
        assertEquals("c:/2.gif", box());
        Emu.command(Command.HELP);
        Emu.keys('3', '7', '8', '8');      // BMP numbers from 32: 34 is missing, FIRE does nothing
        assertEquals(34, FileBrowser.bmpFrame);
        Emu.key(Emu.FIRE);
        assertTrue(Emu.current() instanceof FileBrowser);
        // '2' steps the number back from 34 to 33, a file that exists, so FIRE returns its path.
        Emu.keys('2', Emu.FIRE);
        assertEquals("c:/33.bmp", box());

        Emu.command(Command.HELP);
        Emu.key('7');
        select("pic.png");
        Emu.key('1');                      // preview, centred: (240-20)/2, (320-10)/2
        int[] px = Emu.paint();
        // The 20x10 picture starts at x 110 and y 155; row 157 lies inside it, x 112 falls in the
        // red left half (110 to 119) and x 127 in the blue right half (120 to 129).
        assertEquals(0xff0000, px[157 * Emu.W + 112] & 0xffffff);
        assertEquals(0x0000ff, px[157 * Emu.W + 127] & 0xffffff);
        // A second '1' leaves the preview, since the select below needs the list again.
        Emu.key('1');

        select("pic.png");
        choose(350);                       // delete, then cancel: the file stays
        Emu.command(Command.CANCEL);
        assertTrue(new File(Emu.disk, "pic.png").exists());
        choose(349);                       // a folder that exists: nothing changes
        Emu.type("pic.png");
        Emu.command(Command.OK);
        assertTrue(new File(Emu.disk, "pic.png").isFile());

        Emu.waitFor(FileBrowser.class, 2000);
        choose(352);                       // the roots
        assertEquals("", FileBrowser.currentPath);
        // Exactly the two roots that the start-up made: the c: folder and the e folder beside it.
        assertEquals(Arrays.asList("c:/", "e/"), Arrays.asList(FileBrowser.listModel.names));
        select("e/");
        Emu.key('5');
        assertEquals("e/", FileBrowser.currentPath);
        Emu.command(Command.CANCEL);       // leaves with an empty path
        assertEquals("", box());
        Emu.command(Command.CANCEL);
    }

    @Test
    public void baseDiskStartsLaterFileNamesOnTheChosenRoot() throws Exception {
        // The e root is the sibling of c: under the emulator's file-system folder.
        File e = new File(Emu.disk.getParentFile(), "e");
        Files.write(new File(e, "on-e.bmp").toPath(), new byte[] {'B', 'M'});
        baseDisk("e/");
        assertEquals("e/", FileBrowser.currentPath);
        openBrowser();
        assertEquals("e/", FileBrowser.currentPath);
        select("on-e.bmp");
        Emu.key('5');
        assertEquals("e/on-e.bmp", box());
        Emu.command(Command.CANCEL);
        // Puts the base disk back on c: for tests that run later in this JVM.
        baseDisk("c:");
    }

    /**
     * Exit rewrites the store and quits; the next start reads it back. Both sessions run in a JVM
     * of their own with a record store kept in files under one user.home.
     */
    @Test
    public void exitSavesTheSettingsAndTheNextStartReadsThemBack() throws Exception {
        // Both child sessions use this home, so the second one reads the record store that the
        // first one wrote.
        File home = Files.createTempDirectory("tallavex-rms").toFile();
        assertEquals("quit", session(home, "set"));
        assertEquals("language=1 grid=true ellipses=true tips=false root=e/ next=BitDepthCanvas",
                session(home, "check"));
    }

    static String session(File home, String mode) throws Exception {
        // Prefers the class path that the test runner passes to forked tests, so the child JVM can
        // load both the program and the emulator.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", cp, FilesTest.class.getName(), home.getPath(), mode)
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child can never block on a full output pipe;
        // the read ends when the child closes its output.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
        String last = "";
        // Only the last line starting with STATE counts, with its prefix cut off.
        for (String line : out.split("\n")) {
            if (line.startsWith("STATE ")) {
                last = line.substring(6).trim();
            }
        }
        // "quit" is returned only for a set session that exited with status 0 and printed no
        // STATE; a set session still running after its sleep exits with 3 and yields an empty
        // string.
        return p.exitValue() == 0 && mode.equals("set") && last.isEmpty() ? "quit" : last;
    }

    /** One session of the restart test: "set" changes settings and exits; "check" prints them. */
    public static void main(String[] args) throws Exception {
        // Repeats the set-up of Emu.start, but adds a file-backed record store and --quit, so the
        // settings persist in home and the MIDlet quitting ends this JVM.
        Emu.home = new File(args[0]);
        File fs = new File(Emu.home, ".microemulator/filesystem");
        Emu.disk = new File(fs, "c:");
        Emu.disk.mkdirs();
        new File(fs, "e").mkdirs();
        System.setProperty("user.home", Emu.home.getAbsolutePath());
        System.setProperty("com.sonyericsson.imei", "0");
        Map<String, String> p = new HashMap<>();
        p.put("fsRoot", fs.getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(p);
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--quiet", "--rms", "file", "--quit", "tallavex.TallaVex"});
        // Waits up to 200 times 50 ms (10 s) for the first screen, without failing if none
        // appears.
        for (int i = 0; i < 200 && Emu.da == null; i++) {
            Thread.sleep(50);
            if (MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                    && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null) {
                Emu.da = MIDletBridge.getMIDletAccess().getDisplayAccess();
            }
        }
        Emu.paint();
        Emu.key('5');                      // leaves the splash; the logo paint reads the store
        if (args[1].equals("check")) {
            String state = "language=" + Strings.language + " grid=" + PaintCanvas3.gridVisible + " ellipses="
                    + PaintCanvas3.ellipseSmooth + " tips=" + PaintCanvas3.autoSave + " root=" + FileAccess.rootPath;
            // Picks English on the logo; with tips off the tip screen is skipped, which is why the
            // expected next screen is BitDepthCanvas.
            Emu.key(Emu.LEFT_SOFT);
            Thread.sleep(1500);
            System.out.println("STATE " + state + " next=" + Emu.current().getClass().getSimpleName());
            System.exit(0);
        }
        // Russian at start (right soft), then the same path as Emu.workScreen(0)
        Emu.fromLogo(Emu.RIGHT_SOFT, 0);
        // Each of these items is toggled from its default and confirmed with the right soft key.
        for (int item : new int[] {14, 11, 12}) {   // Grid, Improve ellipses, Tip of the day
            menu(4, item);
            Emu.key(Emu.RIGHT_SOFT);
        }
        menu(4, 15);                       // To English
        baseDisk("e/");
        menu(0, 0);                        // Exit, confirmed
        Emu.key(Emu.RIGHT_SOFT);
        // Gives the program 5 s to quit; if it does, this JVM ends with status 0 before the exit
        // below.
        Thread.sleep(5000);
        System.exit(3);                    // not reached when the program quits
    }
}

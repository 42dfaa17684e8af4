/*
 * Runs the bitmap-font jobs end to end through the menus, with Emu driving keys and commands and
 * the results checked on disk and in the program's static font state. begin() starts each test
 * from AnimTest's fresh work screen and an empty Pictures/Fonts folder under c:. pick and choose
 * work the file browser, and settle waits for a job to return to the work screen. letter() writes
 * test glyph pictures, smallFont() gives a font byte for byte, and dark() turns an image into a
 * grid of # and . so that shapes and sizes compare as strings.
 */
package tallavex;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** The bitmap-font jobs: load, close, browse, pack, unpack, delete, tile, phone font, built-in fonts, window font. */
public class FontsTest {

    /**
     * The folder under the c: root that the font jobs read from and write to.
     */
    static File fonts() {
        return new File(Emu.disk, "Pictures/Fonts");
    }

    /** The work screen with a new 32x32 8-bit picture and no dialog open. */
    static void begin() throws Exception {
        AnimTest.begin();
        fonts().mkdirs();
        // Deletes only the files in the folder, so each test starts without fonts or letter
        // pictures.
        for (File f : fonts().listFiles()) {
            f.delete();
        }
    }

    static void run(String command) throws Exception {
        AnimTest.run(command);
    }

    /** In the file browser, moves down to the named entry and opens it with 5. */
    static void pick(String name) throws Exception {
        Emu.waitFor(FileBrowser.class, 3000);
        // Checks the row under the cursor before each '8' press, so an entry on the current row
        // opens at once; the test fails after 300 steps.
        for (int i = 0; i < 300; i++) {
            if (name.equals(FileBrowser.listModel.names[Painter.getImageListIndex(FileBrowser.listModel)])) {
                Emu.key('5');
                return;
            }
            Emu.key('8');
        }
        fail(name + " is not listed: " + Arrays.toString(FileBrowser.listModel.names));
    }

    /** Chooses the file browser's command that has the given label. */
    static void choose(String label) throws Exception {
        // Matches the label by equals and sends the command through the display, as Emu.command
        // does.
        Displayable d = Emu.waitFor(FileBrowser.class, 3000);
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (java.util.Vector<?>) m.invoke(d)) {
            Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                Emu.onEventThread(() -> Emu.da.commandAction(c, d));
                Emu.paint();
                return;
            }
        }
        fail("no command " + label);
    }

    /** Paints until the work screen shows a dialog, as the PaintCanvas4 jobs end there or on the work screen. */
    static void settle() throws Exception {
        // Waits at least 10 s (the minimum in waitFor), then paints once more so that a dialog
        // shown by the job is drawn.
        Emu.waitFor(PaintCanvas3.class, 5000);
        Emu.paint();
    }

    /** A letter picture: dark where (x + y * w) % step == 0, white elsewhere. */
    static BufferedImage letter(int w, int h, int step) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A pixel is dark when its row-major index is a multiple of step; for example
                // letter(3, 2, 2) has indices 0 to 5, dark at 0, 2 and 4, which gives #.# over .#.
                b.setRGB(x, y, (x + y * w) % step == 0 ? 0x000000 : 0xffffff);
            }
        }
        return b;
    }

    static String dark(BufferedImage b) {
        StringBuilder s = new StringBuilder(b.getWidth() + "x" + b.getHeight() + "\n");
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Compares the packed 24-bit value, so pure black gives # and pure white gives .;
                // the header line also puts the size into the comparison.
                s.append((b.getRGB(x, y) & 0xffffff) < 0x808080 ? '#' : '.');
            }
            s.append('\n');
        }
        return s.toString();
    }

    /** A two-glyph font written byte by byte: height 2, 'A' 3 wide (#.# / .#.), 'B' 2 wide (## / #.). */
    static byte[] smallFont() {
        return new byte[] {2, 0, 65, 0, 3, 0, 1, 0, 5, 0, 2, 0, 66, 0, 2, 0, 1, 0, 3, 0, 1, 0};
    }

    @Test
    public void loadFontByKeysMakesTheFontsFolderAndLoadsTheChosenFile() throws Exception {
        begin();
        // Removes the now empty folder, so the load job must make it again.
        fonts().delete();
        assertFalse(fonts().exists());
        Emu.key('0');
        Emu.waitFor(MainCanvas.class, 2000);
        // Moves one tab right and takes its first item, the key path whose result the next asserts
        // check.
        Emu.key('6');
        Emu.key('5');
        Emu.waitFor(FileBrowser.class, 2000);
        assertTrue("the Fonts folder is made", fonts().isDirectory());
        assertEquals("c:/Pictures/Fonts/", FileBrowser.currentPath);
        // Written after the browser has listed the folder; going out with '4' and back in re-reads
        // it.
        Files.write(new File(fonts(), "small.pcf").toPath(), smallFont());
        Emu.key('4');
        pick("Fonts");
        pick("small.pcf");
        settle();
        assertTrue(BitmapFont.loaded);
        assertEquals(2, BitmapFont.glyphHeight);
        assertEquals(2, FontState.glyphCount);
        assertTrue(PaintCanvas3.dialogOpen);
        assertEquals(InfoCanvas.MODE_THREE, InfoCanvas.selectedIndex);
        assertEquals(Strings.get(144), InfoCanvas.titleText);
        // 'A' is 3 wide and 'B' is 2 wide, so "AB" measures 5.
        assertEquals(5, BitmapFont.measureWidth("AB", false, false));
        Emu.key(Emu.RIGHT_SOFT);

        run("Закрыть шрифт");
        assertFalse(BitmapFont.loaded);
        assertEquals(0, FontState.glyphCount);

        // a folder taken instead of a font file cannot be read: the failure message, no font
        run("Открыть шрифт");
        // Takes the current folder itself as the font file, which cannot be read as a font.
        choose(Strings.get(348));
        settle();
        assertFalse(BitmapFont.loaded);
        assertEquals(InfoCanvas.MODE_TWO, InfoCanvas.selectedIndex);
        assertEquals(Strings.get(138), InfoCanvas.titleText);
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void packTwoLettersIntoAFontThenDeleteAndUnpackThem() throws Exception {
        begin();
        BufferedImage a = letter(5, 7, 3), b = letter(18, 7, 4);
        ImageIO.write(a, "bmp", new File(fonts(), "65.bmp"));
        ImageIO.write(b, "bmp", new File(fonts(), "66.bmp"));

        // leaving the browser without a choice packs nothing
        run("Сбор шрифта");
        Emu.waitFor(FileBrowser.class, 2000);
        // Cancelling the browser must neither open the file-name box nor write a font.
        Emu.command(Command.CANCEL);
        settle();
        assertFalse(Emu.current() instanceof SaveNameBox);
        assertFalse(new File(fonts(), "font.pcf").exists());

        run("Сбор шрифта");
        pick("65.bmp");
        Emu.waitFor(SaveNameBox.class, 2000);
        assertEquals("font.pcf", ((javax.microedition.lcdui.TextBox) Emu.current()).getString());
        Emu.command(Command.OK);
        settle();
        byte[] pcf = Files.readAllBytes(new File(fonts(), "font.pcf").toPath());
        // height 7, then 65: 5 wide, 1 word a row; 66: 18 wide, 2 words a row
        assertEquals(2 + 6 + 7 * 2 + 6 + 7 * 4, pcf.length);
        assertArrayEquals(new byte[] {7, 0, 65, 0, 5, 0, 1, 0}, Arrays.copyOf(pcf, 8));
        // The second glyph's entry starts at 2 + 6 + 7 * 2 = 22.
        assertArrayEquals(new byte[] {66, 0, 18, 0, 2, 0}, Arrays.copyOfRange(pcf, 22, 28));

        run("Удалить BMP-буквы");
        pick("font.pcf");
        settle();
        // The job deletes both letter pictures and keeps only the packed font.
        assertEquals(Arrays.asList("font.pcf"), Arrays.asList(fonts().list()));

        run("Разбор шрифта");
        // The job first shows an information dialog, which the right soft key closes before the
        // browser is used.
        assertEquals(Strings.get(601), InfoCanvas.titleText);
        Emu.key(Emu.RIGHT_SOFT);
        pick("font.pcf");
        settle();
        // Round trip: the unpacked pictures must match the packed originals in size and in every
        // dark pixel.
        assertEquals(dark(a), dark(ImageIO.read(new File(fonts(), "65.bmp"))));
        assertEquals(dark(b), dark(ImageIO.read(new File(fonts(), "66.bmp"))));
    }

    @Test
    public void tileLettersPutsThePictureOnEveryDarkPixel() throws Exception {
        begin();
        Emu.key('5'); // a dark dot at the picture's top-left corner
        BufferedImage a = letter(3, 2, 2);
        ImageIO.write(a, "bmp", new File(fonts(), "65.bmp"));
        run("Мозаика BMP-букв");
        pick("65.bmp");
        settle();
        byte[] bmp = Files.readAllBytes(new File(fonts(), "65.bmp").toPath());
        // Byte 28 of a BMP file holds the bits per pixel.
        assertEquals("1 bit a pixel", 1, bmp[28]);
        BufferedImage t = ImageIO.read(new File(fonts(), "65.bmp"));
        // The tiled picture is the letter's size times the picture's size: every letter pixel
        // becomes one copy of the picture.
        int w = PaintCanvas3.altWidth, h = PaintCanvas3.altHeight;
        assertEquals(3 * w, t.getWidth());
        assertEquals(2 * h, t.getHeight());
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 3; x++) {
                boolean letterDark = (a.getRGB(x, y) & 0xffffff) == 0;
                // The top-left pixel of each copy carries the picture's dark dot only where the
                // letter pixel is dark, and the pixel to its right stays white in every copy.
                assertEquals(letterDark, (t.getRGB(x * w, y * h) & 0xffffff) == 0);
                assertEquals(0xffffff, t.getRGB(x * w + 1, y * h) & 0xffffff);
            }
        }
        assertFalse(new File(fonts(), "65a.bmp").exists());
    }

    @Test
    public void browseTheLoadedFontAndPlaceALetterInThePicture() throws Exception {
        begin();
        // Closes any font first, so browsing shows the information dialog instead of the font
        // screen.
        run("Закрыть шрифт");
        run("Обзор шрифта");
        assertFalse(Emu.current() instanceof FontCanvas);
        assertEquals(Strings.get(64), InfoCanvas.titleText);
        Emu.key(Emu.RIGHT_SOFT);

        Files.write(new File(fonts(), "small.pcf").toPath(), smallFont());
        run("Открыть шрифт");
        pick("small.pcf");
        settle();
        Emu.key(Emu.RIGHT_SOFT);
        run("Обзор шрифта");
        Emu.waitFor(FontCanvas.class, 2000);
        // 34 presses of '6' step the character code from 32 to 66, the code of 'B'.
        for (int i = 32; i < 66; i++) {
            Emu.key('6');
        }
        assertEquals(66, FontCanvas.charCode);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(FontState.class, 2000);
        assertEquals("B", FontState.textContent);
        assertFalse("the letter is shown with the loaded font", FontState.printMode);
        // Taken as the background from the far corner of the 32x32 picture, away from where the
        // letter is placed.
        int bg = PaintCanvas3.readCachedPixel(31, 31);
        Emu.key(Emu.RIGHT_SOFT);
        settle();
        // B is ## over #. at the cursor, the picture's top-left corner
        String placed = "";
        // A 3x3 window: one row and one column beyond the 2x2 glyph, so stray dark pixels would
        // also show.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                placed += PaintCanvas3.readCachedPixel(x, y) != bg ? '#' : '.';
            }
        }
        assertEquals("##." + "#.." + "...", placed);
    }

    @Test
    public void unpackThePhoneFontIntoOneBitLetters() throws Exception {
        begin();
        run("Разбор МобШрифта");
        Emu.waitFor(FontState.class, 2000);
        // The phone-font job enters the style editor, which shows as printMode being true.
        assertTrue(FontState.printMode);
        Emu.key(Emu.RIGHT_SOFT);
        settle();
        assertEquals(Strings.get(595), InfoCanvas.titleText);
        Emu.key(Emu.RIGHT_SOFT);
        choose(Strings.get(348));
        // Taking the folder records it as the pending path that the job writes the letters to.
        assertEquals("c:/Pictures/Fonts/", FileBrowser.pendingPath);
        settle();
        assertFalse("the style editor is left", FontState.printMode);
        File a = new File(fonts(), "65.bmp");
        assertEquals(1, Files.readAllBytes(a.toPath())[28]);
        BufferedImage img = ImageIO.read(a);
        // Letter pictures are as tall as the system face, plain style, small size font of the
        // phone.
        assertEquals(javax.microedition.lcdui.Font.getFont(0, 0, 8).getHeight(), img.getHeight());
        assertTrue(dark(img).contains("#"));
        assertTrue(dark(img).contains("."));
    }

    @Test
    public void extractTheBuiltInFontsAndLoadOne() throws Exception {
        begin();
        run("Извлечь FP");
        assertEquals(InfoCanvas.MODE_ONE, InfoCanvas.selectedIndex);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.paint();
        // Each extracted .pcf file must be byte-identical to the bundled resource of the same name
        // ending in .png.
        for (String name : new String[] {"basis10", "dendy", "robofont1", "robofont2", "robofont3", "robofont4"}) {
            byte[] resource = getClass().getResourceAsStream("/tallavex/" + name + ".png").readAllBytes();
            assertArrayEquals(name, resource, Files.readAllBytes(new File(fonts(), name + ".pcf").toPath()));
        }
        run("Открыть шрифт");
        pick("robofont3.pcf");
        settle();
        assertTrue(BitmapFont.loaded);
        assertEquals(12, BitmapFont.glyphHeight);
        Emu.key(Emu.RIGHT_SOFT);
    }

    @Test
    public void windowFontOptionLaysTheWindowsOutWithRobofont3() throws Exception {
        begin();
        run("Шрифт окон");
        Emu.key(Emu.RIGHT_SOFT);
        assertTrue(MainCanvas2.useCustomFont);
        assertTrue(BitmapFont2.loaded);
        assertEquals(12, PaintCanvas3.windowFontHeight);
        // baseY is the window font height plus 5, so 17 with robofont3's 12.
        assertEquals(PaintCanvas3.windowFontHeight + 5, PaintCanvas3.baseY);
        run("Шрифт окон");
        Emu.key(Emu.RIGHT_SOFT);
        assertFalse(MainCanvas2.useCustomFont);
        assertFalse(BitmapFont2.loaded);
        // Switching the option off restores the height of the bold, small system font.
        assertEquals(javax.microedition.lcdui.Font.getFont(0, 1, 8).getHeight(), PaintCanvas3.windowFontHeight);
    }
}

package tallavex;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving pictures in the 8-bit session: each save goes from the work screen through
 * Main menu › File › Save... › format, the file-name box and its follow-up screens, and the
 * written file is read back with javax.imageio or checked byte by byte.
 */
public class SaveTest {
    static final int BLACK = 0xff000000, WHITE = 0xffffffff, BLUE = 0xff0000ff;
    // "Save as" list rows
    static final int BMP = 0, BMP_CB = 1, BMX = 2, BMP24 = 3, BMP24_CB = 4, GIF = 5, PNG = 6, WBMP = 7, ICO = 8;

    @BeforeClass
    public static void start() throws Exception {
        Emu.workScreen(0);
    }

    static void k(int... codes) {
        Emu.keys(codes);
    }

    static void until(String what, BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            assertTrue(what + ", but the screen is " + Emu.current(), System.currentTimeMillis() < end);
            Thread.sleep(20);
            Emu.paint();
        }
    }

    static void screen(Class<?> c) throws Exception {
        until(c.getSimpleName(), () -> c.isInstance(Emu.current()));
    }

    /** Moves the highlight of the shown MainCanvas list to the row, then presses the centre key. */
    static void pick(int row) throws Exception {
        for (int i = 0; i < 30 && Painter.getTextListIndex(MainCanvas.cursor) != row; i++) {
            k(Painter.getTextListIndex(MainCanvas.cursor) < row ? Emu.DOWN : Emu.UP);
        }
        assertEquals(row, Painter.getTextListIndex(MainCanvas.cursor));
        k(Emu.FIRE);
    }

    /** Key 0 opens the Main menu; 6 steps through its tabs. */
    static void menu(int tab, int row) throws Exception {
        k('0');
        screen(MainCanvas.class);
        for (int i = 0; i < 6 && MainCanvas.itemIndex != tab; i++) {
            k('6');
        }
        pick(row);
    }

    /** File › Create file, with optional keys for the size box, then the picture type (0 colour, 1 B/W, 2 BMX). */
    static void newPicture(int type, int... sizeKeys) throws Exception {
        menu(0, 1);
        screen(ResizeCanvas.class);
        k(sizeKeys);
        k(Emu.RIGHT_SOFT);
        if (PaintCanvas3.dualBuffer) {
            screen(OptionsCanvas.class);
            for (int i = 0; i < 3 && OptionsCanvas.selectedOption != type; i++) {
                k(Emu.DOWN);
            }
            k(Emu.FIRE);
        }
        screen(PaintCanvas3.class);
        assertEquals(type, PaintCanvas3.monoMode);
        assertEquals(0, PaintCanvas3.cursorX2 + PaintCanvas3.offsetX);
        assertEquals(0, PaintCanvas3.cursorY2 + PaintCanvas3.offsetY);
    }

    /** Left soft key: the colour picker, whose cursor starts at the drawing colour; 2/4/6 move it, 5 takes it. */
    static void colour(int cell) throws Exception {
        k(Emu.LEFT_SOFT);
        screen(ColorPickerCanvas.class);
        while (ColorPickerCanvas.cursorIndexA / 16 > cell / 16) {
            k('2');
        }
        while (ColorPickerCanvas.cursorIndexA != cell) {
            k(ColorPickerCanvas.cursorIndexA > cell ? '4' : '6');
        }
        k('5');
        screen(PaintCanvas3.class);
        if (PaintCanvas3.dualBuffer) {
            assertEquals(cell, PaintCanvas3.brushColor);
        }
    }

    /** Pencil: black at (0,0); on a colour picture blue (palette cell 3) at (1,0), on a mono one black at (2,0). */
    static void draw() throws Exception {
        if (PaintCanvas3.monoMode == 0) {
            colour(0);
            k('5', '6');
            colour(3);
        } else {
            assertEquals(0, PaintCanvas3.brushColor);
            k('5', '6', '6');
        }
        k('5');
    }

    /** Main menu › File › Save... › the format, then the path typed into the file-name box and OK. */
    static void saveAs(int format, String path) throws Exception {
        menu(0, 3);
        screen(MainCanvas.class);
        assertEquals(6, MainCanvas.screenMode);
        pick(format);
        screen(TextBox.class);
        Emu.type(path);
        Emu.command(Command.OK);
    }

    static File file(String name) {
        return new File(Emu.disk, name);
    }

    /** Waits until the save has written the file and the work screen is back. */
    static byte[] written(String name) throws Exception {
        until(name + " written", () -> file(name).exists() && Emu.current() instanceof PaintCanvas3);
        return Files.readAllBytes(file(name).toPath());
    }

    static BufferedImage image(String name) throws Exception {
        written(name);
        BufferedImage im = ImageIO.read(file(name));
        assertNotNull(name, im);
        return im;
    }

    /** The message the work screen shows; the centre key closes it. */
    static void refused(int title, String name) throws Exception {
        until("message " + title, () -> PaintCanvas3.dialogOpen && Emu.current() instanceof PaintCanvas3);
        assertSame(Strings.get(title), InfoCanvas.titleText);
        assertFalse(name, file(name).exists());
        k(Emu.FIRE);
        assertFalse(PaintCanvas3.dialogOpen);
    }

    static int le(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | b[at + i] & 255;
        }
        return v;
    }

    static void assertPixels(BufferedImage im, int... rgb) {
        for (int x = 0; x < rgb.length; x++) {
            assertEquals("pixel " + x, Integer.toHexString(rgb[x]), Integer.toHexString(im.getRGB(x, 0)));
        }
        assertEquals(Integer.toHexString(rgb[rgb.length - 1]), Integer.toHexString(im.getRGB(31, 31)));
    }

    @Test
    public void bmpFromAColourPictureIsAn8BitPaletteFile() throws Exception {
        newPicture(0);
        draw();
        saveAs(BMP, "c:/colour.bmp");
        BufferedImage im = image("colour.bmp");
        assertEquals(8, im.getColorModel().getPixelSize());
        assertEquals(32, im.getWidth());
        assertEquals(32, im.getHeight());
        assertPixels(im, BLACK, BLUE, WHITE);
    }

    @Test
    public void monoTypesSaveA1BitBmpAndBmx() throws Exception {
        newPicture(1);
        draw();
        saveAs(BMP, "c:/bw.bmp");
        BufferedImage im = image("bw.bmp");
        assertEquals(1, im.getColorModel().getPixelSize());
        assertPixels(im, BLACK, WHITE, BLACK, WHITE);

        newPicture(2);
        draw();
        saveAs(BMX, "c:/logo.bmx");
        byte[] b = written("logo.bmx");
        assertEquals("BM", new String(b, 0, 2));
        assertEquals(62 + 32 * 4, b.length);
        assertEquals(b.length, le(b, 2, 4));
        assertEquals(62, le(b, 10, 4));
        assertEquals(32, le(b, 18, 4));
        assertEquals(32, le(b, 22, 4));
        assertEquals(1, le(b, 28, 2));
        assertEquals(0xffffff, le(b, 58, 3));
        // rows bottom up: the top row is the last; 0 bits are black
        assertEquals(0x5f, b[62 + 31 * 4] & 255);
        assertEquals(0xff, b[62 + 31 * 4 + 1] & 255);
        assertEquals(0xff, b[62] & 255);
    }

    @Test
    public void pictureAndBufferAlsoWritesTheBufferAsCB() throws Exception {
        newPicture(0);
        draw();
        // no buffer yet: refused with its message
        saveAs(BMP_CB, "c:/pair.bmp");
        refused(661, "pair.bmp");
        // Selection grid (#) › Copy puts the picture into the buffer; the grid comes back
        k('#');
        screen(PaintCanvas2.class);
        for (int i = 0; i < 15 && PaintCanvas2.selected != 3; i++) {
            k(Emu.RIGHT);
        }
        k(Emu.FIRE);
        screen(PaintCanvas2.class);
        k(Emu.LEFT_SOFT);
        screen(PaintCanvas3.class);
        assertTrue(PaintCanvas3.hasFile);
        // the picture changes after the copy: blue also at (2,0)
        k('6', '5');
        saveAs(BMP_CB, "c:/pair.bmp");
        written("pairCB.bmp");
        assertPixels(image("pair.bmp"), BLACK, BLUE, BLUE, WHITE);
        assertPixels(image("pairCB.bmp"), BLACK, BLUE, WHITE);

        saveAs(BMP24_CB, "c:/pair24.bmp");
        written("pair24CB.bmp");
        BufferedImage im = image("pair24.bmp");
        assertEquals(24, im.getColorModel().getPixelSize());
        assertPixels(im, BLACK, BLUE, BLUE, WHITE);
        assertPixels(image("pair24CB.bmp"), BLACK, BLUE, WHITE);
    }

    @Test
    public void bmp24FromThe8BitSession() throws Exception {
        newPicture(0);
        draw();
        saveAs(BMP24, "c:/true.bmp");
        BufferedImage im = image("true.bmp");
        assertEquals(24, im.getColorModel().getPixelSize());
        assertPixels(im, BLACK, BLUE, WHITE);
    }

    @Test
    public void gifWithATransparentColourAndAPackedPalette() throws Exception {
        newPicture(0);
        draw();
        // the picker starts at the work cursor (1,0), the blue pixel; 5 picks it, the right soft key confirms
        saveAs(GIF, "c:/full.gif");
        screen(PaintCanvas5.class);
        k('5', Emu.RIGHT_SOFT);
        screen(OptionsCanvas2.class);
        assertEquals(3, OptionsCanvas2.canvasLimit);
        assertTrue("the upper row keeps 8 bits", OptionsCanvas2.toggleValue);
        k(Emu.FIRE);
        byte[] b = written("full.gif");
        assertEquals("GIF89a", new String(b, 0, 6));
        BufferedImage im = ImageIO.read(file("full.gif"));
        IndexColorModel cm = (IndexColorModel) im.getColorModel();
        assertEquals(256, cm.getMapSize());
        assertEquals(3, cm.getTransparentPixel());
        assertPixels(im, BLACK, 0x000000ff, WHITE);

        saveAs(GIF, "c:/packed.gif");
        screen(PaintCanvas5.class);
        k('5', Emu.RIGHT_SOFT);
        screen(OptionsCanvas2.class);
        k(Emu.DOWN, Emu.FIRE);
        written("packed.gif");
        im = ImageIO.read(file("packed.gif"));
        cm = (IndexColorModel) im.getColorModel();
        assertEquals("3 colours pack into 2 bits", 4, cm.getMapSize());
        // the transparent entry follows the blue one to its packed place
        assertEquals(im.getRaster().getSample(1, 0, 0), cm.getTransparentPixel());
        assertPixels(im, BLACK, 0x000000ff, WHITE);
    }

    @Test
    public void pngWithAKeyColour() throws Exception {
        newPicture(0);
        draw();
        // a file that can't be made is told, not passed over as saved, and the next save works
        saveAs(PNG, "c:/nofolder/key.png");
        screen(MainCanvas.class);
        pick(0);
        refused(394, "nofolder/key.png");
        saveAs(PNG, "c:/key.png");
        screen(MainCanvas.class);
        assertEquals(9, MainCanvas.screenMode);
        pick(1);
        // the picker starts at (1,0); 6 moves it to the white (2,0)
        screen(PaintCanvas5.class);
        k('6', '5', Emu.RIGHT_SOFT);
        BufferedImage im = image("key.png");
        assertTrue(im.getColorModel().hasAlpha());
        assertPixels(im, BLACK, BLUE, 0x00ffffff);
    }

    @Test
    public void wbmpFromAMonoPicture() throws Exception {
        newPicture(1);
        draw();
        saveAs(WBMP, "c:/bw.wbmp");
        byte[] b = written("bw.wbmp");
        assertEquals(4 + 32 * 4, b.length);
        assertArrayEquals(new byte[] {0, 0, 32, 32}, java.util.Arrays.copyOf(b, 4));
        // rows top down, 1 = white
        assertEquals(0x5f, b[4] & 255);
        assertEquals(0xff, b[5] & 255);
        assertEquals(0xff, b[b.length - 1] & 255);
    }

    @Test
    public void icoFromA16x16PictureWithATransparentColour() throws Exception {
        // width 0,1,6 (the box restarts when full), down to the height, 0,1,6
        newPicture(0, '0', '1', '6', Emu.DOWN, '0', '1', '6');
        assertEquals(16, PaintCanvas3.imageWidth);
        assertEquals(16, PaintCanvas3.imageHeight);
        draw();
        saveAs(ICO, "c:/icon.ico");
        screen(PaintCanvas5.class);
        k('6', '5', Emu.RIGHT_SOFT); // white is transparent
        byte[] b = written("icon.ico");
        assertEquals(22 + 40 + 1024 + 256 + 64, b.length);
        assertEquals(1, le(b, 2, 2));
        assertEquals(1, le(b, 4, 2));
        assertEquals(16, b[6]);
        assertEquals(16, b[7]);
        assertEquals(8, le(b, 12, 2));
        assertEquals(b.length - 22, le(b, 14, 4));
        assertEquals(22, le(b, 18, 4));
        assertEquals(40, le(b, 22, 4));
        assertEquals(32, le(b, 30, 4));
        assertEquals(8, le(b, 36, 2));
        // palette entry 3 is blue (B, G, R, 0)
        assertEquals(0xff, b[62 + 3 * 4] & 255);
        assertEquals(0, b[62 + 3 * 4 + 2]);
        int pixels = 62 + 1024, mask = pixels + 256;
        // rows bottom up: image row 0 is the last; transparent pixels hold 0 and a mask bit
        assertArrayEquals(new byte[] {0, 3, 0, 0}, java.util.Arrays.copyOfRange(b, pixels + 15 * 16, pixels + 15 * 16 + 4));
        assertEquals(0x3f, b[mask + 15 * 4] & 255);
        assertEquals(0xff, b[mask + 15 * 4 + 1] & 255);
        assertEquals(0xff, b[mask] & 255);
    }

    @Test
    public void export16x64FromA32x32MonoPicture() throws Exception {
        newPicture(1);
        draw();
        for (int i = 0; i < 16; i++) {
            k('6'); // to (18,0), in the right half
        }
        k('5');
        // on a 32x32 mono picture the left key opens the 16x64 menu; its first row is Export
        k(Emu.LEFT);
        screen(MainCanvas.class);
        assertEquals(3, MainCanvas.screenMode);
        pick(0);
        screen(TextBox.class);
        Emu.type("c:/logo.bmp");
        Emu.command(Command.OK);
        byte[] b = written("logo.bmp");
        assertEquals(318, b.length);
        assertEquals("BM", new String(b, 0, 2));
        assertEquals(16, le(b, 18, 4));
        assertEquals(64, le(b, 22, 4));
        assertEquals(1, le(b, 28, 2));
        // the left half is rows 0-31, the right half rows 32-63; rows bottom up, 4 bytes each
        int top = 62 + 63 * 4, right = 62 + 31 * 4;
        assertEquals(0x5f, b[top] & 255);
        assertEquals(0xff, b[top + 1] & 255);
        assertEquals(0xdf, b[right] & 255);
        assertEquals(0xff, b[62] & 255);
        // an all-white 16x64 file opened after the export leaves a new picture white
        int[] white = new int[16 * 64];
        java.util.Arrays.fill(white, 1);
        OpenTest.write("white.bmp", OpenTest.bmp(1, 16, 64, new int[] {0, 0xFFFFFF}, white));
        newPicture(0);
        OpenTest.openAs(3, "c:/white.bmp");
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                assertEquals(x + "," + y, 0xFFFFFF, OpenTest.pixel(x, y));
            }
        }
    }

    @Test
    public void pathWithoutSlashIsRefusedAndNothingIsWritten() throws Exception {
        newPicture(0);
        draw();
        int files = Emu.disk.list().length;
        saveAs(BMP, "nofolder.bmp");
        refused(612, "nofolder.bmp");
        assertEquals(files, Emu.disk.list().length);
        assertEquals(3, PaintCanvas3.cellData[1][0]);
    }

    @Test
    public void formatsThePictureCannotTakeAreRefused() throws Exception {
        newPicture(0);
        draw();
        // WBMP needs a mono picture, ICO a 16x16 one: both refused before any file-name box
        menu(0, 3);
        pick(WBMP);
        until("message 156", () -> PaintCanvas3.dialogOpen);
        assertSame(Strings.get(156), InfoCanvas.titleText);
        k(Emu.FIRE);
        menu(0, 3);
        pick(ICO);
        until("message 165", () -> PaintCanvas3.dialogOpen);
        assertSame(Strings.get(165), InfoCanvas.titleText);
        k(Emu.FIRE);
        assertTrue(Emu.current() instanceof PaintCanvas3);
        assertEquals(3, PaintCanvas3.cellData[1][0]);
    }
}

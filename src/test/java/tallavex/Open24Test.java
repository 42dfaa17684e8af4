/*
 * Runs the picture-opening checks in a session started in 24-bit colour mode, using OpenTest's
 * helpers for writing images, opening them and reading pixels back. The class setup drives the
 * emulator from start-up through the tip screen and the colour-depth choice to the menu. It then
 * makes a new picture and asserts the session is not dual-buffered. Each test writes image bytes
 * to the emulated disk, opens them through the menus and compares pixels. They match exactly, or
 * within a tolerance for JPEG.
 */
package tallavex;

import static org.junit.Assert.*;
import static tallavex.OpenTest.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Opening pictures in the 24-bit session, where only the "???" opens work. */
public class Open24Test {

    @BeforeClass
    public static void start() throws Exception {
        // Emu.workScreen's path; the colour-mode list moves with LEFT/RIGHT, so RIGHT picks 24-bit
        Emu.start();
        Emu.keys(53, Emu.LEFT_SOFT);
        Emu.waitFor(TipScreen.class, 10000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(BitDepthCanvas.class, 2000);
        press(Emu.RIGHT, Emu.FIRE);
        Emu.waitFor(OptionsCanvas2.class, 2000);
        press(Emu.FIRE);
        screen(MenuCanvas.class);
        newPicture();
        assertFalse(PaintCanvas3.dualBuffer);
    }

    @Test
    public void anyImageOpensExactColoursWhileTheBmpFormatsStayOff() throws Exception {
        newPicture();
        write("rgb.png", png(3, 1, 0x123456, RED, 0xFEDCBA));
        write("rgb.bmp", bmp(24, 1, 1, null, new int[] {RED}));
        // BMP is greyed out here: FIRE on it leaves the list open
        chooseFormat(0);
        screen(MainCanvas.class);
        moveTo(6);
        press(Emu.FIRE);
        typePath("c:/rgb.png");
        assertPicture(3, 1, 0x123456, RED, 0xFEDCBA);
    }

    @Test
    public void jpegIntoTheBufferAndPngWithAlpha() throws Exception {
        newPicture();
        BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 8, 8);
        g.setColor(Color.BLUE);
        g.fillRect(8, 0, 8, 8);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, "jpg", jpg));
        write("photo.jpg", jpg.toByteArray());
        openAs(8, "c:/photo.jpg");
        assertEquals(32, PaintCanvas3.imageWidth);
        assertEquals(16, PaintCanvas3.altCols);
        // The JPEG's left half, columns 0 to 7, is red and its right half, 8 to 15, is blue, so
        // cells (3,4) and (12,4) sit inside each half, away from the blur at the colour edge.
        assertNear(RED, PaintCanvas3.readCellPixel(3, 4));
        assertNear(BLUE, PaintCanvas3.readCellPixel(12, 4));
        write("glass.png", pngAlpha(2, 1, 0xFF00FF00, 0x000000FF));
        openAs(7, "c:/glass.png");
        // The first PNG pixel is opaque green and the second fully transparent. The picture takes
        // the colour, and the buffer holds the alpha as grey: opaque gives white, transparent
        // gives black.
        assertEquals(GREEN, pixel(0, 0));
        assertBuffer(2, 1, WHITE, BLACK);
    }

    /**
     * Compares blue (shift 0), green (8) and red (16) separately, each within 24 levels, and never
     * the alpha byte. For example, expected 0xFF0000 against 0xF0100A passes, because the
     * differences are 15, 16 and 10.
     */
    static void assertNear(int rgb, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), rgb >> shift & 255, actual >> shift & 255, 24);
        }
    }
}

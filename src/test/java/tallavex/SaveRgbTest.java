/*
 * Repeats SaveTest's save checks in the 24-bit session that workScreen(1) starts. There, a new
 * picture gets no type list, and the colour picker's palette-cell check is skipped. Each test
 * makes a 32x32 picture, draws black at (0,0) and blue at (1,0), saves through the menus and reads
 * the file back.
 */
package tallavex;

import static org.junit.Assert.*;
import static tallavex.SaveTest.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saving pictures in the 24-bit session; the helpers are SaveTest's. */
public class SaveRgbTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.workScreen(1);
        assertFalse(PaintCanvas3.dualBuffer);
    }

    @Test
    public void bmp24From24BitSession() throws Exception {
        newPicture(0);
        draw();
        saveAs(BMP24, "c:/rgb.bmp");
        BufferedImage im = image("rgb.bmp");
        assertEquals(24, im.getColorModel().getPixelSize());
        assertPixels(im, BLACK, BLUE, WHITE);
    }

    @Test
    public void pngWithoutAlphaAndWithAKeyColour() throws Exception {
        newPicture(0);
        draw();
        saveAs(PNG, "c:/plain.png");
        screen(MainCanvas.class);
        // After PNG, a list asks how to write alpha: row 0 writes none, row 1 a key colour picked
        // on the picture, row 2 the buffer's grey.
        pick(0);
        BufferedImage im = image("plain.png");
        assertFalse(im.getColorModel().hasAlpha());
        assertPixels(im, BLACK, BLUE, WHITE);

        saveAs(PNG, "c:/key.png");
        screen(MainCanvas.class);
        pick(1);
        screen(PaintCanvas5.class);
        k('6', '5', Emu.RIGHT_SOFT); // the white (2,0)
        im = image("key.png");
        assertTrue(im.getColorModel().hasAlpha());
        assertPixels(im, BLACK, BLUE, 0x00ffffff);
    }

    @Test
    public void pngAlphaFromTheBuffer() throws Exception {
        newPicture(0);
        draw();
        // no buffer yet
        saveAs(PNG, "c:/alpha.png");
        screen(MainCanvas.class);
        pick(2);
        // With no buffer, message 643 is shown and no file is created.
        refused(643, "alpha.png");
        // Selection grid (#) › Copy: the buffer is the picture as it is now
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
        k('6', '5'); // blue at (2,0) in the picture only
        saveAs(PNG, "c:/alpha.png");
        screen(MainCanvas.class);
        pick(2);
        // alpha is the grey of the buffer pixel: black 0, blue 85, white 255
        assertPixels(image("alpha.png"), 0, 0x550000ff, BLUE, WHITE);

        // a picture of another size than the buffer
        newPicture(0, '0', '1', '6', Emu.DOWN, '0', '1', '6');
        assertEquals(32, PaintCanvas3.altCols);
        saveAs(PNG, "c:/other.png");
        screen(MainCanvas.class);
        pick(2);
        refused(649, "other.png");
    }
}

/*
 * Exercises touch input: a tap on the splash switches to the compact layout with an on-screen
 * keypad, then taps and drags on the picture grid paint cells, and taps on keypad cells act as
 * keys. The helpers turn view-relative cell positions and keypad columns and rows into screen
 * points from PaintCanvas3's origin and zoom and Painter's cell sizes. Every step relies on the
 * cursor, brush and page left by the step before it, so they run as one test.
 */
package tallavex;

import static org.junit.Assert.*;

import org.junit.Test;

/** Touch: a tap on the splash turns on the on-screen keypad; taps on the grid and on the keypad. */
public class ColoursTouchTest {

    static void tap(int x, int y) {
        Emu.da.pointerPressed(x, y);
        Emu.da.pointerReleased(x, y);
        Emu.paint();
        Emu.paint();
    }

    /** Taps the centre of the keypad cell in the given column and row. */
    static void tapKey(int col, int row) {
        // The keypad lies below Painter.screenHeight, so for column 1 and row 3 the tap lands at x
        // = 1.5 × baseWidth and y = screenHeight + 3.5 × baseHeight.
        tap(col * Painter.baseWidth + Painter.baseWidth / 2, Painter.screenHeight + row * Painter.baseHeight + Painter.baseHeight / 2);
    }

    static int cellX(int cx) {
        // The result is the centre of a view cell, not of a picture cell: with gridOriginX 4 and
        // zoom 4, column 3 gives 4 + 12 + 2 = 18.
        return PaintCanvas3.gridOriginX + cx * PaintCanvas3.zoom + PaintCanvas3.zoom / 2;
    }

    static int cellY(int cy) {
        return PaintCanvas3.baseY + cy * PaintCanvas3.zoom + PaintCanvas3.zoom / 2;
    }

    static int pixel(int cx, int cy) {
        // The offsets are added because cellX and cellY work in view cells, while the cache is
        // indexed by picture cells.
        return PaintCanvas3.readCachedPixel(cx + PaintCanvas3.offsetX, cy + PaintCanvas3.offsetY);
    }

    @Test
    public void aSplashTapTurnsOnTheKeypadAndTapsAndDragsPaint() throws Exception {
        Emu.start();
        tap(Emu.W / 2, Emu.H / 2);
        assertTrue(MainCanvas2.compactLayout);
        // the rest of the start path as Emu.workScreen(0) takes it after the splash
        Emu.fromLogo(Emu.LEFT_SOFT, 0);
        assertTrue(Painter.keypadVisible);
        assertEquals(Emu.H / 2 - 1, PaintCanvas3.canvasHeight);

        int brush = PaintCanvas3.brushColor;
        // The cell must start in another colour, or the check after the tap could not tell whether
        // the tap painted it.
        assertNotEquals(brush, pixel(3, 4));
        tap(cellX(3), cellY(4));
        assertEquals(3, PaintCanvas3.cursorX2);
        assertEquals(4, PaintCanvas3.cursorY2);
        assertEquals(brush, pixel(3, 4));

        // The press lands on column 5 and the drag passes 6 and 7. Only 6 and 7 are checked as
        // painted, and column 8, past the release, as untouched.
        Emu.da.pointerPressed(cellX(5), cellY(6));
        Emu.da.pointerDragged(cellX(6), cellY(6));
        Emu.da.pointerDragged(cellX(7), cellY(6));
        Emu.da.pointerReleased(cellX(7), cellY(6));
        Emu.paint();
        assertEquals(brush, pixel(6, 6));
        assertEquals(brush, pixel(7, 6));
        assertNotEquals(brush, pixel(8, 6));

        // keypad, second page (shown first): the eyedropper cell picks the pixel under the cursor
        assertTrue(Painter.secondPage);
        // '6' moves the cursor onto (8, 6), which the drag left unpainted, so the eyedropper has
        // to bring the brush back to that colour. The later '4' returns the cursor to column 7.
        Emu.key('6');
        int white = pixel(8, 6);
        tapKey(1, 3);
        assertEquals(white, PaintCanvas3.brushColor);
        // the page switch, then '4' on the digit page moves the cursor left
        tapKey(3, 2);
        assertFalse(Painter.secondPage);
        tapKey(0, 2);
        assertEquals(7, PaintCanvas3.cursorX2);
        // the left soft cell opens the colour picker
        tapKey(0, 0);
        Emu.waitFor(ColorPickerCanvas.class, 2000);
    }
}

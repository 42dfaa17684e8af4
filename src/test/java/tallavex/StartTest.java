/*
 * Checks the start path: workScreen(0) must reach a 32x32 work screen, '6' moves the cursor one
 * pixel right, and '5' paints exactly that pixel in brushColor. Then the cursor moves away and one
 * painted frame is checked at the pixel's screen position.
 */
package tallavex;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startPathReachesTheWorkScreenWhereThePencilPaintsAPixel() throws Exception {
        Emu.workScreen(0);
        assertEquals(32, PaintCanvas3.imageWidth);
        assertEquals(32, PaintCanvas3.imageHeight);
        int x = PaintCanvas3.cursorX2;
        Emu.key('6');
        assertEquals(x + 1, PaintCanvas3.cursorX2);
        int px = PaintCanvas3.cursorX2 + PaintCanvas3.offsetX, py = PaintCanvas3.cursorY2 + PaintCanvas3.offsetY;
        assertNotEquals(PaintCanvas3.brushColor, PaintCanvas3.readCachedPixel(px, py));
        Emu.key('5');
        assertEquals(PaintCanvas3.brushColor, PaintCanvas3.readCachedPixel(px, py));
        assertNotEquals(PaintCanvas3.brushColor, PaintCanvas3.readCachedPixel(px + 1, py));
        Emu.keys('8', '8', '8', '8', '8', '8', '6', '6', '6');
        int[] screen = Emu.paint();
        int sx = PaintCanvas3.gridOriginX + (px - PaintCanvas3.offsetX) * PaintCanvas3.zoom;
        // The screen position is gridOriginX/baseY plus the pixel's distance from the view offset
        // times zoom; one zoom step right shows (px + 1, py), which stayed unpainted.
        int sy = PaintCanvas3.baseY + (py - PaintCanvas3.offsetY) * PaintCanvas3.zoom;
        assertEquals(0x000000, screen[sy * Emu.W + sx] & 0xFFFFFF);
        assertEquals(0xFFFFFF, screen[sy * Emu.W + sx + PaintCanvas3.zoom] & 0xFFFFFF);
    }
}

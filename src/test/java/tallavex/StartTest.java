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
    }
}

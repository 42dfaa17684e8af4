package tallavex;

import static org.junit.Assert.*;

import org.junit.Test;

/** Drawing in the 24-bit session: the transparency of the pencil and the shapes. */
public class DrawingRgbTest {

    static int px(int x, int y) {
        return PaintCanvas3.readCachedPixel(x, y) & 0xFFFFFF;
    }

    /** Commands › Transparency: a digit sets tens of percent, then the given key leaves. */
    static void transparency(int digit, int leaveKey) throws Exception {
        DrawingTest.command("Прозрачность");
        Emu.waitFor(SliderCanvas.class, 2000);
        Emu.key(digit);
        Emu.key(leaveKey);
        Emu.waitFor(PaintCanvas3.class, 2000);
    }

    @Test
    public void pencilAndShapesBlendWithTheTransparency() throws Exception {
        Emu.workScreen(1);
        assertFalse(PaintCanvas3.dualBuffer);
        assertEquals(0xFFFFFF, px(3, 3));
        transparency('5', Emu.FIRE);
        assertEquals(50, PaintCanvas3.drawMode);
        DrawingTest.tool(0);
        DrawingTest.at(3, 3);
        Emu.key('5');
        assertEquals(0x7F7F7F, px(3, 3));
        Emu.key('5');
        assertEquals(0x3F3F3F, px(3, 3));
        assertEquals(0xFFFFFF, px(4, 3));
        DrawingTest.shape(5, 2, 6, 12, 6);
        assertEquals(0x7F7F7F, px(2, 6));
        assertEquals(0x7F7F7F, px(12, 6));
        assertEquals(0xFFFFFF, px(7, 7));
        // the left soft key leaves the slider without applying it
        transparency('9', Emu.LEFT_SOFT);
        assertEquals(50, PaintCanvas3.drawMode);
        transparency('0', Emu.RIGHT_SOFT);
        assertEquals(0, PaintCanvas3.drawMode);
        DrawingTest.tool(0);
        DrawingTest.at(5, 3);
        Emu.key('5');
        assertEquals(0, px(5, 3));
    }
}

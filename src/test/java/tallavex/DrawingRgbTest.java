/*
 * Runs in the 24-bit session started by Emu.workScreen(1), which is asserted to have no dual
 * buffer. Tests run in name order, so the rgb editor test sees the brush, swap state and picture
 * left by the transparency test. transparency() goes Commands list → slider → work screen, and the
 * leave key decides whether the slider value becomes PaintCanvas3.drawMode. px compares only the
 * low 24 bits, so the top byte of a cached pixel never affects an assertion.
 */
package tallavex;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Drawing in the 24-bit session: the transparency of the pencil and the shapes, the colour editor. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawingRgbTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.workScreen(1);
        assertFalse(PaintCanvas3.dualBuffer);
    }

    static int px(int x, int y) {
        return PaintCanvas3.readCachedPixel(x, y) & 0xFFFFFF;
    }

    /** Commands › Transparency: a digit sets tens of percent, then the given key leaves. */
    static void transparency(int digit, int leaveKey) throws Exception {
        // DrawingTest.command finds the item by reference equality. That works because string
        // literals are interned, so this literal is the same object as the program's label.
        DrawingTest.command("Прозрачность");
        Emu.waitFor(SliderCanvas.class, 2000);
        Emu.key(digit);
        Emu.key(leaveKey);
        Emu.waitFor(PaintCanvas3.class, 2000);
    }

    @Test
    public void pencilAndShapesBlendWithTheTransparency() throws Exception {
        assertEquals(0xFFFFFF, px(3, 3));
        // The digit sets tens of percent, so '5' gives drawMode 50, which FIRE applies.
        transparency('5', Emu.FIRE);
        assertEquals(50, PaintCanvas3.drawMode);
        DrawingTest.tool(0);
        DrawingTest.at(3, 3);
        Emu.key('5');
        // A black pencil at 50% over white 0xFF gives 127 (0x7F) in each channel. A second press
        // on the same cell gives 63 (0x3F), so each press blends with what is already in the cell.
        assertEquals(0x7F7F7F, px(3, 3));
        Emu.key('5');
        assertEquals(0x3F3F3F, px(3, 3));
        assertEquals(0xFFFFFF, px(4, 3));
        // One line at 50% from (2, 6) to (12, 6) leaves both ends at 0x7F7F7F, so no cell of the
        // line is blended twice. (7, 7), off the line, stays white.
        DrawingTest.shape(5, 2, 6, 12, 6);
        assertEquals(0x7F7F7F, px(2, 6));
        assertEquals(0x7F7F7F, px(12, 6));
        assertEquals(0xFFFFFF, px(7, 7));
        // the left soft key leaves the slider without applying it
        transparency('9', Emu.LEFT_SOFT);
        assertEquals(50, PaintCanvas3.drawMode);
        // The right soft key applies '0', so drawMode returns to 0 and the pencil paints full
        // black again.
        transparency('0', Emu.RIGHT_SOFT);
        assertEquals(0, PaintCanvas3.drawMode);
        DrawingTest.tool(0);
        DrawingTest.at(5, 3);
        Emu.key('5');
        assertEquals(0, px(5, 3));
        // FIRE held in the Commands list: the press opens the slider, the repeat applies it, the
        // release comes on the work screen; opened again, the slider stays open
        Emu.key(Emu.RIGHT);
        Emu.waitFor(MainCanvas.class, 2000);
        // The label is compared with != on references, which relies on interning, and this loop
        // has no bound, unlike DrawingTest.command.
        while (MainCanvas.toolItemLabels[Painter.getTextListIndex(MainCanvas.cursor)] != "Прозрачность") {
            Emu.key('8');
        }
        // The press, repeat and release are sent by hand to reproduce a held FIRE. The waits
        // between them check that the repeat has already left the slider before the release comes.
        Emu.da.keyPressed(Emu.FIRE);
        Emu.waitFor(SliderCanvas.class, 2000);
        Emu.da.keyRepeated(Emu.FIRE);
        Emu.waitFor(PaintCanvas3.class, 2000);
        Emu.da.keyReleased(Emu.FIRE);
        DrawingTest.command("Прозрачность");
        Emu.waitFor(SliderCanvas.class, 2000);
        // Ten paint passes 60 ms apart give about 600 ms for any leftover FIRE handling to close
        // the slider before the check that it is still current.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(60);
            Emu.paint();
        }
        assertTrue(Emu.current() instanceof SliderCanvas);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
    }

    /** The colour editor on the second colour (cursor B): back keeps its edit there, the brush stays. */
    @Test
    public void rgbEditorOnTheSecondColourLeavesTheBrush() throws Exception {
        // The brush is still black from the end of the transparency test. The picker's FIRE is
        // followed by a check that alternateMode is off before the left soft key opens
        // ColorPickerCanvas2.
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(ColorPickerCanvas.class, 2000);
        Emu.key(Emu.FIRE);
        assertFalse(ColorPickerCanvas.alternateMode);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(ColorPickerCanvas2.class, 2000);
        Emu.keys('1', Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        DrawingTest.at(20, 20);
        Emu.key('5');
        // The pencil still paints black, which shows the edit went to the second colour and not to
        // the brush.
        assertEquals(0, px(20, 20));
        // LEFT swaps the two colours: the pencil then paints the edited one
        Emu.keys(Emu.LEFT, '6', '5');
        assertEquals(0xFEFFFF, px(21, 20));
    }
}

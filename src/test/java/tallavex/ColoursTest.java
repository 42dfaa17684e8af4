/*
 * Drives the emulated program with keys and pending menu commands and checks the colour picker,
 * the RGB editor, the colour swap and eyedropper, the marks list, the preview and comparator and
 * the key lock. Results are read from PaintCanvas3's static fields and from painted pixels. All
 * tests share one running program and its static state. The @Before reset makes two new pictures,
 * of type 1 and then type 0, so every test begins on the work screen with a fresh 32x32 picture of
 * type 0. Marks are not part of that reset.
 */
package tallavex;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Colour picker, swap and eyedropper, guide marks, preview and comparator, key lock (8-bit session). */
public class ColoursTest {
    /**
     * Key code that toggles the preview: after it editMode is set, and a later press clears it
     * again.
     */
    static final int BACKSPACE = -8;

    @Before
    public void newPicture() throws Exception {
        // The program and its work screen are started only once; later tests reuse the same
        // running instance.
        if (Emu.da == null) {
            Emu.workScreen(0);
        }
        // a change of picture type resets the palette and the colours to black and white
        newPicture(1, false);
        newPicture(0, false);
    }

    /** File › Create file as the menu sends it: 32x32 (or the screen size), then the picture type. */
    static void newPicture(int type, boolean screenSize) throws Exception {
        // Setting pendingCommand and then painting runs the command as its menu item would.
        PaintCanvas3.pendingCommand = "Создать файл";
        Emu.paint();
        Emu.waitFor(ResizeCanvas.class, 2000);
        // In the size dialog FIRE takes the screen size and RIGHT_SOFT takes 32x32.
        Emu.key(screenSize ? Emu.FIRE : Emu.RIGHT_SOFT);
        Emu.waitFor(OptionsCanvas.class, 2000);
        // The DOWN presses are counted from the current type, relying on the type list starting at
        // monoMode and wrapping after three entries: from 0 to 1 is one press, and from 1 back to
        // 0 is (0-1+3)%3 = 2.
        for (int i = (type - PaintCanvas3.monoMode + 3) % 3; i > 0; i--) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(type, PaintCanvas3.monoMode);
    }

    /** Moves the list cursor of the current MainCanvas to the item and picks it. */
    static void pick(int item) throws Exception {
        Emu.waitFor(MainCanvas.class, 2000);
        // At most 30 DOWN presses are sent; if the item is still not reached, the assertion below
        // fails instead of looping forever.
        for (int i = 0; i < 30 && Painter.getTextListIndex(MainCanvas.cursor) != item; i++) {
            Emu.key(Emu.DOWN);
        }
        assertEquals(item, Painter.getTextListIndex(MainCanvas.cursor));
        Emu.key(Emu.FIRE);
    }

    static int px() {
        // The cursor in picture coordinates, screen cursor plus scroll offset, which is what
        // readCachedPixel and the marks use.
        return PaintCanvas3.cursorX2 + PaintCanvas3.offsetX;
    }

    static int py() {
        return PaintCanvas3.cursorY2 + PaintCanvas3.offsetY;
    }

    static int screen(int x, int y) {
        // Paints afresh and reads one pixel of the emulated screen, which is stored in rows of
        // Emu.W, with alpha masked off.
        return Emu.paint()[y * Emu.W + x] & 0xFFFFFF;
    }

    @Test
    public void pickedColoursPaintAndCentreSwitchesCursorB() throws Exception {
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(ColorPickerCanvas.class, 2000);
        assertTrue(ColorPickerCanvas.alternateMode);
        // Cursor A starts on brush colour 0; two steps right and one row down give 18, so a picker
        // row holds 16 entries.
        Emu.keys('6', '6', '8');
        assertEquals(18, ColorPickerCanvas.cursorIndexA);
        Emu.key(Emu.FIRE);
        assertFalse(ColorPickerCanvas.alternateMode);
        Emu.key('4');
        // FIRE switches to cursor B, and '4' moves it one step left to 254, so it started on 255.
        assertEquals(254, ColorPickerCanvas.cursorIndexB);
        Emu.key('5');
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(18, PaintCanvas3.brushColor);
        assertEquals(254, PaintCanvas3.altBrushColor);
        // the work screen shows the picture again, not the picker
        assertEquals("[]", OpenTest.misshown().toString());
        // A dot is painted in colour 18; the cursor then moves two steps right and two down before
        // the screen pixel at the dot is compared with palette entry 18.
        Emu.key('5');
        assertEquals(18, PaintCanvas3.readCachedPixel(px(), py()));
        int x = px(), y = py();
        Emu.keys('6', '6', '8', '8');
        assertEquals(PaintCanvas3.packPaletteColor(18) & 0xFFFFFF, DrawingTest.screen(Emu.paint(), x, y) & 0xFFFFFF);
        assertEquals("[]", OpenTest.misshown().toString());
    }

    @Test
    public void rgbEditorChangesTheEntryAndReturnsToThePickerWhoseMixerThenRefuses() throws Exception {
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(ColorPickerCanvas.class, 2000);
        Emu.keys('6', '6');
        // Each palette entry takes three bytes, so entry*3 indexes its first byte, the one the
        // editor shows as red.
        int entry = ColorPickerCanvas.cursorIndexA * 3, red = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[entry]);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(ColorPickerCanvas2.class, 2000);
        assertEquals(red, ColorPickerCanvas2.red);
        // In the editor each '3' raises red by one, so three presses give red+3, and RIGHT_SOFT
        // writes the value into the palette.
        Emu.keys('3', '3', '3', Emu.RIGHT_SOFT);
        Emu.waitFor(ColorPickerCanvas.class, 2000);
        assertEquals(red + 3, PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[entry]));
        // the palette is no longer the uniform one, so '*' leaves the grid as it is
        Emu.key('*');
        assertFalse(ColorPickerCanvas.sliderMode);
        // left soft in the editor drops the edits; then three steps down restore the entry
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(ColorPickerCanvas2.class, 2000);
        Emu.keys('1', Emu.LEFT_SOFT);
        Emu.waitFor(ColorPickerCanvas.class, 2000);
        assertEquals(red + 3, PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[entry]));
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(ColorPickerCanvas2.class, 2000);
        // Three '1' presses lower red by 3 again, which brings back the original entry and a valid
        // palette.
        Emu.keys('1', '1', '1', Emu.RIGHT_SOFT);
        Emu.waitFor(ColorPickerCanvas.class, 2000);
        assertEquals(red, PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[entry]));
        assertTrue(PaintUtils.isPaletteValid());
        Emu.key('5');
        Emu.waitFor(PaintCanvas3.class, 2000);
    }

    @Test
    public void usageViewMarksUsedColoursAndSlidersPickAHue() throws Exception {
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(ColorPickerCanvas.class, 2000);
        // The colour index of cell (0,0), read unsigned; the assertion below expects the next
        // index to be unused in a new picture.
        int used = PaintCanvas3.toUnsignedByte(PaintCanvas3.cellData[0][0]);
        Emu.key('#');
        assertTrue(ColorPickerCanvas.showUsage);
        assertTrue(ColorPickerCanvas.usedColors[used]);
        assertFalse(ColorPickerCanvas.usedColors[(used + 1) % 256]);
        Emu.key('#');
        assertFalse(ColorPickerCanvas.showUsage);
        Emu.key('*');
        assertTrue(ColorPickerCanvas.sliderMode);
        int hue = ColorPickerCanvas.primaryHue;
        // In total the three keys move primaryHue by 2, and '5' makes the entry they end on the
        // brush.
        Emu.keys('3', '3', '6');
        assertEquals(hue + 2, ColorPickerCanvas.primaryHue);
        int chosen = ColorPickerCanvas.cursorIndexA;
        Emu.key('5');
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(chosen, PaintCanvas3.brushColor);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(ColorPickerCanvas.class, 2000);
        // '*' toggles, so this second press leaves slider mode.
        Emu.key('*');
        assertFalse(ColorPickerCanvas.sliderMode);
        Emu.key('5');
        Emu.waitFor(PaintCanvas3.class, 2000);
    }

    @Test
    public void leftSwapsTheColoursAndDownIsTheEyedropper() throws Exception {
        // After the reset the brush is 0 and the second colour is -1; LEFT exchanges them.
        assertEquals(0, PaintCanvas3.brushColor);
        assertEquals(-1, PaintCanvas3.altBrushColor);
        Emu.key(Emu.LEFT);
        assertEquals(-1, PaintCanvas3.brushColor);
        assertEquals(0, PaintCanvas3.altBrushColor);
        // LEFT swaps back, '5' paints 0 at the cursor, and '6' steps right onto the background,
        // which reads 255.
        Emu.keys(Emu.LEFT, '5', '6');
        assertEquals(0, PaintCanvas3.readCachedPixel(px() - 1, py()));
        int white = PaintCanvas3.readCachedPixel(px(), py());
        assertEquals(255, white);
        // DOWN copies the colour under the cursor into the brush and leaves the second colour
        // alone.
        Emu.key(Emu.DOWN);
        assertEquals(white, PaintCanvas3.brushColor);
        assertEquals(-1, PaintCanvas3.altBrushColor);
        Emu.keys('4', Emu.DOWN);
        assertEquals(0, PaintCanvas3.brushColor);
        // the same colour again: the eyedropper swaps
        Emu.key(Emu.DOWN);
        assertEquals(-1, PaintCanvas3.brushColor);
        assertEquals(0, PaintCanvas3.altBrushColor);
    }

    @Test
    public void onAMonoPictureLeftSoftInvertsTheBrushAndLeftOpensThe16x64Menu() throws Exception {
        // On a type 1 picture LEFT_SOFT stays on the work screen and turns brush 0 into -1 instead
        // of opening the picker.
        newPicture(1, false);
        assertEquals(0, PaintCanvas3.brushColor);
        Emu.key(Emu.LEFT_SOFT);
        assertTrue(Emu.current() instanceof PaintCanvas3);
        assertEquals(-1, PaintCanvas3.brushColor);
        Emu.key(Emu.LEFT);
        Emu.waitFor(MainCanvas.class, 2000);
        assertEquals(3, MainCanvas.screenMode);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
    }

    @Test
    public void marksAreAddedAndRemovedFromTheMarksList() throws Exception {
        // List item i is expected to record mark kind i+1.
        int[] kinds = {1, 2, 3};
        // Marks survive the @Before reset, so counts are measured from the current historyCount n.
        int n = PaintCanvas3.historyCount;
        for (int i = 0; i < 3; i++) {
            // '3' is pressed before each mark, and each mark must record the cursor position left
            // after it; RIGHT and item 5 open the marks list, screenMode 8.
            Emu.key('3');
            Emu.key(Emu.RIGHT);
            pick(5);
            assertEquals(8, MainCanvas.screenMode);
            pick(i);
            assertEquals(n + i + 1, PaintCanvas3.historyCount);
            assertEquals(kinds[i], PaintCanvas3.historyColor[n + i]);
            assertEquals(px(), PaintCanvas3.historyX[n + i]);
            assertEquals(py(), PaintCanvas3.historyY[n + i]);
        }
        // Label 3 removes one mark (n+3 down to n+2) and label 4 removes them all; neither leaves
        // a dialog open.
        PaintCanvas3.pendingCommand = MainCanvas.marksMenuLabels[3];
        Emu.paint();
        assertEquals(n + 2, PaintCanvas3.historyCount);
        PaintCanvas3.pendingCommand = MainCanvas.marksMenuLabels[4];
        Emu.paint();
        assertEquals(0, PaintCanvas3.historyCount);
        assertFalse(PaintCanvas3.dialogOpen);
    }

    @Test
    public void removingWithNoMarksAndThe101stMarkAnswerWithTheirMessages() throws Exception {
        // Leftover marks are cleared first, so removal meets an empty list.
        if (PaintCanvas3.historyCount > 0) {
            PaintCanvas3.pendingCommand = MainCanvas.marksMenuLabels[4];
            Emu.paint();
        }
        PaintCanvas3.pendingCommand = MainCanvas.marksMenuLabels[3];
        Emu.paint();
        assertTrue(PaintCanvas3.dialogOpen);
        assertEquals(Strings.get(498), InfoCanvas.titleText);
        Emu.key(Emu.FIRE);
        assertFalse(PaintCanvas3.dialogOpen);
        // Labels 0..2 in turn add 100 marks without a message; the next add is refused, the count
        // stays 100 and the dialog shows text 492.
        for (int i = 0; i < 100; i++) {
            PaintCanvas3.pendingCommand = MainCanvas.marksMenuLabels[i % 3];
            Emu.paint();
        }
        assertEquals(100, PaintCanvas3.historyCount);
        assertFalse(PaintCanvas3.dialogOpen);
        PaintCanvas3.pendingCommand = MainCanvas.marksMenuLabels[2];
        Emu.paint();
        assertEquals(100, PaintCanvas3.historyCount);
        assertTrue(PaintCanvas3.dialogOpen);
        assertEquals(Strings.get(492), InfoCanvas.titleText);
        Emu.key(Emu.FIRE);
        PaintCanvas3.pendingCommand = MainCanvas.marksMenuLabels[4];
        Emu.paint();
        assertEquals(0, PaintCanvas3.historyCount);
    }

    @Test
    public void previewTilesAndComparatorShowsTheSnapshot() throws Exception {
        Emu.key(Emu.RIGHT);
        pick(9);
        // Item 9 first opens a dialog, which FIRE closes before painting.
        assertTrue(PaintCanvas3.dialogOpen);
        Emu.key(Emu.FIRE);
        int before = PaintCanvas3.packPaletteColor(PaintCanvas3.readCachedPixel(px(), py()));
        Emu.key('5');
        int painted = PaintCanvas3.packPaletteColor(PaintCanvas3.brushColor);
        assertNotEquals(before, painted);
        Emu.key(BACKSPACE);
        assertTrue(PaintCanvas3.editMode);
        // In the preview the picture pixel appears at drawX+px, drawY+py on the screen.
        int x = PaintCanvas3.drawX + px(), y = PaintCanvas3.drawY + py();
        assertEquals(painted, screen(x, y));
        Emu.key('*');
        assertTrue(PaintCanvas3.tiledPreview);
        x = PaintCanvas3.drawX + px();
        y = PaintCanvas3.drawY + py();
        assertEquals(painted, screen(x, y));
        // When tiled, the same pixel repeats 4*32 = 128 px further right and down.
        assertEquals(painted, screen(x + 4 * 32, y + 4 * 32));
        Emu.key('*');
        // '*' again ends tiling; '5' turns on the comparator, which shows the colour from before
        // the dot.
        Emu.key('5');
        assertTrue(PaintCanvas3.comparatorView);
        assertEquals(before, screen(PaintCanvas3.drawX + px(), PaintCanvas3.drawY + py()));
        Emu.key('#');
        assertFalse(PaintCanvas3.editMode);
        // a preview wider than the screen pans 20 px a step
        newPicture(0, true);
        Emu.key(BACKSPACE);
        assertFalse(PaintCanvas3.comparatorView);
        Emu.keys('*', '6', '6');
        // Two '6' steps pan to -40, and LEFT pans one 20 px step back to -20.
        assertEquals(-40, PaintCanvas3.panX);
        Emu.key(Emu.LEFT);
        assertEquals(-20, PaintCanvas3.panX);
        Emu.key(BACKSPACE);
        assertFalse(PaintCanvas3.editMode);
    }

    @Test
    public void keyLockShowsTheClockAndOnlyAHeldHashUnlocks() throws Exception {
        Emu.key(Emu.RIGHT);
        pick(20);
        assertTrue(PaintCanvas3.screenLocked);
        // While the screen is locked, the pixel 3 px from the right edge and 10 px below the
        // middle is grey 0xC4C4C4.
        assertEquals(0xC4C4C4, screen(Emu.W - 3, Emu.H / 2 + 10));
        int[] first = Emu.paint();
        Thread.sleep(1100);
        int[] later = Emu.paint();
        // The top 14 rows change within 1.1 s, as the clock there redraws.
        assertFalse(java.util.Arrays.equals(java.util.Arrays.copyOf(first, Emu.W * 14), java.util.Arrays.copyOf(later, Emu.W * 14)));
        int x = PaintCanvas3.cursorX2;
        // A short '6' and a short '#' neither move the cursor nor unlock.
        Emu.keys('6', '#');
        assertTrue(PaintCanvas3.screenLocked);
        assertEquals(x, PaintCanvas3.cursorX2);
        // A held '#' unlocks: a press, more than a second of waiting, a repeat and then the
        // release. Afterwards '6' moves the cursor one step again.
        Emu.da.keyPressed('#');
        Thread.sleep(1100);
        Emu.da.keyRepeated('#');
        Emu.da.keyReleased('#');
        Emu.paint();
        assertFalse(PaintCanvas3.screenLocked);
        Emu.key('6');
        assertEquals(x + 1, PaintCanvas3.cursorX2);
    }
}

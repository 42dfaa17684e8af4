/*
 * Tests drawing in the 8-bit session. @Before gives each test a fresh 32x32 white picture with a
 * black brush at zoom 1, and the session is started only once per JVM. The static helpers drive
 * the program only by keys through Emu and wait for the expected canvas class after each move.
 * ColoursTouchTest and DrawingRgbTest reuse them. px reads picture cells from the cache, while
 * screen and blacks read pixels of a painted shot. Tests that switch a setting (grid, line type,
 * rounding, smooth ellipses) switch it back, since those settings outlive the picture.
 */
package tallavex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/** Drawing on the work screen (8-bit session): view, the tools of the tools grid, text, undo. */
public class DrawingTest {
    /**
     * These are cell values as px returns them in this session and are compared unmasked. They are
     * not RGB values.
     */
    static final int WHITE = 255, BLACK = 0;

    /**
     * A new 32x32 picture through File › Create file, first of another type and then of the colour
     * type, which resets the colours to black on white; zoom 1.
     */
    @Before
    public void newPicture() throws Exception {
        // A null Emu.da means no session has been started yet. Later tests reuse the running one.
        if (Emu.da == null) {
            Emu.workScreen(0);
        }
        for (int type = 1; type >= 0; type--) {
            PaintCanvas3.pendingCommand = "Создать файл";
            Emu.paint();
            Emu.waitFor(ResizeCanvas.class, 2000);
            Emu.key(Emu.RIGHT_SOFT);
            Emu.waitFor(OptionsCanvas.class, 2000);
            // The count of DOWN presses is the distance from the current type to the wanted one in
            // a list of three that wraps. With monoMode 0 and type 1 that is (1 − 0 + 3) % 3 = 1.
            // With monoMode 1 and type 0 it is (0 − 1 + 3) % 3 = 2. The assert that follows
            // catches a miscount.
            for (int i = (type - PaintCanvas3.monoMode + 3) % 3; i > 0; i--) {
                Emu.key(Emu.DOWN);
            }
            Emu.key(Emu.FIRE);
            Emu.waitFor(PaintCanvas3.class, 2000);
            assertEquals(type, PaintCanvas3.monoMode);
        }
        assertEquals(32, PaintCanvas3.imageWidth);
        assertEquals(32, PaintCanvas3.gridStep);
        assertEquals(BLACK, PaintCanvas3.brushColor);
        assertEquals(WHITE, px(0, 0));
        // Zoom carries over from earlier tests. zoom() is called only when needed, because it
        // asserts the value it set.
        if (PaintCanvas3.zoom != 1) {
            zoom(1);
        }
    }

    /** Picks tool n in the tools grid (right soft key, tab 0), moving with 8 and 6, choosing with 5. */
    static void tool(int n) throws Exception {
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas2.class, 2000);
        assertEquals(0, PaintCanvas2.tab);
        // The tools grid is five columns wide: selected / 5 is the row, which '8' advances, and
        // selected % 5 is the column, which '6' advances. For n = 12 that is row 2, column 2. Both
        // loops have no bound and rely on the moves wrapping.
        while (PaintCanvas2.selected / 5 != n / 5) {
            Emu.key('8');
        }
        while (PaintCanvas2.selected % 5 != n % 5) {
            Emu.key('6');
        }
        Emu.key('5');
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(n, PaintCanvas3.toolMode);
    }

    /** Moves the cursor with the digit keys to picture cell (x, y). */
    static void at(int x, int y) {
        // The cursor wraps at the picture edge, as the view test shows. The loops are therefore
        // capped at 64 steps, twice the width, and the asserts report a position that was never
        // reached. cx and cy add the view offsets, so this also works after scrolling.
        for (int i = 0; i < 64 && cx() != x; i++) {
            Emu.key(cx() < x ? '6' : '4');
        }
        for (int i = 0; i < 64 && cy() != y; i++) {
            Emu.key(cy() < y ? '8' : '2');
        }
        assertEquals(x, cx());
        assertEquals(y, cy());
    }

    static int cx() {
        return PaintCanvas3.cursorX2 + PaintCanvas3.offsetX;
    }

    static int cy() {
        return PaintCanvas3.cursorY2 + PaintCanvas3.offsetY;
    }

    static int px(int x, int y) {
        return PaintCanvas3.readCachedPixel(x, y);
    }

    /** Chooses an item of the Commands list (right key), moving down to it, and picks it with 5. */
    static void command(String label) throws Exception {
        Emu.key(Emu.RIGHT);
        Emu.waitFor(MainCanvas.class, 2000);
        // Labels are matched by reference. != and assertSame hold because string literals are
        // interned, so callers must pass the literal, not a built string.
        for (int i = 0; i < 30 && MainCanvas.toolItemLabels[Painter.getTextListIndex(MainCanvas.cursor)] != label; i++) {
            Emu.key('8');
        }
        assertSame(label, MainCanvas.toolItemLabels[Painter.getTextListIndex(MainCanvas.cursor)]);
        Emu.key('5');
    }

    /** Main menu (0), Options tab, the given item; its confirm box is answered with the right soft key. */
    static void option(String label) throws Exception {
        Emu.key('0');
        Emu.waitFor(MainCanvas.class, 2000);
        // itemIndex 4 is the Options tab. '6' steps across the tabs, and '8' then walks the items
        // of that tab.
        while (MainCanvas.itemIndex != 4) {
            Emu.key('6');
        }
        for (int i = 0; i < 30 && MainCanvas.menuItemLabels[4][Painter.getTextListIndex(MainCanvas.cursor)] != label; i++) {
            Emu.key('8');
        }
        assertSame(label, MainCanvas.menuItemLabels[4][Painter.getTextListIndex(MainCanvas.cursor)]);
        Emu.key('5');
    }

    /** Draws a shape tool from (x0, y0) to (x1, y1) with two presses of 5. */
    static void shape(int tool, int x0, int y0, int x1, int y1) throws Exception {
        // The first 5 anchors the start and the second completes the shape. This fits two-press
        // tools only: polylines chain on and the triangle needs a third press.
        tool(tool);
        at(x0, y0);
        Emu.key('5');
        at(x1, y1);
        Emu.key('5');
    }

    /** Screen pixel of picture cell (x, y), read at the cell's centre. */
    static int screen(int[] shot, int x, int y) {
        int z = PaintCanvas3.zoom;
        // The screen point is the cell centre. With zoom 4, gridOriginX 4 and offsetX 0, cell x =
        // 3 gives 4 + 12 + 2 = 18.
        int sx = PaintCanvas3.gridOriginX + (x - PaintCanvas3.offsetX) * z + z / 2;
        int sy = PaintCanvas3.baseY + (y - PaintCanvas3.offsetY) * z + z / 2;
        return shot[sy * Emu.W + sx];
    }

    @Test
    public void viewCursorKeysWrapAndSpeedUpAndZoomShowsCellsLarger() throws Exception {
        at(0, 5);
        // From column 0, '4' wraps to 31 and '6' wraps back to 0.
        Emu.key('4');
        assertEquals(31, cx());
        Emu.key('6');
        assertEquals(0, cx());
        // a held key repeats, each step longer than one cell after a while
        Emu.da.keyPressed('8');
        Emu.da.keyRepeated('8');
        int most = 0;
        for (int i = 0; i < 40; i++) {
            Emu.paint();
            most = Math.max(most, PaintCanvas3.colorIndex);
            Thread.sleep(40);
        }
        Emu.da.keyReleased('8');
        Emu.paint();
        assertTrue("step " + most, most > 1);
        at(5, 5);
        Emu.key('5');
        // The cell painted black at (5, 5) is remembered, and the cursor moves away so that it
        // does not cover the cell in the shot.
        int x = cx(), y = cy();
        at(9, 9);
        // Commands › Zoom: the left soft key leaves without applying, the right soft key applies
        command("Лупа");
        Emu.waitFor(EditorCanvas.class, 2000);
        // '7' is typed and then dropped by the left soft key, so the zoom stays 1.
        Emu.key('7');
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(1, PaintCanvas3.zoom);
        zoom(4);
        int[] shot = Emu.paint();
        int sx = PaintCanvas3.gridOriginX + (x - PaintCanvas3.offsetX) * 4, sy = PaintCanvas3.baseY + (y - PaintCanvas3.offsetY) * 4;
        for (int i = 0; i < 16; i++) {
            // i / 4 and i % 4 walk the 4x4 block of screen pixels of the one cell. The rows just
            // below and just above it must be white, so a zoomed cell covers exactly four pixels.
            assertEquals(0, shot[(sy + i / 4) * Emu.W + sx + i % 4] & 0xFFFFFF);
        }
        assertEquals(0xFFFFFF, shot[(sy + 4) * Emu.W + sx] & 0xFFFFFF);
        assertEquals(0xFFFFFF, shot[(sy - 1) * Emu.W + sx] & 0xFFFFFF);
    }

    /** Sets the zoom through Commands › Zoom: a digit up to 9, the right key for more, then the right soft key. */
    static void zoom(int z) throws Exception {
        command("Лупа");
        Emu.waitFor(EditorCanvas.class, 2000);
        Emu.key('0' + Math.min(z, 9));
        // Zooms above 9 take '9' and then one RIGHT for each step past 9: zoom(16) sends '9' and
        // seven RIGHTs.
        for (int i = 9; i < z; i++) {
            Emu.key(Emu.RIGHT);
        }
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(z, PaintCanvas3.zoom);
    }

    /** Black screen pixels on the screen row y between x0 and x1. */
    static int blacks(int[] shot, int y, int x0, int x1) {
        int n = 0;
        // x1 is exclusive here, unlike blackCells. Only exact 0x000000 counts.
        for (int x = x0; x < x1; x++) {
            n += (shot[y * Emu.W + x] & 0xFFFFFF) == 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void viewWideScreenCentringMarkerAndGrid() throws Exception {
        int font = Painter.getSmallFontHeight();
        at(1, 1);
        Emu.key('5');
        at(10, 10);
        // Each row is {wideScreen, showTitleBar, gridOriginX, baseY} after one more use of the
        // command. Without the title bar the picture starts at the screen corner (0, 0).
        int[][] layouts = {{1, 1, 4, font + 6}, {1, 0, 0, 0}, {0, 1, 4, font + 6}};
        for (int[] l : layouts) {
            command("Широкий экран");
            Emu.waitFor(PaintCanvas3.class, 2000);
            assertEquals(l[0] == 1, PaintCanvas3.wideScreen);
            assertEquals(l[1] == 1, PaintCanvas3.showTitleBar);
            assertEquals(l[2], PaintCanvas3.gridOriginX);
            assertEquals(l[3], PaintCanvas3.baseY);
            int[] shot = Emu.paint();
            // The dot at (1, 1) lands at screen point (origin + 1, origin + 1), while its
            // neighbour (0, 1) stays white. This pins the origin to the pixel.
            assertEquals(0, shot[(l[3] + 1) * Emu.W + l[2] + 1] & 0xFFFFFF);
            assertEquals(0xFFFFFF, shot[(l[3] + 1) * Emu.W + l[2]] & 0xFFFFFF);
        }
        // centring keeps the picture cell under the cursor and brings it to the middle of the view
        zoom(9);
        at(16, 16);
        // At zoom 9 the cursor on column 16 is still in view without scrolling, so the view holds
        // more than 16 columns.
        assertEquals(0, PaintCanvas3.offsetX);
        command("Центровка");
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(PaintCanvas3.mapCols / 2, PaintCanvas3.cursorX2);
        // Centring puts the cursor at the middle column and scrolls so the picture cell stays the
        // same. If mapCols were 26, the cursor would go to 13 and offsetX to 3.
        assertEquals(16 - PaintCanvas3.mapCols / 2, PaintCanvas3.offsetX);
        assertEquals(16, cx());
        assertEquals(16, cy());
        // the grid shows at zoom above 1: dotted lines between the cells
        int y = PaintCanvas3.baseY + 2 * 9, x = PaintCanvas3.gridOriginX;
        assertEquals(0, blacks(Emu.paint(), y, x, x + 9 * 9));
        option("Сетка");
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertTrue(PaintCanvas3.gridVisible);
        assertTrue(blacks(Emu.paint(), y, x, x + 9 * 9) > 20);
        option("Сетка");
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertFalse(PaintCanvas3.gridVisible);
        zoom(1);
        // '#' on the third tab of the tools grid marks the centre: squares around the cursor
        Emu.key('#');
        Emu.waitFor(PaintCanvas2.class, 2000);
        Emu.key('#');
        Emu.waitFor(PaintCanvas3.class, 2000);
        int[] shot = Emu.paint();
        int mx = PaintCanvas3.gridOriginX + PaintCanvas3.cursorX2 - 2, my = PaintCanvas3.baseY + PaintCanvas3.cursorY2 - 2;
        assertEquals(0xFF0000, shot[my * Emu.W + mx] & 0xFFFFFF);
        assertEquals(0x0000FF, shot[(my - 4) * Emu.W + mx - 4] & 0xFFFFFF);
    }

    /** Asserts the colour of each listed cell, given as x, y pairs. */
    static void cells(int colour, int... xy) {
        // xy holds x, y pairs. An odd count would read past the end of the array.
        for (int i = 0; i < xy.length; i += 2) {
            assertEquals("cell " + xy[i] + "," + xy[i + 1], colour, px(xy[i], xy[i + 1]));
        }
    }

    /** Colour picker (left soft key): moves cursor A with the given keys, then 5 takes A and B. */
    static void pick(int... keys) throws Exception {
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(ColorPickerCanvas.class, 2000);
        for (int k : keys) {
            Emu.key(k);
        }
        // After the key moves, 5 takes the colour under cursor A as the brush. With the starting
        // palette, pick('6') gives brush 1 and pick('4') gives 254.
        Emu.key('5');
        Emu.waitFor(PaintCanvas3.class, 2000);
    }

    @Test
    public void pencilPaintsTheCellUnderTheCursor() throws Exception {
        tool(0);
        at(3, 3);
        Emu.key('5');
        cells(BLACK, 3, 3);
        cells(WHITE, 2, 3, 4, 3, 3, 2, 3, 4);
    }

    @Test
    public void brushPaintsWhileThePenIsDownAndTheCursorTakesItsShape() throws Exception {
        tool(1);
        at(2, 2);
        // 5 puts the pen down at (2, 2). '6', '6' paint (3, 2) and (4, 2), and '3' paints
        // diagonally up-right onto (5, 1). The second 5 lifts the pen, so the final '6' onto (6,
        // 1) paints nothing.
        Emu.key('5');
        Emu.keys('6', '6', '3');
        Emu.key('5');
        Emu.key('6');
        cells(BLACK, 2, 2, 3, 2, 4, 2, 5, 1);
        cells(WHITE, 6, 1, 1, 2, 5, 2, 4, 1);
        // Options › Cursor type: a 3x3 pattern with its top-left and centre cells
        option("Тип курсора");
        Emu.waitFor(PatternEditor.class, 2000);
        Emu.key('4');
        Emu.key(Emu.DOWN);
        // In the pattern editor '5' toggles a cell and '9' moves diagonally, so the top-left and
        // centre cells are set. Read row by row, those are bits 0 and 4 of the 3x3 pattern, giving
        // brushMask 1 + 16 and brushRadius 1.
        Emu.keys('5', '9', '5');
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(1, PaintCanvas3.brushRadius);
        assertEquals(1 + 16, PaintCanvas3.brushMask);
        at(10, 10);
        zoom(16);
        int[] shot = Emu.paint();
        // At zoom 16 the cursor drawn around (10, 10) takes the pattern's shape. Its top-left cell
        // (9, 9) shows, while the cleared pattern cells (11, 9) and (9, 11) stay white.
        assertNotEquals(0xFFFFFF, screen(shot, 9, 9) & 0xFFFFFF);
        assertEquals(0xFFFFFF, screen(shot, 11, 9) & 0xFFFFFF);
        assertEquals(0xFFFFFF, screen(shot, 9, 11) & 0xFFFFFF);
    }

    @Test
    public void invertorInvertsEachCellTheCursorMovesOnto() throws Exception {
        // The cursor is placed before the invertor is chosen, so reaching (4, 6) inverts nothing.
        // Then (5, 6) is inverted, (6, 6) is inverted, and (5, 6) again back to white. (7, 6) is
        // never reached.
        at(4, 6);
        tool(2);
        Emu.keys('6', '6', '4');
        cells(WHITE, 5, 6, 7, 6);
        cells(BLACK, 6, 6);
        Emu.key('8');
        cells(BLACK, 5, 7);
    }

    /** A black frame from (2, 2) to (12, 10) with a black dot at (7, 6) inside. */
    static void frameWithDot() throws Exception {
        shape(10, 2, 2, 12, 10);
        tool(0);
        at(7, 6);
        Emu.key('5');
    }

    /** Tools grid '#' tab, Select: 5 at (14, 14), 5 at (20, 18), left soft key back. */
    static void select14to20() throws Exception {
        at(14, 14);
        Emu.key('#');
        Emu.waitFor(PaintCanvas2.class, 2000);
        while (PaintCanvas2.selected != 0) {
            Emu.key('4');
        }
        Emu.key('5');
        Emu.waitFor(DrawCanvas.class, 2000);
        Emu.key('5');
        // 5 starts the selection at (14, 14). Four '9's reach (18, 18), two '6's reach (20, 18),
        // and 5 ends it. That is 20 − 14 + 1 = 7 columns and 18 − 14 + 1 = 5 rows, the values
        // asserted below.
        Emu.keys('9', '9', '9', '9', '6', '6');
        Emu.key('5');
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(7, PaintCanvas3.gridStep);
        assertEquals(5, PaintCanvas3.mapHeight);
    }

    @Test
    public void fillFillsTheConnectedAreaOfOneColourInsideTheSelection() throws Exception {
        frameWithDot();
        pick('6');
        assertEquals(1, PaintCanvas3.brushColor);
        tool(3);
        at(4, 4);
        Emu.key('5');
        // The seed (4, 4) lies inside the frame, so the whole inside fills except the black dot,
        // and both the frame and the outside keep their colours.
        cells(1, 3, 3, 11, 9, 8, 6, 7, 7);
        cells(BLACK, 7, 6, 2, 2, 12, 10);
        cells(WHITE, 0, 0, 13, 5, 20, 20);
        // a cell already in the brush colour starts no fill
        Emu.key('5');
        cells(WHITE, 0, 0);
        // the fill stays inside the selection
        select14to20();
        at(16, 16);
        Emu.key('5');
        // The selection spans columns 14–20 and rows 14–18. The fill reaches those edges and stops
        // one cell beyond every side.
        cells(1, 14, 14, 20, 18, 16, 16);
        cells(WHITE, 13, 14, 21, 18, 16, 19, 16, 13, 0, 0);
        // a seed outside the selection starts no fill
        at(25, 25);
        Emu.key('5');
        cells(WHITE, 25, 25, 0, 0);
    }

    @Test
    public void fill2FillsUpToTheBorderColour() throws Exception {
        tool(0);
        // The black dot is drawn before the frame, which is drawn in colour 1. Fill2, unlike Fill,
        // repaints the dot, because only colour 1 stops it.
        at(7, 6);
        Emu.key('5');
        pick('6');
        shape(10, 2, 2, 12, 10);
        // LEFT swaps the two colours, so after pick('4') the brush is 254 and the second colour,
        // the border colour for Fill2, is 1.
        Emu.key(Emu.LEFT);
        pick('4');
        assertEquals(254, PaintCanvas3.brushColor);
        assertEquals(1, PaintCanvas3.altBrushColor);
        tool(4);
        at(4, 4);
        Emu.key('5');
        cells(254, 3, 3, 11, 9, 7, 6, 8, 6);
        cells(1, 2, 2, 12, 10, 7, 10);
        cells(WHITE, 0, 0, 13, 5, 20, 20);
        // a seed of the border colour starts no fill
        Emu.key(Emu.UP);
        at(2, 2);
        Emu.key('5');
        cells(WHITE, 3, 3, 0, 0);
        // inside the selection only
        select14to20();
        at(16, 16);
        Emu.key('5');
        cells(254, 14, 14, 20, 18);
        cells(WHITE, 13, 14, 21, 18, 16, 19, 16, 13, 0, 0);
    }

    /** Black cells of row y from x0 to x1. */
    static int blackCells(int y, int x0, int x1) {
        int n = 0;
        // x1 is inclusive here, so blackCells(3, 0, 31) counts the whole row.
        for (int x = x0; x <= x1; x++) {
            n += px(x, y) == BLACK ? 1 : 0;
        }
        return n;
    }

    @Test
    public void lineTakesTwoPressesInTheLineTypeAndWeight() throws Exception {
        shape(5, 2, 3, 12, 3);
        // Columns 2 through 12 inclusive make 11 cells, so the line is one cell wide with both
        // ends drawn.
        assertEquals(11, blackCells(3, 0, 31));
        cells(BLACK, 2, 3, 12, 3);
        cells(WHITE, 7, 2, 7, 4);
        // Commands › Line type: dotted (the emulator's lcdui draws dotted lines solid; the dotted
        // ellipse of the ellipse test shows the gaps)
        command("Тип линии");
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(1, PaintCanvas3.strokeStyle);
        // '*' in the Commands list switches back to solid
        Emu.key(Emu.RIGHT);
        Emu.waitFor(MainCanvas.class, 2000);
        Emu.key('*');
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(0, PaintCanvas3.strokeStyle);
        // Commands › Line weight: the slider opens at twice the weight; 6 gives weight 3
        command("Толщина линий");
        Emu.waitFor(SliderCanvas.class, 2000);
        assertEquals(2, SliderCanvas.sliderValue);
        // The slider starts at 2 for weight 1 and two '#' presses reach 6, so each press adds 2
        // here.
        Emu.keys('#', '#');
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        shape(5, 4, 10, 12, 10);
        // Weight 3 covers rows 9–11 around row 10 and adds one cell past each end, at (3, 10) and
        // (13, 10).
        cells(BLACK, 8, 9, 8, 10, 8, 11, 3, 10, 13, 10);
        cells(WHITE, 8, 8, 8, 12, 15, 10);
        command("Толщина линий");
        Emu.waitFor(SliderCanvas.class, 2000);
        assertEquals(6, SliderCanvas.sliderValue);
        Emu.key('0');
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        // Weight 0 is still checked only as leaving the rows above and below the line white.
        shape(5, 4, 14, 12, 14);
        cells(WHITE, 8, 13, 8, 15);
    }

    @Test
    public void polylineChainsSegmentsAndTriangleTakesThreePresses() throws Exception {
        // Three presses give two joined segments. Row 4 holds 8 black cells, columns 1–8, and
        // column 8 runs down to row 10.
        tool(12);
        at(1, 4);
        Emu.key('5');
        at(8, 4);
        Emu.key('5');
        at(8, 10);
        Emu.key('5');
        assertEquals(8, blackCells(4, 0, 31));
        cells(BLACK, 8, 7, 8, 10);
        // leaving for the tools grid ends the chain
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas2.class, 2000);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        // Returning from the tools grid resets animCounter, so the next press at (1, 12) starts a
        // new chain, and nothing joins it to (8, 10).
        assertEquals(0, PaintCanvas3.animCounter);
        at(1, 12);
        Emu.key('5');
        cells(WHITE, 4, 11, 1, 12);
        tool(13);
        at(12, 14);
        Emu.key('5');
        at(20, 14);
        Emu.key('5');
        // After two presses the triangle has drawn nothing yet. The third press draws all three
        // sides, so row 14 then has 9 black cells, columns 12–20.
        cells(WHITE, 16, 14);
        at(16, 20);
        Emu.key('5');
        assertEquals(9, blackCells(14, 12, 20));
        cells(BLACK, 16, 20, 14, 17, 18, 17);
        cells(WHITE, 16, 16, 16, 21, 11, 14);
    }

    @Test
    public void ellipsesAndCirclesFromCornerOrCentreOutlinedOrFilled() throws Exception {
        // Tools 6 and 7 take the corners of the bounding box. 6 is outlined, with the side
        // midpoints black and the centre white, and 7 is filled. Tools 8 and 9 take the centre and
        // a corner, so centre (6, 16) with corner (9, 19) gives radius 3.
        shape(6, 2, 2, 10, 8);
        cells(BLACK, 6, 2, 6, 8, 2, 5, 10, 5);
        cells(WHITE, 6, 5, 2, 2, 10, 8);
        shape(7, 14, 2, 22, 8);
        cells(BLACK, 18, 5, 16, 5, 20, 5, 18, 3, 18, 7);
        cells(WHITE, 14, 2, 22, 8);
        shape(8, 6, 16, 9, 19);
        cells(BLACK, 6, 13, 6, 19, 3, 16, 9, 16);
        cells(WHITE, 6, 16, 3, 13);
        shape(9, 18, 16, 21, 19);
        cells(BLACK, 18, 16, 16, 16, 20, 16, 18, 14, 18, 18);
        cells(WHITE, 15, 13, 21, 19);
        // Options › Improve ellipses draws them with the program's own routines
        option("Улучшить эллипсы");
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertTrue(PaintCanvas3.ellipseSmooth);
        shape(8, 6, 26, 9, 29);
        cells(BLACK, 6, 23, 6, 29, 3, 26, 9, 26);
        cells(WHITE, 6, 26, 3, 23);
        shape(9, 18, 26, 21, 29);
        cells(BLACK, 18, 26, 16, 26, 20, 26, 18, 24, 18, 28);
        cells(WHITE, 15, 23, 21, 29);
        // in the dotted line type these ellipses leave every other step out
        int solid = 0, dotted = 0;
        command("Тип линии");
        Emu.waitFor(PaintCanvas3.class, 2000);
        shape(8, 27, 10, 30, 13);
        for (int i = 0; i < 9; i++) {
            // The smooth circle of radius 3 at (6, 26) lies within rows 22–30 and columns 2–10 and
            // counts 16 cells. The dotted one at (27, 10) lies within rows 6–14 and columns 23–31
            // and must count fewer.
            solid += blackCells(22 + i, 2, 10);
            dotted += blackCells(6 + i, 23, 31);
        }
        assertEquals(16, solid);
        assertTrue("dotted " + dotted, dotted > 4 && dotted < solid);
        command("Тип линии");
        Emu.waitFor(PaintCanvas3.class, 2000);
        option("Улучшить эллипсы");
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertFalse(PaintCanvas3.ellipseSmooth);
    }

    @Test
    public void framesOutlinedOrFilledWithRounding() throws Exception {
        shape(10, 2, 2, 10, 8);
        cells(BLACK, 2, 2, 10, 8, 6, 2, 2, 5, 10, 5, 6, 8);
        cells(WHITE, 6, 5, 3, 3, 11, 8);
        shape(11, 14, 2, 20, 8);
        cells(BLACK, 14, 2, 20, 8, 17, 5);
        cells(WHITE, 21, 8, 14, 9, 13, 2);
        // Commands › Rounding: the slider value is the corner arc
        command("Скругление");
        Emu.waitFor(SliderCanvas.class, 2000);
        // Six '#' presses give cornerRadius 6, so this slider moves by one per press. Rounded
        // frames leave the box corners white.
        Emu.keys('#', '#', '#', '#', '#', '#');
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(6, PaintCanvas3.cornerRadius);
        shape(10, 2, 12, 12, 20);
        cells(BLACK, 7, 12, 7, 20, 2, 16, 12, 16);
        cells(WHITE, 2, 12, 12, 20, 7, 16);
        shape(11, 16, 12, 26, 20);
        cells(BLACK, 21, 16, 17, 13, 21, 12, 21, 20);
        cells(WHITE, 16, 12, 26, 12, 27, 16);
        command("Скругление");
        Emu.waitFor(SliderCanvas.class, 2000);
        Emu.key('0');
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals(0, PaintCanvas3.cornerRadius);
    }

    /** Text tool at (x, y): 5 opens the text box, OK with the text opens the placing screen. */
    static void text(int x, int y, String text) throws Exception {
        tool(14);
        at(x, y);
        Emu.key('5');
        Emu.waitFor(NameInputBox2.class, 2000);
        Emu.type(text);
        Emu.command(Command.OK);
        // OK on the text box leads to the placing screen (FontState), which has printMode off.
        Emu.waitFor(FontState.class, 2000);
        assertFalse(FontState.printMode);
    }

    @Test
    public void textIsPlacedStyledAndDrawnInTheSystemFontOrTheLoadedBitmapFont() throws Exception {
        text(1, 3, "HI");
        assertEquals(1, FontState.posX);
        assertEquals(3, FontState.posY);
        Emu.key(Emu.RIGHT);
        Emu.key('1');
        // RIGHT moves the text one cell to x = 2 and '1' sets fontFlags 1. The empty row 5 shows
        // that nothing is drawn until the right soft key.
        assertEquals(2, FontState.posX);
        assertEquals(1, FontState.fontFlags);
        assertEquals(0, blackCells(5, 0, 31));
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        int ink = 0;
        for (int y = 0; y < 32; y++) {
            ink += blackCells(y, 0, 31);
            // Because the text starts at column 2 and row 3, columns 0–1 and the rows above 3 must
            // stay blank.
            assertEquals(0, blackCells(y, 0, 1));
            assertTrue(y >= 3 || blackCells(y, 0, 31) == 0);
        }
        assertTrue("ink " + ink, ink > 10);
        // 0 on the placing screen opens the text box again; its Cancel clears the text, draws nothing
        text(20, 20, "HI");
        Emu.key('0');
        Emu.waitFor(NameInputBox2.class, 2000);
        Emu.command(Command.CANCEL);
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertEquals("", FontState.textContent);
        assertEquals(0, blackCells(22, 18, 31));
        // a bitmap font (height 2; "A" is 2 wide: row 0 both pixels, row 1 the left one) loaded
        // as Fonts › Load sends it; '2' on the placing screen doubles the scale
        try (FileOutputStream out = new FileOutputStream(new File(Emu.disk, "t.fnt"))) {
            out.write(new byte[] {2, 0, 65, 0, 2, 0, 1, 0, 3, 0, 1, 0});
        }
        // The chosen path and the command are set directly instead of going through the file
        // browser, and the next paint runs the command. The right soft key closes the dialog it
        // opens.
        FileBrowser.pendingPath = "c:/t.fnt";
        PaintCanvas3.pendingCommand = "Выбрали шрифт";
        Emu.paint();
        assertTrue(BitmapFont.loaded);
        assertTrue(PaintCanvas3.dialogOpen);
        Emu.key(Emu.RIGHT_SOFT);
        text(5, 24, "A");
        Emu.key('2');
        assertEquals(2, FontState.scaleFactor);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        // At scale 2 each font pixel covers 2x2 cells. Row 0 of "A" fills columns 5–8 on rows
        // 24–25, and row 1 fills columns 5–6 on rows 26–27.
        cells(BLACK, 5, 24, 8, 24, 5, 25, 8, 25, 5, 26, 6, 27);
        cells(WHITE, 7, 26, 8, 27, 9, 24, 5, 28, 4, 24);
        PaintCanvas3.pendingCommand = "Закрыть шрифт";
        Emu.paint();
        assertFalse(BitmapFont.loaded);
    }

    @Test
    public void undoSwapsBackThePictureBeforeTheLastChange() throws Exception {
        at(4, 4);
        Emu.key('5');
        assertEquals(BLACK, px(4, 4));
        // UP undoes, and a second UP brings the change back, so undo swaps with the previous
        // picture rather than stepping further back.
        Emu.key(Emu.UP);
        assertEquals(WHITE, px(4, 4));
        Emu.key(Emu.UP);
        assertEquals(BLACK, px(4, 4));
    }
}

/*
 * Drives the 8-bit program key by key and checks each selection-grid command against pixel
 * snapshots. Every test gets a fresh picture from picture(), takes snap() before acting, reaches
 * the command through select() and grid(), and positions a stamp or cursor with place() or
 * steer(). It then compares px() values with the snapshot, and assertUnchangedOutside() shows that
 * nothing changed beyond the touched rectangle. The helpers are static and shared with
 * SelectionCheckTest. Each helper ends by waiting for a named screen, so the next key always lands
 * where it is expected.
 */
package tallavex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The selection grid ('#' on the work screen, PaintCanvas2 tab 2) in an 8-bit session. Each test
 * starts from a new 32x32 picture: white (index 255) with a black block (index 0) at x 4..9, y 2..5,
 * drawn by the program's own Select and Fill sel.
 */
public class SelectionTest {
    /**
     * These are palette indices, not RGB, because px() returns indices in this session;
     * packPaletteColor turns an index into its colour where RGB matters.
     */
    static final int W = 255, B = 0;

    @BeforeClass
    public static void start() throws Exception {
        Emu.workScreen(0);
    }

    @Before
    public void picture() throws Exception {
        // The program picks up pendingCommand and opens ResizeCanvas. Accepting it with the right
        // soft key, then OptionsCanvas with FIRE, gives the new blank picture.
        PaintCanvas3.pendingCommand = "Создать файл";
        on(ResizeCanvas.class);
        Emu.key(Emu.RIGHT_SOFT);
        on(OptionsCanvas.class);
        Emu.key(Emu.FIRE);
        on(PaintCanvas3.class);
        // The block is drawn in the current drawing colour, which must be black; that is why the
        // one-colour mosaic test sets the colour back to B before it ends.
        select(4, 2, 9, 5);
        grid(6);
        on(PaintCanvas3.class);
        // The block's corners and the pixel just beyond each side are checked, so a selection that
        // is one pixel too small or too large fails here rather than later.
        assertEquals(B, px(4, 2));
        assertEquals(B, px(9, 5));
        assertEquals(W, px(3, 2));
        assertEquals(W, px(10, 5));
    }

    // --- driving helpers ---

    static int px(int x, int y) {
        return PaintCanvas3.readCachedPixel(x, y);
    }

    static int[][] snap() {
        // Snapshots are indexed [x][y], so s.length is the width and s[0].length the height,
        // matching old[x][y] in the tests.
        int[][] s = new int[PaintCanvas3.imageWidth][PaintCanvas3.imageHeight];
        for (int x = 0; x < s.length; x++) {
            for (int y = 0; y < s[0].length; y++) {
                s[x][y] = px(x, y);
            }
        }
        return s;
    }

    /** Waits for the screen and paints it once more, so that its first paint has laid it out. */
    static void on(Class<? extends Displayable> c) throws Exception {
        // The 5000 passed to waitFor bounds the wait for the screen; the extra paint makes layout
        // fields such as zoom and gridOriginX current before a test reads them.
        Emu.waitFor(c, 5000);
        Emu.paint();
    }

    /** '#' on the work screen, then '6'/'8' to the cell and '5'. */
    static void grid(int cell) throws Exception {
        on(PaintCanvas3.class);
        Emu.key('#');
        on(PaintCanvas2.class);
        // Tab 2 holds the selection grid; on any other tab the loops below would pick a different
        // command.
        assertEquals(2, PaintCanvas2.tab);
        // The loops assume five columns, with cells numbered row by row: '6' moves one column
        // until the column matches, and '8' moves one row within it. For example, from cell 0 to
        // cell 12, two presses of '6' reach 2, then '8' goes 7, 12. If a key moved otherwise, a
        // loop would never end.
        while (PaintCanvas2.selected % 5 != cell % 5) {
            Emu.key('6');
        }
        while (PaintCanvas2.selected != cell) {
            Emu.key('8');
        }
        // '5' runs the chosen cell's command.
        Emu.key('5');
    }

    /** Moves a screen's cursor with '4'/'6'/'2'/'8' until where() gives (x, y). */
    static void steer(int x, int y, java.util.function.Supplier<int[]> where) {
        for (int[] p = where.get(); p[0] != x || p[1] != y; p = where.get()) {
            // x is settled first and y after: '6' moves right, '4' left, '8' down toward larger y,
            // '2' up. For example, from (0, 0) to (2, 1) the keys are '6', '6', '8'. There is no
            // timeout, so a target the cursor cannot reach hangs the test.
            Emu.key(p[0] < x ? '6' : p[0] > x ? '4' : p[1] < y ? '8' : '2');
        }
    }

    /** Select: '5' at one corner, '5' at the other, left soft key back to the work screen. */
    static void select(int x0, int y0, int x1, int y1) throws Exception {
        // Cell 0 is Select, which opens DrawCanvas.
        grid(0);
        on(DrawCanvas.class);
        // The position adds the scroll offset, so steering reaches picture coordinates even when
        // the view has scrolled.
        java.util.function.Supplier<int[]> at = () -> new int[] {DrawCanvas.cursorX + DrawCanvas.scrollX,
                DrawCanvas.cursorY + DrawCanvas.scrollY};
        steer(x0, y0, at);
        Emu.key('5');
        steer(x1, y1, at);
        Emu.key('5');
        Emu.key(Emu.LEFT_SOFT);
        on(PaintCanvas3.class);
    }

    /** Moves the DrawCanvas2 stamp to (x, y) and places it with the right soft key. */
    static void place(int x, int y) throws Exception {
        on(DrawCanvas2.class);
        // Paste, Super paste, Shift and Duplicate all end on this stamp screen; coordinates again
        // include the scroll.
        steer(x, y, () -> new int[] {DrawCanvas2.cursorX + DrawCanvas2.scrollX, DrawCanvas2.cursorY + DrawCanvas2.scrollY});
        Emu.key(Emu.RIGHT_SOFT);
    }

    static void assertSelection(int x, int y, int w, int h) {
        // The selection's x, y, width and height are read from these PaintCanvas3 fields; the
        // labels tell which one failed.
        assertEquals("x", x, PaintCanvas3.originX);
        assertEquals("y", y, PaintCanvas3.originY);
        assertEquals("w", w, PaintCanvas3.gridStep);
        assertEquals("h", h, PaintCanvas3.mapHeight);
    }

    /** Every pixel outside the rectangle is as in the snapshot. */
    static void assertUnchangedOutside(int[][] old, int x, int y, int w, int h) {
        for (int i = 0; i < old.length; i++) {
            for (int j = 0; j < old[0].length; j++) {
                // A zero width and height make every pixel count as outside, so the whole picture
                // is compared; the sharpness and one-colour mosaic tests use this.
                if (i < x || i >= x + w || j < y || j >= y + h) {
                    assertEquals("pixel " + i + "," + j, old[i][j], px(i, j));
                }
            }
        }
    }

    // --- the jobs ---

    @Test
    public void selectTakesTwoCornersInAnyOrderAndDeselectSelectsAll() throws Exception {
        // The corners are inclusive and their order does not matter: (9, 5) and (3, 1) give x 3, y
        // 1, width 9 - 3 + 1 = 7, height 5 - 1 + 1 = 5.
        select(9, 5, 3, 1);
        assertSelection(3, 1, 7, 5);
        // Deselect (cell 1) stays on the grid screen with the whole 32x32 picture selected; the
        // left soft key then returns.
        grid(1);
        on(PaintCanvas2.class);
        assertSelection(0, 0, 32, 32);
        Emu.key(Emu.LEFT_SOFT);
        on(PaintCanvas3.class);
    }

    @Test
    public void copyFillsTheBufferAndPastePlacesIt() throws Exception {
        int[][] old = snap();
        select(3, 1, 6, 3);
        grid(3);
        on(PaintCanvas2.class);
        // Copy (cell 3) stays on PaintCanvas2 and fills the buffer with the 4x3 area;
        // readCellPixel reads it relative to its own corner.
        assertTrue(PaintCanvas3.hasFile);
        assertEquals(4, PaintCanvas3.altCols);
        assertEquals(3, PaintCanvas3.altHeight2);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                assertEquals(old[3 + x][1 + y], PaintCanvas3.readCellPixel(x, y));
            }
        }
        Emu.key(Emu.LEFT_SOFT);
        grid(4);
        place(20, 20);
        on(PaintCanvas3.class);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                assertEquals(old[3 + x][1 + y], px(20 + x, 20 + y));
            }
        }
        // Buffer (3, 2) is old (6, 3), inside the block, so it is black; buffer (0, 2) is old (3,
        // 3), left of the block, so it is white.
        assertEquals(B, px(23, 22));
        assertEquals(W, px(20, 22));
        assertUnchangedOutside(old, 20, 20, 4, 3);
    }

    @Test
    public void cutCopiesAndFillsWithTheBackgroundColour() throws Exception {
        int[][] old = snap();
        select(3, 1, 6, 3);
        // Cut (cell 2) returns straight to the work screen; the background here is white, so the
        // black part x 4..6, y 2..3 turns W.
        grid(2);
        on(PaintCanvas3.class);
        for (int x = 3; x <= 6; x++) {
            for (int y = 1; y <= 3; y++) {
                assertEquals(W, px(x, y));
                assertEquals(old[x][y], PaintCanvas3.readCellPixel(x - 3, y - 1));
            }
        }
        assertUnchangedOutside(old, 3, 1, 4, 3);
    }

    @Test
    public void duplicatePlacesACopyAndKeepsTheOriginal() throws Exception {
        int[][] old = snap();
        // The area x 8..11, y 4..6 straddles the block's corner: x 8..9 with y 4..5 is black, and
        // the rest is white.
        select(8, 4, 11, 6);
        grid(11);
        place(20, 10);
        on(PaintCanvas3.class);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                assertEquals(old[8 + x][4 + y], px(20 + x, 10 + y));
            }
        }
        // (20, 10) copies old (8, 4), black; (22, 12) copies old (10, 6), white. The original lies
        // outside the pasted area, so assertUnchangedOutside also shows it was kept.
        assertEquals(B, px(20, 10));
        assertEquals(W, px(22, 12));
        assertUnchangedOutside(old, 20, 10, 4, 3);
    }

    @Test
    public void shiftMovesTheSelection() throws Exception {
        // This selects the whole 6x4 block; after Shift, only x 20..25, y 20..23 may be black, and
        // its old place must be background white.
        select(4, 2, 9, 5);
        grid(10);
        place(20, 20);
        on(PaintCanvas3.class);
        int[][] now = snap();
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                boolean block = x >= 20 && x <= 25 && y >= 20 && y <= 23;
                assertEquals("pixel " + x + "," + y, block ? B : W, now[x][y]);
            }
        }
    }

    @Test
    public void superPasteBlendsWithTheOpacityAndSkipsTheTransparentColour() throws Exception {
        select(3, 1, 6, 3);
        grid(3);
        on(PaintCanvas2.class);
        Emu.key(Emu.LEFT_SOFT);
        grid(9);
        place(8, 4);
        on(SliderCanvas.class);
        // The assert below shows that each '#' raises the opacity by one from zero to 50.
        for (int i = 0; i < 50; i++) {
            Emu.key('#');
        }
        assertEquals(50, SliderCanvas.sliderValue);
        Emu.key(Emu.RIGHT_SOFT);
        on(PaintCanvas6.class);
        steer(0, 0, () -> new int[] {PaintCanvas6.cursorX + PaintCanvas6.scrollX, PaintCanvas6.cursorY + PaintCanvas6.scrollY});
        // The colour sampled here becomes the transparent one and must be W.
        Emu.key('5');
        assertEquals(W, PaintCanvas6.sampledColor);
        // The snapshot is taken just before the confirming key, so the outside check compares
        // against the picture as it was at confirmation.
        int[][] old = snap();
        Emu.key(Emu.RIGHT_SOFT);
        on(PaintCanvas3.class);
        // The buffer's white is transparent; its black is mixed half and half with the picture.
        assertEquals(B, px(8, 4));
        assertEquals(W, px(10, 4));
        assertEquals(B, px(9, 5));
        // At (11, 5), buffer black is mixed half and half with picture white. Each of the three
        // channels must fall strictly between 0x40 and 0xc0, which lets the palette round around
        // the mid value.
        int grey = PaintCanvas3.packPaletteColor(px(11, 5));
        for (int shift = 0; shift < 24; shift += 8) {
            int level = grey >> shift & 0xff;
            assertTrue(Integer.toHexString(grey), level > 0x40 && level < 0xc0);
        }
        assertUnchangedOutside(old, 8, 4, 4, 3);
    }

    @Test
    public void clearFillsTheSelectionWithTheBackgroundColour() throws Exception {
        int[][] old = snap();
        select(3, 1, 6, 3);
        // Clear (cell 5) fills x 3..6, y 1..3 with W; the part of the block in that area turns
        // white.
        grid(5);
        on(PaintCanvas3.class);
        for (int x = 3; x <= 6; x++) {
            for (int y = 1; y <= 3; y++) {
                assertEquals(W, px(x, y));
            }
        }
        assertUnchangedOutside(old, 3, 1, 4, 3);
        // The work screen shows it: (5, 3) is cleared, (7, 3) still black.
        int[] screen = Emu.paint();
        // A picture pixel maps to the screen at its distance from offsetX/offsetY times zoom, plus
        // gridOriginX/baseY. Stepping 2 * z to the right reaches picture (7, 3), which lies
        // outside the selection and still inside the block.
        int z = PaintCanvas3.zoom, sx = PaintCanvas3.gridOriginX + (5 - PaintCanvas3.offsetX) * z;
        int sy = PaintCanvas3.baseY + (3 - PaintCanvas3.offsetY) * z;
        assertEquals(0xffffff, screen[sy * Emu.W + sx] & 0xffffff);
        assertEquals(0x000000, screen[sy * Emu.W + sx + 2 * z] & 0xffffff);
    }

    @Test
    public void fillPaintsTheSelectionWithTheDrawingColour() throws Exception {
        int[][] old = snap();
        select(8, 4, 11, 6);
        // Fill (cell 6) paints every pixel of x 8..11, y 4..6 black, including the white x 10..11
        // and the white row y 6.
        grid(6);
        on(PaintCanvas3.class);
        for (int x = 8; x <= 11; x++) {
            for (int y = 4; y <= 6; y++) {
                assertEquals(B, px(x, y));
            }
        }
        assertUnchangedOutside(old, 8, 4, 4, 3);
    }

    @Test
    public void invertTurnsTheSelectedIndicesOver() throws Exception {
        int[][] old = snap();
        select(3, 1, 6, 3);
        grid(8);
        on(PaintCanvas3.class);
        for (int x = 3; x <= 6; x++) {
            for (int y = 1; y <= 3; y++) {
                // With indices 0..255, inverting maps B to 255 and W to 0.
                assertEquals(255 - old[x][y], px(x, y));
            }
        }
        assertUnchangedOutside(old, 3, 1, 4, 3);
    }

    @Test
    public void sharpnessRunsOnASelectionSmallerThanThePicture() throws Exception {
        int[][] old = snap();
        // The 11x7 area x 2..12, y 1..7 holds the whole block plus a white margin and is smaller
        // than the picture; effectsList(9) and done() from EffectsTest open and leave the effect.
        select(2, 1, 12, 7);
        EffectsTest.effectsList(9);
        on(SliderCanvas.class);
        Emu.key('5');
        Emu.key(Emu.RIGHT_SOFT);
        EffectsTest.done();
        // black and white are the ends of the scale, so sharpening keeps them
        assertUnchangedOutside(old, 0, 0, 0, 0);
    }

    @Test
    public void invertAllInvertsTheColoursOfThePicture() throws Exception {
        int[][] old = snap();
        int black = PaintCanvas3.packPaletteColor(B), white = PaintCanvas3.packPaletteColor(W);
        grid(7);
        on(PaintCanvas3.class);
        // In 8-bit mode Invert all (cell 7) sets invertedAll and changes only the palette, so each
        // index keeps its place, and black's colour becomes 0xffffff - 0 = 0xffffff.
        assertTrue(PaintCanvas3.invertedAll);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                assertEquals(old[x][y], px(x, y));
            }
        }
        // The 8-bit picture keeps its indices; its palette is inverted.
        assertEquals(0xffffff - black, PaintCanvas3.packPaletteColor(B));
        assertEquals(0xffffff - white, PaintCanvas3.packPaletteColor(W));
    }

    @Test
    public void mirrorLeftRightAndTopBottom() throws Exception {
        int[][] old = snap();
        select(0, 0, 31, 31);
        // Mirror (cell 13) opens OptionsCanvas2; confirming at once takes its first choice,
        // left-right, so new (x, y) is old (31 - x, y).
        grid(13);
        on(OptionsCanvas2.class);
        Emu.key(Emu.RIGHT_SOFT);
        on(PaintCanvas3.class);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                assertEquals(old[31 - x][y], px(x, y));
            }
        }
        old = snap();
        select(20, 0, 31, 9);
        grid(13);
        on(OptionsCanvas2.class);
        // DOWN takes the second choice, top-bottom. After the first mirror the block lies at x
        // 22..27, y 2..5; flipping y 0..9 maps it to y 4..7. So (22, 4) is black and (22, 8), from
        // old (22, 1), is white.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT_SOFT);
        on(PaintCanvas3.class);
        for (int x = 20; x < 32; x++) {
            for (int y = 0; y < 10; y++) {
                assertEquals(old[x][9 - y], px(x, y));
            }
        }
        assertEquals(B, px(22, 4));
        assertEquals(W, px(22, 8));
        assertUnchangedOutside(old, 20, 0, 12, 10);
    }

    @Test
    public void rotateTurnsASquareSelection() throws Exception {
        int[][] old = snap();
        select(0, 0, 9, 9);
        grid(14);
        on(OptionsCanvas2.class);
        Emu.key(Emu.RIGHT_SOFT);
        on(PaintCanvas3.class);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                // Rotate (cell 14) maps new (x, y) to old (y, 9 - x) in the 10x10 square. For
                // example, (4, 4) comes from old (4, 5), black, and (4, 3) from old (3, 5), white.
                assertEquals("pixel " + x + "," + y, old[y][9 - x], px(x, y));
            }
        }
        assertEquals(B, px(4, 4));
        assertEquals(W, px(4, 3));
        assertUnchangedOutside(old, 0, 0, 10, 10);
    }

    @Test
    public void rotateRefusesANonSquareSelection() throws Exception {
        int[][] old = snap();
        // A 10x6 area is not square, so no options screen opens; a dialog titled Strings.get(76)
        // appears instead, and the picture stays as it was.
        select(0, 0, 9, 5);
        grid(14);
        on(PaintCanvas3.class);
        assertTrue(PaintCanvas3.dialogOpen);
        assertEquals(Strings.get(76), InfoCanvas.titleText);
        assertArrayEquals(old, snap());
        Emu.key(Emu.RIGHT_SOFT);
        assertFalse(PaintCanvas3.dialogOpen);
    }

    @Test
    public void mosaicTilesTheBufferOverTheSelection() throws Exception {
        // The buffer is the 3x2 area x 3..5, y 1..2: the first row white, the second white, black,
        // black.
        select(3, 1, 5, 2);
        grid(3);
        on(PaintCanvas2.class);
        Emu.key(Emu.LEFT_SOFT);
        int[][] old = snap();
        select(12, 20, 19, 25);
        grid(12);
        on(PaintCanvas6.class);
        steer(1, 0, () -> new int[] {PaintCanvas6.cursorX + PaintCanvas6.scrollX, PaintCanvas6.cursorY + PaintCanvas6.scrollY});
        Emu.key('5');
        Emu.key(Emu.RIGHT_SOFT);
        on(OptionsCanvas2.class);
        // The tiling repeats every 3 pixels in x and every 2 in y from the selection corner. Where
        // the tile equals the sampled transparent colour the old pixel stays, so (13, 21) gets
        // buffer (1, 1), black.
        Emu.key(Emu.RIGHT_SOFT); // everywhere: no colour step
        on(PaintCanvas3.class);
        for (int x = 12; x < 20; x++) {
            for (int y = 20; y < 26; y++) {
                int b = PaintCanvas3.readCellPixel((x - 12) % 3, (y - 20) % 2);
                assertEquals("pixel " + x + "," + y, b == PaintCanvas6.sampledColor ? old[x][y] : b, px(x, y));
            }
        }
        assertEquals(B, px(13, 21));
        assertUnchangedOutside(old, 12, 20, 8, 6);
    }

    /** After the colour picker, Tile's second choice asks for the colour and tiles only its cells. */
    @Test
    public void mosaicOverOneColourAfterThePicker() throws Exception {
        select(3, 1, 5, 2);
        grid(3);
        on(PaintCanvas2.class);
        Emu.key(Emu.LEFT_SOFT); // the buffer: white row, then white, black, black
        on(PaintCanvas3.class);
        int c = 3;
        // SaveTest.colour(3) sets the drawing colour to index 3; the pencil then paints (12, 21)
        // and (13, 21) with it on the work screen.
        SaveTest.colour(c);
        java.util.function.Supplier<int[]> cursor = () -> new int[] {PaintCanvas3.cursorX2 + PaintCanvas3.offsetX,
                PaintCanvas3.cursorY2 + PaintCanvas3.offsetY};
        steer(12, 21, cursor);
        Emu.key('5');
        steer(13, 21, cursor);
        Emu.key('5');
        int[][] old = snap();
        select(12, 20, 19, 25);
        grid(12);
        on(PaintCanvas6.class);
        steer(1, 0, () -> new int[] {PaintCanvas6.cursorX + PaintCanvas6.scrollX, PaintCanvas6.cursorY + PaintCanvas6.scrollY});
        Emu.key('5'); // white is transparent
        Emu.key(Emu.RIGHT_SOFT);
        on(OptionsCanvas2.class);
        // DOWN takes Tile's second choice, which adds the colour-picker step on PaintCanvas5.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT_SOFT);
        on(PaintCanvas5.class);
        steer(13, 21, () -> new int[] {PaintCanvas5.cursorX + PaintCanvas5.scrollX, PaintCanvas5.cursorY + PaintCanvas5.scrollY});
        Emu.key('5');
        assertEquals(c, PaintCanvas5.pickedColor);
        Emu.key(Emu.RIGHT_SOFT);
        on(PaintCanvas3.class);
        // only (13, 21) is of the colour and under a black buffer pixel
        assertEquals(B, px(13, 21));
        // (12, 21) is under buffer white, which is transparent, so it keeps c. (14, 21) is under
        // buffer black but is W, not c, so it stays W.
        assertEquals(c, px(12, 21));
        assertEquals(W, px(14, 21));
        old[13][21] = B;
        // Apart from the one expected change written into old, the zero-sized rectangle compares
        // the whole picture.
        assertUnchangedOutside(old, 0, 0, 0, 0);
        SaveTest.colour(B); // black again for the next picture
    }

    @Test
    public void cropKeepsOnlyTheSelection() throws Exception {
        int[][] old = snap();
        select(3, 1, 6, 3);
        // RIGHT opens the MainCanvas menu; '8' steps until the cursor's text-list index is 6, and
        // '5' runs that entry.
        Emu.key(Emu.RIGHT);
        on(MainCanvas.class);
        while (Painter.getTextListIndex(MainCanvas.cursor) != 6) {
            Emu.key('8');
        }
        Emu.key('5');
        on(PaintCanvas3.class);
        assertEquals(4, PaintCanvas3.imageWidth);
        assertEquals(3, PaintCanvas3.imageHeight);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                assertEquals(old[3 + x][1 + y], px(x, y));
            }
        }
    }

    @Test
    public void canvasSizeAddsBackgroundAndKeepsThePicture() throws Exception {
        int[][] old = snap();
        PaintCanvas3.pendingCommand = "Размер холста";
        on(ResizeCanvas.class);
        for (int i = 0; i < 8; i++) {
            // Each RIGHT widens the picture by one, 32 + 8 = 40. After DOWN, two presses of LEFT
            // make the height 30. Columns 32..39 are filled with white, and rows 30..31 are
            // dropped.
            Emu.key(Emu.RIGHT);
        }
        Emu.key(Emu.DOWN);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.RIGHT_SOFT);
        on(PaintCanvas3.class);
        assertEquals(40, PaintCanvas3.imageWidth);
        assertEquals(30, PaintCanvas3.imageHeight);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                assertEquals("pixel " + x + "," + y, x < 32 ? old[x][y] : W, px(x, y));
            }
        }
    }

    @Test
    public void rasterSizeScalesThePicture() throws Exception {
        int[][] old = snap();
        PaintCanvas3.pendingCommand = "Размер растра";
        on(ResizeCanvas.class);
        // Sixteen presses of LEFT on each axis halve 32 to 16. The asserts below show that new (x,
        // y) takes old (2x + 1, 2y + 1); for example, new (2, 1) reads old (5, 3), black.
        for (int i = 0; i < 16; i++) {
            Emu.key(Emu.LEFT);
        }
        Emu.key(Emu.DOWN);
        for (int i = 0; i < 16; i++) {
            Emu.key(Emu.LEFT);
        }
        Emu.key(Emu.RIGHT_SOFT);
        on(PaintCanvas3.class);
        assertEquals(16, PaintCanvas3.imageWidth);
        assertEquals(16, PaintCanvas3.imageHeight);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                assertEquals("pixel " + x + "," + y, old[2 * x + 1][2 * y + 1], px(x, y));
            }
        }
    }

    @Test
    public void sizeDialogsKeepTheSizeBetweenOneAndTheBuffer() throws Exception {
        for (String command : new String[] {"Размер холста", "Размер растра"}) {
            PaintCanvas3.pendingCommand = command;
            on(ResizeCanvas.class);
            // Typing past the limit leaves the width at PaintCanvas3.clipW. The height typed as
            // 9999 then 0 ends at 1, and LEFT from 1 jumps to PaintCanvas3.gradientEnd. The left
            // soft key then leaves the dialog with the picture still 32 wide.
            Emu.keys('9', '9', '9', '9');
            assertEquals(PaintCanvas3.clipW, ResizeCanvas.width);
            Emu.key(Emu.DOWN);
            Emu.keys('9', '9', '9', '9', '0');
            assertEquals(1, ResizeCanvas.height);
            Emu.key(Emu.LEFT);
            assertEquals(PaintCanvas3.gradientEnd, ResizeCanvas.height);
            Emu.key(Emu.LEFT_SOFT);
            on(PaintCanvas3.class);
            assertEquals(32, PaintCanvas3.imageWidth);
        }
    }
}

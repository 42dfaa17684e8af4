/*
 * Runs two selection-grid checks in the session that Emu.workScreen(1) opens, driving the program
 * through the static helpers of SelectionTest. Nothing resets the picture between tests, so each
 * test draws its own black block with select and Fill sel. The copy buffer and the picture left by
 * one test carry into the next.
 */
package tallavex;

import static org.junit.Assert.*;
import static tallavex.SelectionTest.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The selection grid in a 24-bit session. Only a restart empties the buffer, so the test of the
 * commands that need one runs first (name order), before another test copies.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelectionCheckTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.workScreen(1);
        // Stops the whole class at setup if this session starts with dualBuffer set.
        assertFalse(PaintCanvas3.dualBuffer);
    }

    @Test
    public void bufferCommandsWithAnEmptyBufferSaySoAndChangeNothing() throws Exception {
        assertFalse(PaintCanvas3.hasFile);
        select(4, 2, 9, 5);
        grid(6);
        int[][] old = snap();
        // Paste, SuperPaste, Tile
        int[][] cellAndTitle = {{4, 109}, {9, 109}, {12, 115}};
        for (int[] c : cellAndTitle) {
            grid(c[0]);
            on(PaintCanvas3.class);
            assertTrue(PaintCanvas3.dialogOpen);
            assertEquals(InfoCanvas.MODE_TWO, InfoCanvas.selectedIndex);
            assertEquals(Strings.get(c[1]), InfoCanvas.titleText);
            // The refused command must leave every pixel as it was before the cell was chosen.
            assertArrayEquals(old, snap());
            Emu.key(Emu.RIGHT_SOFT);
            assertFalse(PaintCanvas3.dialogOpen);
            assertTrue(Emu.current() instanceof PaintCanvas3);
        }
        assertFalse(PaintCanvas3.hasFile);
    }

    @Test
    public void invertAllInvertsThePictureAndTheBuffer() throws Exception {
        select(4, 2, 9, 5);
        grid(6);
        select(3, 1, 6, 3);
        grid(3);
        on(PaintCanvas2.class);
        Emu.key(Emu.LEFT_SOFT);
        int[][] old = snap();
        int[][] buffer = new int[4][3];
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                buffer[x][y] = PaintCanvas3.readCellPixel(x, y);
            }
        }
        // The buffer is the 4x3 copy of x 3..6, y 1..3. Its corner (3, 2) is picture (6, 3),
        // inside the block, so opaque black; (0, 0) is picture (3, 1), opaque white.
        assertEquals(0xff000000, buffer[3][2]);
        assertEquals(0xffffffff, buffer[0][0]);
        grid(7);
        on(PaintCanvas3.class);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                // XOR with 0xffffff flips the RGB bits and keeps alpha, so 0xff000000 must become
                // 0xffffffff. Here the pixels themselves change, where the 8-bit session inverts
                // only the palette.
                assertEquals(old[x][y] ^ 0xffffff, px(x, y));
            }
        }
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                assertEquals(buffer[x][y] ^ 0xffffff, PaintCanvas3.readCellPixel(x, y));
            }
        }
    }
}

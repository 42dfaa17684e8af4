/*
 * Drives the emulated paint program in its 24-bit session and checks effects by the pixels read
 * back. Each test writes PNG files with the OpenTest helpers, opens them with openAs, runs a
 * dialog by key presses through the EffectsTest helpers and compares the picture with colours
 * worked out in Java.
 */
package tallavex;

import static org.junit.Assert.*;
import static tallavex.OpenTest.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

/** Effects in the 24-bit session, on pictures opened with File > Open... > "???". */
public class EffectsRgbTest {

    @BeforeClass
    public static void start() throws Exception {
        // Session 1 is the 24-bit work screen, and both tests rely on dualBuffer being off there.
        Emu.workScreen(1);
        assertFalse(PaintCanvas3.dualBuffer);
    }

    /** Ex-channel with R <- 255-G, G <- 255-B, B <- 255-R, over every channel value 0..255. */
    @Test
    public void exChannelInvertsEveryValueWithNoCarry() throws Exception {
        int[] rgb = new int[256];
        for (int i = 0; i < 256; i++) {
            // Red i, green i+85 and blue i+170, each wrapped to a byte, so every channel runs
            // through all 256 values; for example i = 200 gives 200, 29, 114.
            rgb[i] = i << 16 | (i + 85 & 255) << 8 | (i + 170 & 255);
        }
        write("ramp.png", png(16, 16, rgb));
        openAs(6, "c:/ramp.png");
        assertPicture(16, 16, rgb);
        EffectsTest.effectsList(12);
        screen(ColorCanvas2.class);
        // The key sequence sets the inverting channel mapping the javadoc describes: right steps
        // within a row, DOWN moves to the next row, and RIGHT_SOFT confirms.
        for (int i = 0; i < 6; i++) {
            press(Emu.RIGHT);
        }
        press(Emu.DOWN);
        for (int i = 0; i < 6; i++) {
            press(Emu.RIGHT);
        }
        press(Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT_SOFT);
        EffectsTest.done();
        for (int i = 0; i < 256; i++) {
            int r = rgb[i] >> 16, g = rgb[i] >> 8 & 255, b = rgb[i] & 255;
            // Shift binds looser than minus, so this is (255 - g) << 16; i = 0 with 0, 85, 170
            // expects 170, 85, 255.
            rgb[i] = 255 - g << 16 | 255 - b << 8 | 255 - r;
        }
        assertPicture(16, 16, rgb);
    }

    /** A picture opened and saved after Stroke is the file's picture. */
    @Test
    public void afterStrokeAnOpenedPictureSavesAsTheFileHoldsIt() throws Exception {
        int[] ramp = new int[16];
        for (int i = 0; i < 16; i++) {
            // (i*16) << 16 gives red 0, 16 ... 240 with green and blue 0.
            ramp[i] = i * 16 << 16;
        }
        write("dots.png", png(4, 1, 0x0A141E, WHITE, WHITE, 0x0A141E));
        write("ramp16.png", png(16, 1, ramp));
        openAs(6, "c:/dots.png");
        EffectsTest.grid(12);
        screen(SliderCanvas.class);
        press(Emu.RIGHT_SOFT);
        EffectsTest.done();
        openAs(6, "c:/ramp16.png");
        SaveTest.saveAs(SaveTest.BMP24, "c:/ramp16.bmp");
        BufferedImage im = SaveTest.image("ramp16.bmp");
        for (int i = 0; i < 16; i++) {
            // Alpha is masked off, and hex strings make a failure show both colours.
            assertEquals("pixel " + i, Integer.toHexString(ramp[i]), Integer.toHexString(im.getRGB(i, 0) & 0xFFFFFF));
        }
    }
}

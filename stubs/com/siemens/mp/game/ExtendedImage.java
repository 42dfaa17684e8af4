// Stand-in for the Siemens game API com.siemens.mp.game.ExtendedImage (Siemens phones only; not
// on Maven Central). ScreenImage compiles against it, and under the Siemens profile
// ImageRenderers picks ScreenImage when this class loads, so it really works: it wraps a mutable
// Image with 1 = black and 0 = any other colour, the same rule as PixelCanvas.
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExtendedImage {
    private final Image image;
    private Graphics graphics;
    private final int[] pixel = new int[1];

    public ExtendedImage(Image image) {
        this.image = image;
    }

    /** 1 for a black pixel, 0 otherwise. */
    public int getPixel(int x, int y) {
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return (pixel[0] & 0xFFFFFF) == 0 ? 1 : 0;
    }

    /** Nonzero paints the pixel black, zero white. */
    public void setPixel(int x, int y, byte color) {
        if (graphics == null) {
            graphics = image.getGraphics();
        }
        graphics.setColor(color != 0 ? 0x000000 : 0xFFFFFF);
        graphics.fillRect(x, y, 1, 1);
    }

    /** Nothing on the host: the program never relies on it. */
    public void blitToScreen(int x, int y) {
    }
}

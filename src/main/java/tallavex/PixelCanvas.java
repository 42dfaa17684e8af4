/*
 * Keeps an ARGB copy of the image's pixels beside its Graphics, so isBlack reads the array and
 * setPixelGray updates both; setImage must run first.
 */
package tallavex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelCanvas {
    static int width;
    static int height;
    static Graphics graphics;
    static int[] pixels;
    static Image image;

    static int isBlack(int x, int y) {
        // Row-major index; alpha is ignored.
        return (pixels[x + y*width] & 0xFFFFFF)==0 ? 1 : 0;
    }

    static void setPixelGray(int x, int y, int value) {
        graphics.setColor(255 - value * 255, 255 - value * 255, 255 - value * 255);
        graphics.fillRect(x, y, 1, 1);
        // value 1 stores 0 (black) and 0 stores 0xFFFFFF, matching the painted colour.
        pixels[x + y*width] = (1 - value) * 0xFFFFFF;
    }

    static void setImage(Image img) {
        image = img;
        graphics = image.getGraphics();
        width = img.getWidth();
        height = img.getHeight();

        try {
            // On OutOfMemoryError pixels stays null.
            pixels = null;
            pixels = new int[width * height];
            img.getRGB(pixels, 0, width, 0, 0, width, height);
        } catch(OutOfMemoryError ex) { }
    }
}

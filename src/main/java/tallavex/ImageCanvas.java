/*
 * Reads and paints single pixels of the image given to setImage, which must be called first
 * because the other methods use its image and Graphics.
 */
package tallavex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCanvas {
    static int width;
    static int height;
    static Graphics graphics;
    static int[] buffer;
    static Image image;

    static int isBlack(int x, int y) {
        buffer = new int[1];
        image.getRGB(buffer, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so only RGB 000000 returns 1.
        return (buffer[0] & 0xFFFFFF)==0 ? 1 : 0;
    }

    static void drawPixel(int x, int y, int gray) {
        graphics.setColor(255 - gray * 255, 255 - gray * 255, 255 - gray * 255);
        graphics.fillRect(x, y, 1, 1);
    }

    static void setImage(Image img) {
        image = img;
        graphics = image.getGraphics();
        width = img.getWidth();
        height = img.getHeight();
    }
}

/*
 * Wraps images in the Siemens ExtendedImage class to read and write pixels of one stored image and
 * to blit any image straight to the screen.
 */
package tallavex;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Image;

public class ScreenImage {
    static ExtendedImage image;

    static int getPixel(int x, int y) {
        return image.getPixel(x, y);
    }

    static void setPixel(int x, int y, int value) {
        image.setPixel(x, y, (byte)value);
    }

    static void setImage(Image img) {
        image = new ExtendedImage(img);
    }

    static void blitImage(Image img, int x, int y) {
        ExtendedImage tmp = new ExtendedImage(img);
        tmp.blitToScreen(x, y);
    }
}

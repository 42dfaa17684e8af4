// Stand-in for javax.microedition.lcdui.Image of microemu-midp 2.0.4. MicroEmulator decodes image
// bytes with java.awt.Toolkit, which reads PNG, GIF and JPEG but not BMP, while the phones the
// program is made for decode BMP as well: the font packer and the BMP-letter mosaic hand BMP files
// to createImage(byte[],int,int). It re-declares all of microemu's Image members with the same
// behaviour, except that bytes starting with "BM" are decoded with javax.imageio. It must precede
// microemu-midp on the run class path (system class loader), or it is ignored.
package javax.microedition.lcdui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.device.DeviceFactory;

public class Image {

    public Image() {
    }

    public static Image createImage(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        return DeviceFactory.getDevice().getDeviceDisplay().createImage(width, height);
    }

    public static Image createImage(String name) throws IOException {
        return DeviceFactory.getDevice().getDeviceDisplay().createImage(name);
    }

    public static Image createImage(Image source) {
        return DeviceFactory.getDevice().getDeviceDisplay().createImage(source);
    }

    public static Image createImage(byte[] data, int offset, int length) {
        // Only data beginning with "BM" is handled apart from microemu: javax.imageio decodes it,
        // its ARGB pixels are copied out and passed to createRGBImage, with alpha processed only
        // when the colour model has alpha. Unlike the MIDP rule, a length running past the array's
        // end is cut short by ByteArrayInputStream here instead of throwing
        // ArrayIndexOutOfBoundsException.
        if (length > 1 && data[offset] == 'B' && data[offset + 1] == 'M') {
            java.awt.image.BufferedImage bmp = null;
            try {
                bmp = javax.imageio.ImageIO.read(new ByteArrayInputStream(data, offset, length));
            } catch (IOException e) {
                // answered below as microemu answers undecodable data
            }
            if (bmp == null) {
                throw new IllegalArgumentException("unreadable BMP");
            }
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] rgb = bmp.getRGB(0, 0, w, h, null, 0, w);
            return createRGBImage(rgb, w, h, bmp.getColorModel().hasAlpha());
        }
        return DeviceFactory.getDevice().getDeviceDisplay().createImage(data, offset, length);
    }

    public Graphics getGraphics() {
        throw new IllegalStateException("Image is immutable");
    }

    public int getHeight() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    public boolean isMutable() {
        return false;
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
    }

    public static Image createImage(InputStream stream) throws IOException {
        return DeviceFactory.getDevice().getDeviceDisplay().createImage(stream);
    }

    public static Image createImage(Image image, int x, int y, int width, int height, int transform) {
        return DeviceFactory.getDevice().getDeviceDisplay().createImage(image, x, y, width, height, transform);
    }

    public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        return DeviceFactory.getDevice().getDeviceDisplay().createRGBImage(rgb, width, height, processAlpha);
    }
}

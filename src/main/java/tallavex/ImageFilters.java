/*
 * Static bitmap filters for MIDP images: two 2x upscalers, a nearest-neighbour resizer, and a
 * tiler that draws a stamp for each dark mask pixel. The upscalers and the resizer first draw the
 * source into a fresh mutable image, which starts white, so transparent source pixels read back as
 * opaque white. They then read it one row at a time with getRGB. The upscalers fill an int array
 * that createRGBImage turns into an image with alpha. The methods share no state.
 */
package tallavex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFilters
{
  /**
   * Caps a channel at 255 only, and anything at or below 255 passes unchanged, so
   * upscale2xShaded's 5/4 boost of 220 gives 275 and is cut back to 255.
   */
  static int clampColor(int value)
  {
    return value > 255 ? 255 : value;
  }

  // Doubles the image size, smoothing diagonal edges; pixels of the top-left pixel's color become transparent
  static Image upscale2xEdges(Image image) {
    int width = image.getWidth();
    int height = image.getHeight();
    int outWidth = width * 2;
    int outHeight = height * 2;
    // Drawing into a new mutable image (anchor 20 is TOP | LEFT) flattens the source onto white
    // before the rows are read.
    Image copy = Image.createImage(width, height);
    copy.getGraphics().drawImage(image, 0, 0, 20);
    int bgRed = 0;
    int bgGreen = 0;
    int bgBlue = 0;
    int bgColor = 0;
    int[] prevRow = new int[width];
    int[] row = new int[width];
    int[] nextRow = new int[width];

    // Pixel (x, y) owns four cells: (2y)*outWidth + 2x and the next cell on that row, plus the
    // same two columns on row 2y+1. With width 3 (outWidth 6), pixel (1, 1) fills indices 14, 15,
    // 20 and 21.
    int[] out = new int[outWidth * outHeight];
    for (int y = 0; y < height; y++) {
      copy.getRGB(row, 0, width, 0, y, width, 1);
      // At the top and bottom edges the current row stands in for the missing neighbour row, just
      // as the pixel itself stands in for a missing left or right neighbour.
      if (y < height - 1) {
        copy.getRGB(nextRow, 0, width, 0, y + 1, width, 1);
      }
      else System.arraycopy(row, 0, nextRow, 0, width);
      if (y > 0) {
        copy.getRGB(prevRow, 0, width, 0, y - 1, width, 1);
      }
      else System.arraycopy(row, 0, prevRow, 0, width);
      // The top-left pixel's RGB is captured once. Any later pixel with the same three channels
      // becomes fully transparent in all four cells.
      if (y == 0) {
        bgColor = row[0] & 0xFFFFFF;
        bgRed = (row[0] & 0xFF0000) >> 16;
        bgGreen = (row[0] & 0xFF00) >> 8;
        bgBlue = row[0] & 0xFF;
      }
      for (int x = 0; x < width; x++) {
        int red = (row[x] & 0xFF0000) >> 16;
        int green = (row[x] & 0xFF00) >> 8;
        int blueMatches = (row[x] & 0xFF) == bgBlue ? 1 : 0;

        if ((blueMatches & ((red == bgRed ? 1 : 0) & (green == bgGreen ? 1 : 0))) != 0) {
          out[(outWidth * y * 2 + x * 2)] = 0;
          out[(outWidth * y * 2 + x * 2 + 1)] = 0;
          out[((y * 2 + 1) * outWidth + x * 2)] = 0;
          out[(y * 2 + 1) * outWidth + x * 2 + 1] = 0;
        }
        else {
          int up = prevRow[x] & 0xFFFFFF;
          int right = x < width - 1 ? row[(x + 1)] & 0xFFFFFF : row[x] & 0xFFFFFF;
          int left = x > 0 ? row[(x - 1)] & 0xFFFFFF : row[x] & 0xFFFFFF;
          int down = nextRow[x] & 0xFFFFFF;

          // All four cells start as the pixel. Each test below then follows the Scale2x (EPX)
          // rule: a corner takes the colour of its two adjacent neighbours when those agree and
          // the other two neighbours differ from them.
          out[(outWidth * y * 2 + x * 2)] = row[x];
          out[(outWidth * y * 2 + x * 2 + 1)] = row[x];
          out[((y * 2 + 1) * outWidth + x * 2)] = row[x];
          out[(y * 2 + 1) * outWidth + x * 2 + 1] = row[x];
          if (((up != right ? 1 : 0) & ((left == up ? 1 : 0) & (left != down ? 1 : 0))) != 0) {
            // A neighbour equal to the background is written as transparent 0, so smoothed corners
            // beside the background stay see-through. Any other neighbour gets 0xFF000000 added,
            // making it opaque.
            if (up != bgColor) {
              out[(outWidth * y * 2 + x * 2)] = (-16777216 + up);
            }
            else
              out[(outWidth * y * 2 + x * 2)] = 0;
          }
          if (((up != left ? 1 : 0) & ((right == up ? 1 : 0) & (right != down ? 1 : 0))) != 0) {
            if (up != bgColor) {
              out[(outWidth * y * 2 + x * 2 + 1)] = (-16777216 + up);
            }
            else {
              out[(outWidth * y * 2 + x * 2 + 1)] = 0;
            }
          }

          if (((down != right ? 1 : 0) & ((left == down ? 1 : 0) & (left != up ? 1 : 0))) != 0) {
            if (down != bgColor) {
              out[((y * 2 + 1) * outWidth + x * 2)] = (-16777216 + down);
            }
            else {
              out[((y * 2 + 1) * outWidth + x * 2)] = 0;
            }
          }
          if (((up != right ? 1 : 0) & ((down == right ? 1 : 0) & (left != down ? 1 : 0))) != 0) {
            if (down != bgColor) {
              out[((y * 2 + 1) * outWidth + x * 2 + 1)] = (-16777216 + down);
            }
            else
              out[((y * 2 + 1) * outWidth + x * 2 + 1)] = 0;
          }
        }
      }
    }
    return Image.createRGBImage(out, outWidth, outHeight, true);
  }

  /**
   * The width keeps the aspect ratio with integer truncation, so 30x20 scaled to height 10 gives
   * width 15. Both the derived width and newHeight must be at least 1, or createImage will reject
   * them.
   */
  static Image scaleToHeight(Image image, int newHeight) {
    return resizeNearest(image, image.getWidth() * newHeight / image.getHeight(), newHeight);
  }

  /**
   * Output pixel (x, y) copies source pixel (x*width/newWidth, y*height/newHeight), so widening 4
   * to 8 maps x = 5 to column 2. Pixels are painted one at a time with setColor and a 1x1
   * fillRect, so the result is opaque and source alpha is dropped.
   */
  static Image resizeNearest(Image image, int newWidth, int newHeight) {
    int width = image.getWidth();
    int height = image.getHeight();
    Image copy = Image.createImage(width, height);
    copy.getGraphics().drawImage(image, 0, 0, 20);
    Image scaled = Image.createImage(newWidth, newHeight);
    Graphics graphics = scaled.getGraphics();
    copy.getGraphics();
    int[] row = new int[width];
    for (int y = 0; y < newHeight; y++) {
      copy.getRGB(row, 0, width, 0, y * height / newHeight, width, 1);
      for (int x = 0; x < newWidth; x++) {
        graphics.setColor(row[(x * width / newWidth)]);
        graphics.fillRect(x, y, 1, 1);
      }
    }
    return scaled;
  }

  // Draws the stamp image in place of every dark pixel of the mask on a white background
  static Image drawStamps(Image mask, Image stamp)
  {
    int maskWidth = mask.getWidth();
    int maskHeight = mask.getHeight();
    int stampWidth = stamp.getWidth();
    int stampHeight = stamp.getHeight();
    // Each mask pixel becomes one stamp-sized tile. A 3x2 mask with an 8x8 stamp gives 24x16, and
    // mask pixel (2, 1) puts the stamp's corner at (16, 8).
    int outWidth = maskWidth * stampWidth;
    int outHeight = maskHeight * stampHeight;

    Image result = Image.createImage(outWidth, outHeight);

    Graphics graphics = result.getGraphics();
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, outWidth, outHeight);
    int[] row = new int[maskWidth];

    for (int y = 0; y < maskHeight; y++) {
      mask.getRGB(row, 0, maskWidth, 0, y, maskWidth, 1);
      for (int x = 0; x < maskWidth; x++) {
        int red = (row[x] & 0xFF0000) >> 16;
        int green = (row[x] & 0xFF00) >> 8;
        int blue = row[x] & 0xFF;
        // The mask is read directly, so alpha is ignored. A pixel is dark only when all three
        // channels are below 128: (127, 127, 127) gets a stamp and (128, 0, 0) does not.
        if (((blue < 128 ? 1 : 0) & ((red < 128 ? 1 : 0) & (green < 128 ? 1 : 0))) != 0)
          graphics.drawImage(stamp, x * stampWidth, y * stampHeight, 20);
      }
    }
    return result;
  }

  // Doubles the image size with a lighter upper and a darker lower half per pixel; pixels of the top-left pixel's color become transparent
  static Image upscale2xShaded(Image image) {
    int width = image.getWidth();
    int height = image.getHeight();
    int outWidth = width * 2;
    int outHeight = height * 2;
    Image copy = Image.createImage(width, height);
    copy.getGraphics().drawImage(image, 0, 0, 20);
    int bgRed = 0;
    int bgGreen = 0;
    int bgBlue = 0;
    int[] row = new int[width];
    int[] nextRow = new int[width];
    int[] out = new int[outWidth * outHeight];
    for (int y = 0; y < height; y++) {
      copy.getRGB(row, 0, width, 0, y, width, 1);
      // The background channels pass through PaintCanvas3.toUnsignedByte just like each pixel
      // below, so both sides of the comparison are treated alike.
      if (y == 0) {
        bgRed = PaintCanvas3.toUnsignedByte((row[0] & 0xFF0000) >> 16);
        bgGreen = PaintCanvas3.toUnsignedByte((row[0] & 0xFF00) >> 8);
        bgBlue = PaintCanvas3.toUnsignedByte(row[0] & 0xFF);
      }
      if (y < height - 1) copy.getRGB(nextRow, 0, width, 0, y + 1, width, 1);
      for (int x = 0; x < width; x++) {
        int red = PaintCanvas3.toUnsignedByte((row[x] & 0xFF0000) >> 16);
        int green = PaintCanvas3.toUnsignedByte((row[x] & 0xFF00) >> 8);
        int blue = PaintCanvas3.toUnsignedByte(row[x] & 0xFF);
        if (((blue == bgBlue ? 1 : 0) & ((red == bgRed ? 1 : 0) & (green == bgGreen ? 1 : 0))) != 0) {
          out[(outWidth * y * 2 + x * 2)] = 0;
          out[(outWidth * y * 2 + x * 2 + 1)] = 0;
          out[((y * 2 + 1) * outWidth + x * 2)] = 0;
          out[(y * 2 + 1) * outWidth + x * 2 + 1] = 0;
        }
        else if (y >= height - 1) {
          out[(outWidth * y * 2 + x * 2)] = (row[x] - 16777216);
          out[(outWidth * y * 2 + x * 2 + 1)] = (row[x] - 16777216);
          out[((y * 2 + 1) * outWidth + x * 2)] = (row[x] - 16777216);
          out[(y * 2 + 1) * outWidth + x * 2 + 1] = (row[x] - 16777216);
        }
        else {
          int nextRed = (nextRow[x] & 0xFF0000) >> 16;
          int nextGreen = (nextRow[x] & 0xFF00) >> 8;
          int nextBlue = nextRow[x] & 0xFF;

          // The upper cells scale each channel by 5/4 capped at 255, so 200 becomes 250. The lower
          // cells take 2/5 of the channel's sum with the row below, so red 100 over red 150 gives
          // 100.
          int light = PaintCanvas3.toUnsignedByte(clampColor(red * 5 / 4) << 16) + PaintCanvas3.toUnsignedByte(clampColor(green * 5 / 4) << 8) + PaintCanvas3.toUnsignedByte(clampColor(blue * 5 / 4)) - 16777216;

          int dark = PaintCanvas3.toUnsignedByte((nextRed + red) * 2 / 5 << 16) + PaintCanvas3.toUnsignedByte((nextGreen + green) * 2 / 5 << 8) + PaintCanvas3.toUnsignedByte((blue + nextBlue) * 2 / 5) - 16777216;

          out[(outWidth * y * 2 + x * 2)] = light;
          out[(outWidth * y * 2 + x * 2 + 1)] = light;
          out[((y * 2 + 1) * outWidth + x * 2)] = dark;
          out[(y * 2 + 1) * outWidth + x * 2 + 1] = dark;
        }
      }
    }
    return Image.createRGBImage(out, outWidth, outHeight, true);
  }
}

package tallavex;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas-based paint drawing editor for J2ME.
 */
public class PaintCanvas4 extends Canvas implements CommandListener {
  /**
   * rowIndex and colIndex are static loop counters shared by every filter, so two filters running
   * at the same time would overwrite each other's position. A forward blendSmooth pass leaves
   * rowIndex at gridHeight, and a backward pass leaves it at -1.
   */
  static int rowIndex;
  static int colIndex;
  static int auxCount;
  static int width;
  static int originY;
  static Image backBuffer;
  static int originX;
  static int backColor;
  static int modeIndex;
  static int levelIndex;
  static int stepIndex;
  static int gridHeight;
  static int emptyColor;
  static boolean firstRun = true;
  static boolean busy = false;
  /**
   * The progress fields are set before each updateProgress call.
   */
  static String progressTitle = "";
  static String progressText = "";
  static int progressValue = 0;
  static int progressMax = 0;
  static int pendingCount = 0;

  // emboss-like filter: averages each pixel with the inverse of a diagonally offset pixel
  public void blendSmooth() {
    busy = true;
    progressTitle = Strings.get(505);
    progressText = Strings.get(50);
    progressValue = 0;
    progressMax = gridHeight - 1;
    updateProgress();

    // The offset is centred on a repeat count of 25. A count of 28 pairs each pixel with the one 3
    // right and 3 down, a count of 20 pairs it with the one 5 left and 5 up, and a count of 25
    // pairs a pixel with itself.
    int offset = PaintCanvas3.keyRepeatCount - 25;
    int greenValue = 0;
    int red = 0;
    int blue = 0;
    int invGreen = 0;
    int invBlue = 0;
    int invRed = 0;

    // a non-negative offset scans forwards, a negative one backwards
    if (offset >= 0) {
      // The scan runs in the direction that reaches each pixel before its partner, so the partner
      // is still read unfiltered. Scanning a positive offset backwards would blend with pixels
      // that are already gray.
      for (rowIndex = 0; rowIndex < gridHeight; ++rowIndex) {
        for (colIndex = 0; colIndex < width; ++colIndex) {

          // The partner must fall inside the grid. With offset 3 and width 100, only columns 0 to
          // 96 have one.
          if (((rowIndex < gridHeight - offset) & (colIndex < width - offset))) {
            red = redOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            greenValue = green(pixelIndexAt(colIndex + originX, rowIndex + originY));
            blue = blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invRed = 255 - redOf(pixelIndexAt(colIndex + originX + offset, rowIndex + originY
                + offset));
            invGreen = 255 - green(pixelIndexAt(colIndex + originX + offset, rowIndex + originY
                + offset));
            invBlue = 255 - blueOf(pixelIndexAt(colIndex + originX + offset, rowIndex + originY
                + offset));
          } else {
            // A pixel whose partner would fall outside is blended with its own inverse, which
            // gives a near-middle gray. For example, 100,100,100 averages 100 with 155 to give
            // 127.
            red = redOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            greenValue = green(pixelIndexAt(colIndex + originX, rowIndex + originY));
            blue = blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invRed = 255 - redOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invGreen = 255 - green(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invBlue = 255 - blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
          }

          // red is reused to hold the gray value. For example, 30,60,90 averages to 60, and a
          // partner of 200,200,200 inverts to 55. Then (60+55)/2 = 57, which is written to all
          // three channels.
          red = (red + blue + greenValue) / 3;
          invRed = (invRed + invGreen + invBlue) / 3;
          red = (red + invRed) / 2;

          putPixel(colIndex + originX, rowIndex + originY,
              makeColor(clampByte(red), clampByte(red), clampByte(red)));
        }
        progressValue = rowIndex;
        updateProgress();
      }
    } else {
      // With a negative offset the partner lies up and to the left, so scanning from the bottom
      // right leaves it unwritten until its own turn.
      for (rowIndex = gridHeight - 1; rowIndex > -1; --rowIndex) {
        for (colIndex = width - 1; colIndex > -1; --colIndex) {
          // rowIndex > -offset - 1 means rowIndex >= |offset|. With offset -5, rows and columns 0
          // to 4 have no partner.
          if ((rowIndex > offset * -1 - 1) & (colIndex > offset * -1 - 1)) {
            red = redOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            greenValue = green(pixelIndexAt(colIndex + originX, rowIndex + originY));
            blue = blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invRed = 255 - redOf(pixelIndexAt(colIndex + originX + offset, rowIndex + originY
                + offset));
            invGreen = 255 - green(pixelIndexAt(colIndex + originX + offset, rowIndex + originY
                + offset));
            invBlue = 255 - blueOf(pixelIndexAt(colIndex + originX + offset, rowIndex + originY
                + offset));
          } else {
            red = redOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            greenValue = green(pixelIndexAt(colIndex + originX, rowIndex + originY));
            blue = blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invRed = 255 - redOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invGreen = 255 - green(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invBlue = 255 - blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
          }

          red = (red + blue + greenValue) / 3;
          invRed = (invRed + invGreen + invBlue) / 3;
          red = (red + invRed) / 2;

          putPixel(colIndex + originX, rowIndex + originY,
              makeColor(clampByte(red), clampByte(red), clampByte(red)));
        }
        // This counts up from 0 while the rows run downwards, so it ends at gridHeight - 1, the
        // same as progressMax.
        progressValue = gridHeight - 1 - rowIndex;
        updateProgress();
      }
    }

    drawPreview(Strings.get(505), Strings.get(51));

  }

  // noise filter, make noise on drawing
  public void addNoise(int level) {
    Random rand = new Random();
    int roll = 0;
    progressTitle = Strings.get(219);
    progressText = Strings.get(215);
    progressValue = 0;
    progressMax = gridHeight - 5;
    updateProgress();

    // get back buffer graphics context
    Graphics g = backBuffer.getGraphics();

    // loop thru pixels
    for (rowIndex = 2; rowIndex < gridHeight - 2; ++rowIndex) {
      for (colIndex = 2; colIndex < width - 2; ++colIndex) {
        // roll lies in 0..2*level+10, and only rolls 0 to 10 change anything. With level 0 every
        // roll hits a case below. With level 5 the modulus is 21, so rolls 11 to 20, about half,
        // leave the pixel alone. The modulus is odd for any level, so it is never zero.
        roll = Math.abs(rand.nextInt() % (level * 2 + 11));

        // Rolls 10, 0, 1, 3 and 8 touch only the pixel itself. Rolls 5 and 2 also touch the four
        // direct neighbours, and 7 and 6 the four diagonal ones. Roll 4 sets the pixel to
        // emptyColor and blends a cross reaching two steps out. Roll 9 does the same along the
        // diagonals.
        if (roll == 10 | roll == 0 | roll == 1 | roll == 3 | roll == 8) {

          // A pixel is changed whenever PaintCanvas3.dragging is set; otherwise it is changed only
          // if it currently equals PaintCanvas5.pickedColor. Because & and | do not short-circuit,
          // pixelIndexAt is called even when dragging is set.
          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              // The colour is read back after putPixel, so the back buffer receives the blended
              // value rather than the old one. Keep this order.
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex + originY)));
              g.fillRect(colIndex + originX, rowIndex + originY, 1, 1);
            }
          }
        }

        if (roll == 5 | roll == 2) {
          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex + originY)));
              g.fillRect(colIndex + originX, rowIndex + originY, 1, 1);
            }
          }

          // Neighbour writes can land on pixels the scan has not reached yet. Such a pixel may be
          // changed again on its own turn, and its pickedColor test then sees the new value.
          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 1, rowIndex
              + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 1, rowIndex + originY, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX + 1, rowIndex + originY)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 1,
                  rowIndex + originY)));
              g.fillRect(colIndex + originX + 1, rowIndex + originY, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 1, rowIndex
              + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 1, rowIndex + originY, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX - 1, rowIndex + originY)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 1,
                  rowIndex + originY)));
              g.fillRect(colIndex + originX - 1, rowIndex + originY, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex
              + originY + 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY + 1, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY + 1)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX,
                  rowIndex + originY + 1)));
              g.fillRect(colIndex + originX, rowIndex + originY + 1, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex
              + originY - 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY - 1, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY - 1)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX,
                  rowIndex + originY - 1)));
              g.fillRect(colIndex + originX, rowIndex + originY - 1, 1, 1);
            }
          }
        }

        if (roll == 7 | roll == 6) {
          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex + originY)));
              g.fillRect(colIndex + originX, rowIndex + originY, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 1, rowIndex
              + originY + 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 1, rowIndex + originY + 1, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX + 1, rowIndex + originY + 1)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 1,
                  rowIndex + originY + 1)));
              g.fillRect(colIndex + originX + 1, rowIndex + originY + 1, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 1, rowIndex
              + originY - 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {

            putPixel(colIndex + originX - 1, rowIndex + originY - 1, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX - 1, rowIndex + originY - 1)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 1,
                  rowIndex + originY - 1)));
              g.fillRect(colIndex + originX - 1, rowIndex + originY - 1, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 1, rowIndex
              + originY + 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 1, rowIndex + originY + 1, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX - 1, rowIndex + originY + 1)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 1,
                  rowIndex + originY + 1)));
              g.fillRect(colIndex + originX - 1, rowIndex + originY + 1, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 1, rowIndex
              + originY - 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 1, rowIndex + originY - 1, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX + 1, rowIndex + originY - 1)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 1,
                  rowIndex + originY - 1)));
              g.fillRect(colIndex + originX + 1, rowIndex + originY - 1, 1, 1);
            }
          }
        }

        if (roll == 4) {
          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY, emptyColor);
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex + originY)));
            g.fillRect(colIndex + originX, rowIndex + originY, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 1, rowIndex
              + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 1, rowIndex + originY, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX + 1, rowIndex + originY)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 1, rowIndex
                + originY)));
            g.fillRect(colIndex + originX + 1, rowIndex + originY, 1, 1);

          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 1, rowIndex
              + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 1, rowIndex + originY, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX - 1, rowIndex + originY)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 1, rowIndex
                + originY)));
            g.fillRect(colIndex + originX - 1, rowIndex + originY, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex
              + originY + 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY + 1, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY + 1)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex
                + originY + 1)));
            g.fillRect(colIndex + originX, rowIndex + originY + 1, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex
              + originY - 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY - 1, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY - 1)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex
                + originY - 1)));
            g.fillRect(colIndex + originX, rowIndex + originY - 1, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 2, rowIndex
              + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 2, rowIndex + originY, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX + 2, rowIndex + originY)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 2, rowIndex
                + originY)));
            g.fillRect(colIndex + originX + 2, rowIndex + originY, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 2, rowIndex
              + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 2, rowIndex + originY, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX - 2, rowIndex + originY)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 2, rowIndex
                + originY)));
            g.fillRect(colIndex + originX - 2, rowIndex + originY, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex
              + originY + 2) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY + 2, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY + 2)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex
                + originY + 2)));
            g.fillRect(colIndex + originX, rowIndex + originY + 2, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex
              + originY - 2) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY - 2, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY - 2)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex
                + originY - 2)));
            g.fillRect(colIndex + originX, rowIndex + originY - 2, 1, 1);
          }
        }

        if (roll == 9) {
          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY, emptyColor);
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex + originY)));
            g.fillRect(colIndex + originX, rowIndex + originY, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 1, rowIndex
              + originY + 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 1, rowIndex + originY + 1, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX + 1, rowIndex + originY + 1)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 1, rowIndex
                + originY + 1)));
            g.fillRect(colIndex + originX + 1, rowIndex + originY + 1, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 1, rowIndex
              + originY - 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {

            putPixel(colIndex + originX - 1, rowIndex + originY - 1, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX - 1, rowIndex + originY - 1)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 1, rowIndex
                + originY - 1)));
            g.fillRect(colIndex + originX - 1, rowIndex + originY - 1, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 1, rowIndex
              + originY + 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 1, rowIndex + originY + 1, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX - 1, rowIndex + originY + 1)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 1, rowIndex
                + originY + 1)));
            g.fillRect(colIndex + originX - 1, rowIndex + originY + 1, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 1, rowIndex
              + originY - 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 1, rowIndex + originY - 1, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX + 1, rowIndex + originY - 1)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 1, rowIndex
                + originY - 1)));
            g.fillRect(colIndex + originX + 1, rowIndex + originY - 1, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 2, rowIndex
              + originY + 2) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 2, rowIndex + originY + 2, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX + 2, rowIndex + originY + 2)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 2, rowIndex
                + originY + 2)));
            g.fillRect(colIndex + originX + 2, rowIndex + originY + 2, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 2, rowIndex
              + originY - 2) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 2, rowIndex + originY - 2, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX - 2, rowIndex + originY - 2)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 2, rowIndex
                + originY - 2)));
            g.fillRect(colIndex + originX - 2, rowIndex + originY - 2, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 2, rowIndex
              + originY + 2) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 2, rowIndex + originY + 2, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX - 2, rowIndex + originY + 2)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 2, rowIndex
                + originY + 2)));
            g.fillRect(colIndex + originX - 2, rowIndex + originY + 2, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 2, rowIndex
              + originY - 2) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 2, rowIndex + originY - 2, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX + 2, rowIndex + originY - 2)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 2, rowIndex
                + originY - 2)));
            g.fillRect(colIndex + originX + 2, rowIndex + originY - 2, 1, 1);
          }
        }
      }
      // This runs once per row, mapping rows 2..gridHeight-3 to 0..gridHeight-5, which is
      // progressMax. For example, with gridHeight 100 the last value is 95.
      progressValue = rowIndex - 2;
      updateProgress();
    }
  }

  // gradient or dithered fill between the two palette colors
  public void fillGradient() {
    progressTitle = Strings.get(216);
    progressText = Strings.get(215);
    progressValue = 0;
    progressMax = gridHeight - 1;
    updateProgress();

    // emptyColor is the start of the blend and backColor the end. Both are split with the same
    // helpers used on pixel values.
    int pal1Red = redOf(emptyColor);
    int pal1Green = green(emptyColor);
    int pal1Blue = blueOf(emptyColor);

    int pal2Red = redOf(backColor);
    int pal2Green = green(backColor);
    int pal2Blue = blueOf(backColor);

    boolean tColor;
    // The dragging state is read once, so the whole fill uses one rule: either every pixel, or
    // only those equal to PaintCanvas5.pickedColor.
    tColor = PaintCanvas3.dragging;

    Random rx = new Random();

    // When gradientFlag is set, the fill is a smooth interpolated blend; otherwise it is a random
    // dither between the two colours. When PaintCanvas3.textVisible is set, the blend runs along
    // columns, otherwise along rows.
    if (PaintCanvas3.gradientFlag) {
      if (PaintCanvas3.textVisible) {
        for (int j = originY; j < originY + gridHeight; ++j) {
          for (int i = originX; i < originX + width; ++i) {
            if ((!tColor &  pixelIndexAt(i, j) == PaintCanvas5.pickedColor) | tColor) {
              // Multiplying before dividing keeps integer precision. For example, red from 0 to
              // 200 across width 101 gives 200*50/100 = 100 at column 50. Column 0 gets the start
              // colour exactly and the last column the end colour. width must be at least 2,
              // because with 1 the division by width - 1 throws ArithmeticException.
              putPixel(i, j, PaintUtils.toPaletteIndex((pal2Red - pal1Red)
                  * (i - originX) / (width - 1) + pal1Red, (pal2Green - pal1Green)
                  * (i - originX) / (width - 1) + pal1Green, (pal2Blue - pal1Blue)
                  * (i - originX) / (width - 1) + pal1Blue));
            }
          }
          progressValue = j - originY;
          updateProgress();
        }
      } else {
        for (int j = originY; j < originY + gridHeight; ++j) {
          for (int i = originX; i < originX + width; ++i) {
            if ((!tColor &  pixelIndexAt(i, j) == PaintCanvas5.pickedColor) | tColor) {
              // This is the same interpolation down the rows. gridHeight must be at least 2 for
              // the same reason.
              putPixel(i, j, PaintUtils.toPaletteIndex((pal2Red - pal1Red)
                  * (j - originY) / (gridHeight - 1) + pal1Red, (pal2Green - pal1Green)
                  * (j - originY) / (gridHeight - 1) + pal1Green, (pal2Blue - pal1Blue)
                  * (j - originY) / (gridHeight - 1) + pal1Blue));
            }
          }
          progressValue = j - originY;
          updateProgress();
        }
      }
    } else {
      if (PaintCanvas3.textVisible) {
        for (int j = originY; j < originY + gridHeight; ++j) {
          for (int i = originX; i < originX + width; ++i) {
            if ((!tColor &  pixelIndexAt(i, j) == PaintCanvas5.pickedColor) | tColor) {
              // The chance of backColor grows with the column, because abs(nextInt % width) lies
              // in 0..width-1. Column 0 always gets emptyColor, and with width 100, column 25 gets
              // backColor about a quarter of the time.
              if (Math.abs(rx.nextInt() % width) < (i - originX)) {
                putPixel(i, j, backColor);
              } else {
                putPixel(i, j, emptyColor);
              }
            }
          }
          progressValue = j - originY;
          updateProgress();
        }
      } else {
        for (int j = originY; j < originY + gridHeight; ++j) {
          for (int i = originX; i < originX + width; ++i) {
            if ((!tColor &  pixelIndexAt(i, j) == PaintCanvas5.pickedColor) | tColor) {
              // This is the same dither down the rows. Row 0 always gets emptyColor, and the last
              // row gets backColor with chance (gridHeight-1)/gridHeight.
              if (Math.abs(rx.nextInt() % gridHeight) < (j - originY)) {
                putPixel(i, j, backColor);
              } else {
                putPixel(i, j, emptyColor);
              }
            }
          }
          progressValue = j - originY;
          updateProgress();
        }
      }
    }
  }
}

package tallavex;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PaintCanvas4 extends Canvas implements CommandListener {
  static boolean running = true;
  static Image backBuffer;
  static int colIndex = 0;
  static int rowIndex = 0;
  static int regionHeight;
  static int frameCount = 0;
  static int byteCount = 0;
  static int charIndex = 0;
  static int fileSize = 0;
  static int bytesPerRow;
  static boolean busy = false;
  static int backColor2 = 0;
  static byte[][] pixels;
  static byte[][] backupPixels;
  Timer timer = new Timer();
  static String progressTitle = "";
  static String progressText = "";
  static int progressValue = 0;
  static int progressMax = 0;


  /**
   * Composites a frameCount by regionHeight region onto the image at (offsetX, offsetY) in three
   * passes: copy the whole image into the engine, blend the region into it, then write the covered
   * rectangle back.
   */
  public void paintRegion(int offsetX, int offsetY, int opacity) {
    progressTitle = TextTable.get(225);
    progressText = TextTable.get(575);
    progressValue = 0;
    progressMax = imageHeight - 1;
    updateProgress();
    int pickedValue = PaintCanvas6.pickedValue;
    Graphics graphics = backBuffer.getGraphics();
    setEngineSize(imageWidth, imageHeight);
    PaintCanvas3.setRepeatArmed(true);
    // The first pass must cover the whole image, because the third pass reads every covered cell
    // back through sampleAt.
    for (int y = 0; y<imageHeight; y++) {
      for (int x = 0; x<imageWidth; x++) {
        setPixel(x, y, pixelIndexAt(x, y));
      }
      progressValue = y;
      updateProgress();
    }
    PaintCanvas3.setRepeatArmed(false);
    progressTitle = TextTable.get(225);
    progressText = TextTable.get(215);
    progressValue = 0;
    progressMax = regionHeight - 1;
    updateProgress();
    // True only when a shadow image exists but its size differs from the region, so its pixels
    // cannot be matched one to one.
    boolean changed = PaintCanvas3.activeFlag &&
        (PaintCanvas3.shadowImage.getWidth() != frameCount |
        PaintCanvas3.shadowImage.getHeight() != regionHeight);
    // Plain copy when opacity is 0 and there is no shadow image, or when the shadow image is the
    // wrong size; region pixels equal to pickedValue are skipped and act as transparent.
    if (opacity == 0 & !PaintCanvas3.activeFlag |
        PaintCanvas3.activeFlag & changed) {
      PaintCanvas3.setColumnMode(true);
      for (int y = 0; y<regionHeight; y++) {
        for (int x = 0; x<frameCount; x++) {
          // Clips the region to the image; cells pushed off any edge by the offset are dropped.
          if (
              x+offsetX>-1 &
              x+offsetX<imageWidth &
              y+offsetY>-1 &
              y+offsetY<imageHeight) {
            if (PaintCanvas3.readCellPixel(x, y) != pickedValue) {
              setPixel(x+offsetX, y+offsetY,
                  PaintCanvas3.readCellPixel(x, y));
            }
          }
        }
        progressValue = y;
        updateProgress();
      }
      PaintCanvas3.setColumnMode(false);
    } else {
      int[] rowPixels = new int[frameCount];
      PaintCanvas3.setColumnMode(true);
      for (int y = 0; y<regionHeight; y++) {
        if (PaintCanvas3.activeFlag) {
          try {
            // Reads one row of the shadow image. If this fails, rowPixels keeps the previous row,
            // or zeros on the first row.
            PaintCanvas3.shadowImage.getRGB(rowPixels, 0, frameCount, 0, y,
                frameCount, 1);
          } catch (Exception e) {
          }
        }
        for (int x = 0; x<frameCount; x++) {
          if (
              x+offsetX>-1 &
              x+offsetX<imageWidth &
              y+offsetY>-1 &
              y+offsetY<imageHeight) {
            if (PaintCanvas3.activeFlag) {
              // the brightness of the shadow image pixel sets how much of the region shows through
              int alpha = 0xFF;
              try {
                int sourcePixel = rowPixels[x];
                // Average of the three channels, 0 to 255.
                int luma = (((sourcePixel>>16)&0xFF)+
                    ((sourcePixel&0xFF) + ((sourcePixel>>8)&0xFF))) / 3;
                if (luma<0) {
                  luma = 0;
                }
                if (luma>0xff) {
                  luma = 0xff;
                }

                // Brighter shadow pixels let more of the region through. For example, luma 255 and
                // opacity 40 give alpha 255 - 255*60/100 = 102. Luma 0 gives 255, which keeps the
                // image pixel unchanged. If anything here throws, alpha stays 255.
                alpha = 0xFF -
                    luma * (100-opacity) / 100;
              } catch (Exception e) {
              }
              setPixel(x+offsetX, y+offsetY,
                  makeColor(
                      (redOf(sampleAt(x+offsetX, y+offsetY))
                          * alpha / 0xff +
                      (redOf(blendPixels(x, y)) *
                        (0xff-alpha) / 0xff)),
                      (green(sampleAt(x+offsetX, y+offsetY))
                          * alpha / 0xff +
                      (green(blendPixels(x, y)) *
                        (0xff-alpha) / 0xff)),
                      (blueOf(sampleAt(x+offsetX, y+offsetY))
                          * alpha / 0xff +
                      (0xff-alpha) * blueOf(blendPixels(x, y)) / 0xff)));
            } else {
              if (PaintCanvas3.readCellPixel(x, y) != pickedValue) {
                // Here opacity weights the existing image, not the region. For example, opacity 30
                // with image red 200 and region red 100 gives 200*30/100 + 100*70/100 = 130.
                setPixel(x+offsetX, y+offsetY,
                    makeColor(
                        (redOf(sampleAt(x+offsetX, y+offsetY))
                            * opacity / 100 +
                        (redOf(blendPixels(x, y)) *
                          (100-opacity) / 100)),
                        (green(sampleAt(x+offsetX, y+offsetY))
                            * opacity / 100 +
                        (green(blendPixels(x, y)) *
                          (100-opacity) / 100)),
                        ((
                        blueOf(sampleAt(x+offsetX, y+offsetY)) *
                            opacity / 100) +
                        (blueOf(blendPixels(x, y)) *
                          (100-opacity) / 100))));
              }

            }

          }
        }
        progressValue = y;
        updateProgress();
      }
      PaintCanvas3.setColumnMode(false);
    }
    progressTitle = TextTable.get(225);
    progressText = TextTable.get(226);
    progressValue = 0;
    progressMax = regionHeight - 1;
    updateProgress();
    for (int y = 0; y<regionHeight; y++) {
      for (int x = 0; x<frameCount; x++) {
        if (
            x+offsetX>-1 &
            x+offsetX<imageWidth &
            y+offsetY>-1 &
            y+offsetY<imageHeight) {
          // Only the clipped region rectangle is written back; the rest of the image is left as it
          // was.
          int sampled = sampleAt(x+offsetX, y+offsetY);
          putPixel(x+offsetX, y+offsetY, sampled);
          if (PaintCanvas3.dualBuffer) {
            graphics.setColor(indexToColor(sampled));
            graphics.fillRect(x+offsetX, y+offsetY, 1, 1);
          }
        }
      }
      progressValue = y;
      updateProgress();
    }
    flushEngine();
  }

  static int regionHeight2 = 0;

static class FrameTask extends TimerTask {

  private final PaintCanvas4 owner;

  FrameTask(PaintCanvas4 owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Fires once: cancelling the owner's timer stops repeats. A cancelled java.util.Timer cannot
    // take new tasks, so it would need replacing to schedule again.
    if (PaintCanvas4.running) {
      try {
        owner.timer.cancel();
      } catch (Exception e) {
      }
      owner.runSelectedAction();
    }
  }
}


  /**
   * Tiles the region across the grid by taking offsets modulo frameCount and regionHeight, so both
   * must be nonzero. The loop counters are the static rowIndex and colIndex.
   */
  public void renderPreview() {
    Graphics graphics = backBuffer.getGraphics();
    busy = true;
    progressTitle = TextTable.get(47);
    progressText = TextTable.get(48);
    progressValue = 0;
    progressMax = gridHeight - 1;
    updateProgress();
    PaintCanvas3.setColumnMode(true);
    for (rowIndex = originY;
          rowIndex <
        originY + gridHeight; rowIndex++) {
      for (colIndex = originX;
            colIndex < originX +
          width; colIndex++) {
        // Non-short-circuit &, so blendPixels runs even when not dragging.
        boolean dragChanged = PaintCanvas3.dragging &
        blendPixels((colIndex - originX) % frameCount,
            (rowIndex - originY) % regionHeight) !=
            PaintCanvas6.pickedValue;
        boolean notDragging = !PaintCanvas3.dragging;
        boolean onCell = pixelIndexAt(colIndex, rowIndex) ==
                  PaintCanvas5.pickedColor &
                  notDragging;
        // Reads as (region pixel is not pickedValue and cell holds pickedColor and not dragging)
        // or dragChanged. While dragging, every non-transparent region pixel is painted; otherwise
        // only cells of the picked colour are replaced.
        if (
          blendPixels((colIndex - originX) % frameCount,
              (rowIndex - originY) % regionHeight) !=
                PaintCanvas6.pickedValue & onCell | dragChanged) {
          putPixel(colIndex, rowIndex,
              blendPixels((colIndex - originX) % frameCount,
                  (rowIndex - originY) % regionHeight));
          if (PaintCanvas3.dualBuffer) {
            graphics.setColor(indexToColor(pixels[colIndex][rowIndex]));
            graphics.fillRect(colIndex, rowIndex, 1, 1);
          }
        }
      }
      progressValue = rowIndex - originY;
      updateProgress();
    }
    busy = false;
    PaintCanvas3.setColumnMode(false);
  }

  static int[] lookupTable = new int[0x100];

  public void applyChannelFilter() {
    busy = true;
    progressTitle = TextTable.get(584);
    progressText = TextTable.get(50);
    progressValue = 0;
    progressMax = gridHeight - 1;
    updateProgress();
    PaintCanvas3.setRepeatArmed(true);
    for (rowIndex = 0; rowIndex <
        gridHeight; rowIndex++) {
      for (colIndex = 0; colIndex < width; colIndex++) {
        byte red = clampByte(redOf(pixelIndexAt(colIndex +
            originX, rowIndex + originY)));
        byte green = clampByte(green(pixelIndexAt(colIndex +
            originX, rowIndex + originY)));
        byte blue = clampByte(blueOf(pixelIndexAt(colIndex +
            originX, rowIndex + originY)));
        // each slider picks the source for its output channel
        int r = ColorCanvas2.redSlider.value == 0x00 ? red : 0;
        r =  ColorCanvas2.redSlider.value == 0x01 ? green : r;
        r =  ColorCanvas2.redSlider.value == 0x02 ? blue : r;
        r =  ColorCanvas2.redSlider.value == 0x03 ? 0 : r;
        r =  ColorCanvas2.redSlider.value == 0x04 ? 0xff : r;
        r =  ColorCanvas2.redSlider.value == 0x05 ? 0xff - red : r;
        r =  ColorCanvas2.redSlider.value == 0x06 ? 0xff - green : r;
        r =  ColorCanvas2.redSlider.value == 0x07 ? 0xff - blue : r;
        int g = ColorCanvas2.greenSlider.value == 0x00 ? red : 0;
        g =  ColorCanvas2.greenSlider.value == 0x01 ? green : g;
        g =  ColorCanvas2.greenSlider.value == 0x02 ? blue : g;
        g =  ColorCanvas2.greenSlider.value == 0x03 ? 0 : g;
        g =  ColorCanvas2.greenSlider.value == 0x04 ? 0xff : g;
        g =  ColorCanvas2.greenSlider.value == 0x05 ? 0xff - red : g;
        g =  ColorCanvas2.greenSlider.value == 0x06 ? 0xff - green : g;
        g =  ColorCanvas2.greenSlider.value == 0x07 ? 0xff - blue : g;
        int b = ColorCanvas2.blueSlider.value == 0x00 ? red : 0;
        b =  ColorCanvas2.blueSlider.value == 0x01 ? green : b;
        b =  ColorCanvas2.blueSlider.value == 0x02 ? blue : b;
        b =  ColorCanvas2.blueSlider.value == 0x03 ? 0 : b;
        b =  ColorCanvas2.blueSlider.value == 0x04 ? 0xff : b;
        b =  ColorCanvas2.blueSlider.value == 0x05 ? 0xff - red : b;
        b =  ColorCanvas2.blueSlider.value == 0x06 ? 0xff - green : b;
        b =  ColorCanvas2.blueSlider.value == 0x07 ? 0xff - blue : b;
        putPixel(colIndex + originX, rowIndex +
            originY, makeColor(r, g, b));
      }
      progressValue = rowIndex;
      updateProgress();
    }
    PaintCanvas3.setRepeatArmed(false);
    busy = false;
    showMessage(TextTable.get(584), TextTable.get(51));
  }

  /**
   * Rotates the grid area by a quarter turn; toggle picks the direction. For example, with width 4
   * and toggle set, local (col 0, row 0) lands at (3, 0).
   */
  public void rotateImage() {
    busy = true;
    progressTitle = TextTable.get(35);
    progressText = TextTable.get(36);
    progressValue = 0;
    progressMax = gridHeight - 1;
    updateProgress();
    setEngineSize(width, gridHeight);
    boolean toggle = OptionsCanvas2.toggleValue;
    PaintCanvas3.setRepeatArmed(true);
    for (int row = originY;
    row < originY +
    gridHeight; row++) {
      for (int col = originX;
            col < originX
            + width; col++) {
        if (toggle) {
          setPixel(width - (row -
              originY) - 1, col -
              originX, pixelIndexAt(col, row));
        } else {
          setPixel(row - originY, gridHeight -
              (col - originX) - 1,
              pixelIndexAt(col, row));
        }
      }
      progressValue = row - originY;
      updateProgress();
    }
    PaintCanvas3.setRepeatArmed(false);
    progressTitle = TextTable.get(35);
    progressText = TextTable.get(37);
    progressValue = 0;
    progressMax = width - 1;
    // Second pass copies the rotated engine contents back into the grid area.
    for (int col = originX; col <
    originX + width; col++) {
      for (int row = originY; row <
      originY + gridHeight;
      row++) {
          putPixel(col, row, sampleAt(col - originX, row -
            originY));
      }
      progressValue = col - originX;
      updateProgress();
    }
    busy = false;
    flushEngine();
  }

  public void resetColors() {
    ColorCanvas.channels[0] = 0;
    ColorCanvas.channels[1] = 0;
    ColorCanvas.channels[2] = 0;
    adjustColorBalance();
  }


  public void resizeToSource() {
    ResizeForm.readValues();
    Graphics graphics = backBuffer.getGraphics();
    busy = true;
    progressTitle = TextTable.get(42);
    progressText = TextTable.get(41);
    progressValue = 0;
    progressMax = ResizeCanvas.height - 1;
    updateProgress();
    setEngineSize(ResizeCanvas.width, ResizeCanvas.height);
    // nearest-neighbour sampling from the old size
    for (int row = 0; row < ResizeCanvas.height; row++) {
      for (int col = 0; col < ResizeCanvas.width; col++) {
        int right = (col + 1) * imageWidth;
        int bottom = (row + 1) * imageHeight;
        int idx = pixelIndexAt((right - 1) /
          ResizeCanvas.width, (bottom - 1) / ResizeCanvas.height);
        setPixel(col, row, idx);
        if (PaintCanvas3.dualBuffer) {
          graphics.setColor(indexToColor(idx));
          graphics.fillRect(col, row, 1, 1);
        }
      }
      progressValue = row;
      updateProgress();
    }
    busy = false;
    for (int row = 0; row < ResizeCanvas.height; row++) {
      for (int col = 0; col < ResizeCanvas.width; col++) {
        putPixel(col, row, sampleAt(col, row));
      }
    }
    // Updated only after sampling, because pixelIndexAt and the scale factor above need the old
    // size.
    imageWidth = ResizeCanvas.width;
    imageHeight = ResizeCanvas.height;
    // The visible area is the smaller of the new image and the map view.
    if (imageWidth < PaintCanvas3.mapCols + 1) {
      PaintCanvas3.visibleCols = imageWidth;
    } else {
      PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
    }
    if (imageHeight < PaintCanvas3.forMarker + 1) {
      PaintCanvas3.visibleRows = imageHeight;
    } else {
      PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
    }
    // Resets origin, cursors and pan so the view does not point past the resized image.
    PaintCanvas3.originX = 0;
    PaintCanvas3.originY = 0;
    PaintCanvas3.gridStep = imageWidth;
    PaintCanvas3.mapHeight = imageHeight;
    PaintCanvas3.cursorX2 = 0;
    PaintCanvas3.cursorY2 = 0;
    PaintCanvas3.panX2 = 0;
    PaintCanvas3.panY2 = 0;
    PaintCanvas3.offsetX = 0;
    PaintCanvas3.offsetY = 0;
    flushEngine();
  }

  static int gridHeight;
  static int fillLimit3 = 0;
  static int imageWidth;
  static int imageHeight;


  static int originX = 0;
  static int width;
  static int originY = 0;

}

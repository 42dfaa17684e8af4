/*
 * Static helpers for the paint screens. Most of them read and write static fields of PaintCanvas3
 * and copy sizes into other screen classes. The picture is held in one of two forms. When
 * PaintCanvas3.dualBuffer is set, pixels are palette indices in byte grids indexed [x][y], and
 * they are repainted into backBuffer through paletteBytes, three bytes per entry. Otherwise
 * backBuffer itself holds the picture and colours are opaque ARGB ints. initSession allocates the
 * buffers, backupCanvas snapshots the live picture into a second slot, and swapBuffers exchanges
 * the live and saved slots. setViewSize works out the visible cells and ends in centerViewport,
 * while saveState writes the settings as a fixed sequence of records.
 */
package tallavex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Has no fields; callers use its static methods directly.
 */
public class PaintUtils {


    // Quantizes a color to 3-3-2 bits, rounding each channel up or down at random
    static byte packRgbDithered(int r, int g, int b) {

        // The level arithmetic below expects each channel in 0..255 after conversion.
        int red = PaintCanvas3.toUnsignedByte(r);
        int green = PaintCanvas3.toUnsignedByte(g);
        int blue = PaintCanvas3.toUnsignedByte(b);
        // Red and green map to eight levels by value*7/255 and blue to four by value/85. For
        // example, red 100 gives 700/255 = 2 and blue 100 gives level 1.
        int redLevel = red * 7 / 255;
        int greenLevel = green * 7 / 255;
        int blueLevel = blue / 85;
        int redNear = 0;
        int greenNear = 0;
        // Picks the neighbouring level the value leans toward. Level 2 reconstructs to 2*255/7 =
        // 72, so red 100, which lies above it, gets candidate 3. A value exactly on its level
        // keeps that level and is not dithered. The clamps below keep the candidate within 0..7.
        if (red > redLevel * 255 / 7) {
            redNear = redLevel + 1;
        }

        if (red < redLevel * 255 / 7) {
            redNear = redLevel - 1;
        }

        if (red == redLevel * 255 / 7) {
            redNear = redLevel;
        }

        if (redNear > 7) {
            redNear = 7;
        }

        if (redNear < 0) {
            redNear = 0;
        }

        if (green > greenLevel * 255 / 7) {
            greenNear = greenLevel + 1;
        }

        if (green < greenLevel * 255 / 7) {
            greenNear = greenLevel - 1;
        }

        if (green == greenLevel * 255 / 7) {
            greenNear = greenLevel;
        }

        if (greenNear > 7) {
            greenNear = 7;
        }

        if (greenNear < 0) {
            greenNear = 0;
        }

        // Blue uses the same pattern on a 0..3 scale with steps of 85. The else value 0 is always
        // replaced by one of the two tests after it.
        int blueNear;
        if (blue > blueLevel * 85) {
            blueNear = blueLevel + 1;
        } else {
            blueNear = 0;
        }
        if (blue < blueLevel * 85) {
            blueNear = blueLevel - 1;
        }
        if (blue == blueLevel * 85) {
            blueNear = blueLevel;
        }
        if (blueNear > 3) {
            blueNear = 3;
        }
        if (blueNear < 0) {
            blueNear = 0;
        }
        // Each channel takes its candidate level with a chance of about (value - level*step)/step,
        // where the step is 36 for red and green and 85 for blue. For example, red 100 moves from
        // level 2 to 3 when |rand % 36| < 100 - 72 = 28. The non-short-circuit & draws a random
        // number for all three channels on every call. Levels pack as red*32 + green*4 + blue, and
        // the byte cast makes packed values of 128 and above negative.
        return (byte) ((redLevel != redNear & Math.abs(PaintCanvas3.random.nextInt() % 36) < red - redLevel * 36 ? redNear : redLevel) * 32 + (greenLevel != greenNear & Math.abs(PaintCanvas3.random.nextInt() % 36) < green - greenLevel * 36 ? greenNear : greenLevel) * 4 + (blueLevel != blueNear & Math.abs(PaintCanvas3.random.nextInt() % 85) < blue - blueLevel * 85 ? blueNear : blueLevel));
    }

    /**
     * Prefixes a bare name with FileAccess.rootPath only when the name is not empty and
     * platformTag is the very same string object as the literal; == compares references. A name
     * whose second and third characters are ":/" passes through unchanged. monoMode below 2 puts
     * the name under the media folder, 2 puts it under /Animations/, and higher values leave it as
     * given.
     */
    static String resolvePath(String s) {

        // The & binds before &&, so the empty-string check is evaluated before substring is
        // reached.
        if (MainCanvas2.platformTag == "-=Siemens=-" & !s.equals("") && !s.substring(1, 3).equals(":/")) {
            if (PaintCanvas3.monoMode < 2) {
                s = String.valueOf(new StringBuffer(String.valueOf(FileAccess.rootPath)).append("/").append(MainCanvas2.getMediaFolder()).append("/").append(s));
            }

            if (PaintCanvas3.monoMode == 2) {
                s = String.valueOf(new StringBuffer(String.valueOf(FileAccess.rootPath)).append("/Animations/").append(s));
            }
        }

        return s;
    }

    /**
     * Records a new screen size and copies it into each screen class listed below, then derives
     * how many picture cells fit at the current zoom. In compact layout the canvas gets half the
     * height in portrait (height >= width) and half the width in landscape. The panel cells are
     * sized so that four by four of them fill the other half. The method ends with centerViewport
     * so the scroll offset fits the new view.
     */
    static void setViewSize(int w, int h) {

        PaintCanvas3.altWidth = w;
        PaintCanvas3.altHeight = h;
        PaintCanvas3.lastWidth = PaintCanvas3.canvasWidth = w;
        PaintCanvas3.lastHeight = PaintCanvas3.canvasHeight = h;
        MainCanvas2.rawWidth = PaintCanvas3.altWidth;
        MainCanvas2.rawHeight = PaintCanvas3.altHeight;
        if (MainCanvas2.compactLayout) {
            if (MainCanvas2.rawHeight >= MainCanvas2.rawWidth) {
                PaintCanvas3.canvasHeight = PaintCanvas3.altHeight / 2;
                MainCanvas2.gridCellHeight = PaintCanvas3.altHeight / 8;
                MainCanvas2.gridCellWidth = PaintCanvas3.altWidth / 4;
                Painter.baseWidth = MainCanvas2.gridCellWidth;
                Painter.baseHeight = MainCanvas2.gridCellHeight;
                // The panel height is what remains after four cell rows. For example, a height of
                // 208 gives cells 26 high and a panel of 208 - 104 = 104.
                MainCanvas2.panelHeight = PaintCanvas3.altHeight - MainCanvas2.gridCellHeight * 4;
                Painter.margin = MainCanvas2.panelHeight;
            } else {
                PaintCanvas3.canvasWidth = PaintCanvas3.altWidth / 2;
                MainCanvas2.gridCellHeight = PaintCanvas3.altHeight / 4;
                MainCanvas2.gridCellWidth = PaintCanvas3.altWidth / 8;
                Painter.baseWidth = MainCanvas2.gridCellWidth;
                Painter.baseHeight = MainCanvas2.gridCellHeight;
                // In landscape the panel spans the full screen height.
                Painter.margin = MainCanvas2.panelHeight = PaintCanvas3.altHeight;
            }
        }
        MainCanvas2.canvasWidth = PaintCanvas3.canvasWidth;
        MainCanvas2.canvasHeight = PaintCanvas3.canvasHeight;
        Painter.screenWidth = PaintCanvas3.canvasWidth;
        Painter.screenHeight = PaintCanvas3.canvasHeight;
        // mapCols and forMarker are the cells that fit on screen, and visibleCols and visibleRows
        // start equal to them. centerViewport later shrinks the visible counts to the picture
        // size. zoom is the pixel size of one cell and must not be zero.
        PaintCanvas3.mapCols = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
        PaintCanvas3.visibleCols = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
        PaintCanvas3.forMarker = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / PaintCanvas3.zoom;
        PaintCanvas3.visibleRows = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / PaintCanvas3.zoom;
        KeypadCanvas.canvasWidth = PaintCanvas3.canvasWidth;
        KeypadCanvas.canvasHeight = PaintCanvas3.canvasHeight;
        ToolCanvas.screenWidth = PaintCanvas3.canvasWidth;
        ToolCanvas.screenHeight = PaintCanvas3.canvasHeight;
        PaintCanvas2.screenWidth = PaintCanvas3.canvasWidth;
        PaintCanvas2.screenHeight = PaintCanvas3.canvasHeight;
        AboutCanvas.screenWidth = PaintCanvas3.canvasWidth;
        AboutCanvas.screenHeight = PaintCanvas3.canvasHeight;
        MenuCanvas2.screenWidth = PaintCanvas3.canvasWidth;
        MenuCanvas2.screenHeight = PaintCanvas3.canvasHeight;
        // The reserved border depends on the view mode. With the cursor shown, 8 pixels of width
        // and two small-font lines plus 12 pixels of height stay free. For example, a 176x208
        // canvas with font height 12 and zoom 4 gives (176-8)/4 = 42 columns and (208-24-12)/4 =
        // 43 rows.
        if (!PaintCanvas3.hideCursor) {

            PaintCanvas3.mapCols = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
            PaintCanvas3.visibleCols = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
            PaintCanvas3.forMarker = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / PaintCanvas3.zoom;
            PaintCanvas3.visibleRows = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / PaintCanvas3.zoom;
        } else {


            // With the cursor hidden, antialias keeps a smaller border of 8 pixels and one font
            // line; without antialias the whole canvas holds cells.
            if (PaintCanvas3.antialias) {

                PaintCanvas3.mapCols = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
                PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
                PaintCanvas3.forMarker = (PaintCanvas3.canvasHeight - 8 - Painter.getSmallFontHeight()) / PaintCanvas3.zoom;
                PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
            } else {

                PaintCanvas3.mapCols = PaintCanvas3.canvasWidth / PaintCanvas3.zoom;
                PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
                PaintCanvas3.forMarker = PaintCanvas3.canvasHeight / PaintCanvas3.zoom;
                PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
            }
        }
        PaintUtils.centerViewport();
    }

    /**
     * Fills a rectangle of backBuffer with a palette entry's colour, read as three bytes R, G, B
     * at index*3 in paletteBytes. The index is made unsigned first, so byte -1 reads entry 255 at
     * offset 765. Does nothing in direct-colour mode.
     */
    static void fillPaletteRect(int x, int y, byte paletteIndex, int width, int height) {

        if (PaintCanvas3.dualBuffer) {
            Graphics g = PaintCanvas3.backBuffer.getGraphics();
            g.setColor(PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[PaintCanvas3.toUnsignedByte(paletteIndex) * 3]), PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[PaintCanvas3.toUnsignedByte(paletteIndex) * 3 + 1]), PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[PaintCanvas3.toUnsignedByte(paletteIndex) * 3 + 2]));
            g.fillRect(x, y, width, height);
        }
    }


    /**
     * Draws guide bands from the history arrays: type 1 is a full-width row band at historyY, type
     * 2 a full-height column band at historyX, and type 3 both. A band is cellSize one-pixel lines
     * covering one cell; for example, row 5 with scrollY 2 and cellSize 4 covers originY+12 to
     * originY+15. Each band is drawn solid magenta and then dotted green over it, so the two
     * colours alternate along the line.
     */
    static void drawGuides(Graphics g, int originX, int originY, int cols, int rows, int scrollX, int scrollY, int cellSize) {
        // Limits the bands to the grid area; clipRect intersects with any clip already set.
        g.clipRect(originX, originY, cols * cellSize, rows * cellSize);
        for (int i = 0; i < PaintCanvas3.historyCount; i++) {
            if (PaintCanvas3.historyColor[i] == 1) {
                int j;
                g.setStrokeStyle(0);
                g.setColor(255, 0, 255);
                for (j = 0; j < cellSize; j++) {
                    g.drawLine(originX, originY + j + PaintCanvas3.historyY[i] * cellSize - scrollY * cellSize, cols * cellSize + originX, originY + j + PaintCanvas3.historyY[i] * cellSize - scrollY * cellSize);
                }
                g.setColor(0, 255, 0);
                g.setStrokeStyle(1);
                for (j = 0; j < cellSize; j++) {
                    g.drawLine(originX, originY + j + PaintCanvas3.historyY[i] * cellSize - scrollY * cellSize, cols * cellSize + originX, originY + j + PaintCanvas3.historyY[i] * cellSize - scrollY * cellSize);
                }
            }

            if (PaintCanvas3.historyColor[i] == 2) {
                int j;
                g.setStrokeStyle(0);
                g.setColor(255, 0, 255);
                for (j = 0; j < cellSize; j++) {
                    g.drawLine(originX + j + PaintCanvas3.historyX[i] * cellSize - scrollX * cellSize, originY, originX + j + PaintCanvas3.historyX[i] * cellSize - scrollX * cellSize, rows * cellSize + originY);
                }

                g.setColor(0, 255, 0);
                g.setStrokeStyle(1);
                for (j = 0; j < cellSize; j++) {
                    g.drawLine(originX + j + PaintCanvas3.historyX[i] * cellSize - scrollX * cellSize, originY, originX + j + PaintCanvas3.historyX[i] * cellSize - scrollX * cellSize, rows * cellSize + originY);
                }

            }

            if (PaintCanvas3.historyColor[i] == 3) {
                int j;
                g.setStrokeStyle(0);
                g.setColor(255, 0, 255);
                for (j = 0; j < cellSize; j++) {
                    g.drawLine(originX, originY + j + PaintCanvas3.historyY[i] * cellSize - scrollY * cellSize, cols * cellSize + originX, originY + j + PaintCanvas3.historyY[i] * cellSize - scrollY * cellSize);
                }

                g.setColor(0, 255, 0);
                g.setStrokeStyle(1);
                for (j = 0; j < cellSize; j++) {
                    g.drawLine(originX, originY + j + PaintCanvas3.historyY[i] * cellSize - scrollY * cellSize, cols * cellSize + originX, originY + j + PaintCanvas3.historyY[i] * cellSize - scrollY * cellSize);
                }

                g.setStrokeStyle(0);
                g.setColor(255, 0, 255);
                for (j = 0; j < cellSize; j++) {
                    g.drawLine(originX + j + PaintCanvas3.historyX[i] * cellSize - scrollX * cellSize, originY, originX + j + PaintCanvas3.historyX[i] * cellSize - scrollX * cellSize, rows * cellSize + originY);
                }

                g.setColor(0, 255, 0);
                g.setStrokeStyle(1);
                for (j = 0; j < cellSize; j++) {
                    g.drawLine(originX + j + PaintCanvas3.historyX[i] * cellSize - scrollX * cellSize, originY, originX + j + PaintCanvas3.historyX[i] * cellSize - scrollX * cellSize, rows * cellSize + originY);
                }

            }

        }

        // Returns the Graphics to a solid stroke and a full-canvas clip, so later drawing is
        // neither dotted nor confined to the grid.
        g.setStrokeStyle(0);
        g.setClip(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
    }

    /**
     * Rebuilds the "pcdata" store from scratch. The old store is deleted, with the error ignored
     * when it does not exist, and a new one receives nineteen records in a fixed order. A
     * setting's position in that sequence is its identity, so inserting or reordering records
     * shifts every later one. Booleans are stored as one byte, 1 or 0. When flag is set the
     * application quits afterwards, whether or not writing succeeded.
     */
    static void saveState(boolean flag) {

        boolean trueFlag = true;
        int index = 0;
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore("pcdata");
        } catch (RecordStoreException recordstoreexception) {
        }
        try {
            store = RecordStore.openRecordStore("pcdata", true);
            byte value;
            // This one-byte array is reused: record[0] is overwritten before each addRecord.
            byte record[] = {
                    (byte) Strings.language
            };
            store.addRecord(record, 0, 1);
            if (PaintCanvas3.adaptEnabled) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            if (PaintCanvas3.adaptiveColor) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            if (OptionsScreen.enabled) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            if (PaintCanvas3.autoClear) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            if (PaintCanvas3.showIndicators) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            // The seventh record stores the view mode: 5 with the cursor shown, 6 when hidden with
            // antialias, 7 when hidden without. The three tests cover every combination, so
            // exactly one value applies.
            if (!PaintCanvas3.hideCursor) {
                value = 5;
                record[0] = value;
            }
            if (PaintCanvas3.hideCursor & PaintCanvas3.antialias) {
                value = 6;
                record[0] = value;
            }
            boolean noAntialias;
            if (!PaintCanvas3.antialias) {
                noAntialias = trueFlag;
            } else {
                noAntialias = false;
            }
            if (PaintCanvas3.hideCursor & noAntialias) {
                value = 7;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            // Stores the index of the storageRoots entry that is the same object as
            // FileAccess.rootPath. With no match the value stays 0, and with several matches the
            // last one wins.
            record[0] = 0;
            for (index = 0; index < MainCanvas2.storageRoots.length; index++) {
                if (MainCanvas2.storageRoots[index] == FileAccess.rootPath) {
                    value = (byte) index;
                    record[0] = value;
                }
            }

            store.addRecord(record, 0, 1);
            if (PaintCanvas3.menuOpen) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            record[0] = (byte) MainCanvas2.languageIndex;
            store.addRecord(record, 0, 1);
            if (MainCanvas2.useCustomFont) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            // brushMask is written as four bytes, least significant first; for example, 0x01020304
            // is stored as 04 03 02 01.
            store.addRecord(new byte[]{
                            (byte) (PaintCanvas3.brushMask & 0xff), (byte) (PaintCanvas3.brushMask >> 8 & 0xff), (byte) (PaintCanvas3.brushMask >> 16 & 0xff), (byte) (PaintCanvas3.brushMask >> 24 & 0xff)},
                    0, 4);
            record[0] = PaintCanvas3.brushRadius;
            store.addRecord(record, 0, 1);
            if (Painter.effectsOn) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            if (PaintCanvas3.shapesEnabled) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            if (PaintCanvas3.autoSave) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            if (PaintCanvas3.autoScale) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            if (PaintCanvas3.gridVisible) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            if (PaintCanvas3.ellipseSmooth) {
                value = 1;
                record[0] = value;
            } else {
                value = 0;
                record[0] = value;
            }
            store.addRecord(record, 0, 1);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e1) {

            } catch (RecordStoreException e2) {

            }
        }
        if (flag) {
            TallaVex.quit();
        }
    }

    /**
     * In indexed mode, compares each of the 256 palette entries with the fixed 3-3-2 palette: red
     * (index/32)*3643/100, green ((index/4)%8)*3643/100 and blue (index%4)*85, each as a signed
     * byte. Level 7 reaches 7*3643/100 = 255. For index 200 the expected entry is 218, 72, 0. The
     * loop stops at the first mismatch. In direct-colour mode the result is true.
     */
    static boolean isPaletteValid() {
        boolean valid = true;
        if (PaintCanvas3.dualBuffer) {
            boolean mismatch = false;
            int index = 0;
            for (
                    valid = true; ((valid & index < 256 ? 1 : 0) != 0); index++) {
                boolean redMismatch = false;
                redMismatch |= PaintCanvas3.paletteBytes[index * 3] != (byte) (index / 32 * 3643 / 100);
                mismatch = redMismatch | PaintCanvas3.paletteBytes[index * 3 + 1] != (byte) (index / 4 % 8 * 3643 / 100);
                mismatch |= PaintCanvas3.paletteBytes[index * 3 + 2] != (byte) (index % 4 * 85);
                if (mismatch) {
                    valid = false;
                }
            }

        }
        return valid;
    }


    /**
     * Returns a deep copy with new row arrays, so writing to it leaves the source unchanged.
     * Expects at least one row, and every row is allocated with the first row's length.
     */
    public static byte[][] copyByteGrid(byte[][] source) {

        byte[][] copy = new byte[source.length][source[0].length];
        for (int i = 0; i < source.length; i++) {
            System.arraycopy(source[i], 0, copy[i], 0, source[i].length);
        }

        return copy;
    }

    /**
     * Starts a picture session. Resets tool, colour, pending-save and view state, fills in a 1-bit
     * BMP header in buffer2, and allocates working buffers at the largest picture size, clipW by
     * gradientEnd. Indexed mode gets three byte grids and a fresh palette, while direct-colour
     * mode gets brushImage as its second slot. The selection covers the whole picture from 0,0.
     */
    static void initSession() {

        PaintCanvas3.toolMode = 0;
        PaintCanvas3.windowFontHeight = Painter.getSmallFontHeight();
        PaintCanvas3.dashLength = (int) (System.currentTimeMillis() * (long) 2 + (long) 1);
        PaintCanvas3.smoothing = false;
        PaintCanvas3.monoMode = 0;
        if (PaintCanvas3.dualBuffer) {
            // Indexed defaults are foreground index 0 and background -1, which is 255 unsigned.
            // Direct colour uses opaque black and white.
            PaintCanvas3.colorValue = 0;
            PaintCanvas3.altBrushColor = -1;
        } else {
            PaintCanvas3.colorValue = PaintCanvas3.argbOf(255, 0, 0, 0);
            PaintCanvas3.altBrushColor = PaintCanvas3.argbOf(255, 255, 255, 255);
        }

        PaintCanvas3.doubleTiles = false;
        PaintCanvas3.pendingCommand = "";
        PaintCanvas3.saveType1Request = 0;
        PaintCanvas3.saveType3Request = 0;
        PaintCanvas3.saveType2Request = 0;
        PaintCanvas3.saveType8Request = 0;
        PaintCanvas3.saveType11Request = 0;
        PaintCanvas3.saveType4Request = 0;
        PaintCanvas3.saveType5Request = 0;
        PaintCanvas3.saveType6Request = 0;
        PaintCanvas3.saveType7Request = 0;
        PaintCanvas3.transparencyStep = 0;
        PaintCanvas3.gifExportStep = 0;
        PaintCanvas3.alphaExportStep = 0;
        PaintCanvas3.flagA3 = false;
        PaintCanvas3.dialogOpen = false;
        PaintCanvas3.needsRedraw = true;
        PaintCanvas3.cursorX2 = 0;
        PaintCanvas3.cursorY2 = 0;
        PaintCanvas3.panX2 = 0;
        PaintCanvas3.panY2 = 0;
        PaintCanvas3.offsetX = 0;
        PaintCanvas3.offsetY = 0;
        PaintCanvas3.rotationAngle = 0;
        PaintCanvas3.flipMask = 0;
        PaintCanvas3.mirrorY = 0;
        PaintCanvas3.mirrorX = 0;
        PaintCanvas3.hasSelection2 = false;
        PaintCanvas3.panelLimit = 180;

        // Sets bytes per BMP row to width/8, with no fewer than 4. lineEndX becomes the pixel data
        // size and lineStartY the file size, which adds 62 header bytes. The file size is taken
        // before the data size is folded below. For example, width 64 and height 16 give 8 per
        // row, 128 data bytes and 190 bytes in all.
        PaintCanvas3.counter = PaintCanvas3.imageWidth / 8;
        if (PaintCanvas3.counter < 4) {
            PaintCanvas3.counter = 4;
        }

        PaintCanvas3.lineEndX = PaintCanvas3.counter * PaintCanvas3.imageHeight;
        PaintCanvas3.lineStartY = PaintCanvas3.lineEndX + 62;
        // Folds 128..255 into the signed byte range so Byte.parseByte accepts it; 190 becomes -66,
        // which is the same bit pattern.
        if (PaintCanvas3.lineStartY > 127) {
            PaintCanvas3.lineStartY -= 256;
        }

        PaintCanvas3.fillValue = Byte.parseByte(Integer.toString(PaintCanvas3.lineStartY));
        if (PaintCanvas3.lineEndX > 127) {
            PaintCanvas3.lineEndX -= 256;
        }

        PaintCanvas3.byteMarker = Byte.parseByte(Integer.toString(PaintCanvas3.lineEndX));
        PaintCanvas3.baseY = Painter.getSmallFontHeight() + 5;
        // Rounds the buffer size up to a multiple of 8; for example, 100 becomes (12 + 1) * 8 =
        // 104. bufferImage is created at the rounded size.
        if (PaintCanvas3.clipW % 8 == 0) {
            PaintCanvas3.tickCount = PaintCanvas3.clipW;
        } else {
            PaintCanvas3.tickCount = (PaintCanvas3.clipW / 8 + 1) * 8;
        }

        if (PaintCanvas3.gradientEnd % 8 == 0) {
            PaintCanvas3.tileSize = PaintCanvas3.gradientEnd;
        } else {
            PaintCanvas3.tileSize = (PaintCanvas3.gradientEnd / 8 + 1) * 8;
        }

        PaintCanvas3.originX = 0;
        PaintCanvas3.originY = 0;
        PaintCanvas3.gridStep = PaintCanvas3.imageWidth;
        PaintCanvas3.mapHeight = PaintCanvas3.imageHeight;
        PaintCanvas3.resetView();

        // Zeroes the first 350 bytes, so header fields not set below read as 0, including the
        // black first colour-table entry.
        for (int i = 0; i < 350; i++) {
            PaintCanvas3.buffer2[i] = 0;
        }

        // 1-bit BMP file header
        PaintCanvas3.buffer2[0] = 66;
        // Header fields by BMP offset: 2 is the low byte of the file size, 10 the pixel-data
        // offset 62, and 14 the info-header size 40. Offsets 18 and 22 hold width and height as
        // two little-endian bytes, 26 one plane, 28 one bit per pixel, and 34 the low byte of the
        // data size. Bytes 58 to 60 make the second colour-table entry white.
        PaintCanvas3.buffer2[1] = 77;
        PaintCanvas3.buffer2[2] = (byte) PaintCanvas3.fillValue;
        PaintCanvas3.buffer2[10] = 62;
        PaintCanvas3.buffer2[14] = 40;
        PaintCanvas3.buffer2[18] = (byte) (PaintCanvas3.imageWidth % 256);
        PaintCanvas3.buffer2[19] = (byte) (PaintCanvas3.imageWidth / 256);
        PaintCanvas3.buffer2[22] = (byte) (PaintCanvas3.imageHeight % 256);
        PaintCanvas3.buffer2[23] = (byte) (PaintCanvas3.imageHeight / 256);
        PaintCanvas3.buffer2[26] = 1;
        PaintCanvas3.buffer2[28] = 1;
        PaintCanvas3.buffer2[34] = PaintCanvas3.byteMarker;
        PaintCanvas3.buffer2[58] = -1;
        PaintCanvas3.buffer2[59] = -1;
        PaintCanvas3.buffer2[60] = -1;
        if (PaintCanvas3.dualBuffer) {
            PaintCanvas3.brushImage = null;
            // The grids are indexed [x][y]. pixelMaskCells is the saved slot used by backupCanvas
            // and swapBuffers, and backupGrid is read by rebuildPreview and applyCheckerboard over
            // altCols by altHeight2.
            PaintCanvas3.cellData = new byte[PaintCanvas3.clipW][PaintCanvas3.gradientEnd];
            PaintCanvas3.pixelMaskCells = new byte[PaintCanvas3.clipW][PaintCanvas3.gradientEnd];
            PaintCanvas3.backupGrid = new byte[PaintCanvas3.clipW][PaintCanvas3.gradientEnd];
            PaintCanvas3.initPalette();
        } else {
            PaintCanvas3.cellData = null;
            PaintCanvas3.pixelMaskCells = null;
            PaintCanvas3.backupGrid = null;
            PaintCanvas3.brushImage = Image.createImage(PaintCanvas3.clipW, PaintCanvas3.gradientEnd);
        }

        PaintCanvas3.bufferImage = Image.createImage(PaintCanvas3.tickCount, PaintCanvas3.tileSize);
        Graphics g = PaintCanvas3.bufferImage.getGraphics();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, PaintCanvas3.clipW, PaintCanvas3.gradientEnd);
        // backBuffer starts filled with the background colour converted through packPaletteColor.
        PaintCanvas3.backBuffer = Image.createImage(PaintCanvas3.clipW, PaintCanvas3.gradientEnd);
        PaintCanvas3.paintGraphics = PaintCanvas3.backBuffer.getGraphics();
        PaintCanvas3.paintGraphics.setColor(PaintCanvas3.packPaletteColor(PaintCanvas3.altBrushColor));
        PaintCanvas3.paintGraphics.fillRect(0, 0, PaintCanvas3.clipW, PaintCanvas3.gradientEnd);
        // clipGraphics draws into brushImage, which exists only in direct-colour mode.
        if (!PaintCanvas3.dualBuffer) {
            PaintCanvas3.clipGraphics = PaintCanvas3.brushImage.getGraphics();
        }

        // The largest picture the buffers hold; every open checks the file's size against it.
        PaintCanvas3.maxWidth = PaintCanvas3.clipW;
        PaintCanvas3.maxHeight = PaintCanvas3.gradientEnd;
        PaintCanvas4.syncFromEngine();
        PaintCanvas4.clearCanvas();
        // Cleared again after the PaintCanvas4 calls, so the session starts with no pending
        // command, whatever those calls left.
        PaintCanvas3.pendingCommand = "";
    }

    /**
     * Copies the live picture into the slot that swapBuffers exchanges with. Size, selection and
     * monoMode go to their saved fields. In indexed mode the pixels go to pixelMaskCells and the
     * palette to savedPalette; in direct-colour mode they are drawn onto brushImage. Anchor 20 is
     * Graphics.TOP | Graphics.LEFT. The saved grids and palette must be at least as large as the
     * live ones.
     */
    static void backupCanvas() {

        PaintCanvas3.selectW = PaintCanvas3.monoMode;
        PaintCanvas3.gapLength = PaintCanvas3.imageWidth;
        PaintCanvas3.savedHeight = PaintCanvas3.imageHeight;
        PaintCanvas3.fillStartX = PaintCanvas3.originX;
        PaintCanvas3.lineEndY = PaintCanvas3.originY;
        PaintCanvas3.fillStartY = PaintCanvas3.gridStep;
        PaintCanvas3.textLength = PaintCanvas3.mapHeight;
        if (PaintCanvas3.dualBuffer) {
            System.arraycopy(PaintCanvas3.paletteBytes, 0, PaintCanvas3.savedPalette, 0, PaintCanvas3.paletteBytes.length);
            for (int i = 0; i < PaintCanvas3.cellData.length; i++) {
                System.arraycopy(PaintCanvas3.cellData[i], 0, PaintCanvas3.pixelMaskCells[i], 0, PaintCanvas3.cellData[i].length);
            }
        } else {
            PaintCanvas3.clipGraphics.drawImage(PaintCanvas3.backBuffer, 0, 0, 20);
        }
    }

    /**
     * Counts the distinct palette indices in the imageWidth by imageHeight area of cellData; an
     * all-white picture gives 1. In direct-colour mode nothing is marked and the result is 0.
     */
    static int countColors() {

        boolean[] used = new boolean[256];
        for (int i = 0; i < 256; i++) {
            used[i] = false;
        }

        if (PaintCanvas3.dualBuffer) {
            for (int i = 0; i < PaintCanvas3.imageHeight; i++) {
                for (int j = 0; j < PaintCanvas3.imageWidth; j++) {
                    used[PaintCanvas3.toUnsignedByte(PaintCanvas3.cellData[j][i])] = true;
                }
            }
        }
        int count = 0;
        for (int i = 0; i < 256; i++) {
            if (used[i]) {
                count++;
            }
        }

        return count;
    }

    /**
     * Converts a colour without dithering. In indexed mode each channel goes through clampByte and
     * is then truncated to 3-3-2 as red/32*32 + green/32*4 + blue/64; for example, (200, 100, 50)
     * gives 192 + 12 + 0 = 204. Otherwise the result is an opaque ARGB int. Levels can differ from
     * packRgbDithered, which scales by 7/255: red 200 is level 6 here but has base level 5 there.
     */
    static int packColor(int r, int g, int b) {

        int result;
        if (PaintCanvas3.dualBuffer) {
            int red = PaintCanvas3.toUnsignedByte(PaintCanvas3.clampByte(r));
            int green = PaintCanvas3.toUnsignedByte(PaintCanvas3.clampByte(g));
            int blue = PaintCanvas3.toUnsignedByte(PaintCanvas3.clampByte(b));
            result = red / 32 * 32 + green / 32 * 4 + blue / 64;
        } else {
            result = PaintCanvas3.argbOf(255, r, g, b);
        }

        return result;
    }

    /**
     * Exchanges the live picture with the slot written by backupCanvas, so two calls in a row
     * restore the starting state. Size, selection and monoMode swap with their saved fields, then
     * the visible counts are refitted: a picture no wider than mapCols is shown whole, otherwise
     * mapCols columns are shown. In indexed mode the grids swap through byteGrid and the palettes
     * through a 768-byte buffer of 256 three-byte entries.
     */
    static void swapBuffers() {

        int temp = PaintCanvas3.imageWidth;
        PaintCanvas3.imageWidth = PaintCanvas3.gapLength;
        PaintCanvas3.gapLength = temp;
        temp = PaintCanvas3.imageHeight;
        PaintCanvas3.imageHeight = PaintCanvas3.savedHeight;
        PaintCanvas3.savedHeight = temp;
        temp = PaintCanvas3.gridStep;
        PaintCanvas3.gridStep = PaintCanvas3.fillStartY;
        PaintCanvas3.fillStartY = temp;
        temp = PaintCanvas3.mapHeight;
        PaintCanvas3.mapHeight = PaintCanvas3.textLength;
        PaintCanvas3.textLength = temp;
        temp = PaintCanvas3.originX;
        PaintCanvas3.originX = PaintCanvas3.fillStartX;
        PaintCanvas3.fillStartX = temp;
        temp = PaintCanvas3.originY;
        PaintCanvas3.originY = PaintCanvas3.lineEndY;
        PaintCanvas3.lineEndY = temp;
        temp = PaintCanvas3.monoMode;
        PaintCanvas3.monoMode = PaintCanvas3.selectW;
        PaintCanvas3.selectW = temp;
        if (PaintCanvas3.imageWidth < PaintCanvas3.mapCols + 1) {
            PaintCanvas3.visibleCols = PaintCanvas3.imageWidth;
        } else {
            PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
        }

        if (PaintCanvas3.imageHeight < PaintCanvas3.forMarker + 1) {
            PaintCanvas3.visibleRows = PaintCanvas3.imageHeight;
        } else {
            PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
        }

        if (PaintCanvas3.dualBuffer) {
            PaintCanvas3.byteGrid = new byte[PaintCanvas3.cellData.length][PaintCanvas3.cellData[0].length];
            for (int i = 0; i < PaintCanvas3.cellData.length; i++) {
                System.arraycopy(PaintCanvas3.cellData[i], 0, PaintCanvas3.byteGrid[i], 0, PaintCanvas3.cellData[i].length);
                System.arraycopy(PaintCanvas3.pixelMaskCells[i], 0, PaintCanvas3.cellData[i], 0, PaintCanvas3.pixelMaskCells[i].length);
                System.arraycopy(PaintCanvas3.byteGrid[i], 0, PaintCanvas3.pixelMaskCells[i], 0, PaintCanvas3.byteGrid[i].length);
            }

            PaintCanvas3.buffer = new byte[768];
            System.arraycopy(PaintCanvas3.paletteBytes, 0, PaintCanvas3.buffer, 0, PaintCanvas3.paletteBytes.length);
            System.arraycopy(PaintCanvas3.savedPalette, 0, PaintCanvas3.paletteBytes, 0, PaintCanvas3.savedPalette.length);
            System.arraycopy(PaintCanvas3.buffer, 0, PaintCanvas3.savedPalette, 0, PaintCanvas3.buffer.length);
        } else {
            // A three-way exchange: backBuffer is copied to a scratch image, brushImage is drawn
            // into backBuffer, and then the scratch copy is drawn into brushImage.
            Image image = Image.createImage(PaintCanvas3.clipW, PaintCanvas3.gradientEnd);
            Graphics graphics = image.getGraphics();
            graphics.drawImage(PaintCanvas3.backBuffer, 0, 0, 20);
            PaintCanvas3.paintGraphics.drawImage(PaintCanvas3.brushImage, 0, 0, 20);
            PaintCanvas3.clipGraphics.drawImage(image, 0, 0, 20);
        }
    }

    /**
     * In indexed mode, renders backupGrid, altCols by altHeight2 cells, into a new previewImage
     * one pixel at a time through packPaletteColor. busy is cleared in both modes.
     */
    static void rebuildPreview() {

        if (PaintCanvas3.dualBuffer) {
            PaintCanvas3.previewImage = Image.createImage(PaintCanvas3.altCols, PaintCanvas3.altHeight2);
            Graphics g = PaintCanvas3.previewImage.getGraphics();
            for (int i = 0; i < PaintCanvas3.altHeight2; i++) {
                for (int j = 0; j < PaintCanvas3.altCols; j++) {
                    g.setColor(PaintCanvas3.packPaletteColor(PaintCanvas3.backupGrid[j][i]));
                    g.fillRect(j, i, 1, 1);
                }
            }
        }
        PaintCanvas3.busy = false;
    }

    /**
     * In indexed mode, reduces the picture to two indices after taking a backupCanvas snapshot, so
     * swapBuffers can bring back the original. Gray below 100 becomes 0, and 156 or above becomes
     * -1, which is index 255. In the fixed palette checked by isPaletteValid these are black and
     * white.
     */
    static void applyCheckerboard() {

        if (PaintCanvas3.dualBuffer) {
            PaintUtils.backupCanvas();
            for (int i = 0; i < PaintCanvas3.imageWidth; i++) {
                for (int j = 0; j < PaintCanvas3.imageHeight; j++) {
                    int gray = PaintCanvas3.grayOf(PaintCanvas3.cellData[i][j]);
                    if (gray < 100) {
                        PaintCanvas3.cellData[i][j] = 0;
                    } else if (gray < 156 & (PaintCanvas3.imageWidth * j + i) % 2 == (PaintCanvas3.imageWidth * j + i) / PaintCanvas3.imageWidth % 2) {
                        PaintCanvas3.cellData[i][j] = 0;
                    } else {
                        PaintCanvas3.cellData[i][j] = -1;
                    }
                }

            }

            // With a file loaded, backupGrid is converted the same way over its own altCols by
            // altHeight2 size; backupCanvas does not snapshot it.
            if (PaintCanvas3.hasFile) {
                for (int i = 0; i < PaintCanvas3.altCols; i++) {
                    for (int j = 0; j < PaintCanvas3.altHeight2; j++) {
                        int gray = PaintCanvas3.grayOf(PaintCanvas3.backupGrid[i][j]);
                        if (gray < 100) {
                            PaintCanvas3.backupGrid[i][j] = 0;
                        } else if (gray < 156 & (PaintCanvas3.altCols * j + i) % 2 == (PaintCanvas3.altCols * j + i) / PaintCanvas3.altCols % 2) {
                            PaintCanvas3.backupGrid[i][j] = 0;
                        } else {
                            PaintCanvas3.backupGrid[i][j] = -1;
                        }
                    }

                }

            }
        }
    }

    /**
     * Fits the selection inside the picture and stores it back as origin plus size. Both corners
     * are clamped to 0..width-1 and 0..height-1 and swapped if reversed, so the result is at least
     * 1 by 1. For example, origin (-3, 5) with size 10x4 on a 20x8 picture gives corners (0, 5)
     * and (6, 7), so origin (0, 5) and size 7x3.
     */
    static void clampSelection() {

        int x0 = PaintCanvas3.originX;
        int y0 = PaintCanvas3.originY;
        int x1 = PaintCanvas3.originX + PaintCanvas3.gridStep - 1;
        int y1 = PaintCanvas3.originY + PaintCanvas3.mapHeight - 1;
        if (x0 < 0) {
            x0 = 0;
        }

        if (x0 > PaintCanvas3.imageWidth - 1) {
            x0 = PaintCanvas3.imageWidth - 1;
        }

        if (y0 < 0) {
            y0 = 0;
        }

        if (y0 > PaintCanvas3.imageHeight - 1) {
            y0 = PaintCanvas3.imageHeight - 1;
        }

        if (x1 < 0) {
            x1 = 0;
        }

        if (x1 > PaintCanvas3.imageWidth - 1) {
            x1 = PaintCanvas3.imageWidth - 1;
        }

        if (y1 < 0) {
            y1 = 0;
        }

        if (y1 > PaintCanvas3.imageHeight - 1) {
            y1 = PaintCanvas3.imageHeight - 1;
        }

        if (x1 < x0) {
            int tmp = x0;
            x0 = x1;
            x1 = tmp;
        }

        if (y1 < y0) {
            int tmp = y0;
            y0 = y1;
            y1 = tmp;
        }

        PaintCanvas3.originX = x0;
        PaintCanvas3.originY = y0;
        PaintCanvas3.gridStep = x1 - x0 + 1;
        PaintCanvas3.mapHeight = y1 - y0 + 1;
    }

    /**
     * Chooses the drawing colour value. In indexed mode it is dithered 3-3-2 when adaptEnabled is
     * off and plain truncation when it is on; in direct-colour mode it is an opaque ARGB int. The
     * byte casts keep only the low eight bits of each channel. The dithered path returns a signed
     * byte, so indices of 128 and above come back negative, while truncation returns 0..255.
     */
    static int toPaletteIndex(int r, int g, int b) {

        int result;
        if (PaintCanvas3.dualBuffer) {
            if (!PaintCanvas3.adaptEnabled) {
                result = packRgbDithered((byte) r, (byte) g, (byte) b);
            } else {
                int red = PaintCanvas3.toUnsignedByte((byte) r);
                int green = PaintCanvas3.toUnsignedByte((byte) g);
                int blue = PaintCanvas3.toUnsignedByte((byte) b);
                result = red / 32 * 32 + green / 32 * 4 + blue / 64;
            }
        } else {
            result = PaintCanvas3.argbOf(255, r, g, b);
        }

        return result;
    }

    /**
     * In indexed mode, repaints backBuffer from cellData with one 1x1 fill per cell over
     * imageWidth by imageHeight. Each index is looked up as three palette bytes.
     */
    static void redrawPixels() {

        if (PaintCanvas3.dualBuffer) {
            Graphics g = PaintCanvas3.backBuffer.getGraphics();
            for (int i = 0; i < PaintCanvas3.imageHeight; i++) {
                for (int j = 0; j < PaintCanvas3.imageWidth; j++) {
                    g.setColor(PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[PaintCanvas3.toUnsignedByte(PaintCanvas3.cellData[j][i]) * 3]), PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[PaintCanvas3.toUnsignedByte(PaintCanvas3.cellData[j][i]) * 3 + 1]), PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[PaintCanvas3.toUnsignedByte(PaintCanvas3.cellData[j][i]) * 3 + 2]));
                    g.fillRect(j, i, 1, 1);
                }
            }
        }
    }

    /**
     * Resets tool, colours, pending-save requests, and cursor, pan and scroll to their starting
     * values, refits the visible counts and calls resetView; pixel data is not touched here. With
     * flag set, it also rebuilds the preview when a file is loaded. It then snapshots the picture
     * with backupCanvas, making it the partner for swapBuffers.
     */
    static void resetEditor(boolean flag) {

        if (PaintCanvas3.dualBuffer) {
            PaintCanvas3.colorValue = 0;
            PaintCanvas3.altBrushColor = -1;
        } else {
            PaintCanvas3.colorValue = PaintCanvas3.argbOf(255, 0, 0, 0);
            PaintCanvas3.altBrushColor = PaintCanvas3.argbOf(255, 255, 255, 255);
        }
        PaintCanvas3.toolMode = 0;
        PaintCanvas3.doubleTiles = false;
        PaintCanvas3.pendingCommand = "";
        PaintCanvas3.saveType1Request = 0;
        PaintCanvas3.saveType3Request = 0;
        PaintCanvas3.saveType2Request = 0;
        PaintCanvas3.saveType8Request = 0;
        PaintCanvas3.saveType11Request = 0;
        PaintCanvas3.saveType4Request = 0;
        PaintCanvas3.saveType5Request = 0;
        PaintCanvas3.saveType6Request = 0;
        PaintCanvas3.transparencyStep = 0;
        PaintCanvas3.saveType7Request = 0;
        PaintCanvas3.gifExportStep = 0;
        PaintCanvas3.alphaExportStep = 0;
        PaintCanvas3.forceRedraw = false;
        PaintCanvas3.flagA3 = false;
        PaintCanvas3.editMode = false;
        PaintCanvas3.menuOpen2 = false;
        PaintCanvas3.cursorX2 = 0;
        PaintCanvas3.cursorY2 = 0;
        PaintCanvas3.panX2 = 0;
        PaintCanvas3.panY2 = 0;
        PaintCanvas3.offsetX = 0;
        PaintCanvas3.offsetY = 0;
        PaintCanvas3.rotationAngle = 0;
        PaintCanvas3.flipMask = 0;
        PaintCanvas3.mirrorY = 0;
        PaintCanvas3.mirrorX = 0;
        PaintCanvas3.busy = false;
        if (PaintCanvas3.imageWidth < PaintCanvas3.mapCols + 1) {
            PaintCanvas3.visibleCols = PaintCanvas3.imageWidth;
        } else {
            PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
        }

        if (PaintCanvas3.imageHeight < PaintCanvas3.forMarker + 1) {
            PaintCanvas3.visibleRows = PaintCanvas3.imageHeight;
        } else {
            PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
        }

        PaintCanvas3.resetView();
        if (flag) {
            if (PaintCanvas3.hasFile) {
                PaintUtils.rebuildPreview();
            }

            PaintUtils.backupCanvas();
        }
    }

    /**
     * Looks up the video control and player classes by name; an exception from either lookup
     * leaves the result false.
     */
    static boolean hasVideoSupport() {

        boolean supported = false;
        try {
            Class.forName("javax.microedition.media.control.VideoControl");
            Class.forName("javax.microedition.media.Player");
            supported = true;
        } catch (Exception e) {

        }

        return supported;
    }

    /**
     * Sets the batch flag of the codec screen PaintCanvas.
     */
    static void setBatchMode(boolean flag) {
        PaintCanvas.batchMode = flag;
    }

    /**
     * Crops the picture to the selection. The selected area moves to the top-left corner and
     * becomes the whole picture, with origin 0,0 and size equal to the selection. Pixels beyond
     * the new size keep their old values, and cursor, pan and scroll return to 0.
     */
    static void pasteBuffer() {

        Graphics g = PaintCanvas3.backBuffer.getGraphics();
        if (PaintCanvas3.dualBuffer) {
            // Cells are read from a snapshot of cellData, and each copied cell is repainted into
            // backBuffer; the snapshot is released afterwards.
            PaintCanvas3.byteGrid = new byte[PaintCanvas3.cellData.length][PaintCanvas3.cellData[0].length];
            for (int i = 0; i < PaintCanvas3.cellData.length; i++) {
                System.arraycopy(PaintCanvas3.cellData[i], 0, PaintCanvas3.byteGrid[i], 0, PaintCanvas3.cellData[i].length);
            }

            for (int i = 0; i < PaintCanvas3.mapHeight; i++) {
                for (int j = 0; j < PaintCanvas3.gridStep; j++) {
                    PaintCanvas3.cellData[j][i] = PaintCanvas3.byteGrid[PaintCanvas3.originX + j][PaintCanvas3.originY + i];
                    g.setColor(PaintCanvas3.packPaletteColor(PaintCanvas3.cellData[j][i]));
                    g.fillRect(j, i, 1, 1);
                }
            }

            PaintCanvas3.byteGrid = null;
        } else {
            // Draws a copy of backBuffer into itself, shifted by minus the origin, so the
            // selection lands at 0,0.
            g.drawImage(Image.createImage(PaintCanvas3.backBuffer), -PaintCanvas3.originX, -PaintCanvas3.originY, 20);
        }

        PaintCanvas3.originX = 0;
        PaintCanvas3.originY = 0;
        PaintCanvas3.imageWidth = PaintCanvas3.gridStep;
        PaintCanvas3.imageHeight = PaintCanvas3.mapHeight;
        if (PaintCanvas3.imageWidth < PaintCanvas3.mapCols + 1) {
            PaintCanvas3.visibleCols = PaintCanvas3.imageWidth;
        } else {
            PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
        }

        if (PaintCanvas3.imageHeight < PaintCanvas3.forMarker + 1) {
            PaintCanvas3.visibleRows = PaintCanvas3.imageHeight;
        } else {
            PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
        }

        PaintCanvas3.cursorX2 = 0;
        PaintCanvas3.cursorY2 = 0;
        PaintCanvas3.panX2 = 0;
        PaintCanvas3.panY2 = 0;
        PaintCanvas3.offsetX = 0;
        PaintCanvas3.offsetY = 0;
    }

    /**
     * Recentres the view on the cursor while keeping its picture position. The absolute position
     * is offset + cursor; the cursor moves to the middle of the view and the offset takes up the
     * difference. An offset past either edge is clamped, and the cursor shifts by the excess
     * instead. For example, with mapCols 40 and width 100, absolute x 10 gives cursor 10 at offset
     * 0, and absolute x 95 gives cursor 35 at offset 60. panX2 and panY2 follow the cursor.
     */
    static void centerViewport() {

        // A picture smaller than the view is shown whole, so its size becomes the visible count
        // and the maximum offset is 0.
        if (PaintCanvas3.imageWidth < PaintCanvas3.mapCols + 1) {
            PaintCanvas3.visibleCols = PaintCanvas3.imageWidth;
        } else {
            PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
        }

        if (PaintCanvas3.imageHeight < PaintCanvas3.forMarker + 1) {
            PaintCanvas3.visibleRows = PaintCanvas3.imageHeight;
        } else {
            PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
        }

        int i = PaintCanvas3.offsetX + PaintCanvas3.cursorX2;
        int i1 = PaintCanvas3.offsetY + PaintCanvas3.cursorY2;
        PaintCanvas3.offsetX = i - PaintCanvas3.mapCols / 2;
        PaintCanvas3.offsetY = i1 - PaintCanvas3.forMarker / 2;
        PaintCanvas3.cursorX2 = PaintCanvas3.mapCols / 2;
        PaintCanvas3.cursorY2 = PaintCanvas3.forMarker / 2;
        PaintCanvas3.panX2 = PaintCanvas3.cursorX2;
        PaintCanvas3.panY2 = PaintCanvas3.cursorY2;
        if (PaintCanvas3.offsetX < 0) {
            PaintCanvas3.cursorX2 += PaintCanvas3.offsetX;
            PaintCanvas3.offsetX = 0;
            PaintCanvas3.panX2 = PaintCanvas3.cursorX2;
        }

        if (PaintCanvas3.offsetY < 0) {
            PaintCanvas3.cursorY2 += PaintCanvas3.offsetY;
            PaintCanvas3.offsetY = 0;
            PaintCanvas3.panY2 = PaintCanvas3.cursorY2;
        }

        if (PaintCanvas3.offsetX > PaintCanvas3.imageWidth - PaintCanvas3.visibleCols) {
            PaintCanvas3.cursorX2 = PaintCanvas3.cursorX2 + PaintCanvas3.offsetX - PaintCanvas3.imageWidth + PaintCanvas3.visibleCols;
            PaintCanvas3.offsetX = PaintCanvas3.imageWidth - PaintCanvas3.visibleCols;
            PaintCanvas3.panX2 = PaintCanvas3.cursorX2;
        }

        if (PaintCanvas3.offsetY > PaintCanvas3.imageHeight - PaintCanvas3.visibleRows) {
            PaintCanvas3.cursorY2 = PaintCanvas3.cursorY2 + PaintCanvas3.offsetY - PaintCanvas3.imageHeight + PaintCanvas3.visibleRows;
            PaintCanvas3.offsetY = PaintCanvas3.imageHeight - PaintCanvas3.visibleRows;
            PaintCanvas3.panY2 = PaintCanvas3.cursorY2;
        }
    }
}

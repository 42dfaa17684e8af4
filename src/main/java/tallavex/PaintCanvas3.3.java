package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PaintCanvas3 extends Canvas implements CommandListener {

    // Rectangle filled by fillBuffer
    static int regionY;
    static int regionX;
    static int regionWidth;
    static int regionHeight;
    static int viewportWidth;
    static int viewportHeight;
    // Largest number of image columns shown at once
    static int displayWidth;
    // Image columns shown at the moment
    static int visibleColumns;
    static byte brushRadius;
    static Image backBuffer;
    // How many points are marked (0, 1 or 2)
    static int markedPoints;
    static int inputMode;
    static int forMarker;
    static int secondMarkY;
    static int firstMarkY;
    static Image titleIcon;
    // Scroll offset of the view in image pixels
    static int scrollY;
    static int scrollX;
    static int groupMode;
    // 32x32 images are shown as four 16x16 tiles
    static boolean doubleTiles;
    static int info_bar_h;
    // Cursor position inside the visible area
    static int vcY;
    static int vcX;
    // Loop counters of fillBuffer
    static int fillRow;
    static int fillColumn;
    // Image rows shown at the moment
    static int visibleRows;
    // Cursor position of the previous frame
    static int prevCursorY;
    static int prevCursorX;
    static int secondMarkX;
    static int firstMarkX;
    static boolean paintLocked;
    // Palette-indexed mode: pixels are also kept as indexes in cellData
    static boolean dualBuffer;
    static boolean dragging;
    static int colorValue;
    // Largest number of image rows shown at once
    static int displayHeight;
    static byte[][] cellData;
    static int modeIndex;
    static byte optionByte;
    static String nameText;
    static int fillValue;
    static int brushMask;
    static boolean showZoomGrid = false;
    static boolean redrawDisabled = false;
    static int blendLevel = 0;
    static long lastTick = 0L;
    static boolean showStatusBar = true;
    static boolean showOverlayInfo = true;
    static boolean hideCursor = false;
    static boolean fullScreen = false;
    static int coordOffset = 0;
    static int zoom = 1;
    static boolean penDown = false;
    static int stepCount = 0;
    static boolean busy = false;
    static String infoText = "";
    static String labelDetail = "";
    static int progressValue = 0;
    static int progressMax = 0;
    static Image[] buttonImages = new Image[2];
    static boolean keepMarkers = false;
    // Top left corner of the editing grid on screen
    static int gridLeft = 4;
    static int gridTop = 18;
    static int imageHeight = 1;
    static int imageWidth = 1;
    // Size measured by loadImage
    static int loadedImageHeight = 0;
    static int loadedImageWidth = 0;
    // Last pixel inverted in input mode 2
    static int lastInvertX = -1;
    static int lastInvertY = -1;
    // Extra offset of the 3 pixel gap between tiles
    int tileOffsetY;
    int tileOffsetX;

    /**
     * In palette-indexed mode every cell goes through setPixel first, then the back buffer gets
     * one fillRect. Either way the back buffer is coloured via packPaletteColor. The loop uses the
     * static counters fillRow and fillColumn.
     */
    public void fillBuffer(int colorIndex) {
        // Fill the region with the given colour, in the palette cells too
        if (dualBuffer) {
            for (fillRow = regionY; fillRow < regionY + regionHeight; fillRow++) {
                for (fillColumn = regionX; fillColumn < regionX + regionWidth; fillColumn++) {
                    setPixel(
                            fillColumn,                                fillRow,                                colorIndex);
                }
            }
        }
        Graphics g = backBuffer.getGraphics();
        g.setColor(packPaletteColor(colorIndex));
        g.fillRect(regionX, regionY, regionWidth, regionHeight);
    }

    /**
     * Each channel is averaged with integer division, so 255 and 0 give 127. The result is a
     * palette index, not a packed colour.
     */
    public int midColor(int c1, int c2) {
        int r = (redOf(c1) + redOf(c2)) / 2;
        int g = (greenOf(c1) + greenOf(c2)) / 2;
        int b = (blueOf(c1) + blueOf(c2)) / 2;
        return PaintUtils.toPaletteIndex(r, g, b);
    }

    public void loadImage(String filename) {
        int imgWidth = 0;
        int imgHeight = 0;

        new FileAccess();
        Image decoded = Image.createImage(1, 1);

        try {
            int fh = FileAccess.openFile(filename);
            int size = FileAccess.available(fh);
            byte[] data = new byte[size];
            FileAccess.readInto(fh, data, 0, size);
            FileAccess.closeFile(fh);
            decoded = Image.createImage(data, 0, size);
            imgWidth = decoded.getWidth();
            imgHeight = decoded.getHeight();
        } catch (Exception ex) {
            // Ignore load errors
        }

        // If opening, reading or decoding fails, both sizes stay 0, which is the only sign of a
        // failed load. The decoded image itself is not kept.
        loadedImageWidth = imgWidth;
        loadedImageHeight = imgHeight;
    }

    public void drawArrowMarker(Graphics g) {
        // s is a fifth of the first button image width, e.g. 40 gives 8. Each diagonal spans s
        // pixels, from viewportWidth-7-s to viewportWidth-8. The darker lines are the same
        // diagonals moved one pixel to thicken them.
        int s = buttonImages[0].getWidth() / 5;

        g.setColor(255, 0, 0);
        g.drawLine(
                viewportWidth - 7 - s, viewportHeight - 1 - s, viewportWidth - 8,                viewportHeight - 2);
        g.drawLine(
                viewportWidth - 8,                viewportHeight - s - 1,                viewportWidth - 7 - s,                viewportHeight - 2);
        g.setColor(127, 0, 0);
        g.drawLine(
                (viewportWidth - 7 - s) + 1, viewportHeight - s - 1, viewportWidth - 8,                (viewportHeight - 2) - 1);
        g.drawLine(
                viewportWidth - 7 - s, viewportHeight - s, (viewportWidth - 8) - 1,                viewportHeight - 2);
        g.drawLine(
                (viewportWidth - 8) - 1,                viewportHeight - s - 1,                viewportWidth - 7 - s,                (viewportHeight - 2) - 1);
        g.drawLine(
                viewportWidth - 8,                viewportHeight - s,                (viewportWidth - 7 - s) + 1,                viewportHeight - 2);
    }

    public boolean isAtEdge() {
        boolean gridBorder = false;
        // Edges are tested against displayWidth and displayHeight, not visibleColumns and
        // visibleRows. So for an image narrower than the display, its last column is not an edge.
        if ((vcX == displayWidth - 1) | (vcX == 0)) {
            gridBorder = true;
        }
        if (!(vcY == displayHeight - 1)) {
            if (!(vcY == 0)) {
                if (!gridBorder) {
                    return false;
                }
            }
        }
        return true;
    }

    public void resetView2() {
        markedPoints = 0;
        // Initialize palette first if palette-indexed mode is enabled
        if (dualBuffer) {
            PaintCanvas3.initPalette();
            // In this mode both colours are palette values; otherwise they are built with argbOf.
            colorValue = 0;
            fillValue = -1;
        } else {
            colorValue = argbOf(255, 0, 0, 0);
            fillValue = argbOf(255, 255, 255, 255);
        }

        PaintCanvas4.clearCanvas();

        vcX = 0;
        vcY = 0;
        prevCursorX = 0;
        prevCursorY = 0;
        scrollX = 0;
        scrollY = 0;
        inputMode = 0;
        dragging = false;
        forMarker = 180;
        imageWidth = ResizeCanvas.width;
        imageHeight = ResizeCanvas.height;
        // Visible area is the image size, capped by the display
        if (imageWidth < displayWidth + 1) {
            visibleColumns = imageWidth;
        } else {
            visibleColumns = displayWidth;
        }
        if (imageHeight < displayHeight + 1) {
            visibleRows = imageHeight;
        } else {
            visibleRows = displayHeight;
        }
        // The region covers the whole image, so a later fillBuffer fills all of it.
        regionX = 0;
        regionY = 0;
        regionWidth = imageWidth;
        regionHeight = imageHeight;
        PaintCanvas4.drawModeLabel();
        PaintUtils.resetEditor(true);
    }

    public void showMessage(String mainMsg, String subMsg) {
        // Show a two-line message while busy
        busy = true;

        infoText = mainMsg;
        labelDetail = subMsg;
        progressValue = 0;
        progressMax = 1;

        repaintIfChanged();
        // busy is true only for this one repaint.
        busy = false;
    }

    public void paintScene(Graphics g) {
        int drawX = prevCursorX;
        int drawY = prevCursorY;

        if (!paintLocked) {
            // Invert mode: invert the pixel under the cursor once it moves there
            if (inputMode == 2) {
                // Inverting only when the position changes stops a resting cursor from flipping
                // the pixel back every frame. The -1 start values make the first frame always
                // count as a move.
                boolean moved = lastInvertX != vcX + scrollX;
                moved = moved | (lastInvertY != vcY + scrollY);
                if (moved) {
                    PaintUtils.backupCanvas();
                    setPixel(vcX + scrollX, vcY + scrollY,
                            applyInversion(readCachedPixel(vcX + scrollX, vcY + scrollY)));
                    // In palette mode the cell's index is read back after setPixel and drawn as a
                    // 1x1 palette rectangle.
                    if (dualBuffer) {
                        int ci = cellData[vcX + scrollX][vcY + scrollY];
                        PaintUtils.fillPaletteRect(vcX + scrollX, vcY + scrollY, ci, 1, 1);
                    }
                    lastInvertX = vcX + scrollX;
                    lastInvertY = vcY + scrollY;
                }
            }

            // Paint mode: draw with the current colour while the pen is down
            if (inputMode == 1 & penDown) {
                PaintUtils.backupCanvas();
                if (blendLevel > 0) {
                    setPixel(vcX + scrollX, vcY + scrollY,
                            PaintCanvas4.blendColors(colorValue, readCachedPixel(vcX + scrollX, vcY + scrollY), blendLevel));
                } else {
                    setPixel(vcX + scrollX, vcY + scrollY, colorValue);
                    if (dualBuffer) {
                        int ci = cellData[vcX + scrollX][vcY + scrollY];
                        PaintUtils.fillPaletteRect(vcX + scrollX, vcY + scrollY, ci, 1, 1);
                    }
                }
            }
        }

        // 32x32 images are shown as four 16x16 tiles with a 3 pixel gap
        if (imageHeight == 32 & imageWidth == 32 & doubleTiles) {
            // These offsets come from the previous cursor position because the square restored
            // below is where the cursor was last frame. They are set again from vcX/vcY afterwards
            // for the new cursor.
            if (drawX < 16) {
                tileOffsetX = 0;
            } else {
                tileOffsetX = 3;
            }
            if (drawY < 16) {
                tileOffsetY = 0;
            } else {
                tileOffsetY = 3;
            }
        } else {
            tileOffsetX = 0;
            tileOffsetY = 0;
        }

        int squareX = prevCursorX + scrollX;
        int squareY = prevCursorY + scrollY;

        // Clip drawing region
        g.clipRect(gridLeft, gridTop, tileOffsetX + visibleColumns * zoom, tileOffsetY + visibleRows * zoom);

        // Restore the image pixels around the previous cursor position
        boolean drawAnim = showStatusBar & markedPoints > 0;

        // The old cursor square is repainted from image data only when the cursor is shown and
        // redraw is enabled. While marks are shown, this happens only if keepMarkers is set.
        int canDraw = !(!keepMarkers & drawAnim) ? 1 : 0;
        int endQ = (!redrawDisabled ? 1 : 0) & canDraw;

        if (((!hideCursor ? 1 : 0) & endQ) != 0) {
            for (int yy = -brushRadius; yy < brushRadius + 1; yy++) {
                for (int xx = -brushRadius; xx < brushRadius + 1; xx++) {
                    // The restored square is checked against the image size, since a brush near an
                    // edge reaches past the picture.
                    boolean inBounds1 = squareX + xx < imageWidth ? true : false;
                    inBounds1 = inBounds1 & (squareY + yy > -1) & (squareY + yy < imageHeight) & (squareX + xx > -1);
                    if (inBounds1) {
                        g.setColor(dualBuffer
                                ? packPaletteColor(cellData[squareX + xx][squareY + yy])
                                : readCachedPixel(squareX + xx, squareY + yy));
                        g.fillRect(
                                gridLeft + (drawX + xx) * zoom + tileOffsetX,                                gridTop + (drawY + yy) * zoom + tileOffsetY,                                zoom,                                zoom);
                    }
                }
            }
        }

        // Tile offsets of the cursor and per-tile zoom grid for 32x32 images
        if (imageHeight == 32 & imageWidth == 32 & doubleTiles) {
            if (vcX < 16) {
                tileOffsetX = 0;
            } else {
                tileOffsetX = 3;
            }
            if (vcY < 16) {
                tileOffsetY = 0;
            } else {
                tileOffsetY = 3;
            }

            boolean D = showZoomGrid;

            if (zoom > 1 & D) {
                PaintCanvas4.drawGrid(g, gridLeft, gridTop,                        16,                        16, 0, 0);
                PaintCanvas4.drawGrid(g, (gridLeft + 3) + 16 * zoom, (gridTop + 3) + 16 * zoom,                        16,                        16, 16, 16);
                PaintCanvas4.drawGrid(g, (gridLeft + 3) + 16 * zoom, gridTop,                        16,                        16, 16,                        0);
                PaintCanvas4.drawGrid(g, gridLeft, (gridTop + 3) + 16 * zoom,                        16,                        16, 0, 16);
            }
        } else {
            // Draw zoom grid if zoomed and grid visible
            boolean L = showZoomGrid;

            if (zoom > 1 & L) {
                PaintCanvas4.drawGrid(g, gridLeft, gridTop, visibleColumns,                        visibleRows, scrollX,                        scrollY);
            }
            PaintUtils.drawGuides(
                    g, gridLeft, gridTop, visibleColumns,                    visibleRows, scrollX,                    scrollY,                    zoom);
            tileOffsetX = 0;
            tileOffsetY = 0;
        }

        if (!hideCursor) {
            // Contrast color for brush preview
            int cc = pickContrastColor(readCachedPixel(vcX + scrollX, vcY + scrollY));
            g.setColor(cc);
            for (int yy = -brushRadius; yy < brushRadius + 1; yy++) {
                for (int xx = -brushRadius; xx < brushRadius + 1; xx++) {
                    // The preview is bounded by the visible area, not the image, because it is
                    // drawn in screen cells.
                    boolean inBounds2 = vcX + xx < visibleColumns ? true : false;
                    inBounds2 = inBounds2 & (vcY + yy < visibleRows);
                    inBounds2 = inBounds2 & (vcX + xx > -1);
                    inBounds2 = inBounds2 & (vcY + yy > -1);
                    // Bit (r+xx) + (r+yy)*(2r+1) of brushMask is one cell of the (2r+1) square
                    // brush, read row by row, so for r=1 the centre is bit 4. An int holds 32
                    // bits, so only radii up to 2 (25 bits) fit, because Java uses only the low 5
                    // bits of a shift count.
                    int bitShift = brushRadius + xx + (brushRadius + yy) * (brushRadius * 2 + 1);
                    boolean inPreview = (brushMask >> bitShift & 1) == 1;
                    if (inBounds2 && inPreview) {
                        g.fillRect(
                                gridLeft + (vcX + xx) * zoom + tileOffsetX,
                                gridTop + (vcY + yy) * zoom + tileOffsetY,
                                zoom,                                zoom);
                    }
                }
            }
        }

        if (markedPoints > 0) {
            tileOffsetX = 0;
            tileOffsetY = 0;

            if (doubleTiles) {
                // Marks are in image coordinates. The same split at 16 as for the cursor picks the
                // tile, and scroll*zoom is subtracted to place them on screen.
                if (firstMarkX > 15) {
                    tileOffsetX = 3;
                } else {
                    tileOffsetX = 0;
                }
                if (firstMarkY > 15) {
                    tileOffsetY = 3;
                } else {
                    tileOffsetY = 0;
                }
            }

            // First marked point
            int clr = pickContrastColor(readCachedPixel(firstMarkX, firstMarkY));
            g.setColor(clr);
            g.fillRect(
                    gridLeft + firstMarkX * zoom + tileOffsetX - scrollX * zoom,                    gridTop + firstMarkY * zoom + tileOffsetY - scrollY * zoom,                    zoom,                    zoom);

            if (markedPoints == 2) {
                tileOffsetX = 0;
                tileOffsetY = 0;

                if (doubleTiles) {
                    if (secondMarkX > 15) {
                        tileOffsetX = 3;
                    } else {
                        tileOffsetX = 0;
                    }
                    if (secondMarkY > 15) {
                        tileOffsetY = 3;
                    } else {
                        tileOffsetY = 0;
                    }
                }

                // Second marked point
                clr = pickContrastColor(readCachedPixel(secondMarkX, secondMarkY));
                g.setColor(clr);
                g.fillRect(
                        gridLeft + secondMarkX * zoom + tileOffsetX - scrollX * zoom,                        gridTop + secondMarkY * zoom + tileOffsetY - scrollY * zoom,                        zoom,                        zoom);
            }
        }

        int a;
        int b;
        // Status bar with cursor coordinates
        g.setClip(0, 0, viewportWidth, viewportHeight);
        int markHalfSize = buttonImages[0].getWidth() / 5;

        if (!fullScreen) {
            g.setColor(196, 196, 196);
            g.fillRect(
                    2,                    viewportHeight - 2 - info_bar_h,                    viewportWidth - 7 - markHalfSize - markHalfSize - 11 - 2,                    info_bar_h + 1);
            String pos = Integer.toString(vcX + scrollX + coordOffset)
                    + ";" + Integer.toString(vcY + scrollY + coordOffset);
            KeypadRenderer.drawPlainShadowText(g, pos, viewportWidth - 7 - markHalfSize - markHalfSize - 11,                    viewportHeight - 2,                    40, 0, 0, 0, true);
            // The image size label is drawn only when the viewport is wider than 175.
            if (viewportWidth > 175) {
                pos = Integer.toString(imageWidth) + "x" + Integer.toString(imageHeight);
                KeypadRenderer.drawPlainShadowText(g, pos, 2,                        viewportHeight - 2,                        36, 0, 0, 0, true);
            }

            // Show group number for multi-image projects
            if (groupMode == 2) {
                g.setColor(196, 196, 196);
                // The background is as wide as the same label plus 5 pixels and is right-aligned
                // to the viewport edge.
                g.fillRect(
                        viewportWidth - KeypadRenderer.getTextWidth(
                                Strings.get(34)
                                        + Integer.toString((vcY + scrollY) * 4 / imageHeight + 1)) - 5,                        gridTop + 1,                        KeypadRenderer.getTextWidth(
                                Strings.get(34)
                                        + Integer.toString((vcY + scrollY) * 4 / imageHeight + 1)) + 5,                        info_bar_h + 1);
                if (!doubleTiles) {
                    // This splits the image height into four bands; with imageHeight 64, row 20
                    // gives 20*4/64+1 = 2.
                    pos = Strings.get(34)
                            + Integer.toString((vcY + scrollY) * 4 / imageHeight + 1);
                    KeypadRenderer.drawPlainShadowText(g, pos, viewportWidth - 3,                            gridTop + 1, 24, 0, 0, 0, true);
                } else {
                    // Tiles are numbered down, then across: top left 1, bottom left 2, top right
                    // 3, bottom right 4.
                    pos = Strings.get(34)
                            + Integer.toString((vcX / 16) * 2 + (vcY / 16) + 1);
                    KeypadRenderer.drawPlainShadowText(g, pos, viewportWidth - 3,                            gridTop + 1, 24, 0, 0, 0, true);
                }
            }
        } else {
            // Full screen: cursor position and zoom in the title, then both colours
            if (showOverlayInfo) {
                String cursor = Integer.toString(vcX + scrollX + coordOffset)
                        + ";" + Integer.toString(vcY + scrollY + coordOffset) + " x"
                        + Integer.toString(zoom);
                KeypadRenderer.drawTitleWithIcon(g, cursor, titleIcon);
                a = colorValue;
                b = fillValue;
                g.setColor(packPaletteColor(a));
                // Each swatch is filled 15x7 one pixel inside its frame. drawRect of 16x8 covers
                // 17x9 pixels, so it leaves a one pixel border. The left swatch shows colourValue
                // and the right one fillValue.
                g.fillRect(viewportWidth - 37, 6, 15, 7);
                g.setColor(160, 160, 255);
                g.drawRect(viewportWidth - 38, 5, 16, 8);
                g.setColor(packPaletteColor(b));
                g.fillRect(viewportWidth - 19, 6, 15, 7);
                g.setColor(160, 160, 255);
                g.drawRect(viewportWidth - 20, 5, 16, 8);
            }
        }
    } // end paintScene

    /**
     * xc2 and yc2 act as width and height. xc1=0 and xc2=10 give edge centres 0.5 and 9.5, centre
     * h1=5 and half axis a2=4.5.
     */
    public void drawEllipse2(Graphics g, int xc1, int yc1, int xc2, int yc2, int xo, int yo) {
        // Fill the ellipse inside the given rectangle
        float xc = xc1 + 0.5f;
        float yc = yc1 + 0.5f;
        float r1 = 0.5f + (xc2 - 1.0f + xc1);
        float r2 = (yc2 - 1.0f + yc1) + 0.5f;

        float swap;
        // The swap keeps r1 as the smaller edge, so the midpoint and half axis come out right for
        // either order.
        if (!(r1 < xc)) {
            swap = r1;
            r1 = xc;
            xc = swap;
        }
        if (!(r2 < yc)) {
            swap = r2;
            r2 = yc;
            yc = swap;
        }

        float h1 = (xc - r1) / 2 + r1;
        float k1 = (yc - r2) / 2 + r2;
        float a2 = Math.abs(xc - r1) / 2;
        float b2 = Math.abs(yc - r2) / 2;

        float r3;

        // A half axis under 1 skips that pass, which avoids dividing by zero in i*i/(b2*b2). A
        // shape 1 or 2 cells tall gets no row spans.
        if (!(Math.floor(b2) == 0)) {
            for (int i = 0; i <= b2; i++) {
                r3 = (float) Math.sqrt((a2 * a2) * (1 - i * i / (b2 * b2)));
                // The 0.2 nudge moves each row away from the centre before flooring.
                g.fillRect(
                        (int) Math.floor((h1 - r3)),                        (int) Math.floor((k1 + i + 0.2f)),                        (int) Math.floor((h1 + r3)) - (int) Math.floor((h1 - r3)) + 1,                        1);
                g.fillRect(
                        (int) Math.floor((h1 - r3)),                        (int) Math.floor((k1 - i - 0.2f)),                        (int) Math.floor((h1 + r3)) - (int) Math.floor((h1 - r3)) + 1,                        1);
            }
        }
        // The second pass draws column spans, so steep parts near the left and right ends have no
        // gaps left by the row pass.
        if (!(Math.floor(a2) == 0)) {
            for (int i = 0; i <= a2; i++) {
                r3 = (float) Math.sqrt((b2 * b2) * (1 - i * i / (a2 * a2)));
                g.fillRect(
                        (int) Math.floor((h1 + i + 0.2f)),                        (int) Math.floor((k1 - r3)),                        1,
                        (int) Math.floor((k1 + r3)) - (int) Math.floor((k1 - r3)) + 1);
                g.fillRect(
                        (int) Math.floor((h1 - i - 0.2f)),                        (int) Math.floor((k1 - r3)),                        1,
                        (int) Math.floor((k1 + r3)) - (int) Math.floor((k1 - r3)) + 1);
            }
        }

    } // end method drawEllipse2()

}

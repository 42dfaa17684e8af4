package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws a scrollable paint board, optionally magnified, and shows a 32x32 board as
 * four separated 16x16 quadrants while doubleClickDrag is set.
 */
public class PaintCanvas3 extends Canvas implements CommandListener {
    static int viewWidth;
    static int viewHeight;
    static int width;
    static Image backBuffer;
    static boolean dirty;
    static int animCycle;
    static int cursorY1;
    static int cursorOffY;
    static int y;
    static int x;
    static int clipMode;
    static boolean doubleClickDrag;
    static int colorY;
    static int colorX;
    static int height;
    static int cursorX1;
    static int cursorOffX;
    static boolean colorDirty;
    static byte[][] colorData;
    static int index;
    static int state;
    static boolean gridEnabled = false;
    static long lastTapTime = 0L;
    static boolean previewToggle = true;
    static boolean cursorIsPicker = false;
    static int zoom = 1;
    /**
     * Indexed by clipMode, so clipMode must stay within 0..2 whenever the picker cursor is off.
     */
    static Image[] cursorIcons = new Image[3];
    static int boardOffsetX = 4;
    static int boardOffsetY = 18;
    static int boardRenderH = 1;
    static int boardRenderW = 1;
    int quadrantOffsetY;
    int quadrantOffsetX;
    int colorOnR = 255;
    int colorOnG = 0;
    int colorOnB = 0;
    int colorOffR = 255;
    int colorOffG = 0;
    int colorOffB = 0;

    /**
     * Draws the board, cursor pixels, mode icon and edge markers. Each clipRect narrows the
     * current clip, so every clipped step ends with setClip over the full view; otherwise later
     * clips would intersect the earlier ones.
     */
    public void paintBoard(Graphics g2) {
        if (zoom == 1) {
            if (!((boardRenderH == 32) & (boardRenderW == 32) & doubleClickDrag)) {
                // The stroke is flushed only while dirty is set, and clearing the flag stops the
                // next repaint from flushing it again.
                if (dirty) {
                    PaintUtils.paintStroke();
                    dirty = false;
                }
                if (cursorIsPicker & previewToggle) {
                    g2.setColor(196, 196, 196);
                    g2.fillRect(viewWidth - 23, viewHeight - 29, 17, 27);
                }
                g2.clipRect(boardOffsetX, boardOffsetY, width, height);
                // Anchor 20 is TOP|LEFT. Shifting the image by the scroll (x, y) brings the
                // visible window to the board origin.
                g2.drawImage(backBuffer, boardOffsetX - x, boardOffsetY - y, 20);
                g2.setClip(0, 0, viewWidth, viewHeight);
                g2.setColor(160, 160, 255);
                // drawRect covers width+1 pixels, so the outline runs from one pixel before the
                // board to one pixel after it.
                g2.drawRect(boardOffsetX - 1, boardOffsetY - 1, width + 1, height + 1);
            }
            // 32x32 board shown as four 16x16 quadrants separated by a 3 pixel gap
            if ((boardRenderH == 32) & (boardRenderW == 32) & doubleClickDrag) {
                if (dirty) {
                    PaintUtils.paintStroke();
                    dirty = false;
                }
                if (cursorIsPicker & previewToggle) {
                    g2.setColor(196, 196, 196);
                    g2.fillRect(viewWidth - 23, viewHeight - 29, 17, 27);
                }
                g2.clipRect(boardOffsetX, boardOffsetY, 16, 16);
                g2.drawImage(backBuffer, boardOffsetX, boardOffsetY, 20);
                g2.setClip(0, 0, viewWidth, viewHeight);
                g2.clipRect(boardOffsetX + 19, boardOffsetY + 19, 16, 16);
                // The whole image is drawn 3 pixels further down and right, and the clip keeps
                // only its bottom-right quadrant. Image pixel 16 then lands at offset 19, which is
                // 16 plus the 3 pixel gap.
                g2.drawImage(backBuffer, boardOffsetX + 3, boardOffsetY + 3, 20);
                g2.setClip(0, 0, viewWidth, viewHeight);
                g2.clipRect(boardOffsetX + 19, boardOffsetY, 16, 16);
                g2.drawImage(backBuffer, boardOffsetX + 3, boardOffsetY, 20);
                g2.setClip(0, 0, viewWidth, viewHeight);
                g2.clipRect(boardOffsetX, boardOffsetY + 19, 16, 16);
                g2.drawImage(backBuffer, boardOffsetX, boardOffsetY + 3, 20);
                g2.setClip(0, 0, viewWidth, viewHeight);
                g2.setColor(160, 160, 255);
                g2.drawRect(boardOffsetX - 1, boardOffsetY - 1, 17, 17);
                g2.drawRect((boardOffsetX + 19) - 1, boardOffsetY - 1, 17, 17);
                g2.drawRect(boardOffsetX - 1, (boardOffsetY + 19) - 1, 17, 17);
                g2.drawRect((boardOffsetX + 19) - 1, (boardOffsetY + 19) - 1, 17, 17);
            }
            g2.clipRect(boardOffsetX, boardOffsetY, width, height);
            if (animCycle > 0) {
                quadrantOffsetX = 0;
                quadrantOffsetY = 0;
                if (doubleClickDrag) {
                    // Cursor cells past 15 fall in the right or bottom quadrant, so they are
                    // shifted by the gap.
                    if (cursorOffX > 15) quadrantOffsetX = 3;
                    if (cursorOffY > 15) quadrantOffsetY = 3;
                }
                drawShape(g2);
                // The cursor pixel takes a colour chosen against the pixel under it, so it stays
                // visible on any background.
                g2.setColor(pickContrastColor(readCachedPixel(cursorOffX, cursorOffY)));
                g2.fillRect((boardOffsetX + cursorOffX + quadrantOffsetX) - x, (boardOffsetY + cursorOffY + quadrantOffsetY) - y, 1, 1);
                // A value of 2 marks a second point, which is drawn the same way.
                if (animCycle == 2) {
                    quadrantOffsetX = 0;
                    quadrantOffsetY = 0;
                    if (doubleClickDrag) {
                        if (cursorX1 > 15) quadrantOffsetX = 3;
                        if (cursorY1 > 15) quadrantOffsetY = 3;
                    }
                    g2.setColor(pickContrastColor(readCachedPixel(cursorX1, cursorY1)));
                    g2.fillRect((boardOffsetX + cursorX1 + quadrantOffsetX) - x, (boardOffsetY + cursorY1 + quadrantOffsetY) - y, 1, 1);
                }
            }
            g2.setClip(0, 0, viewWidth, viewHeight);
            if (!cursorIsPicker) {
                // Anchor 24 is TOP|RIGHT, so the icon's right edge sits 2 pixels inside the view.
                g2.drawImage(cursorIcons[clipMode], viewWidth - 2, 3, 24);
            }
            // Only in clip mode 2 on an unsplit board: ticks on the left and right borders at each
            // quarter of the height. The clip is widened by 1 so the border column is drawn.
            if (((clipMode == 2 ? 1 : 0) & (!doubleClickDrag ? 1 : 0)) != 0) {
                g2.clipRect(boardOffsetX - 1, boardOffsetY - 1, width + 2, height + 2);
                g2.setColor(0, 0, 0);
                // For a height of 32, the ticks sit at boardOffsetY+7, +15, +23 and +31, moved up
                // by the vertical scroll.
                g2.fillRect(boardOffsetX + width, (boardOffsetY - 1 + boardRenderH / 4) - y, 1, 1);
                g2.fillRect(boardOffsetX + width, (boardOffsetY - 1 + (boardRenderH / 4) * 2) - y, 1, 1);
                g2.fillRect(boardOffsetX + width, (boardOffsetY - 1 + (boardRenderH / 4) * 3) - y, 1, 1);
                g2.fillRect(boardOffsetX + width, (boardOffsetY - 1 + (boardRenderH / 4) * 4) - y, 1, 1);
                g2.fillRect(boardOffsetX - 1, (boardOffsetY - 1 + boardRenderH / 4) - y, 1, 1);
                g2.fillRect(boardOffsetX - 1, (boardOffsetY - 1 + (boardRenderH / 4) * 2) - y, 1, 1);
                g2.fillRect(boardOffsetX - 1, (boardOffsetY - 1 + (boardRenderH / 4) * 3) - y, 1, 1);
                g2.fillRect(boardOffsetX - 1, (boardOffsetY - 1 + (boardRenderH / 4) * 4) - y, 1, 1);
                if (((boardRenderH == 32 ? 1 : 0) & (boardRenderW == 32 ? 1 : 0)) != 0) {
                    // A 32x32 board also gets top and bottom ticks at its horizontal middle.
                    g2.fillRect(boardOffsetX + boardRenderW / 2, boardOffsetY - 1, 1, 1);
                    g2.fillRect(boardOffsetX + boardRenderW / 2, boardOffsetY + boardRenderH, 1, 1);
                }
                g2.setClip(0, 0, viewWidth, viewHeight);
            }
            if (colorDirty) {
                if (colorData[colorX][colorY] != 0) g2.setColor(colorOnR, colorOnG, colorOnB);
                else g2.setColor(colorOffR, colorOffG, colorOffB);
            }
            // The colour cell's quadrant gap is worked out from column and row 16 onward.
            if ((boardRenderH == 32) & (boardRenderW == 32) & doubleClickDrag) {
                quadrantOffsetX = colorX < 16 ? 0 : 3;
                quadrantOffsetY = colorY < 16 ? 0 : 3;
            } else {
                quadrantOffsetX = 0;
                quadrantOffsetY = 0;
            }
        } else {
            if (!((boardRenderH == 32) & (boardRenderW == 32) & doubleClickDrag)) {
                if (dirty) {
                    PaintUtils.paintStroke();
                    dirty = false;
                }
                if (cursorIsPicker & previewToggle) {
                    g2.setColor(196, 196, 196);
                    g2.fillRect(viewWidth - 23, viewHeight - 29, 17, 27);
                }
                // In the magnified view the clip and outline scale with zoom. The scroll is handed
                // to drawPreview unscaled.
                g2.clipRect(boardOffsetX, boardOffsetY, width * zoom, height * zoom);
                PaintCanvas4.drawPreview(g2, boardOffsetX, boardOffsetY, width, height, x, y);
                if (gridEnabled) {
                    PaintCanvas4.drawGrid(g2, boardOffsetX, boardOffsetY, width, height, x, y);
                }
                g2.setClip(0, 0, viewWidth, viewHeight);
                g2.setColor(160, 160, 255);
                g2.drawRect(boardOffsetX - 1, boardOffsetY - 1, width * zoom + 1, height * zoom + 1);
            }
            if ((boardRenderH == 32) & (boardRenderW == 32) & doubleClickDrag) {
                if (dirty) {
                    PaintUtils.paintStroke();
                    dirty = false;
                }
                if (cursorIsPicker & previewToggle) {
                    g2.setColor(196, 196, 196);
                    g2.fillRect(viewWidth - 23, viewHeight - 29, 17, 27);
                }
                PaintCanvas4.drawPreview(g2, boardOffsetX, boardOffsetY, 16, 16, 0, 0);
                // Each quadrant passes its own board origin (16,16) where the unsplit path passes
                // the scroll. Its screen position is one scaled quadrant plus the 3 pixel gap
                // away.
                PaintCanvas4.drawPreview(g2, boardOffsetX + 3 + zoom * 16, boardOffsetY + 3 + zoom * 16, 16, 16, 16, 16);
                PaintCanvas4.drawPreview(g2, boardOffsetX + 3 + zoom * 16, boardOffsetY, 16, 16, 16, 0);
                PaintCanvas4.drawPreview(g2, boardOffsetX, boardOffsetY + 3 + zoom * 16, 16, 16, 0, 16);
                if (gridEnabled) {
                    PaintCanvas4.drawGrid(g2, boardOffsetX, boardOffsetY, 16, 16, 0, 0);
                    PaintCanvas4.drawGrid(g2, boardOffsetX + 3 + zoom * 16, boardOffsetY + 3 + zoom * 16, 16, 16, 16, 16);
                    PaintCanvas4.drawGrid(g2, boardOffsetX + 3 + zoom * 16, boardOffsetY, 16, 16, 16, 0);
                    PaintCanvas4.drawGrid(g2, boardOffsetX, boardOffsetY + 3 + zoom * 16, 16, 16, 0, 16);
                }
                g2.setColor(160, 160, 255);
                g2.drawRect(boardOffsetX - 1, boardOffsetY - 1, zoom * 16 + 1, zoom * 16 + 1);
                g2.drawRect(boardOffsetX + 3 + zoom * 16 - 1, boardOffsetY - 1, zoom * 16 + 1, zoom * 16 + 1);
                g2.drawRect(boardOffsetX - 1, boardOffsetY + 3 + zoom * 16 - 1, zoom * 16 + 1, zoom * 16 + 1);
                g2.drawRect(boardOffsetX + 3 + zoom * 16 - 1, boardOffsetY + 3 + zoom * 16 - 1, zoom * 16 + 1, zoom * 16 + 1);
            }
            if (animCycle > 0) {
                quadrantOffsetX = 0;
                quadrantOffsetY = 0;
                if (doubleClickDrag) {
                    if (cursorOffX > 15) quadrantOffsetX = 3;
                    if (cursorOffY > 15) quadrantOffsetY = 3;
                }
                // The clip is widened by the gap so cursor cells in the right or bottom quadrant
                // are not cut off.
                g2.clipRect(boardOffsetX, boardOffsetY, quadrantOffsetX + width * zoom, quadrantOffsetY + height * zoom);
                drawShape(g2);
                g2.setColor(pickContrastColor(readCachedPixel(cursorOffX, cursorOffY)));
                // With zoom 3, cursor 5 and scroll 2, the cell starts at boardOffsetX+15-6 and is
                // 3 pixels wide.
                g2.fillRect(
                    boardOffsetX + cursorOffX * zoom + quadrantOffsetX - x * zoom,
                    boardOffsetY + cursorOffY * zoom + quadrantOffsetY - y * zoom,
                    zoom, zoom);
                g2.setClip(0, 0, viewWidth, viewHeight);
                if (animCycle == 2) {
                    quadrantOffsetX = 0;
                    quadrantOffsetY = 0;
                    if (doubleClickDrag) {
                        if (cursorX1 > 15) quadrantOffsetX = 3;
                        if (cursorY1 > 15) quadrantOffsetY = 3;
                    }
                    g2.clipRect(boardOffsetX, boardOffsetY, quadrantOffsetX + width * zoom, quadrantOffsetY + height * zoom);
                    g2.setColor(pickContrastColor(readCachedPixel(cursorX1, cursorY1)));
                    g2.fillRect(
                        boardOffsetX + cursorX1 * zoom + quadrantOffsetX - x * zoom,
                        boardOffsetY + cursorY1 * zoom + quadrantOffsetY - y * zoom,
                        zoom, zoom);
                }
            }
            g2.setClip(0, 0, viewWidth, viewHeight);
            if (!cursorIsPicker) {
                g2.drawImage(cursorIcons[clipMode], viewWidth - 2, 3, 24);
            }
            if (((clipMode == 2 ? 1 : 0) & (!doubleClickDrag ? 1 : 0)) != 0) {
                g2.clipRect(boardOffsetX - 1, boardOffsetY - 1, width * zoom + 2, height * zoom + 2);
                g2.setColor(0, 0, 0);
                // Multiplying before dividing keeps the exact quarter. For a height of 32 at zoom
                // 3 that is 96/4 = 24, and each tick is zoom pixels tall.
                g2.fillRect(boardOffsetX + width * zoom, boardOffsetY - 1 + boardRenderH * zoom / 4 - y * zoom, 1, zoom);
                g2.fillRect(boardOffsetX + width * zoom, boardOffsetY - 1 + boardRenderH * zoom * 2 / 4 - y * zoom, 1, zoom);
                g2.fillRect(boardOffsetX + width * zoom, boardOffsetY - 1 + boardRenderH * zoom * 3 / 4 - y * zoom, 1, zoom);
                g2.fillRect(boardOffsetX + width * zoom, boardOffsetY - 1 + boardRenderH * zoom * 4 / 4 - y * zoom, 1, zoom);
                g2.fillRect(boardOffsetX - 1, boardOffsetY - 1 + boardRenderH * zoom / 4 - y * zoom, 1, zoom);
                g2.fillRect(boardOffsetX - 1, boardOffsetY - 1 + boardRenderH * zoom * 2 / 4 - y * zoom, 1, zoom);
                g2.fillRect(boardOffsetX - 1, boardOffsetY - 1 + boardRenderH * zoom * 3 / 4 - y * zoom, 1, zoom);
                g2.fillRect(boardOffsetX - 1, boardOffsetY - 1 + boardRenderH * zoom * 4 / 4 - y * zoom, 1, zoom);
                if (((boardRenderH == 32 ? 1 : 0) & (boardRenderW == 32 ? 1 : 0)) != 0) {
                    g2.fillRect(boardOffsetX + boardRenderW * zoom, boardOffsetY - 1, 1, 1);
                    g2.fillRect(boardOffsetX + boardRenderW * zoom, boardOffsetY + boardRenderH * zoom, 1, 1);
                }
                g2.setClip(0, 0, viewWidth, viewHeight);
            }
            if (colorDirty) {
                if (colorData[colorX][colorY] == 0) g2.setColor(colorOnR, colorOnG, colorOnB);
                else g2.setColor(colorOffR, colorOffG, colorOffB);
            }
            if ((boardRenderH == 32) & (boardRenderW == 32) & doubleClickDrag) {
                quadrantOffsetX = colorX < 16 ? 0 : 3;
                quadrantOffsetY = colorY < 16 ? 0 : 3;
            } else {
                quadrantOffsetX = 0;
                quadrantOffsetY = 0;
            }
            g2.clipRect(boardOffsetX, boardOffsetY, quadrantOffsetX + width * zoom, quadrantOffsetY + height * zoom);
            g2.setClip(0, 0, viewWidth, viewHeight);
        }
    }

}

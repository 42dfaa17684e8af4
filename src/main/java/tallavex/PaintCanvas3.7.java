package tallavex;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that turns touches on the grid, the soft keys and the on-screen keys into key codes, so
 * touch input follows the keypad paths.
 */
public class PaintCanvas3 extends Canvas implements CommandListener {
    static int originY;
    static int originX;
    static int gridStep;
    static int mapHeight;
    static int canvasWidth;
    static int canvasHeight;
    static Image bufferImage;
    static int visibleCols;
    static int pressX;
    static int pressY;
    static boolean touchModeChanged;
    static Image backBuffer;
    static int animCounter;
    static int holdTicks;
    static int toolMode;
    static boolean dialogOpen;
    static int[] intBuffer;
    static int cursorY2;
    static int cursorX2;
    static int visibleRows;
    static int panY2;
    static int panX2;
    static boolean dualBuffer;
    static int brushColor;
    static int counter;
    static int metricValue;
    static byte byteGrid[][];
    static int drawMode = 0;
    static boolean pendingPress = false;
    static boolean holdActive = false;
    static long holdStartTime = 0L;
    static int brushSize2 = 1;
    static int keyCancel = -26;
    static int defaultOffsetX = -59;
    static int keyDownAlt = -60;
    static int keyDownCode = -61;
    static int keyFireCode = -62;
    static int keyLeftSoft = -1;
    static int keyBack = -4;
    static int keyDisplayToggle = 1599;
    static boolean cellSelected = false;
    static boolean loading = false;
    static int zoom = 1;
    static boolean needsRedraw = false;
    static boolean editMode = false;
    static int gridOriginX = 4;
    static int baseY = 18;
    static int imageWidth = 1;
    static byte buffer2[] = new byte[350];
    static int repeatKey = 0;
    static boolean keyHeld = false;
    int gestureStartY;
    public boolean fullscreenRequested = false;
    boolean touchIdle = true;

    public void pointerDragged(int x, int y) {
        // Drags act only on grid cells, and only when the pointer enters a different cell than the
        // previous event.
        if(!loading & !editMode) {
            if(x >= gridOriginX && x < gridOriginX + visibleCols * zoom
                    && y >= baseY && y < baseY + visibleRows * zoom) {
                panX2 = cursorX2;
                panY2 = cursorY2;
                cursorX2 = (x - gridOriginX) / zoom;
                cursorY2 = (y - baseY) / zoom;
                if(cursorX2 != panX2 || cursorY2 != panY2)
                    if(toolMode < 3 || toolMode == 12) {

                        cellSelected = true;
                        keyPressed(53);
                        needsRedraw = true;
                        repaint();
                        serviceRepaints();
                    } else {
                        cellSelected = true;
                        keyPressed(keyDisplayToggle);
                    }
            } else {
                cellSelected = false;
            }
        }
    }

    public void pointerPressed(int x, int y) {
        cellSelected = false;
        pressY = x;
        pressX = y;
        gestureStartY = Painter.getKeyFromPoint(x, y);
        // In edit mode a touch toggles touchIdle. Leaving the non-idle state sets
        // fullscreenRequested so pointerReleased swallows the matching release.
        if ((!touchIdle & editMode) | ((gestureStartY == 1000000) & editMode)) {
            if (!touchIdle) {
                if (editMode) {
                    fullscreenRequested = true;
                }
            }
            touchIdle = !touchIdle;
            touchModeChanged = true;
            repaint();
            serviceRepaints();
            return;
        }
        // A dialog consumes every touch inside the canvas. Its bottom row is split: left 2/5 is
        // the left soft key, right 1/5 is back, the middle is cancel. For a width of 240: x < 96,
        // x > 192, and the rest.
        if (dialogOpen & x < canvasWidth & y < canvasHeight) {
            // Soft-key row along the bottom edge of the dialog
            final int softRowY = canvasHeight - Painter.getSmallFontHeight();
            if (y >= softRowY && x < canvasWidth * 2 / 5) {
                keyPressed(keyLeftSoft);
                keyReleased(keyLeftSoft);
            } else if (y >= softRowY && x > canvasWidth * 4 / 5) {
                keyPressed(keyBack);
                keyReleased(keyBack);
            } else if (y >= softRowY) {
                keyPressed(keyCancel);
                keyReleased(keyCancel);
            }
            return;
        }
        // Starts the long-press timer that RepaintTask turns into keyRepeated(35) after 1000 ms.
        if(gestureStartY == 35 && loading) {
            holdStartTime = System.currentTimeMillis();
            holdActive = true;
        }
        if(loading) {
            return;
        }
        if(gestureStartY == 1000000
            && x >= gridOriginX && x < gridOriginX + visibleCols * zoom
                && y >= baseY && y < baseY + visibleRows * zoom) {
            cursorX2 = (x - gridOriginX) / zoom;
            cursorY2 = (y - baseY) / zoom;


            keyPressed(keyDisplayToggle);
            needsRedraw = true;
            repaint();
            serviceRepaints();
        } else {
            // & binds tighter than |, so editMode applies only to the soft-key group. Digits
            // 49..57 other than 53 always get an immediate repeat as well.
            if((gestureStartY > 48
                && gestureStartY <= 57
                && gestureStartY != 53 ) | (gestureStartY == defaultOffsetX | gestureStartY == keyFireCode | gestureStartY == keyDownCode | gestureStartY == keyDownAlt)
                                           & editMode) {
                keyPressed(gestureStartY);
                keyRepeated(gestureStartY);
            } else {
                keyPressed(gestureStartY);
            }
        }
    }

    public void pointerReleased(int x, int y) {
        holdActive = false;
        cellSelected = false;
        gestureStartY = Painter.getKeyFromPoint(x, y);
        // Releases the press that toggled touchIdle, so it does not also paint.
        if((gestureStartY == 1000000 & editMode) | editMode & fullscreenRequested) {
            fullscreenRequested = false;
            return;
        }
        // The menu flag is set but processing continues, so a release inside the grid still
        // paints.
        if(Painter.getKeyFromPoint(x, y) == 2000000) {
            KeyMap.menuRequested = true;
            repaint();
            serviceRepaints();

        }
        if(loading) {
            return;
        }
        if(x >= gridOriginX && x < gridOriginX + visibleCols * zoom
            && y >= baseY && y < baseY + visibleRows * zoom) {
            cursorX2 = (x - gridOriginX) / zoom;
            cursorY2 = (y - baseY) / zoom;
            // The toggle and then 53 both go through as one tap on the cell under the pointer.
            keyPressed(keyDisplayToggle);
            keyPressed(53);


            cellSelected = false;
            needsRedraw = true;
            repaint();
            serviceRepaints();
            if(toolMode == 12) {
                animCounter = 0;
            }
        } else {
            keyReleased(gestureStartY);
            return;
        }
    }

    public int applyInversion(int i1) {
        // An 8-bit value inverts within 0..255 (55 gives 200). Otherwise the full 24-bit RGB is
        // inverted (0x000000 gives 0xffffff).
        if(dualBuffer)
            return 255 - i1;
        else
            return 0xffffff - i1;
    }

    public void renderStrokes() {
        ImageRenderers.flushImage(bufferImage);
        // The mask is copied first, so dilation reads unchanged source pixels. Writes into
        // byteGrid never seed further growth.
        byteGrid = new byte[gridStep][mapHeight];
        for(int j = 0; j < mapHeight; j++) {
            for(int k = 0; k < gridStep; k++)
                byteGrid[k][j] = (byte)ImageRenderers.getPixel(originX + k, originY + j);

        }

        // Dilate every set pixel with a round brush of diameter brushSize2
        int l = brushSize2 / 2;
        // Offsets run from -l to i1-1. For brushSize2 3: l=1, i1=2, offsets -1..1, and (dx²+dy²)*4
        // <= 9 keeps corners (2*4=8). For brushSize2 1 only the pixel itself is kept.
        int i1 = brushSize2 - l;
        for(int j1 = 0; j1 < mapHeight; j1++) {
            for(int k1 = 0; k1 < gridStep; k1++)
                if(ImageRenderers.getPixel(originX + k1, originY + j1) == 1) {
                    for(int l1 = -l; l1 < i1; l1++) {
                        for(int i2 = -l; i2 < i1; i2++)
                            if((i2 * i2 + l1 * l1) * 4 <= brushSize2 * brushSize2 && k1 + i2 >= 0 && k1 + i2 < gridStep && j1 + l1 >= 0 && j1 + l1 < mapHeight)
                                byteGrid[k1 + i2][j1 + l1] = (byte)1;

                    }

                }

        }

        for(int k2 = 0; k2 < mapHeight; k2++) {
            for(int l2 = 0; l2 < gridStep; l2++)
                ImageRenderers.setPixel(originX + l2, originY + k2, byteGrid[l2][k2]);

        }

        // Paint pass. drawMode 0 fills with the packed brush colour. Other modes blend the brush
        // colour with the cached pixel.
        final Graphics g = backBuffer.getGraphics();
        int i3 = packPaletteColor(brushColor);
        int j3 = originY;
        for(final int k3 = originY + mapHeight; j3 < k3; j3++) {
            int l3 = originX;
            for(final int i4 = originX + gridStep; l3 < i4; l3++)
                if(ImageRenderers.getPixel(l3, j3) != 0) {
                    if(dualBuffer)
                        setGotoCell(l3, j3, brushColor);
                    if(drawMode == 0) {
                        g.setColor(i3);
                        g.fillRect(l3, j3, 1, 1);
                    } else {
                        int j4 = readCachedPixel(l3, j3);
                        int k4 = ColorMixer.blendColors(brushColor, j4, drawMode);
                        setGotoCell(l3, j3, k4);
                    }
                }

        }

    }

    static class KeyRepeatTask extends TimerTask {

        private final PaintCanvas3 canvas;

        KeyRepeatTask(PaintCanvas3 canvas) {
            this.canvas = canvas;
        }

        public void run() {
            // keyHeld is cleared every tick and re-armed only while Painter is visible and
            // holdTicks is under the threshold. Reaching it fires repeatKey once.
            if(keyHeld) {
                keyHeld = false;
                holdTicks++;
                if(holdTicks > 0 & Painter.visible & holdTicks < KeyMap.threshold) {
                    keyHeld = true;
                } else {
                    canvas.keyPressed(repeatKey);
                }
            }
        }
    }

    static class RepaintTask extends TimerTask {

        private final PaintCanvas3 canvas;

        RepaintTask(PaintCanvas3 canvas) {
            this.canvas = canvas;
        }

        public void run() {
            if(loading) {
                // An active hold suppresses repaints. Clearing holdActive makes keyRepeated(35)
                // fire only once per hold.
                if(holdActive) {
                    if(System.currentTimeMillis() - holdStartTime > 1000) {
                        holdActive = false;
                        canvas.keyRepeated(35);
                    }
                } else {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }
        }
    }
}

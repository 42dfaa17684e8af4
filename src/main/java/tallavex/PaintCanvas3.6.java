package tallavex;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main painting screen. It draws the image editor, the preview, the key-lock and
 * progress screens, and carries out the menu command stored in {@code pendingCommand}.
 */
public class PaintCanvas3 extends Canvas implements CommandListener {
    /**
     * Filled only while packing the GIF palette: 256 entries of three bytes each.
     */
    static byte[] reducedPalette;
    static int originY;
    static int originX;
    static int gridStep;
    static int mapHeight;
    static int canvasWidth;
    static int canvasHeight;
    static int mapCols;
    static int lastWidth;
    static boolean resizeDone;
    static int visibleCols;
    static int lastHeight;
    static int saveType11Request;
    static boolean needsRedraw;
    static int altWidth;
    static Image backBuffer;
    static int altHeight;
    static Image idleImage;
    static String pendingCommand;
    static int saveType1Request;
    static int tileRow;
    static boolean invertedAll;
    static int tileCol;
    static int animCounter;
    static int altCols;
    static int altHeight2;
    static int toolMode;
    static boolean dialogOpen;
    static boolean colorChosen;
    static int[] pixelBuffer;
    static int saveType2Request;
    static int previewWidth;
    static Image dialogIcon;
    static int previewHeight;
    static int offsetY;
    static int offsetX;
    static boolean textPending;
    static int monoMode;
    static boolean splitView;
    static int saveType4Request;
    static byte fillValue;
    /**
     * In indexed mode this holds the byte data for the buffer picture. It is exchanged with
     * cellData when the image and buffer are swapped.
     */
    static byte[][] backupGrid;
    static Graphics cellGraphics;
    static int transparencyStep;
    static int gifExportStep;
    static int saveType6Request;
    static boolean gradientFlag;
    static int cursorRow;
    static int cursorCol;
    static int saveType7Request;
    static int alphaExportStep;
    static int scanY;
    static int scanX;
    static int visibleRows;
    static boolean sceneDirty;
    static int saveType8Request;
    static int maxWidth;
    static int saveType3Request;
    static int prevCursorRow;
    static Image previewImage;
    static int prevCursorCol;
    static int maxHeight;
    static boolean fullRepaint;
    static boolean indexedMode;
    static int strokeStyle;
    static int saveType5Request;
    static int drawColor;
    static int mapRows;
    /**
     * Palette indices indexed as [x][y]. toUnsigned turns each byte into the range 0 to 255 when
     * it is used as an index.
     */
    static byte[][] cellData;
    static int lastIndex;
    static int selectedIndex;
    static byte byteMarker;
    static String currentFileName;
    static int backgroundColor;
    static int modeValue;
    static int[] rowBuffer;
    static Image captureImage;
    static boolean hasFile;
    static int[][] colorGrid;
    static boolean gridVisible = false;
    static boolean cursorWrapped = false;
    static int colorMode = 1;
    static int transparencyLevel = 0;
    static int roundingLevel = 0;
    static boolean centerMode = false;
    static String savedFrameName = "";
    static boolean cameraFlag = false;
    static boolean resized = false;
    static long holdStartTime = 0L;
    static boolean autoScale = true;
    static boolean startupTips = true;
    static boolean shapesEnabled = true;
    static boolean ellipseSmooth = false;
    static boolean showTitleBar = true;
    static int thicknessValue = 0;
    static int lineWidth = 1;
    static int defaultOffsetX = -59;
    static int defaultOffsetY = -13;
    static int panX = 0;
    static int panY = 0;
    static boolean invertView = false;
    static boolean maskPending = false;
    static boolean maskColorPick = false;
    static boolean colorPickMode = false;
    static boolean autoClear = true;
    static boolean showIndicators = true;
    static boolean batchGifPhase = false;
    /**
     * Starts as a 1x1 image so the comparator view can draw before anything has been captured.
     */
    static Image comparatorImage = Image.createImage(1, 1);
    static boolean comparatorView = false;
    static boolean tiledPreview = false;
    static boolean altPreview = false;
    static boolean wideScreen = false;
    static boolean screenLocked = false;
    static boolean coordinateOrigin = false;
    static int drawX = 0;
    static int drawY = 0;
    static int clipX = 0;
    static int clipY = 0;
    static int clipWidth = 0;
    static int clipHeight = 0;
    /**
     * Entries added from the menu share one capacity of 100. historyCount is the number of valid
     * entries, and the shown code never lets it exceed 100 or drop below 0.
     */
    static int[] historyX = new int[100];
    static int[] historyY = new int[100];
    static int[] historyColor = new int[100];
    static int historyCount = 0;
    static int baseLevel = 64;
    static boolean smoothMode = true;
    /**
     * Screen pixels per image cell. The visible column and row counts are the available pixels
     * divided by this value.
     */
    static int zoom = 1;
    static boolean hideOverlay = false;
    static boolean boardOnly = false;
    static boolean progressVisible = false;
    static String infoText = "";
    static String labelDetail = "";
    static int currentRow = 0;
    static int lastRow = 0;
    static boolean editMode = false;
    static boolean menuOpen2 = false;
    static boolean toolIconDirty = false;
    static boolean pendingUpdate = false;
    static boolean pendingReload = false;
    static Image[] buttonImages = new Image[2];
    /**
     * 256 palette entries stored as R, G, B triples. Entry i occupies bytes i * 3 to i * 3 + 2.
     */
    static byte[] paletteBytes = new byte[768];
    static boolean adaptEnabled = false;
    static boolean adaptiveColor = true;
    static boolean cursorDrawn = false;
    static int gridOriginX = 4;
    static int baseY = 18;
    static boolean bufferInUse = false;
    static int imageHeight = 1;
    static int imageWidth = 1;
    static int probeHeight = 0;
    static int probeWidth = 0;
    static int burnRadius = 0;
    static int burnHeight = 0;
    static boolean captureActive = false;
    static boolean busyFlag = false;
    static boolean retryFlag = false;
    /**
     * 300 lies outside the palette range 0 to 255 and means no transparent colour in batch export.
     */
    static int batchTransparent = 300;
    static boolean repaintPending = false;
    static boolean kickActive = false;
    RepaintTask repaintTask;
    int dragOffsetY;
    int dragOffsetX;
    /**
     * Drives RepaintTask, which only acts while the screen is locked.
     */
    Timer overlayTimer = new Timer();
    /**
     * Set to true every time the preview is toggled on or off.
     */
    boolean fullScreen = true;

    /** Repeats a held key press until the repeat limit is reached. */
    static class KeyHoldTask extends TimerTask {
        private final PaintCanvas3 parent;

        KeyHoldTask(PaintCanvas3 parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            // Does nothing until kickActive is armed; paint arms it at the end of every pass. Each
            // armed tick counts one hold tick. The task re-arms itself while repeat is enabled and
            // holdTicks lies between 1 and MainCanvas2.toolbarRows - 1. Once either check fails,
            // the held key is delivered once through keyPressed and the task stays idle until
            // paint arms it again. `&` evaluates all three tests every time.
            if (PaintCanvas3.kickActive) {
                PaintCanvas3.kickActive = false;
                PaintCanvas3.holdTicks++;
                boolean repeatEnabled = KeypadRenderer.repeatEnabled;
                if (PaintCanvas3.holdTicks > 0 & repeatEnabled & PaintCanvas3.holdTicks < MainCanvas2.toolbarRows) {
                    PaintCanvas3.kickActive = true;
                } else {
                    parent.keyPressed(PaintCanvas3.repeatKeyCode);
                }
            }
        }
    }

    /** Refreshes the key-lock screen and unlocks it after a one second hold. */
    static class RepaintTask extends TimerTask {
        private final PaintCanvas3 parent;

        RepaintTask(PaintCanvas3 parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            // Acts only while screenLocked is set. A hold in progress unlocks by sending
            // keyRepeated with 35, the MIDP code for the # key, once more than 1000 ms have passed
            // since holdStartTime. holdActive is cleared before the call, so each hold sends the
            // unlock once. Otherwise the lock screen is repainted, and serviceRepaints waits for
            // that paint, which keeps the clock current at the timer rate.
            if (PaintCanvas3.screenLocked) {
                if (PaintCanvas3.holdActive) {
                    if (System.currentTimeMillis() - PaintCanvas3.holdStartTime > 1000) {
                        PaintCanvas3.holdActive = false;
                        parent.keyRepeated(35);
                    }
                } else {
                    parent.repaint();
                    parent.serviceRepaints();
                }
            }
        }
    }

    @Override
    protected void paint(Graphics g) {
        // One-shot flag. This paint draws only the keypad background, which is skipped in the
        // windowed preview, then clears the flag.
        if (MainCanvas2.pendingRelease) {
            MainCanvas2.pendingRelease = false;
            if (!editMode | editMode & fullScreen) {
                KeypadRenderer.drawBackground(g);
            }
        } else if (boardOnly) {
            boardOnly = false;
            paintBoard(g);
        } else {
            // repaintPending requests a full repaint. It is set when a resize is consumed further
            // down, so a size change produces two full passes: the one that saw the change and the
            // next one.
            if (repaintPending) {
                needsRedraw = true;
                sceneDirty = true;
                fullRepaint = true;
            }
            // `|` evaluates both comparisons, and a change in either dimension triggers the
            // relayout. resized is consumed later in this method.
            if (lastWidth != getWidth() | lastHeight != getHeight()) {
                // The screen size changed: update the layout.
                PaintUtils.setViewSize(getWidth(), getHeight());
                needsRedraw = true;
                sceneDirty = true;
                fullRepaint = true;
                resized = true;
            }
            // `&` binds tighter than `|`, so this reads !editMode | (editMode & fullScreen). The
            // keypad background is skipped only for the windowed preview.
            if (!editMode | editMode & fullScreen) {
                KeypadRenderer.drawBackground(g);
            }
            // pendingCommand is cleared first so the lock is set up once. A new RepaintTask is
            // scheduled on overlayTimer with its first run after 500 ms and then one run every 500
            // ms.
            if (pendingCommand == "\u0411\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430") {
                pendingCommand = "";
                try {
                    // Checks that the vendor light class exists before calling LightControl, so
                    // devices without it skip the backlight call. Any exception is swallowed, and
                    // the lock still engages.
                    Class.forName("com.siemens.mp.game.Light");
                    LightControl.turnOn();
                } catch (Exception e) {}
                screenLocked = true;
                repaintTask = new RepaintTask(this);
                overlayTimer.schedule(repaintTask, 500L, 500L);
            }
            if (screenLocked) {
                // Key-lock screen with the current time.
                g.setColor(196, 196, 196);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                // Anchor 6 is VCENTER|LEFT, which centres the logo vertically at the left edge.
                // Anchor 20, used elsewhere in this method, is TOP|LEFT.
                g.drawImage(MainCanvas2.logoImage, 2, canvasHeight / 2, 6);
                KeypadRenderer.drawShadowText(g, Strings.text(449), canvasWidth - 2, canvasHeight / 6, 24, 255, 0, 0, 128, 0, 0);
                KeypadRenderer.drawColorText(g, Strings.text(450), canvasWidth - 2, canvasHeight * 2 / 5, 24, 0, 128, 0, true);
                KeypadRenderer.drawColorText(g, Strings.text(451), canvasWidth - 2, canvasHeight * 3 / 5, 24, 0, 128, 0, true);
                KeypadRenderer.drawColorText(g, Strings.text(452), canvasWidth - 2, canvasHeight * 4 / 5, 24, 0, 128, 0, true);
                // Calendar.MONTH is zero-based and DAY_OF_WEEK starts at 1 for Sunday. monthName
                // and dayName receive those raw values. Hours, minutes and seconds are padded to
                // two digits.
                Calendar cal = Calendar.getInstance();
                KeypadRenderer.drawText(g, padTwoDigits(Integer.toString(cal.get(Calendar.HOUR_OF_DAY))) + ":"
                        + padTwoDigits(Integer.toString(cal.get(Calendar.MINUTE))) + ":"
                        + padTwoDigits(Integer.toString(cal.get(Calendar.SECOND))) + " " + dayName(cal.get(Calendar.DAY_OF_WEEK))
                        + " " + Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) + " " + monthName(cal.get(Calendar.MONTH))
                        + " " + Integer.toString(cal.get(Calendar.YEAR)), 2, 2, 20, 0, 0, 0, true);
            } else if (editMode) {
                // Preview of the image or of the buffer.
                if (!altPreview | !hasFile & altPreview) {
                    previewImage = backBuffer;
                    previewWidth = imageWidth;
                    previewHeight = imageHeight;
                } else {
                    previewImage = idleImage;
                    previewWidth = altCols;
                    previewHeight = altHeight2;
                }
                if (!comparatorView) {
                    if (tiledPreview) {
                        // The layout below is computed for the whole 5 by 5 block of tiles. The
                        // size is divided back afterwards so the tile loop steps by one copy.
                        // Example: a 20x10 image lays out as 100x50, and on a 128 pixel wide
                        // canvas drawX is (128 - 100) / 2 = 14. The division is exact because the
                        // size was multiplied by 5.
                        previewWidth *= 5;
                        previewHeight *= 5;
                    }
                    if (fullScreen) {
                        // A preview wider than the area is drawn at panX and clipped to the whole
                        // area. A narrower one is centred and clipped to its own width. Example: a
                        // 60 pixel preview on a 128 pixel canvas gets drawX and clipX 34 and
                        // clipWidth 60. The height follows the same rule with panY.
                        if (previewWidth > canvasWidth) {
                            drawX = panX;
                            clipX = 0;
                            clipWidth = canvasWidth;
                        } else {
                            drawX = (canvasWidth - previewWidth) / 2;
                            clipX = (canvasWidth - previewWidth) / 2;
                            clipWidth = previewWidth;
                        }
                        if (previewHeight > canvasHeight) {
                            drawY = panY;
                            clipY = 0;
                            clipHeight = canvasHeight;
                        } else {
                            drawY = (canvasHeight - previewHeight) / 2;
                            clipY = (canvasHeight - previewHeight) / 2;
                            clipHeight = previewHeight;
                        }
                    } else {
                        if (previewWidth > altWidth) {
                            drawX = panX;
                            clipX = 0;
                            clipWidth = altWidth;
                        } else {
                            drawX = (altWidth - previewWidth) / 2;
                            clipX = (altWidth - previewWidth) / 2;
                            clipWidth = previewWidth;
                        }
                        if (previewHeight > altHeight) {
                            drawY = panY;
                            clipY = 0;
                            clipHeight = altHeight;
                        } else {
                            drawY = (altHeight - previewHeight) / 2;
                            clipY = (altHeight - previewHeight) / 2;
                            clipHeight = previewHeight;
                        }
                    }
                    if (tiledPreview) {
                        previewWidth /= 5;
                        previewHeight /= 5;
                    }
                    if (!fullScreen) {
                        g.setColor(196, 196, 196);
                        g.fillRect(0, 0, altWidth, altHeight);
                    } else {
                        g.setColor(196, 196, 196);
                        g.fillRect(0, 0, canvasWidth, canvasHeight + 1);
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                    }
                    if (!tiledPreview) {
                        g.clipRect(clipX, clipY, clipWidth, clipHeight);
                        g.drawImage(previewImage, drawX, drawY, 20);
                    } else {
                        if (!fullScreen) {
                            g.setClip(0, 0, altWidth, altHeight);
                        } else {
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                        }
                        for (tileRow = 0; tileRow <= 4; tileRow++) {
                            for (tileCol = 0; tileCol <= 4; tileCol++) {
                                // clipRect intersects with the current clip. The full screen clip
                                // must therefore be restored after every tile, otherwise the next
                                // tile's rectangle would be cut by the previous one and drawn
                                // empty.
                                g.clipRect(drawX + tileCol * previewWidth, drawY + tileRow * previewHeight, previewWidth, previewHeight);
                                g.drawImage(previewImage, drawX + tileCol * previewWidth, drawY + tileRow * previewHeight, 20);
                                if (!fullScreen) {
                                    g.setClip(0, 0, altWidth, altHeight);
                                } else {
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                }
                            }
                        }
                        g.clipRect(clipX, clipY, clipWidth, clipHeight);
                    }
                } else {
                    // Centring uses the snapshot's own size, while the choice to pan uses the
                    // current image size. The snapshot is created at the image size, so both agree
                    // until the image is resized.
                    if (fullScreen) {
                        if (imageWidth > canvasWidth) {
                            drawX = panX;
                        } else {
                            drawX = (canvasWidth - comparatorImage.getWidth()) / 2;
                        }
                        if (imageHeight > canvasHeight) {
                            drawY = panY;
                        } else {
                            drawY = (canvasHeight - comparatorImage.getHeight()) / 2;
                        }
                    } else {
                        if (imageWidth > altWidth) {
                            drawX = panX;
                        } else {
                            drawX = (altWidth - comparatorImage.getWidth()) / 2;
                        }
                        if (imageHeight > altHeight) {
                            drawY = panY;
                        } else {
                            drawY = (altHeight - comparatorImage.getHeight()) / 2;
                        }
                    }
                    if (!fullScreen) {
                        g.setColor(64, 64, 64);
                        g.fillRect(0, 0, altWidth, altHeight);
                    } else {
                        g.setColor(64, 64, 64);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                    }
                    g.drawImage(comparatorImage, drawX, drawY, 20);
                }
                // Resets the clip so later drawing in this pass is not cut to the preview
                // rectangle.
                g.setClip(0, 0, canvasWidth, canvasHeight);
                // Arms KeyHoldTask for its next tick. The end of the editor pass does the same.
                kickActive = true;
            } else if (progressVisible) {
                // Progress screen of a long operation.
                KeypadRenderer.drawTitleBar(g, infoText, dialogIcon);
                // These tests compare labelDetail by reference with the results of Strings.text. A
                // match therefore needs the very same objects to have been stored in labelDetail.
                // For the label compared against text 57 the progress bar is not drawn.
                if (labelDetail == Strings.text(55)) {
                    g.drawImage(MenuCanvas.menuIcons[2], 5, KeypadRenderer.fontHeight() + 6, 20);
                } else if (labelDetail == Strings.text(56)) {
                    g.drawImage(MenuCanvas.menuIcons[1], 5, KeypadRenderer.fontHeight() + 6, 20);
                } else {
                    g.drawImage(MenuCanvas.menuIcons[3], 5, KeypadRenderer.fontHeight() + 6, 20);
                }
                KeypadRenderer.drawText(g, labelDetail, canvasWidth - 3, KeypadRenderer.fontHeight() + 6, 24, 0, 0, 0, true);
                if (labelDetail != Strings.text(57)) {
                    // The bar spans from 10 pixels in to 11 pixels from the right edge. It sits
                    // two text lines above the bottom, and its progress is given by lastRow and
                    // currentRow.
                    KeypadRenderer.drawProgressBar(g, 10, canvasHeight - KeypadRenderer.fontHeight() * 2 - 7, canvasWidth - 11,
                            canvasHeight - KeypadRenderer.fontHeight() - 5, lastRow, currentRow);
                }
            } else {
                // The editor scene is marked dirty on every pass. The hand-offs below clear it
                // again when they leave this screen.
                sceneDirty = true;
                if (textPending) {
                    textPending = false;
                    needsRedraw = true;
                    renderText();
                }
                boolean resizeDone1 = resizeDone;
                // ResizeCanvas.mode tells which resize dialog finished. Mode 1 rebuilds the image
                // here and painting continues. Modes 2 and 3 pass the work to PaintCanvas4 as
                // kinds 26 and 27, and return so nothing else is drawn. resizeDone is cleared
                // first in each case so the result is acted on once.
                if (ResizeCanvas.mode == 1 & resizeDone1) {
                    resizeDone = false;
                    needsRedraw = true;
                    initNewImage();
                }
                boolean resizeDone2 = resizeDone;
                if (ResizeCanvas.mode == 2 & resizeDone2) {
                    resizeDone = false;
                    PaintCanvas4.pendingKind = 26;
                    PaintCanvas4.running = true;
                    sceneDirty = false;
                    needsRedraw = false;
                    keyReleased(2000000);
                    setScreen(new PaintCanvas4());
                    return;
                }
                boolean resizeDone3 = resizeDone;
                if (ResizeCanvas.mode == 3 & resizeDone3) {
                    resizeDone = false;
                    PaintCanvas4.pendingKind = 27;
                    PaintCanvas4.running = true;
                    sceneDirty = false;
                    needsRedraw = false;
                    keyReleased(2000000);
                    setScreen(new PaintCanvas4());
                    return;
                }
                // Pending save requests open the saving screen in the matching mode.
                if (saveType1Request == 1) {
                    saveType1Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas.autoSave = true;
                    PaintCanvas.saveMode = 1;
                    // Every hand-off to another screen calls keyReleased(2000000) immediately
                    // before switching. New hand-offs should keep the same order.
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (saveType3Request == 1) {
                    saveType3Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas.autoSave = true;
                    PaintCanvas.saveMode = 3;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (saveType2Request == 1) {
                    saveType2Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas.autoSave = true;
                    PaintCanvas.saveMode = 2;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (saveType8Request == 1) {
                    saveType8Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas.autoSave = true;
                    PaintCanvas.saveMode = 8;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (saveType11Request == 1) {
                    saveType11Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas.autoSave = true;
                    PaintCanvas.saveMode = 11;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (saveType4Request == 1) {
                    saveType4Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    boolean inUse = bufferInUse;
                    // `&` evaluates both sides, and this error appears only when bufferInUse is
                    // set and no file is loaded. A pendingPath that contains no '/' is refused
                    // with the second message before any save starts.
                    if (!hasFile & inUse) {
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(661), Strings.text(662), Strings.text(663), Strings.text(664), Strings.text(665), Strings.text(666));
                    } else if (FileBrowser.pendingPath.indexOf("/") < 0) {
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(612), Strings.text(613), Strings.text(614), Strings.text(615), Strings.text(616), Strings.text(617));
                    } else {
                        PaintCanvas.autoSave = true;
                        PaintCanvas.saveMode = 4;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PaintCanvas());
                    }
                }
                if (saveType5Request == 1) {
                    saveType5Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    boolean inUse = bufferInUse;
                    if (!hasFile & inUse) {
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(661), Strings.text(662), Strings.text(663), Strings.text(664), Strings.text(665), Strings.text(666));
                    } else if (FileBrowser.pendingPath.indexOf("/") < 0) {
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(612), Strings.text(613), Strings.text(614), Strings.text(615), Strings.text(616), Strings.text(617));
                    } else {
                        PaintCanvas.autoSave = true;
                        PaintCanvas.saveMode = 5;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PaintCanvas());
                    }
                }
                if (saveType6Request == 1) {
                    saveType6Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    // These save modes check only that pendingPath contains a '/'. They do not
                    // look at the buffer.
                    if (FileBrowser.pendingPath.indexOf("/") < 0) {
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(612), Strings.text(613), Strings.text(614), Strings.text(615), Strings.text(616), Strings.text(617));
                    } else {
                        PaintCanvas.autoSave = true;
                        PaintCanvas.saveMode = 6;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PaintCanvas());
                    }
                }
                if (saveType7Request == 1) {
                    saveType7Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    if (FileBrowser.pendingPath.indexOf("/") < 0) {
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(612), Strings.text(613), Strings.text(614), Strings.text(615), Strings.text(616), Strings.text(617));
                    } else {
                        PaintCanvas.autoSave = true;
                        PaintCanvas.saveMode = 7;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PaintCanvas());
                    }
                }
                // The GIF export steps are tested from 3 down to 1, and each one resets
                // gifExportStep to 0 before doing its work. One paint therefore never runs more
                // than one of them.
                if (gifExportStep == 3) {
                    gifExportStep = 0;
                    sceneDirty = false;
                    needsRedraw = false;
                    int bits;
                    if (!OptionsCanvas2.toggleValue) {
                        // Pack the used colours to the start of the palette and remap the pixels.
                        boolean[] used = new boolean[256];
                        for (scanX = 0; scanX < 256; scanX++) {
                            used[scanX] = false;
                        }
                        for (scanY = 0; scanY < imageHeight; scanY++) {
                            for (scanX = 0; scanX < imageWidth; scanX++) {
                                used[toUnsigned(cellData[scanX][scanY])] = true;
                            }
                        }
                        reducedPalette = new byte[768];
                        boolean transparentMapped = false;
                        int newIndex = 0;
                        // Packs the used palette entries to the front, in ascending order of their
                        // old index. The pixels are rewritten in place, and that stays correct
                        // because each new index is at most its old index and old indices are
                        // visited upward. A pixel rewritten to newIndex can never equal a later
                        // oldIndex. Any pixel that already held the value newIndex was itself a
                        // used entry below oldIndex, so it has already been moved. Example: used
                        // entries 0, 5 and 9 become 0, 1 and 2, so pixels holding 5 end up as 1
                        // and pixels holding 9 end up as 2.
                        for (int oldIndex = 0; oldIndex < 256; oldIndex++) {
                            if (used[oldIndex]) {
                                reducedPalette[newIndex * 3] = paletteBytes[oldIndex * 3];
                                reducedPalette[newIndex * 3 + 1] = paletteBytes[oldIndex * 3 + 1];
                                reducedPalette[newIndex * 3 + 2] = paletteBytes[oldIndex * 3 + 2];
                                for (scanY = 0; scanY < imageHeight; scanY++) {
                                    for (scanX = 0; scanX < imageWidth; scanX++) {
                                        if (toUnsigned(cellData[scanX][scanY]) == oldIndex) {
                                            cellData[scanX][scanY] = (byte) newIndex;
                                        }
                                    }
                                }
                                // The transparent index is remapped at the moment its old entry is
                                // moved. transparentMapped limits this to one remap per pass.
                                if (!transparentMapped & toUnsigned(PaintCanvas.transparentIndex) == oldIndex) {
                                    PaintCanvas.transparentIndex = newIndex;
                                    transparentMapped = true;
                                }
                                newIndex++;
                            }
                        }
                        // Entries below OptionsCanvas2.colorCount take the packed colours and
                        // every later entry is zeroed. Step 2 sets colorCount to the number of
                        // used entries, so it equals newIndex when the image has not changed
                        // between the two steps.
                        for (int index = 0; index < 256; index++) {
                            if (index < OptionsCanvas2.colorCount) {
                                paletteBytes[index * 3] = reducedPalette[index * 3];
                                paletteBytes[index * 3 + 1] = reducedPalette[index * 3 + 1];
                                paletteBytes[index * 3 + 2] = reducedPalette[index * 3 + 2];
                            } else {
                                paletteBytes[index * 3] = 0;
                                paletteBytes[index * 3 + 1] = 0;
                                paletteBytes[index * 3 + 2] = 0;
                            }
                        }
                        // Picks the smallest bit depth whose 2^bits entries hold all packed
                        // colours, and never goes below 1. Examples: 3 colours give 2 bits, 17
                        // give 5, and 129 or more give 8.
                        bits = newIndex <= 2 ? 1
                                : newIndex <= 4 ? 2
                                : newIndex <= 8 ? 3 : newIndex <= 16 ? 4 : newIndex <= 32 ? 5 : newIndex <= 64 ? 6 : newIndex <= 128 ? 7 : 8;
                    } else {
                        // With OptionsCanvas2.toggleValue set, the palette and the pixels are left
                        // untouched and the file is written with the full 8-bit table.
                        bits = 8;
                    }
                    PaintCanvas.colorBits = bits;
                    PaintCanvas.autoSave = true;
                    PaintCanvas.saveMode = 9;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (gifExportStep == 2) {
                    gifExportStep = 0;
                    sceneDirty = false;
                    needsRedraw = false;
                    // Count the palette entries the image uses.
                    boolean[] used = new boolean[256];
                    for (scanX = 0; scanX < 256; scanX++) {
                        used[scanX] = false;
                    }
                    for (scanY = 0; scanY < imageHeight; scanY++) {
                        for (scanX = 0; scanX < imageWidth; scanX++) {
                            used[toUnsigned(cellData[scanX][scanY])] = true;
                        }
                    }
                    int count = 0;
                    for (scanX = 0; scanX < 256; scanX++) {
                        if (used[scanX]) {
                            count++;
                        }
                    }
                    OptionsCanvas2.colorCount = count;
                    // Uses the same rounding up to a power of two as the packing step. 2 colours
                    // fit in 1 bit, 5 colours need 3 bits, and more than 128 need 8.
                    OptionsCanvas2.bitDepth = count <= 2 ? 1
                            : count <= 4 ? 2 : count <= 8 ? 3 : count <= 16 ? 4 : count <= 32 ? 5 : count <= 64 ? 6 : count <= 128 ? 7 : 8;
                    OptionsCanvas2.toggleValue = true;
                    OptionsCanvas2.mode = 11;
                    keyReleased(2000000);
                    setScreen(new OptionsCanvas2());
                    return;
                }
                if (gifExportStep == 1) {
                    gifExportStep = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    // A path containing '/' opens the colour picker with pickedColor 300 and
                    // colorPicked false. That is the same 300/false pair the batch export uses for
                    // no transparent colour. invertView is set before the switch.
                    if (FileBrowser.pendingPath.indexOf("/") >= 0) {
                        invertView = true;
                        PaintCanvas5.pickedColor = 300;
                        PaintCanvas5.colorPicked = false;
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas5());
                        return;
                    }
                    InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(612), Strings.text(613), Strings.text(614), Strings.text(615), Strings.text(616), Strings.text(617));
                }
                // The alpha steps are exclusive. Step 1 checks the path and opens MainCanvas in
                // mode 9. Step 2 chooses the colour source from pendingCommand. Step 3 goes
                // straight to PaintCanvas2.
                if (alphaExportStep == 1) {
                    alphaExportStep = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    if (FileBrowser.pendingPath.indexOf("/") >= 0) {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        MainCanvas.screenMode = 9;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(612), Strings.text(613), Strings.text(614), Strings.text(615), Strings.text(616), Strings.text(617));
                } else if (alphaExportStep == 2) {
                    // colorMode is reset to 1 before matching, so a command that matches none of
                    // the three literals takes the first route. The literals are compared by
                    // reference like every command.
                    colorMode = 1;
                    if (pendingCommand == "\u041d\u0435\u0442") {
                        colorMode = 1;
                    }
                    if (pendingCommand == "\u0423\u043a\u0430\u0437\u0430\u0442\u044c \u0446\u0432\u0435\u0442") {
                        colorMode = 2;
                    }
                    if (pendingCommand == "\u0410\u043b\u044c\u0444\u0430 \u0432 \u0431\u0443\u0444\u0435\u0440\u0435") {
                        colorMode = 3;
                    }
                    if (colorMode == 1) {
                        PaintCanvas5.pickedColor = 300;
                        PaintCanvas5.colorPicked = false;
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        alphaExportStep = 0;
                        sceneDirty = false;
                        needsRedraw = false;
                        PaintCanvas2.autoStart = true;
                        PaintCanvas2.startMode = 1;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PaintCanvas2());
                        return;
                    }
                    if (colorMode == 2) {
                        // Unlike modes 1 and 3, this mode leaves alphaExportStep at 2 and
                        // pendingCommand unchanged when it switches to the picker.
                        colorPickMode = true;
                        PaintCanvas5.pickedColor = 300;
                        PaintCanvas5.colorPicked = false;
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas5());
                        return;
                    }
                    if (colorMode == 3) {
                        PaintCanvas5.pickedColor = 300;
                        PaintCanvas5.colorPicked = false;
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        if (!hasFile) {
                            alphaExportStep = 0;
                            editMode = false;
                            menuOpen2 = false;
                            progressVisible = false;
                            sceneDirty = false;
                            needsRedraw = false;
                            pendingCommand = "";
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(643), Strings.text(644), Strings.text(645), Strings.text(646), Strings.text(647), Strings.text(648));
                        } else {
                            // `!(a | b)` holds only when both the width and the height of the
                            // buffer equal the image size. Any other size gets the size mismatch
                            // message.
                            if (!(imageWidth != altCols | imageHeight != altHeight2)) {
                                alphaExportStep = 0;
                                editMode = false;
                                menuOpen2 = false;
                                progressVisible = false;
                                sceneDirty = false;
                                needsRedraw = false;
                                pendingCommand = "";
                                PaintCanvas2.autoStart = true;
                                PaintCanvas2.startMode = 1;
                                keyReleased(2000000);
                                TallaVex.display.setCurrent(new PaintCanvas2());
                                return;
                            }
                            alphaExportStep = 0;
                            editMode = false;
                            menuOpen2 = false;
                            progressVisible = false;
                            sceneDirty = false;
                            needsRedraw = false;
                            pendingCommand = "";
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(649), Strings.text(650), Strings.text(651), Strings.text(652), Strings.text(653), Strings.text(654));
                        }
                    }
                } else if (alphaExportStep == 3) {
                    alphaExportStep = 0;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas2.autoStart = true;
                    PaintCanvas2.startMode = 1;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas2());
                }
                // Step 2 is tested before step 1, and each resets transparencyStep to 0. One paint
                // runs at most one of them.
                if (transparencyStep == 2) {
                    transparencyStep = 0;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas.autoSave = true;
                    PaintCanvas.saveMode = 10;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (transparencyStep == 1) {
                    transparencyStep = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    if (FileBrowser.pendingPath.indexOf("/") >= 0) {
                        maskColorPick = true;
                        PaintCanvas5.pickedColor = 300;
                        PaintCanvas5.colorPicked = false;
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas5());
                        return;
                    }
                    InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(612), Strings.text(613), Strings.text(614), Strings.text(615), Strings.text(616), Strings.text(617));
                }
                // Cleared on every editor pass. The progress screen shows only if the flag is set
                // again before the next paint.
                progressVisible = false;
                // Carry out the menu command chosen by the user.
                if (pendingCommand != "" & !dialogOpen) {
                    // The blocks below run in source order. Most of them return after switching
                    // screens, but those that only set flags fall through to the next test. A
                    // block that assigns a command tested further down therefore runs it in this
                    // same paint. Assigning a command tested earlier waits for the next paint.
                    needsRedraw = false;
                    toolIconDirty = false;
                    invertedAll = false;
                    // This command only clears itself and asks for a redraw.
                    if (pendingCommand == "\u041d\u0430\u0437\u0430\u0434") {
                        pendingCommand = "";
                        needsRedraw = true;
                    }
                    // Each pass through this command flips batchGifPhase, and pendingCommand stays
                    // set while work remains, so the batch continues on later paints. The pass
                    // that flips the phase to true writes the current index under a .gif name. The
                    // pass that flips it back first advances the index, then uses the new index
                    // with a .bmp name. The end test comes after the advance. Example, starting
                    // with currentIndex 1, lastIndex 2 and the phase false: gif 1, bmp 2, gif 2,
                    // then index 3 exceeds 2 and the run stops.
                    if (pendingCommand == "BatchCreate") {
                        batchGifPhase = !batchGifPhase;
                        if (!batchGifPhase) {
                            BatchConverter.currentIndex++;
                        }
                        if (BatchConverter.currentIndex > BatchConverter.lastIndex) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            // The command is cleared only here, when the index has passed
                            // lastIndex. Every earlier pass leaves it set so the next paint
                            // continues.
                            PaintUtils.setBatchMode(true);
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(58), Strings.text(59), Strings.text(60), Strings.text(61), Strings.text(62), Strings.text(63));
                        } else {
                            sceneDirty = false;
                            needsRedraw = false;
                            if (!batchGifPhase) {
                                // Example of the name: folderPath "a/", namePrefix "img" and index
                                // 3 give "a/img3.bmp".
                                currentFileName = BatchConverter.folderPath + BatchConverter.namePrefix
                                        + Integer.toString(BatchConverter.currentIndex) + ".bmp";
                                editMode = false;
                                menuOpen2 = false;
                                progressVisible = false;
                                sceneDirty = false;
                                needsRedraw = false;
                                PaintCanvas.autoSave = true;
                                PaintCanvas.saveMode = 1;
                                keyReleased(2000000);
                                TallaVex.display.setCurrent(new PaintCanvas());
                            } else {
                                currentFileName = BatchConverter.folderPath + BatchConverter.namePrefix
                                        + Integer.toString(BatchConverter.currentIndex) + ".gif";
                                // batchTransparent equal to 300 means no transparent colour, so
                                // colorPicked is cleared. Any other value counts as a picked
                                // transparent colour.
                                PaintCanvas.transparentIndex = batchTransparent;
                                if (batchTransparent == 300) {
                                    PaintCanvas5.colorPicked = false;
                                } else {
                                    PaintCanvas5.colorPicked = true;
                                }
                                PaintCanvas.autoSave = true;
                                PaintCanvas.saveMode = 9;
                                sceneDirty = false;
                                needsRedraw = false;
                                keyReleased(2000000);
                                TallaVex.display.setCurrent(new PaintCanvas());
                            }
                        }
                    }
                    if (pendingCommand == "\u0426\u0435\u043d\u0442\u0440\u043e\u0432\u043a\u0430") {
                        pendingCommand = "";
                        PaintUtils.centerViewport();
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0426\u0435\u043d\u0442\u0440\u043e\u0432\u043a\u04302") {
                        pendingCommand = "";
                        centerMode = true;
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0428\u0438\u0440\u043e\u043a\u0438\u0439 \u044d\u043a\u0440\u0430\u043d") {
                        pendingCommand = "";
                        // Cycles: normal -> wide screen with title bar -> wide screen without title bar.
                        if (!wideScreen) {
                            wideScreen = true;
                            showTitleBar = true;
                            gridOriginX = 4;
                            baseY = KeypadRenderer.fontHeight() + 6;
                        } else if (showTitleBar) {
                            showTitleBar = false;
                            gridOriginX = 0;
                            baseY = 0;
                        } else {
                            wideScreen = false;
                            showTitleBar = true;
                            gridOriginX = 4;
                            baseY = KeypadRenderer.fontHeight() + 6;
                        }
                        // Recomputes how many image cells fit on screen for the chosen layout.
                        // Example with a 128x160 canvas, font height 12 and zoom 2: the normal
                        // layout gives (128 - 8) / 2 = 60 columns by (160 - 24 - 12) / 2 = 62
                        // rows. With the title bar it gives 60 by (160 - 8 - 12) / 2 = 70. Without
                        // it, 64 by 80.
                        if (!wideScreen) {
                            mapCols = (canvasWidth - 8) / zoom;
                            visibleCols = (canvasWidth - 8) / zoom;
                            mapRows = (canvasHeight - KeypadRenderer.fontHeight() * 2 - 12) / zoom;
                            visibleRows = (canvasHeight - KeypadRenderer.fontHeight() * 2 - 12) / zoom;
                        } else if (showTitleBar) {
                            mapCols = (canvasWidth - 8) / zoom;
                            visibleCols = mapCols;
                            mapRows = (canvasHeight - 8 - KeypadRenderer.fontHeight()) / zoom;
                            visibleRows = mapRows;
                        } else {
                            mapCols = canvasWidth / zoom;
                            visibleCols = mapCols;
                            mapRows = canvasHeight / zoom;
                            visibleRows = mapRows;
                        }
                        PaintUtils.centerViewport();
                        needsRedraw = true;
                        // repaint followed by serviceRepaints draws the new layout before this
                        // paint continues.
                        repaint();
                        serviceRepaints();
                    }
                    if (pendingCommand == "\u0412\u043b\u0435\u0432\u043e (MC60)") {
                        pendingCommand = "";
                        // For a mono 32x32 image this command opens MainCanvas in mode 3 instead
                        // of swapping colours. `&` evaluates all three tests.
                        if (monoMode > 0 & imageWidth == 32 & imageHeight == 32) {
                            sceneDirty = false;
                            needsRedraw = false;
                            MainCanvas.screenMode = 3;
                            keyReleased(2000000);
                            setScreen(new MainCanvas());
                            return;
                        }
                        // Swap the drawing and background colours.
                        int swap = drawColor;
                        drawColor = backgroundColor;
                        backgroundColor = swap;
                        toolIconDirty = true;
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0411\u0430\u0437\u043e\u0432\u044b\u0439 \u0434\u0438\u0441\u043a") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        MainCanvas.screenMode = 7;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041c\u0435\u0442\u043a\u0438") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        MainCanvas.screenMode = 8;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    if (pendingCommand == "+ \u0413\u043e\u0440\u0438\u0437.\u043c\u0435\u0442\u043a\u0443") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        // The entries are stored in image coordinates (view offset plus cursor),
                        // so they stay in place when the view scrolls. historyColor records which
                        // kind was added: 1, 2 or 3. The arrays hold 100 entries. At that limit
                        // nothing is stored and an error is shown instead.
                        if (historyCount < 100) {
                            historyX[historyCount] = offsetX + cursorCol;
                            historyY[historyCount] = offsetY + cursorRow;
                            historyColor[historyCount] = 1;
                            historyCount++;
                        } else {
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(492), Strings.text(493), Strings.text(494), Strings.text(495), Strings.text(496), Strings.text(497));
                        }
                    }
                    if (pendingCommand == "+ \u0412\u0435\u0440\u0442.\u043c\u0435\u0442\u043a\u0443") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        if (historyCount < 100) {
                            historyX[historyCount] = offsetX + cursorCol;
                            historyY[historyCount] = offsetY + cursorRow;
                            historyColor[historyCount] = 2;
                            historyCount++;
                        } else {
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(492), Strings.text(493), Strings.text(494), Strings.text(495), Strings.text(496), Strings.text(497));
                        }
                    }
                    if (pendingCommand == "+ \u041a\u0440\u0435\u0441\u0442.\u043c\u0435\u0442\u043a\u0443") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        if (historyCount < 100) {
                            historyX[historyCount] = offsetX + cursorCol;
                            historyY[historyCount] = offsetY + cursorRow;
                            historyColor[historyCount] = 3;
                            historyCount++;
                        } else {
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(492), Strings.text(493), Strings.text(494), Strings.text(495), Strings.text(496), Strings.text(497));
                        }
                    }
                    if (pendingCommand == "- \u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044e\u044e") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        // Removes only the newest entry. With no entries the error message is
                        // shown and the scene flags are cleared.
                        if (historyCount > 0) {
                            historyCount--;
                        } else {
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(498), Strings.text(499), Strings.text(500), Strings.text(501), Strings.text(502), Strings.text(503));
                        }
                    }
                    if (pendingCommand == "- \u0412\u0441\u0435 \u043c\u0435\u0442\u043a\u0438") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        // Resetting the count drops every entry without clearing the arrays. Later
                        // additions overwrite them.
                        if (historyCount > 0) {
                            historyCount = 0;
                        } else {
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(498), Strings.text(499), Strings.text(500), Strings.text(501), Strings.text(502), Strings.text(503));
                        }
                    }
                    if (pendingCommand == "\u0412\u043f\u0440\u0430\u0432\u043e (MC60)") {
                        pendingCommand = "";
                        MainCanvas.screenMode = 2;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0422\u0438\u043f \u043b\u0438\u043d\u0438\u0438") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        // Toggles between Graphics.SOLID (0) and Graphics.DOTTED (1). The line
                        // style bar next to the tool icon is drawn with this value.
                        if (strokeStyle == 0) {
                            strokeStyle = 1;
                        } else {
                            strokeStyle = 0;
                        }
                    }
                    if (pendingCommand == "\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440") {
                        pendingCommand = "";
                        // Draws the first preview frame in this same paint. altPreview and
                        // comparatorView are cleared just above, so the first branch always takes
                        // backBuffer and the comparator branch is never reached here.
                        editMode = !editMode;
                        fullScreen = true;
                        comparatorView = false;
                        altPreview = false;
                        sceneDirty = false;
                        needsRedraw = false;
                        if (editMode) {
                            if (!altPreview | !hasFile & altPreview) {
                                previewImage = backBuffer;
                                previewWidth = imageWidth;
                                previewHeight = imageHeight;
                            } else {
                                previewImage = idleImage;
                                previewWidth = altCols;
                                previewHeight = altHeight2;
                            }
                            if (!comparatorView) {
                                if (tiledPreview) {
                                    previewWidth *= 5;
                                    previewHeight *= 5;
                                }
                                if (fullScreen) {
                                    if (previewWidth > canvasWidth) {
                                        drawX = panX;
                                        clipX = 0;
                                        clipWidth = canvasWidth;
                                    } else {
                                        drawX = (canvasWidth - previewWidth) / 2;
                                        clipX = (canvasWidth - previewWidth) / 2;
                                        clipWidth = previewWidth;
                                    }
                                    if (previewHeight > canvasHeight) {
                                        drawY = panY;
                                        clipY = 0;
                                        clipHeight = canvasHeight;
                                    } else {
                                        drawY = (canvasHeight - previewHeight) / 2;
                                        clipY = (canvasHeight - previewHeight) / 2;
                                        clipHeight = previewHeight;
                                    }
                                } else {
                                    if (previewWidth > altWidth) {
                                        drawX = panX;
                                        clipX = 0;
                                        clipWidth = altWidth;
                                    } else {
                                        drawX = (altWidth - previewWidth) / 2;
                                        clipX = (altWidth - previewWidth) / 2;
                                        clipWidth = previewWidth;
                                    }
                                    if (previewHeight > altHeight) {
                                        drawY = panY;
                                        clipY = 0;
                                        clipHeight = altHeight;
                                    } else {
                                        drawY = (altHeight - previewHeight) / 2;
                                        clipY = (altHeight - previewHeight) / 2;
                                        clipHeight = previewHeight;
                                    }
                                }
                                if (tiledPreview) {
                                    previewWidth /= 5;
                                    previewHeight /= 5;
                                }
                                if (!fullScreen) {
                                    g.setColor(196, 196, 196);
                                    g.fillRect(0, 0, altWidth, altHeight);
                                } else {
                                    g.setColor(196, 196, 196);
                                    g.fillRect(0, 0, canvasWidth, canvasHeight + 1);
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                }
                                if (!tiledPreview) {
                                    g.clipRect(clipX, clipY, clipWidth, clipHeight);
                                    g.drawImage(previewImage, drawX, drawY, 20);
                                } else {
                                    if (!fullScreen) {
                                        g.setClip(0, 0, altWidth, altHeight);
                                    } else {
                                        g.setClip(0, 0, canvasWidth, canvasHeight);
                                    }
                                    for (tileRow = 0; tileRow <= 4; tileRow++) {
                                        for (tileCol = 0; tileCol <= 4; tileCol++) {
                                            g.clipRect(drawX + tileCol * previewWidth, drawY + tileRow * previewHeight, previewWidth, previewHeight);
                                            g.drawImage(previewImage, drawX + tileCol * previewWidth, drawY + tileRow * previewHeight, 20);
                                            if (!fullScreen) {
                                                g.setClip(0, 0, altWidth, altHeight);
                                            } else {
                                                g.setClip(0, 0, canvasWidth, canvasHeight);
                                            }
                                        }
                                    }
                                    g.clipRect(clipX, clipY, clipWidth, clipHeight);
                                }
                            } else {
                                if (fullScreen) {
                                    if (imageWidth > canvasWidth) {
                                        drawX = panX;
                                    } else {
                                        drawX = (canvasWidth - comparatorImage.getWidth()) / 2;
                                    }
                                    if (imageHeight > canvasHeight) {
                                        drawY = panY;
                                    } else {
                                        drawY = (canvasHeight - comparatorImage.getHeight()) / 2;
                                    }
                                } else {
                                    if (imageWidth > altWidth) {
                                        drawX = panX;
                                    } else {
                                        drawX = (altWidth - comparatorImage.getWidth()) / 2;
                                    }
                                    if (imageHeight > altHeight) {
                                        drawY = panY;
                                    } else {
                                        drawY = (altHeight - comparatorImage.getHeight()) / 2;
                                    }
                                }
                                if (!fullScreen) {
                                    g.setColor(64, 64, 64);
                                    g.fillRect(0, 0, altWidth, altHeight);
                                } else {
                                    g.setColor(64, 64, 64);
                                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                                }
                                g.drawImage(comparatorImage, drawX, drawY, 20);
                            }
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                        }
                    }
                    if (pendingCommand == "\u0424\u043e\u0442\u043e(MIDP2)5") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        PaintCanvas.autoSave = true;
                        PaintCanvas.saveMode = 12;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PaintCanvas());
                    }
                    if (pendingCommand == "\u0424\u043e\u0442\u043e(MIDP2)4") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new CameraCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0424\u043e\u0442\u043e(MIDP2)2") {
                        pendingCommand = "\u0424\u043e\u0442\u043e(MIDP2)3";
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(443), Strings.text(444), Strings.text(445), Strings.text(446), Strings.text(447), Strings.text(448));
                    }
                    if (pendingCommand == "\u0424\u043e\u0442\u043e(MIDP2)18") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        cameraFlag = false;
                        ResizeCanvas.ready = true;
                        ResizeCanvas.mode = 6;
                        keyReleased(2000000);
                        setScreen(new ResizeCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0424\u043e\u0442\u043e") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.hasCameraSupport()) {
                            pendingCommand = "\u0424\u043e\u0442\u043e(MIDP2)15";
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(431), Strings.text(432), Strings.text(433), Strings.text(434), Strings.text(435), Strings.text(436));
                        } else {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(437), Strings.text(438), Strings.text(439), Strings.text(440), Strings.text(441), Strings.text(442));
                        }
                    }
                    if (pendingCommand == "\u041e\u0431\u0437\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (BitmapFont.loaded) {
                            keyReleased(2000000);
                            setScreen(new FontCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(64), Strings.text(65), Strings.text(66), Strings.text(67), Strings.text(68), Strings.text(69));
                    }
                    if (pendingCommand == "tt") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new ColorCanvas2());
                        return;
                    }
                    if (pendingCommand == "rett") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FontState.showPreview = true;
                        keyReleased(2000000);
                        setScreen(new FontState());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 \u041c\u043e\u0431\u0428\u0440\u0438\u0444\u0442\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FontState.showPreview = true;
                        FontState.splitMode = true;
                        FontState.sampleMode = true;
                        FontState.sampleText = "ABCabc\n\u0410\u0411\u0412\u0430\u0431\u0432";
                        keyReleased(2000000);
                        setScreen(new FontState());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c18") {
                        FontState.splitMode = false;
                        FontState.sampleText = "";
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        // Make sure the Fonts folder exists before browsing it.
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            // queryFileSize returning 0 or more means the Fonts folder exists, so
                            // creation is skipped. An exception from that query also skips
                            // creation. Otherwise the media folder is created first and Fonts
                            // inside it second, because the child needs its parent. Failures while
                            // creating are ignored, and the browser opens either way.
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            // A rootPath without any '/' gets a separator inserted. A rootPath
                            // that contains one has the media folder appended directly, so it must
                            // already end with '/'.
                            FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                        } else {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                        }
                        // actionId tells FileBrowser which action to run on the chosen file. The
                        // font commands below use 13, 19, 20, 21 and 23.
                        FileBrowser.actionId = 22;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c15";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(595), Strings.text(596), Strings.text(597), Strings.text(598), Strings.text(599), Strings.text(600));
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c2") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 45;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "ced") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ColorPickerCanvas2.needsLoad = true;
                        ColorPickerCanvas2.linked = false;
                        keyReleased(2000000);
                        setScreen(new ColorPickerCanvas2());
                        return;
                    }
                    if (pendingCommand == "cedcomp") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ColorPickerCanvas.needsRedraw = true;
                        ColorPickerCanvas.firstPaint = false;
                        keyReleased(2000000);
                        setScreen(ColorPickerCanvas.previousDisplay);
                        return;
                    }
                    if (pendingCommand == "\u041e\u0431\u0437\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u04302") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FontState.showPreview = true;
                        keyReleased(2000000);
                        setScreen(new FontState());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0445\u043e\u0434 \u0438\u0437 \u043f\u0440\u043e\u0433\u0438") {
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(70), Strings.text(71), Strings.text(72), Strings.text(73), Strings.text(74), Strings.text(75));
                    }
                    if (pendingCommand == "\u041e\u0431\u0440\u0430\u0442\u0438\u0442\u044c \u0432\u0441\u0451") {
                        PaintUtils.saveUndo();
                        PaintCanvas4.invertImage();
                        PaintCanvas4.invertBuffer();
                        pendingCommand = "";
                        invertedAll = true;
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = true;
                        OptionsCanvas2.mode = 7;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u041f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        // Rotation needs a square selection.
                        if (gridStep == mapHeight) {
                            OptionsCanvas2.toggleValue = true;
                            OptionsCanvas2.mode = 8;
                            keyReleased(2000000);
                            setScreen(new OptionsCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(76), Strings.text(77), Strings.text(78), Strings.text(79), Strings.text(80), Strings.text(81));
                    }
                    if (pendingCommand == "\u041f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c2") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 23;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c \u041b-\u041f") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 24;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c \u0412-\u041d") {
                        PaintUtils.saveUndo();
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 25;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0444\u0430\u0439\u043b") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ResizeCanvas.mode = 1;
                        keyReleased(2000000);
                        setScreen(new ResizeCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043f\u0440\u0435\u04392") {
                        pendingCommand = "";
                        needsRedraw = true;
                        PaintUtils.saveUndo();
                        PaintCanvas4.sprayPaint();
                    }
                    if (pendingCommand == "\u0421\u043f\u0440\u0435\u0439") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 7;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u0435") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            OptionsCanvas2.toggleValue = true;
                            OptionsCanvas2.mode = 15;
                            keyReleased(2000000);
                            setScreen(new OptionsCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u04352") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 0;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0435\u0437\u043a\u043e\u0441\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 12;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u0422\u043e\u043b\u0449\u0438\u043d\u0430 \u043b\u0438\u043d\u0438\u0439") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 8;
                        // The slider opens at twice the current width. Example: lineWidth 3 opens
                        // at 6.
                        SliderCanvas.sliderValue = lineWidth * 2;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0422\u043e\u043b\u0449\u0438\u043d\u04302") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        // The width never drops below 1, even when thicknessValue is 0.
                        lineWidth = thicknessValue;
                        if (lineWidth < 1) {
                            lineWidth = 1;
                        }
                    }
                    if (pendingCommand == "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u04353") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        if (smoothMode) {
                            PaintCanvas4.pendingKind = 2;
                        } else {
                            PaintCanvas4.pendingKind = 34;
                        }
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0413\u043b\u044e\u043a\u04382") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 32;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0433\u0440\u0430\u043d\u043a\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!PaintUtils.isPaletteValid()) {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                        } else {
                            // The border needs a selection wider and taller than one pixel. A
                            // width or height of 1 shows the error.
                            if (!(gridStep == 1 | mapHeight == 1)) {
                                OptionsCanvas2.toggleValue = true;
                                OptionsCanvas2.mode = 0;
                                keyReleased(2000000);
                                setScreen(new OptionsCanvas2());
                                return;
                            }
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(88), Strings.text(89), Strings.text(90), Strings.text(91), Strings.text(92), Strings.text(93));
                        }
                    }
                    if (pendingCommand == "\u041e\u0433\u0440\u0430\u043d\u043a\u04302") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 3;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0410\u0434\u0430\u043f\u0442\u0430\u0446\u0438\u044f") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = adaptEnabled;
                        OptionsCanvas2.mode = 5;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u041f\u043e\u0434\u0431\u043e\u0440 \u0446\u0432\u0435\u0442\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = adaptiveColor;
                        OptionsCanvas2.mode = 10;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u0442") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            OptionsCanvas2.toggleValue = true;
                            OptionsCanvas2.mode = 14;
                            keyReleased(2000000);
                            setScreen(new OptionsCanvas2());
                            return;
                        }
                        // When the palette check fails, gradientFlag is cleared and the next block
                        // is chained in this same paint. In that block the test !(!valid & false)
                        // is true, so it opens OptionsCanvas2 in mode 1.
                        gradientFlag = false;
                        pendingCommand = "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u044215";
                    }
                    if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u044215") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!(!PaintUtils.isPaletteValid() & gradientFlag)) {
                            OptionsCanvas2.toggleValue = true;
                            OptionsCanvas2.mode = 1;
                            keyReleased(2000000);
                            setScreen(new OptionsCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04422") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = true;
                        OptionsCanvas2.mode = 6;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04423") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (colorChosen) {
                            PaintUtils.saveUndo();
                            PaintCanvas4.pendingKind = 4;
                            PaintCanvas4.running = true;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        PaintCanvas5.styleIndex = 1;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas5());
                        return;
                    }
                    if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04424") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 4;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0416\u0430\u0440\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 1;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u0416\u0430\u0440\u04302") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 5;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041a\u043e\u043d\u0442\u0440\u0430\u0441\u0442") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 2;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041a\u043e\u043d\u0442\u0440\u0430\u0441\u04422") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 15;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u042f\u0440\u043a\u043e\u0441\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 3;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u042f\u0440\u043a\u043e\u0441\u0442\u044c2") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 16;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u042d\u0444\u0444\u0435\u043a\u0442\u044b") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        MainCanvas.screenMode = 4;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0426\u0432\u0435\u0442") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ColorCanvas.mode = 1;
                        ColorCanvas.channels[0] = 50;
                        ColorCanvas.channels[1] = 50;
                        ColorCanvas.channels[2] = 50;
                        keyReleased(2000000);
                        setScreen(new ColorCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0426\u0432\u0435\u04422") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 17;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0426\u0432\u0435\u0442\u043d\u043e\u0441\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ColorCanvas.mode = 2;
                        ColorCanvas.channels[0] = 50;
                        ColorCanvas.channels[1] = 50;
                        ColorCanvas.channels[2] = 50;
                        keyReleased(2000000);
                        setScreen(new ColorCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0426\u0432\u0435\u0442\u043d\u043e\u0441\u0442\u044c2") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 18;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0413\u0430\u043c\u043c\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 4;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0413\u0430\u043c\u043c\u04302") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 19;
                        PaintCanvas4.running = true;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0417\u0432\u0435\u0437\u0434\u044b") {
                        pendingCommand = "";
                        if (PaintUtils.isPaletteValid()) {
                            sceneDirty = false;
                            needsRedraw = false;
                            SliderCanvas.settingIndex = 6;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u0417\u0432\u0435\u0437\u0434\u044b2") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = true;
                        OptionsCanvas2.mode = 12;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u0417\u0432\u0435\u0437\u0434\u044b25") {
                        pendingCommand = "";
                        // Without a chosen colour the picker opens first. With one, the command is
                        // rewritten to the apply step, which runs further down in this same paint.
                        if (!colorChosen) {
                            sceneDirty = false;
                            needsRedraw = false;
                            PaintCanvas5.needsLayout = true;
                            PaintCanvas5.dialogOpen = false;
                            PaintCanvas5.styleIndex = 3;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas5());
                            return;
                        }
                        pendingCommand = "\u0417\u0432\u0435\u0437\u0434\u044b3";
                    }
                    if (pendingCommand == "\u0417\u0432\u0435\u0437\u0434\u044b3") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 6;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043d\u0435\u0433") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 9;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u0421\u043d\u0435\u04332") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = true;
                        OptionsCanvas2.mode = 13;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043d\u0435\u043318") {
                        pendingCommand = "";
                        // Same pattern: pick a colour first, or fall through to the apply step in
                        // this paint.
                        if (!colorChosen) {
                            sceneDirty = false;
                            needsRedraw = false;
                            PaintCanvas5.needsLayout = true;
                            PaintCanvas5.dialogOpen = false;
                            PaintCanvas5.styleIndex = 4;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas5());
                            return;
                        }
                        pendingCommand = "\u0421\u043d\u0435\u04333";
                    }
                    if (pendingCommand == "\u0421\u043d\u0435\u04333") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 13;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0410\u0434\u0441\u043a\u0438\u0439 \u043e\u0433\u043e\u043d\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 14;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u0410\u0434\u0441\u043a\u0438\u0439 \u043e\u0433\u043e\u043d\u044c2") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 33;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u0435") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            PaintCanvas5.needsLayout = true;
                            PaintCanvas5.dialogOpen = false;
                            PaintCanvas5.styleIndex = 5;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas5());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04352") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 15;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04353") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        // The radius is twice the slider value. Example: 15 gives 30.
                        burnRadius = SliderCanvas.sliderValue * 2;
                        OptionsCanvas2.toggleValue = true;
                        OptionsCanvas2.mode = 16;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04354") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 16;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04355") {
                        pendingCommand = "";
                        // The multiplication comes first so the integer division keeps precision.
                        // Example: slider 25 on an 80 pixel high image gives 25 * 80 / 50 = 40.
                        burnHeight = SliderCanvas.sliderValue * imageHeight;
                        burnHeight /= 50;
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 35;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041f\u043b\u0430\u043c\u044f") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 10;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u041f\u043b\u0430\u043c\u044f2") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 14;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0421\u0435\u043f\u0438\u044f") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 20;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0421\u0435\u0440\u043e\u0441\u0442\u044c") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 21;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0435\u043b\u044c\u0435\u0444") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 11;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u0420\u0435\u043b\u044c\u0435\u04442") {
                        sceneDirty = false;
                        needsRedraw = false;
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 31;
                        PaintCanvas4.running = true;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043a\u0430\u043d\u043b\u0430\u0439\u043d") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!PaintUtils.isPaletteValid()) {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                        } else {
                            // The result is twice as large and must fit the size limit.
                            if (!(imageWidth * 2 > maxWidth | imageHeight * 2 > maxHeight)) {
                                OptionsCanvas2.toggleValue = true;
                                OptionsCanvas2.mode = 4;
                                keyReleased(2000000);
                                setScreen(new OptionsCanvas2());
                                return;
                            }
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(94), Strings.text(95), Strings.text(96), Strings.text(97), Strings.text(98), Strings.text(99));
                        }
                    }
                    if (pendingCommand == "\u0421\u043a\u0430\u043d\u043b\u0430\u0439\u043d2") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 7;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "3D") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            OptionsCanvas2.toggleValue = true;
                            OptionsCanvas2.mode = 3;
                            keyReleased(2000000);
                            setScreen(new OptionsCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "3D2") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 8;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0431\u0440\u0438\u0441\u043e\u0432\u043a\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 13;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0431\u0440\u0438\u0441\u043e\u0432\u043a\u04302") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        if (thicknessValue < 1) {
                            thicknessValue = 1;
                        }
                        PaintCanvas4.pendingKind = 9;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0422\u0435\u043d\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            keyReleased(2000000);
                            setScreen(new ImageFilters());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u0422\u0435\u043d\u044c2") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 10;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0421\u0432\u0435\u0447\u0435\u043d\u0438\u0435") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            OptionsCanvas2.toggleValue = true;
                            OptionsCanvas2.mode = 2;
                            keyReleased(2000000);
                            setScreen(new OptionsCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u0421\u0432\u0435\u0447\u0435\u043d\u0438\u04352") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 11;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "Uni-\u041f\u0430\u043b\u0438\u0442\u0440\u0430") {
                        pendingCommand = "";
                        // Unlike the other effects, this runs only when the palette check fails.
                        // With a valid palette an info message is shown instead.
                        if (!PaintUtils.isPaletteValid()) {
                            PaintUtils.saveUndo();
                            PaintCanvas4.pendingKind = 22;
                            PaintCanvas4.running = true;
                            sceneDirty = false;
                            needsRedraw = false;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(100), Strings.text(101), Strings.text(102), Strings.text(103), Strings.text(104), Strings.text(105));
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u043c\u0435\u0440 \u0445\u043e\u043b\u0441\u0442\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ResizeCanvas.mode = 2;
                        keyReleased(2000000);
                        setScreen(new ResizeCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u043c\u0435\u0440 \u0440\u0430\u0441\u0442\u0440\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ResizeCanvas.mode = 3;
                        keyReleased(2000000);
                        setScreen(new ResizeCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0434\u0435\u043b\u0438\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        DrawCanvas.layoutDirty = true;
                        keyReleased(2000000);
                        setScreen(new DrawCanvas());
                        return;
                    }
                    if (pendingCommand == "C\u043d\u044f\u0442\u044c \u0432\u044b\u0434-\u0435") {
                        pendingCommand = "";
                        // Select the whole image.
                        originX = 0;
                        originY = 0;
                        // gridStep and mapHeight hold the selection width and height, and originX
                        // and originY its top-left corner. Setting them to the image bounds
                        // selects everything.
                        gridStep = imageWidth;
                        mapHeight = imageHeight;
                        sceneDirty = false;
                        needsRedraw = false;
                        RegionCanvas.mode = 2;
                        keyReleased(2000000);
                        setScreen(new RegionCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 37;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0440\u0435\u0437\u0430\u0442\u044c") {
                        PaintUtils.saveUndo();
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 38;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c") {
                        PaintUtils.saveUndo();
                        pendingCommand = "";
                        // Undo is saved before the fill. This command fills with the background
                        // colour and the next one with the drawing colour.
                        fillImage(backgroundColor);
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0417\u0430\u043a\u0440\u0430\u0441\u0438\u0442\u044c") {
                        PaintUtils.saveUndo();
                        pendingCommand = "";
                        fillImage(drawColor);
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u041e\u0431\u0440\u0430\u0442\u0438\u0442\u044c") {
                        pendingCommand = "";
                        // Inversion is refused only when the image is not mono and the palette
                        // check fails.
                        if (monoMode == 0 & !PaintUtils.isPaletteValid()) {
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                        } else {
                            PaintUtils.saveUndo();
                            invertColors();
                            needsRedraw = true;
                        }
                    }
                    if (pendingCommand == "\u0421\u043f\u0435\u0446\u0432\u0441\u0442\u0430\u0432\u043a\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (hasFile) {
                            sceneDirty = false;
                            needsRedraw = false;
                            DrawCanvas2.variant = 1;
                            DrawCanvas2.needsLayout = true;
                            DrawCanvas2.backgroundImage = backBuffer;
                            DrawCanvas2.cursorImage = idleImage;
                            keyReleased(2000000);
                            setScreen(new DrawCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(109), Strings.text(110), Strings.text(111), Strings.text(112), Strings.text(113), Strings.text(114));
                    }
                    if (pendingCommand == "\u0421\u0434\u0432\u0438\u0433") {
                        PaintUtils.saveUndo();
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 39;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0414\u0443\u0431\u043b\u0438\u043a\u0430\u0442") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 40;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!hasFile) {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(115), Strings.text(116), Strings.text(117), Strings.text(118), Strings.text(119), Strings.text(120));
                        } else {
                            ImagePicker.mode = 2;
                            ImagePicker.needsLayout = true;
                            ImagePicker.started = false;
                            Display.getDisplay(TallaVex.instance).setCurrent(new ImagePicker());
                        }
                    }
                    if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u043015") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = true;
                        OptionsCanvas2.mode = 9;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u04302") {
                        pendingCommand = "";
                        if (colorChosen) {
                            PaintUtils.saveUndo();
                            PaintCanvas4.pendingKind = 42;
                            PaintCanvas4.running = true;
                            sceneDirty = false;
                            needsRedraw = false;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        sceneDirty = false;
                        needsRedraw = false;
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        PaintCanvas5.styleIndex = 2;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas5());
                        return;
                    }
                    if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u04303") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 42;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0424\u0440\u0430\u0433\u043c\u0435\u043d\u0442") {
                        PaintUtils.saveUndo();
                        pendingCommand = "";
                        PaintUtils.cropFragment();
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0423\u0431\u0440\u0430\u0442\u044c \u0446\u0432\u0435\u0442") {
                        pendingCommand = "";
                        needsRedraw = false;
                        sceneDirty = false;
                        if (PaintUtils.countColors() != 1) {
                            PaintUtils.saveUndo();
                            PaintCanvas4.pendingKind = 29;
                            PaintCanvas4.running = true;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(480), Strings.text(481), Strings.text(482), Strings.text(483), Strings.text(484), Strings.text(485));
                    }
                    if (pendingCommand == "\u0423\u043c\u0435\u043d\u044c\u0448\u0438\u0442\u044c \u0411/\u0422") {
                        pendingCommand = "";
                        needsRedraw = false;
                        sceneDirty = false;
                        if (PaintUtils.countColors() >= 3) {
                            PaintUtils.saveUndo();
                            PaintCanvas4.pendingKind = 30;
                            PaintCanvas4.running = true;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(486), Strings.text(487), Strings.text(488), Strings.text(489), Strings.text(490), Strings.text(491));
                    }
                    if (pendingCommand == "\u0420\u0438\u0441\u0443\u043d\u043e\u043a<->\u0411\u0443\u0444\u0435\u0440") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!hasFile) {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(655), Strings.text(656), Strings.text(657), Strings.text(658), Strings.text(659), Strings.text(660));
                        } else {
                            // Swap the picture with the buffer.
                            if (indexedMode) {
                                // In indexed mode the two byte grids are exchanged through fresh
                                // copies. No array ends up shared between cellData and backupGrid.
                                byte[][] swapGrid = PaintUtils.copyByteGrid(cellData);
                                cellData = PaintUtils.copyByteGrid(backupGrid);
                                backupGrid = PaintUtils.copyByteGrid(swapGrid);
                            }
                            Image swapImage = Image.createImage(imageWidth, imageHeight);
                            swapImage.getGraphics().drawImage(backBuffer, 0, 0, 20);
                            backBuffer.getGraphics().drawImage(idleImage, 0, 0, 20);
                            // idleImage is recreated at the old image size, and cellGraphics is
                            // pointed at the new image. Drawing through cellGraphics must reach
                            // the image that now holds the buffer.
                            idleImage = Image.createImage(imageWidth, imageHeight);
                            cellGraphics = idleImage.getGraphics();
                            idleImage.getGraphics().drawImage(swapImage, 0, 0, 20);
                            // The sizes are swapped after both images have been exchanged, so each
                            // size still belongs to its own picture.
                            int swapWidth = imageWidth;
                            imageWidth = altCols;
                            altCols = swapWidth;
                            int swapHeight = imageHeight;
                            imageHeight = altHeight2;
                            altHeight2 = swapHeight;
                            // visibleCols becomes the smaller of the image width and mapCols,
                            // since `< mapCols + 1` means at most mapCols. The rows follow the
                            // same rule.
                            if (imageWidth < mapCols + 1) {
                                visibleCols = imageWidth;
                            } else {
                                visibleCols = mapCols;
                            }
                            if (imageHeight < mapRows + 1) {
                                visibleRows = imageHeight;
                            } else {
                                visibleRows = mapRows;
                            }
                            PaintUtils.refreshPreview();
                            // Undo is saved after the swap, so undo returns to the swapped state.
                            PaintUtils.saveUndo();
                            needsRedraw = true;
                        }
                    }
                    if (pendingCommand == "\u041d\u0430\u043b\u043e\u0436\u0438\u0442\u044c \u0430\u043b\u044c\u0444\u0443") {
                        if (!hasFile) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(643), Strings.text(644), Strings.text(645), Strings.text(646), Strings.text(647), Strings.text(648));
                        } else if (imageWidth != altCols | imageHeight != altHeight2) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(649), Strings.text(650), Strings.text(651), Strings.text(652), Strings.text(653), Strings.text(654));
                        } else {
                            if (PaintUtils.isPaletteValid()) {
                                pendingCommand = "";
                                sceneDirty = false;
                                needsRedraw = false;
                                MainCanvas.screenMode = 10;
                                keyReleased(2000000);
                                setScreen(new MainCanvas());
                                return;
                            }
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                        }
                    }
                    if (pendingCommand == "\u041d\u0430\u043b\u043e\u0436\u0438\u0442\u044c \u0430\u043b\u044c\u0444\u0443 2") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 47;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0417\u0430\u0445\u0432\u0430\u0442 \u0434\u043b\u044f \u0432\u0441\u0442\u0430\u0432\u043a\u0438") {
                        if (!hasFile) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(643), Strings.text(644), Strings.text(645), Strings.text(646), Strings.text(647), Strings.text(648));
                        } else if (imageWidth != altCols | imageHeight != altHeight2) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(649), Strings.text(650), Strings.text(651), Strings.text(652), Strings.text(653), Strings.text(654));
                        } else if (!PaintUtils.isPaletteValid()) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                        } else {
                            // The previous capture is dropped and collected before the new image
                            // is allocated. The old and new images are never both held.
                            captureImage = null;
                            System.gc();
                            captureImage = Image.createImage(imageWidth, imageHeight);
                            // The buffer is copied into captureImage before the image overwrites
                            // the buffer. In indexed mode backupGrid takes a copy of cellData to
                            // match.
                            captureImage.getGraphics().drawImage(idleImage, 0, 0, 20);
                            idleImage.getGraphics().drawImage(backBuffer, 0, 0, 20);
                            if (indexedMode) {
                                backupGrid = PaintUtils.copyByteGrid(cellData);
                            }
                            captureActive = true;
                            PaintUtils.refreshPreview();
                            PaintUtils.saveUndo();
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(668), Strings.text(669), Strings.text(670), Strings.text(671), Strings.text(672), Strings.text(673));
                        }
                    }
                    // Dropping captureImage and clearing captureActive ends the capture. The
                    // buffer keeps its current content.
                    if (pendingCommand == "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u0445\u0432\u0430\u0442") {
                        captureImage = null;
                        System.gc();
                        captureActive = false;
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(674), Strings.text(675), Strings.text(676), Strings.text(677), Strings.text(678), Strings.text(679));
                    }
                    if (pendingCommand == "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043c\u0430\u0441\u043a\u0443") {
                        if (PaintUtils.isPaletteValid()) {
                            pendingCommand = "";
                            needsRedraw = false;
                            sceneDirty = false;
                            maskPending = true;
                            PaintCanvas5.pickedColor = 300;
                            PaintCanvas5.colorPicked = false;
                            PaintCanvas5.needsLayout = true;
                            PaintCanvas5.dialogOpen = false;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas5());
                            return;
                        }
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043c\u0430\u0441\u043a\u04432") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 48;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (hasFile) {
                            sceneDirty = false;
                            needsRedraw = false;
                            DrawCanvas2.variant = 0;
                            DrawCanvas2.needsLayout = true;
                            DrawCanvas2.backgroundImage = backBuffer;
                            DrawCanvas2.cursorImage = idleImage;
                            keyReleased(2000000);
                            setScreen(new DrawCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(109), Strings.text(110), Strings.text(111), Strings.text(112), Strings.text(113), Strings.text(114));
                    }
                    if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c2") {
                        // This paste variant saves undo first. The next variant stamps at the same
                        // place without saving undo.
                        PaintUtils.saveUndo();
                        pendingCommand = "";
                        // The stamp position is DrawCanvas2's cursor plus its scroll, which gives
                        // the point in image coordinates.
                        stamp(DrawCanvas2.cursorX + DrawCanvas2.scrollX, DrawCanvas2.cursorY + DrawCanvas2.scrollY);
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c3") {
                        pendingCommand = "";
                        stamp(DrawCanvas2.cursorX + DrawCanvas2.scrollX, DrawCanvas2.cursorY + DrawCanvas2.scrollY);
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c4") {
                        pendingCommand = "";
                        needsRedraw = false;
                        sceneDirty = false;
                        SliderCanvas.sliderValue = 0;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 5;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        ImagePicker.mode = 1;
                        ImagePicker.started = false;
                        ImagePicker.needsLayout = true;
                        Display.getDisplay(TallaVex.instance).setCurrent(new ImagePicker());
                    }
                    if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c5") {
                        pendingCommand = "";
                        needsRedraw = false;
                        sceneDirty = false;
                        ImagePicker.needsLayout = true;
                        ImagePicker.started = false;
                        ImagePicker.mode = 1;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new ImagePicker());
                    }
                    if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c6") {
                        pendingCommand = "";
                        // With the slider at 100 the PaintCanvas4 pass is skipped and the scene is
                        // only redrawn.
                        if (SliderCanvas.sliderValue != 100) {
                            needsRedraw = false;
                            sceneDirty = false;
                            PaintCanvas4.pendingKind = 1;
                            PaintCanvas4.running = true;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        needsRedraw = true;
                        sceneDirty = true;
                    }
                    if (pendingCommand == "\u0427\u0435\u043c \u0440\u0438\u0441\u0443\u0435\u043c...") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new OptionsScreen());
                        return;
                    }
                    if (pendingCommand == "\u0427\u0438\u0441\u0442\u043a\u0430 \u043f\u0430\u043c\u044f\u0442\u0438") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        // Free memory is read before and after the collection, and both figures
                        // are shown in the message.
                        long freeBefore = Runtime.getRuntime().freeMemory();
                        System.gc();
                        long freeAfter = Runtime.getRuntime().freeMemory();
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(121), Strings.text(122),
                                Long.toString(freeBefore) + Strings.text(123), Strings.text(124),
                                Long.toString(freeAfter) + Strings.text(123), Strings.text(125));
                    }
                    if (pendingCommand == "\u0422\u0438\u043f \u0440\u0438\u0441\u0443\u043d\u043a\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0422\u0438\u043f \u043a\u0443\u0440\u0441\u043e\u0440\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        PatternEditor.needsInit = true;
                        keyReleased(2000000);
                        setScreen(new PatternEditor());
                        return;
                    }
                    // Option toggles: ask for confirmation showing the current state.
                    if (pendingCommand == "\u0410\u0432\u0442\u043e\u0447\u0438\u0441\u0442\u043a\u0430") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = autoClear ? Strings.text(126) : Strings.text(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(128), Strings.text(129), state, "", Strings.text(130), Strings.text(131));
                    }
                    if (pendingCommand == "3D-\u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = KeypadRenderer.interface3d ? Strings.text(126) : Strings.text(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(588), Strings.text(589), state, "", Strings.text(590), Strings.text(591));
                    }
                    if (pendingCommand == "\u041e\u0431\u0440\u0430\u0437\u044b \u0444\u0438\u0433\u0443\u0440") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = shapesEnabled ? Strings.text(126) : Strings.text(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(608), Strings.text(609), state, "", Strings.text(610), Strings.text(611));
                    }
                    if (pendingCommand == "\u0423\u043b\u0443\u0447\u0448\u0438\u0442\u044c \u044d\u043b\u043b\u0438\u043f\u0441\u044b") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = ellipseSmooth ? Strings.text(126) : Strings.text(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(681), Strings.text(682), state, "", Strings.text(683), Strings.text(684));
                    }
                    if (pendingCommand == "\u0421\u043e\u0432\u0435\u0442\u044b \u043f\u0440\u0438 \u0441\u0442\u0430\u0440\u0442\u0435") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = startupTips ? Strings.text(126) : Strings.text(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(622), Strings.text(623), state, "", Strings.text(624), Strings.text(625));
                    }
                    if (pendingCommand == "\u0410\u0432\u0442\u043e\u043c\u0430\u0441\u0448\u0442\u0430\u0431") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = autoScale ? Strings.text(126) : Strings.text(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(628), Strings.text(629), state, "", Strings.text(630), Strings.text(631));
                    }
                    if (pendingCommand == "\u0421\u0435\u0442\u043a\u0430") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = gridVisible ? Strings.text(126) : Strings.text(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(632), Strings.text(633), state, "", Strings.text(634), Strings.text(635));
                    }
                    if (pendingCommand == "Native-\u043c\u0435\u043d\u044e") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        try {
                            // Tries the first native menu request, and on any exception the
                            // second. A failure of both is ignored.
                            TallaVex.instance.platformRequest("native:NAT_MAIN_MENU");
                        } catch (Exception e) {
                            try {
                                TallaVex.instance.platformRequest("native:ELSE_STR_MYMENU");
                            } catch (Exception e2) {}
                        }
                    }
                    if (pendingCommand == "\u0418\u043d\u0434\u0438\u043a\u0430\u0442\u043e\u0440\u044b") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = showIndicators ? Strings.text(126) : Strings.text(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(456), Strings.text(129), state, "", Strings.text(130), Strings.text(131));
                    }
                    if (pendingCommand == "\u041d\u0430\u0447\u0430\u043b\u043e \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = coordinateOrigin ? Strings.text(126) : Strings.text(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(538), Strings.text(129), state, "", Strings.text(130), Strings.text(131));
                    }
                    if (pendingCommand == "\u0428\u0440\u0438\u0444\u0442 \u043e\u043a\u043e\u043d") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = MainCanvas2.useCustomFont ? Strings.text(126) : Strings.text(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(457), Strings.text(129), state, "", Strings.text(130), Strings.text(131));
                    }
                    if (pendingCommand == "\u0418\u0437\u0432\u043b\u0435\u0447\u044c FP") {
                        sceneDirty = false;
                        needsRedraw = false;
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(132), Strings.text(133), Strings.text(134), Strings.text(135),
                                    FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder(), Strings.text(137));
                        } else {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_CONFIRM, Strings.text(132), Strings.text(133), Strings.text(134), Strings.text(135),
                                    FileAccess.rootPath + MainCanvas2.getMediaFolder(), Strings.text(137));
                        }
                    }
                    if (pendingCommand == "To English") {
                        pendingCommand = "";
                        // Toggles languageIndex between 0 and 1. Any other starting value would
                        // leave that range.
                        Strings.languageIndex = 1 - Strings.languageIndex;
                        sceneDirty = true;
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u041f\u043b\u0435\u0435\u0440 BMX") {
                        pendingCommand = "";
                        BmxPlayer.needsInit = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new BmxPlayer());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new UpdateCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0448\u0440\u0438\u0444\u0442") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                        } else {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                        }
                        // Uses the same Fonts folder check as the style command. actionId 13
                        // selects opening a font.
                        FileBrowser.actionId = 13;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0448\u0440\u0438\u0444\u0442") {
                        pendingCommand = "";
                        needsRedraw = true;
                        BitmapFont.loaded = false;
                        FontState.glyphCount = 0;
                        BitmapFont.fontData = null;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u043018") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                        } else {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                        }
                        FileBrowser.actionId = 19;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0440\u0430\u0437\u0431\u043e\u0440\u043d\u044b\u0439") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 41;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u043015";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(601), Strings.text(602), Strings.text(603), Strings.text(604), Strings.text(605), Strings.text(606));
                    }
                    if (pendingCommand == "\u0421\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                        } else {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                        }
                        FileBrowser.actionId = 20;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u0430 BMP-\u0431\u0443\u043a\u0432") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                        } else {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                        }
                        FileBrowser.actionId = 23;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0423\u0434\u0430\u043b\u0438\u0442\u044c BMP-\u0431\u0443\u043a\u0432\u044b") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                        } else {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.createDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                        }
                        FileBrowser.actionId = 21;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0431\u043e\u0440\u043d\u044b\u0439") {
                        pendingCommand = "";
                        if (FileBrowser.pendingPath != "") {
                            sceneDirty = false;
                            needsRedraw = false;
                            savedFrameName = FrameDelayEditor.fileName;
                            FrameDelayEditor.fileName = "font.pcf";
                            SaveNameBox.mode = 1;
                            keyReleased(2000000);
                            setScreen(new SaveNameBox());
                            return;
                        }
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0431\u043e\u0440\u043d\u044b\u04392") {
                        pendingCommand = "";
                        PaintCanvas4.fontFileName = FrameDelayEditor.fileName;
                        FrameDelayEditor.fileName = savedFrameName;
                        PaintCanvas4.pendingKind = 43;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u0430 BMP-\u0431\u0443\u043a\u04322") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 46;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0443\u0434\u0430\u043b\u0438\u0442\u044c") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 44;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0448\u0440\u0438\u0444\u0442") {
                        pendingCommand = "";
                        if (!FileBrowser.pendingPath.equals("")) {
                            // A trailing '/' is removed before loading. pendingPath is cleared
                            // after use, so the same choice is not loaded twice.
                            if (FileBrowser.pendingPath.endsWith("/")) {
                                FileBrowser.pendingPath = FileBrowser.pendingPath.substring(0, FileBrowser.pendingPath.length() - 1);
                            }
                            // glyphCount is reset before the load, and again when
                            // BitmapFont.loaded stays false. A failed load therefore always leaves
                            // 0 glyphs.
                            BitmapFont.loaded = false;
                            FontState.glyphCount = 0;
                            BitmapFont.loadFont(FileBrowser.pendingPath);
                            FontState.glyphCount = BitmapFont.glyphCount;
                            FileBrowser.pendingPath = "";
                            if (!BitmapFont.loaded) {
                                FontState.glyphCount = 0;
                                InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(138), Strings.text(139), Strings.text(140), Strings.text(141), Strings.text(142), Strings.text(143));
                            } else {
                                InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(144), Strings.text(145), Strings.text(146), Strings.text(147), Strings.text(148), Strings.text(149));
                            }
                            needsRedraw = true;
                        } else {
                            needsRedraw = true;
                        }
                    }
                    if (pendingCommand == "\u041e\u0442\u043a\u0440\u044b\u0442\u044c BM") {
                        pendingCommand = "";
                        // imageFormat is compared by reference with the literal "BMX", so it must
                        // have been assigned that literal for .bmx to be chosen.
                        if (MainCanvas.imageFormat == "BMX") {
                            setFileExtension(".bmx");
                        } else {
                            setFileExtension(".bmp");
                        }
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new BmpOpenCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c BM") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (MainCanvas.imageFormat == "BMX") {
                            setFileExtension(".bmx");
                        } else {
                            setFileExtension(".bmp");
                        }
                        keyReleased(2000000);
                        setScreen(new BmpSaveCanvas());
                        return;
                    }
                    if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new ExportCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041f\u043b\u0435\u0435\u0440 16x64") {
                        pendingCommand = "";
                        TilePlayer.needsInit = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new TilePlayer());
                        return;
                    }
                    // The graphics of backBuffer are taken once here. The two copy commands below
                    // write each pixel both to cellData and to this image, one pixel per cell.
                    Graphics imageGraphics = backBuffer.getGraphics();
                    if (pendingCommand == "\u041a\u043e\u043f\u0438\u044f") {
                        PaintUtils.saveUndo();
                        pendingCommand = "";
                        // Repeat the top quarter of the image down the other three quarters.
                        for (scanX = 0; scanX < imageWidth; scanX++) {
                            for (scanY = 0; scanY < imageHeight / 4; scanY++) {
                                cellData[scanX][scanY + imageHeight / 4] = cellData[scanX][scanY];
                                cellData[scanX][scanY + imageHeight * 2 / 4] = cellData[scanX][scanY];
                                cellData[scanX][scanY + imageHeight * 3 / 4] = cellData[scanX][scanY];
                                imageGraphics.setColor(paletteColor(cellData[scanX][scanY]));
                                imageGraphics.fillRect(scanX * 1, (scanY + imageHeight / 4) * 1, 1, 1);
                                imageGraphics.fillRect(scanX * 1, (scanY + imageHeight * 2 / 4) * 1, 1, 1);
                                imageGraphics.fillRect(scanX * 1, (scanY + imageHeight * 3 / 4) * 1, 1, 1);
                            }
                        }
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u041b\u0443\u043f\u0430") {
                        pendingCommand = "";
                        needsRedraw = false;
                        sceneDirty = false;
                        MagnifierCanvas.zoomX = zoom;
                        MagnifierCanvas.zoomY = zoom;
                        keyReleased(2000000);
                        setScreen(new MagnifierCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0441\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 17;
                        SliderCanvas.sliderValue = transparencyLevel;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043a\u0440\u0443\u0433\u043b\u0435\u043d\u0438\u0435") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 18;
                        SliderCanvas.sliderValue = roundingLevel;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041a\u043e\u043f\u0438\u044f 16\u044564") {
                        PaintUtils.saveUndo();
                        pendingCommand = "";
                        // Repeat the top-left 16x16 tile into the other three tiles.
                        for (scanX = 0; scanX < 16; scanX++) {
                            for (scanY = 0; scanY < 16; scanY++) {
                                cellData[scanX][scanY + 16] = cellData[scanX][scanY];
                                cellData[scanX + 16][scanY] = cellData[scanX][scanY];
                                cellData[scanX + 16][scanY + 16] = cellData[scanX][scanY];
                                imageGraphics.setColor(paletteColor(cellData[scanX][scanY]));
                                imageGraphics.fillRect(scanX * 1, (scanY + 16) * 1, 1, 1);
                                imageGraphics.fillRect((scanX + 16) * 1, scanY * 1, 1, 1);
                                imageGraphics.fillRect((scanX + 16) * 1, (scanY + 16) * 1, 1, 1);
                            }
                        }
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u041e\u0442\u043a\u0440\u044b\u0442\u044c...") {
                        sceneDirty = false;
                        needsRedraw = false;
                        MainCanvas.screenMode = 5;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c...") {
                        sceneDirty = false;
                        needsRedraw = false;
                        MainCanvas.screenMode = 6;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0418\u043c\u043f\u043e\u0440\u0442 16\u044564") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new Import16Canvas());
                        return;
                    }
                    if (pendingCommand == "\u0418\u043c\u043f\u043e\u0440\u0442 WBMP") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        setFileExtension(".wbmp");
                        keyReleased(2000000);
                        setScreen(new WbmpImport());
                        return;
                    }
                    if (pendingCommand == "\u0418\u043c\u043f\u043e\u0440\u0442 GIF") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        setFileExtension(".gif");
                        keyReleased(2000000);
                        setScreen(new GifImport());
                        return;
                    }
                    if (pendingCommand == "\u0418\u043c\u043f\u043e\u0440\u0442 \u0445\u0437") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new RawImport());
                        return;
                    }
                    if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 WBMP") {
                        pendingCommand = "";
                        // WBMP export is allowed only in mono mode. Otherwise an info message is
                        // shown.
                        if (monoMode > 0) {
                            sceneDirty = false;
                            needsRedraw = false;
                            setFileExtension(".wbmp");
                            keyReleased(2000000);
                            setScreen(new WbmpExport());
                            return;
                        }
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(156), Strings.text(157), Strings.text(158), Strings.text(162), Strings.text(163), Strings.text(164));
                    }
                    if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 BMP24") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        setFileExtension(".bmp");
                        keyReleased(2000000);
                        setScreen(new Bmp24Export());
                        return;
                    }
                    if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 GIF") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        setFileExtension(".gif");
                        keyReleased(2000000);
                        setScreen(new GifExport());
                        return;
                    }
                    if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 PNG") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        setFileExtension(".png");
                        keyReleased(2000000);
                        setScreen(new PngExport());
                        return;
                    }
                    if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 ICO") {
                        // Icons must be 16x16.
                        if (!(imageWidth != 16 | imageHeight != 16)) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            setFileExtension(".ico");
                            keyReleased(2000000);
                            setScreen(new IcoExport());
                            return;
                        }
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(165), Strings.text(157), Strings.text(158), Strings.text(162), Strings.text(166), Strings.text(167));
                    }
                    if (pendingCommand == "EditCol") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        ColorPickerCanvas2.linked = false;
                        setScreen(new ColorPickerCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u0412\u0438\u0434\u0435\u043e-GIF4") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FrameDelayEditor.frameList = "";
                        FrameDelayEditor.startMode = 1;
                        keyReleased(2000000);
                        setScreen(new FrameDelayEditor());
                        return;
                    }
                    if (pendingCommand == "\u0412\u0438\u0434\u0435\u043e-GIF3") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SaveNameBox.mode = 0;
                        keyReleased(2000000);
                        setScreen(new SaveNameBox());
                        return;
                    }
                    if (pendingCommand == "\u0412\u0438\u0434\u0435\u043e-GIF2") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FileBrowser.actionId = 10;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0421\u0431\u043e\u0440 \u0430\u043d\u0438\u043c.GIF") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "\u0412\u0438\u0434\u0435\u043e-GIF2";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(168), Strings.text(169), Strings.text(170), Strings.text(171), Strings.text(172), Strings.text(173));
                    }
                    if (pendingCommand == "BMPs->GIFs2") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        BatchConverter.folderPath = "";
                        BatchConverter.fileCount = 0;
                        keyReleased(2000000);
                        setScreen(new BatchConverter());
                        return;
                    }
                    if (pendingCommand == "BMPs->GIFs") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "BMPs->GIFs2";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(168), Strings.text(169), Strings.text(170), Strings.text(171), Strings.text(174), Strings.text(175));
                    }
                    if (pendingCommand == "??? -> BMP4") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        PaintCanvas.autoSave = true;
                        PaintCanvas.saveMode = 13;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas());
                        return;
                    }
                    if (pendingCommand == "??? -> BMP3") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!FileBrowser.pendingPath.equals("")) {
                            readImageSize(FileBrowser.pendingPath);
                            // The resize dialog opens only when readImageSize found a positive
                            // width and height. Otherwise the error is shown.
                            if (probeWidth > 0 & probeHeight > 0) {
                                ResizeCanvas.ready = true;
                                ResizeCanvas.mode = 4;
                                keyReleased(2000000);
                                setScreen(new ResizeCanvas());
                                return;
                            }
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(394), Strings.text(395), Strings.text(396), Strings.text(397), Strings.text(398), Strings.text(399));
                        }
                    }
                    if (pendingCommand == "??? -> BMP2") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FileBrowser.actionId = 16;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "???->BMP24") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "??? -> BMP2";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(168), Strings.text(169), Strings.text(176), Strings.text(142), "", "");
                    }
                    if (pendingCommand == "3GP -> BMP4") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        VideoFrameCanvas.needsInit = true;
                        keyReleased(2000000);
                        setScreen(new VideoFrameCanvas());
                        return;
                    }
                    if (pendingCommand == "3GP -> BMP3") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!FileBrowser.pendingPath.equals("")) {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(507), Strings.text(508), Strings.text(509), Strings.text(510), Strings.text(511), Strings.text(512));
                            pendingCommand = "3GP -> BMP4";
                        }
                    }
                    if (pendingCommand == "3GP -> BMP2") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FileBrowser.actionId = 17;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043d\u044f\u0442\u044c 3GP/MP4 \u043a\u0430\u0434\u0440") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "3GP -> BMP2";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(168), Strings.text(169), Strings.text(176), Strings.text(142), "", "");
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 GIF3") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        GifSplitCanvas.mode = 1;
                        keyReleased(2000000);
                        setScreen(new GifSplitCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 GIF2") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FileBrowser.actionId = 12;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 \u0430\u043d\u0438\u043c.GIF") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "\u0420\u0430\u0437\u0431\u043e\u0440 GIF2";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(168), Strings.text(169), Strings.text(176), Strings.text(177), "", "");
                    }
                    if (pendingCommand == "\u041e\u0431\u044a\u0435\u043c \u043f\u0430\u043c\u044f\u0442\u0438") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        System.gc();
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(637), Strings.text(638),
                                String.valueOf(Runtime.getRuntime().freeMemory()) + Strings.text(640), Strings.text(639),
                                String.valueOf(Runtime.getRuntime().totalMemory()) + Strings.text(640), "");
                    }
                    if (pendingCommand == "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SupportCanvas.page = 0;
                        keyReleased(2000000);
                        setScreen(new SupportCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0413\u0430\u043b\u0435\u0440\u0435\u044f PC") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        GalleryCanvas.page = 0;
                        keyReleased(2000000);
                        setScreen(new GalleryCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041f\u043e\u043c\u043e\u0449\u044c:\u0418\u043d\u0434\u0435\u043a\u0441") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        HelpCanvas.page = 1;
                        HelpCanvas.topic = -1;
                        HelpCanvas.needsInit = true;
                        keyReleased(2000000);
                        setScreen(new HelpCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041f\u043e\u043c\u043e\u0449\u044c:\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        HelpCanvas.page = 1;
                        HelpCanvas.needsInit = true;
                        keyReleased(2000000);
                        setScreen(new HelpCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u0438\u0442\u044c") {
                        pendingCommand = "";
                        needsRedraw = true;
                        splitView = !splitView;
                        boolean split = splitView;
                        // On canvases at most 101 pixels wide, enabling split view forces zoom 1.
                        // mapCols and mapRows are scaled up so the same area stays covered.
                        // Example: zoom 3 with 40 columns becomes zoom 1 with 120 columns. The
                        // cursor and the previous cursor are then clamped into the new visible
                        // range. The scene flags are cleared at the end, so this case does not
                        // redraw in this paint.
                        if (canvasWidth <= 101 & split) {
                            if (zoom > 1) {
                                mapCols *= zoom;
                                mapRows *= zoom;
                                zoom = 1;
                            }
                            if (imageWidth < mapCols + 1) {
                                visibleCols = imageWidth;
                            } else {
                                visibleCols = mapCols;
                            }
                            if (imageHeight < mapRows + 1) {
                                visibleRows = imageHeight;
                            } else {
                                visibleRows = mapRows;
                            }
                            if (cursorCol >= visibleCols) {
                                cursorCol = visibleCols - 1;
                            }
                            if (prevCursorCol >= visibleCols) {
                                prevCursorCol = visibleCols - 1;
                            }
                            if (cursorRow >= visibleRows) {
                                cursorRow = visibleRows - 1;
                            }
                            if (prevCursorRow >= visibleRows) {
                                prevCursorRow = visibleRows - 1;
                            }
                            sceneDirty = false;
                            needsRedraw = false;
                        }
                    }
                    if (pendingCommand == "\u0412 \u043a\u043e\u043c\u043f\u0430\u0440\u0430\u0442\u043e\u0440") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        // The snapshot is taken at the current image size. The comparator view
                        // centres it by that size.
                        comparatorImage = Image.createImage(imageWidth, imageHeight);
                        comparatorImage.getGraphics().drawImage(backBuffer, 0, 0, 20);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(178), Strings.text(179), Strings.text(180), Strings.text(181), Strings.text(182), Strings.text(183));
                    }
                    if (pendingCommand == "\u0426\u0432\u0435\u0442\u043e\u0437\u0430\u043c\u0435\u043d\u0430") {
                        pendingCommand = "";
                        // Replacing a colour needs different drawing and background colours. When
                        // they are equal an info message is shown.
                        if (drawColor != backgroundColor) {
                            PaintUtils.saveUndo();
                            PaintCanvas4.pendingKind = 12;
                            PaintCanvas4.running = true;
                            sceneDirty = false;
                            needsRedraw = false;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_INFO, Strings.text(184), Strings.text(185), Strings.text(186), Strings.text(187), Strings.text(188), Strings.text(189));
                    }
                    if (pendingCommand == "\u041e\u0431\u043c\u0435\u043d \u043a\u0430\u043d\u0430\u043b\u043e\u0432") {
                        pendingCommand = "";
                        if (PaintUtils.isPaletteValid()) {
                            sceneDirty = false;
                            needsRedraw = false;
                            ChannelSwapCanvas.needsInit = true;
                            keyReleased(2000000);
                            setScreen(new ChannelSwapCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ERROR, Strings.text(82), Strings.text(83), Strings.text(84), Strings.text(85), Strings.text(86), Strings.text(87));
                    }
                    if (pendingCommand == "\u041e\u0431\u043c\u0435\u043d \u043a\u0430\u043d\u0430\u043b\u043e\u04322") {
                        pendingCommand = "";
                        PaintUtils.saveUndo();
                        PaintCanvas4.pendingKind = 36;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                }
                // Scroll the view when the cursor leaves it; wrap around at the image edges.
                cursorWrapped = false;
                // Moving the cursor past an edge of the view scrolls the view by the overshoot.
                // Moving past an edge of the image wraps to the opposite edge instead. Example,
                // with visibleCols 20, imageWidth 50 and offsetX 0: cursorCol -1 wraps to
                // cursorCol 19 with offsetX 50 - 19 - 1 = 30, which is image column 49. With
                // offsetX 10 instead, cursorCol -1 scrolls to offsetX 9 and cursorCol 0.
                if (cursorCol < 0) {
                    if (offsetX + cursorCol < 0) {
                        cursorCol = visibleCols - 1;
                        offsetX = imageWidth - cursorCol - 1;
                        // cursorWrapped makes the scene block below paint the board a second time,
                        // because the whole view has jumped.
                        cursorWrapped = true;
                    } else {
                        offsetX += cursorCol;
                        cursorCol = 0;
                        prevCursorCol = 0;
                    }
                    needsRedraw = true;
                }
                // Example, with visibleCols 20 and imageWidth 50: at offsetX 10, cursorCol 20
                // scrolls to offsetX 10 + 20 - 19 = 11 and cursorCol 19. At offsetX 30 the same
                // move passes image column 49 (20 > 50 - 1 - 30), so it wraps to offsetX 0 and
                // cursorCol 0.
                if (cursorCol > visibleCols - 1) {
                    if (cursorCol > imageWidth - 1 - offsetX) {
                        cursorCol = 0;
                        offsetX = 0;
                        cursorWrapped = true;
                    } else {
                        offsetX = offsetX + cursorCol - (visibleCols - 1);
                        cursorCol = visibleCols - 1;
                        prevCursorCol = visibleCols - 1;
                    }
                    needsRedraw = true;
                }
                if (cursorRow < 0) {
                    if (offsetY + cursorRow < 0) {
                        cursorRow = visibleRows - 1;
                        offsetY = imageHeight - cursorRow - 1;
                        cursorWrapped = true;
                    } else {
                        offsetY += cursorRow;
                        cursorRow = 0;
                        prevCursorRow = 0;
                    }
                    needsRedraw = true;
                }
                if (cursorRow > visibleRows - 1) {
                    if (cursorRow > imageHeight - 1 - offsetY) {
                        cursorRow = 0;
                        offsetY = 0;
                        cursorWrapped = true;
                    } else {
                        offsetY = offsetY + cursorRow - (visibleRows - 1);
                        cursorRow = visibleRows - 1;
                        prevCursorRow = visibleRows - 1;
                    }
                    needsRedraw = true;
                }
                cursorDrawn = false;
                // repaintPending is consumed before resized sets it again. A resize therefore
                // leads to this full pass and one more full pass on the following paint.
                if (needsRedraw | resized) {
                    if (repaintPending) {
                        repaintPending = false;
                        sceneDirty = true;
                        fullRepaint = true;
                    }
                    if (resized) {
                        resized = false;
                        repaintPending = true;
                    }
                    if (showTitleBar) {
                        KeypadRenderer.drawTitleBar(g, "TallaVex " + UpdateCanvas.version + " x" + Integer.toString(zoom), dialogIcon);
                    } else {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                    }
                    needsRedraw = false;
                    // Pending selection updates and image reloads are applied before paintBoard,
                    // so the board shows their result.
                    if (pendingUpdate) {
                        pendingUpdate = false;
                        PaintCanvas4.updateSelection();
                    }
                    if (pendingReload) {
                        pendingReload = false;
                        PaintCanvas4.reloadImage();
                    }
                    paintBoard(g);
                    cursorDrawn = true;
                    if (!toolIconDirty) {
                        if (!wideScreen) {
                            // Tool icon with the selection frame and the line style bar.
                            int size = buttonImages[0].getWidth() / 5;
                            g.clipRect(canvasWidth - 7 - size, canvasHeight - size - 1, size, size);
                            g.setColor(196, 196, 196);
                            g.fillRect(canvasWidth - 7 - size, canvasHeight - size - 1, size, size);
                            g.drawImage(buttonImages[0], canvasWidth - 7 - size - toolMode % 5 * size, canvasHeight - size - 1 - toolMode / 5 * size, 20);
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            // The selection frame appears only when the selection is not the whole
                            // image. It is green when the cursor cell lies inside the selection
                            // and red otherwise. A darker solid rectangle is drawn first and a
                            // brighter dotted one over it, giving a two-tone dashed edge.
                            if (originX != 0 | originY != 0 | gridStep != imageWidth | mapHeight != imageHeight) {
                                if (cursorCol + offsetX >= originX & cursorRow + offsetY >= originY & cursorCol + offsetX < originX + gridStep & cursorRow + offsetY < originY + mapHeight) {
                                    g.setColor(0, 196, 0);
                                } else {
                                    g.setColor(196, 0, 0);
                                }
                                g.setStrokeStyle(0);
                                g.drawRect(canvasWidth - 7 - size, canvasHeight - size - 1, size - 1, size - 1);
                                if (cursorCol + offsetX >= originX & cursorRow + offsetY >= originY & cursorCol + offsetX < originX + gridStep & cursorRow + offsetY < originY + mapHeight) {
                                    g.setColor(0, 255, 0);
                                } else {
                                    g.setColor(255, 0, 0);
                                }
                                g.setStrokeStyle(1);
                                g.drawRect(canvasWidth - 7 - size, canvasHeight - size - 1, size - 1, size - 1);
                                g.setStrokeStyle(0);
                            }
                            if (toolMode == 1 & !hideOverlay) {
                                drawArrowMarker(g);
                            }
                            // The narrow bar beside the tool icon draws a vertical line in the
                            // current strokeStyle as a sample of the line type.
                            g.setColor(160, 160, 255);
                            g.fillRect(canvasWidth - 6, canvasHeight - size - 3, 3, size + 1);
                            g.setColor(0, 0, 0);
                            g.setStrokeStyle(strokeStyle);
                            g.drawLine(canvasWidth - 5, canvasHeight - size - 2, canvasWidth - 5, canvasHeight - 4);
                            g.setStrokeStyle(0);
                        }
                        drawCursor(g);
                    }
                }
                // After the scene is drawn, the board and scene are drawn once more in two cases.
                // One is when shapes are enabled, animCounter is positive and the board was not
                // drawn earlier in this pass. The other is when the cursor wrapped and the whole
                // view jumped.
                if (sceneDirty) {
                    paintScene(g);
                    boolean shapeHint = shapesEnabled & animCounter > 0;
                    if (!cursorDrawn & shapeHint) {
                        paintBoard(g);
                        paintScene(g);
                    } else if (cursorWrapped) {
                        paintBoard(g);
                        paintScene(g);
                    }
                    if (showTitleBar) {
                        // Scroll bars are drawn only with the title bar shown, and only along an
                        // axis where the image is larger than the map.
                        if (imageWidth > mapCols) {
                            KeypadRenderer.drawHorizontalScroll(g, gridOriginX - 1, visibleRows * zoom + baseY + 1, visibleCols * zoom + gridOriginX,
                                    visibleRows * zoom + baseY + 2, imageWidth, cursorCol + offsetX, visibleCols, imageWidth);
                        }
                        if (imageHeight > mapRows) {
                            KeypadRenderer.drawVerticalScroll(g, visibleCols * zoom + gridOriginX + 2, baseY - 1, visibleCols * zoom + gridOriginX + 3,
                                    visibleRows * zoom + baseY, imageHeight, cursorRow + offsetY, visibleRows, imageHeight);
                        }
                    }
                    if (!wideScreen) {
                        int size = buttonImages[0].getWidth() / 5;
                        if (originX != 0 | originY != 0 | gridStep != imageWidth | mapHeight != imageHeight) {
                            if (cursorCol + offsetX >= originX & cursorRow + offsetY >= originY & cursorCol + offsetX < originX + gridStep & cursorRow + offsetY < originY + mapHeight) {
                                g.setColor(0, 196, 0);
                            } else {
                                g.setColor(196, 0, 0);
                            }
                            g.setStrokeStyle(0);
                            g.drawRect(canvasWidth - 7 - size, canvasHeight - size - 1, size - 1, size - 1);
                            if (cursorCol + offsetX >= originX & cursorRow + offsetY >= originY & cursorCol + offsetX < originX + gridStep & cursorRow + offsetY < originY + mapHeight) {
                                g.setColor(0, 255, 0);
                            } else {
                                g.setColor(255, 0, 0);
                            }
                            g.setStrokeStyle(1);
                            g.drawRect(canvasWidth - 7 - size, canvasHeight - size - 1, size - 1, size - 1);
                            g.setStrokeStyle(0);
                        }
                        if (toolMode == 1 & !hideOverlay) {
                            drawArrowMarker(g);
                        }
                    }
                }
                // toolIconDirty redraws just the icon area and the cursor without a full board
                // pass. The flag is cleared first so this happens once.
                if (toolIconDirty) {
                    toolIconDirty = false;
                    if (!wideScreen) {
                        int size = buttonImages[0].getWidth() / 5;
                        g.clipRect(canvasWidth - 7 - size, canvasHeight - size - 1, size, size);
                        g.setColor(196, 196, 196);
                        g.fillRect(canvasWidth - 7 - size, canvasHeight - size - 1, size, size);
                        g.drawImage(buttonImages[0], canvasWidth - 7 - size - toolMode % 5 * size, canvasHeight - size - 1 - toolMode / 5 * size, 20);
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        if (originX != 0 | originY != 0 | gridStep != imageWidth | mapHeight != imageHeight) {
                            if (cursorCol + offsetX >= originX & cursorRow + offsetY >= originY & cursorCol + offsetX < originX + gridStep & cursorRow + offsetY < originY + mapHeight) {
                                g.setColor(0, 196, 0);
                            } else {
                                g.setColor(196, 0, 0);
                            }
                            g.setStrokeStyle(0);
                            g.drawRect(canvasWidth - 7 - size, canvasHeight - size - 1, size - 1, size - 1);
                            if (cursorCol + offsetX >= originX & cursorRow + offsetY >= originY & cursorCol + offsetX < originX + gridStep & cursorRow + offsetY < originY + mapHeight) {
                                g.setColor(0, 255, 0);
                            } else {
                                g.setColor(255, 0, 0);
                            }
                            g.setStrokeStyle(1);
                            g.drawRect(canvasWidth - 7 - size, canvasHeight - size - 1, size - 1, size - 1);
                            g.setStrokeStyle(0);
                        }
                        if (toolMode == 1 & !hideOverlay) {
                            drawArrowMarker(g);
                        }
                        g.setColor(160, 160, 255);
                        g.fillRect(canvasWidth - 6, canvasHeight - size - 3, 3, size + 1);
                        g.setColor(0, 0, 0);
                        g.setStrokeStyle(strokeStyle);
                        g.drawLine(canvasWidth - 5, canvasHeight - size - 3, canvasWidth - 5, canvasHeight - 4);
                        g.setStrokeStyle(0);
                    }
                    drawCursor(g);
                } else {
                    // The previous cursor cell is updated here only when the icon was not redrawn.
                    prevCursorCol = cursorCol;
                    prevCursorRow = cursorRow;
                }
            }
            if (dialogOpen) {
                InfoCanvas.drawScreen(g);
            } else if (centerMode) {
                // Concentric squares marking the centre point.
                g.setColor(255, 0, 0);
                // drawRect covers width + 1 pixels, so offsets -2, -4 and -6 with sizes 4, 8 and
                // 12 give squares centred on the cursor position. Example: -2 with size 4 spans
                // from 2 pixels before the point to 2 pixels after it. dragOffsetX and dragOffsetY
                // shift all squares together.
                g.drawRect(gridOriginX + cursorCol * zoom + dragOffsetX - 2, baseY + cursorRow * zoom + dragOffsetY - 2, 4, 4);
                g.setColor(0, 255, 0);
                g.drawRect(gridOriginX + cursorCol * zoom + dragOffsetX - 4, baseY + cursorRow * zoom + dragOffsetY - 4, 8, 8);
                g.setColor(0, 0, 255);
                g.drawRect(gridOriginX + cursorCol * zoom + dragOffsetX - 6, baseY + cursorRow * zoom + dragOffsetY - 6, 12, 12);
                g.setColor(0, 0, 0);
                g.drawRect(gridOriginX + cursorCol * zoom + dragOffsetX - 1, baseY + cursorRow * zoom + dragOffsetY - 1, 2, 2);
                g.drawRect(gridOriginX + cursorCol * zoom + dragOffsetX - 3, baseY + cursorRow * zoom + dragOffsetY - 3, 6, 6);
                g.drawRect(gridOriginX + cursorCol * zoom + dragOffsetX - 5, baseY + cursorRow * zoom + dragOffsetY - 5, 10, 10);
            }
            // Arms KeyHoldTask, whose run does nothing until kickActive is set.
            kickActive = true;
        }
    }
}

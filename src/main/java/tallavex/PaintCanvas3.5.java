package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Key handling for the drawing screen. With editMode and busy both false, keys move the cursor and
 * run the current tool, and an open dialog takes every key first. Otherwise keys pan the preview.
 * All state is static, so it is shared by every instance, including those created on each screen
 * switch.
 */
public class PaintCanvas3 extends Canvas implements CommandListener {
    static int screenState;
    static int canvasWidth;
    static Graphics backGraphics;
    static int canvasHeight;
    static Image bufferImage;
    static int mapCols;
    static int visibleCols;
    static boolean needsRedraw;
    static String pendingCommand;
    static boolean needsFlush;
    static int animCounter;
    static int altCols;
    static int holdTicks;
    static int altHeight;
    static int toolMode;
    static boolean dialogOpen;
    static int colorIndex;
    static int[] paletteColors;
    static int cursorBY;
    static int cursorAY;
    static int offsetY;
    static int offsetX;
    static int paletteMode;
    static int cellHeight2;
    static byte[][] backupGrid;
    static int cursorY2;
    static int cursorX2;
    static int visibleRows;
    static boolean colorPickMode2;
    static int windowFontHeight;
    static int panY2;
    static int panX2;
    static int cursorBX;
    static int colOffset;
    static boolean forceRedraw;
    static boolean dualBuffer;
    static int strokeStyle;
    static boolean fontLoaded;
    static int brushColor;
    static int forMarker;
    static boolean pendingRender;
    static byte[][] cellData;
    static int selectedItem;
    static int altBrushColor;
    static int frameIndex;
    static int[] rowBuffer;
    static int tickCount;
    static boolean hasFile;
    static boolean gridVisible = false;
    static int pixelScale = 1;
    static int drawMode = 0;
    static int cornerRadius = 0;
    static boolean pendingPress = false;
    static boolean textMode = false;
    static boolean zoomed = false;
    static long holdStartTime = 0L;
    static boolean autoScale = true;
    static boolean autoSave = true;
    static boolean shapesEnabled = true;
    static boolean ellipseSmooth = false;
    static boolean antialias = true;
    static int brushSize2 = 1;
    /**
     * The negative values are platform key codes for soft and navigation keys. Digit keys use
     * their character codes, so '0' is 48.
     */
    static int keyCancel = -26;
    static int defaultOffsetX = -59;
    static int keyDownAlt = -60;
    static int keyDownCode = -61;
    static int keyFireCode = -62;
    static int keyFire = -12;
    static int keySoftRight = -11;
    static int keyLeftSoft = -1;
    static int keyBack = -4;
    static int keyAltMode = -23;
    static int keySiemensSelect = -20;
    static int keySiemensAlt = -13;
    static int keyAltFire = -14;
    static int keyDisplayToggle = 1599;
    static int panX = 0;
    static int panY = 0;
    static int contentWidth = 0;
    static int contentHeight = 0;
    static boolean autoClear = true;
    static boolean showIndicators = true;
    static Image blankImage = Image.createImage(1, 1);
    static boolean modified = false;
    static boolean saved = false;
    static boolean altPreview = false;
    static boolean wideLayout = false;
    static boolean loading = false;
    static boolean menuOpen = false;
    static int coordOffset = 0;
    static int zoom = 1;
    static boolean hideOverlay = false;
    static boolean keyHeld2 = false;
    static int frameCount = 0;
    static String flushState = "";
    static boolean busy = false;
    static boolean editMode = false;
    static boolean menuOpen2 = false;
    static boolean dirty = false;
    static boolean fillRequested = false;
    static boolean busy2 = false;
    static int baseY = 18;
    static int imageHeight = 1;
    static int imageWidth = 1;
    static boolean clipMode = false;
    static boolean retryPending = false;
    static int repeatKey = 0;
    static boolean keyRepeatArmed = false;
    RepaintTask repaintTask;
    KeyRepeatTask keyTask;
    Timer redrawTimer;
    boolean fullScreen2 = true;

    /**
     * Timer task behind held-key repeat. keyRepeated schedules it every 100 ms and keyReleased
     * stops it, so keyPressed also runs on the timer thread.
     */
    static class KeyRepeatTask extends TimerTask {
        private final PaintCanvas3 outer;

        KeyRepeatTask(PaintCanvas3 owner) {
            outer = owner;
        }

        @Override
        public void run() {
            // Always false, so the hold window ends only when holdTicks reaches
            // MainCanvas2.toolbarRows.
            boolean noLimit = false;
            if (PaintCanvas3.keyHeld) {
                PaintCanvas3.keyHeld = false;
                PaintCanvas3.holdTicks++;
                boolean keypadVisible = KeypadRenderer.visible;
                // While the keypad is shown and fewer than toolbarRows ticks have passed, the flag
                // is set again instead of firing, so the first repeats are held back. Example:
                // with toolbarRows 4, ticks 1 to 3 only re-arm and tick 4 fires the first repeated
                // key. With the keypad hidden, any tick that finds the flag set fires at once.
                if (PaintCanvas3.holdTicks > 0 & keypadVisible & (PaintCanvas3.holdTicks < MainCanvas2.toolbarRows ? true : noLimit)) {
                    PaintCanvas3.keyHeld = true;
                } else {
                    outer.keyPressed(PaintCanvas3.repeatKey);
                }
            }
        }
    }

    @Override
    public void keyPressed(int key) {
        boolean compact = MainCanvas2.compactLayout;
        // In the compact layout, one key press is swallowed while the flush state is pending. The
        // flag is cleared, so only that one press is lost.
        if (flushState == "flush" & compact) {
            flushState = "";
        } else if (!loading) {
            if (((!editMode ? 1 : 0) & (!busy ? 1 : 0)) != 0) {
                if (dialogOpen) {
                    // Fire or the left soft key confirms only while the selected index is
                    // MODE_ONE. Otherwise those keys leave the dialog open.
                    int leftSoft = key == keyLeftSoft ? 1 : 0;
                    int confirm = (key == keyFire ? 1 : 0) | leftSoft;
                    if (((InfoCanvas.selectedIndex == InfoCanvas.MODE_ONE ? 1 : 0) & confirm) != 0) {
                        InfoCanvas.reserveY = InfoCanvas.MODE_RESULT;
                        dialogOpen = false;
                    }
                    // Back or cancel always closes the dialog and sets reserveY to MODE_IDLE.
                    if (((key == keyBack ? 1 : 0) | (key == keyCancel ? 1 : 0)) != 0) {
                        InfoCanvas.reserveY = InfoCanvas.MODE_IDLE;
                        dialogOpen = false;
                    }
                    int leftSoft2 = key == keyLeftSoft ? 1 : 0;
                    int confirm2 = ((key == keyFire ? 1 : 0) | leftSoft2) & (InfoCanvas.selectedIndex == InfoCanvas.MODE_ONE ? 1 : 0);
                    // The pending command is handled only for keys that closed the dialog, and
                    // each toggle below applies only if reserveY is then MODE_IDLE. Any other key
                    // leaves both the dialog and the command as they are.
                    if (((key == keyBack ? 1 : 0) | (key == keyCancel ? 1 : 0) | confirm2) != 0) {
                        // pendingCommand is compared with ==, which compares references, so it
                        // matches only when it holds the same interned literal. Every value
                        // assigned to it must be a string literal, never a built or read string.
                        if (pendingCommand == "Выход из проги") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                PaintUtils.saveState(true);
                            }
                        }
                        if (pendingCommand == "Автоочистка") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                autoClear = autoClear ? false : true;
                            }
                        }
                        if (pendingCommand == "3D-интерфейс") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE)
                                KeypadRenderer.gradientEnabled = KeypadRenderer.gradientEnabled ? false : true;

                        }
                        if (pendingCommand == "Образы фигур") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                shapesEnabled = shapesEnabled ? false : true;
                            }
                        }
                        if (pendingCommand == "Улучшить эллипсы") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                ellipseSmooth = ellipseSmooth ? false : true;
                            }
                        }
                        if (pendingCommand == "Советы при старте") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                autoSave = autoSave ? false : true;
                            }
                        }
                        if (pendingCommand == "Автомасштаб") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                autoScale = autoScale ? false : true;
                            }
                        }
                        if (pendingCommand == "Сетка") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                gridVisible = gridVisible ? false : true;
                            }
                        }
                        if (pendingCommand == "Индикаторы") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                showIndicators = showIndicators ? false : true;
                            }
                        }
                        if (pendingCommand == "Начало координат") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                // coordOffset always mirrors menuOpen: 1 when it is set, 0 when it
                                // is clear.
                                menuOpen = menuOpen ? false : true;
                                if (menuOpen) {
                                    coordOffset = 1;
                                } else {
                                    coordOffset = 0;
                                }
                            }
                        }
                        if (pendingCommand == "Шрифт окон") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                MainCanvas2.useCustomFont = MainCanvas2.useCustomFont ? false : true;
                                if (MainCanvas2.useCustomFont) {
                                    // Switching fonts changes the heights the grid is derived
                                    // from, so the counts are recomputed in the same step.
                                    BitmapFont2.loadFont(MainCanvas2.fontPath);
                                    windowFontHeight = BitmapFont2.getLineHeight();
                                    cellHeight2 = windowFontHeight;
                                    windowFontHeight = windowFontHeight;
                                } else {
                                    // Font.getFont(0, 1, 8) is the system face, bold, small size,
                                    // and both heights take its height.
                                    cellHeight2 = Font.getFont(0, 1, 8).getHeight();
                                    windowFontHeight = Font.getFont(0, 1, 8).getHeight();
                                    BitmapFont2.loaded = false;
                                    BitmapFont2.fontData = null;
                                }
                                // Example: a 12 px small font gives baseY 17.
                                baseY = KeypadRenderer.getSmallFontHeight() + 5;
                                if (!wideLayout) {
                                    // The narrow layout reserves 8 px of width and, in height, two
                                    // small-font lines plus 12 px. Example: a 176×208 screen with
                                    // a 12 px font at zoom 2 gives (176 − 8) / 2 = 84 columns and
                                    // (208 − 24 − 12) / 2 = 86 rows. Integer division drops
                                    // partial cells.
                                    mapCols = (canvasWidth - 8) / zoom;
                                    visibleCols = (canvasWidth - 8) / zoom;
                                    forMarker = (canvasHeight - KeypadRenderer.getSmallFontHeight() * 2 - 12) / zoom;
                                    visibleRows = (canvasHeight - KeypadRenderer.getSmallFontHeight() * 2 - 12) / zoom;
                                } else if (antialias) {
                                    mapCols = (canvasWidth - 8) / zoom;
                                    visibleCols = mapCols;
                                    forMarker = (canvasHeight - 8 - KeypadRenderer.getSmallFontHeight()) / zoom;
                                    visibleRows = forMarker;
                                } else {
                                    mapCols = canvasWidth / zoom;
                                    visibleCols = mapCols;
                                    forMarker = canvasHeight / zoom;
                                    visibleRows = forMarker;
                                }
                                // The viewport is recentred only after both counts are final.
                                PaintUtils.centerViewport();
                                needsRedraw = true;
                                colorPickMode2 = true;
                            }
                        }
                        if (pendingCommand == "Извлечь FP") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                // A root path without '/' gets one inserted before the media
                                // folder. The two branches differ only in that separator.
                                if (FileAccess.rootPath.indexOf("/") == -1) {
                                    // the folders are made only when the Fonts folder is not found
                                    boolean skipCreate;

                                    try {
                                        new FileAccess();
                                        // A size of 0 or more counts as found. A failed query also
                                        // sets skipCreate, so the calls below run only when the
                                        // query returned a negative size.
                                        skipCreate = FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0;
                                    } catch (Exception e1) {
                                        skipCreate = true;
                                    }

                                    if (!skipCreate) {
                                        try {
                                            new FileAccess();
                                            FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                        } catch (Exception e1) {
                                        }

                                        try {
                                            new FileAccess();
                                            FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                        } catch (Exception e1) {
                                        }
                                    }

                                    FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                                } else {
                                    boolean skipCreate;

                                    try {
                                        new FileAccess();
                                        skipCreate = FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0;
                                    } catch (Exception e1) {
                                        skipCreate = true;
                                    }

                                    if (!skipCreate) {
                                        try {
                                            new FileAccess();
                                            FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                        } catch (Exception e1) {
                                        }

                                        try {
                                            new FileAccess();
                                            FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                        } catch (Exception e1) {
                                        }
                                    }

                                    FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                                }

                                // All six fonts share one try, so the first failure skips the
                                // rest.
                                try {
                                    this.loadFont("basis10");
                                    this.loadFont("dendy");
                                    this.loadFont("robofont1");
                                    this.loadFont("robofont2");
                                    this.loadFont("robofont3");
                                    this.loadFont("robofont4");
                                } catch (Exception e1) {
                                }
                            }
                        }
                        // Rewriting the command to a follow-up literal passes the next stage on.
                        // It must stay the exact literal that the matching code compares against.
                        if (pendingCommand == "Фото(MIDP2)15") {
                            pendingCommand = "Фото(MIDP2)18";
                        }
                        // This stage advances whenever MODE_ONE is selected as the dialog closes.
                        // fontLoaded records whether reserveY is MODE_IDLE at that point.
                        if (((pendingCommand == "Фото(MIDP2)3" ? 1 : 0) & (InfoCanvas.selectedIndex == InfoCanvas.MODE_ONE ? 1 : 0)) != 0) {
                            pendingCommand = "Фото(MIDP2)4";
                            fontLoaded = InfoCanvas.reserveY == InfoCanvas.MODE_IDLE;
                        }
                        if (pendingCommand == "Разбор шрифта15") {
                            pendingCommand = "Разбор шрифта18";
                        }
                        if (pendingCommand == "Выбрали стиль15") {
                            pendingCommand = "Выбрали стиль18";
                        }
                        // The dialog closes and a redraw is forced for every command, matched or
                        // not.
                        dialogOpen = false;
                        needsRedraw = true;
                        this.repaint();
                        this.serviceRepaints();
                    }
                } else {
                    // frameCount counts presses made while keyHeld2 is set. It restarts from 0 on
                    // the first press after a release, since keyReleased clears keyHeld2.
                    if (keyHeld2) {
                        ++frameCount;
                    } else {
                        frameCount = 0;
                    }

                    // The first press after pendingPress is set also forces a full redraw; the key
                    // itself is still handled.
                    if (pendingPress) {
                        pendingPress = false;
                        needsRedraw = true;
                    }

                    // holding a key speeds the cursor up, up to 20 cells a step
                    boolean repeatArmed = keyRepeatArmed;
                    // Acceleration applies only while repeat is armed. & binds tighter than |, so
                    // this reads as tool 1 with the overlay shown, or any tool other than 1 and 2.
                    boolean notEdit = toolMode < 1 | toolMode > 2;
                    if ((toolMode == 1 & !hideOverlay | notEdit) & repeatArmed) {
                        // The cursor step grows with hold time and is clamped to 1..20. Example:
                        // toolbarRows 4 and holdTicks 13 give (13 − 4) / 3 + 1 = 4 cells per
                        // press. Before toolbarRows ticks have passed, the formula gives 1 or
                        // less, and the clamp lifts it to 1.
                        colorIndex = (holdTicks - MainCanvas2.toolbarRows) / 3 + 1;
                        if (colorIndex < 1) {
                            colorIndex = 1;
                        }

                        if (colorIndex > 20) {
                            colorIndex = 20;
                            // Pinning holdTicks at 60 keeps the count from growing while the key
                            // stays held, so the step stays at its cap.
                            holdTicks = 60;
                        }
                    } else {
                        // Without repeat, each press moves one cell and the hold count starts
                        // again.
                        colorIndex = 1;
                        holdTicks = 0;
                    }

                    // swap the digit keys with the navigation keys
                    if (!OptionsScreen.enabled) {
                        // Digit codes are character codes: 50 is '2', 56 '8', 52 '4', 54 '6'.
                        // After the swap, each digit runs the matching navigation key's action and
                        // the other way round.
                        if (key == 50) {
                            key = defaultOffsetX;
                        } else if (key == defaultOffsetX) {
                            key = 50;
                        }

                        if (key == 56) {
                            key = keyDownAlt;
                        } else if (key == keyDownAlt) {
                            key = 56;
                        }

                        if (key == 52) {
                            key = keyDownCode;
                        } else if (key == keyDownCode) {
                            key = 52;
                        }

                        if (key == 54) {
                            key = keyFireCode;
                        } else if (key == keyFireCode) {
                            key = 54;
                        }
                    }

                    // Cancel is remapped to 53 ('5') after the swap, so it runs the main tool
                    // action.
                    if (key == keyCancel) {
                        key = 53;
                    }

                    if (key == keyDisplayToggle) {
                        pendingRender = false;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    // Keys '1' to '9' move the cursor by colorIndex in the keypad direction: '1'
                    // up-left, '2' up, '3' up-right, '4' left, '6' right, '7' down-left, '8' down,
                    // '9' down-right. The cursor is not clamped here.
                    if (key == 49) {
                        forceRedraw = false;
                        // For tool 2, and for tool 1 with the overlay hidden, the position before
                        // the move is stored in panX2 and panY2 as the anchor.
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorX2 -= colorIndex;
                        cursorY2 -= colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 50) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorY2 -= colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 51) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorX2 += colorIndex;
                        cursorY2 -= colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 52) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorX2 -= colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 54) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorX2 += colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 55) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorX2 -= colorIndex;
                        cursorY2 += colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 56) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorY2 += colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 57) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorX2 += colorIndex;
                        cursorY2 += colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    // '5' runs the current tool. Tools below 3 back up the canvas before changing
                    // it.
                    if (key == 53) {
                        dirty = true;
                        if (toolMode < 3) {
                            PaintUtils.backupCanvas();
                            if (toolMode == 1) {
                                hideOverlay = hideOverlay ? false : true;
                            }

                            if (toolMode == 0) {
                                // A drawMode above 0 blends the brush with the pixel under the
                                // cursor instead of overwriting it.
                                if (drawMode > 0) {
                                    setGotoCell(cursorX2 + offsetX, cursorY2 + offsetY, PaintCanvas4.blendColors(PaintCanvas3.brushColor, readCachedPixel(cursorX2 + offsetX, cursorY2 + offsetY), drawMode));
                                } else {
                                    setGotoCell(cursorX2 + offsetX, cursorY2 + offsetY, PaintCanvas3.brushColor);
                                    if (dualBuffer) {
                                        // cellData is indexed by cursor plus offset, so that sum
                                        // must lie inside the grid or the access throws
                                        // ArrayIndexOutOfBoundsException.
                                        PaintUtils.fillPaletteRect(cursorX2 + offsetX, cursorY2 + offsetY, cellData[cursorX2 + offsetX][cursorY2 + offsetY], 1, 1);
                                    }
                                }
                            }
                        }

                        // Tools 5 to 12 take two presses. The first stores the start in colOffset
                        // and cursorAY; the second draws to the current cursor. The animCounter 1
                        // branch is tested first and resets the counter to 0, and the else-if
                        // keeps that same press from starting a new shape.
                        if (((toolMode > 4 ? 1 : 0) & (toolMode < 13 ? 1 : 0)) != 0) {
                            if (animCounter == 1) {
                                PaintUtils.backupCanvas();
                                animCounter = 0;
                                cursorBX = panX2 + offsetX;
                                cursorBY = panY2 + offsetY;
                                // The buffer is cleared to white before the shape is drawn in
                                // black, so nothing from the previous shape is left for the
                                // transfer below.
                                backGraphics = bufferImage.getGraphics();
                                backGraphics.setColor(255, 255, 255);
                                backGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                                backGraphics.setColor(0, 0, 0);
                                int tmp;
                                if (toolMode == 5) {
                                    backGraphics.setStrokeStyle(strokeStyle);
                                    backGraphics.drawLine(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX, cursorBY);
                                }

                                if (toolMode == 6) {
                                    // The corners are sorted so width and height come out
                                    // non-negative. The sorted values overwrite the stored start
                                    // point.
                                    if (cursorBX < PaintCanvas3.colOffset) {
                                        tmp = PaintCanvas3.colOffset;
                                        PaintCanvas3.colOffset = cursorBX;
                                        cursorBX = tmp;
                                    }

                                    if (cursorBY < PaintCanvas3.cursorAY) {
                                        tmp = PaintCanvas3.cursorAY;
                                        PaintCanvas3.cursorAY = cursorBY;
                                        cursorBY = tmp;
                                    }

                                    backGraphics.setStrokeStyle(strokeStyle);
                                    if (!ellipseSmooth) {
                                        backGraphics.drawArc(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY, 0, 360);
                                    } else {
                                        drawEllipse(backGraphics, PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY, 0, 360);
                                    }
                                }

                                if (toolMode == 7) {
                                    // Filled shapes grow the far corner by one so both end cells
                                    // are covered, because fillArc and fillRect cover exactly
                                    // width by height pixels. Example: start 3, end 7 gives width
                                    // 5, covering 3 to 7. Reversed, start 7, end 3: the start
                                    // becomes 8, and the swap leaves start 3, end 8, again width
                                    // 5.
                                    if (cursorBX >= PaintCanvas3.colOffset) {
                                        ++cursorBX;
                                    }

                                    if (cursorBY >= PaintCanvas3.cursorAY) {
                                        ++cursorBY;
                                    }

                                    if (cursorBX < PaintCanvas3.colOffset) {
                                        ++PaintCanvas3.colOffset;
                                        tmp = PaintCanvas3.colOffset;
                                        PaintCanvas3.colOffset = cursorBX;
                                        cursorBX = tmp;
                                    }

                                    if (cursorBY < PaintCanvas3.cursorAY) {
                                        ++PaintCanvas3.cursorAY;
                                        tmp = PaintCanvas3.cursorAY;
                                        PaintCanvas3.cursorAY = cursorBY;
                                        cursorBY = tmp;
                                    }

                                    if (!ellipseSmooth) {
                                        backGraphics.fillArc(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY, 0, 360);
                                    } else {
                                        this.drawEllipse2(backGraphics, PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY, 0, 360);
                                    }
                                }

                                if (toolMode == 8) {
                                    backGraphics.setStrokeStyle(strokeStyle);
                                    if (!ellipseSmooth) {
                                        // Tools 8 and 9 treat the stored start as the centre and
                                        // the cursor offset as the radii. Example: centre (10, 10)
                                        // and cursor (13, 12) give a box at x 7, y 8, sized 6 by
                                        // 4.
                                        backGraphics.drawArc(PaintCanvas3.colOffset - Math.abs(cursorBX - PaintCanvas3.colOffset), PaintCanvas3.cursorAY - Math.abs(cursorBY - PaintCanvas3.cursorAY), Math.abs(cursorBX - PaintCanvas3.colOffset) * 2, Math.abs(cursorBY - PaintCanvas3.cursorAY) * 2, 0, 360);
                                    } else {
                                        drawEllipse(backGraphics, PaintCanvas3.colOffset - Math.abs(cursorBX - PaintCanvas3.colOffset), PaintCanvas3.cursorAY - Math.abs(cursorBY - PaintCanvas3.cursorAY), Math.abs(cursorBX - PaintCanvas3.colOffset) * 2, Math.abs(cursorBY - PaintCanvas3.cursorAY) * 2, 0, 360);
                                    }
                                }

                                if (toolMode == 9) {
                                    if (!ellipseSmooth) {
                                        // The +1 makes the filled ellipse span the same pixels as
                                        // the outline, which drawArc draws one pixel past its
                                        // width.
                                        backGraphics.fillArc(PaintCanvas3.colOffset - Math.abs(cursorBX - PaintCanvas3.colOffset), PaintCanvas3.cursorAY - Math.abs(cursorBY - PaintCanvas3.cursorAY), Math.abs(cursorBX - PaintCanvas3.colOffset) * 2 + 1, Math.abs(cursorBY - PaintCanvas3.cursorAY) * 2 + 1, 0, 360);
                                    } else {
                                        this.drawEllipse2(backGraphics, PaintCanvas3.colOffset - Math.abs(cursorBX - PaintCanvas3.colOffset), PaintCanvas3.cursorAY - Math.abs(cursorBY - PaintCanvas3.cursorAY), Math.abs(cursorBX - PaintCanvas3.colOffset) * 2 + 1, Math.abs(cursorBY - PaintCanvas3.cursorAY) * 2 + 1, 0, 360);
                                    }
                                }

                                if (toolMode == 10) {
                                    if (cursorBX < PaintCanvas3.colOffset) {
                                        tmp = PaintCanvas3.colOffset;
                                        PaintCanvas3.colOffset = cursorBX;
                                        cursorBX = tmp;
                                    }

                                    if (cursorBY < PaintCanvas3.cursorAY) {
                                        tmp = PaintCanvas3.cursorAY;
                                        PaintCanvas3.cursorAY = cursorBY;
                                        cursorBY = tmp;
                                    }

                                    backGraphics.setStrokeStyle(strokeStyle);
                                    if (cornerRadius == 0) {
                                        backGraphics.drawRect(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY);
                                    } else {
                                        backGraphics.drawRoundRect(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY, cornerRadius, cornerRadius);
                                    }
                                }

                                if (toolMode == 11) {
                                    if (cursorBX >= PaintCanvas3.colOffset) {
                                        ++cursorBX;
                                    }

                                    if (cursorBY >= PaintCanvas3.cursorAY) {
                                        ++cursorBY;
                                    }

                                    if (cursorBX < PaintCanvas3.colOffset) {
                                        ++PaintCanvas3.colOffset;
                                        tmp = PaintCanvas3.colOffset;
                                        PaintCanvas3.colOffset = cursorBX;
                                        cursorBX = tmp;
                                    }

                                    if (cursorBY < PaintCanvas3.cursorAY) {
                                        ++PaintCanvas3.cursorAY;
                                        tmp = PaintCanvas3.cursorAY;
                                        PaintCanvas3.cursorAY = cursorBY;
                                        cursorBY = tmp;
                                    }

                                    if (cornerRadius == 0) {
                                        backGraphics.fillRect(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY);
                                    } else {
                                        backGraphics.fillRoundRect(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY, cornerRadius, cornerRadius);
                                    }
                                }

                                // Tool 12 chains lines. After drawing, the end point becomes the
                                // next start and animCounter returns to 1, so each press adds a
                                // segment. The back key clears animCounter, which ends the chain.
                                if (toolMode == 12) {
                                    backGraphics.setStrokeStyle(strokeStyle);
                                    backGraphics.drawLine(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX, cursorBY);
                                    animCounter = 1;
                                    PaintCanvas3.colOffset = panX2 + offsetX;
                                    PaintCanvas3.cursorAY = panY2 + offsetY;
                                }

                                // The stroke style is reset to solid so later drawing on
                                // backGraphics is not dotted.
                                backGraphics.setStrokeStyle(0);
                                if (brushSize2 > 1) {
                                    this.renderStrokes();
                                } else if (drawMode == 0) {
                                    PaintCanvas4.drawCells();
                                } else {
                                    PaintCanvas4.blendWith(PaintCanvas3.brushColor);
                                }

                                needsRedraw = true;
                            } else if (animCounter == 0) {
                                animCounter = 1;
                                PaintCanvas3.colOffset = panX2 + offsetX;
                                PaintCanvas3.cursorAY = panY2 + offsetY;
                                dirty = true;
                            }
                        }

                        // Tool 13 takes three presses. The first two store corners; the third uses
                        // the cursor as the last corner and draws all three edges.
                        if (toolMode == 13) {
                            if (animCounter == 0) {
                                animCounter = 1;
                                PaintCanvas3.colOffset = panX2 + offsetX;
                                PaintCanvas3.cursorAY = panY2 + offsetY;
                                dirty = true;
                            } else if (animCounter == 1) {
                                animCounter = 2;
                                cursorBX = panX2 + offsetX;
                                cursorBY = panY2 + offsetY;
                                dirty = true;
                            } else if (animCounter == 2) {
                                PaintUtils.backupCanvas();
                                animCounter = 0;
                                backGraphics = bufferImage.getGraphics();
                                backGraphics.setColor(255, 255, 255);
                                backGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                                backGraphics.setColor(0, 0, 0);
                                backGraphics.setStrokeStyle(strokeStyle);
                                backGraphics.drawLine(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX, cursorBY);
                                backGraphics.drawLine(panX2 + offsetX, panY2 + offsetY, cursorBX, cursorBY);
                                backGraphics.drawLine(panX2 + offsetX, panY2 + offsetY, PaintCanvas3.colOffset, PaintCanvas3.cursorAY);
                                if (brushSize2 > 1) {
                                    this.renderStrokes();
                                } else if (drawMode == 0) {
                                    PaintCanvas4.drawCells();
                                } else {
                                    PaintCanvas4.blendWith(PaintCanvas3.brushColor);
                                }

                                needsRedraw = true;
                            }
                        }

                        // Tools 3 and 4 only back up the canvas and raise a flag; nothing is drawn
                        // in this handler.
                        if (toolMode == 3) {
                            PaintUtils.backupCanvas();
                            fillRequested = true;
                            needsRedraw = true;
                        }

                        if (toolMode == 4) {
                            PaintUtils.backupCanvas();
                            busy2 = true;
                            needsRedraw = true;
                        }

                        if (toolMode == 14) {
                            colorPickMode2 = false;
                            needsRedraw = false;
                            // Every screen switch calls keyReleased first, so the repeat timer is
                            // stopped before this canvas stops getting release events. keyReleased
                            // does not use the argument.
                            this.keyReleased(2000000);
                            setScreen(new NameInputBox2());
                            // This returns before the repaint at the end of the block, since
                            // another screen is now shown.
                            return;
                        }

                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == keyLeftSoft) {
                        if (paletteMode > 0) {
                            // 255 − c cast to byte is the bitwise inverse of the low 8 bits, so
                            // the result always lies in −128..127. Example: 0 becomes −1, 10
                            // becomes −11, and for values already in byte range a second press
                            // gives the original back.
                            PaintCanvas3.brushColor = (byte) (255 - PaintCanvas3.brushColor);
                            dirty = true;
                            this.repaint();
                            this.serviceRepaints();
                        } else {
                            if (dualBuffer) {
                                // In dual-buffer mode the picker cursors start at the current
                                // colours, read as 0..255. Otherwise the stored positions are
                                // restored, unless the picker is in slider mode.
                                ColorPickerCanvas.cursorIndexA = toUnsignedByte(PaintCanvas3.brushColor);
                                ColorPickerCanvas.cursorIndexB = toUnsignedByte(altBrushColor);
                            } else if (!ColorPickerCanvas.sliderMode) {
                                ColorPickerCanvas.cursorIndexA = ColorPickerCanvas.storedCursorA;
                                ColorPickerCanvas.cursorIndexB = ColorPickerCanvas.storedCursorB;
                            }

                            this.keyReleased(2000000);
                            setScreen(new ColorPickerCanvas());
                        }
                    } else {
                        if (key == keySoftRight) {
                            // Toggles between Graphics.SOLID (0) and Graphics.DOTTED (1).
                            if (strokeStyle == 0) {
                                strokeStyle = 1;
                            } else {
                                strokeStyle = 0;
                            }

                            dirty = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (key == keyFireCode) {
                            MainCanvas.screenMode = 2;
                            needsRedraw = true;
                            this.keyReleased(2000000);
                            setScreen(new MainCanvas());
                        } else {
                            if (key == keyDownCode) {
                                // A 32×32 image with a palette mode opens MainCanvas mode 3. In
                                // any other case the brush and alternate colours are swapped.
                                int heightOk = imageHeight == 32 ? 1 : 0;
                                int bothOk = (imageWidth == 32 ? 1 : 0) & heightOk;
                                if (((paletteMode > 0 ? 1 : 0) & bothOk) != 0) {
                                    MainCanvas.screenMode = 3;
                                    needsRedraw = true;
                                    this.keyReleased(2000000);
                                    setScreen(new MainCanvas());
                                    return;
                                }

                                int tmp = PaintCanvas3.brushColor;
                                PaintCanvas3.brushColor = altBrushColor;
                                altBrushColor = tmp;
                                dirty = true;
                                this.repaint();
                                this.serviceRepaints();
                            }

                            if (key == keyDownAlt) {
                                // If the picked colour is already the brush, brush and alternate
                                // are swapped instead, so a second press on the same pixel toggles
                                // between them.
                                if (PaintCanvas3.brushColor != readCachedPixel(cursorX2 + offsetX, cursorY2 + offsetY)) {
                                    PaintCanvas3.brushColor = readCachedPixel(cursorX2 + offsetX, cursorY2 + offsetY);
                                } else {
                                    PaintCanvas3.brushColor = altBrushColor;
                                    altBrushColor = readCachedPixel(cursorX2 + offsetX, cursorY2 + offsetY);
                                }

                                dirty = true;
                                this.repaint();
                                this.serviceRepaints();
                            }

                            if (key == defaultOffsetX) {
                                PaintUtils.swapBuffers();
                                needsFlush = true;
                                needsRedraw = true;
                                this.repaint();
                                this.serviceRepaints();
                            }

                            if (key == 48) {
                                MainCanvas.screenMode = 1;
                                needsRedraw = true;
                                this.keyReleased(2000000);
                                setScreen(new MainCanvas());
                            } else {
                                int fireKeys = (key == keyFire ? 1 : 0) | (key == keyAltFire ? 1 : 0);
                                // The alternate mode key counts only when the platform tag
                                // matches; the fire keys count everywhere. Leaving edit mode
                                // resets panning to the top-left and clears modified.
                                if (((MainCanvas2.platformTag == "-=Motorola=-" ? 1 : 0) & (key == keyAltMode ? 1 : 0) | fireKeys) != 0) {
                                    editMode = !editMode;
                                    fullScreen2 = true;
                                    modified = false;
                                    panX = 0;
                                    panY = 0;
                                    needsRedraw = true;
                                    this.repaint();
                                    this.serviceRepaints();
                                }

                                if (key == keyBack) {
                                    // Leaving for the menu drops any shape whose start point was
                                    // already set.
                                    if (animCounter != 0) {
                                        animCounter = 0;
                                    }

                                    forceRedraw = true;
                                    PaintCanvas2.tab = 0;
                                    this.keyReleased(2000000);
                                    setScreen(new PaintCanvas2());
                                } else if (((key == 42 ? 1 : 0) & (paletteMode == 0 ? 1 : 0)) != 0) {
                                    forceRedraw = true;
                                    PaintCanvas2.tab = 1;
                                    this.keyReleased(2000000);
                                    setScreen(new PaintCanvas2());
                                } else if (key == 35) {
                                    forceRedraw = true;
                                    PaintCanvas2.tab = 2;
                                    this.keyReleased(2000000);
                                    setScreen(new PaintCanvas2());
                                } else if (((MainCanvas2.platformTag == "-=Siemens=-" ? 1 : 0) & ((key == keySiemensSelect ? 1 : 0) | (key == keySiemensAlt ? 1 : 0))) != 0) {
                                    pendingCommand = "Фото";
                                    this.repaint();
                                    this.serviceRepaints();
                                }
                            }
                        }
                    }
                }
            } else {
                if (!busy) {
                    // The content size sets the pan limits. Example: a 32×32 image with saved set
                    // becomes 160×160. With modified set, blankImage is measured instead. The size
                    // is computed before the toggles below, so their clamp uses the size from
                    // before the toggle.
                    if (!modified) {
                        contentWidth = imageWidth;
                        contentHeight = imageHeight;
                        if (altPreview & hasFile) {
                            contentWidth = altCols;
                            contentHeight = altHeight;
                        }

                        if (saved) {
                            contentWidth *= 5;
                            contentHeight *= 5;
                        }
                    } else {
                        contentWidth = blankImage.getWidth();
                        contentHeight = blankImage.getHeight();
                    }

                    if (key == 42) {
                        saved = !saved;
                        // The clamp keeps panX between canvasWidth − contentWidth and 0. The upper
                        // bound is applied last, so content narrower than the canvas sits at 0.
                        // Example: canvas 176, content 160: panX goes to 16, then back to 0.
                        if (panX + contentWidth < canvasWidth) {
                            panX = canvasWidth - contentWidth;
                        }

                        if (panX > 0) {
                            panX = 0;
                        }

                        if (panY + contentHeight < canvasHeight) {
                            panY = canvasHeight - contentHeight;
                        }

                        if (panY > 0) {
                            panY = 0;
                        }

                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == keyLeftSoft) {
                        altPreview = !altPreview;
                        if (panX + contentWidth < canvasWidth) {
                            panX = canvasWidth - contentWidth;
                        }

                        if (panX > 0) {
                            panX = 0;
                        }

                        if (panY + contentHeight < canvasHeight) {
                            panY = canvasHeight - contentHeight;
                        }

                        if (panY > 0) {
                            panY = 0;
                        }

                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (((key == 53 ? 1 : 0) | (key == keyCancel ? 1 : 0)) != 0) {
                        modified = !modified;
                        if (panX + contentWidth < canvasWidth) {
                            panX = canvasWidth - contentWidth;
                        }

                        if (panX > 0) {
                            panX = 0;
                        }

                        if (panY + contentHeight < canvasHeight) {
                            panY = canvasHeight - contentHeight;
                        }

                        if (panY > 0) {
                            panY = 0;
                        }

                        this.repaint();
                        this.serviceRepaints();
                    }

                    // Panning moves 20 px per press, and only on an axis where the content is
                    // larger than the canvas. Both the digit and the navigation codes are listed
                    // because the key swap is not applied in this mode.
                    if (contentWidth > canvasWidth) {
                        if (((key == 54 ? 1 : 0) | (key == keyFireCode ? 1 : 0)) != 0) {
                            panX -= 20;
                            if (panX + contentWidth < canvasWidth) {
                                panX = canvasWidth - contentWidth;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (((key == 52 ? 1 : 0) | (key == keyDownCode ? 1 : 0)) != 0) {
                            panX += 20;
                            if (panX > 0) {
                                panX = 0;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }
                    }

                    if (contentHeight > canvasHeight) {
                        if (((key == 56 ? 1 : 0) | (key == keyDownAlt ? 1 : 0)) != 0) {
                            panY -= 20;
                            if (panY + contentHeight < canvasHeight) {
                                panY = canvasHeight - contentHeight;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (((key == 50 ? 1 : 0) | (key == defaultOffsetX ? 1 : 0)) != 0) {
                            panY += 20;
                            if (panY > 0) {
                                panY = 0;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }
                    }

                    // Diagonal panning needs both axes to be larger than the canvas.
                    if (((contentHeight > canvasHeight ? 1 : 0) & (contentWidth > canvasWidth ? 1 : 0)) != 0) {
                        if (key == 57) {
                            panX -= 20;
                            if (panX + contentWidth < canvasWidth) {
                                panX = canvasWidth - contentWidth;
                            }

                            panY -= 20;
                            if (panY + contentHeight < canvasHeight) {
                                panY = canvasHeight - contentHeight;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (key == 55) {
                            panX += 20;
                            if (panX > 0) {
                                panX = 0;
                            }

                            panY -= 20;
                            if (panY + contentHeight < canvasHeight) {
                                panY = canvasHeight - contentHeight;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (key == 51) {
                            panX -= 20;
                            if (panX + contentWidth < canvasWidth) {
                                panX = canvasWidth - contentWidth;
                            }

                            panY += 20;
                            if (panY > 0) {
                                panY = 0;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (key == 49) {
                            panX += 20;
                            if (panX > 0) {
                                panX = 0;
                            }

                            panY += 20;
                            if (panY > 0) {
                                panY = 0;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }
                    }
                }

                int notBusy = !busy ? 1 : 0;
                int fireKey = key == keyFire ? 1 : 0;
                int altKeys = (key == keyAltFire ? 1 : 0) | fireKey | (key == 35 ? 1 : 0);
                // '#', fire and the alternate fire key return to edit mode. This runs whenever
                // busy is false, after any panning above has been applied.
                if ((notBusy & ((MainCanvas2.platformTag == "-=Motorola=-" ? 1 : 0) & (key == keyAltMode ? 1 : 0) | altKeys)) != 0) {
                    this.fullScreen2 = true;
                    editMode = !editMode;
                    menuOpen2 = false;
                    needsRedraw = true;
                    this.repaint();
                    this.serviceRepaints();
                }
            }
        }
    }

    @Override
    public void keyReleased(int key) {
        keyHeld2 = false;
        if (keyRepeatArmed) {
            try {
                // Any exception from cancelling is ignored, so the timer reference and the armed
                // flag are always reset.
                this.redrawTimer.cancel();
            } catch (Exception e1) {

            }

            this.redrawTimer = null;
            keyRepeatArmed = false;
        }

    }

    @Override
    public void keyRepeated(int key) {
        // Holding '#' while loading ends loading: the repaint task is cancelled, loading becomes
        // false and the pending command is cleared.
        if (key == 35 & loading) {
            this.repaintTask.cancel();
            loading = loading ? false : true;
            pendingCommand = "";

            try {
                // The light is restored only when that class can be loaded. Otherwise
                // Class.forName throws and the restore is skipped.
                Class.forName("com.siemens.mp.game.Light");
                LightControl.restore();
            } catch (Exception e1) {

            }

            this.repaint();
            this.serviceRepaints();
        } else if (((key != 42 ? 1 : 0) & (key != 35 ? 1 : 0)) != 0 && !keyRepeatArmed) {
            repeatKey = key;
            keyRepeatArmed = true;
            this.redrawTimer = new Timer();
            this.keyTask = new KeyRepeatTask(this);
            holdTicks = 0;
            this.redrawTimer.schedule(this.keyTask, 100L, 100L);
        }
    }
}

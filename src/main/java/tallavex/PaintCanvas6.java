/*
 * Lets the user move a cursor over PaintCanvas3's image with keys or touch, scrolling and wrapping
 * at the borders, and read the pixel value under it when '5' is pressed. Most state is static, so
 * values outlive an instance and are shared with the key-repeat timer task. keyPressed only shifts
 * cursor offsets and sets flags. paint then turns those offsets into scroll positions, redraws,
 * and sets repeatPending. RepeatTask ticks every 100 ms while a key is held and replays the key
 * only after such a paint, so auto-repeat runs at the painting pace and its step widens over time.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Full-screen color picker: moves a cursor over the image and samples the pixel under it.
public class PaintCanvas6 extends Canvas implements CommandListener {
    static int mode; // 1 or 2: selects the follow-up command when leaving with the back key
    static String title;
    static String message;
    static boolean showMarker = false; // draw the cursor marker on the next paint
    static boolean showSample = false; // show sampled-color swatch
    static int scrollX; // scroll offset X
    static int scrollY; // scroll offset Y
    static int cursorX; // cursor column
    static int cursorY; // cursor row
    static int sampledColor; // picked/sampled pixel color
    static int visibleCols; // rendered col count
    static int visibleRows; // rendered row count
    static int areaWidth; // area width (px)
    static int areaHeight; // area height (px)
    static int rowHeight; // row height (px)
    static int viewWidth; // visible width
    static int viewHeight; // visible height
    static boolean layoutValid; // true = layout must be recomputed on the next paint
    static boolean showHelp = true; // paint informational overlay lines
    static boolean messageMode = false; // show the message screen instead of the image
    static int heldCount = 0;
    /**
     * Ticks counted since the repeat run began; RepeatTask increments it and keyPressed turns it
     * into repeatDelta.
     */
    static int repeatCount;
    static int repeatDelta; // cursor step per key press
    static boolean keyHeld = false;
    /**
     * Key code RepeatTask replays on each repeated step.
     */
    static int repeatKey = 0;
    /**
     * Set at the end of paint and consumed by RepeatTask, so a repeated step waits until the
     * previous one has been painted.
     */
    static boolean repeatPending = false;
    /**
     * True from the first keyRepeated until keyReleased; while true, timer holds a running Timer.
     */
    static boolean repeating = false;

    /**
     * A new Timer is built for every repeat run, because keyReleased cancels it and a cancelled
     * java.util.Timer cannot schedule again.
     */
    Timer timer;
    RepeatTask repeatTask;

    public PaintCanvas6() {
        try {
            // Exceptions from entering full-screen mode are swallowed so construction continues.
            setFullScreenMode(true);
        } catch (Exception ignored) {
            ;
        }

        try {
            this.init();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    private void init() throws Exception {
        this.setCommandListener(this);
    }

    /**
     * Ignores all commands; leaving the picker is handled by the back key in keyPressed.
     */
    @Override
    public void commandAction(Command command, Displayable displayable) {
    }

    @Override
    public void keyPressed(int keyCode) {
        // Keys are ignored while the message screen is shown; paint clears messageMode when the
        // screen size changes.
        if (!messageMode) {
            if (keyHeld) {
                heldCount++;
            } else {
                heldCount = 0;
            }

            // the step grows the longer a key is repeated
            if (repeating) {
                // Example: if MainCanvas2.toolbarRows were 5 and repeatCount 17, (17 - 5) / 3 + 1
                // = 5 pixels per step; a count below toolbarRows gives zero or less, which is
                // raised to 1.
                repeatDelta = (repeatCount - MainCanvas2.toolbarRows) / 3 + 1;
                if (repeatDelta < 1) {
                    repeatDelta = 1;
                }

                if (repeatDelta > 20) {
                    repeatDelta = 20;
                    // Pulls the counter back to 60 so it cannot grow without bound during a long
                    // hold.
                    repeatCount = 60;
                }
            } else {
                repeatDelta = 1;
            }

            // The marker shows for one paint only, because paint clears showMarker after drawing
            // it.
            if (keyCode == 35) { // '#'
                showMarker = true;
                this.repaint();
                this.serviceRepaints();
            }

            if (keyCode == PaintCanvas3.keyHelp) {
                showHelp = !showHelp;
                this.repaint();
                this.serviceRepaints();
            }

            // Values 5, 2, 6 and 1 match the Canvas game actions RIGHT, LEFT, DOWN and UP; range
            // checks are left to paint, so cursorX or cursorY may go negative or past the view
            // here.
            if (MainCanvas2.keyToAction(keyCode) == 5) {
                cursorX += repeatDelta;
                this.repaint();
                this.serviceRepaints();
            }

            if (MainCanvas2.keyToAction(keyCode) == 2) {
                cursorX -= repeatDelta;
                this.repaint();
                this.serviceRepaints();
            }

            if (MainCanvas2.keyToAction(keyCode) == 6) {
                cursorY += repeatDelta;
                this.repaint();
                this.serviceRepaints();
            }

            if (MainCanvas2.keyToAction(keyCode) == 1) {
                cursorY -= repeatDelta;
                this.repaint();
                this.serviceRepaints();
            }

            // Keys 1, 3, 7 and 9 move diagonally by the same step on both axes.
            if (keyCode == 49) { // '1'
                cursorX -= repeatDelta;
                cursorY -= repeatDelta;
                this.repaint();
                this.serviceRepaints();
            }

            if (keyCode == 51) { // '3'
                cursorX += repeatDelta;
                cursorY -= repeatDelta;
                this.repaint();
                this.serviceRepaints();
            }

            if (keyCode == 55) { // '7'
                cursorX -= repeatDelta;
                cursorY += repeatDelta;
                this.repaint();
                this.serviceRepaints();
            }

            if (keyCode == 57) { // '9'
                cursorX += repeatDelta;
                cursorY += repeatDelta;
                this.repaint();
                this.serviceRepaints();
            }

            if (keyCode == 53) { // '5' sample color
                // Samples in image coordinates, the screen cursor plus the scroll offset.
                sampledColor = PaintCanvas3.readCellPixel(cursorX + scrollX, cursorY + scrollY);
                showSample = true;
                this.repaint();
                this.serviceRepaints();
            }

            if (keyCode == PaintCanvas3.keyBack) {
                // Stops any running repeat timer before the screen is left.
                this.keyReleased(2000000);
                // Both modes clear messageMode, store a command string in
                // PaintCanvas3.pendingCommand and switch to TallaVex.workScreen; any other mode
                // leaves this canvas showing.
                if (mode == 1) {
                    // Only mode 1 calls PaintUtils.backupCanvas before switching back.
                    PaintUtils.backupCanvas();
                    messageMode = false;
                    PaintCanvas3.pendingCommand = "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c6";
                    Display.getDisplay(TallaVex.instance).setCurrent(TallaVex.workScreen);
                }

                if (mode == 2) {
                    messageMode = false;
                    PaintCanvas3.pendingCommand = "\u041c\u043e\u0437\u0430\u0438\u043a\u043015";
                    Display.getDisplay(TallaVex.instance).setCurrent(TallaVex.workScreen);
                }
            }
        }

    }

    @Override
    public void keyReleased(int keyCode) {
        keyHeld = false;
        if (repeating) {
            try {
                // Cancelling stops RepeatTask from stepping again, and clearing the field lets
                // keyRepeated build a fresh timer.
                this.timer.cancel();
            } catch (Exception ignored) {
                ;
            }

            this.timer = null;
            repeating = false;
        }

    }

    @Override
    public void keyRepeated(int keyCode) {
        // Only the first repeat event starts a run; later platform repeat events are ignored
        // because RepeatTask produces the steps.
        if (!repeating) {
            repeatKey = keyCode;
            repeating = true;
            this.timer = new Timer();
            this.repeatTask = new RepeatTask(this);
            repeatCount = 0;
            // The first step is taken at once with repeatCount 0, so with a non-negative
            // MainCanvas2.toolbarRows its step is 1.
            this.keyPressed(repeatKey);
            // keyPressed may end the run itself (the back key calls keyReleased and cancels the
            // timer), and scheduling on a cancelled Timer throws IllegalStateException, hence the
            // recheck.
            if (repeating) {
                this.timer.schedule(this.repeatTask, 100L, 100L);
            }
        }

    }

    @Override
    protected void paint(Graphics graphics) {
        // A pending release repaints only the keypad overlay and skips the rest of the frame,
        // including setting repeatPending.
        if (MainCanvas2.pendingRelease) {
            MainCanvas2.pendingRelease = false;
            Painter.drawKeypad(graphics);
        } else {
            // Either dimension changing sets a new view size and forces a fresh layout and the
            // image view.
            if (PaintCanvas3.lastWidth != this.getWidth() | PaintCanvas3.lastHeight != this.getHeight()) {
                PaintUtils.setViewSize(this.getWidth(), this.getHeight());
                layoutValid = true;
                messageMode = false;
            }

            if (messageMode) {
                Painter.drawTitleWithIcon(graphics, title, PaintCanvas3.dialogIcon);
                graphics.drawImage(MenuCanvas.menuIcons[3], 5, Painter.getSmallFontHeight() + 6, 20);
                Painter.drawSmallShadowText(graphics, message, areaWidth - 3, 35, 24, 0, 0, 0, true);
            } else {
                // Layout runs once per request: it places the cursor from PaintCanvas3's position
                // plus offset, clears scroll and any sample, and copies the view and canvas sizes.
                if (layoutValid) {
                    layoutValid = false;
                    cursorX = PaintCanvas3.cursorX2 + PaintCanvas3.offsetX;
                    cursorY = PaintCanvas3.cursorY2 + PaintCanvas3.offsetY;
                    scrollX = 0;
                    scrollY = 0;
                    sampledColor = 300;
                    showSample = false;
                    viewWidth = PaintCanvas3.altCols;
                    viewHeight = PaintCanvas3.altHeight2;
                    areaWidth = PaintCanvas3.canvasWidth;
                    areaHeight = PaintCanvas3.canvasHeight;
                    rowHeight = PaintCanvas3.cellHeight2;
                    // visibleCols and visibleRows are the smaller of altCols and canvasWidth, and
                    // of altHeight2 and canvasHeight; e.g. altCols 300 on a 240-wide canvas gives
                    // 240.
                    if (PaintCanvas3.altCols < PaintCanvas3.canvasWidth + 1) {
                        visibleCols = PaintCanvas3.altCols;
                    } else {
                        visibleCols = PaintCanvas3.canvasWidth;
                    }

                    if (PaintCanvas3.altHeight2 < PaintCanvas3.canvasHeight + 1) {
                        visibleRows = PaintCanvas3.altHeight2;
                    } else {
                        visibleRows = PaintCanvas3.canvasHeight;
                    }
                }

                // keep the cursor on screen: scroll at the edges, wrap around at the image border
                if (cursorX < 0) {
                    // Moving left past image column 0 wraps to the last column: with altCols 300
                    // and visibleCols 240, cursorX becomes 239 and scrollX 60, image column 299.
                    // Otherwise the view scrolls left and the cursor stays on the edge.
                    if (scrollX + cursorX < 0) {
                        cursorX = visibleCols - 1;
                        scrollX = PaintCanvas3.altCols - cursorX - 1;
                    } else {
                        scrollX += cursorX;
                        cursorX = 0;
                    }
                }

                if (cursorX > visibleCols - 1) {
                    // Moving past the last image column wraps back to column 0; otherwise the view
                    // scrolls so the cursor rests on the right edge, e.g. cursorX 243, visibleCols
                    // 240, scrollX 0 gives scrollX 3, cursorX 239, still image column 242.
                    if (cursorX > PaintCanvas3.altCols - 1 - scrollX) {
                        cursorX = 0;
                        scrollX = 0;
                    } else {
                        scrollX = scrollX + cursorX - (visibleCols - 1);
                        cursorX = visibleCols - 1;
                    }
                }

                // Rows follow the same rules as columns, using altHeight2 and visibleRows.
                if (cursorY < 0) {
                    if (scrollY + cursorY < 0) {
                        cursorY = visibleRows - 1;
                        scrollY = PaintCanvas3.altHeight2 - cursorY - 1;
                    } else {
                        scrollY += cursorY;
                        cursorY = 0;
                    }
                }

                if (cursorY > visibleRows - 1) {
                    if (cursorY > PaintCanvas3.altHeight2 - 1 - scrollY) {
                        cursorY = 0;
                        scrollY = 0;
                    } else {
                        scrollY = scrollY + cursorY - (visibleRows - 1);
                        cursorY = visibleRows - 1;
                    }
                }

                // The grey fill shows around an image smaller than the canvas.
                graphics.setColor(196, 196, 196);
                graphics.fillRect(0, 0, areaWidth, areaHeight);
                graphics.clipRect(0, 0, viewWidth, viewHeight);
                // draw the image shifted by the scroll offset
                graphics.drawImage(PaintCanvas3.idleImage, 0 - scrollX, 0 - scrollY, 20);
                // The clip is widened back to the full canvas for the cursor and overlays.
                graphics.setClip(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
                // The cursor color contrasts with the pixel under it so it stays visible on any
                // background.
                graphics.setColor(PaintCanvas3.pickContrastColor(PaintCanvas3.readCellPixel(cursorX + scrollX, cursorY + scrollY)));
                PaintCanvas3.drawBrushDots(graphics, cursorX, cursorY, 1);
                if (showHelp) {
                    // Anchor 17 is TOP | HCENTER; the three help lines sit one rowHeight apart.
                    Painter.drawPlainShadowText(graphics, Strings.get(29), areaWidth / 2, 5, 17, 0, 0, 0, true);
                    Painter.drawPlainShadowText(graphics, Strings.get(30), areaWidth / 2, rowHeight + 5, 17, 0, 0, 0, true);
                    Painter.drawPlainShadowText(graphics, Strings.get(31), areaWidth / 2, rowHeight * 2 + 5, 17, 0, 0, 0, true);
                    if (showSample) {
                        // With PaintCanvas3.dualBuffer the sample is shown as a number via
                        // toUnsignedByte, otherwise as hex.
                        if (PaintCanvas3.dualBuffer) {
                            Painter.drawPlainShadowText(graphics, Integer.toString(PaintCanvas3.toUnsignedByte(sampledColor)), 5, rowHeight * 3 + 5, 20, 0, 0, 0, true);
                        } else {
                            Painter.drawPlainShadowText(graphics, ColorPickerCanvas.colorToHex(sampledColor), 5, rowHeight * 3 + 5, 20, 0, 0, 0, true);
                        }

                        graphics.setColor(PaintCanvas3.packPaletteColor(sampledColor));
                        // The swatch sits at 85% of the width, one tenth wide and one row tall, on
                        // the fourth text row.
                        graphics.fillRect(areaWidth * 17 / 20, rowHeight * 3 + 5, areaWidth / 10, rowHeight);
                        graphics.setColor(255, 255, 0);
                        graphics.drawRect(areaWidth * 17 / 20, rowHeight * 3 + 5, areaWidth / 10, rowHeight);
                        // A blue dotted outline over the yellow one (stroke style 1 is DOTTED)
                        // gives a two-tone border; the stroke is reset to SOLID afterwards.
                        graphics.setColor(0, 0, 255);
                        graphics.setStrokeStyle(1);
                        graphics.drawRect(areaWidth * 17 / 20, rowHeight * 3 + 5, areaWidth / 10, rowHeight);
                        graphics.setStrokeStyle(0);
                    }

                    Painter.drawSoftKeysShadowed(graphics, "", true, Strings.get(15), true);
                }
            }

            // Concentric squares in red, green and blue with black ones between, centred on the
            // cursor.
            if (showMarker) {
                showMarker = false;
                graphics.setColor(255, 0, 0);
                graphics.drawRect(cursorX - 2, cursorY - 2, 4, 4);
                graphics.setColor(0, 255, 0);
                graphics.drawRect(cursorX - 4, cursorY - 4, 8, 8);
                graphics.setColor(0, 0, 255);
                graphics.drawRect(cursorX - 6, cursorY - 6, 12, 12);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(cursorX - 1, cursorY - 1, 2, 2);
                graphics.drawRect(cursorX - 3, cursorY - 3, 6, 6);
                graphics.drawRect(cursorX - 5, cursorY - 5, 10, 10);
            }

            Painter.drawKeypad(graphics);
            // Tells RepeatTask this frame has been painted, allowing the next repeated step.
            repeatPending = true;
        }
    }

    @Override
    public void pointerPressed(int x, int y) {
        byte repeatable;

        int key = Painter.getKeyFromPoint(x, y);
        // direction keys (all digits but '5') repeat while held
        if (key != 53 & key > 48 & key <= 57) {
            repeatable = 1;
        } else {
            repeatable = 0;
        }

        // Direction keys start a timed repeat through keyRepeated that lasts until pointerReleased
        // calls keyReleased; other keys act once.
        if (repeatable != 0) {
            this.keyRepeated(key);
        } else {
            this.keyPressed(key);
        }

        // Besides the keypad, a tap in the bottom strip one small-font line tall acts as a soft
        // key: the left two-fifths is the left soft key, the right fifth is back, the rest is
        // cancel. Each is pressed and released at once.
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            int softKeyTop = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
            if (y >= softKeyTop & x < PaintCanvas3.canvasWidth * 2 / 5) {
                this.keyPressed(PaintCanvas3.keyLeftSoft);
                this.keyReleased(PaintCanvas3.keyLeftSoft);
            } else if (y >= softKeyTop & x > PaintCanvas3.canvasWidth * 4 / 5) {
                this.keyPressed(PaintCanvas3.keyBack);
                this.keyReleased(PaintCanvas3.keyBack);
            } else if (y >= softKeyTop) {
                this.keyPressed(PaintCanvas3.keyCancel);
                this.keyReleased(PaintCanvas3.keyCancel);
            }
        }

    }

    @Override
    public void pointerReleased(int x, int y) {
        // Releasing the pointer ends any repeat run started by pointerPressed.
        this.keyReleased(Painter.getKeyFromPoint(x, y));
        // Releasing over the point mapped to 2000000 sets MainCanvas2.pendingRelease, so the next
        // paint draws only the keypad.
        if (Painter.getKeyFromPoint(x, y) == 2000000) {
            MainCanvas2.pendingRelease = true;
            this.repaint();
            this.serviceRepaints();
        }

    }

    /**
     * Timer callback for a repeat run; run executes on the timer's thread and shares the static
     * fields with the UI thread without locking.
     */
    static class RepeatTask extends TimerTask {
        private final PaintCanvas6 canvas;

        RepeatTask(PaintCanvas6 canvas) {
            this.canvas = canvas;
        }

        @Override
        public void run() {
            boolean wait = false;
            if (repeatPending) {
                repeatPending = false;
                // The count grows on each painted tick, first delaying the first step and then,
                // through keyPressed, widening later steps.
                repeatCount++;
                boolean visible = Painter.keypadVisible;
                // Holds for about repeatDelay ticks of 100 ms before the first repeated step.
                // Without the Painter.keypadVisible flag there is no hold, and steps follow each paint.
                if (repeatCount > 0 & visible & repeatCount < MainCanvas2.toolbarRows) {
                    wait = true;
                }

                if (wait) {
                    // Re-arming repeatPending lets the next tick count again without waiting for a
                    // paint.
                    repeatPending = true;
                } else {
                    this.canvas.keyPressed(repeatKey);
                }

            }
        }
    }
}

/*
 * Lets the user pick two brush colours, a primary and a secondary. They come either from a 16×16
 * grid of 256 cells or, in slider mode, from hue, brightness and grey sliders. Key presses, and
 * taps mapped to keys by Painter.getKeyFromPoint, move the active cursor or change the active
 * slider values and then repaint at once; paint draws the grid or the sliders, and in slider mode
 * it rebuilds both cursor values from the slider state. Almost all state is static and shared by
 * paint, the key handlers and RepeatTask, and alternateMode picks which colour a key affects.
 * Confirming with key 5 or the back key stores both colours in PaintCanvas3.brushColor and
 * altBrushColor and returns to TallaVex.workScreen. A held key starts a Timer whose RepeatTask
 * sends the key again, gated by the painted flag that paint sets.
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
import javax.microedition.lcdui.Image;

/**
 * Implements CommandListener only so it can register itself; commandAction is empty, so every
 * action arrives through key and pointer events.
 */
public class ColorPickerCanvas extends Canvas implements CommandListener {
    /**
     * Row and column counters reused by paint's loops; index also serves as the 0..255 clearing
     * index and as the x pixel in the slider loops, so its value after a paint is whatever the
     * last loop left.
     */
    static int row;
    static int index;
    /**
     * Output of hueToRgb together with hueRed and hueGreen; paint also sets all three to 128 while
     * drawing the grey bar, so they hold a hue only right after a hueToRgb call.
     */
    static int hueBlue;
    /**
     * Icon passed to every title drawing call; it is not assigned anywhere in this class.
     */
    static Image image;
    /**
     * Components last decoded by rgb332ToColor: red and green run 0..7, blue 0..3.
     */
    static int paletteBlue;
    /**
     * Height of the slider region below top, set on a slider full redraw; the hue and grey bars
     * take its outer thirds and the two brightness bars split the middle third.
     */
    static int sliderArea;
    /**
     * Pure RGB of the secondary hue, copied because hueToRgb(primaryHue) overwrites the shared hue
     * fields before the brightness bars are drawn.
     */
    static int secondHueRed;
    static int hueGreen;
    static int paletteGreen;
    /**
     * One flag per palette index; when showUsage is on, each index that occurs in
     * PaintCanvas3.cellData is set.
     */
    static boolean[] usedColors;
    /**
     * Left margin that centres the 16 grid columns within the canvas width.
     */
    static int gridOffsetX;
    /**
     * Cell of the primary frame at the last paint; the next paint draws it grey to erase the old
     * frame. previousSecondary does the same for the secondary frame.
     */
    static int previousPrimary;
    static int paletteRed;
    /**
     * Requests that the static parts be drawn again (first paint, size change, mode switch, usage
     * toggle); paint clears it once they are drawn.
     */
    static boolean fullRedraw;
    static boolean sliderMode;
    static int secondHueGreen;
    /**
     * Bar width in pixels; paint first sets it to canvasWidth - labelWidth for the static hue and
     * grey bars, then narrows it by 7 for the brightness bars and markers.
     */
    static int sliderWidth;
    /**
     * True when keys and taps act on the primary colour in cursorIndexA, false when they act on
     * the secondary in cursorIndexB.
     */
    static boolean alternateMode;
    static int secondHueBlue;
    /**
     * Last key handled in grid mode; it is only written in this class.
     */
    static int lastKey;
    static int hueRed;
    /**
     * Counts the repeats of a held key; RepeatTask and slider-mode keyPressed each increment it,
     * and the slider step grows from 5 to 10 once it reaches 3.
     */
    static int repeatCount;
    static int previousSecondary;
    static int x;
    static boolean holdFlag = false;
    static int counter = 0;
    /**
     * Primary colour value. In grid mode it is a cell index 0..255 (row*16 + column); in slider
     * mode it is the unsigned byte of the packed slider colour; after confirming without
     * dualBuffer it is the value read back from pixel (0,0).
     */
    static int cursorIndexA = 0;
    /**
     * Secondary counterpart of cursorIndexA; its start value of 255 puts its frame in the
     * bottom-right cell while the primary frame starts top-left.
     */
    static int cursorIndexB = 255;
    /**
     * Grid positions saved on entering slider mode, on confirming and on handing off to
     * ColorPickerCanvas2; they are restored on leaving slider mode when dualBuffer is off.
     */
    static int savedPrimary = 0;
    static int savedSecondary = 255;
    /**
     * Centre soft-key text, naming the colour that is currently active.
     */
    static String softKeyLabel = "";
    /**
     * Amount a slider key changes a value: 1 for a single press, then 5 and later 10 while the key
     * is held.
     */
    static int step = 1;
    /**
     * When on, grid cells whose index occurs in the image get a grey marker strip; it is toggled
     * by keyUsage, only with dualBuffer in grid mode.
     */
    static boolean showUsage = false;
    /**
     * Starts true, so every grid full redraw makes the primary colour active; when false, one
     * redraw keeps the current choice and sets it back to true.
     */
    static boolean shownOnce = true;
    /**
     * Asks paint to redraw the two brightness bars, which depend only on the chosen hues; it is
     * cleared after each slider paint.
     */
    static boolean gradientDirty = false;
    /**
     * Slider state for the primary colour, each 0..255: hue position, brightness level (0 is
     * black, 128 the pure hue, 255 near white) and grey value. primaryGrayMode 1 makes the grey
     * value decide the colour.
     */
    static int primaryHue = 0;
    static int primaryLevel = 0;
    static int primaryGray = 0;
    static int primaryGrayMode = 0;
    /**
     * The same slider state for the secondary colour.
     */
    static int secondaryHue = 0;
    static int secondaryLevel = 0;
    static int secondaryGray = 0;
    static int secondaryGrayMode = 0;
    /**
     * The Displayable that was current when handing off to ColorPickerCanvas2; it is only written
     * in this class.
     */
    static Displayable previousDisplay = null;
    /**
     * Key code that RepeatTask sends again while a key is held.
     */
    static int repeatKey = 0;
    /**
     * Set at the end of each full paint; RepeatTask clears it, so the next repeated key waits for
     * the previous repaint.
     */
    static boolean painted = false;
    /**
     * True from the first keyRepeated until the next keyReleased; while it is true repeatTimer
     * runs and slider keys use the larger step.
     */
    static boolean repeating = false;
    /**
     * Created for each hold and cancelled on release; a java.util.Timer cannot be reused after
     * cancel, so keyRepeated makes a new one each time.
     */
    Timer repeatTimer;
    RepeatTask repeatTask;

    /**
     * Full-screen mode may throw on some devices, so its exception is swallowed; a failure in init
     * is only printed.
     */
    public ColorPickerCanvas() {
        try {
            setFullScreenMode(true);
        } catch (Exception ignored) {}
        try {
            init();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Expands an RGB 3-3-2 palette index into an opaque colour.
    static int rgb332ToColor(int value) {
        // Red takes the top three bits (value/32), green the next three and blue the low two;
        // scaling by 3643/100 and by 85 stretches the maxima 7 and 3 to 255. Example: 200 gives
        // red 6 → 218, green 2 → 72 and blue 0 → 0.
        paletteRed = value / 32;
        paletteGreen = value % 32 / 4;
        paletteBlue = value % 4;
        return PaintCanvas3.argbOf(255, paletteRed * 3643 / 100, paletteGreen * 3643 / 100, paletteBlue * 85);
    }

    // Maps a position on a hue bar of the given length to hueRed/hueGreen/hueBlue.
    static void hueToRgb(int position, int range) {
        // The bar is cut into six segments of range/6, each holding one channel at 255 and another
        // at 0 while the third ramps. With range 255 a segment is 42 long, so position 21 gives
        // (255, 127, 0). A range below 6 makes range/6 zero, and these divisions then throw
        // ArithmeticException.
        if (position < range / 6) {
            hueRed = 255;
            hueGreen = position * 255 / (range / 6);
            hueBlue = 0;
        }
        if (position >= range / 6 & position < range / 3) {
            hueRed = (range / 6 - (position - range / 6)) * 255 / (range / 6);
            hueGreen = 255;
            hueBlue = 0;
        }
        if (position >= range / 3 & position < range / 2) {
            hueRed = 0;
            hueGreen = 255;
            hueBlue = (position - range / 3) * 255 / (range / 6);
        }
        if (position >= range / 2 & position < range * 2 / 3) {
            hueRed = 0;
            hueGreen = (range / 6 - (position - range / 2)) * 255 / (range / 6);
            hueBlue = 255;
        }
        if (position >= range * 2 / 3 & position < range * 5 / 6) {
            hueRed = (position - range * 2 / 3) * 255 / (range / 6);
            hueGreen = 0;
            hueBlue = 255;
        }
        if (position >= range * 5 / 6) {
            hueRed = 255;
            hueGreen = 0;
            hueBlue = (range / 6 - (position - range * 5 / 6)) * 255 / (range / 6);
        }
        // Integer rounding can push results out of 0..255, and these clamps bound them. With range
        // 255, position 255 falls in the last segment and blue becomes (42 - 43) * 255 / 42 = -6,
        // which is clamped to 0.
        if (hueRed < 0) {
            hueRed = 0;
        }
        if (hueGreen < 0) {
            hueGreen = 0;
        }
        if (hueBlue < 0) {
            hueBlue = 0;
        }
        if (hueRed > 255) {
            hueRed = 255;
        }
        if (hueGreen > 255) {
            hueGreen = 255;
        }
        if (hueBlue > 255) {
            hueBlue = 255;
        }
    }

    /**
     * Builds an uppercase six-digit RRGGBB string and gives any one-digit component a leading
     * zero; a colour with components 10, 255 and 0 gives 0AFF00. Callers pass full colours as well
     * as raw cursor values.
     */
    static String colorToHex(int color) {
        String red = Integer.toHexString(PaintCanvas3.redOf(color)).toUpperCase();
        String green = Integer.toHexString(PaintCanvas3.greenOf(color)).toUpperCase();
        String blue = Integer.toHexString(PaintCanvas3.blueOf(color)).toUpperCase();
        String redHex = red.length() == 1 ? "0".concat(red) : red;
        String greenHex = green.length() == 1 ? "0".concat(green) : green;
        String blueHex = blue.length() == 1 ? "0".concat(blue) : blue;
        return new StringBuffer(redHex).append(greenHex).append(blueHex).toString();
    }

    /**
     * Sets fullRedraw so the first paint draws the title and the whole grid, and registers this
     * canvas as its own command listener.
     */
    private void init() throws Exception {
        fullRedraw = true;
        setCommandListener(this);
    }

    /**
     * Saves only the active cursor's cell before it moves, so the next paint draws a grey frame
     * over the old position; the inactive cursor's previous value is left unchanged.
     */
    public void rememberCursor() {
        if (alternateMode) {
            previousPrimary = cursorIndexA;
        } else {
            previousSecondary = cursorIndexB;
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {}

    /**
     * Wraps within the row: from the last column (15, 31, …) the index goes back 15 to the first
     * cell of the same row, so 47 becomes 32.
     */
    public void moveRight() {
        if (alternateMode) {
            if ((cursorIndexA + 1) % 16 == 0) {
                cursorIndexA -= 15;
            } else {
                cursorIndexA++;
            }
        } else if ((cursorIndexB + 1) % 16 == 0) {
            cursorIndexB -= 15;
        } else {
            cursorIndexB++;
        }
    }

    /**
     * Wraps within the column: moving up from row 0 adds 256, so 5 becomes -11 and then 245, the
     * same column in row 15.
     */
    public void moveUp() {
        if (alternateMode) {
            cursorIndexA -= 16;
            if (cursorIndexA < 0) {
                cursorIndexA += 256;
            }
        } else {
            cursorIndexB -= 16;
            if (cursorIndexB < 0) {
                cursorIndexB += 256;
            }
        }
    }

    /**
     * Mirror of moveUp: 250 + 16 = 266 wraps to 10.
     */
    public void moveDown() {
        if (alternateMode) {
            cursorIndexA += 16;
            if (cursorIndexA > 255) {
                cursorIndexA -= 256;
            }
        } else {
            cursorIndexB += 16;
            if (cursorIndexB > 255) {
                cursorIndexB -= 256;
            }
        }
    }

    /**
     * From the first column the index goes forward 15 to the last cell of the same row, so 32
     * becomes 47.
     */
    public void moveLeft() {
        if (alternateMode) {
            if (cursorIndexA % 16 == 0) {
                cursorIndexA += 15;
            } else {
                cursorIndexA--;
            }
        } else if (cursorIndexB % 16 == 0) {
            cursorIndexB += 15;
        } else {
            cursorIndexB--;
        }
    }

    /**
     * Central input handler, also called by pointerPressed, keyRepeated and RepeatTask. Codes
     * 49..57 are the MIDP digit keys 1..9; key 5 (53) or keyBack confirms, and the other digits
     * move the grid cursor or change slider values, depending on sliderMode.
     */
    @Override
    public void keyPressed(int keyCode) {
        // The mixer key switches between grid and slider mode, but only while
        // PaintUtils.isPaletteValid() holds. Entering slider mode saves the grid positions;
        // leaving it without dualBuffer restores them, because slider mode filled the cursors with
        // packed colours.
        if (keyCode == PaintCanvas3.keyMixer & PaintUtils.isPaletteValid()) {
            // keyReleased ignores its argument, so this call just stops any running repeat before
            // the mode changes.
            keyReleased(2000000);
            if (sliderMode) {
                if (!PaintCanvas3.dualBuffer) {
                    cursorIndexA = savedPrimary;
                    cursorIndexB = savedSecondary;
                }
            } else {
                savedPrimary = cursorIndexA;
                savedSecondary = cursorIndexB;
            }
            sliderMode = !sliderMode;
            // Together with fullRedraw, this makes the next paint draw the new mode's whole
            // layout, and serviceRepaints runs that paint before continuing.
            gradientDirty = true;
            fullRedraw = true;
            repaint();
            serviceRepaints();
        }
        // Cancel and toggle switch which colour is active and ask for the brightness bars to be
        // redrawn.
        if (keyCode == PaintCanvas3.keyCancel | keyCode == PaintCanvas3.keyToggle) {
            alternateMode = !alternateMode;
            gradientDirty = true;
        }
        // Confirm stores both colours as brush colours and leaves for the work screen; the form
        // stored depends on the mode, as the three branches show.
        if (keyCode == 53 | keyCode == PaintCanvas3.keyBack) {
            // With dualBuffer the cursors already hold palette values, so they are stored as they
            // are.
            if (PaintCanvas3.dualBuffer) {
                PaintCanvas3.brushColor = cursorIndexA;
                PaintCanvas3.altBrushColor = cursorIndexB;
            } else if (sliderMode) {
                // round-trip both colours through pixel (0,0) to get their stored form
                int savedPixel = PaintCanvas3.readCachedPixel(0, 0);
                PaintCanvas3.setGotoCell(0, 0, cursorIndexA);
                cursorIndexA = PaintCanvas3.readCachedPixel(0, 0);
                PaintCanvas3.setGotoCell(0, 0, cursorIndexB);
                cursorIndexB = PaintCanvas3.readCachedPixel(0, 0);
                // Writes back the pixel that the round trip borrowed, so the image ends unchanged.
                PaintCanvas3.setGotoCell(0, 0, savedPixel);
                PaintCanvas3.brushColor = cursorIndexA;
                PaintCanvas3.altBrushColor = cursorIndexB;
            } else {
                // Grid mode without dualBuffer: the cursors are 3-3-2 values, so each one is
                // expanded to RGB before the pixel round trip. The grid positions are saved first
                // because the cursors are then overwritten with the stored values.
                savedPrimary = cursorIndexA;
                savedSecondary = cursorIndexB;
                int savedPixel = PaintCanvas3.readCachedPixel(0, 0);
                PaintCanvas3.setGotoCell(0, 0, rgb332ToColor(cursorIndexA));
                cursorIndexA = PaintCanvas3.readCachedPixel(0, 0);
                PaintCanvas3.setGotoCell(0, 0, rgb332ToColor(cursorIndexB));
                cursorIndexB = PaintCanvas3.readCachedPixel(0, 0);
                PaintCanvas3.setGotoCell(0, 0, savedPixel);
                PaintCanvas3.brushColor = cursorIndexA;
                PaintCanvas3.altBrushColor = cursorIndexB;
            }
            // Asks the work canvas to redraw with the new colours; the repeat is stopped before
            // the screen changes so no RepeatTask tick reaches a hidden canvas.
            PaintCanvas3.needsRedraw = true;
            keyReleased(2000000);
            PaintCanvas3.setScreen(TallaVex.workScreen);
        } else {
            // Grid mode: digits move the active cursor, and a diagonal is made of two moves. Each
            // move calls rememberCursor first so paint can erase the old frame.
            if (!sliderMode) {
                lastKey = keyCode;
                // The usage overlay is only offered with dualBuffer, where cells are palette
                // values that can be matched against cellData.
                if (keyCode == PaintCanvas3.keyUsage & PaintCanvas3.dualBuffer) {
                    showUsage = !showUsage;
                    fullRedraw = true;
                    repaint();
                    serviceRepaints();
                }
                // 1 moves up-left, 7 down-left, 3 up-right and 9 down-right; 2, 4, 6 and 8 move
                // up, left, right and down.
                if (keyCode == 49) {
                    rememberCursor();
                    moveLeft();
                    moveUp();
                }
                if (keyCode == 55) {
                    rememberCursor();
                    moveLeft();
                    moveDown();
                }
                if (keyCode == 51) {
                    rememberCursor();
                    moveRight();
                    moveUp();
                }
                if (keyCode == 57) {
                    rememberCursor();
                    moveRight();
                    moveDown();
                }
                if (keyCode == 54) {
                    rememberCursor();
                    moveRight();
                }
                if (keyCode == 52) {
                    rememberCursor();
                    moveLeft();
                }
                if (keyCode == 56) {
                    rememberCursor();
                    moveDown();
                }
                if (keyCode == 50) {
                    rememberCursor();
                    moveUp();
                }
                // Hands both cursors to ColorPickerCanvas2, records the current displayable and sets
                // the pending action. It returns before the repaint below because this canvas is no
                // longer shown.
                if (keyCode == PaintCanvas3.keyLeftSoft) {
                    savedPrimary = cursorIndexA;
                    savedSecondary = cursorIndexB;
                    ColorPickerCanvas2.firstIndex = cursorIndexA;
                    ColorPickerCanvas2.secondIndex = cursorIndexB;
                    previousDisplay = Display.getDisplay(TallaVex.instance).getCurrent();
                    PaintCanvas3.pendingCommand = "ced";
                    keyReleased(2000000);
                    PaintCanvas3.setScreen(TallaVex.workScreen);
                    return;
                }
            } else {
                // held keys speed up the slider after a few repeats
                if (repeating) {
                    // repeatCount rises here and in RepeatTask. With the keypad hidden, the first
                    // timed repeat sees 2 and steps by 5, and the second sees 4 and steps by 10. A
                    // fresh press resets the step to 1.
                    repeatCount++;
                    if (repeatCount < 3) {
                        step = 5;
                    } else {
                        step = 10;
                    }
                    holdFlag = false;
                    // Repeats clear gradientDirty so level and grey changes skip the bar loop,
                    // since those bars depend only on hue; the hue keys below set it again.
                    gradientDirty = false;
                } else {
                    step = 1;
                    repeatCount = 0;
                }
                // Keys 1 and 3 lower and raise the active hue. Crossing an end jumps to the other
                // end instead of wrapping by the overshoot, so hue 2 minus step 5 becomes 255, not
                // 252. A hue change leaves grey mode and marks the brightness bars dirty.
                if (keyCode == 49) {
                    gradientDirty = true;
                    if (alternateMode) {
                        primaryGrayMode = 0;
                        primaryHue -= step;
                        if (primaryHue < 0) {
                            primaryHue = 255;
                        }
                    } else {
                        secondaryGrayMode = 0;
                        secondaryHue -= step;
                        if (secondaryHue < 0) {
                            secondaryHue = 255;
                        }
                    }
                }
                if (keyCode == 51) {
                    gradientDirty = true;
                    if (alternateMode) {
                        primaryGrayMode = 0;
                        primaryHue += step;
                        if (primaryHue > 255) {
                            primaryHue = 0;
                        }
                    } else {
                        secondaryGrayMode = 0;
                        secondaryHue += step;
                        if (secondaryHue > 255) {
                            secondaryHue = 0;
                        }
                    }
                }
                // Keys 4 and 6 change the brightness level with the same end jumps; the bars do
                // not depend on level, so gradientDirty is left as it is.
                if (keyCode == 52) {
                    if (alternateMode) {
                        primaryGrayMode = 0;
                        primaryLevel -= step;
                        if (primaryLevel < 0) {
                            primaryLevel = 255;
                        }
                    } else {
                        secondaryGrayMode = 0;
                        secondaryLevel -= step;
                        if (secondaryLevel < 0) {
                            secondaryLevel = 255;
                        }
                    }
                }
                if (keyCode == 54) {
                    if (alternateMode) {
                        primaryGrayMode = 0;
                        primaryLevel += step;
                        if (primaryLevel > 255) {
                            primaryLevel = 0;
                        }
                    } else {
                        secondaryGrayMode = 0;
                        secondaryLevel += step;
                        if (secondaryLevel > 255) {
                            secondaryLevel = 0;
                        }
                    }
                }
                // Keys 7 and 9 change the grey value and put that colour in grey mode, so paint
                // builds it from the grey value alone; any hue or level key switches it back.
                if (keyCode == 55) {
                    if (alternateMode) {
                        primaryGrayMode = 1;
                        primaryGray -= step;
                        if (primaryGray < 0) {
                            primaryGray = 255;
                        }
                    } else {
                        secondaryGrayMode = 1;
                        secondaryGray -= step;
                        if (secondaryGray < 0) {
                            secondaryGray = 255;
                        }
                    }
                }
                if (keyCode == 57) {
                    if (alternateMode) {
                        primaryGrayMode = 1;
                        primaryGray += step;
                        if (primaryGray > 255) {
                            primaryGray = 0;
                        }
                    } else {
                        secondaryGrayMode = 1;
                        secondaryGray += step;
                        if (secondaryGray > 255) {
                            secondaryGray = 0;
                        }
                    }
                }
            }
            // Every key other than confirm repaints at once; serviceRepaints makes paint finish
            // before this returns, and that paint sets painted for RepeatTask.
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Ignores which key was released: any release, including the internal value 2000000, cancels
     * the repeat. Failures from cancel are swallowed, and the timer field is cleared so the next
     * hold creates a new Timer.
     */
    @Override
    public void keyReleased(int keyCode) {
        if (repeating) {
            try {
                repeatTimer.cancel();
            } catch (Exception ignored) {}
            repeatTimer = null;
            repeating = false;
        }
    }

    /**
     * Only the first repeat event of a hold does anything. It sends the key once at step 1,
     * because repeating is still false during that call, then starts a Timer that runs RepeatTask
     * every 150 ms after a 150 ms delay. Later platform repeat events are ignored while the timer
     * runs.
     */
    @Override
    public void keyRepeated(int keyCode) {
        if (!repeating) {
            repeatKey = keyCode;
            repeatCount = 0;
            keyPressed(repeatKey);
            repeating = true;
            repeatTimer = new Timer();
            repeatTask = new RepeatTask(this);
            repeatTimer.schedule(repeatTask, 150L, 150L);
        }
    }

    /**
     * Stops the repeat when the canvas leaves the screen, so a held key cannot keep changing
     * values while hidden.
     */
    @Override
    protected void hideNotify() {
        keyReleased(2000000);
    }

    /**
     * Draws only the on-screen keypad when a pointer release has set MainCanvas2.pendingRelease;
     * otherwise it draws the grid or the slider view. Static parts are drawn only while fullRedraw
     * is set, while cursor frames, labels, markers and previews are drawn on every paint.
     */
    @Override
    protected void paint(Graphics graphics) {
        if (MainCanvas2.pendingRelease) {
            MainCanvas2.pendingRelease = false;
            Painter.drawKeypad(graphics);
        } else {
            // A size change lays the view out again through PaintUtils.setViewSize and forces a
            // full redraw.
            if (PaintCanvas3.lastWidth != getWidth() | PaintCanvas3.lastHeight != getHeight()) {
                PaintUtils.setViewSize(getWidth(), getHeight());
                fullRedraw = true;
            }
            Painter.drawKeypad(graphics);
            // On a full redraw with dualBuffer, drops back to grid mode if the palette has become
            // invalid, matching the check the mixer key makes before it enters slider mode.
            if (fullRedraw & sliderMode && PaintCanvas3.dualBuffer && !PaintUtils.isPaletteValid()) {
                sliderMode = false;
            }
            if (!sliderMode) {
                // The grid lies between gridTop and canvasHeight - gridBottom, leaving room for
                // the title and the soft keys. The gap between cells is 1/80 of the width, so a
                // 240-pixel width gives gap 3 and halfGap 1.
                int gridTop = Painter.getSmallFontHeight() + 6;
                int gridBottom = Painter.getSmallFontHeight() + 1;
                int gap = PaintCanvas3.canvasWidth / 80;
                int halfGap = gap / 2;
                if (fullRedraw) {
                    fullRedraw = false;
                    // With shownOnce at its initial true, every full redraw makes the primary
                    // colour active.
                    if (!shownOnce) {
                        shownOnce = true;
                    } else {
                        alternateMode = true;
                    }
                    Painter.drawTitleWithIcon(graphics, Strings.get(197), image);
                    // Cell width is (canvasWidth - 5) / 16 and the margin centres the 16 cells: at
                    // width 240 a cell is 14 px, the grid is 224 px and the margin is (240 - 224 +
                    // 1) / 2 = 8.
                    gridOffsetX = (PaintCanvas3.canvasWidth - 5) / 16;
                    gridOffsetX = (PaintCanvas3.canvasWidth - gridOffsetX * 16 + 1) / 2;
                    // After a full redraw the previous positions equal the current ones, so the
                    // grey erase frames land on the cursor cells and the coloured frames then
                    // cover them.
                    previousPrimary = cursorIndexA;
                    previousSecondary = cursorIndexB;
                    // Height of the usage strip, about a third of a cell. At height 320 with a 16
                    // px font, (320 - 32 - 6) / 16 = 17, minus 1 is 16, and divided by 3 gives 5;
                    // the result is never below 1.
                    int markerHeight = ((PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - 6) / 16 - 1) / 3;
                    if (markerHeight < 1) {
                        markerHeight = 1;
                    }
                    if (showUsage) {
                        // mark every palette entry used in the image
                        index = 0;
                        while (index < 256) {
                            usedColors[index] = false;
                            index++;
                        }
                        row = 0;
                        // cellData is indexed [x][y], and toUnsignedByte turns each stored byte
                        // into 0..255, which is a valid usedColors index.
                        while (row < PaintCanvas3.imageHeight) {
                            index = 0;
                            while (index < PaintCanvas3.imageWidth) {
                                usedColors[PaintCanvas3.toUnsignedByte(PaintCanvas3.cellData[index][row])] = true;
                                index++;
                            }
                            row++;
                        }
                    }
                    // Draws all 256 cells row by row, where row*16 + index is the cell's value.
                    // Each cell is inset by halfGap and shrunk by gap so that neighbouring cells
                    // stay apart.
                    row = 0;
                    while (row < 16) {
                        index = 0;
                        while (index < 16) {
                            if (PaintCanvas3.dualBuffer) {
                                graphics.setColor(PaintCanvas3.packPaletteColor(row * 16 + index));
                            } else {
                                graphics.setColor(rgb332ToColor(row * 16 + index));
                            }
                            graphics.fillRect(gridOffsetX + halfGap + (PaintCanvas3.canvasWidth - 5) / 16 * index,
                                    gridTop + 1 + halfGap + row * ((PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16),
                                    (PaintCanvas3.canvasWidth - 5) / 16 - gap,
                                    (PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16 - gap);
                            // A used index gets a grey strip across the top of its cell, with
                            // black one-pixel ticks at the left edge and just inside the right
                            // edge.
                            if (showUsage & usedColors[row * 16 + index]) {
                                graphics.setColor(196, 196, 196);
                                graphics.fillRect(gridOffsetX + (PaintCanvas3.canvasWidth - 5) / 16 * index,
                                        gridTop + 1 + row * ((PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16),
                                        (PaintCanvas3.canvasWidth - 5) / 16 - 1, markerHeight);
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(gridOffsetX + (PaintCanvas3.canvasWidth - 5) / 16 * index,
                                        gridTop + 1 + row * ((PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16), 1,
                                        markerHeight);
                                graphics.fillRect(gridOffsetX + (PaintCanvas3.canvasWidth - 5) / 16 * index + (PaintCanvas3.canvasWidth - 5) / 16 - 2,
                                        gridTop + 1 + row * ((PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16), 1, markerHeight);
                            }
                            index++;
                        }
                        row++;
                    }
                }
                // When platformTag is the very same String object as this literal (== compares
                // references), the title and the whole grid are drawn again on every paint. The
                // layout matches the full redraw, but the previous-cursor fields and alternateMode
                // are not reset.
                if (MainCanvas2.platformTag == "-=Sony Ericsson=-") {
                    Painter.drawTitleWithIcon(graphics, Strings.get(197), image);
                    gridOffsetX = (PaintCanvas3.canvasWidth - 5) / 16;
                    gridOffsetX = (PaintCanvas3.canvasWidth - gridOffsetX * 16 + 1) / 2;
                    int markerHeight = ((PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - 6) / 16 - 1) / 3;
                    if (markerHeight < 1) {
                        markerHeight = 1;
                    }
                    if (showUsage) {
                        index = 0;
                        while (index < 256) {
                            usedColors[index] = false;
                            index++;
                        }
                        row = 0;
                        while (row < PaintCanvas3.imageHeight) {
                            index = 0;
                            while (index < PaintCanvas3.imageWidth) {
                                usedColors[PaintCanvas3.toUnsignedByte(PaintCanvas3.cellData[index][row])] = true;
                                index++;
                            }
                            row++;
                        }
                    }
                    row = 0;
                    while (row < 16) {
                        index = 0;
                        while (index < 16) {
                            if (PaintCanvas3.dualBuffer) {
                                graphics.setColor(PaintCanvas3.packPaletteColor(row * 16 + index));
                            } else {
                                graphics.setColor(rgb332ToColor(row * 16 + index));
                            }
                            graphics.fillRect(gridOffsetX + halfGap + (PaintCanvas3.canvasWidth - 5) / 16 * index,
                                    gridTop + 1 + halfGap + row * ((PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16),
                                    (PaintCanvas3.canvasWidth - 5) / 16 - gap,
                                    (PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16 - gap);
                            if (showUsage & usedColors[row * 16 + index]) {
                                graphics.setColor(196, 196, 196);
                                graphics.fillRect(gridOffsetX + (PaintCanvas3.canvasWidth - 5) / 16 * index,
                                        gridTop + 1 + row * ((PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16),
                                        (PaintCanvas3.canvasWidth - 5) / 16 - 1, markerHeight);
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(gridOffsetX + (PaintCanvas3.canvasWidth - 5) / 16 * index,
                                        gridTop + 1 + row * ((PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16), 1,
                                        markerHeight);
                                graphics.fillRect(gridOffsetX + (PaintCanvas3.canvasWidth - 5) / 16 * index + (PaintCanvas3.canvasWidth - 5) / 16 - 2,
                                        gridTop + 1 + row * ((PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16), 1, markerHeight);
                            }
                            index++;
                        }
                        row++;
                    }
                }
                // The title bar shows the active colour. With dualBuffer it shows the cell index
                // followed by colorToHex of that index value; otherwise it shows the RRGGBB of the
                // 3-3-2 expansion.
                Painter.drawTitleBarWithIcon(graphics,
                        PaintCanvas3.dualBuffer
                        ? alternateMode
                        ? new StringBuffer(Integer.toString(cursorIndexA)).append(" ").append(colorToHex(cursorIndexA)).toString()
                        : new StringBuffer(Integer.toString(cursorIndexB)).append(" ").append(colorToHex(cursorIndexB)).toString()
                        : alternateMode ? colorToHex(rgb332ToColor(cursorIndexA)) : colorToHex(rgb332ToColor(cursorIndexB)), image);
                // The centre soft key names the active colour, and the left key's text differs
                // between dualBuffer and 3-3-2 mode.
                if (alternateMode) {
                    softKeyLabel = Strings.get(198);
                } else {
                    softKeyLabel = Strings.get(199);
                }
                if (PaintCanvas3.dualBuffer) {
                    Painter.drawSoftKeysWithCenter(graphics, Strings.get(200), true, softKeyLabel, true, Strings.get(15), true);
                } else {
                    Painter.drawSoftKeysWithCenter(graphics, Strings.get(565), true, softKeyLabel, true, Strings.get(15), true);
                }
                // grey frames over the previous cursor cells
                graphics.setColor(196, 196, 196);
                // Each frame is drawn halfGap + 1 times, each pass one pixel further in and two
                // pixels smaller, which gives a border as thick as the gap. Grey goes over the
                // previous positions first, so a cursor that moved leaves no coloured frame
                // behind.
                index = 0;
                while (index <= halfGap) {
                    graphics.drawRect(gridOffsetX - 1 + (PaintCanvas3.canvasWidth - 5) / 16 * (previousPrimary % 16) + index,
                            (PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16 * (previousPrimary / 16) + gridTop + index,
                            (PaintCanvas3.canvasWidth - 5) / 16 - index * 2,
                            (PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16 - index * 2);
                    index++;
                }
                index = 0;
                while (index <= halfGap) {
                    graphics.drawRect(gridOffsetX - 1 + (PaintCanvas3.canvasWidth - 5) / 16 * (previousSecondary % 16) + index,
                            (PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16 * (previousSecondary / 16) + gridTop + index,
                            (PaintCanvas3.canvasWidth - 5) / 16 - index * 2,
                            (PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16 - index * 2);
                    index++;
                }
                // The primary frame is red and the secondary blue; both are drawn after the grey
                // frames, so the grey never covers them.
                graphics.setColor(255, 0, 0);
                index = 0;
                while (index <= halfGap) {
                    graphics.drawRect(gridOffsetX - 1 + (PaintCanvas3.canvasWidth - 5) / 16 * (cursorIndexA % 16) + index,
                            (PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16 * (cursorIndexA / 16) + gridTop + index,
                            (PaintCanvas3.canvasWidth - 5) / 16 - index * 2,
                            (PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16 - index * 2);
                    index++;
                }
                // When both cursors share a cell the blue frame is dotted so the red one below
                // stays visible; the stroke is set back to solid afterwards.
                if (cursorIndexA == cursorIndexB) {
                    graphics.setStrokeStyle(Graphics.DOTTED);
                }
                graphics.setColor(0, 0, 255);
                index = 0;
                while (index <= halfGap) {
                    graphics.drawRect(gridOffsetX - 1 + (PaintCanvas3.canvasWidth - 5) / 16 * (cursorIndexB % 16) + index,
                            (PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16 * (cursorIndexB / 16) + gridTop + index,
                            (PaintCanvas3.canvasWidth - 5) / 16 - index * 2,
                            (PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16 - index * 2);
                    index++;
                }
                graphics.setStrokeStyle(Graphics.SOLID);
            } else {
                // Slider layout: bars run from x = 4 across sliderWidth pixels between top and top
                // + sliderArea, and the value column at the right is labelWidth wide, room for
                // "255" plus 5 px. Marker triangles are a thirtieth of the area high, at least 2,
                // and reach halfMarker pixels (at least 1) to each side of their tip.
                int top = Painter.getSmallFontHeight() + 10;
                int bottom = Painter.getSmallFontHeight() + 1;
                int markerSize = (PaintCanvas3.canvasHeight - bottom - top - 5) / 30;
                if (markerSize < 2) {
                    markerSize = 2;
                }
                int halfMarker = markerSize / 2;
                if (halfMarker == 0) {
                    halfMarker = 1;
                }
                if (halfMarker / 2 == 0) {}
                int labelWidth = Painter.getStringWidth("255") + 5;
                // Full redraw: draws the static hue bar (top third) and grey bar (bottom third)
                // once, forces the brightness bars through gradientDirty and makes the primary
                // colour active.
                if (fullRedraw) {
                    fullRedraw = false;
                    alternateMode = true;
                    gradientDirty = true;
                    Painter.drawTitleWithIcon(graphics, Strings.get(197), image);
                    sliderWidth = PaintCanvas3.canvasWidth - labelWidth;
                    hueRed = 0;
                    hueGreen = 0;
                    hueBlue = 0;
                    sliderArea = PaintCanvas3.canvasHeight - bottom - top - 5;
                    // hue bar on top, grey bar at the bottom
                    index = 4;
                    while (index <= sliderWidth + 4) {
                        int position = index - 4;
                        hueToRgb(position, sliderWidth);
                        // Every bar colour passes through PaintUtils.packColor and
                        // PaintCanvas3.packPaletteColor, so the bars show colours in their stored
                        // form rather than the exact RGB.
                        graphics.setColor(PaintCanvas3.packPaletteColor(PaintUtils.packColor(hueRed, hueGreen, hueBlue)));
                        graphics.drawLine(index, top, index, sliderArea / 3 + top);
                        // The hue fields are reused as the grey midpoint 128: the left half ramps
                        // from black to 128 and the right half from 128 to 255. With sliderWidth
                        // 200, offset 50 gives 128 * 50 / 100 = 64 and offset 150 gives 128 + 50 *
                        // 127 / 100 = 191.
                        hueRed = 128;
                        hueGreen = 128;
                        hueBlue = 128;
                        if (position < sliderWidth / 2) {
                            graphics.setColor(PaintCanvas3.packPaletteColor(PaintUtils.packColor(hueRed * position / (sliderWidth / 2),
                                    hueGreen * position / (sliderWidth / 2), position * hueBlue / (sliderWidth / 2))));
                        } else {
                            int red = hueRed + (position - sliderWidth / 2) * (255 - hueRed) / (sliderWidth / 2);
                            int green = hueGreen + (position - sliderWidth / 2) * (255 - hueGreen) / (sliderWidth / 2);
                            int baseBlue = hueBlue;
                            graphics.setColor(PaintCanvas3.packPaletteColor(PaintUtils.packColor(red, green,
                                    (position - sliderWidth / 2) * (255 - hueBlue) / (sliderWidth / 2) + baseBlue)));
                        }
                        graphics.drawLine(index, sliderArea * 2 / 3 + top, index, sliderArea + top);
                        index++;
                    }
                }
                if (alternateMode) {
                    softKeyLabel = Strings.get(198);
                } else {
                    softKeyLabel = Strings.get(199);
                }
                Painter.drawSoftKeysWithCenter(graphics, "", true, softKeyLabel, true, Strings.get(15), true);
                // The secondary hue is computed first and copied aside, which leaves the primary
                // hue in hueRed, hueGreen and hueBlue for the primary brightness bar.
                hueToRgb(secondaryHue, 255);
                secondHueRed = hueRed;
                secondHueGreen = hueGreen;
                secondHueBlue = hueBlue;
                hueToRgb(primaryHue, 255);
                // The dynamic parts use a bar 7 px narrower than the static bars: 4 px on the left
                // plus 3 px before the value column.
                sliderWidth = PaintCanvas3.canvasWidth - 4 - labelWidth - 3;
                // Brightness bars: primary between sliderArea/3 and sliderArea/2, secondary
                // between sliderArea/2 and 2*sliderArea/3. Each ramps from black to the pure hue
                // over its left half and from the hue to white over its right half; the right half
                // divides by sliderWidth - sliderWidth/2 so an odd width still ends at exactly
                // 255.
                if (gradientDirty) {
                    // brightness bars for the selected primary and secondary hues
                    index = 4;
                    while (index <= sliderWidth + 4) {
                        int position = index - 4;
                        if (position < sliderWidth / 2) {
                            graphics.setColor(PaintCanvas3.packPaletteColor(PaintUtils.packColor(hueRed * position / (sliderWidth / 2),
                                    hueGreen * position / (sliderWidth / 2), hueBlue * position / (sliderWidth / 2))));
                        } else {
                            graphics.setColor(PaintCanvas3.packPaletteColor(PaintUtils.packColor(
                                    hueRed + (position - sliderWidth / 2) * (255 - hueRed) / (sliderWidth - sliderWidth / 2),
                                    hueGreen + (position - sliderWidth / 2) * (255 - hueGreen) / (sliderWidth - sliderWidth / 2),
                                    hueBlue + (position - sliderWidth / 2) * (255 - hueBlue) / (sliderWidth - sliderWidth / 2))));
                        }
                        graphics.drawLine(index, sliderArea / 3 + top, index, sliderArea / 2 + top);
                        if (position < sliderWidth / 2) {
                            graphics.setColor(PaintCanvas3.packPaletteColor(PaintUtils.packColor(secondHueRed * position / (sliderWidth / 2),
                                    secondHueGreen * position / (sliderWidth / 2), position * secondHueBlue / (sliderWidth / 2))));
                        } else {
                            int red = secondHueRed + (position - sliderWidth / 2) * (255 - secondHueRed) / (sliderWidth - sliderWidth / 2);
                            int green = secondHueGreen + (position - sliderWidth / 2) * (255 - secondHueGreen) / (sliderWidth - sliderWidth / 2);
                            int baseBlue = secondHueBlue;
                            graphics.setColor(PaintCanvas3.packPaletteColor(PaintUtils.packColor(red, green,
                                    (position - sliderWidth / 2) * (255 - secondHueBlue) / (sliderWidth - sliderWidth / 2) + baseBlue)));
                        }
                        graphics.drawLine(index, sliderArea / 2 + top, index, sliderArea * 2 / 3 + top);
                        index++;
                    }
                }
                // Cleared on every slider paint, so later level and grey changes skip the bar loop
                // until a hue key or a colour switch sets it again.
                gradientDirty = false;
                // Rebuilds the primary colour from the slider state and stores packColor's result
                // as an unsigned byte. Below level 128 the hue is scaled toward black, and from
                // 128 it is blended toward white: pure red at level 64 gives (127, 0, 0) and at
                // level 192 gives (255, 127, 127).
                if (primaryGrayMode == 0) {
                    hueToRgb(primaryHue, 255);
                    if (primaryLevel < 128) {
                        cursorIndexA = PaintCanvas3.toUnsignedByte(PaintUtils.packColor(hueRed * primaryLevel / 128,
                                hueGreen * primaryLevel / 128, hueBlue * primaryLevel / 128));
                    } else {
                        cursorIndexA = PaintCanvas3.toUnsignedByte(PaintUtils.packColor(hueRed + (primaryLevel - 128) * (255 - hueRed) / 128,
                                hueGreen + (primaryLevel - 128) * (255 - hueGreen) / 128,
                                hueBlue + (primaryLevel - 128) * (255 - hueBlue) / 128));
                    }
                } else {
                    cursorIndexA = PaintCanvas3.toUnsignedByte(PaintUtils.packColor(primaryGray, primaryGray, primaryGray));
                }
                // Same calculation for the secondary colour; it calls hueToRgb again because the
                // primary hue now occupies the shared fields.
                if (secondaryGrayMode == 0) {
                    hueToRgb(secondaryHue, 255);
                    if (secondaryLevel < 128) {
                        cursorIndexB = PaintCanvas3.toUnsignedByte(PaintUtils.packColor(hueRed * secondaryLevel / 128,
                                hueGreen * secondaryLevel / 128, hueBlue * secondaryLevel / 128));
                    } else {
                        cursorIndexB = PaintCanvas3.toUnsignedByte(PaintUtils.packColor(hueRed + (secondaryLevel - 128) * (255 - hueRed) / 128,
                                hueGreen + (secondaryLevel - 128) * (255 - hueGreen) / 128,
                                hueBlue + (secondaryLevel - 128) * (255 - hueBlue) / 128));
                    }
                } else {
                    cursorIndexB = PaintCanvas3.toUnsignedByte(PaintUtils.packColor(secondaryGray, secondaryGray, secondaryGray));
                }
                // colour preview boxes
                graphics.setColor(196, 196, 196);
                graphics.fillRect(PaintCanvas3.canvasWidth - labelWidth - 2, top, labelWidth, PaintCanvas3.canvasHeight - top - bottom);
                // The secondary preview sits one text row above the bottom strip and the primary
                // preview a row above that; each is outlined in light blue and shifted right by
                // halfMarker.
                graphics.setColor(PaintCanvas3.packPaletteColor(cursorIndexB));
                graphics.fillRect(PaintCanvas3.canvasWidth - labelWidth + halfMarker + 1, PaintCanvas3.canvasHeight - bottom * 2,
                        labelWidth - 4 - halfMarker, bottom - 2);
                graphics.setColor(160, 160, 255);
                graphics.drawRect(PaintCanvas3.canvasWidth - labelWidth + halfMarker, PaintCanvas3.canvasHeight - bottom * 2 - 1,
                        labelWidth - 2 - halfMarker, bottom - 1);
                graphics.setColor(PaintCanvas3.packPaletteColor(cursorIndexA));
                graphics.fillRect(PaintCanvas3.canvasWidth - labelWidth + halfMarker + 1, PaintCanvas3.canvasHeight - bottom * 3,
                        labelWidth - 4 - halfMarker, bottom - 2);
                graphics.setColor(160, 160, 255);
                graphics.drawRect(PaintCanvas3.canvasWidth - labelWidth + halfMarker, PaintCanvas3.canvasHeight - bottom * 3 - 1,
                        labelWidth - 2 - halfMarker, bottom - 1);
                // With dualBuffer the title shows both cursor values as unsigned bytes under the
                // two colour names; otherwise it shows colorToHex of each cursor value, separated
                // by a slash.
                if (PaintCanvas3.dualBuffer) {
                    Painter.drawTitleBarWithIcon(graphics,
                            new StringBuffer(Strings.get(198))
                            .append(":").append(Integer.toString(PaintCanvas3.toUnsignedByte(cursorIndexA))).append(" ")
                            .append(Strings.get(199)).append(":")
                            .append(Integer.toString(PaintCanvas3.toUnsignedByte(cursorIndexB))).toString(), image);
                } else {
                    Painter.drawTitleBarWithIcon(graphics,
                            new StringBuffer(colorToHex(cursorIndexA)).append("/").append(colorToHex(cursorIndexB)).toString(), image);
                }
                // clear the marker strips between the bars
                graphics.setColor(196, 196, 196);
                // Grey strips are wiped at the top edge, at the one-third and two-thirds borders
                // and at the bottom edge, where the triangles sit, so old markers vanish before
                // the new ones are drawn.
                graphics.fillRect(4 - halfMarker, top, sliderWidth + markerSize + 1, markerSize + 1);
                graphics.setColor(196, 196, 196);
                graphics.fillRect(4 - halfMarker, top - markerSize + 1 + sliderArea / 3, sliderWidth + markerSize + 1, markerSize * 2);
                graphics.setColor(196, 196, 196);
                graphics.fillRect(4 - halfMarker, top - markerSize + 1 + sliderArea * 2 / 3, sliderWidth + markerSize + 1, markerSize * 2);
                graphics.setColor(196, 196, 196);
                graphics.fillRect(4 - halfMarker, top - markerSize + 1 + sliderArea, sliderWidth + markerSize + 1, markerSize + 1);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(1, 1, 1, sliderArea + top + 1);
                // Primary markers are orange triangles pointing down: the hue marker sits above
                // the hue bar and the level marker at the one-third border above its brightness
                // bar. In grey mode only the grey marker is drawn, at the two-thirds border
                // pointing into the grey bar. Position is value * sliderWidth / 255 + 4, so 0 and
                // 255 fall on the bar's ends.
                if (primaryGrayMode == 0) {
                    int left = primaryHue * sliderWidth / 255 + 4 - halfMarker;
                    int baseY = markerSize + top - markerSize;
                    int right = primaryHue * sliderWidth / 255 + 4 + halfMarker;
                    int tipX = primaryHue * sliderWidth / 255 + 4;
                    int tipY = markerSize + top;
                    graphics.setColor(255, 100, 50);
                    // Fills the triangle with lines from each base point to the tip, then draws
                    // the darker outline on top.
                    index = left + 1;
                    while (index <= right - 1) {
                        graphics.drawLine(index, baseY, tipX, tipY);
                        index++;
                    }
                    graphics.setColor(127, 50, 25);
                    graphics.drawLine(left, baseY, tipX, tipY);
                    graphics.drawLine(right, baseY, tipX, tipY);
                    graphics.drawLine(left, baseY, right, baseY);
                    int levelLeft = primaryLevel * sliderWidth / 255 + 4 - halfMarker;
                    int levelBaseY = markerSize + top + sliderArea / 3 - markerSize;
                    int levelRight = primaryLevel * sliderWidth / 255 + 4 + halfMarker;
                    int levelTipX = primaryLevel * sliderWidth / 255 + 4;
                    int levelTipY = markerSize + top + sliderArea / 3;
                    graphics.setColor(255, 100, 50);
                    index = levelLeft + 1;
                    while (index <= levelRight - 1) {
                        graphics.drawLine(index, levelBaseY, levelTipX, levelTipY);
                        index++;
                    }
                    graphics.setColor(127, 50, 25);
                    graphics.drawLine(levelLeft, levelBaseY, levelTipX, levelTipY);
                    graphics.drawLine(levelRight, levelBaseY, levelTipX, levelTipY);
                    graphics.drawLine(levelLeft, levelBaseY, levelRight, levelBaseY);
                } else {
                    int left = primaryGray * sliderWidth / 255 + 4 - halfMarker;
                    int baseY = markerSize + top + sliderArea * 2 / 3 - markerSize;
                    int right = primaryGray * sliderWidth / 255 + 4 + halfMarker;
                    int tipX = primaryGray * sliderWidth / 255 + 4;
                    int tipY = markerSize + top + sliderArea * 2 / 3;
                    graphics.setColor(255, 100, 50);
                    index = left + 1;
                    while (index <= right - 1) {
                        graphics.drawLine(index, baseY, tipX, tipY);
                        index++;
                    }
                    graphics.setColor(127, 50, 25);
                    graphics.drawLine(left, baseY, tipX, tipY);
                    graphics.drawLine(right, baseY, tipX, tipY);
                    graphics.drawLine(left, baseY, right, baseY);
                }
                // Secondary markers are blue triangles pointing up from the lower border of their
                // bar: hue at the one-third border, level at the two-thirds border below its
                // brightness bar, and grey at the bottom edge.
                if (secondaryGrayMode == 0) {
                    int left = secondaryHue * sliderWidth / 255 + 4 - halfMarker;
                    int baseY = sliderArea / 3 + top + 1;
                    int right = secondaryHue * sliderWidth / 255 + 4 + halfMarker;
                    int tipX = secondaryHue * sliderWidth / 255 + 4;
                    int tipY = sliderArea / 3 + top - markerSize + 1;
                    graphics.setColor(50, 100, 255);
                    index = left + 1;
                    while (index <= right - 1) {
                        graphics.drawLine(index, baseY, tipX, tipY);
                        index++;
                    }
                    graphics.setColor(25, 50, 127);
                    graphics.drawLine(left, baseY, tipX, tipY);
                    graphics.drawLine(right, baseY, tipX, tipY);
                    graphics.drawLine(left, baseY, right, baseY);
                    int levelLeft = secondaryLevel * sliderWidth / 255 + 4 - halfMarker;
                    int levelBaseY = sliderArea * 2 / 3 + top + 1;
                    int levelRight = secondaryLevel * sliderWidth / 255 + 4 + halfMarker;
                    int levelTipX = secondaryLevel * sliderWidth / 255 + 4;
                    int levelTipY = sliderArea * 2 / 3 + top - markerSize + 1;
                    graphics.setColor(50, 100, 255);
                    index = levelLeft + 1;
                    while (index <= levelRight - 1) {
                        graphics.drawLine(index, levelBaseY, levelTipX, levelTipY);
                        index++;
                    }
                    graphics.setColor(25, 50, 127);
                    graphics.drawLine(levelLeft, levelBaseY, levelTipX, levelTipY);
                    graphics.drawLine(levelRight, levelBaseY, levelTipX, levelTipY);
                    graphics.drawLine(levelLeft, levelBaseY, levelRight, levelBaseY);
                } else {
                    int left = secondaryGray * sliderWidth / 255 + 4 - halfMarker;
                    int baseY = sliderArea + top + 1;
                    int right = secondaryGray * sliderWidth / 255 + 4 + halfMarker;
                    int tipX = secondaryGray * sliderWidth / 255 + 4;
                    int tipY = sliderArea + top - markerSize + 1;
                    graphics.setColor(50, 100, 255);
                    index = left + 1;
                    while (index <= right - 1) {
                        graphics.drawLine(index, baseY, tipX, tipY);
                        index++;
                    }
                    graphics.setColor(25, 50, 127);
                    graphics.drawLine(left, baseY, tipX, tipY);
                    graphics.drawLine(right, baseY, tipX, tipY);
                    graphics.drawLine(left, baseY, right, baseY);
                }
                // Prints the active colour's values at the top right: hue and level on two lines,
                // or the grey value alone. Text is dark red for the primary and dark blue for the
                // secondary, and anchor 24 is TOP | RIGHT.
                if (alternateMode) {
                    if (primaryGrayMode == 0) {
                        Painter.drawShadowText(graphics, Integer.toString(primaryHue), PaintCanvas3.canvasWidth - 4, top + 2, 24, 128, 0, 0, false);
                        Painter.drawShadowText(graphics, Integer.toString(primaryLevel), PaintCanvas3.canvasWidth - 4,
                                Painter.getSmallFontHeight() + (top + 2), 24, 128, 0, 0, false);
                    } else {
                        Painter.drawShadowText(graphics, Integer.toString(primaryGray), PaintCanvas3.canvasWidth - 4, top + 2, 24, 128, 0, 0, false);
                    }
                } else if (secondaryGrayMode == 0) {
                    Painter.drawShadowText(graphics, Integer.toString(secondaryHue), PaintCanvas3.canvasWidth - 4, top + 2, 24, 0, 0, 128, false);
                    Painter.drawShadowText(graphics, Integer.toString(secondaryLevel), PaintCanvas3.canvasWidth - 4,
                            Painter.getSmallFontHeight() + (top + 2), 24, 0, 0, 128, false);
                } else {
                    Painter.drawShadowText(graphics, Integer.toString(secondaryGray), PaintCanvas3.canvasWidth - 4, top + 2, 24, 0, 0, 128, false);
                }
            }
            // Marks the paint as finished; RepeatTask sends the next repeated key only after it
            // sees this flag.
            painted = true;
        }
    }

    @Override
    public void pointerPressed(int x, int y) {
        // Painter.getKeyFromPoint maps the touch point to a key code of the on-screen keypad.
        int boxKey = Painter.getKeyFromPoint(x, y);

        // Digit keys other than 5 auto-repeat while held
        if ((boxKey != 53) & (boxKey > 48 & boxKey <= 57)) {
            // Digits go through keyRepeated, so holding the on-screen key repeats through the
            // timer until pointerReleased calls keyReleased; other keys are sent once.
            keyRepeated(boxKey);
        } else {
            keyPressed(boxKey);
        }

        // Check action bar
        if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
            // The bottom band, one font height tall, acts as the soft keys. The left two fifths
            // send the left soft key, the right fifth sends the back key (confirm) and the middle
            // sends the cancel key, which switches the active colour; each is pressed and then
            // released.
            int softKeyTop = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
            if (y >= softKeyTop & x < PaintCanvas3.canvasWidth * 2 / 5) {
                keyPressed(PaintCanvas3.keyLeftSoft);
                keyReleased(PaintCanvas3.keyLeftSoft);
            } else if (y >= softKeyTop & x > PaintCanvas3.canvasWidth * 4 / 5) {
                keyPressed(PaintCanvas3.keyBack);
                keyReleased(PaintCanvas3.keyBack);
            } else if (y >= softKeyTop) {
                keyPressed(PaintCanvas3.keyCancel);
                keyReleased(PaintCanvas3.keyCancel);
            }
        }

        // Grid geometry is worked out here the same way paint does it; gridLeft equals paint's
        // gridOffsetX.
        int gridLeft = (PaintCanvas3.canvasWidth - (PaintCanvas3.canvasWidth - 5) / 16 * 16 + 1) / 2;
        int gridTop = Painter.getSmallFontHeight() + 6;
        int gridBottom = Painter.getSmallFontHeight() + 1;
        boolean rightOfGridStart = !sliderMode & x > gridLeft;
        // Only taps in grid mode that lie right of the grid's left edge and above the soft-key
        // band select a cell.
        if (x < PaintCanvas3.canvasWidth + gridLeft - 5 & rightOfGridStart
                & y < PaintCanvas3.canvasHeight - Painter.getSmallFontHeight()) {
            // rememberCursor runs before the change so paint can erase the active cursor's old
            // frame.
            rememberCursor();
            if (alternateMode) {
                // Cell from the tap: column (x - gridLeft) / cellWidth and row (y - gridTop - 1) /
                // cellHeight, each limited to 0..15. With gridLeft 8, 14×17 cells and gridTop 22,
                // a tap at (50, 100) gives column 3, row 4 and index 67.
                int cellColumn = (x - gridLeft) / ((PaintCanvas3.canvasWidth - 5) / 16);
                if (cellColumn < 0) {
                    cellColumn = 0;
                }
                if (cellColumn > 15) {
                    cellColumn = 15;
                }
                int cellRow = (y - gridTop - 1) / ((PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16);
                if (cellRow < 0) {
                    cellRow = 0;
                }
                cursorIndexA = cellColumn + (cellRow <= 15 ? cellRow : 15) * 16;
                if (cursorIndexA < 0) {
                    cursorIndexA = 0;
                }
                if (cursorIndexA > 255) {
                    cursorIndexA = 255;
                }
            } else {
                int cellColumn = (x - gridLeft) / ((PaintCanvas3.canvasWidth - 5) / 16);
                if (cellColumn < 0) {
                    cellColumn = 0;
                }
                if (cellColumn > 15) {
                    cellColumn = 15;
                }
                int cellRow = (y - gridTop - 1) / ((PaintCanvas3.canvasHeight - gridTop - gridBottom) / 16);
                if (cellRow < 0) {
                    cellRow = 0;
                }
                cursorIndexB = cellColumn + (cellRow <= 15 ? cellRow : 15) * 16;
                if (cursorIndexB < 0) {
                    cursorIndexB = 0;
                }
                if (cursorIndexB > 255) {
                    cursorIndexB = 255;
                }
            }

            repaint();
            serviceRepaints();
        }
    }

    @Override
    public void pointerReleased(int x, int y) {
        // Lifting the finger stops any key repeat.
        keyReleased(Painter.getKeyFromPoint(x, y));

        // When the release point maps to 2000000, pendingRelease is set, and the repaint then
        // draws only the keypad and leaves the rest of the screen as it was.
        if (Painter.getKeyFromPoint(x, y) == 2000000) {
            MainCanvas2.pendingRelease = true;
            repaint();
            serviceRepaints();
        }
    }

    // Repeats the held key once the previous repaint has finished.
    static class RepeatTask extends TimerTask {
        /**
         * Canvas whose keyPressed the task calls; the repeat key and counters are static fields of
         * ColorPickerCanvas.
         */
        private final ColorPickerCanvas canvas;

        RepeatTask(ColorPickerCanvas canvas) {
            this.canvas = canvas;
        }

        @Override
        public void run() {
            // Acts only after a paint has set painted, so when paints are slow the ticks are
            // skipped rather than queued.
            if (ColorPickerCanvas.painted) {
                ColorPickerCanvas.painted = false;
                ColorPickerCanvas.repeatCount++;
                // While the on-screen keypad is visible, the ticks that take repeatCount up to
                // toolbarRows - 1 send nothing but set painted again, which delays the start of
                // repetition. After that, every tick that finds painted set sends the key.
                boolean slowStart = Painter.keypadVisible;
                if (ColorPickerCanvas.repeatCount > 0 & slowStart & ColorPickerCanvas.repeatCount < MainCanvas2.toolbarRows) {
                    ColorPickerCanvas.painted = true;
                } else {
                    canvas.keyPressed(ColorPickerCanvas.repeatKey);
                }
            }
        }
    }
}

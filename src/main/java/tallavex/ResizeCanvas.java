package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Dialog state is kept in static fields so that other screens can read the chosen size after this
 * canvas is gone. CameraCanvas, for example, reads width and height.
 */
public class ResizeCanvas extends Canvas {
    
    /**
     * Canvas for entering a width and height pair, with limits and an optional
     * aspect ratio lock. The meaning of the values depends on the dialog mode.
     */
    
    static boolean ready = true;
    static String title = ""; // Dialog title
    static int mode; // Dialog mode (1..6)
    static int width; // Current width value
    static int height; // Current height value
    static int maxWidth;
    static int maxHeight;
    static int selectedField = 0; // Selected input field (0=width, 1=height)
    static int colorValue;	// calculated color value for text
    // Aspect ratio lock
    static int lockedWidth = 0;
    static int lockedHeight = 0;
    static boolean keepRatio = false;
    static boolean hasError = false; // set when applying the size failed
    static int reservedTry;
    static int reservedNew;

    /**
     * Set mode before constructing. A mode outside 1..6 keeps the title, limits and values from
     * the previous dialog. hasError is cleared so a failure from an earlier dialog is not shown.
     */
    public ResizeCanvas() {
        try { this.setFullScreenMode(true); } catch(Exception e) {}
        try {
            setup();
            hasError = false;
            
            // Setup based on dialog mode
            if (mode == 1) {
                title = Strings.get(16);
                maxWidth = PaintCanvas3.clipW;
                maxHeight = PaintCanvas3.gradientEnd;
                width = 32; // Default to 32x32
                height = 32;
            }
            
            if (mode == 2) {
                title = Strings.get(17);
                maxWidth = PaintCanvas3.clipW;
                maxHeight = PaintCanvas3.gradientEnd;
                width = PaintCanvas3.imageWidth; // Start with current image dimensions
                height = PaintCanvas3.imageHeight;
            }
            
            if (mode == 3) {
                title = Strings.get(18);
                maxWidth = PaintCanvas3.clipW;
                maxHeight = PaintCanvas3.gradientEnd;
                width = PaintCanvas3.imageWidth; // Start with current dimensions
                height = PaintCanvas3.imageHeight;
            }
            
            if (mode == 4) {
                title = Strings.get(18);
                // Modes 4 and 5 cap both fields at 9999, so digit entry accepts up to four digits
                // there.
                maxWidth=9999;
                maxHeight=9999;
                width = PaintCanvas3.newWidth; // Start with the stored target size
                height = PaintCanvas3.newHeight;
            }
            
            if (mode == 5) { // Buffer size
                title = Strings.get(566);
                maxWidth=9999;
                maxHeight=9999;
                // This is read after full-screen mode is requested above, so it starts from the
                // full-screen canvas size.
                width = this.getWidth(); // Start with screen dimensions
                height = this.getHeight();
            }
            
            if (mode == 6) { // Photo size
                title = Strings.get(576);
                maxWidth = PaintCanvas3.clipW;
                maxHeight = PaintCanvas3.gradientEnd;
                width = this.getWidth(); // Start with screen dimensions
                height = this.getHeight();
            }
            
            // Reset selection to width field
            selectedField = 0;
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
    }
    
    private void setup() throws Exception {        
    }
    
    public void keyPressed(int key) { // Handle keyboard input for dimension editing
        boolean fl1 = true;
        
        // keyCancel is also handled by the apply block below. This block runs first, so the size
        // that gets applied is MainCanvas2.rawWidth/rawHeight after clamping, not the typed
        // values.
        if (key == PaintCanvas3.keyCancel) { // Center key: take the size from MainCanvas2
            width = MainCanvas2.rawWidth;
            height = MainCanvas2.rawHeight;
            // Clamp values to limits
            if (width > maxWidth) width = maxWidth;
            if (height > maxHeight) height = maxHeight;
            repaint();
            serviceRepaints();
        }
        
        // Mode 5 has no leave action, and paint shows an empty left soft key label in that mode.
        // In mode 6, cameraFlag is set to true, so CameraCanvas takes its snapshot without a size.
        if ((key == PaintCanvas3.keyLeftSoft) | (key == PaintCanvas3.keyFire)) { // Leave without applying
            if (!(mode == 5)) {
                if (mode == 6) {
                    PaintCanvas3.cameraFlag = true;
                    PaintCanvas3.pendingCommand = "\u0424\u043e\u0442\u043e(MIDP2)2";
                }

                PaintCanvas3.needsRedraw = true;
                TallaVex.display.setCurrent(TallaVex.workScreen);
            }


        }
        
        // Apply the entered size
        if ((key == PaintCanvas3.keyBack) | (key == PaintCanvas3.keyCancel)) {
            // Validate minimum values
            if(width<1) {width=1;}
            if(height<1) {height=1;}
            // Clamp to maximum values
            if (width > maxWidth) width = maxWidth;
            if (height > maxHeight) height = maxHeight;
            
            // Handle based on dialog mode
            if (mode == 1) {
                PaintCanvas3.resizeDone = true;
                
                // With dualBuffer, the return leaves keyPressed at once, so nothing below runs for
                // this key.
                if(PaintCanvas3.dualBuffer)
                {
                    PaintCanvas3.setScreen(new OptionsCanvas());
                    return;
                }
                else
                {
                    PaintCanvas3.needsRedraw = true;
                    PaintCanvas3.monoMode = 0;
                    PaintCanvas3.doubleTiles = false;
                    TallaVex.display.setCurrent(TallaVex.workScreen);
                }
                
            }
            if (mode == 2) {
                PaintCanvas3.resizeDone = true;
                TallaVex.display.setCurrent(TallaVex.workScreen);
                
            }
            if (mode == 3) {
                PaintCanvas3.resizeDone = true;
                TallaVex.display.setCurrent(TallaVex.workScreen);
                
            }
            if (mode == 4) {
                // The applied size is written back to targetWidth/targetHeight, which the
                // constructor reads, so mode 4 reopens with the last applied size.
                PaintCanvas3.newWidth = width;
                PaintCanvas3.newHeight = height;
                // The conversion (PaintCanvas.exportScreenBmp) scales to exportWidth/exportHeight.
                PaintCanvas3.exportWidth = width;
                PaintCanvas3.exportHeight = height;
                PaintCanvas3.pendingCommand = "??? -> BMP4"; 
                TallaVex.display.setCurrent(TallaVex.workScreen);
                                                
            }
            if (mode == 5) { // Buffer size: reallocate buffers
                // The buffer size is stored before initSession and allocation. If either throws,
                // the new size stays stored, the dialog stays open, and the next paint shows the
                // error header.
                PaintCanvas3.clipW = width;
                PaintCanvas3.gradientEnd = height;

                try {
                    PaintUtils.initSession();
                    if(!PaintCanvas3.dualBuffer) {
                        // rowBuffer and clipboardData have one entry per column and cellValues one
                        // per row. In dual-buffer mode all three are released instead.
                        PaintCanvas3.rowBuffer = (new int[PaintCanvas3.clipW]);
                        PaintCanvas3.clipboardData = (new int[PaintCanvas3.clipW]);
                        PaintCanvas3.cellValues = (new int[PaintCanvas3.gradientEnd]);
                    } else {
                        PaintCanvas3.rowBuffer = null;
                        PaintCanvas3.clipboardData = null;
                        PaintCanvas3.cellValues = null;
                    }

                    PaintCanvas3.monoMode = 0;
                    TallaVex.display.setCurrent( new MenuCanvas());
                } catch (Throwable e) {
                    // paint consumes this flag and clears it, so the error header is shown for one
                    // repaint only.
                    hasError=true;
                    repaint();
                    serviceRepaints();
                }
            }
            if (mode == 6) { // Photo size
                // cameraFlag false makes CameraCanvas request a snapshot with the width and height
                // entered here.
                PaintCanvas3.cameraFlag = false;
                PaintCanvas3.pendingCommand = "\u0424\u043e\u0442\u043e(MIDP2)2";
                TallaVex.display.setCurrent(TallaVex.workScreen);
            }
        }
        
        // Handle numeric input (0-9) for dimension entry
        if ((key < 58) & (key > 47)) {  	
            // Input digit to currently selected field (width or height)
            
                if (selectedField == 0) { // If width field selected
                    // Start over once the field holds as many digits as the maximum
                    if(Integer.toString(width).length()==Integer.toString(maxWidth).length())
                    {
                        // Digits append to the field. Once the field already has as many digits as
                        // the maximum, the next digit starts a new number. With maxWidth 240: 24
                        // then '0' gives 240, and a following '5' gives 5. A '0' typed here gives
                        // 0, which is raised to 1 below.
                        width = key - 48;
                    } else {
                        // A value longer than allowed cannot occur, but a larger one can. For
                        // example, 24 then '9' gives 249, which is clamped to 240 below.
                        width=Integer.parseInt(String.valueOf(Integer.toString(width)).concat(String.valueOf(Integer.toString(key - 48))));
                    }
                    
                    // Update height if aspect ratio locked
                    if (keepRatio) {height = width * lockedHeight / lockedWidth;}
                } else { // If height field selected
                    if(Integer.toString(height).length()==Integer.toString(maxHeight).length())
                    {
                        height = key - 48;	
                    } else {
                        height = Integer.parseInt(String.valueOf(Integer.toString(height)).concat(String.valueOf(Integer.toString(key - 48))));
                    }
                    // Update width if aspect ratio locked
                    if (keepRatio) {width = height * lockedWidth / lockedHeight;}
                }
                
                // Apply value limits and validation
                if(width<1) {width=1;}  // Minimum 1 pixel
                // Clamping happens after the ratio update because the derived field can fall
                // outside its own 1..max range.
                if(height<1) {height=1;}
                
                // Limit to maximum allowed values
                if (width > maxWidth) {width = maxWidth;}
                // From here on, both fields are within 1..max.
                if (height > maxHeight) {height = maxHeight;}
                
                repaint();
                serviceRepaints();
            
        } else {

             
            // Handle arrows
            if( (MainCanvas2.keyToAction(key) == 1) | (MainCanvas2.keyToAction(key) == 6)) {
                // Switch between width and height fields
                selectedField = Math.abs(selectedField - 1);
                repaint();
                serviceRepaints();
            }
            // Action 5 raises the selected field and action 2 lowers it. The edited field wraps
            // between 1 and its maximum, while the locked partner is clamped instead of wrapped.
            if (MainCanvas2.keyToAction(key) ==5) {
                // Increment value in selected field
                if (selectedField == 0) { // If width field selected
                    // Increment width value
                    width++;
                    // With maxWidth 240: 240 + 1 wraps to 1.
                    if(width>maxWidth) {width=1;} // Wrap to 1 if exceeds max
                    
                    // Update height if aspect ratio locked
                    if (keepRatio) {
                        // Integer division truncates. With a locked 320x240, width 101 gives
                        // height 101*240/320 = 75.
                        height = width * lockedHeight / lockedWidth;
                        if(height>maxHeight) {height=maxHeight;}
                        if(height<1) {height=1;}
                    }
                    
                    repaint();
                    serviceRepaints();
                    
                } else { // If height field selected
                    // Increment height value
                    height++;
                    if(height>maxHeight) {height=1;} // Wrap to 1 if exceeds max
                    
                    // Update width if aspect ratio locked
                    if (keepRatio) {
                        width = height * lockedWidth / lockedHeight;
                        if(width>maxWidth) {width=maxWidth;}
                        if(width<1) {width=1;}
                    }
                    
                    repaint();
                    serviceRepaints();
                }
            }
            if (MainCanvas2.keyToAction(key) == 2) {
                // Decrement value in selected field
                if (selectedField == 0) { // If width field selected
                    // Decrement width value
                    width--;
                    // With maxWidth 240: 1 - 1 wraps to 240.
                    if(width<1) {width=maxWidth;} // Wrap to max if below 1
                    
                    // Update height if aspect ratio locked
                    if (keepRatio) {
                        height = width * lockedHeight / lockedWidth;
                        if(height>maxHeight) {height=maxHeight;}
                        if(height<1) {height=1;}
                    }
                    
                    repaint();
                    serviceRepaints();
                    
                } else { // If height field selected
                    // Decrement height value
                    height--;
                    if(height<1) {height=maxHeight;} // Wrap to max if below 1
                    
                    // Update width if aspect ratio locked
                    if (keepRatio) {
                        width = height * lockedWidth / lockedHeight;
                        if(width>maxWidth) {width=maxWidth;}
                        if(width<1) {width=1;}
                    }
                    
                    repaint();
                    serviceRepaints();
                }
            }
            if (key == 42) { //*
                // Toggle aspect ratio lock ON/OFF
                lockedWidth = width; // Save current width as locked ratio
                lockedHeight = height;
                // fl1 is always true, so this simply toggles keepRatio.
                keepRatio = (keepRatio == true) ? false : fl1; // Toggle state
                repaint();
                serviceRepaints();
            }
        }

    }
    
    /**
     * Held keys repeat the press handling, so arrows keep stepping and digits keep appending.
     */
    public void keyRepeated(int key) {keyPressed(key);}
    
    protected void paint(Graphics g) {
         
        // Handle button release rendering
        if (MainCanvas2.pendingRelease) {
            // pointerReleased sets this flag. The next paint only redraws the keypad, skips the
            // dialog body, and clears the flag.
            MainCanvas2.pendingRelease=false;
            Painter.drawKeypad(g);
        } else {
            // Update view size if changed
            if ((PaintCanvas3.lastWidth != this.getWidth())|(PaintCanvas3.lastHeight != this.getHeight())) {
                // Layout is recomputed only when the canvas size differs from
                // PaintCanvas3.lastWidth and lastHeight.
                PaintUtils.setViewSize(this.getWidth(), this.getHeight());
            }
            
            int stepY;
            int stepY2;
             
            // Draw keypad layout on screen
            Painter.drawKeypad(g);
            
            // Rows are placed in multiples of the small font height: width label in row 1, width
            // value in row 2, height label in row 4, height value in row 5. pointerPressed uses
            // matching zones.
            stepY = Painter.getSmallFontHeight();
            stepY2 = stepY * 2;
            // Draw dialog header with icon
            if(!hasError) {
                Painter.drawTitleWithIcon(g,title, PaintCanvas3.dialogIcon);
            } else {
                Painter.drawTitleWithIcon(g,Strings.get(569), PaintCanvas3.dialogIcon);
                // Clearing the flag here means the next repaint shows the normal title again.
                hasError=false;
            }
                       
            // Draw width field with label
            g.drawImage(MenuCanvas.menuIcons[0], 5, 5 + stepY, Graphics.TOP | Graphics.LEFT);
            
            // Highlight selected field in different color
            if (selectedField == 0) {
                // The selected field is drawn black (0) and the other one grey (128).
                colorValue = 0;
            } else {
                colorValue = 128;
            }
            
            // Draw width label and values with appropriate highlighting
            Painter.drawSmallShadowText(g,Strings.get(19), PaintCanvas3.canvasWidth - 15, 5 + stepY, Graphics.TOP | Graphics.RIGHT, colorValue,colorValue,colorValue,(selectedField==0));
            // The value is shown as current(max), for example "32(240)".
            Painter.drawPlainShadowText(g,(String.valueOf((new StringBuffer(String.valueOf(Integer.toString(width)))).append('(').append(Integer.toString(maxWidth)).append(')'))), PaintCanvas3.canvasWidth - 15, 5 + stepY2, Graphics.TOP | Graphics.RIGHT,colorValue, colorValue, colorValue, (selectedField == 0));

            // Draw height field with label
            if (selectedField == 1) {
                colorValue = 0;
            } else {
                colorValue = 128;
            }
            
            // Draw height label and values with appropriate highlighting
            Painter.drawSmallShadowText(g,Strings.get(20), PaintCanvas3.canvasWidth - 15, 5 + stepY * 4, Graphics.TOP | Graphics.RIGHT, colorValue,colorValue,colorValue,(selectedField==1));
            Painter.drawPlainShadowText(g,(String.valueOf((new StringBuffer(String.valueOf(Integer.toString(height)))).append('(').append(Integer.toString(maxHeight)).append(')'))), PaintCanvas3.canvasWidth - 15, 5 + stepY * 5, Graphics.TOP | Graphics.RIGHT,colorValue, colorValue, colorValue, (selectedField == 1));

             
            // Draw aspect ratio lock indicator
            if (keepRatio) {
                // The lock indicator is a bracket at the right edge that joins the width value row
                // (stepY*2+8) to the height value row (stepY*5+8).
                g.setColor(0, 0, 0);
                g.drawLine(PaintCanvas3.canvasWidth - 14, stepY * 2 + 8, PaintCanvas3.canvasWidth - 4, stepY * 2 + 8);
                g.drawLine(PaintCanvas3.canvasWidth - 14, stepY * 5 + 8, PaintCanvas3.canvasWidth - 4, stepY * 5 + 8);
                g.drawLine(PaintCanvas3.canvasWidth - 4, stepY * 2 + 8, PaintCanvas3.canvasWidth - 4, stepY * 5 + 8);
                g.drawLine(PaintCanvas3.canvasWidth - 5, stepY * 2 + 8, PaintCanvas3.canvasWidth - 5, stepY * 5 + 8);
                g.drawLine(PaintCanvas3.canvasWidth - 8, stepY * 2 + 8, PaintCanvas3.canvasWidth - 8, stepY * 5 + 8);
                g.drawLine(PaintCanvas3.canvasWidth - 9, stepY * 2 + 8, PaintCanvas3.canvasWidth - 9, stepY * 5 + 8);
            }
            // Draw bottom soft key labels
            if (mode == 5) {
                // The left label is empty because the left soft key does nothing in mode 5.
                Painter.drawSoftKeysWithCenter(g,"",true, Strings.get(461),true, Strings.get(15),true);
            } else if (mode == 6) {
                Painter.drawSoftKeysWithCenter(g,Strings.get(577),true, Strings.get(461),true, Strings.get(578),true);
            } else {
                Painter.drawSoftKeysWithCenter(g,Strings.get(14),true, Strings.get(461),true, Strings.get(15),true);
            }
        }
    }
    
    public void pointerPressed(int x, int y) {     
        // A tap is first passed on as the on-screen keypad key under the point. It is then checked
        // against the soft key strip and the field rows.
        int key = Painter.getKeyFromPoint(x, y);
        keyPressed(key);
        if ((x < PaintCanvas3.canvasWidth) & (y < PaintCanvas3.canvasHeight)) {
            // In the bottom strip, one font height tall, the left 2/5 acts as keyLeftSoft, the
            // part right of 4/5 as keyBack, and the middle as keyCancel.
            if (((y >= PaintCanvas3.canvasHeight - Painter.getSmallFontHeight()) & (x < PaintCanvas3.canvasWidth * 2 / 5))) {
                keyPressed(PaintCanvas3.keyLeftSoft);
                keyReleased(PaintCanvas3.keyLeftSoft);
            } else if (((y >= PaintCanvas3.canvasHeight - Painter.getSmallFontHeight()) & (x > PaintCanvas3.canvasWidth * 4 / 5))) {
                keyPressed(PaintCanvas3.keyBack);
                keyReleased(PaintCanvas3.keyBack);
            } else if (y >= PaintCanvas3.canvasHeight - Painter.getSmallFontHeight()) {
                keyPressed(PaintCanvas3.keyCancel);
                keyReleased(PaintCanvas3.keyCancel);
            }
        }
        if ((x < PaintCanvas3.canvasWidth) & (y < (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight()))) {
            // The width zone spans y from h+5 to 4h+5 and the height zone from 4h+5 to 8h+5, where
            // h is the small font height.
            if ((y >= (Painter.getSmallFontHeight() + 5)) & (y < (Painter.getSmallFontHeight()*4+5))) {
                // Clicked on width field
                selectedField = 0;
                repaint();
                serviceRepaints();
            }

            if ((y >= (Painter.getSmallFontHeight()*4+5)) & (y < Painter.getSmallFontHeight()*8+5)) {
                // Clicked on height field
                selectedField = 1;
                repaint();
                serviceRepaints();
            }
        }
    }

    public void pointerReleased(int x, int y) {
        int key = Painter.getKeyFromPoint(x, y);
        keyReleased(key);

        if (Painter.getKeyFromPoint(x, y) == 2000000) { // Released
            MainCanvas2.pendingRelease=true; // draw released keypad at next repaint
            repaint();
            serviceRepaints();

        }
    }
}

/*
 * Full-screen canvas for adjusting a shadow offset: a white 60×60 square is drawn at screen center
 * over a gray copy displaced by offsetX and offsetY. Number keys move the offset, and held keys
 * repeat the move. The right soft key toggles the help text and readouts, while the left soft and
 * back keys return to the work screen. Touches are turned into key codes and routed through
 * keyPressed. The offsets are static, so they carry over between instances.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class CounterCanvas extends Canvas implements CommandListener {

    /**
     * Shadow displacement in pixels; it has no bounds in either direction.
     */
    static int offsetY;
    static boolean helpVisible;
    static int offsetX;
    
    /**
     * Shared by all instances; the first paint applies the default offset 1,1 with help shown,
     * then clears this flag.
     */
    static boolean firstPaint=true;
    
    public CounterCanvas() {
        try {
            setFullScreenMode(true);
        } catch (Exception exception) {
            // Ignore if full screen mode is not supported
        }
        try {
            initCommands();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initCommands() throws Exception {
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
  
    }
    
    public void keyPressed(int key) {
    
        // Keys 1-9 form a direction pad around 5: 1, 3, 7 and 9 move diagonally, 2 and 8
        // vertically, 4 and 6 horizontally, and 5 does nothing; each move repaints at once.
        if (key == 49) { // Key 1
            offsetX--; offsetY--; repaint(); serviceRepaints();
        }
        if (key == 50) { // Key 2
            offsetY--; repaint(); serviceRepaints();
        }
        if (key == 51) { // Key 3
            offsetX++; offsetY--; repaint(); serviceRepaints();
        }
        if (key == 52) { // Key 4
            offsetX--; repaint(); serviceRepaints();
        }
        if (key == 54) { // Key 6
            offsetX++; repaint(); serviceRepaints();
        }
        if (key == 55) { // Key 7
            offsetX--; offsetY++; repaint(); serviceRepaints();
        }
        if (key == 56) { // Key 8
            offsetY++; repaint(); serviceRepaints();
        }
        if (key == 57) { // Key 9
            offsetX++; offsetY++; repaint(); serviceRepaints();
        }
        
        if (key == PaintCanvas3.keySoftRight) {
            helpVisible = !helpVisible;// Toggle text visibility
            repaint(); serviceRepaints();
        }
        if (key == PaintCanvas3.keyLeftSoft) {
            PaintCanvas3.needsRedraw = true;
            TallaVex.display.setCurrent(TallaVex.workScreen);
        }
    
        if (key == PaintCanvas3.keyBack) {
            // Unlike the left soft key, this exit also records a pending command string in
            // PaintCanvas3 before switching back.
            PaintCanvas3.pendingCommand="Тень2";
            PaintCanvas3.needsRedraw = true;
            Display.getDisplay(TallaVex.instance).setCurrent(TallaVex.workScreen);
        }
    }
    
    /**
     * Holding a key keeps moving the shadow one pixel per repeat event.
     */
    public void keyRepeated(int key) {
        keyPressed(key);
    }
    
    protected void paint(Graphics g) {
    
      // A pending release consumes the flag and redraws only the keypad, skipping the scene.
      if(MainCanvas2.pendingRelease) {
        MainCanvas2.pendingRelease=false;
        Painter.drawKeypad(g);
        return;
      }
        // Recompute screen metrics only when the available drawing area changed
        if (PaintCanvas3.lastWidth != getWidth() | PaintCanvas3.lastHeight != getHeight()) { PaintUtils.setViewSize(getWidth(),getHeight());  }
        
        Painter.drawKeypad(g);
        
        // The defaults are set after drawKeypad but before any drawing that uses them.
        if(firstPaint) {
          offsetX=1;
          offsetY=1;
          helpVisible=true;
          firstPaint=false;
        }
    
    
        // Fill background with light gray
        g.setColor(196, 196, 196);
        g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
        // Draw shadow square with parameterized offset
        g.setColor(128, 128, 128);
        // The shadow's top-left is the centered square's top-left shifted by the offset; on a
        // 240-wide canvas with offsetX 3 it starts at x 93.
        g.fillRect(offsetX + PaintCanvas3.canvasWidth / 2 - 30, offsetY + PaintCanvas3.canvasHeight / 2 - 30, 60, 60);
        // Draw main square in center
        g.setColor(255, 255, 255);
        g.fillRect(PaintCanvas3.canvasWidth / 2 - 30, PaintCanvas3.canvasHeight / 2 - 30, 60, 60);
        // Draw toggleable helper text
        if (helpVisible) {
          Painter.drawSoftKeysShadowed(g,Strings.get(190),true,Strings.get(15),true);
          Painter.drawPlainShadowText(g,Strings.get(233), PaintCanvas3.canvasWidth / 2, 2, Graphics.HCENTER | Graphics.TOP, 0, 0, 0, true);
          // The readouts are right-aligned 4 pixels from the edge, and the second one sits
          // cellHeight2 below the first.
          Painter.drawPlainShadowText(g,Strings.get(192) + Integer.toString(this.offsetX), PaintCanvas3.canvasWidth -4, 20, Graphics.RIGHT | Graphics.TOP, 0, 0, 0, true);
          Painter.drawPlainShadowText(g,Strings.get(193) + Integer.toString(this.offsetY), PaintCanvas3.canvasWidth -4, PaintCanvas3.cellHeight2 + 20, Graphics.RIGHT | Graphics.TOP, 0, 0, 0, true);
        }
    }
    
    
    /**
     * Every touch is first sent as the key under the point. A touch in the bottom strip, one
     * small-font line high, also acts as a soft key: the left two fifths as left soft, the right
     * fifth as back and the middle as cancel.
     */
    public void pointerPressed(int x,int y) { // Handle touchscreen pointer press events
      keyPressed(Painter.getKeyFromPoint(x,y));
      
      if(x<PaintCanvas3.canvasWidth & y<PaintCanvas3.canvasHeight) {
        if(y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight() & x<PaintCanvas3.canvasWidth*2/5) {keyPressed(PaintCanvas3.keyLeftSoft); keyReleased(PaintCanvas3.keyLeftSoft);} else
        if(y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight() & x>PaintCanvas3.canvasWidth*4/5) {keyPressed(PaintCanvas3.keyBack); keyReleased(PaintCanvas3.keyBack);} else
        if(y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight()) {keyPressed(PaintCanvas3.keyCancel); keyReleased(PaintCanvas3.keyCancel);}
        
        
      }
      
    }
    
    public void pointerReleased(int x,int y){
      keyReleased(Painter.getKeyFromPoint(x,y));
      // A release on this special key code forces a full redraw
      if(Painter.getKeyFromPoint(x,y)==2000000) {
        // The flag makes the next paint draw only the keypad and return.
        MainCanvas2.pendingRelease=true; 
        repaint();
        serviceRepaints();
      }
      
      
    }
}

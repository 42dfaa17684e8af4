/*
 * Full-screen picker that chooses one of four horizontal strips of PaintCanvas3.backBuffer.
 * Pressing # or * only marks that button as held and repaints it pressed. Releasing moves
 * selectedIndex forward or back, wrapping within 0..3, and repaints the strip preview with a
 * 1-based number label. Releasing the back key returns to the work screen. Touches are mapped to
 * key codes and passed through keyPressed and keyReleased, so a tap acts like a press followed by
 * a release.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class KeypadCanvas extends Canvas implements CommandListener {

    /**
     * Shared across instances but reset to 0 by each constructor; it is within 0..3 after every
     * release.
     */
    static int selectedIndex;
    /**
     * Static, so the title is drawn by the first paint only.
     */
    static boolean firstPaint = true;
    /**
     * Held state of the * and # buttons between press and release; while either is set, paint
     * draws the pressed button instead of the preview.
     */
    boolean starPressed;
    boolean hashPressed;
    static int canvasWidth;
    static int canvasHeight;
    
    public KeypadCanvas() {
        try {
            setFullScreenMode(true);
        } catch (Exception exception) {
            // Ignore if full screen mode is not supported
        }
        selectedIndex = 0;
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
    
        if (key == 35) { // #
            hashPressed=true; repaint(); serviceRepaints();
        }
        if (key == 42) { // *
            starPressed=true; repaint(); serviceRepaints();
        }
        
    }
    
    public void keyReleased(int key) {
    
        if (key == PaintCanvas3.keyBack) { // Switch screen and request redraw
          PaintCanvas3.needsRedraw = true;
          TallaVex.display.setCurrent(TallaVex.workScreen);
        }
    
    
        // Example: at 3, # wraps to 0; at 0, * wraps to 3.
        if (key == 35) { // #
            selectedIndex++; hashPressed=false;
            if (selectedIndex>3) selectedIndex=0; // max=3
            repaint(); serviceRepaints();
        }
        if (key == 42) { // *
            selectedIndex--; starPressed=false;
            if (selectedIndex<0) selectedIndex=3; // max=3
            repaint(); serviceRepaints();
        }
        
    }
    
    protected void paint(Graphics g) {
       
      // A pending release consumes the flag and redraws only the keypad.
      if(MainCanvas2.pendingRelease) {
        MainCanvas2.pendingRelease=false;
        Painter.drawKeypad(g);
        return;
      }
    
        // Recompute screen metrics only when the available drawing area changed
        if (PaintCanvas3.lastWidth != getWidth() | PaintCanvas3.lastHeight != getHeight()) { PaintUtils.setViewSize(getWidth(),getHeight());  }
        
        Painter.drawKeypad(g);
        
        if(firstPaint) {
          Painter.drawTitleWithIcon(g,Strings.get(289),PaintCanvas3.dialogIcon);
          firstPaint=false;
        }
    
        if(starPressed) Painter.drawCheckButton(g,"*",4,Painter.getSmallFontHeight()+10,Painter.getStringWidth("*")*2+4,Painter.getSmallFontHeight()*3+10,true,false);
        if(hashPressed) Painter.drawCheckButton(g,"#",canvasWidth-4-Painter.getStringWidth("*")*2,Painter.getSmallFontHeight()+10,canvasWidth-4,Painter.getSmallFontHeight()*3+10,true,false);
    
        if(!starPressed & !hashPressed) {
          Painter.drawCheckButton(g,"#",canvasWidth-4-Painter.getStringWidth("*")*2,Painter.getSmallFontHeight()+10,canvasWidth-4,Painter.getSmallFontHeight()*3+10,false,false);
          Painter.drawCheckButton(g,"*",4,Painter.getSmallFontHeight()+10,Painter.getStringWidth("*")*2+4,Painter.getSmallFontHeight()*3+10,false,false);
    
           // The preview window is one quarter of the image tall, centered horizontally, with its
           // top an eighth of the image height above mid-screen.
           int sticker_y=PaintCanvas3.canvasHeight/2-PaintCanvas3.imageHeight/8;
          int sticker_x=canvasWidth/2-PaintCanvas3.imageWidth/2;
          // Clipping to the window and drawing the whole image shifted up by selectedIndex
          // quarters shows only the selected strip; with imageHeight 80 and index 2, the image is
          // drawn 39 pixels above the window top. Anchor 20 is TOP|LEFT.
          g.clipRect(sticker_x,sticker_y,PaintCanvas3.imageWidth,PaintCanvas3.imageHeight/4+1); g.drawImage(PaintCanvas3.backBuffer,sticker_x,sticker_y+1-selectedIndex*PaintCanvas3.imageHeight/4,20);
          // The full clip is restored before the frame and label are drawn.
          g.setClip(0,0,canvasWidth,canvasHeight);
          g.setColor(160,255,160); g.drawRect(sticker_x-1,sticker_y,PaintCanvas3.imageWidth+1, PaintCanvas3.imageHeight/4+1);
          
          // A gray box as wide as the label, plus one pixel on each side, is filled behind it.
          g.setColor(196,196,196); g.fillRect((canvasWidth-Painter.getStringWidth(Strings.get(34)+String.valueOf(selectedIndex+1)))/2-1,Painter.getSmallFontHeight()+10,Painter.getStringWidth(Strings.get(34)+String.valueOf(selectedIndex+1))+2,Painter.getSmallFontHeight()*2+10);
          Painter.drawSmallShadowText(g,Strings.get(34)+String.valueOf(selectedIndex+1), canvasWidth/2, Painter.getSmallFontHeight()+10, Graphics.TOP|Graphics.HCENTER, 0, 0, 0, true);
          
          // The buttons are drawn again after the label box so they end up painted over it.
          Painter.drawCheckButton(g,"#",canvasWidth-4-Painter.getStringWidth("*")*2,Painter.getSmallFontHeight()+10,canvasWidth-4,Painter.getSmallFontHeight()*3+10,false,false);
          Painter.drawCheckButton(g,"*",4,Painter.getSmallFontHeight()+10,Painter.getStringWidth("*")*2+4,Painter.getSmallFontHeight()*3+10,false,false);
        }
    
        // The arrows sit under the * (back) and # (forward) buttons.
        Painter.drawSmallShadowText(g,"<<", 5, Painter.getSmallFontHeight()*3+15, Graphics.TOP|Graphics.LEFT, 0, 0, 0, true);
        Painter.drawSmallShadowText(g,">>", canvasWidth-5, Painter.getSmallFontHeight()*3+15, Graphics.TOP|Graphics.RIGHT, 0, 0, 0, true);
        Painter.drawSoftKeysShadowed(g,"",true,Strings.get(2),true);
    }
    
    
    /**
     * Every touch is first sent as the key under the point. The bottom strip then adds soft-key
     * press and release pairs: left two fifths as left soft, right fifth as back and the middle as
     * cancel. A tap in the right fifth therefore returns to the work screen through keyReleased.
     */
    public void pointerPressed(int x,int y) { // Handle touchscreen pointer press events
      keyPressed(Painter.getKeyFromPoint(x,y));
      
      if(x<PaintCanvas3.canvasWidth & y<PaintCanvas3.canvasHeight) {
        if(y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight() & x<PaintCanvas3.canvasWidth*2/5) {keyPressed(PaintCanvas3.keyLeftSoft); keyReleased(PaintCanvas3.keyLeftSoft);} else
        if(y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight() & x>PaintCanvas3.canvasWidth*4/5) {keyPressed(PaintCanvas3.keyBack); keyReleased(PaintCanvas3.keyBack);} else
        if(y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight()) {keyPressed(PaintCanvas3.keyCancel); keyReleased(PaintCanvas3.keyCancel);}
        
        
      }
      
    }
    
    /**
     * The release half of a tap: releasing the key under the point completes a # or * step.
     */
    public void pointerReleased(int x,int y){
      keyReleased(Painter.getKeyFromPoint(x,y));
      // A release on this special key code forces a full redraw
      if(Painter.getKeyFromPoint(x,y)==2000000) {
        MainCanvas2.pendingRelease=true; 
        repaint();
        serviceRepaints();
      }
      
      
    }
}

/*
 * Moves a cursor image over a scrolled background image, using keys 1–9 except 5 and the on-screen
 * keypad. keyPressed changes cursorX, cursorY and the flip flags, then repaints synchronously.
 * paint clamps the cursor's leading edge to the visible area and scrolls the image when the cursor
 * is pushed past an edge. It then draws the image, the cursor, the guides and an overlay with the
 * position in image coordinates. Held keys start a 100 ms RepeatTask paced by repaintPending, and
 * the step grows as the hold lasts; back also posts a command string chosen by variant.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawCanvas2 extends Canvas implements CommandListener
  {
  /**
   * Selects the command posted on back; only 0, 1 and 2 post one.
   */
  static int variant;
  /**
   * clipMaxX and clipMaxY give the visible image area: the smaller of the image size and
   * PaintCanvas3's screen size, set on layout.
   */
  static int clipMaxY;
  static int clipMaxX;
  static Image backgroundImage;
  static Image cursorImage;
  static int scrollY;
  static int scrollX;
  static int viewHeight;
  static int viewWidth;
  static int keySoftRight;
  static int keySoftLeft;
  static int keyMenu;
  static int cursorY;
  static int cursorX;
  static int imageHeight;
  static int imageWidth;
  static int targetY;
  static int targetX;
  static boolean keyHeld;
  /**
   * The flip flags choose which cursor edge leads: true means the right or bottom edge,
   * cursorX+viewWidth-1, is the edge paint clamps. A move sets them toward its direction, and a
   * straight move leaves the other axis's flag unchanged.
   */
  static boolean flipX;
  static boolean flipY;
  static boolean showCursor;
  static boolean needsLayout;
  static boolean repaintPending;
  static boolean repeating;
  static int keyBack;
  static int keyAlt;
  static int repeatKey;
  static int idleFlag;
  static int repeatCount;
  static int pendingKey;
  static int frameCount;
  static int stepSize;

  Timer repeatTimer;
  RepeatTask repeatTask;
  static boolean showOverlay;
  
    static 
      {
      needsLayout=true;      
      keyMenu=-26;
      keySoftLeft=-59;
      keySoftRight=-60;
      keyBack=-61;
      keyAlt=-62;
      
      showCursor=true;
      
      flipX=true;
      flipY=true;
      
      keyHeld=false;
      frameCount=0;
      showOverlay=true;
      repaintPending=false;
      repeatKey=0;
      }

    public DrawCanvas2()
      {
      try {setFullScreenMode(true);} catch(Exception ex){}
      
      try
        { 
        initCommands();
        }
      catch(Exception ex)
        { 
        ex.printStackTrace(); 
        }
      }


    private void initCommands()
      throws Exception
      { 
      setCommandListener(this);
      }
      
    public void commandAction(Command cmd, Displayable display)
      {
      }

    
      public void keyPressed(int keyCode)
        {
        if(repeating)
          {
          // The step grows with ticks past MainCanvas2.toolbarRows. If it were 4, repeatCount 10
          // would give (10-4)/3+1 = 3 pixels, and the first call from keyRepeated (count 0) would
          // give (0-4)/3+1 = 0, raised to 1. At the cap of 20 the count is reset to 60, which
          // bounds it.
          stepSize=(repeatCount-MainCanvas2.toolbarRows)/3+1;
          if(stepSize<1) stepSize=1;
          if(stepSize>20) { stepSize=20; repeatCount=60; }
          }
        else stepSize=1;

        // Keys '1'..'9' move like a keypad grid: '2' up, '8' down, '4' left, '6' right and the
        // corner keys diagonally; the values may go out of range here, and paint clamps them.
        if(keyCode==0x31)
          {
          cursorX-=stepSize;
          cursorY-=stepSize;
          
          flipX=false;
          flipY=false;
          
          repaint(); serviceRepaints();
          }
        
        if(keyCode==0x32)
          {
          cursorY-=stepSize;
          
          flipY=false;
          
          repaint(); serviceRepaints();
          }
        if(keyCode==0x33)
          {
          cursorX+=stepSize;
          cursorY-=stepSize;
          
          flipX=true;
          flipY=false;
          
          repaint(); serviceRepaints();
          }

        if(keyCode==0x34)
          {
          cursorX-=stepSize;
          
          flipX=false;
          
          repaint(); serviceRepaints();
          }
        if(keyCode==0x36)
          {
          cursorX+=stepSize;
          
          flipX=true;
          
          repaint(); serviceRepaints();
          }

        if(keyCode==0x37)
          {
          cursorX-=stepSize;
          cursorY+=stepSize;

          flipX=false;
          flipY=true;
          
          repaint(); serviceRepaints();
          }
        if(keyCode==0x38)
          {
          cursorY+=stepSize;
          
          flipY=true;
          
          repaint(); serviceRepaints();
          }
        if(keyCode==0x39)
          {
          cursorX+=stepSize;
          cursorY+=stepSize;
          
          flipY=true;
          flipX=true;
          
          repaint(); serviceRepaints();
          }

        // '*' and the overlay key only toggle what paint draws.
        if(keyCode==0x2a)
          {
          showCursor=!showCursor;

          repaint(); serviceRepaints();
          }
          
        if(keyCode==PaintCanvas3.keyOverlay)
          {
          showOverlay=!showOverlay;

          repaint(); serviceRepaints();
          }

          
          
        if(keyCode==PaintCanvas3.keyLeftSoft)
          {
          // Stops any repeat first, so the timer cannot keep calling keyPressed after the work
          // screen is shown; the argument is ignored.
          keyReleased(2000000);
          
          PaintCanvas3.needsRedraw=true;
          TallaVex.display.setCurrent(TallaVex.workScreen);
          }
          
        if(keyCode==PaintCanvas3.keyBack)
          {
          keyReleased(2000000);

          // Variants 0, 2 and 1 each post their own command string; any other variant posts none.
          if(variant==0) PaintCanvas3.pendingCommand="Вставить2";
          if(variant==2) PaintCanvas3.pendingCommand="Вставить3";
          if(variant==1) PaintCanvas3.pendingCommand="Вставить4";
              
          PaintCanvas3.needsRedraw=true;
          TallaVex.display.setCurrent(TallaVex.workScreen);
          }
        }

        
      public void keyReleased(int keyCode)
        {
        keyHeld=false;
        if(repeating)
          {
          try { repeatTimer.cancel();} catch(Exception ex){}
          repeatTimer=null;
          repeating=false;
          }
        }

        
      public void keyRepeated(int keyCode)
        {
        if(!repeating)
          {
          repeatKey=keyCode;
          
          // repeating is set before the first keyPressed, so that call already uses the
          // repeat-step formula.
          repeating=true;
          repeatTimer=new Timer();
          repeatTask=new RepeatTask(this);
          repeatCount=0;
          keyPressed(repeatKey);
          // keyPressed can end repeating itself (left soft key, back), and keyReleased then nulls
          // repeatTimer; this check skips scheduling in that case.
          if(repeating) repeatTimer.schedule(repeatTask,(long)100,(long)100);
          }
        }    
      
   
      protected void paint(Graphics g)
        {
        // After a release on key value 2000000, this paint draws only the keypad and returns,
        // leaving repaintPending unset.
        if(MainCanvas2.pendingRelease)
          {
          MainCanvas2.pendingRelease=false;
          Painter.drawKeypad(g);
          return;
          };

          
          
        if(PaintCanvas3.lastWidth!=getWidth() | PaintCanvas3.lastHeight!=getHeight())
          {
          PaintUtils.setViewSize(getWidth(),getHeight());
          // A size change forces a fresh layout, which resets the cursor and the scroll.
          needsLayout=true;
          };
          
          
        if(needsLayout)
          {
          // Layout restarts from PaintCanvas3's start position with no scroll. It takes the image
          // size from canvasWidth and canvasHeight, takes the cursor size from fragmentWidth and
          // fragmentHeight, and shows the cursor and overlay again.
          needsLayout=false;
          
          showOverlay=true;
          
          cursorX=PaintCanvas3.cursorStartX;
          cursorY=PaintCanvas3.cursorStartY;
          
          scrollX=0;
          scrollY=0;
          
          imageWidth=PaintCanvas3.canvasWidth;
          imageHeight=PaintCanvas3.canvasHeight;
          
          viewWidth=PaintCanvas3.fragmentWidth;
          viewHeight=PaintCanvas3.fragmentHeight;
          
          showCursor=true;
          
          // The visible width is the image width when the image fits the screen: image 100 on
          // altWidth 176 gives 100, and image 300 gives 176.
          if(PaintCanvas3.canvasWidth<PaintCanvas3.altWidth+1) clipMaxX=PaintCanvas3.canvasWidth; else clipMaxX=PaintCanvas3.altWidth;
          if(PaintCanvas3.canvasHeight<PaintCanvas3.altHeight+1) clipMaxY=PaintCanvas3.canvasHeight; else clipMaxY=PaintCanvas3.altHeight;
          }

          
          
        // targetX and targetY hold the cursor's leading edge in screen coordinates; clamping works
        // on them, and the result is turned back into the top-left corner below.
        if(!flipX) targetX=cursorX;
        else targetX=cursorX+viewWidth-1;
        
        if(!flipY) targetY=cursorY;
        else targetY=cursorY+viewHeight-1;

          
        // Left of 0: if the image can scroll further, it scrolls by the overshoot and the edge is
        // pinned at 0 (scrollX 10 and targetX -3 give scrollX 7 and targetX 0). Otherwise the edge
        // may go off-screen until it reaches -(viewWidth-1).
        if(targetX<0)
          {
          if(scrollX+targetX<0)
            {
            if(scrollX+targetX<(0-viewWidth+1))
              { scrollX=0; targetX=(0-viewWidth+1); };
            }
          else
            {
            scrollX+=targetX;
            
            targetX=0;
            }
          } 

          
          
        // Past clipMaxX-1: while inside the image, the image scrolls so the edge sits at
        // clipMaxX-1 (clipMaxX 176, scrollX 0 and targetX 180 give scrollX 5 and targetX 175).
        // Beyond the image the cursor may overhang up to clipMaxX+viewWidth-2, with scrollX fixed
        // at imageWidth-clipMaxX.
        if(targetX>clipMaxX-1)
          {
          if(targetX+scrollX>imageWidth-1)
            {
            if(targetX+scrollX>imageWidth+viewWidth-2)
              { scrollX=imageWidth-clipMaxX; targetX=clipMaxX+viewWidth-2; };
            }
          else
            {
            scrollX=scrollX+targetX-(clipMaxX-1);
            
            targetX=clipMaxX-1;
            }
          } 
          

          
        // The vertical clamps mirror the horizontal ones, using scrollY, viewHeight, clipMaxY and
        // imageHeight.
        if(targetY<0)
          {
          if(scrollY+targetY<0)
            {
            if(scrollY+targetY<(0-viewHeight+1))
              { scrollY=0; targetY=(0-viewHeight+1); };
            }
          else
            {
            scrollY+=targetY;
            
            targetY=0;
            }
          } 

          
          
        if(targetY>clipMaxY-1)
          {
          if(targetY+scrollY>imageHeight-1)
            {
            if(targetY+scrollY>imageHeight+viewHeight-2)
              { scrollY=imageHeight-clipMaxY; targetY=clipMaxY+viewHeight-2; };
            }
          else
            {
            scrollY=scrollY+targetY-(clipMaxY-1);
            
            targetY=clipMaxY-1;
            }
          } 
          
          
          
        if(!flipX) cursorX=targetX;
        else cursorX=targetX-viewWidth+1;
        
        if(!flipY) cursorY=targetY;
        else cursorY=targetY-viewHeight+1;

          
        // Grey fills the whole screen first, so the area outside a small image stays grey. The
        // clip then limits the background, cursor and guides to the image size until setClip
        // restores the full screen.
        g.setColor(196,196,196);
        g.fillRect(0,0,PaintCanvas3.altWidth,PaintCanvas3.altHeight);
        
        g.clipRect(0,0,imageWidth,imageHeight);
        
        g.drawImage(backgroundImage,0-scrollX,0-scrollY,Graphics.LEFT|Graphics.TOP);
        
        if(showCursor) g.drawImage(cursorImage,cursorX,cursorY,Graphics.LEFT|Graphics.TOP);
        
        PaintUtils.drawGuides(g,0,0,imageWidth,imageHeight,scrollX,scrollY,1);
        
        g.setClip(0,0,PaintCanvas3.altWidth,PaintCanvas3.altHeight);

        if(showOverlay)
          {
          Painter.drawSoftKeysShadowed(g,Strings.get(190),true,Strings.get(15),true);

          Painter.drawPlainShadowText(g,Strings.get(191)
                                      ,(PaintCanvas3.altWidth)/2,2
                                      ,Graphics.TOP|Graphics.HCENTER,0,0,0,true);

          // The shown coordinates add the scroll, giving the cursor's position in the whole image.
          Painter.drawPlainShadowText(g,Strings.get(192)+Integer.toString(cursorX+scrollX)
                                      ,PaintCanvas3.altWidth-4,20
                                      ,Graphics.TOP|Graphics.RIGHT,0,0,0,true);

          Painter.drawPlainShadowText(g,Strings.get(193)+Integer.toString(cursorY+scrollY)
                                      ,PaintCanvas3.altWidth-4,20+PaintCanvas3.windowFontHeight*1
                                      ,Graphics.TOP|Graphics.RIGHT,0,0,0,true);

          }
        
        Painter.drawKeypad(g);
          
        // Lets the next RepeatTask tick step again.
        repaintPending=true; 
        }

      
      public void pointerPressed(int px,int py)
        {
        int currentKey=Painter.getKeyFromPoint(px,py);

        // Keys 1–9 except '5' (code 53) start auto-repeat while the touch is held; other keys are
        // pressed once.
        if(currentKey!=53 & currentKey>0x30 & currentKey<=0x39) keyRepeated(currentKey);
        else keyPressed(currentKey);
        
        
        // The bottom strip acts as soft keys: the left two fifths as left soft, the right fifth as
        // back and the middle as keyCancel.
        if(px<PaintCanvas3.altWidth & py<PaintCanvas3.altHeight)
          {
          if(py>=PaintCanvas3.altHeight-Painter.getSmallFontHeight() & px<PaintCanvas3.altWidth*2/5) { keyPressed(PaintCanvas3.keyLeftSoft); keyReleased(PaintCanvas3.keyLeftSoft); }
          else if(py>=PaintCanvas3.altHeight-Painter.getSmallFontHeight() & px>PaintCanvas3.altWidth*4/5) { keyPressed(PaintCanvas3.keyBack); keyReleased(PaintCanvas3.keyBack); }
          else
            {
            if(py>=PaintCanvas3.altHeight-Painter.getSmallFontHeight()) { keyPressed(PaintCanvas3.keyCancel); keyReleased(PaintCanvas3.keyCancel); }
            }
          };
        }
        
      public void pointerReleased(int px,int py)
        {
        keyReleased(Painter.getKeyFromPoint(px,py));
        
        if((Painter.getKeyFromPoint(px,py))==2000000)
          {
          MainCanvas2.pendingRelease=true;
          
          repaint();
          serviceRepaints();
          }
        }

    
    /**
     * Timer task run every 100 ms during a hold; it changes the outer class's static state and
     * calls keyPressed from the timer thread.
     */
    static class RepeatTask extends TimerTask
      {
      private final DrawCanvas2 owner;
      RepeatTask(final DrawCanvas2 owner) { this.owner=owner; }

      public void run()
        {
        // Repeat only after the previous frame has been painted
        if(repaintPending)
          {
          repaintPending=false;
          repeatCount++;
          
          boolean releasedSomeTime=(Painter.keypadVisible);
          
          // While Painter.keypadVisible is set, ticks below toolbarRows only count, giving an
          // initial delay. The flag is restored so the next tick is not blocked.
          if(!(repeatCount>0 & releasedSomeTime & repeatCount<MainCanvas2.toolbarRows)) owner.keyPressed(repeatKey);
          else repaintPending=true;
          }
        }
      }
    }

/*
 * Edits three values from 0 to 100, labelled R, G and B, on a full-screen canvas driven by keys,
 * the on-screen keypad and touch. Key and pointer handlers change the static channels and
 * channelIndex, then repaint synchronously. paint draws the rows and sets painted, which paces the
 * RepeatTask timer; keyRepeated starts that timer and keyReleased or hideNotify cancel it. Leaving
 * through the left soft key, fire, back or cancel hands control to TallaVex.workScreen, and back
 * or cancel also post a command string chosen by mode. All state is static, so the values persist
 * between visits.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ColorCanvas extends Canvas implements CommandListener
  {
  /**
   * Index 0 is R, 1 is G and 2 is B; every handler keeps them within 0..100, and paint halves them
   * for the bars.
   */
  static int[] channels={50,50,50};
  static int mode;
  /**
   * Only RepeatTask sets this, just before it calls keyPressed, so timer repeats move a channel by
   * 10 while single presses move it by 2.
   */
  static boolean accelerate=false;
  static int channelIndex=0;
  static int step=2;
  static int heldKey=0;
  static int holdCount;
  /**
   * Set at the end of a full paint and cleared by RepeatTask, so a tick only steps once the
   * previous step has been drawn.
   */
  static boolean painted=false;
  static boolean repeating=false;
  Timer repeatTimer;
  RepeatTask repeatTask;
  
  public ColorCanvas()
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
    // Example: a channel at 50 becomes 48 on a left press and 40 on a repeat tick; the clamps
    // below stop at 0 and 100.
    if(accelerate) step=10; else step=2;
      
    if(keyCode=='*' | keyCode==PaintCanvas3.keyLeft)
      {
      channels[channelIndex]-=step;
      if(channels[channelIndex]<0) channels[channelIndex]=0;
      
      repaint(); serviceRepaints();
      }
    
    if(keyCode=='#' | keyCode==PaintCanvas3.keyRight)
      {
      channels[channelIndex]+=step;
      if(channels[channelIndex]>100) channels[channelIndex]=100;
      
      repaint(); serviceRepaints();
      }

    // Up and down cycle the selected row with wrap-around: up from R goes to B, and down from B
    // goes to R.
    if(keyCode==PaintCanvas3.keyUp)
      {
      channelIndex--;
      if(channelIndex<0) channelIndex=2;
        
      repaint(); serviceRepaints();
      }

    if(keyCode==PaintCanvas3.keyDown)
      {
      channelIndex++;
      if(channelIndex>2) channelIndex=0;
        
      repaint(); serviceRepaints();
      }
      
    if(keyCode==PaintCanvas3.keyLeftSoft | keyCode==PaintCanvas3.keyFire)
      {
      PaintCanvas3.needsRedraw=true;
      TallaVex.display.setCurrent(TallaVex.workScreen);
      }
      
    if(keyCode==PaintCanvas3.keyBack | keyCode==PaintCanvas3.keyCancel)
      {
      PaintCanvas3.needsRedraw=true;

      // The command string depends on mode and is left in PaintCanvas3.pendingCommand; any mode
      // other than 1 or 2 leaves it untouched.
      if(mode==1) PaintCanvas3.pendingCommand="Цвет2";
      if(mode==2) PaintCanvas3.pendingCommand="Цветность2";
      
      TallaVex.display.setCurrent(TallaVex.workScreen);
      }
      
    // Keys '0'..'9' (codes 0x30..0x39) set the selected channel to ten times the digit, so '7'
    // gives 70; 100 is reached only by stepping.
    if(keyCode>0x2f & keyCode<0x3a)
      {
      channels[channelIndex]=(keyCode-0x30)*10;

      repaint(); serviceRepaints();
      }

    // Cleared after every call, so the next manual press goes back to step 2.
    accelerate=false;
    }


      
  public void keyReleased(int keyCode)
    {
    // Any key release stops the repeat, because the key code is ignored; a failing cancel still
    // clears the state.
    if(repeating)
      {
      try { repeatTimer.cancel();} catch(Exception ex){}
      repeatTimer=null;
      repeating=false;
      }
    }

      
  public void keyRepeated(int keyCode)
    {
    // Runs once per hold: the key is applied at once with step 2, then a tick follows every 150
    // ms; further calls are ignored while repeating.
    if(!repeating)
      {
      heldKey=keyCode;
      holdCount=0;
      keyPressed(heldKey);
      
      repeating=true;
      repeatTimer=new Timer();
      repeatTask=new RepeatTask(this);
      repeatTimer.schedule(repeatTask,(long)150,(long)150);
      }
    }    

  protected void hideNotify()
    {
    // Stops any repeat when the canvas is hidden, so the timer cannot keep pressing keys on it.
    keyReleased(0);
    }
      
   
  protected void paint(Graphics g)
    {
    // After a release on key value 2000000, this paint redraws only the keypad and returns without
    // setting painted.
    if(MainCanvas2.pendingRelease)
      {
      MainCanvas2.pendingRelease=false;
      Painter.drawKeypad(g);
      return;
      };      

      
    if(PaintCanvas3.lastWidth!=getWidth() | PaintCanvas3.lastHeight!=getHeight())
      {
      PaintUtils.setViewSize(getWidth(),getHeight());
      }
      
    Painter.drawKeypad(g);
    
    String dialogTitle="";
    if(mode==1) dialogTitle=Strings.get(53);
    if(mode==2) dialogTitle=Strings.get(458);
    Painter.drawTitleWithIcon(g,dialogTitle,PaintCanvas3.dialogIcon);

    g.drawImage(MenuCanvas.menuIcons[3],5,Painter.getSmallFontHeight()+6,Graphics.LEFT|Graphics.TOP);

    int c;

    c=127; if(channelIndex==0) c=0;
    Painter.drawSmallShadowText(g,"R:",5,PaintCanvas3.altHeight/2-Painter.getSmallFontHeight()*3/2,Graphics.TOP|Graphics.LEFT,c,c,c,true);
    
    c=127; if(channelIndex==1) c=0;
    Painter.drawSmallShadowText(g,"G:",5,PaintCanvas3.altHeight/2-Painter.getSmallFontHeight()*1/2,Graphics.TOP|Graphics.LEFT,c,c,c,true);
    
    c=127; if(channelIndex==2) c=0;
    Painter.drawSmallShadowText(g,"B:",5,PaintCanvas3.altHeight/2+Painter.getSmallFontHeight()*1/2,Graphics.TOP|Graphics.LEFT,c,c,c,true);

    // The three rows are one small-font height each and are centred on altHeight/2; with altHeight
    // 200 and font height 12 they span y 82–94, 94–106 and 106–118. Each bar runs from the width
    // of "G:" plus 7 to altWidth-5 and is passed 50 and channel/2.
    Painter.drawSignedProgress(g,Painter.getStringWidth("G:")+7,PaintCanvas3.altHeight/2-Painter.getSmallFontHeight()*3/2,PaintCanvas3.altWidth-5,PaintCanvas3.altHeight/2-Painter.getSmallFontHeight()*1/2,50,channels[0]/2);
    
    Painter.drawSignedProgress(g,Painter.getStringWidth("G:")+7,PaintCanvas3.altHeight/2-Painter.getSmallFontHeight()*1/2,PaintCanvas3.altWidth-5,PaintCanvas3.altHeight/2+Painter.getSmallFontHeight()*1/2,50,channels[1]/2);
    
    Painter.drawSignedProgress(g,Painter.getStringWidth("G:")+7,PaintCanvas3.altHeight/2+Painter.getSmallFontHeight()*1/2,PaintCanvas3.altWidth-5,PaintCanvas3.altHeight/2+Painter.getSmallFontHeight()*3/2,50,channels[2]/2);
    
    
    
    Painter.drawSoftKeys(g,Strings.get(14),true,Strings.get(15),true);
    
    painted=true;
    }

  
  public void pointerDragged(int px,int py)
    {
    if(px<PaintCanvas3.altWidth & py<PaintCanvas3.altHeight-Painter.getSmallFontHeight())
      {
      int section1=PaintCanvas3.altHeight/2-Painter.getSmallFontHeight()*3/2;
      int section2=PaintCanvas3.altHeight/2-Painter.getSmallFontHeight()*1/2;
      int section3=PaintCanvas3.altHeight/2+Painter.getSmallFontHeight()*1/2;
      int section4=PaintCanvas3.altHeight/2+Painter.getSmallFontHeight()*3/2;
        
      // y in [section3, section4) selects B and y in [section2, section3) selects G; any other y
      // in this area, above or below the bars, selects R.
      channelIndex=((py<section4 & py>=section3)?2:((py<section3 & py>=section2)?1:0));
      
      // Maps x linearly across the bar: with a bar from 20 to 220, px 120 gives 100*100/200 = 50.
      // If the bar width is zero, the division throws and the value stays as it was.
      try { channels[channelIndex]=((px-(Painter.getStringWidth("G:")+7))*100)/(PaintCanvas3.altWidth-5-(Painter.getStringWidth("G:")+7)); } catch(Exception ex){}
      if(channels[channelIndex]<0) channels[channelIndex]=0;
      if(channels[channelIndex]>100) channels[channelIndex]=100;

      repaint(); serviceRepaints();
      }
    }
   
  public void pointerPressed(int px,int py)
    {
    int currentKey=Painter.getKeyFromPoint(px,py);

    // The keys that adjust values ('*', '#' and the four arrows) go through keyRepeated, so a held
    // touch auto-repeats until pointerReleased; other keys are pressed once.
    if(currentKey=='#' | currentKey==PaintCanvas3.keyRight | currentKey==PaintCanvas3.keyLeft | currentKey==PaintCanvas3.keyUp | currentKey==PaintCanvas3.keyDown | currentKey=='*') keyRepeated(currentKey);
    else keyPressed(currentKey);
    
    
    if(px<PaintCanvas3.altWidth & py<PaintCanvas3.altHeight)
      {
      // The bottom strip acts as soft keys: the left two fifths as left soft, the right fifth as
      // back and the middle as cancel, each pressed and released at once.
      if(py>=PaintCanvas3.altHeight-Painter.getSmallFontHeight() & px<PaintCanvas3.altWidth*2/5) { keyPressed(PaintCanvas3.keyLeftSoft); keyReleased(PaintCanvas3.keyLeftSoft); }
      else if(py>=PaintCanvas3.altHeight-Painter.getSmallFontHeight() & px>PaintCanvas3.altWidth*4/5) { keyPressed(PaintCanvas3.keyBack); keyReleased(PaintCanvas3.keyBack); }
      else
        {
        if(py>=PaintCanvas3.altHeight-Painter.getSmallFontHeight()) { keyPressed(PaintCanvas3.keyCancel); keyReleased(PaintCanvas3.keyCancel); }
        }
      }
      
    if(px<PaintCanvas3.altWidth & py<PaintCanvas3.altHeight-Painter.getSmallFontHeight())
      {
      int section1=PaintCanvas3.altHeight/2-Painter.getSmallFontHeight()*3/2;
      int section2=PaintCanvas3.altHeight/2-Painter.getSmallFontHeight()*1/2;
      int section3=PaintCanvas3.altHeight/2+Painter.getSmallFontHeight()*1/2;
      int section4=PaintCanvas3.altHeight/2+Painter.getSmallFontHeight()*3/2;
        
      channelIndex=((py<section4 & py>=section3)?2:((py<section3 & py>=section2)?1:0));
      
      try { channels[channelIndex]=((px-(Painter.getStringWidth("G:")+7))*100)/(PaintCanvas3.altWidth-5-(Painter.getStringWidth("G:")+7)); } catch(Exception ex){}
      if(channels[channelIndex]<0) channels[channelIndex]=0;
      if(channels[channelIndex]>100) channels[channelIndex]=100;

      repaint(); serviceRepaints();
      }
    }

  public void pointerReleased(int px,int py)
    {
    keyReleased(Painter.getKeyFromPoint(px,py));
    
    // A release on key value 2000000 asks the next paint to draw only the keypad.
    if((Painter.getKeyFromPoint(px,py))==2000000)
      {
      MainCanvas2.pendingRelease=true;
      
      repaint();
      serviceRepaints();
      }
    }
  
  
    
  static class RepeatTask extends TimerTask
    {
    private final ColorCanvas owner;
      RepeatTask(final ColorCanvas owner) { this.owner=owner; }

      public void run()
        {
        // Repeat only after the previous frame has been painted
        if(painted)
          {
            painted=false;
            
            holdCount++;
          
            boolean releasedSomeTime=(Painter.keypadVisible);
          
            // While the keypad is visible, ticks below MainCanvas2.toolbarRows only count and
            // restore painted. If toolbarRows were 4, ticks 1 to 3 would wait and tick 4 onward
            // would press at step 10; the paint of that press re-arms painted.
            if(!(holdCount>0 & releasedSomeTime & holdCount<MainCanvas2.toolbarRows)) { accelerate=true; owner.keyPressed(heldKey); }
            else painted=true;
          }
        }
    }
  }

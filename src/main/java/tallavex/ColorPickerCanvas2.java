package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Digit keys are matched by their MIDP key codes, 48 for 0 through 57 for 9, with 42 for star and
 * 35 for pound.
 */
public class ColorPickerCanvas2 extends Canvas implements CommandListener{
  /**
   * Created fresh for each auto-repeat run in keyRepeated, then cancelled and dropped in
   * keyReleased, since a cancelled java.util.Timer cannot schedule again.
   */
  Timer repeatTimer;
  RepeatTask repeatTask;
  /**
   * While true, the next full paint reloads both colours and retakes the snapshot; paint clears
   * it, so later repaints keep the edits instead of reloading them.
   */
  static boolean needsLoad=true;
  static boolean gotoFlag=false;
  /**
   * When true, the step keys move all three channels together in proportion and keys 2, 5 and 8
   * zero all three; star, keyCancel and keyUp clear it.
   */
  static boolean linked = false;
  /**
   * Toggled by key 0; it selects a step of 5 instead of 1 for single presses and the x5 label.
   */
  static boolean mediumStep = false;
  /**
   * Scratch values for the step keys: prevRed, prevGreen and prevBlue hold the reference channel
   * before a linked step and also act as temporaries in the keyLeft swap; domChannel is 0, 1 or 2
   * for the channel driving a linked step, or -1 when all channels are zero.
   */
  static int 
    prevRed = 0,
    prevGreen = 0,
    prevBlue = 0,
    delta = 0, 
    domChannel = -1, 
    step = 0;
  /**
   * The key code that RepeatTask keeps pressing.
   */
  static int repeatKey = 0;
  /**
   * Colour distance between the two colours, times ten and truncated, recomputed on each paint.
   */
  static int distance = 0;
  /**
   * Set at the end of each full paint and consumed by RepeatTask.run, so a repeat tick only
   * presses again after the previous press has been drawn.
   */
  static boolean painted=false;
  /**
   * True while an auto-repeat Timer is running; the step keys also read it to choose a step of 10.
   */
  static boolean repeating=false;
  /**
   * Counts RepeatTask ticks since the repeat began; it holds back the first ticks while the
   * on-screen keypad is visible.
   */
  static int repeatCount;
  static String headerString="";
  static String stepStr="";
  /**
   * The partner colour, drawn in the small swatch and as the R;G;B line beside it.
   */
  static int otherRed;
  static int otherGreen;
  static int otherBlue;
  /**
   * The colour being edited; unlinked steps keep each channel in 0 to 255 by wrapping, linked
   * steps by clamping.
   */
  static int red;
  static int green;
  static int blue;

  /**
   * Snapshot taken at load; keyLeftSoft writes it back, and keyBack compares against it to decide
   * whether pixels must be redrawn.
   */
  static int savedRed;
  static int savedGreen;
  static int savedBlue;
  static int savedOtherRed;
  static int savedOtherGreen;
  static int savedOtherBlue;
  /**
   * alternateMode as it was at the snapshot, so keyLeftSoft returns each saved colour to the place
   * it was read from even after the swap keys flipped the mode.
   */
  static boolean savedOtherMode = true;
  /**
   * Entry indexes into paletteBytes, three bytes per entry (red, green, blue), so entry n starts at
   * byte n*3.
   */
  static int firstIndex;
  static int secondIndex;
  /**
   * Holds the original colour of pixel (0,0) while the brush colours are passed through it, so
   * that pixel can be put back afterwards.
   */
  static int gotoTemp;
  
  /**
   * Any exception from setFullScreenMode is ignored and construction continues; an exception from
   * setupCommands is only printed.
   */
  public ColorPickerCanvas2(){
    super();
    try{
      this.setFullScreenMode(true);
    } catch(Exception e){
    }
    try{
      setupCommands();
    } catch(Exception e){
      e.printStackTrace();
    }
  }

  private void setupCommands() throws Exception{
    this.setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d){
  }
  
  /**
   * Called for device keys, for touches mapped in pointerPressed and from RepeatTask. The
   * keyLeftSoft, keyBack and remaining branches exclude each other, but inside the last branch
   * every test is separate, so one code is checked against all of them.
   */
  public void keyPressed(int code){
    if(code==PaintCanvas3.keyLeftSoft){
      if (!PaintCanvas3.dualBuffer) {
        // pass both colours through the pixel at (0,0), then restore that pixel
        if (savedOtherMode){
          PaintCanvas3.brushColor = PaintCanvas3.argbOf(255,savedRed,savedGreen,savedBlue);
          PaintCanvas3.altBrushColor = PaintCanvas3.argbOf(255,savedOtherRed,savedOtherGreen,savedOtherBlue);
          // readCachedPixel returns each colour as pixel (0,0) holds it after setGotoCell, so the
          // brushes end up with that read-back value rather than the raw argbOf result.
          gotoTemp = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,PaintCanvas3.brushColor);
          PaintCanvas3.brushColor = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,PaintCanvas3.altBrushColor);
          PaintCanvas3.altBrushColor = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,gotoTemp);
        } else{
          // With the snapshot taken outside alternateMode, the saved edited colour belongs to
          // altBrushColor and the saved partner to brushColor, mirroring how paint loaded them.
          PaintCanvas3.altBrushColor = PaintCanvas3.argbOf(255,savedRed,savedGreen,savedBlue);
          PaintCanvas3.brushColor = PaintCanvas3.argbOf(255,savedOtherRed,savedOtherGreen,savedOtherBlue);
          gotoTemp = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,PaintCanvas3.altBrushColor);
          PaintCanvas3.altBrushColor = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,PaintCanvas3.brushColor);
          PaintCanvas3.brushColor = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,gotoTemp);
        }
      } else{//dualBuffer mode:
         // Writes the snapshot back into the two palette entries, with savedOtherMode deciding
         // which entry gets which colour, as in the load. Each int is narrowed to a byte, so 200
         // is stored as -56.
         if(savedOtherMode){
            PaintCanvas3.paletteBytes[(firstIndex)*3] = (byte)(savedRed);
            PaintCanvas3.paletteBytes[(firstIndex)*3+1] = (byte)(savedGreen);
            PaintCanvas3.paletteBytes[(firstIndex)*3+2] = (byte)(savedBlue); 
            
            PaintCanvas3.paletteBytes[(secondIndex)*3] = (byte)(savedOtherRed);
            PaintCanvas3.paletteBytes[(secondIndex)*3+1] = (byte)(savedOtherGreen);
            PaintCanvas3.paletteBytes[(secondIndex)*3+2] = (byte)(savedOtherBlue);
        } else{
            PaintCanvas3.paletteBytes[(secondIndex)*3] = (byte)(savedRed);
            PaintCanvas3.paletteBytes[(secondIndex)*3+1] = (byte)(savedGreen);
            PaintCanvas3.paletteBytes[(secondIndex)*3+2] = (byte)(savedBlue); 
            
            PaintCanvas3.paletteBytes[(firstIndex)*3] = (byte)(savedOtherRed);
            PaintCanvas3.paletteBytes[(firstIndex)*3+1] = (byte)(savedOtherGreen);
            PaintCanvas3.paletteBytes[(firstIndex)*3+2] = (byte)(savedOtherBlue);
        }  
      }
      // keyLeftSoft sets this pending command in both modes; keyBack sets it only in dualBuffer
      // mode and sets needsRedraw in the other.
      PaintCanvas3.pendingCommand="cedcomp";
      PaintCanvas3.setScreen(TallaVex.workScreen);
    }
    else if(code==PaintCanvas3.keyBack){
      if(!PaintCanvas3.dualBuffer){
        if(ColorPickerCanvas.alternateMode){
          PaintCanvas3.brushColor = PaintCanvas3.argbOf(255,red, green, blue);
          PaintCanvas3.altBrushColor = PaintCanvas3.argbOf(255,otherRed, otherGreen, otherBlue);
          gotoTemp = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,PaintCanvas3.brushColor);
          PaintCanvas3.brushColor = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,PaintCanvas3.altBrushColor);
          PaintCanvas3.altBrushColor = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,gotoTemp);
        } else{
          PaintCanvas3.altBrushColor = PaintCanvas3.argbOf(255,red, green, blue);
          PaintCanvas3.brushColor = PaintCanvas3.argbOf(255,otherRed, otherGreen, otherBlue);
          gotoTemp = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,PaintCanvas3.altBrushColor);
          PaintCanvas3.altBrushColor = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,PaintCanvas3.brushColor);
          PaintCanvas3.brushColor = PaintCanvas3.readCachedPixel(0,0);        
          PaintCanvas3.setGotoCell(0,0,gotoTemp);
        }
        PaintCanvas3.needsRedraw=true;
        PaintCanvas3.setScreen(TallaVex.workScreen);
      } 
      else{
        if(ColorPickerCanvas.alternateMode){
          PaintCanvas3.paletteBytes[(firstIndex)*3] = (byte)(red);
          PaintCanvas3.paletteBytes[(firstIndex)*3+1] = (byte)(green);
          PaintCanvas3.paletteBytes[(firstIndex)*3+2] = (byte)(blue); 
          
          PaintCanvas3.paletteBytes[(secondIndex)*3] = (byte)(otherRed);
          PaintCanvas3.paletteBytes[(secondIndex)*3+1] = (byte)(otherGreen);
          PaintCanvas3.paletteBytes[(secondIndex)*3+2] = (byte)(otherBlue);
          // Pixels are redrawn only when some channel differs from the snapshot, with the preview
          // rebuilt first when hasFile is set; leaving every value as loaded skips both calls.
          if((savedRed != red)|(savedGreen != green)|(savedBlue != blue)|(savedOtherRed != otherRed)|(savedOtherGreen != otherGreen)|(savedOtherBlue != otherBlue)) {
            if(PaintCanvas3.hasFile) PaintUtils.rebuildPreview();
            PaintUtils.redrawPixels();
          }
        } else{
          PaintCanvas3.paletteBytes[(secondIndex)*3] = (byte)(red);
          PaintCanvas3.paletteBytes[(secondIndex)*3+1] = (byte)(green);
          PaintCanvas3.paletteBytes[(secondIndex)*3+2] = (byte)(blue); 
          
          PaintCanvas3.paletteBytes[(firstIndex)*3] = (byte)(otherRed);
          PaintCanvas3.paletteBytes[(firstIndex)*3+1] = (byte)(otherGreen);
          PaintCanvas3.paletteBytes[(firstIndex)*3+2] = (byte)(otherBlue);
          if((savedRed != red)|(savedGreen != green)|(savedBlue != blue)|(savedOtherRed != otherRed)|(savedOtherGreen != otherGreen)|(savedOtherBlue != otherBlue)){
            if(PaintCanvas3.hasFile) PaintUtils.rebuildPreview();
            PaintUtils.redrawPixels();
          }
        }
        PaintCanvas3.pendingCommand="cedcomp";
        PaintCanvas3.setScreen(TallaVex.workScreen);
      }
    }
    else {
      // Swap key (cancel or keyUp) in dualBuffer mode. The edited values must reach their
      // slots before alternateMode flips, or the reload below would discard them.
      if((code == PaintCanvas3.keyCancel|(code == PaintCanvas3.keyUp))&(PaintCanvas3.dualBuffer)){
        // linked is cleared so the colour that becomes the edited one is not stepped
        // proportionally until pound is pressed again.
        linked = false;
        if(ColorPickerCanvas.alternateMode){
          PaintCanvas3.paletteBytes[(firstIndex)*3] = (byte)(red);
          PaintCanvas3.paletteBytes[(firstIndex)*3+1] = (byte)(green);
          PaintCanvas3.paletteBytes[(firstIndex)*3+2] = (byte)(blue); 
          
          PaintCanvas3.paletteBytes[(secondIndex)*3] = (byte)(otherRed);
          PaintCanvas3.paletteBytes[(secondIndex)*3+1] = (byte)(otherGreen);
          PaintCanvas3.paletteBytes[(secondIndex)*3+2] = (byte)(otherBlue);
        } else{
          PaintCanvas3.paletteBytes[(secondIndex)*3] = (byte)(red);
          PaintCanvas3.paletteBytes[(secondIndex)*3+1] = (byte)(green);
          PaintCanvas3.paletteBytes[(secondIndex)*3+2] = (byte)(blue); 
          
          PaintCanvas3.paletteBytes[(firstIndex)*3] = (byte)(otherRed);
          PaintCanvas3.paletteBytes[(firstIndex)*3+1] = (byte)(otherGreen);
          PaintCanvas3.paletteBytes[(firstIndex)*3+2] = (byte)(otherBlue);
        }
        // After the flip, reading firstIndex and secondIndex in the new order puts the former
        // partner into red, green and blue and the former edited colour into the other fields,
        // while each colour stays in its own palette entry.
        ColorPickerCanvas.alternateMode = !ColorPickerCanvas.alternateMode;
        if (ColorPickerCanvas.alternateMode){
          red = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(firstIndex)*3]);
          green = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(firstIndex)*3+1]);
          blue = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(firstIndex)*3+2]);  
          otherRed = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(secondIndex)*3]);
          otherGreen = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(secondIndex)*3+1]);
          otherBlue = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(secondIndex)*3+2]);
        } else{
          red = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(secondIndex)*3]);
          green = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(secondIndex)*3+1]);
          blue = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(secondIndex)*3+2]);  
          otherRed = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(firstIndex)*3]);
          otherGreen = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(firstIndex)*3+1]);
          otherBlue = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(firstIndex)*3+2]);
        }
        this.repaint();
        this.serviceRepaints();
      }
      // At most one of this block and the one above runs, since they test opposite values of
      // dualBuffer. Here both colours pass through pixel (0,0), the mode flips, and the reload
      // from the brushes in the new order exchanges the two colours, each as read back from the
      // pixel.
      if((!PaintCanvas3.dualBuffer)&(code == PaintCanvas3.keyCancel|(code == PaintCanvas3.keyUp))){
        linked = false;
        if(ColorPickerCanvas.alternateMode){
          PaintCanvas3.brushColor = PaintCanvas3.argbOf(255,red, green, blue);
          PaintCanvas3.altBrushColor = PaintCanvas3.argbOf(255,otherRed,otherGreen,otherBlue);
          gotoTemp = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,PaintCanvas3.brushColor);
          PaintCanvas3.brushColor = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,PaintCanvas3.altBrushColor);
          PaintCanvas3.altBrushColor = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,gotoTemp);
        } else{
          PaintCanvas3.altBrushColor = PaintCanvas3.argbOf(255,red, green, blue);
          PaintCanvas3.brushColor = PaintCanvas3.argbOf(255,otherRed,otherGreen,otherBlue);
          gotoTemp = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,PaintCanvas3.altBrushColor);
          PaintCanvas3.altBrushColor = PaintCanvas3.readCachedPixel(0,0);
          PaintCanvas3.setGotoCell(0,0,PaintCanvas3.brushColor);
          PaintCanvas3.brushColor = PaintCanvas3.readCachedPixel(0,0);        
          PaintCanvas3.setGotoCell(0,0,gotoTemp);
        }         
        ColorPickerCanvas.alternateMode = !ColorPickerCanvas.alternateMode;
        if(ColorPickerCanvas.alternateMode){
          red = PaintCanvas3.redOf(PaintCanvas3.brushColor);
          green = PaintCanvas3.greenOf(PaintCanvas3.brushColor);
          blue = PaintCanvas3.blueOf(PaintCanvas3.brushColor);  
          otherRed = PaintCanvas3.redOf(PaintCanvas3.altBrushColor);
          otherGreen = PaintCanvas3.greenOf(PaintCanvas3.altBrushColor);
          otherBlue = PaintCanvas3.blueOf(PaintCanvas3.altBrushColor);
        } else{
          red = PaintCanvas3.redOf(PaintCanvas3.altBrushColor);
          green = PaintCanvas3.greenOf(PaintCanvas3.altBrushColor);
          blue = PaintCanvas3.blueOf(PaintCanvas3.altBrushColor);  
          otherRed = PaintCanvas3.redOf(PaintCanvas3.brushColor);
          otherGreen = PaintCanvas3.greenOf(PaintCanvas3.brushColor);
          otherBlue = PaintCanvas3.blueOf(PaintCanvas3.brushColor);
        }
        this.repaint();
        this.serviceRepaints();
      } 
      // Key 0 switches between single steps of 1 and 5; the label beside the swatches follows.
      if (code==48) {
        mediumStep=!mediumStep;
        this.repaint();
        this.serviceRepaints();
      }
      // Keys 2, 5 and 8 zero red, green and blue; in linked mode each of them zeroes all three
      // channels.
      if (code==50) {
        red=0;
        if (linked) {green=0;blue=0;}
        this.repaint();
        this.serviceRepaints();    
      }
      if (code==53) {
        green=0;
        if (linked) {red=0;blue=0;}
        this.repaint();
        this.serviceRepaints();
      }
      if (code==56) {
        blue=0;
        if (linked) {red=0;green=0;}
        this.repaint();
        this.serviceRepaints();
      }
      // Keys 1, 4 and 7 lower red, green and blue. The step is 10 while auto-repeat runs, else 5
      // with mediumStep, else 1; the press that keyRepeated makes itself runs before repeating is
      // set, so it still uses 1 or 5.
      if ((code==55)|(code==49)|(code==52)) {
          if (repeating) {step=10;}
          else if (mediumStep) {step=5;}
               else {step=1;}
          // Unlinked steps wrap instead of clamping: red 3 minus 5 gives -2, which becomes 255,
          // not 253.
          if (!linked) {
            if (code==49) {
              red-=step;
              if (red<0) red=255;
            }
            if (code==52) {
              green-=step;
              if (green<0) green=255;
            }
            if (code==55) {
              blue-=step;
              if (blue<0) blue=255;
            }
          } else {
            // linked mode: lower the strongest channel and scale the others with it
            domChannel=-1;
            // The dominant channel is the largest nonzero one, with ties going to the earlier of
            // red, green and blue: red 100 and green 100 leave red dominant, and all channels at
            // zero leave -1, so nothing changes. In linked mode the key pressed does not matter,
            // only the dominant channel.
            if (red!=0) domChannel=0;
            if ((green>red)&(green!=0)) domChannel=1;
            if ((blue>green)&(blue>red)&(blue!=0)) domChannel=2;
            // The dominant channel drops by step, clamped at 0 (red>step-1 means red>=step); each
            // other channel drops by value*(drop)/prevRed. With red 200, green 100, blue 50 and
            // step 10: red becomes 190, green drops 1000/200=5 to 95, and blue drops 500/200=2 to
            // 48.
            if (domChannel==0) {
              prevRed=red;
              if (red>(step-1)) red-=step;
              else red=0;
              // The minimum drop of 1 keeps small channels moving: green 3 with red falling 10
              // from 200 gives 30/200=0, raised to 1, so green becomes 2; a zero channel goes to
              // -1 and is clamped back to 0.
              if (prevRed!=0) {
                delta=((green*(prevRed-red))/prevRed);
                if (delta==0) delta=1;
                green-=delta;
                if (green<0) green=0;
              }
              if (prevRed!=0) {
                delta=((blue*(prevRed-red))/prevRed);
                if (delta==0) delta=1;
                blue-=delta;
                if (blue<0) blue=0;
              }
            }
            // Same scaling with green as the reference channel.
            if (domChannel==1) {
              prevGreen=green;
              if (green>(step-1)) green-=step;
              else green=0;
              if (prevGreen!=0) {
                delta=((red*(prevGreen-green))/prevGreen);
                if (delta==0) delta=1;
                red-=delta;
                if (red<0) red=0;
              }
              if (prevGreen!=0) {
                delta=((blue*(prevGreen-green))/prevGreen);
                if (delta==0) delta=1;
                blue-=delta;
                if (blue<0) blue=0;
              }
            }
            // Same scaling with blue as the reference channel.
            if (domChannel==2) {
              prevBlue=blue;
              if (blue>(step-1)) blue-=step;
              else blue=0;
              if (prevBlue!=0) {
                delta=((red*(prevBlue-blue))/prevBlue);
                if (delta==0) delta=1;
                red-=delta;
                if (red<0) red=0;
              }
              if (prevBlue!=0) {
                delta=((green*(prevBlue-blue))/prevBlue);
                if (delta==0) delta=1;
                green-=delta;
                if (green<0) green=0;
              }
            }
          }
        this.repaint();
        this.serviceRepaints();
      }
      // Keys 3, 6 and 9 raise red, green and blue, with the same step rule as the decrease keys.
      if ((code==57)|(code==51)|(code==54)) {
        if (repeating) {step=10;}
        else if (mediumStep) {step=5;}
             else {step=1;}
        // Unlinked increases wrap to 0: red 253 plus 5 gives 258, which becomes 0.
        if (!linked) {
          if (code==51) {
            red+=step;
            if (red>255) red=0;
          }
          if (code==54) {
            green+=step;
            if (green>255) green=0;
          }
          if (code==57) {
            blue+=step;
            if (blue>255) blue=0;
          }
        } else {
            // linked mode: invert, scale down as when decreasing, invert back
            red=255-red;
            green=255-green;
            blue=255-blue;

            // Once inverted, the largest value is the channel furthest from 255, so that channel
            // rises by step and the others rise in proportion to their own distance from 255. With
            // red 55, green 155, blue 255 and step 10: inverted 200, 100, 0; after the drop 190,
            // 95, 0; back again 65, 160, 255. White inverts to all zero and stays unchanged.
            domChannel=-1;
            if (red!=0) domChannel=0;
            if ((green>red)&(green!=0)) domChannel=1;
            if ((blue>green)&(blue>red)&(blue!=0)) domChannel=2;
            if (domChannel==0) {
              prevRed=red;
              if (red>(step-1)) red-=step;
              else red=0;
              if (prevRed!=0) {
                delta=((green*(prevRed-red))/prevRed);
                if (delta==0) delta=1;
                green-=delta;
                if (green<0) green=0;
              }
              if (prevRed!=0) {
                delta=((blue*(prevRed-red))/prevRed);
                if (delta==0) delta=1;
                blue-=delta;
                if (blue<0) blue=0;
              }
            }
            if (domChannel==1) {
              prevGreen=green;
              if (green>(step-1)) green-=step;
              else green=0;
              if (prevGreen!=0) {
                delta=((red*(prevGreen-green))/prevGreen);
                if (delta==0) delta=1;
                red-=delta;
                if (red<0) red=0;
              }
              if (prevGreen!=0) {
                delta=((blue*(prevGreen-green))/prevGreen);
                if (delta==0) delta=1;
                blue-=delta;
                if (blue<0) blue=0;
              }
            }
            if (domChannel==2) {
              prevBlue=blue;
              if (blue>(step-1)) blue-=step;
              else blue=0;
              if (prevBlue!=0) {
                delta=((red*(prevBlue-blue))/prevBlue);
                if (delta==0) delta=1;
                red-=delta;
                if (red<0) red=0;
              }
              if (prevBlue!=0) {
                delta=((green*(prevBlue-blue))/prevBlue);
                if (delta==0) delta=1;
                green-=delta;
                if (green<0) green=0;
              }
            }
            // Converts the distances from 255 back into channel values.
            red=255-red;
            green=255-green;
            blue=255-blue;
        }
        this.repaint();
        this.serviceRepaints();
      }
      // Star sets the edited colour to the channel-wise mean of both colours, truncated: red 200
      // with partner red 51 gives 125. The partner is left unchanged.
      if (code==42) {
        linked=false;
        red=(red+otherRed)/2;
        green=(green+otherGreen)/2;
        blue=(blue+otherBlue)/2;
        this.repaint();
        this.serviceRepaints();
      }
      // Pound toggles linked mode; paint shows a different title string while it is on.
      if (code==35) {
        linked=!linked;
        this.repaint();
        this.serviceRepaints();
      }
      // Exchanges the edited and partner colours, using the prev fields as temporaries.
      if (code==PaintCanvas3.keyLeft) {
        prevRed=red;
        prevGreen=green;
        prevBlue=blue;
        red=otherRed;
        green=otherGreen;
        blue=otherBlue;
        otherRed=prevRed;
        otherGreen=prevGreen;
        otherBlue=prevBlue;
        this.repaint();
        this.serviceRepaints();
      }  
      // Copies the partner into the edited colour; the partner keeps its value.
      if (code==PaintCanvas3.keyDown) {
        red=otherRed;
        green=otherGreen;
        blue=otherBlue;
        this.repaint();
        this.serviceRepaints();
      }  
      // Replaces the edited colour with a grey at the truncated mean of its channels: 10, 20, 40
      // gives 70/3 = 23 for all three.
      if (code==PaintCanvas3.keyRight) {
        red=(red+green+blue)/3;
        green=red;
        blue=red;
        this.repaint();
        this.serviceRepaints();
      }  
    }
  }
  
  /**
   * Starts auto-repeat once, and later calls while repeating are ignored. The key is pressed at
   * once, then RepeatTask fires every 150 ms after an initial 150 ms delay; repeating is set after
   * that first press, so the first press steps by 1 or 5 and the timer's presses by 10.
   */
  public void keyRepeated(int code){
    if (!repeating) {
      repeatKey=code;
      repeatCount=0;
      keyPressed(repeatKey);
      repeating=true;
      repeatTimer=new Timer();
      repeatTask=new RepeatTask(this);
      repeatTimer.schedule(repeatTask,150,150);
    }
  }

  /**
   * Stops any auto-repeat when the canvas leaves the screen; keyReleased ignores the code, so 0
   * serves.
   */
  protected void hideNotify(){
    keyReleased(0);
  }

  protected void paint(Graphics g){
    // With MainCanvas2.pendingRelease set, only the keypad is redrawn and the flag is cleared,
    // skipping the rest of the screen.
    if (MainCanvas2.pendingRelease){
      MainCanvas2.pendingRelease = false;
      Painter.drawKeypad(g);
    } 
    else{
      // PaintUtils.setViewSize is called only when this canvas's width or height differs from
      // PaintCanvas3.lastWidth or lastHeight, and before the layout below reads canvasWidth and
      // canvasHeight.
      if (PaintCanvas3.lastWidth!=this.getWidth()||PaintCanvas3.lastHeight!=this.getHeight()){
        PaintUtils.setViewSize(this.getWidth(),this.getHeight());
      }
      Painter.drawKeypad(g);

      // paletteBytes holds signed bytes, so values pass through toUnsignedByte: a stored 200 would
      // otherwise read back as -56.
      if (needsLoad) {
        needsLoad=false;
        if(PaintCanvas3.dualBuffer) {
          if (ColorPickerCanvas.alternateMode) {
            red = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(firstIndex)*3]);
            green = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(firstIndex)*3+1]);
            blue = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(firstIndex)*3+2]);  
            otherRed = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(secondIndex)*3]);
            otherGreen = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(secondIndex)*3+1]);
            otherBlue = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(secondIndex)*3+2]);
          } else{
            red = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(secondIndex)*3]);
            green = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(secondIndex)*3+1]);
            blue = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(secondIndex)*3+2]);  
            otherRed = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(firstIndex)*3]);
            otherGreen = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(firstIndex)*3+1]);
            otherBlue = PaintCanvas3.toUnsignedByte(PaintCanvas3.paletteBytes[(firstIndex)*3+2]);
          }
        } else{
          if(ColorPickerCanvas.alternateMode){
            red = PaintCanvas3.redOf(PaintCanvas3.brushColor);
            green = PaintCanvas3.greenOf(PaintCanvas3.brushColor);
            blue = PaintCanvas3.blueOf(PaintCanvas3.brushColor);  
            otherRed = PaintCanvas3.redOf(PaintCanvas3.altBrushColor);
            otherGreen = PaintCanvas3.greenOf(PaintCanvas3.altBrushColor);
            otherBlue = PaintCanvas3.blueOf(PaintCanvas3.altBrushColor);
          } else{
            red = PaintCanvas3.redOf(PaintCanvas3.altBrushColor);
            green = PaintCanvas3.greenOf(PaintCanvas3.altBrushColor);
            blue = PaintCanvas3.blueOf(PaintCanvas3.altBrushColor);  
            otherRed = PaintCanvas3.redOf(PaintCanvas3.brushColor);
            otherGreen = PaintCanvas3.greenOf(PaintCanvas3.brushColor);
            otherBlue = PaintCanvas3.blueOf(PaintCanvas3.brushColor);
          }
        }
        // The snapshot is taken right after the load, so it holds the values before any edit in
        // this visit.
        savedRed = red;
        savedGreen = green;
        savedBlue = blue;
        savedOtherRed = otherRed;
        savedOtherGreen = otherGreen;
        savedOtherBlue = otherBlue;
        savedOtherMode = ColorPickerCanvas.alternateMode;
      }
      // The title string depends on linked, so toggling with pound changes it.
      if (!linked) Painter.drawTitleWithIcon(g,Strings.get(345),ColorPickerCanvas.image);
      else Painter.drawTitleWithIcon(g,Strings.get(641),ColorPickerCanvas.image);
      g.setColor(red,green,blue);
      // The edited colour fills the left third; the partner swatch below it is one font height
      // tall and starts about a quarter font height lower. With font height 12 and canvasHeight
      // 320, the main fill starts at y 19 and is 267 pixels tall, and the partner fill starts at y
      // 289. Each drawRect starts one pixel up and left of its fill and is one larger in width and
      // height, framing the fill with a one-pixel border.
      g.fillRect(5,Painter.getSmallFontHeight()+7,PaintCanvas3.canvasWidth/3-5,PaintCanvas3.canvasHeight-11-Painter.getSmallFontHeight()*7/2);
      g.setColor(120,120,120);
      g.drawRect(4,Painter.getSmallFontHeight()+6,PaintCanvas3.canvasWidth/3+1-5,PaintCanvas3.canvasHeight-10-Painter.getSmallFontHeight()*7/2);
      g.setColor(otherRed,otherGreen,otherBlue);
      g.fillRect(5,Painter.getSmallFontHeight()+7+PaintCanvas3.canvasHeight-11-Painter.getSmallFontHeight()*13/4,PaintCanvas3.canvasWidth/3-5,Painter.getSmallFontHeight());
      g.setColor(120,120,120);
      g.drawRect(4,Painter.getSmallFontHeight()+6+PaintCanvas3.canvasHeight-11-Painter.getSmallFontHeight()*13/4,PaintCanvas3.canvasWidth/3+1-5,Painter.getSmallFontHeight()+1);
      // The label shows x1 or x5 from mediumStep alone; the step of 10 used during auto-repeat has
      // no label.
      stepStr="x1";
      if (mediumStep) stepStr="x5";
      // colour distance in tenths
      distance=(int)(10*Math.sqrt(Math.abs(red-otherRed)*Math.abs(red-otherRed)+
        Math.abs(green-otherGreen)*Math.abs(green-otherGreen)+
        Math.abs(blue-otherBlue)*Math.abs(blue-otherBlue)));
      Painter.drawPlainShadowText(g,"R: "+Integer.toString(red),PaintCanvas3.canvasWidth/3+5,Painter.getSmallFontHeight()+7,Graphics.TOP|Graphics.LEFT,0,0,0,true);
      Painter.drawPlainShadowText(g,"G: "+Integer.toString(green),PaintCanvas3.canvasWidth/3+5,Painter.getSmallFontHeight()*2+7,Graphics.TOP|Graphics.LEFT,0,0,0,true);
      Painter.drawPlainShadowText(g,"B: "+Integer.toString(blue),PaintCanvas3.canvasWidth/3+5,Painter.getSmallFontHeight()*3+7,Graphics.TOP|Graphics.LEFT,0,0,0,true);
      // D is the Euclidean RGB distance shown to one decimal, truncated: differences 3, 4, 0 give
      // sqrt(25)=5, so distance 50 prints as 5.0; differences 1, 1, 0 give 1.414, so 14 prints as
      // 1.4.
      Painter.drawPlainShadowText(g,stepStr+"; D="+(distance/10)+"."+(distance%10),PaintCanvas3.canvasWidth/3+5,PaintCanvas3.canvasHeight-5-Painter.getSmallFontHeight()*5/2,Graphics.BOTTOM|Graphics.LEFT,0,0,0,true);
      Painter.drawPlainShadowText(g,Integer.toString(otherRed)+";"+Integer.toString(otherGreen)+";"+Integer.toString(otherBlue),PaintCanvas3.canvasWidth/3+5,Painter.getSmallFontHeight()+8+PaintCanvas3.canvasHeight-11-Painter.getSmallFontHeight()*13/4,Graphics.TOP|Graphics.LEFT,0,0,0,true);
      if (PaintCanvas3.dualBuffer){
        // The centre soft-key label is string 198 in alternateMode and 199 otherwise.
        if (ColorPickerCanvas.alternateMode) headerString=Strings.get(198);
        else headerString=Strings.get(199);
        Painter.drawSoftKeysWithCenter(g,Strings.get(190),true,headerString,true,Strings.get(15),true);
      } else{
        if (ColorPickerCanvas.alternateMode) headerString=Strings.get(198);
        else headerString=Strings.get(199);
        Painter.drawSoftKeysWithCenter(g,Strings.get(190),true,headerString,true,Strings.get(15),true);
      }
      // Lets RepeatTask send its next press now that this frame has been drawn.
      painted = true;
    }
  }

  /**
   * Maps the touch to a key with Painter.getKeyFromPoint. Codes 49 to 57 (keys 1 to 9) go through
   * keyRepeated, so holding them repeats until pointerReleased; other codes, 48 included, are
   * pressed once. A touch in the bottom strip, one small-font height tall, then also acts as a
   * soft key: the left two fifths as keyLeftSoft, beyond four fifths as keyBack, and the middle as
   * keyUp, which swaps the colours.
   */
  public void pointerPressed(int x,int y){
    int key = Painter.getKeyFromPoint(x,y);
    if (key<=57 && key>48) {
      keyRepeated(key);
    } 
    else {
      keyPressed(key);
    }
    if ((x<PaintCanvas3.canvasWidth)&(y<PaintCanvas3.canvasHeight)){
      if ((y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight())&(x<PaintCanvas3.canvasWidth*2/5)){
        keyPressed(PaintCanvas3.keyLeftSoft);
        keyReleased(PaintCanvas3.keyLeftSoft);
      }
      else if ((y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight())&(x>PaintCanvas3.canvasWidth*4/5)){
        keyPressed(PaintCanvas3.keyBack);
        keyReleased(PaintCanvas3.keyBack);
      } 
      else if (y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight()){
        keyPressed(PaintCanvas3.keyUp);
        keyReleased(PaintCanvas3.keyUp);
      }
    }
  }

  /**
   * Ends any auto-repeat started by a touch. When getKeyFromPoint returns 2000000 for the release
   * point, pendingRelease is set and a repaint is forced, so paint redraws only the keypad.
   */
  public void pointerReleased(int x,int y){
    keyReleased(Painter.getKeyFromPoint(x,y));
    if (Painter.getKeyFromPoint(x,y)==2000000) {
      MainCanvas2.pendingRelease = true;
      this.repaint();
      this.serviceRepaints();
    }
  }
  
  /**
   * Stops auto-repeat whatever code is released. Timer.cancel lets a task already running finish,
   * so one more press may still arrive, and any exception from cancel is ignored.
   */
  public void keyReleased(int code){
    if (repeating) {
      try{repeatTimer.cancel();}catch(Exception e){}
      repeatTimer=null;
      repeating=false;
    }
  }

  /**
   * Timer task holding the canvas whose keyPressed it calls; it runs on the Timer's own thread.
   */
  static class RepeatTask
  extends TimerTask {
    private final ColorPickerCanvas2 canvas;
    RepeatTask (ColorPickerCanvas2 owner) {
      canvas = owner;
    }

    /**
     * Does nothing until paint has set painted since the last counted tick, so presses never
     * outrun drawing. While the keypad is visible, ticks with repeatCount below
     * MainCanvas2.toolbarRows restore the flag and skip the press: with toolbarRows 3 the first
     * two ticks are held back and presses start on the third.
     */
    public void run () {
      if (ColorPickerCanvas2.painted) {
        ColorPickerCanvas2.painted = false;
        repeatCount++;
        if ((repeatCount>0)&(Painter.keypadVisible)&(repeatCount<MainCanvas2.toolbarRows)) painted=true;
        else canvas.keyPressed(repeatKey);
      }
    }
  }
   
}

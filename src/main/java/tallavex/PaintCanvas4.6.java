package tallavex;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image operations on the region starting at originX/originY, sized width × gridHeight. Long loops
 * report through the static progress fields, with progressValue running from 0 up to progressMax.
 */
public class PaintCanvas4 extends Canvas
implements CommandListener
  {
  /**
   * BMP export scratch value: first the padded bytes per row, then multiplied by imageHeight to
   * give the size of all pixel data.
   */
  static int bitmapDataSize;
  static byte[] palette;
  /**
   * rowIndex and colIndex double as loop counters in several methods here. They keep their last
   * loop value afterwards, e.g. gridHeight after a full row walk.
   */
  static int rowIndex;
  static int colIndex;
  /**
   * exportFontBitmaps overwrites this with the font height; the picture's own height is
   * imageHeight2.
   */
  static int imageHeight;
  static int width;
  static int originY;
  static Image backBuffer;
  static int auxValue;
  static int originX;
  static int backColor;
  static int cellLimit;
  static int imageWidth;
  static byte[][] pixelBuffer;
  static int imageHeight2;
  /**
   * Indexed as pixels[column][row]. It is written only when PaintCanvas3.dualBuffer is set.
   */
  static byte[][] pixels;
  static int glyphWidth;
  static int gridHeight;
  static int spareValue;
  /**
   * Outline smoothing treats pixels whose pixelIndexAt value equals this as empty.
   */
  static int emptyColor;
  static int fileSize;
  static boolean ready=true;
  static boolean busy=false;
  static String progressTitle="";
  static String progressText="";
  static int progressValue=0;
  static int progressMax=0;
  static int stepCount=0;

  Timer timer=new Timer();


  /** sum of the channel differences of two colors */
  public int colorDistance(int first,int second)
    {
    // Manhattan distance over the three channels, e.g. (10,20,30) against (20,20,0) gives 10+0+30
    // = 40.
    return Math.abs(redOf(first)-redOf(second))+Math.abs(green(first)-green(second))+Math.abs(blueOf(first)-blueOf(second));
    }

  
  /** adjust colors by current color channels */
  public void adjustColors()
    {
    // load color mix
    int r=ColorCanvas.channels[0];
    // Each channel scales a component by channel/50. 50 keeps it, 100 doubles it, 0 zeroes it.
    // Multiplying before dividing keeps precision, e.g. 200*75/50 = 300, which clampByte then
    // limits.
    int g=ColorCanvas.channels[1];
    int b=ColorCanvas.channels[2];
    
    // valid palette?
    if (PaintUtils.isPaletteValid()==true)
      {
      // show busy
      busy=true;
      // show progress
      progressTitle=Strings.get(53);
      progressText=Strings.get(50);
      progressValue=0;
      progressMax=gridHeight-1;
      updateProgress();
      // set repeated mode
      PaintCanvas3.setRepeatArmed(true);
      // walk image y
      for(rowIndex=0;rowIndex<gridHeight;rowIndex++)
        {
        // walk image x
        for(colIndex=0;colIndex<width;colIndex++)
          {
          // color-mix the color
          putPixel(
            (colIndex+originX),(rowIndex+originY),
            makeColor(
            clampByte(redOf(pixelIndexAt((colIndex+originX),(rowIndex+originY)))*r/50),
            clampByte(green(pixelIndexAt((colIndex+originX),(rowIndex+originY)))*g/50),
            clampByte(blueOf(pixelIndexAt((colIndex+originX),(rowIndex+originY)))*b/50)));
          }
        // update progress
        progressValue=rowIndex;
        // With a valid palette only the selected region is rewritten, one pixel at a time, reading
        // each pixel before it is replaced.
        updateProgress();
        }
      // reset repeated mode
      PaintCanvas3.setRepeatArmed(false);
      // set non-busy
      busy=false;
      // reload
      drawPreview(Strings.get(53),Strings.get(51));
      }
    // invalid palette
    else
      {
      // walk all palette entries
      for(colIndex=0;colIndex<256;colIndex++)
        {
        // color-mix the color
        palette[colIndex*3]=clampByte(toUnsigned(palette[colIndex*3])*r/50);
        // The palette holds 3 bytes (R,G,B) per entry, so 256 entries need 768 bytes. toUnsigned
        // is needed because Java bytes are signed; a stored -56 stands for 200.
        palette[colIndex*3+1]=clampByte(toUnsigned(palette[colIndex*3+1])*g/50);
        palette[colIndex*3+2]=clampByte(toUnsigned(palette[colIndex*3+2])*b/50);
        }
      // reload
      renderPixels(Strings.get(53),Strings.get(51));
      // file flag set?
      if (PaintCanvas3.hasFile==true)
        // refresh preview
        PaintUtils.rebuildPreview();
      }
    }

  
  /** reset view to default size */
  public void resetView2()
    {
    // set size values
    PaintCanvas3.selectW=PaintCanvas3.clipCount;
    // End positions are inclusive, so each is one less than its size, e.g. 40 columns end at index
    // 39.
    PaintCanvas3.gapLength=PaintCanvas3.altCols;
    PaintCanvas3.colorValue=PaintCanvas3.altHeight2;
    PaintCanvas3.fillStartX=0;
    PaintCanvas3.lineEndY=0;
    PaintCanvas3.fillStartY=PaintCanvas3.altCols-1;
    PaintCanvas3.textLength=PaintCanvas3.altHeight2-1;

    // enough memory for dual-buffering?
    if (PaintCanvas3.dualBuffer==true)
      {
      // copy palette bytes
      System.arraycopy(PaintCanvas3.paletteBytes,0,PaintCanvas3.voidPalette,0,PaintCanvas3.paletteBytes.length);
      // copy backup to preview
      for(int index=0;index<PaintCanvas3.backupGrid.length;index++)
        System.arraycopy(PaintCanvas3.backupGrid[index],0,PaintCanvas3.pixelMaskCells[index],0,PaintCanvas3.backupGrid[index].length);
      }
    // only one graphics buffer
    else
      // backup the image
      PaintCanvas3.clipGraphics.drawImage(
      PaintCanvas3.idleImage,0,0,
      Graphics.TOP+Graphics.LEFT);
    }


  /** vertical mirror of current selection */
  public void mirrorHorizontal2()
    {
    // show busy
    busy=true;
    // set progress
    progressTitle=Strings.get(38);
    progressText=Strings.get(39);
    // Row r swaps with originY*2+gridHeight-r-1, its mirror inside the region. With originY=10 and
    // gridHeight=5, row 10 pairs with 14 and row 11 with 13.
    progressValue=0;
    // Only the upper half is walked, so each pair swaps once. For an odd height the middle row is
    // its own mirror and stays as it is.
    progressMax=gridHeight/2-1;
    updateProgress();
    // walk upper half
    for(int rowIndex=originY;rowIndex<originY+(gridHeight/2);rowIndex++)
      {
      // walk image x
      for(int colIndex=originX;colIndex<originX+width;colIndex++)
        {
        // store upper value
        int oldValue=pixelIndexAt(colIndex,rowIndex);
        // copy lower value to upper
        putPixel(colIndex,rowIndex,pixelIndexAt(
          colIndex,originY*2+gridHeight-rowIndex-1));
        // copy old upper value to lower
        putPixel(colIndex,originY*2+gridHeight-rowIndex-1,oldValue);
        }
      // update progress
      progressValue=rowIndex-originY;
      // The loop variables here are locals shadowing the static fields, so progress is counted
      // relative to originY and the static rowIndex/colIndex are left untouched.
      updateProgress();
      }
    // set non-busy
    busy=false;
    }
  
  
  /** adjust brightness by the limit value */
  public void adjustBrightness3()
    {
    // convert limiter to color factor
    int factor=(1005-cellLimit)/10;
    // valid palette?
    if (PaintUtils.isPaletteValid()==true)
      {
      // show busy
      busy=true;
      // show progress
      progressTitle=Strings.get(54);
      // The factor is (1000-cellLimit)/10 rounded to nearest by the +5. cellLimit 505 gives 50 (no
      // change), 5 gives 100 (double), 1005 gives 0 (black).
      progressText=Strings.get(50);
      progressValue=0;
      progressMax=gridHeight-1;
      updateProgress();
      // set repeated mode
      PaintCanvas3.setRepeatArmed(true);
      // walk image y
      for(rowIndex=0;rowIndex<gridHeight;rowIndex++)
        {
        // walk image x
        for(colIndex=0;colIndex<width;colIndex++)
          {
          // scale the color
          putPixel(
            (colIndex+originX),(rowIndex+originY),
            makeColor(
             clampByte(redOf(pixelIndexAt((colIndex+originX),(rowIndex+originY)))*factor/50),
             clampByte(green(pixelIndexAt((colIndex+originX),(rowIndex+originY)))*factor/50),
             clampByte(blueOf(pixelIndexAt((colIndex+originX),(rowIndex+originY)))*factor/50)));
          }
        // update progress
        progressValue=rowIndex;
        updateProgress();
        }
      // reset repeated mode
      PaintCanvas3.setRepeatArmed(false);
      // set non-busy
      busy=false;
      // reload
      drawPreview(Strings.get(54),Strings.get(51));
      }
    // invalid palette
    else
      {
      // walk all palette entries
      for(colIndex=0;colIndex<256;colIndex++)
        {
        // scale color by brightness factor
        palette[colIndex*3]=clampByte(toUnsigned(palette[colIndex*3])*factor/50);
        // Without a valid palette the scaling acts on all 256 palette entries, so it is not
        // limited to the originX/originY region.
        palette[colIndex*3+1]=clampByte(toUnsigned(palette[colIndex*3+1])*factor/50);
        palette[colIndex*3+2]=clampByte(toUnsigned(palette[colIndex*3+2])*factor/50);
        }
      // reload
      renderPixels(Strings.get(54),Strings.get(51));
      // file flag set?
      if (PaintCanvas3.hasFile==true)
        // refresh preview
        PaintUtils.rebuildPreview();
      }
    }


  /** export every font character as a 1-bit BMP file */
  public void exportFontBitmaps()
    {
    // set File API
    new FileAccess();

    // catch any exception
    try
      {
      // copy current data path by base file
      String dataPath=FileBrowser.pendingPath;

      // valid path?
      if (dataPath.equals("")==false)
        {
        // set base path
        String basePath=new String();
        // look for last file separator from end of path
        int beginIndex=dataPath.length()-1;
        // Scan back for the last '/'. basePath keeps it as trailing separator and stays empty when
        // the path has none.
        for(;beginIndex>=0;beginIndex--)
          {
          // end of folder path?
          if (dataPath.substring(beginIndex,beginIndex+1).equals("/")==true)
            {
            // store base path
            basePath=dataPath.substring(0,beginIndex+1);
  
            // stop search
            break;
            }
          }
        
        // alloc bmp header data
        byte[] byteData=new byte[350];

        // set font
        Font nFont=Font.getFont(FontState.fontFace,FontState.fontStyle,FontState.fontSize);
        // get height of font
        imageHeight=nFont.getHeight();
          
        // alloc pixel data 
        int[] nBitmap=new int[1];
        
        // set progress
        progressTitle=Strings.get(594);
        progressText=Strings.get(50);
        progressValue=0;
        // Codes 32 to 254 are visited, so progressValue = absIndex-32 ends at 222.
        // BitmapFont.glyphChars must hold at least 223 characters for the substring to succeed.
        progressMax=223;
        updateProgress();
            
        // walk all characters to convert
        for(int absIndex=32;absIndex<256-1;absIndex++)
          {
          // skip characters 176 to 223
          if ((absIndex>223)|
              (absIndex<176))
            {
            // delete already existing file
            if (FileAccess.queryFileSize(basePath+Integer.toString(absIndex)+".bmp")>=0)
              // delete file
              FileAccess.deleteFile(basePath+Integer.toString(absIndex)+".bmp");

            // get character from base by base index
            String chrData=BitmapFont.glyphChars.substring(absIndex-32,absIndex-31);
            // get character width
            glyphWidth=nFont.stringWidth(chrData);

            // character has a width?
            if (glyphWidth>0)
              {
              // catch drawing errors
              try
                {
                // create graphics content
                Image textImage=Image.createImage(glyphWidth,imageHeight);
                // get graphics of text image
                Graphics textGraphics=textImage.getGraphics();
                // set white color
                textGraphics.setColor(255,255,255);
                // draw clear color
                textGraphics.fillRect(0,0,glyphWidth,imageHeight);
                // set black color
                textGraphics.setColor(0,0,0);
                // set brushes font
                textGraphics.setFont(nFont);
                // draw character
                textGraphics.drawString(chrData,0,0,PaintCanvas3.anchorIndex|Graphics.TOP|Graphics.LEFT);

                // reset pixel data
                nBitmap=new int[glyphWidth*imageHeight];
                // get RGB data
                textImage.getRGB(nBitmap,0,glyphWidth,0,0,glyphWidth,imageHeight);
                }
              // ignore drawing errors
              catch(Exception error)
                {}
              }
              
            // character width left?
            if (glyphWidth>0)
              {
              // create BMP file
              int newFile=FileAccess.createFile(basePath+Integer.toString(absIndex)+".bmp");

              // length of a BMP line
              bitmapDataSize=(glyphWidth-1)/8+1;
              // align to word boundary?
              if (bitmapDataSize%4!=0)
                // add missing bytes
                bitmapDataSize+=4-(bitmapDataSize%4);

              // size of all BMP data
              bitmapDataSize*=imageHeight;
              // generate length of BMP file
              fileSize=54+bitmapDataSize+4*2;

              // set file signature
              byteData[0]=(byte)'B';
              byteData[1]=(byte)'M';
              // store file size
              byteData[2]=(byte)(fileSize&255);
              // BMP fields are little-endian, lowest byte first. For a glyph 9 wide and 12 high, a
              // row packs into 2 bytes padded to 4, the data is 48 bytes, and the file is 54+48+8
              // = 110, stored as 110,0,0,0. Offset 10 gets 62, where the pixel bits begin after
              // the header and two 4-byte palette entries.
              byteData[3]=(byte)((fileSize>>8)&255);
              byteData[4]=(byte)((fileSize>>16)&255);
              byteData[5]=(byte)((fileSize>>24)&255);
              // store header length
              byteData[10]=54+2*4;
              // store extra header length
              byteData[14]=40;
              // store picture width
              byteData[18]=(byte)(glyphWidth&255);
              // Width is the glyph's pixel width as measured by stringWidth, not the padded row
              // length.
              byteData[19]=(byte)((glyphWidth>>8)&255);
              byteData[20]=(byte)((glyphWidth>>16)&255);
              byteData[21]=(byte)((glyphWidth>>24)&255);
              // store picture height
              byteData[22]=(byte)(imageHeight&255);
              // A positive height means rows are stored bottom-up, which is why the row loop reads
              // nBitmap at imageHeight-1-imageY.
              byteData[23]=(byte)((imageHeight>>8)&255);
              byteData[24]=(byte)((imageHeight>>16)&255);
              byteData[25]=(byte)((imageHeight>>24)&255);
              // store plane count
              byteData[26]=1;
              // store bits per pixel
              byteData[28]=1;
              // store size of all BMP data
              byteData[34]=(byte)(bitmapDataSize&255);
              // Equals padded row bytes × height, e.g. 4 × 12 = 48.
              byteData[35]=(byte)((bitmapDataSize>>8)&255);
              byteData[36]=(byte)((bitmapDataSize>>16)&255);
              byteData[37]=(byte)((bitmapDataSize>>24)&255);
              
              // second palette entry is white
              byteData[54+1*4]=(byte)255;
              // Palette entry 0 at offset 54 is left as zeros (black), so a clear bit is black and
              // a set bit, from a bright pixel, is this white entry. Bits pack leftmost pixel
              // first: column 9 sets 2^(7-1) = 64 in row byte 1. All 350 bytes of byteData are
              // zeroed before each row, so fields not written here are zero for every glyph after
              // the first. A padded row must fit those 350 bytes.
              byteData[54+1*4+1]=(byte)255;
              byteData[54+1*4+2]=(byte)255;
              
              // save BMP header
              FileAccess.writeBytes(newFile,byteData,0,54+2*4);

              // get size of 1 BMP line in byte
              int rowBytes=(glyphWidth-1)/8+1;
              // align to word boundary?
              if (rowBytes%4!=0)
                // add missing bytes
                rowBytes=rowBytes+4-(rowBytes%4);

              // walk all lines of file, bottom line first
              for(int imageY=0;imageY<imageHeight;imageY++)
                {
                // reset collected bits
                int bitData=0;
                  
                // reset scan line
                for(colIndex=0;colIndex<350;colIndex++)
                  byteData[colIndex]=0;
                                
                // walk all pixels of the line
                for(colIndex=0;colIndex<glyphWidth;colIndex++)
                  {
                  // get blue part
                  int bluePart=nBitmap[glyphWidth*(imageHeight-1-imageY)+colIndex]&255;
                  // get green part
                  int greenPart=(nBitmap[glyphWidth*(imageHeight-1-imageY)+colIndex]>>8)&255;
                  // get red part
                  int redPart=(nBitmap[glyphWidth*(imageHeight-1-imageY)+colIndex]>>16)&255;
                    
                  // set bit if pixel is bright
                  if ((redPart>127)&(bluePart>127)&(greenPart>127))
                    bitData=bitData+pow(2,7-(colIndex%8));
                      
                  // end of byte or last pixel reached?
                  if ((colIndex==glyphWidth-1)|(((colIndex+1)%8)==0))
                    {
                    // save collected bits
                    byteData[colIndex/8]=(byte)bitData;
                    
                    // reset bit step
                    bitData=0;
                    }
                  }
                  
                // copy scan line to BMP
                FileAccess.writeBytes(newFile,byteData,0,rowBytes);
                }

              // close BMP
              FileAccess.closeFile(newFile);
              }
            
            // show progress
            progressValue=absIndex-32;
            // Only exported codes update progress, so the bar jumps from 143 to 192 across the
            // skipped 176 to 223 block.
            updateProgress();
            }
          }
        }
      }
    // error accessing storage
    catch(Exception error)
      {
      // build info dialog
      InfoCanvas.setContent(
        PaintCanvas3.dialogIcon,InfoCanvas.MODE_TWO,
        Strings.get(424),
        Strings.get(425),
        Strings.get(426),
        Strings.get(427),
        Strings.get(428),
        Strings.get(429));
      }
    }

  
  /** soften the edges of the selection next to empty pixels */
  public void drawOutline2()
    {
    // fetch graphics of picture
    backBuffer.getGraphics();

    // show progress
    progressTitle=Strings.get(223);
    // Pass one copies the region into the engine buffer in region coordinates (0-based). Later
    // passes read the image through pixelIndexAt with originX/originY added and write only to the
    // engine buffer; nothing is put back into the image until the last pass.
    progressText=Strings.get(575);
    progressValue=0;
    progressMax=gridHeight-1;
    updateProgress();
    // set engine buffer size
    setEngineSize(width,gridHeight);
    // set repeated mode
    PaintCanvas3.setRepeatArmed(true);
    // walk image y
    for(rowIndex=0;rowIndex<gridHeight;rowIndex++)
      {
      // walk image x
      for(colIndex=0;colIndex<width;colIndex++)
        // store current state
        setPixel(colIndex,rowIndex,
          pixelIndexAt((colIndex+originX),(rowIndex+originY)));
      // show progress
      progressValue=rowIndex;
      updateProgress();
      }
    // show progress
    progressTitle=Strings.get(223);
    progressText=Strings.get(215);
    // The horizontal pass runs columns 2 to width-3 so the ±2 neighbours stay inside the region.
    // The outer two columns never act as centre pixels and only receive values.
    progressValue=0;
    // Progress spans both passes, e.g. gridHeight 100 and width 80 give a maximum of 99+79 = 178.
    // The vertical pass continues from gridHeight-1.
    progressMax=(gridHeight-1)+(width-1);
    updateProgress();
    // walk image y
    for(rowIndex=0;rowIndex<gridHeight;rowIndex++)
      {
      // walk image x
      for(colIndex=2;colIndex<width-2;colIndex++)
        {
        // option set?
        if (OptionsCanvas2.toggleValue==true)
          {
          // empty pixel with filled left neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex-1),(rowIndex+originY))!=emptyColor))
            // fill neighbour with average color
              setPixel(colIndex-1,rowIndex,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex-1),(rowIndex+originY))));
          // empty pixel with filled right neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex+1),(rowIndex+originY))!=emptyColor))
            // fill neighbour with average color
              setPixel(colIndex+1,rowIndex,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex+1),(rowIndex+originY))));
          }
        else
          {
          // empty pixel with filled left neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex-1),(rowIndex+originY))!=emptyColor))
            // set line color of left dot
            setPixel(colIndex-1,rowIndex,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex-1),(rowIndex+originY))));
          // empty pixel with filled pixel two to the left?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex-2),(rowIndex+originY))!=emptyColor))
            // set line color of double left dot
            setPixel(colIndex-2,rowIndex,blendTwoThirds(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex-1),(rowIndex+originY))));
          // empty pixel with filled right neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex+1),(rowIndex+originY))!=emptyColor))
            // set line color of right dot
            setPixel(colIndex+1,rowIndex,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex+1),(rowIndex+originY))));
          // empty pixel with filled pixel two to the right?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex+2),(rowIndex+originY))!=emptyColor))
            // set line color of double right dot
            setPixel(colIndex+2,rowIndex,blendTwoThirds(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex+1),(rowIndex+originY))));
          }
        }
      // show progress
      progressValue=rowIndex;
      updateProgress();
      }
    // unset repeated mode
    PaintCanvas3.setRepeatArmed(false);
    // set row mode
    PaintCanvas3.setRowMode(true);
    // walk image x
    for(colIndex=0;colIndex<width;colIndex++)
      {
      // walk image y
      for(rowIndex=2;rowIndex<gridHeight-2;rowIndex++)
        {
        // option set?
        if (OptionsCanvas2.toggleValue==true)
          {
          // empty pixel with filled upper neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex),(rowIndex+originY-1))!=emptyColor))
            // fill neighbour with average color
            setPixel(colIndex,rowIndex-1,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex),(rowIndex+originY-1))));
          // empty pixel with filled lower neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex),(rowIndex+originY+1))!=emptyColor))
            // fill neighbour with average color
            setPixel(colIndex,rowIndex+1,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex),(rowIndex+originY+1))));
          }
        else
          {
          // empty pixel with filled upper neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex),(rowIndex+originY-1))!=emptyColor))
            // set line color of upper dot
            setPixel(colIndex,rowIndex-1,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex),(rowIndex+originY-1))));
          // empty pixel with filled pixel two above?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex),(rowIndex+originY-2))!=emptyColor))
            // set line color of double upper dot
            setPixel(colIndex,rowIndex-2,blendTwoThirds(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex),(rowIndex+originY-1))));
          // empty pixel with filled lower neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex),(rowIndex+originY+1))!=emptyColor))
            // set line color of lower dot
            setPixel(colIndex,rowIndex+1,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex),(rowIndex+originY+1))));
          // empty pixel with filled pixel two below?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex),(rowIndex+originY+2))!=emptyColor))
            // set line color of double lower dot
            setPixel(colIndex,rowIndex+2,blendTwoThirds(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex),(rowIndex+originY+1))));
          }
        }
      // show progress
      progressValue=(gridHeight-1)+colIndex;
      // For the same reason as the horizontal pass, rows 2 to gridHeight-3 are the only centre
      // rows here.
      updateProgress();
      }
    // unset row mode
    PaintCanvas3.setRowMode(false);
    // show progress
    progressText=Strings.get(579);
    // The title stays from the earlier passes; only the text changes for the copy-back.
    progressValue=0;
    progressMax=gridHeight-1;
    updateProgress();
    // walk image y
    for(rowIndex=0;rowIndex<gridHeight;rowIndex++)
      {
      // walk image x
      for(colIndex=0;colIndex<width;colIndex++)
        // restore current state
        putPixel((colIndex+originX),(rowIndex+originY),
          sampleAt(colIndex,rowIndex));
      // show progress
      progressValue=rowIndex;
      updateProgress();
      }
    // release engine resources
    flushEngine();
    }


  /** render all pixels */
  public void renderPixels(String title,String text)
    {
    // enough memory for dual-buffering?
    if (PaintCanvas3.dualBuffer==true)
      {
      // show busy
      busy=true;
      // use given progress title
      PaintCanvas4.progressTitle=title;
      // use given progress text
      PaintCanvas4.progressText=text;
      // reset progress
      progressValue=0;
      // One fillRect per pixel, reading pixels[column][row] over the whole picture, not just the
      // region. Without dualBuffer this method draws nothing and leaves busy unchanged.
      progressMax=imageHeight2-1;
      updateProgress();
      // get graphics context
      Graphics currentLine=backBuffer.getGraphics();
      // walk entire image y
      for(rowIndex=0;rowIndex<(imageHeight2);rowIndex++)
        {
        // walk entire image x
        for(colIndex=0;colIndex<(imageWidth);colIndex++)
          {
          // set pixel color by cached image palette value
          currentLine.setColor(indexToColor(pixels[colIndex][rowIndex]));
          // draw in copy preview
          currentLine.fillRect(colIndex,rowIndex,1,1);
          }
        // update progress
        progressValue=rowIndex;
        updateProgress();
        }
      // set non-busy
      busy=false;
      }
    }


  /** resize canvas */
  public void resizeCanvas()
    {
    // backup-image
    PaintUtils.backupCanvas();

    // set graphics manipulator for image
    Graphics graphics=backBuffer.getGraphics();

    // index of color
    graphics.setColor(indexToColor(backColor));

    // show progress
    busy=true;
    progressTitle=Strings.get(40);
    progressText=Strings.get(41);
    progressValue=0;
    // Only cells outside the old imageWidth × imageHeight2 are painted with backColor; existing
    // pixels keep their colour. pixels and backBuffer must already span ResizeCanvas.width ×
    // ResizeCanvas.height, or the writes go out of bounds.
    progressMax=ResizeCanvas.height-1;
    updateProgress();
    // walk image y
    for(int rowIndex=0;rowIndex<ResizeCanvas.height;rowIndex++)
      {
      // walk image x
      for(int colIndex=0;colIndex<ResizeCanvas.width;colIndex++)
        {
        // new field outside old size?
        if ((colIndex>=imageWidth)|(rowIndex>=imageHeight2))
          {
          // enough memory for dual-buffering?
          if (PaintCanvas3.dualBuffer==true)
            // set color by back color
            pixels[colIndex][rowIndex]=(byte)backColor;
  
          // set pixel color
          graphics.fillRect(colIndex,rowIndex,1,1);
          }
        }
      // show progress
      progressValue=rowIndex;
      updateProgress();
      }
    // set non-busy
    busy=false;

    // store new size
    imageWidth=ResizeCanvas.width;
    // The new size is stored only after the fill, because the fill loop tests against the old
    // size.
    imageHeight2=ResizeCanvas.height;

    // width fits in viewer?    
    if (imageWidth<PaintCanvas3.mapCols+1)
      // viewer width is image width
      PaintCanvas3.visibleCols=imageWidth;
      else
      // width is fixed to viewer size
      PaintCanvas3.visibleCols=PaintCanvas3.mapCols;
    // height fits in viewer?    
    if (imageHeight2<PaintCanvas3.mapRows+1)
      // viewer height is image height
      PaintCanvas3.visibleRows=imageHeight2;
      else
      // viewer height is fixed to viewer size
      PaintCanvas3.visibleRows=PaintCanvas3.mapRows;
    // reset position
    PaintCanvas3.originX=0;
    // The visible area above is the smaller of the picture size and the map size, e.g. width 300
    // with mapCols 64 shows 64 columns.
    PaintCanvas3.originY=0;
    // fix source x by source width
    PaintCanvas3.gridStep=imageWidth;
    // fix source y by source height
    PaintCanvas3.mapHeight=imageHeight2;
    // reset preview position
    PaintCanvas3.cursorX2=0;
    // Positions reset to 0 so none can point past the new, possibly smaller, picture.
    PaintCanvas3.cursorY2=0;
    // reset preview position
    PaintCanvas3.panX2=0;
    PaintCanvas3.panY2=0;  
    // fix zoomed preview source x
    PaintCanvas3.offsetX=0;
    // fix zoomed preview source y
    PaintCanvas3.offsetY=0;
    }

  }

package tallavex;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding static state and long pixel loops shared with the other PaintCanvas classes.
 * Fields are static, so every instance and caller sees the same values.
 */
public class PaintCanvas4 extends Canvas implements CommandListener
{
  /**
   * colIndex and rowIndex double as loop counters in the methods below, so any value they held
   * before a call is overwritten.
   */
  static int bytesPerRow, rowIndex, colIndex,
    imageHeight, width, originY, charIndex, originX, backColor2,
    basePan, imageWidth, visibleRows, bufferWidth, altMode,
    emptyColor, fileSize;
  static Image backBuffer;
  static byte[][] tileData;
  static boolean running=true, busy=false;
  static String progressTitle="", progressText="";
  static int progressValue=0, progressMax=0;
  static int byteCount=0;

  /**
   * Rewrites every file named 0.bmp to 255.bmp in the folder of FileBrowser.pendingPath as a 1-bit
   * bitmap, after drawing stamps on it. Does nothing when the path is empty.
   */
  public void exportBitmaps2 (  )
  {
    new FileAccess (  );

    try { int i, j, k;

      String n=FileBrowser.pendingPath;

      if (!n.equals (""))
      {
        String d="";
        // Keeps everything up to and including the last "/". Without a slash, d stays "" and the
        // bare names are used.
        for (i=n.length()-1; i>=0; --i) if (n.substring (i, i+1).equals ("/"))
        { d=n.substring (0, i+1);
          break;
        }
        j=0;
        progressTitle=Strings.get (592); progressText=Strings.get (50);
        progressValue=0; progressMax=255;
        updateProgress (  );
        // First pass only counts the files so the second progress bar can use the real total as
        // its maximum.
        for (colIndex=0; colIndex<256; ++colIndex)
        {
          if (FileAccess.queryFileSize (d+Integer.toString (colIndex)+".bmp")>=0) ++j;
          progressValue=colIndex;
          updateProgress (  );
        }
        progressTitle=Strings.get (607); progressText=Strings.get (50);
        progressValue=0;
        progressMax=j;
        updateProgress (  );
        j=0;

        // drawStamps gets a fresh copy of baseImage, so baseImage itself is not drawn on.
        Image screen=Image.createImage (PaintCanvas3.screenWidth, PaintCanvas3.screenHeight);
        screen.getGraphics (  ).drawImage (PaintCanvas3.baseImage, 0, 0, 20);

        for (i=0; i<256; ++i)
        {
          try
          {
            // Clears any earlier "a.bmp" before the temp file is written. A failure here is
            // ignored and the conversion still runs.
            if (FileAccess.queryFileSize (d+Integer.toString (i)+"a.bmp")>=0) FileAccess.deleteFile (d+Integer.toString (i)+"a.bmp");
          }
          catch (Exception e) {}
          if (FileAccess.queryFileSize (d+Integer.toString (i)+".bmp")>=0)
          {
            int h=FileAccess.open (d+Integer.toString (i)+".bmp");
            int size=FileAccess.getSize (h);
            byte[] b2=new byte[size]; FileAccess.read (h, b2, 0, size); FileAccess.close (h);

            try
            {
              Image n2=ImageFilters.drawStamps (Image.createImage (b2, 0, b2.length), screen);

              imageWidth=n2.getWidth (  ); int height=n2.getHeight (  );

              int[] t2=new int[imageWidth*height];

              n2.getRGB (t2, 0, imageWidth, 0, 0, imageWidth, height);

              imageHeight=height;

              if (imageWidth>0 & imageHeight>0)
              {
                // One buffer serves first as the 62-byte header and then as each row. 350 bytes
                // hold rows up to 2800 pixels wide.
                byte[] b3=new byte [350];

                for (colIndex=0; colIndex<350; ++colIndex) b3 [colIndex]=0;

                int out=FileAccess.open (d+Integer.toString (i)+"a.bmp");

                // Bytes per row are ceil(width/8), padded to a multiple of 4. For example, width
                // 100 gives 13 bytes, padded to 16.
                bytesPerRow=(imageWidth-1)/8+1;

                if (bytesPerRow%4!=0) bytesPerRow+=4-bytesPerRow%4;
                // from here on the size of the whole pixel data
                bytesPerRow*=imageHeight;
                // Pixel data plus 54 header bytes plus 8 palette bytes. Width 100 and height 50
                // give 800+62=862.
                fileSize=bytesPerRow+54+8;

                // header of a 1-bit bitmap with a black and white palette
                b3[0]=66; b3[1]=77; b3[2]=(byte)(fileSize&255); b3[3]=(byte)((fileSize>>8)&255); b3[4]=(byte)((fileSize>>16)&255); b3[5]=(byte)((fileSize>>24)&255); b3[10]=62;
                // Offset 10 (set just above) says pixel data starts at 62, and offset 14 gives the
                // 40-byte info header. Width follows as four little-endian bytes.
                b3[14]=40; b3[18]=(byte)(imageWidth&255); b3[19]=(byte)((imageWidth>>8)&255);
                b3[20]=(byte)((imageWidth>>16)&255); b3[21]=(byte)((imageWidth>>24)&255); b3[22]=(byte)(imageHeight&255); b3[23]=(byte)((imageHeight>>8)&255);
                // Offsets 26 and 28 give 1 plane and 1 bit per pixel. Offset 34 is the pixel data
                // size, still the whole-image value from bytesPerRow.
                b3[24]=(byte)((imageHeight>>16)&255); b3[25]=(byte)((imageHeight>>24)&255); b3[26]=1; b3[28]=1; b3[34]=(byte)(bytesPerRow&255); b3[35]=(byte)((bytesPerRow>>8)&255);
                // Palette entry 0 at 54..57 stays zero (black). Entry 1 at 58..60 is white.
                b3[36]=(byte)((bytesPerRow>>16)&255); b3[37]=(byte)((bytesPerRow>>24)&255); b3[58]=-1; b3[59]=-1; b3[60]=-1;

                // Writes both headers and the two-colour palette in one go.
                FileAccess.write (out, b3, 0, 62);

                // Recomputed because bytesPerRow now holds the whole image size, not one row.
                int rowBytes=(imageWidth-1)/8+1;

                if (rowBytes%4!=0) rowBytes=rowBytes+4-rowBytes%4;

                // rows are stored bottom-up, light pixels become set bits
                for (k=0; k<imageHeight; ++k)
                {
                  int bits=0;

                  // The buffer still holds the header on the first row, and padding bytes must be
                  // zero on every row.
                  for (colIndex=0; colIndex<350; ++colIndex) b3[colIndex]=0;

                  for (colIndex=0; colIndex<imageWidth; ++colIndex)
                  {
                    // Row k of the file is image row height-1-k, because bitmap rows run bottom to
                    // top.
                    int p=t2[imageWidth*(imageHeight-1-k)+colIndex];

                    // A pixel counts as white only if red, green and blue are all above 127. The
                    // leftmost pixel of a byte takes the top bit, e.g. colIndex 0 adds 128.
                    if (((p>>16)&255)>127 & (p&255)>127 & ((p>>8)&255)>127)
                      bits+=power (2, 7-colIndex%8);

                    // A byte is stored after every 8th pixel and after the last pixel, so a
                    // partial final byte keeps its bits in the high positions.
                    if (colIndex==imageWidth-1 | (colIndex+1)%8==0) { b3[colIndex/8]=(byte)bits; bits=0; }
                  }

                  FileAccess.write (out, b3, 0, rowBytes);
                }

                // The original is deleted and replaced only after the temp file is complete. An
                // exception earlier leaves the original in place.
                FileAccess.close (out); FileAccess.deleteFile (d+Integer.toString (i)+".bmp"); FileAccess.rename (d+Integer.toString (i)+"a.bmp", d+Integer.toString (i)+".bmp");
              }
            }
            catch (Exception e) {}
            ++j;
            progressValue=j;
            updateProgress (  );
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any failure outside the per-file handling ends the export and shows this message.
      InfoCanvas.setContent (PaintCanvas3.dialogIcon, InfoCanvas.MODE_TWO, Strings.get (424), Strings.get (425), Strings.get (426), Strings.get (427), Strings.get (428), Strings.get (429));
    }
  }

  @Override
  public void keyReleased (int param) { }

  /**
   * Repaints only when PaintCanvas3.updateProgress returns true. serviceRepaints blocks until the
   * paint is done, so progress shows while the loop runs on this thread.
   */
  public void updateProgress (  )
  {
    if (PaintCanvas3.updateProgress (progressValue, progressMax))
    {
      repaint (  );
      serviceRepaints (  );
    }
  }

  /**
   * Copies the visible area into setEngineCell and, when dualBuffer is set, into a new image of
   * width by visibleRows. Both use coordinates relative to originX/originY.
   */
  public void renderToImage (  )
  {
    PaintCanvas3.image=Image.createImage (width, visibleRows);
    PaintCanvas3.g2=PaintCanvas3.image.getGraphics ();
    PaintCanvas3.scrH2=width; PaintCanvas3.sprH2=visibleRows;
    PaintCanvas3.hasBar=true;

    // busy stays true, and repeat stays armed, for the whole copy.
    Graphics g2=PaintCanvas3.g2; busy=true;
    // The maximum is visibleRows-1 because progress is the zero-based row offset.
    progressTitle=Strings.get (43); progressValue=0; progressMax=visibleRows-1;
    updateProgress (  );
    PaintCanvas3.setRepeatArmed (true);

    for (int j=originY; j<originY+visibleRows; ++j)
    {
      for (int k=originX; k<originX+width; ++k)
      {
        setEngineCell (k-originX, j-originY, pixelIndexAt (k, j));
        if (PaintCanvas3.dualBuffer)
        {
          g2.setColor (indexToColor (pixelIndexAt (k, j)));
          g2.fillRect (k-originX, j-originY, 1, 1);
        }
      }
      progressValue=j-originY;
      updateProgress (  );
    }
    PaintCanvas3.setRepeatArmed (false); busy=false;
  }

  /**
   * Randomly mixes emptyColor into pixels around each cell, leaving a two-pixel margin so the ±2
   * offsets stay inside the view.
   */
  public void scatterTiles (int param)
  {
    Random r=new Random (); int val;

    progressTitle=Strings.get (459); progressText=Strings.get (215); progressValue=0;
    progressMax=visibleRows-5; updateProgress (  );

    Graphics g=backBuffer.getGraphics ();

    // While dragging, every targeted pixel is mixed. Otherwise only pixels whose index equals
    // pickedColor are mixed.
    for (rowIndex=2; rowIndex<visibleRows-2; ++rowIndex)
    {
      for (colIndex=2; colIndex<width-2; ++colIndex)
      {
        // abs of nextInt % n gives 0..n-1 with n=5+2*param. With param 0, n=5 and val 5 never
        // occurs. With param 2, n=9 and values 6..8 leave the cell untouched.
        val=Math.abs (r.nextInt ()%(5+param*2));
        // Values 0..2 touch the cell and its four direct neighbours.
        if (val<3)
        {
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            // Each pixel is mixed, then read back through pixelIndexAt so the back buffer shows
            // the stored index. Neighbours already mixed can be hit again by later cells.
            putPixel (colIndex+originX, rowIndex+originY, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY))); g.fillRect (colIndex+originX, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY))); g.fillRect (colIndex+originX+1, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY))); g.fillRect (colIndex+originX-1, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY+1, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY+1))); g.fillRect (colIndex+originX, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY-1, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY-1))); g.fillRect (colIndex+originX, rowIndex+originY-1, 1, 1);
          }
        }
        // Values 3 and 4 also reach the four diagonal neighbours, with a stronger mix at the
        // centre.
        if (val==4 | val==3)
        {
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY, mixEvenly (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY))); g.fillRect (colIndex+originX, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY))); g.fillRect (colIndex+originX+1, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY))); g.fillRect (colIndex+originX-1, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY+1, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY+1))); g.fillRect (colIndex+originX, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY-1, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY-1))); g.fillRect (colIndex+originX, rowIndex+originY-1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY+1, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY+1))); g.fillRect (colIndex+originX+1, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY-1, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY-1))); g.fillRect (colIndex+originX-1, rowIndex+originY-1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY+1, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY+1))); g.fillRect (colIndex+originX-1, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY-1, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY-1))); g.fillRect (colIndex+originX+1, rowIndex+originY-1, 1, 1);
          }
        }
        // Value 5 reaches distance 2 along the axes as well. It occurs only when param is at least
        // 1.
        if (val==5)
        {
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY, mixColor (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY))); g.fillRect (colIndex+originX, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY, mixEvenly (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY))); g.fillRect (colIndex+originX+1, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY, mixEvenly (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY))); g.fillRect (colIndex+originX-1, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY+1, mixEvenly (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY+1))); g.fillRect (colIndex+originX, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY-1, mixEvenly (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY-1))); g.fillRect (colIndex+originX, rowIndex+originY-1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY+1, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY+1))); g.fillRect (colIndex+originX+1, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY-1, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY-1))); g.fillRect (colIndex+originX-1, rowIndex+originY-1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY+1, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY+1))); g.fillRect (colIndex+originX-1, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY-1, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY-1))); g.fillRect (colIndex+originX+1, rowIndex+originY-1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+2, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+2, rowIndex+originY, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+2, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+2, rowIndex+originY))); g.fillRect (colIndex+originX+2, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-2, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-2, rowIndex+originY, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-2, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-2, rowIndex+originY))); g.fillRect (colIndex+originX-2, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY+2)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY+2, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY+2)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY+2))); g.fillRect (colIndex+originX, rowIndex+originY+2, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY-2)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY-2, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY-2)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY-2))); g.fillRect (colIndex+originX, rowIndex+originY-2, 1, 1);
          }
        }
      }
      // Rows run from 2 to visibleRows-3, so progress goes 0..visibleRows-5, matching progressMax.
      progressValue=rowIndex-2;
      updateProgress (  );
    }
  }
}

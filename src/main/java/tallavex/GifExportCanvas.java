/*
 * Splits a GIF file into one standalone GIF per image, while a progress screen shows the name of
 * the file being written. paint starts the job when stage is 1. It moves stage to 3 so later
 * repaints cannot restart it, then either calls finishAndReturn at once or has ExportTask call it
 * from the timer one second later. finishAndReturn sets stage to 4, runs encodeGif on
 * FileBrowser.pendingPath, and switches back to the work screen. encodeGif advances the static
 * frameIndex and repaints for each image, so paint's title branch shows the current output name.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GifExportCanvas extends Canvas
  implements CommandListener
{
  /**
   * Phase of the export: paint acts on 1, ExportTask only acts on 3, and finishAndReturn sets 4.
   * It is static so the timer thread reads the same value.
   */
  static int stage;
  ExportTask exportTask;
  
  /**
   * Number used for the next output file name; encodeGif resets it to 1 and paint displays it.
   */
  static int frameIndex = 0;
  
  /**
   * ExportTask cancels this timer when it fires, so each canvas instance runs its delayed export
   * once.
   */
  Timer timer = new Timer();

  public GifExportCanvas()
  {
    // A failure to switch to full screen is ignored so setup still registers the listener.
    try
    { setFullScreenMode(true); }
    catch (Exception e) {}
    try
    { setup(); }
    catch (Exception ex)
    { ex.printStackTrace(); }
  }
  
  private void setup()
    throws Exception
  {
    setCommandListener(this);
  }
  

  // Splits the selected GIF into numbered single-image GIF files next to it.
  public void encodeGif()
  {
    new FileAccess();

    // 768 bytes is 256 colours of 3 bytes each, the largest colour table GIF allows. appBloc keeps
    // the 6 bytes that follow a 0xF9 label.
    byte[] headerBuf = new byte[13];
    byte[] colorTableBuf = new byte[768];
    byte[] localColorTableBuf = new byte[768];
    byte[] extensionBuf = new byte[17];
    byte[] oneByteBuf = new byte[1];
    byte[] loopBuf = new byte[1];
    byte[] appBloc = new byte[6];
    byte[] imageBlocInfo = new byte[9];
    frameIndex = 1;
    byte[] someBuf = new byte[256];
    String gifFile = FileBrowser.pendingPath;
    // An empty path skips straight to the message built from strings 201–206.
    if (!gifFile.equals("")) {
      try {
    	// Keeps the directory part up to the last '/', so "/e:/pics/a.gif" gives "/e:/pics/"; with
    	// no '/' it stays "" and outputs get bare names.
    	String pathOnly = "";
 	   	
    	for (int idx = gifFile.length() - 1; idx >= 0; idx--)
    	{
    	   if (gifFile.substring(idx, idx+1).equals("/"))
    	   {
    		   pathOnly = gifFile.substring(0, idx+1);
    		   break;
    	   }
    	}
	
        int tmpVar = FileAccess.createFile(gifFile);
        
        // The 13 bytes are the 6-byte signature and version plus the 7-byte logical screen
        // descriptor, whose packed byte is index 10.
        FileAccess.readInto(tmpVar, headerBuf, 0, 13);
        if ((headerBuf[10] & 0x80) != 0)
        {
          // Bit 7 marks a global colour table of 2 << (low 3 bits) entries; low bits 7 give 2 << 7
          // = 256 entries, or 768 bytes.
          FileAccess.readInto(tmpVar, colorTableBuf, 0, (2 << (headerBuf[10] & 0x7)) * 3);
        }
        FileAccess.readInto(tmpVar, oneByteBuf, 0, 1);
        boolean animated = false;
        // Dispatch on block markers until the 0x3B trailer (59): 33 is an extension, 44 an image
        // descriptor, and anything else is skipped as a sub-block chain.
        while (oneByteBuf[0] != 59) {
          if (oneByteBuf[0] == 33) {
            FileAccess.readInto(tmpVar, oneByteBuf, 0, 1);
            // The labels compare as signed bytes: -1 is 0xFF (application, 17 bytes skipped), -7
            // is 0xF9 (graphic control) and -2 is 0xFE (comment).
            if (oneByteBuf[0]==-1) 
              FileAccess.readInto(tmpVar, extensionBuf, 0, 17);
            if (oneByteBuf[0]==-7) 
            {
              FileAccess.readInto(tmpVar, appBloc, 0, 6);
              // Marks the graphic control block in appBloc as pending for the next image written.
              animated = true;
            }
            if (oneByteBuf[0]==-2) {
            	FileAccess.readInto(tmpVar, oneByteBuf, 0, 1);
            	while (oneByteBuf[0] > 0) {
                    FileAccess.readInto(tmpVar, someBuf, 0, oneByteBuf[0]);
                    FileAccess.readInto(tmpVar, oneByteBuf, 0, 1);
            	}
            }
            // Reads the byte that the next loop pass treats as a block marker.
            FileAccess.readInto(tmpVar, oneByteBuf, 0, 1);
          } else if (oneByteBuf[0] == 44) {
        	// The 9 descriptor bytes are position, size and, at index 8, the packed byte whose bit
        	// 7 flags a local colour table.
        	FileAccess.readInto(tmpVar, imageBlocInfo, 0, 9);
            if ((imageBlocInfo[8] & 0x80) != 0) {
              FileAccess.readInto(tmpVar, localColorTableBuf, 0, (2 << (imageBlocInfo[8] & 0x7)) * 3);
            }
            
            // Repaints before each image so the screen shows the name frameIndex is about to get.
            this.repaint();
            this.serviceRepaints();

            // A size of 0 or more is taken as "file exists", and the old file is removed before
            // writing a new one.
            if (FileAccess.queryFileSize(pathOnly+Integer.toString(frameIndex)+".gif")>=0) {
          		 FileAccess.deleteFile(pathOnly+Integer.toString(frameIndex)+".gif");
             }

          	 int tempVar2 = FileAccess.createDir(pathOnly+Integer.toString(frameIndex)+".gif");
         	
	         if ((imageBlocInfo[8] & 0x80) != 0)
	         {
	           headerBuf[10] = (byte)(headerBuf[10] & 0xFF7F);
	         }
	         else
	         {
	           headerBuf[10] = (byte)(headerBuf[10] | 0x80);
	         }
	         FileAccess.writeBuffer(tempVar2, headerBuf, 0, 13);
	         
	         if ((imageBlocInfo[8] & 0x80) == 0)
	         {
	       	  FileAccess.writeBuffer(tempVar2, colorTableBuf, 0, (2 << (headerBuf[10] & 0x7)) * 3);
	         }
	         // The pending graphic control block is written once and then cleared, so it belongs
	         // only to this image.
	         if (animated)
	         {
	           oneByteBuf[0] = 33;
	           FileAccess.writeBuffer(tempVar2, oneByteBuf, 0, 1);
	           oneByteBuf[0] = (byte)249;
	           FileAccess.writeBuffer(tempVar2, oneByteBuf, 0, 1);
	           FileAccess.writeBuffer(tempVar2, appBloc, 0, 6);
	           animated = false;
	         }
	         oneByteBuf[0] = 44;
	         FileAccess.writeBuffer(tempVar2, oneByteBuf, 0, 1);
	         FileAccess.writeBuffer(tempVar2, imageBlocInfo, 0, 9);
	         
	         
	         if ((imageBlocInfo[8] & 0x80) != 0)
	         {
	           FileAccess.writeBuffer(tempVar2, localColorTableBuf, 0, (2 << (imageBlocInfo[8] & 0x7)) * 3);
	         }
	         // Copies the LZW minimum code size byte that precedes the image data.
	         FileAccess.readInto(tmpVar, oneByteBuf, 0, 1);
	         FileAccess.writeBuffer(tempVar2, oneByteBuf, 0, 1);
	         
	         // Copies the first sub-block length. The loop below copies each sub-block and the
	         // next length, including the final zero that ends the data.
	         FileAccess.readInto(tmpVar, oneByteBuf, 0, 1);
	         FileAccess.writeBuffer(tempVar2, oneByteBuf, 0, 1);
	         
	         int num = PaintCanvas3.toUnsignedByte(oneByteBuf[0]);
	         while (num > 0)
	         {
	           FileAccess.readInto(tmpVar, someBuf, 0, num);
	           FileAccess.writeBuffer(tempVar2, someBuf, 0, num);
	         
	           FileAccess.readInto(tmpVar, oneByteBuf, 0, 1);
	           FileAccess.writeBuffer(tempVar2, oneByteBuf, 0, 1);
	         
	           num = PaintCanvas3.toUnsignedByte(oneByteBuf[0]);
	         }
	         // Each output ends with its own 0x3B trailer, which makes it a complete single-image
	         // GIF.
	         oneByteBuf[0] = 59;
	         FileAccess.writeBuffer(tempVar2, oneByteBuf, 0, 1);
	         FileAccess.closeStream(tempVar2);	            
	         frameIndex ++;
	         
	         // The byte after the image data becomes the next block marker.
	         FileAccess.readInto(tmpVar, loopBuf, 0, 1);
	         oneByteBuf[0] = loopBuf[0];
          
          } else {
              // Skips length-prefixed sub-blocks until a zero length, then reads the next marker.
              int tmpValue = PaintCanvas3.toUnsignedByte(oneByteBuf[0]);
              while (tmpValue > 0) {
                    FileAccess.readInto(tmpVar, someBuf, 0, tmpValue);
                    FileAccess.readInto(tmpVar, oneByteBuf, 0, 1);
            	  
            	    tmpValue = PaintCanvas3.toUnsignedByte(oneByteBuf[0]);
              }
              FileAccess.readInto(tmpVar, oneByteBuf, 0, 1);
          }
        }
        FileAccess.closeFile(tmpVar);

        return;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        // Any read or write exception shows the message built from strings 207–212.
        InfoCanvas.setContent(PaintCanvas3.dialogIcon, InfoCanvas.MODE_TWO, Strings.get(207), Strings.get(208), Strings.get(209), Strings.get(210) , Strings.get(211), Strings.get(212));
      }
      return;
    }
    InfoCanvas.setContent(PaintCanvas3.dialogIcon, InfoCanvas.MODE_TWO, Strings.get(201), Strings.get(202), Strings.get(203), Strings.get(204), Strings.get(205), Strings.get(206));
  }
  
  public void commandAction(Command command, Displayable d) {}
  
  public void finishAndReturn()
  {
    // Setting stage to 4 keeps a late ExportTask run from exporting again and keeps paint on its
    // progress branch during encodeGif.
    stage = 4;
    encodeGif();
    PaintCanvas3.needsRedraw = true;
    PaintCanvas3.setScreen(TallaVex.workScreen);
  }
  
  public void keyReleased(int keyCode) {}
  
  protected void paint(Graphics g)
  {
    if (MainCanvas2.pendingRelease)
    {
      MainCanvas2.pendingRelease = false;
      Painter.drawKeypad(g); return;
    }
    // Updates the shared view size when the canvas size differs from the one last recorded.
    if ((PaintCanvas3.lastWidth != getWidth() ? true : false) | (PaintCanvas3.lastHeight != getHeight() ? true : false)) {
      PaintUtils.setViewSize(getWidth(), getHeight());
    }
    Painter.drawKeypad(g);
    if (stage == 1)
    {
      // Stage moves to 3 before the export so the repaints inside encodeGif do not start it again.
      stage = 3;
      if (!PaintCanvas3.showIndicators)
      {
        finishAndReturn();
      }
      else
      {
    	// With indicators shown, the export runs 1000 ms later on the timer thread, so this paint
    	// returns and the screen can update first.
    	exportTask = new ExportTask(this);
		timer.schedule(exportTask, 1000);
      }
    }
    else
    {
      Painter.drawTitleWithIcon(g, Strings.get(213), PaintCanvas3.dialogIcon);
      // Shows the output name for the current frameIndex, such as "3.gif".
      Painter.drawOutlinedString(g, String.valueOf(Integer.toString(frameIndex)).concat(".gif"), PaintCanvas3.canvasWidth / 2, 30, 17, 48, 111, 160, 96, 222, 255);
    }
  }
  
  static class ExportTask extends TimerTask {
      private final GifExportCanvas gifCanvas;
      
      ExportTask(GifExportCanvas gifCanvas) { this.gifCanvas = gifCanvas; }
      
      public void run()
      {
        // Acts only while stage is 3; after finishAndReturn has set 4, the task does nothing.
        if (GifExportCanvas.stage == 3)
        {
          try {
        	 // Cancel errors are ignored so the export still runs.
        	 gifCanvas.timer.cancel();
          }
          catch (Exception ex) {}
          gifCanvas.finishAndReturn();
        }
      }
  }
}

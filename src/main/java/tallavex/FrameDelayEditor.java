/*
 * Lets the user give each frame of a numbered GIF sequence (1.gif, 2.gif, …) in the chosen
 * directory its own delay and disposal mark, then joins the frames into one looping animated GIF.
 * All state is static. A paint in state 1 lists the directory, counts and checks the frames, and
 * fills delays, selected and labels, and the list is then drawn through states 2 and 3. keyPressed
 * edits that data and opens a numeric TextBox whose commands come back through commandAction. On
 * back or cancel it streams each frame's blocks into the output file while paint in state 4 shows
 * progress from frameIndex, and results and errors are shown through InfoCanvas before returning
 * to the work screen.
 */
package tallavex;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FrameDelayEditor extends Canvas implements CommandListener {
  /**
   * Built anew by each edit key press in keyPressed and read back in commandAction, so
   * commandAction relies on a press having created it first.
   */
  static TextBox inputBox;
  /**
   * Name of the output file inside directory; an existing file of that name is deleted before the
   * animation is written.
   */
  static String fileName;
  
  
  /**
   * Delay of each frame in milliseconds, index 0 being 1.gif; starts at 100, is clamped and
   * rounded in commandAction, and is written to the GIF in hundredths of a second.
   */
  static int delays[];
  /**
   * List text of each frame, rebuilt whenever its delay or mark changes, of the form "X 3.gif:100"
   * plus a suffix string, with "X " only on marked frames.
   */
  static String labels[];
  /**
   * Marked frames get disposal method 2 (restore to background) in their graphic control
   * extension, unmarked ones disposal 0; all start marked.
   */
  static boolean selected[];
  
  
  /**
   * Drives paint: 1 loads the directory, 2 redraws title and soft keys and moves on to 3, 3
   * redraws the list only, 4 shows save progress, and 6 is set when loading throws.
   */
  static int state =0;
  
  
  static String directory = "";
  static String fileNames[] = new String[1000];
  /**
   * "/" only when directory ends with ":", otherwise empty; every path is built as
   * directory+separator+name.
   */
  static String separator;
  /**
   * Number of consecutive frames found from 1.gif upward; it sizes labels, delays and selected.
   */
  static int frameCount = 0;
  /**
   * Frame being written during a save, shared with paint for the progress bar and name, and with
   * the error dialog, which names the frame that failed.
   */
  static int frameIndex;
  
  
  static FileAccess fileIo = new FileAccess();
  
  
  /**
   * Scroll state of the frame list; Painter draws from it and reports the current frame index from
   * it.
   */
  static FileEntries scrollState = new FileEntries();
  
  
  /**
   * Screen current when loading finished, which commandAction returns to once the text box closes.
   */
  static Displayable previousScreen;
  
  
  
  public FrameDelayEditor() {
    
    // If full-screen mode cannot be set, the failure is ignored so construction continues.
    try {
      setFullScreenMode(true);
    } catch (java.lang.Exception e) {}
    
    try {
      initCommands();
    } catch (java.lang.Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Registers this canvas as its own listener; no commands are added to it, so keys and pointer
   * events carry the interaction.
   */
  private void initCommands() throws java.lang.Exception {
    setCommandListener(this);
  }
  
  /**
   * Applies the number typed in inputBox: the first command sets the current frame's delay and the
   * second sets every frame's delay. Both rebuild the changed labels, reload the list with its
   * scroll position kept, set state 2 so the title is redrawn, and return to previousScreen.
   */
  public void commandAction(Command c, Displayable s) {
    
    // An empty box, or one holding only a minus sign, has no number: both commands then leave
    // the delays as they were and return to the list.
    try {
      Integer.parseInt(inputBox.getString());
    } catch (NumberFormatException e) {
      state = 2;
      PaintCanvas3.setScreen(previousScreen);
      return;
    }
    
    if (c.getLabel() == Strings.get(15)) {
      
      int delay = Integer.parseInt(inputBox.getString());
      // The upper bound keeps the value within the two-byte GIF delay once divided by 10, since
      // 655350 becomes 65535 hundredths. Example: 1237 passes the clamp, is rounded to 1230 and
      // later written as 123.
      if (delay > 655350) delay = 655350;
      if (delay < 0) delay = 0;
      
      // delays are stored in steps of 10 ms
      delay = (delay/10)*10;
      
      
      // The list index is the zero-based frame number, so index 2 is 3.gif.
      delays[Painter.getTextListIndex(scrollState)] = delay;
      
      String selectedString = "";
      if (selected[Painter.getTextListIndex(scrollState)]) selectedString = "X ";
      labels[Painter.getTextListIndex(scrollState)] = selectedString+Integer.toString(Painter.getTextListIndex(scrollState)+1)+".gif:"
        +Integer.toString(delays[Painter.getTextListIndex(scrollState)])+Strings.get(288);
      
      // rebuilding the list resets the scroll state, so keep it
      int longPosition = scrollState.position;
      int longerLength = scrollState.length;
      // Rows that fit between title and soft key bar: a 320-pixel canvas with a 16-pixel font
      // gives (320-32-3)/16 = 17.
      int longTextHeight = ((PaintCanvas3.canvasHeight  -Painter.getSmallFontHeight()*2-3)/Painter.getSmallFontHeight());
      
      
      Painter.initTextList(scrollState, labels, longTextHeight);
      
      
      scrollState.position = longPosition;
      scrollState.length = longerLength;
      
      state = 2;
      PaintCanvas3.setScreen(previousScreen);
      
    } else if (c.getLabel() == Strings.get(262)) {
      
      int delay = Integer.parseInt(inputBox.getString());
      if (delay > 655350) delay = 655350;
      if (delay < 0) delay = 0;
      
      // delays are stored in steps of 10 ms
      delay = (delay/10)*10;
      
      
      // Every frame gets the same delay but keeps its own mark.
      for (int i = 0; i < frameCount; i++) {
        
        delays[i] = delay;
        
        String selectedString = "";
        if (selected[i]) selectedString = "X ";
        labels[i] = selectedString+Integer.toString(i+1)+".gif:"
        +Integer.toString(delays[i])+Strings.get(288);
      }
      
      
      int longPosition = scrollState.position;
      int longerLength = scrollState.length;
      int longTextHeight = ((PaintCanvas3.canvasHeight  -Painter.getSmallFontHeight()*2-3)/Painter.getSmallFontHeight());
      
      
      Painter.initTextList(scrollState, labels, longTextHeight);
      
      
      scrollState.position = longPosition;
      scrollState.length = longerLength;
      
      state = 2;
      PaintCanvas3.setScreen(previousScreen);
    }
  }
  
  /**
   * In the list state, navigation keys first scroll the list; the same key is then checked against
   * the actions below, so one press can both scroll and act.
   */
  public void keyPressed(int keyCode) {
    
    
    if (state == 3) {
      if (Painter.handleTextListKey(scrollState, MainCanvas2.keyToAction(keyCode))) {
        repaint();
        serviceRepaints();
      }
    }
    
    
    // Leaves for the work screen without writing anything; the edited delays stay in the static
    // arrays until the next load replaces them.
    if ((keyCode == PaintCanvas3.keyLeftSoft) | (keyCode == PaintCanvas3.keyFire)) {
      
      PaintCanvas3.needsRedraw = true;
      PaintCanvas3.setScreen(TallaVex.workScreen);
      
      
    } else if ((keyCode == PaintCanvas3.keyBack) | (keyCode == PaintCanvas3.keyCancel)) {
      
      // State 4 makes paint show progress text; the repaint in each loop pass moves the bar.
      state = 4;
      repaint();
      serviceRepaints();
      
      
      int readTempFile = 0;
      int writeTempFile = 0;
      
      try {
        
        
        // The output is deleted only when queryFileSize returns zero or more, so the new file
        // starts empty.
        if (FileAccess.queryFileSize(directory+separator+fileName) >= 0) {
          FileAccess.deleteFile(directory+separator+fileName);
        }
        
        
        // The handle returned here receives every write below and is closed with closeStream.
        writeTempFile = FileAccess.createDir(directory+separator+fileName);
        
        
        // block0 holds header, extension and descriptor fields, block1 the current frame's colour
        // table and block1a the first frame's for comparison, block3 one data sub-block (a size
        // byte never exceeds 255), and blockn single bytes.
        byte[] block0 = new byte[13];
        byte[] block1 = new byte[256*3];
        byte[] block1a = new byte[256*3];
        byte[] block2 = new byte[13];
        byte[] block3 = new byte[256];
        byte[] blockn = new byte[1];
        
        
        // Colour count of the first frame, which later frames compare against.
        int numColours_a = 0;
        
        
        frameIndex = 0;
        readTempFile = 0;
        
        
        for (frameIndex = 0; frameIndex < frameCount; frameIndex ++) {
          
          
          repaint();
          serviceRepaints();
          
          
          // The handle from createFile is only read from and is closed at the end of each pass.
          readTempFile = FileAccess.createFile(directory+separator
                                     +Integer.toString(frameIndex+1)+".gif");
          
          // header and logical screen descriptor
          FileAccess.readInto(readTempFile, block0, 0, 13);
          
          
          // The low three bits of the logical screen descriptor's packed byte give the table size:
          // a value of 7 gives globalcolours 8 and numColours 2<<7 = 256, so 768 palette bytes are
          // read.
          int globalcolours = ((block0[10] & 7)+1);
          
          
          int numColours = (2<<(globalcolours-1));
          
          
          FileAccess.readInto(readTempFile, block1, 0, numColours*3);
          
          
          // Only the first frame's header and palette become the output's header and global colour
          // table, and the looping extension follows them once.
          if (frameIndex == 0) {
            
            FileAccess.writeBuffer(writeTempFile, block0, 0, 13);
            FileAccess.writeBuffer(writeTempFile, block1, 0, numColours*3);
            
            
            System.arraycopy(block1, 0, block1a, 0, numColours*3);
            
            
            // application extension that makes the animation loop
            block0[0] = (byte)0x21;
            block0[1] = (byte)0xff;
            block0[2] = (byte)0x0b;
            FileAccess.writeBuffer(writeTempFile, block0, 0, 3);
            FileAccess.writeBuffer(writeTempFile, "NETSCAPE2.0".getBytes(), 0, "NETSCAPE2.0".length());
            
            // Sub-block of size 3 with id 1 and loop count 0, which viewers take as looping
            // forever, then the zero terminator.
            block0[0] = (byte)0x03;
            block0[1] = (byte)0x01;
            block0[2] = (byte)0x00;
            block0[3] = (byte)0x00;
            block0[4] = (byte)0x00;
            FileAccess.writeBuffer(writeTempFile, block0, 0, 5);
            
            
            numColours_a = numColours;
          }
          
          
          // Two bytes are read ahead: introducer and label of an extension, or the image separator
          // and the first descriptor byte.
          FileAccess.readInto(readTempFile, block2, 0, 2);
          
          
          // skip extensions other than the graphic control extension
          while ((block2[0] == 0x21) & (block2[1] != (byte)0xf9)) {
            
            // Extension data is a chain of sub-blocks, each led by a size byte and ended by a zero
            // size; they are read and dropped, so these extensions do not reach the output.
            FileAccess.readInto(readTempFile, blockn, 0, 1);
            int blocks = PaintCanvas3.toUnsignedByte(blockn[0]);
            while (blocks > 0) {
              FileAccess.readInto(readTempFile, block3, 0, blocks);
              FileAccess.readInto(readTempFile, blockn, 0, 1);
              blocks = PaintCanvas3.toUnsignedByte(blockn[0]);
            }
            FileAccess.readInto(readTempFile, block2, 0, 2);
          }
          
          
          // The six bytes after the label are block size, packed field, two delay bytes,
          // transparent index and terminator; only indexes 1 to 3 are changed before copying.
          if ((block2[0] == 0x21) & (block2[1] == (byte)0xf9)) {
            
            FileAccess.writeBuffer(writeTempFile, block2, 0, 2);
            
            
            FileAccess.readInto(readTempFile, block0, 0, 6);
            
            // delay and disposal method
            block0[2] = (byte)((delays[frameIndex]/10)%256);
            // Hundredths, low byte first: 1230 ms is 123, giving bytes 123 and 0; 3000 ms is 300,
            // giving 44 and 1.
            block0[3] = (byte)((delays[frameIndex]/10)/256);
            // Mask 0xe3 clears the three disposal bits and keeps the transparency and user-input
            // flags; 0x08 sets disposal method 2.
            if (selected[frameIndex]) block0[1] = (byte)((block0[1] & (byte)0xe3) | (byte)0x08);
            else block0[1] = (byte)(block0[1] & (byte)0xe3);
            
            
            FileAccess.writeBuffer(writeTempFile, block0, 0, 6);
            
            
            // Read ahead again, ready for the descriptor check.
            FileAccess.readInto(readTempFile, block2, 0, 2);
            
          } else {
            
            // no graphic control extension present, write a new one
            block0[0] = (byte)0x21;
            block0[1] = (byte)0xf9;
            // Block size 4, then a packed field holding only the disposal bits, the delay bytes,
            // transparent index 0 and the terminator. block2 still holds the bytes read ahead, so
            // the descriptor check below sees them.
            block0[2] = (byte)0x04;
            block0[3] = (byte)0x00;
            if (selected[frameIndex]) block0[3] = (byte)0x08;
            block0[4] = (byte)((delays[frameIndex]/10)%256);
            block0[5] = (byte)((delays[frameIndex]/10)/256);
            block0[6] = (byte)0x00;
            block0[7] = (byte)0x00;
            
            FileAccess.writeBuffer(writeTempFile, block0, 0, 8);
            
          }
          
          
          // True when this frame's palette equals the first frame's in size and every byte, and
          // then its descriptor simply uses the global table.
          boolean sameColours = true;
          
          
          if (numColours != numColours_a) sameColours = false;
          else {
            for (int j = 0;j < numColours_a*3; j++) {
              if (block1[j] != block1a[j]) sameColours = false;
            }
          }
          
          
          // Further extensions before the image are skipped the same way until the image separator
          // 0x2c.
          while (block2[0] != 0x2c) {
            FileAccess.readInto(readTempFile, blockn, 0, 1);
            int blocks = PaintCanvas3.toUnsignedByte(blockn[0]);
            while (blocks > 0) {
              FileAccess.readInto(readTempFile, block3, 0, blocks);
              FileAccess.readInto(readTempFile, blockn, 0, 1);
              blocks = PaintCanvas3.toUnsignedByte(blockn[0]);
            }
            FileAccess.readInto(readTempFile, block2, 0, 2);
          }
          
          
          // The eight bytes read next complete the descriptor: rest of the left position, top,
          // width, height and, at index 7, the packed field.
          if (block2[0] == 0x2c) {
            
            // image descriptor
            FileAccess.readInto(readTempFile, block0, 0, 8);
            
            
            // frames with a different palette get it as a local colour table
            if ((frameIndex == 0) | sameColours) block0[7] = (byte)(block0[7] & (byte)(0x78));
            else block0[7] = (byte)((block0[7] & (byte)0x78)
              | ((byte)0x80 | (byte)(globalcolours-1)) );
            
            
            // The packed byte keeps interlace, sort and reserved bits (mask 0x78) and drops any
            // source local table; a differing palette adds flag 0x80 with size globalcolours-1, so
            // 256 colours give 0x87.
            FileAccess.writeBuffer(writeTempFile, block2, 0, 2);
            FileAccess.writeBuffer(writeTempFile, block0, 0, 8);
            
          }
          
          
          // The local colour table must directly follow the descriptor, ahead of the image data.
          if (!sameColours & (frameIndex > 0))
            FileAccess.writeBuffer(writeTempFile, block1, 0, numColours*3);
          
          
          
          // LZW minimum code size, copied unchanged.
          FileAccess.readInto(readTempFile, blockn, 0, 1);
          FileAccess.writeBuffer(writeTempFile, blockn, 0, 1);
          
          
          // Size byte of the first image data sub-block.
          FileAccess.readInto(readTempFile, blockn, 0, 1);
          FileAccess.writeBuffer(writeTempFile, blockn, 0, 1);
          
          
          // Image data sub-blocks are copied unchanged up to and including the zero-size
          // terminator.
          int blocks = PaintCanvas3.toUnsignedByte(blockn[0]);
          while (blocks > 0) {
            FileAccess.readInto(readTempFile, block3, 0, blocks);
            FileAccess.writeBuffer(writeTempFile, block3, 0, blocks);
            FileAccess.readInto(readTempFile, blockn, 0, 1);
            FileAccess.writeBuffer(writeTempFile, blockn, 0, 1);
            blocks = PaintCanvas3.toUnsignedByte(blockn[0]);
          }
          
          
          // Each frame file is closed before the next one is opened.
          FileAccess.closeFile(readTempFile);
          
          
        }
        
        // trailer
        blockn[0] = (byte)0x3b;
        FileAccess.writeBuffer(writeTempFile, blockn, 0, 1);
        
        
        FileAccess.closeStream(writeTempFile);
        
        
        // The success dialog shows fileName.
        InfoCanvas.setContent(PaintCanvas3.dialogIcon,
          InfoCanvas.MODE_THREE,
          Strings.get(276),
          Strings.get(277),
          Strings.get(278),
          Strings.get(279),
          fileName,
          Strings.get(281) );
        
        
        
      } catch (IOException e) {
        
        
        // Close failures are ignored so the error dialog still appears; it names frameIndex+1 as
        // the frame being read when the exception came.
        try {
          FileAccess.closeFile(readTempFile);
          FileAccess.closeStream(writeTempFile);
        } catch (java.io.IOException e2) {}
        
        InfoCanvas.setContent(PaintCanvas3.dialogIcon,
          InfoCanvas.MODE_TWO,
          Strings.get(282),
          Strings.get(283),
          Strings.get(284),
          Strings.get(285),
          Integer.toString(frameIndex+1)+".gif",
          Strings.get(286) );
      }
      
      
      // Both outcomes return to the work screen.
      PaintCanvas3.needsRedraw = true;
      PaintCanvas3.setScreen(TallaVex.workScreen);
      
      
      
    } else if ((keyCode == (byte)(53)) |
                      (keyCode == PaintCanvas3.keyRight)) {
      
      
      // Key code 53 (the 5 key) or right opens a box of up to 255 digits prefilled with the
      // current frame's delay; its OK command edits that frame and the item command edits all
      // frames.
      inputBox = new TextBox(Strings.get(287), "",
                          255,
                          TextField.NUMERIC);
      
      
      inputBox.addCommand(new Command(Strings.get(15),
                          Command.OK,
                          1));
      inputBox.addCommand(new Command(Strings.get(262),
                          Command.ITEM,
                          2));
      inputBox.setString(Integer.toString(delays[Painter.getTextListIndex(scrollState)]));
      inputBox.setCommandListener(this);
      PaintCanvas3.setScreen(inputBox);
      
      
    } else if ((keyCode == (byte)(52)) |
               (keyCode == PaintCanvas3.keyLeft)) {
      
      
      // Key code 52 (the 4 key) or left inverts the mark of every frame, not only the current one.
      for (int i = 0; i < frameCount; i++) {
        selected[i] = !selected[i];
        
        String selectedString = "";
        if (selected[i]) selectedString = "X ";
        labels[i] = selectedString+Integer.toString(i+1)+".gif:"
        +Integer.toString(delays[i])+Strings.get(288);
      }
      
      
      int shortPosition = scrollState.position;
      int shorterLength = scrollState.length;
      int shortTextHeight = ((PaintCanvas3.canvasHeight  -Painter.getSmallFontHeight()*2-3)/Painter.getSmallFontHeight());
      
      
      Painter.initTextList(scrollState, labels, shortTextHeight);
      
      
      scrollState.position = shortPosition;
      scrollState.length = shorterLength;
      
      // State 2 makes the next paint redraw title and soft keys before the list.
      state = 2;
      repaint();
      serviceRepaints();
    }
  }
  
  /**
   * After a pointer release flagged in pointerReleased, only the keypad is redrawn and the flag
   * cleared; otherwise the state machine runs, and state 2 falls through into state 3 within one
   * call.
   */
  protected void paint(Graphics g) {
    
    
    
    if (MainCanvas2.pendingRelease) {
      
      
      MainCanvas2.pendingRelease = false;
      
      
      Painter.drawKeypad(g);
      
      
      return;
    }
    
    // The view size is recomputed only when the canvas dimensions change.
    if ((PaintCanvas3.lastWidth != this.getWidth())
      | (PaintCanvas3.lastHeight != this.getHeight()))
    PaintUtils.setViewSize(this.getWidth(), this.getHeight());
    Painter.drawKeypad(g);
    
    
    
    
    if (state == 1) {
      
      
      // An empty pendingPath means no path was chosen, so an error is shown and the screen is
      // left.
      if (FileBrowser.pendingPath.equals("")) {
        
        
        InfoCanvas.setContent(PaintCanvas3.dialogIcon,
          InfoCanvas.MODE_TWO,
          Strings.get(241),
          Strings.get(242),
          Strings.get(243),
          Strings.get(244),
          Strings.get(263),
          Strings.get(246) );
        
        
        PaintCanvas3.needsRedraw = true;
        PaintCanvas3.setScreen(TallaVex.workScreen);
        
        
        return;
      }
      
      separator = "";
      directory = FileBrowser.currentPath;
      
      
      // A trailing double slash is cut to one, so "a//" becomes "a/".
      if (directory.endsWith("//")) {
        directory = directory.substring(0, directory.length() - 1);
      }
      
      
      // With "c:" as directory, 1.gif is opened as "c:/1.gif".
      if (directory.endsWith(":")) {
        separator = "/";
      }
      
      try {
        
        
        // The list is emptied before the listing so scrollState holds no earlier entries.
        fileNames = new String[0];
        int statusTextHeight = ((PaintCanvas3.canvasHeight  -Painter.getSmallFontHeight()*2-3)/Painter.getSmallFontHeight());
        
        
        Painter.initTextList(scrollState, fileNames, statusTextHeight);
        
        
        fileNames = FileAccess.listFiles(directory);
        
        
        if (fileNames == null) {
          
          
          InfoCanvas.setContent(PaintCanvas3.dialogIcon,
            InfoCanvas.MODE_TWO,
            Strings.get(247),
            Strings.get(248),
            Strings.get(249),
            Strings.get(250),
            Strings.get(251),
            Strings.get(252) );
          
          
          PaintCanvas3.needsRedraw = true;
          PaintCanvas3.setScreen(TallaVex.workScreen);
          
          
          return;
        }
        
        
        boolean numbersDone = false;
        frameCount = -1;
        
        // count the frames 1.gif, 2.gif, ... and normalise their names to lower case
        while (!numbersDone) {
          // Counting stops at the first missing number: with 1.gif, 2.GIF and 4.gif, 2.GIF is
          // renamed to 2.gif and frameCount ends at 2, so 4.gif is ignored. A failed rename is
          // ignored.
          frameCount++;
          boolean numberFound = false;
          for (int j = 0; j < fileNames.length; j++) {
            if (fileNames[j].toUpperCase().equals(Integer.toString(frameCount+1)+".GIF")) {
              try {
                if (!fileNames[j].equals(Integer.toString(frameCount+1)+".gif"))
                  FileAccess.rename(directory+separator+fileNames[j],
                                    directory+separator+Integer.toString(frameCount+1)+".gif");
              } catch (java.io.IOException e) {}
              numberFound = true;
              break;
            }
          }
          
          
          if (!numberFound) {
            numbersDone = true;
          }
        }
        
        
        // Without 1.gif, frameCount stays 0 and no-frames is reported.
        if (frameCount <= 0) {
          
          
          InfoCanvas.setContent(PaintCanvas3.dialogIcon,
            InfoCanvas.MODE_TWO,
            Strings.get(247),
            Strings.get(248),
            Strings.get(249),
            Strings.get(250),
            Strings.get(251),
            Strings.get(252) );
          
          
          PaintCanvas3.needsRedraw = true;
          PaintCanvas3.setScreen(TallaVex.workScreen);
          
          
          return;
        }
        
        
        labels = new String[frameCount];
        
        
        delays = new int[frameCount];
        
        
        selected = new boolean[frameCount];
        
        
        int baseWidth = 0;
        int baseHeight = 0;
        byte[] headerBytes = new byte[12];
        
        
        for (int i = 0; i < frameCount; i++) {
          
          
          // Each frame starts at 100 ms and marked.
          delays[i] = 100;
          
          
          selected[i] = true;
          
          
          labels[i] = "X "+Integer.toString(i+1)+".gif:"
            +Integer.toString(delays[i])+Strings.get(288);
          
          
          int readFrame = FileAccess.createFile(directory+separator
                                     +Integer.toString(i+1)+".gif");
          
          
          // Only the first 12 bytes are needed: signature, version, then the logical screen width
          // and height.
          FileAccess.readInto(readFrame, headerBytes, 0, 12);
          FileAccess.closeFile(readFrame);
          
          
          boolean invalidFile = false;
          // Only "GIF8" is checked, so both 87a and 89a versions pass.
          invalidFile |= (headerBytes[0] != ("G").getBytes()[0]);
          invalidFile |= (headerBytes[1] != ("I").getBytes()[0]);
          invalidFile |= (headerBytes[2] != ("F").getBytes()[0]);
          invalidFile |= (headerBytes[3] != ("8").getBytes()[0]);
          
          
          if (invalidFile) {
            
            
            InfoCanvas.setContent(PaintCanvas3.dialogIcon,
              InfoCanvas.MODE_TWO,
              Strings.get(270),
              Strings.get(271),
              (i+1)+".gif",
              Strings.get(272),
              Strings.get(273),
              Strings.get(274) );
            
            
            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.setScreen(TallaVex.workScreen);
            
            
            return;
          }
          
          // all frames must have the size of the first one
          if (i == 0) {
            // The first frame's width and height set the size each later frame must match.
            baseWidth = headerBytes[6]+headerBytes[7]*256;
            baseHeight = headerBytes[8]+headerBytes[9]*256;
          } else {
            boolean badFrame = false;
            badFrame |= (baseWidth != headerBytes[6]+headerBytes[7]*256);
            badFrame |= (baseHeight != headerBytes[8]+headerBytes[9]*256);
            
            
            if (badFrame) {
              
              
              InfoCanvas.setContent(PaintCanvas3.dialogIcon,
                InfoCanvas.MODE_TWO,
                Strings.get(264),
                Strings.get(265),
                Strings.get(266),
                Strings.get(267),
                Strings.get(268),
                Strings.get(269) );
              
              
              PaintCanvas3.needsRedraw = true;
              PaintCanvas3.setScreen(TallaVex.workScreen);
              
              
              return;
            }
          }
        }
        
        previousScreen = Display.getDisplay(TallaVex.instance).getCurrent();
        
        
        state = 2;
        
        
        int longTextHeight = ((PaintCanvas3.canvasHeight  -Painter.getSmallFontHeight()*2-3)/Painter.getSmallFontHeight());
        
        
        Painter.initTextList(scrollState, labels, longTextHeight);
        
      } catch (Exception e) {
        
        
        // Any exception while loading, such as a failed read, ends in state 6 and an error dialog.
        state = 6;
        
        
        InfoCanvas.setContent(PaintCanvas3.dialogIcon,
          InfoCanvas.MODE_TWO,
          Strings.get(253),
          Strings.get(254),
          Strings.get(255),
          Strings.get(256),
          Strings.get(257),
          Strings.get(258) );
        
        
        
        PaintCanvas3.needsRedraw = true;
        PaintCanvas3.setScreen(TallaVex.workScreen);
        
        
        return;
      }
    }
    
    
    if (state == 2) {
      
      
      // The title shows the frame count between two strings.
      String headerString = Strings.get(259)+Integer.toString(frameCount)+Strings.get(260);
      Painter.drawTitleWithIcon(g, headerString, PaintCanvas3.dialogIcon);
      
      
      Painter.drawSoftKeys(g, Strings.get(14), true, Strings.get(15), true);
      
      
      // From here on, repaints redraw only the list until something sets state 2 again.
      state = 3;
    }
    
    
    if (state == 3) {
      
      
      Painter.drawTextList(g, scrollState);
    }
    
    
    if (state == 4) {
      
      
      // Progress text is centred on the canvas.
      Painter.drawSmallOutlinedText(g,
        Strings.get(275),
        PaintCanvas3.canvasWidth/2,
        PaintCanvas3.canvasHeight/2,
        Graphics.TOP | Graphics.HCENTER,
        255, 0, 0, 0, 0, 0);
      
      
      
      if (PaintCanvas3.showIndicators) {
        
        
        // The bar runs from 0 to frameCount-1 at frameIndex in the bottom strip one font high, and
        // only when showIndicators is set.
        Painter.drawPercentProgress(g,
          10,
          MainCanvas2.canvasHeight-Painter.getSmallFontHeight()-1,
          MainCanvas2.canvasWidth-11,
          MainCanvas2.canvasHeight-1,
          frameCount-1,
          frameIndex);
        
        
        Painter.drawPlainOutlinedText(g,
          Integer.toString(frameIndex+1)+".gif",
          15,
          MainCanvas2.canvasHeight-Painter.getSmallFontHeight(),
          Graphics.TOP | Graphics.LEFT,
          255, 255, 0, 0, 0, 0);
      }
    }
  }
  /**
   * The point is first sent as whatever key Painter maps it to; then taps in the bottom strip act
   * as soft keys. For a 240-wide canvas, x below 96 is left soft, above 192 is back, anything
   * between is cancel, and back and cancel both save.
   */
  public void pointerPressed(int x, int y) {
    
    keyPressed(Painter.getKeyFromPoint(x, y));
    
    // taps on the soft key bar act as the soft keys
    if ((x < PaintCanvas3.canvasWidth) & (y < PaintCanvas3.canvasHeight)) {
      if ((y >= (PaintCanvas3.canvasHeight  -Painter.getSmallFontHeight())) &
          (x < PaintCanvas3.canvasWidth*2/5)) {
        keyPressed(PaintCanvas3.keyLeftSoft);
        keyReleased(PaintCanvas3.keyLeftSoft);
      }
      else if ((y >= (PaintCanvas3.canvasHeight  -Painter.getSmallFontHeight())) &
               (x > PaintCanvas3.canvasWidth*4/5)) {
        keyPressed(PaintCanvas3.keyBack);
        keyReleased(PaintCanvas3.keyBack);
      }
      else if (y >= (PaintCanvas3.canvasHeight  -Painter.getSmallFontHeight())) {
        keyPressed(PaintCanvas3.keyCancel);
        keyReleased(PaintCanvas3.keyCancel);
      }
    }
  }
  
  
  public void pointerReleased(int x, int y) {
    // A release mapped to 2000000 sets pendingRelease so the next paint only redraws the keypad.
    keyReleased(Painter.getKeyFromPoint(x, y));
    if (Painter.getKeyFromPoint(x, y) == 2000000) {
      
      
      MainCanvas2.pendingRelease = true;
      
      
      repaint();
      serviceRepaints();
    }
  }
}

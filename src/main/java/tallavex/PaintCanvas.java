/*
 * Runs one image file operation each time this full-screen canvas is shown, and draws its
 * progress. On the first paint, or one second later through StartTask when
 * PaintCanvas3.delayedStart is set, processCommand copies editor state from PaintCanvas3 into the
 * static fields and picks a loader or saver by pendingCommand. It then writes sizes and paths back
 * and returns the display to TallaVex.workScreen. The loaders and savers cover BMP at 1, 4, 8 and
 * 24 bits, a 1-bit format with two zero lead bytes, a 32x32 picture kept as a 16x64 bitmap, a
 * 16x16 ICO, GIF through an LZW decoder and encoder, and images the platform can decode. They
 * share the static pixel grids indexed [x][y], a palette of three bytes per entry in red, green,
 * blue order, and the busy and progress fields; paint shows those fields while updateProgress
 * forces repaints inside long loops.
 */
package tallavex;

import java.lang.reflect.Array;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PaintCanvas
  extends Canvas
  implements CommandListener
{
  /**
   * LZW end-of-information code, which encodeLzw sets to clearCode + 1. When writeCode is handed
   * this code it also drains the partial byte and flushes the last sub-block.
   */
  static int endOfDataCode;
  /**
   * Largest code value that still fits in currentCodeBits. writeCode widens the code once nextCode
   * passes it; at the 12-bit limit it is pinned to maxTableSize, so no further widening happens.
   */
  static int codeLimit;
  /**
   * Set in loadGif from bit 0x80 of the image descriptor's packed byte. When it is set, the
   * descriptor's own colour table overwrites palette.
   */
  static boolean localColorTable;
  static Image alertImage;
  /**
   * Row and column counters kept as statics and reused as loop indices by several loaders, so each
   * call leaves them at its own end values.
   */
  static int currentRow;
  static int currentColumn;
  /**
   * Comes from PaintCanvas3.pixelMaskCells in pullState. deinterlaceRows replaces it with a fresh
   * copy of pixels and then reads from that copy.
   */
  static byte[][] pixelBackup;
  /**
   * Main layer width while a command runs. The loaders set it from the file, and processCommand
   * copies it back to PaintCanvas3 once the command finishes.
   */
  static int imageWidth;
  /**
   * Count of bytes waiting in pendingBytes for the current GIF data sub-block. encodeLzw and
   * flushBuffer reset it to 0.
   */
  static int bufferCount;
  static int imageHeight;
  /**
   * Pixels left for nextPixel to hand out. compressImage sets it to frameWidth * frameHeight, and
   * nextPixel returns -1 once it reaches 0.
   */
  static int pixelsRemaining;
  /**
   * Grid that nextPixel reads; saveGif points it at pixels before compression starts.
   */
  static byte[][] encodePixels;
  /**
   * Copied from PaintCanvas3.monoMode. saveIndexedBmp writes a 1-bit file when it is above 0 and
   * an 8-bit indexed file when it is 0. The monochrome loaders raise 0 to 1, while the 4, 8 and
   * 24-bit BMP paths and the camera import set it back to 0.
   */
  static int saveMode;
  static int savedX;
  static int savedY;
  static int viewY;
  static int altImageWidth;
  static byte paletteMode;
  /**
   * Starting LZW code width in bits, gifCodeSize + 1. A clear code drops currentCodeBits back to
   * this width.
   */
  static int minCodeSize;
  /**
   * Path written back to PaintCanvas3.pathText at the end of processCommand. The BMP savers set it
   * to filePath after a successful write.
   */
  static String savedFilePath;
  static int altImageHeight;
  static int selectionX2;
  static int selectionX1;
  static Image backImage;
  static byte transparentIndex;
  /**
   * Buffer layer grid indexed [x][y]. In dual-buffer mode it is the same array as
   * PaintCanvas3.backupGrid, so loaders writing here change that grid directly.
   */
  static byte[][] secondaryPixels;
  /**
   * Path of the file being read or written. The paired branches of processCommand point it at the
   * companion file with CB before the extension for the second call, then restore it.
   */
  static String filePath;
  static int activeTool;
  /**
   * LZW clear code, 1 << (minCodeSize - 1). With gifCodeSize 8, minCodeSize is 9, so the clear
   * code is 256, the end code 257 and the first free code 258.
   */
  static int clearCode;
  /**
   * Palette index written as transparent. Command 9 passes it to saveGif when
   * PaintCanvas5.colorPicked is set, and saveIcoFile masks every pixel whose unsigned index equals
   * it.
   */
  static int transparentColor;
  /**
   * Number of the operation processCommand runs. For example, 1 loads a BMP, 9 saves a GIF and 13
   * exports a scaled 24-bit BMP.
   */
  static int pendingCommand;
  /**
   * Colour table of 256 entries, three bytes each in red, green, blue order, so entry n sits at
   * n*3 to n*3+2. The BMP and ICO writers reorder each entry to blue, green, red plus a zero byte
   * on output.
   */
  static byte[] palette;
  static int viewX;
  /**
   * Frame size the GIF encoder works from. saveGif copies the image size into it, and
   * compressImage multiplies it out into pixelsRemaining.
   */
  static int frameWidth;
  static int viewWidth;
  static int bmpFileSize;
  static int currentCodeBits;
  /**
   * Main layer grid indexed [x][y], holding palette indices as signed bytes; toUnsigned turns them
   * back into 0..255.
   */
  static byte[][] pixels;
  /**
   * Count of pixels already returned by nextPixel, read as a row-major index: index i is column i
   * % imageWidth of row i / imageWidth.
   */
  static int readIndex;
  /**
   * Shared size scratch. It holds the pixel data byte count in the savers, the padded row length
   * in the 1-bit BMP loader, and 256 in loadMonoBitmap, where it scales the flag table index.
   */
  static int dataSize;
  static int frameHeight;
  static int viewHeight;
  /**
   * Set from bit 0x40 of the image descriptor; decodeImageData then reorders rows with
   * deinterlaceRows.
   */
  static boolean interlaced;
  /**
   * Minimum code size byte written before the GIF image data. It equals colorBits, except that 1
   * is raised to 2.
   */
  static int gifCodeSize;
  static int maxWidth;
  static int maxHeight;
  static int selectionY2;
  static int selectionY1;
  /**
   * Length byte of the last GIF sub-block read by readDataBlock. A value of 0 is the block
   * terminator that ends skipSubBlocks.
   */
  static int blockSize;
  /**
   * Bits per GIF colour table entry. saveGif writes 2^colorBits palette entries, which is 256 for
   * the default 8.
   */
  static int colorBits = 8;
  /**
   * One-byte sink for the fourth byte of each BMP palette entry, which the loaders read past.
   */
  static byte[] scratchByte = new byte[1];
  /**
   * Sink for the padding at the end of each 4-bit and 8-bit BMP row.
   */
  static byte[] padBytes = new byte[4];
  /**
   * True until processCommand starts; it keeps paint and StartTask from starting the command a
   * second time.
   */
  static boolean firstRun = true;
  /**
   * Holds the data of one GIF sub-block. A sub-block length byte is at most 255, so 256 bytes
   * always suffice.
   */
  static byte[] blockBuffer = new byte[256];
  /**
   * Set when PaintCanvas3.pendingCommand names a batch step. paint then adds batchProgress, such
   * as 3/10, to the progress title.
   */
  static boolean batchMode = false;
  static String batchProgress = "";
  /**
   * When true, the BMP and platform image loaders write into secondaryPixels and the alt size
   * fields instead of the main layer.
   */
  static boolean loadIntoAlt = false;
  /**
   * When true, the BMP savers read secondaryPixels and the alt size instead of the main layer.
   */
  static boolean saveFromAlt = false;
  /**
   * While true, paint draws the progress title, icon, label and bar over the keypad.
   */
  static boolean busy = false;
  static String progressTitle = "";
  static String progressLabel = "";
  static int progressValue = 0;
  static int progressMax = 0;
  static String statusText = "";
  static final int NO_CODE = -1;
  static final int MAX_CODE_BITS = 12;
  static final int KEY_TABLE_WIDTH = 100;
  static final int KEY_TABLE_SIZE = 5100;
  static final int CODE_TABLE_WIDTH = 100;
  static final int CODE_TABLE_SIZE = 5100;
  static final int PIXEL_TABLE_WIDTH = 100;
  static final int PIXEL_TABLE_SIZE = 5100;
  /**
   * The key and value tables are split into columns of tableWidth entries, so slot i lives at [i %
   * 100][i / 100]. 5100 slots give 100 columns of 51, enough for the 5003-slot hash.
   */
  static int tableWidth = 100;
  static int tableSize = 5100;
  static int maxCodeBits = 12;
  /**
   * Code table limit for 12-bit GIF codes. Once nextCode reaches it, encodeLzw sends a clear code
   * instead of adding an entry.
   */
  static int maxTableSize = 4096;
  /**
   * Modulus of the encoder's open-addressing hash. compressImage sets it to 5003 before encoding
   * and to 0 afterwards.
   */
  static int hashTableSize = 5003;
  static int nextCode = 0;
  /**
   * Set by resetCodeTable. writeCode packs the clear code at the old width and then, seeing this
   * flag, drops the width back to minCodeSize.
   */
  static boolean clearPending = false;
  /**
   * Bits not yet written, packed least significant first; bitCount is how many of them there are.
   */
  static int bitBuffer = 0;
  static int bitCount = 0;
  /**
   * bitMasks[n] has its low n bits set; writeCode uses it to keep only the bitCount pending bits.
   */
  static int[] bitMasks = { 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535 };
  /**
   * Data bytes of the GIF sub-block being built; flushBuffer writes them after a length byte.
   */
  static byte[] pendingBytes = new byte[256];
  /**
   * Code assigned to each occupied hash slot. compressImage allocates it and releases it
   * afterwards.
   */
  public int[][] valueTable;
  StartTask startTask;
  /**
   * Key stored in each hash slot: (pixel << maxCodeBits) + prefix code, or -1 for an empty slot.
   */
  public int[][] keyTable;
  /**
   * Reusable byte area for BMP headers, the 318-byte icon file and the single bytes of the compact
   * format header.
   */
  byte[] headerBuffer = new byte[1500];
  /**
   * Timer for StartTask; the first task that runs cancels it.
   */
  Timer startTimer = new Timer();
  
  /**
   * Requests full-screen mode, ignoring any exception, and registers the canvas as its own command
   * listener. commandAction is empty, so commands have no effect here.
   */
  public PaintCanvas()
  {
    try
    {
      setFullScreenMode(true);
    }
    catch (Exception localException) {}
    try
    {
      installCommandListener();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * Redraws PaintCanvas3.idleImage from secondaryPixels with one 1x1 rectangle per pixel,
   * converting each index through paletteToRgb. It runs only in dual-buffer mode and clears busy
   * only in that case.
   */
  static void renderAltImage()
  {
    if (PaintCanvas3.dualBuffer)
    {
      PaintCanvas3.idleImage = Image.createImage(altImageWidth, altImageHeight);
      Graphics localGraphics = PaintCanvas3.idleImage.getGraphics();
      for (int i = 0; i < altImageHeight; i++) {
        for (int j = 0; j < altImageWidth; j++)
        {
          localGraphics.setColor(paletteToRgb(secondaryPixels[j][i]));
          localGraphics.fillRect(j, i, 1, 1);
        }
      }
      busy = false;
    }
  }
  
  /**
   * Derives the output name from FileBrowser.pendingPath. Everything from the last dot is replaced
   * by "~." and the extension, or that suffix is appended when there is no dot. For example,
   * pic.png with bmp becomes pic~.bmp, and pic becomes pic~.bmp.
   */
  static void saveFormatExt(String paramString)
  {
    if (FileBrowser.pendingPath.lastIndexOf('.') != -1) {
      FileBrowser.pendingPath = FileBrowser.pendingPath.substring(0, FileBrowser.pendingPath.lastIndexOf('.')) + "~." + paramString;
    } else {
      FileBrowser.pendingPath = FileBrowser.pendingPath + "~." + paramString;
    }
  }
  
  /**
   * In dual-buffer mode the argument is a palette index, made unsigned so that byte -1 reads entry
   * 255, and the result is that entry's blue byte. Otherwise the argument is a packed RGB value
   * and its low byte is returned.
   */
  static int getBlue(int paramInt)
  {
    return PaintCanvas3.dualBuffer ? toUnsigned(palette[toUnsigned(paramInt) * 3 + 2]) : paramInt & 0xFF;
  }
  
  /**
   * Returns the tool, selection, paste, drag and undo state in PaintCanvas3 to start values after
   * a new image is loaded. It also clamps the visible area and viewport to the new size, redraws
   * the buffer image when a buffer file exists, and takes a canvas backup.
   */
  static void resetEditorState()
  {
    paletteMode = 0;
    transparentIndex = -1;
    PaintCanvas3.toolPhase = 0;
    PaintCanvas3.selectionActive = false;
    PaintCanvas3.pointCount = 0;
    PaintCanvas3.pendingCommand = "";
    PaintCanvas3.pasteMode = 0;
    PaintCanvas3.offsetX = 0;
    PaintCanvas3.offsetY = 0;
    PaintCanvas3.dragX = 0;
    PaintCanvas3.dragY = 0;
    PaintCanvas3.anchorX = 0;
    PaintCanvas3.anchorY = 0;
    PaintCanvas3.dragging = false;
    PaintCanvas3.moving = false;
    PaintCanvas3.pasting = false;
    PaintCanvas3.markX = 0;
    PaintCanvas3.markY = 0;
    PaintCanvas3.selectionX1 = 0;
    PaintCanvas3.selectionX2 = 0;
    PaintCanvas3.selectionY1 = 0;
    PaintCanvas3.selectionY2 = 0;
    PaintCanvas3.undoCount = 0;
    PaintCanvas3.cursorOffsetX = 0;
    PaintCanvas3.cursorOffsetY = 0;
    PaintCanvas3.zoomed = false;
    PaintCanvas3.pasting = false;
    // Visible columns are the smaller of imageWidth and PaintCanvas3.mapCols. With mapCols 40, a
    // 32-wide image shows 32 columns and a 100-wide one shows 40; rows follow the same rule with
    // forMarker.
    if (imageWidth < PaintCanvas3.mapCols + 1) {
      PaintCanvas3.visibleCols = imageWidth;
    } else {
      PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
    }
    if (imageHeight < PaintCanvas3.forMarker + 1) {
      PaintCanvas3.visibleRows = imageHeight;
    } else {
      PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
    }
    PaintCanvas3.imageWidth = imageWidth;
    PaintCanvas3.imageHeight = imageHeight;
    resetViewport();
    if (PaintCanvas3.hasFile) {
      renderAltImage();
    }
    PaintUtils.backupCanvas();
  }
  
  /**
   * Copies editor state from PaintCanvas3 into this class's statics before a command runs. The
   * arrays are shared, not copied, so loaders writing into pixels, secondaryPixels or palette
   * change PaintCanvas3's data. Without dual-buffer mode those three keep whatever they held
   * before.
   */
  static void pullState()
  {
    viewX = PaintCanvas3.originX;
    viewY = PaintCanvas3.originY;
    viewWidth = PaintCanvas3.gridStep;
    viewHeight = PaintCanvas3.mapHeight;
    paletteMode = (byte)PaintCanvas3.paletteMode;
    if (PaintCanvas3.dualBuffer)
    {
      palette = PaintCanvas3.paletteBytes;
      pixels = PaintCanvas3.cellData;
      secondaryPixels = PaintCanvas3.backupGrid;
    }
    pixelBackup = PaintCanvas3.pixelMaskCells;
    maxWidth = PaintCanvas3.maxWidth;
    maxHeight = PaintCanvas3.maxHeight;
    imageWidth = PaintCanvas3.imageWidth;
    imageHeight = PaintCanvas3.imageHeight;
    selectionX1 = PaintCanvas3.selectionX1;
    selectionY1 = PaintCanvas3.selectionY1;
    selectionX2 = PaintCanvas3.selectionX2;
    selectionY2 = PaintCanvas3.selectionY2;
    altImageHeight = PaintCanvas3.altHeight2;
    altImageWidth = PaintCanvas3.altCols;
    alertImage = PaintCanvas3.dialogIcon;
    saveMode = PaintCanvas3.monoMode;
    filePath = PaintCanvas3.fileName;
    savedFilePath = PaintCanvas3.pathText;
  }
  
  /**
   * Adds 256 to any negative value, turning a signed byte into 0..255: byte -1 becomes 255 and
   * -128 becomes 128.
   */
  static int toUnsigned(int paramInt)
  {
    return paramInt < 0 ? paramInt + 256 : paramInt;
  }
  
  /**
   * Clamps the visible area to the image size and resets the viewport, the same steps
   * resetEditorState takes without touching tools or undo.
   */
  static void fitView()
  {
    if (imageWidth < PaintCanvas3.mapCols + 1) {
      PaintCanvas3.visibleCols = imageWidth;
    } else {
      PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
    }
    if (imageHeight < PaintCanvas3.forMarker + 1) {
      PaintCanvas3.visibleRows = imageHeight;
    } else {
      PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
    }
    resetViewport();
  }
  
  /**
   * Red counterpart of getBlue: palette byte n*3 in dual-buffer mode, otherwise bits 16 to 23 of
   * the packed value.
   */
  static int getRed(int paramInt)
  {
    return PaintCanvas3.dualBuffer ? toUnsigned(palette[toUnsigned(paramInt) * 3]) : paramInt >> 16 & 0xFF;
  }
  
  // GIF interlace passes start at rows 0, 4, 2, 1 with steps 8, 8, 4, 2
  static void deinterlaceRows()
  {
    // Every column is first copied into a new pixelBackup. Rows are rewritten in place, so without
    // the copy a source row could be overwritten before it is read.
    int[] arrayOfInt = { pixels.length, pixels[0].length };
    pixelBackup = (byte[][])Array.newInstance(byte.class, arrayOfInt);
    for (int i = 0; i < pixels.length; i++) {
      System.arraycopy(pixels[i], 0, pixelBackup[i], 0, pixels[i].length);
    }
    // Source rows arrive in pass order and each is placed at row, which then advances by step. For
    // a height of 10 the destinations are 0 and 8, then 4, then 2 and 6, then 1, 3, 5, 7 and 9.
    int row = 0;
    int step = 8;
    int pass = 1;
    for (int source = 0; source < imageHeight; source++)
    {
      // When row runs past the bottom, the next pass starts; pass 2 keeps the step of 8 from pass
      // 1.
      if (row >= imageHeight) {
        switch (++pass)
        {
        case 2: 
          row = 4;
          break;
        case 3: 
          row = 2;
          step = 4;
          break;
        case 4: 
          row = 1;
          step = 2;
          break;
        default: 
          break;
        }
      }
      for (int x = 0; x < imageWidth; x++) {
        pixels[x][row] = pixelBackup[x][source];
      }
      row += step;
    }
  }
  
  private void installCommandListener()
    throws Exception
  {
    setCommandListener(this);
  }
  
  /**
   * Integer power by repeated multiplication: exponent 0 gives 1 and powerOf(2, 7) gives 128. The
   * bit loops use it to build the mask for bit 7 - x % 8.
   */
  static int powerOf(int paramInt1, int paramInt2)
  {
    int result;
    if (paramInt2 == 0)
    {
      result = 1;
    }
    else
    {
      result = paramInt1;
      for (int i = 0; i < paramInt2 - 1; i++) {
        result *= paramInt1;
      }
    }
    return result;
  }
  
  static int getGreen(int paramInt)
  {
    return PaintCanvas3.dualBuffer ? toUnsigned(palette[toUnsigned(paramInt) * 3 + 1]) : paramInt >> 8 & 0xFF;
  }
  
  /**
   * Moves the view back to the image origin and sets its extent, gridStep and mapHeight, to the
   * full image size.
   */
  static void resetViewport()
  {
    PaintCanvas3.originX = 0;
    PaintCanvas3.originY = 0;
    PaintCanvas3.gridStep = imageWidth;
    PaintCanvas3.mapHeight = imageHeight;
  }
  
  /**
   * Packs a palette entry into 0xRRGGBB as blue + green * 256 + red * 65536, so entry (255, 0, 0)
   * gives 0xFF0000; without dual-buffer mode the value passes through unchanged. The 1-bit writers
   * treat a result of 0 as black.
   */
  static int paletteToRgb(int paramInt)
  {
    return PaintCanvas3.dualBuffer ? toUnsigned(palette[toUnsigned(paramInt) * 3 + 2]) + toUnsigned(palette[toUnsigned(paramInt) * 3 + 1]) * 256 + toUnsigned(palette[toUnsigned(paramInt) * 3]) * 65536 : paramInt;
  }
  
  /**
   * Mask with the low n bits set: lowBitsMask(9) is 511, the largest 9-bit code.
   */
  public final int lowBitsMask(int paramInt)
  {
    return (1 << paramInt) - 1;
  }
  
  /**
   * Reads one GIF sub-block: the length byte goes to blockSize and up to that many data bytes into
   * blockBuffer. It returns the number of bytes read, which is fewer when readInto reports -1 or
   * throws, and 0 for the zero-length terminator.
   */
  protected int readDataBlock(FileAccess paramFileAccess, int paramInt)
  {
    blockSize = toUnsigned(readByte(paramFileAccess, paramInt));
    int i = 0;
    if (blockSize > 0) {
      try
      {
        int j;
        for (; i < blockSize; i += j)
        {
          // readInto may deliver fewer bytes than asked, so the loop keeps asking for the
          // remainder at offset i.
          j = FileAccess.readInto(paramInt, blockBuffer, i, blockSize - i);
          if (j == -1) {
            return i;
          }
        }
        return i;
      }
      catch (Exception localException) {}
    }
    return i;
  }
  
  /**
   * Appends one byte to the current sub-block and writes the block out when it reaches 254 bytes,
   * so no block is longer than that.
   */
  public void bufferByte(byte paramByte, FileAccess paramFileAccess, int paramInt)
    throws Exception
  {
    pendingBytes[(bufferCount++)] = paramByte;
    if (bufferCount >= 254) {
      flushBuffer(paramFileAccess, paramInt);
    }
  }
  
  /**
   * Maps a linear slot into the column-split table; slot 5002 is stored at [2][50].
   */
  public void setValueAt(int paramInt1, int paramInt2)
  {
    valueTable[(paramInt1 % tableWidth)][(paramInt1 / tableWidth)] = paramInt2;
  }
  
  public void setPixelAt(int paramInt1, int paramInt2, int paramInt3)
  {
    PaintCanvas3.setCellPixel(paramInt1, paramInt2, paramInt3);
  }
  
  /**
   * Appends one code of currentCodeBits bits to the bit buffer, least significant bit first, and
   * moves each complete byte into the sub-block. For example, with 3 pending bits and a 9-bit
   * code, the code is shifted up by 3, the count becomes 12, one byte is emitted and 4 bits stay
   * pending. The width change comes after packing, so the code that fills the table is still
   * written at the old width.
   */
  public void writeCode(int paramInt1, FileAccess paramFileAccess, int paramInt2)
    throws Exception
  {
    bitBuffer &= bitMasks[bitCount];
    if (bitCount > 0) {
      bitBuffer |= paramInt1 << bitCount;
    } else {
      bitBuffer = paramInt1;
    }
    bitCount += currentCodeBits;
    while (bitCount >= 8)
    {
      bufferByte((byte)(bitBuffer & 0xFF), paramFileAccess, paramInt2);
      bitBuffer >>= 8;
      bitCount -= 8;
    }
    // A pending clear takes priority: the width returns to minCodeSize and codeLimit to its mask.
    // Otherwise the width grows by one, and reaching maxCodeBits sets codeLimit to maxTableSize,
    // which nextCode never passes, so the width stays at 12.
    if ((nextCode > codeLimit) || (clearPending)) {
      if (clearPending)
      {
        codeLimit = lowBitsMask(currentCodeBits = minCodeSize);
        clearPending = false;
      }
      else
      {
        currentCodeBits += 1;
        if (currentCodeBits == maxCodeBits) {
          codeLimit = maxTableSize;
        } else {
          codeLimit = lowBitsMask(currentCodeBits);
        }
      }
    }
    // After the end code, the remaining bits are written as a final byte; bitCount may go below 0,
    // which ends the loop. The partly filled sub-block is then flushed before compressImage adds
    // the terminator.
    if (paramInt1 == endOfDataCode)
    {
      while (bitCount > 0)
      {
        bufferByte((byte)(bitBuffer & 0xFF), paramFileAccess, paramInt2);
        bitBuffer >>= 8;
        bitCount -= 8;
      }
      flushBuffer(paramFileAccess, paramInt2);
    }
  }
  
  /**
   * Decodes GIF LZW image data from handle paramInt1 into pixels, row-major over paramInt2 *
   * paramInt3 pixels. Codes are pulled from sub-blocks least significant bit first. Each decoded
   * string is pushed onto pixelStack in reverse and popped one pixel per loop pass. Pixels the
   * data does not reach are set to 0, and interlaced images are reordered at the end.
   */
  protected void decodeImageData(FileAccess paramFileAccess, int paramInt1, int paramInt2, int paramInt3)
  {
    int pixelCount = paramInt2 * paramInt3;
    short[] prefix = new short[4096];
    byte[] suffix = new byte[4096];
    byte[] pixelStack = new byte[4097];
    // The first byte is the minimum code size. For 8, the clear code is 256, end of information
    // 257 and the first free code 258, and codes start at 9 bits with mask 511.
    int dataCodeSize = readByte(paramFileAccess, paramInt1);
    int clear = 1 << dataCodeSize;
    int endOfInformation = clear + 1;
    int available = clear + 2;
    int codeSize = dataCodeSize + 1;
    int codeMask = (1 << codeSize) - 1;
    // Root codes stand for themselves: suffix holds the pixel value and the prefix is not used.
    for (int code = 0; code < clear; code++)
    {
      prefix[code] = 0;
      suffix[code] = ((byte)code);
    }
    int pixelIndex = 0;
    int top = 0;
    int first = 0;
    int datum = 0;
    int processed = 0;
    int count = 0;
    int bits = 0;
    int oldCode = -1;
    int bufferIndex = 0;
    while (processed < pixelCount)
    {
      // Progress is reported once per image row, each time processed reaches a multiple of
      // imageWidth.
      if (processed % imageWidth == 0)
      {
        progressValue = processed;
        updateProgress();
      }
      int code;
      // With an empty stack a new code is needed; otherwise the else branch only pops the next
      // stored pixel.
      if (top == 0)
      {
        if (bits < codeSize)
        {
          // Bytes are added to datum one at a time from the current sub-block, and a new block is
          // read when count runs out. A read returning 0 bytes or fewer ends decoding early.
          if (count == 0)
          {
            count = readDataBlock(paramFileAccess, paramInt1);
            if (count <= 0) {
              break;
            }
            bufferIndex = 0;
          }
          // Each new byte lands above the bits already held: with 3 bits pending, the byte is
          // shifted left by 3.
          datum += (blockBuffer[bufferIndex] & 0xFF) << bits;
          bits += 8;
          bufferIndex++;
          count--;
          continue;
        }
        // The low codeSize bits form the code and are then shifted out of datum.
        code = datum & codeMask;
        datum >>= codeSize;
        bits -= codeSize;
        // A code beyond the next free slot cannot be decoded, and the end-of-information code ends
        // the image; both stop the loop.
        if ((code > available) || (code == endOfInformation)) {
          break;
        }
        // A clear code restarts the table: the width goes back to dataCodeSize + 1, free codes
        // start again at clear + 2, and there is no previous code.
        if (code == clear)
        {
          codeSize = dataCodeSize + 1;
          codeMask = (1 << codeSize) - 1;
          available = clear + 2;
          oldCode = -1;
          continue;
        }
        // The first code after a clear must be a root, so its pixel is pushed directly and becomes
        // both oldCode and first.
        if (oldCode == -1)
        {
          pixelStack[top] = suffix[code];
          top++;
          oldCode = code;
          first = code;
          continue;
        }
        int stackTop;
        int inCode;
        // A code equal to the next free slot is not yet in the table. It stands for the previous
        // string plus that string's first pixel, so first is pushed and the walk starts from
        // oldCode.
        if (code == available)
        {
          stackTop = top + 1;
          pixelStack[top] = ((byte)first);
          inCode = oldCode;
        }
        else
        {
          stackTop = top;
          inCode = code;
        }
        // Walks the prefix chain back to a root, pushing suffixes. The stack then holds the string
        // in reverse, so pops come out in image order.
        while (inCode > clear)
        {
          pixelStack[stackTop] = suffix[inCode];
          inCode = prefix[inCode];
          stackTop++;
        }
        first = suffix[inCode] & 0xFF;
        // A full table of 4096 codes stops decoding here.
        if (available >= 4096) {
          break;
        }
        // The root's pixel goes on the stack, and the new table entry is the previous string
        // extended by that pixel.
        top = stackTop + 1;
        pixelStack[stackTop] = ((byte)first);
        prefix[available] = ((short)oldCode);
        suffix[available] = ((byte)first);
        available++;
        // When the next free code reaches the current mask + 1, the code width grows. With
        // available 512 and mask 511, the mask becomes 1023 and codes become 10 bits.
        if (((available & codeMask) == 0) && (available < 4096))
        {
          codeSize++;
          codeMask += available;
        }
      }
      else
      {
        // While the stack still holds pixels, oldCode keeps its value because it is reassigned to
        // itself at the end of the pass.
        code = oldCode;
      }
      top--;
      // Pixel index i goes to column i % imageWidth, row i / imageWidth.
      pixels[(pixelIndex % imageWidth)][(pixelIndex / imageWidth)] = pixelStack[top];
      pixelIndex++;
      processed++;
      oldCode = code;
    }
    // Pixels left over when the data ends early are set to index 0.
    for (; pixelIndex < pixelCount; pixelIndex++) {
      pixels[(pixelIndex % imageWidth)][(pixelIndex / imageWidth)] = 0;
    }
    if (interlaced) {
      deinterlaceRows();
    }
  }
  
  /**
   * Writes the main layer as a GIF89a file at filePath. It writes the header and logical screen
   * descriptor, then a global table of 2^colorBits palette entries. A graphic control extension
   * follows when paramBoolean asks for transparent index paramInt. Then come one full-size image
   * descriptor, the LZW data from compressImage and the trailer byte 59.
   */
  public void saveGif(boolean paramBoolean, int paramInt)
  {
    FileAccess localFileAccess = new FileAccess();
    try
    {
      // Any existing file is deleted before createFile makes the new one, the same step every
      // saver here takes.
      if (FileAccess.queryFileSize(filePath) >= 0) {
        FileAccess.deleteFile(filePath);
      }
      int handle = FileAccess.createFile(filePath);
      FileAccess.writeBytes(handle, "GIF89a".getBytes(), 0, 6);
      byte[] arrayOfByte1 = new byte[8];
      // Sizes are stored little-endian, low byte then high byte; width 300 is written as 44 and 1.
      arrayOfByte1[0] = ((byte)(imageWidth % 256));
      arrayOfByte1[1] = ((byte)(imageWidth / 256));
      arrayOfByte1[2] = ((byte)(imageHeight % 256));
      arrayOfByte1[3] = ((byte)(imageHeight / 256));
      // Packed field: 0xF0 sets the global table flag and colour resolution 7, and the low bits
      // hold colorBits - 1. So 8 bits give 0xF7 and a 256-entry table.
      arrayOfByte1[4] = ((byte)(colorBits - 1 | 0xF0));
      if (paramBoolean) {
        arrayOfByte1[5] = ((byte)paramInt);
      } else {
        arrayOfByte1[5] = 0;
      }
      arrayOfByte1[6] = 0;
      // Only seven of the eight bytes are written: the sizes, the packed field, the background
      // index and aspect ratio 0.
      FileAccess.writeBytes(handle, arrayOfByte1, 0, 7);
      int colorCount = powerOf(2, colorBits);
      // palette is already in red, green, blue order, which is the order GIF colour tables use, so
      // it is written as is.
      FileAccess.writeBytes(handle, palette, 0, colorCount * 3);
      if (paramBoolean)
      {
        // graphic control extension with the transparent color index
        arrayOfByte1[0] = 33;
        // The extension label follows the introducer 33. Next come a block size of 4, a packed
        // byte whose value 1 sets the transparency flag, a zero delay, the index and a zero
        // terminator.
        arrayOfByte1[1] = -7;
        arrayOfByte1[2] = 4;
        arrayOfByte1[3] = 1;
        arrayOfByte1[4] = 0;
        arrayOfByte1[5] = 0;
        arrayOfByte1[6] = ((byte)paramInt);
        arrayOfByte1[7] = 0;
        FileAccess.writeBytes(handle, arrayOfByte1, 0, 8);
      }
      // Image separator 44, position 0,0, the full image size, and a packed byte of 0, meaning no
      // local table and no interlace.
      byte[] arrayOfByte2 = { 44, 0, 0, 0, 0, (byte)(imageWidth % 256), (byte)(imageWidth / 256), (byte)(imageHeight % 256), (byte)(imageHeight / 256), 0 };
      FileAccess.writeBytes(handle, arrayOfByte2, 0, 10);
      frameWidth = imageWidth;
      frameHeight = imageHeight;
      gifCodeSize = colorBits;
      // GIF needs a minimum code size of at least 2, so a 1-bit palette is encoded as 2-bit.
      if (gifCodeSize == 1) {
        gifCodeSize = 2;
      }
      encodePixels = pixels;
      compressImage(localFileAccess, handle);
      // The descriptor array is reused to write the single trailer byte.
      arrayOfByte2[0] = 59;
      FileAccess.writeBytes(handle, arrayOfByte2, 0, 1);
      FileAccess.closeFile(handle);
      busy = false;
      PaintCanvas3.pathText = filePath;
    }
    catch (Exception localException)
    {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(421), Strings.get(398), Strings.get(399));
    }
    busy = false;
  }
  
  /**
   * Loads an encoded image, here the camera snapshot, into the main layer. With
   * PaintCanvas3.rotateImport the picture is turned a quarter turn clockwise; otherwise it is
   * centre-cropped to maxWidth by maxHeight. The result is then either quantized into its own
   * palette or mapped through PaintUtils.toPaletteIndex.
   */
  public void importImage(byte[] paramArrayOfByte)
  {
    Image localImage1 = null;
    try
    {
      localImage1 = Image.createImage(paramArrayOfByte, 0, paramArrayOfByte.length);
    }
    catch (Exception localException) {}
    Image localImage2;
    if (PaintCanvas3.rotateImport)
    {
      // For the rotated copy, source column x becomes destination row x and source row y becomes
      // destination column height - y - 1, so the top source row ends up as the rightmost column.
      // Because the axes swap, the source width is capped at maxHeight and the height at maxWidth.
      int width = localImage1.getWidth();
      int height = localImage1.getHeight();
      Image localImage3 = Image.createImage(width, height);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the decoded image is copied unchanged into a
      // mutable image of the same size.
      localImage3.getGraphics().drawImage(localImage1, 0, 0, 20);
      int columns;
      if (width > maxHeight) {
        columns = maxHeight;
      } else {
        columns = width;
      }
      if (height > maxWidth) {
        height = maxWidth;
      }
      localImage2 = Image.createImage(height, columns);
      Graphics localGraphics = localImage2.getGraphics();
      int[] arrayOfInt = new int[width];
      for (int y = 0; y < height; y++)
      {
        localImage3.getRGB(arrayOfInt, 0, width, 0, y, width, 1);
        for (int x = 0; x < columns; x++)
        {
          localGraphics.setColor(arrayOfInt[x] & 0xFFFFFF);
          localGraphics.fillRect(height - y - 1, x, 1, 1);
        }
      }
    }
    else
    {
      int width = localImage1.getWidth();
      int height = localImage1.getHeight();
      if (width > maxWidth) {
        width = maxWidth;
      }
      if (height > maxHeight) {
        height = maxHeight;
      }
      localImage2 = Image.createImage(width, height);
      // Anchor 3 is HCENTER | VCENTER. Drawing at the centre of a smaller image keeps the middle
      // of the source and crops its edges equally.
      localImage2.getGraphics().drawImage(localImage1, width / 2, height / 2, 3);
    }
    int width = localImage2.getWidth();
    int height = localImage2.getHeight();
    if ((localImage2 != null) & (width <= maxWidth) & (height <= maxHeight))
    {
      imageWidth = width;
      imageHeight = height;
      busy = true;
      int[] arrayOfInt = new int[width * height];
      localImage2.getRGB(arrayOfInt, 0, imageWidth, 0, 0, imageWidth, imageHeight);
      PaintCanvas4.clearCanvas();
      boolean adaptive = PaintCanvas3.adaptiveColor;
      // Quantizing runs only in dual-buffer mode with adaptive colour off; otherwise each pixel is
      // mapped through PaintUtils.toPaletteIndex.
      if (!(!PaintCanvas3.dualBuffer | adaptive))
      {
        progressTitle = Strings.get(401);
        progressLabel = Strings.get(402);
        progressValue = 0;
        progressMax = (imageHeight - 1);
        updateProgress();
        PaintCanvas4.clearCanvas();
        int colorCount = 0;
        boolean coarse = false;
        boolean retry = false;
        // coarsen the color step until all colors fit into a 256-entry palette
        for (int level = 1; level < 300; level += 2)
        {
          // Each pass rebuilds the palette from empty at one step size. Steps run 1, 3, 5 and so
          // on until a pass fits 256 colours; then one pass tries the step one smaller, and if
          // that overflows, the next pass returns to the step that fitted. For example, step 7
          // fits, step 6 overflows, and step 7 is used again. A fit at step 1 ends the search at
          // once.
          colorCount = 0;
          int index = 0;
          boolean overflow = false;
          int step;
          if (retry) {
            step = level - 4;
          } else if (!coarse) {
            step = level;
          } else {
            step = level - 3;
          }
          for (int y = 0; y < imageHeight; y++)
          {
            for (int x = 0; x < imageWidth; x++)
            {
              // Channels are rounded down to a multiple of step: 200 with step 7 gives 28 * 7 =
              // 196.
              int redLevel = toUnsigned((byte)((arrayOfInt[(imageWidth * y + x)] & 0xFF0000) / 65536)) / step;
              int greenLevel = toUnsigned((byte)((arrayOfInt[(imageWidth * y + x)] & 0xFF00) / 256)) / step;
              int blue = toUnsigned((byte)(arrayOfInt[(imageWidth * y + x)] & 0xFF)) / step * step;
              int green = greenLevel * step;
              int red = redLevel * step;
              boolean found = false;
              // Linear search of the colours found so far. A new colour takes the next entry until
              // 256 are used, after which the pass is abandoned.
              for (int n = 0; n < colorCount; n++) {
                if ((((byte)blue == palette[(n * 3 + 2)]) & ((byte)green == palette[(n * 3 + 1)]) & ((byte)red == palette[(n * 3)])))
                {
                  found = true;
                  index = n;
                  break;
                }
              }
              if (!found) {
                if (colorCount < 256)
                {
                  palette[(colorCount * 3 + 2)] = ((byte)blue);
                  palette[(colorCount * 3 + 1)] = ((byte)green);
                  palette[(colorCount * 3)] = ((byte)red);
                  index = colorCount;
                  colorCount++;
                }
                else
                {
                  overflow = true;
                }
              }
              if (overflow) {
                break;
              }
              pixels[x][y] = ((byte)index);
            }
            if (overflow) {
              break;
            }
            // The label shows step - 1 against 255.
            progressLabel = (Strings.get(403) + Integer.toString(step - 1) + "/255");
            progressValue = y;
            updateProgress();
          }
          // A pass that fits ends the search if it was exact or was already the smaller trial. An
          // overflow after a fit sets retry.
          if (!overflow)
          {
            if ((step == 1) | coarse) {
              break;
            }
            coarse = true;
          }
          else if (coarse)
          {
            retry = true;
          }
        }
        // Entries past the last colour used are zeroed, so they read as black.
        for (; colorCount < 256; colorCount++)
        {
          palette[(colorCount * 3 + 2)] = 0;
          palette[(colorCount * 3 + 1)] = 0;
          palette[(colorCount * 3)] = 0;
        }
      }
      else
      {
        progressTitle = Strings.get(401);
        progressLabel = Strings.get(369);
        progressValue = 0;
        progressMax = (imageHeight - 1);
        PaintCanvas4.clearCanvas();
        updateProgress();
        if (PaintCanvas3.dualBuffer) {
          PaintCanvas3.initPalette();
        }
        for (int y = 0; y < imageHeight; y++)
        {
          for (int x = 0; x < imageWidth; x++) {
            PaintCanvas3.setGotoCell(x, y, PaintUtils.toPaletteIndex((byte)((arrayOfInt[(imageWidth * y + x)] & 0xFF0000) / 65536), (byte)((arrayOfInt[(imageWidth * y + x)] & 0xFF00) / 256), (byte)(arrayOfInt[(imageWidth * y + x)] & 0xFF)));
          }
          progressValue = y;
          updateProgress();
        }
      }
      if (imageWidth < PaintCanvas3.mapCols + 1) {
        PaintCanvas3.visibleCols = imageWidth;
      } else {
        PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
      }
      if (imageHeight < PaintCanvas3.forMarker + 1) {
        PaintCanvas3.visibleRows = imageHeight;
      } else {
        PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
      }
      // On success the path is recorded, a flush is requested, and editor state is reset for the
      // new size.
      PaintCanvas3.pathText = filePath;
      PaintCanvas3.needsFlush = true;
      resetEditorState();
      PaintUtils.backupCanvas();
    }
    else
    {
      // Shown when the image exceeds the limits; the message includes the maximum size.
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(370), Strings.get(371), Strings.get(372), Strings.get(373), Strings.get(374) + Integer.toString(maxWidth) + "\u0445" + Integer.toString(maxHeight), Strings.get(375));
    }
  }
  
  /**
   * Reads the image at FileBrowser.pendingPath, decodes it with the platform and writes it as a
   * 24-bit BMP of PaintCanvas3.exportWidth by exportHeight, scaled by nearest pixel. The file goes
   * under the same name with its extension replaced by ~.bmp, and a success dialog shows the file
   * name.
   */
  public void exportScreenBmp()
  {
    new FileAccess();
    Image localImage = Image.createImage(1, 1);
    int sourceWidth = 0;
    int width = PaintCanvas3.exportWidth;
    int height = PaintCanvas3.exportHeight;
    int sourceHeight = 0;
    try
    {
      int handle = FileAccess.createFile(FileBrowser.pendingPath);
      // The whole file is read in one piece of FileAccess.available bytes before decoding.
      int length = FileAccess.available(handle);
      byte[] arrayOfByte = new byte[length];
      FileAccess.readInto(handle, arrayOfByte, 0, length);
      FileAccess.closeFile(handle);
      localImage = Image.createImage(arrayOfByte, 0, length);
      sourceWidth = localImage.getWidth();
      sourceHeight = localImage.getHeight();
    }
    catch (Exception localException) {}
    for (int i = 0; i < headerBuffer.length; i++) {
      headerBuffer[i] = 0;
    }
    // BMP rows are padded to a multiple of 4 bytes: width 5 gives 15 bytes, rounded to (15 / 4 +
    // 1) * 4 = 16.
    int rowSize = width * 3;
    if (rowSize % 4 != 0) {
      rowSize = (width * 3 / 4 + 1) * 4;
    }
    dataSize = (rowSize * height);
    // The 54 bytes are the 14-byte file header and the 40-byte info header; no palette follows at
    // 24 bits.
    bmpFileSize = (dataSize + 54);
    // Header fields are little-endian. 'BM' comes first, then the file size at 2, the pixel data
    // offset 54 at 10, the info header size 40 at 14, the width at 18 and the height at 22. One
    // plane is set at 26, 24 bits per pixel at 28 and the pixel data size at 34.
    headerBuffer[0] = 66;
    headerBuffer[1] = 77;
    headerBuffer[2] = ((byte)(bmpFileSize & 0xFF));
    headerBuffer[3] = ((byte)(bmpFileSize >> 8 & 0xFF));
    headerBuffer[4] = ((byte)(bmpFileSize >> 16 & 0xFF));
    headerBuffer[5] = ((byte)(bmpFileSize >> 24 & 0xFF));
    headerBuffer[10] = 54;
    headerBuffer[14] = 40;
    headerBuffer[18] = ((byte)(width & 0xFF));
    headerBuffer[19] = ((byte)(width >> 8 & 0xFF));
    headerBuffer[20] = ((byte)(width >> 16 & 0xFF));
    headerBuffer[21] = ((byte)(width >> 24 & 0xFF));
    headerBuffer[22] = ((byte)(height & 0xFF));
    headerBuffer[23] = ((byte)(height >> 8 & 0xFF));
    headerBuffer[24] = ((byte)(height >> 16 & 0xFF));
    headerBuffer[25] = ((byte)(height >> 24 & 0xFF));
    headerBuffer[26] = 1;
    headerBuffer[28] = 24;
    headerBuffer[34] = ((byte)(dataSize & 0xFF));
    headerBuffer[35] = ((byte)(dataSize >> 8 & 0xFF));
    headerBuffer[36] = ((byte)(dataSize >> 16 & 0xFF));
    headerBuffer[37] = ((byte)(dataSize >> 24 & 0xFF));
    // The output name is derived only now, after the source has been read from the same path.
    saveFormatExt("bmp");
    scratchByte[0] = 0;
    for (int i = 0; i < 4; i++) {
      padBytes[i] = 0;
    }
    // A zero export size shows the error dialog instead of writing a file.
    if (!((height > 0) & (width > 0)))
    {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(397), Strings.get(398), Strings.get(399));
    }
    else
    {
      try
      {
        if (FileAccess.queryFileSize(FileBrowser.pendingPath) >= 0) {
          FileAccess.deleteFile(FileBrowser.pendingPath);
        }
        int handle = FileAccess.createFile(FileBrowser.pendingPath);
        FileAccess.writeBytes(handle, headerBuffer, 0, 54);
        byte[] arrayOfByte = new byte[rowSize];
        int[] arrayOfInt = new int[1];
        busy = true;
        progressTitle = Strings.get(401);
        progressLabel = Strings.get(420);
        progressValue = 0;
        progressMax = (height - 1);
        updateProgress();
        int lastX = -1;
        int lastY = -1;
        for (int y = 0; y < height; y++)
        {
          for (int n = 0; n < rowSize; n++) {
            arrayOfByte[n] = 0;
          }
          for (int x = 0; x < width; x++)
          {
            // scale to the source image, reading a pixel only when the source position changes
            if ((lastX != x * sourceWidth / width) | (lastY != sourceHeight - y * sourceHeight / height - 1))
            {
              // BMP rows run bottom-up, so output row y samples source row sourceHeight - y *
              // sourceHeight / height - 1. With 100 output rows and a 200-row source, row 0 reads
              // 199 and row 99 reads 1.
              localImage.getRGB(arrayOfInt, 0, 1, x * sourceWidth / width, sourceHeight - y * sourceHeight / height - 1, 1, 1);
              lastX = x * sourceWidth / width;
              lastY = sourceHeight - y * sourceHeight / height - 1;
            }
            // Bytes go out as blue, green, red. The byte cast keeps the correct low byte even when
            // the ARGB value is negative because of its alpha.
            arrayOfByte[(x * 3)] = ((byte)(arrayOfInt[0] % 256));
            arrayOfByte[(x * 3 + 1)] = ((byte)((arrayOfInt[0] >> 8) % 256));
            arrayOfByte[(x * 3 + 2)] = ((byte)((arrayOfInt[0] >> 16) % 256));
          }
          FileAccess.writeBytes(handle, arrayOfByte, 0, rowSize);
          progressValue = y;
          updateProgress();
        }
        busy = false;
        FileAccess.closeFile(handle);
        savedFilePath = filePath;
        String path = FileBrowser.pendingPath;
        // Character 47 is '/'; the dialog shows only the part after the last slash.
        String name = path.lastIndexOf(47) > -1 ? path.substring(path.lastIndexOf(47) + 1, path.length()) : path;
        InfoCanvas.setContent(PaintCanvas3.dialogIcon, InfoCanvas.MODE_THREE, Strings.get(401), Strings.get(401), Strings.get(515), Strings.get(516), name, "");
      }
      catch (Exception localException)
      {
        InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(421), Strings.get(398), Strings.get(399));
      }
    }
    busy = false;
  }
  
  public int getKeyAt(int paramInt)
  {
    return keyTable[(paramInt % tableWidth)][(paramInt / tableWidth)];
  }
  
  /**
   * Runs the command once per showing, guarded by firstRun. It pulls editor state, tests
   * pendingCommand against each number in turn and pushes sizes and paths back to PaintCanvas3. It
   * then clears busy, requests a redraw and returns to the work screen. Any exception that escapes
   * a command shows a general error dialog.
   */
  public void processCommand()
  {
    if (firstRun)
    {
      // A reference comparison with the literal. In a batch, batchProgress shows the item number
      // over the frame count, such as 3/10.
      batchMode = (PaintCanvas3.pendingCommand == "BatchCreate");
      if (batchMode) {
        batchProgress = (Integer.toString(BatchConvertCanvas.batchIndex) + "/" + Integer.toString(BatchConvertCanvas.frameCount));
      } else {
        batchProgress = "";
      }
      // Cleared before any work, so a later paint or StartTask does not start the command again.
      firstRun = false;
      pullState();
      try
      {
        if (pendingCommand == 1)
        {
          loadIntoAlt = false;
          // With PaintCanvas3.dirtyFlag set, the file is loaded into the main layer and its
          // companion, named with CB before the extension, into the buffer layer. The backward
          // scan stops at the last dot, or at a slash or backslash meaning there is no extension.
          // So a/pic.bmp splits into a/pic and .bmp, giving a/picCB.bmp, while a.d/pic has no
          // extension and gives a.d/picCB.
          if (PaintCanvas3.dirtyFlag)
          {
            int length = filePath.length();
            int dot = filePath.length() - 1;
            for (;;)
            {
              if (dot <= -1)
              {
                dot = length;
                break;
              }
              if (filePath.charAt(dot) == '.') {
                break;
              }
              if (filePath.charAt(dot) == '/')
              {
                dot = length;
                break;
              }
              if (filePath.charAt(dot) == '\\')
              {
                dot = length;
                break;
              }
              dot--;
            }
            String str1 = filePath.substring(0, dot);
            String str2 = filePath.substring(dot, filePath.length());
            loadIntoAlt = false;
            filePath = (str1 + str2);
            loadBmpFile();
            loadIntoAlt = true;
            filePath = (str1 + "CB" + str2);
            loadBmpFile();
            filePath = (str1 + str2);
            loadIntoAlt = false;
          }
          else
          {
            loadBmpFile();
          }
          // The flag is cleared once the load pair is done.
          PaintCanvas3.dirtyFlag = false;
        }
        if (pendingCommand == 2) {
          loadCompactImage();
        }
        if (pendingCommand == 3) {
          loadMonoBitmap();
        }
        if (pendingCommand == 4)
        {
          saveFromAlt = false;
          if (PaintCanvas3.dirtyFlag)
          {
            int length = filePath.length();
            int dot = filePath.length() - 1;
            for (;;)
            {
              if (dot <= -1)
              {
                dot = length;
                break;
              }
              if (filePath.charAt(dot) == '.') {
                break;
              }
              if (filePath.charAt(dot) == '/')
              {
                dot = length;
                break;
              }
              if (filePath.charAt(dot) == '\\')
              {
                dot = length;
                break;
              }
              dot--;
            }
            String str3 = filePath.substring(0, dot);
            String str4 = filePath.substring(dot, FileBrowser.pendingPath.length());
            saveFromAlt = false;
            filePath = (str3 + str4);
            // Same main-then-companion pair as for loading, using saveIndexedBmp, with saveFromAlt
            // selecting the layer.
            saveIndexedBmp();
            saveFromAlt = true;
            filePath = (str3 + "CB" + str4);
            saveIndexedBmp();
            filePath = (str3 + str4);
            saveFromAlt = false;
          }
          else
          {
            saveIndexedBmp();
          }
          PaintCanvas3.dirtyFlag = false;
        }
        if (pendingCommand == 5)
        {
          saveFromAlt = false;
          if (PaintCanvas3.dirtyFlag)
          {
            int length = filePath.length();
            int dot = filePath.length() - 1;
            for (;;)
            {
              if (dot <= -1)
              {
                dot = length;
                break;
              }
              if (filePath.charAt(dot) == '.') {
                break;
              }
              if (filePath.charAt(dot) == '/')
              {
                dot = length;
                break;
              }
              if (filePath.charAt(dot) == '\\')
              {
                dot = length;
                break;
              }
              dot--;
            }
            String str5 = filePath.substring(0, dot);
            String str6 = filePath.substring(dot, FileBrowser.pendingPath.length());
            saveFromAlt = false;
            filePath = (str5 + str6);
            // 24-bit variant of the same pair, through saveRgbBmp.
            saveRgbBmp();
            saveFromAlt = true;
            filePath = (str5 + "CB" + str6);
            saveRgbBmp();
            filePath = (str5 + str6);
            saveFromAlt = false;
          }
          else
          {
            saveRgbBmp();
          }
        }
        if (pendingCommand == 6) {
          saveIcon();
        }
        if (pendingCommand == 7) {
          saveCompactImage();
        }
        if (pendingCommand == 8) {
          loadGif();
        }
        if (pendingCommand == 10) {
          saveIcoFile();
        }
        if (pendingCommand == 11)
        {
          // "??? into buffer" (helpOpen) loads the file into the buffer layer.
          loadIntoAlt = PaintCanvas3.helpOpen;
          if (PaintCanvas3.dirtyFlag)
          {
            int length = filePath.length();
            int dot = filePath.length() - 1;
            for (;;)
            {
              if (dot <= -1)
              {
                dot = length;
                break;
              }
              if (filePath.charAt(dot) == '.') {
                break;
              }
              if (filePath.charAt(dot) == '/')
              {
                dot = length;
                break;
              }
              if (filePath.charAt(dot) == '\\')
              {
                dot = length;
                break;
              }
              dot--;
            }
            String str7 = filePath.substring(0, dot);
            String str8 = filePath.substring(dot, filePath.length());
            loadIntoAlt = false;
            PaintCanvas.loadIntoAlt = false;
            filePath = (str7 + str8);
            loadFile();
            loadIntoAlt = true;
            PaintCanvas.loadIntoAlt = true;
            filePath = (str7 + "CB" + str8);
            loadFile();
            filePath = (str7 + str8);
            PaintCanvas.loadIntoAlt = false;
            loadIntoAlt = false;
          }
          else
          {
            loadFile();
          }
        }
        if (pendingCommand == 9) {
          // Transparency is written only when PaintCanvas5.colorPicked is set, with
          // transparentColor as the index.
          if (!PaintCanvas5.colorPicked) {
            saveGif(false, 0);
          } else {
            saveGif(true, transparentColor);
          }
        }
        if (pendingCommand == 12)
        {
          // Camera import: the snapshot bytes are released after the import, the view is reset to
          // the full image and saveMode returns to 0.
          importImage(CameraCanvas.snapshot);
          CameraCanvas.snapshot = null;
          PaintUtils.backupCanvas();
          if (imageWidth < PaintCanvas3.mapCols + 1) {
            PaintCanvas3.visibleCols = imageWidth;
          } else {
            PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
          }
          if (imageHeight < PaintCanvas3.forMarker + 1) {
            PaintCanvas3.visibleRows = imageHeight;
          } else {
            PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
          }
          PaintCanvas3.originX = 0;
          PaintCanvas3.originY = 0;
          PaintCanvas3.gridStep = imageWidth;
          PaintCanvas3.mapHeight = imageHeight;
          saveMode = 0;
        }
        if (pendingCommand == 13) {
          exportScreenBmp();
        }
        // Results go back to PaintCanvas3 even when a command reported its own error, so these
        // fields then hold what pullState read or what the command left.
        PaintCanvas3.imageWidth = imageWidth;
        PaintCanvas3.imageHeight = imageHeight;
        PaintCanvas3.altCols = altImageWidth;
        PaintCanvas3.altHeight2 = altImageHeight;
        PaintCanvas3.monoMode = saveMode;
        PaintCanvas3.fileName = filePath;
        PaintCanvas3.pathText = savedFilePath;
      }
      catch (Exception localException)
      {
        InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(424), Strings.get(425), Strings.get(426), Strings.get(429), "", "");
      }
      busy = false;
      // resetEditorState clears PaintCanvas3.pendingCommand, so a batch run sets BatchCreate again
      // to keep going.
      PaintCanvas3.needsRedraw = true;
      if (batchMode) {
        PaintCanvas3.pendingCommand = "BatchCreate";
      }
      // A garbage collection is requested when PaintCanvas3.tickPending is set.
      if (PaintCanvas3.tickPending) {
        System.gc();
      }
      TallaVex.display.setCurrent(TallaVex.workScreen);
    }
  }
  
  /**
   * Reads the compact 1-bit format written by saveCompactImage. The file holds two zero bytes,
   * then width and height as 7-bit groups, most significant first, then rows of (width - 1) / 8 +
   * 1 bytes with no padding and the leftmost pixel in the high bit. A 0 bit sets the pixel to
   * index 0; a 1 bit leaves what clearCanvas put there.
   */
  public void loadCompactImage()
  {
    new FileAccess();
    byte[] arrayOfByte1 = new byte[62];
    for (int i = 0; i < 62; i++) {
      arrayOfByte1[i] = 0;
    }
    boolean exists = false;
    try
    {
      // Existence is checked first; a failing query counts as a missing file.
      exists = FileAccess.queryFileSize(filePath) >= 0;
    }
    catch (Exception localException) {}
    if (!exists)
    {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(362), Strings.get(363), Strings.get(364), Strings.get(365), Strings.get(366), Strings.get(367));
    }
    else
    {
      try
      {
        int handle = FileAccess.createFile(filePath);
        FileAccess.writeByte(handle, 0);
        FileAccess.readInto(handle, arrayOfByte1, 0, 2);
        // Nonzero lead bytes mean this is not the compact format, so a format error is shown and
        // the file is closed.
        if ((arrayOfByte1[0] != 0) | (arrayOfByte1[1] != 0))
        {
          InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(388), Strings.get(389), Strings.get(390), Strings.get(405), Strings.get(392), Strings.get(393));
          FileAccess.closeFile(handle);
          busy = false;
          return;
        }
        // dimensions are stored as 7-bit groups, the high bit marks a following group
        FileAccess.readInto(handle, arrayOfByte1, 0, 1);
        imageWidth = (arrayOfByte1[0] & 0x7F);
        // Width 300 is stored as 0x82, 0x2C: 2 shifted left by 7 is 256, plus 44 gives 300.
        while ((arrayOfByte1[0] & 0x80) != 0)
        {
          imageWidth <<= 7;
          FileAccess.readInto(handle, arrayOfByte1, 0, 1);
          imageWidth += toUnsigned(arrayOfByte1[0] & 0x7F);
        }
        FileAccess.readInto(handle, arrayOfByte1, 0, 1);
        imageHeight = (arrayOfByte1[0] & 0x7F);
        while ((arrayOfByte1[0] & 0x80) != 0)
        {
          imageHeight <<= 7;
          FileAccess.readInto(handle, arrayOfByte1, 0, 1);
          imageHeight += toUnsigned(arrayOfByte1[0] & 0x7F);
        }
        if ((imageWidth <= maxWidth) & (imageHeight <= maxHeight))
        {
          // Row bytes without padding: width 10 gives 2.
          byte[] arrayOfByte2 = new byte[(imageWidth - 1) / 8 + 1];
          // The palette comes first, so that the clear colour index is looked up in it.
          PaintCanvas3.initPalette();
          PaintCanvas4.clearCanvas();
          busy = true;
          progressTitle = Strings.get(404);
          progressLabel = Strings.get(369);
          progressValue = 0;
          progressMax = (imageHeight - 1);
          updateProgress();
          currentRow = 0;
          while (currentRow < imageHeight)
          {
            FileAccess.readInto(handle, arrayOfByte2, 0, (imageWidth - 1) / 8 + 1);
            for (int x = 0; x < imageWidth; x++) {
              // Each pixel uses bit 7 - x % 8 of byte x / 8, so pixel 0 is mask 128 and pixel 9 is
              // mask 64 of the second byte.
              if ((arrayOfByte2[(x / 8)] & powerOf(2, 7 - x % 8)) == 0) {
                pixels[x][currentRow] = 0;
              }
            }
            progressValue = currentRow;
            updateProgress();
            currentRow += 1;
          }
          if (imageWidth < PaintCanvas3.mapCols + 1) {
            PaintCanvas3.visibleCols = imageWidth;
          } else {
            PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
          }
          if (imageHeight < PaintCanvas3.forMarker + 1) {
            PaintCanvas3.visibleRows = imageHeight;
          } else {
            PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
          }
          busy = false;
          // A monochrome file switches later saves to the 1-bit BMP path.
          if (saveMode == 0) {
            saveMode = 1;
          }
          PaintCanvas3.pathText = filePath;
          PaintCanvas3.needsFlush = true;
          resetEditorState();
          PaintUtils.backupCanvas();
        }
        else if ((imageWidth > maxWidth) | (imageHeight > maxHeight))
        {
          // The size just read is dropped, so the picture keeps its own.
          imageWidth = PaintCanvas3.imageWidth;
          imageHeight = PaintCanvas3.imageHeight;
          InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(370), Strings.get(371), Strings.get(372), Strings.get(373), Strings.get(374) + Integer.toString(maxWidth) + "\u0445" + Integer.toString(maxHeight), Strings.get(375));
        }
        FileAccess.closeFile(handle);
        busy = false;
      }
      catch (Exception localException)
      {
        InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(397), Strings.get(398), Strings.get(399));
      }
    }
    busy = false;
  }
  
  public void commandAction(Command paramCommand, Displayable paramDisplayable) {}
  
  /**
   * Writes the top-left 16x16 pixels of the main layer as an ICO file at filePath with an 8-bit
   * palette and a transparency mask. The layout is a 22-byte directory, a 40-byte info header and
   * a 1024-byte palette. Then come 256 bytes of indices, bottom row first, and a 64-byte AND mask
   * of 4 bytes per row.
   */
  public void saveIcoFile()
  {
    int row = 0;
    new FileAccess();
    try
    {
      if (FileAccess.queryFileSize(filePath) >= 0) {
        FileAccess.deleteFile(filePath);
      }
      int handle = FileAccess.createFile(filePath);
      byte[] arrayOfByte1 = new byte[40];
      for (int i = 0; i < 40; i++) {
        arrayOfByte1[i] = 0;
      }
      // icon directory with a single 16x16, 256-color entry
      arrayOfByte1[2] = 1;
      arrayOfByte1[4] = 1;
      arrayOfByte1[6] = 16;
      arrayOfByte1[7] = 16;
      arrayOfByte1[10] = 1;
      arrayOfByte1[12] = 8;
      // The entry's size bytes 104 and 5 give 1384, the total of the 40, 1024, 256 and 64 bytes
      // written after the directory. Offset 22 points just past the directory.
      arrayOfByte1[14] = 104;
      arrayOfByte1[15] = 5;
      arrayOfByte1[18] = 22;
      FileAccess.writeBytes(handle, arrayOfByte1, 0, 22);
      for (int i = 0; i < 40; i++) {
        arrayOfByte1[i] = 0;
      }
      arrayOfByte1[0] = 40;
      arrayOfByte1[4] = 16;
      // The info header height is 32, twice 16, because colour rows and mask rows are counted
      // together. The image size 320 at offset 20 is the 256 index bytes plus the 64 mask bytes,
      // and bytes 32-35 give 256 colours used.
      arrayOfByte1[8] = 32;
      arrayOfByte1[12] = 1;
      arrayOfByte1[14] = 8;
      arrayOfByte1[20] = 64;
      arrayOfByte1[21] = 1;
      arrayOfByte1[33] = 1;
      FileAccess.writeBytes(handle, arrayOfByte1, 0, 40);
      byte[] arrayOfByte2 = new byte[1024];
      // Palette entries go out as blue, green, red and a zero byte.
      for (int i = 0; i < 256; i++)
      {
        arrayOfByte2[(i * 4)] = palette[(i * 3 + 2)];
        arrayOfByte2[(i * 4 + 1)] = palette[(i * 3 + 1)];
        arrayOfByte2[(i * 4 + 2)] = palette[(i * 3)];
        arrayOfByte2[(i * 4 + 3)] = 0;
      }
      FileAccess.writeBytes(handle, arrayOfByte2, 0, 1024);
      byte[] arrayOfByte3 = new byte[64];
      for (int i = 0; i < 64; i++) {
        arrayOfByte3[i] = 0;
      }
      for (int y = 0; y < 16; y++) {
        for (int x = 0; x < 16; x++)
        {
          // Output row y takes image row 15 - y because ICO rows are bottom-up. A transparent
          // pixel gets its mask bit set and colour index 0.
          arrayOfByte2[(y * 16 + x)] = pixels[x][(15 - y)];
          if (toUnsigned(pixels[x][(15 - y)]) == transparentColor)
          {
            // Mask bit 1 << (15 - x) % 8 is the high bit for x = 0 and 8 and the low bit for x = 7
            // and 15. Each byte therefore holds eight pixels, leftmost first.
            arrayOfByte3[(y * 4 + x / 8)] = ((byte)(arrayOfByte3[(y * 4 + x / 8)] | 1 << (15 - x) % 8));
            arrayOfByte2[(y * 16 + x)] = 0;
          }
        }
      }
      // Each 16-pixel mask row is 2 bytes padded to 4, and the padding bytes are set to 0xFF.
      for (; row < 16; row++)
      {
        arrayOfByte3[(row * 4 + 2)] = -1;
        arrayOfByte3[(row * 4 + 3)] = -1;
      }
      FileAccess.writeBytes(handle, arrayOfByte2, 0, 256);
      FileAccess.writeBytes(handle, arrayOfByte3, 0, 64);
      FileAccess.closeFile(handle);
      busy = false;
    }
    catch (Exception localException)
    {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(424), Strings.get(425), Strings.get(426), Strings.get(427), Strings.get(428), Strings.get(429));
    }
  }
  
  /**
   * Hands out encodePixels in row-major order as 0..255, or -1 when none remain. With width 16,
   * the 17th call reads index 16, which is column 0 of row 1.
   */
  public int nextPixel()
  {
    int result;
    if (pixelsRemaining == 0)
    {
      result = -1;
    }
    else
    {
      pixelsRemaining -= 1;
      readIndex += 1;
      result = encodePixels[((readIndex - 1) % imageWidth)][((readIndex - 1) / imageWidth)] & 0xFF;
    }
    return result;
  }
  
  public int getPixel(int paramInt1, int paramInt2)
  {
    return PaintCanvas3.readCachedPixel(paramInt1, paramInt2);
  }
  
  /**
   * Writes one byte, ignoring any write error.
   */
  public void writeByte(int paramInt1, FileAccess paramFileAccess, int paramInt2)
  {
    byte[] arrayOfByte = { (byte)paramInt1 };
    try
    {
      FileAccess.writeBytes(paramInt2, arrayOfByte, 0, 1);
    }
    catch (Exception localException) {}
  }
  
  /**
   * Called when the table is full. Slots are emptied, codes restart at clear + 2, and the clear
   * code is sent; clearPending makes writeCode return to minCodeSize after packing it.
   */
  public void resetCodeTable(FileAccess paramFileAccess, int paramInt)
    throws Exception
  {
    clearKeyTable(hashTableSize);
    nextCode = (clearCode + 2);
    clearPending = true;
    writeCode(clearCode, paramFileAccess, paramInt);
  }
  
  /**
   * Loads bytes the platform can decode into the main layer, or into the buffer layer when
   * loadIntoAlt is set. Outside dual-buffer mode or with adaptive colour, pixels are mapped
   * through PaintUtils.toPaletteIndex, and in dual-buffer mode fully transparent pixels are then
   * moved to an unused index. Otherwise a palette is built by quantizing, with transparent pixels
   * at index 255.
   */
  public void importRasterImage(byte[] paramArrayOfByte)
  {
    Image localImage = null;
    try
    {
      localImage = Image.createImage(paramArrayOfByte, 0, paramArrayOfByte.length);
    }
    catch (Exception localException) {}
    int width = localImage.getWidth();
    int height = localImage.getHeight();
    if ((localImage != null) & (width <= maxWidth) & (height <= maxHeight))
    {
      if (!PaintCanvas.loadIntoAlt)
      {
        imageWidth = width;
        imageHeight = height;
      }
      else
      {
        altImageWidth = width;
        altImageHeight = height;
        PaintCanvas3.altCols = width;
        PaintCanvas3.altHeight2 = height;
        // A buffer-layer load replaces PaintCanvas3.idleImage with a blank image of the new size.
        // Without dual-buffer mode, drawing goes to that image through cellGraphics.
        PaintCanvas3.idleImage = Image.createImage(altImageWidth, altImageHeight);
        if (!PaintCanvas3.dualBuffer) {
          PaintCanvas3.cellGraphics = PaintCanvas3.idleImage.getGraphics();
        }
      }
      busy = true;
      int[] arrayOfInt = new int[width * height];
      if (!PaintCanvas.loadIntoAlt)
      {
        localImage.getRGB(arrayOfInt, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        PaintCanvas4.clearCanvas();
      }
      else
      {
        localImage.getRGB(arrayOfInt, 0, altImageWidth, 0, 0, altImageWidth, altImageHeight);
        PaintCanvas4.clearBuffer();
      }
      // The branch test is the reverse of importImage's: this method maps directly outside
      // dual-buffer mode or with adaptive colour, and quantizes otherwise.
      boolean adaptive = PaintCanvas3.adaptiveColor;
      if (!PaintCanvas3.dualBuffer | adaptive)
      {
        progressTitle = Strings.get(401);
        progressLabel = Strings.get(369);
        progressValue = 0;
        if (!PaintCanvas.loadIntoAlt) {
          progressMax = (imageHeight - 1);
        } else {
          progressMax = (altImageHeight - 1);
        }
        updateProgress();
        if (PaintCanvas3.dualBuffer) {
          PaintCanvas3.initPalette();
        }
        // used marks the palette indices that occur, so a free one can be given to transparent
        // pixels.
        boolean[] used = new boolean[256];
        int altFreeIndex = -1;
        boolean hasTransparent = false;
        for (currentColumn = 0; currentColumn < 256; currentColumn++) {
          used[currentColumn] = false;
        }
        if (!PaintCanvas.loadIntoAlt)
        {
          for (currentRow = 0; currentRow < imageHeight; currentRow++)
          {
            for (currentColumn = 0; currentColumn < imageWidth; currentColumn++)
            {
              PaintCanvas3.setGotoCell(currentColumn, currentRow, PaintUtils.toPaletteIndex((byte)((arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF0000) / 65536), (byte)((arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF00) / 256), (byte)(arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF)));
              if (PaintCanvas3.dualBuffer)
              {
                used[toUnsigned(pixels[currentColumn][currentRow])] = true;
                // An alpha byte of 0 marks a fully transparent pixel.
                if ((arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF000000) == 0) {
                  hasTransparent = true;
                }
              }
            }
            progressValue = currentRow;
            updateProgress();
          }
          if (hasTransparent)
          {
            // fully transparent pixels get an unused palette index
            int freeIndex = -1;
            // The scan keeps overwriting freeIndex, so the highest unused index wins. With no free
            // index, transparent pixels keep their mapped colour.
            for (currentColumn = 0; currentColumn < 256; currentColumn++) {
              if (used[currentColumn] == false) {
                freeIndex = currentColumn;
              }
            }
            if (freeIndex >= 0)
            {
              progressLabel = Strings.get(539);
              for (currentRow = 0; currentRow < imageHeight; currentRow++)
              {
                for (currentColumn = 0; currentColumn < imageWidth; currentColumn++) {
                  if ((arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF000000) == 0) {
                    pixels[currentColumn][currentRow] = ((byte)freeIndex);
                  }
                }
                progressValue = currentRow;
                updateProgress();
              }
            }
          }
        }
        else
        {
          for (currentRow = 0; currentRow < altImageHeight; currentRow++)
          {
            for (currentColumn = 0; currentColumn < altImageWidth; currentColumn++)
            {
              // The buffer layer is written through setCellPixel and then read back from
              // secondaryPixels for the used marks.
              PaintCanvas3.setCellPixel(currentColumn, currentRow, PaintUtils.toPaletteIndex((byte)((arrayOfInt[(currentColumn + currentRow * altImageWidth)] & 0xFF0000) / 65536), (byte)((arrayOfInt[(currentColumn + currentRow * altImageWidth)] & 0xFF00) / 256), (byte)(arrayOfInt[(currentColumn + currentRow * altImageWidth)] & 0xFF)));
              if (PaintCanvas3.dualBuffer)
              {
                used[toUnsigned(secondaryPixels[currentColumn][currentRow])] = true;
                if ((arrayOfInt[(currentColumn + currentRow * altImageWidth)] & 0xFF000000) == 0) {
                  hasTransparent = true;
                }
              }
            }
            progressValue = currentRow;
            updateProgress();
          }
          if (hasTransparent)
          {
            for (currentColumn = 0; currentColumn < 256; currentColumn++) {
              if (used[currentColumn] == false) {
                altFreeIndex = currentColumn;
              }
            }
            if (altFreeIndex >= 0)
            {
              progressLabel = Strings.get(539);
              for (currentRow = 0; currentRow < altImageHeight; currentRow++)
              {
                for (currentColumn = 0; currentColumn < altImageWidth; currentColumn++) {
                  if ((arrayOfInt[(currentColumn + currentRow * altImageWidth)] & 0xFF000000) == 0) {
                    secondaryPixels[currentColumn][currentRow] = ((byte)altFreeIndex);
                  }
                }
                progressValue = currentRow;
                updateProgress();
              }
            }
          }
        }
      }
      else
      {
        progressTitle = Strings.get(401);
        progressLabel = Strings.get(402);
        progressValue = 0;
        if (!PaintCanvas.loadIntoAlt) {
          progressMax = (imageHeight - 1);
        } else {
          progressMax = (altImageHeight - 1);
        }
        updateProgress();
        int colorCount = 0;
        boolean coarse = false;
        boolean retry = false;
        if (!PaintCanvas.loadIntoAlt) {
          // coarsen the color step until all colors fit into a 256-entry palette
          for (int level = 1; level < 300; level += 2)
          {
            // Same step search as in importImage, run over whichever layer loadIntoAlt selects.
            colorCount = 0;
            int index = 0;
            boolean overflow = false;
            int step;
            if (retry) {
              step = level - 4;
            } else if (!coarse) {
              step = level;
            } else {
              step = level - 3;
            }
            for (currentRow = 0; currentRow < imageHeight; currentRow++)
            {
              for (currentColumn = 0; currentColumn < imageWidth; currentColumn++)
              {
                int redLevel = toUnsigned((byte)((arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF0000) / 65536)) / step;
                int greenLevel = toUnsigned((byte)((arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF00) / 256)) / step;
                int blue = toUnsigned((byte)(arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF)) / step * step;
                int green = greenLevel * step;
                int red = redLevel * step;
                // Transparency is judged on the original alpha. The pixel still adds its rounded
                // colour to the palette before being set to -1, which is index 255.
                boolean transparent = (arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF000000) == 0;
                boolean found = false;
                for (int n = 0; n < colorCount; n++) {
                  if ((((byte)blue == palette[(n * 3 + 2)]) & ((byte)green == palette[(n * 3 + 1)]) & ((byte)red == palette[(n * 3)])))
                  {
                    found = true;
                    index = n;
                    break;
                  }
                }
                if (!found) {
                  if (colorCount < 256)
                  {
                    palette[(colorCount * 3 + 2)] = ((byte)blue);
                    palette[(colorCount * 3 + 1)] = ((byte)green);
                    palette[(colorCount * 3)] = ((byte)red);
                    index = colorCount;
                    colorCount++;
                  }
                  else
                  {
                    overflow = true;
                  }
                }
                if (overflow) {
                  break;
                }
                if (!transparent) {
                  pixels[currentColumn][currentRow] = ((byte)index);
                } else {
                  pixels[currentColumn][currentRow] = -1;
                }
              }
              if (overflow) {
                break;
              }
              progressLabel = (Strings.get(403) + Integer.toString(step - 1) + "/255");
              progressValue = currentRow;
              updateProgress();
            }
            if (!overflow)
            {
              if ((step == 1) | coarse) {
                break;
              }
              coarse = true;
            }
            else if (coarse)
            {
              retry = true;
            }
          }
        } else {
          for (int level = 1; level < 300; level += 2)
          {
            colorCount = 0;
            int index = 0;
            boolean overflow = false;
            int step;
            if (retry) {
              step = level - 4;
            } else if (!coarse) {
              step = level;
            } else {
              step = level - 3;
            }
            for (currentRow = 0; currentRow < altImageHeight; currentRow++)
            {
              for (currentColumn = 0; currentColumn < altImageWidth; currentColumn++)
              {
                int redLevel = toUnsigned((byte)((arrayOfInt[(currentColumn + currentRow * altImageWidth)] & 0xFF0000) / 65536)) / step;
                int greenLevel = toUnsigned((byte)((arrayOfInt[(currentColumn + currentRow * altImageWidth)] & 0xFF00) / 256)) / step;
                int blue = toUnsigned((byte)(arrayOfInt[(currentColumn + currentRow * altImageWidth)] & 0xFF)) / step * step;
                int green = greenLevel * step;
                int red = redLevel * step;
                boolean transparent = (arrayOfInt[(currentColumn + currentRow * altImageWidth)] & 0xFF000000) == 0;
                boolean found = false;
                for (int n = 0; n < colorCount; n++) {
                  if ((((byte)blue == palette[(n * 3 + 2)]) & ((byte)green == palette[(n * 3 + 1)]) & ((byte)red == palette[(n * 3)])))
                  {
                    found = true;
                    index = n;
                    break;
                  }
                }
                if (!found) {
                  if (colorCount < 256)
                  {
                    palette[(colorCount * 3 + 2)] = ((byte)blue);
                    palette[(colorCount * 3 + 1)] = ((byte)green);
                    palette[(colorCount * 3)] = ((byte)red);
                    index = colorCount;
                    colorCount++;
                  }
                  else
                  {
                    overflow = true;
                  }
                }
                if (overflow) {
                  break;
                }
                if (!transparent) {
                  secondaryPixels[currentColumn][currentRow] = ((byte)index);
                } else {
                  secondaryPixels[currentColumn][currentRow] = -1;
                }
              }
              if (overflow) {
                break;
              }
              progressLabel = (Strings.get(403) + Integer.toString(step - 1) + "/255");
              progressValue = currentRow;
              updateProgress();
            }
            if (!overflow)
            {
              if ((step == 1) | coarse) {
                break;
              }
              coarse = true;
            }
            else if (coarse)
            {
              retry = true;
            }
          }
        }
        // Palette entries past the colours found are zeroed.
        for (currentColumn = colorCount; currentColumn < 256; currentColumn++)
        {
          palette[(currentColumn * 3 + 2)] = 0;
          palette[(currentColumn * 3 + 1)] = 0;
          palette[(currentColumn * 3)] = 0;
        }
      }
      // A main-layer load resets the editor. A buffer-layer load instead records the buffer size,
      // marks that a buffer file exists and rebuilds the preview.
      if (!PaintCanvas.loadIntoAlt)
      {
        if (imageWidth < PaintCanvas3.mapCols + 1) {
          PaintCanvas3.visibleCols = imageWidth;
        } else {
          PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
        }
        if (imageHeight < PaintCanvas3.forMarker + 1) {
          PaintCanvas3.visibleRows = imageHeight;
        } else {
          PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
        }
        PaintCanvas3.pathText = filePath;
        PaintCanvas3.needsFlush = true;
        resetEditorState();
        PaintUtils.backupCanvas();
      }
      else
      {
        PaintCanvas3.pathText = filePath;
        PaintCanvas3.needsFlush = true;
        PaintCanvas3.altCols = altImageWidth;
        PaintCanvas3.altHeight2 = altImageHeight;
        PaintCanvas3.hasFile = true;
        PaintUtils.rebuildPreview();
      }
    }
    else
    {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(370), Strings.get(371), Strings.get(372), Strings.get(373), Strings.get(374) + Integer.toString(maxWidth) + "\u0445" + Integer.toString(maxHeight), Strings.get(375));
    }
  }
  
  /**
   * Writes the 32x32 main layer as a 1-bit BMP of 16 by 64 pixels at filePath. The file holds 62
   * header bytes, including a black and a white palette entry, then 256 bytes of pixel data. Black
   * pixels, those whose paletteToRgb is 0, become 0 bits, and all others become 1 bits.
   */
  public void saveIcon()
  {
    new FileAccess();
    headerBuffer[0] = 66;
    headerBuffer[1] = 77;
    // File size bytes 62 and 1 give 318, the header plus 256 data bytes. Data starts at 62, the
    // width is 16, the height 64, there is one bit per pixel, and the data size at 34-35 is 256.
    headerBuffer[2] = 62;
    headerBuffer[3] = 1;
    headerBuffer[10] = 62;
    headerBuffer[14] = 40;
    headerBuffer[18] = 16;
    headerBuffer[22] = 64;
    headerBuffer[26] = 1;
    headerBuffer[28] = 1;
    headerBuffer[35] = 1;
    headerBuffer[58] = -1;
    headerBuffer[59] = -1;
    headerBuffer[60] = -1;
    // imageHeight is set to 64 only to size the byte loop below, and goes back to 32 before
    // writing.
    imageHeight = 64;
    for (int i = 0; i < 2049; i++) {
      PaintCanvas3.flagTable[i] = false;
    }
    // the 32x32 image is stored as a 16x64 bitmap: right half below the left half
    for (int x = 16; x < 32; x++) {
      for (int y = 0; y < 32; y++)
      {
        // Pixel (x, y) of the left half sets flag y * 32 + 31 - x, and the right half uses row y +
        // 32. Flag rows thus hold bitmap rows top-down with their columns reversed.
        PaintCanvas3.flagTable[(y * 32 + 31 - (x - 16))] = (paletteToRgb(pixels[(x - 16)][y]) == 0);
        PaintCanvas3.flagTable[((y + 32) * 32 + 31 - (x - 16))] = (paletteToRgb(pixels[x][y]) == 0);
      }
    }
    for (int i = 0; i <= imageHeight * 4 - 1; i++)
    {
      int bits;
      // Reading the table backwards, bit 7 - k of byte i takes flag 2047 - (i * 8 + k). That
      // reverses both rows and columns, giving BMP bottom-up rows with column 0 in the high bit.
      // Each 32-flag row is 4 bytes, 2 of pixels and 2 of padding, and the padding comes out as 1
      // bits because its flags stay false.
      if (!PaintCanvas3.flagTable[(imageHeight * 4 * 8 - 1 - i * 8)]) {
        bits = 128;
      } else {
        bits = 0;
      }
      if (!PaintCanvas3.flagTable[(imageHeight * 4 * 8 - 1 - (i * 8 + 1))]) {
        bits += 64;
      }
      if (!PaintCanvas3.flagTable[(imageHeight * 4 * 8 - 1 - (i * 8 + 2))]) {
        bits += 32;
      }
      if (!PaintCanvas3.flagTable[(imageHeight * 4 * 8 - 1 - (i * 8 + 3))]) {
        bits += 16;
      }
      if (!PaintCanvas3.flagTable[(imageHeight * 4 * 8 - 1 - (i * 8 + 4))]) {
        bits += 8;
      }
      if (!PaintCanvas3.flagTable[(imageHeight * 4 * 8 - 1 - (i * 8 + 5))]) {
        bits += 4;
      }
      if (!PaintCanvas3.flagTable[(imageHeight * 4 * 8 - 1 - (i * 8 + 6))]) {
        bits += 2;
      }
      if (!PaintCanvas3.flagTable[(imageHeight * 4 * 8 - 1 - (i * 8 + 7))]) {
        bits++;
      }
      // Values above 127 are shifted into byte range so Byte.parseByte accepts them; 200 becomes
      // -56, the same bit pattern.
      if (bits > 127) {
        bits -= 256;
      }
      byte value = Byte.parseByte(Integer.toString(bits));
      headerBuffer[(i + 62)] = value;
    }
    imageHeight = 32;
    try
    {
      if (FileAccess.queryFileSize(filePath) >= 0) {
        FileAccess.deleteFile(filePath);
      }
      int handle = FileAccess.createFile(filePath);
      FileAccess.writeBytes(handle, headerBuffer, 0, 318);
      FileAccess.closeFile(handle);
      PaintCanvas3.pathText = filePath;
    }
    catch (Exception localException)
    {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(421), Strings.get(398), Strings.get(399));
    }
  }
  
  /**
   * Writes the main layer, or the buffer layer with saveFromAlt, as a 24-bit BMP at filePath. Rows
   * go bottom-up, and each pixel is read through getPixel or getSecondaryPixel and split into
   * channels by getRed, getGreen and getBlue. The channels are written blue, green, red into a row
   * padded to a multiple of 4 bytes.
   */
  public void saveRgbBmp()
  {
    new FileAccess();
    for (int i = 0; i < headerBuffer.length; i++) {
      headerBuffer[i] = 0;
    }
    int j;
    int k;
    if (!saveFromAlt)
    {
      j = imageWidth;
      k = imageHeight;
    }
    else
    {
      j = altImageWidth;
      k = altImageHeight;
    }
    // Row padding works as in exportScreenBmp: width 5 gives 16 bytes.
    int l = j * 3;
    if (l % 4 != 0) {
      l = (j * 3 / 4 + 1) * 4;
    }
    dataSize = (l * k);
    bmpFileSize = (dataSize + 54);
    headerBuffer[0] = 66;
    headerBuffer[1] = 77;
    headerBuffer[2] = ((byte)(bmpFileSize & 0xFF));
    headerBuffer[3] = ((byte)(bmpFileSize >> 8 & 0xFF));
    headerBuffer[4] = ((byte)(bmpFileSize >> 16 & 0xFF));
    headerBuffer[5] = ((byte)(bmpFileSize >> 24 & 0xFF));
    headerBuffer[10] = 54;
    headerBuffer[14] = 40;
    headerBuffer[18] = ((byte)(j & 0xFF));
    headerBuffer[19] = ((byte)(j >> 8 & 0xFF));
    headerBuffer[20] = ((byte)(j >> 16 & 0xFF));
    headerBuffer[21] = ((byte)(j >> 24 & 0xFF));
    headerBuffer[22] = ((byte)(k & 0xFF));
    headerBuffer[23] = ((byte)(k >> 8 & 0xFF));
    headerBuffer[24] = ((byte)(k >> 16 & 0xFF));
    headerBuffer[25] = ((byte)(k >> 24 & 0xFF));
    headerBuffer[26] = 1;
    headerBuffer[28] = 24;
    headerBuffer[34] = ((byte)(dataSize & 0xFF));
    headerBuffer[35] = ((byte)(dataSize >> 8 & 0xFF));
    headerBuffer[36] = ((byte)(dataSize >> 16 & 0xFF));
    headerBuffer[37] = ((byte)(dataSize >> 24 & 0xFF));
    scratchByte[0] = 0;
    for (int i1 = 0; i1 < 4; i1++) {
      padBytes[i1] = 0;
    }
    try
    {
      if (FileAccess.queryFileSize(filePath) >= 0) {
        FileAccess.deleteFile(filePath);
      }
      int n = FileAccess.createFile(filePath);
      FileAccess.writeBytes(n, headerBuffer, 0, 54);
      byte[] arrayOfByte = new byte[l];
      busy = true;
      progressTitle = Strings.get(401);
      progressLabel = Strings.get(420);
      progressValue = 0;
      progressMax = (k - 1);
      updateProgress();
      for (int i2 = 0; i2 < k; i2++)
      {
        for (int i3 = 0; i3 < l; i3++) {
          arrayOfByte[i3] = 0;
        }
        for (int i4 = 0; i4 < j; i4++) {
          if (!saveFromAlt)
          {
            // Output row i2 holds image row k - i2 - 1, because BMP stores the bottom row first.
            arrayOfByte[(i4 * 3 + 2)] = ((byte)getRed(getPixel(i4, k - i2 - 1)));
            arrayOfByte[(i4 * 3 + 1)] = ((byte)getGreen(getPixel(i4, k - i2 - 1)));
            arrayOfByte[(i4 * 3)] = ((byte)getBlue(getPixel(i4, k - i2 - 1)));
          }
          else
          {
            arrayOfByte[(i4 * 3 + 2)] = ((byte)getRed(getSecondaryPixel(i4, k - i2 - 1)));
            arrayOfByte[(i4 * 3 + 1)] = ((byte)getGreen(getSecondaryPixel(i4, k - i2 - 1)));
            arrayOfByte[(i4 * 3)] = ((byte)getBlue(getSecondaryPixel(i4, k - i2 - 1)));
          }
        }
        FileAccess.writeBytes(n, arrayOfByte, 0, l);
        progressValue = i2;
        updateProgress();
      }
      busy = false;
      FileAccess.closeFile(n);
      savedFilePath = filePath;
    }
    catch (Exception localException)
    {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(421), Strings.get(398), Strings.get(399));
    }
    busy = false;
  }
  
  public int getSecondaryPixel(int paramInt1, int paramInt2)
  {
    return PaintCanvas3.readCellPixel(paramInt1, paramInt2);
  }
  
  /**
   * Reads the single data sub-block of a graphic control extension without using its contents.
   * loadGif's loop then reads the zero terminator after it as an introducer it ignores.
   */
  protected void readGraphicControl(FileAccess paramFileAccess, int paramInt)
  {
    readDataBlock(paramFileAccess, paramInt);
  }
  
  /**
   * Loads a 1-bit BMP of 16 by 64 pixels, the layout saveIcon writes, back into the main layer as
   * a 32x32 picture. Pixels whose flag ends up set become index 0, and the others keep their
   * previous values.
   */
  public void loadMonoBitmap()
  {
    new FileAccess();
    boolean exists = false;
    try
    {
      exists = FileAccess.queryFileSize(filePath) >= 0;
    }
    catch (Exception localException) {}
    if (!exists)
    {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(362), Strings.get(363), Strings.get(364), Strings.get(365), Strings.get(366), Strings.get(367));
    }
    else
    {
      try
      {
        int handle = FileAccess.createFile(filePath);
        byte[] header = new byte[62];
        FileAccess.writeByte(handle, 0);
        FileAccess.readInto(handle, header, 0, 62);
        // Accepts only files starting with 'BM' that have 1 bit per pixel, width 16 and height 64.
        if ((header[0] == 66) & (header[1] == 77) & (header[28] == 1) & (header[18] == 16) & (header[22] == 64))
        {
          byte[] bits = new byte[256];
          FileAccess.writeByte(handle, 62);
          // The 256 data bytes are 64 rows of 4 bytes. A 0 bit sets the flag, using the same
          // reversed indexing as saveIcon.
          FileAccess.readInto(handle, bits, 0, 256);
          dataSize = 256;
          for (int i = 0; i < 2049; i++) {
            PaintCanvas3.flagTable[i] = false;
          }
          for (int i = 0; i <= 255; i++)
          {
            if ((bits[i] & 0x80) == 0) {
              PaintCanvas3.flagTable[(dataSize * 8 - 1 - (i * 8 + 0))] = true;
            }
            if ((bits[i] & 0x40) == 0) {
              PaintCanvas3.flagTable[(dataSize * 8 - 1 - (i * 8 + 1))] = true;
            }
            if ((bits[i] & 0x20) == 0) {
              PaintCanvas3.flagTable[(dataSize * 8 - 1 - (i * 8 + 2))] = true;
            }
            if ((bits[i] & 0x10) == 0) {
              PaintCanvas3.flagTable[(dataSize * 8 - 1 - (i * 8 + 3))] = true;
            }
            if ((bits[i] & 0x8) == 0) {
              PaintCanvas3.flagTable[(dataSize * 8 - 1 - (i * 8 + 4))] = true;
            }
            if ((bits[i] & 0x4) == 0) {
              PaintCanvas3.flagTable[(dataSize * 8 - 1 - (i * 8 + 5))] = true;
            }
            if ((bits[i] & 0x2) == 0) {
              PaintCanvas3.flagTable[(dataSize * 8 - 1 - (i * 8 + 6))] = true;
            }
            if ((bits[i] & 0x1) == 0) {
              PaintCanvas3.flagTable[(dataSize * 8 - 1 - (i * 8 + 7))] = true;
            }
          }
          FileAccess.closeFile(handle);
          // palette with white first and black second: invert the bits
          if ((header[54] == -1) & (header[55] == -1) & (header[56] == -1) & (header[57] == 0) & (header[58] == 0) & (header[59] == 0) & (header[60] == 0) & (header[61] == 0)) {
            for (int i = 0; i < 2049; i++) {
              PaintCanvas3.flagTable[i] = (!PaintCanvas3.flagTable[i]);
            }
          }
          // Flag row y gives left-half column x - 16, and flag row y + 32 gives the right half,
          // undoing the split saveIcon makes.
          for (int x = 16; x < 32; x++) {
            for (currentRow = 0; currentRow < 32; currentRow++)
            {
              if (PaintCanvas3.flagTable[(currentRow * 32 + 31 - (x - 16))]) {
                pixels[(x - 16)][currentRow] = 0;
              }
              if (PaintCanvas3.flagTable[((currentRow + 32) * 32 + 31 - (x - 16))]) {
                pixels[x][currentRow] = 0;
              }
            }
          }
          if (saveMode == 0) {
            saveMode = 1;
          }
          PaintCanvas3.pathText = filePath;
          // The size is set after the pixels are placed, so resetEditorState works with 32 by 32.
          imageHeight = 32;
          imageWidth = 32;
          PaintCanvas3.needsFlush = true;
          resetEditorState();
          PaintUtils.backupCanvas();
        }
        else
        {
          // The checks run in turn, and each failing one sets the dialog content again.
          if ((header[0] != 66) | (header[1] != 77)) {
            InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(388), Strings.get(389), Strings.get(390), Strings.get(391), Strings.get(392), Strings.get(393));
          }
          if ((toUnsigned(header[18]) != 16) | (toUnsigned(header[22]) != 64)) {
            InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(406), Strings.get(407), Strings.get(408), Strings.get(409), Strings.get(410), Strings.get(411));
          }
          if ((header[18] == 0) | (header[22] == 0)) {
            InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(376), Strings.get(377), Strings.get(378), Strings.get(379), Strings.get(380), Strings.get(381));
          }
          if (header[28] != 1) {
            InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(412), Strings.get(413), Strings.get(414), Strings.get(415), Strings.get(416), Strings.get(417));
          }
        }
      }
      catch (Exception localException)
      {
        InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(397), Strings.get(398), Strings.get(399));
      }
    }
  }
  
  /**
   * Reads one byte as 0..255. A failed read leaves the new array's initial 0, so the method then
   * returns 0.
   */
  protected int readByte(FileAccess paramFileAccess, int paramInt)
  {
    byte[] arrayOfByte = new byte[1];
    try
    {
      FileAccess.readInto(paramInt, arrayOfByte, 0, 1);
    }
    catch (Exception localException) {}
    return toUnsigned(arrayOfByte[0]);
  }
  
  /**
   * Loads a BMP at filePath into the main layer, or into the buffer layer with loadIntoAlt. The
   * first part reads the 62-byte header and fully handles 1-bit files; valid 4, 8 and 24-bit files
   * pass through it without a dialog. Each of the three blocks after it takes a new handle from
   * FileAccess.createFile and rereads the 54-byte header, so its palette or pixel reads follow the
   * header.
   */
  public void loadBmpFile()
  {
    new FileAccess();
    byte[] header = new byte[62];
    for (int i = 0; i < 62; i++) {
      header[i] = 0;
    }
    int handle = -1;
    boolean exists = false;
    try
    {
      exists = FileAccess.queryFileSize(filePath) >= 0;
    }
    catch (Exception localException) {}
    int width = 0;
    int height = 0;
    if (!exists)
    {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(362), Strings.get(363), Strings.get(364), Strings.get(365), Strings.get(366), Strings.get(367));
      height = 0;
      width = 0;
    }
    else
    {
      try
      {
        handle = FileAccess.createFile(filePath);
        FileAccess.writeByte(handle, 0);
        FileAccess.readInto(handle, header, 0, 62);
        if ((header[0] == 66) & (header[1] == 77))
        {
          // Width and height are 32-bit little-endian values at offsets 18 and 22.
          height = toUnsigned(header[22]) + (toUnsigned(header[23]) << 8) + (toUnsigned(header[24]) << 16) + (toUnsigned(header[25]) << 24);
          width = toUnsigned(header[18]) + (toUnsigned(header[19]) << 8) + (toUnsigned(header[20]) << 16) + (toUnsigned(header[21]) << 24);
          // The 1-bit path requires nonzero sizes within the limits and a bit depth of 1 at offset
          // 28.
          if ((height != 0) & ((header[28] == 1) & (width <= maxWidth) & (height <= maxHeight) & (width != 0)))
          {
            if (!loadIntoAlt)
            {
              imageWidth = width;
              imageHeight = height;
            }
            else
            {
              altImageWidth = width;
              altImageHeight = height;
              PaintCanvas3.altCols = width;
              PaintCanvas3.altHeight2 = height;
              PaintCanvas3.idleImage = Image.createImage(altImageWidth, altImageHeight);
              if (!PaintCanvas3.dualBuffer) {
                PaintCanvas3.cellGraphics = PaintCanvas3.idleImage.getGraphics();
              }
            }
            // Row length in bytes, padded to a multiple of 4: width 20 needs 3 bytes, padded to 4.
            dataSize = ((width - 1) / 8 + 1);
            if (dataSize % 4 != 0) {
              dataSize += 4 - dataSize % 4;
            }
            // One row buffer of the padded length is reused for every row.
            byte[] row = new byte[dataSize];
            if (!loadIntoAlt) {
              PaintCanvas4.clearCanvas();
            }
            PaintCanvas3.initPalette();
            FileAccess.writeByte(handle, 62);
            busy = true;
            progressTitle = Strings.get(368);
            progressLabel = Strings.get(369);
            progressValue = 0;
            progressMax = (height - 1);
            updateProgress();
            int clearColor;
            int setColor;
            // If palette entry 0 is white (0xFF, 0xFF, 0xFF, 0), clear bits become -1 (index 255)
            // and set bits 0. Otherwise clear bits become 0 and set bits -1.
            if ((header[54] == -1) & (header[55] == -1) & (header[56] == -1) & (header[57] == 0))
            {
              clearColor = -1;
              setColor = 0;
            }
            else
            {
              clearColor = 0;
              setColor = -1;
            }
            currentRow = 0;
            while (currentRow < height)
            {
              FileAccess.readInto(handle, row, 0, dataSize);
              for (int x = 0; x < width; x++) {
                if ((row[(x / 8)] & powerOf(2, 7 - x % 8)) == 0)
                {
                  if (!loadIntoAlt) {
                    // BMP rows are bottom-up, so file row r fills image row height - r - 1.
                    pixels[x][(height - currentRow - 1)] = ((byte)clearColor);
                  } else {
                    secondaryPixels[x][(height - currentRow - 1)] = ((byte)clearColor);
                  }
                }
                else if (!loadIntoAlt) {
                  pixels[x][(height - currentRow - 1)] = ((byte)setColor);
                } else {
                  secondaryPixels[x][(height - currentRow - 1)] = ((byte)setColor);
                }
              }
              progressValue = currentRow;
              updateProgress();
              currentRow += 1;
            }
            busy = false;
            if (!loadIntoAlt)
            {
              if (imageWidth < PaintCanvas3.mapCols + 1) {
                PaintCanvas3.visibleCols = imageWidth;
              } else {
                PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
              }
              if (imageHeight < PaintCanvas3.forMarker + 1) {
                PaintCanvas3.visibleRows = imageHeight;
              } else {
                PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
              }
            }
            if (saveMode == 0) {
              saveMode = 1;
            }
            if (!loadIntoAlt)
            {
              PaintCanvas3.pathText = filePath;
              PaintCanvas3.needsFlush = true;
              resetEditorState();
              PaintUtils.backupCanvas();
            }
            else
            {
              PaintCanvas3.pathText = filePath;
              PaintCanvas3.needsFlush = true;
              PaintCanvas3.altCols = altImageWidth;
              PaintCanvas3.altHeight2 = altImageHeight;
              PaintCanvas3.hasFile = true;
              PaintUtils.rebuildPreview();
            }
          }
          else
          {
            if ((height > maxHeight) | (width > maxWidth)) {
              InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(370), Strings.get(371), Strings.get(372), Strings.get(373), Strings.get(374) + Integer.toString(maxWidth) + "\u0445" + Integer.toString(maxHeight), Strings.get(375));
            }
            if ((height == 0) | (width == 0)) {
              InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(376), Strings.get(377), Strings.get(378), Strings.get(379), Strings.get(380), Strings.get(381));
            }
            // Bit depths other than 1, 4, 8 and 24 get the unsupported format dialog; the others
            // pass this branch without one.
            if ((header[28] != 4) & ((header[28] != 1) & (header[28] != 8) & (header[28] != 24))) {
              InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(382), Strings.get(383), Strings.get(384), Strings.get(385), Strings.get(386), Strings.get(387));
            }
          }
        }
        else
        {
          InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(388), Strings.get(389), Strings.get(390), Strings.get(391), Strings.get(392), Strings.get(393));
        }
        FileAccess.closeFile(handle);
        busy = false;
      }
      catch (Exception localException)
      {
        InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(397), Strings.get(398), Strings.get(399));
      }
    }
    // 4-bit path: 16 palette entries of blue, green, red and reserved, then rows holding two
    // pixels per byte.
    if ((height != 0) & ((header[28] == 4) & (handle >= 0) & (width <= maxWidth) & (height <= maxHeight) & (width != 0)))
    {
      scratchByte[0] = 0;
      for (int i = 0; i < 4; i++) {
        padBytes[i] = 0;
      }
      try
      {
        int fileHandle = FileAccess.createFile(filePath);
        FileAccess.readInto(fileHandle, headerBuffer, 0, 54);
        if (!loadIntoAlt)
        {
          imageWidth = width;
          imageHeight = height;
        }
        else
        {
          altImageWidth = width;
          altImageHeight = height;
          PaintCanvas3.altCols = width;
          PaintCanvas3.altHeight2 = height;
          PaintCanvas3.idleImage = Image.createImage(altImageWidth, altImageHeight);
          if (!PaintCanvas3.dualBuffer) {
            PaintCanvas3.cellGraphics = PaintCanvas3.idleImage.getGraphics();
          }
        }
        if ((headerBuffer[28] == 4) & ((width <= maxWidth) & (height <= maxHeight)))
        {
          if (!loadIntoAlt) {
            PaintCanvas4.clearCanvas();
          }
          PaintCanvas3.initPalette16();
          for (int i = 0; i < 16; i++)
          {
            // The file order blue, green, red goes into palette as red, green, blue, and the
            // reserved byte goes to scratchByte.
            FileAccess.readInto(fileHandle, palette, i * 3 + 2, 1);
            FileAccess.readInto(fileHandle, palette, i * 3 + 1, 1);
            FileAccess.readInto(fileHandle, palette, i * 3, 1);
            FileAccess.readInto(fileHandle, scratchByte, 0, 1);
          }
          // A buffer of width bytes is larger than the (width + 1) / 2 bytes each 4-bit row needs.
          byte[] row = new byte[width];
          busy = true;
          progressTitle = Strings.get(518);
          progressLabel = Strings.get(369);
          progressValue = 0;
          progressMax = (height - 1);
          updateProgress();
          currentRow = 0;
          while (currentRow < height)
          {
            // Each row reads (width + 1) / 2 data bytes, then padding to a multiple of 4. Width 5
            // reads 3 bytes and 1 padding byte; width 10 reads 5 and 3.
            FileAccess.readInto(fileHandle, row, 0, (width + 1) / 2);
            if (width % 8 != 0) {
              FileAccess.readInto(fileHandle, padBytes, 0, 4 - (width % 8 + 1) / 2);
            }
            // two pixels per byte, high nibble first
            for (int x = 0; x < width; x++)
            {
              if (!loadIntoAlt) {
                pixels[x][(height - currentRow - 1)] = ((byte)(toUnsigned(row[(x / 2)]) / 16));
              } else {
                secondaryPixels[x][(height - currentRow - 1)] = ((byte)(toUnsigned(row[(x / 2)]) / 16));
              }
              // x is advanced here, so each pass covers two pixels and the low nibble goes to the
              // odd column.
              x++;
              if (!loadIntoAlt) {
                pixels[x][(height - currentRow - 1)] = ((byte)(toUnsigned(row[(x / 2)]) % 16));
              } else {
                secondaryPixels[x][(height - currentRow - 1)] = ((byte)(toUnsigned(row[(x / 2)]) % 16));
              }
            }
            progressValue = currentRow;
            updateProgress();
            currentRow += 1;
          }
          if (!loadIntoAlt)
          {
            if (imageWidth < PaintCanvas3.mapCols + 1) {
              PaintCanvas3.visibleCols = imageWidth;
            } else {
              PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
            }
            if (imageHeight < PaintCanvas3.forMarker + 1) {
              PaintCanvas3.visibleRows = imageHeight;
            } else {
              PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
            }
          }
        }
        FileAccess.closeFile(fileHandle);
        busy = false;
        if (!loadIntoAlt)
        {
          PaintCanvas3.pathText = filePath;
          PaintCanvas3.needsFlush = true;
          resetEditorState();
          PaintUtils.backupCanvas();
        }
        else
        {
          PaintCanvas3.pathText = filePath;
          PaintCanvas3.needsFlush = true;
          PaintCanvas3.altCols = altImageWidth;
          PaintCanvas3.altHeight2 = altImageHeight;
          PaintCanvas3.hasFile = true;
          PaintUtils.rebuildPreview();
        }
        // Colour BMPs set saveMode to 0, so later saves use the 8-bit path.
        saveMode = 0;
      }
      catch (Exception localException)
      {
        InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(397), Strings.get(398), Strings.get(399));
      }
    }
    // 8-bit path: 256 palette entries, then one byte per pixel with rows padded to a multiple of
    // 4.
    if ((height != 0) & ((header[28] == 8) & (handle >= 0) & (width <= maxWidth) & (height <= maxHeight) & (width != 0)))
    {
      scratchByte[0] = 0;
      for (int i = 0; i < 4; i++) {
        padBytes[i] = 0;
      }
      try
      {
        int fileHandle = FileAccess.createFile(filePath);
        FileAccess.readInto(fileHandle, headerBuffer, 0, 54);
        if (!loadIntoAlt)
        {
          imageWidth = width;
          imageHeight = height;
        }
        else
        {
          altImageWidth = width;
          altImageHeight = height;
          PaintCanvas3.altCols = width;
          PaintCanvas3.altHeight2 = height;
          PaintCanvas3.idleImage = Image.createImage(altImageWidth, altImageHeight);
          if (!PaintCanvas3.dualBuffer) {
            PaintCanvas3.cellGraphics = PaintCanvas3.idleImage.getGraphics();
          }
        }
        if ((headerBuffer[28] == 8) & ((width <= maxWidth) & (height <= maxHeight)))
        {
          if (!loadIntoAlt) {
            PaintCanvas4.clearCanvas();
          }
          PaintCanvas3.initPalette();
          for (int i = 0; i < 256; i++)
          {
            FileAccess.readInto(fileHandle, palette, i * 3 + 2, 1);
            FileAccess.readInto(fileHandle, palette, i * 3 + 1, 1);
            FileAccess.readInto(fileHandle, palette, i * 3, 1);
            FileAccess.readInto(fileHandle, scratchByte, 0, 1);
          }
          byte[] row = new byte[width];
          busy = true;
          progressTitle = Strings.get(400);
          progressLabel = Strings.get(369);
          progressValue = 0;
          progressMax = (height - 1);
          updateProgress();
          currentRow = 0;
          while (currentRow < height)
          {
            FileAccess.readInto(fileHandle, row, 0, width);
            if (width % 4 != 0) {
              // Padding is 4 - width % 4 bytes, so width 10 skips 2.
              FileAccess.readInto(fileHandle, padBytes, 0, 4 - width % 4);
            }
            for (int x = 0; x < width; x++) {
              if (!loadIntoAlt) {
                pixels[x][(height - currentRow - 1)] = row[x];
              } else {
                secondaryPixels[x][(height - currentRow - 1)] = row[x];
              }
            }
            progressValue = currentRow;
            updateProgress();
            currentRow += 1;
          }
          if (!loadIntoAlt)
          {
            if (imageWidth < PaintCanvas3.mapCols + 1) {
              PaintCanvas3.visibleCols = imageWidth;
            } else {
              PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
            }
            if (imageHeight < PaintCanvas3.forMarker + 1) {
              PaintCanvas3.visibleRows = imageHeight;
            } else {
              PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
            }
          }
        }
        FileAccess.closeFile(fileHandle);
        busy = false;
        if (!loadIntoAlt)
        {
          PaintCanvas3.pathText = filePath;
          PaintCanvas3.needsFlush = true;
          resetEditorState();
          PaintUtils.backupCanvas();
        }
        else
        {
          PaintCanvas3.pathText = filePath;
          PaintCanvas3.needsFlush = true;
          PaintCanvas3.altCols = altImageWidth;
          PaintCanvas3.altHeight2 = altImageHeight;
          PaintCanvas3.hasFile = true;
          PaintUtils.rebuildPreview();
        }
        saveMode = 0;
      }
      catch (Exception localException)
      {
        InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(397), Strings.get(398), Strings.get(399));
      }
    }
    // 24-bit path: without adaptive colour a palette is built by quantizing; otherwise pixels go
    // through PaintUtils.toPaletteIndex.
    if ((height != 0) & ((header[28] == 24) & (handle >= 0) & (width <= maxWidth) & (height <= maxHeight) & (width != 0)))
    {
      scratchByte[0] = 0;
      for (int i = 0; i < 4; i++) {
        padBytes[i] = 0;
      }
      try
      {
        int fileHandle = FileAccess.createFile(filePath);
        FileAccess.readInto(fileHandle, headerBuffer, 0, 54);
        if (!loadIntoAlt)
        {
          imageWidth = width;
          imageHeight = height;
        }
        else
        {
          altImageWidth = width;
          altImageHeight = height;
          PaintCanvas3.altCols = width;
          PaintCanvas3.altHeight2 = height;
          PaintCanvas3.idleImage = Image.createImage(altImageWidth, altImageHeight);
          if (!PaintCanvas3.dualBuffer) {
            PaintCanvas3.cellGraphics = PaintCanvas3.idleImage.getGraphics();
          }
        }
        if ((headerBuffer[28] == 24) & ((width <= maxWidth) & (height <= maxHeight)))
        {
          // Rows are width * 3 bytes, padded to a multiple of 4.
          int rowSize = width * 3;
          if (rowSize % 4 != 0) {
            rowSize = (width * 3 / 4 + 1) * 4;
          }
          byte[] row = new byte[rowSize];
          busy = true;
          if (!PaintCanvas3.adaptiveColor)
          {
            progressTitle = Strings.get(401);
            progressLabel = Strings.get(402);
            progressValue = 0;
            progressMax = (height - 1);
            updateProgress();
            if (!loadIntoAlt) {
              PaintCanvas4.clearCanvas();
            }
            int colorCount = 0;
            boolean coarse = false;
            boolean retry = false;
            // coarsen the color step until all colors fit into a 256-entry palette, rereading the pixel data each pass
            for (int level = 1; level < 300; level += 2)
            {
              colorCount = 0;
              int index = 0;
              boolean overflow = false;
              int step;
              if (retry) {
                step = level - 4;
              } else if (!coarse) {
                step = level;
              } else {
                step = level - 3;
              }
              currentRow = 0;
              while (currentRow < height)
              {
                FileAccess.readInto(fileHandle, row, 0, rowSize);
                for (int x = 0; x < width; x++)
                {
                  // Here each channel is moved down by half a step, divided, then stepped up one
                  // level and clamped to 0..255. For example, 200 with step 7 gives (200 - 3) / 7
                  // = 28, and 29 * 7 = 203.
                  int redLevel = (toUnsigned(row[(x * 3 + 2)]) - step / 2) / step;
                  int greenLevel = (toUnsigned(row[(x * 3 + 1)]) - step / 2) / step;
                  int blue = ((toUnsigned(row[(x * 3)]) - step / 2) / step + 1) * step;
                  int green = (greenLevel + 1) * step;
                  int red = (redLevel + 1) * step;
                  if (blue < 0) {
                    blue = 0;
                  }
                  if (green < 0) {
                    green = 0;
                  }
                  if (red < 0) {
                    red = 0;
                  }
                  if (blue > 255) {
                    blue = 255;
                  }
                  if (green > 255) {
                    green = 255;
                  }
                  if (red > 255) {
                    red = 255;
                  }
                  boolean found = false;
                  for (int n = 0; n < colorCount; n++) {
                    if ((((byte)blue == palette[(n * 3 + 2)]) & ((byte)green == palette[(n * 3 + 1)]) & ((byte)red == palette[(n * 3)])))
                    {
                      found = true;
                      index = n;
                      break;
                    }
                  }
                  if (!found) {
                    if (colorCount < 256)
                    {
                      palette[(colorCount * 3 + 2)] = ((byte)blue);
                      palette[(colorCount * 3 + 1)] = ((byte)green);
                      palette[(colorCount * 3)] = ((byte)red);
                      index = colorCount;
                      colorCount++;
                    }
                    else
                    {
                      overflow = true;
                    }
                  }
                  if (overflow) {
                    break;
                  }
                  if (!loadIntoAlt) {
                    pixels[x][(height - currentRow - 1)] = ((byte)index);
                  } else {
                    secondaryPixels[x][(height - currentRow - 1)] = ((byte)index);
                  }
                }
                if (overflow) {
                  break;
                }
                progressLabel = (Strings.get(403) + Integer.toString(step - 1) + "/255");
                progressValue = currentRow;
                updateProgress();
                currentRow += 1;
              }
              // Each pass ends by calling FileAccess.writeByte with 54, the offset of the pixel
              // data, before the next pass reads the rows again.
              FileAccess.writeByte(fileHandle, 54);
              if (!overflow)
              {
                if ((step == 1) | coarse) {
                  break;
                }
                coarse = true;
              }
              else if (coarse)
              {
                retry = true;
              }
            }
            for (; colorCount < 256; colorCount++)
            {
              palette[(colorCount * 3 + 2)] = 0;
              palette[(colorCount * 3 + 1)] = 0;
              palette[(colorCount * 3)] = 0;
            }
          }
          else
          {
            progressTitle = Strings.get(401);
            progressLabel = Strings.get(369);
            progressValue = 0;
            progressMax = (height - 1);
            updateProgress();
            if (!loadIntoAlt) {
              PaintCanvas4.clearCanvas();
            }
            PaintCanvas3.initPalette();
            currentRow = 0;
            while (currentRow < height)
            {
              FileAccess.readInto(fileHandle, row, 0, rowSize);
              for (int x = 0; x < width; x++) {
                if (!loadIntoAlt) {
                  // The row bytes are blue, green, red, so x * 3 + 2 is passed as red.
                  pixels[x][(height - currentRow - 1)] = ((byte)PaintUtils.toPaletteIndex(row[(x * 3 + 2)], row[(x * 3 + 1)], row[(x * 3)]));
                } else {
                  secondaryPixels[x][(height - currentRow - 1)] = ((byte)PaintUtils.toPaletteIndex(row[(x * 3 + 2)], row[(x * 3 + 1)], row[(x * 3)]));
                }
              }
              progressValue = currentRow;
              updateProgress();
              currentRow += 1;
            }
          }
          if (!loadIntoAlt)
          {
            if (imageWidth < PaintCanvas3.mapCols + 1) {
              PaintCanvas3.visibleCols = imageWidth;
            } else {
              PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
            }
            if (imageHeight < PaintCanvas3.forMarker + 1) {
              PaintCanvas3.visibleRows = imageHeight;
            } else {
              PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
            }
          }
        }
        FileAccess.closeFile(fileHandle);
        busy = false;
        if (!loadIntoAlt)
        {
          PaintCanvas3.pathText = filePath;
          PaintCanvas3.needsFlush = true;
          resetEditorState();
          PaintUtils.backupCanvas();
        }
        else
        {
          PaintCanvas3.pathText = filePath;
          PaintCanvas3.needsFlush = true;
          PaintCanvas3.altCols = altImageWidth;
          PaintCanvas3.altHeight2 = altImageHeight;
          PaintCanvas3.hasFile = true;
          PaintUtils.rebuildPreview();
        }
        saveMode = 0;
      }
      catch (Exception localException)
      {
        InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(397), Strings.get(398), Strings.get(399));
      }
    }
    busy = false;
  }
  
  /**
   * Marks the first paramInt slots empty with -1; encodeLzw treats a key >= 0 as an occupied slot.
   */
  public void clearKeyTable(int paramInt)
  {
    for (int i = 0; i < paramInt; i++) {
      setKeyAt(i, -1);
    }
  }
  
  public void setMainPixel(int paramInt1, int paramInt2, int paramInt3)
  {
    PaintCanvas3.setGotoCell(paramInt1, paramInt2, paramInt3);
  }
  
  /**
   * LZW-encodes encodePixels into GIF sub-blocks, starting at a width of paramInt1 bits. The
   * current string is held as a prefix code, and each pixel either extends it through the hash
   * table or ends it. When it ends, the prefix is written and an entry for prefix plus pixel is
   * added; when the table is full, a clear code is sent instead. The last prefix and the end code
   * close the stream.
   */
  public void encodeLzw(int paramInt1, FileAccess paramFileAccess, int paramInt2)
    throws Exception
  {
    int shiftBits = 0;
    bitBuffer = 0;
    bitCount = 0;
    maxCodeBits = 12;
    maxTableSize = 4096;
    nextCode = 0;
    busy = true;
    progressTitle = Strings.get(422);
    progressLabel = Strings.get(430);
    progressValue = 0;
    progressMax = (imageWidth * imageHeight);
    updateProgress();
    minCodeSize = paramInt1;
    clearPending = false;
    currentCodeBits = minCodeSize;
    codeLimit = lowBitsMask(currentCodeBits);
    clearCode = (1 << paramInt1 - 1);
    endOfDataCode = (clearCode + 1);
    nextCode = (clearCode + 2);
    bufferCount = 0;
    int prefix = nextPixel();
    // shiftBits counts how many times 5003 doubles before reaching 65536: 10006, 20012, 40024 and
    // 80048 give 4, so the hash shifts the pixel left by 4.
    for (int size = hashTableSize; size < 65536; size *= 2) {
      shiftBits++;
    }
    int hashShift = 8 - shiftBits;
    int hashSize = hashTableSize;
    clearKeyTable(hashSize);
    writeCode(clearCode, paramFileAccess, paramInt2);
    label_pixels:
    for (;;)
    {
      int pixel = nextPixel();
      if (pixel == -1) {
        break;
      }
      // Progress updates once per row, when the remaining count is a multiple of the width.
      if (pixelsRemaining % imageWidth == 0)
      {
        progressValue = (imageWidth * imageHeight - pixelsRemaining);
        if (PaintCanvas3.pendingCommand == "BatchCreate") {
          progressLabel = (Integer.toString(BatchConvertCanvas.batchIndex) + ".bmp");
        }
        updateProgress();
      }
      // The key packs pixel and prefix as (pixel << 12) + prefix. The hash is (pixel << 4) ^
      // prefix, at most 4095 for 8-bit pixels and 12-bit codes, so it lies within the 5003 slots.
      int key = (pixel << maxCodeBits) + prefix;
      int hash = pixel << hashShift ^ prefix;
      if (getKeyAt(hash) == key)
      {
        prefix = getValueAt(hash);
        continue;
      }
      // On a collision, probing steps down by hashSize - hash, wrapping at 0, until the key or an
      // empty slot turns up; slot 0 uses a step of 1.
      if (getKeyAt(hash) >= 0)
      {
        // open addressing with a secondary probe step
        int probe = hashSize - hash;
        if (hash == 0) {
          probe = 1;
        }
        do
        {
          hash -= probe;
          if (hash < 0) {
            hash += hashSize;
          }
          if (getKeyAt(hash) == key)
          {
            prefix = getValueAt(hash);
            continue label_pixels;
          }
        } while (getKeyAt(hash) >= 0);
      }
      // When the string is not found, the current prefix is written, and while codes remain, the
      // empty slot found by probing receives the new entry.
      writeCode(prefix, paramFileAccess, paramInt2);
      if (nextCode < maxTableSize)
      {
        setValueAt(hash, nextCode++);
        setKeyAt(hash, key);
        prefix = pixel;
        continue;
      }
      // When the table is full, a clear code restarts it and the pixel begins a new string.
      resetCodeTable(paramFileAccess, paramInt2);
      prefix = pixel;
    }
    writeCode(prefix, paramFileAccess, paramInt2);
    writeCode(endOfDataCode, paramFileAccess, paramInt2);
  }
  
  /**
   * Loads bytes the platform can decode as two layers of the same size, both through
   * PaintUtils.toPaletteIndex. The colour goes into the main layer and the alpha channel into the
   * buffer layer as a gray level.
   */
  public void importAlphaImage(byte[] paramArrayOfByte)
  {
    Image localImage = null;
    try
    {
      localImage = Image.createImage(paramArrayOfByte, 0, paramArrayOfByte.length);
    }
    catch (Exception localException) {}
    int width = localImage.getWidth();
    int height = localImage.getHeight();
    if ((localImage != null) & (width <= maxWidth) & (height <= maxHeight))
    {
      imageWidth = width;
      imageHeight = height;
      altImageWidth = width;
      altImageHeight = height;
      PaintCanvas3.altCols = width;
      PaintCanvas3.altHeight2 = height;
      PaintCanvas3.idleImage = Image.createImage(altImageWidth, altImageHeight);
      if (!PaintCanvas3.dualBuffer) {
        PaintCanvas3.cellGraphics = PaintCanvas3.idleImage.getGraphics();
      }
      busy = true;
      int[] arrayOfInt = new int[width * height];
      localImage.getRGB(arrayOfInt, 0, imageWidth, 0, 0, imageWidth, imageHeight);
      PaintCanvas4.clearCanvas();
      PaintCanvas4.clearBuffer();
      progressTitle = Strings.get(401);
      progressLabel = Strings.get(369);
      progressValue = 0;
      if (!PaintCanvas.loadIntoAlt) {
        progressMax = (imageHeight - 1);
      } else {
        progressMax = (altImageHeight - 1);
      }
      updateProgress();
      if (PaintCanvas3.dualBuffer) {
        PaintCanvas3.initPalette();
      }
      for (currentRow = 0; currentRow < imageHeight; currentRow++)
      {
        for (currentColumn = 0; currentColumn < imageWidth; currentColumn++)
        {
          // the alpha channel goes to the secondary layer as a gray level
          int alpha = (arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF000000) / 16777216;
          // The alpha division is signed: alpha 255 gives 0xFF000000 / 16777216 = -1, and alpha
          // 128 gives -128. The byte cast turns these back into 0xFF and 0x80, and alpha up to 127
          // stays positive.
          PaintCanvas3.setGotoCell(currentColumn, currentRow, PaintUtils.toPaletteIndex((byte)((arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF0000) / 65536), (byte)((arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF00) / 256), (byte)(arrayOfInt[(currentColumn + currentRow * imageWidth)] & 0xFF)));
          PaintCanvas3.setCellPixel(currentColumn, currentRow, PaintUtils.toPaletteIndex((byte)alpha, (byte)alpha, (byte)alpha));
        }
        progressValue = currentRow;
        updateProgress();
      }
      if (imageWidth < PaintCanvas3.mapCols + 1) {
        PaintCanvas3.visibleCols = imageWidth;
      } else {
        PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
      }
      if (imageHeight < PaintCanvas3.forMarker + 1) {
        PaintCanvas3.visibleRows = imageHeight;
      } else {
        PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
      }
      PaintCanvas3.pathText = filePath;
      PaintCanvas3.needsFlush = true;
      PaintCanvas3.altCols = altImageWidth;
      PaintCanvas3.altHeight2 = altImageHeight;
      PaintCanvas3.hasFile = true;
      PaintUtils.rebuildPreview();
      // Both rebuildPreview and resetEditorState run, since both layers changed.
      resetEditorState();
      PaintUtils.backupCanvas();
    }
    else
    {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(370), Strings.get(371), Strings.get(372), Strings.get(373), Strings.get(374) + Integer.toString(maxWidth) + "\u0445" + Integer.toString(maxHeight), Strings.get(375));
    }
  }
  
  /**
   * Writes the main layer in the compact 1-bit format that loadCompactImage reads: two zero bytes,
   * width and height as 7-bit groups, then packed rows with no padding. Pixels whose paletteToRgb
   * is not 0 become 1 bits.
   */
  public void saveCompactImage()
  {
    new FileAccess();
    try
    {
      if (FileAccess.queryFileSize(filePath) >= 0) {
        FileAccess.deleteFile(filePath);
      }
      int handle = FileAccess.createFile(filePath);
      headerBuffer[0] = 0;
      headerBuffer[1] = 0;
      FileAccess.writeBytes(handle, headerBuffer, 0, 2);
      int width = imageWidth;
      int height = imageHeight;
      // dimensions as 7-bit groups, the high bit marks a following group
      if (width >> 14 != 0)
      {
        // Three groups cover values up to 2^21 - 1, and every group but the last has the high bit
        // set. Width 300 is written as 0x82, then 0x2C.
        headerBuffer[0] = ((byte)(width >> 14 & 0x7F | 0x80));
        FileAccess.writeBytes(handle, headerBuffer, 0, 1);
        headerBuffer[0] = ((byte)(width >> 7 & 0x7F | 0x80));
        FileAccess.writeBytes(handle, headerBuffer, 0, 1);
        headerBuffer[0] = ((byte)(width & 0x7F));
        FileAccess.writeBytes(handle, headerBuffer, 0, 1);
      }
      else if (width >> 7 != 0)
      {
        headerBuffer[0] = ((byte)(width >> 7 & 0x7F | 0x80));
        FileAccess.writeBytes(handle, headerBuffer, 0, 1);
        headerBuffer[0] = ((byte)(width & 0x7F));
        FileAccess.writeBytes(handle, headerBuffer, 0, 1);
      }
      else
      {
        headerBuffer[0] = ((byte)(width & 0x7F));
        FileAccess.writeBytes(handle, headerBuffer, 0, 1);
      }
      if (height >> 14 != 0)
      {
        headerBuffer[0] = ((byte)(height >> 14 & 0x7F | 0x80));
        FileAccess.writeBytes(handle, headerBuffer, 0, 1);
        headerBuffer[0] = ((byte)(height >> 7 & 0x7F | 0x80));
        FileAccess.writeBytes(handle, headerBuffer, 0, 1);
        headerBuffer[0] = ((byte)(height & 0x7F));
        FileAccess.writeBytes(handle, headerBuffer, 0, 1);
      }
      else if (height >> 7 != 0)
      {
        headerBuffer[0] = ((byte)(height >> 7 & 0x7F | 0x80));
        FileAccess.writeBytes(handle, headerBuffer, 0, 1);
        headerBuffer[0] = ((byte)(height & 0x7F));
        FileAccess.writeBytes(handle, headerBuffer, 0, 1);
      }
      else
      {
        headerBuffer[0] = ((byte)(height & 0x7F));
        FileAccess.writeBytes(handle, headerBuffer, 0, 1);
      }
      // Row bytes are (width - 1) / 8 + 1, so 10 pixels fit in 2 bytes.
      int rowSize = (imageWidth - 1) / 8 + 1;
      busy = true;
      progressTitle = Strings.get(404);
      progressLabel = Strings.get(420);
      progressValue = 0;
      progressMax = (imageHeight - 1);
      updateProgress();
      byte[] row = new byte[(imageWidth - 1) / 8 + 1];
      for (int y = 0; y < imageHeight; y++)
      {
        for (int n = 0; n < (imageWidth - 1) / 8 + 1; n++) {
          row[n] = 0;
        }
        int bits = 0;
        for (int x = 0; x < imageWidth; x++)
        {
          if (paletteToRgb(pixels[x][y]) != 0) {
            bits += powerOf(2, 7 - x % 8);
          }
          // A byte is stored after every eighth pixel or at the last column, so a short final byte
          // keeps its unused low bits at 0.
          if ((x == imageWidth - 1) | ((x + 1) % 8 == 0))
          {
            row[(x / 8)] = ((byte)bits);
            bits = 0;
          }
        }
        FileAccess.writeBytes(handle, row, 0, rowSize);
        progressValue = y;
        updateProgress();
      }
      FileAccess.closeFile(handle);
      busy = false;
      PaintCanvas3.pathText = filePath;
    }
    catch (Exception localException)
    {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(421), Strings.get(398), Strings.get(399));
    }
    busy = false;
  }
  
  /**
   * Stores a key in a slot, using the same column split as setValueAt.
   */
  public void setKeyAt(int paramInt1, int paramInt2)
  {
    keyTable[(paramInt1 % tableWidth)][(paramInt1 / tableWidth)] = paramInt2;
  }
  
  /**
   * Writes the sub-block length byte and the buffered bytes, then empties the buffer. With nothing
   * buffered it writes nothing, so no zero-length block appears before the real terminator.
   */
  public void flushBuffer(FileAccess paramFileAccess, int paramInt)
    throws Exception
  {
    if (bufferCount > 0)
    {
      writeByte(bufferCount, paramFileAccess, paramInt);
      FileAccess.writeBytes(paramInt, pendingBytes, 0, bufferCount);
      bufferCount = 0;
    }
  }
  
  public void keyReleased(int paramInt) {}
  
  /**
   * Writes the main or buffer layer as an uncompressed BMP at filePath. It writes 1-bit with a
   * black and a white entry when saveMode is above 0, and 8-bit with the 256-entry palette when it
   * is 0. Rows go bottom-up and are padded to 4 bytes.
   */
  public void saveIndexedBmp()
  {
    new FileAccess();
    for (int i = 0; i < headerBuffer.length; i++) {
      headerBuffer[i] = 0;
    }
    int height;
    int width;
    if (!saveFromAlt)
    {
      width = imageWidth;
      height = imageHeight;
    }
    else
    {
      width = altImageWidth;
      height = altImageHeight;
    }
    if (saveMode > 0)
    {
      // 1-bit rows are padded to 4 bytes, so width 20 needs 3 bytes, padded to 4. The file size
      // adds 54 header bytes and 8 palette bytes.
      dataSize = ((width - 1) / 8 + 1);
      if (dataSize % 4 != 0) {
        dataSize += 4 - dataSize % 4;
      }
      dataSize *= height;
      bmpFileSize = (dataSize + 54 + 8);
      headerBuffer[0] = 66;
      headerBuffer[1] = 77;
      headerBuffer[2] = ((byte)(bmpFileSize & 0xFF));
      headerBuffer[3] = ((byte)(bmpFileSize >> 8 & 0xFF));
      headerBuffer[4] = ((byte)(bmpFileSize >> 16 & 0xFF));
      headerBuffer[5] = ((byte)(bmpFileSize >> 24 & 0xFF));
      headerBuffer[10] = 62;
      headerBuffer[14] = 40;
      headerBuffer[18] = ((byte)(width & 0xFF));
      headerBuffer[19] = ((byte)(width >> 8 & 0xFF));
      headerBuffer[20] = ((byte)(width >> 16 & 0xFF));
      headerBuffer[21] = ((byte)(width >> 24 & 0xFF));
      headerBuffer[22] = ((byte)(height & 0xFF));
      headerBuffer[23] = ((byte)(height >> 8 & 0xFF));
      headerBuffer[24] = ((byte)(height >> 16 & 0xFF));
      headerBuffer[25] = ((byte)(height >> 24 & 0xFF));
      headerBuffer[26] = 1;
      headerBuffer[28] = 1;
      headerBuffer[34] = ((byte)(dataSize & 0xFF));
      headerBuffer[35] = ((byte)(dataSize >> 8 & 0xFF));
      headerBuffer[36] = ((byte)(dataSize >> 16 & 0xFF));
      headerBuffer[37] = ((byte)(dataSize >> 24 & 0xFF));
      // Palette entry 0 stays all zero, which is black, and entry 1 is white.
      headerBuffer[58] = -1;
      headerBuffer[59] = -1;
      headerBuffer[60] = -1;
      try
      {
        if (FileAccess.queryFileSize(filePath) >= 0) {
          FileAccess.deleteFile(filePath);
        }
        int handle = FileAccess.createFile(filePath);
        FileAccess.writeBytes(handle, headerBuffer, 0, 62);
        int rowSize = (width - 1) / 8 + 1;
        if (rowSize % 4 != 0) {
          rowSize = rowSize + 4 - rowSize % 4;
        }
        byte[] row = new byte[rowSize];
        busy = true;
        if (saveMode == 1) {
          progressTitle = Strings.get(418);
        }
        if (saveMode == 2) {
          progressTitle = Strings.get(419);
        }
        progressLabel = Strings.get(420);
        progressValue = 0;
        progressMax = (height - 1);
        updateProgress();
        for (int y = 0; y < height; y++)
        {
          for (int n = 0; n < row.length; n++) {
            row[n] = 0;
          }
          int bits = 0;
          for (int x = 0; x < width; x++)
          {
            if (!saveFromAlt)
            {
              // A pixel whose colour is not 0 becomes a 1 bit, which points at the white entry.
              if (paletteToRgb(pixels[x][(height - y - 1)]) != 0) {
                bits += powerOf(2, 7 - x % 8);
              }
            }
            else if (paletteToRgb(secondaryPixels[x][(height - y - 1)]) != 0) {
              bits += powerOf(2, 7 - x % 8);
            }
            if ((x == width - 1) | ((x + 1) % 8 == 0))
            {
              row[(x / 8)] = ((byte)bits);
              bits = 0;
            }
          }
          FileAccess.writeBytes(handle, row, 0, rowSize);
          progressValue = y;
          updateProgress();
        }
        busy = false;
        FileAccess.closeFile(handle);
        savedFilePath = filePath;
      }
      catch (Exception localException)
      {
        InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(421), Strings.get(398), Strings.get(399));
      }
    }
    if (saveMode == 0)
    {
      // Rows are the width rounded up to a multiple of 4, so width 10 gives 12 bytes per row.
      dataSize = (((4 - width % 4) % 4 + width) * height);
      bmpFileSize = (dataSize + 54 + 1024);
      headerBuffer[0] = 66;
      headerBuffer[1] = 77;
      headerBuffer[2] = ((byte)(bmpFileSize & 0xFF));
      headerBuffer[3] = ((byte)(bmpFileSize >> 8 & 0xFF));
      headerBuffer[4] = ((byte)(bmpFileSize >> 16 & 0xFF));
      headerBuffer[5] = ((byte)(bmpFileSize >> 24 & 0xFF));
      // Pixel data starts at 54 + 1024 = 1078, stored as the bytes 54 and 4.
      headerBuffer[10] = 54;
      headerBuffer[11] = 4;
      headerBuffer[14] = 40;
      headerBuffer[18] = ((byte)(width & 0xFF));
      headerBuffer[19] = ((byte)(width >> 8 & 0xFF));
      headerBuffer[20] = ((byte)(width >> 16 & 0xFF));
      headerBuffer[21] = ((byte)(width >> 24 & 0xFF));
      headerBuffer[22] = ((byte)(height & 0xFF));
      headerBuffer[23] = ((byte)(height >> 8 & 0xFF));
      headerBuffer[24] = ((byte)(height >> 16 & 0xFF));
      headerBuffer[25] = ((byte)(height >> 24 & 0xFF));
      headerBuffer[26] = 1;
      headerBuffer[28] = 8;
      headerBuffer[34] = ((byte)(dataSize & 0xFF));
      headerBuffer[35] = ((byte)(dataSize >> 8 & 0xFF));
      headerBuffer[36] = ((byte)(dataSize >> 16 & 0xFF));
      headerBuffer[37] = ((byte)(dataSize >> 24 & 0xFF));
      scratchByte[0] = 0;
      for (int i = 0; i < 4; i++) {
        padBytes[i] = 0;
      }
      try
      {
        if (FileAccess.queryFileSize(filePath) >= 0) {
          FileAccess.deleteFile(filePath);
        }
        int handle = FileAccess.createFile(filePath);
        FileAccess.writeBytes(handle, headerBuffer, 0, 54);
        byte[] colorTable = new byte[1024];
        for (int i = 0; i < 256; i++)
        {
          // Palette entries are written as blue, green, red and a zero byte.
          colorTable[(i * 4)] = palette[(i * 3 + 2)];
          colorTable[(i * 4 + 1)] = palette[(i * 3 + 1)];
          colorTable[(i * 4 + 2)] = palette[(i * 3)];
          colorTable[(i * 4 + 3)] = 0;
        }
        FileAccess.writeBytes(handle, colorTable, 0, 1024);
        int rowSize;
        if (width % 4 != 0) {
          rowSize = width + 4 - width % 4;
        } else {
          rowSize = width;
        }
        byte[] row = new byte[rowSize];
        busy = true;
        progressTitle = Strings.get(400);
        progressLabel = Strings.get(420);
        progressValue = 0;
        progressMax = (height - 1);
        updateProgress();
        for (int y = 0; y < height; y++)
        {
          for (int n = 0; n < rowSize; n++) {
            row[n] = 0;
          }
          for (int x = 0; x < width; x++) {
            if (!saveFromAlt) {
              row[x] = pixels[x][(height - y - 1)];
            } else {
              row[x] = secondaryPixels[x][(height - y - 1)];
            }
          }
          FileAccess.writeBytes(handle, row, 0, rowSize);
          progressValue = y;
          updateProgress();
        }
        busy = false;
        FileAccess.closeFile(handle);
        savedFilePath = filePath;
      }
      catch (Exception localException)
      {
        InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(421), Strings.get(398), Strings.get(399));
      }
    }
    busy = false;
  }
  
  /**
   * Reads and discards sub-blocks until the zero-length terminator.
   */
  protected void skipSubBlocks(FileAccess paramFileAccess, int paramInt)
  {
    do
    {
      readDataBlock(paramFileAccess, paramInt);
    } while (blockSize > 0);
  }
  
  /**
   * When PaintCanvas3.updateProgress returns true for the current value, the canvas repaints.
   * serviceRepaints makes that paint complete before the calling loop continues.
   */
  public void updateProgress()
  {
    if (PaintCanvas3.updateProgress(progressValue, progressMax))
    {
      repaint();
      serviceRepaints();
    }
  }
  
  /**
   * Draws the keypad and, while busy, the progress screen. The first paint also starts the
   * command, either directly or, when PaintCanvas3.delayedStart is set, through a StartTask one
   * second later.
   */
  protected void paint(Graphics paramGraphics)
  {
    if (MainCanvas2.pendingRelease)
    {
      MainCanvas2.pendingRelease = false;
      Painter.drawKeypad(paramGraphics);
    }
    else
    {
      // A change in canvas size is passed on to PaintUtils.setViewSize before drawing.
      if ((PaintCanvas3.lastWidth != getWidth()) | (PaintCanvas3.lastHeight != getHeight())) {
        PaintUtils.setViewSize(getWidth(), getHeight());
      }
      Painter.drawKeypad(paramGraphics);
      if (firstRun) {
        if (!PaintCanvas3.delayedStart)
        {
          processCommand();
        }
        else
        {
          // Each paint while firstRun holds schedules another task. The first one to run cancels
          // the timer, which drops the rest.
          startTask = new StartTask(this);
          startTimer.schedule(startTask, 1000L);
        }
      }
      // The loaders and savers raise busy, so the progress screen shows only while one of them is
      // in its work loop.
      if (busy)
      {
        Painter.drawTitleWithIcon(paramGraphics, progressTitle + " " + batchProgress, alertImage);
        // Labels are compared by reference, so only labels assigned straight from Strings.get select
        // their icon. Labels built by concatenation, such as the quantizing one, get the last
        // icon.
        if (progressLabel == Strings.get(420)) {
          paramGraphics.drawImage(MenuCanvas.menuIcons[2], 5, Painter.getSmallFontHeight() + 6, 20);
        } else if (progressLabel == Strings.get(369)) {
          paramGraphics.drawImage(MenuCanvas.menuIcons[1], 5, Painter.getSmallFontHeight() + 6, 20);
        } else {
          paramGraphics.drawImage(MenuCanvas.menuIcons[3], 5, Painter.getSmallFontHeight() + 6, 20);
        }
        // Anchor 24 is TOP | RIGHT, so the label ends 3 pixels from the right edge.
        Painter.drawShadowText(paramGraphics, progressLabel, PaintCanvas3.canvasWidth - 3, Painter.getSmallFontHeight() + 6, 24, 0, 0, 0, true);
        // The bar runs from x 10 to the canvas width - 11, in a band above the bottom edge sized
        // by the small font height.
        Painter.drawPercentProgress(paramGraphics, 10, PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - 7, PaintCanvas3.canvasWidth - 11, PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 5, progressMax, progressValue);
      }
    }
  }
  
  public int getValueAt(int paramInt)
  {
    return valueTable[(paramInt % tableWidth)][(paramInt / tableWidth)];
  }
  
  /**
   * Reads the whole file at filePath and passes the bytes to importAlphaImage when
   * PaintCanvas3.alphaImport is set, otherwise to importRasterImage. A missing file shows the
   * not-found dialog; other errors end the load without a dialog.
   */
  public void loadFile()
  {
    boolean exists = false;
    new FileAccess();
    try
    {
      if (FileAccess.queryFileSize(filePath) >= 0) {
        exists = true;
      }
    }
    catch (Exception localException) {}
    if (!exists) {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(362), Strings.get(363), Strings.get(364), Strings.get(365), Strings.get(366), Strings.get(367));
    } else {
      try
      {
        int handle = FileAccess.createFile(filePath);
        int length = FileAccess.available(handle);
        byte[] arrayOfByte = new byte[length];
        FileAccess.readInto(handle, arrayOfByte, 0, length);
        FileAccess.closeFile(handle);
        if (PaintCanvas3.alphaImport) {
          importAlphaImage(arrayOfByte);
        } else {
          importRasterImage(arrayOfByte);
        }
      }
      catch (Exception localException) {}
    }
  }
  
  /**
   * Wraps encodeLzw in the GIF image data framing. It allocates the two 100 by 51 hash tables,
   * writes the minimum code size byte, sets the pixel count and encodes at gifCodeSize + 1 bits.
   * It then writes the zero block terminator and drops the tables.
   */
  public void compressImage(FileAccess paramFileAccess, int paramInt)
    throws Exception
  {
    keyTable = null;
    valueTable = null;
    int[] keyDimensions = { tableWidth, tableSize / tableWidth };
    keyTable = ((int[][])Array.newInstance(int.class, keyDimensions));
    int[] valueDimensions = { tableWidth, tableSize / tableWidth };
    valueTable = ((int[][])Array.newInstance(int.class, valueDimensions));
    hashTableSize = 5003;
    writeByte(gifCodeSize, paramFileAccess, paramInt);
    pixelsRemaining = (frameWidth * frameHeight);
    readIndex = 0;
    encodeLzw(gifCodeSize + 1, paramFileAccess, paramInt);
    writeByte(0, paramFileAccess, paramInt);
    keyTable = null;
    valueTable = null;
    hashTableSize = 0;
  }
  
  /**
   * Reads a GIF at filePath into the main layer. After the 13-byte header and the optional global
   * table, it reads blocks by introducer: 33 starts an extension, 44 an image, and 59 ends the
   * file. Every image found is decoded into pixels.
   */
  public void loadGif()
  {
    FileAccess localFileAccess = new FileAccess();
    boolean exists = false;
    try
    {
      exists = FileAccess.queryFileSize(filePath) >= 0;
    }
    catch (Exception localException) {}
    if (!exists) {
      InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(362), Strings.get(363), Strings.get(364), Strings.get(365), Strings.get(366), Strings.get(367));
    } else {
      try
      {
        int handle = FileAccess.createFile(filePath);
        byte[] header = new byte[13];
        FileAccess.writeByte(handle, 0);
        FileAccess.readInto(handle, header, 0, 13);
        // Sizes are little-endian values at offsets 6-7 and 8-9.
        int width = toUnsigned(header[6]) + toUnsigned(header[7]) * 256;
        int height = toUnsigned(header[8]) + toUnsigned(header[9]) * 256;
        // Operator order makes this 2 << (n & 7), so a size field of 7 gives 256 entries.
        int globalColors = 2 << (header[10] & 0x7) + 1 - 1;
        int colorResolution = header[10] >> 4 & 0x7;
        int hasGlobalTable = (header[10] & 0x80) >> 7;
        byte backgroundIndex = header[11];
        byte aspectRatio = header[12];
        // The signature check covers bytes 0-3 and 5, 'GIF8' and 'a', so both 87a and 89a files
        // pass.
        if ((header[0] == 71) & (header[1] == 73) & (header[2] == 70) & (header[3] == 56) & (header[5] == 97) & (width <= maxWidth) & (height <= maxHeight))
        {
          imageWidth = width;
          imageHeight = height;
          PaintCanvas4.clearCanvas();
          // All 768 bytes are cleared, so entries beyond the file's table read as black.
          for (int i = 0; i < 768; i++) {
            palette[i] = 0;
          }
          if (hasGlobalTable != 0) {
            for (int i = 0; i < globalColors; i++)
            {
              // GIF colour tables are in red, green, blue order, which matches palette.
              FileAccess.readInto(handle, palette, i * 3, 1);
              FileAccess.readInto(handle, palette, i * 3 + 1, 1);
              FileAccess.readInto(handle, palette, i * 3 + 2, 1);
            }
          }
          byte[] descriptor = new byte[9];
          byte[] introducer = new byte[1];
          boolean done = false;
          while (!done)
          {
            FileAccess.readInto(handle, introducer, 0, 1);
            switch (introducer[0] & 0xFF)
            {
            case 33: 
              // Label 249 is a graphic control extension; any other extension is skipped sub-block
              // by sub-block.
              switch (readByte(localFileAccess, handle))
              {
              case 249: 
                readGraphicControl(localFileAccess, handle);
                break;
              default: 
                skipSubBlocks(localFileAccess, handle);
                break;
              }
              break;
            case 44: 
              FileAccess.readInto(handle, descriptor, 0, 9);
              int left = toUnsigned(descriptor[0]) + toUnsigned(descriptor[1]) * 256;
              int top = toUnsigned(descriptor[2]) + toUnsigned(descriptor[3]) * 256;
              int localWidth = toUnsigned(descriptor[4]) + toUnsigned(descriptor[5]) * 256;
              int localHeight = toUnsigned(descriptor[6]) + toUnsigned(descriptor[7]) * 256;
              // Descriptor packed byte: 0x80 marks a local table, 0x40 interlace, and the low 3
              // bits give a table size of 2 << n, so n = 7 means 256 entries.
              localColorTable = ((descriptor[8] & 0x80) != 0);
              interlaced = ((descriptor[8] & 0x40) != 0);
              int localColors = 2 << (descriptor[8] & 0x7);
              if (localColorTable)
              {
                for (int i = 0; i < 768; i++) {
                  palette[i] = 0;
                }
                for (int i = 0; i < localColors; i++)
                {
                  FileAccess.readInto(handle, palette, i * 3, 1);
                  FileAccess.readInto(handle, palette, i * 3 + 1, 1);
                  FileAccess.readInto(handle, palette, i * 3 + 2, 1);
                }
              }
              busy = true;
              progressTitle = Strings.get(422);
              progressLabel = Strings.get(423);
              progressValue = 0;
              // Progress here counts pixels rather than rows, so decodeImageData can report its
              // processed count directly.
              progressMax = (imageHeight * imageWidth - 1);
              updateProgress();
              decodeImageData(localFileAccess, handle, imageWidth, imageHeight);
              break;
            case 59: 
              done = true;
              break;
            // Other bytes, including the terminator left after a graphic control extension, are
            // read past one at a time.
            default: 
              break;
            }
          }
          busy = false;
          if (imageWidth < PaintCanvas3.mapCols + 1) {
            PaintCanvas3.visibleCols = imageWidth;
          } else {
            PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
          }
          if (imageHeight < PaintCanvas3.forMarker + 1) {
            PaintCanvas3.visibleRows = imageHeight;
          } else {
            PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
          }
          PaintCanvas3.needsFlush = true;
          resetEditorState();
          PaintUtils.backupCanvas();
        }
        else
        {
          // The checks run in turn, and each failing one sets the dialog content again.
          if (!((width <= maxWidth) & (height <= maxHeight))) {
            InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(370), Strings.get(371), Strings.get(372), Strings.get(373), Strings.get(374) + Integer.toString(maxWidth) + "\u0445" + Integer.toString(maxHeight), Strings.get(375));
          }
          if (!((header[0] == 71) & (header[1] == 73) & (header[2] == 70) & (header[3] == 56) & (header[5] == 97))) {
            InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(388), Strings.get(389), Strings.get(390), Strings.get(422), Strings.get(392), Strings.get(393));
          }
          if ((width == 0) | (height == 0)) {
            InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(376), Strings.get(377), Strings.get(378), Strings.get(379), Strings.get(380), Strings.get(381));
          }
        }
        FileAccess.closeFile(handle);
        busy = false;
      }
      catch (Exception localException)
      {
        InfoCanvas.setContent(alertImage, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(397), Strings.get(398), Strings.get(399));
      }
    }
  }
  
  /**
   * Timer task that starts the command on the timer thread after the one-second delay paint
   * schedules.
   */
  static class StartTask
    extends TimerTask
  {
    private final PaintCanvas canvas;
    
    StartTask(PaintCanvas paramPaintCanvas)
    {
      canvas = paramPaintCanvas;
    }
    
    public void run()
    {
      // Only the first task to run does anything. Cancelling the timer drops any others that
      // repeated paints scheduled.
      if (PaintCanvas.firstRun)
      {
        try
        {
          canvas.startTimer.cancel();
        }
        catch (Exception localException) {}
        canvas.processCommand();
      }
    }
  }
}

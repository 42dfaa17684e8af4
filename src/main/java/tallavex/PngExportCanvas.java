/*
 * Encodes the canvas as an 8-bit RGB or RGBA PNG in memory, writes it to a file, and shows a
 * progress screen while doing so. The first paint starts the export, either directly or after a
 * one-second timer. startExport snapshots PaintCanvas3 state through loadSettings, calls save and
 * then exportToFile, and finally restores the size and name fields and returns to the work screen.
 * exportToFile writes the signature and IHDR, then the compressed rows as a single IDAT chunk,
 * then IEND, into a growable byte buffer. Every write helper returns the next write position, and
 * offset carries that position from chunk to chunk.
 */
package tallavex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PngExportCanvas extends Canvas implements CommandListener {
    /**
     * Set on alphaEnabled; it selects colour type 6 (RGBA) and 4 bytes per pixel instead of type 2
     * (RGB) and 3.
     */
    public static final boolean ALPHA_ON = true;

    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_MID = 2;
    public static final int LEVEL_HIGH = 2;
    public static final boolean FLAG_OFF = false;
    public static final int BASE_MODE = 0;
    /**
     * Chunk type tags; each one is also fed into the chunk CRC, which PNG computes over the type
     * and data but not the length.
     */
    protected static final byte IHDR[] = {'I', 'H', 'D', 'R'};
    protected static final byte IDAT[] = {'I', 'D', 'A', 'T'};
    protected static final byte IEND[] = {'I', 'E', 'N', 'D'};
    protected int bytesPerPixel;
    /**
     * Holds the delayed-start task created on the first paint when indicators are shown.
     */
    ProgressTask progressTask;
    protected int compressionLevel;
    protected int mode;
    protected boolean alphaEnabled;
    /**
     * The high-water mark of bytes written, which can be less than buffer.length; the finished
     * buffer is trimmed to this length.
     */
    protected int dataLength;
    Timer timer;
    /**
     * The PNG under construction. It grows on demand by at least 1000 bytes and is released after
     * the file is written.
     */
    protected byte[] buffer;
    protected int offset;
    protected int width;
    protected int height;
    protected long checksum;
    protected byte[] spareData;
    protected byte[] spareBytes;
    byte[] extraBuffer;
    protected CRC32 crc;
    static int clipCount;
    static String fileName;
    static String pathText;
    static Image backBuffer;
    static Image idleImage;
    static int altCols;
    static int altHeight2;
    static byte cellData[][];
    static byte byteGrid[][];
    static byte backupGrid[][];
    static byte paletteBytes[];
    static int originX;
    static int originY;
    static int gridStep;
    static int mapHeight;
    static int brushColor;
    static int altBrushColor;
    static int thickness;
    static int clipW;
    static int gradientEnd;
    static int panX2;
    static int panY2;
    static int offsetX;
    static int offsetY;
    static Image dialogIcon;
    static int transparentColor;
    static int spareOffset;
    static int spareStep;
    static int spareCounter;
    static int spareIndex;
    static int spareValue;
    static boolean spareFlag;
    static boolean spareState;
    static boolean spareToggle;
    
    public PngExportCanvas() {
        this.extraBuffer = new byte[350];
        this.crc = new CRC32();
        this.timer = new Timer();
        try {
            setFullScreenMode(true);
        } catch (Exception e) {}
                
        try {    
            initCommands();
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    private void initCommands() throws Exception {
        setCommandListener(this);
    }

    /**
     * Copies PaintCanvas3 state into this class's statics before the export. The grid arrays are
     * copied only in dual-buffer mode; otherwise they keep their previous values.
     */
    static void loadSettings() {
        originX = PaintCanvas3.originX;
        originY = PaintCanvas3.originY;
        gridStep = PaintCanvas3.gridStep;
        mapHeight = PaintCanvas3.mapHeight;
        brushColor = PaintCanvas3.brushColor;
        altBrushColor = PaintCanvas3.altBrushColor;
        thickness = PaintCanvas3.thicknessValue;
        if (PaintCanvas3.dualBuffer) {
            paletteBytes = PaintCanvas3.paletteBytes;
            cellData = PaintCanvas3.cellData;
            byteGrid = PaintCanvas3.byteGrid;
            backupGrid = PaintCanvas3.backupGrid;
        }
        clipW = PaintCanvas3.clipW;
        gradientEnd = PaintCanvas3.gradientEnd;
        pixelWidth = PaintCanvas3.imageWidth;
        pixelHeight = PaintCanvas3.imageHeight;
        panX2 = PaintCanvas3.panX2;
        offsetX = PaintCanvas3.offsetX;
        panY2 = PaintCanvas3.panY2;
        offsetY = PaintCanvas3.offsetY;
        backBuffer = PaintCanvas3.backBuffer;
        idleImage = PaintCanvas3.idleImage;
        altHeight2 = PaintCanvas3.altHeight2;
        altCols = PaintCanvas3.altCols;
        dialogIcon = PaintCanvas3.dialogIcon;
        clipCount = PaintCanvas3.monoMode;
        fileName = PaintCanvas3.fileName;
        pathText = PaintCanvas3.pathText;
    }
    /**
     * firstRun gates the export so that it runs once per run, whether paint or the timer task
     * starts it.
     */
    static int bitsPerChannel = 8;
    static byte singleByte[] = new byte[1];
    static byte intBytes[] = new byte[4];
    static boolean firstRun = true;
    static byte LOOKUP[] = new byte[256];
    static boolean exporting = false;
    static String statusSuffix = "";
    static int loadMode;
    static FileAccess fileIo;
    static int fileHandle;
    static boolean inProgress = false;
    static String progressTitle = "";
    static String progressText = "";
    static int progressValue = 0;
    static int progressMax = 0;
    static int rowIndex;
    static int colIndex;
    
    protected int writeInt(int integer, int position) {
        // big-endian, as PNG chunk lengths, sizes and CRCs are stored
        byte bytes[] = new byte[]{(byte) (integer >>> 24), (byte) (integer >>> 16), (byte) (integer >>> 8), (byte) integer};
        return writeBytes(bytes, position);
    }
    
    protected int appendBytes(byte[] bytes, int srcPos, int destPos) {
        // The second argument is the number of bytes copied, not a source offset. The data always
        // comes from index 0 of bytes and lands at destPos.
        this.dataLength = Math.max(this.dataLength, destPos + srcPos);
        if (destPos + srcPos > this.buffer.length) {
            this.buffer = copyOf(this.buffer, this.buffer.length + Math.max(1000, srcPos));
        }
    
        System.arraycopy(bytes, 0, this.buffer, destPos, srcPos);
    
        return destPos + srcPos;
    }
    
    public void setCompressionLevel(int i) {
        // Values outside the Deflater range 0–9 are ignored and keep the current level.
        if (i >= 0 && i <= 9) {
            this.compressionLevel = i;
        }
    }
    static int pixelWidth;
    static int pixelHeight;
    
    public void exportToFile(int src0, byte src1[][], int width, int height, String fileName) {
        // The transparent colour is normalised once and later compared with each cached pixel to
        // choose alpha 0 or 0xFF.
        int colorNorm = PaintCanvas3.toUnsignedByte(src0);
        // These shared references are cleared before the large encode buffer is allocated.
        PaintCanvas3.byteGrid = null;
        if (PaintCanvas3.dualBuffer) {
            PaintCanvas3.backBuffer = null;
        }
        PaintCanvas3.bufferImage = null;
        boolean indexedColor = PaintCanvas3.colorMode == 2;
        // Alpha applies to indexed mode (colorMode 2) once a colour has been picked, or to
        // colorMode 3. It must be set before writeHeader and writeImageData, since both read it.
        boolean alphaMode = (PaintCanvas5.colorPicked & indexedColor) || (PaintCanvas3.colorMode == 3);
        if (alphaMode) {
            this.alphaEnabled = ALPHA_ON;
        } else {
            this.alphaEnabled = FLAG_OFF;
        }
        // Always 9 here, which overrides any earlier setCompressionLevel call.
        this.compressionLevel = 9;
        this.width = width;
        this.height = height;
    
        // The first guess is the raw RGB size plus one filter byte per row, plus 200 bytes of
        // headroom. For example, 100×50 gives 101×50×3+200 = 15350 bytes, and writeBytes grows it
        // if the data is larger.
        buffer = new byte[((width + 1) * height * 3) + 200];
        this.dataLength = 0;
    
        offset = writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0);
        writeHeader(width, height);
    
        // IEND is appended and the buffer trimmed only if the IDAT was written.
        if (writeImageData(src1, colorNorm)) {
            writeEndChunk();
    
            buffer = copyOf(buffer, dataLength);
        } else {
            buffer = null;
        }
        
        fileIo = new FileAccess();
        fileHandle = 0;
                
        progressText = Strings.get(420);
        this.repaint();
        this.serviceRepaints();
        
        try {
            // An existing file is deleted first, so the new file is created fresh rather than
            // opened over old contents.
            if (FileAccess.queryFileSize(fileName) >= 0) {
                FileAccess.deleteFile(fileName);
            }
            
            fileHandle = FileAccess.createFile(fileName);
            FileAccess.writeBytes(fileHandle, buffer, 0, buffer.length);
            FileAccess.closeFile(fileHandle);
        } catch (IOException e) {
            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(421), Strings.get(398), Strings.get(399));
        }
        
    
        buffer = null;
    }
    
    /**
     * Repaints backBuffer from the palette indices in cellData one pixel at a time, updating
     * progress after each row. Nothing happens unless dual-buffer mode is on.
     */
    public void renderPreview(String progressTitle2, String progressText2) {
        if (PaintCanvas3.dualBuffer) {
            inProgress = true;
            progressTitle = progressTitle2;
            progressText = progressText2;
            progressValue = 0;
            // The maximum is the last row index, so the bar is full once row pixelHeight-1 is
            // drawn.
            progressMax = pixelHeight - 1;
            updateProgress();
            Graphics bG = PaintCanvas3.backBuffer.getGraphics();      
            for (rowIndex = 0; rowIndex < pixelHeight; rowIndex++) {
                for (colIndex = 0; colIndex < pixelWidth; colIndex++) {
                    bG.setColor(PaintCanvas4.indexToColor(cellData[colIndex][rowIndex]));
                    bG.fillRect(colIndex, rowIndex, 1, 1);
                }
                progressValue = rowIndex;
                updateProgress();
            }
            inProgress = false;
        }
    }
    
        
    public void setAlphaEnabled(boolean b) {
        alphaEnabled = b;
    }
    
    protected boolean writeImageData(byte[][] imgSet, int transIndx) {
        boolean res = false;
        int y = this.height;
        // Each row is one filter byte followed by width pixels of 3 or 4 bytes. For example, width
        // 2 without alpha gives rowData of 2×3+1 = 7 bytes.
        bytesPerPixel = alphaEnabled ? 4 : 3;
    
        Deflater deflate = new Deflater(compressionLevel);
        ByteArrayOutputStream byteOut =  new ByteArrayOutputStream(1024);
        DeflaterOutputStream zipOut = new DeflaterOutputStream(byteOut, deflate);
    
        inProgress = true;
        progressTitle = Strings.get(543);
        progressText = Strings.get(430);
        progressValue = 0;
        progressMax = pixelHeight - 1;
        updateProgress();
    
        try {
            // Both PaintCanvas3 modes are switched on while pixels are read and switched off again
            // after the last row.
            PaintCanvas3.setRepeatArmed(true);
            PaintCanvas3.setColumnMode(true);
            // i1 counts rows upward from 0 while y counts down from height. The inner index xx
            // stays below width, so xx / width is always 0 and the pixel row is i1.
            for (int i1 = 0; y > 0; y--, i1++) {
                progressText = Strings.get(430);
                byte[] rowData = new byte[width * bytesPerPixel + 1];
                int o = 0;
                for (int xx = 0; xx < (width * 1); xx++) {
                    try {
                        // This holds only at xx = 0, the start of each row, so the filter byte and
                        // the progress update happen once per row.
                        if (xx % width == 0) {
                            // each row starts with a zero filter byte
                            rowData[o++] = 0;
                            progressValue = xx / width + i1;
                            // Painting on every fifth row only limits the cost of the repaints.
                            if (progressValue % 5 == 0) {
                                this.repaint();
                                this.serviceRepaints();
                            }
                        }
                        int rgb;
                        rgb = PaintCanvas3.readCachedPixel(xx % width, xx / width + i1);
                        rowData[o++] = (byte) PaintCanvas3.redOf(rgb);
                        rowData[o++] = (byte) PaintCanvas3.greenOf(rgb);
                        rowData[o++] = (byte) PaintCanvas3.blueOf(rgb);
                        if (alphaEnabled) {
                            if (PaintCanvas3.colorMode == 3) {
                                // alpha is the gray level of the cell pixel
                                int col2 = PaintCanvas3.readCellPixel(xx % width, xx / width + i1);
                                int grayscaleValue = (PaintCanvas3.redOf(col2) + PaintCanvas3.greenOf(col2)
                                        + PaintCanvas3.blueOf(col2)) / 3;
                                rowData[o++] = (byte) grayscaleValue;
                            } else if (PaintCanvas3.readCachedPixel(xx % width, xx / width + i1) == transIndx) {
                                rowData[o++] = 0;
                            } else {
                                rowData[o++] = (byte) 0xFF;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
    
                progressText = Strings.get(550);
                this.repaint();
                this.serviceRepaints();
                try {
                    // Rows go to the deflater one at a time; a failed write is only printed, and
                    // the loop goes on to the next row.
                    zipOut.write(rowData, 0, o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            PaintCanvas3.setRepeatArmed(false);
            PaintCanvas3.setColumnMode(false);
    
            // Closing finishes the deflate stream, so byteOut is complete only after this call.
            zipOut.close();
            byte[] zipData = byteOut.toByteArray();
    
            int len = zipData.length;
    
    
            // The CRC is reset because it still holds the IHDR checksum.
            crc.reset();
            
            // IDAT layout is a 4-byte length, the type, the zlib data, then a CRC over the type
            // and data.
            this.offset = writeInt(len, offset);
    
            
            this.offset = writeBytes(IDAT, offset);
            crc.update(IDAT);
    
            this.offset = appendBytes(zipData, len, offset);
            crc.update(zipData, 0, len);
            
            this.checksum = crc.getValue();
    
            // CRC32 gives a 32-bit value held in a long; the cast keeps exactly those 32 bits for
            // writeInt.
            offset = writeInt((int)this.checksum, this.offset);
    
            // Frees the native deflater state; this is skipped if an IOException jumps to the
            // catch.
            deflate.end();
            res = true;
        } catch (IOException e) {
            res = false;
        }
    
        return res;
    }
    
    
    /**
     * Returns a new array of length len, either truncating source or padding it with zeros.
     */
    protected byte[] copyOf(byte[] source, int len) {
        byte[] dest = new byte[len];
    
        System.arraycopy(source, 0, dest, 0, Math.min(source.length, len));
    
        return dest;
    }

    public void updateProgress() {
        // The repaint happens only when PaintCanvas3.updateProgress returns true.
        if (PaintCanvas3.updateProgress(progressValue, progressMax)) {
            this.repaint();
            this.serviceRepaints();
        } 
    }
    
    /**
     * Exports the cell grid at the loaded pixel size to the path held in FileBrowser.pendingPath,
     * using the static transparentColor.
     */
    public void save() {
        exportToFile(transparentColor, cellData, pixelWidth, pixelHeight, FileBrowser.pendingPath);
    }

    static class ProgressTask extends TimerTask {
        private final PngExportCanvas owner;

        ProgressTask(PngExportCanvas owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Only the first run matters: the timer is cancelled so the task cannot fire again,
            // and startExport also checks firstRun.
            if (firstRun) {
                try {
                    owner.timer.cancel();
                } catch (Exception e) {
                }
                owner.startExport();
            }
        }
    }

    @Override
    protected void paint(Graphics g) {
        if (MainCanvas2.pendingRelease) {
            MainCanvas2.pendingRelease = false;
            Painter.drawKeypad(g);
        } else {
            if ((PaintCanvas3.lastWidth != getWidth()) | (PaintCanvas3.lastHeight != getHeight())) {
                PaintUtils.setViewSize(getWidth(), getHeight());
            }
            
            Painter.drawKeypad(g);

            // Without indicators, the export runs right inside this paint. With indicators, it
            // runs on the timer thread after 1000 ms, once this paint has returned and the
            // progress screen can be drawn.
            if (firstRun) {
                if (!PaintCanvas3.showIndicators) {
                    startExport();
                } else {
                    progressTask = new ProgressTask(this);
                    timer.schedule(progressTask, 1000);
                }
            }

            if (inProgress) {
                Painter.drawTitleWithIcon(g, progressTitle + " "
                        + statusSuffix, dialogIcon);
                // The icon is chosen by which message text is currently shown.
                if (progressText == Strings.get(420)) {
                    g.drawImage(MenuCanvas.menuIcons[2], 5, Painter.getSmallFontHeight() + 6, Graphics.TOP | Graphics.LEFT);
                } else if (progressText == Strings.get(369)) {
                    g.drawImage(MenuCanvas.menuIcons[1], 5, Painter.getSmallFontHeight() + 6, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(MenuCanvas.menuIcons[3], 5, Painter.getSmallFontHeight() + 6,
                            Graphics.TOP | Graphics.LEFT);
                }
                Painter.drawSmallShadowText(g,
                        progressText, PaintCanvas3.canvasWidth  - 3, Painter.getSmallFontHeight() + 6, Graphics.TOP | Graphics.RIGHT, 0,
                        0, 0, true);
                Painter.drawPercentProgress(g, 10, PaintCanvas3.canvasHeight
                        - Painter.getSmallFontHeight() * 2 - 7,
                        PaintCanvas3.canvasWidth  - 11, PaintCanvas3.canvasHeight
                                - Painter.getSmallFontHeight() - 5, progressMax,
                        progressValue);
            }
        }
    }
    
    /**
     * Writes the low 8 bits of src1 as one byte.
     */
    protected int writeByte(int src1, int position_0x64) {
        byte byte_array[] = new byte[]{(byte) src1};
        return writeBytes(byte_array, position_0x64);
    }
    
    public boolean isAlphaEnabled() {
        return alphaEnabled;
    }
    
    /**
     * Writes zero bytes, so it returns position unchanged and ignores integer.
     */
    protected int writeNothing(int integer, int position) {
        return writeBytes(new byte[]{}, position);
    }
    
    protected int writeBytes(byte[] bytes, int position) {
        // The length is tracked as a high-water mark, so rewriting earlier bytes never shrinks the
        // result.
        dataLength = Math.max(dataLength, position + bytes.length);
        
        if (position + bytes.length > buffer.length) {
            buffer = copyOf(buffer, buffer.length + Math.max(1000, bytes.length));
        }
        
        System.arraycopy(bytes, 0, buffer, position, bytes.length);

        return position + bytes.length;
    }
    
    protected void writeEndChunk() {
        // IEND has no data: a length of 0, the type, and a CRC computed over the four type bytes
        // alone.
        offset = writeInt(0, offset);
        offset = writeBytes(IEND, offset);
        crc.reset();
        crc.update(IEND);
        checksum = crc.getValue();
        offset = writeInt((int) checksum, offset);
    }
    
    public void setMode(int in) {
        mode = BASE_MODE;
    
        // Any value up to 2, negatives included, is stored as given; anything larger falls back to
        // BASE_MODE.
        if (in <= 0x02) {
            mode = in;
        }
    }
    
    protected void writeHeader(int width, int height) {
        // IHDR always carries 13 data bytes. hdrPos marks where the type begins, because the CRC
        // covers the type and data (17 bytes) but not the length.
        int hdrPos = writeInt(13, offset);
    
        offset = hdrPos;
    
        offset = writeBytes(IHDR, offset);
    
        this.width = width;
        this.height = height;
        offset = writeInt(this.width, offset);
        offset = writeInt(this.height, offset);
        // Bit depth 8, colour type 6 or 2 depending on alpha, then compression, filter and
        // interlace methods, all 0.
        offset = writeByte(0x08, offset);
        offset = writeByte((alphaEnabled) ? 6 : 2, offset);
        offset = writeByte(0, offset);
        offset = writeByte(0, offset);
        offset = writeByte(0, offset);

        crc.reset();
        crc.update(buffer, hdrPos, offset - hdrPos);
        checksum = crc.getValue();

        offset = writeInt((int)checksum, offset);
    }
    
    
    
    @Override
    public void keyReleased(int keyCode) {
    }

    public int getMode() {
        return mode;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }
    
    public void startExport() {
        // Guards against a second start from paint or the timer task.
        if (!firstRun) {
            return;
        }
        firstRun = false;
        loadSettings();
        try {
            // Only loadMode 1 writes the file and rebuilds the working images at
            // clipW×gradientEnd; other modes just restore the snapshot.
            if (loadMode == 1) {
                
                
                save();
                PaintUtils.backupCanvas();
                PaintCanvas3.bufferImage = Image.createImage(PaintCanvas3.clipW, PaintCanvas3.gradientEnd);
                Graphics bufferG = PaintCanvas3.bufferImage.getGraphics();
                bufferG.setColor(255, 255, 255);
                bufferG.fillRect(0, 0, clipW, gradientEnd);
                PaintCanvas3.blankImage = Image.createImage(1,1);
                
                if (PaintCanvas3.dualBuffer) {
                    PaintCanvas3.backBuffer = Image.createImage(clipW,gradientEnd);
                    renderPreview(Strings.get(543), Strings.get(51));
                }
                PaintCanvas3.colorPickMode2 = true;
            }
            // These fields are put back from the loadSettings snapshot whatever branch ran above.
            PaintCanvas3.imageWidth = pixelWidth;
            PaintCanvas3.imageHeight = pixelHeight;
            PaintCanvas3.altCols = altCols;
            PaintCanvas3.altHeight2 = altHeight2;
            PaintCanvas3.monoMode = clipCount;
            PaintCanvas3.fileName = fileName;
            PaintCanvas3.pathText = pathText;
        } catch (Exception e) {
            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(424),
                    Strings.get(425),
                    Strings.get(426),
                    Strings.get(429),
                    "", "");
            e.printStackTrace();
        }
        
        // This runs even after an error, so the progress screen is cleared and control always
        // returns to the work screen.
        inProgress = false;
        PaintCanvas3.needsRedraw = true;
        PaintCanvas3.pendingCommand = "";
        
        PaintCanvas3.alphaExportStep = 0;
        if (PaintCanvas3.autoClear) {
            System.gc();
        }
        TallaVex.display.setCurrent(TallaVex.workScreen);
    }
    
    @Override
    public void commandAction(Command command, Displayable displayable) {
    }
}

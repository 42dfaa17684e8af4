package tallavex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.microemu.MIDletBridge;

public class PaintCanvas3
		extends Canvas
		implements CommandListener {

	static byte[] rawBytes;
	static int originY;
	static int originX;
	static int gridStep;
	static int scrollX;
	static int scrollY;
	static int mapHeight;
	static int canvasWidth;
	static Graphics screenGraphics;
	static int canvasHeight;
	static Image screenImage;
	static int cursorX;
	static int cursorY;
	static int cursorStep;
	static boolean cursorVisible;
	static int selectionX;
	static int selectionY;
	static int selectionWidth;
	static byte brushRadius;
	static int selectionHeight;
	static int zoomLevel;
	static boolean zoomed;
	static int toolIndex;
	static Image backBuffer;
	static int colorIndex;
	static Image idleImage;
	static int frameCount;
	static String currentName;
	static int frameIndex;
	static int frameDelay;
	static boolean playing;
	static int offsetX;
	static int offsetY;
	static Graphics paintGraphics;
	static int altCols;
	static int keyRepeatCount;
	static int paletteIndex;
	static int paletteOffset;
	static boolean paletteVisible;
	static int menuIndex;
	static boolean menuVisible;
	static int[] cellValues;
	static int menuOffset;
	static int lineStartX;
	static int lineStartY;
	static int lineEndX;
	static int lineEndY;
	static int rectX;
	static int rectY;
	static int[] clipboardData;
	static int rectWidth;
	static int rectHeight;
	static int fillColor;
	static Image previewImage;
	static int strokeColor;
	static int backgroundColor;
	static int foregroundColor;
	static boolean filled;
	static boolean smoothing;
	static int textX;
	static boolean textMode;
	static int textY;
	static int textSize;
	static int textColor;
	static int copyX;
	static int copyY;
	static int copyWidth;
	static int copyHeight;
	static int pasteX;
	static boolean pasting;
	static byte pixelDepth;
	static byte[][] backupGrid;
	static Graphics cellGraphics;
	static int pasteY;
	static int scaleX;
	static int scaleY;
	static int rotation;
	static boolean mirrored;
	static boolean flipped;
	static int gridColor;
	static int gridSpacing;
	static int panStep;
	static int panX;
	static int panY;
	static int viewWidth;
	static int viewHeight;
	static int viewScale;
	static int toolMode;
	static boolean toolActive;
	static int toolStep;
	static Graphics previewGraphics;
	static int pointerX;
	static int pointerY;
	static int pointerStartX;
	static int pointerStartY;
	static Image overlayImage;
	static int overlayX;
	static int overlayY;
	static int overlayWidth;
	static int overlayHeight;
	static boolean overlayVisible;
	static byte[][] undoPixels;
	static int undoX;
	static int undoY;
	static Image undoImage;
	// When set, pixels are 8-bit palette indices held in byte arrays instead of RGB images.
	static boolean dualBuffer;
	static boolean undoAvailable;
	static int undoWidth;
	static boolean redoAvailable;
	static int undoHeight;
	static boolean modified;
	static int saveFormat;
	static int fontSize;
	static boolean fontBold;
	static byte[][] cellData;
	static int dashLength;
	static byte brushShape;
	static String savePath;
	static int sprayDensity;
	static int sprayRadius;
	static int gradientStart;
	static int brushMask;
	static int gradientEnd;
	static int[] rowBuffer;
	static Image clipboardImage;
	static int clipboardWidth;
	static boolean clipboardFull;
	static int[][] historyCells;
	static byte[][] byteGrid;
	static boolean helpVisible = false;
	static boolean aboutVisible = false;
	static int scale = 1;
	static int scrollOffset = 0;
	static int listOffset = 0;
	static boolean listVisible = false;
	static String inputText = "";
	static boolean inputActive = false;
	static int inputCursor = 0;
	static int inputLength = 0;
	static boolean confirmPending = false;
	static boolean holdActive = false;
	static long holdStartTime = 0L;
	static boolean soundEnabled = true;
	static boolean vibrationEnabled = true;
	static boolean autoRepeat = true;
	static boolean fullScreen = false;
	static boolean showGrid = true;
	static boolean showStatus = true;
	static int stepSize = 5;
	static int selectedIndex = -1;
	static int pageIndex = 0;
	static int undoLevels = 3;
	static int penSize = 1;
	static int keyCodeMinus26 = -26;
	static int keyCodeMinus59 = -59;
	static int keyCodeMinus60 = -60;
	static int keyCodeMinus61 = -61;
	static int keyCodeMinus62 = -62;
	static int keyCodeMinus12 = -12;
	static int keyCodeMinus11 = -11;
	static int keyCodeMinus1 = -1;
	static int keyCodeMinus4 = -4;
	static int keyCodeMinus23 = -23;
	static int keyCodeMinus20 = -20;
	static int keyCodeMinus13 = -13;
	static int keyCodeMinus14 = -14;
	static int sizeLimit = 1599;
	static int redValue = 0;
	static int greenValue = 0;
	static int blueValue = 0;
	static int alphaValue = 0;
	static boolean pickerVisible = false;
	static boolean paletteEditing = false;
	static boolean exporting = false;
	static boolean importing = false;
	static boolean firstRun = true;
	static boolean busy = false;
	static boolean showIndicators = true;
	static boolean cursorBlink = true;
	static boolean cursorOn = false;
	static Image blankImage = Image.createImage(1, 1);
	static boolean dragging = false;
	static boolean drawing = false;
	static boolean erasing = false;
	static boolean picking = false;
	static boolean screenLocked = false;
	static boolean loading = false;
	static boolean saving = false;
	static boolean paused = false;
	static int loadProgress = 0;
	static int loadTotal = 0;
	static int loadStep = 0;
	static int fillX = 0;
	static int fillY = 0;
	static int fillTarget = 0;
	static int fillReplacement = 0;
	static int[] stackX = new int[100];
	static int[] stackY = new int[100];
	static int[] stackValue = new int[100];
	static int stackSize = 0;
	static boolean stackOverflow = false;
	static int newWidth = 64;
	static int newHeight = 64;
	static boolean keepAspect = true;
	static Random random = new Random();
	static int sprayStep = 1;
	static boolean symmetryX = false;
	static boolean symmetryY = false;
	static boolean symmetryDiagonal = false;
	static int patternIndex = 0;
	static String labelText = "";
	static boolean labelVisible = false;
	static String hintText = "";
	static String nameText = "";
	static int hintTimer = 0;
	static int messageTimer = 0;
	static boolean hintVisible = false;
	static boolean messageVisible = false;
	static boolean confirmVisible = false;
	static boolean errorVisible = false;
	static boolean waitVisible = false;
	static boolean[] flagTable = new boolean[2050];
	static Image[] iconImages = new Image[3];
	static Image[] buttonImages = new Image[2];
	static Image[] cursorImages = new Image[1];
	static Image[] patternImages = new Image[1];
	static byte[] paletteBytes = new byte[768];
	static byte[] savedPalette = new byte[768];
	static byte[] singleByte = new byte[1];
	static byte[] fourBytes = new byte[4];
	static boolean paletteLoaded = false;
	static boolean paletteDefault = true;
	static boolean paletteChanged = false;
	static int colorColumns = 4;
	static int cellSize = 18;
	static boolean compactLayout = false;
	static int imageHeight = 1;
	static int imageWidth = 1;
	static int recentCount = 0;
	static int recentIndex = 0;
	static String pathText = "";
	static String titleText = "";
	static String messageText = "";
	static String detailText = "";
	static byte[] headerBytes = new byte[350];
	static int headerLength = 0;
	static int headerOffset = 0;
	static int hoverIndex = -1;
	static boolean hoverActive = false;
	static int cachedCanvasRow = -1;
	static int cachedLayerRow = -1;
	static int cachedLayerColumn = -1;
	static int cachedCanvasColumn = -1;
	static int[] pixelHolder = new int[1];
	static boolean canvasRowCache = false;
	static boolean layerRowCache = false;
	static boolean layerColumnCache = false;
	static boolean canvasColumnCache = false;
	static int progressStep = 0;
	static int progressX = -1;
	static int progressY = -1;
	static int progressPercent = -1;
	static int progressDelay = 300;
	static boolean progressVisible = false;
	static int lastKey = 0;
	static boolean pendingPress = false;
	static boolean keyConsumed = false;
	RepaintTask repaintTask;
	KeyRepeatTask keyTask;
	Timer keyTimer;
	int touchX;
	int touchY;
	int touchStartX;
	int touchStartY;
	byte touchState;
	static int dragX;
	static int dragY;
	int dragDeltaX;
	int dragDeltaY;
	int releaseX;
	int releaseY;
	int primaryRed = 255;
	int primaryGreen = 0;
	int primaryBlue = 0;
	int secondaryRed = 255;
	int secondaryGreen = 0;
	int secondaryBlue = 0;
	Timer timer = new Timer();
	public boolean closing = false;
	boolean firstPaint = true;

	/**
	 * Negative values become 0, and values above 255 become 255, which is -1 when read as a signed
	 * byte. For example, 300 gives (byte) 255 and -5 gives 0.
	 */
	public static byte clampByte(int value) {
		int mid = 255;
		if (value < 0) {
			value = 0;
		}
		return (byte) (value <= 255 ? value : mid);
	}

	/**
	 * Returns the 0xRRGGBB complement of the palette entry at this index; for example, an entry of
	 * (255, 0, 0) gives 0x00FFFF.
	 */
	static int invertPaletteColor(int color) {
		return 255 - toUnsignedByte(paletteBytes[toUnsignedByte(color) * 3 + 2])
				+ (255 - toUnsignedByte(paletteBytes[toUnsignedByte(color) * 3 + 1])) * 256
				+ (255 - toUnsignedByte(paletteBytes[toUnsignedByte(color) * 3])) * 65536;
	}

	public PaintCanvas3() {
		// Failing to enter full screen is ignored. A failure while reading the size or registering
		// the listener deletes the "pcdata" store and quits.
		try {
			setFullScreenMode(true);
		} catch (Exception localException) {
		}
		try {
			canvasWidth = getWidth();
			canvasHeight = getHeight();
			setCommandListener(this);
		} catch (Exception localException1) {
			localException1.printStackTrace();
			try {
				RecordStore.deleteRecordStore("pcdata");
			} catch (RecordStoreException localRecordStoreException) {
			}
			TallaVex.quit();
		}
	}

	static int pickContrastColor(int color) {
		if (dualBuffer) {
			int i = toUnsignedByte(paletteBytes[toUnsignedByte(color) * 3]);
			int i1 = toUnsignedByte(paletteBytes[toUnsignedByte(color) * 3 + 1]);
			return toUnsignedByte(paletteBytes[toUnsignedByte(color) * 3 + 2]) < 128 & (i1 < 128) & (i > 127)
					? packRgb(0, 255, 255) : packRgb(255, 0, 0);
		}
		int i2 = 0xFF & color;
		int i3 = (0xFF00 & color) >> 8;
		int i4 = (0xFF0000 & color) >> 16;
		// Both modes give the same 0xRRGGBB values: cyan when the colour is mainly red (red above
		// 127, green and blue below 128), and red otherwise. In this branch i2 is blue and i4 is
		// red.
		return i2 < 128 & (i3 < 128) & (i4 > 127) ? argbOf(0, 0, 255, 255) : argbOf(0, 255, 0, 0);
	}

	static String padTwoDigits(String hex) {
		// A single digit gets a leading zero, so "F" becomes "0F"; longer strings are returned as
		// they are.
		return hex.length() == 1 ? "0".concat(String.valueOf(hex)) : hex;
	}

	/**
	 * The argument is ignored; the result depends only on the canvas width.
	 */
	static boolean isNarrowScreen(int value) {
		return canvasWidth <= 101;
	}

	static int cellValue(int x, int y) {
		int value;
		if (dualBuffer) {
			// Masking turns the stored signed byte back into 0..255.
			value = 0xff & byteGrid[x][y];
		} else {
			value = historyCells[x][y];
		}
		return value;
	}

	/**
	 * Negative bytes are only lifted into 0..255 in palette mode; in RGB mode the value passes
	 * through unchanged. toUnsignedCase always lifts them, so -1 becomes 255.
	 */
	static int toUnsignedByte(int value) {
		return dualBuffer && value < 0 ? 256 + value : value;
	}

	static int toUnsigned(int value) {
		return value < 0 ? value + 256 : value;
	}

	/**
	 * An exponent of 0 gives 1, and any exponent below 1 other than 0 returns base unchanged. For
	 * example, (2, 3) gives 8. No overflow check is done.
	 */
	static int powerOf(int base, int exponent) {
		int counter;
		if (exponent == 0) {
			counter = 1;
		} else {
			counter = base;
			int i = 0;
			while (i < exponent - 1) {
				counter *= base;
				i += 1;
			}
		}
		return counter;
	}

	// Builds the fixed 3-3-2 bit RGB palette.
	static void initPalette() {
		int i = 0;
		while (i < 256) {
			int cr = i / 32;
			int cg = (i % 32) / 4;
			int cb = i % 4;

			// 3643/100 spreads the 3-bit red and green levels 0..7 over 0..255, and 7 maps to
			// exactly 255. Blue has 2 bits, so it steps by 85. For example, index 200 gives red
			// 6*3643/100 = 218, green 2*3643/100 = 72 and blue 0.
			paletteBytes[i * 3] = (byte) (cr * 3643 / 100);
			paletteBytes[i * 3 + 1] = (byte) (cg * 3643 / 100);
			paletteBytes[i * 3 + 2] = (byte) (cb * 85);
			i++;
		}
	}

	/**
	 * The inputs are not masked, so each must already be in 0..255; for example, (255, 0, 0) gives
	 * 0xFF0000.
	 */
	static int packRgb(int r, int g, int b) {
		return g * 256 + b + 65536 * r;
	}

	static int greenOf(int packed) {
		int greenNibble;
		if (dualBuffer) {
			greenNibble = toUnsignedByte(paletteBytes[toUnsignedByte(packed) * 3 + 1]);
		} else {
			greenNibble = 0xFF & (packed >> 8);
		}
		return greenNibble;
	}

	static void clearGrids() {
		byteGrid = null;
		historyCells = null;
	}

	static void allocByteGrid(int rows, int cols) {
		// Only the grid for the current mode is allocated; the other one keeps whatever it held
		// before.
		if (dualBuffer) {
			byteGrid = new byte[rows][cols];
		} else {
			historyCells = new int[rows][cols];
		}
	}

	static boolean updateProgress(int done, int total) {
		boolean filter = false;
		// A zero total is treated as 1 so the division below cannot fail.
		if (total == 0) {
			total = 1;
		}
		// This reports progress only when the percentage has moved up by more than 4 points, or
		// has gone back (a new run). For example, with 10 stored, 15/100 reports and stores 15,
		// but 14/100 does not. The stored percent starts at -1, so a first call at 0% does not
		// report.
		if ((done * 100) / total - progressPercent > 4
				| ((done * 100) / total - progressPercent < 0)) {
			progressPercent = done * 100;
			progressPercent /= total;
			// The stored percent is updated even when indicators are off, so turning them on later
			// does not replay earlier steps.
			if (showIndicators) {
				filter = true;
			}
		}
		return filter;
	}

	static void initPalette16() {
		int i = 0;
		// 768 bytes cover 256 entries of three bytes each (red, green, blue).
		while (i < 768) {
			paletteBytes[i] = 0;
			i += 1;
		}
	}

	static int blueOf(int pal) {
		int blueLevel;
		if (dualBuffer) {
			blueLevel = toUnsignedByte(paletteBytes[toUnsignedByte(pal) * 3 + 2]);
		} else {
			blueLevel = 255 & pal;
		}
		return blueLevel;
	}

	/**
	 * The first argument goes to the top byte and the last to the bottom byte. With a zero first
	 * argument, this yields 0xRRGGBB of the other three; for example, (0, 255, 0, 0) gives
	 * 0xFF0000.
	 */
	static int argbOf(int red, int green, int blue, int alpha) {
		return toUnsigned(alpha)
				+ (toUnsigned(blue) << 8)
				+ (toUnsigned(green) << 16)
				+ (toUnsigned(red) << 24);
	}

	/**
	 * This always reads the palette, whatever the mode, and returns the plain average of the three
	 * levels. For example, (255, 255, 0) gives 170.
	 */
	static int grayOf(int pal) {
		int index = toUnsignedByte(pal);
		int red = toUnsignedByte(paletteBytes[index * 3]);
		int green = toUnsignedByte(paletteBytes[index * 3 + 1]);
		return (toUnsignedByte(paletteBytes[index * 3 + 2]) + (red + green)) / 3;
	}

	static void setScreen(Displayable display) {
		TallaVex.display.setCurrent(display);
	}

	static void setBusy(boolean value) {
		busy = value;
	}

	static void setRepeatArmed(boolean enabled) {
		// Resetting the cached index to -1 forces the next read to fetch the row again instead of
		// using an older buffer.
		if (enabled) {
			cachedCanvasRow = -1;
			canvasRowCache = true;
		} else {
			canvasRowCache = false;
		}
	}

	/**
	 * In RGB mode this draws into the image but leaves the row and column buffers of
	 * readCanvasPixel as they are. Turn a cache on again, which resets its index, before reading
	 * back written pixels.
	 */
	static void setGotoCell(int x, int y, int color) {
		if (dualBuffer) {
			cellData[x][y] = (byte) (color % 256);
		} else {
			paintGraphics.setColor(color);
			paintGraphics.fillRect(x, y, 1, 1);
		}
	}

	/**
	 * Each channel level is averaged with the given one before the palette lookup; for example,
	 * red 200 and red 100 give 150.
	 */
	public int blendColors(int red, int green, int blue, int color) {
		return PaintUtils.toPaletteIndex((redOf(color) + red) / 2, (greenOf(color) + green) / 2,
				(blueOf(color) + blue) / 2);
	}

	static void setCellPixel(int x, int y, int color) {
		if (dualBuffer) {
			backupGrid[x][y] = (byte) (color % 256);
		} else {
			cellGraphics.setColor(color);
			cellGraphics.fillRect(x, y, 1, 1);
		}
	}

	static void storePixel(int x, int y, int color) {
		if (dualBuffer) {
			// Only the low 8 bits are kept in palette mode.
			byteGrid[x][y] = (byte) color;
		} else {
			historyCells[x][y] = color;
		}
	}

	static void drawBrushDots(Graphics g, int centerX, int centerY, int dotSize) {
		int x = -brushRadius;
		while (x < brushRadius + 1) {
			int y = -brushRadius;
			while (y < brushRadius + 1) {
				// Bit (x+r) + (y+r)*(2r+1) is the mask cell for offset (x, y), read row by row
				// across a (2r+1)-wide square. An int has 32 bits, so only radii up to 2 (25
				// cells) give each cell its own bit. Offsets are in cell units and scaled by
				// dotSize into pixels.
				if ((brushMask >> (brushRadius + x + (brushRadius + y) * (2 * brushRadius + 1))
						& 0x1) == 1) {
					g.fillRect((centerX + x) * dotSize, (centerY + y) * dotSize, dotSize, dotSize);
				}
				y += 1;
			}
			x += 1;
		}
	}

	static int redOf(int pal) {
		int redLevel;
		if (dualBuffer) {
			redLevel = toUnsignedByte(paletteBytes[toUnsignedByte(pal) * 3]);
		} else {
			redLevel = 255 & pal >> 16;
		}
		return redLevel;
	}

	static void setFileExtension(String extension) {
		// Everything from the last '.' onward is replaced, so the extension must carry its own
		// dot: "a.bmp" with ".png" becomes "a.png". A path with no dot simply gets the extension
		// appended.
		if (FileBrowser.pendingPath.lastIndexOf(".".charAt(0)) != -1) {
			FileBrowser.pendingPath =
					String.valueOf(FileBrowser.pendingPath
							.substring(0, FileBrowser.pendingPath
									.lastIndexOf(".".charAt(0))))
					.concat(String.valueOf(extension));
		} else {
			FileBrowser.pendingPath =
					String.valueOf(FileBrowser.pendingPath)
					.concat(String.valueOf(extension));
		}
	}

	static void setColumnMode(boolean enabled) {
		if (enabled) {
			cachedCanvasColumn = -1;
			canvasColumnCache = true;
		} else {
			canvasColumnCache = false;
		}
	}

	static void setRowMode(boolean enabled) {
		if (enabled) {
			cachedLayerRow = -1;
			layerRowCache = true;
		} else {
			layerRowCache = false;
		}
	}

	// Reads one canvas pixel, fetching a whole row or column into a buffer when caching is on.
	static int readCachedPixel(int x, int y) {
		int counter;
		if (dualBuffer) {
			counter = toUnsignedByte(cellData[x][y]);
		} else if (canvasRowCache) {
			if (cachedCanvasRow != y) {
				backBuffer.getRGB(clipboardData, 0, imageWidth, 0, y, imageWidth, 1);
				cachedCanvasRow = y;
			}
			counter = clipboardData[x];
		} else if (canvasColumnCache) {
			if (cachedCanvasColumn != x) {
				backBuffer.getRGB(cellValues, 0, 1, x, 0, 1, imageHeight);
				cachedCanvasColumn = x;
			}
			counter = cellValues[y];
		} else {
			backBuffer.getRGB(clipboardData, 0, 1, x, y, 1, 1);
			counter = clipboardData[0];
		}
		return counter;
	}

	static int readCellPixel(int x, int y) {
		int counter;
		if (dualBuffer) {
			counter = toUnsignedByte(backupGrid[x][y]);
		} else if (layerRowCache) {
			if (cachedLayerRow != y) {
				// There is no column cache for the layer; without the row cache, every read
				// fetches a single pixel.
				idleImage.getRGB(rowBuffer, 0, altCols, 0, y, altCols, 1);
				cachedLayerRow = y;
			}
			counter = rowBuffer[x];
		} else {
			idleImage.getRGB(rowBuffer, 0, 1, x, y, 1, 1);
			counter = rowBuffer[0];
		}
		return counter;
	}

	static void resetView() {
		originX = 0;
		originY = 0;
		gridStep = imageWidth;
		mapHeight = imageHeight;
	}

	static int packPaletteColor(int color) {
		// In palette mode the index is looked up and packed as 0xRRGGBB; an RGB colour is returned
		// as it is.
		return dualBuffer
				? toUnsignedByte(paletteBytes[toUnsignedByte(color) * 3 + 2])
						+ toUnsignedByte(paletteBytes[toUnsignedByte(color) * 3 + 1]) * 256
						+ toUnsignedByte(paletteBytes[toUnsignedByte(color) * 3]) * 65536
				: color;
	}
	static byte[] buffer;
	static int stampY;
	static int stampX;
	static Graphics backGraphics;
	static Image bufferImage;
	static int visibleCols;
	static int animCounter;
	static int altHeight2;
	static int auxValue;
	static int cursorBY;
	static int cursorAY;
	static boolean doubleTiles;
	static byte byteMarker;
	static int cursorY2;
	static int cursorX2;
	static int scanY;
	static int scanX;
	static int visibleRows;
	static int cursorBX;
	static int colOffset;
	static int strokeStyle;
	static int brushColor;
	static int currentIndex;
	static int altBrushColor;
	static int drawMode = 0;
	static int cornerRadius = 0;
	static int anchorIndex = 0;
	static long timestamp = 0L;
	static boolean shapesEnabled = true;
	static boolean ellipseSmooth = false;
	static boolean animate = true;
	static boolean hideCursor = false;
	static int zoom = 1;
	static String infoText = "";
	static String labelDetail = "";
	static int currentRow = 0;
	static int lastRow = 0;
	static int gridOriginX = 4;
	static int baseY = 18;
	int swapTemp;
	int quadrantOffsetY;
	int quadrantOffsetX;
	int cursorC2Y;
	int cursorB2Y;
	int cursorA2Y;
	int cursorC2X;
	int cursorB2X;
	int cursorA2X;

	public void renderText()
	{
		PaintUtils.backupCanvas();

		// In dual-buffer mode text is rendered black on a white scratch image, which drawCells
		// then applies to the cells.
		if (dualBuffer)
		{
			backGraphics=bufferImage.getGraphics();
			backGraphics.setColor(0xff, 0xff, 0xff);
			backGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());

			backGraphics.setColor(0x00, 0x00, 0x00);
			if (!BitmapFont.loaded)
			{
				backGraphics.setFont(Font.getFont(FontState.textAlign, FontState.fontFlags, FontState.fontStyle));
				backGraphics.drawString(FontState.textContent, FontState.posX + FontState.scrollX, FontState.posY + FontState.scrollY, FontState.anchorH | FontState.anchorV | anchorIndex);
			}
			else
			{
				BitmapFont.drawText(backGraphics, FontState.textContent, FontState.posX + FontState.textShiftX + FontState.scrollX, FontState.posY + FontState.textOffsetY + FontState.scrollY, (FontState.fontFlags & 1) != 0 ? true : false, FontState.charSpacing, FontState.lineSpacing, FontState.scaleFactor, animate);
				// With animate off the text is drawn once and then cleared. animate is reset to
				// true so the flag lasts for a single call.
				if (animate==false)
					FontState.textContent="";
				animate = true;
			}
			
			PaintCanvas4.drawCells();
		}
		else
		{
			// drawMode 0 draws text straight into the back buffer in the brush colour. Other modes
			// draw black on white scratch and then blend with the brush colour.
			if (drawMode==0)
			{
				backGraphics=backBuffer.getGraphics();
				backGraphics.setColor(brushColor);
			}
			else
			{
				backGraphics=bufferImage.getGraphics();
				backGraphics.setColor(0xff, 0xff, 0xff);
				backGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());

				backGraphics.setColor(0x00, 0x00, 0x00);
			}
			if (!BitmapFont.loaded)
			{
				backGraphics.setFont(Font.getFont(FontState.textAlign, FontState.fontFlags, FontState.fontStyle));
				backGraphics.drawString(FontState.textContent, FontState.posX + FontState.scrollX, FontState.posY + FontState.scrollY, FontState.anchorH | FontState.anchorV | anchorIndex);
			}
			else
			{
				BitmapFont.drawText(backGraphics, FontState.textContent, FontState.posX + FontState.textShiftX + FontState.scrollX, FontState.posY + FontState.textOffsetY + FontState.scrollY, (FontState.fontFlags & 1) != 0  ? true : false, FontState.charSpacing, FontState.lineSpacing, FontState.scaleFactor, animate);
				if (animate==false)
					FontState.textContent="";
				animate = true;
			}

			if (drawMode>0)
				PaintCanvas4.blendWith(brushColor);
		}
	}

	public void drawStamp(int left, int top)
	{
		Graphics tmp = backBuffer.getGraphics();
		
		stampX=left;
		stampY=top;

		if (dualBuffer)
		{
			// The whole image is first copied into byteGrid, then the stamp is overlaid, then the
			// stamped area is written back.
			allocByteGrid(imageWidth, imageHeight);
			setRepeatArmed(true);

			for (int x=0; x<imageWidth; x++)
				for (int y=0; y<imageHeight; y++)
				{
					int value= readCachedPixel(x, y);
					storePixel(x, y, value);
				}			
			setRepeatArmed(false);
			
			for (int y = 0; y < altHeight2; y++)
			{
				for (int x = 0; x < altCols; x++)
				{
					boolean arg= stampX + x>-1;
					boolean arg1= stampX + x<imageWidth;
					boolean arg2= stampY + y>-1;
					boolean arg3= stampY + y<imageHeight;
					
					// Each stamp cell is written only if it falls inside the image. The bounds are
					// tested before indexing, so a stamp partly off the canvas is clipped rather
					// than failing.
					if (arg & arg1 & arg2 & arg3)
						byteGrid[stampX + x][stampY + y] = backupGrid[x][y];
				}
			}

			busy = true;
			infoText = Strings.get(43);
			labelDetail = Strings.get(44);
			currentRow=0;
			// Progress counts stamp rows, so altHeight2-1 marks the last one.
			lastRow=altHeight2-1;
			repaintIfChanged();

			for (int y = 0; y < altHeight2; y++)
			{
				for (int x = 0; x < altCols; x++)
				{
					boolean arg= stampX + x>-1;
					boolean arg1= stampX + x<imageWidth;
					boolean arg2= stampY + y>-1;
					boolean arg3= stampY + y<imageHeight;
					
					if (arg & arg1 & arg2 & arg3)
					{
						int i= byteGrid[stampX + x][stampY + y];
						// The stamped value goes both to cellData and, as its palette colour, to
						// the back buffer, keeping the two in step.
						cellData[stampX + x][stampY + y] = (byte)i;
						int argb = packPaletteColor(i);
						tmp.setColor(argb);
						tmp.fillRect(stampX + x, stampY + y, 1, 1);
					}
				}
			
				currentRow=y;
				repaintIfChanged();
			}
							
			clearGrids();
		}
		else
			tmp.drawImage(idleImage, left, top, Graphics.TOP | Graphics.LEFT);
		
		// busy is cleared on both paths.
		busy = false;
	}

	public void renderWithLabels(String info, String detail)
	{
		if (dualBuffer)
		{
			busy = true;
			infoText = info;
			labelDetail = detail;
			currentRow=0;
			lastRow=mapHeight-1;
			repaintIfChanged();

			Graphics tmp = backBuffer.getGraphics();

			// scanX and scanY are static fields, so only one scan may run at a time.
			for (scanY = originY; scanY < originY + mapHeight; scanY++)
			{
				for (scanX = originX; scanX < originX + gridStep; scanX++)
				{
					int i= cellData[scanX][scanY];
					int argb = packPaletteColor(i);
					tmp.setColor(argb);
					tmp.fillRect(scanX, scanY, 1, 1);
				}
				currentRow=scanY-originY;
				repaintIfChanged();
			}
			busy = false;
		}
		
	}

	public void drawCursor(Graphics g)
	{
		if (!hideCursor)
		{
			// Two swatches are stacked in the bottom-right corner, primary colour above and
			// alternate below, each i wide where i is a fifth of the button image width. For
			// example, i=20 gives fills 19x8.
			int i=buttonImages[0].getWidth() / 5;
			int offsetY1 = canvasHeight;
			g.setColor(packPaletteColor(brushColor)); 
			g.fillRect(canvasWidth - 8 - i*2, offsetY1 - i, i - 1, (i/2) - 2);
			g.setColor(0xa0, 0xa0, 0xff); 
			g.drawRect(canvasWidth - 9 - i*2, offsetY1 - i - 1, i, (i/2) - 1);

			g.setColor(packPaletteColor(altBrushColor)); 
			g.fillRect(canvasWidth - 8 - i*2, offsetY1 - (i/2) - 1, i - 1, (i/2) - 2);
			g.setColor(0xa0, 0xa0, 0xff); 
			g.drawRect(canvasWidth - 9 - i*2, offsetY1 - (i/2) - 2, i, (i/2) - 1);
		}
	}

	public void drawEllipse(Graphics g, int left, int top, int w, int h, int startAngle, int arcAngle)
	{
		// Corners are shifted by half a pixel so that the centre and the semi-axes are computed in
		// pixel-centre coordinates. The swaps below leave x1 >= x2 and y1 >= y2. For example,
		// left=2 and w=4 give x1=6.5, x2=2.5, cx=5.0 and a=2.
		float x1 = left+0.5f ;
		float y1 = top+0.5f;
		float x2 = 0.5f + (w + left);
		float y2 = h + top + 0.5f;
		
		if (!(x2 < x1)) {
			float tmp = x2;
			x2 = x1;
			x1 = tmp;
		}
		if (!(y2 < y1)) {
			float tmp = y2;
			y2 = y1;
			y1 = tmp;
		}

		float cx = x2 + 0.5f + (x1-x2)/2;
		float cy = y2 + 0.5f + (y1-y2)/2;
		float a = java.lang.Math.abs(x1 - x2)/2;
		float b = java.lang.Math.abs(y1 - y2)/2;
		
		// Skipped when the semi-axis rounds down to 0, since t*t/(b*b) would then divide by zero.
		// This pass steps one row at a time and solves for x, so the flat top and bottom have no
		// gaps.
		if (Math.floor(b)!=0)
		for (int t= 0 ; t<= b; t++)
		{
			float x= (float) Math.sqrt(a*a*(1-t*t/(b*b)));
			float y= t;

			boolean arg= strokeStyle!=Graphics.DOTTED;
			boolean arg1= strokeStyle==Graphics.DOTTED;
			// Dotted strokes plot only even steps. Any other style plots every step.
			boolean arg2= t%2==0;
			if (arg | (arg1 & arg2))
			{
				g.fillRect((int) Math.floor(cx+x-0.5f), (int) Math.floor(cy+y+0.2f-0.5f), 1, 1);
				g.fillRect((int) Math.floor(cx-x-0.5f), (int) Math.floor(cy+y+0.2f-0.5f), 1, 1);
				g.fillRect((int) Math.floor(cx+x-0.5f), (int) Math.floor(cy-y-0.2f-0.5f), 1, 1);
				g.fillRect((int) Math.floor(cx-x-0.5f), (int) Math.floor(cy-y-0.2f-0.5f), 1, 1);
			}
		}

		// This second pass steps one column at a time and solves for y, filling the gaps the first
		// pass leaves on the steep left and right sides.
		if (Math.floor(a)!=0)
		for (int t= 0 ; t<= a; t++)
		{
			float x= t;
			float y= (float) Math.sqrt(b*b*(1-t*t/(a*a)));

			boolean arg= strokeStyle!=Graphics.DOTTED;
			boolean arg1= strokeStyle==Graphics.DOTTED;
			boolean arg2= t%2==0;
			if (arg | (arg1 & arg2))
			{
				g.fillRect((int) Math.floor(cx+x+0.2f-0.5f), (int) Math.floor(cy+y-0.5f), 1, 1);
				g.fillRect((int) Math.floor(cx-x-0.2f-0.5f), (int) Math.floor(cy+y-0.5f), 1, 1);
				g.fillRect((int) Math.floor(cx+x+0.2f-0.5f), (int) Math.floor(cy-y-0.5f), 1, 1);
				g.fillRect((int) Math.floor(cx-x-0.2f-0.5f), (int) Math.floor(cy-y-0.5f), 1, 1);
			}
		}
	}

	public String dayName(int i)
	{
		return Strings.get(518+i);
	}

	public boolean isOutOfBounds()
	{
		// Non-short-circuit ORs, so all four tests always run. The result is true when the cursor
		// is outside the visible cols by rows area.
		boolean b1= cursorX2>=visibleCols | cursorX2<0;
		boolean arg= cursorY2>=visibleRows | b1 | cursorY2<0;
		return (arg);
	}

	/**
	 * A repaint happens only when updateProgress reports a change. serviceRepaints blocks until it
	 * is painted, so progress shows while a long loop holds the event thread.
	 */
	public void repaintIfChanged()
	{
		if (updateProgress(currentRow, lastRow))
		{
			repaint();
			serviceRepaints();
		}
	}

	public void commandAction(Command c, Displayable d) {}

	public String monthName(int i)
	{
		return Strings.get(526+i);
	}

	// Inverts the colours of the selected area.
	public void fillRegion()
	{
		Graphics tmp = backBuffer.getGraphics();
		busy = true;
		infoText = Strings.get(45);
		labelDetail = Strings.get(46);

		// Row progress runs from 0 to mapHeight-1, relative to originY, so the last row reports
		// completion.
		currentRow=0;
		lastRow=mapHeight-1;
		setRepeatArmed(true);
		repaintIfChanged();

		for (scanY = originY; scanY < originY + mapHeight; scanY++)
		{
			for (scanX = originX; scanX < originX + gridStep; scanX++)
			{
				if (dualBuffer)
				{
					// Palette cells are inverted as unsigned indices, 0..255 to 255..0.
					int i = toUnsignedByte(cellData[scanX][scanY]);
					i=255-i;
			    	cellData[scanX][scanY] = (byte)i;
			    	int j = packPaletteColor(cellData[scanX][scanY]);
					tmp.setColor(j);
					tmp.fillRect(scanX, scanY, 1, 1);
				}
				else
				{
					// Alpha is masked off first, so -1-i (a bitwise NOT) inverts the RGB and sets
					// alpha to 0xff. For example, 0x00112233 becomes 0xFFEEDDCC.
					int i = readCachedPixel(scanX, scanY) & 0x00ffffff;
					i=-1-i;
					setGotoCell(scanX, scanY, i);
				}
			}
			currentRow=scanY-originY;
			repaintIfChanged();
		}
		setRepeatArmed(false);
		busy = false;
	}

	public void loadFont(String name)
	{
		new FileAccess();
		
		InputStream inputstream = MIDletBridge.getResourceAsStream(name.getClass(), String.valueOf(new StringBuffer("/tallavex/").append(name).append(".png")));
		try
		{
			int filehandle;

			// A separator is added only when rootPath contains no "/".
			if (FileAccess.rootPath.indexOf("/")==-1)
				filehandle = FileAccess.createFile(String.valueOf(new StringBuffer(String.valueOf(FileAccess.rootPath)).append("/").append(MainCanvas2.getMediaFolder()).append("/Fonts/").append(name).append(".pcf")));
			else
				filehandle = FileAccess.createFile(String.valueOf(new StringBuffer(String.valueOf(FileAccess.rootPath)).append(MainCanvas2.getMediaFolder()).append("/Fonts/").append(name).append(".pcf")));
						
			// The resource is copied in 768-byte chunks. read returns -1 at the end of the stream,
			// which ends the loop.
			buffer = new byte[768];
			int j = inputstream.read(buffer);
	
			while (j>0)
			{
				FileAccess.writeBytes(filehandle, buffer, 0, j);
				j = inputstream.read(buffer);
			}
			FileAccess.closeFile(filehandle);
		}
		catch (IOException ioexception) {}

	}

	public void drawShape(Graphics g)
	{
		// Converts a grid cell to a screen pixel at the centre of its zoomed cell. For example,
		// gridOriginX=4, zoom=4, colOffset=10, offsetX=8 and cursorAX=0 give 4+40-32+2=14. The
		// cursor's view-relative cursorX2/Y2 get no offset subtraction.
		cursorA2X=this.gridOriginX + colOffset * zoom + quadrantOffsetX - offsetX * zoom + zoom / 2;
		cursorA2Y=this.baseY + cursorAY * zoom + quadrantOffsetY - offsetY * zoom + zoom / 2;
			
		if (toolMode!=13)
		{
			cursorB2X=this.gridOriginX + cursorX2 * zoom + quadrantOffsetX + zoom / 2;
			cursorB2Y=this.baseY + cursorY2 * zoom + quadrantOffsetY + zoom / 2;
		}
		else
		{
			cursorB2X=this.gridOriginX + cursorBX * zoom + quadrantOffsetX - offsetX * zoom + zoom / 2;
			cursorB2Y=this.baseY + cursorBY * zoom + quadrantOffsetY - offsetY * zoom + zoom / 2;
			cursorC2X=this.gridOriginX + cursorX2 * zoom + quadrantOffsetX + zoom / 2;
			cursorC2Y=this.baseY + cursorY2 * zoom + quadrantOffsetY + zoom / 2;
		}
			
		boolean arg= shapesEnabled;

		// No preview is drawn while doubleTiles is set or shapes are disabled.
		if (!doubleTiles & arg)
		{
			if (toolMode==5) //line
			{
				g.setStrokeStyle(strokeStyle);
				g.setColor(packPaletteColor(brushColor)); 
				g.drawLine(cursorA2X, cursorA2Y, cursorB2X, cursorB2Y);
				// The stroke is reset to SOLID after each shape so later drawing is never left
				// dotted.
				g.setStrokeStyle(Graphics.SOLID);
			}
					
			if (toolMode==6) //ellipse (wire)
			{
				if (cursorB2X<cursorA2X)
				{
					swapTemp=cursorA2X;
					cursorA2X=cursorB2X;
					cursorB2X=swapTemp;
				}
				if (cursorB2Y<cursorA2Y)
				{
					swapTemp=cursorA2Y;
					cursorA2Y=cursorB2Y;
					cursorB2Y=swapTemp;
				}

				g.setStrokeStyle(strokeStyle);
				g.setColor(packPaletteColor(brushColor)); 
				if (ellipseSmooth==false)
					g.drawArc(cursorA2X, cursorA2Y, cursorB2X-cursorA2X, cursorB2Y-cursorA2Y, 0, 360);
				else
					drawEllipse(g, cursorA2X, cursorA2Y, cursorB2X-cursorA2X, cursorB2Y-cursorA2Y, 0, 360);
				g.setStrokeStyle(Graphics.SOLID);
			}
					
			if (toolMode==7) //solid ellipse
			{
				// Fills take an exclusive width, so the far edge is pushed out by 1 to include the
				// end pixel. If the drag went backwards, A is bumped before the swap instead. For
				// example, A=10 and B=5 become 5..11, a width of 6 covering pixels 5 to 10.
				if (cursorB2X>=cursorA2X)
					cursorB2X+=1;
				if (cursorB2Y>=cursorA2Y)
					cursorB2Y+=1;
				if (cursorB2X<cursorA2X)
				{
					cursorA2X+=1;
					swapTemp=cursorA2X;
					cursorA2X=cursorB2X;
					cursorB2X=swapTemp;
				}
				if (cursorB2Y<cursorA2Y)
				{
					cursorA2Y+=1;
					swapTemp=cursorA2Y;
					cursorA2Y=cursorB2Y;
					cursorB2Y=swapTemp;
				}
			
				g.setColor(packPaletteColor(brushColor)); 
				if (ellipseSmooth==false)
					g.fillArc(cursorA2X, cursorA2Y, cursorB2X-cursorA2X, cursorB2Y-cursorA2Y, 0, 360);
				else
					drawEllipse2(g, cursorA2X, cursorA2Y, cursorB2X-cursorA2X, cursorB2Y-cursorA2Y, 0, 360);
			}
			
			// Here A is the centre and |B-A| is the radius on each axis, so the bounding box
			// starts one radius before A and spans twice the radius.
			if (toolMode==8) //circle (wire)
			{
				g.setColor(packPaletteColor(brushColor)); 
				g.setStrokeStyle(strokeStyle);
				if (ellipseSmooth==false)
					g.drawArc(cursorA2X - java.lang.Math.abs(cursorB2X - cursorA2X), cursorA2Y - java.lang.Math.abs(cursorB2Y - cursorA2Y),
							java.lang.Math.abs(cursorB2X - cursorA2X) * 2, java.lang.Math.abs(cursorB2Y - cursorA2Y) * 2, 0, 360);
				else
					drawEllipse(g, cursorA2X - java.lang.Math.abs(cursorB2X - cursorA2X), cursorA2Y - java.lang.Math.abs(cursorB2Y - cursorA2Y),
							java.lang.Math.abs(cursorB2X - cursorA2X) * 2, java.lang.Math.abs(cursorB2Y - cursorA2Y) * 2, 0, 360);
				g.setStrokeStyle(Graphics.SOLID);
			}
					
			if (toolMode==9) //circle
			{
				g.setColor(packPaletteColor(brushColor)); 
				// The +1 makes the filled diameter include both edge pixels.
				if (ellipseSmooth==false)
					g.fillArc(cursorA2X - java.lang.Math.abs(cursorB2X - cursorA2X), cursorA2Y - java.lang.Math.abs(cursorB2Y - cursorA2Y),
							java.lang.Math.abs(cursorB2X - cursorA2X) * 2 + 1, java.lang.Math.abs(cursorB2Y - cursorA2Y) * 2 + 1, 0, 360);
				else
					drawEllipse2(g, cursorA2X - java.lang.Math.abs(cursorB2X - cursorA2X), cursorA2Y - java.lang.Math.abs(cursorB2Y - cursorA2Y),
							java.lang.Math.abs(cursorB2X - cursorA2X) * 2 + 1, java.lang.Math.abs(cursorB2Y - cursorA2Y) * 2 + 1, 0, 360);
			}
					
			if (toolMode==10) //rectangle (wire)
			{
				g.setColor(packPaletteColor(brushColor)); 
				if (cursorB2X<cursorA2X)
				{
					swapTemp=cursorA2X;
					cursorA2X=cursorB2X;
					cursorB2X=swapTemp;
				}
				if (cursorB2Y<cursorA2Y)
				{
					swapTemp=cursorA2Y;
					cursorA2Y=cursorB2Y;
					cursorB2Y=swapTemp;
				}
				g.setStrokeStyle(strokeStyle);
				if (cornerRadius==0)
					g.drawRect(cursorA2X, cursorA2Y, cursorB2X-cursorA2X, cursorB2Y-cursorA2Y);
				else
					g.drawRoundRect(cursorA2X, cursorA2Y, cursorB2X-cursorA2X, cursorB2Y-cursorA2Y, cornerRadius, cornerRadius);
				g.setStrokeStyle(Graphics.SOLID);
			}
			
			if (toolMode==11) //rectangle
			{
				g.setColor(packPaletteColor(brushColor)); 
				if (cursorB2X>=cursorA2X)
					cursorB2X+=1;
				if (cursorB2Y>=cursorA2Y)
					cursorB2Y+=1;
				if (cursorB2X<cursorA2X)
				{
					cursorA2X+=1;
					swapTemp=cursorA2X;
					cursorA2X=cursorB2X;
					cursorB2X=swapTemp;
				}
				if (cursorB2Y<cursorA2Y)
				{
					cursorA2Y+=1;
					swapTemp=cursorA2Y;
					cursorA2Y=cursorB2Y;
					cursorB2Y=swapTemp;
				}
				if (cornerRadius==0)
					g.fillRect(cursorA2X, cursorA2Y, cursorB2X-cursorA2X, cursorB2Y-cursorA2Y);
				else
					g.fillRoundRect(cursorA2X, cursorA2Y, cursorB2X-cursorA2X, cursorB2Y-cursorA2Y, cornerRadius, cornerRadius);
			}
			
			if (toolMode==12) //line 2
			{
				g.setColor(packPaletteColor(brushColor)); 
				g.setStrokeStyle(strokeStyle);
				g.drawLine(cursorA2X, cursorA2Y, cursorB2X, cursorB2Y);
				g.setStrokeStyle(Graphics.SOLID);
			}
					
			if (toolMode==13) //triangle
			{
				if (animCounter==1)
				{
					g.setStrokeStyle(strokeStyle);
					g.setColor(packPaletteColor(brushColor)); 
					g.drawLine(cursorA2X, cursorA2Y, cursorC2X, cursorC2Y);
					g.setStrokeStyle(Graphics.SOLID);
				}
				else
				if (animCounter==2)
				{
					g.setStrokeStyle(strokeStyle);
					g.setColor(packPaletteColor(brushColor)); 
					g.drawLine(cursorA2X, cursorA2Y, cursorC2X, cursorC2Y);
					g.drawLine(cursorA2X, cursorA2Y, cursorB2X, cursorB2Y);
					g.drawLine(cursorB2X, cursorB2Y, cursorC2X, cursorC2Y);
					g.setStrokeStyle(Graphics.SOLID);
				}
			}
		}
	}

    // Rectangle filled by fillBuffer
    static int regionY;
    static int regionX;
    static int regionWidth;
    static int regionHeight;
    // Largest number of image columns shown at once
    static int mapCols;
    static int inputMode;
    static int forMarker;
    static Image dialogIcon;
    static int groupMode;
    static int windowFontHeight;
    // Loop counters of fillBuffer
    static int fillRow;
    static int fillColumn;
    // Cursor position of the previous frame
    static int panY2;
    static int panX2;
    static boolean paintLocked;
    static int colorValue;
    static int modeIndex;
    static byte optionByte;
    static boolean showZoomGrid = false;
    static boolean redrawDisabled = false;
    static int blendLevel = 0;
    static long lastTick = 0L;
    static boolean showStatusBar = true;
    static boolean showOverlayInfo = true;
    static int coordOffset = 0;
    static boolean penDown = false;
    static int stepCount = 0;
    static int progressValue = 0;
    static int progressMax = 0;
    static boolean keepMarkers = false;
    // Size measured by loadImage
    static int loadedImageHeight = 0;
    static int loadedImageWidth = 0;
    // Last pixel inverted in input mode 2
    static int lastInvertX = -1;
    static int lastInvertY = -1;
    // Extra offset of the 3 pixel gap between tiles
    int tileOffsetY;
    int tileOffsetX;

    /**
     * In palette-indexed mode every cell goes through setPixel first, then the back buffer gets
     * one fillRect. Either way the back buffer is coloured via packPaletteColor. The loop uses the
     * static counters fillRow and fillColumn.
     */
    public void fillBuffer(int colorIndex) {
        // The region is the selection: corner originX, originY, size gridStep x mapHeight.
        regionX = originX;
        regionY = originY;
        regionWidth = gridStep;
        regionHeight = mapHeight;
        // Fill the region with the given colour, in the palette cells too
        if (dualBuffer) {
            for (fillRow = regionY; fillRow < regionY + regionHeight; fillRow++) {
                for (fillColumn = regionX; fillColumn < regionX + regionWidth; fillColumn++) {
                    setGotoCell(
                            fillColumn,                                fillRow,                                colorIndex);
                }
            }
        }
        Graphics g = backBuffer.getGraphics();
        g.setColor(packPaletteColor(colorIndex));
        g.fillRect(regionX, regionY, regionWidth, regionHeight);
    }

    /**
     * Each channel is averaged with integer division, so 255 and 0 give 127. The result is a
     * palette index, not a packed colour.
     */
    public int midColor(int c1, int c2) {
        int r = (redOf(c1) + redOf(c2)) / 2;
        int g = (greenOf(c1) + greenOf(c2)) / 2;
        int b = (blueOf(c1) + blueOf(c2)) / 2;
        return PaintUtils.toPaletteIndex(r, g, b);
    }

    public void loadImage(String filename) {
        int imgWidth = 0;
        int imgHeight = 0;

        new FileAccess();
        Image decoded = Image.createImage(1, 1);

        try {
            int fh = FileAccess.createFile(filename);
            int size = FileAccess.available(fh);
            byte[] data = new byte[size];
            FileAccess.readInto(fh, data, 0, size);
            FileAccess.closeFile(fh);
            decoded = Image.createImage(data, 0, size);
            imgWidth = decoded.getWidth();
            imgHeight = decoded.getHeight();
        } catch (Exception ex) {
            // Ignore load errors
        }

        // If opening, reading or decoding fails, both sizes stay 0, which is the only sign of a
        // failed load. The decoded image itself is not kept.
        loadedImageWidth = imgWidth;
        loadedImageHeight = imgHeight;
    }

    public void drawArrowMarker(Graphics g) {
        // s is a fifth of the first button image width, e.g. 40 gives 8. Each diagonal spans s
        // pixels, from viewportWidth-7-s to viewportWidth-8. The darker lines are the same
        // diagonals moved one pixel to thicken them.
        int s = buttonImages[0].getWidth() / 5;

        g.setColor(255, 0, 0);
        g.drawLine(
                canvasWidth - 7 - s, canvasHeight - 1 - s, canvasWidth - 8,                canvasHeight - 2);
        g.drawLine(
                canvasWidth - 8,                canvasHeight - s - 1,                canvasWidth - 7 - s,                canvasHeight - 2);
        g.setColor(127, 0, 0);
        g.drawLine(
                (canvasWidth - 7 - s) + 1, canvasHeight - s - 1, canvasWidth - 8,                (canvasHeight - 2) - 1);
        g.drawLine(
                canvasWidth - 7 - s, canvasHeight - s, (canvasWidth - 8) - 1,                canvasHeight - 2);
        g.drawLine(
                (canvasWidth - 8) - 1,                canvasHeight - s - 1,                canvasWidth - 7 - s,                (canvasHeight - 2) - 1);
        g.drawLine(
                canvasWidth - 8,                canvasHeight - s,                (canvasWidth - 7 - s) + 1,                canvasHeight - 2);
    }

    public boolean isAtEdge() {
        boolean gridBorder = false;
        // Edges are tested against displayWidth and displayHeight, not visibleColumns and
        // visibleRows. So for an image narrower than the display, its last column is not an edge.
        if ((cursorX2 == mapCols - 1) | (cursorX2 == 0)) {
            gridBorder = true;
        }
        if (!(cursorY2 == forMarker - 1)) {
            if (!(cursorY2 == 0)) {
                if (!gridBorder) {
                    return false;
                }
            }
        }
        return true;
    }

    public void resetView2() {
        animCounter = 0;
        // Initialize palette first if palette-indexed mode is enabled
        if (dualBuffer) {
            PaintCanvas3.initPalette();
            // In this mode both colours are palette values; otherwise they are built with argbOf.
            colorValue = 0;
            altBrushColor = -1;
        } else {
            colorValue = argbOf(255, 0, 0, 0);
            altBrushColor = argbOf(255, 255, 255, 255);
        }

        PaintCanvas4.clearCanvas();

        cursorX2 = 0;
        cursorY2 = 0;
        panX2 = 0;
        panY2 = 0;
        offsetX = 0;
        offsetY = 0;
        inputMode = 0;
        dragging = false;
        panelLimit = 180;
        imageWidth = ResizeCanvas.width;
        imageHeight = ResizeCanvas.height;
        // Visible area is the image size, capped by the display
        if (imageWidth < mapCols + 1) {
            visibleCols = imageWidth;
        } else {
            visibleCols = mapCols;
        }
        if (imageHeight < forMarker + 1) {
            visibleRows = imageHeight;
        } else {
            visibleRows = forMarker;
        }
        // The region covers the whole image; fillBuffer takes it from the selection.
        regionX = 0;
        regionY = 0;
        regionWidth = imageWidth;
        regionHeight = imageHeight;
        PaintCanvas4.drawModeLabel();
        PaintUtils.resetEditor(true);
    }

    public void showMessage(String mainMsg, String subMsg) {
        // Show a two-line message while busy
        busy = true;

        infoText = mainMsg;
        labelDetail = subMsg;
        progressValue = 0;
        progressMax = 1;

        repaintIfChanged();
        // busy is true only for this one repaint.
        busy = false;
    }

    public void paintScene(Graphics g) {
        int drawX = panX2;
        int drawY = panY2;

        if (!paintLocked) {
            // Invert mode: invert the pixel under the cursor once it moves there
            if (toolMode == 2) {
                // Inverting only when the position changes stops a resting cursor from flipping
                // the pixel back every frame. The -1 start values make the first frame always
                // count as a move.
                boolean moved = lastInvertX != cursorX2 + offsetX;
                moved = moved | (lastInvertY != cursorY2 + offsetY);
                if (moved) {
                    PaintUtils.backupCanvas();
                    setGotoCell(cursorX2 + offsetX, cursorY2 + offsetY,
                            applyInversion(readCachedPixel(cursorX2 + offsetX, cursorY2 + offsetY)));
                    // In palette mode the cell's index is read back after setPixel and drawn as a
                    // 1x1 palette rectangle.
                    if (dualBuffer) {
                        int ci = cellData[cursorX2 + offsetX][cursorY2 + offsetY];
                        PaintUtils.fillPaletteRect(cursorX2 + offsetX, cursorY2 + offsetY, (byte) ci, 1, 1);
                    }
                    lastInvertX = cursorX2 + offsetX;
                    lastInvertY = cursorY2 + offsetY;
                }
            }

            // Paint mode: draw with the current colour while the pen is down
            if (toolMode == 1 & hideOverlay) {
                PaintUtils.backupCanvas();
                if (drawMode > 0) {
                    setGotoCell(cursorX2 + offsetX, cursorY2 + offsetY,
                            PaintCanvas4.blendColors(brushColor, readCachedPixel(cursorX2 + offsetX, cursorY2 + offsetY), drawMode));
                } else {
                    setGotoCell(cursorX2 + offsetX, cursorY2 + offsetY, brushColor);
                    if (dualBuffer) {
                        int ci = cellData[cursorX2 + offsetX][cursorY2 + offsetY];
                        PaintUtils.fillPaletteRect(cursorX2 + offsetX, cursorY2 + offsetY, (byte) ci, 1, 1);
                    }
                }
            }
        }

        // 32x32 images are shown as four 16x16 tiles with a 3 pixel gap
        if (imageHeight == 32 & imageWidth == 32 & doubleTiles) {
            // These offsets come from the previous cursor position because the square restored
            // below is where the cursor was last frame. They are set again from vcX/vcY afterwards
            // for the new cursor.
            if (drawX < 16) {
                tileOffsetX = 0;
            } else {
                tileOffsetX = 3;
            }
            if (drawY < 16) {
                tileOffsetY = 0;
            } else {
                tileOffsetY = 3;
            }
        } else {
            tileOffsetX = 0;
            tileOffsetY = 0;
        }

        int squareX = panX2 + offsetX;
        int squareY = panY2 + offsetY;

        // Clip drawing region
        g.clipRect(gridOriginX, baseY, tileOffsetX + visibleCols * zoom, tileOffsetY + visibleRows * zoom);

        // Restore the image pixels around the previous cursor position
        boolean drawAnim = showStatusBar & animCounter > 0;

        // The old cursor square is repainted from image data only when the cursor is shown and
        // redraw is enabled. While marks are shown, this happens only if keepMarkers is set.
        int canDraw = !(!keepMarkers & drawAnim) ? 1 : 0;
        int endQ = (!redrawDisabled ? 1 : 0) & canDraw;

        if (((!hideCursor ? 1 : 0) & endQ) != 0) {
            for (int yy = -brushRadius; yy < brushRadius + 1; yy++) {
                for (int xx = -brushRadius; xx < brushRadius + 1; xx++) {
                    // The restored square is checked against the image size, since a brush near an
                    // edge reaches past the picture.
                    boolean inBounds1 = squareX + xx < imageWidth ? true : false;
                    inBounds1 = inBounds1 & (squareY + yy > -1) & (squareY + yy < imageHeight) & (squareX + xx > -1);
                    if (inBounds1) {
                        g.setColor(dualBuffer
                                ? packPaletteColor(cellData[squareX + xx][squareY + yy])
                                : readCachedPixel(squareX + xx, squareY + yy));
                        g.fillRect(
                                gridOriginX + (drawX + xx) * zoom + tileOffsetX,                                baseY + (drawY + yy) * zoom + tileOffsetY,                                zoom,                                zoom);
                    }
                }
            }
        }

        // Tile offsets of the cursor and per-tile zoom grid for 32x32 images
        if (imageHeight == 32 & imageWidth == 32 & doubleTiles) {
            if (cursorX2 < 16) {
                tileOffsetX = 0;
            } else {
                tileOffsetX = 3;
            }
            if (cursorY2 < 16) {
                tileOffsetY = 0;
            } else {
                tileOffsetY = 3;
            }

            boolean D = gridVisible;

            if (zoom > 1 & D) {
                PaintCanvas4.drawGrid(g, gridOriginX, baseY,                        16,                        16, 0, 0);
                PaintCanvas4.drawGrid(g, (gridOriginX + 3) + 16 * zoom, (baseY + 3) + 16 * zoom,                        16,                        16, 16, 16);
                PaintCanvas4.drawGrid(g, (gridOriginX + 3) + 16 * zoom, baseY,                        16,                        16, 16,                        0);
                PaintCanvas4.drawGrid(g, gridOriginX, (baseY + 3) + 16 * zoom,                        16,                        16, 0, 16);
            }
        } else {
            // Draw zoom grid if zoomed and grid visible
            boolean L = gridVisible;

            if (zoom > 1 & L) {
                PaintCanvas4.drawGrid(g, gridOriginX, baseY, visibleCols,                        visibleRows, offsetX,                        offsetY);
            }
            PaintUtils.drawGuides(
                    g, gridOriginX, baseY, visibleCols,                    visibleRows, offsetX,                    offsetY,                    zoom);
            tileOffsetX = 0;
            tileOffsetY = 0;
        }

        if (!hideCursor) {
            // Contrast color for brush preview
            int cc = pickContrastColor(readCachedPixel(cursorX2 + offsetX, cursorY2 + offsetY));
            g.setColor(cc);
            for (int yy = -brushRadius; yy < brushRadius + 1; yy++) {
                for (int xx = -brushRadius; xx < brushRadius + 1; xx++) {
                    // The preview is bounded by the visible area, not the image, because it is
                    // drawn in screen cells.
                    boolean inBounds2 = cursorX2 + xx < visibleCols ? true : false;
                    inBounds2 = inBounds2 & (cursorY2 + yy < visibleRows);
                    inBounds2 = inBounds2 & (cursorX2 + xx > -1);
                    inBounds2 = inBounds2 & (cursorY2 + yy > -1);
                    // Bit (r+xx) + (r+yy)*(2r+1) of brushMask is one cell of the (2r+1) square
                    // brush, read row by row, so for r=1 the centre is bit 4. An int holds 32
                    // bits, so only radii up to 2 (25 bits) fit, because Java uses only the low 5
                    // bits of a shift count.
                    int bitShift = brushRadius + xx + (brushRadius + yy) * (brushRadius * 2 + 1);
                    boolean inPreview = (brushMask >> bitShift & 1) == 1;
                    if (inBounds2 && inPreview) {
                        g.fillRect(
                                gridOriginX + (cursorX2 + xx) * zoom + tileOffsetX,
                                baseY + (cursorY2 + yy) * zoom + tileOffsetY,
                                zoom,                                zoom);
                    }
                }
            }
        }

        if (animCounter > 0) {
            tileOffsetX = 0;
            tileOffsetY = 0;

            if (doubleTiles) {
                // Marks are in image coordinates. The same split at 16 as for the cursor picks the
                // tile, and scroll*zoom is subtracted to place them on screen.
                if (colOffset > 15) {
                    tileOffsetX = 3;
                } else {
                    tileOffsetX = 0;
                }
                if (cursorAY > 15) {
                    tileOffsetY = 3;
                } else {
                    tileOffsetY = 0;
                }
            }

            // First marked point
            int clr = pickContrastColor(readCachedPixel(colOffset, cursorAY));
            g.setColor(clr);
            g.fillRect(
                    gridOriginX + colOffset * zoom + tileOffsetX - offsetX * zoom,                    baseY + cursorAY * zoom + tileOffsetY - offsetY * zoom,                    zoom,                    zoom);

            if (animCounter == 2) {
                tileOffsetX = 0;
                tileOffsetY = 0;

                if (doubleTiles) {
                    if (cursorBX > 15) {
                        tileOffsetX = 3;
                    } else {
                        tileOffsetX = 0;
                    }
                    if (cursorBY > 15) {
                        tileOffsetY = 3;
                    } else {
                        tileOffsetY = 0;
                    }
                }

                // Second marked point
                clr = pickContrastColor(readCachedPixel(cursorBX, cursorBY));
                g.setColor(clr);
                g.fillRect(
                        gridOriginX + cursorBX * zoom + tileOffsetX - offsetX * zoom,                        baseY + cursorBY * zoom + tileOffsetY - offsetY * zoom,                        zoom,                        zoom);
            }
        }

        int a;
        int b;
        // Status bar with cursor coordinates
        g.setClip(0, 0, canvasWidth, canvasHeight);
        int markHalfSize = buttonImages[0].getWidth() / 5;

        if (!fullScreen) {
            g.setColor(196, 196, 196);
            g.fillRect(
                    2,                    canvasHeight - 2 - windowFontHeight,                    canvasWidth - 7 - markHalfSize - markHalfSize - 11 - 2,                    windowFontHeight + 1);
            String pos = Integer.toString(cursorX2 + offsetX + coordOffset)
                    + ";" + Integer.toString(cursorY2 + offsetY + coordOffset);
            Painter.drawPlainShadowText(g, pos, canvasWidth - 7 - markHalfSize - markHalfSize - 11,                    canvasHeight - 2,                    40, 0, 0, 0, true);
            // The image size label is drawn only when the viewport is wider than 175.
            if (canvasWidth > 175) {
                pos = Integer.toString(imageWidth) + "x" + Integer.toString(imageHeight);
                Painter.drawPlainShadowText(g, pos, 2,                        canvasHeight - 2,                        36, 0, 0, 0, true);
            }

            // Show group number for multi-image projects
            if (groupMode == 2) {
                g.setColor(196, 196, 196);
                // The background is as wide as the same label plus 5 pixels and is right-aligned
                // to the viewport edge.
                g.fillRect(
                        canvasWidth - Painter.getStringWidth(
                                Strings.get(34)
                                        + Integer.toString((cursorY2 + offsetY) * 4 / imageHeight + 1)) - 5,                        baseY + 1,                        Painter.getStringWidth(
                                Strings.get(34)
                                        + Integer.toString((cursorY2 + offsetY) * 4 / imageHeight + 1)) + 5,                        windowFontHeight + 1);
                if (!doubleTiles) {
                    // This splits the image height into four bands; with imageHeight 64, row 20
                    // gives 20*4/64+1 = 2.
                    pos = Strings.get(34)
                            + Integer.toString((cursorY2 + offsetY) * 4 / imageHeight + 1);
                    Painter.drawPlainShadowText(g, pos, canvasWidth - 3,                            baseY + 1, 24, 0, 0, 0, true);
                } else {
                    // Tiles are numbered down, then across: top left 1, bottom left 2, top right
                    // 3, bottom right 4.
                    pos = Strings.get(34)
                            + Integer.toString((cursorX2 / 16) * 2 + (cursorY2 / 16) + 1);
                    Painter.drawPlainShadowText(g, pos, canvasWidth - 3,                            baseY + 1, 24, 0, 0, 0, true);
                }
            }
        } else {
            // Full screen: cursor position and zoom in the title, then both colours
            if (showOverlayInfo) {
                String cursor = Integer.toString(cursorX2 + offsetX + coordOffset)
                        + ";" + Integer.toString(cursorY2 + offsetY + coordOffset) + " x"
                        + Integer.toString(zoom);
                Painter.drawTitleWithIcon(g, cursor, dialogIcon);
                a = colorValue;
                b = altBrushColor;
                g.setColor(packPaletteColor(a));
                // Each swatch is filled 15x7 one pixel inside its frame. drawRect of 16x8 covers
                // 17x9 pixels, so it leaves a one pixel border. The left swatch shows colourValue
                // and the right one fillValue.
                g.fillRect(canvasWidth - 37, 6, 15, 7);
                g.setColor(160, 160, 255);
                g.drawRect(canvasWidth - 38, 5, 16, 8);
                g.setColor(packPaletteColor(b));
                g.fillRect(canvasWidth - 19, 6, 15, 7);
                g.setColor(160, 160, 255);
                g.drawRect(canvasWidth - 20, 5, 16, 8);
            }
        }
    } // end paintScene

    /**
     * xc2 and yc2 act as width and height. xc1=0 and xc2=10 give edge centres 0.5 and 9.5, centre
     * h1=5 and half axis a2=4.5.
     */
    public void drawEllipse2(Graphics g, int xc1, int yc1, int xc2, int yc2, int xo, int yo) {
        // Fill the ellipse inside the given rectangle
        float xc = xc1 + 0.5f;
        float yc = yc1 + 0.5f;
        float r1 = 0.5f + (xc2 - 1.0f + xc1);
        float r2 = (yc2 - 1.0f + yc1) + 0.5f;

        float swap;
        // The swap keeps r1 as the smaller edge, so the midpoint and half axis come out right for
        // either order.
        if (!(r1 < xc)) {
            swap = r1;
            r1 = xc;
            xc = swap;
        }
        if (!(r2 < yc)) {
            swap = r2;
            r2 = yc;
            yc = swap;
        }

        float h1 = (xc - r1) / 2 + r1;
        float k1 = (yc - r2) / 2 + r2;
        float a2 = Math.abs(xc - r1) / 2;
        float b2 = Math.abs(yc - r2) / 2;

        float r3;

        // A half axis under 1 skips that pass, which avoids dividing by zero in i*i/(b2*b2). A
        // shape 1 or 2 cells tall gets no row spans.
        if (!(Math.floor(b2) == 0)) {
            for (int i = 0; i <= b2; i++) {
                r3 = (float) Math.sqrt((a2 * a2) * (1 - i * i / (b2 * b2)));
                // The 0.2 nudge moves each row away from the centre before flooring.
                g.fillRect(
                        (int) Math.floor((h1 - r3)),                        (int) Math.floor((k1 + i + 0.2f)),                        (int) Math.floor((h1 + r3)) - (int) Math.floor((h1 - r3)) + 1,                        1);
                g.fillRect(
                        (int) Math.floor((h1 - r3)),                        (int) Math.floor((k1 - i - 0.2f)),                        (int) Math.floor((h1 + r3)) - (int) Math.floor((h1 - r3)) + 1,                        1);
            }
        }
        // The second pass draws column spans, so steep parts near the left and right ends have no
        // gaps left by the row pass.
        if (!(Math.floor(a2) == 0)) {
            for (int i = 0; i <= a2; i++) {
                r3 = (float) Math.sqrt((b2 * b2) * (1 - i * i / (a2 * a2)));
                g.fillRect(
                        (int) Math.floor((h1 + i + 0.2f)),                        (int) Math.floor((k1 - r3)),                        1,
                        (int) Math.floor((k1 + r3)) - (int) Math.floor((k1 - r3)) + 1);
                g.fillRect(
                        (int) Math.floor((h1 - i - 0.2f)),                        (int) Math.floor((k1 - r3)),                        1,
                        (int) Math.floor((k1 + r3)) - (int) Math.floor((k1 - r3)) + 1);
            }
        }

    } // end method drawEllipse2()

    static boolean dirty;
    static int clipMode;
    static int colorY;
    static int colorX;
    static boolean colorDirty;
    static int index;
    static int state;
    static boolean gridEnabled = false;
    static long lastTapTime = 0L;
    static boolean previewToggle = true;
    static boolean cursorIsPicker = false;
    int colorOnR = 255;
    int colorOnG = 0;
    int colorOnB = 0;
    int colorOffR = 255;
    int colorOffG = 0;
    int colorOffB = 0;

    /**
     * Draws the board, cursor pixels, mode icon and edge markers. Each clipRect narrows the
     * current clip, so every clipped step ends with setClip over the full view; otherwise later
     * clips would intersect the earlier ones.
     */
    public void paintBoard(Graphics g2) {
        if (zoom == 1) {
            if (!((imageHeight == 32) & (imageWidth == 32) & doubleTiles)) {
                // The stroke is flushed only while dirty (or needsFlush, which the opens and undo
                // set) is set, and clearing the flags stops the next repaint from flushing it again.
                if (dirty | needsFlush) {
                    PaintUtils.redrawPixels();
                    dirty = needsFlush = false;
                }
                if (cursorIsPicker & previewToggle) {
                    g2.setColor(196, 196, 196);
                    g2.fillRect(canvasWidth - 23, canvasHeight - 29, 17, 27);
                }
                g2.clipRect(gridOriginX, baseY, visibleCols, visibleRows);
                // Anchor 20 is TOP|LEFT. Shifting the image by the scroll (x, y) brings the
                // visible window to the board origin.
                g2.drawImage(backBuffer, gridOriginX - offsetX, baseY - offsetY, 20);
                g2.setClip(0, 0, canvasWidth, canvasHeight);
                g2.setColor(160, 160, 255);
                // drawRect covers width+1 pixels, so the outline runs from one pixel before the
                // board to one pixel after it.
                g2.drawRect(gridOriginX - 1, baseY - 1, visibleCols + 1, visibleRows + 1);
            }
            // 32x32 board shown as four 16x16 quadrants separated by a 3 pixel gap
            if ((imageHeight == 32) & (imageWidth == 32) & doubleTiles) {
                if (dirty | needsFlush) {
                    PaintUtils.redrawPixels();
                    dirty = needsFlush = false;
                }
                if (cursorIsPicker & previewToggle) {
                    g2.setColor(196, 196, 196);
                    g2.fillRect(canvasWidth - 23, canvasHeight - 29, 17, 27);
                }
                g2.clipRect(gridOriginX, baseY, 16, 16);
                g2.drawImage(backBuffer, gridOriginX, baseY, 20);
                g2.setClip(0, 0, canvasWidth, canvasHeight);
                g2.clipRect(gridOriginX + 19, baseY + 19, 16, 16);
                // The whole image is drawn 3 pixels further down and right, and the clip keeps
                // only its bottom-right quadrant. Image pixel 16 then lands at offset 19, which is
                // 16 plus the 3 pixel gap.
                g2.drawImage(backBuffer, gridOriginX + 3, baseY + 3, 20);
                g2.setClip(0, 0, canvasWidth, canvasHeight);
                g2.clipRect(gridOriginX + 19, baseY, 16, 16);
                g2.drawImage(backBuffer, gridOriginX + 3, baseY, 20);
                g2.setClip(0, 0, canvasWidth, canvasHeight);
                g2.clipRect(gridOriginX, baseY + 19, 16, 16);
                g2.drawImage(backBuffer, gridOriginX, baseY + 3, 20);
                g2.setClip(0, 0, canvasWidth, canvasHeight);
                g2.setColor(160, 160, 255);
                g2.drawRect(gridOriginX - 1, baseY - 1, 17, 17);
                g2.drawRect((gridOriginX + 19) - 1, baseY - 1, 17, 17);
                g2.drawRect(gridOriginX - 1, (baseY + 19) - 1, 17, 17);
                g2.drawRect((gridOriginX + 19) - 1, (baseY + 19) - 1, 17, 17);
            }
            g2.clipRect(gridOriginX, baseY, visibleCols, visibleRows);
            if (animCounter > 0) {
                quadrantOffsetX = 0;
                quadrantOffsetY = 0;
                if (doubleTiles) {
                    // Cursor cells past 15 fall in the right or bottom quadrant, so they are
                    // shifted by the gap.
                    if (colOffset > 15) quadrantOffsetX = 3;
                    if (cursorAY > 15) quadrantOffsetY = 3;
                }
                drawShape(g2);
                // The cursor pixel takes a colour chosen against the pixel under it, so it stays
                // visible on any background.
                g2.setColor(pickContrastColor(readCachedPixel(colOffset, cursorAY)));
                g2.fillRect((gridOriginX + colOffset + quadrantOffsetX) - offsetX, (baseY + cursorAY + quadrantOffsetY) - offsetY, 1, 1);
                // A value of 2 marks a second point, which is drawn the same way.
                if (animCounter == 2) {
                    quadrantOffsetX = 0;
                    quadrantOffsetY = 0;
                    if (doubleTiles) {
                        if (cursorBX > 15) quadrantOffsetX = 3;
                        if (cursorBY > 15) quadrantOffsetY = 3;
                    }
                    g2.setColor(pickContrastColor(readCachedPixel(cursorBX, cursorBY)));
                    g2.fillRect((gridOriginX + cursorBX + quadrantOffsetX) - offsetX, (baseY + cursorBY + quadrantOffsetY) - offsetY, 1, 1);
                }
            }
            g2.setClip(0, 0, canvasWidth, canvasHeight);
            if (!cursorIsPicker) {
                // Anchor 24 is TOP|RIGHT, so the icon's right edge sits 2 pixels inside the view.
                g2.drawImage(iconImages[clipMode], canvasWidth - 2, 3, 24);
            }
            // Only in clip mode 2 on an unsplit board: ticks on the left and right borders at each
            // quarter of the height. The clip is widened by 1 so the border column is drawn.
            if (((clipMode == 2 ? 1 : 0) & (!doubleTiles ? 1 : 0)) != 0) {
                g2.clipRect(gridOriginX - 1, baseY - 1, visibleCols + 2, visibleRows + 2);
                g2.setColor(0, 0, 0);
                // For a height of 32, the ticks sit at boardOffsetY+7, +15, +23 and +31, moved up
                // by the vertical scroll.
                g2.fillRect(gridOriginX + visibleCols, (baseY - 1 + imageHeight / 4) - offsetY, 1, 1);
                g2.fillRect(gridOriginX + visibleCols, (baseY - 1 + (imageHeight / 4) * 2) - offsetY, 1, 1);
                g2.fillRect(gridOriginX + visibleCols, (baseY - 1 + (imageHeight / 4) * 3) - offsetY, 1, 1);
                g2.fillRect(gridOriginX + visibleCols, (baseY - 1 + (imageHeight / 4) * 4) - offsetY, 1, 1);
                g2.fillRect(gridOriginX - 1, (baseY - 1 + imageHeight / 4) - offsetY, 1, 1);
                g2.fillRect(gridOriginX - 1, (baseY - 1 + (imageHeight / 4) * 2) - offsetY, 1, 1);
                g2.fillRect(gridOriginX - 1, (baseY - 1 + (imageHeight / 4) * 3) - offsetY, 1, 1);
                g2.fillRect(gridOriginX - 1, (baseY - 1 + (imageHeight / 4) * 4) - offsetY, 1, 1);
                if (((imageHeight == 32 ? 1 : 0) & (imageWidth == 32 ? 1 : 0)) != 0) {
                    // A 32x32 board also gets top and bottom ticks at its horizontal middle.
                    g2.fillRect(gridOriginX + imageWidth / 2, baseY - 1, 1, 1);
                    g2.fillRect(gridOriginX + imageWidth / 2, baseY + imageHeight, 1, 1);
                }
                g2.setClip(0, 0, canvasWidth, canvasHeight);
            }
            if (colorDirty) {
                if (cellData[colorX][colorY] != 0) g2.setColor(colorOnR, colorOnG, colorOnB);
                else g2.setColor(colorOffR, colorOffG, colorOffB);
            }
            // The colour cell's quadrant gap is worked out from column and row 16 onward.
            if ((imageHeight == 32) & (imageWidth == 32) & doubleTiles) {
                quadrantOffsetX = colorX < 16 ? 0 : 3;
                quadrantOffsetY = colorY < 16 ? 0 : 3;
            } else {
                quadrantOffsetX = 0;
                quadrantOffsetY = 0;
            }
        } else {
            if (!((imageHeight == 32) & (imageWidth == 32) & doubleTiles)) {
                if (dirty | needsFlush) {
                    PaintUtils.redrawPixels();
                    dirty = needsFlush = false;
                }
                if (cursorIsPicker & previewToggle) {
                    g2.setColor(196, 196, 196);
                    g2.fillRect(canvasWidth - 23, canvasHeight - 29, 17, 27);
                }
                // In the magnified view the clip and outline scale with zoom. The scroll is handed
                // to drawPreview unscaled.
                g2.clipRect(gridOriginX, baseY, visibleCols * zoom, visibleRows * zoom);
                PaintCanvas4.drawPreview(g2, gridOriginX, baseY, visibleCols, visibleRows, offsetX, offsetY);
                if (gridVisible) {
                    PaintCanvas4.drawGrid(g2, gridOriginX, baseY, visibleCols, visibleRows, offsetX, offsetY);
                }
                g2.setClip(0, 0, canvasWidth, canvasHeight);
                g2.setColor(160, 160, 255);
                g2.drawRect(gridOriginX - 1, baseY - 1, visibleCols * zoom + 1, visibleRows * zoom + 1);
            }
            if ((imageHeight == 32) & (imageWidth == 32) & doubleTiles) {
                if (dirty | needsFlush) {
                    PaintUtils.redrawPixels();
                    dirty = needsFlush = false;
                }
                if (cursorIsPicker & previewToggle) {
                    g2.setColor(196, 196, 196);
                    g2.fillRect(canvasWidth - 23, canvasHeight - 29, 17, 27);
                }
                PaintCanvas4.drawPreview(g2, gridOriginX, baseY, 16, 16, 0, 0);
                // Each quadrant passes its own board origin (16,16) where the unsplit path passes
                // the scroll. Its screen position is one scaled quadrant plus the 3 pixel gap
                // away.
                PaintCanvas4.drawPreview(g2, gridOriginX + 3 + zoom * 16, baseY + 3 + zoom * 16, 16, 16, 16, 16);
                PaintCanvas4.drawPreview(g2, gridOriginX + 3 + zoom * 16, baseY, 16, 16, 16, 0);
                PaintCanvas4.drawPreview(g2, gridOriginX, baseY + 3 + zoom * 16, 16, 16, 0, 16);
                if (gridVisible) {
                    PaintCanvas4.drawGrid(g2, gridOriginX, baseY, 16, 16, 0, 0);
                    PaintCanvas4.drawGrid(g2, gridOriginX + 3 + zoom * 16, baseY + 3 + zoom * 16, 16, 16, 16, 16);
                    PaintCanvas4.drawGrid(g2, gridOriginX + 3 + zoom * 16, baseY, 16, 16, 16, 0);
                    PaintCanvas4.drawGrid(g2, gridOriginX, baseY + 3 + zoom * 16, 16, 16, 0, 16);
                }
                g2.setColor(160, 160, 255);
                g2.drawRect(gridOriginX - 1, baseY - 1, zoom * 16 + 1, zoom * 16 + 1);
                g2.drawRect(gridOriginX + 3 + zoom * 16 - 1, baseY - 1, zoom * 16 + 1, zoom * 16 + 1);
                g2.drawRect(gridOriginX - 1, baseY + 3 + zoom * 16 - 1, zoom * 16 + 1, zoom * 16 + 1);
                g2.drawRect(gridOriginX + 3 + zoom * 16 - 1, baseY + 3 + zoom * 16 - 1, zoom * 16 + 1, zoom * 16 + 1);
            }
            if (animCounter > 0) {
                quadrantOffsetX = 0;
                quadrantOffsetY = 0;
                if (doubleTiles) {
                    if (colOffset > 15) quadrantOffsetX = 3;
                    if (cursorAY > 15) quadrantOffsetY = 3;
                }
                // The clip is widened by the gap so cursor cells in the right or bottom quadrant
                // are not cut off.
                g2.clipRect(gridOriginX, baseY, quadrantOffsetX + visibleCols * zoom, quadrantOffsetY + visibleRows * zoom);
                drawShape(g2);
                g2.setColor(pickContrastColor(readCachedPixel(colOffset, cursorAY)));
                // With zoom 3, cursor 5 and scroll 2, the cell starts at boardOffsetX+15-6 and is
                // 3 pixels wide.
                g2.fillRect(
                    gridOriginX + colOffset * zoom + quadrantOffsetX - offsetX * zoom,
                    baseY + cursorAY * zoom + quadrantOffsetY - offsetY * zoom,
                    zoom, zoom);
                g2.setClip(0, 0, canvasWidth, canvasHeight);
                if (animCounter == 2) {
                    quadrantOffsetX = 0;
                    quadrantOffsetY = 0;
                    if (doubleTiles) {
                        if (cursorBX > 15) quadrantOffsetX = 3;
                        if (cursorBY > 15) quadrantOffsetY = 3;
                    }
                    g2.clipRect(gridOriginX, baseY, quadrantOffsetX + visibleCols * zoom, quadrantOffsetY + visibleRows * zoom);
                    g2.setColor(pickContrastColor(readCachedPixel(cursorBX, cursorBY)));
                    g2.fillRect(
                        gridOriginX + cursorBX * zoom + quadrantOffsetX - offsetX * zoom,
                        baseY + cursorBY * zoom + quadrantOffsetY - offsetY * zoom,
                        zoom, zoom);
                }
            }
            g2.setClip(0, 0, canvasWidth, canvasHeight);
            if (!cursorIsPicker) {
                g2.drawImage(iconImages[clipMode], canvasWidth - 2, 3, 24);
            }
            if (((clipMode == 2 ? 1 : 0) & (!doubleTiles ? 1 : 0)) != 0) {
                g2.clipRect(gridOriginX - 1, baseY - 1, visibleCols * zoom + 2, visibleRows * zoom + 2);
                g2.setColor(0, 0, 0);
                // Multiplying before dividing keeps the exact quarter. For a height of 32 at zoom
                // 3 that is 96/4 = 24, and each tick is zoom pixels tall.
                g2.fillRect(gridOriginX + visibleCols * zoom, baseY - 1 + imageHeight * zoom / 4 - offsetY * zoom, 1, zoom);
                g2.fillRect(gridOriginX + visibleCols * zoom, baseY - 1 + imageHeight * zoom * 2 / 4 - offsetY * zoom, 1, zoom);
                g2.fillRect(gridOriginX + visibleCols * zoom, baseY - 1 + imageHeight * zoom * 3 / 4 - offsetY * zoom, 1, zoom);
                g2.fillRect(gridOriginX + visibleCols * zoom, baseY - 1 + imageHeight * zoom * 4 / 4 - offsetY * zoom, 1, zoom);
                g2.fillRect(gridOriginX - 1, baseY - 1 + imageHeight * zoom / 4 - offsetY * zoom, 1, zoom);
                g2.fillRect(gridOriginX - 1, baseY - 1 + imageHeight * zoom * 2 / 4 - offsetY * zoom, 1, zoom);
                g2.fillRect(gridOriginX - 1, baseY - 1 + imageHeight * zoom * 3 / 4 - offsetY * zoom, 1, zoom);
                g2.fillRect(gridOriginX - 1, baseY - 1 + imageHeight * zoom * 4 / 4 - offsetY * zoom, 1, zoom);
                if (((imageHeight == 32 ? 1 : 0) & (imageWidth == 32 ? 1 : 0)) != 0) {
                    g2.fillRect(gridOriginX + imageWidth * zoom, baseY - 1, 1, 1);
                    g2.fillRect(gridOriginX + imageWidth * zoom, baseY + imageHeight * zoom, 1, 1);
                }
                g2.setClip(0, 0, canvasWidth, canvasHeight);
            }
            if (colorDirty) {
                if (cellData[colorX][colorY] == 0) g2.setColor(colorOnR, colorOnG, colorOnB);
                else g2.setColor(colorOffR, colorOffG, colorOffB);
            }
            if ((imageHeight == 32) & (imageWidth == 32) & doubleTiles) {
                quadrantOffsetX = colorX < 16 ? 0 : 3;
                quadrantOffsetY = colorY < 16 ? 0 : 3;
            } else {
                quadrantOffsetX = 0;
                quadrantOffsetY = 0;
            }
            g2.clipRect(gridOriginX, baseY, quadrantOffsetX + visibleCols * zoom, quadrantOffsetY + visibleRows * zoom);
            g2.setClip(0, 0, canvasWidth, canvasHeight);
        }
    }

    static int screenState;
    static boolean needsRedraw;
    static String pendingCommand;
    static boolean needsFlush;
    static int holdTicks;
    static int altHeight;
    static boolean dialogOpen;
    static int[] paletteColors;
    static int paletteMode;
    static int cellHeight2;
    static boolean colorPickMode2;
    static boolean forceRedraw;
    static boolean fontLoaded;
    static boolean pendingRender;
    static int selectedItem;
    static int tickCount;
    static boolean hasFile;
    static boolean gridVisible = false;
    static int pixelScale = 1;
    static boolean autoScale = true;
    static boolean autoSave = true;
    static boolean antialias = true;
    static int brushSize2 = 1;
    /**
     * The negative values are platform key codes for soft and navigation keys. Digit keys use
     * their character codes, so '0' is 48.
     */
    static int keyCancel = -26;
    static int keyUp = -59;
    static int keyDown = -60;
    static int keyLeft = -61;
    static int keyRight = -62;
    static int keyFire = -12;
    static int keySoftRight = -11;
    static int keyLeftSoft = -1;
    static int keyBack = -4;
    static int keyAltMode = -23;
    static int keySiemensSelect = -20;
    static int keySiemensAlt = -13;
    static int keyAltFire = -14;
    static int keyDisplayToggle = 1599;
    static int contentWidth = 0;
    static int contentHeight = 0;
    static boolean autoClear = true;
    static boolean saved = false;
    static boolean altPreview = false;
    static boolean wideScreen = false;
    static boolean menuOpen = false;
    static boolean hideOverlay = false;
    static boolean keyHeld2 = false;
    static String flushState = "";
    static boolean editMode = false;
    static boolean menuOpen2 = false;
    static boolean fillRequested = false;
    static boolean busy2 = false;
    static boolean clipModeFlag = false;
    static boolean retryPending = false;
    static int repeatKey = 0;
    static boolean keyRepeatArmed = false;
    Timer redrawTimer;
    boolean fullScreen2 = true;

    /**
     * Timer task behind held-key repeat. keyRepeated schedules it every 100 ms and keyReleased
     * stops it, so keyPressed also runs on the timer thread.
     */
    static class KeyRepeatTask extends TimerTask {
        private final PaintCanvas3 outer;

        KeyRepeatTask(PaintCanvas3 owner) {
            outer = owner;
        }

        @Override
        public void run() {
            // Always false, so the hold window ends only when holdTicks reaches
            // MainCanvas2.toolbarRows.
            boolean noLimit = false;
            if (PaintCanvas3.keyHeld) {
                PaintCanvas3.keyHeld = false;
                PaintCanvas3.holdTicks++;
                boolean keypadVisible = Painter.keypadVisible;
                // While the keypad is shown and fewer than toolbarRows ticks have passed, the flag
                // is set again instead of firing, so the first repeats are held back. Example:
                // with toolbarRows 4, ticks 1 to 3 only re-arm and tick 4 fires the first repeated
                // key. With the keypad hidden, any tick that finds the flag set fires at once.
                if (PaintCanvas3.holdTicks > 0 & keypadVisible & (PaintCanvas3.holdTicks < MainCanvas2.toolbarRows ? true : noLimit)) {
                    PaintCanvas3.keyHeld = true;
                } else {
                    outer.keyPressed(PaintCanvas3.repeatKey);
                }
            }
        }
    }

    @Override
    public void keyPressed(int key) {
        boolean compact = MainCanvas2.compactLayout;
        // In the compact layout, one key press is swallowed while the flush state is pending. The
        // flag is cleared, so only that one press is lost.
        if (flushState == "flush" & compact) {
            flushState = "";
        } else if (!screenLocked) {
            if (((!editMode ? 1 : 0) & (!busy ? 1 : 0)) != 0) {
                if (dialogOpen) {
                    // Fire or the left soft key confirms only while the selected index is
                    // MODE_ONE. Otherwise those keys leave the dialog open.
                    int leftSoft = key == keyLeftSoft ? 1 : 0;
                    int confirm = (key == keyFire ? 1 : 0) | leftSoft;
                    if (((InfoCanvas.selectedIndex == InfoCanvas.MODE_ONE ? 1 : 0) & confirm) != 0) {
                        InfoCanvas.reserveY = InfoCanvas.MODE_RESULT;
                        dialogOpen = false;
                    }
                    // Back or cancel always closes the dialog and sets reserveY to MODE_IDLE.
                    if (((key == keyBack ? 1 : 0) | (key == keyCancel ? 1 : 0)) != 0) {
                        InfoCanvas.reserveY = InfoCanvas.MODE_IDLE;
                        dialogOpen = false;
                    }
                    int leftSoft2 = key == keyLeftSoft ? 1 : 0;
                    int confirm2 = ((key == keyFire ? 1 : 0) | leftSoft2) & (InfoCanvas.selectedIndex == InfoCanvas.MODE_ONE ? 1 : 0);
                    // The pending command is handled only for keys that closed the dialog, and
                    // each toggle below applies only if reserveY is then MODE_IDLE. Any other key
                    // leaves both the dialog and the command as they are.
                    if (((key == keyBack ? 1 : 0) | (key == keyCancel ? 1 : 0) | confirm2) != 0) {
                        // pendingCommand is compared with ==, which compares references, so it
                        // matches only when it holds the same interned literal. Every value
                        // assigned to it must be a string literal, never a built or read string.
                        if (pendingCommand == "Выход из проги") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                PaintUtils.saveState(true);
                            }
                        }
                        if (pendingCommand == "Авточистка") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                autoClear = autoClear ? false : true;
                            }
                        }
                        if (pendingCommand == "3D-интерфейс") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE)
                                Painter.effectsOn = Painter.effectsOn ? false : true;

                        }
                        if (pendingCommand == "Образы фигур") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                shapesEnabled = shapesEnabled ? false : true;
                            }
                        }
                        if (pendingCommand == "Улучшить эллипсы") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                ellipseSmooth = ellipseSmooth ? false : true;
                            }
                        }
                        if (pendingCommand == "Советы при старте") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                autoSave = autoSave ? false : true;
                            }
                        }
                        if (pendingCommand == "Автомасштаб") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                autoScale = autoScale ? false : true;
                            }
                        }
                        if (pendingCommand == "Сетка") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                gridVisible = gridVisible ? false : true;
                            }
                        }
                        if (pendingCommand == "Индикаторы") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                showIndicators = showIndicators ? false : true;
                            }
                        }
                        if (pendingCommand == "Начало координат") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                // coordOffset always mirrors menuOpen: 1 when it is set, 0 when it
                                // is clear.
                                menuOpen = menuOpen ? false : true;
                                if (menuOpen) {
                                    coordOffset = 1;
                                } else {
                                    coordOffset = 0;
                                }
                            }
                        }
                        if (pendingCommand == "Шрифт окон") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                MainCanvas2.useCustomFont = MainCanvas2.useCustomFont ? false : true;
                                if (MainCanvas2.useCustomFont) {
                                    // Switching fonts changes the heights the grid is derived
                                    // from, so the counts are recomputed in the same step.
                                    BitmapFont2.loadJarFont(MainCanvas2.fontPath);
                                    windowFontHeight = BitmapFont2.getLineHeight();
                                    cellHeight2 = windowFontHeight;
                                    windowFontHeight = windowFontHeight;
                                } else {
                                    // Font.getFont(0, 1, 8) is the system face, bold, small size,
                                    // and both heights take its height.
                                    cellHeight2 = Font.getFont(0, 1, 8).getHeight();
                                    windowFontHeight = Font.getFont(0, 1, 8).getHeight();
                                    BitmapFont2.loaded = false;
                                    BitmapFont2.fontData = null;
                                }
                                // Example: a 12 px small font gives baseY 17.
                                baseY = Painter.getSmallFontHeight() + 5;
                                if (!wideScreen) {
                                    // The narrow layout reserves 8 px of width and, in height, two
                                    // small-font lines plus 12 px. Example: a 176×208 screen with
                                    // a 12 px font at zoom 2 gives (176 − 8) / 2 = 84 columns and
                                    // (208 − 24 − 12) / 2 = 86 rows. Integer division drops
                                    // partial cells.
                                    mapCols = (canvasWidth - 8) / zoom;
                                    visibleCols = (canvasWidth - 8) / zoom;
                                    forMarker = (canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / zoom;
                                    visibleRows = (canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / zoom;
                                } else if (antialias) {
                                    mapCols = (canvasWidth - 8) / zoom;
                                    visibleCols = mapCols;
                                    forMarker = (canvasHeight - 8 - Painter.getSmallFontHeight()) / zoom;
                                    visibleRows = forMarker;
                                } else {
                                    mapCols = canvasWidth / zoom;
                                    visibleCols = mapCols;
                                    forMarker = canvasHeight / zoom;
                                    visibleRows = forMarker;
                                }
                                // The viewport is recentred only after both counts are final.
                                PaintUtils.centerViewport();
                                needsRedraw = true;
                                colorPickMode2 = true;
                            }
                        }
                        if (pendingCommand == "Извлечь FP") {
                            pendingCommand = "";
                            if (InfoCanvas.reserveY == InfoCanvas.MODE_IDLE) {
                                // A root path without '/' gets one inserted before the media
                                // folder. The two branches differ only in that separator.
                                if (FileAccess.rootPath.indexOf("/") == -1) {
                                    // the folders are made only when the Fonts folder is not found
                                    boolean skipCreate;

                                    try {
                                        new FileAccess();
                                        // A size of 0 or more counts as found. A failed query also
                                        // sets skipCreate, so the calls below run only when the
                                        // query returned a negative size.
                                        skipCreate = FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0;
                                    } catch (Exception e1) {
                                        skipCreate = true;
                                    }

                                    if (!skipCreate) {
                                        try {
                                            new FileAccess();
                                            FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                        } catch (Exception e1) {
                                        }

                                        try {
                                            new FileAccess();
                                            FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                        } catch (Exception e1) {
                                        }
                                    }

                                    FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                                } else {
                                    boolean skipCreate;

                                    try {
                                        new FileAccess();
                                        skipCreate = FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0;
                                    } catch (Exception e1) {
                                        skipCreate = true;
                                    }

                                    if (!skipCreate) {
                                        try {
                                            new FileAccess();
                                            FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                        } catch (Exception e1) {
                                        }

                                        try {
                                            new FileAccess();
                                            FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                        } catch (Exception e1) {
                                        }
                                    }

                                    FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                                }

                                // All six fonts share one try, so the first failure skips the
                                // rest.
                                try {
                                    this.loadFont("basis10");
                                    this.loadFont("dendy");
                                    this.loadFont("robofont1");
                                    this.loadFont("robofont2");
                                    this.loadFont("robofont3");
                                    this.loadFont("robofont4");
                                } catch (Exception e1) {
                                }
                            }
                        }
                        // Rewriting the command to a follow-up literal passes the next stage on.
                        // It must stay the exact literal that the matching code compares against.
                        if (pendingCommand == "Фото(MIDP2)15") {
                            pendingCommand = "Фото(MIDP2)18";
                        }
                        // This stage advances whenever MODE_ONE is selected as the dialog closes.
                        // rotateImport records whether reserveY is MODE_IDLE at that point.
                        if (((pendingCommand == "Фото(MIDP2)3" ? 1 : 0) & (InfoCanvas.selectedIndex == InfoCanvas.MODE_ONE ? 1 : 0)) != 0) {
                            pendingCommand = "Фото(MIDP2)4";
                            rotateImport = InfoCanvas.reserveY == InfoCanvas.MODE_IDLE;
                        }
                        if (pendingCommand == "Разбор шрифта15") {
                            pendingCommand = "Разбор шрифта18";
                        }
                        if (pendingCommand == "Выбрали стиль15") {
                            pendingCommand = "Выбрали стиль18";
                        }
                        // The dialog closes and a redraw is forced for every command, matched or
                        // not.
                        dialogOpen = false;
                        needsRedraw = true;
                        this.repaint();
                        this.serviceRepaints();
                    }
                } else {
                    // frameCount counts presses made while keyHeld2 is set. It restarts from 0 on
                    // the first press after a release, since keyReleased clears keyHeld2.
                    if (keyHeld2) {
                        ++frameCount;
                    } else {
                        frameCount = 0;
                    }

                    // The first press after pendingPress is set also forces a full redraw; the key
                    // itself is still handled.
                    if (pendingPress) {
                        pendingPress = false;
                        needsRedraw = true;
                    }

                    // holding a key speeds the cursor up, up to 20 cells a step
                    boolean repeatArmed = keyRepeatArmed;
                    // Acceleration applies only while repeat is armed. & binds tighter than |, so
                    // this reads as tool 1 with the overlay shown, or any tool other than 1 and 2.
                    boolean notEdit = toolMode < 1 | toolMode > 2;
                    if ((toolMode == 1 & !hideOverlay | notEdit) & repeatArmed) {
                        // The cursor step grows with hold time and is clamped to 1..20. Example:
                        // toolbarRows 4 and holdTicks 13 give (13 − 4) / 3 + 1 = 4 cells per
                        // press. Before toolbarRows ticks have passed, the formula gives 1 or
                        // less, and the clamp lifts it to 1.
                        colorIndex = (holdTicks - MainCanvas2.toolbarRows) / 3 + 1;
                        if (colorIndex < 1) {
                            colorIndex = 1;
                        }

                        if (colorIndex > 20) {
                            colorIndex = 20;
                            // Pinning holdTicks at 60 keeps the count from growing while the key
                            // stays held, so the step stays at its cap.
                            holdTicks = 60;
                        }
                    } else {
                        // Without repeat, each press moves one cell and the hold count starts
                        // again.
                        colorIndex = 1;
                        holdTicks = 0;
                    }

                    // swap the digit keys with the navigation keys
                    if (!OptionsScreen.enabled) {
                        // Digit codes are character codes: 50 is '2', 56 '8', 52 '4', 54 '6'.
                        // After the swap, each digit runs the matching navigation key's action and
                        // the other way round.
                        if (key == 50) {
                            key = keyUp;
                        } else if (key == keyUp) {
                            key = 50;
                        }

                        if (key == 56) {
                            key = keyDown;
                        } else if (key == keyDown) {
                            key = 56;
                        }

                        if (key == 52) {
                            key = keyLeft;
                        } else if (key == keyLeft) {
                            key = 52;
                        }

                        if (key == 54) {
                            key = keyRight;
                        } else if (key == keyRight) {
                            key = 54;
                        }
                    }

                    // Cancel is remapped to 53 ('5') after the swap, so it runs the main tool
                    // action.
                    if (key == keyCancel) {
                        key = 53;
                    }

                    if (key == keyDisplayToggle) {
                        pendingRender = false;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    // Keys '1' to '9' move the cursor by colorIndex in the keypad direction: '1'
                    // up-left, '2' up, '3' up-right, '4' left, '6' right, '7' down-left, '8' down,
                    // '9' down-right. The cursor is not clamped here.
                    if (key == 49) {
                        forceRedraw = false;
                        // For tool 2, and for tool 1 with the overlay hidden, the position before
                        // the move is stored in panX2 and panY2 as the anchor.
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorX2 -= colorIndex;
                        cursorY2 -= colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 50) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorY2 -= colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 51) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorX2 += colorIndex;
                        cursorY2 -= colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 52) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorX2 -= colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 54) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorX2 += colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 55) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorX2 -= colorIndex;
                        cursorY2 += colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 56) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorY2 += colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == 57) {
                        forceRedraw = false;
                        if (toolMode == 1 & hideOverlay) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (toolMode == 2) {
                            panX2 = cursorX2;
                            panY2 = cursorY2;
                            colorPickMode2 = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        cursorX2 += colorIndex;
                        cursorY2 += colorIndex;
                        this.repaint();
                        this.serviceRepaints();
                    }

                    // '5' runs the current tool. Tools below 3 back up the canvas before changing
                    // it.
                    if (key == 53) {
                        dirty = true;
                        if (toolMode < 3) {
                            PaintUtils.backupCanvas();
                            if (toolMode == 1) {
                                hideOverlay = hideOverlay ? false : true;
                            }

                            if (toolMode == 0) {
                                // A drawMode above 0 blends the brush with the pixel under the
                                // cursor instead of overwriting it.
                                if (drawMode > 0) {
                                    setGotoCell(cursorX2 + offsetX, cursorY2 + offsetY, PaintCanvas4.blendColors(PaintCanvas3.brushColor, readCachedPixel(cursorX2 + offsetX, cursorY2 + offsetY), drawMode));
                                } else {
                                    setGotoCell(cursorX2 + offsetX, cursorY2 + offsetY, PaintCanvas3.brushColor);
                                    if (dualBuffer) {
                                        // cellData is indexed by cursor plus offset, so that sum
                                        // must lie inside the grid or the access throws
                                        // ArrayIndexOutOfBoundsException.
                                        PaintUtils.fillPaletteRect(cursorX2 + offsetX, cursorY2 + offsetY, cellData[cursorX2 + offsetX][cursorY2 + offsetY], 1, 1);
                                    }
                                }
                            }
                        }

                        // Tools 5 to 12 take two presses. The first stores the start in colOffset
                        // and cursorAY; the second draws to the current cursor. The animCounter 1
                        // branch is tested first and resets the counter to 0, and the else-if
                        // keeps that same press from starting a new shape.
                        if (((toolMode > 4 ? 1 : 0) & (toolMode < 13 ? 1 : 0)) != 0) {
                            if (animCounter == 1) {
                                PaintUtils.backupCanvas();
                                animCounter = 0;
                                cursorBX = panX2 + offsetX;
                                cursorBY = panY2 + offsetY;
                                // The buffer is cleared to white before the shape is drawn in
                                // black, so nothing from the previous shape is left for the
                                // transfer below.
                                backGraphics = bufferImage.getGraphics();
                                backGraphics.setColor(255, 255, 255);
                                backGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                                backGraphics.setColor(0, 0, 0);
                                int tmp;
                                if (toolMode == 5) {
                                    backGraphics.setStrokeStyle(strokeStyle);
                                    backGraphics.drawLine(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX, cursorBY);
                                }

                                if (toolMode == 6) {
                                    // The corners are sorted so width and height come out
                                    // non-negative. The sorted values overwrite the stored start
                                    // point.
                                    if (cursorBX < PaintCanvas3.colOffset) {
                                        tmp = PaintCanvas3.colOffset;
                                        PaintCanvas3.colOffset = cursorBX;
                                        cursorBX = tmp;
                                    }

                                    if (cursorBY < PaintCanvas3.cursorAY) {
                                        tmp = PaintCanvas3.cursorAY;
                                        PaintCanvas3.cursorAY = cursorBY;
                                        cursorBY = tmp;
                                    }

                                    backGraphics.setStrokeStyle(strokeStyle);
                                    if (!ellipseSmooth) {
                                        backGraphics.drawArc(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY, 0, 360);
                                    } else {
                                        drawEllipse(backGraphics, PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY, 0, 360);
                                    }
                                }

                                if (toolMode == 7) {
                                    // Filled shapes grow the far corner by one so both end cells
                                    // are covered, because fillArc and fillRect cover exactly
                                    // width by height pixels. Example: start 3, end 7 gives width
                                    // 5, covering 3 to 7. Reversed, start 7, end 3: the start
                                    // becomes 8, and the swap leaves start 3, end 8, again width
                                    // 5.
                                    if (cursorBX >= PaintCanvas3.colOffset) {
                                        ++cursorBX;
                                    }

                                    if (cursorBY >= PaintCanvas3.cursorAY) {
                                        ++cursorBY;
                                    }

                                    if (cursorBX < PaintCanvas3.colOffset) {
                                        ++PaintCanvas3.colOffset;
                                        tmp = PaintCanvas3.colOffset;
                                        PaintCanvas3.colOffset = cursorBX;
                                        cursorBX = tmp;
                                    }

                                    if (cursorBY < PaintCanvas3.cursorAY) {
                                        ++PaintCanvas3.cursorAY;
                                        tmp = PaintCanvas3.cursorAY;
                                        PaintCanvas3.cursorAY = cursorBY;
                                        cursorBY = tmp;
                                    }

                                    if (!ellipseSmooth) {
                                        backGraphics.fillArc(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY, 0, 360);
                                    } else {
                                        this.drawEllipse2(backGraphics, PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY, 0, 360);
                                    }
                                }

                                if (toolMode == 8) {
                                    backGraphics.setStrokeStyle(strokeStyle);
                                    if (!ellipseSmooth) {
                                        // Tools 8 and 9 treat the stored start as the centre and
                                        // the cursor offset as the radii. Example: centre (10, 10)
                                        // and cursor (13, 12) give a box at x 7, y 8, sized 6 by
                                        // 4.
                                        backGraphics.drawArc(PaintCanvas3.colOffset - Math.abs(cursorBX - PaintCanvas3.colOffset), PaintCanvas3.cursorAY - Math.abs(cursorBY - PaintCanvas3.cursorAY), Math.abs(cursorBX - PaintCanvas3.colOffset) * 2, Math.abs(cursorBY - PaintCanvas3.cursorAY) * 2, 0, 360);
                                    } else {
                                        drawEllipse(backGraphics, PaintCanvas3.colOffset - Math.abs(cursorBX - PaintCanvas3.colOffset), PaintCanvas3.cursorAY - Math.abs(cursorBY - PaintCanvas3.cursorAY), Math.abs(cursorBX - PaintCanvas3.colOffset) * 2, Math.abs(cursorBY - PaintCanvas3.cursorAY) * 2, 0, 360);
                                    }
                                }

                                if (toolMode == 9) {
                                    if (!ellipseSmooth) {
                                        // The +1 makes the filled ellipse span the same pixels as
                                        // the outline, which drawArc draws one pixel past its
                                        // width.
                                        backGraphics.fillArc(PaintCanvas3.colOffset - Math.abs(cursorBX - PaintCanvas3.colOffset), PaintCanvas3.cursorAY - Math.abs(cursorBY - PaintCanvas3.cursorAY), Math.abs(cursorBX - PaintCanvas3.colOffset) * 2 + 1, Math.abs(cursorBY - PaintCanvas3.cursorAY) * 2 + 1, 0, 360);
                                    } else {
                                        this.drawEllipse2(backGraphics, PaintCanvas3.colOffset - Math.abs(cursorBX - PaintCanvas3.colOffset), PaintCanvas3.cursorAY - Math.abs(cursorBY - PaintCanvas3.cursorAY), Math.abs(cursorBX - PaintCanvas3.colOffset) * 2 + 1, Math.abs(cursorBY - PaintCanvas3.cursorAY) * 2 + 1, 0, 360);
                                    }
                                }

                                if (toolMode == 10) {
                                    if (cursorBX < PaintCanvas3.colOffset) {
                                        tmp = PaintCanvas3.colOffset;
                                        PaintCanvas3.colOffset = cursorBX;
                                        cursorBX = tmp;
                                    }

                                    if (cursorBY < PaintCanvas3.cursorAY) {
                                        tmp = PaintCanvas3.cursorAY;
                                        PaintCanvas3.cursorAY = cursorBY;
                                        cursorBY = tmp;
                                    }

                                    backGraphics.setStrokeStyle(strokeStyle);
                                    if (cornerRadius == 0) {
                                        backGraphics.drawRect(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY);
                                    } else {
                                        backGraphics.drawRoundRect(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY, cornerRadius, cornerRadius);
                                    }
                                }

                                if (toolMode == 11) {
                                    if (cursorBX >= PaintCanvas3.colOffset) {
                                        ++cursorBX;
                                    }

                                    if (cursorBY >= PaintCanvas3.cursorAY) {
                                        ++cursorBY;
                                    }

                                    if (cursorBX < PaintCanvas3.colOffset) {
                                        ++PaintCanvas3.colOffset;
                                        tmp = PaintCanvas3.colOffset;
                                        PaintCanvas3.colOffset = cursorBX;
                                        cursorBX = tmp;
                                    }

                                    if (cursorBY < PaintCanvas3.cursorAY) {
                                        ++PaintCanvas3.cursorAY;
                                        tmp = PaintCanvas3.cursorAY;
                                        PaintCanvas3.cursorAY = cursorBY;
                                        cursorBY = tmp;
                                    }

                                    if (cornerRadius == 0) {
                                        backGraphics.fillRect(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY);
                                    } else {
                                        backGraphics.fillRoundRect(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX - PaintCanvas3.colOffset, cursorBY - PaintCanvas3.cursorAY, cornerRadius, cornerRadius);
                                    }
                                }

                                // Tool 12 chains lines. After drawing, the end point becomes the
                                // next start and animCounter returns to 1, so each press adds a
                                // segment. The back key clears animCounter, which ends the chain.
                                if (toolMode == 12) {
                                    backGraphics.setStrokeStyle(strokeStyle);
                                    backGraphics.drawLine(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX, cursorBY);
                                    animCounter = 1;
                                    PaintCanvas3.colOffset = panX2 + offsetX;
                                    PaintCanvas3.cursorAY = panY2 + offsetY;
                                }

                                // The stroke style is reset to solid so later drawing on
                                // backGraphics is not dotted.
                                backGraphics.setStrokeStyle(0);
                                if (brushSize2 > 1) {
                                    this.renderStrokes();
                                } else if (drawMode == 0) {
                                    PaintCanvas4.drawCells();
                                } else {
                                    PaintCanvas4.blendWith(PaintCanvas3.brushColor);
                                }

                                needsRedraw = true;
                            } else if (animCounter == 0) {
                                animCounter = 1;
                                PaintCanvas3.colOffset = panX2 + offsetX;
                                PaintCanvas3.cursorAY = panY2 + offsetY;
                                dirty = true;
                            }
                        }

                        // Tool 13 takes three presses. The first two store corners; the third uses
                        // the cursor as the last corner and draws all three edges.
                        if (toolMode == 13) {
                            if (animCounter == 0) {
                                animCounter = 1;
                                PaintCanvas3.colOffset = panX2 + offsetX;
                                PaintCanvas3.cursorAY = panY2 + offsetY;
                                dirty = true;
                            } else if (animCounter == 1) {
                                animCounter = 2;
                                cursorBX = panX2 + offsetX;
                                cursorBY = panY2 + offsetY;
                                dirty = true;
                            } else if (animCounter == 2) {
                                PaintUtils.backupCanvas();
                                animCounter = 0;
                                backGraphics = bufferImage.getGraphics();
                                backGraphics.setColor(255, 255, 255);
                                backGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                                backGraphics.setColor(0, 0, 0);
                                backGraphics.setStrokeStyle(strokeStyle);
                                backGraphics.drawLine(PaintCanvas3.colOffset, PaintCanvas3.cursorAY, cursorBX, cursorBY);
                                backGraphics.drawLine(panX2 + offsetX, panY2 + offsetY, cursorBX, cursorBY);
                                backGraphics.drawLine(panX2 + offsetX, panY2 + offsetY, PaintCanvas3.colOffset, PaintCanvas3.cursorAY);
                                if (brushSize2 > 1) {
                                    this.renderStrokes();
                                } else if (drawMode == 0) {
                                    PaintCanvas4.drawCells();
                                } else {
                                    PaintCanvas4.blendWith(PaintCanvas3.brushColor);
                                }

                                needsRedraw = true;
                            }
                        }

                        // Tools 3 and 4 only back up the canvas and raise a flag; nothing is drawn
                        // in this handler.
                        if (toolMode == 3) {
                            PaintUtils.backupCanvas();
                            fillRequested = true;
                            needsRedraw = true;
                        }

                        if (toolMode == 4) {
                            PaintUtils.backupCanvas();
                            busy2 = true;
                            needsRedraw = true;
                        }

                        if (toolMode == 14) {
                            colorPickMode2 = false;
                            needsRedraw = false;
                            // Every screen switch calls keyReleased first, so the repeat timer is
                            // stopped before this canvas stops getting release events. keyReleased
                            // does not use the argument.
                            this.keyReleased(2000000);
                            setScreen(new NameInputBox2());
                            // This returns before the repaint at the end of the block, since
                            // another screen is now shown.
                            return;
                        }

                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == keyLeftSoft) {
                        if (monoMode > 0) {
                            // 255 − c cast to byte is the bitwise inverse of the low 8 bits, so
                            // the result always lies in −128..127. Example: 0 becomes −1, 10
                            // becomes −11, and for values already in byte range a second press
                            // gives the original back.
                            PaintCanvas3.brushColor = (byte) (255 - PaintCanvas3.brushColor);
                            dirty = true;
                            this.repaint();
                            this.serviceRepaints();
                        } else {
                            if (dualBuffer) {
                                // In dual-buffer mode the picker cursors start at the current
                                // colours, read as 0..255. Otherwise the stored positions are
                                // restored, unless the picker is in slider mode.
                                ColorPickerCanvas.cursorIndexA = toUnsignedByte(PaintCanvas3.brushColor);
                                ColorPickerCanvas.cursorIndexB = toUnsignedByte(altBrushColor);
                            } else if (!ColorPickerCanvas.sliderMode) {
                                ColorPickerCanvas.cursorIndexA = ColorPickerCanvas.savedPrimary;
                                ColorPickerCanvas.cursorIndexB = ColorPickerCanvas.savedSecondary;
                            }

                            this.keyReleased(2000000);
                            setScreen(new ColorPickerCanvas());
                        }
                    } else {
                        if (key == keySoftRight) {
                            // Toggles between Graphics.SOLID (0) and Graphics.DOTTED (1).
                            if (strokeStyle == 0) {
                                strokeStyle = 1;
                            } else {
                                strokeStyle = 0;
                            }

                            dirty = true;
                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (key == keyRight) {
                            MainCanvas.screenMode = 2;
                            needsRedraw = true;
                            this.keyReleased(2000000);
                            setScreen(new MainCanvas());
                        } else {
                            if (key == keyLeft) {
                                // A 32×32 image with a palette mode opens MainCanvas mode 3. In
                                // any other case the brush and alternate colours are swapped.
                                int heightOk = imageHeight == 32 ? 1 : 0;
                                int bothOk = (imageWidth == 32 ? 1 : 0) & heightOk;
                                if (((monoMode > 0 ? 1 : 0) & bothOk) != 0) {
                                    MainCanvas.screenMode = 3;
                                    needsRedraw = true;
                                    this.keyReleased(2000000);
                                    setScreen(new MainCanvas());
                                    return;
                                }

                                int tmp = PaintCanvas3.brushColor;
                                PaintCanvas3.brushColor = altBrushColor;
                                altBrushColor = tmp;
                                dirty = true;
                                this.repaint();
                                this.serviceRepaints();
                            }

                            if (key == keyDown) {
                                // If the picked colour is already the brush, brush and alternate
                                // are swapped instead, so a second press on the same pixel toggles
                                // between them.
                                if (PaintCanvas3.brushColor != readCachedPixel(cursorX2 + offsetX, cursorY2 + offsetY)) {
                                    PaintCanvas3.brushColor = readCachedPixel(cursorX2 + offsetX, cursorY2 + offsetY);
                                } else {
                                    PaintCanvas3.brushColor = altBrushColor;
                                    altBrushColor = readCachedPixel(cursorX2 + offsetX, cursorY2 + offsetY);
                                }

                                dirty = true;
                                this.repaint();
                                this.serviceRepaints();
                            }

                            if (key == keyUp) {
                                PaintUtils.swapBuffers();
                                needsFlush = true;
                                needsRedraw = true;
                                this.repaint();
                                this.serviceRepaints();
                            }

                            if (key == 48) {
                                MainCanvas.screenMode = 1;
                                needsRedraw = true;
                                this.keyReleased(2000000);
                                setScreen(new MainCanvas());
                            } else {
                                int fireKeys = (key == keyFire ? 1 : 0) | (key == keyAltFire ? 1 : 0);
                                // The alternate mode key counts only when the platform tag
                                // matches; the fire keys count everywhere. Leaving edit mode
                                // resets panning to the top-left and clears modified.
                                if (((MainCanvas2.platformTag == "-=Motorola=-" ? 1 : 0) & (key == keyAltMode ? 1 : 0) | fireKeys) != 0) {
                                    editMode = !editMode;
                                    fullScreen2 = true;
                                    comparatorView = false;
                                    panX = 0;
                                    panY = 0;
                                    needsRedraw = true;
                                    this.repaint();
                                    this.serviceRepaints();
                                }

                                if (key == keyBack) {
                                    // Leaving for the menu drops any shape whose start point was
                                    // already set.
                                    if (animCounter != 0) {
                                        animCounter = 0;
                                    }

                                    forceRedraw = true;
                                    PaintCanvas2.tab = 0;
                                    this.keyReleased(2000000);
                                    setScreen(new PaintCanvas2());
                                } else if (((key == 42 ? 1 : 0) & (paletteMode == 0 ? 1 : 0)) != 0) {
                                    forceRedraw = true;
                                    PaintCanvas2.tab = 1;
                                    this.keyReleased(2000000);
                                    setScreen(new PaintCanvas2());
                                } else if (key == 35) {
                                    forceRedraw = true;
                                    PaintCanvas2.tab = 2;
                                    this.keyReleased(2000000);
                                    setScreen(new PaintCanvas2());
                                } else if (((MainCanvas2.platformTag == "-=Siemens=-" ? 1 : 0) & ((key == keySiemensSelect ? 1 : 0) | (key == keySiemensAlt ? 1 : 0))) != 0) {
                                    pendingCommand = "Фото";
                                    this.repaint();
                                    this.serviceRepaints();
                                }
                            }
                        }
                    }
                }
            } else {
                if (!busy) {
                    // The content size sets the pan limits. Example: a 32×32 image with tiledPreview set
                    // becomes 160×160. With comparatorView set, comparatorImage is measured instead. The size
                    // is computed before the toggles below, so their clamp uses the size from
                    // before the toggle.
                    if (!comparatorView) {
                        contentWidth = imageWidth;
                        contentHeight = imageHeight;
                        if (altPreview & hasFile) {
                            contentWidth = altCols;
                            contentHeight = altHeight;
                        }

                        if (tiledPreview) {
                            contentWidth *= 5;
                            contentHeight *= 5;
                        }
                    } else {
                        contentWidth = comparatorImage.getWidth();
                        contentHeight = comparatorImage.getHeight();
                    }

                    if (key == 42) {
                        tiledPreview = !tiledPreview;
                        // The clamp keeps panX between canvasWidth − contentWidth and 0. The upper
                        // bound is applied last, so content narrower than the canvas sits at 0.
                        // Example: canvas 176, content 160: panX goes to 16, then back to 0.
                        if (panX + contentWidth < canvasWidth) {
                            panX = canvasWidth - contentWidth;
                        }

                        if (panX > 0) {
                            panX = 0;
                        }

                        if (panY + contentHeight < canvasHeight) {
                            panY = canvasHeight - contentHeight;
                        }

                        if (panY > 0) {
                            panY = 0;
                        }

                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (key == keyLeftSoft) {
                        altPreview = !altPreview;
                        if (panX + contentWidth < canvasWidth) {
                            panX = canvasWidth - contentWidth;
                        }

                        if (panX > 0) {
                            panX = 0;
                        }

                        if (panY + contentHeight < canvasHeight) {
                            panY = canvasHeight - contentHeight;
                        }

                        if (panY > 0) {
                            panY = 0;
                        }

                        this.repaint();
                        this.serviceRepaints();
                    }

                    if (((key == 53 ? 1 : 0) | (key == keyCancel ? 1 : 0)) != 0) {
                        comparatorView = !comparatorView;
                        if (panX + contentWidth < canvasWidth) {
                            panX = canvasWidth - contentWidth;
                        }

                        if (panX > 0) {
                            panX = 0;
                        }

                        if (panY + contentHeight < canvasHeight) {
                            panY = canvasHeight - contentHeight;
                        }

                        if (panY > 0) {
                            panY = 0;
                        }

                        this.repaint();
                        this.serviceRepaints();
                    }

                    // Panning moves 20 px per press, and only on an axis where the content is
                    // larger than the canvas. Both the digit and the navigation codes are listed
                    // because the key swap is not applied in this mode.
                    if (contentWidth > canvasWidth) {
                        if (((key == 54 ? 1 : 0) | (key == keyRight ? 1 : 0)) != 0) {
                            panX -= 20;
                            if (panX + contentWidth < canvasWidth) {
                                panX = canvasWidth - contentWidth;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (((key == 52 ? 1 : 0) | (key == keyLeft ? 1 : 0)) != 0) {
                            panX += 20;
                            if (panX > 0) {
                                panX = 0;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }
                    }

                    if (contentHeight > canvasHeight) {
                        if (((key == 56 ? 1 : 0) | (key == keyDown ? 1 : 0)) != 0) {
                            panY -= 20;
                            if (panY + contentHeight < canvasHeight) {
                                panY = canvasHeight - contentHeight;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (((key == 50 ? 1 : 0) | (key == keyUp ? 1 : 0)) != 0) {
                            panY += 20;
                            if (panY > 0) {
                                panY = 0;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }
                    }

                    // Diagonal panning needs both axes to be larger than the canvas.
                    if (((contentHeight > canvasHeight ? 1 : 0) & (contentWidth > canvasWidth ? 1 : 0)) != 0) {
                        if (key == 57) {
                            panX -= 20;
                            if (panX + contentWidth < canvasWidth) {
                                panX = canvasWidth - contentWidth;
                            }

                            panY -= 20;
                            if (panY + contentHeight < canvasHeight) {
                                panY = canvasHeight - contentHeight;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (key == 55) {
                            panX += 20;
                            if (panX > 0) {
                                panX = 0;
                            }

                            panY -= 20;
                            if (panY + contentHeight < canvasHeight) {
                                panY = canvasHeight - contentHeight;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (key == 51) {
                            panX -= 20;
                            if (panX + contentWidth < canvasWidth) {
                                panX = canvasWidth - contentWidth;
                            }

                            panY += 20;
                            if (panY > 0) {
                                panY = 0;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }

                        if (key == 49) {
                            panX += 20;
                            if (panX > 0) {
                                panX = 0;
                            }

                            panY += 20;
                            if (panY > 0) {
                                panY = 0;
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }
                    }
                }

                int notBusy = !busy ? 1 : 0;
                int fireKey = key == keyFire ? 1 : 0;
                int altKeys = (key == keyAltFire ? 1 : 0) | fireKey | (key == 35 ? 1 : 0);
                // '#', fire and the alternate fire key return to edit mode. This runs whenever
                // busy is false, after any panning above has been applied.
                if ((notBusy & ((MainCanvas2.platformTag == "-=Motorola=-" ? 1 : 0) & (key == keyAltMode ? 1 : 0) | altKeys)) != 0) {
                    this.fullScreen2 = true;
                    editMode = !editMode;
                    menuOpen2 = false;
                    needsRedraw = true;
                    this.repaint();
                    this.serviceRepaints();
                }
            }
        }
    }

    @Override
    public void keyReleased(int key) {
        keyHeld2 = false;
        if (keyRepeatArmed) {
            try {
                // Any exception from cancelling is ignored, so the timer reference and the armed
                // flag are always reset.
                this.redrawTimer.cancel();
            } catch (Exception e1) {

            }

            this.redrawTimer = null;
            keyRepeatArmed = false;
        }

    }

    @Override
    public void keyRepeated(int key) {
        // Holding '#' while loading ends loading: the repaint task is cancelled, loading becomes
        // false and the pending command is cleared.
        if (key == 35 & screenLocked) {
            this.repaintTask.cancel();
            screenLocked = screenLocked ? false : true;
            pendingCommand = "";

            try {
                // The light is restored only when that class can be loaded. Otherwise
                // Class.forName throws and the restore is skipped.
                Class.forName("com.siemens.mp.game.Light");
                SiemensLight.restore();
            } catch (Exception e1) {

            }

            this.repaint();
            this.serviceRepaints();
        } else if (((key != 42 ? 1 : 0) & (key != 35 ? 1 : 0)) != 0 && !keyRepeatArmed) {
            repeatKey = key;
            keyRepeatArmed = true;
            this.redrawTimer = new Timer();
            this.keyTask = new KeyRepeatTask(this);
            holdTicks = 0;
            this.redrawTimer.schedule(this.keyTask, 100L, 100L);
        }
    }
    /**
     * Filled only while packing the GIF palette: 256 entries of three bytes each.
     */
    static byte[] reducedPalette;
    static int lastWidth;
    static boolean resizeDone;
    static int lastHeight;
    static int saveType11Request;
    static int altWidth;
    static int saveType1Request;
    static int tileRow;
    static boolean invertedAll;
    static int tileCol;
    static boolean colorChosen;
    static int[] pixelBuffer;
    static int saveType2Request;
    static int previewWidth;
    static int previewHeight;
    static boolean textPending;
    static int monoMode;
    static boolean splitView;
    static int saveType4Request;
    static byte fillValue;
    static int transparencyStep;
    static int gifExportStep;
    static int saveType6Request;
    static boolean gradientFlag;
    static int saveType7Request;
    static int alphaExportStep;
    static boolean sceneDirty;
    static int saveType8Request;
    static int maxWidth;
    static int saveType3Request;
    static int maxHeight;
    static boolean fullRepaint;
    static int saveType5Request;
    static int lastIndex;
    static String fileName;
    static int modeValue;
    static Image captureImage;
    static int[][] colorGrid;
    static boolean cursorWrapped = false;
    static int colorMode = 1;
    static int transparencyLevel = 0;
    static int roundingLevel = 0;
    static boolean centerMode = false;
    static String savedFrameName = "";
    static boolean cameraFlag = false;
    static boolean resized = false;
    static boolean startupTips = true;
    static boolean showTitleBar = true;
    static int thicknessValue = 0;
    static int lineWidth = 1;
    static int defaultOffsetY = -13;
    static boolean invertView = false;
    static boolean maskPending = false;
    static boolean maskColorPick = false;
    static boolean colorPickMode = false;
    static boolean batchGifPhase = false;
    /**
     * Starts as a 1x1 image so the comparator view can draw before anything has been captured.
     */
    static Image comparatorImage = Image.createImage(1, 1);
    static boolean comparatorView = false;
    static boolean tiledPreview = false;
    static boolean coordinateOrigin = false;
    static int drawX = 0;
    static int drawY = 0;
    static int clipX = 0;
    static int clipY = 0;
    static int clipWidth = 0;
    static int clipHeight = 0;
    /**
     * Entries added from the menu share one capacity of 100. historyCount is the number of valid
     * entries, and the shown code never lets it exceed 100 or drop below 0.
     */
    static int[] historyX = new int[100];
    static int[] historyY = new int[100];
    static int[] historyColor = new int[100];
    static int historyCount = 0;
    static int baseLevel = 64;
    static boolean smoothMode = true;
    static boolean boardOnly = false;
    static boolean toolIconDirty = false;
    static boolean pendingUpdate = false;
    static boolean pendingReload = false;
    static boolean adaptEnabled = false;
    static boolean adaptiveColor = true;
    static boolean cursorDrawn = false;
    static boolean bufferInUse = false;
    static int probeHeight = 0;
    static int probeWidth = 0;
    static int burnRadius = 0;
    static int burnHeight = 0;
    static boolean captureActive = false;
    static boolean busyFlag = false;
    static boolean retryFlag = false;
    /**
     * 300 lies outside the palette range 0 to 255 and means no transparent colour in batch export.
     */
    static int batchTransparent = 300;
    // Members used by the other screens (shared names, see the contract).
    static int clipW;
    static int tileSize;
    static int selectW;
    static int gapLength;
    static int savedHeight;
    static int fillStartX;
    static int fillStartY;
    static int textLength;
    static Graphics clipGraphics;
    static Image brushImage;
    static byte[][] pixelMaskCells;
    static boolean dirtyFlag;
    static boolean alphaImport;
    static boolean helpOpen;
    static int backColorIndex;
    static boolean hasMask;
    static Image maskImage;
    static Graphics maskGraphics;
    static int maskWidth;
    static int maskHeight;
    static boolean textVisible;
    static int mirrorX;
    static int mirrorY;
    static int paintAlpha;
    static boolean delayedStart;
    static int keyHelp;
    static int keyMixer = 42;
    static int keyOverlay;
    static int keyToggle;
    static int keyUsage = 35;
    static int exportWidth;
    static int exportHeight;
    static int bufferLength;
    static int bufferOffset;
    static int cursorStartX;
    static int cursorStartY;
    static int fragmentWidth;
    static int fragmentHeight;
    static boolean tickPending;
    static boolean rotateImport;
    static int keyStepSize;
    static int cropIndex;
    static boolean hasSelection2;
    static boolean flagA3;
    static int flipMask;
    static int rotationAngle;
    static int panelLimit;
    static int lastCellX;
    static int lastCellY;
    static boolean selectionActive;
    static int pointCount;
    static int pasteMode;
    static int toolPhase;
    static boolean moving;
    static int anchorX;
    static int anchorY;
    static int markX;
    static int markY;
    static int undoCount;
    static int cursorOffsetX;
    static int cursorOffsetY;
    static int selectionX1;
    static int selectionX2;
    static int selectionY1;
    static int selectionY2;
    static boolean repaintPending = false;
    static boolean keyHeld = false;
    /**
     * Drives RepaintTask, which only acts while the screen is locked.
     */
    Timer overlayTimer = new Timer();

    /** Refreshes the key-lock screen and unlocks it after a one second hold. */
    static class RepaintTask extends TimerTask {
        private final PaintCanvas3 parent;

        RepaintTask(PaintCanvas3 parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            // Acts only while screenLocked is set. A hold in progress unlocks by sending
            // keyRepeated with 35, the MIDP code for the # key, once more than 1000 ms have passed
            // since holdStartTime. holdActive is cleared before the call, so each hold sends the
            // unlock once. Otherwise the lock screen is repainted, and serviceRepaints waits for
            // that paint, which keeps the clock current at the timer rate.
            if (PaintCanvas3.screenLocked) {
                if (PaintCanvas3.holdActive) {
                    if (System.currentTimeMillis() - PaintCanvas3.holdStartTime > 1000) {
                        PaintCanvas3.holdActive = false;
                        parent.keyRepeated(35);
                    }
                } else {
                    parent.repaint();
                    parent.serviceRepaints();
                }
            }
        }
    }

    @Override
    protected void paint(Graphics g) {
        // One-shot flag. This paint draws only the keypad background, which is skipped in the
        // windowed preview, then clears the flag.
        if (MainCanvas2.pendingRelease) {
            MainCanvas2.pendingRelease = false;
            if (!editMode | editMode & fullScreen2) {
                Painter.drawKeypad(g);
            }
        } else if (boardOnly) {
            boardOnly = false;
            paintBoard(g);
        } else {
            // repaintPending requests a full repaint. It is set when a resize is consumed further
            // down, so a size change produces two full passes: the one that saw the change and the
            // next one.
            if (repaintPending) {
                needsRedraw = true;
                sceneDirty = true;
                fullRepaint = true;
            }
            // `|` evaluates both comparisons, and a change in either dimension triggers the
            // relayout. resized is consumed later in this method.
            if (lastWidth != getWidth() | lastHeight != getHeight()) {
                // The screen size changed: update the layout.
                PaintUtils.setViewSize(getWidth(), getHeight());
                needsRedraw = true;
                sceneDirty = true;
                fullRepaint = true;
                resized = true;
            }
            // `&` binds tighter than `|`, so this reads !editMode | (editMode & fullScreen). The
            // keypad background is skipped only for the windowed preview.
            if (!editMode | editMode & fullScreen2) {
                Painter.drawKeypad(g);
            }
            // pendingCommand is cleared first so the lock is set up once. A new RepaintTask is
            // scheduled on overlayTimer with its first run after 500 ms and then one run every 500
            // ms.
            if (pendingCommand == "\u0411\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430") {
                pendingCommand = "";
                try {
                    // Checks that the vendor light class exists before calling LightControl, so
                    // devices without it skip the backlight call. Any exception is swallowed, and
                    // the lock still engages.
                    Class.forName("com.siemens.mp.game.Light");
                    SiemensLight.turnOn();
                } catch (Exception e) {}
                screenLocked = true;
                repaintTask = new RepaintTask(this);
                overlayTimer.schedule(repaintTask, 500L, 500L);
            }
            if (screenLocked) {
                // Key-lock screen with the current time.
                g.setColor(196, 196, 196);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                // Anchor 6 is VCENTER|LEFT, which centres the logo vertically at the left edge.
                // Anchor 20, used elsewhere in this method, is TOP|LEFT.
                g.drawImage(MainCanvas2.logoImage, 2, canvasHeight / 2, 6);
                Painter.drawBigOutlinedString(g, Strings.get(449), canvasWidth - 2, canvasHeight / 6, 24, 255, 0, 0, 128, 0, 0);
                Painter.drawShadowText(g, Strings.get(450), canvasWidth - 2, canvasHeight * 2 / 5, 24, 0, 128, 0, true);
                Painter.drawShadowText(g, Strings.get(451), canvasWidth - 2, canvasHeight * 3 / 5, 24, 0, 128, 0, true);
                Painter.drawShadowText(g, Strings.get(452), canvasWidth - 2, canvasHeight * 4 / 5, 24, 0, 128, 0, true);
                // Calendar.MONTH is zero-based and DAY_OF_WEEK starts at 1 for Sunday. monthName
                // and dayName receive those raw values. Hours, minutes and seconds are padded to
                // two digits.
                Calendar cal = Calendar.getInstance();
                Painter.drawShadowText(g, padTwoDigits(Integer.toString(cal.get(Calendar.HOUR_OF_DAY))) + ":"
                        + padTwoDigits(Integer.toString(cal.get(Calendar.MINUTE))) + ":"
                        + padTwoDigits(Integer.toString(cal.get(Calendar.SECOND))) + " " + dayName(cal.get(Calendar.DAY_OF_WEEK))
                        + " " + Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) + " " + monthName(cal.get(Calendar.MONTH))
                        + " " + Integer.toString(cal.get(Calendar.YEAR)), 2, 2, 20, 0, 0, 0, true);
            } else if (editMode) {
                // Preview of the image or of the buffer.
                if (!altPreview | !hasFile & altPreview) {
                    previewImage = backBuffer;
                    previewWidth = imageWidth;
                    previewHeight = imageHeight;
                } else {
                    previewImage = idleImage;
                    previewWidth = altCols;
                    previewHeight = altHeight2;
                }
                if (!comparatorView) {
                    if (tiledPreview) {
                        // The layout below is computed for the whole 5 by 5 block of tiles. The
                        // size is divided back afterwards so the tile loop steps by one copy.
                        // Example: a 20x10 image lays out as 100x50, and on a 128 pixel wide
                        // canvas drawX is (128 - 100) / 2 = 14. The division is exact because the
                        // size was multiplied by 5.
                        previewWidth *= 5;
                        previewHeight *= 5;
                    }
                    if (fullScreen2) {
                        // A preview wider than the area is drawn at panX and clipped to the whole
                        // area. A narrower one is centred and clipped to its own width. Example: a
                        // 60 pixel preview on a 128 pixel canvas gets drawX and clipX 34 and
                        // clipWidth 60. The height follows the same rule with panY.
                        if (previewWidth > canvasWidth) {
                            drawX = panX;
                            clipX = 0;
                            clipWidth = canvasWidth;
                        } else {
                            drawX = (canvasWidth - previewWidth) / 2;
                            clipX = (canvasWidth - previewWidth) / 2;
                            clipWidth = previewWidth;
                        }
                        if (previewHeight > canvasHeight) {
                            drawY = panY;
                            clipY = 0;
                            clipHeight = canvasHeight;
                        } else {
                            drawY = (canvasHeight - previewHeight) / 2;
                            clipY = (canvasHeight - previewHeight) / 2;
                            clipHeight = previewHeight;
                        }
                    } else {
                        if (previewWidth > altWidth) {
                            drawX = panX;
                            clipX = 0;
                            clipWidth = altWidth;
                        } else {
                            drawX = (altWidth - previewWidth) / 2;
                            clipX = (altWidth - previewWidth) / 2;
                            clipWidth = previewWidth;
                        }
                        if (previewHeight > altHeight) {
                            drawY = panY;
                            clipY = 0;
                            clipHeight = altHeight;
                        } else {
                            drawY = (altHeight - previewHeight) / 2;
                            clipY = (altHeight - previewHeight) / 2;
                            clipHeight = previewHeight;
                        }
                    }
                    if (tiledPreview) {
                        previewWidth /= 5;
                        previewHeight /= 5;
                    }
                    if (!fullScreen2) {
                        g.setColor(196, 196, 196);
                        g.fillRect(0, 0, altWidth, altHeight);
                    } else {
                        g.setColor(196, 196, 196);
                        g.fillRect(0, 0, canvasWidth, canvasHeight + 1);
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                    }
                    if (!tiledPreview) {
                        g.clipRect(clipX, clipY, clipWidth, clipHeight);
                        g.drawImage(previewImage, drawX, drawY, 20);
                    } else {
                        if (!fullScreen2) {
                            g.setClip(0, 0, altWidth, altHeight);
                        } else {
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                        }
                        for (tileRow = 0; tileRow <= 4; tileRow++) {
                            for (tileCol = 0; tileCol <= 4; tileCol++) {
                                // clipRect intersects with the current clip. The full screen clip
                                // must therefore be restored after every tile, otherwise the next
                                // tile's rectangle would be cut by the previous one and drawn
                                // empty.
                                g.clipRect(drawX + tileCol * previewWidth, drawY + tileRow * previewHeight, previewWidth, previewHeight);
                                g.drawImage(previewImage, drawX + tileCol * previewWidth, drawY + tileRow * previewHeight, 20);
                                if (!fullScreen2) {
                                    g.setClip(0, 0, altWidth, altHeight);
                                } else {
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                }
                            }
                        }
                        g.clipRect(clipX, clipY, clipWidth, clipHeight);
                    }
                } else {
                    // Centring uses the snapshot's own size, while the choice to pan uses the
                    // current image size. The snapshot is created at the image size, so both agree
                    // until the image is resized.
                    if (fullScreen2) {
                        if (imageWidth > canvasWidth) {
                            drawX = panX;
                        } else {
                            drawX = (canvasWidth - comparatorImage.getWidth()) / 2;
                        }
                        if (imageHeight > canvasHeight) {
                            drawY = panY;
                        } else {
                            drawY = (canvasHeight - comparatorImage.getHeight()) / 2;
                        }
                    } else {
                        if (imageWidth > altWidth) {
                            drawX = panX;
                        } else {
                            drawX = (altWidth - comparatorImage.getWidth()) / 2;
                        }
                        if (imageHeight > altHeight) {
                            drawY = panY;
                        } else {
                            drawY = (altHeight - comparatorImage.getHeight()) / 2;
                        }
                    }
                    if (!fullScreen2) {
                        g.setColor(64, 64, 64);
                        g.fillRect(0, 0, altWidth, altHeight);
                    } else {
                        g.setColor(64, 64, 64);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                    }
                    g.drawImage(comparatorImage, drawX, drawY, 20);
                }
                // Resets the clip so later drawing in this pass is not cut to the preview
                // rectangle.
                g.setClip(0, 0, canvasWidth, canvasHeight);
                // Arms KeyRepeatTask for its next tick. The end of the editor pass does the same.
                keyHeld = true;
            } else if (progressVisible) {
                // Progress screen of a long operation.
                Painter.drawTitleWithIcon(g, infoText, dialogIcon);
                // These tests compare labelDetail by reference with the results of Strings.get. A
                // match therefore needs the very same objects to have been stored in labelDetail.
                // For the label compared against text 57 the progress bar is not drawn.
                if (labelDetail == Strings.get(55)) {
                    g.drawImage(MenuCanvas.menuIcons[2], 5, Painter.getSmallFontHeight() + 6, 20);
                } else if (labelDetail == Strings.get(56)) {
                    g.drawImage(MenuCanvas.menuIcons[1], 5, Painter.getSmallFontHeight() + 6, 20);
                } else {
                    g.drawImage(MenuCanvas.menuIcons[3], 5, Painter.getSmallFontHeight() + 6, 20);
                }
                Painter.drawShadowText(g, labelDetail, canvasWidth - 3, Painter.getSmallFontHeight() + 6, 24, 0, 0, 0, true);
                if (labelDetail != Strings.get(57)) {
                    // The bar spans from 10 pixels in to 11 pixels from the right edge. It sits
                    // two text lines above the bottom, and its progress is given by lastRow and
                    // currentRow.
                    Painter.drawPercentProgress(g, 10, canvasHeight - Painter.getSmallFontHeight() * 2 - 7, canvasWidth - 11,
                            canvasHeight - Painter.getSmallFontHeight() - 5, lastRow, currentRow);
                }
            } else {
                // The editor scene is marked dirty on every pass. The hand-offs below clear it
                // again when they leave this screen.
                sceneDirty = true;
                if (textPending) {
                    textPending = false;
                    needsRedraw = true;
                    renderText();
                }
                boolean resizeDone1 = resizeDone;
                // ResizeCanvas.mode tells which resize dialog finished. Mode 1 rebuilds the image
                // here and painting continues. Modes 2 and 3 pass the work to PaintCanvas4 as
                // kinds 26 and 27, and return so nothing else is drawn. resizeDone is cleared
                // first in each case so the result is acted on once.
                if (ResizeCanvas.mode == 1 & resizeDone1) {
                    resizeDone = false;
                    needsRedraw = true;
                    resetView2();
                }
                boolean resizeDone2 = resizeDone;
                if (ResizeCanvas.mode == 2 & resizeDone2) {
                    resizeDone = false;
                    PaintCanvas4.pendingKind = 26;
                    PaintCanvas4.running = true;
                    sceneDirty = false;
                    needsRedraw = false;
                    keyReleased(2000000);
                    setScreen(new PaintCanvas4());
                    return;
                }
                boolean resizeDone3 = resizeDone;
                if (ResizeCanvas.mode == 3 & resizeDone3) {
                    resizeDone = false;
                    PaintCanvas4.pendingKind = 27;
                    PaintCanvas4.running = true;
                    sceneDirty = false;
                    needsRedraw = false;
                    keyReleased(2000000);
                    setScreen(new PaintCanvas4());
                    return;
                }
                // Pending save requests open the saving screen in the matching mode.
                if (saveType1Request == 1) {
                    saveType1Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas.firstRun = true;
                    PaintCanvas.pendingCommand = 1;
                    // Every hand-off to another screen calls keyReleased(2000000) immediately
                    // before switching. New hand-offs should keep the same order.
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (saveType3Request == 1) {
                    saveType3Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas.firstRun = true;
                    PaintCanvas.pendingCommand = 3;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (saveType2Request == 1) {
                    saveType2Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas.firstRun = true;
                    PaintCanvas.pendingCommand = 2;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (saveType8Request == 1) {
                    saveType8Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas.firstRun = true;
                    PaintCanvas.pendingCommand = 8;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (saveType11Request == 1) {
                    saveType11Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas.firstRun = true;
                    PaintCanvas.pendingCommand = 11;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (saveType4Request == 1) {
                    saveType4Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    boolean inUse = dirtyFlag;
                    // `&` evaluates both sides, and this error appears only when dirtyFlag is
                    // set and no file is loaded. A pendingPath that contains no '/' is refused
                    // with the second message before any save starts.
                    if (!hasFile & inUse) {
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(661), Strings.get(662), Strings.get(663), Strings.get(664), Strings.get(665), Strings.get(666));
                    } else if (FileBrowser.pendingPath.indexOf("/") < 0) {
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(612), Strings.get(613), Strings.get(614), Strings.get(615), Strings.get(616), Strings.get(617));
                    } else {
                        PaintCanvas.firstRun = true;
                        PaintCanvas.pendingCommand = 4;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PaintCanvas());
                    }
                }
                if (saveType5Request == 1) {
                    saveType5Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    boolean inUse = dirtyFlag;
                    if (!hasFile & inUse) {
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(661), Strings.get(662), Strings.get(663), Strings.get(664), Strings.get(665), Strings.get(666));
                    } else if (FileBrowser.pendingPath.indexOf("/") < 0) {
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(612), Strings.get(613), Strings.get(614), Strings.get(615), Strings.get(616), Strings.get(617));
                    } else {
                        PaintCanvas.firstRun = true;
                        PaintCanvas.pendingCommand = 5;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PaintCanvas());
                    }
                }
                if (saveType6Request == 1) {
                    saveType6Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    // These save modes check only that pendingPath contains a '/'. They do not
                    // look at the buffer.
                    if (FileBrowser.pendingPath.indexOf("/") < 0) {
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(612), Strings.get(613), Strings.get(614), Strings.get(615), Strings.get(616), Strings.get(617));
                    } else {
                        PaintCanvas.firstRun = true;
                        PaintCanvas.pendingCommand = 6;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PaintCanvas());
                    }
                }
                if (saveType7Request == 1) {
                    saveType7Request = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    if (FileBrowser.pendingPath.indexOf("/") < 0) {
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(612), Strings.get(613), Strings.get(614), Strings.get(615), Strings.get(616), Strings.get(617));
                    } else {
                        PaintCanvas.firstRun = true;
                        PaintCanvas.pendingCommand = 7;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PaintCanvas());
                    }
                }
                // The GIF export steps are tested from 3 down to 1, and each one resets
                // gifExportStep to 0 before doing its work. One paint therefore never runs more
                // than one of them.
                if (gifExportStep == 3) {
                    gifExportStep = 0;
                    sceneDirty = false;
                    needsRedraw = false;
                    int bits;
                    if (!OptionsCanvas2.toggleValue) {
                        // Pack the used colours to the start of the palette and remap the pixels.
                        boolean[] used = new boolean[256];
                        for (scanX = 0; scanX < 256; scanX++) {
                            used[scanX] = false;
                        }
                        for (scanY = 0; scanY < imageHeight; scanY++) {
                            for (scanX = 0; scanX < imageWidth; scanX++) {
                                used[toUnsigned(cellData[scanX][scanY])] = true;
                            }
                        }
                        reducedPalette = new byte[768];
                        boolean transparentMapped = false;
                        int newIndex = 0;
                        // Packs the used palette entries to the front, in ascending order of their
                        // old index. The pixels are rewritten in place, and that stays correct
                        // because each new index is at most its old index and old indices are
                        // visited upward. A pixel rewritten to newIndex can never equal a later
                        // oldIndex. Any pixel that already held the value newIndex was itself a
                        // used entry below oldIndex, so it has already been moved. Example: used
                        // entries 0, 5 and 9 become 0, 1 and 2, so pixels holding 5 end up as 1
                        // and pixels holding 9 end up as 2.
                        for (int oldIndex = 0; oldIndex < 256; oldIndex++) {
                            if (used[oldIndex]) {
                                reducedPalette[newIndex * 3] = paletteBytes[oldIndex * 3];
                                reducedPalette[newIndex * 3 + 1] = paletteBytes[oldIndex * 3 + 1];
                                reducedPalette[newIndex * 3 + 2] = paletteBytes[oldIndex * 3 + 2];
                                for (scanY = 0; scanY < imageHeight; scanY++) {
                                    for (scanX = 0; scanX < imageWidth; scanX++) {
                                        if (toUnsigned(cellData[scanX][scanY]) == oldIndex) {
                                            cellData[scanX][scanY] = (byte) newIndex;
                                        }
                                    }
                                }
                                // The transparent index is remapped at the moment its old entry is
                                // moved. transparentMapped limits this to one remap per pass.
                                if (!transparentMapped & PaintCanvas.transparentColor == oldIndex) {
                                    PaintCanvas.transparentColor = newIndex;
                                    transparentMapped = true;
                                }
                                newIndex++;
                            }
                        }
                        // Entries below OptionsCanvas2.canvasLimit take the packed colours and
                        // every later entry is zeroed. Step 2 sets colorCount to the number of
                        // used entries, so it equals newIndex when the image has not changed
                        // between the two steps.
                        for (int index = 0; index < 256; index++) {
                            if (index < OptionsCanvas2.canvasLimit) {
                                paletteBytes[index * 3] = reducedPalette[index * 3];
                                paletteBytes[index * 3 + 1] = reducedPalette[index * 3 + 1];
                                paletteBytes[index * 3 + 2] = reducedPalette[index * 3 + 2];
                            } else {
                                paletteBytes[index * 3] = 0;
                                paletteBytes[index * 3 + 1] = 0;
                                paletteBytes[index * 3 + 2] = 0;
                            }
                        }
                        // Picks the smallest bit depth whose 2^bits entries hold all packed
                        // colours, and never goes below 1. Examples: 3 colours give 2 bits, 17
                        // give 5, and 129 or more give 8.
                        bits = newIndex <= 2 ? 1
                                : newIndex <= 4 ? 2
                                : newIndex <= 8 ? 3 : newIndex <= 16 ? 4 : newIndex <= 32 ? 5 : newIndex <= 64 ? 6 : newIndex <= 128 ? 7 : 8;
                    } else {
                        // With OptionsCanvas2.toggleValue set, the palette and the pixels are left
                        // untouched and the file is written with the full 8-bit table.
                        bits = 8;
                    }
                    PaintCanvas.colorBits = bits;
                    PaintCanvas.firstRun = true;
                    PaintCanvas.pendingCommand = 9;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (gifExportStep == 2) {
                    gifExportStep = 0;
                    sceneDirty = false;
                    needsRedraw = false;
                    // Count the palette entries the image uses.
                    boolean[] used = new boolean[256];
                    for (scanX = 0; scanX < 256; scanX++) {
                        used[scanX] = false;
                    }
                    for (scanY = 0; scanY < imageHeight; scanY++) {
                        for (scanX = 0; scanX < imageWidth; scanX++) {
                            used[toUnsigned(cellData[scanX][scanY])] = true;
                        }
                    }
                    int count = 0;
                    for (scanX = 0; scanX < 256; scanX++) {
                        if (used[scanX]) {
                            count++;
                        }
                    }
                    OptionsCanvas2.canvasLimit = count;
                    // Uses the same rounding up to a power of two as the packing step. 2 colours
                    // fit in 1 bit, 5 colours need 3 bits, and more than 128 need 8.
                    OptionsCanvas2.brushSize = count <= 2 ? 1
                            : count <= 4 ? 2 : count <= 8 ? 3 : count <= 16 ? 4 : count <= 32 ? 5 : count <= 64 ? 6 : count <= 128 ? 7 : 8;
                    OptionsCanvas2.toggleValue = true;
                    OptionsCanvas2.mode = 11;
                    keyReleased(2000000);
                    setScreen(new OptionsCanvas2());
                    return;
                }
                if (gifExportStep == 1) {
                    gifExportStep = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    // A path containing '/' opens the colour picker with pickedColor 300 and
                    // colorPicked false. That is the same 300/false pair the batch export uses for
                    // no transparent colour. invertView is set before the switch.
                    if (FileBrowser.pendingPath.indexOf("/") >= 0) {
                        invertView = true;
                        PaintCanvas5.pickedColor = 300;
                        PaintCanvas5.colorPicked = false;
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas5());
                        return;
                    }
                    InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(612), Strings.get(613), Strings.get(614), Strings.get(615), Strings.get(616), Strings.get(617));
                }
                // The alpha steps are exclusive. Step 1 checks the path and opens MainCanvas in
                // mode 9. Step 2 chooses the colour source from pendingCommand. Step 3 goes
                // straight to PaintCanvas2.
                if (alphaExportStep == 1) {
                    alphaExportStep = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    if (FileBrowser.pendingPath.indexOf("/") >= 0) {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        MainCanvas.screenMode = 9;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(612), Strings.get(613), Strings.get(614), Strings.get(615), Strings.get(616), Strings.get(617));
                } else if (alphaExportStep == 2) {
                    // colorMode is reset to 1 before matching, so a command that matches none of
                    // the three literals takes the first route. The literals are compared by
                    // reference like every command.
                    colorMode = 1;
                    if (pendingCommand == "\u041d\u0435\u0442") {
                        colorMode = 1;
                    }
                    if (pendingCommand == "\u0423\u043a\u0430\u0437\u0430\u0442\u044c \u0446\u0432\u0435\u0442") {
                        colorMode = 2;
                    }
                    if (pendingCommand == "\u0410\u043b\u044c\u0444\u0430 \u0432 \u0431\u0443\u0444\u0435\u0440\u0435") {
                        colorMode = 3;
                    }
                    if (colorMode == 1) {
                        PaintCanvas5.pickedColor = 300;
                        PaintCanvas5.colorPicked = false;
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        alphaExportStep = 0;
                        sceneDirty = false;
                        needsRedraw = false;
                        PngExportCanvas.firstRun = true;
                        PngExportCanvas.loadMode = 1;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PngExportCanvas());
                        return;
                    }
                    if (colorMode == 2) {
                        // Unlike modes 1 and 3, this mode leaves alphaExportStep at 2 and
                        // pendingCommand unchanged when it switches to the picker.
                        colorPickMode = true;
                        PaintCanvas5.pickedColor = 300;
                        PaintCanvas5.colorPicked = false;
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas5());
                        return;
                    }
                    if (colorMode == 3) {
                        PaintCanvas5.pickedColor = 300;
                        PaintCanvas5.colorPicked = false;
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        if (!hasFile) {
                            alphaExportStep = 0;
                            editMode = false;
                            menuOpen2 = false;
                            progressVisible = false;
                            sceneDirty = false;
                            needsRedraw = false;
                            pendingCommand = "";
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(643), Strings.get(644), Strings.get(645), Strings.get(646), Strings.get(647), Strings.get(648));
                        } else {
                            // `!(a | b)` holds only when both the width and the height of the
                            // buffer equal the image size. Any other size gets the size mismatch
                            // message.
                            if (!(imageWidth != altCols | imageHeight != altHeight2)) {
                                alphaExportStep = 0;
                                editMode = false;
                                menuOpen2 = false;
                                progressVisible = false;
                                sceneDirty = false;
                                needsRedraw = false;
                                pendingCommand = "";
                                PngExportCanvas.firstRun = true;
                                PngExportCanvas.loadMode = 1;
                                keyReleased(2000000);
                                TallaVex.display.setCurrent(new PngExportCanvas());
                                return;
                            }
                            alphaExportStep = 0;
                            editMode = false;
                            menuOpen2 = false;
                            progressVisible = false;
                            sceneDirty = false;
                            needsRedraw = false;
                            pendingCommand = "";
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(649), Strings.get(650), Strings.get(651), Strings.get(652), Strings.get(653), Strings.get(654));
                        }
                    }
                } else if (alphaExportStep == 3) {
                    alphaExportStep = 0;
                    sceneDirty = false;
                    needsRedraw = false;
                    PngExportCanvas.firstRun = true;
                    PngExportCanvas.loadMode = 1;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PngExportCanvas());
                }
                // Step 2 is tested before step 1, and each resets transparencyStep to 0. One paint
                // runs at most one of them.
                if (transparencyStep == 2) {
                    transparencyStep = 0;
                    sceneDirty = false;
                    needsRedraw = false;
                    PaintCanvas.firstRun = true;
                    PaintCanvas.pendingCommand = 10;
                    keyReleased(2000000);
                    TallaVex.display.setCurrent(new PaintCanvas());
                }
                if (transparencyStep == 1) {
                    transparencyStep = 0;
                    editMode = false;
                    menuOpen2 = false;
                    progressVisible = false;
                    sceneDirty = false;
                    needsRedraw = false;
                    if (FileBrowser.pendingPath.indexOf("/") >= 0) {
                        maskColorPick = true;
                        PaintCanvas5.pickedColor = 300;
                        PaintCanvas5.colorPicked = false;
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas5());
                        return;
                    }
                    InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(612), Strings.get(613), Strings.get(614), Strings.get(615), Strings.get(616), Strings.get(617));
                }
                // Cleared on every editor pass. The progress screen shows only if the flag is set
                // again before the next paint.
                progressVisible = false;
                // Carry out the menu command chosen by the user.
                if (pendingCommand != "" & !dialogOpen) {
                    // The blocks below run in source order. Most of them return after switching
                    // screens, but those that only set flags fall through to the next test. A
                    // block that assigns a command tested further down therefore runs it in this
                    // same paint. Assigning a command tested earlier waits for the next paint.
                    needsRedraw = false;
                    toolIconDirty = false;
                    invertedAll = false;
                    // This command only clears itself and asks for a redraw.
                    if (pendingCommand == "\u041d\u0430\u0437\u0430\u0434") {
                        pendingCommand = "";
                        needsRedraw = true;
                    }
                    // Each pass through this command flips batchGifPhase, and pendingCommand stays
                    // set while work remains, so the batch continues on later paints. The pass
                    // that flips the phase to true writes the current index under a .gif name. The
                    // pass that flips it back first advances the index, then uses the new index
                    // with a .bmp name. The end test comes after the advance. Example, starting
                    // with currentIndex 1, lastIndex 2 and the phase false: gif 1, bmp 2, gif 2,
                    // then index 3 exceeds 2 and the run stops.
                    if (pendingCommand == "BatchCreate") {
                        batchGifPhase = !batchGifPhase;
                        if (!batchGifPhase) {
                            BatchConvertCanvas.batchIndex++;
                        }
                        if (BatchConvertCanvas.batchIndex > BatchConvertCanvas.frameCount) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            // The command is cleared only here, when the index has passed
                            // lastIndex. Every earlier pass leaves it set so the next paint
                            // continues.
                            PaintUtils.setBatchMode(true);
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(58), Strings.get(59), Strings.get(60), Strings.get(61), Strings.get(62), Strings.get(63));
                        } else {
                            sceneDirty = false;
                            needsRedraw = false;
                            if (!batchGifPhase) {
                                // Example of the name: folderPath "a/", namePrefix "img" and index
                                // 3 give "a/img3.bmp".
                                fileName = BatchConvertCanvas.directory + BatchConvertCanvas.pathSuffix
                                        + Integer.toString(BatchConvertCanvas.batchIndex) + ".bmp";
                                editMode = false;
                                menuOpen2 = false;
                                progressVisible = false;
                                sceneDirty = false;
                                needsRedraw = false;
                                PaintCanvas.firstRun = true;
                                PaintCanvas.pendingCommand = 1;
                                keyReleased(2000000);
                                TallaVex.display.setCurrent(new PaintCanvas());
                            } else {
                                fileName = BatchConvertCanvas.directory + BatchConvertCanvas.pathSuffix
                                        + Integer.toString(BatchConvertCanvas.batchIndex) + ".gif";
                                // batchTransparent equal to 300 means no transparent colour, so
                                // colorPicked is cleared. Any other value counts as a picked
                                // transparent colour.
                                PaintCanvas.transparentColor = batchTransparent;
                                if (batchTransparent == 300) {
                                    PaintCanvas5.colorPicked = false;
                                } else {
                                    PaintCanvas5.colorPicked = true;
                                }
                                PaintCanvas.firstRun = true;
                                PaintCanvas.pendingCommand = 9;
                                sceneDirty = false;
                                needsRedraw = false;
                                keyReleased(2000000);
                                TallaVex.display.setCurrent(new PaintCanvas());
                            }
                        }
                    }
                    if (pendingCommand == "\u0426\u0435\u043d\u0442\u0440\u043e\u0432\u043a\u0430") {
                        pendingCommand = "";
                        PaintUtils.centerViewport();
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0426\u0435\u043d\u0442\u0440\u043e\u0432\u043a\u04302") {
                        pendingCommand = "";
                        centerMode = true;
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0428\u0438\u0440\u043e\u043a\u0438\u0439 \u044d\u043a\u0440\u0430\u043d") {
                        pendingCommand = "";
                        // Cycles: normal -> wide screen with title bar -> wide screen without title bar.
                        if (!wideScreen) {
                            wideScreen = true;
                            showTitleBar = true;
                            gridOriginX = 4;
                            baseY = Painter.getSmallFontHeight() + 6;
                        } else if (showTitleBar) {
                            showTitleBar = false;
                            gridOriginX = 0;
                            baseY = 0;
                        } else {
                            wideScreen = false;
                            showTitleBar = true;
                            gridOriginX = 4;
                            baseY = Painter.getSmallFontHeight() + 6;
                        }
                        // Recomputes how many image cells fit on screen for the chosen layout.
                        // Example with a 128x160 canvas, font height 12 and zoom 2: the normal
                        // layout gives (128 - 8) / 2 = 60 columns by (160 - 24 - 12) / 2 = 62
                        // rows. With the title bar it gives 60 by (160 - 8 - 12) / 2 = 70. Without
                        // it, 64 by 80.
                        if (!wideScreen) {
                            mapCols = (canvasWidth - 8) / zoom;
                            visibleCols = (canvasWidth - 8) / zoom;
                            forMarker = (canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / zoom;
                            visibleRows = (canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / zoom;
                        } else if (showTitleBar) {
                            mapCols = (canvasWidth - 8) / zoom;
                            visibleCols = mapCols;
                            forMarker = (canvasHeight - 8 - Painter.getSmallFontHeight()) / zoom;
                            visibleRows = forMarker;
                        } else {
                            mapCols = canvasWidth / zoom;
                            visibleCols = mapCols;
                            forMarker = canvasHeight / zoom;
                            visibleRows = forMarker;
                        }
                        PaintUtils.centerViewport();
                        needsRedraw = true;
                        // repaint followed by serviceRepaints draws the new layout before this
                        // paint continues.
                        repaint();
                        serviceRepaints();
                    }
                    if (pendingCommand == "\u0412\u043b\u0435\u0432\u043e (MC60)") {
                        pendingCommand = "";
                        // For a mono 32x32 image this command opens MainCanvas in mode 3 instead
                        // of swapping colours. `&` evaluates all three tests.
                        if (monoMode > 0 & imageWidth == 32 & imageHeight == 32) {
                            sceneDirty = false;
                            needsRedraw = false;
                            MainCanvas.screenMode = 3;
                            keyReleased(2000000);
                            setScreen(new MainCanvas());
                            return;
                        }
                        // Swap the drawing and background colours.
                        int swap = brushColor;
                        brushColor = altBrushColor;
                        altBrushColor = swap;
                        toolIconDirty = true;
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0411\u0430\u0437\u043e\u0432\u044b\u0439 \u0434\u0438\u0441\u043a") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        MainCanvas.screenMode = 7;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041c\u0435\u0442\u043a\u0438") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        MainCanvas.screenMode = 8;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    if (pendingCommand == "+ \u0413\u043e\u0440\u0438\u0437.\u043c\u0435\u0442\u043a\u0443") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        // The entries are stored in image coordinates (view offset plus cursor),
                        // so they stay in place when the view scrolls. historyColor records which
                        // kind was added: 1, 2 or 3. The arrays hold 100 entries. At that limit
                        // nothing is stored and an error is shown instead.
                        if (historyCount < 100) {
                            historyX[historyCount] = offsetX + cursorX2;
                            historyY[historyCount] = offsetY + cursorY2;
                            historyColor[historyCount] = 1;
                            historyCount++;
                        } else {
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(492), Strings.get(493), Strings.get(494), Strings.get(495), Strings.get(496), Strings.get(497));
                        }
                    }
                    if (pendingCommand == "+ \u0412\u0435\u0440\u0442.\u043c\u0435\u0442\u043a\u0443") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        if (historyCount < 100) {
                            historyX[historyCount] = offsetX + cursorX2;
                            historyY[historyCount] = offsetY + cursorY2;
                            historyColor[historyCount] = 2;
                            historyCount++;
                        } else {
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(492), Strings.get(493), Strings.get(494), Strings.get(495), Strings.get(496), Strings.get(497));
                        }
                    }
                    if (pendingCommand == "+ \u041a\u0440\u0435\u0441\u0442.\u043c\u0435\u0442\u043a\u0443") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        if (historyCount < 100) {
                            historyX[historyCount] = offsetX + cursorX2;
                            historyY[historyCount] = offsetY + cursorY2;
                            historyColor[historyCount] = 3;
                            historyCount++;
                        } else {
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(492), Strings.get(493), Strings.get(494), Strings.get(495), Strings.get(496), Strings.get(497));
                        }
                    }
                    if (pendingCommand == "- \u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044e\u044e") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        // Removes only the newest entry. With no entries the error message is
                        // shown and the scene flags are cleared.
                        if (historyCount > 0) {
                            historyCount--;
                        } else {
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(498), Strings.get(499), Strings.get(500), Strings.get(501), Strings.get(502), Strings.get(503));
                        }
                    }
                    if (pendingCommand == "- \u0412\u0441\u0435 \u043c\u0435\u0442\u043a\u0438") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        // Resetting the count drops every entry without clearing the arrays. Later
                        // additions overwrite them.
                        if (historyCount > 0) {
                            historyCount = 0;
                        } else {
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(498), Strings.get(499), Strings.get(500), Strings.get(501), Strings.get(502), Strings.get(503));
                        }
                    }
                    if (pendingCommand == "\u0412\u043f\u0440\u0430\u0432\u043e (MC60)") {
                        pendingCommand = "";
                        MainCanvas.screenMode = 2;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0422\u0438\u043f \u043b\u0438\u043d\u0438\u0438") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        // Toggles between Graphics.SOLID (0) and Graphics.DOTTED (1). The line
                        // style bar next to the tool icon is drawn with this value.
                        if (strokeStyle == 0) {
                            strokeStyle = 1;
                        } else {
                            strokeStyle = 0;
                        }
                    }
                    if (pendingCommand == "\u041f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440") {
                        pendingCommand = "";
                        // Draws the first preview frame in this same paint. altPreview and
                        // comparatorView are cleared just above, so the first branch always takes
                        // backBuffer and the comparator branch is never reached here.
                        editMode = !editMode;
                        fullScreen2 = true;
                        comparatorView = false;
                        altPreview = false;
                        sceneDirty = false;
                        needsRedraw = false;
                        if (editMode) {
                            if (!altPreview | !hasFile & altPreview) {
                                previewImage = backBuffer;
                                previewWidth = imageWidth;
                                previewHeight = imageHeight;
                            } else {
                                previewImage = idleImage;
                                previewWidth = altCols;
                                previewHeight = altHeight2;
                            }
                            if (!comparatorView) {
                                if (tiledPreview) {
                                    previewWidth *= 5;
                                    previewHeight *= 5;
                                }
                                if (fullScreen2) {
                                    if (previewWidth > canvasWidth) {
                                        drawX = panX;
                                        clipX = 0;
                                        clipWidth = canvasWidth;
                                    } else {
                                        drawX = (canvasWidth - previewWidth) / 2;
                                        clipX = (canvasWidth - previewWidth) / 2;
                                        clipWidth = previewWidth;
                                    }
                                    if (previewHeight > canvasHeight) {
                                        drawY = panY;
                                        clipY = 0;
                                        clipHeight = canvasHeight;
                                    } else {
                                        drawY = (canvasHeight - previewHeight) / 2;
                                        clipY = (canvasHeight - previewHeight) / 2;
                                        clipHeight = previewHeight;
                                    }
                                } else {
                                    if (previewWidth > altWidth) {
                                        drawX = panX;
                                        clipX = 0;
                                        clipWidth = altWidth;
                                    } else {
                                        drawX = (altWidth - previewWidth) / 2;
                                        clipX = (altWidth - previewWidth) / 2;
                                        clipWidth = previewWidth;
                                    }
                                    if (previewHeight > altHeight) {
                                        drawY = panY;
                                        clipY = 0;
                                        clipHeight = altHeight;
                                    } else {
                                        drawY = (altHeight - previewHeight) / 2;
                                        clipY = (altHeight - previewHeight) / 2;
                                        clipHeight = previewHeight;
                                    }
                                }
                                if (tiledPreview) {
                                    previewWidth /= 5;
                                    previewHeight /= 5;
                                }
                                if (!fullScreen2) {
                                    g.setColor(196, 196, 196);
                                    g.fillRect(0, 0, altWidth, altHeight);
                                } else {
                                    g.setColor(196, 196, 196);
                                    g.fillRect(0, 0, canvasWidth, canvasHeight + 1);
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                }
                                if (!tiledPreview) {
                                    g.clipRect(clipX, clipY, clipWidth, clipHeight);
                                    g.drawImage(previewImage, drawX, drawY, 20);
                                } else {
                                    if (!fullScreen2) {
                                        g.setClip(0, 0, altWidth, altHeight);
                                    } else {
                                        g.setClip(0, 0, canvasWidth, canvasHeight);
                                    }
                                    for (tileRow = 0; tileRow <= 4; tileRow++) {
                                        for (tileCol = 0; tileCol <= 4; tileCol++) {
                                            g.clipRect(drawX + tileCol * previewWidth, drawY + tileRow * previewHeight, previewWidth, previewHeight);
                                            g.drawImage(previewImage, drawX + tileCol * previewWidth, drawY + tileRow * previewHeight, 20);
                                            if (!fullScreen2) {
                                                g.setClip(0, 0, altWidth, altHeight);
                                            } else {
                                                g.setClip(0, 0, canvasWidth, canvasHeight);
                                            }
                                        }
                                    }
                                    g.clipRect(clipX, clipY, clipWidth, clipHeight);
                                }
                            } else {
                                if (fullScreen2) {
                                    if (imageWidth > canvasWidth) {
                                        drawX = panX;
                                    } else {
                                        drawX = (canvasWidth - comparatorImage.getWidth()) / 2;
                                    }
                                    if (imageHeight > canvasHeight) {
                                        drawY = panY;
                                    } else {
                                        drawY = (canvasHeight - comparatorImage.getHeight()) / 2;
                                    }
                                } else {
                                    if (imageWidth > altWidth) {
                                        drawX = panX;
                                    } else {
                                        drawX = (altWidth - comparatorImage.getWidth()) / 2;
                                    }
                                    if (imageHeight > altHeight) {
                                        drawY = panY;
                                    } else {
                                        drawY = (altHeight - comparatorImage.getHeight()) / 2;
                                    }
                                }
                                if (!fullScreen2) {
                                    g.setColor(64, 64, 64);
                                    g.fillRect(0, 0, altWidth, altHeight);
                                } else {
                                    g.setColor(64, 64, 64);
                                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                                }
                                g.drawImage(comparatorImage, drawX, drawY, 20);
                            }
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                        }
                    }
                    if (pendingCommand == "\u0424\u043e\u0442\u043e(MIDP2)5") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        PaintCanvas.firstRun = true;
                        PaintCanvas.pendingCommand = 12;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PaintCanvas());
                    }
                    if (pendingCommand == "\u0424\u043e\u0442\u043e(MIDP2)4") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new CameraCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0424\u043e\u0442\u043e(MIDP2)2") {
                        pendingCommand = "\u0424\u043e\u0442\u043e(MIDP2)3";
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(443), Strings.get(444), Strings.get(445), Strings.get(446), Strings.get(447), Strings.get(448));
                    }
                    if (pendingCommand == "\u0424\u043e\u0442\u043e(MIDP2)18") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        cameraFlag = false;
                        ResizeCanvas.ready = true;
                        ResizeCanvas.mode = 6;
                        keyReleased(2000000);
                        setScreen(new ResizeCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0424\u043e\u0442\u043e") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.hasVideoSupport()) {
                            pendingCommand = "\u0424\u043e\u0442\u043e(MIDP2)15";
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(431), Strings.get(432), Strings.get(433), Strings.get(434), Strings.get(435), Strings.get(436));
                        } else {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(437), Strings.get(438), Strings.get(439), Strings.get(440), Strings.get(441), Strings.get(442));
                        }
                    }
                    if (pendingCommand == "\u041e\u0431\u0437\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (BitmapFont.loaded) {
                            keyReleased(2000000);
                            setScreen(new FontCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(64), Strings.get(65), Strings.get(66), Strings.get(67), Strings.get(68), Strings.get(69));
                    }
                    if (pendingCommand == "tt") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new NameInputBox2());
                        return;
                    }
                    if (pendingCommand == "rett") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FontState.showOverlay = true;
                        keyReleased(2000000);
                        setScreen(new FontState());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 \u041c\u043e\u0431\u0428\u0440\u0438\u0444\u0442\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FontState.printMode = true;
                        FontState.showOverlay = true;
                        FontState.needsRedraw = true;
                        FontState.textContent = "ABCabc\n\u0410\u0411\u0412\u0430\u0431\u0432";
                        keyReleased(2000000);
                        setScreen(new FontState());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c18") {
                        FontState.printMode = false;
                        FontState.textContent = "";
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        // Make sure the Fonts folder exists before browsing it.
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            // queryFileSize returning 0 or more means the Fonts folder exists, so
                            // creation is skipped. An exception from that query also skips
                            // creation. Otherwise the media folder is created first and Fonts
                            // inside it second, because the child needs its parent. Failures while
                            // creating are ignored, and the browser opens either way.
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            // A rootPath without any '/' gets a separator inserted. A rootPath
                            // that contains one has the media folder appended directly, so it must
                            // already end with '/'.
                            FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                        } else {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                        }
                        // actionId tells FileBrowser which action to run on the chosen file. The
                        // font commands below use 13, 19, 20, 21 and 23.
                        FileBrowser.actionId = 22;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c15";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(595), Strings.get(596), Strings.get(597), Strings.get(598), Strings.get(599), Strings.get(600));
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0442\u0438\u043b\u044c2") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 45;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "ced") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ColorPickerCanvas2.needsLoad = true;
                        ColorPickerCanvas2.linked = false;
                        keyReleased(2000000);
                        setScreen(new ColorPickerCanvas2());
                        return;
                    }
                    if (pendingCommand == "cedcomp") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ColorPickerCanvas.fullRedraw = true;
                        ColorPickerCanvas.shownOnce = false;
                        keyReleased(2000000);
                        setScreen(ColorPickerCanvas.previousDisplay);
                        return;
                    }
                    if (pendingCommand == "\u041e\u0431\u0437\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u04302") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FontState.showOverlay = true;
                        keyReleased(2000000);
                        setScreen(new FontState());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0445\u043e\u0434 \u0438\u0437 \u043f\u0440\u043e\u0433\u0438") {
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(70), Strings.get(71), Strings.get(72), Strings.get(73), Strings.get(74), Strings.get(75));
                    }
                    if (pendingCommand == "\u041e\u0431\u0440\u0430\u0442\u0438\u0442\u044c \u0432\u0441\u0451") {
                        PaintUtils.backupCanvas();
                        PaintCanvas4.invertPalette();
                        PaintCanvas4.invertBuffer();
                        pendingCommand = "";
                        invertedAll = true;
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = true;
                        OptionsCanvas2.mode = 7;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u041f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        // Rotation needs a square selection.
                        if (gridStep == mapHeight) {
                            OptionsCanvas2.toggleValue = true;
                            OptionsCanvas2.mode = 8;
                            keyReleased(2000000);
                            setScreen(new OptionsCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(76), Strings.get(77), Strings.get(78), Strings.get(79), Strings.get(80), Strings.get(81));
                    }
                    if (pendingCommand == "\u041f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c2") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 23;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c \u041b-\u041f") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 24;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c \u0412-\u041d") {
                        PaintUtils.backupCanvas();
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 25;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0444\u0430\u0439\u043b") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ResizeCanvas.mode = 1;
                        keyReleased(2000000);
                        setScreen(new ResizeCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043f\u0440\u0435\u04392") {
                        pendingCommand = "";
                        needsRedraw = true;
                        PaintUtils.backupCanvas();
                        PaintCanvas4.scatterNoise();
                    }
                    if (pendingCommand == "\u0421\u043f\u0440\u0435\u0439") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 7;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u0435") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            OptionsCanvas2.toggleValue = true;
                            OptionsCanvas2.mode = 15;
                            keyReleased(2000000);
                            setScreen(new OptionsCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u04352") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 0;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0435\u0437\u043a\u043e\u0441\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 12;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u0422\u043e\u043b\u0449\u0438\u043d\u0430 \u043b\u0438\u043d\u0438\u0439") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 8;
                        // The slider opens at twice the current width. Example: lineWidth 3 opens
                        // at 6.
                        SliderCanvas.sliderValue = lineWidth * 2;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0422\u043e\u043b\u0449\u0438\u043d\u04302") {
                        pendingCommand = "";
                        sceneDirty = true;
                        needsRedraw = true;
                        // The width is half the slider value (keyRepeatCount), and never drops
                        // below 1. The shape tools stroke with brushSize2.
                        lineWidth = keyRepeatCount;
                        if (lineWidth < 1) {
                            lineWidth = 1;
                        }
                        brushSize2 = lineWidth;
                    }
                    if (pendingCommand == "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u04353") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        if (smoothMode) {
                            PaintCanvas4.pendingKind = 2;
                        } else {
                            PaintCanvas4.pendingKind = 34;
                        }
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0413\u043b\u044e\u043a\u04382") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 32;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0433\u0440\u0430\u043d\u043a\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!PaintUtils.isPaletteValid()) {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                        } else {
                            // The border needs a selection wider and taller than one pixel. A
                            // width or height of 1 shows the error.
                            if (!(gridStep == 1 | mapHeight == 1)) {
                                OptionsCanvas2.toggleValue = true;
                                OptionsCanvas2.mode = 0;
                                keyReleased(2000000);
                                setScreen(new OptionsCanvas2());
                                return;
                            }
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(88), Strings.get(89), Strings.get(90), Strings.get(91), Strings.get(92), Strings.get(93));
                        }
                    }
                    if (pendingCommand == "\u041e\u0433\u0440\u0430\u043d\u043a\u04302") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 3;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0410\u0434\u0430\u043f\u0442\u0430\u0446\u0438\u044f") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = adaptEnabled;
                        OptionsCanvas2.mode = 5;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u041f\u043e\u0434\u0431\u043e\u0440 \u0446\u0432\u0435\u0442\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = adaptiveColor;
                        OptionsCanvas2.mode = 10;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u0442") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            OptionsCanvas2.toggleValue = true;
                            OptionsCanvas2.mode = 14;
                            keyReleased(2000000);
                            setScreen(new OptionsCanvas2());
                            return;
                        }
                        // When the palette check fails, gradientFlag is cleared and the next block
                        // is chained in this same paint. In that block the test !(!valid & false)
                        // is true, so it opens OptionsCanvas2 in mode 1.
                        gradientFlag = false;
                        pendingCommand = "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u044215";
                    }
                    if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u044215") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!(!PaintUtils.isPaletteValid() & gradientFlag)) {
                            OptionsCanvas2.toggleValue = true;
                            OptionsCanvas2.mode = 1;
                            keyReleased(2000000);
                            setScreen(new OptionsCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04422") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = true;
                        OptionsCanvas2.mode = 6;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04423") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (dragging) {
                            PaintUtils.backupCanvas();
                            PaintCanvas4.pendingKind = 4;
                            PaintCanvas4.running = true;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        PaintCanvas5.styleIndex = 1;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas5());
                        return;
                    }
                    if (pendingCommand == "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04424") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 4;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0416\u0430\u0440\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 1;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u0416\u0430\u0440\u04302") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 5;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041a\u043e\u043d\u0442\u0440\u0430\u0441\u0442") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 2;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041a\u043e\u043d\u0442\u0440\u0430\u0441\u04422") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 15;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u042f\u0440\u043a\u043e\u0441\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 3;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u042f\u0440\u043a\u043e\u0441\u0442\u044c2") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 16;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u042d\u0444\u0444\u0435\u043a\u0442\u044b") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        MainCanvas.screenMode = 4;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0426\u0432\u0435\u0442") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ColorCanvas.mode = 1;
                        ColorCanvas.channels[0] = 50;
                        ColorCanvas.channels[1] = 50;
                        ColorCanvas.channels[2] = 50;
                        keyReleased(2000000);
                        setScreen(new ColorCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0426\u0432\u0435\u04422") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 17;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0426\u0432\u0435\u0442\u043d\u043e\u0441\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ColorCanvas.mode = 2;
                        ColorCanvas.channels[0] = 50;
                        ColorCanvas.channels[1] = 50;
                        ColorCanvas.channels[2] = 50;
                        keyReleased(2000000);
                        setScreen(new ColorCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0426\u0432\u0435\u0442\u043d\u043e\u0441\u0442\u044c2") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 18;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0413\u0430\u043c\u043c\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 4;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0413\u0430\u043c\u043c\u04302") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 19;
                        PaintCanvas4.running = true;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0417\u0432\u0435\u0437\u0434\u044b") {
                        pendingCommand = "";
                        if (PaintUtils.isPaletteValid()) {
                            sceneDirty = false;
                            needsRedraw = false;
                            SliderCanvas.settingIndex = 6;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u0417\u0432\u0435\u0437\u0434\u044b2") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = true;
                        OptionsCanvas2.mode = 12;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u0417\u0432\u0435\u0437\u0434\u044b25") {
                        pendingCommand = "";
                        // Only over one colour (dragging false), the colour step opens first.
                        // Everywhere, the command is rewritten to the apply step, which runs further
                        // down in this same paint.
                        if (!dragging) {
                            sceneDirty = false;
                            needsRedraw = false;
                            PaintCanvas5.needsLayout = true;
                            PaintCanvas5.dialogOpen = false;
                            PaintCanvas5.styleIndex = 3;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas5());
                            return;
                        }
                        pendingCommand = "\u0417\u0432\u0435\u0437\u0434\u044b3";
                    }
                    if (pendingCommand == "\u0417\u0432\u0435\u0437\u0434\u044b3") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 6;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043d\u0435\u0433") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 9;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u0421\u043d\u0435\u04332") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = true;
                        OptionsCanvas2.mode = 13;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043d\u0435\u043318") {
                        pendingCommand = "";
                        // Same pattern: the colour step first, or (everywhere) fall through to the
                        // apply step in this paint.
                        if (!dragging) {
                            sceneDirty = false;
                            needsRedraw = false;
                            PaintCanvas5.needsLayout = true;
                            PaintCanvas5.dialogOpen = false;
                            PaintCanvas5.styleIndex = 4;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas5());
                            return;
                        }
                        pendingCommand = "\u0421\u043d\u0435\u04333";
                    }
                    if (pendingCommand == "\u0421\u043d\u0435\u04333") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 13;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0410\u0434\u0441\u043a\u0438\u0439 \u043e\u0433\u043e\u043d\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 14;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u0410\u0434\u0441\u043a\u0438\u0439 \u043e\u0433\u043e\u043d\u044c2") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 33;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u0435") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            PaintCanvas5.needsLayout = true;
                            PaintCanvas5.dialogOpen = false;
                            PaintCanvas5.styleIndex = 5;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas5());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04352") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 15;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04353") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        // The radius is twice the slider value. Example: 15 gives 30.
                        burnRadius = SliderCanvas.sliderValue * 2;
                        OptionsCanvas2.toggleValue = true;
                        OptionsCanvas2.mode = 16;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04354") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 16;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04355") {
                        pendingCommand = "";
                        // The multiplication comes first so the integer division keeps precision.
                        // Example: slider 25 on an 80 pixel high image gives 25 * 80 / 50 = 40.
                        burnHeight = SliderCanvas.sliderValue * imageHeight;
                        burnHeight /= 50;
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 35;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041f\u043b\u0430\u043c\u044f") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 10;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u041f\u043b\u0430\u043c\u044f2") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 14;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0421\u0435\u043f\u0438\u044f") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 20;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0421\u0435\u0440\u043e\u0441\u0442\u044c") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 21;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0435\u043b\u044c\u0435\u0444") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 11;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u0420\u0435\u043b\u044c\u0435\u04442") {
                        sceneDirty = false;
                        needsRedraw = false;
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 31;
                        PaintCanvas4.running = true;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043a\u0430\u043d\u043b\u0430\u0439\u043d") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!PaintUtils.isPaletteValid()) {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                        } else {
                            // The result is twice as large and must fit the size limit.
                            if (!(imageWidth * 2 > maxWidth | imageHeight * 2 > maxHeight)) {
                                OptionsCanvas2.toggleValue = true;
                                OptionsCanvas2.mode = 4;
                                keyReleased(2000000);
                                setScreen(new OptionsCanvas2());
                                return;
                            }
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(94), Strings.get(95), Strings.get(96), Strings.get(97), Strings.get(98), Strings.get(99));
                        }
                    }
                    if (pendingCommand == "\u0421\u043a\u0430\u043d\u043b\u0430\u0439\u043d2") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 7;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "3D") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            OptionsCanvas2.toggleValue = true;
                            OptionsCanvas2.mode = 3;
                            keyReleased(2000000);
                            setScreen(new OptionsCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "3D2") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 8;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0431\u0440\u0438\u0441\u043e\u0432\u043a\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 13;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0431\u0440\u0438\u0441\u043e\u0432\u043a\u04302") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        if (thicknessValue < 1) {
                            thicknessValue = 1;
                        }
                        PaintCanvas4.pendingKind = 9;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0422\u0435\u043d\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            keyReleased(2000000);
                            setScreen(new CounterCanvas());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u0422\u0435\u043d\u044c2") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 10;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0421\u0432\u0435\u0447\u0435\u043d\u0438\u0435") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (PaintUtils.isPaletteValid()) {
                            OptionsCanvas2.toggleValue = true;
                            OptionsCanvas2.mode = 2;
                            keyReleased(2000000);
                            setScreen(new OptionsCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u0421\u0432\u0435\u0447\u0435\u043d\u0438\u04352") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 11;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "Uni-\u041f\u0430\u043b\u0438\u0442\u0440\u0430") {
                        pendingCommand = "";
                        // Unlike the other effects, this runs only when the palette check fails.
                        // With a valid palette an info message is shown instead.
                        if (!PaintUtils.isPaletteValid()) {
                            PaintUtils.backupCanvas();
                            PaintCanvas4.pendingKind = 22;
                            PaintCanvas4.running = true;
                            sceneDirty = false;
                            needsRedraw = false;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(100), Strings.get(101), Strings.get(102), Strings.get(103), Strings.get(104), Strings.get(105));
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u043c\u0435\u0440 \u0445\u043e\u043b\u0441\u0442\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ResizeCanvas.mode = 2;
                        keyReleased(2000000);
                        setScreen(new ResizeCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u043c\u0435\u0440 \u0440\u0430\u0441\u0442\u0440\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        ResizeCanvas.mode = 3;
                        keyReleased(2000000);
                        setScreen(new ResizeCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0434\u0435\u043b\u0438\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        DrawCanvas.layoutDirty = true;
                        keyReleased(2000000);
                        setScreen(new DrawCanvas());
                        return;
                    }
                    if (pendingCommand == "C\u043d\u044f\u0442\u044c \u0432\u044b\u0434-\u0435") {
                        pendingCommand = "";
                        // Select the whole image.
                        originX = 0;
                        originY = 0;
                        // gridStep and mapHeight hold the selection width and height, and originX
                        // and originY its top-left corner. Setting them to the image bounds
                        // selects everything.
                        gridStep = imageWidth;
                        mapHeight = imageHeight;
                        sceneDirty = false;
                        needsRedraw = false;
                        PaintCanvas2.tab = 2;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 37;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0440\u0435\u0437\u0430\u0442\u044c") {
                        PaintUtils.backupCanvas();
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 38;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c") {
                        PaintUtils.backupCanvas();
                        pendingCommand = "";
                        // Undo is saved before the fill. This command fills with the background
                        // colour and the next one with the drawing colour.
                        fillBuffer(altBrushColor);
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0417\u0430\u043a\u0440\u0430\u0441\u0438\u0442\u044c") {
                        PaintUtils.backupCanvas();
                        pendingCommand = "";
                        fillBuffer(brushColor);
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u041e\u0431\u0440\u0430\u0442\u0438\u0442\u044c") {
                        pendingCommand = "";
                        // Inversion is refused only when the image is not mono and the palette
                        // check fails.
                        if (monoMode == 0 & !PaintUtils.isPaletteValid()) {
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                        } else {
                            PaintUtils.backupCanvas();
                            fillRegion();
                            needsRedraw = true;
                        }
                    }
                    if (pendingCommand == "\u0421\u043f\u0435\u0446\u0432\u0441\u0442\u0430\u0432\u043a\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (hasFile) {
                            sceneDirty = false;
                            needsRedraw = false;
                            DrawCanvas2.variant = 1;
                            DrawCanvas2.needsLayout = true;
                            DrawCanvas2.backgroundImage = backBuffer;
                            DrawCanvas2.cursorImage = idleImage;
                            keyReleased(2000000);
                            setScreen(new DrawCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(109), Strings.get(110), Strings.get(111), Strings.get(112), Strings.get(113), Strings.get(114));
                    }
                    if (pendingCommand == "\u0421\u0434\u0432\u0438\u0433") {
                        PaintUtils.backupCanvas();
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 39;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0414\u0443\u0431\u043b\u0438\u043a\u0430\u0442") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 40;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!hasFile) {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(115), Strings.get(116), Strings.get(117), Strings.get(118), Strings.get(119), Strings.get(120));
                        } else {
                            PaintCanvas6.mode = 2;
                            PaintCanvas6.layoutValid = true;
                            PaintCanvas6.messageMode = false;
                            Display.getDisplay(TallaVex.instance).setCurrent(new PaintCanvas6());
                        }
                    }
                    if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u043015") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        OptionsCanvas2.toggleValue = true;
                        OptionsCanvas2.mode = 9;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u04302") {
                        pendingCommand = "";
                        if (dragging) {
                            PaintUtils.backupCanvas();
                            PaintCanvas4.pendingKind = 42;
                            PaintCanvas4.running = true;
                            sceneDirty = false;
                            needsRedraw = false;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        sceneDirty = false;
                        needsRedraw = false;
                        PaintCanvas5.needsLayout = true;
                        PaintCanvas5.dialogOpen = false;
                        PaintCanvas5.styleIndex = 2;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas5());
                        return;
                    }
                    if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u04303") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 42;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0424\u0440\u0430\u0433\u043c\u0435\u043d\u0442") {
                        PaintUtils.backupCanvas();
                        pendingCommand = "";
                        PaintUtils.pasteBuffer();
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0423\u0431\u0440\u0430\u0442\u044c \u0446\u0432\u0435\u0442") {
                        pendingCommand = "";
                        needsRedraw = false;
                        sceneDirty = false;
                        if (PaintUtils.countColors() != 1) {
                            PaintUtils.backupCanvas();
                            PaintCanvas4.pendingKind = 29;
                            PaintCanvas4.running = true;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(480), Strings.get(481), Strings.get(482), Strings.get(483), Strings.get(484), Strings.get(485));
                    }
                    if (pendingCommand == "\u0423\u043c\u0435\u043d\u044c\u0448\u0438\u0442\u044c \u0411/\u0422") {
                        pendingCommand = "";
                        needsRedraw = false;
                        sceneDirty = false;
                        if (PaintUtils.countColors() >= 3) {
                            PaintUtils.backupCanvas();
                            PaintCanvas4.pendingKind = 30;
                            PaintCanvas4.running = true;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(486), Strings.get(487), Strings.get(488), Strings.get(489), Strings.get(490), Strings.get(491));
                    }
                    if (pendingCommand == "\u0420\u0438\u0441\u0443\u043d\u043e\u043a<->\u0411\u0443\u0444\u0435\u0440") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!hasFile) {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(655), Strings.get(656), Strings.get(657), Strings.get(658), Strings.get(659), Strings.get(660));
                        } else {
                            // Swap the picture with the buffer.
                            if (dualBuffer) {
                                // In indexed mode the two byte grids are exchanged through fresh
                                // copies. No array ends up shared between cellData and backupGrid.
                                byte[][] swapGrid = PaintUtils.copyByteGrid(cellData);
                                cellData = PaintUtils.copyByteGrid(backupGrid);
                                backupGrid = PaintUtils.copyByteGrid(swapGrid);
                            }
                            Image swapImage = Image.createImage(imageWidth, imageHeight);
                            swapImage.getGraphics().drawImage(backBuffer, 0, 0, 20);
                            backBuffer.getGraphics().drawImage(idleImage, 0, 0, 20);
                            // idleImage is recreated at the old image size, and cellGraphics is
                            // pointed at the new image. Drawing through cellGraphics must reach
                            // the image that now holds the buffer.
                            idleImage = Image.createImage(imageWidth, imageHeight);
                            cellGraphics = idleImage.getGraphics();
                            idleImage.getGraphics().drawImage(swapImage, 0, 0, 20);
                            // The sizes are swapped after both images have been exchanged, so each
                            // size still belongs to its own picture.
                            int swapWidth = imageWidth;
                            imageWidth = altCols;
                            altCols = swapWidth;
                            int swapHeight = imageHeight;
                            imageHeight = altHeight2;
                            altHeight2 = swapHeight;
                            // visibleCols becomes the smaller of the image width and mapCols,
                            // since `< mapCols + 1` means at most mapCols. The rows follow the
                            // same rule.
                            if (imageWidth < mapCols + 1) {
                                visibleCols = imageWidth;
                            } else {
                                visibleCols = mapCols;
                            }
                            if (imageHeight < forMarker + 1) {
                                visibleRows = imageHeight;
                            } else {
                                visibleRows = forMarker;
                            }
                            PaintUtils.rebuildPreview();
                            // Undo is saved after the swap, so undo returns to the swapped state.
                            PaintUtils.backupCanvas();
                            needsRedraw = true;
                        }
                    }
                    if (pendingCommand == "\u041d\u0430\u043b\u043e\u0436\u0438\u0442\u044c \u0430\u043b\u044c\u0444\u0443") {
                        if (!hasFile) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(643), Strings.get(644), Strings.get(645), Strings.get(646), Strings.get(647), Strings.get(648));
                        } else if (imageWidth != altCols | imageHeight != altHeight2) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(649), Strings.get(650), Strings.get(651), Strings.get(652), Strings.get(653), Strings.get(654));
                        } else {
                            if (PaintUtils.isPaletteValid()) {
                                pendingCommand = "";
                                sceneDirty = false;
                                needsRedraw = false;
                                MainCanvas.screenMode = 10;
                                keyReleased(2000000);
                                setScreen(new MainCanvas());
                                return;
                            }
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                        }
                    }
                    if (pendingCommand == "\u041d\u0430\u043b\u043e\u0436\u0438\u0442\u044c \u0430\u043b\u044c\u0444\u0443 2") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 47;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0417\u0430\u0445\u0432\u0430\u0442 \u0434\u043b\u044f \u0432\u0441\u0442\u0430\u0432\u043a\u0438") {
                        if (!hasFile) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(643), Strings.get(644), Strings.get(645), Strings.get(646), Strings.get(647), Strings.get(648));
                        } else if (imageWidth != altCols | imageHeight != altHeight2) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(649), Strings.get(650), Strings.get(651), Strings.get(652), Strings.get(653), Strings.get(654));
                        } else if (!PaintUtils.isPaletteValid()) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                        } else {
                            // The previous capture is dropped and collected before the new image
                            // is allocated. The old and new images are never both held.
                            captureImage = null;
                            System.gc();
                            captureImage = Image.createImage(imageWidth, imageHeight);
                            // The buffer is copied into captureImage before the image overwrites
                            // the buffer. In indexed mode backupGrid takes a copy of cellData to
                            // match.
                            captureImage.getGraphics().drawImage(idleImage, 0, 0, 20);
                            idleImage.getGraphics().drawImage(backBuffer, 0, 0, 20);
                            if (dualBuffer) {
                                backupGrid = PaintUtils.copyByteGrid(cellData);
                            }
                            captureActive = true;
                            PaintUtils.rebuildPreview();
                            PaintUtils.backupCanvas();
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(668), Strings.get(669), Strings.get(670), Strings.get(671), Strings.get(672), Strings.get(673));
                        }
                    }
                    // Dropping captureImage and clearing captureActive ends the capture. The
                    // buffer keeps its current content.
                    if (pendingCommand == "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u0445\u0432\u0430\u0442") {
                        captureImage = null;
                        System.gc();
                        captureActive = false;
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(674), Strings.get(675), Strings.get(676), Strings.get(677), Strings.get(678), Strings.get(679));
                    }
                    if (pendingCommand == "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043c\u0430\u0441\u043a\u0443") {
                        if (PaintUtils.isPaletteValid()) {
                            pendingCommand = "";
                            needsRedraw = false;
                            sceneDirty = false;
                            maskPending = true;
                            PaintCanvas5.pickedColor = 300;
                            PaintCanvas5.colorPicked = false;
                            PaintCanvas5.needsLayout = true;
                            PaintCanvas5.dialogOpen = false;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas5());
                            return;
                        }
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043c\u0430\u0441\u043a\u04432") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 48;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (hasFile) {
                            sceneDirty = false;
                            needsRedraw = false;
                            DrawCanvas2.variant = 0;
                            DrawCanvas2.needsLayout = true;
                            DrawCanvas2.backgroundImage = backBuffer;
                            DrawCanvas2.cursorImage = idleImage;
                            keyReleased(2000000);
                            setScreen(new DrawCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(109), Strings.get(110), Strings.get(111), Strings.get(112), Strings.get(113), Strings.get(114));
                    }
                    if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c2") {
                        // This paste variant saves undo first. The next variant stamps at the same
                        // place without saving undo.
                        PaintUtils.backupCanvas();
                        pendingCommand = "";
                        // The stamp position is DrawCanvas2's cursor plus its scroll, which gives
                        // the point in image coordinates.
                        drawStamp(DrawCanvas2.cursorX + DrawCanvas2.scrollX, DrawCanvas2.cursorY + DrawCanvas2.scrollY);
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c3") {
                        pendingCommand = "";
                        drawStamp(DrawCanvas2.cursorX + DrawCanvas2.scrollX, DrawCanvas2.cursorY + DrawCanvas2.scrollY);
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c4") {
                        pendingCommand = "";
                        needsRedraw = false;
                        sceneDirty = false;
                        SliderCanvas.sliderValue = 0;
                        if (PaintUtils.isPaletteValid()) {
                            SliderCanvas.settingIndex = 5;
                            keyReleased(2000000);
                            setScreen(new SliderCanvas());
                            return;
                        }
                        PaintCanvas6.mode = 1;
                        PaintCanvas6.messageMode = false;
                        PaintCanvas6.layoutValid = true;
                        Display.getDisplay(TallaVex.instance).setCurrent(new PaintCanvas6());
                    }
                    if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c5") {
                        pendingCommand = "";
                        needsRedraw = false;
                        sceneDirty = false;
                        PaintCanvas6.layoutValid = true;
                        PaintCanvas6.messageMode = false;
                        PaintCanvas6.mode = 1;
                        keyReleased(2000000);
                        TallaVex.display.setCurrent(new PaintCanvas6());
                    }
                    if (pendingCommand == "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c6") {
                        pendingCommand = "";
                        // With the slider at 100 the PaintCanvas4 pass is skipped and the scene is
                        // only redrawn.
                        if (SliderCanvas.sliderValue != 100) {
                            needsRedraw = false;
                            sceneDirty = false;
                            PaintCanvas4.pendingKind = 1;
                            PaintCanvas4.running = true;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        needsRedraw = true;
                        sceneDirty = true;
                    }
                    if (pendingCommand == "\u0427\u0435\u043c \u0440\u0438\u0441\u0443\u0435\u043c...") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new OptionsScreen());
                        return;
                    }
                    if (pendingCommand == "\u0427\u0438\u0441\u0442\u043a\u0430 \u043f\u0430\u043c\u044f\u0442\u0438") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        // Free memory is read before and after the collection, and both figures
                        // are shown in the message.
                        long freeBefore = Runtime.getRuntime().freeMemory();
                        System.gc();
                        long freeAfter = Runtime.getRuntime().freeMemory();
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(121), Strings.get(122),
                                Long.toString(freeBefore) + Strings.get(123), Strings.get(124),
                                Long.toString(freeAfter) + Strings.get(123), Strings.get(125));
                    }
                    if (pendingCommand == "\u0422\u0438\u043f \u0440\u0438\u0441\u0443\u043d\u043a\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new OptionsCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0422\u0438\u043f \u043a\u0443\u0440\u0441\u043e\u0440\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        PatternEditor.needsInit = true;
                        keyReleased(2000000);
                        setScreen(new PatternEditor());
                        return;
                    }
                    // Option toggles: ask for confirmation showing the current state.
                    if (pendingCommand == "\u0410\u0432\u0442\u043e\u0447\u0438\u0441\u0442\u043a\u0430") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = autoClear ? Strings.get(126) : Strings.get(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(128), Strings.get(129), state, "", Strings.get(130), Strings.get(131));
                    }
                    if (pendingCommand == "3D-\u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = Painter.effectsOn ? Strings.get(126) : Strings.get(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(588), Strings.get(589), state, "", Strings.get(590), Strings.get(591));
                    }
                    if (pendingCommand == "\u041e\u0431\u0440\u0430\u0437\u044b \u0444\u0438\u0433\u0443\u0440") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = shapesEnabled ? Strings.get(126) : Strings.get(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(608), Strings.get(609), state, "", Strings.get(610), Strings.get(611));
                    }
                    if (pendingCommand == "\u0423\u043b\u0443\u0447\u0448\u0438\u0442\u044c \u044d\u043b\u043b\u0438\u043f\u0441\u044b") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = ellipseSmooth ? Strings.get(126) : Strings.get(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(681), Strings.get(682), state, "", Strings.get(683), Strings.get(684));
                    }
                    if (pendingCommand == "\u0421\u043e\u0432\u0435\u0442\u044b \u043f\u0440\u0438 \u0441\u0442\u0430\u0440\u0442\u0435") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = autoSave ? Strings.get(126) : Strings.get(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(622), Strings.get(623), state, "", Strings.get(624), Strings.get(625));
                    }
                    if (pendingCommand == "\u0410\u0432\u0442\u043e\u043c\u0430\u0441\u0448\u0442\u0430\u0431") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = autoScale ? Strings.get(126) : Strings.get(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(628), Strings.get(629), state, "", Strings.get(630), Strings.get(631));
                    }
                    if (pendingCommand == "\u0421\u0435\u0442\u043a\u0430") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = gridVisible ? Strings.get(126) : Strings.get(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(632), Strings.get(633), state, "", Strings.get(634), Strings.get(635));
                    }
                    if (pendingCommand == "Native-\u043c\u0435\u043d\u044e") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        try {
                            // Tries the first native menu request, and on any exception the
                            // second. A failure of both is ignored.
                            TallaVex.instance.platformRequest("native:NAT_MAIN_MENU");
                        } catch (Exception e) {
                            try {
                                TallaVex.instance.platformRequest("native:ELSE_STR_MYMENU");
                            } catch (Exception e2) {}
                        }
                    }
                    if (pendingCommand == "\u0418\u043d\u0434\u0438\u043a\u0430\u0442\u043e\u0440\u044b") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = showIndicators ? Strings.get(126) : Strings.get(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(456), Strings.get(129), state, "", Strings.get(130), Strings.get(131));
                    }
                    if (pendingCommand == "\u041d\u0430\u0447\u0430\u043b\u043e \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = menuOpen ? Strings.get(126) : Strings.get(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(538), Strings.get(129), state, "", Strings.get(130), Strings.get(131));
                    }
                    if (pendingCommand == "\u0428\u0440\u0438\u0444\u0442 \u043e\u043a\u043e\u043d") {
                        sceneDirty = false;
                        needsRedraw = false;
                        String state = MainCanvas2.useCustomFont ? Strings.get(126) : Strings.get(127);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(457), Strings.get(129), state, "", Strings.get(130), Strings.get(131));
                    }
                    if (pendingCommand == "\u0418\u0437\u0432\u043b\u0435\u0447\u044c FP") {
                        sceneDirty = false;
                        needsRedraw = false;
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(132), Strings.get(133), Strings.get(134), Strings.get(135),
                                    FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder(), Strings.get(137));
                        } else {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_ONE, Strings.get(132), Strings.get(133), Strings.get(134), Strings.get(135),
                                    FileAccess.rootPath + MainCanvas2.getMediaFolder(), Strings.get(137));
                        }
                    }
                    if (pendingCommand == "To English") {
                        pendingCommand = "";
                        // Toggles languageIndex between 0 and 1. Any other starting value would
                        // leave that range.
                        Strings.language = 1 - Strings.language;
                        sceneDirty = true;
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u041f\u043b\u0435\u0435\u0440 BMX") {
                        pendingCommand = "";
                        KeypadCanvas.firstPaint = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new KeypadCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new UpdateCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0448\u0440\u0438\u0444\u0442") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                        } else {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                        }
                        // Uses the same Fonts folder check as the style command. actionId 13
                        // selects opening a font.
                        FileBrowser.actionId = 13;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0448\u0440\u0438\u0444\u0442") {
                        pendingCommand = "";
                        needsRedraw = true;
                        BitmapFont.loaded = false;
                        FontState.glyphCount = 0;
                        BitmapFont.fontData = null;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u043018") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                        } else {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                        }
                        FileBrowser.actionId = 19;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0440\u0430\u0437\u0431\u043e\u0440\u043d\u044b\u0439") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 41;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "\u0420\u0430\u0437\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u043015";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(601), Strings.get(602), Strings.get(603), Strings.get(604), Strings.get(605), Strings.get(606));
                    }
                    if (pendingCommand == "\u0421\u0431\u043e\u0440 \u0448\u0440\u0438\u0444\u0442\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                        } else {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                        }
                        FileBrowser.actionId = 20;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u0430 BMP-\u0431\u0443\u043a\u0432") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                        } else {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                        }
                        FileBrowser.actionId = 23;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0423\u0434\u0430\u043b\u0438\u0442\u044c BMP-\u0431\u0443\u043a\u0432\u044b") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (FileAccess.rootPath.indexOf("/") == -1) {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + "/" + MainCanvas2.getMediaFolder() + "/Fonts/";
                        } else {
                            fontsFolder: {
                                try {
                                    new FileAccess();
                                    if (FileAccess.queryFileSize(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts") >= 0) {
                                        break fontsFolder;
                                    }
                                } catch (Exception e) {
                                    break fontsFolder;
                                }
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder());
                                } catch (Exception e) {}
                                try {
                                    new FileAccess();
                                    FileAccess.deleteDir(FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts");
                                } catch (Exception e) {}
                            }
                            FileBrowser.currentPath = FileAccess.rootPath + MainCanvas2.getMediaFolder() + "/Fonts/";
                        }
                        FileBrowser.actionId = 21;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0431\u043e\u0440\u043d\u044b\u0439") {
                        pendingCommand = "";
                        if (FileBrowser.pendingPath != "") {
                            sceneDirty = false;
                            needsRedraw = false;
                            savedFrameName = FrameDelayEditor.fileName;
                            FrameDelayEditor.fileName = "font.pcf";
                            SaveNameBox.mode = 1;
                            keyReleased(2000000);
                            setScreen(new SaveNameBox());
                            return;
                        }
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0441\u0431\u043e\u0440\u043d\u044b\u04392") {
                        pendingCommand = "";
                        PaintCanvas4.fontFileName = FrameDelayEditor.fileName;
                        FrameDelayEditor.fileName = savedFrameName;
                        PaintCanvas4.pendingKind = 43;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u041c\u043e\u0437\u0430\u0438\u043a\u0430 BMP-\u0431\u0443\u043a\u04322") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 46;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0443\u0434\u0430\u043b\u0438\u0442\u044c") {
                        pendingCommand = "";
                        PaintCanvas4.pendingKind = 44;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                    if (pendingCommand == "\u0412\u044b\u0431\u0440\u0430\u043b\u0438 \u0448\u0440\u0438\u0444\u0442") {
                        pendingCommand = "";
                        if (!FileBrowser.pendingPath.equals("")) {
                            // A trailing '/' is removed before loading. pendingPath is cleared
                            // after use, so the same choice is not loaded twice.
                            if (FileBrowser.pendingPath.endsWith("/")) {
                                FileBrowser.pendingPath = FileBrowser.pendingPath.substring(0, FileBrowser.pendingPath.length() - 1);
                            }
                            // glyphCount is reset before the load, and again when
                            // BitmapFont.loaded stays false. A failed load therefore always leaves
                            // 0 glyphs.
                            BitmapFont.loaded = false;
                            FontState.glyphCount = 0;
                            BitmapFont.load(FileBrowser.pendingPath);
                            FontState.glyphCount = BitmapFont.glyphCount;
                            FileBrowser.pendingPath = "";
                            if (!BitmapFont.loaded) {
                                FontState.glyphCount = 0;
                                InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(138), Strings.get(139), Strings.get(140), Strings.get(141), Strings.get(142), Strings.get(143));
                            } else {
                                InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(144), Strings.get(145), Strings.get(146), Strings.get(147), Strings.get(148), Strings.get(149));
                            }
                            needsRedraw = true;
                        } else {
                            needsRedraw = true;
                        }
                    }
                    if (pendingCommand == "\u041e\u0442\u043a\u0440\u044b\u0442\u044c BM") {
                        pendingCommand = "";
                        // imageFormat is compared by reference with the literal "BMX", so it must
                        // have been assigned that literal for .bmx to be chosen.
                        if (MainCanvas.selectedFormat == "BMX") {
                            setFileExtension(".bmx");
                        } else {
                            setFileExtension(".bmp");
                        }
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new TextEntryBox());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c BM") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (MainCanvas.selectedFormat == "BMX") {
                            setFileExtension(".bmx");
                        } else {
                            setFileExtension(".bmp");
                        }
                        keyReleased(2000000);
                        setScreen(new BookmarkInputBox());
                        return;
                    }
                    if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new SizeInputBox());
                        return;
                    }
                    if (pendingCommand == "\u041f\u043b\u0435\u0435\u0440 16x64") {
                        pendingCommand = "";
                        ToolCanvas.firstPaint = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new ToolCanvas());
                        return;
                    }
                    // The graphics of backBuffer are taken once here. The two copy commands below
                    // write each pixel both to cellData and to this image, one pixel per cell.
                    Graphics imageGraphics = backBuffer.getGraphics();
                    if (pendingCommand == "\u041a\u043e\u043f\u0438\u044f") {
                        PaintUtils.backupCanvas();
                        pendingCommand = "";
                        // Repeat the top quarter of the image down the other three quarters.
                        for (scanX = 0; scanX < imageWidth; scanX++) {
                            for (scanY = 0; scanY < imageHeight / 4; scanY++) {
                                cellData[scanX][scanY + imageHeight / 4] = cellData[scanX][scanY];
                                cellData[scanX][scanY + imageHeight * 2 / 4] = cellData[scanX][scanY];
                                cellData[scanX][scanY + imageHeight * 3 / 4] = cellData[scanX][scanY];
                                imageGraphics.setColor(packPaletteColor(cellData[scanX][scanY]));
                                imageGraphics.fillRect(scanX * 1, (scanY + imageHeight / 4) * 1, 1, 1);
                                imageGraphics.fillRect(scanX * 1, (scanY + imageHeight * 2 / 4) * 1, 1, 1);
                                imageGraphics.fillRect(scanX * 1, (scanY + imageHeight * 3 / 4) * 1, 1, 1);
                            }
                        }
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u041b\u0443\u043f\u0430") {
                        pendingCommand = "";
                        needsRedraw = false;
                        sceneDirty = false;
                        EditorCanvas.brushSize = zoom;
                        EditorCanvas.spareCounter = zoom;
                        keyReleased(2000000);
                        setScreen(new EditorCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0441\u0442\u044c") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 17;
                        SliderCanvas.sliderValue = transparencyLevel;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043a\u0440\u0443\u0433\u043b\u0435\u043d\u0438\u0435") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SliderCanvas.settingIndex = 18;
                        SliderCanvas.sliderValue = roundingLevel;
                        keyReleased(2000000);
                        setScreen(new SliderCanvas());
                        return;
                    }
                    if (pendingCommand == "\u041a\u043e\u043f\u0438\u044f 16\u044564") {
                        PaintUtils.backupCanvas();
                        pendingCommand = "";
                        // Repeat the top-left 16x16 tile into the other three tiles.
                        for (scanX = 0; scanX < 16; scanX++) {
                            for (scanY = 0; scanY < 16; scanY++) {
                                cellData[scanX][scanY + 16] = cellData[scanX][scanY];
                                cellData[scanX + 16][scanY] = cellData[scanX][scanY];
                                cellData[scanX + 16][scanY + 16] = cellData[scanX][scanY];
                                imageGraphics.setColor(packPaletteColor(cellData[scanX][scanY]));
                                imageGraphics.fillRect(scanX * 1, (scanY + 16) * 1, 1, 1);
                                imageGraphics.fillRect((scanX + 16) * 1, scanY * 1, 1, 1);
                                imageGraphics.fillRect((scanX + 16) * 1, (scanY + 16) * 1, 1, 1);
                            }
                        }
                        needsRedraw = true;
                    }
                    if (pendingCommand == "\u041e\u0442\u043a\u0440\u044b\u0442\u044c...") {
                        sceneDirty = false;
                        needsRedraw = false;
                        MainCanvas.screenMode = 5;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c...") {
                        sceneDirty = false;
                        needsRedraw = false;
                        MainCanvas.screenMode = 6;
                        keyReleased(2000000);
                        setScreen(new MainCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0418\u043c\u043f\u043e\u0440\u0442 16\u044564") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new SizeInputBox2());
                        return;
                    }
                    if (pendingCommand == "\u0418\u043c\u043f\u043e\u0440\u0442 WBMP") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        setFileExtension(".wbmp");
                        keyReleased(2000000);
                        setScreen(new WbmpNameBox());
                        return;
                    }
                    if (pendingCommand == "\u0418\u043c\u043f\u043e\u0440\u0442 GIF") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        setFileExtension(".gif");
                        keyReleased(2000000);
                        setScreen(new GifNameBox2());
                        return;
                    }
                    if (pendingCommand == "\u0418\u043c\u043f\u043e\u0440\u0442 \u0445\u0437") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new NameInputBox());
                        return;
                    }
                    if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 WBMP") {
                        pendingCommand = "";
                        // WBMP export is allowed only in mono mode. Otherwise an info message is
                        // shown.
                        if (monoMode > 0) {
                            sceneDirty = false;
                            needsRedraw = false;
                            setFileExtension(".wbmp");
                            keyReleased(2000000);
                            setScreen(new WbmpForm());
                            return;
                        }
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(156), Strings.get(157), Strings.get(158), Strings.get(162), Strings.get(163), Strings.get(164));
                    }
                    if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 BMP24") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        setFileExtension(".bmp");
                        keyReleased(2000000);
                        setScreen(new Bmp24Form());
                        return;
                    }
                    if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 GIF") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        setFileExtension(".gif");
                        keyReleased(2000000);
                        setScreen(new GifNameBox());
                        return;
                    }
                    if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 PNG") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        setFileExtension(".png");
                        keyReleased(2000000);
                        setScreen(new PngForm());
                        return;
                    }
                    if (pendingCommand == "\u042d\u043a\u0441\u043f\u043e\u0440\u0442 ICO") {
                        // Icons must be 16x16.
                        if (!(imageWidth != 16 | imageHeight != 16)) {
                            pendingCommand = "";
                            sceneDirty = false;
                            needsRedraw = false;
                            setFileExtension(".ico");
                            keyReleased(2000000);
                            setScreen(new IconSizeBox());
                            return;
                        }
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(165), Strings.get(157), Strings.get(158), Strings.get(162), Strings.get(166), Strings.get(167));
                    }
                    if (pendingCommand == "EditCol") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        ColorPickerCanvas2.linked = false;
                        setScreen(new ColorPickerCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u0412\u0438\u0434\u0435\u043e-GIF4") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FrameDelayEditor.directory = "";
                        FrameDelayEditor.state = 1;
                        keyReleased(2000000);
                        setScreen(new FrameDelayEditor());
                        return;
                    }
                    if (pendingCommand == "\u0412\u0438\u0434\u0435\u043e-GIF3") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        SaveNameBox.mode = 0;
                        keyReleased(2000000);
                        setScreen(new SaveNameBox());
                        return;
                    }
                    if (pendingCommand == "\u0412\u0438\u0434\u0435\u043e-GIF2") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FileBrowser.actionId = 10;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0421\u0431\u043e\u0440 \u0430\u043d\u0438\u043c.GIF") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "\u0412\u0438\u0434\u0435\u043e-GIF2";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(168), Strings.get(169), Strings.get(170), Strings.get(171), Strings.get(172), Strings.get(173));
                    }
                    if (pendingCommand == "BMPs->GIFs2") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        BatchConvertCanvas.directory = "";
                        BatchConvertCanvas.batchState = 0;
                        keyReleased(2000000);
                        setScreen(new BatchConvertCanvas());
                        return;
                    }
                    if (pendingCommand == "BMPs->GIFs") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "BMPs->GIFs2";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(168), Strings.get(169), Strings.get(170), Strings.get(171), Strings.get(174), Strings.get(175));
                    }
                    if (pendingCommand == "??? -> BMP4") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        PaintCanvas.firstRun = true;
                        PaintCanvas.pendingCommand = 13;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas());
                        return;
                    }
                    if (pendingCommand == "??? -> BMP3") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!FileBrowser.pendingPath.equals("")) {
                            loadImage(FileBrowser.pendingPath);
                            // The resize dialog opens only when readImageSize found a positive
                            // width and height. Otherwise the error is shown.
                            if (loadedImageWidth > 0 & loadedImageHeight > 0) {
                                ResizeCanvas.ready = true;
                                ResizeCanvas.mode = 4;
                                keyReleased(2000000);
                                setScreen(new ResizeCanvas());
                                return;
                            }
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(394), Strings.get(395), Strings.get(396), Strings.get(397), Strings.get(398), Strings.get(399));
                        }
                    }
                    if (pendingCommand == "??? -> BMP2") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FileBrowser.actionId = 16;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "???->BMP24") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "??? -> BMP2";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(168), Strings.get(169), Strings.get(176), Strings.get(142), "", "");
                    }
                    if (pendingCommand == "3GP -> BMP4") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        VideoPreview.needsStart = true;
                        keyReleased(2000000);
                        setScreen(new VideoPreview());
                        return;
                    }
                    if (pendingCommand == "3GP -> BMP3") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        if (!FileBrowser.pendingPath.equals("")) {
                            InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(507), Strings.get(508), Strings.get(509), Strings.get(510), Strings.get(511), Strings.get(512));
                            pendingCommand = "3GP -> BMP4";
                        }
                    }
                    if (pendingCommand == "3GP -> BMP2") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FileBrowser.actionId = 17;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0421\u043d\u044f\u0442\u044c 3GP/MP4 \u043a\u0430\u0434\u0440") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "3GP -> BMP2";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(168), Strings.get(169), Strings.get(176), Strings.get(142), "", "");
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 GIF3") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        GifExportCanvas.stage = 1;
                        keyReleased(2000000);
                        setScreen(new GifExportCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 GIF2") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        FileBrowser.actionId = 12;
                        keyReleased(2000000);
                        setScreen(new FileBrowser());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u043e\u0440 \u0430\u043d\u0438\u043c.GIF") {
                        sceneDirty = false;
                        needsRedraw = false;
                        pendingCommand = "\u0420\u0430\u0437\u0431\u043e\u0440 GIF2";
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(168), Strings.get(169), Strings.get(176), Strings.get(177), "", "");
                    }
                    if (pendingCommand == "\u041e\u0431\u044a\u0435\u043c \u043f\u0430\u043c\u044f\u0442\u0438") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        System.gc();
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(637), Strings.get(638),
                                String.valueOf(Runtime.getRuntime().freeMemory()) + Strings.get(640), Strings.get(639),
                                String.valueOf(Runtime.getRuntime().totalMemory()) + Strings.get(640), "");
                    }
                    if (pendingCommand == "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        AboutCanvas.pageIndex = 0;
                        keyReleased(2000000);
                        setScreen(new AboutCanvas());
                        return;
                    }
                    if (pendingCommand == "\u0413\u0430\u043b\u0435\u0440\u0435\u044f PC") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        MenuCanvas2.pageIndex = 0;
                        keyReleased(2000000);
                        setScreen(new MenuCanvas2());
                        return;
                    }
                    if (pendingCommand == "\u041f\u043e\u043c\u043e\u0449\u044c:\u0418\u043d\u0434\u0435\u043a\u0441") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        TipScreen.page = 1;
                        TipScreen.topic = -1;
                        TipScreen.needsInit = true;
                        keyReleased(2000000);
                        setScreen(new TipScreen());
                        return;
                    }
                    if (pendingCommand == "\u041f\u043e\u043c\u043e\u0449\u044c:\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        TipScreen.page = 1;
                        TipScreen.needsInit = true;
                        keyReleased(2000000);
                        setScreen(new TipScreen());
                        return;
                    }
                    if (pendingCommand == "\u0420\u0430\u0437\u0431\u0438\u0442\u044c") {
                        pendingCommand = "";
                        needsRedraw = true;
                        splitView = !splitView;
                        boolean split = splitView;
                        // On canvases at most 101 pixels wide, enabling split view forces zoom 1.
                        // mapCols and mapRows are scaled up so the same area stays covered.
                        // Example: zoom 3 with 40 columns becomes zoom 1 with 120 columns. The
                        // cursor and the previous cursor are then clamped into the new visible
                        // range. The scene flags are cleared at the end, so this case does not
                        // redraw in this paint.
                        if (canvasWidth <= 101 & split) {
                            if (zoom > 1) {
                                mapCols *= zoom;
                                forMarker *= zoom;
                                zoom = 1;
                            }
                            if (imageWidth < mapCols + 1) {
                                visibleCols = imageWidth;
                            } else {
                                visibleCols = mapCols;
                            }
                            if (imageHeight < forMarker + 1) {
                                visibleRows = imageHeight;
                            } else {
                                visibleRows = forMarker;
                            }
                            if (cursorX2 >= visibleCols) {
                                cursorX2 = visibleCols - 1;
                            }
                            if (panX2 >= visibleCols) {
                                panX2 = visibleCols - 1;
                            }
                            if (cursorY2 >= visibleRows) {
                                cursorY2 = visibleRows - 1;
                            }
                            if (panY2 >= visibleRows) {
                                panY2 = visibleRows - 1;
                            }
                            sceneDirty = false;
                            needsRedraw = false;
                        }
                    }
                    if (pendingCommand == "\u0412 \u043a\u043e\u043c\u043f\u0430\u0440\u0430\u0442\u043e\u0440") {
                        pendingCommand = "";
                        sceneDirty = false;
                        needsRedraw = false;
                        // The snapshot is taken at the current image size. The comparator view
                        // centres it by that size.
                        comparatorImage = Image.createImage(imageWidth, imageHeight);
                        comparatorImage.getGraphics().drawImage(backBuffer, 0, 0, 20);
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(178), Strings.get(179), Strings.get(180), Strings.get(181), Strings.get(182), Strings.get(183));
                    }
                    if (pendingCommand == "\u0426\u0432\u0435\u0442\u043e\u0437\u0430\u043c\u0435\u043d\u0430") {
                        pendingCommand = "";
                        // Replacing a colour needs different drawing and background colours. When
                        // they are equal an info message is shown.
                        if (brushColor != altBrushColor) {
                            PaintUtils.backupCanvas();
                            PaintCanvas4.pendingKind = 12;
                            PaintCanvas4.running = true;
                            sceneDirty = false;
                            needsRedraw = false;
                            keyReleased(2000000);
                            setScreen(new PaintCanvas4());
                            return;
                        }
                        sceneDirty = false;
                        needsRedraw = false;
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_THREE, Strings.get(184), Strings.get(185), Strings.get(186), Strings.get(187), Strings.get(188), Strings.get(189));
                    }
                    if (pendingCommand == "\u041e\u0431\u043c\u0435\u043d \u043a\u0430\u043d\u0430\u043b\u043e\u0432") {
                        pendingCommand = "";
                        if (PaintUtils.isPaletteValid()) {
                            sceneDirty = false;
                            needsRedraw = false;
                            ColorCanvas2.firstPaint = true;
                            keyReleased(2000000);
                            setScreen(new ColorCanvas2());
                            return;
                        }
                        InfoCanvas.setContent(dialogIcon, InfoCanvas.MODE_TWO, Strings.get(82), Strings.get(83), Strings.get(84), Strings.get(85), Strings.get(86), Strings.get(87));
                    }
                    if (pendingCommand == "\u041e\u0431\u043c\u0435\u043d \u043a\u0430\u043d\u0430\u043b\u043e\u04322") {
                        pendingCommand = "";
                        PaintUtils.backupCanvas();
                        PaintCanvas4.pendingKind = 36;
                        PaintCanvas4.running = true;
                        sceneDirty = false;
                        needsRedraw = false;
                        keyReleased(2000000);
                        setScreen(new PaintCanvas4());
                        return;
                    }
                }
                // Key 5 with Fill (tool 3) or Fill 2 (tool 4) raised these flags: the fill runs
                // here, at the anchor cell panX2/panY2, before the board is drawn.
                if (fillRequested) {
                    fillRequested = false;
                    PaintCanvas4.floodFill();
                }
                if (busy2) {
                    busy2 = false;
                    PaintCanvas4.fillRegion();
                }
                // Scroll the view when the cursor leaves it; wrap around at the image edges.
                cursorWrapped = false;
                // Moving the cursor past an edge of the view scrolls the view by the overshoot.
                // Moving past an edge of the image wraps to the opposite edge instead. Example,
                // with visibleCols 20, imageWidth 50 and offsetX 0: cursorCol -1 wraps to
                // cursorCol 19 with offsetX 50 - 19 - 1 = 30, which is image column 49. With
                // offsetX 10 instead, cursorCol -1 scrolls to offsetX 9 and cursorCol 0.
                if (cursorX2 < 0) {
                    if (offsetX + cursorX2 < 0) {
                        cursorX2 = visibleCols - 1;
                        offsetX = imageWidth - cursorX2 - 1;
                        // cursorWrapped makes the scene block below paint the board a second time,
                        // because the whole view has jumped.
                        cursorWrapped = true;
                    } else {
                        offsetX += cursorX2;
                        cursorX2 = 0;
                        panX2 = 0;
                    }
                    needsRedraw = true;
                }
                // Example, with visibleCols 20 and imageWidth 50: at offsetX 10, cursorCol 20
                // scrolls to offsetX 10 + 20 - 19 = 11 and cursorCol 19. At offsetX 30 the same
                // move passes image column 49 (20 > 50 - 1 - 30), so it wraps to offsetX 0 and
                // cursorCol 0.
                if (cursorX2 > visibleCols - 1) {
                    if (cursorX2 > imageWidth - 1 - offsetX) {
                        cursorX2 = 0;
                        offsetX = 0;
                        cursorWrapped = true;
                    } else {
                        offsetX = offsetX + cursorX2 - (visibleCols - 1);
                        cursorX2 = visibleCols - 1;
                        panX2 = visibleCols - 1;
                    }
                    needsRedraw = true;
                }
                if (cursorY2 < 0) {
                    if (offsetY + cursorY2 < 0) {
                        cursorY2 = visibleRows - 1;
                        offsetY = imageHeight - cursorY2 - 1;
                        cursorWrapped = true;
                    } else {
                        offsetY += cursorY2;
                        cursorY2 = 0;
                        panY2 = 0;
                    }
                    needsRedraw = true;
                }
                if (cursorY2 > visibleRows - 1) {
                    if (cursorY2 > imageHeight - 1 - offsetY) {
                        cursorY2 = 0;
                        offsetY = 0;
                        cursorWrapped = true;
                    } else {
                        offsetY = offsetY + cursorY2 - (visibleRows - 1);
                        cursorY2 = visibleRows - 1;
                        panY2 = visibleRows - 1;
                    }
                    needsRedraw = true;
                }
                cursorDrawn = false;
                // repaintPending is consumed before resized sets it again. A resize therefore
                // leads to this full pass and one more full pass on the following paint.
                if (needsRedraw | resized) {
                    if (repaintPending) {
                        repaintPending = false;
                        sceneDirty = true;
                        fullRepaint = true;
                    }
                    if (resized) {
                        resized = false;
                        repaintPending = true;
                    }
                    if (showTitleBar) {
                        Painter.drawTitleWithIcon(g, "TallaVex " + UpdateCanvas.version + " x" + Integer.toString(zoom), dialogIcon);
                    } else {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                    }
                    needsRedraw = false;
                    // Pending selection updates and image reloads are applied before paintBoard,
                    // so the board shows their result.
                    if (pendingUpdate) {
                        pendingUpdate = false;
                        PaintCanvas4.updateSelection();
                    }
                    if (pendingReload) {
                        pendingReload = false;
                        PaintCanvas4.reloadImage();
                    }
                    paintBoard(g);
                    cursorDrawn = true;
                    if (!toolIconDirty) {
                        if (!wideScreen) {
                            // Tool icon with the selection frame and the line style bar.
                            int size = buttonImages[0].getWidth() / 5;
                            g.clipRect(canvasWidth - 7 - size, canvasHeight - size - 1, size, size);
                            g.setColor(196, 196, 196);
                            g.fillRect(canvasWidth - 7 - size, canvasHeight - size - 1, size, size);
                            g.drawImage(buttonImages[0], canvasWidth - 7 - size - toolMode % 5 * size, canvasHeight - size - 1 - toolMode / 5 * size, 20);
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            // The selection frame appears only when the selection is not the whole
                            // image. It is green when the cursor cell lies inside the selection
                            // and red otherwise. A darker solid rectangle is drawn first and a
                            // brighter dotted one over it, giving a two-tone dashed edge.
                            if (originX != 0 | originY != 0 | gridStep != imageWidth | mapHeight != imageHeight) {
                                if (cursorX2 + offsetX >= originX & cursorY2 + offsetY >= originY & cursorX2 + offsetX < originX + gridStep & cursorY2 + offsetY < originY + mapHeight) {
                                    g.setColor(0, 196, 0);
                                } else {
                                    g.setColor(196, 0, 0);
                                }
                                g.setStrokeStyle(0);
                                g.drawRect(canvasWidth - 7 - size, canvasHeight - size - 1, size - 1, size - 1);
                                if (cursorX2 + offsetX >= originX & cursorY2 + offsetY >= originY & cursorX2 + offsetX < originX + gridStep & cursorY2 + offsetY < originY + mapHeight) {
                                    g.setColor(0, 255, 0);
                                } else {
                                    g.setColor(255, 0, 0);
                                }
                                g.setStrokeStyle(1);
                                g.drawRect(canvasWidth - 7 - size, canvasHeight - size - 1, size - 1, size - 1);
                                g.setStrokeStyle(0);
                            }
                            if (toolMode == 1 & !hideOverlay) {
                                drawArrowMarker(g);
                            }
                            // The narrow bar beside the tool icon draws a vertical line in the
                            // current strokeStyle as a sample of the line type.
                            g.setColor(160, 160, 255);
                            g.fillRect(canvasWidth - 6, canvasHeight - size - 3, 3, size + 1);
                            g.setColor(0, 0, 0);
                            g.setStrokeStyle(strokeStyle);
                            g.drawLine(canvasWidth - 5, canvasHeight - size - 2, canvasWidth - 5, canvasHeight - 4);
                            g.setStrokeStyle(0);
                        }
                        drawCursor(g);
                    }
                }
                // After the scene is drawn, the board and scene are drawn once more in two cases.
                // One is when shapes are enabled, animCounter is positive and the board was not
                // drawn earlier in this pass. The other is when the cursor wrapped and the whole
                // view jumped.
                if (sceneDirty) {
                    paintScene(g);
                    boolean shapeHint = shapesEnabled & animCounter > 0;
                    if (!cursorDrawn & shapeHint) {
                        paintBoard(g);
                        paintScene(g);
                    } else if (cursorWrapped) {
                        paintBoard(g);
                        paintScene(g);
                    }
                    if (showTitleBar) {
                        // Scroll bars are drawn only with the title bar shown, and only along an
                        // axis where the image is larger than the map.
                        if (imageWidth > mapCols) {
                            Painter.drawHSliderRatio(g, gridOriginX - 1, visibleRows * zoom + baseY + 1, visibleCols * zoom + gridOriginX,
                                    visibleRows * zoom + baseY + 2, imageWidth, cursorX2 + offsetX, visibleCols, imageWidth);
                        }
                        if (imageHeight > forMarker) {
                            Painter.drawSliderRatio(g, visibleCols * zoom + gridOriginX + 2, baseY - 1, visibleCols * zoom + gridOriginX + 3,
                                    visibleRows * zoom + baseY, imageHeight, cursorY2 + offsetY, visibleRows, imageHeight);
                        }
                    }
                    if (!wideScreen) {
                        int size = buttonImages[0].getWidth() / 5;
                        if (originX != 0 | originY != 0 | gridStep != imageWidth | mapHeight != imageHeight) {
                            if (cursorX2 + offsetX >= originX & cursorY2 + offsetY >= originY & cursorX2 + offsetX < originX + gridStep & cursorY2 + offsetY < originY + mapHeight) {
                                g.setColor(0, 196, 0);
                            } else {
                                g.setColor(196, 0, 0);
                            }
                            g.setStrokeStyle(0);
                            g.drawRect(canvasWidth - 7 - size, canvasHeight - size - 1, size - 1, size - 1);
                            if (cursorX2 + offsetX >= originX & cursorY2 + offsetY >= originY & cursorX2 + offsetX < originX + gridStep & cursorY2 + offsetY < originY + mapHeight) {
                                g.setColor(0, 255, 0);
                            } else {
                                g.setColor(255, 0, 0);
                            }
                            g.setStrokeStyle(1);
                            g.drawRect(canvasWidth - 7 - size, canvasHeight - size - 1, size - 1, size - 1);
                            g.setStrokeStyle(0);
                        }
                        if (toolMode == 1 & !hideOverlay) {
                            drawArrowMarker(g);
                        }
                    }
                }
                // toolIconDirty redraws just the icon area and the cursor without a full board
                // pass. The flag is cleared first so this happens once.
                if (toolIconDirty) {
                    toolIconDirty = false;
                    if (!wideScreen) {
                        int size = buttonImages[0].getWidth() / 5;
                        g.clipRect(canvasWidth - 7 - size, canvasHeight - size - 1, size, size);
                        g.setColor(196, 196, 196);
                        g.fillRect(canvasWidth - 7 - size, canvasHeight - size - 1, size, size);
                        g.drawImage(buttonImages[0], canvasWidth - 7 - size - toolMode % 5 * size, canvasHeight - size - 1 - toolMode / 5 * size, 20);
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        if (originX != 0 | originY != 0 | gridStep != imageWidth | mapHeight != imageHeight) {
                            if (cursorX2 + offsetX >= originX & cursorY2 + offsetY >= originY & cursorX2 + offsetX < originX + gridStep & cursorY2 + offsetY < originY + mapHeight) {
                                g.setColor(0, 196, 0);
                            } else {
                                g.setColor(196, 0, 0);
                            }
                            g.setStrokeStyle(0);
                            g.drawRect(canvasWidth - 7 - size, canvasHeight - size - 1, size - 1, size - 1);
                            if (cursorX2 + offsetX >= originX & cursorY2 + offsetY >= originY & cursorX2 + offsetX < originX + gridStep & cursorY2 + offsetY < originY + mapHeight) {
                                g.setColor(0, 255, 0);
                            } else {
                                g.setColor(255, 0, 0);
                            }
                            g.setStrokeStyle(1);
                            g.drawRect(canvasWidth - 7 - size, canvasHeight - size - 1, size - 1, size - 1);
                            g.setStrokeStyle(0);
                        }
                        if (toolMode == 1 & !hideOverlay) {
                            drawArrowMarker(g);
                        }
                        g.setColor(160, 160, 255);
                        g.fillRect(canvasWidth - 6, canvasHeight - size - 3, 3, size + 1);
                        g.setColor(0, 0, 0);
                        g.setStrokeStyle(strokeStyle);
                        g.drawLine(canvasWidth - 5, canvasHeight - size - 3, canvasWidth - 5, canvasHeight - 4);
                        g.setStrokeStyle(0);
                    }
                    drawCursor(g);
                } else {
                    // The previous cursor cell is updated here only when the icon was not redrawn.
                    panX2 = cursorX2;
                    panY2 = cursorY2;
                }
            }
            if (dialogOpen) {
                InfoCanvas.drawScreen(g);
            } else if (centerMode) {
                // Concentric squares marking the centre point.
                g.setColor(255, 0, 0);
                // drawRect covers width + 1 pixels, so offsets -2, -4 and -6 with sizes 4, 8 and
                // 12 give squares centred on the cursor position. Example: -2 with size 4 spans
                // from 2 pixels before the point to 2 pixels after it. dragOffsetX and dragOffsetY
                // shift all squares together.
                g.drawRect(gridOriginX + cursorX2 * zoom + quadrantOffsetX - 2, baseY + cursorY2 * zoom + quadrantOffsetY - 2, 4, 4);
                g.setColor(0, 255, 0);
                g.drawRect(gridOriginX + cursorX2 * zoom + quadrantOffsetX - 4, baseY + cursorY2 * zoom + quadrantOffsetY - 4, 8, 8);
                g.setColor(0, 0, 255);
                g.drawRect(gridOriginX + cursorX2 * zoom + quadrantOffsetX - 6, baseY + cursorY2 * zoom + quadrantOffsetY - 6, 12, 12);
                g.setColor(0, 0, 0);
                g.drawRect(gridOriginX + cursorX2 * zoom + quadrantOffsetX - 1, baseY + cursorY2 * zoom + quadrantOffsetY - 1, 2, 2);
                g.drawRect(gridOriginX + cursorX2 * zoom + quadrantOffsetX - 3, baseY + cursorY2 * zoom + quadrantOffsetY - 3, 6, 6);
                g.drawRect(gridOriginX + cursorX2 * zoom + quadrantOffsetX - 5, baseY + cursorY2 * zoom + quadrantOffsetY - 5, 10, 10);
            }
            // Arms KeyRepeatTask, whose run does nothing until keyHeld is set.
            keyHeld = true;
        }
    }
    static int pressX;
    static int pressY;
    static boolean touchModeChanged;
    static int[] intBuffer;
    static int counter;
    static int metricValue;
    static boolean cellSelected = false;
    static byte buffer2[] = new byte[350];
    int gestureStartY;
    public boolean fullscreenRequested = false;
    boolean touchIdle = true;

    public void pointerDragged(int x, int y) {
        // Drags act only on grid cells, and only when the pointer enters a different cell than the
        // previous event.
        if(!screenLocked & !editMode) {
            if(x >= gridOriginX && x < gridOriginX + visibleCols * zoom
                    && y >= baseY && y < baseY + visibleRows * zoom) {
                panX2 = cursorX2;
                panY2 = cursorY2;
                cursorX2 = (x - gridOriginX) / zoom;
                cursorY2 = (y - baseY) / zoom;
                if(cursorX2 != panX2 || cursorY2 != panY2)
                    if(toolMode < 3 || toolMode == 12) {

                        cellSelected = true;
                        keyPressed(53);
                        needsRedraw = true;
                        repaint();
                        serviceRepaints();
                    } else {
                        cellSelected = true;
                        keyPressed(keyDisplayToggle);
                    }
            } else {
                cellSelected = false;
            }
        }
    }

    public void pointerPressed(int x, int y) {
        cellSelected = false;
        pressY = x;
        pressX = y;
        gestureStartY = Painter.getKeyFromPoint(x, y);
        // In edit mode a touch toggles touchIdle. Leaving the non-idle state sets
        // fullscreenRequested so pointerReleased swallows the matching release.
        if ((!touchIdle & editMode) | ((gestureStartY == 1000000) & editMode)) {
            if (!touchIdle) {
                if (editMode) {
                    fullscreenRequested = true;
                }
            }
            touchIdle = !touchIdle;
            touchModeChanged = true;
            repaint();
            serviceRepaints();
            return;
        }
        // A dialog consumes every touch inside the canvas. Its bottom row is split: left 2/5 is
        // the left soft key, right 1/5 is back, the middle is cancel. For a width of 240: x < 96,
        // x > 192, and the rest.
        if (dialogOpen & x < canvasWidth & y < canvasHeight) {
            // Soft-key row along the bottom edge of the dialog
            final int softRowY = canvasHeight - Painter.getSmallFontHeight();
            if (y >= softRowY && x < canvasWidth * 2 / 5) {
                keyPressed(keyLeftSoft);
                keyReleased(keyLeftSoft);
            } else if (y >= softRowY && x > canvasWidth * 4 / 5) {
                keyPressed(keyBack);
                keyReleased(keyBack);
            } else if (y >= softRowY) {
                keyPressed(keyCancel);
                keyReleased(keyCancel);
            }
            return;
        }
        // Starts the long-press timer that RepaintTask turns into keyRepeated(35) after 1000 ms.
        if(gestureStartY == 35 && screenLocked) {
            holdStartTime = System.currentTimeMillis();
            holdActive = true;
        }
        if(screenLocked) {
            return;
        }
        if(gestureStartY == 1000000
            && x >= gridOriginX && x < gridOriginX + visibleCols * zoom
                && y >= baseY && y < baseY + visibleRows * zoom) {
            cursorX2 = (x - gridOriginX) / zoom;
            cursorY2 = (y - baseY) / zoom;


            keyPressed(keyDisplayToggle);
            needsRedraw = true;
            repaint();
            serviceRepaints();
        } else {
            // & binds tighter than |, so editMode applies only to the soft-key group. Digits
            // 49..57 other than 53 always get an immediate repeat as well.
            if((gestureStartY > 48
                && gestureStartY <= 57
                && gestureStartY != 53 ) | (gestureStartY == keyUp | gestureStartY == keyRight | gestureStartY == keyLeft | gestureStartY == keyDown)
                                           & editMode) {
                keyPressed(gestureStartY);
                keyRepeated(gestureStartY);
            } else {
                keyPressed(gestureStartY);
            }
        }
    }

    public void pointerReleased(int x, int y) {
        holdActive = false;
        cellSelected = false;
        gestureStartY = Painter.getKeyFromPoint(x, y);
        // Releases the press that toggled touchIdle, so it does not also paint.
        if((gestureStartY == 1000000 & editMode) | editMode & fullscreenRequested) {
            fullscreenRequested = false;
            return;
        }
        // The menu flag is set but processing continues, so a release inside the grid still
        // paints.
        if(Painter.getKeyFromPoint(x, y) == 2000000) {
            MainCanvas2.pendingRelease = true;
            repaint();
            serviceRepaints();

        }
        if(screenLocked) {
            return;
        }
        if(x >= gridOriginX && x < gridOriginX + visibleCols * zoom
            && y >= baseY && y < baseY + visibleRows * zoom) {
            cursorX2 = (x - gridOriginX) / zoom;
            cursorY2 = (y - baseY) / zoom;
            // The toggle and then 53 both go through as one tap on the cell under the pointer.
            keyPressed(keyDisplayToggle);
            keyPressed(53);


            cellSelected = false;
            needsRedraw = true;
            repaint();
            serviceRepaints();
            if(toolMode == 12) {
                animCounter = 0;
            }
        } else {
            keyReleased(gestureStartY);
            return;
        }
    }

    public int applyInversion(int i1) {
        // An 8-bit value inverts within 0..255 (55 gives 200). Otherwise the full 24-bit RGB is
        // inverted (0x000000 gives 0xffffff).
        if(dualBuffer)
            return 255 - i1;
        else
            return 0xffffff - i1;
    }

    public void renderStrokes() {
        ImageRenderers.flushImage(bufferImage);
        // The mask is copied first, so dilation reads unchanged source pixels. Writes into
        // byteGrid never seed further growth.
        byteGrid = new byte[gridStep][mapHeight];
        for(int j = 0; j < mapHeight; j++) {
            for(int k = 0; k < gridStep; k++)
                byteGrid[k][j] = (byte)ImageRenderers.getPixel(originX + k, originY + j);

        }

        // Dilate every set pixel with a round brush of diameter brushSize2
        int l = brushSize2 / 2;
        // Offsets run from -l to i1-1. For brushSize2 3: l=1, i1=2, offsets -1..1, and (dx²+dy²)*4
        // <= 9 keeps corners (2*4=8). For brushSize2 1 only the pixel itself is kept.
        int i1 = brushSize2 - l;
        for(int j1 = 0; j1 < mapHeight; j1++) {
            for(int k1 = 0; k1 < gridStep; k1++)
                if(ImageRenderers.getPixel(originX + k1, originY + j1) == 1) {
                    for(int l1 = -l; l1 < i1; l1++) {
                        for(int i2 = -l; i2 < i1; i2++)
                            if((i2 * i2 + l1 * l1) * 4 <= brushSize2 * brushSize2 && k1 + i2 >= 0 && k1 + i2 < gridStep && j1 + l1 >= 0 && j1 + l1 < mapHeight)
                                byteGrid[k1 + i2][j1 + l1] = (byte)1;

                    }

                }

        }

        for(int k2 = 0; k2 < mapHeight; k2++) {
            for(int l2 = 0; l2 < gridStep; l2++)
                ImageRenderers.setPixel(originX + l2, originY + k2, byteGrid[l2][k2]);

        }

        // Paint pass. drawMode 0 fills with the packed brush colour. Other modes blend the brush
        // colour with the cached pixel.
        final Graphics g = backBuffer.getGraphics();
        int i3 = packPaletteColor(brushColor);
        int j3 = originY;
        for(final int k3 = originY + mapHeight; j3 < k3; j3++) {
            int l3 = originX;
            for(final int i4 = originX + gridStep; l3 < i4; l3++)
                if(ImageRenderers.getPixel(l3, j3) != 0) {
                    if(dualBuffer)
                        setGotoCell(l3, j3, brushColor);
                    if(drawMode == 0) {
                        g.setColor(i3);
                        g.fillRect(l3, j3, 1, 1);
                    } else {
                        int j4 = readCachedPixel(l3, j3);
                        int k4 = PaintCanvas4.blendColors(brushColor, j4, drawMode);
                        setGotoCell(l3, j3, k4);
                    }
                }

        }

    }

}

package tallavex;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PaintCanvas3
		extends Canvas
		implements CommandListener {

	// Holds back a pending key press until the configured number of ticks has passed.
	static class KeyRepeatTask extends TimerTask {
		private final PaintCanvas3 canvas;

		KeyRepeatTask(PaintCanvas3 canvas) {
			this.canvas = canvas;
		}

		public void run() {
			if (PaintCanvas3.pendingPress) {
				PaintCanvas3.pendingPress = false;
				PaintCanvas3.keyRepeatCount++;
				// The count only grows here, so a press is held back for pressDelayTicks - 1 ticks
				// and then delivered. Setting pendingPress again makes the next tick test it once
				// more.
				if (PaintCanvas3.keyRepeatCount > 0 && Options.delayedPress
						&& PaintCanvas3.keyRepeatCount < Preferences.pressDelayTicks) {
					PaintCanvas3.pendingPress = true;
				} else {
					canvas.keyPressed(PaintCanvas3.lastKey);
				}
			}
		}
	}

	// Repaints the canvas, or fires a repeat of '#' once it has been held for a second.
	static class RepaintTask extends TimerTask {
		private final PaintCanvas3 canvas;

		RepaintTask(PaintCanvas3 canvas) {
			this.canvas = canvas;
		}

		public void run() {
			if (PaintCanvas3.repaintEnabled) {
				// While a hold is active, repainting stops completely. Once more than 1000 ms have
				// passed, the repeat fires once, because holdActive is cleared first.
				if (PaintCanvas3.holdActive) {
					if (System.currentTimeMillis() - PaintCanvas3.holdStartTime > 1000) {
						PaintCanvas3.holdActive = false;
						canvas.keyRepeated(35);
					}
				} else {
					canvas.repaint();
					canvas.serviceRepaints();
				}
			}
		}
	}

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
	static Image canvasImage;
	static int colorIndex;
	static Image layerImage;
	static int frameCount;
	static String currentName;
	static int frameIndex;
	static int frameDelay;
	static boolean playing;
	static int offsetX;
	static int offsetY;
	static Graphics canvasGraphics;
	static int layerWidth;
	static int keyRepeatCount;
	static int paletteIndex;
	static int paletteOffset;
	static boolean paletteVisible;
	static int menuIndex;
	static boolean menuVisible;
	static int[] canvasColumnPixels;
	static int menuOffset;
	static int lineStartX;
	static int lineStartY;
	static int lineEndX;
	static int lineEndY;
	static int rectX;
	static int rectY;
	static int[] canvasRowPixels;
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
	static byte[][] layerPixels;
	static Graphics layerGraphics;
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
	static boolean altPreview;
	static boolean undoAvailable;
	static int undoWidth;
	static boolean redoAvailable;
	static int undoHeight;
	static boolean modified;
	static int saveFormat;
	static int fontSize;
	static boolean fontBold;
	static byte[][] canvasPixels;
	static int lineWidth;
	static int dashLength;
	static byte brushShape;
	static String savePath;
	static int sprayDensity;
	static int sprayRadius;
	static int gradientStart;
	static int brushMask;
	static int gradientEnd;
	static int[] layerRowPixels;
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
	static boolean repaintEnabled = false;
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
	int dragX;
	int dragY;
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
		if (altPreview) {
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

	static String padHexDigit(String hex) {
		// A single digit gets a leading zero, so "F" becomes "0F"; longer strings are returned as
		// they are.
		return hex.length() == 1 ? "0".concat(String.valueOf(String.valueOf(hex))) : hex;
	}

	/**
	 * The argument is ignored; the result depends only on the canvas width.
	 */
	static boolean isNarrowScreen(int value) {
		return canvasWidth <= 101;
	}

	static int getCellValue(int x, int y) {
		int value;
		if (altPreview) {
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
		return altPreview && value < 0 ? 256 + value : value;
	}

	static int toUnsignedCase(int value) {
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
		if (altPreview) {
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
		if (altPreview) {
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

	static void clearPaletteBytes() {
		int i = 0;
		// 768 bytes cover 256 entries of three bytes each (red, green, blue).
		while (i < 768) {
			paletteBytes[i] = 0;
			i += 1;
		}
	}

	static int blueOf(int pal) {
		int blueLevel;
		if (altPreview) {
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
		return toUnsignedCase(alpha)
				+ (toUnsignedCase(blue) << 8)
				+ (toUnsignedCase(green) << 16)
				+ (toUnsignedCase(red) << 24);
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

	static void setCanvasRowCache(boolean enabled) {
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
	static void writeCanvasPixel(int x, int y, int color) {
		if (altPreview) {
			canvasPixels[x][y] = (byte) (color % 256);
		} else {
			canvasGraphics.setColor(color);
			canvasGraphics.fillRect(x, y, 1, 1);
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

	static void writeLayerPixel(int x, int y, int color) {
		if (altPreview) {
			layerPixels[x][y] = (byte) (color % 256);
		} else {
			layerGraphics.setColor(color);
			layerGraphics.fillRect(x, y, 1, 1);
		}
	}

	static void setGridCell(int x, int y, int color) {
		if (altPreview) {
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
		if (altPreview) {
			redLevel = toUnsignedByte(paletteBytes[toUnsignedByte(pal) * 3]);
		} else {
			redLevel = 255 & pal >> 16;
		}
		return redLevel;
	}

	static void appendExtension(String extension) {
		// Everything from the last '.' onward is replaced, so the extension must carry its own
		// dot: "a.bmp" with ".png" becomes "a.png". A path with no dot simply gets the extension
		// appended.
		if (FileBrowser.pendingPath.lastIndexOf(".".charAt(0)) != -1) {
			FileBrowser.pendingPath =
					String.valueOf(String.valueOf(FileBrowser.pendingPath
							.substring(0, FileBrowser.pendingPath
									.lastIndexOf(".".charAt(0)))))
					.concat(String.valueOf(String.valueOf(extension)));
		} else {
			FileBrowser.pendingPath =
					String.valueOf(String.valueOf(FileBrowser.pendingPath))
					.concat(String.valueOf(String.valueOf(extension)));
		}
	}

	static void setCanvasColumnCache(boolean enabled) {
		if (enabled) {
			cachedCanvasColumn = -1;
			canvasColumnCache = true;
		} else {
			canvasColumnCache = false;
		}
	}

	static void setLayerRowCache(boolean enabled) {
		if (enabled) {
			cachedLayerRow = -1;
			layerRowCache = true;
		} else {
			layerRowCache = false;
		}
	}

	// Reads one canvas pixel, fetching a whole row or column into a buffer when caching is on.
	static int readCanvasPixel(int x, int y) {
		int counter;
		if (altPreview) {
			counter = toUnsignedByte(canvasPixels[x][y]);
		} else if (canvasRowCache) {
			if (cachedCanvasRow != y) {
				canvasImage.getRGB(canvasRowPixels, 0, imageWidth, 0, y, imageWidth, 1);
				cachedCanvasRow = y;
			}
			counter = canvasRowPixels[x];
		} else if (canvasColumnCache) {
			if (cachedCanvasColumn != x) {
				canvasImage.getRGB(canvasColumnPixels, 0, 1, x, 0, 1, imageHeight);
				cachedCanvasColumn = x;
			}
			counter = canvasColumnPixels[y];
		} else {
			canvasImage.getRGB(canvasRowPixels, 0, 1, x, y, 1, 1);
			counter = canvasRowPixels[0];
		}
		return counter;
	}

	static int readLayerPixel(int x, int y) {
		int counter;
		if (altPreview) {
			counter = toUnsignedByte(layerPixels[x][y]);
		} else if (layerRowCache) {
			if (cachedLayerRow != y) {
				// There is no column cache for the layer; without the row cache, every read
				// fetches a single pixel.
				layerImage.getRGB(layerRowPixels, 0, layerWidth, 0, y, layerWidth, 1);
				cachedLayerRow = y;
			}
			counter = layerRowPixels[x];
		} else {
			layerImage.getRGB(layerRowPixels, 0, 1, x, y, 1, 1);
			counter = layerRowPixels[0];
		}
		return counter;
	}

	static void resetView() {
		originX = 0;
		originY = 0;
		gridStep = imageWidth;
		mapHeight = imageHeight;
	}

	static int toRgb(int color) {
		// In palette mode the index is looked up and packed as 0xRRGGBB; an RGB colour is returned
		// as it is.
		return altPreview
				? toUnsignedByte(paletteBytes[toUnsignedByte(color) * 3 + 2])
						+ toUnsignedByte(paletteBytes[toUnsignedByte(color) * 3 + 1]) * 256
						+ toUnsignedByte(paletteBytes[toUnsignedByte(color) * 3]) * 65536
				: color;
	}
}

package tallavex;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Editing operations on the region of width by gridHeight cells at originX, originY; all state is
 * in static fields shared by every instance.
 */
public class PaintCanvas4 extends Canvas implements CommandListener {
	static Image backBuffer;
	static boolean running;
	static int offsetX;
	static int offsetY;
	static boolean busy;
	static String progressTitle;
	static String progressText;
	static int progressValue;
	static int progressMax;
	static int byteCount;
	static int cursorX;
	static int cursorY;
	static int originX;
	static int originY;
	static byte[] palette;
	static byte[][] pixels;
	static byte[][] savedPixels;
	static int emptyColor;
	static int backColor;
	static int gridHeight;
	static int width;
	static int bufferWidth;
	static int bufferHeight;
	static long startTime;
	static int frameTime;
	static int mode;
	static int brushSize;
	static int imageHeight;
	static int imageWidth;
	static int cellLimit;
	static int charIndex;
	static int colIndex;
	static int rowIndex;
	Timer timer = new Timer();

	// Fills the connected area under the cursor that has the colour found there,
	// scanning the region forwards and backwards until nothing changes any more.
	static void floodFill() {
		syncFromEngine();
		DataBlock block = new DataBlock();
		initBuffer(block, PaintCanvas4.bufferWidth, PaintCanvas4.bufferHeight);
		clearBits(block);
		int fillColor = pixelIndexAt(PaintCanvas4.cursorX + PaintCanvas4.offsetX, PaintCanvas4.cursorY + PaintCanvas4.offsetY);
		int outColor = PaintCanvas4.indexToColor(PaintCanvas4.emptyColor);
		boolean changed = true;
		Graphics g = PaintCanvas4.backBuffer.getGraphics();
		// Uses non-short-circuit &, so every test runs. The fill runs only when the cell under the
		// cursor is not already emptyColor and lies inside originX..originX+width-1 by
		// originY..originY+gridHeight-1.
		if ((fillColor != PaintCanvas4.emptyColor)
				& (PaintCanvas4.cursorX + PaintCanvas4.offsetX >= PaintCanvas4.originX) & (PaintCanvas4.cursorY + PaintCanvas4.offsetY >= PaintCanvas4.originY)
				& (PaintCanvas4.cursorX + PaintCanvas4.offsetX < PaintCanvas4.originX + PaintCanvas4.width)
				& (PaintCanvas4.cursorY + PaintCanvas4.offsetY < PaintCanvas4.originY + PaintCanvas4.gridHeight)) {
			// drawMode 0 writes emptyColor outright; any other value goes to blendColors as the
			// percentage of the existing pixel to keep.
			if (PaintCanvas3.drawMode == 0)
				putPixel(PaintCanvas4.cursorX + PaintCanvas4.offsetX, PaintCanvas4.cursorY + PaintCanvas4.offsetY, PaintCanvas4.emptyColor);
			else {
				putPixel(PaintCanvas4.cursorX + PaintCanvas4.offsetX, PaintCanvas4.cursorY + PaintCanvas4.offsetY,
						blendColors(PaintCanvas4.emptyColor, pixelIndexAt(PaintCanvas4.cursorX + PaintCanvas4.offsetX,
								PaintCanvas4.cursorY + PaintCanvas4.offsetY), PaintCanvas3.drawMode));
			}
			// Without dualBuffer the region is copied into the engine grid with originX, originY
			// mapped to cell 0,0, which is why relativeIndexAt subtracts the origin in that mode.
			if (!PaintCanvas3.dualBuffer) {
				setEngineSize(width, gridHeight);
				PaintCanvas3.setRepeatArmed(true);
				for (int y = 0; y < PaintCanvas4.gridHeight; y++) {
					for (int x = 0; x < PaintCanvas4.width; x++)
						setPixel(x, y, pixelIndexAt(PaintCanvas4.originX + x, PaintCanvas4.originY + y));
				}
				PaintCanvas3.setRepeatArmed(false);
			}
			g.setColor(outColor);
			setBit(block, PaintCanvas4.cursorX + PaintCanvas4.offsetX, PaintCanvas4.cursorY + PaintCanvas4.offsetY, 1);
			if (PaintCanvas3.dualBuffer)
				g.fillRect(PaintCanvas4.cursorX + PaintCanvas4.offsetX, PaintCanvas4.cursorY + PaintCanvas4.offsetY, 1, 1);
			// The forward pass carries the fill right and down within a single pass, and the
			// backward pass carries it left and up. The loop stops after a forward pass that marks
			// nothing new, so each round costs up to two full scans of the region.
			while (changed) {
				changed = false;
				for (int y = PaintCanvas4.originY; y < PaintCanvas4.originY + PaintCanvas4.gridHeight; y++) {
					for (int x = PaintCanvas4.originX; x < PaintCanvas4.originX + PaintCanvas4.width; x++) {
						// A set bit in block marks a cell already filled. Only marked cells
						// spread, and a neighbour is taken only if it is unmarked and still equals
						// fillColor. The bit, not the colour, stops revisits, which matters when a
						// blended result still equals fillColor.
						if (getBit(block, x, y) > 0) {
							if ((x > PaintCanvas4.originX)
									&& ((getBit(block, x - 1, y) == 0) & (relativeIndexAt(x - 1, y) == fillColor))) {
								setBit(block, x - 1, y, 1);
								if (PaintCanvas3.drawMode == 0)
									putPixel(x - 1, y, PaintCanvas4.emptyColor);
								else
									putPixel(x - 1, y, blendColors(PaintCanvas4.emptyColor, relativeIndexAt(x - 1, y), PaintCanvas3.drawMode));
								changed = true;
							}
							if ((x < PaintCanvas4.originX + PaintCanvas4.width - 1)
									&& ((getBit(block, x + 1, y) == 0) & (relativeIndexAt(x + 1, y) == fillColor))) {
								setBit(block, x + 1, y, 1);
								if (PaintCanvas3.drawMode == 0)
									putPixel(x + 1, y, PaintCanvas4.emptyColor);
								else
									putPixel(x + 1, y, blendColors(PaintCanvas4.emptyColor, relativeIndexAt(x + 1, y), PaintCanvas3.drawMode));
								changed = true;
							}
							if ((y > PaintCanvas4.originY)
									&& ((getBit(block, x, y - 1) == 0) & (relativeIndexAt(x, y - 1) == fillColor))) {
								if (PaintCanvas3.drawMode == 0)
									putPixel(x, y - 1, PaintCanvas4.emptyColor);
								else
									putPixel(x, y - 1, blendColors(PaintCanvas4.emptyColor, relativeIndexAt(x, y - 1), PaintCanvas3.drawMode));
								setBit(block, x, y - 1, 1);
								changed = true;
							}
							if ((y < PaintCanvas4.originY + PaintCanvas4.gridHeight - 1)
									&& ((getBit(block, x, y + 1) == 0) & (relativeIndexAt(x, y + 1) == fillColor))) {
								if (PaintCanvas3.drawMode == 0)
									putPixel(x, y + 1, PaintCanvas4.emptyColor);
								else
									putPixel(x, y + 1, blendColors(PaintCanvas4.emptyColor, relativeIndexAt(x, y + 1), PaintCanvas3.drawMode));
								setBit(block, x, y + 1, 1);
								changed = true;
							}
						}
					}
				}
				if (changed) {
					for (int y = PaintCanvas4.originY + PaintCanvas4.gridHeight - 1; y > PaintCanvas4.originY - 1; y--) {
						for (int x = PaintCanvas4.originX + PaintCanvas4.width - 1; x > PaintCanvas4.originX - 1; x--) {
							if (getBit(block, x, y) > 0) {
								if ((x > PaintCanvas4.originX)
										&& ((getBit(block, x - 1, y) == 0) & (relativeIndexAt(x - 1, y) == fillColor))) {
									setBit(block, x - 1, y, 1);
									if (PaintCanvas3.drawMode == 0)
										putPixel(x - 1, y, PaintCanvas4.emptyColor);
									else
										putPixel(x - 1, y, blendColors(PaintCanvas4.emptyColor, relativeIndexAt(x - 1, y), PaintCanvas3.drawMode));
									changed = true;
								}
								if ((x < PaintCanvas4.originX + PaintCanvas4.width - 1)
										&& ((getBit(block, x + 1, y) == 0) & (relativeIndexAt(x + 1, y) == fillColor))) {
									setBit(block, x + 1, y, 1);
									if (PaintCanvas3.drawMode == 0)
										putPixel(x + 1, y, PaintCanvas4.emptyColor);
									else
										putPixel(x + 1, y, blendColors(PaintCanvas4.emptyColor, relativeIndexAt(x + 1, y), PaintCanvas3.drawMode));
									changed = true;
								}
								if ((y > PaintCanvas4.originY)
										&& ((getBit(block, x, y - 1) == 0) & (relativeIndexAt(x, y - 1) == fillColor))) {
									if (PaintCanvas3.drawMode == 0)
										putPixel(x, y - 1, PaintCanvas4.emptyColor);
									else
										putPixel(x, y - 1, blendColors(PaintCanvas4.emptyColor, relativeIndexAt(x, y - 1), PaintCanvas3.drawMode));
									setBit(block, x, y - 1, 1);
									changed = true;
								}
								if ((y < PaintCanvas4.originY + PaintCanvas4.gridHeight - 1)
										&& ((getBit(block, x, y + 1) == 0) & (relativeIndexAt(x, y + 1) == fillColor))) {
									if (PaintCanvas3.drawMode == 0)
										putPixel(x, y + 1, PaintCanvas4.emptyColor);
									else
										putPixel(x, y + 1, blendColors(PaintCanvas4.emptyColor, relativeIndexAt(x, y + 1), PaintCanvas3.drawMode));
									setBit(block, x, y + 1, 1);
									changed = true;
								}
							}
						}
					}
				}
			}

			// In dualBuffer mode the back buffer gets the fill here, once the marks are final, as
			// one 1x1 rect per marked cell.
			if (PaintCanvas3.dualBuffer) {
				for (int y = PaintCanvas4.originY; y < PaintCanvas4.originY + PaintCanvas4.gridHeight; y++) {
					for (int x = PaintCanvas4.originX; x < PaintCanvas4.originX + PaintCanvas4.width; x++) {
						if (getBit(block, x, y) == 1)
							g.fillRect(x, y, 1, 1);
					}
				}
			}
			if (!PaintCanvas3.dualBuffer)
				flushEngine();
		}
	}
	
	/**
	 * Returns cyan for a mostly red palette entry (r above 127, g and b below 128) and red for
	 * anything else, so the colour stands out against that pixel.
	 */
	static int pickContrast(int pixelValue) {
		int r = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(pixelValue) * 3]);
		int gr = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(pixelValue) * 3 + 1]);
		int b = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(pixelValue) * 3 + 2]);
		if ((b < 128) & (gr < 128) & (r > 127))
			return PaintCanvas4.packColor(0, 255, 255);
		return PaintCanvas4.packColor(255, 0, 0);
	}
	
	static int sampleAt(int x, int y) {
		return PaintCanvas3.getCellValue(x, y);
	}
	
	static void toggleFlags() {
		// Touches indices 0 to 2048, so cellFlags needs at least 2049 entries.
		for (int i = 0; i < 2049; i++)
			PaintCanvas3.cellFlags[i] = (!PaintCanvas3.cellFlags[i]);
	}
	
	static int blendPixels(int x, int y) {
		return PaintCanvas3.readCellPixel(x, y);
	}
	
	
	/**
	 * Maps a Java byte read as -128..-1 back to 128..255, e.g. -1 to 255; non-negative values pass
	 * through.
	 */
	static int toUnsigned(int signed) {
		return signed < 0 ? signed + 256 : signed;
	}
	
	/**
	 * Truncating mean per channel, e.g. 255 and 0 give 127.
	 */
	static int averageColors(int color1, int color2) {
		return makeColor((redOf(color2) + redOf(color1)) / 2, (green(color2) + green(color1)) / 2,
				(blueOf(color2) + blueOf(color1)) / 2);
	}
	
	static int makeColor(int red, int green, int blue) {
		return PaintUtils.toPaletteIndex(red, green, blue);
	}
	
	/**
	 * Weights pixelValue 3 to 1 against the given channels, e.g. 200 and 0 give 150.
	 */
	static int mixThreeToOne(int red, int green, int blue, int pixelValue) {
		return makeColor((redOf(pixelValue) * 3 + red) / 4, (green(pixelValue) * 3 + green) / 4,
				(blueOf(pixelValue) * 3 + blue) / 4);
	}
	
	static void resetView() {
		PaintCanvas3.originX = 0;
		PaintCanvas3.originY = 0;
		PaintCanvas3.gridStep = PaintCanvas4.imageWidth;
		PaintCanvas3.mapHeight = PaintCanvas4.imageHeight;
	}
	
	static boolean isBitSet(int pixelIndex, int x) {
		return ((pixelIndex >> x) & 1) != 0;
	}
	

	
	/**
	 * With dualBuffer, indx is a palette index and its three palette bytes R, G, B become
	 * 0xRRGGBB, e.g. 1, 2, 3 gives 66051. Otherwise indx is already a packed colour and comes back
	 * unchanged.
	 */
	static int indexToColor(int indx) {
		if (PaintCanvas3.dualBuffer)
			return PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.toUnsigned(indx) * 3 + 2])
					+ PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.toUnsigned(indx) * 3 + 1]) * 256
					+ PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.toUnsigned(indx) * 3]) * 256 * 256;
		return indx;
	}
	
	/**
	 * 2 to 1 weighting toward pixelValue, e.g. 210 and 0 give 140.
	 */
	static int mixTwoToOne(int red, int green, int blue, int pixelValue) {
		return makeColor((redOf(pixelValue) * 2 + red) / 3,
				(green(pixelValue) * 2 + green) / 3,
				(blueOf(pixelValue) * 2 + blue) / 3);
	}
	
	static void setPixel(int x, int y, int color) {
		PaintCanvas3.setGridCell(x, y, color);
	}
	
	/**
	 * Clamps to 0..255 before the cast. Results above 127 come out as negative bytes, e.g. 200 as
	 * -56, and need toUnsigned to read back.
	 */
	static byte clampByte(int value) {
		if (value < 0)
			value = 0;
		return (byte) (value > 255 ? 255 : value);
	}
	
	/**
	 * Same test and result as pickContrast.
	 */
	static int pickContrastIndex(int pixelValue) {
		int r = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(pixelValue) * 3]);
		int gr = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(pixelValue) * 3 + 1]);
		int b = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(pixelValue) * 3 + 2]);
		if ((b < 128) & (gr < 128) & (r > 127))
			return PaintCanvas4.packColor(0, 255, 255);
		return PaintCanvas4.packColor(255, 0, 0);
	}
		
	static int pixelIndexAt(int x, int y) {
		return PaintCanvas3.readCachedPixel(x, y);
	}
	
	/**
	 * Packs to 0xRRGGBB, e.g. 255, 0, 0 gives 16711680.
	 */
	static int packColor(int red, int green, int blue) {
		return green * 256 + blue + red * 256 * 256;
	}
	
	static int mixEvenly(int red, int green, int blue, int pixelValue) {
		return makeColor((redOf(pixelValue) + red) / 2, (green(pixelValue) + green) / 2,
				(blueOf(pixelValue) + blue) / 2);
	}
	
	static void drawGrid(Graphics g, int left, int top, int width, int height, int a, int b) {
		for (int y = 0; y < height; y++) {
			// Each line is drawn solid white, then dotted black on top, so it shows as black and
			// white dashes on any background.
			g.setColor(255, 255, 255);
			g.setStrokeStyle(0);
			g.drawLine(left, y * PaintCanvas3.zoom + top, left + width * PaintCanvas3.zoom, y * PaintCanvas3.zoom + top);
			g.setColor(0, 0, 0);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawLine(left, y * PaintCanvas3.zoom + top, left + width * PaintCanvas3.zoom, y * PaintCanvas3.zoom + top);
		}
		for (int x = 0; x < width; x++) {
			g.setColor(255, 255, 255);
			g.setStrokeStyle(0);
			g.drawLine(x * PaintCanvas3.zoom + left, top, x * PaintCanvas3.zoom + left, top + height * PaintCanvas3.zoom);
			g.setColor(0, 0, 0);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawLine(x * PaintCanvas3.zoom + left, top, x * PaintCanvas3.zoom + left, top + height * PaintCanvas3.zoom);
		}
		// Leaves the stroke solid for later drawing.
		g.setStrokeStyle(0);
	}
	
	/**
	 * One bit per cell, rounded up to whole bytes: 10 by 10 cells are 100 bits, so (100 - 1) / 8 +
	 * 1 = 13 bytes.
	 */
	static void initBuffer(DataBlock block, int width, int height) {
		block.start = width;
		block.type = height;
		block.end = (width * height - 1) / 8 + 1;
		block.bytes = new byte[block.end];
	}
	
	/**
	 * Same rule as indexToColor: a palette lookup with dualBuffer, bits 16 to 23 of a packed
	 * colour without.
	 */
	static int redOf(int indx) {
		return PaintCanvas3.dualBuffer ? PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.toUnsigned(indx) * 3]) : (indx >> 16) & 255;
	}
	
	/**
	 * The engine grid starts at the region origin, so coordinates are made relative to it; with
	 * dualBuffer the absolute pixel is read.
	 */
	static int relativeIndexAt(int x, int y) {
		return PaintCanvas3.dualBuffer
				? pixelIndexAt(x, y)
				: sampleAt(x - PaintCanvas4.originX, y - PaintCanvas4.originY);
	}
	
	/**
	 * opacity is the percentage weight of color2, and the rest goes to color1. Each term is
	 * divided separately, e.g. r1=200, r2=40 and opacity 25 give 10 + 150 = 160.
	 */
	static int blendColors(int color1, int color2, int opacity) {
		int r1 = redOf(color1);
		int g1 = green(color1);
		int b1 = blueOf(color1);
		int r2 = redOf(color2);
		int g2 = green(color2);
		int b2 = blueOf(color2);
		return makeColor((r2 * opacity) / 100 + (r1 * (100 - opacity)) / 100,
				(g2 * opacity) / 100 + (g1 * (100 - opacity)) / 100,
				(b2 * opacity) / 100 + (b1 * (100 - opacity)) / 100);
	}
	
	private void initListener() throws Exception {
		setCommandListener(this);
	}
	
	/**
	 * Palette byte 2 with dualBuffer, the low 8 bits of a packed colour without.
	 */
	static int blueOf(int indx) {
		return PaintCanvas3.dualBuffer
				? PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.toUnsigned(indx) * 3 + 2])
				: indx & 255;
	}
	
	static void clearCanvas() {
		if (PaintCanvas3.dualBuffer) {
			for (int x = 0; x < PaintCanvas3.clipW; x++) {
				for (int y = 0; y < PaintCanvas3.gradientEnd; y++)
					putPixel(x, y, PaintCanvas4.indexToColor(PaintCanvas3.altBrushColor));
			}
		}
		Graphics graphics = PaintCanvas3.backBuffer.getGraphics();
		graphics.setColor(PaintCanvas3.packPaletteColor(PaintCanvas3.altBrushColor));
		
		graphics.fillRect(0, 0, PaintCanvas3.imageWidth, PaintCanvas3.imageHeight);
		
	}
	
	static void putPixel(int x, int y, int color) {
		PaintCanvas3.setGotoCell(x, y, color);
	}
	
	static void fillBackground() {
		if (PaintCanvas3.dualBuffer) {
			for (int x = 0; x < PaintCanvas3.clipW; x++) {
				for (int y = 0; y < PaintCanvas3.gradientEnd; y++)
					PaintCanvas3.cellData[x][y] = (byte) PaintCanvas3.brushColor;
			}
		}
		Graphics graphics = PaintCanvas3.backBuffer.getGraphics();
		graphics.setColor(PaintCanvas3.packPaletteColor(PaintCanvas3.brushColor));
		graphics.fillRect(0, 0, PaintCanvas3.imageWidth, PaintCanvas3.imageHeight);
		
	}
	
	static void clearBuffer() {
		if (PaintCanvas3.dualBuffer) {
			for (int x = 0; x < PaintCanvas3.clipW; x++) {
				for (int y = 0; y < PaintCanvas3.gradientEnd; y++)
					setEngineCell(x, y, PaintCanvas4.backColor);
			}
		}
		Graphics graphics = PaintCanvas3.idleImage.getGraphics();
		graphics.setColor(PaintCanvas3.packPaletteColor(PaintCanvas3.altBrushColor));
		graphics.fillRect(0, 0, PaintCanvas3.altCols, PaintCanvas3.altHeight2);
		
	}
	
	static int blendTwoThirds(int r, int gc) {
		return makeColor((redOf(gc) * 2 + redOf(r)) / 3, (green(gc) * 2 + green(r)) / 3,
				(blueOf(gc) * 2 + blueOf(r)) / 3);
	}
	
	static void invertPalette() {
		int row = 0;
		if (PaintCanvas3.dualBuffer) {
			// 768 bytes are 256 palette entries of three bytes each.
			while (row < 768) {
				// Works on signed bytes too: a stored -1 (255) gives 256, which casts to 0.
				PaintCanvas3.paletteBytes[row] = (byte) (255 - PaintCanvas3.paletteBytes[row]);
				row++;
			}
		} else {
			PaintCanvas3.setRepeatArmed(true);
			PaintCanvas4.rowIndex = 0;
			while (PaintCanvas4.rowIndex < PaintCanvas4.imageHeight) {
				int x = 0;
				while (x < PaintCanvas4.imageWidth) {
					int px = pixelIndexAt(x, PaintCanvas4.rowIndex);
					// Subtracting from 0xffffffff inverts every channel and sets the top byte to
					// 0xFF, e.g. 0x123456 becomes 0xFFEDCBA9.
					int pixel = 0xffffffff - (px & 0x00ffffff);
					putPixel(x, PaintCanvas4.rowIndex, pixel);
					x++;
				}
				PaintCanvas4.rowIndex++;
			}
			PaintCanvas3.setRepeatArmed(false);
		}
	}
	
	static int brightnessOf(int i) {
		int r = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(i) * 3]);
		int g = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(i) * 3 + 1]);
		int b = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(i) * 3 + 2]);
		return (b + (r + g)) / 3;
	}
	
	static void scatterNoise() {
		syncFromEngine();
		Graphics g = backBuffer.getGraphics();
		g.setColor(indexToColor(emptyColor));
		Random ran = new Random();
		colIndex = originX;
		while (colIndex < originX + width) {
			rowIndex = originY;
			while (rowIndex < originY + gridHeight) {
				// Math.abs of the remainder lies in 0..99, so each cell is painted with about
				// sliderValue percent chance.
				if (Math.abs(ran.nextInt() % 100) < SliderCanvas.sliderValue) {
					// The pixel array is written only with dualBuffer; the back buffer is painted
					// in both modes.
					if (PaintCanvas3.dualBuffer)
						pixels[colIndex][rowIndex] = (byte) emptyColor;
					g.fillRect(colIndex, rowIndex, 1, 1);
				}
				rowIndex++;
			}
			colIndex++;
		}
	}
	
	public void adjustBrightness() {
		// f scales each channel's distance from 127 by f / 50. cellLimit 505 gives f = 50 and
		// leaves values unchanged; cellLimit 5 gives f = 100 and doubles the distance, so 200 maps
		// to 273 and clamps to 255.
		int f = (1005 - PaintCanvas4.cellLimit) / 10;
		if (PaintUtils.isPaletteValid()) {
			PaintCanvas4.busy = true;
			PaintCanvas4.progressTitle = Strings.text(49);
			PaintCanvas4.progressText = Strings.text(50);
			PaintCanvas4.progressValue = 0;
			// progressValue is set to the finished row, so it reaches progressMax on the last row.
			PaintCanvas4.progressMax = PaintCanvas4.gridHeight - 1;
			updateProgress();
			PaintCanvas3.setRepeatArmed(true);
			PaintCanvas4.rowIndex = 0;
			while (PaintCanvas4.rowIndex < PaintCanvas4.gridHeight) {
				PaintCanvas4.colIndex = 0;
				while (PaintCanvas4.colIndex < PaintCanvas4.width) {
					int c = pixelIndexAt(PaintCanvas4.colIndex + PaintCanvas4.originX, PaintCanvas4.rowIndex + PaintCanvas4.originY);
					int v1 = PaintCanvas4.redOf(c);
					int v2 = PaintCanvas4.green(c);
					int v3 = PaintCanvas4.blueOf(c);
					int nv1 = PaintCanvas4.clampByte(((v1 - 127) * f) / 50 + 127);
					int nv2 = PaintCanvas4.clampByte(((v2 - 127) * f) / 50 + 127);
					int nv3 = PaintCanvas4.clampByte(((v3 - 127) * f) / 50 + 127);
					putPixel(PaintCanvas4.colIndex + PaintCanvas4.originX, PaintCanvas4.rowIndex + PaintCanvas4.originY,
							PaintCanvas4.makeColor(nv1, nv2, nv3));
					PaintCanvas4.colIndex++;
				}
				PaintCanvas4.progressValue = PaintCanvas4.rowIndex;
				updateProgress();
				PaintCanvas4.rowIndex++;
			}
			PaintCanvas4.busy = false;
			PaintCanvas3.setRepeatArmed(false);

			drawPreview(Strings.text(49), Strings.text(51));
		} else {
			// In this branch the 256 palette entries are rewritten in place instead of the pixels.
			PaintCanvas4.colIndex = 0;
			while (PaintCanvas4.colIndex < 256) {
				int v1 = PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.colIndex * 3]);
				int v2 = PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.colIndex * 3 + 1]);
				int v3 = PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.colIndex * 3 + 2]);
				byte nv1 = PaintCanvas4.clampByte(((v1 - 127) * f) / 50 + 127);
				byte nv2 = PaintCanvas4.clampByte(((v2 - 127) * f) / 50 + 127);
				byte nv3 = PaintCanvas4.clampByte(((v3 - 127) * f) / 50 + 127);
				PaintCanvas4.palette[PaintCanvas4.colIndex * 3] = nv1;
				PaintCanvas4.palette[PaintCanvas4.colIndex * 3 + 1] = nv2;
				PaintCanvas4.palette[PaintCanvas4.colIndex * 3 + 2] = nv3;
				PaintCanvas4.colIndex++;
			}
			renderPixels(Strings.text(49), Strings.text(51));
			if (PaintCanvas3.hasFile)
				PaintUtils.rebuildPreview();
		}
	}
	
	public void mirrorHorizontal() {
		PaintCanvas4.busy = true;
		PaintCanvas4.progressTitle = Strings.text(38);
		PaintCanvas4.progressText = Strings.text(39);
		PaintCanvas4.progressValue = 0;
		PaintCanvas4.progressMax = PaintCanvas4.width / 2 - 1;
		updateProgress();
		int x = PaintCanvas4.originX;
		while (x < PaintCanvas4.originX + PaintCanvas4.width / 2) {
			int y = PaintCanvas4.originY;
			while (y < PaintCanvas4.originY + PaintCanvas4.gridHeight) {
				int rgb1 = pixelIndexAt(x, y);
				// The mirror of column x is 2 * originX + width - 1 - x. With originX 10 and width
				// 5, column 10 swaps with 14 and 11 with 13, and the middle column 12 is never
				// touched.
				int rgb2 = pixelIndexAt((PaintCanvas4.originX * 2 + PaintCanvas4.width - 1) - x, y);
				putPixel(x, y, rgb2);
				putPixel((PaintCanvas4.originX * 2 + PaintCanvas4.width - 1) - x, y, rgb1);

				y++;
			}
			PaintCanvas4.progressValue = x - PaintCanvas4.originX;
			updateProgress();
			x++;
		}

		PaintCanvas4.busy = false;
	}
	
	static {
		PaintCanvas4.running = true;
		PaintCanvas4.busy = false;
		PaintCanvas4.progressTitle = "";
		PaintCanvas4.progressText = "";
		PaintCanvas4.progressValue = 0;
		PaintCanvas4.progressMax = 0;
		PaintCanvas4.byteCount = 0;
	}
}

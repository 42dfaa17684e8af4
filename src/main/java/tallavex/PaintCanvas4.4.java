package tallavex;

import java.lang.reflect.Array;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PaintCanvas4 extends Canvas implements CommandListener
{

	public void renderPlasma(int i)
	{
	    int i1 = 0;
	    int j1 = 0;
	    int k1 = 0;
	    int l1 = 0;
	    int i2 = 0;
	    int j2 = 0;
	    int k2 = 0;
	    int l2 = 0;
	    int i3 = 0;
	    // Mode picks the tint: 0 black, 1 white, 2 emptyColor, 3 backColor, 4 a checkerboard; any
	    // other mode keeps the black tint of the zero start values.
	    if(i == 0)
	    {
	        k2 = 0;
	        i3 = 0;
	        l2 = 0;
	    }
	    if(i == 1)
	    {
	        k2 = 255;
	        i3 = 255;
	        l2 = 255;
	    }
	    if(i == 2)
	    {
	        k2 = redOf(emptyColor);
	        i3 = green(emptyColor);
	        l2 = blueOf(emptyColor);
	    }
	    if(i == 3)
	    {
	        k2 = redOf(backColor);
	        i3 = green(backColor);
	        l2 = blueOf(backColor);
	    }
	    if(i == 4)
	    {
	        // Mode 4 holds two RGB cell colours, (182, 182, 170) and white, chosen per pixel
	        // below.
	        i1 = 182;
	        j1 = 182;
	        k1 = 170;
	        l1 = 255;
	        i2 = 255;
	        j2 = 255;
	    }
	    PaintCanvas3.setRepeatArmed(true);
	    PaintCanvas3.setColumnMode(true);
	    progressTitle = Strings.get(667);
	    progressText = Strings.get(215);
	    progressValue = 0;
	    // progressMax is height - 1 because progressValue takes the row index, which ends at
	    // height - 1.
	    progressMax = imageHeight2 - 1;
	    updateProgress();
	    Graphics g = backBuffer.getGraphics();
	    for(rowIndex = 0; rowIndex < imageHeight2; rowIndex++)
	    {
	        for(colIndex = 0; colIndex < imageWidth; colIndex++)
	        {
	            if(i == 4)
	            {
	                // 10x10 checkerboard background
	                boolean flag = colIndex % 20 < 10 & rowIndex % 20 < 10 | colIndex % 20 > 9 & rowIndex % 20 > 9;
	                if(flag)
	                {
	                    l2 = k1;
	                    i3 = j1;
	                    k2 = i1;
	                } else
	                {
	                    l2 = i2;
	                    i3 = j2;
	                    k2 = l1;
	                }
	            }
	            // Level is the mean of the three channels of blendPixels, clamped to 0..255.
	            int k = blendPixels(colIndex, rowIndex);
	            int sum = redOf(k) + green(k);
	            int level = (blueOf(k) + sum) / 3;
	            if(level < 0)
	                level = 0;
	            if(level > 255)
	                level = 255;
	            int pixel = pixelIndexAt(colIndex, rowIndex);
	            int red = redOf(pixel);
	            int grn = green(pixel);
	            int blue = blueOf(pixel);
	            // Each channel is pixel * level/255 + tint * (255 - level)/255: level 255 keeps
	            // the pixel, level 0 gives the tint, 128 mixes about half and half.
	            putPixel(colIndex, rowIndex, makeColor(clampByte((red * level + (255 - level) * k2) / 255), clampByte((grn * level + (255 - level) * i3) / 255), clampByte((level * blue + (255 - level) * l2) / 255)));
	            // With dual buffering each new pixel is also drawn onto backBuffer, so it shows
	            // the result as it is made.
	            if(PaintCanvas3.dualBuffer)
	            {
	                g.setColor(indexToColor(pixelIndexAt(colIndex, rowIndex)));
	                g.fillRect(colIndex, rowIndex, 1, 1);
	            }
	        }

	        progressValue = rowIndex;
	        updateProgress();
	    }

	    PaintCanvas3.setRepeatArmed(false);
	    PaintCanvas3.setColumnMode(false);
	}

	/**
	 * Streaks up from every pixel of index k: i scales their length, j their random spread, and
	 * flag spares pixels that already have index k.
	 */
	public void drawWaves(int i, int j, int k, boolean flag)
	{
	    new Random();
	    int l = j + 1;
	    progressTitle = Strings.get(556);
	    progressText = Strings.get(575);
	    progressValue = 0;
	    progressMax = gridHeight - 1;
	    updateProgress();
	    setEngineSize(width, gridHeight);
	    PaintCanvas3.setRepeatArmed(true);
	    // First pass copies the region at (originX, originY) into the engine buffer at local
	    // coordinates, so the streak pass can blend against it.
	    for(rowIndex = 0; rowIndex < gridHeight; rowIndex++)
	    {
	        for(colIndex = 0; colIndex < width; colIndex++)
	            setPixel(colIndex, rowIndex, pixelIndexAt(originX + colIndex, originY + rowIndex));

	        progressValue = rowIndex;
	        updateProgress();
	    }

	    PaintCanvas3.setRepeatArmed(false);
	    progressTitle = Strings.get(556);
	    progressText = Strings.get(215);
	    progressValue = 0;
	    progressMax = gridHeight - 1;
	    updateProgress();
	    for(rowIndex = 0; rowIndex < gridHeight; rowIndex++)
	    {
	        for(colIndex = 0; colIndex < width; colIndex++)
	        {
	            // Seeds are tested against the source image while streaks go to the engine buffer,
	            // so painted streaks never become seeds.
	            if(pixelIndexAt(originX + colIndex, originY + rowIndex) == k)
	            {
	                // Streak length is i percent of 50 plus a random offset; nextInt() % l lies in
	                // -j..j, so with i = 40 and j = 10 the length is 16 to 24 rows.
	                int i1 = ((random.nextInt() % l) + 50) * i / 100;
	                int j1 = i1 / 2;
	                // A streak reaches at most row 0: a seed on row 3 with length 6 is cut to 4,
	                // covering rows 3 down to 0.
	                if(rowIndex - i1 < -1)
	                {
	                    i1 = rowIndex + 1;
	                    j1 = i1 / 2;
	                }
	                // j1 is the divisor of both blends below, so it is kept at 1 or more.
	                if(j1 == 0)
	                    j1 = 1;
	                for(int k1 = rowIndex; k1 > rowIndex - i1; k1--)
	                {
	                    // With flag set, rows whose source pixel already has the seed index are
	                    // left alone; with flag clear every row of the streak is painted.
	                    if(!flag | pixelIndexAt(colIndex + originX, originY + k1) != k & flag)
	                    {
	                        // The lower half fades from backColor at the seed to emptyColor; the
	                        // upper half fades from emptyColor back to what the engine buffer
	                        // already holds.
	                        if(rowIndex - k1 < j1)
	                        {
	                            int l1 = rowIndex - k1;
	                            if(k1 > -1)
	                                setPixel(colIndex, k1, makeColor(((redOf(emptyColor) * l1) + (redOf(backColor) * (j1 - l1))) / j1, (green(emptyColor) * l1 + green(backColor) * (j1 - l1)) / j1, ((blueOf(emptyColor) * l1) + (blueOf(backColor) * (j1 - l1))) / j1));
	                        } else
	                        {
	                            int i2 = (rowIndex - k1) - j1;
	                            if(k1 > -1)
	                                setPixel(colIndex, k1, makeColor(((redOf(sampleAt(colIndex, k1)) * i2) + (redOf(emptyColor) * (j1 - i2))) / j1, (green(sampleAt(colIndex, k1)) * i2 + green(emptyColor) * (j1 - i2)) / j1, ((blueOf(sampleAt(colIndex, k1)) * i2) + (blueOf(emptyColor) * (j1 - i2))) / j1));
	                        }
	                    }
	                }

	            }
	        }

	        progressValue = rowIndex;
	        updateProgress();
	    }

	    progressText = Strings.get(579);
	    progressValue = 0;
	    progressMax = gridHeight - 1;
	    updateProgress();
	    // The engine buffer is written back at the region offset before flushEngine runs.
	    for(rowIndex = 0; rowIndex < gridHeight; rowIndex++)
	    {
	        for(colIndex = 0; colIndex < width; colIndex++)
	            putPixel(originX + colIndex, originY + rowIndex, sampleAt(colIndex, rowIndex));

	        progressValue = rowIndex;
	        updateProgress();
	    }

	    flushEngine();
	}

	/**
	 * Repaints the region from pixels onto backBuffer when dual buffering is on; progress counts
	 * rows from the region top.
	 */
	public void drawPreview(String s, String s1)
	{
	    if(PaintCanvas3.dualBuffer)
	    {
	        busy = true;
	        progressTitle = s;
	        progressText = s1;
	        progressValue = 0;
	        progressMax = gridHeight - 1;
	        updateProgress();
	        Graphics g = backBuffer.getGraphics();
	        for(rowIndex = originY; rowIndex < originY + gridHeight; rowIndex++)
	        {
	            for(colIndex = originX; colIndex < originX + width; colIndex++)
	            {
	                // pixels is indexed [column][row].
	                g.setColor(indexToColor(pixels[colIndex][rowIndex]));
	                g.fillRect(colIndex, rowIndex, 1, 1);
	            }

	            progressValue = rowIndex - originY;
	            updateProgress();
	        }

	        busy = false;
	    }
	}

	public void renderDownsampled()
	{
	    progressTitle = Strings.get(228);
	    progressText = Strings.get(215);
	    progressValue = 0;
	    progressMax = ResizeCanvas.height - 1;
	    updateProgress();
	    setEngineSize(ResizeCanvas.width, ResizeCanvas.height);
	    Graphics g = backBuffer.getGraphics();
	    boolean flag = OptionsCanvas2.toggleValue;
	    // Only even rows are sampled; each pass also builds the odd row below it.
	    for(rowIndex = 0; rowIndex < ResizeCanvas.height; rowIndex += 2)
	    {

	        for(colIndex = 0; colIndex < ResizeCanvas.width; colIndex++)
	        {
	            // Nearest-sample scaling: source = ((dest + 1) * srcSize - 1) / destSize picks the
	            // last source pixel of each span and stays inside 0..srcSize-1. For 100 to 50
	            // columns, column 0 reads 1 and column 49 reads 99.
	            int i = (colIndex + 1) * PaintCanvas4.imageWidth;
	            int j = (rowIndex + 1) * imageHeight2;
	            i = (i - 1) / ResizeCanvas.width;
	            j = (j - 1) / ResizeCanvas.height;
	            int k = pixelIndexAt(i, j);
	            setPixel(colIndex, rowIndex, k);
	            if(PaintCanvas3.dualBuffer)
	            {
	                g.setColor(indexToColor(k));
	                g.fillRect(colIndex, rowIndex, 1, 1);
	            }
	            // With the toggle on, the odd row is the sampled pixel at half brightness.
	            if(!flag & colIndex > ResizeCanvas.width | flag)
	            {
	                i = redOf(k) / 2;
	                j = green(k) / 2;
	                int l = blueOf(k) / 2;
	                setPixel(colIndex, rowIndex + 1, makeColor(i, j, l));
	                if(PaintCanvas3.dualBuffer)
	                {
	                    g.setColor(indexToColor(sampleAt(colIndex, rowIndex + 1)));
	                    g.fillRect(colIndex, rowIndex + 1, 1, 1);
	                }
	            } else
	            if(!flag & rowIndex + 2 > ResizeCanvas.height)
	            {
	                i = redOf(k) / 3;
	                j = green(k) / 3;
	                int i1 = blueOf(k) / 3;
	                setPixel(colIndex, rowIndex + 1, makeColor(i, j, i1));
	                if(PaintCanvas3.dualBuffer)
	                {
	                    g.setColor(indexToColor(sampleAt(colIndex, rowIndex + 1)));
	                    g.fillRect(colIndex, rowIndex + 1, 1, 1);
	                }
	            } else
	            {
	                // Otherwise the odd row mixes this sample with the one two rows down, each
	                // channel (a + b) / 3, so 90 and 150 give 80.
	                i = (colIndex + 1) * PaintCanvas4.imageWidth;
	                j = (rowIndex + 3) * imageHeight2;
	                i = (i - 1) / ResizeCanvas.width;
	                j = (j - 1) / ResizeCanvas.height;
	                int j1 = pixelIndexAt(i, j);
	                i = (redOf(j1) + redOf(k)) / 3;
	                j = (green(j1) + green(k)) / 3;
	                int k1 = (blueOf(j1) + blueOf(k)) / 3;
	                setPixel(colIndex, rowIndex + 1, makeColor(i, j, k1));
	                if(PaintCanvas3.dualBuffer)
	                {
	                    g.setColor(indexToColor(sampleAt(colIndex, rowIndex + 1)));
	                    g.fillRect(colIndex, rowIndex + 1, 1, 1);
	                }
	            }
	        }

	        progressValue = rowIndex;
	        updateProgress();
	    }

	    progressText = Strings.get(579);
	    progressValue = 0;
	    progressMax = ResizeCanvas.height - 1;
	    updateProgress();
	    // The scaled result is copied to the image origin before flushEngine runs.
	    for(rowIndex = 0; rowIndex < ResizeCanvas.height; rowIndex++)
	    {
	        for(colIndex = 0; colIndex < ResizeCanvas.width; colIndex++)
	            putPixel(colIndex, rowIndex, sampleAt(colIndex, rowIndex));

	        progressValue = rowIndex;
	        updateProgress();
	    }

	    flushEngine();
	}

	public void runSelectedAction()
	{
	    // runs the selected effect once, then leaves for the next screen
	    if(running) {
	    running = false;
	    busy = true;
	    if(gridSize == 1)
	        paintRegion(DrawCanvas2.cursorX + DrawCanvas2.scrollX, DrawCanvas2.cursorY + DrawCanvas2.scrollY, SliderCanvas.sliderValue);
	    if(gridSize == 2)
	    {
	        // 2 and 34 differ only in the pixelSize set before applyBoxBlur.
	        pixelSize = 1;
	        applyBoxBlur();
	        drawPreview(Strings.get(224), Strings.get(229));
	    }
	    if(gridSize == 3)
	    {
	        drawBorder();
	        drawPreview(Strings.get(214), Strings.get(229));
	    }
	    if(gridSize == 4)
	    {
	        fillGradient();
	        drawPreview(Strings.get(216), Strings.get(229));
	    }
	    if(gridSize == 5)
	    {
	        applyWave();
	        drawPreview(Strings.get(217), Strings.get(229));
	    }
	    if(gridSize == 6)
	        addNoise(PaintCanvas3.thickness);
	    if(gridSize == 7)
	        updateViewport();
	    if(gridSize == 8)
	    {
	        drawEdges();
	        drawPreview(Strings.get(220), Strings.get(226));
	    }
	    if(gridSize == 9)
	    {
	        drawOutline();
	        drawPreview(Strings.get(221), Strings.get(226));
	    }
	    if(gridSize == 10)
	        renderMap(CounterCanvas.offsetX, CounterCanvas.offsetY);
	    if(gridSize == 11)
	    {
	        drawOutline2();
	        drawPreview(Strings.get(223), Strings.get(226));
	    }
	    if(gridSize == 12)
	        fillEmptyCells();
	    if(gridSize == 13)
	        scatterTiles(PaintCanvas3.thickness);
	    // 14 and 33 share generateCloudNoise; an argument below or above 256 picks the title and
	    // sets the intensity.
	    if(gridSize == 14)
	        generateCloudNoise(255 - PaintCanvas3.thickness / 6);
	    if(gridSize == 15)
	        adjustBrightness();
	    if(gridSize == 16)
	        adjustBrightness2();
	    if(gridSize == 17)
	        adjustColors();
	    if(gridSize == 18)
	        adjustColorBalance();
	    if(gridSize == 19)
	        adjustBrightness3();
	    if(gridSize == 20)
	        resetDefaults();
	    if(gridSize == 21)
	        resetColors();
	    if(gridSize == 22)
	        applyPaletteMap();
	    if(gridSize == 23)
	    {
	        rotateImage();
	        drawPreview(Strings.get(35), Strings.get(51));
	    }
	    if(gridSize == 24)
	    {
	        mirrorHorizontal();
	        drawPreview(Strings.get(38), Strings.get(51));
	    }
	    if(gridSize == 25)
	    {
	        mirrorHorizontal2();
	        drawPreview(Strings.get(38), Strings.get(51));
	    }
	    if(gridSize == 26)
	        resizeCanvas();
	    if(gridSize == 27)
	        resizeToSource();
	    if(gridSize == 28)
	        drawPreview(Strings.get(226), Strings.get(226));
	    if(gridSize == 29)
	    {
	        progressText = Strings.get(478);
	        reduceColors();
	        drawPreview(Strings.get(226), Strings.get(226));
	    }
	    if(gridSize == 30)
	    {
	        reducePalette();
	        drawPreview(Strings.get(226), Strings.get(226));
	    }
	    if(gridSize == 31)
	        blendSmooth();
	    if(gridSize == 32)
	    {
	        applySmooth();
	        drawPreview(Strings.get(506), Strings.get(51));
	    }
	    if(gridSize == 33)
	        generateCloudNoise(257 + PaintCanvas3.thickness / 6);
	    if(gridSize == 34)
	    {
	        pixelSize = 2;
	        applyBoxBlur();
	        drawPreview(Strings.get(224), Strings.get(229));
	    }
	    if(gridSize == 35)
	    {
	        drawWaves(PaintCanvas3.bufferLength, PaintCanvas3.bufferOffset, PaintCanvas5.pickedColor, PaintCanvas3.dragging);
	        drawPreview(Strings.get(556), Strings.get(229));
	    }
	    if(gridSize == 36)
	        applyChannelFilter();
	    if(gridSize == 37)
	    {
	        progressText = Strings.get(107);
	        renderToImage();
	    }
	    if(gridSize == 38)
	    {
	        progressText = Strings.get(108);
	        renderToImage();
	        // 38 and 39 both render and fill with altBrushColor; only 39 then opens the drawing
	        // screen.
	        fillGrid(PaintCanvas3.altBrushColor);
	    }
	    if(gridSize == 39)
	    {
	        progressText = Strings.get(108);
	        renderToImage();
	        fillGrid(PaintCanvas3.altBrushColor);
	    }
	    if(gridSize == 40)
	    {
	        progressText = Strings.get(107);
	        renderToImage();
	    }
	    if(gridSize == 41)
	        exportBitmaps();
	    if(gridSize == 42)
	        renderPreview();
	    if(gridSize == 43)
	        packBitmapFiles();
	    if(gridSize == 44)
	        loadBitmaps();
	    if(gridSize == 45)
	        exportFontBitmaps();
	    if(gridSize == 46)
	        exportBitmaps2();
	    if(gridSize == 47)
	        renderPlasma(PaintCanvas3.activeIndex);
	    if(gridSize == 48)
	        renderToImage2();
	    // 37, 39 and 40 open another screen; only the last path publishes the image size, clears
	    // busy and returns to the work screen.
	    if(gridSize == 37)
	    {
	        PaintCanvas2.tab = 2;
	        PaintCanvas3.setScreen(new PaintCanvas2());
	    } else if(gridSize == 39) {
	        DrawCanvas2.variant = 2;
	        DrawCanvas2.needsLayout = true;
	        DrawCanvas2.backgroundImage = backBuffer;
	        DrawCanvas2.cursorImage = PaintCanvas3.idleImage;
	        PaintCanvas3.setScreen(new DrawCanvas2());
	    } else if(gridSize == 40) {
	        DrawCanvas2.variant = 0;
	        DrawCanvas2.needsLayout = true;
	        DrawCanvas2.backgroundImage = backBuffer;
	        DrawCanvas2.cursorImage = PaintCanvas3.idleImage;
	        PaintCanvas3.setScreen(new DrawCanvas2());
	    } else {
	        PaintCanvas3.imageWidth = imageWidth;
	        PaintCanvas3.imageHeight = imageHeight2;
	        busy = false;
	        PaintCanvas3.needsRedraw = true;
	        PaintCanvas3.pendingCommand = "";
	        TallaVex.display.setCurrent(TallaVex.workScreen);
	    }
	}
	}

	public void applyPaletteMap()
	{
	    // Nothing happens unless dual buffering is on.
	    if(PaintCanvas3.dualBuffer)
	    {
	        busy = true;
	        progressTitle = Strings.get(106);
	        progressText = Strings.get(48);
	        progressValue = 0;
	        progressMax = imageHeight2 - 1;
	        updateProgress();
	        for(rowIndex = 0; rowIndex < imageHeight2; rowIndex++)
	        {
	            // Each index becomes the index toPaletteIndex gives for its RGB in the current
	            // palette; this reads palette, so it comes before initPalette.
	            for(colIndex = 0; colIndex < imageWidth; colIndex++)
	                pixels[colIndex][rowIndex] = (byte)PaintUtils.toPaletteIndex(palette[toUnsigned(pixels[colIndex][rowIndex]) * 3], palette[toUnsigned(pixels[colIndex][rowIndex]) * 3 + 1], palette[toUnsigned(pixels[colIndex][rowIndex]) * 3 + 2]);

	            progressValue = rowIndex;
	            updateProgress();
	        }

	        PaintCanvas3.initPalette();
	        if(PaintCanvas3.hasFile)
	            PaintUtils.rebuildPreview();
	        PaintCanvas3.needsFlush = true;
	        PaintCanvas3.needsRedraw = true;
	        PaintCanvas3.busy = false;
	    }
	}

	public void generateCloudNoise(int i)
	{
	    Random random = new Random();
	    // The argument picks the title; runSelectedAction passes 255 - thickness/6 or 257 +
	    // thickness/6.
	    if(i < 256)
	        progressTitle = Strings.get(460);
	    else
	        progressTitle = Strings.get(553);
	    progressText = Strings.get(215);
	    progressValue = 0;
	    progressMax = gridHeight - 1;
	    updateProgress();
	    int[] ai = {
	        width, gridHeight
	    };
	    backupPixels = (byte[][])Array.newInstance(Byte.TYPE, ai);
	    for(colIndex = 0; colIndex < width - 1; colIndex++)
	    {
	        for(rowIndex = 0; rowIndex < gridHeight - 1; rowIndex++)
	            backupPixels[colIndex][rowIndex] = 0;

	    }

	    for(colIndex = 0; colIndex < width - 1; colIndex++)
	        backupPixels[colIndex][gridHeight - 1] = (byte)(128 + Math.abs(random.nextInt() % 128));

	    Graphics g = backBuffer.getGraphics();
	    // spread the random bottom row upwards
	    for(rowIndex = gridHeight - 2; rowIndex > -1; rowIndex--)
	    {
	        for(colIndex = 1; colIndex < width - 2; colIndex++)
	        {
	            // Each cell is the mean of the two diagonal cells below plus a jitter of -4..4,
	            // clamped, then scaled by i/255, so below 255 the rows fade going up. Columns run
	            // 1..width-3 so both neighbours stay in bounds; the outer columns of the upper
	            // rows stay 0.
	            int j = (random.nextInt() % 5 + toUnsigned(backupPixels[colIndex + 1][rowIndex + 1]) + toUnsigned(backupPixels[colIndex - 1][rowIndex + 1])) / 2;
	            if(j < 0)
	                j = 0;
	            if(j > 255)
	                j = 255;
	            backupPixels[colIndex][rowIndex] = (byte)((j * i) / 255);
	        }

	        progressValue = gridHeight - rowIndex - 1;
	        updateProgress();
	    }

	    if(i < 256)
	        progressTitle = Strings.get(460);
	    else
	        progressTitle = Strings.get(553);
	    progressText = Strings.get(229);
	    progressValue = 0;
	    progressMax = gridHeight - 1;
	    updateProgress();
	    PaintCanvas3.setRepeatArmed(true);
	    for(rowIndex = gridHeight - 1; rowIndex > -1; rowIndex--)
	    {
	        for(colIndex = 1; colIndex < width - 2; colIndex++)
	        {
	            // k is the mean of three cells read unsigned, so it stays in 0..255.
	            int k = (toUnsigned(backupPixels[colIndex - 1][rowIndex]) + toUnsigned(backupPixels[colIndex + 1][rowIndex]) + toUnsigned(backupPixels[colIndex][rowIndex])) / 3;
	            if(k > 128)
	            {
	                // Above 128 the colour runs from emptyColor at k = 129 to backColor at k = 255
	                // over 126 steps; k = 192 lands halfway.
	                int j2 = colIndex + originX;
	                int k2 = rowIndex + originY;
	                int l2 = (((126 - (k - 128 - 1)) * blueOf(emptyColor)) + (blueOf(backColor) * (k - 128 - 1))) / 126;
	                int i3 = (redOf(backColor) * (k - 128 - 1) + redOf(emptyColor) * (126 - (k - 128 - 1))) / 126;
	                int j3 = (green(backColor) * (k - 128 - 1) + green(emptyColor) * (126 - (k - 128 - 1))) / 126;
	                putPixel(j2, k2, makeColor(i3, j3, l2));
	            } else
	            {
	                // At or below 128 the existing pixel fades toward emptyColor by k/128: k = 0
	                // leaves it, k = 128 gives emptyColor.
	                int k3 = colIndex + originX;
	                int l3 = rowIndex + originY;
	                int i4 = (redOf(emptyColor) * k + redOf(pixelIndexAt(k3, l3)) * (128 - k)) / 128;
	                int j4 = (green(emptyColor) * k + green(pixelIndexAt(k3, l3)) * (128 - k)) / 128;
	                int k4 = (blueOf(emptyColor) * k + blueOf(pixelIndexAt(k3, l3)) * (128 - k)) / 128;
	                putPixel(k3, l3, makeColor(i4, j4, k4));
	            }
	            if(PaintCanvas3.dualBuffer)
	            {
	                g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex + originY)));
	                g.fillRect(colIndex + originX, rowIndex + originY, 1, 1);
	            }
	        }

	        progressValue = gridHeight - rowIndex - 1;
	        updateProgress();
	    }

	    PaintCanvas3.setRepeatArmed(false);
	    // The scratch grid is dropped once the pass ends.
	    backupPixels = null;
	}

	@Override
	public void commandAction(Command command, Displayable displayable)
	{
	}

	public void drawOutline()
	{
	    int[] ai = {
	        width, gridHeight
	    };
	    // Scratch grid: 1 marks a pixel equal to emptyColor, 2 a pixel to repaint, 0 the rest.
	    backupPixels = (byte[][])Array.newInstance(Byte.TYPE, ai);
	    progressTitle = Strings.get(221);
	    progressValue = 0;
	    progressMax = gridHeight - 1;
	    updateProgress();
	    PaintCanvas3.setRepeatArmed(true);
	    progressText = Strings.get(218);
	    for(rowIndex = 0; rowIndex < gridHeight; rowIndex++)
	    {
	        for(colIndex = 0; colIndex < width; colIndex++)
	            if(pixelIndexAt(colIndex + originX, rowIndex + originY) == emptyColor)
	                backupPixels[colIndex][rowIndex] = 1;
	            else
	                backupPixels[colIndex][rowIndex] = 0;

	        progressValue = rowIndex;
	        updateProgress();
	    }

	    int i = PaintCanvas3.keyRepeatCount;
	    int j = PaintCanvas3.keyRepeatCount;
	    progressText = Strings.get(215);
	    // mark every other pixel within the radius of a marked one
	    for(rowIndex = 0; rowIndex < gridHeight; rowIndex++)
	    {
	        // Only cells marked 1 seed a disc and new marks are 2, so marks do not spread further
	        // in this pass. The disc is l*l + k*k <= r*r: radius 1 covers 5 cells, radius 2 covers
	        // 13.
	        for(colIndex = 0; colIndex < width; colIndex++)
	            if(backupPixels[colIndex][rowIndex] == 1)
	            {
	                for(int k = -i; k <= j; k++)
	                {
	                    for(int l = -i; l <= j; l++)
	                    {
	                        boolean flag = l * l + k * k <= PaintCanvas3.keyRepeatCount * PaintCanvas3.keyRepeatCount;
	                        boolean flag1 = colIndex + l >= 0 & flag & colIndex + l < width & rowIndex + k >= 0 & rowIndex + k < gridHeight;
	                        // Cells marked 1 keep their mark, so emptyColor pixels are never
	                        // repainted with backColor.
	                        if(flag1 && backupPixels[colIndex + l][rowIndex + k] != 1)
	                            backupPixels[colIndex + l][rowIndex + k] = 2;
	                    }

	                }

	            }

	        progressValue = rowIndex;
	        updateProgress();
	    }

	    progressText = Strings.get(226);
	    for(rowIndex = 0; rowIndex < gridHeight; rowIndex++)
	    {
	        for(colIndex = 0; colIndex < width; colIndex++)
	            if(backupPixels[colIndex][rowIndex] == 2)
	                putPixel(colIndex + originX, rowIndex + originY, backColor);

	        progressValue = rowIndex;
	        updateProgress();
	    }

	    backupPixels = null;
	}

	/**
	 * Each channel c moves away from the grey mean m by (c - m) * (s - 50) / 50, with s that
	 * channel's slider: 50 leaves it, 100 doubles the distance (c = 200, m = 150 gives 250), 0
	 * gives grey. Results are clamped.
	 */
	public void adjustColorBalance()
	{
	    int i = ColorCanvas.channels[0];
	    int j = ColorCanvas.channels[1];
	    int k = ColorCanvas.channels[2];
	    // When isPaletteValid returns true the region's pixels change; otherwise all 256 palette
	    // entries change in place, which needs palette to hold 768 bytes.
	    if(PaintUtils.isPaletteValid())
	    {
	        busy = true;
	        progressTitle = Strings.get(458);
	        progressText = Strings.get(50);
	        progressValue = 0;
	        progressMax = gridHeight - 1;
	        updateProgress();
	        PaintCanvas3.setRepeatArmed(true);
	        for(rowIndex = 0; rowIndex < gridHeight; rowIndex++)
	        {
	            for(colIndex = 0; colIndex < width; colIndex++)
	            {
	                int i1 = (redOf(pixelIndexAt(colIndex + originX, rowIndex + originY)) + green(pixelIndexAt(colIndex + originX, rowIndex + originY)) + blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY))) / 3;
	                putPixel(colIndex + originX, rowIndex + originY, makeColor(clampByte(redOf(pixelIndexAt(colIndex + originX, rowIndex + originY)) + (redOf(pixelIndexAt(colIndex + originX, rowIndex + originY)) - i1) * (i - 50) / 50), clampByte(green(pixelIndexAt(colIndex + originX, rowIndex + originY)) + (green(pixelIndexAt(colIndex + originX, rowIndex + originY)) - i1) * (j - 50) / 50), clampByte(blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY)) + (blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY)) - i1) * (k - 50) / 50)));
	            }

	            progressValue = rowIndex;
	            updateProgress();
	        }

	        PaintCanvas3.setRepeatArmed(false);
	        busy = false;
	        drawPreview(Strings.get(458), Strings.get(51));
	    } else
	    {
	        for(colIndex = 0; colIndex < 256; colIndex++)
	        {
	            int j1 = (toUnsigned(palette[colIndex * 3]) + toUnsigned(palette[colIndex * 3 + 1]) + toUnsigned(palette[colIndex * 3 + 2])) / 3;
	            palette[colIndex * 3] = clampByte(toUnsigned(palette[colIndex * 3]) + ((toUnsigned(palette[colIndex * 3]) - j1) * (i - 50)) / 50);
	            palette[colIndex * 3 + 1] = clampByte(toUnsigned(palette[colIndex * 3 + 1]) + ((toUnsigned(palette[colIndex * 3 + 1]) - j1) * (j - 50)) / 50);
	            palette[colIndex * 3 + 2] = clampByte(toUnsigned(palette[colIndex * 3 + 2]) + ((toUnsigned(palette[colIndex * 3 + 2]) - j1) * (k - 50)) / 50);
	        }

	        renderPixels(Strings.get(458), Strings.get(51));
	        if(PaintCanvas3.hasFile)
	            PaintUtils.rebuildPreview();
	    }
	}

	static int maxColorsEdit;
	static int targetHeight;
	static int brightnessEdit;
	static byte archiveData[];
	static int bytesPerRow;
	static byte palette[];
	static int rowIndex;
	static int colIndex;
	static int gridSize;
	static int bufferWidth;
	static int width;
	static int originY;
	static int backColor2;
	static Image backBuffer;
	static int originX;
	static int backColor;
	static int imageWidth;
	static int imageHeight2;
	static byte pixels[][];
	static int bufferHeight;
	static int gridHeight;
	static int fileSize;
	static int frameCount;
	static int cursorX;
	static int emptyColor;
	static int offsetX;
	static byte backupPixels[][];
	static boolean running = true;
	static String label = "";
	static boolean busy = false;
	static String progressTitle = "";
	static String progressText = "";
	static int progressValue = 0;
	static int progressMax = 0;
	static Random random = new Random();
	static int lookupTable[] = new int[256];
	static int byteCount = 0;
	static int bufferPos = 0;
	static int archiveLength = 0;
	static int bitmapCount = 0;
	FrameTask frameTask;
	public int pixelSize = 1;

}

package tallavex;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing canvas: image operations, progress display and bitmap file export.
public class PaintCanvas4 extends Canvas implements CommandListener {
    static int selectionHeight;
    static int selectionWidth;
    static long remainingSeconds;
    /**
     * loopX and loopY are shared static counters. Any method that changes them while it is called
     * from inside one of these loops changes that loop's position.
     */
    static int loopY;
    static int loopX;
    static int flagValue;
    static int regionWidth;
    static long startTime;
    static int regionTop;
    static int softShade;
    static long currentTime;
    static Image canvasImage;
    static int regionLeft;
    static int imageWidth;
    static byte[][] bufferData;
    static int imageHeight;
    static int nextValue;
    static int hardShade;
    static int regionHeight;
    static int pointValue;
    static int rangeValue;
    static int sizeValue;
    static int backgroundColor;
    static byte[][] backupData;
    /**
     * This starts true, so the first full paint prepares the image and runs the pending action.
     */
    static boolean pendingAction = true;
    static String fileName = "";
    static boolean showProgress = false;
    static String progressTitle = "";
    static String progressText = "";
    static int progressValue = 0;
    static int progressMax = 0;
    static int typeValue = 0;
    static int countValue = 0;
    static int byteValue = 0;
    static long percentDone = 0L;
    static String remainingText = "";
    PendingActionTask pendingTask;
    Timer timer = new Timer();

    // Runs the pending action once the start delay has passed.
    static class PendingActionTask extends TimerTask {
        private final PaintCanvas4 owner;

        PendingActionTask(PaintCanvas4 owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // pendingAction is checked again because it may have changed during the one-second
            // delay.
            if (PaintCanvas4.pendingAction) {
                try {
                    // Cancelling stops the timer thread after this task returns. A cancelled
                    // java.util.Timer accepts no further schedules.
                    owner.timer.cancel();
                } catch (Exception e) {}
                owner.runPendingAction();
            }
        }
    }

    public void doubleImageSize() {
        int one = 1;
        ResizeDialog.targetWidth = imageWidth * 2;
        ResizeDialog.targetHeight = imageHeight * 2;
        resizeImage();
        imageWidth = ResizeDialog.targetWidth;
        imageHeight = ResizeDialog.targetHeight;
        // The view follows the image size but never exceeds maxViewWidth or maxViewHeight.
        if (imageWidth < PaintCanvas3.maxViewWidth + 1) {
            PaintCanvas3.viewWidth = imageWidth;
        } else {
            PaintCanvas3.viewWidth = PaintCanvas3.maxViewWidth;
        }
        if (imageHeight < PaintCanvas3.maxViewHeight + 1) {
            PaintCanvas3.viewHeight = imageHeight;
        } else {
            PaintCanvas3.viewHeight = PaintCanvas3.maxViewHeight;
        }
        // Setting pendingAction makes the next full paint run prepareImage and the pending action.
        pendingAction = true;
        resetView();
        // This is evaluated before the selection is clipped, using the visible area rather than
        // the selection.
        int outOfRange = (PaintCanvas3.scrollX + PaintCanvas3.visibleWidth > imageWidth - 1 ? 1 : 0)
                | (PaintCanvas3.scrollY + PaintCanvas3.visibleHeight <= imageHeight - 1 ? 0 : one);
        // This clips the selection so that scrollX + selectionWidth is at most imageWidth - 1, and
        // likewise for the height.
        if (PaintCanvas3.scrollX + selectionWidth > imageWidth - 1) {
            selectionWidth = imageWidth - 1 - PaintCanvas3.scrollX;
        }
        if (PaintCanvas3.scrollY + selectionHeight > imageHeight - 1) {
            selectionHeight = imageHeight - 1 - PaintCanvas3.scrollY;
        }
        if (outOfRange != 0) {
            Layout.resetScroll();
        }
    }

    // Deletes the numbered bitmaps 0.bmp .. 255.bmp next to the selected file.
    public void deleteFrameFiles() {
        new FileAccess();
        try {
            String path = FileBrowser.pendingPath;
            // With an empty pending path nothing is deleted and no alert is shown.
            if (!path.equals("")) {
                String dir = "";
                // dir keeps its trailing slash. If the path has no slash, dir stays empty.
                for (int index = path.length() - 1; index >= 0; index--) {
                    if (path.substring(index, index + 1).equals("/")) {
                        index++;
                        dir = path.substring(0, index);
                        break;
                    }
                }
                progressTitle = Strings.get(587);
                progressText = Strings.get(50);
                progressValue = 0;
                progressMax = 255;
                updateProgress();
                loopX = 0;
                while (loopX < 256) {
                    // Only files whose size query is non-negative are deleted. An exception stops
                    // the loop and shows the error alert.
                    if (FileAccess.queryFileSize(dir + Integer.toString(loopX) + ".bmp") >= 0) {
                        FileAccess.deleteFile(dir + Integer.toString(loopX) + ".bmp");
                    }
                    progressValue = loopX;
                    updateProgress();
                    loopX++;
                }
                return;
            }
        } catch (Exception e) {
            Alerts.show(PaintCanvas3.display, Alerts.errorType, Strings.get(424), Strings.get(425), Strings.get(426),
                    Strings.get(427), Strings.get(428), Strings.get(429));
        }
    }

    // Darkens pixels at the given offset from background pixels in the region.
    public void applyShadow(int offsetX, int offsetY) {
        progressTitle = Strings.get(222);
        progressText = Strings.get(215);
        progressValue = 0;
        progressMax = regionHeight - 1;
        updateProgress();
        Graphics graphics = canvasImage.getGraphics();
        loopY = 0;
        while (loopY < regionHeight) {
            loopX = 0;
            while (loopX < regionWidth) {
                int insideRight = loopX + regionLeft + offsetX < imageWidth ? 1 : 0;
                int inside = (loopX + regionLeft + offsetX > -1 ? 1 : 0) & insideRight
                        & (loopY + regionTop + offsetY < imageHeight ? 1 : 0);
                // Only the target pixel at the offset is bounds-checked. The source pixel is taken
                // from inside the region. A target is darkened only when its source is background
                // and the target itself is not.
                if (((loopY + regionTop + offsetY > -1 ? 1 : 0) & inside) != 0
                        && ((pixelAt(loopX + regionLeft, loopY + regionTop) == backgroundColor ? 1 : 0)
                        & (pixelAt(regionLeft + loopX + offsetX, loopY + regionTop + offsetY) != backgroundColor ? 1 : 0)) != 0) {
                    setPixel(loopX + regionLeft + offsetX, loopY + regionTop + offsetY,
                            mixColors(0, 0, 0, pixelAt(regionLeft + loopX + offsetX, loopY + regionTop + offsetY)));
                    // In buffer mode, the change is also drawn onto canvasImage so the display
                    // matches the buffer.
                    if (PaintCanvas3.bufferMode) {
                        graphics.setColor(toDisplayColor(pixelAt(loopX + regionLeft + offsetX, loopY + regionTop + offsetY)));
                        graphics.fillRect(loopX + regionLeft + offsetX, loopY + regionTop + offsetY, 1, 1);
                    }
                }
                loopX++;
            }
            progressValue = loopY;
            updateProgress();
            loopY++;
        }
    }

    public int sinDeg(int degrees) {
        // Math.abs folds negative angles to an index in 0..359 without changing sign. For example,
        // sinDeg(-30) reads the same entry as sinDeg(30).
        return sinTable[Math.abs(degrees % 360)];
    }

    // Packs the numbered bitmaps 0.bmp .. 255.bmp into one file of 16-bit row masks per glyph.
    public void buildFontFile() {
        new FileAccess();
        try {
            String path = FileBrowser.pendingPath;
            if (!path.equals("")) {
                String dir = "";
                for (int index = path.length() - 1; index >= 0; index--) {
                    if (path.substring(index, index + 1).equals("/")) {
                        index++;
                        dir = path.substring(0, index);
                        break;
                    }
                }
                int fileCount = 0;
                progressTitle = Strings.get(592);
                progressText = Strings.get(50);
                progressValue = 0;
                progressMax = 255;
                updateProgress();
                loopX = 0;
                // The first pass only counts the files, so the second pass can show progress
                // against the real total.
                while (loopX < 256) {
                    if (FileAccess.queryFileSize(dir + Integer.toString(loopX) + ".bmp") >= 0) {
                        fileCount++;
                    }
                    progressValue = loopX;
                    updateProgress();
                    loopX++;
                }
                progressTitle = Strings.get(586);
                progressText = Strings.get(50);
                progressValue = 0;
                progressMax = fileCount;
                updateProgress();
                int written = 0;
                try {
                    // Any existing output file is removed first, so the output is rebuilt from
                    // scratch.
                    if (FileAccess.queryFileSize(dir + fileName) >= 0) {
                        FileAccess.deleteFile(dir + fileName);
                    }
                } catch (Exception e) {}
                int outFile = FileAccess.createFile(dir + fileName);
                boolean firstImage = true;
                byte[] pair = new byte[2];
                int glyphHeight = 0;
                for (int code = 0; code < 256; code++) {
                    if (FileAccess.queryFileSize(dir + Integer.toString(code) + ".bmp") >= 0) {
                        int inFile = FileAccess.openFile(dir + Integer.toString(code) + ".bmp");
                        int size = FileAccess.fileSize(inFile);
                        byte[] data = new byte[size];
                        FileAccess.readBuffer(inFile, data, 0, size);
                        FileAccess.closeInput(inFile);
                        // A bitmap that fails to decode is skipped without an alert, and the
                        // remaining codes are still processed.
                        try {
                            Image image = Image.createImage(data, 0, data.length);
                            int width = image.getWidth();
                            // the first image sets the glyph height for the whole file
                            if (firstImage) {
                                firstImage = false;
                                glyphHeight = image.getHeight();
                                // The file begins with the glyph height as a little-endian 16-bit
                                // value, taken from the first bitmap found. For example, height
                                // 300 is written as bytes 44, 1.
                                pair[0] = (byte) (glyphHeight % 256);
                                pair[1] = (byte) (glyphHeight / 256);
                                FileAccess.writeBuffer(outFile, pair, 0, 2);
                            }
                            try {
                                int height = image.getHeight();
                                int[] pixels = new int[width * height];
                                image.getRGB(pixels, 0, width, 0, 0, width, height);
                                // A zero width or zero glyph height writes no record for this
                                // code. The file still counts toward progress.
                                if (glyphHeight > 0 && width > 0) {
                                    // Each glyph record is: the character code as one byte plus a
                                    // zero byte, then the width, then the words per row, then
                                    // glyphHeight rows of that many words, all little-endian.
                                    pair[0] = (byte) code;
                                    pair[1] = 0;
                                    FileAccess.writeBuffer(outFile, pair, 0, 2);
                                    pair[0] = (byte) (width % 256);
                                    pair[1] = (byte) (width / 256);
                                    FileAccess.writeBuffer(outFile, pair, 0, 2);
                                    // The number of 16-bit words per row is ceil(width / 16). For
                                    // example, width 20 gives (19 / 16) + 1 = 2 words, and width
                                    // 16 gives 1.
                                    pair[0] = (byte) (((width - 1) / 16 + 1) % 256);
                                    pair[1] = (byte) (((width - 1) / 16 + 1) / 256);
                                    FileAccess.writeBuffer(outFile, pair, 0, 2);
                                    for (int row = 0; row < glyphHeight; row++) {
                                        loopX = 0;
                                        while (loopX < (width - 1) / 16 + 1) {
                                            int mask = 0;
                                            for (int bit = 0; bit < 16; bit++) {
                                                // Bits past the glyph width stay 0. So do rows past
                                                // this bitmap's own height, which pads shorter
                                                // bitmaps. Rows beyond glyphHeight are never
                                                // written, so taller bitmaps are cut off.
                                                if (loopX * 16 + bit < width && row < height) {
                                                    // getRGB returns ARGB values, and alpha is ignored
                                                    // here. A pixel counts as dark only when all three
                                                    // channels are below 128.
                                                    int blue = pixels[width * row + loopX * 16 + bit] & 0xff;
                                                    int green = pixels[width * row + loopX * 16 + bit] >> 8 & 0xff;
                                                    int red = pixels[width * row + loopX * 16 + bit] >> 16 & 0xff;
                                                    // dark pixels set their bit
                                                    if (blue < 128 && green < 128 && red < 128) {
                                                        // Bit n stands for column loopX * 16 + n. With bit
                                                        // at most 15 the mask stays within 0..65535 and fits
                                                        // the two bytes written below.
                                                        mask += pow(2, bit);
                                                    }
                                                }
                                            }
                                            pair[0] = (byte) (mask % 256);
                                            pair[1] = (byte) (mask / 256);
                                            FileAccess.writeBuffer(outFile, pair, 0, 2);
                                            loopX++;
                                        }
                                    }
                                }
                            } catch (Exception e) {}
                        } catch (Exception e) {}
                        // written counts every existing file, decoded or not, so progressValue
                        // ends at fileCount.
                        written++;
                        progressValue = written;
                        updateProgress();
                    }
                }
                FileAccess.closeOutput(outFile);
                return;
            }
        } catch (Exception e) {
            Alerts.show(PaintCanvas3.display, Alerts.errorType, Strings.get(424), Strings.get(425), Strings.get(426),
                    Strings.get(427), Strings.get(428), Strings.get(429));
        }
    }

    public void applyDefaultLevels() {
        prepareFilter();
        FilterSettings.levels[0] = 50;
        FilterSettings.levels[1] = 40;
        FilterSettings.levels[2] = 30;
        applyLevels();
    }

    @Override
    protected void paint(Graphics graphics) {
        // A redraw-only paint skips the size check, the pending action and the progress overlay.
        if (ScreenState.redrawOnly) {
            ScreenState.redrawOnly = false;
            Painter.drawScreen(graphics);
        } else {
            if (((PaintCanvas3.lastWidth != getWidth() ? 1 : 0) | (PaintCanvas3.lastHeight != getHeight() ? 1 : 0)) != 0) {
                Layout.onSizeChanged(getWidth(), getHeight());
            }
            Painter.drawScreen(graphics);
            // The pending action runs on every full paint while pendingAction stays true.
            if (pendingAction) {
                prepareImage();
                if (!PaintCanvas3.delayedStart) {
                    runPendingAction();
                } else {
                    // startTime is placed one second ahead to match the timer delay, so the time
                    // estimate ignores the wait.
                    startTime = System.currentTimeMillis() + 1000;
                    pendingTask = new PendingActionTask(this);
                    timer.schedule(pendingTask, 1000L);
                }
            }
            if (showProgress) {
                Painter.drawTitle(graphics, progressTitle, PaintCanvas3.display);
                // These checks compare String references, not contents.
                if (progressText == Strings.get(230)) {
                    graphics.drawImage(Icons.images[2], 5, Painter.lineHeight() + 6, 20);
                } else if (progressText == Strings.get(231)) {
                    graphics.drawImage(Icons.images[1], 5, Painter.lineHeight() + 6, 20);
                } else {
                    graphics.drawImage(Icons.images[3], 5, Painter.lineHeight() + 6, 20);
                }
                Painter.drawText(graphics, progressText, PaintCanvas3.screenWidth - 3, Painter.lineHeight() + 6, 24, 0, 0, 0, true);
                Painter.drawProgressBar(graphics, 10, PaintCanvas3.screenHeight - Painter.lineHeight() * 2 - 7,
                        PaintCanvas3.screenWidth - 11, PaintCanvas3.screenHeight - Painter.lineHeight() - 5, progressMax,
                        progressValue);
                currentTime = System.currentTimeMillis();
                if (progressMax != 0) {
                    // This is integer percent. When progressMax is 0, percentDone keeps its value
                    // from the last progress run because it is static.
                    percentDone = progressValue * 100 / progressMax;
                }
                if (percentDone != 0) {
                    // estimated remaining time from the elapsed time and the percentage done
                    remainingSeconds = (100 - percentDone) * (currentTime - startTime) / (1000 * percentDone);
                    remainingText = PaintCanvas3.padTime(Long.toString(remainingSeconds / 3600)) + ":"
                            + PaintCanvas3.padTime(Long.toString(remainingSeconds / 60 % 60)) + ":"
                            + PaintCanvas3.padTime(Long.toString(remainingSeconds % 60));
                    Painter.drawText(graphics, remainingText, PaintCanvas3.screenWidth / 2,
                            PaintCanvas3.screenHeight - Painter.lineHeight() * 2 - 10, 33, 0, 0, 0, true);
                }
            }
        }
    }

    // Builds a black and white mask image from the marked cells.
    public void createMaskImage() {
        PaintCanvas3.maskImage = Image.createImage(imageWidth, imageHeight);
        PaintCanvas3.maskGraphics = PaintCanvas3.maskImage.getGraphics();
        PaintCanvas3.maskWidth = imageWidth;
        PaintCanvas3.maskHeight = imageHeight;
        PaintCanvas3.hasMask = true;
        Graphics maskGraphics = PaintCanvas3.maskGraphics;
        showProgress = true;
        progressTitle = Strings.get(680);
        progressText = Strings.get(50);
        progressValue = 0;
        progressMax = imageHeight - 1;
        updateProgress();
        // The busy flag is held for the whole loop and cleared before the progress display is
        // hidden.
        PaintCanvas3.setBusy(true);
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                int color;
                // Selected cells become black and all others white.
                if (PaintCanvas3.cellValue(x, y) != Marker.selected) {
                    color = makeColor(255, 255, 255);
                } else {
                    color = makeColor(0, 0, 0);
                }
                setMaskPixel(x, y, color);
                if (PaintCanvas3.bufferMode) {
                    maskGraphics.setColor(toDisplayColor(color));
                    maskGraphics.fillRect(x, y, 1, 1);
                }
            }
            progressValue = y;
            updateProgress();
        }
        PaintCanvas3.setBusy(false);
        showProgress = false;
    }

    public void repaintNow() {
        repaint();
        // serviceRepaints blocks until the queued paint has finished, so the screen is current
        // when this returns.
        serviceRepaints();
    }

    // Lightens the top and left edges and darkens the bottom and right edges of the region.
    public void drawBevel() {
        progressTitle = Strings.get(214);
        progressText = Strings.get(215);
        progressValue = 0;
        // Progress runs 0..regionWidth-1 over the columns, then
        // regionWidth..regionWidth+regionHeight-2 over the rows.
        progressMax = regionWidth - 1 + regionHeight - 1;
        updateProgress();
        // Factors are applied as value * f / 4 or value * 4 / f. Strong mode with red 100 gives:
        // top edge 150, second row 200, bottom edge 50, second-from-bottom 66. Weak mode gives 75,
        // 50, 200 and 133, so top/left darken and bottom/right lighten.
        if (BevelOptions.strong) {
            hardShade = 8;
            softShade = 6;
        } else {
            hardShade = 2;
            softShade = 3;
        }
        loopX = regionLeft;
        while (loopX < regionLeft + regionWidth) {
            setPixel(loopX, regionTop,
                    makeColor(clampByte(redOf(pixelAt(loopX, regionTop)) * softShade / 4),
                    clampByte(greenOf(pixelAt(loopX, regionTop)) * softShade / 4),
                    clampByte(blueOf(pixelAt(loopX, regionTop)) * softShade / 4)));
            // The bottom edge skips the first and last columns, which the column pass below
            // shades.
            if (((loopX > regionLeft ? 1 : 0) & (loopX < regionLeft + regionWidth - 1 ? 1 : 0)) != 0) {
                setPixel(loopX, regionTop + regionHeight - 1,
                        makeColor(clampByte(redOf(pixelAt(loopX, regionTop + regionHeight - 1)) * 4 / hardShade),
                        clampByte(greenOf(pixelAt(loopX, regionTop + regionHeight - 1)) * 4 / hardShade),
                        clampByte(blueOf(pixelAt(loopX, regionTop + regionHeight - 1)) * 4 / hardShade)));
            }
            if (loopX > regionLeft) {
                setPixel(loopX, regionTop + 1,
                        makeColor(clampByte(redOf(pixelAt(loopX, regionTop + 1)) * hardShade / 4),
                        clampByte(greenOf(pixelAt(loopX, regionTop + 1)) * hardShade / 4),
                        clampByte(blueOf(pixelAt(loopX, regionTop + 1)) * hardShade / 4)));
            }
            if (((loopX > regionLeft + 1 ? 1 : 0) & (loopX < regionLeft + regionWidth - 1 ? 1 : 0)) != 0) {
                setPixel(loopX, regionTop + regionHeight - 2,
                        makeColor(clampByte(redOf(pixelAt(loopX, regionTop + regionHeight - 2)) * 4 / softShade),
                        clampByte(greenOf(pixelAt(loopX, regionTop + regionHeight - 2)) * 4 / softShade),
                        clampByte(blueOf(pixelAt(loopX, regionTop + regionHeight - 2)) * 4 / softShade)));
            }
            progressValue = loopX - regionLeft;
            updateProgress();
            loopX++;
        }
        // Starting at regionTop + 1 keeps the top corners, already shaded by the row pass, from
        // being scaled again.
        loopY = regionTop + 1;
        while (loopY < regionTop + regionHeight) {
            setPixel(regionLeft, loopY,
                    makeColor(clampByte(redOf(pixelAt(regionLeft, loopY)) * softShade / 4),
                    clampByte(greenOf(pixelAt(regionLeft, loopY)) * softShade / 4),
                    clampByte(blueOf(pixelAt(regionLeft, loopY)) * softShade / 4)));
            setPixel(regionLeft + 1, loopY,
                    makeColor(clampByte(redOf(pixelAt(regionLeft + 1, loopY)) * hardShade / 4),
                    clampByte(greenOf(pixelAt(regionLeft + 1, loopY)) * hardShade / 4),
                    clampByte(blueOf(pixelAt(regionLeft + 1, loopY)) * hardShade / 4)));
            setPixel(regionLeft + regionWidth - 1, loopY,
                    makeColor(clampByte(redOf(pixelAt(regionLeft + regionWidth - 1, loopY)) * 4 / hardShade),
                    clampByte(greenOf(pixelAt(regionLeft + regionWidth - 1, loopY)) * 4 / hardShade),
                    clampByte(blueOf(pixelAt(regionLeft + regionWidth - 1, loopY)) * 4 / hardShade)));
            // The inner right column starts two rows down, below the second row shaded above.
            if (loopY > regionTop + 1) {
                setPixel(regionLeft + regionWidth - 2, loopY,
                        makeColor(clampByte(redOf(pixelAt(regionLeft + regionWidth - 2, loopY)) * 4 / softShade),
                        clampByte(greenOf(pixelAt(regionLeft + regionWidth - 2, loopY)) * 4 / softShade),
                        clampByte(blueOf(pixelAt(regionLeft + regionWidth - 2, loopY)) * 4 / softShade)));
            }
            progressValue = regionWidth - 1 + loopY - regionTop;
            updateProgress();
            loopY++;
        }
    }

    // Replaces the used palette color that is closest to another used color with that one.
    public void mergeClosestColors() {
        if (PaintCanvas3.bufferMode) {
            // This is a reference comparison. The progress display is set up only when
            // progressText holds that very String object, and the same test gates updates below.
            if (progressText == Strings.get(478)) {
                showProgress = true;
                progressTitle = Strings.get(478);
                progressValue = 0;
                progressMax = 16;
                updateProgress();
            }
            boolean[] used = new boolean[256];
            loopX = 0;
            while (loopX < 256) {
                used[loopX] = false;
                loopX++;
            }
            loopY = 0;
            while (loopY < imageHeight) {
                loopX = 0;
                while (loopX < imageWidth) {
                    // toUnsigned maps the signed byte to a palette slot in 0..255.
                    used[toUnsigned(PaintCanvas3.pixelIndices[loopX][loopY])] = true;
                    loopX++;
                }
                loopY++;
            }
            int[] nearestDistance = new int[256];
            int[] nearestIndex = new int[256];
            loopX = 0;
            while (loopX < 256) {
                nearestDistance[loopX] = Integer.MAX_VALUE;
                nearestIndex[loopX] = 0;
                loopX++;
            }
            loopX = 0;
            while (loopX < 256) {
                loopY = 0;
                while (loopY < 256) {
                    boolean firstUsed = used[loopX];
                    boolean bothUsed = used[loopY] & firstUsed & loopY != loopX;
                    // The non-short-circuit & calls colorDistance for every pair, even unused
                    // ones.
                    if (colorDistance(loopX, loopY) < nearestDistance[loopX] & bothUsed) {
                        nearestDistance[loopX] = colorDistance(loopX, loopY);
                        nearestIndex[loopX] = loopY;
                    }
                    loopY++;
                }
                if (progressText == Strings.get(478)) {
                    // loopX / 16 runs 0..15 across the 256 outer steps, matching progressMax of
                    // 16.
                    progressValue = loopX / 16;
                    updateProgress();
                }
                loopX++;
            }
            loopX = 0;
            // bestIndex stays 256 unless some colour found a partner closer than
            // Integer.MAX_VALUE. That requires at least two different used indices.
            int bestIndex = 256;
            int bestDistance = Integer.MAX_VALUE;
            while (loopX < 256) {
                if (nearestDistance[loopX] < bestDistance) {
                    bestDistance = nearestDistance[loopX];
                    bestIndex = loopX;
                }
                loopX++;
            }
            loopX = 0;
            while (loopX < imageWidth) {
                loopY = 0;
                while (loopY < imageHeight) {
                    // Every pixel using the nearest partner of bestIndex is rewritten to
                    // bestIndex, so that partner drops out of the image.
                    if (toUnsigned(PaintCanvas3.pixelIndices[loopX][loopY]) == nearestIndex[bestIndex]) {
                        PaintCanvas3.pixelIndices[loopX][loopY] = (byte) bestIndex;
                    }
                    loopY++;
                }
                loopX++;
            }
        }
    }

    public void fillRegion(int color) {
        if (PaintCanvas3.bufferMode) {
            loopY = regionTop;
            while (loopY < regionTop + regionHeight) {
                loopX = regionLeft;
                while (loopX < regionLeft + regionWidth) {
                    setPixel(loopX, loopY, color);
                    loopX++;
                }
                loopY++;
            }
        }
        // canvasImage is always filled. The per-pixel buffer is written only in buffer mode.
        Graphics graphics = canvasImage.getGraphics();
        graphics.setColor(toDisplayColor(color));
        graphics.fillRect(regionLeft, regionTop, regionWidth, regionHeight);
    }
}

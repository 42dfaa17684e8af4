package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The filters work on the area from originX, originY, width by gridHeight, and use the static
 * rowIndex and colIndex as loop counters, so anything changing them mid-pass disturbs that pass.
 */
public class PaintCanvas4 extends Canvas implements CommandListener {
    static int bytesPerRow;
    static byte[] archiveData;
    static int frameCount;
    static byte[] palette;
    static int rowIndex;
    static int colIndex;
    static int imageHeight;
    static int width;
    static int originY;
    static int charIndex;
    static Image backBuffer;
    static int originX;
    static int backColor;
    static int cellLimit;
    static int imageWidth;
    static byte[][] tileData;
    static int imageHeight2;
    static byte[][] pixels;
    static int backColor2;
    static int gridHeight;
    static int baseName;
    static int emptyColor;
    static int fileSize;
    static boolean enabled = true;
    static String statusText = "";
    static boolean busy = false;
    static String progressTitle = "";
    static String progressText = "";
    static int progressValue = 0;
    static int progressMax = 0;
    static int[] lookupTable = new int[256];
    static int archiveHandle = 0;
    static int archiveLength = 0;
    static int imageCount = 0;
    static int readPos = 0;
    static int byteCount = 0;
    FrameTask frameTask;
    public int pixelSize = 1;

    public void applySmooth() {
	progressTitle=Texts.get(506);
	progressText=Texts.get(575);
	progressValue=0;
	progressMax=imageHeight2-1;
	updateProgress();
	setEngineSize(width,gridHeight);
	// Maps the raw setting onto 0..100, e.g. 505 becomes 50. The shared cellLimit keeps the mapped
	// value after the call.
	cellLimit=(cellLimit-5)/10;
	PaintCanvas3.setRepeatArmed(true);
	rowIndex=0;
	while(rowIndex<imageHeight2) {
	    colIndex=0;
	    while(colIndex<imageWidth) {
		setPixel(colIndex,rowIndex,pixelIndexAt(colIndex,rowIndex));
		colIndex++;
	    }
	    progressValue=rowIndex;
	    updateProgress();
	    rowIndex++;
	}
	PaintCanvas3.setRepeatArmed(false);
	progressTitle=Texts.get(506);
	progressText=Texts.get(215);
	progressValue=0;
	progressMax=gridHeight-1;
	updateProgress();
	for(rowIndex=originY;rowIndex<originY+gridHeight;rowIndex++) {
	    for(colIndex=originX;colIndex<originX+width;colIndex++) {
		// sum the colours of the up to eight neighbours inside the area
		int sumRed=0;
		int sumGreen=0;
		int sumBlue=0;
		int count=0;
		if(rowIndex>originY) {
		    sumRed+=redOf(relativeIndexAt(colIndex,rowIndex-1));
		    sumGreen+=green(relativeIndexAt(colIndex,rowIndex-1));
		    sumBlue+=blueOf(relativeIndexAt(colIndex,rowIndex-1));
		    count++;
		}
		if(rowIndex<originY+gridHeight-1) {
		    sumRed+=redOf(relativeIndexAt(colIndex,rowIndex+1));
		    sumGreen+=green(relativeIndexAt(colIndex,rowIndex+1));
		    sumBlue+=blueOf(relativeIndexAt(colIndex,rowIndex+1));
		    count++;
		}
		if(colIndex>originX) {
		    sumRed+=redOf(relativeIndexAt(colIndex-1,rowIndex));
		    sumGreen+=green(relativeIndexAt(colIndex-1,rowIndex));
		    sumBlue+=blueOf(relativeIndexAt(colIndex-1,rowIndex));
		    count++;
		}
		if(colIndex<originX+width-1) {
		    sumRed+=redOf(relativeIndexAt(colIndex+1,rowIndex));
		    sumGreen+=green(relativeIndexAt(colIndex+1,rowIndex));
		    sumBlue+=blueOf(relativeIndexAt(colIndex+1,rowIndex));
		    count++;
		}
		// Diagonals require both bounds, so a corner pixel has 3 neighbours and an edge pixel 5.
		if(rowIndex>originY&colIndex>originX) {
		    sumRed+=redOf(relativeIndexAt(colIndex-1,rowIndex-1));
		    sumGreen+=green(relativeIndexAt(colIndex-1,rowIndex-1));
		    sumBlue+=blueOf(relativeIndexAt(colIndex-1,rowIndex-1));
		    count++;
		}
		if(rowIndex<originY+gridHeight-1&colIndex<originX+width-1) {
		    sumRed+=redOf(relativeIndexAt(colIndex+1,rowIndex+1));
		    sumGreen+=green(relativeIndexAt(colIndex+1,rowIndex+1));
		    sumBlue+=blueOf(relativeIndexAt(colIndex+1,rowIndex+1));
		    count++;
		}
		if(colIndex>originX&rowIndex<originY+gridHeight-1) {
		    sumRed+=redOf(relativeIndexAt(colIndex-1,rowIndex+1));
		    sumGreen+=green(relativeIndexAt(colIndex-1,rowIndex+1));
		    sumBlue+=blueOf(relativeIndexAt(colIndex-1,rowIndex+1));
		    count++;
		}
		if(colIndex<originX+width-1&rowIndex>originY) {
		    sumRed+=redOf(relativeIndexAt(colIndex+1,rowIndex-1));
		    sumGreen+=green(relativeIndexAt(colIndex+1,rowIndex-1));
		    sumBlue+=blueOf(relativeIndexAt(colIndex+1,rowIndex-1));
		    count++;
		}
		int red=redOf(relativeIndexAt(colIndex,rowIndex));
		int grn=green(relativeIndexAt(colIndex,rowIndex));
		int blue=blueOf(relativeIndexAt(colIndex,rowIndex));
		// average is the grey level of all neighbours over all three channels. Each channel moves
		// away from it by (100-cellLimit)/20 of the difference: cellLimit 50, red 120, average 100
		// gives 120+50*20/20 = 170. The area needs at least two pixels; a single pixel has count 0
		// and the division throws.
		int average=(sumBlue+sumGreen+sumRed)/(count*3);
		red=(100-cellLimit)*(red-average)/20+red;
		grn=(100-cellLimit)*(grn-average)/20+grn;
		blue=(100-cellLimit)*(blue-average)/20+blue;
		// With dualBuffer the result is staged at area-relative coordinates and reaches the canvas
		// only in the copy after the pass. Otherwise each pixel goes to the canvas at once, before
		// its right and lower neighbours are read.
		if(PaintCanvas3.dualBuffer) {
		    setPixel(colIndex-originX,rowIndex-originY,makeColor(clampByte(red),clampByte(grn),clampByte(blue)));
		} else
		    putPixel(colIndex,rowIndex,makeColor(clampByte(red),clampByte(grn),clampByte(blue)));
	    }
	    progressValue=rowIndex-originY;
	    updateProgress();
	}
	if(PaintCanvas3.dualBuffer) {
	    for(rowIndex=originY;rowIndex<originY+gridHeight;rowIndex++) {
		for(colIndex=originX;colIndex<originX+width;colIndex++)
		    putPixel(colIndex,rowIndex,sampleAt(colIndex-originX,rowIndex-originY));
	    }
	}
	flushEngine();
    }

    public void fillEmptyCells() {
	progressTitle=Texts.get(227);
	progressText=Texts.get(215);
	progressValue=0;
	progressMax=width-1;
	updateProgress();
	Graphics graphics=backBuffer.getGraphics();
	graphics.setColor(indexToColor(backColor));
	PaintCanvas3.setRepeatArmed(true);
	for(colIndex=originX;colIndex<originX+width;colIndex++) {
	    for(rowIndex=originY;rowIndex<originY+gridHeight;rowIndex++) {
		// Compares palette indices, so only exact emptyColor pixels are replaced.
		if(pixelIndexAt(colIndex,rowIndex)==emptyColor) {
		    putPixel(colIndex,rowIndex,backColor);
		    if(PaintCanvas3.dualBuffer)
			graphics.fillRect(colIndex,rowIndex,1,1);
		}
	    }
	    progressValue=colIndex-originX;
	    updateProgress();
	}
	PaintCanvas3.setRepeatArmed(false);
    }

    public void exportBitmaps() {
        new FileAccess();
	try {
	    String path=FileBrowser.pendingPath;
	    if(!path.equals("")) {
		byte[] bytes = new byte[350];
		int pos=path.length()-1;
		String folder;
		// folder part of the path, up to and including the last slash
		while(true) {
		    if(pos<0) {
			folder="";
			break;
		    }
		    if((path.substring(pos,pos+1)).equals("/")) {
			pos++;
			folder=path.substring(0,pos);
			break;
		    }
		    pos--;
		}
		archiveHandle=FileAccess.createFile(FileBrowser.pendingPath);
		archiveLength=FileAccess.available(archiveHandle);
		archiveData=null;
		archiveData=new byte[archiveLength];
		FileAccess.readInto(archiveHandle, archiveData, 0,archiveLength);
		FileAccess.closeFile(archiveHandle);
		// Little-endian row count shared by all entries.
		imageCount=toUnsigned(archiveData[0])+toUnsigned(archiveData[1])*256;
		readPos = 2;
		for(int i=0;i<256; i++)
		    lookupTable[i]=0;
		int entries = 0;
		while(readPos<(archiveLength-2)) {
		    // A repeated code keeps only its last entry. 0 marks an absent code, which is
		    // unambiguous because entries start at offset 2 or later.
		    lookupTable[toUnsigned(archiveData[readPos])]=readPos;
		    int entryCode=toUnsigned(archiveData[readPos]);
		    entries++;
		    readPos+=4;
		    byteCount=toUnsigned(archiveData[readPos])+toUnsigned(archiveData[readPos+1])*256;
		    if(byteCount!=0) {
			// An entry is 6 header bytes (code at +0, width at +2, words per row at +4) followed
			// by imageCount rows of byteCount words. readPos stands at +4 here, so 2 plus the data
			// size reaches the next entry: 3 words and 16 rows give 96 data bytes.
			readPos+=byteCount*2*imageCount;
			readPos+=2;
		    } else {
			// A zero-size entry is dropped and the zero bytes after it are skipped.
			lookupTable[entryCode]=0;
			while(readPos<archiveLength-2&archiveData[readPos]==0)
			    readPos++;
		    }
		}
		imageHeight=imageCount;
		progressTitle=Texts.get(585);
		progressText=Texts.get(50);
		progressValue=0;
		progressMax=entries;
		updateProgress();
		int written=0;
		for(int code=0;code<256; code++) {
		    if(lookupTable[code]!=0) {
			// An old file for the code is deleted even when the width is 0 and nothing new is
			// written.
			if(FileAccess.queryFileSize(((folder+Integer.toString(code))+".bmp"))>=0)
			    FileAccess.deleteFile(((folder+Integer.toString(code))+".bmp"));
			backColor2=toUnsigned(archiveData[lookupTable[code]+2])+toUnsigned(archiveData[lookupTable[code]+3])*256;
			byteCount=toUnsigned(archiveData[lookupTable[code]+4])+toUnsigned(archiveData[lookupTable[code]+5])*256;
			if(backColor2>0) {
			    int handle=FileAccess.createFile((folder+Integer.toString(code))+".bmp");
			    // Row size is ceil(width/8) padded to a multiple of 4, times the height. Example:
			    // width 10, height 12 gives 2 bytes, padded to 4, 48 data bytes, and fileSize
			    // 54+48+8 = 110.
			    bytesPerRow=(backColor2-1)/8+1;
			    if(bytesPerRow%4!=0)
				bytesPerRow+=4-bytesPerRow%4;
			    bytesPerRow*=imageHeight;
			    fileSize=54+bytesPerRow+8;
			    // 1-bit BMP: file header, info header and a black/white palette
			    bytes[0]=66;
			    bytes[1]=77;
			    bytes[2]=(byte)(fileSize&255);
			    bytes[3]=(byte)(fileSize>>8&255);
			    bytes[4]=(byte)(fileSize>>16&255);
			    bytes[5]=(byte)(fileSize>>24&255);
			    // 54 header bytes plus the 8-byte, two-entry palette put the pixel data at 62.
			    bytes[10]=62;
			    bytes[14]=40;
			    bytes[18]=(byte)(backColor2&255);
			    bytes[19]=(byte)(backColor2>>8&255);
			    bytes[20]=(byte)(backColor2>>16&255);
			    bytes[21]=(byte)(backColor2>>24&255);
			    // A positive height means the stored rows are bottom-up. Palette entry 0 stays
			    // black; entry 1, bytes 58 to 60, is white.
			    bytes[22]=(byte)(imageHeight&255);
			    bytes[23]=(byte)(imageHeight>>8&255);
			    bytes[24]=(byte)(imageHeight>>16&255);
			    bytes[25]=(byte)(imageHeight>>24&255);
			    bytes[26]=1;
			    bytes[28]=1;
			    bytes[34]=(byte)(bytesPerRow&255);
			    bytes[35]=(byte)(bytesPerRow>>8&255);
			    bytes[36]=(byte)(bytesPerRow>>16&255);
			    bytes[37]=(byte)(bytesPerRow>>24&255);
			    bytes[58]=-1;
			    bytes[59]=-1;
			    bytes[60]=-1;
			    FileAccess.writeBytes(handle,bytes,0,62);
			    int rowBytes=(backColor2-1)/8+1;
			    if(rowBytes%4!=0)
				rowBytes+=4-rowBytes%4;
			    // bitmap rows are written bottom-up
			    for(int row=0;row<imageHeight;row++) {
				int bits=0;
				// Clearing all 350 bytes keeps unset header fields zero when the buffer is reused
				// for the next file. Padded rows must fit, so widths up to 2784 pixels.
				for(int i=0;i<350;i++)
				    bytes[i]=0;
				for(int x=0;x<backColor2;x++) {
				    // Source rows are stored top-down as byteCount little-endian 16-bit words from
				    // offset 6 of the entry, so BMP row `row` reads source row imageHeight-row-1,
				    // and pixel x is bit x%16 of word x/16. A set source bit leaves 0 (black); a
				    // clear one sets bit 7-x%8, leftmost pixel highest.
				    if(!isBitSet((toUnsigned(archiveData[lookupTable[code]+(imageHeight-row-1)*byteCount*2+x/16*2+6])+256*toUnsigned(archiveData[lookupTable[code]+(imageHeight-row-1)*byteCount*2+x/16*2+7])),x%16))
					bits+=pow(2,7-x%8);
				    // Flushes every 8 pixels and after the last, so a partial last byte keeps its
				    // pixels in the high bits.
				    if((x+1)%8==0|x==backColor2-1) {
					bytes[x/8]=(byte)bits;
					bits=0;
				    }
				}
				FileAccess.writeBytes(handle,bytes,0,rowBytes);
			    }
			    FileAccess.closeFile(handle);
			}
			written++;
			progressValue=written;
			updateProgress();
		    }
		}
	    }
	} catch(Exception exception) {
	    ErrorReporter.show(PaintCanvas3.dialogIcon,ErrorReporter.errorType, Texts.get(424),Texts.get(425),Texts.get(426),Texts.get(427),Texts.get(428),Texts.get(429));
	}
    }

    public void applyWave() {
	progressTitle=Texts.get(217);
	progressText=Texts.get(575);
	progressValue=0;
	progressMax=gridHeight-1;
	updateProgress();
	setEngineSize(width,gridHeight);
	PaintCanvas3.setRepeatArmed(true);
	for(rowIndex=0;rowIndex<gridHeight;rowIndex++) {
	    for(colIndex=0;colIndex<width;colIndex++)
		setPixel(colIndex,rowIndex,pixelIndexAt(colIndex+originX,rowIndex+originY));
	    progressValue=rowIndex;
	    updateProgress();
	}
	PaintCanvas3.setRepeatArmed(false);
	progressTitle=Texts.get(217);
	progressText=Texts.get(215);
	progressValue=0;
	progressMax=gridHeight-1;
	updateProgress();
	// Example: cellLimit 505 gives a shift of 10. Only rows 1 and 3 of every four move, in
	// opposite directions.
	int shift=(1005-cellLimit)/50;
	for(rowIndex=0;rowIndex<gridHeight;rowIndex++) {
	    if(rowIndex%4==1) {
		for(colIndex=0;colIndex<width;colIndex++) {
		    if(colIndex+shift>width-1)
			setPixel(colIndex,rowIndex,sampleAt(width-1,rowIndex));
		    else
			setPixel(colIndex,rowIndex,sampleAt(colIndex+shift,rowIndex));
		}
	    }
	    if(rowIndex%4==3) {
		// Walks right to left because each column reads the one shift places to its left, which
		// this pass has not written yet; the row%4==1 pass walks left to right for the mirror
		// reason. Samples past the edge repeat the edge column.
		for(colIndex=width-1;colIndex>-1;colIndex--) {
		    if(colIndex-shift<0)
			setPixel(colIndex,rowIndex,sampleAt(0,rowIndex));
		    else
			setPixel(colIndex,rowIndex,sampleAt(colIndex-shift,rowIndex));
		}
	    }
	    progressValue=rowIndex;
	    updateProgress();
	}
	progressTitle=Texts.get(217);
	progressText=Texts.get(579);
	progressValue=0;
	progressMax=gridHeight-1;
	updateProgress();
	for(rowIndex=0;rowIndex<gridHeight;rowIndex++) {
	    for(colIndex=0;colIndex<width;colIndex++)
		putPixel(colIndex+originX,rowIndex+originY,sampleAt(colIndex,rowIndex));
	    progressValue=rowIndex;
	    updateProgress();
	}
	flushEngine();
    }

    public void adjustBrightness2() {
	// Offset (level-50)*2: cellLimit 505 gives 0, 5 gives +100, 1005 gives -100, clamped per
	// channel.
	int level=(1005-cellLimit)/10;
	if(PaletteUtilsHolder.isPaletteValid()) {
	    busy = true;
	    progressTitle=Texts.get(52);
	    progressText=Texts.get(50);
	    progressValue=0;
	    progressMax=gridHeight-1;
	    updateProgress();
	    PaintCanvas3.setRepeatArmed(true);
	    for(rowIndex=0;rowIndex<gridHeight;rowIndex++) {
		for(colIndex=0;colIndex<width;colIndex++)
		    putPixel(colIndex+originX,rowIndex+originY,
				     makeColor
				     ((clampByte((redOf(pixelIndexAt
							(colIndex+originX,
							 rowIndex+originY))
						 +(level-50)*2))),
				      (clampByte((green(pixelIndexAt
							(colIndex+originX,
							 rowIndex+originY))
						  +(level-50)*2))),
				      (clampByte((blueOf(pixelIndexAt
							 (colIndex+originX,
							  rowIndex+originY))
						  +(level-50)*2)))));
		progressValue = rowIndex;
		updateProgress();
	    }
	    PaintCanvas3.setRepeatArmed(false);
            busy = false;
	    refreshView(Texts.get(52),Texts.get(51));
	} else {
	    // Otherwise the 256 RGB palette entries are shifted instead of the pixels.
	    for(colIndex=0;colIndex<256;colIndex++) {
		palette[colIndex*3]=clampByte((toUnsigned(palette[colIndex*3]))+(level-50)*2);
		palette[colIndex*3+1]=clampByte((toUnsigned(palette[colIndex*3+1]))+(level-50)*2);
		palette[colIndex*3+2]=clampByte((toUnsigned(palette[colIndex*3+2]))+(level-50)*2);
	    }
	    renderPixels(Texts.get(52), Texts.get(51));
	    if(PaintCanvas3.hasFile)
		PaletteUtilsHolder.rebuildPreview();
	}
    }

    public void applyBoxBlur() {
        progressTitle=Texts.get(224);
        progressText=Texts.get(575);
        progressValue=0;
        progressMax=gridHeight-1;
        updateProgress();
        setEngineSize(width,gridHeight);
        cellLimit=PaintCanvas3.keyRepeatCount;
        PaintCanvas3.setRepeatArmed(true);
        for(rowIndex=0;rowIndex<gridHeight;rowIndex++) {
            for(colIndex=0;colIndex<width;colIndex++)
                setPixel(colIndex,rowIndex,pixelIndexAt(colIndex+originX,rowIndex+originY));
            progressValue=rowIndex;
            updateProgress();
        }
        PaintCanvas3.setRepeatArmed(false);
        progressTitle=Texts.get(224);
        progressText=Texts.get(215);
        progressValue=0;
        progressMax=gridHeight-1;
        updateProgress();
        for(rowIndex=originY;rowIndex<originY+gridHeight;rowIndex++) {
            for(colIndex=originX;colIndex<originX+width;colIndex++) {
                // neighbours within pixelSize, mixed in by the strength in cellLimit
                int sumRed=0;
                int sumGreen=0;
                int sumBlue=0;
                int count=0;
                for(int x=colIndex-pixelSize;x<(colIndex+pixelSize+1);x++) {
                    for(int y=rowIndex-pixelSize;y<(rowIndex+pixelSize+1);y++) {
                        // Only cells off both the centre's row and its column are counted, so with
                        // pixelSize 1 just the four diagonal cells take part. Cells outside the
                        // area are skipped.
                        if(x>=originX&x<originX+width&y>=originY&y<originY+gridHeight&x!=colIndex&y!=rowIndex) {
                            sumRed+=redOf(relativeIndexAt(x,y));
                            sumGreen+=green(relativeIndexAt(x,y));
                            sumBlue+=blueOf(relativeIndexAt(x,y));
                            count++;
                        }
                    }
                }
                int red=redOf(relativeIndexAt(colIndex,rowIndex));
                int grn=green(relativeIndexAt(colIndex,rowIndex));
                int blue=blueOf(relativeIndexAt(colIndex,rowIndex));
                // count stays 0 when no cell qualifies, as in an area one pixel wide, and the
                // pixel is then kept unchanged.
                if(count!=0) {
                    // Blends the pixel with its neighbours' mean by cellLimit/50. Example:
                    // cellLimit 25, red 200, four neighbours summing 400 gives (200*25 +
                    // 400*25/4)/50 = 150. At 0 the pixel is kept; values above 50 overshoot and
                    // rely on clampByte.
                    red=(red*(50-cellLimit)+(sumRed*cellLimit)/count)/50;
                    grn=(grn*(50-cellLimit)+(sumGreen*cellLimit)/count)/50;
                    blue=((50-cellLimit)*blue+(sumBlue*cellLimit)/count)/50;
                }
                if(PaintCanvas3.dualBuffer) {
                    setPixel(colIndex-originX,rowIndex-originY,makeColor(clampByte(red),clampByte(grn),clampByte(blue)));
                } else
                    putPixel(colIndex,rowIndex,makeColor(clampByte(red),clampByte(grn),clampByte(blue)));
            }
            progressValue=rowIndex-originY;
            updateProgress();
        }
        if(PaintCanvas3.dualBuffer) {
            for(rowIndex=originY;rowIndex<originY+gridHeight;rowIndex++) {
                for(colIndex=originX;colIndex<originX+width;colIndex++)
                    putPixel(colIndex,rowIndex,sampleAt(colIndex-originX,rowIndex-originY));
            }
        }
        flushEngine();
    }

    public void drawEdges() {
	progressTitle=Texts.get(220);
	progressText=Texts.get(575);
	progressValue=0;
	progressMax=gridHeight-1;
	updateProgress();
	int direction;
	if(OptionsCanvas2.toggleValue)
	    direction=1;
	else
	    direction=-1;
	PaintCanvas3.setRepeatArmed(true);
	setEngineSize(width,gridHeight);
	for(rowIndex=0;rowIndex<gridHeight;rowIndex++) {
	    for(colIndex=0;colIndex<width;colIndex++)
		setPixel(colIndex, rowIndex,pixelIndexAt(colIndex+originX,rowIndex+originY));
	    progressValue=rowIndex;
	    updateProgress();
	}
	progressTitle=Texts.get(220);
	progressText=Texts.get(215);
	progressValue=0;
	progressMax=(width-1+gridHeight-1);
	updateProgress();
	// empty cells next to painted ones get a light or a dark edge, depending on the side
	for(rowIndex=0;rowIndex<gridHeight;rowIndex++) {
	    for(colIndex=1;colIndex<width-1;colIndex++) {
		// Both tests read the canvas through pixelIndexAt, not the staged values, so edges drawn
		// in this pass never make further edges. Columns 0 and width-1 are skipped so both
		// neighbours lie inside the area. When both neighbours are painted, the dark test runs
		// second and its write is kept.
		if(pixelIndexAt(colIndex+originX,rowIndex+originY)==emptyColor&pixelIndexAt(originX+colIndex-direction,rowIndex+originY)!=emptyColor)
		    setPixel(colIndex,rowIndex,mixEvenly(255,255,255,emptyColor));
		// Darkens the staged colour to two thirds: a channel of 150 becomes 100.
		if(pixelIndexAt(colIndex+originX,rowIndex+originY)==emptyColor&pixelIndexAt(originX+colIndex+direction,rowIndex+originY)!=emptyColor)
		    setPixel(colIndex,rowIndex,makeColor(clampByte(redOf(sampleAt(colIndex,rowIndex))*2/3),clampByte(green(sampleAt(colIndex,rowIndex))*2/3),clampByte(blueOf(sampleAt(colIndex,rowIndex))*2/3)));
	    }
	    progressValue=rowIndex;
	    updateProgress();
	}
	PaintCanvas3.setRepeatArmed(false);
	PaintCanvas3.setRowMode(true);
	for(colIndex=0;colIndex<width;colIndex++) {
	    for(rowIndex=1;rowIndex<gridHeight-1;rowIndex++) {
		if(pixelIndexAt(colIndex+originX,rowIndex+originY)==emptyColor&pixelIndexAt(originX+colIndex,rowIndex+originY-direction)!=emptyColor)
		    setPixel(colIndex,rowIndex,mixEvenly(255,255,255,emptyColor));
		if(pixelIndexAt(colIndex+originX,rowIndex+originY)==emptyColor&pixelIndexAt(originX+colIndex,rowIndex+originY+direction)!=emptyColor)
		    setPixel(colIndex,rowIndex,makeColor(clampByte(redOf(sampleAt(colIndex,rowIndex))*2/3),clampByte(green(sampleAt(colIndex,rowIndex))*2/3),clampByte(blueOf(sampleAt(colIndex,rowIndex))*2/3)));
	    }
	    // Continues from the horizontal pass so the value ends at progressMax.
	    progressValue=(gridHeight-1+colIndex);
	    updateProgress();
	}
	PaintCanvas3.setRowMode(false);
	progressText=Texts.get(579);
	progressValue=0;
	progressMax=gridHeight-1;
	updateProgress();
	PaintCanvas3.setRepeatArmed(true);
	for(rowIndex=0;rowIndex<gridHeight;rowIndex++) {
	    for(colIndex=0;colIndex<width;colIndex++)
		putPixel(colIndex+originX,rowIndex+originY,sampleAt(colIndex,rowIndex));
	    progressValue=rowIndex;
	    updateProgress();
	}
	PaintCanvas3.setRepeatArmed(false);
	flushEngine();
    }

    public void reducePalette() {
	int step;
	if(PaintCanvas3.dualBuffer) {
	    boolean[]used = new boolean[256];
	    colIndex=0;
	    while(colIndex<256) {
		used[colIndex] = false;
		colIndex++;
	    }
	    rowIndex=0;
	    while(rowIndex<imageHeight2) {
		colIndex=0;
		while(colIndex<imageWidth) {
		    used[toUnsigned(pixels[colIndex][rowIndex])] = true;
		    colIndex++;
		}
		rowIndex++;
	    }
	    int colorCount=0;
	    for(int color=0;color<256;color++) {
		if(used[color])
		    colorCount++;
	    }
	    // bits needed to index the colours in use
	    int bits;
	    // Example: 37 colours need 6 bits; one less leaves 5, so there is one reduceColors round
	    // per colour above 32, here 5. With 1 or 2 colours nothing runs.
	    if(colorCount<=2)	bits=1;
	    else if(colorCount<=4) bits=2;
	    else if(colorCount<=8) bits=3;
	    else if(colorCount<=16) bits=4;
	    else if(colorCount<=32) bits=5;
	    else if(colorCount<=64) bits=6;
	    else if(colorCount<=128) bits=7;
	    else bits=8;
	    bits--;
	    if(bits>0) {
		colorCount=colorCount-PaintCanvas3.powerOf(2,bits);
		busy=true;
		progressTitle=Texts.get(478);
		progressMax=colorCount;
		progressValue=0;
		updateProgress();
		step=0;
		while(step<colorCount) {
		    progressValue=step;
		    progressText=(Integer.toString(step+1)+"/")+Integer.toString(colorCount);
		    reduceColors();
		    updateProgress();
		    step++;
		}
	    }
	}
    }
}

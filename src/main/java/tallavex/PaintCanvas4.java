/*
 * Runs one queued image operation on the shared picture and shows its progress while it works.
 * When paint finds running set, it copies the engine's state into this class's statics through
 * syncFromEngine and calls runSelectedAction, either at once or one second later through
 * FrameTask. That method dispatches on pendingKind to a filter, fill, resize, palette edit or BMP
 * and font-file conversion, then changes screens. Most pixel effects copy the region at
 * originX/originY, width by gridHeight, into the engine with setPixel, work on it, write results
 * back with putPixel and finish with flushEngine. PaintCanvas3.dualBuffer chooses between palette
 * indexes, held in pixels and palette, and packed 0xRRGGBB values; redOf, green, blueOf, makeColor
 * and indexToColor hide that choice from the effects. The progress fields, busy and the static
 * loop counters colIndex and rowIndex are shared by every method, so only one effect may run at a
 * time.
 */
package tallavex;

import java.lang.reflect.Array;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PaintCanvas4
extends Canvas implements CommandListener{
	/**
	 * Cursor column inside the zoomed view, copied from PaintCanvas3.panX2. Adding offsetX gives
	 * the picture column that fillRegion and floodFill start from.
	 */
	static int cursorX;
	/**
	 * Vertical scroll of the zoomed view, copied from PaintCanvas3.offsetY. It is added to cursorY
	 * to give the picture row under the cursor.
	 */
	static int offsetY;
	/**
	 * Horizontal scroll of the zoomed view, copied from PaintCanvas3.offsetX. It is added to
	 * cursorX to give the picture column under the cursor.
	 */
	static int offsetX;
	static int modeValue;
	static byte[] byteBuffer;
	/**
	 * Time base for the remaining-time estimate that paint draws. It is set one second into the
	 * future when paint schedules the action, which is the moment FrameTask fires.
	 */
	static long startTime;
	/**
	 * Palette of 256 entries, three bytes each in red, green, blue order, so entry n starts at
	 * n*3. When dualBuffer is set, syncFromEngine makes this the same array as
	 * PaintCanvas3.paletteBytes, so edits made here change the engine's palette directly.
	 */
	static byte[] palette;
	static int loopCount;
	static int loopIndex;
	static int resultCode;
	/**
	 * Height of the region layer that paintRegion and renderPreview place over the picture, copied
	 * from PaintCanvas3.altHeight2. frameCount holds the layer's width.
	 */
	static int altHeight;
	static int actionCode;
	/**
	 * Width of the working region in pixels, copied from PaintCanvas3.gridStep. Together with
	 * originX it bounds every region loop.
	 */
	static int width;
	static long lastTime;
	static int lastKey;
	static long lastUpdate;
	/**
	 * Image that the effects draw on with Graphics.fillRect so the screen matches the pixel data.
	 * After syncFromEngine it is the same object as PaintCanvas3.backBuffer.
	 */
	static Image backBuffer;
	static int scale;
	/**
	 * Second drawing colour, copied from PaintCanvas3.altBrushColor. Several effects use it as the
	 * target or background colour; for example, fillEmptyCells writes it over emptyColor pixels
	 * and applyShadow treats it as the background.
	 */
	static int backColor;
	/**
	 * Strength setting copied from PaintCanvas3.thicknessValue. Effects derive their factor from
	 * it, often as (1005 - cellLimit) / 10. applySmooth and applyBoxBlur overwrite it, and the
	 * next syncFromEngine restores it.
	 */
	static int cellLimit;
	/**
	 * Width of the whole picture. The resize operations replace it, and runSelectedAction copies
	 * it back to PaintCanvas3.imageWidth when it returns to the work screen.
	 */
	static int imageWidth;
	/**
	 * Reference to PaintCanvas3.backupGrid. It is refreshed only while dualBuffer is on.
	 */
	static byte[][] tileData;
	/**
	 * Byte offset of the last bit addressed by getBit or setBit. Both methods overwrite it on
	 * every call, so it holds no lasting state.
	 */
	static int byteIndex;
	/**
	 * Height of the whole picture, kept in step with imageWidth by the resize operations.
	 */
	static int imageHeight;
	/**
	 * Palette-index grid of the whole picture, indexed [x][y]. With dualBuffer on it is the same
	 * array as PaintCanvas3.cellData, and it is only read or written in that mode.
	 */
	static byte[][] pixels;
	static int pendingValue;
	static int emptyCount;
	/**
	 * Height of the working region, copied from PaintCanvas3.mapHeight.
	 */
	static int gridHeight;
	/**
	 * Bit position 0..7 inside byteIndex of the last bit addressed by getBit or setBit. Bits are
	 * counted from the lowest bit.
	 */
	static int bitIndex;
	/**
	 * Row count of the visited-pixel DataBlock, copied from PaintCanvas3.tileSize. Together with
	 * bufferWidth it sets how many bytes initBuffer allocates.
	 */
	static int bufferHeight;
	static int baseName;
	/**
	 * Row stride in bits of the DataBlock that fillRegion and floodFill use to mark visited
	 * pixels, copied from PaintCanvas3.tickCount. getBit and setBit address a pixel as
	 * bufferWidth*y + x.
	 */
	static int bufferWidth;
	/**
	 * Main drawing colour, copied from PaintCanvas3.brushColor. The fills paint with it, and the
	 * edge and outline effects treat pixels of this colour as empty.
	 */
	static int emptyColor;
	static int spanWidth;
	static byte[][] byteGrid;
	/**
	 * Cursor row inside the zoomed view, copied from PaintCanvas3.panY2. Adding offsetY gives the
	 * picture row.
	 */
	static int cursorY;
	/**
	 * While this is true, the next full paint starts the pending action. runSelectedAction clears
	 * it before doing any work, so repaints made during the work do not start the action again.
	 */
	static boolean running=true;
	static String message="";
	/**
	 * True while a long operation runs. paint then draws the progress title, icon, text, bar and
	 * remaining time instead of leaving the keypad alone.
	 */
	static boolean busy=false;
	static String statusText="";
	static String infoText="";
	static int position=0;
	static int stepValue=0;
	/**
	 * Shared generator used by drawWaves. The other random effects create their own Random.
	 */
	static Random random=new Random();
	static int[] table=new int[256];
	static int drawCount=0;
	static int tick=0;
	static int count=0;
	static int level=0;
	static int byteValue=0;
	// sine of each whole degree, scaled by 1000
	static int[] sineTable={0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342,
			358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656,
			669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883,
			891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993,
			995, 996, 998, 999, 999, 1000, 1000, 1000, 999, 999, 998, 996, 995, 993, 990, 988, 985, 982, 978, 974, 970,
			966, 961, 956, 951, 946, 940, 934, 927, 921, 914, 906, 899, 891, 883, 875, 866, 857, 848, 839, 829, 819,
			809, 799, 788, 777, 766, 755, 743, 731, 719, 707, 695, 682, 669, 656, 643, 629, 616, 602, 588, 574, 559,
			545, 530, 515, 500, 485, 469, 454, 438, 423, 407, 391, 375, 358, 342, 326, 309, 292, 276, 259, 242, 225,
			208, 191, 174, 156, 139, 122, 105, 87, 70, 52, 35, 17, 0, -17, -35, -52, -70, -87, -105, -122, -139, -156,
			-174, -191, -208, -225, -242, -259, -276, -292, -309, -326, -342, -358, -375, -391, -407, -423, -438, -454,
			-469, -485, -500, -515, -530, -545, -559, -574, -588, -602, -616, -629, -643, -656, -669, -682, -695, -707,
			-719, -731, -743, -755, -766, -777, -788, -799, -809, -819, -829, -839, -848, -857, -866, -875, -883, -891,
			-899, -906, -914, -921, -927, -934, -940, -946, -951, -956, -961, -966, -970, -974, -978, -982, -985, -988,
			-990, -993, -995, -996, -998, -999, -999, -1000, -1000, -1000, -999, -999, -998, -996, -995, -993, -990,
			-988, -985, -982, -978, -974, -970, -966, -961, -956, -951, -946, -940, -934, -927, -921, -914, -906, -899,
			-891, -883, -875, -866, -857, -848, -839, -829, -819, -809, -799, -788, -777, -766, -755, -743, -731, -719,
			-707, -695, -682, -669, -656, -643, -629, -616, -602, -588, -574, -559, -545, -530, -515, -500, -485, -469,
			-454, -438, -423, -407, -391, -375, -358, -342, -326, -309, -292, -276, -259, -242, -225, -208, -191, -174,
			-156, -139, -122, -105, -87, -70, -52, -35, -17};
	static long elapsed=0L;
	static String inputText="";
	/**
	 * Radius of the square neighbourhood that applyBoxBlur samples. runSelectedAction sets it to 1
	 * for kind 2 and to 2 for kind 34 before calling the blur.
	 */
	public int pixelSize=1;
	/**
	 * Task that paint schedules when PaintCanvas3.delayedStart is set. It is replaced every time
	 * paint schedules a new one.
	 */
	FrameTask frameTask;
	/**
	 * Timer that runs frameTask. FrameTask cancels it before starting the action, so no further
	 * task runs on it.
	 */
	Timer timer=new Timer();
	
/* package */ static class FrameTask extends TimerTask{
		
		/**
		 * Canvas whose timer this task cancels and whose pending action it runs.
		 */
		private final PaintCanvas4 canvas;
		
		FrameTask(PaintCanvas4 canvas){
			this.canvas=canvas;
		}
		
		/**
		 * Runs on the timer thread about one second after paint scheduled it. If running was
		 * already cleared, for example by an earlier run, it does nothing. Otherwise it cancels
		 * the timer, ignoring any error, so no later task fires, and then runs the action on this
		 * thread.
		 */
		public void run(){
			if(PaintCanvas4.running){
				try{
					canvas.timer.cancel();
				} catch(Exception e){}
				
				canvas.runSelectedAction();
			}
		}
		
	}
	
	/**
	 * Switches to full-screen mode and ignores platforms that refuse. It then registers this
	 * canvas as its own command listener; a failure there is printed and construction still
	 * completes.
	 */
	public PaintCanvas4(){
		
		try{
			setFullScreenMode(true);
		}
		catch(Exception ex){
			
		}
		
		try{
			initListener();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies the engine's current settings into this class's statics, which every effect reads.
	 * The array fields become references to the engine's arrays, so writing pixels or palette
	 * changes the engine's data. The int fields are copies that the engine never sees. The three
	 * array fields are refreshed only when dualBuffer is on; otherwise they keep whatever they
	 * held before.
	 */
	static void syncFromEngine()
	{
		if(PaintCanvas3.dualBuffer){
			palette=PaintCanvas3.paletteBytes;
			pixels=PaintCanvas3.cellData;
			tileData=PaintCanvas3.backupGrid;
		}
		originX=PaintCanvas3.originX;
		originY=PaintCanvas3.originY;
		width=PaintCanvas3.gridStep;
		gridHeight=PaintCanvas3.mapHeight;
		emptyColor=PaintCanvas3.brushColor;
		backColor=PaintCanvas3.altBrushColor;
		cellLimit=PaintCanvas3.thicknessValue;
		scale=PaintCanvas3.clipW;
		baseName=PaintCanvas3.gradientEnd;
		imageWidth=PaintCanvas3.imageWidth;
		imageHeight=PaintCanvas3.imageHeight;
		cursorX=PaintCanvas3.panX2;
		offsetX=PaintCanvas3.offsetX;
		cursorY=PaintCanvas3.panY2;
		offsetY=PaintCanvas3.offsetY;
		bufferWidth=PaintCanvas3.tickCount;
		bufferHeight=PaintCanvas3.tileSize;
		backBuffer=PaintCanvas3.backBuffer;
		altHeight=PaintCanvas3.altHeight2;
		frameCount=PaintCanvas3.altCols;
	}
	
	/**
	 * Calls PaintCanvas3.clearGrids. Each effect calls it last, after copying its results out of
	 * the engine grid that setEngineSize allocated.
	 */
	static void flushEngine()
	{
		PaintCanvas3.clearGrids();
	}
	
	/**
	 * Paints emptyColor at each region pixel where ImageRenderers.getPixel is nonzero; bufferImage
	 * is flushed before any pixel is read. In buffer mode it also stores the colour's low byte in
	 * pixels.
	 */
	static void drawCells()
	{
		syncFromEngine();
		ImageRenderers.flushImage(PaintCanvas3.bufferImage);
		Graphics graphics=backBuffer.getGraphics();
		// drawMode is a percentage. When it is above zero, the top byte of the colour gets 255 -
		// drawMode*255/100; for drawMode 40 that is 255 - 102 = 153, and drawMode 100 gives 0.
		int color=indexToColor(emptyColor);if(
		PaintCanvas3.drawMode>0)color+=((255-PaintCanvas3.drawMode*255/100)<<24);for(int row=originY;row<originY+gridHeight;row++)
{
			for(int col=originX;col<originX+width;col++)
			{
				if(ImageRenderers.getPixel(col,row)!=0)
				{
					// The index is masked to its low byte so it fits the byte grid.
					if(PaintCanvas3.dualBuffer)pixels[col][row]=(byte)(emptyColor&255);
					graphics.setColor(color);graphics.fillRect(col,row,1,1);
					}
				}
			}
		}
		
		/**
		 * Boundary fill. Starting from the cursor pixel, it spreads through four-connected pixels
		 * whose colour differs from backColor and paints them emptyColor, or a drawMode blend of
		 * emptyColor and the old colour. It needs the cursor inside the region and not on
		 * backColor. Visited pixels are marked in a bit grid, and the region is swept forwards and
		 * backwards until a sweep adds nothing.
		 */
		static void fillRegion(){
			syncFromEngine();
			// One bit per pixel at address bufferWidth*y + x. A set bit means the pixel is already
			// filled and must not be taken again.
			DataBlock queue=new DataBlock();
			initBuffer(queue,bufferWidth,bufferHeight);
			clearBits(queue);
			// The boundary colour: spreading stops at pixels of this value.
			int prevCol = backColor;
			// Local flag meaning "a sweep added a pixel". It hides the static running, which this
			// method never touches.
			boolean running = false;
			Graphics graphics = backBuffer.getGraphics();
			graphics.setColor(indexToColor(emptyColor));
			// The non-short-circuit & evaluates every test, so pixelIndexAt is read even when the
			// cursor lies outside the region. The fill starts only when all five tests hold.
			if ((pixelIndexAt(cursorX + offsetX, cursorY + offsetY) != prevCol &
				(cursorX + offsetX >= originX) &
				(cursorY + offsetY >= originY) &
				(cursorX + offsetX < originX + width)) &
				(cursorY + offsetY < originY + gridHeight)) {
	running = true;
				
				// drawMode 0 paints emptyColor outright. Any other value blends it with the old
				// colour by drawMode percent through blendColors.
				if(PaintCanvas3.drawMode==0){
					setBit(queue,cursorX+offsetX,cursorY+offsetY,1);
					PaintCanvas4.putPixel(cursorX+offsetX,cursorY+offsetY,emptyColor);
				
				}
				else{
					setBit(queue,cursorX+offsetX,cursorY+offsetY,1);
					PaintCanvas4.putPixel(cursorX+offsetX,cursorY+offsetY,blendColors(emptyColor,pixelIndexAt(cursorX+offsetX,cursorY+offsetY),PaintCanvas3.drawMode));
				}
				
				// In buffer mode the seed is drawn at once; every other filled pixel is drawn in a
				// single pass after the sweeps.
				if(PaintCanvas3.dualBuffer)graphics.fillRect(cursorX+offsetX,cursorY+offsetY,1,1);
				// Without buffer mode, relativeIndexAt reads the engine grid at region-relative
				// coordinates, so the region is copied there first. All the neighbour tests below
				// then read that copy.
				if(!PaintCanvas3.dualBuffer){setEngineSize(width,gridHeight);
	PaintCanvas3.setRepeatArmed(true);for(int y=0;y<gridHeight;y++)for(int x=0;x<width;x++)PaintCanvas4.setPixel(x,y,pixelIndexAt(PaintCanvas4.originX+x,PaintCanvas4.originY+y));PaintCanvas3.setRepeatArmed(false);
	}
						// Each sweep visits pixels in scan order and spreads from every marked
						// pixel to its four neighbours. The forward sweep carries the fill right
						// and down in one pass, and the backward sweep carries it left and up. The
						// loop ends after a forward sweep that marks nothing.
						while(running){
							running = false;
							
							// Despite its name, col walks rows here; col1 walks columns.
							for(int col = originY; col < originY + gridHeight; col++){
							
								for(int col1 = originX; col1 < originX + width; col1++){
								
									if(getBit(queue,col1,col)>0){
										
										// Left neighbour: taken when it is inside the region, not
										// yet marked, and not the boundary colour.
										if((col1 > originX) && ((getBit(queue, col1 - 1, col)==0)&(relativeIndexAt(col1 - 1, col) != prevCol))) {
											
											setBit(queue, col1 - 1, col, 1);
											if(PaintCanvas3.drawMode==0){PaintCanvas4.putPixel(col1 - 1,col,emptyColor);
											}
											else{
												PaintCanvas4.putPixel(col1 - 1,col,blendColors(emptyColor,relativeIndexAt(col1-1,col),PaintCanvas3.drawMode));
											}
												
											running = true;
										}
										
										// Right neighbour, with the same three tests against the
										// region's last column.
										if((col1 < originX + width - 1) && ((getBit(queue, col1 + 1, col) == 0)&(relativeIndexAt(col1 + 1, col) != prevCol))) {
											
setBit(queue, col1 + 1, col, 1);
											if(PaintCanvas3.drawMode==0){PaintCanvas4.putPixel(col1 + 1,col,emptyColor);
											}
											else{
												PaintCanvas4.putPixel(col1 + 1,col,blendColors(emptyColor,relativeIndexAt(col1+1,col),PaintCanvas3.drawMode));
											}
												
											running = true;
										}
										
										// Upper neighbour. Its bit is set right after painting,
										// before the next pixel is visited.
										if((col > originY) && ((getBit(queue, col1, col - 1) == 0)&(relativeIndexAt(col1, col - 1) != prevCol))) {
											if(PaintCanvas3.drawMode==0){PaintCanvas4.putPixel(col1,col - 1,emptyColor);
											}
											else{
												PaintCanvas4.putPixel(col1,col - 1,blendColors(emptyColor,relativeIndexAt(col1,col-1),PaintCanvas3.drawMode));
											}
												setBit(queue, col1, col - 1, 1);
											running = true;
										}
										
										// Lower neighbour, bounded by the region's last row.
										if((col < originY + gridHeight - 1) && ((getBit(queue, col1, col + 1) == 0)&(relativeIndexAt(col1, col + 1) != prevCol))) {
											if(PaintCanvas3.drawMode==0){PaintCanvas4.putPixel(col1,col + 1,emptyColor);
											}
											else{
												PaintCanvas4.putPixel(col1,col + 1,blendColors(emptyColor,relativeIndexAt(col1,col+1),PaintCanvas3.drawMode));
											}
												
											setBit(queue, col1, col + 1, 1);
											running = true;
										}
									}
								}
							}
							 
							// The backward sweep runs only when the forward sweep added pixels.
							// Its own flag then decides whether the pair of sweeps repeats.
							if (running == true) {
								// Runs bottom-right to top-left, so a pixel reached late in the
								// forward sweep can still spread up or left in the same round.
								for (int row = originY + gridHeight - 1; row > originY - 1; row--) {
									for (int col = originX + width - 1; col > originX - 1; col--) {
										if (getBit(queue, col, row) > 0) {
											if ((col > originX) && ((getBit(queue, col - 1, row) == 0)&(relativeIndexAt(col - 1, row) != prevCol))) {
												setBit(queue, col - 1, row, 1);
												if(PaintCanvas3.drawMode==0){PaintCanvas4.putPixel(col-1, row,emptyColor);
												}
												else{
													PaintCanvas4.putPixel(col-1,row,blendColors(emptyColor,relativeIndexAt(col-1,row),PaintCanvas3.drawMode));
												}
												
												running = true;
											}
											if ((col < (originX + width) - 1) && ((getBit(queue, col + 1, row) == 0)&(relativeIndexAt(col + 1, row) != prevCol))) {
												setBit(queue, col + 1, row, 1);
												if(PaintCanvas3.drawMode==0){PaintCanvas4.putPixel(col + 1, row,emptyColor);
												}
												else{
													PaintCanvas4.putPixel(col+1,row,blendColors(emptyColor,relativeIndexAt(col+1,row),PaintCanvas3.drawMode));
												}
												
												running = true;
											}
											if ((row > originY) && ((getBit(queue, col, row - 1) == 0)&(relativeIndexAt(col, row - 1) != prevCol))) {
												if(PaintCanvas3.drawMode==0){PaintCanvas4.putPixel(col, row - 1,emptyColor);
												}
												else{
													PaintCanvas4.putPixel(col,row-1,blendColors(emptyColor,relativeIndexAt(col,row-1),PaintCanvas3.drawMode));
												}
												setBit(queue, col, row - 1, 1);
												running = true;
											}
											if ((row < originY + gridHeight - 1) && ((getBit(queue, col, row + 1) == 0)&(relativeIndexAt(col, row + 1) != prevCol))) {
												
												if(PaintCanvas3.drawMode==0){PaintCanvas4.putPixel(col, row + 1,emptyColor);
												}
												else{
													PaintCanvas4.putPixel(col,row+1,blendColors(emptyColor,relativeIndexAt(col,row+1),PaintCanvas3.drawMode));
												}
												setBit(queue, col, row + 1, 1);
												running = true;
												  } 
										} 
									} 
								}
							}
						}
						
						// Buffer mode draws every marked pixel on backBuffer with the colour that
						// was set on graphics at the start.
						if(PaintCanvas3.dualBuffer){
							for(int row=originY;row<originY+gridHeight;row++)
							for(int col=originX;col<originX+width;col++)
							if(getBit(queue,col,row)==1){graphics.fillRect(col,row,1,1);}
						}
						// Without buffer mode, the engine copy made above is released.
						if(!PaintCanvas3.dualBuffer)flushEngine();
			}
		}
				
	/**
	 * Integer power by repeated multiplication: pow(2, 3) starts at 2 and multiplies twice to give
	 * 8. A power of 0 gives 1. A power of 1, or any negative power, gives base, because the loop
	 * does not run. There is no overflow check.
	 */
	static int pow(int base,int power){
		int result=0;
		if(power==0)result=1;
		else{
			result=base;
			
			for(int index=0;index<power-1;index++)result=result*base;
			}
		return result;
		}
	
	/**
	 * Three parts of the given channels to one part of the pixel's. With r = 0 and a pixel red of
	 * 200, red becomes (0 + 200) / 4 = 50. applyShadow passes black this way to darken a pixel to
	 * a quarter.
	 */
	static int mixColor(int r,int g,int b,int pixel){
		return makeColor((r*3+redOf(pixel))/4,(g*3+green(pixel))/4,(b*3+blueOf(pixel))/4);
		}
	
	/**
	 * Reads one bit of the DataBlock at bit address start*y + x, counting from the lowest bit of
	 * each byte. With start 10, (3, 2) is address 23: byte 2, bit 7. The masked value is shifted
	 * back down, so the result is 0 or 1. A sign-extended byte still gives 1 for bit 7, because
	 * the mask keeps only that bit. The call also overwrites byteIndex and bitIndex.
	 */
	static int getBit(DataBlock queue,int x,int y){
		byteIndex=(queue.start*y+x)/8;
		bitIndex=(queue.start*y+x)%8;
	return(queue.bytes[byteIndex]&PaintCanvas3.powerOf(2,bitIndex))>>bitIndex;
	}
	
	/**
	 * Writes a value into the engine grid; it makes the same call as setPixel.
	 */
	static void storePixel(int x,int y,int color){
		PaintCanvas3.storePixel(x,y,color);
	}
	
	/**
	 * Draws a pvw by pvh block of the picture, starting at picture cell (px, py), as zoom-sized
	 * squares from screen point (ox, oy). Each cell goes through readCachedPixel and
	 * packPaletteColor, and setRepeatArmed brackets all the reads.
	 */
	static void drawPreview(Graphics graphics,int ox,int oy,int pvw,int pvh,int px,int py)
	{
		PaintCanvas3.setRepeatArmed(true);
		for(int y=0;y<pvh;y++){
		for(int x=0;x<pvw;x++){
			graphics.setColor(PaintCanvas3.packPaletteColor(PaintCanvas3.readCachedPixel(x+px,y+py)));
			graphics.fillRect(x*PaintCanvas3.zoom+ox,y*PaintCanvas3.zoom+oy,PaintCanvas3.zoom,PaintCanvas3.zoom);
			}
		}
	PaintCanvas3.setRepeatArmed(false);
	}
	
	/**
	 * Zeroes the first end bytes, which is the whole array as initBuffer sized it.
	 */
	static void clearBits(DataBlock queue){
		for(int index=0;index<queue.end;index++)queue.bytes[index]=0;
		}
	
	/**
	 * Sets or clears one bit at the same address getBit uses. Clearing ANDs with 255 minus the
	 * mask; setting ORs the mask. toUnsigned first turns the stored byte into 0..255 so the result
	 * narrows back into a byte. Any value other than 0 sets the bit.
	 */
	static void setBit(DataBlock queue,int x,int y,int value){
		byteIndex=(queue.start*y+x)/8;
		bitIndex=(queue.start*y+x)%8;
	if(value==0)queue.bytes[byteIndex]=(byte)(toUnsigned(queue.bytes[byteIndex])&(255-PaintCanvas3.powerOf(2,bitIndex)));
	else queue.bytes[byteIndex]=(byte)(toUnsigned(queue.bytes[byteIndex])|PaintCanvas3.powerOf(2,bitIndex));
	}
	
	/**
	 * Without buffer mode, mixes color into each region pixel where ImageRenderers.getPixel is
	 * nonzero: drawMode percent of the old value plus the rest of color. With drawMode 30, an old
	 * red of 200 and a color red of 100 give 60 + 70 = 130. In buffer mode it does nothing.
	 */
	static void blendWith(int color)
	{
		if(!PaintCanvas3.dualBuffer){syncFromEngine();ImageRenderers.flushImage(PaintCanvas3.bufferImage);int percent=PaintCanvas3.drawMode;PaintCanvas3.setRepeatArmed(true);
		for(int y=originY;y<originY+gridHeight;y++)
		{
			for(int x=originX;x<originX+width;x++)
			{
				if(ImageRenderers.getPixel(x,y)!=0)
				{
					int src=PaintCanvas3.readCachedPixel(x,y);
					PaintCanvas3.setGotoCell(x,y,makeColor(redOf(src)*percent/100+redOf(color)*(100-percent)/100,green(src)*percent/100+green(color)*(100-percent)/100,blueOf(src)*percent/100+blueOf(color)*(100-percent)/100));
				}
			}
		}
		PaintCanvas3.setRepeatArmed(false);
		}
	}
	
	/**
	 * Green channel of a colour value: the middle palette byte of the index in buffer mode,
	 * otherwise bits 8..15 of a packed 0xRRGGBB value. setEngineSize, on the same line, allocates
	 * the engine grid at the given size through PaintCanvas3.allocByteGrid.
	 */
	static int green(int index){return PaintCanvas3.dualBuffer?toUnsigned(palette[toUnsigned(index)*3+1]):(index>>8)&255;}static void setEngineSize(int width,int height){PaintCanvas3.allocByteGrid(width,height);}
	static byte[][] savedPixels;
	static int frameTime;
	static int mode;
	static int brushSize;

	// Fills the connected area under the cursor that has the colour found there,
	// scanning the region forwards and backwards until nothing changes any more.
	static void floodFill() {
		// Runs first so every region, cursor and colour value used below is current.
		syncFromEngine();
		DataBlock block = new DataBlock();
		initBuffer(block, PaintCanvas4.bufferWidth, PaintCanvas4.bufferHeight);
		clearBits(block);
		// The colour being replaced. Only four-connected pixels of exactly this value are filled.
		int fillColor = pixelIndexAt(PaintCanvas4.cursorX + PaintCanvas4.offsetX, PaintCanvas4.cursorY + PaintCanvas4.offsetY);
		int outColor = PaintCanvas4.indexToColor(PaintCanvas4.emptyColor);
		boolean changed = true;
		Graphics g = PaintCanvas4.backBuffer.getGraphics();
		// The fill starts only when the cursor is inside the region and its colour differs from
		// emptyColor. The non-short-circuit & evaluates every test.
		if ((fillColor != PaintCanvas4.emptyColor)
				& (PaintCanvas4.cursorX + PaintCanvas4.offsetX >= PaintCanvas4.originX) & (PaintCanvas4.cursorY + PaintCanvas4.offsetY >= PaintCanvas4.originY)
				& (PaintCanvas4.cursorX + PaintCanvas4.offsetX < PaintCanvas4.originX + PaintCanvas4.width)
				& (PaintCanvas4.cursorY + PaintCanvas4.offsetY < PaintCanvas4.originY + PaintCanvas4.gridHeight)) {
			// Seed pixel. drawMode 0 paints emptyColor; any other value blends it with the old
			// colour by drawMode percent.
			if (PaintCanvas3.drawMode == 0)
				putPixel(PaintCanvas4.cursorX + PaintCanvas4.offsetX, PaintCanvas4.cursorY + PaintCanvas4.offsetY, PaintCanvas4.emptyColor);
			else {
				putPixel(PaintCanvas4.cursorX + PaintCanvas4.offsetX, PaintCanvas4.cursorY + PaintCanvas4.offsetY,
						blendColors(PaintCanvas4.emptyColor, pixelIndexAt(PaintCanvas4.cursorX + PaintCanvas4.offsetX,
								PaintCanvas4.cursorY + PaintCanvas4.offsetY), PaintCanvas3.drawMode));
			}
			// Without buffer mode, relativeIndexAt reads the engine grid at region-relative
			// coordinates, so the region is copied there before the sweeps test neighbours.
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
			// Marking the seed is what starts the sweeps, because only marked pixels spread.
			setBit(block, PaintCanvas4.cursorX + PaintCanvas4.offsetX, PaintCanvas4.cursorY + PaintCanvas4.offsetY, 1);
			if (PaintCanvas3.dualBuffer)
				g.fillRect(PaintCanvas4.cursorX + PaintCanvas4.offsetX, PaintCanvas4.cursorY + PaintCanvas4.offsetY, 1, 1);
			// Marked bits, and not colours alone, stop a pixel from being filled twice. With
			// drawMode 100, blendColors gives the old channels back, so a painted pixel would
			// still match fillColor. The loop ends after a forward sweep that marks nothing.
			while (changed) {
				changed = false;
				// Forward sweep, from top-left to bottom-right.
				for (int y = PaintCanvas4.originY; y < PaintCanvas4.originY + PaintCanvas4.gridHeight; y++) {
					for (int x = PaintCanvas4.originX; x < PaintCanvas4.originX + PaintCanvas4.width; x++) {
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
				// Backward sweep, run only when the forward sweep added pixels, so a fill can
				// travel up and left within one round.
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

			// In buffer mode every marked pixel is drawn on backBuffer in outColor, the packed
			// form of emptyColor.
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
	 * Picks a marker colour that stands out against palette entry pixelValue. It returns packed
	 * cyan 0x00FFFF when the entry is reddish (red above 127, green and blue below 128), and
	 * packed red 0xFF0000 otherwise. It always reads PaintCanvas3.paletteBytes, whatever the
	 * buffer mode.
	 */
	static int pickContrast(int pixelValue) {
		int r = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(pixelValue) * 3]);
		int gr = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(pixelValue) * 3 + 1]);
		int b = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(pixelValue) * 3 + 2]);
		if ((b < 128) & (gr < 128) & (r > 127))
			return PaintCanvas4.packColor(0, 255, 255);
		return PaintCanvas4.packColor(255, 0, 0);
	}
	
	/**
	 * Reads the engine grid at (x, y) through PaintCanvas3.cellValue. The effects use it to read
	 * back values they stored with setPixel at the same region-relative coordinates.
	 */
	static int sampleAt(int x, int y) {
		return PaintCanvas3.cellValue(x, y);
	}
	
	/**
	 * Flips every entry of PaintCanvas3.flagTable from index 0 through 2048.
	 */
	static void toggleFlags() {
		for (int i = 0; i < 2049; i++)
			PaintCanvas3.flagTable[i] = (!PaintCanvas3.flagTable[i]);
	}
	
	/**
	 * Reads PaintCanvas3.readCellPixel at (x, y). paintRegion, renderPreview and renderPlasma use
	 * it to read the region layer, whatever the name suggests.
	 */
	static int blendPixels(int x, int y) {
		return PaintCanvas3.readCellPixel(x, y);
	}
	
	
	/**
	 * Maps a signed byte value to 0..255: -56 becomes 200, and 0..255 pass through unchanged.
	 * Values below -256 would stay negative; callers pass bytes.
	 */
	static int toUnsigned(int signed) {
		return signed < 0 ? signed + 256 : signed;
	}
	
	/**
	 * Channel-wise average of two colours: (100, 0, 50) and (200, 100, 50) give (150, 50, 50).
	 */
	static int averageColors(int color1, int color2) {
		return makeColor((redOf(color2) + redOf(color1)) / 2, (green(color2) + green(color1)) / 2,
				(blueOf(color2) + blueOf(color1)) / 2);
	}
	
	/**
	 * Every effect builds its output through this. The value PaintUtils.toPaletteIndex returns is
	 * what putPixel and setPixel store and what redOf, green and blueOf read back.
	 */
	static int makeColor(int red, int green, int blue) {
		return PaintUtils.toPaletteIndex(red, green, blue);
	}
	
	/**
	 * Three parts pixel to one part given: a pixel red of 200 and a given red of 0 give (600 + 0)
	 * / 4 = 150.
	 */
	static int mixThreeToOne(int red, int green, int blue, int pixelValue) {
		return makeColor((redOf(pixelValue) * 3 + red) / 4, (green(pixelValue) * 3 + green) / 4,
				(blueOf(pixelValue) * 3 + blue) / 4);
	}
	
	/**
	 * Resets the engine's region to the whole picture: origin (0, 0) and size imageWidth by
	 * imageHeight. Only the engine fields change; this class's copies update on the next
	 * syncFromEngine.
	 */
	static void resetView() {
		PaintCanvas3.originX = 0;
		PaintCanvas3.originY = 0;
		PaintCanvas3.gridStep = PaintCanvas4.imageWidth;
		PaintCanvas3.mapHeight = PaintCanvas4.imageHeight;
	}
	
	/**
	 * Tests bit x of pixelIndex: isBitSet(4, 2) is true and isBitSet(4, 1) is false.
	 */
	static boolean isBitSet(int pixelIndex, int x) {
		return ((pixelIndex >> x) & 1) != 0;
	}
	

	
	/**
	 * Turns a colour value into the packed 0xRRGGBB that Graphics.setColor takes. In buffer mode
	 * it looks up the palette entry, so bytes 10, 20, 30 give 0x0A141E. Otherwise the value is
	 * returned as it is.
	 */
	static int indexToColor(int indx) {
		if (PaintCanvas3.dualBuffer)
			return PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.toUnsigned(indx) * 3 + 2])
					+ PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.toUnsigned(indx) * 3 + 1]) * 256
					+ PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.toUnsigned(indx) * 3]) * 256 * 256;
		return indx;
	}
	
	/**
	 * Two parts pixel to one part given: a pixel red of 90 and a given red of 0 give 180 / 3 = 60.
	 */
	static int mixTwoToOne(int red, int green, int blue, int pixelValue) {
		return makeColor((redOf(pixelValue) * 2 + red) / 3,
				(green(pixelValue) * 2 + green) / 3,
				(blueOf(pixelValue) * 2 + blue) / 3);
	}
	
	/**
	 * Stores a value in the engine grid at region-relative (x, y). The effects size the grid with
	 * setEngineSize before writing to it.
	 */
	static void setPixel(int x, int y, int color) {
		PaintCanvas3.storePixel(x, y, color);
	}
	
	/**
	 * Clamps to 0..255 and narrows to a byte. Values over 127 come back negative, so 200 becomes
	 * -56; code that reads the stored byte again uses toUnsigned.
	 */
	static byte clampByte(int value) {
		if (value < 0)
			value = 0;
		return (byte) (value > 255 ? 255 : value);
	}
	
	/**
	 * Same test and same two results as pickContrast.
	 */
	static int pickContrastIndex(int pixelValue) {
		int r = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(pixelValue) * 3]);
		int gr = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(pixelValue) * 3 + 1]);
		int b = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(pixelValue) * 3 + 2]);
		if ((b < 128) & (gr < 128) & (r > 127))
			return PaintCanvas4.packColor(0, 255, 255);
		return PaintCanvas4.packColor(255, 0, 0);
	}
		
	/**
	 * Reads the picture at absolute (x, y) through PaintCanvas3.readCachedPixel. Most effects read
	 * their input through this and write their output with putPixel.
	 */
	static int pixelIndexAt(int x, int y) {
		return PaintCanvas3.readCachedPixel(x, y);
	}
	
	/**
	 * Packs channels as red*65536 + green*256 + blue, so (255, 0, 0) gives 0xFF0000. There is no
	 * masking, so each channel must already be within 0..255.
	 */
	static int packColor(int red, int green, int blue) {
		return green * 256 + blue + red * 256 * 256;
	}
	
	/**
	 * Half the given colour and half the pixel, per channel: a given red of 255 and a pixel red of
	 * 0 give 127.
	 */
	static int mixEvenly(int red, int green, int blue, int pixelValue) {
		return makeColor((redOf(pixelValue) + red) / 2, (green(pixelValue) + green) / 2,
				(blueOf(pixelValue) + blue) / 2);
	}
	
	/**
	 * Draws a cell grid over a zoomed view. For each of the height rows and width columns it draws
	 * a line along the cell's top or left edge, first solid white and then dotted black on top, so
	 * the line shows on both light and dark cells. Lines stop at index height-1 and width-1,
	 * leaving the far edges undrawn. The stroke is reset to solid at the end.
	 */
	static void drawGrid(Graphics g, int left, int top, int width, int height, int a, int b) {
		for (int y = 0; y < height; y++) {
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
		g.setStrokeStyle(0);
	}
	
	/**
	 * Sizes a DataBlock for a width by height bit grid. start holds the row stride in bits, type
	 * the height, and end the byte count rounded up. A 10 by 3 grid has 30 bits, so (30 - 1) / 8 +
	 * 1 = 4 bytes. A zero area still gets 1 byte, because -1 / 8 is 0 in Java.
	 */
	static void initBuffer(DataBlock block, int width, int height) {
		block.start = width;
		block.type = height;
		block.end = (width * height - 1) / 8 + 1;
		block.bytes = new byte[block.end];
	}
	
	/**
	 * Red channel: the first palette byte in buffer mode, otherwise bits 16..23 of a packed value.
	 */
	static int redOf(int indx) {
		return PaintCanvas3.dualBuffer ? PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.toUnsigned(indx) * 3]) : (indx >> 16) & 255;
	}
	
	/**
	 * In buffer mode this reads the picture at absolute (x, y). Otherwise it reads the engine grid
	 * at (x - originX, y - originY), so callers copy the region into the engine before using it in
	 * that mode.
	 */
	static int relativeIndexAt(int x, int y) {
		return PaintCanvas3.dualBuffer
				? pixelIndexAt(x, y)
				: sampleAt(x - PaintCanvas4.originX, y - PaintCanvas4.originY);
	}
	
	/**
	 * Mixes opacity percent of color2 with the rest of color1, channel by channel. With opacity
	 * 25, a red of 200 in color1 and 0 in color2 give 0 + 150 = 150. Each term is divided on its
	 * own, so rounding can lose up to 1.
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
	
	/**
	 * Registers this canvas as its own command listener; commandAction ignores every command.
	 */
	private void initListener() throws Exception {
		setCommandListener(this);
	}
	
	/**
	 * Blue channel: the third palette byte in buffer mode, otherwise the low 8 bits of a packed
	 * value.
	 */
	static int blueOf(int indx) {
		return PaintCanvas3.dualBuffer
				? PaintCanvas4.toUnsigned(PaintCanvas4.palette[PaintCanvas4.toUnsigned(indx) * 3 + 2])
				: indx & 255;
	}
	
	/**
	 * Fills the picture with altBrushColor. In buffer mode each cell of the clipW by gradientEnd
	 * area is written through putPixel; then backBuffer is always filled over imageWidth by
	 * imageHeight. It reads PaintCanvas3's fields directly, so it does not depend on
	 * syncFromEngine.
	 */
	static void clearCanvas() {
		if (PaintCanvas3.dualBuffer) {
			for (int x = 0; x < PaintCanvas3.clipW; x++) {
				for (int y = 0; y < PaintCanvas3.gradientEnd; y++)
					putPixel(x, y, PaintCanvas3.altBrushColor);
			}
		}
		Graphics graphics = PaintCanvas3.backBuffer.getGraphics();
		graphics.setColor(PaintCanvas3.packPaletteColor(PaintCanvas3.altBrushColor));
		
		graphics.fillRect(0, 0, PaintCanvas3.imageWidth, PaintCanvas3.imageHeight);
		
	}
	
	static void putPixel(int x, int y, int color) {
		PaintCanvas3.setGotoCell(x, y, color);
	}
	
	/**
	 * Like clearCanvas, but with brushColor, and it writes the byte straight into cellData instead
	 * of going through putPixel.
	 */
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
	
	/**
	 * In buffer mode, writes backColor to every clipW by gradientEnd cell of the layer through
	 * setCellPixel. It then fills idleImage, altCols by altHeight2, with altBrushColor. backColor
	 * is this class's copy, so it holds whatever the last syncFromEngine set.
	 */
	static void clearBuffer() {
		if (PaintCanvas3.dualBuffer) {
			for (int x = 0; x < PaintCanvas3.clipW; x++) {
				for (int y = 0; y < PaintCanvas3.gradientEnd; y++)
					PaintCanvas3.setCellPixel(x, y, PaintCanvas4.backColor);
			}
		}
		Graphics graphics = PaintCanvas3.idleImage.getGraphics();
		graphics.setColor(PaintCanvas3.packPaletteColor(PaintCanvas3.altBrushColor));
		graphics.fillRect(0, 0, PaintCanvas3.altCols, PaintCanvas3.altHeight2);
		
	}
	
	/**
	 * Two parts of gc to one part of r: a gc red of 150 and an r red of 0 give 100.
	 */
	static int blendTwoThirds(int r, int gc) {
		return makeColor((redOf(gc) * 2 + redOf(r)) / 3, (green(gc) * 2 + green(r)) / 3,
				(blueOf(gc) * 2 + blueOf(r)) / 3);
	}
	
	/**
	 * Inverts the picture. In buffer mode all 768 palette bytes are inverted, so every pixel
	 * changes through its entry. 255 minus the stored byte narrows correctly either way: 200
	 * stored as -56 gives 311, which narrows to 55. Otherwise each pixel becomes 0xFFFFFFFF minus
	 * its RGB part, so 0x102030 gives 0xFFEFDFCF with the top byte set.
	 */
	static void invertPalette() {
		syncFromEngine();
		int row = 0;
		if (PaintCanvas3.dualBuffer) {
			while (row < 768) {
				PaintCanvas3.paletteBytes[row] = (byte) (255 - PaintCanvas3.paletteBytes[row]);
				row++;
			}
		} else {
			PaintCanvas3.setRepeatArmed(true);
			// Uses the shared static rowIndex as its row counter.
			PaintCanvas4.rowIndex = 0;
			while (PaintCanvas4.rowIndex < PaintCanvas4.imageHeight) {
				int x = 0;
				while (x < PaintCanvas4.imageWidth) {
					int px = pixelIndexAt(x, PaintCanvas4.rowIndex);
					int pixel = 0xffffffff - (px & 0x00ffffff);
					putPixel(x, PaintCanvas4.rowIndex, pixel);
					x++;
				}
				PaintCanvas4.rowIndex++;
			}
			PaintCanvas3.setRepeatArmed(false);
		}
	}
	
	/**
	 * Mean of a palette entry's three channels: (30, 60, 90) gives 60.
	 */
	static int brightnessOf(int i) {
		int r = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(i) * 3]);
		int g = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(i) * 3 + 1]);
		int b = PaintCanvas4.toUnsigned(PaintCanvas3.paletteBytes[PaintCanvas4.toUnsigned(i) * 3 + 2]);
		return (b + (r + g)) / 3;
	}
	
	/**
	 * Scatters emptyColor over the region. Each pixel is hit when |nextInt() % 100|, a value in
	 * 0..99, is below SliderCanvas.sliderValue, so a slider value of 25 hits about a quarter of
	 * the pixels. Hit pixels are drawn on backBuffer and, in buffer mode, stored in pixels.
	 */
	static void scatterNoise() {
		syncFromEngine();
		Graphics g = backBuffer.getGraphics();
		g.setColor(indexToColor(emptyColor));
		Random ran = new Random();
		colIndex = originX;
		while (colIndex < originX + width) {
			rowIndex = originY;
			while (rowIndex < originY + gridHeight) {
				if (Math.abs(ran.nextInt() % 100) < SliderCanvas.sliderValue) {
					if (PaintCanvas3.dualBuffer)
						pixels[colIndex][rowIndex] = (byte) emptyColor;
					g.fillRect(colIndex, rowIndex, 1, 1);
				}
				rowIndex++;
			}
			colIndex++;
		}
	}
	
	/**
	 * Contrast around the middle value 127. f = (1005 - cellLimit) / 10, and each channel's
	 * distance from 127 is scaled by f / 50. With cellLimit 505, f is 50 and nothing changes; with
	 * cellLimit 5, f is 100, so 177 becomes 227 and 77 becomes 27.
	 */
	public void adjustBrightness() {
		int f = (1005 - PaintCanvas4.cellLimit) / 10;
		// A valid palette means per-pixel work over the region. Otherwise the 256 palette entries
		// are edited, which changes the whole picture at once.
		if (PaintUtils.isPaletteValid()) {
			PaintCanvas4.busy = true;
			PaintCanvas4.progressTitle = Strings.get(49);
			PaintCanvas4.progressText = Strings.get(50);
			PaintCanvas4.progressValue = 0;
			PaintCanvas4.progressMax = PaintCanvas4.gridHeight - 1;
			updateProgress();
			PaintCanvas3.setRepeatArmed(true);
			PaintCanvas4.rowIndex = 0;
			while (PaintCanvas4.rowIndex < PaintCanvas4.gridHeight) {
				PaintCanvas4.colIndex = 0;
				while (PaintCanvas4.colIndex < PaintCanvas4.width) {
					// colIndex and rowIndex count from the region's corner, so the read adds
					// originX and originY.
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

			// Redraws the region on backBuffer; drawPreview only acts in buffer mode.
			drawPreview(Strings.get(49), Strings.get(51));
		} else {
			// Palette path: all 256 entries, three bytes each, using the same formula as the pixel
			// path.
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
			// Repaints the whole picture from pixels in buffer mode, since any pixel's colour may
			// have changed.
			renderPixels(Strings.get(49), Strings.get(51));
			// The preview is rebuilt only when a file image is present.
			if (PaintCanvas3.hasFile)
				PaintUtils.rebuildPreview();
		}
	}
	
	/**
	 * Mirrors the region left to right by swapping column x with column 2*originX + width - 1 - x
	 * over the left half. With originX 10 and width 6, columns 10 and 15, 11 and 14, and 12 and 13
	 * swap. With an odd width the middle column stays where it is. Both values are read before
	 * either is written.
	 */
	public void mirrorHorizontal() {
		PaintCanvas4.busy = true;
		PaintCanvas4.progressTitle = Strings.get(38);
		PaintCanvas4.progressText = Strings.get(39);
		PaintCanvas4.progressValue = 0;
		// One progress step per swapped column pair, width/2 steps in all.
		PaintCanvas4.progressMax = PaintCanvas4.width / 2 - 1;
		updateProgress();
		int x = PaintCanvas4.originX;
		while (x < PaintCanvas4.originX + PaintCanvas4.width / 2) {
			int y = PaintCanvas4.originY;
			while (y < PaintCanvas4.originY + PaintCanvas4.gridHeight) {
				int rgb1 = pixelIndexAt(x, y);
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
    /**
     * Padded bytes of one BMP row. It is then multiplied by the glyph height to give the size of
     * all pixel data; exportBitmaps and exportBitmaps2 both use it this way.
     */
    static int bytesPerRow;
    /**
     * The whole font archive, read into memory by exportBitmaps.
     */
    static byte[] archiveData;
    static boolean enabled = true;
    static String progressTitle = "";
    static String progressText = "";
    static int progressValue = 0;
    static int progressMax = 0;
    /**
     * For each character code, the offset of its entry in archiveData. 0 means no entry; no entry
     * can start at 0, because the walk begins at offset 2.
     */
    static int[] lookupTable = new int[256];
    static int archiveHandle = 0;
    static int archiveLength = 0;
    /**
     * Glyph height, stored low byte first in the archive's first two bytes.
     */
    static int imageCount = 0;
    /**
     * Read position while exportBitmaps walks the archive entries.
     */
    static int readPos = 0;
    /**
     * Number of 16-bit words per glyph row for the entry being read.
     */
    static int byteCount = 0;

    /**
     * Increases each pixel's distance from the grey mean of its up to eight neighbours. cellLimit
     * becomes (cellLimit - 5) / 10, so 805 gives 80. Each channel then moves by (100 - cellLimit)
     * * (channel - mean) / 20; with 80, a red of 150 next to a mean of 100 becomes 200. The region
     * is first copied into the engine.
     */
    public void applySmooth() {
	progressTitle=Strings.get(506);
	progressText=Strings.get(575);
	progressValue=0;
	progressMax=gridHeight-1;
	updateProgress();
	setEngineSize(width,gridHeight);
	// Overwrites the static strength. The next syncFromEngine restores it from
	// PaintCanvas3.thicknessValue.
	cellLimit=(cellLimit-5)/10;
	PaintCanvas3.setRepeatArmed(true);
	rowIndex=0;
	while(rowIndex<gridHeight) {
	    colIndex=0;
	    while(colIndex<width) {
		// Region-relative copy, so that relativeIndexAt can read the original values without
		// buffer mode.
		setPixel(colIndex,rowIndex,pixelIndexAt(colIndex+originX,rowIndex+originY));
		colIndex++;
	    }
	    progressValue=rowIndex;
	    updateProgress();
	    rowIndex++;
	}
	PaintCanvas3.setRepeatArmed(false);
	progressTitle=Strings.get(506);
	progressText=Strings.get(215);
	progressValue=0;
	progressMax=gridHeight-1;
	updateProgress();
	// In buffer mode neighbours come from the picture and results go to the engine; otherwise
	// neighbours come from the engine and results go to the picture. Either way, every pixel is
	// computed from unchanged input.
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
		// One grey mean over all three channels of the counted neighbours. count is 8 inside the
		// region, 5 along an edge and 3 in a corner.
		int average=(sumBlue+sumGreen+sumRed)/(count*3);
		red=(100-cellLimit)*(red-average)/20+red;
		grn=(100-cellLimit)*(grn-average)/20+grn;
		blue=(100-cellLimit)*(blue-average)/20+blue;
		// Buffer mode writes region-relative values to the engine and copies them all back after
		// the loop.
		if(PaintCanvas3.dualBuffer) {
		    setPixel(colIndex-originX,rowIndex-originY,makeColor(clampByte(red),clampByte(grn),clampByte(blue)));
		} else
		    putPixel(colIndex,rowIndex,makeColor(clampByte(red),clampByte(grn),clampByte(blue)));
	    }
	    progressValue=rowIndex-originY;
	    updateProgress();
	}
	// Copies the engine results into the picture now that no more neighbours will be read.
	if(PaintCanvas3.dualBuffer) {
	    for(rowIndex=originY;rowIndex<originY+gridHeight;rowIndex++) {
		for(colIndex=originX;colIndex<originX+width;colIndex++)
		    putPixel(colIndex,rowIndex,sampleAt(colIndex-originX,rowIndex-originY));
	    }
	}
	flushEngine();
    }

    /**
     * Replaces every region pixel of emptyColor with backColor, column by column. In buffer mode
     * each change is also drawn on backBuffer; without it, only putPixel writes.
     */
    public void fillEmptyCells() {
	progressTitle=Strings.get(227);
	progressText=Strings.get(215);
	progressValue=0;
	// One progress step per column.
	progressMax=width-1;
	updateProgress();
	Graphics graphics=backBuffer.getGraphics();
	graphics.setColor(indexToColor(backColor));
	PaintCanvas3.setRepeatArmed(true);
	for(colIndex=originX;colIndex<originX+width;colIndex++) {
	    for(rowIndex=originY;rowIndex<originY+gridHeight;rowIndex++) {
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

    /**
     * Unpacks a font archive found at FileBrowser.pendingPath into one 1-bit BMP per character,
     * named with the character code plus .bmp in the same folder. The archive is read whole and
     * indexed by code. Each glyph's rows of 16-bit masks are then turned into BMP rows, bottom row
     * first. Any storage error shows the info dialog.
     */
    public void exportBitmaps() {
        // The instance is discarded; only the static FileAccess calls below are used.
        new FileAccess();
	try {
	    String path=FileBrowser.pendingPath;
	    if(!path.equals("")) {
		// Holds the header first, then serves as the row buffer. At 350 bytes it limits rows to
		// 2800 pixels.
		byte[] bytes = new byte[350];
		int pos=path.length()-1;
		String folder;
		// folder part of the path, up to and including the last slash
		while(true) {
		    // No slash was found, so the folder stays empty and the files are named without one.
		    if(pos<0) {
			folder="";
			break;
		    }
		    if((path.substring(pos,pos+1)).equals("/")) {
			// Moves past the slash so the folder prefix keeps it.
			pos++;
			folder=path.substring(0,pos);
			break;
		    }
		    pos--;
		}
		// createFile also opens the archive here, and available and readInto then read it in full.
		archiveHandle=FileAccess.createFile(FileBrowser.pendingPath);
		archiveLength=FileAccess.available(archiveHandle);
		archiveData=null;
		archiveData=new byte[archiveLength];
		FileAccess.readInto(archiveHandle, archiveData, 0,archiveLength);
		FileAccess.closeFile(archiveHandle);
		// The first two bytes, low byte first, give the glyph height shared by every entry.
		imageCount=toUnsigned(archiveData[0])+toUnsigned(archiveData[1])*256;
		readPos = 2;
		// 0 marks a code that has no entry.
		for(int i=0;i<256; i++)
		    lookupTable[i]=0;
		int entries = 0;
		// Each entry is: the code byte, one more byte, the width as two bytes, the words per row
		// as two bytes, then height rows of that many little-endian words. The walk records the
		// offset of the code byte and skips 6 + words*2*height bytes. For 2 words per row and
		// height 12 that is 6 + 48 = 54.
		while(readPos<(archiveLength-2)) {
		    lookupTable[toUnsigned(archiveData[readPos])]=readPos;
		    int entryCode=toUnsigned(archiveData[readPos]);
		    entries++;
		    readPos+=4;
		    byteCount=toUnsigned(archiveData[readPos])+toUnsigned(archiveData[readPos+1])*256;
		    // A zero word count has no row data. The entry is dropped, and the zero bytes after it
		    // are skipped up to the next nonzero byte, which is read as the next code.
		    if(byteCount!=0) {
			readPos+=byteCount*2*imageCount;
			readPos+=2;
		    } else {
			lookupTable[entryCode]=0;
			while(readPos<archiveLength-2&archiveData[readPos]==0)
			    readPos++;
		    }
		}
		// The static glyphHeight carries the archive height into the BMP writer below.
		glyphHeight=imageCount;
		progressTitle=Strings.get(585);
		progressText=Strings.get(50);
		progressValue=0;
		progressMax=entries;
		updateProgress();
		int written=0;
		// Codes are written in ascending order, and progress counts the files written.
		for(int code=0;code<256; code++) {
		    if(lookupTable[code]!=0) {
			// Any older file of the same name is deleted before the new one is created.
			if(FileAccess.queryFileSize(((folder+Integer.toString(code))+".bmp"))>=0)
			    FileAccess.deleteFile(((folder+Integer.toString(code))+".bmp"));
			// Glyph width in pixels, at entry offset 2. An entry with zero width produces no file.
			backColor2=toUnsigned(archiveData[lookupTable[code]+2])+toUnsigned(archiveData[lookupTable[code]+3])*256;
			// Words per source row, at entry offset 4. This is the row stride, in words, for the
			// reads below.
			byteCount=toUnsigned(archiveData[lookupTable[code]+4])+toUnsigned(archiveData[lookupTable[code]+5])*256;
			if(backColor2>0) {
			    int handle=FileAccess.createFile((folder+Integer.toString(code))+".bmp");
			    // Padded row size: bits are rounded up to bytes, then up to a multiple of 4. Width
			    // 10 needs 2 bytes, padded to 4; with height 12 the pixel data is 48 bytes and the
			    // file is 54 + 48 + 8 = 110 bytes.
			    bytesPerRow=(backColor2-1)/8+1;
			    if(bytesPerRow%4!=0)
				bytesPerRow+=4-bytesPerRow%4;
			    bytesPerRow*=glyphHeight;
			    fileSize=54+bytesPerRow+8;
			    // 1-bit BMP: file header, info header and a black/white palette
			    bytes[0]=66;
			    bytes[1]=77;
			    bytes[2]=(byte)(fileSize&255);
			    bytes[3]=(byte)(fileSize>>8&255);
			    bytes[4]=(byte)(fileSize>>16&255);
			    bytes[5]=(byte)(fileSize>>24&255);
			    // Pixel data starts after the 14-byte file header, the 40-byte info header and two
			    // 4-byte palette entries, at offset 62.
			    bytes[10]=62;
			    bytes[14]=40;
			    bytes[18]=(byte)(backColor2&255);
			    bytes[19]=(byte)(backColor2>>8&255);
			    bytes[20]=(byte)(backColor2>>16&255);
			    bytes[21]=(byte)(backColor2>>24&255);
			    bytes[22]=(byte)(glyphHeight&255);
			    bytes[23]=(byte)(glyphHeight>>8&255);
			    bytes[24]=(byte)(glyphHeight>>16&255);
			    bytes[25]=(byte)(glyphHeight>>24&255);
			    // One plane, and at offset 28 one bit per pixel.
			    bytes[26]=1;
			    bytes[28]=1;
			    bytes[34]=(byte)(bytesPerRow&255);
			    bytes[35]=(byte)(bytesPerRow>>8&255);
			    bytes[36]=(byte)(bytesPerRow>>16&255);
			    bytes[37]=(byte)(bytesPerRow>>24&255);
			    // Palette entry 1, at offset 58, is set to white.
			    bytes[58]=-1;
			    bytes[59]=-1;
			    bytes[60]=-1;
			    // Writes the 62-byte header.
			    FileAccess.writeBytes(handle,bytes,0,62);
			    // The same padded row size, used as the length of each row write.
			    int rowBytes=(backColor2-1)/8+1;
			    if(rowBytes%4!=0)
				rowBytes+=4-rowBytes%4;
			    // bitmap rows are written bottom-up
			    for(int row=0;row<glyphHeight;row++) {
				int bits=0;
				// The whole buffer is cleared for every row, so any bit not set below stays 0.
				for(int i=0;i<350;i++)
				    bytes[i]=0;
				for(int x=0;x<backColor2;x++) {
				    // Source rows are stored top-down as byteCount little-endian 16-bit words from
				    // offset 6 of the entry, so BMP row `row` reads source row glyphHeight-row-1,
				    // and pixel x is bit x%16 of word x/16. A set source bit leaves 0 (black); a
				    // clear one sets bit 7-x%8, leftmost pixel highest.
				    if(!isBitSet((toUnsigned(archiveData[lookupTable[code]+(glyphHeight-row-1)*byteCount*2+x/16*2+6])+256*toUnsigned(archiveData[lookupTable[code]+(glyphHeight-row-1)*byteCount*2+x/16*2+7])),x%16))
					bits+=pow(2,7-x%8);
				    // A byte is stored after every eighth pixel and after the last one, so a
				    // partial final byte keeps its pixels in the high bits.
				    if((x+1)%8==0|x==backColor2-1) {
					bytes[x/8]=(byte)bits;
					bits=0;
				    }
				}
				// Writes rowBytes bytes, which includes the zero padding up to a multiple of 4.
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
	    // Any exception while reading or writing ends the export and shows this dialog. Files
	    // already written stay in place.
	    InfoCanvas.setContent(PaintCanvas3.dialogIcon,InfoCanvas.MODE_TWO, Strings.get(424),Strings.get(425),Strings.get(426),Strings.get(427),Strings.get(428),Strings.get(429));
	}
    }

    /**
     * Shifts every fourth row sideways. Rows 1, 5, 9 and so on move left by shift pixels, and rows
     * 3, 7, 11 move right, with the edge pixel repeated into the gap; the other rows stay. shift =
     * (1005 - cellLimit) / 50, which is 10 for cellLimit 505. The work happens in the engine grid,
     * which is copied back at the end.
     */
    public void applyWave() {
	progressTitle=Strings.get(217);
	progressText=Strings.get(575);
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
	progressTitle=Strings.get(217);
	progressText=Strings.get(215);
	progressValue=0;
	progressMax=gridHeight-1;
	updateProgress();
	int shift=(1005-cellLimit)/50;
	for(rowIndex=0;rowIndex<gridHeight;rowIndex++) {
	    // The left shift walks left to right, so column colIndex + shift is read before it is
	    // overwritten.
	    if(rowIndex%4==1) {
		for(colIndex=0;colIndex<width;colIndex++) {
		    if(colIndex+shift>width-1)
			setPixel(colIndex,rowIndex,sampleAt(width-1,rowIndex));
		    else
			setPixel(colIndex,rowIndex,sampleAt(colIndex+shift,rowIndex));
		}
	    }
	    // The right shift walks right to left for the same reason: column colIndex - shift is read
	    // before it is overwritten.
	    if(rowIndex%4==3) {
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
	progressTitle=Strings.get(217);
	progressText=Strings.get(579);
	progressValue=0;
	progressMax=gridHeight-1;
	updateProgress();
	// Copies the engine result back over the region.
	for(rowIndex=0;rowIndex<gridHeight;rowIndex++) {
	    for(colIndex=0;colIndex<width;colIndex++)
		putPixel(colIndex+originX,rowIndex+originY,sampleAt(colIndex,rowIndex));
	    progressValue=rowIndex;
	    updateProgress();
	}
	flushEngine();
    }

    /**
     * Brightness shift. level = (1005 - cellLimit) / 10, and each channel gets (level - 50) * 2
     * added, then clamped. cellLimit 205 gives level 80, adding 60; cellLimit 805 gives level 20,
     * subtracting 60. Without a valid palette, the 256 palette entries are shifted instead.
     */
    public void adjustBrightness2() {
	int level=(1005-cellLimit)/10;
	if(PaintUtils.isPaletteValid()) {
	    busy = true;
	    progressTitle=Strings.get(52);
	    progressText=Strings.get(50);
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
	    drawPreview(Strings.get(52),Strings.get(51));
	} else {
	    // Palette path: the same shift applied to the three bytes of each entry.
	    for(colIndex=0;colIndex<256;colIndex++) {
		palette[colIndex*3]=clampByte((toUnsigned(palette[colIndex*3]))+(level-50)*2);
		palette[colIndex*3+1]=clampByte((toUnsigned(palette[colIndex*3+1]))+(level-50)*2);
		palette[colIndex*3+2]=clampByte((toUnsigned(palette[colIndex*3+2]))+(level-50)*2);
	    }
	    renderPixels(Strings.get(52), Strings.get(51));
	    if(PaintCanvas3.hasFile)
		PaintUtils.rebuildPreview();
	}
    }

    /**
     * Mixes each pixel with the mean of nearby cells. cellLimit is taken from
     * PaintCanvas3.keyRepeatCount as a strength s out of 50, and the result is (pixel * (50 - s) +
     * mean * s) / 50. With s 25, a red of 100 and a mean of 200 give 150. It runs through the
     * engine the same way as applySmooth.
     */
    public void applyBoxBlur() {
        progressTitle=Strings.get(224);
        progressText=Strings.get(575);
        progressValue=0;
        progressMax=gridHeight-1;
        updateProgress();
        setEngineSize(width,gridHeight);
        // Replaces the synced strength; syncFromEngine sets it again before the next action.
        cellLimit=PaintCanvas3.keyRepeatCount;
        PaintCanvas3.setRepeatArmed(true);
        for(rowIndex=0;rowIndex<gridHeight;rowIndex++) {
            for(colIndex=0;colIndex<width;colIndex++)
                setPixel(colIndex,rowIndex,pixelIndexAt(colIndex+originX,rowIndex+originY));
            progressValue=rowIndex;
            updateProgress();
        }
        PaintCanvas3.setRepeatArmed(false);
        progressTitle=Strings.get(224);
        progressText=Strings.get(215);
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
                // Scans the square of radius pixelSize around the pixel. Cells that share the
                // centre's row or column are left out, so pixelSize 1 uses the four diagonal
                // neighbours and pixelSize 2 uses a 4 by 4 set of 16. Cells outside the region are
                // left out too.
                for(int x=colIndex-pixelSize;x<(colIndex+pixelSize+1);x++) {
                    for(int y=rowIndex-pixelSize;y<(rowIndex+pixelSize+1);y++) {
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
                // With no counted neighbours, as in a one-pixel region, the pixel is left
                // unchanged.
                if(count!=0) {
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
        // Buffer mode wrote to the engine, so the results are copied back now.
        if(PaintCanvas3.dualBuffer) {
            for(rowIndex=originY;rowIndex<originY+gridHeight;rowIndex++) {
                for(colIndex=originX;colIndex<originX+width;colIndex++)
                    putPixel(colIndex,rowIndex,sampleAt(colIndex-originX,rowIndex-originY));
            }
        }
        flushEngine();
    }

    /**
     * Edges painted pixels that lie next to empty (emptyColor) ones. Along each row, an empty
     * pixel whose neighbour at -direction is painted gets a light edge, half emptyColor and half
     * white. One whose neighbour at +direction is painted gets two thirds of its engine value. The
     * same is then done down each column. Tests read the picture, results go to the engine, and
     * the engine is written back at the end.
     */
    public void drawEdges() {
	progressTitle=Strings.get(220);
	progressText=Strings.get(575);
	progressValue=0;
	progressMax=gridHeight-1;
	updateProgress();
	int direction;
	// The option picks direction +1 or -1, which swaps the light and dark sides.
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
	progressTitle=Strings.get(220);
	progressText=Strings.get(215);
	progressValue=0;
	progressMax=(width-1+gridHeight-1);
	updateProgress();
	// empty cells next to painted ones get a light or a dark edge, depending on the side
	for(rowIndex=0;rowIndex<gridHeight;rowIndex++) {
	    // The first and last columns are skipped so both horizontal neighbours exist.
	    for(colIndex=1;colIndex<width-1;colIndex++) {
		if(pixelIndexAt(colIndex+originX,rowIndex+originY)==emptyColor&pixelIndexAt(originX+colIndex-direction,rowIndex+originY)!=emptyColor)
		    setPixel(colIndex,rowIndex,mixEvenly(255,255,255,emptyColor));
		// This test reads the engine value. A pixel between two painted neighbours therefore gets
		// the light colour first and then two thirds of it.
		if(pixelIndexAt(colIndex+originX,rowIndex+originY)==emptyColor&pixelIndexAt(originX+colIndex+direction,rowIndex+originY)!=emptyColor)
		    setPixel(colIndex,rowIndex,makeColor(clampByte(redOf(sampleAt(colIndex,rowIndex))*2/3),clampByte(green(sampleAt(colIndex,rowIndex))*2/3),clampByte(blueOf(sampleAt(colIndex,rowIndex))*2/3)));
	    }
	    progressValue=rowIndex;
	    updateProgress();
	}
	PaintCanvas3.setRepeatArmed(false);
	// Column pass, bracketed by setRowMode instead of setRepeatArmed. Its tests still read the
	// unchanged picture, so the row pass's writes do not affect them.
	PaintCanvas3.setRowMode(true);
	for(colIndex=0;colIndex<width;colIndex++) {
	    for(rowIndex=1;rowIndex<gridHeight-1;rowIndex++) {
		if(pixelIndexAt(colIndex+originX,rowIndex+originY)==emptyColor&pixelIndexAt(originX+colIndex,rowIndex+originY-direction)!=emptyColor)
		    setPixel(colIndex,rowIndex,mixEvenly(255,255,255,emptyColor));
		if(pixelIndexAt(colIndex+originX,rowIndex+originY)==emptyColor&pixelIndexAt(originX+colIndex,rowIndex+originY+direction)!=emptyColor)
		    setPixel(colIndex,rowIndex,makeColor(clampByte(redOf(sampleAt(colIndex,rowIndex))*2/3),clampByte(green(sampleAt(colIndex,rowIndex))*2/3),clampByte(blueOf(sampleAt(colIndex,rowIndex))*2/3)));
	    }
	    // Column progress continues after the row pass as gridHeight - 1 + colIndex, up to the
	    // maximum of width-1 + gridHeight-1.
	    progressValue=(gridHeight-1+colIndex);
	    updateProgress();
	}
	PaintCanvas3.setRowMode(false);
	progressText=Strings.get(579);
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

    /**
     * In buffer mode, reduces the number of palette colours in use to a power of two by repeated
     * merges. With 40 colours, bits starts at 6 and drops to 5, so 40 - 32 = 8 merges leave 32.
     * With exactly 64 colours it merges 32 times. One or two colours lead to no merge.
     */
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
	    while(rowIndex<imageHeight) {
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
	    if(colorCount<=2)	bits=1;
	    else if(colorCount<=4) bits=2;
	    else if(colorCount<=8) bits=3;
	    else if(colorCount<=16) bits=4;
	    else if(colorCount<=32) bits=5;
	    else if(colorCount<=64) bits=6;
	    else if(colorCount<=128) bits=7;
	    else bits=8;
	    // One bit fewer than needed, so the target is the largest power of two strictly below the
	    // count: 32 for 40, and 16 for 32.
	    bits--;
	    if(bits>0) {
		colorCount=colorCount-PaintCanvas3.powerOf(2,bits);
		busy=true;
		progressTitle=Strings.get(478);
		progressMax=colorCount;
		progressValue=0;
		updateProgress();
		step=0;
		// Each mergeClosestColors call removes one colour in use. progressText is set to a new
		// step string first, so the reference check in mergeClosestColors fails and this loop
		// keeps control of the progress display.
		while(step<colorCount) {
		    progressValue=step;
		    progressText=(Integer.toString(step+1)+"/")+Integer.toString(colorCount);
		    mergeClosestColors();
		    updateProgress();
		    step++;
		}
	    }
	}
    }

	/**
	 * Mixes the whole picture with a background, weighted by the layer that blendPixels reads.
	 * Each layer cell's brightness, the mean of its channels, weights the picture pixel against
	 * the background. Level 255 keeps the pixel, 0 gives the background, and level 51 over black
	 * turns a red of 200 into 200 * 51 / 255 = 40. i picks the background: 0 black, 1 white, 2
	 * emptyColor, 3 backColor, 4 a checkerboard of (182, 182, 170) and white.
	 */
	public void renderPlasma(int i)
	{
	    // i1, j1 and k1 hold the grey square's red, green and blue, and l1, j2 and i2 the white
	    // square's. k2, i3 and l2 hold the background red, green and blue used in the mix.
	    int i1 = 0;
	    int j1 = 0;
	    int k1 = 0;
	    int l1 = 0;
	    int i2 = 0;
	    int j2 = 0;
	    int k2 = 0;
	    int l2 = 0;
	    int i3 = 0;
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
	        i1 = 182;
	        j1 = 182;
	        k1 = 170;
	        l1 = 255;
	        i2 = 255;
	        j2 = 255;
	    }
	    // Both engine modes stay armed for the whole pass over the picture.
	    PaintCanvas3.setRepeatArmed(true);
	    PaintCanvas3.setColumnMode(true);
	    progressTitle = Strings.get(667);
	    progressText = Strings.get(215);
	    progressValue = 0;
	    progressMax = imageHeight - 1;
	    updateProgress();
	    Graphics g = backBuffer.getGraphics();
	    for(rowIndex = 0; rowIndex < imageHeight; rowIndex++)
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
	            // Brightness of the layer cell at the same position. The clamp keeps it within
	            // 0..255.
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
	            putPixel(colIndex, rowIndex, makeColor(clampByte((red * level + (255 - level) * k2) / 255), clampByte((grn * level + (255 - level) * i3) / 255), clampByte((level * blue + (255 - level) * l2) / 255)));
	            // In buffer mode the new colour is drawn on backBuffer straight away.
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
	 * Grows vertical streaks upward from every region pixel of colour k. Each streak's length is
	 * ((nextInt() % (j + 1)) + 50) * i / 100; the remainder can be negative, so with j 20 and i
	 * 100 lengths run from 30 to 70. The lower half fades from backColor at the base to
	 * emptyColor, and the upper half from emptyColor to the engine's current value. The work is
	 * done in the engine and copied back.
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
	            // Only pixels of the source colour k start a streak. The test reads the picture,
	            // so streaks painted into the engine never start new ones.
	            if(pixelIndexAt(originX + colIndex, originY + rowIndex) == k)
	            {
	                int i1 = ((random.nextInt() % l) + 50) * i / 100;
	                int j1 = i1 / 2;
	                // A streak that would pass above row 0 is cut so it ends exactly at row 0.
	                if(rowIndex - i1 < -1)
	                {
	                    i1 = rowIndex + 1;
	                    j1 = i1 / 2;
	                }
	                // Keeps the divisor below at least 1 for one-pixel streaks.
	                if(j1 == 0)
	                    j1 = 1;
	                for(int k1 = rowIndex; k1 > rowIndex - i1; k1--)
	                {
	                    // & binds tighter than |. With flag false every pixel is painted; with
	                    // flag true only pixels that are not colour k.
	                    if(!flag | pixelIndexAt(colIndex + originX, originY + k1) != k & flag)
	                    {
	                        // Lower half: the weight of emptyColor is l1 / j1, rising from 0 at
	                        // the base.
	                        if(rowIndex - k1 < j1)
	                        {
	                            int l1 = rowIndex - k1;
	                            if(k1 > -1)
	                                setPixel(colIndex, k1, makeColor(((redOf(emptyColor) * l1) + (redOf(backColor) * (j1 - l1))) / j1, (green(emptyColor) * l1 + green(backColor) * (j1 - l1)) / j1, ((blueOf(emptyColor) * l1) + (blueOf(backColor) * (j1 - l1))) / j1));
	                        } else
	                        {
	                            // Upper half: i2 counts up from the middle, and the existing value
	                            // gets weight i2 / j1, so the streak fades out into it.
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
	 * In buffer mode, redraws the region from pixels through the palette on backBuffer, with s and
	 * s1 as the progress title and text. Without buffer mode it does nothing. Many effects call it
	 * after changing pixels or the palette.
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
	                g.setColor(indexToColor(pixels[colIndex][rowIndex]));
	                g.fillRect(colIndex, rowIndex, 1, 1);
	            }

	            progressValue = rowIndex - originY;
	            updateProgress();
	        }

	        busy = false;
	    }
	}

	/**
	 * Enlarges the picture to ResizeCanvas.width by ResizeCanvas.height in the engine. Even rows
	 * take the nearest source pixel at ((col + 1) * imageWidth - 1) / newWidth; going from 50 to
	 * 100, columns 0 and 1 read 0 and column 2 reads 1. Each odd row is built from the even row
	 * above. With the option set it is half that row's brightness. Otherwise it is the sum of that
	 * row and the next sampled source row divided by 3, or a third of the row on the last pair.
	 */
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
	    // Steps two rows at a time; each pass writes rows rowIndex and rowIndex + 1.
	    for(rowIndex = 0; rowIndex < ResizeCanvas.height; rowIndex += 2)
	    {

	        for(colIndex = 0; colIndex < ResizeCanvas.width; colIndex++)
	        {
	            int i = (colIndex + 1) * PaintCanvas4.imageWidth;
	            int j = (rowIndex + 1) * imageHeight;
	            i = (i - 1) / ResizeCanvas.width;
	            j = (j - 1) / ResizeCanvas.height;
	            int k = pixelIndexAt(i, j);
	            setPixel(colIndex, rowIndex, k);
	            if(PaintCanvas3.dualBuffer)
	            {
	                g.setColor(indexToColor(k));
	                g.fillRect(colIndex, rowIndex, 1, 1);
	            }
	            // By operator precedence this is (!flag & colIndex > width) | flag. Inside this
	            // loop it holds exactly when flag is set.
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
	            if(!flag & rowIndex + 2 >= ResizeCanvas.height)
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
	                // Samples the source row of the next even output row, two rows down, and adds
	                // it to this one. Two channels of 150 give 300 / 3 = 100.
	                i = (colIndex + 1) * PaintCanvas4.imageWidth;
	                j = (rowIndex + 3) * imageHeight;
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
	    // Copies every engine cell to the picture. The caller updates imageWidth and imageHeight
	    // afterwards.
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
	    // Cleared before any work, so paint, which serviceRepaints calls during progress updates,
	    // does not start the action again.
	    running = false;
	    busy = true;
	    // One branch per pendingKind from 1 to 48. Kinds 2 and 34 differ only in blur radius.
	    // Kinds 14 and 33 differ only in the cloud-noise factor: thicknessValue 600 gives 155 for
	    // kind 14 and 357 for kind 33.
	    if(pendingKind == 1)
	        paintRegion(DrawCanvas2.cursorX + DrawCanvas2.scrollX, DrawCanvas2.cursorY + DrawCanvas2.scrollY, SliderCanvas.sliderValue);
	    if(pendingKind == 2)
	    {
	        pixelSize = 1;
	        applyBoxBlur();
	        drawPreview(Strings.get(224), Strings.get(229));
	    }
	    if(pendingKind == 3)
	    {
	        drawBevel();
	        drawPreview(Strings.get(214), Strings.get(229));
	    }
	    if(pendingKind == 4)
	    {
	        fillGradient();
	        drawPreview(Strings.get(216), Strings.get(229));
	    }
	    if(pendingKind == 5)
	    {
	        applyWave();
	        drawPreview(Strings.get(217), Strings.get(229));
	    }
	    if(pendingKind == 6)
	        addNoise(PaintCanvas3.thicknessValue);
	    if(pendingKind == 7)
	        doubleImageSize();
	    if(pendingKind == 8)
	    {
	        drawEdges();
	        drawPreview(Strings.get(220), Strings.get(226));
	    }
	    if(pendingKind == 9)
	    {
	        drawOutline();
	        drawPreview(Strings.get(221), Strings.get(226));
	    }
	    if(pendingKind == 10)
	        applyShadow(CounterCanvas.offsetX, CounterCanvas.offsetY);
	    if(pendingKind == 11)
	    {
	        drawOutline2();
	        drawPreview(Strings.get(223), Strings.get(226));
	    }
	    if(pendingKind == 12)
	        fillEmptyCells();
	    if(pendingKind == 13)
	        scatterTiles(PaintCanvas3.thicknessValue);
	    if(pendingKind == 14)
	        generateCloudNoise(255 - PaintCanvas3.thicknessValue / 6);
	    if(pendingKind == 15)
	        adjustBrightness();
	    if(pendingKind == 16)
	        adjustBrightness2();
	    if(pendingKind == 17)
	        adjustColors();
	    if(pendingKind == 18)
	        adjustColorBalance();
	    if(pendingKind == 19)
	        adjustBrightness3();
	    if(pendingKind == 20)
	        applyDefaultLevels();
	    if(pendingKind == 21)
	        resetColors();
	    if(pendingKind == 22)
	        applyPaletteMap();
	    if(pendingKind == 23)
	    {
	        rotateImage();
	        drawPreview(Strings.get(35), Strings.get(51));
	    }
	    if(pendingKind == 24)
	    {
	        mirrorHorizontal();
	        drawPreview(Strings.get(38), Strings.get(51));
	    }
	    if(pendingKind == 25)
	    {
	        mirrorHorizontal2();
	        drawPreview(Strings.get(38), Strings.get(51));
	    }
	    if(pendingKind == 26)
	        resizeCanvas();
	    if(pendingKind == 27)
	        resizeToSource();
	    if(pendingKind == 28)
	        drawPreview(Strings.get(226), Strings.get(226));
	    if(pendingKind == 29)
	    {
	        // Sets progressText to the very string mergeClosestColors compares against, so that
	        // method shows its own progress.
	        progressText = Strings.get(478);
	        mergeClosestColors();
	        drawPreview(Strings.get(226), Strings.get(226));
	    }
	    if(pendingKind == 30)
	    {
	        reducePalette();
	        drawPreview(Strings.get(226), Strings.get(226));
	    }
	    if(pendingKind == 31)
	        blendSmooth();
	    if(pendingKind == 32)
	    {
	        applySmooth();
	        drawPreview(Strings.get(506), Strings.get(51));
	    }
	    if(pendingKind == 33)
	        generateCloudNoise(257 + PaintCanvas3.thicknessValue / 6);
	    if(pendingKind == 34)
	    {
	        pixelSize = 2;
	        applyBoxBlur();
	        drawPreview(Strings.get(224), Strings.get(229));
	    }
	    if(pendingKind == 35)
	    {
	        drawWaves(PaintCanvas3.burnHeight, PaintCanvas3.burnRadius, PaintCanvas5.pickedColor, PaintCanvas3.dragging);
	        drawPreview(Strings.get(556), Strings.get(229));
	    }
	    if(pendingKind == 36)
	        applyChannelFilter();
	    if(pendingKind == 37)
	    {
	        progressText = Strings.get(107);
	        renderToImage();
	    }
	    // Copies the region into idleImage and then fills the region with altBrushColor. Kind 39
	    // does the same and then opens DrawCanvas2.
	    if(pendingKind == 38)
	    {
	        progressText = Strings.get(108);
	        renderToImage();
	        fillRegion(PaintCanvas3.altBrushColor);
	    }
	    if(pendingKind == 39)
	    {
	        progressText = Strings.get(108);
	        renderToImage();
	        fillRegion(PaintCanvas3.altBrushColor);
	    }
	    if(pendingKind == 40)
	    {
	        progressText = Strings.get(107);
	        renderToImage();
	    }
	    if(pendingKind == 41)
	        exportBitmaps();
	    if(pendingKind == 42)
	        renderPreview();
	    if(pendingKind == 43)
	        buildFontFile();
	    if(pendingKind == 44)
	        deleteFrameFiles();
	    if(pendingKind == 45)
	        exportFontBitmaps();
	    if(pendingKind == 46)
	        exportBitmaps2();
	    if(pendingKind == 47)
	        renderPlasma(PaintCanvas3.backColorIndex);
	    if(pendingKind == 48)
	        createMaskImage();
	    // Kinds 37, 39 and 40 continue on another screen. Every other kind, 38 included, copies
	    // the size back to the engine and returns to the work screen.
	    if(pendingKind == 37)
	    {
	        PaintCanvas2.tab = 2;
	        PaintCanvas3.setScreen(new PaintCanvas2());
	    } else if(pendingKind == 39) {
	        // DrawCanvas2 gets backBuffer as its background and idleImage, the copy just made by
	        // renderToImage, as its cursor image.
	        DrawCanvas2.variant = 2;
	        DrawCanvas2.needsLayout = true;
	        DrawCanvas2.backgroundImage = backBuffer;
	        DrawCanvas2.cursorImage = PaintCanvas3.idleImage;
	        PaintCanvas3.setScreen(new DrawCanvas2());
	    } else if(pendingKind == 40) {
	        DrawCanvas2.variant = 0;
	        DrawCanvas2.needsLayout = true;
	        DrawCanvas2.backgroundImage = backBuffer;
	        DrawCanvas2.cursorImage = PaintCanvas3.idleImage;
	        PaintCanvas3.setScreen(new DrawCanvas2());
	    } else {
	        // The resize actions changed imageWidth and imageHeight here, so the engine gets them
	        // back before the work screen is shown.
	        PaintCanvas3.imageWidth = imageWidth;
	        PaintCanvas3.imageHeight = imageHeight;
	        busy = false;
	        PaintCanvas3.needsRedraw = true;
	        PaintCanvas3.pendingCommand = "";
	        TallaVex.display.setCurrent(TallaVex.workScreen);
	    }
	}
	}

	/**
	 * In buffer mode, remaps every pixel through its palette colour: the three palette bytes of
	 * its index go to PaintUtils.toPaletteIndex, and the result replaces the index. Then
	 * PaintCanvas3.initPalette runs, the preview is rebuilt when a file is loaded, and the engine
	 * is flagged for flush and redraw. Without buffer mode it does nothing.
	 */
	public void applyPaletteMap()
	{
	    if(PaintCanvas3.dualBuffer)
	    {
	        busy = true;
	        progressTitle = Strings.get(106);
	        progressText = Strings.get(48);
	        progressValue = 0;
	        progressMax = imageHeight - 1;
	        updateProgress();
	        for(rowIndex = 0; rowIndex < imageHeight; rowIndex++)
	        {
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

	/**
	 * Draws a rising noise pattern, built bottom-up in a byte grid the size of the region. The
	 * bottom row gets random values from 128 to 255. Each cell above takes half the sum of its two
	 * diagonal neighbours below, plus a small random term, scaled by i / 255; i below 256 fades
	 * the pattern with height, and i above 256 strengthens it up to the 255 clamp. Each cell,
	 * averaged with its left and right neighbours, then colours the region.
	 */
	public void generateCloudNoise(int i)
	{
	    Random random = new Random();
	    if(i < 256)
	        progressTitle = Strings.get(460);
	    else
	        progressTitle = Strings.get(553);
	    progressText = Strings.get(215);
	    progressValue = 0;
	    progressMax = gridHeight - 1;
	    updateProgress();
	    // Array.newInstance with two lengths makes a byte[width][gridHeight], indexed [x][y].
	    int[] ai = {
	        width, gridHeight
	    };
	    backupPixels = (byte[][])Array.newInstance(Byte.TYPE, ai);
	    for(colIndex = 0; colIndex < width - 1; colIndex++)
	    {
	        for(rowIndex = 0; rowIndex < gridHeight - 1; rowIndex++)
	            backupPixels[colIndex][rowIndex] = 0;

	    }

	    // Column width-1 is left out, so its value stays 0.
	    for(colIndex = 0; colIndex < width - 1; colIndex++)
	        backupPixels[colIndex][gridHeight - 1] = (byte)(128 + Math.abs(random.nextInt() % 128));

	    Graphics g = backBuffer.getGraphics();
	    // spread the random bottom row upwards
	    for(rowIndex = gridHeight - 2; rowIndex > -1; rowIndex--)
	    {
	        for(colIndex = 1; colIndex < width - 2; colIndex++)
	        {
	            // nextInt() % 5 lies in -4..4, so after the halving the random term moves the
	            // result by at most 2.
	            int j = (random.nextInt() % 5 + toUnsigned(backupPixels[colIndex + 1][rowIndex + 1]) + toUnsigned(backupPixels[colIndex - 1][rowIndex + 1])) / 2;
	            if(j < 0)
	                j = 0;
	            if(j > 255)
	                j = 255;
	            // Stored through clampByte, so values over 127 become negative bytes and are read
	            // back with toUnsigned.
	            backupPixels[colIndex][rowIndex] = clampByte((j * i) / 255);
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
	            int k = (toUnsigned(backupPixels[colIndex - 1][rowIndex]) + toUnsigned(backupPixels[colIndex + 1][rowIndex]) + toUnsigned(backupPixels[colIndex][rowIndex])) / 3;
	            // Above 128, backColor gets weight (k - 129) / 126 against emptyColor: 192 gives
	            // an even mix and 255 gives pure backColor.
	            if(k > 128)
	            {
	                int j2 = colIndex + originX;
	                int k2 = rowIndex + originY;
	                int l2 = (((126 - (k - 128 - 1)) * blueOf(emptyColor)) + (blueOf(backColor) * (k - 128 - 1))) / 126;
	                int i3 = (redOf(backColor) * (k - 128 - 1) + redOf(emptyColor) * (126 - (k - 128 - 1))) / 126;
	                int j3 = (green(backColor) * (k - 128 - 1) + green(emptyColor) * (126 - (k - 128 - 1))) / 126;
	                putPixel(j2, k2, makeColor(i3, j3, l2));
	            } else
	            {
	                // At 128 or below, emptyColor gets weight k / 128 over the current picture
	                // pixel: 0 leaves the pixel as it is and 64 mixes them evenly.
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
	    // Releases the scratch grid.
	    backupPixels = null;
	}

	@Override
	public void commandAction(Command command, Displayable displayable)
	{
	}

	/**
	 * Draws a ring of backColor around every emptyColor area. Non-empty pixels within a circle of
	 * radius PaintCanvas3.keyRepeatCount of an empty pixel are repainted. backupPixels marks empty
	 * pixels 1 and pixels to paint 2. Only the 1s spread, so the ring does not grow past the
	 * radius.
	 */
	public void drawOutline()
	{
	    int[] ai = {
	        width, gridHeight
	    };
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

	    // Both bounds use the same radius. The circle test l*l + k*k <= r*r keeps 13 of the 25
	    // offsets for r = 2.
	    int i = PaintCanvas3.keyRepeatCount;
	    int j = PaintCanvas3.keyRepeatCount;
	    progressText = Strings.get(215);
	    // mark every other pixel within the radius of a marked one
	    for(rowIndex = 0; rowIndex < gridHeight; rowIndex++)
	    {
	        for(colIndex = 0; colIndex < width; colIndex++)
	            if(backupPixels[colIndex][rowIndex] == 1)
	            {
	                for(int k = -i; k <= j; k++)
	                {
	                    for(int l = -i; l <= j; l++)
	                    {
	                        boolean flag = l * l + k * k <= PaintCanvas3.keyRepeatCount * PaintCanvas3.keyRepeatCount;
	                        boolean flag1 = colIndex + l >= 0 & flag & colIndex + l < width & rowIndex + k >= 0 & rowIndex + k < gridHeight;
	                        // Empty pixels keep mark 1, so the ring is painted only on non-empty
	                        // pixels.
	                        if(flag1 && backupPixels[colIndex + l][rowIndex + k] != 1)
	                            backupPixels[colIndex + l][rowIndex + k] = 2;
	                    }

	                }

	            }

	        progressValue = rowIndex;
	        updateProgress();
	    }

	    progressText = Strings.get(226);
	    // Paints every mark-2 pixel at its absolute position.
	    for(rowIndex = 0; rowIndex < gridHeight; rowIndex++)
	    {
	        for(colIndex = 0; colIndex < width; colIndex++)
	            if(backupPixels[colIndex][rowIndex] == 2)
	                putPixel(colIndex + originX, rowIndex + originY, backColor);

	        progressValue = rowIndex;
	        updateProgress();
	    }

	    PaintCanvas3.setRepeatArmed(false);
	    backupPixels = null;
	}

	/**
	 * Moves each channel away from, or toward, the pixel's grey mean by its ColorCanvas channel: c
	 * + (c - mean) * (s - 50) / 50. s 50 leaves c unchanged, 100 doubles its distance from the
	 * mean, and 0 sets it to the mean, which is how resetColors greys the picture. Without a valid
	 * palette, the palette entries are changed instead.
	 */
	public void adjustColorBalance()
	{
	    int i = ColorCanvas.channels[0];
	    int j = ColorCanvas.channels[1];
	    int k = ColorCanvas.channels[2];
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
	                // Grey mean of the pixel, taken before the pixel is written.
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
	            // The same formula for each palette entry, using that entry's own mean.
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
	/**
	 * Selects the action runSelectedAction performs, from 1 to 48.
	 */
	static int pendingKind;
	/**
	 * Scratch grid indexed [x][y] for generateCloudNoise and drawOutline. Each of them allocates
	 * it and sets it back to null when done.
	 */
	static byte backupPixels[][];
	static String label = "";
	static int bufferPos = 0;
	static int bitmapCount = 0;

  static int auxCount;
  static int modeIndex;
  static int levelIndex;
  static int stepIndex;
  static boolean firstRun = true;
  static int pendingCount = 0;

  // emboss-like filter: averages each pixel with the inverse of a diagonally offset pixel
  public void blendSmooth() {
    busy = true;
    progressTitle = Strings.get(505);
    progressText = Strings.get(50);
    progressValue = 0;
    progressMax = gridHeight - 1;
    updateProgress();

    // keyRepeatCount 25 gives offset 0. Each pixel is paired with the pixel offset steps down and
    // right, or up and left when the offset is negative.
    int offset = PaintCanvas3.keyRepeatCount - 25;
    int greenValue = 0;
    int red = 0;
    int blue = 0;
    int invGreen = 0;
    int invBlue = 0;
    int invRed = 0;

    // a non-negative offset scans forwards, a negative one backwards
    if (offset >= 0) {
      // Scans forwards, so each partner at +offset is read before this pass overwrites it.
      for (rowIndex = 0; rowIndex < gridHeight; ++rowIndex) {
        for (colIndex = 0; colIndex < width; ++colIndex) {

          // Partners past the far edge are replaced by the pixel itself, which averages with its
          // own inverse to 127.
          if (((rowIndex < gridHeight - offset) & (colIndex < width - offset))) {
            red = redOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            greenValue = green(pixelIndexAt(colIndex + originX, rowIndex + originY));
            blue = blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invRed = 255 - redOf(pixelIndexAt(colIndex + originX + offset, rowIndex + originY
                + offset));
            invGreen = 255 - green(pixelIndexAt(colIndex + originX + offset, rowIndex + originY
                + offset));
            invBlue = 255 - blueOf(pixelIndexAt(colIndex + originX + offset, rowIndex + originY
                + offset));
          } else {
            red = redOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            greenValue = green(pixelIndexAt(colIndex + originX, rowIndex + originY));
            blue = blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invRed = 255 - redOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invGreen = 255 - green(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invBlue = 255 - blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
          }

          // Grey of the pixel and grey of the partner's inverse, averaged: a grey of 200 with a
          // partner grey of 100 gives (200 + 155) / 2 = 177.
          red = (red + blue + greenValue) / 3;
          invRed = (invRed + invGreen + invBlue) / 3;
          red = (red + invRed) / 2;

          putPixel(colIndex + originX, rowIndex + originY,
              makeColor(clampByte(red), clampByte(red), clampByte(red)));
        }
        progressValue = rowIndex;
        updateProgress();
      }
    } else {
      // Scans backwards for the same reason: partners at negative offsets come later in this
      // order, so they are still unchanged when read.
      for (rowIndex = gridHeight - 1; rowIndex > -1; --rowIndex) {
        for (colIndex = width - 1; colIndex > -1; --colIndex) {
          // rowIndex and colIndex of at least -offset keep the partner inside the region.
          if ((rowIndex > offset * -1 - 1) & (colIndex > offset * -1 - 1)) {
            red = redOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            greenValue = green(pixelIndexAt(colIndex + originX, rowIndex + originY));
            blue = blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invRed = 255 - redOf(pixelIndexAt(colIndex + originX + offset, rowIndex + originY
                + offset));
            invGreen = 255 - green(pixelIndexAt(colIndex + originX + offset, rowIndex + originY
                + offset));
            invBlue = 255 - blueOf(pixelIndexAt(colIndex + originX + offset, rowIndex + originY
                + offset));
          } else {
            red = redOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            greenValue = green(pixelIndexAt(colIndex + originX, rowIndex + originY));
            blue = blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invRed = 255 - redOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invGreen = 255 - green(pixelIndexAt(colIndex + originX, rowIndex + originY));
            invBlue = 255 - blueOf(pixelIndexAt(colIndex + originX, rowIndex + originY));
          }

          red = (red + blue + greenValue) / 3;
          invRed = (invRed + invGreen + invBlue) / 3;
          red = (red + invRed) / 2;

          putPixel(colIndex + originX, rowIndex + originY,
              makeColor(clampByte(red), clampByte(red), clampByte(red)));
        }
        progressValue = gridHeight - 1 - rowIndex;
        updateProgress();
      }
    }

    drawPreview(Strings.get(505), Strings.get(51));

  }

  // noise filter, make noise on drawing
  public void addNoise(int level) {
    Random rand = new Random();
    int roll = 0;
    progressTitle = Strings.get(219);
    progressText = Strings.get(215);
    progressValue = 0;
    progressMax = gridHeight - 5;
    updateProgress();

    // get back buffer graphics context
    Graphics g = backBuffer.getGraphics();

    // loop thru pixels
    for (rowIndex = 2; rowIndex < gridHeight - 2; ++rowIndex) {
      // Rows and columns start and end two pixels inside the region, so every offset of up to two
      // stays within it.
      for (colIndex = 2; colIndex < width - 2; ++colIndex) {
        // roll lies in 0..2*level+10, and only the values 0..10 do anything, so a larger level
        // leaves more pixels untouched. With level 0 every pixel gets one of the patterns below.
        roll = Math.abs(rand.nextInt() % (level * 2 + 11));

        // Five of the eleven values tint the centre by a third, through mixTwoToOne.
        if (roll == 10 | roll == 0 | roll == 1 | roll == 3 | roll == 8) {

          // While dragging, every pixel is affected; otherwise only pixels of
          // PaintCanvas5.pickedColor.
          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex + originY)));
              g.fillRect(colIndex + originX, rowIndex + originY, 1, 1);
            }
          }
        }

        // Rolls 2 and 5: the centre is tinted by half and its four side neighbours by a third.
        if (roll == 5 | roll == 2) {
          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex + originY)));
              g.fillRect(colIndex + originX, rowIndex + originY, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 1, rowIndex
              + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 1, rowIndex + originY, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX + 1, rowIndex + originY)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 1,
                  rowIndex + originY)));
              g.fillRect(colIndex + originX + 1, rowIndex + originY, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 1, rowIndex
              + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 1, rowIndex + originY, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX - 1, rowIndex + originY)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 1,
                  rowIndex + originY)));
              g.fillRect(colIndex + originX - 1, rowIndex + originY, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex
              + originY + 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY + 1, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY + 1)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX,
                  rowIndex + originY + 1)));
              g.fillRect(colIndex + originX, rowIndex + originY + 1, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex
              + originY - 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY - 1, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY - 1)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX,
                  rowIndex + originY - 1)));
              g.fillRect(colIndex + originX, rowIndex + originY - 1, 1, 1);
            }
          }
        }

        // Rolls 6 and 7: the centre is tinted by half and its four diagonal neighbours by a third.
        if (roll == 7 | roll == 6) {
          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex + originY)));
              g.fillRect(colIndex + originX, rowIndex + originY, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 1, rowIndex
              + originY + 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 1, rowIndex + originY + 1, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX + 1, rowIndex + originY + 1)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 1,
                  rowIndex + originY + 1)));
              g.fillRect(colIndex + originX + 1, rowIndex + originY + 1, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 1, rowIndex
              + originY - 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {

            putPixel(colIndex + originX - 1, rowIndex + originY - 1, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX - 1, rowIndex + originY - 1)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 1,
                  rowIndex + originY - 1)));
              g.fillRect(colIndex + originX - 1, rowIndex + originY - 1, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 1, rowIndex
              + originY + 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 1, rowIndex + originY + 1, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX - 1, rowIndex + originY + 1)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 1,
                  rowIndex + originY + 1)));
              g.fillRect(colIndex + originX - 1, rowIndex + originY + 1, 1, 1);
            }
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 1, rowIndex
              + originY - 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 1, rowIndex + originY - 1, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX + 1, rowIndex + originY - 1)));
            // XXX draw to hidden buffer
            if (PaintCanvas3.dualBuffer) {
              g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 1,
                  rowIndex + originY - 1)));
              g.fillRect(colIndex + originX + 1, rowIndex + originY - 1, 1, 1);
            }
          }
        }

        // Roll 4: the centre is set to emptyColor, the side neighbours are tinted by half, and the
        // pixels two steps along the axes by a third. Unlike the patterns above, this one always
        // draws to backBuffer.
        if (roll == 4) {
          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY, emptyColor);
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex + originY)));
            g.fillRect(colIndex + originX, rowIndex + originY, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 1, rowIndex
              + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 1, rowIndex + originY, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX + 1, rowIndex + originY)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 1, rowIndex
                + originY)));
            g.fillRect(colIndex + originX + 1, rowIndex + originY, 1, 1);

          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 1, rowIndex
              + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 1, rowIndex + originY, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX - 1, rowIndex + originY)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 1, rowIndex
                + originY)));
            g.fillRect(colIndex + originX - 1, rowIndex + originY, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex
              + originY + 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY + 1, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY + 1)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex
                + originY + 1)));
            g.fillRect(colIndex + originX, rowIndex + originY + 1, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex
              + originY - 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY - 1, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY - 1)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex
                + originY - 1)));
            g.fillRect(colIndex + originX, rowIndex + originY - 1, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 2, rowIndex
              + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 2, rowIndex + originY, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX + 2, rowIndex + originY)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 2, rowIndex
                + originY)));
            g.fillRect(colIndex + originX + 2, rowIndex + originY, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 2, rowIndex
              + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 2, rowIndex + originY, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX - 2, rowIndex + originY)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 2, rowIndex
                + originY)));
            g.fillRect(colIndex + originX - 2, rowIndex + originY, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex
              + originY + 2) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY + 2, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY + 2)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex
                + originY + 2)));
            g.fillRect(colIndex + originX, rowIndex + originY + 2, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex
              + originY - 2) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY - 2, mixTwoToOne(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX, rowIndex + originY - 2)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex
                + originY - 2)));
            g.fillRect(colIndex + originX, rowIndex + originY - 2, 1, 1);
          }
        }

        // Roll 9: the diagonal form of roll 4, out to two steps, also always drawn to backBuffer.
        if (roll == 9) {
          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX, rowIndex + originY) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX, rowIndex + originY, emptyColor);
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX, rowIndex + originY)));
            g.fillRect(colIndex + originX, rowIndex + originY, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 1, rowIndex
              + originY + 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 1, rowIndex + originY + 1, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX + 1, rowIndex + originY + 1)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 1, rowIndex
                + originY + 1)));
            g.fillRect(colIndex + originX + 1, rowIndex + originY + 1, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 1, rowIndex
              + originY - 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {

            putPixel(colIndex + originX - 1, rowIndex + originY - 1, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX - 1, rowIndex + originY - 1)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 1, rowIndex
                + originY - 1)));
            g.fillRect(colIndex + originX - 1, rowIndex + originY - 1, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 1, rowIndex
              + originY + 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 1, rowIndex + originY + 1, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX - 1, rowIndex + originY + 1)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 1, rowIndex
                + originY + 1)));
            g.fillRect(colIndex + originX - 1, rowIndex + originY + 1, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 1, rowIndex
              + originY - 1) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 1, rowIndex + originY - 1, mixEvenly(redOf(emptyColor), green(emptyColor), blueOf(emptyColor),
                pixelIndexAt(colIndex + originX + 1, rowIndex + originY - 1)));
            // XXX draw to hidden buffer
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 1, rowIndex
                + originY - 1)));
            g.fillRect(colIndex + originX + 1, rowIndex + originY - 1, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 2, rowIndex
              + originY + 2) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 2, rowIndex + originY + 2, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX + 2, rowIndex + originY + 2)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 2, rowIndex
                + originY + 2)));
            g.fillRect(colIndex + originX + 2, rowIndex + originY + 2, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 2, rowIndex
              + originY - 2) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 2, rowIndex + originY - 2, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX - 2, rowIndex + originY - 2)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 2, rowIndex
                + originY - 2)));
            g.fillRect(colIndex + originX - 2, rowIndex + originY - 2, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX - 2, rowIndex
              + originY + 2) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX - 2, rowIndex + originY + 2, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX - 2, rowIndex + originY + 2)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX - 2, rowIndex
                + originY + 2)));
            g.fillRect(colIndex + originX - 2, rowIndex + originY + 2, 1, 1);
          }

          if ((!PaintCanvas3.dragging &  pixelIndexAt(colIndex + originX + 2, rowIndex
              + originY - 2) == PaintCanvas5.pickedColor) | PaintCanvas3.dragging) {
            putPixel(colIndex + originX + 2, rowIndex + originY - 2, mixTwoToOne(redOf(emptyColor), green(emptyColor),
                blueOf(emptyColor), pixelIndexAt(colIndex + originX + 2, rowIndex + originY - 2)));
            g.setColor(indexToColor(pixelIndexAt(colIndex + originX + 2, rowIndex
                + originY - 2)));
            g.fillRect(colIndex + originX + 2, rowIndex + originY - 2, 1, 1);
          }
        }
      }
      // progressValue runs from 0 to gridHeight-5, matching progressMax.
      progressValue = rowIndex - 2;
      updateProgress();
    }
  }

  // gradient or dithered fill between the two palette colors
  public void fillGradient() {
    progressTitle = Strings.get(216);
    progressText = Strings.get(215);
    progressValue = 0;
    progressMax = gridHeight - 1;
    updateProgress();

    int pal1Red = redOf(emptyColor);
    int pal1Green = green(emptyColor);
    int pal1Blue = blueOf(emptyColor);

    int pal2Red = redOf(backColor);
    int pal2Green = green(backColor);
    int pal2Blue = blueOf(backColor);

    boolean tColor;
    tColor = PaintCanvas3.dragging;

    Random rx = new Random();

    // Smooth ramp: channel = c1 + (c2 - c1) * t / (n - 1). With width 11 and red going from 0 to
    // 200, column 5 gets 100.
    if (PaintCanvas3.gradientFlag) {
      if (PaintCanvas3.textVisible) {
        for (int j = originY; j < originY + gridHeight; ++j) {
          for (int i = originX; i < originX + width; ++i) {
            if ((!tColor &  pixelIndexAt(i, j) == PaintCanvas5.pickedColor) | tColor) {
              putPixel(i, j, PaintUtils.toPaletteIndex((pal2Red - pal1Red)
                  * (i - originX) / (width - 1) + pal1Red, (pal2Green - pal1Green)
                  * (i - originX) / (width - 1) + pal1Green, (pal2Blue - pal1Blue)
                  * (i - originX) / (width - 1) + pal1Blue));
            }
          }
          progressValue = j - originY;
          updateProgress();
        }
      } else {
        for (int j = originY; j < originY + gridHeight; ++j) {
          for (int i = originX; i < originX + width; ++i) {
            if ((!tColor &  pixelIndexAt(i, j) == PaintCanvas5.pickedColor) | tColor) {
              putPixel(i, j, PaintUtils.toPaletteIndex((pal2Red - pal1Red)
                  * (j - originY) / (gridHeight - 1) + pal1Red, (pal2Green - pal1Green)
                  * (j - originY) / (gridHeight - 1) + pal1Green, (pal2Blue - pal1Blue)
                  * (j - originY) / (gridHeight - 1) + pal1Blue));
            }
          }
          progressValue = j - originY;
          updateProgress();
        }
      }
    } else {
      // Dither: a pixel t steps in gets backColor when |nextInt() % n| < t, so about t / n of each
      // column or row ends up as backColor.
      if (PaintCanvas3.textVisible) {
        for (int j = originY; j < originY + gridHeight; ++j) {
          for (int i = originX; i < originX + width; ++i) {
            if ((!tColor &  pixelIndexAt(i, j) == PaintCanvas5.pickedColor) | tColor) {
              if (Math.abs(rx.nextInt() % width) < (i - originX)) {
                putPixel(i, j, backColor);
              } else {
                putPixel(i, j, emptyColor);
              }
            }
          }
          progressValue = j - originY;
          updateProgress();
        }
      } else {
        for (int j = originY; j < originY + gridHeight; ++j) {
          for (int i = originX; i < originX + width; ++i) {
            if ((!tColor &  pixelIndexAt(i, j) == PaintCanvas5.pickedColor) | tColor) {
              if (Math.abs(rx.nextInt() % gridHeight) < (j - originY)) {
                putPixel(i, j, backColor);
              } else {
                putPixel(i, j, emptyColor);
              }
            }
          }
          progressValue = j - originY;
          updateProgress();
        }
      }
    }
  }
  /**
   * BMP export scratch value: first the padded bytes per row, then multiplied by glyphHeight to
   * give the size of all pixel data.
   */
  static int bitmapDataSize;
  // Glyph height of the font being unpacked; kept apart from the picture's imageHeight.
  static int glyphHeight;
  /**
   * exportFontBitmaps overwrites this with the font height; the picture's own height is
   * imageHeight.
   */
  static int auxValue;
  static byte[][] pixelBuffer;
  /**
   * Width in pixels of the glyph being written by exportFontBitmaps or exportBitmaps2.
   */
  static int glyphWidth;
  static int spareValue;
  static boolean ready=true;
  static int stepCount=0;



  /** sum of the channel differences of two colors */
  public int colorDistance(int first,int second)
    {
    // Sum of the absolute channel differences: (10, 20, 30) and (40, 20, 0) are 60 apart. In
    // buffer mode the arguments are palette indexes read through the palette.
    return Math.abs(redOf(first)-redOf(second))+Math.abs(green(first)-green(second))+Math.abs(blueOf(first)-blueOf(second));
    }

  
  /** adjust colors by current color channels */
  public void adjustColors()
    {
    // load color mix
    int r=ColorCanvas.channels[0];
    // Each channel value divided by 50 is the factor for its colour channel: 50 keeps the channel
    // as it is, and 75 turns 150 into 225.
    int g=ColorCanvas.channels[1];
    int b=ColorCanvas.channels[2];
    
    // valid palette?
    if (PaintUtils.isPaletteValid()==true)
      {
      // show busy
      busy=true;
      // show progress
      progressTitle=Strings.get(53);
      progressText=Strings.get(50);
      progressValue=0;
      progressMax=gridHeight-1;
      updateProgress();
      // set repeated mode
      PaintCanvas3.setRepeatArmed(true);
      // walk image y
      for(rowIndex=0;rowIndex<gridHeight;rowIndex++)
        {
        // walk image x
        for(colIndex=0;colIndex<width;colIndex++)
          {
          // color-mix the color
          putPixel(
            (colIndex+originX),(rowIndex+originY),
            makeColor(
            clampByte(redOf(pixelIndexAt((colIndex+originX),(rowIndex+originY)))*r/50),
            clampByte(green(pixelIndexAt((colIndex+originX),(rowIndex+originY)))*g/50),
            clampByte(blueOf(pixelIndexAt((colIndex+originX),(rowIndex+originY)))*b/50)));
          }
        // update progress
        progressValue=rowIndex;
        updateProgress();
        }
      // reset repeated mode
      PaintCanvas3.setRepeatArmed(false);
      // set non-busy
      busy=false;
      // reload
      drawPreview(Strings.get(53),Strings.get(51));
      }
    // invalid palette
    else
      {
      // walk all palette entries
      for(colIndex=0;colIndex<256;colIndex++)
        {
        // color-mix the color
        palette[colIndex*3]=clampByte(toUnsigned(palette[colIndex*3])*r/50);
        // Changing an entry recolours every pixel of that index at once.
        palette[colIndex*3+1]=clampByte(toUnsigned(palette[colIndex*3+1])*g/50);
        palette[colIndex*3+2]=clampByte(toUnsigned(palette[colIndex*3+2])*b/50);
        }
      // reload
      renderPixels(Strings.get(53),Strings.get(51));
      // file flag set?
      if (PaintCanvas3.hasFile==true)
        // refresh preview
        PaintUtils.rebuildPreview();
      }
    }

  
  /** reset view to default size */
  public void resetView2()
    {
    // set size values
    PaintCanvas3.selectW=PaintCanvas3.monoMode;
    PaintCanvas3.gapLength=PaintCanvas3.altCols;
    PaintCanvas3.colorValue=PaintCanvas3.altHeight2;
    PaintCanvas3.fillStartX=0;
    PaintCanvas3.lineEndY=0;
    PaintCanvas3.fillStartY=PaintCanvas3.altCols-1;
    PaintCanvas3.textLength=PaintCanvas3.altHeight2-1;

    // enough memory for dual-buffering?
    if (PaintCanvas3.dualBuffer==true)
      {
      // copy palette bytes
      System.arraycopy(PaintCanvas3.paletteBytes,0,PaintCanvas3.savedPalette,0,PaintCanvas3.paletteBytes.length);
      // copy backup to preview
      for(int index=0;index<PaintCanvas3.backupGrid.length;index++)
        System.arraycopy(PaintCanvas3.backupGrid[index],0,PaintCanvas3.pixelMaskCells[index],0,PaintCanvas3.backupGrid[index].length);
      }
    // only one graphics buffer
    else
      // backup the image
      PaintCanvas3.clipGraphics.drawImage(
      PaintCanvas3.idleImage,0,0,
      Graphics.TOP+Graphics.LEFT);
    }


  /** vertical mirror of current selection */
  public void mirrorHorizontal2()
    {
    // show busy
    busy=true;
    // set progress
    progressTitle=Strings.get(38);
    progressText=Strings.get(39);
    progressValue=0;
    // Swaps row y with row 2*originY + gridHeight - 1 - y over the upper half. With gridHeight 5,
    // rows 0 and 4 swap, rows 1 and 3 swap, and row 2 stays. The loop counters are locals that
    // hide the static ones.
    progressMax=gridHeight/2-1;
    updateProgress();
    // walk upper half
    for(int rowIndex=originY;rowIndex<originY+(gridHeight/2);rowIndex++)
      {
      // walk image x
      for(int colIndex=originX;colIndex<originX+width;colIndex++)
        {
        // store upper value
        int oldValue=pixelIndexAt(colIndex,rowIndex);
        // copy lower value to upper
        putPixel(colIndex,rowIndex,pixelIndexAt(
          colIndex,originY*2+gridHeight-rowIndex-1));
        // copy old upper value to lower
        putPixel(colIndex,originY*2+gridHeight-rowIndex-1,oldValue);
        }
      // update progress
      progressValue=rowIndex-originY;
      updateProgress();
      }
    // set non-busy
    busy=false;
    }
  
  
  /** adjust brightness by the limit value */
  public void adjustBrightness3()
    {
    // convert limiter to color factor
    int factor=(1005-cellLimit)/10;
    // valid palette?
    if (PaintUtils.isPaletteValid()==true)
      {
      // show busy
      busy=true;
      // show progress
      progressTitle=Strings.get(54);
      // factor = (1005 - cellLimit) / 10 scales every channel by factor / 50. cellLimit 505 leaves
      // colours as they are; cellLimit 5 doubles them, up to 255.
      progressText=Strings.get(50);
      progressValue=0;
      progressMax=gridHeight-1;
      updateProgress();
      // set repeated mode
      PaintCanvas3.setRepeatArmed(true);
      // walk image y
      for(rowIndex=0;rowIndex<gridHeight;rowIndex++)
        {
        // walk image x
        for(colIndex=0;colIndex<width;colIndex++)
          {
          // scale the color
          putPixel(
            (colIndex+originX),(rowIndex+originY),
            makeColor(
             clampByte(redOf(pixelIndexAt((colIndex+originX),(rowIndex+originY)))*factor/50),
             clampByte(green(pixelIndexAt((colIndex+originX),(rowIndex+originY)))*factor/50),
             clampByte(blueOf(pixelIndexAt((colIndex+originX),(rowIndex+originY)))*factor/50)));
          }
        // update progress
        progressValue=rowIndex;
        updateProgress();
        }
      // reset repeated mode
      PaintCanvas3.setRepeatArmed(false);
      // set non-busy
      busy=false;
      // reload
      drawPreview(Strings.get(54),Strings.get(51));
      }
    // invalid palette
    else
      {
      // walk all palette entries
      for(colIndex=0;colIndex<256;colIndex++)
        {
        // scale color by brightness factor
        palette[colIndex*3]=clampByte(toUnsigned(palette[colIndex*3])*factor/50);
        // Palette path: the same scaling applied to all 256 entries.
        palette[colIndex*3+1]=clampByte(toUnsigned(palette[colIndex*3+1])*factor/50);
        palette[colIndex*3+2]=clampByte(toUnsigned(palette[colIndex*3+2])*factor/50);
        }
      // reload
      renderPixels(Strings.get(54),Strings.get(51));
      // file flag set?
      if (PaintCanvas3.hasFile==true)
        // refresh preview
        PaintUtils.rebuildPreview();
      }
    }


  /** export every font character as a 1-bit BMP file */
  public void exportFontBitmaps()
    {
    // set File API
    new FileAccess();

    // catch any exception
    try
      {
      // copy current data path by base file
      String dataPath=FileBrowser.pendingPath;

      // valid path?
      if (dataPath.equals("")==false)
        {
        // set base path
        String basePath=new String();
        // look for last file separator from end of path
        int beginIndex=dataPath.length()-1;
        // Searches back for the last slash. Without one, basePath stays empty.
        for(;beginIndex>=0;beginIndex--)
          {
          // end of folder path?
          if (dataPath.substring(beginIndex,beginIndex+1).equals("/")==true)
            {
            // store base path
            basePath=dataPath.substring(0,beginIndex+1);
  
            // stop search
            break;
            }
          }
        
        // alloc bmp header data
        byte[] byteData=new byte[350];

        // set font
        Font nFont=Font.getFont(FontState.textAlign,FontState.fontFlags,FontState.fontStyle);
        // get height of font
        glyphHeight=nFont.getHeight();
          
        // alloc pixel data 
        int[] nBitmap=new int[1];
        
        // set progress
        progressTitle=Strings.get(594);
        // absIndex runs from 32 to 254, so progress values reach at most 222 of 223.
        progressText=Strings.get(50);
        progressValue=0;
        progressMax=223;
        updateProgress();
            
        // walk all characters to convert
        for(int absIndex=32;absIndex<256-1;absIndex++)
          {
          // skip characters 176 to 223
          if ((absIndex>223)|
              (absIndex<176))
            {
            // delete already existing file
            if (FileAccess.queryFileSize(basePath+Integer.toString(absIndex)+".bmp")>=0)
              // delete file
              FileAccess.deleteFile(basePath+Integer.toString(absIndex)+".bmp");

            // get character from base by base index
            String chrData=BitmapFont.glyphChars.substring(absIndex-32,absIndex-31);
            // get character width
            glyphWidth=nFont.stringWidth(chrData);

            // character has a width?
            if (glyphWidth>0)
              {
              // catch drawing errors
              try
                {
                // create graphics content
                Image textImage=Image.createImage(glyphWidth,glyphHeight);
                // get graphics of text image
                Graphics textGraphics=textImage.getGraphics();
                // set white color
                textGraphics.setColor(255,255,255);
                // draw clear color
                textGraphics.fillRect(0,0,glyphWidth,glyphHeight);
                // set black color
                textGraphics.setColor(0,0,0);
                // set brushes font
                textGraphics.setFont(nFont);
                // draw character
                textGraphics.drawString(chrData,0,0,PaintCanvas3.anchorIndex|Graphics.TOP|Graphics.LEFT);

                // reset pixel data
                nBitmap=new int[glyphWidth*glyphHeight];
                // get RGB data
                textImage.getRGB(nBitmap,0,glyphWidth,0,0,glyphWidth,glyphHeight);
                }
              // ignore drawing errors
              catch(Exception error)
                {}
              }
              
            // character width left?
            if (glyphWidth>0)
              {
              // create BMP file
              int newFile=FileAccess.createFile(basePath+Integer.toString(absIndex)+".bmp");

              // length of a BMP line
              bitmapDataSize=(glyphWidth-1)/8+1;
              // align to word boundary?
              if (bitmapDataSize%4!=0)
                // add missing bytes
                bitmapDataSize+=4-(bitmapDataSize%4);

              // size of all BMP data
              bitmapDataSize*=glyphHeight;
              // generate length of BMP file
              fileSize=54+bitmapDataSize+4*2;

              // set file signature
              byteData[0]=(byte)'B';
              byteData[1]=(byte)'M';
              // store file size
              byteData[2]=(byte)(fileSize&255);
              byteData[3]=(byte)((fileSize>>8)&255);
              byteData[4]=(byte)((fileSize>>16)&255);
              byteData[5]=(byte)((fileSize>>24)&255);
              // store header length
              byteData[10]=54+2*4;
              // store extra header length
              byteData[14]=40;
              // store picture width
              byteData[18]=(byte)(glyphWidth&255);
              byteData[19]=(byte)((glyphWidth>>8)&255);
              byteData[20]=(byte)((glyphWidth>>16)&255);
              byteData[21]=(byte)((glyphWidth>>24)&255);
              // store picture height
              byteData[22]=(byte)(glyphHeight&255);
              // A positive height means rows are stored bottom-up, which is why the row loop reads
              // nBitmap at glyphHeight-1-imageY.
              byteData[23]=(byte)((glyphHeight>>8)&255);
              byteData[24]=(byte)((glyphHeight>>16)&255);
              byteData[25]=(byte)((glyphHeight>>24)&255);
              // store plane count
              byteData[26]=1;
              // store bits per pixel
              byteData[28]=1;
              // store size of all BMP data
              byteData[34]=(byte)(bitmapDataSize&255);
              byteData[35]=(byte)((bitmapDataSize>>8)&255);
              byteData[36]=(byte)((bitmapDataSize>>16)&255);
              byteData[37]=(byte)((bitmapDataSize>>24)&255);
              
              // second palette entry is white
              byteData[54+1*4]=(byte)255;
              byteData[54+1*4+1]=(byte)255;
              byteData[54+1*4+2]=(byte)255;
              
              // save BMP header
              FileAccess.writeBytes(newFile,byteData,0,54+2*4);

              // get size of 1 BMP line in byte
              int rowBytes=(glyphWidth-1)/8+1;
              // align to word boundary?
              if (rowBytes%4!=0)
                // add missing bytes
                rowBytes=rowBytes+4-(rowBytes%4);

              // walk all lines of file, bottom line first
              for(int imageY=0;imageY<glyphHeight;imageY++)
                {
                // reset collected bits
                int bitData=0;
                  
                // reset scan line
                for(colIndex=0;colIndex<350;colIndex++)
                  byteData[colIndex]=0;
                                
                // walk all pixels of the line
                for(colIndex=0;colIndex<glyphWidth;colIndex++)
                  {
                  // get blue part
                  int bluePart=nBitmap[glyphWidth*(glyphHeight-1-imageY)+colIndex]&255;
                  // get green part
                  int greenPart=(nBitmap[glyphWidth*(glyphHeight-1-imageY)+colIndex]>>8)&255;
                  // get red part
                  int redPart=(nBitmap[glyphWidth*(glyphHeight-1-imageY)+colIndex]>>16)&255;
                    
                  // set bit if pixel is bright
                  if ((redPart>127)&(bluePart>127)&(greenPart>127))
                    bitData=bitData+pow(2,7-(colIndex%8));
                      
                  // end of byte or last pixel reached?
                  if ((colIndex==glyphWidth-1)|(((colIndex+1)%8)==0))
                    {
                    // save collected bits
                    byteData[colIndex/8]=(byte)bitData;
                    
                    // reset bit step
                    bitData=0;
                    }
                  }
                  
                // copy scan line to BMP
                FileAccess.writeBytes(newFile,byteData,0,rowBytes);
                }

              // close BMP
              FileAccess.closeFile(newFile);
              }
            
            // show progress
            progressValue=absIndex-32;
            // Progress moves only for characters outside 176..223.
            updateProgress();
            }
          }
        }
      }
    // error accessing storage
    catch(Exception error)
      {
      // build info dialog
      InfoCanvas.setContent(
        PaintCanvas3.dialogIcon,InfoCanvas.MODE_TWO,
        Strings.get(424),
        Strings.get(425),
        Strings.get(426),
        Strings.get(427),
        Strings.get(428),
        Strings.get(429));
      }
    }

  
  /** soften the edges of the selection next to empty pixels */
  public void drawOutline2()
    {
    // fetch graphics of picture
    backBuffer.getGraphics();

    // show progress
    progressTitle=Strings.get(223);
    progressText=Strings.get(575);
    progressValue=0;
    progressMax=gridHeight-1;
    updateProgress();
    // set engine buffer size
    setEngineSize(width,gridHeight);
    // set repeated mode
    PaintCanvas3.setRepeatArmed(true);
    // walk image y
    for(rowIndex=0;rowIndex<gridHeight;rowIndex++)
      {
      // walk image x
      for(colIndex=0;colIndex<width;colIndex++)
        // store current state
        setPixel(colIndex,rowIndex,
          pixelIndexAt((colIndex+originX),(rowIndex+originY)));
      // show progress
      progressValue=rowIndex;
      updateProgress();
      }
    // show progress
    progressTitle=Strings.get(223);
    // Row pass. An empty pixel gives a painted left or right neighbour the average of the two
    // colours. Without the option, a painted pixel two steps away also gets blendTwoThirds: two
    // thirds of the adjacent neighbour's colour and a third of the empty one. Tests read the
    // picture; writes go to the engine.
    progressText=Strings.get(215);
    progressValue=0;
    progressMax=(gridHeight-1)+(width-1);
    // Progress covers gridHeight rows in this pass and then width columns in the next.
    updateProgress();
    // walk image y
    for(rowIndex=0;rowIndex<gridHeight;rowIndex++)
      {
      // walk image x
      for(colIndex=2;colIndex<width-2;colIndex++)
        {
        // option set?
        if (OptionsCanvas2.toggleValue==true)
          {
          // empty pixel with filled left neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex-1),(rowIndex+originY))!=emptyColor))
            // fill neighbour with average color
              setPixel(colIndex-1,rowIndex,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex-1),(rowIndex+originY))));
          // empty pixel with filled right neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex+1),(rowIndex+originY))!=emptyColor))
            // fill neighbour with average color
              setPixel(colIndex+1,rowIndex,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex+1),(rowIndex+originY))));
          }
        else
          {
          // empty pixel with filled left neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex-1),(rowIndex+originY))!=emptyColor))
            // set line color of left dot
            setPixel(colIndex-1,rowIndex,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex-1),(rowIndex+originY))));
          // empty pixel with filled pixel two to the left?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex-2),(rowIndex+originY))!=emptyColor))
            // set line color of double left dot
            setPixel(colIndex-2,rowIndex,blendTwoThirds(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex-1),(rowIndex+originY))));
          // empty pixel with filled right neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex+1),(rowIndex+originY))!=emptyColor))
            // set line color of right dot
            setPixel(colIndex+1,rowIndex,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex+1),(rowIndex+originY))));
          // empty pixel with filled pixel two to the right?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex+2),(rowIndex+originY))!=emptyColor))
            // set line color of double right dot
            setPixel(colIndex+2,rowIndex,blendTwoThirds(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex+1),(rowIndex+originY))));
          }
        }
      // show progress
      progressValue=rowIndex;
      updateProgress();
      }
    // unset repeated mode
    PaintCanvas3.setRepeatArmed(false);
    // set row mode
    PaintCanvas3.setRowMode(true);
    // walk image x
    for(colIndex=0;colIndex<width;colIndex++)
      {
      // walk image y
      for(rowIndex=2;rowIndex<gridHeight-2;rowIndex++)
        {
        // option set?
        if (OptionsCanvas2.toggleValue==true)
          {
          // empty pixel with filled upper neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex),(rowIndex+originY-1))!=emptyColor))
            // fill neighbour with average color
            setPixel(colIndex,rowIndex-1,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex),(rowIndex+originY-1))));
          // empty pixel with filled lower neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex),(rowIndex+originY+1))!=emptyColor))
            // fill neighbour with average color
            setPixel(colIndex,rowIndex+1,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex),(rowIndex+originY+1))));
          }
        else
          {
          // empty pixel with filled upper neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex),(rowIndex+originY-1))!=emptyColor))
            // set line color of upper dot
            setPixel(colIndex,rowIndex-1,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex),(rowIndex+originY-1))));
          // empty pixel with filled pixel two above?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex),(rowIndex+originY-2))!=emptyColor))
            // set line color of double upper dot
            setPixel(colIndex,rowIndex-2,blendTwoThirds(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex),(rowIndex+originY-1))));
          // empty pixel with filled lower neighbour?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex),(rowIndex+originY+1))!=emptyColor))
            // set line color of lower dot
            setPixel(colIndex,rowIndex+1,averageColors(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex),(rowIndex+originY+1))));
          // empty pixel with filled pixel two below?
          if ((pixelIndexAt((colIndex+originX),(rowIndex+originY))==emptyColor)&
              (pixelIndexAt((originX+colIndex),(rowIndex+originY+2))!=emptyColor))
            // set line color of double lower dot
            setPixel(colIndex,rowIndex+2,blendTwoThirds(
              pixelIndexAt((colIndex+originX),(rowIndex+originY)),
              pixelIndexAt((originX+colIndex),(rowIndex+originY+1))));
          }
        }
      // show progress
      progressValue=(gridHeight-1)+colIndex;
      // Continues after the row pass as gridHeight - 1 + colIndex.
      updateProgress();
      }
    // unset row mode
    PaintCanvas3.setRowMode(false);
    // show progress
    progressText=Strings.get(579);
    // Copies the engine result back over the region.
    progressValue=0;
    progressMax=gridHeight-1;
    updateProgress();
    // walk image y
    for(rowIndex=0;rowIndex<gridHeight;rowIndex++)
      {
      // walk image x
      for(colIndex=0;colIndex<width;colIndex++)
        // restore current state
        putPixel((colIndex+originX),(rowIndex+originY),
          sampleAt(colIndex,rowIndex));
      // show progress
      progressValue=rowIndex;
      updateProgress();
      }
    // release engine resources
    flushEngine();
    }


  /** render all pixels */
  public void renderPixels(String title,String text)
    {
    // enough memory for dual-buffering?
    if (PaintCanvas3.dualBuffer==true)
      {
      // show busy
      busy=true;
      // use given progress title
      PaintCanvas4.progressTitle=title;
      // use given progress text
      PaintCanvas4.progressText=text;
      // reset progress
      progressValue=0;
      // Unlike drawPreview, this redraws the whole picture rather than just the region.
      progressMax=imageHeight-1;
      updateProgress();
      // get graphics context
      Graphics currentLine=backBuffer.getGraphics();
      // walk entire image y
      for(rowIndex=0;rowIndex<(imageHeight);rowIndex++)
        {
        // walk entire image x
        for(colIndex=0;colIndex<(imageWidth);colIndex++)
          {
          // set pixel color by cached image palette value
          currentLine.setColor(indexToColor(pixels[colIndex][rowIndex]));
          // draw in copy preview
          currentLine.fillRect(colIndex,rowIndex,1,1);
          }
        // update progress
        progressValue=rowIndex;
        updateProgress();
        }
      // set non-busy
      busy=false;
      }
    }


  /** resize canvas */
  public void resizeCanvas()
    {
    // backup-image
    PaintUtils.backupCanvas();

    // set graphics manipulator for image
    Graphics graphics=backBuffer.getGraphics();

    // index of color
    graphics.setColor(indexToColor(backColor));

    // show progress
    busy=true;
    progressTitle=Strings.get(40);
    progressText=Strings.get(41);
    progressValue=0;
    // Only cells outside the old imageWidth × imageHeight are painted with backColor; existing
    // pixels keep their colour. pixels and backBuffer must already span ResizeCanvas.width ×
    // ResizeCanvas.height, or the writes go out of bounds.
    progressMax=ResizeCanvas.height-1;
    updateProgress();
    // walk image y
    for(int rowIndex=0;rowIndex<ResizeCanvas.height;rowIndex++)
      {
      // walk image x
      for(int colIndex=0;colIndex<ResizeCanvas.width;colIndex++)
        {
        // new field outside old size?
        if ((colIndex>=imageWidth)|(rowIndex>=imageHeight))
          {
          // enough memory for dual-buffering?
          if (PaintCanvas3.dualBuffer==true)
            // set color by back color
            pixels[colIndex][rowIndex]=(byte)backColor;
  
          // set pixel color
          graphics.fillRect(colIndex,rowIndex,1,1);
          }
        }
      // show progress
      progressValue=rowIndex;
      updateProgress();
      }
    // set non-busy
    busy=false;

    // store new size
    imageWidth=ResizeCanvas.width;
    // The viewer shows at most mapCols by forMarker cells. With mapCols 100, a width of 80 shows
    // 80 columns and a width of 150 shows 100.
    imageHeight=ResizeCanvas.height;

    // width fits in viewer?    
    if (imageWidth<PaintCanvas3.mapCols+1)
      // viewer width is image width
      PaintCanvas3.visibleCols=imageWidth;
      else
      // width is fixed to viewer size
      PaintCanvas3.visibleCols=PaintCanvas3.mapCols;
    // height fits in viewer?    
    if (imageHeight<PaintCanvas3.forMarker+1)
      // viewer height is image height
      PaintCanvas3.visibleRows=imageHeight;
      else
      // viewer height is fixed to viewer size
      PaintCanvas3.visibleRows=PaintCanvas3.forMarker;
    // reset position
    PaintCanvas3.originX=0;
    // Puts the region back to the full picture and every scroll and cursor position back to 0.
    PaintCanvas3.originY=0;
    // fix source x by source width
    PaintCanvas3.gridStep=imageWidth;
    // fix source y by source height
    PaintCanvas3.mapHeight=imageHeight;
    // reset preview position
    PaintCanvas3.cursorX2=0;
    PaintCanvas3.cursorY2=0;
    // reset preview position
    PaintCanvas3.panX2=0;
    PaintCanvas3.panY2=0;  
    // fix zoomed preview source x
    PaintCanvas3.offsetX=0;
    // fix zoomed preview source y
    PaintCanvas3.offsetY=0;
    }

  static int basePan, altMode;

  /**
   * For each of 0.bmp to 255.bmp next to the selected file, loads the image, passes it through
   * ImageFilters.drawStamps with a copy of the screen, and writes the result back as a 1-bit BMP.
   * The new file is written under the same number with an "a" added. It replaces the original only
   * after it is closed, so a failure while writing leaves the original in place.
   */
  public void exportBitmaps2 (  )
  {
    new FileAccess (  );

    try { int i, j, k;

      String n=FileBrowser.pendingPath;

      if (!n.equals (""))
      {
        String d="";
        for (i=n.length()-1; i>=0; --i) if (n.substring (i, i+1).equals ("/"))
        { d=n.substring (0, i+1);
          break;
        }
        // The first pass counts the existing files so progress has a maximum.
        j=0;
        progressTitle=Strings.get (592); progressText=Strings.get (50);
        progressValue=0; progressMax=255;
        updateProgress (  );
        for (colIndex=0; colIndex<256; ++colIndex)
        {
          if (FileAccess.queryFileSize (d+Integer.toString (colIndex)+".bmp")>=0) ++j;
          progressValue=colIndex;
          updateProgress (  );
        }
        progressTitle=Strings.get (607); progressText=Strings.get (50);
        progressValue=0;
        progressMax=j;
        updateProgress (  );
        j=0;

        // Snapshot of backBuffer at screen size; anchor 20 is TOP | LEFT.
        Image screen=Image.createImage (PaintCanvas3.altWidth, PaintCanvas3.altHeight);
        screen.getGraphics (  ).drawImage (PaintCanvas3.backBuffer, 0, 0, 20);

        for (i=0; i<256; ++i)
        {
          try
          {
            // Removes a temporary file left from an earlier run.
            if (FileAccess.queryFileSize (d+Integer.toString (i)+"a.bmp")>=0) FileAccess.deleteFile (d+Integer.toString (i)+"a.bmp");
          }
          catch (Exception e) {}
          if (FileAccess.queryFileSize (d+Integer.toString (i)+".bmp")>=0)
          {
            int h=FileAccess.createFile (d+Integer.toString (i)+".bmp");
            int size=FileAccess.available (h);
            byte[] b2=new byte[size]; FileAccess.readInto (h, b2, 0, size); FileAccess.closeFile (h);

            try
            {
              // An error while decoding or converting skips this file, but it still counts toward
              // progress.
              Image n2=ImageFilters.drawStamps (Image.createImage (b2, 0, b2.length), screen);

              glyphWidth=n2.getWidth (  ); int height=n2.getHeight (  );

              int[] t2=new int[glyphWidth*height];

              n2.getRGB (t2, 0, glyphWidth, 0, 0, glyphWidth, height);

              glyphHeight=height;

              if (glyphWidth>0 & glyphHeight>0)
              {
                byte[] b3=new byte [350];

                for (colIndex=0; colIndex<350; ++colIndex) b3 [colIndex]=0;

                int out=FileAccess.createFile (d+Integer.toString (i)+"a.bmp");

                // Padded row bytes, which become the size of all pixel data two lines below.
                bytesPerRow=(glyphWidth-1)/8+1;

                if (bytesPerRow%4!=0) bytesPerRow+=4-bytesPerRow%4;
                // from here on the size of the whole pixel data
                bytesPerRow*=glyphHeight;
                fileSize=bytesPerRow+54+8;

                // header of a 1-bit bitmap with a black and white palette
                b3[0]=66; b3[1]=77; b3[2]=(byte)(fileSize&255); b3[3]=(byte)((fileSize>>8)&255); b3[4]=(byte)((fileSize>>16)&255); b3[5]=(byte)((fileSize>>24)&255); b3[10]=62;
                b3[14]=40; b3[18]=(byte)(glyphWidth&255); b3[19]=(byte)((glyphWidth>>8)&255);
                b3[20]=(byte)((glyphWidth>>16)&255); b3[21]=(byte)((glyphWidth>>24)&255); b3[22]=(byte)(glyphHeight&255); b3[23]=(byte)((glyphHeight>>8)&255);
                b3[24]=(byte)((glyphHeight>>16)&255); b3[25]=(byte)((glyphHeight>>24)&255); b3[26]=1; b3[28]=1; b3[34]=(byte)(bytesPerRow&255); b3[35]=(byte)((bytesPerRow>>8)&255);
                b3[36]=(byte)((bytesPerRow>>16)&255); b3[37]=(byte)((bytesPerRow>>24)&255); b3[58]=-1; b3[59]=-1; b3[60]=-1;

                FileAccess.writeBytes (out, b3, 0, 62);

                int rowBytes=(glyphWidth-1)/8+1;

                if (rowBytes%4!=0) rowBytes=rowBytes+4-rowBytes%4;

                // rows are stored bottom-up, light pixels become set bits
                for (k=0; k<glyphHeight; ++k)
                {
                  int bits=0;

                  for (colIndex=0; colIndex<350; ++colIndex) b3[colIndex]=0;

                  for (colIndex=0; colIndex<glyphWidth; ++colIndex)
                  {
                    int p=t2[glyphWidth*(glyphHeight-1-k)+colIndex];

                    // A light pixel sets bit 7 - x % 8 of its byte, so the leftmost pixel of each
                    // byte is the highest bit.
                    if (((p>>16)&255)>127 & (p&255)>127 & ((p>>8)&255)>127)
                      bits+=pow (2, 7-colIndex%8);

                    if (colIndex==glyphWidth-1 | (colIndex+1)%8==0) { b3[colIndex/8]=(byte)bits; bits=0; }
                  }

                  FileAccess.writeBytes (out, b3, 0, rowBytes);
                }

                // Deleting and then renaming puts the new file under the original name.
                FileAccess.closeFile (out); FileAccess.deleteFile (d+Integer.toString (i)+".bmp"); FileAccess.rename (d+Integer.toString (i)+"a.bmp", d+Integer.toString (i)+".bmp");
              }
            }
            catch (Exception e) {}
            ++j;
            progressValue=j;
            updateProgress (  );
          }
        }
      }
    }
    catch (Exception e)
    {
      InfoCanvas.setContent (PaintCanvas3.dialogIcon, InfoCanvas.MODE_TWO, Strings.get (424), Strings.get (425), Strings.get (426), Strings.get (427), Strings.get (428), Strings.get (429));
    }
  }

  @Override
  public void keyReleased (int param) { }

  /**
   * Repaints only when PaintCanvas3.updateProgress returns true for the current value and maximum.
   * serviceRepaints makes paint run before this returns, so the progress screen updates while the
   * effect keeps the thread.
   */
  public void updateProgress (  )
  {
    if (PaintCanvas3.updateProgress (progressValue, progressMax))
    {
      repaint (  );
      serviceRepaints (  );
    }
  }

  /**
   * Copies the visible area into setEngineCell and, when dualBuffer is set, into a new image of
   * width by gridHeight. Both use coordinates relative to originX/originY.
   */
  public void renderToImage (  )
  {
    // Replaces idleImage with an image the size of the region and records that size in altCols and
    // altHeight2.
    PaintCanvas3.idleImage=Image.createImage (width, gridHeight);
    PaintCanvas3.cellGraphics=PaintCanvas3.idleImage.getGraphics ();
    PaintCanvas3.altCols=width; PaintCanvas3.altHeight2=gridHeight;
    PaintCanvas3.hasFile=true;

    Graphics g2=PaintCanvas3.cellGraphics; busy=true;
    // The maximum is gridHeight-1 because progress is the zero-based row offset.
    progressTitle=Strings.get (43); progressValue=0; progressMax=gridHeight-1;
    updateProgress (  );
    PaintCanvas3.setRepeatArmed (true);

    for (int j=originY; j<originY+gridHeight; ++j)
    {
      for (int k=originX; k<originX+width; ++k)
      {
        // Every cell is stored relative to the region's corner.
        PaintCanvas3.setCellPixel (k-originX, j-originY, pixelIndexAt (k, j));
        if (PaintCanvas3.dualBuffer)
        {
          g2.setColor (indexToColor (pixelIndexAt (k, j)));
          g2.fillRect (k-originX, j-originY, 1, 1);
        }
      }
      progressValue=j-originY;
      updateProgress (  );
    }
    PaintCanvas3.setRepeatArmed (false); busy=false;
  }

  /**
   * Stamps soft marks of emptyColor, using the same margins and the same pickedColor and dragging
   * rule as addNoise. val lies in 0..4+2*param. Values 0..2 tint the centre by a third and its
   * side neighbours by a quarter. Values 3 and 4 tint the centre by half, the sides by a third and
   * the diagonals by a quarter. Value 5 tints the centre by three quarters and reaches out two
   * steps. Every touched pixel is drawn on backBuffer.
   */
  public void scatterTiles (int param)
  {
    Random r=new Random (); int val;

    progressTitle=Strings.get (459); progressText=Strings.get (215); progressValue=0;
    progressMax=gridHeight-5; updateProgress (  );

    Graphics g=backBuffer.getGraphics ();

    for (rowIndex=2; rowIndex<gridHeight-2; ++rowIndex)
    {
      for (colIndex=2; colIndex<width-2; ++colIndex)
      {
        // With param 0 the range is 0..4, so every pixel gets a mark; each step of param adds two
        // values that do nothing.
        val=Math.abs (r.nextInt ()%(5+param*2));
        if (val<3)
        {
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY))); g.fillRect (colIndex+originX, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY))); g.fillRect (colIndex+originX+1, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY))); g.fillRect (colIndex+originX-1, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY+1, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY+1))); g.fillRect (colIndex+originX, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY-1, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY-1))); g.fillRect (colIndex+originX, rowIndex+originY-1, 1, 1);
          }
        }
        if (val==4 | val==3)
        {
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY, mixEvenly (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY))); g.fillRect (colIndex+originX, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY))); g.fillRect (colIndex+originX+1, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY))); g.fillRect (colIndex+originX-1, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY+1, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY+1))); g.fillRect (colIndex+originX, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY-1, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY-1))); g.fillRect (colIndex+originX, rowIndex+originY-1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY+1, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY+1))); g.fillRect (colIndex+originX+1, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY-1, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY-1))); g.fillRect (colIndex+originX-1, rowIndex+originY-1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY+1, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY+1))); g.fillRect (colIndex+originX-1, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY-1, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY-1))); g.fillRect (colIndex+originX+1, rowIndex+originY-1, 1, 1);
          }
        }
        if (val==5)
        {
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY, mixColor (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY))); g.fillRect (colIndex+originX, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY, mixEvenly (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY))); g.fillRect (colIndex+originX+1, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY, mixEvenly (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY))); g.fillRect (colIndex+originX-1, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY+1, mixEvenly (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY+1))); g.fillRect (colIndex+originX, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY-1, mixEvenly (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY-1))); g.fillRect (colIndex+originX, rowIndex+originY-1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY+1, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY+1))); g.fillRect (colIndex+originX+1, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY-1, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY-1))); g.fillRect (colIndex+originX-1, rowIndex+originY-1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-1, rowIndex+originY+1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-1, rowIndex+originY+1, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-1, rowIndex+originY+1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-1, rowIndex+originY+1))); g.fillRect (colIndex+originX-1, rowIndex+originY+1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+1, rowIndex+originY-1)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+1, rowIndex+originY-1, mixTwoToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+1, rowIndex+originY-1)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+1, rowIndex+originY-1))); g.fillRect (colIndex+originX+1, rowIndex+originY-1, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX+2, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX+2, rowIndex+originY, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX+2, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX+2, rowIndex+originY))); g.fillRect (colIndex+originX+2, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX-2, rowIndex+originY)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX-2, rowIndex+originY, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX-2, rowIndex+originY)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX-2, rowIndex+originY))); g.fillRect (colIndex+originX-2, rowIndex+originY, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY+2)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY+2, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY+2)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY+2))); g.fillRect (colIndex+originX, rowIndex+originY+2, 1, 1);
          }
          if (PaintCanvas3.dragging | pixelIndexAt (colIndex+originX, rowIndex+originY-2)==PaintCanvas5.pickedColor)
          {
            putPixel (colIndex+originX, rowIndex+originY-2, mixThreeToOne (redOf (emptyColor), green (emptyColor), blueOf (emptyColor), pixelIndexAt (colIndex+originX, rowIndex+originY-2)));

            g.setColor (indexToColor (pixelIndexAt (colIndex+originX, rowIndex+originY-2))); g.fillRect (colIndex+originX, rowIndex+originY-2, 1, 1);
          }
        }
      }
      // Rows run from 2 to gridHeight-3, so progress goes 0..gridHeight-5, matching progressMax.
      progressValue=rowIndex-2;
      updateProgress (  );
    }
  }
    /**
     * Selection size, clamped by doubleImageSize so it stays inside the new picture.
     */
    static int selectionHeight;
    static int selectionWidth;
    /**
     * Remaining seconds estimated by paint from the progress so far.
     */
    static long remainingSeconds;
    /**
     * Shared loop counters for the methods below, used the same way as colIndex and rowIndex.
     */
    static int loopY;
    static int loopX;
    static int flagValue;
    /**
     * Scale numerator that drawBevel applies to the outer top and left edges; 6 or 3 depending on
     * the option.
     */
    static int softShade;
    static long currentTime;
    static byte[][] bufferData;
    static int nextValue;
    /**
     * Scale numerator that drawBevel applies to the inner top and left edges; 8 or 2 depending on
     * the option.
     */
    static int hardShade;
    static int pointValue;
    static int rangeValue;
    static int sizeValue;
    static byte[][] backupData;
    /**
     * Name of the font file that buildFontFile writes next to the bitmaps.
     */
    static String fontFileName = "";
    static int typeValue = 0;
    static int countValue = 0;
    /**
     * Last percentage shown. It keeps its value while progressMax is 0.
     */
    static long percentDone = 0L;
    static String remainingText = "";

    /**
     * Doubles the picture size through renderDownsampled, then updates the size, the viewer limits
     * and the region. The selection is clamped to the new picture. If the view's scroll position
     * plus its visible size reaches past the new last column or row, the viewport is centred.
     */
    public void doubleImageSize() {
        ResizeCanvas.width = imageWidth * 2;
        ResizeCanvas.height = imageHeight * 2;
        renderDownsampled();
        imageWidth = ResizeCanvas.width;
        imageHeight = ResizeCanvas.height;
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
        resetView();
        // 1 when the view ends beyond the last column or beyond the last row.
        int outOfRange = (PaintCanvas3.offsetX + PaintCanvas3.visibleCols > imageWidth - 1 ? 1 : 0)
                | (PaintCanvas3.offsetY + PaintCanvas3.visibleRows <= imageHeight - 1 ? 0 : 1);
        if (PaintCanvas3.offsetX + selectionWidth > imageWidth - 1) {
            selectionWidth = imageWidth - 1 - PaintCanvas3.offsetX;
        }
        if (PaintCanvas3.offsetY + selectionHeight > imageHeight - 1) {
            selectionHeight = imageHeight - 1 - PaintCanvas3.offsetY;
        }
        if (outOfRange != 0) {
            PaintUtils.centerViewport();
        }
    }

    // Deletes the numbered bitmaps 0.bmp .. 255.bmp next to the selected file.
    public void deleteFrameFiles() {
        new FileAccess();
        try {
            String path = FileBrowser.pendingPath;
            if (!path.equals("")) {
                String dir = "";
                for (int index = path.length() - 1; index >= 0; index--) {
                    if (path.substring(index, index + 1).equals("/")) {
                        // Moves past the slash so the folder prefix keeps it.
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
                    if (FileAccess.queryFileSize(dir + Integer.toString(loopX) + ".bmp") >= 0) {
                        FileAccess.deleteFile(dir + Integer.toString(loopX) + ".bmp");
                    }
                    progressValue = loopX;
                    updateProgress();
                    loopX++;
                }
                // Returns before reaching the catch, so the dialog shows only on an exception.
                return;
            }
        } catch (Exception e) {
            InfoCanvas.setContent(PaintCanvas3.dialogIcon, InfoCanvas.MODE_TWO, Strings.get(424), Strings.get(425), Strings.get(426),
                    Strings.get(427), Strings.get(428), Strings.get(429));
        }
    }

    // Darkens pixels at the given offset from background pixels in the region.
    public void applyShadow(int offsetX, int offsetY) {
        progressTitle = Strings.get(222);
        progressText = Strings.get(215);
        progressValue = 0;
        progressMax = gridHeight - 1;
        updateProgress();
        Graphics graphics = backBuffer.getGraphics();
        loopY = 0;
        while (loopY < gridHeight) {
            loopX = 0;
            while (loopX < width) {
                // The target (x + offsetX, y + offsetY) must lie inside the picture.
                int insideRight = loopX + originX + offsetX < imageWidth ? 1 : 0;
                int inside = (loopX + originX + offsetX > -1 ? 1 : 0) & insideRight
                        & (loopY + originY + offsetY < imageHeight ? 1 : 0);
                // A target is darkened when its source cell is backColor and the target is not.
                // mixColor with black keeps a quarter of each channel, so a red of 200 becomes 50.
                if (((loopY + originY + offsetY > -1 ? 1 : 0) & inside) != 0
                        && ((pixelIndexAt(loopX + originX, loopY + originY) == backColor ? 1 : 0)
                        & (pixelIndexAt(originX + loopX + offsetX, loopY + originY + offsetY) != backColor ? 1 : 0)) != 0) {
                    putPixel(loopX + originX + offsetX, loopY + originY + offsetY,
                            mixColor(0, 0, 0, pixelIndexAt(originX + loopX + offsetX, loopY + originY + offsetY)));
                    // In buffer mode, the change is also drawn onto backBuffer so the display
                    // matches the buffer.
                    if (PaintCanvas3.dualBuffer) {
                        graphics.setColor(indexToColor(pixelIndexAt(loopX + originX + offsetX, loopY + originY + offsetY)));
                        graphics.fillRect(loopX + originX + offsetX, loopY + originY + offsetY, 1, 1);
                    }
                }
                loopX++;
            }
            progressValue = loopY;
            updateProgress();
            loopY++;
        }
    }

    /**
     * Whole-degree sine times 1000. Negative angles use the absolute remainder, so -30 and 390
     * both read entry 30, which is 500.
     */
    public int sinDeg(int degrees) {
        return sineTable[Math.abs(degrees % 360)];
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
                // The first pass counts the bitmaps to set the progress maximum.
                int fileCount = 0;
                progressTitle = Strings.get(592);
                progressText = Strings.get(50);
                progressValue = 0;
                progressMax = 255;
                updateProgress();
                loopX = 0;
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
                    // Any older font file is deleted first; an error during the deletion is
                    // ignored.
                    if (FileAccess.queryFileSize(dir + fontFileName) >= 0) {
                        FileAccess.deleteFile(dir + fontFileName);
                    }
                } catch (Exception e) {}
                int outFile = FileAccess.createDir(dir + fontFileName);
                // Layout: the glyph height as two bytes, low byte first, written once. Then, per
                // glyph: the code and a 0 byte, the width, the words per row, and height rows of
                // 16-bit masks, all low byte first. exportBitmaps reads this same layout.
                boolean firstImage = true;
                byte[] pair = new byte[2];
                // Local glyph height; it hides the static glyphHeight.
                int glyphHeight = 0;
                for (int code = 0; code < 256; code++) {
                    if (FileAccess.queryFileSize(dir + Integer.toString(code) + ".bmp") >= 0) {
                        int inFile = FileAccess.createFile(dir + Integer.toString(code) + ".bmp");
                        int size = FileAccess.available(inFile);
                        byte[] data = new byte[size];
                        FileAccess.readInto(inFile, data, 0, size);
                        FileAccess.closeFile(inFile);
                        try {
                            Image image = Image.createImage(data, 0, data.length);
                            int width = image.getWidth();
                            // the first image sets the glyph height for the whole file
                            if (firstImage) {
                                firstImage = false;
                                glyphHeight = image.getHeight();
                                pair[0] = (byte) (glyphHeight % 256);
                                pair[1] = (byte) (glyphHeight / 256);
                                FileAccess.writeBuffer(outFile, pair, 0, 2);
                            }
                            try {
                                int height = image.getHeight();
                                int[] pixels = new int[width * height];
                                image.getRGB(pixels, 0, width, 0, 0, width, height);
                                if (glyphHeight > 0 && width > 0) {
                                    pair[0] = (byte) code;
                                    pair[1] = 0;
                                    FileAccess.writeBuffer(outFile, pair, 0, 2);
                                    pair[0] = (byte) (width % 256);
                                    pair[1] = (byte) (width / 256);
                                    FileAccess.writeBuffer(outFile, pair, 0, 2);
                                    // Words per row are (width - 1) / 16 + 1, which is 2 for width
                                    // 20.
                                    pair[0] = (byte) (((width - 1) / 16 + 1) % 256);
                                    pair[1] = (byte) (((width - 1) / 16 + 1) / 256);
                                    FileAccess.writeBuffer(outFile, pair, 0, 2);
                                    for (int row = 0; row < glyphHeight; row++) {
                                        loopX = 0;
                                        while (loopX < (width - 1) / 16 + 1) {
                                            int mask = 0;
                                            for (int bit = 0; bit < 16; bit++) {
                                                // Bit b of word w is pixel w*16 + b. Pixels past the
                                                // width, and rows past a shorter image's height,
                                                // stay 0.
                                                if (loopX * 16 + bit < width && row < height) {
                                                    int blue = pixels[width * row + loopX * 16 + bit] & 0xff;
                                                    int green = pixels[width * row + loopX * 16 + bit] >> 8 & 0xff;
                                                    int red = pixels[width * row + loopX * 16 + bit] >> 16 & 0xff;
                                                    // dark pixels set their bit
                                                    if (blue < 128 && green < 128 && red < 128) {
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
                        // Counted even when decoding failed, so progress still reaches fileCount.
                        written++;
                        progressValue = written;
                        updateProgress();
                    }
                }
                FileAccess.closeStream(outFile);
                return;
            }
        } catch (Exception e) {
            InfoCanvas.setContent(PaintCanvas3.dialogIcon, InfoCanvas.MODE_TWO, Strings.get(424), Strings.get(425), Strings.get(426),
                    Strings.get(427), Strings.get(428), Strings.get(429));
        }
    }

    /**
     * Greys the picture through resetColors, then scales red, green and blue by 50/50, 40/50 and
     * 30/50 through adjustColors. A grey of 100 becomes (100, 80, 60).
     */
    public void applyDefaultLevels() {
        resetColors();
        ColorCanvas.channels[0] = 50;
        ColorCanvas.channels[1] = 40;
        ColorCanvas.channels[2] = 30;
        adjustColors();
    }

    @Override
    protected void paint(Graphics graphics) {
        // While this flag is set, only the keypad is drawn, and the flag is cleared for the next
        // paint.
        if (MainCanvas2.pendingRelease) {
            MainCanvas2.pendingRelease = false;
            Painter.drawKeypad(graphics);
        } else {
            // A change of canvas size updates the view before anything is drawn.
            if (((PaintCanvas3.lastWidth != getWidth() ? 1 : 0) | (PaintCanvas3.lastHeight != getHeight() ? 1 : 0)) != 0) {
                PaintUtils.setViewSize(getWidth(), getHeight());
            }
            Painter.drawKeypad(graphics);
            // The pending action runs on every full paint while running stays true.
            if (running) {
                syncFromEngine();
                // Without delayedStart the action runs inside this paint call. With it, FrameTask
                // runs the action one second later on the timer thread, and startTime is set to
                // that moment.
                if (!PaintCanvas3.delayedStart) {
                    runSelectedAction();
                } else {
                    startTime = System.currentTimeMillis() + 1000;
                    frameTask = new FrameTask(this);
                    timer.schedule(frameTask, 1000L);
                }
            }
            if (busy) {
                Painter.drawTitleWithIcon(graphics, progressTitle, PaintCanvas3.dialogIcon);
                // == compares references, so each icon shows only when progressText holds the very
                // String instance that Strings.get returned.
                if (progressText == Strings.get(230)) {
                    graphics.drawImage(MenuCanvas.menuIcons[2], 5, Painter.getSmallFontHeight() + 6, 20);
                } else if (progressText == Strings.get(231)) {
                    graphics.drawImage(MenuCanvas.menuIcons[1], 5, Painter.getSmallFontHeight() + 6, 20);
                } else {
                    graphics.drawImage(MenuCanvas.menuIcons[3], 5, Painter.getSmallFontHeight() + 6, 20);
                }
                Painter.drawShadowText(graphics, progressText, PaintCanvas3.altWidth - 3, Painter.getSmallFontHeight() + 6, 24, 0, 0, 0, true);
                Painter.drawPercentProgress(graphics, 10, PaintCanvas3.altHeight - Painter.getSmallFontHeight() * 2 - 7,
                        PaintCanvas3.altWidth - 11, PaintCanvas3.altHeight - Painter.getSmallFontHeight() - 5, progressMax,
                        progressValue);
                currentTime = System.currentTimeMillis();
                if (progressMax != 0) {
                    // Integer percentage: 30 of 120 is 25.
                    percentDone = progressValue * 100 / progressMax;
                }
                // No estimate is made at 0 percent, which would divide by zero.
                if (percentDone != 0) {
                    // estimated remaining time from the elapsed time and the percentage done
                    remainingSeconds = (100 - percentDone) * (currentTime - startTime) / (1000 * percentDone);
                    // Formatted as hh:mm:ss. At 25 percent after 30 s of work, 75 * 30000 / 25000
                    // = 90 s, shown as 00:01:30.
                    remainingText = PaintCanvas3.padTwoDigits(Long.toString(remainingSeconds / 3600)) + ":"
                            + PaintCanvas3.padTwoDigits(Long.toString(remainingSeconds / 60 % 60)) + ":"
                            + PaintCanvas3.padTwoDigits(Long.toString(remainingSeconds % 60));
                    Painter.drawShadowText(graphics, remainingText, PaintCanvas3.altWidth / 2,
                            PaintCanvas3.altHeight - Painter.getSmallFontHeight() * 2 - 10, 33, 0, 0, 0, true);
                }
            }
        }
    }

    // Builds a black and white mask image from the marked cells.
    public void createMaskImage() {
        // The mask covers the whole picture. paintRegion uses it only when its size equals the
        // layer's, frameCount by altHeight.
        PaintCanvas3.maskImage = Image.createImage(imageWidth, imageHeight);
        PaintCanvas3.maskGraphics = PaintCanvas3.maskImage.getGraphics();
        PaintCanvas3.maskWidth = imageWidth;
        PaintCanvas3.maskHeight = imageHeight;
        PaintCanvas3.hasMask = true;
        Graphics maskGraphics = PaintCanvas3.maskGraphics;
        busy = true;
        progressTitle = Strings.get(680);
        progressText = Strings.get(50);
        progressValue = 0;
        progressMax = imageHeight - 1;
        updateProgress();
        PaintCanvas3.setBusy(true);
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                int color;
                // Pixels of the picked colour become black and all others white.
                if (PaintCanvas3.readCachedPixel(x, y) != PaintCanvas5.pickedColor) {
                    color = makeColor(255, 255, 255);
                } else {
                    color = makeColor(0, 0, 0);
                }
                // Without buffer mode setMaskPixel draws the value directly; with it, the palette
                // colour is drawn just below.
                setMaskPixel(x, y, color);
                if (PaintCanvas3.dualBuffer) {
                    maskGraphics.setColor(indexToColor(color));
                    maskGraphics.fillRect(x, y, 1, 1);
                }
            }
            progressValue = y;
            updateProgress();
        }
        PaintCanvas3.setBusy(false);
        busy = false;
    }

    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    // Lightens the top and left edges and darkens the bottom and right edges of the region.
    public void drawBevel() {
        progressTitle = Strings.get(214);
        progressText = Strings.get(215);
        progressValue = 0;
        // Progress runs 0..width-1 over the columns, then
        // width..width+gridHeight-2 over the rows.
        progressMax = width - 1 + gridHeight - 1;
        updateProgress();
        // With the option set, the outer and inner top and left edges are scaled by 6/4 and 8/4,
        // and the bottom and right by 4/8 and 4/6. Without it they are scaled by 3/4 and 2/4, and
        // by 4/2 and 4/3, which darkens the top left and lightens the bottom right instead.
        if (OptionsCanvas2.toggleValue) {
            hardShade = 8;
            softShade = 6;
        } else {
            hardShade = 2;
            softShade = 3;
        }
        loopX = originX;
        while (loopX < originX + width) {
            putPixel(loopX, originY,
                    makeColor(clampByte(redOf(pixelIndexAt(loopX, originY)) * softShade / 4),
                    clampByte(green(pixelIndexAt(loopX, originY)) * softShade / 4),
                    clampByte(blueOf(pixelIndexAt(loopX, originY)) * softShade / 4)));
            // The bottom row skips both corners, which the column pass shades.
            if (((loopX > originX ? 1 : 0) & (loopX < originX + width - 1 ? 1 : 0)) != 0) {
                putPixel(loopX, originY + gridHeight - 1,
                        makeColor(clampByte(redOf(pixelIndexAt(loopX, originY + gridHeight - 1)) * 4 / hardShade),
                        clampByte(green(pixelIndexAt(loopX, originY + gridHeight - 1)) * 4 / hardShade),
                        clampByte(blueOf(pixelIndexAt(loopX, originY + gridHeight - 1)) * 4 / hardShade)));
            }
            if (loopX > originX) {
                putPixel(loopX, originY + 1,
                        makeColor(clampByte(redOf(pixelIndexAt(loopX, originY + 1)) * hardShade / 4),
                        clampByte(green(pixelIndexAt(loopX, originY + 1)) * hardShade / 4),
                        clampByte(blueOf(pixelIndexAt(loopX, originY + 1)) * hardShade / 4)));
            }
            // The second row from the bottom starts two columns in and stops before the last
            // column.
            if (((loopX > originX + 1 ? 1 : 0) & (loopX < originX + width - 1 ? 1 : 0)) != 0) {
                putPixel(loopX, originY + gridHeight - 2,
                        makeColor(clampByte(redOf(pixelIndexAt(loopX, originY + gridHeight - 2)) * 4 / softShade),
                        clampByte(green(pixelIndexAt(loopX, originY + gridHeight - 2)) * 4 / softShade),
                        clampByte(blueOf(pixelIndexAt(loopX, originY + gridHeight - 2)) * 4 / softShade)));
            }
            progressValue = loopX - originX;
            updateProgress();
            loopX++;
        }
        // Starting at originY + 1 keeps the top corners, already shaded by the row pass, from
        // being scaled again.
        loopY = originY + 1;
        while (loopY < originY + gridHeight) {
            putPixel(originX, loopY,
                    makeColor(clampByte(redOf(pixelIndexAt(originX, loopY)) * softShade / 4),
                    clampByte(green(pixelIndexAt(originX, loopY)) * softShade / 4),
                    clampByte(blueOf(pixelIndexAt(originX, loopY)) * softShade / 4)));
            putPixel(originX + 1, loopY,
                    makeColor(clampByte(redOf(pixelIndexAt(originX + 1, loopY)) * hardShade / 4),
                    clampByte(green(pixelIndexAt(originX + 1, loopY)) * hardShade / 4),
                    clampByte(blueOf(pixelIndexAt(originX + 1, loopY)) * hardShade / 4)));
            putPixel(originX + width - 1, loopY,
                    makeColor(clampByte(redOf(pixelIndexAt(originX + width - 1, loopY)) * 4 / hardShade),
                    clampByte(green(pixelIndexAt(originX + width - 1, loopY)) * 4 / hardShade),
                    clampByte(blueOf(pixelIndexAt(originX + width - 1, loopY)) * 4 / hardShade)));
            // The second column from the right skips the second row.
            if (loopY > originY + 1) {
                putPixel(originX + width - 2, loopY,
                        makeColor(clampByte(redOf(pixelIndexAt(originX + width - 2, loopY)) * 4 / softShade),
                        clampByte(green(pixelIndexAt(originX + width - 2, loopY)) * 4 / softShade),
                        clampByte(blueOf(pixelIndexAt(originX + width - 2, loopY)) * 4 / softShade)));
            }
            progressValue = width - 1 + loopY - originY;
            updateProgress();
            loopY++;
        }
    }

    // Replaces the used palette color that is closest to another used color with that one.
    public void mergeClosestColors() {
        if (PaintCanvas3.dualBuffer) {
            // Handles its own progress only when progressText is the very string Strings.get(478)
            // returned, as runSelectedAction sets it for kind 29.
            if (progressText == Strings.get(478)) {
                busy = true;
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
                    // Marks every palette index that occurs anywhere in the picture.
                    used[toUnsigned(PaintCanvas3.cellData[loopX][loopY])] = true;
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
            // For each used colour, finds the nearest other used colour. The strict < keeps the
            // lowest index when distances tie.
            while (loopX < 256) {
                loopY = 0;
                while (loopY < 256) {
                    boolean firstUsed = used[loopX];
                    boolean bothUsed = used[loopY] & firstUsed & loopY != loopX;
                    if (colorDistance(loopX, loopY) < nearestDistance[loopX] & bothUsed) {
                        nearestDistance[loopX] = colorDistance(loopX, loopY);
                        nearestIndex[loopX] = loopY;
                    }
                    loopY++;
                }
                if (progressText == Strings.get(478)) {
                    // loopX / 16 gives 0..15 against the maximum of 16.
                    progressValue = loopX / 16;
                    updateProgress();
                }
                loopX++;
            }
            loopX = 0;
            // Picks the pair with the smallest distance of all.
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
            // Every pixel of the partner colour takes colour bestIndex, so one fewer colour is in
            // use.
            while (loopX < imageWidth) {
                loopY = 0;
                while (loopY < imageHeight) {
                    if (toUnsigned(PaintCanvas3.cellData[loopX][loopY]) == nearestIndex[bestIndex]) {
                        PaintCanvas3.cellData[loopX][loopY] = (byte) bestIndex;
                    }
                    loopY++;
                }
                loopX++;
            }
        }
    }

    /**
     * Kinds 38 and 39 call this after renderToImage has copied the region.
     */
    public void fillRegion(int color) {
        if (PaintCanvas3.dualBuffer) {
            loopY = originY;
            while (loopY < originY + gridHeight) {
                loopX = originX;
                while (loopX < originX + width) {
                    putPixel(loopX, loopY, color);
                    loopX++;
                }
                loopY++;
            }
        }
        // backBuffer is always filled. The per-pixel buffer is written only in buffer mode.
        Graphics graphics = backBuffer.getGraphics();
        graphics.setColor(indexToColor(color));
        graphics.fillRect(originX, originY, width, gridHeight);
    }
  /**
   * Shared loop counters used by most effects. An effect must not run another effect that uses
   * them from inside its own loops.
   */
  static int colIndex = 0;
  static int rowIndex = 0;
  /**
   * Width of the region layer, copied from PaintCanvas3.altCols. Together with altHeight it sizes
   * paintRegion and renderPreview.
   */
  static int frameCount = 0;
  static int charIndex = 0;
  /**
   * Total BMP file size, written into the header's size field.
   */
  static int fileSize = 0;
  /**
   * Glyph width read from the archive entry in exportBitmaps.
   */
  static int backColor2 = 0;


  /**
   * Composites a frameCount by altHeight region onto the image at (offsetX, offsetY) in three
   * passes: copy the whole image into the engine, blend the region into it, then write the covered
   * rectangle back.
   */
  public void paintRegion(int offsetX, int offsetY, int opacity) {
    progressTitle = Strings.get(225);
    progressText = Strings.get(575);
    progressValue = 0;
    progressMax = imageHeight - 1;
    updateProgress();
    // Layer cells of this value count as transparent and are not copied, except in the mask blend.
    int pickedValue = PaintCanvas6.sampledColor;
    Graphics graphics = backBuffer.getGraphics();
    // The engine holds the whole picture here, so engine coordinates are absolute.
    setEngineSize(imageWidth, imageHeight);
    PaintCanvas3.setRepeatArmed(true);
    for (int y = 0; y<imageHeight; y++) {
      for (int x = 0; x<imageWidth; x++) {
        setPixel(x, y, pixelIndexAt(x, y));
      }
      progressValue = y;
      updateProgress();
    }
    PaintCanvas3.setRepeatArmed(false);
    progressTitle = Strings.get(225);
    progressText = Strings.get(215);
    progressValue = 0;
    progressMax = altHeight - 1;
    updateProgress();
    // True when a mask exists but its size differs from the layer's.
    boolean changed = PaintCanvas3.hasMask &&
        (PaintCanvas3.maskImage.getWidth() != frameCount |
        PaintCanvas3.maskImage.getHeight() != altHeight);
    // By precedence this is (opacity 0 and no mask) or (a mask of the wrong size); either case
    // takes the plain copy.
    if (opacity == 0 & !PaintCanvas3.hasMask |
        PaintCanvas3.hasMask & changed) {
      PaintCanvas3.setColumnMode(true);
      for (int y = 0; y<altHeight; y++) {
        for (int x = 0; x<frameCount; x++) {
          if (
              x+offsetX>-1 &
              x+offsetX<imageWidth &
              y+offsetY>-1 &
              y+offsetY<imageHeight) {
            if (PaintCanvas3.readCellPixel(x, y) != pickedValue) {
              setPixel(x+offsetX, y+offsetY,
                  PaintCanvas3.readCellPixel(x, y));
            }
          }
        }
        progressValue = y;
        updateProgress();
      }
      PaintCanvas3.setColumnMode(false);
    } else {
      int[] rowPixels = new int[frameCount];
      PaintCanvas3.setColumnMode(true);
      for (int y = 0; y<altHeight; y++) {
        if (PaintCanvas3.hasMask) {
          try {
            // Reads one mask row for each layer row.
            PaintCanvas3.maskImage.getRGB(rowPixels, 0, frameCount, 0, y,
                frameCount, 1);
          } catch (Exception e) {
          }
        }
        for (int x = 0; x<frameCount; x++) {
          if (
              x+offsetX>-1 &
              x+offsetX<imageWidth &
              y+offsetY>-1 &
              y+offsetY<imageHeight) {
            if (PaintCanvas3.hasMask) {
              // the brightness of the shadow image pixel sets how much of the region shows through
              int alpha = 0xFF;
              try {
                int sourcePixel = rowPixels[x];
                int luma = (((sourcePixel>>16)&0xFF)+
                    ((sourcePixel&0xFF) + ((sourcePixel>>8)&0xFF))) / 3;
                if (luma<0) {
                  luma = 0;
                }
                if (luma>0xff) {
                  luma = 0xff;
                }

                // alpha = 255 - luma * (100 - opacity) / 100 is the share of the picture that is
                // kept. With opacity 0, a white mask pixel gives 0, the full layer colour, and a
                // black one gives 255, the picture. createMaskImage makes picked-colour pixels
                // black, so those areas keep the picture.
                alpha = 0xFF -
                    luma * (100-opacity) / 100;
              } catch (Exception e) {
              }
              setPixel(x+offsetX, y+offsetY,
                  makeColor(
                      (redOf(sampleAt(x+offsetX, y+offsetY))
                          * alpha / 0xff +
                      (redOf(blendPixels(x, y)) *
                        (0xff-alpha) / 0xff)),
                      (green(sampleAt(x+offsetX, y+offsetY))
                          * alpha / 0xff +
                      (green(blendPixels(x, y)) *
                        (0xff-alpha) / 0xff)),
                      (blueOf(sampleAt(x+offsetX, y+offsetY))
                          * alpha / 0xff +
                      (0xff-alpha) * blueOf(blendPixels(x, y)) / 0xff)));
            } else {
              // Without a mask: opacity percent of the picture plus the rest of the layer, so
              // opacity 25 keeps 25 parts of the picture to 75 of the layer.
              if (PaintCanvas3.readCellPixel(x, y) != pickedValue) {
                setPixel(x+offsetX, y+offsetY,
                    makeColor(
                        (redOf(sampleAt(x+offsetX, y+offsetY))
                            * opacity / 100 +
                        (redOf(blendPixels(x, y)) *
                          (100-opacity) / 100)),
                        (green(sampleAt(x+offsetX, y+offsetY))
                            * opacity / 100 +
                        (green(blendPixels(x, y)) *
                          (100-opacity) / 100)),
                        ((
                        blueOf(sampleAt(x+offsetX, y+offsetY)) *
                            opacity / 100) +
                        (blueOf(blendPixels(x, y)) *
                          (100-opacity) / 100))));
              }

            }

          }
        }
        progressValue = y;
        updateProgress();
      }
      PaintCanvas3.setColumnMode(false);
    }
    progressTitle = Strings.get(225);
    progressText = Strings.get(226);
    progressValue = 0;
    progressMax = altHeight - 1;
    updateProgress();
    // Writes back only the rectangle the layer covered, clipped to the picture.
    for (int y = 0; y<altHeight; y++) {
      for (int x = 0; x<frameCount; x++) {
        if (
            x+offsetX>-1 &
            x+offsetX<imageWidth &
            y+offsetY>-1 &
            y+offsetY<imageHeight) {
          int sampled = sampleAt(x+offsetX, y+offsetY);
          putPixel(x+offsetX, y+offsetY, sampled);
          if (PaintCanvas3.dualBuffer) {
            graphics.setColor(indexToColor(sampled));
            graphics.fillRect(x+offsetX, y+offsetY, 1, 1);
          }
        }
      }
      progressValue = y;
      updateProgress();
    }
    flushEngine();
  }

  static int regionHeight2 = 0;


  /**
   * Tiles the region across the grid by taking offsets modulo frameCount and altHeight, so both
   * must be nonzero. The loop counters are the static rowIndex and colIndex.
   */
  public void renderPreview() {
    Graphics graphics = backBuffer.getGraphics();
    busy = true;
    progressTitle = Strings.get(47);
    progressText = Strings.get(48);
    progressValue = 0;
    progressMax = gridHeight - 1;
    updateProgress();
    PaintCanvas3.setColumnMode(true);
    for (rowIndex = originY;
          rowIndex <
        originY + gridHeight; rowIndex++) {
      for (colIndex = originX;
            colIndex < originX +
          width; colIndex++) {
        // The layer cell for this pixel is at column (x - originX) % frameCount and row (y -
        // originY) % altHeight; with frameCount 8, offset 19 reads column 3.
        boolean dragChanged = PaintCanvas3.dragging &
        blendPixels((colIndex - originX) % frameCount,
            (rowIndex - originY) % altHeight) !=
            PaintCanvas6.sampledColor;
        boolean notDragging = !PaintCanvas3.dragging;
        boolean onCell = pixelIndexAt(colIndex, rowIndex) ==
                  PaintCanvas5.pickedColor &
                  notDragging;
        // & binds tighter than |. While dragging, every pixel whose layer cell is not sampledColor
        // is painted; otherwise only pixels of pickedColor that pass the same layer test.
        if (
          blendPixels((colIndex - originX) % frameCount,
              (rowIndex - originY) % altHeight) !=
                PaintCanvas6.sampledColor & onCell | dragChanged) {
          putPixel(colIndex, rowIndex,
              blendPixels((colIndex - originX) % frameCount,
                  (rowIndex - originY) % altHeight));
          if (PaintCanvas3.dualBuffer) {
            graphics.setColor(indexToColor(pixels[colIndex][rowIndex]));
            graphics.fillRect(colIndex, rowIndex, 1, 1);
          }
        }
      }
      progressValue = rowIndex - originY;
      updateProgress();
    }
    busy = false;
    PaintCanvas3.setColumnMode(false);
  }


  /**
   * Rebuilds each pixel's channels from its own. The red, green and blue slider counts each pick a
   * source: 0 red, 1 green, 2 blue, 3 zero, 4 255, and 5 to 7 inverted red, green or blue. Any
   * other count gives 0.
   */
  public void applyChannelFilter() {
    busy = true;
    progressTitle = Strings.get(584);
    progressText = Strings.get(50);
    progressValue = 0;
    progressMax = gridHeight - 1;
    updateProgress();
    PaintCanvas3.setRepeatArmed(true);
    for (rowIndex = 0; rowIndex <
        gridHeight; rowIndex++) {
      for (colIndex = 0; colIndex < width; colIndex++) {
        byte red = clampByte(redOf(pixelIndexAt(colIndex +
            originX, rowIndex + originY)));
        byte green = clampByte(green(pixelIndexAt(colIndex +
            originX, rowIndex + originY)));
        byte blue = clampByte(blueOf(pixelIndexAt(colIndex +
            originX, rowIndex + originY)));
        // each slider picks the source for its output channel
        int r = ColorCanvas2.redSlider.count == 0x00 ? red : 0;
        r =  ColorCanvas2.redSlider.count == 0x01 ? green : r;
        r =  ColorCanvas2.redSlider.count == 0x02 ? blue : r;
        r =  ColorCanvas2.redSlider.count == 0x03 ? 0 : r;
        r =  ColorCanvas2.redSlider.count == 0x04 ? 0xff : r;
        // & 0xff turns the clamped byte back into 0..255 before inverting.
        r =  ColorCanvas2.redSlider.count == 0x05 ? 0xff - (red & 0xff) : r;
        r =  ColorCanvas2.redSlider.count == 0x06 ? 0xff - (green & 0xff) : r;
        r =  ColorCanvas2.redSlider.count == 0x07 ? 0xff - (blue & 0xff) : r;
        int g = ColorCanvas2.greenSlider.count == 0x00 ? red : 0;
        g =  ColorCanvas2.greenSlider.count == 0x01 ? green : g;
        g =  ColorCanvas2.greenSlider.count == 0x02 ? blue : g;
        g =  ColorCanvas2.greenSlider.count == 0x03 ? 0 : g;
        g =  ColorCanvas2.greenSlider.count == 0x04 ? 0xff : g;
        g =  ColorCanvas2.greenSlider.count == 0x05 ? 0xff - (red & 0xff) : g;
        g =  ColorCanvas2.greenSlider.count == 0x06 ? 0xff - (green & 0xff) : g;
        g =  ColorCanvas2.greenSlider.count == 0x07 ? 0xff - (blue & 0xff) : g;
        int b = ColorCanvas2.blueSlider.count == 0x00 ? red : 0;
        b =  ColorCanvas2.blueSlider.count == 0x01 ? green : b;
        b =  ColorCanvas2.blueSlider.count == 0x02 ? blue : b;
        b =  ColorCanvas2.blueSlider.count == 0x03 ? 0 : b;
        b =  ColorCanvas2.blueSlider.count == 0x04 ? 0xff : b;
        b =  ColorCanvas2.blueSlider.count == 0x05 ? 0xff - (red & 0xff) : b;
        b =  ColorCanvas2.blueSlider.count == 0x06 ? 0xff - (green & 0xff) : b;
        b =  ColorCanvas2.blueSlider.count == 0x07 ? 0xff - (blue & 0xff) : b;
        putPixel(colIndex + originX, rowIndex +
            originY, makeColor(r, g, b));
      }
      progressValue = rowIndex;
      updateProgress();
    }
    PaintCanvas3.setRepeatArmed(false);
    busy = false;
    drawPreview(Strings.get(584), Strings.get(51));
  }

  /**
   * Quarter-turns the region in the engine, then writes it back. For a square region of side N,
   * the option maps (x, y) to (N - 1 - y, x), a clockwise turn, and otherwise to (y, N - 1 - x), a
   * counter-clockwise turn.
   */
  public void rotateImage() {
    busy = true;
    progressTitle = Strings.get(35);
    progressText = Strings.get(36);
    progressValue = 0;
    progressMax = gridHeight - 1;
    updateProgress();
    setEngineSize(width, gridHeight);
    boolean toggle = OptionsCanvas2.toggleValue;
    PaintCanvas3.setRepeatArmed(true);
    for (int row = originY;
    row < originY +
    gridHeight; row++) {
      for (int col = originX;
            col < originX
            + width; col++) {
        if (toggle) {
          setPixel(width - (row -
              originY) - 1, col -
              originX, pixelIndexAt(col, row));
        } else {
          setPixel(row - originY, gridHeight -
              (col - originX) - 1,
              pixelIndexAt(col, row));
        }
      }
      progressValue = row - originY;
      updateProgress();
    }
    PaintCanvas3.setRepeatArmed(false);
    progressTitle = Strings.get(35);
    progressText = Strings.get(37);
    progressValue = 0;
    progressMax = width - 1;
    // The write-back goes column by column, and progress counts columns.
    for (int col = originX; col <
    originX + width; col++) {
      for (int row = originY; row <
      originY + gridHeight;
      row++) {
          putPixel(col, row, sampleAt(col - originX, row -
            originY));
      }
      progressValue = col - originX;
      updateProgress();
    }
    busy = false;
    flushEngine();
  }

  /**
   * Sets all three balance channels to 0, which adjustColorBalance turns into each pixel's grey
   * mean.
   */
  public void resetColors() {
    ColorCanvas.channels[0] = 0;
    ColorCanvas.channels[1] = 0;
    ColorCanvas.channels[2] = 0;
    adjustColorBalance();
  }


  /**
   * Scales the whole picture to ResizeCanvas.width by ResizeCanvas.height by nearest-neighbour
   * sampling, then updates the sizes and the viewer the same way resizeCanvas does.
   */
  public void resizeToSource() {
    syncFromEngine();
    Graphics graphics = backBuffer.getGraphics();
    busy = true;
    progressTitle = Strings.get(42);
    progressText = Strings.get(41);
    progressValue = 0;
    progressMax = ResizeCanvas.height - 1;
    updateProgress();
    setEngineSize(ResizeCanvas.width, ResizeCanvas.height);
    // nearest-neighbour sampling from the old size
    for (int row = 0; row < ResizeCanvas.height; row++) {
      for (int col = 0; col < ResizeCanvas.width; col++) {
        // The source column is ((col + 1) * imageWidth - 1) / newWidth. Shrinking 100 to 50,
        // column 0 reads column 1 and column 1 reads column 3.
        int right = (col + 1) * imageWidth;
        int bottom = (row + 1) * imageHeight;
        int idx = pixelIndexAt((right - 1) /
          ResizeCanvas.width, (bottom - 1) / ResizeCanvas.height);
        setPixel(col, row, idx);
        if (PaintCanvas3.dualBuffer) {
          graphics.setColor(indexToColor(idx));
          graphics.fillRect(col, row, 1, 1);
        }
      }
      progressValue = row;
      updateProgress();
    }
    busy = false;
    // The engine result is copied to the picture only after every read is done, because source and
    // target are the same picture.
    for (int row = 0; row < ResizeCanvas.height; row++) {
      for (int col = 0; col < ResizeCanvas.width; col++) {
        putPixel(col, row, sampleAt(col, row));
      }
    }
    imageWidth = ResizeCanvas.width;
    imageHeight = ResizeCanvas.height;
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
    PaintCanvas3.cursorX2 = 0;
    PaintCanvas3.cursorY2 = 0;
    PaintCanvas3.panX2 = 0;
    PaintCanvas3.panY2 = 0;
    PaintCanvas3.offsetX = 0;
    PaintCanvas3.offsetY = 0;
    flushEngine();
  }

  static int fillLimit3 = 0;


  /**
   * Top-left corner of the working region, copied from the engine by syncFromEngine.
   */
  static int originX = 0;
  static int originY = 0;


  /**
   * Inverts the buffer layer (altCols by altHeight2). With dualBuffer the layer shares the palette,
   * which invertPalette has already inverted, so nothing is left to do.
   */
  static void invertBuffer() {
    if (!PaintCanvas3.dualBuffer) {
      PaintCanvas3.setRowMode(true);
      for (int y = 0; y < PaintCanvas3.altHeight2; y++) {
        for (int x = 0; x < PaintCanvas3.altCols; x++) {
          // The same inversion as invertPalette's pixel path: 0xFFFFFFFF minus the RGB part.
          PaintCanvas3.setCellPixel(x, y, 0xffffffff - (PaintCanvas3.readCellPixel(x, y) & 0x00ffffff));
        }
      }
      PaintCanvas3.setRowMode(false);
    }
  }

  /**
   * Writes one mask pixel. With dualBuffer the caller draws the palette colour itself.
   */
  static void setMaskPixel(int x, int y, int color) {
    if (!PaintCanvas3.dualBuffer) {
      PaintCanvas3.maskGraphics.setColor(color);
      PaintCanvas3.maskGraphics.fillRect(x, y, 1, 1);
    }
  }

  // Nothing sets the work screen's pendingUpdate or pendingReload, so these have no work to do.
  static void updateSelection() {
  }

  static void reloadImage() {
  }

  // Called when a new image is set up; there is no mode label to draw.
  static void drawModeLabel() {
  }

}

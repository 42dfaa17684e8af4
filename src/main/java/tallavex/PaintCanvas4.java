package tallavex;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PaintCanvas4
extends Canvas implements CommandListener{
	static int cursorX;
	static int offsetY;
	static int offsetX;
	static int modeValue;
	static byte[] byteBuffer;
	static long startTime;
	static int frameCount;
	static byte[] palette;
	static int loopCount;
	static int loopIndex;
	static int resultCode;
	static int altHeight;
	static int actionCode;
	static int width;
	static long lastTime;
	static int originY;
	static int lastKey;
	static long lastUpdate;
	static Image backBuffer;
	static int scale;
	static int originX;
	static int backColor;
	static int cellLimit;
	static int imageWidth;
	static byte[][] tileData;
	static int byteIndex;
	static int imageHeight2;
	static byte[][] pixels;
	static int pendingValue;
	static int emptyCount;
	static int gridHeight;
	static int bitIndex;
	static int bufferHeight;
	static int baseName;
	static int bufferWidth;
	static int emptyColor;
	static int spanWidth;
	static byte[][] byteGrid;
	static int cursorY;
	static boolean running=true;
	static String message="";
	static boolean busy=false;
	static String statusText="";
	static String infoText="";
	static int position=0;
	static int stepValue=0;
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
	public int pixelSize=1;
	FrameTask frameTask;
	Timer timer=new Timer();
	
/* package */ static class FrameTask extends TimerTask{
		
		private final PaintCanvas4 canvas;
		
		FrameTask(PaintCanvas4 canvas){
			this.canvas=canvas;
		}
		
		public void run(){
			if(PaintCanvas4.running){
				try{
					// Cancelling the timer first makes the task act once per schedule, and a
					// failed cancel does not stop the action.
					canvas.timer.cancel();
				} catch(Exception e){}
				
				canvas.runSelectedAction();
			}
		}
		
	}
	
	public PaintCanvas4(){
		
		// A failure here is ignored so that listener setup still runs.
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
	 * palette, pixels and tileData are refreshed only in dual-buffer mode and otherwise keep their
	 * last values. Every draw routine calls this first, because the statics are copies of
	 * PaintCanvas3 state.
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
		cellLimit=PaintCanvas3.thickness;
		scale=PaintCanvas3.clipW;
		baseName=PaintCanvas3.gradientEnd;
		imageWidth=PaintCanvas3.imageWidth;
		imageHeight2=PaintCanvas3.imageHeight;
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
	
	static void flushEngine()
	{
		PaintCanvas3.clearGrids();
	}
	
	static void drawCells()
	{
		syncFromEngine();
		ImageRenderers.flushImage(PaintCanvas3.bufferImage);
		Graphics graphics=backBuffer.getGraphics();
		int color=indexToColor(emptyColor);if(
		PaintCanvas3.drawMode>0)color+=((255-PaintCanvas3.drawMode*255/100)<<24);for(int row=originY;row<originY+gridHeight;row++)
{
			for(int col=originX;col<originX+width;col++)
			{
				if(ImageRenderers.getPixel(col,row)!=0)
				{
					// Only the low 8 bits of emptyColor are stored, as a palette index.
					if(PaintCanvas3.dualBuffer)pixels[col][row]=(byte)(emptyColor&255);
					graphics.setColor(color);graphics.fillRect(col,row,1,1);
					}
				}
			}
		}
		
		static void fillRegion(){
			syncFromEngine();
			DataBlock queue=new DataBlock();
			initBuffer(queue,bufferWidth,bufferHeight);
			clearBits(queue);
			int prevCol = backColor;
			// This local shadows the static running flag and only tracks whether the last sweep
			// marked a cell.
			boolean running = false;
			Graphics graphics = backBuffer.getGraphics();
			graphics.setColor(indexToColor(emptyColor));
			// The fill starts only if the seed cell is not the boundary colour (backColor) and
			// lies inside the grid window. Plain & evaluates every operand, so pixelIndexAt is
			// called before the bounds are known.
			if ((pixelIndexAt(cursorX + offsetX, cursorY + offsetY) != prevCol &
				(cursorX + offsetX >= originX) &
				(cursorY + offsetY >= originY) &
				(cursorX + offsetX < originX + width)) &
				(cursorY + offsetY < originY + gridHeight)) {
	running = true;
				
				if(PaintCanvas3.drawMode==0){
					setBit(queue,cursorX+offsetX,cursorY+offsetY,1);
					PaintCanvas4.putPixel(cursorX+offsetX,cursorY+offsetY,emptyColor);
				
				}
				else{
					setBit(queue,cursorX+offsetX,cursorY+offsetY,1);
					PaintCanvas4.putPixel(cursorX+offsetX,cursorY+offsetY,blendColors(emptyColor,pixelIndexAt(cursorX+offsetX,cursorY+offsetY),PaintCanvas3.drawMode));
				}
				
				if(PaintCanvas3.dualBuffer)graphics.fillRect(cursorX+offsetX,cursorY+offsetY,1,1);
				// Without the dual buffer, the window is copied into a fresh engine grid at
				// 0-based coordinates. flushEngine at the end releases it.
				if(!PaintCanvas3.dualBuffer){setEngineSize(width,gridHeight);
	PaintCanvas3.setRepeatArmed(true);for(int y=0;y<gridHeight;y++)for(int x=0;x<width;x++)PaintCanvas4.setPixel(x,y,pixelIndexAt(PaintCanvas4.originX+x,PaintCanvas4.originY+y));PaintCanvas3.setRepeatArmed(false);
	}
						// The visited mask is swept until a pass marks nothing new. Each sweep
						// spreads one step from every marked cell, so no explicit queue is kept.
						while(running){
							running = false;
							
							for(int col = originY; col < originY + gridHeight; col++){
							
								for(int col1 = originX; col1 < originX + width; col1++){
								
									if(getBit(queue,col1,col)>0){
										
										// && guards the edge before relativeIndexAt, so neighbours
										// outside the window are never read. A cell stops the fill
										// once it is marked or has the boundary colour.
										if((col1 > originX) && ((getBit(queue, col1 - 1, col)==0)&(relativeIndexAt(col1 - 1, col) != prevCol))) {
											
											setBit(queue, col1 - 1, col, 1);
											if(PaintCanvas3.drawMode==0){PaintCanvas4.putPixel(col1 - 1,col,emptyColor);
											}
											else{
												PaintCanvas4.putPixel(col1 - 1,col,blendColors(emptyColor,relativeIndexAt(col1-1,col),PaintCanvas3.drawMode));
											}
												
											running = true;
										}
										
										if((col1 < originX + width - 1) && ((getBit(queue, col1 + 1, col) == 0)&(relativeIndexAt(col1 + 1, col) != prevCol))) {
											
setBit(queue, col1 + 1, col, 1);
											if(PaintCanvas3.drawMode==0){PaintCanvas4.putPixel(col1 + 1,col,emptyColor);
											}
											else{
												PaintCanvas4.putPixel(col1 + 1,col,blendColors(emptyColor,relativeIndexAt(col1+1,col),PaintCanvas3.drawMode));
											}
												
											running = true;
										}
										
										if((col > originY) && ((getBit(queue, col1, col - 1) == 0)&(relativeIndexAt(col1, col - 1) != prevCol))) {
											if(PaintCanvas3.drawMode==0){PaintCanvas4.putPixel(col1,col - 1,emptyColor);
											}
											else{
												PaintCanvas4.putPixel(col1,col - 1,blendColors(emptyColor,relativeIndexAt(col1,col-1),PaintCanvas3.drawMode));
											}
												setBit(queue, col1, col - 1, 1);
											running = true;
										}
										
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
							 
							if (running == true) {
								// The reverse sweep carries the fill up and left within the same
								// round, which a forward-only sweep moves by one cell per pass. It
								// runs only when the forward sweep changed something.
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
						
						// Filled cells other than the seed are painted on the back buffer only
						// after the fill finishes, and only in dual-buffer mode.
						if(PaintCanvas3.dualBuffer){
							for(int row=originY;row<originY+gridHeight;row++)
							for(int col=originX;col<originX+width;col++)
							if(getBit(queue,col,row)==1){graphics.fillRect(col,row,1,1);}
						}
						if(!PaintCanvas3.dualBuffer)flushEngine();
			}
		}
				
	/**
	 * Power 0 gives 1. A negative power returns base unchanged, because the loop does not run. For
	 * example, pow(3,4) is 81, and large results wrap silently.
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
	 * Weights the given channel 3 to 1 against the pixel. For example, r 200 with a pixel red of
	 * 40 gives (600+40)/4=160.
	 */
	static int mixColor(int r,int g,int b,int pixel){
		return makeColor((r*3+redOf(pixel))/4,(g*3+green(pixel))/4,(b*3+blueOf(pixel))/4);
		}
	
	/**
	 * Sets the shared statics byteIndex and bitIndex as a side effect, so calls must not
	 * interleave.
	 */
	static int getBit(DataBlock queue,int x,int y){
		// The bit offset is start*y+x, so start is the row length in bits. For example, start 10,
		// x 3, y 2 gives offset 23, which is byte 2, bit 7.
		byteIndex=(queue.start*y+x)/8;
		bitIndex=(queue.start*y+x)%8;
	return(queue.bytes[byteIndex]&PaintCanvas3.powerOf(2,bitIndex))>>bitIndex;
	}
	
	static void storePixel(int x,int y,int color){
		PaintCanvas3.storePixel(x,y,color);
	}
	
	/**
	 * Each source cell is drawn as a zoom by zoom square, and reads are bracketed by
	 * setRepeatArmed as in the other bulk reads.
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
	 * Marked bits mean visited, so the mask must be zeroed before a fill. Only the first queue.end
	 * bytes are cleared.
	 */
	static void clearBits(DataBlock queue){
		for(int index=0;index<queue.end;index++)queue.bytes[index]=0;
		}
	
	static void setBit(DataBlock queue,int x,int y,int value){
		byteIndex=(queue.start*y+x)/8;
		bitIndex=(queue.start*y+x)%8;
	// toUnsigned keeps the sign bit of the stored byte from spreading into the mask. Masking with
	// 255 minus the bit clears only that bit.
	if(value==0)queue.bytes[byteIndex]=(byte)(toUnsigned(queue.bytes[byteIndex])&(255-PaintCanvas3.powerOf(2,bitIndex)));
	else queue.bytes[byteIndex]=(byte)(toUnsigned(queue.bytes[byteIndex])|PaintCanvas3.powerOf(2,bitIndex));
	}
	
	static void blendWith(int color)
	{
		// percent is the weight of the existing pixel and the new colour gets the rest. For
		// example, percent 25 with src red 200 and colour red 40 gives 50+30=80. This runs only
		// without the dual buffer.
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
	 * With the dual buffer, the palette holds 3 bytes per index with green at offset 1. Otherwise
	 * the index is packed RGB with green in bits 8 to 15.
	 */
	static int green(int index){return PaintCanvas3.dualBuffer?toUnsigned(palette[toUnsigned(index)*3+1]):(index>>8)&255;}static void setEngineSize(int width,int height){PaintCanvas3.allocByteGrid(width,height);}
}

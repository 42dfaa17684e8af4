package tallavex;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

public class PaintCanvas3 extends Canvas implements CommandListener
{
	static byte[] buffer;
	static int originY;
	static int originX;
	static int gridStep;
	static int stampY;
	static int stampX;
	static int mapHeight;
	static int canvasWidth;
	static Graphics backGraphics;
	static int canvasHeight;
	static Image bufferImage;
	static int visibleCols;
	static Image backBuffer;
	static Image idleImage;
	static int animCounter;
	static int altCols;
	static int altHeight2;
	static int toolMode;
	static int auxValue;
	static int cursorBY;
	static int rowOffset;
	static int offsetY;
	static int offsetX;
	static boolean doubleTiles;
	static byte byteMarker;
	static byte[][] backupGrid;
	static int cursorY2;
	static int cursorX2;
	static int scanY;
	static int scanX;
	static int visibleRows;
	static int cursorBX;
	static int colOffset;
	static boolean dualBuffer;
	static int strokeStyle;
	static int brushColor;
	static byte[][] cellData;
	static int currentIndex;
	static int altBrushColor;
	static byte[][] byteGrid;
	static int drawMode = 0;
	static int cornerRadius = 0;
	static int anchorIndex = 0;
	static long timestamp = 0L;
	static boolean shapesEnabled = true;
	static boolean ellipseSmooth = false;
	static boolean animate = true;
	static boolean hideCursor = false;
	static int zoom = 1;
	static boolean busy = false;
	static String infoText = "";
	static String labelDetail = "";
	static int currentRow = 0;
	static int lastRow = 0;
	static Image[] buttonImages = new Image[2];
	static int gridOriginX = 4;
	static int baseY = 18;
	static int imageHeight = 1;
	static int imageWidth = 1;
	int swapTemp;
	int cursorAY;
	int cursorAX;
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
				backGraphics.setFont(Font.getFont(TextTool.textAlign, TextTool.fontFlags, TextTool.fontStyle));
				backGraphics.drawString(TextTool.textContent, TextTool.posX + TextTool.scrollX, TextTool.posY + TextTool.scrollY, TextTool.anchorH | TextTool.anchorV | anchorIndex);
			}
			else
			{
				BitmapFont.drawText(backGraphics, TextTool.textContent, TextTool.posX + TextTool.textShiftX + TextTool.scrollX, TextTool.posY + TextTool.textOffsetY + TextTool.scrollY, (TextTool.fontFlags & 1) != 0 ? true : false, TextTool.xspacing, TextTool.yspacing, TextTool.scaleFactor, animate);
				// With animate off the text is drawn once and then cleared. animate is reset to
				// true so the flag lasts for a single call.
				if (animate==false)
					TextTool.textContent="";
				animate = true;
			}
			
			CanvasOps.drawCells();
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
				backGraphics.setFont(Font.getFont(TextTool.textAlign, TextTool.fontFlags, TextTool.fontStyle));
				backGraphics.drawString(TextTool.textContent, TextTool.posX + TextTool.scrollX, TextTool.posY + TextTool.scrollY, TextTool.anchorH | TextTool.anchorV | anchorIndex);
			}
			else
			{
				BitmapFont.drawText(backGraphics, TextTool.textContent, TextTool.posX + TextTool.textShiftX + TextTool.scrollX, TextTool.posY + TextTool.textOffsetY + TextTool.scrollY, (TextTool.fontFlags & 1) != 0  ? true : false, TextTool.xspacing, TextTool.yspacing, TextTool.scaleFactor, animate);
				if (animate==false)
					TextTool.textContent="";
				animate = true;
			}

			if (drawMode>0)
				CanvasOps.blendWith(brushColor);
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
					setGridCell(x, y, value);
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
			infoText = Texts.get(43);
			labelDetail = Texts.get(44);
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

	public String getLabel(int i)
	{
		return Texts.get(518+i);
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

	public String getCaption(int i)
	{
		return Texts.get(526+i);
	}

	// Inverts the colours of the selected area.
	public void fillRegion()
	{
		Graphics tmp = backBuffer.getGraphics();
		busy = true;
		infoText = Texts.get(45);
		labelDetail = Texts.get(46);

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
				filehandle = FileAccess.createFile(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(FileAccess.rootPath))).append("/").append(MainCanvas2.getMediaFolder()).append("/Fonts/").append(name).append(".pcf")));
			else
				filehandle = FileAccess.createFile(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(FileAccess.rootPath))).append(MainCanvas2.getMediaFolder()).append("/Fonts/").append(name).append(".pcf")));
						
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
		cursorA2X=this.gridOriginX + colOffset * zoom + cursorAX - offsetX * zoom + zoom / 2;
		cursorA2Y=this.baseY + rowOffset * zoom + cursorAY - offsetY * zoom + zoom / 2;
			
		if (toolMode!=13)
		{
			cursorB2X=this.gridOriginX + cursorX2 * zoom + cursorAX + zoom / 2;
			cursorB2Y=this.baseY + cursorY2 * zoom + cursorAY + zoom / 2;
		}
		else
		{
			cursorB2X=this.gridOriginX + cursorBX * zoom + cursorAX - offsetX * zoom + zoom / 2;
			cursorB2Y=this.baseY + cursorBY * zoom + cursorAY - offsetY * zoom + zoom / 2;
			cursorC2X=this.gridOriginX + cursorX2 * zoom + cursorAX + zoom / 2;
			cursorC2Y=this.baseY + cursorY2 * zoom + cursorAY + zoom / 2;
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
}

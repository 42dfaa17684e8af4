/*
 * Full-screen dialog for picking an integer size, brushSize, with a live checkerboard preview.
 * Digit keys 1 to 9 set it directly, left and right step it with wrap-around between 1 and 50, and
 * touch maps onto the same keys. Holding left or right starts a Timer-driven KeyRepeatTask that
 * calls keyPressed again, paced by repeatArmed: paint sets that flag after each draw, so at most
 * one step happens per finished repaint. Back or Cancel copies the size into PaintCanvas3.zoom,
 * recomputes the visible grid and returns to the work screen. The left soft key or Fire returns
 * without copying; most state is static and shared with the repeat task.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class EditorCanvas extends Canvas  implements CommandListener {
	/**
	 * Exists only while a repeat runs; keyReleased cancels it and sets it to null.
	 */
	Timer repeatTimer;
	KeyRepeatTask repeatTask; 
	static int spareCounter;
	/**
	 * Timer ticks since the repeat began; KeyRepeatTask uses it to hold back stepping while the
	 * keypad is shown.
	 */
	static int repeatTicks;
	/**
	 * The chosen size; it is static, so it keeps its value between visits to this screen.
	 */
	static int brushSize;
	
	/**
	 * Set by the repeat task so the next left or right press steps by 2 instead of 1; that press
	 * clears it.
	 */
	static boolean skipNextStep=false;
	
	static int heldKey=0; //код удерживаемой клавиши
	/**
	 * Handshake flag: paint sets it and the repeat task clears it before each step.
	 */
	static boolean repeatArmed=false;
	/**
	 * True while repeatTimer is live, so a second timer is not started.
	 */
	static boolean repeating=false;
	
	public EditorCanvas() {
		// Full-screen mode is optional; if the platform refuses it, the normal layout stays.
		try {
			  setFullScreenMode(true);
		  } catch (Exception ex) {
		  }
         try {
			initListeners();
		  }
		  catch (Exception e) {
		    e.printStackTrace();
		  }
	}

	private void initListeners() throws Exception {
         setCommandListener(this);
      }

	   public void commandAction(Command paramCommand, Displayable paramDisplayable){
	   }

	  public void keyPressed(int keyCode) {
		  // Key codes 49 to 57 are the digits 1 to 9, so brushSize becomes 1 to 9; 48, the digit
		  // 0, is excluded.
		  if ((keyCode<58) & (keyCode>48)){
			  brushSize=keyCode-48;
			  repaint();serviceRepaints();
		  }
		  // Steps up by 1, or by 2 under auto-repeat, wrapping past 50 to 1: 49 plus 2 gives 51
		  // and then 1.
		  if (keyCode==PaintCanvas3.keyRight) {
			  if (skipNextStep){
				skipNextStep=false;
				brushSize+=2;	  
			  }else{
				  brushSize++;
			  }
			  		  
			  if (brushSize>50) brushSize=1;
			  repaint();serviceRepaints();
		  }
		  
		  // Steps down the same way, wrapping below 1 to 50: 2 minus 2 gives 0 and then 50.
		  if (keyCode==PaintCanvas3.keyLeft) {
			  if (skipNextStep){
				skipNextStep=false;
				brushSize-=2;	  
			  }else{
				  brushSize--;
			  }
			  if (brushSize<1) brushSize=50;
			  repaint();serviceRepaints();
		  }
		  if (keyCode == PaintCanvas3.keyBack| keyCode == PaintCanvas3.keyCancel) {
			  // zoom must be set before a layout runs, since each one divides by it. A visible
			  // cursor reserves two small-font rows; a hidden cursor reserves one row with
			  // antialias and none without.
			  PaintCanvas3.zoom=brushSize;
	          if (!PaintCanvas3.hideCursor){
	        	  portraitLayout();
	          } else {
	        	  if (PaintCanvas3.antialias){
	        		  antialiasLayout();      		  
	        	  }else{
	        		  standardLayout();
	        	  }
	          }
			  
	          // Centring runs only after the new grid size is known.
	          PaintUtils.centerViewport();			  
			  PaintCanvas3.needsRedraw=true;
			  PaintCanvas3.setScreen(TallaVex.workScreen);
		  }
		  else if (keyCode== PaintCanvas3.keyLeftSoft | keyCode== PaintCanvas3.keyFire) {
			  PaintCanvas3.needsRedraw=true;
			  PaintCanvas3.setScreen(TallaVex.workScreen);
		  }
	  }

	  /**
	   * Размеры видимой области с запасом под две строки мелкого шрифта
	   */
	private void portraitLayout() {		
		int maxCols;
		int maxRows;
		 // A width of 240 at zoom 4 gives (240-8)/4 = 58 columns; integer division drops partial
		 // cells.
		 maxCols = (PaintCanvas3.canvasWidth - 8) / PaintCanvas3.zoom;
		 maxRows = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / PaintCanvas3.zoom;
		 
		 PaintCanvas3.mapCols=maxCols;
		 PaintCanvas3.visibleCols=maxCols;
		 PaintCanvas3.forMarker=maxRows;
		 PaintCanvas3.visibleRows=maxRows;	
	}
	/**
	 * Размеры видимой области на весь экран
	 */
	private void standardLayout() {
		PaintCanvas3.mapCols=PaintCanvas3.canvasWidth/PaintCanvas3.zoom;
        PaintCanvas3.visibleCols=PaintCanvas3.mapCols;
        
        PaintCanvas3.forMarker=PaintCanvas3.canvasHeight/PaintCanvas3.zoom;
        PaintCanvas3.visibleRows=PaintCanvas3.forMarker;
	}
	/**
	 * Размеры видимой области с запасом под одну строку мелкого шрифта
	 */
	private void antialiasLayout() {
		PaintCanvas3.mapCols=(PaintCanvas3.canvasWidth-8)/PaintCanvas3.zoom;
	      PaintCanvas3.visibleCols=PaintCanvas3.mapCols;
	      
	      PaintCanvas3.forMarker=(PaintCanvas3.canvasHeight-8-Painter.getSmallFontHeight())/PaintCanvas3.zoom;
	      PaintCanvas3.visibleRows=PaintCanvas3.forMarker;
	}



	  /**
	   * Any release ends a repeat, whatever key it reports. A failed cancel is ignored and the
	   * flags are reset anyway.
	   */
	  public void keyReleased(int paramInt) {
		  if (repeating){
			  try{
				  repeatTimer.cancel();
			  }catch(Exception ex){
				  
			  }
			  repeatTimer=null;
			  repeating=false;
		  }
	  }
	  
	  public void keyRepeated(int paramInt) {
		    // Only the first repeat event acts: it steps once at once, then the timer fires every
		    // 150 ms after a 150 ms delay. Later platform repeat events are ignored until release.
		    if (!repeating){
				heldKey=paramInt;	  
		    	repeatTicks=0;
		    	keyPressed(heldKey);						
				repeating=true;		    
		    	repeatTimer=new Timer();
		    	repeatTask=new KeyRepeatTask(this);
		    	repeatTimer.schedule(repeatTask, 150, 150);
		    }
	  }

	  /**
	   * Stops auto-repeat when the canvas is hidden, as no release event may arrive then.
	   */
	  protected void hideNotify() {
		  keyReleased(0);
	  }

	  protected void paint(Graphics g) {
		  // After a release on the special key, one paint draws only the keypad and skips the
		  // rest.
		  if (MainCanvas2.pendingRelease) {
	          MainCanvas2.pendingRelease = false;
	          Painter.drawKeypad(g);
	          return;
	      }
		  
		  // Resizes the shared view when the canvas size differs from the last one recorded.
		  if (PaintCanvas3.lastWidth != this.getWidth() |  PaintCanvas3.lastHeight != this.getHeight() ){
			  PaintUtils.setViewSize(this.getWidth(), this.getHeight());
		  }
		  
	      Painter.drawKeypad(g);		  
	      Painter.drawTitleWithIcon(g, Strings.get(552), PaintCanvas3.dialogIcon);	  
	      // currentObject alternates 1, 0, 1 (0 minus 1 is -1, abs 1; 1 minus 1 is 0). That swaps
	      // black and white between two rows of brushSize squares, giving a checkerboard of the
	      // current size.
	      int currentObject=0;;
	      for (int i = 0; i < PaintCanvas3.canvasWidth; i+=brushSize) { 
	    	  currentObject--;
	    	  currentObject=Math.abs(currentObject);
	    	  g.setColor(0, 0, 0);	      
		      g.fillRect(i, PaintCanvas3.canvasHeight/2-brushSize*currentObject, brushSize, brushSize);
		      
		      g.setColor(255, 255, 255);
		      g.fillRect(i, PaintCanvas3.canvasHeight/2-brushSize+brushSize*currentObject, brushSize, brushSize);
	      }
	      // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the arrows at the lower
	      // corners just above the bottom text row.
	      g.drawImage(MenuCanvas.leftArrowImage, 5, PaintCanvas3.canvasHeight-Painter.getSmallFontHeight()-2, 36);
	      g.drawImage(MenuCanvas.rightArrowImage, PaintCanvas3.canvasWidth-5, PaintCanvas3.canvasHeight-Painter.getSmallFontHeight()-2, 40);
	      String debug="x"+Integer.toString(brushSize);
	      Painter.drawSmallOutlinedText(g, debug, PaintCanvas3.canvasWidth/2, PaintCanvas3.canvasHeight-Painter.getSmallFontHeight()-2, 33, 48, 111, 160, 96, 222, 255);
	      Painter.drawSoftKeys(g, Strings.get(14), true, Strings.get(15), true);
	      // Re-arms the repeat task for one more step now that this frame is drawn.
	      repeatArmed=true;
	  }
	  
	  public void pointerPressed(int x, int y) {
	      int key=Painter.getKeyFromPoint(x, y);
	      // Left or right on the on-screen keypad starts auto-repeat, which runs until
	      // pointerReleased.
	      if(key==PaintCanvas3.keyLeft | key==PaintCanvas3.keyRight) 
	    	  keyRepeated(key);
	      else keyPressed(key);
	      
	      // The bottom text row is split: the left two fifths act as the left soft key, the right
	      // fifth as Back and the rest as Cancel.
	      if (x<PaintCanvas3.canvasWidth & y<PaintCanvas3.canvasHeight){
	    	  if(y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight() & x<PaintCanvas3.canvasWidth*2/5) {
	    		  keyPressed(PaintCanvas3.keyLeftSoft);
	    		  keyReleased(PaintCanvas3.keyLeftSoft);
	    	  }else if(y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight() & x>PaintCanvas3.canvasWidth*4/5) {
	    		  keyPressed(PaintCanvas3.keyBack);
	    		  keyReleased(PaintCanvas3.keyBack);
	    	  }else  if(y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight()){
	    		  keyPressed(PaintCanvas3.keyCancel);
	    		  keyReleased(PaintCanvas3.keyCancel);
	    	  }
	      }
	      
	      // Above that row, the right half steps up and the left half steps down. The paired
	      // keyReleased also stops any repeat the keypad branch just started.
	      if (x<PaintCanvas3.canvasWidth & !(y>=PaintCanvas3.canvasHeight-Painter.getSmallFontHeight())){
	    	  if(x>PaintCanvas3.canvasWidth/2){
	    		  keyPressed(PaintCanvas3.keyRight);
	    		  keyReleased(PaintCanvas3.keyRight);
	    	  }
	    	  else {
	    		  keyPressed(PaintCanvas3.keyLeft);
	    		  keyReleased(PaintCanvas3.keyLeft);
	    	  	}
	      }    	  	      
	      
	  }
	  
	  public void pointerReleased(int x, int y) {
		  keyReleased(Painter.getKeyFromPoint(x, y));
	      
	      // A release on key value 2000000 sets pendingRelease and forces an immediate repaint,
	      // which then draws only the keypad.
	      if(Painter.getKeyFromPoint(x, y)==2000000) {
	          MainCanvas2.pendingRelease = true;
	          repaint(); serviceRepaints(); 
	      }
	  }
	  /**
	   * Timer callback that performs held-key steps on the timer's thread.
	   */
	  static class KeyRepeatTask extends TimerTask {
			private final EditorCanvas editor;

			KeyRepeatTask(EditorCanvas canvas) {
				editor = canvas;
			}

			public void run() {
				if (repeatArmed) {
					repeatArmed = false;
					repeatTicks++;

					boolean keySet = Painter.keypadVisible;

					// repeatTicks is at least 1 here, so while the keypad is visible the first
					// toolbarRows-1 ticks only re-arm. With toolbarRows 3, ticks 1 and 2 wait and
					// stepping starts at tick 3; without the keypad every armed tick steps.
					if (!(repeatTicks > 0 & keySet & (repeatTicks < MainCanvas2.toolbarRows))) {
						skipNextStep = true;
						editor.keyPressed(heldKey);
					} else {
						repeatArmed = true;
					}
				}
			}
		}
}

/*
 * Full-screen list of three radio items that chooses PaintCanvas3.monoMode. Up and down cycle
 * selectedOption through 0 to 2 with wrap-around, and tapping a row selects it directly. Left
 * soft, LEFT or fire return to the work screen without applying the choice. Back, RIGHT or Cancel
 * apply it, and reset palette and brush when the mode changes. The first paint of each instance
 * draws the fixed parts and loads the current mode into selectedOption, so a choice that was not
 * applied is gone on the next visit.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * This class implements an Options Canvas
 */
public class OptionsCanvas extends Canvas
	implements CommandListener
{

    /** Creates a new instance of OptionsCanvas */
    public OptionsCanvas() 
	{
		// Set the display mode to full screen
		try
		{
			setFullScreenMode(true);
		}
		catch (Exception e) {}
		try
		{
			// Initialize Commands and CommandListeners
			initCommands();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
    }
    
	/**
	 * Sets up the CommandListener
	 */
	private void initCommands() throws Exception
	{
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
	}
	
	/**
	 * Called when a key is pressed.
	 */
	public void keyPressed(int keyCode)
	{
		// Action values are compared with the Canvas constants; e.g. Up from option 0 wraps to 2.
		if (MainCanvas2.keyToAction(keyCode) == Canvas.UP) 
		{
			selectedOption--;
			if (selectedOption < 0) {
				selectedOption = 2;
			}
			repaint();
			serviceRepaints();
		}

		if (MainCanvas2.keyToAction(keyCode)== Canvas.DOWN) 
		{
			selectedOption++;
			if (selectedOption > 2) {
				selectedOption = 0;
			}
			repaint();
			serviceRepaints();
		} 
		
		if (keyCode == PaintCanvas3.keyLeftSoft | MainCanvas2.keyToAction(keyCode)  == Canvas.LEFT || keyCode == PaintCanvas3.keyFire)
		{

			PaintCanvas3.needsRedraw = true;

			TallaVex.display.setCurrent(TallaVex.workScreen);
		}
		
		if (keyCode == PaintCanvas3.keyBack | MainCanvas2.keyToAction(keyCode)  == Canvas.RIGHT || keyCode == PaintCanvas3.keyCancel)
		{
			PaintCanvas3.needsRedraw = true;
			// Switching away from mode 0 converts the current buffer
			if (PaintCanvas3.monoMode == 0 & selectedOption >0){
				PaintUtils.applyCheckerboard();
			}
			
			// Reset palette and brush state whenever the mode changes
			if (PaintCanvas3.monoMode != selectedOption){
				PaintCanvas3.initPalette();
				PaintCanvas3.brushColor = 0;
				PaintCanvas3.altBrushColor = -1;
				PaintCanvas3.dirty = true;
				PaintCanvas3.needsFlush = true;
			}
			
		
			PaintCanvas3.monoMode = selectedOption;
			
			// Mode 0 also turns doubleTiles off.
			if (PaintCanvas3.monoMode == 0){
				PaintCanvas3.doubleTiles = false;
			}

			TallaVex.display.setCurrent(TallaVex.workScreen);
		}
		
	}

    /**
     * If pendingRelease is set, only the keypad is redrawn; a size change makes _main redo the
     * full layout.
     */
    protected void paint(Graphics g) {
		if (MainCanvas2.pendingRelease) {
			MainCanvas2.pendingRelease = false;
			Painter.drawKeypad(g);
		} else {
			if ((PaintCanvas3.lastWidth != getWidth()) | (PaintCanvas3.lastHeight != getHeight())) {
				PaintUtils.setViewSize(getWidth(),getHeight()  );

				needsLayout = true;
			}
			Painter.drawKeypad(g);
			_main(g);
		}
	}
	static int selectedOption;
	boolean option1Selected = false;
	boolean option2Selected = false;
	boolean option3Selected = false;
	
	boolean needsLayout = true;
	static int row1Y, row2Y, row3Y;
	/**
	 * The title, soft keys and unselected radios are drawn only on the first call or after a
	 * resize; every call then redraws the three rows with the current choice marked.
	 */
	void _main(Graphics g) {

		
		if (needsLayout) {
			needsLayout = false;
			// Rows sit two small-font heights apart; with a height of 12 they are at y 18, 42 and
			// 66.
			row1Y = Painter.getSmallFontHeight() + 6;
			row2Y = Painter.getSmallFontHeight() * 3 + 6;
			row3Y = Painter.getSmallFontHeight() * 5 + 6;

			Painter.drawTitleWithIcon(g, Strings.get(21), PaintCanvas3.dialogIcon);
			Painter.drawRadioItem(g, Strings.get(22), 3, row1Y, false);
			Painter.drawRadioItem(g, Strings.get(23), 3, row2Y, false);
			Painter.drawRadioItem(g, Strings.get(24), 3, row3Y, false);
			Painter.drawSoftKeys(g, Strings.get(14), true, Strings.get(15), true);
			
			// Seeding here rather than in the constructor makes each new instance start at the
			// mode already applied.
			selectedOption = PaintCanvas3.monoMode;
		}
		// When the platform tag equals this string, the title and soft keys are redrawn on every
		// paint, not only on layout.
		if (MainCanvas2.platformTag == "-=Sony Ericsson=-") {
			row1Y = Painter.getSmallFontHeight() + 6;
			row2Y = Painter.getSmallFontHeight() * 3 + 6;
			row3Y = Painter.getSmallFontHeight() * 5 + 6;
			Painter.drawTitleWithIcon(g, Strings.get(21), PaintCanvas3.dialogIcon);
			Painter.drawSoftKeys(g, Strings.get(14), true, Strings.get(15), true);
		}
		// Exactly one flag ends up set when selectedOption is between 0 and 2.
		option1Selected = false;
		option2Selected = false;
		option3Selected = false;		
		
		if (selectedOption== 0) {
			option1Selected = true;		
		}

		if (selectedOption== 1) {
			option2Selected = true;
		}

		if (selectedOption== 2) {
			option3Selected = true;
		}
		Painter.drawRadioItem(g, Strings.get(22), 3, row1Y, option1Selected);
		Painter.drawRadioItem(g, Strings.get(23), 3, row2Y, option2Selected);
		Painter.drawRadioItem(g, Strings.get(24), 3, row3Y, option3Selected);

	}
	/**
	 * Routes the touch as a key first, then applies the same soft-key strip as DrawCanvas: the
	 * left two fifths are left soft, the right fifth is Back and the middle is Cancel.
	 */
	public void pointerPressed(int x, int y) {
		
		keyPressed(Painter.getKeyFromPoint(x, y));
		
		// Manual canvas click handling.
		if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {

			// Manual softkey handling.
			int softKeyTop = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
			if (y >= softKeyTop & x < PaintCanvas3.canvasWidth * 2 / 5) {
				keyPressed(PaintCanvas3.keyLeftSoft);
				keyReleased(PaintCanvas3.keyLeftSoft);
			} else if (y >= softKeyTop
					& x > (PaintCanvas3.canvasWidth * 4) / 5) {
				keyPressed(PaintCanvas3.keyBack);
				keyReleased(PaintCanvas3.keyBack);
			} else if (y >= softKeyTop) {
				keyPressed(PaintCanvas3.keyCancel);
				keyReleased(PaintCanvas3.keyCancel);
			}
		}

		// Tapping a row selects its option
		if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight
				- Painter.getSmallFontHeight()) {
			// Each row owns a band two font heights tall starting at its top; with a height of 12
			// the bands are 18-41, 42-65 and 66-89, and taps elsewhere above the soft keys only
			// repaint.
			int row1Top = Painter.getSmallFontHeight() + 6;
			int row2Top = Painter.getSmallFontHeight() * 3 + 6;
			int row3Top = Painter.getSmallFontHeight() * 5 + 6;
			int listBottom = Painter.getSmallFontHeight() * 7 + 6;
			if (y < row2Top & y >= row1Top) {
				selectedOption = 0;
			}
			if (y < row3Top & y >= row2Top) {
				selectedOption = 1;
			}
			if (y >= row3Top & y < listBottom) {
				selectedOption = 2;
			}
			repaint();
			serviceRepaints();

		}
	}
	
	/**
	 * A release on the point that maps to 2000000 sets pendingRelease so the next paint redraws
	 * only the keypad.
	 */
	public void pointerReleased(int x, int y) {
		keyReleased(Painter.getKeyFromPoint(x, y));
		if (Painter.getKeyFromPoint(x, y) == 2000000) {
			MainCanvas2.pendingRelease = true;
			repaint();
			serviceRepaints();
		}
	}
    

}

/*
 * Edits a brush pattern of up to 5x5 cells stored as a bit mask, then hands it to PaintCanvas3 as
 * brushRadius and brushMask. The first paint copies the current brush into the static halfSize and
 * pattern fields and builds two selectors. keyPressed then moves focus among three rows: the size
 * selector, the cell grid and a list of preset patterns. The grid side is halfSize*2+1 cells, and
 * cell (col,row) is bit row*side+col, so at most 25 bits are used in the int. Back applies the
 * result; the left soft key or Fire leaves without applying it.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class PatternEditor extends Canvas implements CommandListener {
	/**
	 * Selector over the preset list. Its count indexes both patternSizes and patternMasks.
	 */
	MenuItem patternCursor;

	public PatternEditor() {
		try {
			setFullScreenMode(true);
		} catch (Exception localException) {
		}
		try {
			initCommands();
		} catch (Exception localException1) {
			localException1.printStackTrace();
		}
	}

	private void initCommands() throws Exception {
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
	}

	// wraps the edit cursor around the current pattern grid
	public void clampCursor() {
		// Valid positions run from 0 to halfSize*2, and stepping past either end jumps to the
		// other. For example, with halfSize 1 a column of -1 becomes 2 and a column of 3 becomes
		// 0.
		if (cursorCol < 0)
			cursorCol = halfSize * 2;
		if (cursorRow < 0)
			cursorRow = halfSize * 2;
		if (cursorCol > halfSize * 2)
			cursorCol = 0;
		if (cursorRow > halfSize * 2)
			cursorRow = 0;
	}

	public void keyPressed(int keyCode) {
		// Up and Down cycle focus through 1, 2 and 3 and wrap around, so Up from row 1 goes to row
		// 3.
		if (keyCode == PaintCanvas3.keyUp) {
			focus -= 1;
			if (focus < 1)
				focus = 3;
			repaint();
			serviceRepaints();
		}
		if (keyCode == PaintCanvas3.keyDown) {
			focus += 1;
			if (focus > 3)
				focus = 1;
			repaint();
			serviceRepaints();
		}
		// A size change clears the pattern and homes the cursor. Bit positions depend on the side
		// length, so old bits would land on different cells.
		if ((focus == 1) && (Painter.handleItemKey(sizeCursor, MainCanvas2.keyToAction(keyCode)))) {
			halfSize = (byte) sizeCursor.count;
			cursorCol = 0;
			cursorRow = 0;
			pattern = 0;
			repaint();
			serviceRepaints();
		}
		// On the grid, number keys 1 to 9 (codes 49 to 57) move the cursor in the eight directions
		// of the keypad layout, with diagonals moving both axes. Key 5 toggles the cell.
		if (focus == 2) {
			if (keyCode == 49) {
				cursorCol -= 1;
				cursorRow -= 1;
				clampCursor();
				repaint();
				serviceRepaints();
			}
			if (keyCode == 50) {
				cursorRow -= 1;
				clampCursor();
				repaint();
				serviceRepaints();
			}
			if (keyCode == 51) {
				cursorCol += 1;
				cursorRow -= 1;
				clampCursor();
				repaint();
				serviceRepaints();
			}
			if (keyCode == 52) {
				cursorCol -= 1;
				clampCursor();
				repaint();
				serviceRepaints();
			}
			if (keyCode == 54) {
				cursorCol += 1;
				clampCursor();
				repaint();
				serviceRepaints();
			}
			if (keyCode == 55) {
				cursorCol -= 1;
				cursorRow += 1;
				clampCursor();
				repaint();
				serviceRepaints();
			}
			if (keyCode == 56) {
				cursorRow += 1;
				clampCursor();
				repaint();
				serviceRepaints();
			}
			if (keyCode == 57) {
				cursorCol += 1;
				cursorRow += 1;
				clampCursor();
				repaint();
				serviceRepaints();
			}
			if (keyCode == 53) {
				// toggle the pattern bit under the cursor
				if ((pattern >> cursorRow * (halfSize * 2 + 1) + cursorCol & 1) == 0) {
					// Adding or subtracting the bit acts as XOR, because the test above tells
					// whether the bit is set. For example, halfSize 1, row 2, col 1 gives bit
					// 2*3+1 = 7, value 128.
					pattern += (1 << (cursorRow * (halfSize * 2 + 1) + cursorCol));
				} else {
					pattern -= (1 << (cursorRow * (halfSize * 2 + 1) + cursorCol));
				}
				repaint();
				serviceRepaints();
			}
		}

		// Choosing a preset replaces size and mask from the parallel tables and moves the size
		// selector to match, so the two selectors agree.
		if ((focus == 3) && (Painter.handleItemKey(patternCursor, MainCanvas2.keyToAction(keyCode)))) {
			halfSize = patternSizes[patternCursor.count];
			sizeCursor.count = halfSize;
			pattern = patternMasks[patternCursor.count];
			cursorCol = 0;
			cursorRow = 0;
			repaint();
			serviceRepaints();
		}
		// Leaves without copying anything back, so the brush stays as it was.
		if ((keyCode == PaintCanvas3.keyLeftSoft) | (keyCode == PaintCanvas3.keyFire)) {
			PaintCanvas3.needsRedraw = true;
			TallaVex.display.setCurrent(TallaVex.workScreen);
		}

		// Commits the edit by writing size and mask into the shared brush fields before returning
		// to the work screen.
		if (keyCode == PaintCanvas3.keyBack) {
			PaintCanvas3.brushRadius = halfSize;
			PaintCanvas3.brushMask = pattern;
			PaintCanvas3.needsRedraw = true;
			TallaVex.display.setCurrent(TallaVex.workScreen);
		}
	}

	protected void paint(Graphics g) {
		if (MainCanvas2.pendingRelease) {
			MainCanvas2.pendingRelease = false;
			Painter.drawKeypad(g);
			return;
		}
		if ((PaintCanvas3.lastWidth != getWidth()) | (PaintCanvas3.lastHeight != getHeight())) {
			PaintUtils.setViewSize(getWidth(), getHeight());
		}

		Painter.drawKeypad(g);

		// Runs on a paint while needsInit is true and seeds the editor from the current brush. The
		// preset selector starts at index 0 without replacing the loaded pattern.
		if (needsInit) {
			sizeCursor = new MenuItem();
			patternCursor = new MenuItem();
			Painter.initItems(sizeCursor, sizeNames);
			halfSize = PaintCanvas3.brushRadius;
			pattern = PaintCanvas3.brushMask;
			sizeCursor.count = halfSize;
			// Preset names come from the row of labels picked by Strings.language.
			Painter.initItems(patternCursor, labels[Strings.language]);
			patternCursor.count = 0;
			focus = 1;
			cursorCol = 0;
			cursorRow = 0;
			needsInit = false;
		}
		Painter.drawTitleWithIcon(g, Strings.get(580), PaintCanvas3.dialogIcon);
		Painter
				.drawRadioItem(g, Strings.get(581), 5, Painter.getSmallFontHeight() + 5, focus == 1);
		Painter.drawSelector(g, sizeCursor, Painter.getSmallFontHeight() * 2 + 5);

		Painter.drawRadioItem(g, Strings.get(582), 5, Painter.getSmallFontHeight() * 3 + 5,
				focus == 2);

		// The cell size fits five rows into the height left after seven small-font lines and a
		// 10-pixel margin. For example, height 320 and font 16 give (320-112-10)/5 = 39, so the
		// grid is 195 pixels wide.
		int _w3 = (Painter.screenHeight - Painter.getSmallFontHeight() * 7 - 10) / 5;
		int _x4 = _w3 * 5;
		// A grey 5x5 backdrop is drawn first, so smaller patterns show as a centred block on it.
		for (int n = 0; n < 5; n++) {
			for (int m = 0; m < 5; m++) {
				g.setColor(130, 130, 130);
				g.fillRect(Painter.screenWidth / 2 - _x4 / 2 + _w3 * n, Painter.getSmallFontHeight()
						* 4 + 5 + _w3 * m, _w3, _w3);
				g.setColor(0, 0, 0);
				g.drawRect(Painter.screenWidth / 2 - _x4 / 2 + _w3 * n, Painter.getSmallFontHeight()
						* 4 + 5 + _w3 * m, _w3, _w3);
			}
		}

		// Each pattern cell is offset by 2-halfSize cells to centre it; with halfSize 1, the 3x3
		// pattern covers backdrop cells 1 to 3. Set bits are dark red and clear bits are white.
		for (int n = 0; n < halfSize * 2 + 1; n++) {
			for (int m = 0; m < halfSize * 2 + 1; m++) {
				if ((pattern >> (halfSize * 2 + 1) * m + n & 1) == 1) {
					g.setColor(128, 0, 0);
				} else {
					g.setColor(255, 255, 255);
				}
				g.fillRect(Painter.screenWidth / 2 - _x4 / 2 + _w3 * (n + 2 - halfSize), Painter
						.getSmallFontHeight()
						* 4 + 5 + _w3 * (m + 2 - halfSize), _w3, _w3);

				g.setColor(192, 192, 192);
				g.drawRect(Painter.screenWidth / 2 - _x4 / 2 + _w3 * (n + 2 - halfSize), Painter
						.getSmallFontHeight()
						* 4 + 5 + _w3 * (m + 2 - halfSize), _w3, _w3);
			}
		}

		// The centre cell always gets a blue outline as a reference point. When the cursor sits on
		// it, the red outline is drawn first and then overdrawn in blue with the dotted stroke, so
		// both colours show. The stroke is reset to solid afterwards.
		if ((cursorCol == halfSize) & (cursorRow == halfSize)) {
			g.setColor(255, 0, 0);
			g.drawRect(Painter.screenWidth / 2 - _x4 / 2 + _w3 * (halfSize + 2 - halfSize), Painter
					.getSmallFontHeight()
					* 4 + 5 + _w3 * (halfSize + 2 - halfSize), _w3, _w3);
			g.drawRect(Painter.screenWidth / 2 - _x4 / 2 + _w3 * (halfSize + 2 - halfSize) + 1,
					Painter.getSmallFontHeight() * 4 + 5 + _w3 * (halfSize + 2 - halfSize) + 1, _w3 - 2,
					_w3 - 2);
			g.setStrokeStyle(1);
			g.setColor(0, 0, 255);
			g.drawRect(Painter.screenWidth / 2 - _x4 / 2 + _w3 * (halfSize + 2 - halfSize), Painter
					.getSmallFontHeight()
					* 4 + 5 + _w3 * (halfSize + 2 - halfSize), _w3, _w3);
			g.drawRect(Painter.screenWidth / 2 - _x4 / 2 + _w3 * (halfSize + 2 - halfSize) + 1,
					Painter.getSmallFontHeight() * 4 + 5 + _w3 * (halfSize + 2 - halfSize) + 1, _w3 - 2,
					_w3 - 2);
			g.setStrokeStyle(0);
		} else {

			// Elsewhere, the cursor gets a double red outline with a one-pixel inset, and the
			// centre keeps its solid blue outline.
			g.setColor(255, 0, 0);
			g.drawRect(Painter.screenWidth / 2 - _x4 / 2 + _w3 * (cursorCol + 2 - halfSize), Painter
					.getSmallFontHeight()
					* 4 + 5 + _w3 * (cursorRow + 2 - halfSize), _w3, _w3);
			g.drawRect(Painter.screenWidth / 2 - _x4 / 2 + _w3 * (cursorCol + 2 - halfSize) + 1,
					Painter.getSmallFontHeight() * 4 + 5 + _w3 * (cursorRow + 2 - halfSize) + 1, _w3 - 2,
					_w3 - 2);
			g.setColor(0, 0, 255);
			g.drawRect(Painter.screenWidth / 2 - _x4 / 2 + _w3 * (halfSize + 2 - halfSize), Painter
					.getSmallFontHeight()
					* 4 + 5 + _w3 * (halfSize + 2 - halfSize), _w3, _w3);
			g.drawRect(Painter.screenWidth / 2 - _x4 / 2 + _w3 * (halfSize + 2 - halfSize) + 1,
					Painter.getSmallFontHeight() * 4 + 5 + _w3 * (halfSize + 2 - halfSize) + 1, _w3 - 2,
					_w3 - 2);
		}
		// The preset row sits just below the grid, so its position moves with the cell size.
		Painter.drawRadioItem(g, Strings.get(583), 5,
				Painter.getSmallFontHeight() * 4 + 5 + _x4, focus == 3);
		Painter.drawSelector(g, patternCursor, Painter.getSmallFontHeight() * 5 + 5 + _x4);
		Painter.drawSoftKeys(g, Strings.get(14), true, Strings.get(15), true);
	}

	public void pointerPressed(int x, int y) {
		keyPressed(Painter.getKeyFromPoint(x, y));
		if ((x < PaintCanvas3.canvasWidth) & (y < PaintCanvas3.canvasHeight)) {
			int _ch = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
			if ((y >= _ch) & (x < PaintCanvas3.canvasWidth * 2 / 5)) {
				keyPressed(PaintCanvas3.keyLeftSoft);
				keyReleased(PaintCanvas3.keyLeftSoft);
			} else if ((y >= _ch) & (x > PaintCanvas3.canvasWidth * 4 / 5)) {
				keyPressed(PaintCanvas3.keyBack);
				keyReleased(PaintCanvas3.keyBack);
			} else if (y >= _ch) {
				keyPressed(PaintCanvas3.keyCancel);
				keyReleased(PaintCanvas3.keyCancel);
			}
		}
	}

	public void pointerReleased(int x, int y) {
		keyReleased(Painter.getKeyFromPoint(x, y));
		if (Painter.getKeyFromPoint(x, y) == 2000000) {
			MainCanvas2.pendingRelease = true;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Names for halfSize 0, 1 and 2, indexed by sizeCursor.count.
	 */
	static String[] sizeNames = new String[] { "1x1", "3x3", "5x5" };
	/**
	 * Two rows of preset names, chosen by Strings.language. Each row has 15 entries, matching the
	 * 15 masks and 15 sizes below.
	 */
	static String[][] labels = new String[][] {
			{ "\u0422\u043e\u0447\u043a\u0430 1\u04451", "\u041a\u0440\u0435\u0441\u0442 3\u04453",
					"\u041a\u0440\u0435\u0441\u04422 3\u04453", "\u0425-\u043a\u0440\u0435\u0441\u0442 3\u04453",
					"\u0425-\u043a\u0440\u0435\u0441\u04422 3\u04453", "\u041a\u0440\u0435\u0441\u0442 5\u04455",
					"\u041a\u0440\u0435\u0441\u04422 5\u04455", "\u0425-\u043a\u0440\u0435\u0441\u0442 5\u04455",
					"\u0425-\u043a\u0440\u0435\u0441\u04422 5\u04455", "\u041c\u0438\u0448\u0435\u043d\u044c 5x5",
					"\u041c\u0438\u0448\u0435\u043d\u044c2 5x5", "\u041a\u0440\u0443\u0433 5\u04455",
					"\u041a\u0440\u0443\u04332 5\u04455", "\u041a\u0440\u0443\u04333 5\u04455",
					"\u041a\u0440\u0443\u04334 5\u04455"

			},
			{ "Dot 1x1", "Cross 3x3", "Cross2 3x3", "X-Cross 3x3", "X-Cross2 3x3", "Cross 5x5", "Cross2 5x5",
					"X-Cross 5x5", "X-Cross2 5x5", "Target 5x5", "Target2 5x5", "Fatdot 5x5", "Fatdot2 5x5",
					"Fatdot3 5x5", "Fatdot4 5x5" } };

	/**
	 * Takes the values 0, 1 or 2; the pattern side is halfSize*2+1.
	 */
	static byte halfSize;
	static int pattern;

	/**
	 * Preset masks in the row-major bit layout, paired by index with patternSizes. The first is
	 * bit 0 alone, for the 1x1 size.
	 */
	static int[] patternMasks = { 1, 186, 170,

	341, 325,

	4357252, 4353156,

	18157905, 18153809,

	15400622, 15396526,

	15728622, 15724526,

	15259182, 15255086 };

	static byte[] patternSizes = { 0, 1, 1, 1, 1, 2, 2, 2, 2,

	2, 2, 2, 2, 2, 2

	};

	static int cursorCol;

	static int cursorRow;

	/**
	 * Focus values: 1 is the size selector, 2 is the grid, 3 is the presets.
	 */
	static int focus = 1;
	/**
	 * Editor state is reseeded from the brush only while this is true.
	 */
	static boolean needsInit = true;
	MenuItem sizeCursor;
}

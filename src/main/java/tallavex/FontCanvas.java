/*
 * Steps through character codes 32 to 255 and previews each one as a glyph from BitmapFont.charSet
 * inside a framed white cell. Action 5 moves forward and action 2 moves back, one code per press
 * and five per repeat, wrapping at the ends. The left soft key leaves without choosing. Back
 * stores the shown character as FontState text, queues a command string and returns to the work
 * screen.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class FontCanvas
extends Canvas
implements CommandListener {

	public FontCanvas() {
		try {
			super.setFullScreenMode(true);
		} catch (Exception e) {
		}
		try {
			initListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initListener()
	throws Exception{
		setCommandListener(this);
	}

	@Override
	public void commandAction(Command c, Displayable d) {
	}

	/**
	 * Because this flag is static, the reset to 32 in paint happens only on the first paint of the
	 * whole run, not each time the screen opens.
	 */
	static boolean firstPaint = true;
	static String currentChar;
	/**
	 * Kept within 32..255; code c maps to charSet index c-32, so charSet needs at least 224
	 * characters.
	 */
	static int charCode = 32;

	@Override
	public void keyPressed(int keyCode) {
		if (MainCanvas2.keyToAction(keyCode) == 5) {
			charCode++;
			// Wraps past 255 back to the first code, 32.
			if (charCode > 255) {
				charCode = 32;
			}
			repaint();
			serviceRepaints();
		}
		if (MainCanvas2.keyToAction(keyCode) == 2) {
			charCode--;
			if (charCode < 32) {
				charCode = 255;
			}
			repaint();
			serviceRepaints();
		}
		if (keyCode == PaintCanvas3.keyLeftSoft) {
			PaintCanvas3.needsRedraw = true;
			PaintCanvas3.setScreen(TallaVex.workScreen);
		} else if (keyCode == PaintCanvas3.keyBack) {
			PaintCanvas3.needsRedraw = true;
			// Puts a command string in the shared pendingCommand field and clears editMode before
			// the chosen text is set.
			PaintCanvas3.pendingCommand = "Обзор шрифта2";
			FontState.editMode = false;
			// The substring takes exactly one character, the one at index charCode-32.
			FontState.textContent = BitmapFont.charSet.substring(charCode - 32, charCode - 31);
			PaintCanvas3.setScreen(TallaVex.workScreen);
		}
	}

	@Override
	public void keyRepeated(int keyCode) {
		if (MainCanvas2.keyToAction(keyCode) == 5) {
			// A repeat jumps by five without modular wrap: 253 becomes 258 and resets to 32, and
			// 34 becomes 29 and resets to 255.
			charCode += 5;
			if (charCode > 255) {
				charCode = 32;
			}
			repaint();
			serviceRepaints();
		}
		if (MainCanvas2.keyToAction(keyCode) == 2) {
			charCode -= 5;
			if (charCode < 32) {
				charCode = 255;
			}
			repaint();
			serviceRepaints();
		}
	}

	@Override
	protected void paint(Graphics g) {

		// This is the same keypad-only repaint that follows a pointer release on hit code 2000000.
		if (MainCanvas2.pendingRelease) {
			MainCanvas2.pendingRelease = false;
			{
				Painter.drawKeypad(g);
			}
			return; }
		if ((PaintCanvas3.lastWidth != getWidth()) | (PaintCanvas3.lastHeight != getHeight())) {
			PaintUtils.setViewSize(getWidth(), getHeight());
		}
		Painter.drawKeypad(g);
		if (firstPaint) {
			firstPaint = false;
			charCode = 32;
		}
		currentChar = BitmapFont.charSet.substring(charCode - 32, charCode - 31);
		// The title shows the decimal code, such as "DOS ASCII 65".
		String title = new StringBuffer().append("DOS ASCII ").append(Integer.toString(charCode)).toString();
		Painter.drawTitleWithIcon(g, title, PaintCanvas3.dialogIcon);
		Painter.drawSoftKeys(g, Strings.get(14), true, Strings.get(361), true);

		g.setColor(255, 255, 255);
		// The white cell starts at x 5, just below the title line, and is sized to the glyph width
		// and glyph height; the red rectangle sits one pixel outside it on every side.
		g.fillRect(5, Painter.getSmallFontHeight() + 7, BitmapFont.measureWidth(currentChar, false, false), BitmapFont.glyphHeight);
		g.setColor(255, 0, 0);
		g.drawRect(4, Painter.getSmallFontHeight() + 6, BitmapFont.measureWidth(currentChar, false, false) + 1, BitmapFont.glyphHeight + 1);

		g.setColor(0, 0, 0);
		// The glyph is drawn in black from the cell's top-left corner.
		BitmapFont.drawText(g, currentChar, 5, Painter.getSmallFontHeight() + 7, false, 0, 0, 1, false);
	}

	@Override
	public void pointerPressed(int x, int y) {
		keyPressed(Painter.getKeyFromPoint(x, y));
		// Same bottom-strip mapping as the other full-screen canvases: the left two fifths give
		// the left soft key, up to four fifths give Cancel, and the rest give Back.
		if ((x < PaintCanvas3.canvasWidth) & (y < PaintCanvas3.canvasHeight)) {
			int r = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
			if ((y >= r) & (x < PaintCanvas3.canvasWidth * 2 / 5)) {
				keyPressed(PaintCanvas3.keyLeftSoft);
				keyReleased(PaintCanvas3.keyLeftSoft);
			} else if ((y >= r) & (x <= PaintCanvas3.canvasWidth * 4 / 5)) {
				keyPressed(PaintCanvas3.keyCancel);
				keyReleased(PaintCanvas3.keyCancel);
			} else if ((y >= r)) {
				keyPressed(PaintCanvas3.keyBack);
				keyReleased(PaintCanvas3.keyBack);
			}
		}
	}

	@Override
	public void pointerReleased(int x, int y) {
		keyReleased(Painter.getKeyFromPoint(x, y));
		if (Painter.getKeyFromPoint(x, y) == 2000000) {
			MainCanvas2.pendingRelease = true;
			repaint();
			serviceRepaints();
		}
	};



}

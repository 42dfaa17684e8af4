/*
 * Shows a full-screen, two-page information screen drawn with the shared Painter helpers. Back or
 * Cancel moves to the second page, and on the second page hands the display back to the work
 * screen. Taps become key codes, either through the keypad hit test or through a bottom soft-key
 * strip, and go to keyPressed. The page index and row positions are static, so all instances share
 * them and they keep their values between visits.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Two-page full-screen about canvas. Back or Cancel turns to the second page, and on the second
 * page returns to the work screen.
 */
public class AboutCanvas
extends Canvas
implements CommandListener {
	/**
	 * Current page, 0 or 1; only keyPressed changes it, by incrementing it from 0.
	 */
	static int pageIndex;
	static int row4Y;
	static int row3Y;
	static int screenWidth;
	static int row2Y;
	static int row1Y;
	static int screenHeight;

	public AboutCanvas() {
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
	throws Exception {
		setCommandListener(this);
	}

	@Override
	public void commandAction(Command c,
			Displayable d) {
	}

	@Override
	protected void keyPressed(int keyCode) {
		// Only the Back and Cancel codes do anything here; every other key is ignored.
		if (((keyCode == PaintCanvas3.keyBack) |
				(keyCode == PaintCanvas3.keyCancel))) {
			if (pageIndex == 0) {
				pageIndex++;
				repaint();
				serviceRepaints();
			} else {
				// Sets the shared redraw flag before switching, so the work screen is marked for a
				// full repaint when it becomes current again.
				PaintCanvas3.needsRedraw = true;
				TallaVex.display.setCurrent(TallaVex.workScreen);
			}
		}
	}

	@Override
	protected void paint(Graphics g) {
		// A pointer release on keypad hit code 2000000 sets this flag; the paint that follows
		// redraws only the keypad and clears the flag, leaving the page text untouched.
		if (MainCanvas2.pendingRelease) {
			MainCanvas2.pendingRelease = false;
			Painter.drawKeypad(g);
			return;
		}
		// View sizing runs again only when the canvas size differs from the last recorded size.
		if ((PaintCanvas3.lastWidth != getWidth()) | (
				PaintCanvas3.lastHeight != getHeight())) {
			PaintUtils.setViewSize(getWidth(),
					getHeight());
		}
		Painter.drawKeypad(g);
		String title = Strings.get(234);
		Painter.drawTitleWithIcon(g, title, UpdateCanvas.splashImage);
		// Rows sit at 8, 13, 18 and 23 thirty-seconds of the height; a height of 320 gives 80,
		// 130, 180 and 230.
		row1Y = screenHeight * 8 / 32;
		row2Y = screenHeight * 13 / 32;
		row3Y = screenHeight * 18 / 32;
		row4Y = screenHeight * 23 / 32;
		if (pageIndex == 0) {
			Painter.drawSoftKeys(g, "", false,
					Strings.get(235), true);
			// Anchor 17 is HCENTER|TOP, so each line is centered on screenWidth/2 with its top
			// edge on the row.
			Painter.drawSmallShadowText(g, Strings.get(236), screenWidth /
					2, row1Y, 17, 48, 111, 160, true);
			Painter.drawPlainShadowText(g, Strings.get(237), screenWidth /
					2, row2Y, 17, 48, 111, 160, true);
			Painter.drawSmallOutlinedText(g, new StringBuffer().append("R").
					append("000000").append(
					"000000").toString(), screenWidth
					/ 2, row3Y, 17, 0, 0, 0, 255, 0, 0);
			Painter.drawSmallOutlinedText(g, new StringBuffer().append("Z").
					append("000000").append(
					"000000").toString(), screenWidth
					/ 2, row4Y, 17, 0, 0, 0, 0, 255, 0);
		} else {
			Painter.drawSoftKeys(g, "", false,
					Strings.get(15), true);
			Painter.drawSmallShadowText(g, Strings.get(238), screenWidth / 2,
					row1Y, 17, 48, 111, 160, true);
			Painter.drawPlainShadowText(g, Strings.get(239), screenWidth /
					2, row2Y, 17, 48, 111, 160, true);
			Painter.drawSmallOutlinedText(g, "devsite.example",
					screenWidth / 2, row3Y, 17, 0, 0, 0, 255,
					255, 0);
			Painter.drawSmallOutlinedText(g, "/TallaVex.htm",
					screenWidth / 2, row4Y, 17, 0, 0, 0, 255,
					255, 0);
		}
	}

	@Override
	public void pointerPressed(int x, int y) {
		// The keypad hit test runs first, so a tap is dispatched even when it also lands in the
		// soft-key strip.
		keyPressed(Painter.getKeyFromPoint(x, y));
		// A tap in the bottom strip, one small-font line high, acts as a soft key: the left two
		// fifths give the left soft key, up to four fifths give Cancel, and the rest give Back.
		// With a width of 240, that is x<96, 96..192 and above 192.
		if (((x < PaintCanvas3.canvasWidth) & (y < PaintCanvas3.canvasHeight))) {
			int r = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
			if (((y >= r) & (x < PaintCanvas3.canvasWidth * 2 / 5))) {
				keyPressed(PaintCanvas3.keyLeftSoft);
				keyReleased(PaintCanvas3.keyLeftSoft);
			} else if (((y >= r) & (x <= PaintCanvas3.canvasWidth * 4 / 5))) {
				keyPressed(PaintCanvas3.keyCancel);
				keyReleased(PaintCanvas3.keyCancel);
			} else if ((y >= r)) {
				keyPressed(PaintCanvas3.keyBack);
				keyReleased(PaintCanvas3.keyBack);
			}
		}
	}

	@Override
	public void pointerReleased(int x,
			int y) {
		keyReleased(Painter.getKeyFromPoint(x, y));
		// Hit code 2000000 asks for the keypad-only repaint handled at the top of paint.
		if (Painter.getKeyFromPoint(x, y) == 2000000) {
			MainCanvas2.pendingRelease = true;
			repaint();
			serviceRepaints();
		}
	}
}

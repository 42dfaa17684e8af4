/*
 * Full-screen, three-page information screen. Back or Cancel moves from page 0 to 1 to 2, and on
 * page 2 returns the display to the work screen. Paint lays out four centered text rows per page
 * with the shared Painter helpers. Taps become keys through the keypad hit test and a bottom
 * soft-key strip.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas2 extends Canvas implements CommandListener {
	/**
	 * Page 0, 1 or 2; because it is static, it keeps its value for any later instance.
	 */
	static int pageIndex;
	static int row4Y;
	static int row3Y;
	static int screenWidth;
	static int row2Y;
	static int row1Y;
	static int screenHeight;

	public MenuCanvas2() {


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


	@Override
	protected void keyPressed(int keyCode) {
		if ((keyCode == PaintCanvas3.keyBack) | (keyCode == PaintCanvas3.keyCancel)) {
			// Pages 0 and 1 advance; only on page 2 does the same key leave the screen.
			if (pageIndex < 2) {
				pageIndex++;
				repaint();
				serviceRepaints();
			} else {
				PaintCanvas3.needsRedraw = true;
				TallaVex.display.setCurrent(TallaVex.workScreen);
			}
		}
	}

	@Override
	protected void paint(Graphics g) {

		// Set by pointerReleased on hit code 2000000; this paint redraws only the keypad and
		// clears the flag.
		if (MainCanvas2.pendingRelease) {
			MainCanvas2.pendingRelease = false;
			{
				Painter.drawKeypad(g);
			}
			return; }
		// Recomputes the view only when the canvas size differs from the last recorded one.
		if ((PaintCanvas3.lastWidth != getWidth()) | (PaintCanvas3.lastHeight != getHeight())) {
			PaintUtils.setViewSize(getWidth(), getHeight());
		}
		Painter.drawKeypad(g);
		String title = Strings.get(462);
		Painter.drawTitleWithIcon(g, title, UpdateCanvas.splashImage);
		// Rows sit at 8, 13, 18 and 23 thirty-seconds of the height; a height of 160 gives 40, 65,
		// 90 and 115.
		row1Y = screenHeight * 8 / 32;
		row2Y = screenHeight * 13 / 32;
		row3Y = screenHeight * 18 / 32;
		row4Y = screenHeight * 23 / 32;
		if (pageIndex == 0) {
			// The first two pages share right soft label 468, while the last page uses label 15;
			// anchor 17 is HCENTER|TOP around screenWidth/2.
			Painter.drawSoftKeys(g, "", false, Strings.get(468), true);
			Painter.drawSmallShadowText(g, Strings.get(463), screenWidth / 2, row1Y, 17, 48, 111, 160, true);
			Painter.drawSmallShadowText(g, Strings.get(464), screenWidth / 2, row2Y, 17, 48, 111, 160, true);
			Painter.drawPlainShadowText(g, Strings.get(465), screenWidth / 2, row3Y, 17, 48, 111, 160, true);
			Painter.drawSmallOutlinedText(g, "user@host.example", screenWidth / 2, row4Y, 17, 0, 0, 0, 0, 255, 0);
		} else if (pageIndex == 1) {
			Painter.drawSoftKeys(g, "", false, Strings.get(468), true);
			Painter.drawPlainShadowText(g, Strings.get(469), screenWidth / 2, row1Y, 17, 48, 111, 160, true);
			Painter.drawPlainShadowText(g, Strings.get(470), screenWidth / 2, row2Y, 17, 48, 111, 160, true);
			Painter.drawSmallOutlinedText(g, Strings.get(471), screenWidth / 2, row3Y, 17, 0, 0, 0, 255, 0, 255);
			Painter.drawSmallOutlinedText(g, Strings.get(472), screenWidth / 2, row4Y, 17, 0, 0, 0, 255, 0, 255);
		} else {
			Painter.drawSoftKeys(g, "", false, Strings.get(15), true);
			Painter.drawSmallShadowText(g, Strings.get(466), screenWidth / 2, row1Y, 17, 48, 111, 160, true);
			Painter.drawSmallShadowText(g, Strings.get(467), screenWidth / 2, row2Y, 17, 48, 111, 160, true);
			Painter.drawSmallOutlinedText(g, "http://", screenWidth / 2, row3Y, 17, 0, 0, 0, 255, 255, 0);
			Painter.drawSmallOutlinedText(g, "pg.devsite.example", screenWidth / 2, row4Y, 17, 0, 0, 0, 255, 255, 0);
		}
	}

	@Override
	public void pointerPressed(int x, int y) {
		// The keypad hit test runs before the strip check, so one tap can dispatch twice.
		keyPressed(Painter.getKeyFromPoint(x, y));
		if ((x < PaintCanvas3.canvasWidth) & (y < PaintCanvas3.canvasHeight)) {
			// In the bottom strip, one small-font line high, the left two fifths give the left
			// soft key, up to four fifths give Cancel, and the rest give Back. A width of 176
			// gives x<70, 70..140 and above 140.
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
		// Requests the keypad-only repaint at the top of paint.
		if (Painter.getKeyFromPoint(x, y) == 2000000) {
			MainCanvas2.pendingRelease = true;
			repaint();
			serviceRepaints();
		}
	};
}

/*
 * Shows a two-choice screen whose radio items reflect the static flag enabled, and lets key or
 * touch input flip the flag or leave. keyPressed toggles the flag and repaints at once. paint
 * draws the title, an icon, a caption and both radio items, the second always the inverse of the
 * first. Touches are turned into the same key codes, so all behaviour goes through keyPressed.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class OptionsScreen extends Canvas implements CommandListener {
	/**
	 * Full-screen mode is optional: a failure is ignored, so the screen still works with the
	 * system bars shown.
	 */
	public OptionsScreen() {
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

	public void keyPressed(int keyCode) {
		// Either of the action codes 1 and 6 flips the flag. serviceRepaints forces the new state
		// onto the screen before the handler returns.
		if ((MainCanvas2.keyToAction(keyCode) == 1) | (MainCanvas2.keyToAction(keyCode) == 6)) {
			enabled = !enabled;
			repaint();
			serviceRepaints();
		}
		// Back or Cancel hands control to the work screen, after marking it for a full redraw.
		if ((keyCode == PaintCanvas3.keyBack) | (keyCode == PaintCanvas3.keyCancel)) {
			PaintCanvas3.needsRedraw = true;
			PaintCanvas3.setScreen(TallaVex.workScreen);
		}
	}

	/**
	 * Static, so the choice outlives this screen object; it starts as true.
	 */
	static boolean enabled = true;

	protected void paint(Graphics g) {
		// pointerReleased sets this flag for a touch that maps to 2000000. Such a paint only
		// redraws the keypad and clears the flag.
		if (MainCanvas2.pendingRelease) {
			MainCanvas2.pendingRelease = false;
			Painter.drawKeypad(g);
			return;
		}
		// Layout values are recomputed only when the canvas size differs from the last size
		// recorded.
		if ((PaintCanvas3.lastWidth != this.getWidth()) | (PaintCanvas3.lastHeight != this.getHeight())) {
			PaintUtils.setViewSize(this.getWidth(), this.getHeight());
		}
		Painter.drawKeypad(g);
		Painter.drawTitleWithIcon(g, Strings.get(25), PaintCanvas3.dialogIcon);

		g.drawImage(InfoCanvas.iconImages[1], 3, Painter.getSmallFontHeight() + 6, g.TOP | g.LEFT);

		Painter.drawSmallShadowText(g, Strings.get(26), PaintCanvas3.canvasWidth - 2,
				Painter.getSmallFontHeight() + 6, g.TOP | g.RIGHT, 0, 0, 0, true);
		Painter.drawRadioItem(g, Strings.get(27), 20, Painter.getSmallFontHeight() + 30,
				enabled);

		Painter.drawRadioItem(g, Strings.get(28), 20, Painter.getSmallFontHeight() * 2 + 35,
				!enabled);
		Painter.drawSoftKeys(g, "", true, Strings.get(15), true);
	}

	public void pointerPressed(int x, int y) {
		keyPressed(Painter.getKeyFromPoint(x, y));
		// Touches in the bottom strip, one small-font line high, act as soft keys. With a
		// 240-pixel width, x below 96 is the left soft key, x above 192 is Back, and the rest is
		// Cancel.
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
}

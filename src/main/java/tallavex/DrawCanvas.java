/*
 * Full-screen canvas that lets the user mark a rectangle on the image with a cursor driven by keys
 * or touch. Key handlers move the cursor in screen space, and paint then pulls it back inside the
 * clip by scrolling or wrapping around the image before drawing the back buffer, the selection
 * outline and an info overlay. Pressing 5 fixes the start corner and then the end corner in image
 * coordinates. Leaving with left soft or Back normalizes the rectangle and writes its origin and
 * size into PaintCanvas3, which paint reads back on a layout reset. A held key is re-sent by a
 * Timer task that waits for each completed paint and grows the step size.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for picking a rectangular selection on the image with a cursor.
 */
public class DrawCanvas extends Canvas implements CommandListener {

	/** Creates a new instance of DrawCanvas */
	public DrawCanvas() {
		// Set the display mode to full screen
		try {
			setFullScreenMode(true);
		} 
		catch (Exception e) {}
		
		try {
			// Initialize Commands and CommandListeners
			initCommands();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets up the CommandListener
	 */
	private void initCommands() throws Exception {
		setCommandListener(this);
	}

	/**
	 * Returns the bottom-right corner as "x,y": each coordinate is the larger of start and end
	 * plus PaintCanvas3.coordOffset, so start (30,5) and end (10,20) give 30+offset and 20+offset.
	 */
	public String formatEndCoords(int startX, int startY, int endX, int endY) {
		if (startX <= endX) {
			endX = endX;
		} else {
			endX = startX;
		}
		if (startY <= endY) {
			endY = endY;
		} else {
			endY = startY;
		}
		return String.valueOf((new StringBuffer(String
				.valueOf(String.valueOf(Integer.toString(endX
						+ PaintCanvas3.coordOffset))))).append(",").append(
				Integer.toString(endY + PaintCanvas3.coordOffset)));
	}

	/**
	 * Orders the corners so start is top-left, then publishes the selection as origin plus
	 * inclusive width (gridStep) and height (mapHeight), which paint turns back into corners on a
	 * layout reset; e.g. start (40,10) and end (20,30) become (20,10) and (40,30), size 21 by 21.
	 */
	public void normalizeSelection() {
		if (selectEndX < selectStartX) {
			int temp = selectEndX;
			selectEndX = selectStartX;
			selectStartX = temp;
		}
		if (selectEndY < selectStartY) {
			int temp = selectEndY;
			selectEndY = selectStartY;
			selectStartY = temp;
		}
		PaintCanvas3.originX = selectStartX;
		PaintCanvas3.originY = selectStartY;
		PaintCanvas3.gridStep = selectEndX - selectStartX + 1;
		PaintCanvas3.mapHeight = selectEndY - selectStartY + 1;
	}

	/**
	 * Draws the outline in image coordinates shifted by the scroll, one pixel outside the selected
	 * pixels on every side; a solid yellow pass and then a dotted blue pass over the same outline
	 * give a two-colour dashed border. The corners may come in either order.
	 */
	public void drawSelection(Graphics g, int startX, int startY, int endX, int endY) {
		if (startX > endX) {
			int temp = startX;
			startX = endX;
			endX = temp;
		}
		if (startY > endY) {
			int temp = startY;
			startY = endY;
			endY = temp;
		}
		g.setColor(255, 255, 0);
		g.drawRect(startX - 1 - scrollX, startY - 1 - scrollY, endX - startX
				+ 2, endY - startY + 2);
		g.setColor(0, 0, 255);
		g.setStrokeStyle(1);
		g.drawRect(startX - 1 - scrollX, startY - 1 - scrollY, endX - startX
				+ 2, endY - startY + 2);
		// Restore solid strokes so later drawing in this paint is not dotted.
		g.setStrokeStyle(0);
	}

	public void commandAction(Command c, Displayable d) {
	}

	/**
	 * Returns the inclusive size as "WxH"; e.g. corners at x 10 and 19 give a width of 19-10+1 =
	 * 10.
	 */
	public String formatSize(int startX, int startY, int endX, int endY) {
		if (startX > endX) {
			int temp = startX;
			startX = endX;
			endX = temp;
		}
		if (startY > endY) {
			int temp = startY;
			startY = endY;
			endY = temp;
		}
		return String.valueOf((new StringBuffer(String
				.valueOf(String.valueOf(Integer.toString(endX - startX + 1))))
				.append("x").append(Integer.toString(endY - startY + 1))));
	}

	/**
	 * Returns the top-left corner as "x,y": the smaller coordinate of each pair plus coordOffset.
	 */
	public String formatStartCoords(int startX, int startY, int endX, int endY) {
		if (startX <= endX) {
			startX = startX;
		} else {
			startX = endX;
		}
		if (startY <= endY) {
			startY = startY;
		} else {
			startY = endY;
		}
		return String.valueOf((new StringBuffer(String
				.valueOf(String.valueOf(Integer.toString(startX
						+ PaintCanvas3.coordOffset)))))
				.append(",")
				.append(Integer.toString(startY + PaintCanvas3.coordOffset)));
	}

	/**
	 * Moves the cursor or handles a command key; the repeat task and the pointer handlers also
	 * call it. Action values 5, 2, 6 and 1 match Canvas RIGHT, LEFT, DOWN and UP, and codes 49,
	 * 51, 55 and 57 are the keypad 1, 3, 7 and 9 diagonals. Moves can leave the view, and paint
	 * clamps them.
	 */
	public void keyPressed(int keyCode) {
		if (keyHeld) {
			holdCounter++;
		} else {
			holdCounter = 0;
		}
		// While a key repeats, the cursor step grows with the repeat count
		if (repeating) {
			// With toolbarRows 0, repeatCount 9 gives a step of 9/3+1 = 4; the step tops out at
			// 20, and repeatCount is pinned at 60 so it stops growing.
			moveStep = (repeatCount - MainCanvas2.toolbarRows) / 3 + 1;
			if (moveStep < 1) {
				moveStep = 1;
			}
			if (moveStep > 20) {
				moveStep = 20;
				repeatCount = 60;
			}
		} else {
			moveStep = 1;
		}
		// Right soft toggles the information overlay.
		if (keyCode == PaintCanvas3.keySoftRight) {
			showOverlay = !showOverlay;
			repaint();
			serviceRepaints();
		}
		if (MainCanvas2.keyToAction(keyCode) == 5) {
			cursorX += moveStep;
			repaint();
			serviceRepaints();
		}
		if (MainCanvas2.keyToAction(keyCode) == 2) {
			cursorX -= moveStep;
			repaint();
			serviceRepaints();
		}
		if (MainCanvas2.keyToAction(keyCode) == 6) {
			cursorY += moveStep;
			repaint();
			serviceRepaints();
		}
		if (MainCanvas2.keyToAction(keyCode) == 1) {
			cursorY -= moveStep;
			repaint();
			serviceRepaints();
		}
		if (keyCode == 49) {
			cursorX -= moveStep;
			cursorY -= moveStep;
			repaint();
			serviceRepaints();
		}
		if (keyCode == 51) {
			cursorX += moveStep;
			cursorY -= moveStep;
			repaint();
			serviceRepaints();
		}
		if (keyCode == 55) {
			cursorX -= moveStep;
			cursorY += moveStep;
			repaint();
			serviceRepaints();
		}
		if (keyCode == 57) {
			cursorX += moveStep;
			cursorY += moveStep;
			repaint();
			serviceRepaints();
		}
		// Key 5 (code 53) alternates between fixing the start corner and fixing the end corner,
		// both stored in image coordinates (cursor plus scroll).
		if (keyCode == 53) {
			if (selectionState == 0) {
				selectionState = 1;
				selectStartX = cursorX + scrollX;
				selectStartY = cursorY + scrollY;
				repaint();
				serviceRepaints();
			} else {
				selectionState = 0;
				selectEndX = cursorX + scrollX;
				selectEndY = cursorY + scrollY;
				repaint();
				serviceRepaints();
			}
		}
		// Left soft accepts: it stops any key repeat, closes an unfinished selection at the
		// cursor, publishes it and returns to the work screen.
		if (keyCode == PaintCanvas3.keyLeftSoft) {
			keyReleased(0);
			if (selectionState == 1) {
				selectEndX = cursorX + scrollX;
				selectEndY = cursorY + scrollY;
			}
			normalizeSelection();
			PaintCanvas3.needsRedraw = true;
			TallaVex.display.setCurrent(TallaVex.workScreen);
		}
		// Back publishes the same way but opens PaintCanvas2 on tab 2; because of the else, #
		// (code 35) is only checked when the key is not Back.
		if (keyCode == PaintCanvas3.keyBack) {
			keyReleased(0);
			if (selectionState == 1) {
				selectEndX = cursorX + scrollX;
				selectEndY = cursorY + scrollY;
			}
			normalizeSelection();
			PaintCanvas2.tab = 2;
			PaintCanvas3.setScreen(new PaintCanvas2());

		} else if (keyCode == 35) {
			// Only the next paint draws the crosshair, and it clears the flag.
			showCrosshair = true;
			repaint();
			serviceRepaints();
		}

	}

	/**
	 * Stops the repeat timer; the soft-key paths call this before switching screens so the timer
	 * is stopped first.
	 */
	public void keyReleased(int keyCode) {
		keyHeld = false;
		if (repeating) {
			try {
				repeatTimer.cancel();
			} catch (Exception e) {
			}
			repeatTimer = null;
			repeating = false;
		}

	}

	/**
	 * Starts repeating a held key once: the key acts at once, then a timer re-sends it every 100
	 * ms, and repeat events that arrive while repeating are ignored.
	 */
	public void keyRepeated(int keyCode) {
		if (!repeating) {
			heldKeyCode = keyCode;
			repeating = true;
			repeatTimer = new Timer();
			repeatTask = new KeyRepeatTask(this);
			repeatCount = 0;
			keyPressed(heldKeyCode);
			// keyPressed may have run keyReleased through the soft-key paths, which cancels and
			// nulls the timer, so scheduling is skipped in that case.
			if (repeating) {
				repeatTimer.schedule(repeatTask, 100L, 100L);
			}
		}
	}

	/**
	 * If pendingRelease is set, only the keypad is redrawn. Otherwise a size change or the first
	 * paint resets the layout, the cursor is brought inside the clip, and image, guides,
	 * selection, overlay, crosshair and keypad are drawn in that order.
	 */
	protected void paint(Graphics g) {
		if (MainCanvas2.pendingRelease) {
			MainCanvas2.pendingRelease = false;
			Painter.drawKeypad(g);
		} else {
			if (!(PaintCanvas3.lastWidth == getWidth() & PaintCanvas3.lastHeight == getHeight())) {
				PaintUtils.setViewSize(getWidth(), getHeight());
				layoutDirty = true;
			}
			if (layoutDirty) {
				layoutDirty = false;
				// Layout reset: the cursor comes from PaintCanvas3's position plus its offset,
				// scroll goes to zero, and the selection is rebuilt from the origin and size that
				// normalizeSelection wrote.
				cursorX = PaintCanvas3.cursorX2 + PaintCanvas3.offsetX;
				cursorY = PaintCanvas3.cursorY2 + PaintCanvas3.offsetY;
				scrollX = 0;
				scrollY = 0;
				selectionState = 0;
				selectStartX = PaintCanvas3.originX;
				selectStartY = PaintCanvas3.originY;
				selectEndX = PaintCanvas3.gridStep + selectStartX - 1;
				selectEndY = PaintCanvas3.mapHeight + selectStartY - 1;
				// On each axis the clip is the smaller of the image size and the canvas size.
				if (PaintCanvas3.imageWidth < PaintCanvas3.canvasWidth + 1) {
					clipWidth = PaintCanvas3.imageWidth;
				} else {
					clipWidth = PaintCanvas3.canvasWidth;
				}
				if (PaintCanvas3.imageHeight < PaintCanvas3.canvasHeight + 1) {
					clipHeight = PaintCanvas3.imageHeight;
				} else {
					clipHeight = PaintCanvas3.canvasHeight;
				}
			}
			// Keep the cursor inside the visible area, scrolling or wrapping around the image
			if (cursorX < 0) {
				// At the image's left edge the cursor wraps to the right edge, with cursorX =
				// clipWidth-1 and scrollX = imageWidth-clipWidth; e.g. image 300 and clip 240 give
				// cursor 239 and scroll 60, which is image x 299. Otherwise the view scrolls left
				// by the overshoot.
				if (scrollX + cursorX < 0) {
					cursorX = clipWidth - 1;
					scrollX = (PaintCanvas3.imageWidth - cursorX) - 1;
				} else {
					scrollX += cursorX;
					cursorX = 0;
				}
			}
			if (cursorX > clipWidth - 1) {
				// Past the image's last column the cursor wraps to 0 with no scroll; otherwise the
				// view scrolls so the cursor sits on the last visible column, e.g. clip 240,
				// scroll 0 and cursor 243 give scroll 4 and cursor 239.
				if (cursorX > (PaintCanvas3.imageWidth - 1) - scrollX) {
					cursorX = 0;
					scrollX = 0;
				} else {
					scrollX = (scrollX + cursorX) - (clipWidth - 1);
					cursorX = clipWidth - 1;
				}
			}
			// The vertical axis follows the same wrap and scroll rules.
			if (cursorY < 0) {
				if (scrollY + cursorY < 0) {
					cursorY = clipHeight - 1;
					scrollY = (PaintCanvas3.imageHeight - cursorY) - 1;
				} else {
					scrollY += cursorY;
					cursorY = 0;
				}
			}
			if (cursorY > clipHeight - 1) {
				if (cursorY > (PaintCanvas3.imageHeight - 1) - scrollY) {
					cursorY = 0;
					scrollY = 0;
				} else {
					scrollY = (scrollY + cursorY) - (clipHeight - 1);
					cursorY = clipHeight - 1;
				}
			}
			g.setColor(196, 196, 196);
			// Gray fills the whole canvas. Drawing is then clipped to the image area while the
			// back buffer is drawn at minus the scroll (anchor 20 is TOP|LEFT) and the guides are
			// added. The clip is widened again for the outlines and text.
			g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
			g.clipRect(0, 0, clipWidth, clipHeight);
			g.drawImage(PaintCanvas3.backBuffer, 0 - scrollX, 0 - scrollY, 20);
			PaintUtils.drawGuides(g, 0, 0, clipWidth, clipHeight,
					scrollX, scrollY, 1);
			g.setClip(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
			// With no selection in progress, paint draws the stored rectangle and a cursor dot in
			// a colour that contrasts with the pixel under it; while selecting, the rectangle runs
			// from the start to the cursor's image position.
			if (selectionState == 0) {
				drawSelection(g, selectStartX, selectStartY, selectEndX,
						selectEndY);
				g.setColor(PaintCanvas3.pickContrastColor(PaintCanvas3.readCachedPixel(
						cursorX, cursorY)));
				PaintCanvas3.drawBrushDots(g, cursorX, cursorY, 1);
			} else {
				drawSelection(g, selectStartX, selectStartY, cursorX + scrollX,
						cursorY + scrollY);
			}
			if (showOverlay) {
				Painter.drawPlainShadowText(g, Strings.get(232), PaintCanvas3.canvasWidth / 2, 2, 17, 0, 0, 0,
						true);
				int finalEndXp;
				int finalEndYp;
				// The overlay reports the same rectangle as the outline: the stored end, or the
				// cursor while selecting.
				if (selectionState == 0) {
					finalEndXp = selectEndX;
					finalEndYp = selectEndY;
				} else {
					finalEndXp = cursorX + scrollX;
					finalEndYp = cursorY + scrollY;
				}
				Painter.drawPlainShadowText(g, formatStartCoords(selectStartX,
						selectStartY, finalEndXp, finalEndYp),
						PaintCanvas3.canvasWidth - 5, Painter.getSmallFontHeight() + 2, 24, 0, 0, 0,
						true);
				Painter.drawPlainShadowText(g, formatEndCoords(selectStartX,
						selectStartY, finalEndXp, finalEndYp),
						PaintCanvas3.canvasWidth - 5, Painter.getSmallFontHeight() * 2 + 2, 24, 0, 0, 0,
						true);
				Painter.drawPlainShadowText(g, formatSize(selectStartX, selectStartY,
						finalEndXp, finalEndYp), PaintCanvas3.canvasWidth - 5,
						Painter.getSmallFontHeight() * 3 + 2, 24, 0, 0, 0, true);
				// Cursor position in image coordinates, shown as x:y plus coordOffset.
				Painter.drawPlainShadowText(g, String
						.valueOf(String.valueOf((new StringBuffer(String
								.valueOf(String.valueOf(Integer.toString(cursorX
										+ scrollX + PaintCanvas3.coordOffset))))).append(":")
								.append(
								Integer.toString((cursorY + scrollY)
										+ PaintCanvas3.coordOffset)))),
						PaintCanvas3.canvasWidth - 5, Painter.getSmallFontHeight() * 4 + 2,
						24, 0, 0, 0, true);
				Painter.drawSoftKeysShadowed(g, Strings.get(190), true, Strings.get(15),
						true);
			}
			if (showCrosshair) {
				showCrosshair = false;
				g.setColor(255, 0, 0);
				g.drawRect(cursorX - 2, cursorY - 2, 4, 4);
				g.setColor(0, 255, 0);
				g.drawRect(cursorX - 4, cursorY - 4, 8, 8);
				g.setColor(0, 0, 255);
				g.drawRect(cursorX - 6, cursorY - 6, 12, 12);
				g.setColor(0, 0, 0);
				g.drawRect(cursorX - 1, cursorY - 1, 2, 2);
				g.drawRect(cursorX - 3, cursorY - 3, 6, 6);
				g.drawRect(cursorX - 5, cursorY - 5, 10, 10);
			}
			Painter.drawKeypad(g);
			// Tells the repeat task that this frame has been drawn.
			painted = true;
		}
	}
	/**
	 * One-shot flag set by the # key; paint clears it after drawing the crosshair.
	 */
	static boolean showCrosshair = false;

	/**
	 * Maps the touch to a key. Ordinary keys go through keyRepeated, so a held touch repeats until
	 * pointerReleased, while soft keys act once. A tap in the bottom strip, one small-font height
	 * tall, then acts as a soft key: the left two fifths are left soft, the right fifth is Back
	 * and the rest is Cancel; e.g. a width of 240 splits at x 96 and 192.
	 */
	public void pointerPressed(int x, int y) {
		
		int key = Painter.getKeyFromPoint(x, y);
	
		if (key != PaintCanvas3.keyLeftSoft & key != PaintCanvas3.keyBack) {
			keyRepeated(key);
		} else {
			keyPressed(key);
		}
		if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
			int softKeyTop = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
			if (y >= softKeyTop & x < PaintCanvas3.canvasWidth * 2 / 5) {
				keyPressed(PaintCanvas3.keyLeftSoft);
				keyReleased(PaintCanvas3.keyLeftSoft);
			} else if (y >= softKeyTop & x > (PaintCanvas3.canvasWidth * 4) / 5) {
				keyPressed(PaintCanvas3.keyBack);
				keyReleased(PaintCanvas3.keyBack);
			} else if (y >= softKeyTop) {
				keyPressed(PaintCanvas3.keyCancel);
				keyReleased(PaintCanvas3.keyCancel);
			}
		}
	}

	/**
	 * Releasing stops any repeat; a release on the point that maps to 2000000 sets pendingRelease
	 * so the next paint redraws only the keypad.
	 */
	public void pointerReleased(int x,int y) {
		keyReleased(Painter.getKeyFromPoint(x,y));
		if (Painter.getKeyFromPoint(x,y) == 2000000) {
			MainCanvas2.pendingRelease = true;
			repaint();
			serviceRepaints();
		}
	}

	
	/**
	 * These fields are static, so cursor, scroll and selection carry over between DrawCanvas
	 * instances until paint resets the layout.
	 */
	static int selectEndY;
	static int cursorX;
	static int scrollY;
	static int selectStartY;
	static int repeatCount;
	static int scrollX;
	static int selectEndX;
	static int selectStartX;
	static int moveStep;
	/**
	 * 0 means no selection is in progress; 1 means the start is fixed and the end follows the
	 * cursor.
	 */
	static int selectionState;
	static int holdCounter = 0;
	static int cursorY;
	static int clipHeight;
	static int clipWidth;
	static boolean keyHeld = false;
	static boolean layoutDirty = true;
	static boolean showOverlay = true;
	static int heldKeyCode = 0;
	/**
	 * Set by paint and cleared by the repeat task, so each repeat waits for a completed paint.
	 */
	static boolean painted = false;
	static boolean repeating = false;
	Timer repeatTimer;
	KeyRepeatTask repeatTask;

	/**
	 * Timer task that re-sends the held key every 100 ms.
	 */
	static class KeyRepeatTask extends TimerTask {

		private final DrawCanvas owner;

		KeyRepeatTask(DrawCanvas canvas) {
			this.owner = canvas;
		}

		public void run() {
			// Acts only if a paint has finished since the last tick. While the keypad is visible,
			// ticks 1 to toolbarRows-1 only re-arm the flag without moving, which gives a delay
			// before repeats begin.
			if (painted) {
				painted = false;
				repeatCount++;
				boolean keypadVisible = Painter.keypadVisible;
				if (repeatCount > 0 & keypadVisible
						& repeatCount < MainCanvas2.toolbarRows) {
					painted = true;
				} else {
					owner.keyPressed(heldKeyCode);
				}
			}
		}
	}

}

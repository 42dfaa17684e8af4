/*
 * Plays the video whose path is in FileBrowser.pendingPath directly on this canvas and saves JPEG
 * snapshots next to it. The player is created and started lazily on the first paint, with each
 * setup step in its own try so that one failure does not stop the rest. keyPressed controls
 * playback, writes numbered snapshot files through FileAccess and shows a confirmation through
 * InfoCanvas. Both the snapshot path and the Back path end by turning keyCode into the left soft
 * key, so they fall into the branch that hides the video, closes the player and returns to the
 * work screen.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class VideoPreview extends Canvas implements CommandListener {
	public VideoPreview() {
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
		// Star (42) stops the player when it is in the STARTED state (400) and starts it
		// otherwise.
		if (keyCode == 42)
			try {
				if (player.getState() == 400) {
					player.stop();
				} else {
					player.start();
				}
			} catch (Exception localException) {
			}
		// Pound (35) rewinds to the beginning.
		if (keyCode == 35) {
			try {
				player.setMediaTime(0L);
			} catch (Exception localException1) {
			}
		}

		// Key 1 resets the counter, so the next snapshot reuses index 0.
		if (keyCode == 49) {
			shotIndex = 0;
			repaint();
			serviceRepaints();
		}

		// Cancel or 5 saves a snapshot. The index is bumped after the file is created, so a failed
		// write still moves to the next number. If getSnapshot throws, the exception is swallowed
		// and keyCode is unchanged, so the screen stays open.
		if ((keyCode == PaintCanvas3.keyCancel) | (keyCode == 53))
			try {
				byte[] bufferData;
				bufferData = videoControl.getSnapshot("encoding=jpeg");

				FileAccess objFile = new FileAccess();
				String fileName = shotFileName(shotIndex);
				int draftHandle = objFile.createFile(fileName);
				shotIndex++;
				objFile.writeBytes(draftHandle, bufferData, 0, bufferData.length);
				objFile.closeFile(draftHandle);
				String displayName = fileName;
				// Only the part after the last '/' (char 47) is shown; for example, /e/clip-2.png
				// shows as clip-2.png.
				if (fileName.lastIndexOf(47) > -1) {
					displayName = fileName.substring(fileName.lastIndexOf(47) + 1, fileName.length());
				}

				InfoCanvas.setContent(PaintCanvas3.dialogIcon, InfoCanvas.MODE_THREE, Strings.get(513), Strings
						.get(514), Strings.get(515), Strings.get(516), displayName, "");
				// Turning the key into the left soft key makes the exit branch below close the
				// player after a successful save.
				keyCode = PaintCanvas3.keyLeftSoft;
			} catch (Exception localException2) {
			}
		// Back or 0 stores a command string in PaintCanvas3.pendingCommand, then exits the same
		// way.
		if ((keyCode == PaintCanvas3.keyBack) | (keyCode == 48)) {
			try {
				PaintCanvas3.pendingCommand = "\u0421\u043d\u044f\u0442\u044c 3GP/MP4 \u043a\u0430\u0434\u0440";
				keyCode = PaintCanvas3.keyLeftSoft;
			} catch (Exception localException3) {
			}
		}
		if ((keyCode == PaintCanvas3.keyLeftSoft) | (keyCode == PaintCanvas3.keyFire)) {
			try {
				videoControl.setVisible(false);
			} catch (Exception e) {
			}
			try {
				player.close();
			} catch (Exception localException4) {
			}
			PaintCanvas3.needsRedraw = true;
			TallaVex.display.setCurrent(TallaVex.workScreen);
		}
	}

	public void keyRepeated(int keyCode) {
		// Held 4 or 6 keys are repeated as presses.
		if ((keyCode == 54) | (keyCode == 52))
			keyPressed(keyCode);
	}

	static VideoControl videoControl;

	/**
	 * Builds the snapshot name from the video path. The part from the last dot onward is replaced
	 * by -index plus an image extension, or the suffix is appended if the path has no dot. For
	 * example, /e/clip.3gp with index 2 gives /e/clip-2.png. The extension is .jpg only when
	 * MainCanvas2.platformTag matches the tag tested here.
	 */
	static String shotFileName(int shotIndex) {
		String extension = ".png";
		if (MainCanvas2.platformTag == "-=Siemens=-")
			extension = ".jpg";
		String __path = FileBrowser.pendingPath;
		String fileName;
		if (__path.lastIndexOf(".".charAt(0)) == -1) {
			fileName = __path + "-" + Integer.toString(shotIndex) + extension;
		} else {
			fileName = __path.substring(0, __path.lastIndexOf(".".charAt(0)));
			fileName = fileName + "-" + Integer.toString(shotIndex) + extension;
		}
		return fileName;
	}

	static int shotIndex;

	static Player player;

	/**
	 * The player is set up only on a paint while this is true.
	 */
	static boolean needsStart = true;

	static int videoWidth = 0;

	static int videoHeight = 0;

	protected void paint(Graphics g) {
		if (MainCanvas2.pendingRelease) {
			MainCanvas2.pendingRelease = false;
			Painter.drawKeypad(g);
			return;
		}
		if ((PaintCanvas3.lastWidth != this.getWidth()) | (PaintCanvas3.lastHeight != this.getHeight())) {
			PaintUtils.setViewSize(this.getWidth(), this.getHeight());
		}
		Painter.drawKeypad(g);
		Painter.drawTitleWithIcon(g, "Video", PaintCanvas3.dialogIcon);
		String _bt = shotFileName(shotIndex);
		String displayName = _bt;
		if (_bt.lastIndexOf(47) > -1) {
			displayName = _bt.substring(_bt.lastIndexOf(47) + 1, _bt.length());
		}

		Painter.drawPlainShadowText(g, displayName + ":" + Integer.toString(shotIndex),
				PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight - 12, g.BOTTOM | g.HCENTER, 0, 0, 0, true);

		// The player needs a Canvas to render on, so setup waits for paint. If an early step
		// throws, the later steps are still attempted, and their failures are swallowed in their
		// own catches.
		if (needsStart) {
			needsStart = false;
			try {
				player = Manager.createPlayer("file://" + FileBrowser.pendingPath);
				player.realize();
				videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			} catch (Exception npe) {
			}
			try {
				// The source size is read before the switch to full screen and is shown as WxH
				// above the file name.
				videoWidth = videoControl.getSourceWidth();
				videoHeight = videoControl.getSourceHeight();
				videoControl.setDisplayFullScreen(true);
			} catch (Exception npe) {
			}
			try {
				videoControl.setVisible(true);
			} catch (Exception npe) {
			}
			try {
				player.prefetch();
			} catch (Exception nlp) {
			}
			try {
				player.start();
			} catch (Exception npa) {
			}
		}

		Painter.drawPlainShadowText(g, Integer.toString(videoWidth) + "x" + Integer.toString(videoHeight),
				PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight - 24, g.BOTTOM | g.HCENTER, 0, 0, 0, true);
		Painter.drawSoftKeysWithCenter(g, Strings.get(14), true, Strings.get(513), true,
				Strings.get(517), true);
	}

	/**
	 * The bottom strip works as on the other screens: the left part exits, the right part acts as
	 * Back, and the middle takes a snapshot through Cancel.
	 */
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
}

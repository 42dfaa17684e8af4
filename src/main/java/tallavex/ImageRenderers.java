/*
 * Routes pixel reads, pixel writes and image binding to one of three backends chosen by
 * renderMode, which detectPlatform sets. When the mode matches none of them, reads return 0 and
 * writes do nothing.
 */
package tallavex;

import javax.microedition.lcdui.Image;

public class ImageRenderers {
	static int renderMode;

	static int getPixel(int x, int y) {
		if (renderMode == 1) {
			return ScreenImage.getPixel(x, y);
		}
		if (renderMode == 2) {
			return ImageCanvas.isBlack(x, y);
		}
		if (renderMode == 3) {
			return PixelCanvas.isBlack(x, y);
		}
		return 0;
	}

	static void detectPlatform() {
		// Mode 3 is the default; mode 1 is chosen only when the platform tag matches and the
		// vendor extended-image class can be loaded.
		renderMode = 3;
		// Use the Siemens extended image API when it is available
		if (MainCanvas2.platformTag == "-=Siemens=-") {
			try {
				// Class.forName throws if the class is absent, and the empty catch then leaves
				// mode 3 in place.
				Class.forName("com.siemens.mp.game.ExtendedImage");
				renderMode = 1;
			} catch (Exception e) {
			}
		}
	}

	static void setPixel(int x, int y, int colorVal) {
		if (renderMode == 1) {
			ScreenImage.setPixel(x, y, colorVal);
		}
		if (renderMode == 2) {
			ImageCanvas.drawPixel(x, y, colorVal);
		}
		if (renderMode == 3) {
			PixelCanvas.setPixelGray(x, y, colorVal);
		}
	}

	static void flushImage(Image gImg) {
		if (renderMode == 1) {
			ScreenImage.setImage(gImg);
		}
		if (renderMode == 2) {
			ImageCanvas.setImage(gImg);
		}
		if (renderMode == 3) {
			PixelCanvas.setImage(gImg);
		}
	}

	/**
	 * Only mode 1 has a blit; in any other mode this call has no effect.
	 */
	static void drawImage(Image gImg, int roiX, int roiY) {
		if (renderMode == 1) {
			ScreenImage.blitImage(gImg, roiX, roiY);
		}
	}
}

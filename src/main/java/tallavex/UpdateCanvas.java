/*
 * Update check screen. The first paint starts a thread that reads two lines over HTTP through
 * Painter helpers, while paint shows a waiting message and then the running version next to the
 * fetched lines. The instance flags firstPaint, loading and dataReady pass state between that
 * thread and paint. Back and cancel leave only once dataReady is true, so the screen stays up
 * until the fetch has finished.
 */
package tallavex;

import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UpdateCanvas extends Canvas implements CommandListener {
   /**
    * Row positions are recomputed on every paint that has data.
    */
   static int versionLineY;
   static int contactLineY;
   static int linkLineY;
   static DownloadRequest updateInfo;
   static int statusLineY;
   static int titleY;
   static Image splashImage;
   /**
    * Shown together as version "." buildNumber.
    */
   static String version = "2.6";
   static String buildNumber = "23";
   boolean checked;
   HttpConnection connection = null;
   InputStream responseStream = null;
   String latestVersionText = "";
   String contactText = "";
   boolean firstPaint;
   boolean dataReady;
   boolean loading;

   public UpdateCanvas() {
      try {
         this.setFullScreenMode(true);
      } catch (Exception e) {
      }

      try {
         this.firstPaint = true;
         this.dataReady = false;
         this.loading = false;
         this.setupListener();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void setupListener() throws Exception {
      this.setCommandListener(this);
   }

   /**
    * Runs on its own thread, started by the first paint, and blocks there until the response is
    * read. loading is set first so a repaint can show the waiting text.
    */
   public void fetchUpdateInfo(Graphics g) {
      this.loading = true;
      this.repaint();
      this.serviceRepaints();
      // The request object from openConnection is passed to fetchResponse. The first line read
      // fills the status row, the second fills the contact row, and the connection is closed
      // before dataReady is set.
      updateInfo = Painter.openConnection("http://updates.example/paintupd.ini");
      this.repaint();
      this.serviceRepaints();
      updateInfo = Painter.fetchResponse(updateInfo);
      this.latestVersionText = Painter.readLine(updateInfo);
      this.contactText = Painter.readLine(updateInfo);
      Painter.closeConnection(updateInfo);
      this.dataReady = true;
      this.loading = false;
      this.repaint();
      this.serviceRepaints();
   }

   public void commandAction(Command cmd, Displayable disp) {
   }

   public void keyPressed(int c) {
      // Key presses are ignored until dataReady is set by the fetch thread.
      if ((c == PaintCanvas3.keyBack | c == PaintCanvas3.keyCancel) & this.dataReady) {
         PaintCanvas3.needsRedraw = true;
         Display.getDisplay(TallaVex.instance).setCurrent(TallaVex.workScreen);
      }

   }

   protected void paint(Graphics g) {
      if (MainCanvas2.pendingRelease) {
         MainCanvas2.pendingRelease = false;
         Painter.drawKeypad(g);
      } else {
         if (PaintCanvas3.lastWidth != this.getWidth() | PaintCanvas3.lastHeight != this.getHeight()) {
            PaintUtils.setViewSize(this.getWidth(), this.getHeight());
         }

         Painter.drawKeypad(g);
         // firstPaint is cleared before the thread starts, so only one fetch thread is started per
         // instance.
         if (this.firstPaint) {
            this.firstPaint = false;
            new Thread() {
               public void run() {
                  UpdateCanvas.this.fetchUpdateInfo(null);
               }
            }.start();
         }

         if (this.loading) {
            // The waiting text is drawn once for each time loading is set, and the flag is cleared
            // here.
            this.loading = false;
            Painter.drawTitleWithIcon(g, Strings.get(340), splashImage);
            Painter.drawSmallOutlinedText(g, Strings.get(341), PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight / 2, 17, 255, 255, 0, 0, 0, 0);
         }

         if (this.dataReady) {
            // Rows start at h+6 and step by the small font height; for h = 12 they are 18, 30, 42,
            // 54, 66.
            versionLineY = Painter.getSmallFontHeight() + 6;
            titleY = Painter.getSmallFontHeight() * 2 + 6;
            statusLineY = Painter.getSmallFontHeight() * 3 + 6;
            linkLineY = Painter.getSmallFontHeight() * 4 + 6;
            contactLineY = Painter.getSmallFontHeight() * 5 + 6;
            Painter.drawTitleWithIcon(g, Strings.get(340), splashImage);
            Painter.drawPlainShadowText(g, Strings.get(342), 4, versionLineY, 20, 0, 0, 0, true);
            Painter.drawSmallOutlinedText(g, version + "." + buildNumber, PaintCanvas3.canvasWidth - 4, versionLineY, 24, 0, 255, 0, 0, 0, 0);
            Painter.drawPlainShadowText(g, Strings.get(343), PaintCanvas3.canvasWidth / 2, titleY, 17, 0, 0, 0, true);
            // When updateInfo.done is false, the fetched line is shown; otherwise updateInfo.url
            // is drawn in red in its place. The contact row below follows the same rule.
            if (!updateInfo.done) {
               Painter.drawSmallOutlinedText(g, this.latestVersionText, PaintCanvas3.canvasWidth / 2, statusLineY, 17, 0, 255, 0, 0, 0, 0);
            } else {
               Painter.drawSmallOutlinedText(g, updateInfo.url, PaintCanvas3.canvasWidth / 2, statusLineY, 17, 255, 0, 0, 0, 0, 0);
            }

            Painter.drawPlainShadowText(g, Strings.get(344), PaintCanvas3.canvasWidth / 2, linkLineY, 17, 0, 0, 0, true);
            if (!updateInfo.done) {
               Painter.drawSmallOutlinedText(g, this.contactText, PaintCanvas3.canvasWidth / 2, contactLineY, 17, 0, 0, 255, 196, 196, 255);
            } else {
               Painter.drawSmallOutlinedText(g, updateInfo.url, PaintCanvas3.canvasWidth / 2, contactLineY, 17, 255, 0, 0, 0, 0, 0);
            }

            // The left soft key has no label; keyPressed here reacts only to back and cancel.
            Painter.drawSoftKeys(g, "", true, Strings.get(15), true);
         }

      }
   }

   public void pointerPressed(int x, int y) {
      this.keyPressed(Painter.getKeyFromPoint(x, y));
      // Taps on the bottom bar act as left soft key, back key or the middle key
      if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
         // Same bottom-bar split as in the colour dialog. Only the back and cancel mappings have
         // an effect here, and only once data is ready.
         if (y >= PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() & x < PaintCanvas3.canvasWidth * 2 / 5) {
            this.keyPressed(PaintCanvas3.keyLeftSoft);
            this.keyReleased(PaintCanvas3.keyLeftSoft);
         } else if (y >= PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() & x > PaintCanvas3.canvasWidth * 4 / 5) {
            this.keyPressed(PaintCanvas3.keyBack);
            this.keyReleased(PaintCanvas3.keyBack);
         } else if (y >= PaintCanvas3.canvasHeight - Painter.getSmallFontHeight()) {
            this.keyPressed(PaintCanvas3.keyCancel);
            this.keyReleased(PaintCanvas3.keyCancel);
         }
      }

   }

   public void pointerReleased(int x, int y) {
      this.keyReleased(Painter.getKeyFromPoint(x, y));
      // The 2000000 result sets pendingRelease, so the forced repaint draws only the keypad.
      if (Painter.getKeyFromPoint(x, y) == 2000000) {
         MainCanvas2.pendingRelease = true;
         this.repaint();
         this.serviceRepaints();
      }

   }
}

/*
 * Message dialog driven entirely by static state. setContent stores an icon, a mode, a title and
 * five text lines and sets PaintCanvas3.dialogOpen; the static drawScreen then renders them onto
 * whatever Graphics its caller passes. paint draws nothing itself, so drawing happens only through
 * drawScreen. The mode is both an index into iconImages and the choice of soft keys.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InfoCanvas extends Canvas implements CommandListener {
   static Image iconImage;
   static int row2Y;
   static Displayable returnScreen;
   static int row1Y;
   /**
    * These constants are plain non-final ints; drawScreen compares selectedIndex against MODE_ZERO
    * to MODE_THREE.
    */
   static int MODE_START = 0;
   static int MODE_IDLE = 0;
   static int MODE_RESULT = 1;
   static int MODE_ZERO = 0;
   static int MODE_ONE = 1;
   static int MODE_TWO = 2;
   static int MODE_THREE = 3;
   static String line3Text;
   static int selectedIndex;
   static int row4Y;
   static String line5Text;
   static String line4Text;
   static int row5Y;
   static String line2Text;
   static String titleText;
   static int row3Y;
   static int reserveY;
   static String line1Text;
   /**
    * Indexed by the mode, so the mode given to setContent must lie in 0..3 or drawImage's array
    * access throws.
    */
   static Image[] iconImages = new Image[4];

   public InfoCanvas() {
      try {
         this.setupCommands();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void setupCommands() throws Exception {
      this.setCommandListener(this);
   }

   static void drawScreen(Graphics g) {
      // Text rows start at h+6 and step by the small font height h; for h = 12 they are 18, 30,
      // 42, 54, 66. Anchor 24 is RIGHT|TOP, so each line ends 4 pixels from the right edge.
      int lineHeight = Painter.getSmallFontHeight();
      row1Y = lineHeight + 6;
      row2Y = lineHeight * 2 + 6;
      row3Y = lineHeight * 3 + 6;
      row4Y = lineHeight * 4 + 6;
      row5Y = lineHeight * 5 + 6;
      Painter.drawTitleWithIcon(g, titleText, iconImage);
      g.drawImage(iconImages[selectedIndex], 4, lineHeight + 5, 20);
      Painter.drawPlainShadowText(g, line1Text, PaintCanvas3.canvasWidth - 4, row1Y, 24, 0, 0, 0, true);
      Painter.drawPlainShadowText(g, line2Text, PaintCanvas3.canvasWidth - 4, row2Y, 24, 0, 0, 0, true);
      Painter.drawPlainShadowText(g, line3Text, PaintCanvas3.canvasWidth - 4, row3Y, 24, 0, 0, 0, true);
      Painter.drawPlainShadowText(g, line4Text, PaintCanvas3.canvasWidth - 4, row4Y, 24, 0, 0, 0, true);
      Painter.drawPlainShadowText(g, line5Text, PaintCanvas3.canvasWidth - 4, row5Y, 24, 0, 0, 0, true);
      // Mode 1 shows two labelled soft keys; modes 0, 2 and 3 show only the right soft key.
      if (selectedIndex == MODE_TWO) {
         Painter.drawSoftKeys(g, "", false, Strings.get(15), true);
      }

      if (selectedIndex == MODE_THREE) {
         Painter.drawSoftKeys(g, "", false, Strings.get(15), true);
      }

      if (selectedIndex == MODE_ONE) {
         Painter.drawSoftKeys(g, Strings.get(195), true, Strings.get(194), true);
      }

      if (selectedIndex == MODE_ZERO) {
         Painter.drawSoftKeys(g, "", false, Strings.get(15), true);
      }

   }

   static void setContent(Image icon, int mode, String title, String line1, String line2, String line3, String line4, String line5) {
      line1Text = line1;
      line2Text = line2;
      line3Text = line3;
      line4Text = line4;
      line5Text = line5;
      titleText = title;
      iconImage = icon;
      selectedIndex = mode;
      // setContent sets this flag to true; nothing here clears it.
      PaintCanvas3.dialogOpen = true;
   }

   public void commandAction(Command cmd, Displayable disp) {
   }

   protected void paint(Graphics g) {
   }
}

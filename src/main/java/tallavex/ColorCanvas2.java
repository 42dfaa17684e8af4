/*
 * Full-screen dialog where the user picks, for each of the R, G and B channels, one of the eight
 * sources in channelNames, by keys or by taps. The three selectors are static and are built on the
 * first paint, so keyPressed and pointerPressed depend on paint having run before they touch them.
 * selectedChannel (1 to 3) decides which selector receives key actions through
 * Painter.handleItemKey, and up and down cycle it. Fire or the left soft key return to the work
 * screen; the back key also queues a command string in PaintCanvas3.pendingCommand before
 * returning.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ColorCanvas2 extends Canvas implements CommandListener {
   static MenuItem greenSlider;
   static MenuItem redSlider;
   static MenuItem blueSlider;
   /**
    * The same eight-entry list is given to all three selectors, so each channel can take any of
    * these sources.
    */
   static String[] channelNames = new String[]{"R", "G", "B", "0", "255", "255-R", "255-G", "255-B"};
   /**
    * 1 is R, 2 is G, 3 is B, matching the row that paint draws as selected.
    */
   static int selectedChannel = 1;
   /**
    * Static, so the selectors are built only once per run; later instances of this canvas reuse
    * them and keep the earlier choices.
    */
   static boolean firstPaint = true;

   public ColorCanvas2() {
      try {
         this.setFullScreenMode(true);
      } catch (Exception e) {
      }

      try {
         this.setupListener();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void setupListener() throws Exception {
      this.setCommandListener(this);
   }

   public void commandAction(Command cmd, Displayable disp) {
   }

   public void keyPressed(int c) {
      if (c == PaintCanvas3.keyUp) {
         // Up wraps from R (1) to B (3); down wraps from B (3) to R (1).
         --selectedChannel;
         if (selectedChannel < 1) {
            selectedChannel = 3;
         }

         this.repaint();
         this.serviceRepaints();
      }

      if (c == PaintCanvas3.keyDown) {
         ++selectedChannel;
         if (selectedChannel > 3) {
            selectedChannel = 1;
         }

         this.repaint();
         this.serviceRepaints();
      }

      // These checks run after the up/down handling, so the key is offered to the selector of the
      // channel that is selected at this point. A repaint happens only when handleItemKey reports
      // true.
      if (selectedChannel == 1 && Painter.handleItemKey(redSlider, MainCanvas2.keyToAction(c))) {
         this.repaint();
         this.serviceRepaints();
      }

      if (selectedChannel == 2 && Painter.handleItemKey(greenSlider, MainCanvas2.keyToAction(c))) {
         this.repaint();
         this.serviceRepaints();
      }

      if (selectedChannel == 3 && Painter.handleItemKey(blueSlider, MainCanvas2.keyToAction(c))) {
         this.repaint();
         this.serviceRepaints();
      }

      if (c == PaintCanvas3.keyLeftSoft | c == PaintCanvas3.keyFire) {
         // needsRedraw is set so the work screen repaints fully when it becomes current again.
         PaintCanvas3.needsRedraw = true;
         TallaVex.display.setCurrent(TallaVex.workScreen);
      }

      if (c == PaintCanvas3.keyBack) {
         // Unlike fire or left soft, back also leaves a fixed command string in
         // PaintCanvas3.pendingCommand for the work screen to pick up.
         PaintCanvas3.needsRedraw = true;
         PaintCanvas3.pendingCommand = "Обмен каналов2";
         TallaVex.display.setCurrent(TallaVex.workScreen);
      }

   }

   protected void paint(Graphics g) {
      // Set by pointerReleased; this paint draws only the keypad and clears the flag.
      if (MainCanvas2.pendingRelease) {
         MainCanvas2.pendingRelease = false;
         Painter.drawKeypad(g);
      } else {
         // The shared view size is recomputed only when this canvas's size differs from the last
         // stored size.
         if (PaintCanvas3.lastWidth != this.getWidth() | PaintCanvas3.lastHeight != this.getHeight()) {
            PaintUtils.setViewSize(this.getWidth(), this.getHeight());
         }

         Painter.drawKeypad(g);
         if (firstPaint) {
            redSlider = new MenuItem();
            greenSlider = new MenuItem();
            blueSlider = new MenuItem();
            Painter.initItems(redSlider, channelNames);
            // After initItems, each selector's count field is set: 0 for red, 1 for green, 2 for
            // blue.
            redSlider.count = 0;
            Painter.initItems(greenSlider, channelNames);
            greenSlider.count = 1;
            Painter.initItems(blueSlider, channelNames);
            blueSlider.count = 2;
            selectedChannel = 1;
            firstPaint = false;
         }

         Painter.drawTitleWithIcon(g, Strings.get(584), PaintCanvas3.dialogIcon);
         // With h as the small font height, the radio rows sit at h+5, 3h+7 and 5h+9 and the
         // selectors at 2h+5, 4h+7 and 6h+9; for h = 12 these are 17, 43, 69 and 29, 55, 81.
         Painter.drawRadioItem(g, "R =", 5, Painter.getSmallFontHeight() + 5, selectedChannel == 1);
         Painter.drawSelector(g, redSlider, Painter.getSmallFontHeight() * 2 + 5);
         Painter.drawRadioItem(g, "G =", 5, Painter.getSmallFontHeight() * 3 + 5 + 2, selectedChannel == 2);
         Painter.drawSelector(g, greenSlider, Painter.getSmallFontHeight() * 4 + 5 + 2);
         Painter.drawRadioItem(g, "B =", 5, Painter.getSmallFontHeight() * 5 + 5 + 4, selectedChannel == 3);
         Painter.drawSelector(g, blueSlider, Painter.getSmallFontHeight() * 6 + 5 + 4);
         Painter.drawSoftKeys(g, Strings.get(14), true, Strings.get(15), true);
      }
   }

   public void pointerPressed(int x, int y) {
      // The tap is first turned into a key by Painter.getKeyFromPoint and handled like a key
      // press; the area checks below then run as well.
      this.keyPressed(Painter.getKeyFromPoint(x, y));
      // Taps on the bottom bar act as left soft key, back key or the middle key
      if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
         // The bottom bar is the last small-font-height strip. The left 2/5 acts as left soft, the
         // right 1/5 as back, and the middle as cancel; for a width of 240 that is x < 96, x >
         // 192, and the range between.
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

      // Taps on a channel row select it; the left half steps back, the right half forward
      if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight - Painter.getSmallFontHeight()) {
         // Each channel's band runs from its radio row to the next one: red [h+5, 3h+7), green
         // [3h+7, 5h+9), blue [5h+9, 7h+11). A tap in a band selects that channel, then steps its
         // selector back in the left half or forward in the right half.
         if (y >= Painter.getSmallFontHeight() + 5 & y < Painter.getSmallFontHeight() * 3 + 5 + 2) {
            selectedChannel = 1;
            if (x < PaintCanvas3.canvasWidth / 2) {
               Painter.prevItem(redSlider);
            } else {
               Painter.nextItem(redSlider);
            }

            this.repaint();
            this.serviceRepaints();
         }

         if (y >= Painter.getSmallFontHeight() * 3 + 5 + 2 & y < Painter.getSmallFontHeight() * 5 + 5 + 4) {
            selectedChannel = 2;
            if (x < PaintCanvas3.canvasWidth / 2) {
               Painter.prevItem(greenSlider);
            } else {
               Painter.nextItem(greenSlider);
            }

            this.repaint();
            this.serviceRepaints();
         }

         if (y >= Painter.getSmallFontHeight() * 5 + 5 + 4 & y < Painter.getSmallFontHeight() * 7 + 5 + 6) {
            selectedChannel = 3;
            if (x < PaintCanvas3.canvasWidth / 2) {
               Painter.prevItem(blueSlider);
            } else {
               Painter.nextItem(blueSlider);
            }

            this.repaint();
            this.serviceRepaints();
         }
      }

   }

   public void pointerReleased(int x, int y) {
      this.keyReleased(Painter.getKeyFromPoint(x, y));
      // When getKeyFromPoint returns 2000000, pendingRelease is set, so the forced repaint takes
      // paint's keypad-only branch.
      if (Painter.getKeyFromPoint(x, y) == 2000000) {
         MainCanvas2.pendingRelease = true;
         this.repaint();
         this.serviceRepaints();
      }

   }
}

/*
 * Full-screen editor for one value from 0 to 100, sliderValue, applied to whichever setting
 * settingIndex selects, drawn as a caption plus a progress bar. Star, pound, left and right keys
 * step the value, digit keys jump to multiples of ten, and taps or drags set it from the x
 * position. Back or cancel commit it into PaintCanvas3 and return to TallaVex.workScreen, while
 * left soft or fire return without writing it. Holding a key starts a 150 ms Timer whose
 * KeyRepeatTask replays lastKey with larger steps. The task only steps after paint has set the
 * shared static repeatPending flag. keyReleased, hideNotify and pointerReleased stop that timer.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class SliderCanvas extends Canvas implements CommandListener {
   /**
    * Each change in this class keeps this within 0 to 100. It is static, so the value carries over
    * to the next instance.
    */
   static int sliderValue = 50;
   /**
    * Chooses the caption, bar style, step size and commit target; paint and keyPressed handle 0 to
    * 18.
    */
   static int settingIndex;
   static int step = 2;
   static boolean accelerate = false;
   static int lastKey = 0;
   /**
    * Set at the end of a full paint and cleared by KeyRepeatTask, so the timer never steps faster
    * than the screen repaints.
    */
   static boolean repeatPending = false;
   Timer repeatTimer;
   KeyRepeatTask repeatTask;
   static boolean repeating = false;
   /**
    * Counts timer ticks that found repeatPending set since the current repeat began.
    */
   static int repeatCount;

   public SliderCanvas() {
      try {
         this.setFullScreenMode(true);
      } catch (Exception e) {
      }

      try {
         this.setupListener();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private void setupListener() throws Exception {
      this.setCommandListener(this);
   }

   public void commandAction(Command command, Displayable displayable) {
   }

   public void keyPressed(int keyCode) {
      // larger steps once a held key has been repeating for a while
      if (accelerate) {
         step = settingIndex > 1 & settingIndex < 5 | settingIndex == 11 | settingIndex == 8 | settingIndex == 13 ? 20 : 10;
      } else {
         // On single presses these settings move by 2 and the rest by 1. Settings 2 to 4, 8, 11
         // and 13 are drawn as sliderValue / 2, so each press still moves their bar by one unit.
         step = settingIndex > 1 & settingIndex < 5 | settingIndex == 11 | settingIndex == 8 | settingIndex == 13 ? 2 : 1;
      }

      // Key code 42 is the star key. The repaint is serviced before returning so the bar is up to
      // date before the next repeat step.
      if (keyCode == 42 | keyCode == PaintCanvas3.keyLeft) {
         sliderValue -= step;
         if (sliderValue < 0) {
            sliderValue = 0;
         }

         this.repaint();
         this.serviceRepaints();
      }

      if (keyCode == 35 | keyCode == PaintCanvas3.keyRight) {
         sliderValue += step;
         if (sliderValue > 100) {
            sliderValue = 100;
         }

         this.repaint();
         this.serviceRepaints();
      }

      // Returns to the work screen without writing sliderValue or pendingCommand anywhere.
      if (keyCode == PaintCanvas3.keyLeftSoft | keyCode == PaintCanvas3.keyFire) {
         PaintCanvas3.needsRedraw = true;
         TallaVex.display.setCurrent(TallaVex.workScreen);
      }

      if (keyCode == PaintCanvas3.keyBack | keyCode == PaintCanvas3.keyCancel) {
         PaintCanvas3.needsRedraw = true;
         // Indexes 0 to 4 and 6 to 16 each leave a fixed command string in
         // PaintCanvas3.pendingCommand. Indexes 17 and 18 copy the raw value, and index 5 is
         // handled below.
         if (settingIndex == 0) {
            PaintCanvas3.pendingCommand = "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u04353";
         }

         if (settingIndex == 1) {
            PaintCanvas3.pendingCommand = "\u0416\u0430\u0440\u04302";
         }

         if (settingIndex == 2) {
            PaintCanvas3.pendingCommand = "\u041a\u043e\u043d\u0442\u0440\u0430\u0441\u04422";
         }

         if (settingIndex == 3) {
            PaintCanvas3.pendingCommand = "\u042f\u0440\u043a\u043e\u0441\u0442\u044c2";
         }

         if (settingIndex == 4) {
            PaintCanvas3.pendingCommand = "\u0413\u0430\u043c\u043c\u04302";
         }

         if (settingIndex == 6) {
            PaintCanvas3.pendingCommand = "\u0417\u0432\u0435\u0437\u0434\u044b2";
         }

         if (settingIndex == 7) {
            PaintCanvas3.pendingCommand = "\u0421\u043f\u0440\u0435\u04392";
         }

         if (settingIndex == 8) {
            PaintCanvas3.pendingCommand = "\u0422\u043e\u043b\u0449\u0438\u043d\u04302";
         }

         if (settingIndex == 9) {
            PaintCanvas3.pendingCommand = "\u0421\u043d\u0435\u04332";
         }

         if (settingIndex == 10) {
            PaintCanvas3.pendingCommand = "\u041f\u043b\u0430\u043c\u044f2";
         }

         if (settingIndex == 11) {
            PaintCanvas3.pendingCommand = "\u0420\u0435\u043b\u044c\u0435\u04442";
         }

         if (settingIndex == 12) {
            PaintCanvas3.pendingCommand = "\u0413\u043b\u044e\u043a\u04382";
         }

         if (settingIndex == 13) {
            PaintCanvas3.pendingCommand = "\u041e\u0431\u0440\u0438\u0441\u043e\u0432\u043a\u04302";
         }

         if (settingIndex == 14) {
            PaintCanvas3.pendingCommand = "\u0410\u0434\u0441\u043a\u0438\u0439 \u043e\u0433\u043e\u043d\u044c2";
         }

         if (settingIndex == 15) {
            PaintCanvas3.pendingCommand = "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04353";
         }

         if (settingIndex == 16) {
            PaintCanvas3.pendingCommand = "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04355";
         }

         if (settingIndex == 17) {
            PaintCanvas3.drawMode = sliderValue;
         }

         if (settingIndex == 18) {
            PaintCanvas3.cornerRadius = sliderValue;
         }

         // Every index except 5 also sets keyRepeatCount and thicknessValue from the value.
         // Example: 50 gives 25 and 505, 0 gives 0 and 1005, and 100 gives 50 and 5.
         if (settingIndex == 5) {
            PaintCanvas3.pendingCommand = "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c5";
            TallaVex.display.setCurrent(TallaVex.workScreen);
         } else {
            PaintCanvas3.keyRepeatCount = sliderValue / 2;
            PaintCanvas3.thicknessValue = 1005 - sliderValue * 10;
            TallaVex.display.setCurrent(TallaVex.workScreen);
         }
      }

      // Codes 48 to 57 are the digit keys 0 to 9. Key 7 (code 55) gives 70; the highest a digit
      // reaches is 90.
      if (keyCode > 47 & keyCode < 58) {
         sliderValue = (keyCode - 48) * 10;
         this.repaint();
         this.serviceRepaints();
      }

      // Resetting here means only the press made by KeyRepeatTask, which sets the flag just before
      // calling, uses the large step.
      accelerate = false;
   }

   /**
    * The key code is ignored. Any release stops the repeat timer, and cancel failures are
    * swallowed because the timer is discarded anyway.
    */
   public void keyReleased(int keyCode) {
      if (repeating) {
         try {
            this.repeatTimer.cancel();
         } catch (Exception e) {
         }

         this.repeatTimer = null;
         repeating = false;
      }
   }

   /**
    * Only the first repeat event acts: it presses once at once, then starts a timer ticking every
    * 150 ms. Later platform repeats are ignored until keyReleased clears repeating.
    */
   public void keyRepeated(int keyCode) {
      if (!repeating) {
         lastKey = keyCode;
         repeatCount = 0;
         this.keyPressed(lastKey);
         repeating = true;
         this.repeatTimer = new Timer();
         this.repeatTask = new KeyRepeatTask(this);
         this.repeatTimer.schedule(this.repeatTask, 150L, 150L);
      }
   }

   /**
    * Stops key repeat when the canvas leaves the screen so the timer cannot keep changing the
    * value in the background.
    */
   protected void hideNotify() {
      this.keyReleased(0);
   }

   protected void paint(Graphics g) {
      // After a release at key 2000000, one paint redraws only the keypad and leaves repeatPending
      // untouched.
      if (MainCanvas2.pendingRelease) {
         MainCanvas2.pendingRelease = false;
         Painter.drawKeypad(g);
      } else {
         // PaintUtils.setViewSize runs only when the canvas size differs from the stored values.
         if (PaintCanvas3.lastWidth != this.getWidth() | PaintCanvas3.lastHeight != this.getHeight()) {
            PaintUtils.setViewSize(this.getWidth(), this.getHeight());
         }

         Painter.drawKeypad(g);
         // Each later line overrides the earlier result, so the caption matches settingIndex
         // exactly, and any index outside 0 to 18 leaves an empty caption. Indexes 15 and 16 share
         // string 556.
         String caption = settingIndex == 0 ? Strings.get(224) : "";
         caption = settingIndex == 1 ? Strings.get(217) : caption;
         caption = settingIndex == 2 ? Strings.get(49) : caption;
         caption = settingIndex == 3 ? Strings.get(52) : caption;
         caption = settingIndex == 4 ? Strings.get(54) : caption;
         caption = settingIndex == 5 ? Strings.get(335) : caption;
         caption = settingIndex == 6 ? Strings.get(219) : caption;
         caption = settingIndex == 7 ? Strings.get(336) : caption;
         caption = settingIndex == 8 ? Strings.get(337) : caption;
         caption = settingIndex == 9 ? Strings.get(459) : caption;
         caption = settingIndex == 10 ? Strings.get(460) : caption;
         caption = settingIndex == 11 ? Strings.get(505) : caption;
         caption = settingIndex == 12 ? Strings.get(506) : caption;
         caption = settingIndex == 13 ? Strings.get(221) : caption;
         caption = settingIndex == 14 ? Strings.get(553) : caption;
         caption = settingIndex == 15 ? Strings.get(556) : caption;
         caption = settingIndex == 16 ? Strings.get(556) : caption;
         caption = settingIndex == 17 ? Strings.get(570) : caption;
         caption = settingIndex == 18 ? Strings.get(572) : caption;
         Painter.drawTitleWithIcon(g, caption, PaintCanvas3.dialogIcon);
         // Anchor 20 is TOP|LEFT, and the text anchor 17 below is TOP|HCENTER.
         g.drawImage(MenuCanvas.menuIcons[3], 5, Painter.getSmallFontHeight() + 6, 20);
         // Settings 2 to 4 and 11 get a signed bar, and 8 and 13 a value bar, both on a 0 to 50
         // scale fed sliderValue / 2. Settings 15, 17, 18 and the default branch use the full 0 to
         // 100 range.
         if (settingIndex > 1 & settingIndex < 5 | settingIndex == 11) {
            Painter.drawSignedProgress(g, 5, PaintCanvas3.canvasHeight / 2, PaintCanvas3.canvasWidth - 5, Painter.getSmallFontHeight() + PaintCanvas3.canvasHeight / 2, 50, sliderValue / 2);
            Painter.drawSmallShadowText(g, Strings.get(338), PaintCanvas3.canvasWidth / 2, Painter.getSmallFontHeight() + 6, 17, 0, 0, 0, true);
         } else if (settingIndex == 8 | settingIndex == 13) {
            Painter.drawValueProgress(g, 5, PaintCanvas3.canvasHeight / 2, PaintCanvas3.canvasWidth - 5, Painter.getSmallFontHeight() + PaintCanvas3.canvasHeight / 2, 50, sliderValue / 2);
            Painter.drawSmallShadowText(g, Strings.get(339), PaintCanvas3.canvasWidth / 2, Painter.getSmallFontHeight() + 6, 17, 0, 0, 0, true);
         } else if (settingIndex == 15) {
            Painter.drawPercentProgress(g, 5, PaintCanvas3.canvasHeight / 2, PaintCanvas3.canvasWidth - 5, Painter.getSmallFontHeight() + PaintCanvas3.canvasHeight / 2, 100, sliderValue);
            Painter.drawSmallShadowText(g, Strings.get(557), PaintCanvas3.canvasWidth / 2, Painter.getSmallFontHeight() + 6, 17, 0, 0, 0, true);
         } else if (settingIndex == 17) {
            Painter.drawPercentProgress(g, 5, PaintCanvas3.canvasHeight / 2, PaintCanvas3.canvasWidth - 5, Painter.getSmallFontHeight() + PaintCanvas3.canvasHeight / 2, 100, sliderValue);
            Painter.drawSmallShadowText(g, Strings.get(571), PaintCanvas3.canvasWidth / 2, Painter.getSmallFontHeight() + 6, 17, 0, 0, 0, true);
         } else if (settingIndex == 18) {
            Painter.drawValueProgress(g, 5, PaintCanvas3.canvasHeight / 2, PaintCanvas3.canvasWidth - 5, Painter.getSmallFontHeight() + PaintCanvas3.canvasHeight / 2, 100, sliderValue);
            Painter.drawSmallShadowText(g, Strings.get(573), PaintCanvas3.canvasWidth / 2, Painter.getSmallFontHeight() + 6, 17, 0, 0, 0, true);
         } else {
            Painter.drawPercentProgress(g, 5, PaintCanvas3.canvasHeight / 2, PaintCanvas3.canvasWidth - 5, Painter.getSmallFontHeight() + PaintCanvas3.canvasHeight / 2, 100, sliderValue);
            Painter.drawSmallShadowText(g, Strings.get(338), PaintCanvas3.canvasWidth / 2, Painter.getSmallFontHeight() + 5, 17, 0, 0, 0, true);
         }

         Painter.drawSoftKeys(g, Strings.get(14), true, Strings.get(15), true);
         // Lets the next KeyRepeatTask tick act now that this frame is drawn.
         repeatPending = true;
      }
   }

   /**
    * Maps x across the bar from 5 to canvasWidth - 5 onto 0 to 100. With canvasWidth 240, x = 120
    * gives 11500 / 230 = 50, and x = 0 gives -2, which is clamped to 0.
    */
   public void pointerDragged(int x, int y) {
      if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
         int offset = (x - 5) * 100;

         try {
            // When canvasWidth is 10 the division throws, and sliderValue keeps its old value.
            sliderValue = offset / (PaintCanvas3.canvasWidth - 10);
         } catch (Exception e) {
         }

         if (sliderValue < 0) {
            sliderValue = 0;
         }

         if (sliderValue > 100) {
            sliderValue = 100;
         }

         this.repaint();
         this.serviceRepaints();
      }

   }

   public void pointerPressed(int x, int y) {
      // A tap on a star, pound, left or right key region goes through keyRepeated, so holding the
      // finger there repeats until pointerReleased stops it. Other regions act as one press.
      int key = Painter.getKeyFromPoint(x, y);
      if (key == 35 | key == PaintCanvas3.keyRight | key == PaintCanvas3.keyLeft | key == 42) {
         this.keyRepeated(key);
      } else {
         this.keyPressed(key);
      }

      // taps on the bottom bar act as the soft keys
      if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
         int barTop = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
         // With canvasWidth 240, bar taps at x below 96 act as left soft, taps above 192 as back,
         // and the rest as cancel.
         if (y >= barTop & x < PaintCanvas3.canvasWidth * 2 / 5) {
            this.keyPressed(PaintCanvas3.keyLeftSoft);
            this.keyReleased(PaintCanvas3.keyLeftSoft);
         } else if (y >= barTop & x > PaintCanvas3.canvasWidth * 4 / 5) {
            this.keyPressed(PaintCanvas3.keyBack);
            this.keyReleased(PaintCanvas3.keyBack);
         } else if (y >= barTop) {
            this.keyPressed(PaintCanvas3.keyCancel);
            this.keyReleased(PaintCanvas3.keyCancel);
         }
      }

      // A tap above the bottom bar also sets the value from x, using the same mapping as
      // pointerDragged.
      if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight - Painter.getSmallFontHeight()) {
         int offset = (x - 5) * 100;

         try {
            sliderValue = offset / (PaintCanvas3.canvasWidth - 10);
         } catch (Exception e) {
         }

         if (sliderValue < 0) {
            sliderValue = 0;
         }

         if (sliderValue > 100) {
            sliderValue = 100;
         }

         this.repaint();
         this.serviceRepaints();
      }

   }

   public void pointerReleased(int x, int y) {
      this.keyReleased(Painter.getKeyFromPoint(x, y));
      // Key 2000000 makes the next paint take its keypad-only path.
      if (Painter.getKeyFromPoint(x, y) == 2000000) {
         MainCanvas2.pendingRelease = true;
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * Timer task that replays the last held key on its owner canvas. It is static, so all state
    * except owner is shared through SliderCanvas's static fields.
    */
   static class KeyRepeatTask extends TimerTask {
      private final SliderCanvas owner;

      KeyRepeatTask(SliderCanvas sliderCanvas) {
         this.owner = sliderCanvas;
      }

      public void run() {
         // A tick that finds no completed paint since the last step does nothing, so slow repaints
         // reduce the repeat rate rather than queueing steps.
         if (repeatPending) {
            repeatPending = false;
            ++repeatCount;
            // While Painter.keypadVisible is true, the ticks before repeatCount reaches MainCanvas2.toolbarRows
            // only re-arm the flag and act as a start-up delay. After that, each tick does an
            // accelerated press. With toolbarRows 4, ticks 1 to 3 wait about 450 ms. If Painter.keypadVisible
            // is false, the first tick already steps.
            if (repeatCount > 0 & Painter.keypadVisible & repeatCount < MainCanvas2.toolbarRows) {
               repeatPending = true;
            } else {
               // The accelerated press uses the 10 or 20 step, and keyPressed clears accelerate
               // again at its end.
               accelerate = true;
               this.owner.keyPressed(lastKey);
            }
         }

      }
   }
}

/*
 * Full-screen cursor view over PaintCanvas3.backBuffer for picking a pixel colour; key 5 samples
 * it, and Back hands it to whichever PaintCanvas3 mode is active. keyPressed only shifts the
 * cursor and forces a repaint, and paint then scrolls or wraps the cursor and draws. A held key
 * starts a Timer that replays it every 100 ms, but only after paint has set repeatPending, so
 * repeats never outrun drawing. All state is static and is copied from PaintCanvas3 whenever
 * needsLayout is set.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class PaintCanvas5 extends Canvas
  implements CommandListener
{
  /**
   * scrollX and scrollY are the image coordinates of the view's corner, and the cursor is relative
   * to the view. The image pixel under the cursor is therefore (cursorX + scrollX, cursorY +
   * scrollY).
   */
  static int scrollY;
  static boolean keyHeld = false;
  static int cursorY;
  static int repeatKey;
  /**
   * Handshake with KeyRepeatTask: paint sets it at the end of each frame, and the task clears it
   * before replaying a key.
   */
  static boolean repeatPending = false;

  static String statusText;
  static String titleText;
  /**
   * While set, keyPressed ignores every key, Back included, and paint shows the title and status
   * text instead of the image. A screen size change clears it.
   */
  static boolean dialogOpen = false;
  static boolean colorPicked = false;
  static int cursorX;
  static int scrollX;
  static boolean needsLayout;
  /**
   * Pixels moved per press: 1 normally, rising to at most 20 during a timer-driven repeat.
   */
  static int moveStep;
  static int lineHeight;
  static int pickedColor;
  static int imageWidth;
  static int imageHeight;
  static int viewWidth;
  static int viewHeight;
  static int screenWidth;
  static int screenHeight;

  static boolean hintsVisible = true;

  static int styleIndex;
  static int holdCount = 0;
  static boolean showCrosshair = false;
  static int repeatCount;
  Timer repeatTimer;
  static boolean repeating = false;
  /**
   * run executes on the Timer thread and calls keyPressed there. That call's repaint makes paint
   * set repeatPending again, so the chain continues until keyReleased cancels the timer.
   */
  static class KeyRepeatTask extends TimerTask {
    private final PaintCanvas5 owner;

    KeyRepeatTask(PaintCanvas5 owner) {
      this.owner = owner;
    }

    public void run() {
      if (PaintCanvas5.repeatPending) {
        PaintCanvas5.repeatPending = false;

        PaintCanvas5.repeatCount += 1;
        boolean repeating = Painter.keypadVisible;
        // While Painter.keypadVisible is set, ticks up to toolbarRows only count and re-arm the
        // flag, delaying the first repeated move.
        if ((PaintCanvas5.repeatCount > 0) & repeating & (PaintCanvas5.repeatCount < MainCanvas2.toolbarRows)) {
          PaintCanvas5.repeatPending = true;
        } else {
          owner.keyPressed(PaintCanvas5.repeatKey);
        }
      }
    }
  }

  KeyRepeatTask repeatTask;

  public PaintCanvas5()
  {
    try
    {
      setFullScreenMode(true);
    }
    catch (Exception ignored)
    {
    }
    try
    {
      init();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void init()
    throws Exception
  {
    setCommandListener(this);
  }

  public void commandAction(Command command, Displayable displayable)
  {
  }

  public void keyPressed(int keyCode)
  {
    if (!dialogOpen) {
      if (keyHeld)
        holdCount += 1;
      else
        holdCount = 0;
      // Repeats accelerate: with toolbarRows 4 and repeatCount 10, (10 - 4) / 3 + 1 = 3 pixels per
      // step. The step is held between 1 and 20, and hitting the cap pulls repeatCount back to 60.
      if (repeating) {
        moveStep = ((repeatCount - MainCanvas2.toolbarRows) / 3 + 1);
        if (moveStep < 1)
          moveStep = 1;
        if (moveStep > 20) {
          moveStep = 20;
          repeatCount = 60;
        }
      } else {
        moveStep = 1;
      }
      if (keyCode == PaintCanvas3.keySoftRight) {
        hintsVisible = !hintsVisible; repaint(); serviceRepaints();
      } if (MainCanvas2.keyToAction(keyCode) == 5) {
        cursorX += moveStep; repaint(); serviceRepaints();
      } if (MainCanvas2.keyToAction(keyCode) == 2) {
        cursorX -= moveStep; repaint(); serviceRepaints();
      } if (MainCanvas2.keyToAction(keyCode) == 6) {
        cursorY += moveStep; repaint(); serviceRepaints();
      } if (MainCanvas2.keyToAction(keyCode) == 1) {
        cursorY -= moveStep; repaint(); serviceRepaints();
      } if (keyCode == 49) {
        cursorX -= moveStep; cursorY -= moveStep; repaint(); serviceRepaints();
      } if (keyCode == 51) {
        cursorX += moveStep; cursorY -= moveStep; repaint(); serviceRepaints();
      } if (keyCode == 55) {
        cursorX -= moveStep; cursorY += moveStep; repaint(); serviceRepaints();
      } if (keyCode == 57) {
        cursorX += moveStep; cursorY += moveStep; repaint(); serviceRepaints();
      } if (keyCode == 53) {
        // Key 5 samples in image coordinates by adding the scroll offset, and paint then shows the
        // value and swatch with the hints.
        pickedColor = PaintCanvas3.readCachedPixel(cursorX + scrollX, cursorY + scrollY); colorPicked = true; repaint(); serviceRepaints();
      } if (keyCode == 35) {
        // Key # shows the nested squares for one frame, because paint clears the flag after
        // drawing them.
        showCrosshair = true; repaint(); serviceRepaints();
      }
      if (keyCode == PaintCanvas3.keyBack) {
        // Stops any running repeat timer before the screen is left, using the same code 2000000
        // that pointerReleased tests.
        keyReleased(2000000);
        // Only the first mode flag found in this order is handled. It is cleared, and the matching
        // step counter or pending command is set for PaintCanvas3 before needsRedraw.
        if (PaintCanvas3.colorPickMode) {
          PaintCanvas3.colorPickMode = false;
          PaintCanvas3.alphaExportStep = 3;
          PaintCanvas3.needsRedraw = true;
          PngExportCanvas.transparentColor = pickedColor;
          TallaVex.display.setCurrent(TallaVex.workScreen);
        }
        else if (PaintCanvas3.invertView) {
          PaintCanvas3.invertView = false;
          PaintCanvas3.gifExportStep = 2;
          PaintCanvas3.needsRedraw = true;
          PaintCanvas.transparentColor = pickedColor;
          TallaVex.display.setCurrent(TallaVex.workScreen);
        }
        else if (PaintCanvas3.maskColorPick) {
          PaintCanvas3.maskColorPick = false;
          PaintCanvas3.transparencyStep = 2;
          PaintCanvas3.needsRedraw = true;
          PaintCanvas.transparentColor = pickedColor;
          TallaVex.display.setCurrent(TallaVex.workScreen);
        }
        else if (PaintCanvas3.maskPending) {
          PaintCanvas3.maskPending = false;
          PaintCanvas3.pendingCommand = "Создать маску2";
          PaintCanvas3.needsRedraw = true;
          TallaVex.display.setCurrent(TallaVex.workScreen);
        }
        else {
          // With no mode flag set, styleIndex 1 to 5 picks the pending command, and any other
          // index leaves pendingCommand unchanged.
          dialogOpen = false;
          if (styleIndex == 1)
            PaintCanvas3.pendingCommand = "Градиент4";
          if (styleIndex == 2)
            PaintCanvas3.pendingCommand = "Мозаика3";
          if (styleIndex == 3)
            PaintCanvas3.pendingCommand = "Звезды3";
          if (styleIndex == 4)
            PaintCanvas3.pendingCommand = "Снег3";
          if (styleIndex == 5)
            PaintCanvas3.pendingCommand = "Возгорание2";
          PaintCanvas3.needsRedraw = true;
          Display.getDisplay(TallaVex.instance).setCurrent(TallaVex.workScreen);
        }
      }
    }
  }

  public void keyReleased(int keyCode)
  {
    keyHeld = false;
    if (repeating) {
      try { repeatTimer.cancel(); } catch (Exception e) {  }
      repeatTimer = null;
      repeating = false;
    }
  }

  public void keyRepeated(int keyCode)
  {
    // Only the first platform repeat event starts a timer, and later ones are ignored while
    // repeating is true. The key is applied once straight away, with repeatCount reset to 0.
    if (!repeating) {
      repeatKey = keyCode;
      repeating = true;
      repeatTimer = new Timer();
      repeatTask = new KeyRepeatTask(this);
      repeatCount = 0;
      keyPressed(repeatKey);

      // keyPressed may already have called keyReleased (Back does), which nulls repeatTimer. The
      // task is therefore scheduled only if the repeat is still active.
      if (repeating) {
        repeatTimer.schedule(repeatTask, 100L, 100L);
      }
    }
  }

  protected void paint(Graphics graphics)
  {
    // After a touch release on the code 2000000 key, one paint redraws only the keypad.
    if (MainCanvas2.pendingRelease) {
      MainCanvas2.pendingRelease = false;
      Painter.drawKeypad(graphics);
    }
    else {
      if (((PaintCanvas3.lastWidth != getWidth() ? 1 : 0) | (PaintCanvas3.lastHeight != getHeight() ? 1 : 0)) != 0) {
        PaintUtils.setViewSize(getWidth(), getHeight());
        needsLayout = true;
        dialogOpen = false;
      }
      if (dialogOpen) {
        Painter.drawTitleWithIcon(graphics, titleText, PaintCanvas3.dialogIcon);

        graphics.drawImage(MenuCanvas.menuIcons[3], 5, Painter.getSmallFontHeight() + 6, 20);
        Painter.drawSmallShadowText(graphics, statusText, screenWidth - 3, 35, 24, 0, 0, 0, true);
      }
      else {
        // The view size is the smaller of image and canvas on each axis, so a 300-wide image on a
        // 240-wide canvas gets viewWidth 240. The cursor starts at PaintCanvas3's cursor plus its
        // offset.
        if (needsLayout) {
          needsLayout = false;
          cursorX = (PaintCanvas3.cursorX2 + PaintCanvas3.offsetX);
          cursorY = (PaintCanvas3.cursorY2 + PaintCanvas3.offsetY);
          scrollX = 0;
          scrollY = 0;
          pickedColor = 300;
          colorPicked = false;
          imageWidth = PaintCanvas3.imageWidth;
          imageHeight = PaintCanvas3.imageHeight;
          screenWidth = PaintCanvas3.canvasWidth;
          screenHeight = PaintCanvas3.canvasHeight;
          lineHeight = PaintCanvas3.cellHeight2;

          if (PaintCanvas3.imageWidth < PaintCanvas3.canvasWidth + 1)
            viewWidth = PaintCanvas3.imageWidth;
          else
            viewWidth = PaintCanvas3.canvasWidth;
          if (PaintCanvas3.imageHeight < PaintCanvas3.canvasHeight + 1)
            viewHeight = PaintCanvas3.imageHeight;
          else {
            viewHeight = PaintCanvas3.canvasHeight;
          }
        }
        // Moving past an edge scrolls the image; past the image edge the cursor wraps around
        if (cursorX < 0) {
          // Take imageWidth 300 and viewWidth 240. With scrollX 2 and cursorX -3 the sum is -1, so
          // the cursor wraps to 239 and scrollX becomes 300 - 239 - 1 = 60, showing the right end
          // of the image. With scrollX 50 it simply scrolls to 47.
          if (scrollX + cursorX < 0) {
            cursorX = (viewWidth - 1);
            scrollX = (PaintCanvas3.imageWidth - cursorX - 1);
          } else {
            scrollX += cursorX;
            cursorX = 0;
          }
        }
        if (cursorX > viewWidth - 1) {
          // Moving right from scrollX 50, cursorX 242 is within 299 - 50 = 249, so scrollX becomes
          // 53 and cursorX 239. cursorX 250 exceeds that limit, so both wrap to 0.
          if (cursorX > PaintCanvas3.imageWidth - 1 - scrollX) {
            cursorX = 0;
            scrollX = 0;
          } else {
            scrollX = (scrollX + cursorX - (viewWidth - 1));
            cursorX = (viewWidth - 1);
          }
        }
        if (cursorY < 0) {
          if (scrollY + cursorY < 0) {
            cursorY = (viewHeight - 1);
            scrollY = (PaintCanvas3.imageHeight - cursorY - 1);
          } else {
            scrollY += cursorY;
            cursorY = 0;
          }
        }
        if (cursorY > viewHeight - 1) {
          if (cursorY > PaintCanvas3.imageHeight - 1 - scrollY) {
            cursorY = 0;
            scrollY = 0;
          } else {
            scrollY = (scrollY + cursorY - (viewHeight - 1));
            cursorY = (viewHeight - 1);
          }
        }

        graphics.setColor(196, 196, 196);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Clipping to the image size keeps a smaller image from covering the grey fill. setClip
        // then restores the full screen for the overlays.
        graphics.clipRect(0, 0, imageWidth, imageHeight);
        graphics.drawImage(PaintCanvas3.backBuffer, 0 - scrollX, 0 - scrollY, 20);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(PaintCanvas3.pickContrastColor(PaintCanvas3.readCachedPixel(cursorX, cursorY)));
        PaintCanvas3.drawBrushDots(graphics, cursorX, cursorY, 1);

        if (hintsVisible) {
          if ((PaintCanvas3.invertView | PaintCanvas3.maskColorPick | PaintCanvas3.colorPickMode | PaintCanvas3.maskPending)) {
            Painter.drawPlainShadowText(graphics, Strings.get(29), screenWidth / 2, 5, 17, 0, 0, 0, true);
            Painter.drawPlainShadowText(graphics, Strings.get(30), screenWidth / 2, lineHeight + 5, 17, 0, 0, 0, true);
          } else {
            Painter.drawPlainShadowText(graphics, Strings.get(32), screenWidth / 2, 5, 17, 0, 0, 0, true);
            Painter.drawPlainShadowText(graphics, Strings.get(33), screenWidth / 2, lineHeight + 5, 17, 0, 0, 0, true);
          }
          Painter.drawPlainShadowText(graphics, Strings.get(31), screenWidth / 2, lineHeight * 2 + 5, 17, 0, 0, 0, true);
          if (colorPicked) {
            if (PaintCanvas3.dualBuffer)
              Painter.drawPlainShadowText(graphics, Integer.toString(PaintCanvas3.toUnsignedByte(pickedColor)), 5, lineHeight * 3 + 5, 20, 0, 0, 0, true);
            else {
              Painter.drawPlainShadowText(graphics, ColorPickerCanvas.colorToHex(pickedColor), 5, lineHeight * 3 + 5, 20, 0, 0, 0, true);
            }
            graphics.setColor(PaintCanvas3.packPaletteColor(pickedColor));
            graphics.fillRect(screenWidth * 17 / 20, lineHeight * 3 + 5, screenWidth / 10, lineHeight);
            // The swatch outline is drawn solid yellow, then dotted blue on top (stroke 1 is
            // DOTTED), leaving alternating yellow and blue. Stroke 0 restores SOLID.
            graphics.setColor(255, 255, 0);
            graphics.drawRect(screenWidth * 17 / 20, lineHeight * 3 + 5, screenWidth / 10, lineHeight);
            graphics.setColor(0, 0, 255);
            graphics.setStrokeStyle(1);
            graphics.drawRect(screenWidth * 17 / 20, lineHeight * 3 + 5, screenWidth / 10, lineHeight);
            graphics.setStrokeStyle(0);
          }
          Painter.drawSoftKeysShadowed(graphics, "", true, Strings.get(15), true);
        }
      }
      if (showCrosshair) {
        showCrosshair = false;
        graphics.setColor(255, 0, 0);
        graphics.drawRect(cursorX - 2, cursorY - 2, 4, 4);

        graphics.setColor(0, 255, 0);
        graphics.drawRect(cursorX - 4, cursorY - 4, 8, 8);

        graphics.setColor(0, 0, 255);
        graphics.drawRect(cursorX - 6, cursorY - 6, 12, 12);

        graphics.setColor(0, 0, 0);
        graphics.drawRect(cursorX - 1, cursorY - 1, 2, 2);

        graphics.drawRect(cursorX - 3, cursorY - 3, 6, 6);

        graphics.drawRect(cursorX - 5, cursorY - 5, 10, 10);
      }
      Painter.drawKeypad(graphics);
      repeatPending = true;
    }
  }

  public void pointerPressed(int x, int y)
  {
    int key = Painter.getKeyFromPoint(x, y);
    // Touch keys 1 to 9 except 5 go through keyRepeated, so a held touch keeps moving until
    // pointerReleased. Every other key acts once.
    if (((key != 53 ? 1 : 0) & (key > 48 ? 1 : 0) & (key <= 57 ? 1 : 0)) != 0)
      keyRepeated(key);
    else {
      keyPressed(key);
    }

    // The bottom band, one small-font line tall, acts as soft keys: the left two fifths send
    // keyLeftSoft, the right fifth keyBack, and the middle keyCancel. On a 240-wide canvas that
    // means x below 96 and above 192. These fire after the keypad key above.
    if (((x < PaintCanvas3.canvasWidth ? 1 : 0) & (y < PaintCanvas3.canvasHeight ? 1 : 0)) != 0) {
      int softKeyTop = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
      if (((y >= softKeyTop ? 1 : 0) & (x < PaintCanvas3.canvasWidth * 2 / 5 ? 1 : 0)) != 0) {
        keyPressed(PaintCanvas3.keyLeftSoft);
        keyReleased(PaintCanvas3.keyLeftSoft);
      }
      else if (((y >= softKeyTop ? 1 : 0) & (x > PaintCanvas3.canvasWidth * 4 / 5 ? 1 : 0)) != 0) {
        keyPressed(PaintCanvas3.keyBack);
        keyReleased(PaintCanvas3.keyBack);
      }
      else if (y >= softKeyTop) {
        keyPressed(PaintCanvas3.keyCancel);
        keyReleased(PaintCanvas3.keyCancel);
      }
    }
  }

  public void pointerReleased(int x, int y)
  {
    // Ends any touch-driven repeat. A release on the code 2000000 key also makes the next paint
    // redraw only the keypad.
    keyReleased(Painter.getKeyFromPoint(x, y));
    if (Painter.getKeyFromPoint(x, y) == 2000000) {
      MainCanvas2.pendingRelease = true;
      repaint();
      serviceRepaints();
    }
  }
}

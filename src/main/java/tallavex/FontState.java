/*
 * Implements a full-screen text-placement and font-style editor that draws over the current
 * picture. keyPressed toggles style flags, changes size, spacing or anchors, and moves a cursor,
 * then repaints. paint resets the style state when needsRedraw is set, scrolls the image so the
 * cursor stays in view, and renders textContent with either a native Font or BitmapFont, plus a
 * status overlay. Holding a key starts a Timer whose KeyRepeatTask calls keyPressed again with a
 * growing step, paced by the frameReady flag that paint sets. printMode turns it into a centered
 * style preview on white, and the soft keys and 0 return control to TallaVex.workScreen through
 * PaintCanvas3.setScreen.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class FontState extends Canvas implements CommandListener
{
  static Displayable       previousDisplay;
  
  static Image             backBuffer;
  static int               viewWidth;
  static int               viewHeight;

  /**
   * Scroll offset of the image inside the view, added to posX/posY to get image coordinates such
   * as the ones shown in the overlay.
   */
  static int               scrollX;
  static int               scrollY;
  /**
   * Cursor position in view coordinates; paint pulls it back inside the view while the image can
   * still scroll.
   */
  static int               posX;  
  static int               posY;

  static boolean           italicOn;
  static boolean           keyHeld = false;
  /**
   * Vertical shift for bitmap text, set to minus the glyph height for a BOTTOM anchor.
   */
  static int               textOffsetY;
  static int               pendingX;
  static int               pendingY;
  static int               lineHeight;
  static String            textContent = "";
  static boolean           printMode = false;
  /**
   * Despite its name, textAlign holds a Font face constant and fontStyle holds a Font size
   * constant; fontFlags is rebuilt on each key press from boldOn, italicOn and underlineOn as 1, 2
   * and 4, which match the MIDP STYLE_BOLD, STYLE_ITALIC and STYLE_UNDERLINED bits.
   */
  static int               anchorH, anchorV, textAlign, fontFlags, fontStyle;

  static TextBox           textBox;
  static boolean           editMode;
  static boolean           boldOn;
  static int               textShiftX;
  static boolean           underlineOn;
  static int               scaleFactor = 1;
  static int               charSpacing = 0;   // tracking (sp)
  static int               glyphCount;
  static int               lineSpacing = 0;   // leading (ln)

  static int               menuColor;
  String                   labelText;
  
  static boolean           needsRedraw = true;
  static boolean           showOverlay = true;

  static int               holdTicks = 0;

  static boolean           reserved = false;

  Timer                    repeatTimer;
  KeyRepeatTask            repeatTask;
  static int               repeatKey = 0;
  static boolean           repeating = false;
  /**
   * repeatStep is the pixel step used for cursor moves; repeatCount counts timer ticks since the
   * repeat began.
   */
  static int               repeatStep;
  static int               repeatCount;
  /**
   * Set at the end of paint and cleared by KeyRepeatTask, so a repeated key fires at most once per
   * painted frame.
   */
  static boolean           frameReady = false;

  /**
   * Full-screen mode is optional; if the device refuses it, the canvas still works at its normal
   * size.
   */
  public FontState() {
    try {
      setFullScreenMode(true);
    } catch (Exception e) { /* fullscreen not supported - ignore */ }
    try {
      init();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void init() throws Exception {

	needsRedraw = true;

    setCommandListener(this);
  }

  public void commandAction(Command command, Displayable displayable) {
  }

  /**
   * A press is handled as an exit (left soft or back key) or as a style and move edit. The right
   * soft key also falls through into the edit branch, where it changes no style and only repaints
   * again.
   */
  public void keyPressed(int keyCode) {

	if (keyCode == PaintCanvas3.keySoftRight) {
      
	  showOverlay = !showOverlay;
        
	  repaint();
	  serviceRepaints();
    }

    // Handle back key and left soft key
    if (keyCode == PaintCanvas3.keyLeftSoft | keyCode == PaintCanvas3.keyBack) {

      if (keyCode == PaintCanvas3.keyLeftSoft) {
        // keyReleased ignores its argument, so any value stops an active key repeat before the
        // screen changes.
        keyReleased((int) 2e6);

        editMode = true;

        PaintCanvas3.needsRedraw = true;

        PaintCanvas3.flushState = "";
        PaintCanvas3.setScreen(TallaVex.workScreen);
      } else {
        if (!printMode) {
          if (keyCode == PaintCanvas3.keyBack) {
            keyReleased((int) 2e6);

            // Records whether the editor was already in edit mode before it is forced on, so the
            // work screen can tell a first exit from a later one.
            PaintCanvas3.animate = editMode;

            editMode = true;

            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.textPending = true;

            PaintCanvas3.flushState = "";
            PaintCanvas3.setScreen(TallaVex.workScreen);
          }
        } else {
          if (keyCode == PaintCanvas3.keyBack) {
            keyReleased((int) 2e6);

            PaintCanvas3.pendingCommand = "Выбрали стиль";
            PaintCanvas3.flushState = "";
            PaintCanvas3.setScreen(TallaVex.workScreen);
          }
        }
      }
    } else {
      
      // Flags are rebuilt from the toggles on every press, so a toggle set on an earlier press
      // stays in effect.
      fontFlags = 0;
      
      // bold
      if (keyCode == Canvas.KEY_NUM1) {
        boldOn = !boldOn;
      }
      if (boldOn)
        fontFlags++;

      // Italic, underline and face only apply to native fonts. With a bitmap font loaded, keys 2
      // to 6 instead control scale and spacing.
      if (!BitmapFont.loaded | printMode) {
        // italic
        if (keyCode == Canvas.KEY_NUM2)
          italicOn = !italicOn;

        if (italicOn)
          fontFlags += 2;

        // underline
        if (keyCode == Canvas.KEY_NUM3) {
          underlineOn = !underlineOn;
        }

        if (underlineOn)
          fontFlags += 4;

        // font face
        if (keyCode == Canvas.KEY_NUM4) textAlign = Font.FACE_SYSTEM;
        if (keyCode == Canvas.KEY_NUM5) textAlign = Font.FACE_MONOSPACE;
        if (keyCode == Canvas.KEY_NUM6) textAlign = Font.FACE_PROPORTIONAL;

      } else {
        // update text scale (cyclical)
        if (keyCode == Canvas.KEY_NUM2) {
          // Scale cycles 1 to 5; for example 5 becomes 6 and wraps back to 1.
          scaleFactor++;
          if (scaleFactor > 5)
            scaleFactor = 1;
        }

        // character and line spacing
        if (keyCode == Canvas.KEY_NUM6) {
          lineSpacing++;
        }
        if (keyCode == Canvas.KEY_NUM4)
          charSpacing--;
        if (keyCode == Canvas.KEY_NUM5)
          charSpacing++;
        if (keyCode == Canvas.KEY_NUM3)
          lineSpacing--;
      }

      // update text size (small -> medium -> large -> small)
      if (keyCode == Canvas.KEY_NUM7) {
        // Any size other than the three Font constants is left unchanged by key 7.
        if (fontStyle == Font.SIZE_SMALL) {
          fontStyle = Font.SIZE_MEDIUM;
        } else if (fontStyle == Font.SIZE_MEDIUM) {
          fontStyle = Font.SIZE_LARGE;
        } else if (fontStyle == Font.SIZE_LARGE) {
          fontStyle = Font.SIZE_SMALL;
        }
      }

      // holding key
      if (keyHeld) {
        // holdTicks counts presses while keyHeld is set; keyReleased clears keyHeld, and nothing
        // in this class sets it to true.
        holdTicks++;
      } else {
        holdTicks = 0;
      }
      
      if (repeating) {
        // the longer a key repeats, the bigger the step
        repeatStep = (repeatCount - MainCanvas2.toolbarRows) / 3 + 1;
        if (repeatStep < 1)
          repeatStep = 1;
        if (repeatStep > 20) {
          repeatStep = 20; repeatCount = 60;
        }
      } else {
        repeatStep = 1;
      }
      
      if (!printMode) {
        // move text position
        if (keyCode == PaintCanvas3.keyUp) posY -= repeatStep;
        if (keyCode == PaintCanvas3.keyDown) posY += repeatStep;
        if (keyCode == PaintCanvas3.keyLeft) posX -= repeatStep;
        if (keyCode == PaintCanvas3.keyRight) posX += repeatStep;

        // cycle horizontal anchor
        if (keyCode == Canvas.KEY_NUM8) {
          if (anchorH == Graphics.RIGHT)
            anchorH = Graphics.LEFT;
          else {
            // HCENTER is tested before LEFT so a LEFT anchor moves only one place per press.
            // Testing LEFT first would turn it into HCENTER and then at once into RIGHT. The cycle
            // is LEFT, HCENTER, RIGHT, LEFT.
            if (anchorH == Graphics.HCENTER)
              anchorH = Graphics.RIGHT;
            if (anchorH == Graphics.LEFT)
              anchorH = Graphics.HCENTER;
          }
        }

        // toggle vertical anchor
        if (keyCode == Canvas.KEY_NUM9) {
          if (anchorV == Graphics.TOP)
            anchorV = Graphics.BOTTOM;
          else
            anchorV = Graphics.TOP;
        }

        // key 0 in edit mode hands the text command to the work screen
        if (editMode & keyCode == Canvas.KEY_NUM0) {
            
          // Stops the key repeat before handing over, so the timer does not go on calling
          // keyPressed on a screen that is no longer shown.
          keyReleased((int) 2e6);
          PaintCanvas3.pendingCommand = "tt";

          if (MainCanvas2.compactLayout)
            PaintCanvas3.flushState = "flush";

          PaintCanvas3.needsRedraw = true;
          PaintCanvas3.setScreen(TallaVex.workScreen);
        } else {
          repaint();
          serviceRepaints();
        }
      } else {
        repaint();
        serviceRepaints();
      }
    }
  }

  /**
   * The key code is ignored: any release ends the held state and cancels the repeat timer. cancel
   * is wrapped because the timer may already be gone.
   */
  public void keyReleased(int keyCode) {

	keyHeld = false;

	// Timers
    if (repeating) {
      try {
        repeatTimer.cancel();
      } catch (Exception ex) { }
      repeatTimer = null;
      repeating = false;
    }
  }

  public void keyRepeated(int key) {

	// Only the first repeat event starts a timer; later ones from the platform are ignored while a
	// repeat is active.
	if (!repeating) {
      repeatKey = key;

      repeating = true;
      repeatTimer = new Timer();
      repeatTask = new KeyRepeatTask(this);

      repeatCount = 0;

      // Fires the key once at once, so a hold acts at least one time before the first 100 ms tick.
      keyPressed(repeatKey);

      // keyPressed may have ended the repeat itself, for example on an exit key that calls
      // keyReleased. In that case the new timer is not scheduled.
      if (repeating) {
        repeatTimer.schedule(repeatTask, 100L, 100L);
      }
    }
  }

  protected void paint(Graphics g) {
      
    // A pending keypad release only redraws the keypad and leaves the editor image as it is.
    if (MainCanvas2.pendingRelease) {
      MainCanvas2.pendingRelease = false;
      Painter.drawKeypad(g);
    } else {
      // canvas size changed
      if (PaintCanvas3.lastWidth != getWidth() |
          PaintCanvas3.lastHeight != getHeight()) {
        PaintUtils.setViewSize(getWidth(), getHeight());

        needsRedraw = true;
      }

      // set up text render
      if (!editMode & needsRedraw) {

        needsRedraw = false;

        lineHeight = Painter.getSmallFontHeight();

        posX = PaintCanvas3.panX2 + PaintCanvas3.offsetX;
        posY = PaintCanvas3.panY2 + PaintCanvas3.offsetY;

        scrollX = 0;
        scrollY = 0;

        anchorH = Graphics.LEFT;
        anchorV = Graphics.TOP;
        textAlign = Font.FACE_SYSTEM;
        fontFlags = 0;
        fontStyle = Font.SIZE_SMALL;

        boldOn = false;
        italicOn = false;
        underlineOn = false;

        backBuffer = Image.createImage(PaintCanvas3.imageWidth,
            PaintCanvas3.imageHeight);
        Graphics backGraphics = backBuffer.getGraphics();
        backGraphics.drawImage(
          PaintCanvas3.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // visible area is the smaller of image and canvas
        if (PaintCanvas3.imageWidth < PaintCanvas3.canvasWidth + 1) {
          viewWidth = PaintCanvas3.imageWidth;
        } else {
          viewWidth = PaintCanvas3.canvasWidth;
        }
        if (PaintCanvas3.imageHeight < PaintCanvas3.canvasHeight + 1) {
          viewHeight = PaintCanvas3.imageHeight;
        } else {
          viewHeight = PaintCanvas3.canvasHeight;
        }
      }
      if (needsRedraw) {
        needsRedraw = false;

        lineHeight = Painter.getSmallFontHeight();

        if (!printMode) {
          posX = PaintCanvas3.panX2 + PaintCanvas3.offsetX;
          posY = PaintCanvas3.panY2 + PaintCanvas3.offsetY;
        } else {
          // In print mode the preview text starts at the canvas center with a centered anchor
          // instead of at the pan origin.
          posX = PaintCanvas3.canvasWidth / 2;
          posY = PaintCanvas3.canvasHeight / 2;
        }

        scrollX = 0;
        scrollY = 0;

        if (!printMode) {
          anchorH = Graphics.LEFT;
          anchorV = Graphics.TOP;
        } else {
          anchorH = Graphics.HCENTER;
          anchorV = Graphics.TOP;
        }
        textAlign = Font.FACE_SYSTEM;
        fontFlags = 0;
        fontStyle = Font.SIZE_SMALL;

        boldOn = false;
        italicOn = false;
        underlineOn = false;

        // visible area is the smaller of image and canvas
        if (PaintCanvas3.imageWidth < PaintCanvas3.canvasWidth + 1) {
          viewWidth = PaintCanvas3.imageWidth;
        } else {
          viewWidth = PaintCanvas3.canvasWidth;
        }
        if (PaintCanvas3.imageHeight < PaintCanvas3.canvasHeight + 1) {
          viewHeight = PaintCanvas3.imageHeight;
        } else {
          viewHeight = PaintCanvas3.canvasHeight;
        }
      }

      // render editor
      if (!needsRedraw) {

        pendingX = posX;
        pendingY = posY;

        // смещение по границам
        if (pendingX < 0 & pendingX + scrollX >= 0) {
          scrollX += pendingX;
          pendingX = 0;
        }
        if (pendingX > viewWidth - 1 &
            pendingX <= PaintCanvas3.imageWidth - 1 - scrollX) {
          scrollX += pendingX - (viewWidth - 1);
          pendingX = viewWidth - 1;
        }
        if (pendingY < 0 & pendingY + scrollY >= 0) {
          scrollY += pendingY;
          pendingY = 0;
        }
        if (pendingY > viewHeight - 1 &
            pendingY <= PaintCanvas3.imageHeight - 1 - scrollY) {
          scrollY += pendingY - (viewHeight - 1);
          pendingY = viewHeight - 1;
        }
        
        posX = pendingX;
        posY = pendingY;

        // draw image scroll
        if (!printMode) {
          // erase background
          g.setColor(0xc4c4c4);
          g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);

          // The image is drawn at the negative scroll offset and clipped to its own bounds, so the
          // grey fill shows around an image smaller than the canvas.
          g.clipRect(0 - scrollX, 0 - scrollY, PaintCanvas3.imageWidth,
              PaintCanvas3.imageHeight);
          g.drawImage(PaintCanvas3.backBuffer, 0 - scrollX,
              0 - scrollY, Graphics.TOP | Graphics.LEFT);

          PaintUtils.drawGuides(g, 0 - scrollX,
              0 - scrollY, PaintCanvas3.imageWidth,
              PaintCanvas3.imageHeight, scrollX, scrollY, 1);
        } else {
          // erase background
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
        }
        g.setClip(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);

        // text color
        if (!printMode) {
          g.setColor(PaintCanvas3.packPaletteColor(PaintCanvas3.brushColor));
        } else {
          g.setColor(0x000000); // text temp black color
        }

        g.setFont(Font.getFont(textAlign, fontFlags, fontStyle));

        if (!printMode) {
          // Edit-mode text is clipped to the rectangle that starts at the origin and spans
          // gridStep by mapHeight, shifted by the scroll.
          g.clipRect(PaintCanvas3.originX - scrollX,
              PaintCanvas3.originY - scrollY, PaintCanvas3.gridStep,
              PaintCanvas3.mapHeight);
        }

        if (!BitmapFont.loaded | printMode) {
          // native
          g.drawString(textContent, posX, posY,
			anchorH | anchorV | PaintCanvas3.anchorIndex);
          
        } else {
          
          textShiftX = 0;
          textOffsetY = 0;

          if (anchorH == Graphics.HCENTER) {
            // centered
            textShiftX = (BitmapFont.measureWidthDoubled(textContent,
                (fontFlags & Font.STYLE_BOLD) != 0, 
                editMode, italicOn)
                + (textContent.length() - 1) * charSpacing)
                * -1 / 2;
          }
          if (anchorH == Graphics.RIGHT) {
            // right border
            textShiftX = (BitmapFont.measureWidthDoubled(textContent,
                (fontFlags & Font.STYLE_BOLD) != 0, 
                editMode, italicOn)
                + (textContent.length() - 1) * charSpacing)
                * -1;
          }

          if (anchorV == Graphics.BOTTOM) {
            textOffsetY = BitmapFont.glyphHeight * -1;
          }

          String text = textContent;
                
          // Bitmap text takes only the bold flag from fontFlags; italicOn is used only when
          // measuring the width for centered or right alignment.
          BitmapFont.drawText(g, text, posX + textShiftX, posY + textOffsetY,
        		(fontFlags & Font.STYLE_BOLD)!=0, 
                charSpacing, lineSpacing, scaleFactor,
                editMode);
        }

        if (!printMode) {
          // reset clip
          g.setClip(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
        }

        // draw top
        if (showOverlay) {
          // The overlay is drawn only while showOverlay is on, which the right soft key toggles.
          if (!printMode) {
            // draw top caption
            if (editMode) {
              Painter.drawPlainShadowText(g, Strings.get(291),
                  PaintCanvas3.canvasWidth / 2, 2, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, true);
            } else {
              Painter.drawPlainShadowText(g, Strings.get(292),
                  PaintCanvas3.canvasWidth / 2, 2, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, true);
            }
          } else {
            // print style editor
            Painter.drawPlainShadowText(g, Strings.get(593),
                PaintCanvas3.canvasWidth / 2, 2, Graphics.TOP | Graphics.HCENTER, 0, 0, 0, true);
          }

          // draw cursor coordinates
          if (!printMode) {
            // Shows the cursor in image coordinates by adding back the scroll offset.
            Painter.drawPlainShadowText(g,
                 Integer.toString(posX + scrollX) + ";" + Integer.toString(posY + scrollY),
                PaintCanvas3.canvasWidth - 5, 17,
                Graphics.TOP | Graphics.RIGHT, 0, 0, 0, true);
          }

          if (!BitmapFont.loaded | printMode) {
        	  
            // draw underline
            if (underlineOn) {
              // Active toggles are drawn in black (0) and inactive ones in grey (128). Their
              // labels sit in columns one, two and three widths of "W" in from the right edge.
              menuColor = 0;
            } else {
              menuColor = 128;
            }
            Painter.drawPlainShadowText(g, Strings.get(293),
                PaintCanvas3.canvasWidth - Painter.getStringWidth("W"), lineHeight + 17,
                Graphics.TOP | Graphics.HCENTER, menuColor, menuColor, menuColor, underlineOn);

            // draw italic
            if (italicOn) {
              menuColor = 0;
            } else {
              menuColor = 128;
            }
            Painter.drawPlainShadowText(g, Strings.get(294),
                PaintCanvas3.canvasWidth - Painter.getStringWidth("W") * 2, lineHeight + 17,
                Graphics.TOP | Graphics.HCENTER, menuColor, menuColor, menuColor, italicOn);

          } else{
            // print scale factor
            menuColor = 0;
            // With a bitmap font the italic and underline slots show the current scale instead;
            // the italicOn argument still controls that label's last parameter.
            Painter.drawPlainShadowText(g, "x" + String.valueOf(scaleFactor),
                PaintCanvas3.canvasWidth - 2, lineHeight + 17, Graphics.TOP | Graphics.RIGHT,
                menuColor, menuColor, menuColor, italicOn);
          }

          // draw bold
          if (boldOn) {
            menuColor = 0;
          } else {
            menuColor = 128;
          }
          Painter.drawPlainShadowText(g, Strings.get(295),
              PaintCanvas3.canvasWidth - Painter.getStringWidth("W") * 3, lineHeight + 17, Graphics.TOP
                  | Graphics.HCENTER, menuColor, menuColor, menuColor, boldOn);

          // draw font face
          if (!BitmapFont.loaded | printMode) {
            if (textAlign == Font.FACE_SYSTEM) labelText = Strings.get(296);
            if (textAlign == Font.FACE_MONOSPACE) labelText = Strings.get(297);
            if (textAlign == Font.FACE_PROPORTIONAL) labelText = Strings.get(298);

            Painter.drawPlainShadowText(g, labelText, PaintCanvas3.canvasWidth - 5, lineHeight * 2
                + 17, Graphics.TOP | Graphics.RIGHT, 0, 0, 0, true);
          } else {
            // print charSpacing lineSpacing
            Painter.drawPlainShadowText(g, charSpacing + " " + lineSpacing,
                PaintCanvas3.canvasWidth - 5, lineHeight * 2 + 17, Graphics.TOP | Graphics.RIGHT, 0,
                0, 0, true);
          }

          // draw font size
          if (!BitmapFont.loaded | printMode) {
            if (fontStyle == Font.SIZE_SMALL) labelText = Strings.get(299);
            if (fontStyle == Font.SIZE_MEDIUM) labelText = Strings.get(300);
            if (fontStyle == Font.SIZE_LARGE) labelText = Strings.get(301);

            Painter.drawPlainShadowText(g, labelText, PaintCanvas3.canvasWidth - 5, lineHeight * 3
                + 17, Graphics.TOP | Graphics.RIGHT, 0, 0, 0, true);
          }

          // draw anchor
          labelText = "";
          if (!printMode) {
            if (anchorH == Graphics.LEFT) labelText += Strings.get(302);
            if (anchorH == Graphics.HCENTER) labelText += Strings.get(303);
            if (anchorH == Graphics.RIGHT) labelText += Strings.get(304);
            if (anchorV == Graphics.TOP) labelText += Strings.get(305);
            if (anchorV == Graphics.BOTTOM) labelText += Strings.get(306);

            Painter.drawPlainShadowText(g, labelText, PaintCanvas3.canvasWidth - 5, lineHeight * 4
                + 17, Graphics.TOP | Graphics.RIGHT, 0, 0, 0, true);
          }

          // draw soft buttons
          Painter.drawSoftKeysShadowed(g, Strings.get(14), true,
        		  Strings.get(15), true);
        }
      }

      // The keypad is drawn last so it sits above the editor, whatever else this frame drew.
      Painter.drawKeypad(g);
      
      // Allows KeyRepeatTask to fire its next repeated key now that this frame is painted.
      frameReady = true;
    }
  }

  public void pointerPressed(final int x, final int y) {

	int key = Painter.getKeyFromPoint(x, y);

    // ordinary keys repeat while held, soft keys and 0 fire once
	if (key != PaintCanvas3.keyLeftSoft & key != 48 & key != PaintCanvas3.keyBack) {
      keyRepeated(key);
    } else {
      keyPressed(key);
    }

    if (x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight) {
      // On-screen soft keys
      int row = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();

      // separate zones for some soft keys
      if (y >= row & x < PaintCanvas3.canvasWidth * 2 / 5) {
        keyPressed(PaintCanvas3.keyLeftSoft);
        keyReleased(PaintCanvas3.keyLeftSoft);
      } else if (y >= row & x > PaintCanvas3.canvasWidth * 4 / 5) {
        keyPressed(PaintCanvas3.keyBack);
        keyReleased(PaintCanvas3.keyBack);
      } else if (y >= row) {
        keyPressed(PaintCanvas3.keyCancel);
        keyReleased(PaintCanvas3.keyCancel);
      }
    }
  }

  public void pointerReleased(int x, int y) {
    // Release key
    keyReleased(Painter.getKeyFromPoint(x, y));

    // redraw the on-screen keypad
    if (Painter.getKeyFromPoint(x, y) == (int) 2e6) {
      MainCanvas2.pendingRelease = true;

      repaint();
      serviceRepaints();
    }
  }
  
  /**
   * Runs every 100 ms on the Timer thread and calls keyPressed on the canvas from there. It shares
   * all state through the static fields.
   */
  static class KeyRepeatTask extends TimerTask {
    private final FontState fontState;

    KeyRepeatTask(FontState fs) {
      fontState = fs;
    }

    public void run() {

      // Ticks that come before the last frame is painted are dropped, so repeats never queue up
      // faster than the screen redraws.
      if (frameReady) {
        frameReady = false;
        
        repeatCount++;
        // skip the first ticks while the keypad is visible
        if (repeatCount > 0 &
        	Painter.keypadVisible & repeatCount < MainCanvas2.toolbarRows) {
          frameReady = true;
        } else {
          // fire the repeated key
          fontState.keyPressed(repeatKey);
        }
      }
    }

  }
}

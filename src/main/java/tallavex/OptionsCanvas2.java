/*
 * Shows one option screen with a title, a description line and two radio choices, selected by the
 * static mode, and hands the choice to the paint screen's shared state. Keys mapped to actions 1
 * or 6, or taps on the two rows, set toggleValue. Back or cancel then copies it into PaintCanvas3
 * fields and usually queues a pendingCommand for the work screen. Modes 17 and 18 form a two-step
 * start sequence: 17 fixes colours and buffer mode and reopens this screen as 18, and 18 sizes the
 * buffers and opens the menu or a resize screen. Because all option fields are static, a new
 * instance picks up the mode and toggle left by the previous one.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class OptionsCanvas2 extends Canvas implements CommandListener
{
  /**
   * Chooses the texts in paint and the action taken on back or cancel; values 0–18 are handled,
   * and any other value shows empty texts.
   */
  static int mode=0;
  /**
   * true selects the first radio item and false the second.
   */
  static boolean toggleValue = true;
  /**
   * When set, the next paint shows a help line instead of the options, then clears this flag.
   */
  static boolean showHelp = false;
  /**
   * brushSize and canvasLimit are only shown, in the third line of mode 11.
   */
  static int brushSize = 8;
  static int canvasLimit = 256;
  
  
  public OptionsCanvas2()
  {
    try
    { setFullScreenMode(true); }
    catch (Exception e) {}
    try
    { setup(); }
    catch (Exception ex)
    { ex.printStackTrace(); }
  }
  
  private void setup()
    throws Exception
  {
    setCommandListener(this);
  }
  
  public void commandAction(Command c, Displayable d) {}
  
  public void keyPressed(int keyCode)
  {
    // Actions 1 and 6 flip the choice, so the same key moves between the two radio items.
    if (MainCanvas2.keyToAction(keyCode) == 1 | MainCanvas2.keyToAction(keyCode) == 6)
    {
      this.toggleValue = !this.toggleValue;
      repaint();
      serviceRepaints();
    }
    // Back and cancel are the keys that apply the choice; each mode below sets its own
    // PaintCanvas3 fields.
    if ((keyCode == PaintCanvas3.keyBack) |  (keyCode == PaintCanvas3.keyCancel))
    {
      PaintCanvas3.needsRedraw = true;
      if (this.mode == 0) { PaintCanvas3.pendingCommand = "\u041e\u0433\u0440\u0430\u043d\u043a\u04302"; }
      if (this.mode == 1)
      {
        PaintCanvas3.textVisible = this.toggleValue;
        PaintCanvas3.pendingCommand = "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04422";
      }
      if (this.mode == 2) { PaintCanvas3.pendingCommand = "\u0421\u0432\u0435\u0447\u0435\u043d\u0438\u04352"; }
      if (this.mode == 3) { PaintCanvas3.pendingCommand = "3D2"; }
      if (this.mode == 4) { PaintCanvas3.pendingCommand = "\u0421\u043a\u0430\u043d\u043b\u0430\u0439\u043d2"; }
      // Modes 5 and 10 only store the flag and queue no command.
      if (this.mode == 5) { PaintCanvas3.adaptEnabled = this.toggleValue; }
      if (this.mode == 10) { PaintCanvas3.adaptiveColor = this.toggleValue; }
      // Mode 11 repaints before leaving, then sets gifExportStep to 3 instead of queuing a
      // command.
      if (this.mode == 11)
      { 
          repaint();
          serviceRepaints();
          PaintCanvas3.gifExportStep = 3;
      }
      if (this.mode == 6)
      {
        PaintCanvas3.dragging = this.toggleValue;
        PaintCanvas3.pendingCommand = "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u04423";
      }
      if (this.mode == 7)
      {
        if (this.toggleValue) { PaintCanvas3.pendingCommand = "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c \u041b-\u041f"; } else {
          PaintCanvas3.pendingCommand = "\u041e\u0442\u0440\u0430\u0437\u0438\u0442\u044c \u0412-\u041d";
        }
      }
      if (this.mode == 8) { PaintCanvas3.pendingCommand = "\u041f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c2"; }
      if (this.mode == 9)
      {
        PaintCanvas3.dragging = this.toggleValue;
        PaintCanvas3.pendingCommand = "\u041c\u043e\u0437\u0430\u0438\u043a\u04302";
      }
      if (this.mode == 12)
      {
        PaintCanvas3.dragging = this.toggleValue;
        PaintCanvas3.pendingCommand = "\u0417\u0432\u0435\u0437\u0434\u044b25";
      }
      if (this.mode == 13)
      {
        PaintCanvas3.dragging = this.toggleValue;
        PaintCanvas3.pendingCommand = "\u0421\u043d\u0435\u043318";
      }
      if (this.mode == 14)
      {
        PaintCanvas3.gradientFlag = this.toggleValue;
        PaintCanvas3.pendingCommand = "\u0413\u0440\u0430\u0434\u0438\u0435\u043d\u044215";
      }
      if (this.mode == 15)
      {
        PaintCanvas3.smoothMode = this.toggleValue;
        PaintCanvas3.pendingCommand = "\u0421\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u04352";
      }
      if (this.mode == 16)
      {
        PaintCanvas3.dragging = this.toggleValue;
        PaintCanvas3.pendingCommand = "\u0412\u043e\u0437\u0433\u043e\u0440\u0430\u043d\u0438\u04354";
      }
      // Every mode except 17 and 18 returns to the work screen right after applying its choice.
      if ((this.mode != 17) & (this.mode != 18))
      {
        TallaVex.display.setCurrent(TallaVex.workScreen);
      }
      else
      {
        if (this.mode == 17)
        {
          // The second choice gives an opaque black main colour and an opaque white alternate
          // colour. The first gives 0 and -1 (all bits set).
          if (!this.toggleValue)
          {
            PaintCanvas3.brushColor = PaintCanvas3.argbOf(255, 0, 0, 0);
            PaintCanvas3.altBrushColor = PaintCanvas3.argbOf(255, 255, 255, 255);
          }
          else
          {
            PaintCanvas3.brushColor = 0;
            PaintCanvas3.altBrushColor = -1;
          }
          PaintCanvas3.dualBuffer = this.toggleValue;
          // The reopened screen starts on its first option because the static fields carry into
          // the new instance.
          this.toggleValue = true;
          this.mode = 18;
          PaintCanvas3.setScreen(new OptionsCanvas2());
          // Returning here stops the mode 18 checks below from running on this same key press.
          return;
        }
        if (this.mode == 18)
        {
          if (!this.toggleValue)
          {
            // Choosing the second option in mode 18 defers sizing to ResizeCanvas in its mode 5.
            ResizeCanvas.mode = 5;
            PaintCanvas3.setScreen(new ResizeCanvas());
            return;
          }
          // The upper row takes the screen size (rawWidth, rawHeight) as the buffer size before the
          // session starts.
          PaintCanvas3.clipW = MainCanvas2.rawWidth;
          PaintCanvas3.gradientEnd = MainCanvas2.rawHeight;
          // The session starts only after clipW and gradientEnd hold the screen size.
          PaintUtils.initSession();
          // Without dual buffering the row arrays are sized to the buffer. For example, a 240×320
          // screen gives 240-entry rowBuffer and clipboardData and a 320-entry cellValues; with
          // dual buffering all three are dropped.
          if (!PaintCanvas3.dualBuffer)
          {
            PaintCanvas3.rowBuffer = new int[PaintCanvas3.clipW];
            PaintCanvas3.clipboardData = new int[PaintCanvas3.clipW];
            PaintCanvas3.cellValues = new int[PaintCanvas3.gradientEnd];
          }
          else
          {
            PaintCanvas3.rowBuffer = null;
            PaintCanvas3.clipboardData = null;
            PaintCanvas3.cellValues = null;
          }
          PaintCanvas3.monoMode = 0;
          
          TallaVex.display.setCurrent(new MenuCanvas());
        }
      }
    }
    int pressed_key = keyCode;
    // Left soft key or fire leave without applying the choice, except in modes 17 and 18, where
    // they do nothing.
    if (((pressed_key == PaintCanvas3.keyLeftSoft ? true : false) |  (pressed_key == PaintCanvas3.keyFire ? true : false)) & ((this.mode != 17 ? true : false) & (this.mode != 18 ? true : false)))
    {
      PaintCanvas3.needsRedraw = true;
      TallaVex.display.setCurrent(TallaVex.workScreen);
    }
  }
  
  protected void paint(Graphics g)
  {
    if (MainCanvas2.pendingRelease)
    {
      MainCanvas2.pendingRelease = false;
      Painter.drawKeypad(g); return;
    }
    if ((PaintCanvas3.lastWidth != getWidth() ? true : false) | (PaintCanvas3.lastHeight != getHeight() ? true : false)) {
      PaintUtils.setViewSize(getWidth(), getHeight());
    }
    Painter.drawKeypad(g);
    
    String txt = "";
    String txt1 = "";
    String txt2 = "";
    String txt3 = "";
    // The first menu icon's width serves as the left indent of both radio items.
    int iconStep = MenuCanvas.menuIcons[0].getWidth();
    // Each mode picks a title, a description line and labels for the first and second choices.
    if (this.mode == 0)
    {
      txt = Strings.get(214);
      txt1 = Strings.get(307);
      txt2 = Strings.get(308);
      txt3 = Strings.get(309);
    }
    if (this.mode == 1)
    {
      txt = Strings.get(216);
      txt1 = Strings.get(310);
      txt2 = Strings.get(311);
      txt3 = Strings.get(312);
    }
    if (this.mode == 2)
    {
      txt = Strings.get(223);
      txt1 = Strings.get(313);
      txt2 = Strings.get(314);
      txt3 = Strings.get(315);
    }
    if (this.mode == 3)
    {
      txt = Strings.get(220);
      txt1 = Strings.get(307);
      txt2 = Strings.get(308);
      txt3 = Strings.get(309);
    }
    if (this.mode == 4)
    {
      txt = Strings.get(228);
      txt1 = Strings.get(316);
      txt2 = Strings.get(317);
      txt3 = Strings.get(318);
    }
    if (this.mode == 5)
    {
      txt = Strings.get(319);
      txt1 = Strings.get(316);
      txt2 = Strings.get(320);
      txt3 = Strings.get(321);
    }
    if (this.mode == 6)
    {
      txt = Strings.get(216);
      txt1 = Strings.get(322);
      txt2 = Strings.get(323);
      txt3 = Strings.get(324);
    }
    if (this.mode == 7)
    {
      txt = Strings.get(325);
      txt1 = Strings.get(326);
      txt2 = Strings.get(311);
      txt3 = Strings.get(312);
    }
    if (this.mode == 8)
    {
      txt = Strings.get(327);
      txt1 = Strings.get(328);
      txt2 = Strings.get(329);
      txt3 = Strings.get(330);
    }
    if (this.mode == 9)
    {
      txt = Strings.get(47);
      txt1 = Strings.get(322);
      txt2 = Strings.get(323);
      txt3 = Strings.get(324);
    }
    if (this.mode == 10)
    {
      txt = Strings.get(331);
      txt1 = Strings.get(332);
      txt2 = Strings.get(333);
      txt3 = Strings.get(334);
    }
    if (this.mode == 11)
    {
      txt = Strings.get(473);
      txt1 = Strings.get(474);
      txt2 = Strings.get(475);
      // Builds the third label from brushSize and canvasLimit, such as "8…(256…)" with the unit
      // strings 476 and 477.
      txt3 = String.valueOf(new StringBuffer(String.valueOf(Integer.toString(this.brushSize))).append(Strings.get(476)).append("(").append(Integer.toString(this.canvasLimit)).append(Strings.get(477)).append(")"));
    }
    if (this.mode == 12)
    {
      txt = Strings.get(219);
      txt1 = Strings.get(322);
      txt2 = Strings.get(323);
      txt3 = Strings.get(324);
    }
    if (this.mode == 13)
    {
      txt = Strings.get(459);
      txt1 = Strings.get(322);
      txt2 = Strings.get(323);
      txt3 = Strings.get(324);
    }
    if (this.mode == 14)
    {
      txt = Strings.get(216);
      txt1 = Strings.get(540);
      txt2 = Strings.get(541);
      txt3 = Strings.get(542);
    }
    if (this.mode == 15)
    {
      txt = Strings.get(224) ;
      txt1 = Strings.get(316);
      txt2 = Strings.get(554) ;
      txt3 = Strings.get(555) ;
    }
    if (this.mode == 16)
    {
      txt = Strings.get(556);
      txt1 = Strings.get(558);
      txt2 = Strings.get(559);
      txt3 = Strings.get(560);
    }
    if (this.mode == 17)
    {
      txt = Strings.get(561);
      txt1 = Strings.get(562);
      txt2 = Strings.get(563);
      txt3 = Strings.get(564);
    }
    if (this.mode == 18)
    {
      txt = Strings.get(561);
      txt1 = Strings.get(566);
      txt2 = Strings.get(567);
      txt3 = Strings.get(568);
    }
    Painter.drawTitleWithIcon(g, txt, PaintCanvas3.dialogIcon);
    // Icon and description share the row just below the title, one small-font height plus 6 pixels
    // down.
    g.drawImage(MenuCanvas.menuIcons[3], 5, Painter.getSmallFontHeight() + 6, 0x14);
    if (this.showHelp)
    {
      // The help text replaces the whole option block for one paint only.
      Painter.drawSmallShadowText(g, Strings.get(479) , PaintCanvas3.canvasWidth - 2, Painter.getSmallFontHeight() + 6, 24, 0, 0, 0, true);
      this.showHelp = false;
    }
    else
    {
      Painter.drawSmallShadowText(g, txt1, PaintCanvas3.canvasWidth - 2, Painter.getSmallFontHeight() + 6, 24, 0, 0, 0, true);
      // The radio rows sit one and two font heights below the description row; exactly one of them
      // is marked.
      Painter.drawRadioItem(g, txt2, iconStep, Painter.getSmallFontHeight() + 6 + Painter.getSmallFontHeight(), this.toggleValue);
      Painter.drawRadioItem(g, txt3, iconStep, Painter.getSmallFontHeight() + 6 + Painter.getSmallFontHeight() * 2, !this.toggleValue);
      if ((this.mode != 17 ? true : false) & (this.mode != 18 ? true : false)) {
        // Modes 17 and 18 get an empty left label, matching keyPressed ignoring the left soft key
        // there.
        Painter.drawSoftKeys(g, Strings.get(14), true, Strings.get(15), true);
      } else {
        Painter.drawSoftKeys(g, "", true, Strings.get(15), true);
      }
    }
  }
  
  public void pointerPressed(int x, int y)
  {
    // Every tap is first fed to keyPressed as the key under that point, then checked against the
    // option rows.
    int rawKey = Painter.getKeyFromPoint(x, y);
    keyPressed(rawKey);
    if ((x < PaintCanvas3.canvasWidth & y < PaintCanvas3.canvasHeight ? true : false))
    {
      // Row bands with font height f: the first choice covers y from 2f+6 up to 3f+6, the second
      // up to 4f+6. With f = 12, a tap at y 30–41 selects the first and 42–53 the second.
      int y1 = Painter.getSmallFontHeight() + 6 + Painter.getSmallFontHeight();
      int y2 = Painter.getSmallFontHeight() + 6;
      int y3 = Painter.getSmallFontHeight() * 2 + y2;
      int y4 = Painter.getSmallFontHeight() + 6;
      int y5 = Painter.getSmallFontHeight() * 3 + y4;
      // The bottom strip one font height tall acts as soft keys: the left two fifths is left soft,
      // the right fifth is back, and the middle is cancel.
      int h = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
      if ((y < y3 ? true : false) & (y >= y1 ? true : false))
      {
        this.toggleValue = true;
        repaint();
        serviceRepaints();
      }
      if ((y < y5 ? true : false) & (y >= y3 ? true : false))
      {
        this.toggleValue = false;
        repaint();
        serviceRepaints();
      }
      if (((y >= h ? true : false) & (x < PaintCanvas3.canvasWidth * 2 / 5 ? true : false)))
      {
        // Each emulated key gets a press followed by a release, as a hardware key would.
        keyPressed(PaintCanvas3.keyLeftSoft);
        keyReleased(PaintCanvas3.keyLeftSoft);
      }
      else if (((y >= h ? true : false) & (x > PaintCanvas3.canvasWidth * 4 / 5 ? true : false)))
      {
        keyPressed(PaintCanvas3.keyBack);
        keyReleased(PaintCanvas3.keyBack);
      }
      else if (y >= h)
      {
        keyPressed(PaintCanvas3.keyCancel);
        keyReleased(PaintCanvas3.keyCancel);
      }
    }
  }
  
  public void pointerReleased(int x, int y)
  {
    int rawKey = Painter.getKeyFromPoint(x, y);
    keyReleased(rawKey);
    // A release on the point that maps to 2000000 sets pendingRelease, so the next paint only
    // redraws the keypad.
    if (Painter.getKeyFromPoint(x, y) == 2000000)
    {
      MainCanvas2.pendingRelease = true;
      repaint();
      serviceRepaints();
    }
  }
}

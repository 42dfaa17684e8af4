/*
 * Shows a three-entry chooser with a preview image for the selected entry and applies the chosen
 * setup when the back or cancel key is pressed. The menu is built lazily on the first full paint,
 * and its selection is seeded from and written back to MainCanvas2.languageIndex, so the choice
 * survives leaving and returning. Keys and taps both go through keyPressed: Painter.handleItemKey
 * moves the selection, and the back/cancel keys commit it. Entries 0 and 1 set brush colours and
 * the buffer mode, then open OptionsCanvas2; entry 2 resets the session to a 1×1 canvas and
 * returns to the work screen.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitDepthCanvas extends Canvas implements CommandListener {


    /**
     * Shared across instances and built on the first full paint; menu.count is the selected entry
     * (0–2) and indexes both the labels and images.
     */
    static MenuItem menu;
    static Image images[] = new Image[3];
    static String[] labels = { "8-\u0431\u0438\u0442\u043d\u044b\u0439", "24-\u0431\u0438\u0442\u043d\u044b\u0439", "" };
    static String emptyLabels[] = new String[] { "", "", "" };
    /**
     * Static, so the menu is built only once per run, even when a new canvas is created.
     */
    static boolean firstShow = true;

    public BitDepthCanvas() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {}
                
        try {    
            initCommands();
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    private void initCommands() throws Exception {
        setCommandListener(this);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
    }

    @Override
    public void keyPressed(int keyCode) {
        // Navigation keys update menu.count; the repaint is forced at once so the preview image
        // follows the selection.
        if ((Painter.handleItemKey(menu, MainCanvas2.keyToAction(keyCode)))) {
            repaint();
            serviceRepaints();
        }
        // Either key commits the current selection; it is stored in languageIndex first, so the
        // menu reopens on the same entry.
        if ((keyCode == PaintCanvas3.keyBack) | (keyCode == PaintCanvas3.keyCancel)) {
            MainCanvas2.languageIndex = menu.count;
            if (menu.count == 0) {
                // Entry 0 uses brush colour 0 and all-ones 0xFFFFFFFF for the alternate colour,
                // with the dual buffer on.
                PaintCanvas3.brushColor = 0;
                PaintCanvas3.altBrushColor = 0xFFFFFFFF;
                PaintCanvas3.dualBuffer = true;
                OptionsCanvas2.toggleValue = true;
                OptionsCanvas2.mode = 18;
                PaintCanvas3.setScreen(new OptionsCanvas2());
            } else if (menu.count == 1) {
                // Entry 1 uses opaque black and opaque white built through argbOf, with the dual
                // buffer off.
                PaintCanvas3.brushColor = PaintCanvas3.argbOf(0xFF, 0, 0, 0);
                PaintCanvas3.altBrushColor = PaintCanvas3.argbOf(0xFF, 0xFF, 0xFF, 0xFF);
                PaintCanvas3.dualBuffer = false;
                OptionsCanvas2.toggleValue = true;
                OptionsCanvas2.mode = 18;
                PaintCanvas3.setScreen(new OptionsCanvas2());
            } else if (menu.count == 2) {
                PaintCanvas3.brushColor = PaintCanvas3.argbOf(0xFF, 0, 0, 0);
                PaintCanvas3.altBrushColor = PaintCanvas3.argbOf(0xFF, 0xFF, 0xFF, 0xFF);
                PaintCanvas3.dualBuffer = false;
                // Entry 2 shrinks the canvas to 1×1, so each row buffer, clipboard and cell array
                // below is sized from these two values, giving one element each.
                PaintCanvas3.clipW = 1;
                PaintCanvas3.gradientEnd = 1;
                PaintUtils.initSession();
                PaintCanvas3.rowBuffer = new int[PaintCanvas3.clipW];
                PaintCanvas3.clipboardData = new int[PaintCanvas3.clipW];
                PaintCanvas3.cellValues = new int[PaintCanvas3.gradientEnd];
                PaintCanvas3.monoMode = 0;
                PaintCanvas3.pendingCommand = "";
                FileBrowser.pendingPath = "";
                MainCanvas.selectedFormat = "BMP";
                TallaVex.display.setCurrent(TallaVex.workScreen);
            }
        }
                
    }
    
    
    @Override
    public void keyRepeated(int keyCode) {
        if ((Painter.handleItemKey(menu, MainCanvas2.keyToAction(keyCode)))) {
            repaint();
            serviceRepaints();
        }
    }
    @Override
    protected void paint(Graphics g) {
        // A pending release repaints only the keypad and clears the flag, so the next paint draws
        // the full screen again.
        if (MainCanvas2.pendingRelease) {
            MainCanvas2.pendingRelease = false;
            Painter.drawKeypad(g);
        } else {
            if ((PaintCanvas3.lastWidth != getWidth()) | (PaintCanvas3.lastHeight != getHeight())) {
                PaintUtils.setViewSize(getWidth(), getHeight());
            }

            Painter.drawKeypad(g);
            // The labels depend on Strings.language: only language 0 gets the three text labels,
            // and any other value gets three empty strings.
            if (firstShow) {
                firstShow = false;
                menu = new MenuItem();
                if (Strings.language == 0) {
                    Painter.initItems(menu, labels);
                } else {
                    Painter.initItems(menu, emptyLabels);
                }
                menu.count = MainCanvas2.languageIndex;
            }
            Painter.drawTitleWithIcon(g, Strings.get(561), PaintCanvas3.dialogIcon);
            Painter.drawPlainShadowText(g, Strings.get(562), 4, 
            Painter.getSmallFontHeight() + 2 + 3, Graphics.TOP| Graphics.LEFT,0,0,0, true);
                // A white box with a black border is drawn behind the preview; both its sides are
                // the width of images[0] plus 4, so it is a square centred on the canvas.
                g.setColor(255, 255, 255);
                g.fillRect(PaintCanvas3.canvasWidth / 2 - images[0].getWidth() / 2 - 2, 
                Painter.getSmallFontHeight() * 2 + 3, 
                                images[0].getWidth()+4, 
                                images[0].getWidth()+4);
                g.setColor(0, 0, 0);
                g.drawRect(PaintCanvas3.canvasWidth / 2 - images[0].getWidth() / 2 - 2, 
                        Painter.getSmallFontHeight() * 2 + 3, 
                        images[0].getWidth()+4, 
                        images[0].getWidth()+4);
                g.drawImage(images[menu.count], 
                        PaintCanvas3.canvasWidth / 2 ,  Painter.getSmallFontHeight() * 2 + 2
                        + 3, Graphics.HCENTER | Graphics.TOP);
            
                
            // The selector sits below the preview area, which is sized from images[0]'s height.
            Painter.drawSelector(g, menu, Painter.getSmallFontHeight() * 2 + 6 + 3 + images[0].getHeight());
            Painter.drawSoftKeys(g, "", true, Strings.get(15), true);
        }
    }
    
    @Override
    public void pointerPressed(int x, int y) {
        keyPressed(Painter.getKeyFromPoint(x, y));
        // The bottom strip, one small-font line high, is split into soft-key zones. For example,
        // on a 240-pixel-wide canvas: x < 96 gives the left soft key, x > 192 gives back, and
        // anything in between gives cancel.
        if ((x < PaintCanvas3.canvasWidth) & (y < PaintCanvas3.canvasHeight)) {
            int softKeyTop = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
            if ((y >= softKeyTop) & (x < PaintCanvas3.canvasWidth * 2 / 5)) {
                keyPressed(PaintCanvas3.keyLeftSoft);
                keyReleased(PaintCanvas3.keyLeftSoft);
            } else if ((y >= softKeyTop) & (x > PaintCanvas3.canvasWidth * 4 / 5)) {
                keyPressed(PaintCanvas3.keyBack);
                keyReleased(PaintCanvas3.keyBack);
            } else if (y >= softKeyTop) {
                keyPressed(PaintCanvas3.keyCancel);
                keyReleased(PaintCanvas3.keyCancel);
            }
        }
        // Any tap above the soft-key strip steps to the next entry, cycling the preview.
        if ((x < PaintCanvas3.canvasWidth) & (y < PaintCanvas3.canvasHeight - Painter.getSmallFontHeight())) {
            Painter.nextItem(menu);
            repaint();
            serviceRepaints();
        }
    }

    @Override
    public void pointerReleased(int x, int y) {
        keyReleased(Painter.getKeyFromPoint(x, y));
        // Only the 2000000 result arms pendingRelease, so the following paint draws just the
        // keypad.
        if (Painter.getKeyFromPoint(x, y) == 2000000) {
            MainCanvas2.pendingRelease = true;
            repaint();
            serviceRepaints();
        }
    }

}

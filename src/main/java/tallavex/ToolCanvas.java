/*
 * Lets the user step through four selections with the * and # keys. The chosen one shows as a
 * 16×16 cell cut from PaintCanvas3.backBuffer, with a numbered label. keyPressed only marks a key
 * as held and repaints its button pushed in. keyReleased clears the mark and moves selectedIndex
 * within 0 to 3 with wrap-around; it also handles back by returning to the work screen. paint
 * draws the fixed frame once, then either a pushed button or the preview.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ToolCanvas extends Canvas implements CommandListener
{

    public ToolCanvas()
    {
        try
        {
            setFullScreenMode(true);
        }
        catch(Exception e) { }
        // selectedIndex is static, so each new instance resets it to the first selection.
        selectedIndex = 0;
        try
        {
            setupCommands();
        }
        catch(Exception exception) 
        {
            exception.printStackTrace();
        }
    }

    private void setupCommands()
        throws Exception
    {
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable)
    {
    }

    /**
     * 35 and 42 are the MIDP key codes KEY_POUND and KEY_STAR. A press here only marks the key as
     * held.
     */
    public void keyPressed(int i)
    {
        if(i == 35)
        {
            sharpPressed = true;
            repaint();
            serviceRepaints();
        }
        if(i == 42)
        {
            starPressed = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * The selection changes on release, so while a key is held its button stays pushed and no
     * preview is drawn. A # release at index 3 wraps to 0, and a * release at 0 wraps to 3. Back
     * is handled only here, not in keyPressed.
     */
    public void keyReleased(int i)
    {
        if(i == PaintCanvas3.keyBack)
        {
            PaintCanvas3.needsRedraw = true;
            TallaVex.display.setCurrent(TallaVex.workScreen);
        }
        if(i == 35)
        {
            selectedIndex++;
            sharpPressed = false;
            if(selectedIndex > 3)
                selectedIndex = 0;
            repaint();
            serviceRepaints();
        }
        if(i == 42)
        {
            selectedIndex--;
            starPressed = false;
            if(selectedIndex < 0)
                selectedIndex = 3;
            repaint();
            serviceRepaints();
        }
    }

    protected void paint(Graphics graphics)
    {
        if(MainCanvas2.pendingRelease)
        {
            MainCanvas2.pendingRelease = false;
            Painter.drawKeypad(graphics);
            return;
        }
        if(PaintCanvas3.lastWidth != getWidth() | PaintCanvas3.lastHeight != getHeight())
            PaintUtils.setViewSize(getWidth(), getHeight());
        Painter.drawKeypad(graphics);
        // firstPaint is static and only this block clears it, so the title, both buttons, the <<
        // and >> labels and the soft keys are drawn once across instances.
        if(firstPaint)
        {
            Painter.drawTitleWithIcon(graphics, Strings.get(290), PaintCanvas3.dialogIcon);
            // Buttons take corner coordinates. # spans from screenWidth-4 minus two star widths to
            // screenWidth-4, and * from 4 to 4 plus two star widths. Both run from
            // smallFontHeight+10 down to 3*smallFontHeight+10.
            Painter.drawCheckButton(graphics, "#", (screenWidth - 4) - Painter.getStringWidth("*") * 2, Painter.getSmallFontHeight() + 10, screenWidth - 4, Painter.getSmallFontHeight() * 3 + 10, false, false);
            Painter.drawCheckButton(graphics, "*", 4, Painter.getSmallFontHeight() + 10, Painter.getStringWidth("*") * 2 + 4, Painter.getSmallFontHeight() * 3 + 10, false, false);
            Painter.drawSmallShadowText(graphics, "<<", 5, Painter.getSmallFontHeight() * 3 + 15, 20, 0, 0, 0, true);
            Painter.drawSmallShadowText(graphics, ">>", screenWidth - 5, Painter.getSmallFontHeight() * 3 + 15, 24, 0, 0, 0, true);
            Painter.drawSoftKeys(graphics, "", true, Strings.get(2), true);
            firstPaint = false;
        }
        if(starPressed)
            Painter.drawCheckButton(graphics, "*", 4, Painter.getSmallFontHeight() + 10, Painter.getStringWidth("*") * 2 + 4, Painter.getSmallFontHeight() * 3 + 10, true, false);
        if(sharpPressed)
            Painter.drawCheckButton(graphics, "#", (screenWidth - 4) - Painter.getStringWidth("*") * 2, Painter.getSmallFontHeight() + 10, screenWidth - 4, Painter.getSmallFontHeight() * 3 + 10, true, false);
        // While either key is held, only the pushed button is redrawn and the preview is skipped.
        if(!starPressed & !sharpPressed)
        {
            Painter.drawCheckButton(graphics, "#", (screenWidth - 4) - Painter.getStringWidth("*") * 2, Painter.getSmallFontHeight() + 10, screenWidth - 4, Painter.getSmallFontHeight() * 3 + 10, false, false);
            Painter.drawCheckButton(graphics, "*", 4, Painter.getSmallFontHeight() + 10, Painter.getStringWidth("*") * 2 + 4, Painter.getSmallFontHeight() * 3 + 10, false, false);
            // Centres a 16 px cell: on a 240×320 screen x = 112 and y = 152.
            int y = (screenHeight - 16) / 2;
            int x = screenWidth / 2 - 8;
            // cell of the 2x2 sprite sheet for the selected item
            int ix = 0;
            int iy = 0;
            // The index maps to column index/2 and row index%2 of the 2x2 sheet.
            if(selectedIndex == 0)
            {
                ix = 0;
                iy = 0;
            }
            if(selectedIndex == 1)
            {
                ix = 0;
                iy = 1;
            }
            if(selectedIndex == 2)
            {
                ix = 1;
                iy = 0;
            }
            if(selectedIndex == 3)
            {
                ix = 1;
                iy = 1;
            }
            // Clipping to the cell and shifting the image by the cell position shows only that
            // cell. For index 3 the image is drawn at (x-16, y-15), so its pixels 16 to 31 fill
            // the clip. The clip is then reset to the whole screen for the frame and the label.
            graphics.clipRect(x, y, 16, 17);
            graphics.drawImage(PaintCanvas3.backBuffer, x - ix * 16, (y + 1) - iy * 16, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(160, 255, 160);
            graphics.drawRect(x - 1, y, 17, 17);
            graphics.setColor(196, 196, 196);
            // Grey box sized to the label, which is Strings.get(34) followed by selectedIndex+1,
            // so index 2 ends in "3".
            graphics.fillRect((screenWidth - Painter.getStringWidth(String.valueOf(Strings.get(34)).concat(String.valueOf(selectedIndex + 1)))) / 2 - 1, Painter.getSmallFontHeight() + 10, Painter.getStringWidth(String.valueOf(Strings.get(34)).concat(String.valueOf(selectedIndex + 1))) + 2, Painter.getSmallFontHeight() * 2 + 10);
            Painter.drawSmallShadowText(graphics, String.valueOf(Strings.get(34)).concat(String.valueOf(selectedIndex + 1)), screenWidth / 2, Painter.getSmallFontHeight() + 10, 17, 0, 0, 0, true);
        }
    }

    /**
     * On press, only codes 35 and 42 do anything in this class. A tap on the right fifth of the
     * soft strip sends back, which returns to the work screen through keyReleased.
     */
    public void pointerPressed(int i, int j)
    {
        keyPressed(Painter.getKeyFromPoint(i, j));
        if(i < PaintCanvas3.canvasWidth & j < PaintCanvas3.canvasHeight)
            if(j >= PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() & i < (PaintCanvas3.canvasWidth * 2) / 5)
            {
                keyPressed(PaintCanvas3.keyLeftSoft);
                keyReleased(PaintCanvas3.keyLeftSoft);
            } else
            if(j >= PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() & i > (PaintCanvas3.canvasWidth * 4) / 5)
            {
                keyPressed(PaintCanvas3.keyBack);
                keyReleased(PaintCanvas3.keyBack);
            } else
            if(j >= PaintCanvas3.canvasHeight - Painter.getSmallFontHeight())
            {
                keyPressed(PaintCanvas3.keyCancel);
                keyReleased(PaintCanvas3.keyCancel);
            }
    }

    public void pointerReleased(int i, int j)
    {
        // A tapped # or * changes the selection only when getKeyFromPoint at the release point
        // returns that key's code.
        keyReleased(Painter.getKeyFromPoint(i, j));
        if(Painter.getKeyFromPoint(i, j) == 2000000)
        {
            MainCanvas2.pendingRelease = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * paint lays out everything from these sizes rather than from getWidth or getHeight.
     */
    static int screenHeight;

    static int screenWidth;

    static int selectedIndex;

    static boolean firstPaint = true;

    /**
     * Instance flags, set on press and cleared on the matching release.
     */
    boolean sharpPressed;

    boolean starPressed;
}

/*
 * Shows a nine-item function menu one entry at a time, as an icon and a label in the middle with
 * arrows on either side. keyPressed moves menuIndex with wrap-around. On back or cancel it sets
 * the PaintCanvas3 fields and pendingCommand for the chosen item, then shows the work screen; item
 * 0 opens a ResizeCanvas instead. Left soft or fire leaves with those fields cleared. paint reads
 * menuIndex to pick the icon and label, and pointerPressed turns taps into the same key codes.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends Canvas
{

    public MenuCanvas()
    {
        try
        {
            setFullScreenMode(true);
        }
        catch(Exception e) { }
        try
        {
            init();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void init()
        throws Exception
    {
    }

    /**
     * Action values 2 and 5, which equal Canvas.LEFT and Canvas.RIGHT, step backward and forward.
     * With dualBuffer set, every index from 0 to maxMenuIndex is reachable with wrap-around.
     * Without it, only 0, 2, 3 and 4 form the cycle, and any other index steps to 4 going back or
     * to 0 going forward.
     */
    public void keyPressed(int i)
    {
        if(MainCanvas2.keyToAction(i) == 2)
            if(PaintCanvas3.dualBuffer)
            {
                menuIndex--;
                if(menuIndex < 0)
                    menuIndex = maxMenuIndex;
                repaint();
                serviceRepaints();
            } else
            {
                // Backward trace: 0 to 4, 4 to 3, 3 to 2, 2 to 0.
                if(menuIndex == 2)
                    menuIndex = 0;
                else
                if(menuIndex == 3)
                    menuIndex = 2;
                else
                if(menuIndex == 4)
                    menuIndex = 3;
                else
                    menuIndex = 4;
                repaint();
                serviceRepaints();
            }
        if(MainCanvas2.keyToAction(i) == 5)
            if(PaintCanvas3.dualBuffer)
            {
                menuIndex++;
                if(menuIndex > maxMenuIndex)
                    menuIndex = 0;
                repaint();
                serviceRepaints();
            } else
            {
                if(menuIndex == 0)
                    menuIndex = 2;
                else
                if(menuIndex == 2)
                    menuIndex = 3;
                else
                if(menuIndex == 3)
                    menuIndex = 4;
                else
                    menuIndex = 0;
                repaint();
                serviceRepaints();
            }
        // Leaving this way clears pendingCommand and pendingPath and resets the format to BMP, so
        // the work screen gets an empty command.
        if(i == PaintCanvas3.keyLeftSoft | i == PaintCanvas3.keyFire)
        {
            PaintCanvas3.monoMode = 0;
            PaintCanvas3.pendingCommand = "";
            FileBrowser.pendingPath = "";
            MainCanvas.selectedFormat = "BMP";
            TallaVex.display.setCurrent(TallaVex.workScreen);
        }
        if(i == PaintCanvas3.keyBack | i == PaintCanvas3.keyCancel)
        {
            // Item 0 switches to ResizeCanvas in mode 1. Every later test fails for index 0, so
            // only pendingPath is cleared after it.
            if(menuIndex == 0)
            {
                ResizeCanvas.mode = 1;
                TallaVex.display.setCurrent(new ResizeCanvas());
            }
            FileBrowser.pendingPath = "";
            // Item 1 queues the BMP open command, with BMP as the selected format.
            if(menuIndex == 1)
            {
                PaintCanvas3.monoMode = 0;
                PaintCanvas3.pendingCommand = "Открыть BM";
                MainCanvas.selectedFormat = "BMP";
                TallaVex.display.setCurrent(TallaVex.workScreen);
            }
            // Items 2, 3 and 4 queue the same import command and differ only in flags: 3 sets
            // alphaImport, 4 sets dirtyFlag and 2 sets neither.
            if(menuIndex == 2)
            {
                PaintCanvas3.monoMode = 0;
                PaintCanvas3.dirtyFlag = false;
                PaintCanvas3.helpOpen = false;
                PaintCanvas3.alphaImport = false;
                PaintCanvas3.pendingCommand = "Импорт хз";
                TallaVex.display.setCurrent(TallaVex.workScreen);
            }
            if(menuIndex == 3)
            {
                PaintCanvas3.monoMode = 0;
                PaintCanvas3.dirtyFlag = false;
                PaintCanvas3.helpOpen = false;
                PaintCanvas3.alphaImport = true;
                PaintCanvas3.pendingCommand = "Импорт хз";
                TallaVex.display.setCurrent(TallaVex.workScreen);
            }
            if(menuIndex == 4)
            {
                PaintCanvas3.monoMode = 0;
                PaintCanvas3.dirtyFlag = true;
                PaintCanvas3.helpOpen = false;
                PaintCanvas3.alphaImport = false;
                PaintCanvas3.pendingCommand = "Импорт хз";
                TallaVex.display.setCurrent(TallaVex.workScreen);
            }
            // Items 5 to 8 set only monoMode and their own command string.
            if(menuIndex == 5)
            {
                PaintCanvas3.monoMode = 0;
                PaintCanvas3.pendingCommand = "Импорт GIF";
                TallaVex.display.setCurrent(TallaVex.workScreen);
            }
            if(menuIndex == 6)
            {
                PaintCanvas3.monoMode = 0;
                PaintCanvas3.pendingCommand = "Сбор аним.GIF";
                TallaVex.display.setCurrent(TallaVex.workScreen);
            }
            if(menuIndex == 7)
            {
                PaintCanvas3.monoMode = 0;
                PaintCanvas3.pendingCommand = "Разбор аним.GIF";
                TallaVex.display.setCurrent(TallaVex.workScreen);
            }
            if(menuIndex == 8)
            {
                PaintCanvas3.monoMode = 0;
                PaintCanvas3.pendingCommand = "BMPs->GIFs";
                TallaVex.display.setCurrent(TallaVex.workScreen);
            }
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
        // The anchors are Graphics bit sums: 6 is LEFT|VCENTER, 10 is RIGHT|VCENTER, 3 is
        // HCENTER|VCENTER and 17 is HCENTER|TOP.
        Painter.drawTitleWithIcon(graphics, Strings.get(13), PaintCanvas3.dialogIcon);
        graphics.drawImage(leftArrowImage, 5, PaintCanvas3.canvasHeight / 2 - 5, 6);
        graphics.drawImage(rightArrowImage, PaintCanvas3.canvasWidth - 5, PaintCanvas3.canvasHeight / 2 - 5, 10);
        // iconIndexMap picks one of six icons, and labels come from Strings 4 to 12, so index 3
        // shows menuIcons[4] with Strings.get(7). The label sits half an icon height below the
        // centre, using menuIcons[0]'s height for every item.
        graphics.drawImage(menuIcons[iconIndexMap[menuIndex]], PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight / 2 - 5, 3);
        String s = Strings.get(menuIndex + 4);
        int x = PaintCanvas3.canvasWidth / 2;
        int y = PaintCanvas3.canvasHeight / 2;
        Painter.drawSmallOutlinedText(graphics, s, x, menuIcons[0].getHeight() / 2 + y, 17, 48, 111, 160, 96, 222, 255);
        Painter.drawSoftKeys(graphics, Strings.get(14), true, Strings.get(15), true);
    }

    public void pointerPressed(int i, int j)
    {
        // A tap on the bottom line acts like the soft keys: the left two fifths as left soft, the
        // right fifth as back and the rest as cancel. With a 240 px width these are x < 96 and x >
        // 192.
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
        // Above the soft-key strip the screen is split into thirds: the left third sends
        // keyLeft, the right third keyRight, and the middle keyCancel, which runs the
        // selected item. A tap on the strip itself fails this height test.
        if(i < PaintCanvas3.canvasWidth & j < PaintCanvas3.canvasHeight - Painter.getSmallFontHeight())
            if(i < PaintCanvas3.canvasWidth / 3)
            {
                // keyLeft and keyRight move the selection only if MainCanvas2.keyToAction maps
                // them to 2 or 5.
                keyPressed(PaintCanvas3.keyLeft);
                keyReleased(PaintCanvas3.keyLeft);
            } else
            if(i > (PaintCanvas3.canvasWidth * 2) / 3)
            {
                keyPressed(PaintCanvas3.keyRight);
                keyReleased(PaintCanvas3.keyRight);
            } else
            {
                keyPressed(PaintCanvas3.keyCancel);
                keyReleased(PaintCanvas3.keyCancel);
            }
    }

    public void pointerReleased(int i, int j)
    {
        keyReleased(Painter.getKeyFromPoint(i, j));
        // A release point mapped to 2000000 sets pendingRelease, so the forced repaint draws only
        // the keypad.
        if(Painter.getKeyFromPoint(i, j) == 2000000)
        {
            MainCanvas2.pendingRelease = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * One entry per menu index from 0 to 8, each a slot in the six-entry menuIcons. Several items
     * share an icon.
     */
    static int iconIndexMap[] = {
        0, 1, 1, 4, 5, 1, 3, 3, 3
    };

    static Image rightArrowImage;

    static Image leftArrowImage;

    /**
     * Static, so the last highlighted item is kept between openings of the menu.
     */
    static int menuIndex = 0;

    /**
     * The highest index, matching the nine entries of iconIndexMap and the item branches 0 to 8 in
     * keyPressed.
     */
    static int maxMenuIndex = 8;

    static Image menuIcons[] = new Image[6];

    static boolean firstPaint = true;

}

/*
 * Runs a batch job that collects a numbered BMP sequence from one folder and hands it to the work
 * screen as a "BatchCreate" command. The static batchState drives everything. On its first paint
 * the canvas opens a FileBrowser (state 0 to 1). When it is painted in state 1 it reads the chosen
 * path, scans that folder for 1.bmp, 2.bmp and so on, and builds the list (1 to 2). It then draws
 * the header and the list (2 to 3). keyPressed either abandons the job or sets state 4 and the
 * PaintCanvas3 batch fields before switching screens. Failures show an InfoCanvas message and
 * return to the work screen, and the pointer handlers turn taps into the same key codes.
 */
package tallavex;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class BatchConvertCanvas extends Canvas implements CommandListener
{

    public BatchConvertCanvas()
    {
        try
        {
            setFullScreenMode(true);
        }
        catch(Exception e) { }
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
     * In state 3 a key first goes to the shared list model, and the list is repainted only when
     * handleTextListKey reports a change. The back and cancel tests below run in every state.
     */
    public void keyPressed(int i)
    {
        if(batchState == 3)
            if(Painter.handleTextListKey(listModel, MainCanvas2.keyToAction(i)))
            {
                repaint();
                serviceRepaints();
            }
        if(i == PaintCanvas3.keyLeftSoft | i == PaintCanvas3.keyFire)
        {
            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.setScreen(TallaVex.workScreen);
        } else
        if(i == PaintCanvas3.keyBack | i == PaintCanvas3.keyCancel)
        {
            // repaint followed by serviceRepaints paints the state-4 message at once, before the
            // current Displayable is recorded and the screen changes.
            batchState = 4;
            repaint();
            serviceRepaints();
            previousDisplay = Display.getDisplay(TallaVex.instance).getCurrent();
            PaintCanvas3.batchGifPhase = true;
            batchIndex = 0;
            if(PaintCanvas3.brushColor != PaintCanvas3.altBrushColor)
                PaintCanvas3.batchTransparent = 300;
            else
                PaintCanvas3.batchTransparent = PaintCanvas3.brushColor;
            PaintCanvas3.pendingCommand = "BatchCreate";
            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.setScreen(TallaVex.workScreen);
        }
    }

    protected void paint(Graphics graphics)
    {
        // A pending pointer release redraws only the keypad and skips the rest, so one paint call
        // consumes the flag set in pointerReleased.
        if(MainCanvas2.pendingRelease)
        {
            MainCanvas2.pendingRelease = false;
            Painter.drawKeypad(graphics);
            return;
        }
        // Lays the view out again whenever the canvas size differs from the size PaintCanvas3 last
        // recorded.
        if(PaintCanvas3.lastWidth != getWidth() | PaintCanvas3.lastHeight != getHeight())
            PaintUtils.setViewSize(getWidth(), getHeight());
        Painter.drawKeypad(graphics);
        // An empty pendingPath shows a message and goes back to the work screen, and batchState
        // stays at 1.
        if(batchState == 1)
            if(FileBrowser.pendingPath.equals(""))
            {
                InfoCanvas.setContent(PaintCanvas3.dialogIcon, InfoCanvas.MODE_TWO, Strings.get(241), Strings.get(242), Strings.get(243), Strings.get(244), Strings.get(245), Strings.get(246));
                PaintCanvas3.needsRedraw = true;
                PaintCanvas3.setScreen(TallaVex.workScreen);
                return;
            } else
            {
                pathSuffix = "";
                String s = FileBrowser.pendingPath;
                directory = "";
                // Keeps everything up to and including the last '/', so "/e/pics/1.bmp" gives
                // "/e/pics/". A path with no slash leaves directory empty.
                for(int k = s.length() - 1; k >= 0; k--)
                {
                    String s1 = s.substring(k, k + 1);
                    if(!s1.equals("/"))
                        continue;
                    directory = s.substring(0, k + 1);
                    break;
                }

                try
                {
                    fileList = new String[0];
                    // Rows per page are (canvasHeight − two font heights − 3) / font height. With
                    // a 320 px canvas and a 16 px font that is 285 / 16 = 17. The model is bound
                    // to an empty list before the folder is read.
                    int i = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - 3) / Painter.getSmallFontHeight();
                    Painter.initTextList(listModel, fileList, i);
                    fileList = FileAccess.listFiles(directory);
                    if(fileList == null)
                    {
                        InfoCanvas.setContent(PaintCanvas3.dialogIcon, InfoCanvas.MODE_TWO, Strings.get(247), Strings.get(248), Strings.get(249), Strings.get(250), Strings.get(251), Strings.get(252));
                        PaintCanvas3.needsRedraw = true;
                        PaintCanvas3.setScreen(TallaVex.workScreen);
                        return;
                    }
                    // count consecutive 1.bmp, 2.bmp, ... files, renaming them to a lower-case extension
                    frameCount = -1;
                    // Each pass looks for (frameCount+1).bmp in any letter case and stops at the
                    // first missing number. For example, 1.BMP, 2.bmp and 4.bmp give frameCount 2,
                    // and 4.bmp is left out. A failed rename is swallowed and the frame still
                    // counts.
                    boolean flag = true;
                    while(flag)
                    {
                        frameCount++;
                        flag = false;
                        for(int j = 0; j < fileList.length; j++)
                        {
                            if(!fileList[j].toUpperCase().equals(String.valueOf(Integer.toString(frameCount + 1)).concat(".BMP")))
                                continue;
                            flag = true;
                            try
                            {
                                // pathSuffix was set to "" above, so both paths are directory plus
                                // file name.
                                if(!fileList[j].equals(String.valueOf(Integer.toString(frameCount + 1)).concat(".bmp")))
                                    FileAccess.rename(String.valueOf((new StringBuffer(String.valueOf(directory))).append(pathSuffix).append(fileList[j])), String.valueOf((new StringBuffer(String.valueOf(directory))).append(pathSuffix).append(Integer.toString(frameCount + 1)).append(".bmp")));
                            }
                            catch(IOException _ex) { }
                            break;
                        }

                    }

                    // frameCount 0 means 1.bmp is absent. That case gets the same message as a
                    // null listing.
                    if(frameCount <= 0)
                    {
                        InfoCanvas.setContent(PaintCanvas3.dialogIcon, InfoCanvas.MODE_TWO, Strings.get(247), Strings.get(248), Strings.get(249), Strings.get(250), Strings.get(251), Strings.get(252));
                        PaintCanvas3.needsRedraw = true;
                        PaintCanvas3.setScreen(TallaVex.workScreen);
                        return;
                    }
                    // The names are rebuilt from the numbers rather than copied from the listing,
                    // so they always read 1.bmp to N.bmp in order.
                    fileNames = new String[frameCount];
                    for(int l = 0; l < frameCount; l++)
                        fileNames[l] = String.valueOf(Integer.toString(l + 1)).concat(".bmp");

                    // Setting state 2 here lets the branch below draw the header in this same
                    // paint call.
                    batchState = 2;
                    int j1 = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - 3) / Painter.getSmallFontHeight();
                    Painter.initTextList(listModel, fileNames, j1);
                }
                catch(Exception exception)
                {
                    // An exception from listing, list setup or name building sets state 6, which
                    // no drawing branch below handles.
                    batchState = 6;
                    InfoCanvas.setContent(PaintCanvas3.dialogIcon, InfoCanvas.MODE_TWO, Strings.get(253), Strings.get(254), Strings.get(255), Strings.get(256), Strings.get(257), Strings.get(258));
                    PaintCanvas3.needsRedraw = true;
                    PaintCanvas3.setScreen(TallaVex.workScreen);
                    return;
                }
            }
        if(batchState == 2)
        {
            // The header and soft keys are drawn only on the step from 2 to 3. Later repaints in
            // state 3 redraw just the keypad and the list. The title is Strings.get(259), then
            // frameCount, then Strings.get(260).
            Painter.drawTitleWithIcon(graphics, String.valueOf((new StringBuffer(String.valueOf(Strings.get(259)))).append(Integer.toString(frameCount)).append(Strings.get(260))), PaintCanvas3.dialogIcon);
            Painter.drawSoftKeys(graphics, Strings.get(14), true, Strings.get(15), true);
            batchState = 3;
        }
        if(batchState == 3)
            Painter.drawTextList(graphics, listModel);
        // keyPressed sets state 4 just before it switches to the work screen, so this message
        // shows during that change.
        if(batchState == 4)
            Painter.drawSmallOutlinedText(graphics, Strings.get(261), PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight / 2, Graphics.HCENTER | Graphics.TOP, 255, 0, 0, 0, 0, 0);
        // State 0 is tested last, so the first paint draws only the keypad, then opens the file
        // browser with actionId 14 and moves to state 1.
        if(batchState == 0)
        {
            batchState = 1;
            FileBrowser.actionId = 14;
            PaintCanvas3.setScreen(new FileBrowser());
        }
    }

    /**
     * Each tap first goes through Painter.getKeyFromPoint. Then the bottom strip, one small-font
     * line high, is split: the left two fifths act as left soft, the right fifth as back and the
     * middle as cancel. On a 240 px wide screen that is x < 96, x > 192 and the rest. Back and
     * cancel both start the batch.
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
        // When the release point maps to 2000000, pendingRelease is set so that the forced repaint
        // draws only the keypad.
        keyReleased(Painter.getKeyFromPoint(i, j));
        if(Painter.getKeyFromPoint(i, j) == 2000000)
        {
            MainCanvas2.pendingRelease = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * States used: 0 opens the browser, 1 reads the selection, 2 draws the header, 3 shows the
     * list, 4 hands off and 6 follows an error. The field is static, so it persists across
     * instances.
     */
    static int batchState = 0;

    static TextBox batchTextBox;

    static int batchIndex;

    static Displayable previousDisplay;

    static String pathSuffix;

    static String fileNames[];

    static String directory = "";

    static String fileList[] = new String[1000];

    static int frameCount = 0;

    static FileAccess converter = new FileAccess();

    /**
     * Shared list state for Painter's initTextList, drawTextList and handleTextListKey.
     */
    static FileEntries listModel = new FileEntries();

}

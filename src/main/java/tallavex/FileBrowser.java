/*
 * Shows a full-screen file browser, lets the user pick a file or folder, and hands the chosen path
 * to whichever tool screen the static actionId selects. Listing runs through reloadList or
 * loadRoots, which fill the shared listModel that paint draws and keyPressed moves through.
 * openSelected and the back keys keep a per-depth stack of saved list positions, so a parent
 * folder reopens where it was left. Besides the list, paint has three preview modes: numbered GIF
 * frames, numbered BMP files, or the current entry. All state is static, so the path, mode and
 * history carry over to the next FileBrowser instance.
 */
package tallavex;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A canvas that acts as its own command listener. The soft-key commands and the key handlers both
 * change the same static fields, which paint then reads.
 */
public class FileBrowser extends Canvas implements CommandListener {

    /**
     * Frame number looked up as "<n>.GIF" while gifMode is on. It never goes below 1 and has no
     * upper limit.
     */
    static int gifFrame;
    /**
     * Index of the list entry that matches the current GIF or BMP number, or -1 when none matches.
     * paint sets it and keyPressed reads it, so in the preview modes a key can only open what the
     * last paint found.
     */
    static int selectedIndex;
    private Form infoForm;
    /**
     * Counts RepeatTask ticks since the current key repeat began. keyRepeated resets it to 0.
     */
    static int repeatCount;
    /**
     * Selects the tool that openForMode opens, and tells initMenu whether to check that
     * currentPath still exists.
     */
    static int actionId;
    RepeatTask repeatTask;
    private TextBox textBox;
    /**
     * The one list model shared by paint, the key handlers and RepeatTask. Its names and frames
     * arrays are read by the index that Painter reports.
     */
    static ImageSet listModel;
    String extension;
    static Image[] images;
    String fileExtension;
    /**
     * Names from the last listing, with a trailing slash removed. In root view these are the root
     * names.
     */
    static String[] entryNames;
    static int repeatKey;
    int frameNumber;
    /**
     * Directory flags, one per listed entry, filled by reloadList. The array has a fixed 1000
     * slots.
     */
    static boolean[] isDirectory;
    /**
     * Saved list-model width values, one slot per history depth. Together with savedCursorCol they
     * restore the list position when a folder is reloaded.
     */
    static int[] savedCursorRow;
    /**
     * True when the last listing returned nothing. paint then draws the rootEntries text list
     * instead of the image list.
     */
    static boolean emptyDir;
    static int scanIndex;
    static int unusedCount;
    /**
     * Turns on GIF frame preview. While it is on, paint and keyPressed ignore the normal list
     * view.
     */
    static boolean gifMode;
    /**
     * Set by RepeatTask during auto-repeat so the next preview step moves by 5 instead of 1.
     * keyPressed clears it after one use.
     */
    static boolean fastScroll;
    /**
     * File-type icons. Slot 0 is folders, 1 is other files, 6 is roots, and 2 to 5 and 7 to 10 go
     * by file extension.
     */
    static Image[] icons;
    static boolean initialized;
    static FileEntries rootEntries;
    /**
     * Path being browsed. The empty string means root view, and "x:" means a drive root that is
     * not on platform 2.
     */
    static String currentPath;
    /**
     * Turns on the preview of the highlighted entry, either as an image or, for .PCF files, as
     * sample text in that font.
     */
    static boolean textPreview;
    /**
     * Set when listing throws. The type and icon pass is then skipped, and the list is built from
     * whatever entryNames holds.
     */
    static boolean listFailed;
    /**
     * Full path of the chosen file or folder, left for the tool screen that openForMode opens.
     */
    static String pendingPath;
    /**
     * Turns on BMP preview of "<n>.BMP". If gifMode is also on, paint clears gifMode, so BMP mode
     * wins.
     */
    static boolean bmpMode;
    /**
     * Text rows for rootEntries. The constructor fills slot 0 with a message string.
     */
    static String[] startupMessages;
    static int bmpFrame;
    /**
     * True while the auto-repeat timer runs. It stops keyRepeated from starting a second timer.
     */
    static boolean repeating;
    Timer repeatTimer;
    /**
     * Set at the end of every full paint. RepeatTask consumes it, so each repeat step waits for
     * the previous frame to be drawn.
     */
    static boolean painted;
    /**
     * Joins currentPath to a child name. It is "/" only when the path ends in ":" (a bare drive
     * such as "c:"), and otherwise empty, because folder paths already end in "/".
     */
    static String pathSeparator;
    static int[] savedCursorCol;
    /**
     * Screen that was current during the last list paint. Form and TextBox handlers switch back to
     * it.
     */
    static Displayable previousDisplayable;
    static FileAccess fileOps;
    /**
     * Current level in the saved-position stack, with 0 for root or top level. The stack arrays
     * hold 500 levels.
     */
    static int historyDepth;

    /**
     * Sets up commands and the first listing through initMenu. It then sizes the empty-folder text
     * list to the same row count as the file list.
     */
    public FileBrowser() {
        try {
            // Some devices throw here. The browser then runs in normal mode.
            setFullScreenMode(true);
        } catch (Exception e) {
            // ignore
        }

        try {
            initMenu();

            // Rows that fit below the title. For example, with a 320-pixel canvas and a 20-pixel
            // font, (320-20-6)/20 = 14. With a 14-pixel font the row height is fixed at 18, giving
            // (320-14-6)/18 = 16.
            int listRows;
            if (Painter.getSmallFontHeight() >= 18) {
                listRows = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 6) / Painter.getSmallFontHeight();
            } else {
                listRows = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 6) / 18;
            }

            startupMessages[0] = Strings.get(574);
            Painter.initTextList(rootEntries, startupMessages, listRows);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the seven soft-key commands, labelled from the string table, which commandAction later
     * tells apart by label. It then picks where browsing starts.
     */
    private void initMenu() throws Exception {
        // Command type 8 is Command.ITEM.
        addCommand(new Command(Strings.get(346), 8, 1));
        addCommand(new Command(Strings.get(347), Command.CANCEL, 2));
        addCommand(new Command(Strings.get(348), Command.ITEM, 3));
        addCommand(new Command(Strings.get(349), Command.ITEM, 4));
        addCommand(new Command(Strings.get(350), Command.ITEM, 5));
        addCommand(new Command(Strings.get(351), Command.ITEM, 6));
        addCommand(new Command(Strings.get(352), Command.ITEM, 7));
        setCommandListener(this);

        // For these tools, a path that no longer reports a size (a negative result) resets to root
        // view with cleared history. Other tools always try to reopen currentPath.
        if ((actionId == 13) | (actionId == 19) | (actionId == 20) | (actionId == 21) | (actionId == 22) | (actionId == 23)) {
            new FileAccess();
            if (FileAccess.queryFileSize(currentPath) < 0) {
                savedCursorRow[0] = 0;
                savedCursorCol[0] = 0;
                historyDepth = 0;
                loadRoots();
            } else {
                reloadList();
            }
        } else {
            reloadList();
        }
    }

    /**
     * Acts on the highlighted entry. A root or folder is entered, and a file is handed to the tool
     * through openForMode.
     */
    public void openSelected() {
        pathSeparator = "";
        // Recomputed here because the path may have changed since the last listing.
        if (currentPath.endsWith(":")) {
            pathSeparator = "/";
        }
        try {
            if (currentPath.equals("")) {
                // Pushes the current list position at this depth, then starts the new depth at
                // position 0,0. Back navigation pops it again.
                savedCursorRow[historyDepth] = listModel.width;
                savedCursorCol[historyDepth] = listModel.count;
                historyDepth += 1;
                savedCursorRow[historyDepth] = 0;
                savedCursorCol[historyDepth] = 0;
                // In root view the entry name is the whole path, for example "c:" or "sdcard/".
                currentPath = listModel.names[Painter.getImageListIndex(listModel)];
                reloadList();
            } else if (isDirectory[Painter.getImageListIndex(listModel)]) {
                savedCursorRow[historyDepth] = listModel.width;
                savedCursorCol[historyDepth] = listModel.count;
                historyDepth += 1;
                savedCursorRow[historyDepth] = 0;
                savedCursorCol[historyDepth] = 0;
                // For example, "c:" + "/" + "Pics" + "/" gives "c:/Pics/", and later "c:/Pics/" +
                // "" + "Sub" + "/" gives "c:/Pics/Sub/".
                currentPath = "" + currentPath + pathSeparator + listModel.names[Painter.getImageListIndex(listModel)] + "/";
                reloadList();
            } else {
                pendingPath = "" + currentPath + pathSeparator + listModel.names[Painter.getImageListIndex(listModel)] + "";
                // Opening a file ends browsing, so the history is cleared and the next browser
                // starts at position 0,0.
                historyDepth = 0;
                savedCursorRow[0] = 0;
                savedCursorCol[0] = 0;
                openForMode();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Handles the soft-key commands and the buttons of the dialogs this class opens, matching each
     * by its label from the string table. The check for label 348 stands on its own, so the
     * if-else chain after it still runs for the same command.
     */
    @Override
    public void commandAction(Command c, Displayable d) {
        if (c.getLabel() == Strings.get(348)) {
            // Picks the folder being browsed itself rather than an entry.
            pendingPath = currentPath;
            historyDepth = 0;
            savedCursorRow[0] = 0;
            savedCursorCol[0] = 0;
            openForMode();
        }
        if (c.getLabel() == Strings.get(350)) {
            // Builds a confirmation form naming the highlighted entry. Its OK command (label 356)
            // triggers the delete in the next branch.
            infoForm = new Form(Strings.get(353));

            String label = Strings.get(354);
            label = label + listModel.names[Painter.getImageListIndex(listModel)];

            infoForm.append(new StringItem("", "" + label + "?"));
            infoForm.addCommand(new Command(Strings.get(355), Command.CANCEL, 1));
            infoForm.addCommand(new Command(Strings.get(356), Command.OK, 2));
            infoForm.setCommandListener(this);
            PaintCanvas3.setScreen(infoForm);
        } else if (c.getLabel() == Strings.get(356)) {
            try {
                new FileAccess();
                // Uses the pathSeparator left by the last listing or key press, and the entry that
                // was highlighted when the form opened.
                FileAccess.deleteFile("" + currentPath + pathSeparator + listModel.names[Painter.getImageListIndex(listModel)] + "");
            } catch (Exception e) {
                // ignore
            }
            // Relists so the list matches the folder after the change, then returns to the screen
            // that was shown before.
            reloadList();
            PaintCanvas3.setScreen(previousDisplayable);
        } else if (c.getLabel() == Strings.get(351)) {
            // Rename dialog, prefilled with the highlighted name and limited to 255 characters.
            // Its OK command (label 357) performs the rename in the next branch.
            textBox = new TextBox(Strings.get(357), "", 255, TextField.ANY);
            textBox.addCommand(new Command(Strings.get(357), Command.OK, 1));
            textBox.addCommand(new Command(Strings.get(358), Command.CANCEL, 2));
            textBox.setString(listModel.names[Painter.getImageListIndex(listModel)]);
            textBox.setCommandListener(this);
            PaintCanvas3.setScreen(textBox);
        } else if (c.getLabel() == Strings.get(357)) {
            try {
                new FileAccess();
                // Both paths share the current folder, so the entry stays in the same folder under
                // the name typed in the box.
                FileAccess.rename("" + currentPath + pathSeparator + listModel.names[Painter.getImageListIndex(listModel)] + "", "" + currentPath + pathSeparator + textBox.getString() + "");
            } catch (Exception e) {
                // ignore
            }
            reloadList();
            PaintCanvas3.setScreen(previousDisplayable);
        } else {
            if (c.getLabel() == Strings.get(352)) {
                savedCursorRow[0] = 0;
                savedCursorCol[0] = 0;
                historyDepth = 0;
                loadRoots();
            }
            // Runs only for an OK-type command labelled 359, which is the command of the TextBox
            // opened for label 349. The typed text is appended to the current folder.
            if (((c.getCommandType() == Command.OK ? 1 : 0) & (c.getLabel() == Strings.get(359) ? 1 : 0)) != 0) {
                try {
                    new FileAccess();
                    FileAccess.deleteDir("" + currentPath + pathSeparator + textBox.getString() + "");
                } catch (Exception e) {
                    // ignore
                }
                reloadList();
                PaintCanvas3.setScreen(previousDisplayable);
            } else if ((c.getLabel() == Strings.get(358)) | (c.getLabel() == Strings.get(355))) {
                reloadList();
                PaintCanvas3.setScreen(previousDisplayable);
            } else if (c.getLabel() == Strings.get(349)) {
                textBox = new TextBox(Strings.get(349), "", 255, TextField.ANY);
                textBox.addCommand(new Command(Strings.get(359), Command.OK, 1));
                textBox.addCommand(new Command(Strings.get(358), Command.CANCEL, 2));
                textBox.setCommandListener(this);
                PaintCanvas3.setScreen(textBox);
            } else {
                if (c.getLabel() == Strings.get(346)) {
                    // This command acts exactly like pressing the key stored in keyRight.
                    keyPressed(PaintCanvas3.keyRight);
                }
                if (c.getLabel() == Strings.get(347)) {
                    // Hands an empty path to the tool.
                    pendingPath = "";
                    historyDepth = 0;
                    savedCursorRow[0] = 0;
                    savedCursorCol[0] = 0;
                    openForMode();
                }
            }
        }
    }

    /**
     * Builds root view: the device's roots on platform 2, and otherwise every probed drive that
     * can be listed. It then resets currentPath to empty.
     */
    public void loadRoots() {
        String[] roots = new String[20];
        String[] driveLetters;
        int rootCount;
        int i;
        if (FileAccess.platform == 2) {
            rootCount = 0;
            try {
                // The returned array replaces the 20-slot buffer, so its length sets the count.
                roots = FileAccess.listRoots();

                rootCount = roots.length;

            } catch (IOException e) {
                // ignore
            }
            // fall back to fixed roots when none are reported on Android
            if (((rootCount == 0 ? 1 : 0) & (MainCanvas2.platformTag == "-=Android=-" ? 1 : 0)) != 0) {
                // Used only on the Android platform tag when no roots were reported. It offers "/"
                // and "sdcard/".
                roots = new String[20];
                roots[0] = "/";
                roots[1] = "sdcard/";
                rootCount = 2;
            }
        } else {
            roots = new String[20];
            // Probes 14 fixed drive names. Each one whose "x:/" listing does not throw is kept as
            // "x:", without a slash.
            driveLetters = new String[]{"a", "b", "c", "d", "e", "f", "g", "0", "1", "2", "3", "4", "5", "6"};
            rootCount = 0;
            // probe each drive letter; drives that can be listed are kept
            for (i = 0; i < driveLetters.length; ++i) {
                String drive = "" + driveLetters[i] + ":";
                try {
                    FileAccess.listFiles("" + drive + "/");
                    roots[rootCount] = drive;
                    ++rootCount;
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        if (rootCount > 0) {
            emptyDir = false;
        } else {
            emptyDir = true;
        }
        // Copies only the rootCount filled slots, so the buffer's spare nulls never reach the
        // list.
        entryNames = new String[rootCount];
        images = new Image[rootCount];
        for (i = 0; i < rootCount; ++i) {
            entryNames[i] = roots[i];
            images[i] = icons[6];
        }
        int listRows;
        if (Painter.getSmallFontHeight() >= 18) {
            listRows = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 6) / Painter.getSmallFontHeight();
        } else {
            listRows = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 6) / 18;
        }
        Painter.initImageList(listModel, entryNames, images, listRows);
        // Restores the position saved for the current depth, which is 0,0 after the callers reset
        // slot 0.
        listModel.width = savedCursorRow[historyDepth];
        listModel.count = savedCursorCol[historyDepth];
        currentPath = "";
        repaint();
        serviceRepaints();
    }

    /**
     * Moves currentPath to its parent folder and relists. For example, "c:/Pics/Sub/" becomes
     * "c:/Pics/", and "c:/Pics/" becomes "c:" once the bare "c:/" is collapsed.
     */
    public void goUp() {
        // Drops the trailing slash so that lastIndexOf finds the parent's slash. Character 47 is
        // '/'.
        currentPath = currentPath.substring(0, currentPath.length() - 1);
        currentPath = currentPath.substring(0, currentPath.lastIndexOf(47) + 1);
        // On platforms other than 2, a drive root is kept as "c:" so that pathSeparator adds the
        // slash again. Platform 2 paths such as "sdcard/" are kept as they are.
        if ((FileAccess.platform != 2) & currentPath.endsWith(":/")) {
            currentPath = "" + currentPath.charAt(0) + ":";
        }
        reloadList();
    }

    /**
     * Opens the tool screen that matches actionId. Some tools get their own screen. Others get
     * needsRedraw and a pendingCommand string, and the shared workScreen is shown. Any actionId
     * outside 1 to 23 does nothing.
     */
    public void openForMode() {
        // Root view has no folder of its own, so the FileAccess root path is used instead.
        if (currentPath.equals("")) {
            currentPath = FileAccess.rootPath;
        }
        if (actionId == 1) {
            PaintCanvas3.setScreen(new TextEntryBox());
        } else if (actionId == 2) {
            PaintCanvas3.setScreen(new BookmarkInputBox());
        } else if (actionId == 3) {
            PaintCanvas3.setScreen(new SizeInputBox2());
        } else if (actionId == 4) {
            PaintCanvas3.setScreen(new SizeInputBox());
        } else if (actionId == 5) {
            PaintCanvas3.setScreen(new WbmpNameBox());
        } else if (actionId == 6) {
            PaintCanvas3.setScreen(new WbmpForm());
        } else if (actionId == 7) {
            PaintCanvas3.setScreen(new Bmp24Form());
        } else if (actionId == 8) {
            PaintCanvas3.setScreen(new GifNameBox2());
        } else if (actionId == 9) {
            PaintCanvas3.setScreen(new GifNameBox());
        } else if (actionId == 10) {

            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.pendingCommand = "Видео-GIF3";
            PaintCanvas3.setScreen(TallaVex.workScreen);
        } else if (actionId == 11) {
            PaintCanvas3.setScreen(new IconSizeBox());
        } else if (actionId == 12) {

            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.pendingCommand = "Разбор GIF3";
            PaintCanvas3.setScreen(TallaVex.workScreen);
        } else if (actionId == 13) {

            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.pendingCommand = "Выбрали шрифт";
            PaintCanvas3.setScreen(TallaVex.workScreen);
        } else if (actionId == 14) {
            PaintCanvas3.setScreen(new BatchConvertCanvas());
        } else if (actionId == 15) {
            PaintCanvas3.setScreen(new NameInputBox());
        } else if (actionId == 16) {

            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.pendingCommand = "??? -> BMP3";
            PaintCanvas3.setScreen(TallaVex.workScreen);
        } else if (actionId == 17) {

            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.pendingCommand = "3GP -> BMP3";
            PaintCanvas3.setScreen(TallaVex.workScreen);
        } else if (actionId == 18) {
            PaintCanvas3.setScreen(new PngForm());
        } else if (actionId == 19) {

            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.pendingCommand = "Выбрали разборный";
            PaintCanvas3.setScreen(TallaVex.workScreen);
        } else if (actionId == 20) {

            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.pendingCommand = "Выбрали сборный";
            PaintCanvas3.setScreen(TallaVex.workScreen);
        } else if (actionId == 21) {

            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.pendingCommand = "Выбрали удалить";
            PaintCanvas3.setScreen(TallaVex.workScreen);
        } else if (actionId == 22) {

            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.pendingCommand = "Выбрали стиль2";
            PaintCanvas3.setScreen(TallaVex.workScreen);
        } else if (actionId == 23) {

            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.pendingCommand = "Мозаика BMP-букв2";
            PaintCanvas3.setScreen(TallaVex.workScreen);
        }
    }

    /**
     * Routes a key to one of three modes. In GIF or BMP preview, keys step the frame number or
     * open the matching file. In list mode, keys switch modes, move the cursor, open entries or go
     * back. The mode is chosen once on entry, so a key that switches mode takes effect on the next
     * key.
     */
    @Override
    public void keyPressed(int key) {
        pathSeparator = "";
        if (currentPath.endsWith(":")) {
            pathSeparator = "/";
        }
        // In GIF mode, action 1 steps down and action 6 steps up. A step is 1, or 5 when
        // RepeatTask has set fastScroll.
        if (gifMode) {
            if (MainCanvas2.keyToAction(key) == 1) {
                if (!fastScroll) {
                    gifFrame -= 1;
                } else {
                    gifFrame -= 5;
                    fastScroll = false;
                }
                if (gifFrame < 1) {
                    gifFrame = 1;
                }
                repaint();
                serviceRepaints();
            }
            if (MainCanvas2.keyToAction(key) == 6) {
                if (!fastScroll) {
                    gifFrame += 1;
                } else {
                    gifFrame += 5;
                    fastScroll = false;
                }
                repaint();
                serviceRepaints();
            }
            // Key code 51 (KEY_NUM3) leaves GIF mode and resets the frame to 1.
            if (key == 51) {
                gifMode = !gifMode;
                gifFrame = 1;
                repaint();
                serviceRepaints();
            }
            boolean hasSelection = selectedIndex >= 0;
            boolean confirm = MainCanvas2.keyToAction(key) == 5;
            confirm |= key == PaintCanvas3.keyCancel;
            // Opens only when the last paint found a matching file (selectedIndex >= 0) in a
            // folder that is not empty.
            if ((confirm | key == PaintCanvas3.keyRight) & hasSelection & !emptyDir) {
                pendingPath = "" + currentPath + pathSeparator + listModel.names[selectedIndex] + "";
                historyDepth = 0;
                savedCursorRow[0] = 0;
                savedCursorCol[0] = 0;
                openForMode();
            }
        } else if (bmpMode) {
            if (MainCanvas2.keyToAction(key) == 1) {
                if (!fastScroll) {
                    bmpFrame -= 1;
                } else {
                    bmpFrame -= 5;
                    fastScroll = false;
                }
                if (bmpFrame < 1) {
                    bmpFrame = 1;
                }
                repaint();
                serviceRepaints();
            }
            if (MainCanvas2.keyToAction(key) == 6) {
                if (!fastScroll) {
                    bmpFrame += 1;
                } else {
                    bmpFrame += 5;
                    fastScroll = false;
                }
                // BMP numbers stay between 1 and 255.
                if (bmpFrame > 255) {
                    bmpFrame = 255;
                }
                repaint();
                serviceRepaints();
            }
            // Key code 55 (KEY_NUM7) leaves BMP mode. Each toggle restarts the number at 32.
            if (key == 55) {
                bmpMode = !bmpMode;
                bmpFrame = 32;
                repaint();
                serviceRepaints();
            }
            boolean hasSelection = selectedIndex >= 0;
            boolean confirm = MainCanvas2.keyToAction(key) == 5;
            confirm |= key == PaintCanvas3.keyCancel;
            if ((confirm | key == PaintCanvas3.keyRight) & hasSelection & !emptyDir) {
                pendingPath = "" + currentPath + pathSeparator + listModel.names[selectedIndex] + "";
                historyDepth = 0;
                savedCursorRow[0] = 0;
                savedCursorCol[0] = 0;
                openForMode();
            }
        } else {
            if (key == 51) {
                gifMode = !gifMode;
                gifFrame = 1;
                repaint();
                serviceRepaints();
            }
            if (key == 55) {
                bmpMode = !bmpMode;
                bmpFrame = 32;
                repaint();
                serviceRepaints();
            }
            // Key code 49 (KEY_NUM1) switches between the list view and the preview of the
            // highlighted entry.
            if (key == 49) {
                textPreview = !textPreview;
                repaint();
                serviceRepaints();
            }
            // Painter moves the cursor for navigation actions and reports whether anything
            // changed, so repaints happen only when needed.
            if (Painter.handleImageListKey(listModel, MainCanvas2.keyToAction(key))) {
                repaint();
                serviceRepaints();
            }
            boolean fire = MainCanvas2.keyToAction(key) == 5;
            boolean open = fire | key == PaintCanvas3.keyCancel;
            open |= key == PaintCanvas3.keyRight;
            // Key code 53 (KEY_NUM5) opens the entry, as does every other key listed here.
            open |= key == 53;
            if (open) {
                openSelected();
                repaint();
                serviceRepaints();
            }
            boolean back = MainCanvas2.keyToAction(key) == 2;
            back |= key == PaintCanvas3.keyLeft;
            back |= key == PaintCanvas3.keyFire;
            // Back does nothing in root view. Popping the depth lets the next listing restore the
            // parent's saved position.
            if (back & !currentPath.equals("")) {
                if (historyDepth > 0) {
                    historyDepth -= 1;
                } else {
                    savedCursorRow[0] = 0;
                    savedCursorCol[0] = 0;
                }
                // If the path has two or more slashes, it moves one level up. With at most one
                // slash it is at a top level, for example "c:" or "sdcard/", and goes to root
                // view.
                if (currentPath.indexOf(47) != currentPath.lastIndexOf(47)) {
                    goUp();
                    repaint();
                    serviceRepaints();
                } else {
                    loadRoots();
                }
            }
        }
    }

    /**
     * Stops auto-repeat by cancelling the timer. Any key release does this, whichever key it was.
     */
    @Override
    public void keyReleased(int key) {
        if (repeating) {
            try {
                repeatTimer.cancel();
            } catch (Exception e) {
                // ignore
            }
            repeatTimer = null;
            repeating = false;
        }
    }

    /**
     * On the first repeat event only, it moves once at once, then starts a 150 ms timer whose
     * RepeatTask keeps moving until keyReleased.
     */
    @Override
    public void keyRepeated(int key) {
        if (!repeating) {
            repeatKey = key;
            repeatCount = 0;
            // In list mode only the cursor moves. In preview modes the whole keyPressed path runs,
            // so a repeat can change the frame number.
            if (((!gifMode ? 1 : 0) & (!bmpMode ? 1 : 0)) != 0) {
                if (Painter.handleImageListKey(listModel, MainCanvas2.keyToAction(key))) {
                    repaint();
                    serviceRepaints();
                }
            } else {
                keyPressed(repeatKey);
            }
            repeating = true;
            repeatTimer = new Timer();
            repeatTask = new RepeatTask(this);
            repeatTimer.schedule(repeatTask, 150L, 150L);
        }
    }

    /**
     * Stops the repeat timer when the canvas leaves the screen, where no key release would arrive.
     */
    @Override
    protected void hideNotify() {
        keyReleased(0);
    }

    /**
     * Lists currentPath into the shared model, flags each entry as a folder or a file, and gives
     * it an icon. It then restores the list position saved for the current depth.
     */
    public void reloadList() {
        try {
            // Collapses a trailing "//" to one slash before listing.
            if (currentPath.endsWith("//")) {
                currentPath = currentPath.substring(0, currentPath.length() - 1);
            }
            pathSeparator = "";
            if (currentPath.endsWith(":")) {
                pathSeparator = "/";
            }
            listFailed = false;
            entryNames = new String[0];
            images = new Image[0];
            int listRows;
            if (Painter.getSmallFontHeight() >= 18) {
                listRows = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 6) / Painter.getSmallFontHeight();
            } else {
                listRows = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 6) / 18;
            }
            entryNames = FileAccess.listFiles("" + currentPath + pathSeparator);
            // A null result is treated the same as an empty folder.
            if (entryNames != null) {
                images = new Image[entryNames.length];
                emptyDir = false;
                if (entryNames.length > 0) {
                    emptyDir = false;
                } else {
                    emptyDir = true;
                }
            } else {
                entryNames = new String[0];
                emptyDir = true;
            }
        } catch (Exception e) {
            listFailed = true;
        }
        // Clears all 1000 flags, so entries from a longer earlier listing do not stay marked as
        // folders.
        for (int i = 0; i < 1000; i++) {
            isDirectory[i] = false;
        }
        if (!listFailed) {
            for (int i = 0; i < entryNames.length; i++) {
                String entryPath = entryNames[i];
                // Listed names may end in "/". The slash is removed for display, but entryPath
                // keeps the original form for the check below.
                if (entryNames[i].endsWith("/")) {
                    entryNames[i] = entryNames[i].substring(0, entryNames[i].length() - 1);
                }
                // On platform 1 the check always uses the name with a slash added.
                if (FileAccess.platform == 1) {
                    entryPath = "" + entryNames[i] + "/";
                }
                try {
                    // A true result from FileAccess.exists marks the entry as a folder. Otherwise
                    // its upper-cased extension chooses the icon, so ".bmp" and ".BMP" match
                    // alike.
                    if (FileAccess.exists("" + currentPath + pathSeparator + entryPath + "")) {
                        isDirectory[i] = true;
                        images[i] = icons[0];
                    } else {
                        isDirectory[i] = false;
                        if (entryNames[i].toUpperCase().endsWith(".BMP")) {
                            images[i] = icons[2];
                        } else if (entryNames[i].toUpperCase().endsWith(".BMX")) {
                            images[i] = icons[3];
                        } else if (entryNames[i].toUpperCase().endsWith(".WBMP")) {
                            images[i] = icons[4];
                        } else if (entryNames[i].toUpperCase().endsWith(".GIF")) {
                            images[i] = icons[5];
                        } else if (entryNames[i].toUpperCase().endsWith(".PCF")) {
                            images[i] = icons[7];
                        } else if (entryNames[i].toUpperCase().endsWith(".PNG")) {
                            images[i] = icons[8];
                        } else if (entryNames[i].toUpperCase().endsWith(".JPG")) {
                            images[i] = icons[9];
                        } else if (entryNames[i].toUpperCase().endsWith(".JPEG")) {
                            images[i] = icons[9];
                        } else if (entryNames[i].toUpperCase().endsWith(".3GP")) {
                            images[i] = icons[10];
                        } else if (entryNames[i].toUpperCase().endsWith(".MP4")) {
                            images[i] = icons[10];
                        } else {
                            images[i] = icons[1];
                        }
                    }
                } catch (Exception e) {
                    // A failed check leaves the entry as a plain file, with isDirectory still
                    // false from the clear above.
                    images[i] = icons[1];
                }
            }
        }

        int listRows;
        if (Painter.getSmallFontHeight() >= 18) {
            listRows = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 6) / Painter.getSmallFontHeight();
        } else {
            listRows = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 6) / 18;
        }
        Painter.initImageList(listModel, entryNames, images, listRows);
        listModel.width = savedCursorRow[historyDepth];
        listModel.count = savedCursorCol[historyDepth];
    }

    /**
     * Draws one of four views: the keypad alone after a pointer release on code 2000000, a GIF or
     * BMP number preview, the file list, or the preview of the highlighted entry. Errors inside
     * the views are caught so that the keypad is still drawn and painted is set.
     */
    @Override
    protected void paint(Graphics g) {
        if (MainCanvas2.pendingRelease) {
            MainCanvas2.pendingRelease = false;
            Painter.drawKeypad(g);
        } else {
            // A size change, for example on rotation, resizes the view and relists so that the row
            // count fits the new height.
            if (((PaintCanvas3.lastWidth != this.getWidth() ? 1 : 0)
                    | (PaintCanvas3.lastHeight != this.getHeight() ? 1 : 0)) != 0) {
                PaintUtils.setViewSize(this.getWidth(), this.getHeight());
                this.reloadList();
            }

            try {
                if (gifMode | bmpMode) {
                    fileExtension = ".GIF";
                    extension = ".gif";
                    frameNumber = gifFrame;
                    if (bmpMode) {
                        fileExtension = ".BMP";
                        extension = ".bmp";
                        gifMode = false;
                        gifFrame = 1;
                        frameNumber = bmpFrame;
                    }
                    // Searches the folder for the numbered file. For example, bmpFrame 65 matches
                    // any entry whose upper-cased name is "65.BMP". The first match wins.
                    selectedIndex = -1;
                    for (scanIndex = 0; scanIndex < listModel.names.length; scanIndex++) {
                        if (listModel.names[scanIndex].toUpperCase().equals("" + Integer.toString(frameNumber) + "" + fileExtension + "")) {
                            selectedIndex = scanIndex;
                            new FileAccess();
                            try {
                                g.setColor(255, 255, 255);
                                g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
                                // Reads the whole file, sized by available(), and decodes it as an
                                // Image. A file that cannot be read or decoded shows a red cross
                                // instead.
                                int handle = FileAccess.createFile("" + currentPath + pathSeparator + listModel.names[selectedIndex] + "");
                                int size = FileAccess.available(handle);
                                byte[] data = new byte[size];
                                FileAccess.readInto(handle, data, 0, size);
                                FileAccess.closeFile(handle);
                                Image image = Image.createImage(data, 0, size);
                                g.setColor(255, 128, 0);
                                g.setStrokeStyle(0);
                                // The frame sits one pixel outside the centred image. For example,
                                // a 100-pixel-wide image on a 240-pixel canvas is drawn at x 70,
                                // and drawRect from x 69 with width 101 covers 69 to 170. A solid
                                // orange frame is drawn first, then a dotted brown one on top.
                                g.drawRect((PaintCanvas3.canvasWidth - image.getWidth()) / 2 - 1,
                                        (PaintCanvas3.canvasHeight - image.getHeight()) / 2 - 1,
                                        image.getWidth() + 1, image.getHeight() + 1);
                                g.setColor(128, 64, 0);
                                g.setStrokeStyle(1);
                                g.drawRect((PaintCanvas3.canvasWidth - image.getWidth()) / 2 - 1,
                                        (PaintCanvas3.canvasHeight - image.getHeight()) / 2 - 1,
                                        image.getWidth() + 1, image.getHeight() + 1);
                                g.setStrokeStyle(0);
                                // 0x14 is Graphics.TOP | LEFT. The image goes at the centred
                                // offset computed the same way as the frame.
                                g.drawImage(image, (PaintCanvas3.canvasWidth - image.getWidth()) / 2,
                                        (PaintCanvas3.canvasHeight - image.getHeight()) / 2, 0x14);
                                // 0x21 is Graphics.HCENTER | BOTTOM, so the size text sits centred
                                // on the bottom edge.
                                Painter.drawSmallOutlinedText(g,
                                        "" + Integer.toString(image.getWidth()) + "x" + Integer.toString(image.getHeight()) + "",
                                        PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight, 0x21, 0, 0, 0, 0xff, 0xff, 0xff);
                            } catch (Exception e) {
                                g.setColor(255, 0, 0);
                                g.drawLine(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
                                g.drawLine(PaintCanvas3.canvasWidth, 0, 0, PaintCanvas3.canvasHeight);
                            }

                            g.drawImage(listModel.frames[selectedIndex], 0,
                                    PaintCanvas3.canvasHeight - Painter.getSmallFontHeight(), 0x24);
                            Painter.drawSmallOutlinedText(g, listModel.names[selectedIndex],
                                    PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 2,
                                    0x21, 0, 0, 0, 0xff, 0xff, 0xff);
                            break;
                        }
                    }

                    // No match: a red cross, with the name that was looked for in grey.
                    if (selectedIndex < 0) {
                        g.setColor(255, 255, 255);
                        g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
                        g.setColor(255, 0, 0);
                        g.drawLine(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
                        g.drawLine(PaintCanvas3.canvasWidth, 0, 0, PaintCanvas3.canvasHeight);
                        if (gifMode) {
                            Painter.drawSmallOutlinedText(g, "" + Integer.toString(gifFrame) + "" + extension + "",
                                    PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 2,
                                    0x21, 0xa0, 0xa0, 0xa0, 0xff, 0xff, 0xff);
                        }
                        if (bmpMode) {
                            Painter.drawSmallOutlinedText(g, "" + Integer.toString(bmpFrame) + "" + extension + "",
                                    PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 2,
                                    0x21, 0xa0, 0xa0, 0xa0, 0xff, 0xff, 0xff);
                        }
                    }

                    // show the glyph mapped to the current BMP number
                    boolean showGlyph = bmpMode & bmpFrame > 31;
                    // Shows a glyph only for numbers 32 to 175 and 224 to 255. The number minus 32
                    // indexes one character of glyphChars. For example, 65 reads index 33.
                    showGlyph &= bmpFrame < 176 | bmpFrame > 223;
                    if (showGlyph) {
                        Painter.drawSmallOutlinedText(g, "" + Strings.get(292) + ": " + BitmapFont.glyphChars.substring(bmpFrame - 32, bmpFrame - 31) + "",
                                PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - 2,
                                0x21, 0, 0, 0, 0xff, 0xff, 0xff);
                    }
                } else if (!textPreview) {
                    // Remembered so that the dialogs opened by commandAction can return to this
                    // screen.
                    previousDisplayable = Display.getDisplay(TallaVex.instance).getCurrent();
                    if (currentPath.equals("")) {
                        if (MainCanvas2.platformTag == "-=Android=-") {
                            Painter.drawTitleWithIcon(g, Strings.get(636), PaintCanvas3.dialogIcon);
                        } else {
                            Painter.drawTitleWithIcon(g, Strings.get(360), PaintCanvas3.dialogIcon);
                        }
                    } else {
                        Painter.drawTitleWithIcon(g, currentPath, PaintCanvas3.dialogIcon);
                    }
                    if (!emptyDir) {
                        Painter.drawImageList(g, listModel);
                    } else {
                        Painter.drawTextList(g, rootEntries);
                    }
                } else {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
                    // Preview of the highlighted entry, using the pathSeparator from the last
                    // listing.
                    String filePath = "" + currentPath + pathSeparator + listModel.names[Painter.getImageListIndex(listModel)] + "";
                    try {
                        if (filePath.toUpperCase().endsWith(".PCF")) {
                            // Loads the .PCF file as the active BitmapFont2 font to draw sample
                            // text. It then unloads it and reloads the app's custom font if one is
                            // in use, so later text uses that font again, including after a load
                            // error.
                            BitmapFont2.load2(filePath);
                            g.setColor(0, 0, 0);
                            BitmapFont2.drawText(g, "ABCabc\nАБВабв\n1234567890", 0, 0, false,
                                    BitmapFont2.spaceWidth, 0, false, true);
                            BitmapFont2.loaded = false;
                            BitmapFont2.fontData = null;
                            if (MainCanvas2.useCustomFont) {
                                BitmapFont2.loadJarFont(MainCanvas2.fontPath);
                                PaintCanvas3.cellHeight2 = BitmapFont2.getLineHeight();
                                PaintCanvas3.windowFontHeight = PaintCanvas3.cellHeight2;
                            }
                        }
                    } catch (Exception e) {
                        g.setColor(255, 0, 0);
                        g.drawLine(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
                        g.drawLine(PaintCanvas3.canvasWidth, 0, 0, PaintCanvas3.canvasHeight);
                        if (MainCanvas2.useCustomFont) {
                            BitmapFont2.loadJarFont(MainCanvas2.fontPath);
                            PaintCanvas3.cellHeight2 = BitmapFont2.getLineHeight();
                            PaintCanvas3.windowFontHeight = PaintCanvas3.cellHeight2;
                        }
                    }

                    new FileAccess();
                    try {
                        // Any file that is not .PCF is tried as an image. Folders and other files
                        // end in the red cross.
                        if (!filePath.toUpperCase().endsWith(".PCF")) {
                            int handle = FileAccess.createFile(filePath);
                            int size = FileAccess.available(handle);
                            byte[] data = new byte[size];
                            FileAccess.readInto(handle, data, 0, size);
                            FileAccess.closeFile(handle);
                            Image image = Image.createImage(data, 0, size);
                            g.setColor(255, 128, 0);
                            g.setStrokeStyle(0);
                            g.drawRect((PaintCanvas3.canvasWidth - image.getWidth()) / 2 - 1,
                                    (PaintCanvas3.canvasHeight - image.getHeight()) / 2 - 1,
                                    image.getWidth() + 1, image.getHeight() + 1);
                            g.setColor(128, 64, 0);
                            g.setStrokeStyle(1);
                            g.drawRect((PaintCanvas3.canvasWidth - image.getWidth()) / 2 - 1,
                                    (PaintCanvas3.canvasHeight - image.getHeight()) / 2 - 1,
                                    image.getWidth() + 1, image.getHeight() + 1);
                            g.setStrokeStyle(0);
                            g.drawImage(image, (PaintCanvas3.canvasWidth - image.getWidth()) / 2,
                                    (PaintCanvas3.canvasHeight - image.getHeight()) / 2, 0x14);
                            Painter.drawSmallOutlinedText(g,
                                    "" + Integer.toString(image.getWidth()) + "x" + Integer.toString(image.getHeight()) + "",
                                    PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight, 0x21, 0, 0, 0, 0xff, 0xff, 0xff);
                        }
                    } catch (Exception e) {
                        g.setColor(255, 0, 0);
                        g.drawLine(0, 0, PaintCanvas3.canvasWidth, PaintCanvas3.canvasHeight);
                        g.drawLine(PaintCanvas3.canvasWidth, 0, 0, PaintCanvas3.canvasHeight);
                    }

                    // 0x24 is Graphics.BOTTOM | LEFT. The entry's icon sits in the bottom-left
                    // corner, just above the font-height strip.
                    g.drawImage(listModel.frames[Painter.getImageListIndex(listModel)], 0,
                            PaintCanvas3.canvasHeight - Painter.getSmallFontHeight(), 0x24);
                    Painter.drawSmallOutlinedText(g, listModel.names[Painter.getImageListIndex(listModel)],
                            PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() - 2,
                            0x21, 0, 0, 0, 0xff, 0xff, 0xff);
                }
            } catch (Exception e) {
            }

            Painter.drawKeypad(g);
            // Lets RepeatTask take its next step.
            painted = true;
        }
    }

    /**
     * Maps a touch to a key code through the on-screen keypad. Key codes 50 and 56 (KEY_NUM2,
     * KEY_NUM8) and the up and down keys start auto-repeat at once. Any other key acts as a single
     * press.
     */
    @Override
    public void pointerPressed(int x, int y) {
        int key = Painter.getKeyFromPoint(x, y);
        boolean repeatable = key == 50;
        repeatable |= key == 56;
        repeatable |= key == PaintCanvas3.keyUp;
        repeatable |= key == PaintCanvas3.keyDown;
        if (repeatable) {
            keyRepeated(key);
        } else {
            keyPressed(key);
        }
    }

    @Override
    public void pointerReleased(int x, int y) {
        // Stops any repeat started by pointerPressed.
        keyReleased(Painter.getKeyFromPoint(x, y));
        // This code only flags that the next paint should draw the keypad alone, then repaints.
        if (Painter.getKeyFromPoint(x, y) == 2000000) {
            MainCanvas2.pendingRelease = true;
            repaint();
            serviceRepaints();
        }
    }

    static {
        // Static defaults. They hold until the fields are changed, since instances share these
        // fields.
        initialized = false;
        isDirectory = new boolean[1000];
        icons = new Image[11];
        entryNames = new String[1000];
        // The first browser opens drive "a:". initMenu checks it and falls back to roots for some
        // tools.
        currentPath = "a:";
        pathSeparator = "";
        listModel = new ImageSet();
        rootEntries = new FileEntries();
        startupMessages = new String[]{""};
        listFailed = false;
        textPreview = false;
        gifMode = false;
        bmpMode = false;
        gifFrame = 1;
        bmpFrame = 1;
        // 500 history slots, so a folder nesting deeper than that cannot be recorded.
        savedCursorRow = new int[500];
        savedCursorCol = new int[500];
        historyDepth = 0;
        fastScroll = false;
        emptyDir = false;
        repeatKey = 0;
        painted = false;
        repeating = false;
    }

    /**
     * Timer task that runs one repeat step per tick, while the key is held, for the browser it was
     * made for.
     */
    static class RepeatTask extends TimerTask {

        private final FileBrowser browser;

        RepeatTask(FileBrowser owner) {
            this.browser = owner;
        }

        @Override
        public void run() {
            // Acts only once paint has set painted, and clears it so that steps never pile up
            // faster than frames are drawn.
            if (FileBrowser.painted) {
                FileBrowser.painted = false;
                ++FileBrowser.repeatCount;
                // While the keypad is shown, the first ticks are held back. For example, with
                // toolbarRows 3, ticks 1 and 2 only set painted again and move nothing, and tick 3
                // makes the first step.
                boolean delayed = Painter.keypadVisible & FileBrowser.repeatCount > 0;
                if (FileBrowser.repeatCount < MainCanvas2.toolbarRows & delayed) {
                    FileBrowser.painted = true;
                } else if (((!FileBrowser.gifMode ? 1 : 0) & (!FileBrowser.bmpMode ? 1 : 0)) != 0) {
                    // List mode moves the cursor by one step per tick, using the key saved in
                    // repeatKey.
                    if (Painter.handleImageListKey(FileBrowser.listModel, MainCanvas2.keyToAction(FileBrowser.repeatKey))) {
                        this.browser.repaint();
                        this.browser.serviceRepaints();
                    }
                } else {
                    // In preview modes each tick jumps the frame number by 5 through keyPressed.
                    FileBrowser.fastScroll = true;
                    this.browser.keyPressed(FileBrowser.repeatKey);
                }
            }

        }
    }
}

/*
 * Text box for editing a path, prefilled from FileBrowser.pendingPath and limited to 255
 * characters. OK and Cancel both resolve the typed text into PaintCanvas3.fileName and
 * FileBrowser.pendingPath and return to the work screen. They differ only in the saveType4Request
 * value they leave. The help command instead opens a FileBrowser with actionId 2.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class BookmarkInputBox extends TextBox implements CommandListener {

    public BookmarkInputBox() {
        super("BM ==>", FileBrowser.pendingPath, 255, TextField.ANY);
        try {
            initCommands();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCommands() throws Exception {
        addCommand(new Command(Strings.get(196), Command.HELP, 3));
        addCommand(new Command(Strings.get(14), Command.CANCEL, 2));
        addCommand(new Command(Strings.get(15), Command.OK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {

        // OK leaves 1 and Cancel leaves 0 before the shared return below; the typed text is stored
        // in both cases.
        if (command.getCommandType() == Command.CANCEL) PaintCanvas3.saveType4Request=0;
        if (command.getCommandType() == Command.OK)     PaintCanvas3.saveType4Request=1;
        
        if (command.getCommandType() == Command.OK | command.getCommandType() == Command.CANCEL) {
          PaintCanvas3.needsRedraw = true;
          PaintCanvas3.fileName=PaintUtils.resolvePath(this.getString());
          FileBrowser.pendingPath = PaintCanvas3.fileName;
          
          TallaVex.display.setCurrent(TallaVex.workScreen);
        }
        
        if (command.getCommandType() == Command.HELP) {
          FileBrowser.actionId = 2;
          PaintCanvas3.setScreen(new FileBrowser());
        }
    }
}

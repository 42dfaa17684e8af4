/*
 * Text box for typing a WBMP file name, prefilled from FileBrowser.pendingPath. OK and Cancel both
 * store the name and return to the work screen, while the third command opens a file browser.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class WbmpNameBox extends TextBox implements CommandListener {
    public WbmpNameBox() {
        // Up to 0xFF = 255 characters, constraint 0 (TextField.ANY).
        super("<= WBMP", FileBrowser.pendingPath, 0xFF, 0);

        try {
            initCommands();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initCommands() throws Exception {
        setCommandListener(this);
        addCommand(new Command(Strings.get(196), 5, 3));
        addCommand(new Command(Strings.get(14), 3, 2));
        addCommand(new Command(Strings.get(15), 4, 1));
    }

    @Override
    public void commandAction(Command cmd, Displayable disp) {
        boolean needsUpdate = false;
        // Type 3 is Command.CANCEL and 4 is Command.OK; saveType2Request records which one closed
        // the box.
        if(cmd.getCommandType()==3) {
            PaintCanvas3.saveType2Request = 0;
        }

        if(cmd.getCommandType()==4) {
            PaintCanvas3.saveType2Request = 1;
        }

        needsUpdate |= cmd.getCommandType()==3;
        needsUpdate |= cmd.getCommandType()==4;
        if(needsUpdate) {
            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.fileName = PaintUtils.resolvePath(this.getString());
            FileBrowser.pendingPath = PaintCanvas3.fileName;
            TallaVex.display.setCurrent(TallaVex.workScreen);
        }

        // Type 5 is Command.HELP, used here to open a file browser.
        if(cmd.getCommandType()==5) {
            FileBrowser.actionId = 5;
            PaintCanvas3.setScreen(new FileBrowser());
        }
    }
}

/*
 * Text box for editing a file path, which opens on FileBrowser.pendingPath. OK or Cancel stores
 * the resolved text as PaintCanvas3.fileName, sets saveType11Request to 1 or 0, and returns to the
 * work screen. The third command opens a FileBrowser instead.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class NameInputBox extends TextBox
  implements CommandListener
{
  public NameInputBox()
  {
    super("<= ???", FileBrowser.pendingPath, 255, 0);
    try
    {
      setupCommands();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void setupCommands() throws Exception { setCommandListener(this);

    // Types 5, 3 and 4 are Command.HELP, CANCEL and OK, which commandAction tests by number.
    addCommand(new Command(Strings.get(196), 5, 3));
    addCommand(new Command(Strings.get(14), 3, 2));
    addCommand(new Command(Strings.get(15), 4, 1));
  }

  public void commandAction(Command command, Displayable displayable)
  {
    if (command.getCommandType() == 3)
      PaintCanvas3.saveType11Request = 0;
    if (command.getCommandType() == 4)
      PaintCanvas3.saveType11Request = 1;
    if (((command.getCommandType() == 4 ? 1 : 0) | (command.getCommandType() == 3 ? 1 : 0)) != 0) {
      PaintCanvas3.needsRedraw = true;
      PaintCanvas3.fileName = PaintUtils.resolvePath(getString());
      FileBrowser.pendingPath = PaintCanvas3.fileName;
      TallaVex.display.setCurrent(TallaVex.workScreen);
    }
    if (command.getCommandType() == 5) {
      FileBrowser.actionId = 15;
      PaintCanvas3.setScreen(new FileBrowser());
    }
  }
}

/*
 * Lets the user type a file path prefilled from FileBrowser.pendingPath, up to 255 characters. OK
 * and Cancel both resolve the text into PaintCanvas3.fileName and return to the work screen,
 * recording 1 or 0 in saveType6Request. The third command opens a FileBrowser with actionId 4
 * instead.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class SizeInputBox extends TextBox
  implements CommandListener
{
  public SizeInputBox()
  {
    super("16x64 =>", FileBrowser.pendingPath, 255, 0);
    try
    {
      setup();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  private void setup()
    throws Exception
  {
    setCommandListener(this);
    // Command types 5, 3 and 4 are HELP, CANCEL and OK; commandAction checks only these types, not
    // the labels.
    addCommand(new Command(Strings.get(196), 5, 3));
    addCommand(new Command(Strings.get(14), 3, 2));
    addCommand(new Command(Strings.get(15), 4, 1));
  }
  
  public void commandAction(Command command, Displayable screen)
  {
    // CANCEL records 0 and OK records 1; the shared code below then applies the typed path either
    // way.
    if (command.getCommandType() == 3) { PaintCanvas3.saveType6Request = 0; }
    if (command.getCommandType() == 4) { PaintCanvas3.saveType6Request = 1; }
    if ((command.getCommandType() == 4 ? true : false) | (command.getCommandType() == 3 ? true : false))
    {
      PaintCanvas3.needsRedraw = true;
      // Saving the resolved path to pendingPath too makes it the prefill for the next box.
      PaintCanvas3.fileName = PaintUtils.resolvePath(getString());
      FileBrowser.pendingPath = PaintCanvas3.fileName;
      TallaVex.display.setCurrent(TallaVex.workScreen);
    }
    if (command.getCommandType() == 5)
    {
      FileBrowser.actionId = 4;
      PaintCanvas3.setScreen(new FileBrowser());
    }
  }
}

/*
 * A text box for a GIF file path, prefilled from FileBrowser.pendingPath. OK and Cancel both store
 * the resolved text in PaintCanvas3.fileName and pendingPath, then return to the work screen; they
 * differ only in saveType8Request, 1 for OK and 0 for Cancel. HELP opens a FileBrowser with
 * actionId 8 instead.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class GifNameBox2 extends TextBox implements CommandListener
  {
  public GifNameBox2()
    {
    // Input is limited to 255 characters of any kind.
    super("<= GIF",FileBrowser.pendingPath,255,TextField.ANY);
    
    try { initCommands(); } catch(Exception ex){ ex.printStackTrace(); }
    }

  private void initCommands()   throws Exception
    {
    setCommandListener(this);
    addCommand(new Command(Strings.get(196),Command.HELP,3));
    addCommand(new Command(Strings.get(14),Command.CANCEL,2));
    addCommand(new Command(Strings.get(15),Command.OK,1));
    }
    
  public void commandAction(Command cmd,Displayable display)
    {
    if(cmd.getCommandType()==Command.CANCEL) PaintCanvas3.saveType8Request=0;
    
    if(cmd.getCommandType()==Command.OK) PaintCanvas3.saveType8Request=1;
    
    if(cmd.getCommandType()==Command.OK | cmd.getCommandType()==Command.CANCEL)
      {
      PaintCanvas3.needsRedraw=true;

      // This runs for Cancel too, so a cancelled box still replaces the stored file name with the
      // typed text.
      PaintCanvas3.fileName=PaintUtils.resolvePath(getString());
      
      FileBrowser.pendingPath=PaintCanvas3.fileName;
      
      TallaVex.display.setCurrent(TallaVex.workScreen);
      }
    
    if(cmd.getCommandType()==Command.HELP)
      {
      FileBrowser.actionId=8;                    
      PaintCanvas3.setScreen(new FileBrowser());
      }
    }
  }

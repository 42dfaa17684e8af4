/*
 * Shows a text box pre-filled with FileBrowser.pendingPath (at most 255 characters) for entering a
 * file path. Commands of type CANCEL (3) and OK (4) set PaintCanvas3.transparencyStep to 0 or 1,
 * save the resolved path and return to the work screen. The HELP-type command (5) opens a
 * FileBrowser with actionId 11 instead.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class IconSizeBox extends TextBox implements CommandListener {
   public IconSizeBox() {
      super("ICO 16x16 =>", FileBrowser.pendingPath, 255, 0);

      try {
         this.setupCommands();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private void setupCommands() throws Exception {
      this.setCommandListener(this);
      this.addCommand(new Command(Strings.get(196), 5, 3));
      this.addCommand(new Command(Strings.get(14), 3, 2));
      this.addCommand(new Command(Strings.get(15), 4, 1));
   }

   public void commandAction(Command c, Displayable d) {
      if (c.getCommandType() == 3) {
         PaintCanvas3.transparencyStep = 0;
      }

      if (c.getCommandType() == 4) {
         PaintCanvas3.transparencyStep = 1;
      }

      // This runs after the two checks above, so transparencyStep is already set when the path is
      // stored in both PaintCanvas3.fileName and FileBrowser.pendingPath.
      if (c.getCommandType() == 4 | c.getCommandType() == 3) {
         PaintCanvas3.needsRedraw = true;
         PaintCanvas3.fileName = PaintUtils.resolvePath(this.getString());
         FileBrowser.pendingPath = PaintCanvas3.fileName;
         TallaVex.display.setCurrent(TallaVex.workScreen);
      }

      if (c.getCommandType() == 5) {
         FileBrowser.actionId = 11;
         PaintCanvas3.setScreen(new FileBrowser());
      }

   }
}

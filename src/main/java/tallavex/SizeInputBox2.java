/*
 * Text box prefilled with FileBrowser.pendingPath (at most 255 characters, no input constraint)
 * for entering a file path. The OK-type and CANCEL-type commands both resolve the typed path into
 * PaintCanvas3.fileName and return to the work screen, and they differ only in the
 * saveType3Request value they set. The HELP-type command opens a FileBrowser with actionId 3
 * instead.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class SizeInputBox2 extends TextBox implements CommandListener {
   public SizeInputBox2() {
      super("<= 16x64", FileBrowser.pendingPath, 255, 0);

      try {
         this.setupCommands();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void setupCommands() throws Exception {
      this.setCommandListener(this);
      this.addCommand(new Command(Strings.get(196), 5, 3));
      this.addCommand(new Command(Strings.get(14), 3, 2));
      this.addCommand(new Command(Strings.get(15), 4, 1));
   }

   public void commandAction(Command cmd, Displayable disp) {
      // Command type 3 is CANCEL and sets the request to 0; type 4 is OK and sets it to 1.
      if (cmd.getCommandType() == 3) {
         PaintCanvas3.saveType3Request = 0;
      }

      if (cmd.getCommandType() == 4) {
         PaintCanvas3.saveType3Request = 1;
      }

      if (cmd.getCommandType() == 4 | cmd.getCommandType() == 3) {
         PaintCanvas3.needsRedraw = true;
         PaintCanvas3.fileName = PaintUtils.resolvePath(this.getString());
         // The resolved path is written back, so the next box opens with it.
         FileBrowser.pendingPath = PaintCanvas3.fileName;
         TallaVex.display.setCurrent(TallaVex.workScreen);
      }

      if (cmd.getCommandType() == 5) {
         // Type 5 is HELP; the browser is opened with actionId 3.
         FileBrowser.actionId = 3;
         PaintCanvas3.setScreen(new FileBrowser());
      }

   }
}

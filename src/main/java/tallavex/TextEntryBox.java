/*
 * Edits a file path in a text box and hands it back to the painting code. OK or Cancel store the
 * resolved path, record which one was chosen in PaintCanvas3.saveType1Request and return to the
 * work screen. The third command opens a FileBrowser instead.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TextEntryBox extends TextBox implements CommandListener {
   public TextEntryBox() {
      // Prefilled with FileBrowser.pendingPath, at most 255 characters, constraint 0
      // (TextField.ANY).
      super("<== BM", FileBrowser.pendingPath, 255, 0);

      try {
         this.init();
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   private void init() throws Exception {
      // Command types 5, 3 and 4 are HELP, CANCEL and OK, with priorities 3, 2 and 1.
      this.addCommand(new Command(Strings.get(196), 5, 3));
      this.addCommand(new Command(Strings.get(14), 3, 2));
      this.addCommand(new Command(Strings.get(15), 4, 1));
      this.setCommandListener(this);
   }

   @Override
   public void commandAction(Command command, Displayable displayable) {
      if (command.getCommandType() == 3) {
         PaintCanvas3.saveType1Request = 0;
      }

      if (command.getCommandType() == 4) {
         PaintCanvas3.saveType1Request = 1;
      }

      // Cancel still stores the typed path; only saveType1Request tells it apart from OK.
      if (command.getCommandType() == 4 | command.getCommandType() == 3) {
         PaintCanvas3.fileName = PaintUtils.resolvePath(this.getString());
         FileBrowser.pendingPath = PaintCanvas3.fileName;
         PaintCanvas3.needsRedraw = true;
         TallaVex.display.setCurrent(TallaVex.workScreen);
      }

      if (command.getCommandType() == 5) {
         FileBrowser.actionId = 1;
         PaintCanvas3.setScreen(new FileBrowser());
      }

   }
}

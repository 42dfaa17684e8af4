package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Text box for editing a file path. OK and CANCEL both store the resolved path; cellY tells them
 * apart, 1 for OK and 0 for CANCEL.
 */
public class IconSizeBox extends TextBox implements CommandListener {
   public IconSizeBox() {
      // Allows up to 255 characters, with constraint 0 (TextField.ANY) so any input is accepted.
      super("ICO 16x16 =>", FileBrowser.pendingPath, 255, 0);

      try {
         this.setupCommands();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private void setupCommands() throws Exception {
      this.setCommandListener(this);
      this.addCommand(new Command(Strings.a(196), 5, 3));
      this.addCommand(new Command(Strings.a(14), 3, 2));
      this.addCommand(new Command(Strings.a(15), 4, 1));
   }

   public void commandAction(Command c, Displayable d) {
      if (c.getCommandType() == 3) {
         AppState.cellY = 0;
      }

      if (c.getCommandType() == 4) {
         AppState.cellY = 1;
      }

      if (c.getCommandType() == 4 | c.getCommandType() == 3) {
         AppState.needsRedraw = true;
         AppState.fileName = Util.resolvePath(this.getString());
         FileBrowser.pendingPath = AppState.fileName;
         TallaVex.display.setCurrent(TallaVex.workScreen);
      }

      // The HELP-typed command opens the file browser with actionId 11 instead.
      if (c.getCommandType() == 5) {
         FileBrowser.actionId = 11;
         AppState.setScreen(new FileBrowser());
      }

   }
}

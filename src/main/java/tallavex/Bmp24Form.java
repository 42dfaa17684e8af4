/*
 * Text box for editing a target path, prefilled from FileBrowser.pendingPath and limited to 255
 * characters. OK or Cancel records a request flag, resolves the typed path into
 * PaintCanvas3.fileName and pendingPath, then returns to the work screen. The help-type command
 * opens a file browser with action 7 instead.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class Bmp24Form
extends TextBox
implements CommandListener {
	public Bmp24Form() {
		super("BMP24 =>", FileBrowser.pendingPath, 255, TextField.ANY);
		try {
			initCommands();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initCommands()
	throws Exception {
		setCommandListener(this);
		// In MIDP, types 5, 3 and 4 are HELP, CANCEL and OK; commandAction dispatches on these
		// types, not on the labels.
		addCommand(new Command(Strings.get(196), 5, 3));
		addCommand(new Command(Strings.get(14), 3, 2));
		addCommand(new Command(Strings.get(15), 4, 1));
	}

	@Override
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == 3) {
			// Cancel stores 0 and OK stores 1; either way the path is still resolved and saved
			// below.
			PaintCanvas3.saveType5Request = 0;
		}
		if (c.getCommandType() == 4) {
			PaintCanvas3.saveType5Request = 1;
		}
		if ((c.getCommandType() == 4) | (c.getCommandType() == 3)) {
			PaintCanvas3.needsRedraw = true;
			PaintCanvas3.fileName = PaintUtils.resolvePath(getString());
			FileBrowser.pendingPath = PaintCanvas3.fileName;
			TallaVex.display.setCurrent(TallaVex.workScreen);
		}
		if (c.getCommandType() == 5) {
			FileBrowser.actionId = 7;
			PaintCanvas3.setScreen(new FileBrowser());
		}
	}
}

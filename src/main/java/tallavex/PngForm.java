/*
 * Path entry box for PNG output, prefilled from FileBrowser.pendingPath and limited to 255
 * characters. OK or Cancel sets PaintCanvas3.alphaExportStep, resolves the typed text into
 * fileName and pendingPath, and returns to the work screen. The help-type command opens a file
 * browser with action 18 instead.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PngForm
extends TextBox
implements CommandListener {

	public PngForm() {
		super("PNG =>", FileBrowser.pendingPath, 255, TextField.ANY);
		try {
			initCommands();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initCommands()
	throws Exception {
		setCommandListener(this);
		// Types 5, 3 and 4 are MIDP HELP, CANCEL and OK; commandAction branches on the type alone.
		addCommand(new Command(Strings.get(196), 5, 3));
		addCommand(new Command(Strings.get(14), 3, 2));
		addCommand(new Command(Strings.get(15), 4, 1));
	}

	@Override
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == 3) {
			// Cancel gives 0 and OK gives 1, and both still run the path update below.
			PaintCanvas3.alphaExportStep = 0;
		}
		if (c.getCommandType() == 4) {
			PaintCanvas3.alphaExportStep = 1;
		}
		if ((c.getCommandType() == 4) | (c.getCommandType() == 3)) {
			PaintCanvas3.needsRedraw = true;
			PaintCanvas3.fileName = PaintUtils.resolvePath(getString());
			FileBrowser.pendingPath = PaintCanvas3.fileName;
			TallaVex.display.setCurrent(TallaVex.workScreen);
		}
		if (c.getCommandType() == 5) {
			FileBrowser.actionId = 18;
			PaintCanvas3.setScreen(new FileBrowser());
		}
	}
}

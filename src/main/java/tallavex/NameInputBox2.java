/*
 * Text box prefilled from FontState.textContent and limited to 256 characters. OK stores the text
 * back into FontState.textContent and sets PaintCanvas3.pendingCommand to "rett"; Cancel empties
 * both. Either way it requests a redraw, sets flushState to "flush" when MainCanvas2.compactLayout
 * is on, and switches back to the work screen.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NameInputBox2 extends TextBox implements CommandListener {

    public NameInputBox2() {
        super(Strings.get(291), FontState.textContent, 256, TextField.ANY);
        try {
            initCommands();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCommands() throws Exception {
        setCommandListener(this);
        this.addCommand(new Command(Strings.get(15), Command.OK, 1));
        this.addCommand(new Command(Strings.get(14), Command.CANCEL, 2));
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            FontState.textContent = this.getString();
            PaintCanvas3.needsRedraw = true;
            PaintCanvas3.pendingCommand="rett";
            if(MainCanvas2.compactLayout) PaintCanvas3.flushState="flush";
            PaintCanvas3.setScreen(TallaVex.workScreen);
        } else 
        if (command.getCommandType() == Command.CANCEL) {
            FontState.textContent = "";
            PaintCanvas3.pendingCommand="";
            PaintCanvas3.needsRedraw = true;
            if(MainCanvas2.compactLayout) PaintCanvas3.flushState="flush";
            PaintCanvas3.setScreen(TallaVex.workScreen);
        }
    }
}

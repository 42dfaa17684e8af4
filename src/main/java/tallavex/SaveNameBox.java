/*
 * Text box for the name of a file to save, prefilled from FrameDelayEditor.fileName. OK stores the
 * name and queues a command string for the work screen, chosen by mode. Cancel clears any queued
 * command and leaves the stored name alone, and both switch back with needsRedraw set.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class SaveNameBox extends TextBox implements CommandListener{
	/**
	 * Only 0 and 1 queue a command; any other value leaves pendingCommand as it was.
	 */
	static int mode=0;
	
	public SaveNameBox() {
        // Allows up to 256 characters with no input constraint (0 is TextField.ANY).
        super(Strings.get(551), FrameDelayEditor.fileName, 256, 0);
        try {
             initCommands();
           }
           catch (Exception e) {
             e.printStackTrace();
           }
        
      }
	private void initCommands() throws Exception {
         setCommandListener(this);
         // OK has priority 1 and Cancel priority 2, so OK ranks first.
         this.addCommand(new Command(Strings.get(15), 4, 1));
         this.addCommand(new Command(Strings.get(14), 3, 2));
      }
	public void commandAction(Command paramCommand, Displayable paramDisplayable) {
	         if (paramCommand.getCommandType() == 4) {
	            PaintCanvas3.needsRedraw=true;
	            FrameDelayEditor.fileName=this.getString();
				if (mode==0){
					PaintCanvas3.pendingCommand="Видео-GIF4";								
				}
				if (mode==1){
					PaintCanvas3.pendingCommand="Выбрали сборный2";
				}
				PaintCanvas3.setScreen(TallaVex.workScreen);             
	         } else if (paramCommand.getCommandType() == 3) {	            
	        	PaintCanvas3.pendingCommand="";           
	        	PaintCanvas3.needsRedraw=true;
				PaintCanvas3.setScreen(TallaVex.workScreen);			
	         } 
	    }	
}

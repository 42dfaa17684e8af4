/*
 * Text box for entering a GIF export path, prefilled from FileBrowser.pendingPath. OK and Cancel
 * both resolve and store the typed path and return to the work screen, differing only in the
 * export step they set. The third command opens a FileBrowser instead.
 */
package tallavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class GifNameBox extends TextBox implements CommandListener{
	public GifNameBox(){
		// Allows up to 255 characters; constraint 0 is TextField.ANY.
		super("GIF =>", FileBrowser.pendingPath, 255, 0);
        try {
             initCommands();
           }
           catch (Exception e) {
             e.printStackTrace();
           }		
	}
	
	private void initCommands() throws Exception {
	         setCommandListener(this);
	         // Types 5, 3 and 4 are HELP, CANCEL and OK; OK's priority 1 ranks first.
	         this.addCommand(new Command(Strings.get(196), 5, 3));	         
	         this.addCommand(new Command(Strings.get(14), 3, 2));
	         this.addCommand(new Command(Strings.get(15), 4, 1));	         
	      }
		public void commandAction(Command paramCommand, Displayable paramDisplayable) {
			if (paramCommand.getCommandType() == 3){
				PaintCanvas3.gifExportStep=0;
			}
			
			if (paramCommand.getCommandType() == 4){
				PaintCanvas3.gifExportStep=1;
			}
			
			// The typed path is kept on Cancel too, and pendingPath is updated so the next box
			// opens with it.
			if (paramCommand.getCommandType() == 4| paramCommand.getCommandType() == 3){
				
		            PaintCanvas3.needsRedraw=true;
		            PaintCanvas3.fileName=PaintUtils.resolvePath(this.getString());
		            FileBrowser.pendingPath=PaintCanvas3.fileName;
		            TallaVex.display.setCurrent(TallaVex.workScreen);
		            
			}	
				
	        if (paramCommand.getCommandType() == 5) {				
        		FileBrowser.actionId=9;
 			PaintCanvas3.setScreen(new FileBrowser());
 		} 
	    }	
}

/*
 * MIDlet entry point that builds the start and work canvases once and shows the start canvas. Its
 * static fields give other classes access to the instance, display and canvases.
 */
package tallavex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TallaVex extends MIDlet {
   static TallaVex instance;   
   static PaintCanvas3 workScreen;
   static MainCanvas2 startCanvas;
   static Display display;
   static boolean started=false;
   public TallaVex() {
	  // Kept so the static quit can reach the MIDlet.
	  instance=this;
   }

   public static void quit(){      
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance=null;
   }

   public void destroyApp(boolean unconditional) {
   }

   public void pauseApp() {
	   // Pausing only sets this flag on PaintCanvas3.
	   PaintCanvas3.pendingPress=true;
   }

   public void startApp() {
      
      // startApp runs again on resume, so this guard keeps the existing canvases. display is
      // assigned only after both canvases are built.
      if (!started){
    	  startCanvas=new MainCanvas2();
          workScreen = new PaintCanvas3();
          started=true;
    	  display=Display.getDisplay(this);
          display.setCurrent(startCanvas);
      }
   }
   
}

package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Draws only when a pointer release set MainCanvas2.pendingRelease. Any other paint leaves the screen
 * as it was.
 */
public class SplashCanvas extends Canvas
  implements CommandListener
{
  public SplashCanvas()
  {
    try
    { setup(); }
    catch (Exception ex)
    { ex.printStackTrace(); }
  }
  
  private void setup()
    throws Exception
  {
    setCommandListener(this);
  }
  
  public void commandAction(Command command, Displayable screen) {}
  
  protected void paint(Graphics g)
  {
    if (MainCanvas2.pendingRelease)
    {
      MainCanvas2.pendingRelease = false;
      Painter.drawKeypad(g);
    }
  }
}

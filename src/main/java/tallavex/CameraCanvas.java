package tallavex;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraCanvas extends Canvas implements CommandListener {
    /**
     * Static fields are shared with the other screens. `snapshot` is replaced on each capture.
     */
    static VideoControl videoControl;
    static boolean available = true;
    static Player player;
    static byte[] snapshot;

    public CameraCanvas() { //видеоекран
        try { this.setFullScreenMode(true); } catch(Exception e) {}
        try {
            
            try {
                // If creation fails with MediaException or IOException, `videoControl` keeps its
                // previous value, and the later calls on it run inside catch blocks that ignore
                // the error.
                player = Manager.createPlayer("capture://video");
                player.realize();
                videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
                // USE_DIRECT_VIDEO takes this canvas as the surface the video is drawn on.
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            } catch (MediaException e) {
                
            } catch (IOException e) {
                
            }
            initCommands();
        } catch (Exception e) {e.printStackTrace();}
    }
    
    private void initCommands() throws Exception {
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable s) {/*nothing to do here*/}
    
    public void keyPressed(int keyCode) {  //нажатие кнопки ЦС
        // 53 is MIDP's `KEY_NUM5`. The non-short-circuit `|` evaluates both comparisons.
        if ((keyCode == 53) | (keyCode == PaintCanvas3.keyCancel)) {
            try {
                if(PaintCanvas3.cameraFlag) {
                    // cameraFlag true, set when the size dialog is left in mode 6, takes the
                    // default snapshot. Otherwise the size entered in ResizeCanvas is requested.
                    snapshot = videoControl.getSnapshot(null);
                } else {
                    // For example, width 320 and height 240 gives `width=320&height=240`.
                    snapshot = videoControl.getSnapshot("width=" + Integer.toString(ResizeCanvas.width) + "&height=" + Integer.toString(ResizeCanvas.height));
                }

                try { videoControl.setVisible(false); } catch(Exception e) {}
                // Only this class's constructor creates a player, so after close a new
                // CameraCanvas is needed to show video again.
                try { player.close(); } catch(Exception e) {}

                PaintCanvas3.pendingCommand = "\u0424\u043e\u0442\u043e(MIDP2)5";
                // A capture clears `needsRedraw`, while leaving without a capture sets it at the
                // branch below.
                PaintCanvas3.needsRedraw = false;
                TallaVex.display.setCurrent(TallaVex.workScreen);

            } catch (Exception err) {
            }
        }
        if ((keyCode == PaintCanvas3.keyLeftSoft) | (keyCode == PaintCanvas3.keyFire)) {
            try { videoControl.setVisible(false); } catch(Exception e) {}
            try { player.close(); } catch(Exception e) {}
            PaintCanvas3.needsRedraw = true;
           TallaVex.display.setCurrent(TallaVex.workScreen);
        }
        
    }
    
    protected void paint(Graphics g) { //Рисуем видеоизображение на весь Canvas
        if (MainCanvas2.pendingRelease) { //Проверяем, не завершено ли прорисовывание кнопки на ЦС
            MainCanvas2.pendingRelease = false;
            Painter.drawKeypad(g);
        } else {
            // Layout is recomputed only when the canvas size differs from the last size recorded.
            if ((PaintCanvas3.lastWidth != this.getWidth())|(PaintCanvas3.lastHeight != this.getHeight())) {
                PaintUtils.setViewSize(this.getWidth(), this.getHeight());
            }
            Painter.drawKeypad(g);
        // Each video call has its own try, so a failure in one does not skip the later ones.
        // Starting a player that is already started returns at once under MMAPI.
        try { videoControl.setDisplayFullScreen(true); } catch(Exception me) {}

        try { videoControl.setVisible(true); } catch(Exception e) {}
        try {player.start();} catch(Exception e) {} // ignore exceptions
        
       }
    }

    public void pointerPressed(int x, int y) {
        // The key under the point is sent first, then the bottom soft-key strip is checked.
        int key= Painter.getKeyFromPoint(x, y);
        keyPressed(key);
        if ((x<PaintCanvas3.canvasWidth)&(y<PaintCanvas3.canvasHeight))
        {
            // The strip is one small-font line high. With `canvasWidth` 240, x below 96 maps to
            // left soft, x above 192 maps to back, and the rest maps to cancel.
            if ((y>=(PaintCanvas3.canvasHeight-Painter.getSmallFontHeight()))&(x<PaintCanvas3.canvasWidth*2/5))
            {
                keyPressed(PaintCanvas3.keyLeftSoft);
                keyReleased(PaintCanvas3.keyLeftSoft);
            }
            else if ((y>=(PaintCanvas3.canvasHeight-Painter.getSmallFontHeight()))&(x>PaintCanvas3.canvasWidth*4/5))
            {
                keyPressed(PaintCanvas3.keyBack);
                keyReleased(PaintCanvas3.keyBack);
            }
            else if (y>=(PaintCanvas3.canvasHeight-Painter.getSmallFontHeight()))
            {
                keyPressed(PaintCanvas3.keyCancel);
                keyReleased(PaintCanvas3.keyCancel);
            }
        }
         
    }

    public void pointerReleased(int x, int y) {
        int key= Painter.getKeyFromPoint(x, y);
        keyReleased(key);

        if (Painter.getKeyFromPoint(x, y)==2000000) { //Отпущена кнопка ЦС
            // This makes the next paint draw only the keypad. `serviceRepaints` then forces that
            // paint before returning.
            MainCanvas2.pendingRelease=true;
            repaint();
            serviceRepaints();
        }
    }
    
}

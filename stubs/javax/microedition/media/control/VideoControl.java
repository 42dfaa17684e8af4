// Stand-in for javax.microedition.media.control.VideoControl (JSR-135). The microemu 2.0.4 jars
// lack it and Maven Central serves no microemu-jsr-135, so CameraCanvas and VideoPreview compile
// against this one. It holds only the members the program calls; the stand-in camera
// javax.microedition.media.CapturePlayer implements it.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends javax.microedition.media.Control {
    /**
     * Unlike JSR-135, USE_GUI_PRIMITIVE and the display size and location methods are absent.
     */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    /** imageType: null, "encoding=..." and/or "width=W&height=H". */
    byte[] getSnapshot(String imageType) throws MediaException;
}

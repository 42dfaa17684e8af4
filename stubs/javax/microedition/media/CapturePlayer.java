// Stand-in camera for the host (no JSR-135 implementation exists for microemu 2.0.4): the Player
// that the stand-in Manager hands out for "capture://..." and for video files. It is its own
// VideoControl, shows nothing, and getSnapshot returns a generated PNG (a colour gradient) of the
// requested width=/height= (default 160x120), built with java.util.zip Deflater and CRC32.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

class CapturePlayer implements Player, VideoControl {
    static final int WIDTH = 160;
    static final int HEIGHT = 120;

    private int state = UNREALIZED;

    private void check() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    public void realize() throws MediaException {
        check();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() throws MediaException {
        check();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        check();
        if (state == PREFETCHED || state == STARTED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            MIDletBridge.removeMediaPlayer(this);
        }
    }

    /**
     * The requested time is ignored and 0 is returned in any state but closed, whereas a JSR-135
     * Player throws IllegalStateException while unrealized and returns the time actually set.
     */
    public long setMediaTime(long now) throws MediaException {
        check();
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-raw";
    }

    /**
     * The count is ignored, 0 included, for which a JSR-135 Player throws
     * IllegalArgumentException.
     */
    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so no STARTED, STOPPED or CLOSED events ever reach them, unlike a
     * JSR-135 Player.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl")) {
            return this;
        }
        return null;
    }

    /**
     * Always null whatever the mode, whereas in JSR-135 only USE_DIRECT_VIDEO gives null and
     * USE_GUI_PRIMITIVE returns a GUI object.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setVisible(boolean visible) {
    }

    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
    }

    public int getSourceWidth() {
        return WIDTH;
    }

    public int getSourceHeight() {
        return HEIGHT;
    }

    /** Honours width= and height= (default 160x120, also for 0 or less) and ignores encoding=. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        int w = WIDTH, h = HEIGHT;
        if (imageType != null) {
            String[] parts = imageType.split("&");
            for (int i = 0; i < parts.length; i++) {
                try {
                    if (parts[i].startsWith("width=")) {
                        w = Integer.parseInt(parts[i].substring(6).trim());
                    } else if (parts[i].startsWith("height=")) {
                        h = Integer.parseInt(parts[i].substring(7).trim());
                    }
                } catch (NumberFormatException e) {
                    throw new MediaException("bad snapshot parameter " + parts[i]);
                }
            }
        }
        return png(w < 1 ? WIDTH : w, h < 1 ? HEIGHT : h);
    }

    /** An 8-bit RGB PNG: red grows to the right, green downwards, blue is constant. */
    static byte[] png(int w, int h) {
        byte[] raw = new byte[(w * 3 + 1) * h];
        int o = 0;
        for (int y = 0; y < h; y++) {
            raw[o++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                raw[o++] = (byte) (x * 255 / Math.max(1, w - 1));
                raw[o++] = (byte) (y * 255 / Math.max(1, h - 1));
                raw[o++] = (byte) 128;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, 0, 8);
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        ihdr[8] = 8; // bit depth
        ihdr[9] = 2; // colour type: truecolour
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = new byte[8];
        putInt(head, 0, data.length);
        for (int i = 0; i < 4; i++) {
            head[4 + i] = (byte) type.charAt(i);
        }
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(data, 0, data.length);
        byte[] tail = new byte[4];
        putInt(tail, 0, (int) crc.getValue());
        out.write(head, 0, 8);
        out.write(data, 0, data.length);
        out.write(tail, 0, 4);
    }
}

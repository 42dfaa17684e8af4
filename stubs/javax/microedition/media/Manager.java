// Stand-in for javax.microedition.media.Manager of microemu-midp 2.0.4, whose createPlayer(String)
// returns null for every locator, so the program's camera and video screens have no player. It
// re-declares all of microemu's Manager members with the same behaviour, except that
// "capture://..." and video files (.3gp, .mp4) get the stand-in CapturePlayer. It must precede
// microemu-midp on the run class path (system class loader), or it is ignored.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null locator becomes empty, and every locator other than capture or a .3gp/.mp4 file
        // gives null, where JSR-135 throws IllegalArgumentException for null and MediaException
        // when no Player can be made.
        String l = locator == null ? "" : locator.toLowerCase();
        if (l.startsWith("capture://") || (l.startsWith("file:") && (l.endsWith(".3gp") || l.endsWith(".mp4")))) {
            Player player = new CapturePlayer();
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}

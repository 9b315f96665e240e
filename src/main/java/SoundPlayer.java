/*
 * Wraps one MMAPI Player for the resource "/a" plus an id, whose range picks the content type.
 * Callers prepare it (realize, prefetch, volume from GameCanvas.volume) before playOnce or
 * playLooped, and stop halts it and deallocates it. Failures other than a missing player are
 * rethrown unchecked.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private Player player;

    public SoundPlayer(int id) {
        try {
            // Under 100 is MIDI, 100 to 199 is WAV and 200 up is AMR; id 150 opens "/a150" as
            // audio/x-wav.
            String type = id < 100 ? "audio/midi" : (id < 200 ? "audio/x-wav" : "audio/amr");
            this.player = Manager.createPlayer("".getClass().getResourceAsStream(new StringBuffer().append("/a").append(id).toString()), type);
        } catch (Throwable e) {
            // A machine with no audio device gets no player, and prepare then reports false.
            this.player = null;
        }
    }

    public final boolean prepare() {
        try {
            if (this.player == null) {
                return false;
            }
            this.player.realize();
            this.player.prefetch();
            VolumeControl volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(GameCanvas.volume);
            }
            return true;
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final void stop() {
        try {
            if (this.player == null) {
                return;
            }
            this.player.stop();
            this.player.deallocate();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Repeats 10000 times rather than forever; like playOnce it doesn't check for a null player,
     * so call it only after prepare returned true.
     */
    public final boolean playLooped() {
        try {
            this.player.setLoopCount(10000);
            this.player.start();
            return true;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final boolean playOnce() {
        try {
            this.player.setLoopCount(1);
            this.player.start();
            return true;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 一首 MIDI 曲子，即 jar 根目录下的 "/<name>.mid"
public final class SoundPlayer {
    public Player player;
    public VolumeControl volumeControl;
    private String name;

    public SoundPlayer(String name) {
        this.name = name;
    }

    public final boolean prepare() {
        InputStream in = null;
        // "".getClass() is String's class, so the path is absolute from the jar root, e.g.
        // "/title.mid" for the name "title".
        try {
            in = "".getClass().getResourceAsStream(
                new StringBuffer().append("/").append(this.name).append(".mid").toString());
            // 没有声音设备时，模拟器在这里抛出 IllegalArgumentException
            this.player = Manager.createPlayer(in, "audio/midi");
            if (this.player == null) {
                return false;
            }
            // MMAPI hands out controls only after realize; prefetch acquires the device before
            // start is first called.
            this.player.realize();
            this.player.prefetch();
            // null when the device has no volume control; applyVolume then does nothing.
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            applyVolume();
            return true;
        } catch (Exception e) {
            RequestDispatcher.logTag("Sound", new StringBuffer().append(this.name).append(" : ").append(e.toString()).toString());
            // stop also releases a player whose setup failed part way; without a player only the
            // stream is closed here.
            if (this.player != null) {
                stop();
            } else if (in != null) {
                try {
                    in.close();
                } catch (Exception e2) {
                }
            }
            return false;
        }
    }

    public final void playLooped() {
        // A loop count of -1 repeats until stop.
        play(-1);
    }

    public final void playOnce() {
        play(1);
    }

    private void play(int loops) {
        if (this.player == null) {
            return;
        }
        try {
            this.player.setLoopCount(loops);
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        // Cleared first, so applyVolume does nothing after stop even when stopping the player
        // throws.
        this.volumeControl = null;
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
            this.player.deallocate();
            this.player.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Left null even after a failure, so play does nothing until prepare runs again.
        this.player = null;
    }

    // 音量存于 MainCanvas.musicLevel，0..100
    public final void applyVolume() {
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(MainCanvas.musicLevel);
        }
    }
}

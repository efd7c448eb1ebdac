package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static sound helpers around a single MediaPlayerHandler, which is created on the first play.
 * Playback is skipped while the "soundlevel" setting is 0. A new sound replaces the current one
 * only when nothing is playing or the new sound has a higher priority.
 */
public final class SoundManager {
    private static int playingLevel = -1;
    private static MediaPlayerHandler player = null;

    private SoundManager() {
    }

    public static void stopAll() {
        if (player != null) {
            player.stopPlayer();
        }
    }

    public static synchronized void pauseAll() {
        if (player != null) {
            player.shutdown();
        }
    }

    public static void setVolume(int volume, Player player) {
        // volume steps 0..3 mapped to 0..100
        volume = volume * 100 / 3;
        if (player != null) {
            VolumeControl volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
        }
    }

    public static void setAllVolumes(int volume) {
        for (int i = 0; i < SoundManager2.soundCount; i++) {
            setVolume(volume, SoundManager2.getPlayer(i));
        }
    }

    public static int nextLevel(int volume) {
        volume++;
        // Cycles through 0, 1, 2, 3 and back to 0.
        return volume % 4;
    }

    private static void play(Player player, int priority) {
        if (AppContext.root.getInt("soundlevel", 3) != 0) {
            if (SoundManager.player == null) {
                playingLevel = priority;
                SoundManager.player = new MediaPlayerHandler(player);
            } else if ((!SoundManager.player.isPlaying()) || (priority > playingLevel)) {
                playingLevel = priority;
                SoundManager.player.submit(player);
            }
        }
    }

    public static void playIndexed(int index, int priority) {
        play(SoundManager2.getPlayer(index), priority);
    }

    public static void vibrate() {
        if (AppContext.display != null) {
            if (AppContext.root.getBoolean("vibra", true)) {
                // Vibrates for 500 ms unless the "vibra" setting is off.
                AppContext.display.vibrate(500);
            }
        }
    }
}

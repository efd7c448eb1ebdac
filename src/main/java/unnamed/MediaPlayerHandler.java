/*
 * Plays sounds through one MMAPI Player at a time: submit stops the current Player, rewinds the
 * new one and starts it, and playerUpdate clears the playing flag when that Player ends, stops,
 * closes or fails. submit, stopPlayer and shutdown lock the handler, while isPlaying and
 * playerUpdate do not.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** Plays one Player at a time for SoundManager and tracks whether it is still playing. */
public final class MediaPlayerHandler implements PlayerListener {
    private Player player = null;
    private boolean playing = false;

    public MediaPlayerHandler(Player player) {
        submit(player);
    }

    public final synchronized void submit(Player next) {
        stopPlayer();
        player = next;
        if (next == null) {
            return;
        }
        try {
            next.removePlayerListener(this);
            next.addPlayerListener(this);
            next.setMediaTime(0L);
            // Set before start so that an END_OF_MEDIA arriving at once clears the flag instead of
            // being overwritten afterwards.
            playing = true;
            next.start();
        } catch (Exception e) {
            playing = false;
        }
    }

    public final boolean isPlaying() {
        return playing;
    }

    public final synchronized void stopPlayer() {
        if (player != null && playing) {
            playing = false;
            try {
                player.stop();
            } catch (Exception e) { }
        }
    }

    // releases the device; a later submit starts again
    public final synchronized void shutdown() {
        stopPlayer();
        if (player != null) {
            player.deallocate();
        }
    }

    /**
     * The p == player test ignores late events from a Player that submit has already replaced.
     */
    public final void playerUpdate(Player p, String event, Object data) {
        if (p == player && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
                || PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event))) {
            playing = false;
        }
    }
}

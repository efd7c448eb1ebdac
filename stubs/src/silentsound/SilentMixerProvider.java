// Stands in for the sound card this machine lacks: a javax.sound.sampled MixerProvider (registered in
// META-INF/services/javax.sound.sampled.spi.MixerProvider) with one Mixer that hands out SilentClips, so that
// MicroEmulator's Manager.createPlayer(stream, "audio/x-wav"), start() and end-of-media work with no audio device.
package silentsound;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "zaldalia stubs", "Clips that play silently", "1.0") { };
    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("not the silent mixer: " + info);
    }

    /** A mixer whose only lines are Clips. */
    static class SilentMixer implements Mixer {
        private static final DataLine.Info CLIP_INFO = new DataLine.Info(Clip.class, null);
        private boolean open;

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {CLIP_INFO}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return CLIP_INFO.matches(info); }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("silent mixer offers only Clips: " + info);
            }
            return new SilentClip();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }
        /**
         * Returns no lines even while SilentClips from getLine are open, whereas a real Mixer
         * lists its open source lines.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls: " + type);
        }
        /**
         * Listeners are dropped, so open and close notify no one, whereas a real Mixer, being a
         * Line, sends them OPEN and CLOSE events.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}

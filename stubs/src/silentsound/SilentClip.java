// Part of the silent sound device (see SilentMixerProvider): a javax.sound.sampled.Clip that "plays" for its
// length on a timer and then sends a STOP LineEvent. Unlike a real Clip, loop(n) only records the count (MicroEmulator
// calls it from Player.setLoopCount) and close() keeps the data, because MicroEmulator closes its clip after each
// play-through and starts it again later.
package silentsound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class SilentClip implements Clip {
    private final List<LineListener> listeners = new ArrayList<LineListener>();
    private AudioFormat format;
    private int frames;
    private int position;
    private int loops;
    private boolean open;
    private boolean running;
    private long startedAt;
    private int generation;

    /**
     * Only the frame count is kept and the bytes and offset are dropped, unlike a real Clip, which
     * holds the data it plays.
     */
    public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
        this.format = format;
        this.frames = bufferSize / Math.max(1, format.getFrameSize());
        this.position = 0;
        this.open = true;
        send(LineEvent.Type.OPEN);
    }

    public void open(AudioInputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        open(stream.getFormat(), bytes.toByteArray(), 0, bytes.size());
    }

    public void open() {
        open = true;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        if (position >= frames) {
            position = 0;
        }
        running = true;
        startedAt = System.currentTimeMillis();
        final int myGeneration = ++generation;
        final int repeats = loops;
        final long millis = framesToMillis(frames - position) + (repeats > 0 ? repeats * framesToMillis(frames) : 0);
        send(LineEvent.Type.START);
        if (repeats == LOOP_CONTINUOUSLY) {
            return;
        }
        Thread timer = new Thread("silent clip") {
            public void run() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (SilentClip.this) {
                    if (!running || generation != myGeneration) {
                        return;
                    }
                    running = false;
                    position = frames;
                    SilentClip.this.notifyAll();
                }
                send(LineEvent.Type.STOP);
            }
        };
        timer.setDaemon(true);
        timer.start();
    }

    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            position = getFramePosition();
            running = false;
            generation++;
            notifyAll();
        }
        send(LineEvent.Type.STOP);
    }

    public void close() {
        stop();
        boolean wasOpen;
        synchronized (this) {
            wasOpen = open;
            open = false;
        }
        if (wasOpen) {
            send(LineEvent.Type.CLOSE);
        }
    }

    public synchronized void drain() {
        while (running) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void flush() {
    }

    public synchronized void loop(int count) {
        loops = count;
    }

    public synchronized int getFramePosition() {
        if (!running || frames == 0) {
            return position;
        }
        long played = (long) ((System.currentTimeMillis() - startedAt) * format.getFrameRate() / 1000f);
        return (int) ((position + played) % frames);
    }

    public long getLongFramePosition() { return getFramePosition(); }
    public long getMicrosecondPosition() { return framesToMillis(getFramePosition()) * 1000L; }
    public synchronized void setFramePosition(int frame) { position = Math.max(0, Math.min(frame, frames)); }
    public void setMicrosecondPosition(long micros) {
        setFramePosition(format == null ? 0 : (int) (micros * format.getFrameRate() / 1000000f));
    }
    /**
     * Loop points are ignored here, whereas a real Clip loops between them and throws
     * IllegalArgumentException for points it cannot set.
     */
    public void setLoopPoints(int start, int end) { }
    public int getFrameLength() { return frames; }
    public long getMicrosecondLength() { return framesToMillis(frames) * 1000L; }

    private long framesToMillis(int n) {
        float rate = format == null ? AudioSystem.NOT_SPECIFIED : format.getFrameRate();
        return rate > 0 ? (long) (n * 1000f / rate) : 0L;
    }

    public synchronized boolean isRunning() { return running; }
    public synchronized boolean isActive() { return running; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return format == null ? 0 : frames * format.getFrameSize(); }
    public int available() { return 0; }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    public Line.Info getLineInfo() { return new DataLine.Info(Clip.class, format); }
    public synchronized boolean isOpen() { return open; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type type) { return false; }
    public Control getControl(Control.Type type) {
        throw new IllegalArgumentException("no controls: " + type);
    }

    public synchronized void addLineListener(LineListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    private void send(LineEvent.Type type) {
        List<LineListener> copy;
        synchronized (this) {
            copy = new ArrayList<LineListener>(listeners);
        }
        LineEvent event = new LineEvent(this, type, getFramePosition());
        for (LineListener listener : copy) {
            listener.update(event);
        }
    }
}

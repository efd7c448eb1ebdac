/*
 * Draws the start-up progress screen while resources load: log and advance move a bar forward
 * through 15 steps, and a thread repaints every 300 ms so that the dots after the message keep
 * animating. stop clears the running flag and notifies the thread, so the wait ends and run
 * returns at once.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The start-up screen: black, the logo, the current step and a progress bar, in the system font. */
public final class LoadingScreen2 extends Scene implements Runnable {
    private static final int STEPS = 15;
    private ResourceBase resources;
    private String message = "";
    private int progress = 0;
    private int ticks = 0;
    private boolean running = false;

    public LoadingScreen2(ResourceBase resources) {
        this.resources = resources;
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public final void log(String text) {
        message = text;
        DebugLog.addMessage(text);
        advance();
    }

    public final void advance() {
        // Progress stops at STEPS, so extra log calls never push the bar past full width.
        if (progress < STEPS) {
            progress++;
        }
        GameCanvas2.instance.repaint();
    }

    public final synchronized void stop() {
        running = false;
        notify();
    }

    public final void run() {
        while (running) {
            ticks++;
            GameCanvas2.instance.repaint();
            synchronized (this) {
                // Waits up to 300 ms per tick; stop's notify cuts the wait short.
                try { wait(300L); } catch (Exception e) { }
            }
        }
    }

    public final void paint(Graphics g) {
        int w = GameCanvas2.instance.getWidth();
        int h = GameCanvas2.instance.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        Image logo = (Image) resources.cache.get("logo");
        if (logo != null) {
            g.drawImage(logo, w / 2, h / 2 - 20, Graphics.HCENTER | Graphics.VCENTER);
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        // ticks % 4 shows zero to three dots, so the message cycles from no dots to "...".
        g.drawString(message + "...".substring(0, ticks % 4), 20, h - 60, Graphics.LEFT | Graphics.TOP);
        g.drawRect(20, h - 40, w - 41, 8);
        g.setColor(0x0099FF);
        // The fill width grows in proportion to progress: with w 240 and progress 5, (240 - 44) *
        // 5 / 15 = 65 pixels inside the outline drawn above.
        g.fillRect(22, h - 38, (w - 44) * progress / STEPS, 5);
    }
}

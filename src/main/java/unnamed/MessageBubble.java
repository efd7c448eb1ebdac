package unnamed;

import javax.microedition.lcdui.Graphics;

/** The pop-up message over the board (the game screen paints it last); it closes on a key or after a while. */
public final class MessageBubble implements Runnable {
    public static final int SHOWN = 1;
    public static final int CLOSED = 4;
    private static FontRenderer font;
    private static int screenWidth;
    private static int screenHeight;
    private static int borderColor;
    private static int fillColor;
    private static String text = null;
    private static int state = CLOSED;
    /**
     * Each show() takes a new number, and only the timer of the latest message may close the
     * bubble.
     */
    private static int serial = 0;
    private int mySerial;

    private MessageBubble(int serial) {
        this.mySerial = serial;
    }

    public static void init(FontRenderer f, int width, int height, int border, int fill) {
        font = f;
        screenWidth = width;
        screenHeight = height;
        borderColor = border;
        fillColor = fill;
    }

    // the flag (message concerns the local player) is not used for drawing
    public static synchronized void show(String message, boolean local) {
        text = message;
        state = SHOWN;
        // ++serial runs under the class lock, the same lock that run() takes for its check.
        new Thread(new MessageBubble(++serial)).start();
        repaint();
    }

    public static int getState() {
        return state;
    }

    public static synchronized void beginClose() {
        state = CLOSED;
        repaint();
    }

    // closes the bubble 2.5 s after it was shown, unless another message came meanwhile
    public final void run() {
        try { Thread.sleep(2500L); } catch (Exception e) { }
        synchronized (MessageBubble.class) {
            // The timer of an older message finds serial changed and leaves the newer bubble open;
            // a bubble already closed by a key is left alone.
            if (mySerial == serial && state != CLOSED) {
                beginClose();
            }
        }
    }

    public static void paint(Graphics g) {
        // text is read once, so a show() from another thread cannot change it partway through the
        // paint.
        String s = text;
        if (state == CLOSED || s == null || font == null) {
            return;
        }
        // The text plus 8 px of padding on each side, capped at 4 px inside each screen edge; for
        // example 100 px of text gives 116 px.
        int w = font.stringWidth(s) + 16;
        if (w > screenWidth - 8) {
            w = screenWidth - 8;
        }
        int h = font.baseLine() + 12;
        int x = (screenWidth - w) / 2;
        int y = (screenHeight - h) / 2;
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(borderColor);
        g.drawRect(x, y, w - 1, h - 1);
        // The second rectangle, one pixel inside the first, makes a 2 px border.
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        font.drawString(g, x + 8, y + 6, s);
    }

    private static void repaint() {
        if (GameCanvas2.instance != null) {
            GameCanvas2.instance.repaint();
        }
    }
}

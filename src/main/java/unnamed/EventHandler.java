/*
 * Abstract base for connection callbacks that keeps the GameMain instance passed to its
 * constructor for subclasses to use.
 */
package unnamed;

public abstract class EventHandler {
    public GameMain midlet;

    public EventHandler(final GameMain midlet) {
        this.midlet = midlet;
    }

    public abstract void onClosed();

    public abstract void onOpened();

    public abstract void onMessage(final String msg);

    public abstract void onDone();

    public abstract void onProgress();
}

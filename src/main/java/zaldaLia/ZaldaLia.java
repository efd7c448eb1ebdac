/*
 * Starts the application as a MIDlet. The first startApp creates the ChessGameCanvas; later calls,
 * such as a resume after a pause, only pass false to GameCanvas2.setScreenVisible. destroyApp
 * shuts the game down if it was created.
 */
package zaldaLia;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ChessGameCanvas;
import unnamed.GameCanvas2;

public class ZaldaLia extends MIDlet {

    private ChessGameCanvas game = null;

    public ZaldaLia() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (game != null) game.shutdown();
    }

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
        if (game == null) {
            game = new ChessGameCanvas(this);
        } else {
            GameCanvas2.setScreenVisible(false);
        }
    }
}

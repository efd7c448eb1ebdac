/*
 * Handles the client side of joining and listing server games. onMessage encodes join parameters
 * whose byte layout depends on the static gameMode, and sends them with the game's hash. startSync
 * sends a list request on a background thread, chosen by the static threadMode. Both statics must
 * be set before these calls, and onProgress queues the serialized session for sending.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class JoinGameHandler extends EventHandler implements GameCallbacks {

    /**
     * Selects the request in startSync: 0 asks for waiting games and 1 for invited games. Any
     * other value does nothing once the thread starts.
     */
    public static int threadMode;
    /**
     * Selects the join payload layout in onMessage.
     */
    public static byte gameMode;

    public JoinGameHandler(GameMain game) {
        super(game);
    }

    public final void onMessage(String gameName) {
        // A name with no hash (-1) is logged, but the join is still sent with -1.
        int hash = GameMain.getHashByName(gameName);
        if (hash == -1) {
            DebugLog.addMessage("JOIN ERROR! hashCode == -1");
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeByte(0);
            ByteArrayOutputStream extraBytes;
            DataOutputStream extra;
            // Modes 0 and 1 append [1, 1, mode]. Mode 2 appends [2, 1, 2, 5, 1], then a
            // length-prefixed block of 1, 21 and the local player's int id. That block is 6 bytes,
            // so the int 6 precedes it. Any other mode sends only the leading 0.
            switch (gameMode) {
                case 0:
                case 1:
                    out.writeByte(1);
                    out.writeByte(1);
                    out.writeByte(gameMode);
                    break;
                case 2:
                    out.writeByte(2);
                    out.writeByte(1);
                    out.writeByte(gameMode);
                    out.writeByte(5);
                    out.writeByte(1);
                    extraBytes = new ByteArrayOutputStream();
                    extra = new DataOutputStream(extraBytes);
                    extra.writeByte(1);
                    extra.writeByte(21);
                    extra.writeInt(this.midlet.getSelf().id);
                    byte[] extraData;
                    out.writeInt((extraData = extraBytes.toByteArray()).length);
                    out.write(extraData);
            }
        } catch (IOException e) {
            // On a write error, the partial buffer is still sent.
            DebugLog.addMessage((new StringBuffer()).append("joinGame(): Can't create game's data!").append(e.toString()).toString());
        }

        this.midlet.startConnecting();
        this.midlet.connection.joinGame(GameMain.appVersion, hash, bytes.toByteArray());
    }

    /**
     * Runs on a new thread so connecting does not block the caller. It stops quietly if
     * connectToServer fails, and a failing writeCode leaves the request payload empty or partial.
     */
    public final void startSync() {
        (new Thread() {
            private final JoinGameHandler owner;

            {
                owner = JoinGameHandler.this;
            }

            public final void run() {
                switch (threadMode) {
                    case 0:
                        if (!owner.midlet.connectToServer(true)) {
                            return;
                        }

                        ByteArrayOutputStream requestBytes = new ByteArrayOutputStream();
                        DataOutputStream requestOut = new DataOutputStream(requestBytes);

                        try {
                            GameMain.writeCode(requestOut);
                        } catch (Exception e) {
                        }

                        owner.midlet.startConnecting();
                        ((BackendConnection) owner.midlet.connection).requestWaitingGames(GameMain.appVersion, requestBytes.toByteArray());
                        break;
                    case 1:
                        if (!owner.midlet.connectToServer(true)) {
                            return;
                        }

                        ByteArrayOutputStream uploadBytes = new ByteArrayOutputStream();
                        DataOutputStream uploadOut = new DataOutputStream(uploadBytes);

                        try {
                            GameMain.writeCode(uploadOut);
                        } catch (Exception e) {
                        }

                        owner.midlet.startConnecting();
                        ((BackendConnection) owner.midlet.connection).requestInvitedGames(GameMain.appVersion, uploadBytes.toByteArray());
                }
            }
        }).start();
    }

    public final void onProgress() {
        // the server keeps the position of an adjourned game: the saved game goes just before the 815
        synchronized (this.midlet.connection.outbox) {
            this.midlet.connection.outbox.appendPacket(new Packet(802, this.midlet.sessionFactory.serialize()));
        }
    }

    public final void onDone() {
    }

    public final void onOpened() {
        // Shows the loading screen first, then asks the server to resume the game identified by
        // setNumber.
        this.midlet.startConnectionTo(Strings.lookup("loading"));
        this.midlet.connection.resumeGame(GameMain.appVersion, GameMain.setNumber);
    }

    public final void onClosed() {
        this.midlet.menu.buildGameTypeMenu();
    }
}

/*
 * Session callbacks for Bluetooth play: join a game, host one from a saved slot, host a new one,
 * autosave and save. The three connecting callbacks do nothing when midlet.useBluetooth() is
 * false. Otherwise they set GameMain.connectMode to 2, 3 or 1 before calling the connection.
 */
package unnamed;

public final class MultiplayerActions extends EventHandler {

    public MultiplayerActions(GameMain game) {
        super(game);
    }

    public final void onMessage(String name) {
        if(!this.midlet.useBluetooth()) {
            return;
        }

        ChunkConnection.userName = this.midlet.getSelfName();
        GameMain.connectMode = 2;
        this.midlet.connectingAlert = new LoadingScreen(Strings.lookup("bt_search"));
        GameCanvas2.show(this.midlet.connectingAlert);
        this.midlet.connectingAlert.start(40000);
        // Joins with no target, after showing a search screen whose start receives 40000.
        this.midlet.connection.joinGame(null, 0, null);
    }

    public final void onOpened() {
        if(!this.midlet.useBluetooth()) {
            return;
        }

        GameMain.connectMode = 3;
        // Reads the slot picked in the slot list (SaveStore.slot). The packet is the tag byte 12
        // followed by the save, so a 200-byte save becomes 201 bytes with the data from index 1.
        byte[] saved = this.midlet.sessionFactory.readSlot(SaveStore.slot);
        this.midlet.handleGameMode(saved);
        ChunkConnection.userName = this.midlet.getSelfName();
        byte[] packet = new byte[saved.length + 1];
        System.arraycopy(saved, 0, packet, 1, saved.length);
        packet[0] = 12;
        this.midlet.connection.createGame(packet, null, null);
    }

    public final void onClosed() {
        if(!this.midlet.useBluetooth()) {
            return;
        }

        GameMain.connectMode = 1;
        // A new game is built from the convention bytes, and handleGameMode gets null because
        // there is no saved state.
        byte[] code = this.midlet.buildConventionBytes();
        ChunkConnection.userName = this.midlet.getSelfName();
        this.midlet.connection.createGame(code, null, null);
        this.midlet.handleGameMode(null);
        MessageBubble.show(Strings.lookup("game_created"), true);
    }

    public final void onProgress() {
        byte[] data = this.midlet.sessionFactory.autoSaveData();
        this.midlet.sessionFactory.writeSlot(data);
    }

    public final void onDone() {
        // Unlike onProgress's autosave data, this writes the full serialization, confirms it and
        // returns to the game.
        byte[] data = this.midlet.sessionFactory.serialize();
        this.midlet.sessionFactory.writeSlot(data);
        MessageBubble.show(Strings.lookup("saved"), true);
        this.midlet.showGame();
    }
}

/*
 * Builds game-backend requests as sequences of tagged packets in the shared outbox and sends them
 * over a stream connection. Each request method appends a command packet (tag 4) and its parameter
 * packets while holding the outbox lock, so the methods of this class never interleave their
 * sequences, and then calls wake. The game-request methods do this on a fresh thread so the caller
 * never waits for the lock. connect opens the stream, starts a thread on this object's run method
 * and a poll thread that writes the outbox out. login and checkNick queue first and connect only
 * when state is not 2.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BackendConnection extends ChunkConnection implements DataHandler {
    public BackendConnection(final GameMain listener) {
        super(listener, 0);
    }

    /**
     * Sends command 804, then backend name (800), session (801) and payload (802), then a count
     * packet 805 ahead of one 803 packet per tag. For example, tags {"a","b"} queue 805:2,
     * 803:"a", 803:"b"; null tags queue only 805:0.
     */
    public final void createGame(final byte[] data, final String session,
        final String[] tags) {
        // The anonymous thread copies the arguments into its own fields at construction, before
        // start.
        final Thread sender = new Thread() {
            final private String nameValue;
            final private byte[] payloadValue;
            final private String[] nameList;

            {
                this.nameValue = session;
                this.payloadValue = data;
                this.nameList = tags;
            }

            public final void run() {
                // Holding the outbox monitor for the whole sequence keeps other senders in this
                // class, which lock the same object, from slipping packets between these.
                synchronized (BackendConnection.this.outbox) {
                    Packet packet = new Packet(4, 804);
                    BackendConnection.this.outbox.appendPacket(packet);
                    packet = new Packet(800, BackendConnection.this.listener
                        .getBackendName());
                    BackendConnection.this.outbox.appendPacket(packet);
                    packet = new Packet(801, this.nameValue);
                    BackendConnection.this.outbox.appendPacket(packet);
                    packet = new Packet(802, this.payloadValue);
                    BackendConnection.this.outbox.appendPacket(packet);

                    if (this.nameList == null) {
                        packet = new Packet(805, 0);
                        BackendConnection.this.outbox.appendPacket(packet);
                    } else {
                        packet = new Packet(805, this.nameList.length);
                        BackendConnection.this.outbox.appendPacket(packet);
                        for (int i = 0; i < this.nameList.length; i++) {
                            packet = new Packet(803, this.nameList[i]);
                            BackendConnection.this.outbox.appendPacket(packet);
                        }
                    }
                    // wake is called only after the complete sequence is queued.
                    BackendConnection.this.wake();
                }
            }
        };
        sender.start();
    }

    /**
     * Uses command 806 like resumeGame; the 807 sub-command value (827 here, 840 there) tells them
     * apart. The int goes out as a 4-byte Integer packet under tag 817, followed by the payload.
     */
    public final void joinGame(final String key, final int value, final byte[] data) {
        final Thread sender = new Thread() {
            final private String nameValue;
            final private int intValue;
            final private byte[] payloadValue;

            {
                this.nameValue = key;
                this.intValue = value;
                this.payloadValue = data;
            }

            public final void run() {
                synchronized (BackendConnection.this.outbox) {
                    Packet packet = new Packet(4, 806);
                    BackendConnection.this.outbox.appendPacket(packet);
                    packet = new Packet(800, BackendConnection.this.listener
                        .getBackendName());
                    BackendConnection.this.outbox.appendPacket(packet);
                    packet = new Packet(801, this.nameValue);
                    BackendConnection.this.outbox.appendPacket(packet);
                    packet = new Packet(807, 827);
                    BackendConnection.this.outbox.appendPacket(packet);
                    packet = new Packet(817, this.intValue);
                    BackendConnection.this.outbox.appendPacket(packet);
                    packet = new Packet(802, this.payloadValue);
                    BackendConnection.this.outbox.appendPacket(packet);
                    BackendConnection.this.wake();
                }
            }
        };
        sender.start();
    }

    /**
     * Same 806/800/801 prefix as joinGame but with sub-command 840 and no payload packet.
     */
    public final void resumeGame(final String key, final long value) {
        final Thread sender = new Thread() {
            final private String nameValue;
            final private long longValue;

            {
                this.nameValue = key;
                this.longValue = value;
            }

            public final void run() {
                synchronized (BackendConnection.this.outbox) {
                    Packet packet = new Packet(4, 806);
                    BackendConnection.this.outbox.appendPacket(packet);
                    packet = new Packet(800, BackendConnection.this.listener
                        .getBackendName());
                    BackendConnection.this.outbox.appendPacket(packet);
                    packet = new Packet(801, this.nameValue);
                    BackendConnection.this.outbox.appendPacket(packet);
                    packet = new Packet(807, 840);
                    BackendConnection.this.outbox.appendPacket(packet);
                    // A long makes packet 817 type 5 with 8 bytes, unlike joinGame's 4-byte int
                    // under the same tag.
                    packet = new Packet(817, this.longValue);
                    BackendConnection.this.outbox.appendPacket(packet);
                    BackendConnection.this.wake();
                }
            }
        };
        sender.start();
    }

    /**
     * Throws whatever Connector.open or openStreams throws, before state becomes 2 and before any
     * thread is started.
     */
    public final void connect(final String url) throws Exception {
        DebugLog.addMessage("connect()...");
        this.connection = (StreamConnection)Connector.open(url, Connector.READ_WRITE);
        this.timestamp = 0; // not logged in until the server's 14
        openStreams();
        DebugLog.addMessage("Connection completed.");
        // state must be 2 before either thread starts, since the poll loop below exits as soon as
        // state differs from 2.
        this.state = 2;
        new Thread(this).start();

        // flushes queued packets every 200 ms and sends a keep-alive after 20 s of silence
        this.pollThread = new Thread() {
            final private ChunkConnection owner = BackendConnection.this;

            public final void run() {
                // l holds the time of the last flush, starting at connect time; only a flush with
                // queued data resets it.
                long l = System.currentTimeMillis();
                try {
                    while (this.owner.state == 2) {
                        // wait needs this thread object's monitor; a notify on the same object
                        // ends the 200 ms wait early.
                        synchronized (this) {
                            wait(200L);
                        }

                        // Keep-alive rule: more than 20000 ms since the last flush and a nonzero
                        // timestamp. Example: last flush at 0 ms, loop wakes at 20200 ms after
                        // login, so sendTimestamp is called.
                        if (System.currentTimeMillis() - l > 20000L
                            && this.owner.timestamp != 0) {
                            this.owner.sendTimestamp();
                        }

                        if (this.owner.outbox.length > 0 && this.owner.output != null) {
                            if (this.owner.self instanceof BackendConnection) {
                                // Traffic is counted from the outbox length before flushTo writes
                                // it.
                                this.owner.listener.addTraffic(this.owner.outbox.length);
                            }

                            this.owner.outbox.flushTo(this.owner.output);
                            this.owner.output.flush();
                            l = System.currentTimeMillis();
                        }
                        // The disconnecting check comes after the flush, so packets queued by then
                        // are written before the thread ends.
                        if (this.owner.disconnecting) {
                            return;
                        }
                    }
                } catch (final Exception exc) {
                    // Any exception, such as a stream closed by disconnect, ends the thread;
                    // stopWaiting runs only if state is still 2, so a disconnect that has already
                    // set state 1 does not trigger it.
                    if (this.owner.self instanceof BackendConnection && this.owner.state == 2) {
                        this.owner.stopWaiting();
                    }
                }
            }
        };
        this.pollThread.start();
    }

    /**
     * State 3 is kept; any other state becomes 1, which ends the poll loop. Close failures are
     * swallowed so the join and outbox reset still run.
     */
    public final void disconnect() {
        DebugLog.addMessage("disconnect()...");
        try {
            if (this.state != 3) {
                this.state = 1;
            }
            if (this.input != null) {
                this.input.close();
            }

            if (this.output != null) {
                this.output.close();
            }

            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (final Exception exc) {
        }

        try {
            // Returns once the poll thread leaves its loop, at most about one 200 ms wait after
            // state changes. Before any connect pollThread is null; the NullPointerException is
            // caught.
            this.pollThread.join();
        } catch (final Exception exc) {
        }
        this.pollThread = null;
        // Cleared only after the poll thread has ended, so nothing left over is flushed later.
        this.outbox.reset();
    }

    /**
     * The static userName is stored upper-cased, while packet 8 carries the name as given. Packets
     * go out as 2 ("0.3"), 4 (command), 8, 9, 800, 35 (version), 44 (device info).
     */
    public final void login(final String version, final int command, final String url, final String userName,
        final String password) throws Exception {
        ChunkConnection.userName = userName.toUpperCase();
        ChunkConnection.password = password;
        // a new connection starts with an empty outbox (drops what a failed attempt left)
        synchronized (this.outbox) {
            if (this.state != 2) this.outbox.reset();

            Packet packet = new Packet(2, "0.3");
            this.outbox.appendPacket(packet);
            packet = new Packet(4, command);
            this.outbox.appendPacket(packet);
            packet = new Packet(8, userName);
            this.outbox.appendPacket(packet);
            packet = new Packet(9, password);
            this.outbox.appendPacket(packet);
            packet = new Packet(800, this.listener.getBackendName());
            this.outbox.appendPacket(packet);
            packet = new Packet(35, version);
            this.outbox.appendPacket(packet);
            final String info = this.listener.getDeviceInfo();
            packet = new Packet(44, info);
            this.outbox.appendPacket(packet);
        }

        // When connected the packets go out on the existing stream; otherwise connect opens one
        // and its poll thread flushes what was queued here.
        if (this.state == 2) {
            wake();
        } else {
            this.listener.startConnecting();
            this.busy = false;
            connect(url);
        }
    }

    // reports the referrer (friend) nick given at registration: [4:47][8:FRIEND]
    public final void sendFriend(final String friend) {
        // A null or empty nick queues nothing; otherwise the nick is sent upper-cased.
        if (friend == null || friend.length() == 0) {
            return;
        }
        synchronized (this.outbox) {
            this.outbox.appendPacket(new Packet(4, 47));
            this.outbox.appendPacket(new Packet(8, friend.toUpperCase()));
            wake();
        }
    }

    /**
     * Same queue-then-connect pattern as login with command 45 and the nick, but busy is left
     * unchanged.
     */
    public final void checkNick(final String nick, final String url) throws Exception {
        synchronized (this.outbox) {
            if (this.state != 2) this.outbox.reset();
            Packet packet = new Packet(4, 45);
            this.outbox.appendPacket(packet);
            packet = new Packet(8, nick);
            this.outbox.appendPacket(packet);
        }
        if (this.state == 2) {
            wake();
        } else {
            this.listener.startConnecting();
            connect(url);
        }
    }

    /**
     * Command 20 followed by backend name, version and payload; requestInvitedGames uses the same
     * layout with command 828.
     */
    public final void requestWaitingGames(final String version, final byte[] data) {
        synchronized (this.outbox) {
            Packet packet = new Packet(4, 20);
            this.outbox.appendPacket(packet);
            packet = new Packet(800, this.listener.getBackendName());
            this.outbox.appendPacket(packet);
            packet = new Packet(801, version);
            this.outbox.appendPacket(packet);
            packet = new Packet(802, data);
            this.outbox.appendPacket(packet);
            wake();
        }
    }

    public final void requestInvitedGames(final String version, final byte[] data) {
        synchronized (this.outbox) {
            Packet packet = new Packet(4, 828);
            this.outbox.appendPacket(packet);
            packet = new Packet(800, this.listener.getBackendName());
            this.outbox.appendPacket(packet);
            packet = new Packet(801, version);
            this.outbox.appendPacket(packet);
            packet = new Packet(802, data);
            this.outbox.appendPacket(packet);
            wake();
        }
    }

    /**
     * Command 838 with backend name and version, no payload.
     */
    public final void requestSavedGames(final String version) {
        synchronized (this.outbox) {
            Packet packet = new Packet(4, 838);
            this.outbox.appendPacket(packet);
            packet = new Packet(800, this.listener.getBackendName());
            this.outbox.appendPacket(packet);
            packet = new Packet(801, version);
            this.outbox.appendPacket(packet);
            wake();
        }
    }

    /**
     * A lone command packet 370.
     */
    public final void sendAck() {
        synchronized (this.outbox) {
            final Packet packet = new Packet(4, 370);
            this.outbox.appendPacket(packet);
            wake();
        }
    }

    /**
     * The text sent is a "backend: NAME" line, then the device info with no separator added, then
     * the report. The result only shows whether state was 2 on return, not whether anything was
     * delivered.
     */
    public final boolean sendBugReport(final String report) {
        final StringBuffer buf = new StringBuffer();
        buf.append("backend: " + this.listener.getBackendName() + "\n");
        buf.append(this.listener.getDeviceInfo());
        buf.append(report);
        sendText("BUGREPORT", System.currentTimeMillis(), buf.toString());
        return this.state == 2;
    }
}

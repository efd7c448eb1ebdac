/*
 * Carries the chess link between two phones over a Bluetooth serial channel. The host registers
 * the game service, waits for one client and then sends its opening packet; the client searches
 * for nearby devices, asks each for the service and gives the listener their names and urls, and
 * connect then opens one of them. Once linked, open starts a reader thread (run) and a writer
 * thread that empties the outbox. The session counter ties each background hosting or search
 * thread to one attempt: disconnect raises it, and live then turns false for the older threads.
 * The devices vector also serves as the lock and monitor that search threads wait on until the
 * discovery callbacks fire.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

// The Bluetooth game link (JSR-82, btspp://). The host advertises the game service and accepts one
// client; the client searches phones offering the service and connects to one of their urls.
// Chunks are read by ChunkConnection.readChunks and written from the outbox, as over the server link.
// state: 1 closed, 0 hosting or searching, 2 linked.
public final class HostConnection extends ChunkConnection implements DiscoveryListener {
    /**
     * Both phones register and search with this UUID, so a peer is found only if its value is the
     * same.
     */
    public static final String SERVICE_UUID = "5A616C64614C69614368657373000001";
    public static final String SERVICE_NAME = "ZaldaLiaChess";

    private StreamConnectionNotifier notifier;
    private DiscoveryAgent agent;
    /**
     * The transaction id of the service search that is running, kept so that disconnect can cancel
     * it.
     */
    private int searchId;
    private int session;
    /**
     * True while an inquiry or a service search is pending; searchDone clears it under the devices
     * lock.
     */
    private boolean searching;
    private final Vector devices = new Vector();
    /**
     * The urls of the device now being searched; a new vector is made for each device, and
     * servicesDiscovered fills it.
     */
    private Vector deviceUrls;

    public HostConnection(GameMain listener) {
        super(listener, 0);
    }

    // host: advertise the service, accept one client, then send it the first packet
    public final void createGame(final byte[] bytes, final String version, final String[] invited) {
        // When already linked, the packet only goes to the live peer.
        if (this.state == 2) {
            sendData(bytes);
            return;
        }
        disconnect();
        // Queued after disconnect, whose outbox reset would otherwise drop it; the writer thread
        // sends it once a client connects.
        sendData(bytes);
        this.state = 0;
        final int hosting = this.session;
        new Thread() {
            public final void run() {
                try {
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    // Holding the same lock as disconnect means that a disconnect has either
                    // already made live false, or will run afterwards and close this notifier.
                    synchronized (HostConnection.this) {
                        if (!live(hosting)) {
                            return;
                        }
                        notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE_UUID
                            + ";name=" + SERVICE_NAME);
                    }
                    // Blocks until a client connects; closing the notifier from disconnect makes
                    // the call throw, and the live check below then hides that error.
                    StreamConnection link = notifier.acceptAndOpen();
                    // Closes the notifier after one client, so a second phone cannot connect.
                    notifier.close();
                    open(link);
                    sendGamerConnect();
                } catch (Exception ex) {
                    DebugLog.addMessage("HostConnection host: " + ex.toString());
                    if (live(hosting)) {
                        listener.onConnectionError();
                    }
                }
            }
        }.start();
    }

    // client: search phones and their game service, then hand the names and urls to the listener
    public final void joinGame(final String version, final int gameId, final byte[] bytes) {
        disconnect();
        this.state = 0;
        final int search = this.session;
        new Thread() {
            public final void run() {
                Vector names = new Vector();
                Vector urls = new Vector();
                try {
                    devices.removeAllElements();
                    agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
                    synchronized (devices) {
                        // If the inquiry cannot start, searching is false and the wait is skipped;
                        // otherwise inquiryCompleted or disconnect wakes this thread.
                        searching = agent.startInquiry(DiscoveryAgent.GIAC, HostConnection.this);
                        while (searching && live(search)) {
                            devices.wait();
                        }
                    }
                    UUID[] services = { new UUID(SERVICE_UUID, false) };
                    // Devices are asked one at a time, each waiting for its own
                    // serviceSearchCompleted before the next search starts.
                    for (int i = 0; i < devices.size() && live(search); i++) {
                        RemoteDevice device = (RemoteDevice) devices.elementAt(i);
                        deviceUrls = new Vector();
                        synchronized (devices) {
                            searching = true;
                            searchId = agent.searchServices(null, services, device, HostConnection.this);
                            while (searching && live(search)) {
                                devices.wait();
                            }
                        }
                        // Only devices that offer the game service are listed. For example, if
                        // three phones are found and one offers the service, names and urls each
                        // get one entry.
                        if (deviceUrls.size() > 0) {
                            String name;
                            try {
                                // Falls back to the Bluetooth address when the name cannot be read
                                // or is null.
                                name = device.getFriendlyName(false);
                            } catch (IOException ex) {
                                name = device.getBluetoothAddress();
                            }
                            names.addElement(name != null ? name : device.getBluetoothAddress());
                            urls.addElement(deviceUrls);
                        }
                    }
                } catch (Exception ex) {
                    DebugLog.addMessage("HostConnection search: " + ex.toString());
                    if (live(search)) {
                        listener.onConnectionError();
                    }
                    return;
                }
                if (live(search)) {
                    // The two vectors are parallel: names[i] is the device whose urls are in
                    // urls[i], itself a vector.
                    state = 1;
                    listener.onDevicesFound(names, urls);
                }
            }
        }.start();
    }

    // client: connect to a url the search found
    public final void connect(final String url) throws Exception {
        open((StreamConnection) Connector.open(url));
        sendGamerConnect();
    }

    // a saved server game cannot be resumed over Bluetooth: the host sends saved games with createGame
    public final void resumeGame(final String version, final long savedId) {
        DebugLog.addMessage("HostConnection.resumeGame(): not over Bluetooth");
    }

    private void open(StreamConnection link) throws IOException {
        this.connection = link;
        openStreams();
        this.disconnecting = false;
        // State must be 2 before the threads start, because the writer loop runs only while it
        // holds and the reader reports a drop only in that state.
        this.state = 2;
        new Thread(this).start();

        // flushes the outbox every 200 ms
        this.pollThread = new Thread() {
            public final void run() {
                try {
                    while (state == 2) {
                        // Here this is the thread object and nothing notifies it, so the wait is
                        // just a 200 ms pause.
                        synchronized (this) {
                            wait(200L);
                        }
                        if (outbox.length > 0) {
                            outbox.flushTo(output);
                            output.flush();
                        }
                        // Checked after the flush, so data queued before the close is still sent.
                        if (disconnecting) {
                            return;
                        }
                    }
                } catch (Exception ex) {
                    DebugLog.addMessage("HostConnection write: " + ex.toString());
                }
            }
        };
        this.pollThread.start();
    }

    // reads until the link ends (readChunks tells the listener the peer is gone), then closes it
    public final void run() {
        try {
            readChunks();
        } catch (Exception ex) {
            DebugLog.addMessage("HostConnection read: " + ex.toString());
            // After a deliberate disconnect the state is already 1, so the listener hears only
            // about links that dropped.
            if (this.state == 2) {
                this.listener.onDisconnect(true);
            }
        }
        disconnect();
    }

    // closes the link, the advertised service and any search
    public final synchronized void disconnect() {
        this.state = 1;
        // Raising the session makes every live() check held by an older thread return false.
        this.session++;
        try {
            if (this.agent != null) {
                this.agent.cancelInquiry(this);
                this.agent.cancelServiceSearch(this.searchId);
            }
        } catch (Exception ignored) {
        }
        synchronized (this.devices) {
            // Wakes a search thread waiting for a callback, so that it sees live turn false and
            // returns.
            this.devices.notifyAll();
        }
        try {
            if (this.notifier != null) {
                // Closing the notifier unblocks a host thread waiting in acceptAndOpen.
                this.notifier.close();
            }
        } catch (Exception ignored) {
        }
        this.notifier = null;
        try {
            if (this.input != null) {
                this.input.close();
            }
            if (this.output != null) {
                this.output.close();
            }
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception ignored) {
        }
        this.connection = null;
        try {
            // When the reader thread disconnects, it waits for the writer to leave its loop (the
            // state is now 1) before the outbox is reset; a thread never joins itself.
            if (this.pollThread != Thread.currentThread()) {
                this.pollThread.join();
            }
        } catch (Exception ignored) {
        }
        this.pollThread = null;
        this.outbox.reset();
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        // Skips repeats, so the same device is not searched twice.
        if (!this.devices.contains(device)) {
            this.devices.addElement(device);
        }
    }

    public final void inquiryCompleted(int discType) {
        searchDone();
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            // Asks for a url with no authentication and no encryption; records that give no url
            // are skipped.
            String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (url != null) {
                this.deviceUrls.addElement(url);
            }
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        searchDone();
    }

    // true while the hosting or search that started as session s has not been closed
    private boolean live(int s) {
        return this.state == 0 && this.session == s;
    }

    /**
     * Both completion callbacks end here, so one wait loop serves the inquiry and each service
     * search.
     */
    private void searchDone() {
        synchronized (this.devices) {
            this.searching = false;
            this.devices.notifyAll();
        }
    }
}

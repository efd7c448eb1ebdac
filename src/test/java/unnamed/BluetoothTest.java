/*
 * Tests Bluetooth games end to end on BlueCove's emulator: the MIDlet keeps one radio, and the
 * test thread takes a second one and plays the other phone. The peer either finds and connects to
 * the phone's game service (joinPhone) or offers its own service and accepts the phone (hostGame).
 * Either way open starts a reader thread that queues every chunk from the phone in inbox, from
 * which expect and data take the next message with a given code. Tests drive the phone with taps
 * and soft keys, check what it sends and answer with send and sendData. After each test hangUp
 * closes the link and waits until the phone has left connection state 2, so every test starts
 * unconnected.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

/** Bluetooth games: the real MIDlet on one radio of BlueCove's in-process emulator, a second phone (the peer) on
 * another, speaking the game's chunk protocol with the game's own Packet and ChunkReader. */
public class BluetoothTest {
    /**
     * Copied from MidletDriver so the tests can use them without a static import.
     */
    static final int RIGHT = MidletDriver.RIGHT, LEFT = MidletDriver.LEFT, FIRE = MidletDriver.FIRE;
    /**
     * The peer's stack id; any thread acting as the peer must set it, because BlueCove picks the
     * stack per thread.
     */
    static Object peer;
    static ChessGameCanvas game;
    static StreamConnectionNotifier notifier;
    /**
     * link, in and out belong to the current connection and are replaced by each open.
     */
    static StreamConnection link;
    static InputStream in;
    static OutputStream out;
    static LinkedBlockingQueue<Packet> inbox;

    @BeforeClass
    public static void boot() throws Exception {
        File props = File.createTempFile("bluecove", ".properties"); // a short inquiry
        props.deleteOnExit();
        // No random delay and a one-unit inquiry keep device searches, as in the join tests,
        // short.
        Files.write(props.toPath(), "deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n".getBytes());
        // The emulator finds the file through this property, so it must be set before the first
        // stack is made.
        System.setProperty("bluecove.emulator.properties", props.getPath());
        EmulatorTestsHelper.useThreadLocalEmulator();
        // The stack of the current thread becomes the default for threads that set none, so the
        // MIDlet started below keeps this radio.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID()); // the phone's radio
        final Object[] id = new Object[1];
        // A separate thread creates the second stack and hands back its id; join makes sure id[0]
        // is filled before it is read.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                id[0] = BlueCoveImpl.getThreadBluetoothStackID();
            } catch (Exception e) {
            }
        }).join();
        peer = id[0];
        // From here on the test thread itself talks as the peer.
        BlueCoveImpl.setThreadBluetoothStackID(peer); // the test thread is the peer
        MidletDriver.startToMenu();
        game = (ChessGameCanvas) GameMain.instance;
        // With a nick stored, choosing Bluetooth goes straight to its menu and the name exchanges
        // can be checked; nickFormFirst clears it to get the form.
        game.settings.putString("uname", "ANNA");
    }

    @After
    public void hangUp() throws Exception {
        // Closing the peer's end makes the reader thread's readChunk end, and the phone should
        // notice the loss.
        if (notifier != null) notifier.close();
        if (link != null) {
            in.close();
            out.close();
            link.close();
        }
        notifier = null;
        link = null;
        // Keeps the next test from starting while the phone still counts itself connected.
        until("the link closed", () -> game.connection.state != 2);
    }

    static void until(String what, MidletDriver.Check check) throws Exception {
        MidletDriver.waitFor(what, check);
    }

    static void open(StreamConnection l) throws Exception {
        link = l;
        in = l.openInputStream();
        out = l.openOutputStream();
        // A fresh queue per link keeps messages from an earlier link out of the current test's
        // expects.
        inbox = new LinkedBlockingQueue<Packet>();
        new Thread(() -> {
            try {
                // The loop stops on null, or silently on the exception a closed stream raises.
                for (Packet p = ChunkReader.readChunk(in); p != null; p = ChunkReader.readChunk(in)) inbox.add(p);
            } catch (Exception e) {
            }
        }).start();
    }

    /** The peer finds the phone's game, connects and says its name, as the game's joiner does. */
    static void joinPhone() throws Exception {
        // Searches nearby devices for a service with the game's UUID and returns its connection
        // URL, or null when none is found.
        String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(HostConnection.SERVICE_UUID, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        assertNotNull("the phone's game service", url);
        open((StreamConnection) MicroeditionConnector.open(url));
        // Right after connecting, the peer sends code 818 with its name, as the phone's joiner
        // does.
        send(818, new Packet(8, "BORIS"));
    }

    /** The peer offers the game service and takes the phone's connection. */
    static void hostGame() throws Exception {
        // GIAC makes the peer discoverable, so the phone's device search can find it.
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:" + HostConnection.SERVICE_UUID + ";name=" + HostConnection.SERVICE_NAME);
        // acceptAndOpen blocks until the phone connects, so it runs on its own thread, which must
        // select the peer stack itself.
        new Thread(() -> {
            try {
                BlueCoveImpl.setThreadBluetoothStackID(peer);
                open(notifier.acceptAndOpen());
            } catch (Exception e) {
            }
        }).start();
    }

    static void send(int code, Packet... args) throws Exception {
        // Each message is a Packet with tag 4 holding the code, followed by its argument packets,
        // all flushed together.
        out.write(new Packet(4, code).toBytes());
        for (Packet p : args) out.write(p.toBytes());
        out.flush();
    }

    static void sendData(int code, int... bytes) throws Exception {
        // Ints are narrowed to bytes, so sendData(18, 7, 12, 28) sends the byte array {7, 12, 28}
        // as one argument with tag 802.
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < data.length; i++) data[i] = (byte) bytes[i];
        send(code, new Packet(802, data));
    }

    /** The next message with this code from the phone: its n arguments. */
    static Object[] expect(int code, int n) throws Exception {
        return MidletDriver.expect(inbox, code, n);
    }

    static byte[] data(int code) throws Exception {
        // The single byte-array argument of the next message with this code.
        return (byte[]) expect(code, 1)[0];
    }

    /** Taps the squares (0..63, a1 = 0) where the phone draws them, once it is the phone's move. */
    static void move(int from, int to) throws Exception {
        // Taps count only once the pop-up has closed and the game is in state 1, the phone's turn.
        until("my move", () -> MessageBubble.getState() == MessageBubble.CLOSED && game.state == 1);
        for (int index : new int[] {from, to}) {
            // For e2 (12) the file is 4 and the row from the top is 7 - 1 = 6; flipFile and
            // flipRank turn these when the phone plays black, and each square is 28 pixels from
            // the offset 22, 46.
            MidletDriver.tap(22 + 28 * ChessBoard.flipFile(index & 7), 46 + 28 * ChessBoard.flipRank(7 - (index >> 3)));
            // Gives the phone time to handle the first tap before the second one comes.
            Thread.sleep(300);
        }
    }

    /** A soft key on the board, once the pop-up message has gone. */
    static void boardKey(int code) throws Exception {
        until("the board", () -> MessageBubble.getState() == MessageBubble.CLOSED && MidletDriver.scene() == game.gameScreen);
        MidletDriver.key(code);
    }

    static boolean dialog(int type) {
        // The dialog types the tests wait for: 21 after a failed search or a lost link, 3 for a
        // result, 102 for a draw offer.
        return MidletDriver.scene() instanceof ActionDialog && ((ActionDialog) MidletDriver.scene()).dialogType == type;
    }

    static void toBtMenu() throws Exception {
        game.menu.buildMainMenu();
        game.refreshMenu();
        MidletDriver.choose("game");
        MidletDriver.choose("bt");
    }

    /** The phone creates a game, the peer joins: the phone plays white. */
    static void created() throws Exception {
        toBtMenu();
        MidletDriver.choose("create_game");
        joinPhone();
        // The phone first sends its rules as code 18 and its name as 818; both are taken from the
        // queue so later expects see only what follows.
        data(18);
        expect(818, 1);
        until("white to move", () -> game.state == 1);
    }

    /** The phone joins the game the peer hosts (first packet: the rules, or 12 and a saved game). */
    static void joined(byte[] first) throws Exception {
        // The service must exist before the phone searches, so the peer hosts first.
        hostGame();
        toBtMenu();
        MidletDriver.choose("join_game");
        until("the phones found", () -> MidletDriver.scene() instanceof ServerListForm);
        // FIRE picks the first phone in the list.
        MidletDriver.key(FIRE);
        assertEquals("ANNA", expect(818, 1)[0]);
        send(18, new Packet(802, first));
        send(818, new Packet(8, "BORIS"));
        // The phone must take black, turn its board so file 0 is drawn at 7, and wait in state 3
        // for white.
        until("black, board turned", () -> game.localIsBlack && ChessBoard.flipFile(0) == 7 && game.state == 3 && game.running);
    }

    /** The phone ends the game, the other phone goes, and the phone hosts the game in this row of Load game. */
    void finishThenLoad(int row) throws Exception {
        // RIGHT opens the board menu, finish ends the game and LEFT confirms; hangUp then drops
        // the peer before the load.
        boardKey(RIGHT);
        MidletDriver.choose("finish");
        MidletDriver.key(LEFT);
        hangUp();
        toBtMenu();
        MidletDriver.choose("load_game");
        // Setting selected directly chooses the row without moving the cursor.
        game.menu.selected = row;
        MidletDriver.key(FIRE);
    }

    @Test
    public void createWaitsThenPlaysWhite() throws Exception {
        toBtMenu();
        MidletDriver.choose("create_game");
        assertEquals(0, game.state);
        // While waiting for a joiner the game stays in state 0 with connectMode 1.
        assertEquals(1, GameMain.connectMode);
        joinPhone();
        // The first message after a join is a 13-byte rule packet.
        assertEquals(13, data(18).length);
        assertEquals("ANNA", expect(818, 1)[0]);
        until("white to move", () -> game.state == 1 && "BORIS".equals(game.getOpponentName()));
        move(12, 28);
        // The phone's e2-e4 (12 to 28) goes out as 7, from, to; the peer answers e7-e5 (52 to 36)
        // the same way.
        assertArrayEquals(new byte[] {7, 12, 28}, data(18));
        sendData(18, 7, 52, 36);
        until("the answer on the board", () -> game.state == 1 && game.board.readPiece(new Square(36), null) != null);
    }

    @Test
    public void joinsAsBlack() throws Exception {
        // Thirteen zero bytes serve as the rules packet the phone expects first.
        joined(new byte[13]);
        sendData(18, 7, 12, 28);
        move(52, 36);
        assertArrayEquals(new byte[] {7, 52, 36}, data(18));
    }

    @Test
    public void noGameFoundGivesTheErrorAndTheMenu() throws Exception {
        toBtMenu();
        MidletDriver.choose("join_game");
        // No peer is hosting, so the search ends in dialog 21.
        until("the error", () -> dialog(21));
        MidletDriver.key(RIGHT);
        until("the menu", () -> MidletDriver.scene() == game.menu);
    }

    @Test
    public void mateRecordsTheLossThenPlaysAgain() throws Exception {
        created();
        int losses = game.stats.thresholds[2];
        // f2-f3, e7-e5, g2-g4, then the peer's queen to h4 (59 to 31): white, the phone, is mated
        // and thresholds[2] grows by one.
        move(13, 21);
        data(18);
        sendData(18, 7, 52, 36);
        move(14, 30);
        data(18);
        sendData(18, 7, 59, 31);
        until("the result", () -> dialog(3));
        assertEquals(losses + 1, game.stats.thresholds[2]);
        MidletDriver.key(RIGHT);
        // Dismissing the result sends the single byte 15 and starts a new game with the same peer.
        assertArrayEquals(new byte[] {15}, data(18));
        until("a new game", () -> game.state == 1 && game.board.readPiece(new Square(13), null) != null);
        hangUp();
        until("the message", () -> dialog(21));
        MidletDriver.key(RIGHT);
        toBtMenu();
        MidletDriver.choose("create_game");
        // The new game has no joiner, so the opponent is not in mode 3 and give_up must show its
        // loaded flag set.
        assertTrue("no one has joined the new game", game.getOpponent().mode != 3);
        boardKey(RIGHT);
        MidletDriver.choose("act");
        assertTrue("nobody to resign to", NetGameTest.row("give_up").loaded);
        MidletDriver.key(RIGHT);
        MidletDriver.choose("finish");
        MidletDriver.key(LEFT);
    }

    @Test
    public void chatBothWays() throws Exception {
        created();
        boardKey(LEFT);
        // LEFT may open the chat history form, where write leads to the text box; otherwise the
        // text box is already current.
        if (MidletDriver.display().getCurrent() instanceof Form) MidletDriver.command(Strings.lookup("write"));
        ((TextBox) MidletDriver.display().getCurrent()).setString("hi");
        MidletDriver.command(Strings.lookup("send"));
        // The phone's chat message has three arguments: sender, a value not checked here, and the
        // text.
        Object[] chat = expect(300, 3);
        assertEquals("ANNA", chat[0]);
        assertEquals("hi", chat[2]);
        // The peer answers with name, time and text under 301, 303 and 304; the history form shows
        // the newest message at the end of its first item.
        send(300, new Packet(301, "BORIS"), new Packet(303, System.currentTimeMillis()), new Packet(304, "hello"));
        until("the answer on top", () -> ((StringItem) MessageScreens.historyForm.get(0)).getText().endsWith("hello\n"));
    }

    @Test
    public void drawOfferedDeclinedAcceptedThenGiveUp() throws Exception {
        created();
        int draws = game.stats.thresholds[3], losses = game.stats.thresholds[2];
        // An offer arrives as 811 with 101 and shows dialog 102; RIGHT declines (the phone sends
        // 103), LEFT accepts (102) and the draw counter thresholds[3] grows.
        sendData(811, 101);
        until("the offer", () -> dialog(102));
        MidletDriver.key(RIGHT);
        assertArrayEquals(new byte[] {103}, data(811));
        sendData(811, 101);
        until("the offer again", () -> dialog(102));
        MidletDriver.key(LEFT);
        assertArrayEquals(new byte[] {102}, data(811));
        until("the draw", () -> dialog(3) && game.stats.thresholds[3] == draws + 1);
        MidletDriver.key(RIGHT);
        until("a new game", () -> game.state == 1);
        boardKey(RIGHT);
        MidletDriver.choose("act");
        MidletDriver.choose("give_up");
        MidletDriver.key(LEFT);
        // Giving up sends 100 and counts a loss in thresholds[2].
        assertArrayEquals(new byte[] {100}, data(811));
        until("the loss", () -> dialog(3) && game.stats.thresholds[2] == losses + 1);
    }

    @Test
    public void savedGameContinuesOnBothPhones() throws Exception {
        created();
        move(12, 28);
        data(18);
        sendData(18, 7, 52, 36);
        until("my move", () -> game.state == 1);
        boardKey(RIGHT);
        // The game after e2-e4 e7-e5 is saved in row 0, then finished and loaded, so the phone
        // hosts it again.
        MidletDriver.choose("save_game");
        game.menu.selected = 0;
        MidletDriver.key(FIRE);
        finishThenLoad(0);
        assertTrue("no one has joined the loaded game: no Resign", game.getOpponent().mode != 3);
        joinPhone();
        byte[] sent = data(18);
        // A loaded game is announced with first byte 12; those bytes are kept and later handed to
        // joined, so the phone also joins the same game.
        assertEquals(12, sent[0]);
        until("white to move in the loaded game", () -> game.state == 1 && game.board.readPiece(new Square(36), null) != null);
        hangUp();
        joined(sent);
        // Both pawns from the saved moves must stand on e4 (28) and e5 (36).
        assertTrue(game.board.readPiece(new Square(28), null) != null && game.board.readPiece(new Square(36), null) != null);
        assertEquals("ANNA", game.getSelfName());
    }

    @Test
    public void joinersAutosaveHostedPlaysWhite() throws Exception {
        joined(new byte[13]);
        finishThenLoad(5); // the autosave, made as black
        joinPhone();
        assertEquals(12, data(18)[0]);
        // The phone, black when it saved, now hosts and moves white's e2-e4 first.
        move(12, 28);
        assertArrayEquals(new byte[] {7, 12, 28}, data(18));
    }

    @Test
    public void linkLostReturnsToTheMenu() throws Exception {
        created();
        // Closing the peer's end mid-game must bring dialog 21 and then the menu.
        in.close();
        out.close();
        link.close();
        until("the message", () -> dialog(21));
        MidletDriver.key(RIGHT);
        until("the menu", () -> MidletDriver.scene() == game.menu);
    }

    @Test
    public void nickFormFirst() throws Exception {
        // With no stored nick, choosing Bluetooth opens a nick form first; the name typed in lower
        // case is stored in upper case.
        game.settings.putString("uname", "");
        game.menu.buildMainMenu();
        game.refreshMenu();
        MidletDriver.choose("game");
        MidletDriver.choose("bt");
        ((TextField) ((Form) MidletDriver.display().getCurrent()).get(0)).setString("anna");
        MidletDriver.command("OK");
        until("the Bluetooth menu", () -> MidletDriver.scene() == game.menu && game.menu.indexOfItem(Strings.lookup("create_game")) >= 0);
        assertEquals("ANNA", game.settings.getString("uname", ""));
    }
}

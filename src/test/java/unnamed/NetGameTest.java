/*
 * Drives networked games end to end: the MIDlet plays ALICE through taps and keys, while a raw
 * socket plays BOB by writing chunk packets, and a background thread queues every chunk BOB
 * receives into inbox. boot logs both players in against the started server once. The tests then
 * run in name order, a1 to a8, sharing the socket, the queue and whatever screen the previous test
 * left. Helpers pair a BOB action (send, bobMoves) with a check of the answer (expect) or a wait
 * on ALICE's screen (waitFor, dialog, at), so each step checks both sides before the next one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletDriver.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Server games: the real MIDlet (ALICE) and a second phone (BOB, a client speaking the chunk protocol with the
 *  game's own Packet and ChunkReader), both against the server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetGameTest {
    static ChessGameCanvas game;
    static Socket bob;
    /**
     * Filled only by the reader thread started in boot and drained through expect; it is
     * unbounded, so the reader never blocks on add.
     */
    static LinkedBlockingQueue<Packet> inbox = new LinkedBlockingQueue<Packet>();

    @BeforeClass
    public static void boot() throws Exception {
        startToMenu();
        game = (ChessGameCanvas) GameMain.instance;
        startServer();
        AccountTest.account("ALICE");
        game.settings.putString("uname", "ALICE");
        game.settings.putString("pswd", "alice1");
        // BOB uses the port kept in the game's settings, the one the MIDlet itself will use; an
        // empty value would make parseInt throw.
        bob = new Socket("127.0.0.1", Integer.parseInt(game.settings.getString("port", "")));
        new Thread(() -> {
            try {
                // Reads chunks until readChunk returns null; any exception just ends the thread,
                // so a failed read shows up only as missing messages in later expects.
                for (Packet p; (p = ChunkReader.readChunk(bob.getInputStream())) != null; ) inbox.add(p);
            } catch (Exception e) {
            }
        }).start();
        // BOB's name and password go first, and the test waits for the code 14 reply with two
        // arguments, so BOB is connected before ALICE enters multiplayer.
        send(7, "BOB", "bob123", 0, "", "");
        expect(14, 2);
        AccountTest.toMultiplayer();
        choose("enter");
        command("OK");
        AccountTest.waitForMultiplayerMenu();
    }

    /** BOB sends [4:code] and the arguments. */
    static void send(int code, Object... args) throws Exception {
        // Every message is a header packet of type 4 carrying the code, followed by one type-0
        // packet per argument in the order given.
        bob.getOutputStream().write(new Packet(4, code).toBytes());
        for (Object v : args) {
            // Integers, longs and strings each get their own Packet constructor; any other
            // argument is cast to byte[], so another type throws ClassCastException after the
            // packets before it were already written.
            Packet p = v instanceof Integer ? new Packet(0, ((Integer) v).intValue()) : v instanceof Long ? new Packet(0, ((Long) v).longValue())
                : v instanceof String ? new Packet(0, (String) v) : new Packet(0, (byte[]) v);
            bob.getOutputStream().write(p.toBytes());
        }
        // Flushed once, after the whole message.
        bob.getOutputStream().flush();
    }

    /** The next message with this code to BOB: its n arguments. */
    static Object[] expect(int code, int n) throws Exception {
        return MidletDriver.expect(inbox, code, n);
    }

    static void bobMoves(int from, int to) throws Exception {
        // A move is one byte[] argument: 7, then the from and to squares; a3 adds a fourth byte
        // for its promotion.
        send(18, new byte[] {7, (byte) from, (byte) to});
    }

    /** ALICE taps the squares (0..63, a1 = 0) once it is her move; BOB receives the move. */
    static void aliceMoves(int from, int to) throws Exception {
        // Taps go out only once no bubble covers the board and the game is in state 1, the state
        // these tests wait for whenever ALICE is to move.
        waitFor("ALICE's move", () -> MessageBubble.getState() == MessageBubble.CLOSED && game.state == 1);
        for (int index : new int[] {from, to}) {
            // Squares are 28 pixels wide: x = 22 + 28 × flipFile(file) and y = 46 + 28 ×
            // flipRank(7 − rank), so rank 8 is the top row. For square 13 (f2), if the flips leave
            // the values unchanged: file 5, rank 1, tap at (162, 214), the same centre
            // SaveLoadTest.tapSquare computes.
            tap(22 + 28 * ChessBoard.flipFile(index & 7), 46 + 28 * ChessBoard.flipRank(7 - (index >> 3)));
            // The pause lets the UI thread take the first tap before the second arrives.
            Thread.sleep(300);
        }
        // BOB must receive exactly the three-byte move just tapped.
        assertArrayEquals(new byte[] {7, (byte) from, (byte) to}, (byte[]) expect(18, 1)[0]);
    }

    static boolean dialog(int type) {
        return scene() instanceof ActionDialog && ((ActionDialog) scene()).dialogType == type;
    }

    static void pick(String item) throws Exception {
        // Waits until the waiting list is shown with that row, then selects the row by its index
        // and presses FIRE.
        waitFor("the list with " + item, () -> scene() == game.waitingList && game.waitingList.indexOfItem(item) >= 0);
        game.waitingList.selected = game.waitingList.indexOfItem(item);
        key(FIRE);
    }

    /** ALICE creates a game of this type (menu row); BOB asks to join it and the creator answers yes. */
    static void created(String type) throws Exception {
        AccountTest.toMultiplayer();
        choose("new");
        choose(type);
        pick(Strings.lookup("create_game"));
        // State 0 with the board shown is a created game that no one has joined yet.
        waitFor("the board, waiting", () -> scene() == game.gameScreen && game.state == 0);
        // Before anyone joins, both clocks hold the same starting time.
        assertEquals("the opponent's clock starts full", game.getSelf().timestamp, game.getOpponent().timestamp);
        // BOB asks for the list of games; the last byte is 1 for a rated (play_rat) game and 0
        // otherwise, and the list must then hold just the game ALICE created.
        send(20, 0, "", new byte[] {(byte) (type.equals("play_rat") ? 1 : 0)});
        // The list is a DataInput blob: a count, then the creator's name, a second string this
        // test skips, and the game id that BOB's join message takes.
        DataInputStream list = new DataInputStream(new ByteArrayInputStream((byte[]) expect(20, 1)[0]));
        assertEquals(1, list.readInt());
        assertEquals("ALICE", list.readUTF());
        list.readUTF();
        int id = list.readInt();
        // Joining with that id makes ALICE's phone ask whether BOB may join (dialog 8); LEFT
        // answers yes, and BOB's reply must carry 824 as its second argument.
        send(836, id, new byte[0]);
        waitFor("join BOB?", () -> dialog(8));
        key(LEFT);
        assertEquals(824, expect(837, 2)[1]);
        // Only after the 831 reply does ALICE's board show the started game, with BOB named as the
        // opponent.
        send(806, 0, "", 827, id, new byte[] {0, 1, 1, 1, 0});
        expect(831, 1);
        waitFor("white to move", () -> game.state == 1 && "BOB".equals(game.getOpponentName()));
    }

    /** The text of the dialog shown. */
    static String text() {
        // Only the first item is read; in these tests the result dialogs begin it with the
        // winner's name or the result word.
        return (String) ((ActionDialog) scene()).items.elementAt(0);
    }

    /** BOB creates an unrated game (ms per player) inviting ALICE; ALICE joins it from Invited games as black. */
    static void invited(int ms) throws Exception {
        // The 13 setting bytes put ms big-endian into bytes 1 to 4 and leave the rest zero, so ms
        // = 3000 gives 0, 0, 0x0B, 0xB8. The last two arguments are 1 and the invited name.
        send(804, 0, "", new byte[] {0, (byte) (ms >> 24), (byte) (ms >> 16), (byte) (ms >> 8), (byte) ms, 0, 0, 0, 0, 0, 0, 0, 0}, 1, "alice");
        AccountTest.toMultiplayer();
        choose("invited_game");
        choose("play_no_rat");
        pick("BOB");
        expect(818, 1);
        // ALICE joins as black: localIsBlack is set, the board is turned so file 0 maps to 7, and
        // the state is 3 rather than 1 because BOB, white, moves first.
        waitFor("black, the board turned", () -> game.localIsBlack && ChessBoard.flipFile(0) == 7 && game.state == 3 && "BOB".equals(game.getOpponentName()));
    }

    static boolean at(int square, int kind, int colour) {
        BitPair p = game.board.readPiece(new Square(square), null);
        // Kind 0 asks for an empty square; otherwise both the kind (high) and the colour (low)
        // must match. The positions checked after known moves show kind 4 as a pawn, 2 as a king
        // and 3 as a rook, with colour 1 white and 0 black.
        return kind == 0 ? p == null : p != null && p.high == kind && p.low == colour;
    }

    @Test
    public void a1CreateJoinAndMate() throws Exception {
        created("play_no_rat");
        // Fool's mate: ALICE f2-f3 (13-21), BOB e7-e5 (52-36), ALICE g2-g4 (14-30), and BOB Qd8-h4
        // (59-31) mates white.
        aliceMoves(13, 21);
        bobMoves(52, 36);
        aliceMoves(14, 30);
        bobMoves(59, 31);
        waitFor("the result", () -> dialog(3));
        // The result names BOB as the winner.
        assertTrue(text().startsWith("BOB " + Strings.lookup("winp1")));
        key(RIGHT);
        // The game must be over (running false) and the main menu shown before a2 starts.
        waitFor("the menu", () -> scene() == game.menu && !game.running);
    }

    @Test
    public void a2DeclinedThenAcceptedJoin() throws Exception {
        // BOB creates an open game first, with 13 zero setting bytes, so that ALICE finds it under
        // "new".
        send(804, 0, "", new byte[13], 0);
        AccountTest.toMultiplayer();
        choose("new");
        choose("play_no_rat");
        pick("BOB");
        waitFor("request sent", () -> dialog(10));
        assertEquals("ALICE", expect(836, 2)[0]);
        // 823 refuses, and ALICE's dialog 9 then names BOB; the second request is answered with
        // 824, which starts the game with ALICE as black.
        send(837, "ALICE", 823);
        waitFor("declined", () -> dialog(9) && text().startsWith("BOB"));
        key(RIGHT);
        pick("BOB");
        waitFor("request sent", () -> dialog(10));
        expect(836, 2);
        send(837, "ALICE", 824);
        expect(818, 1);
        waitFor("black, the board turned", () -> game.localIsBlack && ChessBoard.flipFile(0) == 7 && game.state == 3);
    }

    @Test
    public void a3InvitedGameWithCastlingEnPassantPromotion() throws Exception {
        invited(0);
        // Pairs of squares, with BOB as white: e2-e4, Ng8-f6, e4-e5, d7-d5, e5xd6 en passant,
        // e7-e6, d6xc7, Bf8-e7, c7xb8 promoting, O-O for black, Ng1-f3, a7-a6, Bf1-e2, a6-a5, and
        // O-O for white.
        int[] moves = {12, 28, 62, 45, 28, 36, 51, 35, 36, 43, 52, 44, 43, 50, 61, 52, 50, 57, 60, 62, 6, 21, 48, 40, 5, 12, 40, 32, 4, 6};
        for (int i = 0; i < moves.length; i += 2) {
            // In each group of four entries, the second pair (i % 4 == 2) is ALICE's; only BOB's
            // c7xb8 starts at 50, so that branch sends the move with a fourth byte, 1, for the
            // promotion.
            if (i % 4 == 2) aliceMoves(moves[i], moves[i + 1]);
            else if (moves[i] == 50) send(18, new byte[] {7, 50, 57, 1});
            else bobMoves(moves[i], moves[i + 1]);
        }
        // White's castling is BOB's last move, so waiting for king g1 and rook f1 waits for the
        // whole sequence.
        waitFor("white castled", () -> at(6, 2, 1) && at(5, 3, 1));
        // d5 is empty after the en passant capture, the promoted piece (kind 1) stands on b8, and
        // black has castled short.
        assertTrue(at(35, 0, 0) && at(57, 1, 1) && at(62, 2, 0) && at(61, 3, 0));
        // '#' opens the game info, where both players show 1200.
        key('#');
        waitFor("the game info", () -> dialog(19) && text().startsWith("ALICE (1200)\nBOB (1200)"));
        key(RIGHT);
        waitFor("the board", () -> scene() == game.gameScreen);
    }

    /** ALICE leaves the board for the in-game menu and picks these rows. */
    static void menu(String... rows) throws Exception {
        waitFor("the board", () -> MessageBubble.getState() == MessageBubble.CLOSED && scene() == game.gameScreen);
        key(RIGHT);
        for (String row : rows) choose(row);
    }

    /** A row of the menu shown; its loaded flag marks it disabled. */
    static NameIndex row(String key) {
        return (NameIndex) GameMain.instance.menu.items.elementAt(GameMain.instance.menu.indexOfItem(Strings.lookup(key)));
    }

    @Test
    public void a4DrawOffersRematchAndGiveUp() throws Exception {
        created("play_rat");
        send(811, new byte[] {101});
        waitFor("BOB offers a draw", () -> dialog(102));
        key(RIGHT);
        // RIGHT refuses BOB's offer, and ALICE's phone answers with 103.
        assertArrayEquals(new byte[] {103}, (byte[]) expect(811, 1)[0]);
        aliceMoves(12, 28);
        // ALICE offers a draw three times; BOB refuses each offer with 103, and a bubble shows
        // each refusal.
        for (int i = 0; i < 3; i++) {
            menu("act", "draw_r");
            key(LEFT);
            assertArrayEquals(new byte[] {101}, (byte[]) expect(811, 1)[0]);
            send(811, new byte[] {103});
            waitFor("draw_can", () -> MessageBubble.getState() != MessageBubble.CLOSED);
        }
        menu("act");
        // After three offers in one game, the draw row is disabled (loaded true).
        assertTrue("three offers a game", row("draw_r").loaded);
        send(811, new byte[] {101});
        waitFor("BOB offers a draw again", () -> dialog(102));
        // This time ALICE accepts (LEFT), and the rated draw leaves both players on 1200 with a
        // change of 0.
        key(LEFT);
        waitFor("the draw", () -> dialog(3) && text().startsWith(Strings.lookup("draw") + "\nALICE: 1200 (0)\nBOB: 1200 (0)"));
        // LEFT on the result asks for a rematch, and dialog 11 waits for BOB.
        key(LEFT);
        waitFor("waiting for the answer", () -> dialog(11));
        // Polls: each check sends 828 again and succeeds once byte 3 of the 829 reply is 1.
        waitFor("ALICE's rematch", () -> {
            send(828, 0, "", new byte[] {1});
            return ((byte[]) expect(829, 1)[0])[3] == 1;
        });
        // BOB then creates the game inviting ALICE, who is white in it.
        send(804, 0, "", new byte[13], 1, "ALICE");
        expect(831, 1);
        waitFor("the new game", () -> scene() == game.gameScreen && game.state == 1 && !game.localIsBlack);
        aliceMoves(12, 28);
        menu("act");
        // The three-offer limit counts per game, so the row is enabled again.
        assertFalse("offers again in a new game", row("draw_r").loaded);
        choose("give_up");
        key(LEFT);
        // Giving up the rated game moves 8 points: BOB goes to 1208 and ALICE to 1192.
        waitFor("the loss", () -> dialog(3) && text().startsWith(Strings.lookup("loose") + "\nBOB: 1208 (8)\nALICE: 1192 (-8)"));
        key(RIGHT);
    }

    @Test
    public void a5PostponeAndResumeWithTheClocks() throws Exception {
        // Set before created, so this game takes the value.
        game.settings.putInt("partytime", 1);
        created("play_no_rat");
        aliceMoves(12, 28);
        bobMoves(52, 36);
        waitFor("BOB's move on the board", () -> game.state == 1);
        menu("postpone");
        waitFor("adjourn?", () -> dialog(2));
        key(LEFT);
        assertEquals("ALICE", expect(815, 1)[0]);
        long left = resumed();
        // The adjourned game comes back as it was: a white pawn on e4 (28), a black pawn on e5
        // (36), and ALICE white and to move.
        waitFor("ALICE to move in the same position", () -> game.state == 1 && game.stateTicks == 1 && at(28, 4, 1) && at(36, 4, 0) && !game.localIsBlack);
        // The time from the resume message is below 300000 ms, and ALICE's clock starts from it,
        // with less than 2 seconds used since.
        assertTrue(left < 300000 && game.getSelf().timestamp <= left && game.getSelf().timestamp > left - 2000);
        aliceMoves(6, 21);
        // BOB's 100 ends the game as a surrender.
        send(811, new byte[] {100});
        waitFor("BOB gave up", () -> dialog(3));
        key(RIGHT);
    }

    /** ALICE picks the adjourned game (2 plies) and BOB resumes it; the time left on ALICE's clock. */
    static long resumed() throws Exception {
        AccountTest.toMultiplayer();
        choose("saved_game");
        // The row names the opponent and the number of plies, here 2.
        pick("1. BOB 2");
        send(838, 0, "");
        // The list holds the count, 1, then the saved game's long id, which BOB's resume message
        // passes back.
        DataInputStream list = new DataInputStream(new ByteArrayInputStream((byte[]) expect(839, 1)[0]));
        assertEquals(1, list.readInt());
        send(806, 0, "", 840, list.readLong());
        // Byte 0 of the 831 data is the ply count, 2.
        assertEquals(2, ((byte[]) expect(831, 1)[0])[0]);
        // The third of the five 830 arguments is ALICE's remaining time.
        return (Long) expect(830, 5)[2];
    }

    @Test
    public void a6ClocksRunOut() throws Exception {
        invited(3000);
        // BOB, white, is to move and never does, so his top clock runs down from 3000 ms until
        // time is up.
        waitFor("BOB's clock runs", () -> game.getTopClock() < 2500 && game.getTopClock() > 0);
        waitFor("time is up", () -> dialog(3) && text().startsWith("ALICE " + Strings.lookup("winp1")));
        // BOB's 832 message must carry 833 as its first argument.
        assertEquals(833, expect(832, 2)[0]);
        key(RIGHT);
    }

    @Test
    public void a7CreateAndInvite() throws Exception {
        AccountTest.toMultiplayer();
        choose("invited_game");
        choose("play_no_rat");
        pick(Strings.lookup("inv_create"));
        // The opponent field takes the invited name before OK.
        AuthForm.opponentField.setString("bob");
        command("OK");
        waitFor("the board, waiting", () -> scene() == game.gameScreen && game.state == 0);
        // The opponent shows mode 3 once BOB joins below, so the previous game must not leave it
        // set.
        assertTrue("no one has joined after the last game", game.getOpponent().mode != 3);
        menu("act");
        // With no opponent yet, give_up is disabled.
        assertTrue("nobody to resign to", row("give_up").loaded);
        key(RIGHT);
        key(RIGHT);
        // BOB lists the games with byte 0 and joins ALICE's by its id, as in created.
        send(828, 0, "", new byte[] {0});
        DataInputStream list = new DataInputStream(new ByteArrayInputStream((byte[]) expect(829, 1)[0]));
        assertEquals(1, list.readInt());
        assertEquals("ALICE", list.readUTF());
        list.readUTF();
        send(806, 0, "", 827, list.readInt(), new byte[] {0, 1, 1, 1, 0});
        waitFor("white to move, BOB joined", () -> game.state == 1 && game.stateTicks == 1 && game.getOpponent().mode == 3);
        send(811, new byte[] {100});
        waitFor("BOB gave up", () -> dialog(3) && text().startsWith("BOB " + Strings.lookup("enemy_give_up")));
        key(RIGHT);
    }

    @Test
    public void a8BlackAdjournsFirstAndWhiteMovesOnResume() throws Exception {
        created("play_no_rat");
        aliceMoves(12, 28);
        bobMoves(52, 36);
        waitFor("BOB's move on the board", () -> game.state == 1);
        // The save is made with the flags set to black, as BOB's copy; they are set back at once,
        // so ALICE's phone stays white.
        game.localIsBlack = game.engine.isMaximizing = true; // the flags of BOB's phone, black
        byte[] blacks = game.sessionFactory.serialize();
        game.localIsBlack = game.engine.isMaximizing = false;
        // Written as a single 802 packet, without the type-4 header that send adds.
        bob.getOutputStream().write(new Packet(802, blacks).toBytes());
        // 815 with no arguments: BOB adjourns.
        send(815);
        waitFor("BOB adjourned", () -> game.getOpponent().mode != 3);
        resumed();
        // ALICE, the creator, comes back as white and to move, although the save BOB sent was made
        // from the black side.
        waitFor("ALICE to move as white", () -> game.state == 1 && game.getOpponent().mode == 3 && at(28, 4, 1) && !game.localIsBlack);
        aliceMoves(6, 21);
        send(811, new byte[] {100});
        waitFor("BOB gave up", () -> dialog(3));
        key(RIGHT);
    }
}

/*
 * Checks that a serialized game comes back whole. state renders the board, turn, sides, result,
 * counters, clocks and move stack into one string, plus the undo history and difficulty in mode 1
 * or the player names in mode 4. roundTrip compares that string before saving and after loading
 * into a fresh game. Each test sets a game mode, plays moves through makeMove or the engine, then
 * round-trips, all on the shared canvas that boot takes from the started MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameSaveData round trips: a game serialized, a fresh game started, the save loaded: every part of the state is back. */
public class SaveDataTest {
    static ChessGameCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        MidletDriver.startToMenu();
        c = (ChessGameCanvas) GameMain.instance;
    }

    static Connection2 move(int from, int to) {
        // Builds a move from two squares and passes it through applySpecialMoves with -1 as its
        // byte argument; every move in these tests takes this path.
        return c.applySpecialMoves(new Connection2(new Square(from), new Square(to), false), (byte) -1);
    }

    static boolean legal(int from, int to) {
        return c.engine.validateUserPly(move(from, to));
    }

    /** Everything a save must bring back, as text. */
    static String state() {
        // The values are joined almost without separators, so a change in any part changes the
        // string.
        StringBuffer s = new StringBuffer();
        s.append(Arrays.toString(c.board.toBytes())).append(c.whiteToMove).append(c.localIsBlack).append(c.engine.isMaximizing)
            .append(c.gameResult).append(' ').append(c.board.moveCounter).append(c.board.moveSwitcher).append(c.board.positionHistory)
            .append(c.state).append(c.stateTicks).append(ChessBoard.flipFile(0)).append(c.getSelf().timestamp).append(c.getOpponent().timestamp);
        Object[] items = c.moveSource.stack.items;
        // Only the first size entries of the stack array are live.
        for (int i = 0; i < c.moveSource.stack.size; i++) {
            Move m = (Move) items[i];
            s.append(' ').append(m.move.getClass().getSimpleName()).append(m.move).append(m.flags);
        }
        // Mode 1 also keeps the undo steps and the difficulty; mode 4 keeps the player names.
        if (GameMain.gameMode == 1) {
            s.append(" undo ").append(c.historyIndex).append(c.getDifficulty());
            for (int i = 0; i < c.historyIndex; i++) s.append(Arrays.toString(((ChessBoard) c.positionHistory.elementAt(i)).toBytes()));
        }
        if (GameMain.gameMode == 4) s.append(c.getSelfName()).append(c.getOpponentName());
        return s.toString();
    }

    /** Saves, starts a fresh game, loads the save as SaveMenu does, and checks that the state is the same. */
    static void roundTrip() {
        String before = state();
        byte[] saved = c.sessionFactory.serialize();
        GameMain.connectMode = 1;
        // connectMode 1 with no data starts a new game; the string must differ, or the load below
        // would prove nothing.
        c.handleGameMode(null);
        assertNotEquals(before, state());
        // The difficulty is changed so that only the save can bring it back.
        c.setDifficulty(c.getDifficulty() == 0 ? 1 : 0);
        // connectMode 3 with the saved bytes is the load path that SaveMenu uses.
        GameMain.connectMode = 3;
        c.handleGameMode(saved);
        assertEquals(before, state());
    }

    @Test
    public void hotSeatKeepsHistoryRightsAndOrientation() throws Exception {
        GameMain.gameMode = 2;
        ChessGameCanvas.flipEnabled = true;
        c.handleGameMode(null);
        // Knights out and back (g1-f3, b8-c6, c6-b8), e4, Be2, the a-pawn marching, the rook
        // h1-g1-h1, e5, then f7-f5: the e5 pawn may now take en passant on f6 (36-45), and white
        // may no longer castle short because the rook has moved.
        int[] moves = {6, 21, 57, 42, 12, 28, 42, 57, 5, 12, 48, 40, 7, 6, 40, 32, 6, 7, 32, 24, 28, 36, 53, 37};
        for (int i = 0; i < moves.length; i += 2) c.makeMove(move(moves[i], moves[i + 1]));
        assertTrue(legal(36, 45));
        roundTrip();
        assertTrue("en passant after the load", legal(36, 45));
        assertFalse("no castling after the rook went and came back", legal(4, 6));
        c.makeMove(move(36, 45)); // black to move: the board turns
        assertEquals(7, ChessBoard.flipFile(0));
        roundTrip();
    }

    @Test
    public void singleGameKeepsUndoStepsAndDifficulty() throws Exception {
        GameMain.gameMode = 1;
        c.setDifficulty(1);
        c.handleGameMode(null);
        Field limit = SearchThread.class.getDeclaredField("timeLimit");
        limit.setAccessible(true);
        int[] moves = {12, 28, 6, 21, 5, 26};
        String afterFirst = null;
        for (int i = 0; i < moves.length; i += 2) {
            // The private time limit is set to 300 ms before each move, so the engine answers
            // quickly.
            limit.setInt(c.engine, 300);
            ChessBoard.tryMove = move(moves[i], moves[i + 1]);
            // With tryMove set, playMove plays it and the engine answers on moveThread; waiting
            // for moveThread to be null waits for that answer.
            c.state = 2;
            c.playMove();
            MidletDriver.waitFor("the engine's answer", new MidletDriver.Check() {
                public boolean ok() {
                    return ChessGameCanvas.moveThread == null;
                }
            });
            if (i == 0) afterFirst = Arrays.toString(c.board.toBytes());
        }
        // Undo then redo puts the history through both directions before the save.
        c.undoMove();
        c.redoMove();
        roundTrip();
        assertEquals(1, c.getDifficulty());
        c.undoMove();
        c.undoMove();
        // Two undos after the load return to the position after the first pair of moves, with two
        // plies left on the stack.
        assertEquals(afterFirst, Arrays.toString(c.board.toBytes()));
        assertEquals(2, c.moveSource.stack.size);
    }

    @Test
    public void loadedSingleGameWithTheEngineToMoveGoesOn() throws Exception {
        GameMain.gameMode = 1;
        c.setDifficulty(0); // the engine thinks 10 s
        c.handleGameMode(null);
        Field limit = SearchThread.class.getDeclaredField("timeLimit");
        limit.setAccessible(true);
        // With a 1 ms limit the engine stops almost at once.
        limit.setInt(c.engine, 1);
        ChessGameCanvas.moveThread = new Thread();
        c.makeMove(move(12, 28)); // the engine's think is cut short here: a save with black to move
        ChessGameCanvas.moveThread = null;
        // In the save, black (the engine) is to move.
        assertFalse(c.whiteToMove);
        byte[] saved = c.sessionFactory.serialize();
        GameMain.connectMode = 3;
        c.handleGameMode(saved);
        MidletDriver.waitFor("the engine's move", new MidletDriver.Check() {
            public boolean ok() {
                // Loading must set the engine going: white is to move again, with two plies
                // played.
                return c.whiteToMove && c.state == 1 && c.moveSource.stack.size == 2;
            }
        });
    }

    @Test
    public void bluetoothKeepsNamesClocksAndSides() throws Exception {
        GameMain.gameMode = 4;
        GameMain.connectMode = 1;
        c.handleGameMode(null);
        c.getSelf().setText("me");
        c.getOpponent().setText("peer");
        c.getSelf().timestamp = 123456;
        c.getOpponent().timestamp = 654321;
        // Knights g1-f3 and g8-f6, both back, then g1-f3 again: five plies.
        int[] moves = {6, 21, 62, 45, 21, 6, 45, 62, 6, 21};
        for (int i = 0; i < moves.length; i += 2) c.makeMove(move(moves[i], moves[i + 1]));
        c.state = 3; // the host plays white when it loads
        c.stateTicks = 0;
        roundTrip();
        // After these five plies and the load, the counter reads 2.
        assertEquals(2, c.board.moveCounter);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A single game against the phone: keys and taps on the board, the engine's answer, undo/redo, the end, the menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SingleGameTest {
    static ChessGameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        MidletDriver.startToMenu();
        game = (ChessGameCanvas) GameMain.instance;
    }

    static BitPair at(String sq) {
        // A square's index is file + 8 × rank, so e4 is 4 + 24 = 28. An empty square reads as
        // null.
        return game.board.readPiece(new Square(sq.charAt(0) - 'a' + 8 * (sq.charAt(1) - '1')), null);
    }

    static void tapSquare(String sq) throws Exception {
        // Rank 8 is the top row, so the screen row is '8' minus the rank.
        MidletDriver.tap(8 + 28 * (sq.charAt(0) - 'a') + 14, 32 + 28 * ('8' - sq.charAt(1)) + 14);
    }

    static void step(int key, final int x, final int y) throws Exception {
        MidletDriver.key(key);
        MidletDriver.waitFor("cursor at " + x + "," + y, new MidletDriver.Check() {
            public boolean ok() {
                // The check also waits for the cursor's animation to stop, or the next key would
                // start from a moving cursor.
                return BoardMover.cursorX == x && BoardMover.cursorY == y && !BoardMover.moving;
            }
        });
    }

    static void newGame(int thinkMs) throws Exception {
        // timeLimits is static, so this think time stays in force for the later tests of this
        // class.
        ChessGameCanvas.timeLimits[0] = thinkMs; // the easy level thinks 10 s; the test keeps it short
        toMainMenu();
        MidletDriver.choose("game");
        MidletDriver.choose("single_game");
        MidletDriver.choose("new");
        waitTurn();
    }

    /** From a running game: the in-game menu, finish, yes. */
    static void toMainMenu() throws Exception {
        // Outside a game this does nothing.
        if (!game.running) return;
        MidletDriver.key(MidletDriver.RIGHT);
        MidletDriver.choose("finish");
        MidletDriver.key(MidletDriver.LEFT);
        assertEquals(1, BaseMenu.menuState);
    }

    static void waitTurn() throws Exception {
        MidletDriver.waitFor("the user's turn", new MidletDriver.Check() {
            public boolean ok() {
                return MidletDriver.scene() == game.gameScreen && game.state == 1 && ChessGameCanvas.moveThread == null;
            }
        });
    }

    @Test
    public void a_playsKeysAndTapsAgainstTheEngineWithUndoRedo() throws Exception {
        newGame(2500);
        // Key '6' moves the cursor right and '2' lowers y; (4, 6) is e2.
        step('6', 1, 7); step('6', 2, 7); step('6', 3, 7); step('6', 4, 7); step('2', 4, 6);
        MidletDriver.key('5');
        // Key '5' on e2 picks up the pawn, and state 2 means a piece is held.
        assertEquals(2, game.state);
        step('2', 4, 5); step('2', 4, 4);
        MidletDriver.key('5');
        MidletDriver.waitFor("the engine's turn", new MidletDriver.Check() {
            public boolean ok() {
                return game.state == 3;
            }
        });
        assertEquals(4, at("e4").high);
        assertNull(at("e2"));
        // the in-game menu while the engine thinks: saving is refused with "f_move"
        MidletDriver.key(MidletDriver.RIGHT);
        assertEquals(8, BaseMenu.menuState);
        MidletDriver.choose("save_game");
        assertTrue(MidletDriver.scene() == game.gameScreen && MessageBubble.getState() != MessageBubble.CLOSED);
        waitTurn();
        MidletDriver.waitFor("the bubble closed", new MidletDriver.Check() {
            public boolean ok() {
                return MessageBubble.getState() == MessageBubble.CLOSED;
            }
        });
        // Two plies: the user's e2-e4 and the engine's answer.
        assertEquals(2, game.moveSource.size());
        assertTrue(game.whiteToMove);
        // undo by a tap on the left hint icon, redo by '#', undo by '*', redo by a tap on the right icon
        MidletDriver.tap(80, 300);
        assertNull(at("e4"));
        // One undo takes back both plies, the engine's and the user's.
        assertEquals(0, game.moveSource.size());
        MidletDriver.key('#');
        assertEquals(4, at("e4").high);
        assertEquals(2, game.moveSource.size());
        MidletDriver.key('*');
        assertNotNull(at("e2"));
        MidletDriver.tap(150, 300);
        assertEquals(4, at("e4").high);
        // a tap picks up the d-pawn, a tap on d4 moves it; the engine answers again
        tapSquare("d2");
        tapSquare("d4");
        assertEquals(4, at("d4").high);
        waitTurn();
        assertEquals(4, game.moveSource.size());
    }

    @Test
    public void b_theEnginesMateEndsTheGame() throws Exception {
        newGame(500);
        // a back-rank position: after a2-a3 the engine (black) mates with Rb8-b1
        ChessBoard b = game.board.copyState(true);
        // writePiece is private, so it is reached through reflection.
        Method write = ChessBoard.class.getDeclaredMethod("writePiece", BitPair.class, Square.class);
        write.setAccessible(true);
        for (int i = 0; i < 64; i++) write.invoke(b, null, new Square(i));
        int[] squares = {6, 8, 13, 14, 15, 62, 57, 53, 54, 55};
        int[] codes = {5, 9, 9, 9, 9, 4, 6, 8, 8, 8};
        for (int i = 0; i < squares.length; i++) write.invoke(b, new BitPair((byte) codes[i]), new Square(squares[i]));
        // The engine holds its own position reference, so it must point to the same new board.
        game.board = b;
        game.engine.position = b;
        game.moveSource.stack.push(new Move(new Connection2(new Square(60), new Square(60), false), 1L << 4)); // kings moved: no castling
        // onEnter makes the game screen take up the replaced board.
        game.gameScreen.onEnter();
        tapSquare("a2");
        tapSquare("a3");
        MidletDriver.waitFor("dialog 3", new MidletDriver.Check() {
            public boolean ok() {
                return MidletDriver.scene() instanceof ActionDialog && ((ActionDialog) MidletDriver.scene()).dialogType == 3;
            }
        });
        assertEquals(3, at("b1").high);
        assertEquals(4, game.gameResult);
        // After the mate the state counter stands at 0 and the game no longer takes input.
        assertEquals(0, game.stateTicks);
        assertTrue(game.state != 1);
        // "yes" (more game?) starts a new game at once
        MidletDriver.key(MidletDriver.LEFT);
        waitTurn();
        // The new game starts from the opening position, so a2 holds a pawn again.
        assertEquals(4, at("a2").high);
    }

    @Test
    public void c_difficultyAndTimeRowsCycleAndAreKept() throws Exception {
        toMainMenu();
        MidletDriver.choose("game");
        MidletDriver.choose("single_game");
        BaseMenu menu = game.menu;
        game.setDifficulty(0);
        menu.buildSinglePlayerMenu();
        String[] next = {"middle", "custom"};
        for (int i = 0; i < 2; i++) {
            // The difficulty row cycles from easy (0) through middle to custom.
            menu.selected = 2;
            MidletDriver.key(MidletDriver.FIRE);
            assertEquals(Strings.lookup(next[i]), menu.getItemText(2));
        }
        menu.selected = 3; // the time row, open only for custom
        MidletDriver.key(MidletDriver.FIRE);
        // Two presses on the time row leave difficulty 4 with 120000 ms, which is 2 minutes.
        MidletDriver.key(MidletDriver.FIRE);
        assertEquals(4, game.settings.getInt("diff", 0));
        assertEquals(120000, game.getDifficultyTime());
        // Custom cycles back to easy whatever its time.
        menu.selected = 2; // from custom (any time) back to easy
        MidletDriver.key(MidletDriver.FIRE);
        assertEquals(0, game.getDifficulty());
        assertEquals(Strings.lookup("easy"), menu.getItemText(2));
    }
}

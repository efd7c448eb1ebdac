/*
 * Plays hot-seat chess by tapping squares on the emulated screen and checks whose turn it is and
 * which way the board faces. move turns a square name into a tap through ChessBoard.flipFile and
 * flipRank, so the same call works whether or not the board is turned, and then waits for the side
 * to move to change. The test plays two moves with flip off, finishes that game and turns flip on
 * in the settings form. It then starts a new game and plays the same two moves, expecting the
 * board to turn after white's move and back after black's.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hot seat: white and black move in turn on one phone; with "flip" on the board turns after every move. */
public class HotSeatTest {
    static ChessGameCanvas game;

    static boolean flipped() {
        // The board counts as turned when file 0 is drawn in column 7.
        return ChessBoard.flipFile(0) == 7;
    }

    /** Taps the two squares as the player sees them (turned board or not) and waits for the turn to change. */
    static void move(String from, String to) throws Exception {
        // The side is read before the taps because the wait below compares against it.
        final boolean white = game.whiteToMove;
        String[] squares = {from, to};
        for (int i = 0; i < 2; i++) {
            int file = squares[i].charAt(0) - 'a', rank = squares[i].charAt(1) - '1';
            // The board starts at (8, 32) with 28-pixel squares, and +14 hits the middle of a
            // square; if both flip methods return their argument, f2 (file 5, row 7-1=6) is tapped
            // at (162, 214).
            MidletDriver.tap(8 + 28 * ChessBoard.flipFile(file) + 14, 32 + 28 * ChessBoard.flipRank(7 - rank) + 14);
        }
        MidletDriver.waitFor(from + "-" + to, new MidletDriver.Check() {
            public boolean ok() {
                // The wait also ends when state reaches 5, so a move that reaches that state
                // without changing whiteToMove still finishes.
                return game.whiteToMove != white || game.state == 5;
            }
        });
    }

    static void newHotSeatGame() throws Exception {
        MidletDriver.choose("game");
        MidletDriver.choose("hot_seat");
        MidletDriver.choose("new");
        MidletDriver.waitFor("the board", new MidletDriver.Check() {
            public boolean ok() {
                return MidletDriver.scene() == game.gameScreen && game.state == 1;
            }
        });
    }

    @Test
    public void sidesAlternateAndTheBoardTurnsOnlyWithFlip() throws Exception {
        MidletDriver.startToMenu();
        game = (ChessGameCanvas) GameMain.instance;
        newHotSeatGame();
        move("f2", "f3");
        assertFalse(game.whiteToMove || flipped());
        move("e7", "e5");
        assertTrue(game.whiteToMove && !flipped());
        MidletDriver.key(MidletDriver.RIGHT);
        MidletDriver.choose("finish");
        MidletDriver.key(MidletDriver.LEFT);

        MidletDriver.choose("settings");
        SettingsMenu form = game.settingsForm;
        // Each row whose text starts with the looked-up "flip" label is selected in turn, so the
        // last match is left selected; FIRE then toggles it.
        for (int i = 0; i < form.size(); i++) if (form.getItemText(i).startsWith(Strings.lookup("flip"))) form.selected = i;
        MidletDriver.key(MidletDriver.FIRE);
        assertTrue(ChessGameCanvas.flipEnabled);
        MidletDriver.key(MidletDriver.RIGHT);
        newHotSeatGame();
        // Even with flip on, a new game starts with the board unturned.
        assertFalse(flipped());
        move("f2", "f3");
        assertTrue(!game.whiteToMove && flipped());
        move("e7", "e5");
        assertTrue(game.whiteToMove && !flipped());
    }
}

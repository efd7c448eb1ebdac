/*
 * Plays through the menus with key presses and taps to save games into slots and reload them, and
 * checks the autosave of a finished game and the import of saves from an older store. The helpers
 * wait on the UI thread: waitForMenu for a menu state with enough rows, waitForMyTurn for the
 * board with no engine thinking. game() renders the board, turn, move stack and undo position, so
 * a game can be compared before saving and after loading. finishGame ends any game at the main
 * menu, where the next steps start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saving and loading through the menus: slots, the autosave of a finished game, the import of the old saves. */
public class SaveLoadTest {
    static ChessGameCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        MidletDriver.startToMenu();
        c = (ChessGameCanvas) GameMain.instance;
    }

    /** Taps a square (0 = a1) on the unflipped board. */
    static void tapSquare(int square) throws Exception {
        // Each square is 28 pixels from (8, 32), and +14 aims at its centre; square 12 (e2) has
        // file 4 and rank 1, so the tap lands at (134, 214).
        MidletDriver.tap(8 + 28 * (square & 7) + 14, 32 + 28 * (7 - square / 8) + 14);
    }

    static void waitForMenu(int menuState) throws Exception {
        waitForMenu(menuState, 1);
    }

    /** Waits for the menu in this state with at least so many rows (it is built in the UI thread). */
    static void waitForMenu(final int menuState, final int rows) throws Exception {
        MidletDriver.waitFor("menu " + menuState, new MidletDriver.Check() {
            public boolean ok() {
                BaseMenu menu = GameMain.instance.menu;
                // The row count matters because the list is filled in the UI thread after the
                // state changes.
                return MidletDriver.scene() == menu && BaseMenu.menuState == menuState && menu.items.size() >= rows;
            }
        });
    }

    static void waitForMyTurn() throws Exception {
        MidletDriver.waitFor("my turn", new MidletDriver.Check() {
            public boolean ok() {
                // moveThread being null means the engine is not thinking.
                return MidletDriver.scene() == c.gameScreen && c.state == 1 && ChessGameCanvas.moveThread == null;
            }
        });
    }

    /** Right soft key on the board (once a pop-up message has closed): the in-game menu. */
    static void inGameMenu() throws Exception {
        MidletDriver.waitFor("the board", new MidletDriver.Check() {
            public boolean ok() {
                return MidletDriver.scene() == GameMain.instance.gameScreen && MessageBubble.getState() == MessageBubble.CLOSED;
            }
        });
        MidletDriver.key(MidletDriver.RIGHT);
        waitForMenu(8);
    }

    static void finishGame() throws Exception {
        inGameMenu();
        MidletDriver.choose("finish");
        MidletDriver.key(MidletDriver.LEFT); // yes
        // Menu state 1 is the main menu.
        waitForMenu(1);
    }

    static void pickRow(int row) throws Exception {
        c.menu.selected = row;
        MidletDriver.key(MidletDriver.FIRE);
    }

    static String game() {
        // Mode 1 adds the undo position.
        return Arrays.toString(c.board.toBytes()) + c.whiteToMove + c.moveSource.stack.size + (GameMain.gameMode == 1 ? c.historyIndex : 0);
    }

    static boolean disabled(int row) {
        // A disabled row is one whose loaded flag is set.
        return ((NameIndex) c.menu.items.elementAt(row)).loaded;
    }

    static void openLoadList(String mode) throws Exception {
        MidletDriver.choose("game");
        MidletDriver.choose(mode);
        MidletDriver.choose("load_game");
        // The load list is menu state 15, with six rows.
        waitForMenu(15, 6);
    }

    @Test
    public void singleGameSlotsAndAutosave() throws Exception {
        MidletDriver.choose("game");
        MidletDriver.choose("single_game");
        waitForMenu(13);
        // With nothing saved, the load row (row 1) is disabled.
        assertTrue("load_game disabled on an empty store", disabled(1));
        MidletDriver.choose("new");
        waitForMyTurn();
        tapSquare(12);
        tapSquare(28); // e2-e4, then the engine answers
        waitForMyTurn();
        String first = game();
        inGameMenu();
        MidletDriver.choose("save_game");
        // The save list has five slots; row 1 is shown as empty and numbered 2.
        waitForMenu(16, 5);
        assertEquals(Strings.lookup("empty") + " 2", c.menu.getItemText(1));
        pickRow(0);
        finishGame();
        openLoadList("single_game");
        // A used slot shows its save time as day.month hour:minute.
        assertTrue(c.menu.getItemText(0).matches("\\d\\d?\\.\\d\\d \\d\\d?:\\d\\d"));
        // Slots 2 to 5 are empty; the first slot and row 5, the autosave, can be picked.
        for (int row = 1; row < 5; row++) assertTrue(disabled(row));
        assertFalse(disabled(0) || disabled(5));
        pickRow(5); // the autosave of the finished game
        waitForMyTurn();
        assertEquals(first, game());
        tapSquare(6);
        tapSquare(21); // Ng1-f3, the engine answers
        waitForMyTurn();
        String second = game();
        inGameMenu();
        MidletDriver.choose("save_game");
        waitForMenu(16, 5);
        pickRow(0); // over the first save
        finishGame();
        MidletDriver.choose("game");
        MidletDriver.choose("single_game");
        MidletDriver.choose("new"); // another game
        waitForMyTurn();
        finishGame();
        openLoadList("single_game");
        // The first slot now holds the second save, not the first.
        pickRow(0);
        waitForMyTurn();
        assertEquals(second, game());
        finishGame();
    }

    @Test
    public void aLoadListOpenOnAnEmptySlotTakesEveryKey() throws Exception {
        // The test starts with no hot-seat store.
        if (Arrays.asList(RecordStore.listRecordStores()).contains("sg_hs")) RecordStore.deleteRecordStore("sg_hs");
        HotSeatTest.game = c;
        HotSeatTest.newHotSeatGame();
        inGameMenu();
        MidletDriver.choose("save_game");
        waitForMenu(16, 5);
        pickRow(1);
        MidletDriver.restart(); // no autosave: the list opens on the empty first slot
        c = (ChessGameCanvas) GameMain.instance;
        openLoadList("hot_seat");
        // The list opens with the disabled empty slot selected.
        assertTrue(disabled(0) && c.menu.selected == 0);
        MidletDriver.key('4');
        MidletDriver.key('8');
        // After '4' and '8' the selection is on row 1, the save, so keys still work while a
        // disabled row is selected.
        assertEquals(1, c.menu.selected);
        for (int i = 0; i < 3; i++) MidletDriver.key(MidletDriver.RIGHT); // back to the main menu
        waitForMenu(1);
    }

    @Test
    public void oldSavesAreImported() throws Exception {
        GameMain.gameMode = 2;
        c.handleGameMode(null);
        c.makeMove(c.applySpecialMoves(new Connection2(new Square(12), new Square(28), false), (byte) -1));
        String played = game();
        byte[] save = c.sessionFactory.serialize();
        c.cancelGame(false);
        // Strips the start of the save, 4 bytes and the encoded "1.2.0", leaving only the game
        // data.
        int skip = 4 + CodecUtils.encodeUtf("1.2.0").length;
        byte[] noVersion = Arrays.copyOfRange(save, skip, save.length);
        ByteArrayOutputStream oldVersion = new ByteArrayOutputStream();
        // The second record puts another version string before the same data.
        CodecUtils.writeString(oldVersion, "...some old version...");
        oldVersion.write(noVersion);
        // Both records go into the store under the old name, sg_hs.db.
        RecordStore old = RecordStore.openRecordStore("sg_hs.db", true);
        old.addRecord(noVersion, 0, noVersion.length);
        old.addRecord(oldVersion.toByteArray(), 0, oldVersion.size());
        old.closeRecordStore();
        MidletDriver.restart(); // the first start of the new version
        c = (ChessGameCanvas) GameMain.instance;
        // After the restart the old store is gone, and its records are in the load list.
        assertEquals(-1, Arrays.asList(RecordStore.listRecordStores()).indexOf("sg_hs.db"));
        openLoadList("hot_seat");
        for (int row = 0; row < 2; row++) assertTrue(c.menu.getItemText(row), c.menu.getItemText(row).matches("\\d\\d?\\.\\d\\d \\d\\d?:\\d\\d"));
        // The two records fill the first two rows; row 2 and the autosave row stay disabled.
        assertTrue(disabled(2) && disabled(5));
        pickRow(1);
        MidletDriver.waitFor("the board", new MidletDriver.Check() {
            public boolean ok() {
                return MidletDriver.scene() == c.gameScreen;
            }
        });
        assertEquals(played, game());
        finishGame();
    }
}

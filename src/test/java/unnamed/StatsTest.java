package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Statistics: a finished hot-seat game in the table, reset, the counting rules per outcome, the old store's import. */
public class StatsTest {
    static ChessGameCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        MidletDriver.startToMenu();
        c = (ChessGameCanvas) GameMain.instance;
    }

    static String values(String[] lines) {
        StringBuffer s = new StringBuffer();
        // When a line has no '|', indexOf returns -1, so the whole trimmed line is kept.
        for (int i = 0; i < lines.length; i++) s.append(lines[i].substring(lines[i].indexOf('|') + 1).trim()).append(',');
        return s.toString();
    }

    static String table() {
        String[] rows = new String[c.statsForm.items.size()];
        c.statsForm.items.copyInto(rows);
        return values(rows);
    }

    @Test
    public void hotSeatMateCountedShownAndReset() throws Exception {
        MidletDriver.choose("game");
        MidletDriver.choose("hot_seat");
        MidletDriver.choose("new");
        int[] moves = {13, 21, 52, 36, 14, 30, 59, 31}; // 1.f3 e5 2.g4 Qh4#
        for (int i = 0; i < moves.length; i++) {
            MidletDriver.waitFor("input", new MidletDriver.Check() {
                public boolean ok() {
                    // In hot seat, stateTicks 1 with no move thread marks that the board takes the
                    // next tap.
                    return MidletDriver.scene() == c.gameScreen && c.stateTicks == 1 && ChessGameCanvas.moveThread == null;
                }
            });
            SaveLoadTest.tapSquare(moves[i]);
        }
        MidletDriver.waitFor("the result", new MidletDriver.Check() {
            public boolean ok() {
                return MidletDriver.scene() instanceof ActionDialog;
            }
        });
        MidletDriver.key(MidletDriver.RIGHT); // no more game
        SaveLoadTest.waitForMenu(1);
        MidletDriver.restart(); // the counters are kept
        c = (ChessGameCanvas) GameMain.instance;
        MidletDriver.choose("game");
        MidletDriver.choose("hot_seat");
        MidletDriver.choose("stat");
        assertEquals(c.statsForm, MidletDriver.scene());
        assertEquals(",1,0,1,0,-1,,,1,1,0,0,1,", table());
        MidletDriver.key(MidletDriver.LEFT); // clear
        // The clear question: RIGHT says no and leaves the counters as they were.
        MidletDriver.key(MidletDriver.RIGHT); // no
        assertEquals(c.statsForm, MidletDriver.scene());
        assertEquals(",1,0,1,0,-1,,,1,1,0,0,1,", table());
        MidletDriver.key(MidletDriver.LEFT);
        // The first LEFT asks to clear and the second answers yes.
        MidletDriver.key(MidletDriver.LEFT); // yes
        assertEquals(c.statsForm, MidletDriver.scene());
        assertEquals(",0,0,0,0,0,,,0,0,0,0,0,", table());
        // The hot-seat store holds ten counters, one row of five for each side.
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", stored());
        MidletDriver.key(MidletDriver.RIGHT); // back
        assertEquals(c.menu, MidletDriver.scene());
    }

    /** One game of each outcome (draw, white won, black won) in a mode, local player white or black. */
    static String count(int mode, boolean localIsBlack) {
        GameMain.gameMode = mode;
        c.localIsBlack = localIsBlack;
        // start reads the current mode's store; reset then zeroes it, so counting begins from
        // nothing.
        c.stats.start(c, null);
        c.stats.reset();
        c.stats.recordResult(new byte[] {-1});
        c.stats.recordResult(new byte[] {0});
        c.stats.recordResult(new byte[] {1});
        return stored();
    }

    /** The counters as the game's statistics read them from the store of the current mode again. */
    static String stored() {
        c.stats.start(c, null);
        return Arrays.toString(c.stats.thresholds);
    }

    @Test
    public void eachOutcomeCountsForTheRightSide() throws Exception {
        assertEquals("[3, 1, 1, 1, 0]", count(1, false));
        // In hot seat, both rows of five count all three games.
        assertEquals("[3, 1, 1, 1, 0, 3, 1, 1, 1, 0]", count(2, false));
        assertEquals("[3, 1, 1, 1, 0]", count(4, false));
        // In Bluetooth mode, the local colour does not change the totals for one game of each
        // outcome.
        assertEquals("[3, 1, 1, 1, 0]", count(4, true));
        GameMain.gameMode = 3; // the server's counters end with the money total, a long: kept when a result is stored
        // 28 bytes are five 4-byte ints and an 8-byte long. Byte 27 is the long's last byte, so
        // the total reads as 100.
        byte[] server = new byte[28];
        server[27] = 100;
        c.stats.start(c, server);
        c.stats.recordResult(new byte[] {-1});
        assertEquals("[1, 0, 0, 1, 0, 100]", stored());
        for (int side = 0; side < 2; side++) { // the Bluetooth opponent gives up: a win for either colour
            GameMain.gameMode = 4;
            c.localIsBlack = side == 1;
            c.stats.start(c, null);
            c.stats.reset();
            c.onNetworkMessage(new byte[] {100});
            // Whatever the local colour, the opponent giving up counts as one game won.
            assertEquals("[1, 1, 0, 0, 1]", stored());
            MidletDriver.key(MidletDriver.LEFT); // the result's OK
        }
    }

    @Test
    public void oldStatisticsAreImported() throws Exception {
        RecordStore old = RecordStore.openRecordStore("mc_stat_s", true);
        // These are five big-endian 4-byte ints (7, 4, 2, 1, 2) in the store's third record. The
        // two one-byte records before it only take the first places.
        byte[] counters = {0, 0, 0, 7, 0, 0, 0, 4, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 2};
        old.addRecord(new byte[1], 0, 1);
        old.addRecord(new byte[1], 0, 1);
        old.addRecord(counters, 0, counters.length);
        old.closeRecordStore();
        GameMain.gameMode = 3; // the server's statistics leave the old single-game store alone
        c.showStats(new byte[24]);
        MidletDriver.key(MidletDriver.RIGHT);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("mc_stat_s"));
        GameMain.gameMode = 1;
        // Without stat1, reading the single-game counters imports the old store.
        if (Arrays.asList(RecordStore.listRecordStores()).contains("stat1")) RecordStore.deleteRecordStore("stat1");
        assertEquals("[7, 4, 2, 1, 2]", stored());
        // The import deletes the old store once it is read.
        assertEquals(-1, Arrays.asList(RecordStore.listRecordStores()).indexOf("mc_stat_s"));
    }
}

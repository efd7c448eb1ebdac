/*
 * Writes records into stores named "Settings" and "mc_user", removes the current "settings" store
 * and restarts the game. The test then checks that the old values show up in PrefStore, in
 * GameMain.registered, in the menu language and in totalTraffic, and that both old stores have
 * been deleted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The first start of this version imports the old stores "Settings" and "mc_user" and deletes them. */
public class ImportTest {
    /**
     * Records are added in array order, so in a newly created store they get ids 1, 2, 3 and so on
     * in that order.
     */
    private static void oldStore(String name, byte[][] records) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        for (int i = 0; i < records.length; i++) store.addRecord(records[i], 0, records[i].length);
        store.closeRecordStore();
    }

    @Test
    public void oldSettingsAreImportedAtTheFirstStart() throws Exception {
        MidletDriver.startToMenu();
        // From these records the asserts below expect vibra off, sound level 2, flip on,
        // difficulty 1, English menu text and the registered flag.
        oldStore("Settings", new byte[][] {{0}, {'F'}, {2}, {'T'}, "en".getBytes(), {1}, {'T'}});
        // Nickname, password, host and port are stored UTF-encoded, and the traffic count 4096 as
        // an int in bytes; they must come back as strings and as totalTraffic.
        oldStore("mc_user", new byte[][] {{0}, CodecUtils.encodeUtf("OLDNICK"), CodecUtils.encodeUtf("secret1"),
            CodecUtils.encodeUtf("10.0.0.2"), CodecUtils.encodeUtf("7002"), {0}, CodecUtils.toBytesInt(4096)});
        // MIDP refuses to delete an open record store, so the store is closed first; with
        // "settings" gone, the restart behaves like a first start and takes the import path.
        GameMain.instance.settings.close();
        RecordStore.deleteRecordStore("settings");

        MidletDriver.restart();
        GameMain game = GameMain.instance;
        PrefStore s = game.settings;
        assertTrue(!s.getBoolean("vibra", true) && s.getBoolean("flip", false) && GameMain.registered);
        assertEquals(2, s.getInt("soundlevel", 3));
        assertEquals(1, s.getInt("diff", 0));
        assertEquals("Play", game.menu.getItemText(0));
        assertEquals("OLDNICK secret1 10.0.0.2:7002", s.getString("uname", "") + " " + s.getString("pswd", "") + " "
            + s.getString("server", "") + ":" + s.getString("port", ""));
        assertEquals(4096, game.totalTraffic);
        assertTrue(!Arrays.asList(RecordStore.listRecordStores()).contains("Settings"));
        assertTrue(!Arrays.asList(RecordStore.listRecordStores()).contains("mc_user"));
    }
}

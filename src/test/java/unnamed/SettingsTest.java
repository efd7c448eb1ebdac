/*
 * Walks the settings screen with FIRE presses, checking that each change acts at once and that all
 * of them are read back after a restart. row finds a settings row by the localized prefix of its
 * text and fails the test if none matches; toggle selects that row, presses FIRE and returns the
 * row's new text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Settings: each change is in force at once, is kept in the settings store and is read again at the next start. */
public class SettingsTest {
    private static int row(String key) {
        SettingsMenu form = GameMain.instance.settingsForm;
        for (int i = 0; i < form.size(); i++) if (form.getItemText(i).startsWith(Strings.lookup(key))) return i;
        fail("no settings row " + key);
        // Never reached after fail; the compiler still needs a return.
        return -1;
    }

    private static String toggle(String key) throws Exception {
        GameMain.instance.settingsForm.selected = row(key);
        MidletDriver.key(MidletDriver.FIRE);
        return GameMain.instance.settingsForm.getItemText(row(key));
    }

    @Test
    public void settingsChangeAtOnceAndSurviveARestart() throws Exception {
        MidletDriver.startToMenu();
        final GameMain game = GameMain.instance;
        MidletDriver.choose("settings");
        assertTrue(MidletDriver.scene() instanceof FlipSetting);

        // sound off: an opponent connecting plays nothing; min: it plays on the (silent) sound device
        final Vector events = new Vector();
        // The listener records the player's events; END_OF_MEDIA means a sound played to its end.
        SoundManager2.getPlayer(0).addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player p, String event, Object data) {
                events.addElement(event);
            }
        });
        assertTrue(toggle("sound").endsWith(Strings.lookup("off")));
        game.playerConnected("RIVAL");
        // The sleep gives a sound time to end before checking that none did.
        Thread.sleep(600);
        assertTrue(events.toString(), !events.contains(PlayerListener.END_OF_MEDIA));
        // The next press sets min, which the store keeps as soundlevel 1.
        assertTrue(toggle("sound").endsWith(Strings.lookup("min")));
        game.playerConnected("RIVAL");
        MidletDriver.waitFor("the sound", new MidletDriver.Check() {
            public boolean ok() {
                return events.contains(PlayerListener.END_OF_MEDIA);
            }
        });

        String[] flags = {"vibra", "auto_refresh_contacts", "light"};
        for (int i = 0; i < flags.length; i++) assertTrue(flags[i], toggle(flags[i]).endsWith(Strings.lookup("off")));
        // flip turns on and sets the static flipEnabled at once.
        assertTrue(toggle("flip").endsWith(Strings.lookup("on")) && ChessGameCanvas.flipEnabled);

        // language: the settings screen and the main menu change to English at once
        toggle("lang");
        // One press of the language row switches to English; the title and the menu's first row
        // change without leaving the screen.
        assertEquals("Settings", GameMain.instance.settingsForm.title);
        assertTrue(MidletDriver.scene() == game.settingsForm);
        assertEquals("Play", game.menu.getItemText(0));

        // server: the address form (AuthForm mode 3); empty fields fall back to the defaults
        toggle("server");
        // The server row opens the address form; OK stores both fields and returns to the
        // settings.
        AuthForm.serverField.setString("127.0.0.1");
        AuthForm.portField.setString("7001");
        MidletDriver.command("OK");
        MidletDriver.waitFor("the settings again", new MidletDriver.Check() {
            public boolean ok() {
                return MidletDriver.scene() == game.settingsForm;
            }
        });
        assertEquals("127.0.0.1:7001", game.settings.getString("server", "") + ":" + game.settings.getString("port", ""));

        // Resetting the static strings to the default means the English seen after the restart
        // must come from the store.
        Strings.loadLanguage(game, "ru"); // as in a fresh VM
        MidletDriver.restart();
        assertEquals("Play", GameMain.instance.menu.getItemText(0));
        PrefStore kept = GameMain.instance.settings;
        assertEquals(1, kept.getInt("soundlevel", 3));
        assertEquals("en", kept.getString("lang", "ru"));
        // The auto_refresh_contacts row is stored under ref_cont.
        assertTrue(!kept.getBoolean("vibra", true) && !kept.getBoolean("ref_cont", true) && !kept.getBoolean("light", true));
        assertTrue(kept.getBoolean("flip", false) && ChessGameCanvas.flipEnabled);
        assertEquals("127.0.0.1", kept.getString("server", ""));
    }
}

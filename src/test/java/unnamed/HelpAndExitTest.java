package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Instructions, about, more games, minimize and resume, the debug log and exit, from the main menu. */
public class HelpAndExitTest {
    private static Object text() {
        // A text screen keeps its whole text as the first item.
        return ((ListScreen) MidletDriver.scene()).items.elementAt(0);
    }

    @Test
    public void helpScreensMinimizeDebugLogAndExit() throws Exception {
        MidletDriver.startToMenu();
        final GameMain game = GameMain.instance;
        // The menu fits on the screen, so a tap on the strip at x 238 must not scroll it.
        MidletDriver.tap(238, 260); // the scroll strip beside a menu that fits: nothing to scroll
        assertEquals(0, game.menu.scrollOffset);
        MidletDriver.choose("instructions");
        String[] topics = {"control", "net_game", "bt"};
        String[] texts = {"instr_control", "instr_net", "instr_bt"};
        for (int i = 0; i < topics.length; i++) {
            MidletDriver.choose(topics[i]);
            assertEquals(Strings.lookup(texts[i]), text());
            MidletDriver.tap(238, 100); // the scroll strip beside a text that fits
            assertEquals(0, ((ListScreen) MidletDriver.scene()).scrollOffset);
            MidletDriver.key(MidletDriver.RIGHT);
            // RIGHT goes back to the instructions menu, which holds the "control" topic.
            assertTrue(MidletDriver.scene() == game.menu && game.menu.indexOfItem(Strings.lookup("control")) >= 0);
        }
        MidletDriver.key(MidletDriver.RIGHT);

        MidletDriver.choose("about");
        // The about text is the version, a blank line, then the about string.
        assertTrue(((String) text()).endsWith(GameMain.appVersion + "\n\n" + Strings.lookup("about_text")));
        MidletDriver.key(MidletDriver.RIGHT);

        // more games: the entries of m_games.irf one after the other ("next" is the right key), then the menu
        MidletDriver.choose("more_g");
        // There are two entries, with ids 0 and 1. RIGHT moves on to the next entry, and after the
        // last it goes back to the menu.
        for (int id = 0; id < 2; id++) {
            assertEquals(Strings.lookup("game_" + id), ((GamesMenu) MidletDriver.scene()).title);
            assertEquals(Strings.lookup("adv_g_" + id) + Strings.lookup("add_t"), text());
            MidletDriver.key(MidletDriver.RIGHT);
        }
        assertTrue(MidletDriver.scene() == game.menu);

        MidletDriver.choose("minimize");
        assertTrue(GameCanvas2.switchedAway);
        // Calling startApp again is the resume. It must clear the flag and show the menu again.
        MIDletBridge.getMIDletAccess(GameMain.midlet).startApp();
        assertTrue(!GameCanvas2.switchedAway && MidletDriver.scene() == game.menu);

        DebugLog.addMessage("a line of the log");
        // The '*' key opens the log form, which is shown later, so the test waits for it.
        MidletDriver.key('*');
        MidletDriver.waitFor("the debug log", new MidletDriver.Check() {
            public boolean ok() {
                return MidletDriver.scene() instanceof Form;
            }
        });
        MidletDriver.command("Clear");
        assertEquals("", DebugLog.log);
        assertEquals(0, ((Form) MidletDriver.scene()).size());
        MidletDriver.command("OK");
        MidletDriver.waitFor("the menu after the log", new MidletDriver.Check() {
            public boolean ok() {
                return MidletDriver.scene() == game.menu;
            }
        });

        // exit asks first: no returns to the menu, yes ends the MIDlet and keeps the traffic count
        MidletDriver.key(MidletDriver.RIGHT);
        // The first RIGHT opened the exit question and this one answers no.
        MidletDriver.key(MidletDriver.RIGHT);
        assertTrue(MidletDriver.scene() == game.menu);
        // The count is set just before exit so that the saved "traffic" value can only come from
        // the exit itself.
        game.totalTraffic = 777;
        MidletDriver.key(MidletDriver.RIGHT);
        // LEFT answers yes.
        MidletDriver.display().keyPressed(MidletDriver.LEFT);
        MidletDriver.waitFor("the end of the MIDlet", new MidletDriver.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != GameMain.midlet;
            }
        });
        assertEquals(777, game.settings.getInt("traffic", 0));
    }
}

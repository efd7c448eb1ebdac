/*
 * Drives the MIDlet through the multiplayer account menus against a server process started once
 * for the class, and checks dialogs, forms, stored settings and the text the server prints. The
 * tests share state and only work in name order: a1 registers BOB over a raw socket, a2 registers
 * ALICE with BOB as referrer and keeps the generated password in a static field, a3 logs in with
 * it, and a4 to a8 reuse that session. a9 starts two more servers that announce updates, then
 * stops the last one to reach the connection error. The helpers at the end register accounts
 * directly, reset the menus and press form buttons by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletDriver.*;

import java.lang.reflect.Field;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The account jobs against the server stand-in, in the order a user meets them: register, nick check, log in, ... */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    /**
     * Kept so a8 can write a drop command to the server's standard input.
     */
    static Process server;
    /**
     * Set by a2 and read by a3, so a3 fails if a2 has not run first.
     */
    static String password;

    @BeforeClass
    public static void start() throws Exception {
        // The MIDlet and the server stay up across all tests, which is why their order matters.
        startToMenu();
        server = startServer();
    }

    @Test
    public void a1ChecksWhetherANickIsFree() throws Exception {
        // Gives the nick check a taken name; account makes BOB's password "bob1".
        account("BOB");
        toMultiplayer();
        choose("register");
        // Without a session, choosing register first shows this dialog; RIGHT dismisses it and the
        // register form (mode 2) follows.
        waitFor("no connection yet (dialog 15)", () -> dialogText().equals(Strings.lookup("check_con_not")));
        key(RIGHT);
        waitFor("the register form", () -> display().getCurrent() instanceof AuthForm && AuthForm.mode == 2);
        // Each case is a nick and the key of the dialog expected for it; "bob" is reported taken
        // although BOB was registered in upper case.
        String[][] cases = {{"bob", "nick_taken"}, {"newbie", "nick_free"}};
        for (String[] c : cases) {
            AuthForm.usernameField.setString(c[0]);
            // The nick check is a button on the form, an item command, so it is fired through
            // itemCommand rather than command.
            itemCommand("check_nick_t");
            waitFor(c[0] + " " + c[1], () -> dialogText().equals(Strings.lookup(c[1])));
            key(RIGHT);
            waitFor("the register form again", () -> display().getCurrent() instanceof AuthForm);
        }
        command(Strings.lookup("back"));
    }

    @Test
    public void a2RegistersWithAReferrer() throws Exception {
        toMultiplayer();
        choose("register");
        waitFor("the register form", () -> display().getCurrent() instanceof AuthForm && AuthForm.mode == 2);
        AuthForm.usernameField.setString("alice");
        AuthForm.passwordField.setString("abc");
        command("OK");
        // The form's reply puts its message in the first item; OK returns to the register form.
        waitFor("the weak password refused", () -> ((StringItem) ((Form) display().getCurrent()).get(0)).getText().equals(Strings.lookup("unsafepswd")));
        command("OK");
        itemCommand("gen_pass");
        password = AuthForm.passwordField.getString();
        // The game's own weak-password test must accept the generated password for this name, or
        // the next OK would be refused again.
        assertFalse(CodecUtils.isWeakPassword(password, "alice"));
        AuthForm.friendField.setString("bob");
        command("OK");
        waitForMultiplayerMenu();
        assertTrue(GameMain.instance.settings.getBoolean("isreg", false));
        assertEquals("ALICE", GameMain.instance.settings.getString("uname", ""));
        // The referrer typed as "bob" reaches the server as BOB, just as the nick is stored as
        // ALICE.
        waitFor("the referrer kept", () -> serverOutput.indexOf("referrer of ALICE: BOB") >= 0);
    }

    @Test
    public void a3LogsInAfterAWrongPasswordIsRefused() throws Exception {
        restart();
        toMultiplayer();
        choose("enter");
        waitFor("the login form", () -> display().getCurrent() instanceof AuthForm);
        AuthForm.passwordField.setString("wrong1");
        command("OK");
        // The refusal text is compared literally, not looked up, and the connection must not reach
        // state 2, the state a8 expects after a login.
        waitFor("the refusal", () -> dialogText().equals("Wrong name or password"));
        assertTrue(GameMain.instance.connection.state != 2);
        key(RIGHT);
        choose("enter");
        waitFor("the login form", () -> display().getCurrent() instanceof AuthForm);
        // The login form comes prefilled with the name a2 stored.
        assertEquals("ALICE", AuthForm.usernameField.getString());
        AuthForm.passwordField.setString(password);
        command("OK");
        waitForMultiplayerMenu();
    }

    @Test
    public void a4PingShowsTheRoundTrip() throws Exception {
        choose("check_ping");
        // The pattern accepts any whole number of milliseconds after the check_ping label.
        waitFor("the ping time", () -> dialogText().matches(Strings.lookup("check_ping") + ": \\d+ ms"));
        key(RIGHT);
        waitForMultiplayerMenu();
    }

    @Test
    public void a5StatsShowTheServerCounters() throws Exception {
        choose("stat");
        waitFor("the server's statistics", () -> scene() == GameMain.instance.statsForm);
        // Rows of statsForm.items are "label|value" strings; 1200 and 1000 are the values this
        // server sends.
        assertTrue(GameMain.instance.statsForm.items.contains(Strings.lookup("s_rating") + "|1200"));
        assertTrue(GameMain.instance.statsForm.items.contains(Strings.lookup("jm_total") + "|1000"));
        key(RIGHT);
        waitForMultiplayerMenu();
    }

    @Test
    public void a6TrafficIsCountedAndReset() throws Exception {
        choose("traffic");
        waitFor("the traffic table", () -> scene() == GameMain.instance.trafficForm);
        assertTrue(GameMain.instance.totalTraffic > 100);
        // After the two LEFT presses the second row must show a zero and the "traffic" setting
        // must be 0, so the reset reaches both the screen and the settings.
        key(LEFT);
        key(LEFT);
        waitFor("the table again", () -> scene() == GameMain.instance.trafficForm);
        assertTrue(((String) GameMain.instance.trafficForm.items.elementAt(1)).contains(" 0 "));
        assertEquals(0, GameMain.instance.settings.getInt("traffic", -1));
        key(RIGHT);
        waitForMultiplayerMenu();
    }

    @Test
    public void a7BugReportReachesTheServer() throws Exception {
        // The '*' key opens the debug log form; its send command uploads the log, which the server
        // prints with the user's name.
        key('*');
        waitFor("the debug log", () -> display().getCurrent() instanceof Form);
        command("Send log to server");
        waitFor("the report on the server", () -> serverOutput.indexOf("BUGREPORT from ALICE") >= 0);
        command("OK");
        waitForMultiplayerMenu();
    }

    @Test
    public void a8ReconnectsWhenTheConnectionIsLost() throws Exception {
        // Splitting gives one more piece than there are matches, so two logins give 3 pieces and
        // any further login makes the count larger.
        int logins = serverOutput.toString().split("logged in ALICE").length;
        server.getOutputStream().write("drop ALICE\n".getBytes());
        // Without the flush the command could stay in the buffer and the server would never drop
        // the session.
        server.getOutputStream().flush();
        waitFor("a new login", () -> serverOutput.toString().split("logged in ALICE").length > logins);
        waitForMultiplayerMenu();
        assertEquals(2, GameMain.instance.connection.state);
    }

    @Test
    public void a9UpdateNoticesAndAServerThatIsGone() throws Exception {
        // Each case is the extra server argument and the dialog key expected on login: a regular
        // notice, then a critical one.
        String[][] cases = {{"-update", "reg_update_t"}, {"-critical", "crit_update_t"}};
        Process update = null;
        for (String[] c : cases) {
            update = startServer(c[0], "http://127.0.0.1/zaldalia.jad");
            // account registers ALICE with the password alice1 that the login below types.
            account("ALICE");
            restart();
            toMultiplayer();
            choose("enter");
            AuthForm.passwordField.setString("alice1");
            command("OK");
            waitFor(c[1], () -> dialogText().equals(Strings.lookup(c[1])));
            key(RIGHT);
        }
        // After the critical notice is dismissed no session remains: the menu shows and the state
        // is not 2.
        waitFor("no session after a refused critical update", () -> scene() == GameMain.instance.menu && GameMain.instance.connection.state != 2);
        // Waiting for the process to end makes sure the next login finds no server and ends in the
        // check_con_err message.
        update.destroy();
        update.waitFor();
        choose("enter");
        command("OK");
        waitFor("the error", () -> ((StringItem) ((Form) display().getCurrent()).get(0)).getText().startsWith(Strings.lookup("check_con_err")));
        command("OK");
        waitFor("the login menu", () -> scene() == GameMain.instance.menu && GameMain.instance.menu.indexOfItem(Strings.lookup("enter")) >= 0);
    }

    /** Registers name (password alice1 or bob123 ...) on the current stand-in, as another phone would. */
    static void account(String name) throws Exception {
        Socket s = new Socket("127.0.0.1", Integer.parseInt(GameMain.instance.settings.getString("port", "")));
        // The packets go out in this order and one reply chunk is read before closing, so the
        // registration is finished when the call returns; the password is the lower-cased name
        // plus "1".
        Object[] chunks = {new Packet(4, 7), new Packet(8, name), new Packet(9, name.toLowerCase() + "1"), new Packet(800, 0), new Packet(35, ""), new Packet(44, "")};
        for (Object p : chunks) s.getOutputStream().write(((Packet) p).toBytes());
        ChunkReader.readChunk(s.getInputStream());
        s.close();
    }

    static void toMultiplayer() throws Exception {
        // Rebuilding and refreshing the main menu gives each test the same start whatever screen
        // the previous one left.
        GameMain.instance.menu.buildMainMenu();
        GameMain.instance.refreshMenu();
        choose("game");
        choose("mult_game");
    }

    static void waitForMultiplayerMenu() throws Exception {
        // The multiplayer menu is told from other menus by its check_ping item.
        waitFor("the multiplayer menu", () -> scene() == GameMain.instance.menu && GameMain.instance.menu.indexOfItem(Strings.lookup("check_ping")) >= 0);
    }

    static String dialogText() {
        // The dialog's text is its first item; the cast needs an ActionDialog to be the current
        // scene.
        return (String) ((ActionDialog) scene()).items.elementAt(0);
    }

    /** Fires the default command of the form's item with this looked-up label (a "button" on the form). */
    static void itemCommand(String key) throws Exception {
        Form form = (Form) display().getCurrent();
        // Item keeps its default command in the private field defaultCommand and offers no getter,
        // so reflection reads it.
        Field command = Item.class.getDeclaredField("defaultCommand");
        command.setAccessible(true);
        for (int i = 0; i < form.size(); i++) {
            Command c = (Command) command.get(form.get(i));
            // The form itself is the ItemCommandListener; every item whose default command carries
            // the looked-up label is fired.
            if (c != null && c.getLabel().equals(Strings.lookup(key))) ((ItemCommandListener) form).commandAction(c, form.get(i));
        }
    }
}

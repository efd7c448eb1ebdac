/*
 * Tests messages and contacts end to end against the server that startServer launches: the game
 * logs in as ALICE, and Peer opens its own socket to act as another user by writing and reading
 * chunk packets. The methods run in name order and build on one another, because the static game,
 * the contacts, the stored messages and the bob peer created in a3 all carry over. Two restarts in
 * between check what persists across a restart.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletDriver.*;

import java.io.InputStream;
import java.net.Socket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Messages and contacts through the server stand-in; BOB is a second user speaking the chunk protocol from the test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest {
    /**
     * This is reassigned after each restart, since restart creates a new GameMain.instance.
     */
    static GameMain game;

    @BeforeClass
    public static void start() throws Exception {
        startToMenu();
        game = GameMain.instance;
        startServer();
        // Both accounts exist on the server before anything logs in; ALICE's credentials are then
        // put into the settings the game logs in with.
        AccountTest.account("ALICE");
        AccountTest.account("BOB");
        game.settings.putString("uname", "ALICE");
        game.settings.putString("pswd", "alice1");
    }

    /** BOB's phone: logs in over its own socket, sends chat (300) and reads what the server sends. */
    static class Peer {
        Socket s;
        InputStream in;

        Peer(String name) throws Exception {
            // The port is the one startServer wrote into the game's settings.
            s = new Socket("127.0.0.1", Integer.parseInt(game.settings.getString("port", "")));
            in = s.getInputStream();
            // The login goes out in one burst: a version string, command 6, the name, the password
            // (the lowercase name plus "1", so bob1 or carol1) and further chunks; command 370 is
            // sent only after the server answers with command 14.
            send(new Packet(2, "0.3"), new Packet(4, 6), new Packet(8, name), new Packet(9, name.toLowerCase() + "1"), new Packet(800, 0), new Packet(35, ""), new Packet(44, ""));
            assertEquals(14, next());
            send(new Packet(4, 370));
        }

        void send(Packet... chunks) throws Exception {
            // Each chunk is serialised on its own with toBytes and written to the socket stream.
            for (Packet p : chunks) s.getOutputStream().write(p.toBytes());
        }

        /** The code of the next command from the server. */
        int next() throws Exception {
            Packet p;
            while ((p = ChunkReader.readChunk(in)).tag != 4) ;
            return (Integer) p.value;
        }

        /** Skips to the next chat message: {from, text}. */
        String[] chat() throws Exception {
            while (next() != 300) ;
            // After command 300 come the sender, a chunk that is read and thrown away, and the
            // text, which mirrors the recipient, time and text chunks that say sends.
            String from = (String) ChunkReader.readChunk(in).value;
            ChunkReader.readChunk(in);
            return new String[] {from, (String) ChunkReader.readChunk(in).value};
        }

        void say(String to, String text) throws Exception {
            // A chat is command 300 followed by the recipient (302), the current time in
            // milliseconds (303) and the text (304).
            send(new Packet(4, 300), new Packet(302, to), new Packet(303, System.currentTimeMillis()), new Packet(304, text));
        }
    }

    @Test
    public void a1BoardSoftKeyLogsInThenShowsTheList() throws Exception {
        choose("game");
        choose("hot_seat");
        choose("new");
        waitFor("the board", () -> scene() == game.gameScreen && game.running);
        // On the board the left soft key logs in and opens the contact list; a nonzero connection
        // timestamp shows that the login took place.
        key(LEFT);
        waitFor("the contact list", () -> scene() == ContactList.contactScreen);
        assertTrue(game.connection.timestamp != 0);
        key(RIGHT);
        waitFor("the board again", () -> scene() == game.gameScreen);
    }

    @Test
    public void a2AddsAContactRefusingABadNameAndKeepsItAfterARestart() throws Exception {
        key(LEFT);
        row(Strings.lookup("newcont"));
        // Both an empty name and a name containing a space must bring up the badname error, which
        // error() closes, leaving the form open for the next try.
        for (String name : new String[] {"", "bo b"}) {
            field(0).setString(name);
            command(Strings.lookup("save"));
            assertEquals(Strings.lookup("badname"), error());
        }
        field(0).setString("bob");
        command(Strings.lookup("save"));
        // The contact is shown upper-cased with "-" while offline, in row 1, below the row at
        // index 0.
        waitFor("the list with BOB", () -> scene() == ContactList.contactScreen && ContactList.contactScreen.indexOfItem("- BOB") == 1);
        game.connection.disconnect(); // logs out quietly: the logout of restart() races with the reconnect watchdog
        restart();
        game = GameMain.instance;
        choose("msgs");
        waitFor("BOB kept", () -> ContactList.contactScreen.indexOfItem("- BOB") == 1);
    }

    @Test
    public void a3MarksOnlineContactsAtTheTopAndKey1Refreshes() throws Exception {
        AccountTest.account("CAROL");
        ContactList.addContact("CAROL", (byte) 1);
        Peer carol = new Peer("CAROL");
        AccountTest.toMultiplayer();
        choose("enter");
        waitFor("the login form", () -> display().getCurrent() instanceof AuthForm);
        command("OK");
        AccountTest.waitForMultiplayerMenu();
        choose("msgs");
        // Online contacts are marked "+" and listed above offline ones.
        waitFor("CAROL online on top", () -> ContactList.contactScreen.indexOfItem("+ CAROL") == 1 && ContactList.contactScreen.indexOfItem("- BOB") == 2);
        bob = new Peer("BOB");
        key('1');
        waitFor("BOB online too", () -> ContactList.contactScreen.indexOfItem("+ BOB") == 2);
        // split with limit -1 gives one more piece than there are matches; for example, two
        // earlier "gone CAROL" lines give 3, so a larger count later means CAROL's disconnect has
        // been logged.
        int gone = serverOutput.toString().split("gone CAROL", -1).length;
        carol.s.close();
        waitFor("CAROL gone on the server", () -> serverOutput.toString().split("gone CAROL", -1).length > gone);
        key('1');
        waitFor("CAROL gone", () -> ContactList.contactScreen.indexOfItem("+ BOB") == 1 && ContactList.contactScreen.indexOfItem("- CAROL") == 2);
        key(RIGHT);
        AccountTest.waitForMultiplayerMenu();
    }

    /**
     * Created in a3 and used by every later test to send and receive as BOB.
     */
    static Peer bob;

    @Test
    public void a4NewMessageIsRefusedEmptyThenDeliveredAndOpensTheConversation() throws Exception {
        choose("msgs");
        row(Strings.lookup("newcont"));
        // The new-contact form is opened and closed again only to check that back returns to the
        // list.
        command(Strings.lookup("back"));
        waitFor("the list", () -> scene() == ContactList.contactScreen);
        key(LEFT);
        waitFor("the new message form", () -> ((Form) display().getCurrent()).getTitle().equals(Strings.lookup("new_msg")));
        field(0).setString("bob");
        command(Strings.lookup("send"));
        // A message with an empty text is refused with the badmsg error.
        assertEquals(Strings.lookup("badmsg"), error());
        field(1).setString("Hello Bob");
        command(Strings.lookup("send"));
        assertArrayEquals(new String[] {"ALICE", "Hello Bob"}, bob.chat());
        // chat() gives the title, "|" and the lines; each line is the sender, digits with dots, a
        // time with colons, ": " and the text.
        waitFor("the conversation", () -> chat().matches("BOB\\|ALICE [0-9.]+ [0-9:]+: Hello Bob\n"));
    }

    @Test
    public void a5ConversationShowsBothSidesWriteSendClearAndSaveContact() throws Exception {
        bob.say("ALICE", "Hi Alice");
        // An incoming message adds one unread id and sets the mark on the screen.
        waitFor("the unread mark", () -> ContactList.unreadIds.size() == 1 && GameScreen2.markShown);
        command(Strings.lookup("back"));
        // Once the conversation opens, BOB's newer reply is listed above ALICE's first message.
        waitFor("BOB's reply first", () -> chat().matches("BOB\\|BOB [0-9.: ]+: Hi Alice\nALICE [0-9.: ]+: Hello Bob\n"));
        command(Strings.lookup("write"));
        ((TextBox) display().getCurrent()).setString("See you");
        command(Strings.lookup("send"));
        assertEquals("See you", bob.chat()[1]);
        waitFor("three messages", () -> ((Form) display().getCurrent()).size() == 3);
        command(Strings.lookup("del_con"));
        // Deleting and then saving the contact from the conversation leaves BOB with status 1.
        command(Strings.lookup("save_con"));
        assertEquals(1, ContactList.findContact(ContactList.findIdByName("BOB")).status);
        command(Strings.lookup("clear"));
        // Clear empties both the form and the stored messages of the contact.
        assertTrue(((Form) display().getCurrent()).size() == 0 && !ContactList.hasMessages(ContactList.findIdByName("BOB")));
    }

    @Test
    public void a6TemplatesAreExpandedOnBothSidesAndDraftsKeptPerContact() throws Exception {
        command(Strings.lookup("write"));
        ((TextBox) display().getCurrent()).setString("unsent");
        command(Strings.lookup("back"));
        command(Strings.lookup("write"));
        // Text left in the write box after going back is kept as a draft and comes back the next
        // time the box is opened.
        assertEquals("unsent", ((TextBox) display().getCurrent()).getString());
        ((TextBox) display().getCurrent()).setString("typed");
        command(Strings.lookup("template"));
        command(Strings.lookup("back"));
        assertEquals("kept through the template list", "typed", ((TextBox) display().getCurrent()).getString());
        command(Strings.lookup("template"));
        List templates = (List) display().getCurrent();
        assertEquals(8, templates.size());
        templates.setSelectedIndex(2, true);
        // The list's select command is fired directly, as pressing select on the row would.
        display().commandAction(List.SELECT_COMMAND, templates);
        assertEquals("\u00a9S002", bob.chat()[1]);
        bob.say("ALICE", "\u00a9S005");
        waitFor("the unread mark", () -> ContactList.unreadIds.size() == 1);
        // ALICE's own line shows the text of templ2 rather than the raw code, and BOB's incoming
        // code shows as templ5.
        waitFor("both expanded", () -> chat().matches("BOB\\|ALICE [0-9.: ]+: " + Strings.lookup("templ2") + "\n"));
        command(Strings.lookup("back"));
        waitFor("BOB's template", () -> chat().startsWith("BOB|BOB ") && chat().contains(": " + Strings.lookup("templ5") + "\n"));
    }

    @Test
    public void a7IncomingMessagesBlinkOnTheBoardOpenFirstAndWaitForALogin() throws Exception {
        game.menu.buildMainMenu();
        game.refreshMenu();
        choose("game");
        choose("hot_seat");
        choose("new");
        waitFor("the board", () -> scene() == game.gameScreen && game.running);
        bob.say("ALICE", "Your move");
        waitFor("the envelope", () -> GameCanvas.animating);
        java.util.Set<Integer> key = new java.util.HashSet<Integer>();
        // The pixel at (10, 312) is sampled 20 times, 100 ms apart; exactly two colours means the
        // soft key is blinking.
        for (int i = 0; i < 20; i++, Thread.sleep(100)) key.add(pixel(shot(), 10, 312));
        assertEquals("the soft key blinks", 2, key.size());
        key(LEFT);
        waitFor("BOB's conversation first", () -> chat().startsWith("BOB|BOB ") && chat().contains(": Your move\n"));
        command(Strings.lookup("back"));
        waitFor("the list, no envelope", () -> scene() == ContactList.contactScreen && !GameCanvas.animating);
        // Once ALICE is offline, BOB's "Later" has to wait on the server until the RIGHT then LEFT
        // keys log ALICE in again.
        game.connection.disconnect();
        waitFor("ALICE offline", () -> serverOutput.indexOf("gone ALICE") >= 0);
        bob.say("ALICE", "Later");
        key(RIGHT);
        key(LEFT);
        waitFor("the queued message after the login", () -> ContactList.unreadIds.size() == 1 || chat().contains(": Later\n"));
        // If the list arrived before the message, leaving and reopening it lets the unread
        // conversation open first.
        if (scene() == ContactList.contactScreen) { // the list came before the message
            key(RIGHT);
            key(LEFT);
        }
        waitFor("it in BOB's conversation", () -> chat().startsWith("BOB|BOB ") && chat().contains(": Later\n"));
    }

    @Test
    public void a8ARestartKeepsTheLast50MessagesAndForgetsADeletedContact() throws Exception {
        command(Strings.lookup("back"));
        row("- CAROL");
        command(Strings.lookup("del_con")); // CAROL has no messages: the write box offers the command
        // With BOB's messages already stored, 48 messages to DAN push the total past 50; the
        // assert expects exactly 50 to be kept, and after the restart BOB's conversation shows
        // only its two newest lines.
        for (int i = 0; i < 48; i++) ContactList.addMessage("DAN", "m" + i, "", false, true);
        assertEquals(50, ContactList.messages.size());
        game.connection.disconnect();
        restart();
        game = GameMain.instance;
        assertEquals(50, ContactList.messages.size());
        // DAN becomes a contact through his messages, while the deleted CAROL stays gone after the
        // restart.
        assertEquals("[BOB, DAN]", java.util.Arrays.toString(ContactList.contactNames()));
        choose("msgs");
        row("- BOB");
        waitFor("BOB's conversation", () -> chat().matches("BOB\\|BOB [0-9.: ]+: Later\nBOB [0-9.: ]+: Your move\n"));
    }

    static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        // getRGB copies just one pixel into the one-element array.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** The text of the error form the game shows; OK closes it. */
    static String error() throws Exception {
        waitFor("the error", () -> ((Form) display().getCurrent()).getTitle().equals(Strings.lookup("error")));
        // The message text is the first item of the error form.
        String text = ((StringItem) ((Form) display().getCurrent()).get(0)).getText();
        command("OK");
        return text;
    }

    static void row(String text) throws Exception {
        waitFor("the contact list", () -> scene() == ContactList.contactScreen);
        // The row is selected directly and then opened with FIRE; the pause gives the next screen
        // time to appear.
        ContactList.contactScreen.selected = ContactList.contactScreen.indexOfItem(text);
        key(FIRE);
        Thread.sleep(300);
    }

    /** The shown conversation: its title, "|", then its lines. */
    static String chat() {
        Form form = (Form) display().getCurrent();
        StringBuilder text = new StringBuilder(form.getTitle() + "|");
        // Items are joined without separators because each line of the conversation already ends
        // with its own newline.
        for (int i = 0; i < form.size(); i++) text.append(((StringItem) form.get(i)).getText());
        return text.toString();
    }

    static TextField field(int i) {
        return (TextField) ((Form) display().getCurrent()).get(i);
    }
}

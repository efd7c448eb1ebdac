/*
 * Keeps a persistent contact list and a message log of at most 50 entries in static vectors,
 * loaded from two record stores and written back after each change. init loads both stores, resets
 * them, rewrites the log and prunes contacts, then closes the stores. Incoming and sent messages
 * go through addMessage, which creates a contact for an unknown sender and queues its id in
 * unreadIds unless the message is silent. showContactList drains unreadIds one conversation per
 * call, and only when none remain builds the on-screen list, whose rows are offset by one for the
 * "new contact" entry. Contacts and messages are linked only by the integer id taken from nextId.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public final class ContactList implements ColorPalette {

    /**
     * Status 1 exempts a contact from pruneContacts even when it has no messages; id is the key
     * that Message.id refers to.
     */
    static class Contact {

        byte status;
        int id;
        String name;

        private Contact() {
        }

    }

    /**
     * isNew is cleared when getMessages reads the conversation; a silent message never puts its
     * contact into unreadIds.
     */
    static class Message {

        int id;
        String text, time;
        boolean isNew;
        boolean silent;

        private Message() {
        }

    }

    /**
     * Next contact id to hand out; it is stored as the first int of the contacts record, so ids
     * stay unique across runs.
     */
    public static int nextId = 0;
    /**
     * After a list selection this is an index into contacts, not a list row, because the header
     * row is subtracted.
     */
    public static int selectedIndex;
    public static Vector contacts = null;
    public static Vector messages = null;
    /**
     * Integer contact ids in arrival order, without duplicates; showContactList consumes them from
     * the front.
     */
    public static Vector unreadIds = null;
    public static PrefStore contactsStore = null;
    public static PrefStore messagesStore = null;
    /**
     * Message body that recordMessage sends and logs.
     */
    public static String pendingText = "";
    public static CustomList contactScreen;
    public static GameMain app;

    private ContactList() {
    }

    /**
     * Both load methods leave their stores open and must run before reset; unreadIds must exist
     * first because messagesFromBytes fills it while loading.
     */
    public static void init(GameMain _app) {
        app = _app;
        unreadIds = new Vector();
        loadContacts();
        loadMessages();

        // clear both stores, then write the message log back
        try {
            // Reset wipes both stores so the saves that follow start from empty records; a failure
            // is only logged and init carries on.
            contactsStore.reset();
            messagesStore.reset();
        } catch (Exception e) {
            DebugLog.addMessage("MsgHandler.init(): can't delete RMS!");
        }
        saveMessages();

        // Pruning runs after the log is loaded, so any contact referenced by a stored message
        // survives, and it ends by rewriting the contacts record.
        pruneContacts();
        GameLoader.loader.log("init contact list...");
        MessageScreens.init(_app);
        // Stored unread messages turn on animation and show the notification mark until
        // showContactList finds the queue empty.
        if (unreadIds.size() > 0) {
            GameCanvas.enableAnimation();
            GameScreen2.showMark(0, 0, 30, 306);
        }
        contactsStore.close();
        messagesStore.close();
    }

    /**
     * Connects on a background thread so the caller returns at once; the list is shown from that
     * thread when the wait ends.
     */
    public static void loadAsync() {
        Thread t = new Thread() {

            public final void run() {
                boolean ok = app.connectToServer(true);
                // a login was started: the list follows the screen the game shows after the server's answer
                while (!ok && app.connection.state == 2 && GameCanvas2.instance.scene == app.connectingAlert) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                // && binds tighter than ||, so a successful connection alone is enough; otherwise
                // a nonzero timestamp is needed and the current scene must not be an ActionDialog.
                if (ok || app.connection.timestamp != 0 && !(GameCanvas2.instance.scene instanceof ActionDialog)) {
                    showContactList();
                }
            }

        };
        t.start();
    }

    /**
     * Each call with unread ids opens one conversation and removes that id; with two unread
     * senders, two calls pass before the list itself is built.
     */
    public static void showContactList() {
        if (unreadIds.size() > 0) {
            int id = ((Integer) unreadIds.firstElement()).intValue();
            // Becomes -1 when the id is not among the contacts.
            selectedIndex = indexOfId(id);
            MessageScreens.showConversation(id, null);
            unreadIds.removeElementAt(0);
        } else {
            GameCanvas.disableAnimation();
            GameScreen2.hideMark();
            contactScreen = new CustomList(Strings.lookup("cont_list")) {

                private Command newMsgCommand = new Command(Strings.lookup("new_msg2"), Command.SCREEN, 1);
                private Command backCommand = new Command(Strings.lookup("back"), Command.BACK, 2);
                public String[] names;

                {
                    Scene.setBackground(app.getBackground());
                    setTopY(80);
                    setWidth(-1);
                    // Snapshot in contacts order: list row i+1 shows names[i], and row 0 is the
                    // "new contact" item.
                    names = contactNames();
                    addItem(Strings.lookup("newcont"));
                    for (int i = 0; i < names.length; i++) {
                        addItem("- " + names[i]);
                    }
                    setCommand(backCommand, 1);
                    setCommand(newMsgCommand, 7);
                    // The ref_cont setting defaults to true; when on, the names are sent on
                    // opening, and key 1 resends a fresh snapshot at any time.
                    if (app.settings.getBoolean("ref_cont", true)) {
                        app.connection.sendStringArray(names);
                    }
                }

                public final void onKeyPressed(int key) {
                    super.onKeyPressed(key);
                    if (key == Canvas.KEY_NUM1) {
                        app.connection.sendStringArray(names = contactNames());
                    }
                }

                public final void onCommandSelected(Command c) {
                    if (c == newMsgCommand) {
                        MessageScreens.showNewMessage("");
                    } else if (c == backCommand) {
                        if (app.running) {
                            app.showGame();
                        } else {
                            if (GameMenu.menuState == 4) {
                                app.menu.goToPreviousMenu();
                            } else {
                                app.refreshMenu();
                            }
                        }
                    } else {
                        // Row 0 opens the add-contact screen; any other row maps to contacts
                        // element row minus one, e.g. row 3 gives element 2.
                        selectedIndex = selected;
                        if (selectedIndex == 0) {
                            MessageScreens.showAddContact();
                        } else {
                            selectedIndex = selectedIndex - 1;
                            Contact cont = (Contact) contacts.elementAt(selectedIndex);
                            // A contact with stored messages opens its conversation; one without
                            // goes straight to the write box with its name preset.
                            if (hasMessages(cont.id)) {
                                MessageScreens.showConversation(cont.id, cont);
                            } else {
                                MessageScreens.contactName = cont.name;
                                MessageScreens.showWriteBox();
                            }
                        }
                    }
                }

            };
            MessageScreens.screenType = -1;
            GameCanvas2.show(contactScreen);
        }
    }

    /**
     * Moves each given name to the front in the given order and marks its row with "+", after
     * first turning every "+" back to "-". Since idx only moves forward, names must appear in the
     * same relative order as in contacts. Example: contacts A,B,C and names C: idx stops at 3, C
     * is inserted at 0 giving C,A,B,C, index 3 is removed giving C,A,B, and the rows become
     * header, "+ C", "- A", "- B".
     */
    public static void reorderContacts(String[] names) {
        String currentItem;
        int insertIndex = 0;
        for (int i = 0; i < contactScreen.size(); i++) {
            currentItem = contactScreen.getItemText(i);
            currentItem = currentItem.replace('+', '-');
            contactScreen.setItem(i, currentItem, null);
        }
        // The snapshot stays valid while moving: each move takes an element at idx-1 to an earlier
        // slot, so elements past idx keep their positions.
        String[] allNames = contactNames();
        int idx = 0;
        for (int i = 0; i < names.length; i++) {
            while (!names[i].equals(allNames[idx++])) {
                ;
            }
            Contact cont = (Contact) contacts.elementAt(idx - 1);
            contacts.insertElementAt(cont, insertIndex);
            contacts.removeElementAt(idx);
            insertIndex++;
            contactScreen.insertItem(insertIndex, "+ " + names[i]);
            contactScreen.removeItem(idx + 1);
        }
    }

    public static String[] contactNames() {
        String[] ret = new String[contacts.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ((Contact) contacts.elementAt(i)).name;
        }
        return ret;
    }

    /**
     * An unknown sender gets a new contact with status 0; every call rewrites the message store.
     */
    public static void addMessage(final String sender, final String msgText, final String msgTime, final boolean msgNew, final boolean msgSilent) {
        int id;
        if ((id = findIdByName(sender)) == -1) {
            id = addContact(sender, (byte) 0);
        }
        final int msgId = id;
        messages.addElement(new Message() {

            {
                this.id = msgId;
                this.text = msgText;
                this.time = msgTime;
                this.isNew = msgNew;
                this.silent = msgSilent;
            }

        });
        // One element is added per call, so dropping the oldest keeps the log at 50 at most.
        if (messages.size() > 50) {
            messages.removeElementAt(0);
        }
        saveMessages();
        Integer idobj = new Integer(id);
        if (!msgSilent && !unreadIds.contains(idobj)) {
            unreadIds.addElement(idobj);
        }
    }

    /**
     * Returns the id of the first exact name match, or -1; it locks contacts like addContact and
     * pruneContacts do.
     */
    public static int findIdByName(String name) {
        int id = -1;
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                if (((Contact) contacts.elementAt(i)).name.equals(name)) {
                    id = ((Contact) contacts.elementAt(i)).id;
                    break;
                }
            }
        }
        return id;
    }

    private static int indexOfId(int id) {
        int idx = -1;
        for (int i = 0; i < contacts.size(); i++) {
            if (((Contact) contacts.elementAt(i)).id == id) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public static Contact findContact(int id) {
        for (int i = 0; i < contacts.size(); i++) {
            if (((Contact) contacts.elementAt(i)).id == id) {
                return (Contact) contacts.elementAt(i);
            }
        }
        return null;
    }

    /**
     * A duplicate name returns -1 without saving; otherwise the contact takes nextId, is appended
     * and the record is rewritten at once.
     */
    public static int addContact(String name, byte status) {
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                if (((Contact) contacts.elementAt(i)).name.equals(name)) {
                    return -1;
                }
            }
            Contact con = new Contact();
            con.name = name;
            con.id = nextId++;
            con.status = status;
            contacts.addElement(con);
            saveContacts();
            return con.id;
        }
    }

    /**
     * Opens the store afresh and closes it each time; a failure is only logged, so the in-memory
     * log stays changed.
     */
    private static void saveMessages() {
        try {
            messagesStore = DataStoreFactory.createDataStore("msgs", 1, "1.3.0");
            byte[] msgData = messagesToBytes();
            messagesStore.putBytes("msgs", msgData);
            messagesStore.close();
        } catch (Exception e) {
            DebugLog.addMessage("Can't save message log: " + e.toString());
        }
    }

    private static void saveContacts() {
        try {
            contactsStore = DataStoreFactory.createDataStore("contacts", 1, "1.3.0");
            contactsStore.putBytes("contacts", contactsToBytes());
            contactsStore.close();
        } catch (Exception e) {
            DebugLog.addMessage("Saving c-list error:\n" + e.toString());
        }
    }

    public static boolean hasMessages(int id) {
        for (int i = 0; i < messages.size(); i++) {
            if (((Message) messages.elementAt(i)).id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies this contact's messages in log order, clears isNew on each and saves, so the read
     * state survives a restart.
     */
    public static Vector getMessages(int id) {
        Vector msgList = new Vector();
        for (int i = 0; i < messages.size(); i++) {
            if (((Message) messages.elementAt(i)).id == id) {
                ((Message) messages.elementAt(i)).isNew = false;
                msgList.addElement(messages.elementAt(i));
            }
        }
        saveMessages();
        return msgList;
    }

    /**
     * Layout: message count, then for each message the id, one flag byte, text and time. The
     * strings go straight to bs; DataOutputStream does not buffer, so the bytes stay in order. The
     * 50-per-message size is only the initial capacity.
     */
    private static byte[] messagesToBytes() {
        ByteArrayOutputStream bs = new ByteArrayOutputStream(messages.size() * 50 + 4);
        byte[] ret = null, flags = new byte[1];
        DataOutputStream dos = new DataOutputStream(bs);
        try {
            dos.writeInt(messages.size());
            for (int i = 0; i < messages.size(); i++) {
                Message m = (Message) messages.elementAt(i);
                dos.writeInt(m.id);
                // Bit 0 is isNew and bit 1 is silent, e.g. a silent read message gives 2.
                flags[0] = (byte) ((m.isNew ? 1 : 0) | ((m.silent ? 1 : 0) << 1));
                dos.write(flags);
                CodecUtils.writeString(bs, m.text);
                CodecUtils.writeString(bs, m.time);
            }
            ret = bs.toByteArray();
            dos.close();
            bs.close();
        } catch (IOException ioe) {
            DebugLog.addMessage("Can't convert message list to byte array! :-(");
        }
        return ret;
    }

    /**
     * Reverses messagesToBytes and also fills unreadIds; on an IOException the messages read so
     * far are returned.
     */
    public static Vector messagesFromBytes(byte[] src) {
        ByteArrayInputStream bs = new ByteArrayInputStream(src);
        DataInputStream dis = new DataInputStream(bs);
        Vector msgs = new Vector();
        try {
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                int id = dis.readInt();
                byte flags = dis.readByte();
                boolean isNew = (flags & 1) == 1;
                // Yields true only when bit 1 is set, e.g. flags 3 gives new and silent.
                boolean silent = (flags & 2) >> 1 == 1;
                String text = CodecUtils.readString(dis);
                String time = CodecUtils.readString(dis);
                // read messages are kept too; only unread ones mark their contact
                    final int msgId = id;
                    final String msgText = text;
                    final String msgTime = time;
                    final boolean msgNew = isNew;
                    final boolean msgSilent = silent;
                    msgs.addElement(new Message() {

                        {
                            this.id = msgId;
                            this.text = msgText;
                            this.time = msgTime;
                            this.isNew = msgNew;
                            this.silent = msgSilent;
                        }

                    });
                    Integer idObj = new Integer(id);
                    if (isNew && !unreadIds.contains(idObj)) {
                        unreadIds.addElement(idObj);
                    }
            }
        } catch (IOException ioe) {
            DebugLog.addMessage("Can't retrieve MessageList from byte array! :-(");
        }
        return msgs;
    }

    /**
     * Layout: nextId, contact count, then for each contact a status byte, the id and the name.
     */
    private static byte[] contactsToBytes() {
        ByteArrayOutputStream bs = new ByteArrayOutputStream(contacts.size() * 21 + 8);
        byte[] ret = null;
        DataOutputStream dos = new DataOutputStream(bs);
        try {
            dos.writeInt(nextId);
            dos.writeInt(contacts.size());
            for (int i = 0; i < contacts.size(); i++) {
                Contact cont = (Contact) contacts.elementAt(i);
                //client status, 1 byte
                dos.writeByte(cont.status);
                //nick id, 4 bytes
                dos.writeInt(cont.id);
                CodecUtils.writeString(bs, cont.name);
            }
            // pad the record with zero bytes
            byte[] stubBA = new byte[Math.max(0, 2100 - contacts.size() * 21)];
            dos.write(stubBA);
            DebugLog.addMessage("write stub ba, size: " + stubBA.length);
            ret = bs.toByteArray();
            dos.close();
            bs.close();
        } catch (IOException ioe) {
            DebugLog.addMessage("Can't convert contact list to byte array! :-(");
        }
        return ret;
    }

    /**
     * Also overwrites nextId; on an IOException the contacts read so far are returned.
     */
    public static Vector contactsFromBytes(byte[] src) {
        ByteArrayInputStream bs = new ByteArrayInputStream(src);
        DataInputStream dis = new DataInputStream(bs);
        Vector cont = new Vector();
        try {
            nextId = dis.readInt();
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                Contact c = new Contact();
                c.status = dis.readByte();
                c.id = dis.readInt();
                c.name = CodecUtils.readString(dis);
                cont.addElement(c);
            }
        } catch (IOException ioe) {
            DebugLog.addMessage("Can't retrieve ContactList from byte array! :-(");
        }
        return cont;
    }

    private static void loadContacts() {
        contacts = new Vector();
        contactsStore = DataStoreFactory.createDataStore("contacts", 1, "1.3.0");
        int status = contactsStore.status;
        // Only status 3 reads the stored record; any other status leaves the list empty.
        if (status == 3) {
            contacts = contactsFromBytes(contactsStore.getBytes("contacts", null));
        }
    }

    private static void loadMessages() {
        messages = new Vector();
        messagesStore = DataStoreFactory.createDataStore("msgs", 1, "1.3.0");
        // Statuses 0 and 2 hand loading to the game's import, status 3 reads the stored log, and
        // any other status leaves it empty.
        switch (messagesStore.status) {
            case 0:
            case 2:
                importMessages();
                break;
            case 3:
                messages = messagesFromBytes(messagesStore.getBytes("msgs", null));
        }
    }

    /**
     * The result is ignored by loadMessages.
     */
    private static boolean importMessages() {
        return app.importMessages();
    }

    /**
     * Walks backward so removing index i does not skip the next contact. Status 1 contacts and any
     * contact with a message are kept; the record is saved even when nothing is removed.
     */
    private static void pruneContacts() {
        synchronized (contacts) {
            for (int i = contacts.size() - 1; i >= 0; i--) {
                if (((Contact) contacts.elementAt(i)).status != 1) {
                    boolean prune = true;
                    for (int j = 0; j < messages.size() && prune == true; j++) {
                        if (((Message) messages.elementAt(j)).id == ((Contact) contacts.elementAt(i)).id) {
                            prune = false;
                        }
                    }
                    if (prune == true) {
                        contacts.removeElementAt(i);
                    }
                }
            }
            saveContacts();
        }
    }

    /**
     * Status 1 keeps the contact named on the message screen through the pruning in the next init.
     */
    public static void markSaved() {
        findContact(findIdByName(MessageScreens.contactName)).status = 1; // the contact on screen
        saveContacts();
    }

    /**
     * Status 0 lets the next init prune this contact if it has no messages.
     */
    public static void markUnsaved() {
        findContact(findIdByName(MessageScreens.contactName)).status = 0; // the contact on screen
        saveContacts();
    }

    /**
     * idx advances only when nothing is removed, because removeElementAt shifts the next message
     * into idx; the log is saved even when no message matched.
     */
    public static void deleteMessages(String nick) {
        int id = findIdByName(nick);
        int idx = 0;
        while (idx < messages.size()) {
            if (((Message) messages.elementAt(idx)).id == id) {
                messages.removeElementAt(idx);
            } else {
                idx++;
            }
        }
        saveMessages();
    }

    /**
     * Sends the raw pendingText with the current time, then logs it as silent and not new, so it
     * never queues an unread id.
     */
    public static void recordMessage(String name) {
        GameMain.instance.connection.sendText(name, System.currentTimeMillis(), pendingText);
        String txt = pendingText;
        if (pendingText.charAt(0) == '\u00a9') {
            txt = MessageScreens.expandTemplate(pendingText);
        }
        addMessage(name, txt, CodecUtils.formatDate(System.currentTimeMillis()), false, true);
        MessageScreens.templateMode = false;
    }

}

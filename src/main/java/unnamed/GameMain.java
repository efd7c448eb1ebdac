/*
 * Abstract core of the MIDlet that a concrete game extends by supplying the abstract methods for
 * menus, boards, clocks and network game starts. The constructor loads settings and language,
 * builds the display, resources, the player list and a server connection, probes for Bluetooth,
 * and then hands off to a GameLoader. The static fields, chiefly instance and gameMode, are shared
 * with the rest of the program, and gameMode chooses the branch in most methods below. The many
 * connection callbacks first drop the pending request through clearRequestTarget and then show a
 * list, a screen or a numbered dialog through createMessage. The running, state and timer fields
 * are kept in step whenever a game starts, stops or loses its link.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** The application core: start-up, screens, the game state and the server and Bluetooth callbacks. */
public abstract class GameMain {
    /**
     * Set by the constructor; static helpers such as showForm reach the core through it.
     */
    public static GameMain instance;
    public static MIDlet midlet;
    public static GameCanvas2 display;
    /**
     * Values used here: 1 and 2 start a local game, 3 a server game (startNetGame), 4 a game over
     * a HostConnection (startJmGame).
     */
    public static int gameMode;
    /**
     * Set to 1 after a server rematch request, 2 when the Bluetooth joiner gets the host's first
     * packet and 4 when the Bluetooth host plays again; parseConventionsUpdate takes it from the
     * server's first byte.
     */
    public static int connectMode;
    /**
     * Milliseconds, as getGameInfo divides by 60000 for minutes; zero or less means no clock,
     * since resetTimers and playerConnected start the timer only when it is above zero.
     */
    public static long totalGameTime;
    public static String appVersion;
    public static boolean bluetoothSupported;
    public static boolean registered;
    public static String startParam = "";
    public static String referralCode = "";
    public static long setNumber;
    public static int stake;
    /**
     * gameNames and gameHashes are parallel: the id at index i belongs to the name at i, and both
     * are refilled together by readGameList.
     */
    private static Vector gameNames = new Vector();
    private static Vector gameHashes = new Vector();

    public PrefStore settings;
    public ResourceBase resources;
    public BaseMenu menu;
    public GameListForm waitingList;
    public SettingsMenu settingsForm;
    public TableList statsForm;
    public TableList trafficForm;
    public Object dialogForm;
    /**
     * Loaded from the "traffic" setting, raised by addTraffic and written back only in shutdown.
     */
    public int totalTraffic;
    public SaveStore sessionFactory;
    public StatsManager stats;
    public EventHandler gameSession;
    public ChunkConnection connection;
    public LoadingScreen connectingAlert;
    /**
     * Index 0 is this player, made in the constructor; index 1 is the opponent, added on demand by
     * getOpponent.
     */
    public Vector players;
    public GameScreen gameScreen;
    public boolean running;
    /**
     * Set to 5 whenever a game ends, is cancelled or loses its link, each time together with a
     * stateTicks reset except in stopGame.
     */
    public int state;
    public int stateTicks;
    public boolean timerActive;
    public long timerStart;
    public int timerTicks;
    public boolean showClock;
    /**
     * The loop in startGameThread runs only while this still points at it, so a newer thread ends
     * the older one's loop.
     */
    private Thread gameThread;
    /**
     * Filled by handleCommand codes 38 and 39 and opened by openPlatformUrl.
     */
    private String updateUrl;
    /**
     * A single screen at a time; updateBalance shows it instead of starting a stake sync.
     */
    private Screen2 balanceListener;

    public GameMain(MIDlet m) {
        instance = this;
        midlet = m;
        settings = DataStoreFactory.createDataStore("settings", 1, "1.3.0");
        // The subclass's import runs before any value below is read, so these reads see the
        // imported settings.
        if (settings.status == 0 || settings.status == 2)
            importSettings();
        registered = settings.getBoolean("isreg", false);
        totalTraffic = settings.getInt("traffic", 0);
        ChessGameCanvas.flipEnabled = settings.getBoolean("flip", false);
        // The language must be loaded before any Strings.lookup, which the forms created later
        // depend on.
        Strings.loadLanguage(this, settings.getString("lang", "ru"));
        // GameCanvas2.display is set before the canvas is built, and display is then read from
        // GameCanvas2.instance rather than from the new expression.
        GameCanvas2.display = Display.getDisplay(m);
        new GameCanvas2();
        display = GameCanvas2.instance;
        ActionDialog.setGame(this);
        resources = new GameInitializer();
        players = new Vector();
        // The own player always sits at index 0, named from "uname" or empty when there is none.
        players.addElement(new OperatorText(settings.getString("uname", "")));
        // Only registered users get their name as the referral code; onRegistered sets it later
        // otherwise.
        if (registered)
            referralCode = settings.getString("uname", "");
        sessionFactory = createSaveStore();
        stats = createStats();
        connection = new BackendConnection(this);
        // Loading the JSR-82 class tells whether Bluetooth is present; any Throwable leaves
        // bluetoothSupported false.
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            bluetoothSupported = true;
        } catch (Throwable e) {
        }
        appVersion = m.getAppProperty("MIDlet-Version");
        // Fallback used when the descriptor has no MIDlet-Version property.
        if (appVersion == null)
            appVersion = "1.2.0";
        state = 0;
        running = false;
        // Created last, once every field it may use is set; the reference is not kept.
        new GameLoader(this);
    }

    public abstract void updateTimer();
    public abstract Image getBackground();
    public abstract BaseMenu createMenu();
    public abstract GameListForm createWaitingList();
    public abstract SaveStore createSaveStore();
    public abstract SettingsMenu createSettingsForm();
    public abstract StatsManager createStats();
    public abstract boolean importMessages();
    public abstract ActionDialog createMessage(int type, String text);
    public abstract String buildResultText(String firstName, String secondName, int status, byte type, int[] firstScore, int[] secondScore);
    public abstract void refreshAll();
    public abstract void refreshBoardView();
    public abstract void importSettings();
    public abstract void startNetworkGame(byte[] savedGame);
    public abstract void startNewGame(byte[] savedGame);
    public abstract void onGameResponse(byte[] savedGame);
    public abstract boolean onNetworkMessage(byte[] message);
    public abstract long getTimeLimit();

    public static void showForm(Object screen) {
        // Only Scene screens receive the game's background; other screens are shown as they are.
        if (screen instanceof Scene)
            Scene.setBackground(instance.getBackground());
        GameCanvas2.show(screen);
    }

    public void refreshMenu() {
        showForm(menu);
    }

    public void showGame() {
        refreshBoardView();
    }

    public void returnToMenu() {
        // While a game runs the menu's save entries are rebuilt before the menu is shown.
        if (running)
            menu.refreshSaveMenu();
        refreshMenu();
    }

    public void showSettings() {
        // Built once on first use and reused afterwards.
        if (settingsForm == null)
            settingsForm = createSettingsForm();
        GameCanvas2.show(settingsForm);
    }

    public void showLoginForm() {
        // AuthForm modes used here: 1 login, 2 register, 3 server settings and 4 invitation
        // create.
        GameCanvas2.show(new AuthForm(this, 1, Strings.lookup("login")));
    }

    public void showRegisterForm() {
        GameCanvas2.show(new AuthForm(this, 2, Strings.lookup("register")));
    }

    public void showNetSettings() {
        GameCanvas2.show(new AuthForm(this, 3, Strings.lookup("server")));
    }

    public void showCreateGame() {
        // Stake games (JoinGameHandler.gameMode 2) use a MoneyForm in mode 4; any other kind goes
        // to the invitation form.
        if (JoinGameHandler.gameMode == 2)
            GameCanvas2.show(new MoneyForm(this, (byte) 4, Strings.lookup("create_game")));
        else
            GameCanvas2.show(new AuthForm(this, 4, Strings.lookup("inv_create")));
    }

    public void showJoinGame() {
        GameCanvas2.show(new MoneyForm(this, (byte) 1, Strings.lookup("join_game")));
    }

    public void showNoMoney() {
        createMessage(18, Strings.lookup("jm_total"));
    }

    public void showLowJm() {
        createMessage(18, Strings.lookup("err_buyin1"));
    }

    public void showAbout() {
        showForm(new ConfirmForm(this, Strings.lookup("about"), Strings.lookup("about_name") + " " + appVersion + "\n\n" + Strings.lookup("about_text"), Strings.lookup("back")));
    }

    public void showInstructions(byte topic) {
        // topic is 1-based: 1 gives instr_control and 5 gives instr_bt; 0 or above 5 throws
        // ArrayIndexOutOfBoundsException.
        String[] keys = {"instr_control", "instr_conv", "instr_net", "instr_jm", "instr_bt"};
        showForm(new ConfirmForm(this, Strings.lookup("instructions"), Strings.lookup(keys[topic - 1]), Strings.lookup("back")));
    }

    public void showOrderForm(int mode) {
        GameCanvas2.show(new OrderForm(this, mode, Strings.lookup(mode == 2 ? "recommend" : "buy")));
    }

    public void saveGame(int mode) {
        menu.buildSaveMenu(mode);
        refreshMenu();
    }

    public void showStats(byte[] data) {
        // The pending loading screen is detached from this game before the statistics replace it.
        if (connectingAlert != null)
            connectingAlert.game = null;
        stats.start(this, data);
        String[] lines = stats.getLines();
        statsForm = new TableList(Strings.lookup("stat"), resources.getSprite("table_back"), 40,
                new int[] {0, 150, 220}, new int[] {1, 0}, 0) {
            public final void onCommandSelected(Command c) {
                // Clearing is offered only outside server games, matching the command added below;
                // going back passes through returnToMenu while a game runs so its save entries are
                // refreshed.
                if (c == leftCommand && GameMain.gameMode != 3)
                    createMessage(5, Strings.lookup("clear") + "?");
                else if (running)
                    returnToMenu();
                else
                    refreshMenu();
            }
        };
        for (int i = 0; i < lines.length; i++)
            statsForm.addTextItem(lines[i], null);
        statsForm.setCommand(new Command(Strings.lookup("back"), Command.BACK, 1), 3);
        if (gameMode != 3)
            statsForm.setCommand(new Command(Strings.lookup("clear"), Command.SCREEN, 1), 2);
        showForm(statsForm);
    }

    public void showTraffic() {
        trafficForm = new TableList(Strings.lookup("traffic"), resources.getSprite("table_back"), 40,
                new int[] {0, 220}, new int[] {0}, 0) {
            public final void onCommandSelected(Command c) {
                if (c == leftCommand)
                    createMessage(4, Strings.lookup("clear") + "?");
                else
                    refreshMenu();
            }
        };
        trafficForm.addTextItem(Strings.lookup("traffic"), null);
        // With totalTraffic 1234 the row reads the looked-up "total", eight spaces, 1234, then the
        // looked-up "byte".
        trafficForm.addTextItem(Strings.lookup("total") + "        " + totalTraffic + " " + Strings.lookup("byte") + "\n", null);
        trafficForm.setCommand(new Command(Strings.lookup("back"), Command.BACK, 1), 3);
        trafficForm.setCommand(new Command(Strings.lookup("clear"), Command.SCREEN, 1), 2);
        showForm(trafficForm);
    }

    /**
     * One line per player with the id in brackets when non-zero, then the game time: 600000 ms
     * gives 10 followed by the looked-up "min", and 0 gives the "notime" text.
     */
    public String getGameInfo() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < players.size(); i++) {
            OperatorText p = (OperatorText) players.elementAt(i);
            text.append(p.text).append(p.id != 0 ? " (" + p.id + ")" : "").append("\n");
        }
        return text.append(Strings.lookup("total")).append(": ")
                .append(totalGameTime > 0 ? totalGameTime / 60000 + " " + Strings.lookup("min")
                        : Strings.lookup("notime")).toString();
    }

    public void startConnecting() {
        startConnectionTo(Strings.lookup("connect"));
    }

    public void startConnectionTo(String text) {
        // clearRequestTarget later unsets the game link of this screen and the connection's busy
        // flag.
        connectingAlert = new LoadingScreen(text);
        connectingAlert.game = this;
        GameCanvas2.show(connectingAlert);
        connectingAlert.start(40000);
    }

    public void clearRequestTarget() {
        if (connectingAlert != null)
            connectingAlert.game = null;
        connection.busy = false;
    }

    public void onConnectionError() {
        // The request target is cleared before disconnecting, and dialog 21 reports the failure
        // last.
        clearRequestTarget();
        connection.disconnect();
        createMessage(21, Strings.lookup("check_con_err") + Strings.lookup("check_con_err_ioex"));
    }

    public void startNetGame() {
        gameMode = 3;
        // A HostConnection left from Bluetooth play is swapped for a fresh server connection;
        // state 2 with a non-zero timestamp counts as logged in and leads to the multiplayer menu.
        gameSession = new JoinGameHandler(this);
        if (connection instanceof HostConnection)
            connection = new BackendConnection(this);
        if (connection.state == 2 && connection.timestamp != 0)
            menu.buildMultiplayerMenu();
        else
            menu.buildLoginMenu();
        refreshMenu();
    }

    public void startJmGame() {
        gameMode = 4;
        stats.start(this, null);
        gameSession = new MultiplayerActions(this);
        menu.buildBtMenu();
        refreshMenu();
    }

    public boolean useBluetooth() {
        // Without Bluetooth the connection is left untouched; otherwise an existing HostConnection
        // is reused.
        if (!bluetoothSupported)
            return false;
        if (!(connection instanceof HostConnection))
            connection = new HostConnection(this);
        return true;
    }

    public boolean connectToServer(boolean withLogin) {
        if (connection instanceof HostConnection)
            connection = new BackendConnection(this);
        // Returns true only for an existing session; after sending a login, or when a login is not
        // allowed, it returns false.
        if (connection.state == 2 && connection.timestamp != 0)
            return true;
        String name = settings.getString("uname", "");
        // With no stored name, or with withLogin false, the login menu is shown instead of
        // connecting.
        if (!withLogin || name.length() == 0) {
            menu.buildLoginMenu();
            refreshMenu();
            return false;
        }
        try {
            ((BackendConnection) connection).login(appVersion, 6, serverUrl(), name.toUpperCase(), settings.getString("pswd", ""));
        } catch (Exception e) {
            // Any exception from the login call, including a failed cast, shows the
            // connect-failure dialog.
            clearRequestTarget();
            createMessage(21, Strings.lookup("check_con_err") + Strings.lookup("check_con_err_connfex"));
            return false;
        }
        return false;
    }

    public String serverUrl() {
        // Builds a socket URL from the "server" and "port" settings, each with its own default.
        return "socket://" + settings.getString("server", "server.example") + ":" + settings.getString("port", "6077");
    }

    /** Dialog 15 (no connection, from Register): connect without logging in, then the register form. */
    public void checkConnection() {
        try {
            // A failure at any step, including the cast, ends in the connect-failure dialog
            // instead of the register form.
            connection.outbox.reset();
            ((BackendConnection) connection).connect(serverUrl());
            showRegisterForm();
        } catch (Exception e) {
            createMessage(21, Strings.lookup("check_con_err") + Strings.lookup("check_con_err_connfex"));
        }
    }

    public void handleGameMode(byte[] saved) {
        // Modes 1 and 2 start a local game, 3 takes the server's response, 4 starts a network
        // game; other modes do nothing.
        switch (gameMode) {
            case 1:
            case 2:
                startNewGame(saved);
                break;
            case 3:
                onGameResponse(saved);
                break;
            case 4:
                startNetworkGame(saved);
        }
    }

    public void cancelGame(boolean unfinished) {
        // Progress is reported only for an unfinished game that has a session and is still
        // running.
        if (unfinished && gameSession != null && running)
            gameSession.onProgress();
        // The server is told of the cancel only while connected; a Bluetooth link is dropped in
        // mode 4.
        if (gameMode == 3 && connection.state == 2)
            connection.sendCancel();
        if (gameMode == 4 && connection instanceof HostConnection)
            connection.disconnect();
        running = false;
        state = 5;
        stateTicks = 0;
        timerActive = false;
        refreshAll();
        menu.buildMainMenu();
        refreshMenu();
    }

    /**
     * In mode 3 a new game with the same conventions and opponent is requested and the method
     * returns before handleGameMode; in mode 4 byte 15 is sent to the peer before the local
     * restart.
     */
    public void stopGame(boolean again) {
        running = false;
        state = 5;
        if (gameMode == 3) {
            connection.createGame(buildConventionBytes(), appVersion, new String[] {getOpponentName()});
            connectMode = 1;
            return; // a rematch with the same opponent: it starts when the server says (831 or 818)
        }
        if (gameMode == 4) {
            connection.sendData(new byte[] {15});
            connectMode = 4;
        }
        handleGameMode(null);
    }

    public void onDisconnect(boolean byPeer) {
        // A drop not caused by the peer while the connection still reports state 2 is treated as a
        // rematch.
        if (!byPeer && connection.state == 2) {
            // a Bluetooth game is over and the other phone is still linked: play again
            stopGame(true);
            return;
        }
        // running is saved before it is cleared, so a peer leaving a running game shows the
        // err_conn dialog while other cases return to the menu.
        boolean wasRunning = running;
        running = false;
        timerActive = false;
        state = 5;
        stateTicks = 0;
        if (!byPeer)
            connection.disconnect();
        menu.buildMainMenu();
        if (byPeer && wasRunning)
            createMessage(21, getOpponentName() + " " + Strings.lookup("err_conn"));
        else
            refreshMenu();
    }

    public void incrementGameCount() {
        settings.putInt("games", settings.getInt("games", 0) + 1);
    }

    /**
     * Each tick updates the clocks and then the frame, then sleeps 55 ms, about 18 ticks a second
     * not counting the work itself.
     */
    public void startGameThread() {
        running = true;
        gameThread = new Thread() {
            public final void run() {
                while (running && gameThread == this) {
                    updateTimer();
                    if (gameScreen != null)
                        gameScreen.updateFrame();
                    try {
                        Thread.sleep(55L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        gameThread.start();
    }

    public void resetTimers() {
        // Adding the opponent first makes the loop below set both clocks to the time limit.
        getOpponent(); // the opponent's clock too, before anyone joins
        for (int i = 0; i < players.size(); i++)
            ((OperatorText) players.elementAt(i)).timestamp = getTimeLimit();
        timerStart = System.currentTimeMillis();
        timerTicks = 0;
        // Both flags become true only for a timed game, totalGameTime above zero.
        showClock = timerActive = totalGameTime > 0;
    }

    public void stopTimer() {
        timerActive = false;
    }

    public OperatorText getSelf() {
        return (OperatorText) players.elementAt(0);
    }

    public OperatorText getOpponent() {
        // Adds an empty opponent at index 1 when it is missing, so callers never get null.
        if (players.size() < 2)
            players.addElement(new OperatorText());
        return (OperatorText) players.elementAt(1);
    }

    public String getSelfName() {
        return getSelf().text;
    }

    public String getOpponentName() {
        return getOpponent().text;
    }

    public OperatorText findPlayer(String name) {
        for (int i = 0; i < players.size(); i++) {
            OperatorText p = (OperatorText) players.elementAt(i);
            // Case-insensitive; the first match wins, and a null name matches no one.
            if (p.text.equalsIgnoreCase(name))
                return p;
        }
        return null;
    }

    /**
     * The top clock shows the opponent, the bottom clock this player.
     */
    public long getTopClock() {
        return getOpponent().timestamp;
    }

    public long getBottomClock() {
        return getSelf().timestamp;
    }

    public boolean markPlayerReady(String name) {
        OperatorText p = findPlayer(name);
        if (p != null) {
            // Ready players get mode 2; handleNotice sets mode 1 and also stops the clock.
            p.mode = 2;
            p.render();
        }
        return p != null;
    }

    public boolean handleNotice(String name) {
        OperatorText p = findPlayer(name);
        if (p != null) {
            p.mode = 1;
            p.render();
            stopTimer();
        }
        return p != null;
    }

    public boolean playerLeft(String name) {
        OperatorText p = findPlayer(name);
        if (p != null)
            p.normalizeMode();
        // The clock stops even when the name is not found.
        stopTimer();
        return p != null;
    }

    /**
     * Returns true in every case. A server game that is not running starts its board first; an
     * unknown name, or one matching this player, renames the opponent slot.
     */
    public boolean playerConnected(String name) {
        if (connectingAlert != null)
            connectingAlert.game = null;
        if (!running && gameMode == 3)
            handleGameMode(null); // the rematch (dialog 11): the board comes with the opponent
        OperatorText p = findPlayer(name);
        if (p == null || p == getSelf()) {
            p = getOpponent();
            p.setText(name);
        }
        p.setModeMultiply();
        timerStart = System.currentTimeMillis();
        timerActive = totalGameTime > 0;
        return true;
    }

    public void addListener(Screen2 screen) {
        balanceListener = screen;
    }

    public void removeListener(Screen2 screen) {
        if (balanceListener == screen)
            balanceListener = null;
    }

    /**
     * Layout: byte kind, int total time, int own buy-in, int stake, 13 bytes in all; totalGameTime
     * is cut to an int.
     */
    public byte[] buildConventionBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(JoinGameHandler.gameMode);
            out.writeInt((int) totalGameTime);
            out.writeInt(getSelf().buyIn);
            out.writeInt(stake);
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    public static void writeCode(DataOutputStream out) throws IOException {
        out.writeByte(JoinGameHandler.gameMode);
    }

    public static int getHashByName(String gameName) {
        int i = gameNames.indexOf(gameName);
        // -1 when the name is not in the last list read.
        return i < 0 ? -1 : ((Integer) gameHashes.elementAt(i)).intValue();
    }

    public void setConventionHash(String item) {
        // The index becomes -1 if the item is not in the last game list.
        connection.index = getHashByName(item);
        getOpponent().setText(item);
    }

    /** A game list of the server: int n; n x {UTF creator; UTF hint; int game id}. */
    private String[] readGameList(byte[] data, Object[] hints) throws IOException {
        // The caller must size hints to n; each hint is the server's text plus an empty second
        // string, and the global name and id vectors are replaced by this list.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int n = in.readInt();
        String[] names = new String[n];
        gameNames.removeAllElements();
        gameHashes.removeAllElements();
        for (int i = 0; i < n; i++) {
            names[i] = in.readUTF();
            hints[i] = new String[] {in.readUTF(), ""};
            gameNames.addElement(names[i]);
            gameHashes.addElement(new Integer(in.readInt()));
        }
        return names;
    }

    public void parseWaitingGames(byte[] data) {
        showGameList(data, false);
    }

    public void parseInvited(byte[] data) {
        showGameList(data, true);
    }

    private void showGameList(byte[] data, boolean invited) {
        clearRequestTarget();
        try {
            // The count is read from a separate stream only to size the hints array; readGameList
            // reads again from the start, and a truncated list falls back to the menu.
            Object[] hints = new Object[new DataInputStream(new ByteArrayInputStream(data)).readInt()];
            String[] names = readGameList(data, hints);
            if (invited)
                waitingList.showInviteList(names, hints);
            else
                waitingList.showJoinList(names, hints);
            showForm(waitingList);
        } catch (IOException e) {
            refreshMenu();
        }
    }

    /** Adjourned games: int n; n x {long id; UTF opponent; byte my colour; short plies; long saved at}. */
    public void parseSavedGames(byte[] data) {
        clearRequestTarget();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int n = in.readInt();
            long[] ids = new long[n];
            String[] items = new String[n];
            Object[] hints = new Object[n];
            for (int i = 0; i < n; i++) {
                ids[i] = in.readLong();
                String opponent = in.readUTF();
                byte colour = in.readByte();
                short plies = in.readShort();
                // For the first entry with opponent opp and 24 plies the item reads "1. opp 24";
                // colour 0 gives the "white" hint, any other value "black", with the saved-at date
                // second.
                items[i] = (i + 1) + ". " + opponent + " " + plies;
                hints[i] = new String[] {Strings.lookup(colour == 0 ? "white" : "black"),
                        CodecUtils.formatDate(in.readLong())};
            }
            waitingList.showSaveList(ids, items, hints);
            showForm(waitingList);
        } catch (IOException e) {
            refreshMenu();
        }
    }

    public void showMessage(String from, String text, String date) {
        if (text.length() > 0 && text.charAt(0) == '\u00a9')
            text = MessageScreens.expandTemplate(text);
        // During a running mode-4 game the text goes to the in-game message screen, otherwise to
        // the contact list as unread.
        if (gameMode == 4 && running)
            MessageScreens.appendMessage(text, date);
        else
            ContactList.addMessage(from, text, date, true, false);
        // vibrate and blink the envelope on the soft key, as ContactList.init does for unread messages
        SoundManager.vibrate();
        GameCanvas.enableAnimation();
        GameScreen2.showMark(0, 0, 30, 306);
        GameCanvas2.instance.repaint();
    }

    public void showNotice(String from, String text) {
        // Dialog 20 is used during a game, 21 otherwise.
        createMessage(running ? 20 : 21, text);
    }

    public void goBack() {
        returnToMenu();
    }

    public void handleCommand(int code, String des) {
        clearRequestTarget();
        // Code 37 completes registration; 38 and 39 keep des as the update URL and show dialog 6
        // or 7; any other code only clears the request target.
        switch (code) {
            case 37:
                onRegistered();
                break;
            case 38:
                updateUrl = des;
                createMessage(6, null);
                break;
            case 39:
                updateUrl = des;
                createMessage(7, null);
        }
    }

    public void onRegistered() {
        // The flag is persisted, and the own player is renamed to the stored user name.
        registered = true;
        settings.putBoolean("isreg", true);
        referralCode = settings.getString("uname", "");
        getSelf().setText(referralCode);
        if (running)
            showGame();
        else {
            if (gameMode == 3)
                menu.buildMultiplayerMenu();
            refreshMenu();
        }
    }

    public void reconnect() {
        // The old link is dropped and the busy flag cleared before logging in again; a running
        // game also announces the return to the server.
        connection.disconnect();
        connection.busy = false;
        String name = settings.getString("uname", "");
        try {
            ((BackendConnection) connection).login(appVersion, 6, serverUrl(), name.toUpperCase(), settings.getString("pswd", ""));
            if (running)
                connection.sendGamerConnect();
        } catch (Exception e) {
            // On failure the state is forced to 1 and the game stopped before the shared error
            // path.
            connection.state = 1;
            running = false;
            onConnectionError();
        }
    }

    public void showNickStatus(boolean free) {
        clearRequestTarget();
        createMessage(13, Strings.lookup(free ? "nick_free" : "nick_taken"));
    }

    /** 401: 1 wrong name or password, 2 name taken, 6 not logged in (the session ends); 3 no such user, 4 game gone. */
    public void handleError(int code, String text) {
        clearRequestTarget();
        if (code == 1 || code == 2 || code == 6)
            connection.disconnect();
        // Code 2 shows dialog 16, codes 1 and 6 dialog 17, anything else dialog 21; code 3, for
        // example, leaves the connection open.
        createMessage(code == 2 ? 16
                : code == 1 || code == 6 ? 17
                : 21, text);
    }

    public void setPlayerFactor(String name, int value) {
        OperatorText p = findPlayer(name);
        if (p != null)
            p.id = value;
    }

    public void showPingForm() {
        startConnecting();
        // Only the low 31 bits of the clock are sent, so the value fits a non-negative int; onPing
        // masks the same way.
        connection.sendPing((int) (System.currentTimeMillis() & 0x7fffffff));
    }

    public void onPing(int sent) {
        clearRequestTarget();
        // With 1000 sent and 1250 now the text ends in "250 ms".
        createMessage(21, Strings.lookup("check_ping") + ": " + ((System.currentTimeMillis() & 0x7fffffff) - sent) + " ms");
    }

    public void notifyChoices(String[] names) {
        ContactList.reorderContacts(names);
    }

    public void playerQuit(String name) {
        playerLeft(name);
    }

    /** In-game data; on Bluetooth the host's first packet starts the joiner's game: 12 and a saved game, or the rules. */
    public void handleAction(byte[] data) {
        // Only the first packet of a Bluetooth game that is not yet running is handled here; every
        // other packet goes to onNetworkMessage.
        if (gameMode == 4 && !running && data.length > 0) {
            byte[] saved = null;
            if (data[0] == 12) {
                saved = new byte[data.length - 1];
                System.arraycopy(data, 1, saved, 0, saved.length);
            } else if (data.length >= 5) {
                // Bytes 1 to 4 are a big-endian total time: 0, 0, 0x75, 0x30 gives 30000.
                totalGameTime = ((data[1] & 0xff) << 24) | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
            }
            connectMode = 2;
            if (saved != null)
                onGameResponse(saved);
            else
                handleGameMode(null);
        } else
            onNetworkMessage(data);
    }

    public void onDevicesFound(Vector names, Vector urls) {
        clearRequestTarget();
        // An empty device list shows the err_conn dialog.
        if (names.size() > 0)
            showForm(new ServerListForm(this, names, urls));
        else
            createMessage(21, Strings.lookup("err_conn"));
    }

    public void handleBytes(byte[] data) {
        onNetworkMessage(data);
    }

    public void updatePlayerTime(String name, Long time) {
        OperatorText p = findPlayer(name);
        if (p != null)
            p.timestamp = time.longValue();
        timerStart = System.currentTimeMillis();
        showClock = true;
        // The clock display is switched on, but the clocks run only while a game is running.
        timerActive = running;
    }

    public void parseConventions(String name, byte[] data) {
        // The requester is kept for dialog 8, which asks about the join.
        ActionDialog.joinRequester = name;
        createMessage(8, name);
    }

    /** Start of a server game for the joiner or the resumer: byte connect mode, then a saved game or nothing. */
    public void parseConventionsUpdate(byte[] data) {
        clearRequestTarget();
        // Data {3} gives connect mode 3 and no saved game; {2, a, b} gives mode 2 and the saved
        // game {a, b}.
        connectMode = data[0];
        byte[] saved = null;
        if (data.length > 1) {
            saved = new byte[data.length - 1];
            System.arraycopy(data, 1, saved, 0, saved.length);
        }
        handleGameMode(saved);
    }

    public void onJoinDeclined(String name) {
        clearRequestTarget();
        createMessage(9, name);
    }

    public void onJoinAccepted(String name) {
        getOpponent().setText(name);
        ((JoinGameHandler) gameSession).onMessage(name);
    }

    public void updateBalance(long balance) {
        clearRequestTarget();
        // The balance is cut to an int; a listening screen takes priority over starting a stake
        // sync.
        getSelf().total = (int) balance;
        if (balanceListener != null)
            balanceListener.show();
        else if (gameSession instanceof JoinGameHandler && JoinGameHandler.gameMode == 2)
            ((JoinGameHandler) gameSession).startSync();
    }

    /** Game over: byte type; UTF winner; UTF loser; byte k; k ints of each score. */
    public void handleGameOver(int status, byte[] score) {
        try {
            // All k scores of the winner come before all k of the loser, not interleaved; a
            // truncated record is ignored and leaves the state unchanged.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(score));
            byte type = in.readByte();
            String first = in.readUTF();
            String second = in.readUTF();
            int k = in.readByte();
            int[] firstScore = new int[k];
            int[] secondScore = new int[k];
            for (int i = 0; i < k; i++)
                firstScore[i] = in.readInt();
            for (int i = 0; i < k; i++)
                secondScore[i] = in.readInt();
            stopTimer();
            state = 5;
            stateTicks = 0;
            createMessage(3, buildResultText(first, second, status, type, firstScore, secondScore));
        } catch (IOException e) {
        }
    }

    public void addTraffic(int bytes) {
        totalTraffic += bytes;
    }

    public String getDeviceInfo() {
        // Platform name, app version and total heap in bytes, separated by "; ".
        return System.getProperty("microedition.platform") + "; " + appVersion + "; " + Runtime.getRuntime().totalMemory() + "\n";
    }

    public int getBackendName() {
        // Reports the subclass's search depth, used as the fourth entry of getPlatformInfo.
        return getSearchDepth();
    }

    public abstract int getSearchDepth();

    public String[] getPlatformInfo() {
        return new String[] {System.getProperty("microedition.platform"), System.getProperty("microedition.locale"),
                midlet.getAppProperty("MIDlet-Name"), String.valueOf(getBackendName()), appVersion};
    }

    public void exitApp() {
        shutdown();
        midlet.notifyDestroyed();
    }

    public void shutdown() {
        running = false;
        // Traffic is saved first; logout happens only on a live connection, and the backlight is
        // stopped only when backlightType is non-zero and the "light" setting, default true, is
        // on.
        settings.putInt("traffic", totalTraffic);
        if (connection != null && connection.state == 2)
            connection.logout();
        SoundManager.pauseAll();
        if (BacklightController.backlightType != 0 && settings.getBoolean("light", true))
            BacklightController.getInstance().stop();
    }

    private void platformRequest(String url) {
        try {
            // A null URL is skipped and any exception from the request is ignored.
            if (url != null)
                midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public void openPlatformUrl() {
        // The application exits after the request even when no update URL was set.
        platformRequest(updateUrl);
        exitApp();
    }

    public void openWebsite() {
        platformRequest(midlet.getAppProperty("MIDlet-Info-URL"));
    }
}

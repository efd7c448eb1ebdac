/*
 * Runs a chess game on top of GameMain. It starts single-device and networked games, turns a
 * from/to square pair into castling, promotion or en passant moves, applies each move to the
 * board, and asks the engine for check, mate or draw. Local moves enter through playMove and the
 * other side's moves through onNetworkMessage. In modes 1 and 2, a worker thread applies the move
 * and feeds a one-byte message back into onNetworkMessage, so both paths end in makeMove.
 * whiteToMove, localIsBlack, the board, the undo history and the SearchThread are shared by all
 * these paths, and resetGame or a deserialized save must set them up before any move. On
 * construction it also migrates saved games from older RecordStores; importSettings and
 * importMessages migrate settings and messages.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ChessGameCanvas extends GameMain implements PartyTimeList {

    public boolean whiteToMove = true; //Сейчас ход белых
    public boolean localIsBlack;       //Локальный игрок играет за черных?

    /**
     * Shared by all instances and reset to 0 at the start of every game path: startNetworkGame,
     * startNewGame and onGameResponse.
     */
    public static int drawOffers;
    /**
     * Number of snapshots in positionHistory that are current. Entries at or past this index are
     * redo states, and undoMove and redoMove move it by one.
     */
    public int historyIndex;
    /**
     * When set, the board view is flipped for a black local side after a game is restored, and
     * after every move in mode 2.
     */
    public static boolean flipEnabled;
    /**
     * Applied moves in play order. The engine is built on this same instance, and undo/redo move
     * entries between its stack and redoMoves.
     */
    public UndoHistory moveSource;
    public ChessBoard board;
    /**
     * Last status from engine.getGameStatus. 2 and 4 end the game, 3 shows a check notice, and
     * while it is 5 makeMove ignores every move.
     */
    public byte gameResult;
    public SearchThread engine;
    /**
     * Indexed by the "diff" setting in getDifficultyTime, so that setting must stay within 0..6.
     */
    public static final int[] timeLimits = {
        10000, 20000, 40000, 60000, 120000, 180000, 300000
    };

    /**
     * Board copies taken at new game start and after each engine reply in mode 1. This is separate
     * from board.positionHistory, which holds position hashes.
     */
    public Vector positionHistory = null;
    /**
     * Moves popped by undoMove, two per step, held until redoMove pushes them back.
     */
    private ObjectStack redoMoves = new ObjectStack();
    /**
     * Set by makeMove after every applied move: true for status 3. mateFlag below is true for
     * status 4.
     */
    public boolean inCheck;
    public boolean mateFlag;
    /**
     * The worker that applies a local move in modes 1 and 2; it clears this field itself once
     * done.
     */
    public static Thread moveThread = null;

    /**
     * Total game time is the chosen party time times 60000. For example, setting 2 picks 10 and
     * gives 600000, while setting 0 picks -1 and gives -60000.
     */
    public ChessGameCanvas(MIDlet midlet) {
        super(midlet);
        GameMain.totalGameTime = partyTimeOptions[settings.getInt("partytime", 0)] * 60000;

        // Импорт сохранённых игр из старых RecordStore
        importSavedGames();
    }

    /**
     * Does nothing unless timerActive. Otherwise it charges elapsed time to the player whose turn
     * the state shows, then repaints.
     */
    public final void updateTimer() {
        if (timerActive) {
            tickClock();
            GameMain.display.repaint();
        }
    }

    public final String getTitle() {
        return null;
    }

    public final String getBuildId() {
        return "7777770000010008000006057028C19";
    }

    /**
     * While a game runs, the background is a new 240x320 image with the current board painted on
     * it; otherwise it is the splash image.
     */
    public final Image getBackground() {
        if (running) {
            Image image = Image.createImage(240, 320);
            board.paint(image.getGraphics());
            return image;
        }
        return GameMain.instance.resources.getImage("splash");
    }

    public final BaseMenu createMenu() {
        return new GameMenu(this);
    }

    public final GameListForm createWaitingList() {
        GameListForm form;
        (form = new GameListForm(null)).backColor = 10781026;
        form.borderColor = 13464864;
        return form;
    }

    public final SaveStore createSaveStore() {
        return new GameSaveData();
    }

    public final GameAddon createAddon() {
        return new ChessAddon();
    }

    public final SettingsMenu createSettingsForm() {
        return new FlipSetting(this);
    }

    public final StatsManager createStats() {
        return new StatsManager();
    }

    /**
     * Copies contacts and messages from records 4 and 5 of the old store into ContactList, then
     * deletes the store. Opening with create set to false throws when the store is absent, so the
     * result is false then. It is true once the store has been read and deleted.
     */
    public final boolean importMessages() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("msgs.db", false)).getNumRecords() > 0) {
                ContactList.contacts = ContactList.contactsFromBytes(store.getRecord(4));
                ContactList.messages = ContactList.messagesFromBytes(store.getRecord(5));
            }

            store.closeRecordStore();
            RecordStore.deleteRecordStore("msgs.db");
            DebugLog.addMessage("Messages & cont. list import successful...");
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public final ActionDialog createMessage(int type, String text) {
        return new DrawDialog(type, text);
    }

    /**
     * Status 833 or 834 gives the draw text for type 2, and otherwise names firstName as winner.
     * Status 835 shows the give-up text only when secondName is the current opponent, else the
     * loss text. Any other status leaves the text empty before scores are added.
     */
    public final String buildResultText(String firstName, String secondName, int status, byte type, int[] firstScore, int[] secondScore) {
        String text = "";
        switch (status) {
            case 833:
                Strings.lookup("t_exp");
                text = type == 2 ? Strings.lookup("draw") : (new StringBuffer()).append(firstName).append(" ").append(Strings.lookup("winp1")).toString();
                break;
            case 834:
                text = type == 2 ? Strings.lookup("draw") : (new StringBuffer()).append(firstName).append(" ").append(Strings.lookup("winp1")).toString();
                break;
            case 835:
                text = secondName.equals(getOpponentName()) ? (new StringBuffer()).append(secondName).append(" ").append(Strings.lookup("enemy_give_up")).toString() : Strings.lookup("loose");
                break;
            default:
        }

        // Only secondScore's length is checked, so both arrays must then hold at least two values.
        // For example, a score of {1500, 3} adds the line "<name>: 1500 (3)".
        if (secondScore.length > 0) {
            text = (new StringBuffer()).append(text).append("\n").append(firstName).append(": ").append(firstScore[0]).append(" (").append(firstScore[1]).append(")").toString();
            text = (new StringBuffer()).append(text).append("\n").append(secondName).append(": ").append(secondScore[0]).append(" (").append(secondScore[1]).append(")").toString();
        }

        return text;
    }

    public final boolean markPlayerReady(String name) {
        super.markPlayerReady(name);
        // Each roster change reloads the black player's label, so the board shows the current
        // name.
        ChessBoard.loadBlackLabel();
        return true;
    }

    public final boolean playerLeft(String name) {
        super.playerLeft(name);
        ChessBoard.loadBlackLabel();
        return true;
    }

    public final boolean playerConnected(String name) {
        super.playerConnected(name);
        SoundManager.vibrate();
        SoundManager.playIndexed(0, 1);
        // In connect modes 1 and 3, a newly connected opponent hands the turn to the local side,
        // unless the state already waits on the opponent (3).
        if ((GameMain.connectMode == 1 || GameMain.connectMode == 3) && state != 3) {
            state = 1;
            stateTicks = 1;
        }

        // Labels can only be reloaded once a board exists; before the first game the board is
        // still null.
        if (this.board != null) {
            ChessBoard.loadWhiteLabel();
            ChessBoard.loadBlackLabel();
        }

        return true;
    }

    public final void refreshAll() {
        ChessBoard.reset();
    }

    public final void refreshBoardView() {
        SoundManager.stopAll();
        Scene.setBackground(this.resources.getImage("field"));
        GameCanvas2.show(this.gameScreen);
        this.gameScreen.onEnter();
    }

    public final boolean handleNotice(String name) {
        super.handleNotice(name);
        ChessBoard.loadBlackLabel();
        return true;
    }

    /**
     * Migrates the old "Settings" and "mc_user" stores into settings and deletes each one. Each
     * block has its own try, so a missing or unreadable first store does not stop the second.
     */
    public final void importSettings() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("Settings", false)).getNumRecords() > 0) {
                byte[] record = store.getRecord(2);
                settings.putBytes("vibra", record);
                record = store.getRecord(3);
                // Only the first byte of the record is kept; the same holds for "diff" below.
                settings.putInt("soundlevel", record[0]);
                record = store.getRecord(4);
                settings.putBytes("flip", record);
                String lang = new String(store.getRecord(5));
                settings.putString("lang", lang);
                record = store.getRecord(6);
                settings.putInt("diff", record[0]);
                record = store.getRecord(7);
                settings.putBytes("isreg", record);
            }

            // A store with no records is still closed and deleted.
            store.closeRecordStore();
            RecordStore.deleteRecordStore("Settings");
            DebugLog.addMessage("Settings import successful...");

        } catch (Exception e) {
        }

        try {
            RecordStore userStore;
            if ((userStore = RecordStore.openRecordStore("mc_user", false)).getNumRecords() > 0) {
                // User name, password, server and port are decoded from UTF bytes, and the traffic
                // count is read as an int from record 7.
                settings.putString("uname", CodecUtils.decodeUtf(userStore.getRecord(2)));
                settings.putString("pswd", CodecUtils.decodeUtf(userStore.getRecord(3)));
                settings.putString("server", CodecUtils.decodeUtf(userStore.getRecord(4)));
                settings.putString("port", CodecUtils.decodeUtf(userStore.getRecord(5)));
                int traffic = CodecUtils.fromBytesInt(userStore.getRecord(7));
                settings.putInt("traffic", traffic);
            }

            userStore.closeRecordStore();
            RecordStore.deleteRecordStore("mc_user");
            DebugLog.addMessage("User data import successful...");
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Copies each of the three old saved-game stores into a PrefStore under keys s0, s1, and so
     * on. Record ids are 1-based, so record 1 becomes "s0". A store is deleted only when it held
     * records, and a failure in one block does not stop the next.
     */
    private void importSavedGames() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("sg_s.db", false)).getNumRecords() > 0) {
                PrefStore target = DataStoreFactory.createDataStore("sg_s", 1, this.sessionFactory.getVersion());

                for (int index = 0; index < store.getNumRecords(); index++) {
                    byte[] record;
                    // A record with no data reads as null and is skipped, which leaves a gap in
                    // the key numbering.
                    if ((record = store.getRecord(index + 1)) != null) {
                        target.putBytes((new StringBuffer()).append("s").append(index).toString(), record);
                    }
                }

                target.close();
                store.closeRecordStore();
                RecordStore.deleteRecordStore("sg_s.db");
                DebugLog.addMessage("Single saved game has been imported...");
            }

        } catch (Exception e) {
        }

        try {
            RecordStore store;
            PrefStore target;
            if ((store = RecordStore.openRecordStore("sg_bt.db", false)).getNumRecords() > 0) {
                target = DataStoreFactory.createDataStore("sg_bt", 1, this.sessionFactory.getVersion());

                for (int index = 0; index < store.getNumRecords(); ++index) {
                    byte[] record;
                    if ((record = store.getRecord(index + 1)) != null) {
                        target.putBytes((new StringBuffer()).append("s").append(index).toString(), record);
                    }
                }

                target.close();
                store.closeRecordStore();
                RecordStore.deleteRecordStore("sg_bt.db");
                DebugLog.addMessage("Bluetooth saved game has been imported...");
            }

        } catch (Exception e) {
        }

        try {
            RecordStore store;
            PrefStore target;
            if ((store = RecordStore.openRecordStore("sg_hs.db", false)).getNumRecords() > 0) {
                target = DataStoreFactory.createDataStore("sg_hs", 1, this.sessionFactory.getVersion());

                for (int index = 0; index < store.getNumRecords(); ++index) {
                    byte[] record;
                    if ((record = store.getRecord(index + 1)) != null) {
                        target.putBytes((new StringBuffer()).append("s").append(index).toString(), record);
                    }
                }

                target.close();
                store.closeRecordStore();
                RecordStore.deleteRecordStore("sg_hs.db");
                DebugLog.addMessage("Hotseat saved game has been imported...");
            }

        } catch (Exception e) {
        }
    }

    /**
     * Sets sides and state for the current connect mode, then builds the game screen. Mode 1
     * starts fresh with the local side white in state 0. Mode 2 starts fresh with the local side
     * black, the board flipped and state 3. Mode 3 restores savedGame and gives the turn by
     * whiteToMove. Mode 4 starts fresh and keeps the current localIsBlack.
     */
    public final void startNetworkGame(byte[] savedGame) {

        drawOffers = 0;
        getSelf().setText(settings.getString("uname", ""));
        switch (GameMain.connectMode) {
            case 1:
                resetTimers();
                this.localIsBlack = false;
                this.whiteToMove = true;
                this.resetGame(true);
                playerLeft(getOpponentName());
                this.state = 0;
                this.stateTicks = 0;
                break;
            case 2:
                resetTimers();
                this.resetGame(false);
                ChessBoard.toggleFlip();
                this.whiteToMove = true;
                this.localIsBlack = true;
                this.state = 3;
                this.stateTicks = 0;
                break;
            case 3:
                this.sessionFactory.deserialize(savedGame);
                this.localIsBlack = this.engine.isMaximizing = false; // the host plays white, the joiner takes black
                playerLeft(getOpponentName());
                if (this.localIsBlack) {
                    if (this.whiteToMove) {
                        this.state = 3;
                        this.stateTicks = 0;
                    } else {
                        this.state = 1;
                        this.stateTicks = 1;
                    }

                    ChessBoard.toggleFlip();
                } else if (this.whiteToMove) {
                    this.state = 1;
                    this.stateTicks = 1;
                } else {
                    this.state = 3;
                    this.stateTicks = 0;
                }
                break;

            case 4:
                SoundManager.vibrate();
                SoundManager.playIndexed(0, 1);
                // resetGame takes whether the local side is white. A black local side starts
                // waiting, with the board flipped.
                this.resetGame(!this.localIsBlack);
                if (this.localIsBlack) {
                    this.state = 3;
                    this.stateTicks = 0;
                    ChessBoard.toggleFlip();
                } else {
                    this.state = 1;
                    this.stateTicks = 1;
                }

                this.whiteToMove = true;
        }
        // Only a restored game counts as loaded. That skips seeding the move lists and shows the
        // loaded notice.
        this.setupGame(savedGame != null);
    }

    /**
     * Builds the cursor, game screen and game thread for a game whose sides and board are already
     * set. A fresh game first seeds both move lists with one empty entry.
     */
    private void setupGame(boolean loaded) {
        if (!loaded) {
            ChessBoard.appendBlackMove(null, null);
            ChessBoard.appendWhiteMove(null, null);
        }
        BoardMover.init(this, 0, 7, this.resources.getSprite("markers"), this.resources.getSprite("pieces"));
        BoardMover.showCursor();
        gameScreen = new GameScreen(this);
        GameCanvas2.show(gameScreen);
        startGameThread();
        gameScreen.onEnter();
        if (loaded) {
            MessageBubble.show(Strings.lookup("loaded"), true);
        }

    }

    /**
     * Starts a single-device game. players must already hold at least one entry: the first is
     * labelled white, and a second is relabelled or created as black.
     */
    public final void startNewGame(byte[] savedGame) {
        this.stats.start(this, null);
        ((OperatorText) this.players.firstElement()).text = Strings.lookup("white");
        if (this.players.size() > 1) {
            ((OperatorText) this.players.elementAt(1)).text = Strings.lookup("black");
        } else {
            OperatorText blackPlayer = new OperatorText(Strings.lookup("black"));
            this.players.addElement(blackPlayer);
        }
        drawOffers = 0;
        // A restored game takes its sides and turn from the saved data. A fresh one resets the
        // board, starts the snapshot history with the opening position, and gives white the first
        // move.
        if (savedGame != null) {
            this.sessionFactory.deserialize(savedGame);
            if (flipEnabled && this.localIsBlack) {
                ChessBoard.toggleFlip();
            }
        } else {
            this.resetGame(true);
            this.positionHistory = new Vector();
            this.historyIndex = 0;
            this.recordPosition();
            this.whiteToMove = true;
            this.localIsBlack = false;
        }
        // Black to move outside mode 2 means the other side moves first, so state 3; mode 2 always
        // hands the turn to whoever holds the device. For example, a saved mode-1 game with black
        // to move resumes in state 3.
        if (!this.whiteToMove && GameMain.gameMode != 2) {
            this.state = 3;
            this.stateTicks = 0;
        } else {
            this.state = 1;
            this.stateTicks = 1;
        }
        this.setupGame(savedGame != null);
    }

    /**
     * Works like startNetworkGame. In connect modes 1 and 3, a restored game gets state 1 when
     * white is to move, and a fresh one waits in state 0. Mode 2 makes the local side black and
     * flips the board whether or not a game was restored.
     */
    public final void onGameResponse(byte[] savedGame) {
        this.stats.start(this, null);
        drawOffers = 0;
        switch (GameMain.connectMode) {
            case 1:
            case 3:
                if (savedGame != null) {
                    this.sessionFactory.deserialize(savedGame);
                    this.localIsBlack = this.engine.isMaximizing = false; // the saved game may be the opponent's
                    if (this.whiteToMove) {
                        this.state = 1;
                        this.stateTicks = 0;
                    } else {
                        this.state = 3;
                        this.stateTicks = 0;
                    }
                } else {
                    resetTimers();
                    this.localIsBlack = false;
                    this.whiteToMove = true;
                    this.resetGame(true);
                    playerLeft(getOpponentName());
                    this.state = 0;
                    this.stateTicks = 0;
                }
                break;
            case 2:
                if (savedGame != null) {
                    this.sessionFactory.deserialize(savedGame);
                    this.localIsBlack = true;
                    this.engine.isMaximizing = true;
                    if (!this.whiteToMove) {
                        this.state = 1;
                        this.stateTicks = 1;
                    } else {
                        this.state = 3;
                        this.stateTicks = 0;
                    }
                } else {
                    this.whiteToMove = true;
                    this.localIsBlack = true;
                    this.resetGame(false);
                    this.state = 3;
                    this.stateTicks = 0;
                }

                ChessBoard.toggleFlip();
        }

        this.setupGame(savedGame != null);
    }

    /**
     * Rewrites a plain from/to move as a special move type when the moving piece and squares call
     * for it, and sets crossed when the target square is occupied. Squares are 0..63, with file =
     * index & 7 and rank = index >> 3. An empty from-square returns the move unchanged.
     */
    public final Connection2 applySpecialMoves(Connection2 move, byte promotion) {
        Square from = move.first;
        Square to = move.second;
        BitPair piece;
        if ((piece = this.board.readPiece(from, null)) == null) {
            return move;
        } else {
            move.crossed = this.board.readPiece(to, null) != null;
            byte fromFile;
            int toRank;
            // Piece code 2 moving two files sideways becomes a TripleLink, whose flag is true when
            // moving toward file 0. For example, index 4 to index 2 gives files 4 and 2, so the
            // flag is true.
            if (piece.high == 2) {
                fromFile = (byte) (from.index & 7);
                byte toFile = (byte) (to.index & 7);
                if (fromFile - 2 == toFile) {
                    return new TripleLink(from, to, true);
                }

                if (fromFile + 2 == toFile) {
                    return new TripleLink(from, to, false);
                }
            } else if (piece.high == 4) {
                // A piece-4 move to rank 7 for white or rank 0 for black becomes a ByteEntry when
                // the engine accepts it or it already carries a promotion code. With no code (-1),
                // the player picks the piece.
                if (((toRank = to.index >> 3) == 7 && this.whiteToMove || toRank == 0 && !this.whiteToMove) && (this.engine.validateUserPly(move) || promotion != -1)) {
                    DebugLog.addMessage((new StringBuffer()).append("moveWhite = ").append(this.whiteToMove).toString());
                    if (promotion == -1) {
                        promotion = PromotionPicker.pickPromotionPiece();
                    }

                    move = new ByteEntry(from, to, promotion, this.board.readPiece(to, null) != null);
                } else {
                    // Взятие на проходе: последний ход соперника был двойным ходом пешки
                    fromFile = (byte) (from.index & 7);
                    int fromRank = from.index >> 3;
                    byte toFile = (byte) (to.index & 7);
                    Connection2 lastMove;
                    if (this.whiteToMove) {
                        // White example: from 36 (rank 4) to 43 (rank 5), after a last move from
                        // 51 to 35 by a piece-4. The taken piece stands on 35, which is to - 8.
                        if (fromRank == 4 && toRank == 5 && 1 == Math.abs(fromFile - toFile) && (lastMove = this.moveSource.peekEvent()) != null && lastMove.first.index == to.index + 8 && lastMove.second.index == to.index - 8 && this.board.readPiece(lastMove.second, null).high == 4) {
                            move = new TargetLink(from, to, new Square(to.index - 8));
                        }
                    } else if (fromRank == 3 && toRank == 2 && 1 == Math.abs(fromFile - toFile) && (lastMove = this.moveSource.peekEvent()) != null && lastMove.first.index + 8 == to.index && lastMove.second.index - 8 == to.index && this.board.readPiece(lastMove.second, null).high == 4) {
                        move = new TargetLink(from, to, new Square(to.index + 8));
                    }
                }
            }

            return move;
        }
    }

    /**
     * Encodes ChessBoard.tryMove as [7, from, to], plus the piece code for a promotion
     * (ByteEntry). Modes 1 and 2 apply the move on a worker thread, then pass a one-byte {7}
     * message through onNetworkMessage to hand over the turn. Modes 3 and 4 send the encoded bytes
     * to the peer first, then apply the move on this thread.
     */
    public final void playMove() {
        byte[] message;
        if (ChessBoard.tryMove instanceof ByteEntry) {
            (message = new byte[4])[3] = ChessBoard.selectedPiece.high;
        } else {
            message = new byte[3];
        }

        message[0] = 7;
        message[1] = (byte) ChessBoard.tryMove.first.index;
        message[2] = (byte) ChessBoard.tryMove.second.index;
        switch (GameMain.gameMode) {
            case 1:
            case 2:
                moveThread = new Thread() {
                    private final ChessGameCanvas owner;

                    {
                        owner = ChessGameCanvas.this;
                    }

                    public final void run() {
                        owner.makeMove(ChessBoard.tryMove);
                        byte[] reply = {7};
                        owner.onNetworkMessage(reply);
                        ChessGameCanvas.moveThread = null;
                    }
                };
                moveThread.start();
                break;
            case 3:
            case 4:
                this.connection.sendData(message);
                this.makeMove(ChessBoard.tryMove);
        }
    }

    /**
     * Passes the turn. When the side now to move is not the local one, the engine searches on this
     * thread. For example, a white local side (localIsBlack false) moves, whiteToMove becomes
     * false, which equals localIsBlack, so the search runs.
     */
    private void switchTurn() {
        this.whiteToMove = !this.whiteToMove;
        if (this.whiteToMove == this.localIsBlack) {
            this.findEngineMove();
        }
    }

    private void findEngineMove() {
        // The best move waits in ChessBoard.engineMove until onNetworkMessage plays it, and the
        // node counter restarts for the next search.
        ChessBoard.engineMove = this.engine.findBestMove();
        this.engine.nodeCount = 0L;
    }

    /**
     * Stores the status for the given side and reports whether it ends the game (4 or 2).
     */
    private boolean evaluateGameState(boolean white) {
        this.gameResult = this.engine.getGameStatus(white);
        return this.gameResult == 4 || this.gameResult == 2;
    }

    /**
     * A piece is local when its low code is 1 and the local side is white, or when its low code is
     * not 1 and the local side is black.
     */
    public final boolean isLocalMove(BitPair piece) {
        return (piece.low == 1) != this.localIsBlack;
    }

    /**
     * Applies one ply: records it, updates the board, hash list and quiet-move counter, evaluates
     * the side now to move, and writes the move into a move list. It then ends the game or passes
     * the turn per game mode. Any exception silently abandons the rest of the step.
     */
    public final void makeMove(Connection2 move) {
        try {
            if (this.gameResult == 5) {
                return;
            }

            ChessBoard.selectedPiece = this.board.readPiece(move.first, null);
            // The counter counts pairs of plies since the last capture or piece-4 move. A reset
            // leaves the switcher false, the next quiet ply sets it true, and the ply after that
            // adds 1. So reset, quiet, quiet gives 1.
            if (!move.crossed && ChessBoard.selectedPiece.high != 4) {
                if (this.board.moveSwitcher) {
                    this.board.moveCounter++;
                }
            } else {
                this.board.moveCounter = 0;
                this.board.moveSwitcher = true;
            }
            this.board.moveSwitcher = !this.board.moveSwitcher;
            // The move is pushed before the board changes and the new hash is appended after, so
            // the move history and hash list grow together.
            this.moveSource.push(move);
            this.board.applyMove(move);
            if (state == 2) {
                BoardMover.hideCursor();
            }

            int hash = this.board.computeHash();
            this.board.positionHistory.addElement(new Integer(hash));
            // whiteToMove still names the side that just moved, so the opposite side is the one
            // evaluated.
            boolean gameOver = this.evaluateGameState(!this.whiteToMove);
            if (this.gameResult == 4) {
                this.mateFlag = true;
            } else {
                this.mateFlag = false;
                if (this.gameResult == 3) {
                    this.inCheck = true;
                    boolean highlight = false;
                    // The check notice is never highlighted in mode 2. In modes 3 and 4 it is
                    // highlighted when the local side moved, otherwise when white moved.
                    switch (GameMain.gameMode) {
                        case 2:
                            highlight = false;
                            break;
                        case 3:
                        case 4:
                            highlight = this.whiteToMove != this.localIsBlack;
                            break;
                        default:
                            highlight = this.whiteToMove;
                    }
                    MessageBubble.show(Strings.lookup("check"), highlight);
                } else {
                    this.inCheck = false;
                }
            }

            // Modes 3 and 4 file each move by local or remote side, with remote moves going to the
            // black list; other modes file by colour.
            switch (GameMain.gameMode) {
                case 3:
                case 4:
                    if (this.whiteToMove == this.localIsBlack) {
                        ChessBoard.appendBlackMove(ChessBoard.selectedPiece, move);
                    } else {
                        ChessBoard.appendWhiteMove(ChessBoard.selectedPiece, move);
                    }
                    break;
                default:
                    if (this.whiteToMove) {
                        ChessBoard.appendWhiteMove(ChessBoard.selectedPiece, move);
                    } else {
                        ChessBoard.appendBlackMove(ChessBoard.selectedPiece, move);
                    }
            }

            if (gameOver) {
                state = 5;
                stateTicks = 0;
                String resultText;
                byte[] result;
                if (this.gameResult == 2) {
                    resultText = Strings.lookup("draw");
                    if (GameMain.gameMode != 3) {
                        // A draw is recorded as -1. Mode 3 neither records results nor shows the
                        // end dialog.
                        result = new byte[]{-1};
                        this.stats.recordResult(result);
                    }
                } else {
                    resultText = Strings.lookup("checkmate");
                    if (GameMain.gameMode != 3) {
                        result = new byte[1];
                        // 0 when white gave mate and 1 when black did, since whiteToMove still
                        // names the mover here.
                        result[0] = (byte) (this.whiteToMove ? 0 : 1);
                        this.stats.recordResult(result);
                    }
                }

                if (GameMain.gameMode != 3) {
                    GameMain.instance.incrementGameCount();
                    this.createMessage(3, resultText);
                }
            } else {
                // Mode 1 waits for the engine in state 3. Mode 2 swaps sides and engine direction,
                // so the next player on the same device moves. Modes 3 and 4 stop the timer after
                // a local move, unless the opponent's mode is 3, then wait in state 3.
                switch (GameMain.gameMode) {
                    case 1:
                        state = 3;
                        stateTicks = 0;
                        this.switchTurn();
                        break;
                    case 2:
                        this.whiteToMove = !this.whiteToMove;
                        this.localIsBlack = !this.localIsBlack;
                        this.engine.isMaximizing = !this.engine.isMaximizing;
                        if (flipEnabled) {
                            ChessBoard.toggleFlip();
                        }
                        break;
                    case 3:
                    case 4:
                        if (getOpponent().mode != 3 && this.whiteToMove != this.localIsBlack) {
                            this.stopTimer();
                        }

                        this.whiteToMove = !this.whiteToMove;
                        state = 3;
                        stateTicks = 0;
                }
            }

            BoardMover.showCursor();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * States 1 and 2 run the local player's clock and state 3 runs the opponent's; any other state
     * runs no clock.
     */
    private void tickClock() {
        String playerName;
        switch (state) {
            case 1:
            case 2:
                playerName = getSelfName();
                break;
            case 3:
                playerName = getOpponentName();
                break;
            default:
                return;
        }

        this.updatePlayerTimer(playerName);
    }

    /**
     * Charges time only on every 18th call: the wall time since timerStart is taken off the
     * player's remaining timestamp, floored at 0, and timerStart restarts. An unknown name is
     * logged without resetting the tick count, so every following call retries.
     */
    private void updatePlayerTimer(String playerName) {
        ++timerTicks;
        if (timerTicks >= 18) {
            OperatorText player;
            if ((player = this.findPlayer(playerName)) == null) {
                DebugLog.addMessage((new StringBuffer()).append("doUpdateTimer(): no player ").append(playerName).toString());
            } else {
                player.timestamp -= System.currentTimeMillis() - timerStart;
                if (player.timestamp < 0L) {
                    player.timestamp = 0L;
                }

                timerStart = System.currentTimeMillis();
                timerTicks = 0;
                ChessBoard.requestClockRedraw();
            }
        }
    }

    /**
     * Dispatches on the first byte. 15 starts a connect-mode-4 game; 100 and 102 end a mode-4 game
     * as a give-up or a draw and record stats. 101 opens dialog 102, and 103 shows the draw_can
     * notice. Any other code, such as {7} from playMove, advances the turn when the state is 2 or
     * 3. Null or empty input is ignored, and true is still returned.
     */
    public final boolean onNetworkMessage(byte[] message) {
        if (message == null || message.length == 0) {
            return true;
        }

        GameCanvas2.setScreenVisible(false);
        SoundManager.vibrate();
        SoundManager.playIndexed(0, 1);
        byte[] result;
        switch (message[0]) {
            case 15:
                GameMain.connectMode = 4;
                this.startNetworkGame(null);
                break;
            case 100:
                if (GameMain.gameMode != 4) {
                    break;
                }

                this.createMessage(3, (new StringBuffer()).append(getOpponentName()).append(" ").append(Strings.lookup("enemy_give_up")).toString());
                result = new byte[1];
                // 1 when the local side is black, otherwise 0.
                result[0] = (byte) (this.localIsBlack ? 1 : 0);
                GameMain.instance.stats.recordResult(result);
                GameMain.instance.incrementGameCount();
                break;
            case 101:
                this.createMessage(102, null);
                break;
            case 102:
                if (GameMain.gameMode != 4) {
                    break;
                }

                this.createMessage(3, Strings.lookup("draw"));
                result = new byte[]{-1};
                this.stats.recordResult(result);
                GameMain.instance.incrementGameCount();
                break;
            case 103:
                MessageBubble.show(Strings.lookup("draw_can"), false);
                break;
            default:
                switch (state) {
                    case 2:
                    case 3:
                        BoardMover.showCursor();
                        switch (GameMain.gameMode) {
                            case 1:
                                // Mode 1 plays the move the engine stored during switchTurn,
                                // highlights its squares, and takes a snapshot for undo.
                                Connection2 bestMove = ChessBoard.engineMove;
                                this.makeMove(bestMove);
                                if (state != 5) {
                                    state = 1;
                                    stateTicks = 1;
                                }

                                int[] fromCell = ChessBoard.toRankFile(bestMove.first.index);
                                int[] toCell = ChessBoard.toRankFile(bestMove.second.index);
                                this.board.setSelection(fromCell[0], fromCell[1], toCell[0], toCell[1]);
                                this.recordPosition();
                                break;
                            case 2:
                                state = 1;
                                stateTicks = 1;
                                break;
                            case 3:
                            case 4:
                                // Peer moves shorter than three bytes or with squares outside
                                // 0..63 are dropped; a fourth byte carries the promotion piece.
                                if (message.length < 3 || message[1] < 0 || message[1] > 63 || message[2] < 0 || message[2] > 63) {
                                    break;
                                }

                                Connection2 received = new Connection2(new Square(message[1]), new Square(message[2]), false);
                                byte promotion = -1;
                                if (message.length == 4) {
                                    promotion = message[3];
                                }

                                // The peer sends only squares, so castling, promotion and en
                                // passant are rebuilt here before the move is applied.
                                received = this.applySpecialMoves(received, promotion);
                                this.makeMove(received);
                                if (state != 5) {
                                    state = 1;
                                    stateTicks = 1;
                                }

                                int[] receivedFrom = ChessBoard.toRankFile(received.first.index);
                                int[] receivedTo = ChessBoard.toRankFile(received.second.index);
                                this.board.setSelection(receivedFrom[0], receivedFrom[1], receivedTo[0], receivedTo[1]);
                        }
                }
        }

        return true;
    }

    public final int getSearchDepth() {
        return 6;
    }

    /**
     * The same total the constructor derived from the party time setting.
     */
    public final long getTimeLimit() {
        return GameMain.totalGameTime;
    }

    public final int getDifficulty() {
        return settings.getInt("diff", 0);
    }

    public final void setDifficulty(int difficulty) {
        settings.putInt("diff", difficulty);
    }

    /**
     * Builds a new undo history, board and engine; the engine is built on this history and board,
     * so the three are replaced together.
     */
    private void resetGame(boolean localIsWhite) {
        this.moveSource = new UndoHistory();
        this.board = new ChessBoard();
        this.board.start(this, false);
        this.engine = new SearchThread(this.moveSource, this.board, !localIsWhite);
    }

    /**
     * Drops any redo snapshots past historyIndex, then appends a copy of the board. For example, 5
     * snapshots with index 3 become 3, then 4 with index 4.
     */
    private void recordPosition() {
        if (this.historyIndex != this.positionHistory.size()) {
            this.positionHistory.setSize(this.historyIndex);
        }

        ChessBoard snapshot = this.board.copyState(true);
        this.positionHistory.addElement(snapshot);
        ++this.historyIndex;
    }

    /**
     * Works in mode 1 only, and never goes back past the first snapshot. It pops the last two
     * plies (reply, then player move) into redoMoves and restores a copy of the previous snapshot,
     * pointing the engine at it. The copy leaves the stored snapshot unchanged.
     */
    public final void undoMove() {
        if (GameMain.gameMode == 1 && this.historyIndex > 1) {
            --this.historyIndex;
            this.redoMoves.push(this.moveSource.stack.pop());
            this.redoMoves.push(this.moveSource.stack.pop());
            this.board = ((ChessBoard) this.positionHistory.elementAt(this.historyIndex - 1)).copyState(true);
            this.engine.position = this.board;
            this.gameScreen.onEnter();
        }

    }

    /**
     * Reverses undoMove. Popping redoMoves twice pushes the player's move and then the reply back
     * in their original order.
     */
    public final void redoMove() {
        if (GameMain.gameMode == 1 && this.historyIndex < this.positionHistory.size()) {
            ++this.historyIndex;
            this.moveSource.stack.push(this.redoMoves.pop());
            this.moveSource.stack.push(this.redoMoves.pop());
            this.board = ((ChessBoard) this.positionHistory.elementAt(this.historyIndex - 1)).copyState(true);
            this.engine.position = this.board;
            this.gameScreen.onEnter();
        }

    }

    /**
     * The "diff" setting picks the entry; a value outside 0..6 throws.
     */
    public final int getDifficultyTime() {
        return timeLimits[settings.getInt("diff", 0)];
    }
}

/*
 * Runs every menu screen on one list. Each build method clears the items, sets the title and
 * entries, records the screen in the static menuState code and attaches fresh commands.
 * onCommandSelected routes the chosen entry by comparing its shown text with localized strings, so
 * an entry behaves the same in any menu that shows it, and menuState decides only the few cases
 * that differ. goToPreviousMenu maps menuState to the screen to rebuild, and previousMenuState
 * remembers where the login screen was opened from. Subclasses supply the help, actions and
 * save-list refresh screens.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public abstract class BaseMenu extends CustomList implements ColorPalette {

    /**
     * Screen codes set in this class: 1 main, 2 multiplayer, 4 login, 10 game, 11 game type, 12
     * Bluetooth, 13 single player, 14 hot seat, 15 slot list built with mode 2, 16 slot list built
     * with any other mode. goToPreviousMenu also handles codes 3, 5 to 9, which no method here
     * sets.
     */
    public static int menuState = 1;
    /**
     * Screen the login menu returns to. Only buildLoginMenu writes it, and it starts at the main
     * menu.
     */
    public static int previousMenuState = 1;
    
    public GameMain game;
    /**
     * The three commands live in fields so that finishMenu can detach the ones from the last build
     * and onCommandSelected can tell which was pressed.
     */
    private Command exitCommand;
    private Command backCommand;
    private Command selectCommand;
    
    public BaseMenu(GameMain game) {
        // The list starts with no title. The main menu is built at once, so the first time the
        // list is shown it holds the main menu.
        super(null);
        this.game = game;
        this.buildMainMenu();
    }

    public final void buildMainMenu() {
        menuState = 1;
        this.removeAllItems();
        this.setTitle(Strings.lookup("menu"));
        this.setWidth(-1);
        this.addTextItem(Strings.lookup("game"), null);
        this.addTextItem(Strings.lookup("msgs"), null);
        this.addTextItem(Strings.lookup("settings"), null);
        this.addTextItem(Strings.lookup("instructions"), null);
        this.addTextItem(Strings.lookup("recommend"), null);
        this.addTextItem(Strings.lookup("minimize"), null);
        this.addTextItem(Strings.lookup("more_g"), null);
        this.addTextItem(Strings.lookup("about"), null);
        // finishMenu runs before the new commands below are created, so it removes the previous
        // build's commands and not these. The main menu gets Exit in place of Back.
        this.finishMenu(80);
        this.exitCommand = new Command(Strings.lookup("exit"), Command.EXIT, 1);
        this.selectCommand = new Command(Strings.lookup("select"), Command.SCREEN, 2);
        this.setCommand(this.exitCommand, 4);
        this.setCommand(this.selectCommand, 2);
    }

	public final void buildSaveMenu(int mode) {
		// Slot rows keep the order 0 to 4 because onCommandSelected stores the selected row index
		// as the slot number. Mode 2 gives state 15, which opens a slot, and any other mode gives
		// 16, which saves into it.
		menuState = mode == 2? 15 : 16;
		this.removeAllItems();
		String title = "";
		String key;
		// The title follows GameMain.gameMode. Mode 3 and unknown modes leave it empty.
		switch(GameMain.gameMode) {
		case 1:
			key = "single_game";
			title = Strings.lookup(key);
			break;
		case 2:
			key = "hot_seat";
			title = Strings.lookup(key);
			break;
		case 4:
			key = "bt";
			title = Strings.lookup(key);
		case 3:
		default:
			break;
		}

		this.setTitle(title);
		this.setWidth(-1);
		Object selection = null;

		for (int slot = 0; slot < 5; slot++) {
			if (this.game.sessionFactory.hasSlot(slot)) {
				this.addItemWithStyle(this.game.sessionFactory.readVersion(slot), 1);
			} else {
				// An empty slot is labelled with its 1-based number, so slot 0 reads as the
				// "empty" text followed by 1.
				this.addItemWithStyle((new StringBuffer()).append(Strings.lookup("empty")).append(" ").append(slot + 1).toString(), 1);
				// In mode 2 empty slots go through checkItem. The other builders use the same call
				// on entries that have nothing behind them, such as no saves or no Bluetooth.
				if (mode == 2) {
					this.checkItem(slot);
				}
			}
		}

		// Mode 2 adds an autosave row at index 5, which is slot 5 itself. It is flagged when that
		// slot is empty. When the slot holds data and slot 0 is empty, the autosave row is
		// selected instead and the scroll goes back to the top.
		if (mode == 2) {
			this.addItemWithStyle(Strings.lookup("autosave"), 1);
			if (!this.game.sessionFactory.hasSlot(5)) {
				this.checkItem(5);
			} else if(!this.game.sessionFactory.hasSlot(0)) {
				this.setSelected(5, true);
				this.scrollOffset = 0;
			}
		}

		// finishMenu isn't called here, so the autosave selection made above isn't reset to row 0.
		this.setTopY(100);
		this.setWidth(-1);
		this.setCommand(new Command(Strings.lookup("back"), Command.BACK, 2), 1);
		this.setCommand(new Command(Strings.lookup("select"), Command.SCREEN, 1), 2);
	}

    public final void buildMultiplayerMenu() {
        menuState = 2;
        this.removeAllItems();
        this.setTitle(Strings.lookup("mult_game"));
        this.setWidth(-1);
        this.addTextItem(Strings.lookup("new"), null);
        this.addTextItem(Strings.lookup("invited_game"), null);
        this.addTextItem(Strings.lookup("saved_game"), null);
        this.addTextItem(Strings.lookup("msgs"), null);
        this.addTextItem(Strings.lookup("traffic"), null);
        this.addTextItem(Strings.lookup("stat"), null);
        this.addTextItem(Strings.lookup("check_ping"), null);
        this.finishMenu(110);
        this.addBackAndSelect();
    }

    public final void buildLoginMenu() {
        // The return target is saved only when login is entered from another screen. Rebuilding
        // login while already on it keeps the original target.
        if(menuState != 4) {
            previousMenuState = menuState;
        }

        menuState = 4;
        this.removeAllItems();
        this.setTitle(Strings.lookup("login"));
        this.setWidth(-1);
        this.addTextItem(Strings.lookup("enter"), null);
        this.addTextItem(Strings.lookup("register"), null);
        this.finishMenu(130);
        this.addBackAndSelect();
    }

    public void buildSinglePlayerMenu() {
        menuState = 13;
        this.removeAllItems();
        this.setTitle(Strings.lookup("single_game"));
        this.setWidth(-1);
        this.addTextItem(Strings.lookup("new"), null);
        this.addTextItem(Strings.lookup("load_game"), null);
        this.addTextItem(Strings.lookup("stat"), null);
        // The load entry is found by its label through indexOfItem and flagged when no save
        // exists.
        if(!this.game.sessionFactory.hasSaves()) {
            this.checkItem(this.indexOfItem(Strings.lookup("load_game")));
        }

        this.finishMenu(130);
        this.addBackAndSelect();
    }

    public final void buildHotSeatMenu() {
        menuState = 14;
        this.removeAllItems();
        this.setTitle(Strings.lookup("hot_seat"));
        this.setWidth(-1);
        this.addTextItem(Strings.lookup("new"), null);
        this.addTextItem(Strings.lookup("load_game"), null);
        this.addTextItem(Strings.lookup("stat"), null);
        if(!this.game.sessionFactory.hasSaves()) {
            this.checkItem(this.indexOfItem(Strings.lookup("load_game")));
        }
        this.finishMenu(130);
        this.addBackAndSelect();
    }

    public final void buildGameMenu() {
        menuState = 10;
        this.removeAllItems();
        this.setTitle(Strings.lookup("game"));
        this.setWidth(-1);
        this.addTextItem(Strings.lookup("mult_game"), null);
        this.addTextItem(Strings.lookup("bt"), null);
        // The Bluetooth entry stays in the list but is flagged when the device lacks support.
        // Later rows keep their positions.
        if(!GameMain.bluetoothSupported) {
            this.checkItem(this.indexOfItem(Strings.lookup("bt")));
        }

        this.addTextItem(Strings.lookup("hot_seat"), null);
        this.addTextItem(Strings.lookup("single_game"), null);
        this.finishMenu(130);
        this.addBackAndSelect();
    }

    public final void buildBtMenu() {
        menuState = 12;
        this.removeAllItems();
        this.setTitle(Strings.lookup("bt"));
        this.setWidth(-1);
        this.addTextItem(Strings.lookup("create_game"), null);
        this.addTextItem(Strings.lookup("join_game"), null);
        this.addTextItem(Strings.lookup("load_game"), null);
        this.addTextItem(Strings.lookup("stat"), null);
        if(!this.game.sessionFactory.hasSaves()) {
            this.checkItem(this.indexOfItem(Strings.lookup("load_game")));
        }

        this.finishMenu(130);
        this.addBackAndSelect();
    }

    public void buildGameTypeMenu() {
        menuState = 11;
        this.removeAllItems();
        this.setTitle(Strings.lookup("gametype"));
        this.setWidth(-1);
        // The three entries set JoinGameHandler.gameMode to 2, 1 and 0 in onCommandSelected.
        this.addTextItem(Strings.lookup("play_jm"), null);
        this.addTextItem(Strings.lookup("play_rat"), null);
        this.addTextItem(Strings.lookup("play_no_rat"), null);
        this.finishMenu(130);
        this.addBackAndSelect();
    }
    
    public abstract void showInstructions();
    public abstract void showActions();
    public abstract void refreshSaveMenu();

    public final void addBackAndSelect() {
        // The fields are replaced. Callers run this after finishMenu, so finishMenu's remove calls
        // still target the commands from the previous build.
        this.backCommand = new Command(Strings.lookup("back"), Command.BACK, 1);
        this.selectCommand = new Command(Strings.lookup("select"), Command.SCREEN, 2);
        this.setCommand(this.backCommand, 1);
        this.setCommand(this.selectCommand, 2);
    }

    /**
     * Sets the list's top position, selects row 0 and detaches whatever back, exit and select
     * commands the last build attached. The caller then adds its own.
     */
    public final void finishMenu(int topY) {
        this.setTopY(topY);
        this.setSelected(0, true);
        this.removeCommand(this.backCommand);
        this.removeCommand(this.exitCommand);
        this.removeCommand(this.selectCommand);
    }

    public final void goToPreviousMenu() {
        // Example: from Bluetooth (12), single player (13) or hot seat (14), Back rebuilds the
        // game menu. From the game menu (10) it rebuilds the main menu. Codes 1, 5, 6, 7 and
        // unknown codes rebuild nothing and only refresh. Each path ends in refreshMenu, except
        // those that return to the game screen.
        switch(menuState) {
        case 1:
        case 5:
        case 6:
        case 7:
        default:
            break;
        case 2:
        case 12:
        case 13:
        case 14:
            this.buildGameMenu();
            break;
        case 3:
            if(this.game.running) {
                this.refreshSaveMenu();
            } else {
                this.buildMainMenu();
            }
            break;
        case 4:
            // Login goes back to where it was opened. Code 11 maps to the multiplayer menu. An
            // unknown source returns to the running game, or else falls through and only refreshes
            // the list.
            switch(previousMenuState) {
            case 1:
                this.buildMainMenu();
                break;
            case 2:
            case 11:
                this.buildMultiplayerMenu();
                break;
            case 10:
                this.buildGameMenu();
                break;
            default:
                if(this.game.running) {
                    this.game.showGame();
                    return;
                }

            }
            break;
        case 8:
            this.game.showGame();
            return;
        case 9:
        case 16:
            this.refreshSaveMenu();
            break;
        case 10:
            this.buildMainMenu();
            break;
        case 11:
            this.buildMultiplayerMenu();
            break;
        // The slot list returns to the menu of the current gameMode. For example, gameMode 2 goes
        // to the hot-seat menu.
        case 15:
            switch(GameMain.gameMode) {
            case 1:
                this.buildSinglePlayerMenu();
                break;
            case 2:
                this.buildHotSeatMenu();
                break;
            case 3:
                this.buildMultiplayerMenu();
                break;
            case 4:
                this.buildBtMenu();
            }
        }

        this.game.refreshMenu();
    }

    public void onCommandSelected(Command command) {
        // Both the list's built-in select and the custom select command lead here. Entries are
        // matched by their displayed text, so their position in the list doesn't matter.
        if(command == List.SELECT_COMMAND || command == this.selectCommand) {
            String itemText = this.getItemText(this.selected);
            switch(menuState) {
            // In slot lists the row index becomes SaveStore.slot before the session is told to
            // open (15) or save (16). Matching by text continues afterwards. A slot label equal to
            // no menu text ends in the final branch without further action.
            case 15:
                SaveStore.slot = this.selected;
                this.game.gameSession.onOpened();
                break;
            case 16:
                SaveStore.slot = this.selected;
                this.game.gameSession.onDone();
            }

            if(itemText.equals(Strings.lookup("mult_game"))) {
                this.game.startNetGame();
            } else if(itemText.equals(Strings.lookup("bt"))) {
                // The Bluetooth entry opens help page 5 in state 3. Elsewhere it needs a nickname,
                // reloaded from the uname setting. An empty name shows the nickname form before
                // the game starts.
                if (menuState==3) {
                    this.game.showInstructions((byte)5);
                } else {
                    game.getSelf().setText(game.settings.getString("uname", ""));
                    if(game.getSelfName().length() == 0) {
                        AuthForm.showNickForm(game);
                    } else {
                        this.game.startJmGame();
                    }
                }
            } else if(itemText.equals(Strings.lookup("single_game"))) {
                // Single player and hot seat each install a new SaveMenu as the session and set
                // gameMode 1 or 2. Later load, save and slot-list title choices depend on these
                // values.
                this.game.gameSession = new SaveMenu(this.game);
                GameMain.gameMode = 1;
                this.buildSinglePlayerMenu();
                this.game.refreshMenu();
            } else if(itemText.equals(Strings.lookup("hot_seat"))) {
                this.game.gameSession = new SaveMenu(this.game);
                GameMain.gameMode = 2;
                this.buildHotSeatMenu();
                this.game.refreshMenu();
            } else if(itemText.equals(Strings.lookup("game"))) {
                this.buildGameMenu();
                this.game.refreshMenu();
            } else if(itemText.equals(Strings.lookup("create_game"))) {
                this.game.gameSession.onClosed();
            } else if(itemText.equals(Strings.lookup("join_game"))) {
                this.game.gameSession.onMessage(null);
            } else if(itemText.equals(Strings.lookup("invited_game"))) {
                // threadMode is set before the session or server call: 1 for invited games, 2 for
                // saved games, 0 for new games.
                JoinGameHandler.threadMode = 1;
                this.game.gameSession.onClosed();
            } else if(itemText.equals(Strings.lookup("saved_game"))) {
                JoinGameHandler.threadMode = 2;
                // The saved-games request is sent only when connectToServer(true) returns true,
                // and it carries the app version.
                if(this.game.connectToServer(true)) {
                    this.game.startConnecting();
                    ((BackendConnection)this.game.connection).requestSavedGames(GameMain.appVersion);
                }

            } else {
                if(itemText.equals(Strings.lookup("load_game"))) {
                    this.game.saveGame(2);
                } else if(itemText.equals(Strings.lookup("play_jm"))) {
                    JoinGameHandler.gameMode = 2;
                    if(this.game.connectToServer(true)) {
                        this.game.startConnecting();
                        GameMain.showForm(this.game.connectingAlert);
                        this.game.connection.requestBalance();
                    }
                } else if(itemText.equals(Strings.lookup("play_rat"))) {
                    JoinGameHandler.gameMode = 1;
                    ((JoinGameHandler)this.game.gameSession).startSync();
                } else if(itemText.equals(Strings.lookup("play_no_rat"))) {
                    JoinGameHandler.gameMode = 0;
                    ((JoinGameHandler)this.game.gameSession).startSync();
                } else if(itemText.equals(Strings.lookup("msgs"))) {
                    ContactList.showContactList();
                } else if (!itemText.equals(Strings.lookup("finish")) && !itemText.equals(Strings.lookup("postpone"))) {
                    if(itemText.equals(Strings.lookup("enter"))) {
                        this.game.showLoginForm();
                    } else if(itemText.equals(Strings.lookup("register"))) {
                        // Registration needs connection.state 2. In any other state message 15 is
                        // shown with the check-connection text.
                        if(this.game.connection.state == 2) {
                            this.game.showRegisterForm();
                        } else {
                            this.game.createMessage(15, Strings.lookup("check_con_not"));
                        }
                    } else if(itemText.equals(Strings.lookup("new"))) {
                        JoinGameHandler.threadMode = 0;
                        this.game.gameSession.onClosed();
                    } else {
                        Object screen;
                        // Only jm_add and more_g build a screen that is shown at the end. Every
                        // other matched entry returns after acting. Text that matches nothing
                        // returns without action.
                        if(itemText.equals(Strings.lookup("jm_add"))) {
                            screen = new MoneyForm(this.game, (byte)3, Strings.lookup("jm_add"));
                        } else if(!itemText.equals(Strings.lookup("finish")) && !itemText.equals(Strings.lookup("postpone"))) {
                            if(itemText.equals(Strings.lookup("settings"))) {
                                this.game.showSettings();
                                return;
                            } else if(itemText.equals(Strings.lookup("instructions"))) {
                                this.showInstructions();
                                return;
                            } else if(itemText.equals(Strings.lookup("control"))) {
                                this.game.showInstructions((byte)1);
                                return;
                            } else if(itemText.equals(Strings.lookup("conventions"))) {
                                this.game.showInstructions((byte)2);
                                return;
                            } else if(itemText.equals(Strings.lookup("net_game"))) {
                                this.game.showInstructions((byte)3);
                                return;
                            } else if(itemText.equals(Strings.lookup("jm_game"))) {
                                this.game.showInstructions((byte)4);
                                return;
                            } else if(itemText.equals(Strings.lookup("about"))) {
                                this.game.showAbout();
                                return;
                            } else if(itemText.equals(Strings.lookup("act"))) {
                                this.showActions();
                                return;
                            } else if(itemText.equals(Strings.lookup("traffic"))) {
                                this.game.showTraffic();
                                return;
                            } else if(itemText.equals(Strings.lookup("stat"))) {
                                // Statistics come from the server in the multiplayer menu (2), and
                                // in state 8 only when gameMode is 3. Everywhere else local stats
                                // are shown.
                                switch(menuState) {
                                case 2:
                                    if(this.game.connectToServer(true)) {
                                        this.game.startConnecting();
                                        this.game.connection.requestStats();
                                    }
                                    break;
                                case 8:
                                    if(GameMain.gameMode == 3) {
                                        if(this.game.connectToServer(true)) {
                                            this.game.startConnecting();
                                            this.game.connection.requestStats();
                                        }
                                    } else {
                                        this.game.showStats(null);
                                    }
                                    break;
                                default:
                                    this.game.showStats(null);
                                }
                                return;
                            } else if(itemText.equals(Strings.lookup("check_ping"))) {
                                if(this.game.connectToServer(true)) {
                                    this.game.showPingForm();
                                }
                                return;
                            } else if(itemText.equals(Strings.lookup("recommend"))) {
                                (new Thread() {
                                	private final BaseMenu menu;
	                                    {
	                                    	menu = BaseMenu.this;
	                                    }
                                    
                                    public final void run() {
                                        this.menu.game.showOrderForm(2);
                                    }
                                }).start();
                                return;
                            } else if(itemText.equals(Strings.lookup("minimize"))) {
                                GameCanvas2.switchedAway = true;
                                GameCanvas2.setScreenVisible(true);
                                return;
                            } else if(!itemText.equals(Strings.lookup("more_g"))) {
                                return;
                            }
                            screen = new GamesMenu(this.game);
                        } else {
                            this.game.createMessage(2, null);
                            return;
                        }
                        GameCanvas2.show(screen);
                    }
                } else {
                    // Precedence makes this (state 3 or 4 and single player) or state 2. In those
                    // cases the player is sent back to move. For example, state 4 in hot seat
                    // (gameMode 2) gets message 2.
                    if((this.game.state == 3 || this.game.state == 4) && GameMain.gameMode == 1 || this.game.state == 2) {
                        MessageBubble.show(Strings.lookup("f_move"), true);
                        this.game.showGame();
                        return;
                    }

                    this.game.createMessage(2, null);
                }

            }
        } else if(command == this.exitCommand) {
            // Exit asks for confirmation through message 1. Back matches only the command kept in
            // backCommand.
            this.game.createMessage(1, null);
        } else if(command == this.backCommand) {
            this.goToPreviousMenu();
        }

    }
    
}

/*
 * Builds and runs the game's confirmation and notice dialogs, chosen by an integer dialog type.
 * The constructor picks the text and the soft commands for that type, calls
 * MessageScreens.saveDraft and then shows the dialog, so building an instance is enough to display
 * it. Types 0 to 21 are handled here. Any other type is filled in by the subclass through
 * prepareContent, and onCommandSelected returns without acting on those types, which leaves them
 * to the subclass override. Each handler drives the shared GameMain set through setGame, which
 * must be called before the first dialog is built.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public abstract class ActionDialog extends ListScreen implements unnamed.Screen {
	/**
	 * Shared by every dialog and subclass. The constructor dereferences it straight away, so
	 * setGame must run first.
	 */
	public static GameMain game;
    public int dialogType;
    /**
     * The type 8 handler reads this as the player whose join request is being answered.
     */
    public static String joinRequester = "";

    public ActionDialog(int dialogType, String text) {
        super(null, true);

		Scene.setBackground(game.getBackground());
        
		// Default area. It is replaced below for type 3 outside mode 4 and for types 14 to 19 and
		// 21.
		setArea(35, 140, 35);
        
		centered = true;
        this.dialogType = dialogType;

		boolean customContent = false;
        switch (dialogType) {
            case 0:
                setText(Strings.lookup("enable_sound"));
                break;

			case 1:
                setText(Strings.lookup("exit_conf"));
                break;

			case 2:
                // In modes 3 and 4 the dialog asks to adjourn rather than finish. Both texts lead
                // to the same type 2 handler in onCommandSelected.
                if (GameMain.gameMode == 3 || GameMain.gameMode == 4)
                    setText(Strings.lookup("adjourn_conf"));
                else
                    setText(Strings.lookup("finish_conf"));
                break;

			case 3:
                // Outside mode 4 the game-over text gets a play-again line and a shorter area. In
                // mode 4 the dialog gets a single OK instead of yes and no, as set below.
                if (GameMain.gameMode != 4) {
                    text = text + "\n\n" + Strings.lookup("more_game");
                    setArea(35, 110, 35);
                }
                setText(text);
                break;

			case 4:
			case 5:
			case 12:
			case 13:
			case 20:
                setText(text);
                break;

			case 6:
                setText(Strings.lookup("reg_update_t"));
                break;

			case 7:
                setText(Strings.lookup("crit_update_t"));
                break;

			case 8:
                // Example: text X gives the join prompt, a newline, then X followed by a question
                // mark.
                setText(Strings.lookup("join") + "\n" + text + "?");
                break;

			case 9:
                setText(text + " " + Strings.lookup("join_decl"));
                break;

			case 10:
                setText(Strings.lookup("req_sent2"));
                break;

			case 11:
                setText(Strings.lookup("wait_ans1"));
                break;

			case 14:
			case 21:
                setArea(35, 120, 35);
                setText(text);
                break;

			case 15:
			case 16:
			case 17:
			case 19:
                // Only type 19 is left-aligned. Otherwise it shares the layout of types 15 to 17.
                if (dialogType == 19)
                    centered = false;
                
				setArea(35, 120, 35);
                setText(text);
                break;

			case 18:
                setArea(35, 120, 35);
                setText(text);
                break;

			// Types outside 0 to 21 are filled in by the subclass, which also sets their commands,
			// so the command block below is skipped for them.
			default:
                prepareContent(dialogType);
                customContent = true;
				break;
        }
        // Command setup is a chain in which the first matching rule wins. The done flag stops the
        // later rules, so type 3 in mode 4 never falls through to yes and no.
        if (!customContent) {
            boolean done = false;
            if (dialogType == 3 && GameMain.gameMode == 4) {
                setCommand(new Command("OK", Command.OK, 1), 2);
                done = true;
            }
            if (!done) {
                // these dialogs close on any key or tap, so they get no commands
                if (dialogType == 10 || dialogType == 20) {
                    done = true;
                }
            }
            if (!done) {
                if (dialogType == 11) {
                    setCommand(new Command(Strings.lookup("cancel"), Command.CANCEL, 1), 1);
                    done = true;
                }
            }
            if (!done) {
                // Notice dialogs that get a single OK in slot 2.
                if (dialogType == 9 || dialogType == 12 || dialogType == 13 || dialogType == 15 || dialogType == 16 || dialogType == 17 || dialogType == 19 || dialogType == 21) {
                    setCommand(new Command("OK", Command.OK, 1), 2);
                    done = true;
                } else
                if (dialogType == 18) {
                    // Type 18 differs from the other single-button dialogs: it puts OK in slot 1
                    // and a buy command in slot 9.
                    setCommand(new Command("OK", Command.OK, 1), 1);
                    setCommand(new Command("buy", Command.SCREEN, 2), 9);
                    done = true;
                }
            }
            // Every type still left gets no in slot 3 and yes in slot 2. These are 0, 1, 2, 3
            // outside mode 4, 4 to 8, and 14.
            if (!done) {
                setCommand(new Command(Strings.lookup("no"), Command.BACK, 2), 3);
                setCommand(new Command(Strings.lookup("yes"), Command.OK, 1), 2);
            }
        }
        // Runs for every type, including the subclass types, before the dialog is shown.
        MessageScreens.saveDraft();

		GameCanvas2.show(this);
    }

    /**
     * Called from this class's constructor for unknown types, so it runs before the subclass's own
     * field initializers. It must set both the text and the commands.
     */
    public abstract void prepareContent(int i);

    public static void setGame(GameMain g) {
        game = g;
    }

    /**
     * Types 10 and 20 have no commands, so any key dismisses them by passing a null command. Their
     * handlers below do not inspect the command.
     */
    public final void onKeyPressed(int keyCode) {
        super.onKeyPressed(keyCode);
        if (dialogType == 10 || dialogType == 20)
            onCommand(null);
    }

    /**
     * Touch input dismisses types 10 and 20 in the same way as a key press.
     */
    public final void onPointerPressed(int x, int y) {
        super.onPointerPressed(x, y);
        if (dialogType == 10 || dialogType == 20)
            onCommand(null);
    }

    /**
     * Dispatches first on the dialog type, then on the command picked. In several cases
     * List.SELECT_COMMAND is treated the same as leftCommand.
     */
    public void onCommandSelected(Command command) {
		switch (dialogType) {
            case 7:
                if (command == List.SELECT_COMMAND || command == leftCommand)
                    game.openPlatformUrl();
                else
                if (command == rightCommand) {
                    game.connection.disconnect();
                    game.refreshMenu();
                }
                break;

			case 11:
                if (command == rightCommand)
                    game.cancelGame(false);
                break;

			case 12:
                if (command == rightCommand)
                    game.cancelGame(true);
                break;

			case 5:
                // The stats form is shown whichever command was picked. Only the left choice
                // resets the stats and rewrites each form row from the new lines.
                if (command == List.SELECT_COMMAND || command == leftCommand) {
                    game.stats.reset();
                    String lines[] = game.stats.getLines();
                    for (int i = 0; i < lines.length; i++)
                        game.statsForm.setItem(i, lines[i], null);

                }
				
				GameCanvas2.show(game.statsForm);
                break;

			case 18:
                if (command == rightCommand) {
                    if (game.running)
                        game.showGame();
                    else {
                        game.menu.buildMainMenu();
                        game.refreshMenu();
                    }
                } else
                if (command == leftCommand)
                    game.openWebsite();
                break;

			case 4:
                if (command == List.SELECT_COMMAND || command == leftCommand) {
                    // The traffic counter is zeroed, row 1 of the traffic form is updated, and the
                    // value is saved. A failed save is only logged, and the traffic form is shown
                    // either way.
                    game.totalTraffic = 0;
                    game.trafficForm.setItem(1,
							Strings.lookup("total")	+ "        " + game.totalTraffic + " " + Strings.lookup("byte") + "\n"
							,null);
                    GameMain.display.refresh();
                    try {
                        game.settings.putInt("traffic", game.totalTraffic);
                    }
                    catch (Exception exception) {
                        DebugLog.addMessage("Can't save traffic! :(");
                    }
                }
                GameCanvas2.show(game.trafficForm);
                break;

			case 14:
                if (command == List.SELECT_COMMAND || command == leftCommand) {
                    // A non-null Restore application property leads to the login form. Otherwise
                    // the login menu is rebuilt and shown.
                    String registered = GameMain.midlet.getAppProperty("Restore");
                    if (registered != null)
                        game.showLoginForm();
                    else {
                        game.menu.buildLoginMenu();
                        game.refreshMenu();
                    }
                } else
                if (command == rightCommand)
                    game.refreshMenu();
                break;

			// Catches every type that has no case of its own, including the subclass types, so an
			// overriding subclass can call super safely.
			default:
				return;

            case 16:
                if (command == rightCommand)
                    game.showRegisterForm();
                break;

			case 6:
                if (command == List.SELECT_COMMAND || command == leftCommand)
                    game.openPlatformUrl();
                else
                if (command == rightCommand)
                    game.onRegistered();
                break;

			case 2:
                if (command == List.SELECT_COMMAND || command == leftCommand)
                    game.cancelGame(true);
                else
                if (command == rightCommand) {
                    game.menu.refreshSaveMenu();
                    game.refreshMenu();
                }
                break;

			case 3:
                // In mode 4 every command ends through onDisconnect. Otherwise the left choice
                // stops the game on a new thread and the right choice cancels it.
                if (GameMain.gameMode == 4)
                    game.onDisconnect(false);
                else
				{
					Thread thread = new Thread() {
                		public final void run() {
                            // "waiting for the answer" first: the server may start the rematch at once
                            if (GameMain.gameMode == 3)
                                game.createMessage(11, null);
                            game.stopGame(true);
                        }
                    };
                    if (command == List.SELECT_COMMAND || command == leftCommand)
	                        thread.start();
                    else
	                    if (command == rightCommand)
	                        game.cancelGame(false);
                }
                break;

			case 15:
                if (command == rightCommand)
                    game.checkConnection();
                break;

			case 8:
                if (command == leftCommand) {
                    // Left and right send different answer codes for the stored requester, and
                    // both return to the game.
                    game.connection.answerJoin(joinRequester, 824);
                    game.showGame();
                } else
                if (command == rightCommand) {
                    game.connection.answerJoin(joinRequester, 823);
                    game.showGame();
                }
                break;

			case 1:
                if (command == List.SELECT_COMMAND || command == leftCommand)
                    game.exitApp();
                else
                if (command == rightCommand)
                    GameMain.showForm(game.menu);
                break;

			case 10:
                GameCanvas2.show(game.waitingList);
                break;

			case 9:
                if (command == rightCommand) {
                    // threadMode is reset before startSync runs. gameSession must be a
                    // JoinGameHandler here or the cast throws.
                    JoinGameHandler.threadMode = 0;
                    ((JoinGameHandler) game.gameSession).startSync();
                }
                break;

			case 13:
                if (command == rightCommand)
                    GameCanvas2.show(game.dialogForm);
                break;

			case 17:
                if (command == rightCommand) {
                    game.menu.buildLoginMenu();
                    game.refreshMenu();
                }
                break;

			case 20:
                game.showGame();
                break;

			case 19:
                game.showGame();
                break;

			case 21:
                game.refreshMenu();
                break;

			case 0:
                if (command == List.SELECT_COMMAND || command == leftCommand) {
                    // Yes writes back the stored level, or 3 when none is stored, which saves the
                    // default, and then applies it. Setting GameLoader.state to 3 releases the
                    // loader, which polls in state 2 while this dialog is open.
                    game.settings.putInt("soundlevel", game.settings.getInt("soundlevel", 3));
                    SoundManager.setAllVolumes(game.settings.getInt("soundlevel", 3));
                    GameLoader.state = 3;
                } else
                if (command == rightCommand) {
                    // No mutes the sound and stores level 0, so the next start skips this dialog
                    // and mutes directly.
                    game.settings.putInt("soundlevel", 0);
                    SoundManager.setAllVolumes(0);
                    GameLoader.state = 3;
                }
                break;
        }
    }
}

/*
 * Adds three in-game dialogs to ActionDialog: type 100 asks to give up, 101 offers a draw, and 102
 * answers the opponent's draw offer. Each dialog gets yes and no commands, and the choice sends a
 * one-byte code over the connection. In mode 4, giving up or accepting a draw also posts a result
 * message, records the result and counts the game.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class DrawDialog extends ActionDialog {
	public DrawDialog(int dialogType, String text) {
        super(dialogType, text);
    }

    /**
     * Runs inside the ActionDialog constructor. An unknown type gets no text but still gets yes in
     * slot 2 and no in slot 3.
     */
    public final void prepareContent(int dialogType) {
        switch (dialogType) {
            case 100:
                setText(Strings.lookup("give_up") + "?");
				break;
            
			case 101:
                setText(Strings.lookup("draw_req"));
				break;
            
			case 102:
                setText(game.getOpponentName() + " " + Strings.lookup("draw_conf"));
				break;

			default:
				break;
        }
        
		setCommand(new Command(Strings.lookup("no"), Command.BACK, 2), 3);
        setCommand(new Command(Strings.lookup("yes"), Command.OK, 1), 2);
    }

    public final void onCommandSelected(Command command) {
    	// The parent returns at once for types 100 to 102, so this call does nothing for them.
    	super.onCommandSelected(command);
        switch (dialogType) {
            case 101:
                if (command == List.SELECT_COMMAND || command == leftCommand) {
                    byte codeAnswer[] = new byte[1];
                    codeAnswer[0] = 101;
                    game.connection.sendBytes(codeAnswer);
                    MessageBubble.show(Strings.lookup("req_sent"), true);
                    // Counts the draw offers sent from this device.
                    ChessGameCanvas.drawOffers++;
                    game.showGame();

					return;
                } else
                if (command == rightCommand) {
                    game.menu.showActions();
                    game.refreshMenu();
					
					return;
                }
				break;

			case 102:
                // Only leftCommand accepts here, not List.SELECT_COMMAND. A select matches neither
                // branch and does nothing.
                if (command == leftCommand) {
                    byte codeAnswer[] = new byte[1];
                    codeAnswer[0] = 102;
                    game.connection.sendBytes(codeAnswer);
                    if (GameMain.gameMode == 4) {
                        game.createMessage(3, Strings.lookup("draw"));
                        codeAnswer = new byte[1];
                        codeAnswer[0] = -1;
                        // -1 is the result byte recorded for a draw.
                        game.stats.recordResult(codeAnswer);
                        game.incrementGameCount();
                    }

					return;
                } else
                if (command == rightCommand) {
                    byte codeAnswer[] = new byte[1];
                    codeAnswer[0] = 103;
                    game.connection.sendBytes(codeAnswer);
                    game.showGame();

					return;
                }
				break;

			case 100:
                if (command == List.SELECT_COMMAND || command == leftCommand) {
                    byte codeAnswer[] = new byte[1];
                    codeAnswer[0] = 100;
                    game.connection.sendBytes(codeAnswer);
                    if (GameMain.gameMode == 4) {
                        game.createMessage(3, Strings.lookup("loose"));
                        codeAnswer = new byte[1];
                        // The loss is recorded as 0 when the local side is black and as 1
                        // otherwise. The cast requires game to be a ChessGameCanvas.
                        codeAnswer[0] = ((ChessGameCanvas) game).localIsBlack ? (byte) 0 : (byte) 1;
                        game.stats.recordResult(codeAnswer);
                        game.incrementGameCount();
                    }

					return;
                } else
                if (command == rightCommand) {
                    game.menu.showActions();
                    game.refreshMenu();

					return;
                }
            
			default:
				break;
		}
    }
}

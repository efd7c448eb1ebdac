/*
 * Runs the board scene of a game: it paints the board, moves the cursor one step per frame and
 * turns fire presses and taps into selections and moves. onFire is a two-step machine: in state 1
 * a tap on one of the player's own pieces selects it and moves to state 2, and in state 2 the
 * chosen square goes to tryMove. The static fullRepaint flag chooses between a whole-board paint
 * and a paint of only the cells marked since the last frame. In game mode 1 a helper thread in
 * moveThread runs the engine search; while it exists, undo, redo and a second search are all
 * refused.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The board scene of a running game: draws the board, moves the cursor and takes the player's moves. */
public final class GameScreen extends GameCanvas {
    /**
     * Static, so it is shared by every instance. onEnter, refresh, onShow and an open message
     * bubble set it; paint clears it after a whole-board paint, and later paints draw only the
     * pending cells.
     */
    private static boolean fullRepaint = true;
    private final ChessGameCanvas chess;

    public GameScreen(ChessGameCanvas game) {
        super(game);
        chess = game;
    }

    /** A cursor step ended: drop the direction keys queued during it. */
    public static void clearPending() {
        // Loops until the queue count reaches zero, one pollKey per queued key, so direction
        // presses made during a step do not start more steps.
        while (queueCount > 0)
            pollKey();
    }

    public void onEnter() {
        fullRepaint = true;
        ChessBoard.loadWhiteLabel();
        ChessBoard.loadBlackLabel();
        BoardMover.showCursor();
        if (GameMain.gameMode == 1 && game.state == 3 && ChessGameCanvas.moveThread == null) {
            // the engine is to move (a loaded game): let it answer
            ChessGameCanvas.moveThread = new Thread() {
                public final void run() {
                    // Runs the search off the UI thread and stores its result where ChessBoard
                    // keeps the engine's move.
                    ChessBoard.engineMove = chess.engine.findBestMove();
                    chess.engine.nodeCount = 0L;
                    // The engine's answer is handed over as a one-byte message through the same
                    // entry point that network messages use.
                    chess.onNetworkMessage(new byte[] {7});
                    // Clearing the thread lets undo, redo and the next engine search run again,
                    // since each checks that moveThread is null.
                    ChessGameCanvas.moveThread = null;
                }
            };
            ChessGameCanvas.moveThread.start();
        }
        GameMain.display.repaint();
    }

    public void refresh() {
        fullRepaint = true;
        GameCanvas2.instance.repaint();
    }

    public void onShow() {
        fullRepaint = true;
    }

    public void updateFrame() {
        super.updateFrame();
        // A step in progress continues with -1; only when the cursor is at rest does the next
        // queued key start a new step.
        if (BoardMover.moving)
            BoardMover.move(-1);
        else if (queueCount > 0)
            BoardMover.move(pollKey());
        // Repaints only while something is changing, so a still board costs no frames.
        if (BoardMover.moving || ChessBoard.hasPendingRepaint() || fullRepaint || animating)
            GameMain.display.repaint();
    }

    public void onKeyPressed(int keyCode) {
        if (GameMain.gameMode == 1 && (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) && game.state == 1 && ChessGameCanvas.moveThread == null) {
            if (keyCode == Canvas.KEY_STAR)
                chess.undoMove();
            else
                chess.redoMove();
            return;
        }
        super.onKeyPressed(keyCode);
    }

    public synchronized void onFire() {
        // Ignores fire on the first tick of a state or while the cursor is still gliding between
        // cells.
        if (game.stateTicks == 0 || BoardMover.moving)
            return;
        // The cursor is in screen cells; flipFile and flipRank map it to the board file and rank
        // used for the square index.
        int x = ChessBoard.flipFile(BoardMover.cursorX);
        int y = ChessBoard.flipRank(BoardMover.cursorY);
        int index = ChessBoard.squareIndex(x, y);
        BitPair piece = chess.board.readPiece(new Square(index), null);
        if (game.state == 1) {
            if (piece != null && chess.isLocalMove(piece)) {
                chess.board.setSelectedPiece(piece, index);
                game.state = 2;
            }
        } else if (game.state == 2) {
            // Result 3 drops the selection and returns to state 1, and result 1 plays the move.
            // Any other result either switches the selection to another of the player's pieces or
            // vibrates.
            int result = chess.board.tryMove(x, y);
            if (result == 3) {
                game.state = 1;
            } else if (result == 1) {
                chess.playMove();
            } else if (piece != null && chess.isLocalMove(piece)) {
                chess.board.setSelectedPiece(piece, index);
            } else {
                SoundManager.vibrate();
            }
        }
        // Marks the cursor cells so that the next partial paint redraws the new highlight.
        BoardMover.markCells(BoardMover.cursorX, BoardMover.cursorY);
        GameMain.display.repaint();
    }

    public void onPointerPressed(int x, int y) {
        // While the bubble is not in state 4, any tap only starts closing it.
        if (MessageBubble.getState() != 4) {
            MessageBubble.beginClose();
            return;
        }
        // The strip below y 296 holds the soft keys: messages at the left under x 40, the menu at
        // the right past x 200.
        if (y > 296 && x < 40) {
            showMessages();
            return;
        }
        if (y > 296 && x > 200) {
            showMenu();
            return;
        }
        // Undo and redo are tap zones in the band from y 293 to 305: x 74 to 95 undoes and x 144
        // to 165 redoes.
        if (GameMain.gameMode == 1 && game.state == 1 && ChessGameCanvas.moveThread == null && y >= 293 && y < 306) {
            if (x >= 74 && x < 96)
                chess.undoMove();
            else if (x >= 144 && x < 166)
                chess.redoMove();
            return;
        }
        // Taps outside the board rectangle, x 8 to 231 and y 32 to 255, are ignored.
        if (game.stateTicks == 0 || x < 8 || x >= 232 || y < 32 || y >= 256 || BoardMover.moving)
            return;
        BoardMover.markCells(BoardMover.cursorX, BoardMover.cursorY);
        // Setting target and cursor to the same cell places the cursor at once, with no glide.
        BoardMover.cursorX = BoardMover.targetX = ChessBoard.pixelToFile(x, false);
        BoardMover.cursorY = BoardMover.targetY = ChessBoard.pixelToRank(y, false);
        // Runs onFire on its own thread; because onFire is synchronized, this call cannot overlap
        // a fire from the keys.
        new Thread() {
            public final void run() {
                onFire();
            }
        }.start();
    }

    public void paint(Graphics g) {
        Graphics screen = g;
        // With an off-screen buffer, drawing goes there and the finished frame is copied to the
        // screen at top-left (anchor 20) at the end.
        if (buffer != null)
            g = buffer.getGraphics();
        if (fullRepaint) {
            fullRepaint = false;
            chess.board.paint(g);
        } else {
            chess.board.paintPending(g);
        }
        BoardMover.paint(g);
        softKey.setFrame(animating && frame > 7 ? 0 : 7); // the messages key blinks as the envelope while unread
        softKey.draw(g, 4, 306);
        softKey.setFrame(6);
        softKey.draw(g, 210, 306);
        if (MessageBubble.getState() != 4) {
            MessageBubble.paint(g);
            // While the bubble is shown, every frame redraws the whole board, so that no part of
            // the bubble stays behind once it closes.
            fullRepaint = true;
        }
        if (buffer != null)
            screen.drawImage(buffer, 0, 0, 20);
    }
}

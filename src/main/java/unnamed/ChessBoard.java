/*
 * Stores a chess position as four 64-bit planes, one per bit of a 4-bit piece code, and draws that
 * position, the player labels, clocks, last-move texts and the captured piece onto a 240x320
 * Graphics. Moves enter through applyMove, which edits the live board and queues changed cells in
 * the static pendingSquares vector, or through withMove, which edits a bare copy without touching
 * drawing state. Drawing is split: paint redraws everything, while paintPending redraws only
 * queued cells and flagged text regions, then clears them. start must run before any painting,
 * because it stores the game canvas and loads the sprites, fonts and pending queue that the static
 * painters use. Position bytes are saved with toBytes and read with readFrom; move bookkeeping
 * uses writeTo and readState.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChessBoard implements GameOptions {
    // Four bit planes: plane 0 holds the colour bit, planes 1..3 hold the piece kind bits
    private long[] bitboards = new long[4];
    /**
     * Set by requestClockRedraw and cleared by paintPending once the clock is redrawn;
     * hasPendingRepaint reports these three flags together with pendingSquares.
     */
    private static boolean clockRedrawPending = false;
    private static boolean namesRedrawPending = false;
    private static boolean moveRedrawPending = false;
    /**
     * When true, cells are mirrored on screen: squareX/squareY replace fileToX/rankToY, file
     * letters run H..A, row numbers run 1..8 from the top, and the label rows swap.
     */
    private static boolean boardFlipped = false;
    /**
     * Not read by any logic in this class; it is copied by copyState, saved by writeTo and
     * restored by readState.
     */
    public boolean moveSwitcher;
    /**
     * Y of the row holding the black name, top clock and black move text; recomputed by
     * updateLabelPositions before each use and always 6 or 270.
     */
    private static int topLabelY;
    /**
     * Y of the white row, the other value of 6 and 270.
     */
    private static int bottomLabelY;
    private static int nameWidth;
    private static int clockWidth;
    /**
     * Copied, saved and reset here; this class never advances it.
     */
    public int moveCounter;
    private static String whiteLabel = "";
    private static String blackLabel = "";
    /**
     * Built by appendWhiteMove from a piece letter, the move's toString and an optional check or
     * mate mark.
     */
    public String moveTextWhite = "";
    public String moveTextBlack = "";
    /**
     * Queue of Point(x, y) grid cells to repaint; filled by addPendingSquare, drained by
     * paintPending, created by start and nulled by reset.
     */
    public static Vector pendingSquares = null;
    /**
     * Holds Integer entries, one per position; isThreefoldRepetition reads every second entry, so
     * one entry must be added per ply.
     */
    public Vector positionHistory;
    /**
     * Shared scratch square whose index is set just before each readPiece/writePiece call; every
     * ChessBoard construction replaces it.
     */
    public static Square squareScratch = null;
    /**
     * Shared scratch BitPair passed to setPair and readPiece to avoid allocating; also replaced on
     * every construction.
     */
    public static BitPair pieceFactory = null;
    private static TiledSprite markerSprite = null;
    private static TiledSprite pieceSprite = null;
    public static TiledSprite hintSprite = null;
    private static FontRenderer smallFont = null;
    private static FontRenderer microFont = null;
    /**
     * Grid cell (x column, y row) of the selected piece, (-1, -1) when none; paintSquare draws
     * this cell with the marker but without its piece.
     */
    private Point selectedSquare;
    /**
     * Grid cell of the validated destination, set by tryMove; its piece is drawn with the marker
     * over it.
     */
    private Point targetSquare;
    public static BitPair selectedPiece = null;
    /**
     * What applyMove found on a move's destination square, null when it was empty; paintCaptured
     * shows it in the 28x28 box at (106, 288).
     */
    public static BitPair capturedPiece = null;
    /**
     * Last move built by tryMove from the selection and the clicked cell, after
     * game.applySpecialMoves has replaced it.
     */
    public static Connection2 tryMove;
    public static Connection2 engineMove;
    private static ChessGameCanvas game = null;

    /**
     * Every construction replaces the two shared static scratch objects, including the board
     * copies made by copy, copyState and readFrom.
     */
    public ChessBoard() {
        ChessBoard.squareScratch = new Square(0);
        ChessBoard.pieceFactory = new BitPair((byte) 0);
    }

    /**
     * With b false a fresh game is set up (start position, empty history, counter 0, no
     * selection); with b true the current position and selection are kept. In both cases the
     * static sprites, labels, background and an empty pending queue are loaded again and the flip
     * is cleared, since statics outlive each board and reset may have nulled them.
     */
    public final void start(final ChessGameCanvas game, final boolean b) {
        ChessBoard.game = game;
        if (!b) {
            this.initStartPosition();
            this.positionHistory = new Vector();
            this.moveCounter = 0;
            this.moveSwitcher = false;
            this.selectedSquare = Point.create(-1, -1);
            this.targetSquare = Point.create(-1, -1);
        }
        ChessBoard.markerSprite = game.resources.getSprite("markers");
        ChessBoard.pieceSprite = game.resources.getSprite("pieces");
        ChessBoard.capturedPiece = null;
        // Pixel widths of the clip boxes cleared before names and clocks are drawn.
        ChessBoard.nameWidth = 80;
        ChessBoard.clockWidth = 68;
        // Fonts load only while null, so they are fetched once and again after reset.
        if (ChessBoard.smallFont == null) {
            ChessBoard.smallFont = game.resources.getFrameSet("f_small");
        }
        if (ChessBoard.microFont == null) {
            ChessBoard.microFont = game.resources.getFrameSet("f_micro");
        }
        ChessBoard.boardFlipped = false;
        ChessBoard.pendingSquares = new Vector();
        loadWhiteLabel();
        loadBlackLabel();
        loadBoardImage();
        // The hint sprite loads only in game mode 1, the only mode in which paint calls
        // paintHints.
        switch (GameMain.gameMode) {
            case 1: {
                ChessBoard.hintSprite = game.resources.getSprite("hints");
                break;
            }
        }
    }

    /**
     * Copies only the four planes; selection, texts and history stay null, so the result suits
     * applyMoveInPlace and mask queries but cannot be painted.
     */
    private Object copy() {
        final ChessBoard chessBoard = new ChessBoard();
        for (int i = 0; i < 4; ++i) {
            chessBoard.bitboards[i] = this.bitboards[i];
        }
        return chessBoard;
    }

    /**
     * With b true it also duplicates the selection points, move texts, counter, switcher and a new
     * history vector holding the same element references; with b false only the planes are copied.
     */
    public final ChessBoard copyState(final boolean b) {
        final ChessBoard chessBoard = new ChessBoard();
        for (int i = 0; i < 4; ++i) {
            chessBoard.bitboards[i] = this.bitboards[i];
        }
        if (b) {
            chessBoard.selectedSquare = Point.create(this.selectedSquare.posX, this.selectedSquare.posY);
            chessBoard.targetSquare = Point.create(this.targetSquare.posX, this.targetSquare.posY);
            chessBoard.moveTextWhite = this.moveTextWhite;
            chessBoard.moveTextBlack = this.moveTextBlack;
            chessBoard.moveCounter = this.moveCounter;
            chessBoard.moveSwitcher = this.moveSwitcher;
            chessBoard.positionHistory = new Vector();
            for (int j = 0; j < this.positionHistory.size(); ++j) {
                chessBoard.positionHistory.addElement(this.positionHistory.elementAt(j));
            }
        }
        return chessBoard;
    }

    /**
     * Clears all 64 squares first so no earlier piece remains, then places pieces. Kinds used: 1
     * queen, 2 king, 3 rook, 4 pawn, 5 bishop, 6 knight, matching notationFor's letters; colour 1
     * fills indices 0..15 and colour 0 fills 48..63.
     */
    private void initStartPosition() {
        for (int i = 0; i < 64; ++i) {
            ChessBoard.squareScratch.index = i;
            this.writePiece(null, ChessBoard.squareScratch);
        }
        // Pawns, one per column j: indices 8..15 for colour 1 and 48..55 for colour 0.
        for (int j = 0; j < 8; ++j) {
            ChessBoard.squareScratch.index = 8 + j;
            this.writePiece(ChessBoard.pieceFactory.setPair((byte) 4, (byte) 1), ChessBoard.squareScratch);
            ChessBoard.squareScratch.index = 48 + j;
            this.writePiece(ChessBoard.pieceFactory.setPair((byte) 4, (byte) 0), ChessBoard.squareScratch);
        }
        // Back rows in the order rook, knight, bishop, queen, king, bishop, knight, rook: indices
        // 0..7 for colour 1, 56..63 for colour 0.
        ChessBoard.squareScratch.index = 0;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 3, (byte) 1), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 1;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 6, (byte) 1), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 2;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 5, (byte) 1), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 3;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 1, (byte) 1), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 4;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 2, (byte) 1), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 5;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 5, (byte) 1), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 6;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 6, (byte) 1), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 7;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 3, (byte) 1), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 56;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 3, (byte) 0), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 57;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 6, (byte) 0), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 58;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 5, (byte) 0), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 59;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 1, (byte) 0), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 60;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 2, (byte) 0), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 61;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 5, (byte) 0), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 62;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 6, (byte) 0), ChessBoard.squareScratch);
        ChessBoard.squareScratch.index = 63;
        this.writePiece(ChessBoard.pieceFactory.setPair((byte) 3, (byte) 0), ChessBoard.squareScratch);
    }

    /**
     * Assembles the three kind bits at the square's index; kind 0 means empty and yields null
     * whatever the colour plane says. Otherwise the code handed on is kind<<1 | colour, e.g. a
     * colour-0 rook (kind 3) at index 63 gives 6. With bitPair null a new BitPair is allocated;
     * otherwise the result comes from bitPair.setFrom.
     */
    public final BitPair readPiece(final Square square, final BitPair bitPair) {
        final int index = square.index;
        final int n = (int)(this.bitboards[1] >> index) & 0x1 | ((int)(this.bitboards[2] >> index) & 0x1) << 1 | ((int)(this.bitboards[3] >> index) & 0x1) << 2;
        if (bitPair == null) {
            if (n == 0) {
                return null;
            }
            return new BitPair((byte)(n << 1 | (int)(this.bitboards[0] >> index & 0x1L)));
        }
        else {
            if (n == 0) {
                return null;
            }
            return bitPair.setFrom((byte)(n << 1 | (int)(this.bitboards[0] >> index & 0x1L)));
        }
    }

    /**
     * Encodes the piece as high<<1 | low (null gives 0, empty) and writes bit i of that code into
     * plane i, setting or clearing each so earlier contents are fully overwritten. Example: high
     * 6, low 1 gives 13, binary 1101, so planes 0, 2 and 3 get the bit and plane 1 is cleared.
     */
    private void writePiece(final BitPair bitPair, final Square square) {
        byte b;
        if (bitPair == null) {
            b = 0;
        }
        else {
            b = (byte)(bitPair.high << 1 | bitPair.low);
        }
        final long n = 1L << square.index;
        final long n2 = ~n;
        // Spread the four code bits over the four bit planes
        for (int i = 0; i < 4; ++i) {
            if ((b & 0x1) != 0x0) {
                this.bitboards[i] |= n;
            }
            else {
                this.bitboards[i] &= n2;
            }
            b >>= 1;
        }
    }

    /**
     * Updates the live board and queues the extra cells it changes beyond the move's own two; the
     * destination's prior content goes to capturedPiece. Precondition: connection2.first holds a
     * piece, since its low field is read for castling and for ByteEntry moves.
     */
    public final void applyMove(final Connection2 connection2) {
        BitPair bitPair = this.readPiece(connection2.first, null);
        // Read before any write, because the destination is overwritten below.
        ChessBoard.capturedPiece = this.readPiece(connection2.second, null);
        if (connection2 instanceof TripleLink) {
            // Castling base: colour 1 uses indices 0..7, colour 0 uses 56..63.
            final int n = (bitPair.low > 0) ? 0 : 56;
            int n3;
            // Queen side moves the king to base+2 and the rook from base+0 to base+3 through a
            // nested applyMove, which also replaces capturedPiece with what stood on base+3. The
            // other side moves the king to base+6 and the rook from base+7 to base+5; e.g. colour
            // 0 puts the king on 62 and the rook from 63 on 61.
            if (((TripleLink) connection2).queenSide) {
                ChessBoard.squareScratch.index = n + 2;
                this.writePiece(bitPair, ChessBoard.squareScratch);
                this.applyMove(new Connection2(new Square(n + 0), new Square(n + 3), false));
                // Only the rook's source and target cells are queued here; the king's squares are
                // not.
                final int[] rankFile = toRankFile(n + 0);
                addPendingSquare(rankFile[0], rankFile[1], false);
                n3 = n + 3;
            }
            else {
                ChessBoard.squareScratch.index = n + 6;
                this.writePiece(bitPair, ChessBoard.squareScratch);
                this.applyMove(new Connection2(new Square(n + 7), new Square(n + 5), false));
                final int[] rankFile2 = toRankFile(n + 7);
                addPendingSquare(rankFile2[0], rankFile2[1], false);
                n3 = n + 5;
            }
            final int[] rankFile3 = toRankFile(n3);
            addPendingSquare(rankFile3[0], rankFile3[1], false);
        }
        else if (connection2 instanceof ByteEntry) {
            // The piece landing on the destination takes the entry's kind but keeps the mover's
            // colour.
            this.writePiece(ChessBoard.pieceFactory.setPair(((ByteEntry)connection2).kind, bitPair.low), connection2.second);
        }
        else {
            this.writePiece(bitPair, connection2.second);
            // The target square is emptied and queued as well, so a removed piece need not stand
            // on the destination; capturedPiece still reflects only the destination.
            if (connection2 instanceof TargetLink) {
                final Square target = ((TargetLink)connection2).target;
                this.writePiece(null, target);
                final int[] rankFile4 = toRankFile(target.index);
                addPendingSquare(rankFile4[0], rankFile4[1], false);
            }
        }
        // The source is cleared last; for castling this empties the king's start square.
        this.writePiece(null, connection2.first);
    }

    /**
     * Makes the same board edits as applyMove but leaves capturedPiece and pendingSquares
     * untouched, so edits on copies do not affect the screen.
     */
    private void applyMoveInPlace(final Connection2 connection2) {
        final BitPair pieceAt = this.readPiece(connection2.first, null);
        if (connection2 instanceof TripleLink) {
            final int n = (pieceAt.low > 0) ? 0 : 56;
            if (((TripleLink) connection2).queenSide) {
                ChessBoard.squareScratch.index = n + 2;
                this.writePiece(pieceAt, ChessBoard.squareScratch);
                this.applyMoveInPlace(new Connection2(new Square(n + 0), new Square(n + 3), false));
            }
            else {
                ChessBoard.squareScratch.index = n + 6;
                this.writePiece(pieceAt, ChessBoard.squareScratch);
                this.applyMoveInPlace(new Connection2(new Square(n + 7), new Square(n + 5), false));
            }
        }
        else if (connection2 instanceof ByteEntry) {
            this.writePiece(ChessBoard.pieceFactory.setPair(((ByteEntry)connection2).kind, pieceAt.low), connection2.second);
        }
        else {
            this.writePiece(pieceAt, connection2.second);
            if (connection2 instanceof TargetLink) {
                this.writePiece(null, ((TargetLink)connection2).target);
            }
        }
        this.writePiece(null, connection2.first);
    }

    /**
     * Returns a new plane-only board with the move applied; this board stays unchanged.
     */
    public final ChessBoard withMove(final Connection2 connection2) {
        final ChessBoard chessBoard = (ChessBoard)this.copy();
        chessBoard.applyMoveInPlace(connection2);
        return chessBoard;
    }

    public final long bitsMatching(final int n) {
        // n is a full 4-bit code (kind<<1 | colour): each plane is taken as is where n has a 1 and
        // inverted where it has a 0, so the AND keeps squares whose code equals n exactly.
        // Example: n = 0x8 | 1 = 9 selects colour-1 pawns; n = 0 selects empty squares whose
        // colour bit is 0.
        return (((n & 0x1) != 0x0) ? this.bitboards[0] : (~this.bitboards[0])) & (((n & 0x2) != 0x0) ? this.bitboards[1] : (~this.bitboards[1])) & (((n & 0x4) != 0x0) ? this.bitboards[2] : (~this.bitboards[2])) & (((n & 0x8) != 0x0) ? this.bitboards[3] : (~this.bitboards[3]));
    }

    public final long emptyMask() {
        // Empty means all three kind planes are 0; the colour plane is ignored.
        return ~(this.bitboards[1] | this.bitboards[2] | this.bitboards[3]);
    }

    public final long colorMask(final boolean b) {
        // Occupied squares whose colour bit equals b, with true meaning colour 1.
        return (this.bitboards[1] | this.bitboards[2] | this.bitboards[3]) & (b ? this.bitboards[0] : (~this.bitboards[0]));
    }

    /**
     * Full repaint in fixed order; the clip goes back to the full screen after the cells because
     * paintSquare leaves it on the last cell drawn.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        Scene.drawBackground(graphics);
        for (byte b = 0; b < 8; ++b) {
            for (byte b2 = 0; b2 < 8; ++b2) {
                paintSquare(graphics, b2, b);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        paintRankLabels(graphics);
        paintFileLabels(graphics);
        paintPlayerNames(graphics);
        if (ChessBoard.game.showClock) {
            paintClock(graphics);
        }
        paintMoveText(graphics);
        if (GameMain.gameMode == 1) {
            paintHints(graphics);
        }
        paintCaptured(graphics);
    }

    /**
     * Incremental repaint: queued cells are drawn and the queue emptied, and each flagged text
     * region is redrawn and its flag cleared. The captured box is redrawn every time.
     */
    public final void paintPending(final Graphics graphics) {
        if (!ChessBoard.pendingSquares.isEmpty()) {
            for (int i = 0; i < ChessBoard.pendingSquares.size(); ++i) {
                final Point point = (Point)ChessBoard.pendingSquares.elementAt(i);
                this.paintSquare(graphics, point.posX, point.posY);
            }
            ChessBoard.pendingSquares.removeAllElements();
            graphics.setClip(0, 0, 240, 320);
        }
        if (ChessBoard.namesRedrawPending) {
            paintPlayerNames(graphics);
            ChessBoard.namesRedrawPending = false;
        }
        if (ChessBoard.moveRedrawPending) {
            paintMoveText(graphics);
            ChessBoard.moveRedrawPending = false;
        }
        if (ChessBoard.clockRedrawPending) {
            paintClock(graphics);
            ChessBoard.clockRedrawPending = false;
        }
        paintCaptured(graphics);
    }

    /**
     * Restores the background of the box at (106, 288) and, when a piece was captured, draws it
     * with sprite state 0 for colour 1, state 1 for colour 0 and frame kind-1.
     */
    private static void paintCaptured(final Graphics graphics) {
        if (ChessBoard.capturedPiece != null) {
            if (ChessBoard.capturedPiece.low > 0) {
                ChessBoard.pieceSprite.setState(0);
            }
            else {
                ChessBoard.pieceSprite.setState(1);
            }
            ChessBoard.pieceSprite.setFrame(ChessBoard.capturedPiece.high - 1);
            graphics.setClip(106, 288, 28, 28);
            Scene.drawBackground(graphics);
            graphics.setClip(0, 0, 240, 320);
            ChessBoard.pieceSprite.draw(graphics, 106, 288);
        }
        else {
            graphics.setClip(106, 288, 28, 28);
            Scene.drawBackground(graphics);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * n and n2 are board column and row, with row 0 holding indices 56..63; flipping changes only
     * where the cell is drawn. The cell's clip is set and its background restored, the piece is
     * drawn unless this is the selected cell, and the marker is drawn on the selected or target
     * cell.
     */
    private void paintSquare(final Graphics graphics, final int n, final int n2) {
        // The cursor is kept in screen coordinates, so the cell is mapped through
        // flipFile/flipRank; when it matches, BoardMover must redraw the cursor the background is
        // about to cover.
        if (flipFile(n) == BoardMover.cursorX && flipRank(n2) == BoardMover.cursorY) {
            BoardMover.needsRedraw = true;
        }
        int squareX;
        int squareY;
        if (ChessBoard.boardFlipped) {
            squareX = squareX(n);
            squareY = squareY(n2);
        }
        else {
            squareX = fileToX(n);
            squareY = rankToY(n2);
        }
        graphics.setClip(squareX, squareY, 28, 28);
        Scene.drawBackground(graphics);
        if (n != this.selectedSquare.posX || n2 != this.selectedSquare.posY) {
            ChessBoard.squareScratch.index = squareIndex(n, n2);
            final BitPair pieceAt = this.readPiece(ChessBoard.squareScratch, ChessBoard.pieceFactory);
            if (pieceAt != null) {
                if (pieceAt.low > 0) {
                    ChessBoard.pieceSprite.setState(0);
                }
                else {
                    ChessBoard.pieceSprite.setState(1);
                }
                ChessBoard.pieceSprite.setFrame(pieceAt.high - 1);
                ChessBoard.pieceSprite.draw(graphics, squareX, squareY);
            }
            // Non-target cells stop here; the target falls through so its marker lands over its
            // piece.
            if (n != this.targetSquare.posX || n2 != this.targetSquare.posY) {
                return;
            }
        }
        // Selected or target square: draw the marker
        ChessBoard.markerSprite.setState(0);
        ChessBoard.markerSprite.setFrame(0);
        ChessBoard.markerSprite.draw(graphics, squareX, squareY);
    }

    private static void loadBoardImage() {
        // The "field" image becomes the background that every region clear repaints from.
        Scene.setBackground(ChessBoard.game.resources.getImage("field"));
    }

    /**
     * Moves the selection to (posX, posY) and queues the old and new cells. The target moves only
     * when both posX2 and posY2 differ from -1, so passing -1 keeps the previous target; a -1 cell
     * is dropped by addPendingSquare.
     */
    public final void setSelection(final int posX, final int posY, final int posX2, final int posY2) {
        final int posX3 = this.selectedSquare.posX;
        final int posY3 = this.selectedSquare.posY;
        this.selectedSquare.posX = posX;
        this.selectedSquare.posY = posY;
        addPendingSquare(posX3, posY3, false);
        addPendingSquare(posX, posY, false);
        final int posX4 = this.targetSquare.posX;
        final int posY4 = this.targetSquare.posY;
        if (posX2 != -1 && posY2 != -1) {
            this.targetSquare.posX = posX2;
            this.targetSquare.posY = posY2;
            addPendingSquare(posX4, posY4, false);
            addPendingSquare(posX2, posY2, false);
        }
    }

    /**
     * Column letters at x = 18 + 28n on rows y 23 and 256, e.g. column 2 at x 74.
     */
    private static void paintFileLabels(final Graphics graphics) {
        int n = 0;
        if (!ChessBoard.boardFlipped) {
            for (char c = 'A'; c <= 'H'; ++c, ++n) {
                ChessBoard.microFont.drawString(graphics, n * 28 + 8 + 10, 23, "" + c);
                ChessBoard.microFont.drawString(graphics, n * 28 + 8 + 10, 256, "" + c);
            }
        }
        else {
            for (char c2 = 'H'; c2 >= 'A'; --c2, ++n) {
                ChessBoard.microFont.drawString(graphics, n * 28 + 8 + 10, 23, "" + c2);
                ChessBoard.microFont.drawString(graphics, n * 28 + 8 + 10, 256, "" + c2);
            }
        }
    }

    /**
     * Row numbers at x 1 and 234, y = 42 + 28b; unflipped, row b shows 8-b so the top row reads 8,
     * while flipped it shows b+1.
     */
    private static void paintRankLabels(final Graphics graphics) {
        for (byte b = 7; b >= 0; --b) {
            ChessBoard.microFont.drawString(graphics, 1, b * 28 + 32 + 10, "" + (ChessBoard.boardFlipped ? (b + 1) : (8 - b)));
            ChessBoard.microFont.drawString(graphics, 234, b * 28 + 32 + 10, "" + (ChessBoard.boardFlipped ? (b + 1) : (8 - b)));
        }
    }

    /**
     * The black label goes in the top slot and the white label in the bottom one, each in an
     * 80-pixel box at x 8 whose background is restored first.
     */
    private static void paintPlayerNames(final Graphics graphics) {
        final int baseLine = ChessBoard.smallFont.baseLine();
        updateLabelPositions();
        graphics.setClip(8, topLabelY, ChessBoard.nameWidth, baseLine);
        Scene.drawBackground(graphics);
        ChessBoard.smallFont.drawString(graphics, 8, topLabelY, ChessBoard.blackLabel.toUpperCase());
        graphics.setClip(8, bottomLabelY + 1, ChessBoard.nameWidth, baseLine);
        Scene.drawBackground(graphics);
        ChessBoard.smallFont.drawString(graphics, 8, bottomLabelY, ChessBoard.whiteLabel.toUpperCase());
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Move texts go in 80-pixel boxes at x 156, offset by CodecUtils.halfDifference of the text
     * width and 80; they are read from the game's board rather than from any instance.
     */
    private static void paintMoveText(final Graphics graphics) {
        final int baseLine = ChessBoard.smallFont.baseLine();
        updateLabelPositions();
        graphics.setClip(156, topLabelY, 80, baseLine);
        Scene.drawBackground(graphics);
        ChessBoard.smallFont.drawString(graphics, 156 + CodecUtils.halfDifference(ChessBoard.smallFont.stringWidth(ChessBoard.game.board.moveTextBlack), 80), topLabelY, ChessBoard.game.board.moveTextBlack);
        graphics.setClip(156, bottomLabelY + 1, 80, baseLine);
        Scene.drawBackground(graphics);
        ChessBoard.smallFont.drawString(graphics, 156 + CodecUtils.halfDifference(ChessBoard.smallFont.stringWidth(ChessBoard.game.board.moveTextWhite), 80), bottomLabelY, ChessBoard.game.board.moveTextWhite);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Clocks sit at x 88 in clockWidth boxes: top slot from getTopClock, bottom from
     * getBottomClock, both formatted by CodecUtils.formatDuration.
     */
    private static void paintClock(final Graphics graphics) {
        final int baseLine = ChessBoard.smallFont.baseLine();
        updateLabelPositions();
        graphics.setClip(88, topLabelY, ChessBoard.clockWidth, baseLine);
        Scene.drawBackground(graphics);
        ChessBoard.smallFont.drawString(graphics, 88, topLabelY, CodecUtils.formatDuration(ChessBoard.game.getTopClock()));
        graphics.setClip(88, bottomLabelY + 1, ChessBoard.clockWidth, baseLine);
        Scene.drawBackground(graphics);
        ChessBoard.smallFont.drawString(graphics, 88, bottomLabelY, CodecUtils.formatDuration(ChessBoard.game.getBottomClock()));
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Two hint frames drawn at (74, 293) and (144, 293), either side of the captured box at x 106.
     */
    private static void paintHints(final Graphics graphics) {
        ChessBoard.hintSprite.setState(0);
        ChessBoard.hintSprite.setFrame(0);
        ChessBoard.hintSprite.draw(graphics, 74, 293);
        ChessBoard.hintSprite.setFrame(1);
        ChessBoard.hintSprite.draw(graphics, 144, 293);
    }

    /**
     * Puts the black row at 6 and the white row at 270 by default. In mode 2 only boardFlipped
     * swaps them; in other modes they swap when exactly one of localIsBlack and boardFlipped is
     * true, e.g. local black and not flipped gives top 270, bottom 6.
     */
    private static void updateLabelPositions() {
        switch (GameMain.gameMode) {
            case 2: {
                if (ChessBoard.boardFlipped) {
                    ChessBoard.topLabelY = 270;
                    ChessBoard.bottomLabelY = 6;
                    break;
                }
                ChessBoard.topLabelY = 6;
                ChessBoard.bottomLabelY = 270;
                break;
            }
            default: {
                if (!ChessBoard.game.localIsBlack) {
                    if (ChessBoard.boardFlipped) {
                        ChessBoard.topLabelY = 270;
                        ChessBoard.bottomLabelY = 6;
                        break;
                    }
                    ChessBoard.topLabelY = 6;
                    ChessBoard.bottomLabelY = 270;
                    break;
                }
                else {
                    if (ChessBoard.boardFlipped) {
                        ChessBoard.topLabelY = 6;
                        ChessBoard.bottomLabelY = 270;
                        break;
                    }
                    ChessBoard.topLabelY = 270;
                    ChessBoard.bottomLabelY = 6;
                    break;
                }
            }
        }
    }

    /**
     * Modes 1 and 2 use the localized word, modes 3 and 4 the player's own name; other modes keep
     * the previous label. The names are flagged for redraw in every case.
     */
    public static void loadWhiteLabel() {
        switch (GameMain.gameMode) {
            case 1:
            case 2: {
                ChessBoard.whiteLabel = Strings.lookup("white");
                break;
            }
            case 3:
            case 4: {
                ChessBoard.whiteLabel = ChessBoard.game.getSelfName();
                break;
            }
        }
        requestNamesRedraw();
    }

    /**
     * Same as loadWhiteLabel, except modes 3 and 4 take the opponent's display name.
     */
    public static void loadBlackLabel() {
        switch (GameMain.gameMode) {
            case 1:
            case 2: {
                ChessBoard.blackLabel = Strings.lookup("black");
                break;
            }
            case 3:
            case 4: {
                ChessBoard.blackLabel = ChessBoard.game.getOpponent().display;
                break;
            }
        }
        requestNamesRedraw();
    }

    /**
     * Writes to the game's board: the notationFor letter plus the move's toString, then "+" when
     * game.inCheck, else "#" when game.mateFlag, so with both set only "+" is added. Example: kind
     * 6 gives an "N" prefix. A null move clears the text.
     */
    public static void appendWhiteMove(final BitPair bitPair, final Connection2 connection2) {
        if (connection2 != null) {
            ChessBoard.game.board.moveTextWhite = notationFor(bitPair.high, connection2) + connection2.toString();
            if (ChessBoard.game.inCheck) {
                final ChessBoard board = ChessBoard.game.board;
                board.moveTextWhite += "+";
            }
            else if (ChessBoard.game.mateFlag) {
                final ChessBoard board2 = ChessBoard.game.board;
                board2.moveTextWhite += "#";
            }
        }
        else {
            ChessBoard.game.board.moveTextWhite = "";
        }
        requestMoveRedraw();
    }

    /**
     * Black counterpart of appendWhiteMove, writing moveTextBlack with the same prefix and suffix
     * rules.
     */
    public static void appendBlackMove(final BitPair bitPair, final Connection2 connection2) {
        if (connection2 != null) {
            ChessBoard.game.board.moveTextBlack = notationFor(bitPair.high, connection2) + connection2.toString();
            if (ChessBoard.game.inCheck) {
                final ChessBoard board = ChessBoard.game.board;
                board.moveTextBlack += "+";
            }
            else if (ChessBoard.game.mateFlag) {
                final ChessBoard board2 = ChessBoard.game.board;
                board2.moveTextBlack += "#";
            }
        }
        else {
            ChessBoard.game.board.moveTextBlack = "";
        }
        requestMoveRedraw();
    }

    /**
     * Layout: four planes via CodecUtils.toBytesLong (readFrom reads them back as 8 bytes each),
     * one byte each for the selected and target cells, then the white and black move texts. An
     * IOException leaves the result null.
     */
    public final byte[] toBytes() {
        final byte[] array = new byte[1];
        byte[] byteArray = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < 4; ++i) {
                byteArrayOutputStream.write(CodecUtils.toBytesLong(this.bitboards[i]));
            }
            // Square coordinates packed as low nibble x, high nibble y
            array[0] = (byte)this.selectedSquare.posX;
            final byte[] array2 = array;
            final int n = 0;
            // Example: x 3 and y 6 pack to 3 | 0x60 = 0x63.
            array2[n] |= (byte)(this.selectedSquare.posY << 4);
            byteArrayOutputStream.write(array);
            array[0] = (byte)this.targetSquare.posX;
            final byte[] array3 = array;
            final int n2 = 0;
            array3[n2] |= (byte)(this.targetSquare.posY << 4);
            byteArrayOutputStream.write(array);
            CodecUtils.writeString(byteArrayOutputStream, this.moveTextWhite);
            CodecUtils.writeString(byteArrayOutputStream, this.moveTextBlack);
            byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        }
        catch (IOException ex) {}
        return byteArray;
    }

    /**
     * Reverses toBytes, except in mode 4 with connectMode 2, where the first stored string becomes
     * the black text and the second the white. Coordinates decode as nibbles, so each ends up in
     * 0..15. On IOException the partly filled board is returned; the counter is 0 and the history
     * is empty.
     */
    public static final ChessBoard readFrom(final DataInputStream dataInputStream) {
        final ChessBoard chessBoard = new ChessBoard();
        final byte[] array = new byte[8];
        try {
            for (int i = 0; i < 4; ++i) {
                dataInputStream.readFully(array, 0, 8);
                chessBoard.bitboards[i] = CodecUtils.fromBytesLong(array);
            }
            final byte byte1 = dataInputStream.readByte();
            chessBoard.selectedSquare = Point.create(byte1 & 0xF, (byte1 & 0xF0) >> 4);
            final byte byte2 = dataInputStream.readByte();
            chessBoard.targetSquare = Point.create(byte2 & 0xF, (byte2 & 0xF0) >> 4);
            if (GameMain.gameMode == 4 && GameMain.connectMode == 2) {
                chessBoard.moveTextBlack = CodecUtils.readString(dataInputStream);
                chessBoard.moveTextWhite = CodecUtils.readString(dataInputStream);
            }
            else {
                chessBoard.moveTextWhite = CodecUtils.readString(dataInputStream);
                chessBoard.moveTextBlack = CodecUtils.readString(dataInputStream);
            }
            chessBoard.positionHistory = new Vector();
        }
        catch (IOException ex) {}
        return chessBoard;
    }

    /**
     * Letters by kind: 1 Q, 2 K, 3 R, 5 B, 6 N; kind 4, unknown kinds and a king move given as a
     * TripleLink give "".
     */
    private static String notationFor(final byte b, final Connection2 connection2) {
        String s = "";
        switch (b) {
            case 1: {
                s = "Q";
                break;
            }
            case 2: {
                if (!(connection2 instanceof TripleLink)) {
                    s = "K";
                    break;
                }
                break;
            }
            case 3: {
                s = "R";
                break;
            }
            case 5: {
                s = "B";
                break;
            }
            case 6: {
                s = "N";
                break;
            }
        }
        return s;
    }

    /**
     * Index n becomes a grid cell that is selected with the target left as it was, and the piece
     * is stored in the static selectedPiece.
     */
    public final void setSelectedPiece(final BitPair selectedPiece, final int n) {
        final int[] rankFile = toRankFile(n);
        setSelection(rankFile[0], rankFile[1], -1, -1);
        ChessBoard.selectedPiece = selectedPiece;
    }

    /**
     * (n, n2) is the clicked grid cell. Returns 3 when it is the selected cell (selection
     * cleared), 1 when the engine accepts the move from the selected cell (target set to the
     * click), 2 when rejected, with the selection unchanged. The built move stays in the static
     * tryMove even after a rejection.
     */
    public final int tryMove(final int n, final int n2) {
        if (n == this.selectedSquare.posX && n2 == this.selectedSquare.posY) {
            this.clearSelection();
            return 3;
        }
        final byte square = squareIndex(this.selectedSquare.posX, this.selectedSquare.posY);
        final byte square2 = squareIndex(n, n2);
        ChessBoard.tryMove = new Connection2(new Square(square), new Square(square2), false);
        ChessBoard.tryMove = ChessBoard.game.applySpecialMoves(ChessBoard.tryMove, (byte)(-1));
        if (ChessBoard.game.engine.validateUserPly(ChessBoard.tryMove)) {
            this.setSelection(this.selectedSquare.posX, this.selectedSquare.posY, n, n2);
            return 1;
        }
        return 2;
    }

    private void clearSelection() {
        // The old cell is queued before being set to -1 so its marker gets erased; the target is
        // left as it was.
        addPendingSquare(this.selectedSquare.posX, this.selectedSquare.posY, false);
        this.selectedSquare.posX = -1;
        this.selectedSquare.posY = -1;
    }

    /**
     * Every cell changes position, so the game screen, when present, is refreshed.
     */
    public static void toggleFlip() {
        ChessBoard.boardFlipped = !ChessBoard.boardFlipped;
        if (ChessBoard.game.gameScreen != null) {
            ChessBoard.game.gameScreen.refresh();
        }
    }

    /**
     * Grid cell to square index; rows count down from the top, so index = 8*(7-y) + x. Example:
     * (4, 7) gives 4 and (4, 0) gives 60.
     */
    public static byte squareIndex(final int n, final int n2) {
        return (byte)(8 * (8 - n2 - 1) + n);
    }

    // Inverse of squareIndex: returns {x, y}
    public static int[] toRankFile(final int n) {
        // x equals n mod 8; example: 60 gives y = 7 - 7 = 0 and x = 60 - 56 = 4.
        final int[] array = new int[2];
        array[1] = 7 - n / 8;
        array[0] = n - 8 * (8 - array[1] - 1);
        return array;
    }

    /**
     * Unflipped cell origin: 28-pixel cells from (8, 32), so column 3 starts at x 92.
     */
    public static int fileToX(final int n) {
        return 8 + n * 28;
    }

    public static int rankToY(final int n) {
        return 32 + n * 28;
    }

    private static int squareX(final int n) {
        // Flipped: column n is drawn where column 7-n would be, e.g. n 0 at x 204.
        return 8 + (8 - n - 1) * 28;
    }

    private static int squareY(final int n) {
        return 32 + (8 - n - 1) * 28;
    }

    /**
     * Pixel x to column: (x - 8) / 28 clamped to 0..7, e.g. x 100 gives 3, then mirrored when b is
     * set and the board is flipped. Division truncates toward zero, so x 0..7 already gives 0.
     */
    public static int pixelToFile(final int n, final boolean b) {
        int n2;
        if ((n2 = (n - 8) / 28) < 0) {
            n2 = 0;
        }
        if (n2 >= 8) {
            n2 = 7;
        }
        if (b) {
            return flipFile(n2);
        }
        return n2;
    }

    /**
     * Same for y with origin 32, e.g. y 100 gives 68 / 28 = 2.
     */
    public static int pixelToRank(final int n, final boolean b) {
        int n2;
        if ((n2 = (n - 32) / 28) < 0) {
            n2 = 0;
        }
        if (n2 >= 8) {
            n2 = 7;
        }
        if (b) {
            return flipRank(n2);
        }
        return n2;
    }

    /**
     * Mirrors only while boardFlipped, e.g. 2 becomes 5.
     */
    public static int flipFile(final int n) {
        if (ChessBoard.boardFlipped) {
            return 8 - n - 1;
        }
        return n;
    }

    public static int flipRank(final int n) {
        if (ChessBoard.boardFlipped) {
            return 8 - n - 1;
        }
        return n;
    }

    /**
     * Compares the newest history entry with entries of one parity: indices 0, 2, 4 and so on when
     * white is to move, 1, 3, 5 otherwise. The newest entry counts itself when its index has that
     * parity, and the third match returns true. The history must be non-empty and hold Integers.
     */
    public final boolean isThreefoldRepetition() {
        final int n = (int)this.positionHistory.lastElement();
        int n2 = 0;
        if (!ChessBoard.game.whiteToMove) {
            n2 = 1;
        }
        int n3 = 0;
        for (int i = n2; i < this.positionHistory.size(); i += 2) {
            if ((int)this.positionHistory.elementAt(i) == n && ++n3 == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when side b (true for colour 1) has no queen, rook or pawn and at most one bishop or
     * knight in total: two bishops, two knights or one of each give false. Example: king plus one
     * knight gives true. Kings are not examined.
     */
    public final boolean isDrawByMaterial(final boolean b) {
        final int n = b ? 1 : 0;
        // 0x2 | n is the code of a queen of that colour, 0x6 a rook, 0x8 a pawn, 0xA a bishop and
        // 0xC a knight.
        if (this.bitsMatching(0x2 | n) != 0L) {
            return false;
        }
        if (this.bitsMatching(0x6 | n) != 0L) {
            return false;
        }
        if (this.bitsMatching(0x8 | n) != 0L) {
            return false;
        }
        final long bitsMatching = this.bitsMatching(0xA | n);
        int n2 = 0;
        if (bitsMatching != 0L) {
            for (int i = 0; i < 64; ++i) {
                // The scan stops as soon as a second bishop is found.
                if ((bitsMatching >>> i & 0x1L) > 0L && ++n2 > 1) {
                    return false;
                }
            }
        }
        final long bitsMatching2;
        if ((bitsMatching2 = this.bitsMatching(0xC | n)) != 0L) {
            // A knight beside any bishop already makes two minor pieces.
            if (n2 > 0) {
                return false;
            }
            int n3 = 0;
            for (int j = 0; j < 64; ++j) {
                if ((bitsMatching2 >>> j & 0x1L) > 0L && ++n3 > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * CRC-16 via CodecUtils over the four planes written as 32 big-endian bytes by
     * DataOutputStream; selection, texts and counters do not affect it. Any exception leaves 0.
     */
    public final int computeHash() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        int crc16 = 0;
        try {
            for (int i = 0; i < this.bitboards.length; ++i) {
                dataOutputStream.writeLong(this.bitboards[i]);
            }
            crc16 = CodecUtils.crc16(byteArrayOutputStream.toByteArray());
        }
        catch (Exception ex) {}
        catch (Throwable t) {}
        finally {
            try {
                dataOutputStream.close();
                byteArrayOutputStream.close();
            }
            catch (IOException ex2) {}
        }
        return crc16;
    }

    /**
     * Writes the counter, the switcher, the history length and each entry as an int, in the order
     * readState reads them.
     */
    public final void writeTo(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(this.moveCounter);
        dataOutputStream.writeBoolean(this.moveSwitcher);
        dataOutputStream.writeInt(this.positionHistory.size());
        for (int i = 0; i < this.positionHistory.size(); ++i) {
            dataOutputStream.writeInt((int) this.positionHistory.elementAt(i));
        }
    }

    /**
     * When s equals the current session version, it reads what writeTo wrote. For the one literal
     * version string compared below nothing is read and the fields stay as they are; any other
     * string resets the history, counter and switcher without reading.
     */
    public final void readState(final DataInputStream dataInputStream, final String s) throws IOException {
        if (s.equals(ChessBoard.game.sessionFactory.getVersion())) {
            this.moveCounter = dataInputStream.readInt();
            this.moveSwitcher = dataInputStream.readBoolean();
            this.positionHistory = new Vector();
            final int int1 = dataInputStream.readInt();
            for (int i = 0; i < int1; ++i) {
                this.positionHistory.addElement(new Integer(dataInputStream.readInt()));
            }
        }
        else if (!s.equals("...some old version...")) {
            this.positionHistory = new Vector();
            this.moveCounter = 0;
            this.moveSwitcher = false;
        }
    }

    /**
     * Drops the static sprites, fonts, pending queue and scratch square; start must run again
     * before painting or queuing cells, and squareScratch returns only through a constructor.
     */
    public static void reset() {
        ChessBoard.markerSprite = null;
        ChessBoard.pieceSprite = null;
        ChessBoard.pendingSquares = null;
        ChessBoard.smallFont = null;
        ChessBoard.microFont = null;
        ChessBoard.squareScratch = null;
    }

    /**
     * (n, n2) is a grid cell; n of -1 means no cell and is dropped. With b true on a flipped board
     * the cell is mirrored on both axes before queuing, e.g. (1, 2) becomes (6, 5).
     */
    public static synchronized void addPendingSquare(int n, int n2, final boolean b) {
        if (n == -1) {
            return;
        }
        if (b && ChessBoard.boardFlipped) {
            n = 8 - n - 1;
            n2 = 8 - n2 - 1;
        }
        ChessBoard.pendingSquares.addElement(Point.create(n, n2));
    }

    private static synchronized void requestNamesRedraw() {
        ChessBoard.namesRedrawPending = true;
    }

    public static synchronized void requestClockRedraw() {
        ChessBoard.clockRedrawPending = true;
    }

    private static synchronized void requestMoveRedraw() {
        ChessBoard.moveRedrawPending = true;
    }

    /**
     * True when paintPending has more to do than the captured box; it reads the flags without
     * synchronizing.
     */
    public static boolean hasPendingRepaint() {
        return !ChessBoard.pendingSquares.isEmpty() || ChessBoard.moveRedrawPending || ChessBoard.clockRedrawPending || ChessBoard.namesRedrawPending;
    }
}

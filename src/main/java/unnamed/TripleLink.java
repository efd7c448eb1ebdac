package unnamed;

/** Castling move of the king; the rook is moved by ChessBoard.applyMove. */
public final class TripleLink extends Connection2 {
    /** true = queen side (king e->c, rook a->d), false = king side (king e->g, rook h->f). */
    public boolean queenSide;

    /**
     * from and to are the king's squares; the rook's squares follow from queenSide.
     */
    public TripleLink(Square from, Square to, boolean queenSide) {
        super(from, to, false);
        this.queenSide = queenSide;
    }
}

package unnamed;

/** Check test used by MoveGenerator to drop moves that leave the mover's king attacked. */
public interface LegalityChecker {
    /** true if the king of the given colour (true = white) is attacked on the board. */
    boolean leavesKingInCheck(ChessBoard board, boolean white);
}

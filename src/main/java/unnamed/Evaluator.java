package unnamed;

/**
 * Check test and static evaluation for the engine. Piece codes as in ChessBoard.bitsMatching:
 * kind << 1 | colour (colour 1 = white; kinds 1 Q, 2 K, 3 R, 4 P, 5 B, 6 N).
 * Keeps no mutable state, so the engine thread and the game may call it at once.
 */
public final class Evaluator implements LegalityChecker {
    // the four straight directions first, then the four diagonals
    private static final int[] DF = { 1, -1, 0, 0, 1, -1, 1, -1 };
    private static final int[] DR = { 0, 0, 1, -1, 1, 1, -1, -1 };
    // material by kind (index = kind)
    private static final int[] VALUE = { 0, 900, 0, 500, 100, 330, 320 };

    private MoveGenerator generator;

    /** history is the game's move list; the evaluation needs only the board, so it is not kept. */
    public Evaluator(UndoHistory history, MoveGenerator generator) {
        this.generator = generator;
    }

    public final boolean leavesKingInCheck(ChessBoard board, boolean white) {
        return isInCheck(board, white);
    }

    /** true if the king of colour white (true = white) is attacked; false if that king is missing. */
    public final boolean isInCheck(ChessBoard board, boolean white) {
        int king = BitIndex.indexOf(board.bitsMatching(white ? 5 : 4));
        if (king < 0) {
            return false;
        }
        int enemy = white ? 0 : 1;
        if ((generator.knightMask(king) & board.bitsMatching(12 | enemy)) != 0L) {
            return true;
        }
        long occupied = ~board.emptyMask();
        long queens = board.bitsMatching(2 | enemy);
        long straight = board.bitsMatching(6 | enemy) | queens;
        long diagonal = board.bitsMatching(10 | enemy) | queens;
        long kings = board.bitsMatching(4 | enemy);
        long pawns = board.bitsMatching(8 | enemy);
        // an enemy pawn attacks from the rank in front of the king (seen from the king's side)
        int pawnRank = white ? 1 : -1;
        for (int d = 0; d < 8; ++d) {
            int f = (king & 7) + DF[d];
            int r = (king >> 3) + DR[d];
            for (int step = 1; f >= 0 && f < 8 && r >= 0 && r < 8; ++step, f += DF[d], r += DR[d]) {
                long bit = 1L << (r << 3 | f);
                if ((bit & occupied) == 0L) {
                    continue;
                }
                if ((bit & (d < 4 ? straight : diagonal)) != 0L) {
                    return true;
                }
                if (step == 1 && ((bit & kings) != 0L || d >= 4 && DR[d] == pawnRank && (bit & pawns) != 0L)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Score of the position, positive when good for white: material, centralisation of the minor pieces and
     * queen, pawn advance, a king kept on its back rank and the bishop pair. engineWhite (the engine's side)
     * does not change the score: the search maximises it for white and minimises it for black.
     */
    public final short evaluate(ChessBoard board, boolean engineWhite) {
        int score = 0;
        for (int code = 2; code <= 13; ++code) {
            int kind = code >> 1;
            boolean white = (code & 1) != 0;
            long pieces = board.bitsMatching(code);
            int count = 0;
            while (pieces != 0L) {
                int sq = BitIndex.indexOf(pieces);
                pieces &= ~(1L << sq);
                ++count;
                int f = sq & 7;
                int r = sq >> 3;
                int centre = (f < 4 ? f : 7 - f) + (r < 4 ? r : 7 - r);
                int advance = white ? r : 7 - r;
                int value = VALUE[kind];
                switch (kind) {
                    case 1:
                        value += centre * 2;
                        break;
                    case 2:
                        value += advance == 0 ? 15 : -5 * advance;
                        break;
                    case 4:
                        value += (advance - 1) * (advance - 1) * 3 + (f == 3 || f == 4 ? 4 * advance : 0);
                        break;
                    case 5:
                        value += centre * 4;
                        break;
                    case 6:
                        value += centre * 6 - 10;
                        break;
                }
                score += white ? value : -value;
            }
            if (kind == 5 && count >= 2) {
                score += white ? 30 : -30;
            }
        }
        if (score > 30000) {
            score = 30000;
        } else if (score < -30000) {
            score = -30000;
        }
        return (short) score;
    }
}

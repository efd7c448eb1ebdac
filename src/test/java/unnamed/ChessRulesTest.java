/*
 * Checks chess rules with the game's own move generator, board and move path on positions built
 * from FEN piece placements. Setup starts one hot-seat game; fen copies its board and rewrites
 * every square through the private writePiece, and history removes castling rights with one
 * synthetic move. perft counts leaf moves to the given depth and compares them with expected
 * counts. The later tests play moves through the same steps the board screen uses and read
 * gameResult, moveCounter and the pieces on squares; they all share the one game, and fresh
 * restarts it before each sequence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules as the game's own MoveGenerator, ChessBoard, SearchThread and move path apply them. */
public class ChessRulesTest {
    static ChessGameCanvas game;
    static Method write;

    @BeforeClass
    public static void start() throws Exception {
        MidletDriver.startToMenu();
        game = (ChessGameCanvas) GameMain.instance;
        MidletDriver.choose("game");
        MidletDriver.choose("hot_seat");
        MidletDriver.choose("new");
        // writePiece is private, so reflection calls it; a null piece empties the square.
        write = ChessBoard.class.getDeclaredMethod("writePiece", BitPair.class, Square.class);
        write.setAccessible(true);
    }

    static int sq(String s) {
        // a1 is 0 and each rank adds 8, so "e4" is 4 + 8 * 3 = 28.
        return s.charAt(0) - 'a' + 8 * (s.charAt(1) - '1');
    }

    /** A board with the pieces of a FEN placement (colour 1 = white; kinds 1 Q, 2 K, 3 R, 4 P, 5 B, 6 N). */
    static ChessBoard fen(String placement) throws Exception {
        ChessBoard b = game.board.copyState(true);
        // Every square is emptied first so only the FEN's pieces remain on the copy.
        for (int i = 0; i < 64; i++) write.invoke(b, null, new Square(i));
        // FEN starts at a8 (56); a '/' drops 16, the 8 squares just filled plus one rank; a digit
        // skips empty squares; a letter's kind is its place in "qkrpbn" plus one, so 'R' is a
        // white rook of kind 3.
        int i = 56;
        for (char c : placement.toCharArray()) {
            if (c == '/') i -= 16;
            else if (Character.isDigit(c)) i += c - '0';
            else write.invoke(b, new BitPair((byte) 0).setPair((byte) ("qkrpbn".indexOf(Character.toLowerCase(c)) + 1), (byte) (Character.isUpperCase(c) ? 1 : 0)), new Square(i++));
        }
        return b;
    }

    /** A move history that takes away the castling rights the FEN field lacks (a move "from" e1 / e8). */
    static UndoHistory history(String castling) {
        UndoHistory h = new UndoHistory();
        // Each missing side loses its rights through a flag bit for its king square: bit 4 for e1,
        // bit 60 for e8, so "kq" sets only bit 4.
        long flags = (castling.matches(".*[KQ].*") ? 0 : 1L << 4) | (castling.matches(".*[kq].*") ? 0 : 1L << 60);
        // The move goes from 27 to 27 and only carries the flags.
        h.stack.push(new Move(new Connection2(new Square(27), new Square(27), false), flags));
        return h;
    }

    static MoveGenerator generator(UndoHistory h) {
        MoveGenerator g = new MoveGenerator(h);
        g.checker = new Evaluator(h, g);
        return g;
    }

    static long perft(MoveGenerator g, UndoHistory h, ChessBoard b, boolean white, int depth) {
        Connection2[] moves = g.generate(b, white);
        // At depth 1 the generated moves are counted without being played.
        if (depth == 1) return moves.length;
        long n = 0;
        for (int i = 0; i < moves.length; i++) {
            // Pushing the move lets castling and en passant in the next ply see it; pop restores
            // the history for the next sibling.
            h.push(moves[i]);
            n += perft(g, h, b.withMove(moves[i]), !white, depth - 1);
            h.pop();
        }
        return n;
    }

    @Test
    public void perftMatchesThePublishedCounts() throws Exception {
        // Each row: placement, castling rights, depth and expected move count.
        String[][] positions = {
            {"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", "KQkq", "3", "8902"},
            {"r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R", "KQkq", "3", "97862"},
            {"8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8", "-", "4", "43238"},
            {"r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1", "kq", "3", "9467"},
            {"rnbq1k1r/pp1Pbppp/2p5/8/2B5/8/PPP1NnPP/RNBQK2R", "KQ", "3", "62379"}};
        for (int i = 0; i < positions.length; i++) {
            UndoHistory h = history(positions[i][1]);
            long n = perft(generator(h), h, fen(positions[i][0]), true, Integer.parseInt(positions[i][2]));
            assertEquals(positions[i][0], Long.parseLong(positions[i][3]), n);
        }
    }

    /** The castling moves white may make after the given moves. */
    static int castlings(String placement, String... moves) throws Exception {
        UndoHistory h = history("KQkq");
        ChessBoard b = fen(placement);
        for (int i = 0; i < moves.length; i++) {
            // Moves are played as plain from-to moves and pushed on the history, so moved kings
            // and rooks lose castling.
            Connection2 m = new Connection2(new Square(sq(moves[i].substring(0, 2))), new Square(sq(moves[i].substring(2))), false);
            h.push(m);
            b = b.withMove(m);
        }
        Connection2[] all = generator(h).generate(b, true);
        int n = 0;
        for (int i = 0; i < all.length; i++) if (all[i] instanceof TripleLink) n++;
        return n;
    }

    @Test
    public void castlingNeedsUnmovedKingAndRookAndSafeSquares() throws Exception {
        String both = "r3k2r/8/8/8/8/8/8/R3K2R";
        assertEquals(2, castlings(both));
        // The h1 rook left and came back, so only the queen side remains; below, the king's round
        // trip removes both.
        assertEquals(1, castlings(both, "h1h2", "a8a7", "h2h1", "a7a8"));
        assertEquals(0, castlings(both, "e1f1", "a8a7", "f1e1", "a7a8"));
        assertEquals(1, castlings("4kr2/8/8/8/8/8/8/R3K2R")); // f1 attacked: not through check
        assertEquals(0, castlings("4k3/8/8/8/8/8/4r3/R3K2R")); // in check
        assertEquals(1, castlings("4k3/8/8/8/8/8/PPPP1nPP/R3K2R", "a2a3", "f2h1")); // the h1 rook was taken
    }

    @Test
    public void promotionsByPushAndCaptureForBothSides() throws Exception {
        // For each side a pawn stands one step from promotion beside an enemy knight; pushing and
        // capturing each give four promotions, one per kind.
        String[] placements = {"1n2k3/P7/8/8/8/8/8/4K3", "4k3/8/8/8/8/8/p7/1N2K3"};
        for (int side = 0; side < 2; side++) {
            Connection2[] all = generator(history("-")).generate(fen(placements[side]), side == 0);
            int pushes = 0, captures = 0;
            for (int i = 0; i < all.length; i++) {
                if (!(all[i] instanceof ByteEntry)) continue;
                if (all[i].crossed) captures++;
                else pushes++;
                if (all[i].crossed && ((ByteEntry) all[i]).kind == 1) {
                    BitPair p = fen(placements[side]).withMove(all[i]).readPiece(all[i].second, null);
                    // Capturing with promotion to kind 1 must leave a queen of the mover's colour
                    // (1 for white) on the target.
                    assertTrue(p.high == 1 && p.low == 1 - side);
                }
            }
            assertEquals(4, pushes);
            assertEquals(4, captures);
        }
    }

    /** Plays moves as the board screen does (applySpecialMoves, the legality test, makeMove) in the hot-seat game. */
    static Connection2 play(String moves, int promotion) {
        Connection2 m = null;
        for (String s : moves.split(" ")) {
            // applySpecialMoves turns the plain move into en passant, castling or a promotion to
            // the given kind; -1 means no promotion.
            m = game.applySpecialMoves(new Connection2(new Square(sq(s.substring(0, 2))), new Square(sq(s.substring(2))), false), (byte) promotion);
            assertTrue(s, game.engine.validateUserPly(m));
            game.makeMove(m);
        }
        return m;
    }

    static void fresh(String placement) throws Exception {
        game.startNewGame(null);
        if (placement != null) game.engine.position = game.board = fen(placement);
    }

    static int at(String s) {
        BitPair p = game.board.readPiece(new Square(sq(s)), null);
        // Encodes kind * 2 + colour, so a white king is 5, a white rook 7, a black queen 2 and a
        // white knight 13.
        return p == null ? 0 : p.high << 1 | p.low;
    }

    @Test
    public void thePlayersMovesTakeTheirSpecialForms() throws Exception {
        fresh(null);
        // e5xd6 takes the d5 pawn en passant, so d5 ends empty.
        assertTrue(play("e2e4 a7a6 e4e5 d7d5 e5d6", -1) instanceof TargetLink);
        assertEquals(0, at("d5"));
        assertTrue(play("a6a5 g1f3 a5a4 f1e2 a4a3 e1g1", -1) instanceof TripleLink);
        assertTrue(at("g1") == 5 && at("f1") == 7);
        play("a3b2 d6c7", -1);
        play("b2a1", 1);
        assertEquals(2, at("a1")); // black queen
        play("c7b8", 6);
        assertEquals(13, at("b8")); // white knight
    }

    @Test
    public void eachEndOfTheGame() throws Exception {
        fresh(null);
        play("f2f3 e7e5 g2g4", -1);
        // 1 is the result seen while play goes on; 4 after the mate by d8-h4.
        assertEquals(1, game.gameResult);
        play("d8h4", -1);
        assertEquals(4, game.gameResult);
        fresh("7k/8/6K1/8/8/8/8/5Q2");
        play("f1f7", -1);
        assertEquals(2, game.gameResult); // stalemate
        fresh("4k3/8/8/8/8/5p2/8/4K1N1");
        play("g1f3", -1);
        assertEquals(2, game.gameResult); // king and knight against king
        fresh(null);
        // Knights out and back twice return to the start; the fifth knight move reaches the
        // position after Nf3 for the third time.
        play("g1f3 g8f6 f3g1 f6g8", -1);
        assertEquals(1, game.gameResult);
        play("g1f3 g8f6 f3g1 f6g8 g1f3", -1);
        assertEquals(2, game.gameResult); // the position after 1.Nf3 for the third time
        // fifty moves: illegal tries do not count, quiet full moves do
        fresh(null);
        // g1-g3 (6 to 22) is only shaped, never validated or made, so moveCounter must not count
        // it.
        for (int i = 0; i < 4; i++) game.applySpecialMoves(new Connection2(new Square(6), new Square(22), false), (byte) -1);
        play("g1f3 g8f6", -1);
        assertEquals(1, game.board.moveCounter);
        // From 49 the next full move is the fiftieth: f3-g1 alone still leaves the game going,
        // f6-g8 ends it in a draw.
        game.board.moveCounter = 49;
        play("f3g1", -1);
        assertEquals(1, game.gameResult);
        play("f6g8", -1);
        assertEquals(2, game.gameResult);
        assertNull(game.board.readPiece(new Square(sq("f3")), null));
    }
}

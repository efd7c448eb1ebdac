/*
 * Builds the moves available to one side of a ChessBoard from its per-piece bitboards, where
 * square = rank * 8 + file. generate sets the shared position, side, empty-square mask and
 * capturable-enemy mask, then the per-piece methods turn target bits into moves through addMove.
 * addMove keeps a move only if the checker says it doesn't leave the mover's king in check. The
 * kept moves are sorted by score and copied out. Knight and king target tables are built once in
 * the constructor, and checker must be assigned before generate runs.
 */
package unnamed;

/**
 * Generates moves for a given ChessBoard position from its piece bitboards.
 * Castling moves and pawn moves are handled by dedicated add methods.
 * Moves rejected by the LegalityChecker are skipped; the rest are sorted by score.
 */
public final class MoveGenerator {
	/**
	 * Each pair is a file delta then a rank delta, as initKnightMasks reads offset[0] as file and
	 * offset[1] as rank.
	 */
	private static int[][] knightOffsets = new int[][] { { -2, -1 }, { -2, 1 }, { -1, -2 }, { -1, 2 }, { 1, -2 },
			{ 1, 2 }, { 2, -1 }, { 2, 1 } };
	private static int[][] kingOffsets;

	static {
		kingOffsets = new int[][] { { -1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 }, { 1, 0 }, { 1, -1 }, { 0, -1 },
				{ -1, -1 } };
	}

	/**
	 * Count of filled entries in moves, reset by every generate call.
	 */
	private int moveCount = 0;
	private long emptySquares;
	/**
	 * Enemy pieces other than the king; pieces may move only onto these squares or onto
	 * emptySquares.
	 */
	private long opponents;
	private long[] knightMasks = new long[64];
	private long[] kingMasks = new long[64];
	private boolean whiteToMove;
	/**
	 * History used to fetch the last move for en passant and to test the castling conditions.
	 */
	private UndoHistory board;
	private ChessBoard position;
	/**
	 * Must be set before generate, since addMove and the castling tests call it.
	 */
	public LegalityChecker checker;
	public Slot[] moves = new Slot[150];

	public MoveGenerator(UndoHistory board) {
		this.board = board;
		initKnightMasks();
		initKingMasks();
	}

	public final Connection2[] generate(ChessBoard board, boolean whiteToMove) {
		this.position = board;
		this.moveCount = 0;
		this.whiteToMove = whiteToMove;
		this.emptySquares = board.emptyMask();
		// enemy pieces that may be captured; the enemy king is excluded
		this.opponents = board.colorMask(!this.whiteToMove) & ~board.bitsMatching(4 | (this.whiteToMove ? 0 : 1));
		// Pieces are added in this order, but sortMoves reorders them by score afterwards.
		addKnightMoves();
		addBishopMoves();
		addRookMoves();
		addQueenMoves();
		addPawnMoves();
		addKingMoves();
		sortMoves();
		Connection2[] connections = new Connection2[this.moveCount];
		int connectionIndex = 0;

		// The moves were sorted highest score first, so copying from the end makes the returned
		// array ascend by score and end with the best-scored move.
		for (int moveIndex = this.moveCount - 1; moveIndex >= 0; --moveIndex) {
			connections[connectionIndex++] = this.moves[moveIndex].move;
		}

		return connections;
	}

	private final void addPawnMoves() {
		long pawns;
		long pushTargets;
		long rankMask;
		long promotions;
		int toSquare;
		BitPair record;
		if (this.whiteToMove) {
			pawns = this.position.bitsMatching(9);
			// Captures toward the higher file (+9) drop pawns on file 7 so the shift can't wrap
			// onto the next rank. The last rank is masked off because promotions are added below,
			// and each origin is the target minus 9.
			addRayTargets((pawns & 0x7f7f7f7f7f7f7f7fL) << 9 & this.opponents & 0xffffffffffffffL, 17, 63, -9);
			addRayTargets((pawns & 0xfefefefefefefefeL) << 7 & this.opponents & 0xffffffffffffffL, 16, 62, -7);
			if (lastMove() != null) {
				Square lastTarget = lastMove().second;
				// en passant after an enemy pawn's double step
				if ((record = this.position.readPiece(lastTarget, null)) != null && record.high == 4
						&& record.low == 0) {
					int startSquare = lastMove().first.index;
					int endSquare = lastMove().second.index;
					// A drop of 16 means the enemy pawn advanced two ranks. passedSquare is the
					// square it skipped and where the capturing pawn lands, while endSquare, the
					// third TargetLink square, holds the pawn that is taken.
					if (startSquare - endSquare == 16) {
						int passedSquare = startSquare - 8;
						long passedMask = 1L << passedSquare;
						// A white pawn on passedSquare - 9 reaches the skipped square along the +9
						// diagonal; the file mask stops a pawn on file 7 from matching across the
						// board edge.
						if (((pawns & 0x7f7f7f7f7f7f7f7fL) << 9 & passedMask) != 0L) {
							addMove(new TargetLink(new Square(passedSquare - 9), new Square(passedSquare),
									new Square(endSquare)), (short) 50);
						}

						if (((pawns & 0xfefefefefefefefeL) << 7 & passedMask) != 0L) {
							addMove(new TargetLink(new Square(passedSquare - 7), new Square(passedSquare),
									new Square(endSquare)), (short) 50);
						}
					}
				}
			}

			// Double steps start on rank 1 (0xff00) and need both the square ahead and the square
			// two ranks ahead empty, so they land on squares 24 to 31.
			addRayTargets((pawns & 0xff00L & this.emptySquares >>> 8) << 16 & this.emptySquares, 24, 31, -16);
			pushTargets = pawns << 8 & this.emptySquares;
			addRayTargets(pushTargets & 0xffffffffffffffL, 16, 55, -8);
			// Mask of rank 7, the high byte of the board.
			rankMask = -72057594037927936L;

			// pushes (step 8) and captures (steps 7, 9) onto the last rank become promotions
			for (int step = 7; step <= 9; ++step, rankMask = -72057594037927936L)
			for (long candidates = step == 8 ? pushTargets : (pawns & (step == 9 ? 0x7f7f7f7f7f7f7f7fL : 0xfefefefefefefefeL)) << step & this.opponents; (promotions = candidates & rankMask) != 0L; candidates = promotions, rankMask = ~(1L << toSquare)) {
				// Each pass takes one square from promotions. The update then sets candidates to
				// promotions and rankMask to everything but that square, so the next test drops
				// it. The outer update resets rankMask, which the inner loop overwrote.
				toSquare = BitIndex.indexOf(promotions);
				int fromSquare = toSquare - step;
				boolean isCapture = (1L << toSquare & this.opponents) != 0L;
				// Each target gets four promotion moves with codes 1, 6, 3 and 5, scored 100, 94,
				// 98 and 96, so the code 1 promotion sorts first.
				addPawnMove(fromSquare, toSquare, (byte) 1, isCapture, (short) 100);
				addPawnMove(fromSquare, toSquare, (byte) 6, isCapture, (short) 94);
				addPawnMove(fromSquare, toSquare, (byte) 3, isCapture, (short) 98);
				addPawnMove(fromSquare, toSquare, (byte) 5, isCapture, (short) 96);
			}
			return;
		}

		// Black mirrors white: pawns move toward square 0, shifts are unsigned right shifts, and
		// each origin is the target plus the step.
		pawns = this.position.bitsMatching(8);
		addReverseRayTargets((pawns & 0xfefefefefefefefeL) >>> 9 & this.opponents & ~0xffL, 46, 0, 9);
		addReverseRayTargets((pawns & 0x7f7f7f7f7f7f7f7fL) >>> 7 & this.opponents & ~0xffL, 47, 1, 7);
		if (lastMove() != null) {
			Square lastTarget = lastMove().second;
			// en passant after an enemy pawn's double step
			if ((record = this.position.readPiece(lastTarget, null)) != null && record.high == 4 && record.low == 1) {
				int startSquare = lastMove().first.index;
				int endSquare;
				// An increase of 16 is a white pawn's two-rank advance, and the square it skipped
				// is startSquare + 8.
				if ((endSquare = lastMove().second.index) - startSquare == 16) {
					int passedSquare = startSquare + 8;
					long passedMask = 1L << passedSquare;
					if (((pawns & 0xfefefefefefefefeL) >>> 9 & passedMask) != 0L) {
						addMove(new TargetLink(new Square(passedSquare + 9), new Square(passedSquare),
								new Square(endSquare)), (short) 50);
					}

					if (((pawns & 0x7f7f7f7f7f7f7f7fL) >>> 7 & passedMask) != 0L) {
						addMove(new TargetLink(new Square(passedSquare + 7), new Square(passedSquare),
								new Square(endSquare)), (short) 50);
					}
				}
			}
		}

		// Double steps from rank 6 (squares 48 to 55) need two empty squares below and land on
		// squares 32 to 39.
		addReverseRayTargets((pawns & 0xff000000000000L & this.emptySquares << 8) >>> 16 & this.emptySquares, 39, 32,
				16);
		pushTargets = pawns >>> 8 & this.emptySquares;
		addReverseRayTargets(pushTargets & ~0xffL, 56, 8, 8);
		// Mask of rank 0, the low byte of the board.
		rankMask = 255L;

		// pushes (step 8) and captures (steps 7, 9) onto the last rank become promotions
		for (int step = 7; step <= 9; ++step, rankMask = 255L)
		for (long candidates = step == 8 ? pushTargets : (pawns & (step == 9 ? 0xfefefefefefefefeL : 0x7f7f7f7f7f7f7f7fL)) >>> step & this.opponents; (promotions = candidates & rankMask) != 0L; candidates = promotions, rankMask = ~(1L << toSquare)) {
			toSquare = BitIndex.indexOf(promotions);
			int fromSquare = toSquare + step;
			boolean isCapture = (1L << toSquare & this.opponents) != 0L;
			addPawnMove(fromSquare, toSquare, (byte) 1, isCapture, (short) 100);
			addPawnMove(fromSquare, toSquare, (byte) 6, isCapture, (short) 94);
			addPawnMove(fromSquare, toSquare, (byte) 3, isCapture, (short) 98);
			addPawnMove(fromSquare, toSquare, (byte) 5, isCapture, (short) 96);
		}
	}

	/**
	 * Example: square 0 (file 0, rank 0) keeps only (file 1, rank 2) and (file 2, rank 1), so its
	 * mask has bits 17 and 10.
	 */
	private final void initKnightMasks() {
		for (int square = 0; square < 64; ++square) {
			long mask = 0L;
			int file = square & 7;
			int rank = square >> 3;

			for (int offsetIndex = 0; offsetIndex < knightOffsets.length; ++offsetIndex) {
				int[] offset = knightOffsets[offsetIndex];
				int newRank = rank + offset[1];
				int newFile = file + offset[0];
				if (newRank >= 0 && newRank < 8 && newFile >= 0 && newFile < 8) {
					mask |= 1L << (newRank << 3) + newFile;
				}
			}

			this.knightMasks[square] = mask;
		}

	}

	/**
	 * Same construction as the knight table over the eight neighbours: a corner square gets 3
	 * targets, an edge square 5 and any other 8.
	 */
	private final void initKingMasks() {
		for (int square = 0; square < 64; ++square) {
			long mask = 0L;
			int file = square & 7;
			int rank = square >> 3;

			for (int offsetIndex = 0; offsetIndex < kingOffsets.length; ++offsetIndex) {
				int[] offset = kingOffsets[offsetIndex];
				int newRank = rank + offset[1];
				int newFile = file + offset[0];
				if (newRank >= 0 && newRank < 8 && newFile >= 0 && newFile < 8) {
					mask |= 1L << (newRank << 3) + newFile;
				}
			}

			this.kingMasks[square] = mask;
		}

	}

	private final void addKnightMoves() {
		// Odd piece codes are used when white moves and even codes for black, as in every
		// bitsMatching call here.
		long knights = this.position.bitsMatching(this.whiteToMove ? 13 : 12);

		while (knights != 0L) {
			int knightIndex = BitIndex.indexOf(knights);
			long knightMask = this.knightMasks[knightIndex] & (this.emptySquares | this.opponents);
			// A knight's targets lie within 17 squares of its origin, so scanning that window,
			// clamped to 0 to 63, covers them all.
			int firstPosition = knightIndex - 17;
			if (firstPosition < 0) {
				firstPosition = 0;
			}

			int lastPosition = knightIndex + 17;
			if (lastPosition > 63) {
				lastPosition = 63;
			}

			addRayMoves(knightMask, firstPosition, lastPosition, knightIndex);
			// Clearing the bit just handled lets the next indexOf find another knight; the loop
			// ends once the set is empty.
			knights &= ~(1L << knightIndex);
		}

	}

	private void addBishopMoves() {
		long bishops = this.position.bitsMatching(this.whiteToMove ? 11 : 10);

		while (bishops != 0L) {
			int bishopIndex = BitIndex.indexOf(bishops);
			addDiagonalMoves(bishopIndex);
			bishops &= ~(1L << bishopIndex);
		}

	}

	/**
	 * Walks the four diagonals, adding each empty square and stopping after the first enemy piece
	 * or before any other occupied square; captures score 50 and quiet moves 20.
	 */
	private final void addDiagonalMoves(int square) {
		int boundary;
		int rank = square >> 3;
		int file = square & 7;
		long mask;
		short weight;
		boolean isCapture;
		if (rank > 0) {
			if (file < 7) {
				boundary = square - 7;
				mask = 1L << boundary;

				// Down and toward the higher file: a result on file 0 means the step wrapped past
				// file 7, which ends the ray. From square 27 (file 3, rank 3) it visits 20, 13 and
				// 6, then the index goes negative.
				while (boundary >= 0 && (boundary & 7) > 0 && (mask & (this.emptySquares | this.opponents)) != 0L) {
					isCapture = (mask & this.opponents) != 0L;
					weight = (short) (isCapture ? 50 : 20);
					addMove(square, boundary, isCapture, weight);

					if (isCapture) {
						break;
					}

					boundary -= 7;
					mask >>>= 7;
				}
			}

			if (file > 0) {
				boundary = square - 9;
				mask = 1L << boundary;

				// Down and toward the lower file; landing on file 7 shows a wrap past file 0.
				while (boundary >= 0 && (boundary & 7) != 7 && (mask & (this.emptySquares | this.opponents)) != 0L) {
					isCapture = (mask & this.opponents) != 0L;
					weight = (short) (isCapture ? 50 : 20);
					addMove(square, boundary, isCapture, weight);

					if (isCapture) {
						break;
					}

					boundary -= 9;
					mask >>>= 9;
				}
			}
		}

		if (rank < 7) {
			if (file > 0) {
				boundary = square + 7;
				mask = 1L << boundary;

				while (boundary < 64 && (boundary & 7) != 7 && (mask & (this.emptySquares | this.opponents)) != 0L) {
					isCapture = (mask & this.opponents) != 0L;
					weight = (short) (isCapture ? 50 : 20);
					addMove(square, boundary, isCapture, weight);

					if (isCapture) {
						break;
					}

					boundary += 7;
					mask <<= 7;
				}
			}

			if (file < 7) {
				boundary = square + 9;
				mask = 1L << boundary;

				while (boundary < 64 && (boundary & 7) > 0 && (mask & (this.emptySquares | this.opponents)) != 0L) {
					isCapture = (mask & this.opponents) != 0L;
					weight = (short) (isCapture ? 50 : 20);
					addMove(square, boundary, isCapture, weight);

					if (isCapture) {
						break;
					}

					boundary += 9;
					mask <<= 9;
				}
			}
		}

	}

	private void addRookMoves() {
		long rooks = this.position.bitsMatching(this.whiteToMove ? 7 : 6);

		while (rooks != 0L) {
			int rookIndex = BitIndex.indexOf(rooks);
			addRookRays(rookIndex);
			rooks &= ~(1L << rookIndex);
		}

	}

	/**
	 * Walks left, down, right and up in turn. An own piece or the enemy king ends a ray before
	 * that square; an enemy piece is captured and then ends it.
	 */
	private final void addRookRays(int square) {
		int boundary = square;
		long mask = 1L << square;
		boolean isCapture;
		short bonus;
		while ((boundary & 7) > 0) {
			--boundary;
			mask >>>= 1;
			if ((mask & (this.emptySquares | this.opponents)) == 0L) {
				break;
			}

			isCapture = (mask & this.opponents) != 0L;
			bonus = (short) (isCapture ? 50 : 20);
			addMove(square, boundary, isCapture, bonus);
			if (isCapture) {
				break;
			}
		}

		boundary = square;
		mask = 1L << square;
		while (boundary > 7) {
			boundary -= 8;
			mask >>>= 8;
			if ((mask & (this.emptySquares | this.opponents)) == 0L) {
				break;
			}

			isCapture = (mask & this.opponents) != 0L;
			bonus = (short) (isCapture ? 50 : 20);
			addMove(square, boundary, isCapture, bonus);
			if (isCapture) {
				break;
			}
		}

		boundary = square;
		mask = 1L << square;
		while ((boundary & 7) < 7) {
			++boundary;
			mask <<= 1;
			if ((mask & (this.emptySquares | this.opponents)) == 0L) {
				break;
			}

			isCapture = (mask & this.opponents) != 0L;
			bonus = (short) (isCapture ? 50 : 20);
			addMove(square, boundary, isCapture, bonus);
			if (isCapture) {
				break;
			}
		}

		boundary = square;
		mask = 1L << square;
		while (boundary < 56) {
			boundary += 8;
			mask <<= 8;
			if ((mask & (this.emptySquares | this.opponents)) == 0L) {
				break;
			}

			isCapture = (mask & this.opponents) != 0L;
			bonus = (short) (isCapture ? 50 : 20);
			addMove(square, boundary, isCapture, bonus);
			if (isCapture) {
				break;
			}
		}

	}

	private void addQueenMoves() {
		long queens = this.position.bitsMatching(this.whiteToMove ? 3 : 2);

		while (queens != 0L) {
			int queenIndex = BitIndex.indexOf(queens);
			addPieceRays(queenIndex);
			queens &= ~(1L << queenIndex);
		}

	}

	private final void addPieceRays(int square) {
		addDiagonalMoves(square);
		addRookRays(square);
	}

	private final void addKingMoves() {
		long enemyKing = this.position.bitsMatching(this.whiteToMove ? 4 : 5);
		int king = BitIndex.indexOf(this.position.bitsMatching(this.whiteToMove ? 5 : 4));
		long enemyKingMask = this.kingMasks[BitIndex.indexOf(enemyKing)];
		// the king may not step next to the enemy king
		long kingTargets = this.kingMasks[king] & (this.emptySquares | this.opponents) & ~enemyKingMask;
		// King targets lie within 9 squares of its origin.
		int firstPosition = king - 9;
		if (firstPosition < 0) {
			firstPosition = 0;
		}

		int lastPosition = king + 9;
		if (lastPosition > 63) {
			lastPosition = 63;
		}

		addRayMoves(kingTargets, firstPosition, lastPosition, king);

		// castling moves
		boolean pathClear;
		if (this.whiteToMove) {
			// Castling is tried only when topMatches is false for the king's home square and the
			// checker finds the side not in check in the current position.
			if (!this.board.topMatches(new Square(4)) && !this.checker.leavesKingInCheck(this.position, true)) {
				if (!this.board.topMatches(new Square(0)) && (this.position.bitsMatching(7) & 1L) != 0L) {
					// 14 is bits 1 to 3, so the squares between the rook on 0 and the king must be
					// empty. Square 3, which the king crosses, must not be attacked; addMove
					// checks the landing square 2.
					pathClear = (this.emptySquares & 14L) == 14L;
					if (pathClear && !this.checker.leavesKingInCheck(
							this.position.withMove(new Connection2(new Square(4), new Square(3), false)), true)) {
						addMove(4, 2, true);
					}
				}

				if (!this.board.topMatches(new Square(7)) && (this.position.bitsMatching(7) & 0x80L) != 0L) {
					// 96 is bits 5 and 6, the squares between the king and the rook on 7; square 5
					// is tested for attack.
					pathClear = (this.emptySquares & 96L) == 96L;
					if (pathClear && !this.checker.leavesKingInCheck(
							this.position.withMove(new Connection2(new Square(4), new Square(5), false)), true)) {
						addMove(4, 6, false);
					}
				}
			}
		} else if (!this.board.topMatches(new Square(60)) && !this.checker.leavesKingInCheck(this.position, false)) {
			if (!this.board.topMatches(new Square(56)) && (this.position.bitsMatching(6) & 1L << 56) != 0L) {
				// This mask is bits 57, 58 and 59, black's path toward the rook on 56; the crossed
				// square 59 is tested.
				pathClear = (this.emptySquares & 1008806316530991104L) == 1008806316530991104L;
				if (pathClear && !this.checker.leavesKingInCheck(
						this.position.withMove(new Connection2(new Square(60), new Square(59), false)), false)) {
					addMove(60, 58, true);
				}
			}

			if (!this.board.topMatches(new Square(63)) && (this.position.bitsMatching(6) & 1L << 63) != 0L) {
				// This mask is bits 61 and 62, black's path toward the rook on 63, with 61 tested
				// for attack.
				pathClear = (this.emptySquares & 6917529027641081856L) == 6917529027641081856L;
				if (pathClear && !this.checker.leavesKingInCheck(
						this.position.withMove(new Connection2(new Square(60), new Square(61), false)), false)) {
					addMove(60, 62, false);
				}
			}
		}

	}

	/**
	 * Scans squares minPosition to maxPosition upward and adds a move from rayPos +
	 * positionModifier to each square set in targets. It stops early once every target is used,
	 * and bits outside the range are ignored.
	 */
	private final void addRayTargets(long targets, int minPosition, int maxPosition, int positionModifier) {
		long mask = 1L << minPosition;

		// rayPos advances in the body and mask in the update, so both always refer to the same
		// square.
		for (int rayPos = minPosition; rayPos <= maxPosition && targets != 0L; mask <<= 1) {
			if ((targets & mask) != 0L) {
				boolean isCapture = (mask & this.opponents) != 0L;
				short weight = (short) (isCapture ? 50 : 20);
				addMove(rayPos + positionModifier, rayPos, isCapture, weight);
				targets &= ~mask;
			}

			++rayPos;
		}

	}

	/**
	 * Mirror of addRayTargets, scanning down from startPosition to minPosition.
	 */
	private final void addReverseRayTargets(long targets, int startPosition, int minPosition, int positionModifier) {
		long mask = 1L << startPosition;

		for (int rayPos = startPosition; rayPos >= minPosition && targets != 0L; mask >>>= 1) {
			if ((targets & mask) != 0L) {
				boolean isCapture = (mask & this.opponents) != 0L;
				short weight = (short) (isCapture ? 50 : 20);
				addMove(rayPos + positionModifier, rayPos, isCapture, weight);
				targets &= ~mask;
			}

			--rayPos;
		}

	}

	/**
	 * Like addRayTargets, but every move starts from startPosition, for pieces whose targets come
	 * from a precomputed table.
	 */
	private final void addRayMoves(long targets, int minPosition, int maxPosition, int startPosition) {
		long mask = 1L << minPosition;

		for (int rayPos = minPosition; rayPos <= maxPosition && targets != 0L; mask <<= 1) {
			if ((targets & mask) != 0L) {
				boolean isCapture = (mask & this.opponents) != 0L;
				short weight = (short) (isCapture ? 50 : 20);
				addMove(startPosition, rayPos, isCapture, weight);
				targets &= ~mask;
			}

			++rayPos;
		}

	}

	/**
	 * May be null when no move is recorded; both en passant branches test for that.
	 */
	private Connection2 lastMove() {
		return this.board.peekEvent();
	}

	/**
	 * Keeps the move only if the position built by withMove doesn't leave the mover's king in
	 * check; a rejected move uses no slot.
	 */
	private final void addMove(Connection2 move, short score) {
		ChessBoard newBoard = this.position.withMove(move);
		if (!this.checker.leavesKingInCheck(newBoard, this.whiteToMove)) {
			this.moves[this.moveCount++] = new Slot(move, score);
		}

	}

	private final void addMove(int fromSquare, int toSquare, boolean capture, short bonus) {
		this.addMove(new Connection2(new Square(fromSquare), new Square(toSquare), capture), bonus);
	}

	/**
	 * Castling entry with a fixed score of 20; callers pass queenSide true for the moves to
	 * squares 2 and 58.
	 */
	private final void addMove(int fromSquare, int toSquare, boolean queenSide) {
		this.addMove(new TripleLink(new Square(fromSquare), new Square(toSquare), queenSide), (short) 20);
	}

	private final void addPawnMove(int fromSquare, int toSquare, byte promoTarget, boolean capture, short bonus) {
		this.addMove(new ByteEntry(new Square(fromSquare), new Square(toSquare), promoTarget, capture), bonus);
	}

	public final long knightMask(int posIndex) {
		return this.knightMasks[posIndex];
	}

	private final void sortMoves() {
		if (this.moveCount > 1) {
			this.quickSort(0, this.moveCount - 1);
		}

	}

	// sorts by descending score
	private final void quickSort(int lo, int hi) {
		int left = lo;
		int right = hi;
		// Partitions around the middle entry's score, gathering higher scores on the left and
		// lower on the right.
		Slot pivot = this.moves[lo + hi >> 1];

		while (true) {
			if (this.moves[left].score > pivot.score) {
				++left;
				continue;
			}

			while (pivot.score > this.moves[right].score) {
				--right;
			}

			if (left <= right) {
				Slot slot = this.moves[left];
				this.moves[left++] = this.moves[right];
				this.moves[right--] = slot;
			}

			if (left > right) {
				if (lo < right) {
					if (lo - right > 7) {
						this.quickSort(lo, right);
					} else {
						this.shakerSort(lo, right);
					}
				}

				if (left < hi) {
					// Right parts spanning more than 8 entries recurse; shorter ones are finished
					// by shakerSort.
					if (hi - left > 7) {
						this.quickSort(left, hi);
						return;
					}

					this.shakerSort(left, hi);
				}

				return;
			}
		}
	}

	// bidirectional bubble sort by descending score
	private final void shakerSort(int lo, int hi) {
		// Alternates downward and upward passes that swap neighbours whose scores ascend. last
		// records the final swap, so each pass shrinks the unsorted window, and the loop ends when
		// none remains.
		int left = lo + 1;
		int right = hi;
		int last = hi;

		Slot slot;
		do {
			int i;
			for (i = right; i >= left; --i) {
				if (this.moves[i - 1].score < this.moves[i].score) {
					slot = this.moves[i - 1];
					this.moves[i - 1] = this.moves[i];
					this.moves[i] = slot;
					last = i;
				}
			}

			left = last + 1;

			for (i = left; i <= right; ++i) {
				if (this.moves[i - 1].score < this.moves[i].score) {
					slot = this.moves[i - 1];
					this.moves[i - 1] = this.moves[i];
					this.moves[i] = slot;
					last = i;
				}
			}

			right = last - 1;
		} while (left <= right);

	}
}

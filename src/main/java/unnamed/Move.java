/*
 * Move record carrying a 64-bit set of square indexes, one bit per square, copied from a parent
 * move and extended with the move's first square.
 */
package unnamed;

public final class Move {

	public long flags;

	public Connection2 move;

	public Move(Connection2 move, long flags) {
		this.move = move;
		this.flags = flags;
		setFlag(move.first);
	}

	public Move(Connection2 move) {
		this(move, 0);
	}

	public Move(Connection2 move, Move parent) {
		this(move, parent.flags);
	}

	private final void setFlag(Square square) {
		this.flags |= (1L << square.index);
	}

	public final boolean hasFlag(Square square) {
		if((this.flags & (1L << square.index)) != 0) {
			return true;
		} else {
			return false;
		}
	}
}

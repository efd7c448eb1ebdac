package unnamed;

/** En passant capture: the captured pawn stands on target, not on the destination square. */
public final class TargetLink extends Connection2 {
    public Square target;

    public TargetLink(Square from, Square to, Square captured) {
        super(from, to, true);
        target = captured;
    }
}

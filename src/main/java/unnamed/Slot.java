package unnamed;

public final class Slot {

    public Connection2 piece;
    public short position;
    
	public Slot(Connection2 piece, short position) {
		this.piece = piece;
		this.position = position;
	}
}

/*
 * Holds one Connection2 move together with its short score.
 */
package unnamed;

public final class Slot {

    public Connection2 move;
    public short score;
    
	public Slot(Connection2 move, short score) {
		this.move = move;
		this.score = score;
	}
}

/*
 * Adds a one-byte kind tag to the from, to and capture data held by Connection2.
 */
package unnamed;

public final class ByteEntry extends Connection2 {
    public byte kind;

    public ByteEntry(Square from, Square to, byte kind, boolean capture) {
        super(from, to, capture);
        this.kind = kind;
    }

}

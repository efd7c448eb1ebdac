package unnamed;

public final class ByteEntry extends Connection2 {
    public byte kind;

    public ByteEntry(Square from, Square to, byte kind, boolean unrestricted) {
        super(from, to, unrestricted);
        this.kind = kind;
    }

}

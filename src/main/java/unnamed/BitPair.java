/*
 * Splits a byte into its lowest bit (low) and the rest shifted right by one (high), so 7 gives
 * high 3 and low 1; setPair stores both parts directly.
 */
package unnamed;

public final class BitPair {
    public byte high;
    public byte low;

    public BitPair(byte byteVal) {
        // The shift is arithmetic, so a negative byte keeps its sign: -3 gives high -2 and low 1.
        high = (byte)(byteVal >> 1);
        low = (byte)(byteVal & 1);
    }

    public final BitPair setFrom(byte byteVal) {
        this.high = (byte)(byteVal >> 1);
        this.low = (byte)(byteVal & 1);
        return this;
    }

    public final BitPair setPair(byte high, byte low) {
        this.high = high;
        this.low = low;
        return this;
    }

}

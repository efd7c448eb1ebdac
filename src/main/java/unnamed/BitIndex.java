package unnamed;

public final class BitIndex {
    /** Index (0..63) of the highest set bit of mask, or -1 if mask is 0. */
    public static int indexOf(long mask) {
        if (mask == 0L) {
            return -1;
        }
        int index = 0;
        if ((mask >>> 32) != 0L) { mask >>>= 32; index += 32; }
        if ((mask >>> 16) != 0L) { mask >>>= 16; index += 16; }
        if ((mask >>> 8) != 0L) { mask >>>= 8; index += 8; }
        if ((mask >>> 4) != 0L) { mask >>>= 4; index += 4; }
        if ((mask >>> 2) != 0L) { mask >>>= 2; index += 2; }
        if ((mask >>> 1) != 0L) { index += 1; }
        return index;
    }
}

/*
 * Mutable pair of int coordinates; create makes one through a private factory and sets both
 * fields.
 */
package unnamed;

public final class Point {
    public int posX;
    public int posY;

    private static Point newInstance() {
        return new Point();
    }

    public static Point create(final int l, final int r) {
        final Point point = newInstance();
        point.posX = l;
        point.posY = r;
        return point;
    }
}

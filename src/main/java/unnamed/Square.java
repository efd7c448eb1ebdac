/*
 * Maps a board index 0 to 63 to a square, using row = index >> 3 and column = index & 7. For
 * example, index 10 gives row 1 and column 2, named "C2".
 */
package unnamed;

public final class Square {
   public int index;

   public Square(int index) {
      this.index = index;
   }

   private int row() {
      return this.index >> 3;
   }

   private int column() {
      return this.index & 7;
   }

   // column letter followed by row digit, e.g. "A1"
   public final String name() {
      byte[] chars;
      (chars = new byte[2])[0] = (byte)(65 + this.column());
      chars[1] = (byte)(49 + this.row());
      return new String(chars);
   }

   public final boolean sameAs(Square other) {
      if(other.index == this.index) {
         return true;
      }

      return false;
   }
}

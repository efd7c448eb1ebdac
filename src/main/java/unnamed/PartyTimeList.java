/*
 * Holds the party-time choices that the game multiplies by 60000 for its total time.
 */
package unnamed;

public interface PartyTimeList extends GameCallbacks {

    public static final int[] partyTimeOptions = new int[]{-1, 5, 10, 30, 90};
}

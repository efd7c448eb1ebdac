package unnamed;

/** Marker for the game-side callbacks (implemented through PartyTimeList). */
public interface GameCallbacks
{
}

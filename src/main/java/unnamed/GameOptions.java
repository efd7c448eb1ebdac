package unnamed;

/** Marker for the chess classes' shared options; it has no members. */
public interface GameOptions
{
}

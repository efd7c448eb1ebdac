package unnamed;

/** A game's own helper for the network; the chess game adds nothing to it. */
public interface GameAddon {
}

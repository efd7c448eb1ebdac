/*
 * Declares a final class that implements GameAddon and adds no members of its own.
 */
package unnamed;

public final class ChessAddon implements GameAddon {
}

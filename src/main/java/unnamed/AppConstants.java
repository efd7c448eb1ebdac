/*
 * Declares an empty interface that has no constants or methods.
 */
package unnamed;

public interface AppConstants {
}

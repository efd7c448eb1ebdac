/*
 * Holds one constant three-element int array that implementing classes inherit.
 */
package unnamed;

public abstract interface ColorPalette
{
  public static final int[] palette = { 3, 155, 217 };
}

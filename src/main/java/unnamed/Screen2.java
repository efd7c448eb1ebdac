/*
 * An interface for anything that can display itself through a single show call.
 */
package unnamed;

public interface Screen2
{
  public abstract void show();
}

package unnamed;

/** Marker for the screens the game shows (dialogs, forms, the loader). */
public interface Screen
{
}

/*
 * An event handler for saved games. Opening reads the save slot and starts the game with connect
 * mode 3, while closing returns to mode 1 with no data. Progress writes autosave data, and done
 * writes the fully serialized game, shows a confirmation and returns to the game.
 */
package unnamed;

public final class SaveMenu extends EventHandler
{
  public SaveMenu(GameMain game)
  {
	super(game);
  }

  public final void onMessage(String name)
  {
  }

  public final void onOpened()
  {
    GameMain.connectMode = 3;

    byte[] bytes = midlet.sessionFactory.readSlot(SaveStore.slot);

    midlet.handleGameMode(bytes);
  }

  public final void onClosed()
  {
    GameMain.connectMode = 1;
    midlet.handleGameMode(null);
  }

  public final void onProgress()
  {
    byte[] bytes = midlet.sessionFactory.autoSaveData();

    midlet.sessionFactory.writeSlot(bytes);
  }

  public final void onDone()
  {
    byte[] bytes = midlet.sessionFactory.serialize();

    midlet.sessionFactory.writeSlot(bytes);
    MessageBubble.show(Strings.lookup("saved"), true);
    midlet.showGame();
  }
}

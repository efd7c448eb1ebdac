/*
 * Builds a text screen with a back command and, through the second constructor, an extra OK
 * command. Selecting OK opens the game's website; any other command returns to the game's menu
 * form.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ConfirmForm
  extends ListScreen
  implements ColorPalette
{
  private Command okCommand = null;
  private GameMain game;
  
  public ConfirmForm(GameMain game, String title, String message, String backLabel)
  {
    super(title, false);
    this.game = game;
    setArea(5, 22, 6);
    setText(message);
    setCommand(new Command(backLabel, Command.BACK, 1), 1);
  }
  
  public ConfirmForm(GameMain game, String title, String message, String okLabel, String backLabel)
  {
    super(title, false);
    this.game = game;
    setArea(5, 22, 6);
    setText(message);
    this.okCommand = new Command(okLabel, Command.SCREEN, 2);
    setCommand(new Command(backLabel, Command.BACK, 1), 1);
    setCommand(this.okCommand, 5);
  }
  
  public final void onCommandSelected(Command command)
  {
    // With the first constructor okCommand stays null, so only the back command can arrive and it
    // falls through to the menu.
    if ((command == this.okCommand) && (this.okCommand != null))
    {
      this.game.openWebsite();
      return;
    }
    GameMain.showForm(this.game.menu);
  }
}

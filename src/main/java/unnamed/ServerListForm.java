/*
 * Lists server names and connects to the one picked. urls runs parallel to the names, and each of
 * its elements is a Vector of address strings for that server. Choosing a server starts a loading
 * screen thread and a connect thread. The connect thread tries each address in order and sets game
 * mode 4 on the first success; if all fail, it logs each failure, shows an error and returns to
 * this list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class ServerListForm extends CustomList implements Screen {
	public GameMain game;
    private Command selectCommand;
    public Vector urls;

    public ServerListForm(GameMain game, Vector names, Vector urls) {
        super(Strings.lookup("dev_sel"));

		this.selectCommand = new Command(Strings.lookup("select"), Command.SCREEN, 1);

		this.game = game;
        this.urls = urls;
        removeAllItems();
        for (int i = 0; i < names.size(); i++)
            addTextItem(((String) names.elementAt(i)).toUpperCase(), null);

		setWidth(-1);
        setTopY(100);
        setCommand(new Command(Strings.lookup("back"), Command.BACK, 1), 1);
        setCommand(selectCommand, 2);
    }

    private void connectAt( final int serverIndex) {
		Thread thread = new Thread() {
        	public final void run() {
				LoadingScreen loading;
				GameCanvas2.show(loading = new LoadingScreen(Strings.lookup("connect")));
            	// The loading screen runs on its own thread and does not wait for the connection
            	// attempt.
            	loading.start(40000);
        	}
        };
		
		thread.start();

		(new Thread() {
        	private final int index;
        	private final ServerListForm form;

           	private final ServerListForm owner;
        	{
				owner = ServerListForm.this;
            	index = serverIndex;
            	form = ServerListForm.this;
        	}

        	public final void run() {
            	Vector endpointVector = (Vector) owner.urls.elementAt(index);

            	// try each address of the server until one connects
            	int order;
				// The break keeps order at the working address, so order reaching the size means
				// every address failed. An empty address list fails at once.
				for (order = 0; order < endpointVector.size(); order++)
                	try {
                    	owner.game.connection.connect((String) endpointVector.elementAt(order));
                    	break;
                	} catch (Exception ex) {
                    	DebugLog.addMessage("Connect by url: " + endpointVector.elementAt(order) + " failed!\n" + ex.toString());
                	}

            	if (order >= endpointVector.size()) {
					new DebugLog(GameCanvas2.display, Strings.lookup("err_conn") + "\n", false);
	                GameMain.showForm(form);
				} else
                	GameMain.gameMode = 4;
        	}
    	}).start();
    }

    public final void onCommandSelected(Command command) {
        // Any other command, such as back, returns to the menu.
        if (command == selectCommand || command == List.SELECT_COMMAND)
            connectAt(selected);
        else
            GameMain.showForm(game.menu);
    }
}

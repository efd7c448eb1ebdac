/*
 * Runs startup on its own thread, started by the constructor, as a state machine over the static
 * state field. It shows a loading screen and loads resources, the contact list and the menus. Then
 * it either asks about sound or mutes and moves on. While the sound dialog is open the thread
 * polls in state 2 until ActionDialog type 0 sets state to 3. It then keeps the loading screen up
 * for at least two seconds and finishes by refreshing the menu.
 */
package unnamed;

public final class GameLoader implements Screen, Runnable {
	private GameMain game;
	/**
	 * Static so that the sound dialog can advance it from another thread. Reaching 6 ends run.
	 */
	public static int state = 0;
	public static LoadingScreen2 loader = null;

	public GameLoader(GameMain g) {
        game = g;
        (new Thread(this)).start();
	}

	// Loading steps run as a small state machine until state 6 is reached.
	public final void run() {
        long millis = 0L;
        ActionDialog dialogForm = null;

        while (state != 6)
        	switch (state) {
            default:
            	break;
            
			case 0:
                loader = new LoadingScreen2(game.resources);
                GameCanvas2.show(loader);
                loader.start();
                state = 1;
                break;
            
			case 1:
                loader.log("load fonts...");
                game.resources.loadResources();
                game.resources.showProgressBar();
                game.resources.initCustomScreen();
                game.resources.initForms();
                game.resources.showSplash();
                game.resources.initPopup();
                loader.log("load contact list...");
                ContactList.init(game);
                loader.log("load menu...");
                game.menu = game.createMenu();
                game.waitingList = game.createWaitingList();
                loader.log("load volume level...");
                try {
                    // A stored level of 0 skips the question and mutes. Any other value, including
                    // the default 3, shows dialog type 0 and repaints at once.
                    if (game.settings.getInt("soundlevel", 3) != 0) {
                        dialogForm = game.createMessage(0, null);
                        
						GameCanvas2.show(dialogForm);
                        GameMain.display.repaint();
                        GameMain.display.serviceRepaints();
                        state = 2;
                    } else {
                        SoundManager.setAllVolumes(0);
                        state = 3;
                    }
                }
                catch (Exception exception) {
                }
                break;
            
			case 2:
                synchronized (this) {
					// Polls every 100 ms. Nothing in this loop changes the state; it waits for the
					// dialog to do so.
					try { wait(100L); } catch (Exception ex) { }
                }
                break;
            
			case 3:
                GameCanvas2.show(loader);
                if (loader != null)
                    loader.advance();
                millis = System.currentTimeMillis();
                state = 4;
                break;
            
			case 4:
                // Example: with millis taken at 10000, the state moves to 5 at the first check
                // after 12000.
                if (System.currentTimeMillis() - millis > 2000L)
                    state = 5;
                else
				synchronized (this) {
					try { wait(100L); } catch (Exception ex) { }
                }
				
                break;
            
			case 5:
                game.refreshMenu();
                if (loader != null) {
                    loader.stop();
                    // The logo resource is dropped once the loading screen has stopped.
                    game.resources.removeCached("logo");
                }
                loader = null;
                state = 6;
                break;
            }

	}
}

/*
 * Screen that steps through a list of other games, showing for each its localized title, an icon
 * from the games resource file and an advertising text. The constructor reads one byte per game id
 * from the "indexes" entry, then showGame renders the entry at gameIndex. The next command
 * advances through the ids and, after the last, returns to the main menu; the link command opens a
 * web page for the current game and exits when the platform requires that.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class GamesMenu extends ListScreen {

    private GameMain app;

    private int gameCount;
    private int gameIndex;

    private byte[] gameIds;

    private Command nextCommand = null;
    
    private Command linkCommand = null;

    private static String wapLinkUrl = null;
    private static ResourceFile gameResources;

    public GamesMenu(GameMain app) {
        super(Strings.lookup("game_0"), false);
        this.app = app;
        gameIndex = 0;

        highlighted = true;

        gameResources = new ResourceFile("/data/m_games.irf");
        int indexId = gameResources.findIndex("indexes");
        gameCount = gameResources.getLength(indexId);

        
        // A read failure leaves the remaining ids at 0 and is not reported.
        gameIds = new byte[gameCount];
        DataInputStream dis = gameResources.openStreamAt(indexId);
        try{
            for(int i=0; i<gameCount; i++){
                gameIds[i] = dis.readByte();
            }
            dis.close();
        }catch(Exception ex){ }
        checkAnotherLink();

        setArea(5,5,5);
        setBackground(null);
        centered = true;
        showGame();
        nextCommand = new Command("", Command.SCREEN, 1);
        linkCommand = new Command("", Command.SCREEN, 2);
        setCommand(nextCommand, 8);
        setCommand(linkCommand, 5);               
    }
    
    /**
     * WapLinkName holds the name of a second application property whose value is the URL; when
     * set, that URL is used for every game instead of the per-game one.
     */
    private static void checkAnotherLink(){
        try {
            String wapLinkPropName;
            if((wapLinkPropName = GameMain.midlet.getAppProperty("WapLinkName")) != null){
                wapLinkUrl = GameMain.midlet.getAppProperty(wapLinkPropName);
                if(wapLinkUrl == null)
                    DebugLog.addMessage("Can't retrieve mmska wap-link!");
            }
        }catch(Exception e){
            DebugLog.addMessage("checkAnotherLink():\n" + e.toString());
        }
    }

    /**
     * Clears the previous item and resets scrolling before adding the new text, so each game
     * appears alone; a missing icon is only logged.
     */
    private void showGame() {
        int gameId = gameIds[gameIndex];
        setTitle(Strings.lookup("game_" + gameId));
        clearItems();
        scrollOffset = 0;
        try{
            setIcon(app.resources.loadImageByName(gameResources, "game_"+gameId));
        }catch(IOException ex){
            DebugLog.addMessage("Can't load games advertising image: " + gameId);
        }
        addTextItem(Strings.lookup("adv_g_" + gameId) + Strings.lookup("add_t"), null);
    }

    public final void onCommandSelected(Command command) {
        if(command == nextCommand){
            // With gameCount 3, ids at indexes 0, 1 and 2 are shown in turn; pressing next on
            // index 2 drops the icon, restores the app background and shows app.menu.
            if(gameIndex < gameCount-1){
                gameIndex++;
                showGame();                
            }else{
                icon = null;
                setBackground(app.getBackground());
                GameMain.showForm(app.menu);
            }
        }else if(command == linkCommand){
            try {
                if(wapLinkUrl != null){
                    // A true result from platformRequest means the MIDlet must exit before the
                    // request is served, so the app exits.
                    if (GameMain.midlet.platformRequest(wapLinkUrl))
                        app.exitApp();
                }else{
                    if(GameMain.midlet.platformRequest(Strings.lookup("w_link_" + gameIds[gameIndex])))
                        app.exitApp();
                }
            } catch (Exception ex) {}
        }        
    }       
}

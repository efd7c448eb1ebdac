/*
 * Shows one of three selectable lists: open games to join, invitations, or saved games. Each show
 * method sets the static mode to 5, 6 or 7 and refills the rows, with per-row option strings or an
 * id. It then appends a fixed row where needed, and calls layout before addCommands.
 * onCommandSelected uses mode to read the chosen row as a create request, a join (with a buy-in in
 * gameMode 2), an accepted invitation or a saved game. Back rebuilds the multiplayer menu on the
 * menu captured when the form was built.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class GameListForm
extends HintList
implements ColorPalette
{

    public static int mode;
    /**
     * Read once at construction, so GameMain.instance and its menu must already exist when this
     * form is created.
     */
    private BaseMenu backMenu = GameMain.instance.menu;

    private Command backCommand;
    private Command selectCommand;

    /**
     * Filled from the selected row's first option before showJoinGame, and read by MoneyForm's
     * buy-in check.
     */
    public static int minBuyIn;

    public GameListForm( String title ) {
        super( title );
    }

    /**
     * Each call makes new Command objects, so layout must run first to remove the previous pair.
     */
    private void addCommands() {
        backCommand = new Command( Strings.lookup( "back"), Command.BACK, 1 );
        selectCommand = new Command( Strings.lookup( "select"), Command.SCREEN, 2 );
        setCommand( backCommand, 1 );
        setCommand( selectCommand, 2 );
    }

    /**
     * Puts the selection on row 0 and drops the last show's commands, so a list shown again does
     * not keep the old ones.
     */
    private void layout( int height ) {
        setTopY( height );
        setSelected( 0, true );
        removeCommand( backCommand );
        removeCommand( selectCommand );
    }

    /**
     * Fewer rows give a larger top offset: 1 or 2 rows give 130, 3 give 120, 4 give 110, and 0 or
     * 5 and more keep 80.
     */
    private int calcHeight() {
        int height = 80;

        switch( size() ) {
            case 1:
            case 2:
                height = 130;
                break;

            case 3:
                height = 120;
                break;

            case 4:
                height = 110;
                break;
        }
        return height;
    }

    public final void showJoinList( String[] items, Object[] roots ) {
        mode = 5;
        removeAllItems();
        setTitle( Strings.lookup( "join_game"));
        setWidth( -1 );
        for( int i = 0; i < items.length; ++i ) {
            addItem( items[i], (String[])roots[i] );
        }

        // The create row is offered only below ten games; 9 games give 10 rows, while 10 games
        // give no create row.
        if( items.length < 10 )
            addItem( Strings.lookup( "create_game"), new String[0] );

        layout( calcHeight() );
        addCommands();
    }

    public final void showInviteList( String[] items, Object[] roots ) {
        mode = 6;
        removeAllItems();
        setTitle( "" );

        for( int i = 0; i < items.length; ++i ) {
            addItem( items[i], (String[])roots[i] );
        }

        addItem( Strings.lookup( "inv_create"), new String[0] );

        layout( calcHeight() );
        addCommands();
    }

    public final void showSaveList( long[] nums, String[] items, Object[] ids ) {
        mode = 7;
        removeAllItems();

        setTitle( Strings.lookup( "save_title"));
        setWidth( -1 );

        for( int i = 0; i < items.length; ++i ) {
            // The Long is kept as row data and read back by getItemData when a save is chosen.
            addItem( items[i], (String[])ids[i], new Long( nums[i] ) );
        }

        if( items.length > 0 ) {
            layout( calcHeight() );
            addCommands();
        }
        else {
            // With no saves a placeholder row is shown with only Back; selecting it returns early
            // in mode 7.
            addItem( Strings.lookup( "save_nogame") );

            layout( calcHeight() );

            backCommand = new Command( Strings.lookup( "back"), Command.BACK, 1 );
            setCommand( backCommand, 1 );
        }
    }


    public final void onCommandSelected( Command cmd ) {
        GameMain main = GameMain.instance;

        if( cmd == List.SELECT_COMMAND || cmd == selectCommand ) {
            String item = getItemText( selected );
            switch( mode ) {
                case 5:
                    // The create row is recognised by its localized text, so a game listed under
                    // the same text takes this path too.
                    if( item.equals( Strings.lookup( "create_game") ) ) {
                        if(JoinGameHandler.gameMode == 2)
                            MoneyForm.openCreateForm();
                        else {
                            main.connection.createGame(main.buildConventionBytes(), GameMain.appVersion, null);
                            GameMain.connectMode = 1;
                            main.handleGameMode(null);
                        }
                        return;
                    }
                    else {
                        main.setConventionHash( item );
                        if(JoinGameHandler.gameMode == 2) {
                            String[] option1 = ( (TextItem) items.elementAt( selected ) ).options;
                            // Takes the text between the first and last '/' of the first option,
                            // so "10/50/100" gives 50; the option needs at least two slashes.
                            minBuyIn = Integer.parseInt( option1[0].substring(
                                option1[0].indexOf( '/' ) + 1,
                                option1[0].lastIndexOf( '/' ) ) );
                            main.showJoinGame();
                            break;
                        }
                        // Outside gameMode 2 the join is requested with an empty proposal and no
                        // buy-in form.
                        byte[] proposed = new byte[0];
                        main.connection.requestJoin( proposed );
                        main.createMessage( 10, null );
                        return;
                    }
                case 6:
                if( item.equals( Strings.lookup( "inv_create"))) {
                    main.showCreateGame();
                    return;
                }

                // The inviting player is added to players before the join proceeds in either
                // branch.
                OperatorText opponent = new OperatorText( item );
                main.players.addElement( opponent );
                if(JoinGameHandler.gameMode == 2) {
                    String[] option1 = ( (TextItem) items.elementAt( selected ) ).options;
                    minBuyIn = Integer.parseInt( option1[0].substring(
                        option1[0].indexOf( '/' ) + 1,
                        option1[0].lastIndexOf( '/' ) ) );

                    main.showJoinGame();
                    break;
                }

                main.onJoinAccepted( item );
                return;

                case 7:
                    if( item.equals( Strings.lookup( "save_nogame"))) {
                        return;
                    }

                    Long id = (Long)getItemData( selected );
                    GameMain.setNumber = id.longValue();
                    int cut;
                    // The name is the text between the first and last space, as in "3 Alice 12:30"
                    // giving "Alice". With one space or none the cut moves to the end, so "3
                    // Alice" still gives "Alice".
                    if( ( cut = item.lastIndexOf( ' ' ) ) <= item.indexOf( " " ) )
                        cut = item.length();

                    String name = item.substring( item.indexOf( " " ) + 1, cut );
                    main.getOpponent().setText( name );
                    main.gameSession.onOpened();
                    return;
            }

        }

        else if( cmd == backCommand ) {
            // Back rebuilds the multiplayer menu and then refreshes the display.
            backMenu.buildMultiplayerMenu();
            main.refreshMenu();
        }
    }

}

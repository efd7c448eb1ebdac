/*
 * Builds the game's menu screens on BaseMenu: game type, in-game actions, the pause menu,
 * single-player setup and instructions. Each builder sets menuState, refills rows and ends with
 * finishMenu and addBackAndSelect. Difficulty, time limit and party time rows change in place when
 * selected. To find them, onCommandSelected rebuilds each label from the current setting and
 * compares it with the selected text. Anything it does not handle goes to BaseMenu.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class GameMenu
extends BaseMenu
implements PartyTimeList
{

    public GameMenu( GameMain application ) {
        super( application );
    }

    public final void buildGameTypeMenu() {
        // menuState 11 also makes onCommandSelected reset GameMain.totalGameTime on every select.
        menuState = 11;
        removeAllItems();
        setTitle( Strings.lookup( "gametype") );
        setWidth( -1 );
        addTextItem( Strings.lookup( "play_rat"), null );
        addTextItem( Strings.lookup( "play_no_rat"), null );

        // The label comes from the saved "partytime" index; selecting the row steps that index.
        addItem( partyTimeLabel( game.settings.getInt( "partytime", 0 ) ) );

        finishMenu( 130 );
        addBackAndSelect();
    }

    public final void showActions() {
        menuState = 9;
        removeAllItems();
        setTitle( Strings.lookup( "act") );
        setWidth( -1 );
        addTextItem( Strings.lookup( "give_up"), null );
        addTextItem( Strings.lookup( "draw_r"), null );
        addTextItem( Strings.lookup( "recommend" ), null );

        finishMenu( 100 );

        // The draw row's index is looked up once, because both branches use it and the first one
        // also moves the selection past it.
        int drawIndex = indexOfItem( Strings.lookup( "draw_r") );

        OperatorText opponent = game.getOpponent();

        // Unless the opponent's mode is 3, the give-up and draw rows are both checked and the
        // selection moves to the row after draw.
        if( opponent.mode != 3 ) {
            checkItem( indexOfItem( Strings.lookup( "give_up") ) );

            checkItem( drawIndex );
            setSelected( drawIndex + 1, true );
            scrollOffset = 0;
        }
        else {
            uncheckItem( indexOfItem( Strings.lookup( "give_up") ) );

            // The draw row is unchecked only while fewer than three draw offers were made and the
            // game state is 3.
            if( ChessGameCanvas.drawOffers < 3 && game.state == 3 ) {
                uncheckItem( drawIndex );
            }
            else
                checkItem( drawIndex );
        }

        addBackAndSelect();
    }

    public final void refreshSaveMenu() {
        menuState = 8;
        setTitle( "" );

        removeAllItems();

        int menuHeight = 70;
        // Heights follow the finish row: 74 when it is present and 70 otherwise. Mode 4 drops back
        // to 70 when no save row is added.
        switch( GameMain.gameMode ) {
            case 1:
            case 2: {
                menuHeight = 74;

                addTextItem( Strings.lookup( "finish"), null );
                addTextItem( Strings.lookup( "save_game"), null );
                break;
            }
            case 3: {
                addTextItem( Strings.lookup( "postpone"), null );
                break;
            }
            case 4: {
                menuHeight = 74;

                addTextItem( Strings.lookup( "finish"), null );
                if( GameMain.connectMode == 1 ||
                    GameMain.connectMode == 3 ) {
                    addTextItem( Strings.lookup( "save_game"), null );
                }
                else {
                    menuHeight = 70;
                }
            }
        }

        addTextItem( Strings.lookup( "minimize"), null );

        addTextItem( Strings.lookup( "settings"), null );
        addTextItem( Strings.lookup( "instructions"), null );
        addTextItem( Strings.lookup( "stat" ), null );
        // The actions row appears only in modes 3 and 4, and traffic only in mode 3.
        if( GameMain.gameMode == 3 ||
            GameMain.gameMode == 4 ) {
            addTextItem( Strings.lookup( "act"), null );
            if( GameMain.gameMode == 3 )
                addTextItem( Strings.lookup( "traffic"), null );
        }

        finishMenu( menuHeight );
        addBackAndSelect();
    }

    public final void buildSinglePlayerMenu() {
        menuState = 13;

        removeAllItems();
        setTitle( Strings.lookup( "single_game"));

        setWidth( -1 );

        addTextItem( Strings.lookup( "new"), null );
        addTextItem( Strings.lookup( "load_game"), null );
        // The load row is checked when the session factory reports no saves.
        if( !game.sessionFactory.hasSaves() )
            checkItem( 1 );

        // The game must be a ChessGameCanvas here, as in every difficulty and time helper below.
        int diff = ((ChessGameCanvas)game).getDifficulty();
        // The difficulty and time rows must stay at positions 2 and 3, because cycleDifficulty and
        // cycleTime rewrite those indexes directly.
        addItemWithStyle( difficultyLabel( diff ), 2 );

        String timeTitleLine = timeLabel( diff );
        addItemWithStyle( timeTitleLine, 2 );

        // The time row is checked for difficulty 0 and 1, whose time limits are fixed.
        if( diff < 2 ) {
            checkItem( indexOfItem( timeTitleLine ) );
        }


        addTextItem( Strings.lookup( "stat" ), null );

        finishMenu( 120 );
        addBackAndSelect();
    }


    private static String difficultyLabel( int difficulty ) {
          String titleResId;
          // 0 gives easy, 1 gives middle, and every other value gives custom.
          titleResId = difficulty == 0 ? Strings.lookup( "easy") :
                          ( difficulty == 1 ? Strings.lookup( "middle") :
                            Strings.lookup( "custom") );
          return titleResId;
    }

    private void cycleDifficulty() {
        int diff = ((ChessGameCanvas) game).getDifficulty();

        // Steps 0 to 1 to 2, and any value of 2 or more wraps to 0; difficulty 4, for instance,
        // becomes 0.
        diff = diff < 2 ? diff + 1 : 0;
        ((ChessGameCanvas)game).setDifficulty(diff);

        // Row 3 is unchecked only on entering 2, the first custom step, so its time can then be
        // cycled.
        if( diff == 2 )
            uncheckItem(3);
        else
            checkItem(3);

        setItem( 2, difficultyLabel( diff ), null );
        setItem(3, timeLabel(diff), null);
    }


    private void cycleTime() {
        int diff = ((ChessGameCanvas) game).getDifficulty();

        // Values from 2 up double as timeLimits indexes. With 6 limits, 5 wraps to 0 and is raised
        // to 2, so cycling never returns to the fixed levels 0 and 1.
        diff = (diff + 1) % ChessGameCanvas.timeLimits.length;
        if (diff < 2) diff += 2;
        ((ChessGameCanvas) game).setDifficulty(diff);

        setItem(3, timeLabel(diff), null);
    }


    private static String timeLabel( int difficulty ) {
          // Limits are in milliseconds; under a minute the label shows seconds, otherwise whole
          // minutes, so 90000 ms gives 90 s and then "1 min".
          int timeLimitSec = ChessGameCanvas.timeLimits[difficulty] / 1000;
          String timeTitleLine;
          if( timeLimitSec < 60 ) {
              timeTitleLine = timeLimitSec + " " + Strings.lookup( "sec" );
          }
          else {
              timeLimitSec /= 60;
              timeTitleLine = timeLimitSec + " " + Strings.lookup( "min" );
          }
          return timeTitleLine;
    }

    private static String partyTimeLabel( int index ) {
          // Index 0 means no time limit; other indexes show partyTimeOptions minutes.
          return ( index == 0 ) ?
                      Strings.lookup( "notime") :
                      "" + partyTimeOptions[index] + " " + Strings.lookup( "min");
    }


    public final void onCommandSelected( Command cmd ) {
        boolean handled = false;

        if( cmd == List.SELECT_COMMAND || cmd == leftCommand ) {
            String item = getItemText( selected );

            // Read before the branches because both the state-11 total and the party-time
            // comparison use it.
            int partyIdx = game.settings.getInt( "partytime", 0 );

            if( menuState == 11 ) {
                // Minutes are turned into milliseconds, so 5 gives 300000.
                GameMain.totalGameTime = partyTimeOptions[partyIdx] * 60 * 1000;
            }

            // Labels are rebuilt from the current setting and compared with the selected text, so
            // two rows with equal text would hit the first branch that matches.
            if( item.equals( difficultyLabel( ((ChessGameCanvas)game).getDifficulty()) ) ) {
                handled = true;
                cycleDifficulty();
            }
            else
            if( item.equals( timeLabel(((ChessGameCanvas)game).getDifficulty())) ) {
                handled = true;
                cycleTime();
            }
            else
            if( item.equals( Strings.lookup( "save_game" ) ) ) {
                handled = true;
                // Saving is refused, and play resumes, while the game state is 2, or state 3 in
                // gameMode 1; otherwise the game is saved.
                boolean opponentMoving = game.state == 3;
                if( opponentMoving && GameMain.gameMode == 1 ||
                    game.state == 2 ) {
                    MessageBubble.show( Strings.lookup( "f_move" ), true );
                    game.showGame();
                }
                else
                    game.saveGame( 1 );
            }
            else
            if( item.equals( Strings.lookup( "give_up" ) ) ) {
                handled = true;
                game.createMessage( 100, null );
            }
            else
            if( item.equals( Strings.lookup( "draw_r" ) ) ) {
                handled = true;
                game.createMessage( 101, null );
            }
            else
            if( item.equals( partyTimeLabel( partyIdx ) ) ) {
                // Wraps past the last option to 0, stores the index, updates the time budget and
                // rewrites the row. This branch leaves handled false, so super still receives the
                // command.
                partyIdx = ( partyIdx + 1 ) % partyTimeOptions.length;
                game.settings.putInt( "partytime", partyIdx );
                GameMain.totalGameTime = partyTimeOptions[partyIdx] * 60 * 1000;
                setItem( selected, partyTimeLabel( partyIdx ), null );
            }
        }

        // Back and any row not matched above are passed to BaseMenu.
        if( !handled )
            super.onCommandSelected( cmd );
    }


    public final void showInstructions() {
        menuState  =3;
        removeAllItems();
        setTitle( Strings.lookup( "instr"));
        setWidth( -1 );
        addTextItem( Strings.lookup( "control"), null );
        addTextItem( Strings.lookup( "net_game" ), null );
        addTextItem( Strings.lookup( "bt" ), null );

        finishMenu( 130 );
        addBackAndSelect();
    }


}

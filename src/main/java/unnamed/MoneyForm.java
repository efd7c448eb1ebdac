/*
 * Collects money amounts in a form of one of four types. Type 1 is a buy-in before joining, 2 is
 * buy-in and stake for creating a game, 3 adds money during a game, and 4 is an invitation with an
 * opponent name plus buy-in and stake. The constructor builds the fields, registers with GameMain
 * as a listener and requests the balance. show then refreshes the total, or leaves when funds are
 * gone. OK runs isValid and the network call on a new thread; isValid writes the player's buyIn or
 * added amount and GameMain.stake. Every exit path calls close, which removes the listener.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MoneyForm
extends Form
implements CommandListener, ColorPalette, Screen2
{

    /**
     * Static and set by each constructor; defaultBuyIn is static and reads it, so it must be
     * assigned before the builders run.
     */
    public static GameMain main;

    /**
     * Chooses the fields built, the checks in isValid and the action in commandAction; values
     * outside 1..4 build nothing and validate as false.
     */
    private byte formType;

    private Command okCommand;
    private Command cancelCommand;

    public TextField buyInField;
    public TextField stakeField;
    public TextField opponentField;
    public StringItem totalItem;

    public MoneyForm( GameMain main, byte formType, String title ) {
        super( title );
        MoneyForm.main = main;

        this.formType = formType;
        // Created before the builders because each builder appends it.
        totalItem = new StringItem( null, Strings.lookup("jm_total") + ": "
                + main.getSelf().total );
        switch( formType ) {
            case 1:
                buildBuyInForm();
                break;

            case 2:
                buildStakeForm();
                break;

            case 3:
                buildJmAddForm();
                break;

            case 4:
                buildInvitedForm();
                break;

            default:
                // unknown form type: nothing to build
                break;
        }

        okCommand = new Command( "OK", Command.OK, 1 );
        cancelCommand = new Command( Strings.lookup( "cancel"), Command.BACK, 2 );
        addCommand( okCommand );
        addCommand( cancelCommand );
        setCommandListener( this );
        // Registration comes before the balance request, so the reply can reach this form.
        main.addListener( this );
        main.connection.requestBalance();
    }


    private void buildInvitedForm() { // Create Invited Form
        try {
            // The opponent name is limited to 8 characters; isValid later requires it to be
            // non-empty and alphanumeric.
            opponentField = new TextField( Strings.lookup("opponent"), "", 8, TextField.URL );
            append( opponentField );
            // buyInField must exist before defaultStake runs, because it parses that field's text.
            buyInField = new TextField( Strings.lookup("jm_buyin") + ":",
                    "" + defaultBuyIn(), 7, TextField.DECIMAL );
            stakeField = new TextField( Strings.lookup( "jm_stake") + ":",
                    "" + defaultStake(), 7, TextField.DECIMAL );

            append( totalItem );
            append( buyInField );
            append( stakeField );
        }
        catch( Exception e ) {
            // A failure is only logged, which can leave the form with some of its fields.
            DebugLog.addMessage( "createInvitedForm failed: " + e.toString() );
        }
    }


    /**
     * Only a buy-in field is shown; isValid case 1 checks it against total and
     * GameListForm.minBuyIn.
     */
    private void buildBuyInForm() {
        try {
            append( totalItem );
            buyInField = new TextField( Strings.lookup( "jm_buyin") + ":",
                    "" + defaultBuyIn(), 7, TextField.DECIMAL );

            append( buyInField );
        }
        catch( Exception e ) {
            DebugLog.addMessage( "createBuyInForm failed: " + e.toString() );
        }
    }


    private void buildJmAddForm() { // Create a form for adding money
        try {
            // Shows the buy-in already in play; the field below starts at 0 and holds only the
            // amount to add.
            append( Strings.lookup( "jm_ingame") + "\n" );
            append( ChunkConnection.userName + ": "
                    + main.getSelf().buyIn + "\n" );

            buyInField = new TextField( Strings.lookup( "jm_add") + ":",
                    "0", 7, TextField.DECIMAL );
            append( totalItem );
            append( buyInField );
        }
        catch( Exception e ) {
            DebugLog.addMessage( "createJMAddForm failed: " + e.toString() );
        }
    }


    /**
     * Builds a type 2 form off the calling thread, since the constructor also requests the balance
     * over the connection, and then displays it.
     */
    public static void openCreateForm() {
        ( new Thread() {
            public void run() {
                MoneyForm form = new MoneyForm( GameMain.instance,
                        (byte) 2, Strings.lookup( "create_game_label" ) );
                GameCanvas2.show( form );
            }
        } ).start();
    }


    private void buildStakeForm() {  // Create form of rates
        try {

            // Built before stakeField for the same reason as in buildInvitedForm: defaultStake
            // reads the buy-in text.
            buyInField = new TextField( Strings.lookup( "jm_buyin") + ":",
                    "" + defaultBuyIn(), 7, TextField.DECIMAL );
            stakeField = new TextField( Strings.lookup( "jm_stake") + ":",
                    "" + defaultStake(), 7, TextField.DECIMAL );
            append( totalItem );
            append( buyInField );
            append( stakeField );
        }
        catch( Exception e ) {
            DebugLog.addMessage( "createBuyInForm failed: " + e.toString() );
        }
    }


    /**
     * Called from the OK threads; besides checking, it writes self.buyIn, GameMain.stake or
     * self.added, which the callers then send or store.
     */
    public boolean isValid() { // Checking the correctness of the data
        int stake;
        int buyIn;

        OperatorText self = main.getSelf();

        switch( formType ) {
            case 2:
            case 4:
                // Type 4 first needs a valid opponent name; when gameMode is not 2 that is all it
                // needs.
                if( formType == 4 ) {
                    if( opponentField.size() == 0 || !CodecUtils.isAlphanumeric( opponentField.getString() ) ) {
                        new DebugLog( GameCanvas2.display, Strings.lookup( "error"),
                                Strings.lookup( "badname" ) );
                        return false;
                    }
                    if( JoinGameHandler.gameMode != 2 )
                        return true;
                }
                boolean isError = false;
                try {
                    stake = Integer.parseInt( stakeField.getString().trim() );
                    // The stake is stored before it is checked, so a rejected value still lands in
                    // GameMain.stake.
                    GameMain.stake = stake;
                    if( stake <= 0 )
                        isError = true;

                    buyIn = Integer.parseInt( buyInField.getString().trim() );
                    // A buy-in above the balance is clamped and shown back. With total 100,
                    // entering 150 becomes 100, and a stake of 20 then passes.
                    if( buyIn > self.total ) {
                        buyIn = self.total;
                        buyInField.setString( String.valueOf( self.total ) );
                    }
                    else {
                        if( buyIn <= 0 )
                            isError = true;
                    }

                    self.buyIn = buyIn;

                    // Runs before the isError test, so buy-in -5 with stake 3 reports the stake
                    // message rather than the invalid-data one.
                    if( GameMain.stake * 1 > self.buyIn ) {
                        new DebugLog( GameCanvas2.display,
                                Strings.lookup( "error"),
                                Strings.lookup( "err_stake1") + " "
                                + 1 + " "
                                + Strings.lookup( "err_stake2") );
                        return false;
                    }
                }
                catch( NumberFormatException e ) {
                    isError = true;
                }
                if( isError ) {
                    new DebugLog( GameCanvas2.display, Strings.lookup( "error"),
                            Strings.lookup( "err_mf_invdata") );
                    return false;
                }

                return true;

            case 1:
                isError = false;
                try {
                    buyIn = Integer.parseInt( buyInField.getString().trim() );
                    if( buyIn > self.total ) {
                        buyIn = self.total;
                        buyInField.setString( String.valueOf( self.total ) );
                    }
                    else {
                        if( buyIn <= 0 )
                            isError = true;
                    }
                    self.buyIn = buyIn;

                    // The clamped buy-in must reach the listed minimum: with minBuyIn 50 and total
                    // 40, entering 60 is clamped to 40 and rejected.
                    if( GameListForm.minBuyIn * 1 > self.buyIn ) {
                        new DebugLog( GameCanvas2.display, Strings.lookup( "error"),
                                Strings.lookup( "err_buyin1") + " "
                                + 1 + " "
                                + Strings.lookup( "err_buyin2") + " "
                                + GameListForm.minBuyIn + " JM" );
                        return false;
                    }
                }
                catch( NumberFormatException e ) {
                    isError = true;
                }
                if( isError ) {
                    new DebugLog( GameCanvas2.display, Strings.lookup( "error"),
                            Strings.lookup( "err_mf_invdata") );
                    return false;
                }

                return true;

            case 3:
                int jm;
                try {
                    jm = Integer.parseInt( buyInField.getString().trim() );
                }
                catch( NumberFormatException e ) {
                    // Unparsable input counts as 0 and is rejected by the next check.
                    jm = 0;
                }
                if( jm <= 0 ) {
                    new DebugLog( GameCanvas2.display, Strings.lookup( "error"),
                            Strings.lookup( "err_mf_invdata") );
                    return false;
                }

                // Additions build up across uses against the balance: with total 100 and added 30,
                // adding 80 fails and adding 70 brings added to 100.
                if( jm + self.added > self.total ) {
                    new DebugLog( GameCanvas2.display, Strings.lookup( "error"),
                            Strings.lookup( "err_addjm") );
                    return false;
                }

                self.added += jm;
                return true;

            default:
                return false;
        }

    }


    public void show() { // closing the form on the event of insufficient funds

        OperatorText self = main.getSelf();
        totalItem.setText( Strings.lookup("jm_total") + ": "
                + self.total );
        // A zero balance leads to the no-money screen. Only a negative one reaches the low-balance
        // branch, because 0 is caught first.
        if( self.total == 0 ) {
            close();
            main.showNoMoney();
        }
        else {
            if( self.total < 1 ) {
                close();
                main.showLowJm();
                return;
            }
        }

    }

    /**
     * Only stops balance updates; hiding the form is left to the screen shown next.
     */
    public void close() {
        main.removeListener( this );
    }


    /**
     * The stored buy-in capped at the balance: stored 200 with total 150 gives 150.
     */
    private static int defaultBuyIn() { // Bid size

        OperatorText self = main.getSelf();

        int buyIn = BuyInStore.getBuyIn2();

        if( buyIn > self.total )
            buyIn = self.total;

        return buyIn;
    }


    private int defaultStake() { // the rate

        int stake = BuyInStore.getStake2();
        // Parses the buy-in field built just before, whose text comes from defaultBuyIn.
        int buyIn = Integer.parseInt( buyInField.getString() );

        // The stored stake is capped at that buy-in: stake 30 with buy-in 20 gives 20.
        if( stake * 1 > buyIn )
            stake = buyIn / 1;

        return stake;
    }


    /**
     * For each known type, OK starts a thread that validates and acts, and Cancel closes and
     * refreshes the menu. Other types fall through to the refresh at the end.
     */
    public void commandAction( Command cmd, Displayable d ) {
        switch( formType ) {
            case 1:
                if( cmd == okCommand ) {
                    Thread thread = new Thread() {
                        public void run() {

                            OperatorText self = main.getSelf();

                            if( isValid() ) {

                                // In thread mode 1 the second player's name goes to the game
                                // session, and the method returns before storing the buy-in or
                                // closing.
                                if( JoinGameHandler.threadMode == 1 ) {

                                    if( main.players.size() > 1 )
                                        ((JoinGameHandler)main.gameSession).onMessage(
                                            ( (OperatorText) main.players.elementAt( 1 ) ).text );
                                    else
                                        DebugLog.addMessage( "Не определено имя противника!!!" );

                                    return;
                                }

                                // Stored so the next form proposes the same buy-in.
                                BuyInStore.setBuyIn( self.buyIn );

                                // send the confirmed buy-in
                                ByteArrayOutputStream b = new ByteArrayOutputStream();
                                // The join payload is the bytes 1 and 21 followed by the buy-in as
                                // a 4-byte big-endian int.
                                DataOutputStream os = new DataOutputStream( b );
                                try {
                                    os.writeByte( 1 );
                                    os.writeByte( 21 );

                                    os.writeInt( self.buyIn );
                                    main.connection.requestJoin( b.toByteArray() );
                                }
                                catch( IOException e ) {}
                                // Runs even if writing the payload failed, because the IOException
                                // is swallowed.
                                close();

                                // Shows the same message 10 that GameListForm uses after a plain
                                // join request.
                                main.createMessage( 10, null );
                            }
                        }
                    };
                    thread.start();
                }
                else {
                    if( cmd == cancelCommand ) {
                        close();
                        main.refreshMenu();
                        return;
                    }
                }
                return;

            case 2:
                if( cmd == okCommand ) {
                    Thread thread = new Thread() {
                        // Read when the thread object is built, before run calls isValid.
                        public OperatorText info = main.getSelf();

                        public void run() {
                            if( isValid() ) {
                                // save the rates and the bid size for the next bid form
                                BuyInStore.setBuyIn( info.buyIn );
                                BuyInStore.setStake( GameMain.stake );
                                // After closing, the game is created with no invited players,
                                // unlike type 4, which passes the opponent's name.
                                close();

                                // To begin a game
                                main.connection.createGame( main.buildConventionBytes(),
                                        GameMain.appVersion, null );
                                // Sets the same connect mode as GameListForm's direct create path
                                // before handling the game mode.
                                GameMain.connectMode = 1;
                                main.handleGameMode( null );
                            }
                        }
                    };
                    thread.start();
                }
                else {
                    if( cmd == cancelCommand ) {
                        close();
                        main.refreshMenu();
                        return;
                    }
                }
                return;

            case 3:
                if( cmd == okCommand ) {
                    Thread thread = new Thread() {
                        public void run() {
                            OperatorText self = main.getSelf();

                            if( isValid() ) {
                                close();

                                // Sends the running total self.added rather than only this entry,
                                // and the message starts with that total.
                                main.connection.sendInt( self.added );
                                main.createMessage( 20,
                                        self.added + Strings.lookup( "jm_add_msg") );
                            }
                        }
                    };
                    thread.start();
                }
                else {
                    if( cmd == cancelCommand ) {
                        close();
                        main.refreshMenu();
                        return;
                    }
                }
                return;

            case 4:
                if( cmd == okCommand ) {
                    Thread thread = new Thread() {
                        public void run() {

                            OperatorText self = main.getSelf();

                            if( isValid() ) {
                                // preserve rates and bet for the next bid form
                                BuyInStore.setBuyIn( self.buyIn );
                                BuyInStore.setStake( GameMain.stake );
                                close();

                                // To begin a game
                                String[] proposed =
                                {
                                    opponentField.getString()
                                };
                                // The typed opponent name is passed as the only invited player.
                                main.connection.createGame( main.buildConventionBytes(),
                                        GameMain.appVersion, proposed );
                                GameMain.connectMode = 1;
                                main.handleGameMode( null );
                            }
                        }
                    };
                    thread.start();
                }
                else {
                    if( cmd == cancelCommand ) {
                        close();
                        main.refreshMenu();
                        return;
                    }
                }
                return;

            default:
                break;
        }

        // Reached only for form types outside 1..4.
        main.refreshMenu();
    }

}

/*
 * A form for buying the game (mode 1) or inviting a friend (mode 2) by SMS. The send and buy
 * commands appear only when smsEnabled is on and the messaging API class loads. Buying first shows
 * a warning, and its OK starts the order. The friend path fills the static price and contact with
 * a referral text and the entered number, then starts the same order. startOrder sends through
 * SmsSender on a new thread, tracks progress for up to 60 seconds, and ends on a sent or failed
 * form whose back command returns to the menu.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public final class OrderForm extends Form implements CommandListener {
    private final String backLabel;
    private final String buyLabel;
    private final String sendLabel;
    /**
     * Static so that the friend path can overwrite them. startOrder passes contact and price to
     * SmsSender.
     */
    public static String price = "xxx";
    public static String contact = "yyy";
    public static String placeholder = "...";
    public static boolean smsEnabled = true;
    private int mode;
    public GameMain game;
    /**
     * Set only by the friend form, and read when send is chosen.
     */
    public static TextField friendField;

    public OrderForm(GameMain game, int mode, String title) {
        super(title);

		backLabel = Strings.lookup("back");
	    buyLabel = Strings.lookup("buy");
	    sendLabel = Strings.lookup("send");

		this.game = game;
        this.mode = mode;

		// Computed once. Without SMS support only the back command is added.
		boolean smsSupported = smsEnabled && isSmsSupported();
        switch (this.mode) {
            case 1:
                buildBuyForm(smsSupported);
                break;

			case 2:
                buildFriendForm(smsSupported);
                break;
        }
        setCommandListener(this);
    }

    private void buildBuyForm(boolean smsSupported) {
        StringBuffer text = new StringBuffer();
        text.append(Strings.lookup("game_buy_1"));
        if (smsSupported)
            text.append(' ').append(Strings.lookup("game_buy_press"));
        // The text is built as game_buy_1, then game_buy_press when SMS works, then game_buy_2,
        // the price, game_buy_3, the contact and a final period, with each part separated by a
        // space.
        text.append(' ').append(Strings.lookup("game_buy_2")).append(' ').append(price).append(' ').append(Strings.lookup("game_buy_3")).append(' ').append(contact).append(".\n");
        append(text.toString());
        append(placeholder);
        if (smsSupported)
            addCommand(new Command(buyLabel, Command.OK, 1));
        addCommand(new Command(backLabel, Command.BACK, 1));
    }

    private void buildFriendForm(boolean smsSupported) {
        StringBuffer text = new StringBuffer();
        text.append(Strings.lookup("friend_text"));
        // Holds up to 12 characters under constraint 3, which is TextField.PHONENUMBER.
        friendField = new TextField(Strings.lookup("friend_label"), "", 12, 3);
        append(text.toString());
        append(friendField);
        if (smsSupported)
            addCommand(new Command(sendLabel, Command.OK, 1));
        addCommand(new Command(backLabel, Command.BACK, 1));
    }

    private void showOrderWarning() {
        Form form = new Form(Strings.lookup("order_warn_title"));
        form.append(Strings.lookup("order_warn"));
        form.addCommand(new Command("OK", Command.OK, 1));
        form.addCommand(new Command(backLabel, Command.BACK, 2));
        // The warning form reports to the same listener, so its OK reaches startOrder through
        // commandAction.
        form.setCommandListener(this);
        GameCanvas2.show(form);
    }

    public final void showOrderSent() {
        String key = "";
        String message = "";
        // Modes 1 and 2 pick different message keys. Any other mode leaves the message empty.
        switch (mode) {
            case 1:
                key = "order_sended";
                message = Strings.lookup(key);
                break;

			case 2:
                key = "order_sended1";
                message = Strings.lookup(key);
                break;
        }
        Form form = new Form(Strings.lookup("order_sended_title"));
        form.append(message);
        form.addCommand(new Command(backLabel, Command.BACK, 1));
        form.setCommandListener(this);
        GameCanvas2.show(form);
    }

    public final void showOrderFailed() {
        Form form = new Form(Strings.lookup("order_failed_title"));
        form.append(Strings.lookup("order_failed"));
        form.addCommand(new Command(backLabel, Command.BACK, 1));
        form.setCommandListener(this);
        GameCanvas2.show(form);
    }

    public final void startOrder() {
        Thread thread = new Thread() {
			private final OrderForm owner;

			{
        	    owner = OrderForm.this;
	        }

            public final void run() {
                Form form = new Form(Strings.lookup("order_progress"));
                // The gauge maximum of 60 matches the loop count, one step per second.
                Gauge gauge = new Gauge("", false, 60, 0);
                form.append(gauge);
                GameCanvas2.show(form);
                SmsSender sms = new SmsSender(contact, price);
                sms.startSend();
                int counter = 0;
                while (counter++ < 60) {
                    try {
						// Waits on the thread's own monitor, which nothing notifies, so each pass
						// is a one-second pause. An interrupt ends the loop early.
						synchronized (this) {
							wait(1000L);
						}
                    } catch (InterruptedException ex) {
                        break;
                    }
                    gauge.setValue(counter);
                    // Stops early once the sender thread has ended and marked itself done.
                    // Example: finishing after the third pause leaves the gauge at 3.
                    if (!sms.isAlive() && sms.done)
                        break;
                }
                // After a full 60 seconds, the form shown still depends only on the success flag.
                if (sms.success)
                    owner.showOrderSent();
                else
                    owner.showOrderFailed();
            }
        };
        thread.start();
    }

    private static boolean isSmsSupported() {
        try {
            // SMS support is decided by probing for the messaging API class. Any exception, such
            // as ClassNotFoundException, means no support.
            Class.forName("javax.wireless.messaging.Message");
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands are told apart by label. OK exists only on the warning form, so choosing it
        // starts the order.
        if (command.getLabel() == backLabel)
            GameCanvas2.show(game.menu);
        else
        if (command.getLabel() == buyLabel)
            showOrderWarning();
        else
        if (command.getLabel() == "OK")
            startOrder();
        else
        if (command.getLabel() == sendLabel) {
            Thread thread = new Thread() {
				private final OrderForm owner;
				
				{
					owner = OrderForm.this;
				}

				public final void run() {
	                // With no referral code, sending is refused with a notice and the menu is
	                // refreshed. Otherwise the message text becomes sms_text plus the code, and
	                // the recipient becomes the trimmed friend number.
	                if (GameMain.referralCode.equals("")) {
	                    new DebugLog(
								GameCanvas2.display
								,Strings.lookup("sms_sending"), Strings.lookup("referal_not_register"));
	                    owner.game.refreshMenu();
	                } else {
	                    price = Strings.lookup("sms_text") + " " + GameMain.referralCode;
	                    contact = friendField.getString().trim();
	                    owner.startOrder();
	                }
	            }
			};
			thread.start();
        }
    }
    
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Recommend to a friend: the SMS with the user's code goes out through the phone's SMS service (the stand-in). */
public class RecommendTest {
    @Test
    public void recommendsBeforeAndAfterHavingAnAccount() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        File outbox = new File(home, "sms-outbox.txt");
        MidletDriver.startToMenu();
        GameMain game = GameMain.instance;

        // No account yet: no code to send, the game says so and goes back to the menu.
        send("+79161234567");
        awaitForm("sms_sending");
        assertTrue(text().contains(Strings.lookup("referal_not_register")));
        MidletDriver.command("OK");
        MidletDriver.waitFor("the menu", () -> MidletDriver.scene() == game.menu);
        // Without an account, no SMS may be written.
        assertFalse(outbox.exists());

        // The account is accepted (server answer 37): its name is the code in the SMS.
        game.settings.putString("uname", "KNIGHT77");
        game.onRegistered();
        send("+79161234567");
        awaitForm("order_sended_title");
        assertEquals(Strings.lookup("order_sended1"), text());
        String sent = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("to +79161234567: " + Strings.lookup("sms_text") + " KNIGHT77\n"));
        MidletDriver.command(Strings.lookup("back"));
        MidletDriver.waitFor("the menu", () -> MidletDriver.scene() == game.menu);

        // A number the SMS service refuses: "order failed", nothing more recorded.
        send("*#");
        awaitForm("order_failed_title");
        assertEquals(sent, new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));
    }

    static void send(String number) throws Exception {
        MidletDriver.choose("recommend");
        MidletDriver.waitFor("the recommend form", () -> MidletDriver.scene() instanceof OrderForm);
        OrderForm.friendField.setString(number);
        MidletDriver.command(Strings.lookup("send"));
    }

    static void awaitForm(String titleKey) throws Exception {
        // While another screen is shown, the Form cast throws, and waitFor takes that as not yet.
        MidletDriver.waitFor(titleKey, () -> Strings.lookup(titleKey).equals(((Form) MidletDriver.scene()).getTitle()));
    }

    static String text() {
        return ((StringItem) ((Form) MidletDriver.scene()).get(0)).getText();
    }
}

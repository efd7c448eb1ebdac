package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: loading, fonts and art, the sound question, then the main menu with its rows. */
public class StartTest {
    /**
     * The timeout turns a hang, for example in the wrapping, into a failure.
     */
    @Test(timeout = 90000)
    public void startsToTheMainMenu() throws Exception {
        MidletDriver.startToMenu();
        BaseMenu menu = GameMain.instance.menu;
        String[] rows = {"game", "msgs", "settings", "instructions", "recommend", "more_g", "about"};
        for (int i = 0; i < rows.length; i++) assertTrue(rows[i], menu.indexOfItem(Strings.lookup(rows[i])) >= 0);
        // A start that reaches the main menu leaves a non-zero sound level stored.
        assertTrue(GameMain.instance.settings.getInt("soundlevel", 0) != 0);
        // a word wider than a dialog line is cut (it hung the wrapping)
        GameMain.instance.createMessage(21, "Error: java.io.IOException:averyveryverylongwordwithoutanyspaceinitatall done");
        assertTrue(MidletDriver.scene() instanceof ActionDialog);
    }
}

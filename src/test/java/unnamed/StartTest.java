package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: loading, fonts and art, the sound question, then the main menu with its rows. */
public class StartTest {
    @Test
    public void startsToTheMainMenu() throws Exception {
        MidletDriver.startToMenu();
        BaseMenu menu = GameMain.instance.menu;
        String[] rows = {"game", "msgs", "settings", "instructions", "recommend", "more_g", "about"};
        for (int i = 0; i < rows.length; i++) assertTrue(rows[i], menu.indexOfItem(Strings.lookup(rows[i])) >= 0);
        assertTrue(GameMain.instance.settings.getInt("soundlevel", 0) != 0);
        MidletDriver.shot();
    }
}

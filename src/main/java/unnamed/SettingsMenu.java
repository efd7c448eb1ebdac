/*
 * A settings list whose rows read "label: value" from midlet.settings; choosing a row flips or
 * steps the setting, saves it and rewrites the row text. Rows 0 to 3 are sound, vibra, language
 * and contact auto refresh, row 4 is backlight only when a backlight API is known, and the
 * "server" row comes last and is recognised by its text, not its index. Subclasses handle any
 * other index in handleOption and refresh their own texts in reloadResources after a language
 * change.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public abstract class SettingsMenu extends CustomList implements ColorPalette {
    public GameMain midlet;

    private String soundLabel;

    private String vibraLabel;

    private String langLabel;

    private String lightLabel;

    private String autoRefreshLabel;

    // constructor
    public SettingsMenu(final GameMain midlet) {
        super(Strings.lookup("settings"));
        this.midlet = midlet;

        // Sound defaults to level 3, shown as "max".
        final String soundTxt =
            soundLevelText(midlet.settings.getInt("soundlevel", 3));
        this.soundLabel = Strings.lookup("sound");
        addItemWithStyle(this.soundLabel + ": " + soundTxt, 2);

        final String vibraTxt = onOffText(midlet.settings.getBoolean("vibra", true));
        this.vibraLabel = Strings.lookup("vibra");
        addItemWithStyle(this.vibraLabel + ": " + vibraTxt, 2);

        // The shown value is the looked-up text for the stored language code itself.
        final String lang = Strings.lookup(midlet.settings.getString("lang", "ru"));
        this.langLabel = Strings.lookup("lang");
        addItemWithStyle(this.langLabel + ": " + lang, 1);

        final String autoRefreshTxt =
            onOffText(midlet.settings.getBoolean("ref_cont", true));
        this.autoRefreshLabel = Strings.lookup("auto_refresh_contacts");
        addItemWithStyle(this.autoRefreshLabel + ": " + autoRefreshTxt, 2);

        // the backlight option is only offered on devices with a known backlight API
        if (BacklightController.backlightType != 0) {
            final String onOffTxt = onOffText(midlet.settings.getBoolean("light", true));
            this.lightLabel = Strings.lookup("light");
            addItemWithStyle(this.lightLabel + ": " + onOffTxt, 2);
        }
        addItem(Strings.lookup("server"));

        setTopY(25);
        setWidth(-1);
        setCommand(new Command(Strings.lookup("back"), Command.BACK, 2), 1);
        setCommand(new Command(Strings.lookup("select"), Command.SCREEN, 1), 2);
    }

    private static String onOffText(final boolean state) {
        if (state) {
            return Strings.lookup("on");
        }
        return Strings.lookup("off");
    }

    /**
     * Levels outside 0 to 3 show an empty value.
     */
    private static String soundLevelText(final int level) {
        switch (level) {
        case 0:
            return Strings.lookup("off");

        case 1:
            return Strings.lookup("min");

        case 2:
            return Strings.lookup("mid");

        case 3:
            return Strings.lookup("max");

        default:
            return "";
        }
    }

    public final void setSoundLevel(final int level) {
        // The setters write fixed indices that must match the order in which the constructor adds
        // rows.
        setItem(0, this.soundLabel + ": " + soundLevelText(level), null);
    }

    public final void setVibra(final boolean state) {
        setItem(1, this.vibraLabel + ": " + onOffText(state), null);
    }

    public final void setLanguage(final String s) {
        setItem(2, this.langLabel + ": " + Strings.lookup(s), null);
    }

    public final void setAutoRefresh(final boolean state) {
        setItem(3, this.autoRefreshLabel + ": " + onOffText(state), null);
    }

    public final void setLight(final boolean state) {
        // Row 4 is the backlight row only when that row was added; otherwise index 4 holds the
        // server row.
        setItem(4, this.lightLabel + ": " + onOffText(state), null);
    }

    public abstract void handleOption(final int n);

    public abstract void reloadResources();

    /**
     * "en" becomes "ru" and any other code becomes "en"; the new code is saved and returned.
     */
    public final String toggleLanguage(final String lang) {
        final String curLang = lang.equals("en") ? "ru" : "en";
        this.midlet.settings.putString("lang", curLang);
        return curLang;
    }

    public final void onCommandSelected(final Command c) {
        // Both the list's select command and the left command act on the row; any other command
        // returns to the main menu without a repaint.
        if (c == List.SELECT_COMMAND || c == this.leftCommand) {
            // The comparison uses the current language's text, so it still matches after a
            // language switch.
            if (getItemText(this.selected).equals(Strings.lookup("server"))) {
                this.midlet.showNetSettings();
            } else {
                switch (this.selected) {
                case 0:
                    int level = this.midlet.settings.getInt("soundlevel", 3);
                    level = SoundManager.nextLevel(level);
                    this.midlet.settings.putInt("soundlevel", level);
                    setSoundLevel(level);
                    SoundManager.setAllVolumes(level);
                    // Level 0 also stops every sound already playing.
                    if (level == 0) {
                        SoundManager.stopAll();
                    }
                    break;

                case 1:
                    boolean vibra = !this.midlet.settings.getBoolean("vibra", true);
                    this.midlet.settings.putBoolean("vibra", vibra);
                    setVibra(vibra);
                    break;

                case 2:
                    String lang = this.midlet.settings.getString("lang", "ru");
                    lang = toggleLanguage(lang);
                    // The new strings are loaded before reloadResources and the form and menu
                    // rebuilds, which run after it; the open menu is refreshed when a game is
                    // running and rebuilt otherwise.
                    Strings.loadLanguage(this.midlet, lang);
                    reloadResources();
                    setLanguage(lang);

                    this.midlet.settingsForm = this.midlet.createSettingsForm();
                    GameCanvas2.show(this.midlet.settingsForm);
                    if (this.midlet.running) {
                        this.midlet.menu.refreshSaveMenu();
                    } else {
                        this.midlet.menu.buildMainMenu();
                    }

                    MessageScreens.createCommands();
                    break;

                case 3:
                    boolean autoRefresh = !this.midlet.settings.getBoolean("ref_cont", true);
                    this.midlet.settings.putBoolean("ref_cont", autoRefresh);
                    setAutoRefresh(autoRefresh);
                    break;

                case 4:
                    boolean lightOn = !this.midlet.settings.getBoolean("light", true);
                    // Turning the light off when no controller exists makes getInstance create
                    // one, which stop then cancels at once.
                    if (!lightOn) {
                        BacklightController.getInstance().stop();
                    } else {
                        BacklightController.getInstance();
                    }
                    this.midlet.settings.putBoolean("light", lightOn);
                    setLight(lightOn);
                    break;

                default:
                    handleOption(this.selected);
                    break;
                }
            }
        } else {
            GameMain.showForm(this.midlet.menu);
            return;
        }
        // Repaints after any handled selection, including a change of screen.
        GameMain.display.repaint();
    }
}

/*
 * Settings menu with one entry that toggles board flipping, persisting the choice under the "flip"
 * key and mirroring it into ChessGameCanvas.flipEnabled.
 */
package unnamed;

public final class FlipSetting extends SettingsMenu implements GameOptions {

    private String label;

    public FlipSetting(GameMain midlet) {
        super(midlet);
        label = Strings.lookup("flip");
        String value = onOffText(midlet.settings.getBoolean("flip", false));
        addItemWithStyle(label + ": " + value, 2);
        setTopY(100);
    }

    /**
     * Only an item whose text starts with the localized flip label reacts; the stored value is
     * inverted, saved, and the item relabelled with on or off.
     */
    public final void handleOption(int index) {
        String label = getItemText(index);
        boolean value;
        if(label.startsWith(Strings.lookup("flip"))) {
            ChessGameCanvas.flipEnabled = value = !midlet.settings.getBoolean("flip", false);
            midlet.settings.putBoolean("flip", value);
            setItem(index, this.label + ": " + onOffText(value), null);
        }

    }

    private static String onOffText(boolean state) {
        return state ? Strings.lookup("on") : Strings.lookup("off");
    }

    public final void reloadResources() {
        if(midlet.running) {
            ChessBoard.loadBlackLabel();
            ChessBoard.loadWhiteLabel();
        }
    }
}

/*
 * Builds a display string from a text and a mode, where the mode sets a one-character prefix.
 * render rebuilds display, setModeMultiply switches to mode 3, and normalizeMode turns mode 3 back
 * into 2. setText sets display to the bare text until the next render.
 */
package unnamed;

public final class OperatorText {
    public String text;
    public int mode;
    public int cursor;
    public int selStart;
    public int selEnd;
    public int maxLength;
    public String display;
    public long timestamp;
    public int total;
    public int buyIn;
    public int added;
    public int id;

    public OperatorText() {
        text = "";
        display = text;
        mode = 1;
    }

    public OperatorText(String text) {
        this.text = (text != null) ? text : "";
        display = this.text;
        mode = 1;
    }

    public final void setText(String text) {
        this.text = text;
        display = this.text;
    }

    public final void normalizeMode() {
        if (mode == 3) mode = 2;
        render();
    }

    public final void setModeMultiply() {
        mode = 3;
        render();
    }

    /**
     * Mode 1 gives "-" and the text (empty text stays empty), mode 2 gives "+", and mode 3 gives
     * "*"; for example, mode 2 with text "5" gives "+5".
     */
    public final String render() {
        switch (mode) {
            case 1:
                display = text.length() == 0 ? "" : "-";
            break;
            case 2:
                display = "+";
            break;
            case 3:
                display = "*";
        }
        return display += text;
    }

}

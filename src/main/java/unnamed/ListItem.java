/*
 * Holds one display row of a ListScreen (an image, a text line, or both) together with its height
 * in pixels.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ListItem {
    public Image image = null;
    public String text = null;
    public int height = 0;

    public ListItem(ListScreen owner, Image image, String text) {
        this.image = image;
        this.text = text;
        if (image != null) this.height = image.getHeight() + 2;
        if (text != null) {
            // Compares against the already padded height, so an image 20 tall gives 22; text size
            // 21 leaves it at 22, while size 23 raises it to 25.
            if (GameScreen2.menuSizeT > this.height) this.height = GameScreen2.menuSizeT + 2;
        }
    }

}

/*
 * Draws one cell of an image split into an equal grid: frame picks the column and state picks the
 * row. draw clips to the cell and shifts the image so that cell lands at x, y. It then resets the
 * clip to the static size given to setClip, which must be set before drawing. For example, a 96x64
 * image in a 3x2 grid gives 32x32 cells, and frame 2, state 1 drawn at (10,10) places the image at
 * (-54,-22).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledSprite {
    private static int clipWidth;
    private static int clipHeight;
    public int frameWidth;
    public int frameHeight;
    public int columns;
    public int rows;
    public int frame;
    public int state;
    private Image image = null;

    public static void setClip(int width, int height) {
        clipWidth = width;
        clipHeight = height;
    }

    public TiledSprite(Image image, int columns, int rows) {
        this.image = image;
        this.setGrid(columns, rows);
    }

    private void setGrid(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        // Integer division: any remainder pixels at the right or bottom edge never appear in a
        // cell.
        this.frameWidth = this.image.getWidth() / columns;
        this.frameHeight = this.image.getHeight() / rows;
        this.resetFrame();
        this.setState(0);
    }

    public final TiledSprite copy() {
        return new TiledSprite(this.image, this.columns, this.rows);
    }

    private void resetFrame() {
        this.frame = 0;
    }

    /**
     * Valid frames are 0 to columns-1. Anything else throws NumberFormatException.
     */
    public final void setFrame(int frame) throws NumberFormatException {
        if(frame >= 0 && frame <= this.columns - 1) {
            this.frame = frame;
        } else {
            throw new NumberFormatException((new StringBuffer()).append("Image number out of range: ").append(frame).toString());
        }
    }

    public final void setState(int state) throws NumberFormatException {
        if(state >= 0 && state <= this.rows - 1) {
            this.state = state;
        } else {
            throw new NumberFormatException((new StringBuffer()).append("State number out of range: ").append(state).toString());
        }
    }

    public final void draw(Graphics graphics, int x, int y) {
        graphics.clipRect(x, y, this.frameWidth, this.frameHeight);
        // Anchor 20 is TOP|LEFT, so the cell's top-left corner lands at x, y.
        graphics.drawImage(this.image, x - this.frameWidth * this.frame, y - this.frameHeight * this.state, 20);
        // The full-screen clip replaces any earlier clip instead of restoring it. Before setClip
        // is called both sizes are 0.
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }
}

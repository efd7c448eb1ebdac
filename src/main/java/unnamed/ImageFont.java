package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws bitmap glyphs from a sprite-sheet image.
 * Holds the font image, character width table, and grid dimensions, and
 * provides a drawChar method that slices the correct cell from the sheet.
 */
public final class ImageFont {
	private Image image;
	private int firstChar, lastChar, columns, cellWidth;
	public int cellHeight, charIndex, row, column;
	private int[] charWidths;

	/**
	 * The sheet is assumed to divide evenly into rows by columns cells, and widths is indexed by
	 * the character minus firstChar.
	 */
	public ImageFont(Image fontImage, int[] widths, int firstChar, int lastChar, int rows, int columns) {
		this.image = fontImage;
		this.firstChar = firstChar;
		this.lastChar = lastChar;
		this.columns = columns;
		charWidths = widths;
		cellWidth = fontImage.getWidth() / columns;
		cellHeight = fontImage.getHeight() / rows;
	}

	public final boolean contains(char c) {
		return c >= firstChar && c <= lastChar;
	}

	public final int charWidth(char c) {
		// Characters outside the range report half a cell width, but drawChar draws nothing for
		// them, which leaves a blank gap.
		return (c >= firstChar && c <= lastChar ? charWidths[c - firstChar] : cellWidth >>> 1);
	}

	public final void drawChar(Graphics g, int x, int y, char c) {
		if (c >= firstChar && c <= lastChar) {
			this.charIndex = c - firstChar;
			this.row = this.charIndex / columns;
			this.column = this.charIndex % columns;
			// This narrows the existing clip to one glyph, so callers must reset the clip before
			// unrelated drawing.
			g.clipRect(x, y, charWidth(c), this.cellHeight);
			// Shifts the whole sheet so that the wanted cell lands at x, y.
			g.drawImage(this.image, x - this.column * this.cellWidth, y - this.row * this.cellHeight, 20);
		}
	}
}

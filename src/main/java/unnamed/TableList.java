/*
 * Draws a table in which each items entry is one row: a String whose cells are separated by '|'.
 * Each row is drawn over a frame of a shared TiledSprite, and cells are placed between the x
 * boundaries in columnWidths. Unlike ListScreen, it builds no wrapped rows. refresh only sets the
 * title and area metrics, while paint and the arrow keys index items directly. The scroll bar uses
 * ListScreen's arithmetic without the icon band.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class TableList extends ListScreen {
    /**
     * A value of 0 centres the column's text in its cell; any other value puts the text at the
     * cell's left edge plus cellPadding.
     */
    private int[] columnTypes;
    /**
     * Cumulative x boundaries measured from startX: column j spans columnWidths[j] to
     * columnWidths[j+1], so n+1 values describe n columns.
     */
    private int[] columnWidths;
    private int cellPadding;
    private int startX;
    private int columnCount;
    private int rowOffset;
    /**
     * Static, so every table uses the sprite from the most recently constructed one.
     */
    private static TiledSprite font;

    public TableList(String title, TiledSprite font, int rowY, int[] columnWidths, int[] columnTypes, int rowOffset) {
        super(null, false);
        TableList.font = font;
        // The row pitch is one less than the frame height, so neighbouring row backgrounds overlap
        // by one pixel.
        this.columns = TableList.font.frameHeight - 1;
        this.columnWidths = columnWidths;
        this.columnCount = columnWidths.length - 1;
        this.columnTypes = columnTypes;
        this.rowOffset = rowOffset;
        setArea(5, rowY, 5);
        this.cellPadding = 2;
        this.startX = areaX + CodecUtils.halfDifference(TableList.font.frameWidth, screenWidth - areaX - marginRight);
        setTitle(title);
        // Recomputed because setTitle's refresh can change lineHeight after setArea has already
        // derived contentY.
        this.contentY = areaY + lineHeight;
    }

    public final void setTitle(String title) {
        if (title == null) return;
        this.title = title;
        refresh();
    }

    public final void refresh() {
        int i = 0;
        if (this.title != null) {
            // The title's x comes from the full screen width, not from the area width as in
            // ListScreen.
            this.topMargin = CodecUtils.halfDifference(screenWidth, titleFont.stringWidth(this.title));
            i = menuSizeR + 4;
        }
        this.lineHeight = i;
        this.bottomMargin = softKey.frameHeight + 1;
        this.areaWidth = screenWidth - areaX - marginRight;
        this.areaHeight = screenHeight - areaY - bottomMargin - lineHeight;
        this.selectedOffset = (this.areaHeight - this.columns) / this.columns;
        GameCanvas2.instance.repaint();
    }

    public final void onCommandKey(int code) {
        switch (code) {
        case Canvas.DOWN:
            ++this.scrollOffset;
            // Counts in items entries, since each entry is exactly one row.
            if (scrollOffset + selectedOffset > items.size()) this.scrollOffset = items.size() > selectedOffset ? items.size() - selectedOffset : 0;
            break;
        case Canvas.UP:
            --this.scrollOffset;
            if (scrollOffset < 0) this.scrollOffset = 0;
            break;
        }
        GameCanvas2.instance.repaint();
    }

    public final void paint(Graphics g) {
        Graphics og = null;
        int xOffset = 0;
        int column = 0;
        if (buffer != null) {
            og = g;
            g = buffer.getGraphics();
        }
        if (Scene.background != null) {
            g.drawImage(Scene.background, 0, 0, 20);
        } else {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        int h = contentY;
        int r = (selectedOffset < items.size()) ? selectedOffset : items.size();
        int fillingHeight = r * this.columns + 10 + lineHeight;
        int fillingWidth = screenWidth - areaX - marginRight;
        // The table frame is filled with selectColor rather than backgroundColor.
        g.setColor(selectColor);
        g.fillRect(areaX, areaY - 5, fillingWidth, fillingHeight);
        g.setColor(borderColor);
        g.drawRect(areaX, areaY - 5, fillingWidth, fillingHeight);
        if (this.title != null) titleFont.drawString(g, this.topMargin, areaY, this.title);
        FontRenderer.highlight = false;
        for (int i = 0; i < r; i++) {
            this.font.draw(g, startX, h);
            String s = (String)items.elementAt(i + scrollOffset);
            for (int j = 0; j < columnCount; j++) {
                String cs;
                int x = columnWidths[j] + startX + cellPadding;
                // A cell runs from column to the next '|' or to the end of the string, so
                // "Ann|12|3" gives Ann, 12 and 3.
                xOffset = s.indexOf('|', column);
                if (xOffset == -1) xOffset = s.length();
                cs = s.substring(column, xOffset);
                switch (columnTypes[j]) {
                case 0:
                    // Centres the text within the cell width minus padding on both sides.
                    x = startX + columnWidths[j] + cellPadding + CodecUtils.halfDifference(menuT.stringWidth(cs), columnWidths[j + 1] - columnWidths[j] - (cellPadding << 1));
                    break;
                }
                // y adds rowOffset and the halfDifference of the row pitch and the cell's
                // first-character ascent.
                menuT.drawString(g, x, h + rowOffset + CodecUtils.halfDifference(columns, menuT.firstCharAscent(cs)), cs);
                column = xOffset + 1;
            }
            // Resets the cell start for the next row's string.
            column = 0;
            h += columns;
        }
        FontRenderer.highlight = false;
        if ((items.size() - selectedOffset) > 0) {
            // The thumb moves in proportion to scrollOffset over the entries that do not fit, and
            // its y is kept in rows.
            rows = (areaY - 5) + (scrollOffset * (fillingHeight - 15)) / (items.size() - selectedOffset);
            g.setColor(trackColor);
            g.fillRect(screenWidth - rightMargin, areaY - 5, rightMargin, fillingHeight);
            g.setColor(thumbColor);
            g.fillRect(screenWidth - rightMargin, rows, rightMargin, 15);
        }
        if (leftCommand != null) {
            softKey.setFrame(leftKeyFrame);
            softKey.draw(g, leftKeyX, softKeyY);
        }
        if (rightCommand != null) {
            softKey.setFrame(rightKeyFrame);
            softKey.draw(g, rightKeyX, softKeyY);
        }
        if (og != null) {
            og.drawImage(buffer, 0, 0, 20);
        }
    }

}

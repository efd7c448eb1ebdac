/*
 * Draws a framed, scrollable list of text and image rows with an optional title, an optional icon,
 * a proportional scroll bar and two soft keys. loadItems turns entries of the inherited items
 * vector into ListItem rows in items2: an image becomes one row, and text is wrapped by wrapText
 * to the area width. refresh recomputes the header bands, the row pitch (columns) and the visible
 * row count (selectedOffset), and it is the only caller of loadItems, so it must run before paint.
 * Arrow keys and taps on the scroll strip move scrollOffset, the first row drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public abstract class ListScreen extends GameScreen2 {
    /**
     * When true, paint fills the inside of the frame with selectColor.
     */
    public boolean highlighted = false;
    /**
     * Centres text rows instead of indenting them 4 pixels from areaX.
     */
    public boolean centered;
    private boolean bordered = false;
    /**
     * Static, so one pair of colours serves every list screen.
     */
    public static int selectColor;
    public static int borderColor;
    public int areaWidth;
    public int areaHeight;
    public int contentY;
    /**
     * Number of items entries already turned into rows; 0 makes loadItems rebuild items2 from
     * scratch.
     */
    public int loadedCount;
    /**
     * The frame is drawn from 5 pixels above areaY.
     */
    public int areaX;
    public int areaY;
    public int marginRight;
    /**
     * Icon height plus 2, or 0 without an icon.
     */
    public int titleHeight = 0;
    private Vector items2 = null;
    public Image icon = null;

    public ListScreen(String title, boolean bordered) {
        super(title);
        this.highlighted = false;
        this.bordered = bordered;
        setArea(5, 10, 5);
        // rows holds the scroll thumb's y, which paint overwrites.
        this.rows = areaY;
        this.contentY = areaY + lineHeight;
        this.loadedCount = 0;
        this.centered = false;
    }

    public static void setColors(int highlighted, int border) {
        selectColor = highlighted;
        borderColor = border;
    }

    /**
     * Drops the row cache so the next refresh rebuilds every row; a paint before that refresh
     * would find items2 null.
     */
    public final void setItem(int index, String text, Image image) {
        this.items2 = null;
        this.loadedCount = 0;
        super.setItem(index, text, image);
    }

    /**
     * Only the soft-key corners of the bottom strip and the scroll strip at the right edge
     * respond; other taps do nothing.
     */
    public void onPointerPressed(int x, int y) {
        if (y > screenHeight - bottomMargin) {
            if (x > screenWidth - softKey.frameWidth) {
                if (rightCommand == null) return;
                onCommandSelected(rightCommand);
                return;
            }
            if (x < softKey.frameWidth) {
                onCommandSelected(leftCommand);
                return;
            }
        } else if (x > screenWidth - rightMargin) {
            int a = 0;
            if (titleHeight > 0) a = titleHeight + lineHeight + 5;
            // r and h repeat paint's visible-row count and frame height, so the tap maps onto the
            // track as drawn.
            int r = (selectedOffset < items2.size()) ? selectedOffset : items2.size();
            int h = r * columns + 10 + lineHeight + titleHeight - 2;
            // Maps tap y along the track to a first row, with 15 the thumb height. For example,
            // with 30 rows, 10 visible, no title or icon, areaY 10 and pitch 20, h is 208 and y
            // 106 gives 101*20/193 = 10.
            scrollOffset = ((y - (areaY - 5 + a)) * (items2.size() - selectedOffset)) / (h - a - 15);
            // Clamps the offset so the last page is full, or to 0 when every row fits.
            if ((scrollOffset + selectedOffset) > this.items2.size()) scrollOffset = (this.items2.size() > selectedOffset) ? this.items2.size() - selectedOffset : 0;
            if (scrollOffset < 0) scrollOffset = 0;
            GameCanvas2.instance.repaint();
        }
    }

    public final void setArea(int x, int y, int marginRight) {
        this.areaX = x;
        this.areaY = y;
        this.contentY = y + lineHeight;
        this.marginRight = marginRight;
    }

    public final void setIcon(Image image) {
        this.icon = image;
        this.refresh();
    }

    public final void setText(String text) {
        clearItems();
        addTextItem(text, null);
    }

    /**
     * Appends rows only for entries added since the last call; with loadedCount 0 the cache is
     * emptied first, so no row appears twice.
     */
    private void loadItems() {
        if (items == null) return;
        ListItem ci = null;
        if (this.items2 == null) {
            this.items2 = new Vector();
        } else {
            if (this.loadedCount == 0) this.items2.removeAllElements();
        }
        for (int i = this.loadedCount; i < items.size(); i++) {
            int offset = this.areaX;
            int t = this.getItemType(i);
            // Type 1 entries are images and get one row with empty text; other entries are read as
            // a String and wrapped.
            if (t == 1) {
                ci = new ListItem(this, (Image)items.elementAt(i), "");
                items2.addElement(ci);
            } else {
                if (items2.size() > 0) {
                    ci = (ListItem)this.items2.lastElement();
                    if (ci.image != null && ci.text == "") {
                    }
                }
                this.wrapText(i, offset, null);
            }
        }
        this.loadedCount = items.size();
    }

    /**
     * DOWN advances one row, capped so the last page stays full; UP stops at 0; every key
     * repaints.
     */
    public void onCommandKey(int code) {
        switch (code) {
        case Canvas.DOWN:
            scrollOffset++;
            if ((scrollOffset + selectedOffset) > this.items2.size()) scrollOffset = (this.items2.size() > selectedOffset) ? this.items2.size() - selectedOffset : 0;
            break;
        case Canvas.UP:
            scrollOffset--;
            if (scrollOffset < 0) scrollOffset = 0;
            break;
        }
        GameCanvas2.instance.repaint();
    }

    public void refresh() {
        int i = 0;
        if (this.title != null) {
            int w = screenWidth - this.areaX - marginRight;
            this.topMargin = this.areaX + 1 + CodecUtils.halfDifference(titleFont.stringWidth(this.title), w);
            // The title band is menuSizeR plus 4 pixels, or 0 without a title.
            i = menuSizeR + 4;
        }
        this.lineHeight = i;
        if (this.icon != null) i = this.icon.getHeight() + 2;
        else i = 0;
        this.titleHeight = i;
        this.columns = menuSizeT + 2;
        this.bottomMargin = softKey.frameHeight + 1;
        this.areaWidth = screenWidth - this.areaX - marginRight;
        this.areaHeight = screenHeight - areaY - bottomMargin - lineHeight - titleHeight;
        // Rows are built after areaWidth is set, because wrapText measures against it.
        this.loadItems();
        // (areaHeight - columns) / columns: an areaHeight of 250 with pitch 20 gives 11 rows.
        this.selectedOffset = (this.areaHeight - this.columns) / this.columns;
        GameCanvas2.instance.repaint();
    }

    /**
     * Appends lines of the entry to items2, each no wider than areaWidth minus offset. A line
     * breaks at a newline, which is dropped, or after the last space. For example, with 5-pixel
     * characters and width 10, "ab cd" becomes "ab " and "cd".
     */
    private void wrapText(int index, int offset, ListItem ci) {
        int width = this.areaWidth - offset;
        int wordWidth = 0;
        int lineWidth = 0;
        int start = 0;
        int end = 0;
        int len = ((String)items.elementAt(index)).length();
        while (end < len) {
            String tmpStr = ((String)items.elementAt(index)).substring(start, end);
            lineWidth = 0;
            // The chunk ends with the character that first pushes the width past the limit.
            while (end < len && lineWidth <= width) {
                wordWidth = menuT.charWidth(((String)items.elementAt(index)).charAt(end));
                lineWidth += wordWidth;
                end++;
            }
            tmpStr = ((String)items.elementAt(index)).substring(start, end);
            int tmpIndex = start;
            int n = tmpStr.indexOf("\n");
            if (n > -1) {
                // n is counted from start, so start lands on the newline; the line excludes it,
                // and start++ skips it.
                start += n;
                tmpStr = ((String)items.elementAt(index)).substring(tmpIndex, start);
                if (ci == null) {
                    ci = new ListItem(this, null, tmpStr);
                } else {
                    ci.text = tmpStr;
                }
                if (!items2.contains(ci)) items2.addElement(ci);
                ci = null;
                start++;
                end = start;
                continue;
            }
            // step back to the last space so words are not split
            String currentLetter;
            int cut = end;
            // Stops at a space, at the end of the text (the rest fits) or at the first character,
            // so a breaking space stays on the current line.
            while (true) {
                currentLetter = ((String)items.elementAt(index)).substring(end - 1, end);
                if (end <= 1 || end >= ((String)items.elementAt(index)).length() || currentLetter.equals(" ")) break;
                end--;
            }
            if (end <= tmpIndex + 1) end = cut; // a word wider than the line is cut where the line is full
            tmpStr = ((String)items.elementAt(index)).substring(tmpIndex, end);
            if (ci == null) {
                ci = new ListItem(this, null, tmpStr);
            } else {
                ci.text = tmpStr;
            }
            if (!items2.contains(ci)) items2.addElement(ci);
            ci = null;
            start = end;
        }
    }

    /**
     * Draws into buffer when one exists and copies it to the screen at the end; otherwise draws
     * straight to g.
     */
    public void paint(Graphics g) {
        Graphics og = null;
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
        int r = (selectedOffset < items2.size()) ? selectedOffset : items2.size();
        // The frame spans r rows at the row pitch, plus the title and icon bands and 8 pixels of
        // padding.
        int fillingHeight = r * this.columns + 10 + lineHeight + titleHeight - 2;
        int fillingWidth = screenWidth - areaX - marginRight;
        g.setColor(backgroundColor);
        g.fillRect(areaX, areaY - 5, fillingWidth, fillingHeight);
        g.setColor(borderColor);
        g.drawRect(areaX, areaY - 5, fillingWidth, fillingHeight);
        if (highlighted) {
            g.setColor(selectColor);
            g.fillRect(areaX + 1, areaY - 5 + 1, fillingWidth - 1, fillingHeight - 1);
        }
        // Uses the last colour set: selectColor when highlighted, otherwise borderColor.
        if (bordered) g.drawRect(areaX + 1, areaY - 5 + 1, fillingWidth - 2, fillingHeight - 2);
        if (this.title != null) titleFont.drawString(g, this.topMargin, areaY, this.title);
        FontRenderer.highlight = false;
        if (icon != null) {
            int x = areaX + CodecUtils.halfDifference(icon.getWidth(), screenWidth - areaX - marginRight);
            g.drawImage(icon, x, h, 20);
            h += titleHeight;
        }
        for (int i = 0; i < r; i++) {
            // Each row advances h by its own height, which for an image row can differ from
            // columns.
            ListItem ci = (ListItem)items2.elementAt(i + scrollOffset);
            int x = (centered) ? areaX + CodecUtils.halfDifference(menuT.stringWidth(ci.text), screenWidth - areaX - marginRight + 4) : areaX + 4;
            if (ci.image != null) g.drawImage(ci.image, areaX + CodecUtils.halfDifference(ci.image.getWidth(), screenWidth - areaX - marginRight), h, 20);
            if (ci.text != null) menuT.drawString(g, x, h, ci.text);
            h += ci.height;
        }
        FontRenderer.highlight = false;
        // The scroll bar appears only when there are more rows than fit.
        if ((items2.size() - selectedOffset) > 0) {
            int a = 0;
            if (titleHeight > 0) a = titleHeight + lineHeight + 5;
            // The thumb moves in proportion to scrollOffset; at the largest offset its 15-pixel
            // bottom meets the end of the track.
            this.rows = (areaY - 5 + a) + (scrollOffset * (fillingHeight - a - 15)) / (items2.size() - selectedOffset);
            g.setColor(trackColor);
            g.fillRect(screenWidth - rightMargin, areaY - 5 + a, rightMargin, fillingHeight - a);
            g.setColor(thumbColor);
            g.fillRect(screenWidth - rightMargin, this.rows, rightMargin, 15);
        }
        if (this.leftCommand != null) {
            softKey.setFrame(leftKeyFrame);
            softKey.draw(g, leftKeyX, softKeyY);
        }
        if (rightCommand != null) {
            softKey.setFrame(rightKeyFrame);
            softKey.draw(g, rightKeyX, softKeyY);
        }
        if (og != null) og.drawImage(buffer, 0, 0, 20);
    }

    public final void onCommand(Command command) {
        // Maps null to List.SELECT_COMMAND, so onCommandSelected is not handed null from here.
        if (command == null) command = List.SELECT_COMMAND;
        onCommandSelected(command);
    }

}

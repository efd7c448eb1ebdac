/*
 * A scrolling menu screen built on GameScreen2 that keeps one NameIndex entry per row in items and
 * draws the rows with a shared row sprite and the menu fonts. Rows whose loaded flag is set act as
 * disabled: they are drawn in sprite state 2, passed over by the arrow keys, and ignore taps and
 * most commands. configure must run before refresh does anything, because refresh returns while
 * style is null. refresh then derives the row pitch and how many rows fit, and onPointerPressed,
 * onCommandKey and paint all read those values. Taps, keys and soft keys all end in onCommand,
 * which hands the chosen command to onCommandSelected.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public abstract class CustomList extends GameScreen2 {
    /**
     * Shared by every list and set back to true by each constructor; paint draws the soft keys
     * only while it is true.
     */
    public static boolean showCommands = true;
    /**
     * Y position of the title; the first row starts lineHeight pixels below it.
     */
    public int topY;
    public int selected;
    /** Vertical offset of the text inside a row. */
    public static int textOffset;
    /**
     * Number of rows actually drawn: the rows that fit, capped at the item count.
     */
    public int visibleCount;
    /** Spacing added to the height of each row. */
    public static int margin;
    /** Horizontal position of the rows, centred on the screen. */
    public static int itemX;
    private Command pendingCommand;
    /**
     * Row sprite shared by all lists; it stays null until configure runs.
     */
    public static TiledSprite style = null;

    public CustomList(String title) {
        super(title);
        showCommands = true;
        selected = 0;
        topY = 52;
        // Until configure has supplied the row style, this refresh does nothing.
        refresh();
    }

    public static void configure(Image screenBg, TiledSprite rowStyle, int margin) {
        Scene.background = screenBg;
        style = rowStyle;
        CustomList.margin = margin;
        // Both offsets are derived from the style passed here, so they are only recomputed when
        // configure is called again.
        textOffset = CodecUtils.halfDifference(style.frameHeight, GameScreen2.menuS.baseLine());
        itemX = CodecUtils.halfDifference(screenWidth, style.frameWidth);
    }

    public final void checkItem(int index) {
        if (items == null) {
            return;
        }
        // A null list is silently ignored, but an index past the end throws. Setting loaded marks
        // the row as disabled for drawing, keys and taps.
        if (index < 0 || index > items.size() - 1) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Index of item out of range: ").append(index).toString());
        }
        ((NameIndex) items.elementAt(index)).loaded = true;
        GameCanvas2.instance.repaint();
    }

    public final void uncheckItem(int index) {
        if (items == null) {
            return;
        }
        if (index < 0 || index > items.size() - 1) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Index of item out of range: ").append(index).toString());
        }
        ((NameIndex) items.elementAt(index)).loaded = false;
        GameCanvas2.instance.repaint();
    }

    public final int indexOfItem(String itemName) {
        if (items == null) {
            return -1;
        }
        // Linear search that returns the first row whose name equals itemName, or -1 if none does.
        for (int i = 0; i < items.size(); i++) {
            if (((NameIndex) items.elementAt(i)).name.equals(itemName)) {
                return i;
            }
        }
        return -1;
    }

    public final void resetScroll() {
        setSelected(0, true);
        scrollOffset = 0;
        GameCanvas2.instance.repaint();
    }

    public final void setTopY(int length) {
        topY = length;
        refresh();
    }

    public final void setWidth(int width) {
        // Passing -1 derives the title's x from the screen and title widths, in the same way itemX
        // is derived for the rows.
        topMargin = width != -1 ? width : CodecUtils.halfDifference(screenWidth,
                titleFont.stringWidth(title));
        refresh();
    }

    public final void addItem(Object data) {
        String className = data.getClass().getName();
        // Only objects whose class name contains "String" are accepted; anything else is dropped
        // without notice. Each add moves the selection and the scroll back to the top.
        if (className.indexOf("String") < 0) {
            return;
        }
        NameIndex newItem = new NameIndex((String) data, 1, style, menuS);
        items.addElement(newItem);
        selected = 0;
        scrollOffset = 0;
        refresh();
    }

    public final void addTextItem(String name, Object data) {
        if (name != null) {
            NameIndex newItem = new NameIndex(name, 1, style, menuS);
            newItem.value = data;
            items.addElement(newItem);
            selected = 0;
            scrollOffset = 0;
            refresh();
        }
    }

    public final void addItemWithStyle(String name, int style) {
        if (name != null) {
            NameIndex newItem = new NameIndex(name, style, CustomList.style, menuS);
            items.addElement(newItem);
            selected = 0;
            scrollOffset = 0;
            refresh();
        }
    }

    public final void insertItem(int index, String name) {
        // index may equal size, which appends the item. Unlike the add methods, this leaves the
        // selection and the scroll where they were.
        if (index >= 0 && index <= items.size() && name != null) {
            NameIndex newItem = new NameIndex(name, 1, style, menuS);
            items.insertElementAt(newItem, index);
            refresh();
        }
    }

    public final void setItem(int index, String name, Image image) {
        // The image argument is not used; only the name changes.
        if (index >= 0 && index < items.size() && name != null) {
            NameIndex item = (NameIndex) items.elementAt(index);
            item.setName(name);
            refresh();
        }
    }

    public final void removeAllItems() {
        items.removeAllElements();
    }

    public final void onPointerPressed(int x, int y) {
        // selectedOffset is the count of rows that fit; here it is capped by the item count to get
        // the rows actually shown.
        int totalVisibleItems =
                selectedOffset < items.size() ? selectedOffset : items.size();
        // Outside the rows that are currently shown
        boolean outsideList = y < topY + lineHeight
                || y >= topY + lineHeight + totalVisibleItems * columns;
        // Outside both soft key areas at the bottom of the screen
        boolean outsideSoftKeys = y < screenHeight - bottomMargin
                || (x > softKey.frameWidth
                && x < screenWidth - softKey.frameWidth);
        if (outsideList && outsideSoftKeys) {
            return;
        }
        if (!outsideList && x < screenWidth - rightMargin) {
            // Row under the tap, counted from the first list row plus the scroll. Example: topY
            // 52, lineHeight 24, columns 34, y 120 and scrollOffset 2 give (120-52-24)/34 + 2 = 3.
            // A tap on a disabled row does nothing, and a tap on the already selected row acts as
            // select.
            int clickedIndex = ((y - topY) - lineHeight) / columns + scrollOffset;
            if (((NameIndex) items.elementAt(clickedIndex)).loaded) {
                return;
            }
            if (clickedIndex == selected) {
                onCommand(null);
            } else {
                selected = clickedIndex;
                GameCanvas2.instance.repaint();
            }
        }
        // A tap in the strip right of rightMargin sets scrollOffset in proportion to y along the
        // track, clamped between 0 and the item count minus the rows that fit.
        if (x > screenWidth - rightMargin && y < screenHeight - bottomMargin) {
            int scrollableItems =
                    (visibleCount < items.size() ? visibleCount : items.size()) * columns
                            + 10 + lineHeight - margin - bottomMargin;
            scrollOffset = ((y - (topY - 5))
                    * (items.size() - selectedOffset)) / (scrollableItems - 15);
            if (scrollOffset > items.size() - selectedOffset) {
                scrollOffset = items.size() - selectedOffset;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            GameCanvas2.instance.repaint();
        } else if (y > screenHeight - bottomMargin) {
            // In the bottom strip, a tap within one soft key width of the right edge triggers
            // rightCommand; any other x there triggers leftCommand.
            if (x > screenWidth - softKey.frameWidth) {
                onCommand(rightCommand);
            } else {
                onCommand(leftCommand);
            }
        }
    }

    public final int getItemType(int index) {
        return 0;
    }

    public final String getItemText(int index) {
        if (items == null) {
            return "NULL";
        }
        if (index < 0 || index > items.size() - 1) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Index of item out of range: ").append(index).toString());
        }
        NameIndex item = (NameIndex) items.elementAt(index);
        return item.name;
    }

    public final Object getItemData(int index) {
        if (index < 0 || index > items.size() - 1) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Index of item out of range: ").append(index).toString());
        }
        NameIndex item = (NameIndex) items.elementAt(index);
        return item.value;
    }

    public final int size() {
        return items.size();
    }

    public final void setSelected(int index, boolean selected) {
        // The index changes only when the flag is true and the index is in range; otherwise the
        // call is ignored.
        if (selected && index >= 0 && index < items.size()) {
            this.selected = index;
        }
    }

    public final void onCommandKey(int keyCode) {
        switch (keyCode) {
            case Canvas.UP:
                if (selected > 0) {
                    selected--;
                    if (selected < scrollOffset + 1 && scrollOffset != 0) {
                        scrollOffset--;
                    }
                    break;
                }
                // Up from the first row wraps to the last row and scrolls so that it sits in the
                // bottom shown row. Example: 10 items with 6 fitting rows give selected 9 and
                // scrollOffset 9-5 = 4.
                selected = items.size() - 1;
                scrollOffset = selected - (selectedOffset - 1);
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                break;
            case Canvas.DOWN:
                if (selected < items.size() - 1) {
                    selected++;
                    // Scrolls one step when the selection would reach the last fitting row, except
                    // on the final item. Example: with 6 rows and scrollOffset 0, moving to 5
                    // gives 5 > 4, so scrollOffset becomes 1.
                    if (selected - scrollOffset > selectedOffset - 2
                            && selected != items.size() - 1) {
                        scrollOffset++;
                    }
                    break;
                }
                selected = 0;
                scrollOffset = 0;
                break;
        }
        // Skip over disabled items
        NameIndex item = (NameIndex) items.elementAt(selected);
        // Landing on a disabled row repeats the same move, so disabled rows are passed over; the
        // wrap cases above keep the index inside the list.
        if (item.loaded && (keyCode == Canvas.UP || keyCode == Canvas.DOWN)) {
            onCommandKey(keyCode);
        }
        GameCanvas2.instance.repaint();
    }

    public final void onCommand(Command command) {
        NameIndex item = (NameIndex) items.elementAt(selected);
        // A null command comes from tapping the selected row and becomes SELECT_COMMAND. On a
        // disabled row, only BACK commands get through.
        if (command == null) {
            if (item.loaded) {
                return;
            }
            pendingCommand = List.SELECT_COMMAND;
        } else {
            if (item.loaded && command.getCommandType() != Command.BACK) {
                return;
            }
            pendingCommand = command;
        }
        onCommandSelected(pendingCommand);
    }

    public void refresh() {
        if (style == null) {
            return;
        }
        // Example: title shown, menuSizeR 20, margin 4, style.frameHeight 30, softKey.frameHeight
        // 29, screenHeight 320 and topY 52 give lineHeight 24, columns 34, bottomMargin 30 and
        // 320-52-24-30-34 = 180 free pixels. 180/34 is 5 with remainder 10, so the partial row
        // rounds the count up to 6.
        lineHeight = title != null ? (menuSizeR + Math.abs(margin)) : 0;
        columns = style.frameHeight + margin;
        bottomMargin = softKey.frameHeight + 1;
        int visiblePixels =
                screenHeight - topY - lineHeight - bottomMargin - columns;
        selectedOffset = visiblePixels / columns;
        selectedOffset += (visiblePixels % columns > 0) ? 1 : 0;
        visibleCount = selectedOffset < items.size() ? selectedOffset : items.size();
        // Keeps selected inside the list after items are removed; with no items it becomes -1.
        if (selected > items.size() - 1) {
            selected = items.size() - 1;
        }
        GameCanvas2.instance.repaint();
    }

    public void paint(Graphics g) {
        try {
            Graphics screen = null;
            // With an off-screen buffer, the frame is drawn there and copied in one step at the
            // end; anchor 20 is TOP|LEFT.
            if (buffer != null) {
                screen = g;
                g = buffer.getGraphics();
            }
            if (Scene.background != null) {
                int imageWidth = Scene.background.getWidth();
                int imageHeight = Scene.background.getHeight();
                g.drawImage(Scene.background,
                        CodecUtils.halfDifference(screenWidth, imageWidth),
                        CodecUtils.halfDifference(screenHeight, imageHeight), 20);
            } else {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (title != null) {
                titleFont.drawString(g, topMargin, topY, title);
            }
            if (items.size() > 0) {
                int i = 0;
                while (i < visibleCount && i + scrollOffset < items.size()) {
                    NameIndex item = (NameIndex) items.elementAt(i + scrollOffset);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Sprite state 1 marks the selected row, 2 a disabled row and 0 any other row.
                    // The selected check comes first, so a selected disabled row still shows as
                    // selected.
                    if (i + scrollOffset == selected) {
                        style.setState(1);
                    } else if (item.loaded) {
                        style.setState(2);
                    } else {
                        style.setState(0);
                    }
                    style.draw(g, itemX, topY + lineHeight + i * columns);
                    if (i + scrollOffset == selected) {
                        // The selected item is drawn centred in the row
                        menuU.drawString(g, itemX
                                + CodecUtils.halfDifference(style.frameWidth, menuS.stringWidth(item.name)),
                                topY + lineHeight + i * columns + textOffset, item.name);
                    } else {
                        // Unselected rows are drawn item.index pixels in from the row's left edge
                        // instead of centred.
                        menuS.drawString(g, itemX + item.index, topY + lineHeight + i * columns
                                + textOffset, item.name);
                    }
                    i++;
                }
            }
            if (items.size() - visibleCount > 0) {
                int totalVisibleItems =
                        visibleCount < items.size() ? visibleCount : items.size();
                int trackHeight = totalVisibleItems * columns + 10 - margin - bottomMargin;
                // The 15-pixel thumb moves over trackHeight-15 pixels in proportion to
                // scrollOffset. Example: 6 shown rows of 34, margin 4 and bottomMargin 30 give a
                // track of 180; with 10 items and scrollOffset 4, the thumb top is 4*165/4 = 165
                // below the first row, so the thumb ends exactly at the track bottom.
                rows = scrollOffset * (trackHeight - 15)
                        / (items.size() - visibleCount) + topY + lineHeight;
                g.setColor(trackColor);
                g.fillRect(screenWidth - rightMargin, topY + lineHeight,
                        rightMargin, trackHeight);
                g.setColor(thumbColor);
                g.fillRect(screenWidth - rightMargin, rows, rightMargin, 15);
            }
            if (showCommands) {
                if (leftCommand != null) {
                    softKey.setFrame(leftKeyFrame);
                    softKey.draw(g, leftKeyX, softKeyY);
                }
                if (rightCommand != null) {
                    softKey.setFrame(rightKeyFrame);
                    softKey.draw(g, rightKeyX, softKeyY);
                }
            }
            if (markShown) {
                softKey.setFrame(markFrame);
                softKey.draw(g, markX, markY);
            }
            if (screen != null) {
                screen.drawImage(buffer, 0, 0, 20);
            }
        } catch (Exception e) {
            // Any drawing failure is logged rather than passed to the caller.
            DebugLog.addMessage(new StringBuffer().append("CustomList.paint() failed:\n").append(e.toString()).toString());
        }
    }
}

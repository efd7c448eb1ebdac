/*
 * Shows a scrolling list of framed rows above a boxed panel that prints the option strings of the
 * selected row. Each add resets the selection and scroll position to the top, then calls refresh.
 * refresh derives the row pitch, how many rows fit above the panel and the visible count, then
 * asks the canvas to repaint. paint reads those derived fields, so refresh must run after any
 * change to the items or the screen metrics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A CustomList whose items carry a name label and an options array; the options
 * of the selected item are displayed in a hint box at the bottom of the screen.
 * The backColor and borderColor fields control the hint box.
 */
public abstract class HintList extends CustomList {
	/**
	 * Fill colour of the hint panel, as a packed RGB int for Graphics.setColor; borderColor
	 * outlines the same rectangle afterwards.
	 */
	public int backColor = 7507299;
	public int borderColor = 16777215;

	public HintList(String title) {
		super(title);
	}

	/**
	 * Every add sends the selection and scroll back to the first row, so adding several items
	 * drops any earlier selection.
	 */
	public final void addItem(String content, String[] extras) {
		TextItem item = new TextItem(content, extras, 1, CustomList.style, GameScreen2.menuS);
		this.items.addElement(item);
		this.selected = 0;
		this.scrollOffset = 0;
		refresh();
	}

	/**
	 * A null label adds nothing and skips the refresh; data is kept in the new item's value field.
	 */
	public final void addItem(String content, String[] extras, Object data) {
		if (content != null) {
			TextItem item = new TextItem(content, extras, 1, CustomList.style, GameScreen2.menuS);
			item.value = data;
			this.items.addElement(item);
			this.selected = 0;
			this.scrollOffset = 0;
			refresh();
		}
	}

	public final void refresh() {
		// Without a frame style no metrics can be derived, so the fields keep their old values and
		// no repaint is requested.
		if (CustomList.style != null) {
			this.lineHeight = (this.title != null ? GameScreen2.menuSizeR + Math.abs(CustomList.margin) : 0);
			this.columns = CustomList.style.frameHeight + CustomList.margin;
			this.bottomMargin = GameScreen2.softKey.frameHeight + 1;
			// Reserves a panel tall enough for two hint lines of menuSizeS + 2 pixels plus 8
			// pixels of padding; with menuSizeS 10 this is 2 * 12 + 8 = 32. paint recomputes the
			// same height, so both must change together.
			int boxHeight = 2 * (GameScreen2.menuSizeS + 2) + 10 - 2;
			int availableHeight = GameScreen2.screenHeight - this.topY - this.lineHeight - this.bottomMargin
					- this.columns - boxHeight - 5;
			// Rows that fit are rounded up: 100 free pixels with a 30-pixel pitch gives 3 rows
			// with 10 left over, so 4. A negative space gives no positive remainder, so nothing is
			// added.
			this.selectedOffset = availableHeight / this.columns;
			if (availableHeight % this.columns > 0) {
				++this.selectedOffset;
			}

			this.visibleCount = (this.selectedOffset < this.items.size() ? this.selectedOffset : this.items.size());
			// Keeps the selection inside a list that shrank; with no items it becomes -1.
			if (this.selected > this.items.size() - 1) {
				this.selected = this.items.size() - 1;
			}

			GameCanvas2.instance.repaint();
		}
	}

	public final void paint(Graphics callerGraphics) {
		try {
			Graphics screenGraphics = null;
			// With an off-screen buffer the whole frame is drawn into it, and the screen gets the
			// finished image in a single drawImage at the end.
			if (this.buffer != null) {
				screenGraphics = callerGraphics;
				callerGraphics = this.buffer.getGraphics();
			}

			if (Scene.background != null) {
				int bgWidth = Scene.background.getWidth();
				int bgHeight = Scene.background.getHeight();
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the two offsets place the image's
				// top-left corner.
				callerGraphics.drawImage(Scene.background,
						CodecUtils.halfDifference(GameScreen2.screenWidth, bgWidth),
						CodecUtils.halfDifference(GameScreen2.screenHeight, bgHeight), 20);
			} else {
				callerGraphics.setColor(GameScreen2.backgroundColor);
				callerGraphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			}

			if (this.title != null) {
				GameScreen2.titleFont.drawString(callerGraphics, this.topMargin, this.topY, this.title);
			}

			NameIndex hoverItem;
			if (this.items.size() > 0) {
				for (int itemIndex = 0; itemIndex < this.visibleCount
						&& itemIndex + this.scrollOffset < this.items.size(); ++itemIndex) {
					// Items are cast to NameIndex, so every element of the list must be one.
					hoverItem = (NameIndex) this.items.elementAt(itemIndex + this.scrollOffset);
					int itemY = this.topY + this.lineHeight + itemIndex * this.columns;
					callerGraphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
					// Frame state 1 marks the selected row, 2 a loaded row and 0 any other;
					// selection takes precedence over loaded.
					if (itemIndex + this.scrollOffset == this.selected) {
						CustomList.style.setState(1);
					} else if (hoverItem.loaded) {
						CustomList.style.setState(2);
					} else {
						CustomList.style.setState(0);
					}

					CustomList.style.draw(callerGraphics, CustomList.itemX, itemY);
					FontRenderer itemFont;
					int textX;
					int itemXOffset;
					int clipY;
					if (itemIndex + this.scrollOffset == this.selected) {
						// the selected item is centred within the frame
						itemXOffset = GameScreen2.menuS.stringWidth(hoverItem.name);
						textX = 0 + CodecUtils.halfDifference(CustomList.style.frameWidth, itemXOffset);
						itemFont = GameScreen2.menuU;
						clipY = itemY + CustomList.textOffset;
					} else {
						itemFont = GameScreen2.menuS;
						// Unselected rows use the item's own index field as their horizontal text
						// offset.
						textX = hoverItem.index;
						clipY = itemY + CustomList.textOffset;
					}

					itemFont.drawString(callerGraphics, CustomList.itemX + textX, clipY, hoverItem.name);
				}
			}

			int borderHeight = GameScreen2.menuSizeS + 2;
			int boxHeight = 2 * borderHeight + 10 - 2;
			// The scrollbar is drawn only when some items don't fit.
			if (this.items.size() - this.visibleCount > 0) {
				int shownCount = this.visibleCount < this.items.size() ? this.visibleCount : this.items.size();
				int trackHeight = shownCount * this.columns + 10 - CustomList.margin - this.bottomMargin;
				// The thumb top is kept in rows and travels over trackHeight - 15 pixels, the
				// thumb being 15 high. With 10 items, 4 visible and a 115-pixel track,
				// scrollOffset 3 gives 3 * 100 / 6 = 50 pixels below the list top, and offset 6
				// puts the thumb at the track's bottom.
				this.rows = this.scrollOffset * (trackHeight - 15) / (this.items.size() - this.visibleCount)
						+ this.topY + this.lineHeight;
				callerGraphics.setColor(GameScreen2.trackColor);
				callerGraphics.fillRect(GameScreen2.screenWidth - GameScreen2.rightMargin,
						this.topY + this.lineHeight, GameScreen2.rightMargin, trackHeight);
				callerGraphics.setColor(GameScreen2.thumbColor);
				callerGraphics.fillRect(GameScreen2.screenWidth - GameScreen2.rightMargin, this.rows,
						GameScreen2.rightMargin, 15);
			}

			callerGraphics.setColor(this.backColor);
			// Same vertical position that refresh left free below the rows.
			int bgY = GameScreen2.screenHeight - this.bottomMargin - boxHeight - 5;
			callerGraphics.fillRect(CustomList.itemX, bgY, CustomList.style.frameWidth, boxHeight);
			callerGraphics.setColor(this.borderColor);
			callerGraphics.drawRect(CustomList.itemX, bgY, CustomList.style.frameWidth, boxHeight);
			String[] hintLines;
			// Only TextItem rows carry hint lines; any other item type shows an empty panel.
			if (this.items.elementAt(this.selected) instanceof TextItem) {
				hintLines = ((TextItem) this.items.elementAt(this.selected)).options;
			} else {
				hintLines = new String[] {};
			}

			int textY = bgY + 5;

			// Lines start 5 pixels inside the panel and each drops by menuSizeS + 2 pixels; the
			// panel height is sized for two lines.
			for (int lineIndex = 0; lineIndex < hintLines.length; ++lineIndex) {
				GameScreen2.menuT.drawString(callerGraphics, CustomList.itemX + 5, textY, hintLines[lineIndex]);
				textY += borderHeight;
			}

			if (CustomList.showCommands) {
				if (this.leftCommand != null) {
					GameScreen2.softKey.setFrame(this.leftKeyFrame);
					GameScreen2.softKey.draw(callerGraphics, GameScreen2.leftKeyX, GameScreen2.softKeyY);
				}

				if (this.rightCommand != null) {
					GameScreen2.softKey.setFrame(this.rightKeyFrame);
					GameScreen2.softKey.draw(callerGraphics, GameScreen2.rightKeyX, GameScreen2.softKeyY);
				}
			}

			if (GameScreen2.markShown) {
				GameScreen2.softKey.setFrame(GameScreen2.markFrame);
				GameScreen2.softKey.draw(callerGraphics, GameScreen2.markX, GameScreen2.markY);
			}

			// The finished frame is copied to the caller's graphics only when a buffer was used.
			if (screenGraphics != null) {
				screenGraphics.drawImage(this.buffer, 0, 0, 20);
			}

		} catch (Exception e) {
			// An exception while drawing is logged and ends the frame, so the buffer copy is
			// skipped too.
			DebugLog.addMessage("HintList.paint() failed:\n" + e.toString());
		}

	}
}

package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A CustomList whose items carry a name label and an options array; the options
 * of the selected item are displayed in a hint box at the bottom of the screen.
 * The backColor and borderColor fields control the hint box.
 */
public abstract class HintList extends CustomList {
	public int backColor = 7507299;
	public int borderColor = 16777215;

	public HintList(String title) {
		super(title);
	}

	public final void addItem(String content, String[] extras) {
		ListItem item = new ListItem(content, extras, 1, CustomList.style, GameScreen2.menuS);
		this.items.addElement(item);
		this.selected = 0;
		this.scrollOffset = 0;
		refresh();
	}

	public final void addItem(String content, String[] extras, Object data) {
		if (content != null) {
			ListItem item = new ListItem(content, extras, 1, CustomList.style, GameScreen2.menuS);
			item.data = data;
			this.items.addElement(item);
			this.selected = 0;
			this.scrollOffset = 0;
			refresh();
		}
	}

	public final void refresh() {
		if (CustomList.style != null) {
			this.titleHeight = (this.title != null ? GameScreen2.menuSizeR + Math.abs(CustomList.margin) : 0);
			this.lineHeight = CustomList.style.frameHeight + CustomList.margin;
			this.bottomMargin = GameScreen2.mainMidlet.height + 1;
			int boxHeight = 2 * (GameScreen2.menuSizeS + 2) + 10 - 2;
			int availableHeight = GameScreen2.screenHeight - this.topY - this.titleHeight - this.bottomMargin
					- this.lineHeight - boxHeight - 5;
			this.pageRows = availableHeight / this.lineHeight;
			if (availableHeight % this.lineHeight > 0) {
				++this.pageRows;
			}

			this.visibleCount = (this.pageRows < this.items.size() ? this.pageRows : this.items.size());
			if (this.selected > this.items.size() - 1) {
				this.selected = this.items.size() - 1;
			}

			((Canvas) GameCanvas2.instance).repaint();
		}
	}

	public final void paint(Graphics callerGraphics) {
		try {
			Graphics screenGraphics = null;
			if (this.buffer != null) {
				screenGraphics = callerGraphics;
				callerGraphics = this.buffer.getGraphics();
			}

			if (Scene.background != null) {
				int bgWidth = Scene.background.getWidth();
				int bgHeight = Scene.background.getHeight();
				callerGraphics.drawImage(Scene.background,
						CodecUtils.halfDifference(GameScreen2.screenWidth, bgWidth),
						CodecUtils.halfDifference(GameScreen2.screenHeight, bgHeight), 20);
			} else {
				callerGraphics.setColor(GameScreen2.marginLeft);
				callerGraphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			}

			if (this.title != null) {
				GameScreen2.titleRenderer.drawString(callerGraphics, this.titleX, this.topY, this.title);
			}

			TextItem hoverItem;
			if (this.items.size() > 0) {
				for (int itemIndex = 0; itemIndex < this.visibleCount
						&& itemIndex + this.scrollOffset < this.items.size(); ++itemIndex) {
					hoverItem = (TextItem) this.items.elementAt(itemIndex + this.scrollOffset);
					int itemY = this.topY + this.titleHeight + itemIndex * this.lineHeight;
					callerGraphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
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
						textX = hoverItem.index;
						clipY = itemY + CustomList.textOffset;
					}

					itemFont.drawString(callerGraphics, CustomList.itemX + textX, clipY, hoverItem.name);
				}
			}

			int borderHeight = GameScreen2.menuSizeS + 2;
			int boxHeight = 2 * borderHeight + 10 - 2;
			if (this.items.size() - this.visibleCount > 0) {
				int shownCount = this.visibleCount < this.items.size() ? this.visibleCount : this.items.size();
				int trackHeight = shownCount * this.lineHeight + 10 - CustomList.margin - this.bottomMargin;
				this.scrollbarY = this.scrollOffset * (trackHeight - 15) / (this.items.size() - this.visibleCount)
						+ this.topY + this.titleHeight;
				callerGraphics.setColor(GameScreen2.scrollbarColor);
				callerGraphics.fillRect(GameScreen2.screenWidth - GameScreen2.scrollbarWidth,
						this.topY + this.titleHeight, GameScreen2.scrollbarWidth, trackHeight);
				callerGraphics.setColor(GameScreen2.scrollThumbColor);
				callerGraphics.fillRect(GameScreen2.screenWidth - GameScreen2.scrollbarWidth, this.scrollbarY,
						GameScreen2.scrollbarWidth, 15);
			}

			callerGraphics.setColor(this.backColor);
			int bgY = GameScreen2.screenHeight - this.bottomMargin - boxHeight - 5;
			callerGraphics.fillRect(CustomList.itemX, bgY, CustomList.style.frameWidth, boxHeight);
			callerGraphics.setColor(this.borderColor);
			callerGraphics.drawRect(CustomList.itemX, bgY, CustomList.style.frameWidth, boxHeight);
			String[] hintLines;
			if (this.items.elementAt(this.selected) instanceof ListItem) {
				hintLines = ((ListItem) this.items.elementAt(this.selected)).options;
			} else {
				hintLines = new String[] {};
			}

			int textY = bgY + 5;

			for (int lineIndex = 0; lineIndex < hintLines.length; ++lineIndex) {
				GameScreen2.menuT.drawString(callerGraphics, CustomList.itemX + 5, textY, hintLines[lineIndex]);
				textY += borderHeight;
			}

			if (CustomList.showCommands) {
				if (this.leftCommand != null) {
					GameScreen2.mainMidlet.setText(this.leftLabel);
					GameScreen2.mainMidlet.draw(callerGraphics, GameScreen2.paddingX, GameScreen2.itemHeight);
				}

				if (this.rightCommand != null) {
					GameScreen2.mainMidlet.setText(this.rightLabel);
					GameScreen2.mainMidlet.draw(callerGraphics, GameScreen2.itemWidth, GameScreen2.itemHeight);
				}
			}

			if (GameScreen2.shakeActive) {
				GameScreen2.mainMidlet.setText(GameScreen2.shakeDuration);
				GameScreen2.mainMidlet.draw(callerGraphics, GameScreen2.shakeAmplitudeX, GameScreen2.shakeAmplitudeY);
			}

			if (screenGraphics != null) {
				screenGraphics.drawImage(this.buffer, 0, 0, 20);
			}

		} catch (Exception e) {
			DebugLog.addMessage("HintList.paint() failed:\n" + e.toString());
		}

	}
}

/*
 * Measures and draws text with up to four bitmap glyph sets, using for each character the first
 * set that contains it and the first set when none does. drawString walks the string, turns the
 * shared static highlight flag on at '$' and off at '^', fills a background box behind highlighted
 * characters and advances x by each character's width. drawChar reads the clip before each glyph
 * and sets it back after drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FontRenderer {
    public static boolean highlight = false;

    private ImageFont[] glyphSets = new ImageFont[4];

    private int glyphSetCount = 0;

    private ImageFont currentSet = null;

    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    /**
     * Sets beyond the fourth are ignored; each call points currentSet back at the first set.
     */
    public final void addGlyphSet(final ImageFont glyphSet) {
        if (this.glyphSetCount < 4) {
            this.glyphSets[this.glyphSetCount++] = glyphSet;
            this.currentSet = this.glyphSets[0];
        }
    }

    public final int charWidth(final char ch) {
        return this.glyphSets[findGlyphSet(ch)].charWidth(ch);
    }

    private int charAscent(final char ch) {
        // The set's cell height serves as the character's height.
        return this.glyphSets[findGlyphSet(ch)].cellHeight;
    }

    public final int baseLine() {
        // Needs at least one glyph set; with none, glyphSets[0] is null and this throws.
        return this.glyphSets[0].cellHeight;
    }

    public final int stringWidth(final String str) {
        int width = 0;
        int count = str.length();
        int idx = 0;
        while (count-- > 0) {
            width += charWidth(str.charAt(idx++));
        }
        return width;
    }

    public final int firstCharAscent(final String str) {
        // An empty string throws StringIndexOutOfBoundsException.
        return charAscent(str.charAt(0));
    }

    private int findGlyphSet(final char ch) {
        for (int i = 0; i < this.glyphSetCount; i++) {
            if (this.glyphSets[i].contains(ch)) {
                return i;
            }
        }
        return 0;
    }

    private void selectGlyphSet(final char ch) {
        for (int i = 0; i < this.glyphSetCount; i++) {
            if (this.glyphSets[i].contains(ch)) {
                this.currentSet = this.glyphSets[i];
                return;
            }
        }
        this.currentSet = this.glyphSets[0];
    }

    /**
     * l and r are the glyph's x and y.
     */
    private void drawChar(final Graphics g, final int l, final int r, final char ch) {
        this.clipX = g.getClipX();
        this.clipY = g.getClipY();
        this.clipWidth = g.getClipWidth();
        this.clipHeight = g.getClipHeight();
        if (!this.currentSet.contains(ch)) {
            selectGlyphSet(ch);
        }

        // skip characters lying completely outside the clip area
        if (l > this.clipX + this.clipWidth || r > this.clipY + this.clipHeight
            || l < this.clipX - this.currentSet.charWidth(ch) || r < this.clipY - this.currentSet.cellHeight) {
            return;
        }
        this.currentSet.drawChar(g, l, r, ch);
        // The clip is set back only when a glyph was drawn; a skipped glyph leaves it untouched.
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }

    public final void drawString(final Graphics g, final int x, final int y, final String str) {
        int l = x;
        final int r = y;
        int count = str.length();
        for (int idx = 0; idx < count; idx++) {
            final char ch = str.charAt(idx);
            // '$' starts and '^' ends a highlighted run of text
            if (ch == '$') {
                // The flag is static and is not reset at the end of the string, so an unclosed '$'
                // carries into later calls. Marker characters take no width.
                highlight = true;
            } else if (ch == '^') {
                highlight = false;
            } else {
                if (highlight) {
                    g.setColor(0x2167AF);
                    // The box is one pixel taller than the cell height.
                    g.fillRect(l, r, charWidth(ch), charAscent(ch) + 1);
                }
                drawChar(g, l, r, ch);
                l += charWidth(ch);
            }
        }
    }
}

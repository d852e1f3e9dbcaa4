/*
 * Parses a font description into metrics and a character-to-sprite table, then measures and paints
 * strings one character at a time through the shared ItemPainter. The constructor builds the
 * painter and then calls load, which reads the header before sorting, because the binary search in
 * findGlyph only works on a sorted glyphChars array. drawWrapped first calls wrapText to turn the
 * text into start/end/width triples, then hands them to drawWrappedLines, which fits them into the
 * box and passes each visible line to drawWrappedLine. Width lookups (glyphWidth) and drawing
 * (drawChar) both go through findGlyph, so a character missing from the table has zero width and
 * draws nothing.
 */
package app.quiz;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Renders text with a bitmap font whose glyphs are sprites in a shared
 * {@link ItemPainter}. Supports single-line drawing and word-wrapped drawing,
 * where lines wider than the box scroll back and forth over time.
 *
 * <p>The font data starts with a 4-byte prefix, followed by one byte each for
 * the line height, the {@code baseline} value (also used as the gap between
 * wrapped lines), the spacing between letters and the width of a space, then
 * a short glyph count and that many (character, sprite index) pairs.</p>
 */
public final class BitmapFont {

    /**
     * Length in milliseconds of one scroll sweep; a full there-and-back cycle takes twice this, so
     * 8000 gives 16 seconds.
     */
    public int period = 8000;
    /**
     * Pixels kept clear at each end of a scrolling line; the scroll distance is width minus line
     * width minus twice this.
     */
    public int margin = 10;
    private int charSpacing;
    private int spaceWidth;
    public ItemPainter glyphs;
    public int lineHeight;
    public int baseline;
    /**
     * Parallel to glyphChars: entry i is the sprite index for glyphChars[i], so every swap must
     * move both arrays together.
     */
    private short[] glyphIds;
    private char[] glyphChars;

    public BitmapFont(byte[] data, int idx) {
        this.glyphs = new ItemPainter(data, idx, 0, true);
        this.load(data);
    }

    /**
     * Parses the font header and character map: skips the 4-byte prefix,
     * reads the font metrics and the glyph list, then sorts the glyphs by
     * character for lookup.
     */
    private void load(byte[] data) {
        // On a read error the stack trace is printed and the font keeps whatever fields were set
        // before the failure.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            dis.skipBytes(4); // prefix

            this.readHeader(dis);
            this.sortGlyphs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readHeader(DataInputStream in) throws IOException {
        // readByte is signed, so a metric byte above 127 is read as a negative value.
        this.lineHeight = in.readByte();
        this.baseline = in.readByte();
        this.charSpacing = in.readByte();
        this.spaceWidth = in.readByte();
        short glyphCount = in.readShort();
        this.glyphChars = new char[glyphCount];
        this.glyphIds = new short[glyphCount];

        for (int i = 0;  i < glyphCount; ++i) {
            // Each entry is a two-byte big-endian char followed by a two-byte sprite index.
            this.glyphChars[i] = in.readChar();
            this.glyphIds[i] = in.readShort();
        }
    }

    private void sortGlyphs() {
        this.quickSort(0, this.glyphChars.length - 1);
    }

    /**
     * Hoare-style partition that swaps glyphChars and glyphIds in lockstep; the i < e and j > s
     * guards keep both scans inside the range being sorted.
     */
    private void quickSort(int s, int e) {
        int i = s, j = e;
        // The middle element is the pivot; for s = 0 and e = 5 that is index 2.
        char pivot = this.glyphChars[(s + e) / 2];

        while (i <= j) {
            while (this.glyphChars[i] < pivot && i < e) {
                ++i;
            }

            while (pivot < this.glyphChars[j] && j > s) {
                --j;
            }

            if (i <= j) {
                char tmpc = this.glyphChars[i];
                short tmpi = this.glyphIds[i];
                this.glyphChars[i] = this.glyphChars[j];
                this.glyphIds[i] = this.glyphIds[j];
                this.glyphChars[j] = tmpc;
                this.glyphIds[j] = tmpi;
                ++i;
                --j;
            }
        }

        if (i > j) {
            if (s < j) {
                this.quickSort(s, j);
            }

            if (i < e) {
                this.quickSort(i, e);
            }
        }
    }

    public final short[][] drawWrapped(Graphics g, String content, int x, int y, int width, int height, int anchor) {
        return drawWrapped(g, content.toCharArray(), x, y, width, height, anchor);
    }

    public final short[][] drawWrapped(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
        short[][] linesText = wrapText(text, width);
        drawWrappedLines(g, text, x, y, width, height, anchor, linesText);
        return linesText;
    }

    /**
     * Returns the horizontal advance. For VCENTER with lineHeight 12, v moves down by 6.
     */
    public final int drawLine(Graphics g, char[] line, int x, int y, int anchor) {
        int v = y;

        // TOP shifts down by lineHeight and BOTTOM up by baseline.
        if ((anchor & Graphics.TOP) != 0) {
            v += this.lineHeight;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            v -= this.baseline;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            v += this.lineHeight / 2;
        }

        int h = x;
        int width = 0;

        // The width is measured only for RIGHT and HCENTER; for example, a 40-pixel line centred
        // at x = 100 starts at 80.
        if ((anchor & Graphics.RIGHT) != 0) {
            width = measureText(line);
            h -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            width = measureText(line);
            h -= width / 2;
        }

        // When the anchor is left (width still 0), the advance is summed while drawing and
        // includes a trailing charSpacing: for glyphs 5 and 6 wide with spacing 1 it returns 13,
        // where measureText gives 12.
        if (width == 0) {
            for (int i = 0; i < line.length; ++i) {
                width += drawChar(g, line[i], h + width, v);
                width += this.charSpacing;
            }

            return width;
        } else {
            for (int i = 0; i < line.length; ++i) {
                h += drawChar(g, line[i], h, v);
                h += this.charSpacing;
            }

            return width;
        }
    }

    private short[][] drawWrappedLines(Graphics g, char[] text, int x, int y, int width, int height, int anchor, short[][] lines) {
        // Rows that fit the box, dropping one when the height is not an exact multiple: for height
        // 50 and lineHeight 12, 4 becomes 3.
        int numLines = height / this.lineHeight;

        if (numLines > 1 && height % this.lineHeight != 0) {
            --numLines;
        }

        if (lines.length < numLines) {
            numLines = lines.length;
        }

        // One line takes lineHeight; more lines take baseline + lineHeight each, so 3 lines with
        // lineHeight 12 and baseline 3 give 45.
        int textHeight = numLines == 1 ? numLines * this.lineHeight : numLines * (this.baseline + this.lineHeight);
        int lineY = y;

        if ((anchor & Graphics.BOTTOM) != 0) {
            lineY -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            // Subtraction binds tighter than the shift, so this adds half the spare height: for
            // height 50 and textHeight 45 it adds 2, plus 12.
            lineY += this.lineHeight + (height - textHeight >> 1);
        } else {
            lineY += this.lineHeight;
        }

        int lineX = x;

        // lineX is the anchor point; drawWrappedLine subtracts all or half of each line's width
        // from it.
        if ((anchor & Graphics.RIGHT) != 0) {
            lineX += width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            lineX += width / 2;
        }

        for (int i = 0; i < numLines; ++i) {
            // Zero-width lines, such as those made by consecutive newlines, draw nothing but still
            // use up a row.
            if (lines[i][2] != 0) {
                if (lines[i][2] > width) {
                    // Too wide: scroll the line back and forth over time.
                    long offset = System.currentTimeMillis() % period;

                    // In every second half-cycle the phase is mirrored, so the line moves back
                    // instead of jumping.
                    if (System.currentTimeMillis() % (2 * period) > period) {
                        offset = period - offset;
                    }

                    // The factor is negative because the line is wider than the box, so the line
                    // slides left. For width 100, a 160-pixel line and margin 10, the range is
                    // -80, and at offset 4000 it is -40.
                    offset = (width - lines[i][2] - this.margin * 2) * offset / period;
                    // A scrolling line ignores the horizontal anchor.
                    drawWrappedLine(g, text, (int) (x + this.margin + offset), lineY, Graphics.LEFT, lines[i]);
                } else {
                    drawWrappedLine(g, text, lineX, lineY, anchor, lines[i]);
                }
            }

            lineY += this.baseline + this.lineHeight;
        }

        return lines;
    }

    private void drawWrappedLine(Graphics g, char[] text, int x, int y, int anchor, short[] pos) {
        int h = x;

        if ((anchor & Graphics.RIGHT) != 0) {
            h -= pos[2];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            h -= pos[2] / 2;
        }

        // pos[1] is inclusive, so the loop covers pos[0] through pos[1].
        for (int i = pos[0]; i < pos[1] + 1; ++i) {
            h += drawChar(g, text[i], h, y);
            h += this.charSpacing;
        }
    }

    /**
     * Returns the advance for the character. A space advances by spaceWidth and draws nothing; a
     * character missing from the table advances 0.
     */
    private int drawChar(Graphics g, char ch, int x, int y) {
        if (ch == ' ') {
            return this.spaceWidth;
        } else {
            int nChar = this.findGlyph(ch, 0, this.glyphChars.length - 1);

            if (nChar == -1) {
                return 0;
            } else {
                this.glyphs.drawItem(g, this.glyphIds[nChar], x, y, 0);
                return this.glyphs.itemWidth(this.glyphIds[nChar]);
            }
        }
    }

    /**
     * Break text into lines that fit a given width.
     *
     * @param text the text to split
     * @param width the maximum allowed width of each output line
     *
     * @return array of 3-element start/end/width triples for each line
     */
    public final short[][] wrapText(char[] text, int width) {
        // Scans words that end at a space or a newline. cw is the word's width, with charSpacing
        // added after every character.
        Vector vector = new Vector();
        int i = 0;
        int cw = 0;
        short[] pos = new short[3];
        pos[0] = pos[1] = pos[2] = 0;

        while (i < text.length) {
            cw = 0;

            while (i < text.length && text[i] != '\n' && text[i] != ' ') {
                cw += this.glyphWidth(text[i]) + this.charSpacing;
                ++i;
            }

            // The first word on a line is always placed, even when it is wider than width; such
            // lines are the ones drawWrappedLines scrolls.
            if (pos[2] == 0) {
                pos[1] = (short) (i - 1);
                pos[2] += cw;
            } else if (pos[2] + this.spaceWidth + this.charSpacing + cw < width) {
                pos[1] = (short) (i - 1);
                pos[2] += this.spaceWidth + this.charSpacing + cw;
            } else {
                vector.addElement(pos);
                pos = new short[3];
                // The new line starts two past the previous line's last character, skipping one
                // separator.
                pos[0] = (short) (((short[]) vector.elementAt(vector.size() - 1))[1] + 2);
                pos[1] = (short) (i - 1);
                pos[2] = (short) cw;
            }

            // A newline closes the current line; the next one starts after it with zero width.
            if (i < text.length && text[i] == '\n') {
                vector.addElement(pos);
                pos = new short[3];
                pos[0] = (short) (i + 1);
                pos[1] = (short) (i + 1);
                pos[2] = 0;
            }

            // Steps over the separator that ended the word.
            ++i;
        }

        // Clamps the last triple into the text; for empty text, length - 1 is -1, so both ends end
        // up at 0.
        if (pos[0] > text.length - 1) {
            pos[0] = (short) (text.length - 1);
        }

        if (pos[1] > text.length - 1) {
            pos[1] = (short) (text.length - 1);
        }

        if (pos[0] < 0) {
            pos[0] = 0;
        }

        if (pos[1] < 0) {
            pos[1] = 0;
        }

        vector.addElement(pos);
        short[][] v = new short[vector.size()][];

        for (i = 0; i < vector.size(); ++i) {
            pos = (short[]) vector.elementAt(i);
            short[] p = new short[3];
            p[0] = pos[0];
            p[1] = pos[1];
            // Removes the trailing charSpacing counted after the last character: for "AB" with
            // widths 5 and 6 and spacing 1, 13 becomes 12, matching measureText.
            p[2] = pos[2] >= this.charSpacing ? (short) (pos[2] - this.charSpacing) : 0;
            v[i] = p;
        }

        return v;
    }

    /**
     * The sum of glyph widths with charSpacing only between characters, so there is no trailing
     * gap; an empty array gives 0.
     */
    public final int measureText(char[] text) {
        if (text.length < 1) {
            return 0;
        }

        int width = this.glyphWidth(text[0]);

        for (int i = 1; i < text.length; ++i) {
            width += this.glyphWidth(text[i]) + this.charSpacing;
        }

        return width;
    }

    private int glyphWidth(char ch) {
        if (ch == ' ') {
            return this.spaceWidth;
        } else {
            int nChar;

            if ((nChar = this.findGlyph(ch, 0, this.glyphChars.length - 1)) < 0) {
                return 0;
            } else {
                return this.glyphs.itemWidth(this.glyphIds[nChar]);
            }
        }
    }

    /**
     * Recursive binary search over the sorted glyphChars. It returns the index of a match or -1,
     * and with duplicate characters it may return any of them.
     */
    private int findGlyph(char cc, int first, int last) {
        if (last < first) {
            return -1;
        }

        int mid = (first + last) / 2;

        if (this.glyphChars[mid] == cc) {
            return mid;
        } else if (cc < this.glyphChars[mid]) {
            return this.findGlyph(cc, first, mid - 1);
        } else {
            return this.findGlyph(cc, mid + 1, last);
        }
    }
}

/**
 * Draws text from images in an ImageBank using a char-to-item table. Each supported char maps
 * through charIndex to an item with an advance width. When indexedFrames is false, all items share
 * one strip image at imageBase and each is drawn through a clip at its running offset; when it is
 * true, item n is drawn as image imageBase + n. spacing is subtracted from each advance, so a
 * negative value widens text.
 */
public final class TextFont {
	private byte[] advances;
	private short[] offsets;
	public byte height;
	private short imageBase;
	public int spacing;
	private short[] charIndex;
	private boolean indexedFrames;
	
	public TextFont(short imageIndex, byte[] itemAdvances, byte itemHeight, char[] chars) {
		imageBase = imageIndex;
		advances = itemAdvances;
		height = itemHeight;
		offsets = new short[advances.length];
		
		// Running sums of the advances: advances {4, 5, 3} give offsets {0, 4, 9}, the x of each
		// item within the strip.
		for(int i = 1; i < advances.length; i++)
			offsets[i] += offsets[i - 1] + advances[i - 1];
		
		// build character index
		int max = chars[0];
		for(int n, i = 1; i < chars.length; i++) {
			if(max < (n = chars[i]))
				max = n;
		}
		charIndex = new short[max + 1];
		for(int i = 0; i < charIndex.length; i++) {
			charIndex[i] = -1;
			for(int w = 0; w < chars.length; w++) {
				if(i == chars[w]) {
					charIndex[i] = (short) w;
					break;
				}
			}
		}
	}
	
	public final void drawText(ImageBank g, int x, int y, String str) {
		drawChars(g, x, y, str.toCharArray(), 0, str.length());
	}
	
	public final void drawChars(ImageBank g, int x, int y, char[] ch, int offset, int length) {
		g.resetClip();
		for(int i = offset; i < offset + length; i++) {
			// Chars beyond the table or without an item are skipped without moving x.
			if(ch[i] < charIndex.length && charIndex[ch[i]] != -1) {
				if(indexedFrames)
					g.drawImage(imageBase + charIndex[ch[i]], x, y);
				else
					g.drawImageClipped(imageBase, x, y, advances[charIndex[ch[i]]], height, -offsets[charIndex[ch[i]]], 0);
				
				// With advance 5 and spacing -1, the next char starts 6 pixels further right.
				x += advances[charIndex[ch[i]]] - spacing;
			}
		}
		g.resetClip();
	}
	
	public final void drawAligned(ImageBank g, int x, int y, String str, byte anchor) {
		drawAlignedChars(g, x, y, str.toCharArray(), 0, str.length(), anchor);
	}
	
	public final void drawAlignedChars(ImageBank g, int x, int y, char[] ch, int offset, int length, byte anchor) {
		// Anchor 2 puts the right end of the text at x and 1 centres it, so a width of 30 with
		// anchor 1 starts drawing at x - 15; any other value draws from x.
		switch(anchor) {
			case 2: // right
				x -= textWidth(ch, offset, length);
				break;
			case 1: // center
				x -= textWidth(ch, offset, length) / 2;
		}
		drawChars(g, x, y, ch, offset, length);
	}
	
	public final int charWidth(char ch) {
		if(ch < charIndex.length && charIndex[ch] != -1) {
			return advances[charIndex[ch]];
		}
		return 0;
	}
	
	public final int textWidth(char[] ch) {
		return textWidth(ch, 0, ch.length);
	}
	
	public final int textWidth(char[] ch, int offset, int length) {
		int n, width;
		width = 0;
		for(int i = offset; i < length + offset; i++) {
			// charWidth returns 0 and never -1 for an unsupported char, so such a char adds no
			// width but still counts as one of the length - 1 gaps below.
			if((n = charWidth(ch[i])) != -1)
				width += n;
		}
		// Spacing applies between chars only: widths 4, 5 and 3 with spacing -1 give 12 + 2 = 14.
		if(length > 0)
			width -= (length - 1) * spacing;
		return width;
	}
	
	public final int textWidth(String str) {
		return textWidth(str.toCharArray());
	}
	
	/**
	 * Each '\n' in the caller's array is overwritten with a space and ends a line. A line that
	 * grows wider than width breaks after its last space, or before the overflowing char if it has
	 * no space. The returned strings keep their trailing spaces, and lineEnds is sized for the
	 * worst case of one line per char.
	 */
	public final String[] wrapText(char[] ch, int width) {
		int lineWidth;
		int[] lineEnds = new int[ch.length];
		int lineCount = 0;
		int lastspace;
		int begin = 0;
		int end;
		
		for(; begin < ch.length;) {
			lineWidth = 0;
			lastspace = 0;
			for(end = begin; end < ch.length; end++) {
				if(ch[end] == '\n') {
					ch[end] = ' ';
					lineEnds[lineCount++] = end + 1;
					begin = end + 1;
					break;
				}
				lineWidth += charWidth(ch[end]) - spacing;
				// end > begin keeps at least one char on each line, so a single char wider than
				// width still lets wrapping move on.
				if(lineWidth > width && end > begin) {
					// Example with width 10 and every advance 4: for "A BC", B brings the width to
					// 12 while the last space is at 1, so the first line ends at 2 as "A " and
					// "BC" follows. A space at begin itself is never used as a break.
					if(lastspace > begin) {
						lineEnds[lineCount++] = lastspace + 1;
						begin = lastspace + 1;
					}
					else {
						lineEnds[lineCount++] = end;
						begin = end;
					}
					break;
				}
				else if(ch[end] == ' ')
					lastspace = end;
			}
			// Reaching the end of the text stops the scan, and the remainder becomes the last line
			// below; text ending in '\n' gets no empty line after it.
			if(end == ch.length)
				break;
		}
		if(begin != ch.length)
			lineEnds[lineCount++] = ch.length;
		
		String[] result = new String[lineCount];
		int i, j, last;
		last = 0;
		for(i = 0; i < result.length; i++) {
			j = lineEnds[i];
			result[i] = new String(ch, last, j - last);
			last = j;
		}
		return result;
	}
}

/*
 * Reads a bitmap font resource when constructed. The stream holds a count of fixed-size glyphs,
 * each a UTF string whose first char is kept plus a packed bitmap, then a count of symbol chars
 * followed by a shared symbol height and a width and bitmap for each symbol. Any exception ends
 * reading silently, and the fields keep whatever was read up to that point.
 */
import java.io.DataInputStream;

public final class FontData {
	private char[] glyphChars;
	private byte[][] glyphBitmaps;
	
	private int glyphCount;
	private byte glyphWidth;
	private byte glyphHeight;
	
	private char[] symbols;
	private byte[][] symbolBitmaps;
	private byte[] symbolWidths;
	private byte symbolHeight;
	
	public FontData(String fontName) {
		try {
			DataInputStream in;
			in = SaveStore.openResource(fontName);
			
			glyphCount = in.readInt();
			if(glyphCount != 0) {
				glyphWidth = in.readByte();
				glyphHeight = in.readByte();
				
				// Bits are rounded up to whole bytes: a 5x7 glyph has 35 bits, which gives 4 + 1 =
				// 5 bytes.
				byte dataSize = (byte) ((glyphWidth * glyphHeight / 8) + ((glyphWidth * glyphHeight) % 8 == 0 ? 0 : 1));
				glyphChars = new char[glyphCount];
				glyphBitmaps = new byte[glyphCount][dataSize];
				
				for(int i = 0; i < glyphCount; i++) {
					glyphChars[i] = in.readUTF().charAt(0);
					in.read(glyphBitmaps[i]);
				}
			}
			
			int symbolCount = in.readInt();
			symbols = new char[symbolCount];
			// All symbol chars come first in the stream, ahead of the height and the per-symbol
			// widths and bitmaps.
			for(int i = 0; i < symbolCount; i++)
				symbols[i] = in.readChar();
			
			if(symbolCount != 0) {
				symbolHeight = in.readByte();
				symbolBitmaps = new byte[symbolCount][];
				symbolWidths = new byte[symbolCount];
				
				for(int i = 0; i < symbolCount; i++) {
					symbolWidths[i] = in.readByte();
					// Each symbol has its own width, so its size is computed per symbol: width 6
					// at height 8 is 48 bits, exactly 6 bytes.
					byte dataSize = (byte) (((symbolWidths[i] * symbolHeight) / 8) + (((symbolWidths[i] * symbolHeight) % 8 == 0) ? 0 : 1));
					symbolBitmaps[i] = new byte[dataSize];
					in.read(symbolBitmaps[i]);
				}
				
				// without glyphs, the glyph size follows the symbol height
				if(glyphCount == 0) {
					glyphHeight = symbolHeight;
					glyphWidth = glyphHeight;
				}
			}
			in.close();
		}
		catch(Exception e) {}
	}
}

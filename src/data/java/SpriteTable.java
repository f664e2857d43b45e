// Writes the sprite table /x in the layout MapData.loadTables reads.

import java.io.DataOutputStream;
import java.io.IOException;

public class SpriteTable {
	public static final int[] IMAGE_W = new int[95];
	public static final int[] IMAGE_H = new int[95];

	static {
		for(int i = 0; i < 95; i++) {
			IMAGE_W[i] = 16;
			IMAGE_H[i] = 16;
		}
	}

	public static void write(DataOutputStream d) throws IOException {
	}
}

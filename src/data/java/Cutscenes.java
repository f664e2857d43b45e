// Writes /u in the layout MapData.loadSprites reads.

import java.io.DataOutputStream;
import java.io.IOException;

public class Cutscenes {
	public static void write(DataOutputStream d) throws IOException {
	}
}

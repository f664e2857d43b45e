// Writes /m in the layout MapData.loadMap reads.

import java.io.DataOutputStream;
import java.io.IOException;

public class StageMaps {
	public static void write(DataOutputStream d) throws IOException {
	}
}

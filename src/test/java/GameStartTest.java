/*
 * Checks that on the sound prompt (2) the right soft key turns sound off and moves on to the
 * loading screen (0).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GameStartTest {
	@Test
	public void soundPromptRightSoftTurnsSoundOffAndLoads() throws Exception {
		Phone phone = Phone.start();
		assertEquals(2, phone.screen());
		phone.press(-7);
		assertFalse((Boolean) phone.callStatic("SoundPlayer", "isSoundOn"));
		assertEquals(0, phone.screen());
	}
}

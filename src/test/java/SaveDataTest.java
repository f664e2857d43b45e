/*
 * Checks what the game keeps in its record stores: the default high score table, a new entry
 * placed in rank order, and the settings, progress and cleared flag. Each of these is read back on
 * a second start over the same stores through Phone.start(earlier). The last test calls SaveStore
 * directly to check that a failed read or write does not leave a store open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveDataTest {
	@Test
	public void firstStartHasFiveHighScoresFromHighToLow() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		// High Score is the third main menu option and opens screen 12; two frames run before the
		// table is read.
		phone.press(-2, 2);
		phone.press(-5);
		assertEquals(12, phone.screen());
		phone.frames(2);
		int[] scores = (int[]) phone.get("GameCanvas", "highScores");
		assertEquals(5, scores.length);
		for(int i = 1; i < scores.length; i++)
			assertTrue(scores[i - 1] >= scores[i]);
	}

	@Test
	public void enteredHighScoreIsStoredInItsPlace() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		// A score one above the third entry must land third and push the old third down to fourth.
		int third = ((int[]) phone.get("GameCanvas", "highScores"))[2];
		int score = third + 1;
		phone.set("GameCanvas", "score", Integer.valueOf(score));
		// finishGame opens name entry (15), and the presses that follow enter the name checked
		// below.
		Phone.call(phone.canvas, "finishGame");
		assertEquals(15, phone.screen());
		phone.press(-2);
		phone.press(-4);
		phone.press(-2, 2);
		phone.press(-5);
		assertEquals(12, phone.screen());
		phone.frames(2);
		assertEquals("BCAAA", ((String[]) phone.get("GameCanvas", "highNames"))[2]);

		// A second start on the same stores shows that the entry was written to them.
		Phone again = Phone.start(phone);
		assertEquals("BCAAA", ((String[]) again.get("GameCanvas", "highNames"))[2]);
		assertEquals(score, ((int[]) again.get("GameCanvas", "highScores"))[2]);
		assertEquals(third, ((int[]) again.get("GameCanvas", "highScores"))[3]);
	}

	@Test
	public void settingsProgressAndClearedComeBackOnTheNextStart() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		phone.press(-2, 3);
		phone.press(-5);
		assertEquals(9, phone.screen());
		// Fire and moves down toggle three settings in turn, and the restart reads back sound on,
		// vibration off and violence on.
		phone.press(-5);
		phone.press(-2);
		phone.press(-5);
		phone.press(-2);
		phone.press(-5);
		phone.press(-7);
		assertEquals(5, phone.screen());
		phone.set("GameCanvas", "progress", Byte.valueOf((byte) 3));
		Phone.call(phone.canvas, "saveProgress");
		Phone.call(phone.canvas, "markCleared");

		Phone again = Phone.start(phone);
		// The restart opens at the sound prompt again, yet keeps the saved sound setting.
		assertEquals(2, again.screen());
		assertTrue((Boolean) again.callStatic("SoundPlayer", "isSoundOn"));
		assertFalse((Boolean) again.callStatic("SoundPlayer", "isVibrationOn"));
		assertTrue((Boolean) again.get("GameCanvas", "violenceOn"));
		assertTrue((Boolean) again.get("GameCanvas", "gameCleared"));
		assertEquals(3, again.getInt("GameCanvas", "bestProgress"));
	}

	@Test
	public void aFailedReadOrWriteLeavesTheStoreClosed() throws Exception {
		Phone phone = Phone.start();
		// On a fresh start, reading record 9 fails and readRecord returns a buffer whose first
		// byte is -1.
		assertEquals(-1, ((byte[]) phone.callStatic("SaveStore", "readRecord", "GameEffect", 9))[0]);
		// an open store cannot be deleted
		RecordStore.deleteRecordStore("GameEffect");
		phone.callStatic("SaveStore", "createStore", "GameEffect");
		// The write to record 9 returns false, and the delete after it succeeds only if that
		// failure closed the store.
		assertFalse((Boolean) phone.callStatic("SaveStore", "writeRecord", "GameEffect", 9, new byte[] { 1 }));
		RecordStore.deleteRecordStore("GameEffect");
	}
}

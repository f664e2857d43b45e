import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

// Each screen's music and the stage's shake. A request for music made while the player
// thread still holds the last one is dropped, as on the phone, so the tests give it its second.
public class SoundTest {
	private static int state(Phone phone, int sound) throws Exception {
		// One Player per sound index; the tests below find the title tune at 0 and the stage tune
		// at 2.
		return ((Player) ((Object[]) phone.get("SoundPlayer", "players"))[sound]).getState();
	}

	private static void waitForState(Phone phone, int sound, int state) throws Exception {
		// Polls for up to two seconds, since the player thread changes state apart from the
		// frames.
		for(int i = 0; i < 100 && state(phone, sound) != state; i++)
			Thread.sleep(20);
		assertEquals("player " + sound, state, state(phone, sound));
	}

	// answers the sound prompt with the key given and goes on to the title, whose music is queued
	private static Phone toTitle(int soundKey) throws Exception {
		Phone phone = Phone.start();
		phone.press(soundKey);
		phone.frameUntilScreen(3, 400);
		// the loading screen's stop request holds the player thread for its second
		Thread.sleep(1100);
		phone.frameUntilScreen(4, 200);
		phone.frames(1);
		return phone;
	}

	@Test
	public void titleAndStageMusicStartTheirPlayersWithSoundOn() throws Exception {
		Phone phone = toTitle(-6);
		waitForState(phone, 0, Player.STARTED);

		Phone.call(phone.canvas, "startLevel", Byte.valueOf((byte) 1));
		Phone.call(phone.canvas, "switchScreen", Byte.valueOf((byte) 18));
		// Waits out the player thread's hold so the stage music's request is not dropped.
		Thread.sleep(1100);
		while(phone.getInt("StageScreen", "phase") != 2)
			phone.frames(1);
		phone.frames(1);
		waitForState(phone, 2, Player.STARTED);
		assertTrue("the title music stopped", state(phone, 0) != Player.STARTED);
	}

	@Test
	public void noPlayerStartsWithSoundOff() throws Exception {
		Phone phone = toTitle(-7);
		Thread.sleep(200);
		for(int i = 0; i < 6; i++)
			assertTrue(state(phone, i) != Player.STARTED);
	}

	@Test
	public void earthquakeOfStage42VibratesOnlyWithVibrationOn() throws Exception {
		Phone phone = Phone.start();
		// Progress 4 is Stage 4-2, as in the continue list; its earthquake vibrates within 60
		// frames.
		phone.enterStage(4);
		// The counter is static, so it is zeroed right before each count.
		Phone.Device.vibrations = 0;
		phone.frames(60);
		assertTrue(Phone.Device.vibrations > 0);
		phone.callStatic("SoundPlayer", "setVibrationOn", Boolean.FALSE);
		Phone.Device.vibrations = 0;
		phone.frames(60);
		assertEquals(0, Phone.Device.vibrations);
	}

	@Test
	public void soundSwitchedOffJustAfterALoopingTuneStartedStopsIt() throws Exception {
		Phone phone = toTitle(-6);
		// Lets the title tune's request clear the player thread before the next one.
		Thread.sleep(1100);
		// a game ending with no high score goes to the table, whose tune loops
		Phone.call(phone.canvas, "finishGame");
		phone.frames(1);
		// as the settings do, while the player thread still holds that request
		phone.callStatic("SoundPlayer", "setSoundOn", Boolean.FALSE);
		Thread.sleep(1100);
		// The looping player is stopped back to REALIZED instead of playing on.
		waitForState(phone, 0, Player.REALIZED);
	}
}

/*
 * Drives whole stages through Phone's key and frame helpers: lives running out into the continue
 * screen and game over, the pause menu and its ways back, and the ending of the last stage.
 * enterStage and fell are the shared steps. enterStage takes the current screen to be the main
 * menu and ends in battle on the stage screen 18. fell forces a hero's death and runs frames until
 * a life is spent or the screen changes. So each test calls toMainMenu before enterStage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// A stage from the player's side: lives and the continue screen, the pause, and the ending.
public class StageJourneyTest {
	// From the main menu through Continue, the difficulty and the stage select into the stage, run until the hero can fight.
	private static Object enterStage(Phone phone, int progress) throws Exception {
		// The stage select below steps down progress times from its first entry, so bestProgress
		// must let the player reach that stage.
		phone.set("GameCanvas", "bestProgress", Byte.valueOf((byte) progress));
		Object menu = phone.current();
		// Presses down as many times as the gap between the Continue option's index and the
		// cursor; with Continue at 1 and the cursor at 0, that is one press.
		phone.press(-2, Arrays.asList((String[]) Phone.field(menu, "options")).indexOf("Continue") - Phone.intField(menu, "cursor"));
		phone.press(-5);
		phone.press(-5);
		// Two fire presses pass Continue and the difficulty, which must leave screen 7, the stage
		// select.
		assertEquals(7, phone.screen());
		phone.press(-2, progress);
		phone.press(-5);
		// For up to 3000 steps, screen 17 is answered with the left soft key and any other screen
		// gets one frame, until screen 18 appears.
		for(int i = 0; i < 3000 && phone.screen() != 18; i++) {
			if(phone.screen() == 17)
				phone.press(-6);
			else
				phone.frames(1);
		}
		Object stage = phone.current();
		phone.toBattle(stage);
		return stage;
	}

	// Leaves the hero one point of health and lets the enemies strike him until the game acts on it.
	private static void fell(Phone phone) throws Exception {
		// lives is read before the hero is weakened, so the loop ends once a life is spent; it
		// also ends when the screen leaves 18, which happens when no lives remain.
		Object hero = phone.get("StageScreen", "hero");
		int lives = phone.getInt("GameCanvas", "lives");
		Phone.setField(hero, "health", Integer.valueOf(1));
		for(int i = 0; i < 3000 && phone.screen() == 18 && phone.getInt("GameCanvas", "lives") == lives; i++)
			phone.frames(1);
	}

	@Test
	public void fallenHeroUsesALifeThenTheContinueScreenRetriesOrEndsTheGame() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		enterStage(phone, 0);
		Object hero = phone.get("StageScreen", "hero");
		int lives = phone.getInt("GameCanvas", "lives");
		// With lives left, a fall costs one life and revives the hero where he is: not removed and
		// back at health 100.
		fell(phone);
		assertEquals(18, phone.screen());
		assertEquals(lives - 1, phone.getInt("GameCanvas", "lives"));
		assertFalse((Boolean) Phone.field(hero, "removed"));
		assertEquals(100, Phone.intField(hero, "health"));

		// At 0 lives the next fall opens screen 16 instead; the score of 1234 shows that
		// continuing resets it to 0 and counts one continue.
		phone.set("GameCanvas", "lives", Byte.valueOf((byte) 0));
		phone.set("GameCanvas", "score", Integer.valueOf(1234));
		fell(phone);
		assertEquals(16, phone.screen());
		assertEquals("Continue", Phone.field(phone.current(), "title"));
		// Two frames after the return to 18 let the stage settle before the hero and phase 2 are
		// checked.
		phone.press(-5);
		phone.frameUntilScreen(18, 100);
		phone.frames(2);
		assertEquals(0, phone.getInt("GameCanvas", "score"));
		assertEquals(1, phone.getInt("GameCanvas", "continues"));
		assertFalse((Boolean) Phone.field(hero, "removed"));
		assertEquals(100, Phone.intField(hero, "health"));
		assertEquals(2, phone.getInt("StageScreen", "phase"));

		// A third fall at 0 lives; -7 answers No, and with a score of 0 there is no name to enter,
		// so screen 12, the table, follows.
		phone.set("GameCanvas", "lives", Byte.valueOf((byte) 0));
		fell(phone);
		phone.press(-7);
		assertEquals("No with a score of 0: the table", 12, phone.screen());

		// with no continues left: Game Over, and a qualifying score goes to the name entry
		phone.press(-7);
		// enterStage expects the main menu, which -7 from the table leads to; clearing continues
		// then makes the screen read Game Over instead of Continue.
		enterStage(phone, 0);
		phone.set("GameCanvas", "continues", Byte.valueOf((byte) 0));
		phone.set("GameCanvas", "lives", Byte.valueOf((byte) 0));
		// highScores[0] + 1 beats the top entry, so the score qualifies whatever the table holds,
		// and fire leads to name entry screen 15.
		phone.set("GameCanvas", "score", Integer.valueOf(((int[]) phone.get("GameCanvas", "highScores"))[0] + 1));
		fell(phone);
		assertEquals(16, phone.screen());
		assertEquals("Game Over", Phone.field(phone.current(), "title"));
		phone.press(-5);
		assertEquals(15, phone.screen());
	}

	// The stage as it was left: the same event, still in battle, the hero where he stood.
	private static void assertResumed(Phone phone, Object stage, int event, int heroX) throws Exception {
		assertEquals(18, phone.screen());
		// The second check, three frames later, catches a stage that comes back briefly and then
		// switches away.
		phone.frames(3);
		assertEquals(18, phone.screen());
		assertEquals(2, phone.getInt("StageScreen", "phase"));
		assertEquals(event, Phone.intField(stage, "eventIndex"));
		assertEquals(heroX, Phone.intField(phone.get("StageScreen", "hero"), "posX"));
	}

	@Test
	public void pauseMenuResumesTheStageAsItWas() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		Object stage = enterStage(phone, 0);
		Object hero = phone.get("StageScreen", "hero");
		// Holding -4 for 8 frames walks the hero on; eventIndex and posX, read one frame later,
		// are the state that every way back must restore.
		phone.hold(-4, 8);
		phone.frames(1);
		int event = Phone.intField(stage, "eventIndex");
		int x = Phone.intField(hero, "posX");
		assertTrue("the hero walked", x > 50);

		// First route: -7 opens pause screen 11; -4 and fire reach Settings on screen 10, and -7
		// there returns to the pause screen after two frames.
		phone.press(-7);
		assertEquals(11, phone.screen());
		Object menu = phone.current();
		assertArrayEquals(new String[] { "Resume Game", "Settings", "Back to Title" }, (String[]) Phone.field(menu, "options"));
		phone.press(-4);
		phone.press(-5);
		assertEquals(10, phone.screen());
		phone.press(-7);
		phone.frames(2);
		assertEquals("Settings go back to the pause screen", 11, phone.screen());
		phone.press(-5);
		assertResumed(phone, stage, event, x);

		// Second route: one -3 press leaves the cursor on index 2, Back to Title, and fire opens
		// screen 5 while the pause menu still lists Resume Game first; fire there restores the
		// stage.
		phone.press(-7);
		phone.press(-3);
		assertEquals(2, Phone.intField(menu, "cursor"));
		phone.press(-5);
		assertEquals(5, phone.screen());
		assertEquals("Resume Game", ((String[]) Phone.field(menu, "options"))[0]);
		phone.press(-5);
		assertResumed(phone, stage, event, x);

		// Third route: -6 from the stage also opens screen 5, and fire resumes the stage.
		phone.press(-6);
		assertEquals(5, phone.screen());
		phone.press(-5);
		assertResumed(phone, stage, event, x);

		// hideNotify, which MIDP calls when the canvas leaves the display, must also pause into
		// screen 11.
		Phone.call(phone.canvas, "hideNotify");
		assertEquals(11, phone.screen());
	}

	@Test
	public void clearingStage5AsAgrippaScrollsTheEndingAndCreditsThenEndsTheGame() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		Object stage = enterStage(phone, 5);
		Object hero = phone.get("StageScreen", "hero");
		// each lane's enemies and the boss felled, the hero at the lane's right end, cutscenes skipped
		for(int i = 0; i < 3000 && phone.getInt("StageScreen", "phase") != 3; i++) {
			if(phone.getInt("StageScreen", "phase") == 1) {
				phone.press(-6);
				continue;
			}
			int lane = phone.getInt("GameCanvas", "lane");
			Object[] actors = (Object[]) Phone.field(stage, "actors");
			for(int a = 0; a < Phone.intField(stage, "actorCount"); a++) {
				// Every actor in the lane with a role up to 8 is felled except the hero, with both
				// health 0 and removed set.
				if(Phone.intField(actors[a], "lane") == lane && Phone.intField(actors[a], "role") <= 8 && actors[a] != hero) {
					Phone.setField(actors[a], "health", Integer.valueOf(0));
					Phone.setField(actors[a], "removed", Boolean.TRUE);
				}
			}
			// The recount runs before the frame so the stage sees the lane empty; the hero then
			// stands 20 short of scrollRight.
			Phone.call(stage, "countNearbyEnemies");
			Phone.setField(hero, "posX", Integer.valueOf(Phone.intField(stage, "scrollRight") - 20));
			phone.frames(1);
		}
		// Phase 3 is the ending, with its story in textLines; gameCleared stays false until the
		// credits end.
		assertEquals("the ending", 3, phone.getInt("StageScreen", "phase"));
		assertTrue(((String[]) Phone.field(stage, "textLines"))[0].startsWith("After reading"));
		assertEquals("Agrippa walks (group 4)", phone.callStatic("MapData", "getGroupSize", Integer.valueOf(4)), Phone.field(hero, "frameCount"));
		assertFalse((Boolean) phone.get("GameCanvas", "gameCleared"));

		// One frame moves the text one step and the camera three; with down held, the next frame
		// moves the text four more, which gives scroll - 5 in all.
		int scroll = Phone.intField(stage, "textScroll"), camera = Phone.intField(stage, "cameraPos");
		phone.frames(1);
		assertEquals(scroll - 1, Phone.intField(stage, "textScroll"));
		assertEquals("the ending map scrolls", camera + 3, Phone.intField(stage, "cameraPos"));
		Phone.call(phone.canvas, "keyPressed", Integer.valueOf(-2));
		phone.frames(1);
		assertEquals("down speeds the text up", scroll - 5, Phone.intField(stage, "textScroll"));
		Phone.call(phone.canvas, "keyReleased", Integer.valueOf(-2));
		phone.frames(1);
		// fire skips the story to the credits, the left soft key skips the credits
		phone.press(-5);
		// eventTick 1 right after fire marks the start of the credits; after 50 frames, -6 ends
		// them and the game ends with the table, gameCleared set and 1 as the first byte of record
		// 3 in SAVE.
		assertEquals("the credits", 1, Phone.intField(stage, "eventTick"));
		assertEquals(18, phone.screen());
		phone.frames(50);
		phone.press(-6);
		assertEquals("a score of 0: the table", 12, phone.screen());
		assertTrue((Boolean) phone.get("GameCanvas", "gameCleared"));
		assertEquals(1, ((byte[]) phone.callStatic("SaveStore", "readRecord", "SAVE", Integer.valueOf(3)))[0]);
	}
}

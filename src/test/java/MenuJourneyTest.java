/*
 * Walks the menus into a stage and checks the screens met, the GameCanvas statics set on the way
 * and the stage's opening phase. playToStage presses fire through screens 19 and 17 and records
 * each change of screen until the stage (18), so each test compares the whole path. The tests
 * cover a new game on the third difficulty and Continue from saved progress. They also cover the
 * confirm screen met when a new game would replace a suspended stage, and the second character
 * once the game is marked cleared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// The menu journeys into a stage: new game, continue, erase confirm and the second character.
public class MenuJourneyTest {
	// Runs on until the stage (18), pressing fire through the stories; the screens met, in order.
	private static List<Integer> playToStage(Phone phone) throws Exception {
		// The list starts with the screen the walk begins on and adds a screen only when it
		// differs from the last one added, so a screen held over many frames appears once.
		List<Integer> met = new ArrayList<Integer>();
		met.add(Integer.valueOf(phone.screen()));
		for(int i = 0; i < 3000 && phone.screen() != 18; i++) {
			if(phone.screen() == 19 || phone.screen() == 17)
				phone.press(-5);
			else
				phone.frames(1);
			if(phone.screen() != met.get(met.size() - 1).intValue())
				met.add(Integer.valueOf(phone.screen()));
		}
		return met;
	}

	@Test
	public void newGameOnHardGoesThroughTheStoriesIntoStage1WithThreeLives() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		phone.press(-5);
		assertEquals(20, phone.screen());
		// Two presses down pick the third difficulty, stored as 2, which still starts with three
		// lives.
		phone.press(-2, 2);
		phone.press(-5);
		assertEquals(2, phone.getInt("GameCanvas", "difficulty"));
		assertEquals(3, phone.getInt("GameCanvas", "lives"));
		// 19, 1 and 17 lie between the difficulty choice and the stage; progress 0 is Stage 1.
		assertEquals(Arrays.asList(19, 1, 17, 18), playToStage(phone));
		assertEquals(0, phone.getInt("GameCanvas", "progress"));
	}

	@Test
	public void continueListsTheStagesReachedAndStartsTheOneChosen() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		// Saving progress 4 makes the stage list show five stages, for progress 0 to 4.
		phone.set("GameCanvas", "progress", Byte.valueOf((byte) 4));
		Phone.call(phone.canvas, "saveProgress");
		phone.press(-2);
		phone.press(-5, 2);
		assertEquals(7, phone.screen());
		assertArrayEquals(new String[] { "Stage 1", "Stage 2", "Stage 3", "Stage 4-1", "Stage 4-2" }, (String[]) Phone.field(phone.current(), "options"));
		// Six presses down stop at cursor 4, the last entry, so the list does not wrap; fire
		// starts that stage, whose path skips 19.
		phone.press(-2, 6);
		assertEquals(4, Phone.intField(phone.current(), "cursor"));
		phone.press(-5);
		assertEquals(Arrays.asList(1, 17, 18), playToStage(phone));
		assertEquals(4, phone.getInt("GameCanvas", "progress"));
	}

	@Test
	public void startingAfreshWhileAStageIsSuspendedAsksFirst() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		// a stage begun through Continue
		phone.press(-2);
		phone.press(-5, 3);
		playToStage(phone);
		// Skips the cutscene with the left soft key and presses fire otherwise, until the battle
		// phase 2.
		for(int i = 0; i < 2000 && phone.getInt("StageScreen", "phase") != 2; i++)
			phone.press(phone.getInt("StageScreen", "phase") == 1 ? -6 : -5);
		// The left soft key in battle suspends the stage and returns to the main menu, whose first
		// option becomes Resume Game.
		phone.press(-6);
		assertEquals(5, phone.screen());
		assertEquals("Resume Game", ((String[]) Phone.field(phone.current(), "options"))[0]);
		// Option 1 now opens the confirm screen (6): the right soft key backs out and leaves
		// pendingAction at 1, while the left soft key clears it and moves on to the difficulty
		// screen.
		phone.press(-2);
		phone.press(-5);
		assertEquals(6, phone.screen());
		phone.press(-7);
		assertEquals(5, phone.screen());
		assertEquals(1, phone.getInt("GameCanvas", "pendingAction"));
		phone.press(-5);
		assertEquals(6, phone.screen());
		phone.press(-6);
		assertEquals(20, phone.screen());
		assertEquals(0, phone.getInt("GameCanvas", "pendingAction"));
		phone.press(-5);
		assertEquals(Arrays.asList(19, 1, 17, 18), playToStage(phone));
		// The fresh start plays Stage 1's cutscene again.
		assertEquals(1, phone.getInt("StageScreen", "phase"));
	}

	@Test
	public void afterTheGameIsClearedClaudiaPlaysStage1WithoutTheCutscene() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		// With the game marked cleared, two fire presses from the main menu reach the character
		// screen (8).
		Phone.call(phone.canvas, "markCleared");
		phone.press(-5, 2);
		assertEquals(8, phone.screen());
		Object menu = phone.current();
		assertArrayEquals(new String[] { "Agrippa", "Claudia" }, (String[]) Phone.field(menu, "options"));
		// -4 selects Claudia; her animation from characterAnims shows its first frame id and,
		// within 500 frames, moves to its second.
		phone.press(-4);
		int[] claudia = ((int[][]) phone.get("MenuScreen", "characterAnims"))[1];
		assertEquals(claudia[0], Phone.intField(menu, "frameId"));
		for(int i = 0; i < 500 && Phone.intField(menu, "frameId") == claudia[0]; i++)
			phone.frames(1);
		assertEquals(claudia[1], Phone.intField(menu, "frameId"));
		phone.press(-5);
		// Claudia's path goes from 1 straight to the stage, and role 6 is set both on GameCanvas
		// and on the stage's hero.
		assertEquals(Arrays.asList(1, 18), playToStage(phone));
		assertEquals(6, phone.getInt("GameCanvas", "heroRole"));
		assertEquals(6, Phone.intField(phone.get("StageScreen", "hero"), "role"));
		assertEquals("the title card, no cutscene", 0, phone.getInt("StageScreen", "phase"));
	}
}

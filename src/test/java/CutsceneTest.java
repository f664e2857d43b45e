/*
 * Drives a fresh game into Stage 1 through Phone and checks the cutscene phase of StageScreen. The
 * checks cover four things: each dialog stays up until fire is pressed, the scene lasts the period
 * read from MapData.animPeriod and ends in the title card, the left soft key skips the scene, and
 * walking speakers start and end on their path's points. Playing every scene event must also show
 * every text record. MapData.cachedLines fills in the order dialogs are shown, so the tests read
 * it to see which dialogs have appeared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The cutscenes /u as StageScreen plays them: dialogs held until a key, the scene's period, the skip.
public class CutsceneTest {
	// From the main menu through Start Game, the difficulty and the stories into Stage 1.
	private static Object newGame(Phone phone) throws Exception {
		// Fire on the main menu's first option leads to the difficulty screen (20) within five
		// frames.
		phone.toMainMenu();
		phone.press(-5);
		phone.frameUntilScreen(20, 5);
		// Fire moves on from the difficulty screen and the story screens 19 and 17, while other
		// screens only need frames; the 3000 bound stops a stuck flow from looping forever.
		for(int i = 0; i < 3000 && phone.screen() != 18; i++) {
			if(phone.screen() == 20 || phone.screen() == 19 || phone.screen() == 17)
				phone.press(-5);
			else
				phone.frames(1);
		}
		assertEquals("the stage", 18, phone.screen());
		// Slot 22 of the canvas's screens array holds the StageScreen instance, whose fields carry
		// the cutscene's tick and hold state.
		return ((Object[]) Phone.field(phone.canvas, "screens"))[22];
	}

	/**
	 * True while the cutscene is paused on a dialog, waiting for a key.
	 */
	private static boolean holding(Object stage) throws Exception {
		return (Boolean) Phone.field(stage, "holding");
	}

	@Test
	public void stage1CutsceneHoldsEachDialogUntilAKeyAndEndsInTheTitleCard() throws Exception {
		Phone phone = Phone.start();
		Object stage = newGame(phone);
		// Phase 1 is the cutscene; phase 0, reached at the end, is the title card.
		assertEquals("scene 0 plays first", 1, phone.getInt("StageScreen", "phase"));
		// Scene 0's length in ticks, which the stage copies into eventDuration when the scene
		// starts.
		int period = ((short[]) phone.get("MapData", "animPeriod"))[0];
		assertTrue("past the camera's ticks", period > 60);
		assertEquals(period, Phone.intField(stage, "eventDuration"));

		// Allows up to 200 frames for the scene to reach its first dialog hold.
		for(int i = 0; i < 200 && !holding(stage); i++)
			phone.frames(1);
		assertTrue("the first dialog holds", holding(stage));
		// Each dialog shown fills the next slot, so a null slot means that dialog has not appeared
		// yet.
		String[][] lines = (String[][]) phone.get("MapData", "cachedLines");
		assertNotNull("the first dialog is drawn", lines[0]);
		assertNull(lines[1]);
		// holdEnd is the tick the scene waits at: sixty frames later eventTick has not passed it.
		int holdEnd = Phone.intField(stage, "holdEnd");
		phone.frames(60);
		assertTrue("still held without a key", holding(stage));
		assertTrue(Phone.intField(stage, "eventTick") <= holdEnd);
		assertNull(lines[1]);
		// One press, with its frames, releases the hold and lets the tick pass holdEnd.
		phone.press(-5);
		assertFalse(holding(stage));
		assertTrue(Phone.intField(stage, "eventTick") > holdEnd);

		// lastTick keeps the tick read on the last pass while the phase was still 1, so it ends on
		// the scene's final tick; with a period of 100, ticks run 0 to 99 and lastTick ends at 99.
		int lastTick = 0;
		while(phone.getInt("StageScreen", "phase") == 1 && lastTick < 1000) {
			lastTick = Phone.intField(stage, "eventTick");
			if(holding(stage))
				phone.press(-5);
			else
				phone.frames(1);
		}
		assertEquals("the title card", 0, phone.getInt("StageScreen", "phase"));
		assertEquals("the scene ran its period", period - 1, lastTick);
		// Stage 1's scene shows five dialogs, in slots 0 to 4.
		for(int k = 0; k < 5; k++)
			assertNotNull("dialog " + k, lines[k]);
		assertNull("Stage 2's dialogs are not shown", lines[5]);
	}

	@Test
	public void walkingSpeakersSetOffFromWhereTheyStandAndEndWhereTheirPathEnds() throws Exception {
		Phone phone = Phone.start();
		// Parts with a negative motion row, or a row whose mode is not 1, are skipped, so only
		// walks are checked.
		short[] partX = (short[]) phone.get("MapData", "scenePartX");
		short[] partY = (short[]) phone.get("MapData", "scenePartY");
		byte[] partRow = (byte[]) phone.get("MapData", "scenePartMotion");
		byte[] rowMode = (byte[]) phone.get("MapData", "motionMode");
		byte[] rowPath = (byte[]) phone.get("MapData", "motionPath");
		short[] rowX = (short[]) phone.get("MapData", "motionX");
		byte[] rowY = (byte[]) phone.get("MapData", "motionY");
		byte[] pathStarts = (byte[]) phone.get("MapData", "pathStarts");
		short[] pointX = (short[]) phone.get("MapData", "pointX");
		short[] pointY = (short[]) phone.get("MapData", "pointY");
		int walks = 0;
		for(int p = 0; p < partX.length; p++) {
			int row = partRow[p];
			if(row < 0 || rowMode[row] != 1)
				continue;
			// pathStarts is indexed by path, so a path's points run from its start to one before
			// the next path's start; for example, starts 4 and 9 give points 4 to 8.
			int first = pathStarts[rowPath[row]], last = pathStarts[rowPath[row] + 1] - 1;
			assertTrue("a walk has a path of several points", last > first);
			// Only ticks 0 and 9 of a 10-tick walk are tried: the first must sit on the path's
			// first point and the last on its last.
			for(int tick = 0; tick < 10; tick += 9) {
				int point = tick == 0 ? first : last;
				// setBasePosition writes the drawn position into drawOffsetX and drawOffsetY,
				// expected as the part's position plus the path point plus the row's offset.
				phone.callStatic("MapData", "setBasePosition", partX[p], partY[p], row, tick, 10);
				assertEquals("x of part " + p + " at tick " + tick, partX[p] + pointX[point] + rowX[row], phone.getInt("MapData", "drawOffsetX"));
				assertEquals("y of part " + p + " at tick " + tick, partY[p] + pointY[point] + rowY[row], phone.getInt("MapData", "drawOffsetY"));
			}
			walks++;
		}
		assertTrue("the speakers walk", walks > 0);
	}

	@Test
	public void leftSoftKeySkipsTheScene() throws Exception {
		Phone phone = Phone.start();
		Object stage = newGame(phone);
		for(int i = 0; i < 200 && !holding(stage); i++)
			phone.frames(1);
		assertTrue(holding(stage));
		// The left soft key on a held dialog ends the scene; up to 20 frames are allowed for the
		// phase to leave 1.
		phone.press(-6);
		for(int i = 0; i < 20 && phone.getInt("StageScreen", "phase") == 1; i++)
			phone.frames(1);
		assertEquals("the title card", 0, phone.getInt("StageScreen", "phase"));
		assertNull("the second dialog was never shown", ((String[][]) phone.get("MapData", "cachedLines"))[1]);
	}

	@Test
	public void everySceneShowsItsDialogsOnceAndEnds() throws Exception {
		Phone phone = Phone.start();
		Object stage = newGame(phone);
		// Both arrays are indexed by progress, then by event; type 1 is a cutscene event, and its
		// arg is reported as the scene number.
		int[][] types = (int[][]) Phone.field(stage, "eventTypes");
		int[][] args = (int[][]) Phone.field(stage, "eventArgs");
		String[][] lines = (String[][]) phone.get("MapData", "cachedLines");
		byte[] textIndex = (byte[]) phone.get("MapData", "textIndex");
		// textIndex maps each cachedLines slot to a text record, and dialogs marks the records
		// seen.
		boolean[] dialogs = new boolean[textIndex.length];
		int shown = 0;
		for(int progress = 0; progress < types.length; progress++) {
			for(int e = 0; e < types[progress].length; e++) {
				if(types[progress][e] != 1)
					continue;
				// the stage as the stage select starts it, then on to the cutscene's event
				Phone.call(phone.canvas, "startLevel", Byte.valueOf((byte) progress));
				phone.set("GameCanvas", "pendingAction", Byte.valueOf((byte) 0));
				Phone.call(phone.canvas, "switchScreen", Byte.valueOf((byte) 18));
				// Setting eventIndex one before the cutscene event lets nextEvent step onto that
				// event and start its scene, as the phase check confirms.
				Phone.setField(stage, "eventIndex", Integer.valueOf(e - 1));
				Phone.call(stage, "nextEvent");
				assertEquals(1, phone.getInt("StageScreen", "phase"));
				// Leaving phase 1 or leaving screen 18 both count as the scene ending.
				for(int i = 0; i < 3000 && phone.getInt("StageScreen", "phase") == 1 && phone.screen() == 18; i++) {
					if(holding(stage))
						phone.press(-5);
					else
						phone.frames(1);
				}
				assertFalse("scene " + args[progress][e] + " ends", phone.getInt("StageScreen", "phase") == 1 && phone.screen() == 18);
				// shown carries over between scenes, so each pass marks only the slots newly
				// filled.
				for(; shown < lines.length && lines[shown] != null; shown++)
					dialogs[textIndex[shown]] = true;
			}
		}
		// Every slot must be filled and every record marked, so no dialog is left out of the
		// scenes.
		assertEquals("all text records shown", lines.length, shown);
		for(int d = 0; d < dialogs.length; d++)
			assertTrue("dialog line " + d, dialogs[d]);
	}
}

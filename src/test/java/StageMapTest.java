/*
 * Checks how stages are built from the map data: the actors and hero of stage 1, the order of
 * stage 2's lanes, and moving through lanes. clearLane marks the current lane's enemies removed,
 * recounts nearbyCount and moves the hero 20 short of scrollRight. A few frames later the stage
 * opens the next lane, whose end becomes scrollRight. After the last lane the game leaves the
 * stage for the next stage's story.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The stage maps /m as the game reads them: a stage's actors and lanes, and the way through them.
public class StageMapTest {
	// Fells every enemy of the current lane and walks the hero to the lane's right end.
	static void clearLane(Phone phone, Object stage) throws Exception {
		int lane = phone.getInt("GameCanvas", "lane");
		Object[] actors = (Object[]) Phone.field(stage, "actors");
		int count = ((Number) Phone.field(stage, "actorCount")).intValue();
		for(int i = 0; i < count; i++) {
			Object a = actors[i];
			// Only actors in the current lane with a role up to 8 are marked; health is left as it
			// is.
			if(((Number) Phone.field(a, "lane")).intValue() == lane && ((Number) Phone.field(a, "role")).intValue() <= 8)
				Phone.setField(a, "removed", Boolean.TRUE);
		}
		// Recounts nearbyCount after the removals, before any frame runs.
		Phone.call(stage, "countNearbyEnemies");
		Object hero = phone.get("StageScreen", "hero");
		// The hero goes 20 left of scrollRight, the lane's right end; with a scrollRight of 240 he
		// stands at x 220.
		Phone.setField(hero, "posX", Integer.valueOf(((Number) Phone.field(stage, "scrollRight")).intValue() - 20));
	}

	@Test
	public void enteringStage1BuildsItsActorsFromTheMap() throws Exception {
		Phone phone = Phone.start();
		Object stage = phone.enterStage(0);
		Object hero = phone.get("StageScreen", "hero");
		Object[] actors = (Object[]) Phone.field(stage, "actors");
		int count = ((Number) Phone.field(stage, "actorCount")).intValue();
		int heroes = 0, enemies = 0;
		// Counts how often the hero appears among the built actors, and counts as enemies the
		// other actors in lane 0 with roles 1 to 5; nearbyCount must match that count.
		for(int i = 0; i < count; i++) {
			assertNotNull(actors[i]);
			if(actors[i] == hero)
				heroes++;
			int role = ((Number) Phone.field(actors[i], "role")).intValue();
			if(actors[i] != hero && role >= 1 && role <= 5 && ((Number) Phone.field(actors[i], "lane")).intValue() == 0)
				enemies++;
		}
		assertEquals(1, heroes);
		assertEquals(0, ((Number) Phone.field(hero, "role")).intValue());
		assertTrue("enemies in the first lane", enemies > 0);
		assertEquals(enemies, ((Number) Phone.field(stage, "nearbyCount")).intValue());
		assertTrue("lanes", phone.getInt("MapData", "laneCount") >= 2);
		int[] laneXs = (int[]) phone.get("MapData", "laneXs");
		// scrollRight starts at the first lane's end, laneXs[0].
		assertEquals(laneXs[0], ((Number) Phone.field(stage, "scrollRight")).intValue());
	}

	@Test
	public void lanesOfStage2RunLeftToRightThoughTheirMarkersAreReadRightToLeft() throws Exception {
		Phone phone = Phone.start();
		Object stage = phone.enterStage(1);
		int lanes = phone.getInt("MapData", "laneCount");
		int[] laneXs = (int[]) phone.get("MapData", "laneXs");
		// Stage 2 has 4 lanes, and each lane's x must exceed the one before, so laneXs runs left
		// to right.
		assertEquals(4, lanes);
		for(int i = 1; i < lanes; i++)
			assertTrue("lane " + i + " ends right of lane " + (i - 1), laneXs[i] > laneXs[i - 1]);
		assertEquals(laneXs[0], Phone.intField(stage, "scrollRight"));
	}

	@Test
	public void clearingALaneOpensTheNextOne() throws Exception {
		Phone phone = Phone.start();
		Object stage = phone.enterStage(0);
		assertEquals(0, phone.getInt("GameCanvas", "lane"));
		clearLane(phone, stage);
		// Three frames let the stage see the empty lane and open lane 1, which moves scrollRight
		// to laneXs[1] and counts lane 1's enemies.
		phone.frames(3);
		assertEquals(1, phone.getInt("GameCanvas", "lane"));
		int[] laneXs = (int[]) phone.get("MapData", "laneXs");
		assertEquals(laneXs[1], ((Number) Phone.field(stage, "scrollRight")).intValue());
		assertTrue("enemies in the second lane", ((Number) Phone.field(stage, "nearbyCount")).intValue() > 0);
	}

	@Test
	public void clearingTheLastLaneSavesAndMovesOnToStage2() throws Exception {
		Phone phone = Phone.start();
		Object stage = phone.enterStage(0);
		int lanes = phone.getInt("MapData", "laneCount");
		// Each pass clears the current lane and runs three frames, for up to 100 passes, until the
		// screen leaves 18 after the last lane.
		for(int i = 0; i < 100 && phone.screen() == 18; i++) {
			clearLane(phone, stage);
			phone.frames(3);
		}
		// lane stays at the last index, lanes - 1, while progress has already reached 1.
		assertEquals(lanes - 1, phone.getInt("GameCanvas", "lane"));
		assertEquals(1, phone.getInt("GameCanvas", "progress"));
		assertTrue("Stage 2's story", phone.screen() != 18);
		// the story runs on into Stage 2, which records the progress
		for(int i = 0; i < 3000 && phone.screen() != 18; i++)
			phone.press(-5);
		// bestProgress is 1 once Stage 2 begins; a second start built from this phone must read
		// the same value, so the progress was saved.
		assertEquals(18, phone.screen());
		assertEquals(1, phone.getInt("GameCanvas", "bestProgress"));
		Phone again = Phone.start(phone);
		assertEquals(1, again.getInt("GameCanvas", "bestProgress"));
	}
}

/*
 * Drives a started game through the Phone helper: each test enters a stage, reads and sets actor
 * fields by name, presses or holds keys and steps frames, then checks fields such as health,
 * animation, state, role, score, effectAnimation and the current screen. The helpers actor and
 * moveTo find actors in the stage's actors array and move the hero onto them. Each test starts its
 * own Phone, and asserts only on values read from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A stage's battle as the player fights it, and the Violence setting's hit effects.
public class BattleTest {
	// the first actor of the stage with the role and cell type given
	private static Object actor(Object stage, int role, int cellType) throws Exception {
		// Scans the actors array in order and returns the first match on both role and cellType; a
		// stage without one fails the test here instead of returning null.
		for(Object a : (Object[]) Phone.field(stage, "actors"))
			if(Phone.intField(a, "role") == role && Phone.intField(a, "cellType") == cellType)
				return a;
		throw new AssertionError("no actor of role " + role + " and cell type " + cellType);
	}

	/**
	 * Both coordinates are copied, so the hero stands exactly on the other actor, which the
	 * pickup, crate and trap checks depend on.
	 */
	private static void moveTo(Object hero, Object other) throws Exception {
		Phone.setField(hero, "posX", Phone.field(other, "posX"));
		Phone.setField(hero, "posY", Phone.field(other, "posY"));
	}

	@Test
	public void heroWalksStrikesAndSuperComboCostsHealth() throws Exception {
		Phone phone = Phone.start();
		phone.enterStage(0);
		Object hero = phone.get("StageScreen", "hero");
		int x = Phone.intField(hero, "posX");
		phone.hold(-4, 6);
		assertTrue("walked right", Phone.intField(hero, "posX") > x);
		phone.press(-5);
		assertEquals("the first blow", 9, Phone.intField(hero, "animation"));
		phone.frames(10);
		// Health is sampled just before the combo input, so the later drop can only come from what
		// happens after it.
		int health = Phone.intField(hero, "health");
		phone.press(48);
		assertEquals("the super combo", 14, Phone.intField(hero, "state"));
		phone.frames(30);
		assertTrue("the super combo costs health", Phone.intField(hero, "health") < health);
	}

	@Test
	public void pickupHealsWhenFireIsPressedOnIt() throws Exception {
		Phone phone = Phone.start();
		Object stage = phone.enterStage(0);
		Object hero = phone.get("StageScreen", "hero");
		Object pickup = actor(stage, 9, 5);
		// Starting at 40 makes a heal of a tenth of full health visible: 40 becomes 50.
		Phone.setField(hero, "health", 40);
		moveTo(hero, pickup);
		int score = phone.getInt("GameCanvas", "score");
		phone.press(-5);
		assertEquals("a tenth of full health", 50, Phone.intField(hero, "health"));
		assertTrue((Boolean) Phone.field(pickup, "removed"));
		assertTrue(phone.getInt("GameCanvas", "score") > score);
	}

	@Test
	public void struckCrateBreaksIntoAPickupThatHeals() throws Exception {
		Phone phone = Phone.start();
		Object stage = phone.enterStage(0);
		StageMapTest.clearLane(phone, stage);
		phone.frames(3);
		Object hero = phone.get("StageScreen", "hero");
		Object crate = actor(stage, 10, 7);
		// The hero stands 20 to the left of the crate on its row, so the blow that follows meets
		// it.
		Phone.setField(hero, "posX", Phone.intField(crate, "posX") - 20);
		Phone.setField(hero, "posY", Phone.field(crate, "posY"));
		Phone.setField(hero, "health", 40);
		phone.press(-5);
		phone.frames(20);
		// The same object now has role 9, so moving onto it and pressing again heals from 40 to
		// 100.
		assertEquals("a pickup", 9, Phone.intField(crate, "role"));
		moveTo(hero, crate);
		phone.press(-5);
		assertEquals("full health", 100, Phone.intField(hero, "health"));
	}

	@Test
	public void trapFallsOnTheHeroInStage42() throws Exception {
		Phone phone = Phone.start();
		Object stage = phone.enterStage(4);
		Object hero = phone.get("StageScreen", "hero");
		Object trap = ((Object[]) Phone.field(stage, "traps"))[0];
		// Frames are stepped one at a time until blinkTimer is zero, so the trap's fall meets the
		// hero once that timer has run out.
		while(Phone.intField(hero, "blinkTimer") > 0)
			phone.frames(1);
		moveTo(hero, trap);
		phone.frames(30);
		assertTrue("fallen", (Boolean) Phone.field(trap, "finished"));
		assertTrue("the hero is hurt", Phone.intField(hero, "health") < 100);
	}

	@Test
	public void hitEffectsShowOnlyWithViolenceOn() throws Exception {
		Phone phone = Phone.start();
		Object stage = phone.enterStage(0);
		Object hero = phone.get("StageScreen", "hero");
		Object enemy = actor(stage, 1, 13);
		// The same takeHit call is made before and after the settings change, so only violenceOn
		// differs between the -1 and 2 results.
		Phone.call(enemy, "takeHit", hero, Boolean.FALSE, Boolean.TRUE);
		assertEquals("Violence is off at first", -1, Phone.intField(enemy, "effectAnimation"));

		// pause, Settings, Violence on, back to the stage
		phone.press(-7);
		assertEquals(11, phone.screen());
		phone.press(-4);
		phone.press(-5);
		assertEquals(10, phone.screen());
		phone.press(-2, 2);
		phone.press(-5);
		phone.press(-7);
		phone.frameUntilScreen(18, 5);
		assertTrue((Boolean) phone.get("GameCanvas", "violenceOn"));
		Phone.call(enemy, "takeHit", hero, Boolean.FALSE, Boolean.TRUE);
		assertEquals("the hit effect", 2, Phone.intField(enemy, "effectAnimation"));
	}

	@Test
	public void gladiatorInTheMiddleOfTheFloorCanSendBothClonesToOneSide() throws Exception {
		Phone phone = Phone.start();
		Object stage = phone.enterStage(5);
		Object gladiator = actor(stage, 8, 20);
		// posY, mode, phase and state are forced to fixed values, with mode and state passed as
		// Byte, so steerGroup6 starts from a known situation.
		Phone.setField(gladiator, "posY", 88);
		Phone.setField(gladiator, "mode", Byte.valueOf((byte) 4));
		Phone.setField(gladiator, "phase", 0);
		Phone.setField(gladiator, "state", Byte.valueOf((byte) 0));
		// a roll of 3 picks the clone attack and, of the three spreads, both clones below him
		Phone.call(gladiator, "steerGroup6", stage, 0, 0, 0, 0, false, false, false, 3);
		// Both clones get negative slots, -1 and -2, the one spread that puts them on the same
		// side.
		Object[] clones = (Object[]) phone.get("StageScreen", "bossClones");
		assertEquals(-1, Phone.intField(clones[0], "slot"));
		assertEquals(-2, Phone.intField(clones[1], "slot"));
	}
}

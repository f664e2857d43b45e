/*
 * Checks the sprite table against the map data's image sizes, and checks that a blow struck by
 * either side between two actors lands. fighter and stage build two Lemming actors and a
 * StageScreen by reflection, make them the stage's only actors and also set the static
 * StageScreen.hero. strike then steps the attacker's frames and calls checkActorHits on the hero
 * at each frame. Both tests put the attacker in state 3 before striking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class SpriteTableTest {
	@Test
	public void tableSizesAreTheImagesOwn() throws Exception {
		Phone phone = Phone.start();
		// the menus lay out from the table's sizes; they must be the images' own
		Object bank = Phone.field(phone.canvas, "renderer");
		short[] widths = (short[]) phone.get("MapData", "imageWidths");
		short[] heights = (short[]) phone.get("MapData", "imageHeights");
		// Compares the first 95 images; intValue() turns whatever boxed number the bank returns
		// into an int, so assertEquals compares it with the widened short.
		for(int i = 0; i < 95; i++) {
			assertEquals("width of " + i, widths[i], ((Number) Phone.call(bank, "getImageWidth", i)).intValue());
			assertEquals("height of " + i, heights[i], ((Number) Phone.call(bank, "getImageHeight", i)).intValue());
		}
	}

	@Test
	public void heroBlowHurtsEnemyAndScores() throws Exception {
		Phone phone = Phone.start();
		// Hero (role 0) at x 50 and enemy (role 2) at x 70 stand 20 apart on row 94, close enough
		// for the blows below to land.
		Object hero = fighter(phone, 0, 12, 50, 4);
		Object enemy = fighter(phone, 2, 14, 70, 3);
		Object stage = stage(phone, hero, enemy);
		// Zeroing the score means any positive score afterwards comes from this blow alone.
		phone.set("GameCanvas", "score", 0);
		Phone.call(hero, "setState", (byte) 3);
		strike(hero, stage, hero);
		assertTrue(((Number) Phone.field(enemy, "health")).intValue() < 100);
		assertTrue(phone.getInt("GameCanvas", "score") > 0);
	}

	@Test
	public void enemyBlowHurtsHero() throws Exception {
		Phone phone = Phone.start();
		Object hero = fighter(phone, 0, 12, 50, 4);
		Object enemy = fighter(phone, 2, 14, 70, 3);
		Object stage = stage(phone, hero, enemy);
		Phone.call(enemy, "setState", (byte) 3);
		// Hits are still checked through the hero, so one call on the hero finds blows in both
		// directions.
		strike(enemy, stage, hero);
		assertTrue(((Number) Phone.field(hero, "health")).intValue() < 100);
	}

	static Object fighter(Phone phone, int role, int cellType, int x, int facing) throws Exception {
		Object actor = phone.type("Lemming").getConstructor(byte.class, int.class).newInstance((byte) role, cellType);
		Phone.setField(actor, "posX", x);
		Phone.setField(actor, "posY", 94);
		Phone.call(actor, "setFacing", (byte) facing);
		return actor;
	}

	/**
	 * actorCount 2 limits the stage to these two entries, hero first and enemy second.
	 */
	static Object stage(Phone phone, Object hero, Object enemy) throws Exception {
		Object stage = phone.type("StageScreen").getConstructor(phone.type("GameCanvas")).newInstance(phone.canvas);
		Object actors = Array.newInstance(phone.type("Lemming"), 2);
		Array.set(actors, 0, hero);
		Array.set(actors, 1, enemy);
		Phone.setField(stage, "actors", actors);
		Phone.setField(stage, "actorCount", 2);
		phone.set("StageScreen", "hero", hero);
		return stage;
	}

	// steps the attacker through its blow's frames, checking the hero's hits at each as a stage frame does
	static void strike(Object attacker, Object stage, Object hero) throws Exception {
		// frameCount is read once, so the loop covers frames 0 to frameCount - 1; frame is set
		// directly rather than left to advance with the actor's own timing.
		int frames = ((Number) Phone.field(attacker, "frameCount")).intValue();
		for(int i = 0; i < frames; i++) {
			Phone.setField(attacker, "frame", i);
			Phone.call(hero, "checkActorHits", stage);
		}
	}
}

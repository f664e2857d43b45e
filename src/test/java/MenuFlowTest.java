/*
 * Drives the front menus through Phone and checks them by reading the screen objects' fields. The
 * checks cover the loading bar, the sliding splash and the title, cursor movement on the main menu
 * and the instructions, and exit by the right soft key. The bitmap font's drawing, measuring and
 * wrapping of part of a line are checked as well.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuFlowTest {
	@Test
	public void loadingBarThenSlidingSplashThenTitle() throws Exception {
		Phone phone = Phone.start();
		phone.press(-7);
		assertEquals(0, phone.screen());
		Object menu = phone.current();
		// By loadStep 95 the bar must read 100 percent while the screen is still the loading
		// screen.
		while(((Integer) Phone.field(menu, "loadStep")).intValue() < 95)
			phone.frames(1);
		assertEquals(0, phone.screen());
		assertEquals(100, ((Integer) Phone.field(menu, "loadPercent")).intValue());
		phone.frameUntilScreen(3, 400);
		// On the splash screen (3) the figure's x grows with frames, so one frame must move it
		// right.
		int startX = ((Integer) Phone.field(menu, "figureX")).intValue();
		phone.frames(1);
		assertTrue(((Integer) Phone.field(menu, "figureX")).intValue() > startX);
		phone.frameUntilScreen(4, 200);
		phone.frames(3);
		// Fire on the title (4) opens the main menu (5).
		phone.press(-5);
		assertEquals(5, phone.screen());
	}

	@Test
	public void mainMenuMovesAndRightSoftExits() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		Object menu = phone.current();
		assertArrayEquals(new String[] { "Start Game", "Continue", "High Score", "Settings", "Instructions", "About" }, (String[]) Phone.field(menu, "options"));
		// Six presses of -2 from cursor 0 leave it at 5, the last of six options, so the sixth
		// press does not wrap to 0; -1 then moves back to 4.
		phone.press(-2, 6);
		assertEquals(5, ((Integer) Phone.field(menu, "cursor")).intValue());
		phone.press(-1);
		assertEquals(4, ((Integer) Phone.field(menu, "cursor")).intValue());
		phone.press(-7);
		// The right soft key sets the canvas's stopped flag.
		assertTrue((Boolean) Phone.field(phone.canvas, "stopped"));
		// the game's thread ends and hands the phone back to the emulator's launcher
		long end = System.currentTimeMillis() + 5000;
		while(!(MIDletBridge.getCurrentMIDlet() instanceof Launcher) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void fontDrawsAndMeasuresAPartOfALineAsThatPartAlone() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		Object font = phone.get("MapData", "defaultFont");
		Object bank = Phone.field(phone.canvas, "renderer");
		char[] line = "AB".toCharArray();
		char[] part = "B".toCharArray();
		// Two 64 by 8 images, the first drawing char 1 of "AB" and the second char 0 of "B"; if
		// offset and length are honoured, both hold the same pixels.
		int[][] drawn = new int[2][64 * 8];
		for(int k = 0; k < 2; k++) {
			Image image = Image.createImage(64, 8);
			Phone.call(bank, "setGraphics", image.getGraphics());
			Phone.call(font, "drawChars", bank, 0, 0, k == 0 ? line : part, 1 - k, 1);
			image.getRGB(drawn[k], 0, 64, 0, 0, 64, 8);
		}
		assertArrayEquals("the B of \"AB\"", drawn[1], drawn[0]);
		// textWidth takes the same offset and length, so B alone and B within AB measure the same.
		assertEquals(Phone.call(font, "textWidth", part, 0, 1), Phone.call(font, "textWidth", line, 1, 1));
	}

	@Test
	public void instructionsPageByEightLinesAndGoBack() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		// Four presses down reach option 4, Instructions, shown on screen 13.
		phone.press(-2, 4);
		phone.press(-5);
		assertEquals(13, phone.screen());
		Object menu = phone.current();
		assertTrue(((String[]) Phone.field(menu, "options")).length > 8);
		phone.press(-2);
		assertEquals(8, ((Integer) Phone.field(menu, "cursor")).intValue());
		phone.press(-1);
		assertEquals(0, ((Integer) Phone.field(menu, "cursor")).intValue());
		// The right soft key goes back to the main menu.
		phone.press(-7);
		assertEquals(5, phone.screen());
	}

	@Test
	public void aCharacterWiderThanTheLineGetsALineOfItsOwn() throws Exception {
		Phone phone = Phone.start();
		Object font = phone.get("MapData", "defaultFont");
		// At a wrap width of 1 each character is wider than the line, and each still gets a line
		// of its own.
		assertArrayEquals(new String[] { "A", "B" }, (String[]) Phone.call(font, "wrapText", "AB".toCharArray(), 1));
	}
}

/*
 * Runs a fixed-rate game loop on its own thread and forwards painting, key events, updates, hiding
 * and showing to whichever entry of screens that screenIndex selects. Each pass of run updates the
 * current screen extraUpdates + 1 times, repaints and waits for the paint, then sleeps for what is
 * left of the frame. hideNotify marks the canvas hidden and suspends the screen, and showNotify
 * sets resumePending so that the loop thread calls resume before its next update. When centered, a
 * 128x128 area is drawn in the middle of the display and the margins are filled with borderColor.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends FullCanvas implements Runnable {
	
	/**
	 * 1000 / 10 gives a 100 ms frame budget, which is ten frames per second when each frame
	 * finishes early.
	 */
	private int frameMillis = 1000 / 10;
	private MIDlet midlet;
	public boolean stopped;
	public boolean hidden;
	public boolean resumePending;
	private boolean centered = true;
	/**
	 * run scales the frame budget by extraUpdates + 1, so with 1 the loop makes two updates in
	 * each 200 ms frame and the updates per second stay the same.
	 */
	private int extraUpdates;
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public byte screenIndex;
	public ImageCallback[] screens;
	private int offsetX;
	private int offsetY;
	private int borderColor;
	public ImageBank renderer;
	private static Random random;
	
	public BaseCanvas(MIDlet m, short maxImages, short maxSounds) {
		midlet = m;
		renderer = new ImageBank(maxImages);
		// the SoundPlayer constructor sets the static SoundPlayer display
		new SoundPlayer(maxSounds, Display.getDisplay(m));
	}
	
	public final void startGame() {
		new Thread(this).start();
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	public final synchronized void suspend() {
		screens[screenIndex].hide();
	}
	
	public final synchronized void resume() {
		screens[screenIndex].show();
	}
	
	/**
	 * The translation lets the screen paint in 0..127 coordinates. Example: on a 176x208 display
	 * the offsets are 24 and 40, the bands are 40 pixels high at the top and bottom and 24 wide at
	 * the sides, and the extra pixel in each far band covers the pixel that the halving in
	 * setCentered drops when the spare width or height is odd.
	 */
	public final synchronized void paint(Graphics g) {
		// ensures that the font is set
		g.setFont(font);
		renderer.setGraphics(g);
		renderer.translate(offsetX, offsetY);
		screens[screenIndex].paint(renderer);
		// The translation and clip are undone only when an offset is nonzero, because a zero
		// offset left both unchanged.
		if((offsetY > 0) || (offsetX > 0)) {
			renderer.translate(-offsetX, -offsetY);
			renderer.setClip(0, 0, getWidth(), getHeight());
			renderer.setColor(borderColor);
		}
		
		// fill the borders around the centered 128x128 area
		if(offsetY > 0) {
			renderer.fillRect(0, 0, getWidth(), offsetY);
			renderer.fillRect(0, 128 + offsetY, getWidth(), offsetY + 1);
		}
		if(offsetX > 0) {
			renderer.fillRect(0, offsetY, offsetX, 128);
			renderer.fillRect(offsetX + 128, offsetY, offsetX + 1, 128);
		}
	}
	
	public final synchronized void keyReleased(int keyCode) {
		screens[screenIndex].keyReleased(keyCode);
	}
	
	public final synchronized void keyPressed(int keyCode) {
		screens[screenIndex].keyPressed(keyCode);
	}
	
	public final synchronized void update() {
		screens[screenIndex].update();
	}
	
	public final void run() {
		long frameTime;
		int millis;
		
		while(!stopped) {
			millis = frameMillis * (extraUpdates + 1);
			frameTime = System.currentTimeMillis();
			
			if(!hidden) {
				if(resumePending) {
					resume();
					resumePending = false;
				}
				for(int i = 0; i <= extraUpdates; i++) {
					update();
				}
				repaint();
				// serviceRepaints blocks until paint has run, so the elapsed time measured below
				// covers drawing as well as updating.
				serviceRepaints();
			}
			
			// frameTime is reused as the elapsed time: a 30 ms frame with a 100 ms budget sleeps
			// 70 ms, and an overlong frame does not sleep at all.
			if((frameTime = System.currentTimeMillis() - frameTime) < millis) {
				try {
					Thread.sleep(millis - frameTime);
				}
				catch(Exception e) {}
			}
		}
		midlet.notifyDestroyed();
	}
	
	// returns a random value from 0 to max - 1
	public static final int randomInt(int max) {
		int i;
		if(random == null) {
			random = new Random(System.currentTimeMillis());
		}
		// The modulo gives 0..max, zero is drawn again and 1 is subtracted, so max 3 yields 0, 1
		// or 2; the generator is created on first use with the current time as its seed.
		while((i = Math.abs(random.nextInt()) % (max + 1)) == 0) {}
		return i - 1;
	}
	
	public final void stop() {
		stopped = true;
	}
	
	public final void hideNotify() {
		hidden = true;
		suspend();
	}
	
	public final void showNotify() {
		if(hidden) {
			hidden = false;
			resumePending = true;
		}
		else
			setCentered(centered, borderColor);
	}
	
	public final void setCentered(boolean centered, int color) {
		this.centered = centered;
		if(this.centered) {
			offsetX = getWidth() - 128 >> 1;
			offsetY = getHeight() - 128 >> 1;
			borderColor = color;
		}
		else {
			offsetX = 0;
			offsetY = 0;
		}
	}
}

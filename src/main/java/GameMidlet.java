/*
 * Entry point that builds the game canvas on screen index 2 with 95 image slots and 6 sound slots
 * and starts it.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	
	private static boolean started;
	
	public GameMidlet() {}
	
	public final void startApp() {
		// The static flag stops a later startApp call from building a second canvas.
		if(!started) {
			GameCanvas c = new GameCanvas(this, (byte) 2, (short) 95, (short) 6);
			c.startGame();
			
			started = true;
		}
	}
	
	public final void pauseApp() {
	}
	
	public final void destroyApp(boolean unconditional) {
	}
}

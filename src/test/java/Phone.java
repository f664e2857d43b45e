import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: starts the suite jar's GameMidlet in MicroEmulator's headless mode, the way
 * org.microemu.app.Headless does, and lets a test drive it frame by frame. The game's own
 * thread is held (BaseCanvas.hidden) so that each frame runs when the test asks for it:
 * BaseCanvas.update(), then BaseCanvas.paint() into an image of the screen's size.
 * The game's classes live in the MIDlet class loader, so they are reached by name.
 */
public final class Phone {
	/** The emulator's device, counting the vibrations the game asks for. */
	public static class Device extends J2SEDevice {
		/**
		 * Static, because the emulator makes the device itself from Device.class; tests zero and
		 * read it directly.
		 */
		public static int vibrations;

		public boolean vibrate(int duration) {
			vibrations++;
			return true;
		}
	}

	static {
		// the phone's MIDI synthesizer, where this machine may have no sound card
		System.setProperty("javax.sound.midi.Synthesizer", "SilentSynthesizer$Provider");
		// Both properties name the provider, so the JDK takes the silent device as its default
		// synthesizer and receiver.
		System.setProperty("javax.sound.midi.Receiver", "SilentSynthesizer$Provider");
	}

	private final ClassLoader loader;
	private final RecordStoreManager store;
	public final Object canvas;
	private final Graphics screen;

	private Phone(ClassLoader loader, RecordStoreManager store, Object canvas) {
		this.loader = loader;
		this.store = store;
		this.canvas = canvas;
		// Frames paint into an off-screen image the size of the canvas.
		screen = Image.createImage(((javax.microedition.lcdui.Canvas) canvas).getWidth(), ((javax.microedition.lcdui.Canvas) canvas).getHeight()).getGraphics();
	}

	/** Starts the MIDlet on fresh, empty record stores. */
	public static Phone start() throws Exception {
		return start(null);
	}

	/** Starts the MIDlet again on the record stores of an earlier start (null: fresh ones). */
	public static Phone start(Phone earlier) throws Exception {
		Headless headless = new Headless();
		Common emulator = (Common) field(headless, "emulator");
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		params.add("memory");
		params.add("--appclasspath");
		// The game jar comes from the rome.jar property, or target/rome.jar without it.
		params.add(System.getProperty("rome.jar", "target/rome.jar"));
		params.add("GameMidlet");
		// With --rms memory the record stores live in memory, so a start without an earlier phone
		// begins with empty ones.
		emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Device.class);
		// Reusing the earlier store manager lets a second start read what the first one saved.
		if(earlier != null)
			emulator.setRecordStoreManager(earlier.store);
		emulator.initMIDlet(true);

		// Waits up to 20 seconds for the MIDlet to show its GameCanvas.
		long end = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < end) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
			if(current != null && current.getClass().getName().equals("GameCanvas")) {
				// From here the game's own thread runs no frames; they run only through frames().
				setField(current, "hidden", Boolean.TRUE);
				// let a frame that was under way when the thread was held come to an end
				Thread.sleep(300);
				return new Phone(current.getClass().getClassLoader(), emulator.getRecordStoreManager(), current);
			}
			Thread.sleep(20);
		}
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		throw new AssertionError("GameCanvas did not come up: " + m + " " + (m == null ? null : Display.getDisplay(m).getCurrent()));
	}

	/** Runs n frames, each an update and a paint, as BaseCanvas.run does. */
	public void frames(int n) throws Exception {
		for(int i = 0; i < n; i++) {
			call(canvas, "update");
			call(canvas, "paint", screen);
		}
	}

	/** Presses and releases a key, with a frame after each, as a player would. */
	public void press(int keyCode) throws Exception {
		hold(keyCode, 1);
	}

	/** Holds a key down for n frames, then releases it and runs one frame more. */
	public void hold(int keyCode, int n) throws Exception {
		// Key state changes only between frames; a single press spans two frames, one with the key
		// down and one after its release.
		call(canvas, "keyPressed", Integer.valueOf(keyCode));
		frames(n);
		call(canvas, "keyReleased", Integer.valueOf(keyCode));
		frames(1);
	}

	/** From the sound prompt (sound off) through loading, splash and title to the main menu. */
	public void toMainMenu() throws Exception {
		// The right soft key answers the sound prompt with sound off; fire on the title, screen 4,
		// leads to the main menu, screen 5.
		press(-7);
		frameUntilScreen(4, 400);
		press(-5);
		frameUntilScreen(5, 5);
	}

	/**
	 * Starts a stage the way the stage select does (GameCanvas.startLevel, then screen 18), skips
	 * its cutscenes with the left soft key and runs it until the hero can fight; returns the StageScreen.
	 */
	public Object enterStage(int progress) throws Exception {
		call(canvas, "startLevel", Byte.valueOf((byte) progress));
		set("GameCanvas", "pendingAction", Byte.valueOf((byte) 0));
		call(canvas, "switchScreen", Byte.valueOf((byte) 18));
		// The StageScreen sits in slot 22, whatever the current screen index is.
		Object stage = ((Object[]) field(canvas, "screens"))[22];
		toBattle(stage);
		return stage;
	}

	/** Runs a stage, skipping its cutscenes with the left soft key, until the hero can fight. */
	public void toBattle(Object stage) throws Exception {
		// The battle has begun once phase is 2 and subState is 0; the 2000-iteration bound ends a
		// stage that never gets there.
		for(int i = 0; i < 2000 && (getInt("StageScreen", "phase") != 2 || intField(stage, "subState") != 0); i++) {
			if(getInt("StageScreen", "phase") == 1)
				press(-6);
			else
				frames(1);
		}
		if(getInt("StageScreen", "phase") != 2)
			throw new AssertionError("the battle did not begin");
	}

	/** Presses a key count times. */
	public void press(int keyCode, int count) throws Exception {
		for(int i = 0; i < count; i++)
			press(keyCode);
	}

	/** Runs frames until the screen index is the one given; fails after limit frames. */
	public void frameUntilScreen(int screenIndex, int limit) throws Exception {
		for(int i = 0; i < limit; i++) {
			if(screen() == screenIndex)
				return;
			frames(1);
		}
		throw new AssertionError("screen " + screenIndex + " not reached, still on " + screen());
	}

	/** The screen object that serves the current screen (MenuScreen or StageScreen). */
	public Object current() throws Exception {
		// The screens array is indexed by screen index.
		return ((Object[]) field(canvas, "screens"))[screen()];
	}

	public int screen() throws Exception {
		return intField(canvas, "screenIndex");
	}

	public Class<?> type(String name) throws ClassNotFoundException {
		// Game classes must come from the MIDlet's loader; the test's own loader would not give
		// the same classes.
		return Class.forName(name, true, loader);
	}

	/** A static field of a game class. */
	public Object get(String className, String name) throws Exception {
		Field f = findField(type(className), name);
		return f.get(null);
	}

	public int getInt(String className, String name) throws Exception {
		return ((Number) get(className, name)).intValue();
	}

	public void set(String className, String name, Object value) throws Exception {
		findField(type(className), name).set(null, value);
	}

	/** A static method of a game class. */
	public Object callStatic(String className, String name, Object... args) throws Exception {
		return invoke(findMethod(type(className), name, args.length), null, args);
	}

	public static Object field(Object target, String name) throws Exception {
		return findField(target.getClass(), name).get(target);
	}

	public static int intField(Object target, String name) throws Exception {
		return ((Number) field(target, name)).intValue();
	}

	public static void setField(Object target, String name, Object value) throws Exception {
		findField(target.getClass(), name).set(target, value);
	}

	public static Object call(Object target, String name, Object... args) throws Exception {
		return invoke(findMethod(target.getClass(), name, args.length), target, args);
	}

	// through a method handle: reflective calls, once frequent, make the JDK define accessor classes
	// that MicroEmulator's MIDlet class loader refuses
	private static Object invoke(Method m, Object target, Object[] args) throws Exception {
		List<Object> all = new ArrayList<Object>();
		// For an instance method the receiver goes first; a static handle takes the arguments
		// alone.
		if(target != null)
			all.add(target);
		all.addAll(Arrays.asList(args));
		try {
			return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
		}
		catch(Exception | Error e) {
			throw e;
		}
		catch(Throwable t) {
			throw new RuntimeException(t);
		}
	}

	private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
		// Superclasses are searched too, so a field such as BaseCanvas.hidden is found from a
		// GameCanvas.
		for(; c != null; c = c.getSuperclass()) {
			for(Field f : c.getDeclaredFields()) {
				if(f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Methods are matched by name and argument count only; the first one found with that count
	 * wins, whatever its parameter types.
	 */
	private static Method findMethod(Class<?> c, String name, int argCount) throws NoSuchMethodException {
		for(; c != null; c = c.getSuperclass()) {
			for(Method m : c.getDeclaredMethods()) {
				if(m.getName().equals(name) && m.getParameterTypes().length == argCount) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}

/*
 * Plays MIDI tracks on short-lived helper threads. The public constructor fills the static tables:
 * it reads the sound and vibration flags from the "GameEffect" store, creating the store with both
 * flags on if it is missing, loads each "/i.mid" resource into memory and realizes one Player per
 * slot. playSound and stopSound start a thread running one of two static task objects, where mode
 * 0 plays and 1 stops. While playThread is set, further play requests are dropped and a stop
 * request is deferred through stopRequested. Each task keeps its thread for one second after its
 * work before clearing playThread.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
	private static boolean soundOn = true;
	private static boolean vibrationOn = true;
	private static ByteArrayInputStream[] midiStreams;
	private static Player[] players;
	private static int playingIndex = -1;
	private static boolean currentLoop;
	private static Display display;
	private static Thread playThread;
	private static int requestedIndex;
	private static boolean requestedLoop;
	private static boolean stopRequested;
	
	/**
	 * These two private instances differ only in mode, which selects the work done in run.
	 */
	private static Runnable playTask = new SoundPlayer((byte) 0);
	private static Runnable stopTask = new SoundPlayer((byte) 1);
	
	private byte mode;
	
	public SoundPlayer(short maxSounds, Display d) {
		players = new Player[maxSounds];
		midiStreams = new ByteArrayInputStream[maxSounds];
		display = d;
		loadSettings();
		loadMidis(maxSounds);
		for(int i = 0; i < maxSounds; i++)
			preparePlayer(i);
	}
	
	private void loadMidis(short maxSounds) {
		for(int i = 0; i < maxSounds; i++) {
			try {
				InputStream dis = SaveStore.openResource("/" + i + ".mid");
				// The whole resource is kept in memory so that a new Player can later be built
				// from the same rewound stream; a missing resource leaves its slot null.
				byte[] buf = new byte[dis.available()];
				dis.read(buf);
				midiStreams[i] = new ByteArrayInputStream(buf);
				dis.close();
			}
			catch(Exception e) {
			}
		}
	}
	
	public static final synchronized void preparePlayer(int idx) {
		try {
			// reset rewinds the in-memory stream to its start so that a stream already read by an
			// earlier player can feed a new one; any failure leaves that player slot unset.
			midiStreams[idx].reset();
			players[idx] = Manager.createPlayer(midiStreams[idx], "audio/midi");
			players[idx].realize();
		}
		catch(Exception e) {
		}
	}
	
	public static final void playSound(int idx, boolean loop) {
		if(!soundOn || idx < 0)
			return;
		// A request made while any task thread is alive is ignored, not queued.
		if(soundOn && playThread == null) {
			requestedIndex = idx;
			requestedLoop = loop;
			playThread = new Thread(playTask);
			playThread.start();
		}
	}
	
	private static void stopPlayers() {
		try {
			for(int i = 0; i < players.length; i++) {
				if(players[i] != null) {
					// Every player that is not closed is stopped and deallocated, so starting a
					// new sound first silences the others.
					if(players[i].getState() != Player.CLOSED) {
						players[i].stop();
						players[i].deallocate();
					}
				}
			}
		}
		catch(Exception e) {
		}
	}
	
	public static final void stopSound() {
		// When a task is already running, the stop is deferred and carried out after that task's
		// one-second wait.
		if(playThread == null) {
			playThread = new Thread(stopTask);
			playThread.start();
		}
		else
			stopRequested = true;
	}
	
	public static final void vibrate() {
		if(vibrationOn) {
			try {
				display.vibrate(500);
			}
			catch(Exception e) {
			}
		}
	}
	
	private static void loadSettings() {
		if(SaveStore.storeExists("GameEffect")) {
			byte[] rec1 = SaveStore.readRecord("GameEffect", 1);
			byte[] rec2 = SaveStore.readRecord("GameEffect", 2);
			// The setters also write each value back to its record. A failed read returns {-1},
			// which counts as on.
			setSoundOn(rec1[0] != 0);
			setVibrationOn(rec2[0] != 0);
		}
		else {
			SaveStore.createStore("GameEffect");
			SaveStore.appendRecord("GameEffect", new byte[] { 1 });
			SaveStore.appendRecord("GameEffect", new byte[] { 1 });
		}
	}
	
	public static final boolean isSoundOn() {
		return soundOn;
	}
	
	public static final void setSoundOn(boolean newSound) {
		SaveStore.writeRecord("GameEffect", 1, new byte[] { (byte) (newSound ? 1 : 0) });
		soundOn = newSound;
		if(!soundOn)
			stopSound();
	}
	
	public static final boolean isVibrationOn() {
		return vibrationOn;
	}
	
	public static final void setVibrationOn(boolean newVibration) {
		SaveStore.writeRecord("GameEffect", 2, new byte[] { (byte) (newVibration ? 1 : 0) });
		vibrationOn = newVibration;
	}
	
	/**
	 * Synchronized on the class, so preparePlayer cannot rebuild a player while it is being
	 * started. Each failing step only triggers a garbage collection and the remaining steps still
	 * run.
	 */
	private static synchronized void startPlaying() {
		stopPlayers();
		playingIndex = requestedIndex;
		currentLoop = requestedLoop;
		try {
			players[playingIndex].prefetch();
		}
		catch(MediaException me) {
			System.gc();
		}
		
		try {
			players[playingIndex].setMediaTime(0);
		}
		catch(Exception e) {
			System.gc();
		}
		
		if(players[playingIndex].getState() != Player.STARTED)
			players[playingIndex].setLoopCount(currentLoop ? -1 : 1);
		try {
			players[playingIndex].start();
		}
		catch(Exception e) {
			System.gc();
		}
	}
	
	private SoundPlayer(byte t) {
		mode = t;
	}
	
	public final void run() {
		switch(mode) {
			case 0:
				startPlaying();
				break;
			case 1:
				stopPlayers();
				break;
		}
		try {
			// The sleep keeps playThread set for one second, so play requests made in that time
			// are dropped.
			Thread.sleep(1000);
		}
		catch(Exception e) {
		}
		if(stopRequested) {
			stopRequested = false;
			stopPlayers();
		}
		playThread = null;
	}
}

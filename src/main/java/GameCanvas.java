/*
 * Holds the game state in static fields, loads map data and the save data at construction, and
 * maps screen indices onto two shared screen objects. Save data lives in the "SAVE" record store:
 * record 1 is the best progress, 2 the violence flag, 3 the cleared flag, and 4 to 8 are name and
 * score pairs kept in descending score order. Sound requests are stored by queueSound or queueStop
 * and passed to SoundPlayer only when playPending runs. finishGame goes to screen 15 when the
 * score reaches the table, otherwise it queues sound 0 looping and goes to screen 12.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseCanvas {
	public static boolean initialized = false;
	
	public static byte stageMusic;
	
	// game
	public static byte heroRole = 0;
	public static byte progress;
	public static byte difficulty = 1;
	public static byte lane;
	
	public static int score;
	public static byte lives;
	public static boolean healthFilled;
	public static byte continues = 2;
	
	// fonts
	public static final FontData fontData = new FontData("");
	
	// save data
	public static byte bestProgress;
	public static boolean violenceOn = false;
	public static boolean gameCleared = false;
	public static int[] highScores;
	public static String[] highNames;
	
	public static byte pendingAction = 0;
	
	/**
	 * The screen is entered only after the tables, sprites, map and save data are loaded; slots 21
	 * and 22 of the 23-slot array hold the shared instances.
	 */
	public GameCanvas(MIDlet midlet, byte screenIndex, short maxImages, short maxSounds) {
		super(midlet, maxImages, maxSounds);
		renderer.setCacheEnabled(true);
		
		MapData.loadTables();
		MapData.loadSprites();
		MapData.loadMap(-1, true, true);
		loadGame();
		MapData.defaultFont.spacing = -1;
		
		screens = new ImageCallback[23];
		switchScreen(screenIndex);
	}
	
	/**
	 * Difficulty 2 starts with 3 lives and any other value with 5; score and continues are reset
	 * for the new run.
	 */
	public final void startLevel(byte stage) {
		progress = stage;
		healthFilled = false;
		if(difficulty == 2)
			lives = 3;
		else
			lives = 5;
		continues = 2;
		score = 0;
	}
	
	/**
	 * The old screen is left before screenIndex changes and the new one is entered afterwards. On
	 * the first call screenIndex is still 0 and its slot is empty, so nothing is left.
	 */
	public final synchronized void switchScreen(byte index) {
		if(screens[screenIndex] != null) {
			screens[screenIndex].leave();
		}
		screenIndex = index;
		switch(screenIndex) {
			// Index 18 uses the stage screen kept in slot 22; any other index uses the one menu
			// screen in slot 21, so the same object is left and entered again under a new index.
			case 18:
				if(screens[22] == null)
					screens[22] = new StageScreen(this);
				screens[screenIndex] = screens[22];
				break;
			default:
				// all other screens share one menu screen instance
				if(screens[21] == null)
					screens[21] = new MenuScreen(this);
				screens[screenIndex] = screens[21];
				break;
		}
		screens[screenIndex].enter();
	}
	
	public final void loadGame() {
		if(SaveStore.storeExists("SAVE")) {
			// Record ids start at 1 and are read in the order that the else branch appends them.
			byte id = 1;
			byte[] rec = null;
			
			rec = SaveStore.readRecord("SAVE", id++);
			bestProgress = rec[0];
			rec = SaveStore.readRecord("SAVE", id++);
			violenceOn = rec[0] == 1;
			rec = SaveStore.readRecord("SAVE", id++);
			gameCleared = rec[0] == 1;
			
			highNames = new String[5];
			highScores = new int[highNames.length];
			
			// A record that cannot be read leaves that entry with a null name and a score of 0.
			for(int i = 0; i < highNames.length; i++) {
				try {
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(SaveStore.readRecord("SAVE", id++)));
					highNames[i] = dis.readUTF();
					highScores[i] = dis.readInt();
					dis.close();
				}
				catch(Exception e) {
				}
			}
		}
		else {
			bestProgress = 0;
			violenceOn = false;
			gameCleared = false;
			
			highNames = new String[] {
				"KENNY",
				"BENNY",
				"JOYCE",
				"DAILY",
				"RICKY",
			};
			highScores = new int[] {
				5000,
				4000,
				3000,
				2000,
				1000,
			};
			
			// On a fresh store the appends receive ids 1 to 8 in this order, which is the layout
			// that loadGame and the write methods rely on.
			SaveStore.createStore("SAVE");
			SaveStore.appendRecord("SAVE", new byte[] { bestProgress }); // level
			SaveStore.appendRecord("SAVE", new byte[] { 0 }); // violence
			SaveStore.appendRecord("SAVE", new byte[] { 0 }); // cleared
			
			for(int i = 0; i < highNames.length; i++) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream stream = new DataOutputStream(baos);
					stream.writeUTF(highNames[i]);
					stream.writeInt(highScores[i]);
					stream.flush();
					SaveStore.appendRecord("SAVE", baos.toByteArray());
					baos.close();
					stream.close();
				}
				catch(Exception e) {
				}
			}
		}
	}
	
	public final void saveProgress() {
		// Equal progress also rewrites record 1, while lower progress leaves the stored best
		// unchanged.
		if(progress >= bestProgress) {
			bestProgress = progress;
			SaveStore.writeRecord("SAVE", 1, new byte[] { progress });
		}
	}
	
	public final void saveViolence() {
		SaveStore.writeRecord("SAVE", 2, new byte[] { (byte) (violenceOn ? 1 : 0) });// violence
	}
	
	public final void saveCleared() {
		SaveStore.writeRecord("SAVE", 3, new byte[] { (byte) (gameCleared ? 1 : 0) });// cleared
	}
	
	public final void markCleared() {
		gameCleared = true;
		saveCleared();
	}
	
	public final boolean addHighScore(String name) {
		if(!qualifiesForHighScore())
			return false;
		
		// find the insert position
		int rank;
		// The scan stops at the first entry that the score reaches, so a tie is placed above the
		// existing equal score. It ends within the table because qualifiesForHighScore guarantees
		// that the score reaches the last entry. Example: 3500 against 5000..1000 gives rank 2.
		for(rank = 0; score < highScores[rank]; rank++) {
		}
		
		// shift lower entries down and store each changed record
		for(int i = highScores.length - 1; i >= rank; i--) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream stream = new DataOutputStream(baos);
				if(i != rank) {
					highScores[i] = highScores[i - 1];
					highNames[i] = highNames[i - 1];
				}
				else {
					highScores[i] = score;
					highNames[i] = name;
				}
				stream.writeUTF(highNames[i]);
				stream.writeInt(highScores[i]);
				SaveStore.writeRecord("SAVE", i + 4, baos.toByteArray());
				System.out.println(i + 4);
				baos.close();
				stream.flush();
			}
			catch(Exception e) {
			}
		}
		return true;
	}
	
	public final boolean qualifiesForHighScore() {
		// A score that ties the lowest entry also qualifies.
		if(score >= highScores[highScores.length - 1])
			return true;
		return false;
	}
	
	public final void finishGame() {
		pendingAction = 0;
		if(qualifiesForHighScore())
			switchScreen((byte) 15);
		else {
			queueSound((byte) 0, true);
			switchScreen((byte) 12);
		}
	}
	
	private static byte pendingSound = -1;
	private static boolean pendingLoop = false;
	
	public static final void playPending() {
		// -1 means nothing is queued, and each request is cleared once it has been carried out.
		if(pendingSound == -1)
			return;
		// -99 requests stopping the sound
		if(pendingSound == -99) {
			SoundPlayer.stopSound();
			pendingSound = -1;
			return;
		}
		
		SoundPlayer.playSound(pendingSound, pendingLoop);
		pendingSound = -1;
	}
	
	public static final void queueSound(byte sound, boolean loop) {
		// A second request before playPending overwrites the first, so only the latest sound or
		// stop is carried out.
		pendingSound = sound;
		pendingLoop = loop;
	}
	
	public static final void queueStop() {
		pendingSound = -99;
	}
}

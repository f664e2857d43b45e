// Writes /u in the layout MapData.loadSprites reads: the seven cutscenes StageScreen plays.
// A scene is a list of tracks, a track a list of spans (first tick, ticks), a span a list of parts
// (x, y, flag, kind, value, motion row) that MapData.runAnimation draws while the span lasts; then come
// the motion rows, the text records, the shapes and the paths of points. Every table is written with the
// count loadSprites reads; records no scene uses are written empty.

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Cutscenes {
	/**
	 * Entries past a count are never written, so each count must cover what write builds: here 29
	 * tracks, 126 spans, 258 parts, 11 motion rows and 13 paths. TEXTS must match LINES, since
	 * text record k is built from LINES[k].
	 */
	static final int SCENES = 7, TRACKS = 70, SPANS = 326, PARTS = 525, ROWS = 36, TEXTS = 33, SHAPES = 8, PATHS = 39;

	// part kinds of runAnimation: a sprite table group, a text record, a shape of drawShape
	static final int GROUP = 3, TEXT = 15, SHAPE = 16;
	// kind 3 values that are markers: a hold starts (the scene waits for a key), the hold ends
	static final int HOLD = 124, HOLD_END = 125;
	// a line holds from its first tick to HOLD_TICKS later and stays in its box GAP ticks after that
	static final int HOLD_TICKS = 8, GAP = 4;

	// the line of the screen the speakers stand on: the actors' row of the map, which StageScreen draws
	// mapLiftY pixels higher in a cutscene (22, and 27 in scene 6) to leave room for the speech box below
	static final int[] FLOOR = { 72, 72, 72, 72, 72, 72, 67 };
	static final int BOX_X = 2, BOX_Y = 94, BOX_W = 124, BOX_H = 32;
	static final int WRAP = 120, LINE_SPACING = 9;

	// the shapes: colour, path, drawShape case (1 filled rectangle, 0 rectangle, 3 polygon, 2 lines)
	static final int BOX_FILL = 0, BOX_LINE = 1, TAIL_FILL = 2, TAIL_LINE = 3;
	static final int BOX_PATH = 0, TAIL_PATH = 1;
	static final int[][] SHAPES_DRAWN = {
		{ 0xFFFFFFFF, BOX_PATH, 1 },
		{ 0xFF000000, BOX_PATH, 0 },
		{ 0xFFFFFFFF, TAIL_PATH, 3 },
		{ 0xFF000000, TAIL_PATH, 2 },
	};
	// the box's corners, and the tail rising from the box's top edge towards the speaker (its sides drawn from the points in order)
	static final int[][] BOX = { { 0, 0 }, { BOX_W, BOX_H } };
	static final int[][] TAIL = { { -5, 0 }, { 0, -11 }, { 5, 0 } };

	// ticks of each scene (animPeriod, StageScreen.eventDuration), past the ticks updateCutscene acts on
	static final int[] PERIOD = { 110, 120, 84, 106, 190, 106, 94 };

	// sprite table groups of the speakers: the cutscene people where SpriteTable has them, else the fighter's
	// standing group (Lemming.setState, state 0 of the role); walking, the role's state 1 group
	static final int AGRIPPA = 18, AGRIPPA_WALK = 4;
	static final int TRIBESMAN = 20, TRIBESMAN_WALK = 21; // role 2
	static final int GUARD = 0;                           // a Roman soldier
	static final int CLAUDIA = 59, CLAUDIA_WALK = 55;     // role 6
	static final int VETERAN = 77, VETERAN_WALK = 74;     // the centurion, role 7
	static final int WARLORD = 89, WARLORD_WALK = 91;     // the gladiator, role 8
	static final int TIBERIUS = 104;                      // the senator
	static final int OFF_LEFT = -16, OFF_RIGHT = 144;

	// what the speakers do: scene, speaker (its track in the scene), first tick, ticks, group,
	// flag (1: drawn mirrored, facing left), x at the first tick, x at the last (walks along a path if they differ)
	static final int[][] MOVES = {
		{ 0, 0, 0, 30, AGRIPPA_WALK, 0, OFF_LEFT, 36 },
		{ 0, 0, 30, 80, AGRIPPA, 0, 36, 36 },
		{ 0, 1, 22, 22, TRIBESMAN_WALK, 1, OFF_RIGHT, 92 },
		{ 0, 1, 44, 66, TRIBESMAN, 1, 92, 92 },

		{ 1, 0, 0, 36, AGRIPPA_WALK, 0, 36, 36 },
		{ 1, 0, 36, 84, AGRIPPA, 0, 36, 36 },
		{ 1, 1, 40, 20, GUARD, 1, OFF_RIGHT, 80 },
		{ 1, 1, 60, 60, GUARD, 1, 80, 80 },
		{ 1, 2, 86, 14, CLAUDIA_WALK, 1, OFF_RIGHT, 108 },
		{ 1, 2, 100, 20, CLAUDIA, 1, 108, 108 },

		{ 2, 0, 0, 84, AGRIPPA, 0, 36, 36 },
		{ 2, 1, 0, 56, CLAUDIA, 1, 92, 92 },
		{ 2, 1, 56, 20, CLAUDIA_WALK, 0, 92, OFF_RIGHT },

		{ 3, 0, 0, 30, AGRIPPA_WALK, 0, OFF_LEFT, 36 },
		{ 3, 0, 30, 76, AGRIPPA, 0, 36, 36 },
		{ 3, 1, 44, 18, VETERAN_WALK, 1, OFF_RIGHT, 92 },
		{ 3, 1, 62, 44, VETERAN, 1, 92, 92 },

		{ 4, 0, 0, 190, AGRIPPA, 0, 36, 36 },
		{ 4, 1, 66, 14, WARLORD_WALK, 1, OFF_RIGHT, 92 },
		{ 4, 1, 80, 70, WARLORD, 1, 92, 92 },
		{ 4, 1, 150, 20, WARLORD_WALK, 0, 92, OFF_RIGHT },

		{ 5, 0, 0, 106, AGRIPPA, 0, 36, 36 },
		{ 5, 1, 0, 16, TIBERIUS, 1, OFF_RIGHT, 92 },
		{ 5, 1, 16, 90, TIBERIUS, 1, 92, 92 },

		{ 6, 0, 0, 94, TIBERIUS, 1, 92, 92 },
		{ 6, 1, 0, 66, AGRIPPA, 0, 36, 36 },
		{ 6, 1, 66, 28, AGRIPPA_WALK, 0, 36, OFF_RIGHT },
	};

	// the dialog in the order the story reads, one text record each: scene, tick it shows and its hold starts,
	// speaker, line of MapData.dialogTexts
	static final int[][] LINES = {
		// Stage 1, Island of Planasia: a tribesman meets the banished Agrippa
		{ 0, 46, 1, 15 }, { 0, 58, 1, 16 }, { 0, 70, 0, 17 }, { 0, 82, 1, 31 }, { 0, 94, 1, 32 },
		// Stage 2, Corridor of Destiny: Agrippa on his way, the guard and Claudia stop him
		{ 1, 20, 0, 24 }, { 1, 62, 1, 25 }, { 1, 74, 1, 26 }, { 1, 86, 1, 27 }, { 1, 102, 2, 28 },
		// end of Stage 2: Claudia, beaten, lets him go and tells him the way
		{ 2, 6, 1, 20 }, { 2, 18, 1, 18 }, { 2, 30, 1, 19 }, { 2, 42, 1, 21 },
		// Stage 4-1, Dreadful Drainage: an old Red Warrior
		{ 3, 64, 1, 12 }, { 3, 76, 1, 13 }, { 3, 88, 1, 14 },
		// end of Stage 4-1: the earthquake
		{ 4, 20, 0, 9 }, { 4, 82, 1, 10 }, { 4, 140, 0, 11 },
		// Stage 5, Bloodshed Coliseum: Tiberius
		{ 5, 20, 1, 4 }, { 5, 32, 1, 5 }, { 5, 44, 1, 6 }, { 5, 56, 0, 7 }, { 5, 68, 1, 8 }, { 5, 80, 0, 29 }, { 5, 92, 0, 30 },
		// end of Stage 5: Tiberius beaten, Caesar's will
		{ 6, 4, 0, 0 }, { 6, 14, 0, 1 }, { 6, 24, 0, 2 }, { 6, 34, 1, 3 }, { 6, 44, 1, 22 }, { 6, 54, 1, 23 },
	};

	static final List<int[]> spans = new ArrayList<>();  // first tick, ticks, parts
	static final List<int[]> parts = new ArrayList<>();  // x, y, flag, kind, value, motion row
	static final List<int[]> rows = new ArrayList<>();   // frame (0: as the group runs), path, mode (1: along the path), x, y
	static final List<int[][]> paths = new ArrayList<>();

	public static void write(DataOutputStream d) throws IOException {
		paths.add(BOX);
		paths.add(TAIL);
		int[] sceneTracks = new int[SCENES];
		List<Integer> trackSpans = new ArrayList<>();

		for(int s = 0; s < SCENES; s++) {
			// track 0 holds the markers, track 1 the speech boxes, then one track a speaker
			int first = spans.size();
			for(int[] line : LINES) {
				if(line[0] == s) {
					// A one-tick marker at the line's tick starts the hold, and the end marker
					// follows HOLD_TICKS later. For example, a line at tick 46 holds from 46 to
					// 54.
					span(line[1], 1, new int[] { 0, 0, 0, GROUP, HOLD, -1 });
					span(line[1] + HOLD_TICKS, 1, new int[] { 0, 0, 0, GROUP, HOLD_END, -1 });
				}
			}
			trackSpans.add(spans.size() - first);

			first = spans.size();
			for(int k = 0; k < LINES.length; k++) {
				int[] line = LINES[k];
				if(line[0] == s) {
					int ticks = HOLD_TICKS + GAP;
					// LINES must be in tick order within a scene, because a box is cut short where
					// the next line starts. Scene 6's lines at 4 and 14 give 10 ticks instead of
					// 12; a scene's last line keeps the full 12.
					if(k + 1 < LINES.length && LINES[k + 1][0] == s)
						ticks = Math.min(ticks, LINES[k + 1][1] - line[1]);
					// The tail's x is kept 8 pixels inside the box, between 10 and 118, so a
					// speaker whose move ends off the screen (x 144) gets 118.
					int tail = Math.max(BOX_X + 8, Math.min(BOX_X + BOX_W - 8, speakerX(s, line[2], line[1])));
					// The text part's value k is the index of the text record, and those records
					// are written below in LINES order.
					span(line[1], ticks,
						new int[] { BOX_X + BOX_W / 2, BOX_Y + 4, 1, TEXT, k, -1 },
						new int[] { tail, BOX_Y, 0, SHAPE, TAIL_LINE, -1 },
						new int[] { tail, BOX_Y, 0, SHAPE, TAIL_FILL, -1 },
						new int[] { BOX_X, BOX_Y, 0, SHAPE, BOX_LINE, -1 },
						new int[] { BOX_X, BOX_Y, 0, SHAPE, BOX_FILL, -1 });
				}
			}
			trackSpans.add(spans.size() - first);
			// Tracks 0 and 1 are counted even for a scene without lines; speaker n then gets track
			// 2 + n.
			sceneTracks[s] = 2;

			// Speakers are numbered from 0 without gaps. The loop stops at the first speaker with
			// no moves, so any speaker after a gap gets no track.
			for(int speaker = 0; ; speaker++) {
				first = spans.size();
				for(int[] move : MOVES) {
					if(move[0] != s || move[1] != speaker)
						continue;
					// A standing part has no motion row (-1).
					if(move[6] == move[7])
						span(move[2], move[3], new int[] { move[6], FLOOR[s], move[5], GROUP, move[4], -1 });
					else {
						// the walk starts where the part stands: its path is the way from there
						paths.add(new int[][] { { 0, 0 }, { move[7] - move[6], 0 } });
						// Frame 0 lets the group animate as it runs, and mode 1 moves the part
						// along the path just added. An entry from -16 to 36 walks the path
						// (0,0)-(52,0).
						rows.add(new int[] { 0, paths.size() - 1, 1, 0, 0 });
						span(move[2], move[3], new int[] { move[6], FLOOR[s], move[5], GROUP, move[4], rows.size() - 1 });
					}
				}
				if(spans.size() == first)
					break;
				trackSpans.add(spans.size() - first);
				sceneTracks[s]++;
			}
		}

		for(int s = 0; s < SCENES; s++) {
			d.writeShort(0); // frame count and delay, not read by the game
			d.writeShort(0);
			d.writeShort(PERIOD[s]);
			d.writeByte(sceneTracks[s]);
		}
		// Tracks go out in the order they were built, scene by scene. The slots past the 29 built
		// get 0 spans, and each span count has to fit one byte.
		for(int t = 0; t < TRACKS; t++)
			d.writeByte(t < trackSpans.size() ? trackSpans.get(t) : 0);
		for(int i = 0; i < SPANS; i++) {
			int[] span = i < spans.size() ? spans.get(i) : new int[3];
			d.writeShort(span[0]);
			d.writeShort(span[1]);
			d.writeByte(span[2]);
		}
		for(int i = 0; i < PARTS; i++) {
			// Padding parts are all zero, their motion row included.
			int[] part = i < parts.size() ? parts.get(i) : new int[6];
			d.writeShort(part[0]);
			d.writeShort(part[1]);
			d.writeByte(part[2]);
			d.writeByte(part[3]);
			d.writeShort(part[4]);
			// A motion row of -1 goes out as the byte 0xFF.
			d.writeByte(part[5]);
		}
		for(int i = 0; i < ROWS; i++) {
			int[] row = i < rows.size() ? rows.get(i) : new int[5];
			d.writeByte(row[0]);
			d.writeByte(row[1]);
			d.writeByte(row[2]);
			d.writeShort(row[3]);
			d.writeByte(row[4]);
		}
		for(int k = 0; k < TEXTS; k++) {
			d.writeInt(0); // length, not read by the game
			d.writeByte(WRAP);
			d.writeByte(LINE_SPACING);
			d.writeByte(LINES[k][3]);
			d.writeByte(0); // the one font, MapData.defaultFont
		}
		for(int i = 0; i < SHAPES; i++) {
			int[] shape = i < SHAPES_DRAWN.length ? SHAPES_DRAWN[i] : new int[3];
			d.writeInt(shape[0]);
			d.writeByte(shape[1]);
			d.writeByte(shape[2]);
		}
		for(int i = 0; i < PATHS; i++) {
			// Unused path slots are written with a point count of 0.
			int[][] points = i < paths.size() ? paths.get(i) : new int[0][];
			d.writeByte(points.length);
			for(int[] p : points) {
				d.writeShort(p[0]);
				d.writeShort(p[1]);
			}
		}
	}

	/**
	 * A span's parts are the next span[2] entries of parts, so spans and parts are only ever
	 * appended together here.
	 */
	static void span(int start, int ticks, int[]... spanParts) {
		spans.add(new int[] { start, ticks, spanParts.length });
		for(int[] part : spanParts)
			parts.add(part);
	}

	// where the speaker stands when a line starts: the x its move at that tick ends on
	static int speakerX(int scene, int speaker, int tick) {
		// The first move covering the tick wins, and a walk gives its end x, not where the walker
		// is at that tick. When no move covers the tick, the box's centre (64) is used.
		for(int[] move : MOVES)
			if(move[0] == scene && move[1] == speaker && move[2] <= tick && tick < move[2] + move[3])
				return move[7];
		return BOX_X + BOX_W / 2;
	}
}

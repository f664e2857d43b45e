// Writes /m in the layout MapData.loadMap reads: a header of block sizes, an empty first block,
// the actor-type block (21 records, one per actor cell value) and the six stages, each with its
// collision, background, actor and foreground layers.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StageMaps {
	// every stage is 8 rows high: rows 0-3 backdrop, 4-6 the floor where the fighters walk, 7 the front edge
	static final int ROWS = 8;
	static final int FLOOR_TOP = 4;
	static final int FLOOR_BOTTOM = 6;
	// the row the actors stand on (y 88), the hero's start column
	static final int ACTOR_ROW = 5;
	static final int HERO_COL = 3;

	// per stage, in the order of StageScreen.stageLabels: width in tiles and, lane by lane,
	// the actor cell values placed from the left of the lane (12 hero, 13-17 enemies, 18-20 bosses,
	// 2-5 pickups, 6-10 crates, 0 falling traps)
	static final int[] COLS = { 48, 60, 52, 64, 48, 70 };
	static final int[][][] LANES = {
		{ { 12, 13, 5, 13, 6 }, { 13, 7, 14 }, { 14, 2, 13, 14 } },
		{ { 12, 13, 14 }, { 14, 8, 15 }, { 15, 3, 13 }, { 18, 13, 14 } },
		{ { 12, 15, 16 }, { 16, 9, 13 }, { 16, 4, 15 } },
		{ { 12, 16, 17 }, { 17, 10, 15 }, { 16, 17 }, { 17, 5, 14 }, { 19, 16, 17 } },
		{ { 12, 0, 17, 6, 0 }, { 0, 16, 3, 0, 17 } },
		{ { 12, 13, 16 }, { 14, 8, 17 }, { 15, 4, 16 }, { 17, 13 }, { 20, 16 } }
	};

	// actor widths in tiles (actorWidths) for cell values 0-20: the bosses 18-20 are two tiles wide
	static final int[] WIDTH = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2 };

	// placeholder tile images: per stage the backdrop and the floor, then the front edge and the
	// foreground pillar shared by all stages, then the decorations drawn through the tile events
	static final int[] BACK_IMAGE = { 56, 58, 60, 62, 62, 64 };
	static final int[] FLOOR_IMAGE = { 57, 59, 61, 63, 63, 65 };
	static final int EDGE_IMAGE = 66;
	static final int PILLAR_IMAGE = 67;
	// tile events: image, x and y offset; stage s hangs decoration s on its backdrop
	static final int[][] EVENTS = { { 68, 0, 4 }, { 69, 0, 4 }, { 70, 0, 4 }, { 68, 0, 8 }, { 68, 0, 8 }, { 69, 0, 0 } };
	static final int DECOR_EVERY = 7;
	static final int PILLAR_EVERY = 6;

	public static void write(DataOutputStream d) throws IOException {
		ByteArrayOutputStream types = new ByteArrayOutputStream();
		writeActorTypes(new DataOutputStream(types));
		// Every block is buffered first because the header gives each block's size before any
		// block.
		ByteArrayOutputStream[] stages = new ByteArrayOutputStream[COLS.length];
		for(int s = 0; s < COLS.length; s++) {
			stages[s] = new ByteArrayOutputStream();
			writeStage(new DataOutputStream(stages[s]), s);
		}

		// the first block is neither read nor skipped by loadMap(-1, true, true): it stays empty
		d.writeInt(0);
		d.writeInt(types.size());
		for(int s = 0; s < COLS.length; s++)
			d.writeInt(stages[s].size());
		types.writeTo(d);
		for(int s = 0; s < COLS.length; s++)
			stages[s].writeTo(d);
	}

	// 21 records: width, two unused flags and the tile events; event e is kept with record e
	static void writeActorTypes(DataOutputStream d) throws IOException {
		for(int v = 0; v < 21; v++) {
			d.writeByte(WIDTH[v]);
			d.writeByte(0);
			d.writeByte(0);
			// Only records 0-5 carry a tile event, event v being stage v's decoration. Record 11,
			// the lane marker, has width 0.
			if(v < EVENTS.length) {
				d.writeShort(1);
				d.writeByte(v);
				d.writeShort(EVENTS[v][0]);
				d.writeByte(EVENTS[v][1]);
				d.writeByte(EVENTS[v][2]);
			}
			else
				d.writeShort(0);
		}
	}

	static void writeStage(DataOutputStream d, int s) throws IOException {
		int cols = COLS[s];
		d.writeByte(s);
		d.writeShort(cols);
		d.writeShort(ROWS);
		d.writeShort(0);
		d.writeShort(0);
		d.writeByte(0);
		d.writeShort(0);
		// Four layers follow, in this order: collision, background, actors and foreground.
		d.writeShort(4);

		// collision layer (kind 2, id s): 0 free on the floor rows, 1 blocked elsewhere
		d.writeByte(2);
		d.writeByte(0);
		d.writeShort(s);
		int[] solid = new int[cols * ROWS];
		for(int i = 0; i < solid.length; i++) {
			int row = i / cols;
			solid[i] = row >= FLOOR_TOP && row <= FLOOR_BOTTOM ? 0 : 1;
		}
		// Cells run row by row, so runs cross rows. Stage 0 (48 columns) writes 127, 65, -127,
		// -17, 48.
		writeCollision(d, solid);

		// background layer (id 3s+2): codes 0 backdrop, 1 floor, 2 front edge, 3 decoration event s
		int[] back = new int[cols * ROWS];
		for(int i = 0; i < back.length; i++) {
			int row = i / cols, col = i % cols;
			// Code 3 goes on the last backdrop row in every 7th column: 6, 13, 20 and on.
			if(row < FLOOR_TOP)
				back[i] = row == FLOOR_TOP - 1 && col % DECOR_EVERY == DECOR_EVERY - 1 ? 3 : 0;
			else
				back[i] = row <= FLOOR_BOTTOM ? 1 : 2;
		}
		writeTiles(d, 3 * s + 2, new int[][] { { 0, BACK_IMAGE[s] }, { 0, FLOOR_IMAGE[s] }, { 0, EDGE_IMAGE }, { 9, s } }, back);

		// actor layer (id 3s+1): code v holds cell value v; lane markers (11) in the backdrop rows, the
		// last lane's on row 0 and each one before it a row lower, so that they are read right to left
		int[] actors = new int[cols * ROWS];
		java.util.Arrays.fill(actors, -1);
		int[][] lanes = LANES[s];
		for(int lane = 0; lane < lanes.length; lane++) {
			// The width is split evenly between the lanes, so stage 0's 48 columns in 3 lanes
			// start them at 0, 16 and 32. Lanes 1 and 2 put their markers on rows 1 and 0, and a
			// sixth lane would put one on a floor row.
			int start = cols * lane / lanes.length;
			if(lane > 0)
				actors[(lanes.length - 1 - lane) * cols + start] = 11;
			for(int k = 0; k < lanes[lane].length; k++) {
				// The hero always stands at column 3, the others every 3 columns from start + 3. A
				// lane's actors must end before the next lane starts, as lane 0 of stage 0 does by
				// using columns 3-15.
				int col = lanes[lane][k] == 12 ? HERO_COL : start + HERO_COL + 3 * k;
				actors[ACTOR_ROW * cols + col] = lanes[lane][k];
			}
		}
		int[][] values = new int[21][];
		for(int v = 0; v < 21; v++)
			values[v] = new int[] { 0, v };
		writeTiles(d, 3 * s + 1, values, actors);

		// foreground layer (id 3s): a pillar on the front edge every few tiles
		int[] front = new int[cols * ROWS];
		// Pillars stand on row 7 at columns 0, 6, 12 and on.
		for(int i = 0; i < front.length; i++)
			front[i] = i / cols == ROWS - 1 && i % cols % PILLAR_EVERY == 0 ? 0 : -1;
		writeTiles(d, 3 * s, new int[][] { { 0, PILLAR_IMAGE } }, front);
	}

	// runs of at most 127 cells: a positive byte for blocked cells, a negative one for free cells
	static void writeCollision(DataOutputStream d, int[] cells) throws IOException {
		for(int i = 0; i < cells.length; ) {
			int n = runLength(cells, i);
			// n is at most 127, so both n and -n fit a signed byte.
			d.writeByte(cells[i] == 1 ? n : -n);
			i += n;
		}
	}

	// a visible tile layer: the (kind, value) pairs, then the codes: -n for n empty cells,
	// code + 1 for one cell, 0 count code + 1 for a run of the same code
	static void writeTiles(DataOutputStream d, int id, int[][] pairs, int[] codes) throws IOException {
		d.writeByte(0);
		d.writeByte(1);
		d.writeShort(id);
		d.writeShort(pairs.length);
		for(int[] p : pairs) {
			d.writeByte(p[0]);
			d.writeByte(p[1]);
		}
		// Codes are written plus one so that 0 can open a run and a negative byte can mean empty
		// cells. Codes up to 126 fit.
		for(int i = 0; i < codes.length; ) {
			int n = runLength(codes, i);
			if(codes[i] == -1)
				d.writeByte(-n);
			else if(n == 1)
				d.writeByte(codes[i] + 1);
			else {
				d.writeByte(0);
				d.writeByte(n);
				d.writeByte(codes[i] + 1);
			}
			i += n;
		}
	}

	static int runLength(int[] cells, int from) {
		int n = 1;
		while(from + n < cells.length && cells[from + n] == cells[from] && n < 127)
			n++;
		return n;
	}
}

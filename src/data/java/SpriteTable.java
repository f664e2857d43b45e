// Writes the sprite table /x in the layout MapData.loadTables reads: 306 part records, the 126
// animation groups with their frames (per frame: span, hit boxes, draw entries), then the widths
// and heights of the 95 placeholder images, which DataGen draws the PNGs from.
//
// Actors are drawn from parts, regions of the flat-colour sprite sheets (images 0-6, 86, 87):
// each frame draws its figure, and a frame that strikes draws a weapon in front of it as well.
// A group's anchor (the actor's feet) is groupOffsetX from the frame's left and groupOffsetY below
// its top; the game mirrors drawing and boxes about it for an actor that faces left. Box 0 of a
// frame is the body, box 1 the blow, which reaches from the anchor as far as the figure's reach.

import java.io.DataOutputStream;
import java.io.IOException;

public class SpriteTable {
	/**
	 * These are set only in the static block: the tiles, then SIZES, then the figure sheets.
	 */
	public static final int[] IMAGE_W = new int[95];
	public static final int[] IMAGE_H = new int[95];

	static final int PARTS = 306;
	static final int FRAMES = 787;
	/**
	 * This caps the hit boxes over all frames; more makes write throw before the image sizes are
	 * written.
	 */
	static final int PIECES = 436;

	// figures: sprite sheet, width, height; figure f is part 2 * f, its weapon part 2 * f + 1
	static final int AGRIPPA = 0, TIGER = 1, TRIBESMAN = 2, BRUTE = 3, CLAUDIA = 4, CENTURION = 5, GLADIATOR = 6;
	static final int PICKUP = 7, CRATE = 8, SPEAR = 9, ROCK = 10, SPARK = 11, ROMAN = 12, SENATOR = 13;
	/**
	 * Figures that share a sheet are stacked down it in this order, so reordering them moves their
	 * parts. On sheet 3 the tiger sits at y 0 and the gladiator at y 18.
	 */
	static final int[][] FIGURES = {
		{ 0, 16, 34 }, { 3, 36, 18 }, { 6, 16, 34 }, { 5, 22, 52 }, { 1, 16, 33 }, { 2, 22, 48 }, { 3, 20, 45 },
		{ 4, 10, 8 }, { 4, 16, 16 }, { 4, 8, 4 }, { 4, 16, 12 }, { 4, 10, 10 }, { 86, 16, 34 }, { 87, 16, 34 },
	};
	static final int WEAPON_W = 12, WEAPON_H = 4;

	// group flags: LOOP plays round (groupLoops), BODY puts box 0 in every frame
	static final int LOOP = 1, BODY = 2;

	// groups: id, figure, frames (0: a share of the padding up to 787 frames), flags,
	// then optionally the first and last striking frame, the blow's reach (0: the body box itself),
	// the draw's y offset in the first frame and its step a frame
	static final int[][] GROUPS = {
		// Agrippa (role 0): idle, walk, stop, hurt, run, pick up, the combo 9-12, super combo 14, knocked 15-16, dying
		{ 3, AGRIPPA, 2, LOOP | BODY }, { 4, AGRIPPA, 2, LOOP | BODY }, { 5, AGRIPPA, 1, BODY }, { 6, AGRIPPA, 1, BODY },
		{ 7, AGRIPPA, 4, LOOP | BODY }, { 8, AGRIPPA, 2, BODY }, { 9, AGRIPPA, 3, BODY, 1, 1, 28 },
		{ 10, AGRIPPA, 3, BODY, 1, 1, 28 }, { 11, AGRIPPA, 3, BODY, 1, 1, 30 }, { 12, AGRIPPA, 4, BODY, 3, 3, 32 },
		{ 13, AGRIPPA, 4, LOOP }, { 14, AGRIPPA, 4, BODY, 1, 2, 36 }, { 15, AGRIPPA, 7, BODY }, { 16, AGRIPPA, 7, BODY },
		{ 17, AGRIPPA, 2, BODY },
		// tribesmen (roles 2-4)
		{ 20, TRIBESMAN, 1, LOOP | BODY }, { 21, TRIBESMAN, 2, LOOP | BODY }, { 22, TRIBESMAN, 1, BODY },
		{ 23, TRIBESMAN, 1, BODY }, { 24, TRIBESMAN, 3, BODY, 1, 1, 30 }, { 25, TRIBESMAN, 3, BODY, 1, 1, 30 },
		{ 26, TRIBESMAN, 3, BODY }, { 27, TRIBESMAN, 3, BODY }, { 28, TRIBESMAN, 2, BODY },
		{ 29, TRIBESMAN, 1, LOOP | BODY }, { 30, TRIBESMAN, 2, LOOP | BODY }, { 31, TRIBESMAN, 3, BODY, 1, 1, 50 },
		{ 32, TRIBESMAN, 3, BODY, 1, 1, 50 }, { 33, TRIBESMAN, 3, BODY, 1, 1, 50 },
		{ 34, TRIBESMAN, 1, LOOP | BODY }, { 35, TRIBESMAN, 2, LOOP | BODY }, { 36, TRIBESMAN, 4, BODY },
		// brute (role 5)
		{ 37, BRUTE, 1, LOOP | BODY }, { 38, BRUTE, 2, LOOP | BODY }, { 39, BRUTE, 1, BODY },
		{ 40, BRUTE, 4, BODY, 3, 3, 96 }, { 41, BRUTE, 3, BODY, 1, 1, 96 }, { 42, BRUTE, 17, BODY, 8, 10, 96 },
		{ 43, BRUTE, 3, BODY }, { 44, BRUTE, 3, BODY }, { 45, BRUTE, 2, BODY },
		// loading figure
		{ 46, AGRIPPA, 6, LOOP },
		// tiger (role 1)
		{ 47, TIGER, 1, LOOP | BODY }, { 48, TIGER, 2, LOOP | BODY }, { 49, TIGER, 1, BODY },
		{ 50, TIGER, 10, BODY, 4, 6, 96 }, { 51, TIGER, 4, BODY }, { 53, TIGER, 2, BODY },
		// Claudia (role 6)
		{ 54, CLAUDIA, 1, LOOP | BODY }, { 55, CLAUDIA, 2, LOOP | BODY }, { 56, CLAUDIA, 1, BODY }, { 57, CLAUDIA, 1, BODY },
		{ 58, CLAUDIA, 3, BODY }, { 60, CLAUDIA, 1, BODY }, { 61, CLAUDIA, 3, BODY, 1, 1, 40 },
		{ 62, CLAUDIA, 3, BODY, 1, 1, 40 }, { 63, CLAUDIA, 3, BODY, 1, 1, 50 }, { 64, CLAUDIA, 4, BODY, 1, 2, 50 },
		{ 65, CLAUDIA, 4, LOOP }, { 66, CLAUDIA, 4, BODY }, { 67, CLAUDIA, 4, BODY }, { 68, CLAUDIA, 2, BODY },
		{ 69, CLAUDIA, 2, LOOP | BODY },
		// centurion (role 7)
		{ 72, CENTURION, 1, LOOP | BODY }, { 73, CENTURION, 4, BODY }, { 74, CENTURION, 2, LOOP | BODY },
		{ 75, CENTURION, 1, BODY }, { 76, CENTURION, 1, BODY }, { 78, CENTURION, 4, BODY, 3, 3, 60 },
		{ 79, CENTURION, 7, BODY, 6, 6, 80 }, { 80, CENTURION, 10, BODY, 8, 9, 120 },
		{ 81, CENTURION, 28, BODY, 7, 27, 90 }, { 82, CENTURION, 4, BODY }, { 83, CENTURION, 4, BODY },
		{ 84, CENTURION, 2, BODY },
		// gladiator (role 8) and his two clones (102)
		{ 88, GLADIATOR, 3, BODY }, { 90, GLADIATOR, 1, LOOP | BODY }, { 91, GLADIATOR, 2, LOOP | BODY },
		{ 92, GLADIATOR, 1, BODY }, { 93, GLADIATOR, 2, LOOP | BODY }, { 94, GLADIATOR, 1, BODY },
		{ 95, GLADIATOR, 3, BODY, 1, 1, 60 }, { 96, GLADIATOR, 3, BODY, 1, 1, 70 }, { 97, GLADIATOR, 6, BODY, 3, 5, 50 },
		{ 98, GLADIATOR, 5, BODY }, { 99, GLADIATOR, 5, BODY }, { 100, GLADIATOR, 2, BODY },
		{ 101, GLADIATOR, 24, BODY, 18, 23, 80 }, { 102, GLADIATOR, 24, BODY, 18, 23, 80 },
		// hit effect, falling rock (role 12), pickups (role 9), crates (role 10), spear (role 11)
		{ 2, SPARK, 3, 0 }, { 106, ROCK, 1, 0, -1, -1, 0, -48 }, { 107, ROCK, 4, 0, 3, 3, 0, -48, 16 },
		{ 108, PICKUP, 1, LOOP | BODY }, { 109, PICKUP, 3, 0, -1, -1, 0, 0, -3 },
		{ 110, PICKUP, 1, LOOP | BODY }, { 111, PICKUP, 3, 0, -1, -1, 0, 0, -3 },
		{ 112, PICKUP, 1, LOOP | BODY }, { 113, PICKUP, 3, 0, -1, -1, 0, 0, -3 },
		{ 114, PICKUP, 1, LOOP | BODY }, { 115, PICKUP, 3, 0, -1, -1, 0, 0, -3 },
		{ 116, CRATE, 1, LOOP | BODY }, { 117, CRATE, 3, 0, -1, -1, 0, 0, 4 }, { 118, CRATE, 3, 0, -1, -1, 0, 0, 4 },
		{ 119, CRATE, 3, 0, -1, -1, 0, 0, 4 }, { 120, CRATE, 3, 0, -1, -1, 0, 0, 4 }, { 121, CRATE, 3, 0, -1, -1, 0, 0, 4 },
		{ 122, SPEAR, 1, LOOP | BODY, 0, 0, 0, -20 }, { 123, SPARK, 3, 0, -1, -1, 0, -22 },
		// the people of the cutscenes, idle and talking
		{ 0, ROMAN, 0, LOOP }, { 1, ROMAN, 0, LOOP }, { 18, AGRIPPA, 0, LOOP }, { 19, AGRIPPA, 0, LOOP },
		{ 52, TIGER, 0, LOOP }, { 59, CLAUDIA, 0, LOOP }, { 70, CLAUDIA, 0, LOOP }, { 71, CLAUDIA, 0, LOOP },
		{ 77, CENTURION, 0, LOOP }, { 85, CENTURION, 0, LOOP }, { 86, CENTURION, 0, LOOP }, { 87, CENTURION, 0, LOOP },
		{ 89, GLADIATOR, 0, LOOP }, { 103, GLADIATOR, 0, LOOP }, { 104, SENATOR, 0, LOOP }, { 105, SENATOR, 0, LOOP },
		{ 124, SENATOR, 0, LOOP }, { 125, ROMAN, 0, LOOP },
	};

	// the other images: index, width, height
	static final int[][] SIZES = {
		{ 75, 112, 12 },	// splash bar
		{ 76, 128, 128 },	// title
		{ 77, 5, 7 },	// menu arrow
		{ 78, 9, 5 },	// scroll arrows
		{ 79, 9, 5 },
		{ 80, 70, 8 },	// HUD digits: StageScreen.fontWidths
		{ 81, 13, 14 },	// health bar frame: left end, 10 middles, right end
		{ 82, 6, 7 },
		{ 83, 4, 7 },
		{ 84, 32, 24 },	// HUD portraits
		{ 85, 32, 24 },
		{ 88, 10, 4 },	// hero and boss markers
		{ 89, 7, 6 },
		{ 90, 470, 8 },	// default font: MapData.fontWidths
		{ 91, 100, 30 },	// title logo
		{ 92, 16, 10 },	// go-on arrow
		{ 93, 8, 8 },	// frame corners
		{ 94, 8, 8 },
	};

	// where each part lies on its sheet
	static final int[] partX = new int[PARTS];
	static final int[] partY = new int[PARTS];

	static {
		// tiles 7-74
		for(int i = 7; i <= 74; i++) {
			IMAGE_W[i] = 16;
			IMAGE_H[i] = 16;
		}
		// The sheets (0-6, 86, 87) are neither tiles nor in SIZES, so they start at 0 x 0 and grow
		// only as figures are added.
		for(int[] s : SIZES) {
			IMAGE_W[s[0]] = s[1];
			IMAGE_H[s[0]] = s[2];
		}
		// sheets: each figure a row, the figure and then its weapon
		for(int f = 0; f < FIGURES.length; f++) {
			int sheet = FIGURES[f][0];
			// The weapon lies to the right of its figure on the same row; the figure's own part
			// keeps x 0.
			partX[2 * f + 1] = FIGURES[f][1];
			// A figure's y is the sheet's height so far. On sheet 4 the pickup is at 0, the crate
			// at 8, the spear at 24, the rock at 28 and the spark at 40, giving a sheet 50 high
			// and 28 wide.
			partY[2 * f] = partY[2 * f + 1] = IMAGE_H[sheet];
			IMAGE_W[sheet] = Math.max(IMAGE_W[sheet], FIGURES[f][1] + WEAPON_W);
			IMAGE_H[sheet] += FIGURES[f][2];
		}
	}

	static int column(int[] row, int i, int otherwise) {
		return i < row.length ? row[i] : otherwise;
	}

	public static void write(DataOutputStream d) throws IOException {
		// Parts 2f and 2f + 1 are figure f and its weapon, and their sheet positions go out
		// negated. Parts from 28 on are all-zero records.
		for(int p = 0; p < PARTS; p++) {
			int f = p / 2;
			boolean weapon = p % 2 == 1;
			if(f < FIGURES.length) {
				d.writeByte(FIGURES[f][0]);
				d.writeByte(0);
				d.writeShort(-partX[p]);
				d.writeShort(-partY[p]);
				d.writeByte(weapon ? WEAPON_W : FIGURES[f][1]);
				d.writeByte(weapon ? WEAPON_H : FIGURES[f][2]);
			}
			else {
				d.writeByte(0);
				d.writeByte(0);
				d.writeShort(0);
				d.writeShort(0);
				d.writeByte(0);
				d.writeByte(0);
			}
		}

		// frame counts; the cutscene people share what is left of the 787 frames
		int[][] rows = new int[126][];
		int fixed = 0;
		int shared = 0;
		// Every group id from 0 to 125 needs a row, since a missing one leaves rows[g] null when
		// it is read. A repeated id replaces the earlier row here, but both still count in fixed
		// and shared.
		for(int[] row : GROUPS) {
			rows[row[0]] = row;
			fixed += row[2];
			if(row[2] == 0)
				shared++;
		}
		int[] frames = new int[126];
		int pieces = 0;
		for(int g = 0, n = 0; g < 126; g++) {
			frames[g] = rows[g][2];
			// Leftover frames are split evenly in id order, with the first groups taking the
			// remainder. For example, 406 left for the 18 shared groups gives 22 each and 23 to
			// the first 10.
			if(frames[g] == 0)
				frames[g] = (FRAMES - fixed) / shared + (n++ < (FRAMES - fixed) % shared ? 1 : 0);
		}

		for(int g = 0; g < 126; g++) {
			int[] row = rows[g];
			int[] fig = FIGURES[row[1]];
			int w = fig[1];
			int h = fig[2];
			int flags = row[3];
			int strikeFrom = column(row, 4, -1);
			int strikeTo = column(row, 5, -1);
			int reach = column(row, 6, 0);
			int dy = column(row, 7, 0);
			int dyStep = column(row, 8, 0);
			int width = 0;
			// The width is the sum of the frames' spans, 1 for a striking frame and 2 otherwise.
			// Group 9 gives 2 + 1 + 2 = 5.
			for(int i = 0; i < frames[g]; i++)
				width += i >= strikeFrom && i <= strikeTo ? 1 : 2;

			d.writeShort(width);
			d.writeShort(h);
			// The anchor is the figure's bottom centre, w / 2 across and h down.
			d.writeShort(w / 2);
			d.writeByte(w / 2);
			d.writeByte(h);
			// Only the LOOP bit is written, since BODY is used here alone.
			d.writeByte(flags & LOOP);
			d.writeShort(frames[g]);
			// dy moves by dyStep each frame, so the rock of group 107 draws at -48, -32, -16 and
			// 0.
			for(int i = 0; i < frames[g]; i++, dy += dyStep) {
				boolean strikes = i >= strikeFrom && i <= strikeTo;
				d.writeByte(strikes ? 1 : 2);
				// boxes: body, then the blow
				int boxes = strikes ? 2 : (flags & BODY) != 0 ? 1 : 0;
				d.writeShort(boxes);
				if(boxes > 0)
					writeBox(d, 0, dy, w, h);
				if(boxes > 1) {
					// The blow starts at the anchor's x, a quarter down the figure, and is half
					// its height. For Agrippa (16 x 34) with reach 28 and dy 0, the box is (8, 8,
					// 28, 17).
					if(reach > 0)
						writeBox(d, w / 2, dy + h / 4, reach, h / 2);
					else
						writeBox(d, 0, dy, w, h);
				}
				pieces += boxes;
				// draw entries: the figure, and the weapon while it strikes
				boolean armed = strikes && reach > 0;
				d.writeShort(armed ? 2 : 1);
				writePart(d, 2 * row[1], 0, dy);
				// The weapon sits at the figure's right edge, a third down: (16, 11) for Agrippa.
				if(armed)
					writePart(d, 2 * row[1] + 1, w, dy + h / 3);
			}
		}
		if(pieces > PIECES)
			throw new IllegalStateException("hit boxes: " + pieces + " of " + PIECES);

		for(int i = 0; i < 95; i++)
			d.writeShort(IMAGE_W[i]);
		for(int i = 0; i < 95; i++)
			d.writeShort(IMAGE_H[i]);
	}

	static void writeBox(DataOutputStream d, int x, int y, int w, int h) throws IOException {
		d.writeShort(x);
		d.writeShort(y);
		d.writeShort(w);
		d.writeShort(h);
	}

	static void writePart(DataOutputStream d, int part, int x, int y) throws IOException {
		d.writeByte(1);
		d.writeShort(part);
		d.writeShort(x);
		// y goes out as one byte, so dy must stay within -128..127.
		d.writeByte(y);
		d.writeByte(0);
	}
}

/*
 * Loads three binary resources into static parallel tables (sprite parts and frame groups, stage
 * tile maps with collision and actor placement, timed scene animations) and reads them back for
 * drawing and movement tests. Most variable-length data uses start-index arrays: the items of
 * entry i lie in [start[i], start[i+1]), so each start array has one more slot than its entries.
 * loadTables must run before any frame drawing, loadMap before loadStage and the collision
 * helpers, and loadSprites before runAnimation or drawShape. Animation part positions pass from
 * setBasePosition to runAnimation through static offset fields, and polygon filling keeps its
 * scanline state in static fields too, so calls must not overlap.
 */
import java.io.DataInputStream;

/**
 * Every member is static; the class is used only as a shared table store and helper set.
 */
public final class MapData {

   // Sprite metadata tables (filled by loadTables)
   public static final short[] imageWidths    = new short[95];
   /**
    * Pixel sizes per image id, read at the end of the sprite resource; drawFrame uses the widths
    * to mirror whole-image entries.
    */
   public static final short[] imageHeights   = new short[95];
   /**
    * One part is a sub-rectangle (partX, partY, partWidth, partHeight) of image partImage, drawn
    * with a transform that drawPart XORs with the caller's flag.
    */
   public static final byte[]  partImage     = new byte[306];
   public static final byte[]  partTransform     = new byte[306];
   public static final short[] partX         = new short[306];
   public static final short[] partY         = new short[306];
   public static final byte[]  partWidth     = new byte[306];
   public static final byte[]  partHeight    = new byte[306];
   /**
    * Per frame group: groupTicks is its total duration in ticks, and groupStart (one extra slot)
    * gives the range of its frames in the frame tables.
    */
   public static final short[] groupTicks    = new short[126];
   public static final short[] groupHeight   = new short[126];
   public static final short[] groupOriginX  = new short[126];
   public static final short[] groupStart    = new short[127];
   /**
    * These two start arrays have one more slot than frameTicks so that the last frame also has an
    * end index.
    */
   public static final short[] frameEntryStart    = new short[788];
   public static final short[] frameBoxStart = new short[788];
   public static final byte[]  frameTicks      = new byte[787];
   /**
    * Per-frame rectangles, read in the range frameBoxStart[f] to frameBoxStart[f+1].
    */
   public static final short[] boxX        = new short[436];
   public static final short[] boxY        = new short[436];
   public static final short[] boxW        = new short[436];
   public static final short[] boxH        = new short[436];
   public static final byte[]  groupOffsetX  = new byte[126];
   public static final byte[]  groupOffsetY  = new byte[126];
   public static final boolean[] groupLoops = new boolean[126];
   /**
    * Draw entries of each frame: kind 0 draws a whole image, kind 1 draws a part; entryY is a
    * byte, so vertical offsets stay within -128..127.
    */
   public static final byte[] entryKind   = new byte[5677];
   public static final short[] entryId     = new short[5677];
   public static final short[] entryX     = new short[5677];
   public static final byte[]  entryY = new byte[5677];
   public static final byte[]  entryFlip = new byte[5677];

   // Level/stage tables (filled by loadMap)
   public static final byte[][][] layerTables = new byte[0][][];
   /**
    * Event records of actor type t lie in [eventOffsets[t], eventOffsets[t+1]); each record gives
    * an image and a byte offset used when drawing kind 9 tiles.
    */
   public static final short[]    eventOffsets = new short[22];
   public static final byte[]     eventIds   = new byte[21];
   public static final short[]    eventImages  = new short[21];
   public static final byte[]     eventX     = new byte[21];
   public static final byte[]     eventY     = new byte[21];
   /**
    * Per actor type: width in tiles, read as canOccupy's probe width, followed by two more bytes
    * stored alongside.
    */
   public static final byte[]     actorWidths = new byte[21];
   public static final byte[]     spawnFlagB = new byte[21];
   public static final byte[]     spawnFlagC = new byte[21];
   /**
    * Where each stage's layers begin in the layer tables and how many it has; offsets only cover
    * the stages read by the latest loadMap.
    */
   public static final short[]    stageFirstLayer    = new short[6];
   public static final byte[]     stageLayerCount = new byte[6];
   public static final byte[]     layerKinds = new byte[24];
   public static final boolean[]  layerVisible = new boolean[24];
   public static final short[]    layerIds = new short[24];
   /**
    * Collision cells indexed by layer id, one byte per tile, row-major; 0 is open, 1 is solid, any
    * other value blocks only a band inside the tile.
    */
   public static final byte[][]   collisionMaps = new byte[6][];
   /**
    * Per layer id: a code table of (kind, value) byte pairs and a cell array holding a code index
    * per tile, or -1 for an empty tile.
    */
   public static final byte[][]   layerCodeKinds  = new byte[18][];
   public static final byte[][]   layerCells  = new byte[18][];
   public static final byte[][]   layerCodeValues = new byte[18][];
   /**
    * Stage header fields, read per stage in loadMap; cols and rows give the map size in 16-pixel
    * tiles.
    */
   public static final byte[]     stageTileSetId = new byte[6];
   public static final short[]    stageCols     = new short[6];
   public static final short[]    stageRows     = new short[6];
   public static final short[]    stageOriginX  = new short[6];
   public static final short[]    stageOriginY  = new short[6];
   public static final byte[]     stageDefaultSprite = new byte[6];
   public static final short[]    stageFlags    = new short[6];
   /**
    * Built by buildActorTables from each stage's actor layer: counts, then actor types and centre
    * positions, and sorted lane boundary xs ending with the map's right edge.
    */
   public static final int[]    stageActorCount  = new int[6];
   public static final int[]    stageLaneCount  = new int[6];
   public static final int[]    stageTrapCount = new int[6];
   public static final int[][]  stageLaneXs      = new int[6][];
   public static final int[][] stageActorTypes = new int[6][];
   public static final int[][] stageActorXs    = new int[6][];
   public static final int[][] stageActorYs    = new int[6][];

   // Stage state (written by applyStageState)
   public static int mapCameraMaxX;
   /**
    * Values copied for the current stage by applyStageState; the collision helpers and
    * drawTileLayer read tilesWide, tilesHigh and stageIndex.
    */
   public static int mapViewY;
   public static int tilesWide;
   public static int tilesHigh;
   public static int backLayerId;
   public static int frontLayerId;
   public static int stageIndex;
   public static int actorTotal;
   public static int trapCount;
   public static int laneCount;
   public static int[] laneXs;

   /**
    * Indexed through textIndex; the embedded newlines are kept in the source text, and drawText
    * trims them from the ends of wrapped lines.
    */
   public static final String[] dialogTexts = new String[]{"...Agrippa...\nyou are\nbrave and strong", "Please read \nCaesar's will.",
         "He had some \nwords for you.", "What?", "Welcome back, kid!",
         "The reign under\nTiberius Era will\nbe splendid.", "No rebels. I'll \nshow you my might.",
         "What a cunning\nand ruthless ruler.", "I will show your\nsins to all Romans.",
         "What happened?\nEarthquake?", "It's your last time\nto experience \nthe earthquake!", ". . .",
         "I used to join \nAugustus Caesar's\ntroop.", "I don't want to see\nRome collapses\none day.",
         "Kid, Coliseum \nis over there.", "You are the \nunorthodox warrior.",
         "We will turn you\ninto an oblivion of\nthe Holy Family.",
         "I will take away\nall the blockades\nagainst my return.",
         "The Coliseum can \nbe accessed by the\ndrainage over there.", "But I think you will\nhave no chance.",
         "I believe you are\ninnocent about\nthe assassination.",
         "You can go now\nbut I won't let\nyou go next time.", "Hypocritical!",
         "I have my own \nstrength to get the \nthrone, I'll prove it.",
         "By passing through \nthis corridor, \nI can reach Rome.", "Young Agrippa,",
         "you will never\nhave a chance\nto get back.", "Claudia,\nknock him down.",
         "You will never be\nthe hero of Rome!", "I never killed\nmy brothers.",
         "I must avenge \nthis accusation!", "Kid, you can \nnever imagine \nhow strong I am.",
         "Warriors, \nget rid of him!"};
   public static final char[]   charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"#$%&'()*+,-./:;<=>[\\]^_{|}~? "
         .toCharArray();
   /**
    * Each digit character becomes one byte width, in the same order as charset.
    */
   public static final byte[]   fontWidths = parseDigits("666666664566666666666666665555545523526555555555655566666666662566663336636262346436346424554");
   public static final TextFont     defaultFont = new TextFont((short) 90, fontWidths, (byte) 8, charset);
   public static final TextFont[]   fonts = new TextFont[]{defaultFont};
   // Animation tables (filled by loadSprites)
   public static final byte[]  sceneTrackStart       = new byte[8];
   /**
    * Prefix-sum start arrays for the scene data: scene to tracks, track to spans, span to parts,
    * path to points; slot 0 of each stays 0.
    */
   public static final short[] trackSpanStart        = new short[71];
   public static final short[] spanPartStart         = new short[327];
   public static final byte[]  frameListStart         = new byte[1];
   public static final byte[]  pathStarts        = new byte[40];
   public static final short[] animFrameCount    = new short[7];
   public static final short[] animDelay         = new short[7];
   public static final short[] animPeriod        = new short[7];
   /**
    * A span is active from spanFirstTick for spanTicks ticks; within a track, spans must be sorted
    * by start and must not overlap for findSpanIndex to work.
    */
   public static final short[] spanFirstTick          = new short[326];
   public static final short[] spanTicks          = new short[326];
   public static final short[] scenePartX          = new short[525];
   public static final short[] scenePartY          = new short[525];
   public static final byte[]  scenePartFlag          = new byte[525];
   public static final byte[]  scenePartKind          = new byte[525];
   public static final short[] scenePartValue          = new short[525];
   /**
    * Row into the motion tables, or a negative value for a part that stays at its base position.
    */
   public static final byte[]  scenePartMotion           = new byte[525];
   public static final byte[]  motionFrame          = new byte[36];
   public static final byte[]  motionPath          = new byte[36];
   public static final byte[]  motionMode       = new byte[36];
   public static final short[] motionX          = new short[36];
   public static final byte[]  motionY          = new byte[36];
   public static final byte[]  frameList         = new byte[0];
   /**
    * Per text id: source index into dialogTexts, wrap width (0 for no limit), line spacing (0 for
    * font height) and font index.
    */
   public static final int[]   textLengths       = new int[33];
   public static final byte[]  textWrapWidths        = new byte[33];
   public static final byte[]  textSpacing       = new byte[33];
   public static final byte[]  textIndex         = new byte[33];
   public static final byte[]  textFontIndex     = new byte[33];
   /**
    * Per shape: ARGB colour, a path index into pathStarts, and a type that chooses how the path is
    * drawn.
    */
   public static final int[]   shapeColors    = new int[8];
   public static final byte[]  shapePaths       = new byte[8];
   public static final byte[]  shapeTypes       = new byte[8];
   public static final short[] pointX            = new short[78];
   public static final short[] pointY            = new short[78];
   /**
    * Wrapped and trimmed lines per text id, filled on first drawText call and reused after that.
    */
   private static final String[][] cachedLines  = new String[33][];
   // Polygon scanline state
   private static int tmpWidth;
   /**
    * Scanline fill state shared by buildScanEdges and fillScanEdges; edge x values are held as
    * fixed point with 10 fractional bits.
    */
   private static int tmpDelta;
   private static final int[]   tmpPair     = new int[4];
   private static int edgeIndex;
   private static int edgeCount;
   private static int edgeMaxY;
   private static int insertIndex;
   private static int edgeLastX;
   private static int edgeScanY;
   private static int readyEdgeCount;
   private static int edgeParity;
   private static int edgeStepIndex;
   private static int edgeTotal;
   private static int[]         edgeData;
   private static int[]         edgeSlopes;
   private static int[]         activeEdges;
   private static int[]         readyEdges;
   private static int originX;
   private static int originY;
   /**
    * Written by setBasePosition and read straight after it in runAnimation, giving the current
    * part's offset.
    */
   private static int drawOffsetX = 0;
   private static int drawOffsetY = 0;

   /**
    * Reads the sprite resource in a fixed order: parts, then groups with their nested frames,
    * boxes and entries, then image widths and heights. Counts for parts and groups come from the
    * array lengths, so the file must match them exactly. A read failure ends loading quietly;
    * tables read up to that point keep their values and the rest stay zero.
    */
   public static final void loadTables() {
      DataInputStream dataIn = SaveStore.openResource("/x");
      try {
         // Part table
         for (int idx = 0; idx < partImage.length; ++idx) {
            partImage[idx] = dataIn.readByte();
            partTransform[idx] = dataIn.readByte();
            partX[idx] = dataIn.readShort();
            partY[idx] = dataIn.readShort();
            partWidth[idx] = dataIn.readByte();
            partHeight[idx] = dataIn.readByte();
         }

         // Running totals across all groups, so each group's frames and each frame's boxes and
         // entries follow on from the previous ones in the shared tables.
         short groupCursor = 0;
         short frameCursor = 0;
         short boxCursor = 0;

         for (int idx = 0; idx < groupTicks.length; ++idx) {
            groupTicks[idx] = dataIn.readShort();
            groupHeight[idx] = dataIn.readShort();
            groupOriginX[idx] = dataIn.readShort();
            groupOffsetX[idx] = dataIn.readByte();
            groupOffsetY[idx] = dataIn.readByte();
            groupLoops[idx] = dataIn.readByte() == 1;
            short frameCount = dataIn.readShort();
            // Recorded before the frames are read, so this group's frames span groupStart[idx] up
            // to the cursor after its loop.
            groupStart[idx] = groupCursor;

            for (int frameIdx = 0; frameIdx < frameCount; ++frameIdx) {
               frameTicks[groupCursor + frameIdx] = dataIn.readByte();
               // Set before the boxes are read so the frame's boxes start at the current cursor.
               frameBoxStart[groupCursor + frameIdx] = boxCursor;
               short boxCount = dataIn.readShort();

               for (int boxIdx = 0; boxIdx < boxCount; ++boxIdx) {
                  boxX[boxCursor + boxIdx] = dataIn.readShort();
                  boxY[boxCursor + boxIdx] = dataIn.readShort();
                  boxW[boxCursor + boxIdx] = dataIn.readShort();
                  boxH[boxCursor + boxIdx] = dataIn.readShort();
               }

               // Cursors are shorts, so the totals must stay under 32768; the arrays are sized to
               // the exact totals in the resource.
               boxCursor = (short)(boxCursor + boxCount);
               short tileCount = dataIn.readShort();
               frameEntryStart[groupCursor + frameIdx] = frameCursor;

               for (int tileIdx = 0; tileIdx < tileCount; ++tileIdx) {
                  entryKind[frameCursor + tileIdx] = dataIn.readByte();
                  entryId[frameCursor + tileIdx] = dataIn.readShort();
                  entryX[frameCursor + tileIdx] = dataIn.readShort();
                  entryY[frameCursor + tileIdx] = dataIn.readByte();
                  entryFlip[frameCursor + tileIdx] = dataIn.readByte();
               }

               frameCursor = (short)(frameCursor + tileCount);
            }

            groupCursor = (short)(groupCursor + frameCount);
         }

         // Sentinel ends: with these, the last group and last frame have a closing index like all
         // the others.
         groupStart[126] = groupCursor;
         frameEntryStart[787] = frameCursor;
         frameBoxStart[787] = boxCursor;

         for (int idx = 0; idx < imageWidths.length; ++idx) {
            imageWidths[idx] = dataIn.readShort();
         }

         for (int idx = 0; idx < imageHeights.length; ++idx) {
            imageHeights[idx] = dataIn.readShort();
         }

         // Reached only when every read succeeded; after a failure the catch block runs and this
         // call is skipped.
         dataIn.close();
      } catch (Exception e) {
      }
   }

   /**
    * Turns a time into a frame index by walking the group's frame durations. With groupTicks 10
    * and frames of 3, 3, 4 ticks, time 17 gives remaining 7; subtracting 3 leaves 4 (frame 1),
    * subtracting 3 leaves 1 (frame 2), subtracting 4 goes negative, so frame 2 is drawn.
    * groupTicks must be nonzero for the modulo; a negative time leaves remaining negative and
    * selects frame 0.
    */
   public static final void drawFrameAtTime(ImageBank renderer, int group, int time, int x, int y, int flag) {
      int frameIndex = 0;
      int remaining = time % groupTicks[group];
      short cellStart = groupStart[group];
      short cellEnd = groupStart[group + 1];

      for (int cell = cellStart; cell < cellEnd && (remaining -= frameTicks[cell]) >= 0; ++cell) {
         ++frameIndex;
      }

      drawFrame(renderer, group, frameIndex, x, y, flag);
   }

   /**
    * XOR of the part's own transform with the caller's flag lets a mirrored caller flip a part
    * that is already mirrored back again.
    */
   public static final void drawPart(ImageBank renderer, int part, int x, int y, int flag) {
      renderer.drawImageRegion(partImage[part], x, y,
            partWidth[part], partHeight[part],
            partX[part], partY[part],
            partTransform[part] ^ flag);
   }

   /**
    * Number of frames in the group, from the difference of consecutive start indexes.
    */
   public static final int getGroupSize(int group) {
      return groupStart[group + 1] - groupStart[group];
   }

   /**
    * Duration in ticks of the frame at this offset inside the group.
    */
   public static final int getGroupSpan(int group, int offset) {
      return frameTicks[groupStart[group] + offset];
   }

   /**
    * Draws every entry of one frame. Flag 0 places entries from a left edge of x minus
    * groupOffsetX; flag 1 mirrors about x by measuring from a right edge of x plus groupOffsetX
    * and subtracting the item width. With x 50, offset 10, entryX 4 and a 20-pixel image, flag 0
    * draws at 44 and flag 1 at 36, spans that mirror each other around 50. For any other flag no
    * entry is drawn, but the clip is still reset per entry.
    */
   public static final void drawFrame(ImageBank renderer, int group, int frame, int x, int y, int flag) {
      int base = groupStart[group] + frame;
      short frameEnd = frameEntryStart[base + 1];
      int right = x + groupOffsetX[group];
      int left = x - groupOffsetX[group];
      int top = y - groupOffsetY[group];

      for (int cell = frameEntryStart[base]; cell < frameEnd; ++cell) {
         switch (flag) {
            case 0:
               if (entryKind[cell] == 0) {
                  renderer.drawImageFlipped(entryId[cell], left + entryX[cell], top + entryY[cell], flag ^ entryFlip[cell]);
               } else if (entryKind[cell] == 1) {
                  drawPart(renderer, entryId[cell], left + entryX[cell], top + entryY[cell], flag ^ entryFlip[cell]);
                  // After a part is drawn the clip is set to a 128 by 128 area at the origin;
                  // resetClip then runs at the end of every entry.
                  renderer.setClip(0, 0, 128, 128);
               }
               break;
            case 1:
               if (entryKind[cell] == 0) {
                  renderer.drawImageFlipped(entryId[cell], right - imageWidths[entryId[cell]] - entryX[cell], top + entryY[cell], flag ^ entryFlip[cell]);
               } else if (entryKind[cell] == 1) {
                  drawPart(renderer, entryId[cell], right - partWidth[entryId[cell]] - entryX[cell], top + entryY[cell], flag ^ entryFlip[cell]);
                  renderer.setClip(0, 0, 128, 128);
               }
         }

         renderer.resetClip();
      }
   }

   /**
    * Reads the map resource: a header of two block sizes and six per-stage byte sizes, an optional
    * event block, then the stage blocks. A stage of -1 reads all six stages; any other value skips
    * the earlier stages by their byte sizes and stops after the requested one. Failures are
    * swallowed, including any thrown by buildActorTables.
    */
   public static final void loadMap(int stage, boolean loadFlag1, boolean loadFlag2) {
      DataInputStream dataIn = SaveStore.openResource("/m");
      try {
         int block1Size = dataIn.readInt();
         int block2Size = dataIn.readInt();
         int[] stageBlockSizes = new int[6];
         for (int idx = 0; idx < stageBlockSizes.length; ++idx) {
            stageBlockSizes[idx] = dataIn.readInt();
         }

         // Skip first block if not needed
         if (!loadFlag1) {
            dataIn.skip(block1Size);
         }

         // Skip or read event data (second block)
         if (!loadFlag2) {
            dataIn.skip(block2Size);
         } else {
            // For each of the 21 actor types: three bytes, then a count and that many event
            // records appended at eventCursor, with eventOffsets holding where each type's records
            // begin.
            short eventCursor = 0;
            for (int idx = 0; idx < actorWidths.length; ++idx) {
               actorWidths[idx] = dataIn.readByte();
               spawnFlagB[idx] = dataIn.readByte();
               spawnFlagC[idx] = dataIn.readByte();
               eventOffsets[idx] = eventCursor;
               short eventCount = dataIn.readShort();

               for (int evIdx = 0; evIdx < eventCount; ++evIdx) {
                  eventIds[eventCursor + evIdx] = dataIn.readByte();
                  eventImages[eventCursor + evIdx] = dataIn.readShort();
                  eventX[eventCursor + evIdx] = dataIn.readByte();
                  eventY[eventCursor + evIdx] = dataIn.readByte();
               }

               eventCursor = (short)(eventCursor + eventCount);
            }
            eventOffsets[21] = 21;
         }

         // Read or skip stage data for each stage
         short layerCursor = 0;
         for (int idx = 0; idx < 6; ++idx) {
            // When one stage is requested, its layers begin at cursor 0 because no earlier stage
            // adds to layerCursor.
            if (stage == -1 || stage == idx) {
               stageTileSetId[idx] = dataIn.readByte();
               short cols = stageCols[idx] = dataIn.readShort();
               short rows = stageRows[idx] = dataIn.readShort();
               stageOriginX[idx] = dataIn.readShort();
               stageOriginY[idx] = dataIn.readShort();
               stageDefaultSprite[idx] = dataIn.readByte();
               stageFlags[idx] = dataIn.readShort();
               // Every layer map stores one byte per tile of this stage, so both decoders below
               // stop once they have filled cols times rows cells.
               int cellCount = cols * rows;
               stageFirstLayer[idx] = layerCursor;
               short layerCount = dataIn.readShort();
               stageLayerCount[idx] = (byte) layerCount;

               for (int layer = 0; layer < layerCount; ++layer) {
                  byte kind = layerKinds[layerCursor + layer] = dataIn.readByte();
                  boolean visible = layerVisible[layerCursor + layer] = dataIn.readByte() == 1;
                  short layerId = layerIds[layerCursor + layer] = dataIn.readShort();

                  if (kind == 2) {
                     // Run-length data: a non-negative byte b gives b solid cells (value 1), and a
                     // negative byte gives -b open cells (value 0). Bytes 3 then -2 decode to 1,
                     // 1, 1, 0, 0.
                     collisionMaps[layerId] = new byte[cellCount];
                  }

                  if (kind == 2) {
                     byte[] map = collisionMaps[layerId];
                     int pos = 0;
                     do {
                        byte runByte = dataIn.readByte();
                        int runValue = runByte >= 0 ? 1 : 0;
                        int runLength = runValue == 1 ? runByte : -runByte;
                        for (int run = 0; run < runLength; ++run) {
                           map[pos] = (byte) runValue;
                           ++pos;
                        }
                     } while (pos < cellCount);
                  }

                  // Tile layers of kind 0 that are visible carry a code table and then run-length
                  // cells; invisible kind 0 layers read nothing and leave their arrays as they
                  // were.
                  if (kind == 0 && visible) {
                     short pairCount = dataIn.readShort();
                     layerCodeKinds[layerId] = new byte[pairCount];
                     layerCodeValues[layerId] = new byte[pairCount];
                     for (int pair = 0; pair < pairCount; ++pair) {
                        layerCodeKinds[layerId][pair] = dataIn.readByte();
                        layerCodeValues[layerId][pair] = dataIn.readByte();
                     }

                     // Cell codes: a negative byte b writes -b empty cells (-1), a positive byte
                     // writes one cell with code b-1, and a zero byte is followed by a count and a
                     // code plus one for a longer run. Bytes -3, 5, 0, 4, 2 decode to -1, -1, -1,
                     // 4, 1, 1, 1, 1.
                     int pos = 0;
                     layerCells[layerId] = new byte[cellCount];
                     do {
                        byte runByte = dataIn.readByte();
                        if (runByte < 0) {
                           int repeat = runByte * -1;
                           for (int rep = 0; rep < repeat; ++rep) {
                              layerCells[layerId][pos] = -1;
                              ++pos;
                           }
                        } else if (runByte > 0) {
                           layerCells[layerId][pos] = (byte)(runByte - 1);
                           ++pos;
                        } else {
                           byte repeatCount = dataIn.readByte();
                           byte fill = (byte)(dataIn.readByte() - 1);
                           for (int rep = 0; rep < repeatCount; ++rep) {
                              layerCells[layerId][pos] = fill;
                              ++pos;
                           }
                        }
                     } while (pos < cellCount);
                  }
               }

               layerCursor = (short)(layerCursor + layerCount);
            } else {
               // Skipping by the header size keeps the stream aligned on the next stage without
               // parsing this one.
               dataIn.skip(stageBlockSizes[idx]);
            }

            // Stops after the requested stage, so later stage blocks are never read.
            if (idx == stage) {
               break;
            }
         }

         dataIn.close();
         // Rebuilds actor tables for all six slots; a slot with zero rows produces empty tables
         // plus the single right-edge lane entry.
         buildActorTables();
      } catch (Exception e) {
      }
   }

   /**
    * Uses two passes over each stage's actor layer: the first counts cells so the arrays can be
    * sized exactly, the second fills them in the same scan order. Value codes 0 to 20 except 11
    * become actors at tile centres; code 0 is also counted into the trap total; code 11 marks a
    * lane boundary at the tile's left edge. Codes outside 0..20 are ignored.
    */
   private static final void buildActorTables() {
      for (int slot = 0; slot < stageCols.length; ++slot) {
         short cols = stageCols[slot];
         short rows = stageRows[slot];
         int remapIndex = getActorLayerId(slot);
         byte[] indexMap = layerCells[remapIndex];
         byte[] valueMap = layerCodeValues[remapIndex];
         int cellTotal = 0;
         int blankTotal = 0;
         // Starts at 1 to keep a final slot for the map's right edge, added after the fill pass.
         int laneMarks = 1;

         int row;
         int col;
         for (row = 0; row < rows; ++row) {
            int rowBase = row * cols;
            for (col = 0; col < cols; ++col) {
               byte tileCode;
               if ((tileCode = indexMap[col + rowBase]) != -1) {
                  switch (valueMap[tileCode]) {
                     case 0:
                        ++blankTotal;
                        ++cellTotal;
                        break;
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                     case 12:
                     case 13:
                     case 14:
                     case 15:
                     case 16:
                     case 17:
                     case 18:
                     case 19:
                     case 20:
                        ++cellTotal;
                        break;
                     case 11:
                        ++laneMarks;
                  }
               }
            }
         }

         stageActorCount[slot] = cellTotal;
         stageLaneCount[slot] = laneMarks;
         stageTrapCount[slot] = blankTotal;
         stageActorTypes[slot] = new int[cellTotal];
         stageActorXs[slot] = new int[cellTotal];
         stageActorYs[slot] = new int[cellTotal];
         stageLaneXs[slot] = new int[laneMarks];
         int laneFill = 0;
         int cellFill = 0;

         for (row = 0; row < rows; ++row) {
            int rowBase = row * cols;
            for (col = 0; col < cols; ++col) {
               byte tileCode;
               if ((tileCode = indexMap[col + rowBase]) != -1) {
                  byte valueCode;
                  switch (valueCode = valueMap[tileCode]) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                     case 12:
                     case 13:
                     case 14:
                     case 15:
                     case 16:
                     case 17:
                     case 18:
                     case 19:
                     case 20:
                        stageActorTypes[slot][cellFill] = valueCode;
                        // Tile centre in pixels: column 3, row 2 gives (56, 40).
                        stageActorXs[slot][cellFill] = col * 16 + 8;
                        stageActorYs[slot][cellFill++] = row * 16 + 8;
                        break;
                     case 11:
                        stageLaneXs[slot][laneFill++] = col * 16;
                  }
               }
            }
         }

         // The closing boundary is the map width in pixels, so every x on the map is left of some
         // lane boundary.
         stageLaneXs[slot][laneFill] = cols * 16;

         // Bubble sort into ascending x, because markers are collected row by row and can arrive
         // out of x order. Markers at columns 10 and 4 on a 30-column map give 160, 64, 480 before
         // sorting and 64, 160, 480 after.
         for (int i = 0; i < laneMarks - 1; ++i) {
            for (int j = 0; j < laneMarks - 1; ++j) {
               if (stageLaneXs[slot][j] > stageLaneXs[slot][j + 1]) {
                  int swap = stageLaneXs[slot][j];
                  stageLaneXs[slot][j] = stageLaneXs[slot][j + 1];
                  stageLaneXs[slot][j + 1] = swap;
               }
            }
         }
      }
   }

   /**
    * Each stage owns three consecutive layer ids: front 3s, actor 3s+1 and back 3s+2, so stage 2
    * uses 6, 7 and 8; slots outside 0..5 give -1.
    */
   private static final int getBackLayerId(int slot) {
      switch (slot) {
         case 0: return 2;
         case 1: return 5;
         case 2: return 8;
         case 3: return 11;
         case 4: return 14;
         case 5: return 17;
         default: return -1;
      }
   }

   private static final int getFrontLayerId(int slot) {
      switch (slot) {
         case 0: return 0;
         case 1: return 3;
         case 2: return 6;
         case 3: return 9;
         case 4: return 12;
         case 5: return 15;
         default: return -1;
      }
   }

   private static final int getActorLayerId(int slot) {
      switch (slot) {
         case 0: return 1;
         case 1: return 4;
         case 2: return 7;
         case 3: return 10;
         case 4: return 13;
         case 5: return 16;
         default: return -1;
      }
   }

   /**
    * Stage slot s uses collision map s; other slots give -1.
    */
   private static final int getCollisionMapId(int slot) {
      switch (slot) {
         case 0: return 0;
         case 1: return 1;
         case 2: return 2;
         case 3: return 3;
         case 4: return 4;
         case 5: return 5;
         default: return -1;
      }
   }

   /**
    * Only stages 0 to 5 are handled; any other value changes nothing. The stage must already be
    * loaded by loadMap so its actor and lane tables exist.
    */
   public static final void loadStage(int stage, StageScreen screen) {
      int index;
      switch (stage) {
         case 0: index = 0; break;
         case 1: index = 1; break;
         case 2: index = 2; break;
         case 3: index = 3; break;
         case 4: index = 4; break;
         case 5: index = 5; break;
         default: index = -1;
      }

      if (index != -1) {
         applyStageState(index);
         buildStageActors(stage, index, screen);
      }
   }

   /**
    * Copies the stage's counts and sizes into the current-stage fields; actorTotal reserves five
    * slots beyond the placed actors for reused projectiles. A 40 by 12 tile map gives
    * mapCameraMaxX 640 - 128 - 50 = 462 and mapViewY 192 - 88 = 104.
    */
   private static final void applyStageState(int index) {
      actorTotal = stageActorCount[index] + 5;
      trapCount = stageTrapCount[index];
      laneCount = stageLaneCount[index];
      laneXs = stageLaneXs[index];
      tilesWide = stageCols[index];
      tilesHigh = stageRows[index];
      mapCameraMaxX = tilesWide * 16 - 128 - 50;
      mapViewY = tilesHigh * 16 - 88;
      backLayerId = getBackLayerId(index);
      frontLayerId = getFrontLayerId(index);
      stageIndex = getCollisionMapId(index);
   }

   /**
    * Creates one actor per placed cell, choosing the constructor by cell type: type 0 also goes
    * into the trap pool, types 6 to 10 mark their tile in the collision map with 2, type 12 reuses
    * or creates the hero, and types 18 to 20 compete for the boss slot. Type 1 and unknown types
    * leave a null slot. StageScreen.hero must be non-null after the loop, coming either from a
    * type 12 cell or an earlier stage.
    */
   private static final void buildStageActors(int stage, int index, StageScreen screen) {
      int[] cellTypes = stageActorTypes[index];
      int[] cellXs = stageActorXs[index];
      int[] cellYs = stageActorYs[index];
      int cellLimit = actorTotal - 5;

      screen.trapCount = trapCount;
      screen.actorCount = actorTotal;
      Lemming[] actors = new Lemming[actorTotal];
      Lemming[] pooled = null;
      // The pool is sized by trapCount, which counts exactly the type 0 cells, so pooledIndex
      // never runs past it.
      if (trapCount > 0) {
         pooled = new Lemming[trapCount];
      }

      StageScreen.boss = null;
      int pooledIndex = 0;

      for (int idx = 0; idx < cellLimit; ++idx) {
         Lemming lemming = null;

         switch (cellTypes[idx]) {
            case 0:
               lemming = new Lemming((byte) 12, 0);
               pooled[pooledIndex++] = lemming;
               break;
            case 2:
            case 3:
            case 4:
            case 5:
               lemming = new Lemming((byte) 9, cellTypes[idx]);
               break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
               lemming = new Lemming((byte) 10, cellTypes[idx]);
               // Writes into the current stage's collision map, so applyStageState must have set
               // stageIndex and tilesWide first, as loadStage does.
               setTileAt(cellXs[idx], cellYs[idx], (byte) 2);
               break;
            case 12:
               // An existing hero is kept across stages only if its role still matches the chosen
               // hero role; otherwise a new one is built and stored.
               if (StageScreen.hero != null && StageScreen.hero.role == GameCanvas.heroRole) {
                  lemming = StageScreen.hero;
               } else {
                  switch (GameCanvas.heroRole) {
                     case 0:
                        lemming = new Lemming((byte) 0, 12);
                        lemming.health = Lemming.maxHealth[0];
                        break;
                     case 6:
                        lemming = new Lemming((byte) 6, 18);
                        lemming.health = Lemming.maxHealth[0];
                  }

                  StageScreen.hero = lemming;
               }
               lemming.setFacing((byte) 4);
               break;
            case 13:
               lemming = new Lemming((byte) 1, 13);
               break;
            case 14:
               lemming = new Lemming((byte) 2, 14);
               break;
            case 15:
               lemming = new Lemming((byte) 3, 15);
               break;
            case 16:
               lemming = new Lemming((byte) 4, 16);
               break;
            case 17:
               lemming = new Lemming((byte) 5, 17);
               break;
            case 18:
               lemming = new Lemming((byte) 6, 18);
               // Keeps the highest boss role seen: a role 8 actor replaces a role 6 one, but not
               // the other way round.
               if (StageScreen.boss == null || StageScreen.boss.role < 6) {
                  StageScreen.boss = lemming;
               }
               break;
            case 19:
               lemming = new Lemming((byte) 7, 19);
               if (StageScreen.boss == null || StageScreen.boss.role < 7) {
                  StageScreen.boss = lemming;
               }
               break;
            case 20:
               lemming = new Lemming((byte) 8, 20);
               if (StageScreen.boss == null || StageScreen.boss.role < 8) {
                  StageScreen.boss = lemming;
               }
         }

         if (lemming != null) {
            lemming.posX = cellXs[idx];
            lemming.posY = cellYs[idx];
            lemming.lane = 0;

            // Lane number is the count of boundaries strictly left of the actor; with boundaries
            // 64, 160, 480 an actor at x 100 gets lane 1.
            for (int lane = 0; lane < laneCount; ++lane) {
               if (lemming.posX > laneXs[lane]) {
                  ++lemming.lane;
               }
            }
         }

         actors[idx] = lemming;
      }

      StageScreen.hero.lane = -1;
      // The projectile pool lives on the screen, so the same five objects carry over between
      // stages instead of being rebuilt.
      if (screen.projectiles == null) {
         screen.projectiles = new Lemming[5];
      }

      for (int idx = cellLimit; idx < actorTotal; ++idx) {
         if (screen.projectiles[idx - cellLimit] == null) {
            screen.projectiles[idx - cellLimit] = new Lemming((byte) 11, 1);
         }

         actors[idx] = screen.projectiles[idx - cellLimit];
         // Each reused projectile starts flagged removed and parked off the map at (-10, 1000).
         actors[idx].removed = true;
         actors[idx].posX = -10;
         actors[idx].posY = 1000;
      }

      screen.traps = pooled;
      screen.actors = actors;
   }

   /**
    * Draws the 16-pixel tiles that cover a 128 by 128 view, starting at tile (tileX0, tileY0) and
    * shifted left and up by offX and offY. With offX 5 columns land at -5, 11, ..., 123, nine in
    * all. Rows are indexed with tilesWide, so the layer must belong to the current stage, and
    * callers must keep the visible tiles inside the map since indexes are not checked.
    */
   public static final void drawTileLayer(ImageBank renderer, int layerId, int tileX0, int tileY0, int offX, int offY, int liftY) {
      byte[] indexMap = layerCells[layerId];
      byte[] valueMap = layerCodeValues[layerId];
      byte[] kindMap = layerCodeKinds[layerId];

      int rowY = -offY;
      int rowIndex = tileY0;
      while (rowY < 128) {
         int colX = -offX;
         int rowBase = tilesWide * rowIndex;
         int colIndex = tileX0;

         while (colX < 128) {
            byte tileCode;
            if ((tileCode = indexMap[colIndex + rowBase]) != -1) {
               // Code kind 0 treats the value as an image id; kind 9 treats it as an event record
               // and uses its image and x/y offsets; other kinds draw nothing.
               switch (kindMap[tileCode]) {
                  case 0:
                     // The screen shake offsets move every tile, and liftY raises the whole layer.
                     renderer.drawImage(valueMap[tileCode], colX + StageScreen.shakeX, rowY + StageScreen.shakeY - liftY);
                     break;
                  case 9: {
                     byte value = valueMap[tileCode];
                     renderer.drawImage(eventImages[value], colX + eventX[value] + StageScreen.shakeX, rowY + eventY[value] - liftY + StageScreen.shakeY);
                     break;
                  }
               }
            }

            colX += 16;
            ++colIndex;
         }

         rowY += 16;
         ++rowIndex;
      }
   }

   public static final int minInt(int a, int b) {
      return a > b ? b : a;
   }

   public static final int maxInt(int a, int b) {
      return a > b ? a : b;
   }

   public static final int absInt(int a) {
      return a < 0 ? -a : a;
   }

   /**
    * Tests 2 rows of width+1 sample points, 16 pixels apart, around (x, y). For width 2 at (100,
    * 50) it tests x 84, 100, 116 at y 47 and 52; any blocked point fails. While the boss is dying
    * every position passes. useScrollBounds picks the screen's scroll limits instead of its fixed
    * bounds as the allowed x range.
    */
   public static final boolean canOccupy(int actorType, int x, int y, StageScreen screen, boolean useScrollBounds) {
      if (screen.bossDying) {
         return true;
      }

      byte actorWidth = actorWidths[actorType];
      int startX = x - actorWidth * 16 / 2;
      int startY = y - 3;
      int boundLeft;
      int boundRight;

      if (useScrollBounds) {
         boundLeft = screen.scrollLeft;
         boundRight = screen.scrollRight;
      } else {
         boundLeft = screen.leftBound;
         boundRight = screen.rightBound;
      }

      for (int row = 0; row < 2; ++row) {
         for (int col = 0; col <= actorWidth; ++col) {
            if (!isWalkableAt(startX, startY, screen, boundLeft, boundRight)) {
               return false;
            }

            startX += 16;
         }

         startX = x - actorWidth * 16 / 2;
         startY += 5;
      }

      return true;
   }

   /**
    * Points that are negative, outside the x bounds or past the map edge are blocked. Cell 0 is
    * open, cell 1 solid, and any other value blocks only rows 5 to 9 within the tile: y 37 (37 mod
    * 16 = 5) is blocked, y 42 (remainder 10) is open.
    */
   private static boolean isWalkableAt(int px, int py, StageScreen screen, int minX, int maxX) {
      if (px >= 0 && py >= 0 && px >= minX && px <= maxX) {
         int cellX = px / 16;
         int cellY = py / 16;

         if (cellX >= tilesWide || cellY >= tilesHigh) {
            return false;
         }

         switch (collisionMaps[stageIndex][cellX + cellY * tilesWide]) {
            case 0: return true;
            case 1: return false;
            default:
               int inner;
               if ((inner = py % 16) >= 5 && inner < 10) {
                  return false;
               }

               return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Uses the current stage's collision map and width; the position must lie on the map, as it is
    * not range-checked.
    */
   public static final void setTileAt(int x, int y, byte value) {
      int cellX = x / 16;
      int cellY = y / 16;
      collisionMaps[stageIndex][cellX + cellY * tilesWide] = value;
   }

   /**
    * Subtracts character '0' from each character, so "4523" gives 4, 5, 2, 3; other characters
    * give values outside 0..9.
    */
   public static final byte[] parseDigits(String text) {
      int length;
      byte[] digits = new byte[length = text.length()];
      int pos = length;
      while (--pos >= 0) {
         digits[pos] = (byte)(text.charAt(pos) - 48);
      }
      return digits;
   }

   /**
    * Reads the scene resource in a fixed order: scene headers, track span counts, spans, parts,
    * motion rows, text settings, shapes, then path points. Each count is turned into a running
    * total stored one slot ahead, building the start arrays whose slot 0 stays 0. Byte casts on
    * the scene and path totals require them to stay under 128. A read failure ends loading
    * quietly, as in loadTables.
    */
   public static final void loadSprites() {
      DataInputStream dataIn = SaveStore.openResource("/u");
      try {
         int animTotal = 0;

         for (int idx = 0; idx < animFrameCount.length; ++idx) {
            animFrameCount[idx] = dataIn.readShort();
            animDelay[idx] = dataIn.readShort();
            animPeriod[idx] = dataIn.readShort();
            animTotal += dataIn.readByte();
            sceneTrackStart[idx + 1] = (byte) animTotal;
         }

         int stepTotal = 0;

         // Fixed at 70 tracks and, below, 39 paths: one less than the start arrays they fill.
         for (int idx = 0; idx < 70; ++idx) {
            stepTotal += dataIn.readByte();
            trackSpanStart[idx + 1] = (short) stepTotal;
         }

         int hitTotal = 0;
         for (int idx = 0; idx < spanFirstTick.length; ++idx) {
            spanFirstTick[idx] = dataIn.readShort();
            spanTicks[idx] = dataIn.readShort();
            hitTotal += dataIn.readByte();
            spanPartStart[idx + 1] = (short) hitTotal;
         }

         for (int idx = 0; idx < scenePartX.length; ++idx) {
            scenePartX[idx] = dataIn.readShort();
            scenePartY[idx] = dataIn.readShort();
            scenePartFlag[idx] = dataIn.readByte();
            scenePartKind[idx] = dataIn.readByte();
            scenePartValue[idx] = dataIn.readShort();
            scenePartMotion[idx] = dataIn.readByte();
         }

         for (int idx = 0; idx < motionFrame.length; ++idx) {
            motionFrame[idx] = dataIn.readByte();
            motionPath[idx] = dataIn.readByte();
            motionMode[idx] = dataIn.readByte();
            motionX[idx] = dataIn.readShort();
            motionY[idx] = dataIn.readByte();
         }

         for (int idx = 0; idx < textLengths.length; ++idx) {
            textLengths[idx] = dataIn.readInt();
            textWrapWidths[idx] = dataIn.readByte();
            textSpacing[idx] = dataIn.readByte();
            textIndex[idx] = dataIn.readByte();
            textFontIndex[idx] = dataIn.readByte();
         }

         for (int idx = 0; idx < shapeColors.length; ++idx) {
            shapeColors[idx] = dataIn.readInt();
            shapePaths[idx] = dataIn.readByte();
            shapeTypes[idx] = dataIn.readByte();
         }

         int pointTotal = 0;
         for (int idx = 0; idx < 39; ++idx) {
            byte pointCount = dataIn.readByte();

            for (int p = 0; p < pointCount; ++p) {
               pointX[p + pointTotal] = dataIn.readShort();
               pointY[p + pointTotal] = dataIn.readShort();
            }

            pointTotal += pointCount;
            pathStarts[idx + 1] = (byte) pointTotal;
         }

         dataIn.close();
      } catch (Exception e) {
      }
   }

   /**
    * Walks the scene exactly as runAnimation does but draws nothing, and reports whether any part
    * active at this time has kind 3 and value 125. Its calls to setBasePosition overwrite the
    * shared draw offsets; runAnimation calls it only after it has already used them for the
    * current part.
    */
   public static final boolean isAtHoldEnd(int sceneIndex, int time, int x, int y, boolean loop) {
      boolean hit = false;
      if (loop) {
         time %= animPeriod[sceneIndex];
      }

      byte firstStep = sceneTrackStart[sceneIndex];
      byte lastStep = sceneTrackStart[sceneIndex + 1];

      for (int step = lastStep; --step >= firstStep; ) {
         int span;
         if ((span = findSpanIndex(time, trackSpanStart[step], trackSpanStart[step + 1])) >= 0) {
            short spanStart = spanPartStart[span];
            short spanEnd = spanPartStart[span + 1];
            int localX = time - spanFirstTick[span];
            short spanY = spanTicks[span];

            for (int part = spanEnd; --part >= spanStart; ) {
               short partA = scenePartX[part];
               short partB = scenePartY[part];
               byte kindB = scenePartKind[part];
               short value = scenePartValue[part];
               setBasePosition(partA, partB, scenePartMotion[part], localX, spanY);

               if (kindB == 3 && value == 125) {
                  hit = true;
               }
            }
         }
      }

      return hit;
   }

   /**
    * Draws every part active at this time, going through tracks and parts from last to first, so
    * lower-indexed parts are drawn later and end up on top. Returns -1 normally, 0 when a kind 3
    * part with value 125 is active, and for value 124 the number of ticks until such a part
    * becomes active, so if it appears 3 ticks later the result is 3. With loop set, time is
    * wrapped into the scene period first.
    */
   public static final byte runAnimation(ImageBank renderer, int sceneIndex, int time, int x, int y, boolean loop) {
      byte result = -1;
      if (loop) {
         time %= animPeriod[sceneIndex];
      }

      byte firstStep = sceneTrackStart[sceneIndex];
      byte lastStep = sceneTrackStart[sceneIndex + 1];

      for (int step = lastStep; --step >= firstStep; ) {
         int span;
         if ((span = findSpanIndex(time, trackSpanStart[step], trackSpanStart[step + 1])) >= 0) {
            short spanStart = spanPartStart[span];
            short spanEnd = spanPartStart[span + 1];
            // Time relative to the span start, used both as the motion frame and as the group
            // animation time.
            int localX = time - spanFirstTick[span];
            short spanY = spanTicks[span];

            for (int part = spanEnd; --part >= spanStart; ) {
               short partA = scenePartX[part];
               short partB = scenePartY[part];
               byte kindA = scenePartFlag[part];
               byte kindB = scenePartKind[part];
               short value = scenePartValue[part];
               byte flag = scenePartMotion[part];
               setBasePosition(partA, partB, flag, localX, spanY);
               int drawX = drawOffsetX + x;
               int drawY = drawOffsetY + y;

               // Part kinds: 0 whole image, 1 sprite part, 3 frame group or control values, 15
               // text, 16 shape; the flag byte is passed as the draw transform or text flags.
               switch (kindB) {
                  case 0:
                     renderer.resetClip();
                     renderer.drawImageFlipped(value, drawX, drawY, kindA);
                     break;
                  case 1:
                     drawPart(renderer, value, drawX, drawY, kindA);
                     break;
                  case 3:
                     if (value == 124) {
                        result = 0;

                        do {
                           ++result;
                        } while (!isAtHoldEnd(sceneIndex, time + result, x, y, loop));
                     } else if (value == 125) {
                        result = 0;
                     } else {
                        renderer.resetClip();
                        drawFrameAtTime(renderer, value, getGroupTime(flag, localX, spanY, value), drawX, drawY, kindA);
                     }
                     break;
                  case 15:
                     drawText(renderer, value, drawX, drawY, kindA);
                     break;
                  case 16:
                     renderer.resetClip();
                     drawShape(renderer, value, drawX, drawY);
               }
            }
         }
      }

      return result;
   }

   /**
    * Chooses the time passed to drawFrameAtTime. Without a motion row, or with frame mode 0, a
    * looping group gets the raw time and a non-looping one is clamped to its last tick: groupTicks
    * 10 and time 14 give 9. A negative mode fixes the time at -mode-1, so -3 gives 2. A positive
    * mode looks the time up in frameList, returning the raw time past the list's end.
    */
   public static final int getGroupTime(int motionRow, int time, int unused, int group) {
      if (motionRow < 0) {
         if (groupLoops[group]) {
            return time;
         }

         if (time >= groupTicks[group]) {
            return groupTicks[group] - 1;
         }

         return time;
      } else {
         int frameMode;
         if ((frameMode = motionFrame[motionRow]) == 0) {
            if (groupLoops[group]) {
               return time;
            }

            if (time >= groupTicks[group]) {
               return groupTicks[group] - 1;
            }

            return time;
         } else if (frameMode < 0) {
            return -frameMode - 1;
         } else {
            --frameMode;
            byte listStart = frameListStart[frameMode];

            if (time >= frameListStart[frameMode + 1] - listStart) {
               return time;
            }

            return frameList[listStart + time];
         }
      }
   }

   /**
    * Draws shape types from the shape's path points, offset by (x, y): 0 outline rectangle and 1
    * filled rectangle from the first two points in either order, 2 open polyline through all
    * points, 3 filled polygon, 4 single line between the first two points. Points (10, 5) and (2,
    * 9) give a rectangle at (2, 5) of size 8 by 4.
    */
   public static final void drawShape(ImageBank renderer, int shape, int x, int y) {
      int color = shapeColors[shape];
      byte kind = shapePaths[shape];
      byte flags = shapeTypes[shape];
      byte pointStart = pathStarts[kind];
      int pointEnd = pathStarts[kind + 1];
      renderer.setArgbColor(color);
      int p;

      switch (flags) {
         case 0: {
            short x1 = pointX[pointStart];
            short y1 = pointY[pointStart];
            short x2 = pointX[pointStart + 1];
            short y2 = pointY[pointStart + 1];
            // The outline size is one less than the fill size, so both shape types use the same
            // two corner points.
            renderer.drawRect(minInt(x1, x2) + x, minInt(y1, y2) + y, absInt(x1 - x2) - 1, absInt(y1 - y2) - 1);
            break;
         }
         case 1: {
            short x1 = pointX[pointStart];
            short y1 = pointY[pointStart];
            short x2 = pointX[pointStart + 1];
            short y2 = pointY[pointStart + 1];
            renderer.fillRect(minInt(x1, x2) + x, minInt(y1, y2) + y, absInt(x1 - x2), absInt(y1 - y2));
            break;
         }
         case 2:
            // The polyline does not close: n points give n-1 segments.
            --pointEnd;
            for (p = pointStart; p < pointEnd; ++p) {
               renderer.drawLine(pointX[p] + x, pointY[p] + y, pointX[p + 1] + x, pointY[p + 1] + y);
            }
            break;
         case 3:
            drawPolygon(renderer, pointX, pointY, pointStart, pointEnd - pointStart, x, y);
            break;
         case 4:
            renderer.drawLine(pointX[pointStart] + x, pointY[pointStart] + y, pointX[pointStart + 1] + x, pointY[pointStart + 1] + y);
      }
   }

   /**
    * On first use the text is wrapped with its font, trailing spaces and newlines are trimmed from
    * each line, and the result is cached, so later calls skip wrapping. A wrap width of 0 means no
    * limit, and a spacing of 0 means the font's height. Each line is drawn with the given flags
    * and y moves down by the spacing.
    */
   public static final void drawText(ImageBank renderer, int textId, int x, int y, int flags) {
      if (cachedLines[textId] == null) {
         String source = dialogTexts[textIndex[textId]];
         int wrapWidth;
         if ((wrapWidth = textWrapWidths[textId]) == 0) {
            wrapWidth = Integer.MAX_VALUE;
         }

         TextFont font = fonts[textFontIndex[textId]];
         cachedLines[textId] = font.wrapText(source.toCharArray(), wrapWidth);

         String[] wrapped = cachedLines[textId];

         for (int line = 0; line < wrapped.length; ++line) {
            String text;
            int length = (text = wrapped[line]).length();

            while (length > 0 &&
                  (text.charAt(length - 1) == ' ' ||
                   text.charAt(length - 1) == '\n')) {
               --length;
            }

            if (length != text.length()) {
               wrapped[line] = text.substring(0, length);
            }
         }
      }

      String[] lines = cachedLines[textId];
      byte spacing = textSpacing[textId];
      TextFont font = fonts[textFontIndex[textId]];
      if (spacing == 0) {
         spacing = font.height;
      }

      for (int line = 0; line < lines.length; ++line) {
         font.drawAligned(renderer, x, y, lines[line], (byte) flags);
         y += spacing;
      }
   }

   /**
    * Fills a polygon of count points starting at start, offset by (offX, offY), in two steps:
    * edges are built and ordered, then filled row by row.
    */
   public static final void drawPolygon(ImageBank renderer, short[] xs, short[] ys, int start, int count, int offX, int offY) {
      originX = offX;
      originY = offY;
      buildScanEdges(start, count, xs, ys);
      fillScanEdges(renderer);
   }

   /**
    * Builds one edge per point pair, the last closing back to the first. Each edge holds four
    * ints: minimum y, maximum y, x at maximum y, and a value that is 0 for a horizontal edge and
    * MAX_VALUE for a vertical one. For (0,0) to (8,4) the edge is 0, 4, x 8, with a stored step of
    * -(8<<10)/4 = -2048: x drops by 2 for each row up, from 8 to 0.
    */
   public static final void buildScanEdges(int start, int count, short[] xs, short[] ys) {
      // Scratch buffers grow only when a polygon has more points than any before; smaller polygons
      // reuse them.
      if (edgeData == null || edgeData.length < count << 2) {
         // Scratch buffers for polygon edge scanning.
         edgeData = new int[count << 2];
         edgeSlopes = new int[count];
         activeEdges = new int[count << 2];
         readyEdges = new int[count << 2];
      }

      edgeIndex = 0;
      edgeMaxY = 0;
      insertIndex = 0;
      edgeLastX = 0;
      edgeScanY = 0;
      readyEdgeCount = 0;
      edgeParity = 1;
      edgeStepIndex = -1;
      edgeTotal = count;
      edgeCount = edgeTotal;

      for (edgeIndex = 0; edgeIndex < edgeCount; ++edgeIndex) {
         int slot = edgeIndex << 2;
         int cur = edgeIndex + start;

         if (edgeIndex < edgeCount - 1) {
            int next = edgeIndex + 1 + start;
            if (ys[edgeIndex + start] <= ys[next]) {
               edgeData[slot] = ys[cur];
               edgeData[slot + 1] = ys[next];
               edgeData[slot + 2] = xs[next];
               tmpDelta = xs[next] - xs[cur];
            } else {
               edgeData[slot] = ys[next];
               edgeData[slot + 1] = ys[cur];
               edgeData[slot + 2] = xs[cur];
               tmpDelta = xs[cur] - xs[next];
            }
         } else if (ys[cur] <= ys[start]) {
            edgeData[slot] = ys[cur];
            edgeData[slot + 1] = ys[start];
            edgeData[slot + 2] = xs[start];
            tmpDelta = xs[start] - xs[cur];
         } else {
            edgeData[slot] = ys[start];
            edgeData[slot + 1] = ys[cur];
            edgeData[slot + 2] = xs[cur];
            tmpDelta = xs[cur] - xs[start];
         }

         tmpWidth = edgeData[slot + 1] - edgeData[slot];

         if (tmpDelta == 0) {
            edgeData[slot + 3] = Integer.MAX_VALUE;
         } else {
            edgeData[slot + 3] = (tmpWidth << 10) / tmpDelta;
         }

         if (tmpWidth != 0) {
            edgeSlopes[edgeIndex] = -(tmpDelta << 10) / tmpWidth;
         }
      }

      // Horizontal edges are dropped; the rest go into activeEdges by insertion, edges with a
      // larger maximum y first and, among those, smaller x first.
      int sorted = 0;

      for (int e = 0; e < count; ++e) {
         insertIndex = 0;
         int slot = e << 2;

         if (edgeData[slot + 3] == 0) {
            --edgeTotal;
         } else {
            if (sorted == 0) {
               activeEdges[0] = edgeData[slot];
               activeEdges[1] = edgeData[slot + 1];
               activeEdges[2] = edgeData[slot + 2];
               activeEdges[3] = edgeSlopes[e];
            } else {
               int startY = edgeData[slot + 1];

               for (int k = (insertIndex << 2) + 1; startY < activeEdges[k] && insertIndex < sorted; k += 4) {
                  ++insertIndex;
               }

               int startX = edgeData[slot + 2];

               for (int m = (insertIndex << 2) + 1; startX > activeEdges[m + 1] && startY <= activeEdges[m] && insertIndex < sorted; m += 4) {
                  ++insertIndex;
               }

               // Shifts entries one slot right, down to the insert position, to open a gap for the
               // new edge.
               edgeCount = count - 1;

               while (edgeCount > insertIndex) {
                  int dst = edgeCount << 2;
                  int src = edgeCount - 1 << 2;
                  System.arraycopy(activeEdges, src, activeEdges, dst, 4);
                  --edgeCount;
               }

               int dst = insertIndex << 2;
               System.arraycopy(edgeData, slot, activeEdges, dst, 3);
               activeEdges[dst + 3] = edgeSlopes[e];
            }

            ++sorted;
         }
      }

      // Scanning starts at the largest maximum y (the bottom row) and moves upward, so only edges
      // whose bottom lies on that row start out ready.
      int total = edgeTotal;
      edgeMaxY = activeEdges[1];
      int slotIndex = 5;

      for (int scan = 1; scan < total; ++scan) {
         if (edgeMaxY < activeEdges[slotIndex]) {
            edgeMaxY = activeEdges[slotIndex];
         }

         slotIndex += 4;
      }

      edgeScanY = edgeMaxY;
      readyEdgeCount = 0;
      int xIndex = 2;

      for (int e = 0; e < total; ++e) {
         // Start x values become 10-bit fixed point, matching the slopes added per row.
         activeEdges[xIndex] <<= 10;
         xIndex += 4;
      }

      for (edgeCount = 0; edgeCount < total; ++edgeCount) {
         int slot = edgeCount << 2;

         if (activeEdges[slot + 1] == edgeScanY) {
            int dst = readyEdgeCount << 2;
            System.arraycopy(activeEdges, slot, readyEdges, dst, 4);
            ++readyEdgeCount;
         }
      }
   }

   /**
    * Fills row by row from the bottom up, using even-odd pairing of the ready edges in x order:
    * the first x opens a span and the second closes and draws it, so ready xs 3 and 9 draw a line
    * from 3 to 9. After each row, y moves up one, slopes are added to x, edges whose top is
    * reached are removed by moving the last edge into their slot, edges starting on the new row
    * are added, and an insertion sort restores x order. It ends once no edges are ready.
    */
   public static final void fillScanEdges(ImageBank renderer) {
      if (readyEdgeCount == 0) {
         return;
      }

      while (readyEdgeCount != 0) {
         int xIndex = (edgeStepIndex + 1 << 2) + 2;

         while (edgeStepIndex < readyEdgeCount - 1) {
            int x = readyEdges[xIndex] >> 10;
            // Parity starts at 1 for each row, so lines are drawn only on the second, fourth and
            // later edges.
            if (edgeParity == 0) {
               renderer.drawLine(edgeLastX + originX, edgeScanY + originY, x + originX, edgeScanY + originY);
            }

            edgeLastX = x;
            ++edgeStepIndex;
            xIndex += 4;
            edgeParity = 1 - edgeParity;
         }

         if (edgeStepIndex == readyEdgeCount - 1) {
            edgeStepIndex = -1;
            edgeParity = 1;
            edgeLastX = 0;
            --edgeScanY;

            for (edgeCount = 0; edgeCount < readyEdgeCount; ++edgeCount) {
               int slot = edgeCount << 2;
               readyEdges[slot + 2] = readyEdges[slot + 2] + readyEdges[slot + 3];
            }

            for (edgeCount = readyEdgeCount - 1; edgeCount >= 0; --edgeCount) {
               if (edgeScanY <= readyEdges[edgeCount << 2]) {
                  int last = readyEdgeCount - 1 << 2;
                  int cur = edgeCount << 2;

                  if (last != cur) {
                     System.arraycopy(readyEdges, last, readyEdges, cur, 4);
                  }

                  --readyEdgeCount;
               }
            }

            for (edgeCount = 0; edgeCount < edgeTotal; ++edgeCount) {
               int slot = edgeCount << 2;

               if (activeEdges[slot + 1] == edgeScanY) {
                  int dst = readyEdgeCount << 2;
                  System.arraycopy(activeEdges, slot, readyEdges, dst, 4);
                  ++readyEdgeCount;
               }
            }

            for (edgeCount = 0; edgeCount <= readyEdgeCount - 1; ++edgeCount) {
               int slot = edgeCount << 2;
               int x = readyEdges[slot + 2];
               int pos = 2;

               for (edgeIndex = 0; x >= readyEdges[pos] && edgeIndex < edgeCount; pos += 4) {
                  ++edgeIndex;
               }

               if (edgeIndex != edgeCount) {
                  System.arraycopy(readyEdges, slot, tmpPair, 0, 4);
                  System.arraycopy(readyEdges, edgeIndex << 2, readyEdges, edgeIndex + 1 << 2, edgeCount - edgeIndex << 2);
                  int dst = edgeIndex << 2;
                  System.arraycopy(tmpPair, 0, readyEdges, dst, 4);
               }
            }
         }
      }
   }

   /**
    * Binary search over spans [lo, hi) that are sorted by start tick and do not overlap; returns
    * the span with start <= time <= start+ticks-1, or -1. For spans (0,5), (5,5), (12,3), time 7
    * finds span 1 and time 10 falls in the gap and gives -1.
    */
   public static final int findSpanIndex(int time, int lo, int hi) {
      int low = lo;
      int high = hi - 1;

      while (low <= high) {
         int mid = low + high >> 1;
         short midStart = spanFirstTick[mid];

         if (midStart + spanTicks[mid] - 1 < time) {
            low = mid + 1;
         } else {
            if (midStart <= time) {
               return mid;
            }

            high = mid - 1;
         }
      }

      return -1;
   }

   /**
    * Sets the shared draw offsets. No motion row gives the base position. Mode 0 steps one path
    * point per frame, falling back to the base outside the path. Other modes spread the path over
    * the whole span with 10-bit interpolation: 3 points, span 5 ticks, frame 3 gives scaled
    * 3072*2/4 = 1536, segment 1, fraction 512, halfway between points 1 and 2. A single point or a
    * span of one tick uses the first point.
    */
   public static final void setBasePosition(int baseX, int baseY, int motionRow, int frame, int spanTicks) {
      if (motionRow < 0) {
         drawOffsetX = baseX;
         drawOffsetY = baseY;
      } else {
         byte mode;
         if ((mode = motionMode[motionRow]) == 0) {
            byte path = motionPath[motionRow];
            byte listStart = pathStarts[path];

            if (frame >= 0 && frame < pathStarts[path + 1] - listStart) {
               int pointIdx = listStart + frame;
               drawOffsetY = baseY + motionY[motionRow] + pointY[pointIdx];
               drawOffsetX = baseX + motionX[motionRow] + pointX[pointIdx];
            } else {
               drawOffsetX = baseX;
               drawOffsetY = baseY;
            }
         } else {
            byte path = motionPath[motionRow];
            byte listStart = pathStarts[path];
            byte listEnd = pathStarts[path + 1];

            if (listStart == listEnd) {
               drawOffsetX = baseX;
               drawOffsetY = baseY;
            } else if (listStart != listEnd - 1 && spanTicks > 1) {
               int pointSpan = listEnd - listStart;
               int scaled;
               int segment = (scaled = (frame << 10) * (pointSpan - 1) / (spanTicks - 1)) >> 10;
               int fraction = scaled - (segment << 10);
               int first;
               // On the last segment both ends are the final point, so the final frame lands
               // exactly on it without reading past the path.
               int second = (first = segment + listStart) == listStart + pointSpan - 1 ? first : first + 1;
               short x1 = pointX[first];
               short x2 = pointX[second];
               short y1 = pointY[first];
               short y2 = pointY[second];
               drawOffsetX = baseX + (x1 * (1024 - fraction) + x2 * fraction >> 10) + motionX[motionRow];
               drawOffsetY = baseY + (y1 * (1024 - fraction) + y2 * fraction >> 10) + motionY[motionRow];
            } else {
               drawOffsetX = baseX + pointX[listStart] + motionX[motionRow];
               drawOffsetY = baseY + pointY[listStart] + motionY[motionRow];
            }
         }
      }
   }
}

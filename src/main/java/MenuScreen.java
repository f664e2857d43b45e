/**
 * Runs every screen that is not live gameplay: boot and stage loading, the intro slide,
 * press-any-key, the main, pause, difficulty, stage, character and settings menus, high scores,
 * name entry, scrolling story text and game over. The game's screenIndex picks the branch in
 * enter, update and paint. enter sets this object's fields for the new screen, update reads key
 * edges and calls switchScreen, and paint draws from those same fields. keyPressed and keyReleased
 * fill bit masks between frames, and each update must end by latching them so edges work on the
 * next frame. The static chapter and step index sceneOrder, the list of screens a new or continued
 * game visits in turn.
 */
public final class MenuScreen implements ImageCallback
{
  private final GameCanvas game;
  /**
   * Keys currently down, one bit each as set by keyPressed: 1, 2, 4, 8, 16, 32, 64. A bit is
   * cleared only by latchKeys after its release is seen.
   */
  private int keyBits;
  /**
   * Bits of keys released since the last update. They are applied at the end of update, so a press
   * and release inside one frame still counts as held for that frame.
   */
  private int releasedKeys;
  /**
   * keyBits as they stood at the end of the previous update, used by isJustPressed to find edges.
   */
  private int prevKeyBits;
  private final int fontHeight;
  private final String[] storyTexts;
  /**
   * One row per character choice, indexed by cursor 0 or 1. Each entry is a frame group id, and
   * handleCharacterSelect plays them in turn while that character is shown.
   */
  public static final int[][] characterAnims = {{13, 3, 7, 7, 11}, {61, 63, 58, 65}};
  /**
   * Each row is a chapter: the screen ids visited in order, with step as the index. Start Game
   * uses row 0 and Continue uses row 2. Choosing the second character adds one to chapter, which
   * moves to the row just below.
   */
  public static final byte[][] sceneOrder = {{20, 8, 19, 1, 17, 18}, {20, 8, 1, 18}, {20, 8, 7, 1, 17, 18}, {20, 8, 7, 1, 18}};
  public static int chapter;
  public static int step;
  /**
   * Reused per screen. In menus it is the sideways offset of the cursor arrows (5 at rest, 10 on
   * the frame a move happens). The slide uses it as a countdown, press-any-key as a blink phase,
   * and the high score table as a reveal counter.
   */
  private int timer;
  private String[] options;
  private String title;
  /**
   * Selected row in menus. On the instructions and about screens it is instead the first visible
   * wrapped line, and it moves in steps of 8.
   */
  private int cursor;
  /**
   * First of the four rows visible in the main and stage menus.
   */
  private int scrollTop;
  /**
   * Countdown from 10 to below 0. Blinking items draw only while it is under 5, so they show for
   * about half of each cycle.
   */
  private byte arrowBlink;
  /**
   * Main menu index kept while on other screens and restored as the cursor when the menu is
   * entered again. The erase confirmation also reads it to tell Start Game from Continue.
   */
  private int savedCursor;
  private int panelWidth;
  private int panelHeight;
  private int panelX;
  private int panelY;
  /**
   * Five letter slots for name entry, each an index into the 27-character alphabet string used by
   * handleNameEntry.
   */
  private int[] nameLetters;
  private int loadPercent;
  private int frameId;
  private int frameIndex;
  private int frameTimer;
  private int frameCount;
  /**
   * Next image index to load. The loading loop is finished once it equals the end of its range (95
   * for boot, 7 for a stage).
   */
  private int loadStep;
  /**
   * Position within the current characterAnims row.
   */
  private int animSlot;
  private int figureRowY;
  private int figureX;
  private int barX;
  private int barY;
  private int itemSpacing;
  private final int rowHeight;
  private final int rowGap;
  /**
   * Y below which scrolling text stops drawing. Example with font height 10: rowGap 5, so 8 rows
   * of 15 minus 4 gives 116.
   */
  private final int listBottom;
  /**
   * Y above which scrolling text is hidden, set so the 8-row block sits centred. Example with font
   * height 10: (128 - 116) / 2 - 3 = 3.
   */
  private final int listTop;
  /**
   * Y of the first line of scrolling story text. It starts low and decreases as the text scrolls
   * up.
   */
  private int scrollY;
  private int textScroll;

  public MenuScreen(GameCanvas game)
  {
    this.loadStep = 0;
    this.fontHeight = MapData.defaultFont.height;
    this.storyTexts = new String[] { "Tiberius did not make the death of Augustus public until Agrippa was banished to Island of Planasia. Agrippa seeks revenge and swears to take back the throne.\n\nWhat a tragedy! Tribesmen on the Island were assigned to get rid of Agrippa!", "", "", "The drainage was dark and long. It was believed that tons of citizens died here as blood stains were found everywhere.\n\nRed Warriors were dreadful and they had been long forgotten by the Caesar.It would be their chance to shine and Agrippa could never get a breath in the drainage.\n\nWATCH OUT! ", "Unexpected earthquake! Angry granites fell! Evade from the attack or you would be injured as the Red Warriors did.", "At the Coliseum, tigers were trained as killers; warriors were addicted to murder.\n\nAgrippa, it would be your last chance to get the throne. " };
    this.rowHeight = MapData.defaultFont.height;
    this.rowGap = (this.rowHeight / 2);
    // Height of eight rows of text plus gaps, less 4; see listBottom for a worked value.
    this.listBottom = (8 * (this.rowHeight + this.rowGap) - 4);
    this.listTop = ((128 - this.listBottom) / 2 - 3);
    this.textScroll = 0;
    this.game = game;
  }

  /**
   * Clears per-screen state before enter applies screen-specific values, so nothing from the
   * previous screen carries over. savedCursor, loadStep and the layout fields are left untouched.
   */
  private void resetState() {
    this.keyBits = (this.releasedKeys = 0);
    this.timer = 0;
    this.options = null;
    this.title = "";
    this.cursor = 0; this.scrollTop = 0; this.arrowBlink = 10;
    this.frameId = -1;
    // Leaves room for two text rows plus 8 px: with font height 10 the panel is 128 - 20 - 8 = 100
    // tall.
    this.panelWidth = 120; this.panelHeight = (128 - this.fontHeight * 2 - 8);
    this.panelX = ((128 - this.panelWidth) / 2); this.panelY = ((128 - this.panelHeight) / 2);
    // 1.5 times the font height, for example 15 px for a 10 px font.
    this.loadPercent = 0; this.itemSpacing = (3 * this.fontHeight >> 1);
    // The array is allocated once and then reset each time, so every slot restarts at index 0, the
    // first letter.
    if (this.nameLetters == null) this.nameLetters = new int[5];
    for (int i = 0; i < this.nameLetters.length; i++)
      this.nameLetters[i] = 0;
  }

  /**
   * Restarts the group in frameId at frame 0, so frameId must be set before calling. frameTimer
   * holds the span of frame 0, which the update loops count down.
   */
  public final void startAnimation()
  {
    this.frameIndex = 0;
    this.frameCount = MapData.getGroupSize(this.frameId);
    this.frameTimer = MapData.getGroupSpan(this.frameId, this.frameIndex);
  }

  /**
   * Returns i unchanged as a byte for 0 to 5, and 0 for any other value. enter uses it to size the
   * stage list, so a bestProgress outside that range offers only the first stage.
   */
  public final byte indexToByte(int i) {
    byte ret = 0;
    switch (i) {
    case 0:
      ret = 0;
      break;
    case 1:
      ret = 1;
      break;
    case 2:
      ret = 2;
      break;
    case 3:
      ret = 3;
      break;
    case 4:
      ret = 4;
      break;
    case 5:
      ret = 5;
      break;
    }
    return ret;
  }

  /**
   * Called when a screen becomes current. It resets state first, then lays out the chosen screen;
   * screen ids with no case keep the reset values.
   */
  public final void enter() {
    resetState();
    switch (this.game.screenIndex) {
    case 2:
      break;
    case 4:
      GameCanvas.queueSound((byte)0, false);
      break;
    case 3:
      // Centres image 75. The figure starts 20 px off the left edge on a row 12 px below the
      // image's middle, and updateSlide moves it right.
      this.barX = ((128 - MapData.imageWidths[75] >> 1));
      this.barY = ((128 - MapData.imageHeights[75] >> 1));
      this.figureX = -20;
      this.figureRowY = (this.barY + (MapData.imageHeights[75] >> 1) + 12);
      // 30 frames of delay after the figure leaves the right edge, counted down in updateSlide.
      this.frameId = 7; this.timer = 30;
      startAnimation();
      break;
    case 0:
      this.frameId = 46;
      startAnimation();
      // Boot loading begins at image 7, so images 0 to 6 are not loaded by this loop.
      this.loadStep = 7;
      break;
    case 1:
      this.frameId = 46;
      startAnimation();
      // Stage loading walks its own index range from 0.
      this.loadStep = 0;

      SoundPlayer.stopSound();
      // Frees images 2, 3, 5 and 6 but keeps 4. updateStageLoading then reloads only the ones the
      // current stage needs.
      for (int i = 2; i <= 6; i++)
      {
        if (i == 4)
          continue;
        this.game.renderer.releaseImage(i);
      }

      break;
    case 5:
      this.cursor = this.savedCursor;
      // Keeps the restored cursor inside the four-row window. Cursor 5 gives scrollTop 2, which
      // shows rows 2 to 5.
      this.scrollTop = (this.cursor > 3 ? this.cursor - 3 : 0);
      this.timer = 10;

      // pendingAction 1 marks a game left from the pause menu. Putting Resume Game first shifts
      // every other entry down by one, which handleEraseConfirm relies on.
      if (GameCanvas.pendingAction == 1) {
        this.options = new String[] { "Resume Game", "Start Game", "Continue", "High Score", "Settings", "Instructions", "About" };
      }
      else
      {
        this.options = new String[] { "Start Game", "Continue", "High Score", "Settings", "Instructions", "About" };
      }
      // Centres the list vertically. The shift binds after the subtraction, so 6 options at 15 px
      // give (128 - 90) >> 1 = 19.
      this.panelY = (128 - this.options.length * this.itemSpacing >> 1);
      break;
    case 6:
      this.options = new String[] { "This will erase saved", "game. Are you sure?" };
      this.panelY = (128 - this.options.length * this.itemSpacing >> 1);
      break;
    case 15:
      this.options = new String[] { "Your Name: " };
      this.title = "Input Your Name";
      // Text panels are placed as if they held 8 rows, moved down one spacing, whatever their real
      // length.
      this.panelY = ((128 - 8 * this.itemSpacing >> 1) + this.itemSpacing);
      break;
    case 7:
      this.timer = 10;
      // Offers stages 0 to bestProgress, one label per stage reached. For example, bestProgress 3
      // lists four labels.
      byte cnt = indexToByte(GameCanvas.bestProgress);
      this.options = new String[cnt + 1];
      for (int i = 0; i < cnt + 1; i++) {
        this.options[i] = StageScreen.stageLabels[i];
      }
      this.panelY = (128 - this.options.length * this.itemSpacing >> 1);
      break;
    case 8:
      this.cursor = 0; this.animSlot = 0;
      this.frameId = characterAnims[0][0];
      startAnimation();
      this.options = new String[] { "Agrippa", "Claudia" };
      this.panelY = (128 - this.options.length * this.itemSpacing >> 1);
      break;
    case 9:
    case 10:
      this.options = new String[3];
      // Labels start from the live settings. handleSettings toggles only the labels, and the
      // values are applied when the screen is left with the back key.
      this.options[0] = new StringBuffer().append("Sound").append(SoundPlayer.isSoundOn() ? " On" : " Off").toString();
      this.options[1] = new StringBuffer().append("Vibration").append(SoundPlayer.isVibrationOn() ? " On" : " Off").toString();
      this.options[2] = new StringBuffer().append("Violence").append(GameCanvas.violenceOn ? " On" : " Off").toString();
      this.title = "Settings";
      this.panelY = (128 - this.options.length * this.itemSpacing >> 1);
      break;
    case 11:
      this.options = new String[] { "Resume Game", "Settings", "Back to Title" };
      this.title = "Paused";
      this.panelY = (128 - this.options.length * this.itemSpacing >> 1);
      break;
    case 12:
      // Uses the high score name array itself, not a copy.
      this.options = GameCanvas.highNames;
      this.title = "High Score";
      this.panelY = 30;
      break;
    case 13:
      String instr = "Your objective is to reach the Coliseum and get the throne. Knock down the upcoming enemies.  To apply Super Combo on enemies, part of your HP will be used up. After completing the quest in the role of Agrippa, an extra character can be used.\n\n2/Up:\n Move Up\n8/Down:\n Move Down\n4/Left:\n Move Left\n6/Right:\n Move Right\n5/Fire:\n Smash / Pick items\n0:\n Super Combo\n\nLeft Soft Key:\n Main Menu\nRight Soft Key:\n Paused\n\nYou may adjust the violence level at Settings.";
      this.options = MapData.defaultFont.wrapText(instr.toCharArray(), this.panelWidth - 15);
      this.title = "Instructions";
      this.panelY = ((128 - 8 * this.itemSpacing >> 1) + this.itemSpacing);
      break;
    case 14:
      String about = "Sample Studio\nRome: Throne of Destiny\nV.1.0.0\n\nProgram by Sample Studio.\n(c) Sample Studio 2007.\nAll Rights Reserved.\nhttp://corp.samplestudio.example";
      this.options = MapData.defaultFont.wrapText(about.toCharArray(), this.panelWidth - 15);
      this.title = "About";
      this.panelY = ((128 - 8 * this.itemSpacing >> 1) + this.itemSpacing);
      break;
    case 16:
      // With continues left the player is offered a retry; otherwise only a Game Over confirmation
      // is shown.
      if (GameCanvas.continues > 0) {
        this.options = new String[] { "Do you want to retry?" };
        this.title = "Continue";
      }
      else {
        this.options = new String[] { "" };
        this.title = "Game Over";
      }
      this.cursor = 0;
      this.panelY = (128 - this.options.length * this.itemSpacing >> 1);
      break;
    case 17:
      // Wraps the story for the current progress to 110 px. If wrapping yields no lines,
      // updateStoryText skips straight to screen 18.
      this.options = MapData.defaultFont.wrapText(this.storyTexts[GameCanvas.progress].toCharArray(), 110);
      // Starts the text midway between listBottom and the screen bottom, so it rises into view.
      this.scrollY = ((this.listBottom + 128) / 2 - 4);
      break;
    case 19:
      this.options = MapData.defaultFont.wrapText("Upon Augustus Caesar's death, Tiberius and his nephew, Agrippa had been named co-heirs of Roman Empire. Agrippa's lover, Venus augured that Tiberius will be a cruel and relentless tyrant and Agrippa must take the throne from his uncle. Tiberius heard the message behind the curtain.\n\nTo his surprise, Agrippa was condemned to be the assassinator of his brothers and was banished the next day. Agrippa will avenged the accusation and struggled to return to the Palace. Will Tiberius be able to keep his throne?".toCharArray(), 110);
      this.scrollY = ((this.listBottom + 128) / 2 - 4);
      break;
    case 20:
      this.cursor = 1;
      this.options = new String[] { "Easy", "Normal", "Hard" };
      this.panelY = (128 - this.options.length * this.itemSpacing >> 1);
      break;
    default:
      break;
    }
  }

  /**
   * Frees every image held by the renderer when this screen controller is left.
   */
  public final void leave()
  {
    this.game.renderer.releaseAll();
  }

  public final void hide()
  {
    SoundPlayer.stopSound();
  }

  public final void show()
  {
    // On resume, the pause screen marks the game as in progress and jumps to screen 18. The case
    // falls through to the empty cases, so every other screen does nothing.
    switch (this.game.screenIndex) {
    case 11:
      GameCanvas.pendingAction = 1;
      this.game.switchScreen((byte)18);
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
    }
  }

  /**
   * Loads images 7 to 94 while the loading animation plays. When all are loaded, the rest of the
   * animation plays through and the slide screen (3) follows.
   */
  private void updateBootLoading()
  {
    if (this.frameTimer > 0) {
      this.frameTimer -= 1;
    }
    if (this.frameTimer <= 0) {
      // Until loading ends, only the first five frames loop. Afterwards the index runs forward
      // through the remaining frames of the group.
      if (this.loadStep == 95)
        this.frameIndex += 1;
      else {
        this.frameIndex = ((this.frameIndex + 1) % 5);
      }
      // Reached only after loading ends, since the wrap at 5 keeps the index low before then,
      // assuming the group has more than five frames.
      if (this.frameIndex >= this.frameCount) {
        GameCanvas.queueStop();
        this.game.switchScreen((byte)3);
      }
      else {
        this.frameTimer = MapData.getGroupSpan(this.frameId, this.frameIndex);
      }
    }
    if (this.loadStep != 95) {
      // load images in small batches, at most about 100 ms per frame
      long startTime = System.currentTimeMillis();
      ImageBank bank = this.game.renderer;
      while ((System.currentTimeMillis() - startTime < 100L) && (this.loadStep < 95)) {
        // Loads in runs of five, checking the 100 ms budget after each run, so one frame can
        // overrun the budget by up to one run.
        int limit = this.loadStep + 5;
        int i;
        for (i = this.loadStep; (i < limit) && (i < 95); i++)
          bank.loadImage(i);
        this.loadStep = i;
      }

      // Percent of the whole range, counting from 0 even though loading starts at 7. For example,
      // loadStep 57 gives 60.
      this.loadPercent = (this.loadStep * 100 / 95);
    }
  }

  /**
   * Reloads, for the current progress, the subset of images 0 to 6 that the stage uses. When done
   * it advances step (never past the row's last entry) and switches to that screen.
   */
  private void updateStageLoading()
  {
    // Images 0, 1 and 4 are needed for every stage; the switch below adds the stage-specific ones.
    boolean[] needed = { true, true, false, false, true, false, false };

    switch (GameCanvas.progress)
    {
    case 0:
      needed[6] = true;
      break;
    case 1:
      needed[6] = true;
      break;
    case 2:
      needed[5] = true;
      break;
    case 3:
      needed[2] = true; needed[3] = true; needed[5] = true;
      break;
    // Progress 5 falls through into the empty case 4, and progress 4 adds nothing.
    case 5:
      needed[3] = true; needed[5] = true; needed[6] = true;
    case 4:
    }

    if (this.frameTimer > 0) {
      this.frameTimer -= 1;
    }
    if (this.frameTimer <= 0) {
      // Here loading is finished, and the animation runs out its remaining frames once.
      if (this.loadStep == needed.length)
        this.frameIndex += 1;
      else {
        this.frameIndex = ((this.frameIndex + 1) % 5);
      }
      if (this.frameIndex >= this.frameCount) {
        // Puts the main menu cursor back at the top for the next time the menu opens.
        this.savedCursor = 0;
        // Keeps step within the row; at the last entry the same screen is switched to again.
        if (step < sceneOrder[chapter].length - 1) {
          step += 1;
        }
        this.game.switchScreen(sceneOrder[chapter][step]);
      }
      else {
        this.frameTimer = MapData.getGroupSpan(this.frameId, this.frameIndex);
      }
    }
    if (this.loadStep != needed.length) {
      long startTime = System.currentTimeMillis();
      ImageBank bank = this.game.renderer;
      while ((System.currentTimeMillis() - startTime < 100L) && (this.loadStep < needed.length)) {
        int limit = this.loadStep + 5;
        int i;
        // The index passes over unneeded slots without loading them, so each loop pass covers at
        // most five slots.
        for (i = this.loadStep; (i < limit) && (i < needed.length); i++)
          if (needed[i])
            bank.loadImage(i);
        this.loadStep = i;
      }

      // Counts skipped slots as progress: loadStep 5 of 7 gives 71.
      this.loadPercent = (this.loadStep * 100 / needed.length);
    }
  }

  /**
   * Answers the sound prompt: bit 32 (labelled Yes) turns sound on and bit 64 (No) turns it off.
   * Both continue to boot loading.
   */
  private void handleSoundChoice()
  {
    // isHeld together with isJustPressed is true only on the frame the key goes down, so a held
    // key acts once.
    if ((isHeld(32)) && (isJustPressed(32))) {
      SoundPlayer.setSoundOn(true);
      this.game.switchScreen((byte)0);
    } else if ((isHeld(64)) && (isJustPressed(64))) {
      SoundPlayer.setSoundOn(false);
      this.game.switchScreen((byte)0);
    }
  }

  /**
   * Moves the figure 15 px per frame and loops its animation. Once the figure is past the right
   * edge, it waits out timer and then shows press-any-key.
   */
  private void updateSlide()
  {
    this.figureX += 15;
    if (this.frameTimer > 0) {
      this.frameTimer -= 1;
    }
    if (this.frameTimer <= 0) {
      this.frameIndex = ((this.frameIndex + 1) % this.frameCount);
      this.frameTimer = MapData.getGroupSpan(this.frameId, this.frameIndex);
    }
    // Checking for a non-zero timer stops the countdown after it reaches 0, so the switch happens
    // only once.
    if ((this.figureX > 128) && (this.timer != 0))
    {
      this.timer -= 1;
      if (this.timer <= 0)
        this.game.switchScreen((byte)4);
    }
  }

  /**
   * Main menu input: confirm with bit 16 or 32, exit with bit 64, move with bits 1 and 2.
   * Selection is matched by label, because the optional Resume Game entry shifts the indexes.
   */
  public final void handleMainMenu()
  {
    // Resets the arrow offset every frame. A move sets it to 10, so the arrows jump out for one
    // frame only.
    this.timer = 5;
    if (((isHeld(16)) && (isJustPressed(16))) || ((isHeld(32)) && (isJustPressed(32))))
    {
      // Kept for when this menu is entered again; in the resume layout, Start Game is 1 and
      // Continue is 2.
      this.savedCursor = this.cursor;

      String sel = this.options[this.cursor];
      if (sel.equals("Resume Game")) {
        GameCanvas.pendingAction = 2;
        this.game.switchScreen((byte)18);
      }
      else if (sel.equals("Start Game")) {
        // pendingAction 0 starts a new run at chapter 0. pendingAction 1 means a game is in
        // progress, so the player must first confirm erasing it.
        switch (GameCanvas.pendingAction) {
        case 0:
          chapter = 0; step = 0;
          this.game.startLevel((byte)0);
          GameCanvas.stageMusic = 1; GameCanvas.pendingAction = 0;
          this.game.switchScreen(sceneOrder[chapter][step]);
          break;
        case 1:
          this.cursor = 0;
          this.game.switchScreen((byte)6);
        }
      }
      else if (sel.equals("Continue")) {
        switch (GameCanvas.pendingAction) {
        case 0:
          // Continue follows row 2 of sceneOrder, which has stage selection, instead of row 0.
          chapter = 2; step = 0;
          this.game.switchScreen(sceneOrder[chapter][step]);
          break;
        case 1:
          this.cursor = 1;
          this.game.switchScreen((byte)6);
        }
      }
      else if (sel.equals("High Score")) {
        this.game.switchScreen((byte)12);
      } else if (sel.equals("Settings")) {
        this.game.switchScreen((byte)9);
      } else if (sel.equals("Instructions")) {
        this.game.switchScreen((byte)13);
      } else if (sel.equals("About")) {
        this.game.switchScreen((byte)14);
      }
      return;
    }
    if ((isHeld(64)) && (isJustPressed(64))) {
      this.game.stop();
      return;
    }

    if ((!isHeld(1)) || (!isJustPressed(1))) {
      if ((isHeld(2)) && (isJustPressed(2))) {
        this.timer = 10;
        if (this.cursor < this.options.length - 1) {
          this.cursor += 1;

          // Scrolls the four-row window along with the cursor: moving to row 4 with scrollTop 0
          // makes scrollTop 1.
          if (this.cursor > this.scrollTop + 3)
            this.scrollTop += 1;
        }
      }
    }
    else {
      this.timer = 10;
      if (this.cursor > 0) {
        this.cursor -= 1;

        if (this.cursor < this.scrollTop)
          this.scrollTop -= 1;
      }
    }
  }

  /**
   * Confirming frees the stage images and clears the in-progress mark. It then starts a new game
   * (savedCursor 1) or the Continue route (savedCursor 2), from step 0 of that chapter.
   */
  private void handleEraseConfirm()
  {
    if ((isHeld(32)) && (isJustPressed(32))) {
      GameCanvas.pendingAction = 0;
      for (int i = 2; i <= 6; i++) {
        if (i == 4)
          continue;
        this.game.renderer.releaseImage(i);
      }

      if (this.savedCursor == 1) {
        chapter = 0;
        this.game.startLevel((byte)0);
        GameCanvas.stageMusic = 1; GameCanvas.pendingAction = 0;
      }
      else if (this.savedCursor == 2) {
        chapter = 2;
      }

      // With pendingAction now 0, the menu no longer has Resume Game. Subtracting one keeps the
      // same label selected when the menu opens again.
      this.savedCursor -= 1;
      step = 0;
      this.game.switchScreen(sceneOrder[chapter][step]);
    }
    else if ((isHeld(64)) && (isJustPressed(64)))
      this.game.switchScreen((byte)5);
  }

  /**
   * Sets difficulty from the cursor (0, 1 or 2) and lives (3 on difficulty 2, else 5), then moves
   * on along the chapter row.
   */
  private void handleDifficulty()
  {
    this.timer = 5;
    if (((isHeld(16)) && (isJustPressed(16))) || ((isHeld(32)) && (isJustPressed(32)))) {
      switch (this.cursor) {
      case 0:
        GameCanvas.difficulty = 0;
        break;
      case 1:
        GameCanvas.difficulty = 1;
        break;
      case 2:
        GameCanvas.difficulty = 2;
      }

      if (GameCanvas.difficulty == 2) {
        GameCanvas.lives = 3;
      }
      else {
        GameCanvas.lives = 5;
      }

      // From step 0, adding 1 reaches character select (8). Adding 2 skips it: row 0 goes to the
      // intro text (19), and row 2 goes to stage select (7).
      if (GameCanvas.gameCleared)
        step += 1;
      else
        step += 2;
      this.game.switchScreen(sceneOrder[chapter][step]);
    } else if ((isHeld(64)) && (isJustPressed(64))) {
      this.game.switchScreen((byte)5);
    } else if ((isHeld(1)) && (isJustPressed(1))) {
      this.timer = 10;
      if (this.cursor > 0) {
        this.cursor -= 1;
      }
    } else if ((isHeld(2)) && (isJustPressed(2))) {
      this.timer = 10;
      if (this.cursor < this.options.length - 1)
        this.cursor += 1;
    }
  }

  /**
   * Starts the chosen stage with its music and steps forward to loading. The back key undoes the
   * step taken in handleDifficulty or handleCharacterSelect.
   */
  private void handleStageSelect()
  {
    this.timer = 5;
    if (((isHeld(16)) && (isJustPressed(16))) || ((isHeld(32)) && (isJustPressed(32)))) {
      GameCanvas.pendingAction = 0;
      switch (this.cursor) {
      case 0:
        this.game.startLevel((byte)0);
        GameCanvas.stageMusic = 1;
        break;
      case 1:
        this.game.startLevel((byte)1);
        GameCanvas.stageMusic = 2;
        break;
      case 2:
        this.game.startLevel((byte)2);
        GameCanvas.stageMusic = 1;
        break;
      case 3:
        this.game.startLevel((byte)3);
        GameCanvas.stageMusic = 3;
        break;
      case 4:
        this.game.startLevel((byte)4);
        GameCanvas.stageMusic = 3;
        break;
      case 5:
        this.game.startLevel((byte)5);
        GameCanvas.stageMusic = 4;
      }

      step += 1;
      this.game.switchScreen(sceneOrder[chapter][step]);
    } else if ((isHeld(64)) && (isJustPressed(64))) {
      if (GameCanvas.gameCleared) {
        // Returning to character select also undoes the chapter increment made when the second
        // character was chosen.
        step -= 1;

        if (GameCanvas.heroRole == 6)
          chapter -= 1;
      }
      else {
        step -= 2;
      }
      this.game.switchScreen(sceneOrder[chapter][step]);
    } else if ((isHeld(1)) && (isJustPressed(1))) {
      this.timer = 10;
      if (this.cursor > 0) {
        this.cursor -= 1;

        if (this.cursor < this.scrollTop)
          this.scrollTop -= 1;
      }
    }
    else if ((isHeld(2)) && (isJustPressed(2))) {
      this.timer = 10;
      // The limit is bestProgress, the index of the last listed stage.
      if (this.cursor < GameCanvas.bestProgress) {
        this.cursor += 1;
        if (this.cursor > this.scrollTop + 3) {
          this.scrollTop += 1;
        }
      }
    }
  }

  /**
   * Cycles the shown character's animations through its characterAnims row. Confirming records the
   * hero and moves along the chapter row; left and right switch character with wraparound.
   */
  private void handleCharacterSelect()
  {
    if (this.frameTimer > 0) {
      this.frameTimer -= 1;
    }
    if (this.frameTimer <= 0) {
      this.frameIndex += 1;
      // When a group ends, the next group in the row starts, wrapping to the first: row 0 plays
      // 13, 3, 7, 7, 11 and then repeats.
      if (this.frameIndex >= this.frameCount) {
        this.animSlot = ((this.animSlot + 1) % characterAnims[this.cursor].length);
        this.frameId = characterAnims[this.cursor][this.animSlot];
        startAnimation();
      } else {
        this.frameTimer = MapData.getGroupSpan(this.frameId, this.frameIndex);
      }
    }
    this.timer = 5;
    if (((isHeld(16)) && (isJustPressed(16))) || ((isHeld(32)) && (isJustPressed(32))))
    {
      switch (this.cursor) {
      case 0:
        GameCanvas.heroRole = 0;
        break;
      case 1:
        GameCanvas.heroRole = 6;
        // Moves to the second character's row: 0 becomes 1 and 2 becomes 3. The next step then
        // lands on loading (row 1) or stage select (row 3).
        chapter += 1;
      }

      step += 1;
      this.game.switchScreen(sceneOrder[chapter][step]);
    }
    else if ((isHeld(64)) && (isJustPressed(64))) {
      step -= 1;
      this.game.switchScreen(sceneOrder[chapter][step]);
    }
    else if ((isHeld(4)) && (isJustPressed(4))) {
      this.timer = 10;
      this.cursor -= 1;
      if (this.cursor < 0) this.cursor = (this.options.length - 1);
      this.animSlot = 0;
      this.frameId = characterAnims[this.cursor][0];
      startAnimation();
    }
    else if ((isHeld(8)) && (isJustPressed(8))) {
      this.timer = 10;
      this.cursor += 1;
      if (this.cursor > this.options.length - 1) this.cursor = 0;
      this.animSlot = 0;
      this.frameId = characterAnims[this.cursor][0];
      startAnimation();
    }
  }

  /**
   * A story with no wrapped lines is skipped by going straight to screen 18.
   */
  private void updateStoryText() {
    if (hasNoOptions()) {
      this.game.switchScreen((byte)18);
    }
    else {
      updateScrollingText();
    }
  }

  /**
   * Scrolls text up 1 px per frame, plus 2 px more while any key is held. When the block's end
   * reaches listTop plus one row, it advances along the chapter row. Bit 32 skips at once.
   */
  private void updateScrollingText() {
    // Y just below the last line. Example: 12 lines of 15 px starting at 100 give 280.
    int total = this.scrollY + this.options.length * (this.rowHeight + this.rowGap);

    if (total > this.listTop + this.rowHeight)
      this.scrollY -= 1;
    else {
      if (step < sceneOrder[chapter].length - 1) {
        step += 1;
      }
      this.game.switchScreen(sceneOrder[chapter][step]);
    }

    if ((isHeld(32)) && (isJustPressed(32))) {
      if (step < sceneOrder[chapter].length - 1)
        step += 1;
      this.game.switchScreen(sceneOrder[chapter][step]);
      return;
    }

    // Any held key speeds scrolling, since keyBits is tested as a whole and not as an edge.
    if (this.keyBits != 0) {
      if (total > this.listTop + this.rowHeight) {
        this.scrollY -= 2;
      }
      else {
        if (step < sceneOrder[chapter].length - 1) {
          step += 1;
        }
        this.game.switchScreen(sceneOrder[chapter][step]);
      }
    }
  }

  /**
   * Select toggles the label under the cursor; nothing else changes until the back key is pressed.
   * The back key then compares each label with the live setting, applies changes, saves violence
   * and leaves.
   */
  private void handleSettings() {
    this.timer = 5;
    if (((isHeld(16)) && (isJustPressed(16))) || ((isHeld(32)) && (isJustPressed(32)))) {
      if (this.cursor == 0) {
        if (this.options[0].endsWith(" Off"))
          this.options[0] = "Sound On";
        else
          this.options[0] = "Sound Off";
      }
      else if (this.cursor == 1) {
        if (this.options[1].endsWith(" Off")) {
          this.options[1] = "Vibration On";
          // Vibrates once so the player feels the setting being turned on.
          SoundPlayer.vibrate();
        }
        else {
          this.options[1] = "Vibration Off";
        }
      }
      else if (this.cursor == 2) {
        if (this.options[2].endsWith(" Off"))
          this.options[2] = "Violence On";
        else
          this.options[2] = "Violence Off";
      }
      else
        return;
    }
    else if ((isHeld(64)) && (isJustPressed(64))) {
      boolean sound = SoundPlayer.isSoundOn();
      if ((!sound) && (this.options[0].endsWith(" On"))) {
        if (!SoundPlayer.isSoundOn()) {
          SoundPlayer.setSoundOn(true);
          // With a game in progress, sound 0 is not queued here; only stageMusic is set from
          // progress for later use.
          if (GameCanvas.pendingAction != 1)
            GameCanvas.queueSound((byte)0, false);
        }
        switch (GameCanvas.progress)
        {
        case 0:
          GameCanvas.stageMusic = 1;
          break;
        case 1:
          GameCanvas.stageMusic = 2;
          break;
        case 2:
          GameCanvas.stageMusic = 1;
          break;
        case 3:
          GameCanvas.stageMusic = 3;
          break;
        case 4:
          GameCanvas.stageMusic = 3;
          break;
        case 5:
          GameCanvas.stageMusic = 4;
        }
      }

      else if ((sound) && (this.options[0].endsWith(" Off"))) {
        SoundPlayer.stopSound();
        SoundPlayer.setSoundOn(false);
      }
      boolean vibration = SoundPlayer.isVibrationOn();
      if ((!vibration) && (this.options[1].endsWith(" On"))) {
        SoundPlayer.setVibrationOn(true);
      }
      else if ((vibration) && (this.options[1].endsWith(" Off"))) {
        SoundPlayer.setVibrationOn(false);
      }
      boolean violence = GameCanvas.violenceOn;
      if ((!violence) && (this.options[2].endsWith(" On"))) {
        GameCanvas.violenceOn = true;
      }
      else if ((violence) && (this.options[2].endsWith(" Off"))) {
        GameCanvas.violenceOn = false;
      }

      this.game.saveViolence();
      // Settings opened from the title (9) return to the menu. Opened from pause (10), they mark
      // the game in progress and go to screen 18.
      switch (this.game.screenIndex)
      {
      case 9:
        this.game.switchScreen((byte)5);
        break;
      case 10:
        GameCanvas.pendingAction = 1;
        this.game.switchScreen((byte)18);
      }

      return;
    }
    else if ((isHeld(1)) && (isJustPressed(1))) {
      this.timer = 10;
      if (this.cursor > 0) {
        this.cursor -= 1;
      }
    } else if ((isHeld(2)) && (isJustPressed(2))) {
      this.timer = 10;
      if (this.cursor < this.options.length - 1)
        this.cursor += 1;
    }
  }

  /**
   * Pause menu input. Only the current option is drawn, so left and right cycle through the three
   * options.
   */
  public final void handlePauseMenu()
  {
    this.timer = 5;
    if (((isHeld(16)) && (isJustPressed(16))) || ((isHeld(32)) && (isJustPressed(32))))
    {
      if (this.cursor == 0) {
        GameCanvas.pendingAction = 2;
        this.game.switchScreen((byte)18);
      } else if (this.cursor == 1) {
        this.game.switchScreen((byte)10);
      } else if (this.cursor == 2) {
        // Marks the game in progress, so the title menu offers Resume Game.
        GameCanvas.pendingAction = 1;
        GameCanvas.queueSound((byte)0, false);
        this.game.switchScreen((byte)5);
      }
      else {
        return;
      }
    }
    else if ((isHeld(4)) && (isJustPressed(4))) {
      this.timer = 10;
      this.cursor -= 1;
      if (this.cursor < 0) { this.cursor = (this.options.length - 1);
        return; }
    } else if ((isHeld(8)) && (isJustPressed(8))) {
      this.timer = 10;
      this.cursor += 1;
      if (this.cursor > this.options.length - 1) this.cursor = 0;
    }
  }

  /**
   * Edits five letter slots: left and right move the slot, up and down step through the 27
   * characters, and confirm saves the name with the score.
   */
  public final void handleNameEntry() {
    if ((isHeld(4)) && (isJustPressed(4))) {
      if (this.cursor > 0)
        this.cursor -= 1;
    }
    else if ((isHeld(8)) && (isJustPressed(8))) {
      if (this.cursor < this.nameLetters.length - 1)
        this.cursor += 1;
    }
    else if ((isHeld(1)) && (isJustPressed(1))) {
      // Steps back one letter without going negative by adding length minus one: index 0 becomes
      // 26, the space.
      this.nameLetters[this.cursor] = ((this.nameLetters[this.cursor] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length());
    }
    else if ((isHeld(2)) && (isJustPressed(2))) {
      this.nameLetters[this.cursor] = ((this.nameLetters[this.cursor] + 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length());
    }
    else if ((((isHeld(16)) && (isJustPressed(16))) || ((isHeld(32)) && (isJustPressed(32)))))
    {
      // Builds a five-character name, one character per slot.
      String pName = "";
      for (int i = 0; i < this.nameLetters.length; i++) {
        pName = new StringBuffer().append(pName).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(this.nameLetters[i])).toString();
      }
      this.game.addHighScore(pName);
      GameCanvas.queueSound((byte)0, false);
      this.game.switchScreen((byte)12);
    }
  }

  /**
   * With continues left, confirming spends one, resets score and restarts the stage through
   * loading; declining ends the game. With none left, confirming ends it.
   */
  public final void handleGameOver() {
    this.timer = 5;
    if (GameCanvas.continues > 0) {
      if (((isHeld(16)) && (isJustPressed(16))) || ((isHeld(32)) && (isJustPressed(32)))) {
        GameCanvas.pendingAction = 2;
        GameCanvas.continues -= 1;
        // One life more than handleDifficulty gives for the same difficulty.
        if (GameCanvas.difficulty == 2)
          GameCanvas.lives = 4;
        else
          GameCanvas.lives = 6;
        GameCanvas.score = 0;
        this.game.switchScreen((byte)1);
      }
      else if ((isHeld(64)) && (isJustPressed(64))) {
        this.game.finishGame();
      }
    }
    else if (((isHeld(16)) && (isJustPressed(16))) || ((isHeld(32)) && (isJustPressed(32))))
      this.game.finishGame();
  }

  /**
   * Per-frame step: runs the current screen's logic, plays queued sound, then latches keys.
   */
  public final void update()
  {
    switch (this.game.screenIndex) {
    case 0:
      updateBootLoading();
      break;
    case 1:
      updateStageLoading();
      break;
    case 2:
      handleSoundChoice();
      break;
    case 3:
      updateSlide();
      break;
    case 4:
      // Cycles 0 to 9; paintPressAnyKey shows the text while it is 6 or less, which is 7 of every
      // 10 frames.
      this.timer = ((this.timer + 1) % 10);

	  // Any key held, not just a new press, leaves this screen and frees its two images.
	  if (this.keyBits != 0) {
        this.game.renderer.releaseImage(75);
        this.game.renderer.releaseImage(76);
        this.game.switchScreen((byte)5);
      }

      break;
    case 5:
      handleMainMenu();
      break;
    case 6:
      handleEraseConfirm();
      break;
    case 7:
      handleStageSelect();
      break;
    case 8:
      handleCharacterSelect();
      break;
    case 9:
    case 10:
      handleSettings();
      break;
    case 11:
      handlePauseMenu();
      break;
    case 15:
      handleNameEntry();
      break;
    case 20:
      handleDifficulty();
      break;
    case 12:
      // Stops at 15; paintHighScore shows timer / 3 rows, so one more row appears every 3 frames,
      // up to 5.
      if (this.timer < 15) this.timer += 1;

      if ((isHeld(64)) && (isJustPressed(64)))
        this.game.switchScreen((byte)5);
      break;
    case 13:
    case 14:
      if ((isHeld(64)) && (isJustPressed(64))) this.game.switchScreen((byte)5);
      else if ((isHeld(1)) && (isJustPressed(1))) {
        // Pages back 8 lines. The cursor stays a multiple of 8, so it never goes below 0.
        if (this.cursor > 0) this.cursor -= 8;
      }
      else if (((isHeld(2)) && (isJustPressed(2))) && 
        (this.cursor < this.options.length - 8))
        this.cursor += 8;
      break;
    case 16:
      handleGameOver();
      break;
    case 17:
      updateStoryText();
      break;
    case 19:
      // Screen 19 falls through into the empty case 18.
      updateScrollingText();
    case 18:
    }

    GameCanvas.playPending();
    // Latching before copying makes prevKeyBits exclude keys already released. Keys still held
    // then give no new edge next frame.
    latchKeys();
    this.prevKeyBits = this.keyBits;
  }

  /**
   * Dispatches drawing by screen id. Screen 18 draws nothing here, and 19 falls through into it.
   */
  public final void paint(ImageBank g)
  {
    switch (this.game.screenIndex) {
    case 0:
    case 1:
      paintLoading(g);
      break;
    case 3:
      paintSlide(g);
      break;
    case 4:
      paintPressAnyKey(g);
      break;
    case 5:
      paintMainMenu(g);
      break;
    case 6:
      paintEraseConfirm(g);
      break;
    case 20:
      paintDifficulty(g);
      break;
    case 2:
      paintSoundPrompt(g);
      break;
    case 9:
    case 10:
      paintSettings(g);
      break;
    case 7:
      paintStageSelect(g);
      break;
    case 8:
      paintCharacter(g);
      break;
    case 13:
      paintScrollable(g);
      break;
    case 14:
      paintAbout(g);
      break;
    case 15:
      paintNameEntry(g);
      break;
    case 11:
      paintPaused(g);
      break;
    case 16:
      paintGameOver(g);
      break;
    case 12:
      paintHighScore(g);
      break;
    case 17:
      paintStory(g);
      break;
    case 19:
      paintText(g);
    case 18:
    }
  }

  private void paintLoading(ImageBank g) {
    g.setColor(1380872);
    g.fillRect(0, 0, 128, 128);
    MapData.drawFrame(g, this.frameId, this.frameIndex, 64, 64, 0);
    g.setColor(16777215);
    g.drawRect(20, 74, 88, 7);
    g.setColor(16711680);
    // The bar is at most 85 px wide: 50 percent gives 42 px.
    g.fillRect(22, 76, this.loadPercent * 85 / 100, 4);
  }

  private void paintSoundPrompt(ImageBank g)
  {
    g.setColor(1380872);
    g.fillRect(0, 0, 128, 128);
    MapData.defaultFont.drawAligned(g, 64, 128 - this.fontHeight >> 1, "Enable Sound?", (byte)1);
    paintSoftKeys(g, "Yes", "No");
  }

  private void paintSlide(ImageBank g) {
    g.setColorRgb(255, 255, 255);
    g.fillRect(0, 0, 128, 128);
    // Reveals image 75 from its left edge up to the figure's x, so the figure appears to uncover
    // it while crossing.
    int w = this.figureX - this.barX;
    if (this.figureX > this.barX) g.drawImageClipped(75, this.barX, this.barY, w, MapData.imageHeights[75], 0, 0);

    MapData.drawFrame(g, this.frameId, this.frameIndex, this.figureX, this.figureRowY, 0);
  }

  private void paintPressAnyKey(ImageBank g) {
    g.drawImage(76, 0, 0);
    if (this.timer <= 6)
      MapData.defaultFont.drawAligned(g, 64, 77, "Press Any Key", (byte)1);
  }

  /**
   * Draws a framed box whose corners are images 93 and 94 at (x, y) and (x + w, y + h). Border
   * lines and fill are offset by half a corner image so they meet the corner art.
   */
  private void paintPanel(ImageBank g, int x, int y, int w, int h)
  {
    g.setColor(-2568277);
    g.drawLine(x + (MapData.imageWidths[93] >> 1), y + (MapData.imageHeights[93] >> 1) - 2, x + w + (MapData.imageWidths[93] >> 1), y + (MapData.imageHeights[93] >> 1) - 2);
    g.drawLine(x + (MapData.imageWidths[93] >> 1), y + h + (MapData.imageHeights[93] >> 1) + 1, x + w + (MapData.imageWidths[93] >> 1), y + h + (MapData.imageHeights[93] >> 1) + 1);
    g.drawLine(x + (MapData.imageWidths[93] >> 1) - 2, y + (MapData.imageHeights[93] >> 1), x + (MapData.imageWidths[93] >> 1) - 2, y + h + (MapData.imageHeights[93] >> 1));
    g.drawLine(x + w + (MapData.imageWidths[93] >> 1) + 1, y + (MapData.imageHeights[93] >> 1), x + w + (MapData.imageWidths[93] >> 1) + 1, y + h + (MapData.imageHeights[93] >> 1));

    g.setColor(-14805238);
    g.fillRect(x + (MapData.imageWidths[93] >> 1) + 1, y + (MapData.imageHeights[93] >> 1) + 1, w - 2, h - 2);

    g.drawImage(93, x, y);
    // The right-hand corners are the left-hand images drawn flipped.
    g.drawImageFlipped(93, x + w, y, 1);
    g.drawImageFlipped(94, x, y + h, 1);
    g.drawImage(94, x + w, y + h);
  }

  private void paintMainMenu(ImageBank g) {
    g.setColor(1380872);
    g.fillRect(0, 0, 128, 128);

    short titleW = MapData.imageWidths[91];
    short titleH = MapData.imageHeights[91];
    g.drawImage(91, 128 - titleW >> 1, 10);
    paintPanel(g, (128 - titleW >> 1) - 3, titleH + 10, titleW, 7 * MapData.imageHeights[90]);

    int y = titleH + 11 + MapData.imageHeights[90];
    // Always draws four rows from scrollTop, so the menu needs at least four options; it has six
    // or seven.
    for (int i = this.scrollTop; i < this.scrollTop + 4; i++) {
      MapData.defaultFont.drawAligned(g, 64, y, this.options[i], (byte)1);
      y += (3 * this.rowHeight >> 1);
    }

    int sel = titleH + 11 + MapData.imageHeights[90] + (3 * this.rowHeight >> 1) * (this.cursor - this.scrollTop);
    if (this.options.length > 4) {
      this.arrowBlink = (byte)(this.arrowBlink - 1);
      if (this.arrowBlink < 5) {
        if (this.scrollTop != 0) g.drawImage(79, 59, titleH + 15);
        // The down arrow shows unless the last window of four is in view.
        if (this.scrollTop != this.options.length - 4) g.drawImage(78, 59, titleH + 15 + 6 * MapData.imageHeights[90]);
      }
      if (this.arrowBlink < 0) this.arrowBlink = 10;
    }
    // Arrows sit on either side of the selected label, pushed outward by timer px.
    g.drawImageFlipped(77, (128 - MapData.defaultFont.textWidth(this.options[this.cursor]) >> 1) - this.timer - MapData.imageWidths[77], sel, 1);

    g.drawImage(77, (128 + MapData.defaultFont.textWidth(this.options[this.cursor]) >> 1) + this.timer, sel);
    paintSoftKeys(g, "Select", "Exit");
  }

  private void paintEraseConfirm(ImageBank g) {
    g.setColor(1380872);
    // Paints only the bottom 32 px, leaving the rest of the previous image on screen.
    g.fillRect(0, 96, 128, 32);

    MapData.defaultFont.drawAligned(g, 64, 112 - (this.fontHeight * 3 >> 1) - 1, this.options[0], (byte)1);
    MapData.defaultFont.drawAligned(g, 64, 112 - (this.fontHeight >> 1) + 1, this.options[1], (byte)1);
    paintSoftKeys(g, "Confirm", "Back");
  }

  private void paintDifficulty(ImageBank g)
  {
    g.setColor(1380872);
    g.fillRect(0, 0, 128, 128);

    short titleW = MapData.imageWidths[91];
    short titleH = MapData.imageHeights[91];
    g.drawImage(91, 128 - titleW >> 1, 10);
    paintPanel(g, (128 - titleW >> 1) - 3, titleH + 10, titleW, 7 * MapData.imageHeights[90]);

    int y = titleH + 10 + 5 + MapData.imageHeights[90];
    for (int i = 0; i < this.options.length; i++) {
      MapData.defaultFont.drawAligned(g, 64, y, this.options[i], (byte)1);
      // Difficulty rows are two rows apart, wider than the 1.5-row spacing of other menus.
      y += (this.rowHeight << 1);
    }
    int sel = titleH + 10 + 5 + MapData.imageHeights[90] + (this.rowHeight << 1) * this.cursor;
    g.drawImageFlipped(77, (128 - MapData.defaultFont.textWidth(this.options[this.cursor]) >> 1) - this.timer - MapData.imageWidths[77], sel, 1);

    g.drawImage(77, (128 + MapData.defaultFont.textWidth(this.options[this.cursor]) >> 1) + this.timer, sel);
    paintSoftKeys(g, "Select", "Back");
  }

  private void paintStageSelect(ImageBank bank) {
    bank.setColor(1380872);
    bank.fillRect(0, 0, 128, 128);

    short titleW = MapData.imageWidths[91];
    short titleH = MapData.imageHeights[91];
    bank.drawImage(91, 128 - titleW >> 1, 10);
    paintPanel(bank, (128 - titleW >> 1) - 3, titleH + 10, titleW, 7 * MapData.imageHeights[90]);

    int y = titleH + 10 + 1 + MapData.imageHeights[90];
    // Draws up to four stage rows, fewer when fewer are unlocked: bestProgress 2 draws rows 0 to
    // 2.
    for (int i = this.scrollTop; i < (GameCanvas.bestProgress > 3 ? this.scrollTop + 4 : this.scrollTop + GameCanvas.bestProgress + 1); i++) {
      MapData.defaultFont.drawAligned(bank, 64, y, this.options[i], (byte)1);
      y += (3 * this.rowHeight >> 1);
    }

    int sel = titleH + 10 + 1 + MapData.imageHeights[90] + (3 * this.rowHeight >> 1) * (this.cursor - this.scrollTop);
    if (GameCanvas.bestProgress + 1 > 4) {
      this.arrowBlink = (byte)(this.arrowBlink - 1);
      if (this.arrowBlink < 5) {
        if (this.scrollTop != 0) bank.drawImage(79, 59, titleH + 15);
        // scrollTop of the last window is bestProgress - 3; the down arrow hides there.
        if (this.scrollTop != GameCanvas.bestProgress - 3) bank.drawImage(78, 59, titleH + 15 + 6 * MapData.imageHeights[90]);
      }
      if (this.arrowBlink < 0) this.arrowBlink = 10;
    }
    bank.drawImageFlipped(77, (128 - MapData.defaultFont.textWidth(this.options[this.cursor]) >> 1) - this.timer - MapData.imageWidths[77], sel, 1);

    bank.drawImage(77, (128 + MapData.defaultFont.textWidth(this.options[this.cursor]) >> 1) + this.timer, sel);
    paintSoftKeys(bank, "Select", "Back");
  }

  private void paintCharacter(ImageBank g) {
    g.setColor(1380872);
    g.fillRect(0, 0, 128, 128);

    short titleW = MapData.imageWidths[91];
    short titleH = MapData.imageHeights[91];
    g.drawImage(91, 128 - titleW >> 1, 10);
    paintPanel(g, (128 - titleW >> 1) - 3, titleH + 10, titleW, 7 * MapData.imageHeights[90]);

    MapData.drawFrame(g, this.frameId, this.frameIndex, 64, 95, 0);
    int y = 85 + (this.rowHeight >> 1) + 10;
    MapData.defaultFont.drawAligned(g, 64, y + 2, this.options[this.cursor], (byte)1);
    this.arrowBlink = (byte)(this.arrowBlink - 1);
    // Both name arrows blink together with arrowBlink.
    if (this.arrowBlink < 5) {
      g.drawImage(77, (128 - MapData.defaultFont.textWidth(this.options[this.cursor]) >> 1) - this.timer - MapData.imageWidths[77], y + (MapData.imageHeights[77] >> 1));
      g.drawImageFlipped(77, (128 + MapData.defaultFont.textWidth(this.options[this.cursor]) >> 1) + this.timer, y + (MapData.imageHeights[77] >> 1), 1);
    }

    if (this.arrowBlink < 0) this.arrowBlink = 10;

    paintSoftKeys(g, "Select", "Back");
  }

  private void paintStory(ImageBank g) {
    if (hasNoOptions())
      return;
    paintText(g);
  }

  /**
   * Draws scrolling text left-aligned at x 14, hiding lines above listTop and stopping after the
   * first line past listBottom. The Skip label blinks.
   */
  private void paintText(ImageBank g) {
    g.setColor(1380872);
    g.fillRect(0, 0, 128, 128);

    paintPanel(g, this.panelX + 1, this.panelY - 4, this.panelWidth - 12, this.panelHeight - 4);

    int rowY = 0;
    for (int i = 0; i < this.options.length; i++) {
      rowY = this.scrollY + i * (this.rowHeight + this.rowGap);
      if (rowY > this.listTop) MapData.defaultFont.drawAligned(g, 14, rowY, this.options[i], (byte)0);
      if (rowY > this.listBottom)
        break;
    }
    this.arrowBlink = (byte)(this.arrowBlink - 1);
    if (this.arrowBlink < 5) {
      paintSoftKeys(g, "Skip", null);
    }
    if (this.arrowBlink < 0) this.arrowBlink = 10;
  }

  private void paintSettings(ImageBank g)
  {
    g.setColor(1380872);
    g.fillRect(0, 0, 128, 128);

    MapData.defaultFont.drawAligned(g, 64, 10, this.title, (byte)1);
    // Rows are centred on y: each label is drawn half a font height above the row centre.
    int y = this.panelY + (this.itemSpacing >> 1);
    for (int i = 0; i < this.options.length; i++) {
      MapData.defaultFont.drawAligned(g, 64, y - (this.fontHeight >> 1), this.options[i], (byte)1);
      y += this.itemSpacing;
    }
    int sel = this.panelY + (this.itemSpacing >> 1) + this.itemSpacing * this.cursor;
    g.drawImageFlipped(77, (128 - MapData.defaultFont.textWidth(this.options[this.cursor]) >> 1) - this.timer - MapData.imageWidths[77], sel - (MapData.imageHeights[77] >> 1), 1);

    g.drawImage(77, (128 + MapData.defaultFont.textWidth(this.options[this.cursor]) >> 1) + this.timer, sel - (MapData.imageHeights[77] >> 1));
    paintSoftKeys(g, "Select", "Confirm");
  }

  private void paintPaused(ImageBank g) {
    g.setColor(1380872);
    g.fillRect(0, 96, 128, 32);

    MapData.defaultFont.drawAligned(g, 64, 101, this.title, (byte)1);
    // Shows only the current option; the arrows are drawn only if there is more than one to cycle.
    MapData.defaultFont.drawAligned(g, 64, 112 - (this.fontHeight >> 1), this.options[this.cursor], (byte)1);
    if (this.options.length > 1) {
      g.drawImage(77, (128 - MapData.defaultFont.textWidth(this.options[this.cursor]) >> 1) - this.timer - MapData.imageWidths[77], 112 - (MapData.imageHeights[77] >> 1));

      g.drawImageFlipped(77, (128 + MapData.defaultFont.textWidth(this.options[this.cursor]) >> 1) + this.timer, 112 - (MapData.imageHeights[77] >> 1), 1);
    }

    paintSoftKeys(g, "Select", null);
  }

  private void paintHighScore(ImageBank g) {
    g.setColor(1380872);
    g.fillRect(0, 0, 128, 128);

    MapData.defaultFont.drawAligned(g, 64, 10, this.title, (byte)1);

    int[] scores = GameCanvas.highScores;

    // Reveals the rows over time, driven by the counter that update raises to 15.
    int count = this.timer / 3;
    String idx;
    for (int i = 0; i < count; i++) {
      idx = new StringBuffer().append(i + 1).append(". ").toString();
      MapData.defaultFont.drawText(g, this.panelX + 4, this.panelY + 4 + (i - this.cursor) * (this.fontHeight + 2), idx);
      MapData.defaultFont.drawText(g, this.panelX + 4 + 15, this.panelY + 4 + (i - this.cursor) * (this.fontHeight + 2), this.options[i]);

      // Scores are right-aligned 15 px inside the panel's right edge.
      MapData.defaultFont.drawAligned(g, this.panelX + this.panelWidth - 15, this.panelY + 4 + (i - this.cursor) * (this.fontHeight + 2), String.valueOf(scores[i]), (byte)2);
    }

    paintSoftKeys(g, null, "Back");
  }

  private void paintAbout(ImageBank g) {
    paintScrollable(g);
  }

  private void paintScrollable(ImageBank g) {
    g.setColor(1380872);
    g.fillRect(0, 0, 128, 128);
    paintPanel(g, this.panelX, this.panelY - 19, this.panelWidth - 12, this.panelHeight - 4);

    MapData.defaultFont.drawAligned(g, 63, 14, this.title, (byte)1);
    // The list sits inside the panel. Its width value is used only to place the scroll arrows.
    paintScrollList(g, this.panelX + 6, this.panelY - 4, this.panelWidth - 30, this.panelHeight - 25);

    paintSoftKeys(g, null, "Back");
  }

  private void paintNameEntry(ImageBank g) {
    g.setColor(1380872);
    g.fillRect(0, 0, 128, 128);

    MapData.defaultFont.drawAligned(g, 64, 10, this.title, (byte)1);
    int i = 0;
    MapData.defaultFont.drawText(g, this.panelX + 4, this.panelY + 4 + i * (this.fontHeight + 1), this.options[0]);

    i = 1;

    // Letter slots are 10 px apart, the first 20 px left of the panel's centre. Arrows drawn above
    // and below the cursor slot mark it.
    int x = this.panelX + (this.panelWidth >> 1) - 20;
    g.drawImage(79, x + this.cursor * 10 - 4, this.panelY + 6 + i * (this.fontHeight + 1) + 2);

    String ch = "";
    for (int i2 = 0; i2 < this.nameLetters.length; i2++) {
      ch = String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(this.nameLetters[i2]));

      MapData.defaultFont.drawAligned(g, x + i2 * 10, this.panelY + 4 + 2 * (this.fontHeight + 1), ch, (byte)1);
    }

    g.drawImage(78, x + this.cursor * 10 - 4, this.panelY + 2 + 3 * (this.fontHeight + 1));

    paintSoftKeys(g, "Confirm", null);
  }

  private void paintGameOver(ImageBank g) {
    paintPaused(g);
    g.setColor(1380872);
    // Clears the bottom text row so the soft labels redraw over a blank strip.
    g.fillRect(0, 128 - this.fontHeight - 2, 128, 128 - this.fontHeight - 2);
    if (GameCanvas.continues > 0) {
      paintSoftKeys(g, "Yes", "No");
      // The remaining count is placed after the Yes label, estimating 7 px per character.
      MapData.defaultFont.drawText(g, "Yes".length() * 7 + 5, 128 - this.fontHeight - 1, new StringBuffer().append("(").append(GameCanvas.continues).append(")").toString());
    }
    else {
      paintSoftKeys(g, "Confirm", null);
    }
  }
  /**
   * Draws one page of up to 8 lines from cursor. The down arrow shows while the page is not the
   * last: with 20 lines, pages start at 0, 8 and 16, and it hides at 16 since 16 / 8 equals 20 /
   * 8.
   */
  private void paintScrollList(ImageBank g, int x, int y, int w, int h) {
    for (int i = this.cursor; (i < this.cursor + 8) && (i < this.options.length); i++) {
      if (i == this.cursor) this.textScroll = 0;

      MapData.defaultFont.drawText(g, x + 3, y + 6 + (i + this.textScroll - this.cursor) * (this.fontHeight + 2), this.options[i]);
    }

    if (this.options.length > 8) {
      this.arrowBlink = (byte)(this.arrowBlink - 1);
      if (this.arrowBlink < 5) {
        if (this.cursor != 0) g.drawImage(79, w + 4, y + 3);
        if (this.cursor / 8 != this.options.length / 8) g.drawImage(78, w + 4, y + h + 5);
      }
      if (this.arrowBlink < 0) this.arrowBlink = 10;
    }
  }

  /**
   * Left label at x 2 and right label right-aligned at x 126, both on the bottom text row. A null
   * label is skipped.
   */
  private void paintSoftKeys(ImageBank g, String left, String right)
  {
    if (left != null) MapData.defaultFont.drawText(g, 2, 128 - this.fontHeight - 1, left);

    if (right != null) MapData.defaultFont.drawAligned(g, 126, 128 - this.fontHeight - 1, right, (byte)2);
  }

  /**
   * Maps key codes to bits. Each digit code is the character code of a keypad digit ('2', '8',
   * '4', '6', '5') and is paired with a negative code for the same action: 1 up, 2 down, 4 left, 8
   * right, 16 fire. -6 and -7 map alone to 32 and 64, the actions shown by the left and right soft
   * labels.
   */
  public final void keyPressed(int keyCode)
  {
    switch (keyCode) {
    case -1:
    case 50:
      this.keyBits |= 1;

      break;
    case -2:
    case 56:
      this.keyBits |= 2;

      break;
    case -3:
    case 52:
      this.keyBits |= 4;

      break;
    case -4:
    case 54:
      this.keyBits |= 8;

      break;
    case -5:
    case 53:
      this.keyBits |= 16;

      break;
    case -6:
      this.keyBits |= 32;

      break;
    case -7:
      this.keyBits |= 64;
    }
  }

  /**
   * Uses the same mapping as keyPressed, but only records the release; latchKeys clears the held
   * bit at the end of the frame.
   */
  public final void keyReleased(int keyCode)
  {
    switch (keyCode) {
    case -1:
    case 50:
      this.releasedKeys |= 1;

      break;
    case -2:
    case 56:
      this.releasedKeys |= 2;

      break;
    case -3:
    case 52:
      this.releasedKeys |= 4;

      break;
    case -4:
    case 54:
      this.releasedKeys |= 8;

      break;
    case -5:
    case 53:
      this.releasedKeys |= 16;

      break;
    case -6:
      this.releasedKeys |= 32;

      break;
    case -7:
      this.releasedKeys |= 64;
    }
  }

  private boolean isHeld(int bit) {
    return (this.keyBits & bit) != 0;
  }

  /**
   * XOR is true whenever the bit changed since last frame, on release as well as press; callers
   * pair it with isHeld to keep only presses.
   */
  private boolean isJustPressed(int bit) {
    return ((this.prevKeyBits ^ this.keyBits) & bit) != 0;
  }

  private void latchKeys() {
    // Drops released keys from the held set, so a tap shorter than a frame is still seen for
    // exactly one frame.
    this.keyBits &= ~this.releasedKeys;
    this.releasedKeys = 0;
  }

  public final boolean hasNoOptions()
  {
    return this.options.length == 0;
  }
}

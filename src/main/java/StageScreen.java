// Gameplay screen handling stage flow, battles, cutscenes and the ending credits
public final class StageScreen implements ImageCallback {
	// Stage display lists
	public static final String stageTitles[]={"Island of Planasia","Corridor of Destiny","City of Rome","Dreadful Drainage","Dreadful Drainage 2","Bloodshed Coliseum"};
	/**
	 * Both label arrays are indexed by GameCanvas.progress on the title card, and nextEvent never
	 * raises progress past 5, so each array needs six entries in the same order.
	 */
	public static final String stageLabels[]={"Stage 1","Stage 2","Stage 3","Stage 4-1","Stage 4-2","Stage 5"};

	// Screen shake timer, intensity and rest
	public static byte shakeTimer = 0,shakeAmount=0;
	/**
	 * Pixel offsets recomputed every update by setShakeOffset from shakeTimer and shakeAmount,
	 * then handed to MapData.runAnimation while a cutscene is drawn.
	 */
	public static int shakeX = 0,shakeY = 0;
	/**
	 * shakeTimer counts down past zero until it reaches -shakeRest, and new shakes start only when
	 * shakeTimer equals -shakeRest, so shakeRest sets a quiet gap between two shakes.
	 */
	public static byte shakeRest=0;

	// Phase sequences with event types for each stage
	public int[][] eventTypes={{1,0,2},{0,2,1,2,1},{0,2},{0,2,1,2,1},{0,2},{0,2,1,2,1}};

	// Event arguments defining animation types or durations for each phase
	public int[][] eventArgs={{0,-1,-1},{-1,2,1,-1,2},{-1,-1},{-1,3,3,-1,4},{-1,-1},{-1,3,5,-1,6}};

	// Pixels the tile map is drawn higher than its rows
	public static int mapLiftY;

	public GameCanvas game;

	/**
	 * Set from GameCanvas.score on enter; during battle it is reassigned to the score every frame.
	 */
	public int displayedScore;
	/**
	 * Eases toward hero.health in updateBattle: half the gap per frame, with gains capped at 10.
	 * For example, 100 shown with 60 real gives 80, while 20 shown with 100 real gives 30.
	 */
	public int displayedHealth;

	// Arrays to hold active and spare game objects
	public int actorCount, trapCount, nearbyCount;
	/**
	 * actors is the list that battles update, sort and draw; projectiles is a pool whose removed
	 * slots throwProjectile reuses; a non-zero trapCount makes the hero test target hits.
	 */
	public Lemming[] actors, projectiles, traps;
	public static Lemming bossClones[]=new Lemming[2];
	public static Lemming hero;
	/**
	 * While non-null and on the current lane, its health reaching zero starts the bossDying
	 * sequence.
	 */
	public static Lemming boss;

	// Scrolling and camera boundary values
	public int cameraMinX, cameraMaxX;
	/**
	 * Horizontal extent of the lane segment now in play; the hero reaching within 35 px of
	 * scrollRight moves play on.
	 */
	public int scrollLeft, scrollRight;
	/**
	 * 50 px outside the scroll range on each side; removed minions respawn just inside these
	 * edges.
	 */
	public int leftBound,rightBound;
	/**
	 * cameraPos is the left edge of the 128-px view and eases a quarter of the way to cameraGoal
	 * each battle frame; viewY is the vertical view origin.
	 */
	public int cameraPos, cameraGoal,viewY;

	/**
	 * Cycles 0 to 3 while a cleared lane waits for the hero; the go arrow shows only at 2 and 3,
	 * so it blinks every two frames.
	 */
	public int goArrowBlink;
	public boolean bossDying = false;

	// Character and flow state controls
	public static int phase;
	/**
	 * eventIndex walks the current row of eventTypes. eventDuration depends on the phase: ticks
	 * for a title card, the animation period for a cutscene, the lane that ends a battle (or -1),
	 * or two text passes for the ending.
	 */
	public int eventIndex, eventDuration,eventTick;
	/**
	 * Tick window of a cutscene pause: the tick is held at holdStart and jumps to holdEnd when a
	 * key changes.
	 */
	public int holdStart,holdEnd;
	/**
	 * -1 while fading in, 0 while running, 1 while fading out; cutscenes and battles both read it.
	 */
	public int subState;
	/**
	 * Height of the black bars drawFade paints from the top and bottom edges: 64 makes the two
	 * bars meet, and 84 is the value fade-outs stop at.
	 */
	public int fadeAmount;
	/**
	 * Written by paint from MapData.runAnimation each cutscene frame: above 0 opens a hold of that
	 * many ticks, 0 keeps the tick frozen, and -1 means no request.
	 */
	public byte pendingDelay;
	public boolean holding;

	// Input handling flags for key press detection
	public static int heldKeys, pendingClear, prevInput;

	private TextFont font;

	// Custom font definitions for text rendering
	private static final byte[] fontWidths={6,7,6,6,7,6,7,6,6,7,6};
	/**
	 * Paired by index with fontWidths to build the HUD font for the lives count and the score
	 * digits.
	 */
	private static final char[] fontGlyphs={'x','1','2','3','4','5','6','7','8','9','0'};

	/**
	 * Wrapped lines of the ending story or credits, 110 px wide, drawn only in phase 3.
	 */
	public String[] textLines=null;
	/**
	 * Set when entering with pendingAction 1, so the first update after returning does nothing.
	 */
	private boolean skipFrame;
	private final int lineHeight=MapData.defaultFont.height;
	private final int halfLine=lineHeight/2;
	/**
	 * Height of six text lines, each followed by a half-line gap.
	 */
	private final int textBlockHeight=6*(lineHeight+halfLine);

	/**
	 * Y of the first ending text line; it decreases as the text scrolls up.
	 */
	private int textScroll;

	public StageScreen(GameCanvas app) {
		game=app;
	}
	public final void enter() {
		skipFrame=false;

		// pendingAction 0 builds the stage from scratch; 1 resumes after hide() or pause; 2 keeps
		// the state but restarts the stage music.
		switch(GameCanvas.pendingAction) {
			// Initializes new stage setup based on current progress
			case 0:
				resetStage(GameCanvas.progress);

				// healthFilled lets a stage reset refill health only once until GameCanvas clears
				// the flag.
				if(!GameCanvas.healthFilled) {
					hero.health=Lemming.maxHealth[0];
					GameCanvas.healthFilled=true;
				}
				break;
			// Skips the next frame
			case 1:
				skipFrame=true;
				break;
			// Clears the pending action and requeues the stage sound
			case 2:
				GameCanvas.pendingAction=0;
				GameCanvas.queueSound(GameCanvas.stageMusic,false);
		}

		// Resumes the ending sequence
		if(phase == 3 && !skipFrame) {
			// Rebuilds the same ending setup as the final branch of nextEvent, so returning from
			// pause mid-ending restarts the text; keep both blocks in step.
			MapData.loadStage(4,this);

			textLines=MapData.defaultFont.wrapText(("After reading the will of Augustus Caesar, Agrippa dropped the will and left the City of Rome.\n\n"+"Tiberius remained as the new Caesar and nobody challenged him or the one would be sent to death.\n\n"+"Nobody knew what was said in the will. The rumour was that Augustus Caesar wanted Agrippa to be banished. Nobody was courageous to examine whether the will was true or not.  The only fact was this marked the beginning of the collapsing Roman Empire.\n\nThanks for Playing!").toCharArray(),110);

			// Two text passes, story then credits; updateCredits counts passes in eventTick and
			// ends the game at 2.
			eventDuration=2;
			mapLiftY=34;
			viewY=MapData.mapViewY;

			hero.state=1;
			hero.frame=0;
			hero.frameCount=MapData.getGroupSize(4);
			hero.frameTimer=MapData.getGroupSpan(4,hero.frame);

			// Starts the first line one line below the 128-px screen bottom, so the text scrolls
			// in from off-screen.
			textScroll=128+lineHeight;
			eventTick=0;
		}

		displayedScore=GameCanvas.score;
	}

	// Counts active enemy troops on the field
	public final void countNearbyEnemies() {
		nearbyCount =0;
		for(int troopsIdx=0;troopsIdx<actorCount;troopsIdx++)
		{
			Lemming troops;
			// Counts only live actors on the hero's lane with role up to 8; a count of 0 marks the
			// lane as cleared.
			if(!(troops=actors[troopsIdx]).removed && troops!=hero && troops.lane==GameCanvas.lane && troops.role<=8)
				nearbyCount++;
		}
	}

	// Resets state to initial conditions
	public final void resetStage(int stage) {
		pendingDelay=-1;
		holding=false;
		game.saveProgress();
		eventTick=0;
		holdStart=0;

		holdEnd=0;
		eventIndex=-1;
		// Default text position centred on the six-line block; the ending overrides it with its
		// own start.
		textScroll=(textBlockHeight+128)/2;
		MapData.loadStage(stage,this);
		GameCanvas.lane=0;
		displayedHealth=hero.health;
		hero.posX=50;
		hero.posY=94;
		hero.revive(this);
		hero.setState((byte)0);
		countNearbyEnemies();
		bossDying=false;
		hero.effectAnimation=-1;
		scrollLeft=0;
		// Lane 0 ends at laneXs[0] but never closer than 50 px to the map's right edge; with
		// tilesWide 40 that limit is 640-50=590.
		scrollRight=MapData.minInt(MapData.laneXs[0],MapData.tilesWide*16-50);
		leftBound=scrollLeft-50;
		rightBound=scrollRight+50;
		cameraMinX=scrollLeft;
		// The view is 128 px wide, so the camera's left edge may go no further than 128 px before
		// scrollRight.
		cameraMaxX=scrollRight-128;
		// Centres the hero (posX-64) and clamps; with posX 50 the raw value -14 is clamped up to
		// cameraMinX 0.
		cameraPos=cameraGoal=MapData.minInt(MapData.maxInt(hero.posX-64,cameraMinX),MapData.mapCameraMaxX);
		viewY=MapData.mapViewY;
		goArrowBlink=0;
		shakeTimer=0;
		shakeAmount=0;
		resetShake();
		// eventIndex is -1 here, so this starts event 0 of the stage.
		nextEvent();
	}

	/**
	 * Drops all key state so keys held when the screen is left are not seen as pressed on return.
	 */
	public final void leave() {
		heldKeys=0;
		pendingClear=0;
		prevInput=0;
	}

	/**
	 * pendingAction 1 tells enter to keep the stage state and skip one frame when control comes
	 * back.
	 */
	public final void hide() {
		GameCanvas.pendingAction=1;
		game.switchScreen((byte)11);
	}

	public final void show() {
		GameCanvas.queueSound(GameCanvas.stageMusic,false);
	}

	// Advances game progress or loads subsequent events/stages
	public final void nextEvent() {
		hero.setState((byte)0);
		shakeTimer=0;
		shakeAmount=0;
		resetShake();
		// Each call consumes one entry of the stage's eventTypes row; past the end, play moves to
		// the next stage or the ending.
		eventIndex++;
		goArrowBlink=0;

		if(eventIndex<eventTypes[GameCanvas.progress].length) {
			phase=eventTypes[GameCanvas.progress][eventIndex];
			subState=-1;
			// Each event opens fully black (64 with subState -1) and fades in 10 per frame.
			fadeAmount=64;
			eventTick=0;

			switch(phase) {
				// Stage title card
				case 0:
					eventDuration=20;
					break;
				// Configures the cutscene animation for this event
				case 1:
					// The cutscene runs for the animation's period in ticks; the cases below set
					// the starting camera and map lift for each animation id.
					eventDuration=MapData.animPeriod[eventArgs[GameCanvas.progress][eventIndex]];

					switch(eventArgs[GameCanvas.progress][eventIndex]) {
						case 0:
							mapLiftY=22;
							break;
						case 1:
							cameraPos=64;
							mapLiftY=22;
							break;
						case 2:
							mapLiftY=22;
							break;
						case 3:
							cameraPos=MapData.mapCameraMaxX-500;
							mapLiftY=22;
							break;
						case 4:
							mapLiftY=22;
							break;
						case 5:
							cameraPos=MapData.mapCameraMaxX-500;
							mapLiftY=22;
							break;
						case 6:
							// Starts 6 px left of the map's right limit per tick beyond 80; a
							// period of 100 starts 120 px short.
							cameraPos=MapData.mapCameraMaxX-6*(eventDuration-80);
							mapLiftY=27;
					}

					GameCanvas.queueSound(GameCanvas.stageMusic,false);
					break;
				// Battle phase setup
				case 2:
					switch(GameCanvas.progress) {
						case 0:
							GameCanvas.stageMusic=1;
							break;
						case 1:
							GameCanvas.stageMusic=2;
							break;
						case 2:
							GameCanvas.stageMusic=1;
							break;
						case 3:
							GameCanvas.stageMusic=3;
							break;
						case 4:
							GameCanvas.stageMusic=3;
							break;
						case 5:
							GameCanvas.stageMusic=4;
					}

					GameCanvas.queueSound(GameCanvas.stageMusic,false);
					// For battles the argument is the lane whose clearing ends this event, or -1
					// to play on to the last lane.
					eventDuration=eventArgs[GameCanvas.progress][eventIndex];

					// A later battle event continues from the lane reached: the hero stands at the
					// old right edge and the new range begins 50 px before it.
					if(GameCanvas.lane!=0) {
						hero.posX=scrollRight;
						hero.posY=84;
						scrollLeft=scrollRight-50;
						scrollRight=MapData.minInt(MapData.laneXs[GameCanvas.lane],MapData.tilesWide*16-50);
						leftBound=scrollLeft-50;
						rightBound=scrollRight+50;
						cameraMinX=scrollLeft;
						cameraMaxX=scrollRight-128;
						countNearbyEnemies();

						// Facing 4 places the hero 42 px from the left edge of the view, otherwise
						// 85 px.
						if(hero.facing==4)
							cameraGoal=MapData.minInt(MapData.maxInt(hero.posX-42,cameraMinX),cameraMaxX);
						else
							cameraGoal=MapData.minInt(MapData.maxInt(hero.posX-85,cameraMinX),cameraMaxX);
					}

					// Snaps the camera instead of easing so a new battle does not open with a pan.
					cameraPos=cameraGoal;
			}

			// With a hero role other than 0, cutscene events are skipped by advancing again
			// through recursion.
			if(hero.role!=0 && phase==1)
				nextEvent();
		}
		else {
			// Stages 0 to 4 advance progress, choose the next stage's music and hand control to
			// the menu's scene sequence.
			if(GameCanvas.progress<5) {
				GameCanvas.progress++;

				switch(GameCanvas.progress) {
					case 0:
						GameCanvas.stageMusic=1;
						break;
					case 1:
						GameCanvas.stageMusic=2;
						break;
					case 2:
						GameCanvas.stageMusic=1;
						break;
					case 3:
						GameCanvas.stageMusic=3;
						break;
					case 4:
						GameCanvas.stageMusic=3;
						break;
					case 5:
						GameCanvas.stageMusic=4;
				}

				GameCanvas.pendingAction=0;
				game.switchScreen((byte)1);
				MenuScreen.step=3;
				game.switchScreen(MenuScreen.sceneOrder[MenuScreen.chapter][MenuScreen.step]);
			}
			else {
				// On the last stage a hero role other than 0 ends the game at once, with the score
				// clamped to six digits.
				if(hero.role != 0) {
					if(GameCanvas.score>999999) {
						GameCanvas.score=999999;
					}

					game.finishGame();
					return;
				}

				// resetStage restarts the event list at the title card; phase is forced to 3 below
				// so the ending runs instead.
				resetStage(GameCanvas.progress);

				MapData.loadStage(4, this);

				textLines=MapData.defaultFont.wrapText(("After reading the will of Augustus Caesar, Agrippa dropped the will and left the City of Rome.\n\n"+"Tiberius remained as the new Caesar and nobody challenged him or the one would be sent to death.\n\n"+"Nobody knew what was said in the will. The rumour was that Augustus Caesar wanted Agrippa to be banished. Nobody was courageous to examine whether the will was true or not.  The only fact was this marked the beginning of the collapsing Roman Empire.\n\nThanks for Playing!").toCharArray(),110);

				eventDuration=2;
				mapLiftY=34;
				viewY=MapData.mapViewY;

				hero.state=1;
				hero.frame=0;
				hero.frameCount=MapData.getGroupSize(4);
				hero.frameTimer=MapData.getGroupSpan(4,hero.frame);

				textScroll=128+lineHeight;
				eventTick=0;
				phase=3;
				GameCanvas.stageMusic=5;
				GameCanvas.queueSound(GameCanvas.stageMusic,false);
			}
		}
	}

	// Increments timer for current scene event
	public final void advanceTick() {
		// Exact equality means a duration of 0 or less never ends the event from here.
		if(++eventTick==eventDuration) {
			nextEvent();
		}
	}

	// Manages visual scrolling and fade during scene
	public final void updateCutscene() {
		switch(subState) {
			case 0:
				// A held pause ends when any key bit differs from last frame while some key is
				// down; the tick jumps to the end of the hold.
				if(holding && heldKeys!=0 && (prevInput^heldKeys)!=0) {
					pendingDelay=-1;
					holding=false;
					eventTick=holdEnd;

					holdStart=0;
					holdEnd=0;

					if(eventArgs[GameCanvas.progress][eventIndex]==1 && eventTick<=35)
					{
						// Keeps the camera's position inside its 64-px loop while moving it on;
						// cameraPos 100 gives 432+52=484.
						cameraPos=432+(cameraPos-48)%64;
					}
				}
				// The hold request from the last paint opens a window of pendingDelay ticks
				// starting now.
				if(pendingDelay>0) {
					holdStart=eventTick;
					holdEnd=eventTick+pendingDelay;
					holding=true;
					pendingDelay=-1;
				}
				// While the animation asks to wait, the tick stays pinned; animation 1 keeps
				// panning 4 px before tick 56 so the scene still moves.
				if(pendingDelay==0) {
					eventTick=holdStart;

					if(eventArgs[GameCanvas.progress][eventIndex]==1 && eventTick<56) {
						cameraPos+=4;
						return;
					}
				}
				else {
					// On the final tick the frame is frozen on the last tick and the fade-out
					// begins.
					if(++eventTick==eventDuration) {
						eventTick=eventDuration-1;
						subState=1;
						fadeAmount=0;
					}

					switch(eventArgs[GameCanvas.progress][eventIndex]) {
						case 0:
							if(eventTick<31)
								cameraPos+=4;
							break;
						case 1:
							if(eventTick<60)
								cameraPos+=4;
							// Loops the pan: at 112 the camera jumps back to 48, a 64-px repeat.
							if(cameraPos>=112 && cameraPos<=400)
								cameraPos=48;
							break;
						case 3:
							if(eventTick<30)
								cameraPos+=4;
							else if(eventTick>=44 && eventTick<61)
								cameraPos+=16;
							break;
						case 4:
							// Fades to black from tick 65 to 114; paint draws the animation over
							// the black during that window.
							if(eventTick>=65 && eventTick<=114)
							{
								fadeAmount+=10;
								if(fadeAmount>=84)
									fadeAmount=84;
							}
							if(eventTick>=125 && eventTick<=135)
							{
								fadeAmount-=10;
								if(fadeAmount<=0)
								{
									subState=0;
									fadeAmount=0;
								}
							}

							// Inside ticks 49 to 172 only ticks 100, 103 and 106 start a short
							// 3-tick shake of strength 2, and all other ticks stop shaking;
							// outside it a gentle 11-tick shake restarts whenever the last one has
							// ended.
							if(eventTick>48 && eventTick<173) {
									if(eventTick==100 || eventTick==103 || eventTick==106) {
										if(shakeTimer==-shakeRest) {
											shakeTimer=3;
											shakeAmount=2;
											shakeRest=0;
										}
									}	else {
									shakeTimer=0;
									shakeAmount=0;
									resetShake();
									}
							}
							else {
								if(shakeTimer==-shakeRest) {
									shakeTimer=11;
									shakeAmount=1;
									shakeRest=0;
								}
							}
							break;
						case 5:
							shakeTimer=0;
							shakeAmount=0;
							resetShake();

							// 7 px per tick for ticks 0 to 15 pans 112 px.
							if(eventTick<16) {
									cameraPos+=7;
							}
							break;
						case 6:
							shakeTimer=0;
							shakeAmount=0;
							resetShake();

							if(eventTick>72) {
									cameraPos+=4;
							}
							break;
					}
				}
				break;
			case -1:
				// Cutscene text uses spacing 0; the fade-out end restores -1 before the next
				// event.
				MapData.defaultFont.spacing=0;
				fadeAmount-=10;

				if(fadeAmount<=0) {
					subState=0;
					fadeAmount=0;
				}
				break;
			case 1:
				// Fades out 10 per frame; at 84 the screen is fully covered and the next event
				// starts.
				fadeAmount+=10;
				if(fadeAmount>=84) {
					MapData.defaultFont.spacing=-1;
					nextEvent();
				}
		}
	}

	// Updates entities during battle events
	public final void updateBattle() {
		switch(subState) {
			case -1:
				fadeAmount-=10;

				if(fadeAmount<=0) {
					fadeAmount=0;
					subState=0;
					// Control returns to the player only after the fade-in ends, with an 18-frame
					// blink timer.
					hero.playing=true;
					hero.blinkTimer=18;
					hero.setState((byte)0);
					hero.setFacing((byte) 4);
				}
				break;
			case 1:
				fadeAmount+=10;

				if(fadeAmount>=84) {
					if(hero.removed && GameCanvas.lives==0) {
						game.switchScreen((byte)16);
						return;
					}

					// When the battle ended by clearing its target lane, lane moves on first, so
					// the next battle event starts on the new lane.
					if(nearbyCount==0 && GameCanvas.lane<MapData.laneCount-1 && eventDuration!=-1 && GameCanvas.lane==eventDuration) {
						GameCanvas.lane++;
						nextEvent();
					}
					else {
						nextEvent();
					}
				}
				break;
			case 0:
				byte currentLane=GameCanvas.lane;

				for(int i=0;i<actorCount;i++)
				{
					Lemming actor;
					// Actors on the current or earlier lanes update; those on later lanes stay
					// frozen until the hero arrives.
					if((actor=actors[i]).lane<=currentLane)
						actor.update(this);
				}

				if(boss!=null && boss.lane==currentLane && !bossDying) {
					if(boss.health<=0) {
						// Runs once: the hero stops taking hits and input, and every other actor
						// with role below 9 retreats.
						bossDying=true;
						hero.ignoreHits=true;
						hero.playing=false;

						for(int i=0;i<actorCount;i++)
						{
							Lemming actor;
							if((actor=actors[i])!=hero && actor.role<9)
							{
								actor.retreat(this);
							}
						}
					}
					else {
						// Respawns removed minions at the edges while the boss lives
						for(int i=0;i<actorCount;i++)
						{
							Lemming actor;

							// Only removed actors on the current lane with role 5 or lower
							// respawn; the hero and boss never do.
							if(
									(actor=actors[i]).lane!=currentLane
									|| actor==hero
									|| actor == boss
									|| actor.role > 5
									|| !actor.removed
									)
								continue;

							nearbyCount++;
							actor.finished=false;
							actor.removed=false;
							actor.health=Lemming.maxHealth[actor.role];
							actor.setState((byte)0);
							// Half the actor's width in pixels at 16 px per cell; a 2-cell actor
							// spawns 16 px inside a bound, on a random side.
							int spawnOffset=MapData.actorWidths[actor.cellType]*16>>1;
							actor.posX=GameCanvas.randomInt(2)==0?leftBound+spawnOffset:rightBound-spawnOffset;
						}
					}
				}

				if(!bossDying)
					hero.checkActorHits(this);

				// A landed super combo costs 2 health once, as soon as the hero is back in state
				// 0, 1, 2 or 9.
				if(hero.superComboLanded && (hero.state==0 || hero.state==1 || hero.state==2 || hero.state == 9))
				{
					hero.health-=2;
					hero.superComboLanded=false;
				}

				if(trapCount>0)
					hero.checkTargetHits(this);

				if(hero.removed) {
					if(GameCanvas.lives>0) {
						// Uses a life and revives the hero at full health; every other actor on a
						// reached lane is set to state 12.
						GameCanvas.lives--;
						hero.revive(this);
						hero.health=Lemming.maxHealth[0];

						for(int i=0;i<actorCount;i++)
						{
							Lemming actor;
							if(hero!=(actor=actors[i]) && actor.lane<=currentLane)
							{
								actor.setState((byte)12);
							}
						}
					}
					else {
						GameCanvas.pendingAction=1;
						game.switchScreen((byte)16);
					}
				}
				else {
					// Lane cleared: either the battle event ends, the hero walks into the next
					// lane, or the go arrow blinks until the hero nears the right edge.
					if(nearbyCount==0) {
						if(currentLane<MapData.laneCount-1) {
							if(eventDuration!=-1 && currentLane==eventDuration) {
								if(scrollRight-hero.posX<35) {
									hero.playing=false;
									fadeAmount=0;
									subState=1;
									goArrowBlink=0;
								}
								else
								{
									goArrowBlink=(goArrowBlink+1)%4;
								}
							}
							else {
								if(scrollRight-hero.posX<35) {
									// Moves to the next lane without a fade; the bounds update
									// repeats nextEvent's lane block, so keep the two in step.
									GameCanvas.lane++;
									scrollLeft=scrollRight-50;
									scrollRight=MapData.minInt(MapData.laneXs[GameCanvas.lane],MapData.tilesWide*16-50);
									leftBound=scrollLeft-50;
									rightBound=scrollRight+50;
									cameraMinX=scrollLeft;
									cameraMaxX=scrollRight-128;
									countNearbyEnemies();
									goArrowBlink=0;
								}
								else
								{
									goArrowBlink=(goArrowBlink+1)%4;
								}
							}
						}
						else if(
								GameCanvas.progress == 1
								|| GameCanvas.progress == 3
								|| GameCanvas.progress == 5
						) {
							// On the last lane, stages with progress 1, 3 or 5 end once the lane
							// is clear, without walking to the edge.
							hero.playing=false;
							fadeAmount=0;
							subState=1;
							goArrowBlink=0;
						}
						else if(scrollRight-hero.posX<35) {
							hero.playing=false;
							fadeAmount=0;
							subState=1;
							goArrowBlink=0;
						}
						else
						{
							goArrowBlink=(goArrowBlink+1)%4;
						}
					}
				}

				// Only one swap pass per frame, so order settles over several frames; actors with
				// larger posY are drawn later and overlap those above them.
				sortByPosition(actors,actorCount-1);

				if(hero.facing==4)
					cameraGoal=MapData.minInt(MapData.maxInt(hero.posX-42,cameraMinX),cameraMaxX);
				else
					cameraGoal=MapData.minInt(MapData.maxInt(hero.posX-85,cameraMinX),cameraMaxX);

				// Integer quarter steps: goal 100 from 60 moves to 70, and gaps under 4 px are
				// never closed.
				cameraPos+=(cameraGoal-cameraPos)/4;

				if(GameCanvas.score>999999)
					GameCanvas.score=999999;

				displayedScore+=GameCanvas.score-displayedScore;
				// Gains are capped at 10 per frame; losses take half the gap with no cap.
				displayedHealth+=MapData.minInt((hero.health-displayedHealth)/2,10);

				// On stage index 4 shakes repeat: 20 plus randomInt(20) ticks of shaking, then 20
				// plus randomInt(20) ticks of rest.
				if(shakeTimer==-shakeRest && GameCanvas.progress==4) {
					shakeTimer=(byte)(20+GameCanvas.randomInt(20));
					shakeAmount=2;
					shakeRest=(byte)(20+GameCanvas.randomInt(20));
				}
		}
	}

	// Animates the ending and scrolls the story and credits text
	public final void updateCredits() {
		// eventTick counts finished text passes; after the second, the stage is marked cleared and
		// the game ends.
		if(eventTick>=eventDuration) {
			game.markCleared();
			game.finishGame();
		}

		if(hero.frameTimer>0)
			hero.frameTimer--;

		if(hero.frameTimer<=0) {
			// Loops the hero through the frames of animation group 4, each held for its group
			// span.
			hero.frame=(hero.frame+1)%hero.frameCount;
			hero.frameTimer=MapData.getGroupSpan(4,hero.frame);
		}

		int textBottom;
		// Scrolls while the text bottom is still below the top of the text window, unless bit
		// 0x4000 (key -5) or 0x20 (key 5) was just pressed, which ends the pass at once.
		if((textBottom=textScroll+textLines.length*(lineHeight+halfLine))>73-lineHeight && (!isPressed(16384) || !hasChanged(16384)) && (!isPressed(32) || !hasChanged(32)))
		{
			// In the credits pass the scroll halts 70 px before the normal end, so the credits
			// stay on screen until a key skips them.
			if(eventTick!=1 || textBottom>=73-lineHeight+70) {
				textScroll--;

				// Key -2 (bit 0x800) adds 3 px, for 4 px per frame.
				if(isPressed(2048))
					textScroll-=3;
			}
		}
		else {
			// The first pass ending loads the credits text below the screen; the second sets
			// eventTick to 2, which ends the game on the next call.
			eventTick++;

			textScroll=128+lineHeight;
			textLines=MapData.defaultFont.wrapText(
					("Publisher & Developer:\n"
							+ "Examplesoft\n"
							+ "\n"
							+ "Game Development:\n"
							+ "Alex Morgan\n"
							+ "Jordan Blake\n"
							+ "Robin Hale\n"
							+ "\n"
							+ "Graphic Design:\n"
							+ "Drew\n"
							+ "Casey Fox\n"
							+ "Jamie Reed\n"
							+ "\n"
							+ "Music:\n"
							+ "Taylor Quinn\n"
							+ "\n"
							+ "Script:\n"
							+ "Avery Stone\n"
							+ "\n"
							+ "\n"
							+ "\n"
							+ "Thank you for playing.\n"
							+ "Examplesoft (c) 2007.")
							.toCharArray(),
					110
			);
		}
		// The background pans 3 px per frame and wraps at 192.
		cameraPos+=3;
		if(cameraPos>=192) {
			cameraPos=0;
			viewY=MapData.mapViewY;
		}
	}

	public final void update() {
		if(skipFrame) {
			skipFrame=false;
			return;
		}

		// The offset uses the timer before this frame's decrement.
		setShakeOffset(shakeTimer,shakeAmount);

		if(shakeTimer<=0) {
			resetShake();
		}

		// A pendingAction of 1 set elsewhere sends control to screen 11 before any phase logic
		// runs.
		if(GameCanvas.pendingAction==1) {
			game.switchScreen((byte)11);
			return;
		}

		switch(phase) {
			case 0:
				advanceTick();
				break;
			case 1:
				updateCutscene();
				break;
			case 2:
				updateBattle();
				break;
			case 3:
				updateCredits();
		}

		// Stops at -shakeRest, the value that allows the next shake to start.
		if(shakeTimer>-shakeRest)
			shakeTimer--;

		// Vibrates when the timer passes 8, 18, 28 and so on; an 11-tick shake vibrates once, at
		// 8.
		if(shakeTimer>0 && shakeTimer%10==8)
			SoundPlayer.vibrate();

		GameCanvas.playPending();
		// Releases apply only after the phase logic, so a key pressed and released within one
		// frame is still seen once; prevInput then records this frame for hasChanged.
		clearReleased();
		prevInput=heldKeys;
	}

	// Single bubble pass ordering actors by vertical position
	private void sortByPosition(Lemming[] list,int count) {
		// count is actorCount-1, so list[i+1] stays in range; with no actors the loop does not
		// run.
		for(int i=0;i<count;i++) {
			if(list[i].posY>list[i+1].posY) {
				Lemming temp=list[i];
				list[i]=list[i+1];
				list[i+1]=temp;
			}
		}
	}

	public final void drawFade(ImageBank img) {
		if(fadeAmount>0) {
			img.setColor(0);
			// Both bars start 20 px beyond the screen edges and are 168 px wide, wider than the
			// screen.
			img.fillRect(-20,-20,168,fadeAmount+20);
			img.fillRect(-20, 128-fadeAmount,168,fadeAmount+20);
		}
	}

	public final void drawHudBand(ImageBank img) {
		img.setClip(0,0,128,128);
		img.setColor(0);
		// Blacks out the top 20 rows behind the HUD.
		img.fillRect(-20,-20,168,40);
	}

	public final void paint(ImageBank gfx) {
		gfx.setColor(0);
		gfx.fillRect(0, 0, 128, 128);


		// The HUD font is rebuilt on each paint with tighter spacing.
		font=new TextFont((short)80,fontWidths,(byte)8,fontGlyphs);
		font.spacing=-1;

		switch(phase) {
			case 0:
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 128);
				// Label sits one line above centre and title half a line below it.
				MapData.defaultFont.drawAligned(gfx,64,64-lineHeight,stageLabels[GameCanvas.progress],(byte)1);

				MapData.defaultFont.drawAligned(gfx,64,64+halfLine,stageTitles[GameCanvas.progress],(byte)1);
				break;
			case 1:
				// Steps back up to three tiles and adds 16 px to the offset for each; cameraPos
				// 100 (tile 6, offset 4) becomes tile 3, offset 52.
				int tileX=cameraPos/16,offsetX=cameraPos%16;

				for(int step=0;step<3 && tileX>0;step++)
				{
					tileX--;
					offsetX+=16;
				}

				int tileY=viewY/16,offsetY=viewY%16-40;

				for(int step=0;step<3 && tileY>0;step++)
				{
					tileY--;
					offsetY+=16;
				}

				gfx.setColor(-788761);
				gfx.fillRect(-10,-10,148,148);

				MapData.drawTileLayer(gfx,MapData.backLayerId,tileX,tileY,offsetX,offsetY,mapLiftY);
				MapData.drawTileLayer(gfx,MapData.frontLayerId,tileX,tileY,offsetX,offsetY,mapLiftY);

				// During the animation-4 blackout the fade goes under the animation, and the
				// return below skips the covering fade.
				if(eventTick>=65 && eventTick<=114 && eventArgs[GameCanvas.progress][eventIndex]==4)
					drawFade(gfx);

				// The hold request read by updateCutscene on the next update.
				pendingDelay=MapData.runAnimation(gfx,eventArgs[GameCanvas.progress][eventIndex],eventTick,shakeX, shakeY,false);

				if(eventTick>=65 && eventTick<=114 && eventArgs[GameCanvas.progress][eventIndex]==4)
					return;

				drawFade(gfx);
				break;
			case 2:
				tileX=cameraPos/16;offsetX=cameraPos%16;

				for(int step=0;step<3 && tileX>0;step++)
				{
					tileX--;
					offsetX+=16;
				}

				tileY=viewY/16;offsetY=viewY%16-40;

				for(int step=0;step<3 && tileY>0;step++)
				{
					tileY--;
					offsetY+=16;
				}

				gfx.setColor(-788761);
				gfx.fillRect(-10,-10,148,148);

				MapData.drawTileLayer(gfx,MapData.backLayerId,tileX,tileY,offsetX,offsetY,0);

				for(int i=0;i<actorCount;i++)
				{
					Lemming actor;
					(actor=actors[i]).draw(gfx,cameraPos,viewY);
					if(actor!=hero)
					{
						// Roles 6 to 8 get a bar drawn at 20 instead of 15.
						if(!(actor.role == 6 || actor.role == 7 || actor.role == 8))
							actor.drawHealthBar(gfx,cameraPos,viewY,15);
						else
							actor.drawHealthBar(gfx,cameraPos,viewY,20);
					}
				}

				// Foreground layer scrolls faster than the camera
				int scrolledX;
				// The front layer moves 5/4 as fast as the camera and drops back 256 px past
				// (tilesWide-12)*16; cameraPos 400 gives 500.
				if((scrolledX=cameraPos*5/4)>(MapData.tilesWide-12)*16)
					scrolledX-=256;

				int fgTileX=scrolledX/16,fgOffsetX=scrolledX%16;

				for(int step=0;step<3 && fgTileX>0;step++)
				{
					fgTileX--;
					fgOffsetX+=16;
				}

				MapData.drawTileLayer(gfx,MapData.frontLayerId,fgTileX,tileY,fgOffsetX,offsetY,0);
				hero.drawGroundMarker(gfx,cameraPos,viewY);

				if(boss!=null && !bossDying)
					boss.drawHeadMarker(gfx,cameraPos,viewY);

				drawHudBand(gfx);
				drawHud(gfx);

				font.drawText(gfx,39,3,new StringBuffer().append("x ").append(GameCanvas.lives).toString());

				String scoreText;
				// Left-pads with zeros to six digits: 123 becomes 000123.
				for(scoreText=new StringBuffer().append("").append(displayedScore).toString();scoreText.length()<6;scoreText=new StringBuffer().append("0").append(scoreText).toString());

				font.drawAligned(gfx, 126, 3,scoreText,(byte)2);

				if(goArrowBlink>1)
					gfx.drawImage(92, 128-MapData.imageWidths[92]-5, 25);

				drawFade(gfx);
				break;
			case 3:
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 128);

				tileX=cameraPos/16;offsetX=cameraPos%16;

				for(int step=0;step<3 && tileX>0;step++)
				{
					tileX--;
					offsetX+=16;
				}

				tileY=viewY/16;offsetY=viewY%16-40;

				for(int step=0;step<3 && tileY>0;step++)
				{
					tileY--;
					offsetY+=16;
				}

				// The ending backdrop is lifted 15 px more than the cutscene map.
				MapData.drawTileLayer(gfx,MapData.backLayerId,tileX,tileY,offsetX,offsetY,mapLiftY+15);

				MapData.drawFrameAtTime(gfx,4,hero.frame,32,54,0);
				gfx.setColor(0);
				gfx.fillRect(0,83,128,85);

				for(int idx=0;idx<textLines.length;idx++)
				{
					int lineY;
					// Lines are drawn only below y 73, and the loop stops after the first line
					// below 118.
					if((lineY=textScroll+idx*(lineHeight+halfLine)-12)>73)
						MapData.defaultFont.drawAligned(gfx, 9, lineY,textLines[idx],(byte)0);

					if(lineY>118)
						break;
				}

				gfx.setColor(0);
				// These bands mask text scrolling outside the window between y 83 and 118.
				gfx.fillRect(0,68,128,15);

				gfx.setColor(0);
				gfx.fillRect(0,118,128,20);
		}
	}

	public final void keyPressed(int key) {
		switch(key) {
			// Opens the pause screen unless the ending is showing
			case -7:
				if(phase != 3) {
					GameCanvas.queueStop();
					GameCanvas.pendingAction=1;
					game.switchScreen((byte)11);
					return;
				}
				break;
			// Skips the cutscene, opens the menu in battle, or ends the credits
			case -6:
				// Phase 1 starts the fade-out, phase 2 opens screen 5 with sound 0, and phase 3
				// ends the game as cleared.
				switch(phase) {
					case 1:
						subState=1;
						break;
					case 2:
						GameCanvas.pendingAction=1;
						GameCanvas.queueSound((byte)0,false);
						game.switchScreen((byte)5);
						break;
					case 3:
						game.markCleared();
						game.finishGame();
				}
				break;
			// Records the key in the pressed mask
			case -5:
				// Digits 0 to 9 use bits 0 to 9, keys -1 to -5 bits 10 to 14, '*' bit 15 and '#'
				// bit 16.
				heldKeys|=0x4000;
				break;
			case -4:
				heldKeys|=0x2000;
				break;
			case -3:
				heldKeys|=0x1000;
				break;
			case -2:
				heldKeys|=0x800;
				break;
			case -1:
				heldKeys|=0x400;
				break;
			case 35:
				heldKeys|=0x10000;
				break;
			case 42:
				heldKeys|=0x8000;
				break;
			// Number keys
			case 48:
				heldKeys|=1;
				break;
			case 49:
				heldKeys|=2;
				break;
			case 50:
				heldKeys|=4;
				break;
			case 51:
				heldKeys|=8;
				break;
			case 52:
				heldKeys|=0x10;
				break;
			case 53:
				heldKeys|=0x20;
				break;
			case 54:
				heldKeys|=0x40;
				break;
			case 55:
				heldKeys|=0x80;
				break;
			case 56:
				heldKeys|=0x100;
				break;
			case 57:
				heldKeys|=0x200;
		}
	}

	// Marks the key to be cleared from the pressed mask
	public final void keyReleased(int key) {
		// Releases only mark bits here; clearReleased removes them at the end of the next update.
		switch(key) {
			case -5:
				pendingClear|=0x4000;
				break;
			case -4:
				pendingClear|=0x2000;
				break;
			case -3:
				pendingClear|=0x1000;
				break;
			case -2:
				pendingClear|=0x800;
				break;
			case -1:
				pendingClear|=0x400;
				break;
			case 35:
				pendingClear|=0x10000;
				break;
			case 42:
				pendingClear|=0x8000;
				break;
			// Number keys
			case 48:
				pendingClear|=1;
				break;
			case 49:
				pendingClear|=2;
				break;
			case 50:
				pendingClear|=4;
				break;
			case 51:
				pendingClear|=8;
				break;
			case 52:
				pendingClear|=0x10;
				break;
			case 53:
				pendingClear|=0x20;
				break;
			case 54:
				pendingClear|=0x40;
				break;
			case 55:
				pendingClear|=0x80;
				break;
			case 56:
				pendingClear|=0x100;
				break;
			case 57:
				pendingClear|=0x200;
		}
	}

	/**
	 * True if any bit of the mask is held.
	 */
	public final boolean isPressed(int mask) {
		if((heldKeys&mask)!=0) {
			return true;
		}
		return false;
	}

	/**
	 * True if any masked bit differs from last frame, for a press or a release.
	 */
	public final boolean hasChanged(int mask) {
		if(((prevInput^heldKeys)&mask)!=0) {
			return true;
		}
		return false;
	}

	public final void clearReleased() {
		heldKeys&=~pendingClear;
		pendingClear=0;
	}

	// Activates a free actor from the spare pool at the source's position
	public final void throwProjectile(Lemming source) {
		// Takes the first removed slot; when every slot is in use nothing is thrown.
		for(int i=0;i<projectiles.length;i++) {
			if(projectiles[i].removed) {
				Lemming projectile;
				(projectile=projectiles[i]).removed=false;
				projectile.finished=false;
				projectile.setFacing(source.facing);
				projectile.posX=source.posX;
				projectile.posY=source.posY;
				projectile.lane=source.lane;
				break;
			}
		}
	}

	// Draws the portrait and health bar
	public final void drawHud(ImageBank img) {
		int barWidth=0;
		img.setColor(0);

		// Only roles 0 and 6 get a portrait.
		switch(hero.role) {
			case 0:
				img.drawImageClipped(84,0,3,22,17,-8,-5);
				break;
			case 6:
				img.drawImageClipped(85,0,3,22,17,-8,-4);
		}

		img.setClip(0,0,128,128);
		// Full health of role 0 spans 55 px; half health draws 27 px after integer division.
		barWidth=55*displayedHealth/Lemming.maxHealth[0];
		img.setColor(15441685);
		img.drawLine(29,13,29+barWidth,13);
		img.setColor(13057040);
		img.drawLine(29,14,29+barWidth,14);
		img.drawLine(29,15,29+barWidth,15);
		img.setColor(8793610);
		img.drawLine(29,16,29+barWidth,16);
		img.drawImage(81,16,4);
		// The frame is image 81, ten copies of image 82, then image 83, laid out left to right.
		int iconX=16+MapData.imageWidths[81];

		for(int i=0;i<10;i++)
		{
			img.drawImage(82,iconX,11);
			iconX+=MapData.imageWidths[82];
		}

		img.drawImage(83,iconX,11);
	}

	public final void setShakeOffset(int timer,int amount) {
		// Even timers give 0, timers with remainder 1 mod 4 give twice amount, and other odd
		// timers give amount; both axes move together, so amount 2 gives 4 at timer 5 and 2 at
		// timer 3.
		shakeX=amount*(timer%2==0?0:timer%4==1?2:1);
		shakeY=amount*(timer%2==0?0:timer%4==1?2:1);
	}

	public final void resetShake() {
		shakeX=0;
		shakeY=0;
	}
}

/**
 * Simulates every stage actor shown here (combat roles 0-8, plus pickups, crates, projectiles and
 * traps) as one state machine per instance, advanced by update once per tick. update fills command
 * from the keys for the hero (handleInput) or from reactToHero and its steer methods for other
 * fighters. The role's update method then turns command into setState calls, moves checked by
 * MapData.canOccupy, and frame steps timed by MapData.getGroupSpan. setState maps a role and state
 * to an animation and folds states a role lacks back to 0. checkActorHits, checkTargetHits and
 * hitTest compare per-frame boxes, and takeHit applies score, damage and the stagger or knockdown;
 * a static input history shared by all instances drives dashes and combos.
 */
public final class Lemming {

	/** When false, enemies do not react to the hero. */
	public static boolean aiEnabled = true;

	/**
	 * Ring buffer of the last nine input codes written by pushHistory, shared by every instance
	 * because it is static. historyAt reads it backwards from historyIndex: two equal horizontal
	 * codes at offsets -1 and -2 start a dash, and a run of 16s at the tail lets a landed attack
	 * chain into the next combo animation.
	 */
	public static int[] history;

    /**
     * Slot that the next pushHistory call writes to; it wraps modulo history.length, so after nine
     * pushes the oldest entry is overwritten. clearHistory puts it back to 0.
     */
    public static int historyIndex;

    /**
     * Updates left before the history is wiped. pushHistory resets it to 5 and handleInput counts
     * it down for the playing actor, so presses more than five updates apart never form a dash or
     * a combo run.
     */
    public static int historyTimer;

    /**
     * Bob counter shared by drawGroundMarker and drawHeadMarker; each call advances it and wraps 7
     * back to 0, and animFrame / 4 gives a 0 or 1 pixel vertical offset. Both markers advance the
     * same counter, so drawing both in one frame moves it twice.
     */
    public static int animFrame;

    /**
     * Horizontal offset from the hero's x that the steer methods aim at; they choose it when
     * stepCount is 0, and targetDx = dx + targetOffset is then the distance this actor still has
     * to cover to reach that point.
     */
    public int targetOffset;

    /**
     * Pixels moved per update. setState reloads it from speeds for states 0, 1 and 10 and from
     * fastSpeeds for state 9, while other states keep the last value. While mode is 6, update
     * overwrites it with twice the normal speed.
     */
    public int speed;

    /**
     * World x position; hit boxes, the health bar and the markers are placed relative to it, and
     * the pickup check in handleInput compares posX / 16 cells.
     */
    public int posX;

    /**
     * World y position, which also acts as depth: hit checks require two actors' posY to be within
     * 12 of each other, and steering uses posY thresholds such as 70, 80, 86 and 97.
     */
    public int posY;

    /**
     * Current hit points. takeHit clamps it at 0, while pickups in handleInput and revive cap it
     * at maxHealth[0]; health 0 on the last frame of a knockdown moves the actor into state 15.
     */
    public int health;

    /**
     * Countdown for the stagger state 11 and for state 16, set by takeHit to 5 or 6. updateClaudia
     * subtracts 2 per update in state 11 where the others subtract 1, and updateRole8 in state 4
     * keeps writing 2 into the hero's waitTimer.
     */
    public int waitTimer;

    /**
     * Set when setState enters state 15 and when a pickup, projectile or trap completes. Hit
     * checks skip finished actors, and a finished hero stops reactToHero for everyone else.
     */
    public boolean finished = false;

    /**
     * When true, update returns at once and draw skips the actor unless it is in state 13 or 16;
     * it is set at the end of a death, a vanish, a broken crate or a projectile leaving the view.
     */
    public boolean removed = false;

	/**
	 * Invulnerability and flashing countdown, decremented once per update. Hit checks only treat
	 * an actor with blinkTimer 0 as hittable, and draw hides the sprite when blinkTimer % 3 is 2,
	 * so a value of 18 gives six hidden updates (17, 14, 11, 8, 5 and 2).
	 */
	public int blinkTimer = 0;

	/** Set while a special attack runs; incoming hit checks are skipped. */
	public boolean ignoreHits = false;

    /**
     * Subtype within a role. For role 9, values 2-5 choose the heal amount and idle animation; for
     * role 10, values 6-10 choose the breaking animation and what the crate becomes. It is also
     * passed to MapData.canOccupy with every move.
     */
    public int cellType;

    /**
     * Light hits taken since the actor last entered state 0, which clears it for roles 0-8.
     * takeHit turns the next light hit into a knockdown once it reaches 2 for hits by other actors
     * or 3 for blows flagged byPlayer.
     */
    public int staggerCount;

	/**
	 * Count of hits from attack animation 81, used only by takeHit: damage applies when hits % 5
	 * == 1 before the increment, and reaching 15 knocks the actor down and resets the count.
	 */
	public int hits;

	/**
	 * Marks the actor steered by keys. handleInput does nothing unless it is set, combo chaining
	 * in state 3 needs it, and every clearHistory call passes it, so actors without it leave the
	 * shared history untouched.
	 */
	public boolean playing;

	/** True while the current attack knocks its target down. */
	public boolean knocksDown;

	/** Set when the current attack has landed; lets repeated presses chain the combo. */
	public boolean attackLanded;

	/**
	 * Depth layer compared in hit checks: an attack from checkActorHits only reaches actors whose
	 * lane is at most GameCanvas.lane, and checkTargetHits only reaches targets whose lane is at
	 * least this actor's.
	 */
	public int lane;

	/**
	 * Step of the mode 4 attack script. setMode resets it to -1, the steer methods count it down
	 * and use negative values from -2 to -6 as fixed script steps, and updateClaudia and takeHit
	 * set -3 to queue a follow-up attack.
	 */
	public int phase = -1;

	/**
	 * Animation group index handed to MapData. setState chooses it from role and state, while
	 * combo, dash and clone code overwrite it directly and then call resetAnimation.
	 */
	public int animation;

	/**
	 * First frame at which draw shows this copy during the role 8 state 6 attack; placeRelativeTo
	 * sets 0, 6 or 8 depending on the side.
	 */
	public int startFrame;

	/**
	 * Start of the frame window in which updateRole8 pushes this figure forward by
	 * shiftTable[frame - firstFrame]; placeRelativeTo sets it from the side.
	 */
	public int firstFrame;

	/**
	 * End of that window; for each side placeRelativeTo handles, lastFrame - firstFrame is 3,
	 * matching the four shiftTable entries.
	 */
	public int lastFrame;

	/**
	 * Updates left on the current frame, loaded from MapData.getGroupSpan. Each update method
	 * decrements it first and only steps the frame once it has reached 0 or less.
	 */
	public int frameTimer;

	/**
	 * Index into the current animation; looping states wrap it with % frameCount, and one-shot
	 * states end their state once it reaches frameCount.
	 */
	public int frame;

	/**
	 * Frame count of the current animation, read from MapData.getGroupSize by resetAnimation.
	 */
	public int frameCount;

	/**
	 * Overlay animation started by takeHit on top of the main one; -1 means none. updateEffect
	 * runs it independently of the main frames, and draw shows it only when GameCanvas.violenceOn
	 * is set.
	 */
	public int effectAnimation = -1;

	/**
	 * Updates left on the current overlay frame; effectFrame and effectFrameCount below track the
	 * overlay's position and length the same way frame and frameCount do.
	 */
	public int effectTimer;

	public int effectFrame;

	public int effectFrameCount;

	/**
	 * Side index from -2 to 2 given to placeRelativeTo; draw walks sides from 2 down to -2 and
	 * paints whichever of this actor and the two bossClones owns each side.
	 */
	public byte slot;

	/**
	 * Selects every per-role table and the update method: roles 0-8 have a steer group and combat
	 * states, 9 runs updatePickup, 10 updateCrate, 11 updateProjectile and 12 updateTrap.
	 * updateCrate can change it from 10 to 9 at run time.
	 */
	public byte role;

	/**
	 * Horizontal distance to the hero that wakes an actor in mode 0, and for role 12 the distance
	 * that springs it. The constructor sets 64, 85 for role 4 or 40 for role 12, and leaves 0 for
	 * roles 9-11.
	 */
	public int senseRange;

	/**
	 * Updates left before a pickup vanishes; updateCrate sets 120 on the pickup it leaves, and 0
	 * means the pickup never expires because updatePickup only counts down positive values.
	 */
	public int expireTimer;

	/**
	 * Updates spent in the current steering mode; setMode resets it to 0, and that 0 is how the
	 * steer methods know to choose a new target or issue the first command of a mode.
	 */
	public int stepCount;

	/**
	 * Length of the current steering mode in updates, rolled by setMode from the role's range
	 * table or taken from difficultyWaits for mode 5.
	 */
	public int stepLimit;

	/**
	 * Steering mode read by the steer methods and update: 0 waits for the hero within senseRange,
	 * 2 approaches a target point, 3 backs away, 4 runs the attack script, 5 pauses, and 6 (set by
	 * retreat) walks off the stage.
	 */
	public byte mode;

    /**
     * Current state; -1 only until the constructor calls setState(0). Fighters use 0 when no
     * command is given, 1 while moving, 3-7 and 14 for attacks, 8 after a knockdown or pickup, 9
     * for the dash, 11 for stagger, 12 and 13 for knockdowns, 15 for dying and 16 for a delayed
     * knockdown.
     */
    public byte state = -1;

    /**
     * 3 faces toward smaller x and mirrors the sprite, 4 faces toward larger x; setFacing keeps
     * flip in step with it.
     */
    public byte facing = 4;

    public int flip;

    /**
     * Per-update intent. Bits 1, 2, 4 and 8 move toward smaller y, larger y, smaller x and larger
     * x and may be combined; single values 16, 32, 64, 128, 256, 512, 8192 and 16384 request
     * actions. handleInput rebuilds it for the hero, steer methods set it for others, and update
     * clears action values after use.
     */
    public int command;

    /**
     * Maps roles 0-8 to the steer method reactToHero calls: 0 is steerPlain (roles 0, 2 and 3), 1
     * steerGroup1 (role 1), 2 steerGroup2 (role 4), 3 steerGroup3 (role 6), 4 steerGroup4 (role
     * 5), 5 steerGroup5 (role 7) and 6 steerGroup6 (role 8).
     */
    public static final byte[] roleGroup;

    /**
     * Horizontal reach per role. Entry [0] feeds inRangeX in reactToHero and the state 8 checks;
     * roles 6-8 have several entries chosen by roll % 2 or pick % 4 so each approach can aim at a
     * different distance, and updateRole8 uses reachTable[8][3] as a fixed probe distance.
     */
    public static final int[][] reachTable;

    /**
     * Largest |dy| at which each role still counts as level with the hero, giving inRangeY in
     * reactToHero.
     */
    public static final int[] verticalReach;

    /**
     * Bounds passed to GameCanvas.randomInt when setMode rolls stepLimit for modes 2, 3 and 4, one
     * entry per role 0-8; mode3Range and mode4Range below serve modes 3 and 4.
     */
    public static final int[] mode2Range;
    public static final int[] mode3Range;
    public static final int[] mode4Range;

    /**
     * Starting and maximum health per role, thirteen entries for roles 0-12. Entry 0 doubles as
     * the hero's cap in handleInput and revive, and drawHealthBar shows health in layers of 100,
     * so 200 and 300 give two and three layers.
     */
    public static final short[] maxHealth;
    /**
     * Normal movement speed per role in pixels per update, loaded by setState for states 0, 1 and
     * 10 and doubled in mode 6.
     */
    public static final byte[] speeds;
    /**
     * Speed loaded by setState for the dash state 9; role 0 dashes at twice this (16 pixels per
     * update) while roles 6 and 8 move by it once per frame step.
     */
    public static final byte[] fastSpeeds;
    /**
     * Points table. takeHit awards entries 0-4 and 6 by attacker animation and 7-8 when the player
     * hits role 10 or 11; pickups give scores[cellType + 3] for types 2-5 and collected crates
     * scores[cellType - 2] for types 7-10, both landing on entries 5-8.
     */
    public static final short[] scores;
    /**
     * Damage a player blow deals to each role 0-8; takeHit adds 2 for roles 6-8 on difficulty 0.
     */
    public static final byte[] heroBlowDamage;
    /**
     * Damage to a target hit by a non-player attack, in rows of three: takeHit reads
     * damageTable[base + GameCanvas.difficulty], the base chosen by the attacker's animation. For
     * example animation 50 at difficulty 2 reads index 14, which holds 7.
     */
    public static final byte[] damageTable;
    /**
     * Forward step per frame of the role 8 state 6 charge, indexed by frame - firstFrame; with
     * firstFrame 18 a figure moves 26, 22, 12 and 5 pixels on frames 18-21, 65 pixels in all.
     */
    public static final byte[] shiftTable;
    /**
     * Pause length of mode 5 for difficulty levels 0-2: 45, 30 or 24 updates;
     * GameCanvas.difficulty must stay in 0-2 to index it.
     */
    public static final byte[] difficultyWaits;
    /**
     * Set by takeHit on the attacker when it lands animation 14, or animation 64 while in state
     * 14; the constructor clears it.
     */
    public boolean superComboLanded;
    /**
     * Per-role distance from posX back to the left end of the health bar, used by drawHealthBar.
     */
    public static final byte[] hitOffsetX;
    /**
     * Per-role height above posY of the health bar and of the head marker drawn by drawHeadMarker.
     */
    public static final byte[] hitOffsetY;
    /**
     * Vertical command steerGroup3 falls back to when something blocks the way ahead: 1 toward
     * smaller y or 2 toward larger y. It keeps its last value between calls and starts at 2.
     */
    public short preferredSide = 2;

    static {
        // Nine slots, so historyAt can look back at most nine inputs; the combo check only ever
        // inspects the newest four.
        history = new int[9];
        roleGroup = new byte[]{0, 1, 0, 0, 2, 4, 3, 5, 6};
        reachTable = new int[][]{{0}, {96}, {30}, {50}, {96}, {96}, {40, 50}, {60, 80, 120, 90}, {60, 70, 50, 80}};
        verticalReach = new int[]{10, 11, 11, 11, 10, 10, 14, 14, 14};
        mode2Range = new int[]{20, 20, 20, 20, 30, 18, 20, 20, 20};
        mode3Range = new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10};
        mode4Range = new int[]{3, 2, 2, 2, 2, 2, 2, 2, 2};
        maxHealth = new short[]{100, 100, 100, 100, 100, 100, 200, 300, 300, 0, 0, 0, 0};
        speeds = new byte[]{4, 6, 4, 4, 7, 2, 6, 4, 8, 0, 0, 20, 0};
        fastSpeeds = new byte[]{8, 6, 4, 4, 7, 2, 13, 4, 30, 0, 0, 20, 0};
        scores = new short[]{125, 177, 201, 254, 210, 210, 173, 53, 355, 350, 300, 250, 200};
        heroBlowDamage = new byte[]{0, 9, 34, 13, 13, 5, 7, 5, 5};
        damageTable = new byte[]{4, 5, 6, 5, 6, 7, 4, 5, 6, 5, 6, 8, 5, 6, 7, 4, 5, 6, 5, 6, 7, 5, 6, 8, 6, 7, 9, 5, 6, 8, 6, 8, 10, 5, 6, 7, 6, 7, 9, 5, 6, 8, 8, 10, 12, 5, 6, 8};
        shiftTable = new byte[]{26, 22, 12, 5};
        difficultyWaits = new byte[]{45, 30, 24};
        hitOffsetX = new byte[]{6, 29, 10, 10, 10, 6, 10, 14, 9};
        hitOffsetY = new byte[]{37, 20, 37, 37, 37, 55, 36, 51, 48};
    }

    /**
     * Builds an actor of the given role and subtype in state 0 with the role's full health and
     * normal speed. The starting facing depends on role: role 0 faces larger x, roles 1-8 face
     * smaller x, and roles 9-12 keep the default 4.
     */
    public Lemming(byte role, int cellType) {
        this.cellType = cellType;
        this.role = role;
        // role and cellType must already be set here: setState indexes speeds[role], chooses the
        // animation by role, and for roles 9 and 10 also by cellType.
        setState((byte) 0);
        mode = 0;
        speed = speeds[role];
        health = maxHealth[role];
        superComboLanded = false;
        staggerCount = 0;
        hits = 0;
        switch (role) {
            case 0:
                setFacing((byte) 4);
                senseRange = 64;
                return;

            case 1:
                setFacing((byte) 3);
                senseRange = 64;
                return;

            case 2:
                setFacing((byte) 3);
                senseRange = 64;
                return;

            case 3:
                setFacing((byte) 3);
                senseRange = 64;
                return;

            case 4:
                setFacing((byte) 3);
                senseRange = 85;
                return;

            case 5:
                setFacing((byte) 3);
                senseRange = 64;
                return;

            case 6:
                setFacing((byte) 3);
                senseRange = 64;
                return;

            case 7:
                setFacing((byte) 3);
                senseRange = 64;
                return;

            case 8:
                setFacing((byte) 3);
                senseRange = 64;
                return;

            // Role 12 gets a short trigger distance and keeps the default facing; roles 9-11 fall
            // through and keep senseRange 0.
            case 12:
                senseRange = 40;
                return;
			default:
				break;
        }
    }

    /**
     * Positions this actor as a copy beside other for the role 8 state 6 attack: side s puts it
     * 9*s pixels along x and 12*s toward smaller y, so side -2 lands 18 to the left and 24 toward
     * larger y. Sides 1 and 2 (either sign) start one and two frames behind other's current frame
     * and get later windows; health and flip are copied. steerGroup6 also calls it with other ==
     * this and side 0.
     */
    public final void placeRelativeTo(Lemming other, int animation, byte side) {
        slot = side;
        posX = other.posX + side * 9;
        posY = other.posY - side * 12;
        if (side == 1 || side == -1) {
            firstFrame = 19;
            lastFrame = 22;
            startFrame = 6;
            frame = other.frame - 1;
        } else if (side == 2 || side == -2) {
            firstFrame = 20;
            lastFrame = 23;
            startFrame = 8;
            frame = other.frame - 2;
        } else if (side == 0) {
            firstFrame = 18;
            lastFrame = 21;
            startFrame = 0;
            frame = other.frame;
        }
        this.animation = animation;
        health = other.health;
        flip = other.flip;
    }

    /**
     * Enters newState: clears knocksDown and attackLanded, reloads speed, chooses the role's
     * animation and restarts it through resetAnimation. For roles 0-8 any state the role has no
     * animation for is rewritten to 0, so callers cannot assume state equals newState afterwards;
     * entering 15 also marks the actor finished.
     */
    public final void setState(byte newState) {
        // Cleared on every state change, so code that wants a knocking-down attack sets knocksDown
        // after calling setState, as the dash attack and the trap do.
        knocksDown = false;
        attackLanded = false;
        state = newState;
        // ignoreHits is cleared only for these states; entering 14 keeps the value the caller set
        // just before, so the special stays immune to hits.
        if (state == 0 || state == 1 || state == 10) {
            ignoreHits = false;

            speed = speeds[role];
        }
        else if (state == 9) {
            speed = fastSpeeds[role];
        }
        // Per-role state-to-animation tables. Roles 0-8 rewrite any state they lack to 0, while
        // roles 9-12 leave such a state and the previous animation unchanged.
        switch (role) {
            case 0:
                switch (state) {
                    case 0:
                        staggerCount = 0;
                        animation = 3;
                        break;

                    case 8:
                        animation = 8;
                        break;

                    case 1:
                        animation = 4;
                        break;

                    case 2:
                        animation = 5;
                        break;

                    case 3:
                        animation = 9;
                        break;

                    case 5:
                        animation = 11;
                        break;

                    case 4:
                        animation = 10;
                        break;

                    case 6:
                        animation = 12;
                        break;

                    case 7:
                    case 14:
                        animation = 14;
                        break;

                    case 9:
                        animation = 7;
                        break;

                    case 11:
                    case 16:
                        animation = 6;
                        break;

                    case 12:
                        animation = 15;
                        break;

                    case 13:
                        animation = 16;
                        break;

                    case 15:
                        finished = true;
                        animation = 17;
                        break;

                    // Role 0 has no state 10, so entering it lands in state 0 with the idle
                    // animation.
                    case 10:
                    default:
                        state = 0;
                        animation = 3;
                        break;
                }
                break;

            case 1:
                switch (state) {
                    case 0:
                        staggerCount = 0;
                        animation = 47;
                        break;

                    case 1:
                        animation = 48;
                        break;

                    case 11:
                        animation = 49;
                        break;

                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        animation = 50;
                        break;

                    case 12:
                    case 13:
                        animation = 51;
                        break;

                    case 15:
                        finished = true;
                        animation = 53;
                        break;
					// Role 1 has no own states 2, 8, 9, 10, 14 or 16; entering any of them leaves
					// it in state 0, which is why updateRole1 has no cases for them.
					case 2:
					case 8:
					case 9:
					case 10:
					case 14:
					case 16:
					default:
                        state = 0;
                        animation = 47;
                        break;
                }
                break;

            case 2:
                switch (state) {
                    case 0:
                        staggerCount = 0;
                        animation = 20;
                        break;

                    case 1:
                        animation = 21;
                        break;

                    case 2:
                        animation = 22;
                        break;

                    case 11:
                        animation = 23;
                        break;

                    case 4:
                    case 6:
                        animation = 25;
                        break;

                    case 12:
                        animation = 26;
                        break;

                    case 13:
                        animation = 27;
                        break;

                    case 3:
                    case 5:
                    case 7:
                        animation = 24;
                        break;

                    case 15:
                        finished = true;
                        animation = 28;
                        break;
					// Role 2 lacks states 8, 9, 10, 14 and 16, so the setState(8) after a
					// knockdown or pickup lands in state 0.
					case 8:
					case 9:
					case 10:
					case 14:
					case 16:
					default:
                        state = 0;
                        animation = 20;
                        break;
                }
                break;

            case 3:
                switch (state) {
                    case 0:
                        staggerCount = 0;
                        animation = 29;
                        break;

                    case 1:
                        animation = 30;
                        break;

                    case 3:
                        animation = 31;
                        break;

                    case 4:
                        animation = 32;
                        break;

                    case 11:
                        animation = 23;
                        break;

                    case 12:
                        animation = 26;
                        break;

                    case 13:
                        animation = 27;
                        break;

                    case 15:
                        finished = true;
                        animation = 28;
                        break;
					// Role 3 also folds state 2, so a stagger ending in setState(2) returns it
					// straight to idle.
					case 2:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 14:
					case 16:
					default:
                        state = 0;
                        animation = 29;
                        break;
                }
                break;

            case 4:
                switch (state) {
                    case 0:
                        staggerCount = 0;
                        animation = 34;
                        break;

                    case 1:
                        animation = 35;
                        break;

                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        animation = 36;
                        break;

                    case 11:
                        animation = 23;
                        break;

                    case 12:
                        animation = 26;
                        break;

                    case 13:
                        animation = 27;
                        break;

                    case 15:
                        finished = true;
                        animation = 28;
                        break;
					// Role 4 folds the same states as role 3, including state 2.
					case 2:
					case 8:
					case 9:
					case 10:
					case 14:
					case 16:
					default:
                        state = 0;
                        animation = 34;
                        break;
                }
                break;

            case 5:
                switch (state) {
                    case 0:
                        staggerCount = 0;
                        animation = 37;
                        break;

                    case 1:
                        animation = 38;
                        break;

                    case 11:
                        animation = 39;
                        break;

                    case 3:
                    case 6:
                        animation = 40;
                        break;

                    case 4:
                    case 7:
                        animation = 41;
                        break;

                    case 12:
                        animation = 43;
                        break;

                    case 13:
                        animation = 44;
                        break;

                    case 5:
                        animation = 42;
                        break;

                    case 15:
                        finished = true;
                        animation = 45;
                        break;
					// Role 5 has no state 2, so its attacks that end in setState(2) finish in
					// state 0.
					case 2:
					case 8:
					case 9:
					case 10:
					case 14:
					case 16:
					default:
                        state = 0;
                        animation = 37;
                        break;
                }
                break;

            case 6:
                switch (state) {
                    case 0:
                        staggerCount = 0;
                        animation = 54;
                        break;

                    case 8:
                        animation = 60;
                        break;

                    case 9:
                        animation = 69;
                        break;

                    case 1:
                        animation = 55;
                        break;

                    case 2:
                        animation = 56;
                        break;

                    case 3:
                        animation = 61;
                        break;

                    case 5:
                        animation = 63;
                        break;

                    case 4:
                        animation = 62;
                        break;

                    case 6:
                    case 7:
                    case 14:
                        animation = 64;
                        break;

                    case 11:
                    case 16:
                        animation = 57;
                        break;

                    // Role 6 is the only table here with its own state 10, the move against facing
                    // that updateClaudia runs.
                    case 10:
                        animation = 58;
                        break;

                    case 12:
                        animation = 66;
                        break;

                    case 13:
                        animation = 67;
                        break;

                    case 15:
                        finished = true;
                        animation = 68;
                        break;
					default:
                        state = 0;
                        animation = 54;
                        break;
                }
                break;

            case 7:
                switch (state) {
                    case 0:
                        staggerCount = 0;
                        animation = 72;
                        break;

                    case 1:
                        animation = 74;
                        break;

                    case 11:
                        animation = 75;
                        break;

                    case 3:
                        animation = 78;
                        break;

                    case 4:
                        animation = 79;
                        break;

                    case 5:
                        animation = 80;
                        break;

                    case 6:
                        animation = 81;
                        break;

                    case 8:
                        animation = 76;
                        break;

                    case 12:
                        animation = 82;
                        break;

                    case 13:
                        animation = 83;
                        break;

                    case 14:
                        animation = 73;
                        break;

                    case 15:
                        finished = true;
                        animation = 84;
                        break;
					// Role 7 folds states 2, 7, 9, 10 and 16, so its recovery paths that call
					// setState(2) end in state 0.
					case 2:
					case 7:
					case 9:
					case 10:
					case 16:
					default:
                        state = 0;
                        animation = 72;
                        break;
                }
                break;

            case 8:
                switch (state) {
                    case 0:
                        staggerCount = 0;
                        animation = 90;
                        break;

                    case 1:
                        animation = 91;
                        break;

                    case 11:
                        animation = 92;
                        break;

                    case 3:
                        animation = 95;
                        break;

                    case 4:
                        animation = 96;
                        break;

                    case 5:
                        animation = 97;
                        break;

                    case 6:
                        animation = 101;
                        break;

                    case 8:
                        animation = 94;
                        break;

                    case 9:
                        animation = 93;
                        break;

                    case 12:
                        animation = 98;
                        break;

                    case 13:
                        animation = 99;
                        break;

                    case 14:
                        animation = 88;
                        break;

                    case 15:
                        finished = true;
                        animation = 100;
                        break;
					// Role 8 keeps its own dash state 9 but folds 2, 7, 10 and 16.
					case 2:
					case 7:
					case 10:
					case 16:
					default:
                        state = 0;
                        animation = 90;
                        break;
                }
                break;

            case 9:
                switch (state) {
                    case 0:
                        // Pickup idle animation depends on cellType 2-5; any other cellType leaves
                        // the previous animation in place.
                        switch (cellType) {
                            case 2:
                                animation = 108;
                                break;

                            case 3:
                                animation = 110;
                                break;

                            case 4:
                                animation = 112;
                                break;

                            case 5:
                                animation = 114;
                                break;
                        }
                        break;

                    case 11:
                        switch (cellType) {
                            case 2:
                                animation = 109;
                                break;

                            case 3:
                                animation = 111;
                                break;

                            case 4:
                                animation = 113;
                                break;

                            case 5:
                                animation = 115;
                                break;
                        }
                        break;
					default:
						break;
                }
                break;

            case 10:
                switch (state) {
                    case 0:
                        animation = 116;
                        break;

                    case 11:
                        // Breaking animation is chosen by cellType 6-10, and the map tile at the
                        // crate's position is set to 0 as the crate breaks.
                        switch (cellType) {
                            case 10:
                                animation = 121;
                                break;

                            case 9:
                                animation = 120;
                                break;

                            case 8:
                                animation = 119;
                                break;

                            case 7:
                                animation = 118;
                                break;

                            case 6:
                                animation = 117;
                                break;
                        }
                        MapData.setTileAt(posX, posY, (byte) 0);
                        break;
					default:
						break;
                }
                break;

            case 11:
                switch (state) {
                    case 0:
                        animation = 122;
                        break;

                    // States 11 and 12 share one animation, played by updateProjectile before the
                    // projectile is removed.
                    case 11:
                    case 12:
                        animation = 123;
                        break;
					default:
						break;
                }
                break;

            case 12:
                switch (state) {
                    case 0:
                        animation = 106;
                        break;

                    // State 3 is the triggered animation; updateTrap holds its last frame.
                    case 3:
                        animation = 107;
                        break;
					default:
						break;
                }
                break;
			default:
				break;
        }
        // Every call restarts the animation at frame 0, even when the new state keeps the same
        // animation.
        resetAnimation();
    }

    /**
     * Rewinds to frame 0 and loads the frame count and the first frame's duration for the current
     * animation; it must follow any direct change to animation, as the combo, dash and clone code
     * do.
     */
    private void resetAnimation() {
        frame = 0;
        frameCount = MapData.getGroupSize(animation);
        frameTimer = MapData.getGroupSpan(animation, frame);
    }

    /**
     * Rebuilds command from the key state for the playing actor. An attack key pressed this update
     * first collects any pickup or crate in the same 16x16 cell (command 512), otherwise requests
     * 16, and pushes 16 to the history either way. A fresh press of key 1 requests 256; held
     * direction keys add bits 1, 2, 4 and 8, and each new press is also pushed to the history.
     */
    private void handleInput(StageScreen stage) {
        // Reset first so a released key stops the action; when playing is false the actor simply
        // has no command this update.
        command = 0;
        if (playing) {
            // History expires five updates after the last push; clearHistory is passed playing,
            // which is true inside this branch.
            if (historyTimer > 0) {
                historyTimer--;
                if (historyTimer == 0) {
                    clearHistory(playing);
                }
            }
            // Either of two key codes counts; hasChanged limits the action to the update the key
            // went down, so holding it does not repeat it.
            if ((stage.isPressed(16384) || stage.isPressed(32)) && (stage.hasChanged(16384) || stage.hasChanged(32))) {
                int actorCount = stage.actorCount;
                Lemming[] actors = stage.actors;
                for (int index = 0; index < actorCount; index++) {
                    Lemming other;
                    switch ((other = actors[index]).role) {
                        case 9:
                            // Same-cell test on 16-pixel cells by integer division: posX 40 and 47
                            // are both cell 2, while 48 is cell 3.
                            if (!other.finished && other.posX / 16 == posX / 16 && other.posY / 16 == posY / 16) {
                                other.finished = true;
                                other.removed = true;
                                // cellType 2 refills to maxHealth[0]; 3, 4 and 5 add a half, a
                                // quarter and a tenth of it (50, 25 and 10 with the table's 100).
                                // The cap below trims any overflow.
                                switch (other.cellType) {
                                    case 2:
                                        health = maxHealth[0];
                                        break;

                                    case 3:
                                        health += maxHealth[0] / 2;
                                        break;

                                    case 4:
                                        health += maxHealth[0] / 4;
                                        break;

                                    case 5:
                                        health += maxHealth[0] / 10;
                                        break;
					default:
						break;
                                }
                                // Index cellType + 3 maps pickup types 2-5 onto scores[5..8].
                                GameCanvas.score += scores[other.cellType + 3];
                                if (health > maxHealth[0]) {
                                    health = maxHealth[0];
                                }
                                command = 512;
                            }
                            break;

                        case 10:
                            // A role 10 actor counts only while not in state 0 and not of cellType
                            // 6; collecting it switches it to cellType 6 with animation 117, which
                            // this test then rejects, so it cannot be collected twice.
                            if (other.cellType != 6 && other.state != 0 && !other.finished && other.posX / 16 == posX / 16 && other.posY / 16 == posY / 16) {
                                switch (other.cellType) {
                                    case 7:
                                        health = maxHealth[0];
                                        break;

                                    case 8:
                                        health += maxHealth[0] / 2;
                                        break;

                                    case 9:
                                        health += maxHealth[0] / 4;
                                        break;

                                    case 10:
                                        health += maxHealth[0] / 10;
                                        break;
					default:
						break;
                                }
                                // Index cellType - 2 maps types 7-10 onto scores[5..8], the same
                                // entries the pickups use.
                                GameCanvas.score += scores[other.cellType - 2];
                                other.animation = 117;
                                other.cellType = 6;
                                if (health > maxHealth[0]) {
                                    health = maxHealth[0];
                                }
                                command = 512;
                            }
                            break;
					default:
						break;
                    }
                }
                // The loop does not stop at the first match, so several collectables in one cell
                // all heal and score; 512 from any of them replaces the attack request.
                if (command == 0) {
                    command = 16;
                }
                // 16 is pushed even when the press collected something, so it still counts toward
                // a combo run.
                pushHistory(16);
                return;
            }
            // Handled only on the press, and it returns before the direction keys are read, so no
            // movement is added on this update.
            if (stage.isPressed(1) && stage.hasChanged(1)) {
                command = 256;
                return;
            }
            // Each direction accepts two key codes; the bit is set on every update the key is
            // held, while the history gets one entry per press.
            if (stage.isPressed(1024) || stage.isPressed(4)) {
                if (stage.hasChanged(1024) || stage.hasChanged(4)) {
                    pushHistory(1);
                }
                command |= 1;
            }
            if (stage.isPressed(2048) || stage.isPressed(256)) {
                if (stage.hasChanged(2048) || stage.hasChanged(256)) {
                    pushHistory(2);
                }
                command |= 2;
            }
            if (stage.isPressed(4096) || stage.isPressed(16)) {
                if (stage.hasChanged(4096) || stage.hasChanged(16)) {
                    pushHistory(4);
                }
                command |= 4;
            }
            if (stage.isPressed(8192) || stage.isPressed(64)) {
                if (stage.hasChanged(8192) || stage.hasChanged(64)) {
                    pushHistory(8);
                }
                command |= 8;
            }
        }
    }

    /**
     * AI step for a non-hero fighter. It turns the actor toward the hero in states 0, 1, 2 and 8,
     * wakes it from mode 0 once the hero is within senseRange, and otherwise computes distances
     * and in-range flags and hands them to the steer method chosen by roleGroup. Steering only
     * writes command and mode; the role's update method acts on them later in the same update.
     */
    private void reactToHero(StageScreen stage) {
        if (!aiEnabled) return;
        // Roles above 8 have no steering.
        if (role > 8) return;
        Lemming hero;
        int dx;
        // dx and dy are the hero's position minus this actor's, so positive dx means the hero is
        // at larger x.
        int absDx = MapData.absInt(dx = (hero = StageScreen.hero).posX - posX);
        if (state == 0 || state == 1 || state == 2 || state == 8) {
            // Attacks, knockdowns and other states keep the facing they started with, because only
            // these states are turned.
            setFacing(dx < 0 ? (byte) 3 : (byte) 4);
        }
        if (mode == 0) {
            if (absDx < senseRange) {
                // Roles 7 and 8, and role 6 when it is not the hero, wake every actor of roles 1-8
                // at once, themselves included; role 0 is never woken this way. Other roles wake
                // only themselves.
                if (role == 6 && this != StageScreen.hero || role == 7 || role == 8) {
                    for (int index = 0; index < stage.actorCount; index++) {
                        Lemming other;
                        if ((other = stage.actors[index]).role > 0 && other.role <= 8) {
                            other.setMode((byte) 2);
                        }
                    }
                    return;
                }
                setMode((byte) 2);
                return;
            }
        } else {
            int dy;
            int absDy = MapData.absInt(dy = hero.posY - posY);
            // inRangeX always uses reach entry 0, even for roles 6-8 whose steer methods choose
            // among several reaches with their own canStrike test.
            boolean inRangeX = absDx < reachTable[role][0];
            boolean inRangeY = absDy < verticalReach[role];
            boolean inRange = inRangeX && inRangeY;
            // One roll per update, shared by the steer methods for choices such as the approach
            // side and the attack to use.
            int roll = GameCanvas.randomInt(100);
            switch (roleGroup[role]) {
                case 0:
                    steerPlain(stage, dx, absDx, dy, absDy, inRangeX, inRangeY, inRange, roll);
                    return;

                case 1:
                    steerGroup1(stage, dx, absDx, dy, absDy, inRangeX, inRangeY, inRange, roll);
                    return;

                case 2:
                    steerGroup2(stage, dx, absDx, dy, absDy, inRangeX, inRangeY, inRange, roll);
                    return;

                case 3:
                    steerGroup3(stage, dx, absDx, dy, absDy, inRangeX, inRangeY, inRange, roll);
                    return;

                case 4:
                    steerGroup4(stage, dx, absDx, dy, absDy, inRangeX, inRangeY, inRange, roll);
                    return;

                case 5:
                    steerGroup5(stage, dx, absDx, dy, absDy, inRangeX, inRangeY, inRange, roll);
                    return;

                case 6:
                    steerGroup6(stage, dx, absDx, dy, absDy, inRangeX, inRangeY, inRange, roll);
                    break;
				default:
					break;
            }
        }
    }

    /**
     * Switches steering mode and restarts its counters: stepLimit is rolled from the role's range
     * for modes 2-4 or taken from difficultyWaits for mode 5 (other modes keep the old limit),
     * stepCount goes to 0, phase to -1 and command to 0. Callers that want the attack script to
     * start at once set phase after this call.
     */
    public final void setMode(byte newMode) {
        switch (newMode) {
            case 2:
                stepLimit = GameCanvas.randomInt(mode2Range[role]);
                break;

            case 3:
                stepLimit = GameCanvas.randomInt(mode3Range[role]);
                break;

            case 4:
                stepLimit = GameCanvas.randomInt(mode4Range[role]);
                break;

            case 5:
                stepLimit = difficultyWaits[GameCanvas.difficulty];
                break;
			default:
				break;
        }
        stepCount = 0;
        phase = -1;
        command = 0;
        mode = newMode;
    }

    /**
     * Runs role 0 for one update. States 0-2 loop their animation and turn command into a new
     * state or a move; attacks play once and return to state 2; state 3 can chain into the next
     * combo step; knockdowns slide back and lead to state 8 or, at health 0, the dying state 15.
     * Each case returns or ends the switch, so no state falls through into the next.
     */
    private void updateAgrippa(StageScreen stage, boolean isHero) {
        // Decremented once here; every state below steps its frame only after the timer has run
        // out.
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (state) {
            case 0:
            case 1:
            case 2:
                if (frameTimer <= 0) {
                    frame = (frame + 1) % frameCount;
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                switch (command) {
                    // No command: state 1 drops to 2 and any other state except 0 drops to 0, so
                    // releasing the keys passes through state 2 for one update.
                    case 0:
                        if (state == 1) {
                            setState((byte) 2);
                        } else if (state != 0) {
                            setState((byte) 0);
                        }
                        return;
                    case 16:
                        setState((byte) 3);
                        return;
                    case 32:
                        setState((byte) 4);
                        return;
                    case 64:
                        setState((byte) 5);
                        return;
                    case 128:
                        setState((byte) 9);
                        return;
                    case 8192:
                        setState((byte) 6);
                        return;
                    case 512:
                        setState((byte) 8);
                        return;
                    case 256:
                    case 16384:
                        // The special needs more than 2 health. ignoreHits is set before setState
                        // because setState(14) does not clear it, so hit checks skip the actor
                        // until it next enters state 0, 1 or 10.
                        if (health > 2) {
                            ignoreHits = true;
                            setState((byte) 14);
                        }
                        return;
                    default:
                        // Vertical and horizontal bits are handled separately, so a diagonal
                        // command moves on both axes; an axis that canOccupy refuses stays put but
                        // still counts as moving.
                        boolean moved = false;
                        if ((command & 1) != 0) {
                            moved = true;
                            // canOccupy is asked with this actor's cellType and the isHero flag;
                            // only an accepted position is taken.
                            if (MapData.canOccupy(cellType, posX, posY - speed, stage, isHero)) {
                                posY -= speed;
                            }
                        } else if ((command & 2) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY + speed, stage, isHero)) {
                                posY += speed;
                            }
                        }
                        if ((command & 4) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 3);
                            }
                            // The two newest history entries both 4 means left was pressed twice
                            // within the expiry window, so a dash starts instead of a step. If a
                            // vertical bit also set moved, the check below turns it back into
                            // state 1.
                            if (historyAt(-1) == 4 && historyAt(-2) == 4) {
                                setState((byte) 9);
                            } else {
                                moved = true;
                                if (MapData.canOccupy(cellType, posX - speed, posY, stage, isHero)) {
                                    posX -= speed;
                                }
                            }
                        } else if ((command & 8) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 4);
                            }
                            if (historyAt(-1) == 8 && historyAt(-2) == 8) {
                                setState((byte) 9);
                            } else {
                                moved = true;
                                if (MapData.canOccupy(cellType, posX + speed, posY, stage, isHero)) {
                                    posX += speed;
                                }
                            }
                        }
                        // Skipped while already in state 1, so the walking animation is not
                        // restarted every update.
                        if (moved && state != 1) {
                            setState((byte) 1);
                        }
                        return;
                }
            case 3:
                if (frameTimer <= 0) {
                    frame++;
                    // Combo chaining happens only for the playing actor and only after the current
                    // blow connected, which checkActorHits reports through attackLanded.
                    if (playing && attackLanded) {
                        int run;
                        // Counts trailing 16s in the history, at most 4. Three attack presses with
                        // no other key in between give run 3, enough to step from animation 10 to
                        // 11 but not from 11 to 12.
                        for (run = 0; historyAt(-1 - run) == 16 && run < 4; run++) {
                        }
                        // Each step needs a longer run: 9 to 10 after 2 presses, 10 to 11 after 3,
                        // and 11 to the knocking-down 12 after 4. attackLanded is cleared so the
                        // next step needs a new hit, and resetAnimation restarts the new animation
                        // at frame 0.
                        if (animation == 9 && run > 1) {
                            attackLanded = false;
                            animation = 10;
                            resetAnimation();
                        } else if (animation == 10 && run > 2) {
                            attackLanded = false;
                            animation = 11;
                            resetAnimation();
                        } else if (animation == 11 && run > 3) {
                            attackLanded = false;
                            animation = 12;
                            knocksDown = true;
                            resetAnimation();
                            // The history is wiped after the final step, so the next press starts
                            // a new chain.
                            clearHistory(playing);
                        }
                    }
                    // Checked after chaining, so an animation that was just reset to frame 0 keeps
                    // playing.
                    if (frame >= frameCount) {
                        setState((byte) 2);
                        return;
                    } else {
                        if (animation == 12) {
                            if (frame == 3) {
                                StageScreen.shakeTimer = 5;
                                StageScreen.shakeAmount = 2;
                            }
                            // The final combo blow drags the actor 1 pixel per frame in its facing
                            // direction, shaking the screen on frame 3; animation 11 drags it 4
                            // pixels per frame.
                            if (facing == 4 && MapData.canOccupy(cellType, posX + 1, posY, stage, isHero)) {
                                posX++;
                            } else if (facing == 3 && MapData.canOccupy(cellType, posX - 1, posY, stage, isHero)) {
                                posX--;
                            }
                        } else if (animation == 11) {
                            if (facing == 4 && MapData.canOccupy(cellType, posX + 4, posY, stage, isHero)) {
                                posX += 4;
                            } else if (facing == 3 && MapData.canOccupy(cellType, posX - 4, posY, stage, isHero)) {
                                posX -= 4;
                            }
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 4:
                // State 4 plays once and ends in state 2 through advanceFrame.
                advanceFrame();
                return;
            case 5:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        setState((byte) 2);
                        return;
                    } else {
                        // State 5 carries the actor 4 pixels per frame in its facing direction
                        // until the animation ends.
                        if (facing == 4 && MapData.canOccupy(cellType, posX + 4, posY, stage, isHero)) {
                            posX += 4;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX - 4, posY, stage, isHero)) {
                            posX -= 4;
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 6:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        setState((byte) 2);
                        return;
                    } else {
                        // State 6 moves the actor 1 pixel per frame forward.
                        if (facing == 4 && MapData.canOccupy(cellType, posX + 1, posY, stage, isHero)) {
                            posX++;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX - 1, posY, stage, isHero)) {
                            posX--;
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 7:
            case 14:
                // Set on every update because setState(7) or setState(14) cleared it; these
                // attacks always knock down.
                knocksDown = true;
                advanceFrame();
                return;
            case 8:
                advanceFrame();
                return;
            case 9:
                if (frameTimer <= 0) {
                    // The dash loops its animation while the command keeps it going.
                    frame = (frame + 1) % frameCount;
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                switch (command) {
                    // Attacking out of a dash: setState(3) runs first because it resets knocksDown
                    // and the animation, and both are then overridden so the dash attack plays
                    // animation 11 from frame 1 and knocks down.
                    case 16:
                    case 256:
                        setState((byte) 3);
                        knocksDown = true;
                        animation = 11;
                        resetAnimation();
                        frame = 1;
                        return;
                    case 0:
                        // Letting go ends the dash and wipes the history, so the next tap does not
                        // start another dash at once.
                        clearHistory(playing);
                        setState((byte) 2);
                        return;
                    default:
                        if ((command & 1) != 0 && MapData.canOccupy(cellType, posX, posY - speed, stage, isHero)) {
                            posY -= speed;
                        } else if ((command & 2) != 0 && MapData.canOccupy(cellType, posX, posY + speed, stage, isHero)) {
                            posY += speed;
                        }
                        // The dash continues only while the key for the facing direction is held,
                        // at twice speed (2 * 8 = 16 pixels for role 0); any other horizontal
                        // input ends it.
                        if (facing == 4 && (command & 8) != 0) {
                            if (MapData.canOccupy(cellType, posX + speed * 2, posY, stage, isHero)) {
                                posX += speed * 2;
                            }
                        } else if (facing == 3 && (command & 4) != 0) {
                            if (MapData.canOccupy(cellType, posX - speed * 2, posY, stage, isHero)) {
                                posX -= speed * 2;
                            }
                        } else {
                            clearHistory(playing);
                            setState((byte) 2);
                        }
						return;
                }
            // Stagger: waits out waitTimer, then returns to state 2. The special can still break
            // out when health is above 2, even on the update the wait ends.
            case 11:
                if (waitTimer > 0) {
                    waitTimer--;
                }
                if (waitTimer <= 0) {
                    setState((byte) 2);
                }
                if (command == 256 && health > 2) {
                    setState((byte) 14);
                    return;
                }
                return;
            // Knockdowns slide the actor 8 pixels per frame against its facing and shake the
            // screen on frames 3 and 6. At the end an enemy blinks for 18 updates; if health is 0
            // when the last frame starts, state 15 begins instead.
            case 12:
            case 13:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame == 3 || frame == 6) {
                        stage.setShakeOffset(5, 2);
                    }
                    if (frame >= frameCount) {
                        setState((byte) 8);
                        if (this != StageScreen.hero) {
                            blinkTimer = 18;
                        }
                        return;
                    } else {
                        if (facing == 4 && MapData.canOccupy(cellType, posX - 8, posY, stage, isHero)) {
                            posX -= 8;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX + 8, posY, stage, isHero)) {
                            posX += 8;
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        if (frame == frameCount - 1 && health == 0) {
                            setState((byte) 15);
                        }
                        return;
                    }
                }
                return;
            // Dying plays once; at its end the actor is removed and, unless it is the hero, the
            // stage's nearbyCount drops by one.
            case 15:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        removed = true;
                        if (StageScreen.hero != this) {
                            stage.nearbyCount--;
                        }
                        return;
                    } else {
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 16:
                // Held at 9 on every update, so hit checks skip the actor for the whole wait,
                // while draw still shows it because state 16 is exempt from blinking.
                blinkTimer = 9;
                if (waitTimer > 0) {
                    waitTimer--;
                }
                if (waitTimer <= 0) {
                    setState((byte) 13);
                    return;
                }
                return;
            // Any state without a case, including 10 for this role, returns to state 0.
            case 10:
            default:
                setState((byte) 0);
        }
    }

    /**
     * Runs role 1 for one update. Idle and walking work as in updateAgrippa, but every attack
     * command (16, 32, 64, 8192, 16384) starts the single charge state 3, and there is no dash or
     * special. setState folds states 2 and 8 to 0 for this role, so recoveries land straight in
     * idle.
     */
    private void updateRole1(StageScreen stage, boolean isHero) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (state) {
            case 0:
            case 1:
                if (frameTimer <= 0) {
                    frame = (frame + 1) % frameCount;
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                // Commands such as 128 and 256 reach the default branch without movement bits, so
                // they leave the actor in place.
                switch (command) {
                    case 0:
                        if (state != 0) {
                            setState((byte) 0);
                            return;
                        }
                        return;
                    case 512:
                        setState((byte) 8);
                        return;
                    case 16:
                    case 32:
                    case 64:
                    case 8192:
                    case 16384:
                        setState((byte) 3);
                        return;
                    default:
                        boolean moved = false;
                        if ((command & 1) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY - speed, stage, isHero)) {
                                posY -= speed;
                            }
                        } else if ((command & 2) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY + speed, stage, isHero)) {
                                posY += speed;
                            }
                        }
                        if ((command & 4) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 3);
                            }
                            moved = true;
                            if (MapData.canOccupy(cellType, posX - speed, posY, stage, isHero)) {
                                posX -= speed;
                            }
                        } else if ((command & 8) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 4);
                            }
                            moved = true;
                            if (MapData.canOccupy(cellType, posX + speed, posY, stage, isHero)) {
                                posX += speed;
                            }
                        }
                        if (moved && state != 1) {
                            setState((byte) 1);
                        }
                        return;
                }
            case 3:
                // The charge always knocks down; it is set again each update because setState(3)
                // cleared it.
                knocksDown = true;
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        setState((byte) 0);
                        return;
                    } else {
                        // The charge covers ground only on frames 2-8, 13 pixels each, 91 pixels
                        // in all when nothing blocks it.
                        if (frame >= 2 && frame <= 8) {
                            if (facing == 4 && MapData.canOccupy(cellType, posX + 10, posY, stage, isHero)) {
                                posX += 13;
                            } else if (facing == 3 && MapData.canOccupy(cellType, posX - 10, posY, stage, isHero)) {
                                posX -= 13;
                            }
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 11:
                if (waitTimer > 0) {
                    waitTimer--;
                }
                // Unlike roles 0 and 6, the stagger returns straight to state 0.
                if (waitTimer <= 0) {
                    setState((byte) 0);
                    return;
                }
                return;
            // Knockdown 12 slides 8 pixels per frame, shakes on frame 3, and at the end chooses
            // between dying and recovery by health.
            case 12:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame == 3) {
                        StageScreen.shakeTimer = 5;
                        StageScreen.shakeAmount = 2;
                    }
                    if (frame >= frameCount) {
                        if (health == 0) {
                            setState((byte) 15);
                            return;
                        } else {
                            setState((byte) 8);
                            return;
                        }
                    } else {
                        if (facing == 4 && MapData.canOccupy(cellType, posX - 8, posY, stage, isHero)) {
                            posX -= 8;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX + 8, posY, stage, isHero)) {
                            posX += 8;
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            // Knockdown 13 slides 11 pixels per frame and switches to state 15 on its last frame
            // when health is 0.
            case 13:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame == 3) {
                        StageScreen.shakeTimer = 5;
                        StageScreen.shakeAmount = 2;
                    }
                    if (frame >= frameCount) {
                        setState((byte) 8);
                        return;
                    } else {
                        if (facing == 4 && MapData.canOccupy(cellType, (posX - 8) - 5, posY, stage, isHero)) {
                            posX -= 11;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX + 8 + 5, posY, stage, isHero)) {
                            posX += 11;
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        if (frame == frameCount - 1 && health == 0) {
                            setState((byte) 15);
                        }
                        return;
                    }
                }
                return;
            case 15:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        removed = true;
                        // nearbyCount is decremented here without the hero check updateAgrippa
                        // makes.
                        stage.nearbyCount--;
                        return;
                    } else {
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            default:
                setState((byte) 0);
        }
    }

    /**
     * Runs roles 2, 3 and 4 for one update. Commands 16, 32 and 64 start attack states 3, 4 and 5,
     * with 8192 and 16384 treated like 64; each attack plays once and returns to idle, and role 4
     * hands itself to stage.throwProjectile on frame 3.
     */
    private void updateRole2To4(StageScreen stage, boolean isHero) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (state) {
            case 0:
            case 1:
                if (frameTimer <= 0) {
                    frame = (frame + 1) % frameCount;
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                switch (command) {
                    case 0:
                        if (state != 0) {
                            setState((byte) 0);
                        }
                        return;
                    case 16:
                        setState((byte) 3);
                        return;
                    case 32:
                        setState((byte) 4);
                        return;
                    case 8192:
                    case 16384:
                    case 64:
                        setState((byte) 5);
                        return;
                    case 512:
                        setState((byte) 8);
                        return;
                    default:
                        boolean moved = false;
                        if ((command & 1) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY - speed, stage, isHero)) {
                                posY -= speed;
                            }
                        } else if ((command & 2) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY + speed, stage, isHero)) {
                                posY += speed;
                            }
                        }
                        if ((command & 4) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 3);
                            }
                            moved = true;
                            if (MapData.canOccupy(cellType, posX - speed, posY, stage, isHero)) {
                                posX -= speed;
                            }
                        } else if ((command & 8) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 4);
                            }
                            moved = true;
                            if (MapData.canOccupy(cellType, posX + speed, posY, stage, isHero)) {
                                posX += speed;
                            }
                        }
                        if (moved && state != 1) {
                            setState((byte) 1);
                        }
                        return;
                }
            case 3:
            case 4:
            case 5:
                if (frameTimer <= 0) {
                    frame++;
                    // Checked only when the frame steps, so one attack passes frame 3 once and
                    // launches once.
                    if (role == 4 && frame == 3) {
                        stage.throwProjectile(this);
                    }
                    if (frame >= frameCount) {
                        setState((byte) 0);
                        return;
                    } else {
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 11:
                if (waitTimer > 0) {
                    waitTimer--;
                }
                if (waitTimer <= 0) {
                    // setState(2) keeps state 2 only for role 2; roles 3 and 4 fold it to 0, and
                    // role 2 leaves state 2 on the next update through the default case.
                    setState((byte) 2);
                    return;
                }
                return;
            case 12:
            case 13:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        setState((byte) 8);
                        return;
                    } else {
                        if (facing == 4 && MapData.canOccupy(cellType, posX - 8, posY, stage, isHero)) {
                            posX -= 8;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX + 8, posY, stage, isHero)) {
                            posX += 8;
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        if (frame == frameCount - 1 && health == 0) {
                            setState((byte) 15);
                        }
                        return;
                    }
                }
                return;
            case 15:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        removed = true;
                        stage.nearbyCount--;
                        return;
                    } else {
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            default:
                setState((byte) 0);
        }
    }

    /**
     * Runs role 5 for one update. Attack 3 steps back 10 pixels on its first two frame steps, then
     * lunges 10 per frame and knocks down; attack 5 travels 6 pixels per frame before frame 16 and
     * 4 after without knocking down. Both end in state 0, since role 5 folds state 2.
     */
    private void updateRole5(StageScreen stage, boolean isHero) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (state) {
            case 0:
            case 1:
                if (frameTimer <= 0) {
                    frame = (frame + 1) % frameCount;
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                switch (command) {
                    case 0:
                        if (state != 0) {
                            setState((byte) 0);
                        }
                        return;
                    case 16:
                        setState((byte) 3);
                        return;
                    case 32:
                        setState((byte) 4);
                        return;
                    case 64:
                        setState((byte) 5);
                        return;
                    case 512:
                        setState((byte) 8);
                        return;
                    default:
                        boolean moved = false;
                        if ((command & 1) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY - speed, stage, isHero)) {
                                posY -= speed;
                            }
                        } else if ((command & 2) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY + speed, stage, isHero)) {
                                posY += speed;
                            }
                        }
                        if ((command & 4) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 3);
                            }
                            moved = true;
                            if (MapData.canOccupy(cellType, posX - speed, posY, stage, isHero)) {
                                posX -= speed;
                            }
                        } else if ((command & 8) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 4);
                            }
                            moved = true;
                            if (MapData.canOccupy(cellType, posX + speed, posY, stage, isHero)) {
                                posX += speed;
                            }
                        }
                        if (moved && state != 1) {
                            setState((byte) 1);
                        }
                        return;
                }
            case 3:
                if (frameTimer <= 0) {
                    frame++;
                    // Re-set on every frame because setState cleared it.
                    knocksDown = true;
                    if (frame >= frameCount) {
                        setState((byte) 2);
                        return;
                    }
                    // Steps back for the first frames, then lunges forward.
                    if (frame < 3) {
                        if (facing == 4 && MapData.canOccupy(cellType, posX - 10, posY, stage, isHero)) {
                            posX -= 10;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX + 10, posY, stage, isHero)) {
                            posX += 10;
                        }
                    } else if (facing == 4 && MapData.canOccupy(cellType, posX + 10, posY, stage, isHero)) {
                        posX += 10;
                    } else if (facing == 3 && MapData.canOccupy(cellType, posX - 10, posY, stage, isHero)) {
                        posX -= 10;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    return;
                }
                return;
            case 4:
                advanceFrame();
                return;
            case 5:
                if (frameTimer <= 0) {
                    frame++;
                    // Cleared on every frame, so this long move never knocks down.
                    knocksDown = false;
                    if (frame >= frameCount) {
                        setState((byte) 0);
                        return;
                    }
                    if (frame < 16) {
                        if (facing == 4 && MapData.canOccupy(cellType, posX + 8, posY, stage, isHero)) {
                            posX += 6;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX - 8, posY, stage, isHero)) {
                            posX -= 6;
                        }
                    } else if (facing == 4 && MapData.canOccupy(cellType, posX + 8, posY, stage, isHero)) {
                        posX += 4;
                    } else if (facing == 3 && MapData.canOccupy(cellType, posX - 8, posY, stage, isHero)) {
                        posX -= 4;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    return;
                }
                return;
            case 11:
                if (waitTimer > 0) {
                    waitTimer--;
                }
                if (waitTimer <= 0) {
                    setState((byte) 2);
                    return;
                }
                return;
            case 12:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        if (health == 0) {
                            setState((byte) 15);
                            return;
                        }
                        setState((byte) 8);
                        return;
                    }
                    if (facing == 4 && MapData.canOccupy(cellType, posX - 8, posY, stage, isHero)) {
                        posX -= 8;
                    } else if (facing == 3 && MapData.canOccupy(cellType, posX + 8, posY, stage, isHero)) {
                        posX += 8;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    return;
                }
                return;
            case 13:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        setState((byte) 8);
                        return;
                    }
                    if (facing == 4 && MapData.canOccupy(cellType, (posX - 8) - 5, posY, stage, isHero)) {
                        posX -= 11;
                    } else if (facing == 3 && MapData.canOccupy(cellType, posX + 8 + 5, posY, stage, isHero)) {
                        posX += 11;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    if (frame == frameCount - 1 && health == 0) {
                        setState((byte) 15);
                    }
                    return;
                }
                return;
            case 15:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        removed = true;
                        stage.nearbyCount--;
                        return;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    return;
                }
                return;
            default:
                setState((byte) 0);
        }
    }

    /**
     * Runs role 6, which may be the hero or an enemy. Its commands add a dash (128 or a double
     * tap), a move against facing (8192 or 16384, state 10) and the special (256, state 14), and
     * state 3 chains combo animations 61 to 64 like role 0. As an enemy it restarts steering from
     * states 8 and 11: next to the hero it attacks again at once, otherwise it dashes or backs
     * off.
     */
    private void updateClaudia(StageScreen stage, boolean isHero) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (state) {
            case 0:
            case 1:
            case 2:
                if (frameTimer <= 0) {
                    frame = (frame + 1) % frameCount;
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                switch (command) {
                    case 0:
                        if (state == 1) {
                            setState((byte) 2);
                        } else if (state != 0) {
                            setState((byte) 0);
                        }
                        return;
                    case 512:
                        setState((byte) 8);
                        return;
                    case 16:
                        setState((byte) 3);
                        return;
                    case 32:
                        setState((byte) 4);
                        return;
                    case 64:
                        setState((byte) 5);
                        return;
                    case 128:
                        setState((byte) 9);
                        return;
                    case 8192:
                    case 16384:
                        setState((byte) 10);
                        return;
                    case 256:
                        if (health > 2) {
                            ignoreHits = true;
                            setState((byte) 14);
                        }
                        return;
                    default:
                        boolean moved = false;
                        if ((command & 1) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY - speed, stage, isHero)) {
                                posY -= speed;
                            }
                        } else if ((command & 2) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY + speed, stage, isHero)) {
                                posY += speed;
                            }
                        }
                        if ((command & 4) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 3);
                            }
                            if (historyAt(-1) == 4 && historyAt(-2) == 4) {
                                setState((byte) 9);
                            } else {
                                moved = true;
                                if (MapData.canOccupy(cellType, posX - speed, posY, stage, isHero)) {
                                    posX -= speed;
                                }
                            }
                        } else if ((command & 8) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 4);
                            }
                            if (historyAt(-1) == 8 && historyAt(-2) == 8) {
                                setState((byte) 9);
                            } else {
                                moved = true;
                                if (MapData.canOccupy(cellType, posX + speed, posY, stage, isHero)) {
                                    posX += speed;
                                }
                            }
                        }
                        if (moved && state != 1) {
                            setState((byte) 1);
                        }
                        return;
                }
            case 3:
                if (frameTimer <= 0) {
                    frame++;
                    if (playing && attackLanded) {
                        int run;
                        for (run = 0; historyAt(-1 - run) == 16 && run < 4; run++) {
                        }
                        if (animation == 61 && run > 1) {
                            attackLanded = false;
                            animation = 62;
                            resetAnimation();
                        } else if (animation == 62 && run > 2) {
                            attackLanded = false;
                            animation = 63;
                            resetAnimation();
                        } else if (animation == 63 && run > 3) {
                            attackLanded = false;
                            animation = 64;
                            knocksDown = true;
                            resetAnimation();
                            clearHistory(playing);
                        }
                    }
                    if (frame >= frameCount) {
                        setState((byte) 2);
                        return;
                    } else {
                        // The final combo blow drives forward 6 pixels per frame.
                        if (animation == 64) {
                            if (facing == 4 && MapData.canOccupy(cellType, posX + 6, posY, stage, isHero)) {
                                posX += 6;
                            } else if (facing == 3 && MapData.canOccupy(cellType, posX - 6, posY, stage, isHero)) {
                                posX -= 6;
                            }
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 4:
                advanceFrame();
                return;
            case 5:
                // State 5 knocks down for its whole animation.
                knocksDown = true;
                advanceFrame();
                return;
            case 6:
            case 14:
                if (frameTimer <= 0) {
                    frame++;
                    // State 6 and the special 14 knock down on every frame and push forward 9
                    // pixels per frame.
                    knocksDown = true;
                    if (frame >= frameCount) {
                        setState((byte) 2);
                        return;
                    } else {
                        if (facing == 4 && MapData.canOccupy(cellType, posX + 8, posY, stage, isHero)) {
                            posX += 9;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX - 8, posY, stage, isHero)) {
                            posX -= 9;
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 8:
                // Enemy recovery: with the hero in reach on both axes, the script resumes at phase
                // -3 so steerGroup3 follows with commands 32 then 64; otherwise it approaches in
                // mode 2 with a dash. setMode comes first because it resets phase to -1.
                if (!isHero) {
                    if (MapData.absInt(StageScreen.hero.posX - posX) < reachTable[role][0] && MapData.absInt(StageScreen.hero.posY - posY) < verticalReach[role]) {
                        setMode((byte) 4);
                        phase = -3;
                        setState((byte) 3);
                    } else {
                        setMode((byte) 2);
                        setState((byte) 9);
                    }
                }
                // advanceFrame works on whatever state the branch above just entered.
                advanceFrame();
                return;
            case 9:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        setState((byte) 0);
                        return;
                    }
                    // Forward rush of speed pixels per frame step, ending in state 0.
                    if (facing == 4 && MapData.canOccupy(cellType, posX + speed * 2, posY, stage, isHero)) {
                        posX += speed;
                    } else if (facing == 3 && MapData.canOccupy(cellType, posX - speed * 2, posY, stage, isHero)) {
                        posX -= speed;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    return;
                }
                return;
            case 10:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        setState((byte) 0);
                        return;
                    }
                    // State 10 moves speed pixels per frame against facing, then idles.
                    if (facing == 4 && MapData.canOccupy(cellType, posX - speed * 2, posY, stage, isHero)) {
                        posX -= speed;
                    } else if (facing == 3 && MapData.canOccupy(cellType, posX + speed * 2, posY, stage, isHero)) {
                        posX += speed;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    return;
                }
                return;
            case 11:
                if (waitTimer > 0) {
                    // Role 6 recovers from a stagger twice as fast: waitTimer 5 lasts three
                    // updates (5, 3, 1, then -1).
                    waitTimer -= 2;
                }
                if (waitTimer <= 0) {
                    // An enemy resumes the attack script at phase 0, but at posY 80 or less it
                    // backs off in mode 3 instead, which moves it toward larger y.
                    if (!isHero) {
                        setMode((byte) 4);
                        phase = 0;
                    }
                    setState((byte) 2);
                    if (posY <= 80) {
                        if (!isHero) {
                            setMode((byte) 3);
                        }
                    }
                }
                if (command == 256 && health > 2) {
                    setState((byte) 14);
                    return;
                }
                return;
            case 12:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame == 3) {
                        StageScreen.shakeTimer = 5;
                        StageScreen.shakeAmount = 2;
                    }
                    if (frame >= frameCount) {
                        if (health == 0) {
                            setState((byte) 15);
                            return;
                        } else {
                            setState((byte) 8);
                            // Enemies blink after getting up only above difficulty 0.
                            if (this != StageScreen.hero && GameCanvas.difficulty != 0) {
                                blinkTimer = 18;
                            }
                            return;
                        }
                    } else {
                        if (facing == 4 && MapData.canOccupy(cellType, posX - 8, posY, stage, isHero)) {
                            posX -= 8;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX + 8, posY, stage, isHero)) {
                            posX += 8;
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 13:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame == 3) {
                        stage.setShakeOffset(5, 2);
                    }
                    if (frame >= frameCount) {
                        setState((byte) 8);
                        if (this != StageScreen.hero && GameCanvas.difficulty != 0) {
                            blinkTimer = 18;
                        }
                        return;
                    } else {
                        if (facing == 4 && MapData.canOccupy(cellType, (posX - 8) - 5, posY, stage, isHero)) {
                            posX -= 11;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX + 8 + 5, posY, stage, isHero)) {
                            posX += 11;
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        if (frame == frameCount - 1 && health == 0) {
                            setState((byte) 15);
                        }
                        return;
                    }
                }
                return;
            case 15:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        removed = true;
                        if (StageScreen.hero != this) {
                            stage.nearbyCount--;
                        }
                        return;
                    } else {
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 16:
                if (waitTimer > 0) {
                    waitTimer--;
                }
                if (waitTimer <= 0) {
                    setState((byte) 13);
                    return;
                }
                return;
            default:
                setState((byte) 0);
        }
    }

	/**
	 * Runs role 7 for one update. Attack states 3-5 and the special 14 knock down on every frame
	 * and shake the screen on fixed frames; state 6 moves 4 pixels per frame on frames 7-11 and
	 * 16-20 and shakes on frame 27. After a knockdown or a stagger it restarts steering, attacking
	 * at once if the hero is in reach.
	 */
	private void updateRole7(StageScreen stage, boolean isHero) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (state) {
            case 0:
            case 1:
                if (frameTimer <= 0) {
                    frame = (frame + 1) % frameCount;
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                switch (command) {
                    case 0:
                        if (state != 0) {
                            setState((byte) 0);
                        }
                        return;
                    case 512:
                        setState((byte) 8);
                        return;
                    case 16:
                        setState((byte) 3);
                        return;
                    case 32:
                        setState((byte) 4);
                        return;
                    case 64:
                        setState((byte) 5);
                        return;
                    case 8192:
                        setState((byte) 6);
                        return;
                    case 256:
                        setState((byte) 14);
                        return;
                    default:
                        boolean moved = false;
                        if ((command & 1) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY - speed, stage, isHero)) {
                                posY -= speed;
                            }
                        } else if ((command & 2) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY + speed, stage, isHero)) {
                                posY += speed;
                            }
                        }
                        if ((command & 4) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 3);
                            }
                            moved = true;
                            if (MapData.canOccupy(cellType, this.posX - this.speed, this.posY, stage, isHero)) {
                                this.posX -= this.speed;
                            }
                        } else if ((command & 8) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 4);
                            }
                            moved = true;
                            if (MapData.canOccupy(cellType, this.posX + this.speed, this.posY, stage, isHero)) {
                                this.posX += this.speed;
                            }
                        }
                        if (moved && this.state != 1) {
                            setState((byte) 1);
                        }
                        return;
                }
            case 3:
            case 14:
                if (frameTimer <= 0) {
                    frame++;
                    knocksDown = true;
                    if (frame == 3) {
                        StageScreen.shakeTimer = 5;
                        StageScreen.shakeAmount = 2;
                    }
                    if (frame >= frameCount) {
                        setState((byte) 0);
                        return;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    return;
                }
                return;
            case 4:
                if (frameTimer <= 0) {
                    frame++;
                    knocksDown = true;
                    if (frame == 6) {
                        StageScreen.shakeTimer = 5;
                        StageScreen.shakeAmount = 2;
                    }
                    if (frame >= frameCount) {
                        setState((byte) 0);
                        return;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    return;
                }
                return;
            case 5:
                if (frameTimer <= 0) {
                    frame++;
                    knocksDown = true;
                    if (frame == 4 || frame == 8 || frame == 9) {
                        StageScreen.shakeTimer = 5;
                        StageScreen.shakeAmount = 2;
                    }
                    if (frame >= frameCount) {
                        setState((byte) 0);
                        return;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    return;
                }
                return;
            case 6:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame == 27) {
                        StageScreen.shakeTimer = 5;
                        StageScreen.shakeAmount = 2;
                    }
                    if (frame >= frameCount) {
                        setState((byte) 0);
                        return;
                    }
                    if (frame >= 7 && frame <= 11 || frame >= 16 && frame <= 20) {
                        if (facing == 4 && MapData.canOccupy(cellType, posX + 4, posY, stage, isHero)) {
                            posX += 4;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX - 4, posY, stage, isHero)) {
                            posX -= 4;
                        }
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    return;
                }
                return;
            case 8:
                // Unlike roles 6 and 8, an out-of-reach recovery does not dash: the actor stays in
                // state 8 until advanceFrame ends it, and the resulting setState(2) folds to 0.
                if (MapData.absInt(StageScreen.hero.posX - posX) < reachTable[role][0] && MapData.absInt(StageScreen.hero.posY - posY) < verticalReach[role]) {
                    setMode((byte) 2);
                    setState((byte) 3);
                } else {
                    setMode((byte) 2);
                }
                advanceFrame();
                return;
            case 11:
                if (waitTimer > 0) {
                    waitTimer--;
                }
                if (waitTimer <= 0) {
                    // setState(2) folds to idle for role 7; mode 4 at phase 0 lets the next
                    // steerGroup5 call issue an attack from idle.
                    setMode((byte) 4);
                    phase = 0;
                    setState((byte) 2);
                    return;
                }
                return;
            case 12:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame == 3) {
                        StageScreen.shakeTimer = 5;
                        StageScreen.shakeAmount = 2;
                    }
                    if (frame >= frameCount) {
                        if (health == 0) {
                            setState((byte) 15);
                            return;
                        }
                        setState((byte) 8);
                        if (this != StageScreen.hero && GameCanvas.difficulty != 0) {
                            blinkTimer = 18;
                        }
                        return;
                    }
                    // Only the first three frame steps slide the actor back.
                    if (frame < 4) {
                        if (facing == 4 && MapData.canOccupy(cellType, posX - 8, posY, stage, isHero)) {
                            posX -= 8;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX + 8, posY, stage, isHero)) {
                            posX += 8;
                        }
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    return;
                }
                return;
            case 13:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame == 3) {
                        StageScreen.shakeTimer = 5;
                        StageScreen.shakeAmount = 2;
                    }
                    if (frame >= frameCount) {
                        setState((byte) 8);
                        if (this != StageScreen.hero && GameCanvas.difficulty != 0) {
                            blinkTimer = 18;
                        }
                        return;
                    }
                    if (frame < 4) {
                        if (facing == 4 && MapData.canOccupy(cellType, (posX - 8) - 5, posY, stage, isHero)) {
                            posX -= 11;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX + 8 + 5, posY, stage, isHero)) {
                            posX += 11;
                        }
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    if (frame == frameCount - 1 && health == 0) {
                        setState((byte) 15);
                    }
                    return;
                }
                return;
            case 15:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        removed = true;
                        stage.nearbyCount--;
                        return;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                    return;
                }
                return;
            default:
                setState((byte) 0);
        }
    }

    /**
     * Runs role 8 for one update. It has a dash, a state 4 that keeps writing 2 into the hero's
     * waitTimer, and attack states 6 and 14 that advance and move this actor and both bossClones
     * together. Recovery restarts steering like roles 6 and 7, with a dash when the hero is out of
     * reach.
     */
    private void updateRole8(StageScreen stage, boolean isHero) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (state) {
            case 0:
            case 1:
                if (frameTimer <= 0) {
                    frame = (frame + 1) % frameCount;
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                switch (command) {
                    case 0:
                        if (state != 0) {
                            setState((byte) 0);
                        }
                        return;
                    case 512:
                        setState((byte) 8);
                        return;
                    case 16:
                        setState((byte) 3);
                        return;
                    case 32:
                        setState((byte) 4);
                        return;
                    case 64:
                        setState((byte) 5);
                        return;
                    case 128:
                        setState((byte) 9);
                        return;
                    case 8192:
                        setState((byte) 6);
                        return;
                    case 256:
                        setState((byte) 14);
                        return;
                    default:
                        boolean moved = false;
                        if ((command & 1) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY - speed, stage, isHero)) {
                                posY -= speed;
                            }
                        } else if ((command & 2) != 0) {
                            moved = true;
                            if (MapData.canOccupy(cellType, posX, posY + speed, stage, isHero)) {
                                posY += speed;
                            }
                        }
                        if ((command & 4) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 3);
                            }
                            if (historyAt(-1) == 4 && historyAt(-2) == 4) {
                                setState((byte) 9);
                            } else {
                                moved = true;
                                if (MapData.canOccupy(cellType, posX - speed, posY, stage, isHero)) {
                                    posX -= speed;
                                }
                            }
                        } else if ((command & 8) != 0) {
                            if (this == StageScreen.hero) {
                                setFacing((byte) 4);
                            }
                            if (historyAt(-1) == 8 && historyAt(-2) == 8) {
                                setState((byte) 9);
                            } else {
                                moved = true;
                                if (MapData.canOccupy(cellType, posX + speed, posY, stage, isHero)) {
                                    posX += speed;
                                }
                            }
                        }
                        if (moved && state != 1) {
                            setState((byte) 1);
                        }
                        return;
                }
            case 3:
                knocksDown = true;
                advanceFrame();
                return;
            case 4:
                if (frameTimer <= 0) {
                    frame++;
                    // Rewritten on every frame step, so while state 4 lasts the hero's waitTimer
                    // is held at 2.
                    StageScreen.hero.waitTimer = 2;
                    if (frame >= frameCount) {
                        setState((byte) 2);
                        return;
                    } else {
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 5:
                if (frameTimer <= 0) {
                    frame++;
                    knocksDown = true;
                    if (frame >= frameCount) {
                        setState((byte) 2);
                        return;
                    } else {
                        if (frame >= 3 && frame <= 5) {
                            if (facing == 4 && MapData.canOccupy(cellType, posX + 2, posY, stage, isHero)) {
                                posX += 2;
                            } else if (facing == 3 && MapData.canOccupy(cellType, posX - 2, posY, stage, isHero)) {
                                posX -= 2;
                            }
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 6:
            case 14:
                if (frameTimer <= 0) {
                    frame++;
                    // The clones' frames are stepped here alongside this actor's, keeping their
                    // fixed offsets.
                    StageScreen.bossClones[0].frame++;
                    StageScreen.bossClones[1].frame++;
                    knocksDown = true;
                    if (frame >= frameCount) {
                        setState((byte) 0);
                        return;
                    } else {
                        if (frame == 17) {
                            StageScreen.shakeTimer = 5;
                            StageScreen.shakeAmount = 2;
                        }
                        // Each figure moves by shiftTable only inside its own frame window, so
                        // clones placed at sides 1 and 2 (either sign) lunge one and two frames
                        // later. The wall probe uses the fixed 80 of reachTable[8][3], while the
                        // step taken is the smaller shiftTable value.
                        if (frame >= this.firstFrame && frame <= this.lastFrame) {
                            if (facing == 4 && MapData.canOccupy(cellType, posX + reachTable[8][3], posY, stage, isHero)) {
                                posX += shiftTable[frame - this.firstFrame];
                            } else if (facing == 3 && MapData.canOccupy(cellType, posX - reachTable[8][3], posY, stage, isHero)) {
                                posX -= shiftTable[frame - this.firstFrame];
                            }
                        }
                        // The clones move in this actor's facing direction, probed with their own
                        // cellType and position.
                        if (frame >= StageScreen.bossClones[0].firstFrame && frame <= StageScreen.bossClones[0].lastFrame) {
                            if (facing == 4 && MapData.canOccupy(StageScreen.bossClones[0].cellType, StageScreen.bossClones[0].posX + reachTable[8][3], StageScreen.bossClones[0].posY, stage, isHero)) {
                                StageScreen.bossClones[0].posX += shiftTable[frame - StageScreen.bossClones[0].firstFrame];
                            } else if (facing == 3 && MapData.canOccupy(StageScreen.bossClones[0].cellType, StageScreen.bossClones[0].posX - reachTable[8][3], StageScreen.bossClones[0].posY, stage, isHero)) {
                                StageScreen.bossClones[0].posX -= shiftTable[frame - StageScreen.bossClones[0].firstFrame];
                            }
                        }
                        if (frame >= StageScreen.bossClones[1].firstFrame && frame <= StageScreen.bossClones[1].lastFrame) {
                            if (facing == 4 && MapData.canOccupy(StageScreen.bossClones[1].cellType, StageScreen.bossClones[1].posX + reachTable[8][3], StageScreen.bossClones[1].posY, stage, isHero)) {
                                StageScreen.bossClones[1].posX += shiftTable[frame - StageScreen.bossClones[1].firstFrame];
                            } else if (facing == 3 && MapData.canOccupy(StageScreen.bossClones[1].cellType, StageScreen.bossClones[1].posX - reachTable[8][3], StageScreen.bossClones[1].posY, stage, isHero)) {
                                StageScreen.bossClones[1].posX -= shiftTable[frame - StageScreen.bossClones[1].firstFrame];
                            }
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 8:
                // Same recovery as role 6: attack at once when in reach, otherwise approach in
                // mode 2 with a dash.
                if (MapData.absInt(StageScreen.hero.posX - posX) < reachTable[role][0] && MapData.absInt(StageScreen.hero.posY - posY) < verticalReach[role]) {
                    setMode((byte) 2);
                    setState((byte) 3);
                } else {
                    setMode((byte) 2);
                    setState((byte) 9);
                }
                advanceFrame();
                return;
            case 9:
                if (frameTimer <= 0) {
                    frame++;
                    // Each frame step tops blinkTimer up to 2, keeping the actor flashing and
                    // skipped by hit checks for most of the dash.
                    blinkTimer = 2;
                    if (frame >= frameCount) {
                        setState((byte) 0);
                        return;
                    } else {
                        if (facing == 4 && MapData.canOccupy(cellType, posX + speed * 2, posY, stage, isHero)) {
                            posX += speed;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX - speed * 2, posY, stage, isHero)) {
                            posX -= speed;
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            // Role 8 has no state 10, and any unknown state returns to idle.
            case 10:
            default:
                setState((byte) 0);
                return;
            case 11:
                if (waitTimer > 0) {
                    waitTimer--;
                }
                if (waitTimer <= 0) {
                    setMode((byte) 4);
                    phase = 0;
                    setState((byte) 2);
                    return;
                }
                return;
            case 12:
                if (frameTimer <= 0) {
                    frame++;
                    // Role 8's knockdowns shake the screen on frame 4 instead of frame 3.
                    if (frame == 4) {
                        stage.setShakeOffset(5, 2);
                    }
                    if (frame >= frameCount) {
                        if (health == 0) {
                            setState((byte) 15);
                            return;
                        } else {
                            setState((byte) 8);
                            if (this != StageScreen.hero && GameCanvas.difficulty != 0) {
                                blinkTimer = 18;
                                return;
                            }
                            return;
                        }
                    } else {
                        if (facing == 4 && MapData.canOccupy(cellType, this.posX - 8, this.posY, stage, isHero)) {
                            this.posX -= 8;
                        } else if (facing == 3 && MapData.canOccupy(cellType, this.posX + 8, this.posY, stage, isHero)) {
                            this.posX += 8;
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
            case 13:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame == 4) {
                        stage.setShakeOffset(5, 2);
                    }
                    if (frame >= frameCount) {
                        setState((byte) 8);
                        if (this != StageScreen.hero && GameCanvas.difficulty != 0) {
                            blinkTimer = 18;
                            return;
                        }
                        return;
                    } else {
                        if (facing == 4 && MapData.canOccupy(cellType, (posX - 8) - 5, posY, stage, isHero)) {
                            posX -= 11;
                        } else if (facing == 3 && MapData.canOccupy(cellType, posX + 8 + 5, posY, stage, isHero)) {
                            posX += 11;
                        }
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        if (frame == frameCount - 1 && health == 0) {
                            setState((byte) 15);
                            return;
                        }
                        return;
                    }
                }
                return;
            case 15:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        removed = true;
                        stage.nearbyCount--;
                        return;
                    } else {
                        frameTimer = MapData.getGroupSpan(animation, frame);
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Idles a pickup with a looping animation until handleInput collects it or, when expireTimer
     * was set, until it expires. State 11 then plays the vanish animation and removes it.
     */
    private void updatePickup(StageScreen stage, boolean isHero) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (state) {
            case 0:
                if (frameTimer <= 0) {
                    frame = (frame + 1) % frameCount;
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                // Pickups dropped from crates vanish after a while.
                if (expireTimer > 0) {
                    expireTimer--;
                    if (expireTimer == 0) {
                        setState((byte) 11);
                        return;
                    }
                }
                break;
            case 11:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        removed = true;
                        finished = true;
                        return;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves a projectile 15 pixels per update in its facing direction and removes it 40 pixels
     * past either edge of the 128-pixel view; with cameraPos 200 moving right, that is once posX
     * exceeds 368. States 11 and 12, entered through takeHit, play the impact animation and then
     * remove it.
     */
    private void updateProjectile(StageScreen stage, boolean isHero) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (state) {
            case 0:
                if (facing == 4) {
                    posX += 15;
                    if (posX > stage.cameraPos + 128 + 40) {
                        removed = true;
                        finished = true;
                        return;
                    }
                    break;
                }
                posX -= 15;
                if (posX < stage.cameraPos - 40) {
                    removed = true;
                    finished = true;
                    return;
                }
                break;
            case 11:
            case 12:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        setState((byte) 0);
                        removed = true;
                        finished = true;
                        return;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Waits until the hero is within senseRange horizontally (40 for role 12), then plays the
     * trigger animation once and holds its last frame. finished is set at the end, so hit checks
     * ignore it from then on while it stays drawn.
     */
    private void updateTrap(StageScreen stage, boolean isHero) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (state) {
            case 0:
                if (MapData.absInt(StageScreen.hero.posX - posX) < senseRange && !finished) {
                    // knocksDown is set after setState, which clears it, so the trap's hit counts
                    // as heavy in checkTargetHits.
                    setState((byte) 3);
                    knocksDown = true;
                    return;
                }
                break;
            case 3:
                if (frameTimer <= 0 && !finished) {
                    frame++;
                    if (frame >= frameCount) {
                        removed = false;
                        finished = true;
                        frame = frameCount - 1;
                        return;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only state 11, entered when takeHit breaks the crate, does anything: it plays the breaking
     * animation, and at its end cellType 6 disappears while 7-10 become a role 9 pickup of type
     * 2-5 that expires after 120 updates.
     */
    private void updateCrate(StageScreen stage, boolean isHero) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (state) {
            case 11:
                if (frameTimer <= 0) {
                    frame++;
                    if (frame >= frameCount) {
                        // A broken crate either vanishes or turns into a pickup.
                        switch (cellType) {
                            case 6:
                                removed = true;
                                finished = true;
                                break;
                            case 7:
                                role = 9;
                                cellType = 2;
                                expireTimer = 120;
                                break;
                            case 8:
                                role = 9;
                                cellType = 3;
                                expireTimer = 120;
                                break;
                            case 9:
                                role = 9;
                                cellType = 4;
                                expireTimer = 120;
                                break;
                            case 10:
                                role = 9;
                                cellType = 5;
                                expireTimer = 120;
                                break;
                            default:
                                break;
                        }
                        // role and cellType are changed before setState(0) so the pickup's idle
                        // animation comes from the role 9 table.
                        setState((byte) 0);
                        return;
                    }
                    frameTimer = MapData.getGroupSpan(animation, frame);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps the hit overlay once; after its last frame effectAnimation returns to -1 and draw
     * stops showing it.
     */
    private void updateEffect() {
        if (effectAnimation != -1) {
            if (effectTimer > 0) {
                effectTimer--;
            }
            if (effectTimer <= 0) {
                effectFrame++;
                if (effectFrame >= effectFrameCount) {
                    effectAnimation = -1;
                    return;
                }
                effectTimer = MapData.getGroupSpan(effectAnimation, effectFrame);
            }
        }
    }

    /**
     * Advances the actor by one update: counts down blinkTimer, gets a command from the keys
     * (hero) or from reactToHero, steps the overlay and runs the role's update method. Afterwards
     * an actor in mode 6 moves at double speed and roles up to 5 are removed past the stage
     * bounds, and one-shot action commands are cleared.
     */
    public final void update(StageScreen stage) {
        if (removed) {
            return;
        }
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        boolean isHero = this == StageScreen.hero;
        if (isHero) {
            handleInput(stage);
        } else if (StageScreen.hero.playing && !StageScreen.hero.finished && role != 9) {
            reactToHero(stage);
        }
        updateEffect();
        switch (role) {
            case 0:
                updateAgrippa(stage, isHero);
                break;
            case 1:
                updateRole1(stage, isHero);
                break;
            case 2:
            case 3:
            case 4:
                updateRole2To4(stage, isHero);
                break;
            case 5:
                updateRole5(stage, isHero);
                break;
            case 6:
                updateClaudia(stage, isHero);
                break;
            case 7:
                updateRole7(stage, isHero);
                break;
            case 8:
                updateRole8(stage, isHero);
                break;
            case 9:
                updatePickup(stage, isHero);
                break;
            case 10:
                updateCrate(stage, isHero);
                break;
            case 11:
                updateProjectile(stage, isHero);
                break;
            case 12:
                updateTrap(stage, isHero);
                break;
            default:
                break;
        }
        // speed is overwritten after the role's update, so it takes effect on the next update;
        // each setState into states 0, 1, 9 or 10 would otherwise restore the role's table speed.
        if (mode == 6) {
            speed = 2 * speeds[role];
            if ((posX > stage.rightBound || posX < stage.leftBound) && role <= 5) {
                removed = true;
                stage.nearbyCount--;
            }
        }
        // Action values are cleared so each fires once; movement bits and the dash value 128 stay,
        // so a steering decision keeps moving the actor on later updates until a steer method
        // writes a new one. Combined movement values such as 5 fall to default and also stay.
        switch (command) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 8:
            case 128:
                return;
            case 16:
            case 32:
            case 64:
            case 256:
            case 512:
            case 1024:
            case 2048:
            case 8192:
            case 16384:
                command = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Plays a one-shot animation: after the last frame the actor enters state 2, which setState
     * folds to idle for roles without a state 2.
     */
    private void advanceFrame() {
        if (frameTimer <= 0) {
            frame++;
            if (frame >= frameCount) {
                setState((byte) 2);
                return;
            }
            frameTimer = MapData.getGroupSpan(animation, frame);
        }
    }

    public final void drawGroundMarker(ImageBank painter, int cameraX, int cameraY) {
        // Image 88 centred on posX, 25 pixels above posY on screen (the +40 - 65), bobbing one
        // pixel through animFrame / 4.
        painter.drawImage(88, posX - cameraX - MapData.imageWidths[88] / 2, posY - cameraY + 40 - 65 + animFrame / 4);
        animFrame++;
        if (animFrame > 7) {
            animFrame = 0;
        }
    }

    public final void drawHeadMarker(ImageBank painter, int cameraX, int cameraY) {
        // Image 89 centred on posX, placed hitOffsetY[role] plus its own height plus 2 pixels
        // above posY, with the same bob.
        painter.drawImage(89, posX - cameraX - MapData.imageWidths[89] / 2, posY - cameraY - hitOffsetY[role] - MapData.imageHeights[89] - 2 + 40 + animFrame / 4);
        animFrame++;
        if (animFrame > 7) {
            animFrame = 0;
        }
    }

    /**
     * Draws the actor's current frame with screen shake applied, skipping blink updates and
     * anything more than 40 pixels outside the 128-pixel view. In role 8 state 6 it also draws the
     * two bossClones, each only from its own startFrame, and the hit overlay follows at a per-role
     * offset when violence is enabled.
     */
    public final void draw(ImageBank painter, int cameraX, int cameraY) {
        // By operator precedence, states 16 and 13 are drawn even while blinking or removed;
        // otherwise updates with blinkTimer % 3 == 2 are skipped.
        if (blinkTimer % 3 <= 1 && !removed || state == 16 || state == 13) {
            // The 40-pixel shift applies to both the culling and the drawing below; the health bar
            // and markers apply the same 40 offset on their own.
            cameraY -= 40;
            if (posX >= cameraX - 40 && posX <= cameraX + 128 + 40) {
                if (posY >= cameraY - 40 && posY <= cameraY + 128 + 40) {
                    painter.setColor(4473924);
                    // bossClones are only drawn here, while role 8 is in state 6. Since side s
                    // sits 12*s toward smaller y, walking sides from 2 down paints the figures
                    // higher on screen first.
                    if (role == 8 && state == 6) {
                        // Draws this actor and its two clones back to front by slot.
                        for (int side = 2; side != -3; side--) {
                            if (slot == side) {
                                if (frame >= startFrame) {
                                    MapData.drawFrame(painter, animation, frame, posX - cameraX + StageScreen.shakeX, posY - cameraY + StageScreen.shakeY, flip);
                                }
                            } else if (StageScreen.bossClones[0].slot == side) {
                                if (frame >= StageScreen.bossClones[0].startFrame) {
                                    // Clones use their own animation, frame and position but this
                                    // actor's flip.
                                    MapData.drawFrame(painter, StageScreen.bossClones[0].animation, StageScreen.bossClones[0].frame, StageScreen.bossClones[0].posX - cameraX + StageScreen.shakeX, StageScreen.bossClones[0].posY - cameraY + StageScreen.shakeY, flip);
                                }
                            } else if (StageScreen.bossClones[1].slot == side && frame >= StageScreen.bossClones[1].startFrame) {
                                MapData.drawFrame(painter, StageScreen.bossClones[1].animation, StageScreen.bossClones[1].frame, StageScreen.bossClones[1].posX - cameraX + StageScreen.shakeX, StageScreen.bossClones[1].posY - cameraY + StageScreen.shakeY, flip);
                            }
                        }
                    } else {
                        MapData.drawFrame(painter, animation, frame, posX - cameraX + StageScreen.shakeX, posY - cameraY + StageScreen.shakeY, flip);
                    }
                    // The overlay's offset from posX and posY is fixed per role; roles above 8 get
                    // no overlay.
                    if (effectAnimation != -1 && GameCanvas.violenceOn) {
                        switch (role) {
                            case 0:
                                MapData.drawFrame(painter, effectAnimation, effectFrame, posX - cameraX + 8 + StageScreen.shakeX, posY - cameraY - 18 + StageScreen.shakeY, flip);
                                return;
                            case 1:
                                MapData.drawFrame(painter, effectAnimation, effectFrame, posX - cameraX + 6 + StageScreen.shakeX, posY - cameraY - 7 + StageScreen.shakeY, flip);
                                return;
                            case 2:
                            case 3:
                            case 4:
                                MapData.drawFrame(painter, effectAnimation, effectFrame, posX - cameraX + StageScreen.shakeX, posY - cameraY - 20 + StageScreen.shakeY, flip);
                                return;
                            case 5:
                                MapData.drawFrame(painter, effectAnimation, effectFrame, posX - cameraX + 11 + StageScreen.shakeX, posY - cameraY - 30 + StageScreen.shakeY, flip);
                                return;
                            case 6:
                                MapData.drawFrame(painter, effectAnimation, effectFrame, posX - cameraX - 1 + StageScreen.shakeX, posY - cameraY - 16 + StageScreen.shakeY, flip);
                                return;
                            case 7:
                                MapData.drawFrame(painter, effectAnimation, effectFrame, posX - cameraX + 5 + StageScreen.shakeX, posY - cameraY - 24 + StageScreen.shakeY, flip);
                                return;
                            case 8:
                                MapData.drawFrame(painter, effectAnimation, effectFrame, posX - cameraX + 4 + StageScreen.shakeX, posY - cameraY - 28 + StageScreen.shakeY, flip);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes input at historyIndex, advances the index with wrap-around and restarts the 5-update
     * expiry.
     */
    public static final void pushHistory(int input) {
        history[historyIndex] = input;
        historyIndex = (historyIndex + 1) % history.length;
        historyTimer = 5;
    }

    /**
     * Reads relative to the next write slot: offset -1 is the newest entry and -2 the one before.
     * Adding history.length keeps the index non-negative for offsets down to -9; with historyIndex
     * 0, offset -1 gives (0 - 1 + 9) % 9 = 8.
     */
    public static final int historyAt(int offset) {
        return history[(historyIndex + offset + history.length) % history.length];
    }

    /**
     * Zeroes the shared history only when active is true; callers pass playing, so actors not
     * steered by keys leave the hero's inputs alone.
     */
    public static final void clearHistory(boolean active) {
        if (!active) {
            return;
        }
        for (int index = 0; index < history.length; index++) {
            history[index] = 0;
        }
        historyIndex = 0;
    }

    /**
     * Any value other than 3 gives flip 0.
     */
    public final void setFacing(byte newFacing) {
        facing = newFacing;
        flip = facing == 3 ? 1 : 0;
    }

    /**
     * Tests whether box number box of the current frame overlaps the given rectangle. Consecutive
     * frameBoxStart entries bound each frame's boxes, so their difference is the box count and a
     * box number at or past it returns false. For facing 3 the box is mirrored about posX: with
     * posX 100, groupOffsetX 20, boxX 5 and width 10 it spans 85-95 facing 4 and 105-115 facing 3.
     */
    public final boolean hitTest(byte box, int x, int y, int width, int height) {
        int group = MapData.groupStart[animation] + frame;
        if (MapData.frameBoxStart[group + 1] - MapData.frameBoxStart[group] <= box) {
            return false;
        }
        int index = MapData.frameBoxStart[group] + box;
        int left;
        if (facing == 3) {
            left = posX + MapData.groupOffsetX[animation] - MapData.boxW[index] - MapData.boxX[index];
        } else {
            left = posX - MapData.groupOffsetX[animation] + MapData.boxX[index];
        }
        return overlaps(x, y, width, height, left, posY - MapData.groupOffsetY[animation] + MapData.boxY[index], MapData.boxW[index], MapData.boxH[index]);
    }

    /**
     * Axis-aligned rectangle test with strict comparisons, so rectangles that only share an edge
     * do not overlap: x 0 width 10 against x 10 gives 10 < 10, false.
     */
    public static final boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if (y2 + height2 > y1 && y2 < y1 + height1 && x2 + width2 > x1 && x2 < x1 + width1) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the current frame's boxes against all stage actors, treating box 0 as this actor's
     * body and box 1 as its attack. If this actor is hittable it first takes hits from attack
     * boxes of roles 6-8 (and both bossClones during role 8's state 6); then its own attack box
     * hits other actors as byPlayer blows; last it takes hits from the remaining roles' attack
     * boxes.
     */
    public final void checkActorHits(StageScreen stage) {
        int group = MapData.groupStart[animation] + frame;
        int boxCount;
        if ((boxCount = MapData.frameBoxStart[group + 1] - MapData.frameBoxStart[group]) > 0) {
            Lemming[] actors = stage.actors;
            int actorCount = stage.actorCount;
            // Incoming hits are skipped while this actor blinks, while ignoreHits is set, and
            // while GameCanvas.initialized is true.
            if (this.blinkTimer == 0 && !ignoreHits && !GameCanvas.initialized) {
                short body = MapData.frameBoxStart[group];
                int left;
                // Body box position, mirrored for facing 3 exactly as in hitTest.
                if (facing == 3) {
                    left = posX + MapData.groupOffsetX[animation] - MapData.boxW[body] - MapData.boxX[body];
                } else {
                    left = posX - MapData.groupOffsetX[animation] + MapData.boxX[body];
                }
                int top = posY - MapData.groupOffsetY[animation] + MapData.boxY[body];
                short width = MapData.boxW[body];
                short height = MapData.boxH[body];
                for (int index = 0; index < actorCount; index++) {
                    Lemming other;
                    if ((other = actors[index]).role == 6 || other.role == 7 || other.role == 8) {
                        // Depth filter: only actors whose posY is within 12 can touch.
                        // attackLanded is set on the attacker so its own combo logic knows the
                        // blow connected.
                        if (!other.finished && other != this && abs(other.posY - posY) <= 12 && other.hitTest((byte) 1, left, top, width, height)) {
                            other.attackLanded = true;
                            takeHit(other, other.knocksDown, false);
                        }
                        // During role 8 state 6 each clone carries its own attack box; a hit is
                        // taken from the clone but uses the main actor's knocksDown and marks the
                        // main actor's attackLanded.
                        if (other.role == 8 && other.state == 6) {
                            if (!other.finished && other != this && abs(StageScreen.bossClones[0].posY - posY) <= 12 && StageScreen.bossClones[0].hitTest((byte) 1, left, top, width, height)) {
                                other.attackLanded = true;
                                takeHit(StageScreen.bossClones[0], other.knocksDown, false);
                            }
                            if (!other.finished && other != this && abs(StageScreen.bossClones[1].posY - posY) <= 12 && StageScreen.bossClones[1].hitTest((byte) 1, left, top, width, height)) {
                                other.attackLanded = true;
                                takeHit(StageScreen.bossClones[1], other.knocksDown, false);
                            }
                        }
                    }
                }
            }
            // The attack box exists only when the frame has at least two boxes.
            if (boxCount > 1) {
                int attack = MapData.frameBoxStart[group] + 1;
                int left;
                if (facing == 3) {
                    left = posX + MapData.groupOffsetX[animation] - MapData.boxW[attack] - MapData.boxX[attack];
                } else {
                    left = posX - MapData.groupOffsetX[animation] + MapData.boxX[attack];
                }
                int top = posY - MapData.groupOffsetY[animation] + MapData.boxY[attack];
                short width = MapData.boxW[attack];
                short height = MapData.boxH[attack];
                for (int index = 0; index < actorCount; index++) {
                    Lemming other;
                    // A target must not blink, must lie in a lane no deeper than GameCanvas.lane,
                    // must not be finished or this actor, and must be within 12 in y; its body box
                    // 0 is tested.
                    if ((other = actors[index]).blinkTimer == 0 && other.lane <= GameCanvas.lane && !other.finished && other != this && abs(other.posY - posY) <= 12
                            && other.hitTest((byte) 0, left, top, width, height)) {
                        attackLanded = true;
                        // takeHit is always told byPlayer here, so the blow scores and uses
                        // heroBlowDamage rather than damageTable.
                        other.takeHit(this, knocksDown, true);
                    }
                }
            }
            if (this.blinkTimer == 0 && !ignoreHits && !GameCanvas.initialized) {
                short body = MapData.frameBoxStart[group];
                int left;
                if (facing == 3) {
                    left = posX + MapData.groupOffsetX[animation] - MapData.boxW[body] - MapData.boxX[body];
                } else {
                    left = posX - MapData.groupOffsetX[animation] + MapData.boxX[body];
                }
                int top = posY - MapData.groupOffsetY[animation] + MapData.boxY[body];
                short width = MapData.boxW[body];
                short height = MapData.boxH[body];
                for (int index = 0; index < actorCount; index++) {
                    Lemming other;
                    // Second receiving pass for roles other than 6-8, with the same body box and
                    // conditions as the first.
                    if ((other = actors[index]).role != 6 && other.role != 7 && other.role != 8 && !other.finished && other != this && abs(other.posY - posY) <= 12
                            && other.hitTest((byte) 1, left, top, width, height)) {
                        other.attackLanded = true;
                        takeHit(other, other.knocksDown, false);
                    }
                }
            }
        }
    }

    /**
     * Same receiving check as checkActorHits but against stage.traps: this actor takes a hit from
     * any unfinished target whose attack box 1 overlaps its body box 0, within 12 in y and with a
     * lane at least this actor's.
     */
    public final void checkTargetHits(StageScreen stage) {
        int group = MapData.groupStart[animation] + frame;
        if (MapData.frameBoxStart[group + 1] - MapData.frameBoxStart[group] > 0) {
            Lemming[] targets = stage.traps;
            int targetCount = stage.trapCount;
            if (blinkTimer == 0 && !this.ignoreHits && !GameCanvas.initialized) {
                short body = MapData.frameBoxStart[group];
                int left;
                if (facing == 3) {
                    left = posX + MapData.groupOffsetX[animation] - MapData.boxW[body] - MapData.boxX[body];
                } else {
                    left = posX - MapData.groupOffsetX[animation] + MapData.boxX[body];
                }
                int top = posY - MapData.groupOffsetY[animation] + MapData.boxY[body];
                short width = MapData.boxW[body];
                short height = MapData.boxH[body];
                for (int index = 0; index < targetCount; index++) {
                    Lemming other;
                    if (!(other = targets[index]).finished && other != this && abs(other.posY - posY) <= 12 && lane <= other.lane
                            && other.hitTest((byte) 1, left, top, width, height)) {
                        takeHit(other, other.knocksDown, false);
                    }
                }
            }
        }
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart in int and comes back unchanged.
     */
    public static final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Applies one hit from attacker. Roles 10 and 11 score for the player, and every role above 8
     * just switches to state 11. For roles 0-8 a player blow scores and subtracts heroBlowDamage,
     * any other hit subtracts a damageTable entry chosen by the attacker's animation; health is
     * clamped at 0, the target turns toward the attacker, and the reaction is state 16, stagger
     * 11, knockdown 12 or heavy knockdown 13, with the hit overlay restarted.
     */
    public final void takeHit(Lemming attacker, boolean heavy, boolean byPlayer) {
        // Index role - 3 gives scores[7] for role 10 and scores[8] for role 11.
        if ((role == 10 || role == 11) && byPlayer) {
            GameCanvas.score += scores[role - 3];
        }
        if (role > 8) {
            setState((byte) 11);
            return;
        }
        if (byPlayer) {
            short points = 0;
            // Points depend on the combo step that landed: animations 9 or 61 give scores[0], 10
            // or 62 scores[1], 11 or 63 scores[2], and 12 scores[3].
            switch (attacker.animation) {
                case 9:
                case 61:
                    points = scores[0];
                    break;
                case 10:
                case 62:
                    points = scores[1];
                    break;
                case 11:
                case 63:
                    points = scores[2];
                    break;
                case 12:
                    points = scores[3];
                    break;
                case 14:
                    // Marks the attacker, not this target, as having landed the super combo.
                    attacker.superComboLanded = true;
                    points = scores[6];
                    break;
                case 64:
                    if (attacker.state == 14) {
                        attacker.superComboLanded = true;
                        points = scores[6];
                        break;
                    }
                    points = scores[4];
                    break;
                default:
                    break;
            }
            GameCanvas.score += points;
            // On difficulty 0 roles 6-8 lose 2 more per player blow; role 7, for example, loses 7
            // instead of 5.
            if (role >= 6 && GameCanvas.difficulty == 0) {
                health -= heroBlowDamage[role] + 2;
            } else {
                health -= heroBlowDamage[role];
            }
        } else {
            byte damage = 0;
            switch (attacker.animation) {
                case 24:
                case 25:
                    // These attacks deal nothing to an actor already in stagger state 11.
                    if (state != 11) {
                        damage = damageTable[0 + GameCanvas.difficulty];
                    }
                    break;
                case 31:
                case 32:
                case 33:
                    if (state != 11) {
                        damage = damageTable[3 + GameCanvas.difficulty];
                    }
                    break;
                case 40:
                case 41:
                    if (state != 11) {
                        damage = damageTable[9 + GameCanvas.difficulty];
                    }
                    break;
                case 42:
                    damage = damageTable[9 + GameCanvas.difficulty];
                    break;
                case 50:
                    damage = damageTable[12 + GameCanvas.difficulty];
                    break;
                // Animation 61 queues attacker.phase -3 and falls through, dealing the same damage
                // as 62 and 63.
                case 61:
                    attacker.phase = -3;
                case 62:
                case 63:
                    damage = damageTable[15 + GameCanvas.difficulty];
                    break;
                case 64:
                    damage = damageTable[18 + GameCanvas.difficulty];
                    break;
                case 78:
                    damage = damageTable[21 + GameCanvas.difficulty];
                    break;
                case 79:
                    damage = damageTable[24 + GameCanvas.difficulty];
                    break;
                case 80:
                    damage = damageTable[27 + GameCanvas.difficulty];
                    break;
                case 81:
                    // Damage only when hits % 5 is 1 before the increment below, that is on the
                    // 2nd, 7th and 12th hit; the 15th hit knocks down.
                    if (hits % 5 == 1) {
                        damage = damageTable[30 + GameCanvas.difficulty];
                    }
                    break;
                case 95:
                    damage = damageTable[33 + GameCanvas.difficulty];
                    break;
                case 96:
                    if (state != 11) {
                        damage = damageTable[36 + GameCanvas.difficulty];
                    }
                    break;
                case 97:
                    damage = damageTable[39 + GameCanvas.difficulty];
                    break;
                case 101:
                case 102:
                    if (state != 11) {
                        damage = damageTable[42 + GameCanvas.difficulty];
                    }
                    break;
                case 107:
                    damage = damageTable[45 + GameCanvas.difficulty];
                    break;
                case 122:
                    damage = damageTable[6 + GameCanvas.difficulty];
                    break;
                default:
                    break;
            }
            health -= damage;
        }
        if (health < 0) {
            health = 0;
        }
        if (!byPlayer) {
            // A role 11 attacker switches to its impact state; any other attacker makes the target
            // turn toward it. Player blows never turn the target.
            if (attacker.role == 11) {
                attacker.setState((byte) 11);
            } else if (facing == 4 && attacker.posX < posX) {
                setFacing((byte) 3);
            } else if (facing == 3 && attacker.posX > posX) {
                setFacing((byte) 4);
            }
        }
        GameCanvas.randomInt(100);
        // Animation 96 puts the target into state 16, which becomes heavy knockdown 13 once
        // waitTimer runs out.
        if (attacker.animation == 96) {
            effectAnimation = 2;
            staggerCount = 0;
            setState((byte) 16);
        } else if (attacker.animation == 81) {
            hits++;
            if (hits / 5 > 2) {
                effectAnimation = 2;
                hits = 0;
                staggerCount = 0;
                setState((byte) 12);
            } else {
                effectAnimation = 2;
                waitTimer = 5;
                setState((byte) 11);
            }
        } else if (!heavy && health != 0) {
            // Light hit on a living target: after 2 staggers from other actors or 3 from player
            // blows, the next light hit knocks down with state 12. A player hitting an enemy four
            // times before it reaches state 0 gives staggers at counts 1, 2 and 3 and a knockdown
            // on the fourth hit.
            if (staggerCount >= 2 && !byPlayer || staggerCount >= 3 && byPlayer) {
                effectAnimation = 2;
                staggerCount = 0;
                setState((byte) 12);
            } else {
                // Further hits from other actors on an actor already in state 11 neither add to
                // the count (except from animation 42) nor restart the stagger.
                if (state != 11 || byPlayer || attacker.animation == 42) {
                    staggerCount++;
                }
                if (byPlayer) {
                    waitTimer = 6;
                } else {
                    waitTimer = 5;
                }
                effectAnimation = 2;
                if (state != 11 || byPlayer) {
                    setState((byte) 11);
                }
            }
        } else {
            // Heavy blows and blows that leave health at 0 always take the heavy knockdown, with a
            // screen shake.
            effectAnimation = 2;
            staggerCount = 0;
            StageScreen.shakeTimer = 5;
            StageScreen.shakeAmount = 2;
            setState((byte) 13);
        }
        // With violence off the overlay is cancelled; otherwise it restarts from frame 0.
        if (!GameCanvas.violenceOn) {
            effectAnimation = -1;
            return;
        }
        effectFrame = 0;
        effectFrameCount = MapData.getGroupSize(effectAnimation);
        effectTimer = MapData.getGroupSpan(effectAnimation, effectFrame);
    }

    /**
     * Draws a bar width pixels long above fighters of roles below 9 that are on screen. Health is
     * shown in layers of 100: the filled part is the health within the current layer and the
     * colours change with the layer. Every role below 9 has a maxHealth of at least 100, so these
     * roles all take the layered path.
     */
    public final void drawHealthBar(ImageBank painter, int cameraX, int cameraY, int width) {
        if (!removed && role < 9) {
            int left;
            // Culls bars that lie fully outside the 128-pixel view, allowing for the bar's width
            // plus its 2-pixel frame.
            if ((left = posX - cameraX - hitOffsetX[role]) > -(width + 2) && left < 128) {
                int top = posY - cameraY - hitOffsetY[role] + 40;
                // Caps of 100 or more are drawn as stacked bars of 100 each.
                boolean layered = maxHealth[role] >= 100;
                int filled;
                if (!layered) {
                    filled = health * width / 100;
                } else {
                    // (health - 1) % 100 + 1 maps 1-100 to itself, 150 to 50 and 200 to 100, so an
                    // exact multiple shows a full layer; health 0 gives -1 % 100 + 1 = 0 in Java,
                    // an empty bar. With width 20 and health 250, 50 of 100 fills 10 pixels.
                    filled = ((health - 1) % 100 + 1) * width / 100;
                }
                painter.setColor(16777215);
                painter.drawRect(left + StageScreen.shakeX, top + StageScreen.shakeY, width + 2 - 1, 2);
                int backColor;
                int barColor;
                if (!layered) {
                    backColor = 10357518;
                    barColor = 65280;
                } else {
                    // (health - 1) / 100 picks the layer: 1-100 is layer 0, 101-200 layer 1,
                    // anything higher layer 2. Java division truncates toward zero, so health 0
                    // also lands in layer 0.
                    switch ((health - 1) / 100) {
                        case 0:
                            backColor = 10357518;
                            barColor = 65280;
                            break;
                        case 1:
                            backColor = 65280;
                            barColor = 16711680;
                            break;
                        default:
                            backColor = 16711680;
                            barColor = 39423;
                            break;
                    }
                }
                if (filled != width) {
                    painter.setColor(backColor);
                    // The unfilled part is painted only when the back colour differs from the
                    // layer 0 value, so the first layer shows nothing behind the fill.
                    if (backColor != 10357518) {
                        painter.drawLine(left + 1 + filled + StageScreen.shakeX, top + 1 + StageScreen.shakeY, left + width + StageScreen.shakeX, top + 1 + StageScreen.shakeY);
                    }
                }
                if (filled != 0) {
                    painter.setColor(barColor);
                    painter.drawLine(left + 1 + StageScreen.shakeX, top + 1 + StageScreen.shakeY, left + filled + StageScreen.shakeX, top + 1 + StageScreen.shakeY);
                }
            }
        }
    }

    /**
     * Brings the actor back in state 0 with 18 updates of blinking and clears finished, removed
     * and ignoreHits. Difficulty 0 refills to maxHealth[0], difficulty 1 adds a third of it (33
     * with the table's 100) capped at the maximum, and higher difficulties keep the current
     * health.
     */
    public final void revive(StageScreen stage) {
        blinkTimer = 18;
        finished = false;
        removed = false;
        ignoreHits = false;
        switch (GameCanvas.difficulty) {
            case 0:
                health = maxHealth[0];
                break;
            case 1:
                health += maxHealth[0] / 3;
                if (health > maxHealth[0]) {
                    health = maxHealth[0];
                }
                break;
            default:
                break;
        }
        setState((byte) 0);
    }

    /**
     * Puts the actor in mode 6 heading away from the hero: toward larger x when at or beyond the
     * hero's x, smaller x otherwise. No steer method handles mode 6, so this command persists, and
     * update removes roles up to 5 once they pass the stage bounds.
     */
    public final void retreat(StageScreen stage) {
        mode = 6;
        if (posX >= StageScreen.hero.posX) {
            command = 8;
            return;
        }
        command = 4;
    }

    /**
     * Steering for roles 0, 2 and 3. Mode 2 walks toward a point beside the hero and starts the
     * mode 4 script once in range; mode 4 waits two calls, issues 16 or 32 from idle, and after
     * the attack ends in idle moves to mode 3; mode 3 backs away for stepLimit updates and mode 5
     * pauses before approaching again.
     */
    public final void steerPlain(StageScreen stage, int dx, int absDx, int dy, int absDy, boolean inRangeX, boolean inRangeY, boolean inRange, int roll) {
        switch (mode) {
            case 2:
                if (stepCount == 0) {
                    int side = roll % 2;
                    // When the hero faces this actor (facing smaller x with dx >= 0, or larger x
                    // with dx < 0), either side is chosen at random; otherwise the target is on
                    // the hero's back, the side this actor is already on. The offset stops 10
                    // short of the reach, so role 2's 30 gives plus or minus 20.
                    if (StageScreen.hero.facing == 3 && dx >= 0 || StageScreen.hero.facing == 4 && dx < 0) {
                        targetOffset = side == 0 ? -reachTable[role][0] + 10 : reachTable[role][0] - 10;
                    } else if (StageScreen.hero.facing == 3 && dx < 0) {
                        targetOffset = reachTable[role][0] - 10;
                    } else {
                        targetOffset = -reachTable[role][0] + 10;
                    }
                }
                stepCount++;
                // Past stepLimit the mode restarts, which resets stepCount so the next call
                // chooses a new target side.
                if (stepCount > stepLimit) {
                    setMode((byte) 2);
                }
                // When the hero's posY is below 70 the target offset is ignored and the actor
                // heads straight for the hero.
                if (StageScreen.hero.posY < 70) {
                    // Blocked 5 pixels ahead horizontally while still farther away in x than in y
                    // (minus 5): step vertically instead, toward larger y while posY is under 97
                    // and toward smaller y from there on.
                    if ((dx >= 0 && !MapData.canOccupy(cellType, posX + 5, posY, stage, false) || dx < 0 && !MapData.canOccupy(cellType, posX - 5, posY, stage, false))
                            && absDx > absDy - 5) {
                        command = posY < 97 ? 2 : 1;
                    } else if (dy >= 0 && !MapData.canOccupy(cellType, posX, posY + 5, stage, false) || dy < 0 && !MapData.canOccupy(cellType, posX, posY - 5, stage, false)) {
                        command = dx > 0 ? 8 : 4;
                    } else if (absDx > 10) {
                        command = dx > 0 ? 8 : 4;
                    } else if (absDy > 10) {
                        command = dy > 0 ? 2 : 1;
                    } else {
                        command = (dy > 0 ? 2 : 1) | (dx > 0 ? 8 : 4);
                    }
                } else {
                    // targetDx is the distance from this actor to the target point; positive means
                    // the point lies at larger x.
                    int targetDx = dx + targetOffset;
                    int absTargetDx = MapData.absInt(targetDx);
                    if ((targetDx >= 0 && !MapData.canOccupy(cellType, posX + 5, posY, stage, false) || targetDx < 0 && !MapData.canOccupy(cellType, posX - 5, posY, stage, false))
                            && dy > 5) {
                        command = posY < 97 ? 2 : 1;
                    } else if ((dy >= 0 && !MapData.canOccupy(cellType, posX, posY + 5, stage, false) || dy < 0 && !MapData.canOccupy(cellType, posX, posY - 5, stage, false))
                            && targetDx > 5) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absTargetDx > 10) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absDy > 10) {
                        command = dy > 0 ? 2 : 1;
                    } else {
                        command = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                }
                // inRange from reactToHero needs both |dx| below reachTable[role][0] and |dy|
                // below verticalReach.
                if (inRange) {
                    setMode((byte) 4);
                    return;
                }
                break;
            case 3:
                if (stepCount == 0) {
                    // Backing off: one command away from the hero, which update keeps applying
                    // until stepLimit updates have passed; then the actor pauses in mode 5, whose
                    // setMode also clears the command.
                    command = dx >= 0 ? 4 : 8;
                    stepCount++;
                    return;
                }
                if (stepCount > stepLimit) {
                    setMode((byte) 5);
                    return;
                }
                stepCount++;
                break;
            case 4:
                // Phase -1 from setMode becomes 1 and then 0 on the next call, so the attack comes
                // on the third call at the earliest.
                if (phase == -1) {
                    phase = 1;
                    return;
                }
                // -2 marks an attack already issued; once the attack has finished and the actor is
                // idle again, it backs off.
                if (phase == -2) {
                    if (state == 0) {
                        setMode((byte) 3);
                        return;
                    }
                    break;
                }
                // Attacks only from idle; in any other state phase stays 0 and the attack is
                // retried on the next call.
                if (phase == 0) {
                    if (state == 0) {
                        if (roll % 2 == 0) {
                            command = 16;
                        } else {
                            command = 32;
                        }
                        phase = -2;
                        return;
                    }
                    break;
                }
                // Any other value counts down toward 0.
                phase--;
                return;
            case 5:
                // Pause length comes from difficultyWaits (45 updates on difficulty 0), after
                // which the approach starts again.
                if (stepCount > stepLimit) {
                    setMode((byte) 2);
                    return;
                }
                stepCount++;
                return;
            default:
                break;
        }
    }

    /**
     * Steering for role 1, following steerPlain's mode cycle without the shortcut for a high hero.
     * The target point is clamped to stay at least 20 pixels inside the 128-pixel view, and mode 4
     * always issues command 16, which updateRole1 turns into its charge.
     */
    public final void steerGroup1(StageScreen stage, int dx, int absDx, int dy, int absDy, boolean inRangeX, boolean inRangeY, boolean inRange, int roll) {
        switch (mode) {
            case 2:
                {
                    if (stepCount == 0) {
                        int side = roll % 2;
                        if (StageScreen.hero.facing == 3 && dx >= 0 || StageScreen.hero.facing == 4 && dx < 0) {
                            targetOffset = side == 0 ? -reachTable[role][0] + 10 : reachTable[role][0] - 10;
                        } else if (StageScreen.hero.facing == 3 && dx < 0) {
                            targetOffset = reachTable[role][0] - 10;
                        } else {
                            targetOffset = -reachTable[role][0] + 10;
                        }
                    }
                    stepCount++;
                    if (stepCount > stepLimit) {
                        setMode((byte) 2);
                    }
                    // Keep the target point on screen.
                    int targetDx;
                    if (targetOffset > 0) {
                        // With cameraPos 0, the hero at x 100 and an offset of 86 (reach 96 - 10),
                        // min(86, 8) puts the target at x 108, 20 inside the right edge.
                        targetDx = dx + MapData.minInt(targetOffset, stage.cameraPos + 128 - StageScreen.hero.posX - 20);
                    } else {
                        targetDx = dx + MapData.maxInt(targetOffset, stage.cameraPos - StageScreen.hero.posX + 20);
                    }
                    int absTargetDx = MapData.absInt(targetDx);
                    if ((targetDx >= 0 && !MapData.canOccupy(cellType, posX + 5, posY, stage, false) || targetDx < 0 && !MapData.canOccupy(cellType, posX - 5, posY, stage, false))
                            && dy > 5) {
                        command = posY < 97 ? 2 : 1;
                    } else if ((dy >= 0 && !MapData.canOccupy(cellType, posX, posY + 5, stage, false) || dy < 0 && !MapData.canOccupy(cellType, posX, posY - 5, stage, false))
                            && targetDx > 5) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absTargetDx > 10) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absDy > 10) {
                        command = dy > 0 ? 2 : 1;
                    } else {
                        command = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                    if (inRange) {
                        setMode((byte) 4);
                        return;
                    }
                    break;
                }
            case 3:
                if (stepCount == 0) {
                    command = dx >= 0 ? 4 : 8;
                    stepCount++;
                    return;
                }
                if (stepCount > stepLimit) {
                    setMode((byte) 5);
                    return;
                }
                stepCount++;
                break;
            case 4:
                if (phase == -1) {
                    phase = 1;
                    return;
                }
                if (phase == -2) {
                    if (state == 0) {
                        setMode((byte) 3);
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    if (state == 0) {
                        command = 16;
                        phase = -2;
                        return;
                    }
                    break;
                }
                phase--;
                return;
            case 5:
                if (stepCount > stepLimit) {
                    setMode((byte) 2);
                    return;
                }
                stepCount++;
                return;
            default:
                break;
        }
    }

    /**
     * Steering for role 5: steerPlain's cycle, using the target offset at every height, and a mode
     * 4 choice by distance: beyond 67 pixels in x it issues 64, the long moving attack of
     * updateRole5, otherwise 16 or 32 at random.
     */
    public final void steerGroup4(StageScreen stage, int dx, int absDx, int dy, int absDy, boolean inRangeX, boolean inRangeY, boolean inRange, int roll) {
        switch (mode) {
            case 2:
                {
                    if (stepCount == 0) {
                        int side = roll % 2;
                        if (StageScreen.hero.facing == 3 && dx >= 0 || StageScreen.hero.facing == 4 && dx < 0) {
                            targetOffset = side == 0 ? -reachTable[role][0] + 10 : reachTable[role][0] - 10;
                        } else if (StageScreen.hero.facing == 3 && dx < 0) {
                            targetOffset = reachTable[role][0] - 10;
                        } else {
                            targetOffset = -reachTable[role][0] + 10;
                        }
                    }
                    stepCount++;
                    if (stepCount > stepLimit) {
                        setMode((byte) 2);
                    }
                    int targetDx = dx + targetOffset;
                    int absTargetDx = MapData.absInt(targetDx);
                    if ((targetDx >= 0 && !MapData.canOccupy(cellType, posX + 5, posY, stage, false) || targetDx < 0 && !MapData.canOccupy(cellType, posX - 5, posY, stage, false))
                            && dy > 5) {
                        command = posY < 97 ? 2 : 1;
                    } else if ((dy >= 0 && !MapData.canOccupy(cellType, posX, posY + 5, stage, false) || dy < 0 && !MapData.canOccupy(cellType, posX, posY - 5, stage, false))
                            && targetDx > 5) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absTargetDx > 10) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absDy > 10) {
                        command = dy > 0 ? 2 : 1;
                    } else {
                        command = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                    if (inRange) {
                        setMode((byte) 4);
                        return;
                    }
                    break;
                }
            case 3:
                if (stepCount == 0) {
                    command = dx >= 0 ? 4 : 8;
                    stepCount++;
                    return;
                }
                if (stepCount > stepLimit) {
                    setMode((byte) 5);
                    return;
                }
                stepCount++;
                break;
            case 4:
                if (phase == -1) {
                    phase = 1;
                    return;
                }
                if (phase == -2) {
                    if (state == 0) {
                        setMode((byte) 3);
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    if (state == 0) {
                        if (absDx > 67) {
                            command = 64;
                        } else {
                            if (roll % 2 == 0) {
                                command = 16;
                            } else {
                                command = 32;
                            }
                        }
                        phase = -2;
                        return;
                    }
                    break;
                }
                phase--;
                return;
            case 5:
                if (stepCount > stepLimit) {
                    setMode((byte) 2);
                    return;
                }
                stepCount++;
                return;
            default:
                break;
        }
    }

    /**
     * Steering for role 4. It aims at the full reach (plus or minus 96, no 10-pixel margin)
     * clamped 20 pixels inside the view, works its way back when outside the view, and starts the
     * script only when on screen, level with the hero and within 20 of the target. Its cycle runs
     * modes 2, 4, 5, 3 and back to 2, and mode 4 issues 16 only while on screen.
     */
    public final void steerGroup2(StageScreen stage, int dx, int absDx, int dy, int absDy, boolean inRangeX, boolean inRangeY, boolean inRange, int roll) {
        switch (mode) {
            case 2:
                {
                    int side = roll % 2;
                    if (stepCount == 0) {
                        if (StageScreen.hero.facing == 3 && dx >= 0 || StageScreen.hero.facing == 4 && dx < 0) {
                            targetOffset = side == 0 ? -reachTable[role][0] : reachTable[role][0];
                        } else if (StageScreen.hero.facing == 3 && dx < 0) {
                            targetOffset = reachTable[role][0];
                        } else {
                            targetOffset = -reachTable[role][0];
                        }
                    }
                    stepCount++;
                    if (stepCount > stepLimit) {
                        setMode((byte) 2);
                    }
                    int targetDx;
                    if (targetOffset >= 0) {
                        // With cameraPos 0, the hero at x 50 and offset 96: min(96, 78) - 20 = 58,
                        // a target at x 108. Unlike steerGroup1 the 20 is applied even when the
                        // offset itself is the smaller value.
                        targetDx = dx + (MapData.minInt(targetOffset, stage.cameraPos + 128 - StageScreen.hero.posX) - 20);
                    } else {
                        targetDx = dx + (MapData.maxInt(targetOffset, stage.cameraPos - StageScreen.hero.posX) + 20);
                    }
                    int absTargetDx = MapData.absInt(targetDx);
                    if ((targetDx >= 0 && !MapData.canOccupy(cellType, posX + 5, posY, stage, false) || targetDx < 0 && !MapData.canOccupy(cellType, posX - 5, posY, stage, false))
                            && dy > 5) {
                        command = posY < 97 ? 2 : 1;
                    } else if ((dy >= 0 && !MapData.canOccupy(cellType, posX, posY + 5, stage, false) || dy < 0 && !MapData.canOccupy(cellType, posX, posY - 5, stage, false))
                            && targetDx > 5) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (posX < stage.cameraPos && targetOffset >= 0 || posX > stage.cameraPos + 128 && targetOffset < 0) {
                        if (absDy < 10) {
                            command = side == 0 ? 1 : 2;
                        } else {
                            command = targetDx > 0 ? 8 : 4;
                        }
                    } else if (posX < stage.cameraPos) {
                        command = (StageScreen.hero.posY - posY > 0 ? 2 : 1) | (stage.cameraPos + 20 - posX > 0 ? 8 : 4);
                    } else if (posX > stage.cameraPos + 128) {
                        command = (StageScreen.hero.posY - posY > 0 ? 2 : 1) | (stage.cameraPos + 128 - 20 - posX > 0 ? 8 : 4);
                    } else if (absTargetDx > 10) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absDy > 10) {
                        command = dy > 0 ? 2 : 1;
                    } else {
                        command = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                    // Entry to the script needs posX strictly inside the view as well as the
                    // distance checks.
                    if (inRangeY && posX - stage.cameraPos < 128 && posX > stage.cameraPos && absTargetDx < 20) {
                        setMode((byte) 4);
                        return;
                    }
                    break;
                }
            case 3:
                if (stepCount == 0) {
                    command = dx >= 0 ? 4 : 8;
                    stepCount++;
                    return;
                }
                if (stepCount > stepLimit) {
                    setMode((byte) 2);
                    return;
                }
                stepCount++;
                break;
            case 4:
                if (phase == -1) {
                    phase = 1;
                    return;
                }
                if (phase == -2) {
                    if (state == 0) {
                        setMode((byte) 5);
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    // phase becomes -2 even when the actor is off screen, so the script moves on
                    // without attacking.
                    if (state == 0 && posX - stage.cameraPos < 128 && posX > stage.cameraPos) {
                        command = 16;
                    }
                    phase = -2;
                    return;
                }
                phase--;
                return;
            case 5:
                if (stepCount > stepLimit) {
                    setMode((byte) 3);
                    return;
                }
                stepCount++;
                return;
            default:
                break;
        }
    }

    /**
     * Steering for role 6 as an enemy. Each call picks a reach of 40 or 50 by coin flip. Mode 2
     * probes 20 pixels ahead on three rows and turns vertically when blocked, dashes (128) when
     * more than 80 from the target, and starts the script at phase 0 once within reach; mode 3
     * moves toward larger y at posY 80 or less and otherwise issues 8192 from idle; mode 4 runs
     * phase chains, each step only from idle.
     */
    public final void steerGroup3(StageScreen stage, int dx, int absDx, int dy, int absDy, boolean inRangeX, boolean inRangeY, boolean inRange, int roll) {
        int side = roll % 2;
        boolean canStrike = absDx < reachTable[role][side] && inRangeY;
        switch (mode) {
            case 2:
                {
                    if (stepCount == 0) {
                        if (StageScreen.hero.facing == 3 && dx >= 0 || StageScreen.hero.facing == 4 && dx < 0) {
                            targetOffset = side == 0 ? -reachTable[role][side] + 10 : reachTable[role][side] - 10;
                        } else if (StageScreen.hero.facing == 3 && dx < 0) {
                            targetOffset = reachTable[role][side] - 10;
                        } else {
                            targetOffset = -reachTable[role][side] + 10;
                        }
                    }
                    stepCount++;
                    if (stepCount > stepLimit) {
                        setMode((byte) 2);
                    }
                    int targetDx = dx + targetOffset;
                    int absTargetDx = MapData.absInt(targetDx);
                    if (targetDx >= 0 && (!MapData.canOccupy(cellType, posX + 20, posY, stage, false) || !MapData.canOccupy(cellType, posX + 20, posY - 1, stage, false)
                            || !MapData.canOccupy(cellType, posX + 20, posY + 1, stage, false)) || targetDx < 0 && (!MapData.canOccupy(cellType, posX - 20, posY, stage, false)
                            || !MapData.canOccupy(cellType, posX - 20, posY - 1, stage, false) || !MapData.canOccupy(cellType, posX - 20, posY + 1, stage, false))) {
                        // Blocked below sends the actor toward smaller y and blocked above toward
                        // larger y; when both are blocked the second test wins, and when neither
                        // is, the last preferredSide is reused.
                        if (!MapData.canOccupy(cellType, posX, posY + 7, stage, false)) {
                            preferredSide = 1;
                        }
                        if (!MapData.canOccupy(cellType, posX, posY - 7, stage, false)) {
                            preferredSide = 2;
                        }
                        command = preferredSide;
                    } else if ((dy >= 0 && !MapData.canOccupy(cellType, posX, posY + 7, stage, false) || dy < 0 && !MapData.canOccupy(cellType, posX, posY - 7, stage, false))
                            && targetDx > 5) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absTargetDx > 80) {
                        command = 128;
                    } else if (absTargetDx > 10) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absDy > 10) {
                        command = dy > 0 ? 2 : 1;
                    } else {
                        command = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                    if (canStrike) {
                        setMode((byte) 4);
                        phase = 0;
                        return;
                    }
                    break;
                }
            case 3:
                if (stepCount > stepLimit) {
                    setMode((byte) 5);
                }
                // Issued on every idle update of mode 3, so the actor keeps stepping against its
                // facing until the mode ends.
                if (posY <= 80) {
                    command = 2;
                } else if (state == 0) {
                    command = 8192;
                }
                stepCount++;
                break;
            case 4:
                if (state == 0) {
                    // Script chains: -5 issues 8192 and then -6; -6 issues the special 256 and
                    // ends at -2; -3 (set after a recovery or by takeHit) issues 32 and then 64.
                    // -2 backs off in mode 3.
                    if (phase == -5) {
                        command = 8192;
                        phase = -6;
                        return;
                    }
                    if (phase == -6) {
                        command = 256;
                        phase = -2;
                        return;
                    }
                    if (phase == -3) {
                        command = 32;
                        phase = -4;
                        return;
                    }
                    if (phase == -4) {
                        command = 64;
                        phase = -2;
                        return;
                    }
                    if (phase == -1) {
                        phase = 1;
                        return;
                    }
                    if (phase == -2) {
                        if (state == 0) {
                            setMode((byte) 3);
                            return;
                        }
                        break;
                    }
                    // Phase 0: a coin flip between the plain attack 16 and a step against facing
                    // (8192) followed by the special.
                    if (phase == 0) {
                        if (side == 0) {
                            command = 16;
                            phase = -2;
                            return;
                        }
                        command = 8192;
                        phase = -6;
                        return;
                    }
                    phase--;
                    return;
                }
                break;
            case 5:
                if (stepCount > stepLimit) {
                    setMode((byte) 2);
                    return;
                }
                stepCount++;
                return;
            default:
                break;
        }
    }

    /**
     * Steering for role 7. pick = roll % 8 is redrawn on every call, and pick % 4 chooses both the
     * reach (60, 80, 120 or 90) and, in mode 4, the attack 16, 32, 64 or 8192, so the attack need
     * not match the reach used when the target was chosen. Mode 3 backs off diagonally with a
     * random vertical direction.
     */
    public final void steerGroup5(StageScreen stage, int dx, int absDx, int dy, int absDy, boolean inRangeX, boolean inRangeY, boolean inRange, int roll) {
        int pick = roll % 8;
        boolean canStrike = absDx < reachTable[role][pick % 4] && inRangeY;
        switch (mode) {
            case 2:
                {
                    if (stepCount == 0) {
                        if (StageScreen.hero.facing == 3 && dx >= 0 || StageScreen.hero.facing == 4 && dx < 0) {
                            targetOffset = pick % 2 == 0 ? -reachTable[role][pick % 4] + 10 : reachTable[role][pick % 4] - 10;
                        } else if (StageScreen.hero.facing == 3 && dx < 0) {
                            targetOffset = reachTable[role][pick % 4] - 10;
                        } else {
                            targetOffset = -reachTable[role][pick % 4] + 10;
                        }
                    }
                    stepCount++;
                    if (stepCount > stepLimit) {
                        setMode((byte) 2);
                    }
                    int targetDx = dx + targetOffset;
                    int absTargetDx = MapData.absInt(targetDx);
                    // Blocked horizontally: step vertically, toward larger y while posY is under
                    // 86 and toward smaller y from there on.
                    if (targetDx >= 0 && !MapData.canOccupy(cellType, posX + 5, posY, stage, false) || targetDx < 0 && !MapData.canOccupy(cellType, posX - 5, posY, stage, false)) {
                        command = posY < 86 ? 2 : 1;
                    } else if (dy >= 0 && !MapData.canOccupy(cellType, posX, posY + 5, stage, false) || dy < 0 && !MapData.canOccupy(cellType, posX, posY - 5, stage, false)) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absTargetDx > 10) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absDy > 10) {
                        command = dy > 0 ? 2 : 1;
                    } else {
                        command = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                    if (canStrike) {
                        setMode((byte) 4);
                        phase = 0;
                        return;
                    }
                    break;
                }
            case 3:
                if (stepCount == 0) {
                    // pick % 2 chooses the vertical direction; the horizontal one points away from
                    // the hero.
                    command = (pick % 2 == 0 ? 2 : 1) | (dx >= 0 ? 4 : 8);
                    stepCount++;
                    return;
                }
                if (stepCount > stepLimit) {
                    setMode((byte) 5);
                    return;
                }
                stepCount++;
                break;
            case 4:
                if (phase == -1) {
                    phase = 1;
                    return;
                }
                if (phase == -2) {
                    if (state == 0) {
                        setMode((byte) 3);
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    if (state == 0) {
                        if (pick % 4 == 0) {
                            command = 16;
                        } else if (pick % 4 == 1) {
                            command = 32;
                        } else if (pick % 4 == 2) {
                            command = 64;
                        } else if (pick % 4 == 3) {
                            command = 8192;
                        }
                        phase = -2;
                        return;
                    }
                    break;
                }
                phase--;
                return;
            case 5:
                if (stepCount > stepLimit) {
                    setMode((byte) 2);
                    return;
                }
                stepCount++;
                return;
            default:
                break;
        }
    }

    /**
     * Steering for role 8. pick = roll % 24 picks the reach (60, 70, 50 or 80 by pick % 4) and, in
     * mode 4, one of four attacks; the 8192 attack places two bossClones for the multi-figure
     * charge. Mode 2 dashes when more than 40 from the target and, at posY 80 or less, switches to
     * mode 3 instead of continuing the approach.
     */
    public final void steerGroup6(StageScreen stage, int dx, int absDx, int dy, int absDy, boolean inRangeX, boolean inRangeY, boolean inRange, int roll) {
        int pick = roll % 24;
        boolean canStrike = absDx < reachTable[role][pick % 4] && inRangeY;
        switch (mode) {
            case 2:
                {
                    if (stepCount == 0) {
                        // With pick % 4 == 2 the random side is never used: the target goes behind
                        // the hero, at larger x when the hero faces smaller x. If hero.facing is
                        // neither 3 nor 4, the old offset is kept.
                        if ((StageScreen.hero.facing == 3 && dx >= 0 || StageScreen.hero.facing == 4 && dx < 0) && pick % 4 != 2) {
                            targetOffset = pick % 2 == 0 ? -reachTable[role][pick % 4] + 10 : reachTable[role][pick % 4] - 10;
                        } else if (StageScreen.hero.facing == 3) {
                            targetOffset = reachTable[role][pick % 4] - 10;
                        } else if (StageScreen.hero.facing == 4) {
                            targetOffset = -reachTable[role][pick % 4] + 10;
                        }
                    }
                    stepCount++;
                    if (stepCount > stepLimit) {
                        setMode((byte) 2);
                    }
                    int targetDx = dx + targetOffset;
                    int absTargetDx = MapData.absInt(targetDx);
                    if ((targetDx >= 0 && !MapData.canOccupy(cellType, posX + 5, posY, stage, false) || targetDx < 0 && !MapData.canOccupy(cellType, posX - 5, posY, stage, false))
                            && dy > 5) {
                        command = posY < 97 ? 2 : 1;
                    } else if ((dy >= 0 && !MapData.canOccupy(cellType, posX, posY + 5, stage, false) || dy < 0 && !MapData.canOccupy(cellType, posX, posY - 5, stage, false))
                            && targetDx > 5) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absTargetDx > 60 && pick % 4 != 2 || absTargetDx > 40) {
                        command = 128;
                    } else if (absTargetDx > 10) {
                        command = targetDx > 0 ? 8 : 4;
                    } else if (absDy > 10) {
                        command = dy > 0 ? 2 : 1;
                    } else {
                        command = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                    // Mode 4 starts at phase 0 when within the picked reach (except the 50 reach)
                    // or within 40 of the target and level with the hero.
                    if (canStrike && pick % 4 != 2 || absTargetDx < 40 && inRangeY) {
                        setMode((byte) 4);
                        phase = 0;
                    }
                    // At posY 80 or less, a horizontal or dash command sends the actor to mode 3
                    // instead, which resets command and phase and overrides a mode 4 entered just
                    // above; mode 3 then moves it toward larger y.
                    if (command != 8 && command != 4 && command != 128 || posY > 80) {
                        break;
                    }
                    setMode((byte) 3);
                    return;
                }
            case 3:
                if (stepCount == 0) {
                    // pick <= 7, a third of the range, chooses larger y; otherwise smaller y.
                    command = (pick <= 7 ? 2 : 1) | (dx >= 0 ? 4 : 8);
                    stepCount++;
                    return;
                }
                if (stepCount > stepLimit) {
                    // Past stepLimit an actor at posY 80 or less approaches again, while a lower
                    // one pauses in mode 5.
                    if (posY <= 80) {
                        setMode((byte) 2);
                        return;
                    }
                    setMode((byte) 5);
                    return;
                }
                if (posY <= 80) {
                    command = 2;
                }
                stepCount++;
                break;
            case 4:
                if (phase == -1) {
                    phase = 1;
                    return;
                }
                if (phase == -2) {
                    if (state == 0) {
                        setMode((byte) 3);
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    if (state == 0) {
                        if (pick % 4 == 0) {
                            command = 16;
                        } else if (pick % 4 == 1) {
                            command = 32;
                        } else if (pick % 4 == 2) {
                            command = 64;
                        } else if (pick % 4 == 3) {
                            command = 8192;
                            // Picks where the two clones stand relative to this actor.
                            int spread = 0;
                            // Spread follows posY bands: -1 puts both clones at sides -1 and -2
                            // (12 and 24 toward larger y), 1 at sides 1 and 2 (toward smaller y),
                            // 0 one on each side. Exactly 84 or 92 gives 0; beyond those bands
                            // above 92 gives 1 and below 84 gives -1; the bands in between choose
                            // at random.
                            if (posY > 84 && posY < 92) {
                                if (pick % 3 == 0) {
                                    spread = -1;
                                } else if (pick % 3 == 1) {
                                    spread = 0;
                                } else if (pick % 3 == 2) {
                                    spread = 1;
                                }
                            } else if (posY > 92 && posY < 96) {
                                if (pick % 2 == 0) {
                                    spread = 0;
                                } else if (pick % 2 == 1) {
                                    spread = 1;
                                }
                            } else if (posY > 80 && posY < 84) {
                                if (pick % 2 == 0) {
                                    spread = 0;
                                } else if (pick % 2 == 1) {
                                    spread = -1;
                                }
                            } else if (posY > 92) {
                                spread = 1;
                            } else if (posY < 84) {
                                spread = -1;
                            } else {
                                spread = 0;
                            }
                            if (spread == -1) {
                                // Each clone is a new instance that starts in state 0, then placed
                                // relative to this actor with animation 102.
                                StageScreen.bossClones[0] = new Lemming(role, cellType);
                                StageScreen.bossClones[0].placeRelativeTo(this, 102, (byte) -1);
                                StageScreen.bossClones[1] = new Lemming(role, cellType);
                                StageScreen.bossClones[1].placeRelativeTo(this, 102, (byte) -2);
                            } else if (spread == 0) {
                                StageScreen.bossClones[0] = new Lemming(role, cellType);
                                StageScreen.bossClones[0].placeRelativeTo(this, 102, (byte) 1);
                                StageScreen.bossClones[1] = new Lemming(role, cellType);
                                StageScreen.bossClones[1].placeRelativeTo(this, 102, (byte) -1);
                            } else if (spread == 1) {
                                StageScreen.bossClones[0] = new Lemming(role, cellType);
                                StageScreen.bossClones[0].placeRelativeTo(this, 102, (byte) 1);
                                StageScreen.bossClones[1] = new Lemming(role, cellType);
                                StageScreen.bossClones[1].placeRelativeTo(this, 102, (byte) 2);
                            }
                            // Placing itself at side 0 sets this actor's own frame window 18-21
                            // and animation 101; the 8192 command then restarts the animation
                            // through setState(6) in updateRole8.
                            placeRelativeTo(this, 101, (byte) 0);
                        }
                        phase = -2;
                        return;
                    }
                    break;
                }
                phase--;
                return;
            case 5:
                if (stepCount > stepLimit) {
                    setMode((byte) 2);
                    return;
                }
                stepCount++;
                return;
            default:
                break;
        }
    }
}

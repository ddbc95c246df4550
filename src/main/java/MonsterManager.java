/*
 * Keeps a fixed pool of monsters and runs them once per game tick: spawn fills the next slot with
 * per-type stats and loads that type's two images once, update advances each live on-screen
 * monster through a numbered state machine and then draws it, and updateNearby only redraws
 * selected monsters. Drawing and frame counting both go through stateTable, which turns a (state,
 * direction) pair into an animation index into partMap, whose entries list frameData rows
 * describing sprite-sheet regions. The state machine uses lastState as an entry flag. When state
 * differs from lastState, the first tick only initialises (timers, damage, experience), and later
 * ticks run the state's body. setState only resets frame and timer, so the next update always
 * passes through that entry branch. Hero, stage, random numbers and movement checks all come from
 * the shared Game.stage object.
 */
import javax.microedition.lcdui.Image;

public final class MonsterManager {
	/**
	 * Length of monsters and lastPositions. spawn writes to monsters[monsterCount] without a
	 * bounds check, so callers must keep the number of spawns at or below this.
	 */
	private int capacity;
	/**
	 * Count of filled slots, which is also the slot the next spawn uses. Dead monsters keep their
	 * slot with alive cleared, so every loop here checks alive rather than trusting this count.
	 */
	int monsterCount;
	Monster[] monsters;
	/**
	 * Indexed by monster type, which must stay below 20. Each loaded entry holds two images, and a
	 * frameData row's first column picks between them.
	 */
	private Image[][] images;
	public int effectCapacity;
	/**
	 * Ring of hit-number effects written by state 6. With three slots, the fourth hit overwrites
	 * the first.
	 */
	Effect[] effects;
	/**
	 * Next ring slot to overwrite; it wraps to 0 once it reaches effectCapacity.
	 */
	private int effectHead;
	private int effectCount;
	private int spawnDelay;
	private int idleTime;
	// each row: image index, source x, source y, width, height, offset x, offset y
	private int[][] frameData;
	// [animation][frame] -> frameData rows, terminated by -1
	private int[][][] partMap;
	/**
	 * Picks the damage formula in state 6. With 1 the base damage is scaled up by the crit
	 * percentage; with 0 the base sum is used as is. A successful crit roll in state 6 sets it to
	 * 1.
	 */
	public int critLevel;
	private boolean paused;
	/**
	 * Decremented once for each monster that finishes dying while Game.gameMode is 0.
	 */
	private int deadCount;
	/**
	 * One row per monster slot holding {slotToggle, x, y} as of that monster's last draw, written
	 * by recordPosition.
	 */
	private int[][] lastPositions;
	/**
	 * Starts at -1. recordPosition only advances it while it is 0 or more, stepping 0, 1 and then
	 * back to -1.
	 */
	private int slotToggle;
	// [state][direction] -> animation index
	private int[][] stateTable;

	/**
	 * Allocates the monster pool and its position rows for 10 slots, the three-slot effect ring
	 * and 20 empty image slots. The sprite tables are left null and are built on demand by
	 * drawMonster and frameCount.
	 */
	public MonsterManager() {
		this.capacity = 10;
		this.monsterCount = 0;
		this.monsters = new Monster[this.capacity];
		this.images = new Image[20][];
		this.effectCapacity = 3;
		this.effects = new Effect[this.effectCapacity];
		this.effectHead = 0;
		this.effectCount = 0;
		this.spawnDelay = 15;
		this.idleTime = 5;
		this.frameData = null;
		this.partMap = null;
		this.critLevel = 0;
		this.paused = false;
		this.deadCount = 0;
		this.lastPositions = new int[this.capacity][3];
		this.slotToggle = -1;
		// Row is the state (0 to 8) and column is the direction (0 to 3). Each value is
		// state*4+direction, so state 6 facing direction 2 selects animation 26 of partMap.
		this.stateTable = new int[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15}, {16, 17, 18, 19}, {20, 21, 22, 23}, {24, 25, 26, 27}, {28, 29, 30, 31}, {32, 33, 34, 35}};
	}

	/**
	 * Fills slot monsterCount, with the type in n. Types 0, 1 and 7 get stats and images. Any
	 * other type keeps only the common fields set before the switch, and its images entry is not
	 * loaded here.
	 */
	public final void spawn(final int n, final int level, final int x, final int y, final int dir) {
		this.monsters[this.monsterCount] = new Monster();
		// Stores the slot number on the monster so that isPositionFree can skip the monster itself
		// and killMonster can write back through monsters[index].
		this.monsters[this.monsterCount].index = this.monsterCount;
		this.monsters[this.monsterCount].type = n;
		this.monsters[this.monsterCount].level = level;
		this.monsters[this.monsterCount].x = x;
		this.monsters[this.monsterCount].y = y;
		// The start point is the centre of the patrol square that state 1 checks against
		// patrolRange.
		this.monsters[this.monsterCount].startX = x;
		this.monsters[this.monsterCount].startY = y;
		this.monsters[this.monsterCount].dir = dir;
		this.monsters[this.monsterCount].alive = true;
		switch (n) {
		case 0: {
			this.monsters[this.monsterCount].radius = 10;
			this.monsters[this.monsterCount].patrolRange = 144;
			this.monsters[this.monsterCount].sightRange = 96;
			this.monsters[this.monsterCount].attackRange = 20;
			this.monsters[this.monsterCount].initialRadius = this.monsters[this.monsterCount].radius;
			this.monsters[this.monsterCount].initialAttackRange = this.monsters[this.monsterCount].attackRange;
			this.monsters[this.monsterCount].moveSpeed = 3;
			this.monsters[this.monsterCount].stepSize = 3;
			this.monsters[this.monsterCount].stateDuration = 10;
			// For example, level 2 gives maxHp 50 + 120 = 170, and hp starts full.
			this.monsters[this.monsterCount].maxHp = 50 + this.monsters[this.monsterCount].level * 60;
			this.monsters[this.monsterCount].hp = this.monsters[this.monsterCount].maxHp;
			if (Game.gameMode == 0) {
				this.monsters[this.monsterCount].expReward = 1;
			} else {
				// Integer arithmetic: level 3 gives 10 + 750/100 = 17. In game mode 0 every type 0
				// monster is worth 1.
				this.monsters[this.monsterCount].expReward = 10 + this.monsters[this.monsterCount].level * 250 / 100;
			}
			// Images are loaded only for the first monster of a type; later spawns of that type
			// reuse the cached pair. Index 1 comes from the same file for all three types.
			if (this.images[n] == null) {
				(this.images[n] = new Image[2])[0] = Game.loadImage("mogu_000");
				this.images[n][1] = Game.loadImage("moguDead");
				break;
			}
			break;
		}
		case 1: {
			this.monsters[this.monsterCount].radius = 10;
			this.monsters[this.monsterCount].patrolRange = 144;
			this.monsters[this.monsterCount].sightRange = 96;
			this.monsters[this.monsterCount].attackRange = 20;
			this.monsters[this.monsterCount].initialRadius = this.monsters[this.monsterCount].radius;
			this.monsters[this.monsterCount].initialAttackRange = this.monsters[this.monsterCount].attackRange;
			this.monsters[this.monsterCount].moveSpeed = 5;
			this.monsters[this.monsterCount].stepSize = 5;
			this.monsters[this.monsterCount].stateDuration = 5;
			// Level 1 gives 100 + 100 = 200 hp, and expReward is 15 + 300/100 = 18.
			this.monsters[this.monsterCount].maxHp = 100 + this.monsters[this.monsterCount].level * 100;
			this.monsters[this.monsterCount].hp = this.monsters[this.monsterCount].maxHp;
			this.monsters[this.monsterCount].expReward = 15 + this.monsters[this.monsterCount].level * 300 / 100;
			if (this.images[n] == null) {
				(this.images[n] = new Image[2])[0] = GraphicsUtil.loadImage("monster_001");
				this.images[n][1] = Game.loadImage("moguDead");
				break;
			}
			break;
		}
		case 7: {
			this.monsters[this.monsterCount].radius = 30;
			this.monsters[this.monsterCount].patrolRange = 144;
			this.monsters[this.monsterCount].sightRange = 96;
			this.monsters[this.monsterCount].attackRange = 40;
			this.monsters[this.monsterCount].initialRadius = this.monsters[this.monsterCount].radius;
			this.monsters[this.monsterCount].initialAttackRange = this.monsters[this.monsterCount].attackRange;
			this.monsters[this.monsterCount].moveSpeed = 3;
			this.monsters[this.monsterCount].stepSize = 3;
			this.monsters[this.monsterCount].stateDuration = 5;
			// This type is far tougher than the others: level 1 gives 3000 + 300 = 3300 hp.
			this.monsters[this.monsterCount].maxHp = 3000 + this.monsters[this.monsterCount].level * 300;
			this.monsters[this.monsterCount].hp = this.monsters[this.monsterCount].maxHp;
			this.monsters[this.monsterCount].expReward = 40 + this.monsters[this.monsterCount].level * 500 / 100;
			if (this.images[n] == null) {
				(this.images[n] = new Image[2])[0] = GraphicsUtil.loadImage("monster_004");
				this.images[n][1] = Game.loadImage("moguDead");
				break;
			}
			break;
		}
		}
		// Incremented only after the slot is filled, so index and the slot number stay equal.
		++this.monsterCount;
	}

	/**
	 * Builds a new frame table for the type on every call, stores it in frameData and returns it.
	 * Each row is {image, srcX, srcY, width, height, offsetX, offsetY}. For a type not listed, the
	 * switch does nothing and the table from the previous call is returned (null if there was
	 * none).
	 */
	private int[][] buildFrameData(final int n) {
		switch (n) {
		case 0: {
			// The three rows that take image 1 are the only rows drawn from the second image
			// loaded for this type in spawn. Every other row here cuts from image 0.
			this.frameData = new int[][]{
					{0, 155, 4, 45, 35, -19, -31}, {0, 155, 4, 45, 35, -19, -31}, {0, 155, 4, 45, 35, -19, -31}, {0, 155, 4, 45, 35, -19, -31},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{0, 209, 4, 40, 34, -19, -31}, {0, 209, 4, 40, 34, -19, -31},
					{0, 155, 4, 45, 35, -19, -31}, {0, 155, 4, 45, 35, -19, -31},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27},
					{0, 209, 4, 40, 34, -19, -31}, {0, 209, 4, 40, 34, -19, -31},
					{0, 155, 4, 45, 35, -19, -31}, {0, 155, 4, 45, 35, -19, -31}, {0, 155, 4, 45, 35, -19, -31}, {0, 155, 4, 45, 35, -19, -31},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27},
					{0, 158, 42, 48, 34, -22, -30}, {0, 221, 47, 48, 29, -41, -39},
					{0, 36, 52, 50, 27, -22, -23}, {0, 98, 42, 36, 33, -50, -16},
					{0, 36, 52, 50, 27, -22, -23}, {0, 98, 42, 36, 33, -50, -16},
					{0, 36, 52, 50, 27, -22, -23}, {0, 98, 42, 36, 33, -50, -16},
					{0, 158, 42, 48, 34, -22, -30}, {0, 158, 42, 48, 34, -22, -30},
					{0, 36, 52, 50, 27, -22, -23}, {0, 36, 52, 50, 27, -22, -23}, {0, 36, 52, 50, 27, -22, -23},
					{0, 36, 52, 50, 27, -22, -23}, {0, 36, 52, 50, 27, -22, -23}, {0, 36, 52, 50, 27, -22, -23},
					{0, 209, 4, 40, 34, -19, -31}, {0, 209, 4, 40, 34, -19, -31},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{1, 0, 0, 11, 34, -5, -30}, {1, 11, 0, 10, 34, -4, -29}, {1, 21, 0, 7, 34, -3, -29},
					{0, 209, 4, 40, 34, -19, -31}, {0, 209, 4, 40, 34, -19, -31}, {0, 209, 4, 40, 34, -19, -31},
					{0, 155, 4, 45, 35, -19, -31}, {0, 155, 4, 45, 35, -19, -31}, {0, 155, 4, 45, 35, -19, -31}, {0, 155, 4, 45, 35, -19, -31},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27},
					{0, 53, 9, 43, 30, -24, -27}, {0, 53, 9, 43, 30, -24, -27},
					{0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27}, {0, 0, 10, 43, 29, -23, -27}};
			break;
		}
		case 1: {
			this.frameData = new int[][]{{0, 40, 46, 44, 41, -20, -39}, {0, 129, 47, 43, 40, -20, -39}, {0, 117, 0, 33, 40, -19, -40}, {0, 68, 0, 33, 40, -18, -40}, {0, 117, 0, 33, 40, -19, -40}, {0, 68, 0, 33, 40, -18, -40}, {0, 85, 47, 43, 40, -20, -39}, {0, 40, 46, 44, 41, -20, -39}, {0, 174, 47, 36, 39, -21, -37}, {0, 174, 47, 36, 39, -21, -37}, {0, 174, 47, 36, 39, -21, -37}, {0, 7, 0, 34, 40, -19, -39}, {0, 0, 43, 39, 40, -23, -38}, {0, 156, 0, 35, 39, -15, -36}, {0, 156, 0, 35, 39, -15, -36}, {0, 156, 0, 35, 39, -15, -36}, {0, 7, 0, 34, 40, -19, -39}, {0, 0, 43, 39, 40, -23, -38}, {0, 156, 0, 35, 39, -15, -36}, {0, 156, 0, 35, 39, -15, -36}, {0, 156, 0, 35, 39, -15, -36}};
			break;
		}
		case 7: {
			this.frameData = new int[][]{
					{0, 6, 65, 54, 54, -17, -62}, {0, 177, 1, 46, 51, -23, -46}, {0, 6, 65, 54, 54, -17, -62}, {0, 177, 1, 46, 51, -23, -46}, {0, 177, 1, 46, 51, -23, -46},
					{0, 85, 58, 57, 54, -16, -66}, {0, 241, 4, 47, 49, -23, -45}, {0, 85, 58, 57, 54, -16, -66}, {0, 241, 4, 47, 49, -23, -45}, {0, 241, 4, 47, 49, -23, -45},
					{0, 6, 65, 54, 54, -17, -62}, {0, 177, 1, 46, 51, -23, -46}, {0, 6, 65, 54, 54, -17, -62}, {0, 177, 1, 46, 51, -23, -46}, {0, 177, 1, 46, 51, -23, -46},
					{0, 0, 0, 44, 50, -23, -45}, {0, 6, 65, 54, 54, -11, -61}, {0, 0, 0, 44, 50, -23, -45}, {0, 6, 65, 54, 54, -11, -61}, {0, 6, 65, 54, 54, -11, -61},
					{0, 60, 0, 46, 50, -24, -46}, {0, 85, 58, 57, 54, -9, -71}, {0, 60, 0, 46, 50, -24, -46}, {0, 85, 58, 57, 54, -9, -71}, {0, 85, 58, 57, 54, -9, -71},
					{0, 0, 0, 44, 50, -23, -45}, {0, 6, 65, 54, 54, -11, -61}, {0, 0, 0, 44, 50, -23, -45}, {0, 6, 65, 54, 54, -11, -61}, {0, 6, 65, 54, 54, -11, -61},
					{0, 0, 0, 44, 50, -23, -45}, {0, 6, 65, 54, 54, -11, -61}, {0, 0, 0, 44, 50, -23, -45}, {0, 6, 65, 54, 54, -11, -61},
					{0, 60, 0, 46, 50, -24, -46}, {0, 85, 58, 57, 54, -9, -71}, {0, 60, 0, 46, 50, -24, -46}, {0, 85, 58, 57, 54, -9, -71},
					{0, 0, 0, 44, 50, -23, -45}, {0, 6, 65, 54, 54, -11, -61}, {0, 0, 0, 44, 50, -23, -45}, {0, 6, 65, 54, 54, -11, -61},
					{0, 229, 64, 48, 49, -43, -82}, {0, 308, 0, 46, 51, -19, -47}, {0, 229, 64, 48, 49, -43, -82}, {0, 308, 0, 46, 51, -19, -47}, {0, 229, 64, 48, 49, -43, -82}, {0, 308, 0, 46, 51, -19, -47},
					{0, 164, 69, 41, 49, -36, -99}, {0, 308, 0, 46, 51, -19, -47}, {0, 164, 69, 41, 49, -36, -99}, {0, 308, 0, 46, 51, -19, -47}, {0, 164, 69, 41, 49, -36, -99}, {0, 308, 0, 46, 51, -19, -47},
					{0, 229, 64, 48, 49, -38, -86}, {0, 308, 0, 46, 51, -19, -47}, {0, 229, 64, 48, 49, -38, -86}, {0, 308, 0, 46, 51, -19, -47}, {0, 229, 64, 48, 49, -38, -86},
					{0, 308, 0, 46, 51, -19, -47}, {0, 229, 64, 48, 49, -38, -86}, {0, 308, 0, 46, 51, -19, -47}, {0, 229, 64, 48, 49, -38, -86}, {0, 308, 0, 46, 51, -19, -47},
					{0, 164, 69, 41, 49, -36, -67}, {0, 308, 0, 46, 51, -19, -47}, {0, 164, 69, 41, 49, -36, -67}, {0, 308, 0, 46, 51, -19, -47}, {0, 164, 69, 41, 49, -36, -67},
					{0, 308, 0, 46, 51, -19, -47}, {0, 164, 69, 41, 49, -36, -67}, {0, 308, 0, 46, 51, -19, -47}, {0, 164, 69, 41, 49, -36, -67}, {0, 308, 0, 46, 51, -19, -47},
					{0, 123, 2, 44, 47, -22, -43}, {0, 164, 69, 41, 49, -29, -26}, {0, 123, 2, 44, 47, -22, -43}, {0, 164, 69, 41, 49, -29, -26}, {0, 123, 2, 44, 47, -22, -43}, {0, 164, 69, 41, 49, -29, -26},
					{0, 123, 2, 44, 47, -22, -43}, {0, 229, 64, 48, 49, -37, 1}, {0, 123, 2, 44, 47, -22, -43}, {0, 229, 64, 48, 49, -37, 1}, {0, 123, 2, 44, 47, -22, -43}, {0, 229, 64, 48, 49, -37, 1},
					{0, 123, 2, 44, 47, -22, -43}, {0, 164, 69, 41, 49, -35, -16}, {0, 123, 2, 44, 47, -22, -43}, {0, 164, 69, 41, 49, -35, -16}, {0, 123, 2, 44, 47, -22, -43},
					{0, 164, 69, 41, 49, -35, -16}, {0, 123, 2, 44, 47, -22, -43}, {0, 164, 69, 41, 49, -35, -16}, {0, 123, 2, 44, 47, -22, -43}, {0, 164, 69, 41, 49, -35, -16},
					{0, 123, 2, 44, 47, -22, -43}, {0, 229, 64, 48, 49, -37, -41}, {0, 123, 2, 44, 47, -22, -43}, {0, 229, 64, 48, 49, -37, -41}, {0, 123, 2, 44, 47, -22, -43},
					{0, 229, 64, 48, 49, -37, -41}, {0, 123, 2, 44, 47, -22, -43}, {0, 229, 64, 48, 49, -37, -41}, {0, 123, 2, 44, 47, -22, -43}, {0, 229, 64, 48, 49, -37, -41},
					{0, 123, 2, 44, 47, -22, -43}, {0, 164, 69, 41, 49, -50, -47}, {0, 123, 2, 44, 47, -22, -43}, {0, 164, 69, 41, 49, -50, -47}, {0, 164, 69, 41, 49, -50, -47},
					{0, 123, 2, 44, 47, -22, -43}, {0, 229, 64, 48, 49, -72, -50}, {0, 123, 2, 44, 47, -22, -43}, {0, 229, 64, 48, 49, -72, -50}, {0, 229, 64, 48, 49, -72, -50},
					{0, 123, 2, 44, 47, -22, -43}, {0, 164, 69, 41, 49, -56, -48}, {0, 123, 2, 44, 47, -22, -43}, {0, 164, 69, 41, 49, -56, -48}, {0, 123, 2, 44, 47, -22, -43},
					{0, 164, 69, 41, 49, -56, -48}, {0, 123, 2, 44, 47, -22, -43}, {0, 164, 69, 41, 49, -56, -48}, {0, 164, 69, 41, 49, -56, -48},
					{0, 123, 2, 44, 47, -22, -43}, {0, 229, 64, 48, 49, -37, -50}, {0, 123, 2, 44, 47, -22, -43}, {0, 229, 64, 48, 49, -37, -50}, {0, 123, 2, 44, 47, -22, -43},
					{0, 229, 64, 48, 49, -37, -50}, {0, 123, 2, 44, 47, -22, -43}, {0, 229, 64, 48, 49, -37, -50}, {0, 229, 64, 48, 49, -37, -50}};
			break;
		}
		}
		// Returns the field rather than a local, so drawMonster and frameCount see whatever table
		// was built last.
		return this.frameData;
	}

	/**
	 * Builds the animation table for a type on every call. partMap[animation][frame] lists the
	 * frameData rows to draw, in order, ending at -1. The number of frames in an animation is the
	 * length of partMap[animation], which frameCount returns. Types 0 and 2 share one table, and
	 * any other unlisted type returns the previous table.
	 */
	private int[][][] buildPartMap(final int n) {
		switch (n) {
		case 0:
		case 2: {
			// The four {{-1}} entries are animations 16 to 19 (state 4 in every direction). Each
			// has a single frame that draws nothing, so state 4 ends after one body tick.
			this.partMap = new int[][][]{{{0, 1, -1}, {0, 1, -1}, {0, 1, -1}, {2, 3, -1}, {2, 3, -1}, {2, 3, -1}}, {{4, 5, -1}, {4, 5, -1}, {4, 5, -1}, {6, 7, -1}, {6, 7, -1}, {6, 7, -1}}, {{8, 9, -1}, {8, 9, -1}, {8, 9, -1}, {10, 11, -1}, {10, 11, -1}, {10, 11, -1}}, {{12, 13, -1}, {12, 13, -1}, {12, 13, -1}, {14, 15, -1}, {14, 15, -1}, {14, 15, -1}}, {{16, 17, -1}, {16, 17, -1}, {18, 19, -1}, {18, 19, -1}, {18, 19, -1}}, {{20, 21, -1}, {20, 21, -1}, {22, 23, -1}, {22, 23, -1}, {22, 23, -1}}, {{24, 25, -1}, {24, 25, -1}, {26, 27, -1}, {26, 27, -1}, {26, 27, -1}}, {{28, 29, -1}, {28, 29, -1}, {30, 31, -1}, {30, 31, -1}, {30, 31, -1}}, {{32, 33, -1}, {34, 35, -1}, {36, 37, -1}, {36, 37, -1}, {36, 37, -1}, {36, 37, -1}, {36, 37, -1}}, {{38, 39, -1}, {40, 41, -1}, {42, 43, -1}, {42, 43, -1}, {42, 43, -1}, {42, 43, -1}, {42, 43, -1}}, {{44, 45, -1}, {46, 47, -1}, {48, 49, -1}, {48, 49, -1}, {48, 49, -1}, {48, 49, -1}, {48, 49, -1}}, {{50, 51, -1}, {52, 53, -1}, {54, 55, -1}, {54, 55, -1}, {54, 55, -1}, {54, 55, -1}, {54, 55, -1}}, {{56, 57, -1}, {56, 57, -1}}, {{58, 59, -1}, {58, 59, -1}}, {{60, 61, -1}, {60, 61, -1}}, {{62, 63, -1}, {62, 63, -1}}, {{-1}}, {{-1}}, {{-1}}, {{-1}}, {{64, 65, -1}, {64, 65, -1}, {64, 65, -1}, {64, 65, -1}}, {{66, 67, -1}, {66, 67, -1}, {66, 67, -1}, {66, 67, -1}}, {{68, 69, -1}, {68, 69, -1}, {68, 69, -1}, {68, 69, -1}}, {{70, 71, -1}, {70, 71, -1}, {70, 71, -1}, {70, 71, -1}}, {{72, 73, -1}, {72, 73, -1}, {72, 73, -1}}, {{74, 75, -1}, {74, 75, -1}, {74, 75, -1}}, {{76, 77, -1}, {76, 77, -1}, {76, 77, -1}}, {{78, 79, -1}, {78, 79, -1}, {78, 79, -1}}, {{83, 84, -1}, {83, 85, -1}, {83, 86, -1}, {83, 87, -1}, {83, 88, -1}, {83, 89, -1}}, {{83, 90, -1}, {83, 91, -1}, {83, 92, -1}, {83, 93, -1}, {83, 94, -1}, {83, 95, -1}}, {{83, 96, -1}, {83, 97, -1}, {83, 98, -1}, {83, 99, -1}, {83, 100, -1}, {83, 101, -1}}, {{83, 96, -1}, {83, 97, -1}, {83, 98, -1}, {83, 99, -1}, {83, 100, -1}, {83, 101, -1}}};
			break;
		}
		case 1: {
			// Most frames here draw a single row. Animation 8 (state 2 facing direction 0) has
			// three frames, rows 6, 7 and 8, and animation 20 plays the same three rows in reverse
			// order.
			this.partMap = new int[][][]{
					{{0, -1}, {0, -1}, {1, -1}, {1, -1}},
					{{2, -1}, {2, -1}, {3, -1}, {3, -1}},
					{{4, -1}, {4, -1}, {5, -1}, {5, -1}},
					{{4, -1}, {4, -1}, {5, -1}, {5, -1}},
					{{0, -1}, {0, -1}, {1, -1}, {1, -1}},
					{{2, -1}, {2, -1}, {3, -1}, {3, -1}},
					{{4, -1}, {4, -1}, {5, -1}, {5, -1}},
					{{4, -1}, {4, -1}, {5, -1}, {5, -1}},
					{{6, -1}, {7, -1}, {8, -1}},
					{{11, -1}, {12, -1}, {13, -1}},
					{{16, -1}, {17, -1}, {18, -1}},
					{{16, -1}, {17, -1}, {18, -1}},
					{{9, -1}, {10, -1}, {9, -1}, {10, -1}, {9, -1}, {10, -1}},
					{{14, -1}, {15, -1}, {14, -1}, {15, -1}, {14, -1}, {15, -1}},
					{{19, -1}, {20, -1}, {19, -1}, {20, -1}, {19, -1}, {20, -1}},
					{{19, -1}, {20, -1}, {19, -1}, {20, -1}, {19, -1}, {20, -1}},
					{{-1}}, {{-1}}, {{-1}}, {{-1}},
					{{8, -1}, {7, -1}, {6, -1}},
					{{13, -1}, {12, -1}, {11, -1}},
					{{18, -1}, {17, -1}, {16, -1}},
					{{18, -1}, {17, -1}, {16, -1}},
					{{0, -1}, {1, -1}},
					{{2, -1}, {3, -1}},
					{{4, -1}, {5, -1}},
					{{4, -1}, {5, -1}},
					{{0, -1}, {1, -1}, {0, -1}, {1, -1}, {0, -1}, {1, -1}},
					{{2, -1}, {3, -1}, {2, -1}, {3, -1}, {2, -1}, {3, -1}},
					{{4, -1}, {5, -1}, {4, -1}, {5, -1}, {4, -1}, {5, -1}},
					{{4, -1}, {5, -1}, {4, -1}, {5, -1}, {4, -1}, {5, -1}}};
			break;
		}
		case 7: {
			// Each frame of this type draws four to ten frameData rows in sequence. In the state 3
			// animations (12 to 15) the first two frames repeat the same row list.
			this.partMap = new int[][][]{
					{{0, 1, 2, 3, 4, -1}, {0, 1, 2, 3, 4, -1}, {5, 6, 7, 8, 9, -1}, {5, 6, 7, 8, 9, -1}, {10, 11, 12, 13, 14, -1}, {10, 11, 12, 13, 14, -1}},
					{{15, 16, 17, 18, 19, -1}, {15, 16, 17, 18, 19, -1}, {20, 21, 22, 23, 24, -1}, {20, 21, 22, 23, 24, -1}, {25, 26, 27, 28, 29, -1}, {25, 26, 27, 28, 29, -1}},
					{{30, 31, 32, 33, -1}, {30, 31, 32, 33, -1}, {34, 35, 36, 37, -1}, {34, 35, 36, 37, -1}, {38, 39, 40, 41, -1}, {38, 39, 40, 41, -1}},
					{{30, 31, 32, 33, -1}, {30, 31, 32, 33, -1}, {34, 35, 36, 37, -1}, {34, 35, 36, 37, -1}, {38, 39, 40, 41, -1}, {38, 39, 40, 41, -1}},
					{{0, 1, 2, 3, 4, -1}, {0, 1, 2, 3, 4, -1}, {5, 6, 7, 8, 9, -1}, {5, 6, 7, 8, 9, -1}, {10, 11, 12, 13, 14, -1}, {10, 11, 12, 13, 14, -1}},
					{{15, 16, 17, 18, 19, -1}, {15, 16, 17, 18, 19, -1}, {20, 21, 22, 23, 24, -1}, {20, 21, 22, 23, 24, -1}, {25, 26, 27, 28, 29, -1}, {25, 26, 27, 28, 29, -1}},
					{{30, 31, 32, 33, -1}, {30, 31, 32, 33, -1}, {34, 35, 36, 37, -1}, {34, 35, 36, 37, -1}, {38, 39, 40, 41, -1}, {38, 39, 40, 41, -1}},
					{{30, 31, 32, 33, -1}, {30, 31, 32, 33, -1}, {34, 35, 36, 37, -1}, {34, 35, 36, 37, -1}, {38, 39, 40, 41, -1}, {38, 39, 40, 41, -1}},
					{{42, 43, 44, 45, 46, 47, -1}, {42, 43, 44, 45, 46, 47, -1}, {48, 49, 50, 51, 52, 53, -1}, {48, 49, 50, 51, 52, 53, -1}, {42, 43, 44, 45, 46, 47, -1}, {42, 43, 44, 45, 46, 47, -1}, {48, 49, 50, 51, 52, 53, -1}, {48, 49, 50, 51, 52, 53, -1}, {42, 43, 44, 45, 46, 47, -1}, {42, 43, 44, 45, 46, 47, -1}},
					{{74, 75, 76, 77, 78, 79, -1}, {74, 75, 76, 77, 78, 79, -1}, {80, 81, 82, 83, 84, 85, -1}, {80, 81, 82, 83, 84, 85, -1}, {74, 75, 76, 77, 78, 79, -1}, {74, 75, 76, 77, 78, 79, -1}, {80, 81, 82, 83, 84, 85, -1}, {80, 81, 82, 83, 84, 85, -1}, {74, 75, 76, 77, 78, 79, -1}, {74, 75, 76, 77, 78, 79, -1}},
					{{106, 107, 108, 109, 110, -1}, {106, 107, 108, 109, 110, -1}, {111, 112, 113, 114, 115, -1}, {111, 112, 113, 114, 115, -1}, {106, 107, 108, 109, 110, -1}, {106, 107, 108, 109, 110, -1}, {111, 112, 113, 114, 115, -1}, {111, 112, 113, 114, 115, -1}, {106, 107, 108, 109, 110, -1}, {106, 107, 108, 109, 110, -1}},
					{{106, 107, 108, 109, 110, -1}, {106, 107, 108, 109, 110, -1}, {111, 112, 113, 114, 115, -1}, {111, 112, 113, 114, 115, -1}, {106, 107, 108, 109, 110, -1}, {106, 107, 108, 109, 110, -1}, {111, 112, 113, 114, 115, -1}, {111, 112, 113, 114, 115, -1}, {106, 107, 108, 109, 110, -1}, {106, 107, 108, 109, 110, -1}},
					{{54, 55, 56, 57, 58, 59, 60, 61, 62, 63, -1}, {54, 55, 56, 57, 58, 59, 60, 61, 62, 63, -1}, {64, 65, 66, 67, 68, 69, 70, 71, 72, 73, -1}, {64, 65, 66, 67, 68, 69, 70, 71, 72, 73, -1}},
					{{86, 87, 88, 89, 90, 91, 92, 93, 94, 95, -1}, {86, 87, 88, 89, 90, 91, 92, 93, 94, 95, -1}, {96, 97, 98, 99, 100, 101, 102, 103, 104, 105, -1}, {96, 97, 98, 99, 100, 101, 102, 103, 104, 105, -1}},
					{{116, 117, 118, 119, 120, 121, 122, 123, 124, -1}, {116, 117, 118, 119, 120, 121, 122, 123, 124, -1}, {125, 126, 127, 128, 129, 130, 131, 132, 133, -1}, {125, 126, 127, 128, 129, 130, 131, 132, 133, -1}},
					{{116, 117, 118, 119, 120, 121, 122, 123, 124, -1}, {116, 117, 118, 119, 120, 121, 122, 123, 124, -1}, {125, 126, 127, 128, 129, 130, 131, 132, 133, -1}, {125, 126, 127, 128, 129, 130, 131, 132, 133, -1}},
					{{-1}}, {{-1}}, {{-1}}, {{-1}},
					{{0, 1, 2, 3, 4, -1}, {0, 1, 2, 3, 4, -1}, {5, 6, 7, 8, 9, -1}, {5, 6, 7, 8, 9, -1}, {10, 11, 12, 13, 14, -1}, {10, 11, 12, 13, 14, -1}},
					{{15, 16, 17, 18, 19, -1}, {15, 16, 17, 18, 19, -1}, {20, 21, 22, 23, 24, -1}, {20, 21, 22, 23, 24, -1}, {25, 26, 27, 28, 29, -1}, {25, 26, 27, 28, 29, -1}},
					{{30, 31, 32, 33, -1}, {30, 31, 32, 33, -1}, {34, 35, 36, 37, -1}, {34, 35, 36, 37, -1}, {38, 39, 40, 41, -1}, {38, 39, 40, 41, -1}},
					{{30, 31, 32, 33, -1}, {30, 31, 32, 33, -1}, {34, 35, 36, 37, -1}, {34, 35, 36, 37, -1}, {38, 39, 40, 41, -1}, {38, 39, 40, 41, -1}},
					{{0, 1, 2, 3, 4, -1}, {5, 6, 7, 8, 9, -1}},
					{{15, 16, 17, 18, 19, -1}, {20, 21, 22, 23, 24, -1}},
					{{30, 31, 32, 33, -1}, {34, 35, 36, 37, -1}},
					{{30, 31, 32, 33, -1}, {34, 35, 36, 37, -1}},
					{{0, 1, 2, 3, 4, -1}, {0, 1, 2, 3, 4, -1}, {5, 6, 7, 8, 9, -1}, {5, 6, 7, 8, 9, -1}, {10, 11, 12, 13, 14, -1}, {10, 11, 12, 13, 14, -1}},
					{{15, 16, 17, 18, 19, -1}, {15, 16, 17, 18, 19, -1}, {20, 21, 22, 23, 24, -1}, {20, 21, 22, 23, 24, -1}, {25, 26, 27, 28, 29, -1}, {25, 26, 27, 28, 29, -1}},
					{{30, 31, 32, 33, -1}, {30, 31, 32, 33, -1}, {34, 35, 36, 37, -1}, {34, 35, 36, 37, -1}, {38, 39, 40, 41, -1}, {38, 39, 40, 41, -1}},
					{{30, 31, 32, 33, -1}, {30, 31, 32, 33, -1}, {34, 35, 36, 37, -1}, {34, 35, 36, 37, -1}, {38, 39, 40, 41, -1}, {38, 39, 40, 41, -1}}};
			break;
		}
		}
		return this.partMap;
	}

	/**
	 * Hit test against a box centred on each live monster: radius wide on either side, but only
	 * radius/2 tall above and below. Strict comparisons exclude the edges. For radius 10 at (50,
	 * 80), points with x from 41 to 59 and y from 76 to 84 hit. The first live match returns true.
	 */
	public final boolean containsPoint(final int n, final int n2) {
		for (int i = 0; i < this.monsterCount; ++i) {
			if (this.monsters[i].alive && n > this.monsters[i].x - this.monsters[i].radius && n < this.monsters[i].x + this.monsters[i].radius && n2 > this.monsters[i].y - this.monsters[i].radius / 2 && n2 < this.monsters[i].y + this.monsters[i].radius / 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike containsPoint, this box is the full radius on both axes. The monster itself is
	 * skipped by comparing index. Returns false as soon as any other live monster's box strictly
	 * contains (n, n2).
	 */
	public final boolean isPositionFree(final Monster monster, final int n, final int n2) {
		for (int i = 0; i < this.monsterCount; ++i) {
			if (this.monsters[i].alive && this.monsters[i].index != monster.index && n > this.monsters[i].x - this.monsters[i].radius && n < this.monsters[i].x + this.monsters[i].radius && n2 > this.monsters[i].y - this.monsters[i].radius && n2 < this.monsters[i].y + this.monsters[i].radius) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The alive check means killCount is incremented at most once per monster, even if this is
	 * reached again for a monster that is already dead.
	 */
	private void killMonster(final Monster monster) {
		if (monster.alive) {
			this.monsters[monster.index].alive = false;
			final Game stage = Game.stage;
			++stage.killCount;
		}
	}

	/**
	 * One tick for every monster. Only monsters that are alive and strictly inside the screen are
	 * advanced, drawn and recorded; off-screen monsters are frozen until they come back into view.
	 * While the stage is paused, the state logic is skipped but the monster is still drawn.
	 */
	public final void update() {
		for (int i = 0; i < this.monsterCount; ++i) {
			if (this.monsters[i].alive && isInBounds(this.monsters[i].x, this.monsters[i].y)) {
				final Monster monster = this.monsters[i];
				final MonsterManager monsterManager = this;
				if (!Game.stage.paused && monster.alive) {
					// Every case follows one pattern. If lastState differs from state, this is the
					// entry tick: it only records lastState and sets up timers, and the frame is
					// not advanced. A later setState in the same tick overrides an earlier one,
					// because setState simply overwrites state.
					switch (monster.state) {
					case 0: {
						if (monster.lastState == 0) {
							// Post-decrement means a timer of 3 is checked as 3, 2, 1, 0 and -1,
							// so the switch to state 1 happens on the fifth body tick.
							if (monster.timer-- < 0) {
								setState(monster, 1);
							}
							++monster.frame;
							// Idle frames loop by taking the frame modulo the length of the
							// current animation.
							monster.frame %= monsterManager.frameCount(monster, monster.state);
							break;
						}
						monster.lastState = monster.state;
						monster.timer = Game.stage.randomInt(15);
						break;
					}
					case 1: {
						if (monster.lastState == 1) {
							if (monster.subState == 0) {
								// Leaving the square of side 2*patrolRange centred on the start
								// point sends the monster idle with a fresh random direction. With
								// start (100, 100) and patrolRange 144, that happens once x goes
								// past 244 or below -44.
								if (monster.x > monster.startX + monster.patrolRange || monster.x < monster.startX - monster.patrolRange || monster.y > monster.startY + monster.patrolRange || monster.y < monster.startY - monster.patrolRange) {
									monster.dir = Game.stage.randomInt(4);
									setState(monster, 0);
								} else if (monster.timer-- < 0) {
									monster.dir = Game.stage.randomInt(4);
									setState(monster, 0);
								} else {
									moveAlongDirection(monster, monster.moveSpeed);
									// Seeing the hero within sightRange only switches to the chase
									// sub-state when the roll exceeds 30. subState is kept across
									// setState, so a later return to state 1 resumes whichever
									// sub-state was last set.
									if (Game.stage.isInRange(monster, monster.sightRange) && Game.stage.randomInt(100) > 30) {
										monster.subState = 1;
									}
								}
							} else if (monster.subState == 1) {
								// When stepCount % 10 is 6 to 9, the step to the right is tried
								// first; for 0 to 5, the left step is tried first. If the first
								// step fails, the opposite one is tried.
								++monster.stepCount;
								if (monster.stepCount % 10 > 5) {
									if (!Game.stage.canStepRight(monster, monster.stepSize)) {
										Game.stage.canStepLeft(monster, monster.stepSize);
									}
								} else if (!Game.stage.canStepLeft(monster, monster.stepSize)) {
									Game.stage.canStepRight(monster, monster.stepSize);
								}
								// Each of these checks runs in turn during the same tick. Reaching
								// attackRange therefore overrides a timer expiry that has just
								// asked for state 0, and losing sight of the hero only resets the
								// sub-state.
								if (monster.timer-- < 0) {
									setState(monster, 0);
								}
								if (!Game.stage.isInRange(monster, monster.sightRange)) {
									monster.subState = 0;
								}
								if (Game.stage.isInRange(monster, monster.attackRange)) {
									if (Game.stage.randomInt(100) < 50) {
										setState(monster, 3);
									} else {
										setState(monster, 2);
									}
								}
							} else if (monster.subState == 2) {
								if (monster.x > monster.startX + monster.patrolRange || monster.x < monster.startX - monster.patrolRange || monster.y > monster.startY + monster.patrolRange || monster.y < monster.startY - monster.patrolRange) {
									monster.dir = Game.stage.randomInt(4);
									setState(monster, 0);
								} else if (monster.timer-- < 0) {
									monster.subState = 0;
									setState(monster, 0);
								} else {
									// Backs off against its facing at half speed, using integer
									// division: moveSpeed 5 moves -2 per tick. The sub-state is
									// reset to 0 only on timer expiry, not when it leaves the
									// patrol square.
									moveAlongDirection(monster, -monster.moveSpeed / 2);
								}
							}
							++monster.frame;
							monster.frame %= monsterManager.frameCount(monster, monster.state);
							break;
						}
						monster.lastState = monster.state;
						// Sets the timer for the entry into state 1. Whichever sub-state is active
						// uses this same timer.
						monster.timer = Game.stage.randomInt(30);
						break;
					}
					case 2: {
						if (monster.lastState == 2) {
							if (monster.timer-- < 0) {
								setState(monster, 3);
							}
							// The frame stops on the last frame instead of looping. It is held
							// there until the timer, set to stateDuration on entry, runs out. With
							// stateDuration 10 the switch to state 3 comes on the 11th body tick.
							if (monster.frame < monsterManager.frameCount(monster, monster.state) - 1) {
								++monster.frame;
							}
							break;
						}
						monster.lastState = monster.state;
						monster.timer = monster.stateDuration;
						break;
					}
					case 3: {
						if (monster.lastState == 3) {
							// The modulo keeps the frame in range if the animation is shorter than
							// expected. The stage's killMonster is then called with this monster
							// when frame 1 is reached; for type 16 it is also called on every
							// frame from 7 on.
							monster.frame %= monsterManager.frameCount(monster, monster.state);
							if (monster.type == 16) {
								if (monster.frame == 1 || monster.frame >= 7) {
									Game.stage.killMonster(monster);
								}
							} else if (monster.frame == 1) {
								Game.stage.killMonster(monster);
							}
							++monster.frame;
							// After the last frame, the monster moves to state 5. Only types 16
							// and 18 also set the hero's pendingState to 7; for every other type
							// the break skips that line.
							if (monster.frame == monsterManager.frameCount(monster, monster.state)) {
								setState(monster, 5);
								if (monster.type != 16 && monster.type != 18) {
									break;
								}
								Game.stage.hero.pendingState = 7;
							}
							break;
						}
						monster.lastState = monster.state;
						break;
					}
					case 4: {
						if (monster.lastState == 4) {
							// For types 0, 1 and 7 this animation has one frame, so the first body
							// tick moves the frame to 1, which equals the count, and the state
							// goes straight to 5.
							monster.frame %= monsterManager.frameCount(monster, monster.state);
							++monster.frame;
							if (monster.frame == monsterManager.frameCount(monster, monster.state)) {
								setState(monster, 5);
							}
							break;
						}
						monster.lastState = monster.state;
						break;
					}
					case 5: {
						if (monster.lastState == 5) {
							monster.frame %= monsterManager.frameCount(monster, monster.state);
							++monster.frame;
							if (monster.frame == monsterManager.frameCount(monster, monster.state)) {
								// When the animation ends, there is an even chance of going back
								// to state 2 if the hero is still within attackRange. Otherwise
								// the monster returns to state 1 in sub-state 2 and backs away.
								if (Game.stage.randomInt(100) < 50 && Game.stage.isInRange(monster, monster.attackRange)) {
									setState(monster, 2);
									break;
								}
								setState(monster, 1);
								// This must follow setState, because setState does not touch
								// subState.
								monster.subState = 2;
							}
							break;
						}
						monster.lastState = monster.state;
						monster.timer = 10;
						break;
					}
					case 6: {
						if (monster.lastState == 6) {
							monster.frame %= monsterManager.frameCount(monster, monster.state);
							++monster.frame;
							if (monster.frame == monsterManager.frameCount(monster, monster.state)) {
								// After the animation has played through, the hp left after the
								// entry tick's damage decides between state 7 and state 1.
								if (monster.hp <= 0) {
									setState(monster, 7);
									break;
								}
								setState(monster, 1);
							}
							break;
						}
						// On entry, the monster is shoved 4 pixels in the direction given by the
						// hero's animIndex (0 up, 1 down, 2 left, 3 right in canMove terms). Types
						// 13, 14 and 18 are not shoved.
						if (monster.type != 13 && monster.type != 14 && monster.type != 18) {
							switch (Game.stage.hero.animIndex) {
							case 0: {
								Game.stage.canMove(monster, 0, -4, true);
								break;
							}
							case 1: {
								Game.stage.canMove(monster, 0, 4, true);
								break;
							}
							case 2: {
								Game.stage.canMove(monster, -4, 0, true);
								break;
							}
							case 3: {
								Game.stage.canMove(monster, 4, 0, true);
								break;
							}
							default: {
								break;
							}
							}
						}
						// Crit chance in percent is nextLevelTick + hero level - monster level.
						// For example, 5 + 10 - 8 = 7 crits when randomInt(100) returns below 7.
						if (Game.stage.randomInt(100) < Game.stage.hero.nextLevelTick + Game.stage.hero.level - monster.level) {
							monsterManager.critLevel = 1;
						}
						monster.lastState = monster.state;
						if (monster.hp > 0) {
							if (monsterManager.critLevel == 1) {
								// With base 40 (centerX + skillCharge) and a crit percentage of 7,
								// damage is 40 * 107 / 100 = 42. Damage is only recomputed and
								// subtracted while hp is above 0, but the effect below is shown
								// either way with the stored damage.
								monster.damage = (Game.stage.hero.centerX + Game.stage.hero.skillCharge) * (100 + (Game.stage.hero.nextLevelTick + Game.stage.hero.level - monster.level)) / 100;
							} else if (monsterManager.critLevel == 0) {
								monster.damage = Game.stage.hero.centerX + Game.stage.hero.skillCharge;
							}
							monster.hp -= monster.damage;
						}
						// Writes a new effect into the ring at effectHead and then advances the
						// head, wrapping after effectCapacity slots.
						monsterManager.effects[monsterManager.effectHead] = new Effect();
						monsterManager.effects[monsterManager.effectHead].start(true, monster.x, monster.y, 0, monsterManager.critLevel, monster.damage);
						++monsterManager.effectHead;
						if (monsterManager.effectHead >= monsterManager.effectCapacity) {
							monsterManager.effectHead = 0;
						}
						++monsterManager.effectCount;
						// Only types 2, 4, 8, 9 and 11, and types from 15 up, can counterattack,
						// and only when randomInt(100) is below level/2. Types 0, 1 and 7 always
						// break out here.
						if ((monster.type < 15 && monster.type != 2 && monster.type != 4 && monster.type != 8 && monster.type != 9 && monster.type != 11) || Game.stage.randomInt(100) >= monster.level / 2) {
							break;
						}
						// counterattack pushes the hero back
						setState(monster, 3);
						// The hero is pushed by knockbackDistance in the opposite direction to the
						// shove given to the monster above. For example, animIndex 0 shoves the
						// monster up (-4 y) and the hero down (+knockbackDistance).
						switch (Game.stage.hero.animIndex) {
						case 0: {
							Hero.moveBy(0, Game.stage.hero.knockbackDistance);
							break;
						}
						case 1: {
							Hero.moveBy(0, -Game.stage.hero.knockbackDistance);
							break;
						}
						case 2: {
							Hero.moveBy(Game.stage.hero.knockbackDistance, 0);
							break;
						}
						case 3: {
							Hero.moveBy(-Game.stage.hero.knockbackDistance, 0);
							break;
						}
						default: {
							break;
						}
						}
						Game.stage.hero.playHurtAnim();
						Game.stage.hero.pendingState = 7;
						break;
					}
					case 7: {
						if (monster.lastState == 7) {
							// The death animation plays once. On its last frame the monster is
							// marked dead, after which update and drawMonster skip it.
							monster.frame %= monsterManager.frameCount(monster, monster.state);
							++monster.frame;
							if (monster.frame == monsterManager.frameCount(monster, monster.state)) {
								if (monster.type >= 7) {
									monsterManager.killMonster(monster);
									Game.stage.playSound(61, 1027, true, true);
								} else {
									monsterManager.killMonster(monster);
								}
								if (Game.gameMode == 0) {
									--monsterManager.deadCount;
								}
							}
							break;
						}
						monster.lastState = monster.state;
						if (monster.type != 13 && monster.type != 14) {
							// experience depends on the level difference to the hero
							final int expGrade = 10 + (monster.level - (Game.stage.hero.level + 3));
							if (expGrade >= 3 && 14 >= expGrade) {
								if (expGrade <= 10) {
									Hero.gainExp(expGrade << 1);
								} else {
									// Shift binds looser than subtraction, so this is (16 - grade)
									// * 2: grade 12 gives 8. The award peaks at 20 for grade 10,
									// and grades outside 3 to 14 give 2.
									Hero.gainExp(16 - expGrade << 1);
								}
							} else {
								Hero.gainExp(2);
							}
							// Types 15 to 18 add a fixed bonus on top of the graded award.
							switch (monster.type) {
							case 15: {
								Hero.gainExp(10);
								break;
							}
							case 16: {
								Hero.gainExp(20);
								break;
							}
							case 17: {
								Hero.gainExp(30);
								break;
							}
							case 18: {
								Hero.gainExp(40);
								break;
							}
							}
						}
						break;
					}
					case 8: {
						if (monster.lastState == 8) {
							monster.frame %= monsterManager.frameCount(monster, monster.state);
							++monster.frame;
							if (monster.frame == monsterManager.frameCount(monster, monster.state)) {
								setState(monster, 1);
							}
							break;
						}
						monster.lastState = monster.state;
						break;
					}
					}
				}
				// Drawn even while the stage is paused. The position is recorded after drawing,
				// for live on-screen monsters only.
				this.drawMonster(this.monsters[i]);
				this.recordPosition(i, this.monsters[i].x, this.monsters[i].y);
			}
		}
	}

	/**
	 * Only draws and records positions; no state is advanced. It picks live on-screen monsters
	 * that are horizontally within their own radius of the hero and at or below the hero's y.
	 */
	public final void updateNearby() {
		for (int i = 0; i < this.monsterCount; ++i) {
			if (this.monsters[i].alive && isInBounds(this.monsters[i].x, this.monsters[i].y) && Math.abs(this.monsters[i].x - Game.stage.getHeroX()) < this.monsters[i].radius && this.monsters[i].y >= Game.stage.getHeroY()) {
				drawMonster(this.monsters[i]);
				this.recordPosition(i, this.monsters[i].x, this.monsters[i].y);
			}
		}
	}

	/**
	 * Strict bounds: a monster at x 0 or y 0, or exactly at the screen width or height, counts as
	 * off-screen.
	 */
	private static boolean isInBounds(final int n, final int n2) {
		return n > 0 && n < Game.screenWidth && n2 > 0 && n2 < Game.screenHeight;
	}

	/**
	 * Builds the tables for the monster's type and draws every frameData row listed for its
	 * current frame. The animation comes from lastState, so on the tick after setState the frame
	 * is already 0 but still belongs to the previous state's animation.
	 */
	private void drawMonster(final Monster monster) {
		if (!monster.alive) {
			return;
		}
		final int x = monster.x;
		final int y = monster.y;
		final int[][] buildFrameData = this.buildFrameData(monster.type);
		final int[][][] buildPartMap = this.buildPartMap(monster.type);
		final int n = this.stateTable[monster.lastState][monster.dir];
		// Loops until the -1 marker. Empty animations such as {{-1}} stop on the first element and
		// draw nothing.
		for (int length = buildPartMap[n][monster.frame].length, i = 0; i < length; ++i) {
			int n2;
			if ((n2 = buildPartMap[n][monster.frame][i]) == -1) {
				break;
			}
			final int n3 = buildFrameData[n2][0];
			final int n4 = buildFrameData[n2][1];
			final int n5 = buildFrameData[n2][2];
			final int n6 = buildFrameData[n2][3];
			final int n7 = buildFrameData[n2][4];
			final int n8 = buildFrameData[n2][5];
			final int n9 = buildFrameData[n2][6];
			// direction 3 draws the frame mirrored
			if (monster.dir == 3) {
				// Mirrored rows flip their horizontal offset around x, using the MIDP mirror
				// transform 2. Row {0, 53, 9, 43, 30, -24, -27} at x 100 covers 76 to 119 normally
				// and 81 to 124 mirrored, 24 pixels either side of 100.
				final int n10 = x - (n6 + n8);
				final int n11 = y + n9;
				GraphicsUtil.setClip(n10, n11, n6, n7);
				GraphicsUtil.drawRegion(this.images[monster.type][n3], n4, n5, n6, n7, 2, n10, n11, 0);
			} else {
				final int n12 = x + n8;
				final int n13 = y + n9;
				// The clip is set to the destination rectangle and the whole image is drawn
				// shifted by (srcX, srcY), so only the wanted region shows.
				Game.setClip(n12, n13, n6, n7);
				Game.drawImage(this.images[monster.type][n3], n12 - n4, n13 - n5, 0);
			}
			// The clip is restored after each row so that later drawing is not cut to the last
			// region.
			Game.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		}
	}

	/**
	 * Directions 0 to 3 move up, down, left and right by n, and a negative n moves against the
	 * facing. A blocked move picks a random new direction and does not retry in the same tick.
	 * Directions above 3 do nothing here.
	 */
	private static void moveAlongDirection(final Monster monster, final int n) {
		if (monster.dir == 0) {
			if (!Game.stage.canMove(monster, 0, -n, true)) {
				monster.dir = Game.stage.randomInt(4);
			}
		} else if (monster.dir == 1) {
			if (!Game.stage.canMove(monster, 0, n, true)) {
				monster.dir = Game.stage.randomInt(4);
			}
		} else if (monster.dir == 2) {
			if (!Game.stage.canMove(monster, -n, 0, true)) {
				monster.dir = Game.stage.randomInt(4);
			}
		} else if (monster.dir == 3 && !Game.stage.canMove(monster, n, 0, true)) {
			monster.dir = Game.stage.randomInt(4);
		}
	}

	/**
	 * Has no effect on dead monsters. lastState and subState are left as they are, so the next
	 * update runs the entry branch of the new state and keeps the current sub-state.
	 */
	public static void setState(final Monster monster, final int state) {
		if (monster.alive) {
			monster.state = state;
			monster.frame = 0;
			monster.timer = 0;
		}
	}

	/**
	 * Stores the toggle value and the monster's x and y in the row for slot n, advancing the
	 * shared toggle first when it is 0 or more.
	 */
	private void recordPosition(final int n, final int n2, final int n3) {
		if (this.slotToggle >= 0) {
			++this.slotToggle;
			if (this.slotToggle >= 2) {
				this.slotToggle = -1;
			}
		}
		this.lastPositions[n][0] = this.slotToggle;
		this.lastPositions[n][1] = n2;
		this.lastPositions[n][2] = n3;
	}

	/**
	 * Returns how many frames state n has for this monster's type and direction. A direction above
	 * 3 is first set to 2 on the monster itself. For example, type 1 in state 2 facing 0 uses
	 * animation 8, which has 3 frames.
	 */
	private int frameCount(final Monster monster, final int n) {
		if (monster.dir > 3) {
			monster.dir = 2;
		}
		final int n2 = this.stateTable[n][monster.dir];
		final int[][][] buildPartMap = this.buildPartMap(monster.type);
		return buildPartMap[n2].length;
	}
}

/*
 * Runs the field screen. update draws the tile map, pickups, effects, HUD, overlays and dialog
 * each frame, then advances timers, actors, camera, timed events and random enemy spawns.
 * handleKey and dispatchKey turn key codes into movement, attacks, hotkey items and skills, or
 * pass them to the shop, message and menu handlers. tryInteract resolves the cell in front of the
 * hero through tileToType into messages, shops, chests or quest checks, and enterMap loads the map
 * named by pendingEvent and applies edits that depend on quest state. Most state lives in the
 * static Game objects, which these methods read and change in place; this instance keeps the
 * dialog queue, interaction target, wait phase and overlay parameters, and update draws nothing
 * until the map id is zero or more.
 */
import javax.microedition.lcdui.Image;

final class ItemLogic {
	/**
	 * Map change request read by update and enterMap. Index 0 holds the target map id plus one, so
	 * 0 means no request and enterMap clears it back to 0. Indexes 1 and 2 are passed as the first
	 * two arguments of spawnActor for the hero. A value above 0 at index 3 makes refreshActors
	 * respawn every actor slot.
	 */
	int[] pendingEvent = new int[4];
	/**
	 * Set to 0 by resetGame; update calls checkHits(0) only while this is 0 and autoMode is true.
	 */
	int mode;
	/**
	 * Interaction type produced by tileToType, 0 when there is no target. While it is above 0,
	 * drawDialog stops counting down the first dialog line.
	 */
	private int targetType;

	/**
	 * Camera step used by update. The value 200 makes the view follow the stage origin minus the
	 * renderer camera; any other value picks both scroll cells through stageMap.randomInRange with
	 * this as the second argument. update sets it to 0 on every frame in Game.mode 14.
	 */
	int camStep;
	/**
	 * Number of queued lines in dialogLines, from 0 to 5; showText adds at this index and
	 * drawDialog removes from index 0.
	 */
	int dialogCount;

	/**
	 * Set by resetGame; together with mode 0 it enables the per-frame checkHits call.
	 */
	private boolean autoMode;
	/**
	 * Counts extra fire presses during an attack: handleKey advances it only while it equals the
	 * hero's attackStep in state 10, and resets it to 0 whenever a new attack command starts.
	 */
	int comboStep;
	/**
	 * Counted once per update while curMode is 1; bit 1 of it makes the party icons in the HUD
	 * blink in two-frame steps.
	 */
	int frameCount;
	/**
	 * Set by abort. While false, update shows message 56 instead of entering a pending map whose
	 * event value is not 93.
	 */
	boolean eventBlocked;
	private int targetDir;
	/**
	 * When set, key 48 after a fire press issues command 12 instead of the command 10 attack, and
	 * clears this flag.
	 */
	boolean confirmPending;
	/**
	 * Frames the first dialog line has been on screen; reset when the queue goes from empty to one
	 * line and after each line expires.
	 */
	private int dialogTimer;
	/**
	 * Menu id for tickWait to open on its next call; -1 means none.
	 */
	int pendingItem;
	/**
	 * Map cell column of the current interaction target, set by findNearbyTarget and tryInteract
	 * and used for chest and side-quest lookups.
	 */
	private int targetX;

	/**
	 * Map cell row of the current interaction target, paired with targetX.
	 */
	private int targetY;

	int menuSel;
	/**
	 * Set by resetGame; enables updateActors in update.
	 */
	private boolean refreshFlag;
	int pendingTick;
	/**
	 * Frames since the last random enemy roll; update rolls once it reaches the stage
	 * spawnInterval, and enterMap resets it.
	 */
	private int stallTicks;
	/**
	 * 1 while tickWait counts down after opening a menu, 0 otherwise.
	 */
	int waitPhase;
	/**
	 * Frames counted by tickWait in phase 1; at 30 it calls resetWait.
	 */
	private int waitTicks;
	/**
	 * Largest value passed to raiseHighWater since resetGame.
	 */
	private int highWater;
	/**
	 * Holds the overlay request (pending, kind, color, alpha, width) written by setDrawParams and
	 * consumed by drawPending.
	 */
	Renderer renderer;
	Bounds messagePanel;
	ActiveRect banner;
	/**
	 * Red box over a hotkey slot after a failed skill use; drawHud shows it for four frames and
	 * then clears it.
	 */
	private Highlight highlight;
	Counters counters;
	/**
	 * Fixed queue of five dialog lines; only index 0 is drawn.
	 */
	private DialogLine[] dialogLines;
	/**
	 * Character codes of the six hotkeys; the index matches playerState.slots and the slot
	 * positions drawn in drawHud.
	 */
	private int[] actionKeys;

	/**
	 * Unit cell offsets as {dx, dy}, indexed by facing minus one: 0 is (0,-1), 1 is (0,1), 2 is
	 * (-1,0) and 3 is (1,0).
	 */
	private short[][] dirOffsets;
	String[] menuLabels;
	final String[] helpTexts;

	/**
	 * Creates the helper objects, each given this instance, and fills the five dialog slots so
	 * showText can write into them without null checks.
	 */
	public ItemLogic() {
		renderer = new Renderer(this);
		messagePanel = new Bounds(this);
		banner = new ActiveRect(this);
		highlight = new Highlight(this);
		counters = new Counters(this);
		dialogLines = new DialogLine[5];
		actionKeys = new int[] { '1', '3', '7', '9', '*', '#' };
		short[] kinds = { 37, 39, 43, 45, 48, 49 };
		{
			// Each row starts from a new two-element array of zeros, so only the nonzero component
			// is set.
			short[][] dirs = new short[4][];
			short[] dirUp = new short[2];
			dirUp[1] = -1;
			dirs[0] = dirUp;
			short[] dirDown = new short[2];
			dirDown[1] = 1;
			dirs[1] = dirDown;
			short[] dirLeft = new short[2];
			dirLeft[0] = -1;
			dirs[2] = dirLeft;
			short[] dirRight = new short[2];
			dirRight[0] = 1;
			dirs[3] = dirRight;
			dirOffsets = dirs;
		}
		menuLabels = new String[] { "\u53ca\u65f6\u590d\u6d3b", "\u4e3b\u83dc\u5355" };
		helpTexts = new String[] {
				"\u590d\u6d3b\u65f6\u7ef4\u6301\u539f\u6765\u7684\u7ecf\u9a8c\u503c\u548c\u83b7\u5f97\u7684\u7269\u54c1\u3002",
				"\u7ed3\u675f\u6e38\u620f\u3002\u56de\u5230\u4e3b\u83dc\u5355\u3002" };
		// All five slots are created up front; showText and drawDialog reuse them instead of
		// allocating.
		for (int index = 0; index < 5; index++) {
			dialogLines[index] = new DialogLine(this);
		}
	}

	/**
	 * Loads every missing image of five groups by path index: ImgDamEffect 0-22 into group 5,
	 * ImgDamAct 0-77 into group 3, ImgDamWeapon 0-59 into group 4, ImgUI 11-267 into group 10 and
	 * ImgEtcEffect 0-147 into group 8. Slots that are not null are kept, so the call can be
	 * repeated. Group 10 slots 0 to 10 are not touched here. The screen is filled white at the
	 * end.
	 */
	private static void loadImages() {
		for (int index = 0; index < 23; index++) {
			if (Game.renderer.images[5][index] == null) {
				Game.renderer.images[5][index] = Game.loadImage("/img/ImgDamEffect[" + index + "].png");
			}
		}
		for (int index = 0; index < 78; index++) {
			if (Game.renderer.images[3][index] == null) {
				Game.renderer.images[3][index] = Game.loadImage("/img/ImgDamAct[" + index + "].png");
			}
		}
		for (int index = 0; index < 60; index++) {
			if (Game.renderer.images[4][index] == null) {
				Game.renderer.images[4][index] = Game.loadImage("/img/ImgDamWeapon[" + index + "].png");
			}
		}
		for (int index = 11; index < 268; index++) {
			if (Game.renderer.images[10][index] == null) {
				Game.renderer.images[10][index] = Game.loadImage("/img/ImgUI[" + index + "].png");
			}
		}
		for (int index = 0; index < 148; index++) {
			if (Game.renderer.images[8][index] == null) {
				Game.renderer.images[8][index] = Game.loadImage("/img/ImgEtcEffect[" + index + "].png");
			}
		}
		Game.renderer.fillWhite();
	}

	/**
	 * Resets the field state for a new game. All image groups used on the map are cleared first
	 * and then loadImages runs last, so the ImgUI, damage and effect groups come back freshly
	 * loaded while groups 6, 7, 11 and 13 stay empty until loaded elsewhere. The hero's status
	 * arrays, message counters, highlight, wait phase and pending menu are reset in between, so no
	 * effect or queued menu from the earlier session survives.
	 */
	final void resetGame() {
		for (int index = 0; index < 12; index++) {
			Game.renderer.images[10][index] = null;
		}
		for (int index = 0; index < 16; index++) {
			Game.renderer.images[13][index] = null;
		}
		Game.renderer.images[10][12] = null;
		Game.renderer.images[10][13] = null;
		Game.renderer.images[10][144] = null;
		Game.renderer.images[10][143] = null;
		Game.renderer.images[10][132] = null;
		Game.renderer.images[10][131] = null;
		Game.renderer.images[10][130] = null;
		Game.renderer.images[10][252] = null;
		Game.renderer.images[10][17] = null;
		Game.renderer.images[10][16] = null;
		Game.renderer.images[10][266] = null;
		for (int index = 0; index < 78; index++) {
			Game.renderer.images[3][index] = null;
		}
		for (int index = 0; index < 60; index++) {
			Game.renderer.images[4][index] = null;
		}
		for (int index = 11; index < 268; index++) {
			Game.renderer.images[10][index] = null;
		}
		for (int index = 0; index < 148; index++) {
			Game.renderer.images[8][index] = null;
		}
		for (int index = 0; index < 23; index++) {
			Game.renderer.images[5][index] = null;
		}
		// The loop runs once and loads ImgFace[0] into group 9 slot 0 unconditionally, replacing
		// any image already there.
		for (int index = 0; index <= 0; index++) {
			Game.renderer.images[9][0] = Game.loadImage("/img/ImgFace[" + 0 + "].png");
		}
		for (int index = 0; index < 227; index++) {
			Game.renderer.images[6][index] = null;
		}
		for (int index = 0; index < 6; index++) {
			Game.renderer.images[7][index] = null;
		}
		for (int index = 0; index < 141; index++) {
			Game.renderer.images[11][index] = null;
		}
		// With nextMode 0 and curMode 1, update counts frames and runs the timers from the first
		// frame after this.
		frameCount = 0;
		autoMode = true;
		refreshFlag = true;
		Game.playerState.nextMode = 0;
		Game.playerState.curMode = 1;
		Game.resetKeys(true);
		eventBlocked = false;
		confirmPending = false;
		mode = 0;
		Game.playerState.actionDir = 0;
		Game.playerState.uiTimer = 0;
		Game.questData.active = true;
		Game.playerState.actors[0].cooldown = 0;
		Game.playerState.actors[0].facing[0] = 2;
		// Each hero status array is replaced by a new array from Renderer2.newIntArray with the
		// size shown, instead of being cleared in place.
		Game.playerState.stats[0].limits = Renderer2.newIntArray(0, 8);
		Game.playerState.stats[0].maxValues = Renderer2.newIntArray(0, 8);
		Game.playerState.hero.castState = Renderer2.newIntArray(0, 12);
		Game.playerState.hero.poisonState = Renderer2.newIntArray(0, 12);
		Game.playerState.hero.silenceState = Renderer2.newIntArray(0, 8);
		Game.playerState.hero.stunState = Renderer2.newIntArray(0, 8);
		Game.playerState.hero.burnState = Renderer2.newIntArray(0, 12);
		Game.playerState.hero.freezeState = Renderer2.newIntArray(0, 12);
		Game.playerState.hero.slowState = Renderer2.newIntArray(0, 8);
		Game.playerState.hero.blindState = Renderer2.newIntArray(0, 8);
		// A shop message left active would make update stop before any game logic, so it is
		// cleared here.
		Game.shop.msgActive = 0;
		messagePanel.stepsTaken = 0;
		messagePanel.fightsWon = 0;
		messagePanel.itemsUsed = 0;
		messagePanel.battles = 0;
		highlight.active = false;
		highlight.index = -1;
		highlight.frame = 0;
		waitPhase = 0;
		// -1 means tickWait has no menu to open.
		pendingItem = -1;
		highWater = 0;
		loadImages();
	}

	/**
	 * One frame of the field screen. Drawing comes first in layers: background, screen shake, tile
	 * layer, overlay 1, pickups, zones, effects, HUD, overlay 2, dialog and the hero's state-1
	 * box. Logic follows: timers, actors, hits, target search, camera, stage events, warp flag,
	 * cooldowns, enemy spawns and a pending map change. Because drawing precedes the logic, each
	 * frame shows the state left by the previous call. An active shop message returns right after
	 * drawing, so all game logic pauses while it shows.
	 */
	final void update() {
		// A negative map id means no map is loaded, for example after enterMap read an empty
		// pendingEvent.
		if (Game.stageMap.view.mapId < 0) {
			return;
		}
		// A mode requested during the last frame, such as nextMode 2 from a skill, takes effect
		// here before anything is drawn.
		if (Game.playerState.nextMode != 0) {
			Game.playerState.curMode = Game.playerState.nextMode;
			Game.playerState.nextMode = 0;
		}
		switch (Game.stageMap.view.mapId) {
		case 24:
		case 26:
		case 27:
			Game.setBackground(253, 132, 41);
			break;
		case 31:
		case 32:
			Game.renderer.fillBlack();
			break;
		default:
			Game.renderer.resetFrame();
			break;
		}
		{
			// screen shake
			Renderer2 renderer2 = Game.renderer;
			// While elapsed is below duration, each frame picks a new offset per axis from
			// randomInRange with -range and range+1 as bounds, and a range of 0 keeps that axis
			// still. When elapsed reaches duration, both offsets return to 0 and the shake ends.
			if (renderer2.pending.active) {
				if (renderer2.pending.elapsed >= renderer2.pending.duration) {
					renderer2.shakeX = 0;
					renderer2.shakeY = 0;
					renderer2.pending.active = false;
				} else {
					renderer2.shakeX = renderer2.pending.rangeX == 0 ? 0 : renderer2.randomInRange(-renderer2.pending.rangeX, renderer2.pending.rangeX + 1);
					renderer2.shakeY = renderer2.pending.rangeY == 0 ? 0 : renderer2.randomInRange(-renderer2.pending.rangeY, renderer2.pending.rangeY + 1);
					renderer2.pending.elapsed++;
				}
			}
		}
		// slotIcons is rebuilt every frame as 20 rows of 16 entries set to -1, matching the 16 by
		// 20 view cells set in enterMap.
		for (int row = 0; row < 20; row++) {
			short[][] slots = Game.playerState.slotIcons;
			slots[row] = new short[16];
			for (int col = 0; col < 16; col++) {
				Game.playerState.slotIcons[row][col] = -1;
			}
		}
		// Actors 2 to 19 that are alive are cleared when inArea accepts their box or their
		// cooldown has reached 25; actor 1 is cleared while alive and actor 0 on every frame.
		for (int index = 2; index < 20; index++) {
			if (Game.playerState.actors[index].state > 0 && (PlayerState.inArea(Game.playerState.actors[index].area[0], Game.playerState.actors[index].area[1], Game.playerState.actors[index].area[2],
					Game.playerState.actors[index].area[3]) || Game.playerState.actors[index].cooldown >= 25)) {
				Game.playerState.clearActor(index);
			}
		}
		if (Game.playerState.actors[1].state > 0) {
			Game.playerState.clearActor(1);
		}
		Game.playerState.clearActor(0);
		// The tile layer is drawn only when no overlay is pending.
		if (renderer.pending == 0) {
			StageMap stage = Game.stageMap;
			// The view origin is the negative pixel remainder of the offset, moved one more cell
			// up or left once the offset reaches 20. Example: offset 47 gives -(47 % 20) - 20 =
			// -27, and scrollCell 2 makes drawing start at cell 1, so map pixel 20 lands at screen
			// -27, which equals 20 - 47.
			stage.view.origin[0] = -(stage.view.offset[0] % 20) - (stage.view.offset[0] < 20 ? 0 : 20);
			stage.view.origin[1] = -(stage.view.offset[1] % 20) - (stage.view.offset[1] < 20 ? 0 : 20);
			rowLoop: for (int row = 0; row < stage.view.viewCells[1]; row++) {
				// Slot 0 of each row holds the count of queued solid cells; entries follow from
				// slot 1.
				stage.triggerCells[row][0] = 0;
				// First map cell of this view row: the row is shifted by scrollCell[1] and the
				// column by scrollCell[0], each minus one when nonzero, to match the extra cell
				// the origin adds above and to the left.
				int cell = (row + stage.view.scrollCell[1] + (stage.view.scrollCell[1] == 0 ? 0 : -1)) * stage.view.size[0] + stage.view.scrollCell[0] + (stage.view.scrollCell[0] == 0 ? 0 : -1);
				for (int col = 0; col < stage.view.viewCells[0]; col++) {
					if (stage.view.origin[0] + col * 20 < -20 && stage.view.origin[0] + col * 20 >= 240 && stage.view.origin[1] + row * 20 < -20 && stage.view.origin[1] + row * 20 >= 320) {
						break rowLoop;
					}
					int tileCell = cell + col;
					// The value is read before the bounds check, and the cell is drawn only when
					// its index is below cellCount.
					int tile = Game.renderer.readValue(stage.tiles, tileCell);
					if (tileCell < stage.view.cellCount) {
						// Tile 255 leaves the cell empty; tiles 90 and above use the image four
						// places lower.
						if (tile != 255) {
							if (tile < 90) {
								Game.renderer.drawImage(Game.renderer.images[0][tile], stage.view.origin[0] + col * 20, stage.view.origin[1] + row * 20, 20, Game.renderer.getFrame(0, tile));
							} else {
								Game.renderer.drawImage(Game.renderer.images[0][tile - 4], stage.view.origin[0] + col * 20, stage.view.origin[1] + row * 20, 20, Game.renderer.getFrame(0, tile - 4));
							}
						}
						int objIndex;
						// cellObjects stores object index plus one, so 0 means no object and the
						// result is -1.
						if ((objIndex = Game.renderer.readValue(stage.cellObjects, tileCell) - 1) >= 0) {
							// solid objects are queued per row and drawn later with the zones
							if (Game.renderer.readValue(stage.solidTiles, objIndex) > 0) {
								stage.triggerCells[row][++stage.triggerCells[row][0]] = tileCell;
							} else {
								Game.renderer.drawImage(Game.renderer.images[2][objIndex], stage.view.origin[0] + col * 20, stage.view.origin[1] + row * 20, 20, Game.renderer.getFrame(2, objIndex));
							}
						}
					}
				}
			}
		}
		// Overlay 1 covers the tile layer but stays under pickups, effects and the HUD; overlay 2
		// is drawn after the HUD.
		if (1 == renderer.pending) {
			drawPending();
		}
		// Pickups are hidden while warpFlag is 2 or more.
		if (Game.playerState.warpFlag < 2) {
			PlayerState state = Game.playerState;
			for (int index = 0; index < 10; index++) {
				int kind;
				// A pickup is drawn when its kind is nonzero and inArea accepts a 14-pixel box
				// around it. Kind 1 is steady; other kinds show only when bit 1 of the text frame
				// count is set, so frames 2 and 3 show and frames 0 and 1 hide.
				if ((kind = Game.renderer.readValue(state.triggers[index].data, 0)) != 0
						&& PlayerState.inArea(state.triggers[index].y - 7, state.triggers[index].y + 7, state.triggers[index].x - 7, state.triggers[index].x + 7) && (1 == kind || (Game.textRenderer.frameCount >> 1) % 2 != 0)) {
					// data[1] picks the icon: 1 uses image 0 of group 11, 2 uses the icon index
					// stored in itemDefs at data[2], and 3 uses tracks.slotCounts at data[2] plus
					// field 2 of the equipDefs entry chosen by data[2] and data[3].
					int kindArg = Game.renderer.readValue(state.triggers[index].data, 2);
					switch (Game.renderer.readValue(state.triggers[index].data, 1)) {
					case 1:
						drawImage(Game.renderer.images[11][0], state.triggers[index].x, state.triggers[index].y, 0, Game.renderer.getFrame(11, 0));
						break;
					case 2:
						drawImage(Game.renderer.images[11][Game.renderer.readValue(Constants.itemDefs[kindArg], 0)], state.triggers[index].x, state.triggers[index].y, 0,
								Game.renderer.getFrame(11, Game.renderer.readValue(Constants.itemDefs[kindArg], 0)));
						break;
					case 3:
						drawImage(Game.renderer.images[11][Game.tracks.slotCounts[kindArg] + Game.renderer.readValue(Constants.equipDefs[kindArg][Game.renderer.readValue(state.triggers[index].data, 3)], 2)],
								state.triggers[index].x, state.triggers[index].y, 0, Game.renderer.getFrame(11, Game.tracks.slotCounts[kindArg] + Game.renderer.readValue(
										Constants.equipDefs[kindArg][Game.renderer.readValue(state.triggers[index].data, 3)], 2)));
						break;
					}
				}
			}
		}
		// Zones are drawn row by row while isActive accepts the row. When the view has scrolled at
		// least one cell down, row 0 draws zones 0 and 1 and later rows draw zone index + 1,
		// matching the extra top row of the tile layer.
		for (int index = 0; index < Game.stageMap.view.viewCells[1] && Game.playerState.isActive(index); index++) {
			if (Game.playerState.warpFlag < 2) {
				if (Game.stageMap.view.scrollCell[1] == 0) {
					Game.stageMap.drawZone(index);
				} else {
					if (index == 0) {
						Game.stageMap.drawZone(index);
					}
					Game.stageMap.drawZone(index + 1);
				}
			}
		}
		{
			PlayerState state = Game.playerState;
			// Each of the 20 effect slots is drawn by type, loading its image the first time it is
			// needed, and then advanced one frame.
			for (int index = 0; index < 20; index++) {
				effectBlock: {
					switch (state.effects[index].type) {
					// Types 1 and 2 use images 29 + frame, with transform 2 for type 2; types 3
					// and 4 use images 25 + frame, with transform 1 for type 4.
					case 1:
					case 2:
						if (Game.renderer.images[8][29 + state.effects[index].frame] == null) {
							Game.renderer.images[8][29 + state.effects[index].frame] = Game.loadImage("/img/ImgEtcEffect[" + (29 + state.effects[index].frame) + "].png");
						}
						drawImage(Game.renderer.images[8][29 + state.effects[index].frame], state.effects[index].x, state.effects[index].y, state.effects[index].type == 1 ? 0 : 2,
								Game.renderer.getFrame(8, 29 + state.effects[index].frame));
						break effectBlock;
					case 3:
					case 4:
						if (Game.renderer.images[8][25 + state.effects[index].frame] == null) {
							Game.renderer.images[8][25 + state.effects[index].frame] = Game.loadImage("/img/ImgEtcEffect[" + (25 + state.effects[index].frame) + "].png");
						}
						drawImage(Game.renderer.images[8][25 + state.effects[index].frame], state.effects[index].x, state.effects[index].y, state.effects[index].type == 3 ? 0 : 1,
								Game.renderer.getFrame(8, 25 + state.effects[index].frame));
						break effectBlock;
					// Types 5 to 8 leave the switch with a plain break and so reach the number
					// drawing below; every other type leaves with break effectBlock and skips it.
					// The number color (type - 5) % 2 gives 0 for types 5 and 7 and 1 for types 6
					// and 8.
					case 5:
					case 6:
						switch (state.effects[index].frame) {
						case 0:
							if (Game.renderer.images[8][98] == null) {
								Game.renderer.images[8][98] = Game.loadImage("/img/ImgEtcEffect[" + 98 + "].png");
							}
							drawImage(Game.renderer.images[8][98], state.effects[index].x, state.effects[index].y, 0, Game.renderer.getFrame(8, 98));
							// The two random extras are drawn only while textRenderer.state is 0.
							if (Game.textRenderer.state == 0) {
								if (Game.renderer.randomInRange(0, 2) > 0) {
									if (Game.renderer.images[8][90] == null) {
										Game.renderer.images[8][90] = Game.loadImage("/img/ImgEtcEffect[" + 90 + "].png");
									}
									drawImage(Game.renderer.images[8][90], state.effects[index].x, state.effects[index].y, Game.renderer.randomInRange(0, 2) == 0 ? 0 : 1,
											Game.renderer.getFrame(8, 90));
								}
								if (Game.renderer.randomInRange(0, 4) == 0) {
									if (Game.renderer.images[8][112] == null) {
										Game.renderer.images[8][112] = Game.loadImage("/img/ImgEtcEffect[" + 112 + "].png");
									}
									drawImage(Game.renderer.images[8][112], state.effects[index].x, state.effects[index].y, 0, Game.renderer.getFrame(8, 112));
								}
							}
							break;
						case 1:
						case 2:
							if (Game.renderer.images[8][99] == null) {
								Game.renderer.images[8][99] = Game.loadImage("/img/ImgEtcEffect[" + 99 + "].png");
							}
							drawImage(Game.renderer.images[8][99], state.effects[index].x, state.effects[index].y, 0, Game.renderer.getFrame(8, 99));
							break;
						}
						break;
					case 7:
					case 8:
						break;
					// Type 9 shows images 145 to 147 for its first three frames and draws its own
					// number in color 1, then skips the shared number drawing.
					case 9:
						if (state.effects[index].frame < 3) {
							if (Game.renderer.images[8][145 + state.effects[index].frame] == null) {
								Game.renderer.images[8][145 + state.effects[index].frame] = Game.loadImage("/img/ImgEtcEffect[" + (145 + state.effects[index].frame) + "].png");
							}
							drawImage(Game.renderer.images[8][145 + state.effects[index].frame], state.effects[index].x, state.effects[index].y, 0, Game.renderer.getFrame(8, 145 + state.effects[index].frame));
						}
						if (state.effects[index].value > 0) {
							state.statusText = Renderer2.appendInt("", state.effects[index].value);
							// The number is shifted right by half its extra width and rises 8
							// pixels per frame. Example: value 125 has length 3, so x moves by (2
							// * 13) >> 1 = 13, and at frame 2 y moves up by 16.
							TextRenderer.drawText(state.statusText, state.effects[index].x + ((state.statusText.length() - 1) * 13 >> 1), state.effects[index].y - (state.effects[index].frame << 3),
									1, true);
						}
						break effectBlock;
					case 10:
						// Type 10 alternates between images 67 and 68 on even and odd frames.
						if (Game.renderer.images[8][67 + state.effects[index].frame % 2] == null) {
							Game.renderer.images[8][67 + state.effects[index].frame % 2] = Game.loadImage("/img/ImgEtcEffect[" + (67 + state.effects[index].frame % 2) + "].png");
						}
						drawImage(Game.renderer.images[8][67 + state.effects[index].frame % 2], state.effects[index].x, state.effects[index].y, 0, Game.renderer.getFrame(8, 67 + state.effects[index].frame % 2));
						break effectBlock;
					case 11:
						// The image is looked up before the frame check, so frame 0 loads index
						// 36; drawing happens only while frame is above 0 and below duration.
						if (Game.renderer.images[8][37 + (state.effects[index].frame - 1)] == null) {
							Game.renderer.images[8][37 + (state.effects[index].frame - 1)] = Game.loadImage("/img/ImgEtcEffect[" + (37 + (state.effects[index].frame - 1)) + "].png");
						}
						if (state.effects[index].frame > 0 && state.effects[index].frame < state.effects[index].duration) {
							drawImage(Game.renderer.images[8][37 + (state.effects[index].frame - 1)], state.effects[index].x, state.effects[index].y, 0,
									Game.renderer.getFrame(8, 37 + (state.effects[index].frame - 1)));
						}
						break effectBlock;
					case 12:
						// Type 12 draws nothing itself; on every frame it asks spawnFx for an
						// effect 13 pixels above its position, alternating the second argument
						// between 0 and 1.
						state.spawnFx(3, state.effects[index].frame % 2, state.effects[index].x, state.effects[index].y - 13, 576, false, false, true);
						break effectBlock;
					case 13:
						if (Game.renderer.images[8][144] == null) {
							Game.renderer.images[8][144] = Game.loadImage("/img/ImgEtcEffect[" + 144 + "].png");
						}
						// Type 13 shows image 144 rising 8 pixels per frame.
						drawImage(Game.renderer.images[8][144], state.effects[index].x, state.effects[index].y - (state.effects[index].frame << 3), 0, Game.renderer.getFrame(8, 144));
						break effectBlock;
					default:
						break effectBlock;
					}
					if (state.effects[index].value > 0) {
						state.statusText = Renderer2.appendInt("", state.effects[index].value);
						TextRenderer.drawText(state.statusText, state.effects[index].x + ((state.statusText.length() - 1) * 13 >> 1), state.effects[index].y - (state.effects[index].frame << 3),
								(state.effects[index].type - 5) % 2, true);
					}
				}
				// When frame reaches duration, the slot returns to type 0 with -1 position and
				// value, which stops it from drawing on later frames.
				if (state.effects[index].type > 0) {
					state.effects[index].frame++;
					if (state.effects[index].frame >= state.effects[index].duration) {
						state.effects[index].type = 0;
						state.effects[index].x = -1;
						state.effects[index].y = -1;
						state.effects[index].value = -1;
						state.effects[index].frame = 0;
						state.effects[index].duration = 0;
					}
				}
			}
		}
		drawHud();
		if (2 == renderer.pending) {
			drawPending();
		}
		if (dialogCount > 0) {
			drawDialog();
		}
		// The argument max(0, 3 - frame / 3) steps down every three frames: frames 0 to 2 give 3,
		// 3 to 5 give 2, 6 to 8 give 1 and 9 on give 0.
		if (1 == Game.playerState.actors[0].state) {
			Game.setPaint(0);
			Game.renderer.drawBox(0, 0, Game.renderer.screenW, Game.renderer.screenH, Renderer2.max(0, 3 - Game.playerState.actors[0].frame / 3), 0);
		}
		// With a shop message showing, the frame ends after drawing, so no game logic runs until
		// the message closes.
		if (Game.shop.msgActive != 0) {
			Game.shop.drawMessage();
			return;
		}
		// Frames, counts and timers advance only in curMode 1, and tickCount only in Game.mode 14.
		if (1 == Game.playerState.curMode) {
			frameCount++;
			if (14 == Game.mode) {
				Game.playerState.tickCount();
			}
			Game.playerState.updateTimers();
		}
		// targetVisible is 1 only while warpState[0] is at least 1 and inArea accepts actor 1's
		// box.
		if (1 <= Game.playerState.hero.warpState[0] && PlayerState.inArea(Game.playerState.actors[1].area[0], Game.playerState.actors[1].area[1], Game.playerState.actors[1].area[2], Game.playerState.actors[1].area[3])) {
			Game.playerState.targetVisible = 1;
		} else {
			Game.playerState.targetVisible = 0;
		}
		if (refreshFlag) {
			Game.playerState.updateActors();
		}
		Game.playerState.updateSprites();
		if (mode == 0 && autoMode) {
			Game.playerState.checkHits(0);
		}
		// In Game.mode 14 the target search runs only on maps where the hero can move, and camStep
		// is reset to 0 afterwards, so the camera block below takes its random branch with step 0.
		if (14 == Game.mode) {
			if (Game.stageMap.view.canMove) {
				findNearbyTarget();
			}
			camStep = 0;
		}
		{
			StageMap stage = Game.stageMap;
			int step = camStep;
			// Follow branch: the offset is the stage origin minus the camera, clamped between 0
			// and the map size minus the 240 by 320 screen. Example: width 30 allows at most 360,
			// so origin 500 with cameraX 120 gives 380, clamped to 360, and scrollCell[0] becomes
			// 18.
			if (200 == step) {
				stage.view.offset[0] = Renderer2.min(stage.width * 20 - 240, Renderer2.max(0, stage.origin[0] - Game.renderer.cameraX));
				stage.view.offset[1] = Renderer2.min(stage.height * 20 - 320, Renderer2.max(0, stage.origin[1] - Game.renderer.cameraY));
				stage.view.scrollCell[0] = stage.view.offset[0] / 20;
				stage.view.scrollCell[1] = stage.view.offset[1] / 20;
			} else {
				stage.view.scrollCell[0] = stage.randomInRange(0, step);
				stage.view.scrollCell[1] = stage.randomInRange(1, step);
			}
		}
		// Stage events run only in Game.mode 14, in curMode 1 and with a positive speedLimit.
		if (14 == Game.mode && 1 == Game.playerState.curMode && Game.stageMap.speedLimit > 0) {
			Game.stageMap.updateEvents();
		}
		// warpFlag 1 becomes 2; any other value drops by one and values below 2 become 0. So 2
		// goes straight to 0, and 3 goes to 2 and then to 0 on the next frame.
		if (1 == Game.playerState.warpFlag) {
			Game.playerState.warpFlag = 2;
		} else {
			Game.playerState.warpFlag--;
			if (Game.playerState.warpFlag < 2) {
				Game.playerState.warpFlag = 0;
			}
		}
		Game.playerState.updateCooldowns();
		// Timed spawning on encounter maps with a positive elapsed value. Once spawnTimer reaches
		// a non-negative timeLimit, maps 23, 26 and 32 set their eventData flag and show a
		// message, and only while eventElapsed is 0 and the limit is positive. Otherwise,
		// including when timeLimit is negative, stallTicks counts up to spawnInterval and then one
		// enemy roll is made.
		if (14 == Game.mode && !Game.stageMap.view.noEncounter && Game.stageMap.view.elapsed > 0 && 1 == Game.playerState.curMode) {
			if (Game.stageMap.view.timeLimit >= 0 && Game.stageMap.view.spawnTimer >= Game.stageMap.view.timeLimit) {
				if (Game.stageMap.view.timeLimit > 0 && Game.stageMap.view.eventElapsed == 0) {
					switch (Game.stageMap.view.mapId) {
					case 23:
						Game.stageMap.eventData[1] = (short) 1;
						Game.messages.showMessage(8, 8);
						Game.stageMap.view.eventDone = false;
						break;
					case 26:
						Game.stageMap.eventData[2] = (short) 1;
						Game.messages.showMessage(57, 8);
						Game.stageMap.view.eventDone = false;
						break;
					case 32:
						Game.stageMap.eventData[3] = (short) 1;
						Game.messages.showMessage(57, 8);
						Game.stageMap.view.eventDone = false;
						break;
					}
				}
			} else {
				stallTicks++;
				if (stallTicks >= Game.stageMap.view.spawnInterval) {
					rollRandomDrop();
					stallTicks = 0;
				}
			}
		}
		// A pending map change enters at once when its event value is 93 or after abort set
		// eventBlocked; otherwise message 56 is shown and the frame ends with pendingEvent still
		// set.
		if (14 == Game.mode && pendingEvent[0] > 0) {
			if (pendingEvent[0] != 93 && !eventBlocked) {
				Game.messages.showMessage(56, 8);
				return;
			}
			enterMap(false);
		}
	}

	/**
	 * Two-step wait: a queued menu is opened and phase 1 starts, returning at once so counting
	 * begins on the next call; after 30 counted calls resetWait ends the phase and switches back
	 * to canvas 1.
	 */
	final void tickWait() {
		if (pendingItem >= 0) {
			waitPhase = 1;
			waitTicks = 0;
			Renderer2.showMenu(pendingItem);
			pendingItem = -1;
			return;
		}
		if (1 == waitPhase) {
			waitTicks++;
			if (waitTicks >= 30) {
				resetWait();
			}
		}
	}

	/**
	 * Draws the HUD over the map: padded score, frame, six hotkey slots, failure highlight, boost
	 * and guard icons, three bars, blinking party icons in Game.mode 14 and the area banner. The
	 * highlight and the banner advance their own frame counters here, so they last a fixed number
	 * of drawn frames.
	 */
	final void drawHud() {
		{
			// score padded to five digits
			String prefix;
			// Pads the score to five digits. Example: 42 takes the "000" prefix and gives "00042";
			// scores of 100000 or more print with more digits.
			if (Game.playerState.hero.score < 10) {
				prefix = "0000";
			} else if (Game.playerState.hero.score < 100) {
				prefix = "000";
			} else if (Game.playerState.hero.score < 1000) {
				prefix = "00";
			} else if (Game.playerState.hero.score < 10000) {
				prefix = "0";
			} else {
				prefix = "";
			}
			Game.playerState.statusText = new StringBuffer(String.valueOf(prefix)).append(Game.playerState.hero.score).toString();
		}
		TextRenderer.drawText(Game.playerState.statusText, 55, 3, 1, false);
		// An orange frame is drawn as two side columns and a bottom strip, then black rectangles 2
		// pixels smaller are drawn inside it.
		Game.setColor(226, 145, 12);
		Game.renderer.fillRectBox(0, 272, 18, 48);
		Game.renderer.fillRectBox(222, 272, 18, 48);
		Game.renderer.fillRectBox(18, 290, 204, 30);
		Game.setColor(0, 0, 0);
		Game.renderer.fillRectBox(2, 274, 14, 44);
		Game.renderer.fillRectBox(224, 274, 14, 44);
		Game.renderer.fillRectBox(20, 292, 200, 26);
		// Even slots go in the left column at x 10 and odd slots in the right column at x 231, on
		// rows 283, 297 and 311. Example: slot 3 is drawn at (231, 297).
		for (int index = 0; index < 6; index++) {
			int x = index % 2 == 0 ? 10 : 231;
			int y = 283 + (index >> 1) * 14;
			if (Game.playerState.slots[index].type != 0) {
				MenuScreen.drawGridItem(index, x, y, true);
			}
		}
		if (highlight.active) {
			int x = highlight.index % 2 == 0 ? 10 : 231;
			int y = 283 + (highlight.index >> 1) * 14;
			Game.setColor(255, 0, 0);
			Game.renderer.drawBox(x - 7, y - 7, x + 6, y + 5, highlight.frame, 16711680);
			highlight.frame++;
			// The highlight is drawn on frames 0 to 3 and cleared after the fourth.
			if (highlight.frame >= 4) {
				highlight.active = false;
				highlight.index = -1;
				highlight.frame = 0;
			}
		}
		if (Game.playerState.hero.boostTime > 0 && Game.visible != 0) {
			Game.renderer.drawImage(Game.renderer.images[10][264], 30, 288, 20, Game.renderer.getFrame(10, 264));
		}
		if (Game.playerState.hero.guardTime > 0 && Game.visible != 0) {
			Game.renderer.drawImage(Game.renderer.images[10][263], 40, 288, 20, Game.renderer.getFrame(10, 263));
		}
		{
			int hpWidth;
			// Width is a whole percentage scaled to 198 pixels, and max(1, ...) keeps a zero
			// maximum from dividing by zero. Example: hp 37 of 120 gives 3700 / 120 = 30, then 30
			// * 198 / 100 = 59, and the bar is drawn 61 wide.
			if ((hpWidth = Game.playerState.stats[0].hp * 100 / Renderer2.max(1, Game.playerState.stats[0].maxHp) * 198 / 100) > 0) {
				Game.setColor(226, 46, 12);
				Game.renderer.fillRectBox(20, 294, hpWidth + 2, 5);
			}
			int mpWidth;
			if ((mpWidth = Game.playerState.stats[0].mp * 100 / Renderer2.max(1, Game.playerState.stats[0].maxMp) * 198 / 100) > 0) {
				Game.setColor(70, 48, 201);
				Game.renderer.fillRectBox(20, 302, mpWidth + 2, 5);
			}
			int expWidth;
			// The third bar uses the expRange ratio from scaleByHpRatio, capped at 198.
			if ((expWidth = scaleByHpRatio(198)) > 0) {
				Game.setColor(0, 245, 45);
				Game.renderer.fillRectBox(20, 310, expWidth + 2, 5);
			}
		}
		// Each party member whose flag is at least 1 and whose data[2] is 3 or less gets a
		// blinking icon. The first three stack upward from y 265 at x 7; later ones start again at
		// y 265 at x 233. selectPartyList runs before each read because characters must point at
		// that member's roster.
		if (14 == Game.mode) {
			Game.renderer.drawImage(Game.renderer.images[10][24], 220, 20, 20, Game.renderer.getFrame(10, 24));
			int column = 0;
			int drawX = 7;
			int drawY = 265;
			for (int index = 0; index < 6; index++) {
				selectPartyList(index);
				if (1 <= Game.renderer.readValue(Game.playerState.hero.partyFlags, index) && Game.renderer.readValue(Game.playerState.characters[Game.playerState.hero.partyIndex[index]].data, 2) <= 3
						&& (frameCount >> 1) % 2 == 0) {
					Game.renderer.drawImage(Game.renderer.images[10][index + 81], drawX, drawY, 20, Game.renderer.getFrame(10, index + 81));
					if (3 == ++column) {
						drawX = 233;
						drawY = 265;
					} else {
						drawY -= 14;
					}
				}
			}
		}
		// The banner shows from step 2 on. Steps 2 to 4 draw the area name for view.counters
		// combined with the step's banner text; higher steps draw the banner text alone. bonus
		// fills a yellow bar up to that many pixels inside a 30-pixel box, and the banner closes
		// after 13 frames.
		if (banner.active && banner.step >= 2) {
			Game.setPaint(0);
			Game.renderer.drawBox(174, 24, 239, 49, Integer.MIN_VALUE, 0);
			if (banner.step <= 4) {
				Game.playerState.statusText = Tables.areaNames[Game.stageMap.view.counters];
				Game.renderer.appendText(Game.playerState.statusText, Tables.bannerTexts[banner.step]);
			} else {
				Game.playerState.statusText = Tables.bannerTexts[banner.step];
			}
			Game.setFontColor(16777215);
			Game.renderer.drawStringWithColor(207, 23, Game.playerState.statusText, 17);
			TextRenderer.drawNumber(banner.count, 178, 41);
			Game.setPaint(0);
			Game.renderer.fillRectBox(206, 42, 30, 8);
			if (banner.bonus > 0) {
				Game.setColor(255, 255, 0);
				Game.renderer.fillRectBox(207, 43, banner.bonus, 6);
			}
			banner.timer++;
			if (banner.timer >= 13) {
				banner.active = false;
				banner.step = -1;
				banner.count = 0;
				banner.bonus = 0;
				banner.timer = 0;
			}
		}
	}

	/**
	 * Scales value by the hero's position within expRange: (expRange[1] - expRange[0]) * 100 /
	 * (expRange[2] - expRange[0]) as a whole percentage, then value times that over 100. Example:
	 * {100, 175, 200} gives 75, so 198 becomes 148. A range whose end is not above its start
	 * returns value, and any result above value is capped to it.
	 */
	static int scaleByHpRatio(int value) {
		int scaled;
		if (Game.playerState.hero.expRange[2] > Game.playerState.hero.expRange[0]) {
			int ratio;
			scaled = (ratio = (Game.playerState.hero.expRange[1] - Game.playerState.hero.expRange[0]) * 100 / (Game.playerState.hero.expRange[2] - Game.playerState.hero.expRange[0])) * value / 100;
		} else {
			scaled = value;
		}
		if (scaled > value) {
			scaled = value;
		}
		return scaled;
	}

	/**
	 * Picks an enemy tier from a roll of randomInRange(0, 100): 50 or less is tier 1, up to 80
	 * tier 2, otherwise tier 3. view.elapsed, copied from field 0 of the map's enemy table, is the
	 * highest tier allowed, and a larger tier falls back to 1, not to the highest allowed one.
	 * Example: elapsed 2 and roll 90 give tier 3, then tier 1. The chosen tier indexes the same
	 * table for the enemy passed to spawnEnemy.
	 */
	static private void rollRandomDrop() {
		if (Game.stageMap.view.elapsed == 0) {
			return;
		}
		int roll;
		int tier;
		if ((roll = Game.renderer.randomInRange(0, 100)) <= 50) {
			tier = 1;
		} else if (roll <= 80) {
			tier = 2;
		} else {
			tier = 3;
		}
		if (tier > Game.stageMap.view.elapsed) {
			tier = 1;
		}
		Game.playerState.spawnEnemy(Game.renderer.readValue(Data.enemyTables[Game.stageMap.view.mapId], tier));
	}

	/**
	 * Makes view.repeat enemy rolls at once, and none on maps without encounters or with elapsed
	 * 0.
	 */
	final void spawnRandomDrops() {
		if (!Game.stageMap.view.noEncounter && Game.stageMap.view.elapsed > 0) {
			for (int index = 0; index < Game.stageMap.view.repeat; index++) {
				rollRandomDrop();
			}
			return;
		}
	}

	/**
	 * Looks for an interactable object in the four neighbor cells of the hero, testing the facing
	 * direction first and wrapping around. Example: facing 3 tests slots 2, 3, 0 and 1. The first
	 * match becomes the target and queues its hint text; since this runs only with an empty dialog
	 * queue and targetType pauses drawDialog, the hint stays until no target is found and the
	 * target is cleared.
	 */
	private void findNearbyTarget() {
		int x = Game.playerState.actors[0].pos[0] / 20;
		// The hero's y position is moved up 16 pixels before dividing into 20-pixel cells;
		// tryInteract uses the same shift.
		int y = (Game.playerState.actors[0].pos[1] - 16) / 20;
		if (dialogCount == 0) {
			for (int dir = 0; dir < 4; dir++) {
				int slot;
				// A facing of 0 gives slot -1 and returns at once, leaving the previous target
				// unchanged.
				if ((slot = (Game.playerState.actors[0].facing[0] - 1 + dir) % 4) < 0) {
					return;
				}
				int cx = x + Renderer2.shortAt(dirOffsets[slot], 0);
				int cy = y + Renderer2.shortAt(dirOffsets[slot], 1);
				// Only cells inside the map are tested.
				if (cx >= 0 && cx < Game.stageMap.view.size[0] && cy >= 0 && cy < Game.stageMap.view.size[1]) {
					int cellType = Game.renderer.readValue(Game.stageMap.cellObjects, cx + cy * Game.stageMap.width) - 1;
					// Only these cell objects with a type of 42 or more can be targets. Their
					// type minus 42 indexes interactTexts.
					if ((46 == cellType || 79 == cellType || 81 == cellType || cellType >= 93 && cellType <= 171) && tileToType(cellType) >= 42) {
						targetX = x + Renderer2.shortAt(dirOffsets[slot], 0);
						targetY = y + Renderer2.shortAt(dirOffsets[slot], 1);
						targetType = tileToType(cellType);
						targetDir = slot + 1;
						showText(Tables.interactTexts[targetType - 42], 2);
						return;
					}
				}
			}
		}
		targetType = 0;
		targetDir = 0;
	}

	/**
	 * Handles the action key on the cell in front of the hero and returns true when the cell was
	 * an interactable object. Facing 1 and 2 move 20 pixels up or down and facing 3 and 4 move 20
	 * pixels left or right. Example: position (130, 96) facing 4 gives cell (150 / 20, 80 / 20) =
	 * (7, 4). Other facings leave the cell at (0, 0). The object goes through tileToType and then
	 * a switch on the resulting type that shows messages, opens shops, heals or opens a chest.
	 */
	final boolean tryInteract(int key) {
		int cx = 0;
		int cy = 0;
		int cellType = 0;
		if (Game.playerState.actors[0].facing[0] <= 2) {
			int offset = 1 == Game.playerState.actors[0].facing[0] ? -20 : 20;
			cx = Game.playerState.actors[0].pos[0] / 20;
			cy = (Game.playerState.actors[0].pos[1] - 16 + offset) / 20;
		} else if (Game.playerState.actors[0].facing[0] <= 4) {
			int offset = 3 == Game.playerState.actors[0].facing[0] ? -20 : 20;
			cx = (Game.playerState.actors[0].pos[0] + offset) / 20;
			cy = (Game.playerState.actors[0].pos[1] - 16) / 20;
		}
		int tileObj = Game.renderer.readValue(Game.stageMap.cellObjects, cx + cy * Game.stageMap.width) - 1;
		// Cells whose cellFlag is 0 are rejected before the object type is looked up.
		if (Game.stageMap.cellFlag(cx + cy * Game.stageMap.width) == 0) {
			return false;
		}
		if (46 == tileObj || 54 == tileObj || 79 == tileObj || 80 == tileObj || 81 == tileObj || tileObj >= 88 && tileObj <= 91 || tileObj >= 93 && tileObj <= 171) {
			targetX = cx;
			targetY = cy;
			cellType = tileToType(tileObj);
		}
		// Objects outside the recognised set keep type 0 and are rejected; on maps where canMove
		// is false only types 42 to 45 pass.
		if (!Game.stageMap.view.canMove && (cellType < 42 || cellType > 45) || cellType <= 0) {
			return false;
		}
		targetX = cx;
		targetY = cy;
		targetType = cellType;
		targetDir = Game.playerState.actors[0].facing[0];
		Game.playerState.setCommand(0, 8);
		{
			ItemLogic lv = this;
			Game.playerState.actors[0].facing[0] = lv.targetDir;
			// Quest index from party data[0] and progress from party data[2] pick the message for
			// most types below.
			int questIndex = Renderer2.shortAt(Game.playerState.party.data, 0);
			{
				int progress = Game.renderer.readValue(Game.playerState.party.data, 2);
				switch (lv.targetType) {
				case 42:
				case 43:
				case 44:
				case 45:
					switch (questIndex) {
					case 0:
						Game.messages.showMessage(381, 250);
						break;
					case 1:
						Game.messages.showMessage(382, 250);
						break;
					case 2:
						if (42 == lv.targetType) {
							if (Game.stageMap.view.mapId == 0) {
								Game.messages.showMessage(383, 250);
							}
						} else {
							Game.messages.showMessage(238, 211);
						}
						break;
					case 3:
						if (43 == lv.targetType) {
							Game.messages.showMessage(239, 211);
						} else if (44 == lv.targetType) {
							Game.messages.showMessage(240, 211);
						}
						break;
					case 4:
						if (34 == Game.stageMap.view.mapId) {
							// Quest index 4 on map 34 steps party data[3]: at 0 it becomes 1,
							// data[4] is reset and data[5] gets a random value from
							// randomInRange(15, 31), with message 50; at 1 message 51 is shown
							// again.
							switch (Game.renderer.readValue(Game.playerState.party.data, 3)) {
							case 0:
								Game.playerState.party.data[3] = (short) 1;
								Game.playerState.party.data[4] = (short) 0;
								Game.playerState.party.data[5] = (short) Game.renderer.randomInRange(15, 31);
								switch (Game.stageMap.view.mapId) {
								case 34:
									Game.messages.showMessage(50, 50);
									break;
								}
								break;
							case 1:
								switch (Game.stageMap.view.mapId) {
								case 34:
									Game.messages.showMessage(51, 51);
									break;
								}
								break;
							}
						}
						break;
					}
					break;
				case 46:
					if (questIndex <= 4) {
						Game.messages.showMessage(253, 212);
					} else {
						Game.messages.showMessage(254, 212);
						Game.playerState.party.data[2] = (short) (progress + 1);
					}
					break;
				case 50:
					// Restores hp to its maximum and shows a 26-frame shop message only when hp is
					// below the maximum; at full hp nothing happens.
					if (Game.playerState.stats[0].hp < Game.playerState.stats[0].maxHp) {
						Game.playerState.stats[0].hp = Game.playerState.stats[0].maxHp;
						Game.shop.message = "\u4f53\u529b\u6062\u590d\u4e86\u3002";
						Game.shop.msgActive = 1;
						Game.shop.msgTimer = 0;
						Game.shop.msgDuration = 26;
					}
					break;
				case 70:
					if (questIndex <= 4) {
						Game.messages.showMessage(208, 202);
					}
					break;
				case 52:
					if (20 == Game.stageMap.view.mapId) {
						// On map 20, while side quest 5 is at progress 1 and its item count is not
						// yet complete, message 73 is shown instead of the armor shop.
						if (1 == Game.renderer.readValue(QuestData.progress, 5) && !hasQuestProgress(5)) {
							Game.messages.showMessage(73, 73);
						} else {
							openArmorTab();
						}
					} else {
						openArmorTab();
					}
					break;
				case 53:
					// Types 51, 53, 55, 66, 69, 76 and 99 to 106 follow a side-quest pattern on
					// QuestData.progress: 0 offers the quest, 1 checks hasQuestProgress for a
					// finished count, and 2 gives the completed reply or opens the shop or screen.
					if (findActiveRecipe(lv.targetX, lv.targetY) >= 0) {
						if (20 == Game.stageMap.view.mapId) {
							switch (Game.renderer.readValue(QuestData.progress, 4)) {
							case 0:
								Game.messages.showMessage(70, 70);
								break;
							case 1:
								if (hasQuestProgress(4)) {
									Game.messages.showMessage(71, 71);
								} else {
									Game.messages.showMessage(282, 219);
								}
								break;
							case 2:
								openWeaponTab();
								break;
							}
						}
					} else {
						openWeaponTab();
					}
					break;
				case 54:
					if (findActiveRecipe(lv.targetX, lv.targetY) < 0) {
						openItemTab();
					}
					break;
				case 56:
				case 57:
					if (questIndex <= 4) {
						Game.messages.showMessage(373, 249);
					} else if (Game.stageMap.view.mapId == 0) {
						Game.messages.showMessage(379, 249);
					}
					break;
				case 84:
					switch (Game.renderer.readValue(QuestData.progress, 2)) {
					case 0:
						Game.messages.showMessage(278, 217);
						break;
					case 1:
						Game.messages.showMessage(65, 65);
						break;
					case 2:
						Game.messages.showMessage(279, 217);
						break;
					}
					break;
				case 72:
					if (questIndex < 3) {
						Game.messages.showMessage(5, 5);
					} else {
						Game.messages.showMessage(221, 204);
					}
					break;
				case 74:
					if (questIndex <= 4) {
						Game.messages.showMessage(371, 248);
					} else {
						Game.messages.showMessage(372, 248);
					}
					break;
				case 80:
					if (questIndex <= 4) {
						Game.messages.showMessage(201, 201);
					} else {
						Game.messages.showMessage(207, 201);
					}
					break;
				case 67:
					if (findActiveRecipe(lv.targetX, lv.targetY) >= 0) {
					}
					break;
				case 65:
					if (findActiveRecipe(lv.targetX, lv.targetY) >= 0) {
					}
					break;
				case 66:
					if (findActiveRecipe(lv.targetX, lv.targetY) >= 0) {
						switch (Game.stageMap.view.mapId) {
						case 6:
							switch (Game.renderer.readValue(QuestData.progress, 3)) {
							case 0:
								Game.messages.showMessage(66, 66);
								break;
							case 1:
								Game.messages.showMessage(270, 215);
								break;
							case 2:
								Game.messages.showMessage(271, 215);
								break;
							}
							break;
						}
					}
					break;
				case 76:
					if (findActiveRecipe(lv.targetX, lv.targetY) >= 0) {
						switch (Game.stageMap.view.mapId) {
						case 7:
							switch (Game.renderer.readValue(QuestData.progress, 0)) {
							case 0:
								Game.messages.showMessage(60, 60);
								break;
							case 1:
								if (hasQuestProgress(0)) {
									Game.messages.showMessage(61, 61);
								} else {
									Game.messages.showMessage(244, 211);
								}
								break;
							case 2:
								Game.messages.showMessage(245, 211);
								break;
							}
							break;
						}
					} else {
						switch (Game.stageMap.view.mapId) {
						case 7:
							Game.messages.showMessage(237, 211);
							break;
						case 34:
						case 35:
							Game.messages.showMessage(246, 211);
							break;
						}
					}
					break;
				case 51:
					if (findActiveRecipe(lv.targetX, lv.targetY) >= 0) {
						switch (Game.stageMap.view.mapId) {
						case 6:
							switch (Game.renderer.readValue(QuestData.progress, 1)) {
							case 0:
								Game.messages.showMessage(62, 62);
								break;
							case 1:
								if (hasQuestProgress(1)) {
									Game.messages.showMessage(63, 63);
								} else {
									Game.messages.showMessage(255, 213);
								}
								break;
							case 2:
								Game.messages.showMessage(256, 213);
								break;
							}
							break;
						case 20:
							switch (Game.renderer.readValue(QuestData.progress, 6)) {
							case 0:
								Game.messages.showMessage(77, 77);
								break;
							case 1:
								if (hasQuestProgress(6)) {
									Game.messages.showMessage(78, 78);
								} else {
									Game.messages.showMessage(257, 213);
								}
								break;
							case 2:
								Game.messages.showMessage(258, 213);
								break;
							}
							break;
						}
					}
					break;
				case 55:
					if (findActiveRecipe(lv.targetX, lv.targetY) >= 0) {
						switch (Game.stageMap.view.mapId) {
						case 20:
							switch (Game.renderer.readValue(QuestData.progress, 5)) {
							case 0:
								Game.messages.showMessage(72, 72);
								break;
							case 1:
								if (hasQuestProgress(5)) {
									Game.messages.showMessage(74, 74);
								} else {
									Game.messages.showMessage(283, 220);
								}
								break;
							case 2:
								// Progress 2 of side quest 5 on map 20, and any type-55 object
								// without an active side quest, opens screen 18.
								Game.changeScreen(18, true);
								break;
							}
							break;
						}
					} else if (35 == Game.stageMap.view.mapId) {
						Game.changeScreen(18, true);
					} else {
						Game.changeScreen(18, true);
					}
					break;
				case 69:
					if (findActiveRecipe(lv.targetX, lv.targetY) >= 0) {
						switch (Game.stageMap.view.mapId) {
						case 6:
							switch (Game.renderer.readValue(QuestData.progress, 2)) {
							case 0:
								Game.messages.showMessage(64, 64);
								break;
							case 1:
								Game.messages.showMessage(259, 214);
								break;
							case 2:
								Game.messages.showMessage(260, 214);
								break;
							}
							break;
						case 20:
							switch (Game.renderer.readValue(QuestData.progress, 7)) {
							case 0:
								Game.messages.showMessage(262, 214);
								break;
							case 1:
								Game.messages.showMessage(80, 80);
								break;
							case 2:
								Game.messages.showMessage(263, 214);
								break;
							}
							break;
						case 35:
							if (Game.renderer.readValue(QuestData.progress, 7) == 0) {
								Game.messages.showMessage(79, 79);
							} else {
								Game.messages.showMessage(261, 214);
							}
							break;
						}
					}
					break;
				case 71:
					if (questIndex <= 4) {
						Game.messages.showMessage(213, 203);
					} else {
						Game.messages.showMessage(219, 203);
					}
					break;
				case 75:
					if (questIndex <= 4) {
						Game.messages.showMessage(222, 205);
					} else {
						Game.messages.showMessage(228, 205);
					}
					break;
				case 99:
					switch (Game.renderer.readValue(QuestData.progress, 8)) {
					case 0:
						Game.messages.showMessage(144, 144);
						break;
					case 1:
						if (hasQuestProgress(8)) {
							Game.messages.showMessage(145, 145);
						} else {
							Game.messages.showMessage(346, 241);
						}
						break;
					case 2:
						Game.messages.showMessage(347, 241);
						break;
					}
					break;
				case 105:
					switch (Game.renderer.readValue(QuestData.progress, 9)) {
					case 0:
						Game.messages.showMessage(162, 162);
						break;
					case 1:
						if (hasQuestProgress(9)) {
							Game.messages.showMessage(163, 163);
						} else {
							Game.messages.showMessage(390, 251);
						}
						break;
					case 2:
						Game.messages.showMessage(391, 251);
						break;
					}
					break;
				case 106:
					switch (Game.renderer.readValue(QuestData.progress, 10)) {
					case 0:
						Game.messages.showMessage(164, 164);
						break;
					case 1:
						if (hasQuestProgress(10)) {
							Game.messages.showMessage(165, 165);
						} else {
							Game.messages.showMessage(392, 252);
						}
						break;
					case 2:
						Game.messages.showMessage(393, 252);
						break;
					}
					break;
				case 100:
					if (findActiveRecipe(lv.targetX, lv.targetY) >= 0) {
						Game.messages.showMessage(348, 242);
					}
					break;
				case 83:
					if (1 == Game.renderer.readValue(QuestData.progress, 3)) {
						Game.messages.showMessage(67, 67);
					} else {
						Game.messages.showMessage(277, 216);
					}
					break;
				case 91:
					Game.messages.showMessage(322, 231);
					break;
				case 92:
					Game.messages.showMessage(325, 232);
					break;
				case 93:
					Game.messages.showMessage(329, 233);
					break;
				case 86:
					Game.messages.showMessage(84, 84);
					break;
				case 59:
					if (questIndex <= 4) {
						Game.messages.showMessage(234, 209);
					}
					break;
				case 58:
					if (1 == questIndex) {
						if (progress == 0) {
							Game.messages.showMessage(3, 3);
						} else if (1 == progress) {
							Game.messages.showMessage(358, 247);
						}
					} else if (questIndex <= 4) {
						Game.messages.showMessage(359, 247);
					} else {
						Game.messages.showMessage(367, 247);
					}
					break;
				case 48:
					// Searches the 28 chest entries for the one at this map and cell. Reward kinds
					// 0 and 1 are always accepted, kind 2 needs a free item slot and kind 3 needs
					// fewer than 20 characters in the party slot named in the reward. An accepted
					// chest with field 3 of 0 shows its result through the shop; otherwise screen
					// 15 opens. A refusal queues a short text instead.
					Game.shop.chestIndex = -1;
					for (int index = 0; index < 28; index++) {
						if (Game.renderer.readValue(Data.chestDefs[index], 0) == Game.stageMap.view.mapId && Game.renderer.readValue(Data.chestDefs[index], 1) == lv.targetX
								&& Game.renderer.readValue(Data.chestDefs[index], 2) == lv.targetY) {
							Game.shop.chestIndex = index;
							break;
						}
					}
					if (Game.shop.chestIndex >= 0) {
						boolean ok = false;
						int kind;
						switch (kind = Game.renderer.readValue(Data.chestRewards[Game.shop.chestIndex], 0)) {
						case 0:
						case 1:
							ok = true;
							break;
						case 2:
							ok = hasFreeSlot();
							break;
						case 3:
							int partySlot = Game.renderer.readValue(Data.chestRewards[Game.shop.chestIndex], 1);
							if (Game.playerState.characterSlots[partySlot] < 20) {
								ok = true;
							}
							break;
						}
						if (ok) {
							if (91 != Game.shop.chestIndex) {
								if (Game.renderer.readValue(Data.chestDefs[Game.shop.chestIndex], 3) == 0) {
									Game.shop.showItemResult(Game.shop.chestIndex);
								} else {
									Game.changeScreen(15, true);
								}
							}
						} else {
							lv.showText("\u7a7a\u680f\u4e0d\u8db3\u3002", 26);
						}
					}
					// savedFacing is replaced after any chest interaction, whether or not a chest
					// entry matched.
					Game.playerState.actors[0].savedFacing = Renderer2.newIntArray(0, 8);
					break;
				}
				// The chest case may have queued a refusal line, so it keeps the dialog queue;
				// every other type clears it.
				if (48 != lv.targetType) {
					lv.dialogCount = 0;
					lv.dialogTimer = 0;
				}
				// Clearing the target lets drawDialog count down again.
				lv.targetType = 0;
				return true;
			}
		}
	}

	/**
	 * Maps an object index to an interaction type, 0 when it has none. Some objects depend on the
	 * map id, and on map 20 objects 155 and 157 also on the target cell (16, 12). Remaining
	 * ranges: 88 to 91 give 42 to 45; 93 to 129 give one type per pair, 51 + (c - 93) / 2, so 107
	 * gives 58; 131 to 169 give one type per four, 70 + (c - 131) / 4, so 139 gives 72. Indexes
	 * such as 92, 130 and 170 give 0.
	 */
	private int tileToType(int cellType) {
		int type;
		type = 0;
		switch (cellType) {
		case 155:
		case 157:
			switch (Game.stageMap.view.mapId) {
			case 20:
				if (16 == targetX && 12 == targetY) {
					type = 84;
					break;
				}
				type = 76;
				break;
			default:
				type = 76;
				break;
			}
			break;
		case 171:
			type = 80;
			break;
		case 46:
			type = 48;
			break;
		case 54:
			type = 47;
			break;
		case 125:
			type = 67;
			break;
		case 79:
			type = 50;
			break;
		case 80:
			type = 46;
			break;
		case 109:
			type = 59;
			break;
		case 121:
			switch (Game.stageMap.view.mapId) {
			case 6:
				type = 87;
				break;
			default:
				type = 65;
				break;
			}
			break;
		case 123:
			if (38 == Game.stageMap.view.mapId) {
				type = 86;
				break;
			}
			type = 66;
			break;
		case 127:
			switch (Game.stageMap.view.mapId) {
			case 6:
				type = 83;
				break;
			default:
				type = 68;
				break;
			}
			break;
		case 113:
			switch (Game.stageMap.view.mapId) {
			case 29:
				type = 103;
				break;
			default:
				type = 61;
				break;
			}
			break;
		case 119:
			switch (Game.stageMap.view.mapId) {
			case 12:
				type = 97;
				break;
			case 17:
				type = 105;
				break;
			case 28:
				type = 106;
				break;
			default:
				type = 64;
				break;
			}
			break;
		case 115:
			switch (Game.stageMap.view.mapId) {
			case 20:
				type = 99;
				break;
			case 35:
				type = 85;
				break;
			default:
				type = 62;
				break;
			}
			break;
		case 129:
			type = 69;
			break;
		case 81:
			type = 49;
			break;
		case 105:
			type = 57;
			break;
		default:
			if (cellType >= 88 && cellType <= 91) {
				type = 42 + (cellType - 88);
			}
			if (cellType >= 93 && cellType <= 129) {
				type = 51 + (cellType - 93 >> 1);
				break;
			}
			if (cellType >= 131 && cellType <= 169) {
				type = 70 + (cellType - 131 >> 2);
			}
			break;
		}
		return type;
	}

	/**
	 * Loads the map named by pendingEvent and rebuilds the field state. The stage definition sets
	 * time limit, repeat count, spawn interval, area index, level base, event count and the
	 * no-encounter flag; the view offset is centred from textRenderer.startCell and clamped to the
	 * map. Quest state then edits cells, opened chests and uncollected item spots are marked, and
	 * maps without free movement lose their objects 93 to 171. pendingEvent[0] is cleared so
	 * update does not enter the map again.
	 */
	final void enterMap(boolean fromSave) {
		Game.stageMap.view.mapId = pendingEvent[0] - 1;
		// An empty request gives -1, which also makes update skip drawing until a map is set.
		if (Game.stageMap.view.mapId < 0) {
			return;
		}
		if (fromSave) {
			Renderer2.hideDialog();
		}
		{
			StageMap stage = Game.stageMap;
			for (int index = 0; index < 16; index++) {
				Game.renderer.images[13][index] = null;
			}
			Game.renderer.images[12][0] = null;
			Game.renderer.images[10][244] = null;
			Game.renderer.images[10][0] = null;
			stage.loadStage(stage.view.mapId);
			stage.view.size[0] = stage.width;
			stage.view.size[1] = stage.height;
			stage.view.timeLimit = Renderer2.shortAt(Data.stageDefs[stage.view.mapId], 0);
			stage.view.repeat = Renderer2.shortAt(Data.stageDefs[stage.view.mapId], 1);
			stage.view.eventElapsed = 0;
			stage.view.spawnTimer = 0;
			stage.view.spawnInterval = Game.renderer.readValue(Data.stageDefs[stage.view.mapId], 2);
			stage.view.counters = Renderer2.shortAt(Data.stageDefs[stage.view.mapId], 3);
			// Level base is stage field 4 plus the stage's counterSlots.
			stage.view.levelBase = Renderer2.shortAt(Data.stageDefs[stage.view.mapId], 4) + stage.counterSlots;
			stage.view.eventCount = Renderer2.shortAt(Data.stageDefs[stage.view.mapId], 5);
			{
				boolean noEncounter;
				if (Renderer2.shortAt(Data.stageDefs[stage.view.mapId], 6) > 0) {
					noEncounter = true;
				} else {
					noEncounter = false;
				}
				stage.view.noEncounter = noEncounter;
			}
			stage.view.canMove = true;
			stage.view.eventDone = false;
			stage.view.elapsed = Renderer2.shortAt(Data.enemyTables[stage.view.mapId], 0);
			// Horizontal offset puts the start cell centre, cell * 20 + 10, at cameraX on screen,
			// clamped to 0 to width * 20 - 240. Example: start column 15 and cameraX 120 give 310
			// - 120 = 190. The vertical offset adds 20 pixels and allows 20 more at the bottom.
			stage.view.offset[0] = Renderer2.min(stage.width * 20 - 240, Renderer2.max(0, Game.textRenderer.startCell[1] * 20 + 10 - Game.renderer.cameraX));
			stage.view.offset[1] = Renderer2.min(stage.height * 20 - 320 + 20, Renderer2.max(0, Game.textRenderer.startCell[2] * 20 - Game.renderer.cameraY + 20));
			stage.view.scrollCell[0] = stage.view.offset[0] / 20;
			stage.view.scrollCell[1] = stage.view.offset[1] / 20;
			stage.view.viewCells[0] = 16;
			stage.view.viewCells[1] = 20;
			stage.view.cellCount = stage.view.size[0] * stage.view.size[1];
		}
		// Cleared before the hero is spawned, so the request is used once.
		pendingEvent[0] = 0;
		for (int index = 0; index < 20; index++) {
			short[][] slots = Game.playerState.slotIcons;
			slots[index] = new short[16];
			for (int col = 0; col < 16; col++) {
				Game.playerState.slotIcons[index][col] = -1;
			}
		}
		// The hero keeps its current facing; actor 1 is spawned next, then the other actors
		// through refreshActors.
		Game.playerState.spawnActor(pendingEvent[1], pendingEvent[2], Game.playerState.actors[0].facing[0]);
		Game.playerState.clearActor(0);
		Game.playerState.setCommand(0, 8);
		Game.playerState.hero.warpState = Renderer2.newIntArray(0, 8);
		Game.playerState.spawnActorSlot(1);
		{
			boolean refresh;
			if (pendingEvent[3] > 0) {
				refresh = true;
			} else {
				refresh = false;
			}
			refreshActors(refresh);
		}
		Game.playerState.pendingCmd = Renderer2.newIntArray(0, 12);
		// Sprites, the ten pickup slots and all effects are reset so nothing from the previous map
		// is drawn.
		for (int index = 0; index < 35; index++) {
			SpriteSlot slot = Game.playerState.sprites[index];
			slot.data = new short[6];
		}
		for (int index = 0; index < 10; index++) {
			Game.playerState.initSlot(index);
		}
		for (int index = 0; index < 20; index++) {
			Game.playerState.effects[index].type = 0;
		}
		{
			ItemLogic lv = this;
			Game.stageMap.addCell(1, 1);
			int questIndex = Renderer2.shortAt(Game.playerState.party.data, 0);
			int progress = Game.renderer.readValue(Game.playerState.party.data, 2);
			// Quest-dependent map edits apply only with a quest index of zero or more. Maps 23, 26
			// and 32 turn off encounters once their eventData flag is set; otherwise they call
			// abort.
			if (questIndex >= 0) {
				StageMap stage = Game.stageMap;
				switch (stage.view.mapId) {
				case 6:
					if (questIndex <= 4) {
						Game.stageMap.addCell(89, 0);
						if (questIndex <= 4) {
							Game.stageMap.addCell(90, 0);
						}
						if (2 == questIndex) {
							Game.stageMap.addCell(88, 0);
							if (2 == questIndex) {
								Game.stageMap.setCell(1, 14, 141);
							}
						}
					}
					break;
				case 7:
					if (1 == questIndex) {
						Game.stageMap.addCell(89, 0);
					}
					break;
				case 17:
					if (2 != Game.renderer.readValue(QuestData.progress, 9)) {
						for (int index = 0; index < 6; index++) {
							Game.stageMap.setCell(Game.renderer.readValue(QuestData.blockCells[index], 0), Game.renderer.readValue(QuestData.blockCells[index], 1), 34);
						}
					}
					break;
				case 27:
					if (4 == questIndex && progress < 3) {
						Game.stageMap.setCell(17, 11, 145);
						Game.stageMap.setCell(15, 10, 157);
						Game.stageMap.setCell(14, 11, 157);
						Game.stageMap.setCell(15, 13, 157);
						Game.stageMap.setCell(14, 14, 157);
						Game.stageMap.setCell(16, 14, 157);
						stage.view.elapsed = 0;
					}
					break;
				case 34:
					if (4 == questIndex) {
						if (Game.renderer.readValue(Game.playerState.party.data, 3) < 2) {
							Game.stageMap.addCell(90, 0);
						}
					} else if (questIndex > 4) {
						stage.view.noEncounter = true;
					}
					break;
				case 32:
					if (1 <= Renderer2.shortAt(stage.eventData, 3)) {
						stage.view.noEncounter = true;
					} else {
						lv.abort();
					}
					break;
				case 21:
					if (questIndex <= 4) {
						Game.stageMap.clearCell(1, 21, true);
						Game.stageMap.clearCell(1, 24, false);
					}
					break;
				case 38:
					if (questIndex <= 4) {
						Game.stageMap.clearCell(26, 11, true);
						Game.stageMap.clearCell(28, 12, false);
					}
					break;
				case 89:
					if (4 == questIndex) {
						Game.stageMap.clearCell(10, 6, true);
					}
					break;
				case 0:
					if (questIndex <= 4) {
						Game.stageMap.addCell(88, 0);
					}
					break;
				case 35:
					if (questIndex > 4) {
						stage.view.noEncounter = true;
					}
					break;
				case 28:
					if (2 != Game.renderer.readValue(QuestData.progress, 10)) {
						Game.stageMap.addCell(89, 0);
					}
					break;
				case 23:
					if (1 <= Renderer2.shortAt(stage.eventData, 1)) {
						stage.view.noEncounter = true;
					} else {
						lv.abort();
					}
					break;
				case 26:
					if (1 <= Renderer2.shortAt(stage.eventData, 2)) {
						stage.view.noEncounter = true;
					} else {
						lv.abort();
					}
					break;
				case 36:
					if (questIndex > 4) {
						stage.view.noEncounter = true;
					}
					break;
				}
				// A map without encounters uses area index 0.
				if (stage.view.noEncounter) {
					stage.view.counters = 0;
				}
				// opened chests are shown as open tiles
				for (int index = 0; index < 28; index++) {
					// The cell index of each chest is x + y * view width; an opened chest's cell
					// object is set to 83.
					if (Game.renderer.readValue(Data.chestDefs[index], 0) == Game.stageMap.view.mapId && 1 <= Game.renderer.readValue(stage.slotStates, index)) {
						short[] cells = stage.cellObjects;
						cells[Game.renderer.readValue(Data.chestDefs[index], 1) + Game.renderer.readValue(Data.chestDefs[index], 2) * stage.view.size[0]] = (short) 83;
					}
				}
				// Item spots on this map whose flag is 0 or less get object 54 placed on their
				// cell.
				for (int index = 0; index < 20; index++) {
					if (Game.renderer.readValue(QuestData.flags, index) <= 0 && stage.view.mapId == Game.renderer.readValue(QuestData.itemSpots[index], 0)) {
						Game.stageMap.setCell(Game.renderer.readValue(QuestData.itemSpots[index], 1), Game.renderer.readValue(QuestData.itemSpots[index], 2), 54);
					}
				}
			}
		}
		Game.playerState.warpFlag = 0;
		// Maps 23, 26, 32, 34, 35 and 36 start with movement off, but a map without encounters
		// turns it back on below.
		switch (Game.stageMap.view.mapId) {
		default:
			Game.stageMap.view.canMove = true;
			break;
		case 23:
		case 26:
		case 32:
		case 34:
		case 35:
		case 36:
			Game.stageMap.view.canMove = false;
			break;
		}
		// Without encounters, events load with false and an active poison state is cleared;
		// otherwise events load with true.
		if (Game.stageMap.view.noEncounter) {
			Game.stageMap.view.canMove = true;
			Game.playerState.loadEvents(false);
			resetCooldown();
		} else {
			Game.playerState.loadEvents(true);
		}
		// With movement off, every cell object with index 93 to 171 is cleared, so those maps keep
		// none of them.
		if (!Game.stageMap.view.canMove) {
			StageMap stage = Game.stageMap;
			for (int row = 0; row < stage.view.size[1]; row++) {
				for (int col = 0; col < stage.view.size[0]; col++) {
					int cellIndex = col + row * stage.view.size[0];
					int cellType;
					if ((cellType = Game.renderer.readValue(stage.cellObjects, cellIndex) - 1) >= 93 && cellType <= 171) {
						stage.clearCell(col, row, true);
					}
				}
			}
		}
		stallTicks = 0;
		targetType = 0;
		dialogCount = 0;
		banner.active = false;
		banner.step = -1;
		banner.count = 0;
		banner.bonus = 0;
		banner.timer = 0;
		// A load from save also hid the dialog before loading and ends the wait phase here.
		if (fromSave) {
			resetWait();
		}
	}

	/**
	 * Replaces the poison state array when its first entry is 1 or more.
	 */
	static void resetCooldown() {
		if (1 <= Game.playerState.hero.poisonState[0]) {
			Game.playerState.hero.poisonState = Renderer2.newIntArray(0, 12);
		}
	}

	/**
	 * Respawns actor slots 1 to 19 that have a definition index of zero or more. Unless refresh is
	 * true, actors whose definition field 2 is 5, 6 or 7 are skipped and left as they are.
	 */
	static void refreshActors(boolean refresh) {
		for (int index = 1; index < 20; index++) {
			if (Game.playerState.actors[index].cooldown >= 0 && (refresh || 5 != Game.renderer.readValue(Tables.actorDefs[Game.playerState.actors[index].cooldown], 2)
					&& 6 != Game.renderer.readValue(Tables.actorDefs[Game.playerState.actors[index].cooldown], 2) && 7 != Game.renderer.readValue(Tables.actorDefs[Game.playerState.actors[index].cooldown], 2))) {
				Game.playerState.spawnActorSlot(index);
			}
		}
	}

	/**
	 * Marks the stage event as done and sets eventBlocked, which lets update enter the next
	 * pending map without showing message 56; the view's time limit is copied to the stage.
	 */
	private void abort() {
		eventBlocked = true;
		Game.questData.active = false;
		Game.stageMap.addCell(1, 0);
		Game.stageMap.view.eventDone = true;
		Game.stageMap.timeLimit = Game.stageMap.view.timeLimit;
	}

	/**
	 * Routes a key by Game.mode: 13 goes to messages, 14 to handleKey and 22 to the revive menu.
	 * In modes 15, 17, 18 and 20 a handler that returns false sends the game back to mode 14 and
	 * ends the wait; mode 20 resets the wait before changing screen, the others after.
	 */
	final void dispatchKey(int key) {
		switch (Game.mode) {
		case 13:
			Game.messages.onKey(key);
			return;
		case 14:
			handleKey(key);
			return;
		case 15:
			if (!Game.shop.onKeyMain(key)) {
				Game.changeScreen(14, false);
				resetWait();
				return;
			}
			break;
		case 17:
			if (!Game.shop.onKeyList(key)) {
				Game.changeScreen(14, false);
				resetWait();
				return;
			}
			break;
		case 18:
			if (!Game.shop.onKeyShop(key)) {
				Game.changeScreen(14, false);
				resetWait();
				return;
			}
			break;
		case 20:
			if (!Game.tracks.canAccept(key)) {
				resetWait();
				Game.changeScreen(14, false);
				return;
			}
			break;
		case 22:
			handleMenuAction(key);
			break;
		}
	}

	/**
	 * Handles a key on the field in two steps. keyCheck decides whether the key may act given the
	 * hero's state and limits; the switch after it moves the hero, uses hotkey items and skills,
	 * starts attacks or opens screen 20. An active shop message takes every key first. Key -6
	 * passes the gate but matches no action.
	 */
	final void handleKey(int key) {
		if (Game.shop.msgActive != 0) {
			Game.shop.onKeyConfirm(key);
			return;
		}
		boolean proceed;
		keyCheck: {
			// When limits[1] is 8, any key except -6 shows the failure message and does nothing
			// else.
			if (8 == Game.playerState.stats[0].limits[1] && -6 != key) {
				showResult(false);
				proceed = false;
			} else {
				// In states 4, 6, 7, 10, 12, 13 and 14 with limits[0] at 0, a direction key
				// records actionDir (1 to 4) even when the state then blocks the key.
				if (-6 != key) {
					switch (Game.playerState.actors[0].state) {
					case 4:
					case 6:
					case 7:
					case 10:
					case 12:
					case 13:
					case 14:
						if (Game.playerState.stats[0].limits[0] == 0) {
							switch (key) {
							case 54:
							case -4:
								Game.playerState.actionDir = 4;
								break;
							case 52:
							case -3:
								Game.playerState.actionDir = 3;
								break;
							case 56:
							case -2:
								Game.playerState.actionDir = 2;
								break;
							case 50:
							case -1:
								Game.playerState.actionDir = 1;
								break;
							}
						}
						break;
					}
					// States 1 to 5, 7 and 12 to 14 block every key. Other states let keys through
					// unless the state is 6 or limits[0] is 3 or 4.
					stateCheck: switch (Game.playerState.actors[0].state) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 7:
					case 12:
					case 13:
					case 14:
						proceed = false;
						break keyCheck;
					default:
						if (6 != Game.playerState.actors[0].state && 4 != Game.playerState.stats[0].limits[0] && 3 != Game.playerState.stats[0].limits[0]) {
							break;
						}
						// In a limited state, -7 and hotkeys bound to an item slot (type 1) still
						// pass.
						switch (key) {
						case -7:
							proceed = true;
							break keyCheck;
						case 49:
						case 51:
						case 55:
						case 57:
						case 35:
						case 42:
							// assigned action keys stay usable in this state
							for (int index = 0; index < 6; index++) {
								if (actionKeys[index] == key && 1 == Game.playerState.slots[index].type) {
									break stateCheck;
								}
							}
							break;
						}
						// With limits[0] at 3, direction and fire keys increase maxValues[0] by
						// one instead of acting.
						if (3 == Game.playerState.stats[0].limits[0]) {
							switch (key) {
							case -5:
							case -4:
							case -3:
							case -2:
							case -1:
							case 50:
							case 52:
							case 53:
							case 54:
							case 56:
								Game.playerState.stats[0].maxValues[0]++;
								break;
							}
						}
						proceed = false;
						break keyCheck;
					}
				}
				proceed = true;
			}
		}
		if (proceed == false) {
			return;
		}

		// Direction keys move the hero and remember the key in pendingCmd[0], clearing
		// pendingCmd[2].
		switch (key) {
		case -7:
			Game.changeScreen(20, true);
			break;
		case -4:
		case 54:
			Game.playerState.moveActor(0, 4);
			Game.playerState.pendingCmd[0] = key;
			Game.playerState.pendingCmd[2] = 0;
			break;
		case -3:
		case 52:
			Game.playerState.moveActor(0, 3);
			Game.playerState.pendingCmd[0] = key;
			Game.playerState.pendingCmd[2] = 0;
			break;
		case -2:
		case 56:
			Game.playerState.moveActor(0, 2);
			Game.playerState.pendingCmd[0] = key;
			Game.playerState.pendingCmd[2] = 0;
			break;
		case -1:
		case 50:
			Game.playerState.moveActor(0, 1);
			Game.playerState.pendingCmd[0] = key;
			Game.playerState.pendingCmd[2] = 0;
			break;
		case 49:
		case 51:
		case 55:
		case 57:
		case 35:
		case 42:
			// Hotkeys act only while no command is pending. A type 1 slot uses an item through
			// tracks; a type 2 slot casts the skill stored in the roster entry the slot points to.
			if (Game.playerState.pendingCmd[0] == 0) {
				for (int index = 0; index < 6; index++) {
					if (actionKeys[index] == key) {
						int slot = index;
						ItemLogic lv = this;
						if (Game.playerState.slots[slot].type != 0) {
							if (1 == Game.playerState.slots[slot].type) {
								Game.tracks.useItem(Game.playerState.slots[slot].id, 0);
							} else if (2 == Game.playerState.slots[slot].type) {
								PlayerState self = Game.playerState;
								int itemSlot = Game.playerState.slots[slot].id;
								int kind = Game.renderer.readValue(self.roster[itemSlot].data, 1);
								int subKind = Game.renderer.readValue(self.roster[itemSlot].data, 3);
								// Cost is taken from the skill's cost row at subKind - 1.
								int cost = Game.renderer.readValue(Constants.skillCosts[kind], subKind - 1);
								boolean usable;
								skillCheck: {
									skillDone: {
										// Some kinds cure instead of casting: kind 2 clears
										// poison, kind 5 clears silence, and kind 2 without a
										// weapon or kind 6 with warpState above 0 do nothing;
										// these all count as usable and show no highlight.
										switch (kind) {
										case 2:
											if (self.hero.poisonState[0] > 0) {
												self.hero.poisonState = Renderer2.newIntArray(0, 12);
												Game.textRenderer.showFlash(2, 0, 16777215, -16777216, 0, 0, true);
												break skillDone;
											}
											if (self.actors[0].weaponType == 0) {
												break skillDone;
											}
											break;
										case 5:
											if (1 <= self.hero.silenceState[0]) {
												self.hero.silenceState = Renderer2.newIntArray(0, 8);
												Game.textRenderer.showFlash(2, 0, 16777215, -16777216, 0, 0, true);
												break skillDone;
											}
											break;
										case 6:
											if (self.hero.warpState[0] <= 0) {
												break;
											}
											break skillDone;
										}
										// Casting is allowed only on encounter maps, except kind
										// 5. Kind 3 needs weapon type 2. A skill still cooling
										// down does nothing but is not marked as failed; too
										// little mp shows a text and marks failure.
										if (!Game.stageMap.view.noEncounter || 5 == kind) {
											if (3 == kind && 2 != self.actors[0].weaponType) {
												Game.textRenderer.showText("\u4f60\u73b0\u5728\u7684\u6b66\u5668\u4e0d\u80fd\u4f7f\u7528\uff01", 13);
												usable = false;
												break skillCheck;
											}
											if (self.roster[itemSlot].cooldown[0] <= 0) {
												if (self.stats[0].mp < cost) {
													Game.textRenderer.showText("\u6c14\u529b\u4e0d\u8db3\uff01", 13);
													usable = false;
													break skillCheck;
												}
												// The hero stops, mp is paid and the cooldown
												// restarts from its full length.
												self.actors[0].moveDelta[0] = 0;
												self.actors[0].moveDelta[1] = 0;
												self.stats[0].mp -= cost;
												self.roster[itemSlot].cooldown[0] = self.roster[itemSlot].cooldown[1];
												switch (kind) {
												case 3:
												case 4:
												case 8:
												case 9:
													self.refreshStats(false);
													Game.textRenderer.showFlash(1, 0, 0, -16777216, 0, 0, true);
													if (9 == kind) {
														// build a grid of cell pairs and shuffle them
														int puzzle = PlayerState.itemIndex(subKind);
														int swaps = Game.renderer.readValue(Tables.puzzleDefs[puzzle], 0);
														self.randomPairs = new short[50];
														int cols = Game.renderer.readValue(Tables.puzzleDefs[puzzle], 1);
														int rows = Game.renderer.readValue(Tables.puzzleDefs[puzzle], 2);
														for (int row = 0; row < rows; row++) {
															for (int col = 0; col < cols; col++) {
																self.randomPairs[row * cols + col << 1] = (short) col;
																self.randomPairs[(row * cols + col << 1) + 1] = (short) row;
															}
														}
														for (int swap = 0; swap < swaps; swap++) {
															int first = Game.renderer.randomInRange(0, swaps) << 1;
															int second = Game.renderer.randomInRange(0, swaps) << 1;
															int saved = Game.renderer.readValue(self.randomPairs, first);
															self.randomPairs[first] = (short) Game.renderer.readValue(self.randomPairs, second);
															self.randomPairs[second] = (short) saved;
															saved = Game.renderer.readValue(self.randomPairs, first + 1);
															self.randomPairs[first + 1] = (short) Game.renderer.readValue(self.randomPairs, second + 1);
															self.randomPairs[second + 1] = (short) saved;
														}
													}
													break;
												case 7:
													int dirIndex;
													int shots;
													// Projectile direction index is (facing - 1) * 2 for
													// subKind 1 with one shot. subKind 2 fires two shots
													// starting from the even direction of the facing's
													// axis: facing 3 and 4 both start at index 4. Other
													// subKinds fire four shots from index 0.
													switch (subKind) {
													case 1:
														dirIndex = self.actors[0].facing[0] - 1 << 1;
														shots = 1;
														break;
													case 2:
														dirIndex = self.actors[0].facing[0] - 1 - (self.actors[0].facing[0] % 2 == 0 ? 1 : 0) << 1;
														shots = 2;
														break;
													default:
														dirIndex = 0;
														shots = 4;
														break;
													}
													for (int shot = 0; shot < shots; shot++) {
														self.spawnProjectile(3, self.actors[0].pos[0] + Renderer2.shortAt(Tables.projectileOffsets[2], dirIndex), self.actors[0].pos[1]
																+ Renderer2.shortAt(Tables.projectileOffsets[2], dirIndex + 1), Renderer2.shortAt(Tables.projectileDirs, dirIndex), Renderer2.shortAt(
																		Tables.projectileDirs, dirIndex + 1), subKind, self.stats[0].power);
														dirIndex += 2;
													}
													break;
												case 10:
													self.refreshStats(false);
													Game.textRenderer.showFlash(1, 0, 0, -16777216, 0, 0, true);
													break;
												}
												// Every kind except 7 enters the cast state with
												// command 13; a kind flagged 1 in skillFlags also
												// requests curMode 2 for the next update.
												if (7 != kind) {
													self.hero.castState[0] = kind;
													self.hero.castState[2] = subKind;
													self.setCommand(0, 13);
												}
												if (1 == Game.renderer.readValue(Constants.skillFlags, kind)) {
													self.nextMode = 2;
												}
											}
										}
									}
									usable = true;
								}
								// A failed use flashes the slot's box for four frames in drawHud.
								if (usable == false) {
									lv.highlight.active = true;
									lv.highlight.index = slot;
									lv.highlight.frame = 0;
								}
							}
						}
					}
				}
			}
			break;
		case -5:
		case 53:
			// With a weapon, a fire press in state 8 is stored as pending, and a press in state 10
			// advances comboStep when it equals the current attackStep.
			if (Game.playerState.actors[0].weaponType != 0) {
				if (8 == Game.playerState.actors[0].state) {
					Game.playerState.pendingCmd[0] = key;
					Game.playerState.pendingCmd[2] = 0;
					return;
				}
				if (Game.playerState.actors[0].state == 10 && comboStep == Game.playerState.actors[0].attackStep) {
					comboStep++;
					return;
				}
			}
			break;
		// When no fire press is pending, the keys are reset. A pending fire press starts command
		// 12 if confirmPending is set; otherwise, in state 8 with a weapon and pendingCmd[2] below
		// 3, it starts the command 10 attack.
		case 48:
			if (-5 != Game.playerState.pendingCmd[0] && 53 != Game.playerState.pendingCmd[0]) {
				Game.resetKeys(true);
			} else if (confirmPending) {
				Game.playerState.setCommand(0, 12);
				Game.playerState.attackTimer = 0;
				comboStep = 0;
				confirmPending = false;
			} else {
				if (Game.playerState.pendingCmd[2] < 3 && Game.playerState.actors[0].weaponType > 0 && Game.playerState.actors[0].state == 8) {
					Game.playerState.setCommand(0, 10);
					Game.playerState.actors[0].attackStep = 0;
					Game.playerState.attackTimer = 0;
					comboStep = 0;
				}
				Game.resetKeys(true);
			}
			// A remembered direction key becomes direction 1 to 4 in pendingCmd[1]; pendingCmd[2]
			// is set to 3 and the pending key is cleared.
			switch (Game.playerState.pendingCmd[0]) {
			case 50:
			case -1:
				Game.playerState.pendingCmd[1] = 1;
				break;
			case 56:
			case -2:
				Game.playerState.pendingCmd[1] = 2;
				break;
			case 52:
			case -3:
				Game.playerState.pendingCmd[1] = 3;
				break;
			case 54:
			case -4:
				Game.playerState.pendingCmd[1] = 4;
				break;
			}
			Game.playerState.pendingCmd[2] = 3;
			Game.playerState.pendingCmd[0] = 0;
			// In state 9 the saved facing, if any, is restored and cleared before the hero is
			// stopped.
			if (9 == Game.playerState.actors[0].state) {
				if (Game.playerState.actors[0].savedFacing[0] != 0) {
					Game.playerState.actors[0].facing[0] = Game.playerState.actors[0].savedFacing[0];
					Game.playerState.actors[0].savedFacing[0] = 0;
				}
				Game.playerState.moveActor(0, 0);
			}
			Game.playerState.actionDir = 0;
			break;
		}

	}

	/**
	 * Pointer handler for the two buttons at x 75, y 89 and 111, each 89 by 20. A tap on the
	 * selected button confirms it through handleMenuAction(-5); a tap on the other one only
	 * selects it, and a miss does nothing.
	 */
	final void selectMenu(int key, int value) {
		int index;
		for (index = 0; index < 2; index++) {
			if (Game.isButtonHit(75, 89 + index * 22, 89, 20, key, value)) {
				break;
			}
		}
		if (index == 2) {
			return;
		}
		if (Game.shop.craftSelect == index) {
			handleMenuAction(-5);
		} else {
			Game.shop.craftSelect = index;
		}
	}

	/**
	 * Key handler for the two-entry revive menu. An open shop message or confirmation takes the
	 * key first. Up and down both toggle between entries 0 and 1. Confirm on entry 0 opens
	 * confirmation mode 2 with its prompt; on entry 1 it switches to canvas 0 and screen 1.
	 */
	static private void handleMenuAction(int key) {
		if (Game.shop.msgActive != 0) {
			Game.shop.onKeyConfirm(key);
			return;
		}
		if (Game.shop.confirmMode != 0) {
			Game.shop.handleCraftKey(key);
			return;
		}
		switch (key) {
		case 56:
		case -2:
			Game.shop.craftSelect = (Game.shop.craftSelect + 1) % 2;
			break;
		case 50:
		case -1:
			Game.shop.craftSelect = (Game.shop.craftSelect + 1) % 2;
			break;
		case 53:
		case -5:
			switch (Game.shop.craftSelect) {
			case 0:
				Game.shop.confirmText = "\u82b1\u8d39100\u91d1\u3002\u8981\u590d\u6d3b\u5417\uff1f";
				Game.shop.confirmMode = 2;
				Game.shop.confirmSel = 0;
				break;
			case 1:
				Game.renderer.setCanvas(0);
				Game.switchScreen(1, 6, true);
				break;
			}
			break;
		}
	}

	/**
	 * Opens the list screen with shop type 0 for the group whose category id equals the current
	 * map id; when none of the five matches, only shopType changes.
	 */
	static void openWeaponTab() {
		Game.shop.shopType = 0;
		for (int index = 0; index < 5; index++) {
			if (Game.renderer.readValue(Game.shop.categoryIds, index) == Game.stageMap.view.mapId) {
				Game.shop.slotGroup = index;
				Game.changeScreen(17, true);
				return;
			}
		}
	}

	/**
	 * Same as openWeaponTab with shop type 1 and the four ids in iconIdsA.
	 */
	static void openArmorTab() {
		Game.shop.shopType = 1;
		for (int index = 0; index < 4; index++) {
			if (Game.renderer.readValue(Game.shop.iconIdsA, index) == Game.stageMap.view.mapId) {
				Game.shop.slotGroup = index;
				Game.changeScreen(17, true);
				return;
			}
		}
	}

	/**
	 * Same as openWeaponTab with shop type 2 and the five ids in iconIdsB.
	 */
	static void openItemTab() {
		Game.shop.shopType = 2;
		for (int index = 0; index < 5; index++) {
			if (Game.renderer.readValue(Game.shop.iconIdsB, index) == Game.stageMap.view.mapId) {
				Game.shop.slotGroup = index;
				Game.changeScreen(17, true);
				return;
			}
		}
	}

	/**
	 * Draws in map coordinates: the view offset is subtracted, and the clip is reset to the full
	 * 240 by 320 screen before each draw.
	 */
	static void drawImage(Image image, int x, int y, int transform, short[] frame) {
		Renderer2.setClipRect(0, 0, 240, 320);
		Game.renderer.drawRegion(image, x - Game.stageMap.view.offset[0], y - Game.stageMap.view.offset[1], 20, transform, frame);
	}

	/**
	 * Advances the current main quest when questId matches its type and the quest is not yet
	 * complete (party data[1] of 0 or less). Type 2 counts matching values and marks the quest
	 * complete at the target count. Type 4 matches the map and value 88 + field 2 - 1, so field 2
	 * of 2 needs 89. Returns true only when quest 0 completes, or when type 4 matches in Game.mode
	 * 13.
	 */
	static boolean advanceQuest(int questId, int value) {
		boolean done = false;
		int questIndex = Renderer2.shortAt(Game.playerState.party.data, 0);
		int progress = Game.renderer.readValue(Game.playerState.party.data, 2);
		if (questIndex >= 0 && Game.renderer.readValue(Game.playerState.party.data, 1) <= 0 && questId == Game.renderer.readValue(QuestData.mainQuests[questIndex], 0)) {
			switch (questId) {
			case 2:
				if (Game.renderer.readValue(QuestData.mainQuests[questIndex], 1) == value) {
					progress++;
					Game.playerState.party.data[2] = (short) progress;
					if (progress >= Game.renderer.readValue(QuestData.mainQuests[questIndex], 2)) {
						Game.playerState.party.data[1] = (short) 1;
						if (questIndex == 0) {
							Game.messages.showMessage(2, 2);
							done = true;
						}
					}
				}
				break;
			case 4:
				if (Game.renderer.readValue(QuestData.mainQuests[questIndex], 1) == Game.stageMap.view.mapId && 88 + Game.renderer.readValue(QuestData.mainQuests[questIndex], 2) - 1 == value) {
					switch (questIndex) {
					case 1:
						Game.messages.showMessage(4, 4);
						break;
					case 3:
						Game.messages.showMessage(6, 6);
						break;
					case 4:
						Game.messages.showMessage(12, 12);
						break;
					}
					if (13 == Game.mode) {
						done = true;
					}
				}
				break;
			}
		}
		return done;
	}

	/**
	 * Item ids listed here make addStackedItem also pass the pickup to applyItemEffect.
	 */
	static boolean isSpecialTile(int type) {
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 19:
		case 32:
		case 34:
		case 45:
		case 46:
		case 54:
		case 56:
		case 61:
		case 62:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Updates collection side quests in the quest list. An entry matches when its kind is below
	 * 11, the side quest has type 1 and its target item equals itemId. A positive amount adds to
	 * an unfinished count, capped at the limit in field 8; reaching the limit marks it complete.
	 * Example: count 3 plus 4 with limit 5 stores 5. A zero or negative amount recounts through
	 * the shop and reopens the entry when the new count is below the limit. Returns true when any
	 * entry completed in this call.
	 */
	static boolean applyItemEffect(int source, int itemId, int amount) {
		if (Game.playerState.slotCount == 0) {
			return false;
		}
		boolean done = false;
		for (int index = 0; index < Game.playerState.slotCount; index++) {
			int kind;
			if ((kind = Game.renderer.readValue(Game.playerState.questList[index].data, 0)) >= 0 && kind < 11
					&& 1 == Game.renderer.readValue(QuestData.sideQuests[kind], 0) && itemId == Game.renderer.readValue(QuestData.sideQuests[kind], 7)) {
				if (amount > 0) {
					if (Game.renderer.readValue(Game.playerState.questList[index].data, 1) <= 0) {
						int limit = Game.renderer.readValue(QuestData.sideQuests[kind], 8);
						int current;
						int next;
						if ((next = (current = Game.renderer.readValue(Game.playerState.questList[index].data, 2)) + amount) >= limit) {
							next = limit;
							done = true;
							Game.playerState.questList[index].data[1] = (short) 1;
							Game.renderer.appendText(Game.playerState.statusText, "\u7ed3\u675f");
						} else {
							String text = Renderer2.formatTriple("/", next, limit);
							Game.renderer.appendText(Game.playerState.statusText, text);
						}
						Game.playerState.questList[index].data[2] = (short) next;
					}
				} else {
					int limit = Game.renderer.readValue(QuestData.sideQuests[kind], 8);
					Game.shop.showItemResult2(itemId);
					if (Game.shop.tileCount < limit) {
						Game.playerState.questList[index].data[1] = (short) 0;
						Game.playerState.questList[index].data[2] = (short) Game.shop.tileCount;
					}
				}
			}
		}
		return done;
	}

	/**
	 * Returns the side quest (0 to 10) whose start cell is (x, y) on the current map, or index +
	 * 11 when a type 3 quest's second cell matches. A quest with a prerequisite (field 1 of zero
	 * or more) is available only when that quest's progress equals field 2; one without is
	 * available unless field 2 is 2 and its own progress is 2. Returns -1 when nothing matches.
	 */
	static int findActiveRecipe(int x, int y) {
		for (int index = 0; index < 11; index++) {
			int kindA = Renderer2.shortAt(QuestData.sideQuests[index], 1);
			int need = Game.renderer.readValue(QuestData.sideQuests[index], 2);
			if (kindA < 0 ? 2 != need || 2 != Game.renderer.readValue(QuestData.progress, index) : Game.renderer.readValue(QuestData.progress, kindA) == need) {
				if (Game.stageMap.view.mapId == Game.renderer.readValue(QuestData.sideQuests[index], 3) && x == Game.renderer.readValue(QuestData.sideQuests[index], 4)
						&& y == Game.renderer.readValue(QuestData.sideQuests[index], 5)) {
					return index;
				}
				if ((kindA >= 0 || 1 != need || 2 != Game.renderer.readValue(QuestData.progress, index)) && 3 == Game.renderer.readValue(QuestData.sideQuests[index], 0)
						&& Game.stageMap.view.mapId == Game.renderer.readValue(QuestData.sideQuests[index], 7) && x == Game.renderer.readValue(QuestData.sideQuests[index], 8)
						&& y == Game.renderer.readValue(QuestData.sideQuests[index], 9)) {
					return index + 11;
				}
			}
		}
		return -1;
	}

	/**
	 * Finds the first quest list entry for the given side quest and returns whether its complete
	 * flag, data[1], is above 0; a missing entry or a negative index gives false.
	 */
	static boolean hasQuestProgress(int index) {
		if (index < 0) {
			return false;
		}
		for (int slot = 0; slot < Game.playerState.slotCount; slot++) {
			if (index == Game.renderer.readValue(Game.playerState.questList[slot].data, 0)) {
				boolean active;
				if (Game.renderer.readValue(Game.playerState.questList[slot].data, 1) > 0) {
					active = true;
				} else {
					active = false;
				}
				return active;
			}
		}
		return false;
	}

	/**
	 * Sets the hero's action and shows a 26-frame shop message; the argument only picks which of
	 * the two texts appears.
	 */
	static void showResult(boolean success) {
		Game.playerState.setAction(0, 1, 0);
		Game.shop.message = success ? "\u6210\u529f" : "\u5931\u8d25";
		Game.shop.msgActive = 1;
		Game.shop.msgTimer = 0;
		Game.shop.msgDuration = 26;
	}

	/**
	 * Adds a character to party slot 0 to 5 when fewer than 20 are in it, built from the equipDefs
	 * entry chosen by amount. characterSlots holds the next free index of that roster. The 14
	 * definition values go to data[3] to data[16], and data[2] copies data[9], which is definition
	 * value 6.
	 */
	final boolean recruitCharacter(int slotIndex, int amount) {
		if (slotIndex >= 0 && slotIndex < 6 && amount > 0) {
			if (Game.playerState.characterSlots[slotIndex] >= 20) {
				return false;
			}
			// characters must point at the slot's roster before the entry is written.
			selectPartyList(slotIndex);
			Character character = Game.playerState.characters[Game.playerState.characterSlots[slotIndex]];
			character.data = new short[17];
			Game.playerState.characters[Game.playerState.characterSlots[slotIndex]].level = Constants.equipIcons[slotIndex][amount] >> 1;
			for (int index = 0; index < 14; index++) {
				Game.playerState.characters[Game.playerState.characterSlots[slotIndex]].data[index + 3] = Constants.equipDefs[slotIndex][amount][index];
			}
			Game.playerState.characters[Game.playerState.characterSlots[slotIndex]].data[0] = (short) amount;
			Game.playerState.characters[Game.playerState.characterSlots[slotIndex]].data[1] = (short) 1;
			Game.playerState.characters[Game.playerState.characterSlots[slotIndex]].data[2] = (short) Game.renderer.readValue(Game.playerState.characters[Game.playerState.characterSlots[slotIndex]].data, 9);
			Game.playerState.characterSlots[slotIndex]++;
			return true;
		}
		return false;
	}

	/**
	 * Points playerState.characters at the roster for slots 0 to 5; any other index leaves it
	 * unchanged.
	 */
	static void selectPartyList(int slotIndex) {
		switch (slotIndex) {
		case 0:
			Game.playerState.characters = new Character[Game.playerState.roster0.length];
			Game.playerState.characters = Game.playerState.roster0;
			return;
		case 1:
			Game.playerState.characters = new Character[Game.playerState.roster1.length];
			Game.playerState.characters = Game.playerState.roster1;
			return;
		case 2:
			Game.playerState.characters = new Character[Game.playerState.roster2.length];
			Game.playerState.characters = Game.playerState.roster2;
			return;
		case 3:
			Game.playerState.characters = new Character[Game.playerState.roster3.length];
			Game.playerState.characters = Game.playerState.roster3;
			return;
		case 4:
			Game.playerState.characters = new Character[Game.playerState.roster4.length];
			Game.playerState.characters = Game.playerState.roster4;
			return;
		case 5:
			Game.playerState.characters = new Character[Game.playerState.roster5.length];
			Game.playerState.characters = Game.playerState.roster5;
			break;
		}
	}

	/**
	 * An item slot is free when its data[0] is 0; 40 slots are checked.
	 */
	static boolean hasFreeSlot() {
		for (int index = 0; index < 40; index++) {
			if (Game.renderer.readValue(Game.playerState.pendingItems[index].data, 0) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds count of item 1 to 62. Items whose definition field 1 is at least 1 first top up
	 * existing stacks to 200. Example: a stack at 190 plus 25 reaches 200 and leaves 15 for the
	 * next matching stack or a new slot. Other items go whole into one new slot. Returns false
	 * when a new slot is needed and none is free, though stacks already topped up keep their
	 * additions.
	 */
	final boolean addStackedItem(int itemId, int count) {
		if (itemId > 0 && itemId <= 62 && count > 0) {
			int remaining = count;
			// fill existing stacks up to 200 first
			if (1 <= Game.renderer.readValue(Constants.itemDefs[itemId], 1)) {
				for (int index = 0; index < 40; index++) {
					int current;
					if (itemId == Game.renderer.readValue(Game.playerState.pendingItems[index].data, 1) && (current = Game.renderer.readValue(Game.playerState.pendingItems[index].data, 3)) < 200) {
						int total;
						if ((total = current + remaining) > 200) {
							remaining = total - 200;
							total = 200;
						} else {
							remaining = 0;
						}
						Game.playerState.pendingItems[index].data[3] = (short) total;
					}
					if (remaining == 0) {
						break;
					}
				}
			}
			if (remaining > 0) {
				int index;
				for (index = 0; index < 40; index++) {
					if (Game.renderer.readValue(Game.playerState.pendingItems[index].data, 0) == 0) {
						break;
					}
				}
				if (index >= 40) {
					return false;
				}
				Game.playerState.pendingItems[index].iconId = Constants.itemIcons[itemId] >> 1;
				Game.playerState.pendingItems[index].cooldown[0] = Game.renderer.readValue(Constants.itemDefs[itemId], 1);
				Game.playerState.pendingItems[index].cooldown[1] = Game.renderer.readValue(Constants.itemDefs[itemId], 2);
				Game.playerState.pendingItems[index].data[0] = (short) 1;
				Game.playerState.pendingItems[index].data[1] = (short) itemId;
				Game.playerState.pendingItems[index].data[2] = (short) Game.renderer.readValue(Constants.itemDefs[itemId], 0);
				Game.playerState.pendingItems[index].data[3] = (short) remaining;
			}
			// Listed items also update collection quests with the full count.
			if (isSpecialTile(itemId)) {
				applyItemEffect(1, itemId, count);
			}
			return true;
		}
		return false;
	}

	/**
	 * Adds skill 1 to 12 as a roster entry of type 2 while the roster has fewer than 12 entries;
	 * other ids and a full roster do nothing.
	 */
	static void addEquipment(int slotIndex) {
		if (slotIndex > 0 && slotIndex <= 12) {
			if (Game.playerState.rosterCount >= 12) {
				return;
			}
			Game.playerState.roster[Game.playerState.rosterCount].iconId = 0;
			Game.playerState.roster[Game.playerState.rosterCount].cooldown[0] = 0;
			Game.playerState.roster[Game.playerState.rosterCount].cooldown[1] = 0;
			Game.playerState.roster[Game.playerState.rosterCount].data[0] = (short) 2;
			Game.playerState.roster[Game.playerState.rosterCount].data[1] = (short) slotIndex;
			Game.playerState.roster[Game.playerState.rosterCount].data[2] = (short) Game.renderer.readValue(Constants.skillDefs[slotIndex], 0);
			Game.playerState.roster[Game.playerState.rosterCount].data[3] = (short) 0;
			Game.playerState.rosterCount++;
			return;
		}
	}

	/**
	 * Queues a line of text; a full queue of five drops it. Adding to an empty queue restarts the
	 * timer so the line gets its whole duration.
	 */
	final void showText(String text, int duration) {
		if (dialogCount >= 5) {
			return;
		}
		DialogLine line = dialogLines[dialogCount];
		line.text = text;
		dialogLines[dialogCount].time = duration;
		if (dialogCount == 0) {
			dialogTimer = 0;
		}
		dialogCount++;
	}

	private void drawDialog() {
		Game.setPaint(0);
		Game.renderer.drawBox(0, 30, 240, 60, Integer.MIN_VALUE, 0);
		Game.setFontColor(16777215);
		TextRenderer.drawCentered(dialogLines[0].text, 120, 35, 17);
		if (targetType <= 0) {
			dialogTimer++;
			if (dialogTimer >= dialogLines[0].time) {
				// drop the first line and shift the queue up
				dialogCount--;
				dialogTimer = 0;
				for (int index = 0; index < dialogCount; index++) {
					DialogLine line = dialogLines[index];
					line.text = dialogLines[index + 1].text;
					dialogLines[index].time = dialogLines[index + 1].time;
				}
				return;
			}
		}
	}

	/**
	 * Stores an overlay request for the next update. A pending 1 overlay with alpha 0 also
	 * advances warpFlag: from 0 it becomes 2 when fromFlag is true, else 1; from 1 it becomes 3;
	 * higher values rise by one. update then drains the flag back to 0, hiding pickups meanwhile.
	 */
	final void setDrawParams(int pending, int kind, int color, int alpha, int width, int unused, boolean fromFlag) {
		renderer.pending = pending;
		renderer.kind = kind;
		renderer.color = color;
		renderer.alpha = alpha;
		renderer.width = width;
		if (alpha == 0 && 1 == pending) {
			if (Game.playerState.warpFlag == 0) {
				if (fromFlag) {
					Game.playerState.warpFlag = 2;
					return;
				}
				Game.playerState.warpFlag = 1;
				return;
			}
			if (1 == Game.playerState.warpFlag) {
				Game.playerState.warpFlag = 3;
				return;
			}
			Game.playerState.warpFlag++;
		}
	}

	/**
	 * Draws the pending overlay once and clears the request. Color 109 is replaced by 0xFF0000.
	 * Alpha codes 0, 1, 2 and 3 become the top-byte values 0xFF000000, 0xC0000000, 0x80000000 and
	 * 0x40000000. Kind 0 covers the screen; other kinds fill a full-height column centred on the
	 * screen, so width 60 starts at x 90.
	 */
	private void drawPending() {
		if (renderer.color == 109) {
			renderer.color = 16711680;
		}
		Game.setPaint(renderer.color);
		if (renderer.alpha == 0) {
			renderer.alpha = -16777216;
		} else if (renderer.alpha == 3) {
			renderer.alpha = 1073741824;
		} else if (renderer.alpha == 2) {
			renderer.alpha = Integer.MIN_VALUE;
		} else if (renderer.alpha == 1) {
			renderer.alpha = -1073741824;
		}
		if (renderer.kind == 0) {
			Game.renderer.drawBox(0, 0, 240, 320, renderer.alpha, renderer.color);
		} else {
			Game.renderer.fillRectBox(240 / 2 - (renderer.width >> 1), 0, renderer.width, 320);
		}
		renderer.pending = 0;
	}

	/**
	 * Ends the wait phase started by tickWait and switches back to canvas 1.
	 */
	final void resetWait() {
		waitPhase = 0;
		waitTicks = 0;
		if (!eventBlocked && 4 == Game.stageMap.view.eventCount) {
			boolean q = Game.stageMap.view.noEncounter;
		}
		Game.renderer.setCanvas(1);
	}

	/**
	 * Keeps the largest value seen; an equal value is stored again.
	 */
	final void raiseHighWater(int value) {
		if (value >= highWater) {
			highWater = value;
		}
	}
}

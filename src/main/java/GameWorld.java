import javax.microedition.lcdui.Image;

/**
 * Holds the whole combat world in fixed pools: slots 0 and 1 of actors are the player and the
 * clone, monsters use slots 2 to 19, plus 35 projectile, 20 effect and 10 drop slots.
 */
final class GameWorld {
	int[] counters = new int[7];
	private short[] spriteData;
	private short[] spriteInfo;
	short[] animationInfo;
	private short[] animationData;
	BattleData player = new BattleData(this);
	TileSet[] weaponBag = new TileSet[20];
	TileSet[] armorBag = new TileSet[20];
	TileSet[] helmetBag = new TileSet[20];
	TileSet[] glovesBag = new TileSet[20];
	TileSet[] bootsBag = new TileSet[20];
	TileSet[] accessoryBag = new TileSet[20];
	TileSet[] equippedBag;
	SaveSlot[] skillBook = new SaveSlot[40];
	SaveSlot[] skills = new SaveSlot[12];
	PointPair[] weapons = new PointPair[6];
	ActorStats[] actorStats = new ActorStats[20];
	PlayerState[] actors = new PlayerState[20];
	private ObjectState[] pushChain = new ObjectState[20];
	HeroState reviveData = new HeroState(this);
	HeroState[] trails = new HeroState[20];
	MapState[] effectSlots = new MapState[20];
	UnitState[] projectiles = new UnitState[35];
	private ItemState[] drops = new ItemState[10];
	int[] inputState = new int[3];
	int phase;
	int mode;
	int targetSlot;
	int pendingAction;
	int pendingDir;
	int[] levelCounts = new int[6];
	int skillCount;
	int spawnTimer;
	/**
	 * One list of actor indices per view row, 21 rows; a list ends at the first negative entry,
	 * and canPlace and registerInGrid only use rows 0 to 15.
	 */
	short[][] rowActors = new short[21][];
	int comboIndex;
	private int pierceCount;
	private int pushed;
	private int flipMode;
	int nextState;
	String message;
	short[] pathData;
	private int firstOrb;
	private int[] angles = new int[5];
	private int[] orbitCenter = new int[2];
	private int spriteBank;
	private int spriteImage;

	public GameWorld() {
		// Each resource file is a run of little-endian shorts. The arrays get one element per
		// byte, so their upper half stays zero and only the first length/2 entries hold data.
		byte[] spriteBytes = core.renderer.loadResourceBytes("SPriteData.dat");
		spriteData = new short[spriteBytes.length];
		for (int index = 0; index < spriteBytes.length / 2; index++) {
			spriteData[index] = Renderer2.readShortLE(spriteBytes, index << 1);
		}
		byte[] infoBytes = core.renderer.loadResourceBytes("SPriteInfo.dat");
		spriteInfo = new short[infoBytes.length];
		for (int index = 0; index < infoBytes.length / 2; index++) {
			spriteInfo[index] = Renderer2.readShortLE(infoBytes, index << 1);
		}
		byte[] animBytes = core.renderer.loadResourceBytes("AnimationInfo.dat");
		animationInfo = new short[animBytes.length];
		for (int index = 0; index < animBytes.length / 2; index++) {
			animationInfo[index] = Renderer2.readShortLE(animBytes, index << 1);
		}
		byte[] animDataBytes = core.renderer.loadResourceBytes("AnimationData.dat");
		animationData = new short[animDataBytes.length];
		for (int index = 0; index < animDataBytes.length / 2; index++) {
			animationData[index] = Renderer2.readShortLE(animDataBytes, index << 1);
		}
		for (int index = 0; index < 20; index++) {
			weaponBag[index] = new TileSet();
			armorBag[index] = new TileSet();
			helmetBag[index] = new TileSet();
			glovesBag[index] = new TileSet();
			bootsBag[index] = new TileSet();
			accessoryBag[index] = new TileSet();
		}
		for (int index = 0; index < 40; index++) {
			skillBook[index] = new SaveSlot();
		}
		for (int index = 0; index < 12; index++) {
			skills[index] = new SaveSlot();
		}
		for (int index = 0; index < 6; index++) {
			weapons[index] = new PointPair(this);
		}
		for (int index = 0; index < 20; index++) {
			actorStats[index] = new ActorStats(this);
			actors[index] = new PlayerState(this);
			pushChain[index] = new ObjectState(this);
		}
		for (int index = 0; index < 20; index++) {
			trails[index] = new HeroState(this);
		}
		for (int index = 0; index < 20; index++) {
			effectSlots[index] = new MapState(this);
		}
		for (int index = 0; index < 35; index++) {
			projectiles[index] = new UnitState(this);
		}
		for (int index = 0; index < 10; index++) {
			drops[index] = new ItemState(this);
		}
	}

	/**
	 * Returns a slot to the free state (state 0, type -1) with fresh arrays, so no position,
	 * velocity or status can carry over to the next actor spawned there.
	 */
	final void resetActor(int actorIdx) {
		actors[actorIdx].state = 0;
		actors[actorIdx].type = -1;
		actors[actorIdx].pos = Renderer2.newIntArray(0, 8);
		actors[actorIdx].box = Renderer2.newIntArray(0, 16);
		actors[actorIdx].velocity = Renderer2.newIntArray(0, 8);
		actors[actorIdx].facing = Renderer2.newIntArray(0, 8);
		actors[actorIdx].detour = Renderer2.newIntArray(0, 8);
		actors[actorIdx].timer = 0;
		actors[actorIdx].phase = 0;
		actors[actorIdx].frame = 0;
		actors[actorIdx].home = Renderer2.newIntArray(0, 8);
		actors[actorIdx].aiMode = 0;
		actors[actorIdx].cooldown = 0;
		actors[actorIdx].weaponLevel = 0;
		actors[actorIdx].hitState = 0;
		actors[actorIdx].hitTimer = 0;
		actorStats[actorIdx].level = 0;
		actorStats[actorIdx].hp = 0;
		actorStats[actorIdx].maxHp = 0;
		actorStats[actorIdx].attack = 0;
		actorStats[actorIdx].defense = 0;
		actorStats[actorIdx].elementAttack = 0;
		actorStats[actorIdx].elementDefense = 0;
		actorStats[actorIdx].accuracy = 0;
		actorStats[actorIdx].statuses = Renderer2.newIntArray(0, 8);
		actorStats[actorIdx].statusTimers = Renderer2.newIntArray(0, 8);
	}

	/**
	 * Sets one status slot, but never for actors whose skill table class byte is 4, 5, 6 or 7; for
	 * those the call does nothing.
	 */
	final void setStatus(int actorIdx, int slot, int status) {
		if (6 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 7 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 5 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 4 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)) {
			int allowed = 1;
			if (status != 0) {
				switch (slot) {
				case 0:
					// While slot 0 holds status 3, only another 3 may replace it; clearing it with
					// 0 is handled below.
					if (3 == actorStats[actorIdx].statuses[0] && 3 != status) {
						allowed = 0;
					}
					if (6 == actorStats[actorIdx].statuses[1] && 3 == status) {
						allowed = 0;
					}
					break;
				case 1:
					if (7 == actorStats[actorIdx].statuses[1] || 8 == actorStats[actorIdx].statuses[1]) {
						allowed = 0;
					}
					// Putting status 6 on an actor with status 3 in slot 0 clears slot 0 instead.
					if (3 == actorStats[actorIdx].statuses[0] && 6 == status) {
						slot = 0;
						status = 0;
					}
					break;
				default:
					break;
				}
			}
			if (allowed != 0) {
				// Clearing status 3 from slot 0 plays effect 11 at the actor's position.
				if (3 == actorStats[actorIdx].statuses[0] && slot == 0 && status == 0) {
					addEffect(11, actors[actorIdx].pos[0], actors[actorIdx].pos[1], -1, 3);
				}
				actorStats[actorIdx].statuses[slot] = status;
				actorStats[actorIdx].statusTimers[slot] = 0;
			}
			return;
		}
	}

	/**
	 * Changes an actor's state and resets its frame. A dead actor (hp 0 or less) keeps its state
	 * unless the new state is 1, it is mid-hit, or its class byte is 5, 6 or 7.
	 */
	final void setState(int actorIdx, int state) {
		if (actorStats[actorIdx].hp <= 0
				&& 6 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 7 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 5 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 1 != state && actors[actorIdx].hitState == 0) {
			return;
		}
		actors[actorIdx].state = state;
		actors[actorIdx].frame = 0;
		// These states stand still, so any velocity left over from walking is cleared.
		if (2 == state || 3 == state || 4 == state || 5 == state || 6 == state || 7 == state || 18 == state || 8 == state) {
			actors[actorIdx].velocity[0] = 0;
			actors[actorIdx].velocity[1] = 0;
		}
		if (8 == state || 10 == state || 17 == state) {
			// Monsters returning to state 8 get a random idle time from 0 up to their old timer
			// minus one, with at least 1 as the upper bound, so a group does not act in step.
			if (actorIdx != 0 && 8 == state) {
				actors[actorIdx].timer = core.renderer.randomBetween(0, Renderer2.maxInt(1, actors[actorIdx].timer - 1));
			} else {
				actors[actorIdx].timer = 0;
			}
			actors[actorIdx].phase = 0;
			actors[actorIdx].frame = 0;
		}
		if (1 == state) {
			setStatus(actorIdx, 0, 0);
			setStatus(actorIdx, 1, 0);
			actors[actorIdx].hitState = 0;
		}
		// The player also resets input and the dash step; state 8 replays an action queued during
		// the last animation, and state 1 (death) stops the level timer.
		if (actorIdx == 0) {
			if (state <= 8) {
				core.screen.actionStep = 0;
				core.screen.pendingCancel = false;
				actors[0].phase = 0;
				if (state < 8) {
					inputState[0] = 0;
				}
				actors[0].detour = Renderer2.newIntArray(0, 8);
				if (8 == state) {
					core.reset(true);
					if (pendingAction != 0) {
						startMove(0, pendingAction);
						pendingAction = 0;
						return;
					}
				} else if (1 == state) {
					phase = 2;
					clearProjectiles(false);
					core.renderer.levelIndex = 0;
					core.renderer.levelTimer = 0;
					core.renderer.selection.enabled = false;
					return;
				}
			} else if (13 == state) {
				actors[0].phase = 0;
				player.skill[1] = 0;
			}
		}
	}

	/**
	 * Ends the running skill: applies any lasting buff it grants, clears the skill record, returns
	 * the player to state 8 and calls addExp(0) so experience held back during the skill can now
	 * level up.
	 */
	final void finishSkill() {
		switch (player.skill[0]) {
		case 2:
			player.chargeBuff[0] = 1;
			player.chargeBuff[1] = 0;
			player.chargeBuff[2] = player.skill[2];
			break;
		case 4:
			clearProjectiles(false);
			nextState = 2;
			break;
		case 5:
			player.hasteBuff[0] = 1;
			player.hasteBuff[1] = 0;
			break;
		case 6:
			player.cloneBuff[0] = 1;
			player.cloneBuff[1] = 0;
			break;
		default:
			break;
		}
		// The skill record is cleared only after the buff has read skill[2].
		player.skill = Renderer2.newIntArray(0, 12);
		setState(0, 8);
		phase = 1;
		addExp(0);
	}

	/**
	 * Runs once per tick. Charge drains 1 MP every 5 ticks and haste every 3; the clone is removed
	 * after 130 ticks; invincibility lasts until its counter reaches 26.
	 */
	final void updateTimers() {
		for (int index = 0; index < skillCount; index++) {
			if (core.renderer.shortLowByte(skills[index].flags, 0) != 0 && skills[index].savedValues[0] > 0) {
				skills[index].savedValues[0]--;
			}
		}
		if (player.chargeBuff[0] > 0) {
			player.chargeBuff[1]++;
			if (player.chargeBuff[1] % 5 == 0 && actorStats[0].mp > 0) {
				actorStats[0].mp--;
			}
		}
		if (player.hasteBuff[0] > 0) {
			player.hasteBuff[1]++;
			if (player.hasteBuff[1] % 3 == 0 && actorStats[0].mp > 0) {
				actorStats[0].mp--;
			}
		}
		if (player.cloneBuff[0] > 0) {
			player.cloneBuff[1]++;
			if (player.cloneBuff[1] >= 130 && actors[1].state > 1) {
				setState(1, 1);
			}
		}
		if (player.invincible[0] > 0) {
			player.invincible[1]++;
			if (player.invincible[1] >= 26) {
				player.invincible[0] = 0;
				player.invincible[1] = 0;
			}
		}
		// With MP at zero, charge and haste end together; ending haste also fires a screen effect.
		if (actorStats[0].mp <= 0) {
			if (player.chargeBuff[0] > 0) {
				player.chargeBuff = Renderer2.newIntArray(0, 12);
			}
			if (player.hasteBuff[0] > 0) {
				player.hasteBuff = Renderer2.newIntArray(0, 8);
				core.screen.setEffect(2, 0, 16777215, -16777216, 0, 0, true);
			}
		}
		for (int index = 0; index < 3; index++) {
			if (1 <= player.buffActive[index]) {
				player.buffTimer[index]--;
				if (player.buffTimer[index] <= 0) {
					player.buffActive[index] = 0;
				}
			}
		}
		// HP regains 1 point every 100 - hpRegenBonus ticks and MP every 50 - mpRegenBonus ticks,
		// capped at their maxima. For example, a bonus of 20 gives HP every 80 ticks.
		player.regenTimer[0]++;
		if (player.regenTimer[0] >= 100 - player.hpRegenBonus) {
			actorStats[0].hp++;
			actorStats[0].hp = Renderer2.minInt(actorStats[0].hp, actorStats[0].maxHp);
			player.regenTimer[0] = 0;
		}
		player.regenTimer[1]++;
		if (player.regenTimer[1] >= 50 - player.mpRegenBonus) {
			actorStats[0].mp++;
			actorStats[0].mp = Renderer2.minInt(actorStats[0].mp, actorStats[0].maxMp);
			player.regenTimer[1] = 0;
		}
	}

	/**
	 * Box order is top, bottom, left, right. pos is the bottom centre of the feet; levelCaps byte
	 * 0 is the half width and byte 1 the height. With half width 8 at x 110 the box runs from 102
	 * to 117.
	 */
	final void updateHitBox(int actorIdx) {
		if (actors[actorIdx].type < 0) {
			return;
		}
		actors[actorIdx].box[0] = actors[actorIdx].pos[1]
				- core.renderer.shortLowByte(GameTables.levelCaps[actors[actorIdx].type], 1);
		actors[actorIdx].box[1] = actors[actorIdx].pos[1];
		actors[actorIdx].box[2] = actors[actorIdx].pos[0]
				- core.renderer.shortLowByte(GameTables.levelCaps[actors[actorIdx].type], 0);
		actors[actorIdx].box[3] = actors[actorIdx].pos[0]
				+ core.renderer.shortLowByte(GameTables.levelCaps[actors[actorIdx].type], 0) - 1;
	}

	/**
	 * Spawns the type at the tile, facing direction 6, only when canPlace allows it.
	 */
	final boolean tryPlace(int type, int tileX, int tileY) {
		if (canPlace(type, tileX, tileY)) {
			spawnActor(type, tileX, tileY, 6);
			return true;
		}
		return false;
	}

	/**
	 * A tile is free when it lies in the map, no collision tile is under the actor's footprint,
	 * and no actor in the nearby grid rows overlaps it. Types taller than 20 also check the row
	 * above, and types wider than 10 check the neighbouring columns.
	 */
	private boolean canPlace(int type, int tileX, int tileY) {
		int[] area = new int[4];
		if (tileX >= 0 && tileX < core.stage.playerState.bounds[0] && tileY >= 0
				&& tileY < core.stage.playerState.bounds[1]) {
			int extraY = core.renderer.shortLowByte(GameTables.levelCaps[type], 1) > 20 ? 1 : 0;
			int extraX = core.renderer.shortLowByte(GameTables.levelCaps[type], 0) > 10 ? 2 : 0;
			for (int row = tileY - extraY; row <= tileY; row++) {
				if (row >= 0 && row < core.stage.playerState.bounds[1]) {
					for (int col = tileX - extraX; col <= tileX; col++) {
						int checkCol;
						if ((checkCol = extraX > 0 ? col + 1 : col) >= 0 && checkCol < core.stage.playerState.bounds[0]) {
							int cell = row * core.stage.playerState.bounds[0] + checkCol;
							if (1 == core.stage.readCollisionBit(cell)) {
								return false;
							}
						}
					}
				}
			}
			// The box the actor would have, based on the bottom-centre pixel of the tile: x =
			// tileX*20+10 and y = tileY*20+19.
			area[0] = tileY * 20 + 19 - core.renderer.shortLowByte(GameTables.levelCaps[type], 1);
			area[1] = tileY * 20 + 19;
			area[2] = tileX * 20 + 10 - core.renderer.shortLowByte(GameTables.levelCaps[type], 0);
			area[3] = tileX * 20 + 10 + core.renderer.shortLowByte(GameTables.levelCaps[type], 0) - 1;
			int rowEnd = tileY - core.stage.playerState.viewTile[1] + 2;
			// Only grid rows from one above to two below the tile's view row are scanned.
			for (int row = tileY - core.stage.playerState.viewTile[1] - 1; row <= rowEnd; row++) {
				if (row >= 0 && row < 16) {
					int other;
					for (int slot = 0; slot < 20 && (other = Renderer2.shortAtOrZero(rowActors[row], slot)) >= 0; slot++) {
						if (rectsOverlap(area, actors[other].box, 0)) {
							return false;
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Tries at most 5 random inner tiles and gives up quietly if all fail, or if the stage already
	 * has its full count of monsters.
	 */
	final void placeRandomly(int type) {
		int[] target = new int[2];
		if (core.stage.playerState.count < core.stage.playerState.capacity) {
			int attempts = 0;
			do {
				// Rolls stay one tile clear of the map's top and left edges.
				target[0] = core.renderer.randomBetween(1, core.stage.playerState.bounds[0] - 1);
				target[1] = core.renderer.randomBetween(1, core.stage.playerState.bounds[1] - 1);
				attempts++;
			} while (!tryPlace(type, target[0], target[1]) && attempts < 5);
			return;
		}
	}

	/**
	 * The player keeps the full direction. Other actors store horizontal facing in facing[0] (3 or
	 * 4) and vertical facing in facing[1] (1 or 2).
	 */
	final void setDirection(int actorIdx, int dir) {
		if (actorIdx == 0) {
			actors[actorIdx].facing[0] = dir;
			return;
		}
		switch (dir) {
		case 1:
		case 3:
		case 5:
		case 6:
			// Directions 1, 3, 5 and 6 face horizontal side 3; every other direction faces 4.
			actors[actorIdx].facing[0] = 3;
			break;
		default:
			actors[actorIdx].facing[0] = 4;
			break;
		}
		switch (dir) {
		case 1:
		case 4:
		case 5:
		case 7:
			// The vertical facing depends on type ranges. Types up to 14 use 1, except type 4
			// which uses 2; types 21 to 25 use 1; types 15 to 20 and types above 25 fall through
			// to 2.
			if (actors[actorIdx].type <= 14) {
				actors[actorIdx].facing[1] = actors[actorIdx].type != 4 ? 1 : 2;
				return;
			}
			if (actors[actorIdx].type > 20) {
				if (actors[actorIdx].type <= 25) {
					actors[actorIdx].facing[1] = 1;
					return;
				}
				actors[actorIdx].facing[1] = 2;
				return;
			}
			break;
		default:
			break;
		}
		actors[actorIdx].facing[1] = 2;
	}

	/**
	 * Stands the player on the bottom-centre pixel of the tile and makes that point home. For tile
	 * (3,5): pos is (70, 119).
	 */
	final void placePlayer(int tileX, int tileY, int dir) {
		core.screen.actionStep = 0;
		actors[0].detour[0] = 0;
		actors[0].facing[0] = dir;
		actors[0].pos[0] = tileX * 20 + 10;
		actors[0].pos[1] = (tileY + 1) * 20 - 1;
		updateHitBox(0);
		actors[0].velocity[0] = 0;
		actors[0].velocity[1] = 0;
		actors[0].home[0] = actors[0].pos[0];
		actors[0].home[1] = actors[0].pos[1];
		actors[0].timer = 0;
		actors[0].phase = 0;
		actors[0].cooldown = 0;
		actors[0].hitState = 0;
		actors[0].hitTimer = 0;
	}

	/**
	 * Fills the first free monster slot from 2 up and returns its index, or returns 0 when the
	 * type is below 2 or no slot is found.
	 */
	final int spawnActor(int type, int tileX, int tileY, int dir) {
		int bottomY = (tileY + 1) * 20 - 1;
		int centerX = tileX * 20 + 10;
		if (type < 2) {
			return 0;
		}
		int slot;
		for (slot = 2; slot < 20 && actors[slot].state != 0; slot++) {
		}
		// Slot 19 counts as full, so at most slots 2 to 18 are ever used.
		if (slot >= 19) {
			return 0;
		}
		actors[slot].type = type;
		setDirection(slot, dir);
		actors[slot].pos[0] = centerX;
		actors[slot].pos[1] = bottomY;
		updateHitBox(slot);
		actors[slot].velocity[0] = 0;
		actors[slot].velocity[1] = 0;
		actors[slot].weaponLevel = 0;
		actors[slot].home[0] = centerX;
		actors[slot].home[1] = bottomY;
		actors[slot].timer = 0;
		actors[slot].phase = 0;
		actors[slot].aiMode = 0;
		actors[slot].cooldown = 0;
		actors[slot].hitState = 0;
		actors[slot].hitTimer = 0;
		// Monsters take the stage level, and classes 5, 6 and 7 get one level more. Base stats
		// come from statTable and statGrowth, both indexed by type - 2.
		actorStats[slot].level = core.stage.playerState.level;
		if (6 == core.renderer.shortLowByte(GameTables.skillTable[type], 2)
				|| 7 == core.renderer.shortLowByte(GameTables.skillTable[type], 2)
				|| 5 == core.renderer.shortLowByte(GameTables.skillTable[type], 2)) {
			actorStats[slot].level++;
		}
		actorStats[slot].mp = 0;
		actorStats[slot].maxMp = 0;
		actorStats[slot].hp = core.renderer.shortLowByte(GameTables.statTable[type - 2], 0);
		if (6 == core.renderer.shortLowByte(GameTables.skillTable[type], 2)
				|| 5 == core.renderer.shortLowByte(GameTables.skillTable[type], 2)) {
			// Classes 5 and 6 start with ten times the table HP.
			actorStats[slot].hp *= 10;
		}
		actorStats[slot].attack = core.renderer.shortLowByte(GameTables.statTable[type - 2], 1);
		actorStats[slot].defense = core.renderer.shortLowByte(GameTables.statTable[type - 2], 2);
		actorStats[slot].accuracy = core.renderer.shortLowByte(GameTables.statTable[type - 2], 3);
		actorStats[slot].elementAttack = core.renderer.shortLowByte(GameTables.statTable[type - 2], 4);
		actorStats[slot].elementDefense = core.renderer.shortLowByte(GameTables.statTable[type - 2], 4);
		// Stats grow with the stage level
		actorStats[slot].hp += (actorStats[slot].level - 1) * core.renderer.shortLowByte(GameTables.statGrowth[type - 2], 0);
		actorStats[slot].attack += (actorStats[slot].level - 1)
				* core.renderer.shortLowByte(GameTables.statGrowth[type - 2], 1);
		// Defense grows by level - 1 plus (level - 1)/2 times the growth byte. At level 5 with
		// growth 3: 4 + 2*3 = 10.
		actorStats[slot].defense += actorStats[slot].level - 1
				+ (actorStats[slot].level - 1 >> 1) * core.renderer.shortLowByte(GameTables.statGrowth[type - 2], 2);
		actorStats[slot].accuracy += (actorStats[slot].level - 1)
				* core.renderer.shortLowByte(GameTables.statGrowth[type - 2], 3);
		actorStats[slot].elementAttack += (actorStats[slot].level - 1) / 3;
		actorStats[slot].elementDefense += (actorStats[slot].level - 1) / 3;
		actorStats[slot].maxHp = actorStats[slot].hp;
		actorStats[slot].statuses = Renderer2.newIntArray(0, 8);
		actorStats[slot].statusTimers = Renderer2.newIntArray(0, 8);
		// Types from 25 up do not count toward the stage's monster count. Class 5 and 6 bosses
		// also reset the shared 28-entry boss counters.
		if (type >= 25) {
			actors[slot].state = 8;
			if (5 == core.renderer.shortLowByte(GameTables.skillTable[type], 2)
					|| 6 == core.renderer.shortLowByte(GameTables.skillTable[type], 2)) {
				counters = Renderer2.newIntArray(0, 28);
			}
			if (6 == core.renderer.shortLowByte(GameTables.skillTable[type], 2)) {
				actors[slot].state = 15;
			}
		} else {
			core.stage.playerState.count++;
			core.stage.playerState.spawnedTotal++;
			if (3 == core.renderer.shortLowByte(GameTables.skillTable[type], 2)) {
				actors[slot].state = 15;
			} else {
				actors[slot].state = 8;
			}
		}
		// Only registered in the grid after every field is set, since canPlace reads the grid.
		registerInGrid(slot);
		return slot;
	}

	/**
	 * Takes the first free effect slot; when all 20 slots are busy the effect is dropped.
	 */
	private void addEffect(int kind, int x, int y, int value, int life) {
		for (int index = 0; index < 20; index++) {
			if (effectSlots[index].kind == 0) {
				effectSlots[index].kind = kind;
				effectSlots[index].x = x;
				effectSlots[index].y = y;
				effectSlots[index].value = value;
				effectSlots[index].frame = 0;
				effectSlots[index].life = life;
				return;
			}
		}
	}

	/**
	 * Starts walking in a direction: 1 up, 2 down, 3 left, 4 right, 5 to 8 diagonals. Direction 0
	 * stops the actor. Attacks (state 10) and dashes (state 14) are not interrupted.
	 */
	final void startMove(int actorIdx, int dir) {
		if (10 != actors[actorIdx].state && 14 != actors[actorIdx].state) {
			actors[actorIdx].velocity[0] = 0;
			actors[actorIdx].velocity[1] = 0;
			if (dir != 0) {
				// Confusion reverses the direction
				if (1 == actorStats[actorIdx].statuses[0]) {
					switch (dir) {
					case 1:
						dir = 2;
						break;
					case 2:
						dir = 1;
						break;
					case 3:
						dir = 4;
						break;
					case 4:
						dir = 3;
						break;
					default:
						break;
					}
					// Clears the remembered last direction so a confused player cannot start a
					// dash.
					inputState[1] = 0;
				}
				switch (actors[actorIdx].type) {
				case 0:
					if (core.renderer.shortLowByte(skills[3].flags, 0) != 0
							&& core.renderer.shortLowByte(skills[3].flags, 3) > 0) {
						// Pressing the same direction twice starts a dash
						if (inputState[1] == dir && actors[0].weaponLevel < 3 && 2 != actorStats[0].statuses[0]
								&& actors[0].detour[0] == 0) {
							setState(0, 14);
							core.screen.actionStep = 1;
							inputState[1] = 0;
							core.screen.queueMenu(4);
						} else {
							setState(0, 9);
						}
					} else {
						setState(0, 9);
					}
					// The player keeps the raw direction as its facing even when the move turns
					// into a dash.
					actors[actorIdx].facing[0] = dir;
					break;
				default:
					setDirection(actorIdx, dir);
					setState(actorIdx, 9);
					break;
				}
				if (actorIdx == 0) {
					switch (dir) {
					case 0:
						actors[0].detour[0] = 0;
						break;
					case 1:
					case 2:
						// Player speed comes from skillTable[0] times a unit sign from directions,
						// indexed 0 for up/down and 0 for left/right.
						actors[0].velocity[1] = core.renderer.shortLowByte(GameTables.skillTable[0], 0)
								* core.renderer.directions[dir - 1];
						break;
					case 3:
					case 4:
						actors[0].velocity[0] = core.renderer.shortLowByte(GameTables.skillTable[0], 0)
								* core.renderer.directions[dir - 3];
						break;
					default:
						break;
					}
					// Haste speeds the player up by half, but only on stage 14.
					if (player.hasteBuff[0] > 0 && 14 == core.stageId) {
						actors[0].velocity[0] += actors[0].velocity[0] >> 1;
						actors[0].velocity[1] += actors[0].velocity[1] >> 1;
						return;
					}
				} else {
					// Diagonal directions fall through to set the second axis too
					switch (dir) {
					case 5:
						actors[actorIdx].velocity[0] = -core.renderer
								.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0);
					case 1:
						actors[actorIdx].velocity[1] = -(core.renderer
								.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0) >> 1);
						break;
					case 8:
						actors[actorIdx].velocity[0] = core.renderer
								.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0);
					case 2:
						actors[actorIdx].velocity[1] = core.renderer
								.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0) >> 1;
						break;
					case 6:
						actors[actorIdx].velocity[1] = core.renderer
								.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0) >> 1;
					case 3:
						actors[actorIdx].velocity[0] = -core.renderer
								.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0);
						break;
					case 7:
						actors[actorIdx].velocity[1] = -(core.renderer
								.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0) >> 1);
					case 4:
						actors[actorIdx].velocity[0] = core.renderer
								.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0);
						break;
					default:
						break;
					}
					// On stage 13, types up to 4 move at a fixed 10 pixels per tick on each moving
					// axis.
					if (13 == core.stageId && actors[actorIdx].type <= 4) {
						if (actors[actorIdx].velocity[0] > 0) {
							actors[actorIdx].velocity[0] = 10;
						} else if (actors[actorIdx].velocity[0] < 0) {
							actors[actorIdx].velocity[0] = -10;
						}
						if (actors[actorIdx].velocity[1] > 0) {
							actors[actorIdx].velocity[1] = 10;
							return;
						}
						if (actors[actorIdx].velocity[1] < 0) {
							actors[actorIdx].velocity[1] = -10;
							return;
						}
					}
				}
			} else {
				setState(actorIdx, 8);
			}
		}
	}

	/**
	 * Picks the side with more free tiles, or a random side on a tie. offset 0 gives detours 1 and
	 * 2, which slide vertically, and offset 2 gives 3 and 4, which slide horizontally.
	 */
	private void chooseDetour(int actorIdx, int leftFree, int rightFree, int offset) {
		int side;
		if (leftFree > rightFree) {
			side = 1;
		} else if (leftFree < rightFree) {
			side = 2;
		} else if (1 == core.renderer.randomBetween(0, 2)) {
			side = 1;
		} else {
			side = 2;
		}
		actors[actorIdx].detour[0] = side + offset;
		// A walking player turns to face the detour and remembers the old facing in detour[1],
		// unless this move pushed someone.
		if (actorIdx == 0 && actors[0].state == 9) {
			actors[actorIdx].detour[1] = actors[actorIdx].facing[0];
			if (pushed == 0) {
				actors[actorIdx].facing[0] = actors[actorIdx].detour[0];
			}
		}
	}

	/**
	 * Adds the actor to its view row's list and writes -1 after it. Off-view actors are skipped,
	 * except classes 5, 6 and 7, which go into row 15.
	 */
	final void registerInGrid(int actorIdx) {
		int row;
		if ((row = actors[actorIdx].pos[1] / 20 - core.stage.playerState.viewTile[1]) < 0 || row >= 16) {
			if (5 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
					&& 6 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
					&& 7 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)) {
				return;
			}
			row = 15;
		}
		int col = 0;
		while (col < 20) {
			if (Renderer2.shortAtOrZero(rowActors[row], col) >= 0) {
				col++;
				continue;
			}
			rowActors[row][col] = (short) actorIdx;
			if (col < 19) {
				rowActors[row][col + 1] = (short) -1;
				return;
			}
			break;
		}
	}

	/**
	 * Moves an actor by its velocity, one axis at a time, through tryMove. When a walk is blocked
	 * it starts or keeps a detour around the obstacle. Status 2 in slot 0 cuts the step to a
	 * quarter.
	 */
	final void moveActor(int actorIdx) {
		int[] cells = new int[4];
		int leftFree = 0;
		int rightFree = 0;
		int stepX = actors[actorIdx].velocity[0];
		int stepY = actors[actorIdx].velocity[1];
		for (int slot = 0; slot < 20; slot++) {
			// The push chain is rebuilt on every call; entry 0 is the actor that moves.
			pushChain[slot].scan = 0;
			pushChain[slot].actor = -1;
			pushChain[slot].direction = -1;
			for (int k = 0; k < 4; k++) {
				pushChain[slot].box[k] = 0;
			}
		}
		pushChain[0].actor = actorIdx;
		if (stepX != 0) {
			if (2 == actorStats[actorIdx].statuses[0]) {
				stepX >>= 2;
			}
			pushed = 0;
			pushChain[0].direction = stepX < 0 ? 3 : 4;
			// On a blocked walk the player gives up the detour 20% of the time, so it does not
			// always slide.
			if (tryMove(stepX, 0) == 0 && actors[actorIdx].state == 9) {
				if (actors[actorIdx].type == 0 && core.screen.chance(20)) {
					return;
				}
				if (canDetour(actorIdx)) {
					if (actors[actorIdx].detour[0] == 0) {
						// Look for the side with more free tiles to slide around the obstacle
						cells[0] = actors[actorIdx].box[0] / 20;
						cells[1] = actors[actorIdx].box[1] / 20;
						cells[2] = actors[actorIdx].box[actors[actorIdx].velocity[0] < 0 ? 2 : 3] / 20;
						cells[3] = cells[2] + Renderer2.signum(actors[actorIdx].velocity[0]);
						// Counts up to 5 free tiles on each side of the blocked edge, stopping at
						// the first step where the two sides differ.
						for (int step = 0; step < 5; step++) {
							if (core.stage.readCollisionBit((cells[0] - step) * core.stage.playerState.bounds[0] + cells[2]) == 0) {
								leftFree++;
								if (core.stage.readCollisionBit((cells[0] - step) * core.stage.playerState.bounds[0] + cells[3]) == 0) {
									leftFree++;
								}
							}
							if (core.stage.readCollisionBit((cells[1] + step) * core.stage.playerState.bounds[0] + cells[2]) == 0) {
								rightFree++;
								if (core.stage.readCollisionBit((cells[1] + step) * core.stage.playerState.bounds[0] + cells[3]) == 0) {
									rightFree++;
								}
							}
							if (leftFree != rightFree) {
								break;
							}
						}
						chooseDetour(actorIdx, leftFree, rightFree, 0);
					} else if (actors[actorIdx].detour[0] == 1) {
						pushChain[0].direction = actors[actorIdx].detour[0];
						tryMove(-core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0), 0);
					} else if (actors[actorIdx].detour[0] == 2) {
						pushChain[0].direction = actors[actorIdx].detour[0];
						tryMove(core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0), 0);
					}
				}
			} else if (actors[actorIdx].detour[0] != 0) {
				actors[actorIdx].detour[0] = 0;
				if (actorIdx == 0) {
					actors[actorIdx].facing[0] = actors[actorIdx].detour[1];
				}
			}
		}
		if (stepY != 0) {
			pushed = 0;
			if (2 == actorStats[actorIdx].statuses[0]) {
				stepY >>= 2;
			}
			pushChain[0].direction = stepY < 0 ? 1 : 2;
			// The vertical step also goes through tryMove with direction 1 or 2, so the amount
			// applies to pos[1].
			if (tryMove(stepY, 0) == 0 && actors[actorIdx].state == 9) {
				if (actors[actorIdx].type == 0 && core.screen.chance(20)) {
					return;
				}
				if (canDetour(actorIdx)) {
					if (actors[actorIdx].detour[0] == 0) {
						cells[0] = actors[actorIdx].box[actors[actorIdx].velocity[1] < 0 ? 0 : 1] / 20;
						cells[1] = cells[0] + Renderer2.signum(actors[actorIdx].velocity[1]);
						cells[2] = actors[actorIdx].box[2] / 20;
						cells[3] = actors[actorIdx].box[3] / 20;
						for (int step = 0; step < 5; step++) {
							if (core.stage.readCollisionBit(cells[0] * core.stage.playerState.bounds[0] + cells[2] - step) == 0) {
								leftFree++;
								if (core.stage.readCollisionBit(cells[1] * core.stage.playerState.bounds[0] + cells[2] - step) == 0) {
									leftFree++;
								}
							}
							if (core.stage.readCollisionBit(cells[0] * core.stage.playerState.bounds[0] + cells[3] + step) == 0) {
								rightFree++;
								if (core.stage.readCollisionBit(cells[1] * core.stage.playerState.bounds[0] + cells[3] + step) == 0) {
									rightFree++;
								}
							}
							if (leftFree != rightFree) {
								break;
							}
						}
						chooseDetour(actorIdx, leftFree, rightFree, 2);
						return;
					}
					if (actors[actorIdx].detour[0] == 3) {
						pushChain[0].direction = actors[actorIdx].detour[0];
						tryMove(-core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0), 0);
						return;
					}
					if (actors[actorIdx].detour[0] == 4) {
						pushChain[0].direction = actors[actorIdx].detour[0];
						tryMove(core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0), 0);
						return;
					}
				}
			} else if (actors[actorIdx].detour[0] != 0) {
				actors[actorIdx].detour[0] = 0;
				if (actorIdx == 0) {
					actors[actorIdx].facing[0] = actors[actorIdx].detour[1];
				}
			}
		}
	}

	/**
	 * Type 25 in state 10 (its bounce attack) keeps its heading instead of sliding or reversing.
	 */
	private boolean canDetour(int actorIdx) {
		if (25 == actors[actorIdx].type && 10 == actors[actorIdx].state) {
			return false;
		}
		return true;
	}

	/**
	 * Tries to move pushChain[depth].actor by amount along its direction and returns the distance
	 * actually moved. When blocked it moves only up to the tile edge. Recursion pushes actors in
	 * the way, at most 18 deep.
	 */
	private int tryMove(int amount, int depth) {
		int[] cells = new int[4];
		if (depth >= 18) {
			return 0;
		}
		int moved = 0;
		switch (pushChain[depth].direction) {
		case 1:
		case 2:
			cells[0] = actors[pushChain[depth].actor].box[2] / 20;
			cells[2] = actors[pushChain[depth].actor].box[3] / 20;
			// The leading edge after the move is the box side given by direction - 1: 0 top, 1
			// bottom, 2 left, 3 right. A negative edge means outside the map.
			if (actors[pushChain[depth].actor].box[pushChain[depth].direction - 1] + amount >= 0) {
				cells[1] = (actors[pushChain[depth].actor].box[pushChain[depth].direction - 1] + amount) / 20;
			} else {
				cells[1] = -1;
			}
			cells[3] = cells[1];
			break;
		case 3:
		case 4:
			cells[1] = actors[pushChain[depth].actor].box[0] / 20;
			cells[3] = actors[pushChain[depth].actor].box[1] / 20;
			if (actors[pushChain[depth].actor].box[pushChain[depth].direction - 1] + amount >= 0) {
				cells[0] = (actors[pushChain[depth].actor].box[pushChain[depth].direction - 1] + amount) / 20;
			} else {
				cells[0] = -1;
			}
			cells[2] = cells[0];
			break;
		default:
			break;
		}
		switch (pushChain[depth].direction) {
		case 1:
		case 3:
			// direction % 3 selects cells[1] (row) for up and cells[0] (column) for left.
			if (cells[pushChain[depth].direction % 3] < 0) {
				// Blocked: move only as far as the tile edge. With edge 47 moving up: -(47 % 20) =
				// -7 brings the top to 40.
				moved = -(actors[pushChain[depth].actor].box[pushChain[depth].direction - 1] % 20);
				break;
			}
			if (core.stage.readCollisionBit(cells[1] * core.stage.playerState.bounds[0] + cells[0]) == 0
					&& core.stage.readCollisionBit(cells[3] * core.stage.playerState.bounds[0] + cells[2]) == 0) {
				moved = amount;
				break;
			}
			moved = -(actors[pushChain[depth].actor].box[pushChain[depth].direction - 1] % 20);
			break;
		case 2:
		case 4:
			if (cells[(pushChain[depth].direction - 1) % 3] < core.stage.playerState.bounds[(pushChain[depth].direction - 1) % 3]
					&& core.stage.readCollisionBit(cells[1] * core.stage.playerState.bounds[0] + cells[0]) == 0
					&& core.stage.readCollisionBit(cells[3] * core.stage.playerState.bounds[0] + cells[2]) == 0) {
				moved = amount;
				break;
			}
			// Blocked going down or right: move up to the last pixel of the tile. With edge 47: 19
			// - 7 = 12 brings the edge to 59.
			moved = 19 - actors[pushChain[depth].actor].box[pushChain[depth].direction - 1] % 20;
			break;
		default:
			break;
		}
		if (moved != 0) {
			// The first move of a dash spawns the dash trail effect once.
			if (pushChain[depth].actor == 0 && core.screen.actionStep == 1) {
				addEffect(actors[0].facing[0], actors[0].pos[0], actors[0].pos[1], -1, 2);
				core.screen.actionStep = 2;
			}
			// Push any actor standing in the way along the chain
			pushChain[depth].scan = 0;
			while (pushChain[depth].scan < 20) {
				if (pushChain[depth].scan != pushChain[depth].actor
						&& (pushChain[depth].scan == 0 || actors[pushChain[depth].scan].state > 1)
						&& pushChain[depth].box[2] >= actors[pushChain[depth].scan].box[2]
						&& pushChain[depth].box[1] <= actors[pushChain[depth].scan].box[1]
						&& pushChain[depth].box[3] >= actors[pushChain[depth].scan].box[0]
						&& pushChain[depth].box[0] <= actors[pushChain[depth].scan].box[3]) {
					if (isPushable(pushChain[depth].scan) && actors[pushChain[depth].scan].type != 1) {
						// Monsters cannot push others directly; only the player, or an actor
						// already being pushed, can pass the push on.
						if (pushChain[depth].actor != 0 && depth <= 0) {
							moved = 0;
						} else if (actors[0].state != 10 && actors[0].state != 14) {
							depth++;
							pushChain[depth].actor = pushChain[depth - 1].scan;
							pushChain[depth].direction = pushChain[depth - 1].direction;
							// When walking, the pushed actor gets about half the step (signum +
							// half), so pushing is slower than walking. When attacking or dashing,
							// the full step goes through.
							moved = tryMove(Renderer2.signum(moved) + (moved >> 1), depth);
							depth--;
						} else {
							depth++;
							pushChain[depth].actor = pushChain[depth - 1].scan;
							pushChain[depth].direction = pushChain[depth - 1].direction;
							moved = tryMove(moved, depth);
							depth--;
						}
					} else {
						moved = 0;
					}
					pushed = 1;
				}
				pushChain[depth].scan++;
			}
			// Direction 3 and 4 move x, 1 and 2 move y.
			actors[pushChain[depth].actor].pos[pushChain[depth].direction > 2 ? 0 : 1] += moved;
			updateHitBox(pushChain[depth].actor);
			return moved;
		}
		// A monster that cannot move turns around on that axis and can act again at once; a
		// blocked dash ends the player's move.
		if (pushChain[depth].actor != 0 && 1 != pushChain[depth].actor) {
			if (canDetour(pushChain[depth].actor)) {
				int[] velocity = actors[pushChain[depth].actor].velocity;
				int axis = pushChain[depth].direction > 2 ? 0 : 1;
				velocity[axis] = -velocity[axis];
				actors[pushChain[depth].actor].cooldown = 0;
			}
		} else if (core.screen.actionStep == 2) {
			startMove(0, 0);
		}
		return moved;
	}

	/**
	 * Draws frame frameIdx of an animation built from sprite pieces. anim indexes animationInfo as
	 * kind, start and length; frames are frameStrides[kind] shorts apart. drawMode 1 with a moving
	 * frame kind also moves the player by the frame's offset.
	 */
	final void drawSpriteFrame(int drawMode, int frameIdx, int x, int y, int anim, boolean flip, boolean attacking,
			boolean direct) {
		short frameKind = animationInfo[anim];
		int frameAddr = animationInfo[anim + 1] + frameIdx * GameTables.frameStrides[frameKind];
		int drawX;
		int drawY;
		if (frameKind > 0) {
			if (drawMode == 1 && 13 != actors[0].state && 18 != actors[0].state) {
				// The animation moves the player itself
				actors[0].velocity[0] = animationData[frameAddr + 1] * (flip ? -1 : 1);
				actors[0].velocity[1] = animationData[frameAddr + 2];
				moveActor(0);
				actors[0].velocity[0] = 0;
				actors[0].velocity[1] = 0;
				// The player's own position after the move is used, drawn 16 pixels above the
				// feet.
				drawX = actors[0].pos[0];
				drawY = actors[0].pos[1] - 16;
			} else {
				drawX = x + animationData[frameAddr + 1] * (flip ? -1 : 1);
				drawY = y + animationData[frameAddr + 2];
			}
		} else {
			drawX = x;
			drawY = y;
		}
		short spriteId = animationData[frameAddr];
		short pieceFormat = spriteInfo[spriteId * 3];
		short pieceStart = spriteInfo[spriteId * 3 + 1];
		short pieceCount = spriteInfo[spriteId * 3 + 2];
		for (int piece = 0; piece < pieceCount; piece++) {
			// Flip starts from the caller's request for each piece; a piece with a high image
			// number flips it again.
			flipMode = flip ? 1 : 0;
			int pieceAddr = pieceStart + piece * GameTables.pairSizes[pieceFormat];
			spriteImage = 0;
			spriteBank = 0;
			short pieceKind = spriteData[pieceAddr];
			int pieceArg = spriteData[pieceAddr + 1];
			switch (pieceKind) {
			case 0:
				// Each kind maps to an image bank; numbers past the bank's plain range are
				// mirrored copies of a lower number.
				if (pieceArg > 79) {
					flipMode = 1 == flipMode ? 0 : 1;
					pieceArg -= 80;
				}
				spriteBank = 3;
				spriteImage = pieceArg;
				break;
			case 1:
				if (pieceArg > 59) {
					flipMode = 1 == flipMode ? 0 : 1;
					pieceArg -= 60;
				}
				spriteBank = 4;
				spriteImage = pieceArg;
				break;
			case 2:
				if (pieceArg > 143) {
					flipMode = 1 == flipMode ? 0 : 1;
					pieceArg -= 4;
				}
				spriteBank = 8;
				spriteImage = pieceArg;
				break;
			case 3:
				if (pieceArg > 34) {
					flipMode = 1 == flipMode ? 0 : 1;
					pieceArg -= 35;
				}
				spriteBank = 5;
				spriteImage = pieceArg;
				break;
			case 4:
				spriteBank = 6;
				spriteImage = pieceArg;
				break;
			case 5:
				if (pieceArg > 139) {
					flipMode = 1 == flipMode ? 0 : 1;
					pieceArg -= 23;
				}
				spriteBank = 7;
				spriteImage = pieceArg;
				break;
			case 6:
				if (pieceArg > 36) {
					flipMode = 1 == flipMode ? 0 : 1;
					pieceArg -= 2;
				}
				spriteBank = 12;
				spriteImage = pieceArg;
				break;
			default:
				break;
			}
			// Some images share artwork with others
			switch (spriteBank) {
			case 6:
				if (spriteImage == 2) {
					spriteImage = 1;
				}
				if (spriteImage == 19) {
					spriteImage = 21;
				}
				if (spriteImage == 20) {
					spriteImage = 22;
				}
				if (spriteImage == 25) {
					spriteImage = 23;
				}
				if (spriteImage == 32) {
					spriteImage = 30;
				}
				if (spriteImage == 33) {
					spriteImage = 31;
				}
				if (spriteImage == 12) {
					spriteImage = 5;
				}
				if (spriteImage == 13) {
					spriteImage = 6;
				}
				if (spriteImage == 14) {
					spriteImage = 7;
				}
				if (spriteImage == 15) {
					spriteImage = 8;
				}
				if (spriteImage == 212 || spriteImage == 210) {
					spriteImage = 35;
				}
				if (spriteImage == 38) {
					spriteImage = 35;
				}
				if (spriteImage == 34 || spriteImage == 37 || spriteImage == 39) {
					spriteImage = 36;
				}
				if (spriteImage == 42) {
					spriteImage = 40;
				}
				if (spriteImage == 43) {
					spriteImage = 41;
				}
				if (spriteImage == 38) {
					spriteImage = 35;
				}
				if (spriteImage == 201) {
					spriteImage = 198;
				}
				if (spriteImage == 202 || spriteImage == 199) {
					spriteImage = 40;
				}
				if (spriteImage == 204 || spriteImage == 205 || spriteImage == 29) {
					spriteImage = 26;
				}
				if (spriteImage == 206 || spriteImage == 207 || spriteImage == 27) {
					spriteImage = 28;
				}
				if (spriteImage == 47) {
					spriteImage = 44;
				}
				if (spriteImage == 48 || spriteImage == 49 || spriteImage == 46) {
					spriteImage = 45;
				}
				if (spriteImage == 55) {
					spriteImage = 52;
				}
				if (spriteImage == 54 || spriteImage == 56 || spriteImage == 57) {
					spriteImage = 53;
				}
				if (spriteImage == 61) {
					spriteImage = 58;
				}
				if (spriteImage == 60 || spriteImage == 62 || spriteImage == 63) {
					spriteImage = 59;
				}
				if (spriteImage == 67) {
					spriteImage = 64;
				}
				if (spriteImage == 66 || spriteImage == 68 || spriteImage == 69) {
					spriteImage = 65;
				}
				if (spriteImage == 127) {
					spriteImage = 121;
				}
				if (spriteImage == 128) {
					spriteImage = 122;
				}
				if (spriteImage == 129) {
					spriteImage = 123;
				}
				if (spriteImage == 130) {
					spriteImage = 124;
				}
				if (spriteImage == 131) {
					spriteImage = 125;
				}
				break;
			case 7:
				if (spriteImage == 2) {
					spriteImage = 0;
				}
				if (spriteImage == 3) {
					spriteImage = 1;
				}
				break;
			default:
				break;
			}
			// Images are loaded the first time they are drawn and then kept in imageBank.
			if (core.renderer.imageBank[spriteBank][spriteImage] == null) {
				Image[] images = core.renderer.imageBank[spriteBank];
				String imagePath = "";
				switch (spriteBank) {
				case 0:
					imagePath = "/img/ImgMapTile";
					break;
				case 1:
					imagePath = "/img/ImgMapBack";
					break;
				case 2:
					imagePath = "/img/ImgObject";
					break;
				case 3:
					imagePath = "/img/ImgDamAct";
					break;
				case 4:
					imagePath = "/img/ImgDamWeapon";
					break;
				case 5:
					imagePath = "/img/ImgDamEffect";
					break;
				case 6:
					imagePath = "/img/ImgMonNormal";
					break;
				case 7:
					imagePath = "/img/ImgMonBoss";
					break;
				case 8:
					imagePath = "/img/ImgEtcEffect";
					break;
				case 9:
					imagePath = "/img/ImgFace";
					break;
				case 10:
					imagePath = "/img/ImgUI";
					break;
				case 11:
					imagePath = "/img/ImgItem";
					break;
				case 12:
					imagePath = "/img/ImgIntro";
					break;
				case 13:
					imagePath = "/img/ImgLogo";
					break;
				case 14:
					imagePath = "/img/ImgMiniMap";
					break;
				case 15:
					imagePath = "/img/ImgFade";
					break;
				default:
					break;
				}
				images[spriteImage] = core.loadImage(new StringBuffer(String.valueOf(imagePath)).append("[")
						.append(spriteImage).append("].png").toString());
			}
			// Effect images 88 and 89 only show while the charge buff is active
			if (player.chargeBuff[0] > 0 || 8 != spriteBank || 88 != spriteImage && 89 != spriteImage) {
				// Format 0 pieces draw at the frame position; format 1 pieces add their own x and
				// y offset, with x mirrored when flipped.
				if (pieceFormat == 0) {
					if (direct) {
						Screen.drawImageAt(core.renderer.imageBank[spriteBank][spriteImage], drawX, drawY, flipMode,
								core.renderer.getTableRow(spriteBank, spriteImage));
					} else {
						core.renderer.drawImageWithFlags(core.renderer.imageBank[spriteBank][spriteImage], drawX, drawY,
								20, flipMode, core.renderer.getTableRow(spriteBank, spriteImage));
					}
				} else if (pieceFormat == 1) {
					int side;
					if (!flip) {
						side = 0;
					} else {
						side = 1;
					}
					if (direct) {
						Screen.drawImageAt(core.renderer.imageBank[spriteBank][spriteImage],
								drawX - spriteData[pieceAddr + 2] * core.renderer.directions[side],
								drawY + spriteData[pieceAddr + 3], flipMode,
								core.renderer.getTableRow(spriteBank, spriteImage));
					} else {
						core.renderer.drawImageWithFlags(core.renderer.imageBank[spriteBank][spriteImage],
								drawX - spriteData[pieceAddr + 2] * core.renderer.directions[side],
								drawY + spriteData[pieceAddr + 3], 20, flipMode,
								core.renderer.getTableRow(spriteBank, spriteImage));
					}
				}
			}
		}
	}

	/**
	 * Integer Euclidean distance from 19 Newton steps, starting from 1. For a distance squared of
	 * 25 the steps go 13, 7, 5, 5.
	 */
	private static int distance(int x1, int y1, int x2, int y2) {
		int dx;
		int dy;
		int distSq = (dx = x1 - x2) * dx + (dy = y1 - y2) * dy;
		int root = 1;
		if (distSq == 0) {
			return 0;
		}
		// Integer square root by Newton iterations
		for (int iter = 1; iter < 20; iter++) {
			root = (root + distSq / root) / 2;
		}
		return root;
	}

	final int distanceBetween(int actorA, int actorB) {
		return distance(actors[actorA].pos[0], actors[actorA].pos[1], actors[actorB].pos[0], actors[actorB].pos[1]);
	}

	/**
	 * Takes a box in pixels and tests it against the 20 by 16 tile view, with one tile of slack on
	 * the right and bottom since the comparison is inclusive.
	 */
	static boolean isOnScreen(int top, int bottom, int left, int right) {
		if (left / 20 <= core.stage.playerState.viewTile[0] + 20 && right / 20 >= core.stage.playerState.viewTile[0]
				&& top / 20 <= core.stage.playerState.viewTile[1] + 16
				&& bottom / 20 >= core.stage.playerState.viewTile[1]) {
			return true;
		}
		return false;
	}

	/**
	 * Points the velocity toward the target tile on one axis or both, or on neither when the roll
	 * is 2. Bosses (class 5, 6, 7) always aim at the player. speed -1 flees at 1.5 times the
	 * speed.
	 */
	private void randomizeVelocity(int actorIdx, int speed) {
		actors[actorIdx].velocity[0] = 0;
		actors[actorIdx].velocity[1] = 0;
		int targetIdx;
		if (5 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 6 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 7 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)) {
			targetIdx = this.targetSlot;
		} else {
			targetIdx = 0;
		}
		switch (core.renderer.randomBetween(0, 2)) {
		case 0:
			if (core.renderer.randomBetween(0, 2) > 0) {
				actors[actorIdx].velocity[0] = core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0)
						* Renderer2.signum(actors[targetIdx].pos[0] / 20 - actors[actorIdx].pos[0] / 20) * speed;
				break;
			}
			actors[actorIdx].velocity[1] = core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0)
					* Renderer2.signum(actors[targetIdx].pos[1] / 20 - actors[actorIdx].pos[1] / 20) * speed;
			break;
		case 1:
			actors[actorIdx].velocity[0] = core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0)
					* Renderer2.signum(actors[targetIdx].pos[0] / 20 - actors[actorIdx].pos[0] / 20) * speed;
			actors[actorIdx].velocity[1] = core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0)
					* Renderer2.signum(actors[targetIdx].pos[1] / 20 - actors[actorIdx].pos[1] / 20) * speed;
			break;
		default:
			break;
		}
		// Type 4 backs away on x when within 3 tiles of its target.
		if (4 == actors[actorIdx].type
				&& Renderer2.absInt(actors[actorIdx].pos[0] / 20 - actors[targetIdx].pos[0] / 20) < 3) {
			actors[actorIdx].velocity[0] = -1
					* core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 0)
					* Renderer2.signum(actors[targetIdx].pos[0] / 20 - actors[actorIdx].pos[0] / 20);
		}
		if (speed == -1) {
			actors[actorIdx].velocity[0] = actors[actorIdx].velocity[0] * 3 >> 1;
			actors[actorIdx].velocity[1] = actors[actorIdx].velocity[1] * 3 >> 1;
		}
	}

	/**
	 * Runs monster AI for slots 2 to 19. It skips dead or status-blocked monsters and stops in
	 * modes 2 and 3, except class 6 in mode 3. Only monsters on screen, or types above 20, act.
	 */
	final void updateAi() {
		int[] saved = new int[2];
		for (int actorIdx = 2; actorIdx < 20; actorIdx++) {
			if (actors[actorIdx].state > 1
					&& (actorStats[actorIdx].statuses[0] == 0 || 2 == actorStats[actorIdx].statuses[0]) && 2 != mode
					&& (3 != mode || 6 == core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2))
					&& (isOnScreen(actors[actorIdx].box[0], actors[actorIdx].box[1], actors[actorIdx].box[2],
							actors[actorIdx].box[3]) || actors[actorIdx].type > 20)) {
				switch (actors[actorIdx].state) {
				case 8:
					if (14 == core.stageId && actors[actorIdx].hitState == 0 && actors[actorIdx].cooldown == 0) {
						switch (actors[actorIdx].type) {
						case 25:
							startMove(actorIdx, 1 + core.renderer.randomBetween(0, 8));
							// After three bounce rounds the type 25 boss calls four attempts to
							// place type 2 monsters.
							if (counters[1] >= 3) {
								counters[1] = 0;
								for (int attempt = 0; attempt < 4; attempt++) {
									placeRandomly(2);
								}
							}
							break;
						default:
							// Class-5 ranged monsters leave idle above 40 pixels and the others
							// above 20.
							if (distanceBetween(actorIdx, targetSlot) > (core.renderer
									.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 1) == 5 ? 40 : 20)) {
								setState(actorIdx, 9);
							}
							break;
						}
					}
					break;
				case 9:
					if (actors[actorIdx].hitState == 0) {
						switch (actors[actorIdx].type) {
						case 25:
							if (actors[actorIdx].timer > 0 && actors[actorIdx].timer % 12 == 0
									&& core.renderer.randomBetween(0, 1) == 0) {
								startMove(actorIdx, 1 + core.renderer.randomBetween(0, 8));
							}
							moveActor(actorIdx);
							break;
						default:
							if (14 == core.stageId) {
								// aiMode: negative flees, zero wanders, positive chases
								switch (Renderer2.signum(actors[actorIdx].aiMode)) {
								case -1:
									if (distanceBetween(actorIdx, targetSlot) > core.renderer.shortLowByte(
											GameTables.aggroRanges,
											core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 1))) {
										setState(actorIdx, 9);
										actors[actorIdx].aiMode = 0;
										break;
									}
									randomizeVelocity(actorIdx, -1);
									actors[actorIdx].facing[0] = actors[actorIdx].pos[0] >= actors[targetSlot].pos[0] ? 4 : 3;
									actors[actorIdx].facing[1] = actors[actorIdx].pos[1] >= actors[targetSlot].pos[1] ? 2 : 1;
									break;
								case 0:
									if (distanceBetween(actorIdx, targetSlot) <= core.renderer.shortLowByte(
											GameTables.aggroRanges,
											core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 1))) {
										// Sighting the target starts a chase of 30 ticks; each
										// tick out of range takes one off, so it wanders again at
										// zero.
										actors[actorIdx].aiMode = 30;
										actors[actorIdx].cooldown = 15;
										break;
									}
									if (actors[actorIdx].cooldown == 0 && core.renderer.randomBetween(0, 2) > 0) {
										if (core.renderer.randomBetween(0, 2) > 0) {
											startMove(actorIdx,
													Renderer2.signum(actors[actorIdx].home[0] - actors[actorIdx].pos[0]) < 0 ? 3 : 4);
										} else {
											startMove(actorIdx,
													Renderer2.signum(actors[actorIdx].home[1] - actors[actorIdx].pos[1]) < 0 ? 1 : 2);
										}
										actors[actorIdx].cooldown = 10;
									}
									break;
								case 1:
									if (distanceBetween(actorIdx, targetSlot) > core.renderer.shortLowByte(
											GameTables.aggroRanges,
											core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 1))) {
										actors[actorIdx].aiMode--;
									} else if (core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 1) == 5
											&& distanceBetween(actorIdx, targetSlot) < 60) {
										actors[actorIdx].aiMode = -30;
									}
									if (actors[actorIdx].state == 9 && actors[actorIdx].cooldown == 0) {
										randomizeVelocity(actorIdx, 1);
										actors[actorIdx].cooldown = 26;
									}
									actors[actorIdx].facing[0] = actors[actorIdx].pos[0] >= actors[targetSlot].pos[0] ? 3 : 4;
									actors[actorIdx].facing[1] = actors[actorIdx].pos[1] >= actors[targetSlot].pos[1] ? 1 : 2;
									break;
								default:
									break;
								}
							}
							break;
						}
						if (5 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
								&& 6 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
								&& 7 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)) {
							moveActor(actorIdx);
						}
					}
					break;
				case 10:
					if (5 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
							&& 6 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
							&& 7 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)) {
						break;
					}
					switch (actors[actorIdx].type) {
					case 25:
						if (1 == actors[actorIdx].phase) {
							saved[0] = actors[actorIdx].pos[0];
							saved[1] = actors[actorIdx].pos[1];
							moveActor(actorIdx);
							// An axis counts as blocked when it moved less than half its velocity.
							int movedX = 1;
							int movedY = 1;
							if (Renderer2.absInt(actors[actorIdx].pos[0] - saved[0]) < Renderer2
									.absInt(actors[actorIdx].velocity[0] >> 1)) {
								movedX = 0;
							}
							if (Renderer2.absInt(actors[actorIdx].pos[1] - saved[1]) < Renderer2
									.absInt(actors[actorIdx].velocity[1] >> 1)) {
								movedY = 0;
							}
							// Bounce off walls; stop after five bounces
							if (movedX <= 0 || movedY <= 0) {
								counters[2]++;
								if (counters[2] >= 5) {
									counters[2] = 0;
									counters[1]++;
									setState(actorIdx, 8);
									actors[actorIdx].cooldown = 0;
								} else {
									if (movedX <= 0) {
										// Bounces at a random angle: the blocked axis gets 8 to 20
										// reversed and the other axis 15 minus that. Values above
										// 15 flip the other axis's sign.
										saved[0] = core.renderer.randomBetween(8, 20)
												* (actors[actorIdx].velocity[0] < 0 ? 1 : -1);
										saved[1] = (15 - Renderer2.absInt(saved[0]))
												* (actors[actorIdx].velocity[1] < 0 ? -1 : 1);
									}
									if (movedY <= 0) {
										saved[1] = core.renderer.randomBetween(8, 20)
												* (actors[actorIdx].velocity[1] < 0 ? 1 : -1);
										saved[0] = (15 - Renderer2.absInt(saved[1]))
												* (actors[actorIdx].velocity[0] < 0 ? -1 : 1);
									}
									actors[actorIdx].velocity = Renderer2.copyIntArray(saved, 2);
								}
							}
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				// Knockback while the hit animation is on frames 7 and 8
				if (10 != actors[actorIdx].state && 2 == actors[actorIdx].hitState
						&& (7 == actors[actorIdx].hitTimer || 8 == actors[actorIdx].hitTimer) && isPushable(actorIdx)) {
					saved[0] = actors[actorIdx].velocity[0];
					saved[1] = actors[actorIdx].velocity[1];
					switch (actors[0].facing[0]) {
					case 1:
					case 2:
						actors[actorIdx].velocity[1] = core.renderer.directions[actors[0].facing[0] - 1] * core.renderer
								.shortLowByte(GameTables.elementWeights[actors[0].weaponLevel - 1], comboIndex);
						actors[actorIdx].velocity[0] = (actors[actorIdx].pos[0] - actors[0].pos[0]) / 5;
						if (7 == actors[actorIdx].hitTimer) {
							actors[actorIdx].velocity[1] >>= 1;
						}
						break;
					case 3:
					case 4:
						actors[actorIdx].velocity[0] = core.renderer.directions[actors[0].facing[0] - 3] * core.renderer
								.shortLowByte(GameTables.elementWeights[actors[0].weaponLevel - 1], comboIndex);
						actors[actorIdx].velocity[1] = (actors[actorIdx].pos[1] - actors[0].pos[1]) / 5;
						if (7 == actors[actorIdx].hitTimer) {
							actors[actorIdx].velocity[0] >>= 1;
						}
						break;
					default:
						break;
					}
					moveActor(actorIdx);
					// The monster's own velocity is restored after the knockback move.
					actors[actorIdx].velocity[0] = saved[0];
					actors[actorIdx].velocity[1] = saved[1];
				}
			}
		}
	}

	/**
	 * Big monsters are classes 4 to 7; they keep their animation frame when hit and are never put
	 * to state 8 by a hit.
	 */
	final boolean isBigMonster(int actorIdx) {
		if (5 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 6 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 7 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 4 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)) {
			return false;
		}
		return true;
	}

	/**
	 * Actors in state 15 and classes 4, 6 and 7 cannot be pushed.
	 */
	private boolean isPushable(int actorIdx) {
		if (15 != actors[actorIdx].state
				&& 4 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 6 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 7 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)) {
			return true;
		}
		return false;
	}

	final void updateCooldowns() {
		for (int actorIdx = 2; actorIdx < 20; actorIdx++) {
			if (actors[actorIdx].state > 0 && (isOnScreen(actors[actorIdx].box[0], actors[actorIdx].box[1],
					actors[actorIdx].box[2], actors[actorIdx].box[3]) || actors[actorIdx].type >= 25)) {
				// hitState 1 is a fresh hit. It becomes 2 with a 10-tick hit timer, and in mode 1
				// a surviving small monster gets a 2 to 6 tick pause when it ends.
				if (1 == actors[actorIdx].hitState) {
					actors[actorIdx].hitState = 2;
					actors[actorIdx].hitTimer = 10;
				} else if (2 == actors[actorIdx].hitState) {
					if (!isBigMonster(actorIdx)) {
						actors[actorIdx].frame = 0;
					}
					if (1 == mode && actors[actorIdx].hitTimer <= 0) {
						actors[actorIdx].hitState = 0;
						actors[actorIdx].hitTimer = 0;
						if (actorStats[actorIdx].hp > 0 && !isBigMonster(actorIdx)) {
							setState(actorIdx, 8);
							actors[actorIdx].cooldown = 2 + core.renderer.randomBetween(0, 5);
						}
					}
				}
			}
		}
	}

	/**
	 * Picks the portrait or sprite frame id for a monster by type range, facing and hit state;
	 * attacking (state 10) uses the next id.
	 */
	final int getFrameId(int actorIdx) {
		int frameId = 0;
		int baseId;
		int offset;
		if (actors[actorIdx].type <= 4) {
			if (2 != actors[actorIdx].hitState) {
				// Types 2 to 4 have four ids each from 54; type 3 starts at 58.
				frameId = 54 + (actors[actorIdx].type - 2 << 2);
				if (actors[actorIdx].facing[1] == 1 && actors[actorIdx].type != 4) {
					frameId += 2;
				}
			} else {
				baseId = 128;
				offset = actors[actorIdx].type - 2 << 1;
				frameId = baseId + offset;
			}
		} else if (actors[actorIdx].type <= 14) {
			frameId = 65 + (actors[actorIdx].type - 5 << 2) + (actors[actorIdx].facing[1] == 1 ? 2 : 0);
		} else {
			if (actors[actorIdx].type <= 18) {
				int stillFrame;
				if (10 == actors[actorIdx].state) {
					stillFrame = 18 == actors[actorIdx].type ? 115 : 116;
				} else {
					stillFrame = 114;
				}
				return stillFrame;
			}
			if (actors[actorIdx].type == 20) {
				frameId = 117;
			} else if (actors[actorIdx].type < 25) {
				baseId = 119;
				offset = 2 * (actors[actorIdx].type - 21);
				frameId = baseId + offset;
			} else {
				switch (actors[actorIdx].type) {
				case 25:
					baseId = 160;
					offset = actors[actorIdx].facing[1] == 1 ? 2 : 0;
					frameId = baseId + offset;
					break;
				default:
					break;
				}
			}
		}
		if (10 == actors[actorIdx].state) {
			frameId++;
		}
		return frameId;
	}

	/**
	 * Draws the player for this tick and moves it through its animation, firing attacks and skill
	 * effects on set frames. Returns 0 when a full-screen skill drew over the field.
	 */
	final int updatePlayer() {
		int anim = 0;
		int shakeX = 0;
		int result = 1;
		int drawBody = 1;
		if (2 == actors[0].hitState && 8 == actors[0].state) {
			if (actors[0].hitTimer > 3) {
				// When hit while standing, x shakes 2 pixels on alternate ticks.
				shakeX = actors[0].hitTimer % 2 << 1;
			}
			actors[0].frame = 1;
		}
		selectAnim: {
			skillAnim: switch (actors[0].state) {
			case 1:
			case 6:
				if (actors[0].phase == 0) {
					anim = 193;
					break selectAnim;
				}
				if (6 == actors[0].state) {
					anim = 194;
				}
				break selectAnim;
			case 2:
				anim = 278;
				drawSpriteFrame(1, actors[0].frame, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, 834, false, false,
						true);
				drawBody = 0;
				break selectAnim;
			case 3:
				anim = 245;
				break selectAnim;
			case 4:
				anim = actors[0].phase == 0 ? 249 : 194;
				break selectAnim;
			case 5:
				actors[0].frame = 0;
				drawBody = 0;
				break selectAnim;
			case 7:
				// Walking and standing animations use three per weapon level: up, down and sides,
				// with left drawn as a flipped right.
				anim = Renderer2.minInt(2, actors[0].facing[0] - 1) + actors[0].weaponLevel * 3;
				break selectAnim;
			case 8:
				if (core.screen.pendingCancel) {
					anim = 151 + Renderer2.minInt(2, actors[0].facing[0] - 1) + (actors[0].weaponLevel - 1) * 3;
					break selectAnim;
				}
				anim = Renderer2.minInt(2, actors[0].facing[0] - 1) + actors[0].weaponLevel * 3;
				break selectAnim;
			case 9:
				anim = Renderer2.minInt(14, actors[0].facing[0] + 11) + actors[0].weaponLevel * 3;
				break selectAnim;
			case 10:
				// Weapon level 0 in an attack is raised to 1 so the table index is not negative.
				if (actors[0].weaponLevel - 1 << 1 < 0) {
					actors[0].weaponLevel = 1;
				}
				anim = core.renderer.shortLowByte(GameTables.priceTable,
						GameTables.expThresholds[actors[0].weaponLevel - 1 << 1] + actors[0].phase
								+ (GameTables.expThresholds[(actors[0].weaponLevel - 1 << 1) + 1] + 1)
										* Renderer2.minInt(2, actors[0].facing[0] - 1));
				break selectAnim;
			case 12:
				anim = 133 + Renderer2.minInt(2, actors[0].facing[0] - 1) + (actors[0].weaponLevel - 1) * 3;
				break selectAnim;
			case 13:
				switch (player.skill[0]) {
				case 1:
					anim = 172 + Renderer2.minInt(2, actors[0].facing[0] - 1);
					break;
				case 2: {
					int bodyAnim = Renderer2.minInt(2, actors[0].facing[0] - 1) + actors[0].weaponLevel * 3;
					drawSpriteFrame(1, 0, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, bodyAnim * 3,
							actors[0].facing[0] == 3, 10 == actors[0].state, true);
					anim = 281;
					drawSpriteFrame(1, actors[0].frame, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, 843, false,
							10 == actors[0].state, true);
					drawBody = 0;
					if (3 != actors[0].frame && 5 != actors[0].frame) {
						break;
					}
					core.screen.queueMenu(4);
					break;
				}
				case 3:
					switch (actors[0].phase) {
					case 0: {
						anim = 179;
						int tint = actors[0].frame % 2 == 0 ? 16777215 : 0;
						core.screen.setEffect(1, 0, tint, -16777216, 0, 0, false);
						break;
					}
					case 1:
						core.screen.setEffect(1, 0, 0, -16777216, 0, 0, false);
						if (actors[0].frame > 0) {
							for (int target = 2; target < 20; target++) {
								if (actors[target].state > 6 && isOnScreen(actors[target].box[0], actors[target].box[1],
										actors[target].box[2], actors[target].box[3])) {
									int shotX = actors[target].box[2] - 10;
									int shotY = actors[target].pos[1] - 16;
									// Draws a trail that shortens as the frame advances.
									for (int n = 0; n < animationInfo[539] - actors[0].frame; n++) {
										shotX -= 10;
										drawSpriteFrame(1, 0, shotX, shotY, 24, false, false, true);
									}
								}
							}
						}
						anim = 179;
						break;
					case 2:
						core.screen.setEffect(1, 0, 0, -16777216, 0, 0, false);
						drawSpriteFrame(1, actors[0].frame % 4, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, 537,
								actors[0].facing[0] == 3, false, true);
						drawBody = 0;
						for (int target = 2; target < 20; target++) {
							if (actors[target].state > 6 && isOnScreen(actors[target].box[0], actors[target].box[1],
									actors[target].box[2], actors[target].box[3])) {
								int shotX = actors[target].box[2] - 20;
								int shotY = actors[target].pos[1] - 16;
								if (actors[0].frame < 8) {
									drawSpriteFrame(1, actors[0].frame % 4, shotX, shotY, 120, false, false, true);
								}
							}
						}
						anim = 183;
						if (actors[0].frame >= core.renderer.shortLowByte(GameTables.rangeLimits, player.skill[2] - 1)) {
							finishSkill();
						}
						break;
					default:
						break;
					}
					break;
				case 4:
					switch (actors[0].phase) {
					case 0: {
						int tint = actors[0].frame % 2 == 0 ? 16777215 : 0;
						core.screen.setEffect(1, 0, tint, -16777216, 0, 0, false);
						break skillAnim;
					}
					case 1:
						anim = 180;
						core.renderer.clearScreenBlack();
						drawSpriteFrame(1, actors[0].frame, 160, 0, 540, false, false, false);
						drawBody = 0;
						result = 0;
						nextState = 2;
						break;
					case 2:
						core.screen.setEffect(1, 0, 0, -16777216, 0, 0, false);
						drawSpriteFrame(1, actors[0].frame % 2, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, 537,
								actors[0].facing[0] == 3, 10 == actors[0].state, true);
						anim = 181;
						break;
					case 3:
						drawSpriteFrame(1, actors[0].frame % 2, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, 537,
								actors[0].facing[0] == 3, 10 == actors[0].state, true);
						anim = 190;
						if (actors[0].frame < animationInfo[572] - 1) {
							core.screen.setEffect(1, 0, 0, -16777216, 0, 0, false);
						}
						drawBody = 0;
						break;
					default:
						break;
					}
					break;
				case 5:
					switch (actors[0].phase) {
					case 0: {
						int bodyAnim = Renderer2.minInt(2, actors[0].facing[0] - 1) + actors[0].weaponLevel * 3;
						drawSpriteFrame(1, 0, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, bodyAnim * 3,
								actors[0].facing[0] == 3, 10 == actors[0].state, true);
						anim = 175;
						drawSpriteFrame(1, actors[0].frame, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, 525, false,
								10 == actors[0].state, true);
						drawBody = 0;
						if (3 != actors[0].frame && 5 != actors[0].frame) {
							break;
						}
						core.screen.queueMenu(4);
						break;
					}
					case 1:
						anim = Renderer2.minInt(2, actors[0].facing[0] - 1) + actors[0].weaponLevel * 3;
						actors[0].frame = 0;
						if (player.skill[1] >= 4) {
							finishSkill();
							break;
						}
						core.screen.setEffect(2, 0, 16777215, player.skill[1], 0, 0, false);
						break;
					default:
						break;
					}
					break;
				case 6:
					switch (actors[0].phase) {
					case 0: {
						int bodyAnim = Renderer2.minInt(2, actors[0].facing[0] - 1) + actors[0].weaponLevel * 3;
						drawSpriteFrame(1, 0, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, bodyAnim * 3,
								actors[0].facing[0] == 3, 10 == actors[0].state, true);
						anim = 176;
						drawSpriteFrame(1, actors[0].frame, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, 528, false,
								10 == actors[0].state, true);
						drawBody = 0;
						if (3 != actors[0].frame && 5 != actors[0].frame) {
							break;
						}
						core.screen.queueMenu(4);
						break;
					}
					case 1:
						anim = Renderer2.minInt(2, actors[0].facing[0] - 1) + actors[0].weaponLevel * 3;
						actors[0].frame = 0;
						break;
					default:
						break;
					}
					break;
				case 8:
					switch (actors[0].phase) {
					case 0: {
						anim = 182;
						int tint = actors[0].frame % 2 == 0 ? 16777215 : 0;
						core.screen.setEffect(1, 0, tint, -16777216, 0, 0, false);
						drawSpriteFrame(1, 0, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, 546,
								actors[0].facing[0] == 3, 10 == actors[0].state, true);
						drawBody = 0;
						break;
					}
					case 1:
						core.screen.setEffect(1, 0, 0, -16777216, 0, 0, false);
						anim = 182;
						break;
					case 2:
						anim = 183;
						if (5 == actors[0].frame) {
							core.screen.setEffect(2, 0, 16777215, -16777216, 0, 0, false);
						} else {
							core.renderer.clearScreenBlack();
							drawSpriteFrame(1, actors[0].frame, 160, 0, 549, false, false, false);
							if (20 <= actors[0].frame) {
								core.setTint(255, 0, 0);
								core.renderer.fillRectOffset(157, 0, 6, 240);
							}
						}
						if (11 == actors[0].frame || 13 == actors[0].frame || 15 == actors[0].frame
								|| 17 == actors[0].frame) {
							core.screen.queueMenu(4);
						}
						drawBody = 0;
						result = 0;
						nextState = 2;
						break;
					case 3:
						if (actors[0].frame > 0 && actors[0].frame < 4) {
							core.screen.setEffect(2, 1, 109, 0, actors[0].frame * 80, 120 + actors[0].frame * 20, false);
							nextState = 0;
						} else if (actors[0].frame != 0) {
							core.screen.setEffect(2, 0, 109, actors[0].frame - 4, 0, 0, false);
						}
						anim = 180;
						drawBody = 0;
						break;
					case 4:
						anim = 184;
						break;
					default:
						break;
					}
					break;
				case 9:
					switch (actors[0].phase) {
					case 0: {
						int tint = actors[0].frame % 2 == 0 ? 16777215 : 0;
						core.screen.setEffect(1, 0, tint, -16777216, 0, 0, false);
						anim = 177;
						break;
					}
					case 1: {
						int bodyAnim = Renderer2.minInt(2, actors[0].facing[0] - 1) + actors[0].weaponLevel * 3;
						drawSpriteFrame(1, 0, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, bodyAnim * 3,
								actors[0].facing[0] == 3, 10 == actors[0].state, true);
						anim = 183;
						drawBody = 0;
						if (3 == actors[0].frame) {
							Renderer2 renderer = core.renderer;
							// Opens the selection widget for this skill: the scroll start is the
							// number of hits plus the projectile animation's length minus one.
							int scrollTop = skillHitCount(player.skill[2]) + animationInfo[569] - 1;
							int itemCount = core.renderer.shortLowByte(GameTables.goldRewards, 0);
							int visibleCount = core.renderer.shortLowByte(GameTables.goldRewards, 0);
							renderer.selection.enabled = true;
							renderer.selection.selected = 0;
							renderer.selection.scrollTop = scrollTop;
							renderer.selection.itemCount = itemCount;
							renderer.selection.visibleCount = visibleCount;
						}
						if (actors[0].frame >= skillHitCount(player.skill[2])) {
							finishSkill();
						}
						break;
					}
					default:
						break;
					}
					break;
				case 10:
					switch (actors[0].phase) {
					case 0: {
						int tint = actors[0].frame % 2 == 0 ? 16777215 : 0;
						core.screen.setEffect(1, 0, tint, -16777216, 0, 0, false);
						anim = 178;
						break;
					}
					case 1:
					case 2:
						anim = Renderer2.minInt(2, actors[0].facing[0] - 1) + actors[0].weaponLevel * 3;
						drawSpriteFrame(1, 0, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, anim * 3,
								actors[0].facing[0] == 3, 10 == actors[0].state, true);
						drawBody = 0;
						if (2 == actors[0].phase) {
							int orbsLeft = 0;
							// The orb skill ends when no kind 6 projectile is left from firstOrb
							// on.
							for (int slot = firstOrb; slot < 35; slot++) {
								if (core.renderer.shortLowByte(projectiles[slot].frames, 0) > 0
										&& 6 == core.renderer.shortLowByte(projectiles[slot].frames, 1)) {
									orbsLeft = 1;
								}
							}
							if (orbsLeft <= 0) {
								finishSkill();
							}
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break selectAnim;
			case 14:
				anim = 142 + Renderer2.minInt(2, actors[0].facing[0] - 1) + actors[0].weaponLevel * 3;
				break selectAnim;
			case 18:
				break;
			default:
				break selectAnim;
			}
			anim = 179;
		}
		// Haste leaves after-images behind the player
		if (1 <= player.hasteBuff[0] && 9 == actors[0].state) {
			int ghostX = actors[0].pos[0] + shakeX;
			int ghostY = actors[0].pos[1] - 16;
			// Two after-images 10 and 20 pixels behind the facing direction.
			for (int step = 1; step < 3; step++) {
				switch (actors[0].facing[0]) {
				case 1:
					ghostY += 10;
					break;
				case 2:
					ghostY -= 10;
					break;
				case 3:
					ghostX += 10;
					break;
				case 4:
					ghostX -= 10;
					break;
				default:
					break;
				}
				drawSpriteFrame(1, actors[0].frame, ghostX, ghostY, anim * 3, actors[0].facing[0] == 3, false, true);
			}
		}
		if (drawBody > 0) {
			drawSpriteFrame(1, actors[0].frame, actors[0].pos[0] + shakeX, actors[0].pos[1] - 16, anim * 3,
					actors[0].facing[0] == 3, 10 == actors[0].state, true);
		}
		switch (actors[0].state) {
		case 10:
			switch (actors[0].weaponLevel) {
			case 2:
				// Weapon level 2 hits on frames 0 and 2 of the first two combo steps, then on
				// frames 2 and 5.
				if (actors[0].phase < 2) {
					if (actors[0].frame != 0 && actors[0].frame != 2) {
						break;
					}
					performAttack(0);
					break;
				}
				if (actors[0].frame != 2 && actors[0].frame != 5) {
					break;
				}
				performAttack(0);
				break;
			default:
				break;
			}
			break;
		case 12:
			switch (actors[0].weaponLevel) {
			case 2:
				if (1 == actors[0].frame) {
					int offsetIdx = (actors[0].facing[0] - 1) * GameTables.hpSteps[1];
					addProjectile(1, actors[0].pos[0] + Renderer2.shortAtOrZero(GameTables.moveVectors[0], offsetIdx),
							actors[0].pos[1] + Renderer2.shortAtOrZero(GameTables.moveVectors[0], offsetIdx + 1),
							Renderer2.shortAtOrZero(GameTables.combatModifiers, actors[0].facing[0] - 1 << 1),
							Renderer2.shortAtOrZero(GameTables.combatModifiers, (actors[0].facing[0] - 1 << 1) + 1), 0,
							this.actorStats[0].attack);
					core.screen.queueMenu(4);
				}
				break;
			default:
				break;
			}
			break;
		case 13:
			switch (player.skill[0]) {
			case 1:
				if (3 == actors[0].frame) {
					int offsetIdx = actors[0].facing[0] - 1 << 1;
					addProjectile(2, actors[0].pos[0] + Renderer2.shortAtOrZero(GameTables.moveVectors[1], offsetIdx),
							actors[0].pos[1] + Renderer2.shortAtOrZero(GameTables.moveVectors[1], offsetIdx + 1),
							Renderer2.shortAtOrZero(GameTables.combatModifiers, actors[0].facing[0] - 1 << 1),
							Renderer2.shortAtOrZero(GameTables.combatModifiers, (actors[0].facing[0] - 1 << 1) + 1),
							player.skill[2], this.actorStats[0].attack);
					core.screen.queueMenu(4);
				}
				break;
			case 3:
				if (2 == actors[0].phase) {
					switch (actors[0].frame) {
					case 0:
					case 2:
					case 4:
					case 6:
					case 10:
					case 13:
						for (int target = 2; target < 20; target++) {
							if (actors[target].state > 6 && isOnScreen(actors[target].box[0], actors[target].box[1],
									actors[target].box[2], actors[target].box[3])) {
								resolveHit(0, 0, target);
							}
						}
						core.screen.queueMenu(4);
						core.screen.updateMaxIndex(100);
						break;
					default:
						break;
					}
				}
				break;
			case 4:
				if (2 == actors[0].phase && actors[0].frame >= animationInfo[anim * 3 + 2] - 1) {
					for (int row = 0; row < 4; row++) {
						for (int col = 0; col < 4; col++) {
							// Fills the view with 16 blasts, one random point in each 80 by 60
							// cell.
							addProjectile(4,
									core.stage.playerState.viewOrigin[0]
											+ core.renderer.randomBetween(col * 80, (col + 1) * 80),
									core.stage.playerState.viewOrigin[1]
											+ core.renderer.randomBetween(row * 60, (row + 1) * 60),
									0, 0, player.skill[2], this.actorStats[0].attack);
						}
					}
				}
				if (3 == actors[0].phase && 3 == actors[0].frame) {
					for (int target = 2; target < 20; target++) {
						if (actors[target].state > 6 && isOnScreen(actors[target].box[0], actors[target].box[1],
								actors[target].box[2], actors[target].box[3])) {
							resolveHit(0, 0, target);
						}
					}
					core.screen.queueMenu(4);
				}
				break;
			case 8:
				if (3 == actors[0].phase && 4 == actors[0].frame) {
					for (int target = 2; target < 20; target++) {
						if (actors[target].state > 6 && isOnScreen(actors[target].box[0], actors[target].box[1],
								actors[target].box[2], actors[target].box[3])) {
							resolveHit(0, 0, target);
						}
					}
				}
				break;
			case 9:
				if (1 == actors[0].phase && actors[0].frame < skillHitCount(player.skill[2])) {
					// pathData holds the grid cell of each hit as a byte pair; the cell size comes
					// from the skill tier's grid size.
					int cellWidth = 320 / core.renderer.shortLowByte(GameTables.gridSizes[levelTier(player.skill[2])], 1);
					int cellHeight = 240 / core.renderer.shortLowByte(GameTables.gridSizes[levelTier(player.skill[2])], 2);
					addProjectile(5,
							core.stage.playerState.viewOrigin[0] + core.renderer.randomBetween(
									core.renderer.shortLowByte(pathData, actors[0].frame << 1) * cellWidth,
									(core.renderer.shortLowByte(pathData, actors[0].frame << 1) + 1) * cellWidth),
							core.stage.playerState.viewOrigin[1] + core.renderer.randomBetween(
									core.renderer.shortLowByte(pathData, (actors[0].frame << 1) + 1) * cellHeight,
									(core.renderer.shortLowByte(pathData, (actors[0].frame << 1) + 1) + 1) * cellHeight),
							0, 0, player.skill[2], this.actorStats[0].attack);
					if (actors[0].frame == 0 || 5 == actors[0].frame || 10 == actors[0].frame) {
						core.screen.queueMenu(4);
					}
					if (actors[0].frame % 2 == 0) {
						core.screen.updateMaxIndex(100);
					}
				}
				break;
			case 10:
				if (1 == actors[0].phase && actors[0].frame == 0) {
					orbitCenter[0] = actors[0].pos[0] + Renderer2.shortAtOrZero(GameTables.moveVectors[3], 0);
					orbitCenter[1] = actors[0].pos[1] + Renderer2.shortAtOrZero(GameTables.moveVectors[3], 1);
					// Five orbs spaced evenly around the player
					for (int orb = 0; orb < 5; orb++) {
						addProjectile(6, orbitCenter[0], orbitCenter[1], 0, orb + 1, player.skill[2],
								this.actorStats[0].attack);
						// 360/5 = 72 degrees apart.
						angles[orb] = orb * 72;
					}
					firstOrb = 0;
					// Orbs take consecutive free slots, so the first one found marks where the 5
					// angles start.
					for (int slot = 0; slot < 35; slot++) {
						if (core.renderer.shortLowByte(projectiles[slot].frames, 0) > 0
								&& 6 == core.renderer.shortLowByte(projectiles[slot].frames, 1)) {
							firstOrb = slot;
							break;
						}
					}
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		actors[0].frame++;
		if (player.skill[0] != 0) {
			player.skill[1]++;
		}
		if (actors[0].frame >= animationInfo[anim * 3 + 2]) {
			switch (actors[0].state) {
			case 1:
				core.playEvent(2, 22, true);
				break;
			case 2:
				setState(0, 8);
				// Invincible after standing up; it starts at 13, so 13 ticks are left before the
				// 26 limit.
				player.invincible[0] = 1;
				player.invincible[1] = 13;
				break;
			case 3:
				if (this.actorStats[0].hp > 0) {
					setState(0, 6);
					break;
				}
				setState(0, 1);
				break;
			case 4:
			case 6:
				if (actors[0].phase == 0) {
					actors[0].phase++;
					break;
				}
				if (1 == actors[0].phase) {
					setState(0, 8);
				}
				break;
			case 10:
				if (pendingDir != 0) {
					actors[0].facing[0] = pendingDir;
					pendingDir = 0;
				}
				if (13 == core.stageId) {
					core.screen.selIndex++;
				}
				// Continue the combo while the next input arrived in time
				if (core.screen.selIndex > actors[0].phase && ((actors[0].weaponLevel - 1 << 1) + 1 < 0
						|| core.screen.selIndex <= GameTables.expThresholds[(actors[0].weaponLevel - 1 << 1) + 1])) {
					actors[0].phase = core.screen.selIndex;
					break;
				}
				setState(0, 8);
				break;
			case 12:
				setState(0, 8);
				break;
			case 13:
				switch (player.skill[0]) {
				case 1:
					finishSkill();
					break;
				case 2:
					finishSkill();
					break;
				case 3:
					if (actors[0].phase < 2) {
						actors[0].phase++;
					}
					break;
				case 4:
					switch (actors[0].phase) {
					case 0:
					case 1:
					case 2:
						actors[0].phase++;
						if (1 == actors[0].phase) {
							core.screen.setEffect(1, 0, 0, -16777216, 0, 0, false);
						}
						break;
					case 3:
						finishSkill();
						break;
					default:
						break;
					}
					break;
				case 5:
					if (actors[0].phase == 0) {
						actors[0].phase++;
						actors[0].frame = 0;
						player.skill[1] = 0;
					}
					break;
				case 6:
					if (actors[0].phase == 0) {
						actors[0].phase++;
						actors[0].frame = 0;
						player.skill[1] = 0;
						// Spawn a clone of the player that walks to a free tile
						actors[1].state = 9;
						actors[1].type = 1;
						actors[1].pos = Renderer2.copyIntArray(actors[0].pos, 2);
						actors[1].facing = Renderer2.copyIntArray(actors[0].facing, 2);
						actors[1].frame = 0;
						actors[1].weaponLevel = actors[0].weaponLevel;
						this.actorStats[1].hp = this.actorStats[0].hp;
						this.actorStats[1].maxHp = this.actorStats[0].maxHp;
						this.actorStats[1].defense = this.actorStats[0].defense;
						this.actorStats[1].elementDefense = this.actorStats[0].elementDefense;
						this.actorStats[1].accuracy = this.actorStats[0].accuracy;
						int tileX;
						int tileY;
						// Keeps trying until a free tile is found; no attempt limit.
						do {
							tileX = core.stage.playerState.viewTile[0] + core.renderer.randomBetween(2, 18);
							tileY = core.stage.playerState.viewTile[1] + core.renderer.randomBetween(2, 14);
						} while (!canPlace(1, tileX, tileY));
						actors[1].home[0] = tileX * 20 + 10;
						actors[1].home[1] = tileY * 20 + 19;
						// The clone covers the gap to its home in about 10 ticks.
						actors[1].velocity[0] = (actors[1].home[0] - actors[1].pos[0]) / 10;
						actors[1].velocity[1] = (actors[1].home[1] - actors[1].pos[1]) / 10;
						core.screen.queueMenu(4);
					}
					break;
				case 8:
					switch (actors[0].phase) {
					case 0:
					case 1:
					case 2:
					case 3:
						if (2 == actors[0].phase) {
							core.screen.queueMenu(4);
						}
						actors[0].phase++;
						break;
					case 4:
						finishSkill();
						break;
					default:
						break;
					}
					break;
				case 9:
					if (actors[0].phase <= 0) {
						actors[0].phase++;
					}
					break;
				case 10:
					if (actors[0].phase < 2) {
						actors[0].phase++;
					}
					break;
				default:
					break;
				}
				break;
			case 14:
				setState(0, 8);
				break;
			case 18:
				if (actors[0].phase < 3) {
					actors[0].phase++;
					break;
				}
				setState(0, 8);
				core.screen.setEffect(2, 0, 16777215, -16777216, 0, 0, true);
				break;
			default:
				break;
			}
			// A dead player stays on the last frame.
			if (1 != actors[0].state) {
				actors[0].frame = 0;
			}
		}
		// Holding the fire key charges the attack
		if (core.renderer.shortLowByte(skills[2].flags, 0) != 0 && core.renderer.shortLowByte(skills[2].flags, 3) > 0
				&& (-5 == inputState[0] || 103 == inputState[0])) {
			inputState[2]++;
			if (inputState[2] > 3) {
				if (6 == inputState[2]) {
					core.screen.pendingCancel = true;
					core.screen.setEffect(2, 0, 16777215, -16777216, 0, 0, true);
					core.screen.updateMaxIndex(100);
				}
				if (core.renderer.imageBank[8][22 + inputState[2] % 3] == null) {
					core.renderer.imageBank[8][22 + inputState[2] % 3] = core.loadImage(new StringBuffer("/img/ImgEtcEffect[")
							.append(22 + inputState[2] % 3).append("].png").toString());
				}
				Screen.drawImageAt(core.renderer.imageBank[8][22 + inputState[2] % 3], actors[0].pos[0], actors[0].pos[1] - 10,
						0, core.renderer.getTableRow(8, 22 + inputState[2] % 3));
			}
		}
		// Releasing the key winds the charge down by one per tick.
		if (inputState[0] == 0 && inputState[2] > 0) {
			inputState[2]--;
			if (inputState[2] == 0) {
				inputState[1] = 0;
			}
		}
		return result;
	}

	/**
	 * Levels 1-2, 3-4 and 5+ map to tiers 0, 1 and 2.
	 */
	private static int skillHitCount(int level) {
		int tier;
		if (level <= 2) {
			tier = 0;
		} else if (level <= 4) {
			tier = 1;
		} else {
			tier = 2;
		}
		return core.renderer.shortLowByte(GameTables.skillHitCounts, tier);
	}

	static int levelTier(int level) {
		int tier;
		if (level <= 2) {
			tier = 0;
		} else if (level <= 4) {
			tier = 1;
		} else {
			tier = 2;
		}
		return tier;
	}

	/**
	 * exp[0] is the last threshold, exp[1] the current exp and exp[2] the next threshold. During a
	 * skill exp is only stored, and finishSkill checks it. Level 99 is the cap.
	 */
	final void addExp(int amount) {
		if (actorStats[0].level >= 99) {
			return;
		}
		player.exp[1] += amount;
		if (13 == actors[0].state) {
			return;
		}
		if (player.exp[1] >= player.exp[2]) {
			actorStats[0].level++;
			int previousThreshold = player.exp[2];
			if (actorStats[0].level < 99) {
				// The next threshold is 2×current + 4×new level - previous. For example 100 and 40
				// at new level 3 give 200 + 12 - 40 = 172.
				player.exp[2] = (player.exp[2] << 1) + (actorStats[0].level << 2) - player.exp[0];
			} else {
				player.exp[1] = player.exp[2];
			}
			player.exp[0] = previousThreshold;
			actorStats[0].maxHp += core.renderer.randomBetween(4, 7);
			actorStats[0].maxMp += core.renderer.randomBetween(2, 5);
			player.statPoints += 4;
			player.skillPoints++;
			actorStats[0].hp = actorStats[0].maxHp;
			actorStats[0].mp = actorStats[0].maxMp;
			if (14 == core.stageId) {
				setState(0, 2);
				core.screen.queueMenu(4);
			}
		}
	}

	/**
	 * Uses the first empty drop slot; when all 10 are full the drop is lost. Gold keeps its amount
	 * as high/low bytes in id and sub.
	 */
	private void dropItem(int x, int y, int kind, int id, int sub) {
		for (int slot = 0; slot < 10; slot++) {
			if (core.renderer.shortLowByte(drops[slot].info, 0) == 0) {
				drops[slot].x = x;
				drops[slot].y = y - 7;
				drops[slot].info[0] = (short) 1;
				drops[slot].info[1] = (short) kind;
				drops[slot].info[2] = (short) id;
				drops[slot].info[3] = (short) sub;
				drops[slot].timer = 0;
				return;
			}
		}
	}

	final void clearDrop(int slot) {
		drops[slot].x = 0;
		drops[slot].y = 0;
		drops[slot].info = new short[4];
		drops[slot].timer = 0;
	}

	final void drawDrops() {
		for (int slot = 0; slot < 10; slot++) {
			int dropState;
			// Drops about to vanish blink
			if ((dropState = core.renderer.shortLowByte(drops[slot].info, 0)) != 0
					&& isOnScreen(drops[slot].y - 7, drops[slot].y + 7, drops[slot].x - 7, drops[slot].x + 7)
					&& (1 == dropState || (core.screen.tick >> 1) % 2 != 0)) {
				int id = core.renderer.shortLowByte(drops[slot].info, 2);
				switch (core.renderer.shortLowByte(drops[slot].info, 1)) {
				case 1:
					Screen.drawImageAt(core.renderer.imageBank[11][0], drops[slot].x, drops[slot].y, 0,
							core.renderer.getTableRow(11, 0));
					break;
				case 2:
					Screen.drawImageAt(core.renderer.imageBank[11][core.renderer.shortLowByte(ItemData.itemIcons[id], 0)],
							drops[slot].x, drops[slot].y, 0,
							core.renderer.getTableRow(11, core.renderer.shortLowByte(ItemData.itemIcons[id], 0)));
					break;
				case 3:
					Screen.drawImageAt(
							core.renderer.imageBank[11][core.inventory.iconBase[id] + core.renderer
									.shortLowByte(ItemData.equipTable[id][core.renderer.shortLowByte(drops[slot].info, 3)], 2)],
							drops[slot].x, drops[slot].y, 0,
							core.renderer.getTableRow(11, core.inventory.iconBase[id] + core.renderer
									.shortLowByte(ItemData.equipTable[id][core.renderer.shortLowByte(drops[slot].info, 3)], 2)));
					break;
				default:
					break;
				}
			}
		}
	}

	final void updateDrops() {
		int[] area = new int[4];
		for (int slot = 0; slot < 10; slot++) {
			int dropState;
			if ((dropState = core.renderer.shortLowByte(drops[slot].info, 0)) != 0) {
				drops[slot].timer++;
				// Drops start blinking after 130 ticks and vanish 65 ticks later
				if (1 == dropState) {
					if (drops[slot].timer >= 130) {
						drops[slot].info[0] = (short) 2;
						drops[slot].timer = 0;
					}
				} else if (2 == dropState && drops[slot].timer >= 65) {
					clearDrop(slot);
					continue;
				}
				if (isOnScreen(drops[slot].y - 7, drops[slot].y + 7, drops[slot].x - 7, drops[slot].x + 7)) {
					area[0] = drops[slot].y - 7;
					area[1] = drops[slot].y + 7;
					area[2] = drops[slot].x - 7;
					area[3] = drops[slot].x + 7;
					if (rectsOverlap(area, actors[0].box, 0)) {
						int picked = 0;
						int id = core.renderer.shortLowByte(drops[slot].info, 2);
						int sub = core.renderer.shortLowByte(drops[slot].info, 3);
						switch (core.renderer.shortLowByte(drops[slot].info, 1)) {
						case 1: {
							int gold;
							// Gold is read back as id*255 + sub.
							GoldBank.add(gold = core.renderer.shortLowByte(drops[slot].info, 2) * 255
									+ core.renderer.shortLowByte(drops[slot].info, 3));
							message = new StringBuffer(String.valueOf(gold)).append("\u91d1").toString();
							picked = 1;
							break;
						}
						case 2:
							message = Renderer2.buildText("", ItemData.itemNames[id]);
							// Items and equipment stay on the ground when the bag refuses them.
							if (core.screen.addItem(id, sub)) {
								picked = 1;
							}
							break;
						case 3:
							if (core.screen.addEquipment(id, sub)) {
								message = Renderer2.buildText("",
										ItemData.equipNames[id][core.renderer.shortLowByte(ItemData.equipTable[id][sub], 2)]);
								picked = 1;
							}
							break;
						default:
							break;
						}
						if (picked != 0) {
							core.screen.showMessage(message, 13);
							clearDrop(slot);
							core.screen.queueMenu(4);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws every active effect slot and ages it. Slots reaching their life are reset, with kind 0
	 * marking them free.
	 */
	final void drawEffects() {
		for (int slot = 0; slot < 20; slot++) {
			drawn: {
				switch (effectSlots[slot].kind) {
				case 1:
				case 2:
					if (core.renderer.imageBank[8][29 + effectSlots[slot].frame] == null) {
						core.renderer.imageBank[8][29 + effectSlots[slot].frame] = core.loadImage(new StringBuffer(
								"/img/ImgEtcEffect[").append(29 + effectSlots[slot].frame).append("].png").toString());
					}
					Screen.drawImageAt(core.renderer.imageBank[8][29 + effectSlots[slot].frame], effectSlots[slot].x,
							effectSlots[slot].y, effectSlots[slot].kind == 1 ? 0 : 2,
							core.renderer.getTableRow(8, 29 + effectSlots[slot].frame));
					break drawn;
				case 3:
				case 4:
					if (core.renderer.imageBank[8][25 + effectSlots[slot].frame] == null) {
						core.renderer.imageBank[8][25 + effectSlots[slot].frame] = core.loadImage(new StringBuffer(
								"/img/ImgEtcEffect[").append(25 + effectSlots[slot].frame).append("].png").toString());
					}
					Screen.drawImageAt(core.renderer.imageBank[8][25 + effectSlots[slot].frame], effectSlots[slot].x,
							effectSlots[slot].y, effectSlots[slot].kind == 3 ? 0 : 1,
							core.renderer.getTableRow(8, 25 + effectSlots[slot].frame));
					break drawn;
				case 5:
				case 6:
					switch (effectSlots[slot].frame) {
					case 0:
						if (core.renderer.imageBank[8][98] == null) {
							core.renderer.imageBank[8][98] = core.loadImage("/img/ImgEtcEffect[98].png");
						}
						Screen.drawImageAt(core.renderer.imageBank[8][98], effectSlots[slot].x, effectSlots[slot].y, 0,
								core.renderer.getTableRow(8, 98));
						if (core.screen.actionStep == 0) {
							if (core.renderer.randomBetween(0, 2) > 0) {
								if (core.renderer.imageBank[8][90] == null) {
									core.renderer.imageBank[8][90] = core.loadImage("/img/ImgEtcEffect[90].png");
								}
								Screen.drawImageAt(core.renderer.imageBank[8][90], effectSlots[slot].x, effectSlots[slot].y,
										core.renderer.randomBetween(0, 2) == 0 ? 0 : 1, core.renderer.getTableRow(8, 90));
							}
							if (core.renderer.randomBetween(0, 4) == 0) {
								if (core.renderer.imageBank[8][112] == null) {
									core.renderer.imageBank[8][112] = core.loadImage("/img/ImgEtcEffect[112].png");
								}
								Screen.drawImageAt(core.renderer.imageBank[8][112], effectSlots[slot].x, effectSlots[slot].y,
										0, core.renderer.getTableRow(8, 112));
							}
						}
						break;
					case 1:
					case 2:
						if (core.renderer.imageBank[8][99] == null) {
							core.renderer.imageBank[8][99] = core.loadImage("/img/ImgEtcEffect[99].png");
						}
						Screen.drawImageAt(core.renderer.imageBank[8][99], effectSlots[slot].x, effectSlots[slot].y, 0,
								core.renderer.getTableRow(8, 99));
						break;
					default:
						break;
					}
					break;
				case 7:
				case 8:
					break;
				case 9:
					if (effectSlots[slot].frame < 3) {
						if (core.renderer.imageBank[8][145 + effectSlots[slot].frame] == null) {
							core.renderer.imageBank[8][145 + effectSlots[slot].frame] = core.loadImage(new StringBuffer(
									"/img/ImgEtcEffect[").append(145 + effectSlots[slot].frame).append("].png").toString());
						}
						Screen.drawImageAt(core.renderer.imageBank[8][145 + effectSlots[slot].frame], effectSlots[slot].x,
								effectSlots[slot].y, 0, core.renderer.getTableRow(8, 145 + effectSlots[slot].frame));
					}
					if (effectSlots[slot].value > 0) {
						message = Renderer2.formatNumber("", effectSlots[slot].value);
						// The number is centred about 13 pixels per digit and rises 8 pixels per
						// frame.
						NumberFont.draw(message, effectSlots[slot].x + ((message.length() - 1) * 13 >> 1),
								effectSlots[slot].y - (effectSlots[slot].frame << 3), 1, true);
					}
					break drawn;
				case 10:
					if (core.renderer.imageBank[8][67 + effectSlots[slot].frame % 2] == null) {
						core.renderer.imageBank[8][67 + effectSlots[slot].frame % 2] = core.loadImage(new StringBuffer(
								"/img/ImgEtcEffect[").append(67 + effectSlots[slot].frame % 2).append("].png").toString());
					}
					Screen.drawImageAt(core.renderer.imageBank[8][67 + effectSlots[slot].frame % 2], effectSlots[slot].x,
							effectSlots[slot].y, 0, core.renderer.getTableRow(8, 67 + effectSlots[slot].frame % 2));
					break drawn;
				case 11:
					if (core.renderer.imageBank[8][37 + (effectSlots[slot].frame - 1)] == null) {
						core.renderer.imageBank[8][37 + (effectSlots[slot].frame - 1)] = core.loadImage(new StringBuffer(
								"/img/ImgEtcEffect[").append(37 + (effectSlots[slot].frame - 1)).append("].png").toString());
					}
					if (effectSlots[slot].frame > 0 && effectSlots[slot].frame < effectSlots[slot].life) {
						Screen.drawImageAt(core.renderer.imageBank[8][37 + (effectSlots[slot].frame - 1)],
								effectSlots[slot].x, effectSlots[slot].y, 0,
								core.renderer.getTableRow(8, 37 + (effectSlots[slot].frame - 1)));
					}
					break drawn;
				case 12:
					drawSpriteFrame(3, effectSlots[slot].frame % 2, effectSlots[slot].x, effectSlots[slot].y - 13, 576,
							false, false, true);
					break drawn;
				case 13:
					if (core.renderer.imageBank[8][144] == null) {
						core.renderer.imageBank[8][144] = core.loadImage("/img/ImgEtcEffect[144].png");
					}
					Screen.drawImageAt(core.renderer.imageBank[8][144], effectSlots[slot].x,
							effectSlots[slot].y - (effectSlots[slot].frame << 3), 0, core.renderer.getTableRow(8, 144));
					break drawn;
				default:
					break drawn;
				}
				// Damage numbers rise while the effect plays
				if (effectSlots[slot].value > 0) {
					message = Renderer2.formatNumber("", effectSlots[slot].value);
					NumberFont.draw(message, effectSlots[slot].x + ((message.length() - 1) * 13 >> 1),
							effectSlots[slot].y - (effectSlots[slot].frame << 3), (effectSlots[slot].kind - 5) % 2, true);
				}
			}
			if (effectSlots[slot].kind > 0) {
				effectSlots[slot].frame++;
				if (effectSlots[slot].frame >= effectSlots[slot].life) {
					effectSlots[slot].kind = 0;
					effectSlots[slot].x = -1;
					effectSlots[slot].y = -1;
					effectSlots[slot].value = -1;
					effectSlots[slot].frame = 0;
					effectSlots[slot].life = 0;
				}
			}
		}
	}

	/**
	 * Starts a projectile in the first free slot; when all 35 are busy it is dropped. Kinds up to
	 * 6 belong to the player (owner 1) and the rest to monsters (owner 2).
	 */
	final void addProjectile(int kind, int x, int y, int dx, int dy, int level, int power) {
		for (int slot = 0; slot < 35; slot++) {
			if (core.renderer.shortLowByte(projectiles[slot].frames, 0) == 0) {
				if (kind <= 6) {
					projectiles[slot].frames[0] = (short) 1;
				} else {
					projectiles[slot].frames[0] = (short) 2;
				}
				projectiles[slot].frames[1] = (short) kind;
				projectiles[slot].x = x;
				projectiles[slot].y = y;
				projectiles[slot].frames[2] = (short) dx;
				projectiles[slot].frames[3] = (short) dy;
				switch (kind) {
				case 1:
				case 2:
				case 4:
				case 5:
					projectiles[slot].frames[4] = (short) actors[0].facing[0];
					// A new player shot resets the pierce count used to scale damage.
					pierceCount = 0;
					break;
				case 3:
					projectiles[slot].frames[4] = (short) directionOf(dx, dy);
					break;
				case 6:
				case 18:
					// For orbs dy carries the orb number.
					projectiles[slot].frames[4] = (short) dy;
					break;
				case 7:
					projectiles[slot].frames[4] = (short) Renderer2.signum((Renderer2.absInt(dy) - Renderer2.absInt(dx)) / 5);
					break;
				case 16:
					projectiles[slot].frames[4] = (short) directionOf(dx, dy);
					break;
				default:
					projectiles[slot].frames[4] = (short) (dx > 0 ? 1 : 0);
					break;
				}
				projectiles[slot].frames[5] = (short) level;
				projectiles[slot].power = power;
				projectiles[slot].halfWidth = core.renderer.shortLowByte(GameTables.projectileSizes[kind], 0);
				projectiles[slot].halfHeight = core.renderer.shortLowByte(GameTables.projectileSizes[kind], 1);
				projectiles[slot].age = 0;
				return;
			}
		}
	}

	private static int directionOf(int dx, int dy) {
		if (dx > 0) {
			if (dy > 0) {
				return 8;
			}
			if (dy == 0) {
				return 4;
			}
			return 7;
		}
		if (dx == 0) {
			if (dy > 0) {
				return 2;
			}
			if (dy < 0) {
				return 1;
			}
			return 0;
		}
		if (dy > 0) {
			return 6;
		}
		if (dy == 0) {
			return 3;
		}
		return 5;
	}

	/**
	 * Clears all projectiles, or all but the persistent boss hand (kind 19).
	 */
	final void clearProjectiles(boolean all) {
		for (int slot = 0; slot < 35; slot++) {
			if (all || !isPersistent(core.renderer.shortLowByte(projectiles[slot].frames, 1))) {
				projectiles[slot].frames = new short[6];
			}
		}
	}

	final void drawProjectiles() {
		for (int slot = 0; slot < 35; slot++) {
			int kind = core.renderer.shortLowByte(projectiles[slot].frames, 1);
			if ((1 == mode || !isPersistent(kind)) && core.renderer.shortLowByte(projectiles[slot].frames, 0) > 0) {
				int dx = Renderer2.shortAtOrZero(projectiles[slot].frames, 2);
				int dy = Renderer2.shortAtOrZero(projectiles[slot].frames, 3);
				int dir = Renderer2.shortAtOrZero(projectiles[slot].frames, 4);
				if (isOnScreen(projectiles[slot].y - projectiles[slot].halfHeight,
						projectiles[slot].y + projectiles[slot].halfHeight,
						projectiles[slot].x - projectiles[slot].halfWidth,
						projectiles[slot].x + projectiles[slot].halfWidth)) {
					switch (kind) {
					case 1:
						drawSpriteFrame(3, projectiles[slot].age % 2, projectiles[slot].x, projectiles[slot].y,
								(169 + Renderer2.minInt(2, dir - 1)) * 3, dir == 3, false, true);
						break;
					case 2:
						if (core.renderer.imageBank[8][dir + 113] == null) {
							core.renderer.imageBank[8][dir + 113] = core.loadImage(new StringBuffer("/img/ImgEtcEffect[")
									.append(dir + 113).append("].png").toString());
						}
						Screen.drawImageAt(core.renderer.imageBank[8][dir + 113], projectiles[slot].x, projectiles[slot].y, 0,
								core.renderer.getTableRow(8, dir + 113));
						break;
					case 3:
						drawSpriteFrame(3, projectiles[slot].age % 2, projectiles[slot].x, projectiles[slot].y,
								(186 + Renderer2.minInt(2, dir - 1)) * 3, dir == 3, false, true);
						break;
					case 4:
						drawSpriteFrame(3, actors[0].frame, projectiles[slot].x, projectiles[slot].y, 570, false, false, true);
						break;
					case 5:
					case 17:
						if (projectiles[slot].age >= animationInfo[569]) {
							projectiles[slot].frames = new short[6];
							break;
						}
						drawSpriteFrame(3, projectiles[slot].age, projectiles[slot].x, projectiles[slot].y, 567, false, true,
								true);
						break;
					case 6:
					case 18: {
						int look;
						switch (core.renderer.shortLowByte(projectiles[slot].frames, 5)) {
						case 1:
							look = 191;
							break;
						case 2:
							look = 192;
							break;
						default:
							look = 185;
							break;
						}
						drawSpriteFrame(3, projectiles[slot].age % 2, projectiles[slot].x, projectiles[slot].y, look * 3,
								false, false, true);
						break;
					}
					case 7:
						if (core.renderer.imageBank[6][dir + 98] == null) {
							core.renderer.imageBank[6][dir + 98] = core.loadImage(new StringBuffer("/img/ImgMonNormal[")
									.append(dir + 98).append("].png").toString());
						}
						Screen.drawImageAt(core.renderer.imageBank[6][dir + 98], projectiles[slot].x, projectiles[slot].y,
								Renderer2.signum(dx) == Renderer2.signum(dy) ? 2 : 0, core.renderer.getTableRow(6, dir + 98));
						break;
					case 8:
						if (core.renderer.imageBank[8][104 + projectiles[slot].age % 2] == null) {
							core.renderer.imageBank[8][104 + projectiles[slot].age % 2] = core.loadImage(new StringBuffer(
									"/img/ImgEtcEffect[").append(104 + projectiles[slot].age % 2).append("].png").toString());
						}
						Screen.drawImageAt(core.renderer.imageBank[8][104 + projectiles[slot].age % 2], projectiles[slot].x,
								projectiles[slot].y, dir, core.renderer.getTableRow(8, 104 + projectiles[slot].age % 2));
						break;
					case 9:
						if (core.renderer.imageBank[6][50 + projectiles[slot].age % 2] == null) {
							core.renderer.imageBank[6][50 + projectiles[slot].age % 2] = core.loadImage(new StringBuffer(
									"/img/ImgMonNormal[").append(50 + projectiles[slot].age % 2).append("].png").toString());
						}
						Screen.drawImageAt(core.renderer.imageBank[6][50 + projectiles[slot].age % 2], projectiles[slot].x,
								projectiles[slot].y, dir, core.renderer.getTableRow(6, 50 + projectiles[slot].age % 2));
						break;
					case 10:
						if (core.renderer.imageBank[6][106] == null) {
							core.renderer.imageBank[6][106] = core.loadImage("/img/ImgMonNormal[106].png");
						}
						Screen.drawImageAt(core.renderer.imageBank[6][106], projectiles[slot].x, projectiles[slot].y, 0,
								core.renderer.getTableRow(6, 106));
						break;
					case 11:
						if (core.renderer.imageBank[6][107] == null) {
							core.renderer.imageBank[6][107] = core.loadImage("/img/ImgMonNormal[107].png");
						}
						Screen.drawImageAt(core.renderer.imageBank[6][107], projectiles[slot].x, projectiles[slot].y, 0,
								core.renderer.getTableRow(6, 107));
						// dx holds the fall delay and dy the fall speed
						if (projectiles[slot].age >= dx) {
							switch (projectiles[slot].age - dx) {
							case 0:
								if (core.renderer.imageBank[6][111] == null) {
									core.renderer.imageBank[6][111] = core.loadImage("/img/ImgMonNormal[111].png");
								}
								if (core.renderer.imageBank[6][112] == null) {
									core.renderer.imageBank[6][112] = core.loadImage("/img/ImgMonNormal[112].png");
								}
								Screen.drawImageAt(core.renderer.imageBank[6][112], projectiles[slot].x, projectiles[slot].y, 0,
										core.renderer.getTableRow(6, 112));
								Screen.drawImageAt(core.renderer.imageBank[6][111], projectiles[slot].x, projectiles[slot].y, 0,
										core.renderer.getTableRow(6, 111));
								continue;
							case 1:
								if (core.renderer.imageBank[6][111] == null) {
									core.renderer.imageBank[6][111] = core.loadImage("/img/ImgMonNormal[111].png");
								}
								if (core.renderer.imageBank[6][113] == null) {
									core.renderer.imageBank[6][113] = core.loadImage("/img/ImgMonNormal[113].png");
								}
								Screen.drawImageAt(core.renderer.imageBank[6][113], projectiles[slot].x, projectiles[slot].y, 0,
										core.renderer.getTableRow(6, 113));
								Screen.drawImageAt(core.renderer.imageBank[6][111], projectiles[slot].x, projectiles[slot].y - 6,
										0, core.renderer.getTableRow(6, 111));
								continue;
							case 2:
								if (core.renderer.imageBank[6][111] == null) {
									core.renderer.imageBank[6][111] = core.loadImage("/img/ImgMonNormal[111].png");
								}
								Screen.drawImageAt(core.renderer.imageBank[6][111], projectiles[slot].x, projectiles[slot].y - 8,
										0, core.renderer.getTableRow(6, 111));
								continue;
							case 3:
							case 4:
								if (core.renderer.imageBank[6][110] == null) {
									core.renderer.imageBank[6][110] = core.loadImage("/img/ImgMonNormal[110].png");
								}
								Screen.drawImageAt(core.renderer.imageBank[6][110], projectiles[slot].x, projectiles[slot].y, 0,
										core.renderer.getTableRow(6, 110));
								continue;
							default:
								projectiles[slot].frames = new short[6];
								continue;
							}
						}
						if (core.renderer.imageBank[6][111] == null) {
							core.renderer.imageBank[6][111] = core.loadImage("/img/ImgMonNormal[111].png");
						}
						Screen.drawImageAt(core.renderer.imageBank[6][111], projectiles[slot].x,
								projectiles[slot].y + (dx - projectiles[slot].age) * dy, 0, core.renderer.getTableRow(6, 111));
						break;
					case 12:
						if (core.renderer.imageBank[6][107] == null) {
							core.renderer.imageBank[6][107] = core.loadImage("/img/ImgMonNormal[107].png");
						}
						Screen.drawImageAt(core.renderer.imageBank[6][107], projectiles[slot].x, projectiles[slot].y + 7, 0,
								core.renderer.getTableRow(6, 107));
						if (projectiles[slot].age == 0) {
							if (core.renderer.imageBank[6][25] == null) {
								core.renderer.imageBank[6][25] = core.loadImage("/img/ImgMonNormal[25].png");
							}
							Screen.drawImageAt(core.renderer.imageBank[6][25], projectiles[slot].x, projectiles[slot].y, dir,
									core.renderer.getTableRow(6, 25));
						} else {
							if (core.renderer.imageBank[6][23 + projectiles[slot].age % 2] == null) {
								core.renderer.imageBank[6][23 + projectiles[slot].age % 2] = core.loadImage(new StringBuffer(
										"/img/ImgMonNormal[").append(23 + projectiles[slot].age % 2).append("].png").toString());
							}
							Screen.drawImageAt(core.renderer.imageBank[6][23 + projectiles[slot].age % 2], projectiles[slot].x,
									projectiles[slot].y - 2, 0, core.renderer.getTableRow(6, 23 + projectiles[slot].age % 2));
						}
						if (projectiles[slot].age >= 130) {
							projectiles[slot].frames = new short[6];
						}
						break;
					case 13:
						if (core.renderer.imageBank[6][78 + projectiles[slot].age % 2] == null) {
							core.renderer.imageBank[6][78 + projectiles[slot].age % 2] = core.loadImage(new StringBuffer(
									"/img/ImgMonNormal[").append(78 + projectiles[slot].age % 2).append("].png").toString());
						}
						Screen.drawImageAt(core.renderer.imageBank[6][78 + projectiles[slot].age % 2], projectiles[slot].x,
								projectiles[slot].y, 0, core.renderer.getTableRow(6, 78 + projectiles[slot].age % 2));
						if (projectiles[slot].age >= 35) {
							projectiles[slot].frames = new short[6];
						}
						break;
					case 14:
						if (core.renderer.imageBank[8][65] == null) {
							core.renderer.imageBank[8][65] = core.loadImage("/img/ImgEtcEffect[65].png");
						}
						Screen.drawImageAt(core.renderer.imageBank[8][65], projectiles[slot].x, projectiles[slot].y, 0,
								core.renderer.getTableRow(8, 65));
						switch (projectiles[slot].age) {
						case 10:
							if (core.renderer.imageBank[8][63] == null) {
								core.renderer.imageBank[8][63] = core.loadImage("/img/ImgEtcEffect[63].png");
							}
							Screen.drawImageAt(core.renderer.imageBank[8][63], projectiles[slot].x, projectiles[slot].y - 67, 0,
									core.renderer.getTableRow(8, 63));
							continue;
						case 11:
							if (core.renderer.imageBank[8][64] == null) {
								core.renderer.imageBank[8][64] = core.loadImage("/img/ImgEtcEffect[64].png");
							}
							Screen.drawImageAt(core.renderer.imageBank[8][64], projectiles[slot].x, projectiles[slot].y - 68, 0,
									core.renderer.getTableRow(8, 64));
							continue;
						default:
							if (projectiles[slot].age >= 12) {
								projectiles[slot].frames = new short[6];
							}
							continue;
						}
					case 15:
						if (core.renderer.imageBank[6][107] == null) {
							core.renderer.imageBank[6][107] = core.loadImage("/img/ImgMonNormal[107].png");
						}
						Screen.drawImageAt(core.renderer.imageBank[6][107], projectiles[slot].x, projectiles[slot].y, 0,
								core.renderer.getTableRow(6, 107));
						if (projectiles[slot].age >= dx) {
							switch (projectiles[slot].age - dx) {
							case 0:
								if (core.renderer.imageBank[6][71 + projectiles[slot].age % 2] == null) {
									core.renderer.imageBank[6][71 + projectiles[slot].age % 2] = core.loadImage(new StringBuffer(
											"/img/ImgMonNormal[").append(71 + projectiles[slot].age % 2).append("].png")
											.toString());
								}
								Screen.drawImageAt(core.renderer.imageBank[6][71 + projectiles[slot].age % 2],
										projectiles[slot].x, projectiles[slot].y + (dx - projectiles[slot].age) * dy, 0,
										core.renderer.getTableRow(6, 71 + projectiles[slot].age % 2));
								continue;
							case 1:
								if (core.renderer.imageBank[6][71] == null) {
									core.renderer.imageBank[6][71] = core.loadImage("/img/ImgMonNormal[71].png");
								}
								Screen.drawImageAt(core.renderer.imageBank[6][71], projectiles[slot].x, projectiles[slot].y - 3,
										0, core.renderer.getTableRow(6, 71));
								continue;
							case 2:
								if (core.renderer.imageBank[8][67] == null) {
									core.renderer.imageBank[8][67] = core.loadImage("/img/ImgEtcEffect[67].png");
								}
								Screen.drawImageAt(core.renderer.imageBank[8][67], projectiles[slot].x, projectiles[slot].y - 6,
										0, core.renderer.getTableRow(8, 67));
								continue;
							case 3:
								if (core.renderer.imageBank[8][68] == null) {
									core.renderer.imageBank[8][68] = core.loadImage("/img/ImgEtcEffect[68].png");
								}
								Screen.drawImageAt(core.renderer.imageBank[8][68], projectiles[slot].x, projectiles[slot].y - 8,
										0, core.renderer.getTableRow(8, 68));
								continue;
							default:
								projectiles[slot].frames = new short[6];
								continue;
							}
						}
						if (core.renderer.imageBank[6][71 + projectiles[slot].age % 2] == null) {
							core.renderer.imageBank[6][71 + projectiles[slot].age % 2] = core.loadImage(new StringBuffer(
									"/img/ImgMonNormal[").append(71 + projectiles[slot].age % 2).append("].png").toString());
						}
						Screen.drawImageAt(core.renderer.imageBank[6][71 + projectiles[slot].age % 2], projectiles[slot].x,
								projectiles[slot].y + (dx - projectiles[slot].age) * dy, 0,
								core.renderer.getTableRow(6, 71 + projectiles[slot].age % 2));
						break;
					case 16:
						if (dir <= 4) {
							drawSpriteFrame(3, projectiles[slot].age % 2, projectiles[slot].x, projectiles[slot].y,
									(186 + Renderer2.minInt(2, dir - 1)) * 3, dir == 3, false, true);
							break;
						}
						drawSpriteFrame(3, projectiles[slot].age % 2, projectiles[slot].x, projectiles[slot].y,
								(195 + (dir - 5) % 2) * 3, dir >= 7, false, true);
						break;
					case 19:
						drawSpriteFrame(3, projectiles[slot].age % 2, projectiles[slot].x, projectiles[slot].y, 654, false,
								false, true);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	final void updateProjectiles() {
		int stopX = 0;
		int stopY = 0;
		// Projectiles freeze during charge, haste and clone casting.
		if (2 != this.player.skill[0] && 6 != this.player.skill[0] && 5 != this.player.skill[0]) {
			for (int slot = 0; slot < 35; slot++) {
				int kind = core.renderer.shortLowByte(projectiles[slot].frames, 1);
				if ((1 == mode || !isPersistent(kind)) && core.renderer.shortLowByte(projectiles[slot].frames, 0) > 0) {
					int dx = Renderer2.shortAtOrZero(projectiles[slot].frames, 2);
					int dy = Renderer2.shortAtOrZero(projectiles[slot].frames, 3);
					if (isOnScreen(projectiles[slot].y - projectiles[slot].halfHeight,
							projectiles[slot].y + projectiles[slot].halfHeight,
							projectiles[slot].x - projectiles[slot].halfWidth,
							projectiles[slot].x + projectiles[slot].halfWidth)) {
						switch (kind) {
						case 5:
						case 17:
							if (3 == projectiles[slot].age) {
								checkProjectileHit(slot);
							}
							break;
						case 11:
							if (projectiles[slot].age - dx == 0) {
								checkProjectileHit(slot);
							}
							break;
						case 12:
							// Creep one pixel per tick toward the target
							if (projectiles[slot].age != 0) {
								if (projectiles[slot].x > actors[targetSlot].pos[0]) {
									projectiles[slot].x--;
								} else if (projectiles[slot].x < actors[targetSlot].pos[0]) {
									projectiles[slot].x++;
								}
								if (projectiles[slot].y > actors[targetSlot].pos[1]) {
									projectiles[slot].y--;
									break;
								}
								if (projectiles[slot].y < actors[targetSlot].pos[1]) {
									projectiles[slot].y++;
								}
							}
							break;
						case 13:
							// Steer toward the target, speed capped at 10
							if (projectiles[slot].x < actors[targetSlot].pos[0]) {
								if (dx < 10) {
									projectiles[slot].frames[2] = (short) (dx + 1);
								}
							} else if (dx > -10) {
								projectiles[slot].frames[2] = (short) (dx - 1);
							}
							if (projectiles[slot].y < actors[targetSlot].pos[1]) {
								if (dy < 10) {
									projectiles[slot].frames[3] = (short) (dy + 1);
								}
								break;
							}
							if (dy > -10) {
								projectiles[slot].frames[3] = (short) (dy - 1);
							}
							break;
						case 14:
							if (11 == projectiles[slot].age) {
								checkProjectileHit(slot);
							}
							break;
						case 15:
							Screen.drawImageAt(core.renderer.imageBank[6][107], projectiles[slot].x, projectiles[slot].y, 0,
									core.renderer.getTableRow(6, 107));
							if (projectiles[slot].age - dx == 0) {
								checkProjectileHit(slot);
							}
							break;
						default:
							break;
						}
					}
					switch (kind) {
					case 6:
					case 18: {
						// Orbs circle the center on a growing radius
						projectiles[slot].x = orbitCenter[0] + (core.cos(angles[slot - firstOrb]) * dx << 1) / 100;
						projectiles[slot].y = orbitCenter[1] + (core.sin(angles[slot - firstOrb]) * dx << 1) / 100;
						angles[slot - firstOrb] = (angles[slot - firstOrb] + 15) % 360;
						dx += 5;
						projectiles[slot].frames[2] = (short) dx;
						if (6 == kind && projectiles[slot].age >= 30 || 18 == kind && projectiles[slot].age >= 30) {
							projectiles[slot].frames = new short[6];
						}
						break;
					}
					case 19: {
						// Boss hand: fly to the goal, wait, then return to the boss
						int goalX = GameTables.handState[1];
						int goalY = GameTables.handState[2];
						int curX = projectiles[slot].x;
						int curY = projectiles[slot].y;
						int arrived = 0;
						if (dx < 0) {
							if (Renderer2.absInt(curX - goalX) < Renderer2.absInt(dx) || curX <= goalX) {
								arrived = 1;
							}
						} else if (dx > 0 && (Renderer2.absInt(curX - goalX) < Renderer2.absInt(dx) || curX >= goalX)) {
							arrived = 1;
						}
						if (dy < 0) {
							if (Renderer2.absInt(curY - goalY) < Renderer2.absInt(dy) || curY <= goalY) {
								arrived = 1;
							}
						} else if (dy > 0 && (Renderer2.absInt(curY - goalY) < Renderer2.absInt(dy) || curY >= goalY)) {
							arrived = 1;
						}
						if (goalX == curX && goalY == curY) {
							arrived = 1;
						}
						if (arrived != 0) {
							projectiles[slot].x = GameTables.handState[1];
							projectiles[slot].y = GameTables.handState[2];
							switch (GameTables.handState[0]) {
							case 0:
								GameTables.handState[0] = 1;
								dx = 0;
								dy = 0;
								// Wait time restarts near zero, so it waits at least 5 ticks.
								projectiles[slot].age %= 2;
								break;
							case 1:
								if (projectiles[slot].age >= 5) {
									GameTables.handState[0] = 2;
									GameTables.handState[1] = actors[2].pos[0]
											+ Renderer2.shortAtOrZero(GameTables.handOffsets[actors[2].facing[1] - 1], 0)
													* (3 == actors[2].facing[0] ? 1 : -1);
									GameTables.handState[2] = actors[2].pos[1]
											+ Renderer2.shortAtOrZero(GameTables.handOffsets[actors[2].facing[1] - 1], 1);
								}
								break;
							case 2:
								counters[0] = 0;
								counters[1]++;
								setState(2, 8);
								actors[2].cooldown = 0;
								projectiles[slot].frames = new short[6];
								break;
							default:
								break;
							}
						} else {
							if (1 == GameTables.handState[0]) {
								stopX = projectiles[slot].x;
								stopY = projectiles[slot].y;
							}
							if (GameTables.handState[0] == 0 || 2 == GameTables.handState[0]) {
								if (2 == GameTables.handState[0]) {
									GameTables.handState[1] = actors[2].pos[0]
											+ Renderer2.shortAtOrZero(GameTables.handOffsets[actors[2].facing[1] - 1], 0)
													* (3 == actors[2].facing[0] ? 1 : -1);
									GameTables.handState[2] = actors[2].pos[1]
											+ Renderer2.shortAtOrZero(GameTables.handOffsets[actors[2].facing[1] - 1], 1);
								}
								// Splits the trip into steps of about 10 pixels, at least one.
								int steps = Renderer2.maxInt(1, distance(projectiles[slot].x, projectiles[slot].y,
										GameTables.handState[1], GameTables.handState[2]) / 10);
								dx = (GameTables.handState[1] - projectiles[slot].x) / steps;
								dy = (GameTables.handState[2] - projectiles[slot].y) / steps;
								stopX = GameTables.handState[1];
								stopY = GameTables.handState[2];
							}
							// Clamps the step so it does not overshoot the stop point.
							if (dx < 0 && projectiles[slot].x + dx < stopX || dx > 0 && projectiles[slot].x + dx > stopX) {
								dx = stopX - projectiles[slot].x;
							}
							if (dy < 0 && projectiles[slot].y + dy < stopY || dy > 0 && projectiles[slot].y + dy > stopY) {
								dy = stopY - projectiles[slot].y;
							}
						}
						projectiles[slot].frames[2] = (short) dx;
						projectiles[slot].frames[3] = (short) dy;
						break;
					}
					default:
						break;
					}
					if (core.renderer.shortLowByte(projectiles[slot].frames, 0) > 0) {
						switch (kind) {
						case 4:
						case 5:
						case 11:
						case 14:
						case 15:
						case 17:
							break;
						default:
							checkProjectileHit(slot);
							break;
						}
					}
					switch (kind) {
					case 4:
					case 5:
					case 6:
					case 11:
					case 12:
					case 15:
					case 17:
					case 18:
						break;
					default:
						// Stationary and orbit kinds are moved elsewhere; the rest travel by dx,
						// dy.
						projectiles[slot].x += dx;
						projectiles[slot].y += dy;
						break;
					}
					projectiles[slot].age++;
				}
			}
			return;
		}
	}

	private static boolean isPersistent(int kind) {
		boolean persistent = false;
		switch (kind) {
		case 19:
			persistent = true;
			break;
		default:
			break;
		}
		return persistent;
	}

	/**
	 * Resolves hits for a projectile. Player shots may hit several monsters, and each hit adds to
	 * pierceCount. Monster shots usually disappear on the first player or clone they touch.
	 * Off-screen shots are removed, except orbs and kinds from 18.
	 */
	private void checkProjectileHit(int slot) {
		int kind = core.renderer.shortLowByte(projectiles[slot].frames, 1);
		if (isOnScreen(projectiles[slot].y - projectiles[slot].halfHeight,
				projectiles[slot].y + projectiles[slot].halfHeight, projectiles[slot].x - projectiles[slot].halfWidth,
				projectiles[slot].x + projectiles[slot].halfWidth)) {
			int strongest = 0;
			// Player projectiles hit monsters, monster projectiles hit the player and the clone
			if (core.renderer.shortLowByte(projectiles[slot].frames, 0) == 1) {
				for (int target = 2; target < 20; target++) {
					if (actors[target].state > 6 && actors[target].hitState == 0 && projectileTouches(slot, target)) {
						if (resolveHit(1, slot, target) != 0 && actorStats[target].hp > 0
								&& !applyProjectileEffect(target, slot, kind) && 3 == actorStats[target].statuses[0]) {
							setStatus(target, 0, 0);
						}
						pierceCount++;
					}
				}
				return;
			}
			for (int target = 0; target < 2; target++) {
				if (actors[target].state > 6 && actors[target].hitState == 0 && projectileTouches(slot, target)) {
					int damage;
					if ((damage = resolveHit(1, slot, target)) > strongest) {
						strongest = damage;
					}
					if (damage != 0) {
						if (target == 0) {
							wearEquipment(1);
						}
						if (strongest != 0) {
							core.screen.queueMenu(4);
							core.screen.updateMaxIndex(100);
						}
						if (actorStats[target].hp > 0 && !applyProjectileEffect(target, slot, kind)
								&& 3 == actorStats[target].statuses[0]) {
							setStatus(target, 0, 0);
							if (target == 0) {
								setState(target, 6);
							}
						}
					}
					switch (kind) {
					case 11:
					case 19:
						break;
					default:
						projectiles[slot].frames = new short[6];
						break;
					}
				}
			}
			return;
		}
		if (6 != kind && kind < 18) {
			projectiles[slot].frames = new short[6];
		}
	}

	private void applyHitEffects(int attacker, int target) {
		if (actors[attacker].type == 0) {
			if (3 == actorStats[target].statuses[0]) {
				setStatus(target, 0, 0);
			}
			if (1 <= player.chargeBuff[0]) {
				addEffect(10, actors[target].pos[0], actors[target].pos[1] - 15, -1, 4);
				// Charge stun chance is (chargeLevel/2 + 2)*10 percent, e.g. 30% at level 2.
				if (core.renderer.randomBetween(0, 100) < ((player.chargeBuff[2] >> 1) + 2) * 10) {
					setStatus(target, 1, 6);
					return;
				}
			}
		} else {
			switch (actors[attacker].type) {
			case 8:
				if (target == 0 && core.renderer.randomBetween(0, 100) < 20) {
					setStatus(target, 0, 4);
				}
				break;
			case 20:
				if (target == 0 && core.renderer.randomBetween(0, 100) < 10) {
					setStatus(target, 0, 2);
				}
				break;
			case 25:
				if (target == 0) {
					setState(target, 6);
				}
				break;
			default:
				break;
			}
			if (3 == actorStats[target].statuses[0]) {
				setStatus(target, 0, 0);
				if (target == 0) {
					setState(target, 6);
				}
			}
		}
	}

	private boolean applyProjectileEffect(int target, int slot, int kind) {
		boolean applied = false;
		switch (kind) {
		case 2: {
			int level = core.renderer.shortLowByte(projectiles[slot].frames, 5);
			if (1 == level) {
				projectiles[slot].frames = new short[6];
				break;
			}
			if (level >= 3) {
				addEffect(12, actors[target].pos[0], actors[target].pos[1], -1, 2);
			}
			break;
		}
		case 3:
		case 8:
		case 16:
			if (core.renderer.randomBetween(0, 100) < 70) {
				setStatus(target, 0, 3);
				applied = true;
			}
			break;
		case 7:
			if (target == 0) {
				if (core.renderer.randomBetween(0, 100) < 10) {
					setStatus(target, 0, 2);
					applied = true;
				}
				// Always false here, since the case is only reached with kind 7.
				if (kind != 7) {
					setState(target, 6);
				}
			}
			break;
		case 9:
		case 10:
		case 15:
			if (target == 0 && core.renderer.randomBetween(0, 100) < 70) {
				setStatus(target, 1, 6);
				applied = true;
			}
			if (10 == kind) {
				addEffect(10, actors[target].pos[0], actors[target].pos[1] - 15, -1, 4);
			}
			break;
		case 11:
		case 17:
		case 19:
			if (target == 0) {
				if (core.renderer.randomBetween(0, 100) < 20) {
					setStatus(target, 0, 4);
					applied = true;
				}
				if (kind != 17) {
					setState(target, 6);
				}
			}
			break;
		case 12:
		case 13:
			if (target == 0 && core.renderer.randomBetween(0, 100) < 70) {
				setStatus(target, 1, 5);
				applied = true;
			}
			break;
		case 14:
		case 18:
			if (target == 0) {
				if (core.renderer.randomBetween(0, 100) < 30) {
					setStatus(target, 0, 1);
					applied = true;
				}
				if (kind != 14 && kind != 18) {
					setState(target, 6);
				}
			}
			break;
		default:
			break;
		}
		return applied;
	}

	/**
	 * Advances monster animation frames, except while modes 2 or 3 freeze them. The player and the
	 * clone are handled elsewhere.
	 */
	final void advanceFrame(int actorIdx) {
		if (actorIdx != 0 && actorIdx != 1) {
			if (2 != mode && (3 != mode || 6 == core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2))) {
				if (13 == core.stageId && 8 == actors[actorIdx].state) {
					return;
				}
				actors[actorIdx].frame++;
				return;
			}
			return;
		}
	}

	/**
	 * Resolves a melee hit for one frame. The player hits monsters with a box from the weapon
	 * tables and keeps score for feedback. Monsters hit the player or the clone from their box,
	 * stretched toward their facing.
	 */
	final void performAttack(int actorIdx) {
		int[] area = new int[4];
		comboIndex = 0;
		if (actorIdx == 0) {
			switch (actors[0].state) {
			case 10: {
				// Swing boxes are four offsets per facing, added to pos as y, x alternately.
				int base = (actors[0].facing[0] - 1) * GameTables.swingStrides[actors[0].weaponLevel - 1] + (comboIndex << 2);
				for (int k = 0; k < 4; k++) {
					area[k] = actors[0].pos[k % 2]
							+ Renderer2.shortAtOrZero(GameTables.swingBoxes[actors[0].weaponLevel - 1], base + k);
				}
				break;
			}
			case 12: {
				int base = (actors[0].facing[0] - 1) * GameTables.hpSteps[actors[0].weaponLevel - 1];
				for (int k = 0; k < 4; k++) {
					area[k] = actors[0].pos[k % 2]
							+ Renderer2.shortAtOrZero(GameTables.thrustBoxes[actors[0].weaponLevel - 1], base + k);
				}
				break;
			}
			default:
				break;
			}
			int strongest = 0;
			for (int target = 2; target < 20; target++) {
				if (actors[target].state > 6 && rectsOverlap(area, actors[target].box, 1)) {
					int damage;
					if ((damage = resolveHit(0, 0, target)) > strongest) {
						strongest = damage;
					}
					if (damage != 0) {
						wearEquipment(0);
						if (actorStats[target].hp > 0) {
							applyHitEffects(0, target);
						}
					}
				}
			}
			// After a miss, turn toward the nearest enemy within 60 pixels
			if (strongest == 0) {
				int nearest = 0;
				// Searches within 100 pixels but only turns toward targets within 60.
				int nearestDist = 100;
				for (int target = 2; target < 20; target++) {
					int dist;
					if (actors[target].state > 6 && (dist = distanceBetween(0, target)) < nearestDist) {
						nearest = target;
						nearestDist = dist;
					}
				}
				if (nearestDist <= 60) {
					int diffX = actors[0].pos[0] - actors[nearest].pos[0];
					int diffY = actors[0].pos[1] - actors[nearest].pos[1];
					int dir;
					if (Renderer2.absInt(diffX) > Renderer2.absInt(diffY)) {
						dir = diffX >= 0 ? 3 : 4;
					} else {
						dir = diffY >= 0 ? 1 : 2;
					}
					pendingDir = dir;
				}
			}
			switch (actors[0].weaponLevel) {
			case 2: {
				int strength;
				if (2 == strongest) {
					core.screen.queueMenu(4);
					strength = 150;
				} else {
					core.screen.queueMenu(4);
					strength = 1 == strongest ? 100 : 50;
				}
				core.screen.updateMaxIndex(strength);
				break;
			}
			default:
				break;
			}
			comboIndex++;
			return;
		}
		int[] reach = Renderer2.copyIntArray(actors[actorIdx].box, 4);
		if (5 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)
				&& 6 != core.renderer.shortLowByte(GameTables.skillTable[actors[actorIdx].type], 2)) {
			if (3 == actors[actorIdx].facing[0]) {
				reach[2] -= Renderer2.shortAtOrZero(GameTables.attackReach, 1);
			} else {
				reach[3] += Renderer2.shortAtOrZero(GameTables.attackReach, 1);
			}
			if (1 == actors[actorIdx].facing[1]) {
				reach[0] -= Renderer2.shortAtOrZero(GameTables.attackReach, 0);
			} else {
				reach[1] += Renderer2.shortAtOrZero(GameTables.attackReach, 0);
			}
		} else {
			int bossIdx = actors[actorIdx].type - 25;
			reach[0] += Renderer2.shortAtOrZero(GameTables.bossReach[bossIdx], 0);
			reach[1] += Renderer2.shortAtOrZero(GameTables.bossReach[bossIdx], 1);
			if (3 == actors[actorIdx].facing[0] && 2 == actors[actorIdx].facing[1]
					|| 4 == actors[actorIdx].facing[0] && 1 == actors[actorIdx].facing[1]) {
				reach[2] += Renderer2.shortAtOrZero(GameTables.bossReach[bossIdx], 2);
				reach[3] += Renderer2.shortAtOrZero(GameTables.bossReach[bossIdx], 3);
			} else {
				reach[2] -= Renderer2.shortAtOrZero(GameTables.bossReach[bossIdx], 3);
				reach[3] -= Renderer2.shortAtOrZero(GameTables.bossReach[bossIdx], 2);
			}
		}
		int strongest = 0;
		for (int target = 0; target < 2; target++) {
			if (actors[target].state > 6 && rectsOverlap(reach, actors[target].box, 0)) {
				int damage;
				if ((damage = resolveHit(0, actorIdx, target)) > strongest) {
					strongest = damage;
				}
				if (damage != 0) {
					if (target == 0) {
						wearEquipment(1);
					}
					if (actorStats[target].hp > 0) {
						applyHitEffects(actorIdx, target);
					}
				}
			}
		}
		if (strongest != 0) {
			core.screen.queueMenu(4);
			core.screen.updateMaxIndex(100);
		}
	}

	/**
	 * Works out and applies damage. source 0 is melee, where attacker is an actor; source 1 is a
	 * projectile, where attacker is a slot. Returns 2 for a critical, 1 for a normal hit and 0 for
	 * none or a miss.
	 */
	private int resolveHit(int source, int attacker, int target) {
		if (actorStats[target].hp > 0 && 1 != actors[target].state) {
			int vulnerable = 1;
			if (target == 0) {
				if (actors[target].state <= 4) {
					vulnerable = 0;
				}
			} else if (actors[target].state <= 6) {
				vulnerable = 0;
			}
			if (15 == actors[target].state || 16 == actors[target].state) {
				vulnerable = 0;
			}
			if (vulnerable == 0) {
				return 0;
			}
			if (target == 0 && 1 <= this.player.invincible[0]) {
				return 0;
			}
			int critical = 1;
			int damage = 0;
			if (source == 0) {
				int baseChance;
				if (attacker == 0) {
					baseChance = 80;
				} else {
					// Monster hit chance starts at 80 minus target accuracy/6, at least 10; the
					// accuracy gap adds up to ±20.
					baseChance = Renderer2.maxInt(10, 80 - actorStats[target].accuracy / 6);
				}
				int hitChance;
				if (actorStats[attacker].accuracy >= actorStats[target].accuracy) {
					hitChance = baseChance + (Renderer2.minInt(10, actorStats[attacker].accuracy - actorStats[target].accuracy) << 1);
				} else {
					hitChance = baseChance + (Renderer2.maxInt(-10, actorStats[attacker].accuracy - actorStats[target].accuracy) << 1);
				}
				if (attacker == 0 && 13 == actors[0].state) {
					hitChance = 100;
				}
				if (core.renderer.randomBetween(0, 100) < hitChance) {
					if (attacker == 0) {
						// Integer division: accuracy below the target's gives 0, so the 5% floor
						// applies.
						int critChance = Renderer2.maxInt(5, actorStats[attacker].accuracy / actorStats[target].accuracy * 10);
						if (core.renderer.randomBetween(0, 100) < critChance) {
							critical = core.renderer.randomBetween(0, 2) == 0 ? 2 : 3;
						}
					}
					int resist = 0;
					int elementBonus;
					if (attacker == 0) {
						if (13 == actors[0].state) {
							elementBonus = 0;
						} else {
							int weaponElement;
							if ((weaponElement = core.renderer.shortLowByte(weaponBag[player.equipIndex[0]].values, 10) / 3) == 0) {
								elementBonus = 0;
							} else {
								int elementPower = actorStats[attacker].elementAttack;
								if (1 <= player.buffActive[2]) {
									elementPower = elementPower * 130 / 100;
								}
								int monsterElement;
								if ((monsterElement = core.renderer
										.shortLowByte(GameTables.skillTable[actors[target].type], 5)) == 0) {
									resist = 0;
								} else if (weaponElement == monsterElement) {
									resist = actorStats[target].elementDefense;
								}
								// Element damage only works against monsters of the same element
								// as the weapon.
								elementBonus = elementPower - resist;
							}
						}
					} else {
						int monsterElement;
						if ((monsterElement = core.renderer.shortLowByte(GameTables.skillTable[actors[attacker].type], 5)) == 0) {
							elementBonus = 0;
						} else {
							elementBonus = actorStats[attacker].elementAttack - (actorStats[0].elementDefense
									+ core.renderer.shortLowByte(player.resist, monsterElement - 1));
						}
					}
					int attack = actorStats[attacker].attack;
					if (attacker == 0 && 1 <= this.player.buffActive[0]) {
						attack = attack * 130 / 100;
					}
					int defense = actorStats[target].defense;
					if (target == 0 && 1 <= this.player.buffActive[1]) {
						defense = defense * 130 / 100;
					}
					// Base is attack - defense, or a random 1 to attack/10 if that is higher; then
					// 80-120% plus element bonus. With 50 vs 20 and a roll of 100: 30.
					int hit = Renderer2.maxInt(core.renderer.randomBetween(1, attack / 10), attack - defense)
							* (core.renderer.randomBetween(80, 120) + elementBonus) / 100;
					if (attacker == 0) {
						if (13 == actors[0].state) {
							switch (this.player.skill[0]) {
							case 4:
								hit = hit * core.renderer.shortLowByte(ItemData.skillBonus[4], this.player.skill[2] - 1) * 5 / 100;
								break;
							case 8:
								hit = hit * core.renderer.shortLowByte(ItemData.skillBonus[8], this.player.skill[2] - 1) * 5 / 100;
								break;
							default:
								break;
							}
							hit += actorStats[0].elementAttack;
						} else {
							if (12 == actors[0].state) {
								hit = hit * core.renderer.shortLowByte(GameTables.damageScales[actors[0].weaponLevel - 1],
										comboIndex) * 10 / 100;
								if (core.renderer.shortLowByte(skills[2].flags, 3) > 0) {
									hit = hit * core.renderer.shortLowByte(ItemData.skillBonus[11],
											core.renderer.shortLowByte(skills[2].flags, 3) - 1) * 5 / 100;
								}
							}
							if (1 <= this.player.chargeBuff[0]) {
								hit = hit * core.renderer.shortLowByte(ItemData.skillBonus[2], this.player.chargeBuff[2] - 1) * 5
										/ 100;
							}
						}
					}
					damage = hit * critical;
				} else {
					damage = 0;
				}
			} else if (1 == source) {
				int power = projectiles[attacker].power;
				if (core.renderer.shortLowByte(projectiles[attacker].frames, 0) == 1 && 1 <= this.player.buffActive[0]) {
					power = power * 130 / 100;
				}
				int kind = core.renderer.shortLowByte(projectiles[attacker].frames, 1);
				damage = Renderer2.maxInt(core.renderer.randomBetween(1, power / 10), power - actorStats[target].defense)
						* core.renderer.randomBetween(80, 120) / 100;
				if (1 == kind) {
					// Each monster already pierced changes the scale used for the next hit.
					damage = damage * core.renderer.shortLowByte(GameTables.damageScales[1], pierceCount) * 10 / 100;
					if (core.renderer.shortLowByte(skills[2].flags, 3) > 0) {
						damage = damage * core.renderer.shortLowByte(ItemData.skillBonus[11],
								core.renderer.shortLowByte(skills[2].flags, 3) - 1) * 5 / 100;
					}
				} else if (2 == kind || 3 == kind || 6 == kind || 5 == kind) {
					if (2 == kind) {
						// Maps projectile kinds to skill bonus rows: 2→1, 3→7, 5→9, 6→10.
						kind--;
					} else {
						kind += 4;
					}
					damage = damage * core.renderer.shortLowByte(ItemData.skillBonus[kind],
							core.renderer.shortLowByte(projectiles[attacker].frames, 5) - 1) * 5 / 100
							+ actorStats[0].elementAttack;
				}
			}
			if (damage > 0) {
				applyDamage(target, damage, 0, critical > 1);
				if (critical > 1) {
					return 2;
				}
				if (1 == critical) {
					return 1;
				}
				return 0;
			}
			addEffect(13, actors[target].pos[0], actors[target].pos[1] - 30, 0, 4);
			return 0;
		}
		return 0;
	}

	/**
	 * Takes HP from the target and shows the number. effectOffset 0 is a real hit that interrupts
	 * the target. A killed monster gives experience and may drop an item. A dead player with no
	 * revive item ends the game.
	 */
	final void applyDamage(int target, int amount, int effectOffset, boolean critical) {
		if (actorStats[target].hp > 0 && 1 != actors[target].state) {
			if (target == 0 && 1 <= player.invincible[0]) {
				return;
			}
			if (critical) {
				addEffect(9, actors[target].pos[0], actors[target].pos[1] - 30, amount, 6);
			} else {
				addEffect(5 + (target < 2 ? 0 : 1) + effectOffset, actors[target].pos[0], actors[target].pos[1] - 30,
						amount, 6);
			}
			actorStats[target].hp = Renderer2.maxInt(0, actorStats[target].hp - amount);
			if (target == 0) {
				if (5 != actors[target].state) {
					if (actorStats[target].hp <= 0) {
						if (Renderer2.shortAtOrZero(reviveData.reviveItems, 0) == 0) {
							core.scenes.change(1, 1);
							return;
						}
						setState(target, 1);
						return;
					}
					if (effectOffset == 0) {
						if (actors[target].hitTimer > 0) {
							setState(target, 6);
							return;
						}
						core.reset(true);
						core.screen.actionStep = 0;
						core.screen.pendingCancel = false;
						inputState[0] = 0;
						inputState[2] = 0;
						actors[target].hitState = 2;
						actors[target].hitTimer = 5;
						actors[target].velocity[0] = 0;
						actors[target].velocity[1] = 0;
						setState(target, 8);
						return;
					}
				}
			} else {
				if (1 == target) {
					actors[target].hitState = 2;
					actors[target].hitTimer = 5;
					actors[target].velocity[0] = 0;
					actors[target].velocity[1] = 0;
					return;
				}
				if (effectOffset == 0) {
					if (!isBigMonster(target)) {
						setState(target, 8);
					}
					core.screen.targetInfo.visible = true;
					core.screen.targetInfo.type = actors[target].type;
					core.screen.targetInfo.level = actorStats[target].level;
					// Target gauge is HP percent scaled to 30 pixels.
					core.screen.targetInfo.gauge = actorStats[target].hp * 100 / Renderer2.maxInt(1, actorStats[target].maxHp)
							* 30 / 100;
					core.screen.targetInfo.timer = 0;
				}
				if (actorStats[target].hp <= 0 && 6 != core.renderer.shortLowByte(GameTables.skillTable[actors[target].type], 2)
						&& 7 != core.renderer.shortLowByte(GameTables.skillTable[actors[target].type], 2)) {
					if (player.killCount < 99999) {
						player.killCount++;
					}
					if (core.stage.playerState.countsKills) {
						core.stage.killsRemaining--;
					}
					// Experience falls off when the monster is weaker than the player
					int baseExp;
					// Experience is table value × max(1, level/3) and scales 5% per level of
					// difference, between 30% and 200%.
					int gained = (baseExp = core.renderer.shortLowByte(GameTables.expRewards, actors[target].type - 2)
							* Renderer2.maxInt(1, actorStats[target].level / 3))
							* (100 + Renderer2.maxInt(-70,
									Renderer2.minInt(100, (actorStats[target].level - actorStats[0].level) * 5)))
							/ 100;
					if (player.expBonus > 0) {
						gained += gained * player.expBonus / 100;
					}
					addExp(Renderer2.maxInt(1, gained));
					if (actors[target].type >= 25) {
						int bossType = actors[target].type;
						Screen.setBossActive(false);
						switch (bossType) {
						case 25:
							core.scenes.change(13, 13);
							break;
						default:
							break;
						}
						core.hud.set(0, 0, 0);
						core.hud.set(0, 1, 0);
						setState(2, 8);
						return;
					}
					// About 70% drop anything; of those about 40% gold, else mostly items, else a
					// stage table roll.
					if (core.renderer.randomBetween(0, 101) <= 70) {
						if (core.renderer.randomBetween(0, 101) <= 40) {
							int gold = core.renderer.randomBetween(1, (core.stage.playerState.level << 2) + 1) + 4;
							dropItem(actors[target].pos[0], actors[target].pos[1], 1, gold / 255, gold % 255);
						} else if (core.renderer.randomBetween(0, 101) <= 75) {
							if (actors[target].type <= 4) {
								int roll;
								if ((roll = core.renderer.randomBetween(0, 101)) <= 30) {
									dropItem(actors[target].pos[0], actors[target].pos[1], 2, 6, 1);
								} else if (roll <= 35) {
									dropItem(actors[target].pos[0], actors[target].pos[1], 2, 7, 1);
								} else if (roll <= 36) {
									dropItem(actors[target].pos[0], actors[target].pos[1], 2, 5, 1);
								}
							} else {
								int itemId;
								if ((itemId = core.renderer.shortLowByte(GameTables.dropItems, actors[target].type - 2)) > 0) {
									dropItem(actors[target].pos[0], actors[target].pos[1], 2, itemId, 1);
								}
							}
						} else {
							int roll;
							int tier;
							if ((roll = core.renderer.randomBetween(0, 101)) <= 55) {
								tier = 0;
							} else if (roll <= 95) {
								tier = 1;
							} else {
								tier = 2;
							}
							int dropKind;
							if ((dropKind = core.renderer.shortLowByte(StageDrops.table[core.stage.playerState.areaIndex],
									tier * 3)) != 0) {
								switch (tier) {
								case 1:
									if (2 == dropKind) {
										dropItem(actors[target].pos[0], actors[target].pos[1], 2,
												core.renderer.shortLowByte(StageDrops.table[core.stage.playerState.areaIndex], 4),
												core.renderer.shortLowByte(StageDrops.table[core.stage.playerState.areaIndex], 5));
										break;
									}
									if (3 == dropKind) {
										dropItem(actors[target].pos[0], actors[target].pos[1], 3,
												core.renderer.shortLowByte(StageDrops.table[core.stage.playerState.areaIndex], 4),
												core.renderer.shortLowByte(StageDrops.table[core.stage.playerState.areaIndex], 5));
									}
									break;
								case 2:
									if (2 == dropKind) {
										dropItem(actors[target].pos[0], actors[target].pos[1], 2,
												core.renderer.shortLowByte(StageDrops.table[core.stage.playerState.areaIndex], 7),
												core.renderer.shortLowByte(StageDrops.table[core.stage.playerState.areaIndex], 8));
										break;
									}
									if (3 == dropKind) {
										dropItem(actors[target].pos[0], actors[target].pos[1], 3,
												core.renderer.shortLowByte(StageDrops.table[core.stage.playerState.areaIndex], 7),
												core.renderer.shortLowByte(StageDrops.table[core.stage.playerState.areaIndex], 8));
									}
									break;
								default:
									dropItem(actors[target].pos[0], actors[target].pos[1], 2,
											core.renderer.shortLowByte(StageDrops.table[core.stage.playerState.areaIndex], 1), 1);
									break;
								}
							}
						}
					}
					setState(target, 1);
				} else if (effectOffset == 0) {
					actors[target].hitState = 1;
				}
			}
			return;
		}
	}

	private boolean projectileTouches(int slot, int actorIdx) {
		int[] area = new int[4];
		area[0] = projectiles[slot].y - projectiles[slot].halfHeight;
		area[1] = projectiles[slot].y + projectiles[slot].halfHeight;
		area[2] = projectiles[slot].x - projectiles[slot].halfWidth;
		area[3] = projectiles[slot].x + projectiles[slot].halfWidth;
		return rectsOverlap(area, actors[actorIdx].box, 0);
	}

	/**
	 * mode 0 is plain box overlap, with box order top, bottom, left, right. mode 1 compares the
	 * first box in the swing table's own order.
	 */
	static boolean rectsOverlap(int[] first, int[] second, int mode) {
		if (mode == 0) {
			if (first[2] <= second[3] && first[3] >= second[2] && first[0] <= second[1] && first[1] >= second[0]) {
				return true;
			}
			return false;
		}
		if (1 == mode) {
			if (first[0] <= second[3] && first[2] >= second[2] && first[1] <= second[1] && first[3] >= second[0]) {
				return true;
			}
			return false;
		}
		return false;
	}

	final void setWeaponLevel(boolean armed) {
		if (armed && core.renderer.shortLowByte(player.equipFlags, 0) > 0) {
			actors[0].weaponLevel = 2;
			return;
		}
		actors[0].weaponLevel = 0;
	}

	/**
	 * kind 0 counts weapon hits and wears the weapon every 80; kind 1 counts hits taken and wears
	 * every armor piece every 8. Broken items are removed and unequipped.
	 */
	private void wearEquipment(int kind) {
		player.wearCounter[kind]++;
		if (kind == 0) {
			// The weapon loses durability every 80 hits dealt
			if (player.wearCounter[kind] >= 80) {
				if (1 <= core.renderer.shortLowByte(player.equipFlags, 0)) {
					Screen.flashSlot(0);
					int durability;
					if ((durability = core.renderer.shortLowByte(equippedBag[player.equipIndex[0]].values, 2) - 1) <= 0) {
						message = Renderer2.buildText(" \u7834\u574f", ItemData.equipNames[0][core.renderer
								.shortLowByte(equippedBag[player.equipIndex[0]].values, 5)]);
						core.screen.showMessage(message, 13);
						core.inventory.applyItem(equippedBag[player.equipIndex[0]].values, false);
						EquipSlots.remove(0, player.equipIndex[0]);
						player.equipFlags[0] = (short) 0;
						player.equipIndex[0] = -1;
						if (1 <= player.chargeBuff[0]) {
							player.chargeBuff = Renderer2.newIntArray(0, 12);
						}
					} else {
						equippedBag[player.equipIndex[0]].values[2] = (short) durability;
					}
				}
				player.wearCounter[kind] = 0;
				return;
			}
		} else if (player.wearCounter[kind] >= 8) {
			// Armor loses durability every 8 hits taken
			for (int slot = 1; slot < 6; slot++) {
				if (1 <= core.renderer.shortLowByte(player.equipFlags, slot)) {
					Screen.flashSlot(slot);
					int durability;
					if ((durability = core.renderer.shortLowByte(equippedBag[player.equipIndex[slot]].values, 2) - 1) <= 0) {
						message = Renderer2.buildText(" \u7834\u574f", ItemData.equipNames[slot][core.renderer
								.shortLowByte(equippedBag[player.equipIndex[slot]].values, 5)]);
						core.screen.showMessage(message, 13);
						core.inventory.applyItem(equippedBag[player.equipIndex[slot]].values, false);
						EquipSlots.remove(slot, player.equipIndex[slot]);
						player.equipFlags[slot] = (short) 0;
						player.equipIndex[slot] = -1;
					} else {
						equippedBag[player.equipIndex[slot]].values[2] = (short) durability;
					}
				}
			}
			player.wearCounter[kind] = 0;
			return;
		}
	}
}

/*
 * Runs one stage's actors, projectiles, floating effects and item drops, and draws the player and
 * sprite animations. Each actor uses the same index in actors and actorStats: slot 0 is the
 * player, slot 1 a clone made by skill 6, and slots 2 to 18 monsters made by spawnActor.
 * PlayerState fields hold other data than their names say: hp is the action state written by
 * setState, mp the actor type, attackStats[0..1] the foot position, defenseStats[0..3] the hit
 * box, equipment[0..1] the velocity, inventory[0..1] the facing and gold the animation frame
 * counter. In a tick, updateAi and updatePlayer move actors through startMove, moveActor and
 * tryMove. updateProjectiles and performAttack call resolveHit, which calls applyDamage, and
 * applyDamage can spawn drops and award experience. The drawing methods and updateTimers work on
 * the same pools and on GameCore statics.
 */
import javax.microedition.lcdui.Image;

final class GameWorld {
	/**
	 * Boss bookkeeping: index 1 counts finished charge cycles of type 25 (after three, updateAi
	 * spawns four monsters and resets it), and index 2 counts wall bounces within one charge.
	 * spawnActor replaces the whole array with 28 zeros when a boss of class 5 or 6 appears.
	 */
	int[] counters = new int[7];
	/**
	 * spriteData, spriteInfo, animationInfo and animationData are filled by the constructor from
	 * .dat resources. drawSpriteFrame reads them in a chain: animation row, then frame entry, then
	 * sprite triple, then piece records.
	 */
	private short[] spriteData;
	private short[] spriteInfo;
	/**
	 * Rows of three shorts (kind, start, frame count), addressed as row * 3. For this reason many
	 * literal animation arguments in this class are multiples of three, and animationInfo[row * 3
	 * + 2] is a row's length.
	 */
	short[] animationInfo;
	private short[] animationData;
	/**
	 * Player-only counters used below: hpDeltas for the running skill (id, tick count, level),
	 * mpDeltas, statusA, statusB and statusC for timed buffs, enemyIds for experience thresholds,
	 * and orderB for equipment wear.
	 */
	BattleData player = new BattleData(this);
	TileSet[] weaponBag = new TileSet[20];
	TileSet[] armorBag = new TileSet[20];
	TileSet[] helmetBag = new TileSet[20];
	TileSet[] glovesBag = new TileSet[20];
	TileSet[] bootsBag = new TileSet[20];
	TileSet[] accessoryBag = new TileSet[20];
	/**
	 * Read by wearEquipment right after GameScreen.selectEquipmentList(slot). This class never
	 * assigns it, so that call must come first for the array to match the slot.
	 */
	TileSet[] equippedBag;
	/**
	 * Four per-skill records. skills[2] and skills[3] are tested in this class: each must have
	 * flag 0 set and a positive value at index 3 before charging and dashing become available.
	 */
	SaveSlot[] skillBook = new SaveSlot[40];
	SaveSlot[] skills = new SaveSlot[12];
	PointPair[] weapons = new PointPair[6];
	ActorStats[] actorStats = new ActorStats[20];
	/**
	 * The free marker is hp == 0. spawnActor takes the first such slot from 2 upward, and most
	 * loops treat hp above 1 or above 6 as alive and targetable.
	 */
	PlayerState[] actors = new PlayerState[20];
	/**
	 * Scratch state for the recursive push in tryMove: entry n describes the actor moved at depth
	 * n. typeId is the actor index, flags the direction (1 up, 2 down, 3 left, 4 right), values
	 * the box after moving, and timer the loop index over actors.
	 */
	private ObjectState[] pushChain = new ObjectState[20];
	HeroState mainQuest = new HeroState(this);
	HeroState[] sideQuests = new HeroState[20];
	/**
	 * Floating effect slots as used by addEffect and drawEffects: mapId is the effect kind (0
	 * means free), seed the x, playerX the y, playerY a number to print (-1 or 0 for none),
	 * cameraX the age in ticks and cameraY the lifetime.
	 */
	MapState[] effectSlots = new MapState[20];
	/**
	 * Projectile slots. frames[0] is the owner (0 free, 1 player, 2 monster), frames[1] the kind,
	 * frames[2..3] dx and dy, frames[4] the facing and frames[5] the skill level. speed and hp
	 * hold x and y, maxHp the power, atk and def the half width and half height, and spd the age.
	 */
	UnitState[] projectiles = new UnitState[35];
	/**
	 * Ground drops. slots[0] is the state (0 empty, 1 fresh, 2 blinking), slots[1] the kind (1
	 * gold, 2 consumable, 3 equipment), and slots[2..3] the id and sub value. count and capacity
	 * hold x and y, and selected counts ticks.
	 */
	private ItemState[] drops = new ItemState[10];
	/**
	 * Index 0 is the key code currently held (0 when none), index 1 the last direction pressed
	 * (used to spot a double tap for dashing), and index 2 the fire-hold charge counter used at
	 * the end of updatePlayer.
	 */
	int[] inputState = new int[3];
	int phase;
	/**
	 * Gates monster logic: 2 freezes every monster, 3 lets only class 6 act, and 1 lets
	 * hit-stunned monsters recover in updateCooldowns. Kind 19 projectiles are updated and drawn
	 * only while this is 1.
	 */
	int mode;
	/**
	 * Actor that monsters measure distance to, steer toward and face. Bosses of class 5, 6 and 7
	 * always use the player, slot 0, in randomizeVelocity.
	 */
	int targetSlot;
	/**
	 * A direction stored while the player is busy. setState replays it through startMove as soon
	 * as the player returns to idle state 8.
	 */
	int pendingAction;
	/**
	 * Facing chosen by performAttack after a swing that hits nothing. It is applied when the
	 * attack animation ends, so the next combo step turns toward the nearest monster.
	 */
	int pendingDir;
	int[] levelCounts = new int[6];
	int skillCount;
	int sideQuestCount;
	/**
	 * Per camera row, a list of actor indices ended by -1. registerInGrid appends to it and
	 * canPlace scans it. Only rows 0 to 15 are touched in this class.
	 */
	short[][] rowActors = new short[21][];
	int comboIndex;
	/**
	 * Counts how many monsters the current player projectile has passed through. resolveHit uses
	 * it as the column of costTable[1], so damage changes with each monster pierced. addProjectile
	 * resets it for kinds 1, 2, 4 and 5.
	 */
	private int pierceCount;
	/**
	 * Set to 1 by tryMove whenever the mover ran into another actor. chooseDetour then leaves the
	 * player's facing alone, because the player was pushing rather than sliding along a wall.
	 */
	private int pushed;
	private int flipMode;
	int nextState;
	String message;
	short[] pathData;
	/**
	 * Lowest projectile slot holding a skill 10 orb. updateProjectiles uses slot - firstOrb to
	 * index angles, so the five orbs are expected in consecutive slots.
	 */
	private int firstOrb;
	private int[] angles = new int[5];
	private int[] orbitCenter = new int[2];
	/**
	 * Scratch values for the piece currently drawn by drawSpriteFrame: the image bank (first index
	 * of imageCache) and the image number within it.
	 */
	private int spriteBank;
	private int spriteImage;

	/**
	 * Loads the four sprite tables, then fills every pool with new objects so no later code finds
	 * a null slot.
	 */
	public GameWorld() {
		byte[] spriteBytes = GameCore.screen.loadResource("SPriteData.dat");
		spriteData = new short[spriteBytes.length];
		for (int index = 0; index < spriteBytes.length / 2; index++) {
			// Each short is decoded little-endian from byte offset index * 2. Only the first half
			// of the array, as many entries as there are byte pairs, receives data.
			spriteData[index] = Renderer2.readShortLE(spriteBytes, index << 1);
		}
		byte[] infoBytes = GameCore.screen.loadResource("SPriteInfo.dat");
		spriteInfo = new short[infoBytes.length];
		for (int index = 0; index < infoBytes.length / 2; index++) {
			spriteInfo[index] = Renderer2.readShortLE(infoBytes, index << 1);
		}
		byte[] animBytes = GameCore.screen.loadResource("AnimationInfo.dat");
		animationInfo = new short[animBytes.length];
		for (int index = 0; index < animBytes.length / 2; index++) {
			animationInfo[index] = Renderer2.readShortLE(animBytes, index << 1);
		}
		byte[] animDataBytes = GameCore.screen.loadResource("AnimationData.dat");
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
			sideQuests[index] = new HeroState(this);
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
	 * Returns a slot to the empty state. mp = -1 means no type, so updateHitBox skips the actor,
	 * and hp = 0 lets spawnActor reuse the slot.
	 */
	final void resetActor(int actorIdx) {
		actors[actorIdx].hp = 0;
		actors[actorIdx].mp = -1;
		actors[actorIdx].attackStats = Renderer2.newIntArray(0, 8);
		actors[actorIdx].defenseStats = Renderer2.newIntArray(0, 16);
		actors[actorIdx].equipment = Renderer2.newIntArray(0, 8);
		actors[actorIdx].inventory = Renderer2.newIntArray(0, 8);
		actors[actorIdx].buffs = Renderer2.newIntArray(0, 8);
		actors[actorIdx].level = 0;
		actors[actorIdx].exp = 0;
		actors[actorIdx].gold = 0;
		actors[actorIdx].skills = Renderer2.newIntArray(0, 8);
		actors[actorIdx].x = 0;
		actors[actorIdx].y = 0;
		actors[actorIdx].direction = 0;
		actors[actorIdx].state = 0;
		actors[actorIdx].flags = 0;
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
	 * Sets status slot 0 or 1 of an actor, subject to exclusion rules. Actors whose class
	 * (skillTable[type] short 2) is 4, 5, 6 or 7 ignore every status change. A status of 0 clears
	 * the slot and skips the exclusion switch, so clearing is never blocked.
	 */
	final void setStatus(int actorIdx, int slot, int status) {
		if (6 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 7 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 5 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 4 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)) {
			int allowed = 1;
			if (status != 0) {
				switch (slot) {
				case 0:
					// While slot 0 holds 3, only another 3 may replace it. A 3 is refused while
					// slot 1 holds 6.
					if (3 == actorStats[actorIdx].statuses[0] && 3 != status) {
						allowed = 0;
					}
					if (6 == actorStats[actorIdx].statuses[1] && 3 == status) {
						allowed = 0;
					}
					break;
				case 1:
					// Slot 1 is locked while it holds 7 or 8. If slot 0 holds 3, a new 6 clears
					// slot 0 instead. Example: statuses {3, 0} plus setStatus(a, 1, 6) leaves {0,
					// 0} and plays the effect below.
					if (7 == actorStats[actorIdx].statuses[1] || 8 == actorStats[actorIdx].statuses[1]) {
						allowed = 0;
					}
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
				// Removing a 3 from slot 0 shows effect 11 at the actor's feet for three ticks.
				if (3 == actorStats[actorIdx].statuses[0] && slot == 0 && status == 0) {
					addEffect(11, actors[actorIdx].attackStats[0], actors[actorIdx].attackStats[1], -1, 3);
				}
				actorStats[actorIdx].statuses[slot] = status;
				// The timer restarts on every accepted change, also when the same status is set
				// again.
				actorStats[actorIdx].statusTimers[slot] = 0;
			}
			return;
		}
	}

	/**
	 * Changes an actor's action state, kept in PlayerState.hp, and resets the frame counter.
	 * Monsters with no HP left and a class other than 5, 6 or 7 refuse every state except 1 while
	 * not in hit stun (state 0). This keeps a dead monster in its death animation.
	 */
	final void setState(int actorIdx, int state) {
		if (actorStats[actorIdx].hp <= 0
				&& 6 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 7 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 5 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 1 != state && actors[actorIdx].state == 0) {
			return;
		}
		actors[actorIdx].hp = state;
		actors[actorIdx].gold = 0;
		// These states stop all motion. Walking (9), attacking (10) and dashing (14) keep the
		// velocity that startMove sets.
		if (2 == state || 3 == state || 4 == state || 5 == state || 6 == state || 7 == state || 18 == state || 8 == state) {
			actors[actorIdx].equipment[0] = 0;
			actors[actorIdx].equipment[1] = 0;
		}
		if (8 == state || 10 == state || 17 == state) {
			if (actorIdx != 0 && 8 == state) {
				// Monsters entering idle keep a random part of their old level counter. updateAi
				// case 25 reads this counter as a timer. The player, and states 10 and 17, restart
				// it from 0.
				actors[actorIdx].level = GameCore.screen.randomInRange(0, Renderer2.max(1, actors[actorIdx].level - 1));
			} else {
				actors[actorIdx].level = 0;
			}
			actors[actorIdx].exp = 0;
			actors[actorIdx].gold = 0;
		}
		// State 1 is the death state: both status slots are cleared and any hit stun ends.
		if (1 == state) {
			setStatus(actorIdx, 0, 0);
			setStatus(actorIdx, 1, 0);
			actors[actorIdx].state = 0;
		}
		if (actorIdx == 0) {
			if (state <= 8) {
				GameCore.battleState.actionStep = 0;
				GameCore.battleState.pendingCancel = false;
				actors[0].exp = 0;
				// Only states 1 to 7 drop the held key. State 8 keeps it, so a key still held can
				// start the next move at once.
				if (state < 8) {
					inputState[0] = 0;
				}
				actors[0].buffs = Renderer2.newIntArray(0, 8);
				if (8 == state) {
					GameCore.setReady(true);
					// Replays a direction queued while the player was busy, then returns at once
					// so the lines below do not run for this call.
					if (pendingAction != 0) {
						startMove(0, pendingAction);
						pendingAction = 0;
						return;
					}
				} else if (1 == state) {
					// Player death: phase 2 ends the stage loop elsewhere. Projectiles other than
					// kind 19 are removed, the screen offset returns to 0 and the text overlay is
					// switched off.
					phase = 2;
					clearProjectiles(false);
					GameCore.screen.offsetX = 0;
					GameCore.screen.offsetY = 0;
					GameCore.screen.fontState.enabled = false;
					return;
				}
			} else if (13 == state) {
				// Skill state 13 starts at stage 0 with its own tick counter at 0. updatePlayer
				// advances both.
				actors[0].exp = 0;
				player.hpDeltas[1] = 0;
			}
		}
	}

	/**
	 * Ends the skill in hpDeltas[0], starts any buff it grants, then returns the player to idle.
	 * Skill 2 starts the mpDeltas buff at the skill's level, 5 starts statusA and 6 starts
	 * statusB, which dismisses the clone later.
	 */
	final void finishSkill() {
		switch (player.hpDeltas[0]) {
		case 2:
			player.mpDeltas[0] = 1;
			player.mpDeltas[1] = 0;
			player.mpDeltas[2] = player.hpDeltas[2];
			break;
		case 4:
			clearProjectiles(false);
			nextState = 2;
			break;
		case 5:
			player.statusA[0] = 1;
			player.statusA[1] = 0;
			break;
		case 6:
			player.statusB[0] = 1;
			player.statusB[1] = 0;
			break;
		default:
			break;
		}
		// hpDeltas is cleared before setState so the skill id is gone when idle code runs.
		player.hpDeltas = Renderer2.newIntArray(0, 12);
		setState(0, 8);
		phase = 1;
		// addExp skips level checks while the player is in skill state 13. Calling it with 0 after
		// leaving that state applies any level-up earned during the skill.
		addExp(0);
	}

	/**
	 * One tick of timers. It counts down skill cooldowns, drains MP for active buffs, ends buffs
	 * when they expire or MP runs out, counts down the three 130% buffs, and regenerates HP and
	 * MP.
	 */
	final void updateTimers() {
		for (int index = 0; index < skillCount; index++) {
			// Cooldown values stop at 0. Skills whose flag 0 is clear are not counted down.
			if (GameCore.screen.unsignedShortAt(skills[index].flags, 0) != 0 && skills[index].savedValues[0] > 0) {
				skills[index].savedValues[0]--;
			}
		}
		if (player.mpDeltas[0] > 0) {
			player.mpDeltas[1]++;
			// The mpDeltas buff costs 1 MP every 5 ticks and statusA costs 1 every 3 ticks. Both
			// are cancelled below once MP reaches 0.
			if (player.mpDeltas[1] % 5 == 0 && actorStats[0].mp > 0) {
				actorStats[0].mp--;
			}
		}
		if (player.statusA[0] > 0) {
			player.statusA[1]++;
			if (player.statusA[1] % 3 == 0 && actorStats[0].mp > 0) {
				actorStats[0].mp--;
			}
		}
		if (player.statusB[0] > 0) {
			player.statusB[1]++;
			// The clone lasts 130 ticks and is then sent to death state 1, unless it has already
			// left the field (hp 1 or 0).
			if (player.statusB[1] >= 130 && actors[1].hp > 1) {
				setState(1, 1);
			}
		}
		if (player.statusC[0] > 0) {
			player.statusC[1]++;
			// statusC makes the player immune in resolveHit and applyDamage. It ends when its
			// counter reaches 26. Level-ups start the counter at 13, which gives 13 ticks of
			// immunity.
			if (player.statusC[1] >= 26) {
				player.statusC[0] = 0;
				player.statusC[1] = 0;
			}
		}
		if (actorStats[0].mp <= 0) {
			if (player.mpDeltas[0] > 0) {
				player.mpDeltas = Renderer2.newIntArray(0, 12);
			}
			if (player.statusA[0] > 0) {
				player.statusA = Renderer2.newIntArray(0, 8);
				GameCore.battleState.setEffect(2, 0, 16777215, -16777216, 0, 0, true);
			}
		}
		for (int index = 0; index < 3; index++) {
			// Three timed buffs: index 0 raises attack, 1 raises defense and 2 raises element
			// power, each by 30% in resolveHit. targetsB holds the ticks left.
			if (1 <= player.targetsA[index]) {
				player.targetsB[index]--;
				if (player.targetsB[index] <= 0) {
					player.targetsA[index] = 0;
				}
			}
		}
		player.orderA[0]++;
		// HP regenerates by 1 every 100 - defenderIndex ticks and MP by 1 every 50 - skillId
		// ticks, capped at the maximums. With defenderIndex 20 the player gains 1 HP every 80
		// ticks.
		if (player.orderA[0] >= 100 - player.defenderIndex) {
			actorStats[0].hp++;
			actorStats[0].hp = Renderer2.min(actorStats[0].hp, actorStats[0].maxHp);
			player.orderA[0] = 0;
		}
		player.orderA[1]++;
		if (player.orderA[1] >= 50 - player.skillId) {
			actorStats[0].mp++;
			actorStats[0].mp = Renderer2.min(actorStats[0].mp, actorStats[0].maxMp);
			player.orderA[1] = 0;
		}
	}

	/**
	 * Box order is top, bottom, left, right. pos is the bottom centre of the feet; encounterRanges byte
	 * 0 is the half width and byte 1 the height. With half width 8 at x 110 the box runs from 102
	 * to 117.
	 */
	final void updateHitBox(int actorIdx) {
		// Skips slots cleared by resetActor, whose type is -1 and cannot index encounterRanges.
		if (actors[actorIdx].mp < 0) {
			return;
		}
		actors[actorIdx].defenseStats[0] = actors[actorIdx].attackStats[1]
				- GameCore.screen.unsignedShortAt(GameTables.encounterRanges[actors[actorIdx].mp], 1);
		actors[actorIdx].defenseStats[1] = actors[actorIdx].attackStats[1];
		actors[actorIdx].defenseStats[2] = actors[actorIdx].attackStats[0]
				- GameCore.screen.unsignedShortAt(GameTables.encounterRanges[actors[actorIdx].mp], 0);
		actors[actorIdx].defenseStats[3] = actors[actorIdx].attackStats[0]
				+ GameCore.screen.unsignedShortAt(GameTables.encounterRanges[actors[actorIdx].mp], 0) - 1;
	}

	/**
	 * Spawns a monster of the given type on a tile, facing direction 6, when canPlace allows it.
	 * Returns whether it did.
	 */
	final boolean tryPlace(int type, int tileX, int tileY) {
		if (canPlace(type, tileX, tileY)) {
			spawnActor(type, tileX, tileY, 6);
			return true;
		}
		return false;
	}

	/**
	 * Tests a tile for a new actor of a given type. The tile must be on the map, no blocked tile
	 * may lie under the creature's footprint, and its box must not overlap any actor listed in
	 * rowActors near that row.
	 */
	private boolean canPlace(int type, int tileX, int tileY) {
		int[] area = new int[4];
		if (tileX >= 0 && tileX < GameCore.stats.view.pos[0] && tileY >= 0
				&& tileY < GameCore.stats.view.pos[1]) {
			// Types taller than 20 px also check the tile row above. Types wider than 10 px of
			// half width check three columns centred on tileX. For half width 12 at tileX 5,
			// columns 4, 5 and 6 are tested.
			int extraY = GameCore.screen.unsignedShortAt(GameTables.encounterRanges[type], 1) > 20 ? 1 : 0;
			int extraX = GameCore.screen.unsignedShortAt(GameTables.encounterRanges[type], 0) > 10 ? 2 : 0;
			for (int row = tileY - extraY; row <= tileY; row++) {
				if (row >= 0 && row < GameCore.stats.view.pos[1]) {
					for (int col = tileX - extraX; col <= tileX; col++) {
						int checkCol;
						if ((checkCol = extraX > 0 ? col + 1 : col) >= 0 && checkCol < GameCore.stats.view.pos[0]) {
							int cell = row * GameCore.stats.view.pos[0] + checkCol;
							// getMoveBit returns 1 for a blocked tile, using row-major index row *
							// mapWidth + col, where view.pos holds the map size in tiles.
							if (1 == GameCore.stats.getMoveBit(cell)) {
								return false;
							}
						}
					}
				}
			}
			// Builds the box the actor would have, by the same rule as updateHitBox: tile column 5
			// with half width 8 gives left 102 and right 117.
			area[0] = tileY * 20 + 19 - GameCore.screen.unsignedShortAt(GameTables.encounterRanges[type], 1);
			area[1] = tileY * 20 + 19;
			area[2] = tileX * 20 + 10 - GameCore.screen.unsignedShortAt(GameTables.encounterRanges[type], 0);
			area[3] = tileX * 20 + 10 + GameCore.screen.unsignedShortAt(GameTables.encounterRanges[type], 0) - 1;
			// rowActors rows are counted from the camera's top tile row (view.velocity[1]). The
			// scan covers one row above to two rows below the target tile, kept within rows 0 to
			// 15.
			int rowEnd = tileY - GameCore.stats.view.velocity[1] + 2;
			for (int row = tileY - GameCore.stats.view.velocity[1] - 1; row <= rowEnd; row++) {
				if (row >= 0 && row < 16) {
					int other;
					// Each row list ends at the first negative entry, so the scan stops there.
					for (int slot = 0; slot < 20 && (other = Renderer2.shortAt(rowActors[row], slot)) >= 0; slot++) {
						if (rectsOverlap(area, actors[other].defenseStats, 0)) {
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
	 * Spawns one monster at a random tile inside the map border, with at most five attempts, and
	 * only while the monster count is below view.startIndex. Five failed attempts spawn nothing.
	 */
	final void placeRandomly(int type) {
		int[] target = new int[2];
		if (GameCore.stats.view.count < GameCore.stats.view.startIndex) {
			int attempts = 0;
			do {
				target[0] = GameCore.screen.randomInRange(1, GameCore.stats.view.pos[0] - 1);
				target[1] = GameCore.screen.randomInRange(1, GameCore.stats.view.pos[1] - 1);
				attempts++;
			} while (!tryPlace(type, target[0], target[1]) && attempts < 5);
			return;
		}
	}

	/**
	 * Stores a facing. The player keeps the raw direction code. Monsters keep a horizontal facing
	 * in inventory[0] (3 or 4) and a vertical one in inventory[1] (1 or 2), and getFrameId and
	 * performAttack read these.
	 */
	final void setDirection(int actorIdx, int dir) {
		if (actorIdx == 0) {
			actors[actorIdx].inventory[0] = dir;
			return;
		}
		// Directions 1, 3, 5 and 6 map to horizontal facing 3 and all others to 4.
		switch (dir) {
		case 1:
		case 3:
		case 5:
		case 6:
			actors[actorIdx].inventory[0] = 3;
			break;
		default:
			actors[actorIdx].inventory[0] = 4;
			break;
		}
		// For directions 1, 4, 5 and 7, types up to 14 (except type 4) and types 21 to 25 take
		// vertical facing 1. Type 4, types 15 to 20 and types above 25 take 2. Every other
		// direction gives 2.
		switch (dir) {
		case 1:
		case 4:
		case 5:
		case 7:
			if (actors[actorIdx].mp <= 14) {
				actors[actorIdx].inventory[1] = actors[actorIdx].mp != 4 ? 1 : 2;
				return;
			}
			if (actors[actorIdx].mp > 20) {
				if (actors[actorIdx].mp <= 25) {
					actors[actorIdx].inventory[1] = 1;
					return;
				}
				actors[actorIdx].inventory[1] = 2;
				return;
			}
			break;
		default:
			break;
		}
		actors[actorIdx].inventory[1] = 2;
	}

	/**
	 * Puts the player on a tile: the x is the tile centre and the y the tile's last pixel row.
	 * Tile (3, 2) gives foot position (70, 59). Velocity, detour and animation counters are
	 * cleared, and the hit box is rebuilt.
	 */
	final void placePlayer(int tileX, int tileY, int dir) {
		GameCore.battleState.actionStep = 0;
		actors[0].buffs[0] = 0;
		actors[0].inventory[0] = dir;
		actors[0].attackStats[0] = tileX * 20 + 10;
		actors[0].attackStats[1] = (tileY + 1) * 20 - 1;
		updateHitBox(0);
		actors[0].equipment[0] = 0;
		actors[0].equipment[1] = 0;
		// skills[0..1] holds the actor's home point. Wandering monsters head back toward it, and
		// for the clone it is the walking goal.
		actors[0].skills[0] = actors[0].attackStats[0];
		actors[0].skills[1] = actors[0].attackStats[1];
		actors[0].level = 0;
		actors[0].exp = 0;
		actors[0].y = 0;
		actors[0].state = 0;
		actors[0].flags = 0;
	}

	/**
	 * Creates a monster of a type from 2 upward at a tile and returns its slot, or 0 when the type
	 * is below 2 or no slot is free. It sets position, facing, box and stats, then enters the
	 * actor in rowActors.
	 */
	final int spawnActor(int type, int tileX, int tileY, int dir) {
		int bottomY = (tileY + 1) * 20 - 1;
		int centerX = tileX * 20 + 10;
		if (type < 2) {
			return 0;
		}
		int slot;
		for (slot = 2; slot < 20 && actors[slot].hp != 0; slot++) {
		}
		// The free-slot search can stop at 19, and that counts as full, so monster slots run from
		// 2 to 18.
		if (slot >= 19) {
			return 0;
		}
		actors[slot].mp = type;
		setDirection(slot, dir);
		actors[slot].attackStats[0] = centerX;
		actors[slot].attackStats[1] = bottomY;
		updateHitBox(slot);
		actors[slot].equipment[0] = 0;
		actors[slot].equipment[1] = 0;
		actors[slot].direction = 0;
		actors[slot].skills[0] = centerX;
		actors[slot].skills[1] = bottomY;
		actors[slot].level = 0;
		actors[slot].exp = 0;
		actors[slot].x = 0;
		actors[slot].y = 0;
		actors[slot].state = 0;
		actors[slot].flags = 0;
		// Monsters take the stage level, and classes 5, 6 and 7 get one level more. Base stats
		// come from statTable and equipTable, both indexed by type - 2.
		actorStats[slot].level = GameCore.stats.view.kind;
		// Class 5, 6 or 7 is read from skillTable[type] short 2.
		if (6 == GameCore.screen.unsignedShortAt(GameTables.skillTable[type], 2)
				|| 7 == GameCore.screen.unsignedShortAt(GameTables.skillTable[type], 2)
				|| 5 == GameCore.screen.unsignedShortAt(GameTables.skillTable[type], 2)) {
			actorStats[slot].level++;
		}
		actorStats[slot].mp = 0;
		actorStats[slot].maxMp = 0;
		actorStats[slot].hp = GameCore.screen.unsignedShortAt(GameTables.statTable[type - 2], 0);
		if (6 == GameCore.screen.unsignedShortAt(GameTables.skillTable[type], 2)
				|| 5 == GameCore.screen.unsignedShortAt(GameTables.skillTable[type], 2)) {
			// Classes 5 and 6 get ten times the base HP from statTable.
			actorStats[slot].hp *= 10;
		}
		actorStats[slot].attack = GameCore.screen.unsignedShortAt(GameTables.statTable[type - 2], 1);
		actorStats[slot].defense = GameCore.screen.unsignedShortAt(GameTables.statTable[type - 2], 2);
		actorStats[slot].accuracy = GameCore.screen.unsignedShortAt(GameTables.statTable[type - 2], 3);
		actorStats[slot].elementAttack = GameCore.screen.unsignedShortAt(GameTables.statTable[type - 2], 4);
		actorStats[slot].elementDefense = GameCore.screen.unsignedShortAt(GameTables.statTable[type - 2], 4);
		// Stats grow with the stage level
		actorStats[slot].hp += (actorStats[slot].level - 1) * GameCore.screen.unsignedShortAt(GameTables.equipTable[type - 2], 0);
		actorStats[slot].attack += (actorStats[slot].level - 1)
				* GameCore.screen.unsignedShortAt(GameTables.equipTable[type - 2], 1);
		// Defense grows by one per level plus half the levels times the table step. At level 5
		// with step 3: 4 + 2 * 3 = 10 extra.
		actorStats[slot].defense += actorStats[slot].level - 1
				+ (actorStats[slot].level - 1 >> 1) * GameCore.screen.unsignedShortAt(GameTables.equipTable[type - 2], 2);
		actorStats[slot].accuracy += (actorStats[slot].level - 1)
				* GameCore.screen.unsignedShortAt(GameTables.equipTable[type - 2], 3);
		// Both element values gain 1 every three levels above the first.
		actorStats[slot].elementAttack += (actorStats[slot].level - 1) / 3;
		actorStats[slot].elementDefense += (actorStats[slot].level - 1) / 3;
		actorStats[slot].maxHp = actorStats[slot].hp;
		actorStats[slot].statuses = Renderer2.newIntArray(0, 8);
		actorStats[slot].statusTimers = Renderer2.newIntArray(0, 8);
		// Types 25 and above are bosses. They start idle (8) and are not counted in view.count.
		// Class 6 starts in state 15, where resolveHit and isPushable treat it as untouchable.
		if (type >= 25) {
			actors[slot].hp = 8;
			if (5 == GameCore.screen.unsignedShortAt(GameTables.skillTable[type], 2)
					|| 6 == GameCore.screen.unsignedShortAt(GameTables.skillTable[type], 2)) {
				counters = Renderer2.newIntArray(0, 28);
			}
			if (6 == GameCore.screen.unsignedShortAt(GameTables.skillTable[type], 2)) {
				actors[slot].hp = 15;
			}
		} else {
			// Regular monsters add to the stage's live count and spawn tally. Class 3 also starts
			// in state 15.
			GameCore.stats.view.count++;
			GameCore.stats.view.tick++;
			if (3 == GameCore.screen.unsignedShortAt(GameTables.skillTable[type], 2)) {
				actors[slot].hp = 15;
			} else {
				actors[slot].hp = 8;
			}
		}
		registerInGrid(slot);
		return slot;
	}

	/**
	 * Puts a floating effect in the first free slot of effectSlots. When all 20 are busy the
	 * request is dropped. value is the number printed, where -1 or 0 prints none, and life is the
	 * duration in ticks.
	 */
	private void addEffect(int kind, int x, int y, int value, int life) {
		for (int index = 0; index < 20; index++) {
			if (effectSlots[index].mapId == 0) {
				effectSlots[index].mapId = kind;
				effectSlots[index].seed = x;
				effectSlots[index].playerX = y;
				effectSlots[index].playerY = value;
				effectSlots[index].cameraX = 0;
				effectSlots[index].cameraY = life;
				return;
			}
		}
	}

	/**
	 * Starts moving an actor in a direction code (1 up, 2 down, 3 left, 4 right, 5 to 8 diagonals)
	 * or stops it with 0. It sets the walking or dashing state and the velocity. Calls during
	 * attack state 10 or dash state 14 are ignored, so a swing or dash cannot be redirected.
	 */
	final void startMove(int actorIdx, int dir) {
		if (10 != actors[actorIdx].hp && 14 != actors[actorIdx].hp) {
			actors[actorIdx].equipment[0] = 0;
			actors[actorIdx].equipment[1] = 0;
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
					inputState[1] = 0;
				}
				switch (actors[actorIdx].mp) {
				case 0:
					// The dash needs skill 3 unlocked. A second press of the same direction counts
					// only while the weapon level is below 3, slot 0 status is not 2 and no detour
					// is running.
					if (GameCore.screen.unsignedShortAt(skills[3].flags, 0) != 0
							&& GameCore.screen.unsignedShortAt(skills[3].flags, 3) > 0) {
						// Pressing the same direction twice starts a dash
						if (inputState[1] == dir && actors[0].direction < 3 && 2 != actorStats[0].statuses[0]
								&& actors[0].buffs[0] == 0) {
							setState(0, 14);
							GameCore.battleState.actionStep = 1;
							inputState[1] = 0;
							GameCore.battleState.queueMenu(4);
						} else {
							setState(0, 9);
						}
					} else {
						setState(0, 9);
					}
					// The facing is stored after the state change, so the dash or walk animation
					// already uses the new direction.
					actors[actorIdx].inventory[0] = dir;
					break;
				default:
					setDirection(actorIdx, dir);
					setState(actorIdx, 9);
					break;
				}
				if (actorIdx == 0) {
					switch (dir) {
					case 0:
						actors[0].buffs[0] = 0;
						break;
					case 1:
					case 2:
						// Player speed comes from skillTable[0] times a unit sign from signs,
						// indexed 0 for up/down and 0 for left/right.
						actors[0].equipment[1] = GameCore.screen.unsignedShortAt(GameTables.skillTable[0], 0)
								* GameCore.screen.signs[dir - 1];
						break;
					case 3:
					case 4:
						actors[0].equipment[0] = GameCore.screen.unsignedShortAt(GameTables.skillTable[0], 0)
								* GameCore.screen.signs[dir - 3];
						break;
					default:
						break;
					}
					if (player.statusA[0] > 0 && 14 == GameCore.screenId) {
						// Haste (statusA) on screen 14 adds half the speed again: a speed of 6
						// becomes 9.
						actors[0].equipment[0] += actors[0].equipment[0] >> 1;
						actors[0].equipment[1] += actors[0].equipment[1] >> 1;
						return;
					}
				} else {
					// Diagonal directions fall through to set the second axis too
					switch (dir) {
					// Each diagonal case sets the horizontal speed and then falls into the
					// matching straight case for the vertical part, at half speed. With speed 6,
					// direction 5 gives velocity (-6, -3) and direction 8 gives (6, 3).
					case 5:
						actors[actorIdx].equipment[0] = -GameCore.screen
								.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0);
					case 1:
						actors[actorIdx].equipment[1] = -(GameCore.screen
								.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0) >> 1);
						break;
					case 8:
						actors[actorIdx].equipment[0] = GameCore.screen
								.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0);
					case 2:
						actors[actorIdx].equipment[1] = GameCore.screen
								.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0) >> 1;
						break;
					case 6:
						actors[actorIdx].equipment[1] = GameCore.screen
								.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0) >> 1;
					case 3:
						actors[actorIdx].equipment[0] = -GameCore.screen
								.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0);
						break;
					case 7:
						actors[actorIdx].equipment[1] = -(GameCore.screen
								.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0) >> 1);
					case 4:
						actors[actorIdx].equipment[0] = GameCore.screen
								.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0);
						break;
					default:
						break;
					}
					// On screen 13, types up to 4 move at exactly 10 px per tick on each axis they
					// use, whatever their table speed.
					if (13 == GameCore.screenId && actors[actorIdx].mp <= 4) {
						if (actors[actorIdx].equipment[0] > 0) {
							actors[actorIdx].equipment[0] = 10;
						} else if (actors[actorIdx].equipment[0] < 0) {
							actors[actorIdx].equipment[0] = -10;
						}
						if (actors[actorIdx].equipment[1] > 0) {
							actors[actorIdx].equipment[1] = 10;
							return;
						}
						if (actors[actorIdx].equipment[1] < 0) {
							actors[actorIdx].equipment[1] = -10;
							return;
						}
					}
				}
			} else {
				// Direction 0 stops the actor by putting it back into idle state 8.
				setState(actorIdx, 8);
			}
		}
	}

	/**
	 * Sets a detour after a blocked move toward the side with more free tiles, choosing at random
	 * on a tie. With offset 0 the choices are 1 and 2 (up or down, for horizontal blocks). With
	 * offset 2 they are 3 and 4 (left or right, for vertical blocks). These match the pushChain
	 * direction codes.
	 */
	private void chooseDetour(int actorIdx, int leftFree, int rightFree, int offset) {
		int side;
		if (leftFree > rightFree) {
			side = 1;
		} else if (leftFree < rightFree) {
			side = 2;
		} else if (1 == GameCore.screen.randomInRange(0, 2)) {
			side = 1;
		} else {
			side = 2;
		}
		actors[actorIdx].buffs[0] = side + offset;
		// A walking player turns to face the detour and keeps the old facing in buffs[1], which
		// moveActor restores once the path is clear. No turn happens when the block came from
		// pushing an actor.
		if (actorIdx == 0 && actors[0].hp == 9) {
			actors[actorIdx].buffs[1] = actors[actorIdx].inventory[0];
			if (pushed == 0) {
				actors[actorIdx].inventory[0] = actors[actorIdx].buffs[0];
			}
		}
	}

	/**
	 * Adds an actor to rowActors for its camera row. Off-screen actors are skipped, except classes
	 * 5, 6 and 7, which are filed in row 15.
	 */
	final void registerInGrid(int actorIdx) {
		int row;
		if ((row = actors[actorIdx].attackStats[1] / 20 - GameCore.stats.view.velocity[1]) < 0 || row >= 16) {
			if (5 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
					&& 6 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
					&& 7 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)) {
				return;
			}
			row = 15;
		}
		int col = 0;
		// The actor goes into the first negative entry, and a new -1 terminator follows when there
		// is room. With 20 entries already in use the actor is not added.
		while (col < 20) {
			if (Renderer2.shortAt(rowActors[row], col) >= 0) {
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
	 * Moves an actor by its velocity: the x axis first, then the y axis, each through tryMove.
	 * When a walking actor is fully blocked, the player first tries an interaction. Otherwise a
	 * detour is picked or, if one is already set, the actor steps sideways along it.
	 */
	final void moveActor(int actorIdx) {
		int[] cells = new int[4];
		int leftFree = 0;
		int rightFree = 0;
		int stepX = actors[actorIdx].equipment[0];
		int stepY = actors[actorIdx].equipment[1];
		// pushChain is cleared before each move so tryMove starts from depth 0 with this actor.
		for (int slot = 0; slot < 20; slot++) {
			pushChain[slot].timer = 0;
			pushChain[slot].typeId = -1;
			pushChain[slot].flags = -1;
			for (int k = 0; k < 4; k++) {
				pushChain[slot].values[k] = 0;
			}
		}
		pushChain[0].typeId = actorIdx;
		if (stepX != 0) {
			if (2 == actorStats[actorIdx].statuses[0]) {
				// Slot 0 status 2 cuts each step to a quarter: 8 px becomes 2.
				stepX >>= 2;
			}
			pushed = 0;
			pushChain[0].flags = stepX < 0 ? 3 : 4;
			if (tryMove(stepX, 0) == 0 && actors[actorIdx].hp == 9) {
				// A blocked player first tries tryInteract(20). If that succeeds, the move ends
				// without a detour.
				if (actors[actorIdx].mp == 0 && GameCore.battleState.tryInteract(20)) {
					return;
				}
				if (canDetour(actorIdx)) {
					if (actors[actorIdx].buffs[0] == 0) {
						// Look for the side with more free tiles to slide around the obstacle
						cells[0] = actors[actorIdx].defenseStats[0] / 20;
						cells[1] = actors[actorIdx].defenseStats[1] / 20;
						cells[2] = actors[actorIdx].defenseStats[actors[actorIdx].equipment[0] < 0 ? 2 : 3] / 20;
						cells[3] = cells[2] + Renderer2.sign(actors[actorIdx].equipment[0]);
						for (int step = 0; step < 5; step++) {
							if (GameCore.stats.getMoveBit((cells[0] - step) * GameCore.stats.view.pos[0] + cells[2]) == 0) {
								leftFree++;
								if (GameCore.stats.getMoveBit((cells[0] - step) * GameCore.stats.view.pos[0] + cells[3]) == 0) {
									leftFree++;
								}
							}
							if (GameCore.stats.getMoveBit((cells[1] + step) * GameCore.stats.view.pos[0] + cells[2]) == 0) {
								rightFree++;
								if (GameCore.stats.getMoveBit((cells[1] + step) * GameCore.stats.view.pos[0] + cells[3]) == 0) {
									rightFree++;
								}
							}
							if (leftFree != rightFree) {
								break;
							}
						}
						chooseDetour(actorIdx, leftFree, rightFree, 0);
					} else if (actors[actorIdx].buffs[0] == 1) {
						// Detour 1 or 2 moves the actor vertically at its table speed, upward for
						// 1 and downward for 2.
						pushChain[0].flags = actors[actorIdx].buffs[0];
						tryMove(-GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0), 0);
					} else if (actors[actorIdx].buffs[0] == 2) {
						pushChain[0].flags = actors[actorIdx].buffs[0];
						tryMove(GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0), 0);
					}
				}
			} else if (actors[actorIdx].buffs[0] != 0) {
				// The path is clear again: the detour ends and the player gets back the facing
				// saved in buffs[1].
				actors[actorIdx].buffs[0] = 0;
				if (actorIdx == 0) {
					actors[actorIdx].inventory[0] = actors[actorIdx].buffs[1];
				}
			}
		}
		if (stepY != 0) {
			pushed = 0;
			if (2 == actorStats[actorIdx].statuses[0]) {
				stepY >>= 2;
			}
			pushChain[0].flags = stepY < 0 ? 1 : 2;
			if (tryMove(stepY, 0) == 0 && actors[actorIdx].hp == 9) {
				if (actors[actorIdx].mp == 0 && GameCore.battleState.tryInteract(20)) {
					return;
				}
				if (canDetour(actorIdx)) {
					if (actors[actorIdx].buffs[0] == 0) {
						// Vertical block: cells[0] is the leading row and cells[1] the next one.
						// Columns to the left of the box count as leftFree and columns to the
						// right as rightFree, with the same early stop.
						cells[0] = actors[actorIdx].defenseStats[actors[actorIdx].equipment[1] < 0 ? 0 : 1] / 20;
						cells[1] = cells[0] + Renderer2.sign(actors[actorIdx].equipment[1]);
						cells[2] = actors[actorIdx].defenseStats[2] / 20;
						cells[3] = actors[actorIdx].defenseStats[3] / 20;
						for (int step = 0; step < 5; step++) {
							if (GameCore.stats.getMoveBit(cells[0] * GameCore.stats.view.pos[0] + cells[2] - step) == 0) {
								leftFree++;
								if (GameCore.stats.getMoveBit(cells[1] * GameCore.stats.view.pos[0] + cells[2] - step) == 0) {
									leftFree++;
								}
							}
							if (GameCore.stats.getMoveBit(cells[0] * GameCore.stats.view.pos[0] + cells[3] + step) == 0) {
								rightFree++;
								if (GameCore.stats.getMoveBit(cells[1] * GameCore.stats.view.pos[0] + cells[3] + step) == 0) {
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
					if (actors[actorIdx].buffs[0] == 3) {
						pushChain[0].flags = actors[actorIdx].buffs[0];
						tryMove(-GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0), 0);
						return;
					}
					if (actors[actorIdx].buffs[0] == 4) {
						pushChain[0].flags = actors[actorIdx].buffs[0];
						tryMove(GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0), 0);
						return;
					}
				}
			} else if (actors[actorIdx].buffs[0] != 0) {
				actors[actorIdx].buffs[0] = 0;
				if (actorIdx == 0) {
					actors[actorIdx].inventory[0] = actors[actorIdx].buffs[1];
				}
			}
		}
	}

	/**
	 * Type 25 in attack state 10 neither detours nor bounces. Its charge handles walls itself in
	 * updateAi.
	 */
	private boolean canDetour(int actorIdx) {
		if (25 == actors[actorIdx].mp && 10 == actors[actorIdx].hp) {
			return false;
		}
		return true;
	}

	/**
	 * Tries to move pushChain[depth].typeId by amount along its direction and returns the distance
	 * actually moved. When blocked it moves only up to the tile edge. Recursion pushes actors in
	 * the way, at most 18 deep.
	 */
	private int tryMove(int amount, int depth) {
		// Tries to move pushChain[depth] by amount along pushChain[depth].flags and returns the
		// distance moved. The chain allows at most 18 levels, and deeper calls return 0.
		int[] cells = new int[4];
		if (depth >= 18) {
			return 0;
		}
		int moved = 0;
		switch (pushChain[depth].flags) {
		case 1:
		case 2:
			// For vertical moves, cells[0] and cells[2] are the box's left and right columns and
			// cells[1] = cells[3] is the row the leading edge would enter. Horizontal moves swap
			// the roles. A position past the map's top or left gives -1.
			cells[0] = actors[pushChain[depth].typeId].defenseStats[2] / 20;
			cells[2] = actors[pushChain[depth].typeId].defenseStats[3] / 20;
			if (actors[pushChain[depth].typeId].defenseStats[pushChain[depth].flags - 1] + amount >= 0) {
				cells[1] = (actors[pushChain[depth].typeId].defenseStats[pushChain[depth].flags - 1] + amount) / 20;
			} else {
				cells[1] = -1;
			}
			cells[3] = cells[1];
			break;
		case 3:
		case 4:
			cells[1] = actors[pushChain[depth].typeId].defenseStats[0] / 20;
			cells[3] = actors[pushChain[depth].typeId].defenseStats[1] / 20;
			if (actors[pushChain[depth].typeId].defenseStats[pushChain[depth].flags - 1] + amount >= 0) {
				cells[0] = (actors[pushChain[depth].typeId].defenseStats[pushChain[depth].flags - 1] + amount) / 20;
			} else {
				cells[0] = -1;
			}
			cells[2] = cells[0];
			break;
		default:
			break;
		}
		switch (pushChain[depth].flags) {
		case 1:
		case 3:
			// Moving up or left: flags % 3 picks cells[1] for up and cells[0] for left. Off the
			// map, or onto a blocked tile, the actor only reaches the edge of its current tile.
			// With top edge 45 it moves -5 to 40.
			if (cells[pushChain[depth].flags % 3] < 0) {
				moved = -(actors[pushChain[depth].typeId].defenseStats[pushChain[depth].flags - 1] % 20);
				break;
			}
			if (GameCore.stats.getMoveBit(cells[1] * GameCore.stats.view.pos[0] + cells[0]) == 0
					&& GameCore.stats.getMoveBit(cells[3] * GameCore.stats.view.pos[0] + cells[2]) == 0) {
				moved = amount;
				break;
			}
			moved = -(actors[pushChain[depth].typeId].defenseStats[pushChain[depth].flags - 1] % 20);
			break;
		case 2:
		case 4:
			// Moving down or right: (flags - 1) % 3 picks the axis to check against the map size.
			// When blocked the move stops at the last pixel of the tile: bottom edge 57 moves 2 to
			// 59. An edge already on that pixel gives 0.
			if (cells[(pushChain[depth].flags - 1) % 3] < GameCore.stats.view.pos[(pushChain[depth].flags - 1) % 3]
					&& GameCore.stats.getMoveBit(cells[1] * GameCore.stats.view.pos[0] + cells[0]) == 0
					&& GameCore.stats.getMoveBit(cells[3] * GameCore.stats.view.pos[0] + cells[2]) == 0) {
				moved = amount;
				break;
			}
			moved = 19 - actors[pushChain[depth].typeId].defenseStats[pushChain[depth].flags - 1] % 20;
			break;
		default:
			break;
		}
		if (moved != 0) {
			// The first successful step of a dash (action step 1) leaves a dust effect at the old
			// position, drawn by effect kind = facing, and moves to step 2.
			if (pushChain[depth].typeId == 0 && GameCore.battleState.actionStep == 1) {
				addEffect(actors[0].inventory[0], actors[0].attackStats[0], actors[0].attackStats[1], -1, 2);
				GameCore.battleState.actionStep = 2;
			}
			// Push any actor standing in the way along the chain. values holds the moved box as
			// left, top, right, bottom.
			int shiftX = pushChain[depth].flags > 2 ? moved : 0;
			int shiftY = moved - shiftX;
			pushChain[depth].values[0] = actors[pushChain[depth].typeId].defenseStats[2] + shiftX;
			pushChain[depth].values[1] = actors[pushChain[depth].typeId].defenseStats[0] + shiftY;
			pushChain[depth].values[2] = actors[pushChain[depth].typeId].defenseStats[3] + shiftX;
			pushChain[depth].values[3] = actors[pushChain[depth].typeId].defenseStats[1] + shiftY;
			pushChain[depth].timer = 0;
			// Every actor whose box overlaps the swept box is considered. Slot 0 is always a
			// candidate, while others count only above hp 1. The last actor found decides the
			// final distance.
			while (pushChain[depth].timer < 20) {
				if (pushChain[depth].timer != pushChain[depth].typeId
						&& (pushChain[depth].timer == 0 || actors[pushChain[depth].timer].hp > 1)
						&& pushChain[depth].values[2] >= actors[pushChain[depth].timer].defenseStats[2]
						&& pushChain[depth].values[1] <= actors[pushChain[depth].timer].defenseStats[1]
						&& pushChain[depth].values[3] >= actors[pushChain[depth].timer].defenseStats[0]
						&& pushChain[depth].values[0] <= actors[pushChain[depth].timer].defenseStats[3]) {
					if (isPushable(pushChain[depth].timer) && actors[pushChain[depth].timer].mp != 1) {
						// A monster at depth 0 stops instead of pushing. The player pushes: the
						// blocker moves about half as far, sign(moved) + (moved >> 1), so 6
						// becomes 4 and -6 becomes -4. During an attack or dash the blocker moves
						// the full amount. The mover then advances by whatever the blocker
						// managed.
						if (pushChain[depth].typeId != 0 && depth <= 0) {
							moved = 0;
						} else if (actors[0].hp != 10 && actors[0].hp != 14) {
							depth++;
							pushChain[depth].typeId = pushChain[depth - 1].timer;
							pushChain[depth].flags = pushChain[depth - 1].flags;
							moved = tryMove(Renderer2.sign(moved) + (moved >> 1), depth);
							depth--;
						} else {
							depth++;
							pushChain[depth].typeId = pushChain[depth - 1].timer;
							pushChain[depth].flags = pushChain[depth - 1].flags;
							moved = tryMove(moved, depth);
							depth--;
						}
					} else {
						// Unpushable actors (state 15, classes 4, 6 and 7) and the clone stop the
						// mover dead.
						moved = 0;
					}
					pushed = 1;
				}
				pushChain[depth].timer++;
			}
			// Only now is the position changed. The new box is computed before returning, so a
			// caller higher in the chain sees it up to date.
			actors[pushChain[depth].typeId].attackStats[pushChain[depth].flags > 2 ? 0 : 1] += moved;
			updateHitBox(pushChain[depth].typeId);
			return moved;
		}
		// A blocked monster reverses its velocity on that axis and clears its wander timer (y). A
		// player blocked mid-dash ends the dash by stopping.
		if (pushChain[depth].typeId != 0 && 1 != pushChain[depth].typeId) {
			if (canDetour(pushChain[depth].typeId)) {
				int[] velocity = actors[pushChain[depth].typeId].equipment;
				int axis = pushChain[depth].flags > 2 ? 0 : 1;
				velocity[axis] = -velocity[axis];
				actors[pushChain[depth].typeId].y = 0;
			}
		} else if (GameCore.battleState.actionStep == 2) {
			startMove(0, 0);
		}
		return moved;
	}

	/**
	 * Draws frame frameIdx of an animation built from sprite pieces. anim indexes animationInfo as
	 * kind, start and length; frames are seedValues[kind] shorts apart. drawMode 1 with a moving
	 * frame kind also moves the player by the frame's offset.
	 */
	final void drawSpriteFrame(int drawMode, int frameIdx, int x, int y, int anim, boolean flip, boolean attacking,
			boolean direct) {
		// With frame kind 0 frames hold only a sprite id. Kinds above 0 add an x and y offset. The
		// frame stride comes from GameTables.seedValues[kind].
		short frameKind = animationInfo[anim];
		int frameAddr = animationInfo[anim + 1] + frameIdx * GameTables.seedValues[frameKind];
		int drawX;
		int drawY;
		if (frameKind > 0) {
			// In mode 1, outside states 13 and 18, the offset is fed to moveActor, so walls and
			// other actors can stop the motion. The sprite is drawn where the player ends up, 16
			// px above the feet.
			if (drawMode == 1 && 13 != actors[0].hp && 18 != actors[0].hp) {
				// The animation moves the player itself
				actors[0].equipment[0] = animationData[frameAddr + 1] * (flip ? -1 : 1);
				actors[0].equipment[1] = animationData[frameAddr + 2];
				moveActor(0);
				actors[0].equipment[0] = 0;
				actors[0].equipment[1] = 0;
				drawX = actors[0].attackStats[0];
				drawY = actors[0].attackStats[1] - 16;
			} else {
				drawX = x + animationData[frameAddr + 1] * (flip ? -1 : 1);
				drawY = y + animationData[frameAddr + 2];
			}
		} else {
			drawX = x;
			drawY = y;
		}
		// spriteInfo stores three shorts per sprite: the piece record format, the first piece's
		// offset in spriteData, and the piece count. The piece stride comes from
		// GameTables.pairSizes[format].
		short spriteId = animationData[frameAddr];
		short pieceFormat = spriteInfo[spriteId * 3];
		short pieceStart = spriteInfo[spriteId * 3 + 1];
		short pieceCount = spriteInfo[spriteId * 3 + 2];
		for (int piece = 0; piece < pieceCount; piece++) {
			flipMode = flip ? 1 : 0;
			int pieceAddr = pieceStart + piece * GameTables.pairSizes[pieceFormat];
			spriteImage = 0;
			spriteBank = 0;
			short pieceKind = spriteData[pieceAddr];
			int pieceArg = spriteData[pieceAddr + 1];
			// The piece kind selects the image bank. An argument above the bank's threshold marks
			// a mirrored copy: flipMode is inverted and the argument reduced. Kind 0 with argument
			// 85 draws image 5 of bank 3, mirrored once more.
			switch (pieceKind) {
			case 0:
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
				// Bank 6 and bank 7 image numbers listed here are redirected to another number
				// before loading, so only the target image files are read.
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
			// Images are loaded the first time they are drawn and then kept in imageCache.
			if (GameCore.screen.imageCache[spriteBank][spriteImage] == null) {
				Image[] images = GameCore.screen.imageCache[spriteBank];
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
				images[spriteImage] = GameCore.loadImage(new StringBuffer(String.valueOf(imagePath)).append("[")
						.append(spriteImage).append("].png").toString());
			}
			// Effect images 88 and 89 only show while the charge buff is active
			if (player.mpDeltas[0] > 0 || 8 != spriteBank || 88 != spriteImage && 89 != spriteImage) {
				// Format 0 pieces are drawn at the frame origin. Format 1 pieces add their own x
				// and y from spriteData. The x offset changes sign when the whole frame is
				// flipped. direct selects GameScreen.drawImageAt over drawImageFlipped with anchor
				// 20.
				if (pieceFormat == 0) {
					if (direct) {
						GameScreen.drawImageAt(GameCore.screen.imageCache[spriteBank][spriteImage], drawX, drawY, flipMode,
								GameCore.screen.getTable(spriteBank, spriteImage));
					} else {
						GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[spriteBank][spriteImage], drawX, drawY,
								20, flipMode, GameCore.screen.getTable(spriteBank, spriteImage));
					}
				} else if (pieceFormat == 1) {
					int side;
					if (!flip) {
						side = 0;
					} else {
						side = 1;
					}
					if (direct) {
						GameScreen.drawImageAt(GameCore.screen.imageCache[spriteBank][spriteImage],
								drawX - spriteData[pieceAddr + 2] * GameCore.screen.signs[side],
								drawY + spriteData[pieceAddr + 3], flipMode,
								GameCore.screen.getTable(spriteBank, spriteImage));
					} else {
						GameCore.screen.drawImageFlipped(GameCore.screen.imageCache[spriteBank][spriteImage],
								drawX - spriteData[pieceAddr + 2] * GameCore.screen.signs[side],
								drawY + spriteData[pieceAddr + 3], 20, flipMode,
								GameCore.screen.getTable(spriteBank, spriteImage));
					}
				}
			}
		}
	}

	/**
	 * Integer distance between two points. It computes the square of the distance, then runs 19
	 * Newton steps from 1. For 3-4-5 the steps go 1, 13, 7, 5, 5.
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

	/**
	 * Distance between two actors' foot positions.
	 */
	final int distanceBetween(int actorA, int actorB) {
		return distance(actors[actorA].attackStats[0], actors[actorA].attackStats[1], actors[actorB].attackStats[0], actors[actorB].attackStats[1]);
	}

	/**
	 * Takes a box as top, bottom, left and right in pixels. It returns true when the box reaches
	 * into the tile window from the camera tile to 20 columns right and 16 rows down, counting
	 * both ends.
	 */
	static boolean isOnScreen(int top, int bottom, int left, int right) {
		if (left / 20 <= GameCore.stats.view.velocity[0] + 20 && right / 20 >= GameCore.stats.view.velocity[0]
				&& top / 20 <= GameCore.stats.view.velocity[1] + 16
				&& bottom / 20 >= GameCore.stats.view.velocity[1]) {
			return true;
		}
		return false;
	}

	/**
	 * Aims a monster along the tile-level direction to its target, scaled by table speed and speed
	 * (1 chases, -1 flees). A roll of 0 picks one random axis, 1 uses both, and any other roll
	 * leaves the monster still.
	 */
	private void randomizeVelocity(int actorIdx, int speed) {
		actors[actorIdx].equipment[0] = 0;
		actors[actorIdx].equipment[1] = 0;
		int targetIdx;
		if (5 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 6 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 7 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)) {
			// Regular monsters track targetSlot and bosses of classes 5, 6 and 7 track the player.
			targetIdx = this.targetSlot;
		} else {
			targetIdx = 0;
		}
		switch (GameCore.screen.randomInRange(0, 2)) {
		case 0:
			if (GameCore.screen.randomInRange(0, 2) > 0) {
				actors[actorIdx].equipment[0] = GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0)
						* Renderer2.sign(actors[targetIdx].attackStats[0] / 20 - actors[actorIdx].attackStats[0] / 20) * speed;
				break;
			}
			actors[actorIdx].equipment[1] = GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0)
					* Renderer2.sign(actors[targetIdx].attackStats[1] / 20 - actors[actorIdx].attackStats[1] / 20) * speed;
			break;
		case 1:
			actors[actorIdx].equipment[0] = GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0)
					* Renderer2.sign(actors[targetIdx].attackStats[0] / 20 - actors[actorIdx].attackStats[0] / 20) * speed;
			actors[actorIdx].equipment[1] = GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0)
					* Renderer2.sign(actors[targetIdx].attackStats[1] / 20 - actors[actorIdx].attackStats[1] / 20) * speed;
			break;
		default:
			break;
		}
		// Type 4 keeps at least three tile columns away by moving away horizontally when closer.
		// This happens even while chasing.
		if (4 == actors[actorIdx].mp
				&& Renderer2.abs(actors[actorIdx].attackStats[0] / 20 - actors[targetIdx].attackStats[0] / 20) < 3) {
			actors[actorIdx].equipment[0] = -1
					* GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 0)
					* Renderer2.sign(actors[targetIdx].attackStats[0] / 20 - actors[actorIdx].attackStats[0] / 20);
		}
		if (speed == -1) {
			// Fleeing is 50% faster: -4 becomes -6.
			actors[actorIdx].equipment[0] = actors[actorIdx].equipment[0] * 3 >> 1;
			actors[actorIdx].equipment[1] = actors[actorIdx].equipment[1] * 3 >> 1;
		}
	}

	/**
	 * Runs behaviour for each living monster while neither it nor the mode freezes it. Slot 0
	 * status must be 0 or 2, and the monster must be on screen or of a type above 20. Behaviour is
	 * chosen by action state: idle 8, walking 9, and the boss charge in 10. Knockback is then
	 * applied.
	 */
	final void updateAi() {
		int[] saved = new int[2];
		for (int actorIdx = 2; actorIdx < 20; actorIdx++) {
			if (actors[actorIdx].hp > 1
					&& (actorStats[actorIdx].statuses[0] == 0 || 2 == actorStats[actorIdx].statuses[0]) && 2 != mode
					&& (3 != mode || 6 == GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2))
					&& (isOnScreen(actors[actorIdx].defenseStats[0], actors[actorIdx].defenseStats[1], actors[actorIdx].defenseStats[2],
							actors[actorIdx].defenseStats[3]) || actors[actorIdx].mp > 20)) {
				switch (actors[actorIdx].hp) {
				case 8:
					// Idle monsters on screen 14 act only when not stunned and their wait timer
					// (y) is 0.
					if (14 == GameCore.screenId && actors[actorIdx].state == 0 && actors[actorIdx].y == 0) {
						switch (actors[actorIdx].mp) {
						case 25:
							// Boss 25 charges in a random direction from 1 to 8. After three
							// finished charges it calls for four type 2 monsters.
							startMove(actorIdx, 1 + GameCore.screen.randomInRange(0, 8));
							if (counters[1] >= 3) {
								counters[1] = 0;
								for (int attempt = 0; attempt < 4; attempt++) {
									placeRandomly(2);
								}
							}
							break;
						default:
							// Regular monsters start walking when the target is farther than 20
							// px, or 40 px for monsters whose skillTable short 1 is 5.
							if (distanceBetween(actorIdx, targetSlot) > (GameCore.screen
									.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 1) == 5 ? 40 : 20)) {
								setState(actorIdx, 9);
							}
							break;
						}
					}
					break;
				case 9:
					if (actors[actorIdx].state == 0) {
						switch (actors[actorIdx].mp) {
						case 25:
							// While walking, the boss may change its random direction every 12
							// counts of its level counter.
							if (actors[actorIdx].level > 0 && actors[actorIdx].level % 12 == 0
									&& GameCore.screen.randomInRange(0, 1) == 0) {
								startMove(actorIdx, 1 + GameCore.screen.randomInRange(0, 8));
							}
							moveActor(actorIdx);
							break;
						default:
							if (14 == GameCore.screenId) {
								// aiMode: negative flees, zero wanders, positive chases
								switch (Renderer2.sign(actors[actorIdx].x)) {
								case -1:
									// Fleeing monsters are out of reach when farther than the
									// sight radius, goldRewards[skillTable short 1]. They then
									// stop fleeing (x = 0). Otherwise they keep fleeing and face
									// away from the target.
									if (distanceBetween(actorIdx, targetSlot) > GameCore.screen.unsignedShortAt(
											GameTables.goldRewards,
											GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 1))) {
										setState(actorIdx, 9);
										actors[actorIdx].x = 0;
										break;
									}
									randomizeVelocity(actorIdx, -1);
									actors[actorIdx].inventory[0] = actors[actorIdx].attackStats[0] >= actors[targetSlot].attackStats[0] ? 4 : 3;
									actors[actorIdx].inventory[1] = actors[actorIdx].attackStats[1] >= actors[targetSlot].attackStats[1] ? 2 : 1;
									break;
								case 0:
									// A target inside the sight radius starts a chase: x = 30 is a
									// chase budget and y = 15 a delay.
									if (distanceBetween(actorIdx, targetSlot) <= GameCore.screen.unsignedShortAt(
											GameTables.goldRewards,
											GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 1))) {
										actors[actorIdx].x = 30;
										actors[actorIdx].y = 15;
										break;
									}
									// Wandering monsters step toward their home point (skills) on
									// one random axis, at random, then wait 10 ticks.
									if (actors[actorIdx].y == 0 && GameCore.screen.randomInRange(0, 2) > 0) {
										if (GameCore.screen.randomInRange(0, 2) > 0) {
											startMove(actorIdx,
													Renderer2.sign(actors[actorIdx].skills[0] - actors[actorIdx].attackStats[0]) < 0 ? 3 : 4);
										} else {
											startMove(actorIdx,
													Renderer2.sign(actors[actorIdx].skills[1] - actors[actorIdx].attackStats[1]) < 0 ? 1 : 2);
										}
										actors[actorIdx].y = 10;
									}
									break;
								case 1:
									if (distanceBetween(actorIdx, targetSlot) > GameCore.screen.unsignedShortAt(
											GameTables.goldRewards,
											GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 1))) {
										// Each tick out of sight uses one unit of the chase
										// budget. At 0 the monster wanders again. Type value 5
										// monsters that get within 60 px switch to fleeing for 30
										// ticks.
										actors[actorIdx].x--;
									} else if (GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 1) == 5
											&& distanceBetween(actorIdx, targetSlot) < 60) {
										actors[actorIdx].x = -30;
									}
									// Chasers aim anew whenever the delay is 0, then wait 26 ticks
									// before aiming again.
									if (actors[actorIdx].hp == 9 && actors[actorIdx].y == 0) {
										randomizeVelocity(actorIdx, 1);
										actors[actorIdx].y = 26;
									}
									actors[actorIdx].inventory[0] = actors[actorIdx].attackStats[0] >= actors[targetSlot].attackStats[0] ? 3 : 4;
									actors[actorIdx].inventory[1] = actors[actorIdx].attackStats[1] >= actors[targetSlot].attackStats[1] ? 1 : 2;
									break;
								default:
									break;
								}
							}
							break;
						}
						// Classes 5, 6 and 7 are not moved here. Their motion runs elsewhere.
						if (5 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
								&& 6 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
								&& 7 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)) {
							moveActor(actorIdx);
						}
					}
					break;
				case 10:
					// Attack state 10 is handled here only for bosses of classes 5, 6 and 7.
					if (5 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
							&& 6 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
							&& 7 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)) {
						break;
					}
					switch (actors[actorIdx].mp) {
					case 25:
						if (1 == actors[actorIdx].exp) {
							saved[0] = actors[actorIdx].attackStats[0];
							saved[1] = actors[actorIdx].attackStats[1];
							moveActor(actorIdx);
							int movedX = 1;
							int movedY = 1;
							// An axis counts as blocked when the boss moved less than half its
							// velocity on it during this tick.
							if (Renderer2.abs(actors[actorIdx].attackStats[0] - saved[0]) < Renderer2
									.abs(actors[actorIdx].equipment[0] >> 1)) {
								movedX = 0;
							}
							if (Renderer2.abs(actors[actorIdx].attackStats[1] - saved[1]) < Renderer2
									.abs(actors[actorIdx].equipment[1] >> 1)) {
								movedY = 0;
							}
							// Bounce off walls; stop after five bounces
							if (movedX <= 0 || movedY <= 0) {
								counters[2]++;
								if (counters[2] >= 5) {
									counters[2] = 0;
									counters[1]++;
									setState(actorIdx, 8);
									actors[actorIdx].y = 0;
								} else {
									if (movedX <= 0) {
										// A bounce gives the blocked axis a random speed from the
										// 8..20 range with the opposite sign, and the other axis
										// 15 minus that amount with its old sign. Blocked x at
										// velocity (12, 4) with roll 10 gives (-10, 5). A roll
										// above 15 also turns the other axis around.
										saved[0] = GameCore.screen.randomInRange(8, 20)
												* (actors[actorIdx].equipment[0] < 0 ? 1 : -1);
										saved[1] = (15 - Renderer2.abs(saved[0]))
												* (actors[actorIdx].equipment[1] < 0 ? -1 : 1);
									}
									if (movedY <= 0) {
										saved[1] = GameCore.screen.randomInRange(8, 20)
												* (actors[actorIdx].equipment[1] < 0 ? 1 : -1);
										saved[0] = (15 - Renderer2.abs(saved[1]))
												* (actors[actorIdx].equipment[0] < 0 ? -1 : 1);
									}
									actors[actorIdx].equipment = Renderer2.copyInts(saved, 2);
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
				if (10 != actors[actorIdx].hp && 2 == actors[actorIdx].state
						&& (7 == actors[actorIdx].flags || 8 == actors[actorIdx].flags) && isPushable(actorIdx)) {
					// The knockback speed is read from elementWeights for the player's weapon
					// level and combo step, along the player's facing. The cross axis drifts by a
					// fifth of the offset from the player. Frame 7 uses half speed. The monster's
					// own velocity is restored afterwards.
					saved[0] = actors[actorIdx].equipment[0];
					saved[1] = actors[actorIdx].equipment[1];
					switch (actors[0].inventory[0]) {
					case 1:
					case 2:
						actors[actorIdx].equipment[1] = GameCore.screen.signs[actors[0].inventory[0] - 1] * GameCore.screen
								.unsignedShortAt(GameTables.elementWeights[actors[0].direction - 1], comboIndex);
						actors[actorIdx].equipment[0] = (actors[actorIdx].attackStats[0] - actors[0].attackStats[0]) / 5;
						if (7 == actors[actorIdx].flags) {
							actors[actorIdx].equipment[1] >>= 1;
						}
						break;
					case 3:
					case 4:
						actors[actorIdx].equipment[0] = GameCore.screen.signs[actors[0].inventory[0] - 3] * GameCore.screen
								.unsignedShortAt(GameTables.elementWeights[actors[0].direction - 1], comboIndex);
						actors[actorIdx].equipment[1] = (actors[actorIdx].attackStats[1] - actors[0].attackStats[1]) / 5;
						if (7 == actors[actorIdx].flags) {
							actors[actorIdx].equipment[0] >>= 1;
						}
						break;
					default:
						break;
					}
					moveActor(actorIdx);
					actors[actorIdx].equipment[0] = saved[0];
					actors[actorIdx].equipment[1] = saved[1];
				}
			}
		}
	}

	/**
	 * True for classes 4, 5, 6 and 7. These monsters do not pause in idle when hit and keep
	 * animating during hit stun.
	 */
	final boolean isBigMonster(int actorIdx) {
		if (5 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 6 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 7 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 4 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)) {
			return false;
		}
		return true;
	}

	/**
	 * Actors in state 15, and classes 4, 6 and 7, cannot be pushed, and they block pushers in
	 * tryMove.
	 */
	private boolean isPushable(int actorIdx) {
		if (15 != actors[actorIdx].hp
				&& 4 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 6 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 7 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs monster hit reactions. applyDamage marks a hit with state 1. That becomes state 2 with
	 * a 10-count in flags, which is counted down elsewhere. In mode 1, once the count runs out,
	 * the monster recovers to idle with a random wait.
	 */
	final void updateCooldowns() {
		for (int actorIdx = 2; actorIdx < 20; actorIdx++) {
			if (actors[actorIdx].hp > 0 && (isOnScreen(actors[actorIdx].defenseStats[0], actors[actorIdx].defenseStats[1],
					actors[actorIdx].defenseStats[2], actors[actorIdx].defenseStats[3]) || actors[actorIdx].mp >= 25)) {
				if (1 == actors[actorIdx].state) {
					actors[actorIdx].state = 2;
					actors[actorIdx].flags = 10;
				} else if (2 == actors[actorIdx].state) {
					if (!isBigMonster(actorIdx)) {
						// Regular monsters hold their first frame during hit stun.
						actors[actorIdx].gold = 0;
					}
					if (1 == mode && actors[actorIdx].flags <= 0) {
						actors[actorIdx].state = 0;
						actors[actorIdx].flags = 0;
						if (actorStats[actorIdx].hp > 0 && !isBigMonster(actorIdx)) {
							setState(actorIdx, 8);
							actors[actorIdx].y = 2 + GameCore.screen.randomInRange(0, 5);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the animation row for a monster's type, state and facing. Attack state 10 gives the
	 * next row. Types 2 to 4 use 54 + 4 * (type - 2), 2 more for facing 1 except type 4, and a
	 * stun row from 128. Type 3 facing 1 gives 60. Types 15 to 18 return a fixed row without the
	 * attack step. Types 19 and above 25 give 0.
	 */
	final int getFrameId(int actorIdx) {
		int frameId = 0;
		int baseId;
		int offset;
		if (actors[actorIdx].mp <= 4) {
			if (2 != actors[actorIdx].state) {
				frameId = 54 + (actors[actorIdx].mp - 2 << 2);
				if (actors[actorIdx].inventory[1] == 1 && actors[actorIdx].mp != 4) {
					frameId += 2;
				}
			} else {
				baseId = 128;
				offset = actors[actorIdx].mp - 2 << 1;
				frameId = baseId + offset;
			}
		} else if (actors[actorIdx].mp <= 14) {
			frameId = 65 + (actors[actorIdx].mp - 5 << 2) + (actors[actorIdx].inventory[1] == 1 ? 2 : 0);
		} else {
			if (actors[actorIdx].mp <= 18) {
				int stillFrame;
				if (10 == actors[actorIdx].hp) {
					stillFrame = 18 == actors[actorIdx].mp ? 115 : 116;
				} else {
					stillFrame = 114;
				}
				return stillFrame;
			}
			if (actors[actorIdx].mp == 20) {
				frameId = 117;
			} else if (actors[actorIdx].mp < 25) {
				baseId = 119;
				offset = 2 * (actors[actorIdx].mp - 21);
				frameId = baseId + offset;
			} else {
				switch (actors[actorIdx].mp) {
				case 25:
					baseId = 160;
					offset = actors[actorIdx].inventory[1] == 1 ? 2 : 0;
					frameId = baseId + offset;
					break;
				default:
					break;
				}
			}
		}
		if (10 == actors[actorIdx].hp) {
			frameId++;
		}
		return frameId;
	}

	/**
	 * Chooses the player's animation row for the current action state and draws it. It fires
	 * attack hits and projectiles on set frames, advances the frame counter (gold), and at the end
	 * of the row moves to the next state or skill stage. It returns 0 for frames that black out
	 * the screen for a skill cut-in and 1 otherwise.
	 */
	final int updatePlayer() {
		int anim = 0;
		int shakeX = 0;
		int result = 1;
		int drawBody = 1;
		// When stunned while idle, the body shakes 0 or 2 px on alternate counts after count 3,
		// and the frame stays at 1.
		if (2 == actors[0].state && 8 == actors[0].hp) {
			if (actors[0].flags > 3) {
				shakeX = actors[0].flags % 2 << 1;
			}
			actors[0].gold = 1;
		}
		selectAnim: {
			skillAnim: switch (actors[0].hp) {
			case 1:
			case 6:
				if (actors[0].exp == 0) {
					anim = 193;
					break selectAnim;
				}
				if (6 == actors[0].hp) {
					anim = 194;
				}
				break selectAnim;
			case 2:
				anim = 278;
				drawSpriteFrame(1, actors[0].gold, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, 834, false, false,
						true);
				drawBody = 0;
				break selectAnim;
			case 3:
				anim = 245;
				break selectAnim;
			case 4:
				anim = actors[0].exp == 0 ? 249 : 194;
				break selectAnim;
			case 5:
				actors[0].gold = 0;
				drawBody = 0;
				break selectAnim;
			case 7:
				// min(2, facing - 1) maps facings 1, 2, 3 and 4 to columns 0, 1, 2 and 2. Right
				// and left share a column and left is drawn mirrored. The weapon level adds three
				// rows per level.
				anim = Renderer2.min(2, actors[0].inventory[0] - 1) + actors[0].direction * 3;
				break selectAnim;
			case 8:
				if (GameCore.battleState.pendingCancel) {
					// A finished charge (pendingCancel) makes idle use the charged rows from 151.
					anim = 151 + Renderer2.min(2, actors[0].inventory[0] - 1) + (actors[0].direction - 1) * 3;
					break selectAnim;
				}
				anim = Renderer2.min(2, actors[0].inventory[0] - 1) + actors[0].direction * 3;
				break selectAnim;
			case 9:
				anim = Renderer2.min(14, actors[0].inventory[0] + 11) + actors[0].direction * 3;
				break selectAnim;
			case 10:
				// Weapon level 0 is treated as level 1 here so expThresholds is never read at a
				// negative index.
				if (actors[0].direction - 1 << 1 < 0) {
					actors[0].direction = 1;
				}
				// For a weapon level, expThresholds holds a pair (start, last step index). The row
				// is start + combo step + (last step + 1) * facing column, looked up through
				// priceTable.
				anim = GameCore.screen.unsignedShortAt(GameTables.priceTable,
						GameTables.expThresholds[actors[0].direction - 1 << 1] + actors[0].exp
								+ (GameTables.expThresholds[(actors[0].direction - 1 << 1) + 1] + 1)
										* Renderer2.min(2, actors[0].inventory[0] - 1));
				break selectAnim;
			case 12:
				anim = 133 + Renderer2.min(2, actors[0].inventory[0] - 1) + (actors[0].direction - 1) * 3;
				break selectAnim;
			case 13:
				// Skill rows come from hpDeltas[0], the skill id, and the stage kept in exp.
				// Literal animation arguments are row * 3: 834 draws row 278, the same row as
				// anim.
				switch (player.hpDeltas[0]) {
				case 1:
					anim = 172 + Renderer2.min(2, actors[0].inventory[0] - 1);
					break;
				case 2: {
					int bodyAnim = Renderer2.min(2, actors[0].inventory[0] - 1) + actors[0].direction * 3;
					// Skill 2 draws the normal body first, then the effect row 281 on top, and
					// plays a sound-like queueMenu(4) on frames 3 and 5.
					drawSpriteFrame(1, 0, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, bodyAnim * 3,
							actors[0].inventory[0] == 3, 10 == actors[0].hp, true);
					anim = 281;
					drawSpriteFrame(1, actors[0].gold, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, 843, false,
							10 == actors[0].hp, true);
					drawBody = 0;
					if (3 != actors[0].gold && 5 != actors[0].gold) {
						break;
					}
					GameCore.battleState.queueMenu(4);
					break;
				}
				case 3:
					switch (actors[0].exp) {
					case 0: {
						anim = 179;
						int tint = actors[0].gold % 2 == 0 ? 16777215 : 0;
						GameCore.battleState.setEffect(1, 0, tint, -16777216, 0, 0, false);
						break;
					}
					case 1:
						GameCore.battleState.setEffect(1, 0, 0, -16777216, 0, 0, false);
						if (actors[0].gold > 0) {
							for (int target = 2; target < 20; target++) {
								if (actors[target].hp > 6 && isOnScreen(actors[target].defenseStats[0], actors[target].defenseStats[1],
										actors[target].defenseStats[2], actors[target].defenseStats[3])) {
									int shotX = actors[target].defenseStats[2] - 10;
									int shotY = actors[target].attackStats[1] - 16;
									// animationInfo[539] is the length of row 179. The trail of
									// shots in front of each monster gets shorter as the frame
									// counter rises.
									for (int n = 0; n < animationInfo[539] - actors[0].gold; n++) {
										shotX -= 10;
										drawSpriteFrame(1, 0, shotX, shotY, 24, false, false, true);
									}
								}
							}
						}
						anim = 179;
						break;
					case 2:
						GameCore.battleState.setEffect(1, 0, 0, -16777216, 0, 0, false);
						drawSpriteFrame(1, actors[0].gold % 4, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, 537,
								actors[0].inventory[0] == 3, false, true);
						drawBody = 0;
						for (int target = 2; target < 20; target++) {
							if (actors[target].hp > 6 && isOnScreen(actors[target].defenseStats[0], actors[target].defenseStats[1],
									actors[target].defenseStats[2], actors[target].defenseStats[3])) {
								int shotX = actors[target].defenseStats[2] - 20;
								int shotY = actors[target].attackStats[1] - 16;
								if (actors[0].gold < 8) {
									drawSpriteFrame(1, actors[0].gold % 4, shotX, shotY, 120, false, false, true);
								}
							}
						}
						anim = 183;
						// Skill 3 ends when the frame count reaches rangeLimits for its level.
						if (actors[0].gold >= GameCore.screen.unsignedShortAt(GameTables.rangeLimits, player.hpDeltas[2] - 1)) {
							finishSkill();
						}
						break;
					default:
						break;
					}
					break;
				case 4:
					switch (actors[0].exp) {
					case 0: {
						int tint = actors[0].gold % 2 == 0 ? 16777215 : 0;
						GameCore.battleState.setEffect(1, 0, tint, -16777216, 0, 0, false);
						// This stage only flashes the screen. Leaving the skillAnim switch sends
						// it to the shared anim = 179 below.
						break skillAnim;
					}
					case 1:
						anim = 180;
						// Skill 4 stage 1 is a full-screen cut-in drawn at (160, 0) on black.
						// result 0 and nextState 2 tell the caller that the field is hidden.
						GameCore.screen.fillBlack();
						drawSpriteFrame(1, actors[0].gold, 160, 0, 540, false, false, false);
						drawBody = 0;
						result = 0;
						nextState = 2;
						break;
					case 2:
						GameCore.battleState.setEffect(1, 0, 0, -16777216, 0, 0, false);
						drawSpriteFrame(1, actors[0].gold % 2, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, 537,
								actors[0].inventory[0] == 3, 10 == actors[0].hp, true);
						anim = 181;
						break;
					case 3:
						drawSpriteFrame(1, actors[0].gold % 2, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, 537,
								actors[0].inventory[0] == 3, 10 == actors[0].hp, true);
						anim = 190;
						// animationInfo[572] is the length of row 190. The flash stops on its last
						// frame.
						if (actors[0].gold < animationInfo[572] - 1) {
							GameCore.battleState.setEffect(1, 0, 0, -16777216, 0, 0, false);
						}
						drawBody = 0;
						break;
					default:
						break;
					}
					break;
				case 5:
					switch (actors[0].exp) {
					case 0: {
						int bodyAnim = Renderer2.min(2, actors[0].inventory[0] - 1) + actors[0].direction * 3;
						drawSpriteFrame(1, 0, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, bodyAnim * 3,
								actors[0].inventory[0] == 3, 10 == actors[0].hp, true);
						anim = 175;
						drawSpriteFrame(1, actors[0].gold, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, 525, false,
								10 == actors[0].hp, true);
						drawBody = 0;
						if (3 != actors[0].gold && 5 != actors[0].gold) {
							break;
						}
						GameCore.battleState.queueMenu(4);
						break;
					}
					case 1:
						anim = Renderer2.min(2, actors[0].inventory[0] - 1) + actors[0].direction * 3;
						actors[0].gold = 0;
						// Skill 5's second stage flashes with strength hpDeltas[1] and ends once
						// that counter reaches 4.
						if (player.hpDeltas[1] >= 4) {
							finishSkill();
							break;
						}
						GameCore.battleState.setEffect(2, 0, 16777215, player.hpDeltas[1], 0, 0, false);
						break;
					default:
						break;
					}
					break;
				case 6:
					switch (actors[0].exp) {
					case 0: {
						int bodyAnim = Renderer2.min(2, actors[0].inventory[0] - 1) + actors[0].direction * 3;
						drawSpriteFrame(1, 0, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, bodyAnim * 3,
								actors[0].inventory[0] == 3, 10 == actors[0].hp, true);
						anim = 176;
						drawSpriteFrame(1, actors[0].gold, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, 528, false,
								10 == actors[0].hp, true);
						drawBody = 0;
						if (3 != actors[0].gold && 5 != actors[0].gold) {
							break;
						}
						GameCore.battleState.queueMenu(4);
						break;
					}
					case 1:
						anim = Renderer2.min(2, actors[0].inventory[0] - 1) + actors[0].direction * 3;
						actors[0].gold = 0;
						break;
					default:
						break;
					}
					break;
				case 8:
					switch (actors[0].exp) {
					case 0: {
						anim = 182;
						int tint = actors[0].gold % 2 == 0 ? 16777215 : 0;
						GameCore.battleState.setEffect(1, 0, tint, -16777216, 0, 0, false);
						drawSpriteFrame(1, 0, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, 546,
								actors[0].inventory[0] == 3, 10 == actors[0].hp, true);
						drawBody = 0;
						break;
					}
					case 1:
						GameCore.battleState.setEffect(1, 0, 0, -16777216, 0, 0, false);
						anim = 182;
						break;
					case 2:
						anim = 183;
						// Skill 8's cut-in flashes on frame 5. Other frames draw row 183 full
						// screen, with a red bar down the centre from frame 20 on.
						if (5 == actors[0].gold) {
							GameCore.battleState.setEffect(2, 0, 16777215, -16777216, 0, 0, false);
						} else {
							GameCore.screen.fillBlack();
							drawSpriteFrame(1, actors[0].gold, 160, 0, 549, false, false, false);
							if (20 <= actors[0].gold) {
								GameCore.setColorRgb(255, 0, 0);
								GameCore.screen.fillRectBox(157, 0, 6, 240);
							}
						}
						if (11 == actors[0].gold || 13 == actors[0].gold || 15 == actors[0].gold
								|| 17 == actors[0].gold) {
							GameCore.battleState.queueMenu(4);
						}
						drawBody = 0;
						result = 0;
						nextState = 2;
						break;
					case 3:
						if (actors[0].gold > 0 && actors[0].gold < 4) {
							GameCore.battleState.setEffect(2, 1, 109, 0, actors[0].gold * 80, 120 + actors[0].gold * 20, false);
							nextState = 0;
						} else if (actors[0].gold != 0) {
							GameCore.battleState.setEffect(2, 0, 109, actors[0].gold - 4, 0, 0, false);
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
					switch (actors[0].exp) {
					case 0: {
						int tint = actors[0].gold % 2 == 0 ? 16777215 : 0;
						GameCore.battleState.setEffect(1, 0, tint, -16777216, 0, 0, false);
						anim = 177;
						break;
					}
					case 1: {
						int bodyAnim = Renderer2.min(2, actors[0].inventory[0] - 1) + actors[0].direction * 3;
						drawSpriteFrame(1, 0, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, bodyAnim * 3,
								actors[0].inventory[0] == 3, 10 == actors[0].hp, true);
						anim = 183;
						drawBody = 0;
						if (3 == actors[0].gold) {
							Renderer2 renderer = GameCore.screen;
							// On frame 3 of skill 9 the text overlay is set up. Its scroll top is
							// the hit count plus the length of row 189 (animationInfo[569]) minus
							// one.
							int scrollTop = skillHitCount(player.hpDeltas[2]) + animationInfo[569] - 1;
							int itemCount = GameCore.screen.unsignedShortAt(GameTables.damageBonus, 0);
							int visibleCount = GameCore.screen.unsignedShortAt(GameTables.damageBonus, 0);
							renderer.fontState.enabled = true;
							renderer.fontState.selected = 0;
							renderer.fontState.scrollTop = scrollTop;
							renderer.fontState.itemCount = itemCount;
							renderer.fontState.visibleCount = visibleCount;
						}
						if (actors[0].gold >= skillHitCount(player.hpDeltas[2])) {
							finishSkill();
						}
						break;
					}
					default:
						break;
					}
					break;
				case 10:
					switch (actors[0].exp) {
					case 0: {
						int tint = actors[0].gold % 2 == 0 ? 16777215 : 0;
						GameCore.battleState.setEffect(1, 0, tint, -16777216, 0, 0, false);
						anim = 178;
						break;
					}
					case 1:
					case 2:
						anim = Renderer2.min(2, actors[0].inventory[0] - 1) + actors[0].direction * 3;
						drawSpriteFrame(1, 0, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, anim * 3,
								actors[0].inventory[0] == 3, 10 == actors[0].hp, true);
						drawBody = 0;
						if (2 == actors[0].exp) {
							// Skill 10 ends once no kind 6 orb remains from firstOrb onward.
							int orbsLeft = 0;
							for (int slot = firstOrb; slot < 35; slot++) {
								if (GameCore.screen.unsignedShortAt(projectiles[slot].frames, 0) > 0
										&& 6 == GameCore.screen.unsignedShortAt(projectiles[slot].frames, 1)) {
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
				anim = 142 + Renderer2.min(2, actors[0].inventory[0] - 1) + actors[0].direction * 3;
				break selectAnim;
			case 18:
				break;
			default:
				break selectAnim;
			}
			// Reached only from state 18 and from skill 4 stage 0, which both use row 179.
			anim = 179;
		}
		// Haste leaves after-images behind the player
		if (1 <= player.statusA[0] && 9 == actors[0].hp) {
			int ghostX = actors[0].attackStats[0] + shakeX;
			int ghostY = actors[0].attackStats[1] - 16;
			for (int step = 1; step < 3; step++) {
				switch (actors[0].inventory[0]) {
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
				drawSpriteFrame(1, actors[0].gold, ghostX, ghostY, anim * 3, actors[0].inventory[0] == 3, false, true);
			}
		}
		if (drawBody > 0) {
			drawSpriteFrame(1, actors[0].gold, actors[0].attackStats[0] + shakeX, actors[0].attackStats[1] - 16, anim * 3,
					actors[0].inventory[0] == 3, 10 == actors[0].hp, true);
		}
		switch (actors[0].hp) {
		case 10:
			// With weapon level 2, the first two combo steps hit on frames 0 and 2 and later steps
			// on frames 2 and 5. Other levels get no hit from this switch.
			switch (actors[0].direction) {
			case 2:
				if (actors[0].exp < 2) {
					if (actors[0].gold != 0 && actors[0].gold != 2) {
						break;
					}
					performAttack(0);
					break;
				}
				if (actors[0].gold != 2 && actors[0].gold != 5) {
					break;
				}
				performAttack(0);
				break;
			default:
				break;
			}
			break;
		case 12:
			switch (actors[0].direction) {
			case 2:
				if (1 == actors[0].gold) {
					// Ranged attack (state 12): on frame 1 a kind 1 shot leaves from a muzzle
					// offset for the facing in moveVectors[0], with velocity from combatModifiers.
					int offsetIdx = (actors[0].inventory[0] - 1) * GameTables.mpSteps[1];
					addProjectile(1, actors[0].attackStats[0] + Renderer2.shortAt(GameTables.moveVectors[0], offsetIdx),
							actors[0].attackStats[1] + Renderer2.shortAt(GameTables.moveVectors[0], offsetIdx + 1),
							Renderer2.shortAt(GameTables.combatModifiers, actors[0].inventory[0] - 1 << 1),
							Renderer2.shortAt(GameTables.combatModifiers, (actors[0].inventory[0] - 1 << 1) + 1), 0,
							this.actorStats[0].attack);
					GameCore.battleState.queueMenu(4);
				}
				break;
			default:
				break;
			}
			break;
		case 13:
			switch (player.hpDeltas[0]) {
			case 1:
				if (3 == actors[0].gold) {
					int offsetIdx = actors[0].inventory[0] - 1 << 1;
					addProjectile(2, actors[0].attackStats[0] + Renderer2.shortAt(GameTables.moveVectors[1], offsetIdx),
							actors[0].attackStats[1] + Renderer2.shortAt(GameTables.moveVectors[1], offsetIdx + 1),
							Renderer2.shortAt(GameTables.combatModifiers, actors[0].inventory[0] - 1 << 1),
							Renderer2.shortAt(GameTables.combatModifiers, (actors[0].inventory[0] - 1 << 1) + 1),
							player.hpDeltas[2], this.actorStats[0].attack);
					GameCore.battleState.queueMenu(4);
				}
				break;
			case 3:
				if (2 == actors[0].exp) {
					// Skill 3 stage 2 strikes every visible monster above state 6 on frames 0, 2,
					// 4, 6, 10 and 13, always through the melee damage path.
					switch (actors[0].gold) {
					case 0:
					case 2:
					case 4:
					case 6:
					case 10:
					case 13:
						for (int target = 2; target < 20; target++) {
							if (actors[target].hp > 6 && isOnScreen(actors[target].defenseStats[0], actors[target].defenseStats[1],
									actors[target].defenseStats[2], actors[target].defenseStats[3])) {
								resolveHit(0, 0, target);
							}
						}
						GameCore.battleState.queueMenu(4);
						GameCore.battleState.updateMaxIndex(100);
						break;
					default:
						break;
					}
				}
				break;
			case 4:
				// On the last frame of skill 4 stage 2, sixteen meteors fall, one at a random spot
				// inside each 80 x 60 cell of the 320 x 240 view. The cell at column 1, row 2 gets
				// x from 80..160 and y from 120..180 plus the view offset.
				if (2 == actors[0].exp && actors[0].gold >= animationInfo[anim * 3 + 2] - 1) {
					for (int row = 0; row < 4; row++) {
						for (int col = 0; col < 4; col++) {
							addProjectile(4,
									GameCore.stats.view.offsetPos[0]
											+ GameCore.screen.randomInRange(col * 80, (col + 1) * 80),
									GameCore.stats.view.offsetPos[1]
											+ GameCore.screen.randomInRange(row * 60, (row + 1) * 60),
									0, 0, player.hpDeltas[2], this.actorStats[0].attack);
						}
					}
				}
				if (3 == actors[0].exp && 3 == actors[0].gold) {
					for (int target = 2; target < 20; target++) {
						if (actors[target].hp > 6 && isOnScreen(actors[target].defenseStats[0], actors[target].defenseStats[1],
								actors[target].defenseStats[2], actors[target].defenseStats[3])) {
							resolveHit(0, 0, target);
						}
					}
					GameCore.battleState.queueMenu(4);
				}
				break;
			case 8:
				if (3 == actors[0].exp && 4 == actors[0].gold) {
					for (int target = 2; target < 20; target++) {
						if (actors[target].hp > 6 && isOnScreen(actors[target].defenseStats[0], actors[target].defenseStats[1],
								actors[target].defenseStats[2], actors[target].defenseStats[3])) {
							resolveHit(0, 0, target);
						}
					}
				}
				break;
			case 9:
				if (1 == actors[0].exp && actors[0].gold < skillHitCount(player.hpDeltas[2])) {
					// Skill 9 splits the view into a grid whose size comes from growthRates by
					// level tier. pathData gives the cell (column, row) for each frame, and one
					// strike lands in that cell per frame.
					int cellWidth = 320 / GameCore.screen.unsignedShortAt(GameTables.growthRates[levelTier(player.hpDeltas[2])], 1);
					int cellHeight = 240 / GameCore.screen.unsignedShortAt(GameTables.growthRates[levelTier(player.hpDeltas[2])], 2);
					addProjectile(5,
							GameCore.stats.view.offsetPos[0] + GameCore.screen.randomInRange(
									GameCore.screen.unsignedShortAt(pathData, actors[0].gold << 1) * cellWidth,
									(GameCore.screen.unsignedShortAt(pathData, actors[0].gold << 1) + 1) * cellWidth),
							GameCore.stats.view.offsetPos[1] + GameCore.screen.randomInRange(
									GameCore.screen.unsignedShortAt(pathData, (actors[0].gold << 1) + 1) * cellHeight,
									(GameCore.screen.unsignedShortAt(pathData, (actors[0].gold << 1) + 1) + 1) * cellHeight),
							0, 0, player.hpDeltas[2], this.actorStats[0].attack);
					if (actors[0].gold == 0 || 5 == actors[0].gold || 10 == actors[0].gold) {
						GameCore.battleState.queueMenu(4);
					}
					if (actors[0].gold % 2 == 0) {
						GameCore.battleState.updateMaxIndex(100);
					}
				}
				break;
			case 10:
				if (1 == actors[0].exp && actors[0].gold == 0) {
					orbitCenter[0] = actors[0].attackStats[0] + Renderer2.shortAt(GameTables.moveVectors[3], 0);
					orbitCenter[1] = actors[0].attackStats[1] + Renderer2.shortAt(GameTables.moveVectors[3], 1);
					// Five orbs spaced evenly around the player
					for (int orb = 0; orb < 5; orb++) {
						addProjectile(6, orbitCenter[0], orbitCenter[1], 0, orb + 1, player.hpDeltas[2],
								this.actorStats[0].attack);
						angles[orb] = orb * 72;
					}
					firstOrb = 0;
					for (int slot = 0; slot < 35; slot++) {
						if (GameCore.screen.unsignedShortAt(projectiles[slot].frames, 0) > 0
								&& 6 == GameCore.screen.unsignedShortAt(projectiles[slot].frames, 1)) {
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
		// The frame counter advances each tick, and a running skill also counts its ticks in
		// hpDeltas[1].
		actors[0].gold++;
		if (player.hpDeltas[0] != 0) {
			player.hpDeltas[1]++;
		}
		// The current row has played to its end: each state decides what comes next.
		if (actors[0].gold >= animationInfo[anim * 3 + 2]) {
			switch (actors[0].hp) {
			case 1:
				GameCore.setScreen(2, 22, true);
				break;
			case 2:
				setState(0, 8);
				player.statusC[0] = 1;
				player.statusC[1] = 13;
				break;
			case 3:
				// State 3 leads to recoil state 6 while HP remains and to death state 1 otherwise.
				if (this.actorStats[0].hp > 0) {
					setState(0, 6);
					break;
				}
				setState(0, 1);
				break;
			case 4:
			case 6:
				// States 4 and 6 play two rows: the stage goes from 0 to 1 and then back to idle.
				if (actors[0].exp == 0) {
					actors[0].exp++;
					break;
				}
				if (1 == actors[0].exp) {
					setState(0, 8);
				}
				break;
			case 10:
				if (pendingDir != 0) {
					actors[0].inventory[0] = pendingDir;
					pendingDir = 0;
				}
				if (13 == GameCore.screenId) {
					GameCore.battleState.selIndex++;
				}
				// Continue the combo while the next input arrived in time
				if (GameCore.battleState.selIndex > actors[0].exp && ((actors[0].direction - 1 << 1) + 1 < 0
						|| GameCore.battleState.selIndex <= GameTables.expThresholds[(actors[0].direction - 1 << 1) + 1])) {
					actors[0].exp = GameCore.battleState.selIndex;
					break;
				}
				setState(0, 8);
				break;
			case 12:
				setState(0, 8);
				break;
			case 13:
				switch (player.hpDeltas[0]) {
				case 1:
					finishSkill();
					break;
				case 2:
					finishSkill();
					break;
				case 3:
					if (actors[0].exp < 2) {
						actors[0].exp++;
					}
					break;
				case 4:
					switch (actors[0].exp) {
					case 0:
					case 1:
					case 2:
						actors[0].exp++;
						if (1 == actors[0].exp) {
							GameCore.battleState.setEffect(1, 0, 0, -16777216, 0, 0, false);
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
					if (actors[0].exp == 0) {
						actors[0].exp++;
						actors[0].gold = 0;
						player.hpDeltas[1] = 0;
					}
					break;
				case 6:
					if (actors[0].exp == 0) {
						actors[0].exp++;
						actors[0].gold = 0;
						player.hpDeltas[1] = 0;
						// Spawn a clone of the player that walks to a free tile
						actors[1].hp = 9;
						actors[1].mp = 1;
						actors[1].attackStats = Renderer2.copyInts(actors[0].attackStats, 2);
						actors[1].inventory = Renderer2.copyInts(actors[0].inventory, 2);
						actors[1].gold = 0;
						actors[1].direction = actors[0].direction;
						this.actorStats[1].hp = this.actorStats[0].hp;
						this.actorStats[1].maxHp = this.actorStats[0].maxHp;
						this.actorStats[1].defense = this.actorStats[0].defense;
						this.actorStats[1].elementDefense = this.actorStats[0].elementDefense;
						this.actorStats[1].accuracy = this.actorStats[0].accuracy;
						int tileX;
						int tileY;
						// This retries until canPlace accepts a tile, with no cap on attempts.
						do {
							tileX = GameCore.stats.view.velocity[0] + GameCore.screen.randomInRange(2, 18);
							tileY = GameCore.stats.view.velocity[1] + GameCore.screen.randomInRange(2, 14);
						} while (!canPlace(1, tileX, tileY));
						actors[1].skills[0] = tileX * 20 + 10;
						actors[1].skills[1] = tileY * 20 + 19;
						actors[1].equipment[0] = (actors[1].skills[0] - actors[1].attackStats[0]) / 10;
						actors[1].equipment[1] = (actors[1].skills[1] - actors[1].attackStats[1]) / 10;
						GameCore.battleState.queueMenu(4);
					}
					break;
				case 8:
					switch (actors[0].exp) {
					case 0:
					case 1:
					case 2:
					case 3:
						if (2 == actors[0].exp) {
							GameCore.battleState.queueMenu(4);
						}
						actors[0].exp++;
						break;
					case 4:
						finishSkill();
						break;
					default:
						break;
					}
					break;
				case 9:
					if (actors[0].exp <= 0) {
						actors[0].exp++;
					}
					break;
				case 10:
					if (actors[0].exp < 2) {
						actors[0].exp++;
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
				if (actors[0].exp < 3) {
					actors[0].exp++;
					break;
				}
				setState(0, 8);
				GameCore.battleState.setEffect(2, 0, 16777215, -16777216, 0, 0, true);
				break;
			default:
				break;
			}
			// Every state but death restarts its frame counter. Death keeps the last frame while
			// the screen changes.
			if (1 != actors[0].hp) {
				actors[0].gold = 0;
			}
		}
		// Holding the fire key charges the attack
		if (GameCore.screen.unsignedShortAt(skills[2].flags, 0) != 0 && GameCore.screen.unsignedShortAt(skills[2].flags, 3) > 0
				&& (-5 == inputState[0] || 103 == inputState[0])) {
			inputState[2]++;
			if (inputState[2] > 3) {
				if (6 == inputState[2]) {
					GameCore.battleState.pendingCancel = true;
					GameCore.battleState.setEffect(2, 0, 16777215, -16777216, 0, 0, true);
					GameCore.battleState.updateMaxIndex(100);
				}
				if (GameCore.screen.imageCache[8][22 + inputState[2] % 3] == null) {
					GameCore.screen.imageCache[8][22 + inputState[2] % 3] = GameCore.loadImage(new StringBuffer("/img/ImgEtcEffect[")
							.append(22 + inputState[2] % 3).append("].png").toString());
				}
				GameScreen.drawImageAt(GameCore.screen.imageCache[8][22 + inputState[2] % 3], actors[0].attackStats[0], actors[0].attackStats[1] - 10,
						0, GameCore.screen.getTable(8, 22 + inputState[2] % 3));
			}
		}
		// With no key held, the charge drains by one per tick. When it runs out, the double-tap
		// dash memory is cleared too.
		if (inputState[0] == 0 && inputState[2] > 0) {
			inputState[2]--;
			if (inputState[2] == 0) {
				inputState[1] = 0;
			}
		}
		return result;
	}

	/**
	 * Returns durations for the level tier: levels up to 2 use entry 0, 3 and 4 use entry 1, and
	 * higher levels use entry 2.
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
		return GameCore.screen.unsignedShortAt(GameTables.durations, tier);
	}

	/**
	 * Maps skill levels 1-2, 3-4 and 5 and up to tiers 0, 1 and 2. Levels 0 and below also give
	 * tier 0.
	 */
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
	 * Adds experience. enemyIds[1] is the total, [2] the next threshold and [0] the previous one.
	 * At most one level is gained per call, and the check is put off while the player is in skill
	 * state 13.
	 */
	final void addExp(int amount) {
		if (actorStats[0].level >= 99) {
			return;
		}
		player.enemyIds[1] += amount;
		if (13 == actors[0].hp) {
			return;
		}
		if (player.enemyIds[1] >= player.enemyIds[2]) {
			actorStats[0].level++;
			int previousThreshold = player.enemyIds[2];
			if (actorStats[0].level < 99) {
				// The next threshold is 2 * current + 4 * new level - previous. From previous 0
				// and threshold 10, level 2 needs 28, then level 3 needs 2 * 28 + 12 - 10 = 58.
				player.enemyIds[2] = (player.enemyIds[2] << 1) + (actorStats[0].level << 2) - player.enemyIds[0];
			} else {
				// At level 99 the experience total is pinned to the threshold.
				player.enemyIds[1] = player.enemyIds[2];
			}
			player.enemyIds[0] = previousThreshold;
			// Each level-up adds 4 to 7 max HP and 2 to 5 max MP, 4 stat points and one skill
			// point, and fully restores HP and MP. On screen 14 it also plays the level-up state
			// 2.
			actorStats[0].maxHp += GameCore.screen.randomInRange(4, 7);
			actorStats[0].maxMp += GameCore.screen.randomInRange(2, 5);
			player.statPoints += 4;
			player.skillPoints++;
			actorStats[0].hp = actorStats[0].maxHp;
			actorStats[0].mp = actorStats[0].maxMp;
			if (14 == GameCore.screenId) {
				setState(0, 2);
				GameCore.battleState.queueMenu(4);
			}
		}
	}

	/**
	 * Places a drop in the first empty of the ten slots, or does nothing when all are in use. The
	 * icon sits 7 px above the given y, and the drop starts in state 1 with age 0.
	 */
	private void dropItem(int x, int y, int kind, int id, int sub) {
		for (int slot = 0; slot < 10; slot++) {
			if (GameCore.screen.unsignedShortAt(drops[slot].slots, 0) == 0) {
				drops[slot].count = x;
				drops[slot].capacity = y - 7;
				drops[slot].slots[0] = (short) 1;
				drops[slot].slots[1] = (short) kind;
				drops[slot].slots[2] = (short) id;
				drops[slot].slots[3] = (short) sub;
				drops[slot].selected = 0;
				return;
			}
		}
	}

	/**
	 * Empties a drop slot. A new zeroed slots array sets state 0, which is what makes the slot
	 * free.
	 */
	final void clearDrop(int slot) {
		drops[slot].count = 0;
		drops[slot].capacity = 0;
		drops[slot].slots = new short[4];
		drops[slot].selected = 0;
	}

	/**
	 * Draws drops on screen. Fresh drops show every tick, while blinking drops show only while bit
	 * 1 of battleState.turnCount is set. Gold uses image 0 of bank 11. Consumables use the icon in
	 * consumableEffects, and equipment uses its category base plus its material's icon column.
	 */
	final void drawDrops() {
		for (int slot = 0; slot < 10; slot++) {
			int dropState;
			// Drops about to vanish blink
			if ((dropState = GameCore.screen.unsignedShortAt(drops[slot].slots, 0)) != 0
					&& isOnScreen(drops[slot].capacity - 7, drops[slot].capacity + 7, drops[slot].count - 7, drops[slot].count + 7)
					&& (1 == dropState || (GameCore.battleState.turnCount >> 1) % 2 != 0)) {
				int id = GameCore.screen.unsignedShortAt(drops[slot].slots, 2);
				switch (GameCore.screen.unsignedShortAt(drops[slot].slots, 1)) {
				case 1:
					GameScreen.drawImageAt(GameCore.screen.imageCache[11][0], drops[slot].count, drops[slot].capacity, 0,
							GameCore.screen.getTable(11, 0));
					break;
				case 2:
					GameScreen.drawImageAt(GameCore.screen.imageCache[11][GameCore.screen.unsignedShortAt(GameItemData.consumableEffects[id], 0)],
							drops[slot].count, drops[slot].capacity, 0,
							GameCore.screen.getTable(11, GameCore.screen.unsignedShortAt(GameItemData.consumableEffects[id], 0)));
					break;
				case 3:
					GameScreen.drawImageAt(
							GameCore.screen.imageCache[11][GameCore.mapData.categoryIconBase[id] + GameCore.screen
									.unsignedShortAt(GameItemData.equipmentMaterials[id][GameCore.screen.unsignedShortAt(drops[slot].slots, 3)], 2)],
							drops[slot].count, drops[slot].capacity, 0,
							GameCore.screen.getTable(11, GameCore.mapData.categoryIconBase[id] + GameCore.screen
									.unsignedShortAt(GameItemData.equipmentMaterials[id][GameCore.screen.unsignedShortAt(drops[slot].slots, 3)], 2)));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Ages drops: state 1 becomes blinking state 2 after 130 ticks, and state 2 is removed 65
	 * ticks later. An on-screen drop whose 15 x 15 box overlaps the player's box is then picked
	 * up.
	 */
	final void updateDrops() {
		int[] area = new int[4];
		for (int slot = 0; slot < 10; slot++) {
			int dropState;
			if ((dropState = GameCore.screen.unsignedShortAt(drops[slot].slots, 0)) != 0) {
				drops[slot].selected++;
				// Drops start blinking after 130 ticks and vanish 65 ticks later
				if (1 == dropState) {
					if (drops[slot].selected >= 130) {
						drops[slot].slots[0] = (short) 2;
						drops[slot].selected = 0;
					}
				} else if (2 == dropState && drops[slot].selected >= 65) {
					clearDrop(slot);
					continue;
				}
				if (isOnScreen(drops[slot].capacity - 7, drops[slot].capacity + 7, drops[slot].count - 7, drops[slot].count + 7)) {
					area[0] = drops[slot].capacity - 7;
					area[1] = drops[slot].capacity + 7;
					area[2] = drops[slot].count - 7;
					area[3] = drops[slot].count + 7;
					if (rectsOverlap(area, actors[0].defenseStats, 0)) {
						int picked = 0;
						int id = GameCore.screen.unsignedShortAt(drops[slot].slots, 2);
						int sub = GameCore.screen.unsignedShortAt(drops[slot].slots, 3);
						switch (GameCore.screen.unsignedShortAt(drops[slot].slots, 1)) {
						case 1: {
							int gold;
							// Gold amounts are stored split as amount / 255 and amount % 255 by
							// applyDamage. Here they are rebuilt as high * 255 + low, so 300
							// becomes 1 and 45 and then 255 + 45 = 300.
							GameMenu.addGold(gold = GameCore.screen.unsignedShortAt(drops[slot].slots, 2) * 255
									+ GameCore.screen.unsignedShortAt(drops[slot].slots, 3));
							message = new StringBuffer(String.valueOf(gold)).append("\u91d1").toString();
							picked = 1;
							break;
						}
						case 2:
							message = Renderer2.concatReversed("", GameItemData.consumableNames[id]);
							// Consumables and equipment stay on the ground when battleState
							// refuses them, for example because the inventory is full.
							if (GameCore.battleState.addItem(id, sub)) {
								picked = 1;
							}
							break;
						case 3:
							if (GameCore.battleState.addMonster(id, sub)) {
								message = Renderer2.concatReversed("",
										GameItemData.equipmentNames[id][GameCore.screen.unsignedShortAt(GameItemData.equipmentMaterials[id][sub], 2)]);
								picked = 1;
							}
							break;
						default:
							break;
						}
						if (picked != 0) {
							GameCore.battleState.pushMessage(message, 13);
							clearDrop(slot);
							GameCore.battleState.queueMenu(4);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws every active effect by kind, then ages it and frees it at the end of its lifetime.
	 * Kinds 1 and 2 are the dash dust, 5 to 8 damage numbers, 9 a critical, 11 the status 3 clear,
	 * 12 the level 3 shot impact and 13 the zero-damage marker.
	 */
	final void drawEffects() {
		for (int slot = 0; slot < 20; slot++) {
			drawn: {
				switch (effectSlots[slot].mapId) {
				case 1:
				case 2:
					// Dust picks its image by age from 29 and its mirror mode by kind. The 3/4
					// pair below works the same way from image 25.
					if (GameCore.screen.imageCache[8][29 + effectSlots[slot].cameraX] == null) {
						GameCore.screen.imageCache[8][29 + effectSlots[slot].cameraX] = GameCore.loadImage(new StringBuffer(
								"/img/ImgEtcEffect[").append(29 + effectSlots[slot].cameraX).append("].png").toString());
					}
					GameScreen.drawImageAt(GameCore.screen.imageCache[8][29 + effectSlots[slot].cameraX], effectSlots[slot].seed,
							effectSlots[slot].playerX, effectSlots[slot].mapId == 1 ? 0 : 2,
							GameCore.screen.getTable(8, 29 + effectSlots[slot].cameraX));
					break drawn;
				case 3:
				case 4:
					if (GameCore.screen.imageCache[8][25 + effectSlots[slot].cameraX] == null) {
						GameCore.screen.imageCache[8][25 + effectSlots[slot].cameraX] = GameCore.loadImage(new StringBuffer(
								"/img/ImgEtcEffect[").append(25 + effectSlots[slot].cameraX).append("].png").toString());
					}
					GameScreen.drawImageAt(GameCore.screen.imageCache[8][25 + effectSlots[slot].cameraX], effectSlots[slot].seed,
							effectSlots[slot].playerX, effectSlots[slot].mapId == 3 ? 0 : 1,
							GameCore.screen.getTable(8, 25 + effectSlots[slot].cameraX));
					break drawn;
				case 5:
				case 6:
					switch (effectSlots[slot].cameraX) {
					case 0:
						if (GameCore.screen.imageCache[8][98] == null) {
							GameCore.screen.imageCache[8][98] = GameCore.loadImage("/img/ImgEtcEffect[98].png");
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[8][98], effectSlots[slot].seed, effectSlots[slot].playerX, 0,
								GameCore.screen.getTable(8, 98));
						// Image 98 gets random sparkles (90 and 112) only while no dash is
						// running.
						if (GameCore.battleState.actionStep == 0) {
							if (GameCore.screen.randomInRange(0, 2) > 0) {
								if (GameCore.screen.imageCache[8][90] == null) {
									GameCore.screen.imageCache[8][90] = GameCore.loadImage("/img/ImgEtcEffect[90].png");
								}
								GameScreen.drawImageAt(GameCore.screen.imageCache[8][90], effectSlots[slot].seed, effectSlots[slot].playerX,
										GameCore.screen.randomInRange(0, 2) == 0 ? 0 : 1, GameCore.screen.getTable(8, 90));
							}
							if (GameCore.screen.randomInRange(0, 4) == 0) {
								if (GameCore.screen.imageCache[8][112] == null) {
									GameCore.screen.imageCache[8][112] = GameCore.loadImage("/img/ImgEtcEffect[112].png");
								}
								GameScreen.drawImageAt(GameCore.screen.imageCache[8][112], effectSlots[slot].seed, effectSlots[slot].playerX,
										0, GameCore.screen.getTable(8, 112));
							}
						}
						break;
					case 1:
					case 2:
						if (GameCore.screen.imageCache[8][99] == null) {
							GameCore.screen.imageCache[8][99] = GameCore.loadImage("/img/ImgEtcEffect[99].png");
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[8][99], effectSlots[slot].seed, effectSlots[slot].playerX, 0,
								GameCore.screen.getTable(8, 99));
						break;
					default:
						break;
					}
					break;
				case 7:
				// Kinds 7 and 8 draw no image and go straight to the number drawn after the
				// switch.
				case 8:
					break;
				case 9:
					if (effectSlots[slot].cameraX < 3) {
						if (GameCore.screen.imageCache[8][145 + effectSlots[slot].cameraX] == null) {
							GameCore.screen.imageCache[8][145 + effectSlots[slot].cameraX] = GameCore.loadImage(new StringBuffer(
									"/img/ImgEtcEffect[").append(145 + effectSlots[slot].cameraX).append("].png").toString());
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[8][145 + effectSlots[slot].cameraX], effectSlots[slot].seed,
								effectSlots[slot].playerX, 0, GameCore.screen.getTable(8, 145 + effectSlots[slot].cameraX));
					}
					// Critical numbers rise 8 px per tick. The x is moved by half the width of the
					// extra digits at 13 px each, so "123" moves 13 px.
					if (effectSlots[slot].playerY > 0) {
						message = Renderer2.appendInt("", effectSlots[slot].playerY);
						Renderer.drawIconString(message, effectSlots[slot].seed + ((message.length() - 1) * 13 >> 1),
								effectSlots[slot].playerX - (effectSlots[slot].cameraX << 3), 1, true);
					}
					break drawn;
				case 10:
					if (GameCore.screen.imageCache[8][67 + effectSlots[slot].cameraX % 2] == null) {
						GameCore.screen.imageCache[8][67 + effectSlots[slot].cameraX % 2] = GameCore.loadImage(new StringBuffer(
								"/img/ImgEtcEffect[").append(67 + effectSlots[slot].cameraX % 2).append("].png").toString());
					}
					GameScreen.drawImageAt(GameCore.screen.imageCache[8][67 + effectSlots[slot].cameraX % 2], effectSlots[slot].seed,
							effectSlots[slot].playerX, 0, GameCore.screen.getTable(8, 67 + effectSlots[slot].cameraX % 2));
					break drawn;
				case 11:
					if (GameCore.screen.imageCache[8][37 + (effectSlots[slot].cameraX - 1)] == null) {
						GameCore.screen.imageCache[8][37 + (effectSlots[slot].cameraX - 1)] = GameCore.loadImage(new StringBuffer(
								"/img/ImgEtcEffect[").append(37 + (effectSlots[slot].cameraX - 1)).append("].png").toString());
					}
					// Kind 11 shows images 37 onward from age 1 up to the last tick before its
					// lifetime ends.
					if (effectSlots[slot].cameraX > 0 && effectSlots[slot].cameraX < effectSlots[slot].cameraY) {
						GameScreen.drawImageAt(GameCore.screen.imageCache[8][37 + (effectSlots[slot].cameraX - 1)],
								effectSlots[slot].seed, effectSlots[slot].playerX, 0,
								GameCore.screen.getTable(8, 37 + (effectSlots[slot].cameraX - 1)));
					}
					break drawn;
				case 12:
					drawSpriteFrame(3, effectSlots[slot].cameraX % 2, effectSlots[slot].seed, effectSlots[slot].playerX - 13, 576,
							false, false, true);
					break drawn;
				case 13:
					if (GameCore.screen.imageCache[8][144] == null) {
						GameCore.screen.imageCache[8][144] = GameCore.loadImage("/img/ImgEtcEffect[144].png");
					}
					GameScreen.drawImageAt(GameCore.screen.imageCache[8][144], effectSlots[slot].seed,
							effectSlots[slot].playerX - (effectSlots[slot].cameraX << 3), 0, GameCore.screen.getTable(8, 144));
					break drawn;
				default:
					break drawn;
				}
				// Damage numbers rise while the effect plays
				if (effectSlots[slot].playerY > 0) {
					message = Renderer2.appendInt("", effectSlots[slot].playerY);
					// Kinds 5 to 8 print their number. (kind - 5) % 2 chooses the digit style: 0
					// for the player side (5, 7) and 1 for monsters (6, 8).
					Renderer.drawIconString(message, effectSlots[slot].seed + ((message.length() - 1) * 13 >> 1),
							effectSlots[slot].playerX - (effectSlots[slot].cameraX << 3), (effectSlots[slot].mapId - 5) % 2, true);
				}
			}
			// Freed slots get mapId 0, which addEffect looks for, and position and value -1.
			if (effectSlots[slot].mapId > 0) {
				effectSlots[slot].cameraX++;
				if (effectSlots[slot].cameraX >= effectSlots[slot].cameraY) {
					effectSlots[slot].mapId = 0;
					effectSlots[slot].seed = -1;
					effectSlots[slot].playerX = -1;
					effectSlots[slot].playerY = -1;
					effectSlots[slot].cameraX = 0;
					effectSlots[slot].cameraY = 0;
				}
			}
		}
	}

	/**
	 * Fills the first free of the 35 projectile slots and does nothing when all are busy. Kinds up
	 * to 6 belong to the player and the rest to monsters. The hit box half sizes come from
	 * targetSizes[kind] and the age starts at 0.
	 */
	final void addProjectile(int kind, int x, int y, int dx, int dy, int level, int power) {
		for (int slot = 0; slot < 35; slot++) {
			if (GameCore.screen.unsignedShortAt(projectiles[slot].frames, 0) == 0) {
				if (kind <= 6) {
					projectiles[slot].frames[0] = (short) 1;
				} else {
					projectiles[slot].frames[0] = (short) 2;
				}
				projectiles[slot].frames[1] = (short) kind;
				projectiles[slot].speed = x;
				projectiles[slot].hp = y;
				projectiles[slot].frames[2] = (short) dx;
				projectiles[slot].frames[3] = (short) dy;
				switch (kind) {
				case 1:
				case 2:
				case 4:
				case 5:
					// Player shots 1, 2, 4 and 5 take the player's facing, and each new shot
					// resets the pierce count.
					projectiles[slot].frames[4] = (short) actors[0].inventory[0];
					pierceCount = 0;
					break;
				case 3:
					projectiles[slot].frames[4] = (short) directionOf(dx, dy);
					break;
				case 6:
				case 18:
					projectiles[slot].frames[4] = (short) dy;
					break;
				case 7:
					// Kind 7 takes 1, 0 or -1 from whether its vertical speed beats its horizontal
					// speed by 5 or more. The image offset in drawProjectiles depends on it.
					projectiles[slot].frames[4] = (short) Renderer2.sign((Renderer2.abs(dy) - Renderer2.abs(dx)) / 5);
					break;
				case 16:
					projectiles[slot].frames[4] = (short) directionOf(dx, dy);
					break;
				default:
					// Any other kind faces 1 when moving right and 0 otherwise.
					projectiles[slot].frames[4] = (short) (dx > 0 ? 1 : 0);
					break;
				}
				projectiles[slot].frames[5] = (short) level;
				projectiles[slot].maxHp = power;
				projectiles[slot].atk = GameCore.screen.unsignedShortAt(GameTables.targetSizes[kind], 0);
				projectiles[slot].def = GameCore.screen.unsignedShortAt(GameTables.targetSizes[kind], 1);
				projectiles[slot].spd = 0;
				return;
			}
		}
	}

	/**
	 * Maps a velocity's signs to a direction code with y growing downward: 1 up, 2 down, 3 left, 4
	 * right, 5 up-left, 6 down-left, 7 up-right, 8 down-right, and 0 for no motion. These match
	 * the startMove codes.
	 */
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
	 * Frees projectiles by giving them an all-zero frames array. Kind 19 is kept unless all is
	 * true.
	 */
	final void clearProjectiles(boolean all) {
		for (int slot = 0; slot < 35; slot++) {
			if (all || !isPersistent(GameCore.screen.unsignedShortAt(projectiles[slot].frames, 1))) {
				projectiles[slot].frames = new short[6];
			}
		}
	}

	/**
	 * Draws each live projectile whose box touches the view. Kind 19 is drawn only in mode 1. The
	 * kind selects an animation row or image set, and the age (spd) selects the frame.
	 */
	final void drawProjectiles() {
		for (int slot = 0; slot < 35; slot++) {
			int kind = GameCore.screen.unsignedShortAt(projectiles[slot].frames, 1);
			if ((1 == mode || !isPersistent(kind)) && GameCore.screen.unsignedShortAt(projectiles[slot].frames, 0) > 0) {
				int dx = Renderer2.shortAt(projectiles[slot].frames, 2);
				int dy = Renderer2.shortAt(projectiles[slot].frames, 3);
				int dir = Renderer2.shortAt(projectiles[slot].frames, 4);
				if (isOnScreen(projectiles[slot].hp - projectiles[slot].def,
						projectiles[slot].hp + projectiles[slot].def,
						projectiles[slot].speed - projectiles[slot].atk,
						projectiles[slot].speed + projectiles[slot].atk)) {
					switch (kind) {
					case 1:
						drawSpriteFrame(3, projectiles[slot].spd % 2, projectiles[slot].speed, projectiles[slot].hp,
								(169 + Renderer2.min(2, dir - 1)) * 3, dir == 3, false, true);
						break;
					case 2:
						if (GameCore.screen.imageCache[8][dir + 113] == null) {
							GameCore.screen.imageCache[8][dir + 113] = GameCore.loadImage(new StringBuffer("/img/ImgEtcEffect[")
									.append(dir + 113).append("].png").toString());
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[8][dir + 113], projectiles[slot].speed, projectiles[slot].hp, 0,
								GameCore.screen.getTable(8, dir + 113));
						break;
					case 3:
						drawSpriteFrame(3, projectiles[slot].spd % 2, projectiles[slot].speed, projectiles[slot].hp,
								(186 + Renderer2.min(2, dir - 1)) * 3, dir == 3, false, true);
						break;
					case 4:
						drawSpriteFrame(3, actors[0].gold, projectiles[slot].speed, projectiles[slot].hp, 570, false, false, true);
						break;
					case 5:
					case 17:
						// Kinds 5 and 17 end once their age reaches the length of row 189
						// (animationInfo[569]), the row they draw.
						if (projectiles[slot].spd >= animationInfo[569]) {
							projectiles[slot].frames = new short[6];
							break;
						}
						drawSpriteFrame(3, projectiles[slot].spd, projectiles[slot].speed, projectiles[slot].hp, 567, false, true,
								true);
						break;
					case 6:
					case 18: {
						int look;
						switch (GameCore.screen.unsignedShortAt(projectiles[slot].frames, 5)) {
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
						drawSpriteFrame(3, projectiles[slot].spd % 2, projectiles[slot].speed, projectiles[slot].hp, look * 3,
								false, false, true);
						break;
					}
					case 7:
						if (GameCore.screen.imageCache[6][dir + 98] == null) {
							GameCore.screen.imageCache[6][dir + 98] = GameCore.loadImage(new StringBuffer("/img/ImgMonNormal[")
									.append(dir + 98).append("].png").toString());
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[6][dir + 98], projectiles[slot].speed, projectiles[slot].hp,
								Renderer2.sign(dx) == Renderer2.sign(dy) ? 2 : 0, GameCore.screen.getTable(6, dir + 98));
						break;
					case 8:
						if (GameCore.screen.imageCache[8][104 + projectiles[slot].spd % 2] == null) {
							GameCore.screen.imageCache[8][104 + projectiles[slot].spd % 2] = GameCore.loadImage(new StringBuffer(
									"/img/ImgEtcEffect[").append(104 + projectiles[slot].spd % 2).append("].png").toString());
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[8][104 + projectiles[slot].spd % 2], projectiles[slot].speed,
								projectiles[slot].hp, dir, GameCore.screen.getTable(8, 104 + projectiles[slot].spd % 2));
						break;
					case 9:
						if (GameCore.screen.imageCache[6][50 + projectiles[slot].spd % 2] == null) {
							GameCore.screen.imageCache[6][50 + projectiles[slot].spd % 2] = GameCore.loadImage(new StringBuffer(
									"/img/ImgMonNormal[").append(50 + projectiles[slot].spd % 2).append("].png").toString());
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[6][50 + projectiles[slot].spd % 2], projectiles[slot].speed,
								projectiles[slot].hp, dir, GameCore.screen.getTable(6, 50 + projectiles[slot].spd % 2));
						break;
					case 10:
						if (GameCore.screen.imageCache[6][106] == null) {
							GameCore.screen.imageCache[6][106] = GameCore.loadImage("/img/ImgMonNormal[106].png");
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[6][106], projectiles[slot].speed, projectiles[slot].hp, 0,
								GameCore.screen.getTable(6, 106));
						break;
					case 11:
						if (GameCore.screen.imageCache[6][107] == null) {
							GameCore.screen.imageCache[6][107] = GameCore.loadImage("/img/ImgMonNormal[107].png");
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[6][107], projectiles[slot].speed, projectiles[slot].hp, 0,
								GameCore.screen.getTable(6, 107));
						// dx holds the fall delay and dy the fall speed
						if (projectiles[slot].spd >= dx) {
							switch (projectiles[slot].spd - dx) {
							case 0:
								if (GameCore.screen.imageCache[6][111] == null) {
									GameCore.screen.imageCache[6][111] = GameCore.loadImage("/img/ImgMonNormal[111].png");
								}
								if (GameCore.screen.imageCache[6][112] == null) {
									GameCore.screen.imageCache[6][112] = GameCore.loadImage("/img/ImgMonNormal[112].png");
								}
								GameScreen.drawImageAt(GameCore.screen.imageCache[6][112], projectiles[slot].speed, projectiles[slot].hp, 0,
										GameCore.screen.getTable(6, 112));
								GameScreen.drawImageAt(GameCore.screen.imageCache[6][111], projectiles[slot].speed, projectiles[slot].hp, 0,
										GameCore.screen.getTable(6, 111));
								continue;
							case 1:
								if (GameCore.screen.imageCache[6][111] == null) {
									GameCore.screen.imageCache[6][111] = GameCore.loadImage("/img/ImgMonNormal[111].png");
								}
								if (GameCore.screen.imageCache[6][113] == null) {
									GameCore.screen.imageCache[6][113] = GameCore.loadImage("/img/ImgMonNormal[113].png");
								}
								GameScreen.drawImageAt(GameCore.screen.imageCache[6][113], projectiles[slot].speed, projectiles[slot].hp, 0,
										GameCore.screen.getTable(6, 113));
								GameScreen.drawImageAt(GameCore.screen.imageCache[6][111], projectiles[slot].speed, projectiles[slot].hp - 6,
										0, GameCore.screen.getTable(6, 111));
								continue;
							case 2:
								if (GameCore.screen.imageCache[6][111] == null) {
									GameCore.screen.imageCache[6][111] = GameCore.loadImage("/img/ImgMonNormal[111].png");
								}
								GameScreen.drawImageAt(GameCore.screen.imageCache[6][111], projectiles[slot].speed, projectiles[slot].hp - 8,
										0, GameCore.screen.getTable(6, 111));
								continue;
							case 3:
							case 4:
								if (GameCore.screen.imageCache[6][110] == null) {
									GameCore.screen.imageCache[6][110] = GameCore.loadImage("/img/ImgMonNormal[110].png");
								}
								GameScreen.drawImageAt(GameCore.screen.imageCache[6][110], projectiles[slot].speed, projectiles[slot].hp, 0,
										GameCore.screen.getTable(6, 110));
								continue;
							default:
								projectiles[slot].frames = new short[6];
								continue;
							}
						}
						if (GameCore.screen.imageCache[6][111] == null) {
							GameCore.screen.imageCache[6][111] = GameCore.loadImage("/img/ImgMonNormal[111].png");
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[6][111], projectiles[slot].speed,
								projectiles[slot].hp + (dx - projectiles[slot].spd) * dy, 0, GameCore.screen.getTable(6, 111));
						break;
					case 12:
						if (GameCore.screen.imageCache[6][107] == null) {
							GameCore.screen.imageCache[6][107] = GameCore.loadImage("/img/ImgMonNormal[107].png");
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[6][107], projectiles[slot].speed, projectiles[slot].hp + 7, 0,
								GameCore.screen.getTable(6, 107));
						// Kind 12 shows image 25 on its first tick and then alternates images 23
						// and 24. It expires at age 130.
						if (projectiles[slot].spd == 0) {
							if (GameCore.screen.imageCache[6][25] == null) {
								GameCore.screen.imageCache[6][25] = GameCore.loadImage("/img/ImgMonNormal[25].png");
							}
							GameScreen.drawImageAt(GameCore.screen.imageCache[6][25], projectiles[slot].speed, projectiles[slot].hp, dir,
									GameCore.screen.getTable(6, 25));
						} else {
							if (GameCore.screen.imageCache[6][23 + projectiles[slot].spd % 2] == null) {
								GameCore.screen.imageCache[6][23 + projectiles[slot].spd % 2] = GameCore.loadImage(new StringBuffer(
										"/img/ImgMonNormal[").append(23 + projectiles[slot].spd % 2).append("].png").toString());
							}
							GameScreen.drawImageAt(GameCore.screen.imageCache[6][23 + projectiles[slot].spd % 2], projectiles[slot].speed,
									projectiles[slot].hp - 2, 0, GameCore.screen.getTable(6, 23 + projectiles[slot].spd % 2));
						}
						if (projectiles[slot].spd >= 130) {
							projectiles[slot].frames = new short[6];
						}
						break;
					case 13:
						if (GameCore.screen.imageCache[6][78 + projectiles[slot].spd % 2] == null) {
							GameCore.screen.imageCache[6][78 + projectiles[slot].spd % 2] = GameCore.loadImage(new StringBuffer(
									"/img/ImgMonNormal[").append(78 + projectiles[slot].spd % 2).append("].png").toString());
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[6][78 + projectiles[slot].spd % 2], projectiles[slot].speed,
								projectiles[slot].hp, 0, GameCore.screen.getTable(6, 78 + projectiles[slot].spd % 2));
						// Kind 13 lasts 35 ticks and kind 14 lasts 12. Kind 14 adds two frames
						// high above it at ages 10 and 11.
						if (projectiles[slot].spd >= 35) {
							projectiles[slot].frames = new short[6];
						}
						break;
					case 14:
						if (GameCore.screen.imageCache[8][65] == null) {
							GameCore.screen.imageCache[8][65] = GameCore.loadImage("/img/ImgEtcEffect[65].png");
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[8][65], projectiles[slot].speed, projectiles[slot].hp, 0,
								GameCore.screen.getTable(8, 65));
						switch (projectiles[slot].spd) {
						case 10:
							if (GameCore.screen.imageCache[8][63] == null) {
								GameCore.screen.imageCache[8][63] = GameCore.loadImage("/img/ImgEtcEffect[63].png");
							}
							GameScreen.drawImageAt(GameCore.screen.imageCache[8][63], projectiles[slot].speed, projectiles[slot].hp - 67, 0,
									GameCore.screen.getTable(8, 63));
							continue;
						case 11:
							if (GameCore.screen.imageCache[8][64] == null) {
								GameCore.screen.imageCache[8][64] = GameCore.loadImage("/img/ImgEtcEffect[64].png");
							}
							GameScreen.drawImageAt(GameCore.screen.imageCache[8][64], projectiles[slot].speed, projectiles[slot].hp - 68, 0,
									GameCore.screen.getTable(8, 64));
							continue;
						default:
							if (projectiles[slot].spd >= 12) {
								projectiles[slot].frames = new short[6];
							}
							continue;
						}
					case 15:
						if (GameCore.screen.imageCache[6][107] == null) {
							GameCore.screen.imageCache[6][107] = GameCore.loadImage("/img/ImgMonNormal[107].png");
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[6][107], projectiles[slot].speed, projectiles[slot].hp, 0,
								GameCore.screen.getTable(6, 107));
						// Kind 15 falls like kind 11 but uses images 71 and 72, and then impact
						// images 71, 67 and 68.
						if (projectiles[slot].spd >= dx) {
							switch (projectiles[slot].spd - dx) {
							case 0:
								if (GameCore.screen.imageCache[6][71 + projectiles[slot].spd % 2] == null) {
									GameCore.screen.imageCache[6][71 + projectiles[slot].spd % 2] = GameCore.loadImage(new StringBuffer(
											"/img/ImgMonNormal[").append(71 + projectiles[slot].spd % 2).append("].png")
											.toString());
								}
								GameScreen.drawImageAt(GameCore.screen.imageCache[6][71 + projectiles[slot].spd % 2],
										projectiles[slot].speed, projectiles[slot].hp + (dx - projectiles[slot].spd) * dy, 0,
										GameCore.screen.getTable(6, 71 + projectiles[slot].spd % 2));
								continue;
							case 1:
								if (GameCore.screen.imageCache[6][71] == null) {
									GameCore.screen.imageCache[6][71] = GameCore.loadImage("/img/ImgMonNormal[71].png");
								}
								GameScreen.drawImageAt(GameCore.screen.imageCache[6][71], projectiles[slot].speed, projectiles[slot].hp - 3,
										0, GameCore.screen.getTable(6, 71));
								continue;
							case 2:
								if (GameCore.screen.imageCache[8][67] == null) {
									GameCore.screen.imageCache[8][67] = GameCore.loadImage("/img/ImgEtcEffect[67].png");
								}
								GameScreen.drawImageAt(GameCore.screen.imageCache[8][67], projectiles[slot].speed, projectiles[slot].hp - 6,
										0, GameCore.screen.getTable(8, 67));
								continue;
							case 3:
								if (GameCore.screen.imageCache[8][68] == null) {
									GameCore.screen.imageCache[8][68] = GameCore.loadImage("/img/ImgEtcEffect[68].png");
								}
								GameScreen.drawImageAt(GameCore.screen.imageCache[8][68], projectiles[slot].speed, projectiles[slot].hp - 8,
										0, GameCore.screen.getTable(8, 68));
								continue;
							default:
								projectiles[slot].frames = new short[6];
								continue;
							}
						}
						if (GameCore.screen.imageCache[6][71 + projectiles[slot].spd % 2] == null) {
							GameCore.screen.imageCache[6][71 + projectiles[slot].spd % 2] = GameCore.loadImage(new StringBuffer(
									"/img/ImgMonNormal[").append(71 + projectiles[slot].spd % 2).append("].png").toString());
						}
						GameScreen.drawImageAt(GameCore.screen.imageCache[6][71 + projectiles[slot].spd % 2], projectiles[slot].speed,
								projectiles[slot].hp + (dx - projectiles[slot].spd) * dy, 0,
								GameCore.screen.getTable(6, 71 + projectiles[slot].spd % 2));
						break;
					case 16:
						// Kind 16 uses the straight row for directions 1 to 4. Diagonals use rows
						// 195 and 196, and 7 and 8 are mirrored.
						if (dir <= 4) {
							drawSpriteFrame(3, projectiles[slot].spd % 2, projectiles[slot].speed, projectiles[slot].hp,
									(186 + Renderer2.min(2, dir - 1)) * 3, dir == 3, false, true);
							break;
						}
						drawSpriteFrame(3, projectiles[slot].spd % 2, projectiles[slot].speed, projectiles[slot].hp,
								(195 + (dir - 5) % 2) * 3, dir >= 7, false, true);
						break;
					case 19:
						drawSpriteFrame(3, projectiles[slot].spd % 2, projectiles[slot].speed, projectiles[slot].hp, 654, false,
								false, true);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Advances each live projectile: steering, orbiting and the boss hand's path, hit checks and
	 * motion, and ageing. Nothing runs while skill 2, 5 or 6 is in progress, so projectiles freeze
	 * during those skills.
	 */
	final void updateProjectiles() {
		int stopX = 0;
		int stopY = 0;
		if (2 != this.player.hpDeltas[0] && 6 != this.player.hpDeltas[0] && 5 != this.player.hpDeltas[0]) {
			for (int slot = 0; slot < 35; slot++) {
				int kind = GameCore.screen.unsignedShortAt(projectiles[slot].frames, 1);
				if ((1 == mode || !isPersistent(kind)) && GameCore.screen.unsignedShortAt(projectiles[slot].frames, 0) > 0) {
					int dx = Renderer2.shortAt(projectiles[slot].frames, 2);
					int dy = Renderer2.shortAt(projectiles[slot].frames, 3);
					if (isOnScreen(projectiles[slot].hp - projectiles[slot].def,
							projectiles[slot].hp + projectiles[slot].def,
							projectiles[slot].speed - projectiles[slot].atk,
							projectiles[slot].speed + projectiles[slot].atk)) {
						switch (kind) {
						case 5:
						case 17:
							// Kinds 5 and 17 strike once at age 3, kinds 11 and 15 on landing tick
							// dx, and kind 14 at age 11. The general hit check below skips these
							// kinds.
							if (3 == projectiles[slot].spd) {
								checkProjectileHit(slot);
							}
							break;
						case 11:
							if (projectiles[slot].spd - dx == 0) {
								checkProjectileHit(slot);
							}
							break;
						case 12:
							// Creep one pixel per tick toward the target
							if (projectiles[slot].spd != 0) {
								if (projectiles[slot].speed > actors[targetSlot].attackStats[0]) {
									projectiles[slot].speed--;
								} else if (projectiles[slot].speed < actors[targetSlot].attackStats[0]) {
									projectiles[slot].speed++;
								}
								if (projectiles[slot].hp > actors[targetSlot].attackStats[1]) {
									projectiles[slot].hp--;
									break;
								}
								if (projectiles[slot].hp < actors[targetSlot].attackStats[1]) {
									projectiles[slot].hp++;
								}
							}
							break;
						case 13:
							// Steer toward the target, speed capped at 10
							if (projectiles[slot].speed < actors[targetSlot].attackStats[0]) {
								if (dx < 10) {
									projectiles[slot].frames[2] = (short) (dx + 1);
								}
							} else if (dx > -10) {
								projectiles[slot].frames[2] = (short) (dx - 1);
							}
							if (projectiles[slot].hp < actors[targetSlot].attackStats[1]) {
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
							if (11 == projectiles[slot].spd) {
								checkProjectileHit(slot);
							}
							break;
						case 15:
							// This draw runs during the update pass, besides the one in
							// drawProjectiles.
							GameScreen.drawImageAt(GameCore.screen.imageCache[6][107], projectiles[slot].speed, projectiles[slot].hp, 0,
									GameCore.screen.getTable(6, 107));
							if (projectiles[slot].spd - dx == 0) {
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
						projectiles[slot].speed = orbitCenter[0] + (GameCore.cos(angles[slot - firstOrb]) * dx << 1) / 100;
						projectiles[slot].hp = orbitCenter[1] + (GameCore.sin(angles[slot - firstOrb]) * dx << 1) / 100;
						angles[slot - firstOrb] = (angles[slot - firstOrb] + 15) % 360;
						dx += 5;
						projectiles[slot].frames[2] = (short) dx;
						if (6 == kind && projectiles[slot].spd >= 30 || 18 == kind && projectiles[slot].spd >= 30) {
							projectiles[slot].frames = new short[6];
						}
						break;
					}
					case 19: {
						// Boss hand: fly to the goal, wait, then return to the boss
						int goalX = GameTables.counters[1];
						int goalY = GameTables.counters[2];
						int curX = projectiles[slot].speed;
						int curY = projectiles[slot].hp;
						int arrived = 0;
						// Arrival means the remaining distance on an axis is shorter than one
						// step, or the goal has been passed on the axis of travel.
						if (dx < 0) {
							if (Renderer2.abs(curX - goalX) < Renderer2.abs(dx) || curX <= goalX) {
								arrived = 1;
							}
						} else if (dx > 0 && (Renderer2.abs(curX - goalX) < Renderer2.abs(dx) || curX >= goalX)) {
							arrived = 1;
						}
						if (dy < 0) {
							if (Renderer2.abs(curY - goalY) < Renderer2.abs(dy) || curY <= goalY) {
								arrived = 1;
							}
						} else if (dy > 0 && (Renderer2.abs(curY - goalY) < Renderer2.abs(dy) || curY >= goalY)) {
							arrived = 1;
						}
						if (goalX == curX && goalY == curY) {
							arrived = 1;
						}
						if (arrived != 0) {
							projectiles[slot].speed = GameTables.counters[1];
							projectiles[slot].hp = GameTables.counters[2];
							switch (GameTables.counters[0]) {
							case 0:
								GameTables.counters[0] = 1;
								dx = 0;
								dy = 0;
								projectiles[slot].spd %= 2;
								break;
							case 1:
								// After waiting at least five ticks the hand heads back to a point
								// offset from the boss in slot 2, mirrored by the boss's facing.
								if (projectiles[slot].spd >= 5) {
									GameTables.counters[0] = 2;
									GameTables.counters[1] = actors[2].attackStats[0]
											+ Renderer2.shortAt(GameTables.buffModifiers[actors[2].inventory[1] - 1], 0)
													* (3 == actors[2].inventory[0] ? 1 : -1);
									GameTables.counters[2] = actors[2].attackStats[1]
											+ Renderer2.shortAt(GameTables.buffModifiers[actors[2].inventory[1] - 1], 1);
								}
								break;
							case 2:
								// Back at the boss, the hand is removed, a charge cycle is
								// counted, and the boss returns to idle with no wait.
								counters[0] = 0;
								counters[1]++;
								setState(2, 8);
								actors[2].y = 0;
								projectiles[slot].frames = new short[6];
								break;
							default:
								break;
							}
						} else {
							if (1 == GameTables.counters[0]) {
								stopX = projectiles[slot].speed;
								stopY = projectiles[slot].hp;
							}
							if (GameTables.counters[0] == 0 || 2 == GameTables.counters[0]) {
								if (2 == GameTables.counters[0]) {
									GameTables.counters[1] = actors[2].attackStats[0]
											+ Renderer2.shortAt(GameTables.buffModifiers[actors[2].inventory[1] - 1], 0)
													* (3 == actors[2].inventory[0] ? 1 : -1);
									GameTables.counters[2] = actors[2].attackStats[1]
											+ Renderer2.shortAt(GameTables.buffModifiers[actors[2].inventory[1] - 1], 1);
								}
								// The step is about 10 px per tick. The distance is split into
								// max(1, distance / 10) equal steps, so 100 px away gives steps of
								// 10.
								int steps = Renderer2.max(1, distance(projectiles[slot].speed, projectiles[slot].hp,
										GameTables.counters[1], GameTables.counters[2]) / 10);
								dx = (GameTables.counters[1] - projectiles[slot].speed) / steps;
								dy = (GameTables.counters[2] - projectiles[slot].hp) / steps;
								stopX = GameTables.counters[1];
								stopY = GameTables.counters[2];
							}
							// The last step is cut short so the hand lands exactly on the stop
							// point.
							if (dx < 0 && projectiles[slot].speed + dx < stopX || dx > 0 && projectiles[slot].speed + dx > stopX) {
								dx = stopX - projectiles[slot].speed;
							}
							if (dy < 0 && projectiles[slot].hp + dy < stopY || dy > 0 && projectiles[slot].hp + dy > stopY) {
								dy = stopY - projectiles[slot].hp;
							}
						}
						projectiles[slot].frames[2] = (short) dx;
						projectiles[slot].frames[3] = (short) dy;
						break;
					}
					default:
						break;
					}
					if (GameCore.screen.unsignedShortAt(projectiles[slot].frames, 0) > 0) {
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
					// These kinds do not move by dx and dy: they are static, positioned directly,
					// or count dx and dy as timing values.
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
						projectiles[slot].speed += dx;
						projectiles[slot].hp += dy;
						break;
					}
					projectiles[slot].spd++;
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
	 * Resolves contacts for one projectile. A player shot hits every touching monster and keeps
	 * flying. A monster shot hits the player or the clone and is used up, except kinds 11 and 19.
	 * An off-screen projectile is freed, except orbs and kinds 18 and up.
	 */
	private void checkProjectileHit(int slot) {
		int kind = GameCore.screen.unsignedShortAt(projectiles[slot].frames, 1);
		if (isOnScreen(projectiles[slot].hp - projectiles[slot].def,
				projectiles[slot].hp + projectiles[slot].def, projectiles[slot].speed - projectiles[slot].atk,
				projectiles[slot].speed + projectiles[slot].atk)) {
			int strongest = 0;
			// Player projectiles hit monsters, monster projectiles hit the player and the clone
			if (GameCore.screen.unsignedShortAt(projectiles[slot].frames, 0) == 1) {
				for (int target = 2; target < 20; target++) {
					if (actors[target].hp > 6 && actors[target].state == 0 && projectileTouches(slot, target)) {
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
				if (actors[target].hp > 6 && actors[target].state == 0 && projectileTouches(slot, target)) {
					int damage;
					// Only damage above 0 wears armour and triggers feedback. A zero result from
					// resolveHit still uses up the shot.
					if ((damage = resolveHit(1, slot, target)) > strongest) {
						strongest = damage;
					}
					if (damage != 0) {
						if (target == 0) {
							wearEquipment(1);
						}
						if (strongest != 0) {
							GameCore.battleState.queueMenu(4);
							GameCore.battleState.updateMaxIndex(100);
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

	/**
	 * Side effects of a melee hit that did damage. Player hits clear status 3. During the mpDeltas
	 * buff they show a spark and give a chance of (level / 2 + 2) * 10 percent to put status 6 in
	 * slot 1, which is 30% at level 3. Monster types 8, 20 and 25 each have their own effect on
	 * the player.
	 */
	private void applyHitEffects(int attacker, int target) {
		if (actors[attacker].mp == 0) {
			if (3 == actorStats[target].statuses[0]) {
				setStatus(target, 0, 0);
			}
			if (1 <= player.mpDeltas[0]) {
				addEffect(10, actors[target].attackStats[0], actors[target].attackStats[1] - 15, -1, 4);
				if (GameCore.screen.randomInRange(0, 100) < ((player.mpDeltas[2] >> 1) + 2) * 10) {
					setStatus(target, 1, 6);
					return;
				}
			}
		} else {
			switch (actors[attacker].mp) {
			case 8:
				if (target == 0 && GameCore.screen.randomInRange(0, 100) < 20) {
					setStatus(target, 0, 4);
				}
				break;
			case 20:
				if (target == 0 && GameCore.screen.randomInRange(0, 100) < 10) {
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

	/**
	 * Applies a projectile's status effect and returns true if a status was set.
	 * checkProjectileHit then leaves the target's status 3 in place.
	 */
	private boolean applyProjectileEffect(int target, int slot, int kind) {
		boolean applied = false;
		switch (kind) {
		case 2: {
			int level = GameCore.screen.unsignedShortAt(projectiles[slot].frames, 5);
			// A level 1 kind 2 shot is used up by its first monster. Level 3 and up adds impact
			// effect 12.
			if (1 == level) {
				projectiles[slot].frames = new short[6];
				break;
			}
			if (level >= 3) {
				addEffect(12, actors[target].attackStats[0], actors[target].attackStats[1], -1, 2);
			}
			break;
		}
		case 3:
		case 8:
		case 16:
			if (GameCore.screen.randomInRange(0, 100) < 70) {
				setStatus(target, 0, 3);
				applied = true;
			}
			break;
		case 7:
			if (target == 0) {
				if (GameCore.screen.randomInRange(0, 100) < 10) {
					setStatus(target, 0, 2);
					applied = true;
				}
				if (kind != 7) {
					setState(target, 6);
				}
			}
			break;
		case 9:
		case 10:
		case 15:
			if (target == 0 && GameCore.screen.randomInRange(0, 100) < 70) {
				setStatus(target, 1, 6);
				applied = true;
			}
			if (10 == kind) {
				addEffect(10, actors[target].attackStats[0], actors[target].attackStats[1] - 15, -1, 4);
			}
			break;
		case 11:
		case 17:
		case 19:
			if (target == 0) {
				if (GameCore.screen.randomInRange(0, 100) < 20) {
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
			if (target == 0 && GameCore.screen.randomInRange(0, 100) < 70) {
				setStatus(target, 1, 5);
				applied = true;
			}
			break;
		case 14:
		case 18:
			if (target == 0) {
				if (GameCore.screen.randomInRange(0, 100) < 30) {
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
	 * Advances a monster's animation frame. Players and the clone are skipped. Frames do not
	 * advance in mode 2, in mode 3 except for class 6, or for idle monsters on screen 13.
	 */
	final void advanceFrame(int actorIdx) {
		if (actorIdx != 0 && actorIdx != 1) {
			if (2 != mode && (3 != mode || 6 == GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2))) {
				if (13 == GameCore.screenId && 8 == actors[actorIdx].hp) {
					return;
				}
				actors[actorIdx].gold++;
				return;
			}
			return;
		}
	}

	/**
	 * Performs a melee strike. For the player, a box from tables for the facing and weapon level
	 * is tested against every monster above state 6. For a monster, its box widened toward its
	 * facing is tested against the player and the clone. Hits go through resolveHit, then wear and
	 * on-hit effects follow.
	 */
	final void performAttack(int actorIdx) {
		int[] area = new int[4];
		comboIndex = 0;
		if (actorIdx == 0) {
			switch (actors[0].hp) {
			case 10: {
				// The box offsets are added to x and y in turn, so area comes out as left, top,
				// right, bottom. rectsOverlap mode 1 reads that order.
				int base = (actors[0].inventory[0] - 1) * GameTables.hpSteps[actors[0].direction - 1] + (comboIndex << 2);
				for (int k = 0; k < 4; k++) {
					area[k] = actors[0].attackStats[k % 2]
							+ Renderer2.shortAt(GameTables.attackVectors[actors[0].direction - 1], base + k);
				}
				break;
			}
			case 12: {
				int base = (actors[0].inventory[0] - 1) * GameTables.mpSteps[actors[0].direction - 1];
				for (int k = 0; k < 4; k++) {
					area[k] = actors[0].attackStats[k % 2]
							+ Renderer2.shortAt(GameTables.defenseOffsets[actors[0].direction - 1], base + k);
				}
				break;
			}
			default:
				break;
			}
			int strongest = 0;
			for (int target = 2; target < 20; target++) {
				if (actors[target].hp > 6 && rectsOverlap(area, actors[target].defenseStats, 1)) {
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
				// No hit: the nearest monster within 60 px becomes the facing target (pendingDir).
				// The axis with the larger gap decides between up/down and left/right.
				int nearest = 0;
				int nearestDist = 100;
				for (int target = 2; target < 20; target++) {
					int dist;
					if (actors[target].hp > 6 && (dist = distanceBetween(0, target)) < nearestDist) {
						nearest = target;
						nearestDist = dist;
					}
				}
				if (nearestDist <= 60) {
					int diffX = actors[0].attackStats[0] - actors[nearest].attackStats[0];
					int diffY = actors[0].attackStats[1] - actors[nearest].attackStats[1];
					int dir;
					if (Renderer2.abs(diffX) > Renderer2.abs(diffY)) {
						dir = diffX >= 0 ? 3 : 4;
					} else {
						dir = diffY >= 0 ? 1 : 2;
					}
					pendingDir = dir;
				}
			}
			switch (actors[0].direction) {
			case 2: {
				int strength;
				// Weapon level 2 gives feedback strength 150 for a critical, 100 for a normal hit
				// and 50 for a miss.
				if (2 == strongest) {
					GameCore.battleState.queueMenu(4);
					strength = 150;
				} else {
					GameCore.battleState.queueMenu(4);
					strength = 1 == strongest ? 100 : 50;
				}
				GameCore.battleState.updateMaxIndex(strength);
				break;
			}
			default:
				break;
			}
			comboIndex++;
			return;
		}
		int[] reach = Renderer2.copyInts(actors[actorIdx].defenseStats, 4);
		if (5 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)
				&& 6 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[actorIdx].mp], 2)) {
			// Regular monsters reach cooldowns[1] px toward their horizontal facing and
			// cooldowns[0] px toward their vertical facing.
			if (3 == actors[actorIdx].inventory[0]) {
				reach[2] -= Renderer2.shortAt(GameTables.cooldowns, 1);
			} else {
				reach[3] += Renderer2.shortAt(GameTables.cooldowns, 1);
			}
			if (1 == actors[actorIdx].inventory[1]) {
				reach[0] -= Renderer2.shortAt(GameTables.cooldowns, 0);
			} else {
				reach[1] += Renderer2.shortAt(GameTables.cooldowns, 0);
			}
		} else {
			// Bosses of class 5 and 6 use positionOffsets[type - 25]. The horizontal pair is
			// mirrored unless facing and vertical facing match 3/2 or 4/1.
			int bossIdx = actors[actorIdx].mp - 25;
			reach[0] += Renderer2.shortAt(GameTables.positionOffsets[bossIdx], 0);
			reach[1] += Renderer2.shortAt(GameTables.positionOffsets[bossIdx], 1);
			if (3 == actors[actorIdx].inventory[0] && 2 == actors[actorIdx].inventory[1]
					|| 4 == actors[actorIdx].inventory[0] && 1 == actors[actorIdx].inventory[1]) {
				reach[2] += Renderer2.shortAt(GameTables.positionOffsets[bossIdx], 2);
				reach[3] += Renderer2.shortAt(GameTables.positionOffsets[bossIdx], 3);
			} else {
				reach[2] -= Renderer2.shortAt(GameTables.positionOffsets[bossIdx], 3);
				reach[3] -= Renderer2.shortAt(GameTables.positionOffsets[bossIdx], 2);
			}
		}
		int strongest = 0;
		for (int target = 0; target < 2; target++) {
			if (actors[target].hp > 6 && rectsOverlap(reach, actors[target].defenseStats, 0)) {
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
			GameCore.battleState.queueMenu(4);
			GameCore.battleState.updateMaxIndex(100);
		}
	}

	/**
	 * Rolls a hit from an attacker on a target and applies the damage. source 0 is melee, where
	 * attacker is an actor index, and source 1 is a projectile, where attacker is a slot. It
	 * returns 2 for a critical, 1 for a normal hit and 0 for none. A hit with no damage shows
	 * marker effect 13.
	 */
	private int resolveHit(int source, int attacker, int target) {
		if (actorStats[target].hp > 0 && 1 != actors[target].hp) {
			int vulnerable = 1;
			// Targets that cannot be hit: the player in states up to 4, monsters up to state 6,
			// anyone in state 15 or 16, and the player while statusC is active.
			if (target == 0) {
				if (actors[target].hp <= 4) {
					vulnerable = 0;
				}
			} else if (actors[target].hp <= 6) {
				vulnerable = 0;
			}
			if (15 == actors[target].hp || 16 == actors[target].hp) {
				vulnerable = 0;
			}
			if (vulnerable == 0) {
				return 0;
			}
			if (target == 0 && 1 <= this.player.statusC[0]) {
				return 0;
			}
			int critical = 1;
			int damage = 0;
			if (source == 0) {
				int baseChance;
				if (attacker == 0) {
					baseChance = 80;
				} else {
					// Monster base chance is 80 - target accuracy / 6, at least 10. Each point of
					// accuracy difference adds or removes 2%, capped at 20. Player accuracy 30
					// against 25 gives 80 + 10 = 90.
					baseChance = Renderer2.max(10, 80 - actorStats[target].accuracy / 6);
				}
				int hitChance;
				if (actorStats[attacker].accuracy >= actorStats[target].accuracy) {
					hitChance = baseChance + (Renderer2.min(10, actorStats[attacker].accuracy - actorStats[target].accuracy) << 1);
				} else {
					hitChance = baseChance + (Renderer2.max(-10, actorStats[attacker].accuracy - actorStats[target].accuracy) << 1);
				}
				if (attacker == 0 && 13 == actors[0].hp) {
					hitChance = 100;
				}
				if (GameCore.screen.randomInRange(0, 100) < hitChance) {
					if (attacker == 0) {
						// The crit chance uses integer division: 30 / 25 = 1 gives 10%, and any
						// ratio below 2 falls to the 5 or 10 range. A critical multiplies damage
						// by 2 or 3 at even odds.
						int critChance = Renderer2.max(5, actorStats[attacker].accuracy / actorStats[target].accuracy * 10);
						if (GameCore.screen.randomInRange(0, 100) < critChance) {
							critical = GameCore.screen.randomInRange(0, 2) == 0 ? 2 : 3;
						}
					}
					int resist = 0;
					int elementBonus;
					if (attacker == 0) {
						if (13 == actors[0].hp) {
							elementBonus = 0;
						} else {
							int weaponElement;
							// The weapon's element is its tileFlags[10] / 3, where 0 means none.
							// Element power counts against resistance only when the monster shares
							// the element. Without an equipped weapon the bonus is 0.
							if (player.effectValues[0] < 0
									|| (weaponElement = GameCore.screen.unsignedShortAt(weaponBag[player.effectValues[0]].tileFlags, 10) / 3) == 0) {
								elementBonus = 0;
							} else {
								int elementPower = actorStats[attacker].elementAttack;
								if (1 <= player.targetsA[2]) {
									elementPower = elementPower * 130 / 100;
								}
								int monsterElement;
								if ((monsterElement = GameCore.screen
										.unsignedShortAt(GameTables.skillTable[actors[target].mp], 5)) == 0) {
									resist = 0;
								} else if (weaponElement == monsterElement) {
									resist = actorStats[target].elementDefense;
								}
								elementBonus = elementPower - resist;
							}
						}
					} else {
						int monsterElement;
						if ((monsterElement = GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[attacker].mp], 5)) == 0) {
							elementBonus = 0;
						} else {
							// Monster element damage is reduced by the player's element defense
							// plus its resistance to that element in actionTypes.
							elementBonus = actorStats[attacker].elementAttack - (actorStats[0].elementDefense
									+ GameCore.screen.unsignedShortAt(player.actionTypes, monsterElement - 1));
						}
					}
					int attack = actorStats[attacker].attack;
					if (attacker == 0 && 1 <= this.player.targetsA[0]) {
						attack = attack * 130 / 100;
					}
					int defense = actorStats[target].defense;
					if (target == 0 && 1 <= this.player.targetsA[1]) {
						defense = defense * 130 / 100;
					}
					// Damage is max(random 1..attack/10, attack - defense), times a random 80..120
					// plus the element bonus, over 100. Attack 50 against defense 20 with a roll
					// of 100 gives 30.
					int hit = Renderer2.max(GameCore.screen.randomInRange(1, attack / 10), attack - defense)
							* (GameCore.screen.randomInRange(80, 120) + elementBonus) / 100;
					if (attacker == 0) {
						if (13 == actors[0].hp) {
							switch (this.player.hpDeltas[0]) {
							case 4:
								// Skills 4 and 8 scale by armorStats at 5% per table point, and
								// then add element attack flat.
								hit = hit * GameCore.screen.unsignedShortAt(GameItemData.armorStats[4], this.player.hpDeltas[2] - 1) * 5 / 100;
								break;
							case 8:
								hit = hit * GameCore.screen.unsignedShortAt(GameItemData.armorStats[8], this.player.hpDeltas[2] - 1) * 5 / 100;
								break;
							default:
								break;
							}
							hit += actorStats[0].elementAttack;
						} else {
							if (12 == actors[0].hp) {
								// Ranged attacks scale by costTable at 10% per point and by the
								// skill 2 level bonus. The mpDeltas buff scales every player melee
								// hit.
								hit = hit * GameCore.screen.unsignedShortAt(GameTables.costTable[actors[0].direction - 1],
										comboIndex) * 10 / 100;
								if (GameCore.screen.unsignedShortAt(skills[2].flags, 3) > 0) {
									hit = hit * GameCore.screen.unsignedShortAt(GameItemData.armorStats[11],
											GameCore.screen.unsignedShortAt(skills[2].flags, 3) - 1) * 5 / 100;
								}
							}
							if (1 <= this.player.mpDeltas[0]) {
								hit = hit * GameCore.screen.unsignedShortAt(GameItemData.armorStats[2], this.player.mpDeltas[2] - 1) * 5
										/ 100;
							}
						}
					}
					damage = hit * critical;
				} else {
					damage = 0;
				}
			} else if (1 == source) {
				int power = projectiles[attacker].maxHp;
				if (GameCore.screen.unsignedShortAt(projectiles[attacker].frames, 0) == 1 && 1 <= this.player.targetsA[0]) {
					power = power * 130 / 100;
				}
				int kind = GameCore.screen.unsignedShortAt(projectiles[attacker].frames, 1);
				damage = Renderer2.max(GameCore.screen.randomInRange(1, power / 10), power - actorStats[target].defense)
						* GameCore.screen.randomInRange(80, 120) / 100;
				if (1 == kind) {
					// A kind 1 shot scales with the number of monsters it has already pierced,
					// through costTable[1].
					damage = damage * GameCore.screen.unsignedShortAt(GameTables.costTable[1], pierceCount) * 10 / 100;
					if (GameCore.screen.unsignedShortAt(skills[2].flags, 3) > 0) {
						damage = damage * GameCore.screen.unsignedShortAt(GameItemData.armorStats[11],
								GameCore.screen.unsignedShortAt(skills[2].flags, 3) - 1) * 5 / 100;
					}
				} else if (2 == kind || 3 == kind || 6 == kind || 5 == kind) {
					// Kinds 2, 3, 5 and 6 read armorStats rows 1, 7, 9 and 10 at the projectile's
					// skill level, then add the player's element attack.
					if (2 == kind) {
						kind--;
					} else {
						kind += 4;
					}
					damage = damage * GameCore.screen.unsignedShortAt(GameItemData.armorStats[kind],
							GameCore.screen.unsignedShortAt(projectiles[attacker].frames, 5) - 1) * 5 / 100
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
			addEffect(13, actors[target].attackStats[0], actors[target].attackStats[1] - 30, 0, 4);
			return 0;
		}
		return 0;
	}

	/**
	 * Subtracts HP, shows the number and handles what follows: player death or stun, clone stun,
	 * and monster stun, HP gauge, kill rewards and drops. effectOffset 0 is a normal hit. Other
	 * values shift the effect kind and skip the stun reaction.
	 */
	final void applyDamage(int target, int amount, int effectOffset, boolean critical) {
		if (actorStats[target].hp > 0 && 1 != actors[target].hp) {
			if (target == 0 && 1 <= player.statusC[0]) {
				return;
			}
			if (critical) {
				addEffect(9, actors[target].attackStats[0], actors[target].attackStats[1] - 30, amount, 6);
			} else {
				addEffect(5 + (target < 2 ? 0 : 1) + effectOffset, actors[target].attackStats[0], actors[target].attackStats[1] - 30,
						amount, 6);
			}
			actorStats[target].hp = Renderer2.max(0, actorStats[target].hp - amount);
			if (target == 0) {
				if (5 != actors[target].hp) {
					if (actorStats[target].hp <= 0) {
						// While mainQuest progress is still 0, the player's fall triggers event
						// (1, 1) instead of the death state.
						if (Renderer2.shortAt(mainQuest.progress, 0) == 0) {
							GameCore.battleLogic.loadEvent(1, 1);
							return;
						}
						setState(target, 1);
						return;
					}
					if (effectOffset == 0) {
						// A player already stunned (flags above 0) recoils into state 6. Otherwise
						// charge, dash and input are cancelled and a five-count stun starts.
						if (actors[target].flags > 0) {
							setState(target, 6);
							return;
						}
						GameCore.setReady(true);
						GameCore.battleState.actionStep = 0;
						GameCore.battleState.pendingCancel = false;
						inputState[0] = 0;
						inputState[2] = 0;
						actors[target].state = 2;
						actors[target].flags = 5;
						actors[target].equipment[0] = 0;
						actors[target].equipment[1] = 0;
						setState(target, 8);
						return;
					}
				}
			} else {
				if (1 == target) {
					actors[target].state = 2;
					actors[target].flags = 5;
					actors[target].equipment[0] = 0;
					actors[target].equipment[1] = 0;
					return;
				}
				if (effectOffset == 0) {
					if (!isBigMonster(target)) {
						setState(target, 8);
					}
					// The HP gauge dialog is given the monster type, level and remaining HP scaled
					// to 30. At 40 of 80 HP that is 50 * 30 / 100 = 15.
					GameCore.battleState.dialog.running = true;
					GameCore.battleState.dialog.elapsed = actors[target].mp;
					GameCore.battleState.dialog.limit = actorStats[target].level;
					GameCore.battleState.dialog.startTime = actorStats[target].hp * 100 / Renderer2.max(1, actorStats[target].maxHp)
							* 30 / 100;
					GameCore.battleState.dialog.pausedTime = 0;
				}
				// Kill handling skips classes 6 and 7. The kill counter stops at 99999.
				if (actorStats[target].hp <= 0 && 6 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[target].mp], 2)
						&& 7 != GameCore.screen.unsignedShortAt(GameTables.skillTable[actors[target].mp], 2)) {
					if (player.kills < 99999) {
						player.kills++;
					}
					if (GameCore.stats.view.done) {
						GameCore.stats.spawnCount--;
					}
					// Experience falls off when the monster is weaker than the player
					int baseExp;
					// Experience = levelCaps[type - 2] * max(1, level / 3), then changed by 5% per
					// level of difference, limited to -70% and +100%. With base 10 and monster
					// level 6 against player level 10 that is 20 * 80 / 100 = 16, and the player
					// always gains at least 1.
					int gained = (baseExp = GameCore.screen.unsignedShortAt(GameTables.levelCaps, actors[target].mp - 2)
							* Renderer2.max(1, actorStats[target].level / 3))
							* (100 + Renderer2.max(-70,
									Renderer2.min(100, (actorStats[target].level - actorStats[0].level) * 5)))
							/ 100;
					if (player.attackerIndex > 0) {
						gained += gained * player.attackerIndex / 100;
					}
					addExp(Renderer2.max(1, gained));
					// A boss death refreshes units, runs boss 25's event, clears the player's
					// statuses and idles slot 2 instead of dropping loot.
					if (actors[target].mp >= 25) {
						int bossType = actors[target].mp;
						GameScreen.refreshUnits(false);
						switch (bossType) {
						case 25:
							GameCore.battleLogic.loadEvent(13, 13);
							break;
						default:
							break;
						}
						GameCore.playerData.setStatus(0, 0, 0);
						GameCore.playerData.setStatus(0, 1, 0);
						setState(2, 8);
						return;
					}
					if (GameCore.screen.randomInRange(0, 101) <= 70) {
						if (GameCore.screen.randomInRange(0, 101) <= 40) {
							// Gold is 5 up to 4 * stage kind + 5, split into high and low parts
							// for dropItem.
							int gold = GameCore.screen.randomInRange(1, (GameCore.stats.view.kind << 2) + 1) + 4;
							dropItem(actors[target].attackStats[0], actors[target].attackStats[1], 1, gold / 255, gold % 255);
						} else if (GameCore.screen.randomInRange(0, 101) <= 75) {
							if (actors[target].mp <= 4) {
								int roll;
								if ((roll = GameCore.screen.randomInRange(0, 101)) <= 30) {
									dropItem(actors[target].attackStats[0], actors[target].attackStats[1], 2, 6, 1);
								} else if (roll <= 35) {
									dropItem(actors[target].attackStats[0], actors[target].attackStats[1], 2, 7, 1);
								} else if (roll <= 36) {
									dropItem(actors[target].attackStats[0], actors[target].attackStats[1], 2, 5, 1);
								}
							} else {
								int itemId;
								if ((itemId = GameCore.screen.unsignedShortAt(GameTables.tierBonuses, actors[target].mp - 2)) > 0) {
									dropItem(actors[target].attackStats[0], actors[target].attackStats[1], 2, itemId, 1);
								}
							}
						} else {
							int roll;
							int tier;
							// Equipment drops take the tier 0, 1 or 2 column group in the stage's
							// stageDrops row. Tier 0 always gives the consumable in column 1.
							// Tiers 1 and 2 give a consumable or an equipment item by the kind in
							// that column.
							if ((roll = GameCore.screen.randomInRange(0, 101)) <= 55) {
								tier = 0;
							} else if (roll <= 95) {
								tier = 1;
							} else {
								tier = 2;
							}
							int dropKind;
							if ((dropKind = GameCore.screen.unsignedShortAt(GameData.stageDrops[GameCore.stats.view.state],
									tier * 3)) != 0) {
								switch (tier) {
								case 1:
									if (2 == dropKind) {
										dropItem(actors[target].attackStats[0], actors[target].attackStats[1], 2,
												GameCore.screen.unsignedShortAt(GameData.stageDrops[GameCore.stats.view.state], 4),
												GameCore.screen.unsignedShortAt(GameData.stageDrops[GameCore.stats.view.state], 5));
										break;
									}
									if (3 == dropKind) {
										dropItem(actors[target].attackStats[0], actors[target].attackStats[1], 3,
												GameCore.screen.unsignedShortAt(GameData.stageDrops[GameCore.stats.view.state], 4),
												GameCore.screen.unsignedShortAt(GameData.stageDrops[GameCore.stats.view.state], 5));
									}
									break;
								case 2:
									if (2 == dropKind) {
										dropItem(actors[target].attackStats[0], actors[target].attackStats[1], 2,
												GameCore.screen.unsignedShortAt(GameData.stageDrops[GameCore.stats.view.state], 7),
												GameCore.screen.unsignedShortAt(GameData.stageDrops[GameCore.stats.view.state], 8));
										break;
									}
									if (3 == dropKind) {
										dropItem(actors[target].attackStats[0], actors[target].attackStats[1], 3,
												GameCore.screen.unsignedShortAt(GameData.stageDrops[GameCore.stats.view.state], 7),
												GameCore.screen.unsignedShortAt(GameData.stageDrops[GameCore.stats.view.state], 8));
									}
									break;
								default:
									dropItem(actors[target].attackStats[0], actors[target].attackStats[1], 2,
											GameCore.screen.unsignedShortAt(GameData.stageDrops[GameCore.stats.view.state], 1), 1);
									break;
								}
							}
						}
					}
					// A killed monster enters death state 1. A surviving one hit normally is
					// marked 1, and updateCooldowns turns that into stun.
					setState(target, 1);
				} else if (effectOffset == 0) {
					actors[target].state = 1;
				}
			}
			return;
		}
	}

	/**
	 * Tests a projectile's box, its position plus or minus its half sizes, against an actor's hit
	 * box.
	 */
	private boolean projectileTouches(int slot, int actorIdx) {
		int[] area = new int[4];
		area[0] = projectiles[slot].hp - projectiles[slot].def;
		area[1] = projectiles[slot].hp + projectiles[slot].def;
		area[2] = projectiles[slot].speed - projectiles[slot].atk;
		area[3] = projectiles[slot].speed + projectiles[slot].atk;
		return rectsOverlap(area, actors[actorIdx].defenseStats, 0);
	}

	/**
	 * Tests whether two boxes overlap, edges included. In mode 0 both boxes are top, bottom, left,
	 * right. In mode 1 the first is left, top, right, bottom (from performAttack) and the second
	 * is top, bottom, left, right. Any other mode returns false.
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

	/**
	 * Sets the player's weapon level (kept in direction): 2 when armed with a weapon in
	 * effects[0], otherwise 0.
	 */
	final void setWeaponLevel(boolean armed) {
		if (armed && GameCore.screen.unsignedShortAt(player.effects, 0) > 0) {
			actors[0].direction = 2;
			return;
		}
		actors[0].direction = 0;
	}

	/**
	 * Counts hits for equipment wear. kind 0 counts hits dealt, for the weapon, and kind 1 hits
	 * taken, for armour slots 1 to 5. Each interval costs one point of tileFlags[2] durability on
	 * each equipped item.
	 */
	private void wearEquipment(int kind) {
		player.orderB[kind]++;
		if (kind == 0) {
			// The weapon loses durability every 80 hits dealt
			if (player.orderB[kind] >= 80) {
				if (1 <= GameCore.screen.unsignedShortAt(player.effects, 0)) {
					GameScreen.selectEquipmentList(0);
					int durability;
					// At 0 durability the item is announced, its bonuses removed, and it is
					// deleted from the bag. Its slot is left empty (-1). Losing the weapon also
					// ends the mpDeltas buff.
					if ((durability = GameCore.screen.unsignedShortAt(equippedBag[player.effectValues[0]].tileFlags, 2) - 1) <= 0) {
						message = Renderer2.concatReversed(" \u7834\u574f", GameItemData.equipmentNames[0][GameCore.screen
								.unsignedShortAt(equippedBag[player.effectValues[0]].tileFlags, 5)]);
						GameCore.battleState.pushMessage(message, 13);
						GameCore.mapData.applyItemBonus(equippedBag[player.effectValues[0]].tileFlags, false);
						TradeScreen.removeEquipment(0, player.effectValues[0]);
						player.effects[0] = (short) 0;
						player.effectValues[0] = -1;
						if (1 <= player.mpDeltas[0]) {
							player.mpDeltas = Renderer2.newIntArray(0, 12);
						}
					} else {
						equippedBag[player.effectValues[0]].tileFlags[2] = (short) durability;
					}
				}
				player.orderB[kind] = 0;
				return;
			}
		} else if (player.orderB[kind] >= 8) {
			// Armor loses durability every 8 hits taken
			for (int slot = 1; slot < 6; slot++) {
				if (1 <= GameCore.screen.unsignedShortAt(player.effects, slot)) {
					GameScreen.selectEquipmentList(slot);
					int durability;
					if ((durability = GameCore.screen.unsignedShortAt(equippedBag[player.effectValues[slot]].tileFlags, 2) - 1) <= 0) {
						message = Renderer2.concatReversed(" \u7834\u574f", GameItemData.equipmentNames[slot][GameCore.screen
								.unsignedShortAt(equippedBag[player.effectValues[slot]].tileFlags, 5)]);
						GameCore.battleState.pushMessage(message, 13);
						GameCore.mapData.applyItemBonus(equippedBag[player.effectValues[slot]].tileFlags, false);
						TradeScreen.removeEquipment(slot, player.effectValues[slot]);
						player.effects[slot] = (short) 0;
						player.effectValues[slot] = -1;
					} else {
						equippedBag[player.effectValues[slot]].tileFlags[2] = (short) durability;
					}
				}
			}
			player.orderB[kind] = 0;
			return;
		}
	}
}
